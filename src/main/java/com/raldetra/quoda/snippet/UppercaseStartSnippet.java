/*
 * Derived tabstop that shows another tabstop of the root, found by index at construction, with
 * only its first character uppercased. Its length follows that source, and like the other derived
 * tabstop it reports index -2.
 */
package com.raldetra.quoda.snippet;

public class UppercaseStartSnippet extends Tabstop {

	Tabstop mBasis;

	public UppercaseStartSnippet(Tabstop root, int tabstop) {
		super(root);
		mBasis = root.getTabStop(tabstop);
	}

	@Override
	public String getValue() {
		if (mBasis == null) {
			return "";
		} else {
			String original = mBasis.getValue();
			// An empty source value is returned as is, and "name" becomes "Name".
			if (original.length() >= 1) {
				char upper = Character.toUpperCase(original.charAt(0));
				return upper + original.substring(1);
			}
			return original;
		}
	}

	@Override
	public int getLength() {
		return mBasis == null ? 0 : mBasis.getLength();
	}

	@Override
	public int getTabIndex() {
		return -2;
	}
}
