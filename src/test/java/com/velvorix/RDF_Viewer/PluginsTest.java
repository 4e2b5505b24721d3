/*
 * Drives a started viewer through its plugin and utility features and checks what can be seen:
 * plugins listed in a generated XML file are created and initialised in two rounds, plugin windows
 * are registered into menus and a tabbed pane, and the settings and log panel controls write into
 * the user session state. Most tests start the viewer in-process through ViewerTestSupport helpers
 * and act on Swing components on the event thread via onEdt, later and click. A few tests launch a
 * separate viewer process with runViewer and judge it only by its printed output.
 * RecordingPlugin.calls is a static list shared by all tests, so each test that reads it clears it
 * first.
 */
package com.velvorix.RDF_Viewer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvorix.RDF_Viewer.testplugin.RecordingPlugin;
import com.velvorix.RDF_Viewer.util.AddressUtil;
import com.velvorix.RDF_Viewer.util.ImageUtil;
import com.velvorix.clipper.gui.ClipperPanel;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.media.jai.RenderedOp;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;

/** Issue "Plugins, plugin windows, settings, log panel, command-line options, utilities, exit". */
class PluginsTest extends ViewerTestSupport
{
	/**
	 * Fully qualified name of the recording plugin, used both in the generated configuration and
	 * in the expected error messages, which repeat the class name.
	 */
	private static final String RECORDER = RecordingPlugin.class.getName();

	private static String plugin(String name, String className, String more)
	{
		// Builds one self-closing Plugin element and pastes more in verbatim as extra attributes;
		// for example plugin("Broken", "does.not.Exist", "") gives Name="Broken"
		// Class="does.not.Exist" with nothing after them.
		return "<Plugin Name=\"" + name + "\" Class=\"" + className + "\" " + more + "/>";
	}

	/** a plugin configuration file, as a path relative to the working directory */
	private String pluginConfig() throws IOException
	{
		Path cfg = tmp.resolve("plugins.xml");
		// The RDF section holds four entries: a class that cannot be loaded, a second entry again
		// named Recorder, and Failing, whose Fail attribute names init1. The LDM section holds a
		// single plugin, so a test can tell which section a map picked.
		Files.writeString(cfg, "<Plugins><RdfPlugins>" + plugin("Recorder", RECORDER, "") + plugin("Broken", "does.not.Exist", "")
				+ plugin("Recorder", RECORDER, "") + plugin("Failing", RECORDER, "Fail=\"init1\"") + "</RdfPlugins><LdmPlugins>"
				+ plugin("LdmRecorder", RECORDER, "") + "</LdmPlugins></Plugins>");
		// Returned relative to the working directory, which Path.of("") resolves to, so the -p
		// option receives a relative path.
		return Path.of("").toAbsolutePath().relativize(cfg).toString();
	}

	@Test
	void configuredPluginsAreCreatedAndInitialisedAndMoreCanBeAdded() throws Exception
	{
		RecordingPlugin.calls.clear();
		RDFViewerComponent v = startWithMap("-p", pluginConfig());
		// The three error dialogs are awaited in this order: Broken fails to load, the second
		// entry named Recorder fails creation, and Failing fails its initialisation.
		dialog("Error creating plugin 'Broken' from class does.not.Exist, skipping it.");
		dialog("Error creating plugin 'Recorder' from class " + RECORDER);
		dialog("Error initializing plugin 'Failing'");
		// Every surviving plugin gets init1, recorded with its name, class name and a flag, before
		// any plugin gets init2. Broken and the second Recorder leave no entries, while Failing
		// still reaches init2 despite its init error.
		assertEquals(List.of("init1 Recorder " + RECORDER + " true", "init1 Failing " + RECORDER + " true", "init2 Recorder true",
				"init2 Failing true"), RecordingPlugin.calls);

		RecordingPlugin late = new RecordingPlugin();
		// A plugin added after start runs through both rounds at once and is recorded with - where
		// configured plugins show their class name.
		v.addPlugin("Late", late, null);
		// subList(4, 6) skips the four entries recorded during start-up.
		assertEquals(List.of("init1 Late - true", "init2 Late true"), RecordingPlugin.calls.subList(4, 6));
		assertSame(late, v.getPluginByName("Late"));
		// A plugin that failed creation is not registered under its name.
		assertNull(v.getPluginByName("Broken"));
	}

	@Test
	void ldmMapsGetTheLdmPlugins() throws Exception
	{
		RecordingPlugin.calls.clear();
		// The same plugin file is used here, but the map built with LDM_NODE makes the viewer take
		// the LDM title.
		RDFViewerComponent v = start("-d", sqliteMap("LDM_NODE").toString(), "-p", pluginConfig());
		waitForMap(v);
		assertTrue(v.getTitle().startsWith("Exampleco LDM Viewer"), v.getTitle());
		// Only the LdmPlugins entry is initialised; none of the RDF entries in the same file are.
		assertEquals(List.of("init1 LdmRecorder " + RECORDER + " true", "init2 LdmRecorder true"), RecordingPlugin.calls);
	}

	/**
	 * Lists a menu's entries in order and writes - wherever getItem returns null, which is how
	 * separators show up.
	 */
	private static List<String> items(JMenu menu)
	{
		List<String> items = new ArrayList<>();
		for (int i = 0; i < menu.getItemCount(); i++)
			items.add(menu.getItem(i) == null ? "-" : menu.getItem(i).getText());
		return items;
	}

	private static void mouse(Component c, int id, int button) throws Exception
	{
		// For MOUSE_EXITED the button goes into the modifier mask and the button field is 0, as if
		// the button were held while the pointer leaves. Any other id gets an empty mask and the
		// button itself, for example BUTTON2 with one click at (2, 2).
		int mask = id == MouseEvent.MOUSE_EXITED ? InputEvent.getMaskForButton(button) : 0;
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mask, 2, 2, 1, false, id == MouseEvent.MOUSE_EXITED ? 0 : button)));
	}

	private static PluginsTabPanelLabel tabLabel(RDFViewerComponent v, JPanel window)
	{
		// Returns the custom tab component of a plugin window's tab. If the window is not in the
		// pane, indexOfComponent gives -1 and getTabComponentAt throws.
		return (PluginsTabPanelLabel) v.rightUpperTabbedPane.getTabComponentAt(v.rightUpperTabbedPane.indexOfComponent(window));
	}

	@Test
	void pluginWindowsAreListedShownHiddenUndockedAndDocked() throws Exception
	{
		RDFViewerComponent v = startWithMap();
		JPanel queries = new JPanel(), beta = new JPanel();
		queries.setName("Queries");
		beta.setName("Beta");
		onEdt(() -> {
			v.pluginWindowRegister(queries, RDFViewerComponent.FILE_MENU);
			v.pluginWindowRegister(beta, RDFViewerComponent.TOOLS_MENU);
		});
		// In File the window follows a separator after the built-in entries, while in Tools it is
		// listed before the built-in entries.
		assertEquals(List.of("Available Maps", "Exit", "-", "Queries"), items(v.getMenu("File")));
		assertEquals(List.of("Beta", "Create empty Database + User for RDF", "Create RDF Clip"), items(v.getMenu("Tools")));
		JPanel again = new JPanel();
		again.setName("Beta");
		// A second window with an already registered name is refused, even when it targets a
		// different menu.
		assertThrows(Exception.class, () -> v.pluginWindowRegister(again, RDFViewerComponent.OTHER_MENU));

		// Showing windows from their menu items adds them as tabs; the one shown last ends up
		// selected.
		onEdt(menuItem(v, "File", "Queries")::doClick);
		onEdt(menuItem(v, "Tools", "Beta")::doClick);
		assertSame(beta, v.rightUpperTabbedPane.getSelectedComponent());
		// A left click on a tab label selects its window, and a middle click removes the tab.
		mouse(tabLabel(v, queries), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON1);
		assertSame(queries, v.rightUpperTabbedPane.getSelectedComponent());
		mouse(tabLabel(v, beta), MouseEvent.MOUSE_CLICKED, MouseEvent.BUTTON2);
		assertEquals(-1, v.rightUpperTabbedPane.indexOfComponent(beta));

		// Leaving the label with button 1 held undocks the window into its own frame, titled with
		// the window's name.
		mouse(tabLabel(v, queries), MouseEvent.MOUSE_EXITED, MouseEvent.BUTTON1);
		assertEquals(-1, v.rightUpperTabbedPane.indexOfComponent(queries));
		Frame undocked = (Frame) queries.getTopLevelAncestor();
		assertEquals("Queries", undocked.getTitle());
		assertTrue(undocked.isShowing());
		// Closing that frame puts the panel back into the tabbed pane as a tab and hides the
		// frame.
		onEdt(() -> undocked.dispatchEvent(new WindowEvent(undocked, WindowEvent.WINDOW_CLOSING)));
		assertTrue(v.rightUpperTabbedPane.indexOfComponent(queries) >= 0);
		assertFalse(undocked.isShowing());
	}

	@Test
	void theWindowShownAfterOpeningFollowsTheCommandLineTheSessionAndTheMap() throws Exception
	{
		// -spl names the window to select once the map is open.
		RDFViewerComponent v = startWithMap("-spl", "Create RDF Clip");
		assertEquals("Create RDF Clip", v.rightUpperTabbedPane.getSelectedComponent().getName());
		assertTrue(v.rightUpperTabbedPane.getSelectedComponent() instanceof ClipperPanel);

		// Without -spl, the session's rdfLastSelectedPlugin value decides which window is
		// selected.
		session.setProperty("rdfLastSelectedPlugin", "Create empty Database + User for RDF");
		v = startWithMap();
		assertEquals("Create empty Database + User for RDF", v.rightUpperTabbedPane.getSelectedComponent().getName());

		// For these two maps, each remembered window that cannot be shown produces its own error
		// dialog, and the names differ with the map's tables.
		start("-d", sqliteMap().toString());
		dialog("Error showing last recently used plugin window 'RDF Installer'");
		dialog("Error showing last recently used plugin window 'Queries'");

		start("-d", sqliteMap("RDF_NODE", "RDF_LINK").toString());
		dialog("Error showing last recently used plugin window 'Compiler'");
	}

	@Test
	void rightClickGroupsToolbarAndPositionAreOpenToPlugins() throws Exception
	{
		// -spo hands its position text through unchanged, for plugins to read.
		RDFViewerComponent v = startWithMap("-spo", "52.5 / 13.4");
		assertEquals("52.5 / 13.4", v.getCmdlineParaShowThisPosition());
		// A group is created on the first request and reused by name afterwards, so plugins asking
		// for Junctions share one submenu.
		JMenu group = v.getRightClickPopupMenu("Junctions");
		assertSame(group, v.getRightClickPopupMenu("Junctions"));
		group.add(new JMenuItem("Show junction"));
		Component map = v.getMapComponent().getRendererPanel();
		// A right click at (50, 60) on the renderer opens the popup with the group as its first
		// entry and keeps the click point for plugins.
		onEdt(() -> map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 50, 60, 1, false, MouseEvent.BUTTON3)));
		assertTrue(v.getRightClickPopupMenu().isShowing());
		assertSame(group, v.getRightClickPopupMenu().getComponent(0));
		assertEquals(new Point(50, 60), new Point(v.getRightClickPopupMenuX(), v.getRightClickPopupMenuY()));

		JButton extra = new JButton("Extra");
		onEdt(() -> v.addNavBarComponent(extra));
		// addNavBarComponent places the component in the viewer's toolbar.
		assertSame(v.getRdfToolBar(), extra.getParent());
	}

	private static JTextField fieldWithText(JDialog d, String text)
	{
		// Picks the first plain text field whose current text matches, skipping password fields,
		// since JPasswordField extends JTextField. get() throws when nothing matches, and that is
		// what the later check relies on.
		return all(d, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField) && f.getText().equals(text)).findFirst().get();
	}

	@Test
	void settingsListRegisteredKeysAndStoreWhatIsEntered() throws Exception
	{
		RDFViewerComponent v = start();
		// One plain key with the default localhost and one secret key; the plain field is found by
		// that default text.
		v.userSessionState.addToSettings("test.server", "Test server", false, "localhost");
		v.userSessionState.addToSettings("test.secret", "Test secret", true);
		later(menuItem(v, "Options", "Settings")::doClick);
		JDialog d = dialog("Configure Global Settings");
		onEdt(() -> {
			fieldWithText(d, "localhost").setText("dbhost");
			find(d, JPasswordField.class).setText("s3cret");
		});
		clickLater(d, "OK");
		// OK stores the values after the dialog closes, so the stored value is polled for.
		waitFor("stored", () -> "dbhost".equals(v.userSessionState.getProperty("test.server")));
		assertEquals("s3cret", v.userSessionState.getProperty("test.secret"));

		later(menuItem(v, "Options", "Settings")::doClick);
		JDialog again = dialog("Configure Global Settings");
		// Reopening must show the stored value, or fieldWithText throws.
		fieldWithText(again, "dbhost");
		clickLater(again, "Cancel");

		ArrayList<String[]> own = new ArrayList<>();
		// Each row gives a label, the session key the value is stored under, and a flag written as
		// text.
		own.add(new String[] { "Plugin URL", "test.plugin.url", "false" });
		// Run later, so the test thread can go on to find the dialog while showConfigDialog is
		// still running.
		later(() -> v.showConfigDialog(own, "Plugin Settings"));
		JDialog pluginDialog = dialog("Plugin Settings");
		onEdt(() -> find(pluginDialog, JTextField.class).setText("http://example.invalid/"));
		clickLater(pluginDialog, "OK");
		waitFor("plugin setting stored", () -> "http://example.invalid/".equals(v.userSessionState.getProperty("test.plugin.url")));
	}

	@Test
	void logPanelShowsTrimsClearsLocksFiltersAndWritesToFile() throws Exception
	{
		RDFViewerComponent v = start();
		JTextArea area = find(v, JTextArea.class);
		Logger log = Logger.getLogger("com.velvorix.test");
		log.info("hello panel");
		onEdt(() -> {});	// this thread's messages reach the panel on the event thread
		assertContains(area.getText(), "hello panel\n");

		// The max-lines field is found by its default value of 10000.
		JTextField maxLines = all(v.getContentPane(), JTextField.class).stream().filter(f -> f.getText().equals("10000")).findFirst().get();
		onEdt(() -> maxLines.setText("4"));
		// With the limit set to 4 and 20 further lines logged, the area keeps only a few lines,
		// and the newest one is still among them.
		click(maxLines.getParent(), "Set");
		for (int i = 0; i < 20; i++)
			log.info("line " + i);
		onEdt(() -> {});
		assertTrue(area.getLineCount() < 10, area.getText());
		assertContains(area.getText(), "line 19\n");

		click(v.getContentPane(), "Clear");
		assertEquals("", area.getText());
		log.info("one");
		// With the caret at the start and lock pressed, the next message must leave the caret at
		// 0.
		onEdt(() -> area.setCaretPosition(0));
		click(v.getContentPane(), "lock");
		log.info("two");
		onEdt(() -> {});
		assertEquals(0, area.getCaretPosition());

		JComboBox<?> level = find(v.getContentPane(), JComboBox.class);
		// Choosing ERROR keeps INFO messages out of the panel and stores the choice as
		// log-level-gui.
		onEdt(() -> level.setSelectedItem("ERROR"));
		log.info("hidden");
		log.error("shown");
		onEdt(() -> {});
		assertFalse(area.getText().contains("hidden"));
		assertContains(area.getText(), "shown");
		assertEquals("ERROR", v.userSessionState.getProperty("log-level-gui"));

		Path file = tmp.resolve("viewer.log");
		// log to file opens a Save chooser with level buttons; after WARN is picked and a file
		// approved, the file appears and the button is disabled.
		later(() -> button(v.getContentPane(), "log to file").doClick());
		JDialog save = dialog("Save");
		onEdt(() -> {
			all(save, JRadioButton.class).stream().filter(b -> b.getText().equals("WARN")).findFirst().get().setSelected(true);
			JFileChooser chooser = find(save, JFileChooser.class);
			chooser.setSelectedFile(file.toFile());
			chooser.approveSelection();
		});
		waitFor("log file appender", () -> Files.exists(file) && !button(v.getContentPane(), "log to file").isEnabled());
		log.info("not to the file");
		log.warn("to the file");
		assertEquals("WARN", v.userSessionState.getProperty("log-level-file"));
		// The file receives the WARN message but not the INFO one.
		assertTrue(Files.readString(file).contains("to the file") && !Files.readString(file).contains("not to the file"));
	}

	@Test
	void foreignKeysAreReadFromTheFileNamedByFKPath() throws Exception
	{
		Path fk = tmp.resolve("fk.txt");
		// Comment lines, blank lines and trailing # remarks are ignored, leaving two pairs, each a
		// column followed by the column it refers to.
		Files.writeString(fk, "# additional foreign keys\nRDF_LINK.REF_NODE_ID RDF_NODE.NODE_ID\n\nRDF_LINK.NONREF_NODE_ID RDF_NODE.NODE_ID # other end\n");
		RDFViewerComponent v = startWithMap("-FKPath", fk.toString());
		assertContains(find(v, JTextArea.class).getText(), "Read 2 additional foreign keys from " + fk);
		// A missing file is only reported in the log panel, and the map still opens.
		v = startWithMap("-FKPath", tmp.resolve("missing.txt").toString());
		assertContains(find(v, JTextArea.class).getText(), "No additional foreign keys file " + tmp.resolve("missing.txt"));
	}

	@Test
	void classpathextendonlyexternalSkipsTheProgramsOwnJars() throws Exception
	{
		// In a separate process with -classpathextendonlyexternal, Recorder cannot be created, but
		// Exiter still initialises and the run shuts down normally.
		String out = runViewer(folderWithPlugins(), "-classpathextendonlyexternal", "-d", "map.db");
		assertContains(out, "Error creating plugin 'Recorder' from class " + RECORDER);
		assertContains(out, "plugin init1 Exiter");
		assertContains(out, "Shutdown completed.");
	}

	@Test
	void clipToolOpensFromTheToolsMenu() throws Exception
	{
		RDFViewerComponent v = start();
		onEdt(menuItem(v, "Tools", "Create RDF Clip")::doClick);
		assertTrue(v.rightUpperTabbedPane.getSelectedComponent() instanceof ClipperPanel);
	}

	@Test
	void exitShutsPluginsDownAndSavesTheSession() throws Exception
	{
		Path dir = folderWithPlugins();
		String out = runViewer(dir, "-d", "map.db", "-spl", "Create RDF Clip");
		assertContains(out, "plugin shutdown Recorder");
		// Apart from the Recorder line, a bare plugin shutdown line has to appear too.
		assertContains(out, "plugin shutdown\n");
		Properties saved = load(dir.resolve("home/RDFViewerSession.properties"));
		// The saved URL is jdbc:sqlite:/ followed by the absolute path of the map file, and no
		// user name is saved with it.
		assertEquals("jdbc:sqlite:/" + dir.resolve("map.db").toAbsolutePath(), saved.getProperty("map.currentmap00.jdbcurl"));
		assertNull(saved.getProperty("map.currentmap00.username"));
		assertEquals("Create RDF Clip", saved.getProperty("rdfLastSelectedPlugin"));
		// Each position and view bound has to be present and numeric, because parseDouble throws
		// on null as well as on text that is not a number.
		for (String key : List.of("lastpos.left", "lastpos.top", "lastpos.width", "lastpos.height", "rdfmapdisplay.currentview.left",
				"rdfmapdisplay.currentview.right", "rdfmapdisplay.currentview.bottom", "rdfmapdisplay.currentview.top"))
			Double.parseDouble(saved.getProperty(key));
		assertEquals(-180.0, Double.parseDouble(saved.getProperty("rdfmapdisplay.currentview.left")));
	}

	@Test
	void theNextStartRestoresPositionAndSize() throws Exception
	{
		session.setProperty("lastpos.left", "30");
		session.setProperty("lastpos.top", "40");
		session.setProperty("lastpos.width", "900");
		session.setProperty("lastpos.height", "700");
		RDFViewerComponent v = start();
		waitFor("position 30, 40", () -> new Point(30, 40).equals(v.getLocation()));	// the X server may report it late
		// The saved width and height are restored as well.
		assertEquals(List.of(900, 700), List.of(v.getWidth(), v.getHeight()));
	}

	/** an image of the chain whose dispose, sinks and sources are seen */
	static class ChainImage extends RenderedOp
	{
		/**
		 * Shared by every image in one chain, so the order of dispose calls across all of them can
		 * be checked.
		 */
		final List<String> disposed;
		final String name;
		/**
		 * getSinks and getSources return these lists unchanged, so a test builds the chain links
		 * by hand.
		 */
		final Vector<Object> sinks = new Vector<>(), sources = new Vector<>();

		ChainImage(String name, List<String> disposed, ParameterBlock parameters)
		{
			super(parameters);
			this.name = name;
			this.disposed = disposed;
		}

		@Override
		public Vector<Object> getSinks() { return sinks; }
		@Override
		public Vector<Object> getSources() { return sources; }
		/**
		 * Records only the name, so a test can check which images were disposed and in what order.
		 */
		@Override
		public void dispose() { disposed.add(name); }
	}

	@Test
	void utilitiesForPlugins() throws Exception
	{
		// "Main Street 5a" splits at spaces into three parts, Main, Street and 5a; null input
		// gives null.
		assertArrayEquals(new String[] { "Main", "Street", "5a" }, AddressUtil.splitStreetAndHouseNumber("Main Street 5a"));
		assertNull(AddressUtil.splitStreetAndHouseNumber(null));

		List<String> disposed = new ArrayList<>();
		// The stream is one of op's parameters; once the chain is disposed, reading from it throws
		// IOException.
		ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(new byte[4]));
		ChainImage op = new ChainImage("op", disposed, new ParameterBlock().add(in).add("other"));
		ChainImage sink = new ChainImage("sink", disposed, new ParameterBlock()), source = new ChainImage("source", disposed, new ParameterBlock());
		op.sinks.add(sink);
		// A sink that is not a chain image sits in the list, and disposal passes over it without
		// error.
		op.sinks.add(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB));
		op.sources.add(source);
		sink.sources.add(op);	// each link is seen from both ends, as in a real chain
		source.sinks.add(op);
		// Sinks are disposed before the op and sources after it. Back links are not followed
		// again, so each image is recorded only once.
		ImageUtil.disposePlanarImageChain(op);
		assertEquals(List.of("sink", "op", "source"), disposed);
		assertThrows(IOException.class, in::read);

		// With an exception, the dialog title is ERROR: plus the message, and the text holds the
		// message, the exception message and the stack trace.
		new MessageBox(null, "Copy failed", new IOException("disk full"));
		String shown = textOf(dialog("ERROR: Copy failed"));
		assertContains(shown, "Copy failed\ndisk full");
		assertContains(shown, "java.io.IOException: disk full");	// the stack trace
		new MessageBox(null, "Copy done");
		// The two-argument form is titled Info.
		assertEquals("Info", dialog("Copy done").getTitle());
		new MessageBox(null, "Copy again?", false);
		dialog("Copy again?");
	}
}
