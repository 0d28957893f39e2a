package com.raldetra.quoda;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.Toast;

import com.raldetra.quoda.codecompletion.CodeCompletionService;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.document.LineObject;
import com.raldetra.quoda.language.Language;
import com.raldetra.quoda.snippet.Tabstop;
import com.raldetra.quoda.styler.ContextSpan;
import com.raldetra.quoda.styler.SyntaxHighlightSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * The core view of the code editor. It is the view that the user edits.
 */
public class CodeView extends EditText {

	private final static String TAG = "CodeView";

	/**
	 * In MODE_SNIPPET, edits inside the inserted snippet update its tab stops and Tab moves
	 * between stops.
	 */
	private final static int MODE_NORMAL = 0;
	private final static int MODE_SNIPPET = 1;

	private boolean mHasCursorMovedSinceTextChange = true;

	private boolean mShowLineNumbers = true;
	private String mDocumentUuid = "";

	private int mMode = MODE_NORMAL;

	// Paints for Brace Matching:
	private Paint mBracePaint;
	//End - Paints for Brace Matching:

	//Paints for Line Highlighting:
	private Paint mSelectedLinePaint;
	//End - Paints for Line Highlighting.

	//Paints for Line Numbers:
	private Paint mLinePaint;
	private Paint mLineNumberPaint;
	private Paint mMarkedLineNumberPaint;
	private Paint mMarkedLineBackgroundPaint;
	private Paint mGutterBackgroundPaint;
	private int mIdealMargin;
	//End - Paints for Line Numbers.

	private QuodaPreferences mPreferencesManager;
	private DocumentsManager mDocumentsManager;

	private boolean syntaxHighlightingEnabled = true;
	private boolean autoCompletionEnabled = true;

	private boolean isDoingUndoRedo = false;
	private boolean isSyntaxHighlighting = false;
	private boolean isUpdatingSnippet = false;

	/**
	 * Starts empty, so it is never null.
	 */
	private OnScrollChangedListener[] mScrollChangedListeners = new OnScrollChangedListener[0];

	private boolean initializationComplete = false;

	public boolean isSwitchingDocuments = false;
	boolean isAutoIndenting = false;

	//The text replaced and inserted by the current text change.
	String mOldText;
	String mNewText;
	//Net number of characters added by the current text change.
	int mAddedTextCount = 0;

	/**
	 * Created in updateUndoRedoBeforeTextChanged and completed in updateUndoRedoOnTextChanged for
	 * the same edit.
	 */
	UndoStack.TextChange mUpdateUndoRedo_LastChange;

	int icount = 1;
	int ORANGE = -29696;
	int YELLOW = -256;

	/**
	 * Every edit passes through here. beforeTextChanged and onTextChanged work as a pair for the
	 * same change: the first records the old range and text, the second the new text. Document and
	 * undo updates rely on both having run. Code that edits the text itself raises one of the is*
	 * flags first, so the edit is not handled as typing.
	 */
	private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// mAddedTextCount is the net size change of the current edit. beforeTextChanged
			// subtracts the removed count and this adds the inserted count, so replacing 3
			// characters with 1 gives -3 + 1 = -2. afterTextChanged resets it to 0.
			mAddedTextCount += count;
			mNewText = s.subSequence(start, start + count).toString();

			// While a soft modifier is toggled, a typed character is taken as a shortcut rather
			// than as text.
			if (!mCtrlPressed && !mShiftPressed && !mAltPressed) {
				//Leave snippet mode if the text changed outside of the snippet.
				if (mMode == MODE_SNIPPET && !isHandlingShortcut && initializationComplete && !isSwitchingDocuments
						&& !isSyntaxHighlighting && !isUpdatingSnippet) {
					int end = start + count;
					Document d = mDocumentsManager.getDisplayedDocument();
					if (start < d.getSnippetStart() || end > d.getSnippetEnd()) {
						setMode(MODE_NORMAL);
					}
				}

				if (mMode == MODE_NORMAL) {
					generalOnTextChanged(s, start, before, count);
					if (!isHandlingShortcut && initializationComplete && !isSwitchingDocuments
							&& !isSyntaxHighlighting && !isUpdatingSnippet) {
						if (mNewText.equals("\t")) {
							handleTabInsertedOnTextChangedNormal(s, start, before, count);
						} else {
							updateDocumentOnTextChanged(s, start, before, count);
							updateUndoRedoOnTextChanged(s, start, before, count);
						}
					}
				} else if (mMode == MODE_SNIPPET) {
					if (mNewText.equals("\t")) {
						if (!isHandlingShortcut && initializationComplete && !isSwitchingDocuments
								&& !isSyntaxHighlighting) {
							handleTabInsertedOnTextChangedSnippet(s, start, before, count);
						}
					} else if (!isHandlingShortcut && initializationComplete && !isSwitchingDocuments
							&& !isSyntaxHighlighting) {
						updateDocumentOnTextChanged(s, start, before, count);
						if (!isUpdatingSnippet) {
							updateSnippetOnTextChanged(s, start, before, count);
						}
					}
				}
			} else {
				handleShortcutOnTextChanged(s, start, before, count);
			}

			// Both fields are cleared after every change. A posted runnable that needs the old
			// text must copy mOldText before this point, as the shortcut and snippet tab handlers
			// do.
			mOldText = "";
			mNewText = "";
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			cancelSyntaxHighlight();
			mAddedTextCount -= count;
			mOldText = s.subSequence(start, start + count).toString();

			if (!mCtrlPressed && !mShiftPressed && !mAltPressed && !isHandlingShortcut && initializationComplete
					&& !isSwitchingDocuments && !isSyntaxHighlighting) {
				updateDocumentBeforeTextChanged(s, start, count, after);
				updateUndoRedoBeforeTextChanged(s, start, count, after);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			//The first text change marks the end of initialization.
			if (!initializationComplete) {
				initializationComplete = true;
			} else {
				// Reset on each later edit; onSelectionChanged sets it back to true.
				mHasCursorMovedSinceTextChange = false;
			}

			if (!mCtrlPressed && !mShiftPressed && !mAltPressed) {
				generalAfterTextChanged(s);
				if (!isHandlingShortcut && !isSwitchingDocuments && !isSyntaxHighlighting && !isUpdatingSnippet) {
					updateUndoRedoAfterTextChanged(s);
				}
			}

			mAddedTextCount = 0;
			// The styler is restarted after every edit; beforeTextChanged cancelled the previous
			// run.
			syntaxHighlight();
		}
	};

	/**
	 * CodeView Constructor
	 *
	 * @param context
	 */
	public CodeView(Context context) {
		super(context);
		// Skipped in the layout editor's preview.
		if (!isInEditMode()) {
			initCodeView();
		}
	}

	/**
	 * CodeView Constructor
	 *
	 * @param context
	 * @param attrs
	 */
	public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
        	initCodeView();
        }
    }

	/**
	 * CodeView Constructor
	 *
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
    public CodeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode()) {
        	initCodeView();
        }
    }

    /**
	 * Method to simplify constructors, common initializations.
	 */
    private void initCodeView() {
    	mPreferencesManager = QuodaPreferences.getInstance();
    	mDocumentsManager = DocumentsManager.getInstance();

    	setGravity(Gravity.TOP);
		setGravity(Gravity.LEFT);
		setTextAppearance(getContext(), R.style.CodeEditorFont);


		//Scrolling/Flinging
		mScroller = new Scroller(getContext());

		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        //End - Scrolling/Flinging

        mIdealMargin = Utils.dpAsPixels(8);
        mShowLineNumbers = mPreferencesManager.getLineNumbersEnabled();

        this.addTextChangedListener(mTextWatcher);
    }

    public void BeforeDisplayedDocumentChanged() {
		// From here on, scroll and selection changes are not saved into the displayed document.
		isSwitchingDocuments = true;
		abortFling(); //Stop any fling currently in progress
	}

	public void AfterDisplayedDocumentChanged() {
		// Kept set across setText and refresh, so none of it is recorded as an edit. refresh only
		// clears the flag when a document is displayed, so it is cleared again here.
		isSwitchingDocuments = true;

		//clear the text first, so we can set it to the new doc.
		setText("");

		updateGutter();
		refresh();
		isSwitchingDocuments = false;
	}

    public void showCodeCompletions() {
		//show the suggestions
		if (mPreferencesManager.getCodeCompletionEnabled() &&
				getSelectionEnd() == getSelectionStart()) {
			CodeCompletionService.showCodeCompletions(this, mOnCodeCompletionCommandListener);
		}

    }

    private CodeCompletionService.OnCodeCompletionCommandListener mOnCodeCompletionCommandListener;
    public void setOnCodeCompletionCommandListener(CodeCompletionService.OnCodeCompletionCommandListener listener) {
    	mOnCodeCompletionCommandListener = listener;
    }


    private void handleTabInsertedOnTextChangedSnippet(final CharSequence s, final int start, final int before, final int count) {
    	// Copied now, because the watcher clears mOldText once this callback returns.
    	final String oldText = mOldText;

    	//undo the tab inserted into the snippet.
    	isHandlingShortcut = true;
    	// The tab is reverted straight away, with isHandlingShortcut set so the watcher ignores
    	// the revert.
    	getText().replace(start, start + count, oldText);
    	isHandlingShortcut = false;

		//goto the next tab stop index
		this.post(new Runnable() {
			@Override
			public void run() {
				if (mDocumentsManager.getDisplayedDocument().getSelectedTabIndex() == 0) {
					//Escape. We've reached the end of the snippet.
					setMode(MODE_NORMAL);
				} else {
					Tabstop snippet = mDocumentsManager.getDisplayedDocument().getCurrentlyInsertedSnippet();

					Tabstop tabstop = mDocumentsManager.getDisplayedDocument().getNextTabStop();

					if (tabstop == null) {
						tabstop = snippet.getTabStop(0);

						//Select the range of the matching 0 tabstop, if it's not null.
						//Then set mode to normal.
						if (tabstop == null) {
							//Set the cursor to the end of the snippet.
							int end = mDocumentsManager.getDisplayedDocument().getSnippetEnd();
							setSelection(end, end);
							setMode(MODE_NORMAL);
						} else {
							setMode(MODE_NORMAL);

							// Tab stop starts are relative to the snippet, so the snippet start is
							// added. Only the first occurrence is selected.
							int start = mDocumentsManager.getDisplayedDocument().getSnippetStart() + tabstop.getTabStopStarts().get(0);
							int end = mDocumentsManager.getDisplayedDocument().getSnippetStart() + tabstop.getEnd(tabstop.getTabStopStarts().get(0));

							setSelection(start, end);
						}
					} else {
						//Select the next tabstop.
						mDocumentsManager.getDisplayedDocument().setSelectedTabIndex(tabstop.getTabIndex());

						int start = mDocumentsManager.getDisplayedDocument().getSnippetStart() + (tabstop.getTabStopStarts().get(0)).intValue();
						int end = start + tabstop.getLength();

						setSelection(start, end);
					}
				}
			}
		});


    }






    private void handleTabInsertedOnTextChangedNormal(final CharSequence s, final int start, final int before, final int count) {

    	KeyEvent event = new KeyEvent(0, KeyEvent.KEYCODE_TAB);
    	// The completion popup gets Tab first; if it takes it, nothing else happens here.
    	if (CodeCompletionService.isShowing() && CodeCompletionService.onKeyDown(KeyEvent.KEYCODE_TAB, event) ) {
    		return;
    	}

    	int topLine = mDocumentsManager.getDisplayedDocument().getLineForIndex(start);
    	int bottomLine = mDocumentsManager.getDisplayedDocument().getLineForIndex(start + before);

    	// The replaced range spans more than one line, so Tab indents the selection instead of
    	// replacing it.
    	if(topLine != bottomLine) {

    		//undo the tab being inserted
    		isHandlingShortcut = true;
    		getText().replace(start, start + count, mOldText);
    		//select the range.
    		setSelection(start, start + before);

    		isHandlingShortcut = false;

    		final boolean isShiftPressed = mShiftPressed || mTabWithShift;

    		//indent or unindent the text.
    		this.post(new Runnable() {
				@Override
				public void run() {
		    		if (isShiftPressed) {
		    			unindentSelection();
		    		} else {
		    			indentSelection();
		    		}
				}
			});

    	} else {

    		// With spaces on, the typed tab is taken out and replaced by the configured tab
    		// string.
    		if (mPreferencesManager.getUseSpaces()) {
        		//undo the tab being inserted.
    			isHandlingShortcut = true;
        		getText().replace(start, start + count, mOldText);
        		isHandlingShortcut = false;


        		// Posted so the Editable is not changed again inside the watcher. The original
        		// text at start..start + before becomes the tab string, so 4 spaces at 10 leave
        		// the cursor at 14.
        		this.post(new Runnable() {
    				@Override
    				public void run() {

                		String tab = mPreferencesManager.getUserSpecifiedTab();

                		final int tabLength = tab.length();

                		getText().replace(start, start + before, tab);
                		Selection.setSelection(getText(), start + tabLength);

    				}
    			});

        	} else {

        		//add to undostack
        		updateDocumentOnTextChanged(s, start, before, count);
        		updateUndoRedoOnTextChanged(s, start, before, count);

        	}
    	}
    }




    private void handleShortcutOnTextChanged(final CharSequence s, final int start, final int before, final int count) {
		//A modifier key is toggled: undo the typed character and run the shortcut for it instead.

		final String oldText = mOldText;

		// Only a single typed character can be a shortcut; longer changes are recorded as normal
		// edits below.
		if (count == 1) {
			char c = s.charAt(start);
			char key;
			// An upper-case letter means Shift was held, and the binding is looked up by the
			// lower-case letter.
			if (Character.isUpperCase(c)) {
				mShiftPressed = true;
				key = Character.toLowerCase(c);
			} else {
				key = c;
			}
			final char shortcutKey = key;

			// Posted because the text cannot be changed inside the watcher. The shortcut itself is
			// posted once more, so it runs after the revert has gone through.
			this.post(new Runnable() {
				@Override
				public void run() {
					isHandlingShortcut = true;

					//Undo the text change
					getText().replace(start, start + count, oldText);
					//select the range.
					setSelection(start, start + oldText.length());
					isHandlingShortcut = false;

					//store pressed/toggled keys
					final boolean ctrl = mCtrlPressed;
					final boolean shift = mShiftPressed;
					final boolean alt = mAltPressed;

					// Cleared before the shortcut runs, so later typing is plain text again.
					mCtrlPressed = false;
					mShiftPressed = false;
					mAltPressed = false;

				    //then process the shortcut
					CodeView.this.post(new Runnable() {
						@Override
						public void run() {
							handleShortcut(ctrl, shift, alt, shortcutKey);
						}
					});
				}
			});
		} else {

			// The watcher skipped its normal path for modified input, so the document and undo
			// stack are updated here.
			if(!isHandlingShortcut && initializationComplete && !isSwitchingDocuments && !isSyntaxHighlighting
		    		) {

				updateDocumentOnTextChanged(s, start, before, count);
				updateUndoRedoOnTextChanged(s, start, before, count);
			}

		}
    }


    private void updateSnippetOnTextChanged(final CharSequence s, final int start, final int before, final int count) {
    	//Update the text in the snippet at the range specified, if the range is within a tab stop.

    	Document d = mDocumentsManager.getDisplayedDocument();
    	Tabstop sn = d.getCurrentlyInsertedSnippet();

    	//For undo
    	final String originalSnippetValue = sn.getValue();
		final int originalSnippetStart = d.getSnippetStart();
		final int originalSnippetEnd = d.getSnippetEnd();

		//Find the tab that's affected by this text change.
		int textChangeStartOffset = start - d.getSnippetStart();
		int textChangeEndOffset = (start + before) - d.getSnippetStart();

		Tabstop container = sn.getSnippetContainingRange(textChangeStartOffset, textChangeEndOffset);

		if (container == sn || container.getTabIndex() == 0) {
			//If the text changed isn't inside a tab stop:
			//record the change for undo and leave snippet mode.

			//store the current change for undo.
			UndoStack.TextChange change = new UndoStack.TextChange();
			change.start = start;
			change.oldText = mOldText;
			change.newText = mNewText;
			mDocumentsManager.getDisplayedDocument().getUndoStack().push(change);

			setMode(MODE_NORMAL);

			return;
		}

		//Updates the snippet:
		final int containerOriginalLength = container.getLength();

		//find the start of this tab stop's section
		ArrayList<Integer> spans = container.getTabStopStarts();
		int tabStart = -1;
		// tabStart becomes the largest start of this tab stop at or before the change, which is
		// the occurrence being edited. With starts 2 and 10 and the change at offset 12, tabStart
		// is 10 and the relative offset is 2.
		for (Integer i : spans) {
			if (i > tabStart) {
				if (i <= textChangeStartOffset) {
					tabStart = i;
				}
			}
		}

		//The range of the change, relative to the tab stop's section.
		int startRelativeToContainer = textChangeStartOffset - tabStart;
		int endRelativeToContainer = textChangeEndOffset - tabStart;

		String newValue;

		//The new text can have just the text, or it's processed by processAutoIndentBracesAndQuotes:
		String[] result = processAutoIndentBracesAndQuotes(s, start, before, count);

    	// Same result contract as in generalOnTextChanged. A replacement string is used as is;
    	// otherwise any pre-text and post-text is wrapped around the typed text.
    	if (result[0] == null && result[1] == null) {
			if (result[2] != null) {
				newValue = result[2];
			} else {
				newValue = mNewText;
			}
		} else {
			String preText = "", postText = "";
			if (result[0] != null) {
				preText = result[0];
			}
			if (result[1] != null) {
				postText = result[1];
			}

			newValue = preText + mNewText + postText;
		}

		//The starts before the change: replace recomputes them in the same list.
		ArrayList<Integer> containerStarts = new ArrayList<Integer>(spans);

		container.replace(startRelativeToContainer, endRelativeToContainer, newValue);

		// Update the selection:
		int containerNewLength = container.getLength();

		int newCursorPosition = start + mNewText.length();

		final int deltaContainerLength = containerNewLength - containerOriginalLength;

		//Find the other tab stops in this container that appear before it.
		for (Integer containerStart : containerStarts) {
			if (containerStart.intValue() < tabStart) {
				if (containerStart.intValue() + containerOriginalLength <= tabStart) {
					newCursorPosition += deltaContainerLength;
				}
			}
		}


		//Stops the text watcher from treating this replacement as a user edit.
		isUpdatingSnippet = true;
		int start_ = originalSnippetStart;
		// The editor already holds the user's edit, so the snippet's old end is moved by the net
		// number of characters that edit added.
		int end_ = originalSnippetEnd + mAddedTextCount;

		String value = sn.getValue();

		// The whole snippet range is rewritten from the snippet's value after container.replace,
		// not just the edited characters.
		getText().replace(start_, end_, value);

		//Push the change onto the undostack with this change.
		UndoStack.TextChange change = new UndoStack.TextChange();
		change.start = originalSnippetStart;
		change.oldText = originalSnippetValue;
		change.newText = value;
		mDocumentsManager.getDisplayedDocument().getUndoStack().push(change);


		isUpdatingSnippet = false;

		setSelection(newCursorPosition);

    }

    
	/**
	 * Reads mNewText, so it only works inside onTextChanged, before that field is cleared.
	 * getText() already holds the typed text: start - 1 is the character before it, and start + 1
	 * is the character after a one-character insertion. Any slot of the result may be null; all
	 * four null means the typed text stays as it is.
	 */
	private String[] processAutoIndentBracesAndQuotes(final CharSequence s, final int start, final int before, final int count) {
    	//Automatically indent when pressing enter.
		//Also some logic for (auto-closing) braces etc.
		//Returns {text before the new text, text after the new text, replacement text, new cursor position}.

    	if (mDocumentsManager == null || mDocumentsManager.getDisplayedDocument() == null) {
    		// With no document, all four slots are null, so nothing is changed.
    		return new String[4];
    	}

    	String language = null;
    	if (mDocumentsManager.getDisplayedDocument().getLanguage() != null) {
    		language = mDocumentsManager.getDisplayedDocument().getLanguage().getName();
    	}
    	if (language == null) {
    		language = "";
    	}


		boolean useAutoCloseQoutes = mPreferencesManager.getAutoCloseQuoteEnabled();
		boolean useAutoCloseBrackets = mPreferencesManager.getAutoCloseBracketEnabled();


		if (mNewText.equals("\n") && mPreferencesManager.getAutoindentEnabled()) {
			String preText = null;
			String postText = getIndentationForOffset(start);//get indentation for the line in which the insertion was made
			StringBuilder builder = new StringBuilder(postText);
			// Cursor after the newline plus the copied indentation. Enter at 20 on a line indented
			// by 4 spaces gives 4 + 20 + 1 = 25.
			int newStart = builder.length() + start + 1;

			//get indentation for the line that the cursor is now on,
			//and another indentation for the one after that if there is a "{" preceding the cursor.

			if (start > 0 && getText().charAt(start-1) == '{') {
				//Insert some extra indentation to accomodate for the open bracket.
				builder.append(mPreferencesManager.getUserSpecifiedTab());
				newStart = builder.length() + start + 1;
			}

			// Appended after the cursor position is fixed. The cursor stays on the new indented
			// line and the '}' moves to the line below it.
			if (start + 1 < getText().length() && getText().charAt(start + 1) == '}') {
				//Move the '}' onto its own line, at the indentation of the previous line.
				builder.append("\n" + postText);
			}

			//Handles html style tags
			if(start > 0 && (language.equalsIgnoreCase("html") || language.equalsIgnoreCase("xml")) && getText().charAt(start-1) == '>') {
				//if this isn't an empty tag, and the pressed enter in the opening tag, indent.
				if (start >= 2 && getText().charAt(start - 2) != '/') {
					// Looks back at most 1000 characters for the tag's '<', and never past the
					// start of the line.
					int tagLimit = start - 1000;
					if (tagLimit < 0) {
						tagLimit = 0;
					}

					for (int i = start - 2; i >= tagLimit; i--) {
						if (getText().charAt(i) == '\n') {
							//cancel
							break;
						}
						// An opening tag is '<' followed by a letter or underscore.
						if (getText().charAt(i) == '<' && (Character.isLetter(getText().charAt(i+1)) || getText().charAt(i+1) == '_')) {
							//add indentation to the line after this one
							builder.append(mPreferencesManager.getUserSpecifiedTab());
							newStart = builder.length() + start + 1;

							if (start < getText().length()-2 && getText().charAt(start + 1) == '<' && getText().charAt(start + 2) == '/') {
								//move the closing tag
								builder.append("\n" + postText);
							}

							//we've found our tag to indent
							break;
						}

						if (getText().charAt(i) == '<' && getText().charAt(i+1) == '/') {
							//cancel, the last proceeding tag is a closing tag.
							break;
						}
					}
				}

			}

			String[] arr = {preText, builder.toString(), null, Integer.toString(newStart)};
			return arr;


		} else if (useAutoCloseQoutes && mNewText.equals("\"")) {
			// A quote typed right before an unescaped identical quote just steps over it: the
			// replacement is empty and the cursor moves past it. At offset 0 that case is not
			// taken, and a closing quote is added instead. An escaped quote is inserted as typed.
			if (start + 1 >= getText().length()) {
			    //if the new " is at the end of the CodeView, add it
	    		String[] arr = {null, "\"", null, Integer.toString(start + 1)};
				return arr;
			} else if (getText().charAt(start + 1) == '"' && start > 0 && getText().charAt(start - 1) != '\\') { // if the user has just typed the second closing "
				//the new " isn't escaped, and the next character is a ", remove this " as it's already closed
				String[] arr = {null, null, "", Integer.toString(start + 1)};
				return arr;
			} else if (getText().charAt(start + 1) == '"' && start > 0 && getText().charAt(start - 1) == '\\') {
				//the " is escaped, insert it normally.
			} else {
				// add a new "
	    		String[] arr = {null, "\"", null, Integer.toString(start + 1)};
				return arr;
			}

		} else if (useAutoCloseQoutes && mNewText.equals("'")) {
			if (start + 1 >= getText().length()) {
				//if the new ' is at the end of the CodeView, add it
	    		String[] arr = {null, "'", null, Integer.toString(start + 1)};
				return arr;
			} else if (start + 1 >= getText().length()) {
	    		String[] arr = {null, "'", null, Integer.toString(start + 1)};
				return arr;
			} else if (getText().charAt(start + 1) == '\'' && start > 0 && getText().charAt(start - 1) != '\\') { // if the user has just typed the second closing '
				//the new ' isn't escaped, and the next character is a ', remove this ' as it's already closed
				String[] arr = {null, null, "", Integer.toString(start + 1)};
				return arr;
			} else if (getText().charAt(start + 1) == '\'' && start > 0 && getText().charAt(start - 1) == '\\') {
				//the ' is escaped, insert it normally.
			} else {
				// add a new '
	    		String[] arr = {null, "'", null, Integer.toString(start + 1)};
				return arr;
			}

		} else if (useAutoCloseBrackets && mNewText.equals("{")) {
			// The closing brace goes after the typed one with the cursor between them: '{' typed
			// at 7 gives "{}" and cursor 8.
			String[] arr = {null, "}", null, Integer.toString(start + 1)};
			return arr;

		} else if (useAutoCloseBrackets && mNewText.equals("}")) {
			if (start + 1 < getText().length() && getText().charAt(start + 1) == '}') {
				//the } that the user has just typed is already there, remove this new one
				String[] arr = {null, null, "", Integer.toString(start + 1)};
				return arr;
			}

		} else if (useAutoCloseBrackets && mNewText.equals("(")) {
			// add a new )
			String[] arr = {null, ")", null, Integer.toString(start + 1)};
			return arr;

		} else if (useAutoCloseBrackets && mNewText.equals(")")) {
			if (start + 1 < getText().length() && getText().charAt(start + 1) == ')') {
				//the ) that the user has just typed is already there, remove the new one
				String[] arr = {null, null, "", Integer.toString(start + 1)};
				return arr;
			}

		} else if (useAutoCloseBrackets && mNewText.equals("[")) {
			//add a new ]
			String[] arr = {null, "]", null, Integer.toString(start + 1)};
			return arr;

		} else if (useAutoCloseBrackets && mNewText.equals("]")) {
			if (start + 1 < getText().length() && getText().charAt(start + 1) == ']') {
				//the ] that the user has just typed is already there, remove this new one
				String[] arr = {null, null, "", Integer.toString(start + 1)};
				return arr;
			}
		}


		// Nothing to change.
		String[] arr = {null, null, null, null};
		return arr;
    }

    /**
     * Looks up the key combination in the keybinding preferences. All three soft modifiers are
     * cleared whether or not a binding exists. With no binding or no listener, the keystroke does
     * nothing.
     */
    private void handleShortcut(boolean ctrl, boolean shift, boolean alt, char key) {

    	String action = mPreferencesManager.getActionForKeybinding(key, ctrl, shift, alt);

	    //first reset our toggleable keys
		mCtrlPressed = false;
		mShiftPressed = false;
		mAltPressed = false;

	    if (action != null && mShortcutListener != null) {
	    	mShortcutListener.onKeyShortcut(action);
	    }

    }

	public void updateDocumentBeforeTextChanged(final CharSequence s, final int start, final int count,
			final int after) {
		// Stores the range in pre-edit offsets. updateDocumentOnTextChanged replaces exactly this
		// range in the document, so the two must run for the same edit.
		if (initializationComplete && !isSwitchingDocuments && !isSyntaxHighlighting) {
			mOnTextChangedChangeStart = start;
			mOnTextChangedChangeEnd = start + count;
		}
	}

	int mOnTextChangedChangeStart;
	int mOnTextChangedChangeEnd;
	String mOnTextChangedNewText;
	public void updateDocumentOnTextChanged(final CharSequence s, final int start, final int before,
			final int count) {
		if (initializationComplete && !isSwitchingDocuments && !isSyntaxHighlighting) {
			mOnTextChangedNewText = s.subSequence(start, start + count).toString();
			if(mDocumentsManager.getDisplayedDocument() != null) {
				// Keeps the document's copy of the text in step with the editor.
				mDocumentsManager.getDisplayedDocument().replaceText(mOnTextChangedChangeStart, mOnTextChangedChangeEnd, mOnTextChangedNewText);
			}
		}
	}

	public void generalAfterTextChanged(final Editable s) {
		//Update the gutter if necessary.
		this.post(new Runnable() {
			@Override
			public void run() {
				updateGutter();
			}
		});

		//Update the span start and end indexes.
		if(mDocumentsManager.getDisplayedDocument() != null) {
			if (mDocumentsManager.getDisplayedDocument().getSpans() != null && !isSyntaxHighlighting) {
				// Any edit drops the selected find result index.
				mSelectedFindResult = -1;
				shiftSpans(getSelectionStart(), mAddedTextCount);
			}
			if (!isSyntaxHighlighting) {
				//If one character has been added, or the number of characters has decreased by any amount,
				if (mAddedTextCount == 1 || mAddedTextCount < 0) {
					showCodeCompletions();
				}
			}
		}

	}


	public void generalOnTextChanged(final CharSequence s, final int start, final int before,
			final int count) {

	    	// condition to stop an endless loop of text change events
	    	if(!isDoingUndoRedo && !isAutoIndenting) {
	    		// result holds {text before, text after, replacement, cursor}; see
	    		// processAutoIndentBracesAndQuotes.
	    		String[] result = processAutoIndentBracesAndQuotes(s, start, before, count);

	    		String text;

	    		if (result[0] == null && result[1] == null) {
	    			if (result[2] == null) {
		    			//nothing has changed, it's clear that processAutoIndentBracesAndQuotes()
		    			//does not want the cursor position to change and no text should be inserted.
	    				return;
	    			} else {
	    				text = result[2];
	    			}
	    		} else {
	    			String preText = "", postText = "";
					if (result[0] != null) {
						preText = result[0];
					}
					if (result[1] != null) {
						postText = result[1];
					}

					if(preText.equals("") && postText.equals("")) {
						//nothing has changed, it's clear that processAutoIndentBracesAndQuotes()
		    			//does not want the cursor position to change and no text should be inserted.
						return;
					}

					text = preText + mNewText + postText;
	    		}

	    		final int newStart;
	    		// With no cursor slot, the cursor goes after the inserted text.
	    		if (result[3] != null) {
	    			newStart = Integer.parseInt(result[3]);
	    		} else {
	    			newStart = start + text.length();
	    		}

	    		final String replacementText = text;
	    		final int finalCursorPosition = newStart;

		    	// Posted rather than done here, because the Editable is still mid-change inside
		    	// the watcher callback. start..start + count is the user's inserted text.
		    	this.post(new Runnable() {
					@Override
					public void run() {
				    	// The flag stops this method from running its auto-close logic again on
				    	// the replacement below. Undo recording still happens and is corrected
				    	// straight after.
				    	isAutoIndenting = true;

				    	getText().replace(start, start + count, replacementText); // replaces the new text (user input)
				    	//pop the undostack item of this replacement, then update the user's change
				    	//with the text that replaced it.
				    	mDocumentsManager.getDisplayedDocument().getUndoStack().pop();

				    	// The first pop above discards the entry the watcher recorded for this
				    	// replacement. This second pop takes the user's own keystroke, which is
				    	// given the full replacement as its new text, so one undo removes both. If
				    	// the replacement is empty (a closing character typed over an existing
				    	// one), the keystroke's entry is dropped altogether.
				    	UndoStack.TextChange change1 = mDocumentsManager.getDisplayedDocument().getUndoStack().pop();
				    	if (!replacementText.equals("")) {
				    		change1.newText = replacementText; //sets the new replaced text for undoing
				    		mDocumentsManager.getDisplayedDocument().getUndoStack().push(change1);
				    	}

				    	// Move the cursor
				    	Selection.setSelection(getText(), finalCursorPosition);
				    	// The replacement above worked out completions with the cursor after the
				    	// added text; work them out again at the cursor's place.
				    	showCodeCompletions();

				    	isAutoIndenting = false;
					}
				});

	    	}
	}


	int mGutterWidth;
	public void updateGutter() {
		if(mShowLineNumbers) {
			if(mDocumentsManager.getDisplayedDocument() != null) {
				int linecount = mDocumentsManager.getDisplayedDocument().getLineCount();
				int lineNumberDigitCount = Integer.toString(linecount).length();

				Layout layout = getLayout();
				if (layout != null) {
					TextPaint paint = getLayout().getPaint();
					if (paint != null) {
						mLineNumberDigitCount = lineNumberDigitCount;
						//Find the widest digit.
						int widestNumber = 0;
						float widestWidth = 0;
						for (int i = 0; i <= 9; i++) {
							float width = paint.measureText(Integer.toString(i));
							if (width > widestWidth) {
								widestNumber = i;
								widestWidth = width;
							}
						}

						StringBuilder nums = new StringBuilder();
						// At least 3 digits wide, so the gutter keeps its width from 1 to 999
						// lines; 1500 lines need 4 copies of the widest digit.
						for (int i = 0; i < (mLineNumberDigitCount >= 3 ? mLineNumberDigitCount: 3); i++) {
							nums.append(Integer.toString(widestNumber));
						}

						mGutterWidth = (int)paint.measureText(nums.toString()); //Padding can't be a float, so need to cast to int for setPadding() later.
						int margin = Utils.dpAsPixels(8);
						// The gutter includes 8dp past the digits; onDraw right-aligns numbers 4dp
						// inside it.
						mGutterWidth += margin;
						margin = Utils.dpAsPixels(8);
						// Text starts a further 8dp past the gutter. Padding is only set when it
						// differs, since setPadding requests a new layout.
						if(getPaddingLeft() != mGutterWidth + margin) {
							setPadding(mGutterWidth + margin, getPaddingTop(), getPaddingRight(), getPaddingBottom());
						}

					}
				}
			}
		} else {
			// Without line numbers, only the plain margin is used.
			if(mIdealMargin != getPaddingLeft()) {
				setPadding(mIdealMargin, getPaddingTop(), getPaddingRight(), getPaddingBottom());
			}
		}
	}

	/**
	 * Shifts the start and end indexes of all spans to the right of "from" by "byHowMuch" positions.
	 *
	 * @param from
	 * @param byHowMuch
	 */
	private void shiftSpans(int from, int byHowMuch) {
		Document document = mDocumentsManager.getDisplayedDocument();

		ArrayList<ContextSpan> cSpans = document.getContextSpans();

		ArrayList<SyntaxHighlightSpan> shSpans = document.getSpans();
		if (shSpans != null) {
			for (int i = 0; i < document.getSpans().size(); i++) {
				SyntaxHighlightSpan span = shSpans.get(i);
				// Positions at or after from, the cursor after the edit, move by the net change.
				if (span.start >= from) {
					span.start += byHowMuch;
				}
				if (span.end >= from) {
					span.end += byHowMuch;
				}

				if (span.start > span.end) {
					document.getSpans().remove(span);
				}
			}
		}

		if (cSpans != null) {
			for (int i = 0; i < cSpans.size(); i++) {
				ContextSpan span = cSpans.get(i);
				if (span.start >= from) {
					span.start += byHowMuch;
				}
				if (span.end >= from) {
					span.end += byHowMuch;
				}
			}
		}

		if (mFindResults != null) {

			for (int i = 0; i < mFindResults.size(); i++) {
				FindEngine.FindResult result = mFindResults.get(i);
				if (from > result.start && from <= result.end) {
					//We're editing inside a findresult - remove it.
					mFindResults.remove(result);
				}

				if (result.start > from) {
					result.start += byHowMuch;
				}

				if (result.end >= from) {
					result.end += byHowMuch;
				}

			}
		}
	}

	int mLineNumberDigitCount = 0;

	@Override
	public void onDraw(Canvas canvas) {

		if (!isInEditMode()) {
			// Backgrounds are painted before super.onDraw so the text lands on top of them. The
			// gutter is painted afterwards so it covers text scrolled under it.
			Layout l = getLayout();
			if (l != null) {
				Document document = mDocumentsManager.getDisplayedDocument();
				if (document != null) {
					// Uses document lines, mapped to layout lines below, so a wrapped line is
					// highlighted in full.
					int currentLineStart = document.getLineForIndex(getSelectionStart());
					int currentLineEnd = document.getLineForIndex(getSelectionEnd());
					if (currentLineStart == currentLineEnd) {//If the user has selected a line, not a range
						int selectedLineStartIndex = document.getIndexForStartOfLine(currentLineStart);
						int selectedLineEndIndex = document.getIndexForEndOfLine(currentLineStart);

						int topVisualLine = l.getLineForOffset(selectedLineStartIndex);
						int bottomVisualLine = l.getLineForOffset(selectedLineEndIndex);

						int left = mGutterWidth;
						int top = l.getLineTop(topVisualLine) + getPaddingTop();
						int right = l.getWidth() + getPaddingLeft() + getPaddingRight();
						int bottom = l.getLineBottom(bottomVisualLine) + getPaddingTop();

						if (mSelectedLinePaint == null) {
							mSelectedLinePaint = new Paint();
						}
						mSelectedLinePaint.setColor(mPreferencesManager.getTheme().getLineHighlight());
						canvas.drawRect(left, top, right, bottom, mSelectedLinePaint);
					}
					// The offsets were found on a background thread and the text may have shrunk
					// since, so they are checked against the current length.
					if(mBraceMatchStart >= 0 && mBraceMatchEnd >= 0 && mBraceMatchStart < getText().length() && mBraceMatchEnd < getText().length()) {

						if (mBracePaint == null) {
							mBracePaint = new Paint();
						}
						mBracePaint.setColor(mPreferencesManager.getTheme().getSelectionColor());
						// 153 of 255, about 60% opacity.
						mBracePaint.setAlpha(153);

						float openLeft = getLayout().getSecondaryHorizontal(mBraceMatchStart) + getPaddingLeft();
						float openTop = getLayout().getLineTop(getLayout().getLineForOffset(mBraceMatchStart)) + getPaddingTop();
						float openRight = getLayout().getPrimaryHorizontal(mBraceMatchStart + 1) + getPaddingLeft();
						float openBottom = getLayout().getLineBottom(getLayout().getLineForOffset(mBraceMatchStart)) + getPaddingTop();
						canvas.drawRect(openLeft, openTop, openRight, openBottom, mBracePaint);

						float closeLeft = getLayout().getSecondaryHorizontal(mBraceMatchEnd) + getPaddingLeft();
						float closeTop = getLayout().getLineTop(getLayout().getLineForOffset(mBraceMatchEnd)) + getPaddingTop();
						float closeRight = getLayout().getPrimaryHorizontal(mBraceMatchEnd + 1) + getPaddingLeft();
						float closeBottom = getLayout().getLineBottom(getLayout().getLineForOffset(mBraceMatchEnd)) + getPaddingTop();
						canvas.drawRect(closeLeft, closeTop, closeRight, closeBottom, mBracePaint);
					}
				}
			}

			super.onDraw(canvas); //The text (spans etc.) begins to be rendered onto the canvas here.

			if (l != null) {
				if (mShowLineNumbers) {

					int prevLineNumber = -1; // Used to see if this line number is the same as the one before it, as we don't need to redraw line numbers if there's more than one line on the same line number
					// Only initialise paints once.
					if (mLineNumberPaint == null) {
						mLineNumberPaint = new Paint();
					}
					if (mLinePaint == null) {
						mLinePaint = new Paint();
					}
					if (mMarkedLineNumberPaint == null) {
						mMarkedLineNumberPaint = new Paint();
					}
					if (mMarkedLineBackgroundPaint == null) {
						mMarkedLineBackgroundPaint = new Paint();
					}
					if (mGutterBackgroundPaint == null) {
						mGutterBackgroundPaint = new Paint();
					}
					mLineNumberPaint.setColor(mPreferencesManager.getTheme().getLineNumberTextColor());
					mLineNumberPaint.setTypeface(getPaint().getTypeface());
					mLineNumberPaint.setTextSize(getPaint().getTextSize());
					mLineNumberPaint.setTextAlign(Paint.Align.RIGHT);
					mLineNumberPaint.setAntiAlias(true);
					mMarkedLineNumberPaint.setColor(mPreferencesManager.getTheme().getLineNumberBookmarkedTextColor());
					mMarkedLineNumberPaint.setTypeface(getPaint().getTypeface());
					mMarkedLineNumberPaint.setTextSize(getPaint().getTextSize());
					mMarkedLineNumberPaint.setTextAlign(Paint.Align.RIGHT);
					mMarkedLineNumberPaint.setAntiAlias(true);
					mMarkedLineBackgroundPaint.setColor(mPreferencesManager.getTheme().getLineNumberBookmarkedBackgroundColor());
					mGutterBackgroundPaint.setColor(mPreferencesManager.getTheme().getLineNumberBackground());

					//Draw the background		
					canvas.drawRect(getScrollX(), getScrollY(), mGutterWidth + getScrollX(), getScrollY() + getHeight(), mGutterBackgroundPaint);

					int x, y, y2;
					int paddingTop = getPaddingTop();
					Layout layout = getLayout();
					int max = getBottomVisibleLine();
					int margin = Utils.dpAsPixels(4);
					x = mGutterWidth - margin + getScrollX(); // Right edge of the line numbers
					int i;
					 
					Document doc = mDocumentsManager.getDisplayedDocument();
					if(doc != null) {
						// Starts two layout lines above the first visible one, as a margin.
						if (getTopVisibleLine() >= 2) {
							i = getTopVisibleLine() - 2;
						} else {
							i = 0;
						}
						for (; i <= max; i++) {
							// Layout lines are visual; several share one document line when
							// wrapping, and only the first gets a number. Numbers shown are
							// 1-based.
							int number = doc.getLineForIndex(getLayout().getLineStart(i));
							if (number != prevLineNumber) { // If the line number of this line is the same as the previous line's line number, then don't redraw the line number
								if(doc.getLinesCollection().getLine(number).getIsBookmarked()) { // Print in a different colour if a bookmark is on this line
									y2 = (layout.getLineBaseline(i) + paddingTop); // Baseline of the line being drawn
									canvas.drawRect(getScrollX(), layout.getLineTop(i) + paddingTop, mGutterWidth + getScrollX(),layout.getLineBottom(i) + paddingTop, mMarkedLineBackgroundPaint);
									canvas.drawText(Integer.toString(number + 1), x, y2, mMarkedLineNumberPaint); // Draw the line number.
								} else { // Normal line number colour
									y = (layout.getLineBaseline(i) + paddingTop); // Baseline of the line being drawn
									canvas.drawText(Integer.toString(number + 1), x, y, mLineNumberPaint); // Draw the line number.
								}
							}
							prevLineNumber = number; // Sets the latest line number as the line number of this line
						}
	
						//Draw the line separating line numbers and text
						mLinePaint.setColor(mLineNumberPaint.getColor()); // Make vertical line match line number colour
						mLinePaint.setAntiAlias(false); // This line gets top to bottom, so if we anti-alias it, it gives it a blur effect. Disable anti-aliasing for this Paint.
						mLinePaint.setStyle(Paint.Style.STROKE);
						int top = getScrollY();//0 when scrolled to the top, positive when scrolled down.
						int bottom = top + getHeight();
						canvas.drawLine(mGutterWidth + getScrollX(), top, mGutterWidth + getScrollX(), bottom, mLinePaint);
					}
				}
			}
		}

	}

	/**
	 * Invalidates the currently visible area of the CodeView.
	 */
	public void invalidateVisibleArea() {
		// invalidate takes content coordinates, so the current scroll offset is added.
		int top = this.getScrollY() + this.getPaddingTop();
		int bottom = this.getScrollY() + this.getPaddingTop() +this. getHeight();
		int left = this.getPaddingLeft();
		int right = this.getWidth();

		invalidate(left, top, right, bottom);
	}


	public int getIdealMargin() {
		return mIdealMargin;
	}




	// FIND AND REPLACE
	private ArrayList<FindEngine.FindResult> mFindResults;

	int mSelectedFindResult = -1;
	public void setFindResults(ArrayList<FindEngine.FindResult> results, boolean scrollToResult) {
		mFindResults = results;

		// Reattaches highlight and find spans for the new results.
		updateSyntaxHighlighting();

		if (scrollToResult) {

			if (mFindResults != null) {
				// Only scrolls when no result is already on screen.
				boolean resultVisible = false;
				for (int i = 0; i < results.size(); i++) {
					FindEngine.FindResult result = results.get(i);
					int topLine = getTopVisibleLine();
					int bottomLine = getBottomVisibleLine();
					if (result != null && getLayout() != null &&
							result.start >= getLayout().getLineStart(topLine) && result.end <= getLayout().getLineEnd(bottomLine)) {
						resultVisible = true;
						break;
					}
				}

				if (!resultVisible) {
					//Scroll to the first find result at or after the cursor.
					int cursor = getSelectionStart();
					int i = 0;
					// First result at or after the cursor, or the last one if all lie before it.
					// Cursor 50 with results at 10, 40 and 60 picks index 2.
					while (i + 1 < results.size() && results.get(i).start < cursor) {
						i += 1;
					}

					scrollToFindResult(i);
				}

			}

			//adds a find results to the screen
			invalidateVisibleArea();
		}
	}

	public void gotoNextFindResult() {
		if (mFindResults != null) {
			if (mFindResults.size() != 0) {

				if (mSelectedFindResult == -1) {
					//If no find result is selected,
					//find the first one after the top of the screen
					int topLineStartIndex = getLayout().getLineStart(getTopVisibleLine());
					for (int i = 0; i < mFindResults.size(); i++) {
						FindEngine.FindResult result = mFindResults.get(i);
						if (result.start > topLineStartIndex) {
							mSelectedFindResult = i;
							break;
						}
					}
					// Every result lies above the top line, so start from the first.
					if (mSelectedFindResult < 0) {
						mSelectedFindResult = 0;
					}
				}
				else {
					//User has already viewed a selected find result,
					//select the next one.
					if (mSelectedFindResult >= mFindResults.size() - 1) {
						mSelectedFindResult = 0;
					} else {
						mSelectedFindResult++;
					}
				}

				//lastly, set the selected index
				FindEngine.FindResult result = mFindResults.get(mSelectedFindResult);
				scrollToFindResult(mSelectedFindResult);
				requestFocus();
				setSelection(result.start, result.end);

				invalidateVisibleArea();
			}
		}

	}


	public void gotoPreviousFindResult() {
		if (mFindResults != null) {
			if (mFindResults.size() != 0) {

				if (mSelectedFindResult == -1) {
					//If no find result is selected,
					//find the first one after the top of the screen
					int topLineStartIndex = getLayout().getLineStart(getTopVisibleLine());
					for (int i = 0; i < mFindResults.size(); i++) {
						FindEngine.FindResult result = mFindResults.get(i);
						if (result.start > topLineStartIndex) {
							mSelectedFindResult = i;
							break;
						}
					}
					if (mSelectedFindResult < 0) {
						mSelectedFindResult = 0;
					}
				}
				else {
					//User has already viewed a selected find result,
					//select the previous one.
					if (mSelectedFindResult == 0) {
						mSelectedFindResult = mFindResults.size() - 1;
					} else {
						mSelectedFindResult--;
					}
				}

				//lastly, set the selected index
				FindEngine.FindResult result = mFindResults.get(mSelectedFindResult);
				scrollToFindResult(mSelectedFindResult);
				setSelection(result.start, result.end);

				invalidateVisibleArea();
			}
		}
	}

	public void replaceFindResult(String newText) {
		if (mFindResults != null) {
			if (mSelectedFindResult == -1) {
				gotoNextFindResult();
			}
			replaceFindResult(mSelectedFindResult, newText);
		}
	}

	public void replaceAllFindResults(String newText) {
		if (mFindResults != null) {

			final int selStart = getSelectionStart();
			final int selEnd = getSelectionEnd();

			StringBuilder builder = new StringBuilder(getText());
			// Replaced from last to first, so the offsets of earlier results stay valid.
			for (int i = mFindResults.size() - 1; i >= 0; i--) {
				FindEngine.FindResult result = mFindResults.get(i);

				builder.replace(result.start, result.end, newText);
			}

			setText(builder.toString());

			//Restore the previous selection.
			CodeView.this.post(new Runnable() {
				@Override
				public void run() {
					setSelection(selStart, selEnd);
				}
			});

		}
	}


	public void replaceFindResult(int resultIndex, String newText) {
		if (mFindResults != null) {
			if (resultIndex < mFindResults.size()) {
				if (resultIndex == -1) {
					Log.w(TAG, "User tried to replace a find result, but was unable to because resultIndex == -1");
				} else {

					FindEngine.FindResult result = mFindResults.get(resultIndex);

					//If the selected find result index is >= the index of the find result that was replaced,
					//move the selected find result index back by one index.
					if (mSelectedFindResult >= resultIndex) {
						mSelectedFindResult--;
					}

					//remove the find result that is replaced, before the replace, whose text watcher
					//may search again and set new results.
					mFindResults.remove(result);

					getText().replace(result.start, result.end, newText);
				}
			}
		}
	}

	public void scrollToFindResult(int index) {
		if (mFindResults.size() != 0 && index >= 0 && index < mFindResults.size()) {
			FindEngine.FindResult result = mFindResults.get(index);

			//If the FindResult isn't already visibile, scroll so that
			//it is at the top of the screen.
			int topLine = getTopVisibleLine();
			int bottomLine = getBottomVisibleLine();
			if (result.start < getLayout().getLineStart(topLine) || result.end > getLayout().getLineEnd(bottomLine)) {

				int scrollToY = getLayout().getLineTop(getLayout().getLineForOffset(result.start));

				// The largest scroll that still fills the view; the target is clamped to it.
				int maxScrollY = getLayout().getHeight() - getHeight() + getPaddingBottom() + getPaddingTop();
				if (scrollToY > maxScrollY) {
					scrollToY = maxScrollY;
				}

				int scrollToX = getScrollX();
				// With word wrap on there is no horizontal scrolling.
				if (!mWordWrapEnabled) {
					scrollToX = (int) getLayout().getPrimaryHorizontal(result.start);
				}

				scrollTo(scrollToX, scrollToY);

				invalidateVisibleArea();
			}
		}
	}

	public void clearFindResults() {
		mFindResults = null;

		// Also removes the spans that updateSyntaxHighlighting attached to the Editable.
		FindEngine.FindResult[] spans = getText().getSpans(0, getText().length(), FindEngine.FindResult.class);
		for (int i = 0; i < spans.length; i++) {
			FindEngine.FindResult span = spans[i];
			getText().removeSpan(span);
		}

		int top = this.getScrollY() + this.getPaddingTop();
		int bottom = this.getScrollY() + this.getPaddingTop() +this. getHeight();
		int left = this.getPaddingLeft();
		int right = this.getWidth();
		mSelectedFindResult = -1;
		invalidate(left, top, right, bottom);
	}


	/**
	 * Comments out the current line, or the selected range if it spans several lines.
	 */
	public void commentOutLine() {
		Document d = mDocumentsManager.getDisplayedDocument();
		int startLine = d.getLineForIndex(getSelectionStart());
		int endLine = d.getLineForIndex(getSelectionEnd());

		// The selection ends can be in either order.
		if (startLine > endLine) {
			int temp = startLine;
			startLine = endLine;
			endLine = temp;
		}

		if (startLine == endLine) {
			commentOutLine(startLine);
		} else {
			commentOutRange();
		}
	}

	public void commentOutLine(int line) {
		Document d = mDocumentsManager.getDisplayedDocument();
		Language lang = d.getLanguage();

		int start = d.getIndexForStartOfLine(line);
		int end = d.getIndexForEndOfLine(line);

		if (start >= 0 && end >= 0) {
			//Split the line into its indentation and its text.
			StringBuilder indent = new StringBuilder();
			StringBuilder text = new StringBuilder();
			int i;
			// Leading whitespace stays before the marker, so "    foo();" with "//" becomes "
			// // foo();".
			for (i = start; i < end && Character.isWhitespace(getText().charAt(i)); i++) {
				indent.append(getText().charAt(i));
			}
			for (; i < end; i++) {
				text.append(getText().charAt(i));
			}

			String lineComment = lang.getLineComment();
			String blockStart = lang.getBlockCommentStart();
			String blockEnd = lang.getBlockCommentEnd();

			// Line comments are preferred here; block comments wrap the text only when the
			// language has no line comment.
			if (lineComment != null) {
				String result = indent + lineComment + " " + text;
				getText().replace(start, end, result);
				return;
			}

			if (blockStart != null && blockEnd != null) {
				String result = indent + blockStart + " " + text + " " + blockEnd;
				getText().replace(start, end, result);
			}
		}
	}

	public void commentOutRange() {
		int start = getSelectionStart();
		int end = getSelectionEnd();
		// The selection ends can be in either order.
		if (start > end) {
			int temp = start;
			start = end;
			end = temp;
		}
		Document d = mDocumentsManager.getDisplayedDocument();
		Language lang = d.getLanguage();

		//Prefer block comments, fall back to line comments.
		boolean useLineComments = false;
		if (lang.getBlockCommentStart() == null || lang.getBlockCommentEnd() == null) {
			if (lang.getLineComment() == null) {
				return;
			}
			useLineComments = true;
		}

		if (useLineComments) {
			// The first line is marked at the selection start itself; later lines are commented
			// after their indentation.
			getText().insert(start, lang.getLineComment());

			int firstLine = d.getLineForIndex(start);
			firstLine++;
			int lastLine = d.getLineForIndex(end);
			for (int i = firstLine; i <= lastLine && i < d.getLineCount(); i++) {
				commentOutLine(i);
			}
		} else {
			CharSequence content = getText().subSequence(start, end);
			// Block markers wrap the selection with no added spaces, unlike commentOutLine.
			String result = lang.getBlockCommentStart() + content + lang.getBlockCommentEnd();
			getText().replace(start, end, result);
		}
	}


	/**
	 * Finds the position of the end of the text in the line that cursor is in and sets the cursor there (for short-key "end")
	 */
	public void gotoLineEnd() {
		Document d = mDocumentsManager.getDisplayedDocument();

		int line = d.getLineForIndex(getSelectionStart());

		int pos;
		if (line + 1 >= d.getLineCount()){
			pos = getText().length(); //If the last line, go to the end of the text
		} else {
			pos = d.getLinesCollection().getIndexForLine(line + 1) - 1;
		}
		setSelection(pos); // Change the position of the cursor to the end of the current line (-1 is needed or the cursor drops to the start of the next line)
	}

	/**
	 * Finds the position of the start of the line that cursor is in and sets the cursor there (for short-key "home")
	 */
	public void gotoLineStart() {
		Document d = mDocumentsManager.getDisplayedDocument();

		int line = d.getLineForIndex(getSelectionStart());

		int pos;
		if (line == 0){
			pos = 0; //If the first line, go to the beginning.
		} else {
			pos = d.getLinesCollection().getIndexForLine(line);
		}
		setSelection(pos); // Change the position of the cursor to the start of the current line

	}

	/**
	 * Word characters are letters, digits and '_'. On a word character the cursor moves to the end
	 * of that word; otherwise it moves to the start of the next word.
	 */
	public void gotoCurrentWordEnd() {
		if (getSelectionStart() != getText().length()) {
			char currentChar = getText().charAt(getSelectionStart());
			boolean isLetterOrUnderscore = false;
			if (Character.isLetterOrDigit(currentChar) || currentChar == '_') {
				isLetterOrUnderscore = true;
			}
			if (isLetterOrUnderscore) {
				int i = getSelectionStart();
				for(; i < getText().length(); i++) {
					char c = getText().charAt(i);
					if (!Character.isLetterOrDigit(c) && c != '_') {
						break;
					}
				}
				setSelection(i);
			} else {
				//the start character isn't an alpha char, so keep going until one is found.
				int i = getSelectionStart();
				for(; i < getText().length(); i++) {
					char c = getText().charAt(i);
					if (Character.isLetterOrDigit(c) || c == '_') {
						break;
					}
				}
				setSelection(i);

			}
		}
	}

	/**
	 * The mirror of gotoCurrentWordEnd, looking at the character before the cursor.
	 */
	public void gotoCurrentWordStart() {
		if (getSelectionStart() != 0) {
			char currentChar = getText().charAt(getSelectionStart() - 1);
			boolean isLetterOrUnderscore = false;
			if (Character.isLetterOrDigit(currentChar) || currentChar == '_') {
				isLetterOrUnderscore = true;
			}
			if (isLetterOrUnderscore) {
				int i = getSelectionStart();
				for(; i > 0; i--) {
					char c = getText().charAt(i-1);
					if (!Character.isLetterOrDigit(c) && c != '_') {
						break;
					}
				}
				setSelection(i);
			}
			else {
				//the start character isn't an alpha char, so keep going until one is found.
				int i = getSelectionStart();
				for(; i > 0; i--) {
					char c = getText().charAt(i-1);
					if (Character.isLetterOrDigit(c) || c == '_') {
						break;
					}
				}
				setSelection(i);

			}
		}
	}

	/**
	 * Gets the indentation for the line containing the text at offset.
	 */
	public String getIndentationForOffset(int offset) {
		int line = mDocumentsManager.getDisplayedDocument().getLinesCollection().getLineForIndex(offset);

		return getIndentationForLine(line);
	}

	public String getIndentationForLine(int line) {
		LineObject l = mDocumentsManager.getDisplayedDocument().getLinesCollection().getLine(line);

		if (l != null) {
			int start = l.getStart();

			int i = start;
			while (i < getText().length()) {
				//stop at the first non-whitespace character or at the end of the line
				if (!Character.isWhitespace(getText().charAt(i)) || (getText().charAt(i) == '\n')) {
					break;
				}
				i++;
			}


			// Empty when the line starts with text.
			return getText().subSequence(start, i).toString();
		}
		return "";
	}

	public String getIndentationForCurrentLine() {
		int line = getSelectionLine();
		return getIndentationForLine(line);
	}


	/**********************************
	 * Normal Editing Methods
	 *********************************
	 */

	public int getSelectionLine() {
		// -1 when there is no cursor or no layout yet.
		int line = -1;

		int selectionStart = getSelectionStart();

		if (selectionStart != -1) {

			if(getLayout() != null) {
				Document d = mDocumentsManager.getDisplayedDocument();

				line = d.getLineForIndex(selectionStart);
			}
		}

		return line;
	}




	/**
	 * Used to undo actions. Uses undostack
	 * @return whether a change was undone
	 */
	public boolean undo() {
		boolean operationSuccessful = true;

		if(this.mDocumentsManager.getDisplayedDocument() != null) {
			final UndoStack.TextChange change = this.mDocumentsManager.getDisplayedDocument().getUndoStack().pop();

			if (change != null) {
				// A negative start marks an unusable entry: the whole undo stack is cleared and a
				// toast is shown.
				if(change.start >= 0) {
					// Keeps the watcher from recording the undo itself as a new edit.
					isDoingUndoRedo = true;

					if(change.start < 0) {
						change.start = 0;
					}
					if(change.start > getText().length()) {
						change.start = getText().length();
					}

					// The change's new text occupies start..start + newText length. That range is
					// clamped to the text before the old text is put back.
					int end = change.start + change.newText.length();

					if(end < 0) {
						end = 0;
					}
					if(end > getText().length()) {
						end = getText().length();
					}

					getText().replace(change.start, end, change.oldText);

					//orientation
					Selection.setSelection(getText(), change.start + change.oldText.length());
					
					//pushes the action back to the other stack, so that it can be redone.
					mDocumentsManager.getDisplayedDocument().getRedoStack().push(change);
					
					//notify the listeners of enabledness.
					if(mUndoRedoEnabledListener != null) {
						mUndoRedoEnabledListener.onUndoEnabledChanged(this.mDocumentsManager.getDisplayedDocument().getUndoStack().canUndo());
						mUndoRedoEnabledListener.onRedoEnabledChanged(this.mDocumentsManager.getDisplayedDocument().getRedoStack().canUndo());
					}
					isDoingUndoRedo = false;
					
				} else {
					showToast(R.string.editor_error_unknown);
					mDocumentsManager.getDisplayedDocument().getUndoStack().clear();
					operationSuccessful = false;
				}
			} else {
				showToast(R.string.editor_nothing_to_undo);
				operationSuccessful = false;
			}
		} else {
			operationSuccessful = false;
		}

		return operationSuccessful;
	}

	/**
	 * Used to redo actions. Uses redostack
	 * @return whether a change was redone
	 */
	public boolean redo() {
		boolean operationSuccessful = true;

		if(this.mDocumentsManager.getDisplayedDocument() != null) {
			final UndoStack.TextChange change = this.mDocumentsManager.getDisplayedDocument().getRedoStack().pop();

			if (change != null) {
				if(change.start >= 0) {
					isDoingUndoRedo = true;
					// The inverse of undo: the old text at start is replaced by the new text.
					getText().replace(change.start, change.start + change.oldText.length(), change.newText);
					
					//orientation
					Selection.setSelection(getText(), change.start + change.newText.length());
					
					//pushes the action back to the other stack, so that it can be undone.
					mDocumentsManager.getDisplayedDocument().getUndoStack().push(change);
					
					//notify the listeners of enabledness.
					if(mUndoRedoEnabledListener != null) {
						mUndoRedoEnabledListener.onUndoEnabledChanged(this.mDocumentsManager.getDisplayedDocument().getUndoStack().canUndo());
						mUndoRedoEnabledListener.onRedoEnabledChanged(this.mDocumentsManager.getDisplayedDocument().getRedoStack().canUndo());
					}
					
					isDoingUndoRedo = false;
					
					
				} else {
					showToast(R.string.editor_error_unknown);
					mDocumentsManager.getDisplayedDocument().getUndoStack().clear();
					operationSuccessful = false;
				}
			} else {
				showToast(R.string.editor_nothing_to_redo);
				operationSuccessful = false;
			}
		} else {
			operationSuccessful = false;
		}

		return operationSuccessful;
	}

	/**
	 * Used to clear the undos/redos in the CodeView.
	 */
	public void clearUndoRedoHistory(){
		if(this.mDocumentsManager.getDisplayedDocument() != null) {
			mDocumentsManager.getDisplayedDocument().getUndoStack().removeAll();
			mDocumentsManager.getDisplayedDocument().getRedoStack().removeAll();
			
			//notify the listeners of enabledness.
			if(mUndoRedoEnabledListener != null) {
				mUndoRedoEnabledListener.onUndoEnabledChanged(false);
				mUndoRedoEnabledListener.onRedoEnabledChanged(false);
			}
		}
	}

	public void updateUndoRedoOnTextChanged(CharSequence s, int start, int before, int count) {
		// No entry is recorded for edits made by undo or redo themselves, during document
		// switches, or while highlighting.
		if (initializationComplete && !isSyntaxHighlighting && !isSwitchingDocuments && !isDoingUndoRedo
				&& mDocumentsManager.getDisplayedDocument() != null && mUpdateUndoRedo_LastChange != null) {
			//Very large changes aren't recorded, the history is cleared instead.
			if (count < 614400) {
				mUpdateUndoRedo_LastChange.newText = s.subSequence(start, start + count).toString();
				// Only completes the record taken before the change at the same start, and only
				// when something actually changed. A newly recorded entry clears the redo stack.
				if (start == mUpdateUndoRedo_LastChange.start && (mUpdateUndoRedo_LastChange.oldText.length() > 0
						|| mUpdateUndoRedo_LastChange.newText.length() > 0)
						&& !mUpdateUndoRedo_LastChange.oldText.equals(mUpdateUndoRedo_LastChange.newText)) {
					mDocumentsManager.getDisplayedDocument().getUndoStack().push(mUpdateUndoRedo_LastChange);
					mDocumentsManager.getDisplayedDocument().getRedoStack().removeAll();
				}
			} else {
				mDocumentsManager.getDisplayedDocument().getUndoStack().removeAll();
				mDocumentsManager.getDisplayedDocument().getRedoStack().removeAll();
			}
			// Each before-record is used at most once.
			mUpdateUndoRedo_LastChange = null;
		}
	}

	public void updateUndoRedoBeforeTextChanged(CharSequence s, int start, int count, int after) {
		if (initializationComplete && !isSyntaxHighlighting && !isSwitchingDocuments && !isDoingUndoRedo
				&& mDocumentsManager.getDisplayedDocument() != null) {
			if (count < 614400) {
				// Completed with the new text in updateUndoRedoOnTextChanged.
				mUpdateUndoRedo_LastChange = new UndoStack.TextChange();
				mUpdateUndoRedo_LastChange.oldText = s.subSequence(start, start + count).toString();
				mUpdateUndoRedo_LastChange.start = start;
			} else {
				mDocumentsManager.getDisplayedDocument().getUndoStack().removeAll();
				mDocumentsManager.getDisplayedDocument().getRedoStack().removeAll();
				mUpdateUndoRedo_LastChange = null;
			}
		}
	}

	public void updateUndoRedoAfterTextChanged(Editable s) {
		//notify the listeners of enabledness.
		if (mUndoRedoEnabledListener != null && mDocumentsManager.getDisplayedDocument() != null) {
			mUndoRedoEnabledListener.onUndoEnabledChanged(mDocumentsManager.getDisplayedDocument().getUndoStack().canUndo());
			mUndoRedoEnabledListener.onRedoEnabledChanged(mDocumentsManager.getDisplayedDocument().getRedoStack().canUndo());
		}
	}
	
	

	public Editable getSelectedEditable() {
		Editable selection;
		if (getSelectionEnd() > getSelectionStart()) {
			selection = (Editable) getText().subSequence(getSelectionStart(), getSelectionEnd());
		} else {
			selection = (Editable) getText().subSequence(getSelectionEnd(), getSelectionStart());
		}

		return selection;
	}

	/**
	 * Cuts selected range of text into the clipboard.
	 */
	public void cut() {
		Editable copy = getSelectedEditable();
		if(copy != null) {
			if (!copy.toString().equals("")) {
				ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(copy);

				// The selection ends can be reversed, so the lower one is used as start.
				if(getSelectionEnd() > getSelectionStart()) {
					getText().replace(getSelectionStart(), getSelectionEnd(), "");
				} else {
					getText().replace(getSelectionEnd(), getSelectionStart(), "");
				}
			} else {
				showToast(R.string.editor_nothing_to_cut);
			}
		} else {
			showToast(R.string.editor_nothing_to_cut);
		}
	}

	/**
	 * Copies selected range of text into the clipboard.
	 */
	public void copy() {
		Editable copy = getSelectedEditable();
		if(copy != null) {
			if(!copy.toString().equals("")) {
				ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(copy);
			} else {
				showToast(R.string.editor_nothing_to_copy);
			}
		} else {
			showToast(R.string.editor_nothing_to_copy);
		}
	}

	/**
	 * Pastes content from the clipboard into the CodeView.
	 */
	public void paste() {
		ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		if (clipboard.getText() == null || clipboard.getText() == "") {
			showToast(R.string.editor_nothing_to_paste);
		}
		if (clipboard.hasText()) {

			if (getSelectionEnd() > getSelectionStart()) {
				getText().replace(getSelectionStart(), getSelectionEnd(), clipboard.getText());
			} else {
				getText().replace(getSelectionEnd(), getSelectionStart(), clipboard.getText());
			}

		}
	}

	/**
	 * Shows a toast with a longer duration.
	 *
	 * @param stringId
	 */
	public void showToast(final int stringId) {
		Toast.makeText(getContext(), stringId, Toast.LENGTH_LONG).show();
	}


	/**
	 * Replaces selected text with str, or inserts the string at the cursor
	 * position if there's no selection.
	 *
	 * @param str The string to replace the current selection with, or the
	 *        string to insert at the current cursor position if there's no
	 *        selection.
	 */
	public void replaceSelection(String str) {

		if (getSelectionStart() == -1) {
			//no cursor: insert str at the start
			getText().insert(0, str);
			return;
		}

		//if there is a range of text selected
		if (getSelectionStart() < getSelectionEnd()) {
			getText().replace(getSelectionStart(), getSelectionEnd(), str);
		}
		else {
			getText().replace(getSelectionEnd(), getSelectionStart(), str);
		}

	}
    
	// Whether Syntax highlighting is enabled or not.
	public void useSytaxHighlightingEnabled(boolean whether) {
		if(whether == true) {
			syntaxHighlightingEnabled = true;
		}
		else {
			syntaxHighlightingEnabled = false;
		}
	}
	
	public boolean getSytnaxHighlightingEnabled() {
		return syntaxHighlightingEnabled;
	}
	
	// Whether AutoComplete is enabled or not.
	public void setAutoCompleteEnabled(boolean whether) {
		if(whether == true) {
			autoCompletionEnabled = true;
		}
		else {
			autoCompletionEnabled = false;
		}
	}
	
	public boolean getAutoCompleteEnabled() {
		return autoCompletionEnabled;
	}
	
	public boolean isCurrentDocumentSaved() {
		if(mDocumentsManager.getDisplayedDocument() != null) {
			return mDocumentsManager.getDisplayedDocument().getIsSaved();
		}
		return true;
	}
	
	public boolean isSyntaxHighlighting() {
		return isSyntaxHighlighting;
	}


	private UndoRedoEnabledListener mUndoRedoEnabledListener;
	public void setUndoRedoEnabledChangedListener(UndoRedoEnabledListener undoRedoListener) {
		this.mUndoRedoEnabledListener = undoRedoListener;
	}
	public static interface UndoRedoEnabledListener {
		public void onUndoEnabledChanged(boolean enabled);
		public void onRedoEnabledChanged(boolean enabled);
	}

	/***********************************
	 * Keyboard-shortcut handling
	 **********************************/

	private ShortcutListener mShortcutListener;
	public static interface ShortcutListener {
		public void onKeyShortcut(String action);
	}
	public void setOnShortcutListener(ShortcutListener listener) {
		mShortcutListener = listener;
	}

	boolean isHandlingShortcut = false;
	boolean mTabWithShift = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		boolean ctrl = false;
		boolean shift = false;
		boolean alt = false;

		boolean apiSupportsControlKeys = Utils.apiSupportsControlKeys();
		if (mCtrlPressed || (apiSupportsControlKeys ? event.isCtrlPressed() : false)) {
			ctrl = true;
		}
		if (mShiftPressed || (apiSupportsControlKeys ? event.isShiftPressed() : false)) {
			shift = true;
		}
		if (mAltPressed || (apiSupportsControlKeys ? event.isAltPressed() : false)) {
			alt = true;
		}

		if (ctrl || (shift && (ctrl || alt)) || alt ) {
			KeyEvent charEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
			// Bindings are stored by the key's character. Arrow keys have none, so they are mapped
			// to arrow symbols.
			char key = (char) charEvent.getUnicodeChar();

			if(keyCode == KeyEvent.KEYCODE_TAB) {
				key = '\t';
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
				key = '←';
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
				key = '→';
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_UP) {
				key = '↑';
			} else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
				key = '↓';
			}

			// Keys with no character and no mapping are ignored.
			if(key != 0) {
				handleShortcut(ctrl, shift, alt, key);
			}
		} else {

			if(keyCode == KeyEvent.KEYCODE_TAB) {
				// Goes through the text watcher, which handles the tab according to the mode and
				// preferences. A held Shift makes it unindent a selection.
				mTabWithShift = shift;
				replaceSelection("\t");
				mTabWithShift = false;
			} else if (CodeCompletionService.isShowing() &&
				   (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
				result = CodeCompletionService.onKeyDown(keyCode, event);
			} else {
				CodeCompletionService.hide(this);

				//cancel pressing left or right at the start and end of the text.
				if ((keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && getSelectionStart() == getText().length()) ||
					(keyCode == KeyEvent.KEYCODE_DPAD_LEFT  && getSelectionStart() == 0)) {
					// Returns true without moving, so the event counts as handled.
					return result;
				}

				//cancel pressing up or down on the first and last lines.
				if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
					// Layout lines, so wrapped lines count separately.
					int line = getLayout().getLineForOffset(getSelectionStart());
					if (line == 0) {
						return result;
					}
				}
				if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
					int line = getLayout().getLineForOffset(getSelectionStart());
					if (line == getLineCount() - 1) {
						return result;
					}
				}

				// let the EditText do it's magic
				result = super.onKeyDown(keyCode, event);

			}

		}

		return result;
	}

	boolean mCtrlPressed = false;
	public void toggleCtrl() {
		mCtrlPressed = !mCtrlPressed;
	}

	boolean mShiftPressed = false;
	public void toggleShift() {
		mShiftPressed = !mShiftPressed;
	}

	boolean mAltPressed = false;
	public void toggleAlt() {
		mAltPressed = !mAltPressed;
	}




	/**
	 * Mirrored into the document so refresh can restore snippet mode after a switch.
	 */
	private void setMode(int mode) {
		mMode = mode;

		if (mMode == MODE_SNIPPET) {
			mDocumentsManager.getDisplayedDocument().setIsInSnippetMode(true);
		} else {
			mDocumentsManager.getDisplayedDocument().setIsInSnippetMode(false);
		}
	}




	public void indentSelection() {
		Document document = mDocumentsManager.getDisplayedDocument();
		int selStart = getSelectionStart();
		int selEnd = getSelectionEnd();

		int topLine;
		int bottomLine;

		if (getSelectionStart() < getSelectionEnd()) {
			topLine = document.getLineForIndex(getSelectionStart());
			bottomLine = document.getLineForIndex(getSelectionEnd());
		} else {
			topLine = document.getLineForIndex(getSelectionEnd());
			bottomLine = document.getLineForIndex(getSelectionStart());
		}

		for (int i = topLine; i <= bottomLine; i++) {
			int offset = document.getIndexForStartOfLine(i);

			String indent = mPreferencesManager.getUserSpecifiedTab();

			//Keep the selection over the same text.
			if (i == topLine) {
				// The selection start only moves for the indent on its own line; the end moves for
				// every line. Three lines with a 4-character tab move the end by 12.
				selStart += indent.length();
			}
			selEnd += indent.length();

			getText().insert(offset, indent);
		}

		setSelection(selStart, selEnd);
	}

	public void unindentSelection() {
		Document document = mDocumentsManager.getDisplayedDocument();

		int topLine;
		int bottomLine;

		if (getSelectionStart() < getSelectionEnd()) {
			topLine = document.getLineForIndex(getSelectionStart());
			bottomLine = document.getLineForIndex(getSelectionEnd());
		} else {
			topLine = document.getLineForIndex(getSelectionEnd());
			bottomLine = document.getLineForIndex(getSelectionStart());
		}

		//Check if text uses tabs or spaces and find the width of the tab if it uses spaces.

		int tabWidth = 3;
		if (mPreferencesManager.getUseSpaces()) {
			tabWidth = mPreferencesManager.getSpacesCount();
		}

		// For each line, leading whitespace is removed, stopping at non-whitespace or the newline.
		// A tab is removed and then ends the removal.
		for (int line = topLine; line <= bottomLine; line++) {
			int start = document.getLinesCollection().getLine(line).getStart();
			int end = start;

			for (int i = start; end < start + tabWidth && i < getText().length(); i++) {
				char c = getText().charAt(i);

				if (!Character.isWhitespace(c) || c == '\n') {
					break;
				} else if (c == '\t') {
					end++;
					break;
				} else {
					//advance to the next character
					end++;
				}
			}

			getText().replace(start, end, "");

		}
	}

	int mTopDirtyLine = 0;
	int mBottomDirtyLine = 0;
	public void syntaxHighlight() {
		if (mPreferencesManager.getSyntaxHighlightingEnabled()) {

			// A running styler is stopped before a new run starts.
			cancelSyntaxHighlight();

			Document d = mDocumentsManager.getDisplayedDocument();
			if (d != null) {
				Log.d(TAG, "Running styler for " + d.getFileName());
				d.getLanguage().runStyler();
			}

		}
	}

	public void cancelSyntaxHighlight() {
		Document d = mDocumentsManager.getDisplayedDocument();
		if (d != null) {
			d.getLanguage().cancelStyler();
		}
	}


	private ArrayList<OnSyntaxHighlightUpdateListener> mOnSyntaxHighlightUpdateListeners;
	public void onDocumentSpansUpdated() {
		updateSyntaxHighlighting();
	}

	public void addOnSyntaxHighlightUpdateListener(OnSyntaxHighlightUpdateListener listener) {
		// The list is created on first use; null listeners are ignored.
		if (mOnSyntaxHighlightUpdateListeners == null && listener != null) {
			mOnSyntaxHighlightUpdateListeners = new ArrayList<OnSyntaxHighlightUpdateListener>();
		}

		if( listener != null ) {
			mOnSyntaxHighlightUpdateListeners.add(listener);
		}
	}


	public ArrayList<ContextSpan> getContextSpans() {
		return mDocumentsManager.getDisplayedDocument() != null ? mDocumentsManager.getDisplayedDocument().getContextSpans() : null;
	}

	public void updateSyntaxHighlighting() {
		if (getLayout() != null) {
			int lineHeight = getLineHeight();
			if (lineHeight != 0) {
				if (mDocumentsManager.getDisplayedDocument() != null) {
					List<SyntaxHighlightSpan> spanarray = mDocumentsManager.getDisplayedDocument().getSpans();
					// All highlight spans are removed first; only those overlapping the
					// visible window are attached again.
					SyntaxHighlightSpan[] spans = getText().getSpans(0, getText().length(), SyntaxHighlightSpan.class);
					for(int i = 0; i < spans.length; i++) {
						SyntaxHighlightSpan span = spans[i];
						getText().removeSpan(span);
					}

					if (spanarray != null || mFindResults != null) {
							if( mPreferencesManager.getSyntaxHighlightingEnabled() || mFindResults != null ) {
								//Only highlight the visible lines, plus 10 lines either side.
								int topLine = (getScrollY() / lineHeight);
								int bottomLine = ((getScrollY() + getHeight()) / lineHeight) + 1;

								topLine -= 10;
								bottomLine += 10;

								if (topLine < 0) {
									topLine =0;
								}
								if (bottomLine > getLayout().getLineCount()) {
									bottomLine = getLayout().getLineCount();
								}
								if (topLine > getLayout().getLineCount()) {
									topLine  = getLayout().getLineCount();
								}

								if (bottomLine >= 0 && topLine >= 0) {
									// onScrollChanged highlights again once the view scrolls
									// outside these lines.
									mTopDirtyLine = topLine;
									mBottomDirtyLine = bottomLine;

									int topLineOffset;
									if(topLine >= 0 || topLine >= getLineCount()) {
										topLineOffset = getLayout().getLineStart(topLine);
									} else {
										topLineOffset = 0;
									}

									int bottomLineOffset;
									if(bottomLine < getLineCount()) {
										bottomLineOffset = getLayout().getLineStart(bottomLine);
									} else {
										bottomLineOffset = getLayout().getLineStart(getLineCount());
									}

									int spanStart;
									int spanEnd;

									// Find results are shown also without syntax spans.
									for(int i = 0; spanarray != null && mPreferencesManager.getSyntaxHighlightingEnabled() && i < spanarray.size(); i++) {
										SyntaxHighlightSpan span = spanarray.get(i);

										if (span.start >= 0 && span.end <= getText().length() && span.start <= span.end) {
											if (  (span.start >= topLineOffset && span.start <= bottomLineOffset) ||
												  (span.start <= bottomLineOffset && span.end >= topLineOffset) ) {

												isSyntaxHighlighting = true;

												// Spans are clipped to the window, so a long span is
												// only attached over the window part.
												spanStart = span.start < topLineOffset ? topLineOffset : span.start;
												spanEnd = span.end > bottomLineOffset ? bottomLineOffset : span.end;

												getText().setSpan(span, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
												isSyntaxHighlighting = false;
											}
										}
									}

									if (mFindResults != null) {
										FindEngine.FindResult[] fSpans = getText().getSpans(0, getText().length(), FindEngine.FindResult.class);
										for(int i = 0; i < fSpans.length; i++) {
											FindEngine.FindResult span = fSpans[i];
											getText().removeSpan(span);
										}

										for (int i = 0; i < mFindResults.size(); i++) {
											FindEngine.FindResult span = mFindResults.get(i);

											if (span.start >= 0 && span.end <= getText().length() && span.start <= span.end) {
												if (  (span.start >= topLineOffset && span.start <= bottomLineOffset) ||
													  (span.start <= bottomLineOffset && span.end >= topLineOffset) ) {
													spanStart = span.start < topLineOffset ? topLineOffset : span.start;
													spanEnd = span.end > bottomLineOffset ? bottomLineOffset : span.end;

													getText().setSpan(span, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
												}
											}
										}
									}

									// Redraw once the spans are in place.
									post( new Runnable() {
										public void run() {
											invalidateVisibleArea();
										}
									});


								}
							}
					} else {
						Log.d("CodeView.updateSyntaxHighlighting()", "Failed to update syntax highlighting as getDisplayedDocument().getSpans() returned null or had size 0");
					}
				} else {
					Log.d("CodeView.updateSyntaxHighlighting()", "Failed to update syntax highlighting as getDisplayedDocument() returned null");
				}

			}
		} else {
			Log.d("CodeView.updateSyntaxHighlighting()", "Failed to update syntax highlighting as getLayout() returned null during updateSyntaxHighlighting()");
		}
	}

	public void refreshTheme() {
		if (mPreferencesManager.getTheme() != null) {
			setBackgroundColor(mPreferencesManager.getTheme().getCodeViewBackgroundColor());
			setTextColor(mPreferencesManager.getTheme().getNormalTextStyle().getColor());
			setHighlightColor(mPreferencesManager.getTheme().getSelectionColor());
			syntaxHighlight();
		} else {
			Log.e(TAG, "getTheme() returned null");
		}
	}

	public void addOnScrollChangedListener(OnScrollChangedListener listener) {
		//Is never null, so no need to check
		OnScrollChangedListener[] newListener = new OnScrollChangedListener[mScrollChangedListeners.length + 1];
		//Copy the current onScrollChangedListeners
		int len = mScrollChangedListeners.length;
		for(int i = 0; i < len; i++) {
			newListener[i] = mScrollChangedListeners[i];
		}
		//add this one to the end of the newListener list
		newListener[newListener.length -1] = listener;

		mScrollChangedListeners = newListener;
	}


	public int getTopVisibleLine() {
		int lineHeight = getLineHeight();
		int line;

		if (lineHeight == 0) {
			line =  0;
		} else {
			line = getScrollY() / lineHeight;
			if (line < 0) {
				line = 0;
			} else if (line >= getLineCount()) {
				line = getLineCount()-1;
			}
		}

		return line;
	}

	public int getBottomVisibleLine() {
		int lineHeight = getLineHeight();
			int line;

			if (lineHeight == 0) {
				line =  0;
			}


			else {
				// One extra line below the computed bottom, then clamped.
				int visibleBottom = Math.abs((getScrollY() + getHeight()) / lineHeight);
				line = visibleBottom + 1;

				if (line < 0) {
					line = 0;
				} else if (line >= getLineCount()) {
					line =  getLineCount()-1;
				}
			}

			return line;
	}

	
	@Override
    public void onSelectionChanged(int selStart, int selEnd) {
		// Ignored during setup and switching, so the restored selection is not saved back over the
		// document's.
		if (initializationComplete && !isSwitchingDocuments) {
			mHasCursorMovedSinceTextChange = true;

			Document document = mDocumentsManager.getDisplayedDocument();
			if (document != null) {
				// Stored per document so refresh can restore it.
				mDocumentsManager.getDisplayedDocument().setSelection(selStart, selEnd);
			}

			findBraceMatches();

			invalidate();
		}
	}

	private int mBraceMatchStart;
	private int mBraceMatchEnd;
	private void findBraceMatches() {
		// Runs off the UI thread. Only the redraw is posted back; the match offsets are written
		// straight into the fields.
		QuodaApplication.performOnBackgroundThread(new Runnable() {
			@Override
			public void run() {
		    	try {
					int selStart = getSelectionStart();
					final int selEnd = getSelectionEnd();
					final int len = getText().length();

					if(selStart == selEnd && selStart >= 0 && getText() != null) {
						if (selStart <= len) {

							int match = -1;

							char c;


							// At the end of the text, ' ' is used, which matches no brace.
							if(selStart == len) {
								c = ' ';
							} else {
								c = getText().charAt(selStart);
							}

							char c2;
							if (selStart > 0) {
								c2 = getText().charAt(selStart-1);
							} else {
								c2 = ' ';
							}

							char startBrace = ' ';
							char endBrace = ' ';

							// The character at the cursor is tried first, then the one before it.
							// When the earlier one is used, selStart moves back so it lands on the
							// brace.
							if (c == '{' || c == '[' || c == '<' || c == '(' ||
								c2 == '{' || c2 == '[' || c2 == '<' || c2 == '('	) {
								// If either char (before, or at) the cursor is one of these start braces
								startBrace = c;
								if (startBrace == '{' && Character.toString(c).equals("{")) {
									endBrace = '}';
								} else if (startBrace == '[') {
									endBrace = ']';
								} else if (startBrace == '<') {
									endBrace = '>';
								} else if (startBrace == '(') {
									endBrace = ')';
								}

								if (endBrace == ' ' && selStart > 0) {
									//get the char preceding cursor
									startBrace = c2;
									selStart--;

									if (startBrace == '{' && Character.toString(c2).equals("{")) {
										endBrace = '}';
									} else if (startBrace == '[') {
										endBrace = ']';
									} else if (startBrace == '<') {
										endBrace = '>';
									} else if (startBrace == '(') {
										endBrace = ')';
									}
								}

								if (endBrace != ' ') {
									//if either of those worked, find the endbrace
									int level = 0;
									boolean inQuote = false;
									char quoteType = ' ';
									// Forward scan. Depth counts braces of the same kind; braces
									// inside single or double quotes are skipped, as is the
									// character after a backslash inside quotes.
									for(int i = selStart; i < getText().length(); i++) {
										c = getText().charAt(i);

										if (!inQuote) {
											if (c == startBrace) {
												level++;
											}
										}

										if (!inQuote) {
											if (c == endBrace) {
												level--;

												if (level == 0) {
													match = i;
													break;
												}
											}
										}

										if (quoteType == ' ' || quoteType == '"') {
											if (c == '"') {
												inQuote = inQuote ? false : true;
												quoteType = inQuote ? c : ' ';
											}
										}

										if (quoteType == ' ' || quoteType == '\'') {
											if (c == '\'') {
												inQuote = inQuote ? false : true;
												quoteType = inQuote ? c : ' ';
											}
										}

										if (inQuote) {
											if (c == '\\') {
												i++; //skip a character
											}
										}
									}
								}
							} else {
								endBrace = c;
								if (endBrace == '}' && Character.toString(c).equals("}")) {
									startBrace = '{';
								} else if (endBrace == ']') {
									startBrace = '[';
								} else if (endBrace == '>') {
									startBrace = '<';
								} else if (endBrace == ')') {
									startBrace = '(';
								}

								if (startBrace == ' ' && selStart > 0) {
									//get the char preceding cursor
									endBrace = getText().charAt(selStart-1);
									selStart--;

									if (endBrace == '}' && Character.toString(c2).equals("}")) {
										startBrace = '{';
									} else if (endBrace == ']') {
										startBrace = '[';
									} else if (endBrace == '>') {
										startBrace = '<';
									} else if (endBrace == ')') {
										startBrace = '(';
									}
								}

								if (startBrace != ' ' ) {
									//if either of those worked, find the startbrace
									int level = 0;
									boolean inQuote = false;
									char quoteType = ' ';
									// Backward scan to the opening brace, with the same depth
									// counting and quote skipping.
									for(int i = selStart; i >= 0; i--) {
										c = getText().charAt(i);

										if (!inQuote) {
											if (c == endBrace) {
												level++;
											}
										}

										if(!inQuote) {
											if (c == startBrace) {
												level--;

												if (level == 0) {
													match = i;
													break;
												}
											}
										}

										if (quoteType == ' ' || quoteType == '"') {
											if (c == '"') {
												inQuote = inQuote ? false : true;
												quoteType = inQuote ? c : ' ';
											}
										}

										if (quoteType == ' ' || quoteType == '\'') {
											if (c == '\'') {
												inQuote = inQuote ? false : true;
												quoteType = inQuote ? c : ' ';
											}
										}
									}
								}
							}

							// mBraceMatchStart is the brace at the cursor and mBraceMatchEnd its
							// partner; which one comes first in the text depends on the scan
							// direction.
							if(match >= 0) {
								mBraceMatchStart = selStart;
								mBraceMatchEnd = match;
							} else {
								mBraceMatchStart = -1;
								mBraceMatchEnd = -1;
							}

						} else {
							mBraceMatchStart = -1;
							mBraceMatchEnd = -1;
						}

					} else {
						mBraceMatchStart = -1;
						mBraceMatchEnd = -1;
					}

					CodeView.this.post(new Runnable() {
						@Override
						public void run() {
							invalidate();
						}
					});


		    	} catch(Exception e) {
		    		// Any exception while scanning clears the match, so onDraw draws no brace
		    		// boxes.
		    		mBraceMatchStart = -1;
					mBraceMatchEnd = -1;
				}
			}
		});
	}

	public void refresh() {
		// Set so the watcher and onSelectionChanged ignore the setText and the selection restore
		// below.
		isSwitchingDocuments = true;

		final Document document = mDocumentsManager.getDisplayedDocument();

		if (document != null) {
			mBraceMatchStart = -1;
			mBraceMatchEnd = -1;

			setText(document.getEditableText());

			int selStart = document.getSelectionStart();
			int selEnd = document.getSelectionEnd();

			// The saved selection must lie before the end of the text. Otherwise the cursor goes
			// to length - 1, or 0 in empty text.
			if (selStart < getText().length() && selEnd < getText().length()) {
				setSelection(selStart, selEnd);
			}
			else if (getText().length() > 0) {
				setSelection(getText().length() - 1,
							 getText().length() - 1);
			} else {
				setSelection(0, 0);
			}

			scrollTo(document.getScrollX(), document.getScrollY());

			mDocumentUuid = document.getUUID();

			// Cleared before the posted work, so the selection made below is saved to the document
			// again.
			isSwitchingDocuments = false;

			this.post(new Runnable() {
				@Override
				public void run() {
					findBraceMatches();

					// Snippet mode survives switching through the document flag that setMode sets.
					if (document.isInSnippetMode()) {
						setMode(MODE_SNIPPET);

						int tabIndex = document.getSelectedTabIndex();

						Tabstop tabstop = document.getCurrentlyInsertedSnippet().getTabStop(tabIndex);
						if (tabstop == null) {
							tabstop = document.getCurrentlyInsertedSnippet().getTabStop(0);
						}

						//Select the range of that tabstop.
						if (tabstop != null) {
							// Reselects the current tab stop, or stop 0 if that index has none.
							int start = mDocumentsManager.getDisplayedDocument().getSnippetStart() + tabstop.getTabStopStarts().get(0);
							int end = start + tabstop.getLength();
							setSelection(start, end);
						} else {
							//No tabstop to select, snippet over.
							setSelection(document.getSnippetEnd());
							setMode(MODE_NORMAL);
						}


					} else {
						setMode(MODE_NORMAL);
					}


					syntaxHighlight();
				}
			});
		}
	}


	public void onAfterActivityResumed() {
		if (initializationComplete) {
			Document document = mDocumentsManager.getDisplayedDocument();
			if (document == null) {
				Log.w("CodeView.onAfterActivityResumed()", "DocumentsManager.getDisplayedDocument() returned null even after the Activity resumed.");
			} else {

				//refresh whole content
				if(!document.getUUID().equals(mDocumentUuid)) {
					refresh();

					// move selection
					int selectionStart = document.getSelectionStart();
					int selectionEnd = document.getSelectionEnd();

					if(selectionStart > getText().length()) {
						selectionStart = getText().length();
					} else if(selectionEnd > getText().length()) {
						selectionEnd = getText().length();
					}

					if(selectionStart < 0) {
						selectionStart = 0;
					} else if(selectionEnd < 0) {
						selectionEnd = 0;
					}

					setSelection(selectionStart, selectionEnd);

					scrollTo(document.getScrollX(), document.getScrollY());
				}

				refreshTheme();

			}
		}
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		//redraw the syntax highlighting on the new viewable area.
		updateSyntaxHighlighting();

		//simulates a scroll event.
		for (OnScrollChangedListener l : mScrollChangedListeners) {
			int x = getScrollX();
			int y = getScrollY();
			l.onScrollChanged(x, y, x, y);
		}
	}

	@Override
	public void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
		super.onScrollChanged(horiz, vert, oldHoriz, oldVert);

		if (mScrollChangedListeners != null) {
			for (OnScrollChangedListener l : mScrollChangedListeners) {
				l.onScrollChanged(horiz, vert, oldHoriz, oldVert);
			}
		}

		//Re-highlight when scrolled beyond the highlighted lines.
		if (mTopDirtyLine > getTopVisibleLine() || mBottomDirtyLine < getBottomVisibleLine()) {
			updateSyntaxHighlighting();
		}

		// Scroll is saved per document, except during setup and switching.
		if (initializationComplete && !isSwitchingDocuments && mDocumentsManager.getDisplayedDocument() != null) {
			mDocumentsManager.getDisplayedDocument().setScrollX(getScrollX());
			mDocumentsManager.getDisplayedDocument().setScrollY(getScrollY());
		}
	}

	// Scroller
	int mMinimumVelocity;
	int mMaximumVelocity;
	int mOldY;
	Scroller mScroller;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float deltaY;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// A new touch stops any running fling.
			if (!mScroller.isFinished()) {
		            mScroller.abortAnimation();
		    }
			if (mVelocityTracker == null) {
				mVelocityTracker = VelocityTracker.obtain();
			} else {
				mVelocityTracker.clear();
			}

			mPreviousTouchX = event.getX();
			mPreviousTouchY = event.getY();

			super.onTouchEvent(event);
			break;

		case MotionEvent.ACTION_MOVE:
			deltaY = event.getY() - mPreviousTouchY;
			mVelocityTracker.addMovement(event);
			mPreviousTouchX = event.getX();
			mPreviousTouchY = event.getY();
			super.onTouchEvent(event);
			break;

		case MotionEvent.ACTION_UP:
			// Velocity in pixels per second, capped at the system maximum.
			mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
			final int velocityY = (int) mVelocityTracker.getYVelocity();

			//When word wrap is enabled, we cannot scroll left and right.
			//When word wrap isn't enabled, allow left and right scrolling.
			int velocityX;
			if (!mWordWrapEnabled) {
				velocityX = (int) mVelocityTracker.getXVelocity();
			} else {
				velocityX = 0;
			}

			mPreviousTouchX = 0;
			mPreviousTouchY = 0;

			if ((Math.abs(velocityY) > mMinimumVelocity || Math.abs(velocityX) > mMinimumVelocity)) {

			    if (getLayout() == null) {
			    	return super.onTouchEvent(event);
			    }

                final int maxX = getLayout().getWidth() - getWidth() + getPaddingLeft() + getPaddingRight();
                final int maxY = getLayout().getHeight() - getHeight() + getPaddingTop() + getPaddingBottom();

                // Velocities are negated: a finger moving up has negative velocity but must
                // increase the scroll offset. The fling is bounded to 0..maxX and 0..maxY, and
                // computeScroll drives the position.
                mScroller.fling(getScrollX(), getScrollY(), -velocityX, -velocityY, 0, maxX, 0, maxY);
            } else {
			    if (mVelocityTracker != null) {
			        mVelocityTracker.recycle();
			        mVelocityTracker = null;
			    }
			}

                super.onTouchEvent(event);
                break;

        default:
            super.onTouchEvent(event);
            break;
        }

		return true;
	}

	public void abortFling() {
		if (mScroller != null) {
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
		}
	}

    /*
     * Advances a fling in progress by scrolling to the scroller's current position.
     */
	@Override
	public void computeScroll() {
	    if (!isInEditMode()) {
		    if (mScroller.computeScrollOffset()) {
		        scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
		    }
	    }
    }

	VelocityTracker mVelocityTracker;
	float mPreviousTouchX = 0;
	float mPreviousTouchY = 0;

	@Override
	public void setHorizontallyScrolling(boolean whether) {
	    super.setHorizontallyScrolling(whether);
	    // Horizontal scrolling and word wrap are mutually exclusive.
	    mWordWrapEnabled = !whether;
	}

	boolean mWordWrapEnabled;

	
	public void setShowLines(boolean show) {
		
		boolean oldShow = mShowLineNumbers;
		mShowLineNumbers = show;
		// The gutter is only recomputed on an actual change.
		if(oldShow != show) {
			updateGutter();
		}
	}
	
	public void setWriterMode(boolean writerMode) {
	}
	
	public void setReadOnly(boolean readOnly) {
		setFocusable(!readOnly);
		setFocusableInTouchMode(!readOnly);
	}


	public static interface OnSyntaxHighlightUpdateListener {
		public void beforeSyntaxHighlightUpdate();
		public void afterSyntaxHighlightUpdate();
	}

}
