// Stand-in for Google Play Services auth (google-api-client-android, not resolvable here; Google can't be
// reached): a plain sign-in stand-in. The account comes from the system account chooser; every request gets
// a bearer token for it, and requests meant for www.googleapis.com go to the local Drive stand-in server
// (DriveStandInServer, or the server named by the system property "drive.standin.url").
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.io.IOException;
import java.net.URL;
import java.util.Collection;

public class GoogleAccountCredential implements HttpRequestInitializer, HttpExecuteInterceptor
{
	private String mAccountName;

	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes)
	{
		return new GoogleAccountCredential();
	}

	public GoogleAccountCredential setSelectedAccountName(String accountName)
	{
		mAccountName = accountName;
		return this;
	}

	@SuppressWarnings("deprecation")
	public Intent newChooseAccountIntent()
	{
		return AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, true, null, null, null, null);
	}

	@Override
	public void initialize(HttpRequest request)
	{
		request.setInterceptor(this);
	}

	@Override
	public void intercept(HttpRequest request) throws IOException
	{
		request.getHeaders().setAuthorization("Bearer standin-" + mAccountName);
		GenericUrl url = request.getUrl();
		if("www.googleapis.com".equals(url.getHost()))
		{
			URL server = new URL(DriveStandInServer.url());
			url.setScheme(server.getProtocol());
			url.setHost(server.getHost());
			url.setPort(server.getPort());
		}
	}
}
