/*
 * Highlights Java source in two phases. First, eleven regex passes run over the stream's text,
 * each limited to the region from the current position to the parse end. They add spans for calls,
 * keywords, primitive types, class names, import paths, constants, annotations, operators, numbers
 * and literals. Then a character scan finds string literals, char literals and comments. The regex
 * passes never move the stream, so the scan covers the same region. The same text can get several
 * spans, for instance a name caught by both the class-name and the constant pass.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JavaStyler extends LanguageStyler
{

	/**
	 * Terminator sequence handed to match, so block comments end only on a star followed by a
	 * slash.
	 */
	private char[] CStyleBlockCommentEnd = { '*', '/'};

	StringStream mSource;
	Theme mTheme;
	
	@Override
	public boolean canParseLanguage(String language)
	{
		return language.equalsIgnoreCase("java");
	}

	@Override
	public void parse()
	{

		mSource = getStream();
		mTheme = getTheme();
		mSource.setCaseSensitive(true);
		
		int parseEnd = getParseEnd();
		
		Pattern functionNamePattern;
		Pattern keywordPattern;
		Pattern objKeywordsPattern;
		Pattern createObjPattern;
		Pattern matchInlinePattern;
		Pattern userConstsPattern;
		Pattern preprocessorPattern;
		Pattern symbolsPattern;
		Pattern numberPattern;
		Pattern specialsPattern;
		Matcher matcher;

		// Match Java function call
		functionNamePattern = Pattern
				.compile("\\b(?!((if|else|do|while|catch|synchronized|for|switch)\\b\\s*|@))([a-zA-Z_][a-zA-Z0-9_]+)\\s*\\(");
		// Group 3 is the called name. The lookahead rejects control keywords and annotations
		// before a parenthesis, so if (x) is not styled while foo (1) styles foo. The second
		// character class needs one or more further characters, so single-letter names are not
		// matched.
		matcher = functionNamePattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find()) {
			addSpan(mTheme.getFunctionStyle(), matcher.start(3), matcher.end(3));
		}

		// Match Java Keywords
		keywordPattern = Pattern
				.compile("\\b(abstract|continue|for|new|switch|assert|default|if|package|synchronized|boolean|do|goto|private|this|break|double|implements|protected|throw|byte|else|import|public|throws|case|enum|instanceof|return|transient|catch|extends|int|short|try|char|final|interface|static|void|class|finally|long|strictfp|volatile|const|float|native|super|while)\\b");
		matcher = keywordPattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find()) {
			addSpan(mTheme.getKeywordStyle(), matcher.start(), matcher.end());
		}

		// Match Java primitive types
		objKeywordsPattern = Pattern.compile("\\b(byte|int|short|long|double|float|char|boolean)\\b");
		// These names are also in the keyword list above, so they carry both a keyword and a type
		// span.
		matcher = objKeywordsPattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find()) {
			addSpan(mTheme.getTypeStyle(), matcher.start(), matcher.end());
		}

		// Match class name after the keyword new
		createObjPattern = Pattern.compile("\\b(new)\\s*(\\w+)\\s*\\(");
		// Group 2 is the class being created, so new Foo(1) styles Foo. Only whitespace may sit
		// between the name and the parenthesis, so a form with type arguments does not match.
		matcher = createObjPattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find()) {
			addSpan(mTheme.getClassStyle(), matcher.start(2), matcher.end(2));
		}
		
		// Match Java CamelCaseNames
		createObjPattern = Pattern.compile("\\b(?:[a-z]\\w*(\\.))*([A-Z]+\\w*)(?!\\()\\b");
		// Skips any lower-case prefix such as java.util. and styles only the capitalised part in
		// group 2, so java.util.List styles List. The lookahead leaves out a capitalised name
		// directly followed by an opening parenthesis.
		matcher = createObjPattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find()) {
			addSpan(mTheme.getClassStyle(), matcher.start(2), matcher.end(2));
		}
		
		// Match Java imports and package declarations
		matchInlinePattern = Pattern.compile("(import|package)([^;]*;)");
		// Group 2 runs from after the keyword through the semicolon, for example "
		// java.util.List;" in an import. Those characters therefore also carry the normal text
		// style, added after the class span from the pass above.
		matcher = matchInlinePattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find()) {
			addSpan(mTheme.getNormalTextStyle(), matcher.start(2), matcher.end(2));
		}
		
		// Match Java User Consts
		userConstsPattern = Pattern.compile("(\\.)?\\b([A-Z][A-Z0-9_]+)(?!&lt;|\\.class|\\s*\\w+\\s*=)\\b");
		// Group 2 is a run of two or more capitals, digits or underscores that starts with a
		// capital, such as MAX_SIZE. The lookahead drops runs followed by .class, or by a name and
		// an equals sign as in ID x =.
		matcher = userConstsPattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find()) {
			addSpan(mTheme.getUserConstStyle(), matcher.start(2), matcher.end(2));
		}
		
		// Match Java Annotations
		preprocessorPattern = Pattern.compile("@\\w*");
		// Matches an at sign and the word after it, so @Override is styled whole; because the word
		// part may be empty, a lone at sign also matches.
		matcher = preprocessorPattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find()) {
			addSpan(mTheme.getPreprocessorStyle(), matcher.start(), matcher.end());
		}
		
		// Match Java Symbols and operators
		symbolsPattern = Pattern.compile("!|\\$|%|&|\\*|\\-|\\+|~|=|<|>|\\?|\\:|\\^");
		matcher = symbolsPattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find()) {
			addSpan(mTheme.getOperatorStyle(), matcher.start(), matcher.end());
		}

		// Match Java Numbers
		numberPattern = Pattern
				.compile("\\b(((0(x|X)[0-9a-fA-F]*)|(([0-9]+\\.?[0-9]*)|(\\.[0-9]+))((e|E)(\\+|-)?[0-9]+)?)([LlFfUuDd]|UL|ul)?)\\b");
		// Accepts hex such as 0xFFL, and decimals with an optional fraction and exponent such as
		// 1.5e-3f. The suffixes L, F, U, D or UL may appear in either case.
		matcher = numberPattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find()) {
			addSpan(mTheme.getNumberStyle(), matcher.start(), matcher.end());
		}
		
		// Match Java Language Consts
		specialsPattern = Pattern.compile("\\b(true|false|null)\\b");
		matcher = specialsPattern.matcher(mSource.getText());
		matcher.region(mSource.getPosition(), parseEnd);
		while (matcher.find()) {
			addSpan(mTheme.getLangConstStyle(), matcher.start(), matcher.end());
		}
		
		while (!isCancelled() && mSource.getPosition() < parseEnd)
		{

			// The peeked character is discarded; the branches below read through match.
			mSource.peek();

			if (!mSource.atEndOfStream() && mSource.match('"'))
			{

				boolean syntaxError = true; // assume syntax error until proven
																		// otherwise
				boolean slashed = false; // allows for \\
				int start = mSource.getPosition() - 1;

				// Walks to the closing quote. After a backslash, slashed makes the next character,
				// even a quote, be advanced over instead of ending the string. A newline or the
				// end of the stream stops the walk with syntaxError still set.
				while (!isCancelled() && !mSource.passedEndOfStream() && !isCancelled())
				{
					if (!slashed && mSource.match('"')) // string ended with a matching "
					{
						syntaxError = false;
						break;
					}

					if (!slashed && mSource.match('\\'))
					{ // or found an escape sequence
						slashed = true;
					}
					else if (mSource.match('\n') || mSource.atEndOfStream())
					{
						// or gasp, hit the end of the line or stream
						break;
					}
					else
					{
						slashed = false;
						mSource.advance();
					}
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

			}
			else if (!mSource.atEndOfStream() && mSource.match('\''))
			{

				boolean syntaxError = true; // assume syntax error until proven
																		// otherwise
				int start = mSource.getPosition() - 1;

				if (mSource.atEndOfStream())
				{
					syntaxError = false;
				}
				else if (mSource.match('\\'))
				{
					// Unicode escape: exactly four hex digits must follow the u, then a closing
					// quote. A non-hex character or a missing closing quote marks the literal
					// invalid.
					if (mSource.match('u'))
					{
						// Unicode escape support
						syntaxError = false;
						char ch;

						for (int i = 0; i < 4; i++)
						{
							ch = mSource.peek();
							if (!Character.isDigit(ch) && ch != 'a' && ch != 'b'
									&& ch != 'c' && ch != 'd' && ch != 'e' && ch != 'f'
									&& ch != 'A' && ch != 'B' && ch != 'C' && ch != 'D'
									&& ch != 'E' && ch != 'F')
							{
								syntaxError = true;
								break;
							}
							if (ch == '\'')
							{
								syntaxError = true;
								break;
							}
							mSource.advance();
						}

						// When the closing quote is missing, skips ahead to the next quote or the
						// end of the stream, so the invalid span covers the whole attempted
						// literal.
						if (!mSource.match('\''))
						{
							syntaxError = true;
							while (!mSource.match('\'') && !mSource.atEndOfStream() && !isCancelled())
							{
								mSource.advance();
							}
						}
					}
					else
					{
						// Any other escape, such as backslash n: the escaped character is consumed
						// and a quote must follow directly.
						mSource.advance();
						if (mSource.match('\''))
						{
							syntaxError = false;
						}
					}
				}
				else if (!mSource.match('\n'))
				{
					// A plain literal like 'a' holds one character. With more characters before
					// the quote, as in 'ab', the span runs to the next quote and is marked
					// invalid.
					mSource.advance();
					if (mSource.match('\''))
					{
						syntaxError = false;
					}
					else
					{
						while (!mSource.match('\'') && !mSource.atEndOfStream() && !isCancelled())
						{
							mSource.advance();
						}
					}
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

			}
			else if (mSource.match('/'))
			{

				if (mSource.match('*'))
				{

					if (mSource.match('*'))
					{

						// A doc comment: after match has taken slash, star and star, the position
						// is three past the slash, so start lands on it.
						int start = mSource.getPosition() - 3;

						// Stops once match consumes star-slash, so the terminator is inside the
						// span; an unclosed comment runs to the end of the stream.
						while (!isCancelled() && !mSource.passedEndOfStream() && !mSource.match(CStyleBlockCommentEnd))
						{
							mSource.advance();
						}

						int end = mSource.getPosition();

						addSpan(mTheme.getCommentStyle(), start, end);
						// continue avoids the bottom advance, since the stream already stands just
						// past the comment.
						continue;

					}
					else
					{

						// Plain block comment; start backs up two to the slash.
						int start = mSource.getPosition() - 2;

						while (!isCancelled() && !mSource.passedEndOfStream() && !mSource.match(CStyleBlockCommentEnd))
						{
							mSource.advance();
						}

						int end = mSource.getPosition();

						addSpan(mTheme.getCommentStyle(), start, end);
						continue;

					}

				} else if (mSource.match('/'))
				{
					int start = mSource.getPosition() - 2;

					// A line comment ends once its newline is consumed, or at the end of the
					// stream.
					while (!isCancelled() && !mSource.passedEndOfStream() && !mSource.match('\n'))
					{
						mSource.advance();
					}

					int end = mSource.getPosition();

					addSpan(mTheme.getCommentStyle(), start, end);
					continue;
				}
			}
			// Steps over a character that no branch consumed.
			mSource.advance();
		}
		// The stream is only needed during parse, so the reference is dropped here.
		mSource = null;
	}
}
