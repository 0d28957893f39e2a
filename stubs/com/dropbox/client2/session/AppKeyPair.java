// Stand-in for the Dropbox "client2" SDK: the app's key and secret (kept, not checked).
package com.dropbox.client2.session;

public class AppKeyPair
{
	public final String key;
	public final String secret;

	public AppKeyPair(String key, String secret)
	{
		this.key = key;
		this.secret = secret;
	}
}
