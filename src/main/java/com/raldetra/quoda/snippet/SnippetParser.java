package com.raldetra.quoda.snippet;

import com.raldetra.quoda.document.Document;

import java.util.ArrayList;

/**
 * Turns snippet content in the TextMate form into a tree of Tabstops. Read are $n, ${n},
 * ${n:placeholder} (nestable), ${n|a,b,c|} (choices), ${n:/upcase}, ${n:/downcase},
 * ${n:/capitalize}, ${n:/uncapitalize} and the escapes \$, \} and \\. A stop number seen again
 * is a mirror: the same Tabstop instance is placed again. Every line break of the content is
 * followed by the indentation of the line the snippet goes into.
 */
public class SnippetParser {

	private String mContent;
	private String mIndentation;
	private int mPos;
	private Tabstop mRoot;
	/** Case mirrors, built once the whole tree exists: parent, part index, stop number, kind. */
	private ArrayList<Object[]> mCaseMirrors = new ArrayList<Object[]>();

	public SnippetParser(String content, String performedIndentation, Document document) {
		mContent = (content == null) ? "" : content;
		mIndentation = (performedIndentation == null) ? "" : performedIndentation;
	}

	public Tabstop parse() {
		mPos = 0;
		mRoot = new Tabstop(null);
		parseInto(mRoot, false);

		for (Object[] m : mCaseMirrors) {
			Tabstop parent = (Tabstop) m[0];
			int index = (Integer) m[1];
			int stop = (Integer) m[2];
			String kind = (String) m[3];
			if (mRoot.getTabStop(stop) == null) {
				continue; // no such stop: the mirror stays empty text
			}
			Tabstop mirror;
			if (kind.equals("upcase")) {
				mirror = new UppercaseSnippet(mRoot, stop);
			} else if (kind.equals("downcase")) {
				mirror = new LowercaseSnippet(mRoot, stop);
			} else if (kind.equals("capitalize")) {
				mirror = new UppercaseStartSnippet(mRoot, stop);
			} else {
				mirror = new LowercaseStartSnippet(mRoot, stop);
			}
			parent.getParts().set(index, mirror);
		}
		return mRoot;
	}

	/**
	 * Reads parts into stop until the end of the content, or, inside a placeholder, until its
	 * closing brace (which is consumed).
	 */
	private void parseInto(Tabstop stop, boolean inPlaceholder) {
		StringBuilder text = new StringBuilder();
		while (mPos < mContent.length()) {
			char c = mContent.charAt(mPos);
			if (c == '\\' && mPos + 1 < mContent.length() && "$}\\".indexOf(mContent.charAt(mPos + 1)) >= 0) {
				text.append(mContent.charAt(mPos + 1));
				mPos += 2;
			} else if (c == '}' && inPlaceholder) {
				mPos++;
				break;
			} else if (c == '$' && startsStop()) {
				flush(stop, text);
				parseStop(stop);
			} else {
				text.append(c);
				if (c == '\n') {
					text.append(mIndentation);
				}
				mPos++;
			}
		}
		flush(stop, text);
	}

	/** True at "$n" or "${n". */
	private boolean startsStop() {
		int p = mPos + 1;
		if (p < mContent.length() && mContent.charAt(p) == '{') {
			p++;
		}
		return p < mContent.length() && Character.isDigit(mContent.charAt(p));
	}

	private void parseStop(Tabstop parent) {
		mPos++; // '$'
		boolean braced = mContent.charAt(mPos) == '{';
		if (braced) {
			mPos++;
		}
		int numberStart = mPos;
		while (mPos < mContent.length() && Character.isDigit(mContent.charAt(mPos))) {
			mPos++;
		}
		int index = Integer.parseInt(mContent.substring(numberStart, mPos));
		Tabstop existing = mRoot.getTabStop(index);

		if (!braced) {
			addStop(parent, existing, index);
			return;
		}

		char next = (mPos < mContent.length()) ? mContent.charAt(mPos) : '}';
		if (next == ':' && mContent.startsWith(":/", mPos)) {
			int close = mContent.indexOf('}', mPos);
			if (close < 0) {
				close = mContent.length();
			}
			String kind = mContent.substring(mPos + 2, close);
			mPos = Math.min(close + 1, mContent.length());
			if (kind.equals("upcase") || kind.equals("downcase") || kind.equals("capitalize") || kind.equals("uncapitalize")) {
				parent.addPart("");
				mCaseMirrors.add(new Object[] {parent, parent.getParts().size() - 1, index, kind});
			} else {
				addStop(parent, existing, index);
			}
		} else if (next == ':') {
			mPos++;
			Tabstop stop = new Tabstop(mRoot);
			stop.setTabIndex(index);
			parseInto(stop, true);
			if (existing == null) {
				parent.addPart(stop);
			} else {
				// A placeholder given after a bare mirror of the same stop becomes its text.
				if (existing.getParts().isEmpty()) {
					existing.getParts().addAll(stop.getParts());
				}
				parent.addPart(existing);
			}
		} else if (next == '|') {
			mPos++;
			ArrayList<String> choices = new ArrayList<String>();
			StringBuilder choice = new StringBuilder();
			while (mPos < mContent.length()) {
				char c = mContent.charAt(mPos++);
				if (c == '\\' && mPos < mContent.length()) {
					choice.append(mContent.charAt(mPos++));
				} else if (c == ',') {
					choices.add(choice.toString());
					choice.setLength(0);
				} else if (c == '|') {
					break;
				} else {
					choice.append(c);
				}
			}
			choices.add(choice.toString());
			if (mPos < mContent.length() && mContent.charAt(mPos) == '}') {
				mPos++;
			}
			if (existing == null) {
				Tabstop stop = new Tabstop(mRoot);
				stop.setTabIndex(index);
				stop.setCodeCompletions(choices);
				parent.addPart(stop);
			} else {
				parent.addPart(existing);
			}
		} else {
			if (next == '}') {
				mPos++;
			}
			addStop(parent, existing, index);
		}
	}

	private void addStop(Tabstop parent, Tabstop existing, int index) {
		if (existing == null) {
			existing = new Tabstop(mRoot);
			existing.setTabIndex(index);
		}
		parent.addPart(existing);
	}

	private void flush(Tabstop stop, StringBuilder text) {
		if (text.length() > 0) {
			stop.addPart(text.toString());
			text.setLength(0);
		}
	}
}
