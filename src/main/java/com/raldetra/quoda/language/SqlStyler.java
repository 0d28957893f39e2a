package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlStyler extends LanguageStyler
{
   private StringStream mSource;
   private Theme mTheme;

   @Override
   public boolean canParseLanguage(String language)
   {
      // Accepts "sql" in any letter case.
      return language.equalsIgnoreCase("sql");
   }

   @Override
   public void parse()
   {
      mSource = getStream();
      mTheme = getTheme();
      mSource.setCaseSensitive(false);
      int parseEnd = getParseEnd();
      Pattern pattern;
      Matcher matcher;

      // Keywords
      pattern = Pattern.compile("\\b(INTERSECT|MINUS|NOT|AND|OR|IN|ANY|SOME|BETWEEN" +
            "|EXISTS|LIKE|ESCAPE|PRIOR|aggregate|alter|cascade|conversion|create" +
            "|database|drop|domain|function|group|(unique\\s+)?index|language" +
            "|operator\\s+class|operator|rule|schema|sequence|table|tablespace" +
            "|trigger|type|user|view|select(\\s+distinct)?|insert\\s+(ignore\\s+)?into" +
            "|update|delete|from|set|where|group\\sby|union(\\s+all)?|having|order\\sby" +
            "|limit|(inner|cross)\\s+join|straight_join|(left|right)(\\s+outer)?\\s+join" +
            "|natural(\\s+(left|right)(\\s+outer)?)?\\s+join|on|((is\\s+)?not\\s+)?null" +
            "|values|begin(\\s+work)?|start\\s+transaction|commit(\\s+work)?" +
            "|rollback(\\s+work)?|grant(\\swith\\sgrant\\soption)?|revoke|in" +
            "|comment\\s+on\\s+(table|column|aggregate|constraint|database|domain" +
            "|function|index|operator|rule|schema|sequence|trigger|type|view)" +
            "\\s+.*?\\s+(is)\\s+|as|desc|asc" +
            "|((?:primary|foreign)\\s+key|references|on\\sdelete(\\s+cascade)?" +
            "|check|constraint))\\b", Pattern.CASE_INSENSITIVE);
      // Multi-word forms such as "left outer join", "insert ignore into" or "is not null" each
      // become one span. The comment-on form also takes in the object name and the IS with its
      // trailing space, as in "comment on table t is ".
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         addSpan(mTheme.getKeywordStyle(), matcher.start(), matcher.end());
      }

      // Types
      pattern = Pattern.compile("\\b(bigint|bigserial|bit|boolean|box|bytea|cidr|circle" +
            "|date|double\\sprecision|inet|int|integer|line|lseg|macaddr|money|oid" +
            "|path|point|polygon|real|serial|smallint|sysdate|text|bit\\svarying" +
            "|character\\s(?:varying)?|tinyint|var\\schar|float" +
            "|interval|char|number|varchar|numeric|times" +
            "|timestamp)\\b", Pattern.CASE_INSENSITIVE);
      // "double precision" and "bit varying" need exactly one whitespace character between the two
      // words.
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         addSpan(mTheme.getTypeStyle(), matcher.start(), matcher.end());
      }

      // Language constants
      pattern = Pattern.compile("\\b(withoutstimeszone|NULL)\\b", Pattern.CASE_INSENSITIVE);
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         addSpan(mTheme.getLangConstStyle(), matcher.start(), matcher.end());
      }

      // Numbers
      pattern = Pattern.compile("\\b(\\d+)\\b", Pattern.CASE_INSENSITIVE);
      // Digit runs only, so 3.14 gives two spans, 3 and 14.
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         addSpan(mTheme.getNumberStyle(), matcher.start(), matcher.end());
      }
      
      // Operators
      pattern = Pattern.compile("!|\\$|%|&|\\*|\\-|\\+|~|=|<|>|\\?|\\:|\\^");
      // Each match is one character, so "<=" becomes two spans.
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         addSpan(mTheme.getOperatorStyle(), matcher.start(), matcher.end());
      }

      // Functions
      pattern = Pattern.compile("\\b((SESSION|SYSTEM)_USER|(AVG|COUNT|FIRST|LAST|MID" +
            "|UCASE|LCASE|LEN|ROUND|NOW|FORMAT|MIN|MAX|SUM)(?=\\s*\\())\\b",
            Pattern.CASE_INSENSITIVE);
      // Apart from SESSION_USER and SYSTEM_USER, these names are styled only when a '(' follows,
      // possibly after spaces: COUNT(*) matches, but a column named count does not.
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         addSpan(mTheme.getFunctionStyle(), matcher.start(), matcher.end());
      }
      pattern = Pattern.compile("\\b(CONCATENATE|CONVERT|LOWER|SUBSTRING" +
            "|TRANSLATE|TRIM|UPPER|CURRENT_(DATE|TIME(STAMP)?|USER))\\b",
            Pattern.CASE_INSENSITIVE);
      // These names are styled whether or not a parenthesis follows, such as CURRENT_DATE.
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         addSpan(mTheme.getFunctionStyle(), matcher.start(), matcher.end());
      }

      // Fully qualified Tables/Columns
      pattern = Pattern.compile("\\b(\\w+?)(\\.)(\\w+)\\b");
      matcher = pattern.matcher(mSource.getText());
      matcher.region(mSource.getPosition(), parseEnd);
      while (matcher.find())
      {
         // For "users.id", "users" and "id" get the user-constant style and the dot gets the
         // operator style.
         addSpan(mTheme.getUserConstStyle(), matcher.start(1), matcher.end(1));
         addSpan(mTheme.getOperatorStyle(), matcher.start(2), matcher.end(2));
         addSpan(mTheme.getUserConstStyle(), matcher.start(3), matcher.end(3));
      }

      // Main parsing loop
      while (!isCancelled() && mSource.getPosition() < parseEnd)
      {
         // Runs to an unescaped closing quote or the end of the text, with a backslash making the
         // next character literal; the span is string-styled even when the string is unterminated.
         if (!mSource.atEndOfStream() && mSource.match('"'))
         {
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

            addSpan(mTheme.getStringStyle(), start, end);
         }
         else if (!mSource.atEndOfStream() && mSource.match('\''))
         {
            // Same scan as for double quotes.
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

            addSpan(mTheme.getStringStyle(), start, end);
         }
         else if (mSource.match("%{") || mSource.match("%r{"))
         {
            // start is taken after the marker, so "%{" or "%r{" is outside the span, which ends at
            // the position findNext reports for '}'.
            int start = mSource.getPosition();
            int end = mSource.findNext('}');

            addSpan(mTheme.getStringStyle(), start, end);
         }
         else if (mSource.match("--"))
         {
            // Starts on the first dash and runs to the position findNext reports for the next
            // newline.
            int start = mSource.getPosition() - 2;
            int end = mSource.findNext('\n');

            addSpan(mTheme.getCommentStyle(), start, end);
         }
         // C block comment style
         else if (mSource.match("/*"))
         {
            int start = mSource.getPosition() - 2;
            
            while (!isCancelled() && !mSource.passedEndOfStream() && !mSource.match("*/"))
            {
               mSource.advance();
            }
            
            int end = mSource.getPosition();

            addSpan(mTheme.getCommentStyle(), start, end);
         }
         else
         {
            // Any other character is stepped over.
            mSource.advance();
         }
      }

      mSource = null;
   }
}
