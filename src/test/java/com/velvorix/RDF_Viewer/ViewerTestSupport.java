package com.velvorix.RDF_Viewer;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the viewer as its main method does, in this JVM or in a process of its own, and finds
 * and drives its windows and dialogs.
 */
public abstract class ViewerTestSupport
{
	@TempDir
	protected Path tmp;
	protected Path home;
	protected Properties session = new Properties();

	@BeforeEach
	void newHome() throws IOException
	{
		home = Files.createDirectories(tmp.resolve("home"));
		session.setProperty("map_db_catalog_url", "");	// no list service unless a test sets one
		session.setProperty("nextupdatecheck", Long.toString(Long.MAX_VALUE));
		session.setProperty("rdfLastSelectedPlugin", "Available Maps");	// a window that exists
	}

	@AfterEach
	void closeWindows() throws Exception
	{
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	protected void writeSession(Path homeDir) throws IOException
	{
		try (OutputStream out = new FileOutputStream(homeDir.resolve("RDFViewerSession.properties").toFile()))
		{
			session.store(out, null);
		}
	}

	/** starts the viewer through RDFViewer.main and returns its window, or null when none opened */
	protected RDFViewerComponent start(String... args) throws Exception
	{
		writeSession(home);
		System.setProperty("user.home", home.toString());
		List<Frame> before = List.of(Frame.getFrames());
		RDFViewer.main(args);
		for (Frame f : Frame.getFrames())
			if (f instanceof RDFViewerComponent && !before.contains(f) && f.isDisplayable())
				return (RDFViewerComponent) f;
		return null;
	}

	/** an SQLite map database holding the given tables */
	protected Path sqliteMap(String... tables) throws Exception
	{
		Path db = Files.createTempFile(tmp, "map", ".db");
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db); Statement st = c.createStatement())
		{
			st.execute("CREATE TABLE META(ID INTEGER)");
			for (String t : tables)
				st.execute("CREATE TABLE " + t + "(ID INTEGER)");
		}
		return db;
	}

	/** starts the viewer with -d on a compiled RDF map and waits until the map window is up */
	protected RDFViewerComponent startWithMap(String... moreArgs) throws Exception
	{
		List<String> args = new ArrayList<>(List.of("-d", sqliteMap("RDF_NODE", "RDF_LINK", "RDFPL_LINK").toString()));
		args.addAll(List.of(moreArgs));
		RDFViewerComponent v = start(args.toArray(new String[0]));
		waitForMap(v);
		return v;
	}

	protected static void waitForMap(RDFViewerComponent v) throws Exception
	{
		waitFor("map window", () -> v.getRdfToolBar() != null && v.getMapComponent() != null);
		onEdt(() -> {});
	}

	protected static void waitFor(String what, BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	protected static void onEdt(ThrowingRunnable r) throws Exception
	{
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				r.run();
			}
			catch (Exception e)
			{
				failure[0] = e;
			}
		});
		if (failure[0] != null)
			throw failure[0];
	}

	/** runs r on the event thread without waiting, for actions that open a modal dialog */
	protected static void later(ThrowingRunnable r)
	{
		SwingUtilities.invokeLater(() -> {
			try
			{
				r.run();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	protected interface ThrowingRunnable
	{
		void run() throws Exception;
	}

	/** the text of labels, text components and option pane messages inside c */
	protected static String textOf(Component c)
	{
		StringBuilder sb = new StringBuilder();
		if (c instanceof JLabel)
			sb.append(((JLabel) c).getText()).append('\n');
		if (c instanceof JTextComponent)
			sb.append(((JTextComponent) c).getText()).append('\n');
		if (c instanceof JOptionPane && ((JOptionPane) c).getMessage() instanceof String)
			sb.append(((JOptionPane) c).getMessage()).append('\n');
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				sb.append(textOf(child));
		return sb.toString();
	}

	/** waits for a visible dialog whose title or text holds the given text */
	protected static JDialog dialog(String text) throws Exception
	{
		waitFor("dialog with '" + text + "'", () -> shownDialog(text) != null);
		return shownDialog(text);
	}

	/** a visible dialog whose title or text holds the given text, or null */
	protected static JDialog shownDialog(String text)
	{
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && (((JDialog) w).getTitle() + "\n" + textOf(w)).contains(text))
				return (JDialog) w;
		return null;
	}

	/** the first component of the given type inside c, or null */
	protected static <T extends Component> T find(Container c, Class<T> type)
	{
		List<T> all = all(c, type);
		return all.isEmpty() ? null : all.get(0);
	}

	/** the components of the given type inside c, in order */
	protected static <T extends Component> List<T> all(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	/** the popup menu on screen, or null */
	protected static JPopupMenu shownPopup()
	{
		for (Window w : Window.getWindows())
			for (JPopupMenu m : all(w, JPopupMenu.class))
				if (m.isShowing())
					return m;
		return null;
	}

	/** starts the viewer on another thread, for a start that opens a modal dialog */
	protected CompletableFuture<RDFViewerComponent> startLater(String... args)
	{
		return CompletableFuture.supplyAsync(() -> {
			try
			{
				return start(args);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	/** clicks the button with the given text inside c */
	protected static void click(Container c, String text) throws Exception
	{
		AbstractButton b = button(c, text);
		if (b == null)
			fail("no button '" + text + "'");
		onEdt(b::doClick);
	}

	/** clicks a button of a dialog, which may be modal: the click does not wait */
	protected static void clickLater(Container c, String text)
	{
		AbstractButton b = button(c, text);
		if (b == null)
			fail("no button '" + text + "'");
		SwingUtilities.invokeLater(b::doClick);
	}

	protected static AbstractButton button(Container c, String text)
	{
		for (Component child : c.getComponents())
		{
			if (child instanceof AbstractButton && !(child instanceof JMenu) && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			if (child instanceof Container)
			{
				AbstractButton b = button((Container) child, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	/** the item of a menu of the main window */
	protected static JMenuItem menuItem(RDFViewerComponent v, String menu, String item)
	{
		JMenu m = v.getMenu(menu);
		for (int i = 0; i < m.getItemCount(); i++)
			if (m.getItem(i) != null && m.getItem(i).getText().equals(item))
				return m.getItem(i);
		fail("no item '" + item + "' in menu " + menu);
		return null;
	}

	/** what System.out receives while r runs */
	protected static String stdout(ThrowingRunnable r) throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
		try
		{
			r.run();
		}
		finally
		{
			System.setOut(old);
		}
		return buf.toString(StandardCharsets.UTF_8);
	}

	// ---- the viewer in a process of its own, in a working directory of its own ----

	protected static Path codeSource(Class<?> c) throws URISyntaxException
	{
		return Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI());
	}

	/** a working directory with icons/, cfg/ and the dependencies in target/lib */
	protected Path programFolder() throws Exception
	{
		Path dir = Files.createDirectories(tmp.resolve("program"));
		Files.createDirectories(dir.resolve("icons"));
		for (File f : new File("icons").listFiles())
			Files.copy(f.toPath(), dir.resolve("icons").resolve(f.getName()));
		Files.createDirectories(dir.resolve("cfg"));
		Files.copy(Path.of("cfg/Plugins.xml"), dir.resolve("cfg/Plugins.xml"));
		Path lib = Files.createDirectories(dir.resolve("target/lib"));
		for (Class<?> c : List.of(org.apache.log4j.Logger.class, org.apache.commons.httpclient.HttpClient.class,
				org.apache.commons.logging.Log.class, org.apache.commons.codec.Encoder.class, org.sqlite.JDBC.class))
			Files.copy(codeSource(c), lib.resolve(codeSource(c).getFileName()));
		Files.createDirectories(dir.resolve("home"));
		writeSession(dir.resolve("home"));
		return dir;
	}

	/** a jar holding the given files and folders below root */
	protected static void jar(Path jar, Path root, String... entries) throws IOException
	{
		Files.createDirectories(jar.getParent());
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)))
		{
			for (String entry : entries)
				for (Path p : (Iterable<Path>) Files.walk(root.resolve(entry))::iterator)
					if (Files.isRegularFile(p))
					{
						out.putNextEntry(new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/')));
						Files.copy(p, out);
					}
		}
	}

	/**
	 * a program folder with a compiled map, map.db, and two plugins in ./lib that cfg/Plugins.xml
	 * lists: Recorder in rdfviewer-recorder.jar, then Exiter in exiting.jar, which exits the viewer
	 */
	protected Path folderWithPlugins() throws Exception
	{
		Path dir = programFolder();
		Path classes = codeSource(ViewerTestSupport.class);
		String folder = "com/velvorix/RDF_Viewer/testplugin/";
		jar(dir.resolve("lib/rdfviewer-recorder.jar"), classes, folder + "RecordingPlugin.class");
		jar(dir.resolve("lib/exiting.jar"), classes, folder + "ExitingPlugin.class");
		Files.writeString(dir.resolve("cfg/Plugins.xml"), "<Plugins><RdfPlugins>"
				+ "<Plugin Name=\"Recorder\" Class=\"com.velvorix.RDF_Viewer.testplugin.RecordingPlugin\"/>"
				+ "<Plugin Name=\"Exiter\" Class=\"com.velvorix.RDF_Viewer.testplugin.ExitingPlugin\"/>"
				+ "</RdfPlugins><LdmPlugins/></Plugins>");
		Files.copy(sqliteMap("RDF_NODE", "RDF_LINK", "RDFPL_LINK"), dir.resolve("map.db"));
		return dir;
	}

	/** runs the viewer with only its own classes on the class path; returns what it printed */
	protected static String runViewer(Path dir, String... args) throws Exception
	{
		return runViewerWithClassPath(dir, codeSource(RDFViewer.class).toString(), args);
	}

	protected static String runViewerWithClassPath(Path dir, String classPath, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED", "-Duser.home=" + dir.resolve("home"),
				"-cp", classPath, RDFViewer.class.getName()));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			try
			{
				p.getInputStream().transferTo(out);
			}
			catch (IOException e)
			{
			}
		});
		reader.start();
		if (!p.waitFor(60, TimeUnit.SECONDS))
		{
			p.destroyForcibly();
			reader.join();
			fail("the viewer did not end:\n" + out);
		}
		reader.join();
		return out.toString(StandardCharsets.UTF_8);
	}

	protected static Properties load(Path file) throws IOException
	{
		Properties p = new Properties();
		try (var in = Files.newInputStream(file))
		{
			p.load(in);
		}
		return p;
	}

	protected static void assertContains(String text, String part)
	{
		assertTrue(text.contains(part), "expected '" + part + "' in:\n" + text);
	}
}
