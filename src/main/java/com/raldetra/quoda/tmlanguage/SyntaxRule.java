package com.raldetra.quoda.tmlanguage;

import org.joni.Matcher;

/**
 * A SyntaxRule instance represents a rule that
 * lives in the "patterns" tag within the tmLanguage
 * file, such as match, begin-end, and begin-while
 * rules.
 */
public abstract class SyntaxRule extends TmLanguageElement {
	// Repository reference of this rule
	private String mRepositoryReference;
	
	// Public variables used for optimization
	public boolean noMoreMatches;
	/**
	 * Public fields that callers read and write directly. reset() clears only noMoreMatches,
	 * leaving lastParseStart/End unchanged.
	 */
	public int lastParseStart, lastParseEnd;
	
	/**
	 * Resets the rule so it can go through
	 * a new set of matching. Subclasses
	 * handle their own state in
	 * resetMatchers(), which is called
	 * from here
	 */
	public final void reset() {
		// reset() is final so subclasses cannot skip clearing the flag. The flag is cleared before
		// the subclass resets its matchers.
		noMoreMatches = false;
		resetMatchers();
	}
	
	// Getters
	
	public String getRepositoryReference() {
		return mRepositoryReference;
	}
	
	// Setters
	
	public void setRepositoryReference(String referenceName) {
		mRepositoryReference = referenceName;
	}
	
	// Abstracts
	/**
	 * Resets all the different matchers associated
	 * with this rule according to the TmLanguage
	 * contained within.
	 */
	public abstract void resetMatchers();
	
	/**
	 * Sets the source for all 'Matcher' instances
	 * associated with this rule to the new source
	 */
	public abstract void setSource(byte[] source);
	
	/**
	 * Returns the main matcher associated with
	 * the rule. All rule types will have one 
	 * matcher that represents the main purpose
	 * of the rule, with the exception of the
	 * Include rule, which does not actually do
	 * any matching itself, rather pointing to
	 * another set of rules.
	 */
	public abstract Matcher getMatcher();
	
	/**
	 * Returns the main set of captures that
	 * will apply to this rule. Note that
	 * for BeginEndRule objects, this will
	 * just be the begin captures, not the
	 * end captures.
	 */
	public abstract CaptureSet getCaptureSet();
	
	/**
	 * Convenience method that fetches the 
	 * appropriate capture associated with
	 * the specified capture group.
	 * 
	 * Note: This may return null if the
	 *       capture doesn't exist
	 */
	public abstract TmLanguageElement getCapture(int group);
}
