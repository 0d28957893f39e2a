/*
 * Connects to an FTP server through Apache Commons Net and presents it as a Server filesystem for
 * browsing folders, opening and saving documents, and creating files or folders. Each remote
 * operation starts with connectAndLogIn, which builds the shared FTPClient in mClient on demand.
 * On its normal path each operation ends with logOutAndDisconnect, which discards the client, so
 * no session is kept between operations. Downloads and uploads pass through a temporary file in
 * Directories.DIRECTORY_DATA that LocalFilesystem reads or writes, so character encoding is
 * handled by the local filesystem code. Last-visited folders are kept in the default
 * SharedPreferences per server UUID and activity.
 */
package com.raldetra.quoda.filesystem;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.raldetra.quoda.Directories;
import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.document.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FTPServer extends Server
{

	/**
	 * Null whenever no session is open; connectAndLogIn creates it, and logOutAndDisconnect, a
	 * rejected connect or login, and configuration changes set it back to null.
	 */
	private FTPClient mClient;
	
	// Lets listFolder reconnect and retry once after an IOException before giving up
	private boolean mIsFirstListAttempt = true;
	
	/**
	 * Keeps the given UUID, which getUuid returns, which tags every FileObject this server creates
	 * and which forms part of its preference keys.
	 */
	FTPServer(String uuid)
	{
		super(uuid);
	}
	
	/**
	 * Creates a server with a fresh random UUID.
	 */
	FTPServer()
	{
		this(UUID.randomUUID().toString());
	}
	
	/**
	 * Derives the parent from the path string with java.io.File, without contacting the server;
	 * for /home/docs it returns a folder with path /home and name home, and for a root or null
	 * path it returns null.
	 */
	@Override
	public FileObject getParentFolder(FileObject folder)
	{
		FileObject parent = null;
		
		if (folder.hasParent())
		{
			String folderPath = folder.getFilepath();
		
			File file = new File(folderPath);
			File parentDir = file.getParentFile();
			String parentPath = parentDir.getAbsolutePath();
			
			// Marked as a folder and tagged with this server's UUID so later calls on it route
			// back to this server.
			parent = new FileObject(true, getUuid());
			parent.setFilepath(parentPath);
			parent.setName(parentDir.getName());
		}
		
		return parent;
	}

	/**
	 * Opens a session, changes into the folder to detect a missing directory, then lists it and
	 * maps each entry to a FileObject. After an IOException it disconnects, reconnects and retries
	 * once by recursion; a second consecutive failure throws FilesystemException. The session is
	 * closed before the list is returned.
	 */
	@Override
	public ArrayList<FileObject> listFolder(FileObject folder) throws FilesystemException, AuthNeededException
	{	
		FTPFile[] files;
		
		connectAndLogIn();
		
		try
		{
			// The directory change only serves to test existence through its reply code; the
			// listing below still passes the full path.
			mClient.changeWorkingDirectory(folder.getFilepath());
			
			// 550: requested action not taken, the directory is unavailable
			if (mClient.getReplyCode() == 550)
			{
				String errorMessage = "Directory " + folder.getName() + " does not exist";
				throw new FolderNotFoundException(errorMessage, errorMessage);
			}
			else
			{
				files = mClient.listFiles(folder.getFilepath());
			}
		}
		catch (IOException e)
		{
			// Drops the client so that connectAndLogIn in the recursive call opens a new
			// connection.
			logOutAndDisconnect();
			
			// mIsFirstListAttempt is false only inside the retry, so this branch is the second
			// failure; the flag is reset for the next call before throwing.
			if (mIsFirstListAttempt == false)
			{
				mIsFirstListAttempt = true;
				
				throw new FilesystemException("Unable to list directory due to IOException with message: " + e.getMessage(), "Unable to list folder " + folder.getFilepath());
			} else
			{
				mIsFirstListAttempt = false;
				
				return listFolder(folder);
			}
		}
		
		ArrayList<FileObject> fileObjs = new ArrayList<FileObject>();
		
		for (FTPFile f : files)
		{
			FileObject newObj = new FileObject(f.isDirectory(), getUuid());
			
			// Skip the "." and ".." entries some servers return
			if (f.isDirectory() == false || (!f.getName().equals(".") && !f.getName().equals("..")))
			{
				String originalFilepath = folder.getFilepath();
				
				// A null folder path is treated as the root, e.g. entry notes.txt gives
				// //notes.txt, which java.io.File inside setFilepath collapses to /notes.txt.
				if (originalFilepath == null)
				{
					originalFilepath = "/";
				}
				
				newObj.setFilepath(originalFilepath + "/" + f.getName());
				
				newObj.setName(f.getName());
				// The size is passed through as the server reports it; FileObject turns a negative
				// size into an empty description.
				newObj.setSize(f.getSize());

				fileObjs.add(newObj);
			}
		}
	
		// Resets the retry flag after a successful listing so a later call gets its own retry.
		mIsFirstListAttempt = true;

		logOutAndDisconnect();
		
		return fileObjs;
	}

	/**
	 * Downloads the remote file into a temporary local copy, lets LocalFilesystem read it into the
	 * document with the given encoding, then points the document back at the remote location and
	 * deletes the copy.
	 */
	@Override
	public void openFile(Document document, FileObject location, String encoding) throws FilesystemException, AuthNeededException
	{
		connectAndLogIn();
	
		// The temporary copy takes the remote file's last path segment, e.g. /pub/notes.txt is
		// downloaded to DIRECTORY_DATA/notes.txt.
		String localFile = Directories.DIRECTORY_DATA + "/" + new File(location.getFilepath()).getName();
		
		File file = new File(localFile);
		
		// A leftover copy with the same name is removed so the download starts from an empty file.
		if (file.exists())
		{
			file.delete();
		}
		
		FileOutputStream fos;
		
		try
		{
			file.createNewFile();
			
			fos = new FileOutputStream(file);
		}
		catch (IOException e)
		{
			logOutAndDisconnect();
			
			throw new FilesystemException("Unable to open FTP file due to local IOException with message: " + e.getMessage(), "Unable to open file from " + getDisplayName());
		}
		
		try
		{
			// retrieveFile returning false means the transfer was refused; that
			// FilesystemException is caught just below and rethrown after disconnecting.
			if (mClient.retrieveFile(location.getFilepath(), fos) == false)
			{
				throw new FilesystemException("Unable to retrieve file from FTP", "Unable to retrieve file from server");
			}
		}
		catch (Exception e)
		{
			logOutAndDisconnect();
			
			throw new FilesystemException("Unable to retrieve file from FTP", "Unable to retrieve file from server");
		}
		
		String localFilepath = file.getAbsolutePath();
		
		// The stream is closed before LocalFilesystem reads the file; a failure to close is only
		// logged.
		if (fos != null)
		{
			try
			{
				fos.close();
			}
			catch (IOException e)
			{
				Log.w("FTPServer", "Unable to close FileOutputStream when opening file with message: " + e.getMessage()); 
			}
		}
		
		// The local filesystem is looked up by the fixed id "local", the same string used as the
		// temporary FileObject's filesystem UUID.
		LocalFilesystem local = (LocalFilesystem)FilesystemsManager.getInstance().getFilesystem("local");
		
		FileObject localTempLocation = new FileObject(false, "local");
		localTempLocation.setFilepath(localFilepath);
		localTempLocation.setName(localFile);
	
		local.openFile(document, localTempLocation, encoding);
		
		// Once the local read is done, the document is re-pointed at the remote location and
		// marked saved, so later saves go back to this server and not to the deleted temporary
		// file.
		document.setFileObject(location);
		document.setIsSaved(true);
		
		file.delete();
		
		logOutAndDisconnect();
	}

	/**
	 * Writes the document to a temporary local file through LocalFilesystem, then uploads that
	 * file to the destination path after checking through a directory change that the parent
	 * folder exists.
	 */
	@Override
	public void saveFile(Document document, FileObject destination) throws FilesystemException, AuthNeededException
	{
		connectAndLogIn();
		
		// The temporary file is named from destination.getName(), not from the last segment of its
		// path.
		String localFilepath = Directories.DIRECTORY_DATA + "/" + destination.getName();
	
		File localFile = new File(localFilepath);
		
		if (localFile.exists())
		{
			localFile.delete();
		}
		
		FileObject localFileObject = new FileObject(false, "local");
		localFileObject.setFilepath(localFilepath);
		localFileObject.setName(localFile.getName());
		
		LocalFilesystem local = (LocalFilesystem)FilesystemsManager.getInstance().getFilesystem("local");
		local.saveFile(document, localFileObject);
		
		// The document is pointed at the remote destination and flagged unsaved until the upload
		// below succeeds.
		document.setFileObject(destination);
		document.setIsSaved(false);
		
		FileInputStream fis = null;
		
		try
		{
			fis = new FileInputStream(localFilepath);
		}
		catch (FileNotFoundException e)
		{
			throw new FilesystemException("Unable to save FTP file as creating a FileInputStream for the local file copy threw a FileNotFoundException with message: " + e.getMessage(), "Unable to upload file to " + getDisplayName());
		}

		try
		{
			File f = new File(destination.getFilepath());
			
			File parentFolder = f.getParentFile();
			
			// The parent folder is checked through the reply code of a directory change; 550 means
			// it is missing, and the upload is abandoned with the temporary file deleted.
			mClient.changeWorkingDirectory(parentFolder.getAbsolutePath());
			
			if (mClient.getReplyCode() == 550)
			{
				String errorMessage = "Unable to save " + destination.getName() + " as parent folder does not exist";
				
				logOutAndDisconnect();
				
				fis.close();
				localFile.delete();
				
				throw new FilesystemException(errorMessage, errorMessage);
			}
			else
			{
				if (mClient.storeFile(destination.getFilepath(), fis) == false)
				{
					String errorMessage = "Unable to upload file to " + getDisplayName();
					
					logOutAndDisconnect();
					
					localFile.delete();
					
					throw new FilesystemException("Failed to store FTP file", errorMessage);
				}
			}
		}
		catch (IOException e)
		{
			logOutAndDisconnect();
			
			throw new FilesystemException("Unable to save FTP file due to IOException when storing file with message: " + e.getMessage(), "Unable to upload file to " + getDisplayName());
		}
		finally
		{
			try
			{
				fis.close();
			}
			catch (IOException e)
			{
				Log.w("FTPServer", "Unable to close FileInputStream when saving file with message: " + e.getMessage());
			}
		}
		
		document.setFileObject(destination);
		document.setIsSaved(true);
		
		localFile.delete();
		
		logOutAndDisconnect();
	}

	/**
	 * Builds the destination path as parent path plus "/" plus name, e.g. /home/docs and a.txt
	 * give /home/docs/a.txt, then delegates to the two-argument saveFile.
	 */
	@Override
	public void saveFile(Document document, FileObject parent, String name) throws FilesystemException, AuthNeededException
	{
		FileObject destination = new FileObject(false, getUuid());
		destination.setFilepath(parent.getFilepath() + "/" + name);
		destination.setName(name);
		destination.setSize(parent.getSize());
		saveFile(document, destination);
	}

	/**
	 * Creates an empty folder with makeDirectory, or an empty file by uploading a zero-length
	 * local file. The new FileObject is then added to folderList so the caller's listing shows it
	 * without being reloaded; it is added only when no exception was thrown above.
	 */
	@Override
	public void createNewFile(ArrayList<FileObject> folderList, FileObject parent, String name, boolean isDir) throws FilesystemException, AuthNeededException
	{
		connectAndLogIn();
		
		FileObject object = new FileObject(isDir, getUuid());
		
		object.setFilepath(parent.getFilepath() + "/" + name);
		object.setName(name);
		
		if (object.isDir())
		{
			try
			{
				if (mClient.makeDirectory(object.getFilepath()) == false)
				{
					throw new FilesystemException("Failed to create FTP folder", "Unable to create folder " + object.getName());
				}
			}
			catch (IOException e)
			{
				logOutAndDisconnect();
				
				throw new FilesystemException("IOException when creating blank FTP folder with message: " + e.getMessage(), "Unable to create folder " + object.getName());
			}
		}
		else
		{
			// The blank upload comes from a fixed-name file "temp" in the data directory, deleted
			// and recreated first so that it has zero bytes.
			File file = new File(Directories.DIRECTORY_DATA.getAbsolutePath() + File.separator + "temp");
			
			if (file.exists())
			{
				file.delete();
			}
			
			try
			{
				file.createNewFile();
			}
			catch (IOException e)
			{
				throw new FilesystemException("IOException when creating local blank FTP file to upload with message: " + e.getMessage(), "Unable to create file " + object.getName());
			}
			
			FileInputStream fis = null;
			
			try
			{
				fis = new FileInputStream(file.getAbsolutePath());
			}
			catch (FileNotFoundException e)
			{
				throw new FilesystemException("FileNotFoundException when creating FileInputStream for local blank FTP file to upload with message: " + e.getMessage(), "Unable to create file " + object.getName());
			}
			
			try
			{
				if (mClient.storeFile(object.getFilepath(), fis) == false)
				{
					throw new FilesystemException("Failed to create FTP file", "Unable to create file " + object.getName());
				}
				
				fis.close();
			}
			catch (IOException e)
			{
				logOutAndDisconnect();
				
				throw new FilesystemException("IOException when creating blank FTP file with message: " + e.getMessage(), "Unable to create file " + object.getName());
			}
			
			file.delete();
		}
		
		logOutAndDisconnect();
		
		folderList.add(object);
	}

	/**
	 * Reads the path saved under defaultpath_<uuid>_<activityName>, falling back to
	 * getInitialDirectory when none is stored, and wraps it as a folder named after its last path
	 * segment.
	 */
	@Override
	public FileObject getLastVisitedLocation(String activityName)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(QuodaApplication.getContext());
		
		String optionName = "defaultpath_" + getUuid() + "_" + activityName;
		
		String path = settings.getString(optionName, getInitialDirectory());
		
		FileObject object = new FileObject(true, getUuid());
		object.setFilepath(path);
		
		File file = new File(path);
		object.setName(file.getName());
		
		return object;
	}

	/**
	 * Stores the location's path under the same key that getLastVisitedLocation reads; commit
	 * writes synchronously.
	 */
	@Override
	public void setLastVisitedLocation(FileObject location, String activityName)
	{
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(QuodaApplication.getContext());
		SharedPreferences.Editor editor = settings.edit();
	
		String optionName = "defaultpath_" + getUuid() + "_" + activityName;
		String value = location.getFilepath();
	
		editor.putString(optionName, value);
		
		editor.commit();
	}

	/**
	 * Returns the same folder that getLastVisitedLocation falls back to: getInitialDirectory,
	 * named after its last path segment.
	 */
	@Override
	public FileObject getDefaultLocation()
	{
		FileObject object =  new FileObject(true, getUuid());
		String path = getInitialDirectory();
		
		object.setFilepath(path);
		
		File file = new File(path);
		
		object.setName(file.getName());
		
		return object;
	}
	
	/**
	 * Makes FileOpenSaveServices report a missing connection instead of attempting the operation.
	 */
	@Override
	public boolean requiresInternetConnection()
	{
		return true;
	}

	@Override
	public boolean canFilesWithSameNameExistInFolder(FileObject folder)
	{
		return false;
	}
	
	@Override
	public boolean usesFilepaths()
	{
		return true;
	}
	
	/**
	 * Opens and authenticates a session only when mClient is not connected, so repeated calls
	 * reuse an open session. It connects with a 10-second timeout, switches to passive mode, logs
	 * in and sets binary transfers. A rejected connect throws FilesystemException and a rejected
	 * login throws AuthNeededException, both leaving mClient null.
	 */
	@Override
	public void connectAndLogIn() throws FilesystemException, AuthNeededException
	{
		if (mClient == null)
		{
			mClient = new FTPClient();
		}
		
		if (mClient.isConnected() == false)
		{
			Log.d("FTPServer", "Creating new instance of FTPClient");
			
			try
			{
				mClient.setConnectTimeout(10000);
				
				mClient.connect(getAddress(), getPort());
				
				int reply = mClient.getReplyCode();
				
				if (FTPReply.isPositiveCompletion(reply))
				{
					// Passive mode is set after the control connection is up and before login; in
					// it the client opens the data connections itself.
					mClient.enterLocalPassiveMode();
					
					mClient.login(getUsername(), getPassword());
					
					int replyCode = mClient.getReplyCode();
					
					if (FTPReply.isPositiveCompletion(replyCode) == false)
					{
						mClient = null;
						
						throw new AuthNeededException(this);
					}
					
					// Binary type transfers files byte for byte without line-ending conversion,
					// leaving character decoding to LocalFilesystem.
					mClient.setFileType(FTP.BINARY_FILE_TYPE);
				}
				else
				{
					mClient = null;
					
					throw new FilesystemException("Failed to connect to FTP server", "Unable to connect to " + getDisplayName());
				}
			}
			catch (SocketException e)
			{
				// Clears the half-open client so the next call starts from scratch.
				logOutAndDisconnect();
				
				throw new FilesystemException("Unable to connect to FTP server due to SocketError with message: " + e.getMessage(), "Unable to connect to " + getDisplayName());
			}
			catch (IOException e)
			{
				logOutAndDisconnect();
				
				throw new FilesystemException("Unable to connect to FTP server due to IOError with message: " + e.getMessage(), "Unable to connect to " + getDisplayName());
			}
		}
	}
	
	/**
	 * Closes any session and then nulls mClient; errors from logout or disconnect are ignored
	 * because the client is discarded either way.
	 */
	@Override
	public void logOutAndDisconnect()
	{
		if (mClient != null)
		{
			try
			{
				mClient.logout();
				
				mClient.disconnect();
			}
			catch (Exception e) { }
			
			mClient = null;
		}
	}

	/**
	 * Shows FTPLoginDialog with this server and both callbacks; it returns null, so callers get no
	 * AuthActivityHandler from this server.
	 */
	@Override
	public AuthActivityHandler authorise(Activity activity, Runnable funcOnAuthorised, Runnable funcOnCancelled)
	{
		FTPLoginDialog dialog = new FTPLoginDialog(activity, this, funcOnAuthorised, funcOnCancelled);
		dialog.show();
		
		return null;
	}
	
	/**
	 * Drops the open session so the next operation reconnects with the changed configuration.
	 */
	@Override
	protected void onServerConfigurationChanged()
	{
		logOutAndDisconnect();
	}

	@Override
	public String getProtocolPrefix()
	{
		return "ftp://";
	}

}
