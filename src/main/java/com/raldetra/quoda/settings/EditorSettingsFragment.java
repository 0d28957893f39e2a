/*
 * Declares an empty preference fragment subclass that is annotated to target the Honeycomb API
 * level.
 */
package com.raldetra.quoda.settings;

import android.annotation.TargetApi;
import android.os.Build;
import android.preference.PreferenceFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class EditorSettingsFragment extends PreferenceFragment {
}
