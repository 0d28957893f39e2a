/*
 * Base type for suggestion entries, whose subclasses supply only a name.
 */
package com.raldetra.quoda.codecompletion.suggestions;

public abstract class AutoSuggestionItem 
{
	public abstract String getName();
}
