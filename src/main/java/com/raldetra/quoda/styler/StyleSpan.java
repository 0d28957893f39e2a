package com.raldetra.quoda.styler;

/**
 * One style of a theme: a colour, bold and italic, read from a theme file's style element.
 */
public class StyleSpan {

	private int mColor;
	private boolean mBold;
	private boolean mItalic;

	public StyleSpan(int color, boolean bold, boolean italic) {
		mColor = color;
		mBold = bold;
		mItalic = italic;
	}

	public int getColor() {
		return mColor;
	}

	public boolean isBold() {
		return mBold;
	}

	public boolean isItalic() {
		return mItalic;
	}
}
