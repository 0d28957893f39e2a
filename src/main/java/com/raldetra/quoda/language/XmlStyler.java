/*
 * Highlights XML and HTML by walking the stream once and dispatching on what starts at the cursor.
 * Comments, CDATA sections, <?xml declarations, ordinary tags and & entities each go to their own
 * helper. The helpers share the stream and theme through mSource and mTheme, which parse sets at
 * the start, so they only work inside parse; mSource is cleared when parsing ends. Each helper is
 * entered after its opening marker has been consumed, and finds the span start by subtracting that
 * marker's length from the current position.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

public class XmlStyler extends LanguageStyler {
    
    /**
     * Set at the start of parse and read by every helper; null once parse returns.
     */
    StringStream mSource;
    Theme mTheme;

    /**
     * Markers matched at the cursor. Their lengths of 4, 9 and 5 are the offsets the helpers
     * subtract to find where the construct began.
     */
    private char[] mXMLCommentStart = { '<', '!', '-', '-' };
    private char[] mXMLCdataStart = { '<', '!', '[', 'C', 'D', 'A', 'T', 'A', '[' };
    private char[] mXMLXmlStart = { '<', '?', 'x', 'm', 'l' };

    /**
     * @see LanguageStyler#canParseLanguage(String)
     */
    @Override
    public boolean canParseLanguage(String language) {
        boolean ok = false;

        if (language.equalsIgnoreCase("html") || language.equalsIgnoreCase("xml")) {
            ok = true;
        }

        return ok;
    }
    
    /**
     * @see LanguageStyler#parse()
     */
    @Override
    public void parse() {
        mSource = getStream();
        mTheme = getTheme();
        
        while (!mSource.passedEndOfStream() && !isCancelled()) {
            // Reset on each iteration so letter case does not matter, for example <?XML or
            // <![cdata[.
            mSource.setCaseSensitive(false);

            // The longer markers are tried before the bare '<', because each of them also begins
            // with '<' and would otherwise be parsed as an ordinary tag.
            if (mSource.match(mXMLCommentStart)) {
                parseComment();
            } else if (mSource.match(mXMLCdataStart)) {
                parseCDATA();
            } else if (mSource.match(mXMLXmlStart)) {
                parseXMLDeclaration();
            } else if (mSource.match('<')) {
                parseXMLTag();
            } else if(mSource.match("&")){
                parseEscapeCharacter();
            } else if (!mSource.passedEndOfStream()) {
                mSource.advance();
            }
        }
        
        mSource = null;
    }

    private void parseXMLTag() {
        char theChar;

        // parse consumed the '<', so one position back is its offset.
        int currentSpanStart = mSource.getPosition() - 1;
        int tagNameStart;
        int tagStart;
        int tagStartAfterNamePos;

        tagStart = currentSpanStart;

        if (mSource.match('/')) {
            // This is a closing tag </x>
            addSpan(mTheme.getTagBraceStyle(), mSource.getPosition() - 2, mSource.getPosition() + 1);
        } else if (mSource.match('!')) {
            // This is a declaration.
            addSpan(mTheme.getTagBraceStyle(), mSource.getPosition() - 2, mSource.getPosition());
        } else {
            // In a plain opening tag, only the '<' gets brace style.
            addSpan(mTheme.getTagBraceStyle(), mSource.getPosition() - 1, mSource.getPosition());
        }

        // The name runs from here until whitespace, '>' or '/' is read, or until the text ends.
        tagNameStart = mSource.getPosition();

        while (!mSource.passedEndOfStream()) {
            theChar = mSource.advance();

            if (Character.isWhitespace(theChar) || theChar == '>' || theChar == '/') {
                addSpan(mTheme.getTagNameStyle(), tagNameStart, mSource.getPosition());
                break;
            } else if (mSource.passedEndOfStream()) {
                addSpan(mTheme.getTagNameStyle(), tagNameStart, mSource.getPosition());
                break;
            }
        }
        
        currentSpanStart = mSource.getPosition();

        // Text between the name and a quote or closing bracket is styled as attribute text. Quoted
        // values switch to string style, and the attribute span restarts after them. The loop
        // returns as soon as a closing bracket is matched.
        while (!mSource.passedEndOfStream() && !isCancelled()) {
            // Parse attribute.
            int startPos;

            if (mSource.peek() == '"') {
                // Attribute xxx="zzz".
                // We've likely just found an attribute name.
                addSpan(mTheme.getTagAttributeStyle(), currentSpanStart, mSource.getPosition());
                // The string span starts at the opening quote and ends after the closing quote
                // that match consumes.
                startPos = mSource.getPosition();
                mSource.advance();

                while (!mSource.passedEndOfStream() && !isCancelled() && !mSource.match('\"')) {
                    if (!mSource.passedEndOfStream()) {
                        mSource.advance();
                    }
                }

                addSpan(mTheme.getStringStyle(), startPos, mSource.getPosition());
                currentSpanStart = mSource.getPosition();
            } else if (mSource.peek() == '\'') {
                // Attribute xxx='zzz'.
                addSpan(mTheme.getTagAttributeStyle(), currentSpanStart, mSource.getPosition());
                startPos = mSource.getPosition(); // String start.
                mSource.advance();

                while (!mSource.passedEndOfStream() && !isCancelled() && !mSource.match('\'')) {
                    if (!mSource.passedEndOfStream()) {
                        mSource.advance();
                    }
                }

                addSpan(mTheme.getStringStyle(), startPos, mSource.getPosition());
                currentSpanStart = mSource.getPosition();
            }

            // '/>' is tried before '>' so that the slash is styled as part of the closing brace.
            if (mSource.match("/>")) {
                addSpan(mTheme.getTagAttributeStyle(), currentSpanStart, mSource.getPosition() - 2);
                addSpan(mTheme.getTagBraceStyle(), mSource.getPosition() - 2, mSource.getPosition());
                return;
            } else if (mSource.match('>')) {
                addSpan(mTheme.getTagAttributeStyle(), currentSpanStart, mSource.getPosition() - 1);
                addSpan(mTheme.getTagBraceStyle(), mSource.getPosition() - 1, mSource.getPosition());
                return;
            } else if (!mSource.passedEndOfStream()) {
                mSource.advance();
            } else {
                // For a tag left open at the end of the text, attribute style extends to one past
                // the last offset.
                addSpan(mTheme.getTagAttributeStyle(), currentSpanStart, mSource.eof() + 1);
            }
        }

        tagStartAfterNamePos = mSource.getPosition();

        if (mSource.passedEndOfStream()) {
            tagStartAfterNamePos += 1;
        }
    }

    private void parseComment() {
        // Four back from the cursor is the '<' of <!--; the span ends wherever findNext leaves the
        // cursor.
        int commentBegin = mSource.getPosition() - 4;
        mSource.findNext("-->");
        int commentEnd = mSource.getPosition();
        addSpan(mTheme.getCommentStyle(), commentBegin, commentEnd);
    }

    //Parses <![CDATA[    ]]> tags
    private void parseCDATA() {
        // Nine back reaches the '<' of <![CDATA[, and the whole section gets the user-constant
        // style.
        int cDataBegin = mSource.getPosition() - 9;
        mSource.findNext("]]>");
        int cDataEnd = mSource.getPosition();
        addSpan(mTheme.getUserConstStyle(), cDataBegin, cDataEnd);
    }

    //Parses any starting tag that looks like <? ?>
    // Most probably this is the <?xml directive
    private void parseXMLDeclaration() {
        // Five back is the '<' of <?xml, and the declaration span runs to wherever findNext for
        // the next '>' leaves the cursor.
        int declarationBegin = mSource.getPosition() - 5;
        mSource.findNext('>');
        int declarationEnd = mSource.getPosition();
        addSpan(mTheme.getPreprocessorStyle(), declarationBegin, declarationEnd);
    }

    // Checks the string for Escape Characters like &gt;
    // and adds a span for them

    private void parseEscapeCharacter() {
        // parse consumed the '&', so one back is its start. The following advance takes the first
        // name character without checking it; for &gt; the loop checks only t, then matches the
        // semicolon, and the span covers all four characters.
        int escapeCharacterBegin = mSource.getPosition() - 1;
        mSource.advance();

        while (!mSource.passedEndOfStream() && !isCancelled() && !mSource.match(";")) {
            // Any character that is not a letter or digit before the ';' drops the entity with no
            // span, so "&gt;" is styled but "&a b" is not.
            if (!Character.isLetterOrDigit(mSource.peek())) {
                return;
            }

            mSource.advance();
        }

        int escapeCharacterEnd = mSource.getPosition();
        addSpan(mTheme.getEscapeStyle(), escapeCharacterBegin, escapeCharacterEnd);
    }

    @SuppressWarnings("unused")
    private void parseScriptTag() {
        // Rewinds six characters, runs the shared tag parse, then steps back two to test whether
        // the tag ended with '/>'.
        mSource.goBack(6);
        parseXMLTag();
        mSource.goBack(2);

        if (mSource.match("/>")) {
            mSource.advance(2);
        } else {
            mSource.advance(2);
        }
    }

    @SuppressWarnings("unused")
    private void parseStyleTag() {
        // Same steps as parseScriptTag, but rewinding five characters before the tag parse.
        mSource.goBack(5);
        parseXMLTag();
        mSource.goBack(2);

        if (mSource.match("/>")) {
            mSource.advance(2);
        } else {
            mSource.advance(2);
        }
    }
}
