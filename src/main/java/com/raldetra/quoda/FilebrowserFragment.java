/*
 * A dialog fragment that browses a Filesystem: it lists a folder, moves up to a parent, creates
 * files and folders, and jumps to a typed path. Each of these runs on an AsyncTask, and its result
 * is applied on the main thread to the shared fields mCurrentDirectory and mDirectoryListings,
 * which the list view's adapter displays. Every task records a filesystem UUID and drops its
 * result if the fragment's filesystem has since changed or the fragment is no longer added.
 * Failures go to the FilebrowserListener, together with a Runnable that repeats the action once
 * authorisation is sorted out. Work that needs the views should be queued through
 * runOnSetupComplete, because the views exist only after onCreateView.
 */
package com.raldetra.quoda;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.raldetra.quoda.filesystem.AuthNeededException;
import com.raldetra.quoda.filesystem.FileObject;
import com.raldetra.quoda.filesystem.Filesystem;
import com.raldetra.quoda.filesystem.FilesystemException;
import com.raldetra.quoda.filesystem.FolderNotFoundException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FilebrowserFragment extends DialogFragment {
	private FilebrowserListener mListener;
	
	private Filesystem mFilesystem;
	private FileObject mCurrentDirectory;
	
	private ListView mListView;
	private ProgressBar mLoadingAnimation;
	private TextView mAddressBar;
	/**
	 * Holds the list that the current adapter displays, so list positions index straight into it,
	 * including an UpFileObject at index 0. It stays null until the first successful listing, and
	 * the new file and folder dialogs refuse to run while it is null.
	 */
	private ArrayList<FileObject> mDirectoryListings;

	/**
	 * Actions queued by runOnSetupComplete before the views were inflated; mIsLoaded turns true at
	 * the end of onCreateView.
	 */
	private ArrayList<Runnable> mRunWhenLoaded;
	private boolean mIsLoaded = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_filebrowser, container, false);
		
		mListView = (ListView) view.findViewById(R.id.fragment_filebrowser_listview);
		mAddressBar = (TextView) view.findViewById(R.id.fragment_filebrowser_addressbar);
		mLoadingAnimation = (ProgressBar) view.findViewById(R.id.fragment_filebrowser_loading_animation);
		
		mListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
				onListItemClicked(position);
			}
		});
		
		mAddressBar.setSelected(true);
		
		// The queued actions run here, once the views exist, and the queue is then dropped so each
		// action runs once; later calls to runOnSetupComplete run immediately.
		if (mRunWhenLoaded != null) {
			for (Runnable r : mRunWhenLoaded) {
				r.run();
			}
			mRunWhenLoaded = null;
		}
		mIsLoaded = true;
		
		return view;
	}
	
	/**
	 * Directories and container files are opened, the UpFileObject entry goes to the parent, and
	 * any other entry is handed to the listener as the chosen file.
	 */
	private void onListItemClicked(int position) {
		FileObject item = mDirectoryListings.get(position);
		
		if (item.isDir() || item.isContainerFile()) {
			if (item instanceof UpFileObject) {
				upOneLevel();
			}
			else {
				listDirectory(item);
			}
		}
		else {
			if (mListener != null) {
				mListener.onFileSelected(item);
			}
		}
	}
	
	/**
	 * The synthetic entry for the parent folder, prepended when the listed folder has a parent. It
	 * is built as a directory (true), so a click takes the directory branch; the sort puts it
	 * first and the folder-name check skips it.
	 */
	public static class UpFileObject extends FileObject {

		public UpFileObject(String filesystemUuid) {
			super(true, filesystemUuid);
		}

	}
	
	public static interface FilebrowserListener {
		public void onFileSelected(FileObject file);
		public void onFolderListed(FileObject folderLoaded);
		public void onFolderListStart(FileObject folderBeingListed);
		public void onAuthNeededException(AuthNeededException ex, Runnable authorisedAction);
		public void onFilesystemException(FilesystemException ex);
	}
	
	public void setListener(FilebrowserListener listener) {
		mListener = listener;
	}

	public void setFilesystem(Filesystem filesystem) {
		// The filesystem is replaced only when none is set or the UUID differs. The state below is
		// reset either way, and a changed UUID makes tasks already in flight discard their
		// results.
		if ((mFilesystem == null) || (!mFilesystem.getUuid().equals(filesystem.getUuid()))) {
			mFilesystem = filesystem;
		}
		
		mCurrentDirectory = null;
		
		// The list is cleared in place, so the adapter, which holds this same list, shows an empty
		// folder after the refresh.
		if (mDirectoryListings != null) {
			mDirectoryListings.clear();
		}
		
		FilebrowserAdapter adapter = getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
		if (mAddressBar != null) {
			mAddressBar.setText("");
		}
	}
	
	public Filesystem getFilesystem() {
		return mFilesystem;
	}
	
	/**
	 * The filesystem stores the location under the tag; saveLocation writes it through the current
	 * directory's own filesystem.
	 */
	public void browseLastSavedLocation(String tag) {
		if (mFilesystem != null) {
			FileObject location = mFilesystem.getLastVisitedLocation(tag);
			listDirectory(location);
		}
	}

	public void saveLocation(String tag) {
		if (mCurrentDirectory != null) {
			Filesystem filesystem = mCurrentDirectory.getFilesystem();
			if (filesystem != null) {
				filesystem.setLastVisitedLocation(mCurrentDirectory, tag);
			}
		}
	}
	
	/**
	 * Returns false, and reports to the listener if there is one, only when the filesystem needs
	 * the internet and the device is offline. It returns true in every other case, including when
	 * no filesystem is set.
	 */
	private boolean checkInternetAndDisplayError() {
		if (mFilesystem != null) {
			if (mFilesystem.requiresInternetConnection()) {
				if (!Utils.isConnectedToInternet()) {
					if (mListener != null) {
						FilesystemException ex = new FilesystemException("No internet connection", "No internet connection: make sure you are connected to WiFi or have mobile signal and that your device is not in aeroplane mode");
						mListener.onFilesystemException(ex);
					}
					return false;
				}
			}
		}
		return true;
	}
	
	private void listDirectory(FileObject folder) {
		if (checkInternetAndDisplayError()) {
			// The folder becomes current right away only if none is current yet; otherwise
			// ListDirectoryTask switches to it after a successful listing.
			if (mCurrentDirectory == null) {
				mCurrentDirectory = folder;
			}
			
			ListDirectoryTask task = new ListDirectoryTask();
			// This is set before execution because onPreExecute, which runs before doInBackground,
			// reports it to the listener.
			task.mFolderBeingListed = folder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// From Honeycomb, execute() runs tasks one after another, so the thread pool lets
				// listings run alongside other tasks.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, folder);
			}
			else {
				task.execute(folder);
			}
		}
	}
	
	public void browseLocation(FileObject directory) {
		listDirectory(directory);
	}
	
	public FileObject getCurrentFolder() {
		return mCurrentDirectory;
	}
	
	public void showNewFileDialog() {
		AlertDialog.Builder alert;
		
		// Without a successful listing there is nothing to check for duplicates against and no
		// list to update.
		if (mDirectoryListings == null) {
			alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Folder Not Listed");
			alert.setMessage("Cannot create new file: error when listing folder");
			alert.setNeutralButton("Dismiss", null);
			alert.show();
		}
		else if (checkInternetAndDisplayError()) {
		
			alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("New File");
			final EditText edittext = new EditText(getActivity());
			edittext.setSingleLine(true);
			edittext.setHint("File Name");
			edittext.setImeActionLabel("Create", KeyEvent.KEYCODE_ENTER);
			alert.setView(edittext);
			alert.setPositiveButton("Create", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String name = edittext.getText().toString();
					// The duplicate check is skipped when the filesystem allows equal names in the
					// folder. Otherwise the name is compared only with files: if "a.txt" is listed
					// as a file, the exists dialog appears instead.
					if (mFilesystem.canFilesWithSameNameExistInFolder(mCurrentDirectory) || !isFileWithNameListed(name)) {
						createNewFile(name);
					}
					else {
						showFileAlreadyExistsDialog(name);
					}
				}
			});
			alert.setNegativeButton("Cancel", null);
			final AlertDialog dialog = alert.create();
			
			edittext.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					String name = edittext.getText().toString();
					// The keyboard action creates the file directly, without the duplicate check
					// the Create button applies, and dismisses the dialog itself.
					createNewFile(name);
					dialog.dismiss();
					return true;
				}
			});
			
			edittext.setInputType(EditorInfo.TYPE_TEXT_VARIATION_URI);
			
			// Opens the soft keyboard together with the dialog.
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.show();
		}
	}
	
	public void createNewFile(String name) {
		if (checkInternetAndDisplayError()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new CreateNewFileTask(name, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
			}
			else {
				new CreateNewFileTask(name, false).execute((Void) null);
			}
		}
	}
	
	public void showNewFolderDialog() {
		AlertDialog.Builder alert;
		
		if (mDirectoryListings == null) {
			alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Folder Not Listed");
			alert.setMessage("Cannot create new file: error when listing folder");
			alert.setNeutralButton("Dismiss", null);
			alert.show();
		}
		else if (checkInternetAndDisplayError()) {
			alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("New Folder");
			final EditText edittext = new EditText(getActivity());
			edittext.setSingleLine(true);
			edittext.setHint("Folder Name");
			edittext.setImeActionLabel("Create", KeyEvent.KEYCODE_ENTER);
			alert.setView(edittext);
			alert.setPositiveButton("Create", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String name = edittext.getText().toString();
					// Same rule as for files, but the name is compared only with listed folders.
					if (mFilesystem.canFilesWithSameNameExistInFolder(mCurrentDirectory) || !isFolderWithNameListed(name)) {
						createNewFolder(name);
					}
					else {
						showFileAlreadyExistsDialog(name);
					}
				}
			});
			alert.setNegativeButton("Cancel", null);
			final AlertDialog dialog = alert.create();
			
			edittext.setOnEditorActionListener(new OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					String name = edittext.getText().toString();
					createNewFolder(name);
					dialog.dismiss();
					return true;
				}
			});
			
			edittext.setInputType(EditorInfo.TYPE_TEXT_VARIATION_URI);
			
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			dialog.show();
		}
	}
	
	private void showFileAlreadyExistsDialog(String filename) {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(filename + " Already Exists");
		alert.setMessage(filename + " already exists");
		alert.setNeutralButton("Dismiss", null);
		alert.show();
	}
	
	public void createNewFolder(final String name) {
		if (checkInternetAndDisplayError()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new CreateNewFileTask(name, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
			}
			else {
				new CreateNewFileTask(name, true).execute((Void) null);
			}
		}
	}
	
	public void showAddressBar() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("Address Bar");
		
		final EditText edittext = new EditText(getActivity());
		alert.setView(edittext);
		edittext.setHint("File Name");
		String currentpath;
		// Before any folder is current, the field starts at "/". selectAll lets typing replace the
		// whole path.
		if (mCurrentDirectory != null) {
			currentpath = mCurrentDirectory.getFilepath();
		}
		else {
			currentpath = "/";
		}
		edittext.setText(currentpath);
		edittext.setSingleLine(true);
		edittext.selectAll();
		edittext.setImeActionLabel("Go", KeyEvent.KEYCODE_ENTER);
		
		alert.setPositiveButton("Go", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onAddressBarPathEntered(edittext);
			}
		});
		
		alert.setNegativeButton("Cancel", null);
		
		final AlertDialog dialog = alert.create();
		
		edittext.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				onAddressBarPathEntered(edittext);
				dialog.dismiss();
				return true;
			}
		});
		
		edittext.setInputType(EditorInfo.TYPE_TEXT_VARIATION_URI);
		
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	}
	
	private void onAddressBarPathEntered(EditText edittext) {
		String currentpath = edittext.getText().toString();
		// The filesystem turns the typed text into a directory object, which is then listed. A
		// FolderNotFoundException from that listing falls back to the default location in
		// ListDirectoryTask.
		FileObject f = mFilesystem.getDirectoryFileObjectForPath(currentpath);
		listDirectory(f);
	}
	
	public void refresh() {
		listDirectory(mCurrentDirectory);
	}
	
	private void upOneLevel() {
		// The current directory is passed as the item whose parent is sought.
		browseParentLocation(mCurrentDirectory);
	}
	
	/**
	 * The parent is resolved in the background, and BrowseParentFolderTask then lists it through
	 * listDirectory.
	 */
	public void browseParentLocation(FileObject fileInFolder) {
		if (checkInternetAndDisplayError()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				new BrowseParentFolderTask(fileInFolder).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
			}
			else {
				new BrowseParentFolderTask(fileInFolder).execute((Void) null);
			}
		}
	}
	
	/**
	 * Matches the exact, case-sensitive name against non-directory entries only, skipping nulls.
	 * Returns false when nothing has been listed.
	 */
	public boolean isFileWithNameListed(String name) {
		boolean result = false;
		
		if (mDirectoryListings != null) {
			for (FileObject f : mDirectoryListings) {
				if (f != null) {
					if (!f.isDir()) {
						if (f.getName().equals(name)) {
							result = true;
							break;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	
	/**
	 * Matches against directories only, leaving out the UpFileObject entry, which is also a
	 * directory.
	 */
	public boolean isFolderWithNameListed(String name) {
		boolean result = false;
		
		if (mDirectoryListings != null) {
			for (FileObject f : mDirectoryListings) {
				if (f != null) {
					if (f.isDir() && !(f instanceof UpFileObject)) {
						if (f.getName().equals(name)) {
							result = true;
							break;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Orders the UpFileObject entry first, then directories, then files, each group by name
	 * ignoring case. For example, [b.txt, Src/, a/, up] becomes [up, a/, Src/, b.txt].
	 */
	private void sortItems(ArrayList<FileObject> items) {
		if (items.size() > 0) {
			Collections.sort(items, new Comparator<FileObject>() {
				public int compare(FileObject object1, FileObject object2) {
					int result;
					
					if (object1 instanceof UpFileObject) {
						result = -1;
					}
					else if (object2 instanceof UpFileObject) {
						result = 1;
					}
					else {
						if (object1.isDir()) {
							if (object2.isDir()) {
								result = object1.getName().compareToIgnoreCase(object2.getName());
							}
							else {
								result = -1;
							}
						}
						else {
							if (object2.isDir()) {
								result = 1;
							}
							else {
								result = object1.getName().compareToIgnoreCase(object2.getName());
							}
						}
					}
					return result;
				}
			});
		}
	}
	
	/**
	 * Returns null before the views exist or before any listing has set an adapter. The cast
	 * relies on only FilebrowserAdapter instances being set.
	 */
	private FilebrowserAdapter getAdapter() {
		FilebrowserAdapter result;
		if (mListView != null) {
			result = (FilebrowserAdapter) mListView.getAdapter();
		}
		else {
			result = null;
		}
		return result;
	}
	
	/**
	 * The spinner and the list swap visibility, so only one shows at a time. Both views must
	 * already exist.
	 */
	private void showLoadingAnimation() {
		mLoadingAnimation.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.GONE);
	}
	
	private void hideLoadingAnimation() {
		mLoadingAnimation.setVisibility(View.GONE);
		mListView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Runs r at once on the caller's thread if the views exist; otherwise it is queued for
	 * onCreateView.
	 */
	public void runOnSetupComplete(Runnable r) {
		if (mIsLoaded) {
			r.run();
		}
		else {
			if (mRunWhenLoaded == null) {
				mRunWhenLoaded = new ArrayList<Runnable>();
			}
			mRunWhenLoaded.add(r);
		}
	}

	/**
	 * Lists a folder in the background. The spinner and onFolderListStart come first; on success
	 * the result replaces the current folder, listing and adapter; on failure the listener is
	 * told.
	 */
	public class ListDirectoryTask extends AsyncTask<FileObject, String, ArrayList<FileObject>> {

		private String mFilesystemUuid;
		private AuthNeededException mAuthException;
		private FilesystemException mFsException;
		private FileObject mFolderBeingListed;
		
		/**
		 * Passed with an auth failure, so the listener can list the same folder again once
		 * authorised.
		 */
		private Runnable mErrorRecoveryAction = new Runnable() {
			@Override
			public void run() {
				listDirectory(mFolderBeingListed);
			}
		};
		
		@Override
		protected void onPreExecute() {
			showLoadingAnimation();
			
			if (mListener != null) {
				mListener.onFolderListStart(mFolderBeingListed);
			}
		}

		@Override
		protected ArrayList<FileObject> doInBackground(FileObject... filepaths) {	
			mFolderBeingListed = filepaths[0];
			
			// The UUID of the folder's own filesystem, compared later with the fragment's to
			// detect a switch made during the listing.
			mFilesystemUuid = mFolderBeingListed.getFilesystemUuid();
			
			ArrayList<FileObject> result;
			
			try {
				result = mFilesystem.listFolder(mFolderBeingListed);
				
				// Only a listing from the still-current filesystem is sorted; one from a replaced
				// filesystem is dropped in onPostExecute anyway.
				if (mFilesystemUuid.equals(mFilesystem.getUuid())) {
					if (result != null) {
						sortItems(result);
					}
				}
				
			} 
			catch (FilesystemException e) {
				mFsException = e;
				result = null;
			}
			catch (AuthNeededException e) {
				mAuthException = e;
				result = null;
			}
			catch (Exception ex) {
				String message = "Error listing " + mFolderBeingListed.getFilepath();
				mFsException = new FilesystemException("Error listing directory", message);
				result = null;
			}		
			
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<FileObject> result) {
			// The result is ignored if the filesystem was switched or the fragment is no longer
			// added, since the views and the activity may be gone.
			if (mFilesystemUuid.equals(mFilesystem.getUuid()) && isAdded()) {
				hideLoadingAnimation();
				if (result != null) {
					// The current directory and listing change only on success; a failed listing
					// leaves the previous ones in place.
					mCurrentDirectory = mFolderBeingListed;
					mDirectoryListings = result;
					mAddressBar.setText(mCurrentDirectory.getFilepath());
	
					if (mCurrentDirectory.hasParent()) {
						// This is added after sorting, so the up entry sits at index 0.
						// mDirectoryListings is this same list, so clicks see it too.
						result.add(0, new UpFileObject(mCurrentDirectory.getFilesystemUuid()));
					}
	
					// Each listing gets a new adapter, while CreateNewFileTask refreshes the
					// existing one instead.
					FilebrowserAdapter adapter = new FilebrowserAdapter(getActivity(), mDirectoryListings);
					mListView.setAdapter(adapter);
					
					// Posted to the list view's queue, so the listener runs after onPostExecute
					// returns and the new adapter is set.
					mListView.post(new Runnable() {
						@Override
						public void run() {
							if (mListener != null) {
								mListener.onFolderListed(mFolderBeingListed);
							}
						}
					});
				} 
				else if (mListener != null) {
					// The catch blocks are exclusive, so at most one of the two exceptions is set.
					if (mAuthException != null) {
						mListener.onAuthNeededException(mAuthException, mErrorRecoveryAction);
					} else if (mFsException != null) {
						// A missing folder other than the default is reported and the default is
						// listed instead. If the default itself is missing, it is only reported
						// and logged, so the fallback cannot repeat forever.
						if ((mFsException instanceof FolderNotFoundException) && (!mFolderBeingListed.equals(mFilesystem.getDefaultLocation()))) {
							mListener.onFilesystemException(mFsException);
							listDirectory(mFilesystem.getDefaultLocation());
						}
						else {
							mListener.onFilesystemException(mFsException);
							Log.e("FilebrowserFragment", "Error: " + mFsException.getMessage());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Creates a file or folder in the current directory. The filesystem gets a copy of the listing
	 * with the folder and name, and whatever it leaves in the copy is sorted and copied into the
	 * displayed list on success.
	 */
	public class CreateNewFileTask extends AsyncTask<Void, Void, Boolean> {
		
		private String mName;
		private boolean mIsDir;
		private String mFilesystemUuid;
		private ArrayList<FileObject> mListings;
		private ArrayList<FileObject> mTarget;
		private AuthNeededException mAuthException;
		private FilesystemException mFsException;
		
		/**
		 * After authorisation, creation runs again with the same name and kind.
		 */
		private Runnable mDefaultAuthorisedAction =  new Runnable() {
			@Override
			public void run() {
				if (mIsDir) {
					createNewFolder(mName);
				}
				else {
					createNewFile(mName);
				}
			}
		};
		
		public CreateNewFileTask(String name, boolean isDir) {
			mName = name;
			mIsDir = isDir;
		}

		@Override
		protected void onPreExecute() {
			// The snapshot is taken on the main thread, so the background work never touches the
			// list the adapter is showing; mTarget keeps that displayed list for the copy-back.
			mTarget = mDirectoryListings;
			mListings = (mTarget != null) ? new ArrayList<FileObject>(mTarget) : null;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			Boolean result;
			
			try {
				mFilesystemUuid = mFilesystem.getUuid();
				mFilesystem.createNewFile(mListings, mCurrentDirectory, mName, mIsDir);
				
				if (mFilesystemUuid.equals(mFilesystem.getUuid())) {
					// The sort keeps any UpFileObject at index 0, so the check below adds one only
					// when the copy lacks it and the folder has a parent.
					sortItems(mListings);
					if (mCurrentDirectory.hasParent()) {
						if (!(mListings.get(0) instanceof UpFileObject)) {
							mListings.add(0, new UpFileObject(mFilesystemUuid));					
						}
					}
				}
				
				result = true;
			} 
			catch(FilesystemException e) {
				mFsException = e;
				result = false;
			}
			catch (AuthNeededException e) {
				mAuthException = e;
				result = false;
			}
			catch (Exception ex) {
				mFsException = new FilesystemException("Error creating new File or Folder", "Error creating new " + (mIsDir ? "folder" : "file"));
				result = false;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if (mFilesystemUuid.equals(mFilesystem.getUuid()) && isAdded()) {
				if (result != null && result) {
					// The copy changed in doInBackground is put back into the listing in place, so
					// the existing adapter only needs a refresh.
					mTarget.clear();
					mTarget.addAll(mListings);
					FilebrowserAdapter adapter = getAdapter();
					adapter.notifyDataSetChanged();
				}
				else if (mListener != null) {
					// Only one exception can be set, because each catch block sets a single field.
					if (mFsException != null) {
						mListener.onFilesystemException(mFsException);
					}
					else if (mAuthException != null) {
						mListener.onAuthNeededException(mAuthException, mDefaultAuthorisedAction);
					}
				}
			}
		}
	}
	
	/**
	 * Resolves the parent of mObject in the background, then hands it to listDirectory, which
	 * starts its own ListDirectoryTask.
	 */
	private class BrowseParentFolderTask extends AsyncTask<Void, String, Void> {
		private FileObject mParent;

		private FileObject mObject;
		private AuthNeededException mAuthException;
		private FilesystemException mFsException;
		private String mFilesystemUuid;

		/**
		 * The retry calls upOneLevel, which uses whatever directory is current at retry time, not
		 * mObject.
		 */
		private Runnable mDefaultAuthorisedAction = new Runnable() {
			@Override
			public void run() {
				upOneLevel();
			}
		};
		
		public BrowseParentFolderTask(FileObject object) {
			mObject = object;
		}
		
		@Override
		protected void onPreExecute() {
			showLoadingAnimation();
		}
		
		@Override
		protected Void doInBackground(Void... d) {
			try {
				mFilesystemUuid = mFilesystem.getUuid();
				mParent = mFilesystem.getParentFolder(mObject);
			} 
			catch (FilesystemException e) {
				mFsException = e;
			}
			catch (AuthNeededException e) {
				mAuthException = e;
			}
			catch (Exception ex) {
				mFsException = new FilesystemException("Error getting parent folder", "Error retrieving parent for " + mObject.getFilepath());
			}
			// The outcome is carried in mParent or the exception fields rather than in the return
			// value.
			return null;
		}

		@Override
		protected void onPostExecute(Void d) {
			if (mFilesystemUuid.equals(mFilesystem.getUuid()) && isAdded()) {
				// The spinner is hidden here, and listDirectory's task shows it again in its own
				// onPreExecute.
				hideLoadingAnimation();
				// If there is no parent and no exception, nothing beyond hiding the spinner
				// happens.
				if (mParent != null) {
					listDirectory(mParent);
				} 
				else if (mListener != null) {
					if (mAuthException != null) {
						mListener.onAuthNeededException(mAuthException, mDefaultAuthorisedAction);
					} 
					else if (mFsException != null) {
						Log.e("FilebrowserFragment", "Error going up one level with message: " + mFsException.getMessage());
						mListener.onFilesystemException(mFsException);
					}
				}
			}
		}
	}
	
}
