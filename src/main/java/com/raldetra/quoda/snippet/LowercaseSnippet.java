package com.raldetra.quoda.snippet;

/**
 * Gives lowercase values to all characters in snippet
 */
public class LowercaseSnippet extends Tabstop {

    /**
     * The tab stop whose value is lowercased; it can be null, which getValue treats as empty text.
     */
    Tabstop mBasis; // The snippet to be altered

    public LowercaseSnippet(Tabstop root, int tabstop) {
        super(root);
        mBasis = root.getTabStop(tabstop);
    }

    @Override
    public String getValue() {
        // A null basis yields an empty string, so the value is never null.
        return (mBasis == null ? "" : mBasis.getValue().toLowerCase());
    }

    @Override
    public int getLength() {
        return (mBasis == null ? 0 : mBasis.getLength());
    }

    @Override
    public int getTabIndex() {
        return -2;
    }
}
