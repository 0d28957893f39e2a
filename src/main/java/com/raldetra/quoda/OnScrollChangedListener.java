package com.raldetra.quoda;

/**
 * A listener for when the CodeView scrolls
 */
public interface OnScrollChangedListener {
    /**
     * Parameters follow View.onScrollChanged: the new left and top offsets, then the old ones.
     */
    void onScrollChanged(int l, int t, int oldl, int oldt);  
}
