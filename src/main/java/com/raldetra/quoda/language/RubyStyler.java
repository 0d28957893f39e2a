/*
 * Highlights Ruby source in two stages. First, a series of regular-expression passes runs over the
 * slice from the stream's position to getParseEnd, and each match adds a span in one theme style.
 * Then a character loop walks the same slice to style # comments, =begin blocks, quoted strings,
 * regex literals and % literals. The loop carries regexPossible from one character to the next to
 * decide whether a '/' opens a regex. mSource and mTheme are loaded when parse starts, and mSource
 * is cleared when it returns.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RubyStyler extends LanguageStyler
{
   /**
    * Stream over the text being styled; set from getStream at the start of parse and set to null
    * at its end, so it is only meaningful during a parse call.
    */
   private StringStream mSource;
   /**
    * Theme that supplies the style for each kind of span, loaded at the start of parse.
    */
   private Theme mTheme;

   /**
    * Accepts "ruby" in any letter case, such as "Ruby" or "RUBY".
    */
   @Override
   public boolean canParseLanguage(String language)
   {
      return language.equalsIgnoreCase("ruby");
   }

   @Override
   public void parse()
   {
      mSource = getStream();
      mTheme = getTheme();
      mSource.setCaseSensitive(true);
      // Every regex pass and the character loop stop at this offset, and each starts from the
      // stream's position at entry, so only that slice is styled.
      int parseEnd = getParseEnd();
      Pattern pattern;
      Matcher matcher;

      // Module name declaration
      pattern = Pattern.compile("\\s*(module)(\\s+(([A-Z]\\w*(::))?([A-Z]\\w*(::))?([A-Z]\\w*(::))*[A-Z]\\w*))");
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         // The span covers the whole match, including any leading whitespace and the word module:
         // "module Foo::Bar" is styled from the space before module to the end of Bar.
         addSpan(mTheme.getClassStyle(), matcher.start(), matcher.end());
      }
      
      // User constants
      pattern = Pattern.compile("\\b[A-Z_][A-Z0-9_]*\\b");
      // Words made only of capitals, digits and underscores, such as MAX_SIZE; a word holding a
      // lower-case letter, such as Foo, is left to the Classes pass.
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         addSpan(mTheme.getUserConstStyle(), matcher.start(), matcher.end());
      }

      // Keywords
      pattern = Pattern.compile("(?!\\.)\\b(__END__|def|initialize|new|loop|include|extend" +
            "|raise|attr_reader|attr_writer|attr_accessor|attr|catch|throw|private|" +
            "module_function|public|protected|require|gem|alias|alias_method|break|" +
            "next|redo|retry|return|super|undef|yield|BEGIN|begin|case|class|do|else|" +
            "elsif|END|end|ensure|for|if|in|module|rescue|then|unless|until|when|while)\\b");

      // Whole words only; the list also holds method-like names such as attr_accessor, require and
      // initialize, and these get the keyword style too.
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         addSpan(mTheme.getKeywordStyle(), matcher.start(), matcher.end());
      }

      // Class names
      pattern = Pattern.compile("\\s*(class)\\s+(([.a-zA-Z0-9_:]+(\\s*(<)\\s*[.a-zA-Z0-9_:]+)?)|((<<)\\s*[.a-zA-Z0-9_:]+))");
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         // Only group 2 is styled, so the word class keeps its keyword style: "class Foo < Bar"
         // styles "Foo < Bar", and "class << self" styles "<< self".
         addSpan(mTheme.getClassStyle(), matcher.start(2), matcher.end(2));
      }
      
      // Method names
      pattern = Pattern.compile("\\b(def)\\s+([^\\s(]+)(\\s*\\()?");
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         // Group 2 runs from the name's start to the first whitespace or '(': "def to_s(x)" styles
         // "to_s", and "def self.find" styles "self.find".
         addSpan(mTheme.getFunctionStyle(), matcher.start(2), matcher.end(2));
      }

      // Classes
      pattern = Pattern.compile("\\b[A-Z_][A-Za-z0-9_]*\\b");
      // Any word that starts with a capital or an underscore, such as String or _tmp; this also
      // matches the all-capital constants styled above.
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         addSpan(mTheme.getClassStyle(), matcher.start(), matcher.end());
      }
      
      // Operators
      pattern = Pattern.compile("!|\\||%|&|\\*|\\-|\\+|~|=|<|>|\\?|\\:|\\^|~|(\\b(and|not|or)\\b)");
      // Each match is one character or one of the words and, not, or, so "==" becomes two adjacent
      // one-character spans.
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         addSpan(mTheme.getOperatorStyle(), matcher.start(), matcher.end());
      }

      // Numbers
      pattern = Pattern.compile("\\b(((0(x|X)[0-9a-fA-F]*)|(([0-9]+\\.?[0-9]*)|" +
            "(\\.[0-9]+))((e|E)(\\+|-)?[0-9]+)?)([bB][01]+)?)\\b");
      // Hex such as 0xFF, decimals such as 42 or 3.14, and exponents such as 1e-3; the \b at each
      // end keeps the digit in a name such as x2 from matching.
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         addSpan(mTheme.getNumberStyle(), matcher.start(), matcher.end());
      }

      // Language Constants
      pattern = Pattern.compile("\\b(TRUE|FALSE|NIL|ARGF|ARGV|DATA|ENV|RUBY(_PLATFORM|" +
            "_RELEASE_DATE|_VERSION)|STDERR|STDIN|STDOUT|TOPLEVEL_BINDING)\\b");
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         addSpan(mTheme.getLangConstStyle(), matcher.start(), matcher.end());
      }

      // Instance and class variables
      pattern = Pattern.compile("(@|@@)([a-zA-Z_]\\w*)");
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         addSpan(mTheme.getVariableStyle(), matcher.start(), matcher.end());
      }

      // Variables
      pattern = Pattern.compile("(__(FILE|LINE)__)|((#\\$)[a-zA-Z_]\\w*)|" +
            "((#@)[a-zA-Z_]\\w*)|((@)[a-zA-Z_]\\w*)|((\\$)[a-zA-Z_]\\w*)|" +
            "((\\$)(!|@|&|`|'|\\+|\\d+|~|=|/|\\|,|;|\\.|<|>|_|\\*|\\$|\\?|:|" +
            "\"|-[0adFiIlpv]))");
      // Covers __FILE__ and __LINE__, globals such as $stdout, special globals such as $!, $0 or
      // $-v, and the #@name and #$name forms.
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         addSpan(mTheme.getVariableStyle(), matcher.start(), matcher.end());
      }
      while (matcher.find())
      {
         addSpan(mTheme.getLangConstStyle(), matcher.start(), matcher.end());
      }
      
      // Starts false, so a '/' at the very start of the slice is never taken as a regex.
      boolean regexPossible = false; // true if a '/' can be regex
      // Main parsing loop must go last
      while (!isCancelled() && mSource.getPosition() < parseEnd)
      {
         char c = mSource.peek();

         // The comment runs to the next newline, or to the end of the text when findNext returns a
         // negative value on a last line with no newline.
         if (!mSource.atEndOfStream() && mSource.match('#'))
         {
            int start = mSource.getPosition() - 1;
            int end = mSource.findNext('\n');
            if (end < 0)
            {
               end = mSource.eof();
            }

            addSpan(mTheme.getCommentStyle(), start, end);
            regexPossible = false;
            // continue skips the shared advance at the bottom of the loop.
            continue;
         }
         // Multi line comments
         else if (mSource.getPosition() == 0 && mSource.match("=begin") ||
                  mSource.match("\n=begin"))
         {
            // Backs up over "=begin" so the span starts on '='. For the "\n=begin" form, a match
            // ending at 17 gives start 11, which leaves the newline outside the span. Since &&
            // binds tighter than ||, the position-0 test guards only the form without a newline.
            int start = mSource.getPosition() - 6;
            if (start < 0)
            {
               start = 0;
            }
            
            // The span stops where "\n=end" begins, so the =end line is not styled here; with no
            // terminator, the rest of the text becomes the comment.
            int end = mSource.findNext("\n=end");
            if (end < 0)
            {
               end = mSource.eof();
            }

            addSpan(mTheme.getCommentStyle(), start, end);
            regexPossible = false;
         }
         else if (!mSource.atEndOfStream() && mSource.match('"'))
         {
            // Consumes characters until an unescaped quote. A backslash sets escaped so the next
            // character is skipped, even a quote: "a\"b" ends at its last quote. If the text ends
            // first, syntaxError stays true and the span gets the invalid style.
            boolean syntaxError = true;
            boolean escaped = false;
            int start = mSource.getPosition() - 1;
            int end;

            while (!isCancelled() && !mSource.passedEndOfStream())
            {
               if (isCancelled())
               {
                  break;
               }

               if (!escaped && mSource.match('"'))
               {
                  syntaxError = false;
                  break;
               }

               if (!escaped && mSource.match('\\'))
               {
                  escaped = true;
               }
               else
               {
                  if (mSource.atEndOfStream())
                  {
                     break;
                  }
                  else
                  {
                     escaped = false;
                     mSource.advance();
                  }
               }
            }

            end = mSource.getPosition();

            if (!syntaxError)
            {
               addSpan(mTheme.getStringStyle(), start, end);
            }
            else
            {
               addSpan(mTheme.getInvalidStyle(), start, end);
            }
            regexPossible = false;
         }
         else if (!mSource.atEndOfStream() && mSource.match('\''))
         {
            // Same scan as for double quotes, so 'it\'s' is one string.
            boolean syntaxError = true;
            boolean escaped = false;
            int start = mSource.getPosition() - 1;
            int end;

            while (!isCancelled() && !mSource.passedEndOfStream())
            {
               if (isCancelled())
               {
                  break;
               }

               if (!escaped && mSource.match('\''))
               {
                  syntaxError = false;
                  break;
               }

               if (!escaped && mSource.match('\\'))
               {
                  escaped = true;
               }
               else
               {
                  if (mSource.atEndOfStream())
                  {
                     break;
                  }
                  else
                  {
                     escaped = false;
                     mSource.advance();
                  }
               }
            }

            end = mSource.getPosition();

            if (!syntaxError)
            {
               addSpan(mTheme.getStringStyle(), start, end);
            }
            else
            {
               addSpan(mTheme.getInvalidStyle(), start, end);
            }
            regexPossible = false;
         }
         else if (!mSource.atEndOfStream() && mSource.match('`'))
         {
            boolean syntaxError = true;
            boolean escaped = false;
            int start = mSource.getPosition() - 1;
            int end;

            while (!isCancelled() && !mSource.passedEndOfStream())
            {
               if (isCancelled())
               {
                  break;
               }

               if (!escaped && mSource.match('`'))
               {
                  syntaxError = false;
                  break;
               }

               if (!escaped && mSource.match('\\'))
               {
                  escaped = true;
               }
               else
               {
                  if (mSource.atEndOfStream())
                  {
                     break;
                  }
                  else
                  {
                     escaped = false;
                     mSource.advance();
                  }
               }
            }

            end = mSource.getPosition();

            if (!syntaxError)
            {
               addSpan(mTheme.getStringStyle(), start, end);
            }
            else
            {
               addSpan(mTheme.getInvalidStyle(), start, end);
            }
            regexPossible = false;
         }
         else if (regexPossible && mSource.match('/'))
         {
            // start includes the opening '/'. The closing slash is looked for through peek
            // offsets, so the stream moves only if one is found.
            int start = mSource.getPosition() - 1;
            int maxOffset = mSource.eof() - mSource.getPosition();
            int offset = 0;

            // Trace for a\/b/ after the first slash: 'a' at offset 0; a backslash at 1 skips the
            // escaped '/' at 2; 'b' at 3; the '/' at 4 closes the literal, advancing 5. A newline
            // before any closing slash ends the search with no span.
            while (!isCancelled() && offset < maxOffset)
            {
               if (mSource.peek(offset) == '\\')
               {
                  offset++; // move past an escaped character
               }
               else if (mSource.peek(offset) == '/')
               {
                  // Found the end
                  mSource.advance(offset + 1);

                  // Regex modifiers
                  int lim = 0;
                  while (lim <= 8 && (
                           mSource.match('e') ||
                           mSource.match('i') ||
                           mSource.match('m') ||
                           mSource.match('n') ||
                           mSource.match('o') ||
                           mSource.match('s') ||
                           mSource.match('u') ||
                           mSource.match('x')
                           ))
                  {
                     lim += 1;
                     mSource.advance();
                  }
                  addSpan(mTheme.getStringStyle(), start, mSource.getPosition());
                  break;
               }
               else if (mSource.peek(offset) == '\n')
               {
                  break;
               }
               offset++;
            }
            regexPossible = false;
         }
         // % String Literal Notation
         // Double-quoted: %Q! text ! or simply %! text !
         // single-quoted: %q! text !
         // only issue, cant detect % used as modulo
         else if (mSource.match('%'))
         {
            int start = mSource.getPosition() - 1;
            
            // Steps over one letter or digit after the '%', such as the Q in %Q.
            if (Character.isLetterOrDigit(mSource.peek()))
            {
               mSource.advance();
            }
            // Not a literal if followed by a letter, digit or whitespace
            if (Character.isLetterOrDigit(mSource.peek()) ||
                  Character.isWhitespace(mSource.peek()))
            {
               // Handles text such as "x % 3". The stream is already past the '%', so continue
               // only skips the bottom advance.
               continue;
            }
            char endDeliminator;
            // An opening bracket closes with its partner; any other character closes with itself,
            // as in %q!text!.
            if (mSource.match('('))
            {
               endDeliminator = ')';
            }
            else if (mSource.match('{'))
            {
               endDeliminator = '}';
            }
            else if (mSource.match('['))
            {
               endDeliminator = ']';
            }
            else if (mSource.match('<'))
            {
               endDeliminator = '>';
            }
            else
            {
               endDeliminator = mSource.peek();
               mSource.advance();
            }
            // The +1 puts the closing delimiter in the span: %q(abc) at offset 0 finds ')' at 6,
            // giving end 7. A not-found -1 becomes 0, which sends the span to the end of the text.
            int end = mSource.findNext(endDeliminator) + 1;
            if (end == 0)
            {
               end = mSource.eof();
            }

            addSpan(mTheme.getStringStyle(), start, end);
            regexPossible = false;
         }
         else
         {
            // After an operator, opening bracket or comma, a '/' opens a regex, as in x = /ab/.
            // After other non-whitespace, such as an identifier or ')', it is division, as in a /
            // b. Whitespace keeps the flag as it was.
            if (c == '-' || c == '+' || c == '|' || c == '{' || c == '(' || c == '=' ||
                  c == '[' || c == '&' || c == ':' || c == '?' || c == ',')
            {
               regexPossible = true;
            }
            else if(!Character.isWhitespace(c))
            {
               regexPossible = false;
            }
         }
         
         // Each branch that does not continue ends here, moving one character past what it
         // consumed.
         mSource.advance();
      }

      mSource = null;
   }
}
