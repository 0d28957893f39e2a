/*
 * Reads the raw HTML tag-data XML resource with a SAX parser and fills the caller's list with Tag
 * objects for the completion handler. Parsing runs in document order, so global events, global
 * attributes and colours are collected into lists first and then copied into later tags that ask
 * for them. While a tag element is open, mTempTag and mTempAttribute point at the entries that
 * following attribute and value elements attach to. The list is filled in place, and whatever was
 * added before a parse error stays in it.
 */
package com.raldetra.quoda.codecompletion;

import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.R;
import com.raldetra.quoda.codecompletion.suggestions.Tag;

import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public final class HtmlCodeCompletionHandlerLoader extends DefaultHandler {
	/**
	 * The list passed to load, which startElement appends each named tag to.
	 */
	ArrayList<Tag> 		mTags;
	Tag 						mTempTag;
	/**
	 * Target for attributevalue and globalattributevalue elements; null after an attribute element
	 * that could not be attached, so its values are dropped.
	 */
	Tag.Attribute 		mTempAttribute;
	/**
	 * These three lists are recreated on each load call, so globals and colours never carry over
	 * between loads.
	 */
	ArrayList<Tag.Attribute> 		mGlobalEvents;
	ArrayList<Tag.Attribute>		mGlobalAttributes;
	ArrayList<Tag.AttributeValue>	mColors;

	public void load (ArrayList<Tag> t) {
		//Set up temporary objects
		mTags = t;
		mGlobalEvents = new ArrayList<Tag.Attribute>();
		mGlobalAttributes = new ArrayList<Tag.Attribute>();
		mColors = new ArrayList<Tag.AttributeValue>();
		
		//Create a new parser to parse the xml file
		InputStream is = QuodaApplication.getContext().getResources().openRawResource(R.raw.html_tags_data);
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// With namespace awareness on, SAX fills localName, which every check in startElement
		// compares against.
		spf.setNamespaceAware(true);
		
		try {
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			
			// The parse is synchronous: the callbacks below have finished filling mTags by the
			// time parse returns.
			xr.setContentHandler(this);
			xr.parse(new InputSource(is));
		} catch (Exception e) {
			
		}

	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		//Text content is ignored
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Element names are matched case-insensitively on the local name, and elements not listed
		// here are ignored.
		if (localName.equalsIgnoreCase("globalevent")) {
			String name = attributes.getValue("name");
			// Global events get TYPE_EVENT and global attributes TYPE_PROPERTY, matching the
			// "event" mapping for per-tag attributes.
			mGlobalEvents.add(new Tag.Attribute(name, false, Tag.Attribute.TYPE_EVENT, new String[0], false));
		} else if (localName.equalsIgnoreCase("globalattribute")) {
			String name = attributes.getValue("name");
			// Kept as the current attribute so the globalattributevalue elements that follow
			// attach their values to it.
			mTempAttribute = new Tag.Attribute(name, false, Tag.Attribute.TYPE_PROPERTY, new String[0], false);
			mGlobalAttributes.add(mTempAttribute);
		} else if (localName.equalsIgnoreCase("globalattributevalue")) {
			String value = attributes.getValue("value");
			mTempAttribute.addAttributeValue(new Tag.AttributeValue(value, Tag.AttributeValue.TYPE_STRING));
		} else if (localName.equalsIgnoreCase("color")) {
			String value = attributes.getValue("name");
			mColors.add(new Tag.AttributeValue(value, Tag.AttributeValue.TYPE_COLOR));
		} else if (localName.equalsIgnoreCase("tag")) {
			String name = attributes.getValue("name");
			String description = attributes.getValue("description");
			String lookupurl = attributes.getValue("info");
			String deprecated = attributes.getValue("deprecated");
			String block = attributes.getValue("blocklevel");
			String isvoid = attributes.getValue("void");
			String globalevents = attributes.getValue("html5events");
			String globalattrs = attributes.getValue("html5global");
			
			// A tag without a name sets mTempTag to null, so its attribute elements are skipped at
			// 691.
			if (name != null) {
				mTempTag = new Tag();
				mTempTag.setName(name);
				mTempTag.setDescription(description);
				mTempTag.setLookupUrl(lookupurl);
				// Boolean.parseBoolean yields false for a missing (null) flag or any text other
				// than "true" in any case, so absent flags default to false.
				mTempTag.setDeprecated(Boolean.parseBoolean(deprecated));
				mTempTag.setBlockLevel(Boolean.parseBoolean(block));
				mTempTag.setVoid(Boolean.parseBoolean(isvoid));
				mTempTag.setSupportsHtml5EventAttributes(Boolean.parseBoolean(globalevents));
				mTempTag.setSupportsHtml5GlobalAttributes(Boolean.parseBoolean(globalattrs));
				
				
				// Only the globals read before this tag element are added, so in the XML the
				// global definitions have to come before the tags that use them.
				if (Boolean.parseBoolean(globalevents)) {
					for (Tag.Attribute a : mGlobalEvents)
						mTempTag.addAttribute(a);
				}
				
				if (Boolean.parseBoolean(globalattrs)) {
					for (Tag.Attribute a : mGlobalAttributes) 
						mTempTag.addAttribute(a);
				}
			
				mTags.add(mTempTag);
			} else {
				mTempTag = null;
			}
			
		} else if (localName.equalsIgnoreCase("attribute")) {
			String name = attributes.getValue("name");
			String mandatory = attributes.getValue("mandatory");
			String deprecated = attributes.getValue("deprecated");
			String typestring = attributes.getValue("type");
			int type;
			
			// Only "event" maps to TYPE_EVENT. Any other type maps to TYPE_PROPERTY.
			if (typestring.equalsIgnoreCase("event"))
				type = Tag.Attribute.TYPE_EVENT;
			else
				type = Tag.Attribute.TYPE_PROPERTY;
			
			// An attribute outside a named tag, or one without a name, clears mTempAttribute
			// rather than leaving the previous attribute as the target.
			if (mTempTag != null && name != null) {
				mTempAttribute = new Tag.Attribute();
				mTempTag.addAttribute(mTempAttribute);
				mTempAttribute.setName(name);
				mTempAttribute.setMandatory(Boolean.parseBoolean(mandatory));
				mTempAttribute.setDeprecated(Boolean.parseBoolean(deprecated));
				mTempAttribute.setType(type);
			} else {
				mTempAttribute = null;
			}
		} else if (localName.equalsIgnoreCase("attributevalue")) {
			String value = attributes.getValue("value");
			if (mTempAttribute == null)
				return;
			
			// $color expands to the picker entry (TYPE_COLOR_PICKER_COMMAND) followed by every colour
			// read so far, each as the same shared instance.
			if (value.equalsIgnoreCase("$color")) {
				mTempAttribute.addAttributeValue(new Tag.AttributeValue("Pick a colour", Tag.AttributeValue.TYPE_COLOR_PICKER_COMMAND));
				
				for (Tag.AttributeValue color : mColors) {
					mTempAttribute.addAttributeValue(color);
				}
				
			} else if (value.equalsIgnoreCase("$charset")) {
				mTempAttribute.addAttributeValue(new Tag.AttributeValue(Tag.Attribute.VALUE_CHAR_ENCODING, Tag.AttributeValue.TYPE_STRING));
			} else if (value.equalsIgnoreCase("$lang")) {
				mTempAttribute.addAttributeValue(new Tag.AttributeValue(Tag.Attribute.VALUE_LANG_CODE, Tag.AttributeValue.TYPE_STRING));
			} else {
				mTempAttribute.addAttributeValue(new Tag.AttributeValue(value, Tag.AttributeValue.TYPE_STRING));
			}
		}
	}
}
