/*
 * Lets the user pick a file to open, or a folder and file name to save a document under, by
 * hosting a FilebrowserFragment and reacting to its callbacks. onCreate reads the launch extras,
 * installs the fragment, points it at the requested filesystem and, once the fragment reports its
 * setup is complete, browses to a starting folder. Opening and saving are handed to
 * FileOpenSaveServices and the activity finishes at once. The outcome reaches the user later
 * through DataController events, which this activity also listens for while it is alive.
 */
package com.raldetra.quoda;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.filesystem.AuthActivityHandler;
import com.raldetra.quoda.filesystem.AuthNeededException;
import com.raldetra.quoda.filesystem.FileObject;
import com.raldetra.quoda.filesystem.FileOpenSaveServices;
import com.raldetra.quoda.filesystem.Filesystem;
import com.raldetra.quoda.filesystem.FilesystemException;
import com.raldetra.quoda.filesystem.FilesystemsManager;

/**
 * Screen for choosing a file to open (MODE_OPEN) or a folder and name to save to (MODE_SAVE). It
 * receives EVENT_DISPLAY_MESSAGE_TO_USER (a String[] of title and message, shown as a dialog) and
 * EVENT_DISPLAY_TOAST_TO_USER (first element shown as a toast).
 */
public class FilebrowserActivity extends ActionBarActivity
	implements FilebrowserFragment.FilebrowserListener, DataEventListener {
	// FilebrowserActivity provides the interface for choosing a file to
	// open or a location to save a file
		
	// Launch parameters
	public static final String INTENT_DOCUMENT_TO_SAVE_UUID = "com.raldetra.quoda.FilebrowserActivity.document_to_save";
	/**
	 * Filesystem UUID to browse; when it is absent or unknown, setInitialFilesystem falls back to
	 * the "local" filesystem.
	 */
	public static final String INTENT_FILESYSTEM = "com.raldetra.quoda.FilebrowserActivity.filesystem";
	/**
	 * Read with getInt, so a launch intent without this extra yields 0, which is MODE_OPEN.
	 */
	public static final String INTENT_MODE = "com.raldetra.quoda.FilebrowserActivity.mode";
	
	static public final int MODE_OPEN = 0;
	static public final int MODE_SAVE = 1;
	/**
	 * Set from INTENT_MODE in onCreate; onFileSelected branches on it to open a file or to fill in
	 * the save name.
	 */
	public int mMode = MODE_OPEN;
		
	// Variables
	private FilesystemsManager mFilesystems; // The FilesystemsManager instance
	private FilebrowserFragment mBrowser; // The file browser
	private LinearLayout mSaveActionbar; // The save bar
	private Button mSaveButton; // The save button located on the save bar
	private EditText mFileNameBar; // The filename text entry
	/**
	 * Set only in MODE_SAVE, looked up through DocumentsManager by the UUID extra; performSave
	 * hands it to FileOpenSaveServices.
	 */
	private Document mDocumentToSave;
	/**
	 * Starts as the preferred opening encoding, can be changed through showEncodingsDialog, and is
	 * passed to openFile in onFileSelected.
	 */
	private String mEncoding; // The encoding selected
	/**
	 * Non-null only while an authorisation flow started in onAuthNeededException is running;
	 * onResume and onActivityResult forward to it, and the success callback clears it.
	 */
	private AuthActivityHandler mAuthActivityHandler;
	
	@SuppressLint("CutPasteId")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_browser);
		
		// Create and add the filebrowser fragment
		DataController.getInstance().attachListener(this);
		mFilesystems = FilesystemsManager.getInstance();
		mBrowser = new FilebrowserFragment();
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.replace(R.id.activity_filebrowser_fragment_container, mBrowser, "browser");
		fragmentTransaction.commit();
        // The fragment reports selections, listing errors and authorisation needs back through
        // this activity's FilebrowserListener methods.
        mBrowser.setListener(this);
        mBrowser.setRetainInstance(false);
        
        // The new browser replaces one restored from saved state, so it always needs its filesystem.
        setInitialFilesystem();
        
        mEncoding = QuodaPreferences.getInstance().getEncodingOpen();
        // Initialise the layout elements
        mSaveActionbar = (LinearLayout)findViewById(R.id.activity_filebrowser_bottom_bar);
        mFileNameBar = (EditText)findViewById(R.id.activity_filebrowser_bottom_bar_filename);
    	mSaveButton = (Button)findViewById(R.id.activity_filebrowser_bottom_bar_save);

    	
    	mFileNameBar.setImeOptions(EditorInfo.IME_ACTION_DONE);
    	mFileNameBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				// Pressing the keyboard action runs the same checks as the save button, and
				// returning true consumes the action so the keyboard does not handle it further.
				onSaveClick();
				return true;
			}
        	
        });
    	
        // Initialise the save button listener
        mSaveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onSaveClick();
			}
        });
        
        mMode = getModeExtra();
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        if(mMode == MODE_SAVE) {
        	getSupportActionBar().setTitle("Save As");
        	String uuid = getSaveDocumentExtra();
        	mDocumentToSave = DocumentsManager.getInstance().getDocumentById(uuid);
        	mSaveActionbar.setVisibility(View.VISIBLE);
        	// Prefills the name so that a plain save keeps the document's current file name.
        	mFileNameBar.setText(mDocumentToSave.getFileName());
        	
        	// Browsing is deferred until the fragment says it is ready, because the transaction
        	// that adds it has only just been committed.
        	mBrowser.runOnSetupComplete(new Runnable() {
				@Override
				public void run() {
		        	// Starts in the folder that holds the document only when it was saved before
		        	// on the filesystem the browser shows, matched by UUID. In every other case it
		        	// goes to the last location stored under the "filebrowseractivity" key.
		        	if(mBrowser.getFilesystem() != null && 
		        	   mDocumentToSave.getFilesystem() != null && 
		        	   mDocumentToSave.getFilesystem().equals(mBrowser.getFilesystem().getUuid())) {

		        		if(mDocumentToSave.getFilePath() != null) // The document has previously been saved
			        		mBrowser.browseParentLocation(mDocumentToSave.getFileObject());
			        	else
			        		mBrowser.browseLastSavedLocation("filebrowseractivity");
		        	}else
		        		mBrowser.browseLastSavedLocation("filebrowseractivity");
				}
        		
        	});
        	
        } else if (mMode == MODE_OPEN) {
        	getSupportActionBar().setTitle("Open");
        	mSaveActionbar.setVisibility(View.GONE);
        	
        	// Load the last location browsed in within this activity
        	mBrowser.runOnSetupComplete(new Runnable(){
				@Override
				public void run() {
		        	mBrowser.browseLastSavedLocation("filebrowseractivity");
				}
        		
        	});
        	
        } else
        	throw new IllegalArgumentException("The Filebrowser's mode can only be either FilebrowserActivity.MODE_OPEN or FilebrowserActivity.MODE_SAVE");
        
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Lets a running authorisation flow pick up where it left off when the user returns to
		// this screen.
		if(mAuthActivityHandler != null)
			mAuthActivityHandler.onActivityResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(mAuthActivityHandler != null)
			mAuthActivityHandler.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStart() {
		super.onStart();		
	}
	
	/**
	 * Example: with no INTENT_FILESYSTEM extra the UUID becomes "local". An extra that names a
	 * UUID FilesystemsManager does not know also ends on the "local" filesystem.
	 */
	private void setInitialFilesystem() {
        // Set the file system
		String fsUuid = getFilesystemExtra();
		
		// Default to local files if not set
		if(fsUuid == null)
			fsUuid = "local";
		Filesystem fs = mFilesystems.getFilesystem(fsUuid);
		
		// Default to local files if set filesystem doesn't exist
		if(fs == null)
			fs = mFilesystems.getFilesystem("local");
		
		setFilesystem(fs);
	}
	
	public void setFilesystem(Filesystem fs) {
		// Stores the browser's location under the same key that onCreate and onFileSelected use,
		// before the filesystem is switched.
		mBrowser.saveLocation("filebrowseractivity");
		
		mBrowser.setFilesystem(fs);
	}
	
	/**
	 * Names already listed in the folder go to the overwrite prompt, whose Yes button saves
	 * directly. Any other name is saved only if checkFilename accepts it; otherwise the
	 * illegal-filename dialog is shown.
	 */
	private void onSaveClick() {
		String filename = mFileNameBar.getText().toString();
		if(!checkFileNotExists(filename))
			showConfirmOverwriteDialog(filename);
		else if(checkFilename(filename))
			performSave();
		else
			showIllegalFilenameDialog();
	}
	
	private void showConfirmOverwriteDialog(String filename) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Overwrite?");
		builder.setMessage(filename + " already exists. Overwrite?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				performSave();
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}
	
	/**
	 * Returns true when the save can go ahead without a name clash. Filesystems that allow
	 * duplicate names in the current folder always pass; otherwise the name must not be among the
	 * listed entries. With no browser or filesystem it returns false, which sends onSaveClick to
	 * the overwrite prompt.
	 */
	private boolean checkFileNotExists(String filename) {
		boolean valid = false;
		
		if(mBrowser != null && mBrowser.getFilesystem() != null) {
			if(mBrowser.getFilesystem().canFilesWithSameNameExistInFolder(mBrowser.getCurrentFolder()))
				valid = true;
			else
				valid = !mBrowser.isFileWithNameListed(filename);
		}
			
		return valid;
	}
	
	/**
	 * The activity finishes as soon as the save is started. The result reaches the user through
	 * DataController events EVENT_DISPLAY_MESSAGE_TO_USER/EVENT_DISPLAY_TOAST_TO_USER, not
	 * through this screen.
	 */
	private void performSave() {
		FileObject dir = getCurrentlyDisplayedFolder();
		String filename = mFileNameBar.getText().toString();
		
		FileOpenSaveServices.saveFile(mDocumentToSave, dir, filename, new FileOpenSaveServices.FilesystemOperationListener() {

			// Only the save and error callbacks matter here, so the open callbacks are left empty.
			@Override
			public void onSaveFileStart(Document doc) {}
			
			@Override
			public void onSaveFileFinished(Document doc) {
				// Notify the user that the file was saved successfully
				DataController.getInstance().sendEvent(DataController.EVENT_DISPLAY_TOAST_TO_USER, "Saved " + doc.getFileName());
			}


			@Override
			public void onOpenFileStart(Document doc) {}			

			@Override
			public void onOpenFileFinished(Document doc) {}
			
			@Override
			public void onInternetRequiredAndUnavailable() {
				String[] title_message = {"Error Saving File", "No internet connection: make sure you are connected to WiFi or have mobile signal and that your device is not in aeroplane mode"};
				DataController.getInstance().sendEvent(DataController.EVENT_DISPLAY_MESSAGE_TO_USER, title_message);
			}

			@Override
			public void onFilesystemException(FilesystemException e) {
				String[] title_message = {"Error Saving File", e.getUserMessage()};
				DataController.getInstance().sendEvent(DataController.EVENT_DISPLAY_MESSAGE_TO_USER, title_message);
			}

			@Override
			public void onAuthNeededException(AuthNeededException e) {
				String[] title_message = {"Error Saving File", "Error when performing authorisation"};
				DataController.getInstance().sendEvent(DataController.EVENT_DISPLAY_MESSAGE_TO_USER, title_message);		
			}
		});
		
		// The caller gets RESULT_OK however the save later turns out.
		setResult(RESULT_OK);
		this.finish();
	}
	
	private String getSaveDocumentExtra() {
		// These extra getters call getExtras() without a null check, so the launching intent must
		// carry extras.
		return getIntent().getExtras().getString(INTENT_DOCUMENT_TO_SAVE_UUID);
	}
	
	private String getFilesystemExtra() {
		return (String) getIntent().getExtras().getString(INTENT_FILESYSTEM);
	}
	
	private int getModeExtra() {
		return getIntent().getExtras().getInt(INTENT_MODE);
	}
	
	private FileObject getCurrentlyDisplayedFolder() {
		return mBrowser.getCurrentFolder();
	}
	
	private boolean checkFilename(String filename) {
		// Rejects a name if any of its characters is in this set. For example, "notes:v2.txt"
		// fails on ':' while "notes_v2.txt" passes; an empty name has no characters and passes.
		char illegal_chars[] = {'<', '>', '"', '|', ':', '*', '%', '?', '\\', '/'};
		boolean filename_okay = true;
		for(int i = 0; i < filename.length(); i++) {
			for(int c = 0; c < illegal_chars.length; c++) {
				if(filename.charAt(i) == illegal_chars[c]) {
					filename_okay = false;
					break;
				}
			}	
		}
		return filename_okay;
	}

	private void showIllegalFilenameDialog() {
		showDialog("Illegal Filename", "The following characters are not allowed in filenames: < > \" | : * % ? \\ /");
	}
	
	public Filesystem getFileSystem(String uuid) {
		return mFilesystems.getFilesystem(uuid);
	}
	
	
	  // When the activity is finishing, set up the transition
	  @Override
	  public void finish() {
	    super.finish();

	    // Called after super.finish() so that the closing transition slides the screen out to the
	    // right.
	    overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
	  }	
	
	@Override
	public void onFileSelected(FileObject location) {
		if(mMode == MODE_OPEN){
			// Remembers this folder so that the next open starts here.
			mBrowser.saveLocation("filebrowseractivity");
			
			// Check if a document from this location has already been opened
			for(int i = 0; i < DocumentsManager.getInstance().getDocumentCount(); i++) {
				// A match on FileObject.equals is brought to the front and the activity closes
				// without reading the file again.
				Document doc = DocumentsManager.getInstance().getDocument(i);
				if(doc.getFileObject().equals(location)) {
					DocumentsManager.getInstance().displayDocument(doc);
					finish();
					return;
				}
			}
			
			// A fresh Document is filled in by openFile using the encoding picked in the encodings
			// dialog, or the preferred one.
			Document document = new Document();
			FileOpenSaveServices.openFile(document, mEncoding, location, new FileOpenSaveServices.FilesystemOperationListener() {
				@Override
				public void onSaveFileStart(Document doc) {}

				@Override
				public void onSaveFileFinished(Document doc) {}

				@Override
				public void onOpenFileStart(Document doc) {}
				
				@Override
				public void onOpenFileFinished(Document doc) {
					// The document is added to DocumentsManager only on success, so a failed open
					// leaves no empty document behind.
					DocumentsManager.getInstance().addAndDisplayDocument(doc);			
					
					// Notify the user that the file was opened successfully
					DataController.getInstance().sendEvent(DataController.EVENT_DISPLAY_TOAST_TO_USER, "Opened " + doc.getFileName());
				}


				@Override
				public void onInternetRequiredAndUnavailable() {
					String[] title_message = {"Error Opening File", "No internet connection: make sure you are connected to WiFi or have mobile signal and that your device is not in aeroplane mode"};
					DataController.getInstance().sendEvent(DataController.EVENT_DISPLAY_MESSAGE_TO_USER, title_message);
				}

				@Override
				public void onFilesystemException(FilesystemException e) {
					String[] title_message = {"Error Opening File", e.getUserMessage()};
					DataController.getInstance().sendEvent(DataController.EVENT_DISPLAY_MESSAGE_TO_USER, title_message);
				}

				@Override
				public void onAuthNeededException(AuthNeededException e) {
					String[] title_message = {"Error Opening File", "Error when performing authorisation"};
					DataController.getInstance().sendEvent(DataController.EVENT_DISPLAY_MESSAGE_TO_USER, title_message);		
				}
				
			});
			
			// Finishes without waiting for the open. Success adds and displays the document, and
			// errors arrive as EVENT_DISPLAY_MESSAGE_TO_USER.
			finish();
		} else if (mMode == MODE_SAVE) {
			// In save mode, tapping a file only copies its name into the name bar; saving over it
			// still passes through onSaveClick and its overwrite prompt.
			mFileNameBar.setText(location.getName());
		}
	}

	@Override
	public void onFilesystemException(FilesystemException exception) {
		// Listing and browsing errors from the fragment are shown here directly, not sent through
		// DataController.
		showDialog("Error", exception.getUserMessage());	
	}
	
	@Override
	public void onAuthNeededException(AuthNeededException auth, final Runnable defaultAuthorisationAction) {
		// The returned handler is kept while authorisation runs. On success it is cleared and the
		// fragment's default action runs; on failure the activity closes.
		mAuthActivityHandler = auth.runAuthorisation(this, new Runnable() {

			@Override
			public void run() {
				mAuthActivityHandler = null;
				defaultAuthorisationAction.run();
			}
			
		}, new Runnable() {

			@Override
			public void run() {
				finish();
			}
			
		});
	}
	
	@Override
	public void onFolderListStart(FileObject folder) {}
	
	@Override
	public void onFolderListed(FileObject folder) {}
	
	// Inflate the ActionBar options
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_activity_filebrowser, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		if(item.getItemId() == R.id.activity_filebrowser_new_file)
			mBrowser.showNewFileDialog();
		else if(item.getItemId() == R.id.activity_filebrowser_new_folder)
			mBrowser.showNewFolderDialog();
		else if(item.getItemId() == R.id.activity_filebrowser_refresh)
			mBrowser.refresh();
		else if(item.getItemId() == R.id.activity_filebrowser_encoding)
			showEncodingsDialog();
		
		return super.onOptionsItemSelected(item);
	}
	
	private void showEncodingsDialog() {
		// Preselects the current encoding by a case-insensitive match, falling back to the first
		// entry when there is none; for example, "utf-8" selects an entry "UTF-8". Tapping an item
		// changes mEncoding at once. OK keeps it, and Cancel restores the value from before the
		// dialog opened.
		final String [] items = getResources().getStringArray(R.array.encodings_open);
		final String originalEncoding = mEncoding;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Encoding");
				
		int selectedItem = this.getPositionOfItemInArray(originalEncoding, items);
		if(selectedItem < 0)
			selectedItem = 0;
		
		builder.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {

		    public void onClick(DialogInterface dialog, int item) {
		        mEncoding = items[item];
		    }
		});
		builder.setPositiveButton("OK", null);
		builder.setNegativeButton("Cancel", new Dialog.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				mEncoding = originalEncoding;		
			}

		});
		builder.show();
	}

	/**
	 * Returns the index of the first entry equal to item ignoring case, or -1 when none matches.
	 */
	private int getPositionOfItemInArray(String item, String[] array) {
		int index = -1;
		
		for(int i = 0; i < array.length; i++) {
			if(array[i].equalsIgnoreCase(item)) {
				index = i;
				break;
			}
		}

		return index;
	}
	
	public void showDialog(String title, String message) {
		showDialog(title, message, "Dismiss", null);
	}
	
	/**
	 * afterDismissed runs on any dismissal, whether from the button, back or an outside tap,
	 * because it hangs on the dismiss listener rather than on the button.
	 */
	public void showDialog(String title, String message, String buttonTitle, final Runnable afterDismissed) {
		// Prepare a Dialog alert window
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		
		builder.setNeutralButton(buttonTitle, null);
		
		Dialog dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if(afterDismissed != null)
					afterDismissed.run();
			}

		});
		dialog.show();
	}
	
	public void showToast(String toast)
	{		
		Toast l_Toast = Toast.makeText(getBaseContext(), toast, Toast.LENGTH_LONG );
		l_Toast.show();
	}

	@Override
	public void onReceiveEvent(int event, Object[] data) {
		// Show a dialog to the user if there is an error
		if(event == DataController.EVENT_DISPLAY_MESSAGE_TO_USER) {
			// Only an actual String[] passes; displayMessageToUser uses its elements 0 and 1 as
			// the title and the message.
			if(data != null && data instanceof String[])
				displayMessageToUser((String[])data);
		} else if (event == DataController.EVENT_DISPLAY_TOAST_TO_USER) {
			// EVENT_DISPLAY_TOAST_TO_USER expects a String as its first element.
			Toast.makeText(this, (String)data[0], Toast.LENGTH_LONG).show();
		}
	}
	
	private void displayMessageToUser(String [] messages) {
		showDialog(messages[0], messages[1]);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with attachListener in onCreate, so events stop reaching this activity once it is
		// destroyed.
		DataController.getInstance().removeListener(this);
	}
}
