/*
 * Vertical layout that builds its own label TextView and Spinner in code, one above the other at
 * full width. The label text is read from the android:text attribute and hidden when empty. The
 * widget registers itself as the spinner's selection listener. It forwards each selection or
 * clearing to the OnItemChosenListener, if one is set, passing itself first so that one listener
 * can tell several spinners apart.
 */
package au.jallemex.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

/**
 * A Spinner with a label above it. The label is the android:text given in the layout. Choices are
 * reported with the whole widget as the first argument.
 */
public class LabelledSpinner extends LinearLayout implements AdapterView.OnItemSelectedListener {

    /**
     * Callback that receives the outer widget and then the spinner's own AdapterView arguments.
     */
    public interface OnItemChosenListener {
        void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id);

        void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView);
    }

    private TextView mLabel;
    private Spinner mSpinner;
    private OnItemChosenListener mOnItemChosenListener;

    public LabelledSpinner(Context context) {
        this(context, null);
    }

    public LabelledSpinner(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelledSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);

        mLabel = new TextView(context);
        mSpinner = new Spinner(context);

        CharSequence label = null;
        if (attrs != null) {
            // Reads only android:text from the layout attributes, which is why index 0 is that
            // attribute.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            label = a.getText(0);
            a.recycle();
        }
        mLabel.setText(label);
        // GONE rather than INVISIBLE, so an unlabelled spinner leaves no empty gap where the label
        // would be.
        mLabel.setVisibility(label == null || label.length() == 0 ? GONE : VISIBLE);

        addView(mLabel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mSpinner, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Registered in the constructor, so selections are reported from the start. Until a
        // listener is set, the null checks below simply ignore them.
        mSpinner.setOnItemSelectedListener(this);
    }

    /**
     * Fills the spinner with the items' toString() values.
     */
    public void setItemsArray(List<?> list) {
        // The unchecked cast only widens the element type for ArrayAdapter, so a list of any
        // element type can back the spinner.
        ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(getContext(), android.R.layout.simple_spinner_item, (List<Object>) list);
        // The open dropdown uses the platform's dropdown row layout, while the closed spinner uses
        // the plain item layout.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinner.setAdapter(adapter);
    }

    public void setSelection(int position) {
        mSpinner.setSelection(position);
    }

    public void setOnItemChosenListener(OnItemChosenListener onItemChosenListener) {
        mOnItemChosenListener = onItemChosenListener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (mOnItemChosenListener != null) {
            mOnItemChosenListener.onItemChosen(this, parent, view, position, id);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (mOnItemChosenListener != null) {
            mOnItemChosenListener.onNothingChosen(this, parent);
        }
    }
}
