/*
 * Reads snippet XML from a stream into a new Snippet object. runParser creates the buffer and
 * Snippet, then runs a SAX parse whose callbacks share the MODE field: startElement enters snippet
 * mode on the root element and then switches to the mode of a recognised child, characters
 * collects text, and endElement hands the collected text to the matching Snippet setter and
 * returns to snippet mode. The filled Snippet is returned, or null if anything throws.
 */
package com.raldetra.quoda.snippet;

import android.util.Log;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses snippet XML files into a Snippet
 */
public class RawSnippetFileParser extends DefaultHandler {

    /**
     * Text gathered for the current element; cleared on every opening tag and after each value is
     * stored.
     */
    private StringBuilder mCurrentValueBuilder;
    /**
     * Snippet being filled; a new one is created on each runParser call.
     */
    private Snippet mSnippet;
    private InputStream mInput;

    /**
     * Tracks which element is open: none before the root, snippet inside it, or the field being
     * read.
     */
    int MODE = MODE_NONE;
    int mFileVersion = 1;

    private static final int MODE_NONE = 0;
    private static final int MODE_SNIPPET = 1;
    private static final int MODE_CONTENT = 2;
    private static final int MODE_NAME = 3;
    private static final int MODE_TABTRIGGER = 4;
    private static final int MODE_DESCRIPTION = 5;
    private static final int MODE_LANGUAGE = 6;

    public RawSnippetFileParser(InputStream input) {
        mInput = input;
    }

    /**
     * Tag names match case-insensitively, so tabTrigger and tabtrigger both set the tab trigger;
     * elements absent from the file leave the Snippet's own defaults.
     */
    public Snippet runParser() {
        mCurrentValueBuilder = new StringBuilder();
        mSnippet = new Snippet();

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // With namespace awareness SAX fills in localName, which every tag check below reads.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setContentHandler(this);
            // Never load external entities or DTDs
            xr.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // The parse runs synchronously, so by the time it returns endElement has already
            // stored every recognised field.
            xr.parse(new InputSource(mInput));

            return mSnippet;

        } catch (Exception e) {
            if (mSnippet != null) {
                String name = mSnippet.getName();

                // Joins the languages read so far for the log message with a trailing comma, e.g.
                // ruby and html give "ruby,html,".
                String languages = "";
                if (mSnippet.getLanguages() != null) {
                    for (int i = 0; i<mSnippet.getLanguages().length; i++) {
                        languages += mSnippet.getLanguages()[i] + ",";
                    }
                } else {
                    languages = "[Languages not parsed]";
                }

                Log.e("RawSnippetFileParser", "Parsing failed for snippet with name " + name + " and languages " + languages + " with message: " + e.getMessage());
            } else {
                Log.e("RawSnippetFileParser", "Parsing failed with message: " + e.getMessage());
            }
        }

        return null;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // Any opening tag, even one nested inside a field, clears the buffer, so only text after
        // the last opening tag is stored; content must therefore arrive as plain text or CDATA.
        mCurrentValueBuilder.setLength(0);
        if (MODE == MODE_NONE) {
            if (localName.equalsIgnoreCase("snippet")) {
                MODE = MODE_SNIPPET;
            }
        } else if (MODE == MODE_SNIPPET){
            if (localName.equalsIgnoreCase("content")) {
                MODE = MODE_CONTENT;
            } else if (localName.equalsIgnoreCase("name")) {
                MODE = MODE_NAME;
            } else if (localName.equalsIgnoreCase("tabtrigger")) {
                MODE = MODE_TABTRIGGER;
            } else if (localName.equalsIgnoreCase("language")) {
                MODE = MODE_LANGUAGE;
            } else if (localName.equalsIgnoreCase("description")) {
                MODE = MODE_DESCRIPTION;
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // Appended because SAX can split one text node across several calls.
        mCurrentValueBuilder.append(new String(ch, start, length));
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // A closing tag only takes effect when it matches the mode's element; others, such as a
        // nested element inside content, leave the mode as it is.
        switch (MODE) {
        case MODE_NONE: {
            break;
        }
        case MODE_SNIPPET: {
            if (localName.equalsIgnoreCase("snippet")) {
            }
            break;
        }
        case MODE_CONTENT: {
            if (localName.equalsIgnoreCase("content")) {
                // Content is stored exactly as read, with no trimming of surrounding whitespace or
                // newlines.
                mSnippet.setContent(mCurrentValueBuilder.toString());
                mCurrentValueBuilder.setLength(0);
                MODE = MODE_SNIPPET;
            }
            break;
        }
        case MODE_NAME: {
            if (localName.equalsIgnoreCase("name")) {
                mSnippet.setName(mCurrentValueBuilder.toString());
                mCurrentValueBuilder.setLength(0);
                MODE = MODE_SNIPPET;
            }
            break;
        }
        case MODE_TABTRIGGER: {
            if (localName.equalsIgnoreCase("tabtrigger")) {
                mSnippet.setTabTrigger(mCurrentValueBuilder.toString());
                mCurrentValueBuilder.setLength(0);
                MODE = MODE_SNIPPET;
            }
            break;
        }
        case MODE_LANGUAGE: {
            if (localName.equalsIgnoreCase("language")) {
                // The value is split on commas without trimming, e.g. "ruby,html" gives ["ruby",
                // "html"] while "ruby, html" gives ["ruby", " html"]; an empty element gives one
                // empty string.
                String[] languages = mCurrentValueBuilder.toString().split(",");
                mSnippet.setLanguages(languages);
                mCurrentValueBuilder.setLength(0);
                MODE = MODE_SNIPPET;
            }
            break;
        }
        case MODE_DESCRIPTION: {
            if (localName.equalsIgnoreCase("description")) {
                mSnippet.setDescription(mCurrentValueBuilder.toString());
                mCurrentValueBuilder.setLength(0);
                MODE = MODE_SNIPPET;
            }
            break;
        }
        }
    }
}
