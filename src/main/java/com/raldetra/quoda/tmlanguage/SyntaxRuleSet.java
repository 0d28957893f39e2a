package com.raldetra.quoda.tmlanguage;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A SyntaxRuleSet instance represents a set
 * of SyntaxRule instances in the "patterns" tag
 * of the tmLanguage file. RuleSets are also used for
 * captures
 */
public class SyntaxRuleSet extends TmLanguageElement implements Iterable<SyntaxRule> {
	private String mRepositoryReference;
	
	private ArrayList<SyntaxRule> mRules;
	
	public SyntaxRuleSet() {
		mRules = new ArrayList<SyntaxRule>();
	}
	
	// Methods related to managing child rules
	public void addRule(SyntaxRule syntaxRule) {
		mRules.add(syntaxRule);
	}
	
	/**
	 * position must lie in 0..size(), or IndexOutOfBoundsException is thrown.
	 */
	public void addRule(int position, SyntaxRule syntaxRule) {
		mRules.add(position, syntaxRule);
	}
	
	/**
	 * Copies rule references. Later changes to either list leave the other alone, but the rule
	 * objects themselves are shared.
	 */
	public void addRules(SyntaxRuleSet syntaxRuleSet) {
		mRules.addAll(syntaxRuleSet.mRules);
	}
	
	/**
	 * position must lie in 0..size(), or IndexOutOfBoundsException is thrown.
	 */
	public void addRules(int position, SyntaxRuleSet syntaxRuleSet) {
		mRules.addAll(position, syntaxRuleSet.mRules);
	}
	
	public SyntaxRule getRule(int ruleNumber) {
		return mRules.get(ruleNumber);
	}
	
	public void removeRule(int ruleNumber) {
		mRules.remove(ruleNumber);
	}
	
	public void removeRule(SyntaxRule ruleToRemove) {
		mRules.remove(ruleToRemove);
	}
	
	public void clear() {
		mRules.clear();
	}
	
	public int size() {
		return mRules.size();
	}
	
	/**
	 * Creates a copy of the internal 
	 * ArrayList and returns it. This is
	 * used for when we want to modify the
	 * structure of the rules (by reference)
	 * without messing with the contents of
	 * this set.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList<SyntaxRule> toArrayList() {
		// Shallow copy: the list is independent, but the rules are shared. Calling reset() or
		// setSource on an element affects this set too.
		return (ArrayList<SyntaxRule>) mRules.clone();
	}
	
	// Setters
	
	public void setRepositoryReference(String referenceName) {
		mRepositoryReference = referenceName;
	}
	
	// Getters
	
	public String getRepositoryReference() {
		return mRepositoryReference;
	}

	@Override
	public Iterator<SyntaxRule> iterator() {
		// Iterates the live list. Changing the set during iteration may throw
		// ConcurrentModificationException.
		return mRules.iterator();
	}
}
