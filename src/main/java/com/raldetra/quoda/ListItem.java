package com.raldetra.quoda;

import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

/**
 * One row of the popup menus and lists shown through ListItemAdapter: a title, a description, and
 * optionally an image, a secondary image (e.g. the unsaved marker) or a check state with its
 * listener.
 */
public class ListItem {
	private String mTitle;
	private String mDescription;
	private Drawable mImage;
	private Drawable mSecondaryImage;
	private boolean mCheckable = false;
	private boolean mChecked;
	private CompoundButton.OnCheckedChangeListener mListener;

	public ListItem(String title, String description){
		mTitle = title;
		mDescription = description;
	}

	public ListItem(String title, String description, Drawable image){
		this(title, description);
		mImage = image;
	}

	public ListItem(String title, String description, Drawable image, Drawable secondaryImage){
		this(title, description, image);
		mSecondaryImage = secondaryImage;
	}

	public ListItem(String title, String description, boolean checked, CompoundButton.OnCheckedChangeListener listener){
		this(title, description);
		mCheckable = true;
		mChecked = checked;
		mListener = listener;
	}

	public String getTitle(){
		return mTitle;
	}

	public String getDescription(){
		return mDescription;
	}

	public Drawable getImage(){
		return mImage;
	}

	Drawable getSecondaryImage(){
		return mSecondaryImage;
	}

	boolean isCheckable(){
		return mCheckable;
	}

	boolean isChecked(){
		return mChecked;
	}

	CompoundButton.OnCheckedChangeListener getListener(){
		return mListener;
	}
}
