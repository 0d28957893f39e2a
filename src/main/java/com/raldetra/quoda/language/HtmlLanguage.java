/*
 * Describes HTML to the editor: its name, an HtmlStyler for highlighting, and "<!--" / "-->" block
 * comments with no line-comment form.
 */
package com.raldetra.quoda.language;

public class HtmlLanguage extends Language
{

	@Override
	public String getName() 
	{
		return "html";
	}

	@Override
	public LanguageStyler getNewStylerObject() 
	{
		return new HtmlStyler();
	}

	@Override
	public String getLineComment() 
	{
		return null;
	}

	@Override
	public String getBlockCommentStart()
	{
		return "<!--";
	}

	@Override
	public String getBlockCommentEnd() 
	{
		return "-->";
	}

}
