/*
 * Builds one swipeable page per booking that is waiting for the contractor to accept or decline
 * it. Each page shows the customer, status, times, distance, price and first service, and has
 * Accept and Decline buttons. A tap starts a worker thread. When MainApplication.isConnected is
 * set, it sends the contractor's own service entries to RequestWrapper.getAcceptBooking and saves
 * any returned bookings. Otherwise it marks those services as edited offline, flags the booking
 * unsynced and shows an offline dialog. View changes are posted back through
 * MainApplication.sLastActivity.runOnUiThread, outcomes reach the dialog's listener through
 * onSuccess or onFailed, and bookingServicesStatus keeps each booking's choice by id.
 */
package au.jallemex.app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.dialog.dashboard.AcceptDeclineServicesAlarmDialog;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcceptDeclineServicesAlarmAdapter extends PagerAdapter {
    /**
     * Shared choice state keyed by booking id: true after a successful accept, false after a
     * successful decline, absent while no choice has been made. It is written only inside
     * runOnUiThread blocks, and instantiateItem reads it, so a page built again shows the right
     * badge. For example, after declining booking 42 the map holds 42 → false, and a rebuilt page
     * for 42 shows only the not-attending badge.
     */
    public HashMap<Integer, Boolean> bookingServicesStatus = new HashMap<>();
    /**
     * The constructor replaces this empty list with the caller's list itself, so the list's size
     * is the page count and its order is the page order.
     */
    private List<Booking> acceptDeclineBookings = new ArrayList<>();
    /**
     * May be null. The inflater in instantiateItem and the dim helpers then fall back to
     * MainApplication.sLastActivity for the window and system services.
     */
    private ContractorDashBoardNew contractorDashBoardNew;
    /**
     * Receives onSuccess(booking) or onFailed() from the button handlers. Every call site checks
     * it for null, so passing null only silences the callbacks.
     */
    private AcceptDeclineServicesAlarmDialog.OnFinishConfirmAcceptDeclineAlarm onFinishConfirmAcceptDeclineAlarm;

    public AcceptDeclineServicesAlarmAdapter(ContractorDashBoardNew context, boolean forTodaysJob, List<Booking> bookings,
                                             AcceptDeclineServicesAlarmDialog.OnFinishConfirmAcceptDeclineAlarm onFinishConfirmAcceptDeclineAlarm) {
        this.contractorDashBoardNew = context;
        this.acceptDeclineBookings = bookings;
        this.onFinishConfirmAcceptDeclineAlarm = onFinishConfirmAcceptDeclineAlarm;
    }

    /**
     * Page count equals the number of bookings given to the constructor; an empty list gives a
     * pager with no pages.
     */
    @Override
    public int getCount() {
        return acceptDeclineBookings.size();
    }

    /**
     * instantiateItem returns the inflated row itself as the page key, so a view belongs to a key
     * only when they are the same object.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The key is the row view returned by instantiateItem. The cast therefore holds only while
        // the root of row_previous_day_job_alarm is a LinearLayout; any other root type throws
        // ClassCastException here.
        container.removeView((LinearLayout) object);
    }

    /**
     * Inflates one booking row, fills it from the booking at this position, attaches it to the
     * container and wires both action buttons. The row is returned as the page key. Views captured
     * by the click handlers stay tied to this row, so each handler updates only its own page.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, int position) {
        LayoutInflater inflater;
        // Prefers the dashboard activity's inflater. Without a dashboard, the most recent activity
        // stored in MainApplication supplies it.
        if (contractorDashBoardNew != null) {
            inflater = (LayoutInflater) contractorDashBoardNew
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        } else {
            inflater = (LayoutInflater) MainApplication.sLastActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        View viewLayout;
        if (inflater != null) {
            // The container is passed only for layout parameters, with attachToRoot false, because
            // the row is added once by container.addView below; attaching here as well would add
            // it twice.
            viewLayout = inflater.inflate(R.layout.row_previous_day_job_alarm, container, false);
        } else {
            // Fallback when no LayoutInflater service is returned. No root is passed, so the new
            // layout is attached only by addView below.
            viewLayout = View.inflate(MainApplication.sLastActivity, R.layout.row_previous_day_job_alarm, null);
        }

        // The position comes from the pager and lies between 0 and getCount() - 1. Changing the
        // list without notifyDataSetChanged could make this lookup go out of range.
        Booking booking = acceptDeclineBookings.get(position);
        LinearLayout cvBookingDetails = viewLayout.findViewById(R.id.row_dashboard_cvBookingDetails);

        final TextView tvStatus = viewLayout.findViewById(R.id.tv_status);
        TextView tvStartDate = viewLayout.findViewById(R.id.tv_start_date);
        TextView tvVisit = viewLayout.findViewById(R.id.tv_visit);
        TextView tvEndDate = viewLayout.findViewById(R.id.tv_end_date);
        TextView tvBookingNum = viewLayout.findViewById(R.id.tv_booking_num);
        TextView tvAddress = viewLayout.findViewById(R.id.tv_address);
        TextView tvDistance = viewLayout.findViewById(R.id.tv_distance);
        TextView tvPrice = viewLayout.findViewById(R.id.tv_price);
        final ViewGroup llPrice = viewLayout.findViewById(R.id.ll_price);

        TextView tv_attending = viewLayout.findViewById(R.id.tv_attending);
        TextView tvNotAttending = viewLayout.findViewById(R.id.tv_not_attending);
        final TextView tvBookingsAttending = viewLayout.findViewById(R.id.tv_bookings_attending);
        final TextView tvBookingsNotAttending = viewLayout.findViewById(R.id.tv_bookings_not_attending);
        View viewSide = viewLayout.findViewById(R.id.view_side);
        final ViewGroup ll_pb_attending = viewLayout.findViewById(R.id.ll_pb_attending);
        final ViewGroup ll_pb_not_attending = viewLayout.findViewById(R.id.ll_pb_not_attending);

        TextView tvServices = viewLayout.findViewById(R.id.tv_services);
        final TextView tvShowMore = viewLayout.findViewById(R.id.tv_show_more);
        final View rowSeparator = viewLayout.findViewById(R.id.row_bottom_bar_booking_list_vSeparator);
        final LinearLayout llSlideUp = viewLayout.findViewById(R.id.ll_slide_up);
        final TextView tvListService = viewLayout.findViewById(R.id.tv_list_service);
        TextView tvPriceSymbol = viewLayout.findViewById(R.id.tv_price_symbol);
        final ViewGroup llAddress = viewLayout.findViewById(R.id.ll_address);
        final ViewGroup llDistance = viewLayout.findViewById(R.id.ll_distance);
        final ViewGroup llPoints = viewLayout.findViewById(R.id.ll_points);
        // Snackbars shown by the button handlers anchor on this row view.
        final View finalViewLayout = viewLayout;
        // The currency symbol comes from Utils.setCurrency and sits beside the price text.
        tvPriceSymbol.setText(Utils.setCurrency());

        //set Padding for cardview
        setPadding(position, cvBookingDetails);

        //set Slide Up data
        setSlideUPDate(booking, tvListService);

        // The slide-up service list is filled just above but starts hidden on every new page.
        llSlideUp.setVisibility(View.GONE);

        tv_attending.setText(MainApplication.getContext()
                .getString(R.string.accept));
        tvNotAttending.setText(MainApplication.getContext()
                .getString(R.string.decline));
        // The raw status string drives the status label, the colour lookup below and the start/end
        // time check.
        String bookingStatus = booking.getStatus();

        //set address to TV
        Utils.setAddress(booking, llAddress, tvAddress, false);
        tvStatus.setText(Utils.capitalizeEachWord(bookingStatus));

        // Commercial customers, matched case-insensitively against the commercial string resource,
        // show their business name. Any other customer type shows "first last", and a booking
        // without a customer sets null text, which leaves the name view empty.
        if (booking.getCustomer() != null && booking.getCustomer().getCustomer_type() != null
                && booking.getCustomer().getCustomer_type().equalsIgnoreCase(MainApplication.getContext().getString(R.string.commercial))) {
            tvBookingNum.setText(booking.getCustomer().getBusiness_name());
        } else {
            tvBookingNum.setText(booking.getCustomer() != null ? booking.getCustomer().getFirst_name1() + " " + booking.getCustomer().getLast_name1() : null);

        }
        // Price shows only when a user is logged in and that user's
        // show_billing_info_for_fieldworker flag is set; otherwise the whole price group is
        // hidden.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
            llPrice.setVisibility(View.VISIBLE);
            tvPrice.setText(Utils.precision.format(booking.getQoute()));
        } else {
            llPrice.setVisibility(View.GONE);
        }

        try {
            // A null status, or one equal to the to-schedule status string (ignoring case), hides
            // both times and the points group. Any other status shows them, with the meridiem
            // lowercased: if the formatter yields "9:30 AM" the view shows "9:30 am". Any
            // exception here is printed, and the visibility already set stays as it is.
            if (booking.getStatus() == null || booking.getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.untranslatable_statustabs_to_schedule))) {
                tvStartDate.setVisibility(View.GONE);
                tvEndDate.setVisibility(View.GONE);
                llPoints.setVisibility(View.GONE);
            } else {
                tvStartDate.setVisibility(View.VISIBLE);
                tvEndDate.setVisibility(View.VISIBLE);
                llPoints.setVisibility(View.VISIBLE);
                tvStartDate.setText(Utils.getTimeFormat().format(booking.getBooking_start()).replace("AM", "am").replace("PM", "pm"));
                tvEndDate.setText(Utils.getTimeFormat().format(booking.getBooking_end()).replace("AM", "am").replace("PM", "pm"));
                // Utils.setSpan receives both time views after their text is set, so it styles the
                // final strings.
                Utils.setSpan(tvStartDate, tvEndDate);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only a virtual business type hides distance. A null type counts as not virtual and shows
        // the distance with Utils.getDistanceUnit appended to the formatted number.
        if (booking.getBusiness_type() != null &&
                booking.getBusiness_type() == Booking.BusinessType.virtual) {
            llDistance.setVisibility(View.GONE);
        } else {
            llDistance.setVisibility(View.VISIBLE);
            tvDistance.setText(Utils.precision.format(booking.getBooking_distance()) + Utils.getDistanceUnit());
        }


        tvVisit.setVisibility(View.GONE);
        try {
            // The status colour tints the side bar background, the status text and the show-more
            // text. If the lookup or tinting throws, the exception is printed and the layout's
            // default colours stay.
            int color = AllowedBookingStatus.getColorByStatus(bookingStatus);
            viewSide.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            tvStatus.setTextColor(color);
            tvShowMore.setTextColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // only the first service is shown in the row
        int temp = 1;
        String services = "";
        for (BookingService bookingService : booking.getBookingService()) {
            if (temp == 1) {
                services = services.concat(temp + ". " + bookingService.getService_name());
            }
            temp++;
        }

        if (booking.getBookingService() != null && booking.getBookingService().size() > 1) {
            tvShowMore.setVisibility(View.VISIBLE);
        } else {
            tvShowMore.setVisibility(View.GONE);
        }

        // A null lookup means no choice has been recorded for this booking, so both badges are
        // hidden. A stored true or false shows exactly one badge.
        Boolean isAttending = bookingServicesStatus.get(booking.getId());
        if (isAttending != null) {
            if (isAttending) {
                tvBookingsAttending.setVisibility(View.VISIBLE);
                tvBookingsNotAttending.setVisibility(View.GONE);
            } else {
                tvBookingsNotAttending.setVisibility(View.VISIBLE);
                tvBookingsAttending.setVisibility(View.GONE);
            }
        } else {
            tvBookingsNotAttending.setVisibility(View.GONE);
            tvBookingsAttending.setVisibility(View.GONE);
        }


        // Utils.WrappedContentStyle is applied after the text is set.
        tvServices.setText(services);
        //set wrapped content of TV
        Utils.WrappedContentStyle(tvServices);

        //GoTo Booking details
        setBookingAction(booking, viewLayout, tvShowMore, rowSeparator, llSlideUp);

        // The pager contract requires instantiateItem to add its page to the container; returning
        // the view without this leaves the page blank.
        container.addView(viewLayout);


        // Final alias of the decline button, so the anonymous handlers below can hide, show and
        // disable it.
        final TextView tv_not_attending;
        tv_not_attending = tvNotAttending;
        // Decline flow, which has three outcomes. On a server success or a local offline save,
        // both buttons end up disabled, the not-attending badge shows, the choice is stored as
        // false and the listener gets onSuccess. On failure, the decline button comes back and the
        // listener gets onFailed.
        tv_not_attending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // RequestWrapper.getAcceptBooking and the database saves run on this worker
                // thread. Every view change is posted back through runOnUiThread, because views
                // may only be touched on the main thread.
                new Thread(new Runnable() {
                    public void run() {
                        // Hides decline, shows its spinner and disables accept so the other choice
                        // cannot start while this one runs. The post is asynchronous, so the
                        // request below may begin before the spinner appears.
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        tv_not_attending.setVisibility(View.GONE);
                                        ll_pb_not_attending.setVisibility(View.VISIBLE);
                                        tv_attending.setEnabled(false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        // The connectivity flag is read once per tap and picks the server path or
                        // the local offline path.
                        if (MainApplication.isConnected) {
                            // One JSON object is sent per service assigned to the logged-in
                            // contractor. For example, if services belong to contractors 7 and 9
                            // and the user is 7, the array holds one entry with is_rejected 1 and
                            // is_accepted 0. If no service matches, an empty array is sent.
                            JSONArray jsonArray = new JSONArray();
                            for (BookingService bookingService : booking.getBookingService()) {
                                if (bookingService.getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                                    JSONObject cancelBookingObject = new JSONObject();
                                    try {
                                        cancelBookingObject.put("service_id", bookingService.getServiceID());
                                        cancelBookingObject.put("original_contractor_service_booking_id", bookingService.getId());
                                        cancelBookingObject.put("is_rejected", 1);
                                        cancelBookingObject.put("is_accepted", 0);
                                        jsonArray.put(cancelBookingObject);
                                    } catch (JSONException e) {
                                        // A failed put is recorded in Crashlytics and that service
                                        // is left out. The rest of the array is still sent.
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            }
                            AcceptStatusResponse acceptStatusResponse = RequestWrapper.getAcceptBooking(jsonArray, booking.getId());
                            // Success needs a non-null response whose authorised flag is true.
                            // Anything else goes to the final else branch, which re-enables
                            // accept.
                            if (acceptStatusResponse != null && acceptStatusResponse.getAuthrezed()) {
                                AcceptStatusResponse.ResultObject resultObject = acceptStatusResponse.getResultObject();
                                if (resultObject != null) {
                                    ArrayList<Booking> bookings = resultObject.getBookings();
                                    if (bookings != null && bookings.size() > 0) {
                                        // Returned bookings are saved only when the list is
                                        // non-empty; an empty or missing list leaves local data
                                        // untouched, and the row still shows success.
                                        Booking.saveBookings(bookings);
                                    }
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    tv_not_attending.setVisibility(View.VISIBLE);
                                                    ll_pb_not_attending.setVisibility(View.GONE);
                                                    tv_not_attending.setEnabled(false);
                                                    tv_attending.setEnabled(false);
                                                    tvBookingsAttending.setVisibility(View.GONE);
                                                    tvBookingsNotAttending.setVisibility(View.VISIBLE);
                                                    // The choice is stored before notifyDataSetChanged,
                                                    // so any page built afterwards for this booking
                                                    // reads false and shows the not-attending badge.
                                                    bookingServicesStatus.put(booking.getId(), false);
                                                    notifyDataSetChanged();
                                                    try {
                                                        // The snackbar has its own try block, so a failure
                                                        // to show it cannot skip the onSuccess call below.
                                                        Snackbar.make(finalViewLayout, MainApplication.getContext().getString(R.string.booking_decline), Snackbar.LENGTH_LONG).show();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                        onFinishConfirmAcceptDeclineAlarm.onSuccess(booking);
                                                    }
                                                } catch (Exception e) {
                                                    // Any other failure in the success block posts
                                                    // onFailed, a retry message and the restored decline
                                                    // button. Accept keeps the enabled state it had when
                                                    // the block failed.
                                                    if (MainApplication.sLastActivity != null) {
                                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                                    onFinishConfirmAcceptDeclineAlarm.onFailed();
                                                                }
                                                                MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.try_again_later));
                                                                tv_not_attending.setVisibility(View.VISIBLE);
                                                                ll_pb_not_attending.setVisibility(View.GONE);
                                                            }
                                                        });
                                                    }
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // Authorised response but no result object: the listener gets
                                    // onFailed and both buttons are re-enabled, so the user can
                                    // choose again.
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                        onFinishConfirmAcceptDeclineAlarm.onFailed();
                                                    }
                                                    tv_not_attending.setVisibility(View.VISIBLE);
                                                    ll_pb_not_attending.setVisibility(View.GONE);
                                                    tv_not_attending.setEnabled(true);
                                                    tv_attending.setEnabled(true);
                                                    tvBookingsAttending.setVisibility(View.GONE);
                                                    tvBookingsNotAttending.setVisibility(View.GONE);
                                                    MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.try_again_later));
                                                } catch (Exception e) {
                                                    if (MainApplication.sLastActivity != null) {
                                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                                    onFinishConfirmAcceptDeclineAlarm.onFailed();
                                                                }
                                                                MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.try_again_later));
                                                                tv_not_attending.setVisibility(View.VISIBLE);
                                                                ll_pb_not_attending.setVisibility(View.GONE);
                                                            }
                                                        });
                                                    }
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    // This runs on the worker thread right after the UI block is
                                    // queued, so it is not ordered with that block.
                                    MsgWrapper.MsgWrongFromServer();
                                }
                            } else {
                                // Null or unauthorised response: the listener gets onFailed and
                                // the decline button comes back. Accept is enabled again.
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                onFinishConfirmAcceptDeclineAlarm.onFailed();
                                            }
                                            MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.try_again_later));
                                            tv_not_attending.setVisibility(View.VISIBLE);
                                            ll_pb_not_attending.setVisibility(View.GONE);
                                            tv_attending.setEnabled(true);
                                        }
                                    });
                                }
                            }
                        } else {
                            // The server is not used here. Each service assigned to the logged-in
                            // contractor is marked rejected, not accepted and edited offline, then
                            // updated. The booking is then flagged unsynced by id.
                            try {
                                for (BookingService bookingService : booking.getBookingService()) {
                                    if (MainApplication.getLoginUser() != null && bookingService.getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                                        bookingService.setIs_rejected(true);
                                        bookingService.setIs_accepted(false);
                                        bookingService.setEdited_offline(true);
                                        bookingService.update();
                                    }
                                }
                                Booking.setIsSyncByBookingID(booking.getId(), false);
                            } catch (Exception e) {
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                onFinishConfirmAcceptDeclineAlarm.onFailed();
                                            }
                                            MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.try_again_later));
                                            tv_not_attending.setVisibility(View.VISIBLE);
                                            ll_pb_not_attending.setVisibility(View.GONE);
                                            tv_attending.setEnabled(true);
                                        }
                                    });
                                }
                                e.printStackTrace();
                                // Ending the run here keeps the offline success UI and dialog
                                // below from appearing after a failed save.
                                return;
                            }
                            // Runs only when the local save succeeded.
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            tv_not_attending.setVisibility(View.VISIBLE);
                                            ll_pb_not_attending.setVisibility(View.GONE);
                                            tv_not_attending.setEnabled(false);
                                            tv_attending.setEnabled(false);
                                            tvBookingsAttending.setVisibility(View.GONE);
                                            tvBookingsNotAttending.setVisibility(View.VISIBLE);
                                            bookingServicesStatus.put(booking.getId(), false);
                                            notifyDataSetChanged();
                                            try {
                                                Snackbar.make(finalViewLayout, MainApplication.getContext().getString(R.string.booking_decline), Snackbar.LENGTH_LONG).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                onFinishConfirmAcceptDeclineAlarm.onSuccess(booking);
                                            }
                                        } catch (Exception e) {
                                            if (MainApplication.sLastActivity != null) {
                                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                            onFinishConfirmAcceptDeclineAlarm.onFailed();
                                                        }
                                                        MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.try_again_later));
                                                        tv_not_attending.setVisibility(View.VISIBLE);
                                                        ll_pb_not_attending.setVisibility(View.GONE);
                                                    }
                                                });
                                            }
                                            e.printStackTrace();
                                        }
                                        // The offline dialog is built after the try block, on the
                                        // same UI pass. Pressing OK dismisses it and calls
                                        // onSuccess again, so on this path the listener receives
                                        // onSuccess once right away and again on OK.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);

                                        builder.setTitle(MainApplication.getContext().getString(R.string.Offline_mode_title));
                                        builder.setMessage(MainApplication.getContext().getString(R.string.Offline_mode));
                                        builder.setPositiveButton(MainApplication.getContext().getString(R.string.Ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                            onFinishConfirmAcceptDeclineAlarm.onSuccess(booking);
                                                        }
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                });
                            }
                        }

                    }

                }).start();
            }
        });

        // Accept flow, which mirrors decline. The payload flags are is_accepted 1 and is_rejected
        // 0, the stored choice is true and the attending badge shows. While a request runs, the
        // decline button is the one disabled.
        tv_attending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                new Thread(new Runnable() {
                    public void run() {
                        // Unlike the decline handler, a failure while showing the spinner here
                        // posts onFailed and restores the accept button.
                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        tv_attending.setVisibility(View.GONE);
                                        ll_pb_attending.setVisibility(View.VISIBLE);
                                        tv_not_attending.setEnabled(false);
                                    } catch (Exception e) {
                                        if (MainApplication.sLastActivity != null) {
                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                        onFinishConfirmAcceptDeclineAlarm.onFailed();
                                                    }
                                                    MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.try_again_later));
                                                    tv_attending.setVisibility(View.VISIBLE);
                                                    ll_pb_attending.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                        if (MainApplication.isConnected) {
                            JSONArray jsonArray = new JSONArray();
                            // Same filter as decline: only services whose contractor id equals the
                            // logged-in user's id are sent. A null login user is not checked on
                            // this online path.
                            for (BookingService bookingService : booking.getBookingService()) {
                                if (bookingService.getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                                    JSONObject acceptBookingObj = new JSONObject();
                                    try {
                                        acceptBookingObj.put("service_id", bookingService.getServiceID());
                                        acceptBookingObj.put("original_contractor_service_booking_id", bookingService.getId());
                                        acceptBookingObj.put("is_rejected", 0);
                                        acceptBookingObj.put("is_accepted", 1);
                                        jsonArray.put(acceptBookingObj);
                                    } catch (JSONException e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            }
                            AcceptStatusResponse acceptStatusResponse = RequestWrapper.getAcceptBooking(jsonArray, booking.getId());
                            // As in decline, accept needs a response that exists and is
                            // authorised.
                            if (acceptStatusResponse != null && acceptStatusResponse.getAuthrezed()) {
                                AcceptStatusResponse.ResultObject resultObject = acceptStatusResponse.getResultObject();
                                if (resultObject != null) {
                                    ArrayList<Booking> bookings = resultObject.getBookings();
                                    if (bookings != null && bookings.size() > 0) {
                                        // Returned bookings go through Booking.saveBookings before
                                        // the UI update is posted, so the database is written
                                        // first.
                                        Booking.saveBookings(bookings);
                                    }
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    tv_attending.setVisibility(View.VISIBLE);
                                                    ll_pb_attending.setVisibility(View.GONE);
                                                    tv_not_attending.setEnabled(false);
                                                    tv_attending.setEnabled(false);
                                                    tvBookingsAttending.setVisibility(View.VISIBLE);
                                                    tvBookingsNotAttending.setVisibility(View.GONE);
                                                    // Storing true lets a rebuilt page for this booking
                                                    // show the attending badge and hide not-attending.
                                                    bookingServicesStatus.put(booking.getId(), true);
                                                    notifyDataSetChanged();
                                                    try {
                                                        Snackbar.make(finalViewLayout, MainApplication.getContext().getString(R.string.booking_accepted), Snackbar.LENGTH_LONG).show();
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    // onSuccess runs after the badge, the map and the
                                                    // snackbar are updated, inside the same try block.
                                                    if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                        onFinishConfirmAcceptDeclineAlarm.onSuccess(booking);
                                                    }
                                                } catch (Exception e) {
                                                    if (MainApplication.sLastActivity != null) {
                                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                                    onFinishConfirmAcceptDeclineAlarm.onFailed();
                                                                }
                                                                MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.try_again_later));
                                                                tv_attending.setVisibility(View.VISIBLE);
                                                                ll_pb_attending.setVisibility(View.GONE);
                                                            }
                                                        });
                                                    }
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    // An authorised response without a result object calls
                                    // onFailed and re-enables both buttons with no badge, so
                                    // either choice can be made again.
                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                        onFinishConfirmAcceptDeclineAlarm.onFailed();
                                                    }
                                                    MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.try_again_later));
                                                    tv_attending.setVisibility(View.VISIBLE);
                                                    ll_pb_attending.setVisibility(View.GONE);
                                                    tv_not_attending.setEnabled(true);
                                                    tv_attending.setEnabled(true);
                                                    tvBookingsAttending.setVisibility(View.GONE);
                                                    tvBookingsNotAttending.setVisibility(View.GONE);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                    }
                                    // This runs on the worker thread after the UI block is queued,
                                    // as in the decline flow.
                                    MsgWrapper.MsgWrongFromServer();
                                }
                            } else {
                                // Null or unauthorised response: onFailed is called and the
                                // accept button comes back. Decline is enabled again.
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                onFinishConfirmAcceptDeclineAlarm.onFailed();
                                            }
                                            MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.try_again_later));
                                            tv_attending.setVisibility(View.VISIBLE);
                                            ll_pb_attending.setVisibility(View.GONE);
                                            // Only decline is re-enabled here. Accept becomes
                                            // visible again with the enabled state it had before
                                            // the tap.
                                            tv_not_attending.setEnabled(true);
                                        }
                                    });
                                }
                            }
                        } else {
                            try {
                                // Offline accept is stored per service for this contractor and the
                                // booking is marked unsynced. A save error reports failure and
                                // stops here.
                                for (BookingService bookingService : booking.getBookingService()) {
                                    if (MainApplication.getLoginUser() != null && bookingService.getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                                        bookingService.setIs_rejected(false);
                                        bookingService.setIs_accepted(true);
                                        bookingService.setEdited_offline(true);
                                        bookingService.update();
                                    }
                                }
                                // Clearing the sync flag by booking id marks this booking as
                                // changed locally, while the services above carry their own
                                // edited-offline flag.
                                Booking.setIsSyncByBookingID(booking.getId(), false);
                            } catch (Exception e) {
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                onFinishConfirmAcceptDeclineAlarm.onFailed();
                                            }
                                            MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.try_again_later));
                                            tv_attending.setVisibility(View.VISIBLE);
                                            ll_pb_attending.setVisibility(View.GONE);
                                            tv_not_attending.setEnabled(true);
                                        }
                                    });
                                }
                                e.printStackTrace();
                                // Returning skips the offline success UI and dialog when the local
                                // save throws.
                                return;
                            }
                            // Runs only after a successful local save. It shows the attending
                            // result, stores true and calls onSuccess, then shows the offline
                            // dialog.
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            tv_attending.setVisibility(View.VISIBLE);
                                            ll_pb_attending.setVisibility(View.GONE);
                                            tv_not_attending.setEnabled(false);
                                            tv_attending.setEnabled(false);
                                            tvBookingsAttending.setVisibility(View.VISIBLE);
                                            tvBookingsNotAttending.setVisibility(View.GONE);
                                            bookingServicesStatus.put(booking.getId(), true);
                                            notifyDataSetChanged();
                                            try {
                                                Snackbar.make(finalViewLayout, MainApplication.getContext().getString(R.string.booking_accepted), Snackbar.LENGTH_LONG).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                onFinishConfirmAcceptDeclineAlarm.onSuccess(booking);
                                            }
                                        } catch (Exception e) {
                                            if (MainApplication.sLastActivity != null) {
                                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        tv_attending.setVisibility(View.VISIBLE);
                                                        ll_pb_attending.setVisibility(View.GONE);
                                                        if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                            onFinishConfirmAcceptDeclineAlarm.onFailed();
                                                        }
                                                        MsgWrapper.showSnackBar(v, MainApplication.sLastActivity.getString(R.string.try_again_later));
                                                    }
                                                });
                                            }
                                            e.printStackTrace();
                                        }
                                        // As in decline, pressing OK dismisses the dialog and
                                        // calls onSuccess a second time on this path.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                                        builder.setTitle(MainApplication.getContext().getString(R.string.Offline_mode_title));
                                        builder.setMessage(MainApplication.getContext().getString(R.string.Offline_mode));
                                        builder.setPositiveButton(MainApplication.getContext().getString(R.string.Ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                        if (onFinishConfirmAcceptDeclineAlarm != null) {
                                                            onFinishConfirmAcceptDeclineAlarm.onSuccess(booking);
                                                        }
                                                    }
                                                });
                                        AlertDialog alert = builder.create();
                                        alert.show();
                                    }
                                });
                            }
                        }

                    }

                }).start();
            }
        });


        // The returned row is the page key that isViewFromObject compares and destroyItem removes.
        return viewLayout;
    }

    /**
     * @param selectedBookingDashboard booking detail
     * @param row                      Booking row
     * @param showMore                 show more text
     * @param separator                separator between booking list
     * @param slideUp                  layout for show list of services
     */
    private void setBookingAction(final Booking selectedBookingDashboard, View row, final TextView showMore, final View separator, final LinearLayout slideUp) {
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(v.getContext(), BookingDetailesActivityNew.class);
                intent.putExtra("bookingID", selectedBookingDashboard.getId());
                MainApplication.sLastActivity.startActivity(intent);
            }
        });
    }

    /**
     * @param startAmount start alpha
     */
    private void applyDim(float startAmount) {
        try {
            if (contractorDashBoardNew != null) {
                ViewGroup parent = (ViewGroup) contractorDashBoardNew.getWindow().getDecorView().getRootView();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Drawable dim = new ColorDrawable(Color.BLACK);
                    dim.setBounds(0, 0, parent.getWidth(), parent.getHeight());
                    dim.setAlpha((int) (255 * startAmount));
                    ViewGroupOverlay overlay = parent.getOverlay();
                    overlay.add(dim);
                } else {
                    WindowManager.LayoutParams lp = contractorDashBoardNew.getWindow().getAttributes();
                    lp.dimAmount = 0.3f;
                    contractorDashBoardNew.getWindow().setAttributes(lp);
                }
            } else {
                ViewGroup parent = (ViewGroup) MainApplication.sLastActivity.getWindow().getDecorView().getRootView();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    Drawable dim = new ColorDrawable(Color.BLACK);
                    dim.setBounds(0, 0, parent.getWidth(), parent.getHeight());
                    dim.setAlpha((int) (255 * startAmount));
                    ViewGroupOverlay overlay = parent.getOverlay();
                    overlay.add(dim);
                } else {
                    WindowManager.LayoutParams lp = MainApplication.sLastActivity.getWindow().getAttributes();
                    lp.dimAmount = 0.3f;
                    MainApplication.sLastActivity.getWindow().setAttributes(lp);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * clear dim
     */
    private void clearDim() {
        // Clear dim layer
        try {
            if (contractorDashBoardNew != null) {
                ViewGroup parent = (ViewGroup) contractorDashBoardNew.getWindow().getDecorView().getRootView();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    parent.getOverlay().clear();
                } else {
                    WindowManager.LayoutParams lp = contractorDashBoardNew.getWindow().getAttributes();
                    lp.dimAmount = 1f;
                    contractorDashBoardNew.getWindow().setAttributes(lp);
                }
            } else {
                ViewGroup parent = (ViewGroup) MainApplication.sLastActivity.getWindow().getDecorView().getRootView();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    parent.getOverlay().clear();
                } else {
                    WindowManager.LayoutParams lp = MainApplication.sLastActivity.getWindow().getAttributes();
                    lp.dimAmount = 1f;
                    MainApplication.sLastActivity.getWindow().setAttributes(lp);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param booking Booking
     * @return Service list
     */
    private String getServicesName(Booking booking) {
        int temp = 1;
        String services = "";
        for (BookingService bookingService : booking.getBookingService()) {
            if (temp == 1) {
                services = services.concat(temp + ". " + bookingService.getService_name());
            } else {
                services = services.concat("\n" + temp + ". " + bookingService.getService_name());
            }
            temp++;
        }
        return services;
    }

    /**
     * set booking service list
     *
     * @param booking     Booking
     * @param tvListView  TV where set service list
     */
    private void setSlideUPDate(Booking booking, TextView tvListView) {
        try {
            int temp = 1;
            String services = "";
            for (BookingService bookingService : booking.getBookingService()) {
                if (temp == 1) {
                    services = services.concat(temp + ". " + bookingService.getService_name());
                } else {
                    services = services.concat("\n" + temp + ". " + bookingService.getService_name());
                }
                temp++;
            }
            tvListView.setText(services);
            //set wrapped content of TV
            Utils.WrappedContentStyle(tvListView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * @param position Position of list
     */
    private void setPadding(int position, LinearLayout cvBookingDetails) {
        try {
            int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                    MainApplication.getContext().getResources().getDisplayMetrics());
            int paddingRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                    MainApplication.getContext().getResources().getDisplayMetrics());
            // With exactly two bookings, page 0 takes the first branch and page 1 matches the
            // last-position branch, so the middle branch is not used.
            if (acceptDeclineBookings.size() > 1) {
                if (position == 0) {
                    cvBookingDetails.setPadding(paddingRight, 0, paddingLeft, 0);
                } else if (position == acceptDeclineBookings.size() - 1) {
                    cvBookingDetails.setPadding(paddingLeft, 0, paddingRight, 0);
                } else {
                    cvBookingDetails.setPadding(paddingLeft, 0, paddingLeft, 0);
                }
            } else {
                cvBookingDetails.setPadding(paddingRight, 0, paddingRight, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
