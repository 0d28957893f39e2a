/*
 * Counts characters as the raw text length and words as the number of non-whitespace characters
 * that follow whitespace or the start.
 */
package com.raldetra.quoda;

/**
 * Counts the words (runs of non-whitespace) and characters of the editor's text.
 */
public class WordCounter {

	public static class WordCountResult {
		public int words;
		public int charactrers;
	}

	public static WordCountResult count(CodeView codeView) {
		CharSequence text = codeView.getText();
		WordCountResult result = new WordCountResult();
		result.charactrers = text.length();
		boolean inWord = false;
		for (int i = 0; i < text.length(); i++) {
			boolean whitespace = Character.isWhitespace(text.charAt(i));
			// For the text " ab c", words rises at "a" and at "c", giving 2.
			if (!whitespace && !inWord) {
				result.words++;
			}
			inWord = !whitespace;
		}
		return result;
	}
}
