package com.raldetra.quoda;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.raldetra.quoda.codecompletion.CodeCompletionService;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.filesystem.AuthActivityHandler;
import com.raldetra.quoda.filesystem.AuthNeededException;
import com.raldetra.quoda.filesystem.FileOpenSaveServices;
import com.raldetra.quoda.filesystem.FilesystemException;
import com.raldetra.quoda.widget.FiveWayKeyboardButton;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The core activity that most app use will use - contains three fragments for the editor,
 * the filebrowser and the preview panel. Optimised to fit both small 'phone screen size,
 * and relativley large tablet screens - on 'phones, only one panel can be displayed at a
 * time on the screen, and on tablets three panels can be displayed, which can each be
 * enabled/disabled from options.
 * 
 * This class supports receiving defined input events, for more information refer to the
 * onReceiveEvent() method.
 *
 */
public class EditorActivity extends FragmentActivity implements DataEventListener {
	
	// Request code for onActivityResult
	public static final int REQUEST_CODE_OPEN = 2;
	public static final int REQUEST_CODE_SAVE = 3;
	public static final int REQUEST_CODE_SAVE_AND_CLOSE = 4;
	public static final int REQUEST_CODE_SAVE_AND_PREVIEW = 5;
	public static final int REQUEST_CODE_SNIPPET = 6;
	
	// Tags for the child fragments - used when retrieving them
	// from the fragment manager
	private static final String EDITOR_PANEL_TAG = "com.raldetra.quoda.EditorActivity.EditorPanel";
	private static final String FILEBROWSER_PANEL_TAG = "com.raldetra.quoda.EditorActivity.FileBrowserPanel";
	private static final String PREVIEW_PANEL_TAG = "com.raldetra.quoda.EditorActivity.PreviewPanel";
	
	// UI widgets
	private LinearLayout mAdditionalKeyContainer;
	private FiveWayKeyboardButton mAdditionalKey1;
	private FiveWayKeyboardButton mAdditionalKey2;
	private FiveWayKeyboardButton mAdditionalKey3;
	private FiveWayKeyboardButton mAdditionalKey4;
	private FiveWayKeyboardButton mAdditionalKey5;
	private FiveWayKeyboardButton mAdditionalKey6;
	private FiveWayKeyboardButton mAdditionalKey7;
	private FiveWayKeyboardButton mAdditionalKey8;
	private FiveWayKeyboardButton mAdditionalKey9;
	private FiveWayKeyboardButton mAdditionalKey10;
	private View mRootView;
	
	// Fragments
	private FileBrowserPanel mFileBrowserPanel;
	private EditorPanel mEditorPanel;
	private PreviewFragment mPreviewPanel;
	
	// Misc
	private DocumentsManager mDocumentsManager;
	private AuthActivityHandler mAuthHandler;
	
	private FiveWayKeyboardButton.FiveWayKeyboardListener mKeysListener = new FiveWayKeyboardButton.FiveWayKeyboardListener() {
		@Override
		public void onKeyPress(String character) {
			mEditorPanel.onAdditionalKeyClick(character);
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DataController.getInstance().attachListener(this);
		mDocumentsManager = DocumentsManager.getInstance();
		setContentView(R.layout.activity_editor);
		
		// Get reference to the UI widgets
		
		mAdditionalKeyContainer = (LinearLayout)findViewById(R.id.additional_keys);
		mAdditionalKey1 = (FiveWayKeyboardButton)findViewById(R.id.additional_key_1);
		mAdditionalKey2 = (FiveWayKeyboardButton)findViewById(R.id.additional_key_2);
		mAdditionalKey3 = (FiveWayKeyboardButton)findViewById(R.id.additional_key_3);
		mAdditionalKey4 = (FiveWayKeyboardButton)findViewById(R.id.additional_key_4);
		mAdditionalKey5 = (FiveWayKeyboardButton)findViewById(R.id.additional_key_5);
		mAdditionalKey6 = (FiveWayKeyboardButton)findViewById(R.id.additional_key_6);
		mAdditionalKey7 = (FiveWayKeyboardButton)findViewById(R.id.additional_key_7);
		mAdditionalKey8 = (FiveWayKeyboardButton)findViewById(R.id.additional_key_8);
		mAdditionalKey9 = (FiveWayKeyboardButton)findViewById(R.id.additional_key_9);
		mAdditionalKey10 = (FiveWayKeyboardButton)findViewById(R.id.additional_key_10);
		
		// Sets up keys
		
		mAdditionalKey1.setup(0, new String[] { "⇥","⎈","⌦","⎇", "⇧" });
		mAdditionalKey2.setup(8, new String[] { "0","1","2","3","4" });
		mAdditionalKey3.setup(9, new String[] { "5","6","7","8","9" });
		mAdditionalKey4.setup(1, new String[] { "\"","[","]","(",")" });
		mAdditionalKey5.setup(2, new String[] { "'","<",">","{","}" });
		mAdditionalKey6.setup(3, new String[] { ";",":",".",",","_" });
		mAdditionalKey7.setup(4, new String[] { "=","+","-","*","^" });
		mAdditionalKey8.setup(5, new String[] { "&","/","\\","´","`" });
		mAdditionalKey9.setup(6, new String[] { "!","|","?","@","%" });
		mAdditionalKey10.setup(7, new String[] { "$","£","€","#","¬" });
		
		// Listen for special key presses
		
		mAdditionalKey1.setListener(mKeysListener);
		mAdditionalKey2.setListener(mKeysListener);
		mAdditionalKey3.setListener(mKeysListener);
		mAdditionalKey4.setListener(mKeysListener);
		mAdditionalKey5.setListener(mKeysListener);
		mAdditionalKey6.setListener(mKeysListener);
		mAdditionalKey7.setListener(mKeysListener);
		mAdditionalKey8.setListener(mKeysListener);
		mAdditionalKey9.setListener(mKeysListener);
		mAdditionalKey10.setListener(mKeysListener);
		
		
		mRootView = findViewById(R.id.activity_editor_root);
		
		// This will be called when the soft keyboard is shown or hidden
		mRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		    	if (mEditorPanel != null){
		    		if (softKeyboardVisible()){
		    			mEditorPanel.onSoftKeyboardShown();
		    		} else {
		    			mEditorPanel.onSoftKeyboardHidden();
		    		}
		    	}
		    }
		});
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		// After a configuration change the fragment manager restores the panels. Picking them up
		// by tag before configureWorkspace() keeps it from creating duplicates.
		mEditorPanel = (EditorPanel)fragmentManager.findFragmentByTag(EDITOR_PANEL_TAG);
		mFileBrowserPanel = (FileBrowserPanel)fragmentManager.findFragmentByTag(FILEBROWSER_PANEL_TAG);
		mPreviewPanel = (PreviewFragment)fragmentManager.findFragmentByTag(PREVIEW_PANEL_TAG);
		
		configureWorkspace();
		
		// The flag is set as soon as the tutorial is started, so the tutorial runs once even if
		// the user leaves part-way.
		if (QuodaPreferences.getInstance().getTutorialShown() == false) { 
			startTutorial();
			QuodaPreferences.getInstance().setTutorialShown(true);
		}
	}
	
	
	@Override
	public void onStart(){
		super.onStart();
		if (QuodaApplication.IS_UPDATE && !QuodaApplication.IS_UPDATE_INFO_DIALOG_SHOWN){
			showChangesDialog();
		}
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		
		// Until the shared data has loaded, the splash screen is started on top and the auth
		// handler is not resumed.
		if (!DataController.getInstance().isEverythingLoaded()){
			Intent intent = new Intent(this, SplashScreenActivity.class);
			startActivity(intent);
		} else {
			if (mAuthHandler != null){
				mAuthHandler.onActivityResume();
			}
		}
	}
	
	
	/**
	 * Shows a dialog outlining the changes in the newest version of
	 * Quoda - invoked when the app first starts up after upgrade.
	 */
	private void showChangesDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("New In Update");
		WebView webview = new WebView(this);
		builder.setView(webview);
		
		String changes;
		try {
			InputStream input = getAssets().open("changes.html");
			changes = Utils.inputStreamToString(input);
		} catch (Exception e){
			// If the asset cannot be read, no dialog is shown and the shown flag stays false, so
			// the next onStart tries again.
			return;
		}
		webview.loadData(changes, "text/html", "utf-8");
		
		builder.setPositiveButton("Continue", null);
		
		builder.setNegativeButton("Rate/Review App", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which){
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.raldetra.quoda"));
				startActivity(intent);
			}
		});
		
		builder.show();
		// Set only after the dialog is shown, so it appears once per process while IS_UPDATE
		// holds.
		QuodaApplication.IS_UPDATE_INFO_DIALOG_SHOWN = true;
	}
	
	
	/**
	 * Called when an intent returns - redirects the result back to the
	 * panel the intent was started in.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Redirect the result to the particular fragment that started the intent
		
		if (mAuthHandler != null){
			mAuthHandler.onActivityResult(requestCode, resultCode, data);
		}
		
		if (mFileBrowserPanel != null){
			mFileBrowserPanel.onActivityResult(requestCode, resultCode, data);
		}
		if (mEditorPanel != null){
			mEditorPanel.onActivityResult(requestCode, resultCode, data);
		}
		if (mPreviewPanel != null){
			mPreviewPanel.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	/**
	 * Use height difference between the displayed screen area of the activity
	 * and the rest of the screen to workout if the soft keyboard is visible,
	 * or not.
	 * 
	 * @return True if it's visible, false if not
	 */
	public boolean softKeyboardVisible(){
		int heightDiff = mRootView.getRootView().getHeight() - mRootView.getHeight();
		// The threshold is 100 raw pixels, not dp, and is compared with the gap between the
		// window's root view and this layout.
		if (heightDiff > 100){ // if more than 100 pixels, its probably a keyboard...
            return true;
		} else {
			return false;
		}
	}
	
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        boolean handled = true;
        
        // Back closes an open find bar instead of leaving the activity. The bar is set to GONE at
        // once while its slide-out animation plays; the matches are cleared and the special keys
        // come back, as when the Find button closes it.
        if (keyCode == KeyEvent.KEYCODE_BACK && findViewById(R.id.editor_findbar) != null && findViewById(R.id.editor_findbar).getVisibility() != View.GONE){
        	View findbar = findViewById(R.id.editor_findbar);
    		Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_top);
    		findbar.startAnimation(anim);
    		findbar.setVisibility(View.GONE);
    		((CodeView) findViewById(R.id.editor_codeEditor)).clearFindResults();
    		findViewById(R.id.additional_keys).setVisibility(QuodaPreferences.getInstance().getAdditionalKeysEnabled() ? View.VISIBLE : View.GONE);
    	} else if (QuodaPreferences.getInstance().getVolumeUpAsCtrlEnabled() && keyCode == KeyEvent.KEYCODE_VOLUME_UP && mEditorPanel != null){
        	mEditorPanel.onVolumeUp();
        } else if (QuodaPreferences.getInstance().getVolumeDownAsAltEnabled() && keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && mEditorPanel != null){
            mEditorPanel.onVolumeDown();
        } else {
			handled = super.onKeyDown(keyCode, event);
		}
        
        return handled;
    }
	
	
	/**
	 * Shows a dialog listing all the currently open and modified, but unsaved, files
	 * and allows the user to choose which ones to save.
	 */
	public void showSaveModifiedFilesBeforeExitDialog(){
		ArrayList<CharSequence> documentNames = new ArrayList<CharSequence>();
		final ArrayList<String> documentUuids = new ArrayList<String>();
		
		int count = mDocumentsManager.getDocumentCount();
		for (int i = 0; i < count; i++){
			Document d = mDocumentsManager.getDocument(i);
			if (d.getFileObject().getFilepath() != null && !d.getIsSaved()){
				documentNames.add(d.getFileName());
				documentUuids.add(d.getUUID());
			}
		}
		
		final int listedDocumentsCount = documentNames.size();
		
		// Nothing to save, so close straight away. super.finish() is used here and below because
		// this class's finish() would open this dialog again.
		if (listedDocumentsCount == 0){
			super.finish();
			return;
		}
		
		CharSequence[] documentNamesAsPrimitive = new CharSequence[listedDocumentsCount];
		
		for (int i = 0; i < listedDocumentsCount; i++){
			documentNamesAsPrimitive[i] = documentNames.get(i);
		}
		
		// Every listed file starts ticked, which matches the checked state the dialog first shows.
		final boolean[] shouldSave = new boolean[listedDocumentsCount];
		for (int ind = 0; ind < shouldSave.length; ind++){
			shouldSave[ind] = true;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Save Modified Files")
		.setMultiChoiceItems(documentNamesAsPrimitive, shouldSave, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked){
				shouldSave[which] = isChecked;
			}
		})
		.setPositiveButton("Save", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				// One listener instance drives the whole save chain: each finished save calls
				// saveNext(), which starts the next ticked document in list order. The activity
				// closes only after the last one.
				final FileOpenSaveServices.FilesystemOperationListener listener = new FileOpenSaveServices.FilesystemOperationListener() {
					private Dialog mCurrentlyShownDialog;
					private Document mCurrentlySavedDocument;
					
					@Override
					public void onOpenFileStart(Document document) {
						// do nothing
					}

					@Override
					public void onOpenFileFinished(Document document) {
						// do nothing
					}

					// Only one progress or error dialog is kept in mCurrentlyShownDialog at a
					// time. Any previous one is dismissed before a new one is shown.
					@Override
					public void onSaveFileStart(Document document) {
						if (mCurrentlyShownDialog != null){
							mCurrentlyShownDialog.dismiss();
						}
						
						mCurrentlySavedDocument = document;
						
						AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
						builder.setTitle("Saving " + document.getFileName());
						builder.setMessage("Saving " + document.getFileName() + ". Please wait...");
						
						mCurrentlyShownDialog = builder.create();
						mCurrentlyShownDialog.show();
					}

					@Override
					public void onSaveFileFinished(Document document){
						if (mCurrentlyShownDialog != null){
							mCurrentlyShownDialog.dismiss();
							mCurrentlyShownDialog = null;
						}
						// The saved document is re-cached before moving on, so the cache matches
						// what is now on disk.
						DocumentsManager.getInstance().cacheDocument(document);
						saveNext();
					}

					@Override
					public void onInternetRequiredAndUnavailable() {
						showErrorMessage("No internet connection: make sure you are connected to WiFi or have mobile signal and that your device is not in aeroplane mode");
					}

					@Override
					public void onFilesystemException(FilesystemException e){
						showErrorMessage(e.getUserMessage());
					}

					@Override
					public void onAuthNeededException(AuthNeededException e){
						final FileOpenSaveServices.FilesystemOperationListener thisListener = this;
						mAuthHandler = e.runAuthorisation(EditorActivity.this, new Runnable(){
							public void run(){
								FileOpenSaveServices.saveFile(mCurrentlySavedDocument, thisListener);
								mAuthHandler = null;
							}
						}, new Runnable(){
							public void run(){
								mAuthHandler = null;
								showErrorMessage("Authorisation failed");
							}
						});
					}
					
					// "Continue" skips to the next ticked document. "Cancel" stops the chain and
					// leaves the activity open with no further saves.
					private void showErrorMessage(String message){
						if (mCurrentlyShownDialog != null){
							mCurrentlyShownDialog.dismiss();
							mCurrentlyShownDialog = null;
						}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(EditorActivity.this);
						builder.setTitle("Error Saving " + mCurrentlySavedDocument.getFileName());
						builder.setMessage(message);
						builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								saveNext();
							}
						});
						builder.setNegativeButton("Cancel", null);
						
						mCurrentlyShownDialog = builder.create();
						mCurrentlyShownDialog.show();
					}
					
					// Finds the just-handled document's position by UUID, then starts the next
					// ticked one after it. If that UUID is not in the list, nothing more is saved
					// and the activity stays open.
					private void saveNext(){
						if (mCurrentlyShownDialog != null){
							mCurrentlyShownDialog.dismiss();
							mCurrentlyShownDialog = null;
						}
						
						String currentDocumentUuid = mCurrentlySavedDocument.getUUID();
						
						for (int i = 0; i < listedDocumentsCount; i++){
							if (documentUuids.get(i).equals(currentDocumentUuid)){
								for (int c = i + 1; c < listedDocumentsCount; c++){
									if (shouldSave[c]){
										Document document = mDocumentsManager.getDocumentById(documentUuids.get(c));
										FileOpenSaveServices.saveFile(document, this);
										return;
									}
								}
								
								EditorActivity.super.finish();
								return;
							}
						}
					}
				};
				
				String uuidOfDocumentToSave = null;
				
				// The chain starts at the first ticked document. If every box was unticked, Save
				// behaves like "Exit Without Saving".
				for (int i = 0; i < listedDocumentsCount; i++){
					if (shouldSave[i]){
						uuidOfDocumentToSave = documentUuids.get(i);
						break;
					}
				}
				
				if (uuidOfDocumentToSave != null){
					FileOpenSaveServices.saveFile(mDocumentsManager.getDocumentById(uuidOfDocumentToSave), listener);
				} else {
					EditorActivity.super.finish();
				}
			}
		})
		.setNegativeButton("Cancel", null)
		.setNeutralButton("Exit Without Saving", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditorActivity.super.finish();
			}
		});
		
		builder.show();
	}
	
	
	/**
	 * Add, remove and resize fragments according to if they are hidden or
	 * shown and if the device is a phone or tablet. Should be called when
	 * fragment need displaying or hiding. This modifies the fragments present
	 * in the layout XML that are required for phones (so only one fragment can
	 * be displayed on the screen at a time), and programatically adds the additional
	 * fragments required on tablet layouts.
	 */
	public void configureWorkspace(){
		// Errors can occur here if found whilst leaving the activity, so catch an errors
		try {
			if (isUsingTabletLayout()){
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
						
				QuodaPreferences prefs = QuodaPreferences.getInstance();
				boolean filebrowserVisible = false;
				boolean previewVisible = false;
				boolean editorVisible = false;
				
				if (prefs.getFilebrowserPanelVisible()){
					// Under 800dp wide with the preview shown, the file browser is hidden even
					// though its preference says visible. The preference itself is not changed, so
					// a wider screen shows it again.
					if (Utils.getScreenWidthDp(this) < 800 && prefs.getPreviewPanelVisible()){ // Do no enough space to display everything, so hide the filesystem briefly
						findViewById(R.id.panel_left).setVisibility(View.GONE);
						// Remove it from the fragment manager as well
						if (fragmentManager.findFragmentByTag(FILEBROWSER_PANEL_TAG) != null){
							fragmentTransaction.remove(mFileBrowserPanel);
						}
						// A null panel field means "not shown". The click handlers and the
						// tutorial test these fields for null, and the add branches create a new
						// instance when null.
						mFileBrowserPanel = null;
					} else { // Enough room on the screen for both the panels, so show them
						filebrowserVisible = true;
						findViewById(R.id.panel_left).setVisibility(View.VISIBLE);
						// The tag lookup, not the field, decides whether to add, so a fragment the
						// manager restored is never added a second time.
						if (fragmentManager.findFragmentByTag(FILEBROWSER_PANEL_TAG) == null){ // If null, need to add it
							// Create a new instance in the event that this is the first run
							// since mFileBrowserPanel will be set as null if it was hidden
							if (mFileBrowserPanel == null){
								mFileBrowserPanel = new FileBrowserPanel();
							}
							fragmentTransaction.add(R.id.panel_left, mFileBrowserPanel, FILEBROWSER_PANEL_TAG);
						}
					}
				} else { // Don't need the panel, so remove fragment if it's there
					findViewById(R.id.panel_left).setVisibility(View.GONE); // Just to be sure
					if (fragmentManager.findFragmentByTag(FILEBROWSER_PANEL_TAG) != null){
						fragmentTransaction.remove(mFileBrowserPanel);
					}
					mFileBrowserPanel = null;
				}
				
				if (prefs.getPreviewPanelVisible()){
					previewVisible = true;
					findViewById(R.id.panel_right).setVisibility(View.VISIBLE);
					if (fragmentManager.findFragmentByTag(PREVIEW_PANEL_TAG) == null){ // If null, need to add it
						// Create a new instance in the event that this is the first run
						// since mPreviewPanel will be set as null if it was hidden
						if (mPreviewPanel == null){
							mPreviewPanel = new PreviewFragment();
						}
						fragmentTransaction.add(R.id.panel_right, mPreviewPanel, PREVIEW_PANEL_TAG);
					}
				} else { // Don't need the panel, so remove fragment if it's there
					findViewById(R.id.panel_right).setVisibility(View.GONE);
					if (fragmentManager.findFragmentByTag(PREVIEW_PANEL_TAG) != null){
						fragmentTransaction.remove(mPreviewPanel);
					}
					mPreviewPanel = null;
				}
				
				if (prefs.getCodeEditorVisible()){
					editorVisible = true;
					findViewById(R.id.panel_centre).setVisibility(View.VISIBLE);
					if (fragmentManager.findFragmentByTag(EDITOR_PANEL_TAG) == null){ // If null, need to add it
						// Create a new instance in the event that this is the first run
						// since mEditorPanel will be set as null if it was hidden
						if (mEditorPanel == null){
							mEditorPanel = new EditorPanel();
						}
						fragmentTransaction.add(R.id.panel_centre, mEditorPanel, EDITOR_PANEL_TAG);
					}
					// The keyboard state is pushed at once, because the global layout listener
					// only reaches the editor on the next layout pass.
					if (softKeyboardVisible()){
						if (mEditorPanel != null){
							mEditorPanel.onSoftKeyboardShown();
						}
					} else {
						if (mEditorPanel != null){
							mEditorPanel.onSoftKeyboardHidden();
						}
					}
				} else { // Don't need the panel, so remove fragment if it's there
					findViewById(R.id.panel_centre).setVisibility(View.GONE);
					if (fragmentManager.findFragmentByTag(EDITOR_PANEL_TAG) != null){
						fragmentTransaction.remove(mEditorPanel);
					}
					mEditorPanel = null;
				}
				
				// Resize fragments appropriately
				
				setFragmentWidths(filebrowserVisible, editorVisible, previewVisible);
				
				// Commit the changes
				fragmentTransaction.commitAllowingStateLoss();
			} else { // On a phone - only a single panel will be visible
				// Phone layouts declare the editor fragment in XML, so it is looked up by
				// container id and the other panels are left as they are.
				mEditorPanel = (EditorPanel)getSupportFragmentManager().findFragmentById(R.id.panel_centre);
			}
		} catch (Exception e){
			// If error occurs - this is because the activity is either leaving or destroyed - so nothing to do now
		}
	}
	
	
	/**
	 * Widths are in raw pixels from the screen width. At 1 px per dp on a 1280px screen with all
	 * three panels shown: browser 230, editor (1280 - 231) / 2 - 1 = 523, preview (1280 - 230) / 2
	 * = 525. Integer division drops the remainder.
	 */
	private void setFragmentWidths(boolean filebrowserVisible, boolean editorVisible, boolean previewVisible){
		int screenWidth = Utils.getScreenWidthPx(this);
		assert screenWidth > 0;
		
		if (filebrowserVisible){
			LinearLayout.LayoutParams filebrowserLayoutParams = new LinearLayout.LayoutParams(Utils.dpAsPixels(230), ViewGroup.LayoutParams.MATCH_PARENT);
			findViewById(R.id.panel_left).setLayoutParams(filebrowserLayoutParams);
		}
		
		if (editorVisible){
			int width = screenWidth;
			if (filebrowserVisible){
				width = width - Utils.dpAsPixels(231); // 1dp for the border on the right
			}
			if (previewVisible){
				width = width / 2;
				width = width - Utils.dpAsPixels(1); // 1dp for the border on the left
			}
			LinearLayout.LayoutParams editorLayoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
			findViewById(R.id.panel_centre).setLayoutParams(editorLayoutParams);
		}
		
		if (previewVisible){
			int width = screenWidth;
			if (filebrowserVisible){
				width = width - Utils.dpAsPixels(230);
			}
			if (editorVisible){
				width = width / 2;
			}
			LinearLayout.LayoutParams previewLayoutParams = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
			findViewById(R.id.panel_right).setLayoutParams(previewLayoutParams);
		}
	}
	
	
	/**
	 * Called when the activity is put into the backgroud - ensures the current document is
	 * saved to the file cache so we don't lose anything if the app gets closed before the
	 * current document has been saved.
	 */
	@Override
	public void onPause(){
		super.onPause();
		// Caching on every pause keeps unsaved text if the process is killed while in the
		// background.
		mDocumentsManager.cacheDisplayedDocument();
	}
	
	
	@Override
	public void onReceiveEvent(int event, Object[] data){
		// Expects data to be non-null with a String at index 0.
		if (event == DataController.EVENT_WORKSPACE_CHANGED){
			configureWorkspace();
		} else if (event == DataController.EVENT_DISPLAY_MESSAGE_TO_USER){
			// handle the problem
			if (data != null && data instanceof String[]){ // should be...
				displayMessageToUser((String[])data);
			}
		} else if (event == DataController.EVENT_DISPLAY_TOAST_TO_USER){
			// Expects data to be non-null with a String at index 0.
			Toast.makeText(this, (String)data[0], Toast.LENGTH_LONG).show();
		}
	}
	
	
	/**
	 * Displays a message to the user in an alert dialog - used to display
	 * critical messages to a user.
	 * 
	 * @param message String array with the first index being the title,
	 * and the second the text.
	 */
	private void displayMessageToUser(String[] message){
		if (message.length >= 2){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(message[0]);
			builder.setMessage(message[1]);
			builder.setNeutralButton("Dismiss", null);
			builder.show();
		}
	}
	
	
	/**
	 * Plain clicks from the layout insert the key's first symbol. Swipes arrive through
	 * mKeysListener instead.
	 */
	public void onAdditionalKeyClick(View view){
		FiveWayKeyboardButton button = (FiveWayKeyboardButton)view;
		mEditorPanel.onAdditionalKeyClick(button.getSymbol(0));
	}
	
	
	@Override
	public void onLowMemory(){
		DataController.getInstance().onLowMemory();
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		return mEditorPanel.onOptionsItemSelected(item);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt on every open, so its items follow the editor's current
		// state.
		menu.clear();
		mEditorPanel.onCreateOptionsMenu(menu, null);
	    return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		mEditorPanel.onCreateOptionsMenu(menu, getMenuInflater());
		return true;
	}
	
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Pairs with attachListener in onCreate, so events stop once the activity is destroyed.
		DataController.getInstance().removeListener(this);
		// The completion popup is built on the screen that first shows it, so it is dropped with
		// this one and built again on the next.
		CodeCompletionService.onLowMemory();
	}
	
	
	// #####################################################
	// Tutorial methods below
	// #####################################################
	
	
	private void startTutorial(){
		// Errors can occur if leaving the activity quickly as view are removed, so catch all errors
		try {
			final View spinner = findViewById(R.id.editor_document_switcher_spinner);
			
			// Posted so the spinner has been laid out and its screen position and height are real.
			spinner.post(new Runnable(){
				public void run(){
					// Errors can occur if leaving the activity quickly as views are removed, so catch all errors
					try {
						View rootTutorialView = ((LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_window_tutorial, null);
						
						final PopupWindow tutorialPopupWindow = new PopupWindow(rootTutorialView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
						
						int[] spinnerLocation = new int[2];
						spinner.getLocationOnScreen(spinnerLocation);
						// The popup's top sits 8dp above the spinner's bottom edge so the bubble
						// overlaps it slightly.
						spinnerLocation[1] += spinner.getHeight();
						spinnerLocation[1] -= Utils.dpAsPixels(8);
						
						TextView tutorialPopupTitle = (TextView)rootTutorialView.findViewById(R.id.tutorial_popup_title);
						TextView tutorialPopupText = (TextView)rootTutorialView.findViewById(R.id.tutorial_popup_text);
						Button tutorialPopupButton = (Button)rootTutorialView.findViewById(R.id.tutorial_popup_button);
						
						Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/RobotoLight.ttf");
						tutorialPopupText.setTypeface(typeFace);
						tutorialPopupTitle.setTypeface(typeFace);
						tutorialPopupButton.setTypeface(typeFace);
						
						tutorialPopupTitle.setTypeface(typeFace);
						tutorialPopupTitle.setText("File switcher");
						
						tutorialPopupText.setTypeface(typeFace);
						tutorialPopupText.setText("Touch this to switch between open documents");
						
						tutorialPopupButton.setText("Continue");
						tutorialPopupButton.setOnClickListener(new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								// Errors can occur if leaving the activity quickly as views are removed, so catch all errors
								try {
									tutorialPopupWindow.dismiss();
									
									// The tutorial chain is file switcher, then special keys if
									// their bar is visible, then filesystems if the browser is
									// visible. The later steps also open the keyboard at the end.
									if (mAdditionalKeyContainer.getVisibility() == View.VISIBLE){
										tutorialSpecialKeys();
									} else if (mFileBrowserPanel != null && mFileBrowserPanel.getView().getVisibility() == View.VISIBLE){
										tutorialFilesystems();
									}
								} catch (Exception e){
									// nothing to do, as the user must have left the activity
								}
							}
						});
						
						tutorialPopupWindow.setTouchable(true);
						tutorialPopupWindow.setFocusable(true);
						tutorialPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
						
						tutorialPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.NO_GRAVITY, spinnerLocation[0], spinnerLocation[1]);
					} catch (Exception e){
						// Nothing to do - as an error means the user must have left the activity
					}
				}
			});
		} catch (Exception e){
			// Nothing to do - as an error means the user must have left the activity
		}
	}
	
	
	private void tutorialSpecialKeys(){
		final View rootTutorialView = ((LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_window_tutorial, null);
		rootTutorialView.setBackgroundResource(R.drawable.tutorial_bubble_down);
		final PopupWindow tutorialPopupWindow = new PopupWindow(rootTutorialView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		
		int[] additionalKeysPosition = new int[2];
		mAdditionalKeyContainer.getLocationOnScreen(additionalKeysPosition);
		additionalKeysPosition[1] += Utils.dpAsPixels(8);
		
		int padding = Utils.dpAsPixels(48);
		rootTutorialView.setPadding(padding, padding, padding, padding);
		int x, y;
		
		rootTutorialView.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		int height = rootTutorialView.getMeasuredHeight();
		int width = rootTutorialView.getMeasuredWidth();
		// x centres the popup over the key bar's width. For example, a 1000px bar and a 400px
		// popup give x = 300. It assumes the bar starts at the left edge.
		x = (mAdditionalKeyContainer.getWidth() / 2) - (width / 2);
		// y lifts the popup by its own height and the bar's height so it sits above the keys,
		// pointing down at them.
		y = additionalKeysPosition[1] - height - mAdditionalKeyContainer.getHeight();
		
		final TextView tutorialPopupTitle = (TextView)rootTutorialView.findViewById(R.id.tutorial_popup_title);
		final TextView tutorialPopupText = (TextView)rootTutorialView.findViewById(R.id.tutorial_popup_text);
		final Button tutorialPopupButton = (Button)rootTutorialView.findViewById(R.id.tutorial_popup_button);
		
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/RobotoLight.ttf");
		tutorialPopupText.setTypeface(typeFace);
		tutorialPopupText.setText("Swipe from the centre of the key to the symbol you want to insert");
		tutorialPopupTitle.setTypeface(typeFace);
		tutorialPopupTitle.setText("Special Keys");
		tutorialPopupButton.setTypeface(typeFace);
		tutorialPopupButton.setText("Continue");
		
		tutorialPopupButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Errors can occur if leaving the activity quickly as views are removed, so catch all errors
				try {
					tutorialPopupWindow.dismiss();
					
					if (mFileBrowserPanel != null && mFileBrowserPanel.getView().getVisibility() == View.VISIBLE){
						tutorialFilesystems();
					} else {
						InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
						EditText codeEditor = (EditText) findViewById(R.id.editor_codeEditor);
						imm.showSoftInput(codeEditor, InputMethodManager.SHOW_IMPLICIT);
					}
				} catch (Exception e){
					// Nothing to do - as an error means the user must have left the activity
				}
			}
		});
		
		tutorialPopupWindow.setTouchable(true);
		tutorialPopupWindow.setFocusable(true);
		tutorialPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		
		tutorialPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.NO_GRAVITY, x, y);
	}
	
	
	private void tutorialFilesystems(){
		final View switcher = findViewById(R.id.panel_filebrowser_spinner);
		View rootTutorialView = ((LayoutInflater)getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.popup_window_tutorial, null);
		final PopupWindow tutorialPopupWindow = new PopupWindow(rootTutorialView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
		
		int[] switcherPosition = new int[2];
		switcher.getLocationOnScreen(switcherPosition);
		switcherPosition[1] += switcher.getHeight();
		switcherPosition[1] -= Utils.dpAsPixels(8);
		
		TextView tutorialPopupTitle = (TextView)rootTutorialView.findViewById(R.id.tutorial_popup_title);
		TextView tutorialPopupText = (TextView)rootTutorialView.findViewById(R.id.tutorial_popup_text);
		final Button tutorialPopupButton = (Button)rootTutorialView.findViewById(R.id.tutorial_popup_button);
		
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "fonts/RobotoLight.ttf");
		tutorialPopupText.setTypeface(typeFace);
		tutorialPopupText.setText("Touch this to browse a other filesystems");
		tutorialPopupTitle.setTypeface(typeFace);
		tutorialPopupTitle.setText("Filesystems");
		tutorialPopupButton.setTypeface(typeFace);
		tutorialPopupButton.setText("Finish");
		
		tutorialPopupButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Errors can occur if leaving the activity quickly as views are removed, so catch all errors
				try {
					tutorialPopupWindow.dismiss();
					
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
					EditText codeEditor = (EditText) findViewById(R.id.editor_codeEditor);
					imm.showSoftInput(codeEditor, InputMethodManager.SHOW_IMPLICIT);
				} catch (Exception e){
					// Nothing to do - as an error means the user must have left the activity
				}
			}
		});
		
		tutorialPopupWindow.setTouchable(true);
		tutorialPopupWindow.setFocusable(true);
		tutorialPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		
		tutorialPopupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.NO_GRAVITY, switcherPosition[0], switcherPosition[1]);
	}
	
	
	/**
	 * Returns if the activity is make using the tablet specific layout or
	 * not by examining the content view's tag, if it's 'tablet' returns true,
	 * otherwise false.
	 * 
	 * @return True if tablet, false if not.
	 */
	public boolean isUsingTabletLayout(){
		// The tag comes from the root view in the inflated layout, so the tablet layout decides
		// this, not the screen size.
		return (mRootView.getTag().equals("tablet")) ? true : false;
	}
	
	
	@Override
	public void finish(){
		// With the ask-on-exit preference set, every finish() goes through the save dialog. The
		// dialog closes with super.finish() to avoid looping back here.
		if (QuodaPreferences.getInstance().askForSaveOnExit()){
			showSaveModifiedFilesBeforeExitDialog();
		} else {
			super.finish();
		}
	}
}
