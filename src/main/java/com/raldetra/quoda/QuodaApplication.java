package com.raldetra.quoda;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

/** The application: keeps the app context, sets up the directories and the data controller,
 * and holds the premium flag, which the splash screen checks again at every start.
 */
public class QuodaApplication extends Application {

	public static boolean IS_UPDATE = false;
	public static boolean IS_UPDATE_INFO_DIALOG_SHOWN = false;

	private static Context mContext;
	private static boolean mPremium = false;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();
		Directories.initDirectories(this);
		DataController.initialize();
	}

	public static Context getContext() {
		return mContext;
	}

	/** The manifest's versionCode */
	public static int getVersionCode() {
		try {
			return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static void performOnBackgroundThread(Runnable r) {
		new Thread(r).start();
	}

	public static boolean isPremium() {
		return mPremium;
	}

	public static void upgradeToPremium() {
		mPremium = true;
	}

	public static void setNotPremium() {
		mPremium = false;
	}
}
