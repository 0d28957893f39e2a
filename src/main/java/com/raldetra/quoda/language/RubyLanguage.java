/*
 * Describes Ruby to the editor: name "ruby", '#' line comments, "=begin" and "=end" as block
 * comment delimiters, and a new RubyStyler on each getNewStylerObject call.
 */
package com.raldetra.quoda.language;

public class RubyLanguage extends Language {
    public RubyLanguage() { }

    @Override
    public String getName() {
        return "ruby";
    }

    @Override
    public String getLineComment() {
        return "#";
    }

    @Override
    public String getBlockCommentStart() {
        return "=begin";
    }

    @Override
    public String getBlockCommentEnd() {
        return "=end";
    }

    @Override
    LanguageStyler getNewStylerObject() {
        return new RubyStyler();
    }
}
