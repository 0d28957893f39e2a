/*
 * Supplies HTML suggestions. It asks an HTML completion handler for completions at the cursor and
 * turns them into suggestions through the shared converter.
 */
package com.raldetra.quoda.suggestions;

import android.text.Editable;

import com.raldetra.quoda.codecompletion.CodeCompletionListItem;
import com.raldetra.quoda.codecompletion.HtmlCodeCompletionHandler;
import com.raldetra.quoda.document.Document;

import java.util.ArrayList;

public class HtmlSuggestionsProvider extends SuggestionsProvider {

    public HtmlSuggestionsProvider(final Document document) {
        super(document);
    }

    @Override
    public ArrayList<Suggestion> getSuggestions() {
        // Completion offsets are relative to the cursor, and the converter resolves them against
        // the same document.
        final ArrayList<CodeCompletionListItem> completionSuggestions = getSuggestionsFromHandler();
        return new CodeCompletionToSuggestionConverter(completionSuggestions, getDocument()).convertCodeCompletionItemsToSuggestions();
    }

    private ArrayList<CodeCompletionListItem> getSuggestionsFromHandler() {
        final Document document = getDocument();
        final Editable documentText = document.getEditableText();
        final int selectionStart = document.getSelectionStart();
        // A new handler is made on every request, so nothing carries over between calls.
        final HtmlCodeCompletionHandler codeCompletionHandler = new HtmlCodeCompletionHandler();
        return codeCompletionHandler.getCodeCompletions(getDocument(), documentText, selectionStart);
    }
}
