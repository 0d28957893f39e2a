/*
 * Shows boot progress while the app's data loads on a background thread and the billing service
 * checks for the premium upgrade, then opens the requested or welcome document and hands off to
 * the next screen. Three flags gate the exit: data ready (event 7 from DataController), a 2000 ms
 * minimum display, and premium check done. The data event handler, the delay runnable and the
 * billing connection each set their own flag and then check the other two, so whichever finishes
 * last runs performActions and exitSplashScreen. If data is already loaded at creation, those two
 * calls run at once.
 */
package com.raldetra.quoda;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.filesystem.AuthNeededException;
import com.raldetra.quoda.filesystem.FileObject;
import com.raldetra.quoda.filesystem.FileOpenSaveServices;
import com.raldetra.quoda.filesystem.FilesystemException;
import com.raldetra.quoda.filesystem.FilesystemsManager;
import com.raldetra.quoda.language.LanguagesManager;
import com.raldetra.quoda.snippet.SnippetsManager;

import java.util.ArrayList;

/** The splash screen which is displayed during boot. Loads the app's data and checks
 * for the premium upgrade, showing progress to the user.
 */
public class SplashScreenActivity extends Activity implements DataEventListener {

	/**
	 * Set only when DataController reports event 7 (data ready).
	 */
	private boolean mReady = false;

	/**
	 * Set by mDelayer once the 2000 ms posted in onCreate has elapsed.
	 */
	private boolean mMinimumTimePassed = false;
	
	/**
	 * Set after checkIfPremium returns, even when the check failed, so billing errors never block
	 * boot.
	 */
	private boolean mPremiumCheckDone = false;

	private TextView mUpdater;
	
	/**
	 * Created with the activity, so mDelayer runs on the UI thread.
	 */
	private Handler mHandler = new Handler();
	
	/**
	 * Null until the billing service connects and again after it disconnects; checkIfPremium only
	 * logs while it is null.
	 */
	private IInAppBillingService mService;

	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, 
				IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			mUpdater.setText("Checking for premium upgrade");
			// The check runs before the flag is set, so premium status is settled before any exit
			// path reads it.
			checkIfPremium();
			mPremiumCheckDone = true;
			
			// Proceed only if this connection is the last of the three conditions to complete.
			if (mMinimumTimePassed && mReady) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						performActions();
						exitSplashScreen();
					}
				});
			}
		}
	};

	Runnable mDelayer = new Runnable() {
		@Override
		public void run() {
			mMinimumTimePassed = true;
			// If data or the premium check is still pending, whichever of them finishes later
			// triggers the exit instead.
			if (mReady && mPremiumCheckDone) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						performActions();
						exitSplashScreen();
					}
				});
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without a billing service no connection ever arrives: the check is done, premium unchanged.
		mPremiumCheckDone = !bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				mServiceConn, Context.BIND_AUTO_CREATE);

		// The listener is attached before the background load starts, so progress and ready events
		// from it reach onReceiveEvent.
		DataController d = DataController.getInstance();
		d.attachListener(this);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);

		mUpdater = (TextView)findViewById(R.id.splashscreen_progress);

		// Load on a background thread; progress arrives through onReceiveEvent.
		if (!d.isLoaded()){
			QuodaApplication.performOnBackgroundThread(new Runnable() {
				@Override
				public void run() {
					DataController.getInstance().load();
				}
			});
		}else{
			//Immediately start up
			performActions();
			exitSplashScreen();
		}

		// Runs in both branches, so the splash stays at least two seconds unless the immediate
		// path above has already left.
		mHandler.postDelayed(mDelayer, 2000);

	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Detaching stops events from reaching this activity after it is gone.
		DataController.getInstance().removeListener(this);
		if (mServiceConn != null) {
			unbindService(mServiceConn);
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// To handle on configuration change, do nothing else.
	}

	/**
	 * Events may come from the loading thread, so every UI change is posted with runOnUiThread.
	 * Types: -1 carries an error message in args[0], 5 and 2 may carry the DataManager being
	 * processed in args[0], and 7 means data is ready; other types are ignored.
	 */
	@Override
	public void onReceiveEvent(final int type, final Object[] args) {

		// -1: critical error
		if (type == -1){
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					AlertDialog.Builder b = new AlertDialog.Builder(SplashScreenActivity.this);
					// Not cancelable, so the only way out is the Exit App button, which finishes
					// the activity.
					b.setCancelable(false);
					b.setTitle("Critical Internal Error");
					b.setMessage("A critical internal error has occurred, with this message: " + (String)(args[0]));
					b.setPositiveButton("Exit App", new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SplashScreenActivity.this.finish();
						}
					});
					b.show();
				}
			});
		}else{
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					// 5: loading
					if (type==5){
						// Any args[0] that is not a DataManager, including null, gets the generic
						// text.
						if (!(args[0] instanceof DataManager)){
							mUpdater.setText("Loading");
						}else{
							DataManager dm = (DataManager)(args[0]);
							if (dm instanceof DocumentsManager){
								mUpdater.setText("Loading Session Cache");
							}else if (dm instanceof QuodaPreferences){
								mUpdater.setText("Loading Preferences");
							}else if (dm instanceof LanguagesManager){
								mUpdater.setText("Loading Syntax Data");
							}else if (dm instanceof SnippetsManager){
								mUpdater.setText("Loading Snippets Data");
							}else if (dm instanceof FilesystemsManager){
								mUpdater.setText("Loading Filesystems Data");
							}else{
								mUpdater.setText("Loading");
							}
						}
					}
					// 2: initial setup
					if (type==2){
						if (!(args[0] instanceof DataManager)){
							mUpdater.setText("Running initial setup");
						}else{
							DataManager dm = (DataManager)(args[0]);
							if (dm instanceof DocumentsManager){
								mUpdater.setText("Running Initial Setup for Session Cache");
							}else if (dm instanceof QuodaPreferences){
								mUpdater.setText("Running Initial Setup for Preferences");
							}else if (dm instanceof LanguagesManager){
								mUpdater.setText("Running Initial Setup for Syntax Data");
							}else if (dm instanceof SnippetsManager){
								mUpdater.setText("Running Initial Setup for Snippets");
							}else if (dm instanceof FilesystemsManager){
								mUpdater.setText("Running Initial Setup for Filesystems Data");
							}else{
								mUpdater.setText("Running Initial Setup");
							}
						}
					}
					// 7: data ready, waiting for UI
					if (type==7){
						mUpdater.setText("Waiting for UI");
						// The delay runnable may still be pending; it then sees mReady and runs
						// the exit itself if the premium check is done.
						mReady = true;
						if (mMinimumTimePassed && mPremiumCheckDone) {
							mHandler.removeCallbacks(mDelayer);
							performActions();
							exitSplashScreen();
						}
					}
				}
			});
		}

	}

	/** Finish up this activity, launch EulaActivity if required, then send the user to EditorActivity */
	public void exitSplashScreen(){
		Intent intent;
		// Users who have not accepted the EULA are sent there before they reach the editor.
		if(!QuodaPreferences.getInstance().getEulaAccepted()){
			intent = new Intent (this, EulaActivity.class);
		} else {
			intent = new Intent (this, EditorActivity.class);
		}
		// CLEAR_TOP removes any instance of the target already above it in the task, so the user
		// is not stacked on an older copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.splashscreen_exit, R.anim.activity_wait);
	}

	/** Opens the passed in file, or creates a welcome file if no documents are open */
	public void performActions(){
		Intent intent = getIntent();
		String action = intent.getAction();

		// Only edit or view intents open a file; any other launch falls through to the
		// welcome-file check.
		if (action!=null && (action.equals(Intent.ACTION_EDIT) || action.equals(Intent.ACTION_VIEW))){
			Uri data = intent.getData();
			// The decoded URI path is used as a local file path whatever the URI scheme.
			String filepath = Uri.decode(data.getEncodedPath());
			String encoding = QuodaPreferences.getInstance().getEncodingOpen();
			mUpdater.setText("Opening " + filepath);
			Document newdoc = new Document();
			FileObject dest = new FileObject(false, "local");
			dest.setFilepath(filepath);
			// Only a successful open acts: the document is added and displayed. Failure and start
			// callbacks are empty, so the user sees no open error here.
			FileOpenSaveServices.openFile(newdoc, encoding, dest, new FileOpenSaveServices.FilesystemOperationListener(){

				@Override
				public void onSaveFileFinished(Document d) {}

				@Override
				public void onOpenFileFinished(Document d) {
					DocumentsManager.getInstance().addAndDisplayDocument(d);
				}

				@Override
				public void onInternetRequiredAndUnavailable() {}

				@Override
				public void onFilesystemException(FilesystemException e) {}

				@Override
				public void onAuthNeededException(AuthNeededException auth) {}

				@Override
				public void onOpenFileStart(Document d) {}

				@Override
				public void onSaveFileStart(Document d) {}

			});
		}else{
			// The welcome file is created only when the restored session has no documents.
			if (DocumentsManager.getInstance().getDocumentCount() <= 0){
				NewFileCreator.createNewFile(-1, "Welcome.md", false, this);
			}
		}
	}

	/** Check to see if the user has premium upgrade. */
	public void checkIfPremium(){
		if (mService == null){
			Log.e("Editor Activity", "Trying to check if upgrade purchased failed, as mService is null");
		}else{
			Bundle ownedItems;
			try {
				// The result Bundle carries a response code and parallel lists of owned SKUs and
				// purchase data.
				ownedItems = mService.getPurchases(4, this.getPackageName(), "inapp", null);
			} catch (RemoteException e) {
				Log.e("Editor Activity", "Trying to check if upgrade purchased failed, as the creating the bundle threw an exception");
				return;
			}
			int response = ownedItems.getInt("RESPONSE_CODE");
			// Zero is the billing API's success code; any other code falls through to
			// setNotPremium.
			if (response == 0) {
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				// The two lists are parallel, so index i names the same purchase in both.
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					if (ownedSkus.get(i).equalsIgnoreCase("premium_upgrade")){
						QuodaApplication.upgradeToPremium();
						return; // found upgrade, we can stop searching!
					}
				}
			}
			// Reached when the query fails with a non-zero code or no owned SKU matches. A
			// RemoteException returns earlier and leaves the premium status unchanged.
			QuodaApplication.setNotPremium();
		}
	}
	
}
