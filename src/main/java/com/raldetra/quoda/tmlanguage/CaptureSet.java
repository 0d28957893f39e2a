/*
 * Maps capture group numbers to either a scope or a nested rule set in an Android SparseArray,
 * which keeps its keys in ascending order. size and groupForIndex let callers walk every
 * registered group in that order, and adding a group again replaces its element.
 */
package com.raldetra.quoda.tmlanguage;

import android.util.SparseArray;

/**
 * Represents a set of captures of a syntax rule
 */
public class CaptureSet extends TmLanguageElement {
	private SparseArray<TmLanguageElement> mCaptures = new SparseArray<TmLanguageElement>();
	
	public void addCapture(int position, SyntaxRuleSet captureRules) {
		mCaptures.put(position, captureRules);
	}
	
	public void addCapture(int position, Scope captureName) {
		mCaptures.put(position, captureName);
	}
	
	public TmLanguageElement getCapture(int position) {
		return mCaptures.get(position);
	}
	
	public int size() {
		return mCaptures.size();
	}
	
	public int groupForIndex(int index) {
		return mCaptures.keyAt(index);
	}
}
