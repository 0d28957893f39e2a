/*
 * Describes Lisp: name "lisp", ";" line comments, no block comment markers (null), and a
 * LispStyler for highlighting.
 */
package com.raldetra.quoda.language;

public class LispLanguage extends Language {

	@Override
	public String getName() {
		return "lisp";
	}

	@Override
	public String getLineComment() {
		return ";";
	}

	@Override
	public String getBlockCommentStart() {
		return null;
	}

	@Override
	public String getBlockCommentEnd() {
		return null;
	}

	@Override
	LanguageStyler getNewStylerObject() {
		return new LispStyler();
	}

}
