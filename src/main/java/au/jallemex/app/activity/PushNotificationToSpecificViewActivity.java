/*
 * Routes a tapped push notification to the booking it names or, failing that, to the notification
 * list. onCreate reads the booking id and the notification type from the intent. When the booking
 * is already stored locally, it opens the booking details at once, unless the type is the
 * assignment alarm. Otherwise it either opens the notification list for deleted or moved bookings,
 * or calls getBookingData, which fetches and saves the booking on a background thread and then
 * picks a screen on the UI thread. Every path ends by finishing this activity.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.service.fcm.MyFirebaseMessagingService;

import java.util.ArrayList;

public class PushNotificationToSpecificViewActivity extends BaseActivity {
    private static final String TAG = "PushNotificationToSpecificViewActivity";
    /**
     * Stays 0 when the intent carries no id, and 0 rules out the server-fetch branch below.
     */
    int booking_id = 0;
    String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_push_notification_to_specific_view);
        ImageView iv_close = findViewById(R.id.iv_close);
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        Intent intent = getIntent();

        if (intent != null) {
            // The id arrives as a string extra and is parsed, while the details screen receives it
            // as an int.
            String bID = intent.getStringExtra("bookingID");
            type = intent.getStringExtra("type");
            if (bID != null)
                booking_id = Integer.parseInt(bID);
        }


        Booking booking = Booking.getByID(booking_id);

        // The assignment alarm type skips the stored copy even when the booking exists. For
        // example, a stored booking 12 with that type falls through to the next branch and is
        // fetched again.
        if (booking != null && (type == null || !type.equalsIgnoreCase("assignment method alarm"))) {
            Log.i(TAG, "ToSpecificViewActivity: Found Booking In database");
            Intent goToBooking = new Intent(this, BookingDetailesActivityNew.class);
            goToBooking.putExtra("bookingID", booking_id);
            goToBooking.putExtra("isNewBooking", true);
            startActivity(goToBooking);
            finish();
        } else if (booking_id != 0 && type != null) {

            Log.i(TAG, "ToSpecificViewActivity: get Data from server");
            //Check not this notification that booking is for deleted or moved to other
            if (!type.equalsIgnoreCase(MyFirebaseMessagingService.BOOKING_DELETED)
                    && !type.equalsIgnoreCase(MyFirebaseMessagingService.BOOKING_DELETED_FOREVER)
                    && !type.equalsIgnoreCase(MyFirebaseMessagingService.BOOKING_MOVED_TO_OTHER)) {
                getBookingData(type, booking_id);
            } else {
                Intent intentNoti = new Intent(this, NotificationActivity.class);
                intentNoti.putExtra("comeFromNotification", true);
                startActivity(intentNoti);
                finish();
            }


        } else {
            Intent intentNoti = new Intent(this, NotificationActivity.class);
            intentNoti.putExtra("comeFromNotification", true);
            startActivity(intentNoti);
            finish();
        }


    }

    /**
     * Fetches the booking on a background thread, saves any bookings returned, and then reopens
     * the booking from the local database on the UI thread. That final read decides between the
     * details screen and the notification list.
     */
    private void getBookingData(String type, Integer booking_id) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i(TAG, "ToSpecificViewActivity: start get booking");
                    MainApplication.sContext = getApplicationContext();
                    GetAllBookingResponse getAllBookingResponse = null;
                    // Contractor-assignment notifications and their alarm use the job-request
                    // endpoint; all other types use the general lookup by id.
                    if (type.equalsIgnoreCase("booking assigned to contractor")
                            || type.equalsIgnoreCase("assignment method alarm")) {
                        getAllBookingResponse = RequestWrapper.getDataByIDJobRequestNotification(Utils.DiscussionType.booking, booking_id);
                    } else {
                        getAllBookingResponse = RequestWrapper.getDataByID(Utils.DiscussionType.booking, booking_id);
                    }
                    Log.i(TAG, "ToSpecificViewActivity: finish get booking");

                    // A server message is only toasted; the result that comes with it is still
                    // saved below.
                    if (getAllBookingResponse != null && getAllBookingResponse.getAuthrezed()) {
                        if (getAllBookingResponse.getMsg() != null) {
                            final String msg = getAllBookingResponse.getMsg();
                            // Toasts must be shown from the UI thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                                }
                            });
                        }

                        GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = getAllBookingResponse.getResultAllBookingObject();

                        if (resultAllBookingObject != null) {

                            ArrayList<Booking> bookingArrayList = resultAllBookingObject.getBookings();
                            // Only a non-empty list is saved; an empty one leaves the stored
                            // bookings unchanged.
                            if (bookingArrayList != null && bookingArrayList.size() > 0) {
                                Booking.saveBookings(bookingArrayList);
                            }

                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Runs whether the fetch succeeded, failed or threw, so the screen always moves
                // on. A booking saved above, or one already stored, opens its details.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Booking booking = Booking.getByID(booking_id);
                        if (booking != null) {
                            Intent goToBooking = new Intent(PushNotificationToSpecificViewActivity.this, BookingDetailesActivityNew.class);
                            goToBooking.putExtra("bookingID", booking_id);
                            goToBooking.putExtra("isNewBooking", true);
                            startActivity(goToBooking);
                        } else//go to notification
                        {
                            Intent notiActivity = new Intent(PushNotificationToSpecificViewActivity.this, NotificationActivity.class);
                            notiActivity.putExtra("comeFromNotification", true);
                            // When offline, the no_connection flag is passed to the notification
                            // list.
                            if (!MainApplication.isConnected)
                                notiActivity.putExtra("no_connection", true);
                            startActivity(notiActivity);
                        }
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

                        finish();
                    }
                });


            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then the notification list opens. Leaving by the
        // back key or the close icon therefore lands on that list.
        super.onBackPressed();
        Intent notiActivity = new Intent(PushNotificationToSpecificViewActivity.this, NotificationActivity.class);
        notiActivity.putExtra("comeFromNotification", true);
        startActivity(notiActivity);
        finish();
    }
}
