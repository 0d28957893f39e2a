/*
 * Coordinates a fixed set of data managers and a list of event listeners behind one lazily created
 * singleton. The private constructor registers the preferences, languages, documents, filesystems
 * and snippets managers in that order. load() later walks them in the same order, emitting before
 * and after events around each load, running first-run setup and version-upgrade hooks, then
 * announcing that everything is loaded. Managers and other code publish integer event codes
 * through sendEvent, which passes each one to every attached listener. Each list is guarded by
 * locking on the list object itself.
 */
package com.raldetra.quoda;

import android.util.Log;

import com.raldetra.quoda.codecompletion.CodeCompletionService;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.filesystem.FilesystemsManager;
import com.raldetra.quoda.language.LanguagesManager;
import com.raldetra.quoda.snippet.SnippetsManager;

import java.util.ArrayList;
import java.util.List;

public final class DataController
{
	//  CONSTANTS AND ENUMERATORS
	//===================================================
    public static final int EVENT_CRITICAL_ERROR = -1;
    public static final int EVENT_DATA_MANAGER_COORDINATOR_INITIALIZED = 0;
    public static final int EVENT_DATA_MANAGER_ADDED = 1;
    public static final int EVENT_BEFORE_INITIAL_SETUP = 2;
    public static final int EVENT_AFTER_INITIAL_SETUP = 3;
    public static final int EVENT_DATA_INITIALIZED = 4;
    public static final int EVENT_BEFORE_DATA_MANAGER_LOADED = 5;
    public static final int EVENT_AFTER_DATA_MANAGER_LOADED = 6;
    public static final int EVENT_EVERYTHING_LOADED = 7;
    public static final int EVENT_ACTIVITY_ATTACHED = 8;
    public static final int EVENT_ACTIVITY_REMOVED = 9;
    public static final int EVENT_BEFORE_DISPLAYED_DOCUMENT_CHANGED = 10;
    public static final int EVENT_AFTER_DISPLAYED_DOCUMENT_CHANGED = 11;
    public static final int EVENT_BEFORE_DOCUMENT_TEXT_CHANGED = 12;
    public static final int EVENT_AFTER_DOCUMENT_TEXT_CHANGED = 13;
    public static final int EVENT_BEFORE_DOCUMENT_CLOSED = 14;
    public static final int EVENT_AFTER_DOCUMENT_CLOSED = 15;
    public static final int EVENT_LINE_BOOKMARKED_CHANGED = 16;
    public static final int EVENT_BEFORE_DOCUMENT_CACHED = 17;
    public static final int EVENT_AFTER_DOCUMENT_CACHED = 18;
    public static final int EVENT_DOCUMENT_SPANS_CHANGED = 19;
    public static final int EVENT_DOCUMENT_LIST_CHANGED = 20;
    public static final int EVENT_BEFORE_THEME_CHANGED = 21;
    public static final int EVENT_AFTER_THEME_CHANGED = 22;
    public static final int EVENT_DROPBOX_ACCOUNT_ADDED = 23;
    public static final int EVENT_DROPBOX_ACCOUNT_DELETED = 24;
    public static final int EVENT_DOCUMENT_SELECTION_CHANGED = 25;
    public static final int EVENT_WORKSPACE_CHANGED = 26;
    public static final int EVENT_FILE_OPEN_START = 27;
    public static final int EVENT_FILE_OPEN_PROGRESS = 28;
    public static final int EVENT_FILE_OPEN_FINISH = 29;
    public static final int EVENT_FILE_OPEN_ERROR = 30;
    public static final int EVENT_GOOGLE_DRIVE_ACCOUNT_ADDED = 31;
    public static final int EVENT_GOOGLE_DRIVE_ACCOUNT_REMOVED = 32;
    public static final int EVENT_DISPLAY_MESSAGE_TO_USER = 33;
    public static final int EVENT_DISPLAY_TOAST_TO_USER = 34;


     //===================================================
    //  Fields

    //===================================================
    /* ----------------------- CONTROL FIELDS ----------------------- */
    private ArrayList<DataManager> mDataManagers;
    private List<DataEventListener> mListeners;
    /**
     * Set only at the very end of a successful load(); it stays false if any manager fails to mark
     * itself loaded.
     */
    private boolean mLoaded;

    /* ----------------------- STATIC FIELDS ----------------------- */
    private static DataController mInstance;

    //===================================================
    //  Constructor & Setup

    //===================================================
    private DataController() {
        mDataManagers = new ArrayList<DataManager>();
        mListeners = new ArrayList<DataEventListener>();
        mLoaded = false;

        // Insertion order here is the load order, so preferences load first, before load() queries
        // them for the setup and version flags.
        addDataManager(new QuodaPreferences(this));
        addDataManager(new LanguagesManager(this));
        addDataManager(new DocumentsManager(this));
        addDataManager(new FilesystemsManager(this));
        addDataManager(new SnippetsManager(this));

    }

    public void load() {
        synchronized (mDataManagers) {
            DataManager dm;
            for (DataManager mDataManager : mDataManagers) {
                dm = mDataManager;
                sendEvent(EVENT_BEFORE_DATA_MANAGER_LOADED, dm);
                dm.load();
                sendEvent(EVENT_AFTER_DATA_MANAGER_LOADED, dm);

                // A manager whose load() override skips super.load() leaves its flag false, and
                // loading stops here: later managers stay unloaded, the setup flag and version
                // code are not written, and mLoaded stays false.
                if (!dm.isLoaded()) {
                    sendEvent(EVENT_CRITICAL_ERROR, "The data manager " + dm.getClass().toString() + " failed to call super.load() when loading its data");
                    Log.e("DataController", "Critical error: The data manager " + dm.getClass().toString() + " failed to call super.load() when loading its data");
                    return;
                }

                // This is checked for each manager, but the done flag is only written after the
                // loop, so on a first run every manager gets onSetup.
                if (!QuodaPreferences.getInstance().getInitialSetupHasRunBefore()) {
                    sendEvent(EVENT_BEFORE_INITIAL_SETUP, dm);
                    dm.onSetup();
                    sendEvent(EVENT_AFTER_INITIAL_SETUP, dm);
                }
            }

            //Set the setup done flag, so the initial setup will not run again
            QuodaPreferences.getInstance().setInitialSetupDone();

            //Check the upgrade flag, and run any upgrade operations if needed
            int appVersion = QuodaPreferences.getInstance().getAppVersionCode();
            int latestVersion = QuodaApplication.getVersionCode();
            // Example: stored code 5 and installed code 7 gives onUpgrade(5, 7) on each manager;
            // equal codes skip this, and because the installed code is stored right after, the
            // hooks run once per upgrade.
            if (appVersion < latestVersion) {
                Log.d("Version Upgrade", "Old version: " + appVersion + "; New version: " + latestVersion);
                QuodaApplication.IS_UPDATE = true;
                for (DataManager dataManager: mDataManagers) {
                    dataManager.onUpgrade(appVersion, latestVersion);
                }
            } else {
                Log.d("Version Upgrade", "No version upgrade. App version: " + appVersion);
            }
            QuodaPreferences.getInstance().setAppVersionCode(latestVersion);

            sendEvent(EVENT_EVERYTHING_LOADED);

            // Set after the final event, so listeners handling EVENT_EVERYTHING_LOADED still see
            // isLoaded() return false.
            mLoaded = true;
        }
    }
    /**
     * Only checks each manager's own flag, not whether the setup and upgrade steps finished; an
     * empty manager list yields true.
     */
    public boolean isEverythingLoaded() {
        synchronized (mDataManagers) {
            for (DataManager dm : mDataManagers) {
                if (!dm.isLoaded()) {
                    return false;
                }
            }
            return true;
        }
    }

    public void addDataManager(DataManager dm) {
        synchronized(mDataManagers) {
            // Rejects a manager when an existing one is an instance of its class, keeping one per
            // class; a duplicate is dropped silently and no event is sent.
            if (getDataManager(dm.getClass()) == null) {
                mDataManagers.add(dm);
                sendEvent(EVENT_DATA_MANAGER_ADDED, dm);
            }
        }
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    /**
     * Class-level synchronization means only the first call constructs the instance; later calls
     * return it unchanged.
     */
    public static final synchronized DataController initialize() {
        if (mInstance == null) {
            mInstance = new DataController();
            mInstance.sendEvent(EVENT_DATA_MANAGER_COORDINATOR_INITIALIZED, mInstance);
        }
        return mInstance;
    }

    /**
     * Returns null until initialize() has run.
     */
    public static final DataController getInstance() {
        return mInstance;
    }


    //===================================================
    //  Interface / API Methods

    //===================================================
    public DataManager getDataManager(Class<? extends DataManager> dataManagerClass) {
        synchronized (mDataManagers) {
            DataManager dm;
            for (DataManager data : mDataManagers) {
                dm = data;
                // isInstance also matches subclasses, so the first registered manager assignable
                // to the class is returned, or null if none is.
                if (dataManagerClass.isInstance(dm)) {
                    return dm;
                }
            }

            return null;
        }
    }

    public void attachListener(DataEventListener eventListener) {
        synchronized(mListeners) {
            for (DataEventListener listener :  mListeners) {
                // Identity comparison, so attaching the same listener twice keeps a single entry.
                if (listener == eventListener) {
                    return;
                }
            }

            mListeners.add(eventListener);
        }
    }

    public void removeListener(DataEventListener eventListener) {
        synchronized(mListeners) {
            for (DataEventListener listener : mListeners) {
                if (listener == eventListener) {
                    // Breaking right after the removal stops the loop before the iterator sees the
                    // modified list.
                    mListeners.remove(eventListener);
                    break;
                }
            }
        }
    }

    public void sendEvent(int eventCode) {
        // Given a bare null, Java picks the more specific Object[] overload, so listeners receive
        // a null array rather than an array holding null.
        sendEvent(eventCode, null);
    }

    public void sendEvent(int eventCode, Object data) {
        // Wraps a single payload so listeners find it at index 0.
        sendEvent(eventCode, new Object[] {data});
    }

    /**
     * Listeners run synchronously on the caller's thread while the listener lock is held;
     * onReceiveEvent must not attach or remove listeners, since the list is being iterated.
     */
    public void sendEvent(int eventCode, Object[] data) {
        synchronized (mListeners) {
            for (DataEventListener listener : mListeners) {
                listener.onReceiveEvent(eventCode, data);
            }
        }
    }

    public void onLowMemory() {
        synchronized (mDataManagers) {
            for (DataManager dataManager : mDataManagers) {
               dataManager.onLowMemory();
            }
        }
        // Called outside the manager lock, after every manager has released memory.
        CodeCompletionService.onLowMemory();
    }
}
