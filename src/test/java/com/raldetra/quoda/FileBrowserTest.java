/*
 * Drives the file browser through the editor's own buttons and menus under Robolectric: the
 * browser screen's menu, its list after a recreate, the tablet side panel, and Tools > Download
 * Source against a local HTTP server. Each test first calls tryFolder(), which points both
 * browsers at a fresh folder, and only then starts the editor, so the files a test writes there
 * show up as browser rows. The helpers imported from FilesTest and PreviewAndToolsTest do the
 * tapping, dialog answering and polling. waitFor and waitForRow poll because listing and file
 * loading finish asynchronously.
 */
package com.raldetra.quoda;

import static com.raldetra.quoda.FilesTest.answer;
import static com.raldetra.quoda.FilesTest.browser;
import static com.raldetra.quoda.FilesTest.displayed;
import static com.raldetra.quoda.FilesTest.tapRow;
import static com.raldetra.quoda.FilesTest.waitFor;
import static com.raldetra.quoda.FilesTest.waitForRow;
import static com.raldetra.quoda.PreviewAndToolsTest.choose;
import static com.raldetra.quoda.PreviewAndToolsTest.nextStarted;
import static com.raldetra.quoda.PreviewAndToolsTest.tap;
import static com.raldetra.quoda.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** Jobs: the file browser screen's menu, the tablet file browser panel, Download Source. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
	/**
	 * Editor started in setUp; every other screen is reached through its buttons and menus.
	 */
	private EditorActivity mEditor;
	/**
	 * Folder both browsers open by default, so files written here appear as rows.
	 */
	private File mDir;

	@Before
	public void setUp() {
		mDir = FilesTest.tryFolder();
		mEditor = TestSupport.startEditor();
	}

	/**
	 * The editor's text view, whose text is what the displayed document shows.
	 */
	CodeView code() {
		return (CodeView) mEditor.findViewById(R.id.editor_codeEditor);
	}

	@Test
	public void browserMenuMakesEntriesAndOpensWithTheChosenEncoding() throws Exception {
		// The é is a single ISO-8859-1 byte, so the file reads back as "café" only when opened
		// with that encoding, which the end of the test checks.
		Files.write(new File(mDir, "latin.txt").toPath(), "caf\u00e9".getBytes("ISO-8859-1"));
		tap(mEditor, R.id.actionbar_editor_file);
		choose("Open");
		FilebrowserActivity b = browser(nextStarted());
		// Opened for Open, the browser hides the bottom bar that Save As uses for the file name
		// and save button.
		assertEquals(View.GONE, b.findViewById(R.id.activity_filebrowser_bottom_bar).getVisibility());

		// New folder and new file each go through a name dialog; waitForRow waits for the new row,
		// then the assert checks that it exists on disk as the right kind of entry.
		shadowOf(b).clickMenuItem(R.id.activity_filebrowser_new_folder);
		answer(ShadowAlertDialog.getLatestAlertDialog(), "sub");
		waitForRow(b, "sub");
		assertTrue(new File(mDir, "sub").isDirectory());
		shadowOf(b).clickMenuItem(R.id.activity_filebrowser_new_file);
		answer(ShadowAlertDialog.getLatestAlertDialog(), "made.txt");
		waitForRow(b, "made.txt");
		assertTrue(new File(mDir, "made.txt").isFile());
		// This file is created outside the browser, so it only appears after the Refresh menu item
		// lists the folder again.
		Files.write(new File(mDir, "later.txt").toPath(), new byte[0]);
		shadowOf(b).clickMenuItem(R.id.activity_filebrowser_refresh);
		waitForRow(b, "later.txt");

		final TextView address = (TextView) b.findViewById(R.id.fragment_filebrowser_addressbar);
		// Entering sub puts its path in the address bar; the Up row then returns to the try
		// folder, checked both by a known row and by the address bar text.
		tapRow(b, "sub");
		waitFor(() -> address.getText().toString().equals(new File(mDir, "sub").getPath()));
		tapRow(b, "Up");
		waitForRow(b, "latin.txt");
		assertEquals(mDir.getPath(), address.getText().toString());

		// The encoding is picked in the browser before opening: position 5, then OK. The
		// assertions below expect this to be ISO-8859-1 and the opened document to keep it.
		shadowOf(b).clickMenuItem(R.id.activity_filebrowser_encoding);
		AlertDialog enc = ShadowAlertDialog.getLatestAlertDialog();
		enc.getListView().performItemClick(null, 5, 5);
		enc.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		tapRow(b, "latin.txt");
		waitFor(() -> displayed().getFileName().equals("latin.txt"));
		assertEquals("ISO-8859-1", displayed().getEncoding());
		assertEquals("caf\u00e9", code().getText().toString());
	}

	@Test
	public void browserListsAgainAfterRotation() throws Exception {
		// One file, so the recreated browser has a known row to wait for.
		Files.write(new File(mDir, "a.txt").toPath(), new byte[0]);
		tap(mEditor, R.id.actionbar_editor_file);
		choose("Open");
		// Built by hand from the editor's intent so the test holds the controller that recreate()
		// needs.
		ActivityController<FilebrowserActivity> c = Robolectric.buildActivity(FilebrowserActivity.class, nextStarted()).setup().visible();
		// After a recreate, as on rotation, the folder must be listed again and the screen must
		// hold exactly one fragment.
		c.recreate();
		waitForRow(c.get(), "a.txt");
		assertEquals(1, c.get().getSupportFragmentManager().getFragments().size());
	}

	/**
	 * Runs on a large landscape screen, where the editor has the left panel. The panel's own
	 * spinner, overflow menu, Up row and close button are driven instead of the browser screen.
	 */
	@Test
	@Config(qualifiers = "w1024dp-h768dp-large-land")
	public void tabletFileBrowserPanelOpensFilesAndHides() throws Exception {
		Files.write(new File(mDir, "p.txt").toPath(), "panel".getBytes("UTF-8"));
		final View left = mEditor.findViewById(R.id.panel_left);
		// Tapped only when the panel is not yet visible, so the test works whichever state the
		// editor starts in.
		if (left.getVisibility() != View.VISIBLE) {
			tap(mEditor, R.id.actionbar_editor_show_filebrowser_panel);
		}
		// Local Filesystem lists the try folder, because tryFolder() set the panel's default path
		// there.
		left.findViewById(R.id.panel_filebrowser_spinner).performClick();
		choose("Local Filesystem");
		waitForRow(mEditor, "p.txt");
		assertEquals("Local Filesystem", ((TextView) left.findViewById(R.id.panel_filebrowser_spinner)).getText().toString());

		Files.write(new File(mDir, "q.txt").toPath(), new byte[0]);
		left.findViewById(R.id.panel_filebrowser_overflow).performClick();
		choose("Refresh");
		waitForRow(mEditor, "q.txt");
		// sub/r.txt gives the address-bar jump a known row; typing the absolute path moves the
		// panel straight into sub.
		new File(mDir, "sub").mkdir();
		Files.write(new File(mDir, "sub/r.txt").toPath(), new byte[0]);
		left.findViewById(R.id.panel_filebrowser_overflow).performClick();
		choose("Address Bar");
		answer(ShadowAlertDialog.getLatestAlertDialog(), new File(mDir, "sub").getPath());
		waitForRow(mEditor, "r.txt");
		tapRow(mEditor, "Up");
		waitForRow(mEditor, "p.txt");

		// Tapping a file row in the panel opens that file in the editor.
		tapRow(mEditor, "p.txt");
		waitFor(() -> displayed().getFileName().equals("p.txt"));
		assertEquals("panel", code().getText().toString());

		// Close sets the panel to GONE; the action bar button makes it visible again.
		left.findViewById(R.id.panel_filebrowser_close).performClick();
		idle();
		assertEquals(View.GONE, left.getVisibility());
		tap(mEditor, R.id.actionbar_editor_show_filebrowser_panel);
		assertEquals(View.VISIBLE, left.getVisibility());
	}

	@Test
	public void downloadSourceFetchesAPageOrShowsTheError() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// Only /page.html exists and answers 200 with a small HTML body; any other path
				// gets 404 with "gone". The length given to sendResponseHeaders is the exact body
				// size.
				boolean found = ex.getRequestURI().getPath().equals("/page.html");
				byte[] body = (found ? "<p>hi</p>\n" : "gone").getBytes("UTF-8");
				ex.sendResponseHeaders(found ? 200 : 404, body.length);
				ex.getResponseBody().write(body);
				ex.close();
			}
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			// The page opens as a new document named source.html, with the page's URL as its base
			// URL.
			download(url + "/page.html");
			waitFor(() -> displayed().getFileName().equals("source.html"));
			assertEquals("<p>hi</p>\n", code().getText().toString());
			assertEquals(url + "/page.html", displayed().getBaseURL());
			// Not bound to the app's temp file: Save goes to Save As
			assertEquals(null, displayed().getFilePath());
			// Because the document has no file path, Save starts the browser screen for Save As
			// instead of writing.
			tap(mEditor, R.id.actionbar_editor_file);
			choose("Save");
			assertEquals(FilebrowserActivity.class.getName(), nextStarted().getComponent().getClassName());

			// A missing page shows an error dialog titled with the status code, here 404.
			download(url + "/missing.html");
			waitFor(() -> {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d.isShowing() && "Error 404".equals(shadowOf(d).getTitle().toString());
			});
			// With no active network, Download Source shows No Internet right away, so the latest
			// dialog is that one and no URL is asked for.
			ConnectivityManager cm = (ConnectivityManager) mEditor.getSystemService(Context.CONNECTIVITY_SERVICE);
			shadowOf(cm).setActiveNetworkInfo(null);
			tap(mEditor, R.id.actionbar_editor_tools);
			choose(mEditor.getString(R.string.editor_menu_tools_download_source));
			assertEquals("No Internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		} finally {
			// Stopped in finally so the server is shut down even when an assertion fails.
			server.stop(0);
		}
	}

	/** Tools > Download Source with the given URL. */
	void download(String url) {
		// answer() types the URL into the dialog's field and presses OK. The download finishes
		// later, so callers wait for its result.
		tap(mEditor, R.id.actionbar_editor_tools);
		choose(mEditor.getString(R.string.editor_menu_tools_download_source));
		answer(ShadowAlertDialog.getLatestAlertDialog(), url);
	}

}
