package com.raldetra.quoda;

import static com.raldetra.quoda.TestSupport.idle;

import android.view.inputmethod.EditorInfo;

import org.junit.Before;

/** The editing tests' fixture: the editor screen on a new document, typed into as the soft keyboard does. */
public abstract class EditorOnNewDocument {
	protected EditorActivity mEditor;
	protected CodeView mCode;

	@Before
	public void setUp() {
		TestSupport.freshData();
		mEditor = TestSupport.startEditor();
		mCode = (CodeView) mEditor.findViewById(R.id.editor_codeEditor);
		TestSupport.panel(mEditor).onNewClick();
		idle();
	}

	/** Types text at the caret as the soft keyboard does. */
	protected void type(String text) {
		mCode.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
		idle();
	}

	protected void tap(int id) {
		mEditor.findViewById(id).performClick();
		idle();
	}

	protected String text() {
		return mCode.getText().toString();
	}
}
