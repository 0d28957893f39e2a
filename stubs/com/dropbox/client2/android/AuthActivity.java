// Stand-in for the Dropbox "client2" SDK's login screen: there is no Dropbox to sign in to, so it approves
// at once, issues a new token pair for AndroidAuthSession.finishAuthentication() and closes.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import com.dropbox.client2.session.AccessTokenPair;

import java.util.UUID;

public class AuthActivity extends Activity
{
	static AccessTokenPair sIssuedToken;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sIssuedToken = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
		finish();
	}
}
