package com.raldetra.quoda.document;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Editable;
import android.util.Log;

import com.raldetra.quoda.Directories;
import com.raldetra.quoda.FileSystems;
import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.UndoStack;
import com.raldetra.quoda.filesystem.FileObject;
import com.raldetra.quoda.filesystem.GoogleDrive;
import com.raldetra.quoda.language.LanguagesManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class CacheHandler extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "cache_database";
	private static final String TABLE_DOCUMENTS = "table_documents";
	private static final String KEY_ID = "_uuid";
	private static final String KEY_FILENAME = "filename";
	private static final String KEY_FILEPATH = "filepath";
	private static final String KEY_ENCODING = "encoding";
	private static final String KEY_HAS_BOM = "bom";
	private static final String KEY_LINEBREAKS = "linebreaks";
	private static final String KEY_LANGUAGE = "language";
	private static final String KEY_SEL_START = "selection_start";
	private static final String KEY_SEL_END = "selection_end";
	private static final String KEY_SCROLL_X = "scroll_x";
	private static final String KEY_SCROLL_Y = "scroll_y";
	private static final String KEY_BOOKMARKS = "bookmarks";
	private static final String KEY_FILESYSTEM = "filesystem";
	private static final String KEY_SAVED = "saved";
	private static final String KEY_FROZEN = "frozen";
	private static final String KEY_DISPLAYED = "displayed";
	private static final String KEY_LAST_MODIFIED = "modified";
	private static final String KEY_SERVER_ID = "server_id";
	private static final String KEY_BASE_URL = "base_url";
	private static final String KEY_GOOGLE_DRIVE_ID = "google_drive_id";
	private static final String KEY_GOOGLE_DRIVE_PARENT_ID = "google_drive_parent_id";
	private static final String TAG = "CacheHandler";

	private static Thread mCommandsThread;
	private static final ArrayList<CacheCommand> mCommandsQueue = new ArrayList<>();

	CacheHandler() {
		super(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
	}

	public void addCommandToQueue(CacheCommand command) {
		mCommandsQueue.add(command);
		if (mCommandsThread == null) {
			mCommandsThread = new Thread(new Runnable() {
				@Override public void run() {
					while (mCommandsQueue.size() > 0) {
						try {
							CacheCommand command;
							synchronized (mCommandsThread) {
								command = mCommandsQueue.get(0);
								mCommandsQueue.remove(0);
							}
							if (command.mCommand == CacheCommand.COMMAND_ADD_DOCUMENT) {
								performAddDocument(command.mDocument);
							} else if (command.mCommand == CacheCommand.COMMAND_UPDATE_DOCUMENT) {
								performUpdateDocument(command.mDocument);
							} else if (command.mCommand == CacheCommand.COMMAND_DELETE_DOCUMENT) {
								performDeleteDocument(command.mDocument);
							}
						} catch (Exception e) {
						}
					}
					mCommandsThread = null;
				}
			});
			mCommandsThread.run();
		}
	}

	public static class CacheCommand {
		public static final int COMMAND_UPDATE_DOCUMENT = 0;
		public static final int COMMAND_ADD_DOCUMENT = 1;
		public static final int COMMAND_DELETE_DOCUMENT = 2;
		public int mCommand = COMMAND_UPDATE_DOCUMENT;
		public Document mDocument;
		public CacheCommand(int command, Document document) {
			mCommand = command;
			mDocument = document;
		}
	}

	/**
	 * Updates the values in the database for this document
	 * @param d The document to be updated
	 */
	public void updateDocument(Document d) {
		addCommandToQueue(new CacheCommand(CacheCommand.COMMAND_UPDATE_DOCUMENT, d));
	}

	private void performUpdateDocument(Document d) {

		createCacheFilesIfNecessary(d);

		updateDocumentCache(d, false);

	}

	/**
	 * Adds a cache for a document to the database
	 * @param d The document to be added
	 */
	public void addDocument(Document d) {
		addCommandToQueue(new CacheCommand(CacheCommand.COMMAND_ADD_DOCUMENT, d));
	}

	private void performAddDocument(Document d) {
		createCacheFilesIfNecessary(d);

		updateDocumentCache(d, true);
	}

	private void updateDocumentCache(Document d, boolean isNew) {
		SQLiteDatabase db = getWritableDatabase();

		// Wait for the DB to be unlocked if it is currently locked
		while (db.isDbLockedByCurrentThread()) {}

		ContentValues values = new ContentValues();
		values.put(KEY_ID, d.getUUID());
		values.put(KEY_FILENAME, d.getFileName());
		values.put(KEY_FILEPATH, d.getFilePath());
		values.put(KEY_ENCODING, d.getEncoding());
		values.put(KEY_HAS_BOM, Boolean.toString(d.hasBOM()));
		values.put(KEY_LINEBREAKS, d.getLinebreakCode());
		values.put(KEY_LANGUAGE, d.getLanguage() != null ? d.getLanguage().getName() : "null");
		values.put(KEY_SEL_START, d.getSelectionStart());
		values.put(KEY_SEL_END, d.getSelectionEnd());
		values.put(KEY_SCROLL_X, d.getScrollX());
		values.put(KEY_SCROLL_Y, d.getScrollY());
		values.put(KEY_BOOKMARKS, encodeBookmarks(d));
		int filesystemInt = -1;
		if (d.getFilesystem().equals("google_drive")) {
			filesystemInt = FileSystems.GOOGLE_DRIVE;
		} else if (d.getFilesystem().equals("local")) {
			filesystemInt = FileSystems.LOCAL;
		} else if (d.getFilesystem().equals("dropbox")) {
			filesystemInt = FileSystems.DROPBOX;
		}
		values.put(KEY_FILESYSTEM, filesystemInt);
		values.put(KEY_SAVED, d.getIsSaved());
		values.put(KEY_FROZEN, d.getFrozen());
		values.put(KEY_DISPLAYED, d.isDisplayed() ? "true" : "false");
		values.put(KEY_LAST_MODIFIED, d.getLastModified());
		values.put(KEY_SERVER_ID, d.getFilesystem());
		values.put(KEY_BASE_URL, d.getBaseURLString());
		String googleDriveId = "";
		String googleDriveParentId = "";
		if (d.getFileObject() instanceof GoogleDrive.GoogleDriveFile) {
			GoogleDrive.GoogleDriveFile gdObject = (GoogleDrive.GoogleDriveFile) d.getFileObject();
			googleDriveId = gdObject.getId();
			googleDriveParentId = gdObject.getParentId();
		}
		if (d.getFileObject() instanceof GoogleDrive.AppsScriptFile) {
			GoogleDrive.AppsScriptFile asObject = (GoogleDrive.AppsScriptFile) d.getFileObject();
			googleDriveId = "[AppsScript "+asObject.getType()+"]"+asObject.getId();
			googleDriveParentId = asObject.getParentId();
		}
		values.put(KEY_GOOGLE_DRIVE_ID, googleDriveId);
		values.put(KEY_GOOGLE_DRIVE_PARENT_ID, googleDriveParentId);

		if (isNew) {
			db.insert(TABLE_DOCUMENTS, null, values);
		} else {
			db.update(TABLE_DOCUMENTS, values, KEY_ID + " = ?", new String[]{d.getUUID()});
		}

		String uuid = d.getUUID();

		try {
			String textCache = d.getText();
			OutputStreamWriter textOutputStreamWriter;
			textOutputStreamWriter = new OutputStreamWriter(
					getContext().openFileOutput(uuid+".cache", Context.MODE_PRIVATE)
			);
			textOutputStreamWriter.write(textCache);
			textOutputStreamWriter.close();
		} catch (IOException e) {
			Log.e(TAG, "Error when caching the text of the document with UUID "+uuid+":\n" + e.getMessage());
		}

		try {
			String undoCache = encodeUndoStack(d.getUndoStack());
			OutputStreamWriter undoOutputStreamWriter;
			undoOutputStreamWriter = new OutputStreamWriter(
					getContext().openFileOutput(uuid+"-undo.cache", Context.MODE_PRIVATE));
			undoOutputStreamWriter.write(undoCache);
			undoOutputStreamWriter.close();
		} catch (IOException e) {
			Log.e(TAG, "Error when caching the undo stack of the document with UUID "+uuid+":\n" + e.getMessage());
		}

		try {
			String redoCache = encodeUndoStack(d.getRedoStack());
			OutputStreamWriter redoOutputStreamWriter;
			redoOutputStreamWriter = new OutputStreamWriter(
					getContext().openFileOutput(uuid+"-redo.cache", Context.MODE_PRIVATE));
			redoOutputStreamWriter.write(redoCache);
			redoOutputStreamWriter.close();
		} catch (IOException e) {
			Log.e(TAG, "Error when caching the redo stack of the document with UUID "+uuid+":\n" + e.getMessage());
		}

	}

	/**
	 * Creates cache files for a document if these do not already exist
	 * @param d The document to create the cache files for
	 */
	private void createCacheFilesIfNecessary(Document d) {
		String uuid = d.getUUID();
		File textCacheFile = new File(Directories.DIRECTORY_DATA + File.separator + uuid + ".cache");
		File undoCacheFile = new File(Directories.DIRECTORY_DATA + File.separator + uuid + "-undo.cache");
		File redoCacheFile = new File(Directories.DIRECTORY_DATA + File.separator + uuid + "-redo.cache");

		if (!textCacheFile.exists()) {
			try {
				textCacheFile.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "Failed to create text cache file for document with UUID "+uuid+":\n"+e.getMessage());
			}
		}
		if (!undoCacheFile.exists()) {
			try {
				undoCacheFile.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "Failed to create undo cache file for document with UUID "+uuid+":\n"+e.getMessage());
			}
		}
		if (!redoCacheFile.exists()) {
			try {
				redoCacheFile.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "Failed to create redo cache file for document with UUID "+uuid+":\n"+e.getMessage());
			}
		}
	}

	/**
	 * Prepare the cache database by creating the table
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_LOCATIONS_TABLE = "CREATE TABLE " + TABLE_DOCUMENTS + "("
				+ KEY_ID + " TEXT PRIMARY KEY, "
				+ KEY_FILENAME + " TEXT, "
				+ KEY_FILEPATH + " TEXT, "
				+ KEY_ENCODING + " TEXT, "
				+ KEY_HAS_BOM + " TEXT, "
				+ KEY_LINEBREAKS + " INTEGER, "
				+ KEY_LANGUAGE + " TEXT, "
				+ KEY_SEL_START + " INTEGER, "
				+ KEY_SEL_END + " INTEGER, "
				+ KEY_SCROLL_X + " INTEGER, "
				+ KEY_SCROLL_Y + " INTEGER, "
				+ KEY_BOOKMARKS + " TEXT, "
				+ KEY_FILESYSTEM + " INTEGER, "
				+ KEY_SAVED + " TEXT, "
				+ KEY_FROZEN + " TEXT, "
				+ KEY_DISPLAYED + " TEXT, "
				+ KEY_LAST_MODIFIED + " REAL, "
				+ KEY_SERVER_ID + " TEXT, "
				+ KEY_BASE_URL + " TEXT, "
				+ KEY_GOOGLE_DRIVE_ID + " TEXT, "
				+ KEY_GOOGLE_DRIVE_PARENT_ID + " TEXT)";
		db.execSQL(CREATE_LOCATIONS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS "+TABLE_DOCUMENTS);
		onCreate(db);
	}

	/**
	 * Takes in a string containing the bookmarked line numbers
	 * and sets those lines to bookmarked. Line numbers should
	 * be in the form 6|7|8|2, i.e. separated by |
	 * @param d The document
	 * @param bookmarks The bookmarks string
	 */
	private void decodeBookmarks(Document d, String bookmarks) {
		String[] lineNumbers = bookmarks.split("\\|");
		for (int i = 0; i < lineNumbers.length; i++) {
			try {
				int lineNumber = Integer.parseInt(lineNumbers[i]);
                if (d.getIsLoaded()) {
                    d.getLinesCollection().getLine(lineNumber).setIsBookmarked(true);
                } else {
                    d.setLineBookmarkedBeforeLoaded(lineNumber);
                }
			} catch (Exception e) {

			}
		}
	}

	private String encodeBookmarks(Document d) {
		LinesCollection lines = d.getLinesCollection();
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < lines.getLineCount(); i++) {
			LineObject line = lines.getLine(i);
			if (line.getIsBookmarked()) {
				if (value.length() > 0) {
					value.append('|');
				}
				value.append(i);
			}
		}
		return value.toString();
	}

	private String encodeUndoStack(UndoStack undoStack) {
		StringBuilder cache = new StringBuilder();
		String delim = "\u0005";
		for (int i = undoStack.count()-1; i >= 0; i--) {
			UndoStack.TextChange c = undoStack.getItemAt(i);
			cache.append(c.oldText);
			cache.append(delim);
			cache.append(c.newText);
			cache.append(delim);
			cache.append(c.start);
			cache.append(delim);
		}
		if (cache.length() > 0) {
			cache.deleteCharAt(cache.length()-1);
		}
		return cache.toString();
	}

	public void loadDocument(Document document) throws QuodaCacheException {

		try {
			boolean saved = document.getIsSaved();
			document = readTextCache(document);
			document = getUndoStack(document);
			document = getRedoStack(document);
			document.setIsSaved(saved);
		} catch (Exception e) {
			Log.e("CacheHandler.loadDocument(Document)", "Error loading document with UUID "+document.getUUID()+":" + e.getMessage());
		} finally {
			document.setIsLoaded(true);
		}

	}

	private Document getUndoStack(Document d) throws QuodaCacheException {
		if (d != null) {
			String filename = d.getUUID()+"-undo.cache";
			File file = new File(Directories.DIRECTORY_DATA.getAbsolutePath()+File.separator+filename);
			if (file.exists()) {
				UndoStack undoStack = readUndoStackCache(filename);
				d.setUndoStack(undoStack);
			} else {
				throw new QuodaCacheException("Undo cache file does not exist");
			}
		}
		return d;
	}

	private Document getRedoStack(Document d) throws QuodaCacheException {
		if (d != null) {

			String filename = d.getUUID()+"-redo.cache";
			File file = new File(Directories.DIRECTORY_DATA.getAbsolutePath()+File.separator+filename);
			if (file.exists()) {
				UndoStack redoStack = readUndoStackCache(filename);

				d.setRedoStack(redoStack);

			} else {
				throw new QuodaCacheException("Redo cache file does not exist");
			}

		}
		return d;
	}

	private Document readTextCache(Document d) throws QuodaCacheException {
		InputStream inputStream;
		try {
			inputStream = QuodaApplication.getContext().openFileInput(d.getUUID()+".cache");
		} catch (FileNotFoundException e) {
			throw new QuodaCacheException("The desired file was not found");
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		StringBuilder builder = new StringBuilder();
		LinesCollection lineStarts = new LinesCollection();
        int index = 0, i;
		try {
			char[] buffer = new char[8192];
			while ((i = br.read(buffer)) != -1) {
				builder.append(buffer, 0, i);
			}
			// Line starts follow the '\n' positions, so the text comes back exactly as cached
			lineStarts.add(0, 0);
			for (i = 0; i < builder.length(); i++) {
				if (builder.charAt(i) == '\n') {
					lineStarts.add(++index, i + 1);
				}
			}
		} catch (IOException e) {
            throw new QuodaCacheException("An IO error occurred as the document's text was being read");
		}

		Editable text = editable(builder.toString());
		try {
			br.close();
			inputStream.close();
		} catch (IOException e) {
			// Ignore
		}
		d.setLineStartsList(lineStarts);
		d.setText(text, Document.FLAG_SET_TEXT_DONT_SHIFT_LINES);
		return d;
	}

	private UndoStack readUndoStackCache(String filename) {
		InputStream undoInputStream;
		try {
			undoInputStream = QuodaApplication.getContext().openFileInput(filename);
		} catch (FileNotFoundException e) {
			return new UndoStack();
		}

		BufferedReader br = new BufferedReader(new InputStreamReader(undoInputStream));
		StringBuilder builder = new StringBuilder();
		try {
			String line;
			while ((line = br.readLine()) != null) {
				builder.append(line).append('\n');
			}
		} catch (IOException e) {
			return new UndoStack();
		}
		String line = builder.toString();
		try {
			br.close();
			undoInputStream.close();
		} catch (IOException e) {
			// Ignore
		}

		return decodeUndoStack(line);
	}

	private UndoStack decodeUndoStack(String line) {
		UndoStack undoStack = new UndoStack();
		if (line != null && line.length() != 0) {
			String delim = "\u0005";
			String[] parts = line.split(delim);
			if (parts[parts.length-1].endsWith("\n")) {
				String lastPart = parts[parts.length - 1];
				parts[parts.length - 1] = lastPart.substring(0, lastPart.length() - 1);
			}
			for (int i = parts.length-3; i >= 0; i-=3) {

				UndoStack.TextChange change = new UndoStack.TextChange();
				change.oldText = parts[i];
				change.newText = parts[i+1];
				change.start = Integer.parseInt(parts[i+2]);

				undoStack.push(change);
			}
		}
		return undoStack;
	}

	private Editable editable(CharSequence string) {
		return Editable.Factory.getInstance().newEditable(string);
	}

	public ArrayList<Document> getUnloadedDocuments() {
		ArrayList<Document> documentsList = new ArrayList<>();
		String selectQuery = "SELECT * FROM " + TABLE_DOCUMENTS;

		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				Document document = new Document();
				document.setIsLoaded(false);
				try {
					document.setUUID(cursor.getString(0));
					String fileName = cursor.getString(1);
					String filePath = cursor.getString(2);
					document.setEncoding(cursor.getString(3));
					document.setHasBOM(Boolean.parseBoolean(cursor.getString(4)));
					document.setLineDelimStyle(cursor.getInt(5));
					String languageName = cursor.getString(6);
					document.setLanguage(LanguagesManager.getInstance().getLanguage(languageName));
					document.setSelectionStart(cursor.getInt(7));
					document.setSelectionEnd(cursor.getInt(8));
					document.setScrollX(cursor.getInt(9));
					document.setScrollY(cursor.getInt(10));
					decodeBookmarks(document, cursor.getString(11));
					int filesystemInt = cursor.getInt(12);
					boolean isSaved = cursor.getString(13).equals("1");
					document.setFrozen(Boolean.parseBoolean(cursor.getString(14)));
					document.setIsDisplayed(Boolean.parseBoolean(cursor.getString(15)));
					document.setLastModified(cursor.getLong(16));
					String serverId = cursor.getString(17);
					document.setBaseURL(cursor.getString(18));
					String googleDriveId = cursor.getString(19);
					String googleDriveParentId = cursor.getString(20);

					FileObject fileObject;
					if (filesystemInt == FileSystems.GOOGLE_DRIVE) {
						if (googleDriveId.startsWith("[AppsScript html]") || googleDriveId.startsWith("[AppsScript server_js]")) {
							if (googleDriveId.startsWith("[AppsScript html]")) {
								googleDriveId = googleDriveId.replaceAll("\\[AppsScript html\\]", "");
								fileObject = new GoogleDrive.AppsScriptFile(googleDriveId, googleDriveParentId, "html");
							} else {
								googleDriveId = googleDriveId.replaceAll("\\[AppsScript server_js\\]", "");
								fileObject = new GoogleDrive.AppsScriptFile(googleDriveId, googleDriveParentId, "server_js");
							}
						} else {
							fileObject = new GoogleDrive.GoogleDriveFile(false, googleDriveId, googleDriveParentId);
						}
					} else {
						if (filesystemInt == FileSystems.DROPBOX) {
							serverId = "dropbox";
						} else if (filesystemInt == FileSystems.LOCAL) {
							serverId = "local";
						}
						fileObject = new FileObject(false, serverId);
					}
					fileObject.setName(fileName);
					fileObject.setFilepath(filePath);
					document.setFileObject(fileObject);
					document.setIsSaved(isSaved);
					documentsList.add(document);
				} catch (Exception e) {
					Log.e(TAG, "Failed to load cache for document with UUID "+document.getUUID()+" from the database:\n" + e.getMessage());
				}
			} while (cursor.moveToNext());
		} else {
			// database is empty
			Log.d(TAG, "Database was empty");
		}

		return documentsList;
	}

	public void deleteDocument(Document d) {
		addCommandToQueue(new CacheCommand(CacheCommand.COMMAND_DELETE_DOCUMENT, d));
	}

	private void performDeleteDocument(Document d) {
		if (d != null) {
			deleteDocument(d.getUUID());
		}
	}

	private void deleteDocument(String uuid) {
		if (uuid != null && uuid.length() > 0) {
			// Delete from the database
			try {
				SQLiteDatabase db = getWritableDatabase();
				db.delete(TABLE_DOCUMENTS, KEY_ID + " =?", new String[] { uuid });
				db.close();
			} catch (Exception e) {
				Log.e(TAG, "Failed to delete cache for document with UUID "+uuid+" from the database:\n"+e.getMessage());
			}

			// Delete the entry from the file storage
			File textCache = new File(Directories.DIRECTORY_DATA + File.separator + uuid + ".cache");
			boolean deleted = textCache.delete();
			if (!deleted) {
				Log.e(TAG, "Failed to delete text cache for document with UUID "+uuid);
			} else {
				Log.d(TAG, "Successfully deleted text cache for document with UUID "+uuid);
			}

			File undoCache = new File(Directories.DIRECTORY_DATA + File.separator + uuid + "-undo.cache");
			deleted = undoCache.delete();
			if (!deleted) {
				Log.e(TAG, "Failed to delete undo cache for document with UUID "+uuid);
			} else {
				Log.d(TAG, "Successfully deleted undo cache for document with UUID "+uuid);
			}

			File redoCache = new File(Directories.DIRECTORY_DATA + File.separator + uuid + "-redo.cache");
			deleted = redoCache.delete();
			if (!deleted) {
				Log.e(TAG, "Failed to delete redo cache for document with UUID "+uuid);
			} else {
				Log.d(TAG, "Successfully deleted redo cache for document with UUID "+uuid);
			}

			Log.d(TAG, "Deleted cache for document with UUID "+uuid);
		}
	}

	private static Context getContext() {
		return QuodaApplication.getContext();
	}

}
