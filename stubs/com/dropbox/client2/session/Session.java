// Stand-in for the Dropbox "client2" SDK: a session, which DropboxAPI asks for its access token.
package com.dropbox.client2.session;

public interface Session
{
	enum AccessType { DROPBOX }

	AccessTokenPair getAccessTokenPair();
}
