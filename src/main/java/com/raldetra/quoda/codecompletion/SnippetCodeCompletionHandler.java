/*
 * Suggests completions for the snippet tabstop the cursor is in. It finds the nearest tabstop
 * start at or before the cursor and takes the typed text from there. It then offers each
 * snippet-provided string that extends that text, ignoring case. It returns null when the snippet
 * has no completion list or the cursor range is unusable.
 */
package com.raldetra.quoda.codecompletion;

import android.text.Editable;

import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.snippet.Tabstop;

import java.util.ArrayList;

public class SnippetCodeCompletionHandler extends CodeCompletionHandler
{
	Tabstop mSnippet;
	
	public SnippetCodeCompletionHandler(Tabstop snippet)
	{
		if (snippet == null)
			throw new IllegalArgumentException("Snippet cannot be null");
		
		mSnippet = snippet;
	}
	
	@Override
	public ArrayList<CodeCompletionListItem> getCodeCompletions(Document document, Editable text, int cursorPosition) 
	{
		ArrayList<String> possibilities;
		possibilities = mSnippet.getCodeCompletions();
		
		if (possibilities != null)
		{
			ArrayList<CodeCompletionListItem> suggestions = new ArrayList<CodeCompletionListItem>();
			ArrayList<Integer> starts = mSnippet.getTabStopStarts();
			int wordStart = -1;
			// Tabstop starts are relative to the snippet, so each one is shifted by the document's
			// snippet start. The largest shifted start not past the cursor wins, whatever the list
			// order. With snippet start 100, starts 0, 5 and 12, and cursor 108, wordStart becomes
			// 105.
			for (int start : starts)
				if ((start + document.getSnippetStart() > wordStart) && (start + document.getSnippetStart() <= cursorPosition))
					wordStart = start + document.getSnippetStart();
					
			// wordStart stays -1 when every tabstop begins after the cursor.
			if (wordStart < 0)
				return null;
			else if ((wordStart > text.length()) || (cursorPosition > text.length()) || (wordStart > cursorPosition))
				return null;
				
			String text_so_far = text.subSequence(wordStart, cursorPosition).toString();
			for (String p : possibilities)
			{
				// Only strictly longer matches are kept, so an exact match yields nothing. Typing
				// "but" against "Button" gives the completion "ton", taken in the possibility's
				// own casing.
				if ((p.length() > text_so_far.length()) && p.toLowerCase().startsWith(text_so_far.toLowerCase()))
				{
					String completion = p.substring(text_so_far.length());
					CodeCompletionListItem item = 
							new CodeCompletionListItem(p, completion, 0, 0, completion.length(), null);
					suggestions.add(item);
				}
			}
			
			return suggestions;
		}
		else
			return null;
	}
}
