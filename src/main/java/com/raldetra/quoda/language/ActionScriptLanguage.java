package com.raldetra.quoda.language;

public class ActionScriptLanguage extends Language {

	@Override
	public String getName() {
		return "actionscript";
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
		return new ActionScriptStyler();
	}

}
