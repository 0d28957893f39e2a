/*
 * Checked exception carrying the Filesystem that needs authorisation. runAuthorisation forwards
 * the activity and the success and cancel callbacks to that filesystem's authorise method and
 * returns its handler, or returns null when no filesystem was given.
 */
package com.raldetra.quoda.filesystem;

import android.app.Activity;

public class AuthNeededException extends Exception
{
	private static final long serialVersionUID = 1L;
	private Filesystem mFilesystem;

	public AuthNeededException(Filesystem filesystem)
	{
		super();
		this.mFilesystem = filesystem;
	}

	public Filesystem getFilesystem()
	{
		return this.mFilesystem;
	}

	public AuthActivityHandler runAuthorisation(Activity currentActivity, Runnable onAuthorised, Runnable onCancelledAuthorisation)
	{
		if(this.mFilesystem != null)
		{
			return this.mFilesystem.authorise(currentActivity, onAuthorised, onCancelledAuthorisation);
		}

		return null;
	}

}
