package com.raldetra.quoda.codecompletion;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;

import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.R;
import com.raldetra.quoda.codecompletion.suggestions.Tag;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.styler.ContextSpan;

import java.util.ArrayList;

/**
 * Offers completions inside a tag span: tag names, attribute names, and attribute values,
 * depending on where the cursor sits in the tag text.
 */
@SuppressLint("DefaultLocale")
public class HtmlCodeCompletionHandler extends CodeCompletionHandler {
	/**
	 * The tags and icons are static and loaded once. The null check on mTags in the constructor
	 * gates all of them, so later instances reuse whatever the first one loaded.
	 */
	private static ArrayList<Tag> mTags;
	
	private static Drawable mTagIcon;
	private static Drawable mAttributeIcon;
	private static Drawable mAttributeValueIcon;
	private static Drawable mAttributeValueColorIcon;
	private static Drawable mAttributeValueColorPickerIcon;
	
	public HtmlCodeCompletionHandler () {
		// mTags doubles as the loaded flag and is assigned before load fills it. If loading stops
		// early, the partial list is kept and never reloaded.
		if (mTags == null) {
			mTags = new ArrayList<Tag>();
			HtmlCodeCompletionHandlerLoader l = new HtmlCodeCompletionHandlerLoader();
			l.load(mTags);
			
			Resources res = QuodaApplication.getContext().getResources();
			
			mTagIcon = res.getDrawable(R.drawable.ic_suggestion_tag);
			mAttributeIcon = res.getDrawable(R.drawable.ic_suggestion_attribute);
			mAttributeValueIcon = res.getDrawable(R.drawable.ic_suggestion_attribute_val);
			mAttributeValueColorIcon = res.getDrawable(R.drawable.ic_suggestion_color);
			mAttributeValueColorPickerIcon = res.getDrawable(R.drawable.ic_suggestion_color_picker);
		}
	}
	
	/**
	 * Returns null when there is no span, the span's TYPE is not TYPE_HTML_TAG, or its bounds don't
	 * fit the editable. Otherwise it returns a list, which may be empty.
	 */
	@Override
	public ArrayList<CodeCompletionListItem> getCodeCompletions (Document d,Editable e, int index) {
		ContextSpan s = d.getContextSpanAt(index);
		
		if (s == null || s.TYPE != ContextSpan.TYPE_HTML_TAG) return null;
		
		// Cursor offset within the span. For example, a span starting at 10 with index 13 gives 3.
		int idx = index - s.start;
		
		// s.end may be one past the editable's length, as happens for a span at the very end of
		// the text. It is clamped below rather than rejected. Empty or reversed spans are
		// rejected.
		if (s.start < 0 || s.end < 0 || s.start > e.length() || s.end > e.length() + 1 || s.end <=s.start) return null;
		int end = s.end;
		if (end > e.length()) end = e.length();
		
		return getTagCompletions (e.subSequence(s.start, end), idx);
	}
	
	/**
	 * e is the span text, starting with '<', and cursorPosition is the cursor offset within it. In
	 * each item, replacePreCursor (zero or negative) and replacePostCursor are offsets from the
	 * cursor bounding the text to replace. cursorPosAfterComplete is also measured from the
	 * original cursor.
	 */
	@SuppressLint("DefaultLocale")
	private ArrayList<CodeCompletionListItem> getTagCompletions (CharSequence e, int cursorPosition) {
		ArrayList<CodeCompletionListItem> result = new ArrayList<CodeCompletionListItem>();
		
		//Check that the word begins with '<'
		if (e.charAt(0) != '<') return result;
		
		//Check that the position is not in a closing tag
		if (cursorPosition >=1) {
			// Right after '>' or '/', including a bare "</", nothing is offered.
			char c = e.charAt(cursorPosition -1);
			if (cursorPosition > 0 && (c == '>' || c == '/')) return result;
		}
		
		//Are we at the start of a tag?
		if (cursorPosition == 0) {
			return result;
		} else {			
			int idx = 1;
			boolean closing = false;
			
			// A closing tag's name starts after "</" instead of '<'.
			if (e.length() >= 2 && e.charAt(1) == '/') { //Got closing symbol?
				closing = true;
				idx = 2;
			}
			
			// The name ends at the first character that is not a letter or digit, so idx is one
			// past it.
			while (idx < e.length() && (Character.isLetterOrDigit(e.charAt(idx)))) { //Skip until we reach the edge of the tag
				++idx;
			}
			
			String wordSoFar;
			if (!closing)
				wordSoFar = e.subSequence(1, idx).toString(); //Remove '<'
			else
				wordSoFar = e.subSequence(2, idx).toString(); //Remove '</'
			
			
			//Where are we in the word?
			if (idx >= cursorPosition) { //At the end of the word
				// Keeps only the part of the name before the cursor. The cursor count includes the
				// leading '<', hence the -1.
				int soFarEnd;
				if (cursorPosition - 1 > wordSoFar.length())
					soFarEnd = wordSoFar.length();
				else
					soFarEnd = cursorPosition - 1;
				
				if (soFarEnd < 0) soFarEnd = 0;
				
				wordSoFar = wordSoFar.substring(0, soFarEnd); //Finish after the cursor position
				// Prefix match ignores case. An empty prefix matches every tag.
				wordSoFar = wordSoFar.toUpperCase(); //Convert to upper for comparison
				
				//Get tags that begin with the characters we have so far
				for (Tag t : mTags) {
					if (t.getName().toUpperCase().startsWith(wordSoFar)) {
						
						String displayText = t.getName();
						String insertionText;
						int replacePreCursor; int replacePostCursor; int cursorPosAfterComplete;
						
						//Prepare the insertion text and other values
						StringBuilder completion = new StringBuilder();
						int defaultCursorPos = -1;
						
						// Replacement starts just after '<'. For "<di|", cursorPosition 3 gives
						// -2.
						replacePreCursor = cursorPosition * -1 + 1; //We currently have at least the opening <
						
						if (closing) {
							//Automatically close the tag
							completion.append("/");
							completion.append(t.getName());
							completion.append(">");
							
							// For "</di|", replacePreCursor is -3, and "/div>" replaces "/di". The
							// result is 3 + -3 + 2 = 2, i.e. offset 6, the end of "</div>".
							defaultCursorPos = t.getName().length() + replacePreCursor + 2;
						} else {
							//Add tag name
							completion.append(t.getName());
							
							//Add mandatory attributes
							if (t.getAttributes() != null) {
								for (Tag.Attribute a : t.getAttributes()) {
									if (a.isMandatory())  {
										completion.append(" " + a.getName() +"=\"\"");
										// Only the first mandatory attribute places the cursor,
										// which lands between its quotes: name + space + attribute
										// + '=' + '"'.
										if (defaultCursorPos < 0)
										defaultCursorPos = t.getName().length() + replacePreCursor +a.getName().length() + 3;
									}
								}
							}
							
							//Close tag
							if (t.isVoid()) {
								completion.append(">");
								// For "<di|" completing div, 3 + -2 + 1 = 2 puts the cursor at
								// offset 5, right after "<div>".
								if (defaultCursorPos < 0) defaultCursorPos = t.getName().length() + replacePreCursor + 1; //One more because of <
							} else {
								completion.append("></" + t.getName() + ">");
								if (defaultCursorPos < 0) defaultCursorPos = t.getName().length() + replacePreCursor + 1; //One more because of <
							}
						}
						
						insertionText = completion.toString();
						
						//What is after the cursor
						if (e.length() > idx && e.charAt(idx) == '>') {
							// A '>' or "/>" already following the name is replaced too, because
							// the insertion supplies its own ending. For "<di|v>", 4 - 3 + 1 = 2
							// covers "v>".
							replacePostCursor = idx - cursorPosition + 1;
						} else if (e.length() > idx + 1 && e.charAt(idx) == '/' && e.charAt(idx + 1) == '>') {
							replacePostCursor = idx - cursorPosition + 2;	
						} else {
							replacePostCursor = idx - cursorPosition;
						}
						
						//Where to place the cursor after the completion
						cursorPosAfterComplete = defaultCursorPos;
						
						//Create the item
						CodeCompletionListItem  i = new CodeCompletionListItem(displayText, insertionText, replacePreCursor, replacePostCursor, cursorPosAfterComplete, mTagIcon);
						
						//Add the item to the list
						result.add(i);
					}
				}
				
			} else if (!closing) { //Past the end of the word
				// Attributes and values are only offered inside an opening tag whose full name
				// matches a known tag, ignoring case.
				Tag t = getTagForName(wordSoFar);
				if (t != null) {
					int i = idx;
					int autocompleteBeginIndex = i;
					
					//Check state of tag
					final int ATTR_NAME = 1;				//Within attribute's name
					final int ATTR_NAME_AFTER = 2;			//After the attribute's name, but before attribute's =
					final int ATTR_VALUE_BEFORE = 3;		//Between name=value i.e. in the middle
					final int ATTR_VALUE_QUOTE_DOUBLE = 4;	//Within double quotes for value
					final int ATTR_VALUE_QUOTE_SINGLE = 5;	//Within single quotes for value
					final int ATTR_VALUE_UNQUOTED_NAME = 6;		//Within unquoted attribute value
					
					// Scans from the end of the tag name up to the cursor. autocompleteBeginIndex
					// follows the start of the current attribute name.
					int state = 0; //0 = within tag, but not attribute
					while (i < cursorPosition) {
						char c = e.charAt(i);
						
						switch (state) {
							case 0: //Tag
								// A letter or digit starts an attribute name and becomes the
								// replacement start.
								if (Character.isLetterOrDigit(c)) {
									state = ATTR_NAME;
									autocompleteBeginIndex = i;
								}
								break;
								
							case ATTR_NAME: 					//Attribute_name: name				
								if (Character.isWhitespace(c))							//Attribute_name: name \n
									state = ATTR_NAME_AFTER;
									
								if (c == '=')											//Attribute_name: name=
									state = ATTR_VALUE_BEFORE;
								
							break;
							
							case ATTR_NAME_AFTER:				 //Attribute_name: name1 = 
								if (c != '=' && !Character.isWhitespace(c))				//Any other character starts anew
									autocompleteBeginIndex = i;
								if (Character.isLetterOrDigit(c)) {						//A new attribute name begins
									state = ATTR_NAME;
									break;
								}
								//Falls through: the character is then handled as a value start
								
							case ATTR_VALUE_BEFORE:				 //Want " or '
								if (c == '"') {											//Attribute_name: name=" or attribute_name: name = "
									state = ATTR_VALUE_QUOTE_DOUBLE;
								} else if (c =='\'') {									//Attribute_name: name=' or attribute_name: name = '
									state = ATTR_VALUE_QUOTE_SINGLE;
								} else if (Character.isLetterOrDigit(c)) {				//Attribute_name: name=crappo OR attribute_name: name = crappo
									// Any other character ends the attribute and resets the start
									// to it.
									state = ATTR_VALUE_UNQUOTED_NAME;
								} else {												//Crap
									state = 0;
									autocompleteBeginIndex = i;
								}
								
							break;
							
							case ATTR_VALUE_QUOTE_DOUBLE:		//Within ""
								if (c == '"')											//Attribute_name: name="val" <- carryon
									state = 0;
							break;
							
							case ATTR_VALUE_QUOTE_SINGLE:		//Within ''
								if (c == '\'')											//Attribute_name: name='val' <- carryon
									state = 0;
							break;
							
							case ATTR_VALUE_UNQUOTED_NAME:		//Unquoted attribute value
								// An unquoted value ends at the first character that is not a
								// letter or digit.
								if (Character.isLetterOrDigit(c))						//Still within name
									break;
								else
									state = 0; //carryon
							break;
						}
						
						++i;
					}
					
					// Cursor is in tag whitespace, so every attribute is inserted at the cursor
					// without replacing anything.
					if (state == 0) { //Suggest attributes
						ArrayList<Tag.Attribute> attrs = t.getAttributes();
						
						if (attrs != null && attrs.size() != 0) {
							for (Tag.Attribute a: attrs) {
								StringBuilder sb = new StringBuilder();
								
								sb.append(a.getName());
								sb.append("=\"\"");
								
								int replacePreCursor = 0;
								int replacePostCursor = 0;
								// For "id", the insertion is id="" and 2 + 2 = 4 puts the cursor
								// between the quotes.
								int cursorPosAfterComplete = a.getName().length() + 2; // between the quotes
								
								String insertionText = sb.toString();
								String displayText = a.getName();
								
								result.add(new CodeCompletionListItem(displayText, insertionText, replacePreCursor, replacePostCursor, cursorPosAfterComplete, mAttributeIcon));
							}
						}
					} else if (state == ATTR_NAME || state == ATTR_NAME_AFTER) { //Suggest attributes
						
						//Get the name of the attribute we are typing so far
						StringBuilder sb = new StringBuilder();
						for (i = autocompleteBeginIndex; i < cursorPosition; ++i) {
							sb.append(e.charAt(i));
						}
						String attrSoFar = sb.toString();
						
						// Trim drops whitespace typed after the name in the ATTR_NAME_AFTER state.
						attrSoFar = attrSoFar.trim();
						
						// Negative offset back to the attribute's first character. The loop then
						// extends the replacement over the rest of the name after the cursor.
						int replacePreCursor = autocompleteBeginIndex - cursorPosition;
						while (i < e.length() && (Character.isLetterOrDigit(e.charAt(i))))
							++i;
						
						int replacePostCursor = i - cursorPosition;
						
						ArrayList<Tag.Attribute> attrs = t.getAttributes();
						
						if (attrs != null && attrs.size() != 0) {
							for (Tag.Attribute a: attrs) {
								
								if (a.getName().toUpperCase().startsWith(attrSoFar.toUpperCase())) {
									StringBuilder sb2 = new StringBuilder();
									
									sb2.append(a.getName());
									sb2.append("=\"\"");
									
									// For "<a hr|ef", pre is -2 and post is 2. 4 + -2 + 2 = 4
									// lands the cursor between the quotes of href="".
									int cursorPosAfterComplete = a.getName().length() + replacePreCursor + 2;
									String insertionText = sb2.toString();
									String displayText = a.getName();
									
									result.add(new CodeCompletionListItem(displayText, insertionText, replacePreCursor, replacePostCursor, cursorPosAfterComplete, mAttributeIcon));
								}
							}
						}
					} else if (state == ATTR_VALUE_BEFORE) { //Suggest all attributes with associated value
						//Get the name of the attribute we are typing so far
						StringBuilder sb = new StringBuilder();
						// In this state the character just before the cursor is '=', so it is left
						// out of the name.
						for (i = autocompleteBeginIndex; i < cursorPosition - 1; ++i) {
							sb.append(e.charAt(i));
						}
						String attrSoFar = sb.toString();
						
						attrSoFar = attrSoFar.trim();
						
						int replacePreCursor = 0;
						
						int replacePostCursor = 0;
						
						ArrayList<Tag.Attribute> attrs = t.getAttributes();
						
						if (attrs != null && attrs.size() != 0) {
							for (Tag.Attribute a: attrs) {
								
								// Values are listed only for an exact, case-insensitive attribute
								// name match.
								if (a.getName().equalsIgnoreCase(attrSoFar) && a.values() != null) { //Exact match of attrSoFar
									for (Tag.AttributeValue v : a.values()) {
										int cursorPosAfterComplete = v.getName().length() + 2;
										// TYPE_STRING is a plain value and TYPE_COLOR a colour name
										// from the loader. TYPE_COLOR_PICKER_COMMAND is the single
										// picker entry the loader adds for $color, whose insertion
										// text is a fixed string instead of a quoted name. Name
										// length + 2 puts the cursor after the closing quote.
										if (v.TYPE == Tag.AttributeValue.TYPE_STRING) {
											result.add(new CodeCompletionListItem(v.getName(), "\"" + v.getName() + "\"", replacePreCursor, replacePostCursor, cursorPosAfterComplete, mAttributeValueIcon));
										} else if (v.TYPE == Tag.AttributeValue.TYPE_COLOR) {
											result.add(new CodeCompletionListItem(v.getName(), "\"" + v.getName() + "\"", replacePreCursor, replacePostCursor, cursorPosAfterComplete, mAttributeValueColorIcon));
										} else if (v.TYPE == Tag.AttributeValue.TYPE_COLOR_PICKER_COMMAND) {
											result.add(new CodeCompletionListItem(v.getName(), CodeCompletionService.COMPLETION_COMMAND_COLOR_PICKER, replacePreCursor, replacePostCursor, cursorPosAfterComplete, mAttributeValueColorPickerIcon));
										}
									}
								}
							}
						}
					} else if (state == ATTR_VALUE_QUOTE_DOUBLE) {
						
						StringBuilder sb = new StringBuilder();
						
						// Re-reads the attribute name from its start, then the loop below moves to
						// the opening quote.
						for (i = autocompleteBeginIndex; Character.isLetterOrDigit(e.charAt(i)); ++i) { //Stop copying at whitespace, > or / (?)
							sb.append(e.charAt(i));
						}
						
						String attrSoFar = sb.toString();
						
						attrSoFar = attrSoFar.trim();
						
						while (e.charAt(i) != '"') ++i;
						
						// Replacement starts at the opening quote, so the whole quoted value is
						// replaced.
						int replacePreCursor = i - cursorPosition;
						++i;
						
						sb = new StringBuilder();
						
						while (i < cursorPosition) {
							sb.append(e.charAt(i));
							++i;
						}
						
						// Text between the opening quote and the cursor, used as a
						// case-insensitive prefix.
						String attrValSoFar = sb.toString();
						
						// Runs through the closing quote, or stops before '>', '<' or "/>". If
						// none occurs, it runs to the end of the span.
						int replacePostCursor = -1;
						
						
						//Get the post cursor replace
						while (i < e.length()) {
							if (e.charAt(i) == '"') { 
								// For `<p dir="l|"`, pre is -2 and post is 1. Completing ltr gives
								// 3 + -2 + 2 = 3, the end of `<p dir="ltr"`.
								replacePostCursor = i - cursorPosition + 1;
								break;
							} else if (e.charAt(i) == '>') {
								replacePostCursor = i - cursorPosition;
								break;
							} else if (e.charAt(i) == '<') {
								replacePostCursor = i - cursorPosition;
								break;	
							} else if (e.length() > i + 1 && e.charAt(i) == '/' && e.charAt(i + 1) == '>') {
								replacePostCursor = i - cursorPosition;
								break;
							}
							++i;
						}
						
						if (replacePostCursor < 0) replacePostCursor = e.length() - cursorPosition;
						
						ArrayList<Tag.Attribute> attrs = t.getAttributes();
						
						if (attrs != null && attrs.size() != 0) {
							for (Tag.Attribute a: attrs) {
								if (a.getName().equalsIgnoreCase(attrSoFar) && a.values() != null) { //Exact match of attrSoFar
									for (Tag.AttributeValue v : a.values()) {
										// The picker entry is offered whatever value prefix has
										// been typed.
										if (v.TYPE == Tag.AttributeValue.TYPE_COLOR_PICKER_COMMAND) {
											result.add(new CodeCompletionListItem(v.getName(), CodeCompletionService.COMPLETION_COMMAND_COLOR_PICKER, replacePreCursor, replacePostCursor, 0, mAttributeValueColorPickerIcon));
										} else if (v.getName().toUpperCase().startsWith(attrValSoFar.toUpperCase())) {
											int cursorPosAfterComplete = v.getName().length() + replacePreCursor + 2;
											if (v.TYPE == Tag.AttributeValue.TYPE_STRING) {
												result.add(new CodeCompletionListItem(v.getName(), "\"" + v.getName() + "\"", replacePreCursor, replacePostCursor, cursorPosAfterComplete, mAttributeValueIcon));
											} else if (v.TYPE == Tag.AttributeValue.TYPE_COLOR) {
												result.add(new CodeCompletionListItem(v.getName(), "\"" + v.getName() + "\"", replacePreCursor, replacePostCursor, cursorPosAfterComplete, mAttributeValueColorIcon));
											}
	
										}
									}
								}
							}
						}
						
					} else if (state == ATTR_VALUE_QUOTE_SINGLE) {
						
						StringBuilder sb = new StringBuilder();
						
						for (i = autocompleteBeginIndex; Character.isLetterOrDigit(e.charAt(i)); ++i) { //Stop copying at whitespace, > or / (?)
							sb.append(e.charAt(i));
						}
						
						String attrSoFar = sb.toString();
						
						attrSoFar = attrSoFar.trim();
						
						while (e.charAt(i) != '\'') ++i;
						
						int replacePreCursor = i - cursorPosition;
						++i;
						
						sb = new StringBuilder();
						
						while (i < cursorPosition) {
							sb.append(e.charAt(i));
							++i;
						}
						
						String attrValSoFar = sb.toString();
						
						int replacePostCursor = -1;
						
						//Get the post cursor replace
						while (i < e.length()) {
							if (e.charAt(i) == '\'') { 
								replacePostCursor = i - cursorPosition + 1;
								break;
							} else if (e.charAt(i) == '>') {
								replacePostCursor = i - cursorPosition;
								break;
							} else if (e.charAt(i) == '<') {
								replacePostCursor = i - cursorPosition;
								break;	
							} else if (e.length() > i + 1 && e.charAt(i) == '/' && e.charAt(i + 1) == '>') {
								replacePostCursor = i - cursorPosition;
								break;
							}
							++i;
						}
						
						if (replacePostCursor < 0) replacePostCursor = e.length() - cursorPosition;
						
						ArrayList<Tag.Attribute> attrs = t.getAttributes();
						
						if (attrs != null && attrs.size() != 0) {
							for (Tag.Attribute a: attrs) {
								if (a.getName().equalsIgnoreCase(attrSoFar) && a.values() != null) { //Exact match of attrSoFar
									for (Tag.AttributeValue v : a.values()) {
										if (v.TYPE == Tag.AttributeValue.TYPE_COLOR_PICKER_COMMAND) {
											result.add(new CodeCompletionListItem(v.getName(), CodeCompletionService.COMPLETION_COMMAND_COLOR_PICKER, replacePreCursor, replacePostCursor, 0, mAttributeValueColorPickerIcon));
										} else if (v.getName().toUpperCase().startsWith(attrValSoFar.toUpperCase())) {
											int cursorPosAfterComplete = v.getName().length() + replacePreCursor + 2;
											if (v.TYPE == Tag.AttributeValue.TYPE_STRING) {
												// Keeps single quotes to match the quote already
												// typed.
												result.add(new CodeCompletionListItem(v.getName(), "'" + v.getName() + "'", replacePreCursor, replacePostCursor, cursorPosAfterComplete, mAttributeValueIcon));
											} else if (v.TYPE == Tag.AttributeValue.TYPE_COLOR) {
												result.add(new CodeCompletionListItem(v.getName(), "'" + v.getName() + "'", replacePreCursor, replacePostCursor, cursorPosAfterComplete, mAttributeValueColorIcon));
											}
	
										}
									}
								}
							}
						}
						
						
					} else if (state == ATTR_VALUE_UNQUOTED_NAME) {
						
						StringBuilder sb = new StringBuilder();
						
						for (i = autocompleteBeginIndex; Character.isLetterOrDigit(e.charAt(i)); ++i)  {
							sb.append(e.charAt(i));
						}
						
						String attrSoFar = sb.toString();
						
						attrSoFar = attrSoFar.trim();
						
						while (e.charAt(i) != '=') ++i;
						
						// An unquoted value starts right after '=', so replacement starts there
						// and no quote is replaced.
						++i;
						
						int replacePreCursor = i - cursorPosition;
						
						sb = new StringBuilder();
						
						while (i < cursorPosition) {
							sb.append(e.charAt(i));
							++i;
						}
						
						String attrValSoFar = sb.toString();
						
						while (i < e.length() && Character.isLetterOrDigit(e.charAt(i))) ++i;
						
						// Covers the rest of the unquoted value after the cursor.
						int replacePostCursor = i - cursorPosition;
						
						ArrayList<Tag.Attribute> attrs = t.getAttributes();
						
						if (attrs != null && attrs.size() != 0) {
							for (Tag.Attribute a: attrs) {
								if (a.getName().equalsIgnoreCase(attrSoFar) && a.values() != null) { //Exact match of attrSoFar
									for (Tag.AttributeValue v : a.values()) {
										if (v.TYPE == Tag.AttributeValue.TYPE_COLOR_PICKER_COMMAND) {
											result.add(new CodeCompletionListItem(v.getName(), CodeCompletionService.COMPLETION_COMMAND_COLOR_PICKER, replacePreCursor, replacePostCursor, 0, mAttributeValueColorPickerIcon));
										} else if (v.getName().toUpperCase().startsWith(attrValSoFar.toUpperCase())) {
											int cursorPosAfterComplete = v.getName().length() + replacePreCursor + 2;
											if (v.TYPE == Tag.AttributeValue.TYPE_STRING) {
												// Unquoted values are replaced by a double-quoted
												// value.
												result.add(new CodeCompletionListItem(v.getName(), "\"" + v.getName() + "\"", replacePreCursor, replacePostCursor, cursorPosAfterComplete, mAttributeValueIcon));
											} else if (v.TYPE == Tag.AttributeValue.TYPE_COLOR) {
												result.add(new CodeCompletionListItem(v.getName(), "\"" + v.getName() + "\"", replacePreCursor, replacePostCursor, cursorPosAfterComplete, mAttributeValueColorIcon));
											}
	
										}
									}
								}
							}
						}
					
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the first tag whose name matches, ignoring case, or null.
	 */
	private Tag getTagForName (String name) {
		for (Tag t : mTags) {
			if (t.getName().equalsIgnoreCase(name))
				return t;
		}
		
		return null;
	}
}
