/*
 * Marks up ActionScript source with theme styles by recording spans over the text held in the
 * shared StringStream. First, regular expressions find function names, class declarations,
 * keywords, types, operators, preprocessor marks, numbers and built-in constants, and each is
 * limited to the range from the stream's current position to getParseEnd(). After that, one scan
 * with the stream's cursor walks the same range to find string literals and comments. The cursor
 * moves only in this last scan, so the regex passes must run first, or their regions would start
 * at the wrong place. The scan stops early when isCancelled() reports true.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActionScriptStyler extends LanguageStyler {
    
    /**
     * These are assigned at the start of parse() and hold the stream and theme for the rest of
     * that call.
     */
    StringStream mSource;
    Theme mTheme;
    
    @Override
    public boolean canParseLanguage(String language) {
        
        // The match ignores case, so "ActionScript" and "ACTIONSCRIPT" are both accepted.
        return language.equalsIgnoreCase("actionscript");
    }

    @Override
    public void parse() {
        mSource = getStream();
        mTheme = getTheme();
        
        mSource.setCaseSensitive(true);
        
        int parseEnd = getParseEnd();
        
        /* STEP ONE: STYLE KEYWORDS */
        
        // Functions
        Pattern pattern = Pattern.compile("\\b(function)\\s+([a-zA-Z_]\\w*)\\s*(\\()");
        // The region keeps matches within [current position, parseEnd). Group 2 is the function
        // name, so in "function foo (" only "foo" gets the function style.
        Matcher matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);

        while (matcher.find()) {
            addSpan(mTheme.getFunctionStyle(), matcher.start(2), matcher.end(2));
        }
        
        // Classes
        pattern = Pattern.compile("\\b(class)\\s+([a-zA-Z_](?:\\w|\\.)*)(?:\\s+(extends)\\s+([a-zA-Z_](?:\\w|\\.)*))?");
        // The extends part is optional. When it is absent, groups 3 and 4 took no part in the
        // match, and their start and end are -1.
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        
        while (matcher.find()) {
            addSpan(mTheme.getKeywordStyle(), matcher.start(1), matcher.end(1));
            addSpan(mTheme.getClassStyle(), matcher.start(2), matcher.end(2));
            addSpan(mTheme.getKeywordStyle(), matcher.start(3), matcher.end(3));
            addSpan(mTheme.getClassStyle(), matcher.start(4), matcher.end(4));
        }
        
        // Keywords
        pattern = Pattern.compile("\\b(parameter|const|get|namespace|package|use|include|set|final|internal|native|override|try|catch|finally|with|throw|default|label|each|function|dynamic|extends|import|implements|interface|public|private|new|static|super|var|for|in|break|continue|while|do|return|if|else|case|switch)\\b");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        
        while (matcher.find()) {
            addSpan(mTheme.getKeywordStyle(), matcher.start(), matcher.end());
        }
        
        // Types
        pattern = Pattern.compile("\\b(Boolean|Number|String|Void)\\b");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        
        while (matcher.find()) {
            addSpan(mTheme.getTypeStyle(), matcher.start(), matcher.end());
        }
        
        // Operators
        pattern = Pattern.compile("!|\\$|%|&|\\*|\\-|\\+|~|=|<|>|\\?|\\:|\\^|\\binstanceof\\b");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        
        while (matcher.find()) {
            addSpan(mTheme.getOperatorStyle(), matcher.start(), matcher.end());
        }
        
        // Preprocessors
        pattern = Pattern.compile("^[ \t]*(#)[a-zA-Z]+");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        
        while (matcher.find()) {
            addSpan(mTheme.getPreprocessorStyle(), matcher.start(1), matcher.end(1));
        }
        
        /* STEP TWO: STYLE NUMBERS */
        pattern = Pattern.compile("\\b((0(x|X)[0-9a-fA-F]*)|(([0-9]+\\.?[0-9]*)|(\\.[0-9]+))((e|E)(\\+|-)?[0-9]+)?)" +
                "(L|l|UL|ul|u|U|F|f)?\\b");
        // A hex literal or a decimal with an optional exponent and suffix. For example, "1.5e3"
        // matches "1", ".", "5" and then the exponent "e3", and "0x1F" matches the hex branch.
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        
        while (matcher.find()) {
            addSpan(mTheme.getNumberStyle(), matcher.start(), matcher.end());
        }
        
        /* STEP THREE: STYLE LANGUAGE CONSTANTS */
        
        pattern = Pattern.compile("\\b(null|undefined|true|false|BACKSPACE|CAPSLOCK|CONTROL|DELETEKEY|DOWN|END|ENTER|HOME|INSERT|LEFT|LN10|LN2|LOG10E|LOG2E|MAX_VALUE|MIN_VALUE|NEGATIVE_INFINITY|NaN|PGDN|PGUP|PI|POSITIVE_INFINITY|RIGHT|SPACE|SQRT1_2|SQRT2|UP|__proto__|__resolve|_accProps|_alpha|_changed|_currentframe|_droptarget|_flash|_focusrect|_framesloaded|_global|_height|_highquality|_level|_listeners|_lockroot|_name|_parent|_quality|_root|_rotation|_soundbuftime|_target|_totalframes|_url|_visible|_width|_x|_xmouse|_xscale|_y|_ymouse|_yscale)\\b");
        matcher = pattern.matcher(mSource.getText());
        matcher.region(mSource.getPosition(), parseEnd);
        
        while (matcher.find()) {
            addSpan(mTheme.getLangConstStyle(), matcher.start(), matcher.end());
        }
        
        /* STEP FOUR: STYLE STRING LITERALS, CHARACTER LITERALS, AND COMMENTS */
        
        while (!isCancelled() && mSource.getPosition() < parseEnd) {
                
            // Style string literals
            if (!mSource.atEndOfStream() && mSource.match('\"')) {
                // This flag makes the character right after a backslash get consumed without being
                // checked for a closing quote.
                boolean lastCharWasBackSlash = false;
                // The opening quote has already been consumed by match, so the span starts one
                // character earlier to include it.
                int start = mSource.getPosition() - 1;
                
                while (!isCancelled() && !mSource.passedEndOfStream() && !isCancelled()) {
                    if (lastCharWasBackSlash) {
                        lastCharWasBackSlash = false;
                    } else if (mSource.match('\"')) {
                        break;
                    } else if (mSource.match('\\')) {
                        lastCharWasBackSlash = true;
                        // The backslash was consumed by match, so advance is skipped. On the next
                        // pass the flag is cleared and the escaped character is stepped over. For
                        // example, in "a\"b" the inner quote does not end the string.
                        continue;
                    }
                    
                    // This stops an unclosed string at the end of the stream instead of advancing
                    // past it.
                    if (mSource.atEndOfStream()) {
                        break;
                    }
                    
                    mSource.advance();
                }
                
                int end = mSource.getPosition();
                addSpan(mTheme.getStringStyle(), start, end);
            } else if (!mSource.atEndOfStream() && mSource.match('\'')) {
                boolean lastCharWasBackSlash = false;
                int start = mSource.getPosition() - 1;
                
                while (!isCancelled() && !mSource.passedEndOfStream() && !isCancelled()) {
                    if (lastCharWasBackSlash) {
                        lastCharWasBackSlash = false;
                    } else if (mSource.match('\'')) {
                        break;
                    } else if (mSource.match('\\')) {
                        lastCharWasBackSlash = true;
                        continue;
                    }
                    
                    if (mSource.atEndOfStream()) {
                        break;
                    }
                    
                    mSource.advance();
                }
                
                int end = mSource.getPosition();
                addSpan(mTheme.getStringStyle(), start, end);
            } else if (mSource.match("//")) {
                // Minus 2 takes in the two characters of "//" that match just consumed. The
                // comment span runs to the position findNext gives for the next newline.
                int start = mSource.getPosition() - 2;
                int end = mSource.findNext('\n');
                
                addSpan(mTheme.getCommentStyle(), start, end);
            } else if (mSource.match("/*")) {
                int start = mSource.getPosition() - 2;
                
                while (!isCancelled() && !mSource.passedEndOfStream() && !mSource.match("*/")) {
                    mSource.advance();
                }
                
                int end = mSource.getPosition();
                addSpan(mTheme.getCommentStyle(), start, end);
            } else {
                // Any other character is stepped over. The regex passes above have already styled
                // such text.
                mSource.advance();
            }
        }
    }
}
