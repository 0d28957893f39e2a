/*
 * Loads the snippet files bundled in the app's assets and hands them, with their folder paths, to
 * SnippetsDatabaseHandler, which inserts them when it first creates its tables. onSetup runs this
 * on each setup, but SQLiteOpenHelper calls onCreate only when the database file is new, so on
 * later runs the parsed lists are not inserted. getDatabase gives callers the shared handler,
 * creating a plain one on demand if setup has not made one. Other code reaches this manager
 * through getInstance, which looks it up by class in DataController.
 */
package com.raldetra.quoda.snippet;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import com.raldetra.quoda.DataController;
import com.raldetra.quoda.DataManager;
import com.raldetra.quoda.QuodaApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SnippetsManager extends DataManager {

	/**
	 * Filled by transferPreloadedSnippetsToSQL during setup, or lazily by getDatabase.
	 */
	private SnippetsDatabaseHandler mDatabase;
	
	public SnippetsManager(DataController coordinator) {
		super(coordinator);
	}

	@Override
	public void receiveEvent(int eventCode, Object[] args) {
	}
	
	@Override
	public void onLowMemory() {
	}

	@Override
	public void onSetup() {
		// The transfer to the SQL database holds up the startup of the app.
		transferPreloadedSnippetsToSQL();
	}

	public SnippetsDatabaseHandler getDatabase() {
		if (mDatabase == null) {
			mDatabase = new SnippetsDatabaseHandler();
		}
		return mDatabase;
	}
	
	/**
	 * This should only be used on the first run because it's very slow. After this, use the database object to 
	 * actually retrieve snippets.
	 */
	private void transferPreloadedSnippetsToSQL() { //TODO: Move this to somewhere safer.
		// Each asset folder name is read under "snippets/", and its folder path is registered
		// separately as "/name/" for the locations table.
		ArrayList<Snippet> snippets = new ArrayList<Snippet>();
		ArrayList<String> locations = new ArrayList<String>();
		
		snippets.addAll(getSnippetsInFolder("ActionScript")); //TODO: MAKE STRING CONSTANTS
		locations.add("/ActionScript/");
		
		snippets.addAll(getSnippetsInFolder("C & C++"));
		locations.add("/C & C++/");
		
		snippets.addAll(getSnippetsInFolder("C#"));
		locations.add("/C#/");
		
		snippets.addAll(getSnippetsInFolder("CSS"));
		locations.add("/CSS/");
		
		snippets.addAll(getSnippetsInFolder("Haskell"));
		locations.add("/Haskell/"); 
		
		snippets.addAll(getSnippetsInFolder("HTML"));
		locations.add("/HTML/"); 
		
		snippets.addAll(getSnippetsInFolder("Java"));
		locations.add("/Java/");
		
		snippets.addAll(getSnippetsInFolder("JavaScript"));
		locations.add("/JavaScript/"); 
		
		snippets.addAll(getSnippetsInFolder("Objective-C & Objective-C++"));
		locations.add("/Objective-C & Objective-C++/"); 
		
		snippets.addAll(getSnippetsInFolder("Perl"));
		locations.add("/Perl/");
		
		snippets.addAll(getSnippetsInFolder("PHP"));
		locations.add("/PHP/"); 
		
		snippets.addAll(getSnippetsInFolder("Python"));
		locations.add("/Python/");
		
		snippets.addAll(getSnippetsInFolder("Ruby"));
		locations.add("/Ruby/"); 
		
		snippets.addAll(getSnippetsInFolder("Visual Basic"));
		locations.add("/Visual Basic/"); 
		
		snippets.addAll(getSnippetsInFolder("XML"));
		locations.add("/XML/"); 
		
		// Constructing with lists opens the database at once, so onCreate runs here on a new
		// install.
		mDatabase = new SnippetsDatabaseHandler(snippets, locations); //This holds up the application a lot. Asynchronous? Progress?
	}
	
	/**
	 * Parses every file in assets "snippets/<path>"; e.g. path "Java" and file "for.snippet" gives
	 * "Java/for.snippet". Files that fail to parse add null entries, which onCreate skips.
	 */
	private ArrayList<Snippet> getSnippetsInFolder(String path) {
		Resources res = QuodaApplication.getContext().getResources();
		AssetManager assetManager = res.getAssets();

		ArrayList<Snippet> preloadedSnippets = new ArrayList<Snippet>();
		String[] preloadedSnippetsFiles = null;
		try {
			preloadedSnippetsFiles = assetManager.list("snippets/" + path);

			if (preloadedSnippetsFiles != null) {
				for (int i = 0; i < preloadedSnippetsFiles.length; i++) {
					preloadedSnippets.add(parseSnippetInAssets(path+"/"+preloadedSnippetsFiles[i]));
				}
			}

		} catch (IOException e) {
			Log.e("Snippets Manager", "Failed to extract snippets from "+path);
			return null;
		}
		return preloadedSnippets;
	}

	// Parses a snippet file from the snippets folder of the assets
	private Snippet parseSnippetInAssets(String partialPath) {
		Snippet snippet;

		try {
			AssetManager assetManager = QuodaApplication.getContext().getAssets();
			InputStream sf = assetManager.open("snippets/" + partialPath);
			snippet = new RawSnippetFileParser(sf).runParser();
			
			if (snippet != null) {
				// The snippet's folder is the parent of its asset path, e.g. "Java/for.snippet"
				// gives location "Java".
				File f = new File(partialPath);
				String dir = f.getParent();
				snippet.setLocation(dir);
			}

		} catch (IOException e) {
			Log.e("tag", "Failed to parse snippet from asset file: " + partialPath, e);
			snippet = null;
		}

		return snippet;
	}

	/**
	 * Finds the manager registered in DataController under this class and casts it.
	 */
	public static SnippetsManager getInstance() {
		return (SnippetsManager) DataController.getInstance().getDataManager(SnippetsManager.class);
	}
}
