/*
 * Connects the app's cloud filesystem layer to the Dropbox API. retrieveData reads the stored
 * access token and link flag from a private SharedPreferences file named by DROPBOX_UUID, and load
 * builds the shared static API session from them; every listing, opening, saving and creating call
 * then goes through that session. A DropboxUnlinkedException from any remote call becomes an
 * AuthNeededException, and other DropboxExceptions mostly become FilesystemExceptions. Opening and
 * saving pass through temporary files in the data directory, so the local filesystem does the
 * document reading, writing and encoding. authorise starts the Dropbox sign-in, and the returned
 * handler completes it on resume and stores the tokens through saveSession, which sends the
 * account-added event.
 */
package com.raldetra.quoda.filesystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.raldetra.quoda.DataController;
import com.raldetra.quoda.Directories;
import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.document.Document;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class Dropbox extends CloudService
{	
	/**
	 * Used both as this service's uuid and as the name of the SharedPreferences file holding the
	 * token, the link flag and the last-visited paths.
	 */
	public static final String DROPBOX_UUID = "dropbox";
	
	/**
	 * These fields are static, so every instance shares one session; each constructor call reloads
	 * them, and the most recent load replaces mAPI for all instances.
	 */
	private static AccessTokenPair mAccessKeyPair;
	/**
	 * Set from the stored "session_exists" flag; accountLinked reports it, and load applies the
	 * stored token only when it is true.
	 */
	private static boolean mSessionExists = false;
	private static AppKeyPair mAppKeyPair;	
	private static DropboxAPI<AndroidAuthSession> mAPI;

	public Dropbox()
	{
		super(DROPBOX_UUID);
		
		load();
	}
	
	public void load()
	{
		retrieveData();
		
		// The session starts without a user token; the token is attached below only if one was
		// stored.
		AndroidAuthSession session = new AndroidAuthSession(mAppKeyPair, Session.AccessType.DROPBOX);
		
		// When nothing has been saved, retrieveData builds the token pair from empty default
		// strings, so the flag decides whether that pair is applied.
		if(mSessionExists)
		{
			session.setAccessTokenPair(mAccessKeyPair);
		}
		
		mAPI = new DropboxAPI<AndroidAuthSession>(session);
	}
	
	private void retrieveData()
	{
		SharedPreferences dropboxPrefs = QuodaApplication.getContext().getSharedPreferences(DROPBOX_UUID, Context.MODE_PRIVATE);
	    
	    String accessSecret = dropboxPrefs.getString("session_secret", "");
	    String accessKey = dropboxPrefs.getString("session_key", "");
	    
	    mAccessKeyPair = new AccessTokenPair(accessKey, accessSecret);
	    mSessionExists = dropboxPrefs.getBoolean("session_exists", false);
	    // These app credentials identify the app to Dropbox, separately from the per-user access
	    // token read above.
	    mAppKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
	}
	
	public void saveSession(String key, String secret)
	{
		SharedPreferences dropboxPrefs = QuodaApplication.getContext().getSharedPreferences(DROPBOX_UUID, Context.MODE_PRIVATE);
	    SharedPreferences.Editor dropboxEditor = dropboxPrefs.edit();
	    
	    dropboxEditor.putString("session_key", key);
	    dropboxEditor.putString("session_secret", secret);
	    dropboxEditor.putBoolean("session_exists", true);
	    
	    // commit writes synchronously, so the keys are stored before the in-memory session and the
	    // event are updated.
	    dropboxEditor.commit();
	    
	    mAccessKeyPair = new AccessTokenPair(key, secret);
	    // The token is set on the existing session, so mAPI does not have to be rebuilt.
	    mAPI.getSession().setAccessTokenPair(mAccessKeyPair);
	    
	    mSessionExists = true;
	    
	    DataController.getInstance().sendEvent(DataController.EVENT_DROPBOX_ACCOUNT_ADDED);
	}
	
	public boolean accountLinked()
	{
		return mSessionExists;
	}
	
	public void deleteAccount()
	{
		SharedPreferences dropboxPrefs = QuodaApplication.getContext().getSharedPreferences(DROPBOX_UUID, Context.MODE_PRIVATE);
	    // clear removes every key in this preferences file, including the last-visited paths
	    // written by setLastVisitedLocation, not only the token.
	    dropboxPrefs.edit().clear().commit();

		mAccessKeyPair = new AccessTokenPair("", "");
		// The replacement session has no token, so later remote calls raise
		// DropboxUnlinkedException, which surfaces as AuthNeededException.
		AndroidAuthSession session = new AndroidAuthSession(mAppKeyPair, Session.AccessType.DROPBOX);
		mAPI = new DropboxAPI<AndroidAuthSession>(session);
		
		mSessionExists = false;
		
		DataController.getInstance().sendEvent(DataController.EVENT_DROPBOX_ACCOUNT_DELETED);
	}

	public String getDisplayName()
	{
		return "Dropbox";
	}

	/**
	 * Derives the parent with java.io.File path arithmetic, e.g. "/Notes/Drafts" gives "/Notes"
	 * named "Notes"; returns null when the folder has no parent.
	 */
	public FileObject getParentFolder(FileObject folderObject)
	{
		FileObject parentFolderObject = null;
		if(folderObject.hasParent())
		{
			String thisPart = folderObject.getFilepath();
			File thisDir = new File(thisPart);
			File parentDir = thisDir.getParentFile();
			String parentPart = parentDir.getAbsolutePath();
			
			parentFolderObject = new FileObject(true, getUuid());
			parentFolderObject.setFilepath(parentPart);
			parentFolderObject.setName(parentDir.getName());			
		}

		return parentFolderObject;
	}

	public ArrayList<FileObject> listFolder(FileObject folderObject) throws FilesystemException, AuthNeededException
	{		
		DropboxAPI.Entry entries = null;
		
		try
		{		
			// Passing true for list asks Dropbox for the folder's children in entries.contents.
			entries = mAPI.metadata(folderObject.getFilepath(), 0, null, true, null);
		}
		catch(DropboxUnlinkedException dUEx)
		{
			throw new AuthNeededException(this);
		}
		catch(DropboxException dEx)
		{
			throw new FilesystemException("Unable to list Dropbox folder due to DropboxException with message: " + dEx.getMessage(), "Unable to list folder");
		}
		
		// A path that names a file, or a response without children, is reported as
		// FolderNotFoundException.
		if(!entries.isDir || entries.contents == null)
		{
			throw new FolderNotFoundException("Unable to list Dropbox folder due to FileNotFoundException", "Folder " + folderObject.getFilepath() + " does not exist");
		}
		
		ArrayList<FileObject> files = new ArrayList<FileObject>();
		
		// Null entries are skipped; only file entries get a size (e.bytes), while folders keep the
		// default.
		for(DropboxAPI.Entry e : entries.contents)
		{
			if(e != null)
			{
				String filepath = e.path;

				if(e.isDir)
				{
					FileObject dropboxFileObject = new FileObject(true, getUuid());
	            	dropboxFileObject.setFilepath(filepath);
					dropboxFileObject.setName(e.fileName());
					
					files.add(dropboxFileObject);
				}
				
				else
				{	
					FileObject dropboxFileObject = new FileObject(false, getUuid());
					dropboxFileObject.setFilepath(filepath);
					dropboxFileObject.setName(e.fileName());
					dropboxFileObject.setSize(e.bytes);
					
					files.add(dropboxFileObject);
				}
			}
        }
		
		return files;
	}
	
	public void openFile(Document document, FileObject fileObject, String encoding) throws FilesystemException, AuthNeededException
	{
		FileOutputStream outputStream = null;
		
		try
		{
			// The local copy is named after the file name alone, and any existing file there is
			// deleted first so the download starts from an empty file.
			String localLocation = Directories.DIRECTORY_DATA + "/" + fileObject.getName();
			File outputFile = new File(localLocation);
			
			if(outputFile.exists())
				outputFile.delete();
			
			outputFile.createNewFile();

			outputStream = new FileOutputStream(outputFile);
			
			// Streams the remote file's content into the local file; the null revision argument
			// requests the current version.
			mAPI.getFile(fileObject.getFilepath(), null, outputStream, null);
			
			// The local filesystem reads the downloaded copy with the requested encoding.
			LocalFilesystem myDevice = (LocalFilesystem) FilesystemsManager.getInstance().getFilesystem("local");
			
			FileObject deviceFileObject = new FileObject(false, getUuid());
			deviceFileObject.setFilepath(localLocation);
			
			myDevice.openFile(document, deviceFileObject, encoding);
			// The document is pointed back at the Dropbox FileObject, so later saves go to Dropbox
			// and not to the temporary copy.
			document.setFileObject(fileObject);
			document.setIsSaved(true);
			
			// The temporary copy is deleted once the document has been loaded.
			outputFile.delete();
		} 
		catch (DropboxUnlinkedException e)
		{
			throw new AuthNeededException(this);
		} 
		catch (FileNotFoundException nfEx)
		{
			throw new FilesystemException("Unable to open dropbox file due to FileNotFoundException with message: " + nfEx.getMessage(), "Unable to open file");
		} 
		catch (DropboxException dEx)
		{
			throw new FilesystemException("Unable to open dropbox file due to DropboxException with message: " + dEx.getMessage(), "Unable to open file");
		} 
		catch (IOException ioEx)
		{
			throw new FilesystemException("Unable to open dropbox file due to IOException with message: " + ioEx.getMessage(), "Unable to open file due to error connecting with Dropbox");
		}
		
		finally
		{
			try
			{
				if(outputStream != null)
					outputStream.close();
			}
			catch(IOException ioEx)
			{
				// Do nothing
			}
		}
	}

	public void saveFile(Document document, FileObject fileObject) throws FilesystemException, AuthNeededException
	{
		FileInputStream inputStream = null;
		
		try 
		{
			// The document is first written by the local filesystem to a fixed temporary file,
			// which is then uploaded with its byte length.
			LocalFilesystem myDevice = (LocalFilesystem) FilesystemsManager.getInstance().getFilesystem("local");
			String localTempLocation = Directories.DIRECTORY_DATA + "/upload.temp";
			FileObject tempFileObject = new FileObject(false, getUuid());
			tempFileObject.setFilepath(localTempLocation);
			tempFileObject.setName("upload.temp");
			myDevice.saveFile(document, tempFileObject);

			document.setFileObject(fileObject);
			// The document stays marked unsaved between retargeting and a successful upload, so a
			// failed upload leaves it unsaved.
			document.setIsSaved(false);

			File file = new File(localTempLocation);
			inputStream = new FileInputStream(file);
			
			// putFileOverwrite replaces any existing file at the target path.
			mAPI.putFileOverwrite(fileObject.getFilepath(), inputStream, file.length(), null);
			document.setIsSaved(true);
		} 
		catch(DropboxUnlinkedException e)
		{
			throw new AuthNeededException(this);
		} 
		catch (DropboxException dBEx)
		{
			throw new FilesystemException("Unable to upload file to Dropbox because of DropBoxException with message: " + dBEx.getMessage(), "Unable to upload to Dropbox");
		} 
		catch (FileNotFoundException fnfEx)
		{
			throw new FilesystemException("Unable to upload file toDropbox because of FileNotFoundException with message: " + fnfEx.getMessage(), "Unable to upload to Dropbox");
		}
		finally
		{
			try
			{
				if(inputStream != null)
					inputStream.close();
			}
			catch(IOException ioEx)
			{
				// Do nothing
			}
		}
	}
	
	/**
	 * Builds the target path from folder and name, e.g. "/Notes" and "a.txt" give "/Notes/a.txt",
	 * then delegates to the two-argument saveFile.
	 */
	public void saveFile(Document document, FileObject folderLocation, String filename) throws FilesystemException, AuthNeededException
	{
		FileObject dropboxFileObject = new FileObject(false, getUuid());
		dropboxFileObject.setFilepath(folderLocation.getFilepath() + "/" + filename);
		dropboxFileObject.setName(filename);				
		dropboxFileObject.setSize(folderLocation.getSize());

		saveFile(document, dropboxFileObject);
	}
	
	public void createNewFile(ArrayList<FileObject> fileList, FileObject locationFileObject, String objectName, boolean isDir) throws FilesystemException, AuthNeededException
	{
		DropboxAPI.Entry entries = null;
		
		// Create file object
		FileObject newDropboxObject = new FileObject(isDir, getUuid());
		newDropboxObject.setFilepath(locationFileObject.getFilepath() + "/" + objectName);
		newDropboxObject.setName(objectName);
		newDropboxObject.setSize(0);
			
		try
		{
			// Apart from an unlinked session, a failed lookup is ignored: the duplicate check is
			// skipped and creation is still attempted.
			entries = mAPI.metadata(locationFileObject.getFilepath(), 0, null, true, null);
		}
		catch(DropboxUnlinkedException dUEx)
		{
			throw new AuthNeededException(this);
		}
		catch(DropboxException dEx)
		{
			// Do nothing
		}
		
		if(entries != null && entries.contents != null)
		{
			for(DropboxAPI.Entry e : entries.contents)
			{
				if(e != null)
				{
					// Checking to see if we are encountering a file of the same name and type
					if(!newDropboxObject.isDir() && !e.isDir)
					{
						if(e.fileName().equalsIgnoreCase(newDropboxObject.getName()))
						{
							throw new FilesystemException("Unable to add folder as one with the same name already exists", "Unable to create folder as " + newDropboxObject.getName() + " already exists");
						}
						continue;
					}
			
					if(newDropboxObject.isDir() && e.isDir && e.fileName().equalsIgnoreCase(newDropboxObject.getName()))
					{
						throw new FilesystemException("Unable to add file as one with the same name already exists", "Unable to create file as " + newDropboxObject.getName() + " already exists");				
					}
				}
			}
		}

		// Filename okay, create file/folder
		try
		{
			if(!isDir)
			{
				// A new file is created by uploading a zero-length stream.
				InputStream inStream = new ByteArrayInputStream(new byte[0]);
				mAPI.putFile(newDropboxObject.getFilepath(), inStream, 0, "", null);
			}
			else
			{
				mAPI.createFolder(newDropboxObject.getFilepath());
			}
		}
		catch(DropboxUnlinkedException dUEx)
		{
			throw new AuthNeededException(this);
		}
		catch(DropboxException dEx)
		{
			throw new FilesystemException("Unable to create file or folder on Dropbox due to DropboxException with message: " + dEx.getMessage(), "Unable to create file or folder");
		}
		
		// The new object joins the caller's list only after the remote creation succeeded.
		fileList.add(newDropboxObject);			
	}

	public FileObject getDefaultLocation()
	{
		FileObject defaultFO = new FileObject(true, getUuid());
		// The default location is the Dropbox root, "/", with an empty name.
		defaultFO.setFilepath("/");
		defaultFO.setName("");
		
		return defaultFO;
	}
	
	public FileObject getLastVisitedLocation(String openerActivity)
	{
		SharedPreferences dropboxPrefs = QuodaApplication.getContext().getSharedPreferences(DROPBOX_UUID, Context.MODE_PRIVATE);
	    // Each opener activity has its own key, e.g. "defaultpath_" plus the activity string; "/"
	    // is returned when none is stored.
	    String pathPrefName = "defaultpath_" + openerActivity;
	    String path = dropboxPrefs.getString(pathPrefName, "/");
	    
	    FileObject fo = new FileObject(true, getUuid());
	    fo.setFilepath(path);
	    
	    return fo;
	}
	
	public void setLastVisitedLocation(FileObject currentLocation, String openerActivity)
	{
		SharedPreferences dropboxPrefs = QuodaApplication.getContext().getSharedPreferences(DROPBOX_UUID, Context.MODE_PRIVATE);
	    SharedPreferences.Editor dropboxEditor = dropboxPrefs.edit();
	    
	    String pathPrefName = "defaultpath_" + openerActivity;
	    dropboxEditor.putString(pathPrefName, currentLocation.getFilepath());
	    
	    dropboxEditor.commit();
	}
	
	public boolean requiresInternetConnection()
	{
		return true;
	}
	
	/**
	 * startAuthentication leaves the app for the Dropbox sign-in; the result is only detected when
	 * the activity resumes, through the returned handler.
	 */
	public AuthActivityHandler authorise(Activity activity, Runnable onAuthorised, Runnable onCancelled)
	{
		mAPI.getSession().startAuthentication(activity);
		
		return new DropboxAuthActivityHandler(onAuthorised, onCancelled);
	}
	
	@Override
	public String getProtocolPrefix() 
	{
		return "dropbox://";
	}

	public boolean canFilesWithSameNameExistInFolder(FileObject folder)
	{
		// Returns false, meaning names within a Dropbox folder are unique.
		return false;
	}
	
	public boolean usesFilepaths()
	{
		return true;
	}
	
	/**
	 * Inner class, so it reaches the shared session and calls saveSession on the enclosing Dropbox
	 * instance.
	 */
	public class DropboxAuthActivityHandler implements AuthActivityHandler
	{
		private Runnable mOnAuthorised;
		private Runnable mOnCancelled;
		
		public DropboxAuthActivityHandler(Runnable onAuthorised, Runnable onCancelled)
		{
			mOnAuthorised = onAuthorised;
			mOnCancelled = onCancelled;
		}
		
		/**
		 * Left empty: completion of the Dropbox flow is checked in onActivityResume, not from an
		 * activity result.
		 */
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{			
		}
		
		public void onActivityResume()
		{
			// Any resume without a successful authentication, including a return without signing
			// in, runs onCancelled.
			if (mAPI != null && mAPI.getSession().authenticationSuccessful())
			{
		        try
		        {
		            // Mandatory call to complete the auth
		            mAPI.getSession().finishAuthentication();

		            // Store it locally in our app for later use
		            AccessTokenPair tokens = mAPI.getSession().getAccessTokenPair();
		            // If finishAuthentication throws IllegalStateException the tokens are not
		            // saved, but onAuthorised still runs.
		            saveSession(tokens.key, tokens.secret);
		        }
		        catch (IllegalStateException e)
		        {
		        }
				
		        if(mOnAuthorised != null)
		        	mOnAuthorised.run();
			}
			else
			{
				if(mOnCancelled != null)
		        	mOnCancelled.run();
			}
		}		
	}
}
