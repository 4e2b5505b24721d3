/*
 * Drives the viewer's connection list, password prompt, database creation panel and Available Maps
 * settings through their Swing components, then checks the result in the table, the window title,
 * the log area and the session properties. Each test seeds map.currentmapNN properties in the
 * session before start(), then finds the ConnectionDialog inside the viewer's content pane and the
 * JTable within it. Rows are identified by user in column 0 and JDBC URL in column 4. A local HTTP
 * server, created by serve and stopped after every test, answers with a map list text for the
 * list-service tests.
 */
package com.velvorix.RDF_Viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvorix.RDF_Viewer.rdf_map_opener.ConnectionDialog;
import com.sun.net.httpserver.HttpServer;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Issue "Databases: open, connection list, create database and user, list service, Available Maps". */
class DatabaseTest extends ViewerTestSupport
{
	/**
	 * Set only by serve; stays null in tests that never serve a list.
	 */
	private HttpServer server;

	@AfterEach
	void stopServer()
	{
		// Tests that never called serve leave server null, so they skip the stop; stop(0) shuts
		// down without a grace period.
		if (server != null)
			server.stop(0);
	}

	/** serves text at /list on this machine and returns its URL */
	private String serve(String text) throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back from getAddress to build
		// the URL, so repeated runs don't clash over a fixed port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context "/" matches every path, so any request, including one sent through a proxy
		// for another host, gets the same text.
		server.createContext("/", exchange -> {
			// The body is encoded in ISO-8859-1 to match the charset in the header, and
			// body.length is a byte count, as sendResponseHeaders needs.
			byte[] body = text.getBytes(StandardCharsets.ISO_8859_1);
			exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=ISO-8859-1");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/list";
	}

	/**
	 * The dialog is found inside the viewer's content pane, not as a separate window.
	 */
	private static ConnectionDialog connections(RDFViewerComponent v)
	{
		return find(v.getContentPane(), ConnectionDialog.class);
	}

	private static JTable table(RDFViewerComponent v)
	{
		return find(connections(v), JTable.class);
	}

	/**
	 * Returns the first view row whose user and URL both match, or -1 when none does.
	 */
	private static int row(JTable t, String user, String url)
	{
		for (int r = 0; r < t.getRowCount(); r++)
			if (user.equals(t.getValueAt(r, 0)) && url.equals(t.getValueAt(r, 4)))
				return r;
		return -1;
	}

	private static List<String> users(JTable t)
	{
		List<String> users = new ArrayList<>();
		for (int r = 0; r < t.getRowCount(); r++)
			users.add((String) t.getValueAt(r, 0));
		return users;
	}

	/** right-clicks the row and chooses an item of the popup */
	private static void popup(JTable t, int row, String item) throws Exception
	{
		// The click lands 5 pixels inside the row's first cell so the table maps it to that row;
		// BUTTON3 makes it a right click.
		java.awt.Rectangle cell = t.getCellRect(row, 0, true);
		onEdt(() -> t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON3)));
		for (Component c : shownPopup().getComponents())
			if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(item))
			{
				// The item is clicked through later, because items such as Delete and Edit go on
				// to show a dialog that the caller then looks up.
				later(((JMenuItem) c)::doClick);
				return;
			}
		// Reached when no menu item in the popup has exactly this text.
		throw new AssertionError("no popup item " + item);
	}

	private static void enterPassword(String password) throws Exception
	{
		JDialog prompt = dialog("Enter password");
		onEdt(() -> find(prompt, JPasswordField.class).setText(password));
		clickLater(prompt, "OK");
	}

	private static String log(RDFViewerComponent v)
	{
		return find(v, JTextArea.class).getText();
	}

	/** starts the viewer with the map in its history, selected */
	private RDFViewerComponent startWithHistory(Path db) throws Exception
	{
		// Entry 00 is the history entry the viewer is expected to select once it starts.
		session.setProperty("map.currentmap00.jdbcurl", "jdbc:sqlite:" + db);
		RDFViewerComponent v = start();
		waitFor("history selected", () -> table(v).getSelectedRow() >= 0);
		return v;
	}

	private static void assertOpened(RDFViewerComponent v, Path db) throws Exception
	{
		// A title ending in " @ " plus the JDBC URL is the test's sign that this database's map is
		// open.
		waitForMap(v);
		assertTrue(v.getTitle().endsWith(" @ jdbc:sqlite:" + db), v.getTitle());
	}

	private static void chooseSqliteFile(ConnectionDialog c, Path db) throws Exception
	{
		later(button(c, "Choose SQLite File")::doClick);
		JDialog chooser = dialog("Open SQLite database");
		onEdt(() -> {
			javax.swing.JFileChooser fc = find(chooser, javax.swing.JFileChooser.class);
			fc.setSelectedFile(db.toFile());
			fc.approveSelection();
		});
	}

	@Test
	void mapsOpenFromTheConnectionList() throws Exception
	{
		// The map database is created with the tables RDF_NODE, RDF_LINK and RDFPL_LINK.
		Path db = sqliteMap("RDF_NODE", "RDF_LINK", "RDFPL_LINK");
		RDFViewerComponent v = startWithHistory(db);
		JTable t = table(v);
		// r comes from the first viewer and is reused by the later ones, which all start from the
		// same one-entry history.
		int r = row(t, db.getFileName().toString(), "jdbc:sqlite:" + db);
		onEdt(t::clearSelection);
		click(connections(v), "Open");
		// Open with no selected row shows this dialog instead of opening anything.
		dialog("No map database selected");
		onEdt(() -> t.setRowSelectionInterval(r, r));
		click(connections(v), "Open");
		assertOpened(v, db);

		v = startWithHistory(db);
		popup(table(v), r, "Open Database");
		assertOpened(v, db);

		v = startWithHistory(db);
		JTable t2 = table(v);
		java.awt.Rectangle cell = t2.getCellRect(r, 0, true);
		// A MOUSE_PRESSED with click count 2 on BUTTON1 is the double click that opens the row.
		onEdt(() -> t2.dispatchEvent(new MouseEvent(t2, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 2, false, MouseEvent.BUTTON1)));
		assertOpened(v, db);

		v = start();
		chooseSqliteFile(connections(v), db);
		assertOpened(v, db);
		// The test expects the full path of the chosen file under MapOpen.LastSqliteDir, not its
		// parent folder.
		assertEquals(db.toString(), v.userSessionState.getProperty("MapOpen.LastSqliteDir"));
	}

	@Test
	void serverDatabasesAskForThePasswordAgainAfterAFailedOpen() throws Exception
	{
		Path description = tmp.resolve("db.txt");
		// The -d file holds a user and a JDBC URL separated by a space; the prompt it triggers
		// offers an empty password for Integrated Security.
		Files.writeString(description, "sa jdbc:sqlserver://127.0.0.1:1;databaseName=rdf");
		session.setProperty("map.currentmap00.jdbcurl", "jdbc:postgresql://127.0.0.1:1/rdf");
		session.setProperty("map.currentmap00.username", "rdfuser");
		session.setProperty("map.currentmap00.password", "stored");
		var started = startLater("-d", description.toString());
		JDialog prompt = dialog("Enter password");
		assertTrue(textOf(prompt).contains("Leave password empty for Integrated Security"));
		clickLater(prompt, "Cancel");
		RDFViewerComponent v = started.get();
		JTable t = table(v);
		int r = row(t, "rdfuser", "jdbc:postgresql://127.0.0.1:1/rdf");

		onEdt(() -> t.setRowSelectionInterval(r, r));
		click(connections(v), "Open");	// the stored password is tried
		JDialog error = dialog("Error opening map rdfuser on jdbc:postgresql://127.0.0.1:1/rdf");
		onEdt(error::dispose);
		// The Open button is held so the test can wait for it to be enabled again before each
		// further click.
		javax.swing.JButton open = all(connections(v), javax.swing.JButton.class).stream().filter(b -> "Open".equals(b.getText())).findFirst().get();
		waitFor("Open enabled", open::isEnabled);
		later(open::doClick);
		// After the failed open the stored password is not tried again: Open asks for one, and the
		// typed password fails as well, so no map is set.
		enterPassword("typed");
		error = dialog("Error opening map rdfuser on jdbc:postgresql://127.0.0.1:1/rdf");
		assertNull(v.getMap());

		onEdt(error::dispose);
		waitFor("Open enabled", open::isEnabled);
		later(open::doClick);
		clickLater(dialog("Enter password"), "Cancel");
		waitFor("Open enabled", open::isEnabled);
		later(open::doClick);
		dialog("Enter password");	// Cancel kept no password
	}

	@Test
	void historyKeepsTheOpenedConnectionFirstAndEntriesCanBeEditedAndDeleted() throws Exception
	{
		Path db = sqliteMap("RDF_NODE", "RDF_LINK", "RDFPL_LINK");
		for (int n = 0; n < 30; n++)
		{
			// Two-digit index matching the property keys: n = 5 gives "05", n = 12 gives "12".
			String ns = n < 10 ? "0" + n : "" + n;
			// Entry 05 is the SQLite file; the other 29 are server databases.
			session.setProperty("map.currentmap" + ns + ".jdbcurl", n == 5 ? "jdbc:sqlite:" + db : "jdbc:postgresql://dbhost/db" + n);
			session.setProperty("map.currentmap" + ns + ".username", n == 5 ? db.getFileName().toString() : "user" + n);
		}
		RDFViewerComponent v = start();
		ConnectionDialog c = connections(v);
		assertEquals(30, c.mapLoadHistoryList.size());
		JTable t = table(v);

		int r = row(t, "user1", "jdbc:postgresql://dbhost/db1");
		popup(t, r, "Delete Connection Entry");
		clickLater(dialog("Delete Connection Entry?"), "Yes");
		// Deleting user1's entry leaves 29 of the 30.
		waitFor("entry deleted", () -> c.mapLoadHistoryList.size() == 29);

		// A copy of the map gives the edited entry a second file that opens.
		Path copy = Files.copy(db, tmp.resolve("copy.db"));
		int r5 = row(t, db.getFileName().toString(), "jdbc:sqlite:" + db);
		popup(t, r5, "Edit Connection Settings");
		JDialog edit = dialog("Edit Connection Details");
		onEdt(() -> {
			// Fields 0 and 2 of the edit dialog take the user and the JDBC URL.
			List<JTextField> fields = all(edit, JTextField.class);
			fields.get(0).setText("copy.db");
			fields.get(2).setText("jdbc:sqlite:" + copy);
		});
		clickLater(edit, "OK");
		waitFor("row edited", () -> "copy.db".equals(t.getValueAt(r5, 0)));
		assertEquals("jdbc:sqlite:" + copy, t.getValueAt(r5, 4));

		onEdt(() -> t.setRowSelectionInterval(r5, r5));
		click(c, "Open");
		waitForMap(v);
		// Opening the edited row adds a copy.db entry at the head: the list grows from 29 back to
		// 30, and the original file's entry, at index 4 after the deletion, moves to index 5.
		assertEquals("jdbc:sqlite:" + copy, c.mapLoadHistoryList.get(0).jdbcUrl);
		assertEquals(30, c.mapLoadHistoryList.size());
		assertEquals("jdbc:sqlite:" + db, c.mapLoadHistoryList.get(5).jdbcUrl);

		// Opening an entry already in the history moves it to the head instead of adding it, so
		// the size stays 30 and the URL occurs once.
		c.openMap(c.mapLoadHistoryList.get(5));
		waitFor("second map", () -> ("jdbc:sqlite:" + db).equals(c.mapLoadHistoryList.get(0).jdbcUrl));
		assertEquals(30, c.mapLoadHistoryList.size());
		assertEquals(1, entries(c, "jdbc:sqlite:" + db));

		// the same SQLite file opened again by path, through the chooser or -d, keeps one entry
		Object head = c.mapLoadHistoryList.get(0);
		chooseSqliteFile(c, db);
		waitFor("file reopened", () -> c.mapLoadHistoryList.get(0) != head);
		assertEquals(1, entries(c, "jdbc:sqlite:" + db));
		// Entry 05 now has the "jdbc:sqlite:/" form and no user; opening the same path with -d
		// must reuse it and keep that URL rather than add an entry.
		session.setProperty("map.currentmap05.jdbcurl", "jdbc:sqlite:/" + db);
		session.remove("map.currentmap05.username");
		ConnectionDialog c2 = connections(start("-d", db.toString()));
		waitFor("file reopened", () -> ("jdbc:sqlite:/" + db).equals(c2.mapLoadHistoryList.get(0).jdbcUrl));
		assertEquals(1, entries(c2, "jdbc:sqlite:/" + db));
	}

	/**
	 * Counts history entries whose URL equals jdbcUrl exactly.
	 */
	private static long entries(ConnectionDialog c, String jdbcUrl)
	{
		return c.mapLoadHistoryList.stream().filter(m -> m.jdbcUrl.equals(jdbcUrl)).count();
	}

	private static void choose(Container panel, String type) throws Exception
	{
		for (Checkbox cb : all(panel, Checkbox.class))
			if (cb.getLabel().equals(type))
				onEdt(() -> {
					// Setting the selection alone notifies no item listeners, so the ItemEvent is
					// dispatched by hand to make the panel switch its fields.
					cb.getCheckboxGroup().setSelectedCheckbox(cb);
					cb.dispatchEvent(new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, type, ItemEvent.SELECTED));
				});
	}

	@Test
	void createsAnEmptyDatabaseAndUserAndOffersToOpenIt() throws Exception
	{
		RDFViewerComponent v = start();
		onEdt(menuItem(v, "Tools", "Create empty Database + User for RDF")::doClick);
		CreateDatabaseAndUserPanel panel = (CreateDatabaseAndUserPanel) find(v.rightUpperTabbedPane, CreateDatabaseAndUserPanel.class);
		List<JTextField> f = all(panel, JTextField.class);	// server, port, SID, admin, admin password, name, user, password, tablespaces
		JTextField server = f.get(0), port = f.get(1), sid = f.get(2), dbName = f.get(5), tablespace = f.get(8);

		choose(panel, "PostgreSQL");
		// For PostgreSQL the server, port and name fields are enabled, but not SID or tablespaces.
		assertEquals(List.of(true, true, false, true, false), List.of(server.isEnabled(), port.isEnabled(), sid.isEnabled(), dbName.isEnabled(), tablespace.isEnabled()));
		onEdt(() -> server.setText(""));
		// An empty host is rejected with a dialog before anything is created.
		clickLater(panel, "Create Database");
		onEdt(dialog("Please specify Database Hostname")::dispose);

		choose(panel, "Oracle");
		assertEquals(List.of(true, false, true), List.of(sid.isEnabled(), dbName.isEnabled(), tablespace.isEnabled()));
		onEdt(() -> server.setText("dbhost"));
		clickLater(panel, "Create Database");
		onEdt(dialog("Please specify SID")::dispose);

		choose(panel, "MySQL");
		onEdt(() -> port.setText("port"));
		clickLater(panel, "Create Database");
		// The non-numeric port surfaces the number parse error message as the dialog title.
		onEdt(dialog("For input string: \"port\"")::dispose);

		choose(panel, "SQLite");
		// For SQLite the server field takes the file path, while port and admin are disabled.
		assertEquals(List.of(true, false, false), List.of(server.isEnabled(), port.isEnabled(), f.get(3).isEnabled()));
		Path file = tmp.resolve("new.db");
		onEdt(() -> {
			server.setText(file.toString());
			port.setText("");
		});
		clickLater(panel, "Create Database");
		clickLater(dialog("Do you want to open this database?"), "Yes");
		waitForMap(v);
		// Creating the SQLite database writes a non-empty file, Yes opens it, and the chosen type
		// is kept in the session.
		assertTrue(Files.size(file) > 0);
		assertTrue(v.getTitle().endsWith(" @ jdbc:sqlite:" + file), v.getTitle());
		assertEquals("SQLite", v.userSessionState.getProperty("CreateDatabase_DatabaseType"));
	}

	/**
	 * Six pipe-separated fields per line: type, user, host, an unused field, JDBC URL and
	 * description. The tests expect RDF_VIEWER lines as "ready" and the RDF_RAW line as
	 * "uncompiled"; the third line has the user and URL of the history entry seeded in the merge
	 * test.
	 */
	private static final String LIST = "<html><body>\n"
			+ "RDF_VIEWER|alice|dbhost|x|jdbc:postgresql://dbhost:5432/europe|Europe, Countries [DE, FR], 2026Q4<br>\n"
			+ "RDF_RAW|bob|dbhost|x|jdbc:postgresql://dbhost:5432/raw|Raw data<br>\n"
			+ "RDF_VIEWER|rdfuser|dbhost|x|jdbc:postgresql://dbhost:5433/rdf|Merged<br>\n";

	private static String tooltip(JTable t, int row)
	{
		// Renders column 0 of the row and reads the tooltip the renderer component carries.
		return ((JComponent) t.getCellRenderer(row, 0).getTableCellRendererComponent(t, t.getValueAt(row, 0), false, false, row, 0)).getToolTipText();
	}

	@Test
	void listServiceEntriesAreAddedOrMerged() throws Exception
	{
		session.setProperty("map_db_catalog_url", serve(LIST));
		session.setProperty("map.currentmap00.jdbcurl", "jdbc:postgresql://dbhost:5433/rdf");
		session.setProperty("map.currentmap00.username", "rdfuser");
		RDFViewerComponent v = start();
		JTable t = table(v);
		// The 8 rows shown without a list, plus the seeded entry and the two new list lines, give
		// 11; the third list line merges into the seeded entry instead of adding a row.
		waitFor("list entries", () -> t.getRowCount() == 11);
		int alice = row(t, "alice", "jdbc:postgresql://dbhost:5432/europe");
		assertEquals("ready", t.getValueAt(alice, 3));
		assertEquals("<html>alice @ dbhost<br/>Europe<br/> 2026Q4</html>", tooltip(t, alice));
		assertEquals("uncompiled", t.getValueAt(row(t, "bob", "jdbc:postgresql://dbhost:5432/raw"), 3));
		int merged = row(t, "rdfuser", "jdbc:postgresql://dbhost:5433/rdf");
		// The merged row takes the list's description for its tooltip and its status from the
		// list.
		assertEquals("<html>rdfuser @ dbhost<br/>Merged</html>", tooltip(t, merged));
		assertEquals("ready", t.getValueAt(merged, 3));
	}

	@Test
	void unreachableListServiceIsLoggedAndTheListStays() throws Exception
	{
		session.setProperty("map_db_catalog_url", "http://127.0.0.1:1/list");
		RDFViewerComponent v = start();
		waitFor("logged", () -> log(v).contains("Error reading from db list service"));
		// An unreachable list service leaves the 8 rows shown when no list is read.
		assertEquals(8, table(v).getRowCount());
	}

	@Test
	void availableMapsFiltersSetsTheListUrlAndTheProxy() throws Exception
	{
		RDFViewerComponent v = start();
		List<JTextField> f = all(v.mapConfigPanel, JTextField.class);	// user, server, content, type, list URL, proxy, proxy user, proxy password
		onEdt(() -> {
			f.get(0).setText("your");
			f.get(3).setText("sqlserver");
			// Filters apply on the action event of the field, not while typing.
			f.get(0).postActionEvent();
		});
		// The user filter "your" matches the three YOUR_USER rows, so matching ignores case.
		assertEquals(List.of("YOUR_USER", "YOUR_USER", "YOUR_USER"), users(table(v)));
		onEdt(() -> {
			f.get(0).setText("");
			f.get(3).setText("");
			f.get(1).setText("DBHOST");
			f.get(1).postActionEvent();
		});
		// No row has host DBHOST before the list is read; afterwards the three list rows, with
		// host dbhost, pass the same filter, so the host match also ignores case.
		assertEquals(0, table(v).getRowCount());
		String url = serve(LIST);
		onEdt(() -> f.get(4).setText(url));
		click(v.mapConfigPanel, "Set");	// the first Set is the list URL's
		assertEquals(url, v.userSessionState.getProperty("map_db_catalog_url"));
		waitFor("list read", () -> table(v).getRowCount() == 3);
		assertEquals("dbhost", table(v).getValueAt(0, 1));

		onEdt(() -> {
			// The proxy points at the test server itself, which answers any proxied request with
			// the list.
			f.get(5).setText("127.0.0.1:" + server.getAddress().getPort());
			f.get(6).setText("proxyuser");
			f.get(7).setText("proxypass");
		});
		// The third button of the panel is the one that stores the proxy settings.
		onEdt(all(v.mapConfigPanel, javax.swing.JButton.class).get(2)::doClick);
		assertEquals(List.of("127.0.0.1", Integer.toString(server.getAddress().getPort()), "proxyuser", "proxypass"),
				List.of(v.userSessionState.getProperty("httpProxyHost"), v.userSessionState.getProperty("httpProxyPort"),
						v.userSessionState.getProperty("httpProxyUsername"), v.userSessionState.getProperty("httpProxyPassword")));
		// the list is now read through the proxy: the test server answers for the unknown host
		onEdt(() -> f.get(4).setText("http://map-list.invalid/list"));
		click(v.mapConfigPanel, "Set");
		waitFor("list read through the proxy", () -> table(v).getRowCount() == 3);
		// No "Unknown Host" error was logged, so the list was fetched through the proxy rather
		// than by resolving the host locally.
		assertFalse(log(v).contains("Unknown Host"));
	}
}
