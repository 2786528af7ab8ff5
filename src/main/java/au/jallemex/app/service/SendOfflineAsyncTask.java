/*
 * Pushes work recorded offline to the server from a background task, then deletes or flags the
 * local rows that went through. onPreExecute restores the stored user, because the booking queries
 * in doInBackground are scoped to MainApplication.getLoginUser. For each unsynced booking,
 * doInBackground sends edited service accept and decline flags, a changed status, queued SMS and
 * visit job statuses, attendance, and finally the whole booking as JSON. After the loop it handles
 * deleted unavailability rows, images with no question, and unsynced unavailability rows. Answer
 * images named in server responses are handed to UploadImageService from separate threads.
 */
package au.jallemex.app.service;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.SaveBookingOFResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllPropertyType;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAttendancee;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.BookingServiceProducts;
import au.jallemex.app.db.table.BookingStatus;
import au.jallemex.app.db.table.BookingTodayScheduledVisitJobStatus;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ImageOffline;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.db.table.ServicesProducts;
import au.jallemex.app.db.table.SmsJobStatus;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.User;
import au.jallemex.app.entities.ImageRequestObjectBookingDetails;
import au.jallemex.app.interfaces.OnUploadCallBack;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static au.jallemex.app.Utils.Utils.fixRequestObjects;
import static au.jallemex.app.Utils.Utils.sdfDateTime24hours;
import static au.jallemex.app.Utils.Utils.sdfDateTime24hoursLocal;
import static au.jallemex.app.Utils.Utils.sdfDateTimeToSend;
import static au.jallemex.app.Utils.Utils.sdfDateTimeToSendLocal;
import static au.jallemex.app.Utils.Utils.sdfTime12Hours;

/**
 * Takes no parameters, reports no progress and returns no result; each step writes to the server
 * or the local database itself. Most send methods are synchronized on this task instance, and
 * doInBackground calls them one after another.
 */
public class SendOfflineAsyncTask extends AsyncTask<Void, Void, Void> {

    /**
     * Log tag, the simple class name.
     */
    private static final String TAG = SendOfflineAsyncTask.class.getSimpleName();

    /**
     * One-shot flag passed to contractorUploadPhotoNew. It starts at 1 and is cleared to 0 by the
     * first photo post of this task, so within one task only that post gets 1; a new task instance
     * starts at 1 again.
     */
    int notifyCount = 1;

    /**
     * Guards the read-and-clear of notifyCount, since the photo posts run on separate threads
     * started from upload callbacks.
     */
    private final Object notifyLock = new Object();





    /**
     * AsyncTask runs this on the main thread before doInBackground. It reloads the stored user
     * into MainApplication so the booking queries below are scoped to it. A null user leaves the
     * current login user as it was, and any exception is recorded to Crashlytics and printed
     * without stopping the task.
     */
    @Override
    protected void onPreExecute() {
        try {
            User user = User.getUserDataBase();
            if (user != null) {
                MainApplication.setLoginUser(user);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        super.onPreExecute();
    }

    /**
     * Runs on a worker thread. For each booking returned as not synced it re-queries narrower
     * conditions by id; a null result means that kind of change has nothing pending for the
     * booking. The three steps after the loop run once, even when no booking is unsynced.
     */
    @Override
    protected Void doInBackground(Void... voids) {
        // A null or empty list skips the per-booking loop but not the steps after it.
        List<Booking> listBooking = Booking.getBookingsNotSync(MainApplication.getLoginUser());
        if (listBooking != null && !listBooking.isEmpty()) {
            for (Booking booking :listBooking){
                // Each id-specific lookup below returns null when the booking does not meet that
                // query's condition, and the matching send is then skipped.
                Booking bookingsIsSyncFalseService = Booking.getBookingsIsSyncFalseServiceIsOffline(MainApplication.getLoginUser(),booking.getId());
                if (bookingsIsSyncFalseService != null){
                    acceptAndDeclineServices(bookingsIsSyncFalseService);
                }
                Booking bookingsChangeStatusAndIsSyncFalse = Booking.getBookingsChangeStatusAndIsSyncFalse(MainApplication.getLoginUser(),booking.getId());
                if (bookingsChangeStatusAndIsSyncFalse != null){
                    changeStatus(bookingsChangeStatusAndIsSyncFalse);
                }
                // SMS statuses are queried by booking id inside sendSmsJobStatus, so this runs for
                // every booking in the list.
                sendSmsJobStatus(booking.getId());
                List<BookingTodayScheduledVisitJobStatus> listStatus = BookingTodayScheduledVisitJobStatus.getBookingTodayScheduledVisitJobStatusByBookingID(MainApplication.getLoginUser(),booking.getId());
                if (listStatus != null && !listStatus.isEmpty()) {
                    // The booking's answers are built once here and shared by every job status
                    // sent for it. A null result from getAnswerOffline is passed through as is.
                    sendBookingTodayScheduledVisitJobStatus(listStatus, getAnswerOffline(booking.getId()),booking.getId());
                }
                // Attendance rows are filtered by booking id and is_synced inside the method.
                sendNotSyncBookingAttendance(booking);
                // The booking is read again by id just before the full save; a null result skips
                // that save.
                Booking bookingsNotSync = Booking.getBookingsNotSync(MainApplication.getLoginUser(),booking.getId());
                if (bookingsNotSync != null){
                    sendOfflineData(bookingsNotSync);
                }
            }
        }
        // Deletions run first, so rows flagged deleted are removed locally before
        // sendNotSyncedUnavailables queries the unsynced rows at the end.
        deleteNotSyncedUnavailables();
        // The uploads start here but finish in callbacks and threads, which may still be running
        // after doInBackground returns.
        uploadImagesSavedOffline();
        sendNotSyncedUnavailables();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
    }


    /**
     * Sends each queued job status for one booking. Statuses are only sent while
     * MainApplication.isConnected is true. All rows for the booking id are deleted once the loop
     * ends, unless any were skipped because the device was offline or the response had no type.
     */
    private synchronized void sendBookingTodayScheduledVisitJobStatus(List<BookingTodayScheduledVisitJobStatus> listStatus, JSONArray getAnswerOffline, int BookingTodayScheduledVisitJobStatusBookingID) {
        try {
            // Starts true and is cleared by any status that is skipped. The delete at the end
            // therefore happens only when every status in the list was posted and answered with a
            // type.
            boolean allSent = true;
            for (int i = 0; i < listStatus.size(); i++) {
                BookingTodayScheduledVisitJobStatus mJobStatus = listStatus.get(i);
                // Second reference to the same status object, used by the anonymous Runnable
                // below.
                BookingTodayScheduledVisitJobStatus finalMJobStatus = mJobStatus;
                if (MainApplication.isConnected) {
                    // The booking is read by the status's own booking id to decide whether its
                    // times are sent in the booking's timezone.
                    Booking b = Booking.getByID(mJobStatus.getBooking_id());
                    String jobStatusTime = "";
                    if (mJobStatus.getJob_status_time() != null) {
                        // For bookings that are not virtual, times go through sdfDateTimeToSend; a
                        // null time is sent as an empty string.
                        jobStatusTime = sdfDateTimeToSend.format(mJobStatus.getJob_status_time());
                    }
                    String estimateTimeToFinish = "";
                    if (mJobStatus.getEstimate_time_to_finish() != null) {
                        estimateTimeToFinish = sdfDateTimeToSend.format(mJobStatus.getEstimate_time_to_finish());
                    }
                    String timezone ="";
                    // For a virtual booking both times are formatted again in the booking's
                    // timezone, and that timezone name is sent too; otherwise timezone stays "".
                    if (b != null && b.getBusiness_type() == Booking.BusinessType.virtual ) {
                        timezone =b.getTimezone();
                        // sdfDateTimeToSendLocal is a shared static formatter, so its zone is set
                        // right before each use here rather than assumed from an earlier call.
                        sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(timezone));
                        if (mJobStatus.getJob_status_time() != null) {
                            jobStatusTime = sdfDateTimeToSendLocal.format(mJobStatus.getJob_status_time());
                        }
                        if (mJobStatus.getEstimate_time_to_finish() != null) {
                            estimateTimeToFinish = sdfDateTimeToSendLocal.format(mJobStatus.getEstimate_time_to_finish());
                        }
                    }
                    // The same answers array goes with every status of the booking.
                    MsgTypeResponse msgTypeResponse = RequestWrapper.getTodayScheduledVisitJobStatus(mJobStatus.getScheduled_visit_job_status(), mJobStatus.getIs_base(), mJobStatus.getVisit_id(), mJobStatus.getBooking_id(), jobStatusTime, mJobStatus.getLat(), mJobStatus.getLon(), getAnswerOffline, estimateTimeToFinish, mJobStatus.getEstimated_time_arrival(), mJobStatus.getChange_job_status_to_running_late(), timezone);
                    // A missing response or a missing type moves on to the next status. The rows
                    // are then kept for the next run.
                    if (msgTypeResponse == null || msgTypeResponse.getType() == null) {
                        allSent = false;
                        continue;
                    }
                    // Only success has a case. Any other non-null type adds nothing but leaves
                    // allSent true, so such a status still counts as sent for the delete.
                    switch (msgTypeResponse.getType()) {
                        case success:
                            // Each link of the chain is checked because the answers are taken from
                            // the first result booking only. A success without answers starts no
                            // thread.
                            if (msgTypeResponse.getBooking() != null &&
                                    msgTypeResponse.getBooking().getResult() != null &&
                                    !msgTypeResponse.getBooking().getResult().isEmpty() &&
                                    msgTypeResponse.getBooking().getResult().get(0).getUpdateBookingAnswers() != null) {
                                // sendAnswerImage runs on its own thread, so this loop goes on to
                                // the next status without waiting for it.
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendAnswerImage(msgTypeResponse.getBooking().getResult().get(0).getUpdateBookingAnswers(), finalMJobStatus.getBooking_id());
                                    }
                                });
                                t.start();
                            }
                            break;
                    }
                } else {
                    // While offline the status is not posted and the rows are kept; the loop still
                    // walks the rest of the list without posting.
                    allSent = false;
                }
            }
            if (allSent) {
                // Deletes by the booking id passed in, not row by row from listStatus.
                BookingTodayScheduledVisitJobStatus.delete(BookingTodayScheduledVisitJobStatusBookingID);
            }
        } catch (Exception e) {
            // An exception from a request or from the delete is only printed. Statuses already
            // posted in this run then stay stored and are posted again next run.
            e.printStackTrace();
        }
    }


    /**
     * Posts a booking's offline status change as a form. The base fields are the booking id, the
     * status id from BookingStatus and the reason; extra fields depend on the status text, matched
     * ignoring case. Nothing local is changed here whatever the response; only answer images named
     * in the response are sent on.
     */
    private synchronized void changeStatus(Booking booking) {
        Log.i(TAG, "changeStatus: in");
        FormBody.Builder form = new FormBody.Builder();
        form.add("booking_id", booking.getId() + "");
        form.add("bookingStatus", BookingStatus.getStatusID(booking.getStatus()) + "");
        // String concatenation turns a null reason into the text "null".
        form.add("why", booking.getWhy() + "");
        // Only a Failed status carries the call-out fee.
        if (booking.getStatus().equalsIgnoreCase("Failed")) {
            form.add("call_out_fee", booking.getCall_out_fee() + "");
        }
        // On Hold and Quoted both carry the follow-up flag.
        if (booking.getStatus().equalsIgnoreCase("On Hold") || booking.getStatus().equalsIgnoreCase("Quoted")) {
            form.add("is_to_follow", booking.getIs_to_follow() + "");
            // to_follow is sent only when a follow-up time is set.
            if (booking.getTo_follow() != null) {
                form.add("to_follow", sdfDateTimeToSend.format(booking.getTo_follow()));
            }
        }
        // Only a Cancelled status carries the cancellation fee.
        if (booking.getStatus().equalsIgnoreCase("Cancelled")) {
            form.add("cancellation_fee", booking.getCancellation_fee() + "");
        }
        // The answers go as their JSON text; if getAnswerOffline returned null the field holds the
        // text "null".
        form.add("answers", "" + getAnswerOffline(booking.getId()));
        SaveBookingOFResponse saveBookingOFResponse = RequestWrapper.sendBookingStatus(form);
        // Answer images are sent only when the first returned booking has answers. A null response
        // or an empty bookings list ends the method with no further step.
        if (saveBookingOFResponse != null &&
                saveBookingOFResponse.getResult() != null &&
                saveBookingOFResponse.getResult().getBookings() != null &&
                !saveBookingOFResponse.getResult().getBookings().isEmpty() &&
                saveBookingOFResponse.getResult().getBookings().get(0).getUpdateBookingAnswers() != null) {
            // Runs sendAnswerImage on its own thread, with the local booking's id rather than the
            // returned one.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    sendAnswerImage(saveBookingOFResponse.getResult().getBookings().get(0).getUpdateBookingAnswers(), booking.getId());
                }
            });
            t.start();
        }

    }

    /**
     * Posts the accepted and rejected flags of the services edited offline as one JSON array for
     * the booking. Each entry carries the service id, the service row id as
     * original_contractor_service_booking_id, and both flags as "1" or "0"; an accepted, not
     * rejected service gives is_accepted "1" and is_rejected "0". The response is not read.
     */
    private synchronized void acceptAndDeclineServices(Booking booking) {
        Log.i(TAG, "acceptAndDeclineServices: in");
        JSONObject js;
        JSONArray contractorServicesAccepted = new JSONArray();
        if (booking.getBookingService() != null) {
            // The services are copied into a list for index access.
            ArrayList<BookingService> bookingServices = new ArrayList<>(booking.getBookingService());
            for (int i = 0; i < bookingServices.size(); i++) {
                // Services not edited offline are left out; if none were edited, an empty array is
                // still posted.
                if (bookingServices.get(i).isEdited_offline()) {
                    js = new JSONObject();
                    try {
                        js.put("service_id", bookingServices.get(i).getServiceID());
                        js.put("original_contractor_service_booking_id", bookingServices.get(i).getId());
                        js.put("is_rejected", bookingServices.get(i).getIs_rejected() ? "1" : "0");
                        js.put("is_accepted", bookingServices.get(i).getIs_accepted() ? "1" : "0");
                        contractorServicesAccepted.put(js);
                    } catch (JSONException e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }
            // Runs only when the service collection is non-null; a null collection posts nothing.
            RequestWrapper.getAcceptBooking(contractorServicesAccepted, booking.getId());
        }
    }

    /**
     * Serialises the booking, its extra days, and its services with their attributes and products
     * into one JSON object and posts it. Bookings in the response are saved on success and on
     * failure; service products only on success. JSON errors are printed; other exceptions are
     * also recorded to Crashlytics; either way the method ends there.
     */
    private synchronized void sendOfflineData(Booking booking) {
        Log.i(TAG, "SendOfflineAsyncTask Called ");
        HashMap<String, Object> hash = new HashMap<>();

        // Holds one JSON object per service; it is put as "services" after the loop.
        JSONArray mainArray = new JSONArray();
        JSONObject mainObject = new JSONObject();
        try {
            mainObject.put("business_type", booking.getBusiness_type());
            // Free-text fields go through Utils.fixRequestObjects before being put, here and in
            // the nested objects below.
            mainObject.put("street_address", Utils.fixRequestObjects(booking.getStreet_address()));
            mainObject.put("street_number", booking.getStreet_number());
            mainObject.put("suburb", Utils.fixRequestObjects(booking.getSuburb()));
            mainObject.put("unit_lot_number", booking.getUnit_lot_number());
            mainObject.put("accept_status", booking.getAccept_status());
            mainObject.put("booking_address", booking.getBooking_address());
            mainObject.put("booking_distance", booking.getBooking_distance());

            mainObject.put("booking_num", booking.getBooking_num());
            mainObject.put("convert_status", booking.getConvert_status());
            mainObject.put("created", booking.getCreated());
            // A missing customer throws here, and the generic catch ends the method before
            // anything is posted.
            mainObject.put("customer_id", booking.getCustomer().getId());
            mainObject.put("description", Utils.fixRequestObjects(booking.getDescription()));
            mainObject.put("gst", booking.getGst());
            mainObject.put("id", booking.getId());
            mainObject.put("is_change", booking.getIs_change());
            mainObject.put("call_out_fee", booking.getCall_out_fee());
            mainObject.put("cancellation_fee", booking.getCancellation_fee());

            mainObject.put("service_id", booking.getServiceId());
            mainObject.put("clone", booking.getClone());
            // Booking start and end use the 24-hour formatter, while job times use the send
            // formatter. A job time never set falls back to the booking start or end: a booking
            // with no job start time sends job_start_time formatted from booking_start. A null
            // booking start or end throws and ends the method before posting.
            String bookingStart = sdfDateTime24hours.format(booking.getBooking_start());
            String bookingEnd = sdfDateTime24hours.format(booking.getBooking_end());
            String jobStartTime = booking.getJob_start_time() != null ? sdfDateTimeToSend.format(booking.getJob_start_time()) : sdfDateTimeToSend.format(booking.getBooking_start());
            String jobFinishTime = booking.getJob_finish_time() != null ? sdfDateTimeToSend.format(booking.getJob_finish_time()) : sdfDateTimeToSend.format(booking.getBooking_end());
            // For virtual bookings every time is reformatted in the booking's timezone. Both
            // local formatters are set to that timezone first.
            if (booking.getBusiness_type() !=null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
                sdfDateTime24hoursLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                bookingStart = sdfDateTime24hoursLocal.format(booking.getBooking_start());
                bookingEnd = sdfDateTime24hoursLocal.format(booking.getBooking_end());
                // The same fallback to booking start and end applies in the booking's timezone.
                jobStartTime = booking.getJob_start_time() != null ? sdfDateTimeToSendLocal.format(booking.getJob_start_time()) : sdfDateTimeToSendLocal.format(booking.getBooking_start());
                jobFinishTime = booking.getJob_finish_time() != null ? sdfDateTimeToSendLocal.format(booking.getJob_finish_time()) : sdfDateTimeToSendLocal.format(booking.getBooking_end());
            }
            mainObject.put("booking_start", bookingStart);
            mainObject.put("booking_end", bookingEnd);
            // The timezone is sent for every booking, virtual or not.
            mainObject.put("timezone", booking.getTimezone());

            mainObject.put("job_start_time", jobStartTime);
            mainObject.put("job_finish_time", jobFinishTime);
            mainObject.put("estimate_time_to_arrive", booking.getEstimate_time_to_arrive());
            mainObject.put("estimate_time_to_finish", booking.getEstimate_time_to_finish());
            mainObject.put("onsite_client_name", Utils.fixRequestObjects(booking.getOnsite_client_name()));
            mainObject.put("extra_comment", Utils.fixRequestObjects(booking.getJob_extra_comments()));
            mainObject.put("is_visited", booking.getIs_visited());

            //Products
            JSONArray arrBuy = new JSONArray();
            // Booking-level products always go as an empty array; products are sent per service
            // inside each service entry.
            mainObject.put("products", arrBuy);
            // original_booking_id repeats the booking id.
            mainObject.put("original_booking_id", booking.getId());
            mainObject.put("po_box", booking.getPo_box());
            mainObject.put("postcode", booking.getPostcode());
            mainObject.put("qoute", booking.getQoute());

            mainObject.put("state", booking.getState());

            mainObject.put("city_id", booking.getCityID());
            // satisfaction is always sent empty.
            mainObject.put("satisfaction", "");

            String propertyType = getPropertyTypeID(booking.getProperty_type());
            // The property type name is mapped to its id by AllPropertyType.
            mainObject.put("property_type", Utils.fixRequestObjects(getPropertyTypeID(booking.getProperty_type())));

            // The status name is mapped to its id through getStatusID.
            mainObject.put("status", getStatusID(booking.getStatus()));
            mainObject.put("sub_total", booking.getSub_total());
            mainObject.put("total_discount", booking.getTotal_discount());
            mainObject.put("why", Utils.fixRequestObjects(booking.getWhy()));
            // The booking's VAT percentage is sent under the gst_percentage key.
            mainObject.put("gst_percentage", booking.getVat_percentage());


            Collection<BookingMultipleDays> bookingMultipleDays = booking.getBookingMultipleDays();
            JSONArray BookingDates = new JSONArray();
            if (bookingMultipleDays != null && bookingMultipleDays.size() > 0) {
                for (BookingMultipleDays bmd: bookingMultipleDays  ) {
                    // Base day entries are skipped, so BookingDates holds only the other days.
                    // With no days, or only a base day, it is sent as an empty array.
                    if (bmd.is_base())
                        continue;
                    JSONObject bmdJson = new JSONObject();

                    bmdJson.put("id", bmd.getId());
                    bmdJson.put("booking_id", bmd.getBooking().getId());
                    // is_deleted and is_new pass the day's own flags as they are.
                    bmdJson.put("is_deleted", bmd.is_deleted());

                    // These reuse the main booking's variables. Its values were already put above,
                    // so overwriting them here leaves mainObject unchanged. Each day has the same
                    // fallback: a day with no job start time sends its date start.
                    bookingStart = sdfDateTime24hours.format(bmd.getDateStart());
                    bookingEnd = sdfDateTime24hours.format(bmd.getDateEnd());
                    jobStartTime = bmd.getJob_start_time() != null ? sdfDateTimeToSend.format(bmd.getJob_start_time()) : sdfDateTimeToSend.format(bmd.getDateStart());
                    jobFinishTime = bmd.getJob_finish_time() != null ? sdfDateTimeToSend.format(bmd.getJob_finish_time()) : sdfDateTimeToSend.format(bmd.getDateEnd());
                    // Virtual bookings format each day in the parent booking's timezone, and each
                    // day is sent with that timezone.
                    if (booking.getBusiness_type() !=null && booking.getBusiness_type() == Booking.BusinessType.virtual) {
                        sdfDateTime24hoursLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                        sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                        bookingStart = sdfDateTime24hoursLocal.format(bmd.getDateStart());
                        bookingEnd = sdfDateTime24hoursLocal.format(bmd.getDateEnd());
                        jobStartTime = bmd.getJob_start_time() != null ? sdfDateTimeToSendLocal.format(bmd.getJob_start_time()) : sdfDateTimeToSendLocal.format(bmd.getDateStart());
                        jobFinishTime = bmd.getJob_finish_time() != null ? sdfDateTimeToSendLocal.format(bmd.getJob_finish_time()) : sdfDateTimeToSendLocal.format(bmd.getDateEnd());
                    }
                    bmdJson.put("booking_start", bookingStart);
                    bmdJson.put("booking_end", bookingEnd);
                    bmdJson.put("timezone", booking.getTimezone());

                    bmdJson.put("is_visited", bmd.getIs_visited());
                    bmdJson.put("onsite_client_name", fixRequestObjects(bmd.getOnsite_client_name()));
                    bmdJson.put("service_id", bmd.getService_id());
                    bmdJson.put("clone", bmd.getClone());

                    bmdJson.put("job_start_time", jobStartTime);
                    bmdJson.put("job_finish_time", jobFinishTime);
                    bmdJson.put("estimate_time_to_arrive", bmd.getEstimate_time_to_arrive());
                    bmdJson.put("estimate_time_to_finish", bmd.getEstimate_time_to_finish());
                    bmdJson.put("extra_comments", fixRequestObjects(bmd.getExtra_comments()));
                    bmdJson.put("is_new", bmd.is_new());


                    //Products
                    JSONArray arrBmdBy = new JSONArray();
                    // Like the booking, each day sends an empty products array.
                    bmdJson.put("products", arrBmdBy);

                    BookingDates.put(bmdJson);
                }
            }
            mainObject.put("BookingDates", BookingDates);

            //For Each Services
            Collection<BookingService> bookingServices = booking.getBookingService();
            // Stays true only if every service is free, so a booking with no services sends
            // is_free "true".
            boolean isAllFree = true;
            if (bookingServices != null && bookingServices.size() > 0) {
                for (Iterator<BookingService> iterator = bookingServices.iterator(); iterator.hasNext(); ) {
                    BookingService bookingService = iterator.next();
                    if (!bookingService.getIs_free())
                        isAllFree = false;
                    JSONObject js = new JSONObject();
                    // booking_id and original_booking_id both come from the service's own booking
                    // link; id and original_contractor_service_booking_id both carry the service
                    // row id.
                    js.put("booking_id", bookingService.getBooking().getId());
                    js.put("service_id", bookingService.getServiceID());
                    js.put("contractor_id", bookingService.getContractor_id());
                    js.put("edited_offline", bookingService.isEdited_offline() ? "1" : "0");
                    // A positive recorded service time wins; otherwise the estimate hours are
                    // sent. For example, a service time of 0.0 with an estimate of 2.5 sends
                    // "2.5".
                    if(bookingService.getService_time() > 0.0 ){
                        js.put("service_time", fixRequestObjects( bookingService.getService_time()+""));
                    }else{
                        js.put("service_time", fixRequestObjects( bookingService.getEstimate_hours()+""));
                    }
                    js.put("clone", bookingService.getClone());
                    js.put("id", bookingService.getId());
                    js.put("is_accepted", bookingService.getIs_accepted());
                    js.put("is_rejected", bookingService.getIs_rejected());
                    js.put("min_price", bookingService.getMin_price());
                    js.put("original_booking_id", bookingService.getBooking().getId());
                    js.put("original_contractor_service_booking_id", bookingService.getId());
                    // price_equassion is always sent empty.
                    js.put("price_equassion", "");
                    js.put("quantity", bookingService.getQuantity());
                    js.put("service_rate", bookingService.getServiceRateID());
                    js.put("technician", Utils.fixRequestObjects(bookingService.getTechnician()));
                    js.put("total", bookingService.getTotal());
                    js.put("unit_price", bookingService.getUnit_price());
                    js.put("consider_min_price",bookingService.getConsider_min_price());
                    js.put("tax_rate_id", bookingService.getTax_rate_id());
                    js.put("tax_value", bookingService.getTax_rate_value());

                    Collection<ServiceAttribute> serviceAttributes = bookingService.getServiceAttributes();
                    JSONArray childArray = new JSONArray();
                    // Each attribute whose view type is handled below becomes one child, built
                    // from its stored value, which is looked up by the attribute row id in
                    // copy_id.
                    if (serviceAttributes != null && serviceAttributes.size() > 0) {
                        for (Iterator<ServiceAttribute> iteratorTow = serviceAttributes.iterator(); iteratorTow.hasNext(); ) {
                            ServiceAttribute serviceAttribute = iteratorTow.next();
                            JSONObject child = new JSONObject();
                            String copy_service_attribute_variable_name = serviceAttribute.getServiceAttributeVariableName();
                            String copy_id = serviceAttribute.getId();
                            int attributeID = serviceAttribute.getAttributeID();

                            // The view type decides which stored lookup is used and whether the
                            // value is parsed.
                            switch (serviceAttribute.getViewTypeContractor()) {
                                case set:
                                case multiselect:
                                    child.put("attribute_id", attributeID);
                                    // the stored value is a JSON array of {value_id, cost} objects
                                    String serviceAtrributeID = getAttribueValue(copy_id);
                                    JSONArray jsonArr = new JSONArray();
                                    if (serviceAtrributeID != null && !serviceAtrributeID.equalsIgnoreCase("")) {
                                        try {
                                            JSONArray jsonArray = new JSONArray(serviceAtrributeID);
                                            JSONArray value_id_a = new JSONArray();
                                            JSONArray cost_a = new JSONArray();
                                            // Entries with an empty value_id are dropped; value_id
                                            // is sent as a number while cost stays text. For
                                            // example
                                            // [{"value_id":"4","cost":"10"},{"value_id":"","cost":"0"}]
                                            // sends value_id [4] and cost ["10"]. A parse error is
                                            // recorded, and the child is still added with only
                                            // attribute_id.
                                            for (int k = 0; k < jsonArray.length(); ++k) {
                                                JSONObject objJson = jsonArray.getJSONObject(k);
                                                if (objJson != null) {
                                                    String value_id = objJson.getString("value_id");
                                                    if (value_id != null && !value_id.equalsIgnoreCase("")) {
                                                        int numberInt = Integer.parseInt(value_id);
                                                        value_id_a.put(numberInt);
                                                        cost_a.put(objJson.getString("cost"));
                                                    }
                                                }
                                            }
                                            Log.i(TAG, "jsonArr" + value_id_a.toString());
                                            child.put("value_id", value_id_a);
                                            child.put("cost", cost_a);
                                        } catch (Exception ee) {
                                            FirebaseCrashlytics.getInstance().recordException(ee);
                                            ee.printStackTrace();
                                        }
                                    } else {
                                        // With no stored value, both keys get the same empty
                                        // array.
                                        child.put("value_id", jsonArr);
                                        child.put("cost", jsonArr);
                                    }
                                    childArray.put(child);
                                    break;
                                case dropdown:
                                // Dropdown and Enum send the selected value id from
                                // getAttribueValueID; the single-value types below send the stored
                                // value from getAttribueValue.
                                case Enum:
                                    child.put("attribute_id", attributeID);
                                    String serviceAtrributeValueID = getAttribueValueID(copy_id);
                                    Log.i(TAG, "serviceAttValueID " + serviceAtrributeValueID);
                                    child.put("value_id", fixRequestObjects(serviceAtrributeValueID));
                                    child.put("cost", fixRequestObjects(getAttributeValueCost(copy_id)));
                                    childArray.put(child);
                                    break;
                                case text_input:
                                    // Text attributes named Price or Quantity, in any case, are
                                    // left out of the attributes entirely.
                                    if (copy_service_attribute_variable_name.equalsIgnoreCase("Price"))
                                        break;
                                    if (copy_service_attribute_variable_name.equalsIgnoreCase("Quantity"))
                                        break;
                                    child.put("attribute_id", attributeID);
                                    child.put("value_id", fixRequestObjects(getAttribueValue(copy_id)));
                                    child.put("cost", fixRequestObjects(getAttributeValueCost(copy_id)));
                                    childArray.put(child);
                                    break;
                                // long_text follows the same rule as text_input, including the
                                // Price and Quantity skip.
                                case long_text:
                                    if (copy_service_attribute_variable_name.equalsIgnoreCase("Price"))
                                        break;
                                    if (copy_service_attribute_variable_name.equalsIgnoreCase("Quantity"))
                                        break;
                                    child.put("attribute_id", attributeID);
                                    child.put("value_id", fixRequestObjects(getAttribueValue(copy_id)));
                                    child.put("cost", fixRequestObjects(getAttributeValueCost(copy_id)));
                                    childArray.put(child);
                                    break;
                                // Checkbox, date and time attributes send the same three keys as
                                // text attributes, with no name-based skip.
                                case checkbox:
                                    child.put("attribute_id", attributeID);
                                    child.put("value_id", fixRequestObjects(getAttribueValue(copy_id)));
                                    child.put("cost", fixRequestObjects(getAttributeValueCost(copy_id)));
                                    childArray.put(child);
                                    break;

                                case date:
                                    child.put("attribute_id", attributeID);
                                    child.put("value_id", fixRequestObjects(getAttribueValue(copy_id)));
                                    child.put("cost", fixRequestObjects(getAttributeValueCost(copy_id)));
                                    childArray.put(child);
                                    break;
                                case time:
                                    child.put("attribute_id", attributeID);
                                    child.put("value_id", fixRequestObjects(getAttribueValue(copy_id)));
                                    child.put("cost", fixRequestObjects(getAttributeValueCost(copy_id)));
                                    childArray.put(child);
                                    break;
                                // Any other view type adds no child for that attribute.
                                default:
                                    break;

                            }
                        }
                    }

                    JSONArray productServices = new JSONArray();
                    //services Products
                    Collection<BookingServiceProducts> bookingServiceProducts = bookingService.getBookingServiceProducts();
                    if (bookingServiceProducts != null && bookingServiceProducts.size() > 0) {
                        for (BookingServiceProducts bookingServicesProduct: bookingServiceProducts) {
                            JSONObject childObject = new JSONObject();
                            // A product with is_custom 1 sends only its product text; with
                            // is_custom 0 it sends the product id, the quantity under "ltr" and
                            // the discount. Any other is_custom value sends only the common fields
                            // below.
                            if (bookingServicesProduct.getIs_custom() == 1){
                                childObject.put("product", bookingServicesProduct.getProduct());
                            } else if (bookingServicesProduct.getIs_custom() == 0){
                                childObject.put("product_id", bookingServicesProduct.getProductID());
                                childObject.put("ltr", bookingServicesProduct.getQuantity());
                                childObject.put("discount", bookingServicesProduct.getDiscount());
                                childObject.put("discount_type", bookingServicesProduct.getDiscountType());
                            }
                            childObject.put("sub_total", bookingServicesProduct.getSubTotal());
                            childObject.put("is_custom", bookingServicesProduct.getIs_custom());
                            childObject.put("markup", bookingServicesProduct.getMarkup());
                            childObject.put("markup_type", bookingServicesProduct.getMarkup_type());
                            childObject.put("product_cost", bookingServicesProduct.getProductCost());
                            // Per-product tax fields are sent only when the parent service is for
                            // products.
                            if (bookingService.isFor_products()) {
                                childObject.put("tax_rate_id", bookingServicesProduct.getTax_rate_id());
                                childObject.put("tax_rate", bookingServicesProduct.getTax_rate_value());
                            }
                            productServices.put(childObject);
                        }
                    }
                    js.put("attributes", childArray);
                    js.put("products", productServices);
                    // Every service entry is appended, even with no attributes or products, in
                    // which case it carries empty arrays.
                    mainArray.put(js);
                }
            }
            mainObject.put("services", mainArray);
            // is_free is sent as the string "true" or "false".
            mainObject.put("is_free", "" + isAllFree);
            hash.put("bookings", mainObject);
            // Posts the booking object; the response decides what is saved locally.
            SaveBookingOFResponse sss = RequestWrapper.postSaveBookingAndroid(mainObject, booking.getId()); // save
            // A null response saves nothing.
            if (sss == null) {
                return;
            }
            SaveBookingOFResponse.Result uploadArray = sss.getResult();
            // When the server reports failure, the bookings it returns are still passed to
            // Booking.saveBookings, and the method stops before the service products.
            if (!sss.getIsSuccess()) {
                if (uploadArray != null) {
                    Log.i(TAG, "Not sussess");
                    ArrayList<Booking> bookings = uploadArray.getBookings();
                    if (bookings != null) {
                        if (bookings.size() > 0) {
                            Booking.saveBookings(bookings);
                        }
                    }
                }
                return;
            }
            // On success the returned bookings are saved the same way.
            ArrayList<Booking> bookings = uploadArray.getBookings();
            if (bookings != null) {
                if (bookings.size() > 0) {
                    Booking.saveBookings(bookings);
                }
            }
            // Missing or empty service products end the method here.
            if (sss.getService_products() == null) {
                return;
            }
            if (sss.getService_products().isEmpty()) {
                return;
            }
            List<SaveBookingOFResponse.ServiceProductsSaveBooking> temp = sss.getService_products();
            for (SaveBookingOFResponse.ServiceProductsSaveBooking item : temp) {
                if (item.getProducts() != null && !item.getProducts().isEmpty()) {
                    for (ServicesProducts servPro : item.getProducts()) {
                        // Each returned product is linked to the contractor service of its item
                        // and keyed as copy id, a dash, then service id; copy id 12 under service
                        // 7 gives m_id "12-7". The copy id is also kept as copy_product_id before
                        // saving.
                        servPro.setContractorServices(ContractorServices.getContractorServiceByServicesId(item.getService_id()));
                        servPro.setM_id(servPro.getCopy_id() + "-" + item.getService_id());
                        servPro.setCopy_product_id(servPro.getCopy_id());
                        servPro.save();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Returns the stored value id for an attribute row id; used for dropdown and Enum attributes.
     */
    private String getAttribueValueID(String attID) {
        String res = ServiceAttributeValue.getServiceAtrributeValueID(attID);
        return res;
    }

    /**
     * Returns the stored value for an attribute row id; set and multiselect attributes parse it as
     * JSON, other types send it as is.
     */
    private String getAttribueValue(String attID) {
        String res = ServiceAttributeValue.getServiceAtrributeID(attID);
        return res;
    }

    /**
     * Returns the stored cost for an attribute row id and logs it.
     */
    private String getAttributeValueCost(String attID) {
        String res = ServiceAttributeValue.getServiceAttributeValueCostByAttributeId(attID);
        Log.i(TAG, "ServiceAttribute id is " + res);
        return res;
    }

    /**
     * Maps a property type name to its id.
     */
    private String getPropertyTypeID(String name) {
        return AllPropertyType.getPropertyTypeID(name);
    }

    /**
     * Maps a status name to its id through BookingStatus.
     */
    private String getStatusID(String s) {
        return BookingStatus.getStatusID(s);
    }


    /**
     * Posts the queued SMS job statuses for one booking in ascending _id order, each with its
     * estimate time in 12-hour form. A row is deleted only when the response carries a message;
     * any other row stays for the next run. A query error is printed and nothing is sent.
     */
    private void sendSmsJobStatus(int bookingID) {
        try {
            List<SmsJobStatus> list = MainApplication.smsJobStatusDao.queryBuilder().orderBy("_id", true).where().eq("booking_id", bookingID).query();
            if (list.size() != 0) {
                for (int i = 0; i < list.size(); i++) {
                    SmsJobStatus s = list.get(i);
                    MsgResponse res = RequestWrapper.postContractorLocationToCustomer(s.getBooking_id(), s.getStatus(), sdfTime12Hours.format(s.getEstimate_time()), 1, s.getIs_base(), s.getVisit_id());
                    if (res != null && res.getMsg() != null)
                        SmsJobStatus.delete(s.getId());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends this booking's unsynced check-ins and check-outs, with times in the booking timezone
     * for virtual bookings. A row is marked synced once the server took its post; a failed post
     * leaves it unsynced, so the next run sends it again.
     */
    private void sendNotSyncBookingAttendance(Booking booking) {
        try {
            // Only rows with is_synced 0 for this booking id are read.
            List<BookingAttendancee> list = MainApplication.bookingAttendanceeDao.queryBuilder().where().eq("is_synced", 0).and().eq("booking_id", booking.getId()).query();
            for (int i = 0; i < list.size(); i++) {
                BookingAttendancee s = list.get(i);
                // Starts as "", which is non-null, so a row whose check case is neither CHECK_IN
                // nor CHECK_OUT is marked synced without a post.
                String sent = "";
                if (s.getCheckCase() == BookingAttendancee.CHECK_IN) {
                    String checkInTime = sdfDateTimeToSend.format(s.getCheck_in_time());
                    if (booking.getBusiness_type() == Booking.BusinessType.virtual ) {
                        // The shared local formatter gets the booking's zone right before each
                        // use.
                        sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                        checkInTime = sdfDateTimeToSendLocal.format(s.getCheck_in_time());
                    }
                    sent = RequestWrapper.postCheckIn(s, checkInTime);
                } else if (s.getCheckCase() == BookingAttendancee.CHECK_OUT) {
                    String checkOutTime = sdfDateTimeToSend.format(s.getCheck_out_time());
                    if (booking.getBusiness_type() == Booking.BusinessType.virtual ) {
                        sdfDateTimeToSendLocal.setTimeZone(TimeZone.getTimeZone(booking.getTimezone()));
                        checkOutTime =  sdfDateTimeToSendLocal.format(s.getCheck_out_time());
                    }
                    sent = RequestWrapper.postCheckOut(s, checkOutTime);
                }
                if (sent != null) {
                    s.setIs_synced(1);
                    // The saved flag keeps the row out of the is_synced query on later runs.
                    s.save();
                }

            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the unavailability rows with is_synced 0. Rows already online are posted as updates if
     * main, and marked synced whatever the response. Rows created offline are posted as new if
     * main, and only the object the server returns is flagged. Unavailable.deleteUnOffline runs
     * after the loop, even for an empty list; an SQL error is printed and skips the rest,
     * including that call.
     */
    public void sendNotSyncedUnavailables() {
        try {
            List<Unavailable> list = MainApplication.unavailableDao.queryBuilder().where().eq("is_synced", 0).query();
            for (int i = 0; i < list.size(); i++) {
                Unavailable s = list.get(i);
                if (s.getIsOnline() == 1) {
                    if (s.isMain()) {
                        RequestWrapper.postUpdateUnavailable(s);
                    }
                    // Non-main online rows are marked synced too, without a post.
                    s.setIsSynced(1);
                    s.setIsOnline(1);
                    Unavailable.updateFlags(s);
                } else if (s.getIsOnline() == 0) {
                    Unavailable obj = null;
                    if (s.isMain()) {
                        obj = RequestWrapper.postSaveUnavailableOfflineTest(s);
                    }
                    // The flags go on the object the server returned, not on s. Non-main offline
                    // rows and failed offline posts are left as they were.
                    if (obj != null) {
                        obj.setIsSynced(1);
                        obj.setIsOnline(1);
                        Unavailable.updateFlags(obj);
                    }
                }
            }
            Unavailable.deleteUnOffline();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the unavailability rows flagged is_deleted. Main rows are deleted on the server
     * first, but the local row is deleted whatever that call returns, so a failed server delete is
     * not tried again by this method.
     */
    public void deleteNotSyncedUnavailables() {
        try {
            List<Unavailable> list = MainApplication.unavailableDao.queryBuilder().where().eq("is_deleted", 1).query();
            for (int i = 0; i < list.size(); i++) {
                Unavailable s = list.get(i);
                if (s.isMain()) {
                    RequestWrapper.deleteUnavailable(s);
                }
                Unavailable.delete(s);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads images that are not tied to a question, one upload per image. The local rows are
     * deleted before the uploads start, without waiting for the upload callbacks; an image whose
     * upload or photo post fails is stored again, so the next run sends it.
     */
    private void uploadImagesSavedOffline() {
        // The list is read before the delete below, so the removed rows stay in memory for the
        // loop and can be saved back.
        List<ImageOffline> imgList = ImageOffline.getAllOfflineImages();
        ImageOffline.DeleteAllImagesWithOutQuestionImages();
        if (imgList != null) {
            for (int i = 0; i < imgList.size(); i++) {
                // Images with a question id are skipped here; sendAnswerImage picks those up by
                // booking and question.
                if (imgList.get(i).getQuestion_id() == 0) {
                    // Each image is uploaded on its own, as a one-element list.
                    ArrayList<String> imgs = new ArrayList<>();
                    imgs.add(imgList.get(i).getImagePath());
                    try {
                        // Effectively final copy of the index for the callbacks, which read
                        // imgList by it after this loop has moved on.
                        int finalI = i;
                        RequestWrapper.uploadInputStream(MainApplication.getContext(), imgs, "jpg", Constants.IMAGE_ATTACHMENT, true, new OnUploadCallBack() {
                            // The overload without paths does nothing; the upload's paths arrive
                            // through the one below.
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onSuccess(ArrayList<String> file_paths) {
                                // The photo post runs on its own thread with the uploaded file
                                // paths; a false result saves the row back.
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // notifyCount is taken as 1 by the first photo post to start
                                        // and 0 by the ones after it, because the field is shared
                                        // across the callbacks.
                                        int notify;
                                        synchronized (notifyLock) {
                                            notify = notifyCount;
                                            notifyCount = 0;
                                        }
                                        if (!RequestWrapper.contractorUploadPhotoNew(
                                                "" + imgList.get(finalI).getBooking(), "" + imgList.get(finalI).getService(), "" + imgList.get(finalI).getTag(), imgList.get(finalI).getComment(), file_paths, notify))
                                            imgList.get(finalI).save();
                                    }});
                                t.start();
                            }
                            @Override
                            public void onFailed() {
                                // A failed upload saves the row back so the next run uploads it
                                // again.
                                imgList.get(finalI).save();
                            }
                        });
                    } catch (Exception e) {
                        // An exception while starting the upload is only printed; the row was
                        // already deleted above and is not saved back.
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    /**
     * Collects every offline image stored for each answer's question on this booking and hands the
     * whole list to UploadImageService in one start. Answers without images add nothing, and if no
     * image is found the service is not started. Called on its own thread from changeStatus and
     * the job status send.
     */
    private void sendAnswerImage(Collection<UpdateBookingAnswer> answerArrayList, int BookingID) {
        try {
            if (answerArrayList != null && answerArrayList.size() > 0) {
                List<ImageRequestObjectBookingDetails> answerArr = new ArrayList<>();
                Iterator iterator = answerArrayList.iterator();
                while (iterator.hasNext()) {
                    UpdateBookingAnswer obj = (UpdateBookingAnswer) iterator.next();
                    List<ImageOffline> imgs = ImageOffline.getOfflineImagesByBookingAndQuestion(BookingID,obj.getQuestion_id());
                    ImageRequestObjectBookingDetails s;
                    if (imgs != null && !imgs.isEmpty()) {
                        for (int i = 0; i < imgs.size(); i++) {
                            s = new ImageRequestObjectBookingDetails();
                            s.setBookingId(String.valueOf(BookingID));
                            s.setQuestion_id(String.valueOf(obj.getQuestion_id()));
                            s.setImageFile(imgs.get(i).getImagePath());
                            answerArr.add(s);
                        }
                    }

                }
                if (!answerArr.isEmpty()) {
                    Intent intent = new Intent(MainApplication.getContext(), UploadImageService.class);
                    intent.putExtra("imgList",  (Serializable) answerArr);
                    // The booking id is read back from the first entry; every entry holds the same
                    // id, since each is set from BookingID.
                    intent.putExtra("bookingID",  Utils.ParseInteger(answerArr.get(0).getBookingId()));
                    intent.putExtra("UploadImageLocation", 10); // getting from SendOfflineAsyncTask is 10
                    MainApplication.getContext().startService(intent);
                }
            }
        } catch (Exception e) {
            // Errors while collecting images or starting the service are only printed.
            e.printStackTrace();
        }
    }

    /**
     * Looks up the stored answers for the booking with the given id and returns what
     * Utils.getAnswersToSave builds from a copy of them; any exception is printed and null returned.
     */
    private JSONArray getAnswerOffline(int id) {
        try {
            List<UpdateBookingAnswer> answerList = UpdateBookingAnswer.getAnswersByBookingId("" + id);
            return Utils.getAnswersToSave(new ArrayList<UpdateBookingAnswer>(answerList));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
