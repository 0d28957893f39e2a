package com.raldetra.quoda.tmlanguage;

public class ScopeSelector {
	// The scope selector as defined in the tmlanguage file
	private String mSelector;
	
	
	/**
	 * Selector text is stored as written, without parsing.
	 */
	public ScopeSelector(String scopeSelector) {
		mSelector = scopeSelector;
	}
}
