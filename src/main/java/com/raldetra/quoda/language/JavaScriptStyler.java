/*
 * Highlights JavaScript source in two phases. First, five regex passes run over the stream's text,
 * each limited to the region from the stream's current position to the parse end. Then a scan goes
 * character by character to find strings, comments and regular-expression literals. The regex
 * passes only add spans and never move the stream, so the scan starts from the same position. The
 * scan keeps one piece of state, regexPossible, which decides whether a slash opens a regex
 * literal or divides. Every span goes through addSpan into the list the base class holds for this
 * run.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaScriptStyler extends LanguageStyler
{

	/**
	 * Two-character terminator handed to match, so a block comment ends only on the full
	 * star-slash sequence.
	 */
	private char[] CStyleBlockCommentEnd = { '*', '/'};

	private StringStream mSource;
	private Theme mTheme;
	
	@Override
	public boolean canParseLanguage(String language)
	{
		return language.equalsIgnoreCase("javascript");
	}

	@Override
	public void parse()
	{

		mSource = getStream();
		mTheme = getTheme();
		mSource.setCaseSensitive(true);
		
		// For a top-level run this is the stream's end; for a nested run it is where the host's
		// stop pattern matched.
		int parseEnd = getParseEnd();
		
		Pattern keywordPattern;
		Pattern objKeywordsPattern;
		Pattern symbolsPattern;
		Pattern numberPattern;
		Pattern specialsPattern;
		Matcher matcher;

		// Match JavaScript Keywords
		keywordPattern = Pattern
				.compile("\\b(function|prototype|debugger|super|this|const|export|extends|final|implements|native|private|protected|public|static|synchronized|throws|transient|volatile|delete|in|instanceof|new|typeof|with|break|case|catch|continue|default|do|else|finally|for|goto|if|import|package|return|switch|throw|try|while)\\b");
		matcher = keywordPattern.matcher(mSource.getText());
		// The region limits find to the range from the position up to parseEnd, so a nested run
		// never styles text that belongs to the host language.
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getKeywordStyle(), matcher.start(), matcher.end());
		}

		// Match JavaScript type keywords
		objKeywordsPattern = Pattern
				.compile("\\b(boolean|byte|char|class|double|enum|float|int|interface|long|short|var|void)\\b");
		matcher = objKeywordsPattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getTypeStyle(), matcher.start(), matcher.end());
		}

		// Match JavaScript Symbols and operators
		symbolsPattern = Pattern
				.compile("!|\\$|%|&|\\*|\\-|\\+|~|=|<|>|\\?|\\:|\\^|\\b(delete|in|instanceof|new|typeof|void|with)\\b");
		// Word operators such as typeof and new also match the keyword pass, so those ranges get
		// two spans.
		matcher = symbolsPattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getOperatorStyle(), matcher.start(), matcher.end());
		}

		// Match JavaScript Numbers
		numberPattern = Pattern
				.compile("\\b(((0(x|X)[0-9a-fA-F]+)|([0-9]+(\\.[0-9]+)?)))\\b");
		// Accepts hexadecimal such as 0x1F and decimals such as 3.14; the word boundaries keep the
		// digit in an identifier like a1 from matching.
		matcher = numberPattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find())
		{
			addSpan(mTheme.getNumberStyle(), matcher.start(), matcher.end());
		}
		
		// Match JavaScript Language Consts
		specialsPattern = Pattern
				.compile("\\b(true|false|null|NaN|Infinity|undefined)\\b");
		matcher = specialsPattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		// True when the last non-whitespace character could come before an operand, so a following
		// slash opens a regex literal. It starts false, so a slash at the very start is not read
		// as a regex.
		boolean regexPossible = false;
		while (matcher.find())
		{
			addSpan(mTheme.getLangConstStyle(), matcher.start(), matcher.end());
		}
		
		// Each pass either consumes a whole string or comment, or steps one character through the
		// advance at the bottom; the loop stops on cancellation or at parseEnd.
		while (!isCancelled() && mSource.getPosition() < parseEnd)
		{

			// Peeked without consuming, so the regexPossible branches at the end can still test it
			// after the match calls fail.
			char c = mSource.peek();

			if (!mSource.atEndOfStream() && mSource.match('"'))
			{

				boolean syntaxError = true; // assume syntax error until proven
																		// otherwise

				int start = mSource.getPosition() - 1;

				// Walks until a closing quote, a newline or the end of the stream. A backslash
				// also consumes the character after it, so an escaped quote does not end the
				// string.
				while (!isCancelled() && !mSource.passedEndOfStream())
				{

					if (mSource.match('"')) // string ended with a matching "
					{
						syntaxError = false;
						break;
					}

					if (!mSource.atEndOfStream() && mSource.match('\\'))
					{ // or found an escape sequence
						mSource.advance();
						continue;
					}
					else if (mSource.match('\n') || mSource.atEndOfStream())
					{
						// or gasp, hit the end of the line or stream
						break;
					}

					mSource.advance();
				}

				// The span runs from the opening quote through everything consumed. A string cut
				// off by a newline, with the newline included, gets the invalid style instead.
				int end = mSource.getPosition();

				if (!syntaxError)
				{
					addSpan(mTheme.getStringStyle(), start, end);
				}
				else
				{
					addSpan(mTheme.getInvalidStyle(), start, end);
				}
				
				// A string is an operand, so a slash right after it divides.
				regexPossible = false;

			}
			else if (!mSource.atEndOfStream() && mSource.match('\''))
			{

				boolean syntaxError = true; // assume syntax error until proven
																		// otherwise

				int start = mSource.getPosition() - 1;

				// Same walk as for double quotes, ending on a matching single quote.
				while (!isCancelled() && !mSource.passedEndOfStream())
				{

					if (mSource.match('\'')) // string ended with a matching '
					{
						syntaxError = false;
						break;
					}

					if (!mSource.atEndOfStream() && mSource.match('\\'))
					{ // or found an escape sequence
						mSource.advance();
						continue;
					}
					else if (mSource.match('\n') || mSource.atEndOfStream())
					{
						// or gasp, hit the end of the line or stream
						break;
					}

					mSource.advance();
				}

				int end = mSource.getPosition();

				if (!syntaxError)
				{
					addSpan(mTheme.getStringStyle(), start, end);
				}
				else
				{
					addSpan(mTheme.getInvalidStyle(), start, end);
				}
				
				regexPossible = false;

			}
			else if (mSource.match('/'))
			{

				if (mSource.match('*'))
				{

					// After match has consumed the slash and the star, the position is two past
					// the slash, so start lands on it.
					int start = mSource.getPosition() - 2;

					// Stops once match consumes star-slash, so the terminator is inside the span;
					// an unclosed comment runs to the end of the stream.
					while (!isCancelled() && !mSource.passedEndOfStream() && !mSource.match(CStyleBlockCommentEnd))
					{
						mSource.advance();
					}

					int end = mSource.getPosition();

					addSpan(mTheme.getCommentStyle(), start, end);
					
					regexPossible = false;
					// continue skips the bottom advance, because the stream already stands just
					// past the comment.
					continue;

				} else if (mSource.match('/')) {
					int start = mSource.getPosition() - 2;

					// A line comment ends once its newline is consumed, or at the end of the
					// stream.
					while (!isCancelled() && !mSource.passedEndOfStream() && !mSource.match('\n'))
					{
						mSource.advance();
					}

					int end = mSource.getPosition();

					addSpan(mTheme.getCommentStyle(), start, end);
					
					regexPossible = false;
					continue;
				} else if (regexPossible) {
					
					// start backs up one to take in the slash that match consumed; eof is the
					// count of characters left to look ahead over.
					int start = mSource.getPosition() - 1;
					int eof = mSource.eof() - mSource.getPosition();
					
					// Looks ahead with peek offsets without moving the stream: a backslash skips
					// the next offset, a slash closes the literal, and a newline gives up with no
					// span. For a\/b/g after the opening slash, offset 1 is the backslash so
					// offset 2 is skipped, offset 4 is the closing slash, and advance(5) lands on
					// g.
					for (int i = 0; !isCancelled() && i < eof; i++) {
						if (mSource.peek(i) == '\\') {
							i++;
						} else if (mSource.peek(i) == '/') {
							mSource.advance(i + 1);
							// Consumes up to three trailing flags from i, g and m, stopping at the
							// first other character, so the span covers the literal and its flags.
							for (int s = 0; s < 3; s++) {
								char ch = mSource.peek(s);
								if (ch == 'i' || 
										ch == 'g' || 
										ch == 'm') {
									mSource.advance();
								} else {
									break;
								}
							}
							addSpan(mTheme.getStringStyle(), start, mSource.getPosition());
							break;
						} else if (mSource.peek(i) == '\n') {
							break;
						}
					}
					
					regexPossible = false;
				}
			} else if (c == '(' || c == '='  || c == '['  || c == '&' || c == ':' || c == '?' || c == ',') {
				regexPossible = true;
			} else if (!Character.isWhitespace(c)) {
				regexPossible = false;
			}
			mSource.advance();
		}
		
	}
}
