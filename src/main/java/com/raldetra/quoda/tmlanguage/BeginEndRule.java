/*
 * Holds one begin/end grammar rule: two regexes compiled with joni, the scopes to apply, a capture
 * set for each end and a nested rule set. The setters compile each pattern once. setSource must
 * then be called with the line bytes before getMatcher or getEndMatcher return anything.
 * resetMatchers drops both matchers and resets every nested rule.
 */
package com.raldetra.quoda.tmlanguage;

import org.jcodings.specific.UTF8Encoding;
import org.joni.Matcher;
import org.joni.Option;
import org.joni.Regex;

public class BeginEndRule extends SyntaxRule {
	private Scope mName;
	private Scope mContentName;
	
	private CaptureSet mBeginCaptures = new CaptureSet();
	private CaptureSet mEndCaptures = new CaptureSet();
	
	private Regex mBeginPattern, mEndPattern;
	private Matcher mBeginMatcher, mEndMatcher;
	
	private SyntaxRuleSet mPatterns;
	
	/**
	 * These are end-pattern counterparts of the inherited noMoreMatches, lastParseStart and
	 * lastParseEnd fields; nothing in this class reads or writes them.
	 */
	public boolean noMoreEndMatches;
	
	public int lastEndParseStart, lastEndParseEnd;
	
	public void setBeginPattern(String pattern) throws Exception {
		// Converts the pattern to bytes and delegates to the byte overload, which does the
		// compiling.
		setBeginPattern(pattern.getBytes());
	}
	
	public void setEndPattern(String pattern) throws Exception {
		setEndPattern(pattern.getBytes());
	}
	
	public void setBeginPattern(byte[] pattern) throws Exception {
		try {
			// EXTEND lets patterns contain whitespace and # comments that are ignored, and
			// MULTILINE lets dot match newlines in joni. A compile error is rethrown with the
			// pattern text, so the message names the pattern that failed.
			mBeginPattern = new Regex(pattern, 0, pattern.length, Option.EXTEND | Option.MULTILINE, UTF8Encoding.INSTANCE);
		} catch (Exception e) {
			throw new Exception("Invalid begin pattern " + new String(pattern) + ": " + e.getMessage());
		}
	}
	
	public void setEndPattern(byte[] pattern) throws Exception {
		try {
			mEndPattern = new Regex(pattern, 0, pattern.length, Option.EXTEND | Option.MULTILINE, UTF8Encoding.INSTANCE);
		} catch (Exception e) {
			throw new Exception("Invalid end pattern " + new String(pattern) + ": " + e.getMessage());
		}
	}
	
	public Matcher getMatcher() {
		return mBeginMatcher;
	}
	
	public Matcher getEndMatcher() {
		return mEndMatcher;
	}

	@Override
	public void resetMatchers() {
		// After this, getMatcher returns null until setSource runs again. Nested rules are reset
		// through SyntaxRule.reset, which also clears their noMoreMatches flag, and a null rule
		// set is tolerated.
		mBeginMatcher = null;
		mEndMatcher = null;
		if (mPatterns != null) {
			for (int i = 0; i < mPatterns.size(); i++) {
				mPatterns.getRule(i).reset();
			}
		}
	}

	@Override
	public void setSource(byte[] source) {
		// Both patterns must be set first, or this throws NullPointerException; each new source
		// replaces the earlier matchers.
		mBeginMatcher = mBeginPattern.matcher(source);
		mEndMatcher = mEndPattern.matcher(source);
	}
	
	public void setName(Scope name) {
		mName = name;
	}
	
	public Scope getName() {
		return mName;
	}
	
	public void setContentName(Scope contentName) {
		mContentName = contentName;
	}
	
	public Scope getContentName() {
		return mContentName;
	}
	
	public void addBeginCapture(int group, Scope captureName) {
		mBeginCaptures.addCapture(group, captureName);
	}
	
	public void addBeginCapture(int group, SyntaxRuleSet captureContent) {
		mBeginCaptures.addCapture(group, captureContent);
	}
	
	public void addEndCapture(int group, Scope captureName) {
		mEndCaptures.addCapture(group, captureName);
	}
	
	public void addEndCapture(int group, SyntaxRuleSet captureContent) {
		mEndCaptures.addCapture(group, captureContent);
	}
	
	public CaptureSet getCaptureSet() {
		return mBeginCaptures;
	}
	
	public CaptureSet getEndCaptureSet() {
		return mEndCaptures;
	}
	
	/**
	 * Looks up a begin capture by group number and returns null when that group has no entry.
	 */
	public TmLanguageElement getCapture(int group) {
		return mBeginCaptures.getCapture(group);
	}
	
	public TmLanguageElement getEndCapture(int group) {
		return mEndCaptures.getCapture(group);
	}
	
	public void setPatterns(SyntaxRuleSet patterns) {
		mPatterns = patterns;
	}
	
	public SyntaxRuleSet getPatterns() {
		return mPatterns;
	}
}
