package com.raldetra.quoda.styler;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * A range of the document that a styler coloured with one theme style. The same object is kept in
 * the document and attached to the code view's text. The style may be null (a style missing from
 * the theme file); the text is then drawn unchanged.
 */
public class SyntaxHighlightSpan extends CharacterStyle implements UpdateAppearance {

	public int start;
	public int end;
	private StyleSpan mStyle;

	public SyntaxHighlightSpan(StyleSpan style, int start, int end) {
		mStyle = style;
		this.start = start;
		this.end = end;
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		// Each span sets all three, so where spans overlap (a word inside a comment) the one
		// attached last decides the look.
		if (mStyle != null) {
			tp.setColor(mStyle.getColor());
			tp.setFakeBoldText(mStyle.isBold());
			tp.setTextSkewX(mStyle.isItalic() ? -0.25f : 0f);
		}
	}
}
