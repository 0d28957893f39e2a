/*
 * Describes Markdown: name "markdown", no line comment (null), "<!--" and "-->" as block comment
 * markers, and a MarkdownStyler for highlighting.
 */
package com.raldetra.quoda.language;

public class MarkdownLanguage extends Language {

	@Override
	public String getName() {
		return "markdown";
	}

	@Override
	LanguageStyler getNewStylerObject() {
		return new MarkdownStyler();
	}

	@Override
	public String getLineComment() {
		return null;
	}

	@Override
	public String getBlockCommentStart() {
		return "<!--";
	}

	@Override
	public String getBlockCommentEnd() {
		return "-->";
	}

}
