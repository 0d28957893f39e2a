/*
 * Declares a public class with no fields or methods.
 */
package com.raldetra.quoda.tmlanguage;

public class FormatStringParser {
}
