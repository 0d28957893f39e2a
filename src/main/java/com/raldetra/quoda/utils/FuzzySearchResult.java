/*
 * Holds one fuzzy-search hit: the item text, the item indices matched by each query character, and
 * its rank, as built by FuzzySearcher and ordered through compareTo.
 */
package com.raldetra.quoda.utils;

public class FuzzySearchResult implements Comparable<FuzzySearchResult> {
    
    private CharSequence mSearchQuery;
    private int[] mMatches;
    private FuzzySearcher.FuzzyRank mRank;
    
    public FuzzySearchResult(CharSequence searchQuery, int[] matches, FuzzySearcher.FuzzyRank rank) {
        this.mSearchQuery = searchQuery;
        this.mMatches = matches;
        this.mRank = rank;
    }

    public CharSequence getSearchItem() {
        return mSearchQuery;
    }

    public int[] getMatches() {
        return mMatches;
    }

    public FuzzySearcher.FuzzyRank getRank() {
        return mRank;
    }

    /**
     * A null rank sorts before any non-null rank, and two null ranks are equal; otherwise the
     * ranks' own ordering decides.
     */
    @Override
    public int compareTo(FuzzySearchResult another) {
        if (mRank == null && another.mRank != null) return -1;
        else if (mRank != null && another.mRank == null) return 1;
        else if (mRank == null && another.mRank == null) return 0;
        return mRank.compareTo(another.mRank);
    }
}
