/*
 * Keeps a document's word index current and turns it into fuzzy-matched suggestions.
 * processAllLines scans each line of the whole text with the matcher confined to that line,
 * processLine rescans one edited range, and both replace the line's earlier words in the
 * WordsList. getSuggestions fuzzy-matches the typed text against every indexed word and wraps each
 * styled match as a Suggestion carrying the replace range it was given.
 */
package com.raldetra.quoda.suggestions;

import android.text.Spanned;

import com.raldetra.quoda.PatternUtils;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.LineObject;
import com.raldetra.quoda.utils.FuzzySearchResult;
import com.raldetra.quoda.utils.FuzzySearcher;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordsManager {
	
	/**
	 * A word is one word character, optionally followed by word characters or hyphens that end in
	 * a word character, so "foo-bar" is one word while "foo-" matches only "foo".
	 */
	public static final String mWordRegex = PatternUtils.unicode_charclass("\\w((\\w|-)*(\\w))?");
	private Pattern mPattern;
	private Document mDocument;
	private WordsList mWords;
	
	public WordsManager(Document document) {
		mDocument = document;
		mWords = new WordsList();
		mPattern = Pattern.compile(mWordRegex);
	}
	
	public void processAllLines() {
		CharSequence text = mDocument.getEditableText();
		Matcher matcher = mPattern.matcher(text);
		for(int i = 0;i<mDocument.getLineCount();i++) {
			LineObject line = mDocument.getLinesCollection().getLine(i);
			int start = mDocument.getIndexForStartOfLine(i);
			int end = mDocument.getIndexForEndOfLine(i);
			// The region limits find to this line, and match offsets stay relative to the full
			// text, which is the text passed on.
			matcher.region(start, end);
			processLine(matcher, text, line);
		}
	}
	
	public void processLine(LineObject line, int start, int end) {
		// Here the matcher works on the subsequence, so its offsets are relative to start.
		CharSequence text = mDocument.getEditableText().subSequence(start, end);
		Matcher matcher = mPattern.matcher(text);
		processLine(matcher, text, line);
	}
	
	private void processLine(Matcher matcher, CharSequence text, LineObject line) {
		mWords.clearLine(line);
		while(matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			CharSequence word = text.subSequence(start, end);
			// new String copies the characters, so the index keeps no reference to the editable
			// text.
			mWords.addWord(new String(word.toString()), line);
		}
	}

	public ArrayList<Suggestion> getSuggestions(CharSequence cs, int replaceStart, int replaceEnd) {
		ArrayList<CharSequence> wordsList = new ArrayList<CharSequence>();
		wordsList.addAll(mWords.getWords());
		WordsList.Word searchWord = mWords.findWord(cs);
		// A word found only once and spelled exactly like the typed text is left out, so the typed
		// word is not suggested back.
		if(searchWord != null && searchWord.getOccurences() == 1 && searchWord.getValue().toString().equals(cs.toString())) {
			wordsList.remove(searchWord);
		}
		ArrayList<FuzzySearchResult> results = FuzzySearcher.getFuzzyMatches(wordsList, cs);
		ArrayList<Spanned> formattedResults = FuzzySearcher.styleResults(results);
		ArrayList<Suggestion> suggestions =  new ArrayList<>();
		// results and formattedResults are read by the same index, one styled entry per match.
		for(int i=0;i<results.size();i++) {
			FuzzySearchResult res = results.get(i);
			Spanned spanned = formattedResults.get(i);
			suggestions.add(new Suggestion(spanned, res.getSearchItem(), replaceStart, replaceEnd));
		}
		return suggestions;
	}

	public void deleteLine(LineObject text) {
		mWords.deleteLine(text);
	}
	
}
