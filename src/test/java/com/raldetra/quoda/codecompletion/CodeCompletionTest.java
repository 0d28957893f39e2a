/*
 * Robolectric tests of the completion popup in an HTML document. setUp resets the shared data and
 * the static popup, then opens an empty page.html in the editor and makes AsyncTasks run inline.
 * type edits the text one character at a time, rows reads the static popup list into strings, and
 * pick clicks a row. In each row the three numbers are the start and end of the replaced range
 * relative to the caret, and the caret position after the pick, also relative to the caret: after
 * typing <i the img row's 8 puts the caret at 2 + 8 = 10, between the quotes.
 */
package com.raldetra.quoda.codecompletion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ListView;

import com.raldetra.quoda.CodeView;
import com.raldetra.quoda.EditorActivity;
import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.R;
import com.raldetra.quoda.TestSupport;
import com.raldetra.quoda.UpgradeActivity;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.snippet.Snippet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/** HTML completion popup in the editor: tags, attributes, values, the colour picker row, keys, snippet choices. */
@RunWith(RobolectricTestRunner.class)
public class CodeCompletionTest {

	/**
	 * The editor screen for the empty file; one test rebuilds it and points mCodeView at the new
	 * view.
	 */
	private EditorActivity mEditor;
	private CodeView mCodeView;

	@Before
	public void setUp() throws Exception {
		TestSupport.freshData();
		CodeCompletionService.onLowMemory(); // the popup of an earlier test's editor is static
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "page.html");
		// Creating the writer makes the file, and closing it at once leaves it empty.
		FileWriter w = new FileWriter(f);
		w.close();
		// A view intent with the file URI opens that file in the editor after the splash screen
		// and the EULA.
		mEditor = TestSupport.startEditor(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
		mCodeView = (CodeView) mEditor.findViewById(R.id.editor_codeEditor);
		// The styler (an AsyncTask) finishes before the next key, as when a person types
		ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
	}

	/** Types one character at a time at the caret, replacing a selection, as the keyboard does. */
	private void type(String s) {
		for (char c : s.toCharArray()) {
			// The current selection is replaced by the character, so an empty selection inserts it
			// at the caret.
			mCodeView.getText().replace(mCodeView.getSelectionStart(), mCodeView.getSelectionEnd(), String.valueOf(c));
			// Idling after each character lets the popup update before the next one, as in real
			// typing.
			TestSupport.idle();
		}
	}

	/** The popup's rows as "title|completion|start,end,cursor". */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// When the popup is not showing the list is empty, so a comparison with [] means no popup.
		if (CodeCompletionService.isShowing()) {
			ListView list = CodeCompletionService.mCodeCompletionList;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				CodeCompletionListItem item = (CodeCompletionListItem) list.getAdapter().getItem(i);
				rows.add(item.getTitle() + "|" + item.getCompletion() + "|" + item.getCompletionStart() + ","
						+ item.getCompletionEnd() + "," + item.getNewCursorPosition());
			}
		}
		return rows;
	}

	private void pick(int row) {
		ListView list = CodeCompletionService.mCodeCompletionList;
		// The list itself is passed as the clicked view, with the row as position and id.
		list.performItemClick(list, row, row);
		TestSupport.idle();
	}

	private String text() {
		return mCodeView.getText().toString();
	}

	@Test
	public void typingATagOffersItAndANonPremiumPickOpensTheUpgradeScreen() {
		type("<di");
		// The start of −2 covers the typed di; the caret offset of 2 puts the caret at 3 + 2 = 5,
		// between the opening and closing tags.
		assertEquals("[div|div></div>|-2,0,2]", rows().toString());
		pick(0);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(UpgradeActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("locked_feature", next.getStringExtra("trigger"));
		// A pick by a user without premium opens the upgrade screen and leaves the text unchanged.
		assertEquals("<di", text());
	}

	@Test
	public void anEditorShownAgainBuildsThePopupOnItsOwnScreen() {
		ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, mEditor.getIntent()).setup().visible();
		mCodeView = (CodeView) editor.get().findViewById(R.id.editor_codeEditor);
		type("<di");
		// Recreating gives the activity new views, so the code view is looked up again before
		// typing.
		editor.recreate();
		TestSupport.idle();
		mCodeView = (CodeView) editor.get().findViewById(R.id.editor_codeEditor);
		mCodeView.setSelection(text().length());
		type("v");
		// After <div the start of −3 covers div, and the caret offset of 1 puts the caret at 4 + 1
		// = 5.
		assertEquals("[div|div></div>|-3,0,1]", rows().toString());
		// The popup must be built on the recreated screen's context, not on one kept from the
		// destroyed screen.
		assertSame(mCodeView.getContext(), CodeCompletionService.mCodeCompletionList.getContext());
	}

	@Test
	public void aPremiumPickInsertsAndPlacesTheCursor() {
		QuodaApplication.upgradeToPremium();
		type("<i");
		assertTrue(rows().contains("img|img src=\"\">|-1,0,8"));
		pick(rows().indexOf("img|img src=\"\">|-1,0,8"));
		assertEquals("<img src=\"\">", text());
		assertEquals(10, mCodeView.getSelectionStart());
	}

	@Test
	public void completionOffsets() {
		type("</d");
		assertEquals("[div|/div>|-2,0,3]", rows().toString());
		mCodeView.setText("");
		type("<img ");
		// Attribute rows replace nothing and put the caret inside the empty quotes: 5 + 4 = 9 for
		// id.
		assertTrue(rows().containsAll(java.util.Arrays.asList("id|id=\"\"|0,0,4", "src|src=\"\"|0,0,5", "alt|alt=\"\"|0,0,5")));
		mCodeView.setText("");
		type("<div align=");
		assertEquals("[center|\"center\"|0,0,8, justify|\"justify\"|0,0,9, left|\"left\"|0,0,6, right|\"right\"|0,0,7]", rows().toString());
		// An unclosed quoted value at the very end of the text is replaced up to the end
		mCodeView.setText("<div dir='rx");
		mCodeView.setSelection(12);
		TestSupport.idle();
		// Deleting the x leaves <div dir='r with the caret at 11, and the popup is checked after
		// that edit.
		mCodeView.getText().delete(11, 12);
		TestSupport.idle();
		assertEquals("[rtl|'rtl'|-2,0,3]", rows().toString());
		QuodaApplication.upgradeToPremium();
		pick(0);
		// The start of −2 covers the quote and r, and the caret ends at 11 + 3 = 14, the end of
		// the text.
		assertEquals("<div dir='rtl'", text());
		// A second attribute name after one without a value
		mCodeView.setText("");
		type("<img src a");
		// Only the typed a is replaced, giving a caret of 10 + 4 = 14, between the new quotes.
		assertTrue(rows().contains("alt|alt=\"\"|-1,0,4"));
	}

	@Test
	public void keysMoveThroughThePopupAndEnterPicks() {
		QuodaApplication.upgradeToPremium();
		type("<h");
		assertEquals("[h1|h1></h1>|-1,0,2, h2|h2></h2>|-1,0,2, h3|h3></h3>|-1,0,2, head|head></head>|-1,0,4, header|header></header>|-1,0,6, hr|hr>|-1,0,2, html|html></html>|-1,0,4]",
				rows().toString());
		ListView list = CodeCompletionService.mCodeCompletionList;
		list.setSelection(0);
		mCodeView.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
		// From the first of the seven rows, Up wraps round to the last, and Down below wraps back
		// to the first.
		assertEquals(6, list.getSelectedItemPosition());
		mCodeView.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		assertEquals(0, list.getSelectedItemPosition());
		// Enter picks the selected h1 row.
		mCodeView.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("<h1></h1>", text());

		// With no row selected, as on a touch screen, a typed tab is only a tab
		mCodeView.setText("");
		type("<h");
		// In touch mode the list has no selected row, so a tab is not taken as a pick.
		list.onTouchModeChanged(true);
		type("\t");
		assertEquals("<h\t", text());
		assertFalse(CodeCompletionService.isShowing());
	}

	@Test
	public void theColourPickerRowInsertsTheChosenColour() {
		QuodaApplication.upgradeToPremium();
		type("<font color=");
		List<String> rows = rows();
		// This row's completion is not inserted; picking it opens a colour dialog.
		assertEquals("Pick a colour|\uffff|0,0,15", rows.get(0));
		assertTrue(rows.contains("red|\"red\"|0,0,5"));
		pick(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		// Confirming the dialog unchanged inserts the quoted colour it shows.
		assertEquals("<font color=\"#FFFFFF\"", text());
	}

	@Test
	public void aSnippetStopOffersItsChoicesThenHtmlCompletionReturns() {
		Document d = DocumentsManager.getInstance().getDisplayedDocument();
		Snippet s = new Snippet();
		s.setContent("<a target=\"${1|_blank,_self,_parent|}\">$0</a>");
		// The snippet is placed at offset 0 of the text, and refresh shows it and moves the caret
		// to its first stop.
		d.setCurrentlyInsertedSnippet(s, "", 0);
		mCodeView.refresh();
		TestSupport.idle();
		// Offset 11 is just after the opening quote of the target attribute.
		assertEquals(11, mCodeView.getSelectionStart());
		type("_s");
		// Only the rest of the matching choice is inserted, since _s is already typed.
		assertEquals("[_self|elf|0,0,3]", rows().toString());

		// a later copy of the stop, in a snippet further into the text
		mCodeView.setText("0123456789");
		s.setContent("${1|_blank,_self|} $1");
		d.setCurrentlyInsertedSnippet(s, "", 10);
		mCodeView.refresh();
		TestSupport.idle();
		SnippetCodeCompletionHandler stop = new SnippetCodeCompletionHandler(d.getCurrentlyInsertedSnippet().getTabStop(1));
		// A handler built for stop 1 and asked about offset 19 offers the rest of _blank.
		assertEquals("lank", stop.getCodeCompletions(d, d.getEditableText(), 19).get(0).getCompletion());

		// typing after the snippet leaves snippet mode
		mCodeView.setSelection(text().length());
		type("<di");
		// Once the caret is past the snippet, the popup offers HTML tags again.
		assertEquals("[div|div></div>|-2,0,2]", rows().toString());
	}

	@Test
	public void aTypedQuoteOffersValuesBetweenTheAutoClosedQuotes() {
		QuodaApplication.upgradeToPremium();
		type("<div dir=\"");
		// The typed quote is closed automatically and the caret stays between the two quotes.
		assertEquals("<div dir=\"\"", text());
		// An end of 1 covers the closing quote, so the value is inserted with its own pair of
		// quotes.
		assertEquals("[auto|\"auto\"|-1,1,5, ltr|\"ltr\"|-1,1,4, rtl|\"rtl\"|-1,1,4]", rows().toString());
		pick(2);
		assertEquals("<div dir=\"rtl\"", text());
	}

	@Test
	public void anUnquotedValueOfAnAttributeWithoutValuesRaisesNoError() {
		type("<img src=a");
		// No entry may be logged under the completion service's tag for a value the attribute has
		// no list for.
		assertTrue(ShadowLog.getLogsForTag("CodeCompletionService").isEmpty());
	}
}
