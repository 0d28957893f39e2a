/*
 * Indexes words both by value and by line so that the words of an edited line can be dropped and
 * re-added. mWords holds each distinct Word once for binary search, and mLineMap lists, per line,
 * the Words added from it. Each Word counts its occurrences per line and in total; clearLine
 * removes a Word from mWords once it has no lines left, and deleteLine also forgets the line key.
 */
package com.raldetra.quoda.suggestions;

import com.raldetra.quoda.document.LineObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class WordsList {

	/**
	 * findWord's binary search assumes this list is kept in Word.compareTo order.
	 */
	private SortedArrayList<Word> mWords;
	private HashMap<LineObject, SortedArrayList<Word>> mLineMap;
	
	public WordsList() {
		mWords = new SortedArrayList<>();
		mLineMap = new HashMap<>();
	}
	
	public void addWord(CharSequence word, LineObject line) {
		// A repeat reuses the existing Word and adds one occurrence for this line; either way the
		// Word is passed to putLineMap for this line.
		Word w = findWord(word);
		if(w == null) {
			w = new Word(word, line);
			mWords.add(w);
		} else {
			w.addLine(line);
		}
		putLineMap(w, line);
	}
	
	public Word findWord(CharSequence word) {
		// The probe Word is used only for comparison, which looks at its value alone.
		int i = Collections.binarySearch(mWords, new Word(word, null));
		if(i >= 0) {
			return mWords.get(i);
		}
		return null;
	}
	
	private void putLineMap(Word word, LineObject line) {
		if(mLineMap.containsKey(line)) {
			mLineMap.get(line).add(word);
		} else {
			SortedArrayList<Word> words =  new SortedArrayList<>();
			words.add(word);
			mLineMap.put(line, words);
		}
	}
	
	public ArrayList<Word> getWords() {
		return mWords;
	}
	
	/**
	 * Each word listed under the line loses all of its occurrences on it, and words left with no
	 * lines leave mWords; the key stays in mLineMap with an empty list.
	 */
	public void clearLine(LineObject lineObject) {
		SortedArrayList<Word> words = mLineMap.get(lineObject);
		if(words != null) {
			for(Word w : words) {
				if(w.removeLine(lineObject)) {
					mWords.remove(w);
				}
			}
			words.clear();
		}
	}
	
	/**
	 * Removes the words of the target line and forgets the line.
	 */
	public void deleteLine(LineObject lineObject) {
		clearLine(lineObject);
		mLineMap.remove(lineObject);
	}
	
	/**
	 * Being a CharSequence, a Word can be handed straight to the fuzzy search as a candidate.
	 */
	public static class Word implements Comparable<Word>, CharSequence {
		private CharSequence mValue;
		private SortedArrayList<LineObject> mLines;
		private HashMap<LineObject, Integer> mOccuranceInLines;
		/**
		 * Total count across all lines, the sum of the values in mOccuranceInLines.
		 */
		private int mOccurances;
		
		public Word(CharSequence value, LineObject line) {
			mLines = new SortedArrayList<LineObject>();
			mOccurances = 0;
			mOccuranceInLines = new HashMap<>();
			mValue = value;
			addLine(line);
		}

		public CharSequence getValue() {
			return mValue;
		}
		
		public void addLine(LineObject line) {
			mLines.add(line);
			if(mOccuranceInLines.containsKey(line)) {
				mOccuranceInLines.put(line, mOccuranceInLines.get(line) + 1);
			} else {
				mOccuranceInLines.put(line, 1);
			}
			mOccurances++;
		}
		
		public boolean removeLine(LineObject line) {
			mLines.remove(line);
			if(mOccuranceInLines.containsKey(line)) {
				// All occurrences on the line are removed together, so a word seen three times on
				// it drops by three.
				mOccurances -= mOccuranceInLines.remove(line);
			}
			return !exists();
		}
		
		public boolean exists() {
			return mLines.size() != 0;
		}
		
		public int getOccurences() {
			return mOccurances;
		}

		@Override
		public int compareTo(Word w) {
			int i = compareToIgnoreCase(w.mValue);
			if(i == 0) {
				i = compareCharSequenceTo(w.mValue);
			}
			return i;
		}
		
		private int compareCharSequenceTo(CharSequence value) {
			int len1 = mValue.length();
			int len2 = value.length();
			int lim = Math.min(len1, len2);
			for (int k = 0; k < lim; k++) {
				char c1 = mValue.charAt(k);
				char c2 = value.charAt(k);
				if (c1 != c2) {
					return c1 - c2;
				}
			}
			return len1 - len2;
		}

		private int compareToIgnoreCase(CharSequence value) {
			int len1 = mValue.length();
			int len2 = value.length();
			int lim = Math.min(len1, len2);
			for (int k = 0; k < lim; k++) {
				char c1 = mValue.charAt(k);
				char c2 = value.charAt(k);
				if (c1 != c2) {
			          c1 = foldCase(c1);
			          c2 = foldCase(c2);
			          if (c1 != c2) {
			            return c1 - c2;
			          }
				}
			}
			return len1 - len2;
		}
		
	    /**
	     * ASCII letters use a fast path; other characters go through upper then lower case so that
	     * forms differing only in case fold to the same char.
	     */
	    private char foldCase(char ch) {
	        if (ch < 128) {
	          if ('A' <= ch && ch <= 'Z') {
	            return (char) (ch + ('a' - 'A'));
	          }
	          return ch;
	        }

	        return Character.toLowerCase(Character.toUpperCase(ch));
	      }

		@Override
		public int length() {
			return mValue.length();
		}

		@Override
		public char charAt(int index) {
			return mValue.charAt(index);
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			return mValue.subSequence(start, end);
		}
		
	}
}
