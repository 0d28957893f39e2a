/*
 * Base class for data managers registered with DataController: it keeps the coordinator, forwards
 * sendEvent calls to it and tracks a loaded flag. Subclasses supply receiveEvent and onLowMemory
 * and may override load, onSetup and onUpgrade, which the coordinator calls in that order.
 */
package com.raldetra.quoda;

public abstract class DataManager {

    //===================================================
    //  Fields

    //===================================================
    private DataController mCoordinator;
    private boolean mLoaded;


    //===================================================
    //  Constructor & Setup

    //===================================================
    public DataManager(DataController dataManager) {
        ///  VALIDATE ARGUMENTS   ///
        if (dataManager == null) { throw new IllegalArgumentException("Data Manager Coordinator cannot be null"); }
        //====================================================================

        mCoordinator = dataManager;
        mLoaded = false;
    }


    //===================================================
    //  Interface / API Methods

    //===================================================
    public void sendEvent(int eventCode) {
        mCoordinator.sendEvent(eventCode);
    }

    public void sendEvent(int eventCode, Object data) {
        mCoordinator.sendEvent(eventCode, data);
    }

    public void sendEvent(int eventCode, Object[] dataObj) {
        mCoordinator.sendEvent(eventCode, dataObj);
    }

    public abstract void receiveEvent(int eventCode, Object[] dataObj);

    /**
     * Overrides must call super.load(), because DataController stops loading when this flag is
     * still false after load returns.
     */
    public void load() {
        mLoaded = true;
    }

    public void onSetup() { }

    /**
     * Receives the stored and installed version codes when the stored one is lower; the default
     * does nothing.
     */
    public void onUpgrade(int oldversion, int newverion) { }

    public abstract void onLowMemory();


    //===================================================
    //  Accessor Methods (Getters/Setters)

    //===================================================
    public boolean isLoaded() {
        return mLoaded;
    }

    public void setLoaded(boolean loaded) {
        mLoaded = loaded;
    }
}
