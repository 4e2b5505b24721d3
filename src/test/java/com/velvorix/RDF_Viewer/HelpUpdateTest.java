/*
 * Exercises the Help menu: the release notes window and how it merges note files, the
 * Documentation item, About, and the Update dialog fed by a local update site, plus the start-up
 * update check and the -updatenow run in a separate program folder. updateSite starts an HTTP
 * server serving a directory listing and one zip; versionFile writes version.txt in the working
 * directory. cleanUp stops the server and deletes version.txt only when this test wrote it.
 */
package com.velvorix.RDF_Viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Issue "Help menu and updating the program". */
class HelpUpdateTest extends ViewerTestSupport
{
	/**
	 * Relative, so it resolves against the working directory the viewer reads at start.
	 */
	private static final Path VERSION_FILE = Path.of("version.txt");
	private HttpServer server;
	/**
	 * Guards the delete in cleanUp, so a version.txt the test didn't write is never removed.
	 */
	private boolean wroteVersionFile;

	@AfterEach
	void cleanUp() throws Exception
	{
		if (server != null)
			server.stop(0);
		if (wroteVersionFile)
			Files.delete(VERSION_FILE);
	}

	/** an update site with versions 1.0 and 1.1; returns its URL */
	private String updateSite() throws Exception
	{
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip))
		{
			// The zip holds one file whose text lets a test see that version 1.1 was unpacked.
			out.putNextEntry(new ZipEntry("doc/updated.txt"));
			out.write("version 1.1".getBytes(StandardCharsets.UTF_8));
		}
		// Two viewer zip links plus a readme link that is not a version; the combo is expected to
		// show the two versions ordered newest first by the date in front of each link.
		String listing = "<html><body><pre>\n"
				+ "2026-11-02 <a href=\"RDFViewer_1.0.zip\">RDFViewer_1.0.zip</a>\n"
				+ "2026-12-01 <a href=\"RDFViewer_1.1.zip\">RDFViewer_1.1.zip</a>\n"
				+ "2026-10-01 <a href=\"readme.txt\">readme.txt</a>\n</pre></body></html>\n";
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only a request for the 1.1 zip gets zip bytes; every other path, including the 1.0
			// zip, gets the listing.
			boolean isZip = exchange.getRequestURI().getPath().endsWith("RDFViewer_1.1.zip");
			byte[] body = isZip ? zip.toByteArray() : listing.getBytes(StandardCharsets.ISO_8859_1);
			exchange.getResponseHeaders().add("Content-Type", isZip ? "application/zip" : "text/html; charset=ISO-8859-1");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/site";
	}

	/** writes version.txt in the working directory for this test */
	private void versionFile(String text) throws Exception
	{
		// assumeFalse skips the test instead of failing it, leaving an existing file untouched.
		assumeFalse(Files.exists(VERSION_FILE), "a version.txt of the developer's own is in the way");
		Files.writeString(VERSION_FILE, text);
		wroteVersionFile = true;
	}

	private static JTextArea releaseNotes() throws Exception
	{
		// A one-element array lets the lambda hand out the frame it found.
		JFrame[] f = new JFrame[1];
		waitFor("release notes", () -> {
			for (Frame frame : Frame.getFrames())
				if (frame.isShowing() && frame.getTitle().equals("Release Notes"))
					f[0] = (JFrame) frame;
			return f[0] != null;
		});
		return find(f[0], JTextArea.class);
	}

	@Test
	void releaseNotesListTheShippedNotes() throws Exception
	{
		RDFViewerComponent v = start();
		onEdt(menuItem(v, "Help", "Release Notes")::doClick);
		String notes = releaseNotes().getText();
		assertTrue(notes.startsWith("2026-12-17\n    FEATURE: Map databases are opened over JDBC"), notes);
		assertContains(notes, "    FEATURE: Map window with toolbar, goto field, undo and redo of map views.\n");
		assertContains(notes, "    FEATURE: Tools > Create empty Database + User for RDF");
		assertFalse(notes.contains("Error"), notes);
	}

	@Test
	void releaseNotesGoNewestFirstWithEachLineOnceAndMissingFilesUnderError() throws Exception
	{
		Path a = tmp.resolve("a.txt"), b = tmp.resolve("b.txt");
		// Lines other than FEATURE, BUGFIX and "Bug fix" are dropped, both fix spellings become
		// "FIX:", sections with the same date from both files are merged, and "FEATURE: second",
		// present in both files, appears only under the later of its two dates.
		Files.writeString(a, "Notes\n-----------------------\nViewer | 1.0 | 2026-01-05\nFEATURE: first\nBUGFIX: crash on start\n"
				+ "-----------------------\nViewer | 1.1 | 2026-03-01\nFEATURE: second\nBug fix: wrong zoom\nsome other text\n");
		Files.writeString(b, "-----------------------\nTools | 1.0 | 2026-01-05\nFEATURE: second\nFIX: tools\n");
		new ReleaseNotesWindow("Release Notes", new String[] { a.toString(), b.toString(), tmp.resolve("missing.txt").toString() });
		String notes = releaseNotes().getText();
		// The missing file is listed first under "Error" with the exception's message.
		assertEquals("Error\n    " + tmp.resolve("missing.txt") + " (No such file or directory)\n\n"
				+ "2026-03-01\n    FEATURE: second\n    FIX: wrong zoom\n\n"
				+ "2026-01-05\n    FEATURE: first\n    FIX: crash on start\n    FIX: tools\n\n", notes);
	}

	@Test
	void documentationOpensTheDocFolderOrSaysWhyNot() throws Exception
	{
		// Probes whether this platform can open the doc folder, which decides whether the test
		// expects no error or the error dialog.
		boolean desktopOpens;
		try
		{
			Desktop.getDesktop().open(new File("doc"));
			desktopOpens = true;
		}
		catch (Exception e)
		{
			desktopOpens = false;
		}
		RDFViewerComponent v = start();
		onEdt(menuItem(v, "Help", "Documentation")::doClick);
		if (desktopOpens)
			assertNull(shownDialog("Error opening"));
		else
			dialog("Error opening explorer doc");
	}

	@Test
	void aboutShowsVersionAndBuildTime() throws Exception
	{
		versionFile("version=1.2.3\r\nupdateurl=http://127.0.0.1:1/site\r\n");
		// The build time shown by About is the modification time of version.txt.
		long built = new File("version.txt").lastModified();
		RDFViewerComponent v = start();
		assertEquals("Exampleco RDF Viewer 1.2.3", v.getTitle());
		later(menuItem(v, "Help", "About RDFViewer...")::doClick);
		JDialog about = dialog("About RDFViewer");
		assertContains(textOf(about) + find(about, JOptionPane.class).getMessage(), "Version 1.2.3\nBuild " + new Date(built));
	}

	@Test
	void updateListsTheSiteVersionsNewestFirst() throws Exception
	{
		// The first update URL fails and is logged; versions still come from the second, including
		// 1.0, the one already installed.
		versionFile("version=1.0\nupdateurl=http://127.0.0.1:1/none\nupdateurl=" + updateSite() + "\n");
		RDFViewerComponent v = start();
		later(menuItem(v, "Help", "Update RDFViewer...")::doClick);
		JDialog choice = dialog("Update RDFViewer");
		JComboBox<?> versions = find(choice, JComboBox.class);
		assertEquals(2, versions.getItemCount());
		assertEquals(List.of("[2026-12-01]  1.1", "[2026-11-02]  1.0"), List.of(versions.getItemAt(0), versions.getItemAt(1)));
		assertContains(find(v, JTextArea.class).getText(), "Error connecting to http://127.0.0.1:1/none");
		clickLater(choice, "Cancel");
	}

	@Test
	void updateWithoutUrlSaysSo() throws Exception
	{
		RDFViewerComponent v = start();
		onEdt(menuItem(v, "Help", "Update RDFViewer...")::doClick);
		dialog("No url available.");
	}

	@Test
	void startCheckRunsWhenDueAndWaitsThirtyDays() throws Exception
	{
		// A next check at 1 ms after the epoch is long past, so start runs the check and, with no
		// update URL, shows this dialog.
		session.setProperty("nextupdatecheck", "1");
		RDFViewerComponent v = start();
		dialog("No url available.");
		long next = Long.parseLong(v.userSessionState.getProperty("nextupdatecheck"));
		// 29L makes the product a long: 29 days are 2,505,600,000 ms, more than an int holds.
		// Allowing 29 days gives a margin under the 30-day wait.
		assertTrue(next > System.currentTimeMillis() + 29L * 24 * 3600 * 1000, "" + next);
	}

	/** a program folder with version.txt and the updater jar under lib/ */
	private Path programWithUpdater(String version) throws Exception
	{
		Path dir = programFolder();
		Files.writeString(dir.resolve("version.txt"), "version=" + version + "\nupdateurl=http://127.0.0.1:1/none\nupdateurl=" + updateSite() + "\n");
		// The updater jar is packed from the com/velvorix/filecopy classes of the viewer's code
		// source.
		jar(dir.resolve("lib/filecopy-SNAPSHOT.jar"), codeSource(RDFViewer.class), "com/velvorix/filecopy");
		return dir;
	}

	@Test
	void updatenowInstallsTheNewestVersionAndExits() throws Exception
	{
		Path dir = programWithUpdater("1.0");
		String out = runViewer(dir, "-updatenow");
		assertContains(out, "Error connecting to http://127.0.0.1:1/none");
		assertContains(out, "Successfully launched updater process.");
		assertContains(out, "Shutdown completed.");
		// The 1.1 zip's file was unpacked into the program folder by the updater.
		assertEquals("version 1.1", Files.readString(dir.resolve("doc/updated.txt")));
		assertTrue(Files.exists(dir.resolve("home/RDFViewerSession.properties")));
	}

	@Test
	void updatenowLeavesTheNewestVersionAlone() throws Exception
	{
		Path dir = programWithUpdater("1.1");
		String out = runViewer(dir, "-updatenow");
		assertContains(out, "RDF Viewer already up to date.");
		// At version 1.1 nothing newer is listed, so the zip's file never appears.
		assertFalse(Files.exists(dir.resolve("doc/updated.txt")));
	}
}
