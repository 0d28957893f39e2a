package com.raldetra.quoda.language;

public class ObjectiveCLanguage extends Language {

	@Override
	public String getName() {
		return "objective-c";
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
		return new ObjectiveCStyler();
	}

}
