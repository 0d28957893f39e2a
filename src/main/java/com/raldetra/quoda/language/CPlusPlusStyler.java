/*
 * Highlights C++ source by adding theme spans over the text from the stream's current position to
 * the parse end. parse first runs regex passes over that region for functions, class names,
 * keywords, directives, types, prefixed variables, operators, includes, numbers and language
 * constants. It then walks the stream character by character to style string and character
 * literals and comments, giving unterminated or malformed literals the invalid style. The stream
 * and theme are fetched at the start of parse, and the stream field is cleared at its end.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CPlusPlusStyler extends LanguageStyler
{
	@Override
	public boolean canParseLanguage (String language)
	{
		// Comparison ignores case, so "C++" and "c++" select this styler, while a name such as
		// "cpp" does not.
		return language.equalsIgnoreCase ("c++");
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
			
		// Function entities
		
		Pattern pattern;
		Matcher matcher;
		
		// Matches a name, or a chain of names joined by ::, followed by optional whitespace and an
		// opening parenthesis; the lookahead keeps words such as if, while or sizeof from counting
		// when a parenthesis follows, and (?!NS) rejects names starting with NS. For "std::max (a,
		// b)" group 1 is "std::max".
		pattern = Pattern.compile ("(\\b(?!(new|friend|explicit|virtual|while|for|do|if|else|switch|sizeof|alignof|Alignof|type|catch|enumerate|return|r?iterate)\\s*\\()(?:(?!NS)[A-Za-z_][A-Za-z0-9_]*+\\b|::)++)\\s*(\\()");
		
		matcher = pattern.matcher(mSource.getText());
		// The matcher sees the whole text but the region limits the search to the stream position
		// up to parseEnd, so start and end are offsets into the full text, which is what addSpan
		// takes.
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    // Only group 1 is styled, so the whitespace and the parenthesis stay unstyled.
		    addSpan (mTheme.getFunctionStyle (), matcher.start(1), matcher.end (1));
		}
		
		// Classes
		
		pattern = Pattern.compile ("\\b(class|struct)\\s+([_A-Za-z][_A-Za-z0-9]*\\b)");
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    // Group 2 is the declared name, e.g. "Point" in "struct Point {"; the class or struct
		    // word itself is styled by the type pass.
		    addSpan (mTheme.getClassStyle (), matcher.start(2), matcher.end (2));
		}
		
		// Keywords
		
		pattern = Pattern.compile ("\\b(namespace|export|mutable|typename|break|case|continue|default|define|do|else|for|goto|if|_Pragma|return|switch|while|const|extern|register|restrict|static|volatile|inline|private:|protected:|public:|catch|operator|try|throw|using|delete|new|this)\\b");
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    // Access specifiers are listed with their colon, so "public:" is one keyword span and
		    // a bare "public" is not styled here.
		    addSpan (mTheme.getKeywordStyle (), matcher.start(), matcher.end ());
		}
		
		// Directives
		
		pattern = Pattern.compile ("#\\s*(define(d)?|e(rror|l(if|se))|i(f|fdef|fndef)|line|pragma|undef|warning)\\b");
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    // The span runs from '#' through the directive word with optional whitespace between,
		    // as in "#  ifdef"; #include and #import are handled by a later pass.
		    addSpan (mTheme.getPreprocessorStyle (), matcher.start(), matcher.end ());
		}
		
		// Types
		
		pattern = Pattern.compile ("\\b(class|wchar_t|template|asm|__asm__|auto|bool|_Bool|char|_Complex|double|enum|float|_Imaginary|int|long|s(hort|igned|truct)|typedef|un(ion|signed)|void|u_(char|short|int|long|quad_t)|u(short|int)|((quad|qaddr|caddr|daddr|dev|fixpt|blkcnt|blksize|gid|in_addr|in_port|ino|key|mMode|nlink|id|pid|off|segsz|swblk|uid|id|clock|size|ssize|time|useconds|suseconds|pthread_attr|pthread_cond|pthread_condattr|pthread_mutex|pthread_mutexattr|pthread_once|pthread_rwlock|pthread_rwlockattr|pthread|pthread_key|int8|int16|int32|int64|uint8|uint16|uint32|uint64|int_least8|int_least16|int_least32|int_least64|uint_least8|uint_least16|uint_least32|uint_least64|int_fast8|int_fast16|int_fast32|int_fast64|uint_fast8|uint_fast16|uint_fast32|uint_fast64|intptr|uintptr|intmax|intmax|uintmax|uintmax)_t)|AbsoluteTime|B(oolean|yt(e|eCount|eOffset|ePtr))|Co(mpTimeValue|nst(LogicalAddress|StrFileNameParam|StringPtr))|Duration|Fixe(d|dPtr)|Float(3(2|2Point)|64|80|96)|FourCharCode|Frac(t|tPtr)|Handle|ItemCount|LogicalAddress|O(ptionBits|S(Err|Status|Type|TypePtr))|P(hysicalAddress|roc(essSerialNumbe(r|rPtr)|Handle)|tr)|ResTyp(e|ePtr)|ShortFixe(d|dPtr)|S(ignedByte|Int(16|32|64|8)|ize|tr(FileName|(Handle|Ptr)))|Time(Base|Record|Scale|Value|Value64)|U(Int(16|32|64|8)|ni(Cha(r|rCount|rCountPtr|rPtr)|codeScalarValue|(versalPro(cHandle|cPtr))|nsigne(dFixed|dFixedPtr|dWide)|TF(16Char|32Char|8Char))))\\b");
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    addSpan (mTheme.getTypeStyle (), matcher.start(), matcher.end ());
		}
		
		// Constants
		
		pattern = Pattern.compile ("\\bk[A-Z]\\w*\\b");
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
		
		// Variables
		
		pattern = Pattern.compile ("\\b(f|m)[A-Z]\\w*\\b");
		
		matcher = pattern.matcher(mSource.getText());
		// Names starting with f or m followed by an uppercase letter, such as mTheme or fCount,
		// get the variable style; "max" does not match because its second letter is lowercase.
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    addSpan (mTheme.getVariableStyle (), matcher.start(), matcher.end ());
		}
		
		// Operators
		
		pattern = Pattern.compile ("!|\\$|%|&|\\*|\\-|\\+|~|=|<|>|\\?|\\:|\\^|\\b(sizeof|alignof|Alignof|type|not|and|or|xor|not_eq|and_eq|or_eq|xor_eq|compl|bitand|bitor|const_cast|dynamic_cast|reinterpret_cast|static_cast)\\b");
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    // Each symbol character is its own match, so "+=" yields two one-character spans; word
		    // operators such as static_cast match only as whole words.
		    addSpan (mTheme.getOperatorStyle (), matcher.start(), matcher.end ());
		}
		
		// Import / include libraries
		
		pattern = Pattern.compile ("(#\\s*(import|include))\\s+((<[^>\n]*>)|(\"[^\"\n]*\"))?");
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    // Group 1 covers the directive, e.g. "#include", and group 3 the path with its
		    // delimiters, e.g. "<vector>"; a path may not cross a newline.
		    addSpan (mTheme.getPreprocessorStyle (), matcher.start(1), matcher.end (1));
		    addSpan (mTheme.getClassStyle (), matcher.start(3), matcher.end (3));
		}
		
		// Numbers
		
		pattern = Pattern.compile ("\\b((0(x|X)[0-9a-fA-F]*)|(([0-9]+\\.?[0-9]*)|(\\.[0-9]+))((e|E)(\\+|-)?[0-9]+)?)(L|l|UL|ul|u|U|F|f|ll|LL|ull|ULL)?\\b");
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    // Accepts hex such as 0x1F, decimals with optional fraction and exponent such as
		    // 3.14e-2, and an optional suffix such as f or UL.
		    addSpan (mTheme.getNumberStyle (), matcher.start(), matcher.end ());
		}
		
		// Language constants
		
		pattern = Pattern.compile ("\\b(NULL|true|false|TRUE|FALSE)\\b");
		
		matcher = pattern.matcher(mSource.getText());
		matcher.region (mSource.getPosition (), parseEnd);
				
		while (matcher.find())
		{
		    addSpan (mTheme.getLangConstStyle (), matcher.start(), matcher.end ());
		}
										

		final char STRING_START = '"';
		final char CHAR_START = '\'';
		final char BACKSLASH = '\\';						
		final char NEWLINE = '\n';						
		
		// Each pass looks at the current character; literal branches fall through to the advance
		// at the loop end, while comment branches continue directly because their scan has already
		// moved past the comment.
		while (!(isCancelled () || mSource.getPosition () >= parseEnd))
		{
			mSource.peek ();									
			
			// Reads as: not at end and the current character is a quote; match consumes the quote
			// when it succeeds, which is why start is the position minus one.
			if (!(mSource.atEndOfStream () || !mSource.match (STRING_START)))
			{
				boolean syntaxError = true;
				boolean escaped = false;
				final int start = mSource.getPosition () - 1;
				
				while (!(isCancelled () || mSource.passedEndOfStream () ))
				{				
					if (isCancelled ()) break;
					
					// After a backslash, escaped is true, so a following quote fails the first two
					// tests and is consumed by the last branch; in "a\"b" the inner quote does not
					// close the string.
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
						// A newline or the end of the stream before a closing quote leaves
						// syntaxError true, so the span gets the invalid style.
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
					// A quote that is the last character in the stream gets the string style
					// rather than the invalid one.
					syntaxError = false;
				}
				else if (mSource.match (BACKSLASH))
				{
					if (mSource.match ('x'))
					{	
						syntaxError = false;
						
						while (count < 4)
						{
							final char peek = mSource.peek ();
							
							if (peek == CHAR_START) break;
							
							if (!(Character.isDigit (peek) 
									|| peek == 'a' || peek == 'b' || peek == 'c' || peek == 'd' || peek == 'e' || peek == 'f'
									|| peek == 'A' || peek == 'B' || peek == 'C' || peek == 'D' || peek == 'E' || peek == 'F'
									|| peek == CHAR_START))
							{
								syntaxError = true;
								break;
							}						
							
							++count;
							mSource.advance ();
						}									
						
						// Without a closing quote after the hex digits the literal is invalid, and
						// the scan skips to the next quote, newline or end so the whole bad run
						// shares one span.
						if (!mSource.match (CHAR_START))
						{
							syntaxError = true;							
							
							while (!(mSource.match (CHAR_START) 
									|| mSource.match (NEWLINE)
									|| mSource.atEndOfStream ()
									|| isCancelled ()))
							{
								mSource.advance ();
							}							
						}
					}
					else if (Character.isDigit (mSource.peek ()))
					{		
						syntaxError = false;
						
						while (count < 4)
						{
							final char peek = mSource.peek ();
							
							if (peek == CHAR_START) break;
							
							if (!(Character.isDigit (mSource.peek ())))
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
									|| mSource.match (NEWLINE)
									|| mSource.atEndOfStream ()
									|| isCancelled ()))
							{
								mSource.advance ();
							}							
						}					
						else
						{			
							mSource.advance ();
							
							if (mSource.match (CHAR_START))
								syntaxError = false;
						}
					}
					else
					{
						if (!mSource.match (NEWLINE))
						{
							mSource.advance ();
							
							if (mSource.match (CHAR_START))
								syntaxError = false;
							else
							{								
								while (!(mSource.match (CHAR_START) 
										|| mSource.match (NEWLINE)
										|| mSource.atEndOfStream ()
										|| isCancelled ()))
								{
									mSource.advance ();
								}							
							}
						}		
					}
				}
				else 
				{
					// For 'a' the body character is consumed and the closing quote matched, giving
					// a valid three-character span; for 'ab' the second character fails the quote
					// test and the scan runs on to the next quote, newline or end, styling the run
					// as invalid.
					if (!mSource.match (NEWLINE))
					{
						mSource.advance ();
						
						if (mSource.match (CHAR_START))
							syntaxError = false;
						else
						{							
							while (!(mSource.match (CHAR_START) 
									|| mSource.match (NEWLINE)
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
			
			mSource.advance ();
		}
		
		mSource = null;		
	}
}
