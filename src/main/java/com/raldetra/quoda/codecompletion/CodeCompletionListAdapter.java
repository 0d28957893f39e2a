/*
 * Supplies the completion popup's rows. It reuses a recycled row when the list passes one,
 * otherwise inflates autosuggestion_item, and then fills the row's icon and title from the item at
 * that position.
 */
package com.raldetra.quoda.codecompletion;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldetra.quoda.R;

import java.util.ArrayList;

/**
 * Rows of the completion popup: the item's icon and title.
 */
public class CodeCompletionListAdapter extends ArrayAdapter<CodeCompletionListItem>
{
	public CodeCompletionListAdapter(Context context, ArrayList<CodeCompletionListItem> items)
	{
		super(context, R.layout.autosuggestion_item, items);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		// Recycled rows keep the previous item's content, so the icon and title are set on every
		// call, not only on freshly inflated rows.
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(R.layout.autosuggestion_item, parent, false);
		
		CodeCompletionListItem item = getItem(position);
		((ImageView) row.findViewById(R.id.autosuggestion_item_icon)).setImageDrawable(item.getIcon());
		((TextView) row.findViewById(R.id.autosuggestion_item_title)).setText(item.getTitle());
		return row;
	}
}
