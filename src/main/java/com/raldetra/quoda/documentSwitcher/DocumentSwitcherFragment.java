/*
 * Shows the open documents as a searchable list with three buttons for new, template and open
 * actions. The layout is inflated in onCreateView, and onActivityCreated then looks up its views,
 * builds a DocumentSwitcherAdapter and registers this fragment with DataController for events.
 * Typing in the search box filters the adapter on every edit. A row click either displays or
 * closes a document and then sends a command to hide the drawer. The listed data events rebuild
 * the list on the UI thread. The DataController registration lasts from onActivityCreated to
 * onDestroyView.
 */
package com.raldetra.quoda.documentSwitcher;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.raldetra.quoda.AuthHandlingFragment;
import com.raldetra.quoda.DataController;
import com.raldetra.quoda.DataEventListener;
import com.raldetra.quoda.R;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.DocumentsManager;

import java.util.Locale;

/**
 * Shows a document switcher
 */
public class DocumentSwitcherFragment extends AuthHandlingFragment implements DataEventListener {

   private DocumentSwitcherAdapter mDocumentSwitcherAdapter;

   private EditText                mDocumentSwitcherSearchBox;
   private ListView                mDocumentSwitcherList;

   private Button                  mNewButton;
   private Button                  mTemplateButton;
   private Button                  mOpenButton;

   /**
    * The view is inflated without being attached, and its children are found later through the
    * activity once this view is part of the activity's hierarchy.
    */
   public View onCreateView (LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
      super.onCreateView(inflater, container, savedInstanceState);
      View v = inflater.inflate(R.layout.document_switcher, container, false);
      return v;
   }

   @Override
   public void onActivityCreated (Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      DataController.getInstance().attachListener(this);

      // Get reference to the views of the layout that we want to alter
      mDocumentSwitcherList = (ListView) getActivity()
            .findViewById(R.id.document_switcher_list);
      // These lookups go through getActivity() rather than the fragment's own view, so they match
      // these ids anywhere in the activity.
      mDocumentSwitcherSearchBox = (EditText) getActivity()
            .findViewById(R.id.document_switcher_search_box);
      mNewButton = (Button) getActivity().findViewById(R.id.document_switcher_new);
      mTemplateButton = (Button) getActivity().findViewById(R.id.document_switcher_template);
      mOpenButton = (Button) getActivity().findViewById(R.id.document_switcher_open);

      // Initialize the adapter that will be attached to the list view
      mDocumentSwitcherAdapter = new DocumentSwitcherAdapter(
            getActivity());
      // Each callback passes the document to DocumentsManager and then sends the command that
      // hides the switcher drawer.
      mDocumentSwitcherAdapter.setDocumentSwitcherListener(
            new DocumentSwitcherAdapter.DocumentSwitcherListener() {
         @Override
         public void onDocumentCloseClick(@NonNull Document doc) {
            // getAuthActivity casts the parent activity; the base fragment's onResume throws if
            // the parent is not an AuthHandlingFragmentActivity, so the cast holds once the
            // fragment has resumed.
            DocumentsManager.getInstance().closeDocumentConfirmIfNotSaved(
                  getAuthActivity(), doc);
            DataController.getInstance().sendCommand("hide_document_switcher_drawer", null);
         }

         @Override
         public void onDisplayDocumentClick(@NonNull Document doc) {
            DocumentsManager.getInstance().displayDocument(doc);
            DataController.getInstance().sendCommand("hide_document_switcher_drawer", null);
         }
      });
      // At construction the adapter already holds one item for each document that DocumentsManager
      // has open.
      mDocumentSwitcherList.setAdapter(mDocumentSwitcherAdapter);

      // Set the listener for the EditText
      mDocumentSwitcherSearchBox.addTextChangedListener(new TextWatcher() {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count) {}

         @Override
         public void afterTextChanged(Editable s) {
            // This runs after every edit. An empty box makes search fall back to refresh, which
            // lists every open document; otherwise only fuzzy matches on file names remain. For
            // example, typing "ab" and then deleting both characters restores the full list.
            mDocumentSwitcherAdapter.search(s);
         }
      });

      // Except for Japanese, Korean and Chinese, turn off suggestions in the search box by
      // using a visible-password text input type.
      String locale = Locale.getDefault().getLanguage();
      // Languages are matched by prefix. For "en" the condition holds and suggestions are switched
      // off. For "ja", "ko" or "zh" the input type from the layout is left unchanged.
      if (!locale.startsWith("ja") && !locale.startsWith("ko") &&!locale.startsWith("zh"))
         mDocumentSwitcherSearchBox.setInputType(
               InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                     InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

      // Set the typeface of the text box
      Typeface roboto = Typeface.createFromAsset(getActivity().getAssets(),
            "fonts/RobotoLight.ttf" );
      mDocumentSwitcherSearchBox.setTypeface(roboto);

      // Set listeners on the three button widgets
      mNewButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Each button only sends a named command with no arguments through DataController;
            // this fragment does not handle any of those commands itself.
            DataController.getInstance().sendCommand("create_new_file", null);
         }
      });
      mTemplateButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            DataController.getInstance().sendCommand("show_new_from_template_dialog", null);
         }
      });
      mOpenButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            DataController.getInstance().sendCommand("show_open_file_drawer", null);
         }
      });
   }

   @Override
   public void onReceiveEvent (int event, Object[] data) {
      // Refresh the list on document events
      switch (event) {
         // Only these four event codes trigger a refresh. Every other event is ignored, and the
         // data array is never read.
         case 15:
         case 20:
         case 40:
         case 42:
            // The refresh is posted through runOnUiThread, so changes to the adapter and list
            // happen on the UI thread whichever thread delivered the event.
            getActivity().runOnUiThread(
               new Runnable() {
                  @Override
                  public void run() {
                     mDocumentSwitcherAdapter.refresh();
                  }
               }
            );
      }
   }

   @Override
   public boolean onReceiveCommand(String command, String[] args) {
      // No command is handled here, so false is returned for every command.
      return false;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // This removes the listener attached in onActivityCreated, so events stop reaching this
      // fragment once its view is gone.
      DataController.getInstance().removeListener(this);
   }

   /**
    * Reset this document switcher's search box to an empty string, so that it's in a blank-slate
    * state when revisited
    */
   public void reset() {
      // Clearing the text fires afterTextChanged, so search runs with an empty term and the
      // adapter reloads every open document.
      mDocumentSwitcherSearchBox.setText("");
   }
}
