/*
 * Binds each Case of a list to a row of the case-history layout, reusing the row view the list
 * hands back when there is one. getView inflates a row only when none is given. It then fills the
 * severity icon, a header chosen from the symptom count, the joined symptom keys, the relative
 * found time and the distance. Last it applies bold or plain text styles, depending on whether the
 * case is new.
 */
package com.altetor.onetouchlocation.adapter;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.altetor.onetouchlocation.R;
import com.altetor.onetouchlocation.model.Case;

import java.util.List;

/**
 * Backed by the list passed to the constructor, which ArrayAdapter uses for getItem and the item
 * count.
 */
public class CoronaCaseAdapter extends ArrayAdapter<Case> {
    public CoronaCaseAdapter(@NonNull Context context, @NonNull List<Case> objects) {
        super(context, R.layout.historylist_case_corona_item, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // The list passes null when it has no row to recycle, and only then is a row inflated;
        // attachToRoot is false because the list adds the row to the parent itself.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.historylist_case_corona_item, parent, false);
        }

        ImageView imgCase = row.findViewById(R.id.imgCase);
        TextView txtHeader = row.findViewById(R.id.txtHeader);
        TextView txtFoundDate = row.findViewById(R.id.txtFoundDate);
        TextView txtSymptoms = row.findViewById(R.id.txtSymptoms);
        TextView txtDistance = row.findViewById(R.id.txtDistance);

        // Every view below is set on each call, because a recycled row still shows the values of
        // the case it held before.
        Case c = getItem(position);

        // Severities 1 to 10 each have their own icon; any other value gets the case 1 icon, so a
        // recycled row never keeps the icon of the case it showed before.
        switch (c.getSeverity()) {
            case 1:
                imgCase.setImageResource(R.drawable.coronasymptomsmap_case_1);
                break;
            case 2:
                imgCase.setImageResource(R.drawable.coronasymptomsmap_case_2);
                break;
            case 3:
                imgCase.setImageResource(R.drawable.coronasymptomsmap_case_3);
                break;
            case 4:
                imgCase.setImageResource(R.drawable.coronasymptomsmap_case_4);
                break;
            case 5:
                imgCase.setImageResource(R.drawable.coronasymptomsmap_case_5);
                break;
            case 6:
                imgCase.setImageResource(R.drawable.coronasymptomsmap_case_6);
                break;
            case 7:
                imgCase.setImageResource(R.drawable.coronasymptomsmap_case_7);
                break;
            case 8:
                imgCase.setImageResource(R.drawable.coronasymptomsmap_case_8);
                break;
            case 9:
                imgCase.setImageResource(R.drawable.coronasymptomsmap_case_9);
                break;
            case 10:
                imgCase.setImageResource(R.drawable.coronasymptomsmap_case_10);
                break;
            default:
                imgCase.setImageResource(R.drawable.coronasymptomsmap_case_1);
                break;
        }
        // The max check comes first, so any severity of 10 or more gets the max-symptoms header.
        // Severity 1 gets the singular text, and any other value is formatted into the plural
        // template; for example, severity 4 fills the placeholder with "4".
        if (c.isMaxSymptoms()) {
            txtHeader.setText(getContext().getString(R.string.service_explore_agid1_met_case_with_max_symptoms ));
        } else {
            if (c.getSeverity() == 1)
                txtHeader.setText(getContext().getString(R.string.service_explore_agid1_met_case_with_1_symptom));
            else
                txtHeader.setText(String.format(getContext().getString(R.string.service_explore_agid1_met_case_with_x_symptoms), String.valueOf(c.getSeverity())));
        }
        // Sorted kv keys with every "symptom" substring removed and joined with ", ": keys
        // "symptomcough" and "symptomfever" become "cough, fever".
        txtSymptoms.setText(c.joinKvKeys("symptom", true));
        // The found time is shown relative to now by DateUtils.
        txtFoundDate.setText(DateUtils.getRelativeTimeSpanString(getContext(), c.getFoundDate().getTime(), true));
        // The distance is passed as a string into the approx-meters template.
        txtDistance.setText(String.format(getContext().getString(R.string.approx_x_meter_apart), String.valueOf(c.getDistance())));
        // Both branches set all four styles, so a recycled row never keeps the bold of an earlier
        // new case.
        if (c.isNew()) {
            txtHeader.setTextAppearance(R.style.MediumTextBold);
            txtFoundDate.setTextAppearance(R.style.SmallTextLightBold);
            txtSymptoms.setTextAppearance(R.style.SmallTextLightBold);
            txtDistance.setTextAppearance(R.style.SmallTextLightBold);
        } else {
            txtHeader.setTextAppearance(R.style.MediumText );
            txtFoundDate.setTextAppearance(R.style.SmallTextLight);
            txtSymptoms.setTextAppearance(R.style.SmallTextLight);
            txtDistance.setTextAppearance(R.style.SmallTextLight);
        }
        return row;
    }
}
