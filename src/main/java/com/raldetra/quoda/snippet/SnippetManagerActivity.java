/*
 * Lets the user browse a folder tree of snippets kept in SnippetsManager's database, open, rename,
 * delete or create entries, and hand a chosen snippet back to the calling Activity. mCurrentFolder
 * holds the path on screen. refresh() reads that folder's snippets and subfolders, sorts them, and
 * rebuilds the adapter together with two parallel lists of titles and descriptions that the click
 * handlers index into. Outside the root an Up row sits at list position 0 but is absent from the
 * parallel lists, so handlers subtract one from the list position first. Navigation changes
 * mCurrentFolder and then calls refresh(), which must run before the lists are read again.
 */
package com.raldetra.quoda.snippet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.raldetra.quoda.Intents.SnippetsEditorIntents;
import com.raldetra.quoda.Intents.SnippetsManagerIntents;
import com.raldetra.quoda.ListItem;
import com.raldetra.quoda.ListItemAdapter;
import com.raldetra.quoda.R;
import com.raldetra.quoda.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SnippetManagerActivity extends Activity {
	
	/**
	 * Path of the folder on screen. "/" is the root, which has no Up row and where Back closes the
	 * Activity.
	 */
	private String mCurrentFolder = "/";
	private ListView mSnippetsList;
	private Drawable mFolderDrawable;
	private Drawable mFileDrawable;
	private Drawable mUpDrawable;
	/**
	 * Parallel lists for the sorted entries below the Up row: index n holds the title and the
	 * "Snippet" or "Folder" tag of entry n. Both are rebuilt on every refresh().
	 */
	private ArrayList<String> mSnippetDescriptions, mSnippetIDs;
	private TextView noSnippetsMessage;
	private TextView mAddressBar;
	private Button mUpButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_snippets_manager);
		
		// Both lists start empty and are first filled by refresh() from onResume(), which runs
		// after onCreate() and before the user can click.
		mSnippetIDs = new ArrayList<String>();
		mSnippetDescriptions = new ArrayList<String>();
		mSnippetsList = (ListView) findViewById(R.id.snippets_manager_list);
		noSnippetsMessage = (TextView) findViewById(R.id.activity_snippet_manager_no_snippets);
		mAddressBar = (TextView) findViewById(R.id.activity_snippet_manager_addressbar);
		mUpButton = (Button) findViewById(R.id.actionbar_snippets_manager_up);
		// The header Up button closes the Activity rather than moving up a folder; the Up row and
		// the Back key handle folder navigation.
		mUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		mSnippetsList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> l, View v, int i,
					long id) {
				AlertDialog.Builder builder = new AlertDialog.Builder(SnippetManagerActivity.this);
				// Outside the root, list position 0 is the Up row, so shift down by one to index
				// the parallel lists. A long press on Up itself is consumed without showing a
				// dialog.
				if (!mCurrentFolder.equals("/")) {
					i--;
					if (i == -1) {
						// pressed 'up'
						return true;
					}
				}
				final int pos = i;
				
				final boolean isFolder = mSnippetDescriptions.get(pos).equals("Folder");
				CharSequence[] items;
				if (isFolder) {
					builder.setTitle("Folder");
					items = new CharSequence[] {"Rename", "Delete"};
				} else {
					builder.setTitle("Snippet");
					items = new CharSequence[] {"Insert Snippet", "Edit", "Rename", "Delete"};
				}
				
				// which is the index into items, so the case numbers must follow the order of the
				// arrays built above.
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isFolder) {
							switch (which) {
							case 0:
								renameSnippetOrFolder(pos);
								break;
							case 1:
								deleteSnippetOrFolder(pos);
								break;
							}
						} else {
							switch (which) {
							case 0:
								returnSnippet(pos);
								break;
							case 1:
								editSnippet(pos);
								break;
							case 2:
								renameSnippetOrFolder(pos);
								break;
							case 3:
								deleteSnippetOrFolder(pos);
								break;
							}
						}
					} // end onClick(DialogInterface, int)
				}); // end setItems(CharSequence[], DialogInteface.OnClickListener)
				builder.show();
				return true; // handled event so don't detect regular click
			}
		});
		mSnippetsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> l, View v, int i, long id) {
				// Same position shift as the long-click handler. For Up, File.getParent() drops
				// the last segment, e.g. "/java/util/" becomes "/java", and refresh() then
				// normalises it.
				if (!mCurrentFolder.equals("/")) {
					i--;
					if (i == -1) {
						// pressed 'up'
						String target1 = mCurrentFolder;
						File temp = new File(target1);
						target1 = temp.getParent();
						mCurrentFolder = target1;
						refresh();
						return;
					}
				}
				final int pos = i;
				if (mSnippetDescriptions.get(pos).equals("Folder")) {
					String target = mCurrentFolder;
					// Appending the name and a separator enters the subfolder, e.g. "/" plus
					// "java" gives "/java/".
					target += mSnippetIDs.get(pos) + "/";
					mCurrentFolder = target;
					refresh();
				} else { // pressed file
					// return snippet to parent Activity
					returnSnippet(pos);
				}
			} // end onItemClick(AdapterView<?>, View, int, long)
		}); // end new OnItemClickListener
	} // end onCreate(Bundle)
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume shows snippets created or edited in SnippetViewerActivity when
		// the user comes back.
		refresh();
	} // end onResume
	
	public void refresh() {
		// Normalising first keeps the address bar and the database queries on one form of the
		// path, whatever navigation produced.
		mCurrentFolder = Utils.normaliseSnippetFolderPath(mCurrentFolder);
		mAddressBar.setText(mCurrentFolder);
		
		SnippetsManager manager = SnippetsManager.getInstance();
		HashMap<String, String> snippets = manager.getDatabase().listSnippetsInLocation(mCurrentFolder);
		ArrayList<String> folders = manager.getDatabase().listSubfoldersInLocation(mCurrentFolder);
		List<ListItem> items = new ArrayList<ListItem>();
		checkDrawables();
		mSnippetIDs.clear();
		// A null result from either query is treated as an empty folder. Snippet rows take the map
		// value as their title, and folder rows take the folder name.
		if (snippets != null) {
			for (String key : snippets.keySet()) {
				items.add(new ListItem(snippets.get(key), "Snippet", mFileDrawable));
				mSnippetIDs.add(key);
			}
		}
		if (folders != null) {
			for (String key : folders) {
				items.add(new ListItem(key, "Folder", mFolderDrawable));
			}
		}

		// Folders sort before snippets, and each group sorts by title ignoring case, e.g. snippet
		// "b", folder "Z", snippet "a" become "Z", "a", "b".
		Collections.sort(items, new Comparator<ListItem>() {
			@Override
			public int compare(ListItem lhs, ListItem rhs) {
				String leftTitle = lhs.getTitle();
				String rightTitle = rhs.getTitle();
				String leftDescription = lhs.getDescription();
				String rightDescription = rhs.getDescription();
				if (leftDescription.equals("Folder") && rightDescription.equals("Folder")) {
					return leftTitle.compareToIgnoreCase(rightTitle);
				} else if (leftDescription.equals("Folder")) // left is a folder
					return -1;
				else if (rightDescription.equals("Folder")) // right is a folder
					return 1;
				return leftTitle.compareToIgnoreCase(rightTitle);
			}
		});
		
		Iterator<ListItem> it = items.iterator();
		// Rebuild the parallel lists from the sorted items so their indices match the on-screen
		// order below Up, replacing the entries added in the loop above.
		mSnippetDescriptions.clear();
		mSnippetIDs.clear();
		while (it.hasNext()) {
			ListItem next = it.next();
			mSnippetIDs.add(next.getTitle());
			mSnippetDescriptions.add(next.getDescription());
		}
		// The Up row is added only after the parallel lists are built, which is why handlers shift
		// positions by one outside the root.
		if (!mCurrentFolder.equals("/")) { // check if top folder
			items.add(0, new ListItem("Up", "", mUpDrawable));
		}
		ListItemAdapter adapter = new ListItemAdapter(this, R.layout.listview_item, items);
		
		// Outside the root the Up row keeps items non-empty, so the empty message can appear only
		// at the root.
		if (items.size() <= 0) {
			noSnippetsMessage.setVisibility(TextView.VISIBLE);
		} else {
			noSnippetsMessage.setVisibility(TextView.GONE);
		}
		mSnippetsList.setAdapter(adapter);
	} // end refresh
	
	/**
	 * Loads each icon on first use and reuses it on later refreshes.
	 */
	private void checkDrawables() {
		if (mFolderDrawable == null) {
			mFolderDrawable = getResources().getDrawable(R.drawable.folder);
		}
		if (mFileDrawable == null) {
			mFileDrawable = getResources().getDrawable(R.drawable.file);
		}
		if (mUpDrawable == null) {
			mUpDrawable = getResources().getDrawable(R.drawable.up);
		}
	} // end checkDrawables
	
	///////////
	/* EVENTS */
	///////////
	
	public void onNewSnippetClick(View v) {
		// Opens the viewer in new-snippet mode and tells it which folder the snippet belongs in.
		Intent intent = new Intent(SnippetManagerActivity.this, SnippetViewerActivity.class);
		intent.putExtra(SnippetsEditorIntents.ID_NEW_SNIPPET_OR_VIEW, SnippetsEditorIntents.NEW_SNIPPET);
		intent.putExtra(SnippetsEditorIntents.ID_VIEW_SNIPPET_FOLDER, mCurrentFolder);
		SnippetManagerActivity.this.startActivity(intent);
	} // end onNewSnippetClick(View)
	
	public void onNewFolderClick(View v) {
		onNewFolderClick("");
	} // end onNewFolderClick(View)
	
	/**
	 * curName pre-fills the box so a rejected name can be corrected rather than retyped. Null is
	 * treated as empty.
	 */
	private void onNewFolderClick(String curName) {
		if (curName == null) {
			curName = "";
		}
		AlertDialog.Builder nd = new AlertDialog.Builder(this);
		nd.setTitle("New Folder");
		final EditText textbox = new EditText(SnippetManagerActivity.this);
		textbox.setHint("Folder Name");
		textbox.setText(curName);
		textbox.selectAll();
		nd.setView(textbox);

		nd.setPositiveButton("Create", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String folderName = textbox.getText().toString();
				String folderPath = Utils.concatSnippetFolderPath(mCurrentFolder, folderName, true);
				
				SnippetsDatabaseHandler database = SnippetsManager.getInstance().getDatabase();
				// A false result from addFolder is reported as a name clash, and the dialog
				// reopens with the typed name. Only success refreshes the list.
				if (!database.addFolder(folderPath)) {
					Toast.makeText(SnippetManagerActivity.this, folderName + " already exists", Toast.LENGTH_LONG).show();
					onNewFolderClick(folderName); // give another chance to rename folder
				} else {
					refresh();
				}
			} // end onClick(DialogInterface, int)
		});

		nd.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			} // end new DialogInterface.OnClickListener()
		});

		Dialog dialog = nd.create();
		// Requests a visible soft keyboard when the dialog opens, so the user can type at once.
		dialog.getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
	} // end onNewFolderClick(String)
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int code = keyCode;
		boolean returnValue = true;
		String target1;

		// Back walks up one folder like the Up row and closes the Activity only at the root.
		// Returning true consumes the key; any other key returns false so default handling
		// applies.
		if (code == KeyEvent.KEYCODE_BACK) { // navigate up one level
			if (mCurrentFolder.equals("/")) {
				finish();
			} else {
				target1 = mCurrentFolder;
				File temp = new File(target1);
				target1 = temp.getParent();
				mCurrentFolder = target1;
				refresh();
			}
		} else {
			returnValue = false;
		}
		return returnValue;
	}

	private void deleteSnippetOrFolder(int pos) {
		boolean isFolder = (mSnippetDescriptions.get(pos).equals("Folder")) ? true : false;
		
		if (isFolder) {
			// A folder is addressed by its full path (current folder plus name), a snippet by its
			// name together with its folder. The list is refreshed either way so the parallel
			// lists drop the deleted entry.
			String target = mCurrentFolder;
			target = Utils.normaliseSnippetFolderPath(target);
			target = Utils.normaliseSnippetFolderPath(target + mSnippetIDs.get(pos));
			SnippetsDatabaseHandler database = SnippetsManager.getInstance().getDatabase();
			database.deleteFolder(target);
		} else {
			String target = mCurrentFolder;
			target = Utils.normaliseSnippetFolderPath(target);
			String name = mSnippetIDs.get(pos);
			SnippetsDatabaseHandler database = SnippetsManager.getInstance().getDatabase();
			database.deleteSnippet(name, target);
		}
		refresh();
	}// end deleteSnippetOrFolder(int)

	/**
	 * Deletes a file tree depth first, because File.delete() fails on a non-empty directory.
	 * Results for children are ignored. The return value is only whether path itself was removed,
	 * and it is true without deleting anything when listFiles() returns null.
	 */
	public boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}// end deleteDirectory(file)

	private void renameSnippetOrFolder(final int pos) {
		AlertDialog.Builder alert;
		alert = new AlertDialog.Builder(this);
		// The dialog starts with the current name. The old name is read again from mSnippetIDs
		// when Rename is pressed.
		final boolean isFolder = (mSnippetDescriptions.get(pos).equals("Folder")) ? true : false;
		alert.setTitle(isFolder ? "Rename Folder" : "Rename Snippet");
		final EditText textbox = new EditText(this);
		textbox.setHint(isFolder ? "Folder Name" : "Snippet Name");
		textbox.setText(mSnippetIDs.get(pos));
		alert.setView(textbox);
		alert.setPositiveButton("Rename",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						String oldName = mSnippetIDs.get(pos);
						
						SnippetsDatabaseHandler database = SnippetsManager.getInstance().getDatabase();
						String newName = textbox.getText().toString();
						// An empty name, or a name already taken in this folder, shows a toast and
						// reopens the dialog for the same entry without touching the database.
						if (newName.equals("")) {
							Toast.makeText(SnippetManagerActivity.this, "Name cannot be empty",
									Toast.LENGTH_LONG).show();
							renameSnippetOrFolder(pos);
						} else {
							if (isFolder) {
								// A folder rename maps the full old path to the full new path
								// inside the current folder.
								String newFolderPath = Utils.concatSnippetFolderPath(mCurrentFolder, newName, true);
								String oldFolderPath = Utils.concatSnippetFolderPath(mCurrentFolder, oldName, true);
								if (database.getFolderExists(newFolderPath)) {
									showFileAlreadyExistsDialog(newName);
									renameSnippetOrFolder(pos);
									return;
								}
								database.updateFolder(oldFolderPath, newFolderPath);
							} else { // a file rename
								if (database.getSnippetForLocation(newName, mCurrentFolder) != null) {
									showFileAlreadyExistsDialog(newName);
									renameSnippetOrFolder(pos);
									return;
								}
								// A snippet rename loads the stored snippet, changes its name and
								// writes it back. Its folder stays the same.
								Snippet snippet = database.getSnippetForLocation(oldName, mCurrentFolder);
								snippet.setName(newName);
								database.updateSnippet(snippet);
							}
							refresh();
						}
					}// end onClick(DialogInterface, int)
				});
		alert.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {

					}// end onClick(DialogInterface, int);
				});
		alert.show();
	}// end renameSnippetOrFolder

	private void showFileAlreadyExistsDialog(String name) {
		Toast.makeText(this, name + " already exists",
				Toast.LENGTH_LONG).show();
	}

	private void editSnippet(int pos) {
		boolean isFolder = (mSnippetDescriptions.get(pos).equals("Folder")) ? true : false;
		if (!isFolder) {
			Intent intent = new Intent(SnippetManagerActivity.this, SnippetViewerActivity.class);
			// Opens the viewer in view mode on the snippet identified by folder and name. A folder
			// entry does nothing.
			intent.putExtra(SnippetsEditorIntents.ID_NEW_SNIPPET_OR_VIEW, SnippetsEditorIntents.VIEW_SNIPPET);
			intent.putExtra(SnippetsEditorIntents.ID_VIEW_SNIPPET_FOLDER, mCurrentFolder);
			intent.putExtra(SnippetsEditorIntents.ID_VIEW_SNIPPET_NAME, mSnippetIDs.get(pos));
			startActivity(intent);
		}
	}// end editSnippet(int)
	
	/* Return the chosen snippet's location and name to the calling Activity */
	private void returnSnippet(int pos) {
		Intent result = new Intent();
		// The folder is normalised the same way refresh() does before it is returned with the
		// snippet's name.
		result.putExtra(SnippetsManagerIntents.ID_SNIPPET_FOLDER, Utils.normaliseSnippetFolderPath(mCurrentFolder));
		result.putExtra(SnippetsManagerIntents.ID_SNIPPET_NAME, mSnippetIDs.get(pos));
		// RESULT_OK with both extras lets the caller locate the snippet, and finish() returns
		// control to it.
		setResult(RESULT_OK, result);
		finish();
	} // end returnSnippet(int)

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands the current folder to the framework so it can be kept across a configuration
		// change.
		return mCurrentFolder;
	}// onRetainNonConfigurationInstance()

	/////////////////////////
	/* ACTION BAR BUTTON EVENTS */
	/////////////////////////
	
	public void onRefreshClick(View v) {
		refresh();
	} // end onRefreshClick(View)
	
	public void onUpClick(View v) {
		// Closes the Activity without calling setResult, so the caller gets no snippet extras,
		// like the header Up button.
		finish();
	} // end onUpClick(View)

}// end SnippetManagerActivity
