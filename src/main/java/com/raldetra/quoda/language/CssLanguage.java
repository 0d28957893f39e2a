package com.raldetra.quoda.language;

public class CssLanguage extends Language {

	@Override
	public String getName() {
		return "css";
	}

	@Override
	public String getLineComment() {
		return null;
	}

	@Override
	public String getBlockCommentStart() {
		return "/*";
	}

	@Override
	public String getBlockCommentEnd() {
		return "*/";
	}

	@Override
	LanguageStyler getNewStylerObject() {
		return new CssStyler();
	}

}
