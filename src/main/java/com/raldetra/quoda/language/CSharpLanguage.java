package com.raldetra.quoda.language;

public class CSharpLanguage extends Language {

	@Override
	public String getName() {
		return "c#";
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
		return new CSharpStyler();
	}

}
