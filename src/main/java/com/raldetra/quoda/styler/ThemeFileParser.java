/*
 * Reads an XML theme document from a stream into a Theme object, acting as its own SAX content
 * handler. runParser builds the parser and feeds it the stream. The callbacks then walk a small
 * state machine held in MODE, which moves from outside the theme into one of three sections and
 * back. Style entries are applied from attributes at their start tag, while property and
 * environment entries are applied at their end tag from the text gathered in mTemporaryValue. Any
 * exception during parsing yields null rather than a partly filled theme.
 */
package com.raldetra.quoda.styler;

import android.graphics.Color;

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

public class ThemeFileParser extends DefaultHandler {
	
	/**
	 * Parser states are NONE until the theme element opens, THEME between sections, and one state
	 * for each of the three sections; each section's closing tag returns to THEME.
	 */
	private static final int MODE_NONE = 0;
	private static final int MODE_THEME = 1;
	private static final int MODE_PROPERTIES = 2;
	private static final int MODE_ENVIRONMENT = 3;
	private static final int MODE_STYLES = 4;
	
	int MODE = MODE_NONE;
	
	/**
	 * Starts at 1 and is replaced only when a fileversion element holds text that Integer.parseInt
	 * accepts; a value with surrounding spaces fails to parse and leaves the previous value.
	 */
	int mFileVersion = 1;

	private InputStream mInput;
	private Theme mTheme;
	
	/**
	 * Cleared at every start tag and appended to by characters, so at an end tag it holds only the
	 * text seen since the most recent start tag.
	 */
	private String mTemporaryValue;
	
	public ThemeFileParser(InputStream input) {
		mInput = input;
	}
	
	public Theme runParser() {
		try {
			// A fresh Theme is created on each call, so values set during an earlier run do not
			// carry over.
			mTheme = new Theme();
			
			SAXParserFactory spf  = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp  = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			
			// Never load external entities referenced by the theme file
			xr.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// Returning an empty source makes each entity reference expand to no text,
					// instead of the parser opening the systemId itself.
					return new InputSource(new StringReader(""));
				}
			});
			
			// The handler must be registered before parse, since all the work happens in this
			// object's callbacks.
			xr.setContentHandler(this);
			xr.parse(new InputSource(mInput));
			
			return mTheme;
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		mTemporaryValue = ""; // New element (start tag), reset previously held value
		
		// Outside a theme element, every start tag is ignored until one named theme appears; names
		// are compared by local name because the factory is namespace aware.
		if (MODE == MODE_NONE) {
			if (localName.equalsIgnoreCase("theme")) {
				MODE = MODE_THEME;
			}
		} else if (MODE == MODE_THEME) {
			if (localName.equalsIgnoreCase("properties")) {
				MODE = MODE_PROPERTIES;
			} else if (localName.equalsIgnoreCase("environment")) {
				MODE = MODE_ENVIRONMENT;
			} else if (localName.equalsIgnoreCase("styles")) {
				MODE = MODE_STYLES;
			}
		} else if (MODE == MODE_STYLES) {
			if (localName.equalsIgnoreCase("style")) {
				String styleName = null;
				int color = 0;
				boolean isBold = false;
				boolean isItalic = false;
				
				// A style without a name attribute is skipped entirely. A missing color gives 0
				// through parseColor, and bold or italic become true only for the text true in any
				// letter case, so absent attributes mean false.
				if (attributes.getValue("name") != null) {
					// Required for a style to be defined
					styleName = attributes.getValue("name");
					color = parseColor(attributes.getValue("color"));
					isBold = Boolean.parseBoolean(attributes.getValue("bold"));
					isItalic = Boolean.parseBoolean(attributes.getValue("italic"));
				} else {
					return;
				}
				
				StyleSpan style = new StyleSpan(color, isBold, isItalic);
				
				// The name picks which Theme setter receives the style; a name that matches no
				// branch is ignored, and a repeated name calls the same setter again.
				if (styleName.equalsIgnoreCase("normal")) {
					mTheme.setNormalTextStyle(style);
				} else if (styleName.equals("comment")) {
					mTheme.setCommentStyle(style);
				} else if (styleName.equalsIgnoreCase("string")) {
					mTheme.setStringStyle(style);
				} else if (styleName.equalsIgnoreCase("number")) {
					mTheme.setNumberStyle(style);
				} else if (styleName.equalsIgnoreCase("languageconstant")) {
					mTheme.setLangConstStyle(style);
				} else if (styleName.equalsIgnoreCase("userconstant")) {
					mTheme.setUserConstStyle(style);
				} else if (styleName.equalsIgnoreCase("variable")) {
					mTheme.setVariableStyle(style);
				} else if (styleName.equalsIgnoreCase("keyword")) {
					mTheme.setKeywordStyle(style);
				} else if (styleName.equalsIgnoreCase("type")) {
					mTheme.setTypeStyle(style);
				} else if (styleName.equalsIgnoreCase("class")) {
					mTheme.setClassStyle(style);
				} else if (styleName.equalsIgnoreCase("function")) {
					mTheme.setFunctionStyle(style);
				} else if (styleName.equalsIgnoreCase("operator")) {
					mTheme.setOperatorStyle(style);
				} else if (styleName.equalsIgnoreCase("preprocessor")) {
					mTheme.setPreprocessorStyle(style);
				} else if (styleName.equalsIgnoreCase("escape")) {
					mTheme.setEscapeStyle(style);
				} else if (styleName.equalsIgnoreCase("tagname")) {
					mTheme.setTagNameStyle(style);
				} else if (styleName.equalsIgnoreCase("tagattribute")) {
					mTheme.setTagAttributeStyle(style);
				} else if (styleName.equalsIgnoreCase("tagbrace")) {
					mTheme.setTagBraceStyle(style);
				} else if (styleName.equalsIgnoreCase("invalid")) {
					mTheme.setInvalidStyle(style);
				}
				
			}
		}
		
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may deliver one element's text in several chunks, so each chunk is appended rather
		// than assigned; for example, Da followed by rk gives Dark.
		mTemporaryValue = mTemporaryValue + new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Values are parsed upon closing the tag
		// This way, mTemporaryValue will be set by the time the end tag is called
		
		switch (MODE) {
		// Style elements need no end-tag handling; only the closing styles tag matters, and it
		// returns to THEME.
		case MODE_STYLES:
			if (localName.equalsIgnoreCase("styles")) {
				MODE = MODE_THEME;
			}
			break;
		case MODE_PROPERTIES:
			if (localName.equalsIgnoreCase("fileversion")) {
				try {
					// Whitespace or non-numeric text makes parseInt throw, and the empty catch
					// keeps the previous version.
					mFileVersion = Integer.parseInt(mTemporaryValue);
				} catch (Exception e) {
				}
			} else if (localName.equalsIgnoreCase("name")) {
				// An empty element yields the placeholder name instead of an empty string.
				if (mTemporaryValue == null || mTemporaryValue.equals("")) {
					mTheme.setName("[Theme has no name]");
				} else {
					mTheme.setName(mTemporaryValue);
				}
			} else if (localName.equalsIgnoreCase("properties")) {
				MODE = MODE_THEME;
			}
			break;
		case MODE_ENVIRONMENT:
			// The text of each environment entry goes through parseColor, so invalid or
			// wrong-length text sets that color to 0.
			if (localName.equalsIgnoreCase("background")) {
				mTheme.setCodeViewBackgroundColor(parseColor(mTemporaryValue));
			} else if (localName.equalsIgnoreCase("caret")) {
				mTheme.setCaretColor(parseColor(mTemporaryValue));
			} else if (localName.equalsIgnoreCase("linehighlight")) {
				mTheme.setLineHighlight(parseColor(mTemporaryValue));
			} else if (localName.equalsIgnoreCase("selection")) {
				mTheme.setSelection(parseColor(mTemporaryValue));
			} else if (localName.equalsIgnoreCase("linenumberbackground")) {
				mTheme.setLineNumberBackground(parseColor(mTemporaryValue));
			} else if (localName.equalsIgnoreCase("linenumbertext")) {
				mTheme.setLineNumberTextColor(parseColor(mTemporaryValue));
			} else if (localName.equalsIgnoreCase("linenumberbookmarkedbackground")) {
				mTheme.setLineNumberBookmarkedBackgroundColor(parseColor(mTemporaryValue));
			} else if (localName.equalsIgnoreCase("linenumberbookmarkedtext")) {
				mTheme.setLineNumberBookmarkedTextColor(parseColor(mTemporaryValue));
			} else if (localName.equalsIgnoreCase("environment")) {
				MODE = MODE_THEME;
			}
			break;
		case MODE_THEME:
			if (localName.equalsIgnoreCase("theme")) {
				// We're done parsing, we don't care about anything after
			}
			break;
		}
	}
	
	/**
	 * Turns hex text into a color int and returns 0 for null, for a wrong length, or for text that
	 * Color.parseColor rejects. Without a leading # the text needs 6 or 8 characters and gets #
	 * prepended; with one, it needs 7 or 9. For example, FF0000 becomes #FF0000, which parses to
	 * opaque red 0xFFFF0000, while ABC has length 3 and returns 0.
	 */
	private int parseColor(String colorValue) {
		int color = 0;
		
		if (colorValue == null) {
			// Default color already set
			return color;
		}
		
		if (!colorValue.startsWith("#")) {
			if (colorValue.length() == 6 || colorValue.length() == 8) {
				try {
					color = Color.parseColor("#" + colorValue);
				} catch (Exception e) {
				}
			}
		} else {
			if (colorValue.length() == 7 || colorValue.length() == 9) {
				try {
					color = Color.parseColor(colorValue);
				} catch (Exception e) {
				}
			}
		}
		
		return color;
	}
}
