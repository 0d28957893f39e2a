/*
 * Robolectric tests for how the document session is kept and how documents are closed. One test
 * edits, undoes and bookmarks in a started editor and pauses it. It then calls
 * TestSupport.freshData again and starts a new editor, checking that the same document returns
 * with its text, line starts, selection, bookmark and undo and redo stacks. The other test adds
 * three local documents, closes them one by one and checks which document is displayed after each
 * close.
 */
package com.raldetra.quoda.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.test.platform.app.InstrumentationRegistry;

import com.raldetra.quoda.CodeView;
import com.raldetra.quoda.EditorActivity;
import com.raldetra.quoda.EditorPanel;
import com.raldetra.quoda.R;
import com.raldetra.quoda.TestSupport;
import com.raldetra.quoda.filesystem.FileObject;
import com.raldetra.quoda.language.LanguagesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules under the session cache and the order of closing documents. */
@RunWith(RobolectricTestRunner.class)
public class CacheAndCloseOrderTest {

	@Before
	public void setUp() {
		TestSupport.freshData();
	}

	@Test
	public void cacheRestoresTextSelectionBookmarksUndoAndRedo() {
		EditorActivity editor = TestSupport.startEditor();
		CodeView code = (CodeView) editor.findViewById(R.id.editor_codeEditor);
		EditorPanel panel = TestSupport.panel(editor);
		// The new text is three lines plus a trailing break, so the lines collection counts four
		// lines ("a", "", "b" and an empty last one), and the third line starts at offset 3: "a"
		// at 0, breaks at 1 and 2.
		code.getText().replace(0, code.getText().length(), "a\n\nb\n");
		// Inserting "x" and then undoing it leaves exactly one redo entry whose new text is "x",
		// which the restored document is expected to pop after the restart.
		code.getText().insert(0, "x");
		panel.onKeyShortcut("keybinding_undo");
		code.setSelection(2);
		panel.onKeyShortcut("keybinding_bookmark_selected_line");
		Document before = DocumentsManager.getInstance().getDisplayedDocument();
		int undo = before.getUndoStack().count();
		assertEquals(1, before.getRedoStack().count());
		assertTrue(before.getLinesCollection().getLine(1).getIsBookmarked());
		// Pausing the activity comes before the restart, and the second half of the test expects
		// the paused session's state to come back.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(editor);

		// The displayed document in the new editor must carry the earlier UUID, so it comes from
		// the paused session and not from a newly created document.
		TestSupport.freshData();
		editor = TestSupport.startEditor();
		Document d = DocumentsManager.getInstance().getDisplayedDocument();
		assertEquals(before.getUUID(), d.getUUID());
		assertEquals("a\n\nb\n", d.getText());
		assertEquals(4, d.getLinesCollection().getLineCount());
		assertEquals(3, d.getLinesCollection().getLine(2).getStart());
		assertEquals(2, d.getSelectionStart());
		assertTrue(d.getLinesCollection().getLine(1).getIsBookmarked());
		assertEquals(undo, d.getUndoStack().count());
		assertEquals("x", d.getRedoStack().pop().newText);
		// No save to a file happened, so the restored document is expected to still be unsaved.
		assertEquals(false, d.getIsSaved());
	}

	@Test
	public void closingTheDisplayedDocumentShowsItsNeighbour() {
		TestSupport.loadData();
		DocumentsManager dm = DocumentsManager.getInstance();
		for (String name : new String[] {"a.txt", "b.txt", "c.txt"}) {
			FileObject f = new FileObject(false, "local");
			f.setName(name);
			// All three documents share the same encoding, the "unknown" language and a local
			// FileObject that has only a name, since only file names are compared below.
			dm.addDocument(new Document(1, "UTF-8", LanguagesManager.getInstance().getLanguage("unknown"), f, false, 0));
		}
		dm.displayDocument(1);
		// Each close passes false and null, and the assertion after it records which document the
		// manager is expected to display next.
		dm.closeDocument(1, false, null);
		assertEquals("c.txt", dm.getDisplayedDocument().getFileName());
		dm.closeDocument(0, false, null);
		assertEquals("c.txt", dm.getDisplayedDocument().getFileName());
		dm.displayDocument(1);
		dm.closeDocument(1, false, null);
		assertEquals("c.txt", dm.getDisplayedDocument().getFileName());
		dm.closeDocument(0, false, null);
		// Closing the last remaining document still leaves one document displayed, named
		// Untitled.txt.
		assertEquals("Untitled.txt", dm.getDisplayedDocument().getFileName());
		assertEquals(1, dm.getDocumentCount());
	}
}
