/*
 * Describes Python to the editor: name "python", '#' line comments, null for both block comment
 * delimiters, and a new PythonStyler on each getNewStylerObject call.
 */
package com.raldetra.quoda.language;

public class PythonLanguage extends Language {
    public PythonLanguage() { }

    @Override
    public String getName() {
        return "python";
    }

    @Override
    public String getLineComment() {
        return "#";
    }

    @Override
    public String getBlockCommentStart() {
        return null;
    }

    @Override
    public String getBlockCommentEnd() {
        return null;
    }

    @Override
    LanguageStyler getNewStylerObject() {
        return new PythonStyler();
    }
}
