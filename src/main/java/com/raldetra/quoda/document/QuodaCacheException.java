/*
 * Checked exception for cache failures; getMessage returns the constructor's message, which is
 * stored in its own field.
 */
package com.raldetra.quoda.document;

public class QuodaCacheException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	String mMessage;
	
	public QuodaCacheException(String message){
		mMessage = message;
	}
	
	@Override
	public String getMessage(){
		return mMessage;
	}
}
