/*
 * Builds word and snippet suggestions for the word just before the cursor. It walks left from the
 * selection start as long as the text still matches the word regex. The resulting prefix is passed
 * to the document's word list, and every snippet of the document's language is appended. It
 * returns null when the cursor is out of range or the prefix is empty.
 */
package com.raldetra.quoda.suggestions;

import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.snippet.Snippet;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class StandardSuggestionsProvider extends SuggestionsProvider {

    /**
     * Matched against the whole substring each time, so the regex must accept a complete word.
     */
    Pattern mPattern = Pattern.compile(WordsManager.mWordRegex);

    public StandardSuggestionsProvider(final Document document) {
        super(document);
    }

    @Override
    public ArrayList<Suggestion> getSuggestions() {
        ArrayList<Suggestion> returnSuggestions = null;

        final Document document = getDocument();
        final int end = document.getSelectionStart();
        int start = end;
        final CharSequence buffer = document.getEditableText();
        // Walk back from the cursor while the text still matches a word
        if (end >= 0 && end <= buffer.length()) {
            // Grows the candidate one character to the left until it stops matching, reaches the
            // start or the task is cancelled. For "foo bar" with the cursor at 7, start tests 6, 5
            // and 4, then fails at 3 on " bar".
            while (--start >= 0 && !isCancelled() && mPattern.matcher(buffer.subSequence(start, end)).matches()) {
            }
            // Steps back over the character that broke the match.
            ++start;
        } else {
            return returnSuggestions;
        }
        final CharSequence word = buffer.subSequence(start, end);
        // With no word before the cursor, the result stays null rather than an empty list.
        if (word.length() > 0) {

            returnSuggestions = document.getWords().getSuggestions(word, start, end);
            // Snippets are appended without filtering by the typed prefix, and all of them replace
            // the same word range.
            for (Snippet snippet : document.getLanguage().getSnippets()) {
                returnSuggestions.add(new Suggestion(snippet.getName(), snippet, start, end));
            }
        }
        return returnSuggestions;
    }
}
