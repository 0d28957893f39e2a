/*
 * A subtype of FilesystemException that LocalFilesystem.listFolder throws when the folder path
 * does not exist.
 */
package com.raldetra.quoda.filesystem;

public class FolderNotFoundException extends FilesystemException {

	private static final long serialVersionUID = -2056070500210786959L;

	public FolderNotFoundException(String message, String userMessage) {
		super(message, userMessage);
	}

}
