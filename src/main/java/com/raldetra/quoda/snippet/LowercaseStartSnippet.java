/*
 * Produces the mirrored tabstop's value with only its first character lowercased, e.g. "Hello
 * World" becomes "hello World"; the length reported is the mirrored tabstop's length, and a
 * missing tabstop gives "" and 0.
 */
package com.raldetra.quoda.snippet;

public class LowercaseStartSnippet extends Tabstop {

    Tabstop mBasis; // The snippet to be altered

    public LowercaseStartSnippet(Tabstop root, int tabstop) {
        super(root);
        mBasis = root.getTabStop(tabstop);
    }

    @Override
    public String getValue() {
        String original = (mBasis == null ? "" : mBasis.getValue());

        // An empty value is returned unchanged, since charAt(0) would throw on it.
        if (original.length() >= 1) {
            char start = Character.toLowerCase((original.charAt(0)));
            return start + original.substring(1);
        }

        return original;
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
