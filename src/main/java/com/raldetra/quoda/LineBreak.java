/*
 * Maps the line break codes to their characters and to menu labels; 0 and 2 are matched, and every
 * other code falls back to LF.
 */
package com.raldetra.quoda;

/**
 * Line break codes: 0 = CR, 1 = LF, 2 = CRLF.
 */
public class LineBreak {

	public static String toLineBreak(int code) {
		switch (code) {
		case 0:
			return "\r";
		case 2:
			return "\r\n";
		default:
			return "\n";
		}
	}

	public static String toStringWithDescription(int code) {
		switch (code) {
		case 0:
			return "CR (Classic Mac OS)";
		case 2:
			return "CRLF (Windows)";
		default:
			return "LF (Unix/Linux/Mac OS X)";
		}
	}
}
