/*
 * Shows a list of repeated-booking start and end dates, lets the user delete entries, and on
 * confirmation copies what is left into the shared booking held by CustomerUtils.newBooking.
 * getInstance calls setData, which stores the caller's lists and callback and builds formatters
 * from the "CUSTOMER_SETTING" preferences; onCreateDialog then builds the list and buttons from
 * those fields. The two lists are held by reference and shared with the adapter, so a delete in
 * the dialog also changes the caller's lists. The action_place value picks what the confirm button
 * writes (0: package start and end dates, 1: repeated start dates) and whether a Cancel button is
 * shown, and every confirm ends with generalCallback.onSuccess().
 */
package au.jallemex.customer.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.adapter.RepeatBookingStartEndBookingDateAdapter;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.interfaces.OnDeleteCallBack;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class RepeatedBookingsStartEndDatesConfirmation extends DialogFragment {

    /**
     * Mode chosen by the caller: 0 and 1 pick which booking fields the confirm button fills, 2
     * turns the dialog into a single OK button, and any value other than 0 or 1 writes nothing.
     */
    private int action_place;
    private RepeatBookingStartEndBookingDateAdapter repeatBookingStartEndBookingDateAdapter;
    /**
     * Parallel lists: entry i of customized_start pairs with entry i of customized_end, and
     * deletes remove the same index from both so the pairs stay aligned.
     */
    private ArrayList<Date> customized_start;
    private ArrayList<Date> customized_end;

    /**
     * Built in setData from the user's saved date and time patterns; the date pattern is formatted
     * in English and the time pattern in US locale.
     */
    SimpleDateFormat sdfDateFormat;
    SimpleDateFormat sdfTimeFormat;
    private GeneralCallback generalCallback;

    /**
     * Use this factory (or call setData) before the dialog is shown, since onCreateDialog reads
     * every field it sets.
     */
    public static RepeatedBookingsStartEndDatesConfirmation getInstance(ArrayList<Date> customized_start, ArrayList<Date> customized_end, int action_place, GeneralCallback generalCallback) {
        RepeatedBookingsStartEndDatesConfirmation repeatedBookingStartEndDatesConfirmation = new RepeatedBookingsStartEndDatesConfirmation();
        repeatedBookingStartEndDatesConfirmation.setData(customized_start, customized_end, action_place, generalCallback);
        return repeatedBookingStartEndDatesConfirmation;
    }

    /**
     * Stores the list references as given, not copies, so deletions made in the dialog are visible
     * to the caller; it needs MainApplication.sLastActivity to be set because the preferences are
     * read through it.
     */
    public void setData(ArrayList<Date> customized_start, ArrayList<Date> customized_end, int action_place, GeneralCallback generalCallback) {
        this.customized_start = customized_start;
        this.customized_end = customized_end;
        this.generalCallback = generalCallback;
        this.action_place = action_place;

        SharedPreferences settings = MainApplication.sLastActivity.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        String date_format = settings.getString("date_format", "");
        String time_format = settings.getString("time_format", "");
        sdfDateFormat = new SimpleDateFormat(date_format, Locale.ENGLISH);
        sdfTimeFormat = new SimpleDateFormat(time_format, Locale.US);
        // Runs after the two formatters are created; a SimpleDateFormat takes the default time
        // zone at the moment it is constructed.
        MainApplication.setDefaultTimeZone();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Hides the soft keyboard and clears the window background so the inflated layout's own
        // background is what shows; the content itself is set on the dialog window in
        // onCreateDialog.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog;
        // Dialog and inflater come from MainApplication.sLastActivity rather than the fragment's
        // own activity.
        dialog = new Dialog(MainApplication.sLastActivity);

        LayoutInflater layoutInflaterAndroid = MainApplication.sLastActivity.getLayoutInflater();
        View view = layoutInflaterAndroid.inflate(R.layout.customer_dialog_confirm_repeated_bookings_dates, null);

        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tv_repeat = (TextView) view.findViewById(R.id.tv_repeat);
        RecyclerView rv_repeated_booking_dates = (RecyclerView) view.findViewById(R.id.rv_repeated_booking_dates);

        // In mode 2 the dialog is a read-only view: the confirm button reads OK and Cancel is
        // removed.
        if (action_place == 2) {
            tv_repeat.setText(getString(R.string.ok_));
            tv_cancel.setVisibility(View.GONE);
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(MainApplication.sLastActivity);
        rv_repeated_booking_dates.setLayoutManager(layoutManager);
        rv_repeated_booking_dates.setNestedScrollingEnabled(false);
        rv_repeated_booking_dates.addItemDecoration(new DividerItemDecoration(MainApplication.sLastActivity, layoutManager.getOrientation()));

        // The adapter receives the same two lists, so removing index pos here also updates its
        // data; removing from both lists keeps entry i of one paired with entry i of the other,
        // and notifyDataSetChanged redraws every row.
        repeatBookingStartEndBookingDateAdapter = new RepeatBookingStartEndBookingDateAdapter(customized_start, customized_end, action_place, new OnDeleteCallBack() {
            @Override
            public void onDelete(int pos) {
                customized_start.remove(pos);
                customized_end.remove(pos);
                repeatBookingStartEndBookingDateAdapter.notifyDataSetChanged();
            }
        });
        rv_repeated_booking_dates.setAdapter(repeatBookingStartEndBookingDateAdapter);

        tv_repeat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Each array is replaced with an empty one before filling, so confirming again
                    // does not append to earlier dates; for example starts [a, b] and ends [c, d]
                    // yield two formatted strings in each of the package start and end arrays.
                    if (action_place == 0) {
                        CustomerUtils.newBooking.setPackage_start_dates(new JSONArray(new ArrayList()));
                        if (customized_start != null && !customized_start.isEmpty()) {
                            for (int i = 0; i < customized_start.size(); i++) {
                                CustomerUtils.newBooking.getPackage_start_dates().put(CustomerUtils.sdfDateTimeToSend.format(customized_start.get(i)));
                            }
                        }
                        CustomerUtils.newBooking.setPackage_end_dates(new JSONArray(new ArrayList()));
                        if (customized_end != null && !customized_end.isEmpty()) {
                            for (int i = 0; i < customized_end.size(); i++) {
                                CustomerUtils.newBooking.getPackage_end_dates().put(CustomerUtils.sdfDateTimeToSend.format(customized_end.get(i)));
                            }
                        }
                    } else if (action_place == 1) {
                        // Mode 1 writes only the start dates; the end list is shown but not
                        // stored.
                        CustomerUtils.newBooking.setRepeatedDates(new JSONArray(new ArrayList()));
                        if (customized_start != null && !customized_start.isEmpty()) {
                            for (int i = 0; i < customized_start.size(); i++) {
                                CustomerUtils.newBooking.getRepeatedDates().put(CustomerUtils.sdfDateTimeToSend.format(customized_start.get(i)));
                            }
                        }
                    } else {
                        dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dismissAllowingStateLoss();
                // Runs after dismissal on every confirm path, so generalCallback must be non-null.
                generalCallback.onSuccess();
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // requestFeature must come before setContentView, because a window feature cannot be
        // requested once content has been added.
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // Full screen width and content height, centered by the gravity set above.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }
}
