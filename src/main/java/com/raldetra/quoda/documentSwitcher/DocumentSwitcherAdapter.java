package com.raldetra.quoda.documentSwitcher;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.raldetra.quoda.DataController;
import com.raldetra.quoda.R;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;
import com.raldetra.quoda.utils.FuzzySearchResult;
import com.raldetra.quoda.utils.FuzzySearcher;

import java.util.ArrayList;

/**
 * Custom Array Adapter for the document switcher; looks up the open file list from DocumentsManager
 */
public class DocumentSwitcherAdapter extends ArrayAdapter<DocumentSwitcherListItem> {


   /**
    * Interface for click listener
    */
   public interface DocumentSwitcherListener {
      /**
       * Call when a document is clicked in the switcher list (want to display document)
       */
      void onDisplayDocumentClick(@NonNull Document doc);

      /**
       * Call when the close button for a document is clicked in the switcher
       */
      void onDocumentCloseClick(@NonNull Document doc);
   }

   /**
    * Holder pattern allows a row's views to be looked up only once when the row is inflated.
    */
   public class Holder {
      ImageButton closeButton;
      Button titleButton;
      ImageView savedIcon;
   }

   @NonNull
   private DocumentsManager mManager;

   @Nullable
   private DocumentSwitcherListener mListener;

   /**
    * Takes a snapshot of the open documents in manager order; getView inflates its own row layout.
    */
   public DocumentSwitcherAdapter (Context context) {
      super (context, R.layout.suggestion_item);
      mManager = DocumentsManager.getInstance();
      int count = mManager.getDocumentCount();
      for (int i = 0; i < count; i++) {
         add(new DocumentSwitcherListItem(mManager.getDocument(i)));
      }
   }

   /**
    * Set the click listener for the document switcher
    */
   public void setDocumentSwitcherListener (@NonNull DocumentSwitcherListener listener) {
      mListener = listener;
   }

   @Override
   public View getView (final int position, View convertView, ViewGroup parent) {

      View row = convertView;

      // Rows are inflated only when no recycled row is offered, and the Holder in the tag saves
      // repeat findViewById calls.
      if (row == null) {
         LayoutInflater inflater = (LayoutInflater) getContext()
               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

         row = inflater.inflate(R.layout.document_switcher_item, parent, false);

         Holder holder = new Holder();
         holder.closeButton = (ImageButton) row.findViewById(R.id.document_switcher_item_close);
         holder.titleButton = (Button)      row.findViewById(R.id.document_switcher_item_title);
         holder.savedIcon   = (ImageView)   row.findViewById(R.id.document_switcher_item_unsaved);
         row.setTag(holder);
      }

      Holder holder = (Holder) row.getTag();
      DocumentSwitcherListItem item = getItem(position);

      // The displayed document gets its whole title bolded, on top of any styling already on
      // search titles.
      Spannable title = new SpannableString(item.getTitle());
      if (item.getDocument().isDisplayed())
         title.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);

      // Visibility is set in both branches because a recycled row may still hold the previous
      // document's state.
      if (item.getDocument().getIsSaved())
         holder.savedIcon.setVisibility(View.GONE);
      else
         holder.savedIcon.setVisibility(View.VISIBLE);

      holder.titleButton.setText(title);
      // Listeners are rebound on every call because a recycled row may now show a different
      // position. The item is read again when clicked.
      holder.titleButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick (View v) {
            DocumentSwitcherListItem item = getItem(position);
            if (item != null && mListener != null) {
               mListener.onDisplayDocumentClick(item.getDocument());
               DataController.getInstance().sendCommand("hide_document_switcher_drawer",
                     null);
            }
         }
      });
      // Closing follows the same rule as the title click: the listener is called first, then the
      // drawer is hidden.
      holder.closeButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick (View v) {
            DocumentSwitcherListItem item = getItem(position);
            if (item != null && mListener != null) {
               mListener.onDocumentCloseClick(item.getDocument());
               DataController.getInstance().sendCommand("hide_document_switcher_drawer",
                     null);
            }
         }
      });

      return row;
   }

   /**
    * Reload the items from the currently open documents
    */
   public void refresh() {
      // Drops the current items, search results included, and rebuilds from the manager's current
      // list.
      clear();
      mManager = DocumentsManager.getInstance();
      int count = mManager.getDocumentCount();
      for (int i = 0; i < count; i++)
         add(new DocumentSwitcherListItem(mManager.getDocument(i)));
      notifyDataSetChanged();
   }

   /**
    * Execute a search against all of the strings that this adapter contains; only populate adapter
    * data with strings that match (formatted using fuzzy searcher styleResult())
    * @param searchTerm query to search for
    */
   public void search (CharSequence searchTerm) {
      // Both branches start from an empty list. An empty term shows every document; otherwise only
      // fuzzy matches are shown, in the order they are returned. The term must not be null.
      clear();
      if (searchTerm.length() == 0)
         refresh();
      else {
         ArrayList<DocumentSearchItem> data = convertToSearchItems();
         ArrayList<FuzzySearchResult> results = FuzzySearcher.getFuzzyMatches(data, searchTerm);
         for (FuzzySearchResult result : results) {

            // This cast relies on every item given to getFuzzyMatches being a DocumentSearchItem.
            DocumentSearchItem searchItem = (DocumentSearchItem) result.getSearchItem();
            DocumentSwitcherListItem listedItem = new DocumentSwitcherListItem(
               FuzzySearcher.styleResult(result), searchItem.getDocument()
            );
            add(listedItem);
         }
         notifyDataSetChanged();
      }
   }

   /**
    * Convert all open documents into DocumentSearchItems
    * @return ArrayList<DocumentSearchItem> containing one item per open document
    */
   public ArrayList<DocumentSearchItem> convertToSearchItems() {
      ArrayList<DocumentSearchItem> result = new ArrayList<>();
      // The count is read again on each pass, not cached.
      for (int i = 0; i < mManager.getDocumentCount(); i++) {
         DocumentSearchItem item = new DocumentSearchItem(mManager.getDocument(i));
         result.add(item);
      }
      return result;
   }
}
