/*
 * Defines the abstract storage backend. A backend lists folders, opens and saves documents,
 * creates files and remembers the last location used by each activity. Each instance is identified
 * by a UUID string that is fixed at construction. Subclasses supply the storage-specific work, and
 * most of their operations can throw FilesystemException or AuthNeededException. When one of these
 * signals that authorisation is needed, callers can use authorise() to ask the user.
 */
package com.raldetra.quoda.filesystem;

import android.app.Activity;

import com.raldetra.quoda.document.Document;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public abstract class Filesystem {
	
	private String mUuid;
	
	/**
	 * The constructors are package-private, so only classes in this package can subclass. The
	 * no-argument form generates a random UUID, while a fixed value lets
	 * FilesystemsManager.getFilesystem find the same filesystem again.
	 */
	Filesystem(String uuid) {
		this.mUuid = uuid;
	}
	
	Filesystem() {
		this(UUID.randomUUID().toString());
	}
	
	public final String getUuid() {
		return mUuid;
	}
	
	public abstract boolean usesFilepaths();
	
	/**
	 * Only filesystems that use file paths build a result; all others return null, so callers must
	 * check for it. The name is the last path segment, so "/sdcard/docs" gives "docs".
	 */
	public FileObject getDirectoryFileObjectForPath(String path) {
		FileObject object = null;
		if (usesFilepaths()) {
			object = new FileObject(true, getUuid());
			object.setFilepath(path);
			object.setName(new File(path).getName());
		}
		return object;
	}
	
	public abstract ArrayList<FileObject> listFolder(FileObject folder) throws FilesystemException, AuthNeededException;
	
	public abstract FileObject getParentFolder(FileObject object) throws FilesystemException, AuthNeededException;
	
	public abstract void openFile(Document document, FileObject fileObject, String encoding) throws FilesystemException, AuthNeededException;
	
	public abstract void saveFile(Document document, FileObject destination) throws FilesystemException, AuthNeededException;
	
	public abstract void saveFile(Document document, FileObject directory, String filename) throws FilesystemException, AuthNeededException;
	
	public abstract void createNewFile(ArrayList<FileObject> fileList, final FileObject directory, String name, boolean isDir) throws FilesystemException, AuthNeededException;
	
	public abstract FileObject getLastVisitedLocation(String activityName);
	
	public abstract void setLastVisitedLocation(FileObject location, String activityName);
	
	public abstract FileObject getDefaultLocation();
	
	public abstract String getProtocolPrefix();
	
	public abstract String getDisplayName();
	
	public abstract boolean requiresInternetConnection();
	
	public abstract boolean canFilesWithSameNameExistInFolder(FileObject directory);
	
	public abstract AuthActivityHandler authorise(Activity activity, Runnable onAuthorised, Runnable onCancelled);
}
