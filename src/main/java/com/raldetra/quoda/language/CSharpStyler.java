/*
 * Highlights C# source: regex passes over the region from the stream position to the parse end add
 * theme spans for functions, keywords, types, constructed and declared class names, using targets,
 * preprocessor lines, operators, numbers and language constants. A character walk then styles
 * strings, character literals and comments, giving unterminated or malformed literals the invalid
 * style. The stream field is set at the start of parse and cleared at its end.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CSharpStyler extends LanguageStyler
{
	@Override
	public boolean canParseLanguage (String language)
	{
		return language.equalsIgnoreCase ("c#");
	}
		
	StringStream mSource;
	Theme mTheme;
	private char[] CStyleBlockCommentEnd = { '*', '/' };

	@Override
	public void parse ()
	{
		mSource = getStream ();		
		mTheme = getTheme ();
				
		mSource.setCaseSensitive (true);
		
		int parseEnd = getParseEnd ();
		
		Pattern pattern;
		Matcher matcher;
		
		// Function entities
		
		pattern = Pattern.compile ("\\b(?!((if|else|do|while|catch|synchronized|for|switch)\\b\\s*|@))([a-zA-Z_][a-zA-Z0-9_]+)\\s*\\(");
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    // Group 3 is the name and needs at least two characters, so "Foo(" is styled but "f("
		    // is not; the lookahead keeps if, while, catch and similar words from being styled as
		    // function names.
		    addSpan (mTheme.getFunctionStyle (), matcher.start(3), matcher.end (3));
		}
		
		pattern = Pattern.compile ("\\b(namespace|using|internal|public|protected|private|static|const|new|sealed|abstract|override|extern|unsafe|readonly|volatile|operator|event|delegate|explicit|implicit|in|set|get|new|public|protected|internal|private|abstract|sealed|static|if|else|while|for|foreach|do|return|continue|break|switch|case|default|goto|throw|try|catch|finally|lock|yield)\\b");
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    addSpan (mTheme.getKeywordStyle (), matcher.start(), matcher.end ());
		}
		
		// Type names
		
		pattern = Pattern.compile ("\\b(bool|byte|sbyte|char|decimal|double|float|int|uint|long|ulong|object|short|ushort|string|void|class|struct|enum|interface)\\b");
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    addSpan (mTheme.getTypeStyle (), matcher.start(), matcher.end ());
		}
		
		// Object class types
		
		pattern = Pattern.compile ("\\b(new)\\s*(\\w+)\\s*\\(");
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    // Group 2 is the word after new when a parenthesis follows, e.g. "List" in "new List
		    // ("; generic arguments between the name and the parenthesis prevent a match.
		    addSpan (mTheme.getClassStyle (), matcher.start(2), matcher.end (2));
		}	
		
		// Class declarations
		
		pattern = Pattern.compile ("((?:\\b(?:new|public|protected|internal|private|abstract|sealed|static)\\b\\s)*)(class)\\s+([A-Za-z_]\\w+)\\b");
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    // Any run of modifiers may precede class; group 3 is the class name, which must be at
		    // least two characters.
		    addSpan (mTheme.getClassStyle (), matcher.start(3), matcher.end (3));
		}	
		
		// Import statement using XYZ;
		
		pattern = Pattern.compile ("^\\s*(using)([^;]*;)", Pattern.MULTILINE);
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    // With MULTILINE, ^ anchors at each line start, so only using directives at the start
		    // of a line match; group 2, e.g. " System.Text;", is given the normal text style.
		    addSpan (mTheme.getNormalTextStyle (), matcher.start(2), matcher.end (2));
		}		
		
		// preprocessor statements
		
		pattern = Pattern.compile ("^\\s*(#)\\s*(if|else|elif|endif|define|undef|warning|error|line|region|endregion)\\b", Pattern.MULTILINE);
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    // The whole match, including leading whitespace and the '#', gets the preprocessor
		    // style, e.g. "#region".
		    addSpan (mTheme.getPreprocessorStyle (), matcher.start(), matcher.end ());
		}
		
		// Operators
		
		pattern = Pattern.compile ("!|\\$|%|&|\\*|\\-|\\+|~|=|<|>|\\?|\\:|\\^|\\b(new|is|checked|unchecked|typeof|sizeof|override|in|out|ref|readonly|params|stackalloc|as)\\b");
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    addSpan (mTheme.getOperatorStyle (), matcher.start(), matcher.end ());
		}
		
		// Numbers
		
		pattern = Pattern.compile ("\\b((0(x|X)[0-9a-fA-F]*)|(([0-9]+\\.?[0-9]*)|(\\.[0-9]+))((e|E)(\\+|-)?[0-9]+)?)(L|l|UL|ul|u|U|F|f|ll|LL|ull|ULL)?\\b");
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    // Same number pattern as the C++ styler, so C-style suffixes such as ll are accepted
		    // too.
		    addSpan (mTheme.getNumberStyle (), matcher.start(), matcher.end ());
		}
		
		// Constant values (true false null this base)
		
		pattern = Pattern.compile ("\\b(true|false|null|this|base)\\b");
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    addSpan (mTheme.getLangConstStyle (), matcher.start(), matcher.end ());
		}
		
		// Comments, strings and characters		

		final char STRING_START = '"';
		final char CHAR_START = '\'';
		final char BACKSLASH = '\\';						
		final char NEWLINE = '\n';						
		
		// Same walk as the C++ styler: literal branches fall through to the advance at the loop
		// end, comment branches continue.
		while (!(isCancelled () || mSource.getPosition () >= parseEnd))
		{
			mSource.peek ();									
			
			if (!(mSource.atEndOfStream () || !mSource.match (STRING_START)))
			{
				boolean syntaxError = true;
				boolean escaped = false;
				int start = mSource.getPosition () - 1;
				
				// When peek(-1) returns '@', start moves back one more character so a
				// verbatim-string prefix can fall inside the span.
				if (mSource.peek (-1) == '@')
				{
					--start;
				}
				
				while (!(isCancelled () || mSource.passedEndOfStream () ))
				{				
					if (isCancelled ()) break;
					
					// A backslash sets escaped, so the next character, even a quote, is consumed
					// as content.
					if (!escaped && mSource.match (STRING_START))
					{
						syntaxError = false;
						break;
					}
					else if (!escaped && mSource.match (BACKSLASH))
					{
						escaped = true;
					}
					else if (mSource.match (NEWLINE) || mSource.atEndOfStream ())
					{
						// An unclosed string stops at a newline or the end of the stream and is
						// styled invalid.
						break;
					}
					else
					{
						escaped = false;					
						mSource.advance ();					
					}
				}	
				
				final int end = mSource.getPosition ();				
				
				if (!syntaxError)				
					addSpan (mTheme.getStringStyle (), start, end);
				else
					addSpan (mTheme.getInvalidStyle (), start, end);
			}			
			else if (!(mSource.atEndOfStream () || !mSource.match (CHAR_START)))
			{
				boolean syntaxError = true;
				final int start = mSource.getPosition () - 1;
				int count = 0;				
				
				if (mSource.atEndOfStream ())
				{
					syntaxError = false;
				}
				else if (mSource.match (BACKSLASH))
				{
					if (mSource.match ('u'))
					{
						syntaxError = false;
						
						while (count < 4)
						{
							final char peek = mSource.peek ();
							
							if (!(Character.isDigit (peek) 
									|| peek == 'a' || peek == 'b' || peek == 'c' || peek == 'd' || peek == 'e' || peek == 'f'
									|| peek == 'A' || peek == 'B' || peek == 'C' || peek == 'D' || peek == 'E' || peek == 'F'))
							{
								syntaxError = true;
								break;
							}						
							
							if (peek == CHAR_START) 
							{ 
								syntaxError = true;
								break;
							}
							
							++count;
							mSource.advance ();
						}									
						
						if (!mSource.match (CHAR_START))
						{
							syntaxError = true;							
							
							// Unlike the C++ walk, this recovery scan does not stop at a newline;
							// it runs to the next quote or the end of the stream.
							while (!(mSource.match (CHAR_START) 
									|| mSource.atEndOfStream ()
									|| isCancelled ()))
							{
								mSource.advance ();
							}							
						}
					}
					else if (mSource.match ('U'))
					{		
						syntaxError = false;
						
						while (count < 8)
						{
							final char peek = mSource.peek ();
							
							if (!(Character.isDigit (peek) 
									|| peek == 'a' || peek == 'b' || peek == 'c' || peek == 'd' || peek == 'e' || peek == 'f'
									|| peek == 'A' || peek == 'B' || peek == 'C' || peek == 'D' || peek == 'E' || peek == 'F'))
							{
								syntaxError = true;
								break;
							}						
							
							if (peek == CHAR_START) 
							{ 
								syntaxError = true;
								break;
							}
							
							++count;
							mSource.advance ();
						}						
						
						if (!mSource.match (CHAR_START))
						{
							syntaxError = true;							
							
							while (!(mSource.match (CHAR_START)
									|| mSource.atEndOfStream ()
									|| isCancelled ()))
							{
								mSource.advance ();
							}							
						}					
					}
					else if (mSource.match ('x'))
					{	
						// \x takes up to four decimal digits; a non-digit ends the loop without an
						// error, and only the closing quote decides validity.
						syntaxError = false;
						
						while (count < 4)
						{
							final char peek = mSource.peek ();
							
							if (!(Character.isDigit (peek)))
							{
								syntaxError = false;
								break;
							}						
							
							if (peek == CHAR_START) 
							{ 
								syntaxError = true;
								break;
							}
							
							++count;
							mSource.advance ();
						}						
						
						if (!mSource.match (CHAR_START))
						{
							syntaxError = true;							
							
							while (!(mSource.match (CHAR_START) 
									|| mSource.atEndOfStream ()
									|| isCancelled ()))
							{
								mSource.advance ();
							}							
						}
					}					
					else
					{
						// Any other escape, such as \n, consumes one character and is valid only
						// if a quote follows.
						mSource.advance ();
						
						if (mSource.match (CHAR_START))
							syntaxError = false;
					}
				}
				else 
				{
					// A newline right after the opening quote leaves the literal invalid.
					if (!mSource.match (NEWLINE))
					{
						mSource.advance ();
						
						if (mSource.match (CHAR_START))
							syntaxError = false;
						else
						{							
							while (!(mSource.match (CHAR_START) 
									|| mSource.atEndOfStream ()
									|| isCancelled ()))
							{
								mSource.advance ();
							}							
						}
					}			
				}
				
				final int end = mSource.getPosition ();				
				
				if (!syntaxError)				
					addSpan (mTheme.getStringStyle (), start, end);
				else
					addSpan (mTheme.getInvalidStyle (), start, end);				
			}
			else if (mSource.match ('/'))
			{
				if (mSource.match ('*'))
				{
					if (mSource.match ('*'))
					{
						final int start = mSource.getPosition () - 3;	
						
						while (!(isCancelled () || mSource.passedEndOfStream ()))
						{
							if (mSource.match (CStyleBlockCommentEnd))
							{
								break;
							}
							else
							{
								mSource.advance ();
							}
						}
						
						final int end = mSource.getPosition ();
						
						addSpan (mTheme.getCommentStyle (), start, end);
						// continue skips the advance at the loop end, because the comment scan
						// already moved past the comment.
						continue;
					}
					else
					{
						final int start = mSource.getPosition () - 2;	
						
						while (!(isCancelled () || mSource.passedEndOfStream ()))
						{
							if (mSource.match (CStyleBlockCommentEnd))
							{
								break;
							}
							else
							{
								mSource.advance ();
							}
						}
						
						final int end = mSource.getPosition ();			

						addSpan (mTheme.getCommentStyle (), start, end);
						continue;
					}
				}
				else if (mSource.match ('/'))
				{
					// Line comment: starts at the two slashes and stops at the first newline or
					// past the end of the stream.
					final int start = mSource.getPosition () - 2;	
					
					while (!(isCancelled () || mSource.passedEndOfStream ()))
					{
						if (mSource.match (NEWLINE))
						{
							break;
						}
						else
						{
							mSource.advance ();
						}
					}
					
					final int end = mSource.getPosition ();					
					
					addSpan (mTheme.getCommentStyle (), start, end);
					continue;
				}								
			}
			
			// Reached for literals and for any character that starts nothing, moving the walk one
			// character forward.
			mSource.advance ();
		}
		
		// Dropping the reference means the stream is held only while parse runs.
		mSource = null;		
	}
}
