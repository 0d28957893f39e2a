package com.raldetra.quoda.documentSwitcher;

import com.raldetra.quoda.document.Document;

/**
 * Wrapper class for Document that implements the CharSequence interface to make search easier
 */
class DocumentSearchItem implements CharSequence {

   private Document mDocument;

   /**
    * Every CharSequence call re-reads the document's file name, so indices refer to the current
    * name.
    */
   public DocumentSearchItem (Document document) {
      mDocument = document;
   }

   public int length() {
      return mDocument.getFileName().length();
   }

   public char charAt (int i) {
      return mDocument.getFileName().charAt(i);
   }

   public CharSequence subSequence (int start, int end) {
      return mDocument.getFileName().subSequence(start, end);
   }

   public Document getDocument() {
      return mDocument;
   }
}
