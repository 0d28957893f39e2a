package com.raldetra.quoda.styler;

import com.raldetra.quoda.document.Document;

/**
 * A cursor over a copy of a document's text, shared by a styler and the stylers nested in it.
 * match() consumes the text it matches; findNext() moves to the start of what it finds, or to the
 * end of the text when nothing is found. Outside the text peek() gives '\n', so the end of the
 * text acts as the end of a line.
 */
public class StringStream {

	private final String mText;
	private int mPosition = 0;
	private boolean mCaseSensitive = true;

	public StringStream(Document document) {
		// A copy, as the stylers read it on a background thread.
		String text = document != null ? document.getText() : null;
		mText = text != null ? text : "";
	}

	public String getText() {
		return mText;
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	/**
	 * The length of the text.
	 */
	public int eof() {
		return mText.length();
	}

	public boolean atEndOfStream() {
		return mPosition >= mText.length();
	}

	public boolean passedEndOfStream() {
		return mPosition >= mText.length();
	}

	public void setCaseSensitive(boolean caseSensitive) {
		mCaseSensitive = caseSensitive;
	}

	public char peek() {
		return peek(0);
	}

	public char peek(int offset) {
		int i = mPosition + offset;
		if (i < 0 || i >= mText.length()) {
			return '\n';
		}
		return mText.charAt(i);
	}

	/**
	 * Moves one forward and returns the character at the new position.
	 */
	public char advance() {
		mPosition++;
		return peek();
	}

	public char advance(int n) {
		mPosition += n;
		return peek();
	}

	public void goBack() {
		mPosition--;
	}

	public void goBack(int n) {
		mPosition -= n;
	}

	public boolean match(char c) {
		if (mPosition < 0 || mPosition >= mText.length() || !same(mText.charAt(mPosition), c)) {
			return false;
		}
		mPosition++;
		return true;
	}

	public boolean match(char[] chars) {
		return match(new String(chars));
	}

	public boolean match(String s) {
		if (mPosition < 0 || !mText.regionMatches(!mCaseSensitive, mPosition, s, 0, s.length())) {
			return false;
		}
		mPosition += s.length();
		return true;
	}

	public int findNext(char c) {
		for (int i = Math.max(mPosition, 0); i < mText.length(); i++) {
			if (same(mText.charAt(i), c)) {
				mPosition = i;
				return i;
			}
		}
		mPosition = mText.length();
		return -1;
	}

	public int findNext(String s) {
		for (int i = Math.max(mPosition, 0); i + s.length() <= mText.length(); i++) {
			if (mText.regionMatches(!mCaseSensitive, i, s, 0, s.length())) {
				mPosition = i;
				return i;
			}
		}
		mPosition = mText.length();
		return -1;
	}

	private boolean same(char a, char b) {
		return a == b || (!mCaseSensitive && Character.toLowerCase(a) == Character.toLowerCase(b));
	}
}
