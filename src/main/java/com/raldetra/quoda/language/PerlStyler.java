/*
 * Colours Perl source by adding themed spans over the stream's text, from the stream's current
 * position up to getParseEnd(). It runs in two phases. First, a series of regex passes styles sub
 * names, packages, operators, built-in names, calls, variables, sub keywords, numbers, special
 * constants, keywords and POD blocks; these passes read the stream position but do not move it.
 * Second, a character scan advances the stream and adds spans for # comments, POD, quoted strings,
 * regex literals and q-style operators. During the scan, a regexPossible flag decides whether a
 * '/' opens a regex.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PerlStyler extends LanguageStyler
{
	/**
	 * Holds the stream only while parse() runs; it is set to null when parse() finishes.
	 */
	private StringStream mSource;
	private Theme mTheme;
	
	@Override
	public boolean canParseLanguage(String language) { return language.equalsIgnoreCase("perl"); }

	@Override
	public void parse() 
	{
		// Stream and theme are fetched fresh on every parse call, so each call styles whatever the
		// base class currently holds.
		mSource = getStream();
		mTheme = getTheme();
		mSource.setCaseSensitive(true);
		
		// This end bounds both the region of every regex pass and the character scan loop below.
		int parseEnd = getParseEnd();
		
		// Functions
		Pattern reg = Pattern.compile("(sub)\\s"  // keyword
        							+ "+([-a-zA-Z0-9_]+)" // function name
        							+ "\\s*(\\()?");
		// The matcher searches the whole text but is limited to a region. With "sub foo (" only
		// group 2, "foo", gets function style; the name may also contain hyphens.
		Matcher matcher = reg.matcher(mSource.getText());
		// Anchoring bounds are the Matcher default, so ^ in the POD pattern also matches at the
		// region start.
		matcher.region(mSource.getPosition(), parseEnd);
		
		while(matcher.find())
		{
			addSpan(mTheme.getFunctionStyle(), matcher.start(2), matcher.end(2));
		}
	    
	    // Packages
	    reg = Pattern.compile("(package)\\s+(\\S+)[^;]*;");
	    matcher = reg.matcher(mSource.getText());
	    matcher.region(mSource.getPosition(), parseEnd);
	    
	    while(matcher.find())
	    {
	    	// For "package Foo::Bar;" the greedy \S+ first takes "Foo::Bar;" and then backs off
	    	// one character so the final ';' can match. That leaves "package" as keyword and
	    	// "Foo::Bar" as class.
	    	addSpan(mTheme.getKeywordStyle(), matcher.start(1), matcher.end(1));
	    	addSpan(mTheme.getClassStyle(), matcher.start(2), matcher.end(2));
	    }

	    // Operators
	    reg = Pattern.compile("!|\\||%|&|\\*|\\-|\\+"
	    		+ "|~|=|<|>|\\?|\\:|\\^|~|(\\b(and|or|xor|as)\\b)");
	                      
	    // Single operator characters are styled one per match, and the words and, or, xor and as
	    // only as whole words.
	    matcher = reg.matcher(mSource.getText());
	    matcher.region(mSource.getPosition(), parseEnd);
	    
	    while(matcher.find())
		{
			addSpan(mTheme.getOperatorStyle(), matcher.start(), matcher.end());
		}
	    
	    // Standard functions
	    reg = Pattern.compile("\\b(ARGV|DATA|ENV|SIG|STDERR|STDIN"
	                      + "|STDOUT|atan2|bind|binmode|bless|caller|chdir|chmod|chomp|chop|chown"
	                      + "|chr|chroot|close|closedir|cmp|connect|cos|crypt|dbmclose|dbmopen"
	                      + "|defined|delete|dump|each|endgrent|endhostent|endnetent|endprotoent"
	                      + "|endpwent|endservent|eof|eq|eval|exec|exists|exp|fcntl|fileno|flock|fork"
	                      + "|format|formline|ge|getc|getgrent|getgrgid|getgrnam|gethostbyaddr"
	                      + "|gethostbyname|gethostent|getlogin|getnetbyaddr|getnetbyname"
	                      + "|getnetent|getpeername|getpgrp|getppid|getpriority|getprotobyname"
	                      + "|getprotobynumber|getprotoent|getpwent|getpwnam|getpwuid|getservbyname"
	                      + "|getservbyport|getservent|getsockname|getsockopt|glob|gmtime"
	                      + "|grep|gt|hex|import|index|int|ioctl|join|keys|kill|lc|lcfirst"
	                      + "|le|length|link|listen|local|localtime|log|lstat|lt|m|map|mkdir|msgctl"
	                      + "|msgget|msgrcv|msgsnd|ne|no|oct|open|opendir|ord|pack|pipe|pop|pos|print"
	                      + "|printf|push|q|qq|quotemeta|qw|qx|rand|read|readdir|readlink|recv|ref"
	                      + "|rename|reset|reverse|rewinddir|rindex|rmdir|s|scalar|seek|seekdir"
	                      + "|semctl|semget|semop|send|setgrent|sethostent|setnetent|setpgrp"
	                      + "|setpriority|setprotoent|setpwent|setservent|setsockopt|shift"
	                      + "|shmctl|shmget|shmread|shmwrite|shutdown|sin|sleep|socket|socketpair"
	                      + "|sort|splice|split|sprintf|sqrt|srand|stat|study|substr|symlink"
	                      + "|syscall|sysopen|sysread|system|syswrite|tell|telldir|tie|tied|time"
	                      + "|times|tr|truncate|uc|ucfirst|umask|undef|unlink|unpack|unshift|untie"
	                      + "|utime|values|vec|waitpid|wantarray|warn|write|y|q|qw|qq|qx)\\b");
	                      
	    // The list includes single letters such as m, s, q and y, so a lone word like "s" between
	    // word boundaries also gets function style.
	    matcher = reg.matcher(mSource.getText());
	    matcher.region(mSource.getPosition(), parseEnd);
	    
	    while(matcher.find())
		{
			addSpan(mTheme.getFunctionStyle(), matcher.start(), matcher.end());
		}
	    
	    // Calls
	    reg = Pattern.compile("\\b([a-zA-Z_][a-zA-Z0-9_]+)\\s*\\(");
	    
	    // The name needs at least two characters, so "f(" is not matched while "foo (" styles
	    // "foo".
	    matcher = reg.matcher(mSource.getText());
	    matcher.region(mSource.getPosition(), parseEnd);
	    
	    while(matcher.find())
		{
			addSpan(mTheme.getFunctionStyle(), matcher.start(1), matcher.end(1));
		}
	    
	    // Variables
	    reg = Pattern.compile("[$@%](#)?[a-zA-Z0-9_]+\\b");
	    // Covers $scalar, @array and %hash, plus the $#array form through the optional '#'.
	    matcher = reg.matcher(mSource.getText());
	    matcher.region(mSource.getPosition(), parseEnd);
	    
	    while(matcher.find())
		{
			addSpan(mTheme.getVariableStyle(), matcher.start(), matcher.end());
		}
	    
	    // Subroutines
	    reg = Pattern.compile("\\b(sub)\\b");
	    // Every standalone "sub" is restyled here after the function-name pass above.
	    matcher = reg.matcher(mSource.getText());
	    matcher.region(mSource.getPosition(), parseEnd);
	    
	    while(matcher.find())
		{
			addSpan(mTheme.getTypeStyle(), matcher.start(), matcher.end());
		}
	    
	    // Numbers
	    reg = Pattern.compile("[^\\.](\\b(((0(x|X)[0-9a-fA-F]*)|(([0-9]+\\.?[0-9]*)|([^\\w0-9_]\\.[0-9]+))((e|E)(\\+|-)?[0-9]+)?)([bB][01]+)?)\\b)");
	    
	    // Group 1 is the number; the preceding non-dot character is consumed but left out of the
	    // span. For " 0x1F" only "0x1F" is styled, and "3.14e-2" matches as one number.
	    matcher = reg.matcher(mSource.getText());
	    matcher.region(mSource.getPosition(), parseEnd);
	    
	    while(matcher.find())
		{
			addSpan(mTheme.getNumberStyle(), matcher.start(1), matcher.end(1));
		}
	    
	    // Special constants
	    reg = Pattern.compile("\\b__(FILE|LINE|PACKAGE|SUB|END|DATA|END)__\\b");
	    matcher = reg.matcher(mSource.getText());
	    matcher.region(mSource.getPosition(), parseEnd);
	    
	    while(matcher.find())
		{
			addSpan(mTheme.getLangConstStyle(), matcher.start(), matcher.end());
		}
	    
	    // Keywords
	    reg = Pattern.compile("\\b(my|our|local|continue|die|do|else|elsif|exit|for"
	    		+ "|foreach|goto|if|last|next|redo|return|select|unless|until|wait|while"
	    		+ "|switch|case|require|use|eval)\\b");
	    matcher = reg.matcher(mSource.getText());
	    matcher.region(mSource.getPosition(), parseEnd);
	    
		while(matcher.find())
		{
			addSpan(mTheme.getKeywordStyle(), matcher.start(), matcher.end());
		}
	    
	    // POD
	    reg = Pattern.compile("^=.+?^=cut\\b", Pattern.MULTILINE | Pattern.DOTALL);
	    // MULTILINE lets ^ match at each line start, DOTALL lets . cross lines, and the lazy .+?
	    // stops at the first line starting with "=cut".
	    matcher = reg.matcher(mSource.getText());
	    matcher.region(mSource.getPosition(), parseEnd);
	    
	    while(matcher.find())
		{
			addSpan(mTheme.getCommentStyle(), matcher.start(), matcher.end());
		}
	    
	    // Starts false, so a '/' before any qualifying character is not read as a regex.
	    boolean regexPossible = false;
	    
	    // Each branch either ends in continue or falls through to the single advance at the bottom
	    // of the loop.
	    while(!isCancelled() && mSource.getPosition() < parseEnd)
	    {
		    // Peeked before any match call, so c is the character at the loop position; the later
		    // branches test it.
		    char c = mSource.peek();
	    	
	    	// After match has consumed '#', peek(-2) is the character before it. So "$#list" is
	    	// not a comment, while "x # note" styles from '#' to the newline or end of text.
	    	if (!mSource.atEndOfStream() && mSource.match('#'))
			{
				// Comments - # to end of line, except $#, @# and %#
				if(mSource.peek(-2) == '$' || mSource.peek(-2) == '@' || mSource.peek(-2) =='%' )
				{
					// Not a comment
				}
				else
				{
    				int start = mSource.getPosition() - 1;
    				int end = mSource.findNext('\n');
    				
    				if (end < 0)
    					end = mSource.eof();
    				
		    		addSpan(mTheme.getCommentStyle(), start, end);
		    		regexPossible = false;
				}
				
				// Skips the bottom advance and the regexPossible update for both the comment and
				// the non-comment case.
				continue;
			}
	    	else if(mSource.getPosition() == 0 && mSource.match("=") 
	    			|| mSource.match("\n="))
				{
	    			// Plain old documentation
	    			int start = mSource.getPosition() - 6;
	    			// A POD start is taken either at position zero or after a newline, because &&
	    			// binds tighter than ||; start is clamped so it never goes below zero.
	    			if(start < 0)
	    				start = 0;
					
					// With no "\n=cut" found, the block runs to the end of the text.
					int end = mSource.findNext("\n=cut");
					
					if (end < 0)
						end = mSource.eof();
					
					addSpan(mTheme.getCommentStyle(), start, end);
					regexPossible = false;
	    		}
	    	else if (!mSource.atEndOfStream() && mSource.match('"'))
			{						
				// Double-quoted strings
				boolean syntaxError = true;
				// A backslash sets escaped so that the next character, even a quote, is consumed
				// as ordinary text.
				boolean escaped = false;
				int start = mSource.getPosition() - 1;
				// Widens the span back over a preceding q, r, w or x, and one more character for
				// qq. For qq"a" the start moves back two.
				if(mSource.peek(-2) == 'q' || mSource.peek(-2) == 'r'
						|| mSource.peek(-2) == 'w' || mSource.peek(-2) == 'x')
				{
					--start;
					
					if(mSource.peek(-3) == 'q')
						--start;
				}

				// Stops on the closing quote, at end of stream, or on cancel; only the first case
				// counts as valid.
				while(!isCancelled() && !mSource.passedEndOfStream() && !isCancelled())
				{
					if (!escaped && mSource.match('"'))
					{
						// No syntax error
						syntaxError = false;
						break;
					}
					else if (!escaped && mSource.match('\\'))
						escaped = true;
					else // Other characters
					{
						if (mSource.atEndOfStream())
							break;
						
						escaped = false;
						mSource.advance();
					}
				}
				
				int end = mSource.getPosition();
				
				// An unterminated string runs to where the scan stopped and gets the invalid
				// style.
				if (!syntaxError)
					addSpan(mTheme.getStringStyle(), start, end);
				else
					addSpan(mTheme.getInvalidStyle(), start, end);
				
				regexPossible = false;
			}
	    	else if (!mSource.atEndOfStream() && mSource.match('\''))
			{						
				// Single-quoted strings
				boolean syntaxError = true;
				boolean escaped = false;
				// Same scan as the double-quoted case, with ' as delimiter.
				int start = mSource.getPosition() - 1;
				
				if(mSource.peek(-2) == 'q' || mSource.peek(-2) == 'r'
						|| mSource.peek(-2) == 'w' || mSource.peek(-2) == 'x')
				{
					--start;
					
					if(mSource.peek(-3) == 'q')
						--start;
				}

				while(!isCancelled() && !mSource.passedEndOfStream() && !isCancelled())
				{
					if (!escaped && mSource.match('\''))
					{
						// No syntax error
						syntaxError = false;
						break;
					}
					else if (!escaped && mSource.match('\\'))
						escaped = true;
					else // Other characters
					{
						if (mSource.atEndOfStream())
							break;
						
						escaped = false;
						mSource.advance();
					}
				}
				
				int end = mSource.getPosition();
				
				if (!syntaxError)
					addSpan(mTheme.getStringStyle(), start, end);
				else
					addSpan(mTheme.getInvalidStyle(), start, end);
				
				regexPossible = false;
			}
	    	else if (!mSource.atEndOfStream() && mSource.match('`'))
	    	{
	    		// Backtick strings
				boolean syntaxError = true;
				boolean escaped = false;
				// Same scan again, with a backtick as delimiter.
				int start = mSource.getPosition() - 1;
				
				if(mSource.peek(-2) == 'q' || mSource.peek(-2) == 'r'
						|| mSource.peek(-2) == 'w' || mSource.peek(-2) == 'x')
				{
					--start;
					
					if(mSource.peek(-3) == 'q')
						--start;
				}

				while(!isCancelled() && !mSource.passedEndOfStream() && !isCancelled())
				{
					if (!escaped && mSource.match('`'))
					{
						// No syntax error
						syntaxError = false;
						break;
					}
					else if (!escaped && mSource.match('\\'))
						escaped = true;
					else // Other characters
					{
						if (mSource.atEndOfStream())
							break;
						
						escaped = false;
						mSource.advance();
					}
				}
				
				int end = mSource.getPosition();
				
				if (!syntaxError)
					addSpan(mTheme.getStringStyle(), start, end);
				else
					addSpan(mTheme.getInvalidStyle(), start, end);
				
				regexPossible = false;
	    	}
	    	else if (regexPossible && mSource.match('/'))
			{
				// Regular expressions - match regex up to end of line
    				int start = mSource.getPosition() - 1, i = 0;
    				// The stream is not moved while searching: peek(i) looks ahead from the
    				// character after the opening slash, and a backslash skips the character that
    				// follows it.
    				int size = mSource.eof() - mSource.getPosition();
    				
    				while(!isCancelled() && i < size)
    				{
    					if(mSource.peek(i) == '\\')
    						i += 1;
    					else if(mSource.peek(i) == '/')
    					{
    						// Moves past the closing slash, then consumes trailing modifier
    						// letters before styling the whole literal.
    						mSource.advance(i+1);
    						
    						// Get modifiers - eimnosux
    						for(int m = 0; m <= 8; ++m)
    						{
    							if(mSource.match('e') || mSource.match('i') 
    									|| mSource.match('m') || mSource.match('n') || mSource.match('o')
    									|| mSource.match('s') || mSource.match('u') || mSource.match('x'))
        						{
    								mSource.advance();
        						}
    							else
    								break;
    						}
    						
    						// If a newline or the end of text comes first, no span is added and
    						// scanning resumes just after the opening slash.
    						addSpan(mTheme.getStringStyle(), start, mSource.getPosition());
    						break;
    					}
    					else if(mSource.peek(i) == '\n') // Stop looking
    						break;
    					
    					++i;
    				}
    				
    				regexPossible = false;
			}
	    	else if((mSource.getPosition() == 0 || !Character.isLetterOrDigit(mSource.peek(-1)) && mSource.peek(-1) != '_')
	    			&& mSource.match('q'))
	    	{
	    		// Quote-like operators: q, qq, qw, qr, qx
	    		int start = mSource.getPosition() - 1;
	    			    		
		    	c = mSource.peek();
		    	
		    	// A second letter makes qq, qw, qr or qx; any other character leaves plain q.
		    	if(c == 'q' || c == 'w' || c == 'r' || c == 'x')
		    	{
		    		mSource.advance();
		    	}
		    	
		    	c = mSource.peek(); // Peek
		    	
		    	// A quote, letter, digit or whitespace after the operator means it is not
		    	// quote-like; continue resumes from the current position.
		    	if(c == '"' || c == '\'' || Character.isLetterOrDigit(c) || Character.isWhitespace(c))
		    	    continue; // Not a quote-like operator
		    	
		    	// Bracket delimiters nest. For q{a{b}c} depth goes 1, 2, 1, then 0 at the last
		    	// brace.
		    	char startDeliminator = c;
		    	char endDeliminator;
		    	boolean isBracket = false;
		    	
		    	// Bracket delimiters close with their matching bracket
		    	if(startDeliminator == '(')
		    	{
		    		endDeliminator = ')';
		    		isBracket = true;
		    	}
		    	else if(startDeliminator == '{')
		    	{
		    		endDeliminator = '}';
		    		isBracket = true;
		    	}
		    	else if(startDeliminator == '[')
		    	{
		    		endDeliminator = ']';
		    		isBracket = true;
		    	}
		    	else if(startDeliminator == '<')
		    	{
		    		endDeliminator = '>';
		    		isBracket = true;
		    	}
		    	else
		    		endDeliminator = mSource.peek(); // Get end deliminator
		    	
		    	mSource.advance(); // Advance past start deliminator
		    	
		    	int depth = 1;
		    	
		    	// No escapes are handled here, and an unterminated operator runs to the end of the
		    	// stream.
		    	while(!mSource.passedEndOfStream())
		    	{
		    		c = mSource.peek(); // Peek
		    		
		    		if (mSource.match(endDeliminator))
					{
						// Short-circuit evaluation means depth is only decremented for bracket
						// delimiters.
						if(!isBracket || --depth <= 0)
						{
							break;
						}
										    		    			    	    		
						continue;
					}
		    		
		    		if(mSource.match(startDeliminator))
	    			{
	    				if(isBracket)
	    					++depth;
	    				
	    				continue;
	    			}
		    		
		    		mSource.advance();
		    	}
		    	
		    	
		    	int end = mSource.getPosition();
		    	
				addSpan(mTheme.getStringStyle(), start, end);
				regexPossible = false;
	    	}
	    	else if (c == '-' || c == '+' || c == '|' || c == '{' || c == '(' || c == '=' || c == '[' 
	    			|| c == '&' || c == ':' || c == '?' || c == ',' || c == '~')
	    	{
	    		// Regular expressions can be after these characters
	    		regexPossible = true;
	    	}
	    	else if(!Character.isWhitespace(c)) // Whitespace leaves regexPossible unchanged
	    	{
	    		regexPossible = false;
	    	}
	    	
	    	// Every branch that did not continue moves forward one character here.
	    	mSource.advance();
	    }
	    
	    // Drops the stream reference once parsing is done.
	    mSource = null;
	}

}
