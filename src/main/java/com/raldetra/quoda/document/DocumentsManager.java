/*
 * Keeps one static, shared list of Document objects, sorted case-insensitively by file name, in
 * which one document is flagged as displayed. Changes to the list or to the displayed document are
 * made while holding the list's lock, and are wrapped in DataController events. A lazily created
 * CacheHandler persists documents in three situations: the displayed one every two minutes, the
 * previously displayed one on each switch, and a closed one being deleted. load() rebuilds the
 * list from the cache and starts the two-minute timer.
 */
package com.raldetra.quoda.document;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.raldetra.quoda.DataController;
import com.raldetra.quoda.DataManager;
import com.raldetra.quoda.NewFileCreator;
import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.filesystem.FileObject;
import com.raldetra.quoda.language.LanguagesManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public final class DocumentsManager extends DataManager{

	private static final String TAG = "Documents Manager";
	/**
	 * Static, so every DocumentsManager instance sees the same list; setDocuments and load replace
	 * the list object itself rather than its contents.
	 */
	private static ArrayList<Document> mDocuments = new ArrayList<Document>();
	
	private static CacheHandler mCacheHandler;
	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, so
	 * the auto-cache runnable runs on that thread.
	 */
	private static Handler mAutoCacher = new Handler();
	
	/**
	 * Started by load(); each run reposts itself, so caching repeats until the callbacks are
	 * removed from the handler.
	 */
	private Runnable mAutoHandleCaching = new Runnable() {
        
    	@Override
        public void run() {
        	initializeCacheHandler();
        	mCacheHandler.updateDocument(getDisplayedDocument());
            mAutoCacher.postDelayed(mAutoHandleCaching, 120000L); //Cache the displayed document every two minutes
        }
    };

	public DocumentsManager(DataController coordinator) {
		
		super(coordinator);
	}
	
	/**
	 * A null list clears the documents. Otherwise the list is swapped in between
	 * EVENT_BEFORE_DISPLAYED_DOCUMENT_CHANGED and EVENT_AFTER_DISPLAYED_DOCUMENT_CHANGED, a document
	 * is marked displayed, and the list is re-sorted.
	 */
	public void setDocuments(ArrayList<Document> documents){
		
		synchronized(mDocuments){
			
			if(documents != null){
				
				for(int i = 0; i < documents.size(); i++){
					
					Document d = documents.get(i);
					
					if(d.isDisplayed()){
						break;
					}
				}
				
				sendEvent(DataController.EVENT_BEFORE_DISPLAYED_DOCUMENT_CHANGED);
				
				mDocuments = documents;
				
				// The displayed-document check inside this call flags the first document itself
				// when none is flagged; that is the first one in the order passed in, because
				// sorting happens only afterwards.
				setOneDocumentAsDisplayed();
				
				sendEvent(DataController.EVENT_AFTER_DISPLAYED_DOCUMENT_CHANGED);
			}
			
			else{
				
				// A null argument empties the current list in place and sends no events.
				mDocuments.clear();
			}	
		}
		
		sortDocuments();
	}
	
	/**
	 * Run checks to see if there are any documents, and then ensures a document is set as being selected.
	 */
	private void setOneDocumentAsDisplayed(){
		
		synchronized(mDocuments){
		
			if(getDisplayedDocument() == null && mDocuments.size() > 0){
				
				displayDocument(0);
			}
			
		}
	}
	
	/**
	 * Add a Document to the list
	 * @param document
	 */
	public void addDocument(Document document){
		
		initializeCacheHandler();
		
		synchronized(mDocuments){
            
			
            // A null document is kept out of the list, but it is still handed to the cache handler
            // below.
            if(document != null){
                mDocuments.add(document);
            }	

            mCacheHandler.addDocument(document);   
            
            sortDocuments();
            
            setOneDocumentAsDisplayed();
            
            DataController.getInstance().sendEvent(DataController.EVENT_DOCUMENT_LIST_CHANGED);
		}
        
	}
	
	private void sortDocuments(){
		
		// Orders by file name, ignoring case; for example "b.txt", "A.md", "c.java" become "A.md",
		// "b.txt", "c.java".
		Collections.sort(mDocuments, new Comparator<Document>(){

			@Override
			public int compare(Document d1, Document d2) {
				
				String s1 = d1.getFileName();
				String s2 = d2.getFileName();
				
				return s1.compareToIgnoreCase(s2);
			}
		});
	}
	
	/**
	 * Add a Document to the list and display it
	 * @param doc
	 */
	public void addAndDisplayDocument(Document doc){
		
		addDocument(doc);
		
		sortDocuments();
		
		// Looks the document up again after sorting, so its new position is used.
		displayDocument(doc);
		
	}
	
	/**
	 * Get the displayed document
	 * @return Document
	 */
	public Document getDisplayedDocument(){
		
		synchronized(mDocuments){
		
			// Returns the first flagged document in list order and null for an empty list. If none
			// is flagged, the first document is flagged here as a side effect, with no events sent
			// and no caching done.
			if(mDocuments.size() != 0){
				
				Iterator<Document> it = mDocuments.iterator();
				
				while(it.hasNext()){
					
					Document d = it.next();
					
					if(d.isDisplayed()){
						
						return d;
					}
				}
				
				mDocuments.get(0).setIsDisplayed(true);
				return mDocuments.get(0);
			}
			
			return null;
		}
	}
	
	/**
	 * Get the document at a particular index.
	 * @param index
	 * @return
	 */
	public synchronized Document getDocument(int index){
		
		synchronized(mDocuments){
		
			// An out-of-range index returns null instead of throwing.
			if(indexIsValid(index)){
				return mDocuments.get(index);
			}
			
			return null;
		}
	}
	
	/**
	 * Linear search comparing each document's UUID with id; returns null when none match.
	 */
	public synchronized Document getDocumentById(String id){
		
		Iterator<Document> it = mDocuments.iterator();
		
		while(it.hasNext()){
			Document d = it.next();
			
			if(d.getUUID().equals(id)){
				return d;
			}
		}
		
		return null;
	}
	
	public int getDisplayedDocumentIndex(){
		
		// On an empty list getDisplayedDocument returns null, so this gives -1.
		return mDocuments.indexOf(getDisplayedDocument());
	}
	
	/**
	 * Set a document as being the selected document in the arraylist.
	 * @param document
	 */
	public boolean displayDocument(Document document){
		
		synchronized(mDocuments)
		{
			// A document not in the list gives -1, which fails the check, so false is returned
			// with no events sent.
			int index = getIndexForDocument(document);
			
			if(indexIsValid(index)){
				return displayDocument(index);
			}
			
			return false;
		}
	}
	
	/**
	 * Set a document as being the selected document in the arraylist.
	 * @param index
	 */
	public boolean displayDocument(int index){
		
		initializeCacheHandler();
		
		synchronized(mDocuments)
		{	
			// Returns false without sending events for an invalid index or when the target is
			// already the displayed document.
			if(indexIsValid(index)){
				Iterator<Document> it = mDocuments.iterator();
				
				Document olddoc = null;
				
				while(it.hasNext()){
					Document d = it.next();
					
					if(d.isDisplayed()){
						olddoc = d;
						break;
					}
				}
				
				Document newdoc = mDocuments.get(index);
				if(newdoc == olddoc){
					return false;
				}
				
				sendEvent(DataController.EVENT_BEFORE_DISPLAYED_DOCUMENT_CHANGED);
				
				// The old document is unflagged and cached before the new one is flagged, so its
				// latest state is stored before the switch completes.
				if(olddoc != null){	
					olddoc.setIsDisplayed(false);
					
					//Freeze the documents while the old one is cached
					setDocumentsFrozen(true);
					
					//Cache the document data
					mCacheHandler.updateDocument(olddoc);
					
					//Unfreeze the documents
					setDocumentsFrozen(false);
				}
				
				newdoc.setIsDisplayed(true);
				
				sendEvent(DataController.EVENT_AFTER_DISPLAYED_DOCUMENT_CHANGED);
								
				return true;
			}
				
			return false;
		}
	}
	
	public int closeDocument(Document doc, boolean showUI, Context context){
		
		synchronized(mDocuments){
			
			// A document not in the list closes nothing and just reports the current displayed
			// index.
			if(indexIsValid(getIndexForDocument(doc))){
				return closeDocument(getIndexForDocument(doc), showUI, context);
			}			
			else{
				return getDisplayedDocumentIndex();
			}
		}

	}
	/**
	 * Close a document and, if it's selected, open another.
	 * @param index
	 */
	public int closeDocument(int index, boolean showUI, Context context){
		
		synchronized(mDocuments){
			
			// The close events are sent only for a valid index; either way the caller gets the
			// displayed index after the call.
			if(indexIsValid(index)){
				
				sendEvent(DataController.EVENT_BEFORE_DOCUMENT_CLOSED);
				
				performCloseDocument(index, showUI, context);
				
				sendEvent(DataController.EVENT_AFTER_DOCUMENT_CLOSED);
				
			}
			
			return getDisplayedDocumentIndex();
		}
	}
	
	private int performCloseDocument(int index, boolean showUI, Context context){
		
		initializeCacheHandler();
		
		Document document = getDocument(index);
		
		// The cache entry is deleted before the index check and before the document leaves the
		// list.
		mCacheHandler.deleteDocument(document);

		synchronized(mDocuments)
		{	
			if(indexIsValid(index)){
				
				// Closing the last remaining document first adds and displays a blank Untitled.txt
				// document, so the list never becomes empty.
				if(mDocuments.size() == 1){
					
					FileObject fileObject = new FileObject(false, "local");
					fileObject.setName("Untitled.txt");
					
					Document newdoc = new Document(1, "UTF-8", LanguagesManager.getInstance().getLanguage("unknown"), fileObject, false, 0);
					addAndDisplayDocument(newdoc);
					
					// Sorting may have moved the document being closed
					index = getIndexForDocument(document);
					
					if(showUI && context != null){
						Toast.makeText(context, "Created New File", Toast.LENGTH_LONG).show();
					}
				}

				setDocumentsFrozen(true);
				
				// Closing a document that is not displayed just removes it, and the displayed
				// document stays the same.
				if(getDisplayedDocumentIndex() != index){
					mDocuments.remove(index);
				}
				
				else if(index < getDocumentCount() - 1){
					
					// The next document slides into the freed index and is displayed. For example,
					// in [A, B, C] with B displayed at 1, B is removed and C, now at 1, is
					// displayed. The removed document is no longer in the list, so displayDocument
					// finds no old document to cache.
					mDocuments.remove(index);
					setDocumentsFrozen(false);
					displayDocument(index);
				}
				
				else if(index == mDocuments.size() - 1){
					
					// The displayed document was last, so the new last one is shown. For example,
					// in [A, B, C] with C displayed at 2, C is removed and B at 1 is displayed.
					mDocuments.remove(index);
					setDocumentsFrozen(false);
					displayDocument(getDocumentCount() - 1);
				}	
				else{
					Log.e(TAG, "Error closing document. Document index is valid, is that of displayed document, and is neither less than nor equal to the index of document at the top of the document arraylist");
				}
				
				// Also unfreezes after the plain-removal branch, which does not unfreeze by
				// itself.
				setDocumentsFrozen(false);
				
				return getDisplayedDocumentIndex();	
			}
			
			return getDisplayedDocumentIndex();
			
		}
	}
	
	/**
	 * Returns true if the given integer is a legal index in the ArrayList mDocuments
	 * @param index
	 * @return
	 */
	public boolean indexIsValid(int index){
		
		synchronized(mDocuments){
		
			// With three documents, only 0, 1 and 2 are valid; -1 and 3 are rejected.
			return index >= 0 && index < mDocuments.size();
		}
	}
	
	/**
	 * Sets the same frozen flag on every document currently in the list.
	 */
	public void setDocumentsFrozen(boolean frozen){
		
		synchronized(mDocuments)
		{	
			Iterator<Document> it = mDocuments.iterator();
			
			while(it.hasNext()){
				Document d = it.next();
				d.setFrozen(frozen);
			}
		}
	}
	
	public int getDocumentCount(){
		
		synchronized(mDocuments){
		
			return mDocuments != null ? mDocuments.size() : 0;
		}
	}
	
	public int getIndexForDocument(Document document){
		
		synchronized(mDocuments){
			return mDocuments.indexOf(document);
		}
	}
	
	public synchronized void cacheDocument(Document d){	
		initializeCacheHandler();
		mCacheHandler.updateDocument(d);
	}
	
	public synchronized void cacheDisplayedDocument(){
		
		initializeCacheHandler();
		mCacheHandler.updateDocument(getDisplayedDocument());
	}

	@Override
	public void receiveEvent(int eventCode, Object[] data) {}

	@Override
	public void onLowMemory() {}

	@Override
	public void onSetup()
	{
		// First-time setup creates a new file named Welcome.md through NewFileCreator.
		NewFileCreator.createNewFile(-1, "Welcome.md", false, QuodaApplication.getContext());
	}

	@Override
	public void load()
	{	
		initializeCacheHandler();
		
		//Schedule the caching of the displayed document every two minutes
        mAutoCacher.postDelayed(mAutoHandleCaching, 120000L); 
		
		mDocuments = mCacheHandler.getUnloadedDocuments();
        
        // Because getDisplayedDocument flags the first document when none is flagged, a non-empty
        // list takes the else branch and has each document's contents loaded; an empty list only
        // logs.
        if(getDisplayedDocument() == null)
        {
        	if(mDocuments.size() > 0){
        		mDocuments.get(0).setIsDisplayed(true);
        	}
        	Log.d(TAG, "No document was selected after documents were loaded up! This might be a sign of an error!");	
        }
        
        else{
        	
            for (Document document : mDocuments) {
                try {
                    // A failure for one document is logged with its UUID, and loading continues
                    // with the remaining documents.
                    mCacheHandler.loadDocument(document);
                } catch (QuodaCacheException e) {
                    Log.e("DocumentsManager", "An error occured when uncaching the contents of the document with UUID " + document.getUUID() + ":\n" + e.getMessage());
                }
            }
        }
        
        sortDocuments();
		
        // The base load runs only after the list has been filled and sorted.
        super.load();
		
	}

	public static DocumentsManager getInstance(){
		
		// Fetches the instance registered with the DataController singleton under this class and
		// casts it.
		return (DocumentsManager) DataController.getInstance().getDataManager(DocumentsManager.class);
	}
	
	private void initializeCacheHandler(){
		
		// Created on first use by any method that caches; the field is static, so all instances
		// share one handler.
		if(mCacheHandler == null){
			
			mCacheHandler = new CacheHandler();
		}
	}
}
