/*
 * Stores snippets and snippet folders in an SQLite database with two tables: snippets keyed by
 * uuid, and locations keyed by folder path, with a parent column that links each folder to the one
 * above it. Snippets point to their folder through their location column, and each method that
 * takes a folder path first runs it through Utils.normaliseSnippetFolderPath, so stored paths and
 * query arguments are compared in one form. The two-argument constructor opens the database at
 * once so that onCreate can bulk-insert preloaded snippets and folders, while the other
 * constructor just opens the existing file on demand. A snippet's language array is kept as one
 * comma-joined string and split again on read.
 */
package com.raldetra.quoda.snippet;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SnippetsDatabaseHandler extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "snippets_database";
	
	private static final String TABLE_SNIPPETS = "snippets";
	private static final String TABLE_LOCATIONS = "locations";
	
	private static final String KEY_ID = "uuid";
	private static final String KEY_NAME = "name";
	private static final String KEY_CONTENT = "content";
	private static final String KEY_TABTRIGGER = "tabtrigger";	
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_LOCATION = "location";
	private static final String KEY_LANGUAGE = "language";
	
	private static final String KEY_LOCATION_PATH = "path";
	private static final String KEY_LOCATION_PARENT = "parent";
	
	/**
	 * Set only by the two-argument constructor and read by onCreate; when they are null, onCreate
	 * makes empty tables.
	 */
	private ArrayList<Snippet> mSnippetsToInsertOnFirstRun;
	private ArrayList<String> mLocationsToInsertOnFirstRun;
	
	/**
	 * This is to be used when opening the database after it has already been created
	 */
	SnippetsDatabaseHandler() {
		super(QuodaApplication.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * This is used to pass snippets and folders to insert upon creation
	 */
	SnippetsDatabaseHandler(ArrayList<Snippet> snippets, ArrayList<String> locations) {
		super(QuodaApplication.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
		
		// The lists must be stored before getReadableDatabase below, because SQLiteOpenHelper
		// calls onCreate from inside that call when the database file does not exist yet.
		mSnippetsToInsertOnFirstRun = snippets;
		mLocationsToInsertOnFirstRun = locations;
		
		// This forces the database to open and onCreate to be called.
		getReadableDatabase(); 
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order matters: the positional INSERT below binds values in this order, and
		// getSnippetForLocation reads its SELECT * result by index 0 to 6 in this order.
		String sql = "CREATE TABLE snippets(uuid TEXT PRIMARY KEY,name TEXT,description TEXT," +
				"content TEXT,language TEXT,tabtrigger TEXT,location TEXT)";
		db.execSQL(sql);
		
		sql = "CREATE TABLE locations(path TEXT PRIMARY KEY,parent TEXT)";
		db.execSQL(sql);
		
		// One compiled statement is rebound for every row inside a single transaction, so all
		// preloaded rows commit together instead of one commit per insert.
		if (mSnippetsToInsertOnFirstRun != null) {
			db.setLockingEnabled(false);
			sql = "INSERT INTO snippets VALUES (?,?,?,?,?,?,?);";
	        SQLiteStatement statement = db.compileStatement(sql);
			db.beginTransaction();
			
			for (Snippet s : mSnippetsToInsertOnFirstRun) {
				// Null entries come from asset files that failed to parse in SnippetsManager, and
				// are skipped.
				if (s != null) {
					statement.bindString(1, s.getUuid());
					statement.bindString(2, s.getName());
					statement.bindString(3, s.getDescription());
					statement.bindString(4, s.getContent());
					statement.bindString(5, encodeLanguages(s.getLanguages()));
					statement.bindString(6, s.getTabTrigger());
					statement.bindString(7, s.getLocation());
					
					statement.execute();
				}
			}			

			db.setTransactionSuccessful();
			db.endTransaction();
			db.setLockingEnabled(true);
		}
		
		if (mLocationsToInsertOnFirstRun != null) {
			db.setLockingEnabled(false);
			sql = "INSERT INTO locations VALUES (?,?);";
	        SQLiteStatement statement = db.compileStatement(sql);
			db.beginTransaction();
			
			for (String p : mLocationsToInsertOnFirstRun) {
				statement.clearBindings();
				// The path is normalised before both its own binding and the parent lookup, so the
				// parent is derived from the stored form.
				p = Utils.normaliseSnippetFolderPath(p);
				statement.bindString(1, p);
				String parent = new File(p).getParent();
				// java.io.File gives a null parent only for a path with no parent part; such a
				// path is treated as sitting under the root "/". A top-level path such as "/Java"
				// already yields "/".
				if (parent == null) parent = "/";
				parent = Utils.normaliseSnippetFolderPath(parent);
				statement.bindString(2, parent);
				
				statement.execute();
			}
			
			db.setTransactionSuccessful();
			db.endTransaction();
			db.setLockingEnabled(true);
		}
		
		// Make sure these snippets don't get inserted again
		mSnippetsToInsertOnFirstRun = null;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS snippets");
		
		this.onCreate(db);
	}
	
	/**
	 * The location is stored exactly as the snippet holds it, without normalising, and the
	 * connection is closed after the insert.
	 */
	public void addSnippet(Snippet snippet) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(KEY_ID, snippet.getUuid());
		values.put(KEY_NAME, snippet.getName());
		values.put(KEY_DESCRIPTION, snippet.getDescription());
		values.put(KEY_CONTENT, snippet.getContent());
		values.put(KEY_LANGUAGE, encodeLanguages(snippet.getLanguages()));
		values.put(KEY_TABTRIGGER, snippet.getTabTrigger());
		values.put(KEY_LOCATION, snippet.getLocation());
		
		db.insert(TABLE_SNIPPETS, null, values);
		db.close();
	}
	
	/**
	 * Returns false, without writing, when the normalised path already exists (the root "/"
	 * always does). Otherwise it inserts the folder, with its parent taken from the path.
	 */
	public boolean addFolder(String location) {
		location = Utils.normaliseSnippetFolderPath(location);
		if (!location.equals("/") && !getFolderExists(location)) {
			// The parent comes from the path itself, e.g. "/Java/Loops" gives "/Java", which is
			// then normalised like every stored path.
			String parent = new File(location).getParent();
			parent = Utils.normaliseSnippetFolderPath(parent);
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();

			values.put(KEY_LOCATION_PATH, location);
			values.put(KEY_LOCATION_PARENT, parent);

			db.insert(TABLE_LOCATIONS, null, values);
			db.close();
			
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Joins the names with commas, e.g. {"Java", "C#"} gives "Java,C#"; a null or empty array
	 * gives "". Names containing a comma would not survive the split in decodeLanguages.
	 */
	private String encodeLanguages(String[] languages) {
		StringBuilder sb = new StringBuilder();
		
		if (languages != null) {
			for (int i = 0; i < languages.length; i++) {
				if (i != 0) {
					sb.append(',');
				}
			
				sb.append(languages[i]);
			}
		}
		
		return sb.toString();
	}
	
	
	/**
	 * Returns the first row whose folder and name both match, or null when there is none.
	 */
	public Snippet getSnippetForLocation(String snippetName, String location) {
		Snippet snippet = null;
		
		location = Utils.normaliseSnippetFolderPath(location);
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		String query = "SELECT * FROM snippets WHERE location = ? AND name = ?;";
		
		Cursor cursor = db.rawQuery(query, new String[] {location, snippetName});

		if (cursor != null && cursor.moveToFirst()) {
			// SELECT * returns columns in the CREATE TABLE order: uuid, name, description,
			// content, language, tabtrigger, location.
			String uuid = cursor.getString(0); //this should be the first column
			snippet = new Snippet(uuid);
			snippet.setName(cursor.getString(1)); //these should be the same as in the end query
			snippet.setDescription(cursor.getString(2));
			snippet.setContent(cursor.getString(3));
			snippet.setLanguages(decodeLanguages(cursor.getString(4)));
			snippet.setTabTrigger(cursor.getString(5));
			snippet.setLocation(cursor.getString(6));
		}
		if (cursor != null) cursor.close();
		
		return snippet;
	}
	
	/**
	 * True when a locations row with exactly this normalised path exists.
	 */
	public boolean getFolderExists(String path) {
		path = Utils.normaliseSnippetFolderPath(path);
		
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT * FROM locations WHERE path = ?", new String[] {path});
		
		boolean exists = cursor != null && cursor.moveToFirst();
		if (cursor != null) cursor.close();
		
		return exists;
	}
	
	public ArrayList<Snippet> getSnippetsForTabstop(String tabstop) {		
		return getSnippetsForTabstop(tabstop, null);
	}
	
	/**
	 * Returns every snippet whose tab trigger equals tabstop; a null or empty language returns
	 * them all, otherwise only snippets listing that language, compared without case (stored
	 * "Java,C#" matches "java"). The result is an empty list, never null, when nothing matches.
	 */
	public ArrayList<Snippet> getSnippetsForTabstop(String tabstop, String language) {
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query(TABLE_SNIPPETS, new String[] {KEY_ID, KEY_NAME, KEY_DESCRIPTION, KEY_CONTENT, KEY_LANGUAGE, KEY_TABTRIGGER, KEY_LOCATION}, 
				KEY_TABTRIGGER + " = ?", new String[] {tabstop}, null, null, null, null);
		
		ArrayList<Snippet> snippets = new ArrayList<Snippet>();
		
		if (cursor != null && cursor.moveToFirst()) {
			do {
				String[] currentSnippetsLanguages = decodeLanguages(cursor.getString(4));
				if (language != null && !language.equals("")) { // If we're constraining by language, only show snippets which are valid for this language.
					boolean validSnippet = false;
					for (int i = 0; i < currentSnippetsLanguages.length; i++) {
						if (currentSnippetsLanguages[i].equalsIgnoreCase(language)) {
							validSnippet = true;
							break;
						}
					}
					
					// In a do-while, continue jumps to the moveToNext condition, so a skipped row
					// still advances the cursor.
					if (!validSnippet) continue; // Skip the snippet
				}
				
				String uuid = cursor.getString(0); //this should be the first column
				Snippet snippet = new Snippet(uuid);
				snippet.setName(cursor.getString(1)); //these should be the same as in the end query
				snippet.setDescription(cursor.getString(2));
				snippet.setContent(cursor.getString(3));
				snippet.setLanguages(currentSnippetsLanguages);
				snippet.setTabTrigger(cursor.getString(5));
				snippet.setLocation(cursor.getString(6));
				snippets.add(snippet);
			} while (cursor.moveToNext());
		}
		
		if (cursor != null) cursor.close();
		return snippets;
	}
	
	/**
	 * Looks up one snippet by primary key; null when the uuid is unknown.
	 */
	public Snippet getSnippetForUuid(String uuid) {
		SQLiteDatabase db = this.getReadableDatabase();
		Snippet snippet = null;
		
		Cursor cursor = db.query(TABLE_SNIPPETS, new String[] {KEY_ID, KEY_NAME, KEY_DESCRIPTION, KEY_CONTENT, KEY_LANGUAGE, KEY_TABTRIGGER, KEY_LOCATION}, 
				KEY_ID + "=?", new String[] {uuid}, null, null, null, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			String uuidTemp = cursor.getString(0); //this should be the first column
			snippet = new Snippet(uuidTemp);
			snippet.setName(cursor.getString(1)); //these should be the same as in the end query
			snippet.setDescription(cursor.getString(2));
			snippet.setContent(cursor.getString(3));
			snippet.setLanguages(decodeLanguages(cursor.getString(4)));
			snippet.setTabTrigger(cursor.getString(5));
			snippet.setLocation(cursor.getString(6));
		}
		if (cursor != null) cursor.close();
		return snippet;
	}
	
	/**
	 * Inverse of encodeLanguages: "Java,C#" gives two entries, while "" gives one empty string,
	 * not an empty array.
	 */
	private String[] decodeLanguages(String encoding) {		
		return encoding.split(",");
	}
	
	/**
	 * Rows are matched by uuid, so the uuid column is written back with its own value and every
	 * other column is replaced.
	 */
	public void updateSnippet(Snippet snippet) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(KEY_ID, snippet.getUuid());
		values.put(KEY_NAME, snippet.getName());
		values.put(KEY_DESCRIPTION, snippet.getDescription());
		values.put(KEY_CONTENT, snippet.getContent());
		values.put(KEY_LANGUAGE, encodeLanguages(snippet.getLanguages()));
		values.put(KEY_TABTRIGGER, snippet.getTabTrigger());
		values.put(KEY_LOCATION, snippet.getLocation());
		
		db.update(TABLE_SNIPPETS, values, KEY_ID + " = ?", new String[] {snippet.getUuid()});
	}
	
	/**
	 * Moves a folder, and the snippets directly inside it, to a new path
	 */
	public void updateFolder(String oldPath, String newPath) {
		// Both paths are normalised so they match the forms stored by addFolder and onCreate.
		oldPath = Utils.normaliseSnippetFolderPath(oldPath);
		newPath = Utils.normaliseSnippetFolderPath(newPath);
		
		// The moved folder's parent is recomputed from the new path, e.g. "/Java/Loops" gives
		// "/Java".
		String parent = new File(newPath).getParent();
		parent = Utils.normaliseSnippetFolderPath(parent);
		
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(KEY_LOCATION_PATH, newPath); 
		values.put(KEY_LOCATION_PARENT, parent); 

		db.update(TABLE_LOCATIONS, values, KEY_LOCATION_PATH + " = ?", new String[] {oldPath});
		
		
		ContentValues cval = new ContentValues();
		cval.put(KEY_LOCATION, newPath); //All snippets previously under oldpath are now under newpath.
		// Only snippets whose location equals oldPath exactly are moved; subfolder rows keep their
		// own path and parent values.
		db.update(TABLE_SNIPPETS, cval, KEY_LOCATION + " = ?", new String[] {oldPath});
	}
	
	public void deleteSnippet(Snippet snippet) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete(TABLE_SNIPPETS, KEY_ID + " = ?", new String[] {snippet.getUuid()});
		db.close();
	}
	
	/**
	 * Removes every snippet with this name in this folder, not just the first one found.
	 */
	public void deleteSnippet(String name, String location) {
		location = Utils.normaliseSnippetFolderPath(location);
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete(TABLE_SNIPPETS, KEY_LOCATION + " = ? AND " + KEY_NAME + " = ?", new String[] {location, name});
		db.close();
	}
	
	public void deleteSnippet(String uuid) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete(TABLE_SNIPPETS, KEY_ID + " = ?", new String[] {uuid});
		db.close();
	}
	
	/**
	 * Removes only snippets directly in this folder, matched by exact location.
	 */
	private void deleteAllSnippetsInLocation(String location) {
		location = Utils.normaliseSnippetFolderPath(location);
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete(TABLE_SNIPPETS, KEY_LOCATION + " = ?", new String[] {location});
		db.close();
	}
	
	/**
	 * Snippets are deleted before the folder row; each step opens and closes its own connection,
	 * and subfolder rows are left as they are.
	 */
	public void deleteFolder(String location) {
		location = Utils.normaliseSnippetFolderPath(location);
		
		deleteAllSnippetsInLocation(location);
		
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_LOCATIONS, KEY_LOCATION_PATH + " = ?", new String[] {location});
		db.close();
	}
	
	/**
	 * Returns the last path component of each folder whose parent is this location, or null (not
	 * an empty list) when there are none.
	 */
	public ArrayList<String> listSubfoldersInLocation(String location) {
		location = Utils.normaliseSnippetFolderPath(location);
		ArrayList<String> names = null;
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query(TABLE_LOCATIONS, new String[] {KEY_LOCATION_PATH, KEY_LOCATION_PARENT},
				KEY_LOCATION_PARENT + " = ?", new String[] {location}, null, null, null, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			names = new ArrayList<String>();

			do {
				names.add(new File(cursor.getString(cursor.getColumnIndex(KEY_LOCATION_PATH))).getName());
			} while (cursor.moveToNext());
		}
		
		if (cursor != null) cursor.close();
		return names;
	}
	
	/**
	 * Maps uuid to name for the snippets directly in this folder; keying by uuid keeps snippets
	 * that share a name. Returns null when the folder holds none.
	 */
	public HashMap<String, String> listSnippetsInLocation(String location) {
		location = Utils.normaliseSnippetFolderPath(location);
		HashMap<String, String> namesAndId = null;
		
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query(TABLE_SNIPPETS, new String[] {KEY_ID, KEY_NAME},
				KEY_LOCATION + " = ?", new String[] {location}, null, null, null, null);
		
		if (cursor != null && cursor.moveToFirst()) {
			namesAndId = new HashMap<String, String>();

			do {
				namesAndId.put(cursor.getString(cursor.getColumnIndex(KEY_ID)), cursor.getString(cursor.getColumnIndex(KEY_NAME)));
			} while (cursor.moveToNext());
		}
		
		if (cursor != null) cursor.close();
		return namesAndId;
	}
	
	// ====================== UTILS =========================
	
	private String escapeQuotes(String text) {
		// Doubles each single quote, the SQL string-literal escape: it's becomes it''s.
		return text.replace("'", "''");
	}
}
