/*
 * Serializable text range from start to end, tagged with one of the two TYPE_ constants; all
 * fields are public and can be changed.
 */
package com.raldetra.quoda.styler;

import java.io.Serializable;

public class ContextSpan implements Serializable {

	private static final long serialVersionUID = 5481696763037539504L;

	public static final int TYPE_HTML_TAG = 0;
	public static final int TYPE_CSS_VALUES = 1;

	public int start;
	public int end;
	public int TYPE;

	public ContextSpan(int start, int end, int type) {
		this.start = start;
		this.end = end;
		this.TYPE = type;
	}
}
