/*
 * Suggestion item that stores the name given at construction and returns it.
 */
package com.raldetra.quoda.codecompletion.suggestions;

public class CharacterEntity extends AutoSuggestionItem
{
	String name;
	
	public CharacterEntity(String name)
	{
		this.name = name;
	}
	
	@Override 
	public String getName() 
	{
		return name;
	}
}
