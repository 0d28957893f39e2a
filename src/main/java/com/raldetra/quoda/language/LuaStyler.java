package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Styles Lua with regex passes over [position, parseEnd), then walks the stream by hand to find
 * strings, character literals and comments.
 */
public class LuaStyler extends LanguageStyler {
	private StringStream mSource;
	private Theme mTheme;

	@Override
	public boolean canParseLanguage(String language) {
		return language.equalsIgnoreCase("lua");
	}

	@Override
	public void parse() {
		mSource = getStream();
		mTheme = getTheme();

		// Case sensitive flag
		mSource.setCaseSensitive(true);

		// Every matcher below is limited to the range from the current stream position up to this
		// offset.
		int parseEnd = getParseEnd();

		// Function Definitions
		Pattern function_definition_pattern = Pattern
				.compile("\\b(function)\\s+([a-zA-Z_.:]+[.:])?([a-zA-Z_]\\w*)\\s*(\\()([^)]*)(\\))");
		Matcher function_definition_matcher = function_definition_pattern
				.matcher(mSource.getText());
		function_definition_matcher.region(mSource.getPosition(), parseEnd);

		// For "function M.obj:run(a, b)", group 2 is "M.obj:", group 3 is "run" and group 5 is "a,
		// b". Group 2 is optional and takes no part in "function run()".
		while (function_definition_matcher.find()) {
			// Table name prefix
			addSpan(mTheme.getClassStyle(),
					function_definition_matcher.start(2),
					function_definition_matcher.end(2));

			// Function name
			addSpan(mTheme.getFunctionStyle(),
					function_definition_matcher.start(3),
					function_definition_matcher.end(3));

			// Arguments
			addSpan(mTheme.getVariableStyle(),
					function_definition_matcher.start(5),
					function_definition_matcher.end(5));
		}

		// Function calls
		Pattern function_call_pattern = Pattern
				.compile("\\b([a-zA-Z_][a-zA-Z0-9_.]*)\\s*\\(");
		Matcher function_call_matcher = function_call_pattern.matcher(mSource
				.getText());
		function_call_matcher.region(mSource.getPosition(), parseEnd);

		// Only the name in group 1 is styled, not the spaces or the "(". For "string.format (" the
		// styled text is "string.format".
		while (function_call_matcher.find()) {
			addSpan(mTheme.getFunctionStyle(), function_call_matcher.start(1),
					function_call_matcher.end(1));
		}

		// Other functions
		Pattern standard_function_pattern = Pattern
				.compile("(?![^.]\\.|:)\\b(assert|collectgarbage|dofile|error|getfenv|getmetatable|ipairs|loadfile|loadstring|module|next|pairs|pcall|print|rawequal|rawget|rawset|require|select|setfenv|setmetatable|tonumber|tostring|type|unpack|xpcall|coroutine\\.(create|resume|running|status|wrap|yield)|string\\.(byte|char|dump|find|format|gmatch|gsub|len|lower|match|rep|reverse|sub|upper)|table\\.(concat|insert|maxn|remove|sort)|math\\.(abs|acos|asin|atan2?|ceil|cosh?|deg|exp|floor|fmod|frexp|ldexp|log|log10|max|min|modf|pow|rad|random|randomseed|sinh?|sqrt|tanh?)|io\\.(close|flush|input|mTokens|open|output|popen|read|tmpfile|type|write)|os\\.(clock|date|difftime|execute|exit|getenv|remove|rename|setlocale|time|tmpname)|package\\.(cpath|loaded|loadlib|path|preload|seeall)|debug\\.(debug|[gs]etfenv|[gs]ethook|getinfo|[gs]etlocal|[gs]etmetatable|getregistry|[gs]etupvalue|traceback))\\b(?=[( {])");
		Matcher standard_function_matcher = standard_function_pattern
				.matcher(mSource.getText());
		standard_function_matcher.region(mSource.getPosition(), parseEnd);

		// The lookahead requires a "(", a space or a "{" right after the name, so a bare "print"
		// at the end of a line is not styled.
		while (standard_function_matcher.find()) {
			addSpan(mTheme.getFunctionStyle(),
					standard_function_matcher.start(),
					standard_function_matcher.end());
		}

		// Color numbers
		Pattern number_pattern = Pattern
				.compile("(\\s0x[a-fA-F0-9]+)|(\\b[0-9]+(\\.[0-9]+)?([eE]-?[0-9]+)?)|(\\.[0-9]+([eE]-?[0-9]+)?)");
		Matcher number_matcher = number_pattern.matcher(mSource.getText());
		number_matcher.region(mSource.getPosition(), parseEnd);

		// The hex form needs a whitespace character before it, and that character is part of the
		// span, as in " 0xFF".
		while (number_matcher.find()) {
			addSpan(mTheme.getNumberStyle(), number_matcher.start(),
					number_matcher.end());
		}

		// Language Key Words
		Pattern lang_key_pattern = Pattern
				.compile("\\b(break|do|else|for|if|elseif|return|then|repeat|while|until|end|function|local|in)\\b");
		Matcher lang_key_matcher = lang_key_pattern
				.matcher(mSource.getText());
		lang_key_matcher.region(mSource.getPosition(), parseEnd);

		while (lang_key_matcher.find()) {
			addSpan(mTheme.getKeywordStyle(), lang_key_matcher.start(),
					lang_key_matcher.end());
		}

		// Language Constants
		Pattern lang_cons_pattern = Pattern
				.compile("(?!\\.|:)\\b(false|nil|true|_G|_VERSION|math\\.(pi|huge))\\b|(?![.])\\.{3}(?!\\.)");
		Matcher lang_cons_matcher = lang_cons_pattern
				.matcher(mSource.getText());
		lang_cons_matcher.region(mSource.getPosition(), parseEnd);

		while (lang_cons_matcher.find()) {
			addSpan(mTheme.getLangConstStyle(),
					lang_cons_matcher.start(), lang_cons_matcher.end());
		}
		
		// "self"
		Pattern self_pattern = Pattern
				.compile("(?![^.]\\.|:)\\b(self)\\b");
		Matcher self_matcher = self_pattern.matcher(mSource
				.getText());
		self_matcher.region(mSource.getPosition(), parseEnd);

		while (self_matcher.find()) {
			addSpan(mTheme.getVariableStyle(), self_matcher.start(),
					self_matcher.end());
		}

		// Operators
		Pattern operator_pattern = Pattern
				.compile("\\+|-|%|#|\\*|\\/|\\^|=|~|\\?|>|<|\\.|,|\\b(and|or|not)\\b");
		Matcher operator_matcher = operator_pattern.matcher(mSource
				.getText());
		operator_matcher.region(mSource.getPosition(), parseEnd);

		while (operator_matcher.find()) {
			addSpan(mTheme.getOperatorStyle(), operator_matcher.start(),
					operator_matcher.end());
		}

		// color all strings, chars and comments
		while (!isCancelled()) {
			// bail out if we've reached the end of the range to source
			if (mSource.getPosition() >= parseEnd)
				break;

			mSource.peek();

			// The character walk starts at the current stream position and stops at parseEnd or
			// when the task is cancelled.
			if (!mSource.atEndOfStream() && mSource.match('"')) { // strings
				boolean syntaxError = true; // used to determine if syntax is
											// invalid(didn't find the match)
				boolean escaped = false;
				// The opening quote has already been consumed, so the span starts one character
				// back.
				int start = mSource.getPosition() - 1;
				// The scan stops at the closing quote, a newline or the end of the stream. Only
				// the closing quote clears syntaxError, so an unterminated string is styled as
				// invalid.
				while (!isCancelled() && !mSource.passedEndOfStream() && !isCancelled()) {
					if (!escaped && mSource.match('"')) {
						syntaxError = false;
						break;
					} else if (!escaped && mSource.match('\\')) {
						escaped = true;
					} else if (mSource.match('\n') || mSource.atEndOfStream()) {
						// get out after eof or newline
						break;
					} else {
						escaped = false;
						mSource.advance();
					}
				}

				int end = mSource.getPosition();
				// if the parser found the match ending, it will be a properly-closed string
				if (!syntaxError) {
					addSpan(mTheme.getStringStyle(), start, end); 
				} else {
					addSpan(mTheme.getInvalidStyle(), start, end);
				}
			} else if (!mSource.atEndOfStream() && mSource.match('\'')) { // char
				boolean syntaxError = true; // used to determine if syntax is
											// invalid(didn't find the match)
				int start = mSource.getPosition() - 1;
				// A lone quote at the end of the stream is styled as a string.
				if(mSource.atEndOfStream()){
					syntaxError = false;
				} else if(mSource.match('\\')){
					if(mSource.match('u')){
						syntaxError = false;
						char ch;
						for(int i = 0; i < 4; i++){
							ch = mSource.peek();
							if(!Character.isDigit(ch) && ch != 'a' && ch != 'b' 
									&& ch != 'c' && ch != 'd' && ch != 'e' && ch != 'f'
									&& ch != 'A' && ch != 'B' 
									&& ch != 'C' && ch != 'D' && ch != 'E' && ch != 'F'){
								syntaxError = true;
								break;
							} else if(ch == '\'') {
								// we're done before we had enough characters to close the escape
								syntaxError = true;
								break;
							} else {
								mSource.advance();
							}
						}
						// A missing closing quote makes the literal invalid, and the scan skips
						// ahead to the next quote or the end of the stream.
						if(!mSource.match('\'')){
							// forgot the closing quotation mark
							syntaxError = true;
							while(!mSource.match('\'') && !mSource.atEndOfStream() && !isCancelled()){
								mSource.advance();
							}
						}
					} else {
						// The escaped character is consumed, and the string runs on to the closing
						// quote, a newline or the end of the stream.
						mSource.advance();
						syntaxError = !scanToClosingQuote();
					}
				} else if(!mSource.match('\n')){
					// a newline straight after the opening quote is invalid syntax
					mSource.advance();
					if(mSource.match('\'')){
						// we found just one character, close enough..
						syntaxError = false;
					} else {
						// More than one character before the quote is a longer string, valid only
						// with its closing quote.
						syntaxError = !scanToClosingQuote();
					}
				}
				
				int end = mSource.getPosition();
				// did the parser find the match ending?
				if (!syntaxError) {
					addSpan(mTheme.getStringStyle(), start, end); 
				} else {
					addSpan(mTheme.getInvalidStyle(), start, end);
				}
			} else if (mSource.match("--")) { //comment
				// match() has already consumed "--", so the span starts two characters back.
				int start = mSource.getPosition() - 2;
				int end;
				
				// "--[[" begins a comment that runs to the next "]]" across lines. A plain "--"
				// runs only to the next newline.
				if(mSource.match("[[")) {
					// Multiline comments
					end = mSource.findNext("]]");
				} else {
					// Line comments
					end = mSource.findNext('\n');
				}
				
				addSpan(mTheme.getCommentStyle(), start, end);
			}

			mSource.advance();
		}

		// The stream reference is cleared once parsing finishes.
		mSource = null;
	}

	/**
	 * Scans a single-quoted string on to its closing quote, which it consumes, a newline or the end
	 * of the stream, skipping escaped characters. True only if the closing quote was found.
	 */
	private boolean scanToClosingQuote() {
		while(!mSource.atEndOfStream() && !isCancelled()){
			if(mSource.match('\'')){
				return true;
			} else if(mSource.match('\n')){
				return false;
			} else {
				// A backslash is passed together with the character it escapes.
				mSource.match('\\');
				mSource.advance();
			}
		}
		return false;
	}
}
