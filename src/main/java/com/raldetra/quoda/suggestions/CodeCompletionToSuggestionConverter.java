/*
 * Converts a code completion handler's items into suggestions at the document's cursor. Each
 * item's offsets are relative to the selection start, which is read once and added to them. An
 * item whose completion is the colour picker sentinel becomes an action suggestion. Selecting that
 * action selects the target range and sends a colour picker command. Every other item becomes a
 * text replacement that moves the cursor and asks for suggestions again.
 */
package com.raldetra.quoda.suggestions;

import com.raldetra.quoda.DataController;
import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.R;
import com.raldetra.quoda.codecompletion.CodeCompletionListItem;
import com.raldetra.quoda.document.Document;

import java.util.ArrayList;

public class CodeCompletionToSuggestionConverter {

    /**
     * Sentinel completion value; an item whose completion equals it exactly produces the colour
     * picker action instead of inserted text.
     */
    public static final String                    COMPLETION_COMMAND_COLOR_PICKER = "-1";

    private final ArrayList<CodeCompletionListItem> mCompletionItems;
    private final Document                          mDocument;

    public CodeCompletionToSuggestionConverter(final ArrayList<CodeCompletionListItem> completionItems, final Document document) {
        mCompletionItems = completionItems;
        mDocument = document;
    }

    public ArrayList<Suggestion> convertCodeCompletionItemsToSuggestions() {
        final ArrayList<Suggestion> returnSuggestions = new ArrayList<>();
        // Read once so every item is offset from the same cursor position.
        final int mSelectionStart = mDocument.getSelectionStart();
        for (CodeCompletionListItem item: mCompletionItems) {
            returnSuggestions.add(convertToSuggestion(item, mSelectionStart));
        }
        return returnSuggestions;
    }

    private Suggestion convertToSuggestion(final CodeCompletionListItem item, final int selectionStart) {
        // Example: with the cursor at 40, completion start -3, completion end 0 and new cursor 2
        // give a replace range of 37 to 40 and a cursor at 42.
        final int replaceStart = item.getCompletionStart() + selectionStart;
        final int replaceEnd = item.getCompletionEnd() + selectionStart;
        final int cursorPositionAfter = item.getNewCursorPosition() + selectionStart;

        Suggestion returnSuggestion;
        if (!item.getCompletion().equals(COMPLETION_COMMAND_COLOR_PICKER)) {
            returnSuggestion = new Suggestion(item.getTitle(), item.getCompletion(), replaceStart, replaceEnd);
            returnSuggestion.setCursorPositionAfter(cursorPositionAfter);
            // After the text is inserted, a fresh round of suggestions is shown.
            returnSuggestion.setShowSuggestionsAfterSelection(true);
        } else {
            returnSuggestion = createColorPickerSuggestion(replaceStart, replaceEnd);
        }

        return returnSuggestion;
    }

    // A suggestion (button) which when clicked will trigger the color picker
    // to show, by passing a command to DataController's sendCommand() method
    private Suggestion createColorPickerSuggestion(final int replaceStart, final int replaceEnd) {
        return new Suggestion(getString(R.string.suggestions_pick_a_color), new Runnable() {
            @Override
            public void run() {
                // Select the region to replace, then send the color picker command
                mDocument.setSelection(replaceStart, replaceEnd);
                // The selection must be set first so the range is chosen when the command runs;
                // two double-quote strings go with it as arguments.
                DataController.getInstance().sendCommand("color_picker", new String[] {"\"", "\""});
            }
        });
    }

    /**
     * Strings come from the application context, since this class holds no Context of its own.
     */
    private String getString(final int resourceId) {
        return QuodaApplication.getContext().getString(resourceId);
    }
}
