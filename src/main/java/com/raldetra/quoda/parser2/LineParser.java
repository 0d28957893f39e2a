/*
 * Incrementally tokenizes a document against a grammar's rules on one background thread. Each
 * submitted text change is replayed onto a private text copy and a cloned line table. The first
 * run parses every line; later runs reparse from the line where the change starts through the line
 * where the inserted text ends. Each line's token tree starts as a copy of the tokens still open
 * at the end of the line before, so a line must be parsed after its predecessor. Rule objects hold
 * matchers and search caches that all the parse methods share, and finished trees are copied into
 * the document's own lines only once no job is queued.
 */
package com.raldetra.quoda.parser2;

import android.text.Editable;
import android.util.Log;

import com.raldetra.quoda.UndoStack;
import com.raldetra.quoda.document.Document;
import com.raldetra.quoda.document.LineObject;
import com.raldetra.quoda.document.LinesCollection;
import com.raldetra.quoda.tmlanguage.BeginEndRule;
import com.raldetra.quoda.tmlanguage.BeginWhileRule;
import com.raldetra.quoda.tmlanguage.CaptureSet;
import com.raldetra.quoda.tmlanguage.Include;
import com.raldetra.quoda.tmlanguage.MatchRule;
import com.raldetra.quoda.tmlanguage.RootRule;
import com.raldetra.quoda.tmlanguage.Scope;
import com.raldetra.quoda.tmlanguage.SyntaxRule;
import com.raldetra.quoda.tmlanguage.SyntaxRuleSet;
import com.raldetra.quoda.tmlanguage.TmLanguage;
import com.raldetra.quoda.tmlanguage.TmLanguageElement;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joni.Matcher;

public class LineParser {
	/**
	 * While true, a job runs a full parse instead of applying its change; runFirstParse clears it.
	 */
	private boolean mIsFirstParse = true;
	
	private RootRule mRootRule;
	private TmLanguage mLanguage;
	/**
	 * Private copy of the text that processTextChange edits, so the parser's offsets follow the
	 * changes it has replayed rather than the live document.
	 */
	private Editable mTextCopy;
	/**
	 * Working clone of the line table, updated for each change and holding each line's new token
	 * tree.
	 */
	private LinesCollection mLines;
	/**
	 * The document's own line table, which receives token trees only in applyChanges.
	 */
	private LinesCollection mDocumentLines;
	/**
	 * Null while idle; registerTextChange creates it and the worker shuts it down once the queue
	 * is empty.
	 */
	private ThreadPoolExecutor mService;
	/**
	 * Byte image of mTextCopy handed to the rules' matchers, rebuilt at the start of every run.
	 */
	private byte[] mSourceBytes;
	/**
	 * No option flags are passed to any joni search.
	 */
	private static final int SEARCH_OPTIONS = 0;
	
	public LineParser(TmLanguage language, Document document) {
		mLanguage = language;
		mRootRule = language.getRootRule();
		mTextCopy = Editable.Factory.getInstance().newEditable(document.getText());
		mLines = document.getLinesCollection().clone();
		mDocumentLines = document.getLinesCollection();
		// Queues the initial job, and because mIsFirstParse is still true, that job ignores this
		// empty change and parses the whole text.
		registerTextChange(new UndoStack.TextChange());
	}
	
	public synchronized void registerTextChange(UndoStack.TextChange change) {
        if (mService == null) {
            ThreadFactory tf = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setPriority(Thread.MAX_PRIORITY);
                    return t;
                }
            };
            // One core thread, one maximum thread and an unbounded queue, so jobs run one at a
            // time in submission order.
            mService = new ThreadPoolExecutor(1,1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(), tf);
        }

        // This method holds the parser's lock, which the worker holds while it checks the queue and
        // shuts down, so those two steps never interleave with a submission.
        synchronized (mService) {
            mService.execute(new ParserRunnable(change));
        }
    }
	
    /**
     * Replays one change onto the text copy and the line table, then reparses the affected lines.
     */
    private void processTextChange(UndoStack.TextChange change) {
        int start = change.start;
        // end is the offset just past the replaced old text, and delta is how far every later
        // offset moves; replacing "ab" with "xyz" at 10 gives end 12 and delta 1.
        int end = change.start + change.oldText.length();
        int delta = change.newText.length() - change.oldText.length();

        // Taken before the replace, so this is the line the change starts on in the old layout.
        int startLine = mLines.getLineForIndex(start);
        mTextCopy.replace(start, end, change.newText);

        // Get rid of the in-between lines
        for ( int i = start ; i < end ; i++ ) {
            // Each newline in the old text ended a line, so one entry after startLine is removed
            // per newline; removing at startLine + 1 each time works because later entries move up
            // after every removal.
            if ( change.oldText.charAt(i - start) == '\n' ) {
                mLines.remove(startLine + 1);
            }
        }
        
        // Shift all the line numbers over by the change amount
        mLines.shiftIndexes(startLine + 1, delta);

        // Add inserted characters
        int length = change.newText.length();
    	// Each inserted newline starts a new line at the offset after it, and the lookup runs
    	// after earlier insertions, so several newlines add consecutive entries.
    	for ( int i = 0 ; i < length ; i++ ) {
            if ( change.newText.charAt(i) == '\n' ) {
                int line = mLines.getLineForIndex(start + i);
                mLines.add(line+1, start + i + 1);
            }
        }

        
        int endLine = mLines.getLineForIndex(start + change.newText.length());

        
        mSourceBytes = getSourceBytes();
        boolean finished = false;
        // The finished flag makes sure startLine is always parsed; the loop then runs through
        // endLine, and lines after endLine keep their earlier trees.
        for (int i=startLine; !finished || i<=endLine; i++) {
            parseLine(i);
            finished = true;
        }
    }

    /**
     * Parses every line in order, since each line begins from the open tokens of the line before
     * it.
     */
    private void runFirstParse() {
        mSourceBytes = getSourceBytes();
        
        int lineCount = mLines.getLineCount();
        for ( int i=0 ; i<lineCount ; i++ ) {
           parseLine(i);
        }
        
        mIsFirstParse = false;
    }
    
    /**
     * One byte for each char, so that the matchers' byte offsets are the text's char offsets. A
     * char outside ASCII stands as one '?'.
     */
    private byte[] getSourceBytes() {
        byte[] bytes = new byte[mTextCopy.length()];
        for (int i = 0; i < bytes.length; i++) {
            char c = mTextCopy.charAt(i);
            bytes[i] = (byte) (c < 0x80 ? c : '?');
        }
        return bytes;
    }
    
    private void parseLine(int lineNumber) {
    	// applyChanges copies only lines carrying this flag to the document.
    	mLines.getLine(lineNumber).setIsUpdated(true);
        int start = mLines.getIndexForLine(lineNumber);
        // When there is no following line the index is -1, and the line runs to the end of the
        // text.
        int end = mLines.getIndexForLine(lineNumber + 1);
        if ( end < 0 ) {
            end = mTextCopy.length();
        }

        Token tokens = null;
        if ( lineNumber > 0 ) {
            LineObject previousLine = mLines.getLine(lineNumber-1);

            // The previous line's tree is cut down to its chain of still-open tokens, each with
            // start -1, so scopes left open continue on this line.
            tokens = previousLine.getTokens().cloneWithUnendingChildren();
        } else {
            // The first line starts from a root token for the grammar's root rule, with no parent
            // and -1 bounds.
            tokens = new Token(null, mRootRule, mRootRule.getScope(), -1, -1);
        }
        Token currentToken = tokens;

        // The tree is attached before parsing because the parse adds tokens to it in place.
        mLines.getLine(lineNumber).setTokens(tokens);
        while ( true ) {
            // Walks down the open chain; a begin/while token stays open only while its while
            // pattern matches somewhere in this line.
            if ( currentToken.getAssociatedRule() instanceof BeginWhileRule ) {
                BeginWhileRule bwRule = (BeginWhileRule)currentToken.getAssociatedRule();
                bwRule.setSource(mSourceBytes);
                Matcher matcher = bwRule.getWhileMatcher();
                if ( matcher.search(start, end, SEARCH_OPTIONS) != -1 ) {
                    processWhileToken(currentToken);
                } else {
                	// When the while pattern fails, the token's carried children are dropped and
                	// parsing resumes inside this token.
                	currentToken.getChildren().clear();
                    break;
                }
            }
            
            if ( currentToken.getChildren() != null && currentToken.getChildren().size() > 0 ) {
                // Descends through the first child, which in a freshly cloned chain is the single
                // carried-over open child.
                currentToken = currentToken.getChildren().get(0);
            } else {
            	break;
            }
        }
        
        // The rest of the line is parsed inside the deepest token reached.
        parseRegion(start, end, currentToken);
    }
    
    private void resetRules() {
    	mRootRule.reset();
    	mLanguage.resetRepository();
    }
    
    /**
     * Resumes scanning inside an existing token, using the patterns its rule allows inside it.
     */
    private void parseRegion(int start, int end, Token currentToken) {
        SyntaxRule rule = currentToken.getAssociatedRule();
        SyntaxRuleSet patterns = getChildPatterns(rule);
        parseRegion(start, end, currentToken, rule, patterns, null);
    }
    
    /**
     * Scans [start, end) and grows the tree below currentToken. At each step the earliest pattern
     * match competes with the current begin/end token's nearest end match; a pattern match adds or
     * opens a token, and an end match closes the current token and steps back to its parent.
     * parentLimit is set when a capture's own rules are parsed: stepping back to it restores those
     * rules and turns off end searching, so the scan never closes tokens outside the capture.
     */
    private void parseRegion(int start, int end, Token currentToken, SyntaxRule currentRule, SyntaxRuleSet patterns, Token parentLimit) {
        SyntaxRuleSet originalPatterns = patterns;
        int currentIndex = start;
    	while (currentIndex < end) {
            SyntaxRule nextRule = null;
            if ( patterns != null ) {
                nextRule = getNextMatch(currentIndex, end, patterns);
            }

            int nextEndMatch = -1;
            if ( currentRule != null && currentRule instanceof BeginEndRule ) {
                nextEndMatch = getNearestEndMatch(currentIndex, end, (BeginEndRule)currentRule);
                // The end match wins only when it begins strictly before the next pattern match;
                // with the end at 12 and a pattern at 15 the token closes first, while a tie at 12
                // goes to the pattern.
                if (nextEndMatch != -1 && nextEndMatch < ((nextRule == null) ? -1 : nextRule.getMatcher().getBegin())) {
                	nextRule = null;
                }
            }

            if ( nextRule != null ) {
                if ( nextRule instanceof MatchRule ) {
                    // A match rule adds a token in place and leaves the current context unchanged.
                    addToken(currentToken, ((MatchRule)nextRule));
                } else if ( nextRule instanceof BeginEndRule ) {
                	// A begin rule opens a token that becomes the new context, and scanning goes
                	// on with that rule's patterns.
                	currentRule = nextRule;
                    currentToken = addToken(currentToken, (BeginEndRule)currentRule);
                    patterns = ((BeginEndRule)currentRule).getPatterns();
                } else if ( nextRule instanceof BeginWhileRule ) {
                	currentRule = nextRule;
                    currentToken = addToken(currentToken, (BeginWhileRule)currentRule);
                    patterns = ((BeginWhileRule)currentRule).getPatterns();
                }

                // Scanning resumes at the end of the chosen match, or one past it when a match
                // rule matched nothing.
                currentIndex = (nextRule instanceof MatchRule && nextRule.getMatcher().getEnd() == nextRule.getMatcher().getBegin()) ? nextRule.getMatcher().getEnd() + 1 : nextRule.getMatcher().getEnd();
            } else {
                if ( nextEndMatch != -1 ) {
                    // No pattern wins but an end match exists, so scanning continues after the end
                    // match and the current token is closed.
                    currentIndex = ((BeginEndRule)currentRule).getEndMatcher().getEnd();

                    processAndEndToken(currentToken);
                    currentToken = currentToken.getParent();
                    if (parentLimit != null && parentLimit == currentToken) {
                    	currentToken = parentLimit;
                    	patterns = originalPatterns;
                    	currentRule = null;
                    } else {
	                    // Back in an ordinary parent, its rule's end and its patterns apply again.
	                    currentRule = currentToken.getAssociatedRule();
	                    patterns = getChildPatterns(currentRule);
                    }
                } else {
                	// Nothing else matches in the region, so the current token keeps its end of -1
                	// and stays open.
                	break;
                }
            }
        }
    }
    
    /**
     * Returns the patterns allowed inside a token of this rule, or null for any other rule type
     * such as a match rule, in which case parseRegion searches no patterns.
     */
    private SyntaxRuleSet getChildPatterns(SyntaxRule currentRule) {
    	SyntaxRuleSet patterns = null;
        if ( currentRule instanceof BeginEndRule ) {
            patterns = ((BeginEndRule)currentRule).getPatterns();
        } else if ( currentRule instanceof BeginWhileRule ) {
            patterns = ((BeginWhileRule)currentRule).getPatterns();
        } else if ( currentRule instanceof RootRule ) {
            patterns = ((RootRule)currentRule).getPatterns();
        }
        return patterns;
    }
    
    /**
     * Returns where the rule's end pattern next begins at or after start, or -1, reusing the
     * matcher's stored match while it is still ahead of start.
     */
    private int getNearestEndMatch(int start, int end, BeginEndRule rule) {
    	int match = -1;
    	
    	Matcher endMatcher = rule.getEndMatcher();
        
    	// Skipped entirely, returning -1, when an earlier search already found no end within a
    	// range covering [start, end).
    	if (!rule.noMoreEndMatches || rule.lastEndParseStart > start || rule.lastEndParseEnd < end) {
	        rule.lastEndParseStart = start;
	        rule.lastEndParseEnd = end;
	        
    		// A rule with no end matcher yet is given the current bytes and asked for it again.
    		boolean matcherNull = (endMatcher == null);
	    	if (matcherNull) {
	    		rule.setSource(mSourceBytes);
	    		endMatcher = rule.getEndMatcher();
	    	}
	    	
	        // A new matcher, or one that last found nothing, is searched now, and a failure is
	        // cached in noMoreEndMatches together with the range.
	        if (matcherNull || rule.noMoreEndMatches) {
		        if (endMatcher.search(start, end, SEARCH_OPTIONS) == -1) {
		        	rule.noMoreEndMatches = true;
		        	return -1;
		        } else {
		        	rule.noMoreEndMatches = false;
		        }
	        }
	        // A stored match before start is stale and is searched again from start; otherwise it
	        // is reused, so an end found at 40 serves scans from 25 and 30 without a new search.
	        if ( endMatcher.getBegin() < start ) {
		        match = endMatcher.search(start, end, SEARCH_OPTIONS);
		        if (match != -1) {
		        	rule.noMoreEndMatches = false;
		        } else {
		        	rule.noMoreEndMatches = true;
		        }
	        } else {
	        	match = endMatcher.getBegin();
	        }
    	}
    	return match;
    }
    
    /**
     * Returns the rule whose match begins earliest at or after start, stopping at once on a match
     * exactly at start and keeping the first rule in list order on a tie; each matcher keeps its
     * match for later calls.
     */
    private SyntaxRule getNextMatch(int start, int end, SyntaxRuleSet rules) {
    	SyntaxRule nextRule = null;
    	Matcher nextMatch = null;
        int size = rules.size();
        for ( int i = 0 ; i < size ; i++ ) {
            SyntaxRule rule = rules.getRule(i);
            // A rule known to have no match in a range covering [start, end) is skipped; a failed
            // search over [10, 50] lets a later call for [20, 50] skip it.
            if (rule.noMoreMatches && rule.lastParseStart <= start && rule.lastParseEnd >= end) {
            	continue;
            } else {
		        rule.lastParseStart = start;
		        rule.lastParseEnd = end;
            }
            
    		Matcher matcher;
            // An include stands for a whole rule set: the best rule in that set is found
            // recursively and competes here with its own matcher.
            if ( rule instanceof Include ) {
                Include include = (Include)rule;
                SyntaxRuleSet rules2 = include.getAssociatedRules();
                if ( rules2 != null ) {
                    rule = getNextMatch(start, end, rules2);
                    if ( rule != null ) {
                    	matcher = rule.getMatcher();
                	} else {
                		continue;
                	}
                } else {
                    continue;
                }
            } else {
                matcher = rule.getMatcher();
                
            	boolean matcherNull = (matcher == null);
    	    	if (matcherNull) {
    	    		rule.setSource(mSourceBytes);
    	    		matcher = rule.getMatcher();
    	    	}
    	    	
    	        // As with end matchers, a new or previously failing matcher is searched now and a
    	        // failure is cached.
    	        if (matcherNull || rule.noMoreMatches) {
    		        if (matcher.search(start, end, SEARCH_OPTIONS) == -1) {
    		        	rule.noMoreMatches = true;
    		        	continue;
    		        } else {
    		        	rule.noMoreMatches = false;
    		        }
    	        }
            }
            if ( matcher.getBegin() == start ) {
                return rule;
            }
			// A stored match ahead of start is taken if it begins before the best so far.
			if ( matcher.getBegin() > start && ( nextMatch == null || matcher.getBegin() < nextMatch.getBegin() ) ) {
                nextMatch = matcher;
                nextRule = rule;
            } else if ( nextMatch == null || matcher.getBegin() <= nextMatch.getBegin() ) {
                matcher.getEnd();
                // Refresh the stored match from the current start and compare again
                if ( matcher.search(start, end, SEARCH_OPTIONS) == -1 ) {
                    rule.noMoreMatches = true;
                } else if (nextMatch == null) {
                    nextMatch = matcher;
                    nextRule = rule;
                } else if ( matcher.getBegin() < nextMatch.getBegin() ) {
                    nextMatch = matcher;
                    nextRule = rule;
                }
            }
        }
        return nextRule;
    }
    
    private void addToken(Token parent, MatchRule rule) {
        addToken(parent, rule.getCaptureSet(), rule, rule.getMatcher());
    }

    /**
     * Group 0 of the capture set describes the whole match: a scope wraps the match in a new token
     * that then holds the group tokens, and a rule set reparses the match region under parent.
     * Without a group 0 scope, group tokens go directly under parent.
     */
    private void addToken(Token parent, CaptureSet captures, SyntaxRule rule, Matcher matcher) {
        TmLanguageElement capture = captures.getCapture(0);
    
        int start = matcher.getBegin();
        int end = matcher.getEnd();
        Token matcherToken = parent;
         
        if ( capture != null && capture instanceof Scope ) {
            String scopeString = ((Scope) capture).toString();
            matcherToken = addToken(parent, rule, start, end, scopeString);
                    
        } else if ( capture != null && capture instanceof SyntaxRuleSet ) {
            parseRegion(start, end, parent, null, (SyntaxRuleSet)capture, parent);
        }

        processCaptures(matcherToken, captures, rule, matcher);
    }
	
    /**
     * Opens a begin/end token that starts at the begin match, with content starting after it; both
     * ends stay -1 until processAndEndToken closes it, and the begin captures become its children.
     */
    private Token addToken(Token parent, BeginEndRule rule) {
    	Scope scope = rule.getName();
    	Scope contentScope = rule.getContentName();
    	String scopeString = null;
        String contentString = null;
        
    	if ( scope != null ) {
            scopeString = scope.toString();
        }
    	if ( contentScope != null ) {
            contentString = contentScope.toString();
        }
    	
        int start = rule.getMatcher().getBegin();
        int contentStart = rule.getMatcher().getEnd();
        
        Token newToken = addToken(parent, rule, start, -1, contentStart, -1, scopeString, contentString);

        addToken(newToken, rule.getCaptureSet(), rule, rule.getMatcher());

        return newToken;
    }
    
    /**
     * Opens a begin/while token like a begin/end one, except that its content starts where the
     * begin match starts.
     */
    private Token addToken(Token parent, BeginWhileRule rule) {
    	Scope scope = rule.getName();
    	Scope contentScope = rule.getContentName();
    	String scopeString = null;
        String contentString = null;
        
    	if ( scope != null ) {
            scopeString = scope.toString();
        }
    	
    	if ( contentScope != null ) {
            contentString = contentScope.toString();
        }
    	
        int start = rule.getMatcher().getBegin();
        int contentStart = rule.getMatcher().getBegin();
        
        Token newToken = addToken(parent, rule, start, -1, contentStart, -1, scopeString, contentString);

        addToken(newToken, rule.getCaptureSet(), rule, rule.getMatcher());
        
        return newToken;
    }

    private Token addToken(Token parent, SyntaxRule rule, int start, int end, String scope) {
        Token newToken = new Token(parent, rule, scope, start, end);
        parent.addChildToken(newToken);
        return newToken;
    }
    
    private Token addToken(Token parent, SyntaxRule rule, int start, int end, int contentStart, int contentEnd, String scope, String content) {
        Token newToken = new Token(parent, rule, scope, content, start, end, contentStart, contentEnd);
        parent.addChildToken(newToken);
        
        return newToken;
    }
    
    /**
     * Content ends where the end match begins and the token ends where it ends, so
     * cloneWithUnendingChildren no longer carries it into the next line; end captures become its
     * children.
     */
    private void processAndEndToken(Token token) {
        BeginEndRule rule = (BeginEndRule)token.getAssociatedRule();
        
        token.setContentEnd(rule.getEndMatcher().getBegin());
        token.setEnd(rule.getEndMatcher().getEnd());
        
        addToken(token, rule.getEndCaptureSet(), rule, rule.getEndMatcher());
    }
    
    /**
     * Records the while match found for this line: both ends become the match's end, and the while
     * captures are added under the token.
     */
    private void processWhileToken(Token token) {
        BeginWhileRule rule = (BeginWhileRule)token.getAssociatedRule();

        token.setContentEnd(rule.getWhileMatcher().getEnd());
        token.setEnd(rule.getWhileMatcher().getEnd());
        
        addToken(token, rule.getWhileCaptureSet(), rule, rule.getWhileMatcher());
    }
	
    /**
     * Adds a token for each capture group that took part in the match. Group 0 is handled by the
     * caller, and groups past the match's register count or left unmatched with -1 bounds are
     * skipped. A group bound to a rule set is parsed as its own region, with parent as the limit.
     */
    private void processCaptures(Token parent, CaptureSet captures, SyntaxRule rule, Matcher matcher) {
        if ( matcher.getRegion() != null ) {
            for ( int i = 0 ; i < captures.size() ; i++ ) {
                int group = captures.groupForIndex(i);
                if ( group != 0 && group <= matcher.getRegion().numRegs ) {
                    int start = matcher.getRegion().beg[group];
                    int end = matcher.getRegion().end[group];
                        
                    if (start != -1 && end != -1) {
                    	TmLanguageElement element = captures.getCapture(group);
                    	
                    	if ( element != null && element instanceof Scope ) {
                    		Scope scope = ((Scope)element);
                    		Token token = new Token(parent, rule, scope.toString(), start, end);
                            parent.addChildToken(token);
                    	} else if ( element != null && element instanceof SyntaxRuleSet ) {
                    		SyntaxRuleSet rules = (SyntaxRuleSet)element;
                    		parseRegion(start, end, parent, null, rules, parent);
                    	}
                    }
                }
            }
        }
    }
    
    /**
     * Copies the trees of lines reparsed since the last copy into the document's line table by
     * index and clears their flags, so unchanged lines keep their trees.
     */
    private void applyChanges() {
    	int count = mLines.getLineCount();
    	for (int i=0; i<count; i++) {
    		LineObject l = mLines.getLine(i);
    		if (l.getIsUpdated()) {
    			mDocumentLines.getLine(i).setTokens(l.getTokens());
    			l.setIsUpdated(false);
    		}
    	}
    }

    /**
     * One queued parse job for the single worker thread.
     */
    private class ParserRunnable implements Runnable {
        UndoStack.TextChange mChange;
        
        public ParserRunnable(UndoStack.TextChange change) {
            mChange = change.clone();
        }

        @Override
        public void run() {
            long timeStart = System.currentTimeMillis();
            
            // While no full parse has finished, the job's change is ignored and the whole text is
            // parsed.
            if (!mIsFirstParse) {
                processTextChange(mChange);
            } else {
              runFirstParse();
            }
            
        	long timeEnd = System.currentTimeMillis();
        	long timeNet = (timeEnd-timeStart);
        	Log.d("Parser", "Parse finished in "+timeNet+"ms");
            // Rules keep matchers and cache fields set during this job; the root rule and the
            // repository are reset before any later job runs.
            resetRules();
            
    		synchronized (LineParser.this) {
			    // Only the job that finds the queue empty shuts the executor down, clears it so
			    // the next change creates a new one, and publishes; while jobs are pending,
			    // results wait for the last of them.
			    if ( mService != null && mService.getQueue().size() == 0) {
			        mService.shutdown();
			        mService = null;
			        
			        applyChanges();
			    }
			 }
        }
    }
}
