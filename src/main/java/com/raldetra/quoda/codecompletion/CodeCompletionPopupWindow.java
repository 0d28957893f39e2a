package com.raldetra.quoda.codecompletion;

import com.raldetra.quoda.CodeView;

/**
 * Holds the listener told when the completion popup is dismissed.
 */
public class CodeCompletionPopupWindow
{
	public interface OnWindowDismissedListener
	{
		void onWindowDismissed(CodeView codeview);
	}
}
