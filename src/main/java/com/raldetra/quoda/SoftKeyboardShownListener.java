/*
 * Callbacks for a change in on-screen keyboard visibility, one for each direction.
 */
package com.raldetra.quoda;

//==============================================================================
//INTERFACE
//==============================================================================

public interface SoftKeyboardShownListener {

	void onSoftKeyboardShown();

	void onSoftKeyboardHidden();

}
