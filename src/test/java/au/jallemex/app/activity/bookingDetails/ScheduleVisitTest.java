package au.jallemex.app.activity.bookingDetails;

import static au.jallemex.app.activity.bookingDetails.ContactBookingDetailsActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.User;
import server.Json;
import server.WebService;

/** C15: from a booking's schedule tab, the contractor schedules the next visit. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleVisitTest {

    private WebService service;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        ContactBookingDetailsActivityTest.logIn("sam.fieldworker@sparkle.example", "Sam12345", false);
        Booking.saveBookings(RequestWrapper.getDataByID(Utils.DiscussionType.booking, 1001)
                .getResultAllBookingObject().getBookings());
    }

    @Test
    public void theNextVisitIsScheduled() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDetailesActivityNew.class)
                .putExtra("bookingID", 1001);
        BookingDetailesActivityNew activity = Robolectric.buildActivity(BookingDetailesActivityNew.class, intent)
                .setup().get();
        idle();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        RecyclerView visits = activity.findViewById(R.id.rv_list_schedule_visit);
        visits.measure(0, 0);
        visits.layout(0, 0, 1000, 4000);
        View footer = visits.getChildAt(visits.getChildCount() - 1).findViewById(R.id.add_schedule_visit);
        footer.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        MainApplication.isConnected = true;
        dialog.findViewById(R.id.tv_submit).performClick();
        idle();
        assertEquals(2, Json.array(service.store().find("bookings", "original_booking_id", 1001), "merged_multiple_days").size());
    }
}
