package com.raldetra.quoda;

import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.markdown4j.Markdown4jProcessor;

public class PreviewFragment extends Fragment implements DataEventListener {
	private static final int SOURCE_LOCAL = 0;
	private static final int SOURCE_BASE_URL = 1;
	private static final int SOURCE_REMOTE = 2;
	/**
	 * True when hosted in EditorActivity; the live preview hides the panel through preferences,
	 * otherwise the up button finishes the activity.
	 */
	private boolean mIsLivePreview = false;
	private Button mUpButton;
	private ImageButton mCloseButton;
	private EditText mUrlBar;
	private ImageButton mSourceButton;
	private WebView mPreviewWebBrowser;
	private ProgressBar mProgressBar;
	private DocumentsManager mDocumentsManager;
	/**
	 * Cleared by refresh and set again by the first new picture, so the scroll is restored once
	 * per reload.
	 */
	private boolean mPreviewUpToDate;
	/**
	 * Starts at -1 so the first setSource call in onStart always differs from it and takes effect.
	 */
	private int mPreviewSource = -1;

	@Override
	public void onStart() {
		super.onStart();
		DataController.getInstance().attachListener(this);
		if (getActivity() instanceof EditorActivity) {
			mIsLivePreview = true;
		} else {
			mIsLivePreview = false;
		}
		mDocumentsManager = DocumentsManager.getInstance();
		mUpButton = (Button)getActivity().findViewById(R.id.fragment_preview_actionbar_up);
		mUrlBar = (EditText)getActivity().findViewById(R.id.fragment_preview_actionbar_urlbar);
		mCloseButton = (ImageButton)getActivity().findViewById(R.id.fragment_preview_actionbar_close);
		mSourceButton = (ImageButton)getActivity().findViewById(R.id.fragment_preview_actionbar_source);
		mPreviewWebBrowser = (WebView)getActivity().findViewById(R.id.fragment_preview_webview);
		mProgressBar = (ProgressBar)getActivity().findViewById(R.id.fragment_preview_progressbar);
		
		if (mIsLivePreview) {
			mUpButton.setVisibility(View.GONE);
			mCloseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					QuodaPreferences.getInstance().setPreviewPanelVisible(false);
				}
			});
		} else {
			mUpButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					PreviewFragment.this.getActivity().finish();
				}
			});
			mCloseButton.setVisibility(View.GONE);
		}
		mSourceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				PreviewFragment.this.showSourceDropdown();
			}
		});
		// A base URL counts only when it is non-null, non-empty and not Document.NO_BASE_URL.
		String docBaseUrl = getDisplayedDocument().getBaseURL();
		boolean hasBaseUrl = docBaseUrl != null && docBaseUrl.length() != 0 && !docBaseUrl.equals(Document.NO_BASE_URL);
		// This will change the field to include http if needed
		setUrlBarText(getDisplayedDocument().getBaseURL());
		if (hasBaseUrl) {
			setSource(SOURCE_BASE_URL);
		} else {
			setSource(SOURCE_LOCAL);
		}
		// Leaving the URL bar commits the typed text and reloads the preview.
		mUrlBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				if (!arg1) {
					setBaseUrl(mUrlBar.getText().toString());
					refresh();
				}
				
			}
		});
		// Any editor action, such as pressing Done, commits the text; returning true consumes the
		// action.
		mUrlBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				setBaseUrl(mUrlBar.getText().toString());
				return true;
			}
		});
		mPreviewWebBrowser.setWebChromeClient(new WebChromeClient() {
		  @Override
		  public void onProgressChanged(WebView view, int progress) {
		    // The bar is shown while loading is below 100 and hidden once it reaches 100.
		    if (progress < 100 && mProgressBar.getVisibility() == ProgressBar.GONE) {
		      mProgressBar.setVisibility(ProgressBar.VISIBLE);
		    }
		    mProgressBar.setProgress(progress);
		    if (progress == 100) {
		      mProgressBar.setVisibility(ProgressBar.GONE);
		    }
		  }
		});

		mPreviewWebBrowser.setWebViewClient(new QuodaWebViewClient());
		mPreviewWebBrowser.getSettings().setJavaScriptEnabled(true);
	}

	public void setBaseUrl(String url) {
		if (mPreviewSource == SOURCE_BASE_URL) {
			// The purpose of this call is to account for the fact
			// that the URL sent to this method is not cleaned up
			// regarding http
			String s = setUrlBarText(url);
			getDisplayedDocument().setBaseURL(s);
		}
		refresh();
	}

	private String setUrlBarText(String url) {
		if (url == null || url.length() == 0 || url.equals(Document.NO_BASE_URL)) {
			url = "http://";
		} else if (!url.startsWith("http://") && !url.startsWith("https://")) {
			url = "http://" + url;
		}
		mUrlBar.setText(url);
		return url;
	}

	/**
	 * Shows a popup with one radio row per source, checking the current one; the row positions 0,
	 * 1 and 2 map to the sources in the order the rows were added.
	 */
	public void showSourceDropdown() {
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);  
		final PopupWindow pw = new PopupWindow(layoutInflater.inflate(R.layout.overflow_menu, null, false), Utils.dpAsPixels(260), ViewGroup.LayoutParams.WRAP_CONTENT, true);
		final ListView listview = (ListView)pw.getContentView().findViewById(R.id.editor_overflow_list);
		List<ListItem> items = new ArrayList<ListItem>();
		items.add(new ListItem("Local", "", mPreviewSource == SOURCE_LOCAL, null));
		items.add(new ListItem("Local With Base URL", "", mPreviewSource == SOURCE_BASE_URL, null));
		items.add(new ListItem("Remote", "", mPreviewSource == SOURCE_REMOTE, null));
		ListItemAdapter adapter = new ListItemAdapter(getActivity(), R.layout.overflow_radio_list_item, items);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				pw.dismiss();
				switch (position) {
					case 0 : setSource(SOURCE_LOCAL); break;
					case 1 : setSource(SOURCE_BASE_URL); break;
					case 2 : setSource(SOURCE_REMOTE); break;
				}
			}			
		});		
		pw.setAnimationStyle(android.R.style.Animation_Dialog);
		pw.setBackgroundDrawable(new BitmapDrawable());
		pw.showAsDropDown(mSourceButton);	
	}

	private void setSource(int type) {
		// Picking the source already active does nothing.
		if (mPreviewSource != type) {
			mPreviewSource = type;
			if (mPreviewSource == SOURCE_LOCAL) {
				// Local mode greys out and disables the URL bar, since the base is the file path.
				mUrlBar.setEnabled(false);
				mUrlBar.setTextColor(Color.rgb(120, 120, 120));
				refresh();
			} else {
				mUrlBar.setTextColor(Color.rgb(255, 255, 255));
				mUrlBar.setEnabled(true);
				// The purpose of this is to clean up the URL bar's URL
				// which the refresh method uses
				setBaseUrl(mUrlBar.getText().toString());
			}			
		}
	}

	@Override
	public void onResume() {
		// Reload whenever the fragment resumes, so edits made while it was hidden show up.
		refresh();
		super.onResume();
	}

	@Override
	public void onReceiveEvent(int event, Object[] data) {
		// Events are ignored while the fragment is not attached to an activity.
		if (isAdded()) {
			if (event == DataController.EVENT_AFTER_DISPLAYED_DOCUMENT_CHANGED) {
				// A document switch updates the URL bar and loads at once, without the scroll
				// restore that refresh does.
				setUrlBarText(getDisplayedDocument().getBaseURL());
				loadDocument();
			} else if (event == DataController.EVENT_AFTER_DOCUMENT_TEXT_CHANGED) {
				// Debounce preview updates while the document is being edited
				mPreviewUpdaterHandler.removeCallbacks(mPreviewUpdater);
		        mPreviewUpdaterHandler.postDelayed(mPreviewUpdater, 800);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_preview, container, false);
	}

	/**
	 * Chooses the base URL from the source mode and loads the document text, or in remote mode
	 * loads the URL bar address as a page.
	 */
	private void loadDocument() {
		if (mPreviewSource != SOURCE_REMOTE) {
			String url;
			if (mPreviewSource == SOURCE_LOCAL) {
				String filepath = getDisplayedDocument().getFilePath();
				if (filepath == null || filepath.length() == 0) filepath = "/";
				url = "file://" + filepath;
			} else {
				url = getDisplayedDocument().getBaseURL();
				if (url == null || url.length() == 0) {
					url = "http://";
				} else if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}
			}
			final String pageUrl = url;
			final String source = mDocumentsManager.getDisplayedDocument().getText();
			// The language name is compared without regard to case; only markdown goes through the
			// converter.
			if (mDocumentsManager.getDisplayedDocument().getLanguage().getName().equalsIgnoreCase("markdown")) {
				new Thread(new Runnable() {
				    public void run() {
				    	try {
					    	Markdown4jProcessor processor = new Markdown4jProcessor();
							final String html = processor.process(source);
							// The HTML is made off the UI thread, and post runs
							// loadDataWithBaseURL on the WebView's thread.
							mPreviewWebBrowser.post(new Runnable() {
							     public void run() {
									mPreviewWebBrowser.loadDataWithBaseURL(pageUrl, html, "text/html", null, "");
							     }
							});
				    	} catch (IOException e) {
				    		// On failure the error is only logged and the previous preview stays.
				    		Log.w("PreviewFragment", "Markdown4j threw an IO Exception with message "+e.getMessage());
				    	}
				    }
				  }).start();
			} else {
				// Any other language is loaded as if it were HTML.
				mPreviewWebBrowser.loadDataWithBaseURL(url, source, "text/html", null, "");
			}
		} else {
			String url = mUrlBar.getText().toString();
			mPreviewWebBrowser.loadUrl(url);
		}
	}

	private void refresh() {
		// Returns early when there is no document, before onStart has found the WebView, or while
		// the WebView is not visible.
		if (getDisplayedDocument() == null || mPreviewWebBrowser == null || mPreviewWebBrowser.getVisibility() != View.VISIBLE) {
			return;
		}
		// The scroll offsets are read before loading so they can be reapplied to the new page.
		final int x = mPreviewWebBrowser.getScrollX();
		final int y = mPreviewWebBrowser.getScrollY();
		mPreviewUpToDate = false;
		loadDocument();

		// Restore the previous scroll position once the reloaded page is drawn
	    mPreviewWebBrowser.setPictureListener(new WebView.PictureListener() {
	    	@SuppressWarnings("deprecation")
			@Override
			public void onNewPicture(WebView arg0, Picture arg1) {
				if (!mPreviewUpToDate) {
					mPreviewWebBrowser.scrollTo(x, y);
					mPreviewUpToDate = true;
				}
			}
	    });
	}

	private Runnable mPreviewUpdater = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};

	/**
	 * new Handler() binds to the Looper of the thread that creates the fragment, so the updater
	 * runs on that thread.
	 */
	private Handler mPreviewUpdaterHandler = new Handler();

	private Document getDisplayedDocument() {
		return mDocumentsManager.getDisplayedDocument();
	}

	/**
	 * Steps back in the WebView's history when possible and returns whether it did, so the caller
	 * handles back otherwise.
	 */
	public boolean onBackPressed() {
		boolean userWentBack = false;
		if (mPreviewWebBrowser.canGoBack()) {
			mPreviewWebBrowser.goBack();
			userWentBack = true;
		}
		return userWentBack;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaches the listener that onStart attached, so events stop reaching this fragment once
		// its views are gone.
		DataController.getInstance().removeListener(this);
	}
}
