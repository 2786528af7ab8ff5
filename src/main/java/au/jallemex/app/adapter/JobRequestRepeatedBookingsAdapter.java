/*
 * Binds a list of job-request bookings to card rows and lets a fieldworker open, select, accept or
 * decline each one. onBindViewHolder fills every row from its
 * JobRequestRepeatedBookingsResponse.Result and wires four handlers: the checkbox, the details
 * area, Accept and Decline. Network calls run on plain background threads, and every view change
 * is posted back through MainApplication.sLastActivity.runOnUiThread or a main-looper Handler. The
 * host activity's accept_selected flag switches the rows between open-details mode and
 * multi-select mode, and each Result's mChecked flag holds the selection across view recycling. A
 * successful accept rewrites the Result in place and refreshes the whole list, so the row is
 * rebound in its assigned form.
 */
package au.jallemex.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.JobRequestRepeatedBookingsActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AcceptRejectNotAssignedBookingResponse;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.api.respone.JobRequestRepeatedBookingsResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * RecyclerView adapter with one row type; every position inflates the same layout and is bound by
 * DetailsViewHolder.
 */
public class JobRequestRepeatedBookingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Row models in display order; each item's mChecked flag is the selection state that the
     * checkbox and row background both read.
     */
    private ArrayList<JobRequestRepeatedBookingsResponse.Result> bookings;
    /**
     * Host screen, cast to JobRequestRepeatedBookingsActivity to read accept_selected and reach
     * ll_progress; those casts sit inside try blocks, so a different host only logs the
     * ClassCastException.
     */
    private Activity activity;

    /**
     * Stores the caller's list reference as given, so getItemCount and every bind read whatever
     * that list holds at the time.
     */
    public JobRequestRepeatedBookingsAdapter(ArrayList<JobRequestRepeatedBookingsResponse.Result> bookings, Activity activity) {
        this.bookings = bookings;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the layout params resolve.
        view = LayoutInflater.from(activity).inflate(R.layout.row_bottom_bar_booking_list, parent, false);
        return new DetailsViewHolder(view);
    }

    /**
     * Recycled holders are fully reset here: visibility, text, colours and all click listeners are
     * set again on each bind, so no state from the previous row survives unless a branch leaves it
     * untouched.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Safe cast because onCreateViewHolder only ever returns DetailsViewHolder.
        final DetailsViewHolder mHolder = (DetailsViewHolder) holder;
        // The listener is installed before setChecked further down, so restoring the saved state
        // on bind also runs this handler and writes the same value back into the model.
        mHolder.cb_booking.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Utils.hideMyKeyboard(buttonView);
            // Writes the selection into the model first, so the colour chosen next and later
            // rebinds of this position agree with the checkbox.
            bookings.get(position).setmChecked(isChecked);
            try {
                if (bookings.get(position).ismChecked())
                    mHolder.rl_card_details_root.setBackgroundColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_transparent_light_blue_5_2));
                else
                    mHolder.rl_card_details_root.setBackgroundColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // Tapping the row body either opens the booking's details or, in selection mode, acts like
        // a tap on the checkbox.
        mHolder.llDetails.setOnClickListener(v -> {
            try {
                // accept_selected false means normal browsing, where a tap opens the booking; true
                // means multi-select, handled in the else branch.
                if (activity != null && !((JobRequestRepeatedBookingsActivity) activity).accept_selected) {
                    // Runs on a new thread because RequestWrapper performs a blocking network
                    // call; the progress overlay and navigation are posted back to the main
                    // thread.
                    new Thread(new Runnable() {
                        public void run() {
                            // Shows the activity's ll_progress overlay before the request starts;
                            // it is hidden again once the main-thread handler has finished.
                            if (MainApplication.sLastActivity != null)
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ((JobRequestRepeatedBookingsActivity) activity).ll_progress.setVisibility(View.VISIBLE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            // Stays empty unless an authorised response carries a message, so a
                            // null or unauthorised response never produces a snackbar below.
                            String error_msg = "";
                            // Fetches the single booking by id so it can be stored locally before
                            // the details screen reads it from the database.
                            GetAllBookingResponse res = RequestWrapper.getDataByIDJobRequestNotification(Utils.DiscussionType.booking, bookings.get(position).getBooking_id());
                            // Only authorised responses are used; anything else leaves the local
                            // table unchanged, and the later lookup decides what happens.
                            if (res != null && res.getAuthrezed()) {
                                if (res.getMsg() != null)
                                    error_msg = res.getMsg();

                                // The server may send a message and bookings together; the message
                                // is kept either way but is shown only when the booking cannot be
                                // found locally.
                                GetAllBookingResponse.ResultAllBookingObject rs = res.getResultAllBookingObject();
                                if (rs != null) {
                                    // This local list hides the adapter field only inside this
                                    // block; the bookings.get(position) calls after it refer to
                                    // the adapter's rows again.
                                    ArrayList<Booking> bookings = rs.getBookings();
                                    if (bookings != null && bookings.size() > 0) {
                                        Booking.saveBookings(bookings);
                                    }
                                }
                            }

                            // Copied into a final local so the anonymous Handler below can capture
                            // it.
                            final String finalError_msg = error_msg;
                            // Built with the main looper, so handleMessage runs on the UI thread
                            // even though the Handler is created on the worker thread.
                            Handler mHandler = new Handler(Looper.getMainLooper()) {
                                public void handleMessage(Message msg) {
                                    try {
                                        super.handleMessage(msg);
                                        // Navigation depends on the local table, not on the
                                        // response, so a booking saved earlier still opens even if
                                        // this request failed.
                                        if (Booking.getByID(bookings.get(position).getBooking_id()) != null) {
                                            Intent booking_details_intent = new Intent(MainApplication.sLastActivity, BookingDetailesActivityNew.class);
                                            booking_details_intent.putExtra("bookingID", bookings.get(position).getBooking_id());
                                            MainApplication.sLastActivity.startActivity(booking_details_intent);
                                        } else if (finalError_msg != null && !finalError_msg.trim().equalsIgnoreCase("")) {
                                            // Reached only when the booking is absent locally and
                                            // the server supplied a non-blank message, such as a
                                            // reason for refusing access.
                                            MsgWrapper.showSnackBar(v, finalError_msg);
                                        }

                                        // Already on the main thread at this point, so
                                        // runOnUiThread runs the hide immediately instead of
                                        // queuing it.
                                        if (MainApplication.sLastActivity != null)
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        ((JobRequestRepeatedBookingsActivity) activity).ll_progress.setVisibility(View.GONE);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            // An empty message is enough to run handleMessage once on the main
                            // thread after the fetch and save are complete.
                            mHandler.sendMessage(mHandler.obtainMessage());
                        }
                    }).start();
                } else {
                    // In selection mode the row tap just flips the checkbox, which fires the
                    // checked listener above and updates the model and background.
                    mHolder.cb_booking.toggle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // The date header comes from the booking start, using the project's formatter.
        mHolder.tvDate.setText(Utils.getDateWithIndicatorFormat(bookings.get(position).getBooking_start()));

        try {
            // The status name picks a single colour, which tints the side strip, the status text
            // and the Accept label so they always match.
            int color = AllowedBookingStatus.getColorByStatus(bookings.get(position).getName());

            // SRC_ATOP recolours the strip's existing background drawable while keeping its shape.
            mHolder.viewSide.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            mHolder.tvStatus.setTextColor(color);
            mHolder.tvAccept.setTextColor(color);

            //noinspection ConstantConditions
            mHolder.tvStatus.setText(Utils.capitalizeEachWord(bookings.get(position).getName()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Bookings whose status equals the untranslatable to-schedule resource string, or that
        // have no status name, show no start and end times; all other rows show both.
        if (bookings.get(position) == null || bookings.get(position).getName() == null || bookings.get(position).getName().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_statustabs_to_schedule))) {
            mHolder.tvStartDate.setVisibility(View.GONE);
            mHolder.tvEndDate.setVisibility(View.GONE);
            mHolder.rl_points.setVisibility(View.GONE);
        } else {
            mHolder.tvStartDate.setVisibility(View.VISIBLE);
            mHolder.tvEndDate.setVisibility(View.VISIBLE);
            mHolder.rl_points.setVisibility(View.VISIBLE);
            // Lowercases the meridiem the formatter produces, for example "09:30 AM" becomes
            // "09:30 am", and does the same for the end time.
            mHolder.tvStartDate.setText(Utils.getTimeFormat().format(bookings.get(position).getBooking_start()).replace("AM", "am").replace("PM", "pm"));
            mHolder.tvEndDate.setText(Utils.getTimeFormat().format(bookings.get(position).getBooking_end()).replace("AM", "am").replace("PM", "pm"));
            Utils.setSpan(mHolder.tvStartDate, mHolder.tvEndDate);
        }

        // Commercial customers are shown by business name; everyone else by first and last name
        // joined with a space, so a null part appears as the text "null".
        if (bookings.get(position).getCustomer_customer_type() != null && bookings.get(position).getCustomer_customer_type().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.commercial)))
            mHolder.tvBookingNum.setText(bookings.get(position).getCustomer_business_name());
        else {
            String name = bookings.get(position).getFirst_name() + " " + bookings.get(position).getLast_name();
            mHolder.tvBookingNum.setText(name);
        }
        // The currency symbol is set on every row even when the price block ends up hidden.
        mHolder.taCurrency.setText(Utils.setCurrency());
        // The price is shown only when the logged-in user is allowed to see billing info and the
        // booking is not free; otherwise, or with no logged-in user, the price block is hidden.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            if (!bookings.get(position).isIs_free()) {
                mHolder.llPrice.setVisibility(View.VISIBLE);
                mHolder.tvPrice.setText(Utils.precision.format(bookings.get(position).getQoute()));
            } else {
                mHolder.llPrice.setVisibility(View.GONE);
            }
        } else {
            mHolder.llPrice.setVisibility(View.GONE);
        }
        // Virtual bookings have no location, so the address line shows the virtual-meeting text
        // and the distance block is hidden.
        if (bookings.get(position).getBusiness_type() != null && bookings.get(position).getBusiness_type() == Booking.BusinessType.virtual) {
            mHolder.tvAddress.setText(MainApplication.sLastActivity.getString(R.string.virtual_meeting));
            mHolder.ll_distance.setVisibility(View.GONE);
        } else {
            mHolder.ll_distance.setVisibility(View.VISIBLE);
            // The distance is formatted with the shared precision format and followed by the
            // user's unit, for example 12.5 followed by the unit string.
            String distance = Utils.precision.format(bookings.get(position).getBooking_distance()) + Utils.getDistanceUnit();
            mHolder.tvDistance.setText(distance);
            // By default the street is included; when the user has hide_full_address_in_app, or
            // there is no logged-in user, only suburb and postcode are shown.
            if (MainApplication.getLoginUser() != null && !MainApplication.getLoginUser().isHide_full_address_in_app()) {
                String address = bookings.get(position).getStreet_address() + " " + bookings.get(position).getSuburb() + " " + bookings.get(position).getPostcode();
                mHolder.tvAddress.setText(address);
            } else {
                String address = bookings.get(position).getSuburb() + " " + bookings.get(position).getPostcode();
                mHolder.tvAddress.setText(address);
            }
        }
        // The services block and visit label are always hidden in this list, whatever the booking
        // holds.
        mHolder.rlServices.setVisibility(View.GONE);
        mHolder.tvVisit.setVisibility(View.GONE);
        mHolder.pb_accept.setVisibility(View.GONE);
        mHolder.tvAccept.setVisibility(View.VISIBLE);
        mHolder.pb_decline.setVisibility(View.GONE);
        mHolder.tvDecline.setVisibility(View.VISIBLE);
        // Restores the saved selection on the reused checkbox, so a recycled row never shows
        // another booking's tick.
        mHolder.cb_booking.setChecked(bookings.get(position).ismChecked());
        // With no assignment status this whole block is skipped, and the accept and helper views
        // keep whatever visibility this holder had before.
        if (bookings.get(position).getAssignment_status() != null)
            if (!bookings.get(position).getAssignment_status().equalsIgnoreCase("assigned")) {
                mHolder.rlAccept.setVisibility(View.VISIBLE);
                mHolder.tv_helper.setVisibility(View.GONE);
                try {
                    // The same accept_selected flag as the row tap: browsing shows the arrow,
                    // selection mode shows the checkbox.
                    if (activity != null && !((JobRequestRepeatedBookingsActivity) activity).accept_selected) {
                        mHolder.cb_booking.setVisibility(View.GONE);
                        mHolder.tv_arrow.setVisibility(View.VISIBLE);
                    } else {
                        mHolder.cb_booking.setVisibility(View.VISIBLE);
                        mHolder.tv_arrow.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // The highlight must match mChecked here as well, because a recycled row may
                    // carry another booking's background.
                    if (bookings.get(position).ismChecked())
                        mHolder.rl_card_details_root.setBackgroundColor(ContextCompat.getColor(MainApplication.getContext(), R.color.color_transparent_light_blue_5_2));
                    else
                        mHolder.rl_card_details_root.setBackgroundColor(ContextCompat.getColor(MainApplication.getContext(), R.color.white));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mHolder.rlAccept.setVisibility(View.GONE);
                mHolder.tv_helper.setVisibility(View.GONE);
                // Always true inside this branch, so the helper line is always shown for assigned
                // bookings.
                if (bookings.get(position).getAssignment_status().equalsIgnoreCase("assigned")) {
                    mHolder.tv_helper.setVisibility(View.VISIBLE);
                    // Compares the logged-in user's id with the booking's contractor to tell
                    // "accepted by you" (white row) from "taken by another fieldworker" (grey
                    // row).
                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_id() == bookings.get(position).getContractor_id()) {
                        mHolder.tv_helper.setText(MainApplication.sLastActivity.getString(R.string.you_have_already_accepted_this_job));
                        mHolder.rl_card_details_root.setBackgroundColor(ContextCompat.getColor(activity, R.color.white));
                    } else {
                        mHolder.tv_helper.setText(MainApplication.sLastActivity.getString(R.string.assigned_to_another_fieldworker));
                        mHolder.rl_card_details_root.setBackgroundColor(ContextCompat.getColor(activity, R.color.color_gray_eee));
                    }
                }
            }
        // The current Result is passed in, so the dialog mutates the same object the list holds
        // and a later refresh shows the new state.
        mHolder.ll_accept.setOnClickListener(view -> {
            acceptBookingFromAssignmentMethodsDialog(mHolder, bookings.get(position), view);
        });
        mHolder.ll_decline.setOnClickListener(view -> {
            declineBookingFromAssignmentMethodsDialog(mHolder, bookings.get(position), view);
        });
    }

    /**
     * Confirms, then sends the accept request for res off the main thread; on success it stores
     * the returned bookings, marks res as assigned and refreshes the list, and on error it removes
     * the booking locally.
     */
    private void acceptBookingFromAssignmentMethodsDialog(final DetailsViewHolder mHolder, final JobRequestRepeatedBookingsResponse.Result res, final View view) {
        try {
            // The dialog is built on sLastActivity rather than the adapter's activity; a failure
            // while building or showing it is logged and sent to Crashlytics.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity).setMessage(MainApplication.sLastActivity.getString(R.string.are_you_sure_you_want_to_accept))
                    .setPositiveButton(MainApplication.sLastActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Swaps the Accept label for its spinner before the request so the
                                // row shows work in progress.
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                mHolder.pb_accept.setVisibility(View.VISIBLE);
                                                mHolder.tvAccept.setVisibility(View.GONE);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                // The request blocks, so it runs on its own thread; each UI change
                                // below is posted back through sLastActivity.
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            if (res != null) {
                                                // Accept sends 1 with an empty JSON array; decline
                                                // sends 0 with an empty array, and that value is the
                                                // only difference between the two requests.
                                                final AcceptRejectNotAssignedBookingResponse acceptRejectNotAssignedBookingResponse = RequestWrapper.getAcceptBookingNotAssign(res.getBooking_id(), 1, new JSONArray());
                                                if (acceptRejectNotAssignedBookingResponse != null && acceptRejectNotAssignedBookingResponse.getType() != null) {
                                                    // Only success and error change the booking; any other
                                                    // type, or a null response or type, only restores the
                                                    // Accept label.
                                                    switch (acceptRejectNotAssignedBookingResponse.getType()) {
                                                        case success:
                                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    try {
                                                                        mHolder.pb_accept.setVisibility(View.GONE);
                                                                        mHolder.tvAccept.setVisibility(View.VISIBLE);
                                                                        // LENGTH_LONG is overridden by setDuration(4000), so
                                                                        // the server message stays up for 4000 ms.
                                                                        Snackbar snackbar = Snackbar.make(view, acceptRejectNotAssignedBookingResponse.getMsg(), Snackbar.LENGTH_LONG).setDuration(4000);
                                                                        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                                                        // Lets long server messages wrap to at most three
                                                                        // lines instead of being cut off at the snackbar's
                                                                        // default.
                                                                        textView.setMaxLines(3);
                                                                        snackbar.show();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });

                                                            // The success payload carries the updated booking
                                                            // records that are stored locally and used to update
                                                            // this row.
                                                            AcceptRejectNotAssignedBookingResponse.ResultObject resultObject = acceptRejectNotAssignedBookingResponse.getResultObject();
                                                            if (resultObject != null) {
                                                                ArrayList<Booking> bookings = resultObject.getBookings();
                                                                if (bookings != null && bookings.size() > 0) {
                                                                    Booking.saveBookings(bookings);
                                                                    // Updating the shared Result makes the next bind
                                                                    // take the assigned branch and show the helper text
                                                                    // instead of Accept and Decline.
                                                                    res.setAssignment_status("assigned");
                                                                    // The status of the first returned booking becomes
                                                                    // the row's status name, which drives its colour and
                                                                    // label on rebind.
                                                                    res.setName(bookings.get(0).getStatus());
                                                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                        public void run() {
                                                                            try {
                                                                                // A full refresh rebinds every row, including this
                                                                                // one, so the new assignment and status appear
                                                                                // immediately.
                                                                                notifyDataSetChanged();
                                                                            } catch (Exception e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }


                                                            break;
                                                        // An error still restores the label and shows the
                                                        // server message before the booking is removed.
                                                        case error:
                                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                public void run() {
                                                                    try {
                                                                        mHolder.pb_accept.setVisibility(View.GONE);
                                                                        mHolder.tvAccept.setVisibility(View.VISIBLE);
                                                                        Snackbar snackbar = Snackbar.make(view, acceptRejectNotAssignedBookingResponse.getMsg(), Snackbar.LENGTH_LONG).setDuration(4000);
                                                                        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                                                        textView.setMaxLines(3);
                                                                        snackbar.show();
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                            // Removes this booking from the local table, so a
                                                            // later tap on the row can no longer find it
                                                            // locally.
                                                            Booking.delete(res.getBooking_id());
                                                            break;
                                                        // Other response types restore the label without
                                                        // showing a message.
                                                        default:
                                                            restoreLabel(mHolder.pb_accept, mHolder.tvAccept);
                                                            break;
                                                    }
                                                } else {
                                                    restoreLabel(mHolder.pb_accept, mHolder.tvAccept);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    })
                    .setNegativeButton(MainApplication.sLastActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // No only closes the dialog; nothing is sent and the row is left
                            // unchanged.
                            dialog.dismiss();
                        }
                    });
            // The dialog is shown from the main thread, since the click listeners that call this
            // method run there.
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Same confirm-then-request flow as accepting, but it sends 0 and only reports the server's
     * message; neither the Result nor the local table is changed.
     */
    private void declineBookingFromAssignmentMethodsDialog(final DetailsViewHolder mHolder, final JobRequestRepeatedBookingsResponse.Result res, final View view) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity).setMessage(MainApplication.sLastActivity.getString(R.string.are_you_sure_you_want_to_decline))
                    .setPositiveButton(MainApplication.sLastActivity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                mHolder.pb_decline.setVisibility(View.VISIBLE);
                                                mHolder.tvDecline.setVisibility(View.GONE);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                                new Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            if (res != null) {
                                                // Unlike accept, the response type is not inspected;
                                                // any non-null response with a type just ends the
                                                // spinner and shows its message.
                                                final AcceptRejectNotAssignedBookingResponse acceptRejectNotAssignedBookingResponse = RequestWrapper.getAcceptBookingNotAssign(res.getBooking_id(), 0, new JSONArray());
                                                if (acceptRejectNotAssignedBookingResponse != null && acceptRejectNotAssignedBookingResponse.getType() != null) {
                                                    try {
                                                        // The decline spinner is swapped back for its label
                                                        // before the message is shown, so the row can be
                                                        // tried again.
                                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                mHolder.pb_decline.setVisibility(View.GONE);
                                                                mHolder.tvDecline.setVisibility(View.VISIBLE);
                                                                try {
                                                                    Snackbar snackbar = Snackbar.make(view, acceptRejectNotAssignedBookingResponse.getMsg(), Snackbar.LENGTH_LONG).setDuration(4000);
                                                                    TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                                                                    textView.setMaxLines(3);
                                                                    snackbar.show();
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                        FirebaseCrashlytics.getInstance().recordException(e);
                                                    }
                                                } else {
                                                    restoreLabel(mHolder.pb_decline, mHolder.tvDecline);
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            } catch (Exception e) {
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    })
                    .setNegativeButton(MainApplication.sLastActivity.getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Hides the given spinner and shows its label again on the main thread.
     */
    private void restoreLabel(final ProgressBar progress, final TextView label) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(() -> {
                progress.setVisibility(View.GONE);
                label.setVisibility(View.VISIBLE);
            });
    }

    /**
     * Row count follows the list passed to the constructor, so it changes if the caller changes
     * that list.
     */
    @Override
    public int getItemCount() {
        return bookings.size();
    }

    /**
     * Caches every view of the row layout once per inflated row so binding avoids repeated
     * findViewById calls.
     */
    private class DetailsViewHolder extends RecyclerView.ViewHolder {
        private TextView tvDate, tvDateCount, tvStatus, tvStartDate, tvVisit, tvEndDate, tvBookingNum, tvAddress, tvDistance, tvPrice, tvBookingService, tvAccept, tvDecline, tv_helper, tv_arrow;
        ViewGroup llHeader, rl_points, rlServices, rlAccept, llPrice, llDetails, ll_decline, ll_accept, rl_card_details_root, ll_distance;
        View viewSide;
        CheckBox cb_booking;
        TextView taCurrency;
        CardView cvBookingDetails;
        ProgressBar pb_accept, pb_decline;

        /**
         * Private, so only this adapter's onCreateViewHolder can create holders.
         */
        private DetailsViewHolder(View itemView) {
            super(itemView);
            llHeader = itemView.findViewById(R.id.row_bottom_bar_booking_list_llHeader);
            tvDate = itemView.findViewById(R.id.row_bottom_bar_booking_list_tvregularDate);
            tvDateCount = itemView.findViewById(R.id.row_bottom_bar_booking_list_tvregularDateCount);
            tvStatus = itemView.findViewById(R.id.row_bottom_bar_booking_list_tvregularStatus);
            tvStartDate = itemView.findViewById(R.id.row_bottom_bar_booking_list_tvregularStartDate);
            rl_points = itemView.findViewById(R.id.rl_points);
            tvVisit = itemView.findViewById(R.id.row_bottom_bar_booking_list_tvregularVisit);
            tvEndDate = itemView.findViewById(R.id.row_bottom_bar_booking_list_tvregularEndDate);
            tvBookingNum = itemView.findViewById(R.id.row_bottom_bar_booking_list_tvregularBookingNum);
            tvAddress = itemView.findViewById(R.id.row_bottom_bar_booking_list_tvregularAddress);
            tvDistance = itemView.findViewById(R.id.row_bottom_bar_booking_list_tvregularDistance);
            tvPrice = itemView.findViewById(R.id.row_bottom_bar_booking_list_tvregularPrice);
            taCurrency = itemView.findViewById(R.id.ta_currency);
            tvBookingService = itemView.findViewById(R.id.row_bottom_bar_booking_list_tvBookingServices);
            rlServices = itemView.findViewById(R.id.row_bottom_bar_booking_list_rlServices);
            rlAccept = itemView.findViewById(R.id.row_bottom_bar_booking_list_rlAccept);
            tvAccept = itemView.findViewById(R.id.row_bottom_bar_booking_list_mtvAccept);
            tvDecline = itemView.findViewById(R.id.row_bottom_bar_booking_list_mtvDecline);
            viewSide = itemView.findViewById(R.id.row_bottom_bar_booking_list_viewSide);
            cvBookingDetails = itemView.findViewById(R.id.row_bottom_bar_booking_list_cvBookingDetails);
            llPrice = itemView.findViewById(R.id.row_bottom_bar_booking_list_llPrice);
            llDetails = itemView.findViewById(R.id.row_bottom_bar_booking_list_llDetails);
            ll_decline = itemView.findViewById(R.id.ll_decline);
            ll_accept = itemView.findViewById(R.id.ll_accept);
            pb_accept = itemView.findViewById(R.id.pb_accept);
            pb_decline = itemView.findViewById(R.id.pb_decline);
            tv_helper = itemView.findViewById(R.id.tv_helper);
            rl_card_details_root = itemView.findViewById(R.id.rl_card_details_root);
            cb_booking = itemView.findViewById(R.id.cb_booking);
            tv_arrow = itemView.findViewById(R.id.tv_arrow);
            ll_distance = itemView.findViewById(R.id.ll_distance);
        }
    }
}
