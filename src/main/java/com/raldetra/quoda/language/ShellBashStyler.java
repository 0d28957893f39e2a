/*
 * Styler that accepts no language name, and whose parse adds no spans.
 */
package com.raldetra.quoda.language;

public class ShellBashStyler extends LanguageStyler
{

   @Override
   public boolean canParseLanguage(String language)
   {
      return false;
   }

   @Override
   public void parse()
   {
   }

}
