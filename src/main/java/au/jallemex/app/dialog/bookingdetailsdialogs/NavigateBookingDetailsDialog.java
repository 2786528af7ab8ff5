/*
 * Shows a booking's address in a centred, untitled dialog with two actions: Cancel closes it, and
 * Navigate opens Google Maps turn-by-turn driving directions to the booking's latitude and
 * longitude. getInstance stores the booking in a field and its id in the arguments. If the system
 * recreates the fragment and the field is empty, onCreate reloads the booking by that id before
 * onCreateDialog builds the views. The dialog cannot be dismissed by Back or by touching outside,
 * so one of the two actions must close it.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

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

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;

public class NavigateBookingDetailsDialog extends DialogFragment {

    /**
     * Set by getInstance or reloaded in onCreate. If it stays null, the Navigate text is coloured
     * for an empty status, and a tap falls into the catch block, which just dismisses the dialog.
     */
    private Booking booking;

    /**
     * The booking is held in a plain field and its id in the arguments, so a fragment recreated by
     * the system reloads it.
     */
    public static DialogFragment getInstance(Booking booking) {
        NavigateBookingDetailsDialog dialog = new NavigateBookingDetailsDialog();
        Bundle args = new Bundle();
        args.putInt("id", booking.getId());
        dialog.setArguments(args);
        dialog.setData(booking);
        return dialog;
    }

    public void setData(Booking booking) {
        this.booking = booking;
    }

    /**
     * A public no-argument constructor is required so the framework can recreate the fragment.
     */
    public NavigateBookingDetailsDialog() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // Clears the window background so only the inflated layout is drawn.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reloads only when nothing was set directly, so a booking passed through getInstance is
        // not replaced by a database read.
        if (booking == null && getArguments() != null)
            setData(Booking.getByID(getArguments().getInt("id")));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = new Dialog(getActivity());
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.navigate_layout, null);

        TextView tvNavigate = contentView.findViewById(R.id.tv_navigate);
        TextView tvCancel = contentView.findViewById(R.id.tv_cancel);
        TextView tvBookingAddress = contentView.findViewById(R.id.tv_booking_address);
        ViewGroup llAddress = contentView.findViewById(R.id.ll_address);
        Utils.setAddress(booking, llAddress, tvBookingAddress, false);

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // The Navigate label takes the colour of the booking's status.
        tvNavigate.setTextColor(AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : ""));
        tvNavigate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    //Navigate to google map
                    String uri = "google.navigation:q=" + booking.getLat() + "," + booking.getLon() + "&mode=d";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    // Restricting the intent to the Maps package means resolveActivity below
                    // returns null when that app is missing, and a message is shown instead of
                    // trying another app.
                    intent.setPackage("com.google.android.apps.maps");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (intent.resolveActivity(MainApplication.getContext().getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        MsgWrapper.MsgGoogleMapNotSupported();
                    }
                    // Dismisses with state loss allowed, because state may already be saved once
                    // the new activity starts; a plain dismiss would then throw.
                    dismissAllowingStateLoss();
                } catch (Exception e) {
                    dismissAllowingStateLoss();
                    e.printStackTrace();
                }
            }
        });
        // With both touch-outside and Back disabled, the dialog closes only through Cancel or
        // Navigate.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            // requestFeature must run before setContentView, or the window throws.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(contentView);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }
}
