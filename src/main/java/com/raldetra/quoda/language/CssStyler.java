package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.ContextSpan;
import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

/**
 * Languages styler for CSS
 */
public class CssStyler extends LanguageStyler {
	/**
	 * Selector states that parse passes to addSelectorSpan to pick a theme style; the values only
	 * need to be distinct.
	 */
	public static final int TAG_SELECTOR = 0;
	public static final int ID_SELECTOR = 1;
	public static final int CLASS_SELECTOR = 2;
	public static final int PSEUDO_CLASS_SELECTOR = 3;
	public static final int ATTRIBUTE_AND_VALUE_SELECTOR = 4;
	/**
	 * Cursor shared by parse and all helpers; it is set when parse starts and nulled when it
	 * returns, so helpers work only during a parse call.
	 */
	StringStream mSource;
	Theme mTheme;
	/**
	 * Exclusive upper bound on the cursor, read once per parse and checked by every scanning loop.
	 */
	int mParseEnd;
	@Override
	public boolean canParseLanguage(String language) {
		return language.equalsIgnoreCase("css");
	}
	@Override
	public void parse() {
		mSource = getStream();
		mTheme = getTheme();
		// Start of selector text not yet styled; each branch emits the span from here to the
		// cursor before moving it.
		int currentSelectorStart = mSource.getPosition();
		int SELECTOR_STATE = TAG_SELECTOR;

		mParseEnd = getParseEnd();
		
		while (mSource.passedEndOfStream() == false && mSource.getPosition() < mParseEnd && isCancelled() == false) {
			mSource.setCaseSensitive(true);
			// A successful match leaves the cursor after the matched text, so goBack(2) returns to
			// the '/'. The continue skips the loop-end advance because parseCSSComment has already
			// moved the cursor.
			if (mSource.match("/*")) {
				mSource.goBack(2);
				addSelectorSpan(SELECTOR_STATE, currentSelectorStart, mSource.getPosition());
				parseCSSComment();
				currentSelectorStart = mSource.getPosition();
				continue;
			} else if (Character.isWhitespace(mSource.peek()) || mSource.peek() == ',') {
				addSelectorSpan(SELECTOR_STATE, currentSelectorStart, mSource.getPosition());
				mSource.advance();
				currentSelectorStart = mSource.getPosition();
				SELECTOR_STATE = TAG_SELECTOR;
				continue;
			} else if (mSource.peek() == '{') { //beginning of a group of declarations
				addSelectorSpan(SELECTOR_STATE, currentSelectorStart, mSource.getPosition());
				parseCSSDeclarationGroup();
				currentSelectorStart = mSource.getPosition();
				SELECTOR_STATE = TAG_SELECTOR;
				continue;
			} else if (mSource.peek() == '.') {
				addSelectorSpan(SELECTOR_STATE, currentSelectorStart, mSource.getPosition());
				mSource.advance();
				SELECTOR_STATE = CLASS_SELECTOR;
				currentSelectorStart = mSource.getPosition();
				continue;
			} else if (mSource.peek() == '#') {
				addSelectorSpan(SELECTOR_STATE, currentSelectorStart, mSource.getPosition());
				mSource.advance();
				SELECTOR_STATE = ID_SELECTOR;
				currentSelectorStart = mSource.getPosition();
				continue;
			} else if (mSource.peek() == ':') {
				addSelectorSpan(SELECTOR_STATE, currentSelectorStart, mSource.getPosition());
				mSource.advance();
				SELECTOR_STATE = PSEUDO_CLASS_SELECTOR;
				currentSelectorStart = mSource.getPosition();
				continue;
			} else if (mSource.peek() == '[') {
				addSelectorSpan(SELECTOR_STATE, currentSelectorStart, mSource.getPosition());
				parseCSSAttributeAndValueSelector();
				mSource.advance();				
				SELECTOR_STATE = ATTRIBUTE_AND_VALUE_SELECTOR;
				currentSelectorStart = mSource.getPosition();
				continue;
			} else if (mSource.match("@charset")) {
				if (nextLetterIsSeparator()) {
					mSource.goBack(8);
					addSelectorSpan(SELECTOR_STATE, currentSelectorStart, mSource.getPosition());
					parseCSSAtCharset();
					currentSelectorStart = mSource.getPosition();
				} else {
					mSource.goBack(8);
				}
			} else if (mSource.match("@namespace")) {
				if (nextLetterIsSeparator()) {
					mSource.goBack(10);
					addSelectorSpan(SELECTOR_STATE, currentSelectorStart, mSource.getPosition());
					parseCSSAtNamespace();					
					currentSelectorStart = mSource.getPosition();
				} else {
					mSource.goBack(10);
				}
			} else if (mSource.match("@import")) {
				if (nextLetterIsSeparator()) {
					mSource.goBack(7);
					addSelectorSpan(SELECTOR_STATE, currentSelectorStart, mSource.getPosition());
					parseCSSAtImport();					
					// parseCSSAtImport ends one character back, and the loop-end advance moves one
					// step forward, so the +1 places the next selector start where that advance
					// lands.
					currentSelectorStart = mSource.getPosition()+1;
				} else {
					mSource.goBack(7);
				}
			} else if (mSource.match("@media")) {
				if (nextLetterIsSeparator()) {
					mSource.goBack(6);
					addSelectorSpan(SELECTOR_STATE, currentSelectorStart, mSource.getPosition());
					parseCSSAtMedia();					
					currentSelectorStart = mSource.getPosition();
				} else {
					mSource.goBack(6);
				}
			} else if (mSource.match("@page")) {
				if (nextLetterIsSeparator()) {
					mSource.goBack(5);
					addSelectorSpan(SELECTOR_STATE, currentSelectorStart, mSource.getPosition());
					parseCSSAtPage();
					currentSelectorStart = mSource.getPosition();
				} else {
					mSource.goBack(5);
				}
			} else if (mSource.match("@font-face")) {
				if (nextLetterIsSeparator()) {
					mSource.goBack(10);
					addSelectorSpan(SELECTOR_STATE, currentSelectorStart, mSource.getPosition());
					parseCSSAtFontFace();
					currentSelectorStart = mSource.getPosition();
				} else {
					mSource.goBack(10);
				}
			}			
			// Reached by ordinary characters, which stay inside the current selector span, and by
			// every at-rule branch, since those have no continue.
			mSource.advance();
		}
		mSource = null;
	}
	private boolean nextLetterIsSeparator() {
		return !Character.isJavaIdentifierPart(mSource.peek());
	}
	/**
	 * Entered on '['. For "[type=text]" it gives "type=text" the number style and leaves the
	 * cursor after ']'; without a ']' the span ends where scanning stopped.
	 */
	private void parseCSSAttributeAndValueSelector() {
		mSource.advance();		
		int selectorStart = mSource.getPosition();
		int selectorEnd = -1;
		while (mSource.passedEndOfStream() == false && isCancelled() == false && mSource.getPosition() < mParseEnd) {
			if (mSource.peek() == ']') {
				selectorEnd = mSource.getPosition();
				mSource.advance();
				break;
			}
			mSource.advance();
		}
		if (selectorEnd == -1) {
			selectorEnd = mSource.getPosition();
		}
		addSpan(mTheme.getNumberStyle(), selectorStart, selectorEnd);
	}
	/**
	 * Entered on '@'. The span runs through ';', or stops before '{' or "</style" (that match is
	 * rewound), or ends where scanning stopped. The final goBack lets the caller's single advance
	 * land just after ';' or on '{'. The namespace and import scanners below repeat these steps.
	 */
	private void parseCSSAtCharset() {
		int atCharsetStart = mSource.getPosition();
		
		int atCharsetEnd = -1;
		while (mSource.passedEndOfStream() == false && isCancelled() == false && mSource.getPosition() < mParseEnd) {
			if (mSource.match(';')) {
				atCharsetEnd = mSource.getPosition();
				break;
			}
			/* Stop if we are entering the HTML within <style>...</style> */
			if (mSource.match("</style")) {
				mSource.goBack(7);
				break;				
			}
			if (mSource.peek() == '{') {
				atCharsetEnd = mSource.getPosition();
				break;
			}
			mSource.advance();
		}
		if (atCharsetEnd == -1) {
			atCharsetEnd = mSource.getPosition();
		}
		addSpan(mTheme.getFunctionStyle(), atCharsetStart, atCharsetEnd);
		mSource.goBack();
	}
	private void parseCSSAtNamespace() {
		int atNamespaceStart = mSource.getPosition();
		int atNamespaceEnd = -1;
		while (mSource.passedEndOfStream() == false && isCancelled() == false && mSource.getPosition() < mParseEnd) {
			if (mSource.match(';')) {
				atNamespaceEnd = mSource.getPosition();
				break;
			}
			/* Stop if we are entering the HTML within <style>...</style> */
			if (mSource.match("</style")) {
				mSource.goBack(7);
				break;				
			}
			if (mSource.peek() == '{') {
				atNamespaceEnd = mSource.getPosition();
				break;
			}
			mSource.advance();
		}
		if (atNamespaceEnd == -1) {
			atNamespaceEnd = mSource.getPosition();
		}
		addSpan(mTheme.getFunctionStyle(), atNamespaceStart, atNamespaceEnd);
		mSource.goBack();
	}
	private void parseCSSAtImport() {
		int atImportStart = mSource.getPosition();
		int atImportEnd = -1;
		while (mSource.passedEndOfStream() == false && isCancelled() == false && mSource.getPosition() < mParseEnd) {
			if (mSource.match(';')) {
				atImportEnd = mSource.getPosition();
				break;
			}
			/* Stop if we are entering the HTML within <style>...</style> */
			if (mSource.match("</style")) {
				mSource.goBack(7);
				break;				
			}
			if (mSource.peek() == '{') {
				atImportEnd = mSource.getPosition();
				break;
			}
			mSource.advance();
		}
		if (atImportEnd == -1) {
			atImportEnd = mSource.getPosition();
		}
		addSpan(mTheme.getFunctionStyle(), atImportStart, atImportEnd);
		mSource.goBack();
	}
	/**
	 * Styles the prelude from '@' up to the '{', then steps past it so that parse reads the rules
	 * inside as ordinary selectors and blocks.
	 */
	private void parseCSSAtMedia() {
		int atMediaStart = mSource.getPosition();
		
		int atMediaEnd = -1;
		while (mSource.passedEndOfStream() == false && isCancelled() == false && mSource.getPosition() < mParseEnd) { 
			if (mSource.peek() == '{') {
				atMediaEnd = mSource.getPosition();
				mSource.advance();
				break;
			}
			mSource.advance();
		}
		if (atMediaEnd == -1) {
			atMediaEnd = mSource.getPosition();
		}
		addSpan(mTheme.getFunctionStyle(), atMediaStart, atMediaEnd);
	}
	private void parseCSSAtPage() {
		int atPageStart = mSource.getPosition();
		while (mSource.passedEndOfStream() == false && isCancelled() == false && mSource.getPosition() < mParseEnd) {
			if (mSource.match("/*")) {
				mSource.goBack(2);
				addSpan(mTheme.getFunctionStyle(), atPageStart, mSource.getPosition());
				parseCSSComment();
				atPageStart = mSource.getPosition();
			} else if (mSource.peek() == '{') {
				addSpan(mTheme.getFunctionStyle(), atPageStart, mSource.getPosition());
				mSource.advance();
				parseCSSDeclarationGroup();
				break;
			}
			mSource.advance();
		}		
	}
	private void parseCSSAtFontFace() {
		int atFontFaceStart = mSource.getPosition();
		while (mSource.passedEndOfStream() == false && isCancelled() == false && mSource.getPosition() < mParseEnd) {
			if (mSource.match("/*")) {
				mSource.goBack(2);
				addSpan(mTheme.getFunctionStyle(), atFontFaceStart, mSource.getPosition());
				parseCSSComment();
				atFontFaceStart = mSource.getPosition();
			} else if (mSource.peek() == '{') {
				addSpan(mTheme.getFunctionStyle(), atFontFaceStart, mSource.getPosition());
				mSource.advance();
				parseCSSDeclarationGroup();
				break;
			}
			mSource.advance();
		}		
	}
	/**
	 * The styles are borrowed from other token kinds, e.g. an id selector takes the variable
	 * style. A state with no case adds no span.
	 */
	private void addSelectorSpan(int type, int start, int end) {
		switch (type) {
		case ATTRIBUTE_AND_VALUE_SELECTOR: //[attr=value]
			addSpan(mTheme.getNumberStyle(), start, end);
			break;
		case CLASS_SELECTOR: //.class
			addSpan(mTheme.getClassStyle(), start, end);
			break;
		case ID_SELECTOR: // #id
			addSpan(mTheme.getVariableStyle(), start, end);
			break;
		case PSEUDO_CLASS_SELECTOR:
			addSpan(mTheme.getStringStyle(), start, end); //pseudo-class, eg.  a:visited, a:hover
			break;		
		case TAG_SELECTOR: // div
			addSpan(mTheme.getTagNameStyle(), start, end);
			break;
		}
	}
	/**
	 * Entered on '{'. Property names get the language-constant style and each ':' hands off to
	 * parseCSSValue. On '}' the inside of the braces is recorded as a context span; if scanning
	 * stops first, none is added.
	 */
	private void parseCSSDeclarationGroup() {
		mSource.advance();
		
		int declarationStart = mSource.getPosition();
		
		int propertyStart = mSource.getPosition();
		
		while (mSource.passedEndOfStream() == false && isCancelled() == false && mSource.getPosition() < mParseEnd) {
			if (mSource.match("/*")) { 
				mSource.goBack(2);
				addSpan(mTheme.getLangConstStyle(), propertyStart, mSource.getPosition());
				parseCSSComment();
				propertyStart = mSource.getPosition();
				continue;
			} else if (mSource.peek() == ':') { //value of property
				addSpan(mTheme.getLangConstStyle(), propertyStart, mSource.getPosition());
				parseCSSValue();
				// parseCSSValue leaves the cursor after ';' or on '}', so the next property starts
				// there and a '}' is caught on the next pass.
				propertyStart = mSource.getPosition();
				continue;
			} else if (mSource.peek() == '}') {
				addSpan(mTheme.getLangConstStyle(), propertyStart, mSource.getPosition());
				addContextSpan(declarationStart, mSource.getPosition(), ContextSpan.TYPE_CSS_VALUES); //context for matching {}
				mSource.advance();
				break;
			}
			mSource.advance();			
		}	
	}
	/**
	 * Entered on ':'. For "color: red !important;" the text " red " gets the operator style and
	 * "!important" the type style. Whitespace between '!' and "important" is allowed because
	 * maybeImportant stays set until the keyword matches.
	 */
	private void parseCSSValue() {
		mSource.advance();
		int valueStart = mSource.getPosition();

		int importantStart = -1;
		boolean maybeImportant = false;
		
		while (mSource.passedEndOfStream() == false && isCancelled() == false && mSource.getPosition() < mParseEnd) {
			if (mSource.match("/*")) {
				mSource.goBack(2);
				addSpan(mTheme.getOperatorStyle(), valueStart, mSource.getPosition());
				parseCSSComment();
				valueStart = mSource.getPosition();
				continue;
			} else if (mSource.match('!')) {
				maybeImportant = true;
				importantStart = mSource.getPosition();
				continue;
			} else if (importantStart != -1 && maybeImportant && mSource.match("important")) {
				addSpan(mTheme.getOperatorStyle(), valueStart, importantStart-1);
				addSpan(mTheme.getTypeStyle(), importantStart-1, mSource.getPosition());
				valueStart = mSource.getPosition() + 1;
				maybeImportant = false;
				continue;
			} else if (mSource.peek() == ';') {
				addSpan(mTheme.getOperatorStyle(), valueStart, mSource.getPosition() );
				mSource.advance();
				break;
			} else if (mSource.peek() == '}') {
				addSpan(mTheme.getOperatorStyle(), valueStart, mSource.getPosition() );
				break;
			}
			mSource.advance();
		}		
	}
	private void parseCSSComment() {
		int commentStart = mSource.getPosition();
		while (mSource.passedEndOfStream() == false && isCancelled() == false && mSource.getPosition() < mParseEnd) {
			if (mSource.match("*/")) {				
				break;
			}
			mSource.advance();
		}		
		addSpan(mTheme.getCommentStyle(), commentStart, mSource.getPosition());
	}
}
