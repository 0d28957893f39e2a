/*
 * Highlights Lisp by adding styled spans from the stream's current position up to getParseEnd.
 * parse first runs a series of regex passes over the text, each confined to that region, then
 * walks the stream character by character to mark strings and semicolon comments. The regex passes
 * take their region start from mSource.getPosition, so they must run before the character loop,
 * which advances that position.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.QuodaPreferences;
import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LispStyler extends LanguageStyler {
	/**
	 * Set afresh on each parse call and shared by the regex passes and the character loop.
	 */
	StringStream mSource;
	Theme mTheme;
	int parseEnd;

	@Override
	public boolean canParseLanguage( String language ) {
		return language.equalsIgnoreCase( "lisp" );
	}

	@Override
	public void parse() {
		// Get the string stream to parse
		mSource = getStream();
		mTheme = QuodaPreferences.getInstance().getTheme();

		parseEnd = getParseEnd();

		// Function Definitions
		Pattern def_func_pattern = Pattern
				.compile("(\\b((defun|defmethod|defmacro))\\b)(\\s+)((\\w|\\-|\\!|\\?)*)");
		Matcher def_func_matcher = def_func_pattern
				.matcher(mSource.getText());
		// Group 2 is the defining keyword and group 5 the name, made of word characters, '-', '!'
		// and '?'. For "(defun my-fn (x)" the spans are "defun" and "my-fn". Group 5 may also
		// match empty text.
		def_func_matcher.region(mSource.getPosition(), parseEnd);

		while (def_func_matcher.find()) {
			addSpan(mTheme.getKeywordStyle(), def_func_matcher.start(2),
					def_func_matcher.end(2));
			addSpan(mTheme.getFunctionStyle(), def_func_matcher.start(5),
					def_func_matcher.end(5));
		}

		// Keywords and standard functions
		Pattern keyword_pattern = Pattern
				.compile("\\b(cons|car|cdr|cond|lambda|format|setq|setf|quote|eval|append|list|listp|memberp|t|load|progn)\\b");
		// The \b anchors keep names whole: "car" is styled in "(car x)" but not inside "cart". A
		// standalone t also gets the function style.
		Matcher keyword_matcher = keyword_pattern.matcher(mSource.getText());
		keyword_matcher.region(mSource.getPosition(), parseEnd);

		while (keyword_matcher.find()) {
			addSpan(mTheme.getFunctionStyle(), keyword_matcher.start(),
					keyword_matcher.end());
		}

		// User constants
		Pattern user_const_pattern = Pattern
				.compile("(#)(\\w|[\\\\+-=<>'\"&#])+");
		Matcher user_const_matcher = user_const_pattern.matcher(mSource
				.getText());
		user_const_matcher.region(mSource.getPosition(), parseEnd);

		while (user_const_matcher.find()) {
			addSpan(mTheme.getUserConstStyle(), user_const_matcher.start(),
					user_const_matcher.end());
		}

		// Dynamic variables
		Pattern dyn_var_pattern = Pattern.compile("(\\*)(\\S*)(\\*)");
		// \S* is greedy and cannot cross whitespace, so "*print-base*" becomes one variable span
		// and the lone star in "(* 2 3)" is left alone.
		Matcher dyn_var_matcher = dyn_var_pattern.matcher(mSource.getText());
		dyn_var_matcher.region(mSource.getPosition(), parseEnd);

		while (dyn_var_matcher.find()) {
			addSpan(mTheme.getVariableStyle(), dyn_var_matcher.start(),
					dyn_var_matcher.end());
		}

		// Other keywords
		Pattern other_keywords = Pattern
				.compile("\\b(case|do|let|loop|if|else|when)\\b");
		Matcher other_keywords_matcher = other_keywords.matcher(mSource
				.getText());
		other_keywords_matcher.region(mSource.getPosition(), parseEnd);

		while (other_keywords_matcher.find()) {
			addSpan(mTheme.getKeywordStyle(), other_keywords_matcher.start(),
					other_keywords_matcher.end());
		}

		// Logical Operators
		Pattern logic_operators_pattern = Pattern
				.compile("\\b(eq|neq|and|or)\\b");
		Matcher logic_operators_matcher = logic_operators_pattern
				.matcher(mSource.getText());
		logic_operators_matcher.region(mSource.getPosition(), parseEnd);

		while (logic_operators_matcher.find()) {
			addSpan(mTheme.getOperatorStyle(),
					logic_operators_matcher.start(),
					logic_operators_matcher.end());
		}

		// Lisp Constants
		Pattern lang_cons_pattern = Pattern.compile(
				"\\b(null|nil)\\b");
		Matcher lang_cons_matcher = lang_cons_pattern
				.matcher(mSource.getText());
		lang_cons_matcher.region(mSource.getPosition(),
				parseEnd);

		while (lang_cons_matcher.find()) {
			addSpan(mTheme.getLangConstStyle(),
					lang_cons_matcher.start(),
					lang_cons_matcher.end());
		}

		// Color all numbers
		Pattern number_pattern = Pattern
				.compile("\\b((0(x|X)[0-9a-fA-F]*)|(([0-9]+\\.?[0-9]*)|(\\.[0-9]+))((e|E)(\\+|-)?[0-9]+)?)(L|l|UL|ul|u|U|F|f|ll|LL|ull|ULL)?\\b");
		// Matches hex such as 0x1F, decimals such as 42 or 1.5e3, and C-style suffixes such as UL,
		// each as one span.
		Matcher number_matcher = number_pattern.matcher(mSource.getText());
		number_matcher.region(mSource.getPosition(), parseEnd);

		while (number_matcher.find()) {
			addSpan(mTheme.getNumberStyle(), number_matcher.start(),
					number_matcher.end());
		}

		// Color all strings and comments
		while (!isCancelled()) {
			// Bail out if we've reached the end of the range to source
			if (mSource.getPosition() >= parseEnd) {
				break;
			}

			if (!mSource.atEndOfStream() && mSource.match('"')) { // Match
																	// Strings
				boolean escaped = false;
				// The opening quote has already been matched past, so the span starts one
				// character back. The inner loop runs until an unescaped quote or past the end of
				// the stream, without stopping at parseEnd or newlines.
				int start = mSource.getPosition() - 1;
				while (!isCancelled() && !mSource.passedEndOfStream() && !isCancelled()) {
					if (!escaped && mSource.match('"')) {
						break;
					} else if (!escaped && mSource.match('\\')) {
						// The escaped flag makes the next character, even a quote, get advanced
						// over, so "a\"b" stays one string.
						escaped = true;
					} else {
						escaped = false;
						mSource.advance();
					}
				}
				int end = mSource.getPosition();
				addSpan(mTheme.getStringStyle(), start, end);

			} else if (mSource.match(';')) { // Match comments on a single line
				// Steps back over the matched semicolon; the span ends at the offset findNext
				// returns for the next newline.
				int start = mSource.getPosition() - 1;
				int end = mSource.findNext('\n');
				addSpan(mTheme.getCommentStyle(), start, end);
			}

			mSource.advance();
		}
	}
}
