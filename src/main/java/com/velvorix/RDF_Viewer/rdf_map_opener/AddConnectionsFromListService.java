/*
 * Fetches a line-based list of database connections over HTTP on a background thread, turns each
 * qualifying line into a MapConnectData, merges it into the shared connection list and then
 * refreshes the connection dialog's table. Constructing the service starts the load at once, and
 * run() guards the URL before loadDatabaseList() parses the stream.
 */
package com.velvorix.RDF_Viewer.rdf_map_opener;

import com.velvorix.RDF_Viewer.RDFViewerComponent;

import java.io.BufferedReader;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class AddConnectionsFromListService implements Runnable {
	
	private Logger log = Logger.getLogger(this.getClass());

	private RDFViewerComponent parentComponent;
	
	private String url;
	
	private ConnectionDialog connectionDialog;
	
	private List<MapConnectData> connList;

	public AddConnectionsFromListService(RDFViewerComponent parentComponent, ConnectionDialog connectionDialog,
			String dbListServerUrl, List<MapConnectData> connList) {
		log.setLevel(Level.DEBUG);
		this.parentComponent = parentComponent;
		this.connectionDialog = connectionDialog;
		this.connList = connList;
		this.url = dbListServerUrl;
		// The thread starts only after all fields are assigned, so run() sees them; constructing
		// the object is enough to trigger the load.
		Thread t = new Thread(this);
		t.setName("Read db list from "+dbListServerUrl);
		t.start();
	}

	@Override
	public void run() {
		try {
			// A null or blank URL makes no request and leaves the dialog's table untouched.
			if (url != null && url.trim().length() > 0) {
				loadDatabaseList();
			}
		} catch (Throwable e) {
			String exType = (e instanceof UnknownHostException) ? "Unknown Host "
					: "";
			this.log
					.error("Error reading from db list service\n" + url + ":\n"
							+ exType + e.getMessage()
							+ "\n"
							+ "Please ignore this message, if you have not setup a db list service for RDFViewer.", e);
			
		}
		
	}
	
	void loadDatabaseList() {
		BufferedReader reader = null;
		try {
			log.info(url);
			reader = parentComponent.httpRequest(url, null, null,
					new String[] { null });

			String line;
			int c = 0;
			while ((line = reader.readLine()) != null) {
				
				line = line.trim();
				if (line.length() == 0 || line.startsWith("<")) {
					continue;
				}
				// Only lines whose first field begins with "RDF" are parsed; HTML tags and blank
				// lines are dropped before this.
				if (!line.startsWith("RDF")) {
					continue;
				}
				
				// Fields are separated by '|'; a trailing "<br>" is stripped
				String[] elem = line.split("\\|");
				// A line needs at least five fields; a shorter one is skipped.
				if (elem.length < 5) {
					continue;
				}
				if (elem[elem.length-1].toLowerCase().endsWith("<br>")) {
					elem[elem.length-1] = elem[elem.length-1].substring(0,elem[elem.length-1].length()-4);
				}
				
				//Remove ", Countries [x, y, z]"
				int countryListStart = (elem.length < 6) ? -1 : elem[5].indexOf(", Countries");
				if (countryListStart >= 0) {
					int end = elem[5].indexOf("]", countryListStart);
					elem[5] = elem[5].substring(0, countryListStart)
							+ elem[5].substring(end + 1);
				}
				// Lines with exactly five fields get null content.
				String content = (elem.length < 6)?null:"<html>" + elem[1] + " @ " + elem[2]
						+ "<br/>" + elem[5].replace(",", "<br/>") + "</html>";

				MapConnectData newConn = new MapConnectData(elem[4], 
						elem[1], null, 
						(elem[0].equals("RDF_VIEWER"))?"ready":"uncompiled", content);
				synchronized (connList) {
					boolean duplicate = false;
					for (MapConnectData other : connList) {
						// A matching entry absorbs the new content instead of being listed twice.
						if (newConn.isSame(other)) {
							other.mergeContentOf(newConn);
							duplicate = true;
							break;
						} 
					}
					if (!duplicate) {
						connList.add(newConn);
					}
				}
				// Merged duplicates are counted too.
				c++;
			}
			log.info("Got "+ c + " database entries from list server");
			
			// The table is refreshed once, after the whole stream is read; an exception skips
			// this.
			connectionDialog.setConnectionTable(this.connList);
			
		} catch (Throwable e) {
			Logger.getLogger(getClass()).error(e);
			String exType = (e instanceof UnknownHostException) ? "Unknown Host "
					: "";
			this.log
					.error("Error reading from db list service\n" + url + ":\n"
							+ exType + e.getMessage()
							+ "\n"
							+ "Please ignore this message, if you have not setup a db list service for RDFViewer.");
			
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
