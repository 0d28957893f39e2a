package com.raldetra.quoda;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A class used to override the default handling of links clicks
 * and redirect to shouldOverrideUrlLoading
 */
public class QuodaWebViewClient extends WebViewClient {

	/**
	 * Return 'true' to use the current WebView instead of
	 * returning to the default web system
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url){
		// Links stay in this WebView. Returning true keeps the default handling from taking the
		// URL.
		view.loadUrl(url);
		return true;
	}
}
