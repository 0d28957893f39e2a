/*
 * Stores saved server connections in one SQLite table and turns rows back into FTPServer,
 * FTPSServer or SFTPServer objects. Writes go through addServer and updateServer, which map the
 * object's class to a type string and fill ContentValues, while getServer and getAllServers read
 * that type string back to pick which class to build. FTPS rows use two type strings, one for
 * implicit and one for explicit mode, so that flag survives without its own column. The three SFTP
 * columns are filled only for SFTP servers and read back only when the type says SFTP. The schema
 * is at version 2, and onUpgrade adds the SFTP columns to version 1 tables.
 */
package com.raldetra.quoda.filesystem;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raldetra.quoda.QuodaApplication;

import java.util.ArrayList;

public class ServersDatabaseHandler extends SQLiteOpenHelper {
    
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open,
     * so onUpgrade needs a branch for each step.
     */
    private static final int DATABASE_VERSION = 2;
    
    /* Databases */
    private static final String DATABASE_NAME = "servers_database";
    
    /* Tables */
    private static final String TABLE_SERVERS = "servers";
    
    /* Column Names */
    /* General */
    private static final String KEY_ID = "uuid";
    /**
     * Holds one of the TYPE_ values below, and the readers use it to choose the Server subclass.
     */
    private static final String KEY_TYPE = "type";
    private static final String KEY_NAME = "name";
    private static final String KEY_USERNAME = "username";
    /**
     * Null or empty here means the password was not saved; both readers check for both cases.
     */
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_INITIAL_DIR = "initial_directory";
    private static final String KEY_BASE_URL = "base_url";
    private static final String KEY_PORT = "port";
    
    /* SFTP */
    private static final String KEY_SFTP_AUTHENTICATION_METHOD = "sftp_auth_method";
    /**
     * The three SFTP columns stay null for rows of other types when added by addServer.
     */
    private static final String KEY_SFTP_KEY_PATH = "sftp_key_path";
    private static final String KEY_SFTP_PASSPHRASE = "sftp_passphrase";
    
    /* Type Values */
    private static final String TYPE_FTP = "ftp";
    /**
     * Implicit FTPS is stored as "ftps" and explicit FTPS as "ftpes", which keeps the isImplicit
     * flag without a separate column.
     */
    private static final String TYPE_FTPS = "ftps";
    private static final String TYPE_SFTP = "sftp";
    private static final String TYPE_FTPES = "ftpes";
    
    /* Row Values */
    private static final String AUTH_PASSWORD = "auth_password";
    /**
     * Any stored method other than AUTH_PASSWORD is read back as key authentication.
     */
    private static final String AUTH_KEY = "auth_key";
    
    
    /**
     * Package-private, and it opens the database with the application context, so it does not
     * depend on the lifetime of any caller's context.
     */
    ServersDatabaseHandler() {
        super(QuodaApplication.getContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order here fixes the positional indexes 0 to 11 that getServer and
        // getAllServers use with cursor.getString and getInt.
        String CREATE = "CREATE TABLE " + TABLE_SERVERS + "("
                + KEY_ID + " TEXT PRIMARY KEY,"
                + KEY_TYPE + " TEXT,"
                + KEY_NAME + " TEXT,"
                + KEY_USERNAME + " TEXT,"
                + KEY_PASSWORD + " TEXT,"
                + KEY_ADDRESS + " TEXT,"
                + KEY_BASE_URL + " TEXT,"
                + KEY_PORT + " INTEGER, "
                + KEY_INITIAL_DIR + " TEXT,"
                + KEY_SFTP_AUTHENTICATION_METHOD + " TEXT,"
                + KEY_SFTP_KEY_PATH + " TEXT,"
                + KEY_SFTP_PASSPHRASE + " TEXT"
                + ")";
        
        db.execSQL(CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 tables lack the three SFTP columns. ALTER TABLE ADD COLUMN appends them, so
        // they end up last, as in onCreate.
        if (oldVersion <= 1) {
            String addAuthMethodQuery = "ALTER TABLE " + TABLE_SERVERS + " ADD COLUMN "
                    + KEY_SFTP_AUTHENTICATION_METHOD + " TEXT";
            
            String addKeyPathQuery = "ALTER TABLE " + TABLE_SERVERS + " ADD COLUMN "
                    + KEY_SFTP_KEY_PATH + " TEXT";
            
            String addPassphraseQuery = "ALTER TABLE " + TABLE_SERVERS + " ADD COLUMN "
                    + KEY_SFTP_PASSPHRASE + " TEXT";
            
            db.execSQL(addAuthMethodQuery);
            db.execSQL(addKeyPathQuery);
            db.execSQL(addPassphraseQuery);
        }
    }
    
    /**
     * Inserts a new row keyed by the server's uuid, and a server of any other class is silently
     * ignored.
     */
    public void addServer(Server server) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        // Figure out type
        String type;
        // For an FTPS server the stored type depends on isImplicit, for example an implicit server
        // gives "ftps" and an explicit one gives "ftpes".
        if (server instanceof FTPServer) {
            type = TYPE_FTP;
        } else if (server instanceof FTPSServer) {
            if (((FTPSServer) server).isImplicit()) {
                type = TYPE_FTPS;
            } else {
                type = TYPE_FTPES;
            }
        } else if (server instanceof SFTPServer) {
            type = TYPE_SFTP;
        } else {
            return;
        }
        
        values.put(KEY_ID, server.getUuid());
        values.put(KEY_TYPE, type);
        values.put(KEY_NAME, server.getDisplayName());
        values.put(KEY_ADDRESS, server.getAddress());
        values.put(KEY_USERNAME, server.getUsername());
        
        // When the password is not to be kept, the column is stored as NULL, which the readers
        // treat as not saved.
        if (server.isPasswordSaved()) {
            values.put(KEY_PASSWORD, server.getPassword());
        } else {
            values.putNull(KEY_PASSWORD);
        }
        values.put(KEY_PORT, server.getPort());
        values.put(KEY_INITIAL_DIR, server.getInitialDirectory());
        values.put(KEY_BASE_URL,    server.getBaseURL());
        
        // Setup special cases
        if (server instanceof SFTPServer) {
            SFTPServer sftpServer = ((SFTPServer) server);
            
            String authMethod;
            if (sftpServer.getAuthenticationMethod() == SFTPServer.AuthenticationMethod.PASSWORD) {
                authMethod = AUTH_PASSWORD;
            } else {
                authMethod = AUTH_KEY;
            }
            
            values.put(KEY_SFTP_AUTHENTICATION_METHOD, authMethod);
            values.put(KEY_SFTP_KEY_PATH, sftpServer.getKeyPath());
            
            // The key passphrase follows the same rule as the password, NULL when it is not saved.
            if (sftpServer.isKeyPassphraseSaved()) {
                values.put(KEY_SFTP_PASSPHRASE, sftpServer.getKeyPassphrase());
            } else {
                values.putNull(KEY_SFTP_PASSPHRASE);
            }
        }
        
        db.insert(TABLE_SERVERS, null, values);
        db.close();
    }
    
    /**
     * Looks up one row by its id and returns null when no row matches or the stored type is
     * unknown. The int argument is turned into a string for the selection argument.
     */
    public Server getServer(int uuid) {
        SQLiteDatabase db = this.getReadableDatabase();
        
        Cursor cursor = db.query(TABLE_SERVERS,
                new String[] { KEY_ID, KEY_TYPE, KEY_NAME, KEY_USERNAME, KEY_PASSWORD,
                               KEY_ADDRESS, KEY_BASE_URL, KEY_PORT, KEY_INITIAL_DIR,
                               KEY_SFTP_AUTHENTICATION_METHOD, KEY_SFTP_KEY_PATH, KEY_SFTP_PASSPHRASE },
                KEY_ID + "=?", new String[]{ String.valueOf(uuid) }, null, null, null, null);
        
        if (cursor == null || !cursor.moveToFirst()) {
            return null;
        }
        
        String serverId = cursor.getString(0);
        String serverType = cursor.getString(1);
        
        Server server;
        // Each branch matches a TYPE_ string that addServer or updateServer writes, and the two
        // FTPS strings set the implicit flag to true or false.
        if (serverType.equals(TYPE_FTP)) {
            server = new FTPServer(serverId);
        } else if (serverType.equals(TYPE_FTPS)) {
            server = new FTPSServer(serverId);
            ((FTPSServer) server).setIsImplicit(true);
        } else if (serverType.equals(TYPE_FTPES)) {
            server = new FTPSServer(serverId);
            ((FTPSServer) server).setIsImplicit(false);
        } else if (serverType.equals(TYPE_SFTP)) {
            server = new SFTPServer(serverId);
        } else {
            return null;
        }
        
        server.setDisplayName(cursor.getString(2));
        server.setUsername(cursor.getString(3));
        // The stored password is set even when it is empty, and the saved flag is then worked out
        // from it: null or "" gives false.
        server.setPassword(cursor.getString(4));
        
        if (server.getPassword() == null || server.getPassword().length() == 0) {
        	server.setPasswordSaved(false);
        } else {
        	server.setPasswordSaved(true);
        }
        
        server.setAddress(cursor.getString(5));
        server.setBaseURL(cursor.getString(6));
        server.setPort(cursor.getInt(7));
        server.setInitialDirectory(cursor.getString(8));
        
        // Parse out the rest of the stuff for sftp
        if (server instanceof SFTPServer) {
            SFTPServer sftpServer = ((SFTPServer) server);
            
            SFTPServer.AuthenticationMethod authenticationMethod;
            // Here "auth_password" gives PASSWORD, and every other stored value gives KEY.
            if (cursor.getString(9).equals(AUTH_PASSWORD)) {
                authenticationMethod = SFTPServer.AuthenticationMethod.PASSWORD;
            } else {
                authenticationMethod = SFTPServer.AuthenticationMethod.KEY;
            }
            
            sftpServer.setAuthenticationMethod(authenticationMethod);
            sftpServer.setKeyPath(cursor.getString(10));
            String keyPassphrase = cursor.getString(11);
            sftpServer.setKeyPassphrase(keyPassphrase);
            
            if (keyPassphrase == null || keyPassphrase.length() == 0) {
            	sftpServer.setKeyPassphraseSaved(false);
            } else {
            	sftpServer.setKeyPassphraseSaved(true);
            }
        }
        
        return server;
    }
    
    /**
     * Builds a Server for each row in table order and skips rows whose type string is unknown.
     */
    public ArrayList<Server> getAllServers() {
        ArrayList<Server> servers = new ArrayList<Server>();
        
        String selectQuery = "SELECT  * FROM " + TABLE_SERVERS;
        
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        
        if (cursor.moveToFirst()) {
            do {
                String serverId = cursor.getString(0);
                String serverType = cursor.getString(1);
                
                Server server;
                if (serverType.equals(TYPE_FTP)) {
                    server = new FTPServer(serverId);
                } else if (serverType.equals(TYPE_FTPS) || serverType.equals(TYPE_FTPES)) {
                    server = new FTPSServer(serverId);
                    ((FTPSServer) server).setIsImplicit(serverType.equals(TYPE_FTPS));
                } else if (serverType.equals(TYPE_SFTP)) {
                    server = new SFTPServer(serverId);
                } else {
                    // In a do-while, continue jumps to the moveToNext() condition, so an unknown
                    // row is skipped without ending the loop.
                    continue;
                }
                
                server.setDisplayName(cursor.getString(2));
                server.setUsername(cursor.getString(3));
                
                // Unlike getServer, the password is set only when it is non-empty. A null or ""
                // password leaves the object's password untouched and marks it not saved.
                String password = cursor.getString(4);
                if (password == null || password.length() == 0) {
                	server.setPasswordSaved(false);
                } else {
                	server.setPassword(password);
                	server.setPasswordSaved(true);
                }
                
                server.setAddress(cursor.getString(5));
                server.setBaseURL(cursor.getString(6));
                server.setPort(cursor.getInt(7));
                server.setInitialDirectory(cursor.getString(8));
                
                if (server instanceof SFTPServer) {
                    SFTPServer sftpServer = ((SFTPServer) server);
                    
                    SFTPServer.AuthenticationMethod authenticationMethod;
                    // The same mapping as in getServer: only "auth_password" gives PASSWORD.
                    if (cursor.getString(9).equals(AUTH_PASSWORD)) {
                        authenticationMethod = SFTPServer.AuthenticationMethod.PASSWORD;
                    } else {
                        authenticationMethod = SFTPServer.AuthenticationMethod.KEY;
                    }
                    
                    sftpServer.setAuthenticationMethod(authenticationMethod);
                    
                    sftpServer.setKeyPath(cursor.getString(10));
                    String keyPassphrase = cursor.getString(11);
                    sftpServer.setKeyPassphrase(keyPassphrase);
                    
                    if (keyPassphrase == null || keyPassphrase.length() == 0) {
                    	sftpServer.setKeyPassphraseSaved(false);
                    } else {
                    	sftpServer.setKeyPassphraseSaved(true);
                    }
                }
                
                servers.add(server);
            } while(cursor.moveToNext());
        }
        
        return servers;
    }
    
    /**
     * Rewrites the row whose id equals the server's uuid. If no row has that id, nothing is
     * inserted or changed.
     */
    public void updateServer(Server server) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        
        String type;
        if (server instanceof FTPServer) {
            type = TYPE_FTP;
        } else if (server instanceof FTPSServer) {
            if (((FTPSServer) server).isImplicit()) {
                type = TYPE_FTPS;
            } else {
                type = TYPE_FTPES;
            }
        } else if (server instanceof SFTPServer) {
            type = TYPE_SFTP;
        } else {
            return;
        }
        
        values.put(KEY_ID, server.getUuid());
        values.put(KEY_TYPE, type);
        values.put(KEY_NAME, server.getDisplayName());
        values.put(KEY_ADDRESS, server.getAddress());
        values.put(KEY_USERNAME, server.getUsername());
        
        if (server.isPasswordSaved()) {
            values.put(KEY_PASSWORD, server.getPassword());
        } else {
        	// An unsaved password is written as "" here, while addServer writes NULL. Both readers
        	// treat either value as not saved.
        	values.put(KEY_PASSWORD, "");
        }
        values.put(KEY_PORT, server.getPort());
        values.put(KEY_INITIAL_DIR, server.getInitialDirectory());
        values.put(KEY_BASE_URL, server.getBaseURL());
        
        // For servers that are not SFTP, the SFTP columns are left out of values, so update keeps
        // whatever those columns already held.
        if (server instanceof SFTPServer) {
            SFTPServer sftpServer = (SFTPServer) server;
            
            String authenticationMethod;
            if (sftpServer.getAuthenticationMethod() == SFTPServer.AuthenticationMethod.PASSWORD) {
                authenticationMethod = AUTH_PASSWORD;
            } else {
                authenticationMethod = AUTH_KEY;
            }
            
            values.put(KEY_SFTP_AUTHENTICATION_METHOD, authenticationMethod);
            values.put(KEY_SFTP_KEY_PATH, sftpServer.getKeyPath());
            
            if (sftpServer.isKeyPassphraseSaved()) {
                values.put(KEY_SFTP_PASSPHRASE, sftpServer.getKeyPassphrase());
            } else {
                values.putNull(KEY_SFTP_PASSPHRASE);
            }
        }
        
        db.update(TABLE_SERVERS, values, KEY_ID + " = ?",
                new String[] { String.valueOf(server.getUuid()) });
    }
    
    /**
     * Runs updateServer once per list entry, so each server is matched by its own uuid.
     */
    public void updateAllServers(ArrayList<Server> servers) {
        for (Server s : servers) {
            updateServer(s);
        }
    }
    
    /**
     * Removes the row whose id equals the server's uuid, and does nothing if no row matches.
     */
    public void deleteServer(Server server) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_SERVERS, KEY_ID + " = ?",
                new String[] { String.valueOf(server.getUuid()) });
        db.close();
    }
}
