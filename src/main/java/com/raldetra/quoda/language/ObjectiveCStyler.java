/*
 * Highlights Objective-C source by adding themed spans over the stream's text, from the stream's
 * current position up to the parse end. parse first runs a series of regular-expression passes
 * over that region, each adding spans of one theme style for its matches. It then walks the stream
 * character by character to style string literals, character literals, comments and bracketed
 * message sends. The three message-send helpers call each other for nested brackets and share the
 * stream and theme fields that parse sets, so they only work while parse is running.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Styler chosen for the language name objective-c; the stream, theme, parse end, cancellation flag
 * and addSpan it uses are inherited from LanguageStyler.
 */
public class ObjectiveCStyler extends LanguageStyler {

	/**
	 * Stream being styled: set at the start of parse, read and moved by every helper, and set to
	 * null once the character loop finishes.
	 */
	StringStream mSource;
	/**
	 * Theme that supplies the style for each kind of span; set at the start of parse.
	 */
	Theme mTheme;
	
	/**
	 * The name is compared case-insensitively, so Objective-C or OBJECTIVE-C also select this
	 * styler.
	 */
	@Override
	public boolean canParseLanguage(String language) {
		return language.equalsIgnoreCase("objective-c");
	}
	
	/**
	 * Runs in two phases. The regex passes only read the stream's text and never move it. The
	 * scanning loop that follows advances the stream itself.
	 */
	@Override
	public void parse() {
		mSource = getStream();
		mTheme = getTheme();
		
		mSource.setCaseSensitive(true);
		
		// Every pass and the scanning loop stop at this offset, and every regex pass starts at the
		// stream's current position.
		int parseEnd = getParseEnd();
		
		
		// Class style for identifiers made of NS plus at least one letter or digit, e.g. NSString;
		// a later pass also catches underscores and a bare NS.
		Pattern pattern = Pattern.compile("\\bNS[A-Za-z0-9]+\\b");
		Matcher matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getClassStyle(), matcher.start(), matcher.end());
		}
		
		//functions
		pattern = Pattern.compile("(\\b(?!(while|for|do|if|else|switch|sizeof|alignof|Alignof|type|catch|enumerate|return|r?iterate)\\s*\\()(?:(?!NS)[A-Za-z_][A-Za-z0-9_]*+\\b|::)++)\\s*(\\()");
		// The pattern above captures, in group 1, a name or ::-joined chain that is followed by
		// optional whitespace and '('. The lookahead rejects control words and operators such as
		// if, while or sizeof before '(', and (?!NS) skips names starting with NS, so foo ( is
		// styled but if( is not.
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find()) {
			// Only group 1 is styled, so the whitespace and parenthesis after the name get no
			// function style.
			this.addSpan(mTheme.getFunctionStyle(), matcher.start(1), matcher.end(1));
		}
		
		
		//keywords
		pattern = Pattern.compile("(@(try|catch|finally|throw|synchronized|defs|encode)\\b)|(\\b(getter|setter|readonly|readwrite|assign|retain|copy|nonatomic|in|out|inout|oneway|bycopy|byref|_cmd|super|self|ANYKEY|SUBQUERY|CAST|TRUEPREDICATE|FALSEPREDICATE|C(ASEINSENSITIVE|I)|MATCHES|CONTAINS|BEGINSWITH|ENDSWITH|BETWEEN|AND|OR|NOT|IN|NS_DURING|NS_HANDLER|NS_ENDHANDLER|break|case|continue|default|define|do|else|for|goto|if|_Pragma|return|switch|while|const|extern|register|restrict|static|volatile|inline)\\b)");
		// The keyword pattern matches either an @-prefixed directive such as @try or a bare
		// keyword, and the whole match is styled, including the @.
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getKeywordStyle(), matcher.start(), matcher.end());
		}
		
		
		//preprocessor
		pattern = Pattern.compile("#\\s*(define(d)?|e(ndif|rror|l(if|se))|i(f|fdef|fndef)|line|pragma(\\s+mark.*)?|undef|warning)\\b");
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getPreprocessorStyle(), matcher.start(), matcher.end());
		}
		
		
		
		//type
		pattern = Pattern.compile("(@(class|protocol|selector)\\b)|(\\b(void|IBOutlet|IBAction|BOOL|SEL|id|unichar|IMP|Class|char|int|asm|__asm__|auto|bool|_Bool|char|_Complex|double|enum|float|_Imaginary|long|s(hort|igned|truct)|typedef|un(ion|signed)|void|u_(char|short|int|long|quad_t)|u(short|int)|((quad|qaddr|caddr|daddr|dev|fixpt|blkcnt|blksize|gid|in_addr|in_port|ino|key|mMode|nlink|id|pid|off|segsz|swblk|uid|id|clock|size|ssize|time|useconds|suseconds|pthread_attr|pthread_cond|pthread_condattr|pthread_mutex|pthread_mutexattr|pthread_once|pthread_rwlock|pthread_rwlockattr|pthread|pthread_key|int8|int16|int32|int64|uint8|uint16|uint32|uint64|int_least8|int_least16|int_least32|int_least64|uint_least8|uint_least16|uint_least32|uint_least64|int_fast8|int_fast16|int_fast32|int_fast64|uint_fast8|uint_fast16|uint_fast32|uint_fast64|intptr|uintptr|intmax|intmax|uintmax|uintmax)_t)|AbsoluteTime|B(oolean|yt(e|eCount|eOffset|ePtr))|Co(mpTimeValue|nst(LogicalAddress|StrFileNameParam|StringPtr))|Duration|Fixe(d|dPtr)|Float(3(2|2Point)|64|80|96)|FourCharCode|Frac(t|tPtr)|Handle|ItemCount|LogicalAddress|O(ptionBits|S(Err|Status|Type|TypePtr))|P(hysicalAddress|roc(essSerialNumbe(r|rPtr)|Handle)|tr)|ResTyp(e|ePtr)|ShortFixe(d|dPtr)|S(ignedByte|Int(16|32|64|8)|ize|tr(FileName|(Handle|Ptr)))|Time(Base|Record|Scale|Value|Value64)|U(Int(16|32|64|8)|ni(Cha(r|rCount|rCountPtr|rPtr)|codeScalarValue|(versalPro(cHandle|cPtr))|nsigne(dFixed|dFixedPtr|dWide)|TF(16Char|32Char|8Char))))\\b)");
		// The type pattern matches @class, @protocol and @selector, or a C, POSIX _t or
		// Carbon-style type name between word boundaries.
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getTypeStyle(), matcher.start(), matcher.end());
		}
		
		// These @-directives get keyword style; the pattern has no trailing boundary, so it also
		// matches the start of longer words.
		pattern = Pattern.compile("@(property|dynamic|synthesize|synchronized|public|private|protected)");
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getKeywordStyle(), matcher.start(), matcher.end());
		}
		
		//preprocessor
		pattern = Pattern.compile("#\\s*(define(d)?|e(rror|l(if|se))|i(f|fdef|fndef)|line|pragma|undef|warning)\\b");
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getPreprocessorStyle(), matcher.start(), matcher.end());
		}
		
		//class / protocol
		pattern = Pattern.compile("(@(interface|protocol|implementation))\\s+(([A-Za-z_][A-Za-z0-9_]*)(\\s*:\\s*([A-Za-z_][A-Za-z0-9_]*))?\\b)?");
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getTypeStyle(), matcher.start(1), matcher.end(1));
			addSpan(mTheme.getClassStyle(), matcher.start(3), matcher.end(3));
		}
		
		//function definitions
		pattern = Pattern.compile("(-|\\+)(\\s*\\(.*?\\)\\s*)([A-Za-z_][A-Za-z0-9_]*)(\\s*:\\s*\\(.*?\\)\\s*([A-Za-z_][A-Za-z0-9_]*))?");
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getFunctionStyle(), matcher.start(3), matcher.end(3));
			addSpan(mTheme.getVariableStyle(), matcher.start(5), matcher.end(5));
		}
		
		//end
		pattern = Pattern.compile("@end\\b");
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			// The @end directive is styled like the @interface words.
			addSpan(mTheme.getTypeStyle(), matcher.start(), matcher.end());
		}

		//user constants that begin with 'k' followed by an uppercase letter
		pattern = Pattern.compile("\\bk[A-Z]\\w*\\b");
		// The pattern above takes constants named k plus an uppercase letter, e.g. kMaxCount.
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getUserConstStyle(), matcher.start(), matcher.end());
		}
		
		//operators
		pattern = Pattern.compile("!|\\$|%|&|\\*|\\-|\\+|~|=|<|>|\\?|\\:|\\^|\\b(sizeof|alignof|Alignof|type|not|and|or|xor|not_eq|and_eq|or_eq|xor_eq|compl|bitand|bitor|const_cast|dynamic_cast|reinterpret_cast|static_cast)\\b");
		// Single-character operators and word operators such as not_eq or static_cast.
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getOperatorStyle(), matcher.start(), matcher.end());
		}
		
		//include lines
		pattern = Pattern.compile("(#\\s*include)\\s+((<[^>\n]*>)|(\"[^\"\n]*\"))?");
		// For "#include <stdio.h>", group 1 "#include" gets preprocessor style and group 2
		// "<stdio.h>" class style. A path may not span lines.
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getPreprocessorStyle(), matcher.start(1), matcher.end(1));
			addSpan(mTheme.getClassStyle(), matcher.start(2), matcher.end(2));
		}
		
		//ints, floats, hexidecimals, octals
		pattern = Pattern.compile("\\b((0(x|X)[0-9a-fA-F]*)|(([0-9]+\\.?[0-9]*)|(\\.[0-9]+))((e|E)(\\+|-)?[0-9]+)?)(L|l|UL|ul|u|U|F|f|ll|LL|ull|ULL)?\\b");
		// The number pattern takes hex, integers and decimals with an optional exponent and
		// suffix: "1.5e-3f" is "1", ".", "5", exponent "e-3", suffix "f".
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getNumberStyle(), matcher.start(), matcher.end());
		}
		
		//common language constants 
		pattern = Pattern.compile("\\b(NULL|true|false|TRUE|FALSE|YES|NO|Nil|nil|ALL|ANY|SOME|NONE|NULL|NIL|SELF|TRUE|YES|FALSE|NO|FIRST|LAST|SIZE)\\b");
		// Language constants such as nil, YES and NULL.
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getLangConstStyle(), matcher.start(), matcher.end());
		}
		
		//NS[A-Za-z0-9_]*
		pattern = Pattern.compile("\\bNS([a-zA-Z0-9_]*)\\b");
		// This pattern allows an empty tail and underscores, so it also catches names such as
		// NS_ENUM that the first NS pass misses.
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getClassStyle(), matcher.start(), matcher.end());
		}
		
		//#import statements
		pattern = Pattern.compile("(#\\s*(import))(\\s+((\".*?\")|(<.*?>)))?");
		// Group 1 "#import" gets preprocessor style. Group 3 is the path with its leading
		// whitespace, so in #import "Foo.h" the span covers the space and the quoted name.
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getPreprocessorStyle(), matcher.start(1), matcher.end(1));
			addSpan(mTheme.getStringStyle(), matcher.start(3), matcher.end(3));
		}

		// Any exception from the scanning loop ends it without being rethrown.
		try
		{
			// Each pass looks at the character at the current position. Each branch below relies
			// on match consuming a character only when it matches, as the -1 and -2 start offsets
			// show.
			while (!this.isCancelled() && mSource.getPosition() < parseEnd)
			{
				boolean isComment = false;
				
				//string
				if(!mSource.atEndOfStream() && mSource.match('"')) {
					boolean error = true;
					boolean escaped = false;
					// The @ check below peeks two back from the position after the quote, i.e. the
					// character just before it, so @"text" is styled as one string.
					int stringStart = mSource.getPosition() - 1; //include the opening quote
					
					//include a leading '@'
					if (mSource.getPosition() >= 1)
						if(mSource.peek(-1-1) == '@')
							stringStart--;
					
					// Scans to the closing quote. A backslash sets escaped, and the character
					// after it is stepped over without being tested, so in "a\"b" the inner quote
					// does not end the string.
					while(!this.isCancelled() && (!mSource.passedEndOfStream())) {
						if(!this.isCancelled()) {
						
							//end quote found
						    if(!escaped && mSource.match('"')) {
						    	error = false;
						    	break;
						    }
						    //escape start of escaped sequence
						    else if(!escaped && mSource.match('\\')) {
						    	// The backslash is already consumed, so continue skips the advance
						    	// below.
						    	escaped = true;
						    	continue;
						    
						    //unterminated at line or stream end
						    } else if(mSource.match('\n') || mSource.atEndOfStream())
						    	break;
						    
						    //not escaped 
						    else {
						    	escaped = false;
						    }
							mSource.advance();
							
						} else
							break;
					}


					// A string cut off by a newline or the end of the stream gets the invalid
					// style over what was scanned.
					int stringEnd = mSource.getPosition();
					if(!error) {
						addSpan(mTheme.getStringStyle(), stringStart, stringEnd);
					
					} else {
						addSpan(mTheme.getInvalidStyle(), stringStart, stringEnd);
					}
					
					
				}

				else if (!mSource.atEndOfStream() && mSource.match('\'')) {
					//char
					boolean error = true;
					// A character literal is one character or one escape, then a closing quote. If
					// anything else follows, the literal is styled invalid up to the next quote,
					// newline or end of the stream.
					int charStart = mSource.getPosition() - 1;
					
					if(mSource.atEndOfStream())
						error = false;
					
					//escaped chars
					else if(mSource.match('\\')) {
						
						//hex
						if(mSource.match('x')) {
							// Hex escape such as '\x41': up to four hex digits, stopping early at
							// the closing quote; any other character marks it invalid.
							error = false;
							
							for(int hex = 0; hex < 4; hex++) {
							
								char ch = mSource.peek();
								if((ch == '\'')) {
									break;
								
								
								} else if(Character.isDigit(ch) || ch == 'a' || ch == 'b' || ch == 'c' || ch == 'd' || ch == 'e' || ch == 'f'
									|| ch == 'A' || ch == 'B' || ch == 'C' || ch == 'D' || ch == 'E' || ch == 'F'
									|| ch == '\'') {
										
								} else {
									error = true;
									break;
								}
								mSource.advance();
								
							}
							// No quote after the digits: the literal is invalid, and scanning
							// skips to the next quote, newline or stream end.
							if(!mSource.match('\'')) {
								error = true;
								while(!(mSource.match('\'') || mSource.match('\n') || mSource.atEndOfStream() || this.isCancelled())) {
										mSource.advance(); 
										continue;
								}
							}
						
						//octal
						} else if(Character.isDigit(mSource.peek())) {
							// Octal-style escape such as '\101'. Digits are tested with
							// Character.isDigit only, so 8 and 9 are accepted too.
							error = false;
							
							for(int oct = 0; oct < 4; oct++) {
								char ch = mSource.peek();
								
								if(ch == '\'') {
									break;
								
								} else if(Character.isDigit(ch)) {
								} else {
									error = true;
									break;
								}
								mSource.advance();
							}
							
							if(!mSource.match('\'')) {
								error = true;
								while(!(mSource.match('\'') || mSource.match('\n') || mSource.atEndOfStream() || this.isCancelled())) {
									mSource.advance();
								}
							} else {
								error = false;
							}
						}

						//other
						else if(!mSource.match('\n')) {
							// Other escapes such as '\n': exactly one character after the
							// backslash, then the quote.
							mSource.advance();
								
							if(mSource.match('\''))
								error = false;
							else {
								while(!(mSource.match('\'') || mSource.match('\n') || mSource.atEndOfStream() || this.isCancelled())) {
									mSource.advance();
								}
							}
						}
					}
						
					//normal char without escape
					else if(!mSource.match('\n')) {
						// Plain literal such as 'a': one character, then the quote.
						mSource.advance();

						if(mSource.match('\''))
							error = false;
						else {
							while(!(mSource.match('\'') || mSource.match('\n') || mSource.atEndOfStream() || this.isCancelled())) {
									mSource.advance();
							}
						}
					}
					
					int charEnd = mSource.getPosition();
					if(!error) {
						addSpan(mTheme.getStringStyle(), charStart, charEnd);
					}
					else {
						addSpan(mTheme.getInvalidStyle(), charStart, charEnd);
					}
				}
				
				//comments
				else {
					
					//c style comments
					if(mSource.match('/')) {
						
						//block comment
						if(mSource.match('*')) {
							isComment = true;
							int commentStart = mSource.getPosition() - 2;
							
							while(!this.isCancelled() && !mSource.passedEndOfStream()) {
								
								if(mSource.match(CStyleBlockCommentEnd)) {
									break;
								}
								else
									mSource.advance();
							}


							int commentEnd = mSource.getPosition();
							addSpan(mTheme.getCommentStyle(), commentStart, commentEnd);
							
						
						//line comment
						} else if(mSource.match('/')) {
							// Line comment: the span runs from "//" through the newline, which the
							// loop condition consumes.
							isComment = true;
							int commentStart = mSource.getPosition() - 2;
							
							while(!this.isCancelled() && !mSource.passedEndOfStream() && !mSource.match('\n')) {
								mSource.advance();
							}
							
							int commentEnd = mSource.getPosition();
							addSpan(mTheme.getCommentStyle(), commentStart, commentEnd);
						}
					}
					
					//method call styler
					else if(mSource.match('[')) {
						// The '[' is already consumed; parseMethodCall styles the receiver and the
						// selector of the message send.
						parseMethodCall();
					}
				}
				
				// After a comment the stream already stands past it. Every other case, including
				// one that matched nothing, moves on one character here.
				if(!isComment) {
					
					mSource.advance();
				}
				
			}
			
			
			mSource = null;
			
			
		} catch(Exception e) {
	    	e.getMessage();
	    }
	}
	
	/**
	 * Two-character block-comment terminator passed to match.
	 */
	private char[] CStyleBlockCommentEnd = { '*', '/' };

	/**
	 * Called with the stream just past '['. It reads the receiver up to whitespace; a nested '['
	 * styles the text so far as class, then recurses. The receiver text is styled as class before
	 * the selector is handed to parseMethodCallMethodName.
	 */
	public void parseMethodCall() {
		
		int objectStart = mSource.getPosition();
		boolean foundValidValue = false;
		
		// Letters and underscores mark a valid receiver; digits and other characters are stepped
		// over without setting it.
		while(!this.isCancelled() && !mSource.passedEndOfStream() && !Character.isWhitespace(mSource.peek())) {
			
			//found letter
        	if(Character.isLetter(mSource.peek()) || mSource.peek() == '_') {
        		mSource.advance();
        		foundValidValue = true;
        	
        	//found inner square bracket
        	} else if(mSource.match('[')) {
        		// The span ends before the nested '[' that match just consumed.
        		addSpan(mTheme.getClassStyle(), objectStart, mSource.getPosition() - 1);
        		parseMethodCall();
        		objectStart = mSource.getPosition();
        	
        	//string
        	} else if (mSource.match('"')) {
				boolean error = true;
				boolean escaped = false;
				int stringStart = mSource.getPosition() - 1; //include the opening quote
				
				//include a leading '@'
				if (mSource.getPosition() >= 1)
					if(mSource.peek(-1-1) == '@')
						stringStart--;
				
				while(!this.isCancelled() && (!mSource.passedEndOfStream())) {
					if(!this.isCancelled()) {
					
						//end quote found
					    if(!escaped && mSource.match('"')) {
					    	error = false;
					    	break;
					    }
					    //escape start of escaped sequence
					    else if(!escaped && mSource.match('\\')) {
					    	escaped = true;
					    	continue;
					    
					    //unterminated at line or stream end
					    } else if(mSource.match('\n') || mSource.atEndOfStream())
					    	break;
					    
					    //not escaped 
					    else {
					    	escaped = false;
					    }
						mSource.advance();
						
					} else
						break;
				}


				int stringEnd = mSource.getPosition();
				if(!error) {
					addSpan(mTheme.getStringStyle(), stringStart, stringEnd);
				
				} else {
					addSpan(mTheme.getInvalidStyle(), stringStart, stringEnd);
				}
				// A string receiver such as [@"x" length] blocks the class span after the loop.
				objectStart = -1;
				
        	} else if(mSource.peek() == ']') {
        		break;
        	}
        	
        	else
        		mSource.advance();
		}
		
		
		// Only a receiver ended by whitespace goes on to the selector: "[obj alloc]" styles "obj"
		// as class, while "[obj]" stops at ']' with no spans here.
		if(mSource.peek() != ']') {
			
			if(objectStart >= 0 && foundValidValue) {
				addSpan(mTheme.getClassStyle(), objectStart, mSource.getPosition());
				parseMethodCallMethodName();
			}
		}
		
		
	}
	
	/**
	 * Styles selector text from the current position (the whitespace after the receiver) as
	 * function up to ']', up to ':', or up to a nested '['. After a ':' it passes the arguments to
	 * parseMethodCallMethodNameValue and stops.
	 */
	public void parseMethodCallMethodName() {
		
		int methodNameStart = mSource.getPosition();
		
		while(!this.isCancelled() && !mSource.passedEndOfStream()) {
			
			// The ']' is consumed, so the final span below ends one before the position: in "[obj
			// alloc]" it covers " alloc".
			if(mSource.match(']'))
				break;
			
			
			if(mSource.match('[')) {
				addSpan(mTheme.getFunctionStyle(), methodNameStart, mSource.getPosition() - 1);
				parseMethodCall();
				methodNameStart = mSource.getPosition();
			
			} else if(mSource.match(':')) {
				// The span ends before the ':' just consumed; for "[obj setX:5]" it covers "
				// setX".
				addSpan(mTheme.getFunctionStyle(), methodNameStart, mSource.getPosition() - 1);
				parseMethodCallMethodNameValue();
				methodNameStart = mSource.getPosition();
				break;
			}
			
			else {
			
				//string
				if(!mSource.atEndOfStream() && mSource.match('"')) {
					boolean error = true;
					boolean escaped = false;
					int stringStart = mSource.getPosition() - 1; //include the opening quote
					
					//include a leading '@'
					if (mSource.getPosition() >= 1)
						if(mSource.peek(-1-1) == '@')
							stringStart--;
					
					while(!this.isCancelled() && (!mSource.passedEndOfStream())) {
						if(!this.isCancelled()) {
						
							//end quote found
						    if(!escaped && mSource.match('"')) {
						    	error = false;
						    	break;
						    }
						    //escape start of escaped sequence
						    else if(!escaped && mSource.match('\\')) {
						    	escaped = true;
						    	continue;
						    
						    //unterminated at line or stream end
						    } else if(mSource.match('\n') || mSource.atEndOfStream())
						    	break;
						    
						    //not escaped 
						    else {
						    	escaped = false;
						    }
							mSource.advance();
							
						} else
							break;
					}


					int stringEnd = mSource.getPosition();
					if(!error) {
						addSpan(mTheme.getStringStyle(), stringStart, stringEnd);
					
					} else {
						addSpan(mTheme.getInvalidStyle(), stringStart, stringEnd);
					}
					
				}
				
				else
					mSource.advance();
			}
		}
		
		
		// Closes the selector span at the character before the current position.
		addSpan(mTheme.getFunctionStyle(), methodNameStart, mSource.getPosition() - 1);
	}
	
	/**
	 * Walks the argument values after a ':' up to the closing ']'. It styles string literals and
	 * recurses into nested message sends, and leaves other argument text unstyled.
	 */
	public void parseMethodCallMethodNameValue() {

		while(!this.isCancelled() && !mSource.passedEndOfStream()) {
			
			if(mSource.match(']')) {
				// Steps back so the ']' is left unconsumed and the stream stands on it when this
				// returns.
				mSource.goBack();
				break;
			}

			//string
			if(!mSource.atEndOfStream() && mSource.match('"')) {
				boolean error = true;
				boolean escaped = false;
				int stringStart = mSource.getPosition() - 1; //include the opening quote
				
				//include a leading '@'
				if (mSource.getPosition() >= 1)
					if(mSource.peek(-1-1) == '@')
						stringStart--;
				
				while(!this.isCancelled() && (!mSource.passedEndOfStream())) {
					if(!this.isCancelled()) {
					
						//end quote found
					    if(!escaped && mSource.match('"')) {
					    	error = false;
					    	break;
					    }
					    //escape start of escaped sequence
					    else if(!escaped && mSource.match('\\')) {
					    	escaped = true;
					    	continue;
					    
					    //unterminated at line or stream end
					    } else if(mSource.match('\n') || mSource.atEndOfStream())
					    	break;
					    
					    //not escaped 
					    else {
					    	escaped = false;
					    }
						mSource.advance();
						
					} else
						break;
				}


				int stringEnd = mSource.getPosition();
				if(!error) {
					addSpan(mTheme.getStringStyle(), stringStart, stringEnd);
				
				} else {
					addSpan(mTheme.getInvalidStyle(), stringStart, stringEnd);
				}
				
			}

			
        	//found inner square bracket
        	else if(mSource.match('[')) {
        		// The nested call styles its own receiver and selector, then this scan carries on
        		// from where it stopped.
        		parseMethodCall();
        	}
						
			else
				mSource.advance();
			
		}
		
		
	}
}
