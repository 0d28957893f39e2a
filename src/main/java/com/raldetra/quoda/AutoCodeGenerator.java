package com.raldetra.quoda;

/**
 * Builders for HTML and JavaScript snippets. Every argument is written into the output as given,
 * with no escaping of quotes or angle brackets.
 */
public class AutoCodeGenerator {
	
	
	public static class HTML{
		

		 public static final int HTML5 = 0;
		 public static final int HTML_4_01_Strict = 1;
		 public static final int HTML_4_01_Transitional = 2;
		 public static final int HTML_4_01_Frameset = 3;
		 public static final int XHTML_1_Strict = 4;
		 public static final int XHTML_1_Transitional = 5;
		 public static final int XHTML_1_Frameset = 6;
		 public static final int HTML_3_2 = 7;
		 public static final int HTML_2_0 = 8;
		 
		 public static final int LAYOUT_TABLE = 0;
		 public static final int LAYOUT_BR = 1;
		 
		 /*
			 Use 0 if you don't want any header elements.
			 Use 1 if you want a header in the left column.
			 Use 2 if you want a header in the top row.
			 Use 3 if you want a header in the top row AND in the left column.
		 */
		 public static final int TABLE_HEADER_NONE = 0;
		 public static final int TABLE_HEADER_LEFT = 1;
		 public static final int TABLE_HEADER_TOP = 2;
		 public static final int TABLE_HEADER_TOP_AND_LEFT = 3;
		 
		 /*
			 Possible values:
			 TABLE_CAPTION_DEFAULT
			 TABLE_CAPTION_TOP
			 TABLE_CAPTION_LEFT
			 TABLE_CAPTION_RIGHT
			 TABLE_CAPTION_BOTTOM
		 */
		 public static final int TABLE_CAPTION_DEFAULT = 0;
		 public static final int TABLE_CAPTION_TOP = 1;
		 public static final int TABLE_CAPTION_BOTTOM = 2;
		 public static final int TABLE_CAPTION_LEFT = 3;
		 public static final int TABLE_CAPTION_RIGHT = 4;
		 
		 public static final int LIST_ORDERED = 0;
		 public static final int LIST_UNORDERED = 1;
		 public static final int LIST_DEFINITION = 2;
		 
		 public static final int METHOD_GET = 0;
		 public static final int METHOD_POST = 1;
		 
		 public static final int GROUP_TYPE_RADIOGROUP = 0;
		 public static final int GROUP_TYPE_CHECKBOXGROUP = 1;
		 
		 public static final int WRAP_DEFAULT = 0;
		 public static final int WRAP_HARD = 1;
		 public static final int WRAP_SOFT = 2;
		 public static final int WRAP_OFF = 3;
		 public static final int WRAP_VIRTUAL = 4;
		 public static final int WRAP_PHYSICAL = 5;
		 
		 public static final int IMAGE_FIELD_ALIGN_BASELINE = 0;
		 public static final int IMAGE_FIELD_ALIGN_TOP = 1;
		 public static final int IMAGE_FIELD_ALIGN_MIDDLE = 2;
		 public static final int IMAGE_FIELD_ALIGN_BOTTOM = 3;
		 public static final int IMAGE_FIELD_ALIGN_TEXTTOP = 4;
		 public static final int IMAGE_FIELD_ALIGN_ABS_BOTTOM = 5;
		 public static final int IMAGE_FIELD_ALIGN_ABS_MIDDLE = 6;
		 public static final int IMAGE_FIELD_ALIGN_LEFT = 7;
		 public static final int IMAGE_FIELD_ALIGN_RIGHT = 8;
		 
		/*
			Generates HTML code for a table and returns it in a String.
			Use -1 to leave the cellpadding, border or cellspacing out,
			and null to leave the summary or caption out.
			A width of 0 or less gives a width of 200; rows or cols of 0 or less give 5.
			
			The tableheader parameter can take the following values:
			
			 Use 0 if you don't want any header elements.
			 Use 1 if you want a header in the left column.
			 Use 2 if you want a header in the top row.
			 Use 3 if you want a header in the top row AND in the left column.
			 
			 The captionalign parameter can take the following values:
			 Use 0 for default (no align property),
			 Use 1 for top,
			 Use 2 for bottom,
			 Use 3 for left,
			 Use 4 for right.
			 If you do not specify a caption text, captionalign is ignored.
		 */
		 public static String generateTable(int rows, int cols, int width, int cellpadding, int border, int cellspacing, int tableheader, String caption, int captionalign, String summary){
				
			 	StringBuilder res = new StringBuilder("");
				res.append("<table ");
				// width is the only attribute with a default. A width of 0 or less writes 200,
				// while a negative cellpadding, cellspacing or border leaves that attribute out
				// and 0 writes it.
				if(width > 0){
					res.append("width=\"");
					res.append(Integer.toString(width));
					res.append("\" ");	
				}else{
					res.append("width=\"200\" ");
				}
				if(cellpadding >= 0){
					res.append("cellpadding=\"");
					res.append(Integer.toString(cellpadding));
					res.append("\" ");
				}
				if(cellspacing >= 0){
					res.append("cellspacing=\"");
					res.append(Integer.toString(cellspacing));
					res.append("\" ");	
				}
				if(border >= 0){
					res.append("border=\"");
					res.append(Integer.toString(border));
					res.append("\" ");	
				}
				if(summary != null){
					res.append("summary=\"");
					res.append(summary);
					// summary gets no trailing space, so it must stay the last attribute. Anything
					// added after it needs a leading space.
					res.append("\"");	
				}
				res.append('>');
				res.append('\n');
				
				
				// An empty caption is treated like null. TABLE_CAPTION_DEFAULT or any unknown
				// value writes no align, leaving "<caption >".
				if(caption != null && !caption.equals("")){
					res.append("<caption ");
					if(captionalign == TABLE_CAPTION_TOP){
						res.append("align=\"top\"");
					}else if(captionalign == TABLE_CAPTION_LEFT){
						res.append("align=\"left\"");
					}else if(captionalign == TABLE_CAPTION_BOTTOM){
						res.append("align=\"bottom\"");	
					}else if(captionalign == TABLE_CAPTION_RIGHT){
						res.append("align=\"right\"");		
					}
					res.append('>');	
					res.append('\n');
					res.append(caption);
					res.append("\n</caption>\n");
				}
				// A count of 0 or less in either direction is replaced by 5, so rows 0 and cols 0
				// give a 5 by 5 table.
				if(rows <= 0)
					rows = 5;
				if(cols <= 0)
					cols = 5;
				
				for(int r=1; r<=rows; r++){
					
					res.append("<tr>\n");
					
					for(int c=1; c<=cols; c++){
						
						
						// Header checks use 1-based indices. For example, rows 2 and cols 3 with
						// TABLE_HEADER_TOP_AND_LEFT give a first row of three th cells and a
						// second row of th, td, td.
						if(tableheader == TABLE_HEADER_LEFT && c == 1){
							res.append("<th></th>\n");
						}
						else if(tableheader == TABLE_HEADER_TOP && r == 1){
							res.append("<th></th>\n");
						}else if(tableheader == TABLE_HEADER_TOP_AND_LEFT && (c == 1 || r == 1)){
							res.append("<th></th>\n");
						}else{
							res.append("<td></td>\n");
						}
						
					}
					
					res.append("</tr>\n");
				}
				
				res.append("</table>");
				
				
				return res.toString();
		}
		
		 /*
			 Generates HTML list code with the specified number of listelements/list items.
			 
			 The type parameter can take the following values:
			 LIST_ORDERED
			 LIST_UNORDERED
			 LIST_DEFINITION
		 */
		 public static String generateList(int type, int numberofelements){
				
			 StringBuilder res = new StringBuilder("");
				 
			 // An unknown type writes no opening tag, and the matching checks below write no
			 // closing tag.
			 if(type == LIST_UNORDERED){
				 res.append("<ul>\n");
			 }else if(type == LIST_ORDERED){
				 res.append("<ol>\n");
			 }else if(type == LIST_DEFINITION){
				 res.append("<dl>\n");
			 }
			 // A count of 0 or less gives 5 items.
			 if(numberofelements <= 0){
				 numberofelements = 5;
			 }
			 
			 String listitem;
			 // Every type other than ordered or unordered gets dt/dd pairs, including an unknown
			 // type that has no wrapping tag.
			 if(type == LIST_ORDERED || type == LIST_UNORDERED){
				 listitem = "<li></li>\n";
			 }else{
				 listitem = "<dt></dt>\n<dd></dd>\n";
			 }
			 
			 for(int i=1; i<=numberofelements; i++){
				 
				 res.append(listitem);
			 }
			
			 if(type == LIST_ORDERED){
				 res.append("</ol>");
			 }else if(type == LIST_UNORDERED){
				res.append("</ul>");
			 }else if(type == LIST_DEFINITION){
				 res.append("</dl>");
			 }
			 
			 return res.toString();
		}
		 


		 /*
			 Generates a hyperlink (a tag), based on the specified parameters.
			 Put null for those parameters you don't need.
		 */
		 public static String generateHyperlink(String link, String text, String target, String name, String title){
			 
			 StringBuilder result = new StringBuilder("<a");
			 
			 // href is always written, empty when link is null, while target, name and title are
			 // left out when null or empty.
			 if(link != null)
				 result.append(" href=\""+link+"\"");
			 else
				 result.append(" href=\"\"");
			 
			 if(target != null && !target.equals(""))
				 result.append(" target=\""+target+"\"");
			 if(name != null && !name.equals(""))
				 result.append(" name=\""+name+"\"");
			 if(title != null && !title.equals(""))
				 result.append(" title=\""+title+"\"");
			 
			 result.append(">");
			 
			 // A null text gives an anchor with no content.
			 if(text != null)
				 result.append(text);
			 result.append("</a>");
			 
			 
			 return result.toString();
		 }
		 

		 /*
			 Generates and returns a doctype tag, based on the the intDoctype integer
			 that was passed in as a parameter.
			 
			 Possible values for intDoctype:
			 Use 0 for HTML 5
			 Use 1 for HTML 4.01 Strict
			 Use 2 for HTML 4.01 Transitional
			 Use 3 for HTML 4.01 Frameset
			 Use 4 for XHTML 1 Strict
			 Use 5 for XHTML 1 Transitional
			 Use 6 for XHTML 1 Frameset	
			 Use 7 for HTML 3.2
			 Use 8 for HTML 2.0
		 */
		 public static String generateDoctype(int intDoctype){
			 
			 String strDoctype = null;
			 
			 // An intDoctype outside 0 to 8 matches no case and the method returns null. The
			 // public-identifier doctypes put their DTD URL on a second line.
			 switch(intDoctype){
			 case HTML5:
				 strDoctype = "<!DOCTYPE html>";
				 break;
			 case HTML_4_01_Strict:
			 	strDoctype = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\"\n\"http://www.w3.org/TR/html4/strict.dtd\">";
			 	break;
			 case HTML_4_01_Transitional:
				 strDoctype = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"\n\"http://www.w3.org/TR/html4/loose.dtd\">";
				 break;
			 case HTML_4_01_Frameset:
			 	strDoctype = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Frameset//EN\"\n\"http://www.w3.org/TR/html4/frameset.dtd\">";
			 	break;
			 case XHTML_1_Strict:
			 	strDoctype = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\"\n\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">";
			 	break;
			 case XHTML_1_Transitional:
			 	strDoctype = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"\n\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">";
			 	break;
			 case XHTML_1_Frameset:
			 	strDoctype = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Frameset//EN\"\n\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-frameset.dtd\">";
			 	break;
			 case HTML_3_2:
				 strDoctype = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\">";
				 break;
			 case HTML_2_0:
				 strDoctype = "<!DOCTYPE HTML PUBLIC \"-//IETF//DTD HTML//EN\">";
				 break;
			 }
			 
			 
			 return strDoctype;
		 }

		 
		 
		 /*
			 Generates HTML code for a form tag, based on the specified parameters and returns it in a String.
			 Put null for those parameters you don't need.
			 
			 The method parameter can take the following values:
			 0 for GET method
			 1 for POST method.
		 */
		 public static String generateForm(String action, int method, String encodingtype, String name, String target){
			 
			 StringBuilder result = new StringBuilder("<form");
			 
			 // action is always written, as an empty string when null. The later attributes are
			 // left out when null or empty.
			 if(action != null)
				 result.append(" action=\""+action+"\"");
			 else
				 result.append(" action=\"\"");
			 
			 // Any method value other than METHOD_POST, including -1, writes get.
			 if(method == METHOD_POST)
				 result.append(" method=\"post\"");
			 else
				 result.append(" method=\"get\"");
			 
			 if(encodingtype != null && !encodingtype.equals(""))
				 result.append(" enctype=\""+encodingtype+"\"");
			 if(name != null && !name.equals(""))
				 result.append(" name=\""+name+"\"");
			 if(target != null && !target.equals(""))
				 result.append(" target=\""+target+"\"");
			 
			 
			 result.append("></form>");
			 
			 
			 return result.toString();
			 
		 }
		 

		 
		 /*
			 Generates HTML code for a radiogroup tag, based on the specified parameters.
			 radionames[] => a String[] array containing the Strings that the user sees
			 radiovalues[] => a String[] array containing the values that are submitted to the server if the Control was selected
			 
			 layout:
			 0 => Table
			 1 => BR 
			 
			 grouptype can be one of two possible values: GROUP_TYPE_RADIOGROUP or GROUP_TYPE_CHECKBOXGROUP.
		 */
		 public static String generateRadioOrCheckboxGroup(int grouptype, String groupname, String[] radionames, String[] radiovalues, boolean insertFormTag, int layout){

			 StringBuilder result = new StringBuilder();
			 
			 // Every increment is paired with a later decrement, so each item starts at the
			 // wrapper's level. With insertFormTag and LAYOUT_TABLE, "<table" gets one tab, each
			 // "<tr>" two and each label line four.
			 int indentationLevel = 0;
			 
			 if(insertFormTag){
				 // The form's name and id are fixed as "x", with method post and an empty action.
				 result.append("<form name=\"x\" id=\"x\" method=\"post\" action=\"\">\n");
				 ++indentationLevel;
			 }
			 
			 // A layout other than LAYOUT_TABLE or LAYOUT_BR writes no wrapper and no separators,
			 // so the labels follow each other directly.
			 if(layout == LAYOUT_TABLE){
				 appendIndentation(result, indentationLevel);
				 result.append("<table width=\"200\">\n");
				 ++indentationLevel;
			 }else if(layout == LAYOUT_BR){
				 appendIndentation(result, indentationLevel);
				 result.append("<p>\n");
				 ++indentationLevel;
			 }
			 // radiovalues must have at least as many entries as radionames, or indexing it
			 // throws. Ids are groupname plus a zero-based index, for example "g_0" and "g_1".
			 for(int i=0; i<radionames.length; ++i){

				 if(layout == LAYOUT_TABLE){
					 appendIndentation(result, indentationLevel);
					 result.append("<tr>\n");
					 ++indentationLevel;
					 appendIndentation(result, indentationLevel);
					 result.append("<td>");
				 }else if(layout == LAYOUT_BR){
					 appendIndentation(result, indentationLevel);
				 }
				
				 
					result.append("<label>\n");
					++indentationLevel;
					appendIndentation(result, indentationLevel);
					if(grouptype == HTML.GROUP_TYPE_RADIOGROUP)
						result.append("<input type=\"radio\" ");
					else if(grouptype == HTML.GROUP_TYPE_CHECKBOXGROUP)
						result.append("<input type=\"checkbox\" ");
					result.append("name=\""+groupname+"\" ");
					result.append("value=\""+radiovalues[i]+"\" ");
	
					result.append("id=\""+groupname+"_"+i+"\">");
					result.append("\n");
					appendIndentation(result, indentationLevel);
					result.append(radionames[i]);
					result.append("</label>");
					--indentationLevel;
					
					if(layout == LAYOUT_TABLE){
						result.append("</td>\n");
						--indentationLevel;
						appendIndentation(result, indentationLevel);
						result.append("</tr>\n");
					}else if(layout == LAYOUT_BR){
						result.append("\n");
						appendIndentation(result, indentationLevel);
						result.append("<br>\n");
					}
			 }
			 
			 if(layout == LAYOUT_TABLE){
				 --indentationLevel;
				 appendIndentation(result, indentationLevel);
				 result.append("</table>");
			 }else if(layout == LAYOUT_BR){
				 --indentationLevel;
				 // The closing </p> follows the last "<br>\n" with no indentation.
				 result.append("</p>");
			 }
			 
			 // The closing tag goes on a new line whether or not a layout wrapper was written.
			 if(insertFormTag)
				 result.append("\n</form>");
			 
			 return result.toString();

		 }
		 
		 
		 /*
			 Generates an HTML text field.
			 A null 'name' gives an empty name property; a null or empty 'value' is left out.
			 
			 You can put -1 to the parameters int 'size' and 'maxlength' if you don't want to set them.
		 */
		 public static String generateTextField(String name, String value, int size, int maxlength, boolean readonly, boolean disabled){
			 
			 StringBuilder result;
				 result = new StringBuilder("<input type=\"text\"");
			 
			 if(name != null)
				 result.append(" name=\""+name+"\"");
			 else
				 result.append(" name=\"\"");
			 
			 // An empty value is dropped along with null, while a null name still writes name="".
			 if(value != null && !value.equals(""))
				 result.append(" value=\""+value+"\"");
			 // Only negative size or maxlength is left out; 0 is written.
			 if(size >= 0) 
				 result.append(" size=\""+size+"\"");
			 if(maxlength >= 0) 
				 result.append(" maxlength=\""+maxlength+"\"");
			 
			 if(disabled) 
				 result.append(" disabled=\"disabled\"");
			 if(readonly)
				 result.append(" readonly=\"readonly\"");
			 
			 
			 result.append(">");
			 
			 
			 return result.toString();
		 }
		 
		 
		 /*
			 Put -1 to leave the 'cols', 'rows' or 'wrap' out.
			 Possible values for wrap:
			 Use 0 for Default
			 Use 1 for Hard
			 Use 2 for Soft
			 Use 3 for Off	
			 Use 4 for Virtual
			 Use 5 for Physical
			 
			 Put null for 'name' to leave it out.
			 Put true or false for the 'readonly' and 'disabled' parameters.
		 */
		 public static String generateTextArea(String name, int cols, int rows, int wrap, boolean disabled, boolean readonly){
			 
			 
			 StringBuilder result;
			 result = new StringBuilder("<textarea");
			 
			 if(name != null){
				 result.append(" name=\""+name+"\"");
			 }
			 // Only negative cols or rows are left out; 0 is written.
			 if(cols >= 0) result.append(" cols=\""+cols+"\"");
			 if(rows >= 0) result.append(" rows=\""+rows+"\"");
			 // WRAP_DEFAULT, -1 and any other unlisted value all leave wrap out.
			 switch(wrap){
			 case WRAP_HARD: result.append(" wrap=\"hard\""); break;
			 case WRAP_SOFT: result.append(" wrap=\"soft\""); break;
			 case WRAP_OFF: result.append(" wrap=\"off\""); break;
			 case WRAP_VIRTUAL: result.append(" wrap=\"virtual\""); break;
			 case WRAP_PHYSICAL: result.append(" wrap=\"physical\""); break;
			 }
			 
			 if(disabled) result.append(" disabled=\"disabled\"");
			 if(readonly) result.append(" readonly=\"readonly\"");
			 
			 result.append(">");
			 
			 return result.toString();
		 }
		 
		 /*
			 generates an HTML button<br>
			 name => sets 'name' property<br>
			 value => sets 'value' property<br>
			 null for name or value gives an empty property<br>
			 disabled => sets 'disabled' property 
		 */
		 public static String generateButton(String name, String value, boolean disabled){
			 
			 
			 StringBuilder result;
			 result = new StringBuilder("<input type=\"button\"");
			 
			 if(name != null) 
				 result.append(" name=\""+name+"\"");
			 else
				 result.append(" name=\"\"");
			 
			 // name and value are always written, even when empty or null.
			 if(value != null) 
				 result.append(" value=\""+value+"\"");
			 else
				 result.append(" value=\"\"");
			 
			 if(disabled)
				 result.append(" disabled=\"disabled\"");
			 
			 result.append(">");
			 
			 
			 return result.toString();
		 }
		 

		 
		 /*
			 Generates a checkbox. 'readonly' property is not available.
			 null for 'name' or 'value' gives an empty property.
		 */
		 public static String generateCheckBox(String name, String value, boolean checked, boolean disabled){
			 
			 StringBuilder result;
			 result = new StringBuilder("<input type=\"checkbox\"");
			 
			 if(name != null)
				 result.append(" name=\""+name+"\"");
			 else
				 result.append(" name=\"\"");
			 
			 if(value != null)
				 result.append(" value=\""+value+"\"");
			 else
				 result.append(" value=\"\"");
			 
			 if(disabled)
				 result.append(" disabled=\"disabled\"");
			 if(checked)
				 result.append(" checked=\"checked\"");
			 
			 result.append(">");
			 
			 
			 return result.toString();
		 }
		 
		 /*
			 Generates an HTML radio button.
			 null for 'name' or 'value' gives an empty property.
		 */
		 public static String generateRadioButton(String name, String value, boolean checked, boolean disabled){
			 
			 StringBuilder result;
			 result = new StringBuilder("<input type=\"radio\"");
			 
			 if(name != null)
				 result.append(" name=\""+name+"\"");
			 else
				 result.append(" name=\"\"");
			 
			 if(value != null)
				 result.append(" value=\""+value+"\"");
			 else
				 result.append(" value=\"\"");
			 
			 if(disabled)
				 result.append(" disabled=\"disabled\"");
			 
			 if(checked)
				 result.append(" checked=\"checked\"");
			 
			 
			 result.append(">");
			 
			 
			 return result.toString();
		 }
		 
		 /*
			 Generates an HTML Select object.
			 null for 'name' gives an empty name property.
			 Enter -1 (or any other negative integer) for 'size' to leave it out.
		 */
		 public static String generateSelect(String name, int size, boolean multipleselections, boolean disabled){
			 
			 StringBuilder result = new StringBuilder("<select");
			 
			 if(name != null)
				 result.append(" name=\""+name+"\"");
			 else
				 result.append(" name=\"\"");
			 
			 // a size of 0 is still written; only negative sizes are left out.
			 if(size >= 0)
				 result.append(" size=\""+size+"\"");
			 
			 if(multipleselections)
				 result.append(" multiple=\"multiple\"");
			 if(disabled)
				 result.append(" disabled=\"disabled\"");
			 
			 result.append(">");
			 
			 
			 return result.toString();
		 }
		 
		 /*
			 Generates an HTML file field.
			 null for name gives an empty name property.
		 */
		 public static String generateFileField(String name, int size, boolean disabled){
			 
			 StringBuilder result = new StringBuilder("<input type=\"file\"");
			 
			 if(name != null)
				 result.append(" name=\""+name+"\"");
			 else
				 result.append(" name=\"\"");
			 
			 // Only a negative size is left out; 0 is written.
			 if(size >= 0)
				 result.append(" size=\""+size+"\"");
			 
			 if(disabled)
				 result.append(" disabled=\"disabled\"");
			 
			 result.append(">");
			 
			 return result.toString();
		 }
		 
		 
		 /*
		 Generates an HTML image field. 
		 You can put null for 'value', 'source', 'alttext' and 'usemap',
		 so the property is automatically left out; null for 'name' gives an empty name property.
		 You can enter -1 for 'horizontalspace', 'verticalspace', 'width', 'height' and 'border' to leave it out.
		 horizontalspace => hspace
		 verticalspace => vspace
		 
		 
		 The align parameter can take the following values:
		Use 0 for baseline,
		Use 1 for top,
		Use 2 for middle,
		Use 3 for bottom,
		Use 4 for texttop,
		Use 5 for absbottom,
		Use 6 for absmiddle,
		Use 7 for left,
		Use 8 for right.
		 */
		 public static String generateImageField(String name, String value, String source, String alttext, int align, String usemap, boolean disabled, int width, int height, int horizontalspace, int verticalspace, int border){
			 
			 
			 StringBuilder result = new StringBuilder("<input type=\"image\"");
			 
			 if(name != null)
				 result.append(" name=\""+name+"\"");
			 else
				 result.append(" name=\"\"");
			 
			 // value, src, alt and usemap are each dropped when null or empty. name is always
			 // written.
			 if(value != null && !value.equals(""))
				 result.append(" value=\""+value+"\"");
			 
			 if(source != null && !source.equals(""))
				 result.append(" src=\""+source +"\"");
			 
			 if(alttext != null && !alttext.equals(""))
				 result.append(" alt=\""+alttext+"\"");
			 
			 // There is no -1 convention for align: 0 writes baseline, and only a value outside 0
			 // to 8 leaves align out.
			 switch(align){
			 case IMAGE_FIELD_ALIGN_BASELINE: result.append(" align=\"baseline\""); break;
			 case IMAGE_FIELD_ALIGN_TOP: result.append(" align=\"top\""); break;
			 case IMAGE_FIELD_ALIGN_MIDDLE: result.append(" align=\"middle\""); break;
			 case IMAGE_FIELD_ALIGN_BOTTOM: result.append(" align=\"bottom\""); break;
			 case IMAGE_FIELD_ALIGN_TEXTTOP: result.append(" align=\"texttop\""); break;
			 case IMAGE_FIELD_ALIGN_ABS_BOTTOM: result.append(" align=\"absbottom\""); break;
			 case IMAGE_FIELD_ALIGN_ABS_MIDDLE: result.append(" align=\"absmiddle\""); break;
			 case IMAGE_FIELD_ALIGN_LEFT: result.append(" align=\"left\""); break;
			 case IMAGE_FIELD_ALIGN_RIGHT: result.append(" align=\"right\""); break;
			 }
			 
			 if(usemap != null && !usemap.equals(""))
				 result.append(" usemap=\""+usemap+"\"");
			 
			 if(disabled)
				 result.append(" disabled=\"disabled\"");
			 
			 
			 // Each of these is left out only when negative; 0 is written.
			 if(width >= 0)
				 result.append(" width=\""+width+"\"");
			 if(height >= 0)
				 result.append(" height=\""+height+"\"");
			 if(horizontalspace >= 0)
				 result.append(" hspace=\""+horizontalspace+"\"");
			 if(verticalspace >= 0)
				 result.append(" vspace=\""+verticalspace+"\"");
			 if(border >= 0)
				 result.append(" border=\""+border+"\"");
			 
			 result.append(">");
			 
			 
			 return result.toString();
			 
		 }
		 
		 /*
			 Generates an HTML hidden field.
			 null for 'name' gives an empty name property; null for 'value' leaves it out.
		 */
		 public static String generateHiddenField(String name, String value){
			 
			 
			 StringBuilder result = new StringBuilder("<input type=\"hidden\"");
			 
			 if(name != null)
				 result.append(" name=\""+name+"\"");
			 else
				 result.append(" name=\"\"");
			 
			 // An empty value is still written as value=""; only null leaves it out.
			 if(value != null)
				 result.append(" value=\""+value+"\"");
			 
			 
			 result.append(">");
			 
			 
			 return result.toString();
			 
		 }
		 
		 
		 /**
		  * One tab per level. A level of 0 or less adds nothing.
		  */
		 private static final void appendIndentation(StringBuilder strb, int indentationLevel){
			 for(int i=0; i<indentationLevel; ++i)
				 strb.append("\t");
		 }
		 
		 
		 /*
		 Generates a JavaScript script tag, which looks like this:
		 
		 <script type="text/javascript">
		 
		 </script>
		 */
		 public static String generateScriptTag(){
			 // The body line holds a single tab so the cursor position has an indent.
			 return "<script type=\"text/javascript\">\n"+
			 "\t"+
			 "\n"+
			 "</script>";
		 }

		 
		 /*
		 Generates a CSS style tag, which looks like this:
		 
		 <style type="text/css">
		 
		 </style>
		 */
		 public static String generateStyleTag(){
			 return
			 "<style type=\"text/css\">\n"+
			 "\n"+
			 "</style>";
		 }
		 
		 
		 /*
			 Generates a mail link. The ccaddress, bccaddress, subject, body and text parameters
			 can be null if you don't want any cc or bcc addresses, subject, body or have no text.
			 Spaces in the subject and body are encoded as %20.
		
			 Example:
			 generateEmailLink("mail@example.com", "example2@example.com", "example3@example.com", "Here you have the subject", "The body.", "Click here");
			 Generates:
			 <a href="mailto:mail@example.com?cc=example2@example.com&bcc=example3@example.com&subject=Here%20you%20have%20the%20subject&body=The%20body.">Click here</a>
		 */
		 public static String  generateEmailLink(String address, String ccaddress, String bccaddress, String subject, String body, String text){
			 
			 StringBuilder result = new StringBuilder("<a href=\"mailto:");
			 
			 // Tracks whether a query parameter has been written, so the first gets '?' and later
			 // ones '&'. For example, a null cc with subject "a b" gives "mailto:x?subject=a%20b".
			 boolean commandused = false;
			 	 
			 // A null address leaves nothing after "mailto:" before any query part.
			 if(address != null) result.append(address);
			 
			 if(ccaddress != null && !ccaddress.equals("")){
				 result.append("?cc="+ccaddress);
				 commandused = true;
			 }
			 if(bccaddress != null && !bccaddress.equals("")){
				 if(commandused) 
					 result.append("&bcc=");
				 else
					 result.append("?bcc=");
				 result.append(bccaddress);
				 commandused = true;
			 }
			 if(subject != null && !subject.equals("")){
				 if(commandused)
					 result.append("&subject=");
				 else
					 result.append("?subject=");
				 // Only spaces are encoded. Every other character, including '&' and '?', is
				 // written as given.
				 String encodedsubject = subject.replace(" ", "%20");
				 result.append(encodedsubject);
				 commandused = true;
			 }
			 if(body != null && !body.equals("")){
				 if(commandused) 
					 result.append("&body=");
				 else
					 result.append("?body=");
				 String encodedbody = body.replace(" ", "%20");
				 // body is the last parameter, so commandused is not updated after it.
				 result.append(encodedbody);
			 }

			 result.append("\">");
			 if(text != null)
				 result.append(text);
			 result.append("</a>");
			 
			 return result.toString();
		 }
		 
		 
		 public static String convertToList(int type, String str){
			 StringBuilder sb = new StringBuilder();
			 
			 if(type == LIST_ORDERED){
				 sb.append("<ol>\n<li>");
			 }else if(type == LIST_UNORDERED){
				 sb.append("<ul>\n<li>");
			 }else{
				 // Only ordered and unordered lists are handled here. Any other type,
				 // LIST_DEFINITION included, returns an empty string.
				 return "";
			 }
			 
			 // Each newline closes the current item and opens the next. "a\nb" gives two items, a
			 // trailing newline gives an empty last item, and empty input gives one empty item. A
			 // '\r' stays in the item text.
			 for(char currentChar : str.toCharArray()){
				 if(currentChar == '\n'){
					 sb.append("</li>\n<li>");
				 }else{
					 sb.append(currentChar);
				 }
			 }
			 
			 
			 sb.append("</li>\n");
			 
			 if(type == LIST_ORDERED){
				 sb.append("</ol>");
			 }else if(type == LIST_UNORDERED){
				 sb.append("</ul>");
			 }
			 
			 return sb.toString();
		 }
		 
		 /*
			 Generates an image tag. 
			 src == the URL to the image
			 alt == the text displayed if the image can't be found.
		 */
		 public static String generateImage(String src, String alt){
			 
			 StringBuilder result = new StringBuilder("<img ");
			 
			 // Both src and alt are always written, as empty strings when null.
			 if(src != null){
				 result.append("src=\""+src+"\" ");
			 }
			 else{
				 result.append("src=\"\" ");
			 }
			 if(alt != null){
				 result.append("alt=\"" + alt+ "\"");
				 
			 }else{
				 result.append("alt=\"\"");
			 }
			 result.append(">");
			
			 return result.toString();
		 }
	}
	
	
	/**
	 * Each builder here leaves an empty body, holding a single tab where a body is, and inserts
	 * its arguments as given.
	 */
	public static class JavaScript{

		public static String generateJavaScriptFunction(String functionName, String parameters){
			return "function "+functionName+"("+parameters+"){\n"+
					"\t"+"\n"+
					"}";
		}
		
		/*
			Generates a JavaScript switch statement.
			Put the switchWhat parameter where you want the program to switch through.
			int numberOfCases determines the number of cases there will be in the result.
		 */
		public static String generateJavaScriptSwitch(String switchWhat, int numberOfCases, boolean hasDefault){
			
			StringBuilder res = new StringBuilder("");
			res.append("switch (");
			res.append(switchWhat);
			res.append("){\n");
			// Cases are numbered 1 to numberOfCases. A count of 0 or less writes no cases.
			for(int i=1; i<=numberOfCases; i++){
				res.append("case ");
				res.append(Integer.toString(i));
				res.append(":\n\tbreak;");
			}
			if(hasDefault)
				res.append("default:\n\tbreak;");
			res.append("\n}");
			
			return res.toString();
		 }

		public static String generateJavaScriptIfStatement(String condition){
			return "if ("+condition+"){\n"+"\t"+"\n}";
		}
		
		/**
		 * surroundWhat goes on its own line without indentation. The catch variable is always e.
		 */
		public static String generateTryCatch(String surroundWhat){
			return "try {\n"+
					surroundWhat+"\n"+
					"} catch (e) {\n"+"\n"+
					"}";
		}

		public static String generateComment(String commentWhat){
			StringBuilder res = new StringBuilder("");
			res.append("/*");
			
			// split drops trailing empty strings, so "a\n\n" yields one line, while an empty
			// string still yields one empty line.
			String[] array = commentWhat.split("\n");
			for(int i=0; i<array.length; i++){
				res.append("*\t"+array[i]);
			}
			
			res.append("*/");
			return res.toString();

		}

	}
}
