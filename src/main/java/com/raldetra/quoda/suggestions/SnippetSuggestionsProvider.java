/*
 * Supplies suggestions while a snippet is being filled in. A snippet completion handler is built
 * from the snippet's first tabstop, and its completions at the cursor are turned into suggestions
 * by the shared converter.
 */
package com.raldetra.quoda.suggestions;

import android.text.Editable;

import com.raldetra.quoda.codecompletion.CodeCompletionListItem;
import com.raldetra.quoda.codecompletion.SnippetCodeCompletionHandler;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.snippet.Tabstop;

import java.util.ArrayList;

public class SnippetSuggestionsProvider extends SuggestionsProvider {

    /**
     * Built once in the constructor and reused on each getSuggestions call, so whatever it tracks
     * about the tabstops persists between calls.
     */
    private SnippetCodeCompletionHandler mHandler;

    public SnippetSuggestionsProvider(final Document document, final Tabstop firstTabstop) {
        super(document);
        mHandler = new SnippetCodeCompletionHandler(firstTabstop);
    }

    @Override
    public ArrayList<Suggestion> getSuggestions() {
        final Document document = getDocument();
        final Editable documentText = document.getEditableText();
        final int selectionStart = document.getSelectionStart();
        // Uses the local document reference; the converter below takes the same document from
        // getDocument.
        final ArrayList<CodeCompletionListItem> completionSuggestions = mHandler.getCodeCompletions(document, documentText, selectionStart);
        return new CodeCompletionToSuggestionConverter(completionSuggestions, getDocument()).convertCodeCompletionItemsToSuggestions();
    }
}
