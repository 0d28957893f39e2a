/*
 * Describes bash shell scripts: # line comments, null for both block comment markers, and a new
 * ShellBashStyler each time a styler is requested.
 */
package com.raldetra.quoda.language;

public class ShellBashLanguage extends Language
{

    @Override
    public String getName()
    {
        return "shell script (bash)";
    }

    @Override
    public String getLineComment()
    {
        return "#";
    }

    @Override
    public String getBlockCommentStart()
    {
        return null;
    }

    @Override
    public String getBlockCommentEnd()
    {
        return null;
    }

    @Override
    LanguageStyler getNewStylerObject()
    {
        return new ShellBashStyler();
    }

}
