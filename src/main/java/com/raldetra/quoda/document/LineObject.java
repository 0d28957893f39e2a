package com.raldetra.quoda.document;

import com.raldetra.quoda.DataController;
import com.raldetra.quoda.parser2.Token;

import java.io.Serializable;

/**
 * A standalone object used for storing the properties of a Document Line.
 *
 */
public class LineObject implements Serializable {
	
	private static final long serialVersionUID = -2091101755158648864L;
	private Token mToken;
	private boolean mUpdated;
	private boolean mIsBookmarked = false;
	private int start = 0;
	
	public LineObject(int start){
		this.start = start;
	}
	
	/**
	 * A copy of line, bookmark included, made without EVENT_LINE_BOOKMARKED_CHANGED (for LinesCollection.clone).
	 */
	LineObject(LineObject line){
		start = line.start;
		mToken = line.mToken;
		mUpdated = line.mUpdated;
		mIsBookmarked = line.mIsBookmarked;
	}
	
	public void setStart(int mStart) {
		this.start = mStart;
	}
	public int getStart() {
		return start;
	}
	
	/**
	 * Sends EVENT_LINE_BOOKMARKED_CHANGED on every call, even when the value is unchanged.
	 */
	public void setIsBookmarked(boolean bool){
		mIsBookmarked = bool;
		DataController.getInstance().sendEvent(DataController.EVENT_LINE_BOOKMARKED_CHANGED);
	}
	
	public boolean getIsBookmarked(){
		return mIsBookmarked;
	}
	
	public void setTokens(Token tokens){
		mToken = tokens;
		
	}
	
	public Token getTokens(){
		return mToken;
		
	}
	
	public void setIsUpdated(boolean updated){
		mUpdated = updated;
	}
	
	public boolean getIsUpdated(){
		return mUpdated;
	}
}
