package com.raldetra.quoda.document;

import android.text.Editable;

import com.raldetra.quoda.DataController;
import com.raldetra.quoda.UndoStack;
import com.raldetra.quoda.filesystem.FileObject;
import com.raldetra.quoda.filesystem.Filesystem;
import com.raldetra.quoda.filesystem.FilesystemsManager;
import com.raldetra.quoda.filesystem.Server;
import com.raldetra.quoda.language.Language;
import com.raldetra.quoda.snippet.Snippet;
import com.raldetra.quoda.snippet.Tabstop;
import com.raldetra.quoda.styler.ContextSpan;
import com.raldetra.quoda.styler.SyntaxHighlightSpan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

/**
 * Represents a Quoda document and stores its position, text,
 * syntax highlighting and other information.
 * The data in this class is expected to be serialisable.
 * data should not be stored in the views directly
 * 
 */
public class Document implements Serializable {
	
	public final static String NO_BASE_URL = "\uFFFF";
	
	/**
	 * to be used in setText(), to indicate that the document being set is a
	 * copy of the current documents text and therefore it can be safely assumed
	 * that line numbers don't need re-checking
	 */
	public final static int FLAG_SET_TEXT_DONT_SHIFT_LINES = 1;
	public final static int FLAG_SET_TEXT_DEFAULT = 0;
	
	/**
	 * the serialVersionUID of this class
	 */
	private static final long serialVersionUID = -4636168148966003796L;

	/**
	 * The encoding of the document
	 */
	private String mEncoding = "UTF-8";
	
	/**
	 * the base URL of the document, referring to its
	 * location on the web if it came from such a place
	 */
	private String mBaseURL = NO_BASE_URL;
	
	/**
	 * a UUID for this document
	 */
	private String mUUID = "0000";
	
	/**
	 * whether the document has a byte order mark
	 */
	private boolean mHasBOM = false;
	
	/**
	 * the delimiter style code of newlines in the document
	 */
	private int mLineBreaks = 1;
	
	/**
	 * the language of the document
	 */
	private Language mLanguage = null;
	
	/**
	 * this documents syntax highlighting
	 */
	private transient ArrayList<SyntaxHighlightSpan> mSpans;
	
	/**
	 * this documents context actions
	 */
	private ArrayList<ContextSpan> mContextSpans;
	
	/**
	 * the fileobject i.e., file path on its relevant filesystem
	 */
	private FileObject mFileObject;

	/**
	 * the text which is contained in this document
	 */
	private Editable mText;
	
	/**
	 * scrollX and scrollY of the document, for display purposes
	 */
	private int scrollX, scrollY;
	
	/**
	 * the selection start and end for the document
	 */
	private int mSelectionStart = 0, mSelectionEnd = 0;
	
	/**
	 * whether it has been saved since the last change
	 */
	private boolean mIsSaved = true;
	
	/**
	 * whether the document is frozen.
	 * frozen documents can't be changed
	 */
	private boolean mFrozen = false;
	
	/**
	 * whether the document is being displayed in a view
	 */
	private boolean mIsDisplayed = false;
	
	/**
	 * whether the document has been loaded
	 */
	private boolean mIsLoaded = false;
	
	/**
	 * the undo stack for the document
	 */
	private UndoStack undoStack = new UndoStack();
	
	/**
	 * the redo stack for the document
	 */
	private UndoStack redoStack = new UndoStack();
	
	/**
	 * a collection of the documents line numbers
	 * this will be used to get information quickly without having to re-calculte it
	 */
	private LinesCollection mLineNumbers;
	
	private long mLastModified = -1;

	/**
	 * tabstop currently in document, null if not
	 */
	private Tabstop mCurrentlyInsertedSnippet;

	/**
	 * whether the document is in snippet mode
	 */
	private boolean mInSnippetMode = false;
	
	/**
	 * the selected tabstop index for what is
	 * in the document currently
	 */
	private int mSelectedTabIndex;
	
	/**
	 * used when a tab is replaced by a tabstop to record the starting point of the snippet
	 */
	private int mSnippetStart;

	private ArrayList<Integer> mTempBookmarkedLines;
	
	
	/**
	 * Create a new, blank, document
	 */
	public Document() {
		mLineBreaks = 1;
		mEncoding = "UTF-8";
		mLanguage = null;
		mIsSaved = true;
		mHasBOM = false;
		mSelectionStart = 0;
		mLineNumbers = new LinesCollection();
		mFileObject = new FileObject(false, "local");
		mUUID = UUID.randomUUID().toString();
	}
	
	/**
	 * create a new document
	 * 
	 * @param linebreaks
	 * @param encoding
	 * @param language
	 * @param file
	 * @param bom
	 * @param cursorPosition
	 */
	public Document(int linebreaks, String encoding, Language language, FileObject file,
					boolean bom, int cursorPosition) {
		mLineBreaks = linebreaks;
		mEncoding = encoding;
		mLanguage = language;
		mFileObject = file;
		mHasBOM = bom;
		mSelectionStart = cursorPosition;
		mSelectionEnd = cursorPosition;
		mLineNumbers = new LinesCollection();
		mUUID = UUID.randomUUID().toString();
	}
	
	/**
	 * Check whether or not the document uses a byte order mark
	 * 
	 * @return
	 */
	public boolean hasBOM() {
		return mHasBOM;
	}
	
	/**
	 * Set whether or not the document has a byte order mark
	 * 
	 * @param bool
	 */
	public void setHasBOM(boolean bool) {
		if (!mFrozen)
			mHasBOM = bool;	
	}
	
	/**
	 * Get the language of the document
	 * 
	 * @return
	 */
	public Language getLanguage() {
		return mLanguage;
	}
	
	/**
	 * set the language of the document
	 * 
	 * @param language
	 */
	public void setLanguage(Language language) {
		if (!mFrozen)
			mLanguage = language;
	}
	
	/**
	 * get the files fileobject
	 * @return
	 */
	public FileObject getFileObject() {
		return mFileObject;
	}
	
	/**
	 * set the files fileobject
	 */
	public void setFileObject(FileObject object) {
		if (!mFrozen)
			mFileObject = object;
	}
	
	/**
	 * get the filepath of this document on its filesystem
	 * 
	 * @return
	 */
	public String getFilePath() {
		return mFileObject.getFilepath();
	}
	
	/**
	 * set the filepath of this document
	 * 
	 * @param filepath
	 */
	public void setFilePath(String filepath) {
		if (!mFrozen)
			mFileObject.setFilepath(filepath);
	}
	
	/**
	 * get the filename for this document
	 * 
	 * @return
	 */
	public String getFileName() {
		return mFileObject.getName();
	}
	
	/**
	 * set the filename for this document
	 * 
	 * @param name
	 */
	public void setFileName(String name) {
		if (!mFrozen)
			mFileObject.setName(name);
	}
	
	/**
	 * get the name of the encoding for this document
	 * 
	 * @return
	 */
	public String getEncoding() {
		return mEncoding;
	}
	
	/**
	 * set the name of the encoding for this document
	 * 
	 * @param encoding
	 */
	public void setEncoding(String encoding) {
		if (!mFrozen)
			mEncoding = encoding;
	}
	
	/**
	 * get the code associated with the linebreak-delimiters of the document
	 * 
	 * @return
	 */
	public int getLinebreakCode() {
		return mLineBreaks;
	}
	
	/**
	 * Set the linebreak delimiter style
	 * 
	 * @param lineDelimStyle
	 */
	public void setLineDelimStyle(int lineDelimStyle) {
		if (!mFrozen)
			mLineBreaks = lineDelimStyle;
	}
	
	/**
	 * get the name/UUID of the filesystem object for this document
	 * 
	 * @return
	 */
	public String getFilesystem() {
		return mFileObject.getFilesystemUuid();
	}
	
	/**
	 * set the baseurl of this document
	 * 
	 * @param baseurl
	 */
	public void setBaseURL(String baseurl) {
		if (baseurl != null)
			mBaseURL = baseurl;
		else
			mBaseURL = NO_BASE_URL;
	}
	
	/**
	 * get the baseurl of this document
	 * 
	 * @return
	 */
	public String getBaseURL() {
		Filesystem fs = FilesystemsManager.getInstance().getFilesystem(mFileObject.getFilesystemUuid());
		if (fs instanceof Server)
			return ((Server)fs).getBaseURL();
		else
			return mBaseURL;
	}
	
	/**
	 * get the baseurl string, without overriding with filesystems base url
	 * if its an online file
	 * 
	 * @return
	 */
	String getBaseURLString() {
		return mBaseURL;
	}
	
	/**
	 * set the syntax highlighting for the document
	 * 
	 * @param spans
	 */
	public void setSpans(ArrayList<SyntaxHighlightSpan> spans) {
		if (!mFrozen)
			mSpans = spans;
	}
	
	/**
	 * return the documents syntax highlighting
	 * @return mSpans
	 */
	public ArrayList<SyntaxHighlightSpan> getSpans() {
		return mSpans;
	}
	
	/**
	 * set that the document has been saved since the most recent edits or not
	 * 
	 * @param bool
	 */
	public void setIsSaved(boolean bool) {
		if (!mFrozen)
			mIsSaved = bool;
	}

	/**
	 * get whether the document has been saved since the most recent edits or not
	 * 
	 * @return
	 */
	public boolean getIsSaved() {
		return mIsSaved;
	}

	/**
	 * get the undoStack
	 * @return
	 */
	public UndoStack getUndoStack() {
		return undoStack;
	}

	/**
	 * set the undo stack
	 * @param undoStack
	 */
	public void setUndoStack(UndoStack undoStack) {
		if (!mFrozen)
			this.undoStack = undoStack;
	}

	/**
	 * get the redoStack
	 * @return
	 */
	public UndoStack getRedoStack() {
		return redoStack;
	}

	/**
	 * set the redo stack
	 * @param redoStack
	 */
	public void setRedoStack(UndoStack redoStack) {
		if (!mFrozen)
			this.redoStack = redoStack;
	}
	
	/**
	 * set the text for the document
	 * 
	 * @param text
	 */
	public void setText(Editable text, LinesCollection shiftList) {
		if (!mFrozen) {
			setLineStartsList(shiftList);
			setText( text, FLAG_SET_TEXT_DONT_SHIFT_LINES );
		} 
	}
	
	/**
	 * set the text for the document
	 * 
	 * @param text
	 */
	public void setText(String text, LinesCollection shiftList) {
		if (!mFrozen) {
			setLineStartsList(shiftList);
			setText( new Editable.Factory().newEditable(text), FLAG_SET_TEXT_DONT_SHIFT_LINES);
		} 
	}

	/**
	 * set the text for the document
	 * 
	 * @param text
	 */
	public void setText(String text, int mode) {
		if (!mFrozen) {
			if (text != null)
				setText( Editable.Factory.getInstance().newEditable(text), mode);
			else
				setText( "", mode);
		} 
	}
	
	/**
	 * set the text for the document without recalculating all the line numbers
	 * this is intended for setting the text when a simple copy has been made,
	 * for example when displaying the document in a view. 
	 * 
	 * @param text
	 */
	public void setText(Editable text, int mode) {
		if (!mFrozen) {
			if (mode == FLAG_SET_TEXT_DONT_SHIFT_LINES) {
				DataController.getInstance().sendEvent(DataController.EVENT_BEFORE_DOCUMENT_TEXT_CHANGED);
				mText = text;
				setIsSaved(false);
				DataController.getInstance().sendEvent(DataController.EVENT_AFTER_DOCUMENT_TEXT_CHANGED);
			} else {
				// replace the whole of the current text
				int currentlen = 0;
				if (mText != null)
					currentlen = mText.length();
				
				replaceText( 0, currentlen, text );
			}
		} 
	}
	
	/**
	 * replace the text at a given location with the given text
	 * 
	 * @param start
	 * @param end
	 * @param replacement
	 */
	public void replaceText(int start, int end, Editable replacement) {
		replaceText(start, end, replacement.toString());
	}
	
	/**
	 * replace the text at a given location with the given text
	 * 
	 * @param start
	 * @param end
	 * @param replacement
	 */
	public void replaceText(int start, int end, String replacement) {
		if (!mFrozen) {
			if (mText == null)
				mText = Editable.Factory.getInstance().newEditable("");
			
			if (end >= mText.length())
				end = mText.length();
			
			// first remove the line starts for the characters in this region
			// and calculate how many characters were added/removed
			int charCountShift = replacement.length() - (end - start);

			int startline = getLineForIndex(start);
						
			// remove all the newlines
			for (int count = start; count < end; count++) {
				if (mText.charAt(count) == '\n')
					getLinesCollection().remove(startline+1);
			}
			
			// shift the newlines below this point by the necessary amount
			int shiftAmount = charCountShift;
			int shiftFromLine = getLineForIndex(start);
			getLinesCollection().shiftIndexes(shiftFromLine + 1, shiftAmount);

			// add all the newlines back in with the recalculated line number
			for (int count = 0; count < replacement.length(); count++) {
				if (replacement.charAt(count) == '\n') {
					int line = getLineForIndex(start + count);
					getLinesCollection().add(line + 1, start + count + 1);
				}
			}
			
			DataController.getInstance().sendEvent(DataController.EVENT_BEFORE_DOCUMENT_TEXT_CHANGED);
			
			if (start > end) {
				int cur = start;
				start = end;
				end = cur;
			}
			
			if (start > mText.length())
				start = mText.length();
			
			if (end > mText.length())
				end = mText.length();
			
			if (start < 0)
				start = 0;
			if (end < 0)
				end = 0;
			
			mText.replace(start, end,  replacement);

			DataController.getInstance().sendEvent(DataController.EVENT_AFTER_DOCUMENT_TEXT_CHANGED);
			setIsSaved(false);
		} 
	}

	/**
	 * get the syntax highlight span which is at a character index in the document
	 * 
	 * @param index
	 * @return
	 */
	public SyntaxHighlightSpan getSyntaxHighlightSpanAt(int index) {
		if (mSpans != null) {
			Iterator<SyntaxHighlightSpan> it = mSpans.iterator();
			while (it.hasNext()) {
				SyntaxHighlightSpan span = it.next();
				if (span.start <= index && span.end >= index)
					return span;
			}
		}
		return null;
	}

	/**
	 * get the context span which is at a character index in the document
	 * 
	 * @param index
	 * @return
	 */
	public ContextSpan getContextSpanAt(int index) {
		if (mContextSpans != null) {
			Iterator<ContextSpan> it = mContextSpans.iterator();
			while (it.hasNext()) {
				ContextSpan span = it.next();
				if (span.start <= index && span.end >= index)
					return span;
			}
		}
		return null;
	}
	
	/**
	 * get the text for the document
	 * 
	 * @return
	 */
	public String getText() {
		if (mText == null)
			mText = Editable.Factory.getInstance().newEditable("");
		return mText.toString();
	}
	
	/**
	 * get the actual text object for an edit view to manipulate
	 * directly
	 * 
	 * @return
	 */
	public Editable getEditableText() {
		if (mText == null)
			mText = Editable.Factory.getInstance().newEditable("");
		return mText;
	}

	/**
	 * get the current position in the document (cursor, selection start/end)
	 * 
	 * @return
	 */
	public int getSelectionStart() {
		return mSelectionStart;
	}

	/**
	 * set the current position in the document (cursor, selection start/end)
	 * 
	 * @param pos - the position to set the current cursor position to
	 */
	public void setSelectionStart(int pos) {
		if (!mFrozen) {
			mSelectionStart = pos;
			DataController.getInstance().sendEvent(DataController.EVENT_DOCUMENT_SELECTION_CHANGED, new Object[]{this});
		}
	}
	
	/**
	 * get the selection end position in the document
	 * 
	 * @return
	 */
	public int getSelectionEnd() {
		return mSelectionEnd;
	}
	
	/**
	 * set the selection end position in the document
	 * 
	 * @param selectionend
	 */
	public void setSelectionEnd(int selectionend) {
		if (!mFrozen) {
			mSelectionEnd = selectionend;
			DataController.getInstance().sendEvent(DataController.EVENT_DOCUMENT_SELECTION_CHANGED, new Object[]{this});
		}
	}
	
	/**
	 * set the scroll X for the document
	 * 
	 * @param x
	 */
	public void setScrollX(int x) {
		if (!mFrozen)
			scrollX = x;
	}
	
	/**
	 * get the scrollX for the document
	 * 
	 * @return
	 */
	public int getScrollX() {
		return scrollX;
	}
	
	/**
	 * set the scrollY for the document
	 * 
	 * @param y
	 */
	public void setScrollY(int y) {
		if (!mFrozen)
			scrollY = y;
	}
	
	/**
	 * get the scrollY for the document
	 * 
	 * @return
	 */
	public int getScrollY() {
		return scrollY;
	}
	
	/**
	 * set the indexes of each of the lines of the document 
	 * 
	 * @param list
	 */
	public void setLineStartsList(LinesCollection list) {
		if (!mFrozen) {
			mLineNumbers = list;
		}
	}
	
	/**
	 * get the linenumbers object for this document
	 * 
	 * @return
	 */
	public LinesCollection getLinesCollection() {
		return mLineNumbers;
	}
	
	/**
	 * get the starting index for a line in the document
	 * 
	 * @param linenumber
	 * @return
	 */
	public int getIndexForStartOfLine(int linenumber) {
		return mLineNumbers.getIndexForLine(linenumber);
	}


	/**
	 * Get the ending index for a line, i.e. the position in the document
	 * of the newline character at the end of the given line. For the last line
	 * of the document the position returned is the length of the documents text
	 * @param linenumber
	 * @return
	 */
	public int getIndexForEndOfLine(int linenumber) {
		return linenumber == getLineCount()-1  
				? mText.length() 
				: mLineNumbers.getIndexForLine(linenumber+1) - 1;
	}
	
	/**
	 * get the line number of the line at a given character index
	 * 
	 * @param index
	 * @return the line number of the line at the specified index
	 */
	public int getLineForIndex(int index) {
		return mLineNumbers.getLineForIndex(index);
	}
	
	/**
	 * get the last time this document was modified
	 * @return
	 */
	public long getLastModified() {
		return mLastModified;
	}
	
	/**
	 * set the last time this document has been changed
	 * 
	 * @param time
	 */
	public void setLastModified(long time) {
		if (!mFrozen)
			mLastModified = time;
	}

	/**
	 * get the current linecount of the document
	 * @return
	 */
	public int getLineCount() {
		return mLineNumbers.getLineCount();
	}

	/**
	 * set the documents context spans
	 * @param spans
	 */
	public void setContextSpans(ArrayList<ContextSpan> spans) {
		if (!mFrozen)
			mContextSpans = spans;
	}
	
	/**
	 * get the documents context spans
	 * @return
	 */
	public ArrayList<ContextSpan> getContextSpans() {
		return mContextSpans;
	}

	/**
	 * get whether the document is displayed in a view yet or not
	 * @return whether it is displayed or not
	 */
	public boolean isDisplayed() {
		return mIsDisplayed;
	}

	/**
	 * set whether this document is being displayed or not
	 * @param isDisplayed
	 */
	public void setIsDisplayed(boolean isDisplayed) {
		if (!mFrozen)
			mIsDisplayed = isDisplayed;
	}
	
	/**
	 * set whether the document is frozen or not
	 * @param bool
	 */
	public void setFrozen(boolean bool) {
		mFrozen = bool;
	}
	
	/**
	 * get whether the document is frozen or not
	 */
	public boolean getFrozen() {
		return mFrozen;
	}

	/**
	 * set the selection start and end positions
	 * @param start
	 * @param end
	 */
	public void setSelection(int start, int end) {
		if (!mFrozen) {
			if (mSelectionStart != start || mSelectionEnd != end) {
				mSelectionStart = start;
				mSelectionEnd = end;
				DataController.getInstance().sendEvent(DataController.EVENT_DOCUMENT_SELECTION_CHANGED, new Object[]{this});
			}
		}
	}

	void setUUID(String uuid) {
		if (!mFrozen)
			mUUID = uuid;
	}
	
	/**
	 * get the UUID of this document
	 * @return ID
	 */
	public String getUUID() {
		return mUUID;
	}

	/**
	 * set whether a copy of this document has been loaded into memory or not
	 * @param bool
	 */
	void setIsLoaded(boolean bool) {
		if (!mFrozen) {
			mIsLoaded = bool;
			if (mIsLoaded == true)
				applyTempLineBookmarks();
		}
	}

	/**
	 * get whether a copy of this document has been loaded into memory or not
	 * @return isLoaded
	 */
	public boolean getIsLoaded() {
		return mIsLoaded;
	}

	/**
	 * get if a snippet is currently inserted into the document, and, if so, what it is
	 * @return the snippet which is currently inserted into the document, or null if none are
	 */
	public Tabstop getCurrentlyInsertedSnippet() {
		return mCurrentlyInsertedSnippet;
	}

	/**
	 * insert a snippet into the document, replacing the text between start and end,
	 * and put the document into snippet mode
	 * @param snippet
	 * @param indentation 
	 */
	public void setCurrentlyInsertedSnippet(Snippet snippet, String indentation, int start, int end) {
		setCurrentlyInsertedSnippet(snippet.getParentTabstop(indentation, this), start, end);
	}
	
	/**
	 * insert a snippet into the document at start and put the document into snippet mode
	 * @param snippet
	 * @param indentation 
	 */
	public void setCurrentlyInsertedSnippet(Snippet snippet, String indentation, int start) {
		setCurrentlyInsertedSnippet(snippet.getParentTabstop(indentation, this), start, start);
	}
	
	public void setCurrentlyInsertedSnippet(Tabstop snippet, int start) {
		setCurrentlyInsertedSnippet(snippet, start, start);
	}
	
	/**
	 * insert a tabstop into the document, replacing the text between start and end,
	 * and put the document into snippet mode; a null tabstop ends snippet mode
	 * @param snippet
	 * @param start
	 * @param end
	 */
	public void setCurrentlyInsertedSnippet(Tabstop snippet, int start, int end) {
		if (snippet != null) {
			// create an undo entry for the text replacement
			getRedoStack().clear();
			UndoStack.TextChange tc = new UndoStack.TextChange();
			tc.start = start;
			tc.newText = snippet.getValue();
			
			if (mText != null) {
				// make sure the start/end locations are valid before adding to the stack
				if (start <= mText.length() &&
						end <= mText.length() &&
						start >= 0 &&
						end >= 0)
					tc.oldText = mText.subSequence(start, end).toString();
				else
					tc.oldText = "";
			} else {
				tc.oldText = "";	
			}
	
			// add the text action to the undo stack
			getUndoStack().push(tc);

			// replace the snippet location with the snippet
			replaceText(start, end, snippet.getValue());
			
			mInSnippetMode = true;
			mCurrentlyInsertedSnippet = snippet;
			mSelectedTabIndex = 1;
			mSnippetStart = start;
		} else {
			mInSnippetMode = false;
			mCurrentlyInsertedSnippet = null;
			mSelectedTabIndex = 0;
			mSnippetStart = 0;
		}
	}
	
	/**
	 * Stop tracking which snippet is currently in the document (rather than end snippet mode)
	 */
	public void removeSnippet() {
		mCurrentlyInsertedSnippet = null;
	}

	/**
	 * set whether the document is "in" snippet mode or not; leaving snippet mode
	 * clears the current snippet and selected tab index
	 * @param inMode
	 */
	public void setIsInSnippetMode(boolean inMode) {
		mInSnippetMode = inMode;
		if (!mInSnippetMode) {
			mCurrentlyInsertedSnippet = null;
			mSelectedTabIndex = 0;
		}
	}

	/**
	 * get the position that the snippet (if one) starts at i.e., where the trigger used to be
	 * @return
	 */
	public int getSnippetStart() {
		return mSnippetStart;
	}

	/**
	 * set the position where the snippet is supposed to start
	 * @param start
	 */
	public void setSnippetStart(int start) {
		mSnippetStart = start;
	}

	/**
	 * get the position where the snippet ends
	 * @return
	 */
	public int getSnippetEnd() {
		return mSnippetStart + mCurrentlyInsertedSnippet.getLength();
	}

	public int getSelectedTabIndex() {
		return mSelectedTabIndex;
	}

	public void setSelectedTabIndex(int index) {
		mSelectedTabIndex = index;
	}

	public boolean isInSnippetMode() {
		return mInSnippetMode;
	}

	/**
	 * get the next tabstop in the details of the current snippet
	 * @return
	 */
	public Tabstop getNextTabStop() {
		if (mCurrentlyInsertedSnippet == null)
			return null;
		
		return getNextTabStopInTabstop(mCurrentlyInsertedSnippet);
	}

	/**
	 * from within the given tabstop, get the tabstop (if any) with the next lowest 
	 * tab index that is **also** greater than the current tabindex 
	 * 
	 * @param newSnippet
	 * @return the next tabstop within the given tabstop, or null if there isn't one
	 */
	private Tabstop getNextTabStopInTabstop(Tabstop newSnippet) {
		Tabstop closestMatchSoFar = null;
								
		Iterator<?> it = newSnippet.getParts().iterator();
		while (it.hasNext()) {
			Object sn = it.next();
			if (sn instanceof Tabstop) {
				// first check if this tabstop is nearer than the previous best
				if (((Tabstop)sn).getTabIndex() >= 1) {
					if (((Tabstop)sn).getTabIndex() > mSelectedTabIndex &&
							(closestMatchSoFar == null || ((Tabstop)sn).getTabIndex() < closestMatchSoFar.getTabIndex()))
						closestMatchSoFar = (Tabstop)sn;
				}
				
				// then check sub-parts
				Tabstop subSnippet = getNextTabStopInTabstop((Tabstop)sn);
				if (subSnippet != null) {
					if (closestMatchSoFar != null) {
						if (subSnippet.getTabIndex() < closestMatchSoFar.getTabIndex())
							closestMatchSoFar = subSnippet;
					} else {
						if (subSnippet.getTabIndex() > mSelectedTabIndex &&
								subSnippet.getTabIndex() >= 1)
							closestMatchSoFar = subSnippet;
					}
				}
			}
		}
		
		return closestMatchSoFar;
	}

	void setLineBookmarkedBeforeLoaded(int i) {
		if (mTempBookmarkedLines == null)
			mTempBookmarkedLines = new ArrayList<Integer>();
		mTempBookmarkedLines.add(i);
	}
	void applyTempLineBookmarks() {
		if (mTempBookmarkedLines != null) {
			Iterator<Integer> it = mTempBookmarkedLines.iterator();
			while (it.hasNext()) {
				LineObject l = mLineNumbers.getLine(it.next());
				if (l != null)
					l.setIsBookmarked(true);
			}
		}
		mTempBookmarkedLines = null;
	}
}
