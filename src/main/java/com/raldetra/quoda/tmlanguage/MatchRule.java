/*
 * Holds a single-regex grammar rule: the pattern compiled with joni, plus a capture set that maps
 * group numbers to scopes or nested rule sets. setPattern compiles the pattern once, setSource
 * builds a matcher over a line's bytes, and resetMatchers drops that matcher so getMatcher returns
 * null until the next source.
 */
package com.raldetra.quoda.tmlanguage;

import org.jcodings.specific.UTF8Encoding;
import org.joni.Matcher;
import org.joni.Option;
import org.joni.Regex;

public class MatchRule extends SyntaxRule {
	
	// Collection of captures for this pattern
	// The CaptureSet contains all capture group
	// numbers and the tmLanguageElements they
	// correspond to
	private CaptureSet mCaptures = new CaptureSet();
	
	private Regex mPattern;
	private Matcher mMatcher;
	
	public void setPattern(String pattern) throws Exception {
		setPattern(pattern.getBytes());
	}
	
	public void setPattern(byte[] pattern) throws Exception {
		try {
			// Compiled with the same EXTEND and MULTILINE options as the begin/end and begin/while
			// rules; errors are rethrown with the pattern text.
			mPattern = new Regex(pattern, 0, pattern.length, Option.EXTEND | Option.MULTILINE, UTF8Encoding.INSTANCE);
		} catch (Exception e) {
			throw new Exception("Invalid pattern " + new String(pattern) + ": " + e.getMessage());
		}
	}
	
	public Matcher getMatcher() {
		return mMatcher;
	}

	@Override
	public void resetMatchers() {
		mMatcher = null;
	}

	@Override
	public void setSource(byte[] source) {
		mMatcher = mPattern.matcher(source);
	}
	
	public void addCapture(int captureNumber, Scope tmLanguageElement) {
		mCaptures.addCapture(captureNumber, tmLanguageElement);
	}
	
	public void addCapture(int captureNumber, SyntaxRuleSet tmLanguageElement) {
		mCaptures.addCapture(captureNumber, tmLanguageElement);
	}
	
	public CaptureSet getCaptureSet() {
		return mCaptures;
	}
	
	public TmLanguageElement getCapture(int captureNumber) {
		return mCaptures.getCapture(captureNumber);
	}
}
