/*
 * Describes Lua: name "lua", "--" line comments, "--[[" and "--]]" block comment markers, and a
 * LuaStyler for highlighting.
 */
package com.raldetra.quoda.language;

public class LuaLanguage extends Language {

	@Override
	public String getName() {
		return "lua";
	}

	@Override
	public String getLineComment() {
		return "--";
	}

	@Override
	public String getBlockCommentStart() {
		return "--[[";
	}

	@Override
	public String getBlockCommentEnd() {
		return "--]]";
	}

	@Override
	LanguageStyler getNewStylerObject() {
		return new LuaStyler();
	}

}
