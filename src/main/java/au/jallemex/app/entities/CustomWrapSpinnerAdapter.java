/*
 * Each view, closed or in the drop-down, is built by ArrayAdapter from the given resource and then
 * passed through wrap, which lifts the line limits of its text view.
 */
package au.jallemex.app.entities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Spinner adapter whose entries wrap onto more lines instead of being cut, both in the spinner and
 * in its drop-down list.
 */
public class CustomWrapSpinnerAdapter extends ArrayAdapter<String> {

    public CustomWrapSpinnerAdapter(Context context, int resource, List<String> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return wrap(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return wrap(super.getDropDownView(position, convertView, parent));
    }

    private View wrap(View view) {
        // Only a TextView root is changed; any other root type is returned as it is.
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setSingleLine(false);
            textView.setEllipsize(null);
            // setMaxLines(Integer.MAX_VALUE) removes any line cap the resource sets.
            textView.setMaxLines(Integer.MAX_VALUE);
        }
        return view;
    }
}
