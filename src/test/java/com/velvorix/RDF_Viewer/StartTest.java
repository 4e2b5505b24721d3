/*
 * Starts the viewer and checks what a user sees first: the title, the menu bar in order, the
 * Available Maps tab with its connection table, and where the toolbar and map are placed. It also
 * covers how -h, an unknown option, -d and -noclasspathextend are handled. In-process starts go
 * through ViewerTestSupport helpers, while the class-path tests launch a separate process in a
 * folder prepared with plugin jars and judge it by its output.
 */
package com.velvorix.RDF_Viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javax.swing.JSplitPane;
import javax.swing.JTable;

import org.junit.jupiter.api.Test;

/** Issue "Build, README, .ci/run, and the compile gaps": the program starts. */
class StartTest extends ViewerTestSupport
{
	@Test
	void startShowsTitleMenusAvailableMapsAndConnectionList() throws Exception
	{
		// A remembered connection in the session shows up in the table and is selected after
		// start.
		session.setProperty("map.currentmap00.jdbcurl", "jdbc:postgresql://dbhost:5433/rdf");
		session.setProperty("map.currentmap00.username", "rdfuser");
		session.setProperty("map.currentmap00.password", "secret");
		RDFViewerComponent v = start();

		assertEquals("Exampleco RDF Viewer (snapshot)", v.getTitle());
		List<String> menus = new ArrayList<>();
		for (int i = 0; i < v.getJMenuBar().getMenuCount(); i++)
			menus.add(v.getJMenuBar().getMenu(i).getText());
		assertEquals(List.of("File", "Options", "RDF Content", "Visuals", "Poi Xml", "Live Services", "Other", "Tools", "Help"), menus);
		assertEquals("Available Maps", v.rightUpperTabbedPane.getSelectedComponent().getName());

		JTable table = find(v.getContentPane(), JTable.class);
		// The row is selected some time after start, so it is polled for before the table is read.
		waitFor("history row selected", () -> table.getSelectedRow() >= 0);
		List<String> rows = new ArrayList<>();
		for (int r = 0; r < table.getRowCount(); r++)
			rows.add(table.getValueAt(r, 0) + "|" + table.getValueAt(r, 1) + "|" + table.getValueAt(r, 2) + "|" + table.getValueAt(r, 3));
		// Nine rows in all, each read as four columns joined by |, among them the remembered
		// connection and the template rows checked below.
		assertEquals(9, rows.size(), rows.toString());
		assertEquals("rdfuser|dbhost|PostgreSQL|null", rows.get(table.getSelectedRow()));
		assertTrue(rows.contains("YOUR_USER|YOUR_SERVER_ADDRESS|Oracle|template"), rows.toString());
		assertTrue(rows.contains("YOUR_USER|YOUR_SERVER_ADDRESS|SQLServer|template"), rows.toString());
		assertTrue(rows.contains("|YOUR_SERVER_ADDRESS|MySQL|template"), rows.toString());
		assertTrue(rows.contains("YOUR_DB_FILE_PATH|null|SQLite|template"), rows.toString());
	}

	@Test
	void helpPrintsUsageAndStillStarts() throws Exception
	{
		// A one-element array lets the lambda hand out the started viewer, because a local
		// variable captured by a lambda must be effectively final.
		RDFViewerComponent[] v = new RDFViewerComponent[1];
		String out = stdout(() -> v[0] = start("-h"));
		assertContains(out, "Usage: RDFViewer [-p PathToPluginConfigFile]");
		assertNotNull(v[0]);
		// -h prints the usage and still opens the viewer.
		assertTrue(v[0].isShowing());
	}

	@Test
	void unknownOptionPrintsUsageAndOpensNoWindow() throws Exception
	{
		RDFViewerComponent[] v = new RDFViewerComponent[1];
		String out = stdout(() -> v[0] = start("-nosuchoption"));
		assertContains(out, "Invalid command line parameter '-nosuchoption'");
		assertContains(out, "Usage: RDFViewer");
		// For an unknown option start returns null, so no viewer was created.
		assertNull(v[0]);
	}

	@Test
	void jarsUnderLibAndTargetLibAreLoaded() throws Exception
	{
		Path dir = folderWithPlugins();
		String out = runViewer(dir, "-d", "map.db");
		// A ClassCastException anywhere in the output fails the test, and both plugins have to be
		// initialised.
		assertFalse(out.contains("ClassCastException"), out);
		assertContains(out, "plugin init1 Recorder com.velvorix.RDF_Viewer.testplugin.RecordingPlugin true");
		assertContains(out, "plugin init1 Exiter com.velvorix.RDF_Viewer.testplugin.ExitingPlugin");
		assertContains(out, "Shutdown completed.");
	}

	@Test
	void noclasspathextendLeavesOutThePluginJarsUnderLib() throws Exception
	{
		Path dir = folderWithPlugins();
		// the dependencies are on the class path, as the jar's manifest gives them, and so is Exiter
		StringJoiner classPath = new StringJoiner(File.pathSeparator).add(codeSource(RDFViewer.class).toString())
				.add(Files.move(dir.resolve("lib/exiting.jar"), dir.resolve("exiting.jar")).toString());
		// The directory listing is a stream that has to be closed, hence the try-with-resources.
		try (var jars = Files.list(dir.resolve("target/lib")))
		{
			jars.forEach(jar -> classPath.add(jar.toString()));
		}
		String out = runViewerWithClassPath(dir, classPath.toString(), "-noclasspathextend", "-d", "map.db");
		assertContains(out, "Error creating plugin 'Recorder'");
		assertFalse(out.contains("plugin init1 Recorder"), out);
		assertContains(out, "plugin init1 Exiter");
		assertContains(out, "Shutdown completed.");
	}

	@Test
	void dOpensTheMapAtStart() throws Exception
	{
		RDFViewerComponent v = startWithMap();
		// With a map open, the title is the base title, then " - ", then the map.
		assertTrue(v.getTitle().startsWith("Exampleco RDF Viewer (snapshot) - "), v.getTitle());
		assertTrue(v.getTitle().endsWith(" - " + v.getMap()), v.getTitle());
		BorderLayout layout = (BorderLayout) v.getContentPane().getLayout();
		// The toolbar sits in NORTH, and CENTER holds a split pane whose left side is the map
		// renderer.
		assertSame(v.getRdfToolBar(), layout.getLayoutComponent(BorderLayout.NORTH));
		JSplitPane split = (JSplitPane) layout.getLayoutComponent(BorderLayout.CENTER);
		assertSame(v.getMapComponent().getRendererPanel(), split.getLeftComponent());
	}
}
