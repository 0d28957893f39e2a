/*
 * Holds the connection settings shared by server-backed filesystems: display name, address,
 * username, password, port, base URL and initial directory. Subclasses supply connecting,
 * disconnecting and a hook for setting changes. Most setters call onServerConfigurationChanged so
 * a subclass can drop a live connection, but setDisplayName and setBaseURL do not. The no-argument
 * constructor gives a new server a random UUID, and the other keeps a known UUID.
 */
package com.raldetra.quoda.filesystem;

import java.util.UUID;

abstract public class Server extends Filesystem {
    private String mAddress;
    private String mUsername;
    private String mPassword;
    private String mBaseURL = "";
    private String mName;
    /**
     * Used when the port is never set; subclasses get 21 unless setPort is called.
     */
    private int mPort = 21;
    private String mInitialDirectory = "/";
    private boolean mPasswordSaved;

    Server() {
        super(UUID.randomUUID().toString());
    }

    Server(String uuid) {
        super(uuid);
    }
    
    @Override
    public final String getDisplayName() {
    	return mName;
    }

    public final void setDisplayName(String usersFriendlyName) {
    	mName = usersFriendlyName;
    }

    public final String getAddress() {
        return mAddress;
    }

    public final void setAddress(String address) {
        int protocolEnd = address.indexOf("://") + 3;
        if (protocolEnd > 2) {
        	address = address.substring(protocolEnd);
        }
        mAddress = address;
        onServerConfigurationChanged();
    }

    public final String getPassword() {
        return mPassword;
    }
    
    public void setPassword(String password) {
        // Null and "" are both stored as null, so callers only need one check for "no password".
        if (password != null && password.length() > 0) {
            mPassword = password;
        } else {
            mPassword = null;
        }
        onServerConfigurationChanged();
    }
    
    public final String getUsername() {
        return mUsername;
    }

    public final void setUsername(String username) {
        mUsername = username;
        onServerConfigurationChanged();
    }
    
    /**
     * Returns this so calls can be chained.
     */
    public Server setPasswordSaved(boolean saved) {
        mPasswordSaved = saved;
        onServerConfigurationChanged();
        return this;
    }
    
    public boolean isPasswordSaved() {
        return mPasswordSaved;
    }
    
    public String getBaseURL() {
        return mBaseURL;
    }
    
    public void setBaseURL(String baseURL) {
        mBaseURL = baseURL;
    }

	public int getPort() {
		return mPort;
	}

	public void setPort(int port) {
		mPort = port;
		onServerConfigurationChanged();
	}

	public String getInitialDirectory() {
		return mInitialDirectory;
	}

	public void setInitialDirectory(String initialDirectory) {
		mInitialDirectory = initialDirectory;
		onServerConfigurationChanged();
	}
    
    /**
     * Runs any code that needs to be executed after a server configuration value changes
     */
    protected abstract void onServerConfigurationChanged();

    /**
     * Obtains a connection to the server, and logs in if necessary!
     */
    protected abstract void connectAndLogIn() throws FilesystemException, AuthNeededException;

    /**
     * Disconnects from the server and logs out if necessary!
     */
    protected abstract void logOutAndDisconnect() throws FilesystemException, AuthNeededException;

}
