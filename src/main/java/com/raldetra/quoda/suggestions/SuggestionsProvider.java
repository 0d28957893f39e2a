/*
 * Base for suggestion sources tied to one document; subclasses compute the list, while cancel only
 * sets a flag that implementations can poll through isCancelled.
 */
package com.raldetra.quoda.suggestions;

import com.raldetra.quoda.document.Document;

import java.util.ArrayList;

public abstract class SuggestionsProvider {

	private Document mDocument;
	private boolean mCancelled;
	
	public SuggestionsProvider(Document document) {
		mDocument = document;
	}
	
	public Document getDocument() {
		return mDocument;
	}

	public abstract ArrayList<Suggestion> getSuggestions();

	public void cancel() {
		mCancelled = true;
	}
	
	public boolean isCancelled() {
		return mCancelled;
	}
}
