/*
 * Pairs an open Document with the title the switcher shows, which is either its plain file name or
 * a styled search result.
 */
package com.raldetra.quoda.documentSwitcher;

import android.support.annotation.NonNull;
import android.text.Spanned;
import android.text.SpannedString;

import com.raldetra.quoda.document.Document;

/**
 * Container for document switcher list items
 */
class DocumentSwitcherListItem {
   private Spanned mTitle;

   @NonNull
   private Document mDocument;

   private boolean  mSaved;

   DocumentSwitcherListItem(@NonNull Document doc) {
      mDocument = doc;
      mTitle = new SpannedString(doc.getFileName());
      mSaved = doc.getIsSaved();
   }

   /**
    * Search results use this constructor, which keeps whatever spans the given title carries.
    */
   DocumentSwitcherListItem(@NonNull Spanned title, @NonNull Document doc) {
      mDocument = doc;
      mTitle = title;
      mSaved = doc.getIsSaved();
   }

   public Spanned getTitle() {
      return mTitle;
   }

   @NonNull
   public Document getDocument() {
      return mDocument;
   }
}
