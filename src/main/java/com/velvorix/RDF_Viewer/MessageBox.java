package com.velvorix.RDF_Viewer;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Display a message box from a separate thread.
 *
 */
public class MessageBox implements Runnable 
{

  /**
   * An empty error selects the plain dialog in run(). A non-empty one holds the stack trace text.
   */
  private String error   = null;
  private String message = null;

  private JFrame dialogOwner = null;
  private int messageType = JOptionPane.ERROR_MESSAGE; 

  /**
   * Popup an error message window by calling JOptionPane.showMessageDialog.
   * The stack trace of the exception is printed to the console.<p>
   * 
   * The dialog is shown from a separate thread.
   * 
   * @param frame owner component to position the error dialog
   * @param text main error message 
   * @param cause exception whose message is appended to the main message; may be null
   */
  public MessageBox ( JFrame frame,        // null if calling from AWT Event thread
                      String text,      // error
                      Throwable cause ) // error info
  {
    error   = (cause == null) ? "" : displayStackTrace(cause);
    // The exception message is appended only when the main message does not already contain it.
    // "Open failed" with "timeout" gives "Open failed\ntimeout", while "Open failed: timeout"
    // stays as it is.
    if (text == null || cause == null || cause.getMessage() == null || text.indexOf(cause.getMessage()) != -1)
      message = (text == null? "(null)" : text);
    else
      message = text + "\n" + cause.getMessage(); 
    dialogOwner = frame;
    messageType = JOptionPane.ERROR_MESSAGE;

    // now display message via thread - so call will not be blocking:
    Thread t = new Thread(this);
    // The dialog blocks this new thread, not the caller, so the constructor returns immediately.
    t.setName("Display Message box");
    t.start();
  }

  /**
   * Popup an info message window by calling JOptionPane.showMessageDialog.<p>
   * 
   * The dialog is shown from a separate thread.
   * 
   * @param frame owner component to position the dialog
   * @param text main message 
   */
  public MessageBox ( JFrame frame,        // null if calling from AWT Event thread
                      String text ) // info
  {
    error   = "";
    message = (text == null? "(null)" : text);
    dialogOwner = frame;
    messageType = JOptionPane.INFORMATION_MESSAGE; 

    // now display message via thread - so call will not be blocking:
    Thread t = new Thread(this);
    t.setName("Display Message box");
    t.start();
  }

  /**
   * Popup an info or confirm message window by calling JOptionPane.showMessageDialog
   * or JOptionPane.showConfirmDialog.<p>
   * 
   * The dialog is shown from a separate thread.
   * 
   * @param frame owner component to position the dialog
   * @param text main message 
   * @param infoElseYesNo true for an info message, false for a confirm dialog 
   */
  public MessageBox ( JFrame frame,        // null if calling from AWT Event thread
                      String text,      // info
                      boolean infoElseYesNo )
  {
    error   = "";
    message = (text == null? "(null)" : text);
    dialogOwner = frame;
    if (infoElseYesNo)
      messageType = JOptionPane.INFORMATION_MESSAGE; 
    else
      messageType = JOptionPane.DEFAULT_OPTION; // selects the confirm dialog in run()

    // now display message via thread - so call will not be blocking:
    Thread t = new Thread(this);
    t.setName("Display Message box");
    t.start();
  }

  
  /*
   * Returns the stack trace as string AND prints it into the console.
   */
  private static String displayStackTrace(Throwable e) {
    ByteArrayOutputStream buf = new  ByteArrayOutputStream();
    // Closing the PrintWriter flushes the trace into buf before toString reads it.
    try (PrintWriter pw = new PrintWriter(buf)) {
      e.printStackTrace(pw);
    }
    String s = buf.toString();
    System.out.println(s); // To console.
    return s; // Return string - such that it can be shown in the Error Message Dialog
  }

  /**
   * Runs in its own thread, so the caller will not be blocked.
   */
  @Override
  public void run() 
  {
    String title ="ERROR"; // title of window
    if (messageType == JOptionPane.INFORMATION_MESSAGE)
      title = "Info"; 

    // A message that already starts with "error", in any case, gets an empty title so the word is
    // not repeated.
    if (message.toUpperCase().startsWith("ERROR"))
      title = "";

    if (error.length() == 0)
    {
      // Titles are capped at 80 characters plus " ...".
      if (title.length() > 80)
        title = title.substring(0,80) + " ...";
      if (messageType == JOptionPane.DEFAULT_OPTION)
      {
        JOptionPane.showConfirmDialog(dialogOwner, message, title, 
                                      messageType);
      }
      else // error or info
      {
        JOptionPane.showMessageDialog(dialogOwner, message, title, 
                                      messageType);
      }
    }
    else 
    {
      // ": " is inserted only when a title is left. In this branch the title also carries the
      // message, so a 100-character message yields 80 characters plus " ...".
      title = title + (title.length() > 0? ": " : "") + message;
      if (title.length() > 80)
        title = title.substring(0,80) + " ...";
      JPanel panel = new JPanel();

      panel.setLayout(new BorderLayout());
      // The bold label shows at most the first 80 characters, and the text area below holds the
      // full message.
      JLabel mainMessage = new JLabel (message.length() > 80? message.substring(0,80) + " ..." : message);
      mainMessage.setFont(mainMessage.getFont().deriveFont(Font.BOLD , 16));

      // error is never empty in this branch, so ": " always precedes the trace.
      JTextArea texta = new JTextArea(message + ":\n\n\n" + (error.length() == 0? "" : ": ") + error, 20, 80);
      texta.setWrapStyleWord(true);
      texta.setLineWrap(true);

      JScrollPane scrl = new JScrollPane( texta, 
                                          JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
                                          JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
      panel.add(mainMessage, BorderLayout.NORTH);
      panel.add(scrl, BorderLayout.CENTER);
      
      if (messageType == JOptionPane.DEFAULT_OPTION)
        JOptionPane.showConfirmDialog(dialogOwner,
          panel, // message 
          title,    // title, also error message ...
          messageType);
      else
        JOptionPane.showMessageDialog(dialogOwner,
          panel, // message 
          title,    // title, also error message ...
          messageType);
    }      
  }

}
