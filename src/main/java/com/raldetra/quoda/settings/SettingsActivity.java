/*
 * Shows the app's settings, either as a header list or as a single page chosen by the launching
 * intent's action, and runs the connections page for cloud services and servers. On that page,
 * existing servers become preference rows, click listeners are attached, and the Dropbox and
 * Google Drive summaries show connect or disconnect depending on whether an account is linked.
 * Linking goes through an AuthActivityHandler held in mAuthActivityHandler, which receives this
 * activity's resume and result callbacks until one of its two completion callbacks clears it.
 * Non-premium users are sent to the upgrade screen for cloud services and for extra servers.
 */
package com.raldetra.quoda.settings;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.raldetra.quoda.DataController;
import com.raldetra.quoda.DataEventListener;
import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.R;
import com.raldetra.quoda.SplashScreenActivity;
import com.raldetra.quoda.UpgradeActivity;
import com.raldetra.quoda.filesystem.AuthActivityHandler;
import com.raldetra.quoda.filesystem.Dropbox;
import com.raldetra.quoda.filesystem.EditServerDialog;
import com.raldetra.quoda.filesystem.Filesystem;
import com.raldetra.quoda.filesystem.FilesystemsManager;
import com.raldetra.quoda.filesystem.GoogleDrive;
import com.raldetra.quoda.filesystem.Server;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends PreferenceActivity implements DataEventListener {
	
	/**
	 * Intent actions that select which preference resource onCreate loads; a missing or unknown
	 * action falls through to the header list or, below Honeycomb, the legacy page.
	 */
	static final String ACTION_APPEARANCE     = "com.raldetra.quoda.settings.SettingsActivity.appearance";
	static final String ACTION_CONNECTIONS    = "com.raldetra.quoda.settings.SettingsActivity.connections";
	static final String ACTION_EDITOR         = "com.raldetra.quoda.settings.SettingsActivity.editor";
	static final String ACTION_FILES          = "com.raldetra.quoda.settings.SettingsActivity.files";
	static final String ACTION_KEYBINDINGS    = "com.raldetra.quoda.settings.SettingsActivity.keybindings";
	
	private FilesystemsManager mFilesystems;
	/**
	 * Cached services, looked up by id in onCreate, replaced by a fresh instance while linking and
	 * set back to null on failure or removal.
	 */
	private Dropbox mDropbox;
	private GoogleDrive mGoogleDrive;
	/**
	 * Non-null only while an authorisation started here is pending; both completion callbacks
	 * reset it to null.
	 */
	private AuthActivityHandler mAuthActivityHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		// Registered here and removed in onDestroy, so the registration spans this activity's
		// lifetime.
		DataController.getInstance().attachListener(this);
		mFilesystems = FilesystemsManager.getInstance();
		// The casts assume the manager stores these ids under these types; a missing entry yields
		// null, which every later use checks before calling accountLinked.
		mDropbox = (Dropbox)mFilesystems.getFilesystem("dropbox");
		mGoogleDrive = (GoogleDrive)mFilesystems.getFilesystem("google_drive");
		
		// Each branch null-checks the action because an intent may carry none; the first match
		// wins, e.g. ACTION_FILES loads only settings_files.
		String action = getIntent().getAction();
		if(action != null && action.equals(ACTION_APPEARANCE)) {
			addPreferencesFromResource(R.xml.settings_appearance);
		} else if(action != null && action.equals(ACTION_EDITOR)) {
			addPreferencesFromResource(R.xml.settings_editor);
		} else if(action != null && action.equals(ACTION_FILES)) {
			addPreferencesFromResource(R.xml.settings_files);
		} else if(action != null && action.equals(ACTION_KEYBINDINGS)) {
			addPreferencesFromResource(R.xml.settings_keybindings);
		} else if(action != null && action.equals(ACTION_CONNECTIONS)) {
			addPreferencesFromResource(R.xml.settings_connections);
			Preference dropboxPref = findPreference("connect_to_dropbox");
			Preference googledrivePref = findPreference("connect_to_googledrive");
			Preference addServerPref = findPreference("add_server");
			PreferenceScreen ps = getPreferenceScreen();
			
			this.addServers(ps);
			this.addConnectOnClickListeners(dropboxPref, googledrivePref, addServerPref, ps);
			this.setConnectionSummaries(dropboxPref, googledrivePref);
		} else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			addPreferencesFromResource(R.xml.settings_legacy);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		DataController.getInstance().removeListener(this);
	}
	
	/**
	 * Public so SettingsFragment can fill its own connections screen; a null list adds nothing,
	 * and only Server entries become rows.
	 */
	public void addServers(PreferenceScreen ps) {
		ArrayList<Filesystem> filesystems = mFilesystems.list();
		if(filesystems != null) {
			for(Filesystem f : filesystems) {
				if(f instanceof Server) {
					this.addServerToList((Server)f, ps);
				}
			}
		}
	}
	
	/**
	 * Each summary shows the action a click would take: disconnect when linked, connect otherwise,
	 * including when the service is null.
	 */
	public void setConnectionSummaries(Preference dropboxPref, Preference googledrivePref) {
		if(mDropbox != null && mDropbox.accountLinked()) {
			dropboxPref.setSummary(R.string.settings_connections_dropbox_disconnect);
		} else {
			dropboxPref.setSummary(R.string.settings_connections_dropbox_connect);			
		}
		if(mGoogleDrive != null && mGoogleDrive.accountLinked()) {
			googledrivePref.setSummary(R.string.settings_connections_googledrive_disconnect);
		} else {
			googledrivePref.setSummary(R.string.settings_connections_googledrive_connect);
		}
	}
	
	/**
	 * The listeners capture these preferences and this screen so later callbacks can update them;
	 * every listener returns true, marking the click handled.
	 */
	public void addConnectOnClickListeners(final Preference dropbox, final Preference googledrive, final Preference addServer, final PreferenceScreen ps) {
		dropbox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (!QuodaApplication.isPremium()) {
					showUpgradeDialog();
				} else {
					handleOnDropboxClick(dropbox);
				}
				return true;
			}
		});

		googledrive.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (!QuodaApplication.isPremium()) {
					showUpgradeDialog();
				} else {
					handleOnGoogleDriveClick(googledrive);
				}
				return true;
			}
		});

		addServer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Non-premium users may only have a single server
				if (!QuodaApplication.isPremium()) {
					FilesystemsManager filesystemsManager = FilesystemsManager.getInstance();
					ArrayList<Filesystem> filesystems = filesystemsManager.list();
					// A single existing Server is enough to block: with one already listed, a
					// non-premium click opens the upgrade screen and returns before the add dialog
					// is shown.
					for (Filesystem filesystem : filesystems) {
						if (filesystem instanceof Server) {
							showUpgradeDialog();
							return true;
						}
					}
				}
				handleAddServerClick(addServer, ps);
				return true;
			}
		});
	}

	/**
	 * Opens UpgradeActivity with a "trigger" extra of "locked_feature".
	 */
	private void showUpgradeDialog() {
		Intent intent = new Intent(this, UpgradeActivity.class);
		intent.putExtra("trigger", "locked_feature");
		startActivity(intent);
	}

	/**
	 * Headers come from R.xml.settings; getActionBar exists only from API 11, which the target
	 * annotation marks.
	 */
	@Override
	@TargetApi(11)
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.settings, target);
		getActionBar().setTitle("Settings");
	}

	@Override
	public void onResume() {
		super.onResume();
		// When data is not loaded the splash screen is started and a pending authorisation is not
		// resumed.
		if(checkIfDatamangerLoaded()) {
			if(mAuthActivityHandler != null) {
				mAuthActivityHandler.onActivityResume();
			}
		}
	}

	/**
	 * Returns whether DataController has loaded everything, starting SplashScreenActivity when it
	 * has not.
	 */
	private boolean checkIfDatamangerLoaded() {
		if(!DataController.getInstance().isEverythingLoaded()) {
			Intent intent = new Intent(this, SplashScreenActivity.class);
			startActivity(intent);
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes activity results to a pending authorisation, if any, so a flow started by
		// authorise can finish.
		if(mAuthActivityHandler != null) {
			mAuthActivityHandler.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void handleOnDropboxClick(final Preference dropbox) {
		// A linked account turns the click into a removal prompt; otherwise a new Dropbox instance
		// is created and authorised.
		if(mDropbox != null && mDropbox.accountLinked()) {
			this.showRemoveDropboxAccountDialog(dropbox);
		} else {
			mDropbox = (Dropbox)mFilesystems.createCloudServiceInstance(Dropbox.class);
			// The first callback registers the service with the manager and shows the disconnect
			// summary; the second deletes the instance, nulls the field and shows connect again;
			// both clear the handler.
			mAuthActivityHandler = mDropbox.authorise(this, new Runnable() {
				@Override
				public void run() {
					mFilesystems.addCloudService(mDropbox);
					dropbox.setSummary(R.string.settings_connections_dropbox_disconnect);
					mAuthActivityHandler = null;
				}
			}, new Runnable() {
				@Override
				public void run() {
					mFilesystems.deleteFilesystem(mDropbox);
					mDropbox = null;
					dropbox.setSummary(R.string.settings_connections_dropbox_connect);
					mAuthActivityHandler = null;
				}
			});
		}
	}
	
	/**
	 * Same flow as handleOnDropboxClick, applied to Google Drive and its preference.
	 */
	private void handleOnGoogleDriveClick(final Preference gdrive) {
		if(mGoogleDrive != null && mGoogleDrive.accountLinked()) {
			this.showRemoveGoogleDriveAccountDialog(gdrive);
		} else {
			mGoogleDrive = (GoogleDrive)mFilesystems.createCloudServiceInstance(GoogleDrive.class);
			mAuthActivityHandler = mGoogleDrive.authorise(this, new Runnable() {
				@Override
				public void run() {
					mFilesystems.addCloudService(mGoogleDrive);
					gdrive.setSummary(R.string.settings_connections_googledrive_disconnect);
					mAuthActivityHandler = null;
				}
			}, new Runnable() {
				@Override
				public void run() {
					mFilesystems.deleteFilesystem(mGoogleDrive);
					mGoogleDrive = null;
					gdrive.setSummary(R.string.settings_connections_googledrive_connect);
					mAuthActivityHandler = null;
				}
			});
		}
	}

	/**
	 * Only Yes removes the account; Cancel does nothing. After removal the field is null, so the
	 * next click starts a new link.
	 */
	private void showRemoveDropboxAccountDialog(final Preference dropbox) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Remove Dropbox Account");
		builder.setMessage("Would you like to remove your Dropbox account from Quoda?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mFilesystems.deleteFilesystem(mDropbox);
				mDropbox = null;
				dropbox.setSummary(R.string.settings_connections_dropbox_connect);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.show();
	}
	
	private void showRemoveGoogleDriveAccountDialog(final Preference gdrive) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Remove Google Drive Account");
		builder.setMessage("Would you like to remove your Google Drive account from Quoda?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mFilesystems.deleteFilesystem(mGoogleDrive);
				mGoogleDrive = null;
				gdrive.setSummary(R.string.settings_connections_googledrive_connect);
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {}
		});
		builder.show();
	}

	/**
	 * Only a completed add matters here: the new server is appended to the screen, while the
	 * cancel, edit and delete callbacks do nothing.
	 */
	private void handleAddServerClick(Preference addServer, final PreferenceScreen ps) {		
		EditServerDialog.EditServerListener listener = new EditServerDialog.EditServerListener() {
			@Override
			public void onCancel(Server server) {
			}

			@Override
			public void onAddServerComplete(Server server) {
				addServerToList(server, ps);
			}

			@Override
			public void onEditServerComplete(Server server) {
			}

			@Override
			public void onDelete(Server server) {
			}
		};

		// The second argument is false here and true when an existing server is edited in
		// addServerToList.
		EditServerDialog dialog = new EditServerDialog(this, false);
		dialog.setListener(listener);
		dialog.show();
	}
	
	/**
	 * Each row's key is "server_" plus the server's UUID, which the edit and delete callbacks use
	 * to find the row again.
	 */
	private void addServerToList(final Server server, final PreferenceScreen ps) {
		Preference pref = new Preference(this);
		pref.setTitle(server.getDisplayName());
		pref.setSummary(server.getAddress());
		pref.setKey("server_" + server.getUuid());
		
		pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {	
			@Override
			public boolean onPreferenceClick(Preference preference) {
				EditServerDialog.EditServerListener listener = new EditServerDialog.EditServerListener() {
					@Override
					public void onCancel(Server server) {
					}

					@Override
					public void onAddServerComplete(Server server) {
					}

					// Refreshes title and summary in place; if no row has that key, nothing
					// changes.
					@Override
					public void onEditServerComplete(Server server) {
						Preference pref = ps.findPreference("server_" + server.getUuid());
						if(pref != null) {
							pref.setTitle(server.getDisplayName());
							pref.setSummary(server.getAddress());
						}
					}

					@Override
					public void onDelete(Server deletedServer) {
						Preference pref = ps.findPreference("server_" + server.getUuid());
						ps.removePreference(pref);
					}
				};

				EditServerDialog dialog = new EditServerDialog(SettingsActivity.this, true);
				dialog.setServer(server);
				dialog.setListener(listener);
				dialog.show();
				// Returning false leaves the click unhandled, so the default preference click
				// handling still runs after the dialog is shown.
				return false;
			}
		});
		ps.addPreference(pref);
	}
		
	/**
	 * Only SettingsFragment may be loaded from a header; any other fragment name is rejected.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		if("com.raldetra.quoda.settings.SettingsFragment".equals(fragmentName)) {
			 return true;
		}
		return false;
	}
	
	/**
	 * DataController events are received and ignored.
	 */
	@Override
	public void onReceiveEvent(int code, Object[] args) {
	}
	
}
