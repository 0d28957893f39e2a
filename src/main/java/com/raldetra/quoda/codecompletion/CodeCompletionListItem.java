/*
 * Holds one completion for the popup: the title shown, the text inserted, the range it replaces
 * and where the cursor lands, plus an icon. All fields are set once in the constructor and only
 * read afterwards.
 */
package com.raldetra.quoda.codecompletion;

import android.graphics.drawable.Drawable;

/**
 * One row of the completion popup. Start, end and new cursor position are offsets from the cursor.
 */
public class CodeCompletionListItem
{
	private String mTitle;
	private String mCompletion;
	/**
	 * Start and end bound the existing text that the completion replaces.
	 */
	private int mCompletionStart;
	private int mCompletionEnd;
	/**
	 * Where the cursor is placed after the completion is inserted.
	 */
	private int mNewCursorPosition;
	private Drawable mIcon;
	
	public CodeCompletionListItem(String title, String completion, int completionStart, int completionEnd, int newCursorPosition, Drawable icon)
	{
		mTitle = title;
		mCompletion = completion;
		mCompletionStart = completionStart;
		mCompletionEnd = completionEnd;
		mNewCursorPosition = newCursorPosition;
		mIcon = icon;
	}
	
	public String getTitle()
	{
		return mTitle;
	}
	
	public String getCompletion()
	{
		return mCompletion;
	}
	
	public int getCompletionStart()
	{
		return mCompletionStart;
	}
	
	public int getCompletionEnd()
	{
		return mCompletionEnd;
	}
	
	public int getNewCursorPosition()
	{
		return mNewCursorPosition;
	}
	
	public Drawable getIcon()
	{
		return mIcon;
	}
}
