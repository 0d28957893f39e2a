/*
 * Adds highlight spans for Python source in the same two phases as PhpStyler: regex passes over
 * the region from the stream position to the parse end, then a character loop over the stream. The
 * passes tag keywords, def and call names, self/cls and dunder names, builtin types, operators,
 * numbers, constants and class declarations. The loop handles '#' comments and single-, double-
 * and triple-quoted strings, and styles an unterminated single-line string as invalid. The stream
 * field is held only for the duration of parse and is cleared at the end.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PythonStyler extends LanguageStyler {
    /**
     * Set at the start of parse and set to null when it returns.
     */
    private StringStream mSource;
    private Theme mTheme;

    @Override
    public boolean canParseLanguage(String language) {
        // Compares ignoring case, so "Python" also selects this styler.
        return language.equalsIgnoreCase("python");
    }

    @Override
    public void parse() {
        mSource = getStream();
        mTheme = getTheme();
        // Case sensitivity is set on the stream before the match calls in the loop below.
        mSource.setCaseSensitive(true);
        int parseEnd = getParseEnd();
        Pattern pattern;
        Matcher matcher;

        // Keywords are matched case-sensitively as whole words, so "If" or "Print" is not styled.
        pattern = Pattern.compile("\\b(as|assert|del|exec|print|global|import|from|elif|else|except|finally|for|if|try|while|with|break|continue|pass|raise|return|yield)\\b");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getKeywordStyle(), matcher.start(), matcher.end());
        }

        // The lookahead captures the name without consuming it, so for "def area(self):" group 2
        // is "area" while the match itself ends after "def ".
        pattern = Pattern.compile("(def)\\s+(?=([A-Za-z_][A-Za-z0-9_]*)(\\s*\\()?)");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getFunctionStyle(), matcher.start(2), matcher.end(2));
        }

        // Call names need at least two characters before the '(', so "len (x)" styles "len" but a
        // one-letter call such as "f(x)" is not styled by this pass.
        pattern = Pattern.compile("\\b([a-zA-Z_][a-zA-Z0-9_]+)\\s*\\(");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getFunctionStyle(), matcher.start(1), matcher.end(1));
        }

        // __all__ __bases__ __class__ __debug__ __dict__ __doc__ __file__ __members__ __metaclass__ __methods__ __name__ __slots__ __weakref__
        pattern = Pattern.compile("\\b(self|cls|__(all|bases|class|debug|dict|doc|file|members|metaclass|methods|name|slots|weakref)__)\\b");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getVariableStyle(), matcher.start(), matcher.end());
        }

        // Declaration words and builtin type or constructor names share the type style.
        pattern = Pattern.compile("\\b(class|def|lambda|basestring|bool|buffer|classmethod|complex|dict|enumerate|file|float|frozenset|int|list|long|object|open|property|reversed|set|slice|staticmethod|str|super|tuple|type|unicode|xrange)\\b");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getTypeStyle(), matcher.start(), matcher.end());
        }

        // Symbol operators match singly, and "and", "in", "is", "not" and "or" count as operators
        // only as whole words.
        pattern = Pattern.compile("!|\\||%|&|\\*|\\-|\\+|~|=|<|>|\\?|\\:|\\^|~|(\\b(and|in|is|not|or)\\b)");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getOperatorStyle(), matcher.start(), matcher.end());
        }

        // Numbers may carry a j, J or L suffix, so "3j", "10L" and "0xFF" each form one span.
        pattern = Pattern.compile("\\b(((0(x|X)[0-9a-fA-F]*)|(([0-9]+\\.?[0-9]*)|(\\.[0-9]+))((e|E)(\\+|-)?[0-9]+)?)[jJL]?)\\b");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getNumberStyle(), matcher.start(), matcher.end());
        }

        // Builtin constants are case-sensitive, so "none" is not styled.
        pattern = Pattern.compile("\\b(None|True|False|Ellipsis|NotImplemented)\\b");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getLangConstStyle(), matcher.start(), matcher.end());
        }

        // Group 3 is the class name and group 5 a single base in parentheses, so "class Foo(Bar):"
        // styles both "Foo" and "Bar". With two bases, as in "class Foo(A, B):", the pattern does
        // not match.
        pattern = Pattern.compile("(class)\\s+(([a-zA-Z_][a-zA-Z0-9_]*)\\s*(\\(([a-zA-Z_][a-zA-Z_0-9]*)\\))?\\s*\\:)");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getClassStyle(), matcher.start(3), matcher.end(3));
            addSpan(mTheme.getClassStyle(), matcher.start(5), matcher.end(5));
        }


        // Character stream parsing
        while (isCancelled() == false && mSource.getPosition() < parseEnd) {
            // The span runs from the '#' to the position findNext returns for the next newline, or
            // to eof() when there is none. The continue skips the trailing advance.
            if (mSource.atEndOfStream() == false && mSource.match('#')) {
                int start = mSource.getPosition() - 1;
                int end = mSource.findNext('\n');

                if (end < 0) {
                    end = mSource.eof();
                }

                addSpan(mTheme.getCommentStyle(), start, end);
                continue;
            } else if (mSource.atEndOfStream() == false && mSource.match('"')) {
                int start = mSource.getPosition() - 1;

                // The span start widens by one when peek(-1) reads r or R, and by one more when
                // peek(-2) then reads u or U.
                if (mSource.peek(-1) == 'r' || mSource.peek(-1) == 'R') {
                    --start;

                    if (mSource.peek(-2) == 'u' || mSource.peek(-2) == 'U') {
                        --start;
                    }
                }

                // Two more quotes right after the first mean a triple-quoted string. For the empty
                // string "", this match fails on the single quote that follows, and the loop below
                // closes it at once.
                if (mSource.match("\"\"") == false) {
                    boolean syntaxError = true;

                    // A backslash skips the next character. A newline or the end of the stream
                    // stops the scan with syntaxError still set, so the unclosed string is styled
                    // as invalid.
                    while (isCancelled() == false && mSource.passedEndOfStream() == false && isCancelled() == false) {
                        if (mSource.match('"')) {
                            syntaxError = false;
                            break;
                        } else if (mSource.match('\\')) {
                            mSource.advance();
                            continue;
                        } else if (mSource.match('\n') || mSource.atEndOfStream()) {
                            break;
                        }
                        mSource.advance();
                    }

                    int end = mSource.getPosition();

                    if (syntaxError == false) {
                        addSpan(mTheme.getStringStyle(), start, end);
                    } else {
                        addSpan(mTheme.getInvalidStyle(), start, end);
                    }
                } else { // Multiline string (""")
                    // A triple-quoted string may span lines. Its span ends where findNext finds
                    // the closing triple quote, or at eof() when none exists.
                    int end = mSource.findNext("\"\"\"");

                    if (end < 0) {
                        end = mSource.eof();
                    }

                    addSpan(mTheme.getStringStyle(), start, end);
                }
            } else if (mSource.atEndOfStream() == false && mSource.match('\'')) {
                int start = mSource.getPosition() - 1;

                if (mSource.peek(-1) == 'r' || mSource.peek(-1) == 'R') {
                    --start;

                    if (mSource.peek(-2) == 'u' || mSource.peek(-2) == 'U') {
                        --start;
                    }
                }

                // Two more single quotes mean a triple-quoted ''' string, handled in the else
                // branch.
                if (mSource.match("''") == false) {
                    boolean syntaxError = true;

                    while (isCancelled() == false && mSource.passedEndOfStream() == false && isCancelled() == false) {
                        if (mSource.match('\'')) {
                            syntaxError = false;
                            break;
                        } else if (mSource.match('\\')) {
                            mSource.advance();
                            continue;
                        } else if (mSource.match('\n') || mSource.atEndOfStream()) {
                            break;
                        }
                        mSource.advance();
                    }

                    int end = mSource.getPosition();

                    if (syntaxError == false) {
                        addSpan(mTheme.getStringStyle(), start, end);
                    } else {
                        addSpan(mTheme.getInvalidStyle(), start, end);
                    }
                } else { // Multiline string (''')
                    int end = mSource.findNext("'''");

                    if (end < 0) {
                        end = mSource.eof();
                    }

                    addSpan(mTheme.getStringStyle(), start, end);
                }
            }

            // Steps one character per iteration; the comment branch skips this step via continue.
            mSource.advance();
        }

        // Clean up
        mSource = null;
    }
}
