/*
 * Represents one node of a line's token tree: a scope name and an optional content name over an
 * offset range, linked to its parent, its children and the grammar rule that produced it. An end
 * of -1 marks a token still open at the end of its line, and cloneWithUnendingChildren copies the
 * chain of such tokens to seed the next line's tree. getTokenAtIndex and getTokenForRange search
 * the tree for the deepest token covering an offset or a range.
 */
package com.raldetra.quoda.parser2;

import com.raldetra.quoda.tmlanguage.SyntaxRule;

import java.util.ArrayList;

public class Token {
	private int mStart;
	private int mEnd;
	private int mContentStart;
	private int mContentEnd;
	private ArrayList<Token> mChildTokens;
	private String mName;
	private String mContentName;
	private Token mParent;
	private SyntaxRule mAssociatedRule;
	
	public Token(Token _parent, SyntaxRule _rule, String _name, int _start, int _end) {
		this(_parent, _rule, _name, null, _start, _end, -1, -1);
	}
	
	public Token(Token _parent, SyntaxRule _rule, String _name, String _contentName, int _start, int _end, int _contentStart, int _contentEnd) {
		mName = _name;
		mContentName = _contentName;
		mAssociatedRule = _rule;
		mParent = _parent;
		mStart = _start;
		mEnd = _end;
		mContentStart = _contentStart;
		mContentEnd = _contentEnd;
	}
	
	public Token getParent() {
		return mParent;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getContentName() {
		return mContentName;
	}
	
	public int getStart() {
		return mStart;
	}
	
	public int getEnd() {
		return mEnd;
	}
	
	public int getContentStart() {
		return mContentStart;
	}
	
	public int getContentEnd() {
		return mContentEnd;
	}
	
	public int length() {
		return mEnd - mStart;
	}
	
	public boolean isRootToken() {
		return (mParent == null);
	}

	public SyntaxRule getAssociatedRule() {
		return mAssociatedRule;
	}
	
	/**
	 * Binary search over the children, which must be ordered by start: a child with end -1 counts
	 * as reaching any index, an index equal to a child's end still belongs to it, and with no
	 * covering child this token is returned.
	 */
	public Token getTokenAtIndex(int index) {
		Token tokenFound = this;
		
		if (index < mStart && index > mEnd) { tokenFound = null; }
		else {
			int min = 0;
			int max = (mChildTokens == null) ? -1 : mChildTokens.size() - 1;
			int mid = 0;
			while (min <= max) {
				mid = min + (max - min) / 2;
				
				Token otherToken = mChildTokens.get(mid);
				
				if (index < otherToken.getStart()) {
					max = mid - 1;
				}
				else if (otherToken.getEnd() == -1 || index <= otherToken.getEnd()) {
					return otherToken.getTokenAtIndex(index);
				}
				else {
					min = mid + 1;
				}
			}
		}
		
		return tokenFound;
	}
	
	/**
	 * Returns the deepest token containing the whole range, trying children in list order; returns
	 * null when the range falls outside this token, which includes any open token, since its end
	 * is -1.
	 */
	public Token getTokenForRange(int rangeStart, int rangeEnd) {
		Token tokenFound = this;
		
		int tokenStart = getStart();
		int tokenEnd = getEnd();
		
		if (rangeStart < tokenStart || rangeEnd > tokenEnd) { tokenFound = null; }
		else {
			if (mChildTokens != null) {
				for (Token child : mChildTokens) {
					Token possibleTokenFound = child.getTokenForRange(rangeStart, rangeEnd);
					if (possibleTokenFound != null) {
						tokenFound = possibleTokenFound;
						break;
					}
				}
			}
		}
		
		return tokenFound;
	}
	
	public ArrayList<Token> getChildren() {
		return mChildTokens;
	}
	
	/**
	 * Children are appended in call order, and the search methods assume that order is by start.
	 */
	void addChildToken(Token child) {
		if ( mChildTokens == null ) {
			if (mChildTokens != null) {
				mChildTokens = (ArrayList<Token>)mChildTokens.clone();
			} else {
				mChildTokens = new ArrayList<Token>();
			}
		}
		
		mChildTokens.add(child);
	}
	
	public Token clone(Token newParent) {
		return new Token(newParent, mAssociatedRule, mName, mContentName, getStart(), getEnd(), getContentStart(), getContentEnd());
	}
	
	@Override
	public Token clone() {
		return clone(mParent);
	}
	
	public void setEnd(int _end) {
		mEnd = _end;
	}

	public void setStart(int _start) {
		mStart = _start;
		
	}

	public void setContentEnd(int _end) {
		mContentEnd = _end;
	}

	public void setContentStart(int _start) {
		mContentStart = _start;
		
	}
	
	public Token cloneWithUnendingChildren() {
		return cloneWithUnendingChildren(mParent);
	}
	
	/**
	 * Returns null when this token has ended; otherwise returns a childless copy with start -1,
	 * meaning it began on an earlier line, plus copies of its open last-child chain, so root, then
	 * an open string, then an ended escape yields root and string only.
	 */
	public Token cloneWithUnendingChildren(Token newParent) {
		Token clone = null;
		if ( mEnd == -1 ) {
    		clone = clone(newParent);
    		clone.setStart(-1);
    		clone.setContentStart(-1);
    		
    		Token unendingChild = getUnendingChild();
    		if ( unendingChild != null ) {
    			Token child = unendingChild.cloneWithUnendingChildren(clone);
    			clone.addChildToken(child);
    		}
    	}
    	return clone;
    }
    
    /**
     * Returns the last child only if its end is -1.
     */
    private Token getUnendingChild() {
    	Token child = null;
    	if ( mChildTokens != null && !mChildTokens.isEmpty() ) {
    		int size = mChildTokens.size();
    		
    		int index = size-1;
    		
    		child = mChildTokens.get(index);
    		if ( child.getEnd() != -1 ) {
    			child = null;
    		}
    	}
    	return child;
    }

}
