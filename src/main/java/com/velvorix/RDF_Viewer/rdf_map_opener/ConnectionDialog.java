/*
 * Lists database connections, taken from the recent-connection history in the session properties
 * plus fixed placeholder entries, and opens the chosen one as a Map on a worker thread. The Open
 * button, a double-click, the popup menu and the SQLite file chooser each resolve a row to a
 * MapConnectData through findMapConnectionByName and pass it to openMap. openMap asks for a
 * password when none is known, stores the choice in fields and starts a thread running run().
 * run() calls openMap2, which builds the Map, moves the connection to the front of
 * mapLoadHistoryList and hands the map to the parent component. connList and the table model hold
 * the same rows in the same order under the connList lock, while mapLoadHistoryList has its own
 * lock because both the worker thread and the event thread change it.
 */
package com.velvorix.RDF_Viewer.rdf_map_opener;

import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.Map;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Runnable lets openMap run this panel on a new thread; run() reads the chosen* fields, which are
 * set just before that thread starts.
 */
public class ConnectionDialog extends JPanel implements Runnable {

	private static final long serialVersionUID = 3815557249727442378L;
	/**
	 * Upper bound on mapLoadHistoryList after each successful open; openMap2 drops the entries at
	 * the end beyond it.
	 */
	private static final int MAX_MAP_LOAD_HISTORY_SIZE = 30;
	
	/**
	 * Model column positions, used both when building row arrays and when reading cells back with
	 * getValueAt.
	 */
	private static final int COL_USER = 0;
	private static final int COL_SERVER = 1;
	private static final int COL_DBTYPE = 2;
	private static final int COL_STATUS = 3;
	private static final int COL_JDBCURL = 4;
	private static final int COLUMN_COUNT = 5;
	
	RDFViewerComponent parentComponent;
	public ArrayList<MapConnectData> mapLoadHistoryList;
	/**
	 * Connections shown in the table, sorted by user so that connList.get(i) is model row i; only
	 * setConnectionTable fills it, and findMapConnectionByName searches it.
	 */
	List<MapConnectData> connList;
	/**
	 * Passed to the Map constructor; true when the chosen connection has the same URL and user as
	 * previousConn, ignoring case.
	 */
	private boolean chosenMapSameAsPrevious;
	/**
	 * Set by openMap and cleared when the password prompt is cancelled or when run() ends, so a
	 * second open is refused in between.
	 */
	private boolean openingMap;
	private Logger log;
    JTable selectionTable;
	JButton loadButton;
    private JButton chooseSqliteFileButton;
    private JPopupMenu popup;
	/**
	 * First history entry read at start-up; it is assigned only in the constructor, and
	 * setConnectionTable2 selects its row again.
	 */
	private MapConnectData previousConn;
	/**
	 * Written on the event thread before Thread.start, which makes the values visible to run() on
	 * the new thread.
	 */
	private String chosenJdbcUrl, chosenUser, chosenPass;
	/**
	 * Session properties shared with the caller; read for the list filters and the last SQLite
	 * path, and written when a SQLite file is chosen.
	 */
	private Properties userSessionState;
	
	/**
	 * Builds the popup, table and buttons first, because the history loop and setConnectionTable
	 * below need selectionTable and userSessionState in place.
	 */
	public ConnectionDialog(RDFViewerComponent parentComponent, Properties usPrefs, String dbListServerUrl) throws Exception {
		this.parentComponent = parentComponent;
		this.userSessionState = usPrefs;
		log = Logger.getLogger(getClass());
		log.setLevel(Level.DEBUG);
		
		connList = new ArrayList<MapConnectData>();
		
		setLayout(new BorderLayout());
		
		// Each popup action reads getSelectedRow, which mouseClicked sets to the row under a
		// right-click before the popup is shown.
		popup = new JPopupMenu();
        JMenuItem menuItem = new JMenuItem("Open Database");
        menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = selectionTable.getSelectedRow();
				String jdbcUrl = (String) selectionTable.getValueAt(row, COL_JDBCURL);
				String user = (String) selectionTable.getValueAt(row, COL_USER);

				// A row with no matching entry, such as one changed in the edit dialog, opens with
				// a new entry whose password is null, so openMap asks for one unless its dbType is
				// 4.
				MapConnectData conn = findMapConnectionByName(user, jdbcUrl);
				if (conn == null)
					conn = new MapConnectData(jdbcUrl, user, null, null, null);
				
				openMap(conn);
			}
        });
        popup.add(menuItem);
         
        //Edit required fields on connection entry
        menuItem = new JMenuItem("Edit Connection Settings");
        menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showEditDialog();
			}
        });
        popup.add(menuItem);
        
        //Delete connection entry locally
        menuItem = new JMenuItem("Delete Connection Entry");
        menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = selectionTable.getSelectedRow();
				String jdbcUrl = (String) selectionTable.getValueAt(row, COL_JDBCURL);
				String user = (String) selectionTable.getValueAt(row, COL_USER);
				
				int res = JOptionPane.showConfirmDialog(null, "<html>Delete connection entry<br/>" + user + " @ " + jdbcUrl + "?<br/>"
						+ "The entry will be removed from the list. The database will not be removed.<br/>"
						+ "The entry will disappear when reopening the viewer.</html>",
						"Delete Connection Entry?", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (res == JOptionPane.YES_OPTION) {
					// Only the history list changes here; connList and the table row stay until
					// the list is rebuilt.
					MapConnectData conn = findMapConnectionByName(user, jdbcUrl);
					synchronized (mapLoadHistoryList) {
						mapLoadHistoryList.remove(conn);
					}
				}
			}
        });
        popup.add(menuItem);
        
        String[] columnNames = new String[COLUMN_COUNT];
        columnNames[COL_USER] = "Username";
        columnNames[COL_SERVER] = "Server";
        columnNames[COL_DBTYPE] = "DB Type";
        columnNames[COL_STATUS] = "Status";
        columnNames[COL_JDBCURL] = "Database (JDBC URL)";
        // Starts with no rows; setConnectionTable inserts them.
        selectionTable = new JTable(new DefaultTableModel(new String[0][COLUMN_COUNT], columnNames));
        // With no default editor, no cell enters edit mode, so a double-click reaches the mouse
        // listener; the edit dialog still writes cells through setValueAt.
        selectionTable.setDefaultEditor(Object.class, null);
        // With the row sorter, view rows can differ from model rows, which is why
        // setConnectionTable2 converts its index before selecting.
        selectionTable.setAutoCreateRowSorter(true);
        selectionTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        add(new JScrollPane(selectionTable), BorderLayout.CENTER);
        selectionTable.setRowHeight(20);
        // A single renderer instance draws every cell and sets the tooltip to the content of that
        // row's connection, so hovering anywhere in a row shows the same text.
        selectionTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
         	private static final long serialVersionUID = -7523796159706918791L;

			@Override
         	public Component getTableCellRendererComponent(JTable table, Object value,
         			boolean isSelected, boolean hasFocus, int row, int column) {
         		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, 
         				row, column);
				// Skips the lookup for row indices outside the table's current range.
				if (row < 0 || row >= selectionTable.getRowCount())
					return this;

				
				//Set tooltip for entire row to major column (COL_USER)
				String user = (String) selectionTable.getValueAt(row, COL_USER);
				String jdbcUrl = (String) selectionTable.getValueAt(row, COL_JDBCURL);
				// This lookup takes the connList lock and scans the list once for each cell
				// painted.
				MapConnectData c = findMapConnectionByName(user, jdbcUrl);
				if (c != null) {
					setToolTipText(c.content);
				}
				
         		return this;
         	}
         });
        
		selectionTable.addMouseListener(new MouseListener() {
			@Override
			public void mouseReleased(MouseEvent e) {
			}
			
			@Override
			public void mousePressed(MouseEvent e) {
				// The double-click is seen on the second press; by then the first press has
				// already selected the row that getSelectedRow returns.
				if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
					int row = selectionTable.getSelectedRow();
					String jdbcUrl = (String) selectionTable.getValueAt(row, COL_JDBCURL);
					String user = (String) selectionTable.getValueAt(row, COL_USER);

					MapConnectData conn = findMapConnectionByName(user, jdbcUrl);
					if (conn == null)
						conn = new MapConnectData(jdbcUrl, user, null, null, null);
					
					openMap(conn);
				}
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				// Forwarding the exit and switching the shared manager off and on hides any
				// tooltip still showing, while tooltips stay enabled for the rest of the
				// application.
				ToolTipManager.sharedInstance().mouseExited(e);
				ToolTipManager.sharedInstance().setEnabled(false);
				ToolTipManager.sharedInstance().setEnabled(true);
			}
			
			@Override
			public void mouseEntered(MouseEvent e) {
				ToolTipManager.sharedInstance().setEnabled(true);
				selectionTable.requestFocusInWindow();
			}

			@Override
			public void mouseClicked(MouseEvent e) {
	            if (SwingUtilities.isRightMouseButton(e)) {
	                int row = selectionTable.rowAtPoint(e.getPoint());
	                int column = selectionTable.columnAtPoint(e.getPoint());
	                // The row under the pointer is selected first, because the popup actions use
	                // the selection and not the click point.
	                selectionTable.changeSelection(row, column, false, false);
	                popup.show(e.getComponent(), e.getX(), e.getY());
	            }
			}
		});
        
        // Caps these two columns at 10 pixels per header character: "DB Type" has 7 characters,
        // giving 70, and "Status" has 6, giving 60.
        selectionTable.getColumnModel().getColumn(COL_DBTYPE).setMaxWidth(columnNames[COL_DBTYPE].length() * 10);
        selectionTable.getColumnModel().getColumn(COL_STATUS).setMaxWidth(columnNames[COL_STATUS].length() * 10);
        selectionTable.getColumnModel().getColumn(COL_USER).setPreferredWidth(162);
        selectionTable.getColumnModel().getColumn(COL_SERVER).setPreferredWidth(125);
        selectionTable.getColumnModel().getColumn(COL_STATUS).setPreferredWidth(50);
        selectionTable.getColumnModel().getColumn(COL_JDBCURL).setPreferredWidth(505);
        selectionTable.doLayout();
        
		JPanel p = new JPanel();
		loadButton = new JButton("Open");
		loadButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				int row = selectionTable.getSelectedRow();
				// getSelectedRow returns -1 when no row is selected.
				if (row == -1) {
					parentComponent.showErrorMessageBox("No map database selected", null);
					return;
				}
				// Stays disabled until openMap's prompt is cancelled or run() finishes, since both
				// re-enable it.
				loadButton.setEnabled(false);
				String jdbcUrl = (String) selectionTable.getValueAt(row, COL_JDBCURL);
				String user = (String) selectionTable.getValueAt(row, COL_USER);

				MapConnectData conn = findMapConnectionByName(user, jdbcUrl);
				if (conn == null)
					conn = new MapConnectData(jdbcUrl, user, null, null, null);
				
				openMap(conn);
			}
		});
		p.add(loadButton);

        chooseSqliteFileButton = new JButton("Choose SQLite File");
        p.add(chooseSqliteFileButton);
        chooseSqliteFileButton.setToolTipText("Select and open an SQLite database");
        chooseSqliteFileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// On first use the property is null, and JFileChooser then starts in its default
				// directory.
				String defaultFile = userSessionState.getProperty("MapOpen.LastSqliteDir");
				// create a file chooser
				JFileChooser chooseSqliteFile = new JFileChooser(defaultFile);
				chooseSqliteFile.setToolTipText("Select and open an SQLite database");
				int returnValue = chooseSqliteFile.showDialog(chooseSqliteFileButton, "Open SQLite database");
				if (returnValue != JFileChooser.APPROVE_OPTION)
					return;
				
				String chosenFilePath = chooseSqliteFile.getSelectedFile().getAbsolutePath();
				// Stores the full file path, not only its folder, under this key.
				userSessionState.setProperty("MapOpen.LastSqliteDir", chosenFilePath);
				String jdbcUrl = "jdbc:sqlite:" + chosenFilePath;
				//Reuse the existing entry if present
				MapConnectData conn = findMapConnectionByName(chooseSqliteFile.getSelectedFile().getName(), jdbcUrl);
				if (conn == null)
					conn = new MapConnectData(jdbcUrl, "", null, null, null);
				openMap(conn);
			}
		});
        p.add(chooseSqliteFileButton);
		add(p, BorderLayout.SOUTH);
		
		// Reads history keys map.currentmap00 to map.currentmap99, with two-digit numbers: n = 7
		// gives map.currentmap07.jdbcurl. The loop stops at the first index without a URL, so any
		// later entries are not read. A missing user or password becomes an empty string. Because
		// the password is then non-null, openMap does not prompt for these entries until a failed
		// open clears it.
		mapLoadHistoryList = new ArrayList<MapConnectData>();
		for (int n = 0; n < 100; n++) {
			String ns = Integer.toString(n);
			if (ns.length() == 1)
				ns = "0" + ns;
			String jdbcUrl = usPrefs.getProperty("map.currentmap" + ns + ".jdbcurl");
			if (jdbcUrl == null)
				break;
			String user = usPrefs.getProperty("map.currentmap" + ns + ".username");
			if (user == null)
				user = "";
			String pass = usPrefs.getProperty("map.currentmap" + ns + ".password");
			if (pass == null)
				pass = "";
			mapLoadHistoryList.add(new MapConnectData(jdbcUrl, user, pass, null, null));
		}
		// Null when there is no history, which turns off reselection and makes
		// chosenMapSameAsPrevious false.
		previousConn = (mapLoadHistoryList.size() > 0) ? mapLoadHistoryList.get(0) : null;
		
		// Holds the same objects as the history, so a password set in openMap or cleared in run()
		// on a table entry also shows in its history entry.
		List<MapConnectData> initialConnList = new ArrayList<MapConnectData>();
		for (MapConnectData conData : mapLoadHistoryList) {
			initialConnList.add(conData);
		}
		//Add template connections
		initialConnList.add(new MapConnectData("jdbc:oracle:thin:@YOUR_SERVER_ADDRESS:1521:YOUR_SID", "YOUR_USER", "YOUR_PASS", "template", null));
		initialConnList.add(new MapConnectData("jdbc:sqlserver://YOUR_SERVER_ADDRESS:1433;databaseName=YOUR_DB", "YOUR_USER", "YOUR_PASS", "template", null));
		initialConnList.add(new MapConnectData("jdbc:sqlserver://YOUR_SERVER_ADDRESS:1433;integratedSecurity=true;databaseName=YOUR_DB", "YOUR_USER", "YOUR_PASS", "template", null));
		initialConnList.add(new MapConnectData("jdbc:sqlserver://YOUR_SERVER_ADDRESS;instance=YOUR_INSTANCE;databaseName=YOUR_DB", "YOUR_USER", "YOUR_PASS", "template", null));
		initialConnList.add(new MapConnectData("jdbc:postgresql://YOUR_SERVER_ADDRESS:5432/YOUR_DB", "YOUR_USER", "YOUR_PASS", "template", null));
		initialConnList.add(new MapConnectData("jdbc:postgresql://YOUR_SERVER_ADDRESS:5432/YOUR_DB;searchpath=YOUR_SCHEMA", "YOUR_USER", "YOUR_PASS", "template", null));
		initialConnList.add(new MapConnectData("jdbc:sqlite:YOUR_DB_FILE_PATH", "", "", "template", null));
		initialConnList.add(new MapConnectData("jdbc:mysql://YOUR_SERVER_ADDRESS:3306/YOUR_SCHEMA", "", "", "template", null));

		// Filters apply here, so a filtered-out history entry is not in connList and
		// findMapConnectionByName cannot find it.
		setConnectionTable(initialConnList);

		
		//Load and add connections
		new AddConnectionsFromListService(parentComponent, this, dbListServerUrl, initialConnList);
	}
	
	/**
	 * Rebuilds the table model and connList from newConnList under the connList lock. Four session
	 * filters can drop entries; each one is skipped when its property is missing or empty, and
	 * each one ignores case. Reselecting previousConn is queued on the event thread after the lock
	 * is released.
	 */
	public void setConnectionTable(List<MapConnectData> newConnList) throws Exception {
		synchronized (connList) {
			DefaultTableModel tabModel = (DefaultTableModel) selectionTable.getModel();
			// Model and list are emptied together so that their indices keep matching.
			tabModel.setRowCount(0);
			tabModel.fireTableDataChanged();
			connList.clear();
			
			for (MapConnectData newConn : newConnList) {
				fillSqliteUser(newConn);
				
				//Check if this connection matches the DatabaseListFilter settings
				String filter = userSessionState.getProperty("DatabaseListFilter_Username");
				if (filter != null && !filter.isEmpty())
					if (!newConn.user.toUpperCase().contains(filter.toUpperCase()))
						continue;
				filter = userSessionState.getProperty("DatabaseListFilter_Server");
				// Entries without a server name are filtered by their JDBC URL.
				String serverToCompare = (newConn.server != null) ? newConn.server : newConn.jdbcUrl;
				if (filter != null && !filter.isEmpty())
					if (!serverToCompare.toUpperCase().contains(filter.toUpperCase()))
						continue;
				filter = userSessionState.getProperty("DatabaseListFilter_DbType");
				// The type filter must equal the whole type name, not just occur in it.
				if (filter != null && !filter.isEmpty())
					if (!Map.getDbTypeName(newConn.dbType).equalsIgnoreCase(filter.toUpperCase()))
						continue;
				// Entries without content info pass this filter.
				filter = userSessionState.getProperty("DatabaseListFilter_Content");
				if (filter != null && !filter.isEmpty())
					if (newConn.content != null && !newConn.content.isEmpty())	//Content info may be missing
						if (!newConn.content.toUpperCase().contains(filter.toUpperCase()))
							continue;
				
				//Add sorted by username
				int rowNum;
				// Insertion sort: the loop stops at the first entry whose user is equal or
				// greater, ignoring case, so a new entry goes before existing equal users. With
				// users alice and carol already listed, bob is greater than alice and less than
				// carol, so rowNum becomes 1.
				for (rowNum = 0; rowNum < connList.size(); rowNum++)
					if (newConn.user.compareToIgnoreCase((connList.get(rowNum)).user) <= 0)
						break;
				connList.add(rowNum, newConn);
				//Add to table
				Object row[] = new Object[COLUMN_COUNT];
				row[COL_JDBCURL] = newConn.jdbcUrl;
				row[COL_USER] = newConn.user;
				row[COL_SERVER] = newConn.server;
				row[COL_DBTYPE] = Map.getDbTypeName(newConn.dbType);
				row[COL_STATUS] = newConn.status;
				// The row is inserted at the same index as in connList, which keeps model row i
				// matched to connList.get(i).
				tabModel.insertRow(rowNum, row);
			}
			tabModel.fireTableDataChanged();
		}
		// Runs after the pending model events, so the selection applies to the new rows.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				setConnectionTable2();
			}
		});
	}
	
	/**
	 * Gives a dbType 4 entry with no user the name of its file: jdbc:sqlite:/data/world.db gets
	 * the user world.db. Every other entry is left unchanged.
	 */
	private static void fillSqliteUser(MapConnectData newConn) {
		if (newConn.dbType == 4) {
			//SQLite: Fill user with file name if empty
			if ((newConn.user == null || newConn.user.isEmpty())
					&& newConn.jdbcUrl.startsWith("jdbc:sqlite:")) 
				newConn.user = new File(newConn.jdbcUrl.substring("jdbc:sqlite:".length())).getName();
		}
	}
	
	/**
	 * Selects the row whose entry isSame as previousConn and scrolls near it; does nothing when
	 * that entry was filtered out.
	 */
	private void setConnectionTable2() {
		if (previousConn != null) {
			//Try to find previously selected element and select it again
			synchronized (connList) {
				int prevIndex = -1;
				for (int i = 0; prevIndex == -1 && i < connList.size(); i++) {
					if (connList.get(i).isSame(previousConn))
						prevIndex = i;
				}
				if (prevIndex != -1) {
					// prevIndex is a model row; a sorted table shows it at another view row.
					prevIndex = selectionTable.convertRowIndexToView(prevIndex);
					selectionTable.setRowSelectionInterval(prevIndex, prevIndex);
					//Scroll to item
					JViewport viewport = (JViewport) selectionTable.getParent();
					Rectangle rect = selectionTable.getCellRect(prevIndex > 0 ? prevIndex - 1 : prevIndex, COL_USER, true);
					Point pt = viewport.getViewPosition();
			        rect.setLocation(0, rect.y - pt.y + viewport.getHeight()/2);
			        viewport.scrollRectToVisible(rect);
				}
			}
		}
	}
	
	/**
	 * Find a map connection by comparing username and jdbcurl
	 * except for the password, which might not be set.
	 */
	private MapConnectData findMapConnectionByName(String username, String jdbcurl) {
		// Both fields are compared ignoring case; the first match in sorted order is returned.
		synchronized (connList) {
			for (MapConnectData d : connList) {
				if (username.equalsIgnoreCase(d.user))
					if (jdbcurl.equalsIgnoreCase(d.jdbcUrl))
						return d;
			}
		}
		return null;
	}
	
	/**
	 * Can show a modal password prompt, and every caller in this class is an event handler on the
	 * Swing event thread.
	 */
	public void openMap(MapConnectData conn) {
		// openingMap is set here, before the password prompt and the load thread, so a second
		// open is blocked until the prompt is cancelled or run() ends.
		if (openingMap)
			return;
		openingMap = true;
		// An SQLite file opened by path gets the user of its table row, so its history entry is
		// found as a duplicate and not listed twice.
		fillSqliteUser(conn);
		
		// Entries with dbType 4 never prompt; others prompt only while pass is null, which is the
		// case for new entries or after a failed open.
		if (conn.dbType != 4 && conn.pass == null) {
			//Ask for password
			JPanel p = new JPanel(new GridLayout(0, 1));
			JPasswordField passwordField = new JPasswordField((conn.pass != null) ? conn.pass : "", 10);
			// Focus moves to the password field once the dialog shows it, so the user can type
			// right away.
			passwordField.addAncestorListener(new AncestorListener() {
				@Override
				public void ancestorRemoved(AncestorEvent event) {
				}
				
				@Override
				public void ancestorMoved(AncestorEvent event) {
				}
				
				@Override
				public void ancestorAdded(AncestorEvent event) {
					event.getComponent().requestFocusInWindow();
				}
			});
			p.add(passwordField);
			// Entries with dbType 3 also get a hint that an empty password is accepted.
			if (conn.dbType == 3) {
				JLabel l = new JLabel("Leave password empty for Integrated Security");
				l.setToolTipText("On Windows, JDBC will implicitely send your Windows login credentials to SQLServer");
				p.add(l);
			}
			
			int choice = JOptionPane.showConfirmDialog(parentComponent, p, "Enter password", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			// Cancelling or closing the dialog undoes the state set above so that another open can
			// start.
			if (choice != JOptionPane.OK_OPTION) {
				loadButton.setEnabled(true);
				openingMap = false;
				return;
			}
			// The password stays on the entry, so later opens of the same row reuse it without a
			// prompt.
			conn.pass = new String(passwordField.getPassword());
		}
		
		chosenJdbcUrl = conn.jdbcUrl;
		chosenUser = conn.user;
		chosenPass = conn.pass;
		this.chosenMapSameAsPrevious = previousConn != null
				&& previousConn.jdbcUrl.equalsIgnoreCase(conn.jdbcUrl)
				&& previousConn.user.equalsIgnoreCase(conn.user);
		// The Map is built on this thread, not the event thread; openingMap stays true until run()
		// ends.
		Thread t = new Thread(this);
		t.setName("OpenMap " + chosenJdbcUrl);
		t.start();
	}
	
	@Override
	public void run() {
		log.info("Loading map...");
		try {
			openMap2();
		} catch (Throwable e) {
			String message = "Error opening map " + chosenUser + " on "
					+ chosenJdbcUrl + ": " + e.getMessage();
			MapConnectData d = findMapConnectionByName(chosenUser, chosenJdbcUrl);
			if (d != null)
				d.pass = null;
			log.error(message, e);
			parentComponent.showErrorMessageBox(message, e);
		}
		// Reached after both success and failure, which releases the single-open guard.
		loadButton.setEnabled(true);
		openingMap = false;
	}
	
	private void openMap2() throws Exception {
		// The Map is built first, so if its constructor throws, the history stays unchanged and
		// run() reports the error.
		Map map = new Map(chosenJdbcUrl, chosenUser,
			chosenPass, chosenMapSameAsPrevious, true);

		// The history is also changed on the event thread, when an entry is deleted.
		synchronized (mapLoadHistoryList) {
			//Insert the opened connection at the front
			mapLoadHistoryList.add(0, new MapConnectData(chosenJdbcUrl, chosenUser, chosenPass, null, null));
			//Remove older duplicates of it
			for (int i = 1; i < mapLoadHistoryList.size(); i++) {
				// i-- checks again the index that the removal shifted into. For [A, A1, A2] where
				// both match A, A1 is removed at i = 1, and A2 is then checked at i = 1. Without
				// i-- the loop would end with A2 still in the list.
				if (mapLoadHistoryList.get(0).isSame(mapLoadHistoryList.get(i))) {
					mapLoadHistoryList.remove(i);
					i--;
				}
			}
			//Limit list to number
			while (mapLoadHistoryList.size() > MAX_MAP_LOAD_HISTORY_SIZE)
				mapLoadHistoryList.remove(mapLoadHistoryList.size()-1);
		}
		
		// Called after the history lock is released, still on the worker thread.
		parentComponent.mapLoaded(map);
	}
	
	/**
	 * Edits the selected row's user, server and URL in the table only. This method leaves the
	 * MapConnectData in connList unchanged, so opening the edited row looks it up by the new
	 * values.
	 */
	private void showEditDialog() {
		int row = selectionTable.getSelectedRow();
		String jdbcUrl = (String) selectionTable.getValueAt(row, COL_JDBCURL);
		String user = (String) selectionTable.getValueAt(row, COL_USER);
		String server = (String) selectionTable.getValueAt(row, COL_SERVER);
		String type = (String) selectionTable.getValueAt(row, COL_DBTYPE);
		
		JLabel userLabel = new JLabel();
		userLabel.setText("Username: ");
		JTextField userField = new JTextField();
		if (user != null && !user.isEmpty())
			userField.setText(user);
		JLabel serverLabel = new JLabel();
		serverLabel.setText("Server: ");
		JTextField serverField = new JTextField();
		if (server != null && !server.isEmpty())
			serverField.setText(server);
		// The server field is disabled when the type name contains "sqlite".
		if (type.toLowerCase().contains("sqlite"))
			serverField.setEnabled(false);
		JLabel urlLabel = new JLabel();
		urlLabel.setText("Database: ");
		JTextField jdbcUrlField = new JTextField();
		if (jdbcUrl != null && !jdbcUrl.isEmpty())
			jdbcUrlField.setText(jdbcUrl);
				
		JPanel p = new JPanel();
		GroupLayout layout = new GroupLayout(p);
		p.setLayout(layout);
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(userLabel)
						.addComponent(serverLabel)
						.addComponent(urlLabel))					
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(userField)
						.addComponent(serverField)
						.addComponent(jdbcUrlField)));
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(userLabel)
						.addComponent(userField))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(serverLabel)
						.addComponent(serverField))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
						.addComponent(urlLabel)
						.addComponent(jdbcUrlField)));
		
		// Writes go through the JTable, which maps the view row to the model row under the sorter.
		int choice = JOptionPane.showConfirmDialog(parentComponent, p, "Edit Connection Details", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (choice == JOptionPane.OK_OPTION) {
			//save changed settings
			if (userField.getText() != user)
				selectionTable.setValueAt(userField.getText(), row, COL_USER);
			if (serverField.getText() != server)
				selectionTable.setValueAt(serverField.getText(), row, COL_SERVER);
			if (jdbcUrlField.getText() != jdbcUrl)
				selectionTable.setValueAt(jdbcUrlField.getText(), row, COL_JDBCURL);
		}
	}

}
