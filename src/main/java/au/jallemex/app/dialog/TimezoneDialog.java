/*
 * Builds its own Dialog window from the searchable-list layout instead of using a fragment view.
 * onCreateDialog takes the title from title() and the list from listAdapter(), and wires up the
 * search box and the no-data label. onCreateView then only adjusts the window that dialog created.
 * Both title() and listAdapter() are protected, so a subclass can reuse the same layout and search
 * wiring for another list, as long as its adapter is Filterable.
 */
package au.jallemex.app.dialog;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.adapter.TimezoneAdapter;
import au.jallemex.app.app.MainApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * Searchable list of every time zone ID the device knows. Typing filters the list; picking a zone
 * passes its ID to OnSelectValue and closes the dialog (the adapter does both). The callback is
 * set only through newInstance, so a dialog the system recreates without it closes at once.
 */
public class TimezoneDialog extends DialogFragment {

    private OnSelectValue onSelectValue;

    public interface OnSelectValue {
        void onSelectValue(String mValue);
    }

    public static TimezoneDialog newInstance(OnSelectValue onSelectValue) {
        TimezoneDialog timezoneDialog = new TimezoneDialog();
        timezoneDialog.setData(onSelectValue);
        return timezoneDialog;
    }

    /**
     * Must be called before the dialog is created, because listAdapter() reads the field only
     * once, when onCreateDialog runs.
     */
    public void setData(OnSelectValue onSelectValue) {
        this.onSelectValue = onSelectValue;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs after onCreateDialog, so this is the custom window: the keyboard stays hidden when
        // it opens, and the transparent background leaves only the inflated layout drawn.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    protected int title() {
        return R.string.time_zone_title;
    }

    /**
     * The list's adapter, which also filters it by the text typed.
     */
    protected RecyclerView.Adapter<RecyclerView.ViewHolder> listAdapter() {
        // Arrays.asList gives a fixed-size list, so the IDs are copied into a resizable ArrayList
        // before the adapter gets them.
        return new TimezoneAdapter(new ArrayList<>(Arrays.asList(TimeZone.getAvailableIDs())), onSelectValue, this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returning the base class's dialog still hands the framework a Dialog during the restore
        // while the dismissal is queued.
        if (savedInstanceState != null && onSelectValue == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        View dialogView = View.inflate(getActivity(), R.layout.dialog_searchable_list, null);
        TextView tv_title = dialogView.findViewById(R.id.tv_searchable_list_title);
        EditText ed_search = dialogView.findViewById(R.id.ed_searchable_list_search);
        RecyclerView rv_list = dialogView.findViewById(R.id.rv_searchable_list);
        final TextView tv_no_data = dialogView.findViewById(R.id.tv_no_data);

        tv_title.setText(title());

        final RecyclerView.Adapter<RecyclerView.ViewHolder> listAdapter = listAdapter();
        rv_list.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv_list.setAdapter(listAdapter);
        // An adapter with no items shows the no-data label instead of an empty list.
        tv_no_data.setVisibility(listAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

        // Only onChanged is overridden, so the label updates only when the adapter reports a
        // whole-set change; finer notices such as item inserts leave it as it was.
        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                tv_no_data.setVisibility(listAdapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });

        ed_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                ((Filterable) listAdapter).getFilter().filter(editable.toString());
            }
        });

        // The window belongs to the activity last recorded by MainApplication, and tapping outside
        // it closes the dialog.
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setContentView(dialogView);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }
}
