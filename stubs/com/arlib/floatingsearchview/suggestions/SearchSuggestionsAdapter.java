// Stand-in for com.arlib.floatingsearchview.suggestions.SearchSuggestionsAdapter (FloatingSearchView; the served
// 2.1.1 is built on the pre-AndroidX support library): the rows of the suggestion list, an icon and a text.
package com.arlib.floatingsearchview.suggestions;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub builds each row as a BaseAdapter list view; FloatingSearchView's own adapter is a
 * RecyclerView adapter with view holders. The bind callback here has the same arguments, and this
 * stub clears the left icon before calling it.
 */
public class SearchSuggestionsAdapter extends BaseAdapter {

    public interface OnBindSuggestionCallback {
        void onBindSuggestion(View suggestionView, ImageView leftIcon, TextView textView, SearchSuggestion item, int itemPosition);
    }

    private final Context context;
    private List<? extends SearchSuggestion> suggestions = new ArrayList<>();
    private OnBindSuggestionCallback onBindSuggestionCallback;
    private int textColor = Color.BLACK;

    public SearchSuggestionsAdapter(Context context) {
        this.context = context;
    }

    public void swapData(List<? extends SearchSuggestion> suggestions) {
        this.suggestions = suggestions == null ? new ArrayList<SearchSuggestion>() : suggestions;
        notifyDataSetChanged();
    }

    public void setOnBindSuggestionCallback(OnBindSuggestionCallback callback) {
        onBindSuggestionCallback = callback;
        notifyDataSetChanged();
    }

    public void setTextColor(int color) {
        textColor = color;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return suggestions.size();
    }

    @Override
    public SearchSuggestion getItem(int position) {
        return suggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            float density = context.getResources().getDisplayMetrics().density;
            int pad = Math.round(12 * density);
            row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(pad, pad, pad, pad);
            ImageView icon = new ImageView(context);
            int size = Math.round(24 * density);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(size, size);
            iconParams.setMarginEnd(pad);
            row.addView(icon, iconParams);
            row.addView(new TextView(context), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        ImageView leftIcon = (ImageView) row.getChildAt(0);
        TextView textView = (TextView) row.getChildAt(1);
        SearchSuggestion item = getItem(position);
        leftIcon.setImageDrawable(null);
        textView.setTextColor(textColor);
        textView.setText(item.getBody());
        if (onBindSuggestionCallback != null) {
            onBindSuggestionCallback.onBindSuggestion(row, leftIcon, textView, item, position);
        }
        return row;
    }
}
