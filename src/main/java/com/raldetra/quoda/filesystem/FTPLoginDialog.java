/*
 * Asks for a server password, or for the private-key passphrase on an SFTP server using key
 * authentication, and stores the entry on the server object before running onPasswordEntered. The
 * message switches to retry wording when a secret was already saved or set, meaning an earlier
 * attempt failed. An empty entry opens a fresh dialog with the same callbacks, while Cancel, back
 * or a touch outside runs onCancelled. Callers must use show, because create returns null.
 */
package com.raldetra.quoda.filesystem;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.WindowManager;
import android.widget.EditText;

public class FTPLoginDialog extends AlertDialog.Builder
{
	private Server mServer;
	private Runnable mOnPasswordEntered;
	private Runnable mOnCancelled;
	
	public FTPLoginDialog(Context context, Server server, Runnable onPasswordEntered, Runnable onCancelled)
	{
		super(context);
		
		mServer = server;
		mOnPasswordEntered = onPasswordEntered;
		mOnCancelled = onCancelled;
	}

	public AlertDialog show()
	{
		// Only key-authenticated SFTP servers ask for a passphrase; every other server, including
		// password-authenticated SFTP, asks for a password.
		if(mServer instanceof SFTPServer && ((SFTPServer)mServer).getAuthenticationMethod() == SFTPServer.AuthenticationMethod.KEY)
		{
			setTitle("Enter Passphrase");
			
			SFTPServer sftp = (SFTPServer) mServer;

			// The first-time wording appears only when no passphrase is saved and none is set;
			// otherwise the existing one is taken to have failed.
			if(!sftp.isKeyPassphraseSaved() && sftp.getKeyPassphrase() == null)
			{
				setMessage("Enter private key passphrase for " + mServer.getDisplayName());
			}
			else
			{
				setMessage("Incorrect private key passphrase for " + mServer.getDisplayName() + ". Please enter correct passphrase:");
			}			
		}
		else
		{
			setTitle("Enter Password");
			
			if(!mServer.isPasswordSaved() && mServer.getPassword() == null)
			{
				setMessage("Please enter password for " + mServer.getDisplayName());
			}
			else
			{
				setMessage("Unable to login to " + mServer.getDisplayName() + ". Please enter password:");
			}
		}
		
		final EditText passwordBox = new EditText(getContext());
		passwordBox.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// The transformation method masks the typed characters.
		passwordBox.setTransformationMethod(PasswordTransformationMethod.getInstance());
		setView(passwordBox);
		
		setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{				
				// An empty entry opens a new dialog instead of running either callback, since this
				// one closes once a button is pressed.
				if(passwordBox.getText().length() == 0)
				{
					FTPLoginDialog newDialog = new FTPLoginDialog(getContext(), mServer, mOnPasswordEntered, mOnCancelled);
					newDialog.show();
				}
				else
				{
					String password = passwordBox.getText().toString();
					
					if(mServer instanceof SFTPServer)
					{
						SFTPServer sftp = (SFTPServer) mServer;
						
						// Branches the same way as the title, so the entry goes to the secret that
						// was asked for.
						if(sftp.getAuthenticationMethod() == SFTPServer.AuthenticationMethod.KEY)
							sftp.setKeyPassphrase(password);
						else
							sftp.setPassword(password);
					}
					else
					{
						mServer.setPassword(password);
					}
					
					if(mOnPasswordEntered != null)
						mOnPasswordEntered.run();
				}
			}
		});

		setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				if(mOnCancelled != null)
					mOnCancelled.run();
			}
		});

		// Back or a touch outside the dialog cancels it as the Cancel button does.
		setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				if(mOnCancelled != null)
					mOnCancelled.run();
			}
		});
		
		// Built through super.create because this class's create returns null; the soft input mode
		// opens the keyboard with the dialog.
		AlertDialog dialog = super.create();
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();
		
		return dialog;
	}
	
	/**
	 * Returns null; show builds and shows the dialog itself.
	 */
	public AlertDialog create()
	{
		return null;
	}
}
