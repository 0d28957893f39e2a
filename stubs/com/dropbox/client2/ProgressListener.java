// Stand-in for the Dropbox "client2" SDK: transfer progress callback type (the app always passes null).
package com.dropbox.client2;

public abstract class ProgressListener
{
}
