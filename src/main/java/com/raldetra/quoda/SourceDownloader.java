/*
 * Fetches the content at a user-supplied web address into a local HTML file and opens it as a new
 * document. The public overloads funnel into the three-argument form, which checks connectivity
 * and normalizes the address on the calling thread before starting a background task. The task
 * shows a progress dialog and downloads on a worker thread, recording an error title and message
 * in its fields on failure. Back on the main thread it either shows those in a dialog or opens the
 * saved file, sets its base address and hands it to the documents manager.
 */
package com.raldetra.quoda;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.filesystem.AuthNeededException;
import com.raldetra.quoda.filesystem.FileObject;
import com.raldetra.quoda.filesystem.FileOpenSaveServices;
import com.raldetra.quoda.filesystem.FilesystemException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SourceDownloader {

	public void downloadSource(final String urlRaw)
	{
		// Headless call: no dialogs, toasts or progress are shown for any outcome.
		downloadSource(urlRaw, false, null);
	}

	public void downloadSource(final String urlRaw, Context context)
	{
		// UI is shown only when a context is supplied, so a null context behaves like the
		// one-argument form.
		downloadSource(urlRaw, context != null, context);
	}

	public void downloadSource(final String urlRaw, boolean showUI, Context context)
	{
		// A request for UI without a context is downgraded to headless, so each later UI step can
		// rely on a non-null context whenever showUI is true.
		showUI = showUI && context != null;
		// first check that internet is available
		if (!Utils.isConnectedToInternet())
		{
			// internet is not available: alert the user that the download cannot take place
			if (!showUI) return;
			AlertDialog.Builder d = new AlertDialog.Builder(context);
			d.setTitle("No Internet");
			d.setMessage("Unable to download source due to no internet connection: make sure you are connected to WiFi or have mobile signal and that your device is not in aeroplane mode");
			d.setNeutralButton("Dismiss", null);
			d.show();
			return;
		}

		// check that the URL is valid
		URL url = normalizeURL(urlRaw);
		// An invalid URL is reported with a toast when UI is shown, and no task is started.
		if (url == null)
		{
			if (showUI) Toast.makeText(context, "Invalid URL", Toast.LENGTH_LONG).show();
			return;
		}

		// execute the download
		new DownloadFileTask(url, showUI ? context : null).execute();
	}

	@SuppressWarnings("deprecation")
	public static URL normalizeURL(final String urlRaw)
	{
		if (urlRaw == null || urlRaw.length() == 0) return null;

		// fix missing protocol
		String urlWithProtocol;
		// The length guards keep substring from throwing on inputs shorter than the prefix being
		// compared.
		if ( !(urlRaw.length() >= 7 && urlRaw.substring(0, 7).equalsIgnoreCase("http://")) &&
			 !(urlRaw.length() >= 8 && urlRaw.substring(0, 8).equalsIgnoreCase("https://")))
		{
			urlWithProtocol = "http://" + urlRaw;
		}
		else
		{
			urlWithProtocol = urlRaw;
		}

		// check if valid
		URL url;
		try {
			url = new URL(urlWithProtocol);
		} catch (MalformedURLException e) {
			url = null;
		}

		return url;
	}


	//--------------------------------------------------------------------------
	// Private Classes
	//--------------------------------------------------------------------------

	//==========================================================================
	// BACKGROUND THREAD TO DOWNLOAD FILE
	//==========================================================================

	private class DownloadFileTask extends AsyncTask<String, String, String> {

		//----------------------------------------------------------------------
		// Instance Variables
		//----------------------------------------------------------------------

		URL mUrl;
		/**
		 * Null when the task runs without UI; every dialog step checks this field rather than a
		 * flag.
		 */
		Context mContext;
		ProgressDialog mDownloadDialog;
		/**
		 * Written by doInBackground on failure and read in onPostExecute after the background work
		 * completes.
		 */
		String mErrorTitle = null;
		String mErrorMessage = null;
		DocumentsManager mDocumentsManager;



		//----------------------------------------------------------------------
		// Constructors
		//----------------------------------------------------------------------

		public DownloadFileTask(URL url, Context context) {
			// Without a context the task runs with no progress dialog and no error dialogs, as
			// both are built from it.
			if (url == null) throw new IllegalArgumentException("Cannot accept URL as null");
			mUrl = url;
			mContext = context;
			// Fetched at construction, on the thread that creates the task, and used later by the
			// open callback.
			mDocumentsManager = (DocumentsManager)DataController.getInstance().getDataManager(DocumentsManager.class);
		}


		//----------------------------------------------------------------------
		// Override Methods
		//----------------------------------------------------------------------

		@Override
        protected void onPreExecute() {
			if (mContext == null) return;
			// Create modal dialog
			mDownloadDialog = new ProgressDialog(mContext);
			mDownloadDialog.setTitle("Downloading URL Source");
			mDownloadDialog.setMessage("Please Wait...");
			mDownloadDialog.setIndeterminate(true);
			// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
			mDownloadDialog.setCancelable(false);

			// Show it
			mDownloadDialog.show();
        }

		@Override
		protected String doInBackground(String... args) {
			String localTempFile = null;

			try {
				// determine protocol
				String protocol = mUrl.getProtocol();
				HttpURLConnection urlConnection = null;
				if (protocol.equals("http"))
				{
					urlConnection = (HttpURLConnection)mUrl.openConnection();
				}
				else if (protocol.equals("https"))
				{
					urlConnection = (HttpsURLConnection)mUrl.openConnection();
				}
				else
				{
					mErrorTitle = "Invalid protocol";
					mErrorMessage = "URL is invalid because the protocol is not specified or is invalid";
					return null;
				}

				// Sets a 20000 ms limit on connecting only; no read timeout is set here.
				urlConnection.setConnectTimeout(20000);
				urlConnection.connect();

				// check the response
				int responseCode = urlConnection.getResponseCode();
				// Only 200 lets the download proceed. Any other status that reaches here fails
				// with a matching title, for example 503 gives "Error 503" through the default
				// branch.
				switch (responseCode)
				{
					case HttpURLConnection.HTTP_OK:
						break;
					case HttpURLConnection.HTTP_FORBIDDEN:
						mErrorTitle = "Error 403";
						mErrorMessage = "Could not download source because the server returned with Error 403: The requested file is forbidden from being downloaded.";
						return null;
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						mErrorTitle = "Error 401";
						mErrorMessage = "Could not download source because the server returned with Error 401: You are unauthorised to view the requested file.";
						return null;
					case HttpURLConnection.HTTP_INTERNAL_ERROR:
						mErrorTitle = "Error 500";
						mErrorMessage = "Could not download source because the server returned with Error 500: Internal server error.";
						return null;
					case HttpURLConnection.HTTP_NOT_FOUND:
						mErrorTitle = "Error 404";
						mErrorMessage = "Could not download source because the server returned with Error 404: The requested file was not found.";
						return null;
					case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
						mErrorTitle = "Error 408";
						mErrorMessage = "Could not download source because the client returned with Error 408: Connection timed out by client.";
						return null;
					case HttpURLConnection.HTTP_BAD_REQUEST:
						mErrorTitle = "Error 400";
						mErrorMessage = "Could not download source because the server returned with Error 400: Syntax error in URL.";
						return null;
					default:
						mErrorTitle = "Error " + Integer.toString(responseCode);
						mErrorMessage = "Could not download source because the server returned with Error " + Integer.toString(responseCode);
						return null;
				}

				// download the file
				InputStream input = new BufferedInputStream(mUrl.openStream());
				// Uses a fixed name in the data directory, so each download replaces the previous
				// temporary copy.
				localTempFile = Directories.DIRECTORY_DATA.getAbsolutePath() + "/source.html";
				File fLocalTempFile = new File(localTempFile);
				if (fLocalTempFile.exists()) fLocalTempFile.delete();
				OutputStream output = new FileOutputStream(fLocalTempFile);

				byte data[] = new byte[1024];
				int count;
				// Copies the stream in 1 KB chunks until read returns -1 at the end of the stream.
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}

				output.flush();
				output.close();
				input.close();

				// A non-null path is how onPostExecute tells success from failure.
				return fLocalTempFile.getAbsolutePath();
			} catch (Exception e) {
				// Any exception, including a timeout or an I/O failure, ends here with its message
				// appended; a null message is concatenated as the text "null".
				mErrorTitle = "Error";
				mErrorMessage = "Could not download source because " +
								"an unspecified error occurred with message: " + e.getMessage();
			}

			return null;
		}

		@Override
		protected void onPostExecute(String localTempFile) {
			// Dismissed first, on both the success and the failure paths.
			if (mDownloadDialog != null) mDownloadDialog.dismiss();
			// Null means failure. A dialog appears only if a non-empty message was recorded and a
			// context was given.
			if (localTempFile == null)
			{
				// error occurred
				if (mErrorMessage != null && mErrorMessage.length() > 0 && mContext != null)
				{
					// alert the user
					AlertDialog.Builder d = new AlertDialog.Builder(mContext);
					d.setTitle((mErrorTitle != null) ? mErrorTitle : "Error");
					d.setMessage(mErrorMessage);
					d.setPositiveButton("Dismiss", null);
					d.show();
				}
				return;
			}

			// open file
			Document doc = new Document();
			// Reads the temporary file from local storage using the preferred opening encoding.
			FileObject fileObj = new FileObject(false, "local");
			fileObj.setFilepath(localTempFile);

			FileOpenSaveServices.openFile(doc, QuodaPreferences.getInstance().getEncodingOpen(), fileObj, new FileOpenSaveServices.FilesystemOperationListener() {
				@Override
				public void onOpenFileStart(Document document) {
					// nothing interesting
				}

				@Override
				public void onSaveFileStart(Document document) {
					// nothing interesting
				}

				@Override
				public void onOpenFileFinished(Document document) {
					// set the base URL
					document.setBaseURL(mUrl.toExternalForm());

					// Replaces the file object with one named source.html and a null path, so the
					// document no longer points at the temporary file it was read from.
					FileObject fileObj = new FileObject(false, "local");
					fileObj.setName("source.html");
					fileObj.setFilepath(null);
					document.setFileObject(fileObj);

					mDocumentsManager.addAndDisplayDocument(document);
				}

				@Override
				public void onSaveFileFinished(Document document) {
					// nothing interesting
				}

				@Override
				public void onInternetRequiredAndUnavailable() {
					// internet availability is checked before the download starts
				}

				@Override
				public void onAuthNeededException(AuthNeededException e) {
				}

				@Override
				public void onFilesystemException(FilesystemException e) {
					// Headless tasks drop filesystem errors without telling the user.
					if (mContext == null) return;
					AlertDialog.Builder d = new AlertDialog.Builder(mContext);
					d.setTitle("Error Downloading Source");
					d.setMessage("Unable to download source due to an error");
					d.setNeutralButton("Dismiss", null);
					d.show();
				}
			});
		}
	}
}
