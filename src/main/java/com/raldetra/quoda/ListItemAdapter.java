package com.raldetra.quoda;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Binds ListItems to a row layout. A row may hold any of list_item_title, list_item_description,
 * list_item_image, list_item_secondary_image and list_item_check (a non-focusable CompoundButton,
 * so the list still gets the row's clicks).
 */
public class ListItemAdapter extends ArrayAdapter<ListItem> {
	private final int mRowLayout;

	public ListItemAdapter(Context context, int rowLayout, List<ListItem> items){
		super(context, rowLayout, items);
		mRowLayout = rowLayout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		View row = convertView;
		if(row == null){
			row = LayoutInflater.from(getContext()).inflate(mRowLayout, parent, false);
		}
		final ListItem item = getItem(position);

		TextView title = (TextView) row.findViewById(R.id.list_item_title);
		if(title != null){
			title.setText(item.getTitle());
		}
		TextView description = (TextView) row.findViewById(R.id.list_item_description);
		if(description != null){
			description.setText(item.getDescription());
			boolean empty = item.getDescription() == null || item.getDescription().length() == 0;
			description.setVisibility(empty ? View.GONE : View.VISIBLE);
		}
		bindImage((ImageView) row.findViewById(R.id.list_item_image), item.getImage());
		bindImage((ImageView) row.findViewById(R.id.list_item_secondary_image), item.getSecondaryImage());

		CompoundButton check = (CompoundButton) row.findViewById(R.id.list_item_check);
		if(check != null){
			// The listener is detached while binding, so only a user's change reaches it
			check.setOnCheckedChangeListener(null);
			check.setChecked(item.isChecked());
			check.setVisibility(item.isCheckable() ? View.VISIBLE : View.GONE);
			check.setOnCheckedChangeListener(item.getListener());
		}
		return row;
	}

	private void bindImage(ImageView view, android.graphics.drawable.Drawable image){
		if(view != null){
			view.setImageDrawable(image);
			view.setVisibility(image == null ? View.GONE : View.VISIBLE);
		}
	}
}
