/*
 * Turns one compiled regular expression into highlight spans for a code view. The match method
 * scans the stream's text from its current position up to a given end index. For each hit it takes
 * the chosen capture group's bounds and wraps them in a SyntaxHighlightSpan, styled by the theme
 * entry that matches this matcher's Style. Nothing changes after construction, so one instance can
 * be reused across parses and themes.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.StyleSpan;
import com.raldetra.quoda.styler.SyntaxHighlightSpan;
import com.raldetra.quoda.styler.Theme;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LanguageMatcher {

    private final Pattern mPattern;
    private final int     mRegexGroup;
    private final Style   mStyle;

    // pattern : the regex that will be performed to get the regions
    // regexGroup : the group that will be highlighted in the pattern
    // style : how the captured region will be styled
    public LanguageMatcher(final String pattern, final int regexGroup, final Style style) {
        // The pattern is compiled once here, so a malformed expression throws
        // PatternSyntaxException when the matcher is built, not when it is used.
        mPattern = Pattern.compile(pattern);
        mRegexGroup = regexGroup;
        mStyle = style;
    }

    public ArrayList<SyntaxHighlightSpan> match(final StringStream source, final int parseEndIndex, final Theme theme) {
        final ArrayList<SyntaxHighlightSpan> returnSpans = new ArrayList<>();
        final Matcher matcher = mPattern.matcher(source.getText());
        // Limits matching to the range from the stream position up to parseEndIndex; both must lie
        // within the text and the start must not exceed the end, or region throws. With default
        // bounds, ^ and $ match at the region edges and lookarounds cannot see past them.
        matcher.region(source.getPosition(), parseEndIndex);
        while (matcher.find()) {
            // Group bounds are absolute offsets into the full text, not offsets within the region.
            // A group number above the pattern's group count throws; a group that took no part in
            // a hit returns -1 for both ends.
            returnSpans.add(new SyntaxHighlightSpan(getStyleSpan(theme), matcher.start(mRegexGroup), matcher.end(mRegexGroup)));
        }
        return returnSpans;
    }

    /**
     * Maps the Style to the theme getter of the same name. Tag has no case of its own, so it falls
     * to the default and gets the normal text style.
     */
    private StyleSpan getStyleSpan(final Theme theme) {
        StyleSpan returnStyle;
        switch (mStyle) {
            case Comment:
                returnStyle = theme.getCommentStyle();
                break;
            case Function:
                returnStyle = theme.getFunctionStyle();
                break;
            case Class:
                returnStyle = theme.getClassStyle();
                break;
            case Keyword:
                returnStyle = theme.getKeywordStyle();
                break;
            case LangConst:
                returnStyle = theme.getLangConstStyle();
                break;
            case Number:
                returnStyle = theme.getNumberStyle();
                break;
            case Operator:
                returnStyle = theme.getOperatorStyle();
                break;
            case Preprocessor:
                returnStyle = theme.getPreprocessorStyle();
                break;
            case String:
                returnStyle = theme.getStringStyle();
                break;
            case Type:
                returnStyle = theme.getTypeStyle();
                break;
            case UserConst:
                returnStyle = theme.getUserConstStyle();
                break;
            case Variable:
                returnStyle = theme.getVariableStyle();
                break;
            case Escape:
                returnStyle = theme.getEscapeStyle();
                break;
            case Invalid:
                returnStyle = theme.getInvalidStyle();
                break;
            case NormalText:
                returnStyle = theme.getNormalTextStyle();
                break;
            case TagName:
                returnStyle = theme.getTagNameStyle();
                break;
            case TagBrace:
                returnStyle = theme.getTagBraceStyle();
                break;
            case TagAttribute:
                returnStyle = theme.getTagAttributeStyle();
                break;
            default:
                returnStyle = theme.getNormalTextStyle();
        }
        return returnStyle;
    }

    /**
     * Token categories a matcher can colour; each is resolved against the current Theme at match
     * time.
     */
    public enum Style {
        Function,
        Class,
        Comment,
        Escape,
        Invalid,
        Keyword,
        LangConst,
        NormalText,
        Number,
        Operator,
        Preprocessor,
        String,
        Tag,
        TagAttribute,
        Type,
        TagBrace,
        TagName,
        UserConst,
        Variable
    }
}
