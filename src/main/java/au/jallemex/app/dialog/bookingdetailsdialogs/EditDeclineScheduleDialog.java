/*
 * Shows a list dialog for one visit, titled with the visit's date and its start and end times,
 * that offers Edit always and Decline only when the visit is upcoming. Edit opens the change date
 * and time dialog with the visit id, its base flag and the booking id. Decline first checks for a
 * connection, then opens the rejected questions dialog in decline mode. The fields come from
 * setData when built through newInstance, or from the arguments in onCreate when the system
 * rebuilt the fragment. Both follow-up dialogs go on the host activity's support fragment manager,
 * and a failure to show one is logged and reported to Crashlytics rather than thrown.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.dialog.RejectedQuestionsDialog;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Actions on one scheduled visit: edit its date and times, or, for an upcoming visit, decline it
 * (not attending), which asks the decline questions.
 */
public class EditDeclineScheduleDialog extends DialogFragment {

    private BookingMultipleDays bookingMultipleDays;
    private Booking booking;
    private Activity activity;
    /**
     * Decides whether a second list item exists, and so whether the click handler can ever reach
     * declineVisit.
     */
    private boolean isUpcoming;

    /**
     * The visit, booking and flag are kept in the arguments too, so a dialog the system recreates
     * sets them again in onCreate, with its host activity.
     */
    public static DialogFragment newInstance(BookingMultipleDays bookingMultipleDays, Booking booking, Activity activity, boolean isUpcoming) {
        EditDeclineScheduleDialog dialog = new EditDeclineScheduleDialog();
        Bundle args = new Bundle();
        args.putSerializable("bookingMultipleDays", bookingMultipleDays);
        args.putSerializable("booking", booking);
        args.putBoolean("isUpcoming", isUpcoming);
        dialog.setArguments(args);
        // Setting the fields directly means the first onCreate finds bookingMultipleDays set and
        // skips reading the arguments; the activity lives only in this field, and a rebuilt dialog
        // takes getActivity() in its place.
        dialog.setData(bookingMultipleDays, booking, activity, isUpcoming);
        return dialog;
    }

    public void setData(BookingMultipleDays bookingMultipleDays, Booking booking, Activity activity, boolean isUpcoming) {
        this.bookingMultipleDays = bookingMultipleDays;
        this.booking = booking;
        this.activity = activity;
        this.isUpcoming = isUpcoming;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A null visit means setData never ran on this instance, so the visit, booking and flag
        // are read back from the arguments.
        if (bookingMultipleDays == null && getArguments() != null)
            setData((BookingMultipleDays) getArguments().getSerializable("bookingMultipleDays"), (Booking) getArguments().getSerializable("booking"),
                    getActivity(), getArguments().getBoolean("isUpcoming"));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Edit must stay first, because the click handler treats index 0 as edit and every other
        // index as decline.
        final List<String> actions = new ArrayList<>();
        actions.add(getString(R.string.edit));
        if (isUpcoming) {
            actions.add(getString(R.string.decline_visit));
        }
        // The first line is the visit's date; the second joins its start and end times with " - ",
        // both read from the visit's start and end dates.
        String title = Utils.getDateFormat(false).format(bookingMultipleDays.getDateStart()) + "\n"
                + Utils.getTimeFormat().format(bookingMultipleDays.getDateStart()) + " - "
                + Utils.getTimeFormat().format(bookingMultipleDays.getDateEnd());
        // When no activity was passed, the dialog is built on the last activity the application
        // recorded.
        return new AlertDialog.Builder(activity != null ? activity : MainApplication.sLastActivity)
                .setTitle(title)
                .setItems(actions.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // This list dialog closes before the follow-up dialog opens, so the two
                        // never show together.
                        dialogInterface.dismiss();
                        if (which == 0) {
                            editVisit();
                        } else {
                            declineVisit();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Only a FragmentActivity has a support fragment manager; any other activity, or none, falls
     * back to the application's last activity.
     */
    private FragmentActivity getHostActivity() {
        if (activity instanceof FragmentActivity)
            return (FragmentActivity) activity;
        return MainApplication.sLastActivity;
    }

    private void editVisit() {
        try {
            ChangeDateTimeScheduleDetailsDialog.newInstance(bookingMultipleDays.getId(), bookingMultipleDays.is_base(), booking.getId())
                    .show(getHostActivity().getSupportFragmentManager(), "change_date_time");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void declineVisit() {
        // Declining needs the network, so it stops with a message when offline; editing has no
        // such check here.
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        try {
            // IS_DECLINE_VISIT selects decline mode; the two trailing arguments are passed as
            // null.
            RejectedQuestionsDialog.getInstance(booking, bookingMultipleDays, RejectedQuestionsDialog.IS_DECLINE_VISIT, null, null)
                    .show(getHostActivity().getSupportFragmentManager(), "Decline");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
