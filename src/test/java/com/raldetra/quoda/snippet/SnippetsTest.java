/*
 * Runs the editor and snippet activities under Robolectric against a freshly seeded snippet
 * database. The manager opens from the editor's Tools panel and is built from the intent the
 * editor started for a result. Its rows, long-press menus and name dialogs are driven by helpers
 * that read the latest dialog and then let queued work run. The viewer is built from the intent
 * the manager starts. A chosen snippet's result is handed back to the editor by hand before the
 * tests walk the inserted tab stops.
 */
package com.raldetra.quoda.snippet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.raldetra.quoda.CodeView;
import com.raldetra.quoda.EditorActivity;
import com.raldetra.quoda.ListItem;
import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.R;
import com.raldetra.quoda.TestSupport;
import com.raldetra.quoda.UpgradeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Seeding, the snippet manager (Tools > Snippets), the snippet viewer and inserting a snippet into the editor. */
@RunWith(RobolectricTestRunner.class)
public class SnippetsTest {

	/**
	 * A new editor for each test. The manager's intent and controller are kept so a picked
	 * snippet's result can go back to the editor and the manager can be paused and resumed.
	 */
	private EditorActivity mEditor;
	private Intent mManagerIntent;
	private ActivityController<SnippetManagerActivity> mManager;

	@Before
	public void setUp() {
		TestSupport.freshData();
		mEditor = TestSupport.startEditor();
	}

	/** Tools > Snippets in the editor. */
	private SnippetManagerActivity openManager() {
		TestSupport.panel(mEditor).onSnippetsClick();
		// The manager is started for a result, so its intent comes from the editor's
		// started-for-result queue and is kept to deliver the result later.
		mManagerIntent = shadowOf(mEditor).getNextStartedActivityForResult().intent;
		mManager = Robolectric.buildActivity(SnippetManagerActivity.class, mManagerIntent).setup().visible();
		return mManager.get();
	}

	private List<String> rows(Activity manager) {
		ListView list = (ListView) manager.findViewById(R.id.snippets_manager_list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is a ListItem, and its title is the row text the other helpers
			// search by.
			rows.add(((ListItem) list.getAdapter().getItem(i)).getTitle());
		}
		return rows;
	}

	private void tap(Activity manager, String row) {
		ListView list = (ListView) manager.findViewById(R.id.snippets_manager_list);
		// The row is found by title, so a title that is not listed gives position -1.
		list.performItemClick(list, rows(manager).indexOf(row), 0);
		TestSupport.idle();
	}

	/** Long-presses a row and picks an entry of its menu. */
	private void longPress(Activity manager, String row, String entry) {
		ListView list = (ListView) manager.findViewById(R.id.snippets_manager_list);
		// The long-click listener is called directly with the row's position; the menu it opens is
		// the latest AlertDialog, and an entry is picked by its text.
		list.getOnItemLongClickListener().onItemLongClick(list, list, rows(manager).indexOf(row), 0);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<String> entries = new ArrayList<String>();
		for (CharSequence c : shadowOf(menu).getItems()) {
			entries.add(c.toString());
		}
		shadowOf(menu).clickOnItem(entries.indexOf(entry));
		TestSupport.idle();
	}

	/** Types into the name dialog that is showing and presses its OK button. */
	private void answer(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	private void click(Activity a, String button) {
		// Buttons are found by their text anywhere in the window.
		TestSupport.button(a.getWindow().getDecorView(), button).performClick();
		TestSupport.idle();
	}

	private String address(Activity manager) {
		return ((TextView) manager.findViewById(R.id.activity_snippet_manager_addressbar)).getText().toString();
	}

	@Test
	public void firstRunSeedsTheDatabaseFromTheAssets() {
		SnippetsDatabaseHandler db = SnippetsManager.getInstance().getDatabase();
		// 15 folders are seeded at the root. The Div block record joins tab trigger, description,
		// content and languages with | to compare all four at once.
		assertEquals(15, db.listSubfoldersInLocation("/").size());
		Snippet div = db.getSnippetForLocation("Div block", "/HTML/");
		assertEquals("div|Inserts a div element|<div class=\"$1\">\n\t${2:content}\n</div>$0|html,xml",
				div.getTabTrigger() + "|" + div.getDescription() + "|" + div.getContent() + "|" + String.join(",", div.getLanguages()));
	}

	@Test
	public void theManagerBrowsesAndKeepsFolders() {
		SnippetManagerActivity m = openManager();
		assertEquals("/", address(m));
		assertTrue(rows(m).contains("HTML"));
		tap(m, "HTML");
		assertEquals("/HTML/", address(m));
		assertEquals("[Up, Div block, Link]", rows(m).toString());
		tap(m, "Up");
		assertEquals("/", address(m));
		tap(m, "Java");
		// Back inside Java goes up to the root instead of closing the manager.
		m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("/", address(m));

		click(m, "New Folder");
		answer("Mine");
		assertTrue(rows(m).contains("Mine"));
		click(m, "New Folder");
		answer("");
		// An empty name is refused with a toast that is the empty name followed by " already
		// exists".
		assertEquals(" already exists", ShadowToast.getTextOfLatestToast());
		// The test dismisses the name dialog itself.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		longPress(m, "Mine", "Rename");
		answer("Ours");
		assertTrue(rows(m).contains("Ours"));
		assertFalse(rows(m).contains("Mine"));
		longPress(m, "Ours", "Delete");
		assertFalse(rows(m).contains("Ours"));

		SnippetsManager.getInstance().getDatabase().addFolder("/Elsewhere/");
		click(m, "Refresh");
		// A folder written straight to the database shows only after Refresh reloads the list.
		assertTrue(rows(m).contains("Elsewhere"));
		click(m, "Close");
		assertTrue(m.isFinishing());
	}

	@Test
	public void theViewerMakesAndEditsSnippets() {
		SnippetManagerActivity m = openManager();
		tap(m, "HTML");
		click(m, "New Snippet");
		Intent viewerIntent = shadowOf(m).getNextStartedActivity();
		SnippetViewerActivity v = Robolectric.buildActivity(SnippetViewerActivity.class, viewerIntent).setup().get();
		click(v, "Save");
		// Save checks the name first. Empty gives one toast and a name already in /HTML/ gives
		// another, and the viewer stays open in both cases.
		assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast());
		((EditText) v.findViewById(R.id.snippet_viewer_name)).setText("Link");
		click(v, "Save");
		assertEquals("Link already exists", ShadowToast.getTextOfLatestToast());
		assertFalse(v.isFinishing());
		((EditText) v.findViewById(R.id.snippet_viewer_name)).setText("Box");
		((EditText) v.findViewById(R.id.snippet_viewer_tabtrigger)).setText("box");
		((EditText) v.findViewById(R.id.snippet_viewer_languages)).setText("html,php");
		((EditText) v.findViewById(R.id.snippet_viewer_content)).setText("<b>$1</b>");
		click(v, "Save");
		// A valid save finishes the viewer.
		assertTrue(v.isFinishing());
		mManager.pause().resume();
		// Pausing and resuming the manager reloads its rows, and Box is expected before Div block
		// and Link.
		assertEquals("[Up, Box, Div block, Link]", rows(m).toString());

		longPress(m, "Box", "Edit");
		v = Robolectric.buildActivity(SnippetViewerActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		EditText content = (EditText) v.findViewById(R.id.snippet_viewer_content);
		// Edit opens the viewer with the stored content and languages filled in.
		assertEquals("<b>$1</b>", content.getText().toString());
		assertEquals("html,php", ((EditText) v.findViewById(R.id.snippet_viewer_languages)).getText().toString());
		content.setText("<i>$1</i>");
		click(v, "Save");
		Snippet box = SnippetsManager.getInstance().getDatabase().getSnippetForLocation("Box", "/HTML/");
		// Read back from the database, so the edited content is proven stored, with the tab
		// trigger kept.
		assertEquals("box|<i>$1</i>", box.getTabTrigger() + "|" + box.getContent());
	}

	/** Picks a snippet in the manager and hands the manager's answer back to the editor. */
	/** Stores a snippet in the folder Mine and returns the editor's emptied code view. */
	private CodeView editorWithSnippet(String name, String content) {
		// The folder is added before the snippet so the snippet can be reached in the manager.
		// Only name, location and content are set, and the editor text is cleared so offsets start
		// at 0.
		SnippetsManager.getInstance().getDatabase().addFolder("/Mine/");
		Snippet s = new Snippet();
		s.setName(name);
		s.setLocation("/Mine/");
		s.setContent(content);
		SnippetsManager.getInstance().getDatabase().addSnippet(s);
		CodeView code = (CodeView) mEditor.findViewById(R.id.editor_codeEditor);
		code.setText("");
		return code;
	}

	private void pickSnippet(String folder, String name) {
		SnippetManagerActivity m = openManager();
		tap(m, folder);
		tap(m, name);
		assertTrue(m.isFinishing());
		// Tapping a snippet finishes the manager with a result, which is delivered to the editor
		// under the intent it was started with.
		shadowOf(mEditor).receiveResult(mManagerIntent, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
		TestSupport.idle();
	}

	@Test
	public void insertingASnippetNeedsPremiumThenWalksItsStops() {
		CodeView code = editorWithSnippet("Tag", "<${1:div} class=\"${2:box}\">$0</$1>${2:/upcase}");

		pickSnippet("Mine", "Tag");
		assertEquals(UpgradeActivity.class.getName(), shadowOf(mEditor).getNextStartedActivity().getComponent().getClassName());
		// Without premium, the pick starts the upgrade screen and inserts nothing.
		assertEquals("", code.getText().toString());

		QuodaApplication.upgradeToPremium();
		pickSnippet("Mine", "Tag");
		// The snippet expands with its default values, and the upcase mirror of stop 2 gives BOX.
		assertEquals("<div class=\"box\"></div>BOX", code.getText().toString());
		// Stop 1's text, div at 1-4, is selected first.
		assertEquals("1,4", code.getSelectionStart() + "," + code.getSelectionEnd());
		code.getText().replace(1, 4, "p");
		TestSupport.idle();
		// Editing stop 1 also rewrites its mirror in the closing tag.
		assertEquals("<p class=\"box\"></p>BOX", code.getText().toString());
		code.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
		TestSupport.idle();
		// TAB moves to stop 2: "<p class=\"" is 10 characters long, so box is 10-13.
		assertEquals("10,13", code.getSelectionStart() + "," + code.getSelectionEnd());
		code.getText().replace(10, 13, "x");
		TestSupport.idle();
		// Typing x also turns the upcase mirror into X.
		assertEquals("<p class=\"x\"></p>X", code.getText().toString());
		code.onKeyDown(KeyEvent.KEYCODE_TAB, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_TAB));
		TestSupport.idle();
		// The last TAB reaches $0 as an empty selection at 13, just past "<p class=\"x\">".
		assertEquals("13,13", code.getSelectionStart() + "," + code.getSelectionEnd());
	}

	/** Typing in a later copy of a stop moves the cursor past what the earlier copy grew by. */
	@Test
	public void typingInARepeatedStopKeepsTheCursorAfterTheTypedText() {
		CodeView code = editorWithSnippet("Pair", "<${1:div}></$1>");
		QuodaApplication.upgradeToPremium();
		pickSnippet("Mine", "Pair");
		// Offset 10 is the end of the second div, so both copies become divx.
		code.getText().insert(10, "x");
		TestSupport.idle();
		assertEquals("<divx></divx>", code.getText().toString());
		// 10 + 1 typed + 1 that the first copy grew gives 12.
		assertEquals(12, code.getSelectionStart());
	}
}
