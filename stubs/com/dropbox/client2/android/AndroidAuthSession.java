// Stand-in for the Dropbox "client2" SDK: the session holding the access token. startAuthentication starts
// the stand-in AuthActivity, which approves at once; back in the app, authenticationSuccessful() and
// finishAuthentication() hand over the token it issued.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

public class AndroidAuthSession implements Session
{
	private AccessTokenPair mAccessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair, Session.AccessType accessType)
	{
	}

	public void setAccessTokenPair(AccessTokenPair accessTokenPair)
	{
		mAccessTokenPair = accessTokenPair;
	}

	public AccessTokenPair getAccessTokenPair()
	{
		return mAccessTokenPair;
	}

	public void startAuthentication(Context context)
	{
		AuthActivity.sIssuedToken = null;
		Intent intent = new Intent(context, AuthActivity.class);
		if(!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public boolean authenticationSuccessful()
	{
		return AuthActivity.sIssuedToken != null;
	}

	public void finishAuthentication() throws IllegalStateException
	{
		if(AuthActivity.sIssuedToken == null)
			throw new IllegalStateException("Authentication was not completed");
		mAccessTokenPair = AuthActivity.sIssuedToken;
		AuthActivity.sIssuedToken = null;
	}
}
