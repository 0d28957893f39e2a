/*
 * Highlights Visual Basic source by adding styled spans to the text between the stream's current
 * position and getParseEnd(). parse first runs a series of case-insensitive regular-expression
 * passes over that region: keywords, type names, called names, directives, operators, numbers and
 * True/False. These passes never move the stream's cursor. A final character-by-character loop
 * then walks the same region with the cursor to find string literals and apostrophe or REM
 * comments, which need a start and end marker rather than a single token. canParseLanguage returns
 * false for every name.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Language styler for VisualBasic.
 * 
 */
public class VisualBasicStyler extends LanguageStyler {

    /**
     * @see LanguageStyler#canParseLanguage(String)
     */
    @Override
    public boolean canParseLanguage(String language) {
        return false;
    }

    /**
     * @see LanguageStyler#parse()
     */
    @Override
    public void parse() {
        StringStream source = getStream();
        Theme theme = getTheme();
        // Case-insensitive matching lets the REM check in the final loop also catch rem and Rem,
        // in line with the CASE_INSENSITIVE flag on the regex passes.
        source.setCaseSensitive(false);

        // Captured once so every pass, regex and manual, stops at the same offset.
        int parseEnd = getParseEnd();

        Pattern pattern;
        Matcher matcher;

        // Keywords.

        pattern = Pattern
                .compile(
                        "\\b(A(dd(Handler|ressOf)|lias|n(d|dAlso|si)|s|ssembly|uto)|By(Ref|Val)|C(a(ll|se|tch)|lass|onst)|D(e(clare|fault|legate)|i(m|irectCase)|o)|E(ach|ls(e|eIf)|n(d|um)|r(ase|ror)|vent|xit)|F(inally|or|riend|unction)|G(e(t|tType)|oSub|oTo)|Handles|I(f|mp(lements|orts))|I(n|nherits|nterface|s)|L(et|(i(b|ke))|oop)|M(e|od|odule|(ust(Inherit|Override))|yBase|yClass)|N(amespace|e(w|xt)|o(t|thing|tInheritable|tOverridable))|O(n|ptio(n|nal)|r|rElse|ver(loads|ridable|rides))|P(aramArray|r(eserve|ivate|operty|otected)|ublic)|R(aiseEvent|e(adOnly|Dim|moveHandler|sume|turn))|S(e(lect|t)|h(adows|ared|ort)|t(atic|ep|op|ructure)|ub|yncLock)|T(h(en|row)|o|ry|ypeOf)|Un(icode|til)|Variant|W(h(en|ile)|it(h|hEvents)|riteOnly)|Xor)\\b",
                        Pattern.CASE_INSENSITIVE);

        // Word boundaries on both sides keep partial hits out, so the Do at the start of Double
        // gets no keyword span.
        matcher = pattern.matcher(source.getText());
        // The region starts at the stream's current position rather than zero, so only the part
        // still to be parsed gets spans. getText() is the whole buffer, so matcher offsets are
        // absolute and go to addSpan unchanged.
        matcher.region(source.getPosition(), parseEnd);

        while (matcher.find()) {
            addSpan(theme.getKeywordStyle(), matcher.start(), matcher.end());
        }

        // Type identifiers.

        pattern = Pattern.compile("\\b(B(oolean|yte)|Char|D(ecimal|ouble|ate)|Integer|Long|String)\\b",
                Pattern.CASE_INSENSITIVE);

        matcher = pattern.matcher(source.getText());
        matcher.region(source.getPosition(), parseEnd);

        while (matcher.find()) {
            addSpan(theme.getTypeStyle(), matcher.start(), matcher.end());
        }

        // Functions. Only the name (second group) is styled, not the
        // whitespace before it or the opening bracket.
        pattern = Pattern.compile("\\b(\\s*)([a-zA-Z0-9_]+)\\s*\\(");
        matcher = pattern.matcher(source.getText());
        matcher.region(source.getPosition(), parseEnd);

        while (matcher.find()) {
            // Any word directly followed by an opening bracket counts, so text such as If ( can
            // also receive a keyword span from the earlier pass.
            addSpan(theme.getFunctionStyle(), matcher.start(2), matcher.end(2));
        }

        // Preprocessor directives.

        pattern = Pattern.compile("(#)(\\s*|\\s*(End)\\s*)(Const|E(xternalSource|lse)|If|Then|Region)\\b",
                Pattern.CASE_INSENSITIVE);

        matcher = pattern.matcher(source.getText());
        matcher.region(source.getPosition(), parseEnd);

        while (matcher.find()) {
            // The optional whitespace and End between '#' and the directive name let #End Region
            // or # If be styled as one span from the hash onward.
            addSpan(theme.getPreprocessorStyle(), matcher.start(), matcher.end());
        }

        // Operators.

        pattern = Pattern.compile("!|\\$|%|&|\\*|\\-|\\+|~|=|<|>|\\?|\\:|\\^");
        matcher = pattern.matcher(source.getText());
        matcher.region(source.getPosition(), parseEnd);

        while (matcher.find()) {
            addSpan(theme.getOperatorStyle(), matcher.start(), matcher.end());
        }

        // Numeric literals. Doesn't support scientific notation, the letter
        // suffixes or trailing periods.

        pattern = Pattern.compile("\\b([0-9][0-9\\.]+&??)\\b");
        // The pattern needs a digit followed by at least one more digit or period, so values such
        // as 10 and 3.14 are matched.
        matcher = pattern.matcher(source.getText());
        matcher.region(source.getPosition(), parseEnd);

        while (matcher.find()) {
            addSpan(theme.getNumberStyle(), matcher.start(), matcher.end());
        }

        // Language-defined constants.

        pattern = Pattern.compile("\\b(True|False)\\b", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(source.getText());
        matcher.region(source.getPosition(), parseEnd);

        while (matcher.find()) {
            addSpan(theme.getLangConstStyle(), matcher.start(), matcher.end());
        }

        // String literals and line comments (regular and REM). They're all
        // found by searching for a starting character and a terminating one,
        // so they are all grouped together.

        while (!isCancelled() && source.getPosition() < parseEnd) {
            // Every branch below moves the cursor through match or advance, so the loop works
            // toward parseEnd; it also stops as soon as the styler is cancelled.
            source.peek();

            if (!source.atEndOfStream() && source.match('\"')) {
                // String.
                boolean syntaxError = true;
                boolean escaping = false;
                // match consumed the opening quote, so one position back is the quote's own offset
                // and the span includes it.
                int startPos = source.getPosition() - 1;

                while (!isCancelled() && !source.passedEndOfStream()) {
                    if (isCancelled()) {
                        break;
                    }

                    if (!escaping) {
                        if (source.match('\"')) {
                            syntaxError = false;
                            break;
                        }
                    }

                    // A newline before the closing quote ends the scan with syntaxError still
                    // true. An unclosed string is therefore styled invalid up to the line break
                    // instead of running on into later lines.
                    if (source.match('\n')) {
                        break;
                    }

                    // Reaching the end of the text also leaves syntaxError set, so the string is
                    // shown as invalid.
                    if (source.atEndOfStream()) {
                        break;
                    }

                    escaping = false;
                    source.advance();
                }

                // For a closed string the cursor sits just past the closing quote, so "ab"
                // starting at offset 10 gives a span from 10 to 14.
                int endPos = source.getPosition();

                // Checks if a syntax error in the string is in place
                if (!syntaxError) {
                    addSpan(theme.getStringStyle(), startPos, endPos);
                } else {
                    addSpan(theme.getInvalidStyle(), startPos, endPos);
                }

                source.advance();
            } else if (source.match('\'')) {
                // Line comment.
                int startPos = source.getPosition() - 1;

                while (!isCancelled()) {
                    if (source.passedEndOfStream()) {
                        break;
                    }

                    // Stopping at the newline ends the comment with its line, and the check before
                    // it ends a comment on a last line that has no line break.
                    if (source.match('\n')) {
                        break;
                    }

                    source.advance();
                }

                int endPos = source.getPosition();
                addSpan(theme.getCommentStyle(), startPos, endPos);
            } else if (source.match("REM")) {
                // REM statement, which is the same thing as a line comment.
                if (Character.isWhitespace(source.peek())) {
                    // Three back is the R of the matched REM. The whitespace check keeps words
                    // like Remove from being read as comments; when it fails, the three letters
                    // have already been consumed and get no span.
                    int startPos = source.getPosition() - 3;

                    while (!isCancelled()) {
                        if (source.passedEndOfStream()) {
                            break;
                        }

                        if (source.match('\n')) {
                            break;
                        }

                        source.advance();
                    }

                    int endPos = source.getPosition();
                    addSpan(theme.getCommentStyle(), startPos, endPos);
                }
            } else {
                source.advance();
            }
        }
    }
}
