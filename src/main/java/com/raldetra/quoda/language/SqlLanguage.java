package com.raldetra.quoda.language;

public class SqlLanguage extends Language {

	@Override
	public String getName() {
		return "sql";
	}

	@Override
	public String getLineComment() {
		return "--";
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
		return new SqlStyler();
	}

}
