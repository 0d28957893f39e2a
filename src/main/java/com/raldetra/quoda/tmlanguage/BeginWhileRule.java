/*
 * Holds one begin/while grammar rule, built like BeginEndRule but with a while pattern in place of
 * the end pattern. It keeps two joni regexes, name and content scopes, a capture set for begin and
 * another for while, and a nested rule set. Both patterns must be compiled through the setters
 * before setSource can build matchers over a line's bytes. Until then, and after resetMatchers,
 * both matcher getters return null.
 */
package com.raldetra.quoda.tmlanguage;

import org.jcodings.specific.UTF8Encoding;
import org.joni.Matcher;
import org.joni.Option;
import org.joni.Regex;

public class BeginWhileRule extends SyntaxRule {
	private Scope mName;
	private Scope mContentName;
	
	private CaptureSet mBeginCaptures = new CaptureSet();
	private CaptureSet mWhileCaptures = new CaptureSet();
	
	private Regex mBeginPattern, mWhilePattern;
	private Matcher mBeginMatcher, mWhileMatcher;
	
	private SyntaxRuleSet mPatterns;
	
	public void setBeginPattern(String pattern) throws Exception {
		setBeginPattern(pattern.getBytes());
	}
	
	public void setWhilePattern(String pattern) throws Exception {
		setWhilePattern(pattern.getBytes());
	}
	
	public void setBeginPattern(byte[] pattern) throws Exception {
		try {
			mBeginPattern = new Regex(pattern, 0, pattern.length, Option.EXTEND | Option.MULTILINE, UTF8Encoding.INSTANCE);
		} catch (Exception e) {
			throw new Exception("Invalid begin pattern " + new String(pattern) + ": " + e.getMessage());
		}
	}
	
	public void setWhilePattern(byte[] pattern) throws Exception {
		try {
			// Uses the same options as the begin pattern; a compile failure is rethrown naming the
			// while pattern and the regex error.
			mWhilePattern = new Regex(pattern, 0, pattern.length, Option.EXTEND | Option.MULTILINE, UTF8Encoding.INSTANCE);
		} catch (Exception e) {
			throw new Exception("Invalid while pattern " + new String(pattern) + ": " + e.getMessage());
		}
	}
	
	public Matcher getMatcher() {
		return mBeginMatcher;
	}
	
	public Matcher getWhileMatcher() {
		return mWhileMatcher;
	}

	@Override
	public void resetMatchers() {
		mBeginMatcher = null;
		mWhileMatcher = null;
		// This loop, unlike the one in BeginEndRule, does not check for a null rule set, so
		// setPatterns must be called before any reset.
		for (int i = 0; i < mPatterns.size(); i++) {
			mPatterns.getRule(i).reset();
		}
	}

	@Override
	public void setSource(byte[] source) {
		mBeginMatcher = mBeginPattern.matcher(source);
		// Builds fresh matchers over the same byte array for both patterns; a pattern left unset
		// makes this throw NullPointerException.
		mWhileMatcher = mWhilePattern.matcher(source);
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
	
	public void addWhileCapture(int group, Scope captureName) {
		mWhileCaptures.addCapture(group, captureName);
	}
	
	public void addWhileCapture(int group, SyntaxRuleSet captureContent) {
		mWhileCaptures.addCapture(group, captureContent);
	}
	
	public CaptureSet getCaptureSet() {
		return mBeginCaptures;
	}
	
	/**
	 * The while captures are kept apart from the begin captures, so getCaptureSet never includes
	 * them.
	 */
	public CaptureSet getWhileCaptureSet() {
		return mWhileCaptures;
	}
	
	public TmLanguageElement getCapture(int group) {
		return mBeginCaptures.getCapture(group);
	}
	
	/**
	 * Returns null when the while pattern has no capture registered for that group.
	 */
	public TmLanguageElement getWhileCapture(int group) {
		return mWhileCaptures.getCapture(group);
	}
	
	public void setPatterns(SyntaxRuleSet patterns) {
		mPatterns = patterns;
	}
	
	public SyntaxRuleSet getPatterns() {
		return mPatterns;
	}
}
