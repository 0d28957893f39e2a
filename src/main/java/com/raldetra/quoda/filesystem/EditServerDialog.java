/*
 * Runs an add-or-edit dialog for one remote server entry of type FTP, implicit FTPS, explicit FTPS
 * or SFTP. The caller optionally supplies a server and a listener, then calls show(). show()
 * builds the title, buttons and layout, creates and shows the dialog, fills the widgets from the
 * server, and then attaches its own button and spinner handlers. Save copies the form into a
 * Server object and hands it to FilesystemsManager, while Test builds a temporary Server from the
 * same form and connects to it on a background thread. Every handler reads the same fixed spinner
 * positions, so reordering any options array changes what is saved and tested.
 */
package com.raldetra.quoda.filesystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.raldetra.quoda.FilebrowserFragment;
import com.raldetra.quoda.R;
import com.raldetra.quoda.Utils;

import java.util.ArrayList;

/**
 * Extends AlertDialog.Builder so that the inherited setTitle, setView and button setters configure
 * the dialog. Each instance is meant for one show() call, because show() stores the created dialog
 * and the bound widgets in fields.
 */
public class EditServerDialog extends AlertDialog.Builder {

    /**
     * Optional callback target; every use is null-checked, so a dialog without a listener still
     * saves and deletes.
     */
    private EditServerListener mListener;
    /**
     * Set by show(). The Save, Test and Delete flows dismiss this dialog only after their own work
     * succeeds.
     */
    private AlertDialog mDialog;
    
    /**
     * Type positions are 0 FTP, 1 implicit FTPS, 2 explicit FTPS and 3 SFTP. updateInformation,
     * performSave, TestTask and the type listener all depend on this order.
     */
    private Spinner mServerType;
    private EditText mPort;
    private EditText mAddress;
    private EditText mUsername;
    private EditText mPassword;
    private EditText mName;
    private EditText mBaseUrl;
    private EditText mInitialFolder;
    /**
     * Position 0 means password authentication and position 1 means key authentication; this
     * spinner only matters for SFTP.
     */
    private Spinner mAuthenticationOptions;
    /**
     * Position 0 means always ask for the password and position 1 means save it. The same
     * positions decide whether the password field is shown, required and stored.
     */
    private Spinner mPasswordOptions;
    private EditText mPrivateKeyPath;
    private Button mPrivateKeyBrowse;
    /**
     * Position 0 means ask for the key passphrase and position 1 means save it, in the same way as
     * mPasswordOptions.
     */
    private Spinner mPrivateKeyOptions;
    private EditText mPrivateKeyPassphrase;

    /**
     * A null value means add mode and a non-null value means edit mode. performSave may replace it
     * with a new object of a different subclass.
     */
    private Server mServer;
    /**
     * Delete is offered only when this flag is set and a server is being edited.
     */
    private boolean mAllowDeleteOption;

    /**
     * Used as the context for inflation, nested dialogs and toasts. The browse handler casts it to
     * FragmentActivity.
     */
    private Activity mActivity;
    
    /**
     * Stores the activity and the delete flag only; no views exist until show().
     */
    public EditServerDialog(Activity activity, boolean showDeleteOption) {
        super(activity);
        
        if (activity == null) {
            throw new IllegalArgumentException("Supplied activity cannot be null");
        }
        
        mActivity = activity;
        mAllowDeleteOption = showDeleteOption;
    }
    
    /**
     * Returns this, so it can be chained with setServer before show().
     */
    public EditServerDialog setListener(EditServerListener listener) {
        mListener = listener;
        return this;
    }
    
    /**
     * The order matters here. The builder must be configured before create(), and the dialog's
     * buttons only become available from getButton after show(), so the handlers are attached
     * last. The spinner listeners are attached after updateInformation has filled the widgets.
     */
    public AlertDialog show() {
        ScrollView root = setLayout();
        
        mDialog = super.create();
        // Asks for the soft keyboard to be visible when the dialog opens.
        mDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);        
        mDialog.show();
        
        updateInformation(root);
        setButtonListeners(root);
        mPasswordOptions.setOnItemSelectedListener(onPasswordSelectionChangedListener);
        mPrivateKeyOptions.setOnItemSelectedListener(onPassphraseOptionsChangedListener);
        mServerType.setOnItemSelectedListener(onServerTypeSelectionChangedListener);
        mAuthenticationOptions.setOnItemSelectedListener(onAuthMethodSelectionChangedListener);
        
        return mDialog;
    }
    
    /**
     * Chooses the title from the mode and registers the buttons. The negative button becomes
     * Delete when editing with deletion allowed, and Cancel when deletion is not allowed. When
     * deletion is allowed but no server is set, this method registers no negative button.
     */
    private ScrollView setLayout() {
        if (mServer == null) {
            setTitle("Add Server");
        } else {
            setTitle("Edit Server");
        }
        
        // Save and Test get null listeners here; setButtonListeners later attaches click handlers
        // directly, so a failed validation keeps the dialog open.
        setPositiveButton("Save", null);
        setNeutralButton("Test", null);
        
        if (mAllowDeleteOption && mServer != null) {
            // The confirmation asks a second time before deleting. Once the user confirms, the
            // server is removed from the manager, the edit dialog closes and then onDelete
            // receives the removed server.
            setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle("Confirm Delete");
                    builder.setMessage("Are you sure you want to delete " + mServer.getDisplayName() + "?");
                    builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {                                      
                            // Remove the server
                            FilesystemsManager.getInstance().deleteFilesystem(mServer);
                            
                            mDialog.dismiss();
                            
                            // Run the onDelete callback if set
                            if (mListener != null) {
                                mListener.onDelete(mServer);
                            }
                        }
                    });
                    builder.setNegativeButton("Cancel", null);
                    builder.show();
                }
            });
        } else if (!mAllowDeleteOption) {
            // Reports the cancel with the current mServer, which is null in add mode.
            setNegativeButton("Cancel", new DialogInterface.OnClickListener() {              
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        mListener.onCancel(mServer);
                    }
                }
            });
        }
        
        // Inflated with no parent because the AlertDialog provides the container. The root is
        // returned so that updateInformation can look up child views in it.
        ScrollView root = (ScrollView) mActivity.getLayoutInflater().inflate(R.layout.dialog_edit_server, null);
        setView(root);
        return root;
    }
    
    /**
     * Binds the widgets, gives each spinner its fixed option list, and in edit mode copies the
     * server into the form. The adapters must be set before any setSelection call, because the
     * selected positions index into them.
     */
    private void updateInformation(ScrollView root) {
        mServerType = (Spinner)root.findViewById(R.id.dialog_server_type);
        mPasswordOptions = (Spinner)root.findViewById(R.id.dialog_server_savepassword);
        mAuthenticationOptions = (Spinner)root.findViewById(R.id.dialog_server_password_or_key);
        mName = (EditText)root.findViewById(R.id.dialog_server_name);
        mAddress = (EditText)root.findViewById(R.id.dialog_server_address);
        mUsername = (EditText)root.findViewById(R.id.dialog_server_username);
        mPassword = (EditText)root.findViewById(R.id.dialog_server_password);
        mPrivateKeyOptions = (Spinner)root.findViewById(R.id.dialog_server_save_passphrase);
        mPrivateKeyPassphrase = (EditText)root.findViewById(R.id.dialog_server_passphrase);
        mBaseUrl = (EditText)root.findViewById(R.id.dialog_server_baseurl);
        mInitialFolder = (EditText)root.findViewById(R.id.dialog_server_initialfolder);
        mPort = (EditText)root.findViewById(R.id.dialog_server_port);
        mPrivateKeyPath = (EditText)root.findViewById(R.id.dialog_server_private_key);
        mPrivateKeyBrowse = (Button)root.findViewById(R.id.dialog_server_private_key_browse);
        
        // Fill spinner with data
        CharSequence[] typeOptions = {
            "FTP",
            "FTPS (FTP over TLS/SSL)",
            "FTPES (Explicit FTP over TLS/SSL)",
            "SFTP"
        };
        ArrayAdapter<CharSequence> typesAdapter = new ArrayAdapter<CharSequence>(mActivity, android.R.layout.simple_spinner_item, typeOptions);
        typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mServerType.setAdapter(typesAdapter);
        
        // Fill password options with data
        CharSequence[] passwordOptions = {
            "Always ask for password",
            "Save password"
        };
        ArrayAdapter<CharSequence> passwordAdapter = new ArrayAdapter<CharSequence>(mActivity, android.R.layout.simple_spinner_item, passwordOptions);
        passwordAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPasswordOptions.setAdapter(passwordAdapter);
        
        // Fill authentication method options with data
        CharSequence[] authOptions = {
            "Username/Password Authentication",
            "Public/Private Key Authentication"
        };
        ArrayAdapter<CharSequence> authAdapter = new ArrayAdapter<CharSequence>(mActivity, android.R.layout.simple_spinner_item, authOptions);
        authAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAuthenticationOptions.setAdapter(authAdapter);
        
        // Fill private key passphrase options with data
        CharSequence[] passphraseOptions = {
            "Ask for passphrase if needed",
            "Save passphrase"
        };
        ArrayAdapter<CharSequence> passphraseAdapter = new ArrayAdapter<CharSequence>(mActivity, android.R.layout.simple_spinner_item, passphraseOptions);
        passphraseAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPrivateKeyOptions.setAdapter(passphraseAdapter);
        
        // Set listeners for private key browsing
        mPrivateKeyBrowse.setOnClickListener(mOnBrowseClickListener);
        
        // Maps the server to the type position. For example, an FTPSServer with isImplicit() true
        // gives 1, an explicit FTPSServer gives 2, and an SFTPServer gives 3.
        if (mServer != null) {
            int serverTypeSelection = 0;
            if (mServer instanceof SFTPServer) {
                SFTPServer sftpServer = (SFTPServer)mServer;
                serverTypeSelection = 3;
                
                // Set up authentication method (username/password or public/private keys)
                SFTPServer.AuthenticationMethod authMethod = sftpServer.getAuthenticationMethod();
                if (authMethod == SFTPServer.AuthenticationMethod.PASSWORD) {
                    mAuthenticationOptions.setSelection(0);
                } else {
                    mAuthenticationOptions.setSelection(1);
                }
                
                // Set up private key options
                mPrivateKeyPath.setText(sftpServer.getKeyPath());
                // An unsaved passphrase leaves the field empty and selects "Ask" (0); a saved one
                // fills the field and selects position 1.
                if (!sftpServer.isKeyPassphraseSaved()) {
                    mPrivateKeyPassphrase.setText("");
                    mPrivateKeyOptions.setSelection(0);
                } else {
                    mPrivateKeyPassphrase.setText(sftpServer.getKeyPassphrase());
                    mPrivateKeyOptions.setSelection(1);
                }
                
                // Runs after the authentication spinner is set, because onSftpSelected reads its
                // position to decide which widgets to show.
                onSftpSelected();
            } else {
                if (mServer instanceof FTPServer) {
                    serverTypeSelection = 0;
                } else if (mServer instanceof FTPSServer) {
                    if (((FTPSServer)mServer).isImplicit()) {
                        serverTypeSelection = 1;
                    } else {
                        serverTypeSelection = 2;
                    }
                }
                
                onFtpSelected();
            }
            mServerType.setSelection(serverTypeSelection);
            
            // An unsaved password selects position 0, which hides the password field below.
            mPasswordOptions.setSelection(!mServer.isPasswordSaved() ? 0 : 1);
            mName.setText(mServer.getDisplayName());
            mAddress.setText(mServer.getAddress());
            mUsername.setText(mServer.getUsername());
            mPassword.setText(mServer.getPassword());
            mBaseUrl.setText(mServer.getBaseURL());
            mInitialFolder.setText(mServer.getInitialDirectory());
            // The port is shown as decimal text, and getPort parses it back on save.
            mPort.setText(Integer.toString(mServer.getPort()));
        }
        
        // Sets the password field's visibility from the save-password choice as the last
        // visibility step.
        if (mPasswordOptions.getSelectedItemPosition() == 0) {
            mPassword.setVisibility(View.GONE);
        } else {
            mPassword.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Changes the port to 22 only when it is exactly "21", so a custom port such as 2121 is kept.
     * Then it shows the authentication spinner and only the widgets for the chosen method, plus
     * the password or passphrase field when its save option is at position 1.
     */
    private void onSftpSelected() {
        if (mPort.getText().toString().equals("21")) {
            mPort.setText("22");
        }
        
        mAuthenticationOptions.setVisibility(View.VISIBLE);
        
        if (mAuthenticationOptions.getSelectedItemPosition() == 0) {
            mPrivateKeyPath.setVisibility(View.GONE);
            mPrivateKeyOptions.setVisibility(View.GONE);
            mPrivateKeyPassphrase.setVisibility(View.GONE);
            
            mPasswordOptions.setVisibility(View.VISIBLE);
            if (mPasswordOptions.getSelectedItemPosition() == 0) {
                mPassword.setVisibility(View.GONE);
            } else {
                mPassword.setVisibility(View.VISIBLE);
            }
        } else {
            mPrivateKeyPath.setVisibility(View.VISIBLE);
            mPasswordOptions.setVisibility(View.GONE);
            mPassword.setVisibility(View.GONE);
            mPrivateKeyOptions.setVisibility(View.VISIBLE);
            if (mPrivateKeyOptions.getSelectedItemPosition() == 0) {
                mPrivateKeyPassphrase.setVisibility(View.GONE);
            } else {
                mPrivateKeyPassphrase.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Mirrors onSftpSelected for the FTP types. It changes the port from exactly "22" to 21, hides
     * every SFTP-only widget including the browse button, and restores the password choice.
     */
    private void onFtpSelected() {
        if (mPort.getText().toString().equals("22")) {
            mPort.setText("21");
        }
        
        mAuthenticationOptions.setVisibility(View.GONE);
        mPrivateKeyPath.setVisibility(View.GONE);
        mPrivateKeyOptions.setVisibility(View.GONE);
        mPrivateKeyPassphrase.setVisibility(View.GONE);
        mPrivateKeyBrowse.setVisibility(View.GONE);
        mPasswordOptions.setVisibility(View.VISIBLE);
        
        if (mPasswordOptions.getSelectedItemPosition() == 0) {
            mPassword.setVisibility(View.GONE);
        } else {
            mPassword.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Attaching a View.OnClickListener directly to the dialog's buttons skips AlertDialog's
     * automatic dismiss. Each handler therefore decides for itself when the dialog closes.
     */
    private void setButtonListeners(ScrollView root) {
        Button saveButton = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSave();
            }
        });
        
        Button testButton = mDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performTest();
            }
        });
        
        // This replaces the listener the builder attached to the negative button. Delete is
        // offered only when editing and when deletion is allowed; otherwise the button runs the
        // cancel callback and dismisses.
        Button cancelDeleteButton = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        cancelDeleteButton.setOnClickListener(new View.OnClickListener() {          
            @Override
            public void onClick(View v) {
                if (mServer != null && mAllowDeleteOption) {
                    performDelete();
                } else {
                    if (mListener != null) {
                        mListener.onCancel(mServer);
                    }
                    mDialog.dismiss();
                }
            }
        });
    }
    
    /**
     * Shows a separate confirmation dialog, so the edit dialog stays open until the user confirms.
     * Cancel closes only the confirmation. After confirmation, the server is deleted from the
     * manager, then the edit dialog is dismissed, then onDelete is called.
     */
    private void performDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Confirm Delete");
        builder.setMessage("Are you sure you want to delete " + mServer.getDisplayName() + "?");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {                                      
                // Remove the server
                FilesystemsManager.getInstance().deleteFilesystem(mServer);
                
                mDialog.dismiss();
                
                // Run the onDelete callback if set
                if (mListener != null) {
                    mListener.onDelete(mServer);
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
    
    /**
     * Validates the form, rejects duplicate names, then creates, reuses or replaces the Server
     * object. It copies every field, stores the server through the manager, notifies the listener
     * and closes the dialog. Each early return leaves the dialog open with a toast.
     */
    private void performSave() {
        if (!requiredFieldsCompleted()) {
            showToast("Fill in all required fields");
            return;
        }
        
        // Check if a server with that name already exists
        String name = mName.getText().toString();
        // The name comparison ignores case. For example, when editing "Home" and renaming it to
        // "home", the match has the same UUID and is allowed. Adding "HOME" while "Home" exists
        // finds a match, and because there is no server being edited it is rejected.
        Server duplicateServer = getServerWithName(name);
        if (duplicateServer != null && ((mServer == null) || (mServer != null && !duplicateServer.getUuid().equals(mServer.getUuid())))) {
            showToast(name + " already exists");
            return;
        }
        
        // Captured before mServer is assigned below, so the add-versus-update decision reflects
        // the mode the dialog opened in.
        boolean isNewServer = mServer == null;
        
        int typeSpinnerSelection = mServerType.getSelectedItemPosition();
        if (isNewServer) {
            // In add mode, the manager creates an instance of the class that matches the selected
            // position.
            if (typeSpinnerSelection == 0) {
                mServer = FilesystemsManager.getInstance().createServer(FTPServer.class);
            } else if ((typeSpinnerSelection == 1) || (typeSpinnerSelection == 2)) {
                mServer = FilesystemsManager.getInstance().createServer(FTPSServer.class);
                if (typeSpinnerSelection == 1) {
                    ((FTPSServer)mServer).setIsImplicit(true);
                } else {
                    ((FTPSServer)mServer).setIsImplicit(false);
                }
            } else if (typeSpinnerSelection == 3) {
                mServer = FilesystemsManager.getInstance().createServer(SFTPServer.class);
            }
        } else {
            // Check if we need to replace the server object (for server type changes)
            if ((typeSpinnerSelection == 0) && !(mServer instanceof FTPServer)) {
                mServer = new FTPServer(mServer.getUuid());
            } else if ((typeSpinnerSelection == 1) || (typeSpinnerSelection == 2)) {
                // Switching between implicit and explicit FTPS keeps the existing object and only
                // changes its implicit flag.
                if (!(mServer instanceof FTPSServer)) {
                    mServer = new FTPSServer(mServer.getUuid());
                }
                
                if (typeSpinnerSelection == 1) {
                    ((FTPSServer)mServer).setIsImplicit(true);
                } else {
                    ((FTPSServer)mServer).setIsImplicit(false);
                }
            } else if ((typeSpinnerSelection == 3) && !(mServer instanceof SFTPServer)) {
                mServer = new SFTPServer(mServer.getUuid());
            }
        }
                
        // The text fields are copied as entered, and the port comes from getPort.
        mServer.setAddress(mAddress.getText().toString());
        mServer.setBaseURL(mBaseUrl.getText().toString());
        mServer.setInitialDirectory(mInitialFolder.getText().toString());
        mServer.setDisplayName(mName.getText().toString());
        mServer.setPort(getPort());
        mServer.setUsername(mUsername.getText().toString());
        
        // Save password option
        if (mPasswordOptions.getSelectedItemPosition() == 0) {
            // "Always ask" stores null as the password, so nothing typed in the hidden field is
            // kept.
            mServer.setPasswordSaved(false).setPassword(null);
        } else {
            mServer.setPasswordSaved(true).setPassword(mPassword.getText().toString());
        }
        
        // Checked after any type replacement, so SFTP-specific fields are written only when the
        // final object is an SFTPServer.
        if (mServer instanceof SFTPServer) {
            saveSftpSpecificFields((SFTPServer)mServer);
        }
        
        // The manager is updated before the listener is called, so callbacks see the stored state.
        // The dialog is dismissed last.
        if (isNewServer) {
            FilesystemsManager.getInstance().addServer(mServer);
        } else {
            FilesystemsManager.getInstance().updateServer(mServer);
        }
        
        if (mListener != null) {
            if (isNewServer) {
                mListener.onAddServerComplete(mServer);
            } else {
                mListener.onEditServerComplete(mServer);
            }
        }
        
        mDialog.dismiss();
    }
    
    /**
     * Password authentication clears the key path and passphrase. Key authentication stores the
     * path and keeps the passphrase only when "Save passphrase" (position 1) is selected;
     * otherwise the passphrase is null and marked as not saved.
     */
    private void saveSftpSpecificFields(SFTPServer server) {
        if (mAuthenticationOptions.getSelectedItemPosition() == 0) {
            server.setAuthenticationMethod(SFTPServer.AuthenticationMethod.PASSWORD);
            server.setKeyPassphrase(null);
            server.setKeyPath(null);
        } else {
            server.setAuthenticationMethod(SFTPServer.AuthenticationMethod.KEY);
            server.setKeyPath(mPrivateKeyPath.getText().toString());
            if (mPrivateKeyOptions.getSelectedItemPosition() == 0) {
                server.setKeyPassphrase(null);
                server.setKeyPassphraseSaved(false);
            } else {
                server.setKeyPassphrase(mPrivateKeyPassphrase.getText().toString());
                server.setKeyPassphraseSaved(true);
            }
        }
    }
    
    /**
     * Scans the manager's filesystems in order and returns the first Server whose display name
     * matches ignoring case. Non-server filesystems are skipped, and the result is null when
     * nothing matches.
     */
    private Server getServerWithName(String name) {
        ArrayList<Filesystem> filesystems = FilesystemsManager.getInstance().list();
        for (Filesystem fs : filesystems) {
            if (fs instanceof Server && ((Server)fs).getDisplayName().equalsIgnoreCase(name)) {
                return (Server)fs;
            }
        }
        
        return null;
    }
    
    /**
     * Requires non-empty name, address and username. The password is required only when "Save
     * password" is selected. For example, "Always ask" with an empty password passes. Port, base
     * URL, initial folder and key path are not checked.
     */
    private boolean requiredFieldsCompleted() {
        return mName != null && mName.getText().length() > 0
            && mAddress != null && mAddress.getText().length() > 0
            && mUsername != null && mUsername.getText().length() > 0
            && mPasswordOptions != null && mPassword != null
            && (mPasswordOptions.getSelectedItemPosition() == 0 || mPassword.getText().length() > 0);
    }
    
    /**
     * An empty or non-numeric port falls back to 21 whatever type is selected; for example, "abc"
     * gives 21 and "2222" gives 2222. A negative entry such as "-1" parses as -1, which
     * performTest rejects through its port < 0 check.
     */
    private int getPort() {
        int port;
        
        if (mPort.getText().length() == 0) {
            port = 21;
        } else {
            String portString = mPort.getText().toString();
            try {
                port = Integer.parseInt(portString);
            } catch (Exception e) {
                port = 21;
            }
        }
        
        return port;
    }
    
    /**
     * Checks network connectivity first, then address, username and port, and only then starts
     * TestTask. Nothing is saved and the edit dialog stays open.
     */
    private void performTest() {
        // Internet connection check
        if (!Utils.isConnectedToInternet()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("No Internet Connection");
            builder.setMessage("No internet connection. Make sure you are connected to Wifi or a cellular network, and that your device is not in aeroplane mMode.");
            builder.setNeutralButton("Dismiss", null);
            builder.show();
            return;
        }
        
        String address = mAddress.getText().toString();
        String username = mUsername.getText().toString();
        int port = getPort();
        
        if ((address.length() <= 0) || (username.length() <= 0) || (port < 0)) {
            showToast("Not all required fields completed");
            return;
        }
        
        // Read even when the field is hidden; TestTask uses it only if it is non-empty.
        String password = mPassword.getText().toString();
            
        // From Honeycomb onward, a plain execute() runs tasks one at a time, so the thread pool
        // executor is requested explicitly. Older versions use execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new TestTask(password).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
        } else {
            new TestTask(password).execute((Void[])null);
        }
    }
    
    /**
     * Builds a throwaway Server from the current form, connects and logs in, always tries to log
     * out, and returns a message for the user. Its mDialog field hides the outer one, so inside
     * this class mDialog means the progress dialog, not the edit dialog.
     */
    private class TestTask extends AsyncTask<Void, String, String> {
        
        ProgressDialog mDialog;
        String mPassword;
        String mKeyPassphrase;
        /**
         * Recorded in doInBackground and read in onPostExecute to decide whether to ask for
         * credentials and run the test again.
         */
        AuthNeededException mAuthException;
        
        public TestTask(String password) {
            mPassword = password;
        }
        
        /**
         * Runs on the UI thread before the background work. The progress dialog's Cancel button
         * calls cancel(true) on the task and closes the progress dialog.
         */
        public void onPreExecute() {            
            // Set up progress dialog
            mDialog = new ProgressDialog(mActivity);
            mDialog.setTitle("Testing connection...");
            mDialog.setMessage("Beginning test...");
            mDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {          
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    TestTask.this.cancel(true);
                    mDialog.dismiss();
                }
            });
            mDialog.show();
        }
        
        /**
         * Only the first string of each update is shown, and it replaces the previous progress
         * message.
         */
        public void onProgressUpdate(String... message) {
            String msg = message[0];
            mDialog.setMessage(msg);
        }
        
        @Override
        protected String doInBackground(Void... arg0) {            
            publishProgress("Initialising...");
            
            // Create a server object
            Server serverToUse = null;
            
            // Uses the same position order as performSave: 1 and 2 are both FTPSServer and differ
            // only in the implicit flag.
            int selection = mServerType.getSelectedItemPosition();
            if (selection == 0) {
                serverToUse = new FTPServer();
            } else if (selection == 1) {
                serverToUse = new FTPSServer();
                ((FTPSServer)serverToUse).setIsImplicit(true);
            } else  if (selection == 2) {
                serverToUse = new FTPSServer();
                ((FTPSServer)serverToUse).setIsImplicit(false);
            } else if (selection == 3) {
                serverToUse = new SFTPServer();
                SFTPServer sftpServer = (SFTPServer)serverToUse;
                if (mAuthenticationOptions.getSelectedItemPosition() == 0) {
                    sftpServer.setAuthenticationMethod(SFTPServer.AuthenticationMethod.PASSWORD);
                } else {
                    sftpServer.setAuthenticationMethod(SFTPServer.AuthenticationMethod.KEY);
                    sftpServer.setKeyPath(mPrivateKeyPath.getText().toString());
                    // In "Ask" mode the passphrase comes from mKeyPassphrase, which is null on the
                    // first run and filled in only for a run started after authorisation.
                    if (mPrivateKeyOptions.getSelectedItemPosition() == 0) {
                        sftpServer.setKeyPassphraseSaved(false);
                        sftpServer.setKeyPassphrase(mKeyPassphrase);
                    } else {
                        sftpServer.setKeyPassphraseSaved(true);
                        if (mPrivateKeyOptions.getSelectedItemPosition() == 1) {
                            sftpServer.setKeyPassphrase(mPrivateKeyPassphrase.getText().toString());
                        } else {
                            sftpServer.setKeyPassphrase(null);
                        }
                    }
                }
            }
            
            serverToUse.setDisplayName(mName.getText().toString());
            serverToUse.setAddress(mAddress.getText().toString());
            serverToUse.setUsername(mUsername.getText().toString());
            if (mPasswordOptions.getSelectedItemPosition() == 0) {
                serverToUse.setPasswordSaved(false);
            } else {
                serverToUse.setPasswordSaved(true);
            }
            // An empty password is not passed on, so the server keeps whatever password it was
            // constructed with.
            if (mPassword != null && mPassword.length() > 0) {
                serverToUse.setPassword(mPassword);
            }
            serverToUse.setPort(getPort());
            serverToUse.setBaseURL(mBaseUrl.getText().toString());
            serverToUse.setInitialDirectory(mInitialFolder.getText().toString());
            
            publishProgress("Connecting and logging in to server...");
            
            // A FilesystemException returns its user message. An AuthNeededException is recorded
            // and returns a generic login message. The finally block always tries to log out and
            // discards any error, so a failed disconnect cannot replace the result message.
            try {
                serverToUse.connectAndLogIn();
            } catch (FilesystemException e) {
                return e.getUserMessage();
            } catch (AuthNeededException e) {
                mAuthException = e;
                return "Unable to log in: check username and password";
            } finally {
                try {
                    serverToUse.logOutAndDisconnect();
                } catch (Exception e) { }
            }
            
            return "Successfully logged in and connected";
        }
        
        /**
         * Always closes the progress dialog first. A cancelled task shows nothing more.
         */
        public void onPostExecute(String message) {
            mDialog.dismiss();
            if (!isCancelled()) {
                // If login needed credentials and the user chose not to save the password, the
                // filesystem from the exception is asked to authorise. The test then reruns with
                // the password (or key passphrase) it now holds.
                if (mAuthException != null && mPasswordOptions.getSelectedItemPosition() == 0) {
                    mAuthException.getFilesystem().authorise(mActivity, new Runnable() {             
                        @Override
                        public void run() {
                            // The rerun takes the password, and for SFTP the key passphrase, that
                            // the filesystem holds after authorisation. Every other setting is
                            // read again from the form.
                            Server server = (Server)mAuthException.getFilesystem();
                            TestTask task = new TestTask(server.getPassword());
                            if (server instanceof SFTPServer) {
                                task.mKeyPassphrase = ((SFTPServer)server).getKeyPassphrase();
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
                            } else {
                                task.execute((Void[])null);
                            }
                        }
                    }, null);
                } else {
                    // Used for success, for a FilesystemException message, and for the generic
                    // login message when the password is saved.
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setTitle("Test Result");
                    builder.setMessage(message);
                    builder.setNeutralButton("OK", null);
                    builder.show();
                }
            }
        }
    }
    
    /**
     * Opens a file browser on the "local" filesystem so the user can pick a key file. The cast
     * requires a FragmentActivity, which is why the authentication listener shows the browse
     * button only in that case. Each folder listing saves its location under
     * "private_key_selector", so reopening the browser resumes in the last folder.
     */
    private View.OnClickListener mOnBrowseClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            final FilebrowserFragment browser = new FilebrowserFragment();
            FragmentActivity tempFragActivity = (FragmentActivity)mActivity;
            FragmentManager manager = tempFragActivity.getSupportFragmentManager();
                         
            // Set the filesystem to local filesystem
            final Filesystem local = FilesystemsManager.getInstance().getFilesystem("local");
            browser.setFilesystem(local);
            
            // Set up listener for file selection
            browser.setListener(new FilebrowserFragment.FilebrowserListener() {       
                @Override
                public void onFolderListed(FileObject folder) {
                    browser.saveLocation("private_key_selector");
                }
                
                @Override
                public void onFolderListStart(FileObject folder) { }
     
	            @Override
                public void onFilesystemException(FilesystemException exception) {
                    // getContext() here is the enclosing builder's context, since this anonymous
                    // class has no getContext of its own.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle("Error");
                    builder.setMessage("Unable to browse files: " + exception.getUserMessage());
                    builder.setNeutralButton("Dismiss", null);
                    builder.show();                 
                }

                @Override
                public void onAuthNeededException(AuthNeededException auth,
                        Runnable defaultAuthorisedAction) { }

                @Override
                public void onFileSelected(FileObject file) {
                    // Puts the selected file's path into the key path field and closes the
                    // browser; the path is saved only when Save succeeds.
                    mPrivateKeyPath.setText(file.getFilepath());
                    browser.dismiss();
                }
            });
            
            // Show the dialog
            browser.show(manager, "private_key_selector");
            // DialogFragment.show() commits its transaction asynchronously, so setting the title
            // and restoring the saved location wait for the setup callback.
            browser.runOnSetupComplete(new Runnable() {             
                @Override
                public void run() {
                    browser.getDialog().setTitle("Select Private Key File");
                    browser.browseLastSavedLocation("private_key_selector");
                }
            });
        }
    };
    
    // The first selection event of the password options spinner is ignored
    boolean mInitialSelectionFinished = false;
    /**
     * Shows the password field and moves focus to it when "Save password" is chosen, and hides it
     * for "Always ask". Skipping the first callback leaves the visibility set by updateInformation
     * in place and avoids moving focus when the dialog opens.
     */
    private AdapterView.OnItemSelectedListener onPasswordSelectionChangedListener = new AdapterView.OnItemSelectedListener() {
        
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int index,
                long arg3) {
            if (!mInitialSelectionFinished) {
                mInitialSelectionFinished = true;
            } else {
                if (mPassword != null) {
                    if (index == 0) {
                        mPassword.setVisibility(View.GONE);
                    } else {
                        mPassword.setVisibility(View.VISIBLE);
                        mPassword.requestFocus();
                    }
                }
            }
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> arg0) { }
    };
    
    /**
     * Switches between the password widgets and the key widgets. Inside each group, the password
     * or passphrase field is shown only when its save option is at position 1.
     */
    private AdapterView.OnItemSelectedListener onAuthMethodSelectionChangedListener = new AdapterView.OnItemSelectedListener() {
        
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
            if (index == 0) { // Password auth
                mPasswordOptions.setVisibility(View.VISIBLE);
                if (mPasswordOptions.getSelectedItemPosition() == 0) {
                    mPassword.setVisibility(View.GONE);
                } else {
                    mPassword.setVisibility(View.VISIBLE);
                }
                mPrivateKeyPath.setVisibility(View.GONE);                
                mPrivateKeyBrowse.setVisibility(View.GONE);
                mPrivateKeyOptions.setVisibility(View.GONE);
                mPrivateKeyPassphrase.setVisibility(View.GONE);
            } else {
                mPasswordOptions.setVisibility(View.GONE);
                mPassword.setVisibility(View.GONE);
                
                mPrivateKeyPath.setVisibility(View.VISIBLE);
                // The browse button is shown only for a FragmentActivity, because
                // mOnBrowseClickListener casts the activity to that type.
                if (mActivity instanceof FragmentActivity) {
                    mPrivateKeyBrowse.setVisibility(View.VISIBLE);
                } else {
                    mPrivateKeyBrowse.setVisibility(View.GONE);
                }
                mPrivateKeyOptions.setVisibility(View.VISIBLE);
                if (mPrivateKeyOptions.getSelectedItemPosition() == 0) {
                    mPrivateKeyPassphrase.setVisibility(View.GONE);
                } else {
                    mPrivateKeyPassphrase.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) { }            
    };
    
    /**
     * Position 3 switches to the SFTP layout; positions 0 to 2 share the FTP layout and its port
     * swap.
     */
    private AdapterView.OnItemSelectedListener onServerTypeSelectionChangedListener = new AdapterView.OnItemSelectedListener() {
        
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position == 3) {
                onSftpSelected();
            } else {
                onFtpSelected();
            }
        }
        
        @Override
        public void onNothingSelected(AdapterView<?> parent) { }
    };
    
    /**
     * Shows the passphrase field only when "Save passphrase" (position 1) is selected.
     */
    private AdapterView.OnItemSelectedListener onPassphraseOptionsChangedListener = new AdapterView.OnItemSelectedListener() {
        
        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int index, long arg3) {
            if (index == 0) { // Don't save passphrase
                mPrivateKeyPassphrase.setVisibility(View.GONE);
            } else { // Save passphrase
                mPrivateKeyPassphrase.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) { }              
    };
    
    
    /**
     * Must be called before show(), because the title, the Delete button and the field contents
     * are chosen there; null keeps add mode.
     */
    public EditServerDialog setServer(Server server) {
        mServer = server;    
        return this;
    }
    
    /**
     * Uses the long toast duration, with the activity as context.
     */
    public void showToast(String message) {
        Toast.makeText(mActivity, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Callbacks from the dialog. onCancel may receive null in add mode. The add and edit callbacks
     * run after the manager has been updated and receive the final object, which may be a new
     * instance after a type change.
     */
    public interface EditServerListener {
        abstract public void onCancel(Server server);
        abstract public void onDelete(Server server);
        abstract public void onAddServerComplete(Server server);
        abstract public void onEditServerComplete(Server server);
    }



}
