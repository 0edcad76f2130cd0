/*
 * Tests the drop-attach applet end to end against a local document-storing HTTP server. Each test
 * gets a fresh temporary input tree, a freshly started server and a newly initialised applet. A
 * test builds a page configuration naming the dropped paths and installs it as the script window.
 * It then calls process() and checks the single results callback the page receives, the files the
 * server stored, and that the applet's button is enabled again afterwards.
 */
package com.talrarex.applets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import netscape.javascript.JSObject;
import page.AttachDroppedPage;
import workflow.StoreDocumentBytesServer;

class CUFAttachDroppedTest {

	@TempDir
	File tmp;

	private File in;
	private File stored;
	private HttpServer server;
	private String url;
	private CUFAttachDropped applet;
	private JButton button;

	/**
	 * Port 0 asks for any free port, so the real port has to be read back from the server's
	 * address when the URL is built. The server numbers stored files from 1, and because a new
	 * server starts before every test, each test's ids begin at 1.
	 */
	@BeforeEach
	void startPage() throws Exception {
		in = new File(tmp, "in");
		stored = new File(tmp, "stored");
		new File(in, "folder/sub").mkdirs();
		Files.write(new File(in, "report.pdf").toPath(), "%PDF report".getBytes("UTF-8"));
		Files.write(new File(in, "note.txt").toPath(), "note".getBytes("UTF-8"));
		Files.write(new File(in, "R&D #1 [50%].txt").toPath(), "r&d".getBytes("UTF-8"));
		Files.write(new File(in, "folder/a.txt").toPath(), "alpha".getBytes("UTF-8"));
		Files.write(new File(in, "folder/sub/b.txt").toPath(), "beta".getBytes("UTF-8"));
		server = StoreDocumentBytesServer.start(0, stored);
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		applet = new CUFAttachDropped();
		applet.init();
		// The first component of the content pane is expected to be the button; any other
		// component type fails here with a ClassCastException.
		button = (JButton) applet.getContentPane().getComponent(0);
	}

	@AfterEach
	void stopServer() {
		// A zero delay closes the server at once, so the next test can start its own on a new
		// port.
		server.stop(0);
	}

	private String path(String name) {
		return new File(in, name).getPath();
	}

	/** Drops the config's items on the page, as its script calls process(), and checks what the page gets. */
	private void assertAttached(Map<String, Object> config, String status, String message, String fileIds)
			throws Exception {
		AttachDroppedPage page = new AttachDroppedPage(config);
		JSObject.setWindow(page);
		// The window must be set before process() runs, because the applet looks up its page
		// through the window that was last set.
		applet.process();
		// poll returns null if no results call arrives within 5 seconds, so a missing callback
		// fails this comparison instead of hanging the test.
		assertEquals(Arrays.asList(status, message, fileIds, config.get("sJsFunction")),
				page.results.poll(5, TimeUnit.SECONDS));
		assertTrue(button.isEnabled());
	}

	private static String text(ZipFile zip, String name) throws Exception {
		// The \A delimiter matches only at the start of input, so next() returns the whole entry
		// as a single token.
		return new Scanner(zip.getInputStream(zip.getEntry(name)), "UTF-8").useDelimiter("\\A").next();
	}

	@Test
	void attachesDroppedFileAndFolder() throws Exception {
		// Look and feel is global, so this checks that init() installed Nimbus.
		assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
		assertEquals("Dodaj", button.getToolTipText());

		Map<String, Object> config = AttachDroppedPage.config(url, path("report.pdf"), path("folder"),
				path("R&D #1 [50%].txt"));
		// Three dropped items give ids 1,2,3 in drop order. The folder counts as one item.
		assertAttached(config, "ok", "Podłączono dokumenty do procesu.", "1,2,3");

		File process = new File(stored, (String) config.get("sProcessId"));
		assertEquals("%PDF report", new String(Files.readAllBytes(new File(process, "1-report.pdf").toPath()), "UTF-8"));
		// The folder arrives as one zip whose entry names are relative to the folder itself, hence
		// a.txt and sub/b.txt.
		ZipFile zip = new ZipFile(new File(process, "2-folder.zip"));
		assertEquals(2, zip.size());
		assertEquals("alpha", text(zip, "a.txt"));
		assertEquals("beta", text(zip, "sub/b.txt"));
		zip.close();
		// The characters &, #, [ and % in the name must survive the query string and the server's
		// URL decoding unchanged.
		assertEquals("r&d", new String(Files.readAllBytes(new File(process, "3-R&D #1 [50%].txt").toPath()), "UTF-8"));
		// The source folder must still hold only a.txt and sub, so no zip was written into it.
		assertEquals(2, new File(in, "folder").list().length);
		// No file starting with CUFAttachDropped may remain in the system temp directory after the
		// upload.
		assertArrayEquals(new String[0], new File(System.getProperty("java.io.tmpdir"))
				.list((dir, name) -> name.startsWith("CUFAttachDropped")));
	}

	@Test
	void reportsRefusalsAndFailures() throws Exception {
		assertAttached(AttachDroppedPage.config(url), "warning", "Nie wybrano dokumentów.", "");

		Map<String, Object> config = AttachDroppedPage.config(url, path("report.pdf"), path("note.txt"));
		config.put("bEnableMultipleAdd", false);
		assertAttached(config, "warning", "Możliwe jest podłączenie tylko jednego pliku lub katalogu.", "");

		config = AttachDroppedPage.config(url, path("folder"));
		config.put("bEnableDir", false);
		assertAttached(config, "warning", "Podłączany plik nie jest akceptowany.", "");

		config = AttachDroppedPage.config(url, path("note.txt"));
		config.put("sAcceptedFileExts", "doc;pdf");
		assertAttached(config, "warning", "Podłączany plik posiada nieakceptowane rozszerzenie.", "");
		// When the only file is refused, nothing is sent, so the server never creates the storage
		// folder.
		assertFalse(stored.exists());

		config = AttachDroppedPage.config(url, path("note.txt"), path("report.pdf"));
		config.put("sAcceptedFileExts", "doc;pdf");
		assertAttached(config, "warning", "Jeden lub więcej z podłączanych plików posiada nieakceptowane rozszerzenie."
				+ " Takie pliki zostały pominięte.", "1");
		// The refused file is skipped and does not use up an id, so report.pdf is stored as 1.
		assertTrue(new File(stored, config.get("sProcessId") + "/1-report.pdf").exists());

		config = AttachDroppedPage.config(url, path("report.pdf"));
		// With an empty processId the server answers -1, which the applet must report as an error.
		config.put("sProcessId", "");
		assertAttached(config, "error", "Wystąpił błąd podczas podłączenia dokumentów do procesu.", "");

		// Binding to port 0 and closing the socket gives a port that is very likely unused, so the
		// upload's connection fails.
		ServerSocket free = new ServerSocket(0);
		free.close();
		config = AttachDroppedPage.config("http://127.0.0.1:" + free.getLocalPort(), path("report.pdf"));
		assertAttached(config, "error", "Wystąpił błąd podczas podłączania dokumentów do procesu.", "");
	}
}
