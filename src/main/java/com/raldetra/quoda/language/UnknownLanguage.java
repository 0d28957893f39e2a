/*
 * Language named "Unknown" that supplies nothing else: getNewStylerObject and all three comment
 * getters return null.
 */
package com.raldetra.quoda.language;

public class UnknownLanguage extends Language
{

    @Override
    public String getName()
    {
        return "Unknown";
    }

    @Override
    LanguageStyler getNewStylerObject()
    {
        return null;
    }

    @Override
    public String getLineComment()
    {
        return null;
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

}
