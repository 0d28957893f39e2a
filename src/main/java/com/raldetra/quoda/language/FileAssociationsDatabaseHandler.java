/*
 * Stores a mapping from file extension to syntax language name in an SQLite table, with one row
 * per extension and the extension as primary key. SQLiteOpenHelper calls onCreate the first time
 * the database is opened and onUpgrade when DATABASE_VERSION rises. Each read or write method
 * opens its own handle through getWritableDatabase or getReadableDatabase, so callers need no
 * setup beyond building the handler. The bulk methods loop over a map: addAssociations inserts
 * every entry through one handle, while updateAllAssociations hands each key to updateAssociation.
 */
package com.raldetra.quoda.language;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raldetra.quoda.QuodaApplication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class FileAssociationsDatabaseHandler extends SQLiteOpenHelper {
 
    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 1;
 
    // Database Name
    private static final String DATABASE_NAME = "fileassociations";
 
    // Associations table name
    private static final String TABLE_ASSOCIATIONS = "associations";
 
    // Associations Table Columns names
    private static final String KEY_EXTENSIONS = "extension";
    private static final String KEY_SYNTAX = "syntax";
 
    /**
     * Package-private and takes no Context; the application context from QuodaApplication is used,
     * so that context must exist before a handler is built.
     */
    FileAssociationsDatabaseHandler() 
    {
        super(QuodaApplication.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }
 
    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) 
    {
        // The extension column is the primary key, so the table can never hold two rows for the
        // same extension.
        String CREATE = "CREATE TABLE " + TABLE_ASSOCIATIONS + "("
                + KEY_EXTENSIONS + " TEXT PRIMARY KEY," + KEY_SYNTAX + " TEXT" + ")";
        db.execSQL(CREATE);
    }
 
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ASSOCIATIONS);
 
        // Create tables again
        onCreate(db);
    }
 
    /**
     * All CRUD(Create, Read, Update, Delete) Operations
     */
 
    // Adding new association
    public void addAssociation(String extension, String language) {
        // Uses a plain insert rather than insert-or-replace, so if the extension is already stored
        // no row is added and the old syntax stays; updateAssociation is the way to change it.
        SQLiteDatabase db = this.getWritableDatabase();
 
        ContentValues values = new ContentValues();
        values.put(KEY_EXTENSIONS, extension); // File extension
        values.put(KEY_SYNTAX, language); // Syntax language
 
        // Inserting Row
        db.insert(TABLE_ASSOCIATIONS, null, values);
        db.close(); // Closing database connection
    }
    
    public void addAssociations(HashMap<String, String> values)
    {
    	SQLiteDatabase db = this.getWritableDatabase();
    	// One ContentValues is reused for every row; both keys are overwritten on each pass, so
    	// nothing from an earlier entry carries into the next insert.
    	ContentValues content = new ContentValues();
    	
    	Set<String> keys = values.keySet();
    	Iterator<String> iterator = keys.iterator();
    	while(iterator.hasNext())
    	{
    		String extension = iterator.next();
    		content.put(KEY_EXTENSIONS, extension);
    		content.put(KEY_SYNTAX, values.get(extension));
    		
    		// As with addAssociation, an extension already in the table keeps its old syntax.
    		db.insert(TABLE_ASSOCIATIONS, null, content);
    	}
    	
    	db.close();
    }
    
    public String getAssociation(String extension)
    {
    	SQLiteDatabase db = this.getReadableDatabase();
    	
    	// The projection lists extension first and syntax second, which is why the result is read
    	// from column index 1.
    	Cursor cursor = db.query(TABLE_ASSOCIATIONS, new String[] {KEY_EXTENSIONS,
                KEY_SYNTAX}, KEY_EXTENSIONS + "=?",
                new String[] {extension, }, null, null, null, null);
    	// No matching row gives null, so callers must treat null as meaning no association.
    	if(cursor == null || !cursor.moveToFirst())
    	{
    		return null;
    	}
    	
    	return cursor.getString(1);
    }
    
    // Getting All Associations
    public HashMap<String, String> getAllAssociations() 
    {
    	HashMap<String, String> hashmap = new HashMap<String, String>();
    			
        // SELECT * returns columns in table-definition order, with extension at index 0 and syntax
        // at index 1; an empty table leaves the map empty.
        String selectQuery = "SELECT  * FROM " + TABLE_ASSOCIATIONS;
 
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null); // Looping through all rows and adding to map
        if (cursor.moveToFirst()) {
            do {
            	String extension = cursor.getString(0);
            	String syntax = cursor.getString(1);
            	
            	hashmap.put(extension, syntax);
            } while (cursor.moveToNext());
        }
 
        return hashmap;
    }
    
    // Updating an association
    public void updateAssociation(String extension, String syntax)
    {
        // Only changes a row that already exists; if the extension is not stored, no row matches
        // and nothing is inserted.
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_EXTENSIONS, extension);
        values.put(KEY_SYNTAX, syntax);

        // updating row
        db.update(TABLE_ASSOCIATIONS, values, KEY_EXTENSIONS + " = ?",
                new String[] {extension, });
    }
    
    public void updateAllAssociations(HashMap<String, String> associations)
    {
    	String key;
    	String syntax;
    	Set<String> keys = associations.keySet();
    	
    	Iterator<String> iterator = keys.iterator();
    	// Besides running out of keys, the loop also ends as soon as the iterator yields a null
    	// key.
    	while(iterator.hasNext() && (key = iterator.next()) != null)
    	{
    		syntax = associations.get(key);
    		updateAssociation(key, syntax);
    	}
    }
 
    // Deleting an association
    public void deleteAssociation(String extension) 
    {
        // Removes at most one row because extension is the primary key; an unknown extension
        // deletes nothing.
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_ASSOCIATIONS, KEY_EXTENSIONS + " = ?",
                new String[] {extension, });
        db.close();
    }
}
