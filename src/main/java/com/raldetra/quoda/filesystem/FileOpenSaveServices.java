/*
 * Runs open and save operations off the UI thread with AsyncTask and reports the outcome to a
 * FilesystemOperationListener. Each task looks up the Filesystem by UUID, checks for an internet
 * connection when that filesystem needs one, then calls its openFile or saveFile. Exceptions are
 * stored in fields during doInBackground and turned into listener callbacks in onPostExecute on
 * the UI thread. Successful saves also mark the document saved and re-cache it in
 * DocumentsManager.
 */
package com.raldetra.quoda.filesystem;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.raldetra.quoda.Utils;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;

public class FileOpenSaveServices
{

	/**
	 * Called on the UI thread: the start callback before the background work, then one of
	 * finished, internet unavailable, auth needed or filesystem exception.
	 */
	public interface FilesystemOperationListener
	{
		public void onOpenFileStart(Document document);
		public void onOpenFileFinished(Document document);
		public void onSaveFileStart(Document document);
		public void onSaveFileFinished(Document document);
		public void onInternetRequiredAndUnavailable();
		public void onAuthNeededException(AuthNeededException exception);
		public void onFilesystemException(FilesystemException exception);
	}
	
 	/**
 	 * Resolves the document by UUID and delegates to the Document overload.
 	 */
 	public static void openFile(String documentUuid, String encoding, FileObject location, FilesystemOperationListener listener)
 	{
 		Document document = DocumentsManager.getInstance().getDocumentById(documentUuid);
 		openFile(document, encoding, location, listener);
 	}
 	
 	/**
 	 * On API 11 and later executeOnExecutor with THREAD_POOL_EXECUTOR lets opens run in parallel,
 	 * since plain execute is serial there; older versions have only execute.
 	 */
 	@SuppressLint("NewApi")
	public static void openFile(Document document, String encoding, FileObject location, FilesystemOperationListener listener)
 	{
 		OpenFileTask task = new OpenFileTask(location.getFilesystemUuid(), document, encoding, location, listener);
 		
		if (Build.VERSION.SDK_INT >= 11)
		{
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[])null);
		} else {
			task.execute((String[])null);
		}
 	}
 	
 	private static class OpenFileTask extends AsyncTask<String, Integer, String>
 	{
		
		/**
		 * Holds the FilesystemException or AuthNeededException raised on the background thread
		 * until onPostExecute; only these two types are stored.
		 */
		private Exception mException;
		/**
		 * Set instead of an exception when a filesystem that needs the internet is used without a
		 * connection.
		 */
		private boolean mNoInternetException = false;
		private FilesystemOperationListener mListener;
		private String mUuid;
		private Document mDocument;
		private String mEncoding;
		private FileObject mLocation;
		
		public OpenFileTask(String uuid, Document document, String encoding, FileObject location, FilesystemOperationListener listener)
		{
			mUuid = uuid;
			mDocument = document;
			mEncoding = encoding;
			mLocation = location;
			mListener = listener;
		}
		
	 	@Override
	 	protected void onPreExecute()
	 	{
	 		if (mListener != null)
	 		{
	 			mListener.onOpenFileStart(mDocument);
	 		}
	 	}
	 	
		@Override
		protected String doInBackground(String... params)
		{
			Filesystem system = FilesystemsManager.getInstance().getFilesystem(mUuid);
			
			// A missing filesystem is reported as a FilesystemException rather than dereferenced.
			if (system == null)
			{
				mException = new FilesystemException("Unable to open file as Filesystem does not exist", "This file's filesystem does not exist");
			} else if (system.requiresInternetConnection() == true && !Utils.isConnectedToInternet())
			{
				mNoInternetException = true;
			} else
			{
				try
				{
					system.openFile(mDocument, mLocation, mEncoding);
				}  catch (FilesystemException e)
				{
					mException = e;
				} catch (AuthNeededException e)
				{
					mException = e;
				}
			}
			
			return null;
		}
		
	 	@Override
	 	protected void onPostExecute(String result)
	 	{	
	 		if (mListener != null)
	 		{
		 		if (mException != null)
		 		{
		 			if (mException instanceof FilesystemException)
		 			{
		 				Log.e("FileOpenSaveService", "FilesystemException when opening file: " + mException.getMessage());
		 				mListener.onFilesystemException((FilesystemException)mException);
		 			} else
		 			if (mException instanceof AuthNeededException)
		 			{
		 				mListener.onAuthNeededException((AuthNeededException)mException);
		 			}
		 		} else
		 		{
		 			if (mNoInternetException)
		 			{
		 				mListener.onInternetRequiredAndUnavailable();
		 			} else
		 			{
		 				mListener.onOpenFileFinished(mDocument);
		 			}
		 		}
	 		}
	 	}

	 	
 	}

 	public static void saveFile(String documentUuid, FilesystemOperationListener listener)
	{
		Document document = DocumentsManager.getInstance().getDocumentById(documentUuid);
		saveFile(document, listener);
	}
	
	/**
	 * Uses plain execute, so on API 11 and later saves run one at a time on AsyncTask's serial
	 * executor, unlike opens.
	 */
	public static void saveFile(Document document, FilesystemOperationListener listener)
	{
		SaveFileTask task = new SaveFileTask(document, listener);
		task.execute((String[])null);
	}

	/**
	 * Saves the document as a new file with the given name inside parent
	 */
	public static void saveFile(String documentUuid, FileObject parent, String name, FilesystemOperationListener listener)
	{
		Document document = DocumentsManager.getInstance().getDocumentById(documentUuid);
		saveFile(document, parent, name, listener);
	}
	
	/**
	 * Saves the document as a new file with the given name inside parent
	 */
	public static void saveFile(Document document, FileObject parent, String newFilename, FilesystemOperationListener listener)
	{
		SaveFileAsTask task = new SaveFileAsTask(document, parent, newFilename, listener);
		task.execute((String[])null);
	}
	
	public static class SaveFileTask extends AsyncTask<String, String, String>
	{
		
		private Exception mException;
		private boolean mNoInternetException = false;
		private FilesystemOperationListener mListener;
		private Document mDocument;
		private FileObject mDestination;
		
		/**
		 * The destination is captured from the document when the task is built, so a later change
		 * to the document's file object does not redirect this save.
		 */
		public SaveFileTask(Document document, FilesystemOperationListener listener)
		{
			mDocument = document;
			mDestination = document.getFileObject();
			mListener = listener;
		}
		
	 	@Override
	 	protected void onPreExecute()
	 	{
	 		if (mListener != null)
	 		{
	 			mListener.onSaveFileStart(mDocument);
	 		}
	 	}
	 	
		@Override
		protected String doInBackground(String... params)
		{
			Filesystem system = FilesystemsManager.getInstance().getFilesystem(mDestination.getFilesystemUuid());
			
			if (system == null)
			{
				mException = new FilesystemException("Unable to save file as Filesystem does not exist", "This file's filesystem does not exist");
			} else if (system.requiresInternetConnection() == true && !Utils.isConnectedToInternet())
			{
				mNoInternetException = true;
			} else
			{
				try
				{
					system.saveFile(mDocument, mDestination);
				}  catch (FilesystemException e)
				{
					mException = e;
				} catch (AuthNeededException e)
				{
					mException = e;
				}
			}
			
			return null;
		}
		
	 	@Override
	 	protected void onPostExecute(String result)
	 	{
	 		// Only a save with no exception and a working connection marks the document saved and
	 		// re-caches it, before the listener hears that it finished.
	 		if (mException == null && !mNoInternetException)
	 		{
	 			mDocument.setIsSaved(true);
	 			// Re-cached, so the cache matches what is now on disk.
	 			DocumentsManager.getInstance().cacheDocument(mDocument);
	 		}
	 		
	 		if (mListener != null)
	 		{
		 		if (mException != null)
		 		{
		 			if (mException instanceof FilesystemException)
		 			{
		 				Log.e("FileOpenSaveService", "FilesystemException when saving file: " + mException.getMessage());
		 				mListener.onFilesystemException((FilesystemException)mException);
		 			} else
		 			if (mException instanceof AuthNeededException)
		 			{
		 				mListener.onAuthNeededException((AuthNeededException)mException);
		 			}
		 		} else
		 		{
		 			if (mNoInternetException)
		 			{
		 				mListener.onInternetRequiredAndUnavailable();
		 			} else
		 			{
		 				mListener.onSaveFileFinished(mDocument);
		 			}
		 		}
		 	}
	 	}

	 	
 	}
	
	public static class SaveFileAsTask extends AsyncTask<String, String, String>
	{
		
		private Exception mException;
		private boolean mNoInternetException = false;
		private FilesystemOperationListener mListener;
		private Document mDocument;
		private FileObject mParent;
		private String mName;
		
		/**
		 * Saves under a new name inside parent; the filesystem comes from parent's UUID, and that
		 * filesystem's three-argument saveFile builds the destination.
		 */
		public SaveFileAsTask(Document document, FileObject parent, String name, FilesystemOperationListener listener)
		{
			mDocument = document;
			mParent = parent;
			mListener = listener;
			mName = name;
		}
		
	 	@Override
	 	protected void onPreExecute()
	 	{
	 		if (mListener != null)
	 		{
	 			mListener.onSaveFileStart(mDocument);
	 		}
	 	}
	 	
		@Override
		protected String doInBackground(String... params)
		{
			Filesystem system = FilesystemsManager.getInstance().getFilesystem(mParent.getFilesystemUuid());
			
			if (system == null)
			{
				mException = new FilesystemException("Unable to save file as Filesystem does not exist", "This file's filesystem does not exist");
			} else if (system.requiresInternetConnection() == true && !Utils.isConnectedToInternet())
			{
				mNoInternetException = true;
			} else			
			{
				try
				{
					system.saveFile(mDocument, mParent, mName);
				}  catch (FilesystemException e)
				{
					mException = e;
				} catch (AuthNeededException e)
				{
					mException = e;
				}
			}
			
			return null;
		}
		
	 	@Override
	 	protected void onPostExecute(String result)
	 	{
	 		// Same success handling as SaveFileTask: the document is marked saved and re-cached
	 		// before the listener is told.
	 		if (mException == null && !mNoInternetException)
	 		{
	 			mDocument.setIsSaved(true);
	 			// Re-cached, so the cache matches what is now on disk.
	 			DocumentsManager.getInstance().cacheDocument(mDocument);
	 		}
	 		
	 		if (mListener != null)
	 		{
		 		if (mException != null)
		 		{
		 			if (mException instanceof FilesystemException)
		 			{
		 				mListener.onFilesystemException((FilesystemException)mException);
		 			} else
		 			if (mException instanceof AuthNeededException)
		 			{
		 				mListener.onAuthNeededException((AuthNeededException)mException);
		 			}
		 		} else
		 		{
		 			if (mNoInternetException)
		 			{
		 				mListener.onInternetRequiredAndUnavailable();
		 			} else
		 			{
		 				mListener.onSaveFileFinished(mDocument);
		 			}
		 		}
		 	}
	 	}

	 	
 	}
}
