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
import java.util.List;

/** Highlighting, languages and themes, from the editor screen with files opened as a user opens them. */
@RunWith(RobolectricTestRunner.class)
public class SyntaxHighlightingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() {
		TestSupport.freshData();
	}

	/** Opens the file from another app (ACTION_VIEW) and waits for the styler's spans. */
	private EditorActivity open(String name, String text) throws Exception {
		File f = new File(tmp.getRoot(), name);
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(text.getBytes("UTF-8"));
		}
		return TestSupport.startEditor(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f)));
	}

	private static Document doc() {
		return DocumentsManager.getInstance().getDisplayedDocument();
	}

	/**
	 * Waits for the styler to hand the document a new span list (not the given one) that then
	 * stays: a document switch restyles more than once.
	 */
	private static List<SyntaxHighlightSpan> awaitSpans(Object previous) {
		List<SyntaxHighlightSpan> last = null;
		for (int i = 0, same = 0; i < 500 && same < 20; i++) {
			TestSupport.idle();
			TestSupport.sleep(10);
			same = doc().getSpans() == last ? same + 1 : 0;
			last = doc().getSpans() != previous ? doc().getSpans() : null;
		}
		if (last == null) {
			throw new AssertionError("no spans for " + doc().getFileName());
		}
		return last;
	}

	private static Theme theme() {
		return QuodaPreferences.getInstance().getTheme();
	}

	/** The colour a span paints. */
	private static int colour(SyntaxHighlightSpan s) {
		TextPaint tp = new TextPaint();
		s.updateDrawState(tp);
		return tp.getColor();
	}

	private static void assertSpan(List<SyntaxHighlightSpan> spans, int start, int end, StyleSpan style) {
		for (SyntaxHighlightSpan s : spans) {
			if (s.start == start && s.end == end && colour(s) == style.getColor()) {
				return;
			}
		}
		throw new AssertionError("no span " + start + "-" + end + " in " + doc().getFileName());
	}

	private static CodeView codeView(EditorActivity a) {
		return (CodeView) a.findViewById(R.id.editor_codeEditor);
	}

	@Test
	public void eachFileIsHighlightedByTheLanguageOfItsExtension() throws Exception {
		EditorActivity a = open("Hello.java", "public class Hello { // hi\n\tString s = \"x\";\n}\n");
		List<SyntaxHighlightSpan> spans = awaitSpans(null);
		assertSpan(spans, 0, 6, theme().getKeywordStyle());
		assertSpan(spans, 21, 27, theme().getCommentStyle());
		assertSpan(spans, 39, 42, theme().getStringStyle());
		// The spans reach the text on the screen.
		CodeView cv = codeView(a);
		assertTrue(cv.getText().getSpans(0, cv.length(), SyntaxHighlightSpan.class).length > 0);

		// HTML, with JavaScript, CSS and PHP styled inside it.
		open("page.html", "<p class=\"a\">x</p>\n<script>var n = 1;</script>\n<style>b { color: red; }</style>\n<?php echo $v; ?>");
		assertEquals("html", doc().getLanguage().getName());
		spans = awaitSpans(null);
		assertSpan(spans, 1, 2, theme().getTagNameStyle());
		assertSpan(spans, 27, 30, theme().getTypeStyle());
		assertSpan(spans, 57, 63, theme().getLangConstStyle());
		assertSpan(spans, 86, 90, theme().getKeywordStyle());
	}

	@Test
	public void anUnterminatedCommentOrStringAtTheEndStillFinishes() throws Exception {
		EditorActivity a = open("a.c", "int a; /* open");
		assertSpan(awaitSpans(null), 7, 14, theme().getCommentStyle());

		CodeView cv = codeView(a);
		List<SyntaxHighlightSpan> before = doc().getSpans();
		cv.getText().replace(0, cv.length(), "char *s = \"abc");
		assertSpan(awaitSpans(before), 10, 14, theme().getInvalidStyle());
	}

	@Test
	public void theChosenThemeColoursTheEditorAndTheTokens() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("theme", "Monokai").commit();
		EditorActivity a = open("A.java", "class A {}");
		assertSpan(awaitSpans(null), 0, 5, new StyleSpan(0xFFF92672, false, false));
		CodeView cv = codeView(a);
		assertEquals(0xFF272822, ((ColorDrawable) cv.getBackground()).getColor());
		assertEquals(0xFFF8F8F2, cv.getCurrentTextColor());
		assertEquals(0xFF49483E, theme().getSelectionColor());
	}

	/** File menu > Force Syntax, tap an item, OK. */
	private static void forceSyntax(EditorActivity a, int item) {
		a.findViewById(R.id.actionbar_editor_file).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) menu.getContentView().findViewById(R.id.editor_overflow_list);
		list.performItemClick(null, 6, 6);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	@Test
	public void forceSyntaxToCppHighlightsAFileWithoutExtension() throws Exception {
		EditorActivity a = open("build", "class A { public: int x; };");
		TestSupport.idle();
		assertNull(doc().getSpans());

		forceSyntax(a, 3);
		assertEquals("c++", doc().getLanguage().getName());
		assertSpan(awaitSpans(null), 0, 5, theme().getTypeStyle());
	}

	@Test
	public void alwaysUseForTheExtensionIsStoredAndFollowed() throws Exception {
		EditorActivity a = open("Layout.UI", "<a b=\"c\"/>");
		forceSyntax(a, 20);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Always use xml for *.UI files?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertSpan(awaitSpans(null), 1, 2, theme().getTagNameStyle());

		// Kept in the associations database: a fresh start opens another *.ui file as XML.
		TestSupport.freshData();
		open("other.ui", "<x/>");
		assertEquals("xml", doc().getLanguage().getName());
	}

	@Test
	public void aDocumentComesBackFromTheSessionWithItsLanguage() throws Exception {
		open("main.cpp", "class A {};");
		assertEquals("c++", doc().getLanguage().getName());

		TestSupport.freshData();
		TestSupport.startEditor();
		DocumentsManager documents = DocumentsManager.getInstance();
		for (int i = 0; i < documents.getDocumentCount(); i++) {
			if (documents.getDocument(i).getFileName().equals("main.cpp")) {
				documents.displayDocument(i);
			}
		}
		assertEquals("main.cpp", doc().getFileName());
		assertEquals("c++", doc().getLanguage().getName());
		assertSpan(awaitSpans(null), 0, 5, theme().getTypeStyle());
	}

	@Test
	public void commentingUsesTheLanguageMarkers() throws Exception {
		EditorActivity a = open("a.hs", "f\ng\n");
		CodeView cv = codeView(a);
		cv.setSelection(0);
		TestSupport.panel(a).onKeyShortcut("keybinding_comment_line");
		assertEquals("-- f\ng\n", cv.getText().toString());
		cv.setSelection(5, 6);
		TestSupport.panel(a).onKeyShortcut("keybinding_comment_block");
		assertEquals("-- f\n{-g-}\n", cv.getText().toString());
	}
}
