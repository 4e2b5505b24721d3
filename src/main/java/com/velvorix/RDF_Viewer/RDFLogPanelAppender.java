package com.velvorix.RDF_Viewer;

import java.awt.Component;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * log4j appender to show log messages in a JTextArea.
 * 
 *
 */
public class RDFLogPanelAppender extends AppenderSkeleton {
  private JTextArea logArea;
  int            logTextMaxLines;
  boolean        scrollLocked    = false;
  private int    logAreaNumLines = 0;

  public RDFLogPanelAppender(int logTextMaxLines) {
    this.logTextMaxLines = logTextMaxLines;
    logArea = new JTextArea(10, 20);
    logArea.setLineWrap(true);
  }

  @Override
  public void append(LoggingEvent event) {
    if (event == null)
      return;

    if (event.getMessage() == null)
      return;

    // The text area is changed on the event thread only; other threads hand the event on.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(() -> append(event));
      return;
    }
    // Use the "synchronized" keyword to safeguard access to the log
    // text area from several threads.
    synchronized (logArea) {
      // If log messages are too long, clean the text area:
      if (logAreaNumLines > logTextMaxLines) {
        String curr = logArea.getText();
        logArea.setText(curr.substring(curr.length() / 2));
        logAreaNumLines = countLineFeeds(logArea.getText());
      }
      // Append text, count line feeds, and set caret position at end if requested:
      String txt = event.getMessage().toString();
      logArea.append(txt + "\n");
      // The +1 counts the "\n" appended above.
      logAreaNumLines += countLineFeeds(txt) + 1;
      int len = logArea.getText().length();
      // Unless scrolling is locked, the caret moves to the end so the newest message stays
      // visible.
      if (!scrollLocked)
        logArea.setCaretPosition(len == 0 ? 0 : len - 1);
    }
  }

  /**
   * Count line feeds (\n).
   * @param txt
   * @return number of line feeds within txt
   */
  private static int countLineFeeds(String txt) {
    int numberOfLinefeeds = 0;
    for (int i = 0; i < txt.length(); i++) {
      if (txt.charAt(i) == '\n')
        numberOfLinefeeds++;
    }
    return numberOfLinefeeds;
  }

  @Override
  public void close() {
  }

  @Override
  public boolean requiresLayout() {
    return true;
  }

  protected void setScrollLocked(boolean scrollLocked) {
    this.scrollLocked = scrollLocked;
  }

  public void clearLogArea() {
    synchronized (logArea) {
      logArea.setText("");
      logAreaNumLines = 0;
    }
  }

  public Component getLogArea() {
    return logArea;
  }
}
