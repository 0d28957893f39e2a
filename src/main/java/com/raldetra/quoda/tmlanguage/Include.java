package com.raldetra.quoda.tmlanguage;

import org.joni.Matcher;

/**
 * The 'include' keyword in Textmate's Tm Language is a 
 * reference to another set of syntax rules contained in
 * the current language or another language.
 */
public class Include extends SyntaxRule {
	
	private boolean mBaseReference = false;
	private boolean mSelfReference = false;
	
	private String mReference;
	private String mRootScope;
	private String mRepositoryReference;
	
	/*
	 * Rules associated with this include reference,
	 * looked up lazily from the source language.
	 */
	private SyntaxRuleSet mAssociatedRules;
	
	private TmLanguageElement mParent;
	private TmLanguage mSourceLanguage;
	private SyntaxRuleSet mPatterns = new SyntaxRuleSet();
	
	/**
	 * The reference is parsed here, so its kind is fixed at construction.
	 */
	public Include(String reference, TmLanguage sourceLanguage) {
		mReference = reference;
		mSourceLanguage = sourceLanguage;
		parseReference();
	}
	
	private void parseReference() {
		// Whitespace is trimmed, so " $self " still counts as a self reference.
		mReference = mReference.replaceAll("^\\s*", "");
		mReference = mReference.replaceAll("\\s*$", "");
		
		// $self and $base match in any case and set only their flag. Root scope and repository
		// reference stay null.
		if (mReference.equalsIgnoreCase("$self")) {
			mSelfReference = true;
			return;
		} else if (mReference.equalsIgnoreCase("$base")) {
			mBaseReference = true;
			return;
		} else if (mReference.startsWith("#")) {
			mRepositoryReference = mReference.substring(1);
			return;
		} else if (mReference.contains("#")) {
			// Splits at the first '#': "source.js#expr" gives root scope "source.js" and
			// repository reference "expr". Without a '#', the whole text is the root scope.
			int hashIndex = mReference.indexOf("#");
			mRootScope = mReference.substring(0, hashIndex);
			mRepositoryReference = mReference.substring(hashIndex + 1, mReference.length());
		} else {
			mRootScope = mReference;
		}
	}

	@Override
	public void resetMatchers() {
		// No-op, matchers are not stored in this class
	}

	@Override
	public void setSource(byte[] source) {
		// No-op, Includes do not match anything
	}

	@Override
	public Matcher getMatcher() {
		// No-op, no matcher to store
		return null;
	}

	@Override
	public CaptureSet getCaptureSet() {
		// No-op, includes have no captures
		return null;
	}

	@Override
	public TmLanguageElement getCapture(int group) {
		// No-op, includes have no captures
		return null;
	}
	
	// Getters
	
	/**
	 * If true, this is a reference to the base
	 * scope of the current language, such that
	 * a grammar can use the rules from itself
	 * should it be used in an embedded context
	 * and include back references to the embedding
	 * language
	 */
	public boolean isBase() {
		return mBaseReference;
	}
	
	/**
	 * If true, this is a self-reference to the
	 * current language
	 */
	public boolean isSelf() {
		return mSelfReference;
	}
	
	public String getRootScope() {
		return mRootScope;
	}
	
	public String getRepositoryReference() {
		return mRepositoryReference;
	}
	
	public String getReference() {
		return mReference;
	}
	
	// Setters
	
	public void setParent(TmLanguageElement parent) {
		mParent = parent;
	}
	
	public TmLanguageElement getParent() {
		return mParent;
	}
	
	public void addRule(SyntaxRule syntaxRule) {
		mPatterns.addRule(syntaxRule);
	}
	
	public void addRules(SyntaxRuleSet syntaxRuleSet) {
		mPatterns.addRules(syntaxRuleSet);
	}

	public TmLanguage getSourceLangauge() {
		return mSourceLanguage;
	}
	
	/**
	 * Equality depends only on the trimmed reference text. Parent and source language are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		
		if (!(o instanceof Include))
			return false;
		
		Include i = (Include)o;
		
		if (!i.mReference.equals(mReference))
			return false;
		
		return true;
	}
	
	/**
	 * Looked up on first call and cached. A null result is not cached, so the lookup runs again
	 * next time. Requires a non-null source language.
	 */
	public SyntaxRuleSet getAssociatedRules() {
		if (mAssociatedRules == null)
			mAssociatedRules = mSourceLanguage.getIncludeReferenceElement(this);
		
		return mAssociatedRules;
	}
}
