package com.raldetra.quoda.language;

public class JavaScriptLanguage extends Language {

	@Override
	public String getName() {
		return "javascript";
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
		return new JavaScriptStyler();
	}

}
