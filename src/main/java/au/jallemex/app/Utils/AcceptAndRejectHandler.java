package au.jallemex.app.Utils;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AcceptStatusResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.dialog.RejectedQuestionsDialog;
import au.jallemex.app.interfaces.OnAcceptServices;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Accepts or declines the logged-in contractor's services of one booking, the way the dashboard
 * cards do: accepting sends every service of this contractor as accepted and stores the booking
 * the server returns; declining opens the decline questions.
 */
public class AcceptAndRejectHandler {

    private int bookingId;
    private AppCompatActivity activity;

    public AcceptAndRejectHandler(int bookingId, AppCompatActivity activity) {
        this.bookingId = bookingId;
        this.activity = activity;
    }

    /**
     * Accepts the contractor's services of the booking on a worker thread. onSuccess is called on
     * that thread once the accepted booking is stored.
     */
    public void acceptTheRejectedServices(final OnAcceptServices onAcceptServices) {
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgInternetIsOfflineAccept();
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (accept() && onAcceptServices != null)
                    onAcceptServices.onSuccess();
            }
        }).start();
    }

    /**
     * Same as acceptTheRejectedServices, showing the progress view instead of the accept button
     * while the request runs.
     */
    public void acceptBooking(final View acceptView, final View progressView, final OnAcceptServices onAcceptServices) {
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgInternetIsOfflineAccept();
            return;
        }
        acceptView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean isAccepted = accept();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressView.setVisibility(View.GONE);
                        acceptView.setVisibility(View.VISIBLE);
                    }
                });
                if (isAccepted && onAcceptServices != null)
                    onAcceptServices.onSuccess();
            }
        }).start();
    }

    /**
     * Opens the decline questions for the contractor's services of the booking; the dialog sends
     * the decline.
     */
    public void rejectBooking(View cancelView, View progressView) {
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgInternetIsOffline();
            return;
        }
        Booking booking = Booking.getByID(bookingId);
        if (booking == null)
            return;
        try {
            RejectedQuestionsDialog.getInstance(booking, getServicesJSON(booking, false), 1).show(activity.getSupportFragmentManager(), "Cancel");
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    private boolean accept() {
        try {
            Booking booking = Booking.getByID(bookingId);
            if (booking == null)
                return false;
            AcceptStatusResponse acceptStatusResponse = RequestWrapper.getAcceptBooking(getServicesJSON(booking, true), bookingId);
            if (acceptStatusResponse != null && acceptStatusResponse.getResultObject() != null) {
                ArrayList<Booking> bookings = acceptStatusResponse.getResultObject().getBookings();
                if (bookings != null && bookings.size() > 0)
                    Booking.saveBookings(bookings);
                return true;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The services of the logged-in contractor, each marked accepted or declined.
     */
    private JSONArray getServicesJSON(Booking booking, boolean isAccepted) {
        JSONArray array = new JSONArray();
        if (booking.getBookingService() == null || MainApplication.getLoginUser() == null)
            return array;
        for (BookingService bookingService : booking.getBookingService()) {
            if (bookingService.getContractor_id() == MainApplication.getLoginUser().getUser_id()) {
                JSONObject object = new JSONObject();
                try {
                    object.put("service_id", bookingService.getServiceID());
                    object.put("original_contractor_service_booking_id", bookingService.getId());
                    object.put("is_rejected", isAccepted ? 0 : 1);
                    object.put("is_accepted", isAccepted ? 1 : 0);
                    array.put(object);
                } catch (JSONException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }
        return array;
    }
}
