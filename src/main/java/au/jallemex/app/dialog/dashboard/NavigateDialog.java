/*
 * Asks the user to confirm before starting driving navigation in Google Maps to a booking's
 * latitude and longitude. The dialog shows the booking address through Utils.setAddress and
 * colours the Navigate button by booking status. setData must supply the booking before the dialog
 * is created. The dialog cannot be cancelled with Back or an outside touch, so only Cancel or
 * Navigate close it.
 */
package au.jallemex.app.dialog.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.BookingDashboard;

public class NavigateDialog extends DialogFragment {
    private BookingDashboard bookingDashboard;

    public NavigateDialog() {

    }


    /**
     * The booking is held only in a field, so a dialog recreated by the system has none and closes
     * itself in onCreateDialog.
     */
    public static DialogFragment getInstance(BookingDashboard bookingDashboard) {
        NavigateDialog navigateDialog = new NavigateDialog();
        navigateDialog.setData(bookingDashboard);
        return navigateDialog;
    }

    public void setData(BookingDashboard bookingDashboard) {
        this.bookingDashboard = bookingDashboard;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.navigate_layout, null);


        TextView tv_navigate = (TextView) view.findViewById(R.id.tv_navigate);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tv_booking_address = (TextView) view.findViewById(R.id.tv_booking_address);
        ViewGroup ll_address = view.findViewById(R.id.ll_address);

        // Dismissal is only requested here. The method still builds and returns a dialog, and if
        // the booking exists but its multiple-days record is missing, the buttons are wired up as
        // well.
        if (bookingDashboard == null || bookingDashboard.getBooking() == null || bookingDashboard.getBookingMultipleDays() == null) {
            dismissAllowingStateLoss();
        }
        if (bookingDashboard != null && bookingDashboard.getBooking() != null) {
            tv_navigate.setTextColor(AllowedBookingStatus.getColorByStatus(bookingDashboard.getBooking() != null ? bookingDashboard.getBooking().getStatus() : ""));
            Utils.setAddress(bookingDashboard.getBooking(), ll_address, tv_booking_address, false);

            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });

            // For lat -33.8 and lon 151.2 the intent URI is
            // "google.navigation:q=-33.8,151.2&mode=d", where mode=d asks Maps for driving
            // directions.
            tv_navigate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Create a Uri from an intent string. Use the result to create an Intent.
                        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + bookingDashboard.getBooking().getLat() + "," + bookingDashboard.getBooking().getLon() + "&mode=d");
                        // Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // Make the Intent explicit by setting the Google Maps package
                        mapIntent.setPackage("com.google.android.apps.maps");
                        // Maps starts in its own task.
                        mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Attempt to start an activity that can handle the Intent
                        if (mapIntent.resolveActivity(MainApplication.getContext().getPackageManager()) != null) {
                            startActivity(mapIntent);
                        } else {
                            // resolveActivity returns null when the Maps package cannot handle the
                            // intent, for example when it is not installed; a message is shown
                            // instead.
                            MsgWrapper.MsgGoogleMapNotSupported();
                        }
                        // The dialog closes whether or not Maps was launched.
                        dismissAllowingStateLoss();
                    } catch (Exception e) {
                        // Any failure while building or starting the intent, such as a missing
                        // booking, also closes the dialog.
                        dismissAllowingStateLoss();
                        e.printStackTrace();
                    }
                }
            });
        } else {
            dismissAllowingStateLoss();
        }
        // Back and outside touches are both ignored, so the two buttons are the only way out.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // Full screen width, with height set by the content.
        dialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

}
