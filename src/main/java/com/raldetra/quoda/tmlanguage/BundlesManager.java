package com.raldetra.quoda.tmlanguage;

import com.raldetra.quoda.DataController;
import com.raldetra.quoda.DataManager;

/**
 * Data manager registered with DataController. It reacts to no events and frees nothing on low
 * memory.
 */
public class BundlesManager extends DataManager {
	public BundlesManager(DataController coordinator) {
		super(coordinator);
	}

	@Override
	public void receiveEvent(int eventCode, Object[] data) {
		
	}

	@Override
	public void onLowMemory() {
		
	}
	
	/**
	 * Looks up the Tm Language for the
	 * specified scope
	 * 
	 * @param scope The scope to find
	 * 
	 * @return Always null, no lookup is performed
	 */
	public TmLanguage getLanguage(String scope) {
		return null;
	}
	
	/**
	 * Fetched by class from the DataController singleton. The cast expects the registered manager
	 * to be a BundlesManager.
	 */
	public static final BundlesManager getInstance() {
		return (BundlesManager)DataController.getInstance().getDataManager(BundlesManager.class);
	}
}
