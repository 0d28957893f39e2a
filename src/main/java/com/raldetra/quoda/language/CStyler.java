/*
 * Highlights C source by recording styled spans over the text between the stream's current
 * position and getParseEnd(). A sequence of regex passes runs first, each scanning that same
 * region on its own and adding spans for function names, keywords, preprocessor directives, types,
 * k-prefixed constants, operators, include lines, numbers and language constants. A
 * character-by-character scan then walks the stream from the same starting position to pick out
 * string literals, character literals and comments, giving malformed literals the invalid style.
 * The regex passes read the text through Matcher objects, so the stream's position is unchanged
 * when the manual scan begins.
 */
package com.raldetra.quoda.language;

import com.raldetra.quoda.styler.StringStream;
import com.raldetra.quoda.styler.Theme;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Language styler for C; parse() pulls its stream and theme from the base class on every call
 * rather than at construction.
 */
public class CStyler extends LanguageStyler
{

    /**
     * Working stream for one parse() call; assigned at the start and cleared at the end.
     */
    StringStream mSource;
    Theme mTheme;

    /**
     * Two-character terminator passed to match() so that a block comment ends on the exact
     * sequence star then slash.
     */
    private char[] CStyleBlockCommentEnd = {'*', '/'};

    /**
     * Accepts "C" in any letter case, so "c" also matches while "C++" or "ObjC" do not; a null
     * argument throws, because equalsIgnoreCase is called on it.
     */
    @Override
    public boolean canParseLanguage(String language)
    {
        if (language.equalsIgnoreCase("C")) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void parse()
    {

        mSource = getStream();
        mTheme = getTheme();

        mSource.setCaseSensitive(true);
        // Shared upper bound: every regex region and the manual scan loop stop here.
        int parseEnd = getParseEnd();

        // Function Calls
        Pattern FunctionPattern = Pattern.compile(
            "(\\b(?!(while|for|do|if|else|switch|sizeof|alignof|Alignof|type|catch|enumerate|return|r?iterate)\\s*\\()(?:(?!NS)[A-Za-z_][A-Za-z0-9_]*+\\b|::)++)\\s*(\\()" // A Function call or declaration
        );

        // Group 1 captures the callee name, possibly joined by ::, while the lookahead rejects
        // control words like if, while or sizeof when they are directly followed by an opening
        // parenthesis, and identifiers starting with NS; for "printf (x)" group 1 is just
        // "printf".
        Matcher FunctionMatcher = FunctionPattern.matcher(mSource.getText());
        // With Java's default opaque region bounds, a word cut off at the region start still
        // counts as sitting at a word boundary for \b.
        FunctionMatcher.region(mSource.getPosition(), parseEnd);
        while (FunctionMatcher.find())
        {
            // Only group 1 is styled, so the whitespace and the opening parenthesis that the
            // pattern needed stay unstyled.
            addSpan(mTheme.getFunctionStyle(),
                    FunctionMatcher.start(1),
                    FunctionMatcher.end(1));
        }

        // Keywords
        Pattern KeywordPattern = Pattern.compile(
            "\\b(break|case|continue|default|define|do|else|for|goto|if|_Pragma|return|switch|while|const|extern|register|restrict|static|volatile|inline)\\b" // Control Flow
        );
        Matcher KeywordMatcher = KeywordPattern.matcher(mSource.getText());
        KeywordMatcher.region(mSource.getPosition(), parseEnd);
        while (KeywordMatcher.find())
        {
            addSpan(mTheme.getKeywordStyle(),
                    KeywordMatcher.start(),
                    KeywordMatcher.end());
        }


        // The nested alternation spells error, elif and else; for "#ifdef" the shorter "if" branch
        // fails the trailing \b because d follows, so the regex backtracks to "ifdef". #include is
        // left to its own pattern further down.
        Pattern PreprocessorPattern = Pattern.compile(
            "#\\s*(define(d)?|e(rror|l(if|se))|i(f|fdef|fndef)|line|pragma|undef|warning)\\b"
            );
        Matcher PreprocessorMatcher = PreprocessorPattern.matcher(mSource.getText());
        PreprocessorMatcher.region(mSource.getPosition(), parseEnd);
        while (PreprocessorMatcher.find())
        {
            addSpan(mTheme.getPreprocessorStyle(),
                    PreprocessorMatcher.start(),
                    PreprocessorMatcher.end());
        }

        // Covers C keywords for types, the many names ending in _t such as size_t or uint32_t, and
        // classic Mac type names; the whole match is styled.
        Pattern TypePattern = Pattern.compile(
                "\\b(asm|__asm__|auto|bool|_Bool|char|_Complex|double|enum|float|_Imaginary|int|long|s(hort|igned|truct)|typedef|un(ion|signed)|void|u_(char|short|int|long|quad_t)|u(short|int)|((quad|qaddr|caddr|daddr|dev|fixpt|blkcnt|blksize|gid|in_addr|in_port|ino|key|mMode|nlink|id|pid|off|segsz|swblk|uid|id|clock|size|ssize|time|useconds|suseconds|pthread_attr|pthread_cond|pthread_condattr|pthread_mutex|pthread_mutexattr|pthread_once|pthread_rwlock|pthread_rwlockattr|pthread|pthread_key|int8|int16|int32|int64|uint8|uint16|uint32|uint64|int_least8|int_least16|int_least32|int_least64|uint_least8|uint_least16|uint_least32|uint_least64|int_fast8|int_fast16|int_fast32|int_fast64|uint_fast8|uint_fast16|uint_fast32|uint_fast64|intptr|uintptr|intmax|intmax|uintmax|uintmax)_t)|AbsoluteTime|B(oolean|yt(e|eCount|eOffset|ePtr))|Co(mpTimeValue|nst(LogicalAddress|StrFileNameParam|StringPtr))|Duration|Fixe(d|dPtr)|Float(3(2|2Point)|64|80|96)|FourCharCode|Frac(t|tPtr)|Handle|ItemCount|LogicalAddress|O(ptionBits|S(Err|Status|Type|TypePtr))|P(hysicalAddress|roc(essSerialNumbe(r|rPtr)|Handle)|tr)|ResTyp(e|ePtr)|ShortFixe(d|dPtr)|S(ignedByte|Int(16|32|64|8)|ize|tr(FileName|(Handle|Ptr)))|Time(Base|Record|Scale|Value|Value64)|U(Int(16|32|64|8)|ni(Cha(r|rCount|rCountPtr|rPtr)|codeScalarValue|(versalPro(cHandle|cPtr))|nsigne(dFixed|dFixedPtr|dWide)|TF(16Char|32Char|8Char))))\\b" // Primitive types from C, Linux, BSD, and Mac Classic
            );
        Matcher TypeMatcher = TypePattern.matcher(mSource.getText());
        TypeMatcher.region(mSource.getPosition(), parseEnd);
        while (TypeMatcher.find())
        {
            addSpan(mTheme.getTypeStyle(),
                    TypeMatcher.start(),
                    TypeMatcher.end());
        }

        // User Constants (Constants must begin with a 'k')
        Pattern UserConstPattern = Pattern.compile("\\bk[A-Z]\\w*\\b");
        // A constant must be a lowercase k followed by an uppercase letter: "kMaxSize" matches,
        // "key" and "k2" do not.
        Matcher UserConstMatcher = UserConstPattern.matcher(mSource.getText());
        UserConstMatcher.region(mSource.getPosition(), parseEnd);
        while (UserConstMatcher.find())
        {
            addSpan(mTheme.getUserConstStyle(),
                    UserConstMatcher.start(),
                    UserConstMatcher.end());
        }

        // Operators
        Pattern OperatorPattern = Pattern.compile(
            "!|\\$|%|&|\\*|\\-|\\+|~|=|<|>|\\?|\\:|\\^|\\b(sizeof|alignof|Alignof|type|not|and|or|xor|not_eq|and_eq|or_eq|xor_eq|compl|bitand|bitor)\\b"
        );
        // Each symbol operator is its own one-character match, so "<=" yields two adjacent spans;
        // the slash is absent here because the manual scan treats it as a possible comment opener.
        Matcher OperatorMatcher = OperatorPattern.matcher(mSource.getText());
        OperatorMatcher.region(mSource.getPosition(), parseEnd);
        while (OperatorMatcher.find())
        {
            addSpan(mTheme.getOperatorStyle(),
                    OperatorMatcher.start(),
                    OperatorMatcher.end());
        }

        // Group 1 is the directive itself and group 2 the angle-bracket or quoted target, which
        // gets the class style; neither target form may cross a newline.
        Pattern IncludePattern = Pattern.compile("(#\\s*include)\\s+((<[^>\n]*>)|(\"[^\"\n]*\"))?");
        Matcher IncludeMatcher = IncludePattern.matcher(mSource.getText());
        IncludeMatcher.region(mSource.getPosition(), parseEnd);
        while (IncludeMatcher.find())
        {
            addSpan(mTheme.getPreprocessorStyle(),
                    IncludeMatcher.start(1),
                    IncludeMatcher.end(1));
            addSpan(mTheme.getClassStyle(),
                    IncludeMatcher.start(2),
                    IncludeMatcher.end(2));
        }

        // Number literals
        Pattern NumberPattern = Pattern.compile(
            "\\b((0(x|X)[0-9a-fA-F]*)|(([0-9]+\\.?[0-9]*)|(\\.[0-9]+))((e|E)(\\+|-)?[0-9]+)?)(L|l|UL|ul|u|U|F|f|ll|LL|ull|ULL)?\\b"
        );
        // Accepts hex like 0x1F, decimals with an optional fraction and exponent like 1.5e-3, and
        // an optional suffix, so "10UL" or "2.0f" is styled as one span.
        Matcher NumberMatcher = NumberPattern.matcher(mSource.getText());
        NumberMatcher.region(mSource.getPosition(), parseEnd);
        while (NumberMatcher.find())
        {
            addSpan(mTheme.getNumberStyle(),
                    NumberMatcher.start(),
                    NumberMatcher.end());
        }

        // Language Constants
        Pattern LangConstPattern = Pattern.compile(
                "\\b(NULL|true|false|TRUE|FALSE)\\b"
        );
        Matcher LangConstMatcher = LangConstPattern.matcher(mSource.getText());
        LangConstMatcher.region(mSource.getPosition(), parseEnd);
        while (LangConstMatcher.find())
        {
            addSpan(mTheme.getLangConstStyle(),
                    LangConstMatcher.start(),
                    LangConstMatcher.end());
        }

        // Go through and interpret everything that was missed by the regex.
        while (!isCancelled() && mSource.getPosition() < parseEnd)
        {
            mSource.peek();

            // A single line string literal begins with a ", and the
            //      string extends until the next non-escaped " or \n.
            if (!mSource.atEndOfStream() && mSource.match('\"'))
            {
                boolean syntaxError = true;
                boolean escaped = false;
                int begin = mSource.getPosition() - 1;

                // syntaxError stays true unless a closing quote is found, so a string ending at a
                // newline or end of stream gets the invalid style.
                while (!isCancelled() && !mSource.passedEndOfStream())
                {
                    if (isCancelled()) {break;}
                    if (!escaped && mSource.match('\"'))
                    {
                        syntaxError = false;
                        break;
                    }
                    // The continue skips the advance below, relying on match having consumed the
                    // backslash; escaped then shields the next character, so in "a\"b" the inner
                    // quote does not close the string.
                    if (!escaped && mSource.match('\\'))
                    {
                        escaped = true;
                        continue;
                    }
                    if (mSource.match('\n') || mSource.atEndOfStream())
                    {
                        break;
                    }
                    // Any other character clears the escape flag, so "\\" followed by a quote
                    // still closes the literal.
                    escaped = false;
                    mSource.advance();
                }

                // After a closing quote this is the position just past it; otherwise it is
                // wherever the loop stopped.
                int end = mSource.getPosition();
                if (!syntaxError)
                {
                    addSpan(mTheme.getStringStyle(), begin, end);
                }
                else
                {
                    addSpan(mTheme.getInvalidStyle(), begin, end);
                }
            }

            // A Character begins with ', and there can be one
            //      character after it unless it is a \
            else if (!mSource.atEndOfStream() && mSource.match('\''))
            {
                boolean syntaxError = true;
                int begin = mSource.getPosition() - 1;

                // A quote sitting at the very end of the stream is styled as a valid literal.
                if (mSource.atEndOfStream())
                {
                    syntaxError = false;
                }
                else if (mSource.match('\\'))
                {
                    if (mSource.match('x'))
                    {
                        syntaxError = false;

                        // Up to 4 hex digits followed by a closing '
                        for (int i = 0; i < 4; i++)
                        {
                            char p = mSource.peek();
                            if (p == '\'')
                            {
                                break;
                            }
                            if(!Character.isDigit(p) && p != 'a' && p != 'b' &&
                               p != 'c' && p != 'd' && p != 'e' && p != 'f' &&
                               p != 'A' && p != 'B' && p != 'C' && p != 'D' &&
                               p != 'E' && p != 'F' && p != '\'')
                            {
                                syntaxError = true;
                                break;
                            }
                            mSource.advance();
                        }

                        if (!mSource.match('\''))
                        {
                            syntaxError = true;

                            // Find an end if there is one
                            while (!mSource.match('\'') && !mSource.match('\n') &&
                                   !mSource.atEndOfStream() && !isCancelled())
                            {
                                mSource.advance();
                            }
                        }
                    }
                    else if (Character.isDigit(mSource.peek()))
                    {
                        syntaxError = false;

                        // Up to 4 digits followed by a closing '
                        for (int i = 0; i < 4; i++)
                        {
                            char p = mSource.peek();
                            if (p == '\'')
                            {
                                break;
                            }
                            if(Character.isDigit(p) == false)
                            {
                                syntaxError = true;
                                break;
                            }
                            mSource.advance();
                        }

                        if (!mSource.match('\''))
                        {
                            syntaxError = true;

                            // Find an end if there is one
                            while (!mSource.match('\'') && !mSource.match('\n') &&
                                   !mSource.atEndOfStream() && !isCancelled())
                            {
                                mSource.advance();
                            }
                        }
                        else
                        {
                            syntaxError = false;
                        }
                    }
                    else if (!mSource.match('\n'))
                    {
                        mSource.advance();
                        if (mSource.match('\''))
                        {
                            syntaxError = false;
                        }
                        else
                        {
                            // Find an end if there is one
                            while (!mSource.match('\'') && !mSource.match('\n') &&
                                   !mSource.atEndOfStream() && !isCancelled())
                            {
                                mSource.advance();
                            }
                        }
                    }
                }
                else if (!mSource.match('\n'))
                {
                    mSource.advance();
                    if (mSource.match('\''))
                    {
                        syntaxError = false;
                    }
                    else
                    {
                        // Find an end if there is one
                        while (!mSource.match('\'') && !mSource.match('\n') &&
                               !mSource.atEndOfStream() && !isCancelled())
                        {
                            mSource.advance();
                        }
                    }
                }

                int end = mSource.getPosition();
                if (!syntaxError)
                {
                    addSpan(mTheme.getStringStyle(), begin, end);
                }
                else
                {
                    addSpan(mTheme.getInvalidStyle(), begin, end);
                }
            }

            else if (mSource.match('/'))
            {

                // /* */ style comments start with /* and end with */
                if (mSource.match('*'))
                {
                    // Comments starting with /**
                    if (mSource.match('*'))
                    {
                        int begin = mSource.getPosition() - 3;
                        while (!isCancelled() && !mSource.passedEndOfStream() && !mSource.match(CStyleBlockCommentEnd))
                        {
                            mSource.advance();
                        }
                        int end = mSource.getPosition();
                        addSpan(mTheme.getCommentStyle(), begin, end);
                        // continue skips the trailing advance, since the comment's last character
                        // has already been consumed.
                        continue;
                    }
                    else
                    {
                        int begin = mSource.getPosition() - 2;
                        while (!isCancelled() && !mSource.passedEndOfStream() && !mSource.match(CStyleBlockCommentEnd))
                        {
                            mSource.advance();
                        }
                        int end = mSource.getPosition();
                        addSpan(mTheme.getCommentStyle(), begin, end);
                        continue;
                    }
                }

                // // style comments begin with // and end with \n
                else if (mSource.match('/'))
                {
                    // A line comment runs up to and including the newline that match consumes, or
                    // up to the end of the stream.
                    int begin = mSource.getPosition() - 2;
                    while (!isCancelled() && !mSource.passedEndOfStream() && !mSource.match('\n'))
                    {
                        mSource.advance();
                    }
                    int end = mSource.getPosition();
                    addSpan(mTheme.getCommentStyle(), begin, end);
                    continue;
                }
            }

            // Reached for any character no branch claimed, including a slash that did not start a
            // comment.
            mSource.advance();
        }

        // Drops the stream reference after parsing; the next parse() call fetches it again through
        // getStream().
        mSource = null;
    }
}
