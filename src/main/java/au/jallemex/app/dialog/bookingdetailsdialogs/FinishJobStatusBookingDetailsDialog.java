/*
 * Lets the user pick a new status for a booking visit and, once the choice passes validation,
 * opens FinishJobBookingDetailsActivity with it. getInstance stores the booking, the visit day and
 * two flags through setData before the dialog is built. onCreateDialog shows a spinner while a
 * background thread loads the statuses on offer, then fills a single-choice list on the UI thread.
 * Tapping a row enables the confirm button. Confirm hands the checked status to
 * checkValidationAndSave, which either shows a validation message, asks for more input in a
 * further dialog, or calls openFinishedJob. The confirm button and the colour of the current
 * status are kept as fields so that the second dialog can re-enable or reset confirm.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.activity.bookingDetails.FinishJobBookingDetailsActivity;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingStatus;

import java.util.List;

public class FinishJobStatusBookingDetailsDialog extends DialogFragment {

    /**
     * The booking and visit day are stored as plain fields, so setData must run before
     * onCreateDialog; both the loading thread and openFinishedJob read them.
     */
    public static DialogFragment getInstance(Booking booking, BookingMultipleDays bookingMultipleDays, boolean cancelable, boolean showDiffrentTimePopUp) {
        FinishJobStatusBookingDetailsDialog FinishJobStatusBookingDetailsDialog = new FinishJobStatusBookingDetailsDialog();
        FinishJobStatusBookingDetailsDialog.setData(booking, bookingMultipleDays, cancelable, showDiffrentTimePopUp);
        return FinishJobStatusBookingDetailsDialog;
    }

    private Booking booking;
    private BookingMultipleDays visitDay;
    private boolean cancelable;
    private boolean showDiffrentTimePopUp;
    /**
     * When true, openFinishedJob also forwards the cancelable flag as the "force_finish" extra.
     */
    private boolean forceFinish = false;
    /**
     * Kept as a field because the pop-up built in showErrorDialogForCompletedStatus enables,
     * disables and recolours this same button.
     */
    TextView tv_confirm;
    /**
     * Written by the loading thread and read only through a final copy made on that thread.
     */
    List<BookingStatus> bookingStatusName;

    public void setData(Booking booking, BookingMultipleDays bookingMultipleDay, boolean cancelable, boolean showDiffrentTimePopUp) {
        this.booking = booking;
        this.visitDay = bookingMultipleDay;
        this.cancelable = cancelable;
        this.showDiffrentTimePopUp = showDiffrentTimePopUp;
    }

    public FinishJobStatusBookingDetailsDialog() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Decides whether back presses and outside taps can close the dialog, as chosen by the
        // caller.
        setCancelable(cancelable);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private Activity activity = null;
    /**
     * Colour of the booking's current status, computed once in onCreateDialog; confirm shows it
     * when enabled and grey D6 when disabled.
     */
    private int color;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        View view = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.dialog_finish_job_status_layout, null);
        final ProgressBar progress_bar = (ProgressBar) view.findViewById(R.id.progress_bar);
        final ListView lv_status = (ListView) view.findViewById(R.id.lv_status);
        tv_confirm = (TextView) view.findViewById(R.id.tv_confirm);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);

        try {
            // Confirm starts disabled and grey, and stays so until a row is tapped.
            tv_confirm.setEnabled(false);
            tv_confirm.setTextColor(ContextCompat.getColor(MainApplication.getContext(),
                    R.color.color_gray_d6));
            // A null booking gives an empty status string, so the colour lookup still receives a
            // value.
            color = AllowedBookingStatus.getColorByStatus(booking != null ? booking.getStatus() : "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The list stays hidden behind the spinner until the loading thread fills it in or fails.
        progress_bar.setVisibility(View.VISIBLE);
        lv_status.setVisibility(View.GONE);

        // Any row tap enables confirm; which status was chosen is read only later, from the
        // checked position, when confirm is pressed.
        lv_status.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    tv_confirm.setEnabled(true);
                    tv_confirm.setTextColor(color);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The status queries run off the main thread, and every view change they lead to is posted
        // back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Queries the statuses offered for this booking, keyed by the invoice convert
                    // status, the booking's current status and its id.
                    bookingStatusName = BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice, booking.getStatus(), booking.getId());
                    // On a null or empty result, HelloActivity.saveBookingStatus is called and the
                    // query runs once more; if that also comes back empty, the list is shown with
                    // no rows.
                    if (bookingStatusName == null || bookingStatusName.isEmpty()) {
                        HelloActivity.saveBookingStatus();
                        bookingStatusName = BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice, booking.getStatus(), booking.getId());
                    }
                    // An anonymous Runnable can capture only effectively final locals, so the
                    // field is copied into a final local before being posted to the UI thread.
                    final List finalBookingStatusName = bookingStatusName;
                    // With no current activity nothing is posted, and the spinner stays visible.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A null result becomes an empty array, so the adapter always
                                // receives an array.
                                BookingStatus[] array = finalBookingStatusName != null
                                        ? (BookingStatus[]) finalBookingStatusName.toArray(new BookingStatus[0])
                                        : new BookingStatus[0];

                                // ArrayAdapter shows each status through its toString, and the
                                // confirm handler reads that same string back as the status name.
                                ArrayAdapter dataAdapter = new ArrayAdapter<>(MainApplication.sLastActivity,
                                        R.layout.simple_list_item_single_choice, R.id.text1, array);
                                lv_status.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                                lv_status.setAdapter(dataAdapter);
                                progress_bar.setVisibility(View.GONE);
                                lv_status.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Stop the spinner so the dialog can still be cancelled after a failed load.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress_bar.setVisibility(View.GONE);
                                lv_status.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        }).start();
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Position -1 means no row is checked, and in that case the press does
                    // nothing.
                    if (lv_status.getCheckedItemPosition() != -1) {
                        String status = lv_status.getAdapter().getItem(lv_status.getCheckedItemPosition()).toString();
                        checkValidationAndSave(status, lv_status);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);

        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        return dialog;
    }

    private boolean future_visits = true;

    /**
     * Checks the chosen status against the booking's state. Bookings that have invoices and are
     * converted to invoice get the full set of rules. All other bookings are checked only for To
     * do and Completed. If any step throws, the exception is printed and openFinishedJob still
     * runs with the chosen status.
     */
    private void checkValidationAndSave(String finalTxt_status, ListView lv_status) {
        try {
            if (booking.getInvoices() != null && booking.getConvert_status() != null &&
                    booking.getConvert_status() == Booking.ConvertStatus.invoice) {
                // Completed is accepted only when no future visits remain; otherwise the user must
                // resolve them in the pop-up.
                if (finalTxt_status.equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_completed))) {
                    List<BookingMultipleDays> futureDates = BookingMultipleDays
                            .getFutureDatesForCompletedVisitIsDeclinedOrAttended(booking.getId());
                    if (futureDates.isEmpty()) {
                        openFinishedJob(finalTxt_status);
                    } else {
                        showErrorDialogForCompletedStatus(lv_status);
                    }
                } else if (finalTxt_status.equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_cancelled))) {
                    openFinishedJob(finalTxt_status);
                } else if (finalTxt_status.equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_failed))) {
                    // Failed is refused when the invoice has at least one payment and the booking
                    // is currently Completed or In progress.
                    if (booking.getInvoices() != null && booking.getInvoices().getPayments() != null &&
                            !booking.getInvoices().getPayments().isEmpty() && (booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_completed)) ||
                            booking.getStatus().equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_in_progress)))) {
                        String msg_no_payment = getString(R.string.cannot_change_due_to_payment_on_booking);
                        MsgWrapper.MsgShowValidationDialog(msg_no_payment);
                    } else {
                        openFinishedJob(finalTxt_status);
                    }
                } else if (finalTxt_status.equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_to_do))) {
                    // To do is refused when getAttendantVisitTodayProcess returns true for this
                    // booking.
                    if (BookingMultipleDays.getAttendantVisitTodayProcess(booking.getId())) {
                        String msg_not_attended = getString(R.string.cannot_change_todo_with_attended_visits);
                        MsgWrapper.MsgShowValidationDialog(msg_not_attended);
                    } else {
                        openFinishedJob(finalTxt_status);
                    }
                } else {
                    // Any other status must exist by name and allow an invoice. If the lookup
                    // returns null or the status cannot have an invoice, only a message is shown.
                    BookingStatus bookingStatusByName = BookingStatus.getBookingStatusByName(finalTxt_status);
                    if (bookingStatusByName != null && bookingStatusByName.isCan_have_invoice()) {
                        // Tentative and To schedule go ahead only through this alert's Continue
                        // button; dismissing the alert leaves the status unchanged.
                        if (finalTxt_status.equalsIgnoreCase(getString(R.string.untranslatable_statustabs_tentative)) ||
                                finalTxt_status.equalsIgnoreCase(getString(R.string.untranslatable_statustabs_to_schedule))) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                            builder.setMessage(getString(R.string.cannot_convert_to_cancelled_with_valid_invoice));
                            builder.setCancelable(true);
                            builder.setPositiveButton(Utils.capitalize(getString(R.string.continues)),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            openFinishedJob(finalTxt_status);
                                        }
                                    });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            openFinishedJob(finalTxt_status);
                        }
                    } else {
                        String msg_cannot_change = getString(R.string.cannot_change_to_this_booking_status);
                        MsgWrapper.MsgShowValidationDialog(msg_cannot_change);
                    }
                }
            } else {
                // Without an invoice, only To do and Completed are checked, and every other status
                // opens the finish screen directly.
                if (finalTxt_status.equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_to_do))) {
                    if (BookingMultipleDays.getAttendantVisitTodayProcess(booking.getId())) {
                        String msg_not_attended = getString(R.string.cannot_change_todo_with_attended_visits);
                        MsgWrapper.MsgShowValidationDialog(msg_not_attended);
                    } else {
                        openFinishedJob(finalTxt_status);
                    }
                } else if (finalTxt_status.equalsIgnoreCase(getString(R.string.booking_stauts_captial_letters_completed))) {
                    List<BookingMultipleDays> futureDates = BookingMultipleDays
                            .getFutureDatesForCompletedVisitIsDeclinedOrAttended(booking.getId());
                    if (futureDates.isEmpty()) {
                        openFinishedJob(finalTxt_status);
                    } else {
                        showErrorDialogForCompletedStatus(lv_status);
                    }
                } else {
                    openFinishedJob(finalTxt_status);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed check does not block the change: the finish screen opens with the chosen
            // status anyway.
            openFinishedJob(finalTxt_status);
        }
    }

    /**
     * Shown when Completed is chosen but future visits remain. Its options are saving the booking
     * as In progress or cancelling so the user can pick another status. A handler for removing
     * future visits also exists, but its button is hidden.
     */
    private void showErrorDialogForCompletedStatus(ListView lv_status) {
        try {
            final Dialog dialog = new Dialog(MainApplication.sLastActivity);
            dialog.setCanceledOnTouchOutside(false);
            // The dialog has no back or outside dismissal, so it can only be closed through its
            // buttons.
            dialog.setCancelable(false);
            if(dialog.getWindow() != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.completed_status_with_future_visit);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            TextView tvSaveAsInProgress = (TextView) dialog.findViewById(R.id.tvSaveAsInProgress);
            TextView tvNoSaveCompleteStatus = (TextView) dialog.findViewById(R.id.tvNoSaveCompleteStatus);
            // The remove-visit option is hidden, so its handler below cannot be reached from this
            // layout.
            tvNoSaveCompleteStatus.setVisibility(View.GONE);
            TextView tvCancelSelectAnotherStatus = (TextView) dialog.findViewById(R.id.tvCancelSelectAnotherStatus);

            tvSaveAsInProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Runs the status query again instead of reading the adapter, and applies
                        // the index it finds to lv_status; this only lines up while both queries
                        // return the same order.
                        List<BookingStatus> bookingStatusName = BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice, booking.getStatus(), booking.getId());
                        BookingStatus[] array = bookingStatusName != null ? (BookingStatus[]) bookingStatusName.toArray(new BookingStatus[0])
                                : new BookingStatus[0];
                        // If no In progress row is found, data stays 0 and the first row is
                        // checked; for example, with rows To do, In progress and Completed, index
                        // 1 is checked.
                        int data = 0;
                        for (int i = 0; i < array.length; i++) {
                            if (array[i].getBookingStatus().equalsIgnoreCase(getResources().getString(R.string.statustabs_inprocess))) {
                                data = i;
                                break;
                            }
                        }
                        lv_status.setItemChecked(data, true);
                        tv_confirm.setEnabled(true);
                        tv_confirm.setTextColor(color);
                        dialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            tvNoSaveCompleteStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Removal is only considered when the booking has more than one visit day;
                        // otherwise the cannot-delete-visit message is shown.
                        if (booking != null && booking.getBookingMultipleDays().size() > 1) {
                            List<BookingMultipleDays> futureDatesForCompletedVisitIsDeclinedOrAttended = BookingMultipleDays
                                    .getFutureDatesForCompletedVisitIsDeclinedOrAttended(booking.getId());
                            // A visit can only be dropped while its service still has other days;
                            // the first service with a single day stops the check.
                            boolean canBeRemoved = false;
                            // Holds the name of the service that stops the removal, and is used to
                            // name it in the message.
                            String serviceNames = "";
                            for (BookingMultipleDays bookingMultipleDays : futureDatesForCompletedVisitIsDeclinedOrAttended) {
                                try {
                                    List<BookingMultipleDays> multipleDays = BookingMultipleDays.getMultipleDaysForService(booking.getId(), bookingMultipleDays.getService_id(),
                                            bookingMultipleDays.getClone());
                                    // A service with 3 days for this clone lets its visit go; a
                                    // service with 1 day, or a null day list, ends the loop.
                                    boolean removeMultipleDays = multipleDays != null && multipleDays.size() > 1;
                                    if (removeMultipleDays) {
                                        canBeRemoved = true;
                                    } else {
                                        canBeRemoved = false;
                                        BookingService serviceByServiceIDAndClone = BookingService.getServiceByServiceIDAndClone(booking.getId(),
                                                bookingMultipleDays.getService_id(), bookingMultipleDays.getClone());
                                        if (serviceByServiceIDAndClone != null) {
                                            serviceNames = serviceByServiceIDAndClone.getService_name();
                                        }
                                        break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            // An empty list of future dates leaves canBeRemoved false, so the
                            // message is shown without a service name.
                            if (canBeRemoved) {
                                tv_confirm.setEnabled(true);
                                tv_confirm.setTextColor(color);
                                dialog.dismiss();
                            } else {
                                String msg_cannot_delete = getString(R.string.cannot_delete_service_future_visit);
                                if (!serviceNames.equalsIgnoreCase("")) {
                                    // replace is case-sensitive and changes every "service" in the
                                    // message; with a service named Cleaning, "this service"
                                    // becomes "this "Cleaning" service".
                                    msg_cannot_delete = msg_cannot_delete.replace("service", "\"" + serviceNames + "\" service");
                                }
                                MsgWrapper.MsgShowValidationDialog(msg_cannot_delete);
                            }
                        } else {
                            String msg_can_not_delete = getString(R.string.cannot_delete_visit);
                            MsgWrapper.MsgShowValidationDialog(msg_can_not_delete);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            tvCancelSelectAnotherStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Puts confirm back into its disabled grey state, so a new row must be tapped
                    // before confirming again.
                    tv_confirm.setEnabled(false);
                    tv_confirm.setTextColor(ContextCompat.getColor(MainApplication.getContext(),
                            R.color.color_gray_d6));
                    lv_status.setItemChecked(-1, true);
                    dialog.dismiss();
                }
            });
            // The pop-up is shown only while a current activity exists.
            if (MainApplication.sLastActivity != null)
                dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the finish screen with the booking id, the visit day's id and is_base flag, the
     * chosen status and the showDiffrentTimePopUp flag. visitDay must be non-null here. The
     * activity is started from MainApplication.sLastActivity with request code 0, so that
     * activity's onActivityResult receives the result, not this fragment. The dialog then
     * dismisses itself, and the activity field is finished only if it has been set.
     */
    private void openFinishedJob(String status) {
        Intent i = new Intent(getActivity(), FinishJobBookingDetailsActivity.class);
        i.putExtra("booking_id", booking.getId());
        i.putExtra("booking_multi_id", visitDay.getId());
        i.putExtra("is_base", visitDay.is_base());
        i.putExtra("Status", status);
        i.putExtra("showDiffrentTimePopUp", showDiffrentTimePopUp);

        if (forceFinish) {
            i.putExtra("force_finish", cancelable);
        }

        MainApplication.sLastActivity.startActivityForResult(i, 0);
        dismissAllowingStateLoss();
        if (activity != null) {
            activity.finish();
        }
    }
}
