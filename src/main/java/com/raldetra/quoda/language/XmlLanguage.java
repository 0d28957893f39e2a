/*
 * Describes XML to the editor. Its name is "xml", each call creates a fresh XmlStyler, and only
 * <!-- --> block comments exist, with no line comment.
 */
package com.raldetra.quoda.language;

public class XmlLanguage extends Language {

    /**
     * @see Language#getName()
     */
    @Override
    public String getName() {
        return "xml";
    }
    
    /**
     * @see Language#getNewStylerObject()
     */
    @Override
    LanguageStyler getNewStylerObject() {
        return new XmlStyler();
    }

    /**
     * @see Language#getLineComment()
     */
    @Override
    public String getLineComment() {
        // null signals that XML has no single-line comment marker.
        return null;
    }

    /**
     * @see Language#getBlockCommentStart()
     */
    @Override
    public String getBlockCommentStart() {
        return "<!--";
    }

    /**
     * @see Language#getBlockCommentEnd()
     */
    @Override
    public String getBlockCommentEnd() {
        return "-->";
    }
}
