/*
 * Highlights HTML by scanning the stream from its position to its end, choosing a handler from the
 * opener found at each step. Comments, CDATA, doctype and XML declarations each get one span. Tags
 * are split into brace, name, attribute and quoted-string spans and also recorded as context
 * spans, and entities get an escape span. PHP blocks and the bodies of style and script elements
 * go to the PHP, CSS and JavaScript stylers, which work on the same stream, document and span
 * lists, so this loop resumes wherever they leave the stream. Each private helper expects its
 * opener already consumed and finds the span start by stepping back over it.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.ContextSpan;
import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

public class HtmlStyler extends LanguageStyler 
{
	StringStream mSource;
	Theme mTheme;
	
	/**
	 * The loop tests openers so that longer forms win: "<!--" and "<![CDATA[" before "<!", "<?xml"
	 * and "<?php" before "<?", and "<style" and "<script" before a bare "<".
	 */
	private char[] mHTMLCommentStart = {'<','!','-','-'};
	private char[] mHTMLCdataStart = {'<','!','[','C','D','A','T','A','['};
	private char[] mHTMLDoctypeStart = {'<','!'};
	private char[] mHTMLXmlStart = {'<','?','x','m','l'};
	private char[] mHTMLPhpStart = {'<','?','p','h','p'};
	private char[] mHTMLPhpShorthandStart = {'<','?'};
	private char[] mHTMLStyleStart = {'<','s','t','y','l','e'};
	private char[] mHTMLScriptStart = {'<','s','c','r','i','p','t'};
	
	@Override
	public boolean canParseLanguage(String language) 
	{
		return (language.equalsIgnoreCase("html"));
	}

	@Override
	public void parse() 
	{
		mSource = getStream();
		mTheme = getTheme();
		
		while(!mSource.passedEndOfStream() && !isCancelled())
		{
			// Reapplied on every pass because the same stream is handed to the embedded stylers
			// below.
			mSource.setCaseSensitive(false); // HTML is not a case sensitive language
			
			if(mSource.match(mHTMLCommentStart))
				parseComment();
			else if(mSource.match(mHTMLCdataStart))
				parseCDATA();
			else if(mSource.match(mHTMLDoctypeStart))
				parseDTD();
			else if(mSource.match(mHTMLXmlStart))
				parseXMLDeclaration();
			else if(mSource.match(mHTMLPhpStart))
			{
				mSource.goBack(5); // Back to the start of the '<?php' opener
				// A fresh PHP styler is given the pattern for "?>" along with this styler's
				// stream, document and span lists, so its spans land in the same lists.
				LanguageStyler styler = LanguagesManager.getInstance().getLanguage("php").getNewStylerObject();
				if(styler != null)
				{
					styler.parse("\\?>", mSource, getDocument(), getSyntaxHighlgihtSpans(), getContextSpans());
				}
			}
			else if(mSource.match(mHTMLPhpShorthandStart))
			{
				// Steps back over the two-character "<?" so the PHP styler starts at '<'.
				mSource.goBack(2);
				LanguageStyler styler = LanguagesManager.getInstance().getLanguage("php").getNewStylerObject();
				if(styler != null)
				{
					styler.parse("\\?>", mSource, getDocument(), getSyntaxHighlgihtSpans(), getContextSpans());
				}
			}
			else if(mSource.match(mHTMLStyleStart))
			{
				// Horrible hack which effectively enables me to do backward tracking
				parseStyleTag();
			}
			else if(mSource.match(mHTMLScriptStart))
			{
				// More horrible hacks which effectively enables me to do backward tracking
				parseScriptTag();
			}
			else if(mSource.match('<'))
			{
				parseHTMLTag();
			}
			else if(mSource.match("&"))
			{
				parseEscapeCharacter();
			}
			else if(!mSource.passedEndOfStream())
				mSource.advance();
		}
		
		mSource = null;
	}
	
	private void parseHTMLTag()
	{
		// The caller already consumed '<', hence minus one.
		int tagStart = mSource.getPosition()-1;
		int currentSpanStart;
		
		// A leading '/' marks a closing tag, and the brace span is widened to cover it.
		if(mSource.match('/'))
			addSpan(mTheme.getTagBraceStyle(), mSource.getPosition()-2, mSource.getPosition()+1);
		else
			addSpan(mTheme.getTagBraceStyle(), mSource.getPosition()-1, mSource.getPosition());
		
		currentSpanStart = mSource.getPosition();
		
		while(!mSource.passedEndOfStream())
		{
			// The name ends at whitespace, '>' or '/'; that character is consumed and falls inside
			// the name span.
			char c = mSource.advance();
			if(Character.isWhitespace(c) || c == '>' || c == '/')
			{
				addSpan(mTheme.getTagNameStyle(), currentSpanStart, mSource.getPosition());
				break;
			}
			else if(mSource.passedEndOfStream())
			{
				addSpan(mTheme.getTagNameStyle(), currentSpanStart, mSource.getPosition());
			}
		}
		
		currentSpanStart = mSource.getPosition();
		
		// Text between quoted values gets the attribute style, while each quoted value, quotes
		// included, gets the string style.
		while(!mSource.passedEndOfStream() && !isCancelled())
		{
			if(mSource.peek() == '"')
			{
				addSpan(mTheme.getTagAttributeStyle(), currentSpanStart, mSource.getPosition());
				
				// The closing quote is consumed, so the string span includes it; an unclosed quote
				// runs to the end of the stream.
				int quotStart = mSource.getPosition();
				mSource.advance();
				
				while(!mSource.passedEndOfStream() && !isCancelled())
				{
					if(mSource.match('"'))
						break;
					
					if(!mSource.passedEndOfStream())
						mSource.advance();
				}
				addSpan(mTheme.getStringStyle(), quotStart, mSource.getPosition());
				currentSpanStart = mSource.getPosition();
			}
			else if(mSource.peek() == '\'')
			{
				addSpan(mTheme.getTagAttributeStyle(), currentSpanStart, mSource.getPosition());
				
				int quotStart = mSource.getPosition();
				mSource.advance();
				
				while(!mSource.passedEndOfStream() && !isCancelled())
				{
					if(mSource.match('\''))
						break;
					
					if(!mSource.passedEndOfStream())
						mSource.advance();
				}
				addSpan(mTheme.getStringStyle(), quotStart, mSource.getPosition());
				currentSpanStart = mSource.getPosition();
			}
			
			if(mSource.match("/>"))
			{
				addSpan(mTheme.getTagAttributeStyle(), currentSpanStart, mSource.getPosition()-2);
				addSpan(mTheme.getTagBraceStyle(), mSource.getPosition()-2, mSource.getPosition());
				
				// The context span covers the whole tag, from '<' through "/>".
				addContextSpan(tagStart, mSource.getPosition(), ContextSpan.TYPE_HTML_TAG);
				return;
			}
			else if(mSource.match('>'))
			{
				addSpan(mTheme.getTagAttributeStyle(), currentSpanStart, mSource.getPosition()-1);
				addSpan(mTheme.getTagBraceStyle(), mSource.getPosition()-1, mSource.getPosition());
				
				addContextSpan(tagStart, mSource.getPosition(), ContextSpan.TYPE_HTML_TAG);
				return;
			}
			else if(!mSource.passedEndOfStream())
			{
				mSource.advance();
			}
			else
			{
				// At the end of the stream the attribute span extends to one past eof().
				addSpan(mTheme.getTagAttributeStyle(), currentSpanStart, mSource.eof()+1);
			}
		}
		int tagEnd = mSource.getPosition();
		
		// When the stream ran out, the tag end is widened by one to match the attribute span end.
		if(mSource.passedEndOfStream())
			tagEnd++;
			
		addContextSpan(tagStart, tagEnd, ContextSpan.TYPE_HTML_TAG);
	}
	
	private void parseComment()
	{
		// Four characters back to include "<!--".
		int commentStart = mSource.getPosition()-4;
		
		mSource.findNext("-->");
		
		int commentEnd = mSource.getPosition();
		
		addSpan(mTheme.getCommentStyle(), commentStart, commentEnd);
	}
	
	private void parseCDATA()
	{
		// Nine characters back to include "<![CDATA[".
		int cDataStart = mSource.getPosition() - 9;
		
		mSource.findNext("]]>");
		
		int cDataEnd = mSource.getPosition();
		
		addSpan(mTheme.getUserConstStyle(), cDataStart, cDataEnd);
	}
	
	private void parseDTD()
	{
		// Two characters back for "<!"; the advance after findNext moves one more character before
		// the span end is taken.
		int dtdStart = mSource.getPosition()-2;
		
		mSource.findNext('>');
		mSource.advance();
		
		int dtdEnd = mSource.getPosition();
		
		addSpan(mTheme.getPreprocessorStyle(), dtdStart, dtdEnd);
	}
	
	private void parseXMLDeclaration()
	{
		// Five characters back to include "<?xml".
		int xmlStart = mSource.getPosition()-5;
	
		mSource.findNext('>');
		mSource.advance();
		
		int xmlEnd = mSource.getPosition();
		
		addSpan(mTheme.getPreprocessorStyle(), xmlStart, xmlEnd);
	}
	
	private void parseEscapeCharacter()
	{
		// For an entity such as "&amp;", the span runs from '&' through ';'. A non-alphanumeric
		// character before ';' ends the scan with no span.
		int escapeStart = mSource.getPosition()-1;
		// The first character after '&' is skipped without the letter-or-digit check.
		mSource.advance();
		
		while(!mSource.passedEndOfStream() && !isCancelled())
		{
			if(mSource.match(";"))
				break;
			else if(!Character.isLetterOrDigit(mSource.peek()))
				return;
			
			mSource.advance();
		}
		
		int escapeEnd = mSource.getPosition();
		
		addSpan(mTheme.getEscapeStyle(), escapeStart, escapeEnd);
	}
	
	private void parseScriptTag()
	{
		// "<script" has seven characters, so going back six leaves only '<' consumed, which is
		// what parseHTMLTag expects.
		mSource.goBack(6);
		parseHTMLTag();
		// After the tag the position is past its '>'. Going back 2 tests whether it ended in "/>":
		// a match consumes the "/>", otherwise advance(2) restores the position.
		mSource.goBack(2);
		
		// A self-closing "<script/>" has no body, so the JavaScript styler is not run.
		if(!mSource.match("/>"))
		{
			mSource.advance(2);
			LanguageStyler styler = LanguagesManager.getInstance().getLanguage("javascript").getNewStylerObject();
			if(styler != null)
			{
				// The closing-tag pattern ends in \b, so "</scripts" does not count as the end of
				// the script body.
				styler.parse("</script\\b", mSource, getDocument(), getSyntaxHighlgihtSpans(), getContextSpans());
			}
		}
	}
	
	private void parseStyleTag()
	{
		// "<style" has six characters, so going back five leaves only '<' consumed.
		mSource.goBack(5);
		parseHTMLTag();
		// Same "/>" check as in parseScriptTag.
		mSource.goBack(2);
		
		if(!mSource.match("/>"))
		{
			mSource.advance(2);
			LanguageStyler styler = LanguagesManager.getInstance().getLanguage("css").getNewStylerObject();
			if(styler != null)
			{
				styler.parse("</style\\b", mSource, getDocument(), getSyntaxHighlgihtSpans(), getContextSpans());
			}
		}
	}
}
