/*
 * Shows a popup of code-completion suggestions under the caret of a CodeView while the user types.
 * A TextWatcher on the view cancels any running SuggestTask before each edit, and after a
 * single-character insert or delete it posts showSuggestions, which starts a new SuggestTask. The
 * task picks a provider on the UI thread, fetches suggestions in the background, then fills the
 * adapter, sizes and places the popup. Keys routed through onKeyDown let Tab or Enter click the
 * selected row, and mIsApplyingSuggestion keeps edits made by a chosen suggestion from starting
 * another lookup.
 */
package com.raldetra.quoda.suggestions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.raldetra.quoda.CodeView;
import com.raldetra.quoda.QuodaApplication;
import com.raldetra.quoda.QuodaPreferences;
import com.raldetra.quoda.R;
import com.raldetra.quoda.UpgradeActivity;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.snippet.Tabstop;
import com.raldetra.quoda.utils.Utils;

import java.util.ArrayList;

public class SuggestionsHandler {
	
	/**
	 * Code views up to 360dp wide get a popup spanning their full width; wider views get a
	 * POPUP_WIDTH popup placed at the caret.
	 */
	private static final int CODEVIEW_MAX_FILL_WIDTH = Utils.dpAsPixels(360);
	
	/**
	 * ITEM_HEIGHT and POPUP_WIDTH are static but are set from dimension resources in initialize,
	 * so each new handler overwrites them for every instance.
	 */
	private static int ITEM_HEIGHT;
	private static int POPUP_WIDTH;
	/**
	 * Rows beyond this count are not given height; the popup is sized for at most four and the
	 * list scrolls for the rest.
	 */
	private static int MAX_VISIBLE_ITEMS = 4;
	private CodeView mCodeView;
	private Activity mActivity;
	private PopupWindow mPopupWindow;
	private ListView mList;
	private SuggestTask mTask;
	private boolean mEnabled = true;
	private SuggestionsAdapter mAdapter;
	/**
	 * True only while a clicked suggestion edits the text, so the watcher sends those edits to its
	 * hide branch instead of starting a new lookup.
	 */
	private boolean mIsApplyingSuggestion;
	
	public SuggestionsHandler(CodeView codeView, Activity activity) {
		codeView.addTextChangedListener(mWatcher);
		mCodeView = codeView;
		mActivity = activity;
		initialize();
	}
	
	private void initialize() {
		Context c = mCodeView.getContext();
		ITEM_HEIGHT = c.getResources().getDimensionPixelSize(R.dimen.suggestion_height);
		POPUP_WIDTH = c.getResources().getDimensionPixelSize(R.dimen.suggestion_width);
		LayoutInflater i = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = i.inflate(R.layout.suggestions, null, false);
        mPopupWindow = new PopupWindow(v, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setTouchable(true);
		// PopupWindow only reacts to touches outside it when it has a background, so an empty
		// BitmapDrawable is set to make outside taps dismiss it.
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		// INPUT_METHOD_NEEDED keeps the soft keyboard usable while the popup is open.
		mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		mAdapter = new SuggestionsAdapter(mCodeView.getContext());
		// The suggestions layout's root must be a ListView or this cast fails.
		mList = (ListView) mPopupWindow.getContentView();
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int pos, long id) {
				// Users who are not premium subscribers get the upgrade screen; in that branch the
				// popup is left open.
				if(!QuodaApplication.isNewOrOldPremiumSubscriber()) {
					Intent intent = new Intent(mActivity, UpgradeActivity.class);
                    intent.putExtra("trigger", "trigger");
					mActivity.startActivity(intent);
				} else {
					// An out-of-range position, such as -1 from onKeyDown when no row is selected,
					// is only logged, but the popup still closes.
					if(pos >= 0 && pos < mAdapter.getCount()) {
						// The flag wraps onSelected so the text changes it makes are seen by the
						// watcher as non-typing edits.
						mIsApplyingSuggestion = true;
						mAdapter.getItem(pos).onSelected(mCodeView, SuggestionsHandler.this);	
						mIsApplyingSuggestion = false;
					} else {
						Log.d("SuggestionsHandler", "Selected suggestion position out of bounds");
					}
					mPopupWindow.dismiss();
				}
			}
		});
		mList.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keycode, KeyEvent e) {
				// Keys reaching the list are forwarded to the code view so typing continues;
				// returning false lets the list also handle them, e.g. for arrow navigation.
				mCodeView.dispatchKeyEvent(e);
				return false;
			}
		});
	}
	
	/**
	 * Decides per edit whether to run a new lookup; show carries the decision from onTextChanged
	 * to afterTextChanged.
	 */
	private TextWatcher mWatcher = new TextWatcher() {
		private boolean show;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Cancelling the in-flight task keeps results for the old text from appearing, since
			// onPostExecute hides the popup for a cancelled task.
			if (mTask != null) {
				mTask.cancel(true);
				mTask = null;
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Only a one-character insert (count 1, before 0) or a one-character delete (count 0,
			// before 1) shows suggestions; typing "a" gives count=1, before=0. Pastes,
			// multi-character replacements and suggestion edits hide the popup.
			if(!mIsApplyingSuggestion && count == 1 && before == 0) {
				show =true;
			} else if(!mIsApplyingSuggestion && count == 0 && before == 1) {
				show = true; 
			} else {
				show = false;
				hidePopup();
			}
		}
		@Override
		public void afterTextChanged(Editable text) {
			if(show) {
				// Posted so the lookup starts after the current text-change dispatch has finished.
				mCodeView.post(new Runnable() {
					@Override
					public void run() {
						showSuggestions();
					}
				});
			}
		}
	};
	
	public void showSuggestions() {
		// Stored in mTask so the next beforeTextChanged can cancel it; THREAD_POOL_EXECUTOR lets
		// it run alongside other AsyncTasks.
		mTask = new SuggestTask();
		mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void setEnabled(boolean enable) {
		// Read only in doInBackground; a disabled handler yields a null result, which hides the
		// popup.
		mEnabled = enable;
	}
	
	public boolean isShowing() {
		return mPopupWindow != null ? mPopupWindow.isShowing() : false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With the popup hidden, false tells the caller to handle the key normally.
		if (!isShowing()) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_TAB || keyCode == KeyEvent.KEYCODE_ENTER) {
			int pos = mList.getSelectedItemPosition();
			mList.performItemClick(mList.getChildAt(pos), pos, mList.getItemIdAtPosition(pos));
			return true;
		}
		// Other keys go to the list, e.g. to move the selection.
		return mList.onKeyDown(keyCode, event);
		
	}

	/**
	 * One lookup: the provider is chosen on the UI thread in onPreExecute, suggestions are
	 * computed in doInBackground, and the popup is updated in onPostExecute.
	 */
	private class SuggestTask extends AsyncTask<Void, Void, ArrayList<Suggestion>> {
		private SuggestionsProvider mSuggestor;
		
		@Override
		public void onPreExecute() {
			Document document = mCodeView.getDisplayedDocument();
			// In snippet mode the tabstop under the caret supplies completions when it has any;
			// otherwise the document's own provider is used.
			if(document.isInSnippetMode()) {
				if(!setSnippetsSuggestor(document)) {
					mSuggestor = document.getSuggestionsProvider();
				}
			} else {
				mSuggestor = document.getSuggestionsProvider();	
			}
		}
		
		private boolean setSnippetsSuggestor(Document document) {
			// Tabstop ranges are relative to the snippet start, so the caret offset is shifted;
			// caret 120 with snippet start 100 gives 20.
			int start = document.getSelectionStart() - document.getSnippetStart();
			Tabstop sn = document.getCurrentlyInsertedSnippet().getSnippetContainingRange(start, start);
			if(sn != null) {
				ArrayList<String> suggestions = sn.getCodeCompletions();
				// A null or empty completion list returns false so the caller falls back to the
				// document's provider.
				if(suggestions != null && suggestions.size() > 0) { 
			 		mSuggestor = new SnippetSuggestionsProvider(document, sn);
					return true;
				}
			}
			return false;
		}
		
		@Override
		public ArrayList<Suggestion> doInBackground(Void... value) {
			ArrayList<Suggestion> list = null;
			try {
				if (mEnabled && mSuggestor != null) {
					list = mSuggestor.getSuggestions();
				}
			} catch (Exception e) {
				Log.e("SUGGESTIONS", "ERROR");
			}
			return list;
		}

		@Override
		public void onPostExecute(ArrayList<Suggestion> result) {
			if (!isCancelled() && result != null) {
				showSuggestions(result);
			} else {
				hidePopup();
			}
		}
		
		public void onCancel() {
			mSuggestor.cancel();
		}
	}
	
	private void showSuggestions(ArrayList<Suggestion> suggestions) {
		// The preference is checked at display time, so a lookup still runs but its results are
		// dropped when completion is off.
		if(!QuodaPreferences.getInstance().getCodeCompletionEnabled()) {
			hidePopup();
			return;
		}
		try {
			// The adapter is cleared before the empty check so an empty result leaves no stale
			// rows.
			mAdapter.clear();
			if(suggestions == null || suggestions.size() <= 0) {
				hidePopup();
				return;
			}
			mAdapter.addAll(suggestions);
			int[] cv = getCodeViewDimensions();
			int[] cursorPos = getCursorPosition(cv);
			int[] popupPos = getPopupPosition(cursorPos, cv, suggestions.size());
			showPopup(popupPos);
		} catch(Exception e) {
			try {
				if(mPopupWindow != null) {
					mPopupWindow.dismiss();
				}
			} catch(Exception e2) {}
		}
	}
	
	/**
	 * Returns {x, y, width, height}, where x and y are the screen coordinates of the code view's
	 * top-left corner.
	 */
	private int[] getCodeViewDimensions() {
		int[] location = new int[2];
		mCodeView.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		int width = mCodeView.getWidth();
		int height = mCodeView.getHeight();
		return new int[] {x,y,width,height};
	}
	
	/**
	 * Screen position just below the caret: view origin plus padding, minus scroll, plus the
	 * caret's horizontal offset and the bottom of its line, then moved up and left by 8dp.
	 */
	private int[] getCursorPosition(int[] codeview) {
		int x = codeview[0];
		int y = codeview[1];
		x += mCodeView.getPaddingLeft();
		y += mCodeView.getPaddingTop();
		x -= mCodeView.getScrollX();
		y -= mCodeView.getScrollY();
		int sel = mCodeView.getSelectionStart();
		x += mCodeView.getLayout().getPrimaryHorizontal(sel);
		int line = mCodeView.getLayout().getLineForOffset(sel);
		y += mCodeView.getLayout().getLineBottom(line);
		x -= Utils.dpAsPixels(8);
		y -= Utils.dpAsPixels(8);
		return new int[] {x,y};
	}
	
	/**
	 * Returns {x, y, width, height}. For a view 1200px wide at x=0 with POPUP_WIDTH 600 and caret
	 * x 900, 900+600 exceeds 1200, so x becomes 600 to keep the popup inside the right edge.
	 */
	private int[] getPopupPosition(int[] cursorPos, int[] codeview, int size) {
		int popupWidth;
		int codeviewX = codeview[0];
		int codeviewWidth = codeview[2];
		int popupX = cursorPos[0];
		if(codeviewWidth <= CODEVIEW_MAX_FILL_WIDTH) {
			popupX = codeviewX;
			popupWidth = codeviewWidth;
		} else {
			popupWidth = POPUP_WIDTH < codeviewWidth ? POPUP_WIDTH : codeviewWidth;
			if(popupX + popupWidth > codeviewX + codeviewWidth) {
				popupX = codeviewX + codeviewWidth - popupWidth;
			}
		}
		int codeviewY =  codeview[1];
		int codeviewHeight = codeview[3];
		int cursorY = cursorPos[1];
		int popupY = cursorY;
		if (size > MAX_VISIBLE_ITEMS) {
			size = MAX_VISIBLE_ITEMS;
		}
		// For 6 suggestions, size is capped to 4, giving 4*ITEM_HEIGHT plus 16dp of padding plus
		// 3dp for the gaps between rows.
		int height = size * ITEM_HEIGHT;
		height += Utils.dpAsPixels(8) * 2;
		height += Utils.dpAsPixels(1) * (size - 1);
		// Keep the popup at least two lines shorter than the code view
        Rect bounds = new Rect();
        mCodeView.getLineBounds(0, bounds);
        int lineHeight = bounds.height();

        int reqHeight = codeviewHeight - lineHeight * 2;
        if (height >= reqHeight) {
            height = reqHeight;
        }

        // When the popup would pass the view's bottom, the text scrolls up by the overflow and the
        // popup rises by the same amount; bottom 1000, popupY 900, height 300 gives a scroll of
        // 200 and popupY 700.
        if (popupY + height > codeviewY + codeviewHeight) {
            int scrollAmount = (popupY + height) - (codeviewY + codeviewHeight);
            mCodeView.scrollBy(0, scrollAmount);
            popupY -= scrollAmount;
        }
		return new int[] {popupX, popupY, popupWidth, height};
	}
	
	private void showPopup(int[] pos) {
		int x = pos[0];
		int y = pos[1];
		int w = pos[2];
		int h = pos[3];
		// Every show starts at the first row; setSelection is posted so it runs after the list has
		// laid out the new adapter contents.
		mList.setVisibility(View.VISIBLE);
		mList.scrollTo(0, 0);
		mList.post(new Runnable() {
			@Override
			public void run() {
				mList.setSelection(0);
			}
		});
		// An open popup is moved and resized in place; otherwise it is sized and then shown at
		// these screen coordinates.
		if (mPopupWindow.isShowing()) {
			mPopupWindow.update(x, y, w, h);
		} else {
			mPopupWindow.setWidth(w);
			mPopupWindow.setHeight(h);
			mPopupWindow.showAtLocation(mCodeView, Gravity.NO_GRAVITY, x, y);
		}
	}
	
	public void hidePopup() {
		mPopupWindow.dismiss();
	}

}
