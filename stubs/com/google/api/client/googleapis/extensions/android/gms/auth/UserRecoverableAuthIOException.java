// Stand-in for Google Play Services auth (google-api-client-android, not resolvable here): a sign-in
// problem the user can fix on the screen its intent starts.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

import java.io.IOException;

public class UserRecoverableAuthIOException extends IOException
{
	private final Intent mIntent;

	public UserRecoverableAuthIOException(String message, Intent intent)
	{
		super(message);
		mIntent = intent;
	}

	public Intent getIntent()
	{
		return mIntent;
	}
}
