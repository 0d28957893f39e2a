/*
 * Shows suggestions as single text rows in a list. Rows are recycled, and each row keeps its
 * TextView directly as its tag. Items are added one at a time, and every row counts as enabled, so
 * each one can be selected.
 */
package com.raldetra.quoda.suggestions;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.raldetra.quoda.R;

import java.util.Collection;

public class SuggestionsAdapter extends ArrayAdapter<Suggestion> {

    public SuggestionsAdapter(final Context context) {
        // Starts empty; suggestions arrive later through add or addAll.
        super(context, R.layout.suggestion_item);
    }

    @Override
    public View getView(final int position, final View convertView, @NonNull final ViewGroup parent) {
        // ViewHolder pattern to avoid unnecessary findViewById calls
        View rowView = convertView;
        if (rowView == null) {
            final LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.suggestion_item, parent, false);
            TextView title = (TextView)rowView.findViewById(R.id.suggestion_item);
            // The TextView itself is stored as the tag, so no separate holder class is needed.
            rowView.setTag(title);
        }

        final TextView holder = (TextView)rowView.getTag();
        // Displays the suggestion's display name; getItem reads from the adapter's own list.
        holder.setText(getItem(position).getDisplayName());

        return rowView;
    }

    @Override
    public void addAll(final Collection<? extends Suggestion> collection) {
        // Goes through add for each item, so any override of add also applies to bulk insertion.
        for (final Suggestion item : collection) {
            add(item);
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Lets every row be selectable; there are no separator rows.
        return true;
    }

    @Override
    public boolean isEnabled(final int position) {
        return true;
    }
}
