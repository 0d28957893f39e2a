/*
 * Drives the code editor screen as a fragment. It binds the action bar, find bar, extra-key row
 * and CodeView from the host activity's layout. It sends taps, options-menu items and CodeView key
 * shortcuts to editing, file, preview and tool actions, most of which act on whatever document
 * DocumentsManager currently displays. It registers with the DataController singleton in
 * onActivityCreated and removes itself in onDestroyView, and events arriving in between are
 * replayed on the UI thread by onReceiveEvent. File work goes through FileOpenSaveServices and
 * FilebrowserActivity, whose results come back through onActivityResult keyed by EditorActivity
 * request codes. configureActionbar fits as many buttons as the measured width allows, and the
 * overflow popup and options menu list the rest by checking each button's visibility.
 */
package com.raldetra.quoda;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.raldetra.quoda.codecompletion.CodeCompletionListItem;
import com.raldetra.quoda.codecompletion.CodeCompletionService;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.document.LineObject;
import com.raldetra.quoda.filesystem.AuthNeededException;
import com.raldetra.quoda.filesystem.FileOpenSaveServices;
import com.raldetra.quoda.filesystem.Filesystem;
import com.raldetra.quoda.filesystem.FilesystemException;
import com.raldetra.quoda.filesystem.FilesystemsManager;
import com.raldetra.quoda.language.Language;
import com.raldetra.quoda.language.LanguagesManager;
import com.raldetra.quoda.settings.SettingsActivity;
import com.raldetra.quoda.snippet.Snippet;
import com.raldetra.quoda.snippet.SnippetManagerActivity;
import com.raldetra.quoda.snippet.SnippetsDatabaseHandler;
import com.raldetra.quoda.snippet.SnippetsManager;
import com.suredigit.inappfeedback.FeedbackDialog;
import com.suredigit.inappfeedback.FeedbackSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.PrettyHtmlSerializer;
import org.htmlcleaner.TagNode;
import org.markdown4j.Markdown4jProcessor;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Besides being a support-library Fragment, the class takes callbacks from DataController
 * (document and file events), from CodeView (undo/redo availability and key shortcuts) and from
 * the code completion service (the colour picker command), so all of these call back into this one
 * object.
 */
public class EditorPanel extends Fragment implements DataEventListener,
CodeView.UndoRedoEnabledListener,
CodeView.ShortcutListener,
CodeCompletionService.OnCodeCompletionCommandListener {
	
	/**
	 * Options-menu item ids, grouped by hundreds: the file group sits below 100, edit in the 100s,
	 * preview in the 300s, find at 400, tools in the 500s, then settings, premium and feedback.
	 * onCreateOptionsMenu adds them and onOptionsItemSelected switches on them, so every id has to
	 * stay unique across all groups.
	 */
	private static final int MENU_ITEM_FILE = 0;
	private static final int MENU_ITEM_FILE_NEW = 1;
	private static final int MENU_ITEM_FILE_NEW_TEMPLATE = 2;
	private static final int MENU_ITEM_FILE_SAVE = 3;
	private static final int MENU_ITEM_FILE_SAVE_AS = 4;
	private static final int MENU_ITEM_FILE_OPEN = 5;
	private static final int MENU_ITEM_FILE_CLOSE = 7;
	private static final int MENU_ITEM_FILE_FORCE_SYNTAX = 8;
	private static final int MENU_ITEM_FILE_LINE_DELIMITERS = 9;
	private static final int MENU_ITEM_FILE_ENCODING = 10;
	private static final int MENU_ITEM_FILE_PROPERTIES = 11;
	
	private static final int MENU_ITEM_EDIT = 100;
	private static final int MENU_ITEM_EDIT_COMMENT_OUT = 101;
	private static final int MENU_ITEM_EDIT_INDENT_SELECTION = 102;
	private static final int MENU_ITEM_EDIT_UNINDENT_SELECTION = 103;
	private static final int MENU_ITEM_EDIT_GOTO_LINE = 104;
	private static final int MENU_ITEM_EDIT_BOOKMARK_LINE = 105;
	private static final int MENU_ITEM_EDIT_BOOKMARK_SELECTION = 106;
	private static final int MENU_ITEM_EDIT_VIEW_BOOKMARKS = 107;
	
	private static final int MENU_ITEM_FIND = 400;
	
	private static final int MENU_ITEM_TOOLS = 500;
	private static final int MENU_ITEM_TOOLS_COLOUR_PICKER = 501;
	private static final int MENU_ITEM_TOOLS_HTML_CLEANER = 502;
	private static final int MENU_ITEM_TOOLS_SNIPPETS = 503;
	private static final int MENU_ITEM_TOOLS_DOWNLOAD_SOURCE = 524;

	private static final int MENU_ITEM_PREVIEW = 300;
	private static final int MENU_ITEM_PREVIEW_LIVE = 301;
	private static final int MENU_ITEM_PREVIEW_QUICK = 302;
	private static final int MENU_ITEM_PREVIEW_IN_BROWSER = 303;

	private static final int MENU_ITEM_SETTINGS = 600;
	private static final int MENU_ITEM_GO_PREMIUM = 700;
	private static final int MENU_ITEM_FEEDBACK = 800;

	/**
	 * Action bar buttons, looked up from the activity's layout in onActivityCreated.
	 * configureActionbar switches their visibility, and each menu method anchors its popup to its
	 * own button when that is visible and to mOverflowButton when it is not.
	 */
	private ImageButton mOverflowButton;
    private ImageButton mFileButton;
    private ImageButton mEditButton;
	private ImageButton mFindButton;
	private ImageButton mToolsButton;
	private ImageButton mPreviewButton;
	private ImageButton mShowFileBrowserButton;
	private View mShowFileBrowserDivider;
	/**
	 * Shows the displayed document's file name and opens the popup list of open documents when
	 * tapped.
	 */
	private Button mDocumentSwitcher;

	/**
	 * Their icons are swapped between enabled and disabled images by the CodeView callbacks and by
	 * configureActionbar; a click still calls CodeView undo or redo whichever icon is showing.
	 */
	private ImageButton mUndoButton;
	private ImageButton mRedoButton;

	/**
	 * Controls inside mReplaceLayout, which is only shown as part of the find bar.
	 */
	private ImageButton mReplaceButton;
	private ImageButton mReplaceAllButton;

	/**
	 * Find-bar navigation buttons; stepping through results is done by CodeView, which keeps the
	 * list set by mFindListener.
	 */
	private ImageButton mFindNextButton;
	private ImageButton mFindBackButton;
	private ImageButton mFindOverflowButton;

	/**
	 * The host activity, cast once in onActivityCreated; layout queries such as
	 * isUsingTabletLayout and the screen-width check in configureActionbar go through it.
	 */
	private EditorActivity mParent;
	/**
	 * Managers fetched from DataController by class in onActivityCreated; nearly every command
	 * reads the displayed document through mDocumentsManager at the moment it acts.
	 */
	private DocumentsManager mDocumentsManager;
	private FilesystemsManager mFilesystemsManager;
	private QuodaPreferences mPreferencesManager;
	private QuodaApplication mApplication;

	/**
	 * The editor widget; edits, selection changes, find results and refreshes are all applied to
	 * it.
	 */
	private CodeView mCodeView;
	private RelativeLayout mContainer;
	/**
	 * Linked to mCodeView once at setup and reset to state 0 before the displayed document
	 * changes.
	 */
	private ScrollerWidget mScrollerWidget;
	
	/**
	 * Find and replace inputs; a text watcher on the find box reruns the search as the user types.
	 */
	private EditText mFindbarFindText;
	private EditText mFindbarReplaceText;

	/**
	 * Its measured width feeds configureActionbar, and posting a Runnable to it defers work until
	 * after layout.
	 */
	private LinearLayout mActionbar;
	private LinearLayout mReplaceLayout;	
	/**
	 * Its visibility decides whether code edits and document switches rerun the search, so it
	 * works as the find mode flag.
	 */
	private View mFindbar;
	/**
	 * Row of extra keys; shown only while its preference is on, and hidden while the find bar is
	 * open or the soft keyboard is hidden.
	 */
	private LinearLayout mAdditionalKeys;
	/**
	 * Shown between EVENT_FILE_OPEN_START and EVENT_FILE_OPEN_FINISH or EVENT_FILE_OPEN_ERROR, and
	 * given progress values in between.
	 */
	private ProgressBar mProgressBar;

	/**
	 * Created once in onActivityCreated, shown from the overflow and options menus, and dismissed
	 * in onPause.
	 */
	private FeedbackDialog mFeedbackDialog;

	FindEngine mFindEngine;
	
	/**
	 * Holds the encoding picked in the encoding dialog between the list tap and OK. It is set to
	 * the document's current encoding each time the dialog opens, so pressing OK without a tap
	 * leaves the encoding unchanged.
	 */
	private String selectedEncoding;

	int selectedResult = 0;

	/**
	 * Builds a fresh 250dp popup on every tap, with one row per open document in DocumentsManager
	 * order, so a row's position is the very index handed to displayDocument.
	 */
	private View.OnClickListener mDocumentSwitcherListener = new View.OnClickListener(){
		public void onClick(View view){
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			final PopupWindow pw = new PopupWindow(inflater.inflate(R.layout.overflow_menu, null, false), Utils.dpAsPixels(250), ViewGroup.LayoutParams.WRAP_CONTENT, true);
			ListView listview = (ListView) pw.getContentView().findViewById(R.id.editor_overflow_list);

			/* One item per open document, marked if it has unsaved changes */
			List<ListItem> items = new ArrayList<ListItem>();
			Drawable notSavedIcon = getResources().getDrawable(R.drawable.ic_switcher_not_saved);
			for(int i = 0; i < mDocumentsManager.getDocumentCount(); i++){
				Document d = mDocumentsManager.getDocument(i);
				items.add(new ListItem(d.getFileName(), "", null, d.getIsSaved() ? null : notSavedIcon));
			}

			ListItemAdapter adapter = new ListItemAdapter(getActivity(), R.layout.overflow_list_item, items);
			listview.setAdapter(adapter);
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The popup is closed before the switch, so the document change events that
					// follow reach a screen without it.
					pw.dismiss();
					mDocumentsManager.displayDocument(position);
				}
			});

			// A PopupWindow needs a background drawable to close on outside touches and the back
			// key, so an empty BitmapDrawable is set; every popup in this class repeats these
			// three lines.
			pw.setAnimationStyle(android.R.style.Animation_Dialog);
			pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
			pw.setBackgroundDrawable(new BitmapDrawable());
			// Anchored by looking the switcher button up by id rather than through
			// mDocumentSwitcher; both refer to the same view.
			pw.showAsDropDown(getActivity().findViewById(R.id.editor_document_switcher_spinner));
		}
	};

	private View.OnClickListener onFindNextClickListener = new View.OnClickListener(){
		public void onClick(View v){
			// Moves to the next stored match; when nothing has been found there is nothing for
			// CodeView to step to.
			mCodeView.gotoNextFindResult();
		}
	};

	private View.OnClickListener onFindPreviousClickListener = new View.OnClickListener(){
		public void onClick(View v){
			mCodeView.gotoPreviousFindResult();
		}
	};

	private View.OnClickListener onFindOverflowClickListener = new View.OnClickListener(){
		public void onClick(View v){
			// The anchor view passed in is not used for placement; showFindOverflowDropDown
			// anchors to the find-bar overflow button by id.
			showFindOverflowDropDown(v);
		}
	};

	private View.OnClickListener onReplaceClickListener = new View.OnClickListener(){
		public void onClick(View v){
			onReplaceClick();
		}
	};

	private View.OnClickListener onReplaceAllClickListener = new View.OnClickListener(){
		public void onClick(View v){
			onReplaceAllClick();
		}
	};

	/**
	 * One listener serves every action bar button and picks the action by comparing the clicked
	 * view with each stored reference. A new button therefore needs both a setOnClickListener call
	 * in onActivityCreated and a branch here.
	 */
	private View.OnClickListener onActionbarItemClickListener = new View.OnClickListener(){
		public void onClick(View v){
			if(v == mOverflowButton){
				displayOverflowDropDown();
			}
			else if(v == mFileButton){
				displayFileMenu();
			}
			else if(v == mEditButton){
				displayEditMenu();
			}
			else if(v == mFindButton){
				onFindClick();
			}
			else if(v == mToolsButton){
				displayToolsMenu();
			}
			else if(v == mPreviewButton){
				displayPreviewMenu();
			}
			else if(v == mUndoButton){
				onUndoClick(v);
			}
			else if(v == mRedoButton){
				onRedoClick(v);
			}
			else if(v == mShowFileBrowserButton){
				// Only the preference is written here; this class does not show the file browser
				// panel itself.
				mPreferencesManager.setFilebrowserPanelVisible(true);
			}
		}
	};

	/**
	 * Nothing is set up here because the views used later belong to the activity's layout and only
	 * exist by onActivityCreated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	/**
	 * Wiring is done here rather than in onCreateView because every view is looked up through
	 * getActivity() or the host EditorActivity. Registering with DataController comes first, so
	 * onReceiveEvent can fire from this point until onDestroyView removes the listener.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		DataController.getInstance().attachListener(this);
		// The cast throws ClassCastException if the fragment is hosted by any activity other than
		// EditorActivity.
		mParent = (EditorActivity) getActivity();
		mPreferencesManager = QuodaPreferences.getInstance();
		// The casts rely on DataController returning a manager of the requested class.
		mDocumentsManager = (DocumentsManager) getDataManager(DocumentsManager.class);
		mFilesystemsManager = (FilesystemsManager) getDataManager(FilesystemsManager.class);
		mApplication = (QuodaApplication) getActivity().getApplication();
		mShowFileBrowserButton = (ImageButton) getActivity().findViewById(R.id.actionbar_editor_show_filebrowser_panel);
		mShowFileBrowserDivider = ((View) getActivity().findViewById(R.id.actionbar_editor_show_browser_divider));
		mOverflowButton = (ImageButton) getActivity().findViewById(R.id.actionbar_editor_overflow);
		mUndoButton = (ImageButton) getActivity().findViewById(R.id.actionbar_editor_undo);
		mRedoButton = (ImageButton) getActivity().findViewById(R.id.actionbar_editor_redo);
		mPreviewButton = (ImageButton) getActivity().findViewById(R.id.actionbar_editor_preview);
		mFindButton = (ImageButton) getActivity().findViewById(R.id.actionbar_editor_find);
		mFileButton = (ImageButton) getActivity().findViewById(R.id.actionbar_editor_file);
		mEditButton = (ImageButton) getActivity().findViewById(R.id.actionbar_editor_edit);
		mToolsButton = (ImageButton) getActivity().findViewById(R.id.actionbar_editor_tools);
		mProgressBar = (ProgressBar) getActivity().findViewById(R.id.panel_editor_progressbar);
		mFindNextButton = (ImageButton) getActivity().findViewById(R.id.findbar_next);
		mFindBackButton = (ImageButton) getActivity().findViewById(R.id.findbar_back);
		mFindOverflowButton = (ImageButton) getActivity().findViewById(R.id.findbar_overflow);
		mReplaceLayout = (LinearLayout) getActivity().findViewById(R.id.findbar_replace_layout);
		mReplaceButton = (ImageButton) getActivity().findViewById(R.id.findbar_replace);
		mReplaceAllButton = (ImageButton) getActivity().findViewById(R.id.findbar_replace_all);
		
		// Every action bar button shares the dispatching listener, while the find-bar buttons each
		// get a dedicated listener.
		mOverflowButton.setOnClickListener(onActionbarItemClickListener);
		mUndoButton.setOnClickListener(onActionbarItemClickListener);
		mRedoButton.setOnClickListener(onActionbarItemClickListener);
		mPreviewButton.setOnClickListener(onActionbarItemClickListener);
		mFindButton.setOnClickListener(onActionbarItemClickListener);
		mFileButton.setOnClickListener(onActionbarItemClickListener);
		mEditButton.setOnClickListener(onActionbarItemClickListener);
		mToolsButton.setOnClickListener(onActionbarItemClickListener);
		mShowFileBrowserButton.setOnClickListener(onActionbarItemClickListener);
		mFindNextButton.setOnClickListener(onFindNextClickListener);
		mFindBackButton.setOnClickListener(onFindPreviousClickListener);
		mFindOverflowButton.setOnClickListener(onFindOverflowClickListener);
		mReplaceButton.setOnClickListener(onReplaceClickListener);
		mReplaceAllButton.setOnClickListener(onReplaceAllClickListener);

		mDocumentSwitcher = (Button) getActivity().findViewById(R.id.editor_document_switcher_spinner);
		mActionbar = (LinearLayout) getActivity().findViewById(R.id.editor_actionbar);
		mFindbar = getActivity().findViewById(R.id.editor_findbar);
		// Raised above its siblings so the find bar draws over the editor when it slides in.
		mFindbar.bringToFront();
		mFindbarFindText = (EditText) getActivity().findViewById(R.id.findbar_find_text);
		mFindbarReplaceText = (EditText) getActivity().findViewById(R.id.findbar_replace_text);
		// Looked up through mParent instead of getActivity(); both are the same activity.
		mScrollerWidget = (ScrollerWidget) mParent.findViewById(R.id.scroller1);   
		mCodeView = (CodeView) mParent.findViewById(R.id.editor_codeEditor);
		mContainer = (RelativeLayout) getActivity().findViewById(R.id.panel_editor_container);
		mAdditionalKeys = (LinearLayout) getActivity().findViewById(R.id.additional_keys);

		// Two-letter language code of the default locale, for example ja or en.
		String locale = Locale.getDefault().getLanguage();

		// For Japanese, Korean and Chinese language codes the code view keeps the input type it
		// was inflated with; every other locale gets the flags below.
		if((locale.startsWith("ja") == false) && 
				(locale.startsWith("ko") == false) && 
				(locale.startsWith("zh") == false)){
			// The visible-password variation together with the no-suggestions flag keeps most
			// keyboards from offering suggestions or autocorrect in code, and the multi-line flag
			// keeps Enter inserting line breaks.
			mCodeView.setInputType(InputType.TYPE_CLASS_TEXT | 
					InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | 
					InputType.TYPE_TEXT_FLAG_MULTI_LINE | 
					InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			
			Log.d("EditorPanel", "Locale (" + locale + ") is not japanese, korean or chinese");
		}

		// From here CodeView reports undo/redo availability, key shortcuts and completion commands
		// back to this fragment, and every text change reruns an open search.
		mCodeView.setUndoRedoEnabledChangedListener(this);
		mCodeView.setOnShortcutListener(this);
		mCodeView.addTextChangedListener(onCodeViewTextChanged);
		mCodeView.setOnCodeCompletionCommandListener(this);

		// The gutter update is posted so it runs after the first layout pass, once CodeView has
		// sizes. The inner post waits one more turn of the message queue and refreshes only when
		// the editor is still empty.
		mCodeView.post(new Runnable(){
			public void run() {
				mCodeView.updateGutter();

				mCodeView.post(new Runnable(){
					public void run() {
						if(mCodeView.getText().length() == 0){
							mCodeView.refresh();
						}
					}
				});
			}
		});

		// The scroller widget follows and drives mCodeView from here on.
		mScrollerWidget.linkCodeView(mCodeView);
		// Typing in the find box reruns the search with scrolling; see onFindTextChanged.
		mFindbarFindText.addTextChangedListener(onFindTextChanged);

		mDocumentSwitcher.setOnClickListener(mDocumentSwitcherListener);

		/* Set up the Feedback dialog */
		FeedbackSettings feedbackSettings = new FeedbackSettings();
		// Every label comes from string resources so the dialog follows the app's language; radio
		// buttons are turned off.
		feedbackSettings.setCancelButtonText(getString(R.string.cancel));
		feedbackSettings.setSendButtonText(getString(R.string.editor_feedback_send));
		feedbackSettings.setText(getString(R.string.editor_feedback_message));
		feedbackSettings.setTitle(getString(R.string.editor_feedback_title));
		feedbackSettings.setToast(getString(R.string.editor_feedback_thanks));
		feedbackSettings.setRadioButtons(false);
		feedbackSettings.setReplyTitle(getString(R.string.editor_feedback_reply_title));
		// The dialog is built once here and reused by onFeedbackClick for the life of the view.
		mFeedbackDialog = new FeedbackDialog(getActivity(), "YOUR_FEEDBACK_APP_ID", feedbackSettings);
	}

	/**
	 * Focus, the switcher label, action bar fitting and CodeView's resume hook are posted to
	 * mActionbar so they run after layout. applySettings, below, runs straight away and therefore
	 * before them.
	 */
	@Override
	public void onResume(){
		super.onResume();

		mActionbar.post(new Runnable(){
			public void run() {
				mCodeView.requestFocus();
				updateDocumentSwitcher();
				configureActionbar();
				mCodeView.onAfterActivityResumed();
			}
		});

		applySettings();
	}

	/**
	 * Dismisses the feedback dialog if it exists, so its window is not left attached while the
	 * activity is paused.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (mFeedbackDialog != null) {
			mFeedbackDialog.dismiss();
		}
	}

	/**
	 * Pairs with attachListener in onActivityCreated; after this, no DataController event reaches
	 * this fragment's views.
	 */
	@Override
	public void onDestroyView(){
		super.onDestroyView();
		DataController.getInstance().removeListener(this);
	}
	
	/**
	 * Only two request codes are handled: save-and-close and snippet insertion. The plain save and
	 * open results pass through untouched.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Save as, then close the document
		if (requestCode == EditorActivity.REQUEST_CODE_SAVE_AND_CLOSE && resultCode == Activity.RESULT_OK) {
			// Confirmation is skipped because the file browser reported a successful save;
			// whichever document is displayed at this moment is the one closed.
			closeDocument(mDocumentsManager.getDisplayedDocumentIndex(), false);
		}

		// Snippet chosen in the snippet manager
		if (requestCode == EditorActivity.REQUEST_CODE_SNIPPET) {
			// Non-premium users are sent to the upgrade screen whatever the result code, even when
			// the snippet manager was cancelled.
			if (QuodaApplication.isPremium()) {
				if (resultCode == Activity.RESULT_OK) {
					// The extras carry the snippet's folder and name, which together locate the
					// snippet in the snippets database.
					Bundle extras = data.getExtras();
					String location = extras.getString(Intents.SnippetsManagerIntents.ID_SNIPPET_FOLDER);
					String name = extras.getString(Intents.SnippetsManagerIntents.ID_SNIPPET_NAME);

					SnippetsDatabaseHandler database = SnippetsManager.getInstance().getDatabase();
					Snippet snippet = database.getSnippetForLocation(name, location);
					// A snippet that cannot be found for that name and folder only produces an
					// error toast.
					if (snippet == null) {
						showToast(R.string.editor_snippets_insertion_error);
					} else {
						Document d = mDocumentsManager.getDisplayedDocument();
						// The document receives the snippet together with the caret line's
						// indentation and the selection start; placing the text is up to Document,
						// and the refresh makes CodeView redraw from it.
						String indentation = mCodeView.getIndentationForCurrentLine();
						int start = mCodeView.getSelectionStart();
						
						d.setCurrentlyInsertedSnippet(snippet, indentation, start);
						mCodeView.refresh();
					}
				}
			} else {
				upgradeToPremium();
			}
		}
	}

	/**
	 * Shows the extra keys only when their preference is on. The null check covers calls that
	 * arrive before onActivityCreated has looked the row up.
	 */
	public void onSoftKeyboardShown() {
		if (mAdditionalKeys != null) {
			if (mPreferencesManager.getAdditionalKeysEnabled()) {
				mAdditionalKeys.setVisibility(View.VISIBLE);
			} else {
				mAdditionalKeys.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The row is hidden whenever the keyboard goes away, whatever the preference says.
	 */
	public void onSoftKeyboardHidden() {
		if (mAdditionalKeys != null) {
			mAdditionalKeys.setVisibility(View.GONE);
		}
	}

	/**
	 * Events may be delivered on any thread, so handling is posted to the UI thread. While the
	 * fragment is detached getActivity() is null and the event is dropped.
	 */
	@Override
	public void onReceiveEvent(final int eventCode, final Object[] data) {
		if(getActivity() != null){
			getActivity().runOnUiThread(new Runnable(){
				public void run() {
					switch(eventCode){
					case DataController.EVENT_EVERYTHING_LOADED:
						mCodeView.refresh();
						break;
					// Before the switch CodeView handles the outgoing document, and the scroller
					// is reset to state 0.
					case DataController.EVENT_BEFORE_DISPLAYED_DOCUMENT_CHANGED:
						mCodeView.BeforeDisplayedDocumentChanged();
						mScrollerWidget.setState(0);
						break;
					// After the switch the view loads the new document and the switcher label and
					// action bar follow it. Old find results are cleared, and if the find bar is
					// open the new text is searched without scrolling.
					case DataController.EVENT_AFTER_DISPLAYED_DOCUMENT_CHANGED:
						mCodeView.AfterDisplayedDocumentChanged();
						updateDocumentSwitcher();
						mCodeView.clearFindResults();
						if(mFindbar.getVisibility() == View.VISIBLE){
							find(false);
						}
						configureActionbar();
						break;
					case DataController.EVENT_AFTER_DOCUMENT_CLOSED:
						updateDocumentSwitcher();
						break;
					// Bookmarks are stored on the document's lines, so only a redraw is needed
					// here.
					case DataController.EVENT_LINE_BOOKMARKED_CHANGED:
						mCodeView.invalidate();
						break;
					case DataController.EVENT_DOCUMENT_SPANS_CHANGED:
						mCodeView.onDocumentSpansUpdated();
						break;
					// Posted to mActionbar so the new panel arrangement has been measured before
					// the buttons are fitted again.
					case DataController.EVENT_WORKSPACE_CHANGED:
						mActionbar.post(new Runnable(){
							public void run() {
								configureActionbar();
							}
						});
						break;
					case DataController.EVENT_FILE_OPEN_START:
						mProgressBar.setVisibility(View.VISIBLE);
						break;
					case DataController.EVENT_FILE_OPEN_PROGRESS:
						// Progress is applied only when data[0] is an Integer; any other payload
						// leaves the bar at its last value.
						if(data[0] instanceof Integer){
							Integer progress = (Integer) data[0];
							mProgressBar.setProgress(progress);
						}
						break;
					case DataController.EVENT_FILE_OPEN_FINISH:
						mProgressBar.setVisibility(View.GONE);
						break;
					case DataController.EVENT_FILE_OPEN_ERROR:
						mProgressBar.setVisibility(View.GONE);
						// The toast shows the text from data[0] when it is a String; any other
						// payload leaves only the fixed prefix.
						String message = "";
						if(data[0] instanceof String){
							message = (String) data[0];
						}
						showToast("Error opening file: " + message);
						break;
					}
				}
			});
		}
	}

	/**
	 * Copies the stored preferences into CodeView and the extra-key row. It runs on every
	 * onResume, so changes made in SettingsActivity take effect when the user comes back.
	 */
	public void applySettings(){
		float fontSize = mPreferencesManager.getFontSize();
		
		// Font size and typeface are set only when they differ, so a resume with unchanged
		// settings does not reset them.
		if(mCodeView.getTextSize() != fontSize){
			mCodeView.setTextSize(mPreferencesManager.getFontSize());
		}

		Typeface typeface = mPreferencesManager.getTypeface();
		if(mCodeView.getTypeface() != typeface){
			mCodeView.setTypeface(mPreferencesManager.getTypeface());
		}

		// Unlike onSoftKeyboardShown, this shows the row whether or not the keyboard is up.
		if(mPreferencesManager.getAdditionalKeysEnabled()){
			mAdditionalKeys.setVisibility(View.VISIBLE);
		}
		else{
			mAdditionalKeys.setVisibility(View.GONE);
		}
		
		mCodeView.setShowLines(mPreferencesManager.getLineNumbersEnabled());
		mCodeView.refreshTheme();
		// Word wrap is the inverse of horizontal scrolling: wrap on means no horizontal scroll.
		mCodeView.setHorizontallyScrolling(!mPreferencesManager.getWordWrapEnabled());
		mCodeView.setReadOnly(mPreferencesManager.getReadOnlyModeEnabled());
		// Read-only mode also tells the window to keep the soft keyboard hidden; turning read-only
		// off does not change this input mode here.
		if(mPreferencesManager.getReadOnlyModeEnabled()){
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}

	/**
	 * Called by CodeView when undo availability changes. Only the icon is swapped; the button is
	 * never disabled.
	 */
	@Override
	public void onUndoEnabledChanged(boolean enabled) {
		if(enabled){
			mUndoButton.setImageResource(R.drawable.ic_action_undo_enabled);
		}
		else{
			mUndoButton.setImageResource(R.drawable.ic_action_undo_disabled);
		}
	}

	public void onUndoClick(View v){
		mCodeView.undo();
	}

	@Override
	public void onRedoEnabledChanged(boolean enabled) {
		if(enabled){
			mRedoButton.setImageResource(R.drawable.ic_action_redo_enabled);
		}
		else{
			mRedoButton.setImageResource(R.drawable.ic_action_redo_disabled);
		}
	}

	public void onRedoClick(View v){
		mCodeView.redo();
	}

	/**
	 * Leaves the label blank when DocumentsManager has no displayed document.
	 */
	public void updateDocumentSwitcher(){
		if(mDocumentsManager.getDisplayedDocument() != null){
			mDocumentSwitcher.setText(mDocumentsManager.getDisplayedDocument().getFileName());
		}
		else{
			mDocumentSwitcher.setText("");
		}
	}
	
	/**
	 * The tapped button's own label is the text inserted. The tab symbol label is turned into a
	 * real tab character, and any selection is replaced.
	 */
	public void onInsertSymbol(final View v){
		String text = ((Button) v).getText().toString();
		if(text.equals("\u21e5")){
			text = "\t";
		}
		mCodeView.replaceSelection(text);
	}
	
	/**
	 * Opens PreviewActivity with a slide-up transition and no extras.
	 */
	private void quickPreview(){
		Intent intent = new Intent(getActivity(), PreviewActivity.class);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.activity_slide_up, R.anim.activity_wait);
	}
	
	/**
	 * Invalid indexes are ignored. With confirmIfNotSaved set, both the saved check and the close
	 * use the displayed document rather than index; every caller in this class that asks for
	 * confirmation passes the displayed index.
	 */
	public void closeDocument(final int index, final boolean confirmIfNotSaved){
		if(mDocumentsManager.indexIsValid(index)){
			if(confirmIfNotSaved){
				Runnable closeDocument = new Runnable(){
					public void run() {
						// The index is read again when the Runnable runs, so it closes whatever is
						// displayed after the dialog or save has finished.
						int index = mDocumentsManager.getDisplayedDocumentIndex();
						mDocumentsManager.closeDocument(index, true, getActivity());
					}
				};
				if(mDocumentsManager.getDisplayedDocument().getIsSaved() == false){
					// "No" closes without saving and Cancel leaves the document open. "Yes" saves
					// with closeAfterSave set, so a document with no path goes through save-as
					// with REQUEST_CODE_SAVE_AND_CLOSE, which closes it when the browser returns.
					showSaveDialog(null, closeDocument, closeDocument, null, true);
				}
				else{
					closeDocument.run();
				}
			}
			else{
				// Without confirmation the document at index is closed at once and the switcher
				// label is refreshed right here.
				mDocumentsManager.closeDocument(index, true, getActivity());
				updateDocumentSwitcher();
			}
		}
	}
	
	/**
	 * Three-way prompt about the displayed document: Yes passes beforeSaveComplete and
	 * afterSaveComplete to saveFile as its pre and post steps, No runs onNoSave, and Cancel runs
	 * onCancelled. A null Runnable makes its button just close the dialog.
	 */
	private void showSaveDialog(final Runnable beforeSaveComplete, final Runnable afterSaveComplete, final Runnable onNoSave, final Runnable onCancelled, final boolean closeAfterSave){
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.editor_file_save_dialog_title);
		// The resource string is a format pattern that takes the file name, so translations must
		// keep its placeholder.
		String message = String.format(getString(R.string.editor_file_save_dialog_message), mDocumentsManager.getDisplayedDocument().getFileName());
		alert.setMessage(message);
		alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				saveFile(mDocumentsManager.getDisplayedDocument(), beforeSaveComplete, afterSaveComplete, closeAfterSave);
			}
		});
		
		alert.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(onNoSave != null){
					onNoSave.run();
				}
			}
		});
		
		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(onCancelled != null){
					onCancelled.run();
				}
			}
		});
		
		alert.show();
	}

	/** Calculates the horizontal x-offset for a dropdown relative to the specified ImageButton
	 * @param imageButton The ImageButton that it's being anchored to
	 * @param dropdownWidth The width of the dropdown
	 * @return  horizontal x-offset to dropdown
	 */
	public int calculateDropdownOffset(View imageButton, int dropdownWidth){
		int iconWidth = imageButton.getWidth();
		// Centres the dropdown under the button: a 48px button and a 400px dropdown give 24 - 200
		// = -176.
		int xoff = (iconWidth / 2) - (dropdownWidth / 2);

		int []location = new int[2];
		imageButton.getLocationOnScreen(location);
		int []parentLocation = new int[2];
		mContainer.getLocationOnScreen(parentLocation);

		// If that would put the left edge before the container's left edge, the offset is pulled
		// back to align them: with the button at x=100 and the container at x=0, -176 becomes
		// -100.
		if(location[0] + xoff < parentLocation[0]){
			xoff = (location[0] - parentLocation[0]) * -1;
		}
		else if(location[0] + xoff + dropdownWidth > parentLocation[0] + mContainer.getWidth()){
			// Otherwise, if the right edge would pass the container's right edge, the dropdown is
			// aligned to it: with the button at 1000 and the container spanning 0 to 1080, 1000 -
			// 176 + 400 = 1224 overflows, so xoff becomes -(1400 - 1080) = -320 and the right edge
			// lands on 1080.
			xoff = (((location[0] + dropdownWidth) - ((parentLocation[0] + mContainer.getWidth()))) * -1);
		}

		return xoff;
	}

	/**
	 * Lists one entry for each menu whose action bar button configureActionbar has hidden,
	 * followed by Settings, Go Premium for non-premium users, and Feedback.
	 */
	public void displayOverflowDropDown(){
		/* Setup the popup window */
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		int popupWidth = Utils.dpAsPixels(200);
		final PopupWindow pw = new PopupWindow(inflater.inflate(R.layout.overflow_menu, null, false), popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		ListView listview = (ListView) pw.getContentView().findViewById(R.id.editor_overflow_list);

		/* Setup the list view items */
		List<ListItem> items = new ArrayList<ListItem>();

		// itemTitles runs parallel to items and holds fixed English keys, so the click handler
		// does not depend on translated labels. Eight slots cover the worst case of five hidden
		// menus plus the three fixed entries.
		final String[] itemTitles = new String[8];
		int numberOfItems = 0;

		if(mFileButton.getVisibility() != View.VISIBLE){
			items.add(new ListItem(getString(R.string.editor_menu_file), ""));
			itemTitles[numberOfItems] = "File";
			numberOfItems++;
		}

		if(mEditButton.getVisibility() != View.VISIBLE){
			items.add(new ListItem(getString(R.string.editor_menu_edit), ""));
			itemTitles[numberOfItems] = "Edit";
			numberOfItems++;
		}

		if(mFindButton.getVisibility() != View.VISIBLE){
			items.add(new ListItem(getString(R.string.editor_menu_find), ""));
			itemTitles[numberOfItems] = "Find";
			numberOfItems++;
		}

		if(mToolsButton.getVisibility() != View.VISIBLE){
			items.add(new ListItem(getString(R.string.editor_menu_tools), ""));
			itemTitles[numberOfItems] = "Tools";
			numberOfItems++;
		}

		if(mPreviewButton.getVisibility() != View.VISIBLE){
			items.add(new ListItem(getString(R.string.editor_menu_preview), ""));
			itemTitles[numberOfItems] = "Preview";
			numberOfItems++;
		}

		items.add(new ListItem(getString(R.string.editor_menu_settings), ""));
		itemTitles[numberOfItems] = "Settings";
		numberOfItems++;

		if (!QuodaApplication.isPremium()) {
			items.add(new ListItem(getString(R.string.editor_menu_go_premium), ""));
			itemTitles[numberOfItems] = "Go Premium";
			numberOfItems++;
		}

		items.add(new ListItem(getString(R.string.editor_menu_feedback), ""));
		itemTitles[numberOfItems] = "Feedback";
		numberOfItems++;

		ListItemAdapter adapter = new ListItemAdapter(getActivity(), R.layout.overflow_list_item, items);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pw.dismiss();

				// With Find, Tools and Preview hidden on a premium install the rows are Find,
				// Tools, Preview, Settings, Feedback, so position 3 gives the key Settings.
				String item = itemTitles[position];

				if(item.equals("Preview")){
					displayPreviewMenu();
				}
				else if(item.equals("File")){
					displayFileMenu();
				}
				else if(item.equals("Edit")){
					displayEditMenu();
				}
				else if(item.equals("Find")){
					onFindClick();
				}
				else if(item.equals("Tools")){
					displayToolsMenu();
				}
				else if(item.equals("Settings")){
					onSettingsClick();
				}
				else if(item.equals("Go Premium")){
					upgradeToPremium();
				}
				else if(item.equals("Feedback")){
					onFeedbackClick();
				}
			}
		});

		pw.setAnimationStyle(android.R.style.Animation_Dialog);
		pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		pw.setBackgroundDrawable(new BitmapDrawable());
		// The overflow button is the anchor, and the offset keeps the 200dp popup inside
		// mContainer.
		int xoff = calculateDropdownOffset(mOverflowButton, popupWidth);
		pw.showAsDropDown(mOverflowButton, xoff, 0);
	}

	/**
	 * Anchors to the File button when it is shown, and to the overflow button when File has been
	 * moved into the overflow list.
	 */
	public void displayFileMenu(){
		View v;
		if(mFileButton.getVisibility() == View.VISIBLE){
			v = mFileButton;
		}
		else{
			v = mOverflowButton;
		}
		/* Setup the popup window */
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		int popupWidth = Utils.dpAsPixels(200);
		final PopupWindow pw = new PopupWindow(inflater.inflate(R.layout.overflow_menu, null, false), popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		ListView listview = (ListView) pw.getContentView().findViewById(R.id.editor_overflow_list);

		/* Setup the list view items */
		List<ListItem> items = new ArrayList<ListItem>();

		items.add(new ListItem(getString(R.string.editor_menu_file_new), ""));
		items.add(new ListItem(getString(R.string.editor_menu_file_new_from_template), ""));
		items.add(new ListItem(getString(R.string.editor_menu_file_save), ""));
		items.add(new ListItem(getString(R.string.editor_menu_file_save_as), ""));
		items.add(new ListItem(getString(R.string.editor_menu_file_open), ""));
		items.add(new ListItem(getString(R.string.editor_menu_file_close_file), ""));
		items.add(new ListItem(getString(R.string.editor_menu_file_force_syntax), ""));
		items.add(new ListItem(getString(R.string.editor_menu_file_line_delim), ""));
		items.add(new ListItem(getString(R.string.editor_menu_file_encoding), ""));
		items.add(new ListItem(getString(R.string.editor_menu_file_properties), ""));

		ListItemAdapter adapter = new ListItemAdapter(getActivity(), R.layout.overflow_list_item, items);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pw.dismiss();

				// Cases follow the order in which items were added above, so inserting an entry
				// shifts every later case.
				switch(position){
				case 0:
					onNewClick();
					break;
				case 1:
					onNewFromTemplateClick();
					break;
				case 2:
					// Save and Save As both act on the displayed document with no follow-up step
					// and no close afterwards.
					saveFile(mDocumentsManager.getDisplayedDocument(), null, null, false);
					break;
				case 3:
					saveFileAs(mDocumentsManager.getDisplayedDocument(), null, null, false);
					break;
				case 4:
					openFile();
					break;
				case 5:
					// Closing from the menu asks for confirmation when the displayed document has
					// unsaved changes.
					closeDocument(mDocumentsManager.getDisplayedDocumentIndex(), true);
					break;
				case 6:
					showForceSyntaxDialog();
					break;
				case 7:
					showLineDelimitersDialog();
					break;
				case 8:
					showEncodingDialog();
					break;
				case 9:
					showPropertiesDialog();
					break;
				}
			}
		});

		pw.setAnimationStyle(android.R.style.Animation_Dialog);
		pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

		int xOffset = calculateDropdownOffset(v, popupWidth);

		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.showAsDropDown(v, xOffset, 0);
	}
	
	public void saveFileAs(final Document document, final Runnable preProc, final Runnable postProc, final boolean closeAfter){
		
		// REQUEST_CODE_SAVE_AND_CLOSE closes the document once the file browser returns
		int requestCode;
		// The file browser's result comes back through onActivityResult, which closes the
		// displayed document for REQUEST_CODE_SAVE_AND_CLOSE. REQUEST_CODE_SAVE is a plain save-as.
		if (closeAfter) {
			requestCode = EditorActivity.REQUEST_CODE_SAVE_AND_CLOSE;
		} else {
			requestCode = EditorActivity.REQUEST_CODE_SAVE;
		}
		
		final Intent intent = new Intent(getActivity(), FilebrowserActivity.class);
		// saveFileAs passes MODE_SAVE and openFile passes MODE_OPEN; the document is identified to the
		// browser by UUID.
		intent.putExtra(FilebrowserActivity.INTENT_MODE, FilebrowserActivity.MODE_SAVE);
		intent.putExtra(FilebrowserActivity.INTENT_DOCUMENT_TO_SAVE_UUID, document.getUUID());
		
		// Each Filesystem supplies the UUID passed to the browser and the display name shown in
		// the chooser.
		final ArrayList<Filesystem> filesystems = mFilesystemsManager.list();
		
		// With no filesystems the method logs and returns, so no file browser opens and the user
		// sees nothing.
		if (filesystems == null || filesystems.size() == 0) {
			Log.e("EditorPanel", "During save as, listing the filesystems returned a list that was either null or had size 0");
			return;
		}
		
		// A single filesystem skips the chooser and opens the browser on it directly.
		if (filesystems.size() == 1) {
			intent.putExtra(FilebrowserActivity.INTENT_FILESYSTEM, filesystems.get(0).getUuid());
			startActivityForResult(intent, requestCode);
    		getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
		} else {
			// The chooser lists names in list order, so the tapped position indexes straight back
			// into filesystems.
			final CharSequence[] filesystemNames = getFilesystemsName(filesystems);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Save To");

			// Copied into a final local so the anonymous listener below can read it.
			final int finalRequestCode = requestCode;
			builder.setItems(filesystemNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int position) {
					// The filesystem extra is added only once the user picks, completing the
					// shared intent at that point.
					intent.putExtra(FilebrowserActivity.INTENT_FILESYSTEM, filesystems.get(position).getUuid());
					startActivityForResult(intent, finalRequestCode);
		    		getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * Display names in the same order as the list, so a chooser position maps back to its
	 * Filesystem.
	 */
	private CharSequence[] getFilesystemsName(final ArrayList<Filesystem> filesystems) {
		final CharSequence[] result = new CharSequence[filesystems.size()];
		
		for (int i = 0; i < filesystems.size(); i++) {
			result[i] = filesystems.get(i).getDisplayName();
		}
		
		return result;
	}
	
	/**
	 * Three routes: a document without a path goes to saveFileAs with the same arguments, a save
	 * without postProc uses the standard listener, and a save with postProc wraps that listener so
	 * postProc runs after onSaveFileFinished.
	 */
	public void saveFile(final Document document, final Runnable preProc, final Runnable postProc, final boolean closeFileAfter){
		
		if(!documentHasFilepath(document)) {
			saveFileAs(document, preProc, postProc, closeFileAfter);
		}
		else if(postProc == null){
			FileOpenSaveServices.saveFile(document, mStandardFilesystemOperationListener);
		}
		else{
			// postProc (e.g. closing the document) runs once the save has completed
			final FileOpenSaveServices.FilesystemOperationListener l = mStandardFilesystemOperationListener;
			// Every callback is forwarded to the standard listener so toasts and error events stay
			// the same; postProc runs only in the finished callback, so a failed save does not run
			// it.
			FileOpenSaveServices.saveFile(document, new FileOpenSaveServices.FilesystemOperationListener() {
				@Override
				public void onSaveFileStart(Document d) {
					l.onSaveFileStart(d);
				}

				@Override
				public void onSaveFileFinished(Document d) {
					l.onSaveFileFinished(d);
					postProc.run();
				}

				@Override
				public void onOpenFileStart(Document d) {
					l.onOpenFileStart(d);
				}

				@Override
				public void onOpenFileFinished(Document d) {
					l.onOpenFileFinished(d);
				}

				@Override
				public void onInternetRequiredAndUnavailable() {
					l.onInternetRequiredAndUnavailable();
				}

				@Override
				public void onFilesystemException(FilesystemException e) {
					l.onFilesystemException(e);
				}

				@Override
				public void onAuthNeededException(AuthNeededException e) {
					l.onAuthNeededException(e);
				}
			});
		}
	}

	/**
	 * Saves each open document in index order; each one without a path is sent through saveFileAs
	 * and the file browser.
	 */
	public void saveAll(){
		int len = mDocumentsManager.getDocumentCount();
		for(int i = 0; i < len; i++){
			saveFile(mDocumentsManager.getDocument(i), null, null, false);
		}
	}

	/**
	 * The view argument is ignored, which is why the options menu can pass null.
	 */
	public void onOpenClick(final View v){
		openFile();
	}

	public void performOpenFile(final int filesystem, final String filepath, final String encoding, final String serverId){
	}
	
	/**
	 * Mirrors the filesystem choice in saveFileAs: one filesystem goes straight to the browser in
	 * open mode, several get a chooser titled from resources.
	 */
	public void openFile() {
		final Intent intent = new Intent(getActivity(), FilebrowserActivity.class);
		intent.putExtra(FilebrowserActivity.INTENT_MODE, FilebrowserActivity.MODE_OPEN);
		
		final ArrayList<Filesystem> filesystems = mFilesystemsManager.list();
		
		// Open uses REQUEST_CODE_OPEN, which onActivityResult here does not handle.
		if(filesystems.size() == 1) {
			intent.putExtra(FilebrowserActivity.INTENT_FILESYSTEM, filesystems.get(0).getUuid());
			startActivityForResult(intent, EditorActivity.REQUEST_CODE_OPEN);
    		getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.editor_file_open_from_dialog_title);
			final CharSequence[] filesystemNames = getFilesystemsName(filesystems);
			builder.setItems(filesystemNames, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int position) {
					intent.putExtra(FilebrowserActivity.INTENT_FILESYSTEM, filesystems.get(position).getUuid());
					startActivityForResult(intent, EditorActivity.REQUEST_CODE_OPEN);
		    		getActivity().overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}
	
	/**
	 * Live preview is offered only in the tablet layout, and as the last row, so case 2 can only
	 * be reached there.
	 */
	private void displayPreviewMenu(){
		View v;
		if(mPreviewButton.getVisibility() == View.VISIBLE){
			v = mPreviewButton;
		}
		else{
			v = mOverflowButton;
		}

		/* Setup the popup window */
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		int popupWidth = Utils.dpAsPixels(200);
		final PopupWindow pw = new PopupWindow(inflater.inflate(R.layout.overflow_menu, null, false), popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		ListView listview = (ListView) pw.getContentView().findViewById(R.id.editor_overflow_list);

		/* Setup the list view items */
		List<ListItem> items = new ArrayList<ListItem>();
		items.add(new ListItem(getString(R.string.editor_quick_preview), ""));
		items.add(new ListItem(getString(R.string.editor_preview_in_browser), ""));
		
		if(mParent.isUsingTabletLayout()){
			items.add(new ListItem(getString(R.string.editor_live_preview), ""));
		}

		ListItemAdapter adapter = new ListItemAdapter(getActivity(), R.layout.overflow_list_item, items);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pw.dismiss();

				switch(position){
				case 0:
					quickPreview();
					break;
				case 1:
					// The browser preview always uses the displayed document.
					previewInBrowser(mDocumentsManager.getDisplayedDocument());
					break;
				case 2:
					livePreview();
					break;
				}
			}
		});

		pw.setAnimationStyle(android.R.style.Animation_Dialog);
		pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		pw.setBackgroundDrawable(new BitmapDrawable());
		int xOffset = calculateDropdownOffset(v, popupWidth);
		pw.showAsDropDown(v, xOffset, 0);
	}
	
	/**
	 * Toggles the preview panel preference. A non-premium user can always hide a visible panel,
	 * but asking to show a hidden one opens the upgrade screen instead.
	 */
	private void livePreview(){

		boolean previewPanelVisible = QuodaPreferences.getInstance().getPreviewPanelVisible();

		if ((!previewPanelVisible) && (!QuodaApplication.isPremium())) {
			Intent intent = new Intent(getActivity(), UpgradeActivity.class);
			intent.putExtra("trigger", "locked_feature");
			startActivity(intent);
		} else {
			QuodaPreferences.getInstance().setPreviewPanelVisible(!previewPanelVisible);
		}
	}
	
	/**
	 * False for a null or empty path, which is how unsaved new documents are recognised.
	 */
	private boolean documentHasFilepath(final Document document) {
		return document.getFilePath() != null && document.getFilePath().length() > 0;
	}
	
	/**
	 * False for null, for the NO_BASE_URL sentinel and for an empty string.
	 */
	private boolean documentHasBaseUrl(final Document document) {
		return document.getBaseURL() != null && !document.getBaseURL().equals(Document.NO_BASE_URL) && document.getBaseURL().length() > 0;
	}
	
	/**
	 * Picks what the browser loads. Documents without a path use a temp file; on the local
	 * filesystem Markdown goes through a temp file as HTML and other files open in place; on any
	 * other filesystem a set base URL is offered, otherwise a temp file is used.
	 */
	private void previewInBrowser(final Document document){
		if(!documentHasFilepath(document)){
			previewInBrowserFromTempFile(document);
		}
		else if(document.getFilesystem().equals("local")){
			if(document.getLanguage().getName().equalsIgnoreCase("markdown")){
				previewInBrowserFromTempFile(document);
			}
			else{
				previewInBrowserFromLocalFile(document);
			}
		}
		else{
			if(documentHasBaseUrl(document)){
				previewInBrowserFromBaseUrl(document);
			}
			else{
				previewInBrowserFromTempFile(document);
			}
		}
	}
	
	/**
	 * Writes the text to temp.<extension> in the app directory, so each preview overwrites the
	 * last temp file with that extension: page.php becomes temp.php. Markdown is rendered first
	 * and written as temp.html.
	 */
	private void previewInBrowserFromTempFile(final Document document){
		String fileExtension = Utils.getExtension(document.getFileName());
		String text = document.getText();
		
		if(document.getLanguage().getName().equalsIgnoreCase("markdown")){
			fileExtension = "html";
			text = convertToMarkdown(text);
		}
		
		File quodaDir = Directories.DIRECTORY_QUODA;
		
		// The directory is created when missing, together with any missing parents.
		if (!quodaDir.exists() || !quodaDir.isDirectory()) {
			quodaDir.mkdirs();
		}

		String tempPath = quodaDir.getAbsolutePath() + "/temp." + fileExtension;
		try{
			// OutputStreamWriter without a charset writes in the platform default charset, not in
			// the document's encoding.
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(tempPath));
			outputStreamWriter.write(text);
			outputStreamWriter.close();
		}
		catch(Exception e){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Error Previewing File");
			builder.setMessage("Unable to preview file due to an error");
			builder.setNeutralButton("Dismiss", null);
			builder.show();
		}
		// local=true makes the chosen browser receive this path as a file URI.
		previewBrowserPicker(true, tempPath);
	}
	
	/**
	 * An unsaved local document prompts first: Yes saves and then previews, No previews the file
	 * as last written to disk, and Cancel does nothing. A saved document previews its path
	 * directly.
	 */
	private void previewInBrowserFromLocalFile(final Document document){
		if(document.getIsSaved() == false){
			/* Save To Preview Dialog */
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.editor_file_save_before_preview_dialog_title);
			String currentDocument = mDocumentsManager.getDisplayedDocument().getFileName();
			String message = String.format(getString(R.string.editor_file_save_before_preview_dialog_message), currentDocument);
			builder.setMessage(message);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The save gets a dedicated listener, so the standard saved toast is not
					// shown; only completion and filesystem errors are acted on.
					FileOpenSaveServices.saveFile(document, new FileOpenSaveServices.FilesystemOperationListener() {
						public void onSaveFileFinished(Document document) {
							
							String path;
							if(document.getLanguage().getName().equalsIgnoreCase("markdown")){
								String text = convertToMarkdown(document.getText());
								File quodaDir = Directories.DIRECTORY_QUODA;
								
								if (!quodaDir.exists() || !quodaDir.isDirectory()) {
									quodaDir.mkdirs();
								}
								
								path = quodaDir.getAbsolutePath() + "/temp.html";
								try{
									OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(path));
									outputStreamWriter.write(text);
									outputStreamWriter.close();
								}
								catch(Exception e){
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle("Error Previewing File");
									builder.setMessage("Unable to preview file due to an error");
									builder.setNeutralButton("Dismiss", null);
									builder.show();
								}
							}
							else{
								path = document.getFilePath();
							}
							// The chosen path is handed to the browser picker as a local file.
							previewBrowserPicker(true, path);
						}
						
						public void onSaveFileStart(Document document) {}
						public void onOpenFileStart(Document document) {}
						public void onInternetRequiredAndUnavailable() {}
						public void onOpenFileFinished(Document document) {}
						public void onFilesystemException(FilesystemException e) {
							// Show an error about being unable to preview the file
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("Error Previewing File");
							builder.setMessage("Unable to preview file due to an error");
							builder.setNeutralButton("Dismiss", null);
							builder.show();
						}
						public void onAuthNeededException(AuthNeededException e) {}
					});
				}
			});
			
			builder.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// No opens the file as it is on disk, so unsaved edits are not in the preview.
					previewBrowserPicker(true, document.getFilePath());
				}
			});
			
			builder.setNegativeButton(R.string.cancel, null);
			builder.show();
		}
		else{
			previewBrowserPicker(true, document.getFilePath());
		}
	}
	
	/**
	 * Offers two sources: a temp copy of the current text, or the document's base URL opened as a
	 * remote address with local=false.
	 */
	private void previewInBrowserFromBaseUrl(final Document document){
		// The base URL is formatted into a resource string to label the second choice.
		String previewBaseUrl = String.format(getString(R.string.editor_preview_source_base_url), document.getBaseURL());
		
		final CharSequence[] items = {
			getString(R.string.editor_preview_source_local_copy), 
			previewBaseUrl
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.editor_preview_source_dialog_title);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if(item == 0){
					previewInBrowserFromTempFile(document);
				}
				else{
					previewBrowserPicker(false, document.getBaseURL());
				}
			}
		});
		builder.show();
	}
	
	/**
	 * Renders Markdown text to HTML with Markdown4jProcessor; on IOException it logs and returns
	 * null.
	 */
	private String convertToMarkdown(final String markdown){
		String s = null;
		try {
			s = new Markdown4jProcessor().process(markdown);
		} catch (IOException e1) {
			Log.e("EditorPanel", "Markdown4jProcessor threw an exception when converting Markdown to HTML for Preview with message: " + e1.getMessage());
		}
		return s;
	}
	
	/**
	 * Row model for the browser chooser; toString returns the text, which ArrayAdapter uses for
	 * the label of a row it has not customised.
	 */
	public static class Item{
		public final String text;
		public final Drawable icon;
		public Item(String text, Drawable icon) {
			this.text = text;
			this.icon = icon;
		}
		@Override
		public String toString() {
			return text;
		}
	}
	
	/**
	 * Finds browsers by asking the package manager which activities handle ACTION_VIEW of an http
	 * URL by default. None gives a toast, one is launched straight away, and several are offered
	 * in a dialog showing each app's label and icon.
	 */
	private void previewBrowserPicker(final boolean local, final String uri){
		final PackageManager packageManager = QuodaApplication.getContext().getPackageManager();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The URL only serves as a probe for the query; nothing is loaded from it.
		intent.setData(Uri.parse("http://www.browsercheck.example"));
		final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		if(list.size() == 0){
			showToast(R.string.editor_preview_no_browser);
		}
		else if(list.size() == 1){
			previewInBrowser(local, uri, list.get(0).activityInfo.packageName);
		}
		else{
			ArrayList<Item> items = new ArrayList<Item>();
			for (ResolveInfo info : list) {
				CharSequence browserName = packageManager.getApplicationLabel(info.activityInfo.applicationInfo);
				items.add(new Item(browserName.toString(), info.activityInfo.applicationInfo.loadIcon(packageManager)));
			}
			
			// Copied into a final local so the adapter subclass below can read it.
			final ArrayList<Item> finalItems = items;
			
			ListAdapter adapter = new ArrayAdapter<Item>(
				getActivity(),
				android.R.layout.select_dialog_item,
				android.R.id.text1,
				items)
			{
				public View getView(int position, View convertView, ViewGroup parent) {
					//Use super class to create the View
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView)v.findViewById(android.R.id.text1);
					
					//Put the image on the TextView
					tv.setCompoundDrawablesWithIntrinsicBounds(finalItems.get(position).icon, null, null, null);
					
					tv.setText(finalItems.get(position).text);
					
					//Add margin between image and text (support various screen densities)
					int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
					tv.setCompoundDrawablePadding(dp5);
					
					return v;
				}
			};
			
			new AlertDialog.Builder(getActivity())
				.setTitle("Preview In")
				.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Rows were built in the order of list, so the tapped index picks the
						// matching ResolveInfo.
						String applicationPackage = list.get(item).activityInfo.applicationInfo.packageName;
						if(!previewInBrowser(local, uri, applicationPackage)){
							showToast(R.string.editor_preview_failed_to_open_browser);
						}
					}
				}).show();
		}
	}
	
	/**
	 * Returns false only when starting the browser throws. Non-premium users are sent to the
	 * upgrade screen and true is returned, so the caller shows no failure toast.
	 */
	private boolean previewInBrowser(final boolean local, final String uri, final String appPackage){
		
		if(!QuodaApplication.isPremium()){
			Intent intent = new Intent(getActivity(), UpgradeActivity.class);
			intent.putExtra("trigger", "locked_feature");
	        startActivity(intent);
	        return true;
		}
		
		try{
			// For the package compared here, an explicit launcher component is started with the
			// URI as data instead of a plain ACTION_VIEW aimed at the package.
			if(appPackage.equalsIgnoreCase("com.android.chrome")){
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setComponent(ComponentName.unflattenFromString("com.android.chrome/com.android.chrome.Main"));
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				if(local){
					i.setData(Uri.parse("file://" + uri));
				}
				else{
					i.setData(Uri.parse(uri));
				}
				startActivity(i);
			}
			else{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW);
				browserIntent.setPackage(appPackage);
				if(local){
					browserIntent.setDataAndType(Uri.parse("file://" + uri), "text/html");
				}
				else{
					browserIntent.setDataAndType(Uri.parse((uri.startsWith("http://") || uri.startsWith("https://")) ? uri : "http://" + uri), "text/html");
				}
				
				startActivity(browserIntent);
			}
			return true;
		}
		catch(Exception e){
			showToast("Unable to preview file");
			Log.e("EditorPanel", "Unable to preview file in browser with remote URL due to Exception with message: " + e.getMessage());
		}
		return false;
	}

	/**
	 * Fills the properties layout from the displayed document: name, path with its filesystem's
	 * protocol prefix, type, base URL, encoding, line delimiters, word, character and line counts,
	 * and UUID.
	 */
	public void showPropertiesDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.editor_properties_dialog_title);
		Document document = mDocumentsManager.getDisplayedDocument();
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_properties, null);
		builder.setView(view);

		/* Setup the dialog views */
		TextView filenameView = (TextView) view.findViewById(R.id.dialog_props_filename);
		String filename = String.format(getString(R.string.editor_properties_dialog_filename), document.getFileName());
		filenameView.setText(filename);
		
		TextView filepath = (TextView) view.findViewById(R.id.dialog_props_filepath);
		StringBuilder path = new StringBuilder();
		
		// A null path shows the no-filepath text and skips the filesystem lookup.
		if (document.getFilePath() == null) {
			path.append(getString(R.string.editor_properties_dialog_no_filepath));
		} else {
			final Filesystem filesystem = mFilesystemsManager.getFilesystem(document.getFilesystem());
			path.append(filesystem.getProtocolPrefix());
			path.append(document.getFilePath());
		}

		filepath.setText(String.format(getString(R.string.editor_properties_dialog_filepath), path));

		TextView filetype = (TextView) view.findViewById(R.id.dialog_props_filetype);
		filetype.setText(String.format(getString(R.string.editor_properties_dialog_filetype), Utils.getFileTypeName(document.getFileName())));
		TextView baseurl = (TextView) view.findViewById(R.id.dialog_props_base_url);
		
		String url;
		// Both null and the NO_BASE_URL sentinel show the no-base-URL text.
		if(document.getBaseURL() != null){
			if(document.getBaseURL().equals(Document.NO_BASE_URL)){
				url = getString(R.string.editor_properties_dialog_no_base_url);
			}
			else{
				url = document.getBaseURL();
			}
		}
		else{
			url = getString(R.string.editor_properties_dialog_no_base_url);
		}
		
		baseurl.setText(String.format(getString(R.string.editor_properties_dialog_base_url), url));
		TextView encoding = (TextView) view.findViewById(R.id.dialog_props_encoding);
		encoding.setText(String.format(getString(R.string.editor_properties_dialog_encoding), document.getEncoding()));
		TextView linebreaks = (TextView) view.findViewById(R.id.dialog_props_linebreaks);
		// The numeric line break code is turned into a readable name by LineBreak.
		linebreaks.setText(String.format(getString(R.string.editor_properties_dialog_line_delimiters), LineBreak.toStringWithDescription(document.getLinebreakCode())));
		
		// Words and characters are counted from the code view, while the line count below comes
		// from the document.
		WordCounter.WordCountResult result = WordCounter.count(mCodeView);
		TextView wordcount = (TextView) view.findViewById(R.id.dialog_props_word_count);
		wordcount.setText(String.format(getString(R.string.editor_properties_dialog_word_count), result.words));
		TextView charcount = (TextView) view.findViewById(R.id.dialog_props_char_count);
		charcount.setText(String.format(getString(R.string.editor_properties_dialog_character_count), result.charactrers));
		TextView linecount = (TextView) view.findViewById(R.id.dialog_props_line_count);
		linecount.setText(String.format(getString(R.string.editor_properties_dialog_line_count), mDocumentsManager.getDisplayedDocument().getLineCount()));
		TextView uuid = (TextView) view.findViewById(R.id.dialog_props_uuid);
		uuid.setText(String.format(getString(R.string.editor_properties_dialog_uuid), mDocumentsManager.getDisplayedDocument().getUUID()));
		builder.create().show();
	}
	
	/**
	 * Creates a document from template 0 named Untitled.
	 */
	public void onNewClick(){
		NewFileCreator.createNewFile(0, "Untitled", getActivity());
	}

	/**
	 * Dialog with a file name field and template, line break and encoding spinners. Typing a name
	 * preselects a template by its extension, and Create maps the choices to NewFileCreator's
	 * arguments.
	 */
	public void onNewFromTemplateClick(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_new_file, null);
		final EditText edtFilename = (EditText) view.findViewById(R.id.new_file_filename);
		final Spinner spnTemplate = (Spinner) view.findViewById(R.id.new_file_template);
		final Spinner spnLinebreak = (Spinner) view.findViewById(R.id.new_file_linebreak);
		final Spinner spnEncoding = (Spinner) view.findViewById(R.id.new_file_encoding);
		spnLinebreak.setSelection(1); // '\n'

		// The order of these labels fixes the spinner positions on which both the Create switch
		// and the file name watcher rely.
		CharSequence[] templates = {
				"Blank",
				"CSS",
				"C# Class",
				"C# Interface",
				"C# Enumeration",
				"C# Struct",
				"HTML5",
				"HTML 4.01 Strict",
				"HTML 4.01 Transitional",
				"XHTML 1.1",
				"XHTML 1 Frameset",
				"XHTML 1 Strict",
				"XHTML 1 Transitional",
				"Java Class",
				"Java Interface",
				"JavaScript",
				"PHP",
				"Python Class",
				"Python Class With Args",
				"VBScript",
				"Visual Basic Class",
				"Visual Basic Interface",
				"Visual Basic Module",
				"XML"
		};

		ArrayAdapter<CharSequence> templateadapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_spinner_item, templates);
		templateadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnTemplate.setAdapter(templateadapter);
		spnTemplate.setSelection(0);

		builder.setView(view);
		builder.setTitle("New File");
		builder.setPositiveButton("Create", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int button){
				int linebreaks = spnLinebreak.getSelectedItemPosition();
				if(linebreaks == 0){
					linebreaks = 0;
				}
				else if(linebreaks == 1){
					linebreaks = 1;
				}
				else if(linebreaks == 2){
					linebreaks = 2;
				}
				// The encoding name comes from the encodings_open array at the spinner's position,
				// so the spinner entries and that array must line up.
				String encoding = getActivity().getResources().getStringArray(R.array.encodings_open)[spnEncoding.getSelectedItemPosition()];
				String filename = edtFilename.getText().toString();
				int template = 0;
				int templateselection = spnTemplate.getSelectedItemPosition();
				// Maps the spinner position to the NewFileCreator template id
				switch(templateselection){
				case 0:
					template = 0;
					break;
				case 1:
					template = 8;
					break;
				case 2:
					template = 9;
					break;
				case 3:
					template = 10;
					break;
				case 4:
					template = 11;
					break;
				case 5:
					template = 12;
					break;
				// For example position 6, HTML5, becomes template 3, and position 13, Java Class,
				// becomes 19; a position with no case leaves 0.
				case 6:
					template = 3;
					break;
				case 7:
					template = 1;
					break;
				case 8:
					template = 2;
					break;
				case 9:
					template = 4;
					break;
				case 10:
					template = 5;
					break;
				case 11:
					template = 6;
					break;
				case 12:
					template = 7;
					break;
				case 13:
					template = 19;
					break;
				case 14:
					template = 20;
					break;
				case 15:
					template = 13;
					break;
				case 16:
					template = 16;
					break;
				case 17:
					template = 17;
					break;
				case 18:
					template = 18;
					break;
				case 19:
					template = 14;
					break;
				case 20:
					template = 21;
					break;
				case 21:
					template = 23;
					break;
				case 22:
					template = 22;
					break;
				case 23:
					template = 15;
					break;
				}
				NewFileCreator.createNewFile(template, filename, linebreaks, encoding, getActivity());
			}
		});

		// Lower-cases the name and tests its ending on every edit, so Index.HTML selects position
		// 6, HTML5, and a name ending in .xml selects 23, XML.
		edtFilename.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable editable) {
				String filename = edtFilename.getText().toString().toLowerCase();

				if(filename.endsWith(".htm") || filename.endsWith(".html")){
					spnTemplate.setSelection(6);
				}
				else if(filename.endsWith(".xhtml") || filename.endsWith(".xhtm")){
					spnTemplate.setSelection(9);
				}
				else if(filename.endsWith(".css")){
					spnTemplate.setSelection(1);
				}
				else if(filename.endsWith(".cs")){
					spnTemplate.setSelection(2);
				}
				else if(filename.endsWith(".java")){
					spnTemplate.setSelection(13);
				}
				else if(filename.endsWith(".js")){
					spnTemplate.setSelection(15);
				}
				else if(filename.endsWith(".php") || filename.endsWith(".php3") || filename.endsWith(".php4")){
					spnTemplate.setSelection(16);
				}
				else if(filename.endsWith(".py")){
					spnTemplate.setSelection(17);
				}
				else if(filename.endsWith(".vbs")){
					spnTemplate.setSelection(19);
				}
				else if(filename.endsWith(".vb")){
					spnTemplate.setSelection(20);
				}
				else if(filename.endsWith(".xml")){
					spnTemplate.setSelection(23);
				}
				else if(filename.endsWith(".cc") ||
						filename.endsWith(".c++") ||
						filename.endsWith(".cpp") ||
						filename.endsWith(".cc") ||
						filename.endsWith(".cp") ||
						filename.endsWith(".cxx") ||
						filename.endsWith(".hh") ||
						filename.endsWith(".h++") ||
						filename.endsWith(".hpp") ||
						filename.endsWith(".hp") ||
						filename.endsWith(".hxx") ||
						filename.endsWith(".inl") ||
						filename.endsWith(".ipp")){
					spnTemplate.setSelection(0);
				}
				else if(filename.endsWith(".c") || filename.endsWith(".h")){
					spnTemplate.setSelection(0);
				}
				else{
					spnTemplate.setSelection(0);
				}
			}
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		builder.setNegativeButton("Cancel", null);
		Dialog dialog = builder.create();
		// The keyboard is asked to show at once so the file name can be typed straight away.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}

	/**
	 * Single-choice list of languages. A tap applies the language to the displayed document at
	 * once, OK reruns the styler and may offer a file association, and Cancel restores the
	 * language the document had when the dialog opened.
	 */
	public void showForceSyntaxDialog(){
		final CharSequence[] items = {
				"None",
				"ActionScript",
				"C",
				"C++",
				"C#",
				"CSS",
				"Haskell",
				"HTML",
				"Java",
				"JavaScript",
				"Lisp",
				"Lua",
				"Markdown",
				"Objective-C",
				"Perl",
				"PHP",
				"Python",
				"Ruby",
				"SQL",
				"Visual Basic",
				"XML"
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Force Syntax");
		final Document doc = mDocumentsManager.getDisplayedDocument();

		// The current language name picks the checked row, and a name not listed leaves row 0,
		// None, checked. The first two comparisons are case-sensitive, the rest ignore case.
		int selecteditem = 0;

		if(doc.getLanguage().getName().equals("actionscript")){
			selecteditem = 1;
		}
		else if(doc.getLanguage().getName().equals("c")){
			selecteditem = 2;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("c++")){
			selecteditem = 3;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("c#")){
			selecteditem = 4;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("css")){
			selecteditem = 5;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("haskell")){
			selecteditem = 6;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("html")){
			selecteditem = 7;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("java")){
			selecteditem = 8;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("javascript")){
			selecteditem = 9;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("lisp")){
			selecteditem = 10;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("lua")){
			selecteditem = 11;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("markdown")){
			selecteditem = 12;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("objective-c")){
			selecteditem = 13;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("perl")){
			selecteditem = 14;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("php")){
			selecteditem = 15;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("python")){
			selecteditem = 16;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("ruby")){
			selecteditem = 17;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("sql")){
			selecteditem = 18;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("visualbasic")){
			selecteditem = 19;
		}
		else if(doc.getLanguage().getName().equalsIgnoreCase("xml")){
			selecteditem = 20;
		}

		builder.setSingleChoiceItems(items, selecteditem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if(item == 0){
					doc.setSpans(null);
					doc.setContextSpans(null);
					// Old spans are cleared and EVENT_DOCUMENT_SPANS_CHANGED is sent before switching
					// to "unknown", so CodeView drops the previous highlighting. onReceiveEvent
					// handles EVENT_DOCUMENT_SPANS_CHANGED by calling onDocumentSpansUpdated.
					DataController.getInstance().sendEvent(DataController.EVENT_DOCUMENT_SPANS_CHANGED);
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("unknown"));
				}
				else if(item == 1){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("actionscript"));
				}
				else if(item == 2){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("c"));
				}
				else if(item == 3){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("c++"));
				}
				else if(item == 4){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("c#"));
				}
				else if(item == 5){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("css"));
				}
				else if(item == 6){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("haskell"));
				}
				else if(item == 7){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("html"));
				}
				else if(item == 8){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("java"));
				}
				else if(item == 9){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("javascript"));
				}
				else if(item == 10){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("lisp"));
				}
				else if(item == 11){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("lua"));
				}
				else if(item == 12){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("markdown"));
				}
				else if(item == 13){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("objective-c"));
				}
				else if(item == 14){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("perl"));
				}
				else if(item == 15){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("php"));
				}
				else if(item == 16){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("python"));
				}
				else if(item == 17){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("ruby"));
				}
				else if(item == 18){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("sql"));
				}
				else if(item == 19){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("visualbasic"));
				}
				else if(item == 20){
					doc.setLanguage(LanguagesManager.getInstance().getLanguage("xml"));
				}
			}
		});

		// Captured before the dialog shows, so Cancel undoes every tap made in it.
		final Language initiallang = doc.getLanguage();
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {

				// The file's extension, for example js for app.js, is looked up in the file
				// associations.
				String extension = Utils.getExtension(doc.getFileName());
				LanguagesManager manager = LanguagesManager.getInstance();
				Language associatedLanguage = manager.getFileAssociations().getLanguageForFileExtension(extension);

				// No prompt when the file has no extension, or when the extension is already
				// associated with the chosen language.
				if((extension == null) || 
						(extension.length() <= 0) || 
						(associatedLanguage != null) && 
						(associatedLanguage.getName().equalsIgnoreCase(doc.getLanguage().getName()))){
					mDocumentsManager.getDisplayedDocument().getLanguage().runStyler();
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("File Association");
				// The question names the newly chosen language and the file's extension.
				builder.setMessage("Always use " + doc.getLanguage().getName() + " for *." + Utils.getExtension(doc.getFileName()) + " files?");
				builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, final int which) {
						// The association is stored against the file name and the chosen
						// language's name.
						LanguagesManager.getInstance().getFileAssociations().associateFilename(doc.getFileName(), doc.getLanguage().getName());
					}
				});
				builder.setNegativeButton("No", null);
				builder.show();
				// The styler runs at once; the association question does not wait for an answer.
				mDocumentsManager.getDisplayedDocument().getLanguage().runStyler();
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Restores the language captured when the dialog opened.
				doc.setLanguage(initiallang);
			}
		});
		builder.show();
	}

	/**
	 * Applies the chosen delimiter to the document as soon as a row is tapped; OK reruns the
	 * styler and Cancel restores the code read when the dialog opened.
	 */
	public void showLineDelimitersDialog(){
		final CharSequence[] items = {
				"LF (Unix/Linux/Mac OS X)",
				"CR (Classic Mac OS)",
				"CRLF (Windows)"
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Line Delimiters");
		// -1 leaves no row checked when the code is none of 0, 1 or 2.
		int selecteditem = -1;
		// Line break codes: 0 = CR, 1 = LF, 2 = CRLF
		final int originalLinebreak = mDocumentsManager.getDisplayedDocument().getLinebreakCode();
		// The rows list LF first, so code 1 is row 0 and code 0 is row 1; CRLF is 2 in both.
		if(originalLinebreak == 1){
			selecteditem = 0;
		}
		else if(originalLinebreak == 0){
			selecteditem = 1;
		}
		else if(originalLinebreak == 2){
			selecteditem = 2;
		}
		builder.setSingleChoiceItems(items, selecteditem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				Document document = mDocumentsManager.getDisplayedDocument();
				// Rows are mapped back the same way: row 0 sets code 1 and row 1 sets code 0.
				if(item == 0){
					document.setLineDelimStyle(1);
				}
				else if(item == 1){
					document.setLineDelimStyle(0);
				}
				else if(item == 2){
					document.setLineDelimStyle(2);
				}
			}
		});

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				mDocumentsManager.getDisplayedDocument().getLanguage().runStyler();
			}
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mDocumentsManager.getDisplayedDocument().setLineDelimStyle(originalLinebreak);
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Lists the encodings array with the current encoding checked. OK checks the choice with
	 * Charset and either sets it on a document without a path or reloads the file from its
	 * filesystem in the new encoding.
	 */
	public void showEncodingDialog(){
		final Document document = mDocumentsManager.getDisplayedDocument();
		final CharSequence[] items = getResources().getTextArray(R.array.encodings);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Encoding");
		final String originalEncoding = mDocumentsManager.getDisplayedDocument().getEncoding();

		// A case-insensitive match picks the checked row; with no match row 0 is checked while
		// selectedEncoding still holds the document's own encoding.
		int selecteditem = 0;
		for(int i = 0; i < items.length; i++){
			if(items[i].toString().equalsIgnoreCase(originalEncoding)){
				selecteditem = i;
				break;
			}
		}

		selectedEncoding = document.getEncoding();

		builder.setSingleChoiceItems(items, selecteditem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				selectedEncoding = items[item].toString();
			}
		});

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, final int which) {
				try{
					// Charset.isSupported returns false for an unknown name and throws for a badly
					// formed one, and both lead to the unsupported-encoding dialog.
					if(Charset.isSupported(selectedEncoding)){
						// Choosing the encoding the document already has does nothing.
						if(!document.getEncoding().equals(selectedEncoding)){
							if(!documentHasFilepath(document)){
								// A document without a path only records the encoding, since there
								// is no file to read again.
								document.setEncoding(selectedEncoding);
								showToast("Encoding set to " + selectedEncoding);
							}
							else{
								// A saved file is reloaded at once; one with unsaved changes asks
								// first, because reloading discards them.
								if(document.getIsSaved()){
									reopenWithEncoding(document, selectedEncoding);
								}
								else{
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle("Reload Using Encoding");
									builder.setMessage("All unsaved changes will be lost. Continue?");
									builder.setNegativeButton("No", null);
									builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which){
											reopenWithEncoding(document, selectedEncoding);
										}
									});
									builder.show();
								}
							}
						}
					}
					else{
						showUnsupportedEncodingDialog(selectedEncoding);
					}
				}
				catch(Exception e){
					showUnsupportedEncodingDialog(selectedEncoding);
				}
			}
		});

		builder.setNegativeButton("Cancel", null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Reports an encoding this device's Charset support rejects.
	 */
	private void showUnsupportedEncodingDialog(final String encoding){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Unsupported Encoding");
		builder.setMessage("Your device does not support " + encoding);
		builder.setNeutralButton("Dismiss", null);
		builder.show();
	}

	/**
	 * Reloads the document's file object through FileOpenSaveServices with the given encoding. On
	 * completion the action bar and view are refreshed and the encoding the document ended up with
	 * is shown; errors get dialogs here instead of the standard listener's events.
	 */
	private void reopenWithEncoding(final Document document, final String encoding){
		FileOpenSaveServices.openFile(document, encoding, document.getFileObject(), new FileOpenSaveServices.FilesystemOperationListener() {	
			public void onSaveFileStart(Document document) {}
			public void onOpenFileStart(Document document) {}
			public void onSaveFileFinished(Document document) {}
			public void onOpenFileFinished(Document document) {
				configureActionbar();
				mCodeView.refresh();
				showToast("Reopened using " + document.getEncoding());
			}
			
			public void onInternetRequiredAndUnavailable() {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Error Previewing File");
				builder.setMessage("No internet connection: make sure you are connected to WiFi or have mobile signal and that your device is not in aeroplane mode");
				builder.setNeutralButton("Dismiss", null);
				builder.show();
			}
			
			public void onFilesystemException(FilesystemException e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Error Opening File");
				builder.setMessage(e.getUserMessage());
				builder.setNeutralButton("Dismiss", null);
				builder.show();
			}
			
			public void onAuthNeededException(AuthNeededException e) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Error Opening File");
				builder.setMessage("Error when performing authorisation");
				builder.setNeutralButton("Dismiss", null);
				builder.show();
			}
		});
	}

	/**
	 * Only inflates the panel; views are looked up later through the activity, in
	 * onActivityCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		return inflater.inflate(R.layout.panel_editor, container, false);
	}

	/**
	 * Decides which action bar buttons fit. It needs measured widths and only sets visibility; the
	 * options menu and overflow popup read those visibilities to list whatever is hidden.
	 */
	@SuppressLint("NewApi")
	public void configureActionbar(){

		mOverflowButton.setVisibility(View.VISIBLE);

		/* The overflow button is shown from API 11 on, unless the device has a hardware menu key */
		boolean showOverflow;
		// API 10 and below never show the overflow button, 11 to 13 always do, and 14 and up show
		// it unless the device has a hardware menu key; without it, hidden buttons are reached
		// through onCreateOptionsMenu.
		if(Build.VERSION.SDK_INT <= 10){
			showOverflow = false;
		}
		else{
			if(Build.VERSION.SDK_INT >= 14){
				if((getActivity() != null) && ViewConfiguration.get(getActivity()).hasPermanentMenuKey()){
					showOverflow = false;
				}
				else{
					showOverflow = true;
				}
			}
			else{
				showOverflow = true;
			}
		}

		int iconwidth = mOverflowButton.getWidth();
		// The room left for icons once the document switcher has taken its width.
		int availableWidth = mActionbar.getWidth() - mDocumentSwitcher.getWidth();

		// The show-file-browser button appears on screens at least 800dp wide whenever the browser
		// panel is hidden, or in the tablet layout when both panels are hidden, and takes space
		// from the icons.
		if(Utils.getScreenWidthDp(mParent) >= 800 && !mPreferencesManager.getFilebrowserPanelVisible()) {
			availableWidth -= (iconwidth - Utils.dpAsPixels(1)); // Account for the 1dp wide divider
			mShowFileBrowserButton.setVisibility(View.VISIBLE);
			mShowFileBrowserDivider.setVisibility(View.VISIBLE);
		}
		else if(mParent.isUsingTabletLayout() && !mPreferencesManager.getPreviewPanelVisible() && !mPreferencesManager.getFilebrowserPanelVisible()){
			availableWidth -= (iconwidth - Utils.dpAsPixels(1)); // Account for the 1dp wide divider
			mShowFileBrowserButton.setVisibility(View.VISIBLE);
			mShowFileBrowserDivider.setVisibility(View.VISIBLE);
		}
		else{
			mShowFileBrowserButton.setVisibility(View.GONE);
			mShowFileBrowserDivider.setVisibility(View.GONE);
		}

		// Before the first layout, getWidth() is 0 and this whole block is skipped, leaving
		// visibilities as they were. That is why onResume and EVENT_WORKSPACE_CHANGED post configureActionbar to
		// the action bar instead of calling it directly.
		if(iconwidth != 0){
			// Number of icons that fit: 700px of room and 96px icons give 700 / 96 = 7 in integer
			// division, so the remainder is already gone before the conversion to float.
			float numberOfItems = Math.abs(availableWidth / iconwidth);
			float excess = Math.abs(numberOfItems % 1);
			numberOfItems -= excess;

			// The overflow button takes one slot, so 7 becomes 6.
			if(showOverflow){
				numberOfItems--;
				mOverflowButton.setVisibility(View.VISIBLE);
			}
			else{
				mOverflowButton.setVisibility(View.GONE);
			}

			// Priority order: earlier buttons stay visible longest. With 6 slots undo, redo, file,
			// edit, find and tools show, and preview is hidden.
			ImageButton[] buttons = {
					mUndoButton,
					mRedoButton,
					mFileButton,
					mEditButton,
					mFindButton,
					mToolsButton,
					mPreviewButton
			};

			int i;

			// With the overflow shown and no room, 0 - 1 = -1 is clamped to 0, so every button in
			// the array is hidden.
			if(numberOfItems < 0){
				numberOfItems = 0;
			}

			for(i = 0; ((i < (int) numberOfItems) && (i < buttons.length)); i++){
				buttons[i].setVisibility(View.VISIBLE);
			}

			for(; i < buttons.length; i++){
				buttons[i].setVisibility(View.GONE);
			}

			// The undo and redo icons are set from the displayed document's stacks, so they are
			// right straight after a document switch.
			Document document = mDocumentsManager.getDisplayedDocument();
			if(document != null){

				if(document.getUndoStack() != null && document.getUndoStack().canUndo()){
					mUndoButton.setImageResource(R.drawable.ic_action_undo_enabled);
				}
				else{
					mUndoButton.setImageResource(R.drawable.ic_action_undo_disabled);
				}

				if(document.getRedoStack() != null && document.getRedoStack().canUndo()){
					mRedoButton.setImageResource(R.drawable.ic_action_redo_enabled);
				}
				else{
					mRedoButton.setImageResource(R.drawable.ic_action_redo_disabled);
				}
			}
			else{
				Log.d("EditorPanel.configureActionbar(): Failed to configure undo and redo buttons", "Failed to configure undo and redo buttons, as getDisplayedDocument() return null");

				mRedoButton.setImageResource(R.drawable.ic_action_redo_disabled);
				mUndoButton.setImageResource(R.drawable.ic_action_undo_disabled);
			}
		}
	}

	/**
	 * Checks connectivity before asking for a URL; the URL reaches SourceDownloader from either
	 * the Download button or the keyboard's editor action.
	 */
	public void showDownloadDialog(){
		if(!Utils.isConnectedToInternet()){
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("No Internet");
			alert.setMessage("Cannot download source: there is no internet connection.");
			alert.setNeutralButton("Dismiss", null);
			alert.show();
		}
		else{
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Download Source");
			final EditText input = new EditText(getActivity());
			input.setPadding(10, 10, 10, 10);
			input.setHint("URL");
			input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
			alert.setView(input);
			alert.setPositiveButton("Download", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int whichButton){
					String url = input.getText().toString();
					new SourceDownloader().downloadSource(url, true, getActivity());
				}
			});

			alert.setNegativeButton("Cancel", null);
			final Dialog downloadDialog = alert.create();
			downloadDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			downloadDialog.show();

			// Set after the dialog is shown; it dismisses the dialog itself because it is not a
			// dialog button, and any editor action starts the download.
			input.setOnEditorActionListener(new TextView.OnEditorActionListener(){
				public boolean onEditorAction(TextView textView, int actionId, KeyEvent event){
					String url = input.getText().toString();
					new SourceDownloader().downloadSource(url, true, getActivity());
					downloadDialog.dismiss();
					return true;
				}
			});
		}
	}

	/**
	 * Anchors to the Edit button when it is shown and to the overflow button otherwise.
	 */
	public void displayEditMenu(){
		View v;
		if(mEditButton.getVisibility() == View.VISIBLE){
			v = mEditButton;
		}
		else{
			v = mOverflowButton;
		}

		/* Setup the popup window */
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		int popupWidth = Utils.dpAsPixels(200);
		final PopupWindow pw = new PopupWindow(inflater.inflate(R.layout.overflow_menu, null, false), popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		ListView listview = (ListView) pw.getContentView().findViewById(R.id.editor_overflow_list);

		/* Setup the list view items */
		List<ListItem> items = new ArrayList<ListItem>();

		items.add(new ListItem(getString(R.string.editor_menu_edit_comment_out), ""));
		items.add(new ListItem(getString(R.string.editor_menu_edit_indent_selection), ""));
		items.add(new ListItem(getString(R.string.editor_menu_edit_unindent_selection), ""));
		items.add(new ListItem(getString(R.string.editor_menu_edit_goto_line), ""));
		items.add(new ListItem(getString(R.string.editor_menu_edit_bookmark_line), ""));
		items.add(new ListItem(getString(R.string.editor_menu_edit_bookmark_selection), ""));
		items.add(new ListItem(getString(R.string.editor_menu_edit_view_bookmarks), ""));

		ListItemAdapter adapter = new ListItemAdapter(
				getActivity(), R.layout.overflow_list_item, items);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pw.dismiss();

				// Cases follow the order of the items added above; the first three act on CodeView
				// directly and the rest open dialogs or toggle bookmarks.
				switch(position){
				case 0:
					mCodeView.commentOutLine();
					break;
				case 1:
					mCodeView.indentSelection();
					break;
				case 2:
					mCodeView.unindentSelection();
					break;
				case 3:
					showGotoLineDialog();
					break;
				case 4:
					showBookmarkLineDialog();
					break;
				case 5:
					toggleSelectedLineBookmarked();
					break;
				case 6:
					showBookmarksDialog();
					break;
				}
			}
		});

		pw.setAnimationStyle(android.R.style.Animation_Dialog);
		pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		pw.setBackgroundDrawable(new BitmapDrawable());
		int xOffset = calculateDropdownOffset(v, popupWidth);
		pw.showAsDropDown(v, xOffset, 0);
	}
	
	/**
	 * Scans every line of the displayed document and lists the bookmarked ones as 1-based numbers,
	 * so a bookmark on line index 0 is shown as 1.
	 */
	public void showBookmarksDialog(){
		final ArrayList<String> items = new ArrayList<String>();
		Document doc = mDocumentsManager.getDisplayedDocument();
		LineObject l;
		int linecount = doc.getLineCount();

		for(int i = 0; i < linecount; i++){
			l = doc.getLinesCollection().getLine(i);
			if((l != null) && (l.getIsBookmarked())){
				items.add(Integer.toString(i + 1));
			}
		}

		String[] array = new String[items.size()];
		for(int i = 0; i < items.size(); i++){
			array[i] = items.get(i);
		}

		if(items.size() > 0){
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Bookmarked Lines");
			alert.setItems(array, new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					try{
						// The label is parsed back and 1 is subtracted to get the line index whose
						// start offset receives the caret; any failure becomes a toast.
						int lineNumber = Integer.parseInt(items.get(which)) - 1;
						int lineStart = mDocumentsManager.getDisplayedDocument().getIndexForStartOfLine(lineNumber);
						mCodeView.setSelection(lineStart);
					}
					catch(Exception e){
						showToast("Could not go to line " + items.get(which));	
					}
				}
			});

			alert.show();
		}
		else{
			showToast("No bookmarked lines");
		}
	}

	/**
	 * Takes a 1-based line number: entering 1 moves the caret to the start of line index 0, 0 is
	 * rejected, and a number at or past the line count is reported as missing.
	 */
	public void showGotoLineDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("Goto Line");
		final EditText input = new EditText(getActivity());
		input.setPadding(10, 10, 10, 10);
		input.setHint("Line Number");
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(input);
		alert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String s = input.getText().toString();
				int parseInt;

				try{
					parseInt = Integer.parseInt(s);
				}
				catch(Exception e){
					showToast("Invalid line index");
					return;
				}

				int lineNumber = parseInt - 1;

				if(lineNumber == -1){
					showToast("Line index must be above 0");
				}
				else{
					if(lineNumber < mDocumentsManager.getDisplayedDocument().getLineCount()){
						int linestart = mDocumentsManager.getDisplayedDocument().getIndexForStartOfLine(lineNumber);
						mCodeView.setSelection(linestart);
					}
					else{
						showToast("Line does not exist");
					}
				}
			}
		});

		Dialog dialog = alert.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}
	/**
	 * Takes the same 1-based number as go-to; the index must be from 0 to CodeView's line count
	 * minus 1. It only sets a bookmark and never clears one.
	 */
	public void showBookmarkLineDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("Bookmark Line");
		final EditText input = new EditText(getActivity());
		input.setPadding(10, 10, 10, 10);
		input.setHint("Line Number");
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		alert.setView(input);
		alert.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				try {
					int lineNumber = Integer.parseInt(value) - 1;

					if ((lineNumber >= mCodeView.getLineCount()) || lineNumber < 0) {
						showToast("Line does not exist");
					} else {
						mDocumentsManager
								.getDisplayedDocument()
								.getLinesCollection()
								.getLine(lineNumber).setIsBookmarked(true);
					}
				} catch (Exception e) {
					showToast("Invalid line index");
				}
			}
		});
		alert.show();
	}
	
	/**
	 * Flips the bookmark on the line holding the selection start.
	 */
	public void toggleSelectedLineBookmarked() {
		Document d = mDocumentsManager.getDisplayedDocument();
		int line = d.getLineForIndex(mCodeView.getSelectionStart());
		setLineBookmarked(line, !d.getLinesCollection().getLine(line).getIsBookmarked());
	}
	
	/**
	 * The line index is used as given, with no range check.
	 */
	public void setLineBookmarked(int line, boolean bookmarked) {
		mDocumentsManager.getDisplayedDocument().getLinesCollection().getLine(line).setIsBookmarked(bookmarked);
	}
	
	/**
	 * Moves the find UI through three states: from hidden it shows the find bar alone, from find
	 * bar only it hides it, and with replace open it slides the replace bar out first and then the
	 * find bar.
	 */
	public void onFindClick(){
		// 0 is the value of View.VISIBLE, used when the extra keys are restored.
		int visible = 0;
		
		if(mFindbar.getVisibility() == View.GONE){
			/* Show Find Bar */
			mReplaceLayout.setVisibility(View.GONE);
			mFindbar.setVisibility(View.VISIBLE);
			mFindbar.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top));
			mCodeView.clearFindResults();
			mFindbarFindText.requestFocus();
			// A non-empty selection becomes the search text; it is then selected in full so typing
			// replaces it.
			if(mCodeView.getSelectionStart() != mCodeView.getSelectionEnd()){
				mFindbarFindText.setText(mCodeView.getSelectedEditable().toString());
			}
			mFindbarFindText.selectAll();
			// The first search scrolls to a result, and the extra keys are hidden while the find
			// bar is open.
			find(true);
			mAdditionalKeys.setVisibility(View.GONE);
		}
		else if(mReplaceLayout.getVisibility() == View.GONE){
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
			mFindbar.startAnimation(anim);
			mFindbar.setVisibility(View.GONE);
			mReplaceLayout.setVisibility(View.GONE);
			mCodeView.clearFindResults();
			mAdditionalKeys.setVisibility(mPreferencesManager.getAdditionalKeysEnabled() ? visible : View.GONE);
		} 
		else {
			/* Hide the replace bar first, then the find bar */
			final Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
			// The find bar is hidden only when the replace bar's slide-out ends, so the two
			// animations run one after the other.
			anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
                public void onAnimationRepeat(Animation animation) {}
                public void onAnimationEnd(Animation animation) {
                	mReplaceLayout.setVisibility(View.GONE);
        			final Animation animation2 = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
        			mFindbar.startAnimation(animation2);
        			mFindbar.setVisibility(View.GONE);
        			mCodeView.clearFindResults();
                }
            });
			mReplaceLayout.startAnimation(anim);
		}
	}
	
	/**
	 * Receives results from FindEngine. Null and empty both clear the highlights; otherwise
	 * CodeView stores the results and scrolls to one only when asked.
	 */
	private FindEngine.FindListener mFindListener = new FindEngine.FindListener(){
		public void onFindFinished(ArrayList<FindEngine.FindResult> result, boolean scrollToResult){
			if(result == null){
				mCodeView.clearFindResults();
			}
			else if(result.size() == 0){
				mCodeView.clearFindResults();
			}
			else{
				mCodeView.setFindResults(result, scrollToResult);
			}
		}
	};
	
	public void onFindNextClick(){
		mCodeView.gotoNextFindResult();
	}
	
	public void onFindPreviousClick(){
		mCodeView.gotoPreviousFindResult();
	}

	/**
	 * Typing in the find box searches with scrolling, so the view jumps to a match.
	 */
	private TextWatcher onFindTextChanged = new TextWatcher(){
		public void afterTextChanged(Editable s){
			if(mFindbar.getVisibility() == View.VISIBLE){
				find(true);
			}
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		public void onTextChanged(CharSequence s, int start, int before, int count){}
	};

	/**
	 * Edits in the code rerun an open search without scrolling, so the view does not move while
	 * the user types code.
	 */
	private TextWatcher onCodeViewTextChanged = new TextWatcher(){
		public void afterTextChanged(Editable s){
			if(mFindbar.getVisibility() == View.VISIBLE){
				find(false);
			}
		}
		public void beforeTextChanged(CharSequence s, int start, int count, int after){}
		public void onTextChanged(CharSequence s, int start, int before, int count){}
	};

	/**
	 * Nothing happens when the replacement box is empty. After a replace the search runs again
	 * without scrolling, so the stored result positions match the changed text.
	 */
	public void onReplaceClick(){
		String newText = mFindbarReplaceText.getText().toString();
		if(newText.length() > 0){
			mCodeView.replaceFindResult(newText);
			find(false);
		}
	}
	
	/**
	 * Same rule as onReplaceClick, but every stored result is replaced before the search runs
	 * again.
	 */
	public void onReplaceAllClick(){
		String newText = mFindbarReplaceText.getText().toString();
		if(newText.length() > 0){
			mCodeView.replaceAllFindResults(newText);
			find(false);	
		}
	}

	/**
	 * Bound to the regex checkbox row in the find overflow popup; it stores the setting and
	 * searches again with scrolling.
	 */
	CompoundButton.OnCheckedChangeListener mRegexChangedListener = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton b, boolean isChecked){
			if(isChecked){
				mPreferencesManager.setRegexEnabled(true);
			}
			else{
				mPreferencesManager.setRegexEnabled(false);
			}
			find(true);
		}
	};

	/**
	 * Same pattern for case sensitivity.
	 */
	CompoundButton.OnCheckedChangeListener mCaseSensitiveChangedListener = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton b, boolean isChecked){
			if(isChecked){
				mPreferencesManager.setCaseSensitive(true);
			}
			else{
				mPreferencesManager.setCaseSensitive(false);
			}
			find(true);
		}
	};

	/**
	 * FindEngine receives the query and reports back through mFindListener; an empty query clears
	 * the results instead of searching.
	 */
	public void find(boolean scrollToResult){
		String text = mFindbarFindText.getText().toString();
		if(!text.equals("")){
			FindEngine.find(text, mFindListener, scrollToResult);
		}
		else{
			mCodeView.clearFindResults();
		}
	}

	public void onFindReplaceClick(View v){}
	public void onFindReplaceAllClick(View v){}
	
	/**
	 * Anchors to the Tools button when shown and to the overflow button otherwise; the HTML
	 * cleaner row is added only for HTML documents.
	 */
	public void displayToolsMenu(){
		View v;
		if(mToolsButton.getVisibility() == View.VISIBLE){
			v = mToolsButton;
		}
		else{
			v = mOverflowButton;
		}

		/* Setup the popup window */
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		int popupWidth = Utils.dpAsPixels(200);
		final PopupWindow pw = new PopupWindow(inflater.inflate(R.layout.overflow_menu, null, false), popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		ListView listview = (ListView) pw.getContentView().findViewById(R.id.editor_overflow_list);

		/* Setup the list view items */
		List<ListItem> items = new ArrayList<ListItem>();

		items.add(new ListItem(getString(R.string.editor_menu_tools_colour_picker), ""));
		items.add(new ListItem(getString(R.string.editor_menu_tools_download_source), ""));
		items.add(new ListItem(getString(R.string.editor_menu_tools_snippets), ""));
		if(mDocumentsManager.getDisplayedDocument().getLanguage().getName().equalsIgnoreCase("html")){
			items.add(new ListItem(getString(R.string.editor_menu_tools_html_cleaner), ""));
		}

		ListItemAdapter adapter = new ListItemAdapter(getActivity(), R.layout.overflow_list_item, items);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				pw.dismiss();

				// Cases follow the order of the items added above. Case 3 is the HTML cleaner,
				// listed for HTML documents only.
				switch(position){
				case 0:
					showColorPickerDialog();
					break;
				case 1:
					showDownloadDialog();
					break;
				case 2:
					onSnippetsClick();
					break;
				case 3:
					// The null argument is not read; the task takes its input from mCodeView.
					new FormatHTMLTask().execute((String)null);
					break;
				}
			}
		});

		pw.setAnimationStyle(android.R.style.Animation_Dialog);
		pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		pw.setBackgroundDrawable(new BitmapDrawable());
		int xOffset = calculateDropdownOffset(v, popupWidth);
		pw.showAsDropDown(v, xOffset, 0);
	}
	
	/**
	 * The result comes back to onActivityResult as REQUEST_CODE_SNIPPET.
	 */
	public void onSnippetsClick() {
		Intent intent = new Intent(getActivity(), SnippetManagerActivity.class);
		startActivityForResult(intent, EditorActivity.REQUEST_CODE_SNIPPET);
	}
	
	/**
	 * Opens the picker with nothing added around the colour code.
	 */
	public void showColorPickerDialog(){
		showColorPickerDialog("", "");
	}
	
	/**
	 * The picker starts at opaque white. Insert turns the picked ARGB int into an RGB code:
	 * 0xFF3366CC prints as ff3366cc, characters 2 to 8 give 3366cc, and the result is #3366CC, so
	 * the alpha byte is dropped.
	 */
	public void showColorPickerDialog(final String before, final String after){
		int currentColor = 0xFFFFFFFF;
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(getActivity(), currentColor, new AmbilWarnaDialog.OnAmbilWarnaListener() {
			public void onCancelClick(AmbilWarnaDialog dialog) {}
			public void onInsertClick(AmbilWarnaDialog dialog, int color) {
				String hexColourCode = "#" + Integer.toHexString(color).substring(2, 8).toUpperCase();
				int start = Math.min(mCodeView.getSelectionStart(), mCodeView.getSelectionEnd());
				int end = Math.max(mCodeView.getSelectionStart(), mCodeView.getSelectionEnd());
				// The colour code replaces the current selection, made in either direction, or goes
				// in at the caret when nothing is selected.
				mCodeView.getText().replace(start, end, before + hexColourCode + after);
				// The caret goes after the inserted text: replacing selection 10 to 20 with a
				// quoted #3366CC puts it at 10 + 1 + 7 + 1 = 19.
				mCodeView.setSelection(start + before.length() + hexColourCode.length() + after.length());
			}
			// Copy puts the same RGB code on the clipboard without touching the text.
			public void onCopyClick(AmbilWarnaDialog dialog, int color) {
				String hexColourCode = "#" + Integer.toHexString(color).substring(2, 8).toUpperCase();
				//Add the text onto the clipboard
				ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
				clipboard.setText(hexColourCode);
			}
		});
		dialog.show();
	}
	
	/**
	 * The completion item's start and end are added to the caret position, so they act as offsets
	 * from the caret: caret 50 with start -5 and end 0 selects 45 to 50, which the picker then
	 * replaces with the colour code in double quotes.
	 */
	@Override
	public void onColorPickerCommandSelected(CodeCompletionListItem item) {
		int selection = mCodeView.getSelectionStart();
		mCodeView.setSelection(item.getCompletionStart() + selection, item.getCompletionEnd() + selection);
		showColorPickerDialog("\"", "\"");
	}
	
	public void onSettingsClick(){
		startSettingsActivity();
	}
	
	/**
	 * The trigger extra is menu here; locked features pass locked_feature instead.
	 */
	public void upgradeToPremium(){
		Intent intent = new Intent(getActivity(), UpgradeActivity.class);
		intent.putExtra("trigger", "menu");
        startActivity(intent);
	}

	/**
	 * Reuses the dialog built in onActivityCreated.
	 */
	private void onFeedbackClick() {
		mFeedbackDialog.show();
	}
	
	/**
	 * Changes made there reach the editor through applySettings when this fragment resumes.
	 */
	public void startSettingsActivity(){
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Runs HtmlCleaner over the editor text on a background thread and replaces the whole text
	 * with pretty-printed HTML. onPreExecute refuses non-HTML documents by cancelling the task,
	 * otherwise it shows a modal progress dialog and stops syntax highlighting; onPostExecute sets
	 * the text and closes the dialog.
	 */
	public class FormatHTMLTask extends AsyncTask<String, String, String> {
		 ProgressDialog mDialog;
		
		protected void onPreExecute() {
			if(!mDocumentsManager.getDisplayedDocument().getLanguage().getName().equalsIgnoreCase("html")){
				showToast("Cannot clean non-HTML content");
				cancel(true);
			}
			else{
				mDialog = new ProgressDialog(getActivity());
				mDialog.setTitle("Running HTML Cleaner");
				mDialog.setMessage("Please wait...");
				mDialog.setIndeterminate(true);
				mDialog.setCancelable(false);
				mDialog.show();
				mCodeView.cancelSyntaxHighlight();
			}
		}
		
        protected String doInBackground(String... params) {
        	String s = null;
        	if(!isCancelled()){
	            HtmlCleaner cleaner = new HtmlCleaner();
	            CleanerProperties props = cleaner.getProperties();
	            TagNode node = new TagNode(null);
	            // The XML declaration is left out and the doctype is kept in the output.
	            props.setOmitXmlDeclaration(true);
	            props.setOmitDoctypeDeclaration(false);
	            try{
	            	// If reading the text throws IOException, the empty TagNode created above is
	            	// serialised instead.
	            	node = cleaner.clean(new StringReader(mCodeView.getText().toString()));
	    		}
	            catch (IOException e) {}
	            final PrettyHtmlSerializer htmlSerializer = new PrettyHtmlSerializer(props);
	            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            try{
					htmlSerializer.writeToStream(node, baos);
				}
	            catch (IOException e) {}
	            
	            try {
					// The serialised bytes are decoded with the document's encoding, falling back
					// to the platform default when that name is not supported.
					StringBuilder builder = new StringBuilder(baos.toString(mDocumentsManager.getDisplayedDocument().getEncoding()));
					// When the first 23 characters match the literal doctype below, ignoring case,
					// they are replaced with the short HTML doctype; 23 is that literal's length.
					if(builder.substring(0, 23).equalsIgnoreCase("<!DOCTYPE HTML null \"\">")){
						builder.replace(0, 23, "<!DOCTYPE html>");
					}
					s = builder.toString();
				} catch (UnsupportedEncodingException e) {
					s = baos.toString();
				}
        	}
        	return s;
        }
        
		protected void onPostExecute(String result) {
			// A null result leaves the editor text untouched.
			if(result != null){
				mCodeView.setText(result);
			}
			mDialog.dismiss();
        }
	}
	
	/**
	 * Thin pass-through to the DataController singleton.
	 */
	public DataManager getDataManager(Class<? extends DataManager> type){
		return DataController.getInstance().getDataManager(type);
	}

	/**
	 * Maps CodeView's key binding action names, compared ignoring case, to the same methods the
	 * menus use; a null action is ignored.
	 */
	public void onKeyShortcut(final String action){
		if(action == null){
			return;
		}
		else if(action.equalsIgnoreCase("keybinding_bookmark_clear_all")){
		}
		else if(action.equalsIgnoreCase("keybinding_bookmark_line")){
			showBookmarkLineDialog();
		}
		else if((action.equalsIgnoreCase("keybinding_bookmark_goto_next")) || (action.equalsIgnoreCase("keybinding_bookmark_goto_previous"))){

		}
		else if(action.equalsIgnoreCase("keybinding_bookmark_selected_line")){
			toggleSelectedLineBookmarked();	
		}
		else if(action.equalsIgnoreCase("keybinding_bookmarks")){
			showBookmarksDialog();
		}
		else if(action.equalsIgnoreCase("keybinding_close_all_but_selected")){
			
		}
		else if(action.equalsIgnoreCase("keybinding_close_all_documents")){
			
		}
		else if(action.equalsIgnoreCase("keybinding_close_document")){
			// Closing by shortcut asks for confirmation, like the menu.
			closeDocument(mDocumentsManager.getDisplayedDocumentIndex(), true);
		}
		else if(action.equalsIgnoreCase("keybinding_color_picker")){
			showColorPickerDialog();
		}
		else if(action.equalsIgnoreCase("keybinding_comment_block")){
			mCodeView.commentOutRange();
		}
		else if(action.equalsIgnoreCase("keybinding_comment_line")){
			mCodeView.commentOutLine();
		}
		else if((action.equalsIgnoreCase("keybinding_convert_to_lowercase")) || (action.equalsIgnoreCase("keybinding_convert_to_uppercase"))){
			
		}
		else if(action.equalsIgnoreCase("keybinding_copy")){
			mCodeView.copy();
		}
		else if(action.equalsIgnoreCase("keybinding_cut")){
			mCodeView.cut();
		}
		else if(action.equalsIgnoreCase("keybinding_delete_line")){
			
		}
		else if(action.equalsIgnoreCase("keybinding_download_source")){
			showDownloadDialog();
		}
		else if(action.equalsIgnoreCase("keybinding_duplicate_line")){
			
		}
		else if(action.equalsIgnoreCase("keybinding_encoding")){
			showEncodingDialog();
		}
		else if(action.equalsIgnoreCase("keybinding_find")){
			onFindClick();
		}
		else if(action.equalsIgnoreCase("keybinding_find_next")){
			onFindNextClick();
		}
		else if(action.equalsIgnoreCase("keybinding_find_previous")){
			onFindPreviousClick();
		}
		else if(action.equalsIgnoreCase("keybinding_force_syntax")){
			showForceSyntaxDialog();
		}
		else if(action.equalsIgnoreCase("keybinding_format_html_xml")){
			new FormatHTMLTask().execute((String)null);
		}
		else if(action.equalsIgnoreCase("keybinding_goto_line")){
			showGotoLineDialog();
		}
		else if(action.equalsIgnoreCase("keybinding_goto_line_end")){
			mCodeView.gotoLineEnd();
		}
		else if(action.equalsIgnoreCase("keybinding_goto_line_start")){
			mCodeView.gotoLineStart();
		}
		else if(action.equalsIgnoreCase("keybinding_join_lines")){
			
		}
		else if(action.equalsIgnoreCase("keybinding_linebreaks")){
			showLineDelimitersDialog();
		}
		else if(action.equalsIgnoreCase("keybinding_new")){
			onNewClick();
		}
		else if(action.equalsIgnoreCase("keybinding_new_from_template")){
			onNewFromTemplateClick();
		}
		else if(action.equalsIgnoreCase("keybinding_next_file")){
			// Moves through open documents with wrap-around; see displayNextDocument.
			displayNextDocument();
		}
		else if(action.equalsIgnoreCase("keybinding_next_word")){
			mCodeView.gotoCurrentWordEnd();
		}
		else if(action.equalsIgnoreCase("keybinding_open")){
			openFile();
		}
		else if(action.equalsIgnoreCase("keybinding_paste")){
			mCodeView.paste();
		}
		else if(action.equalsIgnoreCase("keybinding_preview_in_browser")){
			previewInBrowser(mDocumentsManager.getDisplayedDocument());
		}
		else if(action.equalsIgnoreCase("keybinding_previous_file")){
			displayPreviousDocument();
		}
		else if(action.equalsIgnoreCase("keybinding_previous_word")){
			mCodeView.gotoCurrentWordStart();
		}
		else if(action.equalsIgnoreCase("keybinding_properties")){
			showPropertiesDialog();
		}
		else if(action.equalsIgnoreCase("keybinding_preview")){
			quickPreview();
		}
		else if(action.equalsIgnoreCase("keybinding_preview_in_browser")){
			previewInBrowser(mDocumentsManager.getDisplayedDocument());
		}
		else if(action.equalsIgnoreCase("keybinding_recent")){
		}
		else if(action.equalsIgnoreCase("keybinding_redo")){
			mCodeView.redo();
		}
		else if((action.equalsIgnoreCase("keybinding_reload_from_disk")) || (action.equalsIgnoreCase("keybinding_rename"))){
			
		}
		else if(action.equalsIgnoreCase("keybinding_save")){
			saveFile(mDocumentsManager.getDisplayedDocument(), null, null, false);
		}
		else if(action.equalsIgnoreCase("keybinding_save_all")){
			saveAll();
		}
		else if(action.equalsIgnoreCase("keybinding_save_as")){
			saveFileAs(mDocumentsManager.getDisplayedDocument(), null, null, false);
		}
		else if(action.equalsIgnoreCase("keybinding_save_copy_as")){
		}
		else if(action.equalsIgnoreCase("keybinding_select_all")){
			mCodeView.selectAll();
		}
		else if(action.equalsIgnoreCase("keybinding_settings")){
			onSettingsClick();
		}
		else if(action.equalsIgnoreCase("keybinding_show_edit_menu")){
			displayEditMenu();
		}
		else if(action.equalsIgnoreCase("keybinding_show_file_menu")){
			displayFileMenu();
		}
		else if(action.equalsIgnoreCase("keybinding_show_tools_menu")){
			displayToolsMenu();
		}
		else if(action.equalsIgnoreCase("keybinding_show_menu")){
			displayOverflowDropDown();
		}
		else if(action.equalsIgnoreCase("keybinding_snippets")){
			onSnippetsClick();
		}
		else if(action.equalsIgnoreCase("keybinding_split_lines")){
			
		}
		else if(action.equalsIgnoreCase("keybinding_undo")){
			mCodeView.undo();
		}
	}
	
	/**
	 * Cycles backwards with wrap-around: with 3 documents index 0 goes to 2 and index 2 to 1; a
	 * single document stays at 0.
	 */
	private void displayPreviousDocument(){
		int i = mDocumentsManager.getDisplayedDocumentIndex();
		int count = mDocumentsManager.getDocumentCount();
		
		if(count == 1){
			i = 0;
		}
		else if(i == 0){
			i = count - 1;
		}
		else{
			i--;
		}
		
		mDocumentsManager.displayDocument(i);
	}
	
	/**
	 * Cycles forwards with wrap-around: with 3 documents index 2 goes to 0 and index 0 to 1.
	 */
	private void displayNextDocument(){
		int i = mDocumentsManager.getDisplayedDocumentIndex();
		int count = mDocumentsManager.getDocumentCount();
		
		if(count == 1){
			i = 0;
		}
		else if(i == count - 1){
			i = 0;
		}
		else{
			i++;
		}
		
		mDocumentsManager.displayDocument(i);
	}
	
	/**
	 * The first row toggles the replace bar and its label shows which way. The regex and case rows
	 * are checkbox items wired to the listeners above and start from the stored settings.
	 */
	public void showFindOverflowDropDown(View view){
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final PopupWindow pw = new PopupWindow(inflater.inflate(R.layout.overflow_menu, null, false), Utils.dpAsPixels(200), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		ListView listview = (ListView) pw.getContentView().findViewById(R.id.editor_overflow_list);
		List<ListItem> items = new ArrayList<ListItem>();
		boolean regex = mPreferencesManager.getRegexEnabled();
		boolean caseSensitive = mPreferencesManager.getCaseSensitive();

		if(mReplaceLayout.getVisibility() == View.GONE){
			items.add(new ListItem(getString(R.string.editor_find_replace), ""));
		}
		else{
			items.add(new ListItem(getString(R.string.editor_find_close_replace), ""));
		}

		items.add(new ListItem(getString(R.string.editor_find_close_find), ""));
		items.add(new ListItem(getString(R.string.editor_find_regex), "", regex, mRegexChangedListener));
		items.add(new ListItem(getString(R.string.editor_find_case_sensitive), "", caseSensitive, mCaseSensitiveChangedListener));
		ListItemAdapter adapter = new ListItemAdapter(getActivity(), R.layout.overflow_checkbox_list_item, items);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id){
				pw.dismiss();
				Animation anim;

				switch(position){
				case 0:
					if(mReplaceLayout.getVisibility() == View.VISIBLE){
						anim = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_top);
						// A negative Z adjustment draws the sliding replace bar below other
						// content during the animation.
						anim.setZAdjustment(-1);
						mReplaceLayout.startAnimation(anim);
						anim.setAnimationListener(new Animation.AnimationListener() {
				                public void onAnimationStart(Animation animation) {}
				                public void onAnimationRepeat(Animation animation) {}
				                public void onAnimationEnd(Animation animation) {
				                	// The bar is hidden only after the slide-out ends, so it stays
				                	// visible while it animates.
				                	mReplaceLayout.setVisibility(View.GONE);
				                }
				         });
					}
					else{
						// Made visible before the slide-in starts, so the animation has something
						// to show.
						mReplaceLayout.setVisibility(View.VISIBLE);
						anim= AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_top);
						anim.setZAdjustment(-1);
						mReplaceLayout.startAnimation(anim);
					}
					break;
				case 1:
					onFindClick();
					break;
				case 2:
					// Tapping the row itself also flips the stored setting and searches again.
					boolean newRegexEnabled = !mPreferencesManager.getRegexEnabled();
					mPreferencesManager.setRegexEnabled(newRegexEnabled);
					find(true);
					break;
				case 3:
					boolean newCaseSensitive = !mPreferencesManager.getCaseSensitive();
					mPreferencesManager.setCaseSensitive(newCaseSensitive);
					find(true);
					break;
				}
			}
		});

		pw.setAnimationStyle(android.R.style.Animation_Dialog);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.showAsDropDown(getActivity().findViewById(R.id.findbar_overflow));
	}

	/**
	 * Sends an extra-key press to whichever EditText has focus, such as the find box, and to the
	 * code view when no EditText has focus.
	 */
	public void onAdditionalKeyClick(CharSequence text){
		final View focussedView = getActivity().getCurrentFocus();
		EditText focussedEditText;

		if((focussedView != null) && (focussedView instanceof EditText)){
			focussedEditText = (EditText) focussedView;
		}
		else{
			focussedEditText = mCodeView;
		}

		// The key labels are symbol strings; the tapped key's text is compared with each to choose
		// the action.
		CharSequence tab = "\u21e5", ctrl = "\u2388", alt = "\u2387", shift = "\u21e7", forwardDelete = "\u2326";
		// The tab key inserts a tab character
		if(text.equals(tab)){
			text = "\t";
		}

		// On CodeView, Ctrl, Alt and Shift are toggled inside CodeView; on other fields a key-down
		// event is sent instead.
		if(text.equals(ctrl)){
			if(focussedEditText instanceof CodeView){
				((CodeView) focussedEditText).toggleCtrl();
			}
			else{
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT);
				focussedEditText.onKeyDown(KeyEvent.KEYCODE_CTRL_LEFT, event);
			}
		}
		else if(text.equals(alt)){
			if(focussedEditText instanceof CodeView){
				((CodeView) focussedEditText).toggleAlt();
			}
			else{
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT);
				focussedEditText.onKeyDown(KeyEvent.KEYCODE_ALT_LEFT, event);
			}
		}
		else if(text.equals(shift)){
			if(focussedEditText instanceof CodeView){
				((CodeView) focussedEditText).toggleShift();
			}
			else{
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT);
				focussedEditText.onKeyDown(KeyEvent.KEYCODE_SHIFT_LEFT, event);
			}
		}
		else if(text.equals(forwardDelete)){
			KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
			focussedEditText.onKeyDown(KeyEvent.KEYCODE_FORWARD_DEL, event);
		}
		else{
			// Any other key's text replaces the field's current selection, or is inserted at the
			// caret when nothing is selected.
			int st = focussedEditText.getSelectionStart();
			int en = focussedEditText.getSelectionEnd();
			focussedEditText.getText().replace(st, en, text);
		}
	}
	
	/**
	 * Builds the options menu with the same visibility test as the overflow popup, so only menus
	 * whose buttons are hidden appear as submenus. Settings and Feedback are always added, Go
	 * Premium only for non-premium users.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		SubMenu sub;
		
		if (mFileButton.getVisibility() != View.VISIBLE) {
			sub = menu.addSubMenu(0, MENU_ITEM_FILE, 0, R.string.editor_menu_file);
			sub.add(0, MENU_ITEM_FILE_NEW, 0, R.string.editor_menu_file_new);
			sub.add(0, MENU_ITEM_FILE_NEW_TEMPLATE, 0, R.string.editor_menu_file_new_from_template);
			sub.add(0, MENU_ITEM_FILE_SAVE, 0, R.string.editor_menu_file_save);
			sub.add(0, MENU_ITEM_FILE_SAVE_AS, 0, R.string.editor_menu_file_save_as);
			sub.add(0, MENU_ITEM_FILE_OPEN, 0, R.string.editor_menu_file_open);
			sub.add(0, MENU_ITEM_FILE_CLOSE, 0, R.string.editor_menu_file_close_file);
			sub.add(0, MENU_ITEM_FILE_FORCE_SYNTAX, 0, R.string.editor_menu_file_force_syntax);
			sub.add(0, MENU_ITEM_FILE_LINE_DELIMITERS, 0, R.string.editor_menu_file_line_delim);
			sub.add(0, MENU_ITEM_FILE_ENCODING, 0, R.string.editor_menu_file_encoding);
			sub.add(0, MENU_ITEM_FILE_PROPERTIES, 0, R.string.editor_menu_file_properties);
		}
		
		if (mEditButton.getVisibility() != View.VISIBLE) {
			sub = menu.addSubMenu(0, MENU_ITEM_EDIT, 0, R.string.editor_menu_edit);
			sub.add(0, MENU_ITEM_EDIT_COMMENT_OUT, 0, R.string.editor_menu_edit_comment_out);
			sub.add(0, MENU_ITEM_EDIT_INDENT_SELECTION, 0, R.string.editor_menu_edit_indent_selection);
			sub.add(0, MENU_ITEM_EDIT_UNINDENT_SELECTION, 0, R.string.editor_menu_edit_unindent_selection);
			sub.add(0, MENU_ITEM_EDIT_GOTO_LINE, 0, R.string.editor_menu_edit_goto_line);
			sub.add(0, MENU_ITEM_EDIT_BOOKMARK_LINE, 0, R.string.editor_menu_edit_bookmark_line);
			sub.add(0, MENU_ITEM_EDIT_BOOKMARK_SELECTION, 0, R.string.editor_menu_edit_bookmark_selection);
			sub.add(0, MENU_ITEM_EDIT_VIEW_BOOKMARKS, 0, R.string.editor_menu_edit_view_bookmarks);
		}
		
		if (mFindButton.getVisibility() != View.VISIBLE) {
			menu.add(0, MENU_ITEM_FIND, 0, R.string.editor_menu_find);
		}
		
		if (mToolsButton.getVisibility() != View.VISIBLE) {
			sub = menu.addSubMenu(0, MENU_ITEM_TOOLS, 0, R.string.editor_menu_tools);
			sub.add(0, MENU_ITEM_TOOLS_COLOUR_PICKER, 0, R.string.editor_menu_tools_colour_picker);
			sub.add(0, MENU_ITEM_TOOLS_DOWNLOAD_SOURCE, 0, R.string.editor_menu_tools_download_source);
			sub.add(0, MENU_ITEM_TOOLS_SNIPPETS, 0, R.string.editor_menu_tools_snippets);
			
			// The HTML cleaner item is added only when the displayed document is HTML, as in the
			// Tools popup.
			if (mDocumentsManager.getDisplayedDocument().getLanguage().getName().equalsIgnoreCase("html")) {
				sub.add(0, MENU_ITEM_TOOLS_HTML_CLEANER, 0, R.string.editor_menu_tools_html_cleaner);
			}
		}
		
		if (mPreviewButton.getVisibility() != View.VISIBLE) {
			sub = menu.addSubMenu(0, MENU_ITEM_PREVIEW, 0, R.string.editor_menu_preview);
			sub.add(0, MENU_ITEM_PREVIEW_QUICK, 0, getString(R.string.editor_quick_preview));
			sub.add(0, MENU_ITEM_PREVIEW_IN_BROWSER, 0, getString(R.string.editor_preview_in_browser));
			
			// Live preview is added only in the tablet layout, as in the Preview popup.
			if (mParent.isUsingTabletLayout())
				sub.add(0, MENU_ITEM_PREVIEW_LIVE, 0, getString(R.string.editor_live_preview));
		}
		
		menu.add(0, MENU_ITEM_SETTINGS, 0, R.string.editor_menu_settings);

		if (!QuodaApplication.isPremium()) {
			menu.add(0, MENU_ITEM_GO_PREMIUM, 0, R.string.editor_menu_go_premium);
		}

		menu.add(0, MENU_ITEM_FEEDBACK, 0, R.string.editor_menu_feedback);
	}
	
	/**
	 * Returns true for every item, submenu headers included, so every selection counts as handled
	 * here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_ITEM_FILE_NEW:
			onNewClick();
			break;

		case MENU_ITEM_FILE_NEW_TEMPLATE:
			onNewFromTemplateClick();
			break;

		case MENU_ITEM_FILE_SAVE:
			saveFile(mDocumentsManager.getDisplayedDocument(), null, null, false);
			break;

		case MENU_ITEM_FILE_SAVE_AS:
			saveFileAs(mDocumentsManager.getDisplayedDocument(), null, null, false);
			break;

		case MENU_ITEM_FILE_OPEN:
			onOpenClick(null);
			break;

		case MENU_ITEM_FILE_CLOSE:
			closeDocument(mDocumentsManager.getDisplayedDocumentIndex(), true);
			break;

		case MENU_ITEM_FILE_FORCE_SYNTAX:
			showForceSyntaxDialog();
			break;

		case MENU_ITEM_FILE_LINE_DELIMITERS:
			showLineDelimitersDialog();
			break;

		case MENU_ITEM_FILE_ENCODING:
			showEncodingDialog();
			break;

		case MENU_ITEM_FILE_PROPERTIES:
			showPropertiesDialog();
			break;

		case MENU_ITEM_EDIT_COMMENT_OUT:
			mCodeView.commentOutLine();
			break;

		case MENU_ITEM_EDIT_INDENT_SELECTION:
			mCodeView.indentSelection();
			break;

		case MENU_ITEM_EDIT_UNINDENT_SELECTION:
			mCodeView.unindentSelection();
			break;

		case MENU_ITEM_EDIT_GOTO_LINE:
			showGotoLineDialog();
			break;

		case MENU_ITEM_EDIT_BOOKMARK_LINE:
			showBookmarkLineDialog();
			break;
			
		case MENU_ITEM_EDIT_BOOKMARK_SELECTION:
			toggleSelectedLineBookmarked();
			break;
			
		case MENU_ITEM_EDIT_VIEW_BOOKMARKS:
			showBookmarksDialog();
			break;
			
		case MENU_ITEM_FIND:
			onFindClick();
			break;
			
		case MENU_ITEM_TOOLS_DOWNLOAD_SOURCE:
			showDownloadDialog();
			break;
			
		case MENU_ITEM_TOOLS_SNIPPETS:
			onSnippetsClick();
			break;
			
		case MENU_ITEM_TOOLS_COLOUR_PICKER:
			showColorPickerDialog();
			break;
			
		case MENU_ITEM_TOOLS_HTML_CLEANER:
			new FormatHTMLTask().execute((String)null);
			break;

		case MENU_ITEM_PREVIEW_QUICK:
			quickPreview();
			break;

		case MENU_ITEM_PREVIEW_IN_BROWSER:
			previewInBrowser(mDocumentsManager.getDisplayedDocument());
			break;
			
		case MENU_ITEM_PREVIEW_LIVE:
			mPreferencesManager.setPreviewPanelVisible(!mPreferencesManager.getPreviewPanelVisible());
			break;
			
		case MENU_ITEM_SETTINGS:
			onSettingsClick();
			break;

		case MENU_ITEM_GO_PREMIUM:
			upgradeToPremium();
			break;

		case MENU_ITEM_FEEDBACK:
			onFeedbackClick();
			break;

		}
		return true;
	}

	/**
	 * The volume keys act as sticky modifiers: down toggles Alt and up toggles Ctrl in the code
	 * view.
	 */
	public void onVolumeDown() {
		mCodeView.toggleAlt();
	}

	public void onVolumeUp() {
		mCodeView.toggleCtrl();
	}

	/**
	 * Both overloads show a long toast on the current activity.
	 */
	public void showToast(int messageId) {
		Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
	}

	public void showToast(String message) {
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Results are broadcast through DataController rather than shown here.
	 * EVENT_DISPLAY_MESSAGE_TO_USER carries a {title, message} array, and
	 * EVENT_DISPLAY_TOAST_TO_USER carries a single status string.
	 */
	private FileOpenSaveServices.FilesystemOperationListener mStandardFilesystemOperationListener = new FileOpenSaveServices.FilesystemOperationListener() {
		
		public void onSaveFileStart(Document document) {}

		// Save and open successes become toast events carrying the file name, shown by whatever
		// handles EVENT_DISPLAY_TOAST_TO_USER.
		public void onSaveFileFinished(Document document) {
			DataController.getInstance().sendEvent(DataController.EVENT_DISPLAY_TOAST_TO_USER, "Saved " + document.getFileName());
		}
		
		public void onOpenFileStart(Document document) {}

		public void onOpenFileFinished(Document document) {
			DataController.getInstance().sendEvent(DataController.EVENT_DISPLAY_TOAST_TO_USER, "Opened " + document.getFileName());
		}

		public void onInternetRequiredAndUnavailable() {
			String[] messages = { "Error Opening File", "No internet connection: make sure you are connected to WiFi or have mobile signal and that your device is not in aeroplane mode" };
			DataController.getInstance().sendEvent(DataController.EVENT_DISPLAY_MESSAGE_TO_USER, messages);
		}
		// The exception supplies the message text, under the generic title Error.
		@Override
		public void onFilesystemException(FilesystemException e) {
			DataController dc = DataController.getInstance();
			String[] messages = { "Error", e.getUserMessage() };
			dc.sendEvent(DataController.EVENT_DISPLAY_MESSAGE_TO_USER, messages);
		}

		@Override
		public void onAuthNeededException(AuthNeededException e) {
			DataController dc = DataController.getInstance();
			String[] messages = { "Error Opening File", "Error when performing authorisation" };
			dc.sendEvent(DataController.EVENT_DISPLAY_MESSAGE_TO_USER, messages);
		}
	};
}
