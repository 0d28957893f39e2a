/*
 * Visual Basic description: named "visualbasic", styled by a new VisualBasicStyler each call, with
 * apostrophe line comments and null block comment markers.
 */
package com.raldetra.quoda.language;

public class VisualBasicLanguage extends Language
{

   @Override
   public String getName()
   {
      return "visualbasic";
   }

   @Override
   LanguageStyler getNewStylerObject()
   {
      return new VisualBasicStyler();
   }

   @Override
   public String getLineComment()
   {
      return "'";
   }

   @Override
   public String getBlockCommentStart()
   {
      return null;
   }

   @Override
   public String getBlockCommentEnd()
   {
      return null;
   }
}
