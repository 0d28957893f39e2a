/*
 * Adds highlight spans for PHP source between the stream's current position and the parse end, in
 * two phases. First, a series of regular-expression passes scan the text and tag class names,
 * keywords, types, function calls, constants, numbers, operators, variables, property accesses and
 * open/close tags with styles from the theme. Then a character loop walks the stream itself and
 * finds double- and single-quoted strings, block and line comments, and heredocs. It styles these
 * as strings or comments, or as invalid when a string or heredoc is never closed. The stream and
 * theme are read into fields at the start of parse, and the stream field is cleared at the end.
 * The loop checks isCancelled, so a long parse can stop early.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhpStyler extends LanguageStyler {
    /**
     * Stream being parsed, valid only while parse runs: parse assigns it first and sets it to null
     * before returning.
     */
    StringStream mSource;
    /**
     * Theme that supplies every style passed to addSpan during the current parse.
     */
    Theme mTheme;

    public PhpStyler() { }

    @Override
    public boolean canParseLanguage(String language) {
        // Compares the language id ignoring case, so "PHP" and "Php" both select this styler.
        return language.equalsIgnoreCase("php");
    }

    @Override
    public void parse() {
        mSource = getStream();
        mTheme = getTheme();
        // Exclusive upper bound for the regex regions and the character loop below, although the
        // comment and heredoc scans are bounded by the stream's end instead.
        int parseEnd = getParseEnd();
        Pattern pattern;

        // Case sensitivity is set on the stream before any of its match calls below.
        mSource.setCaseSensitive(true);

        // Class names are capitalised identifiers not followed by '(', optionally reached through
        // lowercase dotted segments. Only group 2 is styled, so in "util.Helper" just "Helper" is
        // marked.
        pattern = Pattern.compile("\\b(?:[a-z]\\w*(\\.))*([A-Z]+\\w*)(?!\\()\\b");
        Matcher matcher = pattern.matcher(mSource.getText());
        // The region starts at the stream's current position rather than 0. Matching does not move
        // the stream, so the later passes and the loop below start from that same place.
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getClassStyle(), matcher.start(2), matcher.end(2));
        }

        // Keywords are matched case-insensitively as whole words. Nested groups compress
        // spellings; for example, "p(r(ivate|otected)|ublic)" covers private, protected and
        // public.
        pattern = Pattern.compile("\\b(function|(require|include)(_once)?|echo|print|parent|self|clone|class|interface|global|abstract|const|extends|implements|final|p(r(ivate|otected)|ublic)|static|catch|try|throw|exception|break|c(ase|ontinue)|d(e(clare|fault)|ie|o)|e(lse(if)?|nd(declare|for(each)?|if|switch|while)|xit)|for(each)?|if|return|switch|use|while|require|include)\\b", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getKeywordStyle(), matcher.start(), matcher.end());
        }

        // Type names are also case-insensitive, so "INT" and "Integer" are styled like "int".
        pattern = Pattern.compile("\\b(real|double|float|int(eger)?|bool(ean)?|rawBuilder|var|object|array)\\b", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getTypeStyle(), matcher.start(), matcher.end());
        }

        // Function names are words followed by optional whitespace and '(', unless the word is one
        // of the listed control keywords. In "strlen ($s)", group 3 is "strlen".
        pattern = Pattern.compile("\\b(?!((if|do|while|catch|synchronized|for|switch|return)\\b\\s*|@))(\\w+)(\\s)*\\(", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getFunctionStyle(), matcher.start(3), matcher.end(3));
        }

        // After "new", the keyword (group 2) and the following word or $variable (group 3) get
        // separate styles. For "new $cls()", "new" is styled as a keyword and "$cls" as a class.
        pattern = Pattern.compile("((?i)\\b(new)\\s+)((?:(\\$[a-zA-Z_\\x{7f}-\\x{ff}][a-zA-Z0-9_\\x{7f}-\\x{ff}]*)|(\\w+))|(\\w+)(?=::))");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getKeywordStyle(), matcher.start(2), matcher.end(2));
            addSpan(mTheme.getClassStyle(), matcher.start(3), matcher.end(3));
        }
        
        pattern = Pattern.compile("(?i)^\\s*(abstract|final)?\\s*(class)\\s+([a-z0-9_]+)\\s*");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getClassStyle(), matcher.start(2), matcher.end(2));
        }

        // User constants are two or more uppercase letters, digits or underscores starting with a
        // letter, not followed by '<', ".class", or a word and '='. "MAX_LEN" is styled, but a
        // lone "A" or the "FOO" in "FOO bar =" is not.
        pattern = Pattern.compile("(\\.)?\\b([A-Z][A-Z0-9_]+)(?!<|\\.class|\\s*\\w+\\s*=)\\b");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getUserConstStyle(), matcher.start(2), matcher.end(2));
        }

        pattern = Pattern.compile("\\b((0(x|X)[0-9a-fA-F]*)|(([0-9]+\\.?[0-9]*)|(\\.[0-9]+))((e|E)(\\+|-)?[0-9]+)?)\\b");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getNumberStyle(), matcher.start(2), matcher.end(2));
        }

        // Operators '<', '>', '%' and '?' are taken only when they are not part of "<?", "<%",
        // "?>" or "%>". Those alternatives consume a neighbouring character, so in "a % b" the
        // span is " % ". Word operators need a leading dot, as in ".and".
        pattern = Pattern.compile("!|\\$|[^<]%[^>]|&|\\*|\\-|\\+|~|=|<[^?%]|[^?%]>|[^<]\\?[^>]|\\:|\\^|\\.(\\b(or|xor|and|not|instanceof)\\b)");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getOperatorStyle(), matcher.start(), matcher.end());
        }

        // Numbers in decimal, hex and exponent forms, with an optional L, F, U, D or UL suffix,
        // are styled over the whole match. "1.5e-3" and "10UL" each form one span.
        pattern = Pattern.compile("\\b(((0(x|X)[0-9a-fA-F]*)|(([0-9]+\\.?[0-9]*)|(\\.[0-9]+))((e|E)(\\+|-)?[0-9]+)?)([LlFfUuDd]|UL|ul)?)\\b");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getNumberStyle(), matcher.start(), matcher.end());
        }

        // Built-in PHP constants, matched case-insensitively, from TRUE, FALSE, NULL and the
        // __FILE__-style names to the error-level, path, locale, math and syslog groups. A grouped
        // prefix such as "E_(ALL|NOTICE|...)" expands to E_ALL, E_NOTICE and so on.
        pattern = Pattern.compile("\\b(TRUE|FALSE|NULL|__(FILE|FUNCTION|CLASS|METHOD|LINE)__|ON|OFF|YES|NO|NL|BR|TAB|DEFAULT_INCLUDE_PATH|E_(ALL|COMPILE_(ERROR|WARNING)|CORE_(ERROR|WARNING)|(RECOVERABLE_)?ERROR|NOTICE|PARSE|STRICT|USER_(ERROR|NOTICE|WARNING)|WARNING)|PEAR_(EXTENSION_DIR|INSTALL_DIR)|PHP_(BINDIR|CONFIG_FILE_PATH|DATADIR|E(OL|XTENSION_DIR)|L(IBDIR|OCALSTATEDIR)|O(S|UTPUT_HANDLER_CONT|UTPUT_HANDLER_END|UTPUT_HANDLER_START)|SYSCONFDIR|VERSION)|A(B(DAY_([1-7])|MON_([0-9]{1,2}))|LT_DIGITS|M_STR|SSERT_(ACTIVE|BAIL|CALLBACK|QUIET_EVAL|WARNING))|C(ASE_(LOWER|UPPER)|HAR_MAX|O(DESET|NNECTION_(ABORTED|NORMAL|TIMEOUT)|UNT_(NORMAL|RECURSIVE))|REDITS_(ALL|DOCS|FULLPAGE|GENERAL|GROUP|MODULES|QA|SAPI)|RNCYSTR|RYPT_(BLOWFISH|EXT_DES|MD5|SALT_LENGTH|STD_DES)|URRENCY_SYMBOL)|D(AY_([1-7])|ECIMAL_POINT|IRECTORY_SEPARATOR|_(FMT|T_FMT))|E(NT_(COMPAT|NOQUOTES|QUOTES)|RA(|_D_FMT|_D_T_FMT|_T_FMT|_YEAR)|XTR_(IF_EXISTS|OVERWRITE|PREFIX_(ALL|IF_EXISTS|INVALID|SAME)|SKIP))|FRAC_DIGITS|GROUPING|HTML_(ENTITIES|SPECIALCHARS)|IN(FO_(ALL|CONFIGURATION|CREDITS|ENVIRONMENT|GENERAL|LICENSE|MODULES|VARIABLES)|I_(ALL|PERDIR|SYSTEM|USER)|T_(CURR_SYMBOL|FRAC_DIGITS))|L(C_(ALL|COLLATE|CTYPE|MESSAGES|MONETARY|NUMERIC|TIME)|O(CK_(EX|NB|SH|UN)|G_(ALERT|AUTH(|PRIV)|CONS|CRIT|CRON|DAEMON|DEBUG|EMERG|ERR|INFO|KERN|LOCAL([0-7])|LPR|MAIL|NDELAY|NEWS|NOTICE|NOWAIT|ODELAY|PERROR|PID|SYSLOG|USER|UUCP|WARNING)))|M(ON_([0-9]{1,2}|DECIMAL_POINT|GROUPING|THOUSANDS_SEP)|YSQL_(ASSOC|BOTH|NUM)|_(1_PI|2_(PI|SQRTPI)|E|L(N10|N2|OG(10E|2E))|PI(|_2|_4)|SQRT1_2|SQRT2))|N(EGATIVE_SIGN|O(EXPR|STR)|_(CS_PRECEDES|SEP_BY_SPACE|SIGN_POSN))|P(ATH(INFO_(BASENAME|DIRNAME|EXTENSION|FILENAME)|_SEPARATOR)|M_STR|OSITIVE_SIGN|_(CS_PRECEDES|SEP_BY_SPACE|SIGN_POSN))|RADIXCHAR|S(EEK_(CUR|END|SET)|ORT_(ASC|DESC|NUMERIC|REGULAR|STRING)|TR_PAD_(BOTH|LEFT|RIGHT))|T(HOUS(ANDS_SEP|EP)|_(FMT(|_AMPM)))|YES(EXPR|STR))\\b", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getLangConstStyle(), matcher.start(), matcher.end());
        }
        
        // Variables are '$' followed by a letter or underscore and then word characters, such as
        // "$user_id".
        pattern = Pattern.compile("\\$[a-zA-Z_][a-zA-Z0-9_]*\\b");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getVariableStyle(), matcher.start(), matcher.end());
        }

        // The "->" arrow gets operator style and the member name gets variable style, but only
        // when no '(' follows. So "$a->b" is styled here, while "$a->run()" leaves "run" to the
        // function pass.
        pattern = Pattern.compile("(->)([a-zA-Z_][a-zA-Z0-9_]*)(?!(\\s)*\\()\\b");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        while(matcher.find()) {
            addSpan(mTheme.getOperatorStyle(), matcher.start(1), matcher.end(1));
            addSpan(mTheme.getVariableStyle(), matcher.start(2), matcher.end(2));
        }
        
        // Open and close tags: "<?php", "<?", "<%", "?>" and "%>", with "php" matched in any case.
        pattern = Pattern.compile("(<(\\?|%)(php)?)|((\\?|%)>)", Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(mSource.getText());
        while(matcher.find()) {
            addSpan(mTheme.getPreprocessorStyle(), matcher.start(), matcher.end());
        }

        // Character stream parsing
        while (isCancelled() == false && mSource.getPosition() < parseEnd) {
            // The match has already consumed the opening quote, so the span begins one character
            // back. A backslash skips the next character, so in "a\"b" the inner quote does not
            // close the string. Reaching parseEnd without a closing quote styles the span as
            // invalid.
            if (mSource.atEndOfStream() == false && mSource.match('"')) {
                int start = mSource.getPosition() - 1;
                boolean syntaxError = true;

                while (mSource.getPosition() < parseEnd) {
                    if (mSource.match("\"")) {
                        syntaxError = false;
                        break;
                    } else if (mSource.match("\\")) {
                        mSource.advance();
                    } else {
                        mSource.advance();
                    }
                }

                int end = mSource.getPosition();

                if (syntaxError == false) {
                    addSpan(mTheme.getStringStyle(), start, end);
                } else {
                    addSpan(mTheme.getInvalidStyle(), start, end);
                }
            } else if (mSource.atEndOfStream() == false && mSource.match('\'')) {
                int start = mSource.getPosition() - 1;
                boolean syntaxError = true;

                while (mSource.getPosition() < parseEnd) {
                    if (mSource.match("'")) {
                        syntaxError = false;
                        break;
                    } else if (mSource.match("\\")) {
                        mSource.advance();
                    }else {
                        mSource.advance();
                    }
                }

                int end = mSource.getPosition();

                if (syntaxError == false) {
                    addSpan(mTheme.getStringStyle(), start, end);
                } else {
                    addSpan(mTheme.getInvalidStyle(), start, end);
                }
            } else if (mSource.match('/')) {
                if (mSource.match('*')) {
                    int start = mSource.getPosition() - 2;

                    while (isCancelled() == false && mSource.passedEndOfStream() == false && mSource.match(CStyleBlockCommentEnd) == false) {
                        mSource.advance();
                    }

                    int end = mSource.getPosition();
                    addSpan(mTheme.getCommentStyle(), start, end);

                    // Already advanced past the end block comment delimiter
                    continue;
                } else if (mSource.match('/')) {
                    int start = mSource.getPosition() - 2;

                    // The match consumes the newline, so the comment span ends just after the
                    // '\n'.
                    while (isCancelled() == false && mSource.passedEndOfStream() == false && mSource.match('\n') == false) {
                        mSource.advance();
                    }

                    int end = mSource.getPosition();
                    addSpan(mTheme.getCommentStyle(), start, end);

                    // Already advanced past the end of line
                    continue;
                }
            } else if (mSource.match("<<<")) {
                int start = mSource.getPosition() - 3;
                int startDelim = mSource.getPosition();
                int endDelim = mSource.getPosition();

                // Find end of delimiter
                while (Character.isWhitespace(mSource.peek()) == false) {
                    mSource.advance();
                    ++endDelim;
                }

                // With no word after "<<<", only the three marker characters are styled, and
                // continue skips the trailing advance.
                if (startDelim == endDelim) {
                    // Syntax error, ignore it and move on
                    addSpan(mTheme.getStringStyle(), start, start + 3);
                    continue;
                }

                String delim = mSource.getText().subSequence(startDelim, endDelim).toString();
                boolean syntaxError = true;

                // The body is scanned line by line: each newline is consumed, and the delimiter is
                // tried at the start of the next line. A delimiter followed by ';' or a newline
                // closes the heredoc; any other following character keeps the scan going. Running
                // out of stream leaves syntaxError set, and the whole span from "<<<" is styled as
                // invalid.
                while (mSource.passedEndOfStream() == false && isCancelled() == false) {
                    if (mSource.match('\n') == false) {
                        mSource.advance();
                    } else if (mSource.match(delim) == false) {
                        // The newline was already consumed by match, so continuing still makes
                        // progress.
                        continue;
                    } else {
                        char c = mSource.peek();
                        if (c == ';' || c == '\n') {
                            syntaxError = false;
                            break;
                        }
                    }
                }

                int end = mSource.getPosition();

                if (syntaxError == false) {
                    addSpan(mTheme.getStringStyle(), start, end);
                } else {
                    addSpan(mTheme.getInvalidStyle(), start, end);
                }
            }

            // Steps one character per iteration. The comment branches and the empty-heredoc case
            // skip this step via continue.
            mSource.advance();
        }

        // Clean up
        mSource = null;
    }

    private char[] CStyleBlockCommentEnd = { '*', '/' };
}
