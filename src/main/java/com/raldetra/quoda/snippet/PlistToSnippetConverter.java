/*
 * Converts a property-list XML stream of key and string pairs into snippet XML text. runParser
 * writes the XML header and opening snippet tag, then runs a SAX parse whose callbacks share the
 * MODE field and a text buffer. startElement moves MODE from none to plist, dict, then key or
 * string, characters collects text, and endElement records each key and turns the string after it
 * into snippet elements before dropping back to dict mode. The closing snippet tag is added when
 * the plist element ends.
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

public class PlistToSnippetConverter extends DefaultHandler {

    /**
     * Output built up over the whole parse; runParser returns it only if parsing completes without
     * an exception.
     */
    private StringBuilder mFinalResult = new StringBuilder();
    /**
     * Text of the element being read; cleared on every opening tag and after each key or string is
     * used.
     */
    private StringBuilder mCurrentValueBuilder;
    /**
     * Last key read in the dict; it decides which snippet element the next string becomes.
     */
    private String mCurrentKey;
    private String mContents;
    private InputStream mInput;

    /**
     * Current position in the plist structure; only the transitions in startElement and endElement
     * change it.
     */
    int MODE = MODE_NONE;
    int mFileVersion = 1;

    private static final int MODE_NONE = 0;
    private static final int MODE_PLIST = 1;
    private static final int MODE_DICT = 2;
    private static final int MODE_KEY = 3;
    private static final int MODE_STRING = 4;

    public PlistToSnippetConverter(InputStream input) {
        mInput = input;
    }

    /**
     * The ampersand is replaced first so the entities added for angle brackets are not escaped
     * again, e.g. "a<b & c" becomes "a&lt;b &amp; c".
     */
    private static String escapeXml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Returns the snippet XML, or null when the parser cannot be created or the parse throws; the
     * failure is only logged.
     */
    public String runParser() {
        mFinalResult.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<snippet>\n");
        mCurrentValueBuilder = new StringBuilder();

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill in localName, which every tag check below
            // compares against.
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
            xr.parse(new InputSource(mInput));

            return mFinalResult.toString();

        } catch (Exception e) {
            Log.e("RawSnippetFileParser", "Parsing failed with message: " + e.getMessage());
        }

        return null;
    }

    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attributes) throws SAXException {
        // Every opening tag clears the buffer, so only text after the last opening tag reaches
        // endElement.
        mCurrentValueBuilder.setLength(0);
        // Tags that do not match the expected next level leave MODE unchanged and are passed over.
        if (MODE == MODE_NONE) {
            if (localName.equalsIgnoreCase("plist")) {
                MODE = MODE_PLIST;
            }
        } else if (MODE == MODE_PLIST) {
            if (localName.equalsIgnoreCase("dict")) {
                MODE = MODE_DICT;
            }
        } else if (MODE == MODE_DICT) {
            // Only key and string children of the dict are tracked; other value types leave the
            // mode at dict.
            if (localName.equalsIgnoreCase("key")) {
                MODE = MODE_KEY;
            } else if (localName.equalsIgnoreCase("string")) {
                MODE = MODE_STRING;
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        // SAX may deliver one text node in several chunks, so they are appended rather than
        // assigned.
        mCurrentValueBuilder.append(new String(ch, start, length));
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // Each case acts only when the closing tag matches the element that set the mode; other
        // closing tags are ignored.
        switch (MODE) {
            case MODE_NONE: {
                break;
            }
            case MODE_PLIST: {
                if (localName.equalsIgnoreCase("plist")) {
                    // The closing snippet tag is written only when the plist element closes while
                    // MODE is back at plist.
                    mFinalResult.append("</snippet>");
                    Log.e("TEST", mFinalResult.toString());
                }
                break;
            }
            case MODE_DICT: {
                if (localName.equalsIgnoreCase("dict")) {
                    // Closing the dict returns to plist mode, so a later dict in the same plist is
                    // read the same way.
                    MODE = MODE_PLIST;
                }
                break;
            }
            case MODE_KEY: {
                if (localName.equalsIgnoreCase("key")) {
                    // The key text is held until the next string closes, e.g. <key>name</key> sets
                    // it to "name".
                    mCurrentKey = mCurrentValueBuilder.toString();
                    mCurrentValueBuilder.setLength(0);
                    MODE = MODE_DICT;
                }
                break;
            }
            case MODE_STRING: {
                if (localName.equalsIgnoreCase("string")) {
                    // mCurrentKey is only set once a key element closes, so the key checks below
                    // need a key before the first string.
                    String str = mCurrentValueBuilder.toString();
                    mCurrentValueBuilder.setLength(0);

                    // Only the content, tabTrigger and name keys produce output; strings under
                    // other keys are dropped. Content goes in CDATA so markup in it is kept as
                    // text, while the other values are appended with markup characters escaped.
                    if (mCurrentKey.equalsIgnoreCase("content")) {
                        mFinalResult.append("\t<content><![CDATA[");
                        mFinalResult.append(str);
                        mFinalResult.append("]]></content>\n");
                    } else if (mCurrentKey.equalsIgnoreCase("tabTrigger")) {
                        mFinalResult.append("\t<tabTrigger>");
                        mFinalResult.append(escapeXml(str));
                        mFinalResult.append("</tabTrigger>\n");
                        // Each tab trigger is followed by a fixed ruby language element.
                        mFinalResult.append("\t<language>ruby</language>\n");
                    } else if (mCurrentKey.equalsIgnoreCase("name")) {
                        // The name value is written twice, e.g. <string>For loop</string> under
                        // key name gives <name>For loop</name> and <description>For
                        // loop</description>.
                        mFinalResult.append("\t<name>");
                        mFinalResult.append(escapeXml(str));
                        mFinalResult.append("</name>\n");

                        mFinalResult.append("\t<description>");
                        mFinalResult.append(escapeXml(str));
                        mFinalResult.append("</description>\n");
                    }

                    // Back to dict mode so the next key in the same dict is read.
                    MODE = MODE_DICT;
                }
                break;
            }
        }
    }
}
