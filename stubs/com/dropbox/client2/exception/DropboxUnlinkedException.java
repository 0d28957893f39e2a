// Stand-in for the Dropbox "client2" SDK: thrown by every DropboxAPI call while the session holds no access token.
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException
{
	public DropboxUnlinkedException()
	{
		super("No access token: the Dropbox account is not linked");
	}
}
