/*
 * Ranks candidate strings by how well a query's characters appear in them in order, ignoring case,
 * and turns the hits into bold-highlighted text. getFuzzyMatches runs the recursive findRank on
 * each item, which tries every possible position for every query character, building one FuzzyRank
 * per branch. Items that get a rank become FuzzySearchResult objects inserted in sorted order. An
 * empty or null query instead returns every item unranked with all positions marked. styleResults
 * and styleResult then bold the recorded positions.
 */
package com.raldetra.quoda.utils;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import com.raldetra.quoda.suggestions.SortedArrayList;

import java.util.ArrayList;
import java.util.Collections;

public class FuzzySearcher {
    
    public static ArrayList<FuzzySearchResult> getFuzzyMatches(
            final ArrayList<? extends CharSequence> searchItems, final CharSequence query) {
        
        ArrayList<FuzzySearchResult> result = null;
        if (query == null || query.length() == 0) {
            result = emptyQueryResult(searchItems);
        }
        else {
            // Keeps the list sorted as it grows: binarySearch returns -(insertion point)-1 for a
            // missing element, so (index+1)*-1 recovers the insertion point, e.g. -3 becomes 2.
            // Only items with a rank are added, best rank first.
            result = new ArrayList<FuzzySearchResult>() {
                @Override
                public boolean add(FuzzySearchResult e) {
                    int index = Collections.binarySearch(this, e);
                    if (index < 0) index = (index + 1) * -1;
                    super.add(index, e);    
                    return true;
                }
            };
            FuzzyRank rank;
            FuzzySearchResult res;
            for (CharSequence item : searchItems) {
                rank = findRank(item, query);
                if (rank != null) {
                    res = new FuzzySearchResult(item, rank.matchPositions, rank);
                    result.add(res);
                }
            }
        }
        
        return result;
    }
    
    /**
     * With no query, input order is kept, each rank is null and every index 0..length-1 counts as
     * matched, so styleResult bolds the whole item.
     */
    private static ArrayList<FuzzySearchResult> emptyQueryResult(
            ArrayList<? extends CharSequence> searchItems) {
        
        ArrayList<FuzzySearchResult> result = new ArrayList<FuzzySearchResult>();
        int[] matches;
        for (CharSequence item : searchItems) {
            matches = new int[item.length()];
            for (int i = 0; i < matches.length; i++) matches[i] = i;
            result.add(new FuzzySearchResult(item, matches, null));
        }
        return result;
    }
    
    private static FuzzyRank findRank(CharSequence item, CharSequence query) {
        return findRank(item, query, 0, 0, null, false, false);
    }
    
    /**
     * Tries each position from itemStart where query[queryIndex] matches, clones the rank per
     * candidate and recurses for the next query character, returning the first collected rank or
     * null. Example: item "fooBar", query "fb": 'f' at 0 is a word start with matching case; the
     * recursion skips "oo" (gapCount 20), matches 'B' after a lowercase letter so 20/10=2 goes
     * into gapDifference, wordStartMatching becomes 2, case differs, and remainingLength is 6-3=3.
     */
    private static FuzzyRank findRank(
        CharSequence item, CharSequence query, int itemStart, int queryIndex,
        FuzzyRank rankSoFar, boolean connectorSeen, boolean capitalSeen) {
        
        // Last index that still leaves room for the rest of the query; with item length 6, query
        // length 2 and queryIndex 0 it is 4.
        int itemEnd = item.length() - (query.length() - queryIndex);
        if (itemStart > itemEnd) {
            return null;
        }
        
        SortedArrayList<FuzzyRank> ranks = new SortedArrayList<FuzzyRank>();
        char q = query.charAt(queryIndex);
        char qLow = lower(q);
        boolean qIsCapital = Character.isUpperCase(q);
                
        char i;
        boolean isCapital;
        FuzzyRank currentRank;
        FuzzyRank baseRank;
        int gapCount = 0;
        if (rankSoFar != null) baseRank = rankSoFar;
        else baseRank = new FuzzyRank(query.length());
        
        for (int index = itemStart; index <= itemEnd; index++) {
            
            // Encountering a character that matches query
            i = item.charAt(index);
            if (lower(i) == qLow) {
                // Each candidate gets its own copy, so sibling branches do not overwrite one
                // another's matchPositions.
                currentRank = baseRank.clone();
                currentRank.matchPositions[queryIndex] = index;

                // A match is a word start at index 0, right after '-' or '_', or at an uppercase
                // letter following a non-uppercase one; it then earns wordStartMatching and only a
                // tenth of the gap is charged.
                isCapital = Character.isUpperCase(i);
                
                // First character, start of word or camel case word
                if (index == 0 || connectorSeen || (!capitalSeen && isCapital)) {
                    // Create bonus from the gapCount since the last match
                    gapCount /= 10;
                    currentRank.wordStartMatching += 1;
                }
                
                // case ranking - query case matches item case
                if (isCapital == qIsCapital) {
                    currentRank.caseMatching += 1;
                }
                
                // gapCount grows by 1 per skipped character before the first query character and
                // by 10 per skipped character between matches, so leading text costs less than
                // holes inside the match.
                currentRank.gapDifference += gapCount;
                
                // End of query, reached the last character
                if (queryIndex == (query.length() - 1)) {
                    currentRank.remainingLength = item.length() - index;
                    ranks.add(currentRank.clone());
                    break;
                }
                // More query to go, find next char in query
                else {
                    ranks.add(findRank(item, query, index + 1, queryIndex + 1, 
                            currentRank.clone(), connectorSeen, capitalSeen));
                    // Later candidates for this query character measure their gap from this
                    // position.
                    gapCount = 0;
                }
            }
            
            // First character of query not found, ignore char fully
            else if (queryIndex == 0) {
                // Add a small ranking difference
                gapCount += 1;
            }
            // Query match not found, ignore char but set gapCount bigger
            else {
                // Add larger ranking difference
                gapCount += 10;
            }
            
            if (i == '-' || i == '_') connectorSeen = true;
            else connectorSeen = false;
            
            capitalSeen = Character.isUpperCase(i);
        }

        return (ranks.size() > 0 ? ranks.get(0) : null);
    }
    
    private static char lower(char c) {
        return Character.toLowerCase(c);
    }

    public static ArrayList<Spanned> styleResults(ArrayList<FuzzySearchResult> searchResults) {
        ArrayList<Spanned> styled = new ArrayList<Spanned>();
        for (FuzzySearchResult res : searchResults) {
            styled.add(styleResult(res));
        }
        return styled;
    }
    
    public static Spanned styleResult(FuzzySearchResult result) {
        SpannableStringBuilder builder = new SpannableStringBuilder(result.getSearchItem());
        int[] matches = result.getMatches();
        int m;
        for (int i = 0; i < matches.length; i++) {
            m = matches[i];
            // Each recorded position becomes a one-character bold span.
            builder.setSpan(new StyleSpan(Typeface.BOLD), m, m + 1, 
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
        
    public static class FuzzyRank implements Comparable<FuzzyRank> {
        
        public int gapDifference = 0;
        public int wordStartMatching = 0;
        public int caseMatching = 0;
        public int remainingLength = 0;
        public int consecutive = 0;
        public int[] matchPositions;
        
        private FuzzyRank() { }
        
        public FuzzyRank(int queryLength) {
            matchPositions = new int[queryLength];
        }
        
        /**
         * < 0 means this should be placed before another
         */
        @Override
        public int compareTo(FuzzyRank another) {
            // Earliest first: smaller gapDifference, first match at index 0, more word starts,
            // earlier first match, more case matches, then smaller remainingLength.
            if (gapDifference != another.gapDifference) {
                return gapDifference - another.gapDifference;
            }
            else if (matchPositions[0] == 0 && another.matchPositions[0] != 0) {
                return -1;
            }
            else if (matchPositions[0] != 0 && another.matchPositions[0] == 0) {
                return 1;
            }
            else if (wordStartMatching != another.wordStartMatching) {
                return (wordStartMatching - another.wordStartMatching) * -1;
            }
            else if (matchPositions[0] != another.matchPositions[0]) {
                return matchPositions[0] - another.matchPositions[0];
            }
            else if (caseMatching != another.caseMatching) {
                return (caseMatching - another.caseMatching) * -1;
            }
            else {
                return remainingLength - another.remainingLength;
            }
        }
        
        @Override
        public FuzzyRank clone() {
            FuzzyRank clone = new FuzzyRank();
            clone.matchPositions = matchPositions.clone();
            clone.gapDifference = gapDifference;
            clone.wordStartMatching = wordStartMatching;
            clone.caseMatching = caseMatching;
            clone.remainingLength = remainingLength;
            clone.consecutive = consecutive;
            return clone;
        }
    }
    
}
