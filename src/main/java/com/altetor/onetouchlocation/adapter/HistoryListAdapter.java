/*
 * Binds each Venue to a two-line history row, with the name on the first line and the street and
 * relative date on the second. Text is bold when the venue is new.
 */
package com.altetor.onetouchlocation.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.model.Venue;

import java.util.List;

public class HistoryListAdapter extends ArrayAdapter<Venue> {
    public HistoryListAdapter(@NonNull Context context, @NonNull List<Venue> objects) {
        super(context, R.layout.historylist_item, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A new row is inflated only when the list has none to recycle, and the parent is not
        // attached because the list adds the row itself.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.historylist_item, parent, false);
        }

        TextView txtLabel1 = row.findViewById(R.id.label_line1);
        TextView txtLabel2Left = row.findViewById(R.id.label_line2_left);
        TextView txtLabel2Right = row.findViewById(R.id.label_line2_right);

        Venue venue = getItem(position);
        txtLabel1.setText(venue.getName());
        // Each label's style is set on every call in both the new and the old case, so a recycled
        // row never keeps the bold of an earlier new venue.
        txtLabel1.setTextAppearance(getContext(), venue.isNew() ? R.style.LargeTextBold : R.style.LargeText);

        txtLabel2Left.setText(venue.getStreet());
        txtLabel2Left.setTextAppearance(getContext(), venue.isNew() ? R.style.SmallTextLightBold : R.style.SmallTextLight);

        // The date is shown relative to now through DateUtils.
        txtLabel2Right.setText(DateUtils.getRelativeTimeSpanString(getContext(), venue.getDate().getTime(), true));
        txtLabel2Right.setTextAppearance(getContext(), venue.isNew() ? R.style.SmallTextLightBold : R.style.SmallTextLight);
        return row;
    }
}
