/*
 * Runs the editor's tools on text typed into a new document: undo and redo with their icons and
 * shortcuts, the find bar with case, regex and replace, and the edit menu's indent, go-to-line and
 * bookmark items. It also covers the typing aids, the additional keys, the clipboard and cursor
 * shortcuts, and the properties dialog. Each action is followed by an idle so posted work runs
 * before the checks. The helpers send key events with meta state, read the undo and redo icons by
 * resource id, count find highlights and answer the latest input dialog.
 */
package com.raldetra.quoda;

import static com.raldetra.quoda.PreviewAndToolsTest.choose;
import static com.raldetra.quoda.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs from the editor screen, on a new document typed into the editor. */
@RunWith(RobolectricTestRunner.class)
public class EditingToolsTest extends EditorOnNewDocument {
	private void key(int code, int meta) {
		// The meta state is part of the event, so Ctrl and Shift combinations reach the code
		// view's key handling.
		mCode.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
		idle();
	}

	private static Document doc() {
		return DocumentsManager.getInstance().getDisplayedDocument();
	}

	private int icon(int id) {
		// The drawable's source resource id is how the enabled and disabled icons are told apart.
		return shadowOf(((ImageButton) mEditor.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private int highlights() {
		return mCode.getText().getSpans(0, mCode.length(), FindEngine.FindResult.class).length;
	}

	/** Types into the latest dialog's text field and presses its OK button. */
	private void answer(String value) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) shadowOf(d).getView()).setText(value);
		// The dialog's OK is its neutral button, not its positive one.
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
	}

	@Test
	public void undoRedoFollowTheStacksAndShortcuts() {
		// Two typed chunks make two undo steps. One undo leaves "one", Ctrl+Z empties the text and
		// disables the undo icon, and Ctrl+Y brings "one" back.
		type("one");
		type(" two");
		assertEquals(R.drawable.ic_action_undo_enabled, icon(R.id.actionbar_editor_undo));
		tap(R.id.actionbar_editor_undo);
		assertEquals("one", text());
		assertEquals(R.drawable.ic_action_redo_enabled, icon(R.id.actionbar_editor_redo));
		key(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON);
		assertEquals("", text());
		assertEquals(R.drawable.ic_action_undo_disabled, icon(R.id.actionbar_editor_undo));
		tap(R.id.actionbar_editor_undo);
		assertEquals("Nothing to undo", ShadowToast.getTextOfLatestToast());
		key(KeyEvent.KEYCODE_Y, KeyEvent.META_CTRL_ON);
		assertEquals("one", text());
	}

	@Test
	public void findHighlightsStepsReplacesAndBackClears() {
		type("cat Cat\ncat dog");
		mCode.setSelection(0, 3);
		tap(R.id.actionbar_editor_find);
		// Opening find with a selection fills the query with the selected text; case-insensitive
		// by default, "cat" matches three times.
		assertEquals("cat", ((TextView) mEditor.findViewById(R.id.findbar_find_text)).getText().toString());
		assertEquals(3, highlights());
		mCode.setSelection(1);
		// From caret 1, next skips the match at 0 and selects 4..7, "Cat"; back then returns to
		// the match at 0.
		tap(R.id.findbar_next);
		assertEquals(4, mCode.getSelectionStart());
		assertEquals(7, mCode.getSelectionEnd());
		tap(R.id.findbar_back);
		assertEquals(0, mCode.getSelectionStart());

		tap(R.id.findbar_overflow);
		choose("Case Sensitive");
		// With case sensitivity on, "Cat" no longer matches, leaving two matches.
		assertEquals(2, highlights());
		tap(R.id.findbar_overflow);
		choose("Regular Expression");
		((EditText) mEditor.findViewById(R.id.findbar_find_text)).setText("[cd]o?[ag]");
		idle();
		// [cd]o?[ag] matches "ca" at 0 and at 8, and "dog"; "Ca" stays out because case is still
		// sensitive.
		assertEquals(3, highlights());

		tap(R.id.findbar_overflow);
		choose("Replace");
		((EditText) mEditor.findViewById(R.id.findbar_replace_text)).setText("X");
		// Next selects a match, and replace must write X at its start and leave two highlights.
		tap(R.id.findbar_next);
		int at = mCode.getSelectionStart();
		tap(R.id.findbar_replace);
		assertEquals('X', text().charAt(at));
		assertEquals(2, highlights());
		tap(R.id.findbar_replace_all);
		// Replace all swaps both remaining matches, giving "Xt Cat\nXt X".
		assertEquals("Xt Cat\nXt X", text());
		((EditText) mEditor.findViewById(R.id.findbar_find_text)).setText("X");
		idle();
		assertEquals(3, highlights());

		// Back with the find bar open closes it, clears the highlights and shows the additional
		// keys again.
		mEditor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, mEditor.findViewById(R.id.editor_findbar).getVisibility());
		assertEquals(0, highlights());
		assertEquals(View.VISIBLE, mEditor.findViewById(R.id.additional_keys).getVisibility());
	}

	@Test
	public void replacingTheLastMatchLeavesNoHighlights() {
		type("an apple and a plum");
		tap(R.id.actionbar_editor_find);
		((EditText) mEditor.findViewById(R.id.findbar_find_text)).setText("plum");
		tap(R.id.findbar_overflow);
		choose("Replace");
		((EditText) mEditor.findViewById(R.id.findbar_replace_text)).setText("pear");
		tap(R.id.findbar_replace);
		assertEquals("an apple and a pear", text());
		// Replacing the only match must leave no stale highlight behind.
		assertEquals(0, highlights());
	}

	/** The colour the editor draws at the left edge of the given line's gutter. */
	private int gutterColour(int line) {
		// The whole view is drawn into a bitmap and sampled at x=1, two pixels below the line's
		// top plus the top padding; native graphics mode makes the drawing produce real pixels.
		Bitmap b = Bitmap.createBitmap(mCode.getWidth(), mCode.getHeight(), Bitmap.Config.ARGB_8888);
		mCode.draw(new Canvas(b));
		return b.getPixel(1, mCode.getLayout().getLineTop(line) + mCode.getTotalPaddingTop() + 2);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void editMenuIndentsGoesToLinesAndBookmarks() {
		tap(R.id.actionbar_editor_edit);
		// With no bookmarks yet, viewing them only shows a toast.
		choose("View Bookmarks");
		assertEquals("No bookmarked lines", ShadowToast.getTextOfLatestToast());
		type("a\nb\nc");
		mCode.setSelection(0, 3);
		tap(R.id.actionbar_editor_edit);
		// Selection 0..3 covers "a\nb", so the first two lines are indented and "c" is not.
		choose("Indent Selection");
		assertEquals("\ta\n\tb\nc", text());
		tap(R.id.actionbar_editor_edit);
		choose("Unindent Selection");
		assertEquals("a\nb\nc", text());

		tap(R.id.actionbar_editor_edit);
		choose("Go to Line");
		answer("3");
		assertEquals(4, mCode.getSelectionStart());

		tap(R.id.actionbar_editor_edit);
		choose("Bookmark Line");
		answer("2");
		tap(R.id.actionbar_editor_edit);
		choose("Bookmark Selection");
		assertTrue(doc().getLinesCollection().getLine(1).getIsBookmarked());
		assertTrue(doc().getLinesCollection().getLine(2).getIsBookmarked());
		int marked = QuodaPreferences.getInstance().getTheme().getLineNumberBookmarkedBackgroundColor();
		assertEquals(marked, gutterColour(1));
		assertTrue(marked != gutterColour(0));
		mCode.setSelection(0);
		tap(R.id.actionbar_editor_edit);
		choose("View Bookmarks");
		AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(2, list.getListView().getCount());
		shadowOf(list).clickOnItem(0);
		idle();
		// The first list item is line index 1, which starts at text index 2.
		assertEquals(2, mCode.getSelectionStart());
	}

	@Test
	public void typingAidsAndTab() {
		// Typing one character at a time lets the typing aids run: "{" gets a closing "}", and a
		// newline between braces indents and puts "}" on its own line. "(" and the quote are
		// closed the same way.
		for (char c : "if {".toCharArray()) {
			type(String.valueOf(c));
		}
		assertEquals("if {}", text());
		type("\n");
		assertEquals("if {\n\t\n}", text());
		type("(");
		type("\"");
		assertEquals("if {\n\t(\"\")\n}", text());

		mCode.setSelection(0, text().length());
		key(KeyEvent.KEYCODE_TAB, 0);
		// Tab over a multi-line selection indents every line, and Shift+Tab takes one tab off
		// each.
		assertEquals("\tif {\n\t\t(\"\")\n\t}", text());
		key(KeyEvent.KEYCODE_TAB, KeyEvent.META_SHIFT_ON);
		assertEquals("if {\n\t(\"\")\n}", text());
	}

	/** Presses an additional key; dx/dy is the swipe from its centre (0 for a tap). */
	private void press(int id, float dx, float dy) {
		View k = mEditor.findViewById(id);
		long t = SystemClock.uptimeMillis();
		// A down at (50,50), then a move and an up offset by the swipe, all with the same
		// timestamp, so a tap and the swipe directions differ only by the offset.
		k.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		k.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50 + dx, 50 + dy, 0));
		k.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50 + dx, 50 + dy, 0));
		idle();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void specialKeysAndShortcuts() {
		press(R.id.additional_key_6, 0, 0);
		press(R.id.additional_key_6, -30, -30);
		press(R.id.additional_key_7, 30, 30);
		// Together the three presses type ";:^", and a tap on key 1 then adds a tab.
		assertEquals(";:^", text());
		press(R.id.additional_key_1, 0, 0);
		assertEquals(";:^\t", text());
		mCode.setSelection(0);
		// With the caret at 0, the up-right swipe on key 1 removes the character after it.
		press(R.id.additional_key_1, 30, -30);
		assertEquals(":^\t", text());
		press(R.id.additional_key_1, -30, -30);
		type("a");
		assertEquals(3, mCode.getSelectionEnd() - mCode.getSelectionStart());
		press(R.id.additional_key_1, 30, 30);
		press(R.id.additional_key_1, -30, -30);
		type("b");
		assertTrue(doc().getLinesCollection().getLine(0).getIsBookmarked());
		press(R.id.additional_key_1, -30, 30);
		type("e");
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		mEditor.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		type("z");
		// Despite the swipes, shortcuts and typed letters since then, none of a, b, e or z is in
		// the final text.
		assertEquals(";:^\t", text());
	}

	@Test
	public void clipboardAndCursorMoves() {
		type("alpha beta\ngamma");
		key(KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON);
		// Ctrl+A selects all 16 characters of "alpha beta\ngamma".
		assertEquals(16, mCode.getSelectionEnd() - mCode.getSelectionStart());
		mCode.setSelection(0, 6);
		// Ctrl+X cuts "alpha ", and Ctrl+V at the end pastes it back there.
		key(KeyEvent.KEYCODE_X, KeyEvent.META_CTRL_ON);
		assertEquals("beta\ngamma", text());
		mCode.setSelection(text().length());
		key(KeyEvent.KEYCODE_V, KeyEvent.META_CTRL_ON);
		assertEquals("beta\ngammaalpha ", text());
		mCode.setSelection(0);
		key(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_CTRL_ON);
		// Ctrl+Right from 0 lands at index 4, the end of "beta" and of its line, so the line-end
		// shortcut leaves the caret there.
		assertEquals(4, mCode.getSelectionStart());
		TestSupport.panel(mEditor).onKeyShortcut(QuodaPreferences.KEYBINDING_ACTION_GOTO_LINE_END);
		assertEquals(4, mCode.getSelectionStart());
		mCode.setSelection(7);
		TestSupport.panel(mEditor).onKeyShortcut(QuodaPreferences.KEYBINDING_ACTION_GOTO_LINE_START);
		// From index 7 on the second line, the line start is 5, just after the newline.
		assertEquals(5, mCode.getSelectionStart());
		mCode.setSelection(5);
		key(KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON);
		// With an empty selection, Ctrl+C copies nothing and shows a toast.
		assertEquals("Nothing to copy", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void propertiesShowTheDocumentsFigures() {
		type("one two\nthree");
		tap(R.id.actionbar_editor_file);
		choose("Properties");
		View v = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
		// "one two\nthree" counts 3 words, 13 characters including the newline, 2 lines and LF
		// line breaks.
		assertEquals("Words: 3", ((TextView) v.findViewById(R.id.dialog_props_word_count)).getText().toString());
		assertEquals("Characters: 13", ((TextView) v.findViewById(R.id.dialog_props_char_count)).getText().toString());
		assertEquals("Lines: 2", ((TextView) v.findViewById(R.id.dialog_props_line_count)).getText().toString());
		assertEquals("Line Delimiters: LF (Unix/Linux/Mac OS X)", ((TextView) v.findViewById(R.id.dialog_props_linebreaks)).getText().toString());
		assertEquals("ID: " + doc().getUUID(), ((TextView) v.findViewById(R.id.dialog_props_uuid)).getText().toString());
	}
}
