/*
 * Drives the editor's previews and tools under Robolectric, starting from fresh data where the
 * displayed document is the Welcome markdown. It covers Quick and Live Preview, the preview's
 * source modes, Preview in Browser behind the premium check, the colour picker, the HTML cleaner
 * and the feedback dialog. It also provides the menu helpers the other tests share: tap() clicks
 * an editor button, choose() picks a popup row by title, nextStarted() takes the next activity
 * intent the app started, and waitForPage() waits for a WebView to get markup. Started activities
 * are only queued as intents, so each test takes the intent and shows the activity itself.
 */
package com.raldetra.quoda;

import static com.raldetra.quoda.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.raldetra.quoda.document.DocumentsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs from the editor screen: previews, colour picker, HTML cleaner, feedback. */
@RunWith(RobolectricTestRunner.class)
public class PreviewAndToolsTest {
	/**
	 * Editor started on fresh data in setUp.
	 */
	private EditorActivity mEditor;

	@Before
	public void setUp() {
		TestSupport.freshData();
		mEditor = TestSupport.startEditor();
	}

	/** Taps an action bar button of the editor. */
	static void tap(EditorActivity editor, int buttonId) {
		editor.findViewById(buttonId).performClick();
		// idle() follows each click so whatever it opens is on screen before the caller goes on.
		idle();
	}

	/** Picks the row with the given title in the popup menu on screen. */
	static void choose(String title) {
		// Always uses the latest popup, so a menu must have been opened just before. Titles must
		// match exactly, and a missing one fails the test.
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) pw.getContentView().findViewById(R.id.editor_overflow_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((ListItem) list.getAdapter().getItem(i)).getTitle().equals(title)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		fail("no menu item " + title);
	}

	/** Markdown is converted on a worker thread, which loads the page when it is done. */
	static void waitForPage(WebView web, String html) {
		// Checks the last loadDataWithBaseURL call, since that is how the rendered markup arrives,
		// and accepts any page that contains the given fragment.
		TestSupport.waitFor(html, () -> shadowOf(web).getLastLoadDataWithBaseURL() != null
				&& shadowOf(web).getLastLoadDataWithBaseURL().data.contains(html));
	}

	static Intent nextStarted() {
		// Takes the next queued started-activity intent; returns null once none are left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void quickPreviewRendersMarkdownAndUpOrBackClosesIt() {
		tap(mEditor, R.id.actionbar_editor_preview);
		choose("Quick Preview");
		Intent intent = nextStarted();
		assertEquals(PreviewActivity.class.getName(), intent.getComponent().getClassName());

		// Shown by hand, because the started activity exists only as a queued intent.
		PreviewActivity preview = TestSupport.show(PreviewActivity.class, intent);
		WebView web = (WebView) preview.findViewById(R.id.fragment_preview_webview);
		waitForPage(web, "<h1>Welcome</h1>");
		// On the preview screen the close button is gone; both up and back finish the screen.
		assertEquals(View.GONE, preview.findViewById(R.id.fragment_preview_actionbar_close).getVisibility());

		preview.findViewById(R.id.fragment_preview_actionbar_up).performClick();
		assertTrue(preview.isFinishing());
		// A second instance from the same intent lets the back key be tested on its own.
		preview = TestSupport.show(PreviewActivity.class, intent);
		preview.onBackPressed();
		assertTrue(preview.isFinishing());
	}

	@Test
	public void colourPickerInsertsAndCopiesTheColour() {
		CodeView code = (CodeView) mEditor.findViewById(R.id.editor_codeEditor);
		// With the caret at 0, the colour is inserted before "# Welcome".
		code.setSelection(0);
		tap(mEditor, R.id.actionbar_editor_tools);
		choose("Colour Picker");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		int[] rgb = { 0x33, 0x66, 0xCC };
		int i = 0;
		// The bars are set in view-tree order to 0x33, 0x66 and 0xCC, which gives #3366CC.
		for (SeekBar bar : seekBars(dialog.getWindow().getDecorView())) {
			bar.setProgress(rgb[i++]);
		}
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(code.getText().toString().startsWith("#3366CC# Welcome"));
		// The caret ends after the inserted colour, since "#3366CC" is 7 chars long.
		assertEquals(7, code.getSelectionStart());

		tap(mEditor, R.id.actionbar_editor_tools);
		choose("Colour Picker");
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		ClipboardManager clipboard = (ClipboardManager) mEditor.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("#FFFFFF", clipboard.getText().toString());
	}

	@Test
	public void previewInBrowserWritesTheRenderedPageAndOpensTheBrowser() throws Exception {
		// An invented browser that handles http VIEW intents, so the app finds a browser to open.
		android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", "org.example.browser.Main");
		android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		shadowOf(mEditor.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(mEditor.getPackageManager()).addIntentFilterForActivity(browser, filter);

		// Not premium: the upgrade screen, and no browser
		tap(mEditor, R.id.actionbar_editor_preview);
		choose("Preview in Browser");
		// Without premium, the upgrade screen opens with trigger locked_feature, and no browser
		// intent is queued after it.
		Intent upgrade = nextStarted();
		assertEquals(UpgradeActivity.class.getName(), upgrade.getComponent().getClassName());
		assertEquals("locked_feature", upgrade.getStringExtra("trigger"));
		assertEquals(null, nextStarted());

		QuodaApplication.upgradeToPremium();
		tap(mEditor, R.id.actionbar_editor_preview);
		choose("Preview in Browser");
		// With premium, the rendered Welcome page is written to temp.html and opened with a VIEW
		// intent aimed at the registered browser package.
		Intent view = nextStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("org.example.browser", view.getPackage());
		java.io.File page = new java.io.File(view.getData().getPath());
		assertEquals("temp.html", page.getName());
		String html = new String(java.nio.file.Files.readAllBytes(page.toPath()), "UTF-8");
		assertTrue(html.contains("<h1>Welcome</h1>"));
	}

	@Test
	public void htmlCleanerIndentsAnHtmlDocument() {
		// A new page.html document gives the cleaner HTML to work on.
		NewFileCreator.createNewFile(0, "page.html", mEditor);
		idle();
		CodeView code = (CodeView) mEditor.findViewById(R.id.editor_codeEditor);
		code.setText("<html><body><div><p>Hi</p></div></body></html>");
		tap(mEditor, R.id.actionbar_editor_tools);
		choose("HTML Cleaner");
		// The cleaner shows a progress dialog while it runs; it is done once that dialog is
		// hidden.
		Dialog progress = ShadowDialog.getLatestDialog();
		TestSupport.waitFor("the HTML cleaner", () -> !progress.isShowing());
		String text = code.getText().toString();
		// html > body > div > p puts the paragraph three levels deep, so it is indented with three
		// tabs.
		assertTrue(text, text.contains("\n\t\t\t<p>Hi</p>"));
	}

	@Test
	public void feedbackDialogSendsThanksAndClosesWithTheEditor() {
		tap(mEditor, R.id.actionbar_editor_overflow);
		choose("Feedback");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Feedback", shadowOf(dialog).getTitle().toString());
		// Positive sends the feedback, and the app answers with a thanks toast.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(mEditor.getString(R.string.editor_feedback_thanks), ShadowToast.getTextOfLatestToast());

		tap(mEditor, R.id.actionbar_editor_overflow);
		choose("Feedback");
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// Pausing the editor dismisses an open feedback dialog.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(mEditor);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void previewSourceModes() {
		tap(mEditor, R.id.actionbar_editor_preview);
		choose("Quick Preview");
		PreviewActivity preview = TestSupport.show(PreviewActivity.class, nextStarted());
		WebView web = (WebView) preview.findViewById(R.id.fragment_preview_webview);
		android.widget.EditText bar = (android.widget.EditText) preview.findViewById(R.id.fragment_preview_actionbar_urlbar);

		// The source button opens a popup of preview modes.
		preview.findViewById(R.id.fragment_preview_actionbar_source).performClick();
		choose("Local With Base URL");
		bar.setText("example.org/site/");
		bar.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
		assertEquals("http://example.org/site/", DocumentsManager.getInstance().getDisplayedDocument().getBaseURL());
		TestSupport.waitFor("the page at the base URL", () -> "http://example.org/site/".equals(shadowOf(web).getLastLoadDataWithBaseURL().baseUrl));

		preview.findViewById(R.id.fragment_preview_actionbar_source).performClick();
		// Remote loads the base URL itself instead of the document's markup.
		choose("Remote");
		assertEquals("http://example.org/site/", shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * Runs on a large landscape screen, so Live Preview shows in the editor's right panel. Without
	 * premium it leads to the upgrade screen first.
	 */
	@Test
	@org.robolectric.annotation.Config(qualifiers = "w1024dp-h768dp-large-land")
	public void livePreviewFollowsTheDocumentOnATablet() {
		tap(mEditor, R.id.actionbar_editor_preview);
		choose("Live Preview");
		assertEquals(UpgradeActivity.class.getName(), nextStarted().getComponent().getClassName());

		QuodaApplication.upgradeToPremium();
		tap(mEditor, R.id.actionbar_editor_preview);
		choose("Live Preview");
		View panel = mEditor.findViewById(R.id.panel_right);
		WebView web = (WebView) panel.findViewById(R.id.fragment_preview_webview);
		waitForPage(web, "<h1>Welcome</h1>");

		CodeView code = (CodeView) mEditor.findViewById(R.id.editor_codeEditor);
		code.getText().insert(0, "# Edited\n");
		// Moves the main looper clock on by a second, so a delayed re-render after the edit can
		// run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		waitForPage(web, "<h1>Edited</h1>");

		// A base URL typed for one document stays with it when another is displayed
		android.widget.EditText bar = (android.widget.EditText) panel.findViewById(R.id.fragment_preview_actionbar_urlbar);
		panel.findViewById(R.id.fragment_preview_actionbar_source).performClick();
		choose("Local With Base URL");
		bar.setText("http://example.org/");
		bar.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
		NewFileCreator.createNewFile(0, "page.html", mEditor);
		idle();
		assertEquals("http://", bar.getText().toString());
	}

	static java.util.List<SeekBar> seekBars(View root) {
		// Collects every SeekBar depth first in child order; the children of a SeekBar are not
		// searched.
		java.util.List<SeekBar> bars = new java.util.ArrayList<SeekBar>();
		if (root instanceof SeekBar) {
			bars.add((SeekBar) root);
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				bars.addAll(seekBars(((ViewGroup) root).getChildAt(i)));
			}
		}
		return bars;
	}
}
