/*
 * Turns a list of FileObjects into rows of the file browser list, showing each entry's name, a
 * size line for files and an icon. Rows are recycled through a ViewHolder kept in the view tag, so
 * child views are looked up only when a row is first inflated. Folders hide the size line, and the
 * fragment's up entry is relabelled "Up" with its own icon. Any other entry with a nonzero
 * drawable resource shows that resource instead of the default file or folder icon.
 */
package com.raldetra.quoda;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldetra.quoda.filesystem.FileObject;

import java.util.ArrayList;

public class FilebrowserAdapter extends ArrayAdapter<FileObject> {
	private final Context mContext;
	/**
	 * The same list handed to ArrayAdapter; getView reads each row straight from it by position.
	 */
	private final ArrayList<FileObject> mObjects;
	
	private Drawable mFileIcon;
	private Drawable mFolderIcon;
	private Drawable mUpIcon;
	
	static class ViewHolder {
		public TextView title;
		public TextView description;
		public ImageView icon;
	}

	public FilebrowserAdapter(Context context, ArrayList<FileObject> objects) {
		super(context, R.layout.listitem_filebrowser, objects);
		mContext = context;
		mObjects = objects;
		
		// Loaded once per adapter and shared by every row, rather than loaded per row.
		mFileIcon = mContext.getResources().getDrawable(R.drawable.file);
		mFolderIcon = mContext.getResources().getDrawable(R.drawable.folder);
		mUpIcon = mContext.getResources().getDrawable(R.drawable.up);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder;
		
		if (rowView == null) {			
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = inflater.inflate(R.layout.listitem_filebrowser, parent, false);

			viewHolder = new ViewHolder();
			
			viewHolder.title = (TextView) rowView.findViewById(R.id.listitem_filebrowser_title);
			viewHolder.description = (TextView) rowView.findViewById(R.id.listitem_filebrowser_description);
			viewHolder.icon = (ImageView) rowView.findViewById(R.id.listitem_filebrowser_icon);
			rowView.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) rowView.getTag();
		}

		FileObject f = mObjects.get(position);
		String s = f.getName();
		
		// Every branch below sets the description visibility and the icon, because a recycled row
		// still carries the values of the entry it showed before.
		viewHolder.title.setText(s);
		
		if(f.isDir()) {
			viewHolder.description.setVisibility(View.GONE);
			
			// The up entry is a directory too, so it is checked inside the folder branch, and its
			// title replaces the name set above.
			if(f instanceof FilebrowserFragment.UpFileObject) {
				viewHolder.title.setText("Up");
				viewHolder.icon.setImageDrawable(mUpIcon);
			} else {
				// A drawable resource of 0 means use the default icon
				if(f.getDrawableResource() == 0) {
					viewHolder.icon.setImageDrawable(mFolderIcon);
				} else {
					viewHolder.icon.setImageResource(f.getDrawableResource());
				}
			}
			
		} else {
			viewHolder.description.setVisibility(View.VISIBLE);
			viewHolder.description.setText(f.getSizeDescription());
			
			if(f.getDrawableResource() == 0) {
				viewHolder.icon.setImageDrawable(mFileIcon);
			} else {
				viewHolder.icon.setImageResource(f.getDrawableResource());
			}
		}
		
		return rowView;
	}
}
