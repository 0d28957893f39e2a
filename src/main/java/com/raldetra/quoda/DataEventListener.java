/*
 * Callback through which DataController delivers each event code with its data array.
 */
package com.raldetra.quoda;

public interface DataEventListener {
    public void onReceiveEvent(int eventCode, Object[] data);
}
