/*
 * Drives the real editor under Robolectric to check syntax highlighting end to end. Each test
 * writes a file into a temporary folder, opens it through an ACTION_VIEW intent, and then polls
 * the displayed document's span list until a span with the expected bounds and colour appears. A
 * static count of span-ready events gates that polling. freshData zeroes the count and hooks a
 * listener onto the new data controller, so it runs before every test and again wherever a test
 * simulates a restart. Other tests switch language through the File menu, restore a session and
 * run the comment shortcuts.
 */
package com.raldetra.quoda.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.raldetra.quoda.CodeView;
import com.raldetra.quoda.DataController;
import com.raldetra.quoda.EditorActivity;
import com.raldetra.quoda.QuodaPreferences;
import com.raldetra.quoda.R;
import com.raldetra.quoda.TestSupport;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.styler.StyleSpan;
import com.raldetra.quoda.styler.SyntaxHighlightSpan;
import com.raldetra.quoda.styler.Theme;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/** Highlighting, languages and themes, from the editor screen with files opened as a user opens them. */
@RunWith(RobolectricTestRunner.class)
public class SyntaxHighlightingTest {

	/**
	 * A new folder for each test, so files written by open() do not meet files of another test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** How many times the app has said "spans ready" (EVENT_DOCUMENT_SPANS_CHANGED) since the last freshData(). */
	private static int sSpansReady;

	@Before
	public void setUp() {
		freshData();
	}

	/** Fresh data, with the new data controller's "spans ready" events (EVENT_DOCUMENT_SPANS_CHANGED) counted. */
	private static void freshData() {
		TestSupport.freshData();
		// Zeroed before the listener is attached, so only events of the controller just created
		// count; any event code other than EVENT_DOCUMENT_SPANS_CHANGED adds 0.
		sSpansReady = 0;
		DataController.getInstance().attachListener((code, data) -> sSpansReady += code == DataController.EVENT_DOCUMENT_SPANS_CHANGED ? 1 : 0);
	}

	/** Opens the file from another app (ACTION_VIEW). */
	private EditorActivity open(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			// The whole text is on disk before the editor starts, so the editor reads it complete
			// when it opens the file.
			o.write(text.getBytes("UTF-8"));
		}
		// The returned activity is the running editor, and the opened file becomes the displayed
		// document that doc() reads.
		return TestSupport.startEditor(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
	}

	private static Document doc() {
		return DocumentsManager.getInstance().getDisplayedDocument();
	}

	private static Theme theme() {
		return QuodaPreferences.getInstance().getTheme();
	}

	/** The colour a span paints. */
	private static int colour(SyntaxHighlightSpan s) {
		TextPaint tp = new TextPaint();
		// updateDrawState writes the span's colour into a fresh paint, so spans are compared by
		// colour alone; bold and italic are not checked.
		s.updateDrawState(tp);
		return tp.getColor();
	}

	/**
	 * Waits, as long as the remote tests do, for a "spans ready" event
	 * (EVENT_DOCUMENT_SPANS_CHANGED) after which the displayed document has a span from start to
	 * end in the style's colour.
	 */
	private static void assertSpan(int start, int end, StyleSpan style) {
		TestSupport.waitFor("span " + start + "-" + end + " in " + doc().getFileName(), () -> {
			// The count only has to be above zero, so after a test's first event the later checks
			// rest on the span list alone. The list is read again on each pass, and a null list
			// (no language) skips the loop and keeps waiting.
			for (int i = 0; sSpansReady > 0 && doc().getSpans() != null && i < doc().getSpans().size(); i++) {
				SyntaxHighlightSpan s = doc().getSpans().get(i);
				// Bounds must match exactly, so a span that also covers a trailing newline does
				// not match the token alone.
				if (s.start == start && s.end == end && colour(s) == style.getColor()) {
					return true;
				}
			}
			return false;
		});
	}

	private static CodeView codeView(EditorActivity a) {
		return (CodeView) a.findViewById(R.id.editor_codeEditor);
	}

	@Test
	public void eachFileIsHighlightedByTheLanguageOfItsExtension() throws Exception {
		EditorActivity a = open("Hello.java", "public class Hello { // hi\n\tString s = \"x\";\n}\n");
		// In this text "public" is 0-6 and "// hi" starts at 21. Its span ends at 27, so it
		// includes the newline at 26, and the literal "x" with its quotes is 39-42.
		assertSpan(0, 6, theme().getKeywordStyle());
		assertSpan(21, 27, theme().getCommentStyle());
		assertSpan(39, 42, theme().getStringStyle());
		// The spans reach the text on the screen.
		CodeView cv = codeView(a);
		// Reads the view's own text, so the spans must have been applied to the screen as well as
		// to the document.
		assertTrue(cv.getText().getSpans(0, cv.length(), SyntaxHighlightSpan.class).length > 0);

		// HTML, with JavaScript, CSS and PHP styled inside it.
		open("page.html", "<p class=\"a\">x</p>\n<script>var n = 1;</script>\n<style>b { color: red; }</style>\n<?php echo $v; ?>");
		assertEquals("html", doc().getLanguage().getName());
		assertSpan(1, 2, theme().getTagNameStyle());
		assertSpan(27, 30, theme().getTypeStyle());
		assertSpan(57, 63, theme().getLangConstStyle());
		// "<?php" starts at 80, so echo is 86-90; var inside the script tag is 27-30 and the tag
		// name p is 1-2.
		assertSpan(86, 90, theme().getKeywordStyle());
	}

	@Test
	public void anUnterminatedCommentOrStringAtTheEndStillFinishes() throws Exception {
		EditorActivity a = open("a.c", "int a; /* open");
		// The open comment must be styled all the way to the end of the text, 7-14.
		assertSpan(7, 14, theme().getCommentStyle());

		CodeView cv = codeView(a);
		// Editing the view's text, not opening a file, must start the new highlighting.
		cv.getText().replace(0, cv.length(), "char *s = \"abc");
		// The unterminated string, from its quote at 10 to the end at 14, takes the invalid style
		// instead of the string style.
		assertSpan(10, 14, theme().getInvalidStyle());
	}

	/** Strings, comments and calls end where each language says, also next to escapes and quotes. */
	@Test
	public void tokensEndWhereTheLanguageSays() throws Exception {
		open("a.js", "var s = \"a\\n\"; var t = 1;");
		// The escape is skipped: the backslash at 10 does not end the string, so the span runs
		// from the quote at 8 through the closing quote at 12.
		assertSpan(8, 13, theme().getStringStyle());
		open("a.py", "s = \"ab\\n\"\nx = 1\n");
		assertSpan(4, 10, theme().getStringStyle());
		open("b.c", "char a = '\\0', b = 'x';");
		// The C char literal with its escape, quotes included, takes the string style at 9-13.
		assertSpan(9, 13, theme().getStringStyle());
		open("a.lua", "local s = 'hello'\nt = '\\tab'\n");
		assertSpan(10, 17, theme().getStringStyle());
		assertSpan(22, 28, theme().getStringStyle());
		open("a.css", "a { color: red !important; }");
		// The "!important" flag, 15-25, is styled as a type.
		assertSpan(15, 25, theme().getTypeStyle());
		open("a.vb", "REM note\nDim y = 1 ' why\n");
		// Both VB comment forms, REM and the apostrophe, run through the newline: 0-9 and 19-25.
		assertSpan(0, 9, theme().getCommentStyle());
		assertSpan(19, 25, theme().getCommentStyle());
		open("A.java", "format(x);");
		// Only the name before the parenthesis, 0-6, is styled as a call.
		assertSpan(0, 6, theme().getFunctionStyle());
		open("a.md", "Use `a` here, `bc` too.");
		assertSpan(4, 8, theme().getPreprocessorStyle());
	}

	@Test
	public void theChosenThemeColoursTheEditorAndTheTokens() throws Exception {
		// Stored before the file is opened, so the editor starts with this theme.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("theme", "Monokai").commit();
		EditorActivity a = open("A.java", "class A {}");
		// Monokai's keyword colour is given as a number instead of through theme(), so this also
		// proves that the setting took effect.
		assertSpan(0, 5, new StyleSpan(0xFFF92672, false, false));
		CodeView cv = codeView(a);
		assertEquals(0xFF272822, ((ColorDrawable) cv.getBackground()).getColor());
		assertEquals(0xFFF8F8F2, cv.getCurrentTextColor());
		assertEquals(0xFF49483E, theme().getSelectionColor());
	}

	/** File menu > Force Syntax, tap an item, OK. */
	private static void forceSyntax(EditorActivity a, int item) {
		// The overflow list item at position 6 is the Force Syntax entry in these tests. The
		// dialog item then picks the language: 0 gives Unknown, 3 gives c++ and 20 gives xml.
		a.findViewById(R.id.actionbar_editor_file).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) menu.getContentView().findViewById(R.id.editor_overflow_list);
		list.performItemClick(null, 6, 6);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets queued work such as re-highlighting run before the caller asserts.
		TestSupport.idle();
	}

	@Test
	public void forceSyntaxToCppHighlightsAFileWithoutExtension() throws Exception {
		EditorActivity a = open("build", "class A { public: int x; };");
		TestSupport.idle();
		// A file without an extension gets no language, so even after idling it has no span list
		// at all.
		assertNull(doc().getSpans());

		forceSyntax(a, 3);
		assertEquals("c++", doc().getLanguage().getName());
		assertSpan(0, 5, theme().getTypeStyle());
		CodeView cv = codeView(a);
		assertTrue(cv.getText().getSpans(0, cv.length(), SyntaxHighlightSpan.class).length > 0);

		// None takes the colours off the screen.
		forceSyntax(a, 0);
		assertEquals("Unknown", doc().getLanguage().getName());
		// Unknown removes every SyntaxHighlightSpan from the text instead of leaving the old
		// colours.
		assertEquals(0, cv.getText().getSpans(0, cv.length(), SyntaxHighlightSpan.class).length);
	}

	@Test
	public void alwaysUseForTheExtensionIsStoredAndFollowed() throws Exception {
		EditorActivity a = open("Layout.UI", "<a b=\"c\"/>");
		forceSyntax(a, 20);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// Forcing a language on a file that has an extension asks whether to keep the choice,
		// quoting the extension as written, UI.
		assertEquals("Always use xml for *.UI files?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertSpan(1, 2, theme().getTagNameStyle());

		// Kept in the associations database: a fresh start opens another *.ui file as XML.
		freshData();
		open("other.ui", "<x/>");
		// other.ui is lower case, so the stored association must be read back and matched to the
		// same extension in another case.
		assertEquals("xml", doc().getLanguage().getName());
	}

	@Test
	public void aDocumentComesBackFromTheSessionWithItsLanguage() throws Exception {
		open("main.cpp", "class A {};");
		assertEquals("c++", doc().getLanguage().getName());

		freshData();
		// Started without an intent, the editor restores the saved session. The loop then finds
		// main.cpp by name, since its position among the restored documents is not fixed.
		TestSupport.startEditor();
		DocumentsManager documents = DocumentsManager.getInstance();
		for (int i = 0; i < documents.getDocumentCount(); i++) {
			if (documents.getDocument(i).getFileName().equals("main.cpp")) {
				documents.displayDocument(i);
			}
		}
		assertEquals("main.cpp", doc().getFileName());
		assertEquals("c++", doc().getLanguage().getName());
		assertSpan(0, 5, theme().getTypeStyle());
	}

	@Test
	public void commentingUsesTheLanguageMarkers() throws Exception {
		EditorActivity a = open("a.hs", "f\ng\n");
		CodeView cv = codeView(a);
		cv.setSelection(0);
		TestSupport.panel(a).onKeyShortcut("keybinding_comment_line");
		// With the cursor at 0, only the line f gets the Haskell marker "-- ".
		assertEquals("-- f\ng\n", cv.getText().toString());
		// The 5 characters "-- f\n" come first, so 5-6 selects g, which the block command wraps in
		// "{-" and "-}".
		cv.setSelection(5, 6);
		TestSupport.panel(a).onKeyShortcut("keybinding_comment_block");
		assertEquals("-- f\n{-g-}\n", cv.getText().toString());
		// Lines selected from the end back to the start
		cv.setSelection(cv.length(), 0);
		TestSupport.panel(a).onKeyShortcut("keybinding_comment_line");
		// Over several lines the line command wraps the whole text in block markers: "{-" + "--
		// f\n{-g-}\n" + "-}".
		assertEquals("{--- f\n{-g-}\n-}", cv.getText().toString());
	}
}
