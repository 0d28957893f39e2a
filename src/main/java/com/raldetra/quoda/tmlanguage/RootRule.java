package com.raldetra.quoda.tmlanguage;

import org.joni.Matcher;

/**
 * A syntax rule containing a set of other syntax rules
 * and having a scope attached. The root rule is the
 * main entry point for containing all rules
 * (and their scopes) that should be applied to a line.
 */
public class RootRule extends SyntaxRule {
	/**
	 * Scope is held as a plain string, not a Scope object.
	 */
	private String mScope;
	private SyntaxRuleSet mPatterns;
	
	public RootRule(String scope) {
		mScope = scope;
		mPatterns = new SyntaxRuleSet();
	}
	
	// Getters
	
	public String getScope() {
		return mScope;
	}
	
	public SyntaxRuleSet getPatterns() {
		return mPatterns;
	}
	
	// Setters
	
	public void addChildRules(SyntaxRuleSet toAdd) {
		mPatterns.addRules(toAdd);
	}
	
	/**
	 * Keeps the given set by reference, so later changes to it show here. addChildRules instead
	 * appends rule references into the current set.
	 */
	public void setChildRules(SyntaxRuleSet toSet) {
		mPatterns = toSet;
	}

	@Override
	public void resetMatchers() {
		// Only child rules hold matchers, so resetting them is all this rule needs.
		for (int i = 0; i < mPatterns.size(); i++) {
			mPatterns.getRule(i).reset();
		}
	}

	@Override
	public void setSource(byte[] source) {
		// No-op
	}
	
	@Override
	public Matcher getMatcher() {
		// No-op for root rule, doesn't match anything 
		return null;
	}

	@Override
	public CaptureSet getCaptureSet() {
		// No-op for root rule, doesn't capture anything
		return null;
	}

	@Override
	public TmLanguageElement getCapture(int group) {
		// No-op for root rule
		return null;
	}
}
