/*
 * Exercises the app's local database tables against the test web service. One test writes a user
 * row and reads it back. The others sign that user in and run the app's sync, so the booking,
 * booking-service and dashboard tables are filled from the server's bookings before they are
 * queried. setUp clears the stored user and the login user so each test begins signed out.
 * tearDown restores the default time zone captured in setUp, so a zone change made during a test
 * does not reach later tests.
 */
package au.jallemex.app.db.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import au.jallemex.app.TestWebService;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import server.WebService;

/** The contractor's local store: the stored user, the dashboard's day queries and a booking's removal. */
@RunWith(RobolectricTestRunner.class)
public class BookingDashboardTest {

    private WebService service;
    private TimeZone deviceZone;

    @Before
    public void setUp() throws Exception {
        deviceZone = TimeZone.getDefault();
        service = TestWebService.start();
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(deviceZone);
    }

    /** Stores the seed's contractor as the login answer would, signed in on the replacement server. */
    private User storeContractor() throws Exception {
        User user = new User();
        user.setUser_id(11);
        user.setEmail("sam.fieldworker@sparkle.example");
        user.setPassword("Sam12345");
        // The token is issued by the service's own store for the account, so requests the app
        // makes with this user are accepted by that service.
        user.setAccess_token(service.store().issueToken(service.store().accounts("sam.fieldworker@sparkle.example").get(0)));
        user.setUser_time_zone(service.store().zone().getId());
        user.setNew_user(false);
        MainApplication.userDao.createOrUpdate(user);
        return user;
    }

    /** Logs the stored contractor in and downloads his bookings through the app's sync. */
    private User syncBookings() throws Exception {
        storeContractor();
        // Reads the user back from the database rather than reusing the object just stored, so the
        // login user is the row the app itself would load.
        User user = User.getUserDataBase();
        MainApplication.setLoginUser(user);
        MainApplication.setDateFormat();
        // The sync fills the booking, booking-service and dashboard tables that the tests then
        // query.
        Utils.getSyncData();
        return user;
    }

    /**
     * A booking may appear on several dashboard rows, so ids are collected once each in query
     * order; rows for 1001, 1001, 1002 give [1001, 1002].
     */
    private static List<Integer> bookingIds(List<BookingDashboard> visits) {
        List<Integer> ids = new ArrayList<>();
        for (BookingDashboard visit : visits) {
            if (!ids.contains(visit.getBooking().getId())) {
                ids.add(visit.getBooking().getId());
            }
        }
        return ids;
    }

    @Test
    public void storedContractorIsTheDatabaseUser() throws Exception {
        String token = storeContractor().getAccess_token();
        User stored = User.getUserDataBase();
        assertNotNull(stored);
        assertEquals(11, stored.getUser_id());
        assertEquals("sam.fieldworker@sparkle.example", stored.getEmail());
        assertEquals(token, stored.getAccess_token());
        assertTrue(User.isUserPresent("sam.fieldworker@sparkle.example", "Sam12345"));
    }

    @Test
    public void dashboardPicksTheChosenDaysBookings() throws Exception {
        // Marking 1003 as a job request on the server before the sync lets the last assertion
        // check that the day list excludes job requests.
        service.store().find("bookings", "original_booking_id", 1003).addProperty("job_request", true);
        User user = syncBookings();
        Calendar today = Calendar.getInstance();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);

        // Today: 1001 at 09:00 and 1002 at 13:00; yesterday: 1004; tomorrow: the job request 1003.
        assertEquals(2, BookingDashboard.getBookingCount(today.getTime()));
        assertEquals(Arrays.asList(1004), bookingIds(BookingDashboard.getBookingsByUserOrderByDay(user, yesterday.getTime())));
        List<BookingDashboard> todays = BookingDashboard.getBookingsByUserOrderByDay(user, today.getTime());
        // The list is compared in order, so sorting by start time within the day is part of what
        // is checked.
        assertEquals(Arrays.asList(1001, 1002), bookingIds(todays));
        // The day list leaves job requests out.
        assertTrue(BookingDashboard.getBookingsByUserOrderByDay(user, tomorrow.getTime()).isEmpty());
    }

    @Test
    public void deletingABookingRemovesItsServices() throws Exception {
        syncBookings();
        // Before deleting, the booking, its service 1 and exactly one dashboard row exist, so the
        // nulls that follow come from the delete and not from missing data.
        assertNotNull(Booking.getByID(1001));
        assertNotNull(BookingService.getServiceByServiceIdAndBookingId(1001, 1));
        assertEquals(1, MainApplication.bookingDashboardDao.queryForEq(BookingDashboard.KEY_BOOKING_ID, 1001).size());

        // Removes the booking row together with its booking-service and dashboard rows, as the
        // assertions below show.
        Booking.DeleteBookingByID(1001);

        assertNull(Booking.getByID(1001));
        assertNull(BookingService.getServiceByServiceIdAndBookingId(1001, 1));
        assertTrue(MainApplication.bookingDashboardDao.queryForEq(BookingDashboard.KEY_BOOKING_ID, 1001).isEmpty());
        // Booking 1002 survives, so the delete reaches only the given id.
        assertNotNull(Booking.getByID(1002));
    }
}
