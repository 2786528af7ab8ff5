/*
 * Builds the swipeable booking cards on the contractor dashboard. Each page is inflated from a
 * layout and filled from one BookingDashboard entry, then given click handlers for opening the
 * booking, accepting or declining it, and stepping through the day's visit: leave, arrive, start,
 * finish, running late or not attending. instantiateItemObject fills the static parts on the main
 * thread, then starts a worker thread that chooses which bottom action group to show and posts
 * those visibility changes through runOnUiThread. todayProcess, todayProcessFlagOff and
 * setOnMyWayOrRunningLate map a visit's scheduled job status and visited flag onto the buttons,
 * and the label left on the main action button later decides what a click on it does. Accept, undo
 * and decline send JSON service lists to the server when connected, and otherwise mark the
 * services as edited offline and the booking as unsynced.
 */
package au.jallemex.app.adapter;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroupOverlay;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.bookingDetails.StartJobBookingDetailsActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.api.respone.Location.LegsResponse;
import au.jallemex.app.api.respone.Location.LocationResponse;
import au.jallemex.app.api.respone.Location.RoutesResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceIdsWithClone;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.dialog.RejectedQuestionsDialog;
import au.jallemex.app.dialog.TodayProcessNotAttendingDialog;
import au.jallemex.app.dialog.UnableToStartJobDialog;
import au.jallemex.app.dialog.bookingdetailsdialogs.FinishJobStatusBookingDetailsDialog;
import au.jallemex.app.dialog.dashboard.ArrivingNowDialog;
import au.jallemex.app.dialog.dashboard.LeaveNowDialog;
import au.jallemex.app.dialog.dashboard.RunningLateDialog;
import au.jallemex.app.entities.WrappViewPager.ObjectAtPositionPagerAdapter;
import au.jallemex.app.entities.WrappViewPager.WrapContentViewPager;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.receiver.StartJobAlarmReceiver;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each page object handed to the pager is the inflated card view itself. Pages are therefore
 * matched and removed by view identity, and no separate holder object exists.
 */
public class BookingDashBoardNewPagerAdapter extends ObjectAtPositionPagerAdapter {

    /**
     * The list is kept by reference rather than copied, so getCount and every bind read whatever
     * it holds at that moment. Entries are read by pager position.
     */
    private List<BookingDashboard> bookingDashboardList;
    /**
     * The dashboard activity is used to inflate views, post work to the main thread, show dialog
     * fragments, start activities for a result, and refresh the selected date after a booking
     * changes.
     */
    private ContractorDashBoardNew mActivity;
    /**
     * The pager that hosts these cards. setOnMyWayOrRunningLate calls expandCollapse on it when it
     * switches a card into the on-my-way/running-late layout.
     */
    WrapContentViewPager vpBookingList;


    /**
     * Stores the activity, the pager and the shared list. No views are built here; each card is
     * built on demand in instantiateItemObject.
     */
    public BookingDashBoardNewPagerAdapter(ContractorDashBoardNew activity, WrapContentViewPager vpBookingList, List<BookingDashboard> bookingDashboardList) {
        this.mActivity = activity;
        this.bookingDashboardList = bookingDashboardList;
        this.vpBookingList = vpBookingList;
    }


    @Override
    public int getCount() {
        // The page count is the current size of the shared list, so an empty list gives a pager
        // with no pages.
        return bookingDashboardList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // A page matches its key object only when they are the same view, because
        // instantiateItemObject returns the card view as the key.
        return view.equals(object);
    }

    @Override
    public void destroyItemObject(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The cast means the root of new_booking_dashboard_view must stay a LinearLayout. If the
        // root type changes, removing a page will throw ClassCastException.
        container.removeView((LinearLayout) object);
    }

    @NonNull
    @Override
    public Object instantiateItemObject(@NonNull ViewGroup container, int position) {
        // Reads the entry for this position. The position must be within the list's current
        // bounds, or get throws.
        BookingDashboard selectedBookingDashboard = bookingDashboardList.get(position);

        // Inflating with the container as parent and attachToRoot false gives the root layout
        // params generated from the container. The view is then added explicitly just before
        // returning.
        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;

        if (inflater != null)
            rowView = inflater.inflate(R.layout.new_booking_dashboard_view, container, false);
        else {
            // Fallback when the activity returns no inflater: the application context and a null
            // parent are used, so the root's layout params are not generated from the container.
            rowView = View.inflate(MainApplication.getContext(), R.layout.new_booking_dashboard_view, null);
        }

        LinearLayout linearLayout = rowView.findViewById(R.id.row_dashboard_cvBookingDetails);

        TextView tvStatus = rowView.findViewById(R.id.tv_status);
        TextView tvStartDate = rowView.findViewById(R.id.tv_start_date);
        TextView tvVisit = rowView.findViewById(R.id.tv_visit);
        TextView tvEndDate = rowView.findViewById(R.id.tv_end_date);

        TextView tvBookingNum = rowView.findViewById(R.id.tv_booking_num);
        TextView tvAddress = rowView.findViewById(R.id.tv_address);
        TextView tvDistance = rowView.findViewById(R.id.tv_distance);
        ProgressBar pbDistance = rowView.findViewById(R.id.pb_distance);
        TextView tvPrice = rowView.findViewById(R.id.tv_price);
        final LinearLayout ll_accept_reject = rowView.findViewById(R.id.ll_accept_reject_new);
        TextView tvDecline = rowView.findViewById(R.id.ll_accept_reject_tv_decline);
        TextView tvAccept = rowView.findViewById(R.id.tv_accept);
        View viewSide = rowView.findViewById(R.id.view_side);
        final LinearLayout ll_accept = rowView.findViewById(R.id.ll_accept);
        TextView tvServices = rowView.findViewById(R.id.tv_services);
        LinearLayout llPbAccept = rowView.findViewById(R.id.ll_pb_accept);
        LinearLayout llPbDecline = rowView.findViewById(R.id.ll_pb_decline);
        final LinearLayout ll_today = rowView.findViewById(R.id.ll_today);
        TextView tv_on_my_way = rowView.findViewById(R.id.tv_on_my_way);
        TextView tv_unable_to_start = rowView.findViewById(R.id.tv_unable_to_start);
        TextView tv_no_longer_attending = rowView.findViewById(R.id.tv_no_longer_attending);
        LinearLayout ll_finish_job = rowView.findViewById(R.id.ll_finish_job);
        LinearLayout ll_ontheway_to_start_job = rowView.findViewById(R.id.ll_ontheway_to_start_job);
        Chronometer chm_count = rowView.findViewById(R.id.chm_count);
        TextView tvShowMore = rowView.findViewById(R.id.tv_show_more);
        final ProgressBar pb_rl_bottom = rowView.findViewById(R.id.pb_rl_bottom);
        View rowBottomSeparator = rowView.findViewById(R.id.row_bottom_bar_booking_list_vSeparator);
        final LinearLayout llSlideUp = rowView.findViewById(R.id.ll_slide_up);
        final LinearLayout ll_awaiting_approve = rowView.findViewById(R.id.ll_awaiting_approve);
        final TextView tvAwaitingApprove = rowView.findViewById(R.id.tv_awaiting_approve);
        final TextView tvListService = rowView.findViewById(R.id.tv_list_service);
        TextView tvPriceSymbol = rowView.findViewById(R.id.tv_price_symbol);
        final ViewGroup rowBottomLlPrice = rowView.findViewById(R.id.row_bottom_bar_booking_list_llPrice);

        final ViewGroup ll_accept_reject_from_assignment_method = rowView.findViewById(R.id.ll_accept_reject_from_assignment_method);
        final TextView tv_decline_from_assignment_method = rowView.findViewById(R.id.tv_decline_from_assignment_method);
        final TextView tv_accept_from_assignment_method = rowView.findViewById(R.id.tv_accept_from_assignment_method);

        final ViewGroup rl_part_of_day = rowView.findViewById(R.id.rl_part_of_day);
        final ViewGroup rl_points = rowView.findViewById(R.id.rl_points);
        final ViewGroup ll_distance = rowView.findViewById(R.id.ll_distance);


        // Puts the currency symbol from Utils.setCurrency beside the price; the price amount
        // itself is set further down.
        tvPriceSymbol.setText(Utils.setCurrency());

        // Sets side padding from the card's position in the list; setPadding below shows the exact
        // numbers.
        setPadding(position, linearLayout);
        // INVISIBLE rather than GONE keeps the slide-up area laid out. Its on-screen rectangle is
        // later the anchor point for the services popup opened by "show more".
        llSlideUp.setVisibility(View.INVISIBLE);

        // The raw status string drives the status label, the colour scheme and the reject/accept
        // popup colour.
        String status = selectedBookingDashboard.getBooking().getStatus();

        // Virtual bookings hide the distance block and show the virtual-meeting text instead of an
        // address. A null business type takes the physical-address branch.
        if (selectedBookingDashboard.getBooking().getBusiness_type() != null && selectedBookingDashboard.getBooking().getBusiness_type() == Booking.BusinessType.virtual) {
            ll_distance.setVisibility(View.GONE);
            tvAddress.setText(MainApplication.sLastActivity.getString(R.string.virtual_meeting));
        } else {
            ll_distance.setVisibility(View.VISIBLE);

            String address;
            // Utils.addressRulesDashboard decides whether the full street address may be shown.
            // When it returns false, only suburb, postcode and state are displayed.
            boolean addressRules = Utils.addressRulesDashboard(selectedBookingDashboard);
            if (addressRules) {
                // The unit or lot prefix is used only when it is non-null and not blank after
                // trimming, giving the form "unit, number street, suburb postcode state".
                if (selectedBookingDashboard.getBooking().getUnit_lot_number() != null && !selectedBookingDashboard.getBooking().getUnit_lot_number().trim().equalsIgnoreCase("")) {
                    address = selectedBookingDashboard.getBooking().getUnit_lot_number() + ", " +
                            selectedBookingDashboard.getBooking().getStreet_number() + " " + selectedBookingDashboard.getBooking().getStreet_address() + ", " + selectedBookingDashboard.getBooking().getSuburb() + " " +
                            selectedBookingDashboard.getBooking().getPostcode() + " " + selectedBookingDashboard.getBooking().getState();

                    // Both replaceFirst calls act only at the start of the string. The first
                    // removes a leading comma. The second removes one leading character that is
                    // directly followed by a comma.
                    address = address.replaceFirst("^,", "");
                    address = address.replaceFirst("^.,", "");
                } else {
                    address = selectedBookingDashboard.getBooking().getStreet_number() + " " + selectedBookingDashboard.getBooking().getStreet_address() + ", " + selectedBookingDashboard.getBooking().getSuburb() + " " +
                            selectedBookingDashboard.getBooking().getPostcode() + " " + selectedBookingDashboard.getBooking().getState();
                }
            } else {
                // Restricted form, for example "Suburb 2000 STATE", built from three booking
                // fields joined by single spaces.
                address = selectedBookingDashboard.getBooking().getSuburb() + " " + selectedBookingDashboard.getBooking().getPostcode() + " " + selectedBookingDashboard.getBooking().getState();
            }
            tvAddress.setText(address);

            // No distance text is produced when no user is logged in, and the distance view keeps
            // its inflated content.
            if (MainApplication.getLoginUser() != null) {
                // A route needs both ends. If either the user or the booking sits at exactly 0,0,
                // the stored distance and duration are shown instead of asking the directions
                // service.
                if (MainApplication.getLoginUser().getLon() == 0d && MainApplication.getLoginUser().getLat() == 0d) {
                    getDistanceDurationFromBooking(selectedBookingDashboard, tvDistance);
                } else if (selectedBookingDashboard.getBooking().getLon() == 0d && selectedBookingDashboard.getBooking().getLat() == 0d) {
                    getDistanceDurationFromBooking(selectedBookingDashboard, tvDistance);
                } else {
                    // At this point both coordinate pairs are non-zero. A positive distance
                    // already stored on the booking is reused, so the directions service is only
                    // called when no distance has been cached.
                    double booking_distance = selectedBookingDashboard.getBooking().getBooking_distance();

                    // Example: stored distance 0 and connected calls the directions request, whose
                    // result is written back to the booking; stored distance 0 and offline falls
                    // back to the stored values, which then show a zero distance and a 0-minute
                    // estimate.
                    if (booking_distance > 0)
                        getDistanceDurationFromBooking(selectedBookingDashboard, tvDistance);
                    else if (MainApplication.isConnected)
                        getDistanceAndDurationFromGoogle(selectedBookingDashboard, tvDistance, pbDistance);
                    else
                        getDistanceDurationFromBooking(selectedBookingDashboard, tvDistance);
                }
            }
        }


        // The status label shows the status string with each word capitalised by
        // Utils.capitalizeEachWord.
        tvStatus.setText(Utils.capitalizeEachWord(status));

        try {
            // A customer is treated as commercial when its type equals the localised commercial
            // string, ignoring case; the card then shows the business name, otherwise first and
            // last name. A null customer throws inside the try, which leaves the name view
            // unchanged.
            if (selectedBookingDashboard.getBooking().getCustomer() != null && selectedBookingDashboard.getBooking().getCustomer().getCustomer_type() != null && selectedBookingDashboard.getBooking().getCustomer().getCustomer_type().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.commercial)))
                tvBookingNum.setText(selectedBookingDashboard.getBooking().getCustomer().getBusiness_name());
            else
                tvBookingNum.setText((selectedBookingDashboard.getBooking().getCustomer().getFirst_name1() + " " + selectedBookingDashboard.getBooking().getCustomer().getLast_name1()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Price visibility follows the logged-in user's flags in order. Billing info shows the
        // full quote for non-free bookings; otherwise fieldworker share shows the contractor share
        // if it is non-zero; any other case hides the price.
        if (null != MainApplication.getLoginUser() && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {

            if (!selectedBookingDashboard.getBooking().getIs_free()) {
                rowBottomLlPrice.setVisibility(View.VISIBLE);
                tvPrice.setText(Utils.precision.format(selectedBookingDashboard.getBooking().getQoute()));
            } else {
                // INVISIBLE rather than GONE keeps the price row's space, so card heights stay the
                // same whether or not a price is shown.
                rowBottomLlPrice.setVisibility(View.INVISIBLE);
            }
        } else if (null != MainApplication.getLoginUser() && MainApplication.getLoginUser().isShow_fieldworker_share()) {
            if (!selectedBookingDashboard.getBooking().getIs_free()) {
                if (selectedBookingDashboard.getBooking().getmContractor_share() != 0) {
                    rowBottomLlPrice.setVisibility(View.VISIBLE);
                    // Example: with billing info off, share on, a non-free booking and a
                    // contractor share of 85, the price row shows 85 formatted by Utils.precision.
                    tvPrice.setText(Utils.precision.format(selectedBookingDashboard.getBooking().getmContractor_share()));
                } else {
                    rowBottomLlPrice.setVisibility(View.INVISIBLE);
                }
            } else {
                rowBottomLlPrice.setVisibility(View.INVISIBLE);
            }
        } else {
            // Also covers a missing logged-in user, since both flag checks above require a
            // non-null user.
            rowBottomLlPrice.setVisibility(View.INVISIBLE);
        }

        try {
            // Visibility is reset before formatting, so the time row and points are visible even
            // if formatting below fails and the catch swallows the error.
            tvStartDate.setVisibility(View.VISIBLE);
            tvEndDate.setVisibility(View.VISIBLE);
            rl_points.setVisibility(View.VISIBLE);
            rl_part_of_day.setVisibility(View.GONE);
            // Start and end times use Utils.getTimeFormat with the meridiem lowercased, for
            // example "9:30 AM" becomes "9:30 am". A null date throws and leaves the inflated
            // text.
            tvStartDate.setText(Utils.getTimeFormat().format(selectedBookingDashboard.getStart_date()).replace("AM", "am").replace("PM", "pm"));
            tvEndDate.setText(Utils.getTimeFormat().format(selectedBookingDashboard.getEnd_date()).replace("AM", "am").replace("PM", "pm"));
            Utils.setSpan(tvStartDate, tvEndDate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The visit counter is shown only for bookings with multiple-day entries; see setVisits.
        setVisits(selectedBookingDashboard, tvVisit);

        // Every accent on the card takes one colour derived from the status, so the same status
        // always gives the same look.
        setColors(tvStatus, tvVisit, tvDecline, tvAccept, viewSide, llPbAccept, llPbDecline, tv_on_my_way, ll_finish_job, tvAwaitingApprove, tvShowMore, status, tv_unable_to_start);


        // Click handlers are attached before the worker thread decides which buttons are visible,
        // so a button already has its action as soon as it appears.
        setBookingAction(selectedBookingDashboard, rowView, tvShowMore, rowBottomSeparator, llSlideUp, tvListService);

        // Shows the single highlighted service name on the card and toggles "show more" when there
        // is more than one service.
        setServicesName(tvServices, tvShowMore, selectedBookingDashboard);

        setAcceptAction(selectedBookingDashboard.getBooking(), tvAccept, ll_accept_reject, ll_accept, llPbAccept, ll_today, tv_on_my_way, chm_count, ll_finish_job, ll_awaiting_approve, selectedBookingDashboard, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);

        setRejectAction(selectedBookingDashboard.getBooking(), tvDecline, ll_accept_reject, ll_accept, llPbDecline, tvAccept, llPbAccept);

        // Wires the today buttons. Their click behaviour depends on the label text, which the
        // today-process methods set later.
        setTodayAction(selectedBookingDashboard, tv_on_my_way, ll_finish_job, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);


        // The bottom spinner stays visible until the worker thread finishes choosing a button
        // group. Each branch below posts a runnable that hides it.
        pb_rl_bottom.setVisibility(View.VISIBLE);

        Runnable runnable;
        Thread thread;

        // The branch checks call helpers such as BookingMultipleDays.getAcceptAndReject and
        // BookingService.checkBookingHasMoreThanOneUser on this worker thread. Visibility changes
        // are posted back to the main thread.
        thread = new Thread(runnable = new Runnable() {
            @Override
            public void run() {
                // Both dates go through Utils.sdfDate and are compared as strings, so "today"
                // means the two dates print identically under that format.
                String todayDate = Utils.sdfDate.format(new Date());
                String startDate = Utils.sdfDate.format(selectedBookingDashboard.getStart_date());
                // First branch: the visit belongs to the logged-in contractor, starts today, and
                // its scheduled job status is 2, 3 or 4. A null multiple-days entry or a null user
                // skips this branch.
                if (MainApplication.getLoginUser() != null && selectedBookingDashboard.getBookingMultipleDays() != null && MainApplication.getLoginUser().getUser_id() == selectedBookingDashboard.getBookingMultipleDays().getContractor_id()
                        && todayDate.equalsIgnoreCase(startDate) && selectedBookingDashboard.getBookingMultipleDays().getScheduled_visit_job_status() >= 2
                        && selectedBookingDashboard.getBookingMultipleDays().getScheduled_visit_job_status() < 5 && !(selectedBookingDashboard.getBookingMultipleDays().getScheduled_visit_job_status() == 8 && selectedBookingDashboard.getBookingMultipleDays().getIs_visited() == 4)) {

                    // When the booking's status cannot run the today process, and it is not a
                    // completed booking shared by more than one user, only the accepted row is
                    // shown instead of the today buttons.
                    if (!BookingStatus.canRunTodayProcess(selectedBookingDashboard.getBooking().getStatus()) && !(selectedBookingDashboard.getBooking().getStatus().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.booking_stauts_captial_letters_completed)) && BookingService.checkBookingHasMoreThanOneUser(selectedBookingDashboard.getBooking().getId()))) {

                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ll_today.setVisibility(View.GONE);
                                    ll_awaiting_approve.setVisibility(View.GONE);
                                    ll_accept_reject.setVisibility(View.GONE);
                                    ll_ontheway_to_start_job.setVisibility(View.GONE);
                                    tv_unable_to_start.setVisibility(View.GONE);
                                    tv_on_my_way.setVisibility(View.GONE);
                                    ll_finish_job.setVisibility(View.GONE);
                                    ll_accept.setVisibility(View.VISIBLE);
                                }
                            });
                        }

                    } else {
                        // todayProcess is called from this worker thread. It posts all of its own
                        // view changes, so the call is not wrapped in runOnUiThread.
                        todayProcess(ll_accept_reject, ll_accept, ll_today, tv_on_my_way, chm_count, ll_finish_job, ll_awaiting_approve, selectedBookingDashboard, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                    }

                    // The spinner is hidden after todayProcess returns. todayProcess's own posts
                    // are queued before this one, so they run before the spinner disappears.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pb_rl_bottom.setVisibility(View.GONE);
                            }
                        });
                    }
                } else if (selectedBookingDashboard.getBooking().isJob_request() && selectedBookingDashboard.getContractor_id() != MainApplication.getLoginUser().getUser_id()) {

                    // Job request assigned to a different contractor: only the assignment-method
                    // accept/decline pair is shown, and every other group is hidden.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_accept_reject_from_assignment_method.setVisibility(View.VISIBLE);
                                ll_accept_reject.setVisibility(View.GONE);
                                ll_today.setVisibility(View.GONE);
                                ll_ontheway_to_start_job.setVisibility(View.GONE);
                                tv_unable_to_start.setVisibility(View.GONE);
                                tv_on_my_way.setVisibility(View.GONE);
                                ll_finish_job.setVisibility(View.GONE);
                                ll_awaiting_approve.setVisibility(View.GONE);
                                ll_accept.setVisibility(View.GONE);
                                pb_rl_bottom.setVisibility(View.GONE);
                            }
                        });
                    }

                    // Listeners are set from the worker thread. Both buttons only open the booking
                    // details, where the actual choice is made.
                    acceptAndDeclineAssignmentMethodAction(tv_accept_from_assignment_method, tv_decline_from_assignment_method, selectedBookingDashboard);

                } else if (BookingMultipleDays.getAcceptAndReject(selectedBookingDashboard.getBooking().getId())) {

                    // When getAcceptAndReject returns true, a booking with pending changes shows
                    // the awaiting-approval banner inside the today area instead of accept/reject.
                    if (selectedBookingDashboard.getBooking().getIs_change()) {

                        // Posted through the adapter's activity rather than
                        // MainApplication.sLastActivity, so it is not skipped when sLastActivity
                        // is null.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_today.setVisibility(View.VISIBLE);
                                ll_awaiting_approve.setVisibility(View.VISIBLE);
                                ll_accept.setVisibility(View.GONE);
                                ll_accept_reject.setVisibility(View.GONE);
                                ll_ontheway_to_start_job.setVisibility(View.GONE);
                                tv_unable_to_start.setVisibility(View.GONE);
                                tv_on_my_way.setVisibility(View.GONE);
                                ll_finish_job.setVisibility(View.GONE);
                                pb_rl_bottom.setVisibility(View.GONE);
                            }
                        });

                    } else {

                        if (MainApplication.sLastActivity != null) {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Shows the accept/reject row and hides the accepted and today
                                    // groups; see CheckUnknownProcess.
                                    CheckUnknownProcess(ll_accept_reject, ll_accept, ll_today);
                                    pb_rl_bottom.setVisibility(View.GONE);
                                }
                            });
                        }

                    }

                } else if (null != MainApplication.getLoginUser() && selectedBookingDashboard.getBookingMultipleDays() != null &&
                        MainApplication.getLoginUser().getUser_id() == selectedBookingDashboard.getBookingMultipleDays().getContractor_id()
                        && todayDate.equalsIgnoreCase(startDate) && BookingStatus.canRunTodayProcess(selectedBookingDashboard.getBooking().getStatus())) {

                    // Today's visit for the logged-in contractor whose booking status can run the
                    // today process, but whose job status fell outside the first branch's 2 to 4
                    // range.
                    todayProcess(ll_accept_reject, ll_accept, ll_today, tv_on_my_way, chm_count, ll_finish_job, ll_awaiting_approve, selectedBookingDashboard, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);

                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pb_rl_bottom.setVisibility(View.GONE);
                            }
                        });
                    }

                } else if (null != MainApplication.getLoginUser() && selectedBookingDashboard.getBookingMultipleDays() != null &&
                        MainApplication.getLoginUser().getUser_id() == selectedBookingDashboard.getBookingMultipleDays().getContractor_id() && selectedBookingDashboard.getBooking().getIs_change()) {

                    // The contractor's own visit, not handled by the today branches, with pending
                    // changes: shows the awaiting-approval banner.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_today.setVisibility(View.VISIBLE);
                                ll_awaiting_approve.setVisibility(View.VISIBLE);
                                ll_accept.setVisibility(View.GONE);
                                ll_accept_reject.setVisibility(View.GONE);
                                ll_ontheway_to_start_job.setVisibility(View.GONE);
                                tv_unable_to_start.setVisibility(View.GONE);
                                tv_on_my_way.setVisibility(View.GONE);
                                ll_finish_job.setVisibility(View.GONE);
                                pb_rl_bottom.setVisibility(View.GONE);
                            }
                        });
                    }

                } else {
                    // Fallback for any other case: only the accepted row is shown and the today
                    // and accept/reject groups are hidden.
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_today.setVisibility(View.GONE);
                                ll_accept.setVisibility(View.VISIBLE);
                                ll_accept_reject.setVisibility(View.GONE);
                                pb_rl_bottom.setVisibility(View.GONE);
                            }
                        });
                    }
                }
            }
        });

        // The thread starts before the view is added, so its posted changes arrive after the page
        // is already on screen with the inflated default visibility and the spinner.
        thread.start();


        // The same view that was added is returned as the page's key object, which
        // isViewFromObject and destroyItemObject rely on.
        container.addView(rowView);
        return rowView;
    }

    /**
     * Both assignment-method buttons open the booking details screen, where the accept or decline
     * decision is made.
     */
    private void acceptAndDeclineAssignmentMethodAction(TextView tv_accept_from_assignment_method, TextView tv_decline_from_assignment_method, BookingDashboard selectedBookingDashboard) {
        tv_accept_from_assignment_method.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToBookingDetails(v, selectedBookingDashboard);
            }
        });

        tv_decline_from_assignment_method.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToBookingDetails(v, selectedBookingDashboard);
            }
        });
    }

    /**
     * Opens the details screen with the booking id under the "bookingID" extra. It is started from
     * MainApplication.sLastActivity, while the clicked view only supplies the intent's context.
     */
    private void goToBookingDetails(View v, BookingDashboard selectedBookingDashboard) {
        Intent intent = new Intent(v.getContext(), BookingDetailesActivityNew.class);
        intent.putExtra("bookingID", selectedBookingDashboard.getBooking().getId());
        MainApplication.sLastActivity.startActivity(intent);
    }

    /**
     * Gives middle cards wide padding on both sides and outer cards narrow padding on their outer
     * edge. A single card gets narrow padding on both sides.
     */
    private void setPadding(int position, LinearLayout linearLayout) {

        // applyDimension turns dp into pixels with the screen density. At density 2.0, 32dp
        // becomes 64px and 5dp becomes 10px.
        int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, MainApplication.getContext().getResources().getDisplayMetrics());
        int paddingRightPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, MainApplication.getContext().getResources().getDisplayMetrics());


        // Example at density 2.0 with three cards: position 0 gets left 10 and right 64, position
        // 2 gets left 64 and right 10, and position 1 gets 64 on both sides. One card alone gets
        // 10 on both sides.
        if (bookingDashboardList.size() > 1) {
            if (position == 0) {
                linearLayout.setPadding(paddingRightPx, 0, paddingPx, 0);
            } else if (position == bookingDashboardList.size() - 1) {
                linearLayout.setPadding(paddingPx, 0, paddingRightPx, 0);
            } else {
                linearLayout.setPadding(paddingPx, 0, paddingPx, 0);
            }
        } else {
            linearLayout.setPadding(paddingRightPx, 0, paddingRightPx, 0);
        }
    }

    /**
     * Shows the visit counter, built by Utils.getCountVisit and rendered as HTML, only when the
     * booking has at least one multiple-day entry. Otherwise the view is removed from layout.
     */
    private void setVisits(BookingDashboard selectedBookingDashboard, TextView tvVisit) {
        int countVisit = selectedBookingDashboard.getCountVisit();
        if (selectedBookingDashboard.getBooking().getBookingMultipleDays().size() > 0) {

            tvVisit.setText(Utils.fromHtml(Utils.getCountVisit(countVisit)));
            tvVisit.setVisibility(View.VISIBLE);
        } else {
            tvVisit.setVisibility(View.GONE);
        }
    }

    /**
     * Applies one status colour to every accent on the card. Any failure, such as a view with no
     * background, is caught and leaves the remaining accents uncoloured.
     */
    private void setColors(TextView tvStatus, TextView tvVisit, TextView tvDecline, TextView tvAccept, View viewSide,
                           LinearLayout llPbAccept, LinearLayout llPbDecline, TextView tv_on_my_way, LinearLayout ll_finish_job, TextView tvAwaitingApprove, TextView tvShowMore, String status, TextView tv_unable_to_start) {

        // The colour comes only from AllowedBookingStatus.getColorByStatus for the raw status
        // string.
        int color = AllowedBookingStatus.getColorByStatus(status);

        try {
            tvShowMore.setTextColor(color);
            tvStatus.setTextColor(color);
            tvDecline.setTextColor(color);
            tvAwaitingApprove.setTextColor(color);

            // SRC_ATOP paints the colour only where the existing background has pixels, so the
            // shape and rounded corners of the drawable are kept while its colour changes.
            viewSide.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            tvAccept.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            // The decline button and its progress container get a coloured border rather than a
            // fill, which sets them apart from the filled accept button.
            Utils.setBorderColor(tvDecline, color);
            Utils.setBorderColor(llPbDecline, color);

            // Each view gets its own StateListDrawable from Utils.setBackgroundColor, since one
            // Drawable instance carries a single state and bounds and cannot serve several views
            // at once.
            StateListDrawable drawable = Utils.setBackgroundColor(color);

            tvVisit.setBackground(drawable);
            llPbAccept.setBackground(Utils.setBackgroundColor(color));
            tv_on_my_way.setBackground(Utils.setBackgroundColor(color));
            tv_unable_to_start.setBackground(Utils.setBackgroundColor(color));
            ll_finish_job.setBackground(Utils.setBackgroundColor(color));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the "distance / time" text from values stored on the booking. It can run on a worker
     * thread, when called as a fallback from the directions request, so the text is posted to the
     * main thread.
     */
    private void getDistanceDurationFromBooking(BookingDashboard selectedBookingDashboard, TextView txtAway) {
        try {
            final double booking_distance = selectedBookingDashboard.getBooking().getBooking_distance();

            // The distance uses Utils.precision plus the unit from Utils.getDistanceUnit. A zero
            // stored distance still prints as zero.
            final String AwayString = Utils.precision.format(booking_distance) + Utils.getDistanceUnit();


            int suburbTime;
            // A stored duration in seconds is turned into whole minutes, rounding up: 1830 seconds
            // gives 30.5, shown as 31 minutes.
            if (selectedBookingDashboard.getBooking().getBooking_duration() > 0) {
                suburbTime = (int) Math.ceil(selectedBookingDashboard.getBooking().getBooking_duration() / 60.0);
            } else {
                // Without a duration, minutes are estimated at 50 distance units per hour: 25
                // gives 30 minutes, and 12 gives 14.4, shown as 15.
                suburbTime = (int) Math.ceil((booking_distance / 50) * 60);
            }

            String timeString;
            // Example for 60 minutes or more: 135 minutes gives h 2 and m 15, so the text is "2",
            // the hours string, "15" and the minute string. 120 minutes gives "2 " plus the hours
            // string plus a space.
            if (suburbTime >= 60) {

                int h = suburbTime / 60;
                int m = suburbTime % 60;

                if (m != 0)
                    timeString = h + MainApplication.sLastActivity.getString(R.string.hours) + m + MainApplication.sLastActivity.getString(R.string.minute);
                else
                    timeString = h + " " + MainApplication.sLastActivity.getString(R.string.hours) + " ";

            } else {
                timeString = suburbTime + MainApplication.sLastActivity.getString(R.string.minute);
            }

            final String AwayTime = timeString;

            // Text is set only on the main thread. A null view is skipped, since this method can
            // be reached from the directions callback after the card is gone.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (txtAway != null) {
                        String away = AwayString + " / " + AwayTime;
                        txtAway.setText(away);
                    }
                }
            });

        } catch (Exception e) {
            // Failures, such as a missing activity for string lookup, are reported to Crashlytics
            // and leave the distance text unchanged.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Tapping the card opens the booking details, and "show more" opens a popup listing every
     * service with the visit's services in bold.
     */
    private void setBookingAction(BookingDashboard selectedBookingDashboard, View rowView, TextView tvShowMore, View bottom_vSeparator, LinearLayout ll_slide_up, TextView tv_list_service) {
        // Uses the same "bookingID" extra as goToBookingDetails, so the details screen receives
        // the same key from both paths.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), BookingDetailesActivityNew.class);
                intent.putExtra("bookingID", selectedBookingDashboard.getBooking().getId());
                MainApplication.sLastActivity.startActivity(intent);
            }
        });

        tvShowMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fills the card's hidden list view with the full numbered list before the popup
                // is built.
                setServicesName(tv_list_service, selectedBookingDashboard);

                // Posted so that it runs after the current layout pass; the separator's measured
                // width, used as the popup width, is not set until layout has run.
                ll_slide_up.post(new Runnable() {
                    @Override
                    public void run() {
                        ll_slide_up.setVisibility(View.INVISIBLE);

                        // The popup is as wide as the bottom separator and as tall as its content
                        // needs.
                        int width = bottom_vSeparator.getMeasuredWidth();
                        int height = LinearLayout.LayoutParams.WRAP_CONTENT;

                        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                        View layout;
                        if (inflater != null)
                            layout = inflater.inflate(R.layout.row_popup_booking_service, null, false);
                        else {
                            layout = View.inflate(MainApplication.getContext(), R.layout.row_popup_booking_service, null);
                        }

                        // The slide-up animation is attached to the popup content before it is
                        // shown, so the content animates in.
                        Animation in = AnimationUtils.loadAnimation(mActivity, R.anim.slide_up_dialog);
                        layout.setAnimation(in);
                        TextView tvShowLess = layout.findViewById(R.id.tv_show_less);

                        TextView tvServicesPopup = layout.findViewById(R.id.tv_services);


                        try {
                            // "Show less" takes the colour of the upper-cased status. A null
                            // status throws here and the default text colour is kept.
                            tvShowLess.setTextColor(AllowedBookingStatus.getColorByStatus(selectedBookingDashboard.getBooking().getStatus().toUpperCase()));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        SpannableStringBuilder mSSBTerms = new SpannableStringBuilder();

                        // Numbering starts at 1, and a newline goes before every entry after the
                        // first, so the list has no trailing newline.
                        int count = 1;

                        for (BookingService bookingService : selectedBookingDashboard.getBooking().getBookingService()) {
                            String toAppend;
                            if (count == 1) {
                                toAppend = count + ". " + bookingService.getService_name();
                            } else {
                                toAppend = "\n" + count + ". " + bookingService.getService_name();
                            }

                            SpannableString mSSTerms = new SpannableString(toAppend);

                            // A visit with no multiple-days entry or no clone list gives an empty
                            // list, which leaves every service in normal weight.
                            List<BookingServiceIdsWithClone> clonedServiceIds = (selectedBookingDashboard.getBookingMultipleDays() != null && selectedBookingDashboard.getBookingMultipleDays().getBookingServiceIdsWithClones() != null)
                                    ? new ArrayList<BookingServiceIdsWithClone>(selectedBookingDashboard.getBookingMultipleDays().getBookingServiceIdsWithClones()) : new ArrayList<BookingServiceIdsWithClone>();

                            if (!clonedServiceIds.isEmpty()) {
                                for (int i = 0; i < clonedServiceIds.size(); i++) {
                                    // A service is bold only when both its service id and its
                                    // clone number match one entry; the first match ends the
                                    // search.
                                    if (bookingService.getServiceID() == clonedServiceIds.get(i).getService_id() && bookingService.getClone() == clonedServiceIds.get(i).getClone()) {
                                        mSSTerms.setSpan(new StyleSpan(Typeface.BOLD), 0, toAppend.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                    }

                                }
                            }

                            mSSBTerms.append(mSSTerms);
                            count++;
                        }

                        tvServicesPopup.setText(mSSBTerms, TextView.BufferType.SPANNABLE);
                        // The popup is created on the activity, with focus enabled so it receives
                        // key and touch events while open.
                        PopupWindow popUp = new PopupWindow(mActivity);

                        popUp.setContentView(layout);
                        popUp.setWidth(width);
                        popUp.setHeight(height);
                        popUp.setFocusable(true);

                        // Gives the popup a non-null, empty background drawable before it is
                        // shown.
                        popUp.setBackgroundDrawable(new BitmapDrawable());

                        // The window is dimmed to 30% black before the popup appears. The dismiss
                        // listener below removes the dim, whichever way the popup closes.
                        applyDim(0.3f);

                        // The popup's top-left corner is placed at the slide-up area's on-screen
                        // rectangle. If Utils.locateView returns null, the popup is not shown.
                        Rect location = Utils.locateView(ll_slide_up);

                        if (location != null)
                            popUp.showAtLocation(layout, Gravity.TOP | Gravity.START, location.left, location.top);

                        tvShowLess.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Clicking "show less" slides the content down by its full height
                                // over 500 ms. fillAfter keeps it there until dismiss runs at the
                                // end of the animation.
                                TranslateAnimation animate = new TranslateAnimation(0, 0, 0, layout.getHeight());
                                animate.setDuration(500);
                                animate.setFillAfter(true);
                                popUp.getContentView().startAnimation(animate);
                                animate.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        popUp.dismiss();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });

                            }
                        });

                        // Dismissal from any cause, whether the animation end or a touch that
                        // closes the focused popup, ends here and removes the dim.
                        popUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                clearDim();
                            }
                        });

                    }

                });
            }
        });
    }

    /**
     * Darkens the whole activity window by the given fraction, between 0 and 1, while a popup is
     * open.
     */
    private void applyDim(@FloatRange(from = 0.0, to = 1.0) float dimAount) {
        ViewGroup topView = (ViewGroup) mActivity.getWindow().getDecorView().getRootView();

        // From API 18, a black drawable is laid over the decor root through its ViewGroupOverlay.
        // Older devices use the window's dimAmount attribute instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Drawable dim = new ColorDrawable(Color.BLACK);
            dim.setBounds(0, 0, topView.getWidth(), topView.getHeight());
            // Alpha is the fraction of 255, cut to an int: 0.3 gives 76.5, so 76.
            dim.setAlpha((int) (255 * dimAount));

            ViewGroupOverlay overlay = topView.getOverlay();
            overlay.add(dim);
        } else {
            // On older devices the window's dimAmount is set to 0.3 whatever dimAount is passed.
            WindowManager.LayoutParams winParams = this.mActivity.getWindow().getAttributes();
            winParams.dimAmount = 0.3f;
            this.mActivity.getWindow().setAttributes(winParams);
        }
    }

    /**
     * Undoes applyDim using the same API-level split, so the two methods must check the same
     * version.
     */
    private void clearDim() {
        ViewGroup topView = (ViewGroup) mActivity.getWindow().getDecorView().getRootView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ViewGroupOverlay overlay = topView.getOverlay();
            // clear() removes every drawable that was added to the root overlay, not only the dim
            // added by applyDim.
            overlay.clear();
        } else {
            WindowManager.LayoutParams winParams = this.mActivity.getWindow().getAttributes();
            // On older devices dimAmount is set back to 1.
            winParams.dimAmount = 1f;
            this.mActivity.getWindow().setAttributes(winParams);
        }
    }

    /**
     * Requests the car route from the user's position to the booking on a worker thread. It shows
     * the route's own distance and duration text, or falls back to the stored values.
     */
    private void getDistanceAndDurationFromGoogle(final BookingDashboard selectedBookingDashboard, final TextView txtAway, final ProgressBar progressBar) {

        // The spinner replaces the distance text while the request runs, and the text comes back
        // once a response or null arrives.
        progressBar.setVisibility(View.VISIBLE);
        txtAway.setVisibility(View.GONE);

        new Thread(new Runnable() {
            @Override
            public void run() {

                if (MainApplication.getLoginUser() != null) {
                    // The user's and booking's latitude and longitude are sent in car mode. This
                    // call blocks the worker thread until it returns.
                    final LocationResponse locationResponse = RequestWrapper.getDistanceAndDurationFromGoogle(
                            MainApplication.getLoginUser().getLat(),
                            MainApplication.getLoginUser().getLon(),
                            selectedBookingDashboard.getBooking().getLat(),
                            selectedBookingDashboard.getBooking().getLon(), BookingAttendancee.CAR_MODE_STRING);


                    // The spinner is hidden whether or not the response holds a usable route.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(View.GONE);
                            txtAway.setVisibility(View.VISIBLE);
                        }
                    });

                    if (locationResponse != null && locationResponse.getRoutes() != null) {
                        if (!locationResponse.getRoutes().isEmpty()) {
                            // Only the first leg of the first route is used.
                            List<LegsResponse> legsResponses = ((RoutesResponse) locationResponse.getRoutes().get(0)).getLegs();
                            if (legsResponses != null && !legsResponses.isEmpty()) {
                                final LegsResponse legs = legsResponses.get(0);

                                // The leg distance value is in metres, so dividing by 1000 gives
                                // kilometres; 12345 m becomes 12.345 before going through
                                // Utils.convertKmToMiles.
                                selectedBookingDashboard.getBooking().setBooking_distance(Utils.convertKmToMiles(legs.getDistance().getValue() / 1000.0));
                                // The in-memory booking now has a positive distance, so rebinding
                                // this same entry takes the stored-distance path instead of
                                // calling the service again. updateStartJob is then called on the
                                // booking.
                                selectedBookingDashboard.getBooking().updateStartJob();

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Shows the service's own formatted strings, for
                                            // example "12.3 km / 18 mins", joined by a slash,
                                            // rather than values computed here.
                                            String distance = legs.getDistance().getText() + " / " + legs.getDuration().getText();
                                            txtAway.setText(distance);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                // With no legs, no routes or no response at all, each path falls
                                // back to the stored distance and duration.
                                getDistanceDurationFromBooking(selectedBookingDashboard, txtAway);
                            }
                        } else {
                            getDistanceDurationFromBooking(selectedBookingDashboard, txtAway);
                        }
                    } else {
                        getDistanceDurationFromBooking(selectedBookingDashboard, txtAway);
                    }

                }
            }
        }).start();
    }

    /**
     * Fills a view with the full numbered service list, in the same format as the popup. Nothing
     * is written when the booking's service list is null.
     */
    private void setServicesName(TextView tvServices, BookingDashboard selectedBookingDashboard) {

        if (selectedBookingDashboard.getBooking().getBookingService() != null) {

            SpannableStringBuilder mSSBTerms = new SpannableStringBuilder();
            int count = 1;

            for (BookingService bookingService : selectedBookingDashboard.getBooking().getBookingService()) {

                String toAppend;
                if (count == 1) {
                    toAppend = count + ". " + bookingService.getService_name();
                } else {
                    toAppend = "\n" + count + ". " + bookingService.getService_name();
                }

                SpannableString mSSTerms = new SpannableString(toAppend);

                // Bold marking is checked only when the visit has a clone list. The list is copied
                // before it is walked.
                if (selectedBookingDashboard.getBookingMultipleDays() != null && selectedBookingDashboard.getBookingMultipleDays().getBookingServiceIdsWithClones() != null) {

                    List<BookingServiceIdsWithClone> clonedServiceIds = new ArrayList<>(selectedBookingDashboard.getBookingMultipleDays().getBookingServiceIdsWithClones());

                    if (!clonedServiceIds.isEmpty()) {
                        for (int i = 0; i < clonedServiceIds.size(); i++) {
                            // Both the service id and the clone number must match for an entry to
                            // be bold, and one match is enough.
                            if (bookingService.getServiceID() == clonedServiceIds.get(i).getService_id() && bookingService.getClone() == clonedServiceIds.get(i).getClone()) {
                                mSSTerms.setSpan(new StyleSpan(Typeface.BOLD), 0, toAppend.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                break;
                            }
                        }
                    }
                }

                mSSBTerms.append(mSSTerms);

                count++;
            }

            tvServices.setText(mSSBTerms, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Shows one service name on the card. It is the first service that matches the visit's clone
     * list, in bold, or the last service in the list when none match.
     */
    private void setServicesName(TextView tvServices, TextView tvShowMore, BookingDashboard selectedBookingDashboard) {
        try {
            if (selectedBookingDashboard.getBooking().getBookingService() != null) {

                SpannableStringBuilder mSSBTerms = new SpannableStringBuilder();
                SpannableString mSSTerms = null;

                boolean isFind = false;
                // Once a match is found, the next pass breaks. Until then each pass overwrites
                // mSSTerms, which is why the last service is left when nothing matches.
                for (BookingService bookingService : selectedBookingDashboard.getBooking().getBookingService()) {
                    if (!isFind) {

                        String toAppend = null;
                        toAppend = bookingService.getService_name();
                        mSSTerms = new SpannableString(toAppend);
                        if (selectedBookingDashboard.getBookingMultipleDays() != null && selectedBookingDashboard.getBookingMultipleDays().getBookingServiceIdsWithClones() != null) {
                            List<BookingServiceIdsWithClone> clonedServiceIds = new ArrayList<>(selectedBookingDashboard.getBookingMultipleDays().getBookingServiceIdsWithClones());

                            if (!clonedServiceIds.isEmpty()) {
                                for (int i = 0; i < clonedServiceIds.size(); i++) {
                                    if (bookingService.getServiceID() == clonedServiceIds.get(i).getService_id() && bookingService.getClone() == clonedServiceIds.get(i).getClone()) {
                                        mSSTerms.setSpan(new StyleSpan(Typeface.BOLD), 0, toAppend.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        // Example: with services A, B and C and a clone entry
                                        // matching B, the loop builds A, then bold B, then stops,
                                        // and the card shows B.
                                        isFind = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } else
                        break;
                }
                // Any failure here, such as a null term when the list is empty, is caught by the
                // surrounding try.
                mSSBTerms.append(mSSTerms);
                tvServices.setText(mSSBTerms, TextView.BufferType.SPANNABLE);
                // "Show more" appears only when there are at least two services, since one name is
                // already on the card.
                if (selectedBookingDashboard.getBooking().getBookingService().size() <= 1) {
                    tvShowMore.setVisibility(View.GONE);
                } else
                    tvShowMore.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the today-process buttons for a visit from the user's today-process flag, the
     * booking's change flag and the visit's visited flag and scheduled job status. It can be
     * called from a worker thread or the main thread, and all of its view work goes through
     * runOnUiThread.
     */
    private void todayProcess(LinearLayout ll_accept_reject, LinearLayout ll_accept, LinearLayout ll_today,
                              TextView tv_on_my_way, Chronometer tv_finish_job_timer, LinearLayout ll_finish_job, LinearLayout ll_awaiting_approve,
                              BookingDashboard selectedBookingDashboard, TextView tv_unable_to_start, LinearLayout ll_ontheway_to_start_job, TextView tv_no_longer_attending) {
        try {
            // First switches the card to the today area; the branches below then choose which
            // buttons inside it are shown.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ll_accept_reject.setVisibility(View.GONE);
                    ll_accept.setVisibility(View.GONE);
                    ll_today.setVisibility(View.VISIBLE);
                }
            });

            // A logged-in user with the today-process flag off takes the simplified path. A null
            // user skips it and goes on to the visited checks.
            if (null != MainApplication.getLoginUser() && !MainApplication.getLoginUser().isActivate_today_process()) {

                // Pending changes take priority and show only the awaiting-approval banner inside
                // the today area.
                if (selectedBookingDashboard.getBooking().getIs_change()) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ll_today.setVisibility(View.VISIBLE);
                            ll_awaiting_approve.setVisibility(View.VISIBLE);
                            ll_accept.setVisibility(View.GONE);
                            ll_accept_reject.setVisibility(View.GONE);
                            ll_ontheway_to_start_job.setVisibility(View.GONE);
                            tv_unable_to_start.setVisibility(View.GONE);
                            tv_on_my_way.setVisibility(View.GONE);
                            ll_finish_job.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // setOnMyWayOrRunningLate sets a default button pair, then todayProcessFlagOff
                    // may replace it for statuses 3, 4, 5 and 8. runOnUiThread runs at once on the
                    // main thread, so the override follows straight away.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ll_accept_reject.setVisibility(View.GONE);
                            ll_accept.setVisibility(View.GONE);
                            ll_today.setVisibility(View.VISIBLE);
                            setOnMyWayOrRunningLate(selectedBookingDashboard, tv_on_my_way, ll_finish_job, ll_awaiting_approve, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                            todayProcessFlagOff(ll_accept_reject, ll_accept, ll_today, tv_on_my_way, tv_finish_job_timer, ll_finish_job, ll_awaiting_approve, selectedBookingDashboard, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                        }
                    });
                }
            } else if (selectedBookingDashboard.getBookingMultipleDays().getIs_visited() != 1 && selectedBookingDashboard.getBookingMultipleDays().getIs_visited() != 3
                    && selectedBookingDashboard.getBookingMultipleDays().getIs_visited() != 4) {

                // Reached only when the visited flag is not 1, 3 or 4. The scheduled job status
                // then picks the buttons.
                switch (selectedBookingDashboard.getBookingMultipleDays().getScheduled_visit_job_status()) {
                    case 1:
                    case 6:
                        // Statuses 1 and 6 get the same default pair as any status not listed.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setOnMyWayOrRunningLate(selectedBookingDashboard, tv_on_my_way, ll_finish_job, ll_awaiting_approve, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                            }
                        });
                        break;
                    case 2:
                        // Status 2 labels the main button have_arrived and the second button
                        // running_late_s, and hides the finish and not-attending controls.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_ontheway_to_start_job.setVisibility(View.VISIBLE);
                                tv_on_my_way.setVisibility(View.VISIBLE);
                                tv_unable_to_start.setVisibility(View.VISIBLE);
                                tv_on_my_way.setText(R.string.have_arrived);
                                tv_unable_to_start.setText(R.string.running_late_s);
                                ll_finish_job.setVisibility(View.GONE);
                                ll_awaiting_approve.setVisibility(View.GONE);
                                tv_no_longer_attending.setVisibility(View.GONE);

                            }
                        });
                        break;
                    case 3:
                        // Status 3 labels the main button start_job and the second button
                        // unable_start_job.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_ontheway_to_start_job.setVisibility(View.VISIBLE);
                                tv_on_my_way.setVisibility(View.VISIBLE);
                                tv_unable_to_start.setVisibility(View.VISIBLE);
                                tv_on_my_way.setText(R.string.start_job);
                                tv_unable_to_start.setText(R.string.unable_start_job);
                                ll_finish_job.setVisibility(View.GONE);
                                ll_awaiting_approve.setVisibility(View.GONE);
                                tv_no_longer_attending.setVisibility(View.GONE);
                            }
                        });

                        break;
                    case 4:
                        // Status 4 hides the start buttons, shows the finish-job row and starts
                        // its running timer.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_ontheway_to_start_job.setVisibility(View.GONE);
                                tv_no_longer_attending.setVisibility(View.GONE);
                                tv_on_my_way.setVisibility(View.GONE);
                                tv_unable_to_start.setVisibility(View.GONE);
                                ll_finish_job.setVisibility(View.VISIBLE);
                                ll_awaiting_approve.setVisibility(View.GONE);

                                // The timer starts from the visit's start time in epoch seconds.
                                // job_status_time replaces it unless it is null or falls in 1970,
                                // since Date.getYear counts years from 1900.
                                long startTime = selectedBookingDashboard.getBookingMultipleDays().getDateStart().getTime() / 1000;
                                if (selectedBookingDashboard.getBookingMultipleDays().getJob_status_time() != null && selectedBookingDashboard.getBookingMultipleDays().getJob_status_time().getYear() != 70)
                                    startTime = selectedBookingDashboard.getBookingMultipleDays().getJob_status_time().getTime() / 1000;

                                // The tick listener replaces the chronometer's own text with
                                // elapsed time measured from the wall clock.
                                tv_finish_job_timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                                    public void onChronometerTick(Chronometer cArg) {

                                        // Elapsed seconds are the current epoch seconds minus the
                                        // base, which setBase below sets to the start time in
                                        // epoch seconds.
                                        long time = Calendar.getInstance().getTimeInMillis() / 1000 - cArg.getBase();

                                        // Example: 3725 seconds shows 01:02:05. Hours wrap at 24,
                                        // so 90000 seconds shows 01:00:00.
                                        cArg.setText(String.format(Locale.US, "%02d", (time / 3600) % 24) + ":" + String.format(Locale.US, "%02d", (time / 60) % 60) + ":" + String.format(Locale.US, "%02d", (time % 60)));
                                    }
                                });

                                // The base is set in epoch seconds to match the tick listener's
                                // arithmetic; the chronometer's own elapsed-time text is not used.
                                tv_finish_job_timer.setBase(startTime);
                                tv_finish_job_timer.start();

                            }
                        });

                        break;
                    case 5:

                        // Status 5 with a visited flag other than 1 returns to the default button
                        // pair.
                        if (selectedBookingDashboard.getBookingMultipleDays().getIs_visited() != 1) {

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setOnMyWayOrRunningLate(selectedBookingDashboard, tv_on_my_way, ll_finish_job, ll_awaiting_approve, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                                }
                            });
                        } else {
                            // A visit with visited flag 1 hides every today button, then shows
                            // either the awaiting banner or the accepted row depending on the
                            // change flag.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ll_ontheway_to_start_job.setVisibility(View.GONE);
                                    tv_no_longer_attending.setVisibility(View.GONE);
                                    tv_unable_to_start.setVisibility(View.GONE);
                                    tv_on_my_way.setVisibility(View.GONE);
                                    ll_finish_job.setVisibility(View.GONE);
                                }
                            });

                            if (selectedBookingDashboard.getBooking().getIs_change()) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ll_awaiting_approve.setVisibility(View.VISIBLE);
                                    }
                                });
                            } else {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ll_accept_reject.setVisibility(View.GONE);
                                        ll_accept.setVisibility(View.VISIBLE);
                                        ll_today.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                        // The timer is stopped for status 5 whichever branch ran. This call is not
                        // posted to the main thread.
                        tv_finish_job_timer.stop();

                        break;
                    case 8:
                        // Status 8 leaves the today area and shows only the accepted row.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_today.setVisibility(View.GONE);
                                ll_accept.setVisibility(View.VISIBLE);
                                ll_accept_reject.setVisibility(View.GONE);
                            }
                        });

                        break;
                    default:
                        // Any status not listed gets the default pair chosen by
                        // setOnMyWayOrRunningLate.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setOnMyWayOrRunningLate(selectedBookingDashboard, tv_on_my_way, ll_finish_job, ll_awaiting_approve, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                            }
                        });
                        break;
                }
            } else if (selectedBookingDashboard.getBooking().getIs_change()) {
                // Visited flag 1, 3 or 4 with pending changes shows the awaiting-approval banner.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ll_today.setVisibility(View.VISIBLE);
                        ll_awaiting_approve.setVisibility(View.VISIBLE);
                        ll_accept.setVisibility(View.GONE);
                        ll_accept_reject.setVisibility(View.GONE);
                        ll_ontheway_to_start_job.setVisibility(View.GONE);
                        tv_unable_to_start.setVisibility(View.GONE);
                        tv_on_my_way.setVisibility(View.GONE);
                        ll_finish_job.setVisibility(View.GONE);
                    }
                });
            } else {
                // Visited flag 1, 3 or 4 without pending changes shows only the accepted row.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ll_today.setVisibility(View.GONE);
                        ll_accept.setVisibility(View.VISIBLE);
                        ll_accept_reject.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the default today pair: start/unable-to-start, or on-my-way/running-late with
     * not-attending. The finish row and the awaiting banner are always hidden afterwards.
     */
    private void setOnMyWayOrRunningLate(BookingDashboard selectedBookingDashboard, TextView tv_on_my_way, LinearLayout ll_finish_job, LinearLayout ll_awaiting_approve, TextView tv_unable_to_start, LinearLayout ll_ontheway_to_start_job, TextView tv_no_longer_attending) {
        try {
            // Java groups && before ||, so the start pair is chosen when either the booking has a
            // non-zero business address or is virtual, or the logged-in user has the today-process
            // flag off.
            if (selectedBookingDashboard != null && selectedBookingDashboard.getBooking() != null && (selectedBookingDashboard.getBooking().getBusiness_address() != 0
                    || selectedBookingDashboard.getBooking().getBusiness_type() == Booking.BusinessType.virtual)
                    || (null != MainApplication.getLoginUser() && !MainApplication.getLoginUser().isActivate_today_process())) {
                ll_ontheway_to_start_job.setVisibility(View.VISIBLE);
                tv_on_my_way.setVisibility(View.VISIBLE);
                tv_unable_to_start.setVisibility(View.VISIBLE);
                tv_unable_to_start.setText(R.string.unable_start_job);
                tv_on_my_way.setText(R.string.start_job);
            } else {
                // A visit at a physical, non-business address with the flag on gets the travel
                // pair, and not-attending is shown as well.
                ll_ontheway_to_start_job.setVisibility(View.VISIBLE);
                tv_unable_to_start.setVisibility(View.VISIBLE);
                tv_on_my_way.setVisibility(View.VISIBLE);
                tv_no_longer_attending.setVisibility(View.VISIBLE);
                tv_unable_to_start.setText(R.string.running_late_s);
                tv_on_my_way.setText(R.string.on_my_may);
                // The card's buttons change height here, so the pager is asked to expand or
                // collapse to fit the new content.
                vpBookingList.expandCollapse();
            }

            // Runs after both branches, so the finish row and the awaiting banner never stay
            // visible next to the default pair.
            ll_finish_job.setVisibility(View.GONE);
            ll_awaiting_approve.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overrides for the today-process-off path, called right after setOnMyWayOrRunningLate. There
     * is no case 2 here, so status 2 keeps the default pair instead of the have-arrived labels.
     */
    private void todayProcessFlagOff(LinearLayout ll_accept_reject, LinearLayout ll_accept, LinearLayout ll_today,
                                     TextView tv_on_my_way, Chronometer tv_finish_job_timer, LinearLayout ll_finish_job, LinearLayout ll_awaiting_approve,
                                     BookingDashboard selectedBookingDashboard, TextView tv_unable_to_start, LinearLayout ll_ontheway_to_start_job, TextView tv_no_longer_attending) {
        try {

            switch (selectedBookingDashboard.getBookingMultipleDays().getScheduled_visit_job_status()) {
                // Status 3 gives start_job and unable_start_job, as in todayProcess.
                case 3:
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ll_ontheway_to_start_job.setVisibility(View.VISIBLE);
                            tv_on_my_way.setVisibility(View.VISIBLE);
                            tv_unable_to_start.setVisibility(View.VISIBLE);
                            tv_on_my_way.setText(R.string.start_job);
                            tv_unable_to_start.setText(R.string.unable_start_job);
                            ll_finish_job.setVisibility(View.GONE);
                            ll_awaiting_approve.setVisibility(View.GONE);
                            tv_no_longer_attending.setVisibility(View.GONE);
                        }
                    });
                    break;
                case 4:
                    // Status 4 shows the finish row with the same epoch-seconds timer as
                    // todayProcess.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ll_ontheway_to_start_job.setVisibility(View.GONE);
                            tv_no_longer_attending.setVisibility(View.GONE);
                            tv_on_my_way.setVisibility(View.GONE);
                            tv_unable_to_start.setVisibility(View.GONE);
                            ll_finish_job.setVisibility(View.VISIBLE);
                            ll_awaiting_approve.setVisibility(View.GONE);

                            // The start time falls back to the visit's start date when
                            // job_status_time is null or in 1970.
                            long startTime = selectedBookingDashboard.getBookingMultipleDays().getDateStart().getTime() / 1000;
                            if (selectedBookingDashboard.getBookingMultipleDays().getJob_status_time() != null && selectedBookingDashboard.getBookingMultipleDays().getJob_status_time().getYear() != 70)
                                startTime = selectedBookingDashboard.getBookingMultipleDays().getJob_status_time().getTime() / 1000;

                            tv_finish_job_timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                                public void onChronometerTick(Chronometer cArg) {

                                    // Elapsed seconds are the current epoch seconds minus the base
                                    // set at setBase below.
                                    long time = Calendar.getInstance().getTimeInMillis() / 1000 - cArg.getBase();

                                    cArg.setText(String.format(Locale.US, "%02d", (time / 3600) % 24) + ":" + String.format(Locale.US, "%02d", (time / 60) % 60) + ":" + String.format(Locale.US, "%02d", (time % 60)));
                                }
                            });

                            tv_finish_job_timer.setBase(startTime);
                            tv_finish_job_timer.start();

                        }
                    });

                    break;
                case 5:

                    // Status 5 repeats todayProcess's logic: the default pair unless the visited
                    // flag is 1, in which case the accepted or awaiting state is shown.
                    if (selectedBookingDashboard.getBookingMultipleDays().getIs_visited() != 1) {

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setOnMyWayOrRunningLate(selectedBookingDashboard, tv_on_my_way, ll_finish_job, ll_awaiting_approve, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                            }
                        });
                    } else {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ll_ontheway_to_start_job.setVisibility(View.GONE);
                                tv_no_longer_attending.setVisibility(View.GONE);
                                tv_unable_to_start.setVisibility(View.GONE);
                                tv_on_my_way.setVisibility(View.GONE);
                                ll_finish_job.setVisibility(View.GONE);
                            }
                        });

                        if (selectedBookingDashboard.getBooking().getIs_change()) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ll_awaiting_approve.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ll_accept_reject.setVisibility(View.GONE);
                                    ll_accept.setVisibility(View.VISIBLE);
                                    ll_today.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                    // The timer stops for status 5 in both branches.
                    tv_finish_job_timer.stop();

                    break;
                case 8:
                    // Status 8 closes the today area and shows the accepted row.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ll_today.setVisibility(View.GONE);
                            ll_accept.setVisibility(View.VISIBLE);
                            ll_accept_reject.setVisibility(View.GONE);
                        }
                    });

                    break;
                default:
                    // The default pair is re-applied for any other status, even though the caller
                    // has just set it.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setOnMyWayOrRunningLate(selectedBookingDashboard, tv_on_my_way, ll_finish_job, ll_awaiting_approve, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                        }
                    });
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the accept/reject choice and hides the accepted and today groups. It must run on the
     * main thread, which is why the worker posts it.
     */
    private void CheckUnknownProcess(LinearLayout ll_accept_reject, LinearLayout ll_accept, LinearLayout ll_today) {
        ll_accept_reject.setVisibility(View.VISIBLE);
        ll_accept.setVisibility(View.GONE);
        ll_today.setVisibility(View.GONE);
    }

    /**
     * Handles the accept button. After local checks it sends an accept for each of the user's
     * services when online, or stores the accept offline. On success it offers undo and moves the
     * card into the today process.
     */
    private void setAcceptAction(final Booking booking, final TextView tv_accept, final LinearLayout ll_accept_reject, final LinearLayout ll_accept, final LinearLayout ll_pb_accept, final LinearLayout ll_today, final TextView tv_on_my_way, final Chronometer tv_finish_job_timer, final LinearLayout ll_finish_job, final LinearLayout ll_awaiting_approve, final BookingDashboard selectedBookingDashboard, final TextView tv_unable_to_start, final LinearLayout ll_ontheway_to_start_job, final TextView tv_no_longer_attending) {
        tv_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A booking with pending changes cannot be accepted here, and the user is told to
                // deal with the change first.
                if (!booking.getIs_change()) {
                    // Services still awaiting approval block the accept. This lookup runs on the
                    // main thread during the click, before any background work starts.
                    List<BookingService> bookingServices = BookingService.getNewServicesByBookingID(MainApplication.getLoginUser(), booking.getId());
                    if (bookingServices.size() == 0) {
                        // The request and the database writes run on a worker thread; the spinner
                        // replaces the accept button first.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            tv_accept.setVisibility(View.GONE);
                                            ll_pb_accept.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }

                                JSONArray array = new JSONArray();
                                // A shallow copy taken before the request: it holds the same
                                // BookingService objects. The undo action and the offline loop
                                // below use it.
                                final List<BookingService> bookingServices = new ArrayList<>(booking.getBookingService());
                                if (MainApplication.isConnected) {
                                    for (BookingService bookingService : booking.getBookingService()) {
                                        // Only services assigned to the logged-in user go into the
                                        // request, each marked accepted and not rejected. This
                                        // line assumes a logged-in user exists.
                                        if (bookingService.getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                                            JSONObject object = new JSONObject();
                                            try {
                                                object.put("service_id", bookingService.getServiceID());
                                                object.put("original_contractor_service_booking_id", bookingService.getId());
                                                object.put("is_rejected", 0);
                                                object.put("is_accepted", 1);
                                                array.put(object);
                                            } catch (JSONException e) {
                                                FirebaseCrashlytics.getInstance().recordException(e);
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    // Sends the array for this booking id. A null response or a
                                    // null result object restores the button and shows the server
                                    // error message.
                                    AcceptStatusResponse acceptStatusResponse = RequestWrapper.getAcceptBooking(array, booking.getId());
                                    if (acceptStatusResponse != null) {
                                        AcceptStatusResponse.ResultObject resultObject = acceptStatusResponse.getResultObject();
                                        if (null != resultObject) {
                                            ArrayList<Booking> bookings = resultObject.getBookings();
                                            if (bookings != null && bookings.size() > 0) {
                                                // Bookings in the response replace the stored ones,
                                                // so the refresh below reads the server's view of
                                                // the booking.
                                                Booking.saveBookings(bookings);
                                            }
                                            if (MainApplication.sLastActivity != null) {
                                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // The dashboard refresh for the selected date runs
                                                        // before the card's own views switch to the accepted
                                                        // row.
                                                        mActivity.refreshSelectedDate();

                                                        ll_accept.setVisibility(View.VISIBLE);
                                                        ll_accept_reject.setVisibility(View.GONE);

                                                        // The confirmation snackbar is anchored to the
                                                        // activity's bottom toolbar and offers undo for its
                                                        // long display time.
                                                        Snackbar snackbar = Snackbar.make(mActivity.toolbarBottom, MainApplication.sLastActivity.getResources().getString(R.string.booking_accepted), Snackbar.LENGTH_LONG);

                                                        snackbar.setAction(R.string.undo, new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                // Undo needs a connection at the moment it is
                                                                // tapped; offline, only a message is shown.
                                                                if (MainApplication.isConnected) {
                                                                    undoAccept(bookingServices, booking.getId(), ll_accept_reject, ll_accept, ll_pb_accept, ll_today, tv_accept);
                                                                } else {
                                                                    MsgWrapper.MsgInternetIsOfflineAccept();
                                                                }
                                                            }
                                                        });
                                                        snackbar.setActionTextColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
                                                        snackbar.show();

                                                        // todayProcess runs from the main thread here, so
                                                        // its posted changes apply at once and may switch
                                                        // the card straight into today's buttons.
                                                        todayProcess(ll_accept_reject, ll_accept, ll_today, tv_on_my_way, tv_finish_job_timer, ll_finish_job, ll_awaiting_approve, selectedBookingDashboard, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);
                                                    }
                                                });
                                            }
                                        } else {
                                            restoreAcceptButton(tv_accept, ll_pb_accept);
                                        }
                                    } else {
                                        restoreAcceptButton(tv_accept, ll_pb_accept);
                                    }
                                } else {

                                    // Offline path: each of the user's services in the snapshot is
                                    // marked accepted, not rejected and edited offline, then
                                    // updated. A null user skips every service.
                                    for (int i = 0; i < bookingServices.size(); i++) {
                                        if (null != MainApplication.getLoginUser() && bookingServices.get(i).getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                                            BookingService bookingService = bookingServices.get(i);
                                            bookingService.setIs_rejected(false);
                                            bookingService.setIs_accepted(true);
                                            bookingService.setEdited_offline(true);
                                            bookingService.update();
                                        }
                                    }
                                    // The booking is flagged as not synced so that its offline
                                    // edits can be picked up later.
                                    Booking.setIsSyncByBookingID(booking.getId(), false);


                                    if (MainApplication.sLastActivity != null) {
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The accept button comes back and the spinner is
                                                // hidden, since no server round trip took place.
                                                tv_accept.setVisibility(View.VISIBLE);
                                                ll_pb_accept.setVisibility(View.GONE);


                                                mActivity.refreshSelectedDate();

                                                ll_accept.setVisibility(View.VISIBLE);
                                                ll_accept_reject.setVisibility(View.GONE);

                                                todayProcess(ll_accept_reject, ll_accept, ll_today, tv_on_my_way, tv_finish_job_timer, ll_finish_job, ll_awaiting_approve, selectedBookingDashboard, tv_unable_to_start, ll_ontheway_to_start_job, tv_no_longer_attending);

                                                // After switching the card, an offline-mode dialog
                                                // tells the user that the change was stored locally.
                                                AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                                                builder.setTitle(MainApplication.sLastActivity.getString(R.string.Offline_mode_title));
                                                builder.setMessage(MainApplication.sLastActivity.getString(R.string.Offline_mode));
                                                builder.setPositiveButton(MainApplication.sLastActivity.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                AlertDialog dialog = builder.create();
                                                dialog.show();
                                            }
                                        });
                                    }


                                }
                            }
                        }).start();
                    } else {
                        // The same unapproved-services error as the decline path.
                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.unapproved_services));
                    }
                } else {
                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.acceptBookingFirst));
                }
            }
        });
    }

    /**
     * Sends the services captured before the accept back to the server with each one's current
     * is_rejected and is_accepted flags, then returns the card to the accept/reject state.
     */
    private void undoAccept(final List<BookingService> bookingServices, final int booking_id, final ViewGroup ll_accept_reject, final ViewGroup ll_accept, final ViewGroup ll_pb_accept, final ViewGroup ll_today, final TextView tv_accept) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MainApplication.sLastActivity != null) {
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // While the request runs, the accept/reject row is shown with its
                            // spinner in place of the accept button, and the today area is hidden.
                            ll_accept_reject.setVisibility(View.VISIBLE);
                            ll_accept.setVisibility(View.GONE);
                            tv_accept.setVisibility(View.GONE);
                            ll_pb_accept.setVisibility(View.VISIBLE);
                            ll_today.setVisibility(View.GONE);
                        }
                    });
                }

                JSONArray array = new JSONArray();

                for (BookingService bookingService : bookingServices) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("service_id", bookingService.getServiceID());
                        object.put("original_contractor_service_booking_id", bookingService.getId());

                        // Flags are sent as 1 or 0 ints, the same encoding as the accept and
                        // reject requests.
                        if (bookingService.getIs_rejected()) {
                            object.put("is_rejected", 1);
                        } else {
                            object.put("is_rejected", 0);
                        }

                        if (bookingService.getIs_accepted()) {
                            object.put("is_accepted", 1);
                        } else {
                            object.put("is_accepted", 0);
                        }

                        array.put(object);
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }

                }

                // Failure handling matches accept: a null response or result restores the button
                // and shows the server error.
                AcceptStatusResponse acceptStatusResponse = RequestWrapper.getAcceptBooking(array, booking_id);
                if (acceptStatusResponse != null) {
                    AcceptStatusResponse.ResultObject resultObject = acceptStatusResponse.getResultObject();
                    if (null != resultObject) {

                        ArrayList<Booking> bookings = resultObject.getBookings();

                        if (bookings != null && bookings.size() > 0) {
                            Booking.saveBookings(bookings);
                        }
                        if (MainApplication.sLastActivity != null) {

                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.refreshSelectedDate();

                                    // On success the accept button is available again and the card
                                    // waits for a new choice.
                                    ll_accept_reject.setVisibility(View.VISIBLE);
                                    ll_accept.setVisibility(View.GONE);
                                    tv_accept.setVisibility(View.VISIBLE);
                                    ll_pb_accept.setVisibility(View.GONE);
                                }
                            });
                        }
                    } else {
                        restoreAcceptButton(tv_accept, ll_pb_accept);
                    }
                } else {
                    restoreAcceptButton(tv_accept, ll_pb_accept);
                }
            }
        }).start();
    }

    /**
     * Puts the accept button back in place of its spinner and shows the generic server error. The
     * error call runs on the calling worker thread and happens even when no activity is available.
     */
    private void restoreAcceptButton(final TextView tv_accept, final ViewGroup ll_pb_accept) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_accept.setVisibility(View.VISIBLE);
                    ll_pb_accept.setVisibility(View.GONE);
                }
            });
        }
        MsgWrapper.MsgWrongFromServer();
    }

    /**
     * Handles decline with the same pending-change and unapproved-service checks as accept, then
     * goes to the reject form.
     */
    private void setRejectAction(final Booking booking, final TextView tv_decline, final LinearLayout ll_accept_reject, final LinearLayout ll_accept, final LinearLayout ll_pb_canceled, final TextView tv_accept, final LinearLayout ll_pb_accept) {
        tv_decline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!booking.getIs_change()) {
                    List<BookingService> bookingServices = BookingService.getNewServicesByBookingID(MainApplication.getLoginUser(), booking.getId());
                    // An empty list of new services means nothing is awaiting approval, so the
                    // reject questions may open.
                    if (bookingServices.size() == 0) {
                        showRejectQuestionsForm(booking, tv_decline, ll_accept_reject, ll_accept, ll_pb_canceled, tv_accept, ll_pb_accept);
                    } else {
                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.unapproved_services));
                    }
                } else {
                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.acceptBookingFirst));
                }
            }
        });
    }

    /**
     * Online, it builds the reject array and opens the reject-questions dialog with it. Offline,
     * it stores the rejection locally and updates the card through the activity.
     */
    private void showRejectQuestionsForm(final Booking booking, final TextView tv_decline, final LinearLayout ll_accept_reject, final LinearLayout ll_accept, final LinearLayout ll_pb_canceled, final TextView tv_accept, final LinearLayout ll_pb_accept) {

        if (MainApplication.isConnected) {
            JSONArray array = new JSONArray();

            // Only the logged-in user's services are included, each marked rejected and not
            // accepted. This loop assumes a logged-in user exists.
            for (BookingService bookingService : booking.getBookingService()) {
                if (bookingService.getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("service_id", bookingService.getServiceID());
                        object.put("original_contractor_service_booking_id", bookingService.getId());
                        object.put("is_rejected", 1);
                        object.put("is_accepted", 0);
                        array.put(object);
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }

            try {
                // The dialog receives the array and every view it needs to update; it is shown
                // under the tag "Cancel".
                RejectedQuestionsDialog.getInstance(mActivity, booking, array, tv_decline, ll_accept_reject, ll_accept, ll_pb_canceled, tv_accept, ll_pb_accept).show(mActivity.getSupportFragmentManager(), "Cancel");
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {

            // Offline rejection mirrors the offline accept: the flags are stored, the service is
            // marked edited offline, and update is called for each of the user's services.
            for (BookingService bookingService : booking.getBookingService()) {
                if (null != MainApplication.getLoginUser() && bookingService.getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                    bookingService.setIs_rejected(true);
                    bookingService.setIs_accepted(false);
                    bookingService.setEdited_offline(true);
                    bookingService.update();
                }
            }

            Booking.setIsSyncByBookingID(booking.getId(), false);

            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity updates the declined card from a copy of the booking's
                        // service list and the card's decline views.
                        mActivity.setDeclineBooking(new ArrayList<>(booking.getBookingService()), booking, tv_decline, ll_accept_reject, ll_accept, ll_pb_canceled);

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
                        builder.setTitle(MainApplication.sLastActivity.getString(R.string.Offline_mode_title));
                        builder.setMessage(MainApplication.sLastActivity.getString(R.string.Offline_mode));
                        builder.setPositiveButton(MainApplication.sLastActivity.getString(R.string.Ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }

        }
    }

    /**
     * Wires the today buttons. The main and second buttons act on their current label, so the
     * labels written by the today-process methods and dialog callbacks define what a tap does.
     */
    private void setTodayAction(final BookingDashboard selectedBookingDashboard, final TextView tv_on_my_way, final LinearLayout ll_finish_job, final TextView tv_unable_to_start, final LinearLayout ll_ontheway_to_start_job, final TextView tvNotAttending) {

        tv_on_my_way.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Labels are compared with the localised strings, ignoring case. A label that
                // matches none of the three does nothing.
                if (tv_on_my_way.getText().toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.on_my_may))) {
                    clickOnTheWay(selectedBookingDashboard, tv_on_my_way);
                } else if (tv_on_my_way.getText().toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.have_arrived))) {
                    try {
                        // After arrival is confirmed, the card switches to the start-job and
                        // unable-to-start pair without a full refresh.
                        ArrivingNowDialog.getInstance(mActivity, selectedBookingDashboard, new GeneralCallback() {
                            @Override
                            public void onSuccess() {
                                ll_ontheway_to_start_job.setVisibility(View.VISIBLE);
                                tv_unable_to_start.setVisibility(View.VISIBLE);
                                tv_on_my_way.setVisibility(View.VISIBLE);
                                tv_unable_to_start.setText(R.string.unable_start_job);
                                tv_on_my_way.setText(R.string.start_job);
                            }

                            @Override
                            public void onSuccess(int id) {

                            }

                            @Override
                            public void onFailed() {

                            }
                        }).show(MainApplication.sLastActivity.getSupportFragmentManager(), "ArrivingNow");
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else if (tv_on_my_way.getText().toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.start_job))) {
                    Intent intent = new Intent(v.getContext(), StartJobBookingDetailsActivity.class);
                    intent.putExtra("booking_id", selectedBookingDashboard.getBooking().getId());
                    intent.putExtra("booking_multi_id", selectedBookingDashboard.getBookingMultipleDays().getId());
                    intent.putExtra("is_base", selectedBookingDashboard.getBookingMultipleDays().is_base());
                    // Started for a result with request code 2, so the dashboard activity receives
                    // the outcome.
                    mActivity.startActivityForResult(intent, 2);
                }
            }
        });

        // The finish-job row opens the finish dialog. Offline, it is allowed only when a matching
        // invoice booking status is already stored.
        ll_finish_job.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<BookingStatus> invoiceBookingStatus = BookingStatus.getBookingStatusByName(Booking.ConvertStatus.invoice, selectedBookingDashboard.getBooking().getStatus(), selectedBookingDashboard.getBooking().getId());
                // Example: offline with no stored invoice status shows the offline message;
                // online, or offline with one stored, goes on to the dialog.
                if (!MainApplication.isConnected && (invoiceBookingStatus == null || invoiceBookingStatus.isEmpty())) {
                    MsgWrapper.MsgInternetIsOfflineBookingStatus(mActivity);
                } else {
                    // The dialog needs both the visit and the booking; if either is null the tap
                    // does nothing.
                    if (selectedBookingDashboard.getBookingMultipleDays() != null && selectedBookingDashboard.getBooking() != null) {
                        try {
                            FinishJobStatusBookingDetailsDialog.getInstance(selectedBookingDashboard.getBooking(), selectedBookingDashboard.getBookingMultipleDays(), true, true).show(mActivity.getSupportFragmentManager(), "FinishJobStatusDialog");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            }
        });

        // The second button either reports being unable to start or being late, depending on its
        // label.
        tv_unable_to_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Log.i("tv_unable_to_start", "tv_unable_to_start");
                if (tv_unable_to_start.getText().toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.unable_start_job))) {
                    try {
                        UnableToStartJobDialog.getInstance(selectedBookingDashboard.getBooking(), selectedBookingDashboard.getBookingMultipleDays(), new GeneralCallback() {
                            @Override
                            public void onSuccess(int id) {
                                try {
                                    // On success the dialog's returned id is used to stop the
                                    // start-job alarm and its notification, then the dashboard is
                                    // refreshed.
                                    StartJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), id);
                                    if (mActivity != null)
                                        mActivity.refreshSelectedDate();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onFailed() {

                            }
                        }).show(mActivity.getSupportFragmentManager(), MainApplication.sLastActivity.getResources().getString(R.string.unable_start_job));
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else if (tv_unable_to_start.getText().toString().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.running_late_s))) {
                    try {
                        openRunningLateDialog(selectedBookingDashboard, tv_on_my_way);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        });

        // Not attending opens its dialog for the visit. On success it stops the matching alarm and
        // refreshes, like unable-to-start.
        tvNotAttending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    TodayProcessNotAttendingDialog.getInstance(mActivity, selectedBookingDashboard.getBookingMultipleDays(), new GeneralCallback() {
                        @Override
                        public void onSuccess(int id) {
                            try {
                                StartJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), id);
                                if (mActivity != null)
                                    mActivity.refreshSelectedDate();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onFailed() {

                        }
                    }).show(mActivity.getSupportFragmentManager(), "TodayProcessNotAttendingDialog");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * The on_my_may label goes straight to the leave-now flow.
     */
    private void clickOnTheWay(final BookingDashboard selectedBookingDashboard, final TextView tv_on_my_way) {
        openLeaveNowDialog(selectedBookingDashboard, tv_on_my_way);
    }

    /**
     * Requests fine and coarse location together. The request code tells the activity which flow
     * asked: 333 for leave now and 444 for running late.
     */
    private void requestLocationPermission(int requestCode) {
        ActivityCompat.requestPermissions(
                MainApplication.sLastActivity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                },
                requestCode

        );
    }

    /**
     * Opens the leave-now dialog once location permission is held. On success the main button
     * becomes have_arrived and, when the last activity is the dashboard, the selected date is
     * refreshed.
     */
    private void openLeaveNowDialog(final BookingDashboard selectedBookingDashboard, final TextView tv_on_my_way) {
        try {
            // Visits added offline cannot start the leave flow; a snackbar tells the user instead.
            if (!selectedBookingDashboard.getBookingMultipleDays().isIs_added_offline()) {

                // From API 23, location permission is granted at runtime and must be checked here.
                // Older versions grant it at install, so the dialog opens directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(MainApplication.sLastActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                            ActivityCompat.checkSelfPermission(MainApplication.sLastActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                        LeaveNowDialog.getInstance(mActivity, selectedBookingDashboard, true, new GeneralCallback() {
                            @Override
                            public void onSuccess() {
                                try {
                                    tv_on_my_way.setText(R.string.have_arrived);
                                    tv_on_my_way.setVisibility(View.VISIBLE);

                                    if (MainApplication.sLastActivity instanceof ContractorDashBoardNew)
                                        ((ContractorDashBoardNew) MainApplication.sLastActivity).refreshSelectedDate();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onSuccess(int id) {

                            }

                            @Override
                            public void onFailed() {

                            }
                        }).show(mActivity.getSupportFragmentManager(), "leaveNow");


                    } else {
                        // The booking and its button are stored on the activity before permission
                        // is requested, so the activity has the card to continue with once the
                        // result arrives.
                        mActivity.setCurrentBooking(selectedBookingDashboard, tv_on_my_way);
                        requestLocationPermission(333);
                    }

                } else {

                    // The same dialog and callback as the permission-granted branch above, used
                    // where runtime permission does not apply.
                    LeaveNowDialog.getInstance(mActivity, selectedBookingDashboard, true, new GeneralCallback() {
                        @Override
                        public void onSuccess() {
                            try {
                                tv_on_my_way.setText(R.string.have_arrived);
                                tv_on_my_way.setVisibility(View.VISIBLE);

                                if (MainApplication.sLastActivity instanceof ContractorDashBoardNew)
                                    ((ContractorDashBoardNew) MainApplication.sLastActivity).refreshSelectedDate();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onSuccess(int id) {

                        }

                        @Override
                        public void onFailed() {

                        }
                    }).show(mActivity.getSupportFragmentManager(), "leaveNow");
                }
            } else {
                // The snackbar is anchored to the clicked button's view tree.
                MsgWrapper.showSnackBar(tv_on_my_way, MainApplication.sLastActivity.getString(R.string.Offline_mode_booking));
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Opens the running-late dialog when location permission is held. Otherwise it records the
     * booking on the activity and requests permission with code 444.
     */
    private void openRunningLateDialog(final BookingDashboard selectedBookingDashboard, final TextView tvOnMyWay) {

        try {

            // The same API-level split as openLeaveNowDialog; devices below API 23 open the dialog
            // without a check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(MainApplication.sLastActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(MainApplication.sLastActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                    RunningLateDialog.getInstance(mActivity, selectedBookingDashboard, true).show(mActivity.getSupportFragmentManager(), "runningLate");
                } else {
                    // Storing the booking before the request lets the activity reopen the
                    // running-late flow for this card after permission is granted.
                    mActivity.setCurrentBooking(selectedBookingDashboard, tvOnMyWay);
                    requestLocationPermission(444);
                }
            } else {
                RunningLateDialog.getInstance(mActivity, selectedBookingDashboard, true).show(mActivity.getSupportFragmentManager(), "runningLate");
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
