/*
 * Callbacks through which an authorisation flow receives activity results and activity resumes.
 */
package com.raldetra.quoda.filesystem;

import android.content.Intent;

public interface AuthActivityHandler
{
	void onActivityResult(int requestCode, int resultCode, Intent data);
	void onActivityResume();
}
