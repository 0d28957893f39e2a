/*
 * Derived tabstop that displays the root's tabstop with the given index in upper case, with its
 * length taken from that source; the source is looked up once, when this object is built.
 */
package com.raldetra.quoda.snippet;

public class UppercaseSnippet extends Tabstop {
	Tabstop mBasis;

	public UppercaseSnippet(Tabstop root, int tabstop) {
		super(root);
		mBasis = root.getTabStop(tabstop);
	}

	@Override
	public String getValue() {
		// A source that was not found at construction yields empty text.
		return mBasis == null ? "" : mBasis.getValue().toUpperCase();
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
