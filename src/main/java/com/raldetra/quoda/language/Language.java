/*
 * Keeps at most one styler per language, cancelling the old one and building a fresh one on each
 * run, since a styler object refuses a second run.
 */
package com.raldetra.quoda.language;

public abstract class Language {

	private LanguageStyler mStyler;
	
	public final void runStyler(){
		cancelStyler();
		mStyler = getNewStylerObject();
		if(mStyler != null){
			mStyler.runStyler();
		}
	}
	
	public void cancelStyler(){
		if(mStyler != null){
			mStyler.cancel();
		}
		mStyler = null;
	}
	
	abstract LanguageStyler getNewStylerObject();
	
	public abstract String getName();
	
	public abstract String getLineComment();
	
	public abstract String getBlockCommentStart();
	
	public abstract String getBlockCommentEnd();
}
