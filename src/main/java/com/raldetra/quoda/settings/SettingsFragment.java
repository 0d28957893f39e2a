/*
 * Shows one settings page inside the header-based settings screen, choosing the preference
 * resource from the "settings" argument. For the connections page it reuses the hosting
 * SettingsActivity's methods to list servers, attach click listeners and set summaries, so clicks
 * are handled by the activity. On each resume it re-reads both cloud services from
 * FilesystemsManager and refreshes their connect or disconnect summaries. It registers with
 * DataController in onStart once data is loaded and unregisters in onDestroyView.
 */
package com.raldetra.quoda.settings;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.raldetra.quoda.DataController;
import com.raldetra.quoda.DataEventListener;
import com.raldetra.quoda.R;
import com.raldetra.quoda.SplashScreenActivity;
import com.raldetra.quoda.filesystem.AuthActivityHandler;
import com.raldetra.quoda.filesystem.Dropbox;
import com.raldetra.quoda.filesystem.FilesystemsManager;
import com.raldetra.quoda.filesystem.GoogleDrive;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SettingsFragment extends PreferenceFragment implements DataEventListener {
	
	/**
	 * The hosting activity; the cast in onCreate requires this fragment to run only inside
	 * SettingsActivity.
	 */
	private SettingsActivity mParent;
	private Dropbox mDropbox;
	private GoogleDrive mGoogleDrive;
	private AuthActivityHandler mAuthActivityHandler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mParent = (SettingsActivity) getActivity();
		
		Bundle args = getArguments();
		// The "settings" argument selects the page; a null or unknown value adds no preferences.
		String preferenceType = args.getString("settings");
		
		if("appearance".equals(preferenceType)) {
			addPreferencesFromResource(R.xml.settings_appearance);
		} else if("editor".equals(preferenceType)) {
			addPreferencesFromResource(R.xml.settings_editor);
		} else if("files".equals(preferenceType)) {
			addPreferencesFromResource(R.xml.settings_files);
		} else if("keybindings".equals(preferenceType)) {
			addPreferencesFromResource(R.xml.settings_keybindings);
		} else if("connections".equals(preferenceType)) {
			addPreferencesFromResource(R.xml.settings_connections);
			Preference dropboxPref = findPreference("connect_to_dropbox");
			Preference googledrivePref = findPreference("connect_to_googledrive");
			Preference addServerPref = findPreference("add_server");
			PreferenceScreen ps = this.getPreferenceScreen();
			// Delegating to the activity means the activity's listeners and service fields drive
			// linking and removal for this page.
			mParent.addServers(ps);
			mParent.addConnectOnClickListeners(dropboxPref, googledrivePref, addServerPref, ps);
			mParent.setConnectionSummaries(dropboxPref, googledrivePref);
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The listener is attached only once DataController reports everything loaded.
		if(checkIfDatamangerLoaded()) {
			DataController.getInstance().attachListener(this);
		}
	}
	
	/**
	 * Returns whether DataController has loaded everything, starting SplashScreenActivity from the
	 * host activity when it has not.
	 */
	private boolean checkIfDatamangerLoaded() {
		if(!DataController.getInstance().isEverythingLoaded()) {
			Intent intent = new Intent(getActivity(), SplashScreenActivity.class);
			startActivity(intent);
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(checkIfDatamangerLoaded()) {
			if(mAuthActivityHandler != null) {
				mAuthActivityHandler.onActivityResume();
			}
			// The services are looked up here, after the parent's onResume has completed a link.
			mGoogleDrive = (GoogleDrive)FilesystemsManager.getInstance().getFilesystem("google_drive");
			mDropbox = (Dropbox)FilesystemsManager.getInstance().getFilesystem("dropbox");
			// These preferences exist only on the connections page, so each one is null-checked.
			Preference gdrive = findPreference("connect_to_googledrive");
			if(gdrive != null && mGoogleDrive != null && mGoogleDrive.accountLinked()) {
				gdrive.setSummary(R.string.settings_connections_googledrive_disconnect);
			} else if(gdrive != null){
				gdrive.setSummary(R.string.settings_connections_googledrive_connect);
			}
			Preference dropbox = findPreference("connect_to_dropbox");
			if(dropbox != null && mDropbox != null && mDropbox.accountLinked()) {
				dropbox.setSummary(R.string.settings_connections_dropbox_disconnect);
			}  else if(dropbox != null){
				dropbox.setSummary(R.string.settings_connections_dropbox_connect);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(mAuthActivityHandler != null) {
			mAuthActivityHandler.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removes the registration made in onStart when the view is torn down.
		DataController.getInstance().removeListener(this);
	}

	/**
	 * Events are received and ignored.
	 */
	@Override
	public void onReceiveEvent(int code, Object[] objs) {
	}
	
}
