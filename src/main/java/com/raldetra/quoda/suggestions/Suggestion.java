package com.raldetra.quoda.suggestions;

import com.raldetra.quoda.CodeView;
import com.raldetra.quoda.snippet.Snippet;

/**
 * Holds one entry of the suggestion list. Exactly one of action, text value or snippet is used
 * when it is selected.
 */
public class Suggestion {

    private int             mCursorPositionAfter           = -1;
    private CharSequence    mDisplayName;
    private boolean         mShowSuggestionsAfterSelected  = false;
    private Snippet         mValueSnippet;
    private int             mReplaceStart;
    private int             mReplaceEnd;
    private CharSequence    mValueString;
    private Runnable        mAction;

    // Constructor for suggestion which replaces the given range with a text
    // value or inserts a snippet
    public Suggestion(final CharSequence displayValue, final CharSequence value, final int replaceStart, final int replaceEnd) {
        mDisplayName = displayValue;
        // A Snippet passed as the value is inserted as a snippet, not as plain text.
        if (value instanceof Snippet) {
            mValueSnippet = (Snippet)value;
        } else {
            mValueString = value;
        }
        mReplaceStart = replaceStart;
        mReplaceEnd = replaceEnd;
    }

    // Constructor for suggestion which runs an action when selected, such as
    // showing the color picker
    public Suggestion(final CharSequence displayValue, final Runnable action) {
        mDisplayName = displayValue;
        mAction = action;
    }

    // Set the location of the cursor once the text value has been inserted
    public void setCursorPositionAfter(final int cursorPosition) {
        mCursorPositionAfter = cursorPosition;
    }

    // Set a flag which indicates that once the suggestion has been inserted, a new set
    // of suggestions need to be shown
    public void setShowSuggestionsAfterSelection(boolean showSuggestions) {
        mShowSuggestionsAfterSelected = showSuggestions;
    }

    // Runs the action, or inserts the text value or snippet
    public void onSelected(final CodeView codeView, final SuggestionsHandler suggestionsHandler) {

        // Checked in this order, so an action wins over any text value or snippet.
        if (mAction != null) {
            mAction.run();
        } else if (mValueString != null) {
            codeView.getText().replace(mReplaceStart, mReplaceEnd, mValueString);

            // The default of -1 and a position of 0 both leave the cursor where the replace put
            // it.
            if (mCursorPositionAfter > 0) {
                codeView.setSelection(mCursorPositionAfter);
            }
        } else if (mValueSnippet != null) {
            codeView.getDisplayedDocument().setCurrentlyInsertedSnippet(mValueSnippet, codeView.getIndentationForCurrentLine(), mReplaceStart, mReplaceEnd);
            codeView.refresh();
        }

        // Applies whichever branch ran above, including actions.
        if (mShowSuggestionsAfterSelected) {
            suggestionsHandler.showSuggestions();
        }
    }

    public CharSequence getDisplayName() {
        return mDisplayName;
    }
}
