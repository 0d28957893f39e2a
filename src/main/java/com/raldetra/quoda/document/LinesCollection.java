package com.raldetra.quoda.document;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The document's line table: one LineObject per line, each holding that line's start index.
 * A new collection holds line 0 at index 0.
 */
public class LinesCollection implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private ArrayList<LineObject> mLines = new ArrayList<LineObject>();

	public LinesCollection() {
		mLines.add(new LineObject(0));
	}

	/**
	 * Inserts a line starting at startIndex; does nothing when that line is already there.
	 */
	public void add(int lineNumber, int startIndex) {
		if (lineNumber < mLines.size() && mLines.get(lineNumber).getStart() == startIndex) {
			return;
		}
		mLines.add(lineNumber, new LineObject(startIndex));
	}

	public void remove(int lineNumber) {
		if (lineNumber != 0) {
			mLines.remove(lineNumber);
		}
	}

	public void shiftIndexes(int startLine, int shiftBy) {
		if (startLine > 0 && startLine < mLines.size()) {
			for (int i=startLine; i<mLines.size(); i++) {
				Integer index = getIndexForLine(i);

				Integer newIndex = index + shiftBy;
				if (i > 0 && newIndex <= 0) { // We are already on the previous line, discard it
					remove(i);
					i--;
				} else {
					mLines.get(i).setStart(newIndex);
				}
			}
		}
	}

	public int getIndexForLine(int line) {
		return line >= mLines.size() ? -1 : mLines.get(line).getStart();
	}

	/**
	 * Binary search for the line containing index, assuming line starts ascend. An index past the
	 * last line start maps to the last line.
	 */
	public int getLineForIndex(int index) {

		int upto = mLines.size() - 1;
		int first = 0;

		while (first < upto) {
			int mid = ( first + upto ) / 2;
			if (index <  getIndexForLine(mid)) {
				upto = mid;
			}
			else if (index > getIndexForLine(mid)) {
				if (index >= getIndexForLine(mid+1)) {
					first = mid + 1;
				} else {
					return mid;
				}
			}
			else { return mid; }
		}
		return mLines.size()-1;
	}

	public int getLineCount() {
		return mLines.size();
	}

	public LineObject getLine(int lineNumber) {
		return lineNumber >= 0 && lineNumber < mLines.size() ? mLines.get(lineNumber) : null;
	}

	/**
	 * A deep copy: new line objects with the same start, tokens, bookmark and updated flag.
	 */
	@Override
	public LinesCollection clone() {
		LinesCollection copy = new LinesCollection();
		copy.mLines.clear();
		for (LineObject line : mLines) {
			copy.mLines.add(new LineObject(line));
		}
		return copy;
	}
}
