/*
 * Describes one markup tag for suggestions: its name, description, lookup URL, flags and a list of
 * attributes. Each attribute carries its own list of allowed values. Attribute and AttributeValue
 * are plain nested holders, filled through constructors or setters. The tag's attribute list, and
 * the value list of an attribute built with no arguments, stay null until something is added.
 */
package com.raldetra.quoda.codecompletion.suggestions;

import java.util.ArrayList;

public class Tag 
{
	String name;
	String description;
	String lookupurl;
	ArrayList<Attribute> attrs;
	/**
	 * Global attribute and event support default to true, while the other flags stay false until
	 * set.
	 */
	boolean globalattrs = true;
	boolean globalevents = true;
	boolean isvoid;
	boolean isblock;
	boolean isdeprecated;
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String description()
	{
		return description;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public boolean isVoid()
	{
		return isvoid;
	}
	public void setVoid(boolean isvoid)
	{
		this.isvoid = isvoid;
	}
	public boolean isDeprecated()
	{
		return isdeprecated;
	}
	public void setDeprecated(boolean deprecated)
	{
		this.isdeprecated = deprecated;
	}
	
	/**
	 * Returns null until addAttribute has been called at least once.
	 */
	public ArrayList<Attribute> getAttributes()
	{
		return this.attrs;
	}
	
	public Attribute[] attributes()
	{
		return null;
	}
	public void addAttribute(Attribute attr)
	{
		if (attrs == null)
			attrs = new ArrayList<Tag.Attribute>();
		
		attrs.add(attr);
	}
	public boolean supportsHTML5EventAttributes()
	{
		return globalevents;
	}
	
	public void setSupportsHtml5EventAttributes(boolean supports)
	{
		globalevents = supports;
	}
	
	public boolean supportsHTML5GlobalAttributes()
	{
		return globalattrs;
	}
	
	public void setSupportsHtml5GlobalAttributes(boolean supports)
	{
		globalattrs = supports;
	}
	public String lookupURL()
	{
		return lookupurl;
	}
	public void setLookupUrl(String url)
	{
		lookupurl = url;
	}
	public boolean isBlockLevel()
	{
		return isblock;
	}
	public void setBlockLevel(boolean isblock)
	{
		this.isblock = isblock;
	}
	
	public static class Attribute
	{
		String name;
		int type;
		boolean mandatory;
		boolean deprecated;
		ArrayList<AttributeValue> values;
		
		public static final String VALUE_LANG_CODE = "\uFFFD";
		public static final String VALUE_CHAR_ENCODING = "\uFFFE";
		
		/**
		 * Values for type, set through the constructor or setType.
		 */
		public static final int TYPE_PROPERTY = 0;
		public static final int TYPE_EVENT = 1;
		
		/**
		 * Each entry of values becomes a TYPE_STRING AttributeValue. It is first built with the
		 * attribute's name, and then its name is replaced by the entry, so values {"get", "post"}
		 * give two values named "get" and "post".
		 */
		public Attribute(String name, boolean mandatory, int type, String[] values, boolean deprecated)
		{
			this.name = name;
			this.mandatory = mandatory;
			this.type = type;
			this.deprecated = deprecated;

			// The list is created even when values is null, so this constructor never leaves it
			// null, unlike the no-argument one.
			this.values = new ArrayList<Tag.AttributeValue>();
			if (values != null)
			{
				for (int i = 0; i < values.length; i++ )
				{
					AttributeValue val = new AttributeValue(name, AttributeValue.TYPE_STRING);
					val.name = values[i];
					this.values.add(val);
				}
			}
		}

		public Attribute()
		{
			
		}
		
		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public boolean isMandatory()
		{
			return mandatory;
		}

		public void setMandatory(boolean mandatory)
		{
			this.mandatory = mandatory;
		}
		
		public int type()
		{
			return type;
		}
		
		public void setType(int type)
		{
			this.type = type;
		}
		
		public ArrayList<AttributeValue> values()
		{
			return values;
		}
		/**
		 * Creates the list lazily for attributes made with the no-argument constructor.
		 */
		public void addAttributeValue(AttributeValue value)
		{
			if (values == null)
				values = new ArrayList<Tag.AttributeValue>();
			
			values.add(value);
		}
		public boolean isDeprecated()
		{
			return deprecated;
		}
		public void setDeprecated(boolean deprecated)
		{
			this.deprecated = deprecated;
		}
	}
	
	public static class AttributeValue
	{
		public static final int TYPE_STRING = 0;
		public static final int TYPE_COLOR = 1;
		public static final int TYPE_LANG_CODE = 2;
		public static final int TYPE_CHAR_ENCODING = 3;
		public static final int TYPE_COLOR_PICKER_COMMAND = 4;
		
		public String name;
		/**
		 * Holds the type passed to the constructor, one of the TYPE_ constants above.
		 */
		public int TYPE;

		public AttributeValue(String name, int type)
		{
			this.name = name;
			TYPE = type;
		}

		public String getName()
		{
			return name;
		}
	}
}
