/*
 * Highlights Haskell source in two phases over the range from the stream's current position to
 * getParseEnd. First, a series of regular expressions runs over the text, each bounded to that
 * range. Every match becomes a span in a theme style: Prelude functions, type signatures,
 * keywords, types, classes, capitalised names, preprocessor lines, operators, numbers and
 * constants. These passes leave the stream position untouched. Second, a character loop walks the
 * stream forward to mark string literals and block and line comments, and it stops early once the
 * task is cancelled.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HaskellStyler extends LanguageStyler
{
	StringStream mSource;
	Theme mTheme;
	@Override
	public boolean canParseLanguage(String language)
	{	
		return (language.equalsIgnoreCase("haskell"));
	}

	@Override
	public void parse() 
	{		
		Matcher matcher;
		Pattern pattern;
		
		mSource = getStream();
		mTheme = getTheme();
		
		// Matching is case sensitive because Haskell keywords and names are.
		mSource.setCaseSensitive(true);
		
		// Bounds both the regex regions and the character loop below.
		int end = getParseEnd();
		
		// Catches backtick infix use such as `div` as well as bare Prelude names like foldr or
		// zipWith.
		pattern = Pattern.compile("((`)[a-zA-Z_']*?(`))|\\b(abs|acos|acosh|all|and|any|appendFile|applyM|asTypeOf|asin|asinh|atan|atan2|atanh|break|catch|ceiling|compare|concat|concatMap|const|cos|cosh|curry|cycle|decodeFloat|div|divMod|drop|dropWhile|elem|encodeFloat|enumFrom|enumFromThen|enumFromThenTo|enumFromTo|error|even|exp|exponent|fail|filter|flip|floatDigits|floatRadix|floatRange|floor|fmap|foldl|foldl1|foldr|foldr1|fromEnum|fromInteger|fromIntegral|fromRational|fst|gcd|getChar|getContents|getLine|head|id|init|interact|ioError|isDenormalized|isIEEE|isInfinite|isNaN|isNegativeZero|iterate|last|lcm|length|lex|mTokens|log|logBase|lookup|map|mapM|mapM_|max|maxBound|maximum|maybe|min|minBound|minimum|mod|negate|not|notElem|null|odd|or|otherwise|pi|pred|print|product|properFraction|putChar|putStr|putStrLn|quot|quotRem|read|readFile|readIO|readList|readLn|readParen|reads|readsPrec|realToFrac|recip|rem|repeat|replicate|return|reverse|round|scaleFloat|scanl|scanl1|scanr|scanr1|seq|sequence|sequence_|show|showChar|showList|showParen|showString|shows|showsPrec|significand|signum|sin|sinh|snd|span|splitAt|sqrt|subtract|succ|sum|tail|take|takeWhile|tan|tanh|toEnum|toInteger|toRational|truncate|uncurry|undefined|unlines|until|unwords|unzip|unzip3|userError|words|writeFile|zip|zip3|zipWith|zipWith3)\\b");
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), end);
		
		while(matcher.find())
			addSpan(mTheme.getFunctionStyle(), matcher.start(), matcher.end());
		
		// Marks type-signature heads at line start, such as "  foldr ::" or "(<>) ::", from the
		// leading whitespace through the "::"; MULTILINE lets ^ match after each newline.
		pattern = Pattern.compile("(^\\s*([a-z_][a-zA-Z0-9_']*|\\([|!%$+\\-.,=</>]+\\))\\s*(::))", Pattern.MULTILINE);
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), end);
		
		while(matcher.find())
			addSpan(mTheme.getFunctionStyle(), matcher.start(), matcher.end());
		
		pattern = Pattern.compile("\\b(module|where|class|instance|import|qualified|as|hiding|deriving|data|type|"
				+ "case|of|let|in|newtype|default|infix[lr]?|do|if|then|else)\\b");
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), end);
		
		while(matcher.find())
			addSpan(mTheme.getKeywordStyle(), matcher.start(), matcher.end());
		
		pattern = Pattern.compile("\\b(Int(eger)?|Maybe|Either|Bool|Float|Double|"
				+ "Char|String|Ordering|ShowS|ReadS|FilePath|IO(Error)?)\\b");
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), end);
		
		while(matcher.find())
			addSpan(mTheme.getTypeStyle(), matcher.start(), matcher.end());
		
		pattern = Pattern.compile("\\b(Monad|Functor|Eq|Ord|Read|Show|Num|(Frac|Ra)tional|"
				+ "Enum|Bounded|Real(Frac|Float)?|Integral|Floating|)\\b|(\\b[A-Z][A-Za-z_']*\\b)");
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), end);
		
		while(matcher.find())
			addSpan(mTheme.getClassStyle(), matcher.start(), matcher.end());
		
		// Matches every word that starts with a capital letter, so a name such as Just also gets
		// this span alongside the spans from other passes.
		pattern = Pattern.compile("\\b[A-Z]\\w*\\b");
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), end);
		
		while(matcher.find())
			addSpan(mTheme.getUserConstStyle(), matcher.start(), matcher.end());
		
		// Matches lines whose first non-blank character is '#' followed by a word, e.g.
		// "#include".
		pattern = Pattern.compile("^\\s*(#)\\s*\\w+", Pattern.MULTILINE);
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), end);
		
		while(matcher.find())
			addSpan(mTheme.getPreprocessorStyle(), matcher.start(), matcher.end());
		
		pattern = Pattern.compile("!|\\$|%|&|\\*|\\-|\\+|~|=|<|>|\\?|\\:|\\^");
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), end);
		
		while(matcher.find())
			addSpan(mTheme.getOperatorStyle(), matcher.start(), matcher.end());
		
		// Covers floats like 3.14 or 1.5e-3, exponent forms like 2E10, decimal integers, and hex
		// or octal literals such as 0x1F and 0o17.
		pattern = Pattern.compile("\\b([0-9]+\\.[0-9]+([eE][+-]?[0-9]+)?|[0-9]+[eE][+-]?[0-9]+)\\b"
				+ "|\\b([0-9]+|0([xX][0-9a-fA-F]+|[oO][0-7]+))\\b");
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), end);
		
		while(matcher.find())
			addSpan(mTheme.getNumberStyle(), matcher.start(), matcher.end());
		
		// Covers the unit "()" and the empty list "[]" as well as the Prelude constructors.
		pattern = Pattern.compile("(\\(\\))|(\\[\\])|\\b(Just|Nothing|Left|Right|True|False|LT|EQ|GT)\\b");
		matcher = pattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), end);
		
		while(matcher.find())
			addSpan(mTheme.getLangConstStyle(), matcher.start(), matcher.end());
		
		// The regex passes did not move the stream, so this loop starts at the same position and
		// advances it.
		while(!isCancelled() && mSource.getPosition() < end)
		{			
			if(!mSource.atEndOfStream() && mSource.match('"'))
			{
				boolean isInvalid = true;
				// match already consumed the opening quote, so the span starts one character back.
				int start = mSource.getPosition()-1;
				// Set after a backslash so that the next character, even a quote, stays part of
				// the string; in "a\"b" the middle quote does not close it.
				boolean next=false;
				
				while(!isCancelled() && !mSource.passedEndOfStream())
				{
					if(isCancelled())
					{
						break;
					}
					else
					{
						// Only an unescaped quote closes the string; match consumes it, so the
						// span includes it.
						if(!next && mSource.match('"'))
						{
							isInvalid = false;
							break;
						}
						else if(!next && mSource.match('\\'))
							next = true;
						else if(mSource.match('\n'))
							break;
						else if(mSource.atEndOfStream())
							break;
						else
						{
							next = false;
							mSource.advance();
						}
					}
				}
				
				// A newline or the end of the stream before a closing quote leaves isInvalid true,
				// and the whole run then gets the invalid style.
				int end_ = mSource.getPosition();
				
				if(!isInvalid)
					addSpan(mTheme.getStringStyle(), start, end_);
				else
					addSpan(mTheme.getInvalidStyle(), start, end_);
			}
			else if(mSource.match("{-"))
			{
					// Steps back over the consumed "{-" so the span covers it.
					int start = mSource.getPosition()-2;

					while(!isCancelled() && !mSource.passedEndOfStream())
					{
						// The "-}" is consumed here, so the span ends after it; an unterminated
						// comment runs to the end of the stream.
						if(mSource.match("-}"))
							break;

						mSource.advance();
					}

					int end_ = mSource.getPosition();

					addSpan(mTheme.getCommentStyle(), start, end_);
					// continue skips the advance at the bottom, which would otherwise step past
					// the character after the comment.
					continue;
			}
			else if(mSource.match("--"))
			{
				int start = mSource.getPosition()-2;

				// The value findNext returns for the next newline is used as the span end.
				int end_ = mSource.findNext('\n');

				addSpan(mTheme.getCommentStyle(), start, end_);
				continue;
			}
			
			// No string or comment starts here, so step one character.
			mSource.advance();
		}
		
		// Drops the stream reference once parsing is done.
		mSource = null;
	}

}
