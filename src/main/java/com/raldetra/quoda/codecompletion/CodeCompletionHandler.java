package com.raldetra.quoda.codecompletion;

import android.text.Editable;

import com.raldetra.quoda.document.Document;

import java.util.ArrayList;

/**
 * A source of completions for the text at the cursor. A null result means nothing to offer.
 */
public abstract class CodeCompletionHandler
{
	public abstract ArrayList<CodeCompletionListItem> getCodeCompletions(Document document, Editable text, int cursorPosition);
}
