/*
 * Holds one named colour scheme for the code view: plain int colours for the background, line
 * numbers, caret, line highlight and selection, plus a StyleSpan for each kind of highlighted
 * token. Each value is stored and returned as is, with no checking or defaults. Object fields stay
 * null and int colours stay 0 until set.
 */
package com.raldetra.quoda.styler;

public class Theme {

	/**
	 * Set only through the package-private setter, so only code in this package can name a theme.
	 */
	private String mName;
	/**
	 * Colour values are stored as given; nothing in this class reads or converts them.
	 */
	private int mCodeViewBackgroundColor;
	private int mLineNumberTextColor;
	private int mLineNumberBackground;
	/**
	 * Used for line numbers of bookmarked lines, paired with the bookmarked text colour below.
	 */
	private int mLineNumberBookmarkedBackgroundColor;
	private int mLineNumberBookmarkedTextColor;
	private int mCaretColor;
	private int mLineHighlight;
	private int mSelection;
	/**
	 * Token styles; any of these may be null if the code that builds the theme never sets it.
	 */
	private StyleSpan mTagBraceStyle;
	private StyleSpan mTagNameStyle;
	private StyleSpan mTagAttributeStyle;
	private StyleSpan mStringStyle;
	private StyleSpan mNormalTextStyle;
	private StyleSpan mCommentStyle;
	private StyleSpan mNumberStyle;
	private StyleSpan mLangConstStyle;
	private StyleSpan mUserConstStyle;
	private StyleSpan mVariableStyle;
	private StyleSpan mKeywordStyle;
	private StyleSpan mTypeStyle;
	private StyleSpan mClassStyle;
	private StyleSpan mFunctionStyle;
	private StyleSpan mOperatorStyle;
	private StyleSpan mPreprocessorStyle;
	private StyleSpan mEscapeStyle;
	private StyleSpan mInvalidStyle;

	/**
	 * Package-private, so instances can be created only from within this package.
	 */
	Theme() {

	}

	public String getName() {
		return mName;
	}

	/**
	 * Package-private, unlike the other setters, so callers outside the package can read the name
	 * but not change it.
	 */
	void setName(String name) {
		mName = name;
	}

	public int getCodeViewBackgroundColor() {
		return mCodeViewBackgroundColor;
	}

	public void setCodeViewBackgroundColor(int codeViewBackgroundColor) {
		mCodeViewBackgroundColor = codeViewBackgroundColor;
	}

	public int getLineNumberTextColor() {
		return mLineNumberTextColor;
	}

	public void setLineNumberTextColor(int lineNumberTextColor) {
		mLineNumberTextColor = lineNumberTextColor;
	}

	public int getLineNumberBackground() {
		return mLineNumberBackground;
	}

	public void setLineNumberBackground(int lineNumberBackground) {
		mLineNumberBackground = lineNumberBackground;
	}

	public int getLineNumberBookmarkedBackgroundColor() {
		return mLineNumberBookmarkedBackgroundColor;
	}

	public void setLineNumberBookmarkedBackgroundColor(
			int lineNumberBookmarkedBackgroundColor) {
		mLineNumberBookmarkedBackgroundColor = lineNumberBookmarkedBackgroundColor;
	}

	public int getLineNumberBookmarkedTextColor() {
		return mLineNumberBookmarkedTextColor;
	}

	public void setLineNumberBookmarkedTextColor(int lineNumberBookmarkedTextColor) {
		mLineNumberBookmarkedTextColor = lineNumberBookmarkedTextColor;
	}

	public StyleSpan getNormalTextStyle() {
		return mNormalTextStyle;
	}

	public void setNormalTextStyle(StyleSpan normalTextStyle) {
		mNormalTextStyle = normalTextStyle;
	}

	public StyleSpan getCommentStyle() {
		return mCommentStyle;
	}

	public void setCommentStyle(StyleSpan commentStyle) {
		mCommentStyle = commentStyle;
	}

	public StyleSpan getTagBraceStyle() {
		return mTagBraceStyle;
	}

	/**
	 * Sets the style returned by getTagBraceStyle.
	 */
	public void setTagBraceStyle(StyleSpan tagOpenCloseStyle) {
		mTagBraceStyle = tagOpenCloseStyle;
	}

	public StyleSpan getTagNameStyle() {
		return mTagNameStyle;
	}

	public void setTagNameStyle(StyleSpan tagNameStyle) {
		mTagNameStyle = tagNameStyle;
	}

	public StyleSpan getStringStyle() {
		return mStringStyle;
	}

	public void setStringStyle(StyleSpan stringStyle) {
		mStringStyle = stringStyle;
	}

	public StyleSpan getNumberStyle() {
		return mNumberStyle;
	}

	public void setNumberStyle(StyleSpan mNumberStyle) {
		this.mNumberStyle = mNumberStyle;
	}

	public StyleSpan getLangConstStyle() {
		return mLangConstStyle;
	}

	public void setLangConstStyle(StyleSpan mLangConstStyle) {
		this.mLangConstStyle = mLangConstStyle;
	}

	public StyleSpan getUserConstStyle() {
		return mUserConstStyle;
	}

	public void setUserConstStyle(StyleSpan mUserConstStyle) {
		this.mUserConstStyle = mUserConstStyle;
	}

	public StyleSpan getVariableStyle() {
		return mVariableStyle;
	}

	public void setVariableStyle(StyleSpan mVariableStyle) {
		this.mVariableStyle = mVariableStyle;
	}

	public StyleSpan getKeywordStyle() {
		return mKeywordStyle;
	}

	public void setKeywordStyle(StyleSpan mKeywordStyle) {
		this.mKeywordStyle = mKeywordStyle;
	}

	public StyleSpan getTypeStyle() {
		return mTypeStyle;
	}

	public void setTypeStyle(StyleSpan mTypeStyle) {
		this.mTypeStyle = mTypeStyle;
	}

	public StyleSpan getClassStyle() {
		return mClassStyle;
	}

	public void setClassStyle(StyleSpan mClassStyle) {
		this.mClassStyle = mClassStyle;
	}

	public StyleSpan getFunctionStyle() {
		return mFunctionStyle;
	}

	public void setFunctionStyle(StyleSpan mFunctionStyle) {
		this.mFunctionStyle = mFunctionStyle;
	}

	public StyleSpan getOperatorStyle() {
		return mOperatorStyle;
	}

	public void setOperatorStyle(StyleSpan mOperatorStyle) {
		this.mOperatorStyle = mOperatorStyle;
	}

	public StyleSpan getPreprocessorStyle() {
		return mPreprocessorStyle;
	}

	public void setPreprocessorStyle(StyleSpan mPreprocessorStyle) {
		this.mPreprocessorStyle = mPreprocessorStyle;
	}

	public StyleSpan getTagAttributeStyle() {
		return mTagAttributeStyle;
	}

	public void setTagAttributeStyle(StyleSpan mTagAttributeStyle) {
		this.mTagAttributeStyle = mTagAttributeStyle;
	}

	public int getCaretColor() {
		return mCaretColor;
	}

	public void setCaretColor(int mCaretColor) {
		this.mCaretColor = mCaretColor;
	}

	public int getLineHighlight() {
		return mLineHighlight;
	}

	public void setLineHighlight(int mLineHighlight) {
		this.mLineHighlight = mLineHighlight;
	}

	/**
	 * Reads the field that setSelection writes; the getter and setter have different names.
	 */
	public int getSelectionColor() {
		return mSelection;
	}

	/**
	 * Sets the value returned by getSelectionColor.
	 */
	public void setSelection(int mSelection) {
		this.mSelection = mSelection;
	}

	public StyleSpan getEscapeStyle() {
		return mEscapeStyle;
	}

	public void setEscapeStyle(StyleSpan mEscapeStyle) {
		this.mEscapeStyle = mEscapeStyle;
	}

	public StyleSpan getInvalidStyle() {
		return mInvalidStyle;
	}

	public void setInvalidStyle(StyleSpan mInvalidStyle) {
		this.mInvalidStyle = mInvalidStyle;
	}
}
