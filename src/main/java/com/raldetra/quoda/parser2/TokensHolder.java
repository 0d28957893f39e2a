/*
 * Holds one root token per line in line order, using each token's start as the offset where that
 * line begins. Line entries are inserted and removed by number, shifted after an edit, and found
 * for an offset by binary search.
 */
package com.raldetra.quoda.parser2;

import java.util.ArrayList;
import java.util.Iterator;

public class TokensHolder implements Iterable<Token> {
	private ArrayList<Token> mTokens = new ArrayList<Token>();
	
	public void add(int lineNumber, Token token) {
		mTokens.add(lineNumber, token);
	}
	
	public void remove(int lineNumber) {
		if (lineNumber != 0) {
			mTokens.remove(lineNumber);
		}
	}
	
	public void shiftIndexes(int startLine, int shiftBy) {
		if (startLine > 0 && startLine < mTokens.size()) {
			for (int i=startLine; i<mTokens.size(); i++) {
				Integer index = getIndexForLine(i);
				
				Integer newIndex = index + shiftBy;
				if (i > 0 && newIndex <= 0) { // We are already on the previous line, discard it
					remove(i);
					i--;
				} else {
					mTokens.get(i).setStart(newIndex);
				}
			}
		}
	}
	
	public int getIndexForLine(int line) {
		return line >= mTokens.size() ? -1 : mTokens.get(line).getStart();
	}

	/**
	 * Returns the line whose start is at or below index and whose next line starts after it; an
	 * index past the last start gives the last line.
	 */
	public int getTokensForLineAtIndex(int index) {

		int upto = mTokens.size() - 1;
		int first = 0;

		while (first < upto) {
			int mid = ( first + upto ) / 2; 
			if (index <  getIndexForLine(mid)) { 
				upto = mid; 
			}
			else if (index > getIndexForLine(mid)) { 
				if (index >= getIndexForLine(mid+1)) {
					first = mid + 1; 
				} else {
					return mid;
				}
			}
			else { return mid; }
		}
		return mTokens.size()-1;
	}
	
	public int getLineCount() {
		return mTokens.size();
	}
	
	public Token getTokens(int lineNumber) {
		return lineNumber >= 0 && lineNumber < mTokens.size() ? mTokens.get(lineNumber) : null;
	}

	@Override
	public Iterator<Token> iterator() {
		return mTokens.iterator();
	}
}
