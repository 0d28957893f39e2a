package com.raldetra.quoda.tmlanguage;

import java.util.ArrayList;

/**
 * A TextMate format string, held as its raw text.
 */
public class FormatString {
	private String mRaw;
	private ArrayList<Object> mElements;
	
	/**
	 * Text is stored as given, without parsing.
	 */
	public FormatString(String formatString) {
		mRaw = formatString;
	}
	
	// Getters
	
	public String getRawString() {
		return mRaw;
	}
}
