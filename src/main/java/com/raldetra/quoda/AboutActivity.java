/*
 * Loads the bundled about.html asset, fills its ${VERSION_CODE} placeholder with the app's version
 * name and its ${EULA} placeholder with the license string as HTML, then shows the result in a
 * WebView. If reading the asset or looking up the package fails, the WebView shows the exception
 * message instead.
 */
package com.raldetra.quoda;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class AboutActivity extends Activity {
	
	WebView mAboutWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_about);
	    
	    mAboutWebView = (WebView) findViewById(R.id.activity_about_webview);
	 
	    try {
	           	
	        InputStream input = getAssets().open("about.html");

	        Reader reader = new InputStreamReader(input, "UTF-8");		
	    	
	        StringBuffer fileData = new StringBuffer(50000);
	        char[] buf = new char[1024];
	        int numRead=0;
	        while((numRead=reader.read(buf)) != -1){
	        	// Only numRead chars are taken, because the last read may fill just part of the
	        	// buffer.
	        	String readData = String.valueOf(buf, 0, numRead);
	        	fileData.append(readData);
	        	buf = new char[1024];
	        }
	        reader.close();
	        
	        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
	        String version = pInfo.versionName;
	        
	    	String about = fileData.toString().replace("${VERSION_CODE}", version);
	    	
	    	String eula = getString(R.string.eula);
	    	eula = "<h3>End User License Agreement for Quoda</h3><p>"+eula+"</p><p>";
	    	// Two-character endings come first in the pattern, so "a\r\nb" gives "a<br>b" with one
	    	// break, not two.
	    	eula = eula.replaceAll("(\r\n|\n\r|\r|\n)", "<br>");
	    	eula = eula + "</p>";
	    	
	    	about = about.replace("${EULA}", eula);
	    	mAboutWebView.loadData(about, "text/html", "UTF-8");
	    } catch (IOException e) {
	        String errMessage = "An IOException Error occurred:\n"+e.getMessage();
	        mAboutWebView.loadData(errMessage, "text/html", "UTF-8");
	    } catch (PackageManager.NameNotFoundException e) {
	    	String errMessage = "A NameNotFoundException Error occurred:\n"+e.getMessage();
	        mAboutWebView.loadData(errMessage, "text/html", "UTF-8");
		}
	}
}
