/*
 * Describes Haskell to the editor: name "haskell", -- line comments, {- -} block comments, and a
 * new HaskellStyler on each request.
 */
package com.raldetra.quoda.language;

public class HaskellLanguage extends Language {

	@Override
	public String getName() {
		return "haskell";
	}

	@Override
	public String getLineComment() {
		return "--";
	}

	@Override
	public String getBlockCommentStart() {
		return "{-";
	}

	@Override
	public String getBlockCommentEnd() {
		return "-}";
	}

	@Override
	LanguageStyler getNewStylerObject() {
		return new HaskellStyler();
	}

}
