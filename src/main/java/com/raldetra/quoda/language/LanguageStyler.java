/*
 * Base for the per-language highlighters. runStyler takes the displayed document, wraps it in a
 * stream and runs the subclass's parse on a background AsyncTask. That task collects spans into
 * fresh lists and hands them to the document on the main thread. A styler can instead run nested
 * through parse(stopat, ...), sharing the host's stream and span lists and stopping where stopat
 * first matches. Each object runs once, because mHasParsed blocks a second run. parse checks for
 * cancellation through isCancelled, which combines the styler's own flag with the task's state.
 */
package com.raldetra.quoda.language;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.raldetra.quoda.DataController;
import com.raldetra.quoda.QuodaPreferences;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.styler.ContextSpan;
import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.StyleSpan;
import com.raldetra.quoda.styler.SyntaxHighlightSpan;
import com.raldetra.quoda.styler.Theme;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LanguageStyler {
	
	/**
	 * Held per styler, so a new run leaves a run still in progress alone. Nested stylers
	 * write into the caller's.
	 */
	private ArrayList<ContextSpan> mContextSpans;
	
	private Document mDocument;
	private StringStream mStream;
	
	private ArrayList<SyntaxHighlightSpan> mSyntaxHighlightSpans;
	private StylingTask mTask;
	
	/**
	 * mHasParsed makes each styler single-use; isParsingAsPartOfAnotherLanguage marks a nested
	 * run, which has no task of its own.
	 */
	private boolean mHasParsed = false, mCancelled = false , isParsingAsPartOfAnotherLanguage = false;
	
	/**
	 * Exclusive end offset for parsing: the stream's eof for a top-level run, or where stopat
	 * matched for a nested one.
	 */
	int mParseEnd = 0;
	
	public class StylingTask extends AsyncTask<Void, Void, Void>
	{
		private boolean mError;
		
		@Override
		protected Void doInBackground(Void... params)
		{
			
			// The lists are replaced just before parse, so spans added by the subclass land only
			// in this run's lists.
			mSyntaxHighlightSpans = new ArrayList<SyntaxHighlightSpan>();
			mContextSpans = new ArrayList<ContextSpan>();
			
			try{
				parse();
			}catch (Exception e) {
				// Any exception from parse is logged with its stack trace and only sets mError, so
				// onPostExecute leaves the document's spans untouched.
				Log.e("LanguageStyler", "Error. Is cancelled? " + isCancelled() + ". Message: " + e.getMessage());
				
				Writer writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				e.printStackTrace(printWriter);
				String stack = writer.toString();
				Log.e("LanguageStyler", "Stack trace:\n" + stack);
				
				mError = true;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void v)
		{
			if(!mError){
				// Spans are applied only when neither the task nor the styler was cancelled and a
				// document was displayed; listeners are then told through DataController.
				if (!isCancelled() && !LanguageStyler.this.isCancelled() && mDocument != null) 
				{
					mDocument.setSpans(mSyntaxHighlightSpans);
					mDocument.setContextSpans(mContextSpans);
					DataController.getInstance().sendEvent(DataController.EVENT_DOCUMENT_SPANS_CHANGED);
				}
			}
		}
		
		public boolean cancelTask(){
			Log.d("LanguageStyler", "cancel() has been called. Cancelling styler task.");
			return cancel(true);
		}
	}
	
	public final void addSpan(StyleSpan pStyle, int pStart, int pEnd)
	{
		// Drops empty, reversed or out-of-range spans, such as (5, 5) or an end past the stream's
		// eof, so callers may pass raw match bounds.
		if(pEnd <= pStart || pEnd < 0 || pStart < 0 || pStart > mStream.eof() || pEnd > mStream.eof()){
			return;
		}
		SyntaxHighlightSpan s = new SyntaxHighlightSpan(pStyle, pStart, pEnd);
		mSyntaxHighlightSpans.add(s);
	}
	
	public final void addContextSpan(int pStart, int pEnd, int pType){
		// Same checks as addSpan, except the end may sit one past eof.
		if(pEnd <= pStart || pEnd < 0 || pStart < 0 || pStart > mStream.eof() || pEnd > mStream.eof() + 1){
			return;
		}
		mContextSpans.add(new ContextSpan(pStart, pEnd, pType));
	}
	
	public final Document getDocument()
	{
		return mDocument;
	}
	
	public final StringStream getStream()
	{
		return mStream;
	}
	
	public final Theme getTheme(){
		return QuodaPreferences.getInstance().getTheme();
	}
	
	public final boolean isCancelled()
	{
		// Returns true once cancel was called. Otherwise it follows the task's state, reports
		// false for a nested run, and reports true for a styler with neither, such as one never
		// started.
		if(!mCancelled)
		{
			
			if(mTask != null)
			{
				return mTask.isCancelled();
			}else if (isParsingAsPartOfAnotherLanguage)
			{
				return false;
			}
			
		}
		return true;
	}
	
	public final void runStyler(){
		// A second call only logs an error, so a new styler is needed for each run.
		if(mHasParsed){
			Log.e("LanguageParser.runStyler()","Tried to use a parser which has already been used");
		}else{
			mHasParsed = true;
			Log.d("LanguageStyler", "runStyler() has been called. Starting styler.");
			DocumentsManager man = DocumentsManager.getInstance();
			mDocument = man.getDisplayedDocument();
			
			isParsingAsPartOfAnotherLanguage = false;
			
			if(mTask != null){
				mTask.cancelTask();
			}
			mTask = new StylingTask();
			mStream = new StringStream(mDocument);
			// The stream wraps the displayed document, and the parse covers all of it.
			mParseEnd = mStream.eof();
			
			try{
				// executeOnExecutor exists only from API 11; there it places the task on the
				// shared thread pool rather than the default serial executor.
				if(Build.VERSION.SDK_INT < 11){
					mTask.execute((Void) null);
				}else{
					mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
				}
			}catch(Exception e){
				
			}
		}
	}
	
	public void cancel(){
		mCancelled = true;
		if(mTask != null){
			// cancel(true) may interrupt the worker; parse also sees mCancelled through
			// isCancelled and leaves its loops.
			mTask.cancel(true);
		}
		mTask = null;
	}
	
	public abstract boolean canParseLanguage(String language);
	
	public abstract void parse();
	
	public void parse(String stopat, StringStream source, Document document, ArrayList<SyntaxHighlightSpan> spans, ArrayList<ContextSpan> context){
		if(mHasParsed){
			Log.e("LanguageParser.parse(...)","Tried to use a parser which has already been used");
		}else{
			mHasParsed = true;
			mStream = source;
			mDocument = document;
			mSyntaxHighlightSpans = spans;
			mContextSpans = context;
			isParsingAsPartOfAnotherLanguage = true;
			mParseEnd = mStream.eof();
			
			if(stopat != null){
				// stopat is a regex; its first match at or after the stream's position bounds the
				// parse. With stopat END over abc END from position 0, mParseEnd becomes 4. With
				// no match or a null stopat, the parse runs to eof.
				Pattern stopAtPattern = Pattern.compile(stopat);
				Matcher m = stopAtPattern.matcher(mStream.getText());
				
				if(m.find(mStream.getPosition())){
					mParseEnd = m.start();
				}
			}
			
			// Runs synchronously on the caller's thread and adds spans to the caller's lists.
			parse();
		}
	}
	
	public int getParseEnd(){
		return mParseEnd;
	}
	
	protected ArrayList<SyntaxHighlightSpan> getSyntaxHighlgihtSpans(){
		return mSyntaxHighlightSpans;
	}
	
	protected ArrayList<ContextSpan> getContextSpans(){
		return mContextSpans;
	}
}
