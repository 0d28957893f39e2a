// Stand-in for the Dropbox "client2" SDK (not served by Maven Central): any failure of a Dropbox call.
package com.dropbox.client2.exception;

public class DropboxException extends Exception
{
	public DropboxException(String message)
	{
		super(message);
	}
}
