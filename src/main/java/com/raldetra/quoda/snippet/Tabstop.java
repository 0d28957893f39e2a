/*
 * Represents a snippet as a tree in which each node holds an ordered list of parts, either literal
 * strings or child tabstops, and its text is those parts concatenated in order. Lengths and values
 * are computed recursively on each call, so the tree itself is the only stored state. Each node
 * points to a root node. Calling getValue or replace makes the root clear every recorded start
 * offset and record them again depth-first, which is what the offset lookups then read. Code
 * completions, once set, replace a node's parts with the first completion.
 */
package com.raldetra.quoda.snippet;

import java.util.ArrayList;

public class Tabstop {
	/**
	 * Node that recomputes positions for the whole tree; a node built with a null root is its own
	 * root.
	 */
	private Tabstop mRoot;
	/**
	 * Ordered strings and child tabstops; length, value and position walks skip any other type.
	 */
	private ArrayList<Object> mParts = new ArrayList<Object>();
	/**
	 * Defaults to -1, so a node looked up by tab index -1 can match any node whose index was never
	 * set.
	 */
	private int mTabIndex = -1;
	private ArrayList<String> mCodeCompletions;
	/**
	 * Start offsets of this node within the root's text, created lazily. A node gets one entry per
	 * visit during a position update.
	 */
	private ArrayList<Integer> mPositions;

	public Tabstop(Tabstop root) {
		if (root != null) {
			mRoot = root;
		} else {
			mRoot = this;
		}
	}

	public void addPart(String part) {
		mParts.add(part);
	}

	public void addPart(Tabstop stop) {
		mParts.add(stop);
	}

	public ArrayList<Object> getParts() {
		return mParts;
	}

	public void addCodeCompletion(String value) {
		if (mCodeCompletions == null) {
			mCodeCompletions = new ArrayList<String>();
		}
		mCodeCompletions.add(value);
		// The parts are rebuilt from completion 0 each time, so adding a second completion never
		// changes the displayed text.
		mParts.clear();
		mParts.add(mCodeCompletions.get(0));
	}

	public void setCodeCompletions(ArrayList<String> values) {
		mCodeCompletions = values;
		// A null list clears the completions but leaves the current parts. A non-null list must
		// hold at least one value.
		if (mCodeCompletions != null) {
			mParts.clear();
			mParts.add(mCodeCompletions.get(0));
		}
	}

	public ArrayList<String> getCodeCompletions() {
		return mCodeCompletions;
	}

	public String getCodeCompletion(int index) {
		// Returns null for an index past the end. The completion list must already exist, because
		// an unset list makes the size call throw NullPointerException.
		if (index < mCodeCompletions.size()) {
			return mCodeCompletions.get(index);
		}
		return null;
	}

	public void clearCodeCompletions() {
		mCodeCompletions.clear();
	}

	/**
	 * Any node defers to its root, so positions are always rebuilt for the whole tree rather than
	 * for one subtree.
	 */
	private void updatePositions() {
		if (mRoot != this) {
			mRoot.updatePositions();
		} else {
			clearPositions();
			performUpdatePosition(0);
		}
	}

	/**
	 * Records the offset, then advances by each part's length while passing the running offset to
	 * children. For example, with parts "ab", child, "c", the child's start is 2.
	 */
	private void performUpdatePosition(int offset) {
		if (mPositions == null) {
			mPositions = new ArrayList<Integer>();
		}
		mPositions.add(Integer.valueOf(offset));

		for (Object part : mParts) {
			if (part instanceof String) {
				offset += ((String) part).length();
			} else if (part instanceof Tabstop) {
				Tabstop stop = (Tabstop) part;
				stop.performUpdatePosition(offset);
				offset += stop.getLength();
			}
		}
	}

	/**
	 * Sums string lengths and child lengths recursively; for example, "ab" plus a child holding
	 * "xyz" gives 5.
	 */
	public int getLength() {
		int length = 0;
		for (Object part : mParts) {
			if (part instanceof String) {
				length += ((String) part).length();
			} else if (part instanceof Tabstop) {
				length += ((Tabstop) part).getLength();
			}
		}
		return length;
	}

	public String getValue() {
		// Refreshes the whole tree's positions before building the text, and each nested getValue
		// refreshes them again.
		updatePositions();
		StringBuilder builder = new StringBuilder();
		for (Object part : mParts) {
			if (part instanceof String) {
				builder.append((String) part);
			} else if (part instanceof Tabstop) {
				builder.append(((Tabstop) part).getValue());
			}
		}
		return builder.toString();
	}

	/**
	 * Depth-first pre-order search: a child is tested before its descendants, and those before the
	 * next sibling. Returns null when no node matches.
	 */
	public Tabstop getTabStop(int tabIndex) {

		Tabstop p;

		for (Object part : mParts) {
			if (part instanceof Tabstop) {
				p = (Tabstop) part;
				if (p.getTabIndex() == tabIndex) {
					return p;
				}
			} else {
				continue;
			}
			p = ((Tabstop) part).getTabStop(tabIndex);
			if (p != null) {
				return p;
			}
		}

		p = null;
		return p;
	}

	public Tabstop getTabstopForOffset(int offset) {
		return getTabstopForOffset(offset, 0);
	}

	/**
	 * For each child and each of its recorded starts, a match needs start <= offset <= end + 1.
	 * Matches later in the walk win when they start at or after the best start so far, and any
	 * nested match overrides. Starts must have been recorded by an earlier getValue or replace.
	 */
	private Tabstop getTabstopForOffset(int offset, int closestResultSoFarStart) {
		Tabstop result = null;
		for (Object part : mParts) {
			if (part instanceof Tabstop) {
				Tabstop stop = (Tabstop) part;
				ArrayList<Integer> starts = stop.getTabStopStarts();
				for (Integer start : starts) {
					if (start <= offset) {
						int end = stop.getEnd(start);
						// The +1 lets an offset just past the end still match; a child starting at
						// 2 with length 3 matches offsets 2 through 6.
						if (end + 1 >= offset) {
							if (start >= closestResultSoFarStart) {
								closestResultSoFarStart = start;
								result = (Tabstop) part;
							}
						}

					}
					Tabstop subStop = stop.getTabstopForOffset(offset,
							closestResultSoFarStart);
					if (subStop != null) {
						result = subStop;
					}
				}
				stop.getTabstopForOffset(offset);
			} else {
				continue;
			}
		}
		return result;
	}

	/**
	 * Returns the first part whose cumulative end reaches the offset. With parts "ab" and "cd",
	 * offset 2 gives "ab" and offset 3 gives "cd"; past the end it gives null.
	 */
	public Object getPartForOffset(int relativeOffset) {
		int offset = 0;
		for (Object part : mParts) {
			int length = 0;
			if (part instanceof String) {
				length = ((String) part).length();
				offset += length;
				if (offset < relativeOffset) {
					continue;
				}
				return (String) part;
			} else {
				length = ((Tabstop) part).getLength();
				offset += length;
				if (offset < relativeOffset) {
					continue;
				}
				return (Tabstop) part;
			}
		}
		return null;
	}

	public int getTabIndex() {
		return mTabIndex;
	}

	public void setTabIndex(int tabIndex) {
		mTabIndex = tabIndex;
	}

	public void clearParts() {
		mParts.clear();
	}

	public ArrayList<Integer> getTabStopStarts() {
		return mPositions;
	}

	public void clearPositions() {
		if (mPositions != null) {
			// Children are reset only when this node has recorded positions.
			for (Object p : mParts) {
				if (p instanceof Tabstop) {
					((Tabstop) p).clearPositions();
				}
			}
			mPositions.clear();
		}
	}

	public int getEnd(int start) {
		return getLength() + start;
	}

	public Tabstop getSnippetContainingRange(int start, int end) {
		return getSnippetContainingRange(0, start, end);
	}

	/**
	 * Descends into the first child that starts at or before start and ends at or after end, and
	 * otherwise returns this node. Example: parts "ab" and a 3-character child, range 3 to 4: the
	 * string moves the offset to 2, the child spans 2 to 5, so the result comes from the child.
	 */
	private Tabstop getSnippetContainingRange(int thisSnippetsOffset,
			int start, int end) {
		Tabstop tabstop = this;
		int offset = thisSnippetsOffset;
		for (Object part : mParts) {
			if (part instanceof Tabstop) {
				if (offset <= start) {
					int thisTabstopsOffset = offset;
					offset += ((Tabstop) part).getLength();
					if (offset < end) {
						continue;
					}
					Object done = ((Tabstop) part).getSnippetContainingRange(
							thisTabstopsOffset, start, end);
					if (done != null) {
						tabstop = (Tabstop) done;
					}
					break;
				} else {
					break;
				}
			} else if (part instanceof String) {
				if (offset <= start) {
					offset += ((String) part).length();
					if (offset > end) {
						break;
					}
				} else {
					break;
				}
			}
		}
		return tabstop;
	}

	/**
	 * Finds the first part whose end reaches start, then collects parts ending at or before end.
	 * The affected parts are then replaced by one plain string: the prefix of the first part,
	 * newText, and the suffix of the last part. Example: parts "hello" and " world", replace(2, 4,
	 * "XY") gives "heXYo" and " world". Tabstops in the range are flattened to their text.
	 */
	public void replace(int start, int end, String newText) {
		int offset = 0;
		ArrayList<Object> affectedParts = new ArrayList<Object>();
		int firstPartIndex = 0;
		int lastPartIndex = 0;
		int firstPartStartOffset = 0;
		int lastPartStartOffset = 0;

		int i;
		for (i = 0; i < mParts.size(); i++) {
			Object part = mParts.get(i);
			int length = 0;

			firstPartStartOffset = offset;

			if (part instanceof String) {
				length = ((String) part).length();
			} else if (part instanceof Tabstop) {
				length = ((Tabstop) part).getLength();
			}

			if (offset + length >= start) {
				firstPartIndex = i;
				break;
			}

			offset += length;
		}

		lastPartIndex = firstPartIndex;

		for (; i < mParts.size(); i++) {
			Object part = mParts.get(i);

			lastPartStartOffset = offset;

			int length = 0;

			if (part instanceof String) {
				length += ((String) part).length();
			} else if (part instanceof Tabstop) {
				length += ((Tabstop) part).getLength();
			}

			// A first part that already extends past end is taken alone, so the edit stays inside
			// it.
			if (offset + length > end) {
				if (i == firstPartIndex) {
					affectedParts.add(part);
				}
				break;
			}

			lastPartIndex = i;

			affectedParts.add(part);

			offset += length;
		}

		StringBuilder newValue = new StringBuilder();

		if (affectedParts.size() > 0 && affectedParts.get(0) instanceof String) {
			String beginningAffectedPart = (String) affectedParts.get(0);
			newValue.append(beginningAffectedPart.subSequence(0,
					start - firstPartStartOffset));
		} else if (affectedParts.size() > 0) {
			Tabstop beginningAffectedPart = (Tabstop) affectedParts.get(0);
			String beginningPartValue = beginningAffectedPart.getValue();
			newValue.append(beginningPartValue.subSequence(0,
					start - firstPartStartOffset));
		}

		newValue.append(newText);

		if (affectedParts.size() > 0
				&& affectedParts.get(affectedParts.size() - 1) instanceof String) {
			String endingAffectedPart = (String) affectedParts.get(affectedParts
					.size() - 1);
			newValue.append(endingAffectedPart.subSequence(end
					- lastPartStartOffset, endingAffectedPart.length()));
		} else if (affectedParts.size() > 0) {
			Tabstop endingAffectedPart = (Tabstop) affectedParts.get(affectedParts
					.size() - 1);
			String endingPartValue = endingAffectedPart.getValue();
			newValue.append(endingPartValue.subSequence(end - lastPartStartOffset,
					endingPartValue.length()));
		}

		// Removes from the highest index down so that the earlier indices stay valid, and the new
		// string is then inserted where the first part was.
		if (firstPartIndex != lastPartIndex) {
			for (int j = lastPartIndex; j >= firstPartIndex; j--) {
				mParts.remove(j);
			}
		} else if (mParts.size() > firstPartIndex) {
			mParts.remove(firstPartIndex);
		}

		mParts.add(firstPartIndex, newValue.toString());

		updatePositions();
	}

	/**
	 * Changes only the first character, so "foo" becomes "Foo"; an empty string is returned
	 * unchanged.
	 */
	private String performUppercaseStart(String original) {
		if (original.length() >= 1) {
			char upper = Character.toUpperCase(original.charAt(0));
			return upper + original.substring(1);
		}
		return original;
	}

	/**
	 * Changes only the first character, so "Foo" becomes "foo"; an empty string is returned
	 * unchanged.
	 */
	private String performLowercaseStart(String original) {
		if (original.length() >= 1) {
			char lower = Character.toLowerCase(original.charAt(0));
			return lower + original.substring(1);
		}
		return original;
	}
}
