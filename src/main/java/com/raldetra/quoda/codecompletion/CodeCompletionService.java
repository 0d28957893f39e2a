package com.raldetra.quoda.codecompletion;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.raldetra.quoda.CodeView;
import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.R;
import com.raldetra.quoda.UpgradeActivity;
import com.raldetra.quoda.Utils;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.snippet.Tabstop;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CodeCompletionService implements CodeCompletionPopupWindow.OnWindowDismissedListener
{
	/**
	 * Marker completion value for the colour picker command; the sort order and the click handler
	 * both recognise it by equals().
	 */
	public static final String COMPLETION_COMMAND_COLOR_PICKER = "\uFFFF";
	
	/**
	 * Chosen again on every call: a snippet choice list first, else the HTML handler for HTML
	 * documents.
	 */
	private static CodeCompletionHandler mHandler;
	private static boolean mInitialized = false;
	
	static PopupWindow mCodeCompletionPopup;
	
	static ListView mCodeCompletionList;
	

	/**
	 * Builds the shared popup once; showCodeCompletions guards this with mInitialized, and
	 * onLowMemory resets it.
	 */
	private static void initialize(final CodeView codeview)
	{
		LayoutInflater inflater = (LayoutInflater) codeview.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int suggestionwidth = Utils.dpAsPixels(200);
		View suggestionview = inflater.inflate(R.layout.autosuggestion, null, false);
		
		mCodeCompletionPopup = new PopupWindow(suggestionview, suggestionwidth, ViewGroup.LayoutParams.WRAP_CONTENT);
		mCodeCompletionPopup.setOutsideTouchable(true);
		mCodeCompletionPopup.setTouchable(true);
		// A background drawable is needed for setOutsideTouchable to dismiss the popup on outside
		// touches.
		mCodeCompletionPopup.setBackgroundDrawable(new BitmapDrawable());
		// Lets the soft keyboard stay usable while the popup is open.
		mCodeCompletionPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

	}
	
	@SuppressWarnings("deprecation")
	public static void showCodeCompletions(final CodeView codeview, final OnCodeCompletionCommandListener listener){
	
		try
		{
			Document document = DocumentsManager.getInstance().getDisplayedDocument();
			
			int start = codeview.getSelectionStart();
			int end = codeview.getSelectionEnd();

			// Completions are only offered for a bare cursor, never for a selected range.
			if (start == end)
			{
				if (!mInitialized){
					initialize(codeview);
					mInitialized = true;
				}

				mHandler = null;
				if (document.isInSnippetMode())
				{
					// Snippet tabstops are located relative to the snippet's own start, not the
					// document.
					int relativeStart = start - document.getSnippetStart(); 
					Tabstop sn = document.getCurrentlyInsertedSnippet().getSnippetContainingRange(relativeStart, relativeStart);
					if (sn != null)
					{
						ArrayList<String> suggestions = sn.getCodeCompletions();
						if (suggestions != null && suggestions.size() > 0){
							mHandler = new SnippetCodeCompletionHandler(sn);
						}
					}
				}
				
				//Use the HTML based handler for HTML documents when no handler has been set yet
				if (mHandler == null && document.getLanguage() != null && document.getLanguage().getName() != null && document.getLanguage().getName().equalsIgnoreCase("html")
				    && (mHandler == null || !(mHandler instanceof HtmlCodeCompletionHandler))){
					mHandler = new HtmlCodeCompletionHandler();
				}
				
				//Compute and show the suggestions if we have a handler
				if (mHandler != null)
				{
					
					ArrayList<CodeCompletionListItem> suggestions = mHandler.getCodeCompletions(document, document.getEditableText(), codeview.getSelectionStart());
					showCodeCompletionDropDown(suggestions, codeview, listener);
				}
			}
		}
		catch (Exception ex)
		{
			hide(codeview);
			Log.e("CodeCompletionService", "CodeCompletions came accross an exception when computing suggestions");
		}
	}

	private static void showCodeCompletionDropDown(final ArrayList<CodeCompletionListItem> suggestions, final CodeView codeview, final OnCodeCompletionCommandListener listener)
	{
		if (suggestions == null || suggestions.size() == 0)
		{
			if (mCodeCompletionPopup.isShowing())
				try{mCodeCompletionPopup.dismiss();}catch(Exception e){}
		}
		else
		{	
			if (mCodeCompletionList == null){
				mCodeCompletionList = (ListView) mCodeCompletionPopup.getContentView().findViewById(R.id.autosuggestion_list);
			}

			if (suggestions == null || suggestions.size() == 0){
				if (mCodeCompletionPopup.isShowing()){
					mCodeCompletionPopup.dismiss();
				}
				return;
			}
	        
			//Sort the adapter contents
			Collections.sort(suggestions, new Comparator<CodeCompletionListItem>(){
				@Override
				public int compare(CodeCompletionListItem component1, CodeCompletionListItem component2)
				{
					//The color picker command should always float to the top of the list of suggestions
					if (component1.getCompletion().equals(COMPLETION_COMMAND_COLOR_PICKER)){
						return -1;
					}
					else if (component2.getCompletion().equals(COMPLETION_COMMAND_COLOR_PICKER)){
						return 1;
					}
					else {
						String suggestion1 = component1.getTitle();
						String suggestion2 = component2.getTitle();
						return suggestion1.compareToIgnoreCase(suggestion2);
					}
				}
			});
			
			final CodeCompletionListAdapter adapter = new CodeCompletionListAdapter(codeview.getContext(), suggestions);
			mCodeCompletionList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
			//Handle click events for an individual suggestion item
			mCodeCompletionList.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> adapter, android.view.View view, int position, long id)
				{					
					// For non-premium users, every selection, including Enter and Tab via
					// onKeyDown, opens the upgrade screen instead of inserting text.
					if (QuodaApplication.isPremium())
					{
						CodeCompletionListItem selected = (CodeCompletionListItem)adapter.getItemAtPosition(position);
						if (selected == null || selected.getCompletion() == null){
							hide(codeview);
						}
						else if (selected.getCompletion().equals(COMPLETION_COMMAND_COLOR_PICKER)){
							if (listener != null){
								listener.onColorPickerCommandSelected(selected);
								hide(codeview);
							}
						}
						else {
							int cursorPosition = codeview.getSelectionStart();
							// Completion start, end and new cursor position are offsets from the
							// cursor. With the cursor at 10, start -3 and end 0 replace 7..10, and
							// a new position of 5 puts the cursor at 15.
							int replaceStart = cursorPosition + selected.getCompletionStart();
							int replaceEnd = cursorPosition + selected.getCompletionEnd(); 
							codeview.getText().replace(replaceStart, replaceEnd, selected.getCompletion());
							codeview.setSelection(selected.getNewCursorPosition() + cursorPosition);
							hide(codeview);
	
							//Post to the view queue to get it run after the selection has been finalized
							codeview.post(new Runnable(){
								public void run()
								{ 
									//Re-open the auto-complete
									showCodeCompletions(codeview, listener); 
								}
							});
						}
					}
					else{							
						Intent intent = new Intent(mCodeCompletionList.getContext(), UpgradeActivity.class);
						intent.putExtra("trigger", "locked_feature");
						mCodeCompletionList.getContext().startActivity(intent); 
						hide(codeview);
					}
				}
							
			});
	
			//Post to the view queue to get it run after the selection has been finalized
			codeview.post(new Runnable(){
				public void run(){ positionAndShowPopup(suggestions, codeview, listener); }
			});
		}
	}

	
	private static void positionAndShowPopup(final ArrayList<CodeCompletionListItem> suggestions, final CodeView codeview, final OnCodeCompletionCommandListener listener)
	{
		int autoCompleteListItemHeight = Utils.dpAsPixels(40);
    			
		//Position the autocomplete 
    	int[] position = new int[2];
    	int cursoroffset = codeview.getSelectionStart();
    	codeview.getLocationOnScreen(position);
    	int codeviewLeftEdgeOnScreen = position[0], codeviewTopEdgeOnScreen = position[1];
    	int codeviewBottomEdgeOnScreen = codeviewTopEdgeOnScreen + codeview.getHeight();
    	int codeviewRightEdgeOnScreen = codeviewLeftEdgeOnScreen + codeview.getWidth();
       	
    	Layout layout = codeview.getLayout();
    	int codeviewScrollY = codeview.getScrollY();
    	int codeviewPaddingTop = codeview.getPaddingTop();
    	int selectedLine = codeview.getSelectionLine();
    	Rect bounds = new Rect();
    	codeview.getLineBounds(selectedLine, bounds);

    	int lineBottomOnScreen = (bounds.bottom - codeviewScrollY + codeviewTopEdgeOnScreen);
    	
    	int codeviewScrollX = codeview.getScrollX();
    	int paddingLeft = codeview.getPaddingLeft();
    
    	int cursorPositionX = (int)layout.getPrimaryHorizontal(cursoroffset);

    	int cursorPositionXOnScreen = codeviewLeftEdgeOnScreen + paddingLeft + cursorPositionX - codeviewScrollX;
    	
    	int minimumPermittedRoom;
		
		// Height for at most four rows: 40dp per row plus 2px per divider. At a density of 1,
		// three items give 120 + 6 - 1 = 125px, and six items are capped at 160 + 7 = 167px.
		if (suggestions.size() > 4)
			minimumPermittedRoom = autoCompleteListItemHeight * 4 /* rows */ + 4 + 3 /* dividers */;
		else 
			minimumPermittedRoom = (autoCompleteListItemHeight * suggestions.size()) + (2 * suggestions.size() ) - 1;
   
    	//Now we find out if the line is too near the bottom of the codeview window to view the results
    	int availableRoomBelowLine = codeviewBottomEdgeOnScreen - lineBottomOnScreen;
    	// If only 100px are free below the line and 167px are needed, the editor scrolls by 67px
    	// and the popup's y moves up by the same 67px.
    	boolean scrollRequired = availableRoomBelowLine < minimumPermittedRoom;
    	int scrollCodeviewBy = (scrollRequired) ? minimumPermittedRoom - availableRoomBelowLine : 0;			
    	if (scrollRequired)
    	{
    		codeviewScrollY = codeviewScrollY + scrollCodeviewBy; 
    		lineBottomOnScreen = lineBottomOnScreen - scrollCodeviewBy;
    	}

    	int popupWidth = codeview.getWidth();
    	// Wide editors get a fixed 300dp popup; narrower ones get the full editor width, so the
    	// clamping below always fits.
    	if (popupWidth >= Utils.dpAsPixels(350))
    		popupWidth = Utils.dpAsPixels(300);

    	int popupHeight = minimumPermittedRoom; 
    	int x, y;

    	//The dropdown is shown below the line
    	y = lineBottomOnScreen; 

   		// Centres the popup on the cursor, then clamps it left and then right inside the editor's
   		// screen bounds.
   		x = cursorPositionXOnScreen - (popupWidth / 2); //This is just a first attempt positioning, we ensure that it does not flow out of the codeview below
    	if (x < codeviewLeftEdgeOnScreen) x = codeviewLeftEdgeOnScreen; //Ensure we are not out of the codeview window to the left
    	if ((x + popupWidth) > codeviewRightEdgeOnScreen) x = (codeviewRightEdgeOnScreen - popupWidth); //Ensure we are not out of the codeview window to the right
    	    	
    	//make the range/rect final local variables so that we can use them inside the thread
		final int finalX = x;
		final int finalY = y;
		final int finalPopupWidth = popupWidth;
		final int finalPopupHeight = popupHeight;
				
		//Post to the view event queue to get this run after processing all layout and scroll events
		codeview.post(new Runnable(){ public void run() { 
		    
			// This scroll runs before the popup is placed. finalY already assumes the scroll has
			// happened, so the nested post waits for it to apply.
			codeview.scrollBy(0, scrollCodeviewBy); //If necessary, make the editor scroll the line into view so that the popup is visible
			
			//Post to the view event queue to get this run after scrolling all views 
			codeview.post(new Runnable(){ public void run() { 
				
				// A visible popup is moved and resized in place rather than shown again.
				if (mCodeCompletionPopup.isShowing()){
					mCodeCompletionPopup.update(finalX, finalY, finalPopupWidth, finalPopupHeight);
				}
				else{
					mCodeCompletionPopup.setHeight(finalPopupHeight);
					mCodeCompletionPopup.setWidth(finalPopupWidth);
					//Default positioning - when done, show the popup
					mCodeCompletionPopup.showAtLocation(codeview, Gravity.NO_GRAVITY, finalX, finalY);
				}
			} });
		} });

	}
	
	public static boolean isShowing()
	{
		// Reports false before the popup has been created.
		return (mCodeCompletionPopup != null) ? mCodeCompletionPopup.isShowing() : false;
	}
	
	public static boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean isHandled = false;

		if (isShowing() && mCodeCompletionList != null)
		{
			// Up on the first item and Down on the last wrap around the list.
			if ((keyCode == KeyEvent.KEYCODE_DPAD_UP)  && mCodeCompletionList.getSelectedItemPosition() == 0){
				mCodeCompletionList.setSelection(mCodeCompletionList.getCount() - 1);
				isHandled = true;
			}
			else if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && mCodeCompletionList.getSelectedItemPosition() == mCodeCompletionList.getCount() - 1){
				mCodeCompletionList.setSelection(0);
				isHandled = true;
			}
			else if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB){
				int position = mCodeCompletionList.getSelectedItemPosition();
				long id = mCodeCompletionList.getItemIdAtPosition(position);
				mCodeCompletionList.getOnItemClickListener().onItemClick(mCodeCompletionList, mCodeCompletionList, position, id);
				isHandled = true;
			}
			else
			{
				// While the popup is showing, every other key goes to the list and is reported as
				// handled.
				mCodeCompletionList.onKeyDown(keyCode, event);
				isHandled = true;
			}
		}

		return isHandled;
	}
	
	public static void hide(CodeView codeview)
	{
		if (mCodeCompletionPopup != null && mCodeCompletionPopup.isShowing()){
			mCodeCompletionPopup.dismiss();
		}
	}
	
	@Override
	public void onWindowDismissed(final CodeView codeview)
	{
		//Restore the ideal bottom padding of the code view
		if (codeview != null)
		{
			int bottom = codeview.getIdealMargin();
			// Padding is only reset when it differs, avoiding a needless relayout.
			if (codeview.getPaddingBottom() != bottom)
			{
				int left = codeview.getPaddingLeft();
				int top = codeview.getPaddingTop();
				int right = codeview.getPaddingRight();
				codeview.setPadding(left, top, right, bottom);
			}
		}
	}
		
	public static void onLowMemory(){
		// Drops all cached views and the handler; the next showCodeCompletions call re-inflates
		// the popup and looks up the list again.
		mInitialized = false;
		mCodeCompletionPopup = null;
		mCodeCompletionList = null;
		mHandler = null;
	}
	
	public interface OnCodeCompletionCommandListener
	{
		void onColorPickerCommandSelected(CodeCompletionListItem rangeToReplace);
	}
	
}
