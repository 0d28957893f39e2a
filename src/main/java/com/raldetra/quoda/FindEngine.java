package com.raldetra.quoda;

import android.text.style.BackgroundColorSpan;

import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Searches the displayed document, as a regular expression or as plain text, with or without
 * case, following the find bar's settings.
 */
public class FindEngine {

	/**
	 * One match, from start to end; attached to the editor text as its highlight.
	 */
	public static class FindResult extends BackgroundColorSpan {
		public int start;
		public int end;

		public FindResult(int start, int end) {
			super(0xFFFFFF00);
			this.start = start;
			this.end = end;
		}
	}

	public interface FindListener {
		void onFindFinished(ArrayList<FindEngine.FindResult> result, boolean scrollToResult);
	}

	/**
	 * Finds every non-empty match of text in the displayed document, in order, and hands them to
	 * the listener; an invalid pattern gives null.
	 */
	public static void find(String text, FindListener listener, boolean scrollToResult) {
		Document document = DocumentsManager.getInstance().getDisplayedDocument();
		ArrayList<FindResult> results = null;
		if (document != null) {
			QuodaPreferences preferences = QuodaPreferences.getInstance();
			int flags = preferences.getCaseSensitive() ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
			try {
				Pattern pattern = Pattern.compile(preferences.getRegexEnabled() ? text : Pattern.quote(text), flags);
				results = new ArrayList<FindResult>();
				Matcher m = pattern.matcher(document.getText());
				while (m.find()) {
					if (m.end() > m.start()) {
						results.add(new FindResult(m.start(), m.end()));
					}
				}
			} catch (PatternSyntaxException e) {
				results = null;
			}
		}
		listener.onFindFinished(results, scrollToResult);
	}
}
