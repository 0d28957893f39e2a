/*
 * Implements a remote filesystem over SFTP with JSch. Each operation that talks to the server
 * (listing, opening, saving, creating) first calls connectAndLogIn to build a fresh JSch, session
 * and sftp channel, does its work, then calls logOutAndDisconnect, and also disconnects on each
 * failure path before throwing. Opening and saving pass through a temporary copy in
 * Directories.DIRECTORY_DATA and hand the reading and writing of the document to the local
 * filesystem, so the SFTP side only moves bytes. Login uses either the inherited password or a
 * private key file with an optional passphrase, and missing credentials raise AuthNeededException
 * so callers can show the dialog from authorise. Any change to the server settings drops the
 * current connection.
 */
package com.raldetra.quoda.filesystem;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.raldetra.quoda.Directories;
import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.document.Document;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.Vector;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class SFTPServer extends Server {

    /**
     * Read by connectAndLogIn to choose between the inherited password and the key file at
     * mKeyPath.
     */
    private AuthenticationMethod mAuthMethod = AuthenticationMethod.PASSWORD;
    private String mKeyPath;
    private String mKeyPassphrase;
    /**
     * Only stored and returned here; connectAndLogIn does not read it.
     */
    private boolean mKeyPassphraseSaved;

    /**
     * These three connection objects exist only between connectAndLogIn and logOutAndDisconnect,
     * which sets them all back to null.
     */
    private JSch mJsch;
    private Session mSession;
    private ChannelSftp mChannel;

    public enum AuthenticationMethod {
        PASSWORD, KEY
    }

    public SFTPServer() {
        super();
    }

    public SFTPServer(String uuid) {
        super(uuid);
    }

    static {
        // Runs once when the class is loaded, so the Spongy Castle JCE provider is registered for
        // the whole process before any method here uses JSch.
        Security.addProvider(new BouncyCastleProvider());
    }

    public void setAuthenticationMethod(AuthenticationMethod authMethod) {
        mAuthMethod = authMethod;
    }

    public AuthenticationMethod getAuthenticationMethod() {
        return mAuthMethod;
    }

    public void setKeyPath(String path) {
        mKeyPath = path;
    }

    public String getKeyPath() {
        return mKeyPath;
    }

    public void setKeyPassphrase(String passphrase) {
        mKeyPassphrase = passphrase;
    }

    public String getKeyPassphrase() {
        return mKeyPassphrase;
    }

    public void setKeyPassphraseSaved(boolean saved) {
        mKeyPassphraseSaved = saved;
    }

    public boolean isKeyPassphraseSaved() {
        return mKeyPassphraseSaved;
    }

    /**
     * Called by the Server setters, so the next operation reconnects with the new address, port,
     * user or password.
     */
    @Override
    protected void onServerConfigurationChanged() {
        logOutAndDisconnect();
    }

    /**
     * Entries become FileObjects whose path is the folder path plus "/" plus the entry name, e.g.
     * folder "/home/u" and entry "a.txt" give "/home/u/a.txt". Any SftpException from ls becomes
     * FolderNotFoundException.
     */
    @Override
    public ArrayList<FileObject> listFolder(FileObject folder) throws FilesystemException, AuthNeededException {
        connectAndLogIn();
        ArrayList<FileObject> files = new ArrayList<>();
        Vector<ChannelSftp.LsEntry> filelist;
        try {
            filelist = mChannel.ls(folder.getFilepath());
        } catch (SftpException e) {
            logOutAndDisconnect();
            throw new FolderNotFoundException("SftpException when listing files from SftpServer with message: " + e.getMessage(), "Folder " + folder.getName() + " does not exist");
        }
        for (int i = 0; i < filelist.size(); i++) {
            ChannelSftp.LsEntry entry = filelist.get(i);
            // Drops only the "." and ".." directory entries that ls returns, so callers see real
            // children only.
            if (!(entry.getAttrs().isDir() && (entry.getFilename().equals(".") || entry.getFilename().equals("..")))) {
                FileObject f = new FileObject(entry.getAttrs().isDir(), getUuid());
                f.setFilepath(folder.getFilepath() + "/" + entry.getFilename());
                f.setName(entry.getFilename());
                f.setSize(entry.getAttrs().getSize());
                files.add(f);
            }
        }
        logOutAndDisconnect();
        return files;
    }
	
	/**
	 * Works only on the path string and never connects. For "/home/u/a" it returns a folder with
	 * path "/home/u" and name "u", and it returns null when the folder has no parent.
	 */
	@Override
	public FileObject getParentFolder(FileObject folder) {
		FileObject parentFolder = null;
        if (folder.hasParent()) {
        	File file = new File(folder.getFilepath());
            parentFolder = new FileObject(true, getUuid());
            parentFolder.setFilepath(file.getParent());
            parentFolder.setName(file.getParentFile().getName());
        }
		return parentFolder;
	}
	
	/**
	 * Downloads the remote file into the data directory under its base name, replacing any
	 * existing file of that name. The local filesystem then reads it with the given encoding, and
	 * the temporary copy is deleted afterwards.
	 */
	@Override
	public void openFile(Document doc, FileObject source, String encoding) throws FilesystemException, AuthNeededException {
		connectAndLogIn();

        String localFilename = Directories.DIRECTORY_DATA + "/" + new File(source.getFilepath()).getName();
        File tempFile = new File(localFilename);
		if (tempFile.exists()) {
			tempFile.delete();
		}
		FileOutputStream output = null;
        try {
			tempFile.createNewFile();
			output = new FileOutputStream(tempFile);
		} catch (IOException e) {
			logOutAndDisconnect();
			throw new FilesystemException("Unable to open SFTP file due to local IOException with message: " + e.getMessage(), "Unable to open file from " + getDisplayName());
		}
			
		try {
			mChannel.get(source.getFilepath(), output);
		} catch (Exception e) {
			logOutAndDisconnect();
			throw new FilesystemException("Unable to retrieve file from SFTP", "Unable to retrieve file from server");
		}
        String localFilePath = tempFile.getAbsolutePath();
        // The stream is closed only after get returns, so the whole download is flushed to the
        // temp file before the local filesystem reads it.
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                Log.w("SFTPServer", "Unable to close FileOutputStream when opening file with message: " + e.getMessage());
            }
        }
        LocalFilesystem local = (LocalFilesystem) FilesystemsManager.getInstance().getFilesystem("local");
        FileObject localTempLocation = new FileObject(false, "local");
        localTempLocation.setFilepath(localFilePath);
        localTempLocation.setName(localFilename);
        local.openFile(doc, localTempLocation, encoding);
        // Done after the local read so the document refers to the remote file, not the temporary
        // copy, and is marked as matching it.
        doc.setFileObject(source);
		doc.setIsSaved(true);
		tempFile.delete();
		logOutAndDisconnect();
		return;
	}
	
	/**
	 * Writes the document through the local filesystem to the data directory under dest's name,
	 * then uploads that copy in overwrite mode.
	 */
	@Override
	public void saveFile(Document doc, FileObject dest) throws FilesystemException, AuthNeededException {
        connectAndLogIn();
        String localFilepath = Directories.DIRECTORY_DATA + "/" + dest.getName();
        File localFile = new File(localFilepath);
        if (localFile.exists()) {
			localFile.delete();
		}
		
		FileObject localFileObject = new FileObject(false, "local");
		localFileObject.setFilepath(localFilepath);
		localFileObject.setName(localFile.getName());
		LocalFilesystem local = (LocalFilesystem) FilesystemsManager.getInstance().getFilesystem("local");
		local.saveFile(doc, localFileObject);
		// The document points at dest but stays unsaved until put succeeds, so a failed upload
		// leaves it marked unsaved.
		doc.setFileObject(dest);
        doc.setIsSaved(false);

		FileInputStream fis = null;
        try {
			fis = new FileInputStream(localFilepath);
		} catch (FileNotFoundException e) {
			logOutAndDisconnect();
			throw new FilesystemException("Unable to save FTP file as creating a FileInputStream for the local file" +
					" copy threw a FileNotFoundException with message: " + e.getMessage(), "Unable to upload file to " + getDisplayName());
		}
		try {
			mChannel.put(fis, dest.getFilepath(), ChannelSftp.OVERWRITE); //0 for OVERWRITE mode
		} catch (SftpException e) {
			logOutAndDisconnect();
			throw new FilesystemException("Unable to save FTP file due to IOException when storing file with message: " + e.getMessage(), "Unable to upload file to " + getDisplayName());
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				Log.w("SFTPServer", "Unable to close FileInputStream when saving file with message: " + e.getMessage());
			}
		}
		doc.setIsSaved(true);
		localFile.delete();
		logOutAndDisconnect();
	}
	
	@Override
	public void saveFile(Document doc, FileObject parent, String name) throws FilesystemException, AuthNeededException {
		// Builds the target as parent path plus "/" plus name, e.g. "/srv" and "b.txt" give
		// "/srv/b.txt", and hands off to the two-argument save, which does its own connect and
		// disconnect.
		FileObject dest = new FileObject(false, getUuid());
        dest.setFilepath(parent.getFilepath() + "/" + name);
        dest.setName(name);
        dest.setSize(parent.getSize());
		saveFile(doc, dest);
	}
	
	/**
	 * Directories are made with mkdir. A file is made by uploading an empty local temp file in
	 * overwrite mode, so an existing remote file with that name ends up empty. The new object is
	 * added to fileList only after the server call succeeds.
	 */
	@Override
	public void createNewFile(ArrayList<FileObject> fileList, FileObject parent, String name, boolean isDir) throws FilesystemException, AuthNeededException {
	    connectAndLogIn();
	    FileObject object = new FileObject(isDir, getUuid());
        object.setFilepath(parent.getFilepath() + "/" + name);
        object.setName(name);

	    if (object.isDir()) {
	    	try {
	    		mChannel.mkdir(object.getFilepath());
			} catch (SftpException e) {
                logOutAndDisconnect();
	    		throw new FilesystemException("SftpException when creating blank FTP folder with message: " + e.getMessage(), "Unable to create folder " + object.getName());
			}
	    } else {
    	    File file = new File(Directories.DIRECTORY_DATA.getAbsolutePath() + File.pathSeparator + "temp");
    	    if (file.exists()) {
    	    	file.delete();
    	    }
    	    try {
    	    	file.createNewFile();
			} catch (IOException e) {
                logOutAndDisconnect();
    	    	throw new FilesystemException("IOException when creating local blank FTP file to upload with message: " + e.getMessage(), "Unable to create file " + object.getName());
			}
    	    FileInputStream fis = null;
    	    try {
				fis = new FileInputStream(file.getAbsolutePath());
			} catch (FileNotFoundException e) {
                logOutAndDisconnect();
                throw new FilesystemException("FileNotFoundException when creating FileInputStream for local blank FTP file to upload with message: " + e.getMessage(), "Unable to create file " + object.getName());
			}
    	   
    	    try {
				mChannel.put(fis, object.getFilepath(), ChannelSftp.OVERWRITE); //0 for OVERWRITE mode
				fis.close();
			} catch (SftpException e) {
                logOutAndDisconnect();
                throw new FilesystemException("SftpException when creating blank FTP file with message: " + e.getMessage(), "Unable to create file " + object.getName());
			} catch (IOException e) {
                logOutAndDisconnect();
                throw new FilesystemException("IOException when creating blank FTP file with message: " + e.getMessage(), "Unable to create file " + object.getName());
			}
    	    
    	    // The temp file is removed only on success, because each failure path above throws
    	    // first.
    	    file.delete();
		}
        logOutAndDisconnect();
        fileList.add(object);
	}
	
	/**
	 * The name is the last segment of the initial directory, so the default "/" gives an empty
	 * name.
	 */
	@Override
	public FileObject getDefaultLocation() {
		FileObject object = new FileObject(true, getUuid());
		String initialDir = getInitialDirectory();
        object.setFilepath(initialDir);
        object.setName(new File(initialDir).getName());
        return object;
	}
	
	@Override
	public FileObject getLastVisitedLocation(String context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(QuodaApplication.getContext());
        // The key combines this server's UUID and the caller's context, so each server and screen
        // remembers its own folder. With nothing stored, the initial directory is used.
        String prefKey = "defaultpath_" + getUuid() + "_" + context;
        String path = preferences.getString(prefKey, getInitialDirectory());
        FileObject object = new FileObject(true, getUuid());
        object.setFilepath(path);
        object.setName(new File(path).getName());
        return object;
	}
	
	@Override
	public void setLastVisitedLocation(FileObject location, String context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(QuodaApplication.getContext());
		SharedPreferences.Editor editor = preferences.edit();
        String prefKey = "defaultpath_" + getUuid() + "_" + context;
		editor.putString(prefKey, location.getFilepath());
		// commit writes synchronously, so a following getLastVisitedLocation reads the new path.
		editor.commit();
	}
	
	@Override
	public boolean requiresInternetConnection() {
		return true;
	}
	
	@Override
	public AuthActivityHandler authorise(Activity activity, Runnable onAuthorised, Runnable onCancelled) {
        // The dialog runs onAuthorised or onCancelled itself. Returning null means there is no
        // activity-result handler for the caller to route.
        FTPLoginDialog dialog = new FTPLoginDialog(activity, this, onAuthorised, onCancelled);
        dialog.show();
        return null;
    }
	
	@Override
	public String getProtocolPrefix() {
		return "sftp://";
	}
	
	@Override
	public boolean canFilesWithSameNameExistInFolder(FileObject folder) {
        // Returns false for every folder, whatever is passed in.
        return false;
    }
	
	/**
	 * Creates a new JSch and session on every call. Credentials that are missing or rejected
	 * become AuthNeededException so the UI can ask again. Other JSch failures, including loading
	 * the key, connecting and opening the channel, are caught below and become FilesystemException
	 * with the JSch message shown to the user.
	 */
	@Override
	public void connectAndLogIn() throws AuthNeededException, FilesystemException{
		mJsch = new JSch();
        try {
            mJsch.removeAllIdentity();
        } catch (JSchException e) {
            logOutAndDisconnect();
            throw new FilesystemException("Unable to remove all identities because of JSchException with message: " + e.getMessage(), "Error applying login details: " + e.getMessage());
        }
        try {
			mSession = mJsch.getSession(getUsername(), getAddress(), getPort());
			mSession.setConfig("StrictHostKeyChecking", "no");
			if (mAuthMethod == AuthenticationMethod.PASSWORD) {
		        // A null password includes an empty one, because Server.setPassword stores empty
		        // strings as null.
		        if (getPassword() == null) {
					logOutAndDisconnect();
					throw new AuthNeededException(this);
				}
				mSession.setPassword(getPassword());
			} else if (mAuthMethod == AuthenticationMethod.KEY) {
				File file = new File(mKeyPath);
				// Checked before KeyPair.load so a wrong path gives a clear message rather than a
				// generic JSch failure.
				if (!file.exists() || !file.isFile()) {
					logOutAndDisconnect();
					throw new FilesystemException("Unable to create SFTP session as the Private Key file does not exist", "Private Key file does not exist!");
				}
				
				KeyPair key = KeyPair.load(mJsch, mKeyPath);
				boolean encrypted = key.isEncrypted();
				if (encrypted) {
					Log.d("SFTPServer", "Key is encrypted");
					if (getKeyPassphrase() == null) {
						Log.d("SFTPServer", "Passphrase null");
						logOutAndDisconnect();
						throw new AuthNeededException(this);
					}
					Log.d("SFTPServer", "Passphrase not null");
					// decrypt returns false for a wrong passphrase. Checking it here turns that
					// into AuthNeededException instead of a JSch error later at connect time.
					boolean passphraseCorrect = key.decrypt(getKeyPassphrase());
					if (!passphraseCorrect) {
						Log.d("SFTPServer", "Passphrase incorrect");
						logOutAndDisconnect();
						throw new AuthNeededException(this);
					} else {
						Log.d("SFTPServer", "Passphrase correct");
					}
					try {
						mJsch.addIdentity(mKeyPath, getKeyPassphrase());
					} catch (JSchException e) {
						logOutAndDisconnect();
						throw new FilesystemException("JSchException when trying to apply key and passphrase", "Error loading private key: " + e.getMessage());
					}
				} else {
					try {
                        Log.d("SFTPServer", "Key is not encrypted");
                        // A key with no passphrase that JSch cannot use is reported as needing
                        // auth, not as a filesystem error.
                        mJsch.addIdentity(mKeyPath);
					} catch (JSchException e) {
						logOutAndDisconnect();
						throw new AuthNeededException(this);
					}
				}
			}
			// Authentication happens here. The sftp channel can only be opened once the session is
			// connected.
			mSession.connect();
			mChannel = (ChannelSftp) mSession.openChannel("sftp");
	        mChannel.connect();
		} catch (JSchException e) {
            logOutAndDisconnect();
			throw new FilesystemException("Unable to create new JSch session due to JSchException with message: " + e.getMessage(), "Unable to connect to server: " + e.getMessage());
		}
	}
	
	/**
	 * Checks each object for null, so it can be called more than once or before any connection, as
	 * every failure path in this class does.
	 */
	@Override
	public void logOutAndDisconnect() {
		if (mSession != null) {
			mSession.disconnect();
		}
        if (mChannel != null) {
            mChannel.disconnect();
        }
		mJsch = null;
        mChannel = null;
        mSession = null;
	}
	
	/**
	 * Returns true unconditionally; paths built here are plain "/"-joined strings.
	 */
	@Override
	public boolean usesFilepaths() {
		return true;
	}

}
