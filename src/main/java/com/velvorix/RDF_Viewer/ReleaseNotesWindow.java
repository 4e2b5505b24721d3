/*
 * Collects change entries from text files on a background thread, groups them by the date in each
 * section's header line, and shows them in descending key order in a read-only window. The
 * constructor starts the thread itself, so creating the object opens the window; a read failure
 * shows under an "Error" key.
 */
package com.velvorix.RDF_Viewer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ReleaseNotesWindow implements Runnable 
{
	private String[] filePaths;
	private String title;
	
	public ReleaseNotesWindow(String title, String[] filePaths) 
	{
		this.title=title;
		this.filePaths=filePaths;
		new Thread(this).start();
	}

	public void run() 
	{
		TreeMap<String, List<String>> changeList=new TreeMap<String, List<String>>();
		for(String filePath:filePaths)
		{
			try(BufferedReader r=new BufferedReader(new InputStreamReader(new FileInputStream(filePath),"ISO-8859-1")))
			{
				List<String> currentText=null;
				while(true)
				{
					String l=r.readLine();
					if(l==null) break;
					if(l.trim().length()==0) continue;
					else if(l.startsWith("----------------")) {currentText=null;continue;}
					String upper=l.trim().toUpperCase();
					// Only lines with a '|' or starting BUG, FIX or FEATURE are kept; "BUGFIX" and
					// "BUG FIX" become "FIX" so both spellings match.
					if(!upper.contains("|") && !upper.startsWith("BUG") && !upper.startsWith("FIX") && !upper.startsWith("FEATURE")) continue;
					if(upper.startsWith("BUGFIX")) l="FIX"+l.trim().substring(6);
					else if(upper.startsWith("BUG FIX")) l="FIX"+l.trim().substring(7);

					// The first kept line after a dashed separator is the header: its date is the
					// ten characters starting two past the second '|'. The header is not listed;
					// later lines join that date's list, shared with earlier sections of the same
					// date.
					if(currentText==null) 
					{
						int i=l.indexOf("|");
						i=l.indexOf("|",i+1);
						i+=2;
						String date=l.substring(i, i+10);
						currentText=changeList.get(date);
						if(currentText==null)
							{currentText=new ArrayList<String>(); changeList.put(date, currentText);}
					}
					else
						currentText.add(l.trim());
				}
			} 
			catch(IOException e) 
			{
				List<String> msg=new ArrayList<String>();
				msg.add(e.getMessage());
				changeList.put("Error", msg );
			}
		}

		// Each line prints once: a line already printed under a later key is skipped, though its
		// date heading still prints.
		Set<String> distinctTextLines=new HashSet<String>();
		StringBuffer sb=new StringBuffer();
		for(Iterator<Map.Entry<String, List<String>>> it=changeList.descendingMap().entrySet().iterator();it.hasNext();)
		{
			Map.Entry<String, List<String>> e=it.next();
			String date=e.getKey();
			List<String> text=e.getValue();
			if(text.size()==0) continue;
			sb.append(date+"\n");
			for(String t:text)
			{
				if(distinctTextLines.contains(t)) continue;
				distinctTextLines.add(t);
				sb.append("    "+t+"\n");
			}
			sb.append("\n");
		}
		
		JFrame f=new JFrame(title);
		JTextArea textArea=new JTextArea(sb.toString(),60,80);
		textArea.setEditable(false);
		JScrollPane sp=new JScrollPane(textArea);

		f.getContentPane().add(sp);

		f.pack();
		f.setVisible(true);
	}

}
