/*
 * Checks File > New and File > New from Template on a freshly started editor. New shows an empty
 * Untitled document. In the template dialog, the name Main.java yields a UTF-8 document with
 * line-break code 1 whose text starts with a class named after the file, and the editor shows
 * exactly that text.
 */
package com.raldetra.quoda;

import static com.raldetra.quoda.PreviewAndToolsTest.choose;
import static com.raldetra.quoda.PreviewAndToolsTest.tap;
import static com.raldetra.quoda.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** File > New and File > New from Template from the editor screen. */
@RunWith(RobolectricTestRunner.class)
public class NewFileTest {

	@Test
	public void newAndNewFromTemplate() {
		TestSupport.freshData();
		EditorActivity editor = TestSupport.startEditor();

		tap(editor, R.id.actionbar_editor_file);
		choose("New");
		Document untitled = DocumentsManager.getInstance().getDisplayedDocument();
		assertEquals("Untitled", untitled.getFileName());
		assertEquals("", untitled.getText());

		tap(editor, R.id.actionbar_editor_file);
		choose("New from Template");
		// The latest dialog is the template dialog just opened; its file name field is filled
		// before OK is pressed.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.new_file_filename)).setText("Main.java");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Document doc = DocumentsManager.getInstance().getDisplayedDocument();
		assertEquals("Main.java", doc.getFileName());
		assertEquals("UTF-8", doc.getEncoding());
		assertEquals(1, doc.getLinebreakCode());
		assertTrue(doc.getText().startsWith("public class Main {"));
		assertEquals(doc.getText(), ((CodeView) editor.findViewById(R.id.editor_codeEditor)).getText().toString());
	}
}
