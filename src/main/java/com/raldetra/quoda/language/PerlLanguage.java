/*
 * Describes Perl: name perl, '#' line comments, no block comment delimiters (null), and a new
 * PerlStyler per styler request.
 */
package com.raldetra.quoda.language;

public class PerlLanguage extends Language {

	@Override
	public String getName() {
		return "perl";
	}

	@Override
	public String getLineComment() {
		return "#";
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
		return new PerlStyler();
	}

}
