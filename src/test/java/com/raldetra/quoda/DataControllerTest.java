/*
 * Checks that loading the app data brings up all five managers listed and that the controller
 * reports it to listeners. The listener is attached before the load, so it records every event
 * type in order. The last event must be EVERYTHING_LOADED, and the initial-setup event must be
 * among those recorded.
 */
package com.raldetra.quoda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.filesystem.FilesystemsManager;
import com.raldetra.quoda.language.LanguagesManager;
import com.raldetra.quoda.snippet.SnippetsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataControllerTest {

	@Before
	public void setUp() {
		TestSupport.freshData();
	}

	@Test
	public void loadsEveryManagerAndSaysSo() {
		final List<Integer> events = new ArrayList<Integer>();
		DataController dc = DataController.getInstance();
		// Attached before loadData so that no event of the load is missed.
		dc.attachListener(new DataEventListener() {
			@Override
			public void onReceiveEvent(int type, Object[] args) {
				events.add(type);
			}
		});
		TestSupport.loadData();

		assertTrue(dc.isLoaded());
		Class<?>[] managers = {QuodaPreferences.class, LanguagesManager.class, DocumentsManager.class, FilesystemsManager.class, SnippetsManager.class};
		for (Class<?> c : managers) {
			// The simple name is the assertion message, so a failure names the manager that did
			// not load; asSubclass throws if a listed class is not a DataManager.
			assertTrue(c.getSimpleName(), dc.getDataManager(c.asSubclass(DataManager.class)).isLoaded());
		}
		assertEquals(DataController.EVENT_EVERYTHING_LOADED, (int) events.get(events.size() - 1));
		assertTrue(events.contains(DataController.EVENT_BEFORE_INITIAL_SETUP));
	}
}
