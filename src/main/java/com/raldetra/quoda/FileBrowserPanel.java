/*
 * Hosts a file browser panel: a child FilebrowserFragment lists folders of the chosen filesystem,
 * and a toolbar offers a filesystem switcher popup, an overflow menu and a close button. Once the
 * child reports setup complete, the panel opens the filesystem whose uuid was last stored in
 * default shared preferences, falling back to "local". The child reports listing, selection and
 * errors back through listener callbacks, and a selected file is opened with the panel's encoding
 * and handed to the documents manager. When authorisation is needed, the panel either launches it
 * directly or swaps the browser frame for an authorise message, keeping the pending request and
 * retry action in fields.
 */
package com.raldetra.quoda;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.filesystem.AuthActivityHandler;
import com.raldetra.quoda.filesystem.AuthNeededException;
import com.raldetra.quoda.filesystem.Dropbox;
import com.raldetra.quoda.filesystem.EditServerDialog;
import com.raldetra.quoda.filesystem.FileObject;
import com.raldetra.quoda.filesystem.FileOpenSaveServices;
import com.raldetra.quoda.filesystem.Filesystem;
import com.raldetra.quoda.filesystem.FilesystemException;
import com.raldetra.quoda.filesystem.FilesystemsManager;
import com.raldetra.quoda.filesystem.GoogleDrive;
import com.raldetra.quoda.filesystem.Server;

import java.util.ArrayList;
import java.util.List;

public class FileBrowserPanel extends Fragment implements FilebrowserFragment.FilebrowserListener,
                                                         DataEventListener {
	private FilesystemsManager mFilesystems;
	private RelativeLayout mContainer;
	private Button mFilesystemSwitcher;
	private ImageButton mOverflowButton;
	private ImageButton mFilebrowserClose;
	private FilebrowserFragment mBrowser;
	private FrameLayout mBrowserFrame;
	private Button mAuthNeededButton;
	private LinearLayout mAuthNeededContainer;
	/**
	 * Pending auth request shown by the authorise button; set in showAuthorisationButtons and
	 * cleared in hideAuthorisationButtons.
	 */
	private AuthNeededException mAuthNeededException;
	/**
	 * Action rerun after the authorise button's authorisation succeeds; set and cleared together
	 * with mAuthNeededException.
	 */
	private Runnable mDefaultAuthAction;
	/**
	 * Handler of a running authorisation flow; it receives this fragment's resume and
	 * activity-result callbacks until the field is cleared.
	 */
	private AuthActivityHandler mAuthActivityHandler;
	/**
	 * Encoding used to open files; seeded from preferences and changed by the encoding dialog
	 * without writing back to preferences.
	 */
	private String mEncoding;
	/**
	 * While true, the next auth-needed callback shows the authorise message instead of launching
	 * authorisation; cleared once a folder lists or the message is shown.
	 */
	private boolean mShouldShowAuthorisationButton = true;
	
	@Override
	@SuppressLint("CutPasteId")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		View view;
		// The panel is only inflated and wired when the fragment is added; otherwise the base
		// fragment view is returned.
		if (isAdded()) {
			view = inflater.inflate(R.layout.panel_filebrowser, container, false);
			
			mEncoding = QuodaPreferences.getInstance().getEncodingOpen();
			
			// Registered here and removed in onDestroyView, so the listener lives as long as the
			// view.
			DataController.getInstance().attachListener(this);
			mFilesystems = FilesystemsManager.getInstance();
			
			mContainer = (RelativeLayout) view.findViewById(R.id.panel_filebrowser_container);			
			mFilesystemSwitcher = (Button) view.findViewById(R.id.panel_filebrowser_spinner);
			attachFilesystemSwitcherListener();
			mOverflowButton = (ImageButton) view.findViewById(R.id.panel_filebrowser_overflow);
			attachOverflowListener();
			
			mAuthNeededButton = (Button) view.findViewById(R.id.panel_filebrowser_authorise);
			attachAuthoriseListener();
			mAuthNeededContainer = (LinearLayout) view.findViewById(R.id.panel_filebrowser_authorise_message);
			mFilebrowserClose = (ImageButton) view.findViewById(R.id.panel_filebrowser_close);
			attachFilebrowserCloseListener();
			
	
			mBrowserFrame = (FrameLayout) view.findViewById(R.id.panel_filebrowser_fragment_container);
			mBrowser = new FilebrowserFragment();;	
			FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
			transaction.add(R.id.panel_filebrowser_fragment_container, mBrowser);
			// Allowing state loss means the add does not throw if the activity has already saved
			// its state.
			transaction.commitAllowingStateLoss();
			mBrowser.setListener(this);
			mBrowser.setRetainInstance(false);
			// setFilesystem drives the child browser, so the initial filesystem is applied only
			// after the child reports its setup is complete.
			mBrowser.runOnSetupComplete(new Runnable() {
				@Override
				public void run() {
					setInitialFilesystem();
				}
			});		
		} else {
			view = super.onCreateView(inflater, container, savedInstanceState);
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Filesystem fs = mBrowser.getFilesystem();
		if (fs != null) {
			// If the shown filesystem is no longer known to the manager, the panel switches back
			// to local once the child is ready.
			if (mFilesystems.getFilesystem(fs.getUuid()) == null) {
				mBrowser.runOnSetupComplete(new Runnable() {
					@Override
					public void run() {
						setFilesystem(mFilesystems.getFilesystem("local"));
					}
				});
			}
		}
		
		if (mAuthActivityHandler != null) {
			// Forwarded so the handler of a running authorisation flow sees the resume.
			mAuthActivityHandler.onActivityResume();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (mAuthActivityHandler != null) {
			mAuthActivityHandler.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	private void setInitialFilesystem() {
		//if saved location for this browser? load it
		Filesystem filesystem = getLastSavedFilesystem();
		if (filesystem == null) {
			filesystem = mFilesystems.getFilesystem("local");
		}
		setFilesystem(filesystem);
	}
	
	/**
	 * Reads the stored uuid, defaulting to "local"; returns null when the manager has no
	 * filesystem with that uuid, and setInitialFilesystem then falls back to local.
	 */
	private Filesystem getLastSavedFilesystem() {
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String uuid = defaultPreferences.getString("filebrowserpanel_filesystem", "local");
		Filesystem fs = mFilesystems.getFilesystem(uuid);
		if (fs == null) {
			fs = mFilesystems.getFilesystem(uuid);
		}
		return fs;
	}
	
	private void saveLastViewedFilesystem(Filesystem fs) {
		SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Same key that getLastSavedFilesystem reads; commit writes synchronously.
		defaultPreferences.edit().putString("filebrowserpanel_filesystem", fs.getUuid()).commit();
	}
	
	private void attachFilebrowserCloseListener() {
		mFilebrowserClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing only clears the visibility preference; this fragment does not hide its
				// own view.
				QuodaPreferences.getInstance().setFilebrowserPanelVisible(false);
			}
		});
	}
	
	private void attachOverflowListener() {
		mOverflowButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenu();
			}
		});
	}
	
	private void attachAuthoriseListener() {
		mAuthNeededButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs the request stored by showAuthorisationButtons; on success the stored
				// action runs before hideAuthorisationButtons, which nulls it, so that order must
				// stay.
				mAuthActivityHandler = mAuthNeededException.runAuthorisation(getActivity(), new Runnable() {
					@Override
					public void run() {
						mDefaultAuthAction.run();
						hideAuthorisationButtons();
					}
				}, null);
			}
		});
	}
	
	/**
	 * Order matters: the current location is saved under the panel key before the switch, then the
	 * child browses its last saved location for that key, and the new uuid is persisted for the
	 * next start.
	 */
	public void setFilesystem(Filesystem filesystem) {
		hideAuthorisationButtons();
		mBrowser.saveLocation("filebrowserpanel");
		mBrowser.setFilesystem(filesystem);
		// The label is read from the child after the switch, not from the argument.
		mFilesystemSwitcher.setText(mBrowser.getFilesystem().getDisplayName());
		mBrowser.browseLastSavedLocation("filebrowserpanel");
		saveLastViewedFilesystem(filesystem);
	}
	
	/**
	 * Lookup by uuid; returns whatever the manager returns, null for an unknown uuid in the
	 * lookups above.
	 */
	public Filesystem getFileSystem(String uuid) {
		return mFilesystems.getFilesystem(uuid);
	}
	
	private void attachFilesystemSwitcherListener() {
		mFilesystemSwitcher.setOnClickListener(new OnClickListener() { 
			@Override	
			public void onClick(View v) {
				onFilesystemsSpinnerClick();
			}
		});
	}

	@Override
	public void onFolderListStart(FileObject folder) {
		// A new listing hides any auth message so the browser frame shows again.
		hideAuthorisationButtons();
	}
	
	@Override
	public void onFolderListed(FileObject folder) {
		// A successful listing records the location and makes later auth failures launch
		// authorisation directly instead of showing the message.
		mBrowser.saveLocation("filebrowserpanel");
		mShouldShowAuthorisationButton = false;
		hideAuthorisationButtons();
	}
	
	@Override
	public void onFileSelected(final FileObject location) {
		// A fresh Document is filled by the open using the panel's current encoding; on success it
		// is added, displayed and announced with a toast.
		Document document = new Document();
		FileOpenSaveServices.openFile(document, mEncoding, location, new FileOpenSaveServices.FilesystemOperationListener() {
			@Override
			public void onOpenFileStart(Document document) {}

			@Override
			public void onOpenFileFinished(Document document) {
				DocumentsManager.getInstance().addAndDisplayDocument(document);
				DataController.getInstance().sendEvent(DataController.EVENT_DISPLAY_TOAST_TO_USER, "Opened " + document.getFileName());
			}

			@Override
			public void onSaveFileStart(Document document) {}

			@Override
			public void onSaveFileFinished(Document document) {
			}

			@Override
			public void onInternetRequiredAndUnavailable() {
        		DataController.getInstance().sendEvent(DataController.EVENT_DISPLAY_MESSAGE_TO_USER, new String[] {"Error Opening File", "No internet connection: make sure you are connected to WiFi or have mobile signal and that your device is not in aeroplane mode"});
			}

			@Override
			public void onFilesystemException(FilesystemException e) {
        		DataController.getInstance().sendEvent(DataController.EVENT_DISPLAY_MESSAGE_TO_USER, new String[] {"Error Opening File", e.getUserMessage()});
			}

			@Override
			public void onAuthNeededException(AuthNeededException e) {
        		DataController.getInstance().sendEvent(DataController.EVENT_DISPLAY_MESSAGE_TO_USER, new String[] {"Error Opening File", "Error when performing authorisation"});
			}
		});
	}

	@Override
	public void onFilesystemException(FilesystemException exception) {
		// Errors reported by the child browser are shown as a message titled Error.
		DataController.getInstance().sendEvent(DataController.EVENT_DISPLAY_MESSAGE_TO_USER, new String[] {"Error", exception.getUserMessage()});
	}

	@Override
	public void onAuthNeededException(final AuthNeededException auth, final Runnable defaultAuthorisationAction) {
		// The flag starts true, so the first auth failure before any successful listing shows the
		// message and clears the flag; later failures launch authorisation at once, and the second
		// runnable falls back to showing the message.
		if (!mShouldShowAuthorisationButton) {
			mAuthActivityHandler = auth.runAuthorisation(getActivity(), new Runnable() {
				@Override
				public void run() {
					// Cleared before the retry so a finished flow no longer receives activity
					// callbacks.
					mAuthActivityHandler = null;
					defaultAuthorisationAction.run();
				}
			}, new Runnable() {
				@Override
				public void run() {
					showAuthorisationButtons(auth, defaultAuthorisationAction);
				}
			});
		} else {
			mShouldShowAuthorisationButton = false;
			showAuthorisationButtons(auth, defaultAuthorisationAction);
		}
	}
	
	private void showAuthorisationButtons(final AuthNeededException auth, final Runnable defaultAuthorisationAction) {
		// Stores what the authorise button will run, then replaces the browser frame with the auth
		// message.
		mAuthNeededException = auth;
		mDefaultAuthAction = defaultAuthorisationAction;
		mAuthNeededContainer.setVisibility(View.VISIBLE);
		mBrowserFrame.setVisibility(View.GONE);
	}
	
	private void hideAuthorisationButtons() {
		mAuthNeededException = null;
		mDefaultAuthAction = null;
		// Dropping the handler also stops forwarding of resume and result callbacks to any flow in
		// progress.
		mAuthActivityHandler = null;
		mAuthNeededContainer.setVisibility(View.GONE);
		mBrowserFrame.setVisibility(View.VISIBLE);		
	}

	/**
	 * Single-choice dialog that edits mEncoding on each tap; OK keeps the last tapped item and
	 * Cancel restores the value from when the dialog opened.
	 */
	private void showEncodingsDialog() {
		String[] items = getResources().getStringArray(R.array.encodings_open);
		final String originalEncoding = mEncoding;
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle("Encoding");
	    int selectedItem = getPositionOfItemInArray(originalEncoding, items);
	    // If the current encoding is not in the list, the first item is preselected, but mEncoding
	    // stays unchanged until an item is tapped.
	    if (selectedItem < 0) {
	    	selectedItem = 0;
	    }
	    final String[] finalItems = items;
	    builder.setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	        	mEncoding = finalItems[item];
	        }
	    });
	    builder.setPositiveButton("OK", null);
	    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	mEncoding = originalEncoding;
	        }
	    });
	    builder.show();
	}
	
	/**
	 * Case-insensitive linear search returning the first match, or -1 when absent; a null item
	 * never matches and gives -1.
	 */
	private int getPositionOfItemInArray(String item, String[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].equalsIgnoreCase(item)) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Builds a focusable 200dp popup of panel actions, right-aligned with the panel and placed
	 * just below the overflow button.
	 */
	public void showMenu() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final int popupWidth = Utils.dpAsPixels(200);
		final PopupWindow pw = new PopupWindow(inflater.inflate(R.layout.overflow_menu, null, false),
				popupWidth, 
				LayoutParams.WRAP_CONTENT, 
				true);
		
		ListView listview = (ListView) pw.getContentView().findViewById(R.id.editor_overflow_list);

		List<ListItem> items = new ArrayList<ListItem>();
		items.add(new ListItem("New Folder", ""));
		items.add(new ListItem("New File", ""));
		items.add(new ListItem("Refresh", ""));
		items.add(new ListItem("Encoding", ""));
		// Address Bar is added last and only for path-based filesystems, so positions 0 to 3 are
		// fixed and position 4 exists only then.
		if (mBrowser.getFilesystem().usesFilepaths()) {
			items.add(new ListItem("Address Bar", ""));
		}

		ListItemAdapter adapter = new ListItemAdapter(getActivity(), 
				R.layout.overflow_list_item, 
				items);
		listview.setAdapter(adapter);  
		
		listview.setOnItemClickListener(new OnItemClickListener() {				
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				pw.dismiss();
				// Dispatch is by position, so it must match the order items were added above.
				switch(position) {		
					case 0 :						
						mBrowser.showNewFolderDialog();
						break;
					case 1 :
						mBrowser.showNewFileDialog();
						break;
					case 2 :
						mBrowser.refresh();
						break;
					case 3:
						showEncodingsDialog();
						break;
					case 4:
						mBrowser.showAddressBar();
						break;
				}
			}
		});

		pw.setAnimationStyle(android.R.style.Animation_Dialog);
		pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		// A background drawable is set so the focusable popup dismisses when touched outside.
		pw.setBackgroundDrawable(new BitmapDrawable());
		int[] containerPos = new int[2];
		mContainer.getLocationOnScreen(containerPos);
		int[] overflowPos = new int[2];
		mOverflowButton.getLocationOnScreen(overflowPos);
		// Example: a container at x=100 that is 600px wide with a 400px popup gives x=300, so the
		// popup's right edge meets the container's.
		int x = containerPos[0] + mContainer.getWidth() - popupWidth;
		int y = overflowPos[1] + mOverflowButton.getHeight();
		pw.showAtLocation(mOverflowButton, Gravity.NO_GRAVITY, x, y);
	}
	
	/**
	 * Shows a panel-wide popup listing each registered filesystem, then entries for adding Google
	 * Drive or Dropbox when missing, and always one for adding a server.
	 */
	public void onFilesystemsSpinnerClick() {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final int popupWidth = mContainer.getWidth();
		final PopupWindow pw = new PopupWindow(inflater.inflate(R.layout.overflow_menu, null, false),
				popupWidth, 
				LayoutParams.WRAP_CONTENT, 
				true);
		
		ListView listview = (ListView) pw.getContentView().findViewById(R.id.editor_overflow_list);

		List<ListItem> items = new ArrayList<ListItem>();
		
		// Parallel to items: each position holds a filesystem uuid or a command token handled in
		// the click listener.
		final List<String> fsUuids = new ArrayList<String>();
		for (Filesystem fs : mFilesystems.list()) {
			items.add(new ListItem(fs.getDisplayName(), ""));
			fsUuids.add(fs.getUuid());
		}
		if (mFilesystems.getFilesystem("google_drive") == null) {
			items.add(new ListItem("Google Drive", ""));
			fsUuids.add("addgdrive");
		}
		if (mFilesystems.getFilesystem("dropbox") == null) {
			items.add(new ListItem("Dropbox", ""));
			fsUuids.add("adddropbox");
		}
		items.add(new ListItem("Add Server", ""));
		fsUuids.add("addserver");

		ListItemAdapter adapter = new ListItemAdapter(getActivity(), 
				R.layout.overflow_list_item, 
				items);
		listview.setAdapter(adapter);  
		
  
		listview.setOnItemClickListener(new OnItemClickListener() {				
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// A position whose value resolves to a filesystem is a switch; anything else is
				// treated as a command.
				Filesystem fs = mFilesystems.getFilesystem(fsUuids.get(position));
				if (fs != null) {
					setFilesystem(fs);
				} else {
					String command = fsUuids.get(position);
					if (command.equals("addgdrive")) {
						// The new cloud instance is only registered with the manager and shown
						// after its authorisation succeeds.
						final GoogleDrive drive = (GoogleDrive) mFilesystems.createCloudServiceInstance(GoogleDrive.class);
						mAuthActivityHandler = drive.authorise(getActivity(), new Runnable() {
							public void run() {
								mAuthActivityHandler = null;
								mFilesystems.addCloudService(drive);
								setFilesystem(drive);
							}
						}, null);
					} else if (command.equals("adddropbox")) {
						final Dropbox dropbox = (Dropbox) mFilesystems.createCloudServiceInstance(Dropbox.class);
						mAuthActivityHandler = dropbox.authorise(getActivity(), new Runnable() {
							public void run() {
								mAuthActivityHandler = null;
								mFilesystems.addCloudService(dropbox);
								setFilesystem(dropbox);
							}
						}, null);
					} else if (command.equals("addserver")) {
						EditServerDialog.EditServerListener listener = new EditServerDialog.EditServerListener() {
							@Override
							public void onEditServerComplete(Server server) {
							}

							@Override
							public void onCancel(Server server) {
							}

							@Override
							public void onAddServerComplete(Server server) {
								// Only adding a server switches to it; edit, cancel and delete do
								// nothing here.
								setFilesystem(server);
							}
							
							public void onDelete(Server mServer) {}							
						};
						new EditServerDialog(getActivity(), false)
							.setListener(listener)
							.show();
					}
				}
				// The popup is dismissed for every choice, after any dialog or authorisation has
				// been started.
				pw.dismiss();
			}
		});

		pw.setAnimationStyle(android.R.style.Animation_Dialog);
		pw.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
		pw.setBackgroundDrawable(new BitmapDrawable());
		int[] containerPos = new int[2];
		mContainer.getLocationOnScreen(containerPos);
		int[] spinnerPos = new int[2];
		mFilesystemSwitcher.getLocationOnScreen(spinnerPos);
		// Left-aligned with the panel, directly under the switcher button.
		int x = containerPos[0];
		int y = spinnerPos[1] + mFilesystemSwitcher.getHeight();
		pw.showAtLocation(mFilesystemSwitcher, Gravity.NO_GRAVITY, x, y);
	}
	/**
	 * Events from DataController are received but ignored.
	 */
	@Override
	public void onReceiveEvent(int event, Object[] data) {
	}
	
	@Override
	public void onDestroyView() {
	    super.onDestroyView();
	    // Pairs with attachListener in onCreateView.
	    DataController.getInstance().removeListener(this);
	}

}
