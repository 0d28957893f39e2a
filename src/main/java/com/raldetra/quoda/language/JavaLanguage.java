package com.raldetra.quoda.language;

public class JavaLanguage extends Language {

	@Override
	public String getName() {
		return "java";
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
		return new JavaStyler();
	}

}
