/*
 * Fills one list row per snippet entry with its title, description and icon. Rows are recycled: a
 * view is inflated and its three child views looked up only when the list hands over no old view,
 * and the lookups are stored in a tag on the row.
 */
package com.raldetra.quoda.snippet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldetra.quoda.ListItem;
import com.raldetra.quoda.R;

import java.util.List;

public class SnippetAdapter extends ArrayAdapter<ListItem> {

    private final Context        mContext;
    private final List<ListItem> mItems;

    public SnippetAdapter(final Context context, final List<ListItem> items) {
        super(context, R.layout.listitem_snippet, items);
        mContext = context;
        // Keeps the caller's list, and getView reads rows from it by position, so it must hold the
        // same items the base adapter was given.
        mItems = items;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // ViewHolder pattern to avoid unnecessary findViewById calls
        View rowView = convertView;
        // Only a fresh row needs inflating and a new holder; a recycled row already carries its
        // holder in the tag.
        if (rowView == null) {
            final LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.listitem_snippet, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.title = (TextView)rowView.findViewById(R.id.listitem_snippet_title);
            viewHolder.description = (TextView)rowView.findViewById(R.id.listitem_snippet_description);
            viewHolder.icon = (ImageView)rowView.findViewById(R.id.listitem_snippet_icon);
            rowView.setTag(viewHolder);
        }

        ViewHolder holder = (ViewHolder)rowView.getTag();
        final ListItem item = mItems.get(position);

        holder.title.setText(item.getTitle());
        holder.description.setText(item.getDescription());
        holder.icon.setImageDrawable(item.getImage());

        return rowView;
    }

    /**
     * Caches the row's child views so later binds skip findViewById.
     */
    static class ViewHolder {
        public TextView  title;
        public TextView  description;
        public ImageView icon;
    }
}
