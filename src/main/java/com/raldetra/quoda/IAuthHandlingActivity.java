/*
 * Declares how an activity accepts an AuthActivityHandler to install and later remove.
 */
package com.raldetra.quoda;

import android.support.annotation.NonNull;

import com.raldetra.quoda.filesystem.AuthActivityHandler;

public interface IAuthHandlingActivity {
    void setAuthHandler (@NonNull AuthActivityHandler authHandler);
    void removeAuthHandler ();
}
