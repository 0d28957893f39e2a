/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.raldetra.quoda.parser;

public abstract class Pattern {
}
