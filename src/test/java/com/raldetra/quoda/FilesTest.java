/*
 * Exercises the editor's file jobs end to end under Robolectric: open through the browser screen,
 * edit, Save, Save As, close with its save prompt, switch documents, use shortcuts, reopen with
 * another encoding, change line delimiters, and restart from the cached session. It also holds
 * static helpers that other tests import. tryFolder() sets up fresh data and the folder where the
 * browsers start, browser() and open() drive the browser screen, tapRow and waitForRow find list
 * rows by name, answer() fills a text dialog, and waitFor() polls a condition. Loading and saving
 * finish asynchronously, so each check of their result goes through waitFor instead of asserting
 * right after the tap.
 */
package com.raldetra.quoda;

import static com.raldetra.quoda.PreviewAndToolsTest.choose;
import static com.raldetra.quoda.PreviewAndToolsTest.nextStarted;
import static com.raldetra.quoda.PreviewAndToolsTest.tap;
import static com.raldetra.quoda.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.filesystem.FileObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/** Jobs from the editor screen: open, edit, save, save as, close, switch, restart, encoding, line breaks. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	/**
	 * Editor of the current test; the restart tests replace it with a newly started one.
	 */
	private EditorActivity mEditor;
	/**
	 * Try folder where this test's files are written and opened.
	 */
	private File mDir;

	@Before
	public void setUp() {
		mDir = tryFolder();
		mEditor = TestSupport.startEditor();
	}

	/** Fresh data and a folder of files made for the try, where both file browsers start. */
	static File tryFolder() {
		TestSupport.freshData();
		// The folder lives under the app's files directory; mkdirs() leaves an existing folder as
		// it is.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "try");
		dir.mkdirs();
		// Both default-path keys point at the folder. commit() writes synchronously, so the values
		// are stored before this method returns.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("defaultpath_local_filebrowseractivity", dir.getPath())
				.putString("defaultpath_local_filebrowserpanel", dir.getPath()).commit();
		return dir;
	}

	/**
	 * Each round first calls idle(), then checks, and sleeps 10 ms only when the condition is not
	 * yet met. After 1000 rounds (at least ten seconds of sleeping) the test fails with "timed
	 * out". If done() throws, the wait ends with that exception.
	 */
	static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000; i++) {
			idle();
			if (done.call()) {
				return;
			}
			TestSupport.sleep(10);
		}
		fail("timed out");
	}

	/**
	 * The document the editor currently shows, taken from the shared DocumentsManager instance.
	 */
	static Document displayed() {
		return DocumentsManager.getInstance().getDisplayedDocument();
	}

	static String read(File f) throws Exception {
		// ISO-8859-1 maps every byte to one char, so the string mirrors the raw bytes. A UTF-8 é
		// comes back as two chars, and CRLF line ends appear as \r\n.
		return new String(Files.readAllBytes(f.toPath()), "ISO-8859-1");
	}

	/** The file browser screen the editor started, once its folder is listed. */
	static FilebrowserActivity browser(Intent intent) throws Exception {
		// Shows the activity for the intent, then waits until its list has an adapter and is
		// visible, meaning the folder has been listed.
		final FilebrowserActivity b = TestSupport.show(FilebrowserActivity.class, intent);
		waitFor(() -> {
			ListView list = (ListView) b.findViewById(R.id.fragment_filebrowser_listview);
			return list.getAdapter() != null && list.getVisibility() == View.VISIBLE;
		});
		return b;
	}

	/** Taps the row with the given name in the browser's list. */
	static void tapRow(Activity b, String name) {
		ListView list = (ListView) b.findViewById(R.id.fragment_filebrowser_listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			FileObject f = (FileObject) list.getAdapter().getItem(i);
			// The Up row is matched by its type, so the name "Up" selects it; every other row is
			// matched by its file name. If no row matches, the test fails.
			if (name.equals(f instanceof FilebrowserFragment.UpFileObject ? "Up" : f.getName())) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no row " + name);
	}

	/** File > Open, tapping the given file of the try folder. */
	Document open(final String name) throws Exception {
		// Open must finish the browser as soon as a file row is tapped. The file loads later,
		// hence the wait on the displayed name.
		tap(mEditor, R.id.actionbar_editor_file);
		choose("Open");
		FilebrowserActivity b = browser(nextStarted());
		tapRow(b, name);
		assertTrue(b.isFinishing());
		waitFor(() -> displayed().getFileName().equals(name));
		return displayed();
	}

	CodeView code() {
		return (CodeView) mEditor.findViewById(R.id.editor_codeEditor);
	}

	@Test
	public void openEditSaveSaveAsCloseAndRestart() throws Exception {
		// Written with CRLF line ends, so the test can see them become LF in the editor and CRLF
		// again on save.
		final File file = new File(mDir, "notes.txt");
		Files.write(file.toPath(), "one\r\ntwo\r\n".getBytes("UTF-8"));
		Document doc = open("notes.txt");
		assertEquals("one\ntwo\n", code().getText().toString());
		// Code 2 is what a CRLF file reports, and the document keeps it so that saving restores
		// the same ends.
		assertEquals(2, doc.getLinebreakCode());

		// Any edit marks the document unsaved.
		code().getText().insert(0, "zero\n");
		assertEquals(false, doc.getIsSaved());
		tap(mEditor, R.id.actionbar_editor_file);
		choose("Save");
		// the toast follows the write on the UI thread
		waitFor(() -> "Saved notes.txt".equals(ShadowToast.getTextOfLatestToast()));
		// The inserted line is written with the document's CRLF ends.
		assertEquals("zero\r\none\r\ntwo\r\n", read(file));

		tap(mEditor, R.id.actionbar_editor_file);
		choose("Save As");
		// The intent is kept so the browser's result can be handed back to the editor below.
		Intent saveAs = nextStarted();
		FilebrowserActivity b = browser(saveAs);
		// Save As fills the name field with the current file name. Replacing it and pressing save
		// sets RESULT_OK on the browser.
		EditText name = (EditText) b.findViewById(R.id.activity_filebrowser_bottom_bar_filename);
		assertEquals("notes.txt", name.getText().toString());
		name.setText("copy.txt");
		b.findViewById(R.id.activity_filebrowser_bottom_bar_save).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		final File copy = new File(mDir, "copy.txt");
		// The copy is written and the document renamed to it; both can lag the click, so they are
		// awaited together.
		waitFor(() -> copy.exists() && displayed().getFileName().equals("copy.txt"));
		assertEquals("zero\r\none\r\ntwo\r\n", read(copy));
		// The browser's result is delivered to the editor by hand with receiveResult.
		shadowOf(mEditor).receiveResult(saveAs, Activity.RESULT_OK, null);

		tap(mEditor, R.id.actionbar_editor_file);
		choose("Close File");
		// An index of -1 means the closed document is no longer held by the manager.
		assertEquals(-1, DocumentsManager.getInstance().getIndexForDocument(doc));

		// Restart: the session comes back from the cache, without the closed document
		open("notes.txt");
		// The selection set here must still be there after the restart.
		code().setSelection(2, 4);
		// The editor is paused before the restart, as on a real exit; the asserts below check what
		// the new editor restores.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(mEditor);
		TestSupport.freshData();
		mEditor = TestSupport.startEditor();
		// Restored: the file name, the text with LF ends, the selection 2..4 and the path. The
		// count of 2 is notes.txt plus Welcome.md, since copy.txt was closed.
		assertEquals("notes.txt", displayed().getFileName());
		assertEquals("zero\none\ntwo\n", code().getText().toString());
		assertEquals(2, code().getSelectionStart());
		assertEquals(4, code().getSelectionEnd());
		assertEquals(file.getPath(), displayed().getFilePath());
		assertEquals(2, DocumentsManager.getInstance().getDocumentCount());
	}

	@Test
	public void closeAsksToSaveAndShowsTheNeighbour() throws Exception {
		// Each file holds its own name, so b.txt contains "b.txt" and the edit saved below makes
		// it "Bb.txt".
		for (String n : new String[] {"a.txt", "b.txt", "c.txt"}) {
			Files.write(new File(mDir, n).toPath(), n.getBytes("UTF-8"));
			open(n);
		}
		// Open: a, b, c, Welcome.md. Switch to b, edit it, close it and say Yes
		mEditor.findViewById(R.id.editor_document_switcher_spinner).performClick();
		choose("b.txt");
		code().getText().insert(0, "B");
		tap(mEditor, R.id.actionbar_editor_file);
		choose("Close File");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Positive answers Yes: the document is saved, then closed.
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Four documents were open before the close and three remain after it.
		waitFor(() -> DocumentsManager.getInstance().getDocumentCount() == 3);
		assertEquals("Bb.txt", read(new File(mDir, "b.txt")));
		// The document after b, c.txt, is shown next.
		assertEquals("c.txt", displayed().getFileName());

		// No closes without saving; the last one shows the one before it
		mEditor.findViewById(R.id.editor_document_switcher_spinner).performClick();
		choose("Welcome.md");
		code().getText().insert(0, "W");
		tap(mEditor, R.id.actionbar_editor_file);
		choose("Close File");
		// Neutral answers No, so the edit is dropped and the document closed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		// Welcome.md was last in the list, so the one before it, c.txt, is shown.
		assertEquals("c.txt", displayed().getFileName());

		// A new document goes through Save As; backing out of it keeps the document
		tap(mEditor, R.id.actionbar_editor_file);
		choose("New");
		// An edited new document has no path, so Yes on the close prompt starts the browser for
		// Save As.
		code().getText().insert(0, "new");
		tap(mEditor, R.id.actionbar_editor_file);
		choose("Close File");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent saveAs = nextStarted();
		assertEquals(FilebrowserActivity.class.getName(), saveAs.getComponent().getClassName());
		FilebrowserActivity b = browser(saveAs);
		// Backing out finishes the browser, and its result code is passed to the editor by hand.
		// The save did not happen, so Untitled stays open and the count stays at 3 (a.txt, c.txt,
		// Untitled).
		b.onBackPressed();
		shadowOf(mEditor).receiveResult(saveAs, shadowOf(b).getResultCode(), null);
		idle();
		assertEquals("Untitled", displayed().getFileName());
		assertEquals(3, DocumentsManager.getInstance().getDocumentCount());
	}

	@Test
	public void switcherMarksUnsavedAndShortcutsStep() throws Exception {
		Files.write(new File(mDir, "a.txt").toPath(), "a".getBytes("UTF-8"));
		open("a.txt");
		// The secondary image is the unsaved mark: null for a saved document, set after an edit.
		assertEquals(null, switcherRow(0).getSecondaryImage());
		code().getText().insert(0, "x");
		assertEquals("a.txt", switcherRow(0).getTitle());
		assertTrue(switcherRow(0).getSecondaryImage() != null);
		// The switcher popup opened by switcherRow() is still the latest popup, so choose() picks
		// Welcome.md from it.
		choose("Welcome.md");
		assertTrue(code().getText().toString().startsWith("# Welcome"));

		// Shortcuts are sent to the editor panel by their binding names.
		EditorPanel panel = TestSupport.panel(mEditor);
		panel.onKeyShortcut("keybinding_next_file");
		assertEquals("a.txt", displayed().getFileName());
		// The unsaved insert is still there after switching away and back.
		assertEquals("xa", code().getText().toString());
		panel.onKeyShortcut("keybinding_previous_file");
		assertEquals("Welcome.md", displayed().getFileName());

		// Save All writes a.txt; Welcome.md has no file yet, so it goes to Save As
		panel.onKeyShortcut("keybinding_save_all");
		waitFor(() -> read(new File(mDir, "a.txt")).equals("xa"));
		// Welcome.md has no path, so Save All starts the browser screen for it.
		assertEquals(FilebrowserActivity.class.getName(), nextStarted().getComponent().getClassName());
		// Save All has cleared a.txt's unsaved mark.
		assertEquals(null, switcherRow(0).getSecondaryImage());

		// a.txt, saved while another document showed, comes back from the cache as saved
		TestSupport.freshData();
		mEditor = TestSupport.startEditor();
		assertEquals("a.txt", switcherRow(0).getTitle());
		assertEquals(null, switcherRow(0).getSecondaryImage());
	}

	/** Types text into the dialog's entry field and presses its positive button. */
	static void answer(AlertDialog d, String text) {
		// Uses the first EditText found, searching depth first through the dialog's view tree.
		EditText field = (EditText) find(d.getWindow().getDecorView(), EditText.class);
		field.setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/**
	 * Searches the tree depth first, root included, and returns the first view of the given type,
	 * or null if there is none.
	 */
	static View find(View root, Class<?> type) {
		if (type.isInstance(root)) {
			return root;
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				View v = find(((android.view.ViewGroup) root).getChildAt(i), type);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	static void waitForRow(final Activity b, final String name) throws Exception {
		waitFor(() -> {
			ListView list = (ListView) b.findViewById(R.id.fragment_filebrowser_listview);
			// Unlike tapRow, this compares file names only, so it cannot wait for the Up row. A
			// list with no adapter yet counts as not ready.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				if (name.equals(((FileObject) list.getAdapter().getItem(i)).getName())) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void reopenWithEncodingAndChangeLineDelimiters() throws Exception {
		final File file = new File(mDir, "u.txt");
		// é plus a newline is three bytes in UTF-8.
		Files.write(file.toPath(), "\u00e9\n".getBytes("UTF-8"));
		open("u.txt");
		assertEquals("\u00e9\n", code().getText().toString());

		tap(mEditor, R.id.actionbar_editor_file);
		choose("Encoding");
		AlertDialog enc = ShadowAlertDialog.getLatestAlertDialog();
		// Position 4, which the wait below expects to be ISO-8859-1. Each of the three bytes
		// becomes one char, so the text length becomes 3.
		enc.getListView().performItemClick(null, 4, 4);
		enc.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		waitFor(() -> "ISO-8859-1".equals(displayed().getEncoding()) && code().getText().length() == 3);
		assertEquals("\u00c3\u00a9\n", code().getText().toString());
		assertEquals("Reopened using ISO-8859-1", ShadowToast.getTextOfLatestToast());

		tap(mEditor, R.id.actionbar_editor_file);
		choose("Line Delimiters");
		AlertDialog lb = ShadowAlertDialog.getLatestAlertDialog();
		// Position 2 with OK sets code 2; position 1 with Cancel must leave it at 2.
		lb.getListView().performItemClick(null, 2, 2);
		lb.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, displayed().getLinebreakCode());
		tap(mEditor, R.id.actionbar_editor_file);
		choose("Line Delimiters");
		lb = ShadowAlertDialog.getLatestAlertDialog();
		lb.getListView().performItemClick(null, 1, 1);
		lb.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(2, displayed().getLinebreakCode());
		tap(mEditor, R.id.actionbar_editor_file);
		choose("Save");
		// Saving writes the ISO-8859-1 text back byte for byte, with the new CRLF end.
		waitFor(() -> read(file).endsWith("\r\n"));
		assertEquals("\u00c3\u00a9\r\n", new String(Files.readAllBytes(file.toPath()), "ISO-8859-1"));

		// A file whose filesystem is gone (a server deleted since) can't be reopened, and says so
		FileObject gone = new FileObject(false, "gone");
		gone.setFilepath(file.getPath());
		displayed().setFileObject(gone);
		tap(mEditor, R.id.actionbar_editor_file);
		choose("Encoding");
		enc = ShadowAlertDialog.getLatestAlertDialog();
		enc.getListView().performItemClick(null, 0, 0);
		enc.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "This file's filesystem does not exist".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	/** Opens the document switcher and returns its row at the given position. */
	ListItem switcherRow(int i) {
		// Each call opens the switcher popup again and leaves it on screen.
		mEditor.findViewById(R.id.editor_document_switcher_spinner).performClick();
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		return (ListItem) ((ListView) pw.getContentView().findViewById(R.id.editor_overflow_list)).getAdapter().getItem(i);
	}
}
