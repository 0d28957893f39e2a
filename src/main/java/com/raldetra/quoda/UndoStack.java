package com.raldetra.quoda;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A last-in first-out stack of text changes, one for undo and one for redo per document.
 * Index 0 is the oldest record and count()-1 the most recent one.
 */
public class UndoStack implements Serializable {
	private static final long serialVersionUID = 1L;

	private ArrayList<TextChange> mChanges = new ArrayList<TextChange>();

	/**
	 * One change: oldText at start was replaced by newText.
	 */
	public static class TextChange implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;

		public int start;
		public String oldText = "";
		public String newText = "";

		public TextChange() {
		}

		@Override
		public TextChange clone() {
			TextChange c = new TextChange();
			c.start = start;
			c.oldText = oldText;
			c.newText = newText;
			return c;
		}
	}

	public void push(TextChange c) {
		mChanges.add(c);
	}

	/**
	 * @return the most recent change, or null when the stack is empty
	 */
	public TextChange pop() {
		return mChanges.isEmpty() ? null : mChanges.remove(mChanges.size() - 1);
	}

	public boolean canUndo() {
		return !mChanges.isEmpty();
	}

	public void clear() {
		mChanges.clear();
	}

	public void removeAll() {
		mChanges.clear();
	}

	public int count() {
		return mChanges.size();
	}

	public TextChange getItemAt(int i) {
		return mChanges.get(i);
	}
}
