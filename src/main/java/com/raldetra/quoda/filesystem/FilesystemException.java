/*
 * An exception that carries two texts: a technical message passed to Exception, and a separate
 * message meant to be shown to the user.
 */
package com.raldetra.quoda.filesystem;

public class FilesystemException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public FilesystemException(String message, String userMessage) {
		super(message);
		this.mUserMessage = userMessage;
	}
	
	private String mUserMessage;
	
	public String getUserMessage() {
		return mUserMessage;
	}

}
