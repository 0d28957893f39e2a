/*
 * Implements a server backed by FTPS, where the file operations first call connectAndLogIn, run
 * FTP commands on the shared mClient, and end with logOutAndDisconnect on their normal path.
 * Opening and saving go through a temporary file in Directories.DIRECTORY_DATA, which the local
 * filesystem reads into or writes from the Document. mClient is built lazily with the platform
 * trust manager and default hostname verifier, and is reset to null when a session ends or a
 * connect step fails, so the next call starts with a fresh client. mIsFirstListAttempt lets
 * listFolder retry once after an IOException.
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
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPSServer extends Server {

	/**
	 * Null means no session; connectAndLogIn builds it, and logOutAndDisconnect or a failed
	 * connect or login sets it back to null.
	 */
	private FTPSClient mClient;
	/**
	 * True while a listFolder call may still retry; it is set false only during the single retry
	 * and reset to true after success or final failure.
	 */
	private boolean mIsFirstListAttempt = true;
	/**
	 * Read only when connectAndLogIn constructs a new FTPSClient, so a change applies once the
	 * current client has been discarded.
	 */
	private boolean mImplicit;
	
	FTPSServer(){
		// A new server gets a random UUID, while the other constructor reuses a stored one.
		super(UUID.randomUUID().toString());
	}

	FTPSServer(String uuid){
		super(uuid);
	}
	
	@Override
	public FileObject getParentFolder(FileObject file) {
		FileObject parentObject = null;

		if (file.hasParent()) {
			String filepath = file.getFilepath();
			File fileObj = new File(filepath);
			File parentFileObj = fileObj.getParentFile();

			String parentFilepath = parentFileObj.getAbsolutePath();
			parentObject = new FileObject(true, this.getUuid());
			parentObject.setFilepath(parentFilepath);
			parentObject.setName(parentFileObj.getName());
		}

		return parentObject;
	}

	@Override
	public ArrayList<FileObject> listFolder(FileObject folder) throws FilesystemException, AuthNeededException {
		// The session is opened before the try so connection failures surface as their own
		// exceptions and do not trigger the retry below.
		this.connectAndLogIn();
		FTPFile[] files;
		try {
			mClient.changeWorkingDirectory(folder.getFilepath());
			
			// The reply to CWD is checked rather than its boolean result, so only a 550 reply
			// (action not taken) is reported as a missing folder.
			if (mClient.getReplyCode() == 550){ // makes sure the directory actually exists
				String errorMessage = "Directory " + folder.getName() + " does not exist";
				throw new FolderNotFoundException(errorMessage, errorMessage);
			}
			files = mClient.listFiles(folder.getFilepath());
		} catch (IOException e) {
			this.logOutAndDisconnect();

			if (mIsFirstListAttempt) {
				// Only retry once: log out and back in, then rerun this command
				mIsFirstListAttempt = false;
				// logOutAndDisconnect has nulled mClient, so the recursive call reconnects from
				// scratch; if it fails again the flag is already false and the exception is
				// thrown.
				return this.listFolder(folder);
			}
			mIsFirstListAttempt = true;
			throw new FilesystemException("Unable to list directory due to IOException with message: " + e.getMessage(),
										  "Unable to list folder " + folder.getFilepath());
		}

		ArrayList<FileObject> newFiles = new ArrayList<FileObject>();
		FileObject newObj;
		for( FTPFile f : files ) {
			newObj = new FileObject(f.isDirectory(), this.getUuid());
			// The "." and ".." entries some servers return are dropped so they do not show up as
			// real subfolders.
			if (f.isDirectory() && (f.getName().equals(".") || f.getName().equals(".."))){
				continue;
			}
			String originalFilepath = folder.getFilepath();
			if (originalFilepath == null){
				originalFilepath = "/";
			}
			// Child paths are joined with "/", e.g. folder "/pub" and entry "a.txt" give
			// "/pub/a.txt"; a null folder path becomes "/" and yields "//a.txt".
			newObj.setFilepath(originalFilepath + "/" + f.getName());
			newObj.setName(f.getName());
			newObj.setSize(f.getSize());
			newFiles.add(newObj);
		}
		// Reset so the next listing call gets its own retry.
		mIsFirstListAttempt = true;
		
		this.logOutAndDisconnect();
		
		return newFiles;
	}
	
	@Override
	public void openFile(Document document, FileObject location, String charset) throws FilesystemException, AuthNeededException {
		
		this.connectAndLogIn();
		
		//Download the file to a temporary location
		String localFilename = Directories.DIRECTORY_DATA + "/"+ new File(location.getFilepath()).getName();
		File tempFile = new File(localFilename);
		if (tempFile.exists()){
			tempFile.delete();
		}
		FileOutputStream fos;
		try{
			tempFile.createNewFile();
			fos = new FileOutputStream(tempFile);
		} catch (IOException e){
			this.logOutAndDisconnect();
			throw new FilesystemException("Unable to open FTPS file due to local IOException with message: " + e.getMessage(),
										  "Unable to open file from " + this.getDisplayName());
		}
		try {
			// A false result throws a FilesystemException that the catch below handles like any
			// other error, disconnecting before rethrowing the same message.
			if (!mClient.retrieveFile(location.getFilepath(), fos)){
				throw new FilesystemException("Unable to retrieve file from FTPS", "Unable to retrieve file from server");
			}
		} catch (Exception e) {
			this.logOutAndDisconnect();
			throw new FilesystemException("Unable to retrieve file from FTPS", "Unable to retrieve file from server");
		}
		String localFilePath = tempFile.getAbsolutePath();
		// The stream is closed before the local filesystem reads the file, so the whole download
		// is written out first.
		if (fos != null){
			try {
				fos.close();
			} catch (IOException e) {
				Log.w("FTPSServer", "Unable to close FileOutputStream when opening file with message: " + e.getMessage());
			}
		}
		
		//Open the temporary local file
		LocalFilesystem local = (LocalFilesystem)FilesystemsManager.getInstance().getFilesystem("local");
		FileObject localTempLocation = new FileObject(false, "local");
		localTempLocation.setFilepath(localFilePath);
		localTempLocation.setName(localFilename);
		
		// The local filesystem decodes the content with the given charset; the document is then
		// pointed back at the remote location and marked saved, so later saves go to the server.
		local.openFile(document, localTempLocation, charset);
		document.setFileObject(location);
		document.setIsSaved(true);
		tempFile.delete();
		this.logOutAndDisconnect();
	}

	@Override
	public void saveFile(Document document, FileObject location) throws FilesystemException, AuthNeededException {

		this.connectAndLogIn();
		
		//Save to a temporary location
		String localFilepath = Directories.DIRECTORY_DATA + "/" + location.getName();
		File localFile = new File(localFilepath);
		if (localFile.exists()){
			localFile.delete();
		}
		FileObject localFileObject = new FileObject(false, "local");
		localFileObject.setFilepath(localFilepath);
		localFileObject.setName(localFile.getName());
		LocalFilesystem local = (LocalFilesystem) FilesystemsManager.getInstance().getFilesystem("local");
		local.saveFile(document, localFileObject);
		document.setFileObject(location);
		// The document stays marked unsaved until the upload below succeeds and sets it saved.
		document.setIsSaved(false);
		
		FileInputStream fis;
		try{
			fis = new FileInputStream(localFilepath);
		} catch (FileNotFoundException e){
			throw new FilesystemException("Unable to save FTPS file as creating a FileInputStream for the local file copy threw a FileNotFoundException with message: " + e.getMessage(),
										  "Unable to upload file to " + this.getDisplayName());
		}
		try {
			File parentDir = new File(location.getFilepath()).getParentFile();
			// The parent of the remote path, e.g. "/pub" for "/pub/a.txt", must exist; a 550 reply
			// to CWD means it does not.
			mClient.changeWorkingDirectory(parentDir.getAbsolutePath());
			
			if (mClient.getReplyCode() == 550){ // makes sure the directory actually exists
				String errorMessage = "Unable to save " + location.getName() + " as parent folder does not exist";
				this.logOutAndDisconnect();
				fis.close();
				localFile.delete();
				throw new FilesystemException(errorMessage, errorMessage);
			} else {
				if (!mClient.storeFile(location.getFilepath(), fis)){
					// A rejected upload becomes an IOException so it goes through the same
					// disconnect-and-wrap path as transfer errors.
					throw new IOException("Server rejected the upload");
				}
			}
		} catch (IOException e){
			this.logOutAndDisconnect();
			throw new FilesystemException("Unable to save FTPS file due to IOException when storing file with message: " + e.getMessage(),
			  							  "Unable to upload file to " + this.getDisplayName());
		} finally {
			try {
				// Runs on success and on every failure, so the local copy's stream is always
				// released.
				fis.close();
			} catch (IOException e) {
				Log.w("FTPSServer", "Unable to close FileInputStream when saving file with message: " + e.getMessage());
			}
		}
		document.setFileObject(location);
		document.setIsSaved(true);
		localFile.delete();
		this.logOutAndDisconnect();
	}
	
	@Override
	public void saveFile(Document document, FileObject parentDir, String filename) throws FilesystemException, AuthNeededException {
		// Builds the target as parent path + "/" + filename, e.g. "/pub" and "a.txt" give
		// "/pub/a.txt", and delegates to the other saveFile.
		FileObject newFile = new FileObject(false, this.getUuid());
		newFile.setFilepath(parentDir.getFilepath() + "/" + filename);
		newFile.setName(filename);
		newFile.setSize(parentDir.getSize());
		
		this.saveFile(document, newFile);
	}

	@Override
	public void createNewFile(ArrayList<FileObject> files, FileObject destDir, String filename, boolean isDir) throws FilesystemException, AuthNeededException {
		this.connectAndLogIn();
		FileObject newFile = new FileObject(isDir, this.getUuid());
		newFile.setFilepath(destDir.getFilepath() + "/" + filename);
		newFile.setName(filename);
		if (newFile.isDir()){
			try{
				if (!mClient.makeDirectory(newFile.getFilepath())){
					throw new FilesystemException("Failed to create FTPS folder", "Unable to create folder " + newFile.getName());
				}
			} catch (IOException e){
				this.logOutAndDisconnect();
				throw new FilesystemException("IOException when creating blank FTPS folder with message: " + e.getMessage(),
				  							  "Unable to create folder " + newFile.getName());
			}
		} else {
			//Create a temporary local copy to store to the server
			File localFile = new File(Directories.DIRECTORY_DATA.getAbsolutePath() + File.separator + "temp");
			if (localFile.exists()){
				localFile.delete();
			}
			try{
				localFile.createNewFile();
			} catch (IOException e){
				throw new FilesystemException("IOException when creating local blank FTPS file to upload with message: " + e.getMessage(),
				  							  "Unable to create file " + newFile.getName());
			}
			FileInputStream fis;
			try{
				fis = new FileInputStream(localFile.getAbsolutePath());
			} catch (FileNotFoundException e){
				throw new FilesystemException("FileNotFoundException when creating FileInputStream for local blank FTPS file to upload with message: " + e.getMessage(),
				  							  "Unable to create file " + newFile.getName());
			}
			try{
				if (!mClient.storeFile(newFile.getFilepath(), fis)){
					throw new FilesystemException("Failed to create FTPS file", "Unable to create file " + newFile.getName());
				}
				fis.close();
			} catch (IOException e){
				this.logOutAndDisconnect();
				throw new FilesystemException("IOException when creating blank FTPS file with message: " + e.getMessage(),
				  							  "Unable to create file " + newFile.getName());
			}
			localFile.delete();
		}
		this.logOutAndDisconnect();
		files.add(newFile);
	}
	
	@Override
	public FileObject getLastVisitedLocation(String preferenceIdentifier) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(QuodaApplication.getContext());
		// Keys are scoped by server UUID and caller identifier as
		// "defaultpath_<uuid>_<identifier>", falling back to the initial directory when none is
		// stored.
		String prefName = "defaultpath_" + getUuid() + "_" + preferenceIdentifier;
		String path = prefs.getString(prefName, 
									  this.getInitialDirectory());

		FileObject newPath = new FileObject(true, this.getUuid());
		newPath.setFilepath(path);
		newPath.setName(new File(path).getName());

		return newPath;
	}
	
	@Override
	public void setLastVisitedLocation(FileObject path, String preferenceIdentifier) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(QuodaApplication.getContext()).edit();
		editor.putString("defaultpath_" + getUuid() + "_" + preferenceIdentifier, path.getFilepath());
		// commit writes the preference synchronously before returning.
		editor.commit();
	}

	@Override
	public FileObject getDefaultLocation() {
		// Always returns the configured initial directory and ignores any stored last-visited
		// path.
		FileObject location = new FileObject(true, this.getUuid());
		String path = this.getInitialDirectory();
		location.setFilepath(path);

		location.setName(new File(path).getName());
		
		return location;
	}

	@Override
	public boolean requiresInternetConnection() {
		return true;
	}

	@Override
	public void connectAndLogIn() throws FilesystemException, AuthNeededException {
		// The client is created once per session; if the trust manager cannot be set up, mClient
		// is reset so the next call tries again.
		if (mClient == null){
			mClient = new FTPSClient(mImplicit);
			try {
				mClient.setTrustManager(getPlatformTrustManager());
			} catch (GeneralSecurityException e) {
				mClient = null;
				throw new FilesystemException("Unable to set up FTPS trust manager with message: " + e.getMessage(),
											  "Unable to connect to " + this.getDisplayName());
			}
			mClient.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
		}
		if (!mClient.isConnected()){
			Log.d("FTPSServer", "Creating new instance of FTPSClient");
			try {
				// Connect attempts give up after 10000 ms.
				mClient.setConnectTimeout(10000);
				mClient.connect(this.getAddress(), this.getPort());
				int reply = mClient.getReplyCode();
				// Positive completion means a 2xx reply; anything else on the greeting aborts
				// before login.
				if(!FTPReply.isPositiveCompletion(reply)){
					mClient = null;

					throw new FilesystemException("Failed to connect to FTPS server", "Unable to connect to " + this.getDisplayName());
				}

				// Passive mode is set after connecting, so data connections are opened from the
				// client side for this session.
				mClient.enterLocalPassiveMode();
				
				mClient.login(this.getUsername(), 
							  this.getPassword());
				reply = mClient.getReplyCode();
				if(!FTPReply.isPositiveCompletion(reply)){
					mClient = null;
					// A rejected login is reported as AuthNeededException so the caller can run
					// authorise to collect new credentials.
					throw new AuthNeededException(this);
				}
				// Binary transfer type keeps file bytes unchanged, with no line-ending conversion.
				mClient.setFileType(FTP.BINARY_FILE_TYPE);
				
			} catch (SocketException e){
				// Discards the half-open session so a later call reconnects from scratch.
				this.logOutAndDisconnect();

				throw new FilesystemException("Unable to connect to FTPS server due to SocketError with message: " + e.getMessage(),
											  "Unable to connect to " + this.getDisplayName());
			} catch (IOException e) {
				this.logOutAndDisconnect();
				
				throw new FilesystemException("Unable to connect to FTPS server due to IOError with message: " + e.getMessage(),
						  					  "Unable to connect to " + this.getDisplayName());
			}
		}
	}
	
	private static TrustManager getPlatformTrustManager() throws GeneralSecurityException {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Passing a null KeyStore makes the factory use the platform's default trusted
		// certificates; the first trust manager returned is used.
		factory.init((KeyStore) null);
		return factory.getTrustManagers()[0];
	}

	@Override
	public void logOutAndDisconnect() {
		if (mClient != null){
			try{
				// Errors from logout or disconnect are ignored and mClient is nulled anyway, so
				// teardown never throws.
				mClient.logout();
				mClient.disconnect();
			} catch (Exception e){
				// ignore
			}
			mClient = null;
		}
	}

	@Override
	public AuthActivityHandler authorise(Activity activity, Runnable successRunnable, Runnable cancelRunnable) {
		// Credentials are gathered by a login dialog that runs the success or cancel runnable; no
		// handler is returned.
		FTPLoginDialog loginDialog = new FTPLoginDialog(activity, this, successRunnable, cancelRunnable);
		loginDialog.show();

		return null;
	}

	@Override
	protected void onServerConfigurationChanged() {
		// Dropping the session makes the next operation reconnect with the changed address, port
		// or credentials.
		this.logOutAndDisconnect();
	}

	@Override
	public String getProtocolPrefix() {
		return "ftps://";
	}

	@Override
	public boolean canFilesWithSameNameExistInFolder(FileObject folder) {
		// Returns false for every folder.
		return false;
	}

	@Override
	public boolean usesFilepaths() {
		return true;
	}

	/**
	 * Does not disconnect, so an existing client keeps its mode until it is discarded.
	 */
	public void setIsImplicit(boolean implicit){
		mImplicit = implicit;
	}

	public boolean isImplicit(){
		return mImplicit;
	}

}
