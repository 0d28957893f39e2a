package com.raldetra.quoda.tmlanguage;

/**
 * Represents a scope declared somewhere in the
 * Tm language file
 */
public class Scope extends TmLanguageElement {
	
	FormatString mName;
	
	/**
	 * The raw name is kept verbatim, and toString returns it unchanged.
	 */
	public Scope(String rawName) {
		mName = new FormatString(rawName);
	}
	
	@Override
	public String toString() {
		return mName.getRawString();
	}
}
