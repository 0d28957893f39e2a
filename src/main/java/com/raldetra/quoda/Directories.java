package com.raldetra.quoda;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/*
 * This class declares static file paths that point to various
 * directories on the device.
 */
public class Directories {
    public static File DIRECTORY_DATA;
    public static File DIRECTORY_SDCARD;
    public static File DIRECTORY_QUODA;

    // Declare the constructor private, to prevent this class from being instantiated
    private Directories(Context context) { }

    /**
     * Must run with a Context before any field is read. Until then all three are null.
     */
    public static void initDirectories(Context context) {
        DIRECTORY_DATA = context.getFilesDir();
        DIRECTORY_SDCARD = Environment.getExternalStorageDirectory();
        // Hidden ".quoda" folder at the root of external storage.
        DIRECTORY_QUODA = new File(DIRECTORY_SDCARD.getAbsolutePath() + File.separator + ".quoda");

    }



}
