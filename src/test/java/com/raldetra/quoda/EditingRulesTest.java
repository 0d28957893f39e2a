/*
 * Tests three rules that the editing tools rest on. The find bar must match plain and regex
 * queries correctly, tab and unindent must use the configured number of spaces, and the document's
 * line table must stay in step with its text through edits, undo and redo. Highlights are read
 * back as the FindResult spans on the code view's text.
 */
package com.raldetra.quoda;

import static com.raldetra.quoda.PreviewAndToolsTest.choose;
import static com.raldetra.quoda.TestSupport.idle;
import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.document.LinesCollection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the editing tools rest on: find patterns, unindent width, the line table. */
@RunWith(RobolectricTestRunner.class)
public class EditingRulesTest extends EditorOnNewDocument {
	/** The matches highlighted in the editor, as "start-end" pairs. */
	private String highlights() {
		StringBuilder b = new StringBuilder();
		// Each span adds "start-end" and a space; the trailing space is trimmed, so no spans give
		// an empty string.
		for (FindEngine.FindResult r : mCode.getText().getSpans(0, mCode.length(), FindEngine.FindResult.class)) {
			b.append(r.start).append('-').append(r.end).append(' ');
		}
		return b.toString().trim();
	}

	private void find(String query) {
		((EditText) mEditor.findViewById(R.id.findbar_find_text)).setText(query);
		idle();
	}

	@Test
	public void findSkipsEmptyMatchesAndIgnoresAnInvalidPattern() {
		type("baab a(");
		tap(R.id.actionbar_editor_find);
		// As plain text "a(" matches once in "baab a(", at 5 to 7. As a regex it is an unclosed
		// group, which must give no highlights rather than an error.
		find("a(");
		assertEquals("5-7", highlights());
		tap(R.id.findbar_overflow);
		choose("Regular Expression");
		assertEquals("", highlights());
		// A* can match empty at every position, but only non-empty runs are highlighted: "aa" at
		// 1-3 and "a" at 5-6, with the case-insensitive default letting A match a.
		find("A*");
		assertEquals("1-3 5-6", highlights());
	}

	@Test
	public void tabAndUnindentUseTheConfiguredWidth() {
		PreferenceManager.getDefaultSharedPreferences(mEditor).edit()
				.putBoolean(QuodaPreferences.KEY_USE_SPACES, true).putString(QuodaPreferences.KEY_SPACES_COUNT, "4").commit();
		type("a");
		mCode.setSelection(0);
		mCode.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
		idle();
		// With spaces on and a width of 4, tab at the caret inserts four spaces.
		assertEquals("    a", text());
		mCode.setSelection(0);
		type(" ");
		mCode.setSelection(text().length());
		type("\n  b");
		mCode.setSelection(0, text().length());
		tap(R.id.actionbar_editor_edit);
		choose("Unindent Selection");
		// The first line's five spaces lose four, leaving one, and the second line's two spaces go
		// entirely, so unindent removes at most the width.
		assertEquals(" a\nb", text());
	}

	private static void assertLineTable() {
		Document d = DocumentsManager.getInstance().getDisplayedDocument();
		String t = d.getText();
		LinesCollection lines = d.getLinesCollection();
		int line = 0;
		// Every index up to and including the text length is checked. Each line start (index 0 or
		// just after a newline) must map both ways, so a trailing newline adds one more, empty,
		// line.
		for (int i = 0; i <= t.length(); i++) {
			if (i == 0 || t.charAt(i - 1) == '\n') {
				assertEquals("line " + line + " of " + t, i, lines.getIndexForLine(line));
				assertEquals(line, lines.getLineForIndex(i));
				line++;
			}
		}
		assertEquals(line, lines.getLineCount());
	}

	@Test
	public void lineTableFollowsEdits() {
		type("one\ntwo\nthree\n");
		assertLineTable();
		// In "one\ntwo\nthree\n", 2..9 covers "e\ntwo\nt", and typing over it gives
		// "onX\n\nYhree\n".
		mCode.setSelection(2, 9);
		type("X\n\nY");
		assertLineTable();
		mCode.setSelection(0, 5);
		// An empty string typed over 0..5 deletes "onX\n\n". The first undo restores it, the
		// second undoes the replacement and redo reapplies it, ending at the text asserted below.
		type("");
		assertLineTable();
		tap(R.id.actionbar_editor_undo);
		assertLineTable();
		tap(R.id.actionbar_editor_undo);
		tap(R.id.actionbar_editor_redo);
		assertLineTable();
		assertEquals("onX\n\nYhree\n", text());
	}
}
