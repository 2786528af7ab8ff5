/*
 * Runs contractor dashboard actions: it turns location-permission results into leave-now or
 * running-late dialogs, adds up estimated travel distance for a list of bookings, and declines a
 * booking with an undo path. Slow work such as route lookups, network requests and booking saves
 * runs on a new Thread for each call. Results come back to the UI through
 * MainApplication.sLastActivity.runOnUiThread. Decline and undo each go in three steps: a pre
 * method swaps a button for a progress layout, the thread calls RequestWrapper and saves any
 * bookings returned, then a post method restores the rows and calls refreshSelectedDate.
 */
package au.jallemex.app.activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.api.respone.GeAlltRejectedQuestionsResponse;
import au.jallemex.app.api.respone.Location.LegsResponse;
import au.jallemex.app.api.respone.Location.LocationResponse;
import au.jallemex.app.api.respone.Location.RoutesResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.RejectedAnswers;
import au.jallemex.app.dialog.dashboard.LeaveNowDialog;
import au.jallemex.app.dialog.dashboard.RunningLateDialog;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.interfaces.GeneralCallback;
import au.jallemex.app.view.BottomNavigation;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose declared roles include map-ready, marker-click and next-visit callbacks; the
 * members here cover the on-my-way label, the distance estimate and the accept/decline rows of a
 * booking.
 */
public class ContractorDashBoardNew extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, AddNextScheduleVisitCallBack {


    /**
     * Set to the have-arrived text and made visible after a leave-now dialog reports success.
     */
    public TextView tv_on_my_way;
    /**
     * Anchor view for the decline snackbar and its undo action.
     */
    public BottomNavigation toolbarBottom;



    /**
     * Booking that the leave-now and running-late dialogs are built for; it is read when the
     * permission result arrives, so it must be set before the permission request.
     */
    public BookingDashboard currentBookingDashboard;

    private List<BookingDashboard> bookingDashboardsList = new ArrayList<>();


    /**
     * Shown only once setDistance posts a total; getEstimateDistance hides it while it works.
     */
    TextView txtEstDistance;
    /**
     * Shown while a distance estimate is being computed and hidden again by setDistance.
     */
    ProgressBar progressBar;
    /**
     * Anchor view for the offline-booking snackbar shown from the permission handler.
     */
    Toolbar my_toolbar;


    /**
     * Request codes other than the two handled below do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // location permission asked for "leave now"
            case 333: {
                // Any exception in building or showing the dialog is logged and sent to
                // Crashlytics instead of crashing the activity.
                try {
                    // With no current booking or no multiple-days record, the result is ignored
                    // and no dialog or message appears.
                    if (currentBookingDashboard != null && currentBookingDashboard.getBookingMultipleDays() != null) {
                        if (!currentBookingDashboard.getBookingMultipleDays().isIs_added_offline()) {
                            // Android can deliver an empty grantResults when the request is
                            // interrupted, so length is checked before index 0.
                            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                // The third argument is true when permission was granted and false
                                // in the denied path below; the dialog decides what that flag
                                // changes.
                                DialogFragment dialogFragment = LeaveNowDialog.getInstance(ContractorDashBoardNew.this, currentBookingDashboard, true, new GeneralCallback() {
                                    @Override
                                    public void onSuccess() {
                                        // On success the label switches to have-arrived, and the
                                        // refresh goes through sLastActivity, so it runs only
                                        // while the last tracked activity is a dashboard.
                                        try {
                                            tv_on_my_way.setText(R.string.have_arrived);
                                            tv_on_my_way.setVisibility(View.VISIBLE);
                                            if (MainApplication.sLastActivity instanceof ContractorDashBoardNew) {
                                                ((ContractorDashBoardNew) MainApplication.sLastActivity).refreshSelectedDate();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    // Left empty, so an id-based success leaves the label and list
                                    // unchanged.
                                    @Override
                                    public void onSuccess(int bookingID) {

                                    }

                                    // Left empty: a failed leave-now keeps the current label and
                                    // list.
                                    @Override
                                    public void onFailed() {

                                    }
                                });
                                // Shows the dialog only while the activity is not finishing,
                                // because committing a fragment on a finishing activity can throw.
                                if (!(ContractorDashBoardNew.this instanceof ContractorDashBoardNew) || !isFinishing()) {
                                    dialogFragment.show(getSupportFragmentManager(), "leaveNow");
                                }
                            } else {
                                // Denied case: a non-cancelable alert explains how to grant
                                // location access in settings, and its positive button still opens
                                // the leave-now dialog, this time with false.
                                new android.app.AlertDialog.Builder(MainApplication.sLastActivity)
                                        .setTitle(getString(R.string.permission_is_denied))
                                        .setMessage(getString(R.string.msgWrapper_grant_location_access_goto) + getString(R.string.app_name) + getString(R.string.permissions))
                                        .setCancelable(false)
                                        .setPositiveButton(android.R.string.yes,
                                                (dialog, which) -> {
                                                    dialog.dismiss();
                                                    // Same success handling as the granted case, so both
                                                    // paths leave the label and list in the same state.
                                                    DialogFragment dialogFragment = LeaveNowDialog.getInstance(ContractorDashBoardNew.this, currentBookingDashboard, false, new GeneralCallback() {
                                                        @Override
                                                        public void onSuccess() {
                                                            try {
                                                                tv_on_my_way.setText(R.string.have_arrived);
                                                                tv_on_my_way.setVisibility(View.VISIBLE);
                                                                if (MainApplication.sLastActivity instanceof ContractorDashBoardNew) {
                                                                    ((ContractorDashBoardNew) MainApplication.sLastActivity).refreshSelectedDate();
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }

                                                        @Override
                                                        public void onSuccess(int bookingID) {

                                                        }

                                                        @Override
                                                        public void onFailed() {

                                                        }
                                                    });
                                                    // Same finishing guard, since the alert may be
                                                    // confirmed after the activity has started closing.
                                                    if (!isFinishing()) {
                                                        dialogFragment.show(getSupportFragmentManager(), "leaveNow");
                                                    }
                                                })
                                        .setIcon(R.drawable.ic_notification)
                                        .show();
                            }
                        } else {
                            // A booking added offline gets this snackbar instead of a leave-now
                            // dialog.
                            MsgWrapper.showSnackBar(my_toolbar, getString(R.string.Offline_mode_booking));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            }
            // location permission asked for "running late"
            case 444: {
                try {
                    // Unlike the leave-now case, this path does no null or offline check on
                    // currentBookingDashboard.
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Both the granted and the denied paths pass true to RunningLateDialog.
                        DialogFragment dialogFragment = RunningLateDialog.getInstance(ContractorDashBoardNew.this, currentBookingDashboard, true);
                        if (!(ContractorDashBoardNew.this instanceof ContractorDashBoardNew) || !isFinishing()) {
                            dialogFragment.show(getSupportFragmentManager(), "runningLate");
                        }
                    } else {
                        // On denial the alert explains the settings route, and OK still opens the
                        // running-late dialog.
                        new android.app.AlertDialog.Builder(MainApplication.sLastActivity).setTitle(getString(R.string.permission_is_denied))
                                .setMessage(getString(R.string.msgWrapper_grant_location_access_goto) + getString(R.string.app_name) + getString(R.string.permissions))
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok_, (dialog, which) -> {
                                    dialog.dismiss();
                                    DialogFragment dialogFragment = RunningLateDialog.getInstance(ContractorDashBoardNew.this, currentBookingDashboard, true);
                                    if (!isFinishing()) {
                                        dialogFragment.show(getSupportFragmentManager(), "runningLate");
                                    }
                                }).setIcon(R.drawable.ic_notification).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * Only defers to the base class; the focus change adds no work of its own here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    /**
     * Adds up one distance per booking on a background thread. Stored distance is used when the
     * user or the booking is at 0,0, when it is already above zero, or when offline; otherwise a
     * driving route is fetched. Example: booking A stored 2.5 is added as is; booking B stored 0
     * with real coordinates gets a route leg of 8046 m, which becomes 8.046 km and is passed to
     * Utils.convertKmToMiles, and the returned value is added to the 2.5.
     */
    public void getEstimateDistance(List<BookingDashboard> bookings) {
        // The label is hidden and the spinner shown until setDistance posts the result.
        txtEstDistance.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The route request is a network call, which Android does not allow on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    double totalDistance = 0;
                    for (int i = 0; i < bookings.size(); i++) {
                        BookingDashboard bookingDashboard = bookings.get(i);
                        // A login user at exactly 0,0 counts as having no known location, so no
                        // route can be asked for.
                        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getLat() == 0 &&
                                MainApplication.getLoginUser().getLon() == 0) {
                            totalDistance += bookingDashboard.getBooking().getBooking_distance();
                        } else if (bookingDashboard.getBooking().getLat() == 0 && bookingDashboard.getBooking().getLon() == 0) {
                            totalDistance += bookingDashboard.getBooking().getBooking_distance();
                        } else if (bookingDashboard.getBooking().getBooking_distance() > 0) {
                            totalDistance += bookingDashboard.getBooking().getBooking_distance();
                        } else {
                            // Offline, the stored value is added even when it is 0.
                            if (MainApplication.isConnected) {
                                LocationResponse res = null;
                                if (MainApplication.getLoginUser() != null) {
                                    // With no login user, res stays null and this booking adds
                                    // nothing.
                                    res = RequestWrapper.getDistanceAndDurationFromGoogle(MainApplication.getLoginUser().getLat(), MainApplication.getLoginUser().getLon(), bookingDashboard.getBooking().getLat(), bookingDashboard.getBooking().getLon(), BookingAttendancee.CAR_MODE_STRING);
                                }
                                // Only the first route and its first leg are used; an empty route
                                // or leg list adds nothing.
                                if (res != null && res.getRoutes() != null && !res.getRoutes().isEmpty()) {
                                    RoutesResponse routesResponse = res.getRoutes().get(0);
                                    List<LegsResponse> legsResponseList = routesResponse.getLegs();
                                    if (legsResponseList != null && !legsResponseList.isEmpty()) {
                                        // The leg distance value is divided by 1000 to get
                                        // kilometres before conversion.
                                        double distance = legsResponseList.get(0).getDistance().getValue();
                                        distance = distance / 1000;
                                        distance = Utils.convertKmToMiles(distance);
                                        // Caching the converted value on the booking and calling
                                        // updateStartJob lets later runs take the
                                        // positive-distance branch.
                                        bookingDashboard.getBooking().setBooking_distance(distance);
                                        bookingDashboard.getBooking().updateStartJob();
                                        totalDistance += distance;
                                    }
                                }
                            } else {
                                totalDistance += bookingDashboard.getBooking().getBooking_distance();
                            }
                        }
                    }
                    // Reached only when every booking was handled without an exception.
                    setDistance(totalDistance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts the total to the UI thread; when sLastActivity is null nothing is shown.
     */
    public void setDistance(double totalDistance) {

        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The total is formatted with Utils.precision2, and Utils.getDistanceUnit
                        // is appended.
                        String distance = Utils.precision2.format(totalDistance) + Utils.getDistanceUnit();
                        txtEstDistance.setText(distance);
                        txtEstDistance.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    } catch (Exception e) {
                        try {
                            e.printStackTrace();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            });
        }
    }


    /**
     * First step of a decline: hides the decline text and shows its progress layout on the UI
     * thread.
     */
    public void onPreDecline(TextView tv_decline, LinearLayout ll_pb_canceled) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // ll_pb_canceled is only touched when tv_decline is present, so callers
                        // pass both or neither.
                        if (tv_decline != null) {
                            tv_decline.setVisibility(View.GONE);
                            ll_pb_canceled.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Declines a booking: onPreDecline shows progress, the thread sends the stored rejection
     * answers and the service accept/reject states, saves what comes back, and setDeclineBooking
     * restores the rows.
     */
    public void sendDeclineBooking(Booking booking, JSONArray servicesJsonArray, TextView tv_decline, LinearLayout ll_accept_reject, LinearLayout ll_accept, LinearLayout ll_pb_canceled, String comment) {
        onPreDecline(tv_decline, ll_pb_canceled);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try, so the service list reaches setDeclineBooking even if
                // a later step throws.
                List<BookingService> list = new ArrayList<>();
                try {

                    // The pre-decline services are copied into a new list before any result is
                    // saved, so undo can resend their earlier states.
                    list.addAll(booking.getBookingService());

                    JSONArray jsonArray = new JSONArray();

                    // Each stored answer becomes one JSON object with question_id, booking_id,
                    // comment and answer, and text fields pass through Utils.fixRequestObjects.
                    List<RejectedAnswers> answers = RejectedAnswers.getAllRejectedAnswersByBookingID(booking.getId());

                    if (answers != null) {
                        for (int i = 0; i < answers.size(); i++) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("question_id", answers.get(i).getQuestion_id());
                            jsonObject.put("booking_id", answers.get(i).getBooking().getId());
                            jsonObject.put("comment", Utils.fixRequestObjects(answers.get(i).getOthers()));
                            jsonObject.put("answer", Utils.fixRequestObjects(answers.get(i).getAnswers()));
                            jsonArray.put(jsonObject);
                        }
                    }

                    // Form fields are booking_id, the answers array as a JSON string, and comment;
                    // comment + "" turns a null comment into the text null.
                    FormBody.Builder formBody = new FormBody.Builder();
                    formBody.add("booking_id", booking.getId() + "");
                    formBody.add("answers", jsonArray.toString());
                    formBody.add("comment", comment + "");



                    if (MainApplication.isConnected) {
                        // The answers are sent first, then the service states from
                        // servicesJsonArray for the same booking id.
                        GeAlltRejectedQuestionsResponse geAlltRejectedQuestionsResponse = RequestWrapper.answerRejectQuestions(formBody);
                        AcceptStatusResponse bookingResponse = RequestWrapper.getAcceptBooking(servicesJsonArray, booking.getId());
                        // The accept-status bookings are saved only when the answers response is
                        // also authorized.
                        if (geAlltRejectedQuestionsResponse != null && geAlltRejectedQuestionsResponse.getAuthrezed()) {
                            if (bookingResponse != null && bookingResponse.getAuthrezed()) {
                                AcceptStatusResponse.ResultObject bookingResponseResultObject = bookingResponse.getResultObject();
                                if (bookingResponseResultObject != null) {
                                    ArrayList<Booking> bookingArrayList = bookingResponseResultObject.getBookings();
                                    if (bookingArrayList != null && bookingArrayList.size() > 0) {
                                        Booking.saveBookings(bookingArrayList);
                                    }
                                }
                            }

                            ArrayList<Booking> bookingArrayList = geAlltRejectedQuestionsResponse.getResultAllBookingObject().getBookings();

                            if (bookingArrayList != null && bookingArrayList.size() > 0) {
                                // Each returned booking is tied to the login user, its change flag
                                // is stored, its local answers are deleted so they are not sent
                                // again, and it is saved.
                                for (Booking booking : bookingArrayList) {
                                    booking.setUser(MainApplication.getLoginUser());
                                    booking.setisChangeValue(booking.getId(), booking.getIs_change());
                                    RejectedAnswers.delete(booking.getId());
                                    Booking.saveRejectedQuestion(booking);
                                }
                            }
                        }
                    } else {
                        // Offline, nothing is sent, but setDeclineBooking below still runs.
                        MsgWrapper.MsgInternetIsOffline();
                    }

                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                // Always runs, after success, failure or offline, so the progress layout is always
                // cleared.
                setDeclineBooking(list, booking, tv_decline, ll_accept_reject, ll_accept, ll_pb_canceled);
            }
        }).start();
    }


    /**
     * Last step of a decline: restores the decline text, swaps the accept/reject row for the
     * accept row, reloads the date, and when online offers an undo snackbar.
     */
    public void setDeclineBooking(List<BookingService> bookingServiceList, Booking booking, TextView tv_decline, LinearLayout ll_accept_reject, LinearLayout ll_accept, LinearLayout ll_pb_canceled) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (tv_decline != null) {
                            tv_decline.setVisibility(View.VISIBLE);
                            ll_pb_canceled.setVisibility(View.GONE);
                        }
                        // The rows are swapped whatever the server returned.
                        ll_accept_reject.setVisibility(View.GONE);
                        ll_accept.setVisibility(View.VISIBLE);

                        refreshSelectedDate();

                        // Undo is offered only when online; the tap checks connectivity again
                        // because it may come much later.
                        if (MainApplication.isConnected) {
                            Snackbar snackbar = Snackbar
                                    .make(toolbarBottom, getString(R.string.booking_decline), Snackbar.LENGTH_LONG);
                            snackbar.setAction(R.string.undo, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (MainApplication.isConnected) {
                                        // The decline text and its progress layout are passed in
                                        // as undoDecline's accept text and accept progress, so
                                        // undo reuses the same views.
                                        undoDecline(booking, bookingServiceList, ll_accept_reject, ll_accept, tv_decline, ll_pb_canceled);
                                    } else {
                                        MsgWrapper.MsgInternetIsOfflineAccept();
                                    }
                                }
                            });
                            // The action text colour is taken from MainApplication.sContext, not
                            // from this activity.
                            snackbar.setActionTextColor(ContextCompat.getColor(MainApplication.sContext, R.color.color_white));
                            snackbar.show();
                        }



                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * First step of an undo: shows the accept/reject row again with its progress layout in place
     * of the accept text.
     */
    public void onPreUndoDecline(LinearLayout ll_accept_reject, LinearLayout ll_accept, TextView ll_accept_reject_tv_accept, LinearLayout ll_pb_accept) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        ll_accept_reject.setVisibility(View.VISIBLE);
                        ll_accept.setVisibility(View.GONE);
                        // The progress layout is only touched when the text view is present.
                        if (ll_accept_reject_tv_accept != null) {
                            ll_pb_accept.setVisibility(View.VISIBLE);
                            ll_accept_reject_tv_accept.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Last step of an undo: when a result object came back, it reloads the date and restores the
     * accept text; when it is null, the views stay as onPreUndoDecline left them.
     */
    public void onPostUndoDecline(AcceptStatusResponse.ResultObject resultObject, LinearLayout ll_accept_reject, LinearLayout ll_accept, TextView ll_accept_reject_tv_accept, LinearLayout ll_pb_accept) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (resultObject != null) {
                            refreshSelectedDate();
                            ll_accept_reject.setVisibility(View.VISIBLE);
                            ll_accept.setVisibility(View.GONE);
                            if (ll_accept_reject_tv_accept != null) {
                                ll_pb_accept.setVisibility(View.GONE);
                                ll_accept_reject_tv_accept.setVisibility(View.VISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Undoes a decline by sending the saved pre-decline service states back through
     * getAcceptBooking and saving the returned bookings, between onPreUndoDecline and
     * onPostUndoDecline.
     */
    public void undoDecline(Booking booking, List<BookingService> bookingService, LinearLayout ll_accept_reject, LinearLayout ll_accept, TextView ll_accept_reject_tv_accept, LinearLayout ll_pb_accept) {
        onPreUndoDecline(ll_accept_reject, ll_accept, ll_accept_reject_tv_accept, ll_pb_accept);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays null unless a response with a result object arrives, which
                // onPostUndoDecline uses to decide whether to update the views.
                AcceptStatusResponse.ResultObject resultObject = null;
                JSONArray jsonArray = new JSONArray();
                for (BookingService bookingServices : bookingService) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("service_id", bookingServices.getServiceID());
                        jsonObject.put("original_contractor_service_booking_id", bookingServices.getId());
                        // The flags are sent as the strings 1 and 0, not as JSON booleans.
                        if (bookingServices.getIs_accepted()) {
                            jsonObject.put("is_accepted", "1");
                        } else {
                            jsonObject.put("is_accepted", "0");
                        }
                        if (bookingServices.getIs_rejected()) {
                            jsonObject.put("is_rejected", "1");
                        } else {
                            jsonObject.put("is_rejected", "0");
                        }
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
                try {
                    AcceptStatusResponse bookingResponse = RequestWrapper.getAcceptBooking(jsonArray, booking.getId());
                    if (bookingResponse != null) {
                        resultObject = bookingResponse.getResultObject();
                        if (resultObject != null) {
                            ArrayList<Booking> bookingArrayList = resultObject.getBookings();
                            if (bookingArrayList != null && bookingArrayList.size() > 0) {
                                Booking.saveBookings(bookingArrayList);
                            }
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                // Always called, so the post step runs even when the request threw.
                onPostUndoDecline(resultObject, ll_accept_reject, ll_accept, ll_accept_reject_tv_accept, ll_pb_accept);
            }
        }).start();
    }

}
