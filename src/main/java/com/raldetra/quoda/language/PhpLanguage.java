package com.raldetra.quoda.language;

public class PhpLanguage extends Language {

	@Override
	public String getName() {
		return "php";
	}

	@Override
	public String getLineComment() {
		return "//";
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
		return new PhpStyler();
	}

}
