/*
 * Highlights Markdown text by adding themed spans over the shared stream in three passes, each of
 * which stops early once the task is cancelled. The first pass reads line by line, using
 * mIsAtStartOfLine to decide when a character begins a line, and styles headers, underline rows,
 * block quotes, bullet and numbered lists and horizontal rules. The second pass rewinds the stream
 * to 0 and styles emphasis and code spans, skipping backslash-escaped characters. The last pass
 * runs two regular expressions over the full text for links and link reference definitions.
 * findNextBlankLineStart moves the stream itself, so block branches must rely on the position it
 * leaves.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarkdownStyler extends LanguageStyler {

    /**
     * Theme and stream are fetched again at the start of each parse call and shared with
     * findNextBlankLineStart.
     */
    Theme mTheme;
    StringStream mSource;
    private char[] mHTMLCommentStart = new char[]{'<', '!', '-', '-'};
    private char[] mHTMLCdataStart = new char[]{'<', '!', '[', 'C', 'D', 'A', 'T', 'A', '['};
    private char[] mHTMLDoctypeStart = new char[]{'<', '!'};
    private char[] mHTMLXmlStart = new char[]{'<', '?', 'x', 'm', 'l'};
    private char[] mHTMLPhpStart = new char[]{'<', '?', 'p', 'h', 'p'};
    private char[] mHTMLPhpShorthandStart = new char[]{'<', '?'};
    private char[] mHTMLStyleStart = new char[]{'<', 's', 't', 'y', 'l', 'e'};
    private char[] mHTMLScriptStart = new char[]{'<', 's', 'c', 'r', 'i', 'p', 't'};
    private boolean mPreviousLineBlank = true;
    /**
     * True when the next peeked character is the first of a line; only then does the block pass
     * try block syntax.
     */
    private boolean mIsAtStartOfLine = true;

    @Override
    public boolean canParseLanguage(String language) {
        // Case-insensitive, so "Markdown" and "MARKDOWN" both match.
        return language.equalsIgnoreCase("markdown");
    }

    @Override
    public void parse() {

        mSource = getStream();
        mTheme = getTheme();
        int tokenStart;
        int tokenEnd;
        // Resetting here makes a reused styler start each parse as if at the top of a fresh line.
        mPreviousLineBlank = true;
        mIsAtStartOfLine = true;

        // The label lets nested scans abandon a line and resume the outer loop without the shared
        // advance at the bottom.
        mainLoop:
        while (!mSource.passedEndOfStream() && !isCancelled()) {
            // Only peeks; the character is consumed by the shared advance at the end of the
            // iteration or by a branch that moves the stream itself.
            char c = mSource.peek();

            if(mIsAtStartOfLine) {

                // Cleared so block detection runs once per line; a newline seen later, or a branch
                // that finishes a line, sets it again.
                mIsAtStartOfLine = false;

                // Headers
                tokenStart = mSource.getPosition();
                if(c == '#') {

                    tokenEnd = mSource.findNext('\n');
                    // The header span runs from the '#' to the position findNext reports for the
                    // next newline.
                    addSpan(mTheme.getKeywordStyle(), tokenStart, tokenEnd);

                    mIsAtStartOfLine = true;
                    mPreviousLineBlank = false;

                    continue;
                }
                else if(c == '=') { // Heading 1
                    // advance moves first and returns the new current character, which is why c
                    // now holds whatever follows the first '='.
                    c = mSource.advance(); // Discard 1st '='
                    while (!mSource.passedEndOfStream() && !isCancelled()) {
                        if(c == '\n')
                            break;
                        else if(c != '=' && c != ' '){
                            // Not an underline; resume scanning from here
                            continue mainLoop;
                        }

                        c = mSource.advance();
                    }

                    // Worked case "===\n": the scan stops on the newline at index 3, so the span
                    // covers 0 to 3.
                    tokenEnd = mSource.getPosition();
                    addSpan(mTheme.getVariableStyle(), tokenStart, tokenEnd);

                    mIsAtStartOfLine = true;
                    mPreviousLineBlank = false;

                    // Skipping the shared advance leaves the newline to be consumed as a blank
                    // start-of-line character on the next iteration.
                    continue;
                }
                else if(c == '>') { // Block quotation lines
                    c = mSource.advance(); // Discard the '>'
                    if(!Character.isWhitespace(c)) {
                        // Without whitespace after '>' the line is not a quote; scanning resumes
                        // from the character after '>' as ordinary text.
                        continue;
                    }

                    // The quote span reaches the start of the next blank line, so following
                    // unprefixed lines are styled too. For "> a\n> b\n\nx" it returns 7 and the
                    // span covers indices 0 to 7.
                    tokenEnd = findNextBlankLineStart(false);

                    addSpan(mTheme.getStringStyle(), tokenStart, tokenEnd);

                    mIsAtStartOfLine = true;
                    // No continue here: the stream rests on a newline and the shared advance steps
                    // past it onto the next line.
                    mPreviousLineBlank = false;
                }
                else {
                    // Leading whitespace is skipped, but tokenStart stays at the line start so
                    // list spans include the indentation; a line holding only whitespace is
                    // consumed as blank.
                    while (!mSource.passedEndOfStream() && !isCancelled()) {
                        if(c == '\n') {
                            mIsAtStartOfLine = true;
                            mPreviousLineBlank = true;
                            mSource.advance();
                            continue mainLoop;
                        }
                        else if(!Character.isWhitespace(c))
                            break;
                        c = mSource.advance();
                    }

                    if(c == '-') { // Bulleted list / horizontal rule
                        // offset peeks ahead without moving the stream; the line counts as a rule
                        // when every character after the '-' up to the newline is a space, tab or
                        // '-'.
                        int offset = 0;
                        boolean foundHr = true;
                        while (!mSource.passedEndOfStream() && !isCancelled()) {
                            c = mSource.peek(++offset);
                            if(c == '\n') {
                                break;
                            }
                            else if(c == ' ' || c == '\t'|| c == '-') {
                                continue;
                            }
                            else {
                                foundHr = false;
                                break;
                            }
                        }

                        // A rule takes precedence, so "- - -" is a rule while "- item" is a list
                        // item whose span reaches the next blank line.
                        if(!foundHr && Character.isWhitespace(mSource.peek(1))) {
                            tokenEnd = findNextBlankLineStart(false);
                            addSpan(mTheme.getKeywordStyle(), tokenStart, tokenEnd);
                            mIsAtStartOfLine = true;
                            mPreviousLineBlank = false;
                        }
                        else {
                            // For a rule offset ends on the newline, so "---\n" moves to index 3
                            // and the span is 0 to 3.
                            mSource.advance(offset);

                            tokenEnd = mSource.getPosition();
                            if(foundHr) {
                                addSpan(mTheme.getPreprocessorStyle(), tokenStart, tokenEnd);
                            }

                            mIsAtStartOfLine = true;
                            mPreviousLineBlank = false;
                            continue;
                        }
                    }
                    else if(c == '*') { // Bulleted list / horizontal rule
                        // Same test as the '-' branch, with '*' as the repeated character.
                        int offset = 0;
                        boolean foundHr = true;
                        while (!mSource.passedEndOfStream() && !isCancelled()) {
                            c = mSource.peek(++offset);
                            if(c == '\n') {
                                break;
                            }
                            else if(c == ' ' || c == '\t'|| c == '*') {
                                continue;
                            }
                            else {
                                foundHr = false;
                                break;
                            }
                        }

                        if(!foundHr && Character.isWhitespace(mSource.peek(1))) {
                            tokenEnd = findNextBlankLineStart(false);
                            addSpan(mTheme.getKeywordStyle(), tokenStart, tokenEnd);
                            mIsAtStartOfLine = true;
                            mPreviousLineBlank = false;
                        }
                        else {
                            mSource.advance(offset);

                            tokenEnd = mSource.getPosition();
                            if(foundHr) {
                                addSpan(mTheme.getPreprocessorStyle(), tokenStart, tokenEnd);
                            }

                            mIsAtStartOfLine = true;
                            mPreviousLineBlank = false;
                            continue;
                        }
                    }
                    else if(c == '+') { // Bulleted list
                        c = mSource.advance(); // Discard the +

                        // A '+' starts a list item only when whitespace follows it.
                        if(Character.isWhitespace(c)) {
                            tokenEnd = findNextBlankLineStart(false);
                            addSpan(mTheme.getKeywordStyle(), tokenStart, tokenEnd);
                            mIsAtStartOfLine = true;
                            mPreviousLineBlank = false;
                        }
                    }
                    else if(Character.isDigit(c)) { // Numbered list
                        // Consumes the run of digits; a newline before any '.' ends the line
                        // unstyled, and any other character drops back to plain scanning mid-line.
                        while (!mSource.passedEndOfStream() && !isCancelled()) {
                            if(c != '.') {
                                if (c == '\n') {
                                    mIsAtStartOfLine = true;
                                    mPreviousLineBlank = false;
                                    mSource.advance();
                                    continue mainLoop;
                                } else if(Character.isDigit(c)){
                                    c = mSource.advance();
                                    continue;
                                }
                                else
                                    continue mainLoop;

                            }

                            c = mSource.advance(); // Discard '.'

                            // The '.' must be followed by whitespace, so "12. x" is a list item
                            // but "1.5" is not.
                            if(!Character.isWhitespace(c)) {
                                continue mainLoop;
                            }
                            break;
                        }

                        tokenEnd = findNextBlankLineStart(false);
                        addSpan(mTheme.getNumberStyle(), tokenStart, tokenEnd);
                        mIsAtStartOfLine = true;
                        mPreviousLineBlank = false;
                    }
                }

            }
            else if (c == '\n') {
                // A newline met mid-line makes the next character a line start.
                mIsAtStartOfLine = true;
            }

            mSource.advance();
        }

        if (isCancelled()) return;

        // The block pass consumed the stream, so the inline pass starts again from the beginning.
        mSource.setPosition(0);

        while (!mSource.passedEndOfStream() && !isCancelled()) {
            char c = mSource.advance();

            if(c == '\\') {
                // Moving onto the escaped character means the next loop advance steps past it, so
                // it is never read as markup.
                mSource.advance();
                if (mSource.passedEndOfStream())
                    break;
            }

            // Emphasis with '*'
            if(c == '*') {
                // tokenStart marks the opening '*', since advance left the stream on it.
                tokenStart = mSource.getPosition();
                boolean isSingle = true;
                boolean foundEnd = true;
                c = mSource.advance();
                if(c == '*') {
                    isSingle = false;
                    if(Character.isWhitespace(c)) {
                        continue;
                    }

                    // A third '*' ends the attempt; only single and double markers are styled.
                    if(mSource.peek(1) == '*') continue; // Already know *** isn't valid
                }
                else if(Character.isWhitespace(c)) {
                    // A '*' followed by whitespace is not an opening marker.
                    continue;
                }

                // The stream moves one step beyond c here. Tracing " **ab**": the stale '*' in c
                // triggers an advance past 'a', the closing pair breaks the loop at index 6, and
                // the span covers 1 to 7.
                mSource.advance();
                while (!mSource.passedEndOfStream() && !isCancelled()) {
                    if(c == '*') {
                        if(!isSingle) {
                            c = mSource.advance();
                            if(c == '*') {
                                break;
                            }
                            continue;
                        }
                        else if(isSingle){
                            break;
                        }
                    }
                    else if(c == '\n') {
                        // Emphasis must close on the same line; reaching a newline first adds no
                        // span.
                        foundEnd = false;
                        break;
                    }
                    c = mSource.advance();
                }

                if(foundEnd) {
                    // The stream rests on the last closing marker, so one is added to include it
                    // in the span.
                    tokenEnd = mSource.getPosition() + 1;
                    addSpan(mTheme.getTypeStyle(), tokenStart, tokenEnd);
                }

            }
            else if(c == '_') { // Emphasis with '_'

                // Mirrors the '*' emphasis scan with '_' as the marker.
                tokenStart = mSource.getPosition();
                boolean isSingle = true;
                boolean foundEnd = true;
                c = mSource.advance();
                if(c == '_') {
                    isSingle = false;
                    if(Character.isWhitespace(c)) {
                        continue;
                    }

                    if(mSource.peek(1) == '_') continue; // Already know ___ isn't valid
                }
                else if(Character.isWhitespace(c)) {
                    continue;
                }

                mSource.advance();
                while (!mSource.passedEndOfStream() && !isCancelled()) {
                    if(c == '_') {
                        if(!isSingle) {
                            c = mSource.advance();
                            if(c == '_') {
                                break;
                            }
                            continue;
                        }
                        else if(isSingle){
                            break;
                        }
                    }
                    else if(c == '\n') {
                        foundEnd = false;
                        break;
                    }
                    c = mSource.advance();
                }

                if(foundEnd) {
                    tokenEnd = mSource.getPosition() + 1;
                    addSpan(mTheme.getTypeStyle(), tokenStart, tokenEnd);
                }
            }
            else if(c == '`') { // Code span

                tokenStart = mSource.getPosition();

                // The opening run of backticks is counted so the closing run can be matched
                // against that count.
                int backtickCount = 1;
                c = mSource.advance();
                while (!mSource.passedEndOfStream() && !isCancelled()) {
                    if(c != '`')
                        break;

                    c = mSource.advance();
                    ++backtickCount;
                }

                c = mSource.advance();

                outerloop:
                while (!mSource.passedEndOfStream() && !isCancelled()) {
                    if(c == '`') {
                        // A later run of backticks that reaches backtickCount ends the code span;
                        // a shorter run does not.
                        int numFound = 1;
                        c = mSource.advance();
                        while (!mSource.passedEndOfStream() && !isCancelled()) {
                            if(numFound == backtickCount)
                                break outerloop;

                            if(c != '`') {
                                break;
                            }
                            ++numFound;
                            c = mSource.advance();
                        }
                    }
                    c = mSource.advance();
                }
                tokenEnd = mSource.getPosition() + 1;
                // Code spans reuse the preprocessor style, the same one used for horizontal rules.
                addSpan(mTheme.getPreprocessorStyle(), tokenStart, tokenEnd);
            }
        }

        if (isCancelled()) return;

        // Inline links and reference links
        Pattern pattern = Pattern.compile("\\[(.*?)\\](\\((.*?)(\".*?\"\\s*)?\\)|\\[(.*?)\\])");
        Matcher matcher = pattern.matcher(mSource.getText());

        while(matcher.find() && !isCancelled()) {

            addSpan(mTheme.getLangConstStyle(), matcher.start(1), matcher.end(1));
            // Only one alternative of group 2 matches; Matcher reports -1 as start and end for
            // groups that did not take part.
            addSpan(mTheme.getNumberStyle(), matcher.start(3), matcher.end(3));
            // Group 4 is an optional double-quoted title, including any whitespace before the
            // closing parenthesis.
            addSpan(mTheme.getStringStyle(), matcher.start(4), matcher.end(4));
            addSpan(mTheme.getTagAttributeStyle(), matcher.start(5), matcher.end(5));

        }

        if (isCancelled()) return;

        // Link reference definitions
        pattern = Pattern.compile("^\\s*\\[(.*?)\\]\\s*:\\s*([^\\s]+)\\s+((\".*?\")|('.*?')|(\\(.*?\\)))?\\s*$", Pattern.MULTILINE);
        matcher = pattern.matcher(mSource.getText());
        while(matcher.find() && !isCancelled()) {

            addSpan(mTheme.getTagAttributeStyle(), matcher.start(1), matcher.end(1));
            addSpan(mTheme.getNumberStyle(), matcher.start(2), matcher.end(2));
            addSpan(mTheme.getStringStyle(), matcher.start(3), matcher.end(3));

        }

    }

    /**
     * Returns the position of the newline that ends the last non-blank line of a block, and moves
     * the stream there. A whitespace-only line counts as blank only when its spaces and tabs add
     * up to fewer than four columns, unless includeWhitespace is set.
     */
    private int findNextBlankLineStart(boolean includeWhitespace) {

        char c = mSource.peek();

        // Consume this line
        while (!mSource.passedEndOfStream() && !isCancelled()) {
            if(c == '\n')
                break;

            // First runs to the newline that ends the current line, wherever the stream started
            // within it.
            c = mSource.advance();
        }

        boolean isBlankLine = true;
        // nextLineStart always holds the newline just before the line being examined, so on a
        // blank line it points at the end of the previous content line.
        int nextLineStart = mSource.getPosition();
        int whitespaceCount = 0;

        c = mSource.advance();
        while (!mSource.passedEndOfStream() && !isCancelled()) {

            if(isBlankLine && c == '\n') {
                // A line of four or more columns of whitespace is treated as part of the block,
                // and scanning continues past it.
                if(includeWhitespace || whitespaceCount < 4) {
                    break;
                }
                whitespaceCount = 0;
                isBlankLine = true;
                nextLineStart = mSource.getPosition();
            }
            else if(!isBlankLine && c == '\n') {
                whitespaceCount = 0;
                isBlankLine = true;
                nextLineStart = mSource.getPosition();
            }

            if(c == ' ') {
                whitespaceCount += 1;
            }
            else if(c == '\t') {
                // A tab counts as four columns and a space as one.
                whitespaceCount += 4;
            }
            else if(!Character.isWhitespace(c)) {
                isBlankLine = false;
            }

            c = mSource.advance();
        }

        // Callers use the returned value as a span end and expect the stream to rest on that
        // newline.
        mSource.setPosition(nextLineStart);
        return nextLineStart;
    }
}
