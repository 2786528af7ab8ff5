package au.jallemex.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Locale;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import au.jallemex.app.R;
import au.jallemex.app.TestWebService;
import au.jallemex.app.Utils.DashCalUtils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import server.WebService;

/** The contractor's dashboard: the day's jobs after the login's sync. */
@RunWith(RobolectricTestRunner.class)
public class ContractorDashBoardNewTest {

    private WebService service;
    private Context app;

    @Before
    public void setUp() throws Exception {
        service = TestWebService.start();
        app = RuntimeEnvironment.getApplication();
        // The app's statics and its open database outlive one test in this JVM.
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
    }

    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /**
     * Logs the contractor in to the seed's company (as after the company pick) against the
     * web-service replacement, stores the user the way LoginActivity does with the server's
     * answer, then lets HelloActivity's sync fill the tables and returns the dashboard intent it
     * starts.
     */
    private Intent logInAndSync() throws Exception {
        TestWebService.logInContractor("sam.fieldworker@sparkle.example", "Sam12345");

        HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 120 && next == null; i++) {
            idle(1);
            next = shadowOf(hello).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(ContractorDashBoardNew.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }

    @Test
    public void todaysBookingShowsInACard() throws Exception {
        Intent intent = logInAndSync();
        // The login's sync told the server what it stored, so the dashboard's own sync brings none
        // of it again (rewriting a booking drops its customer row until it is written back).
        String again = RequestWrapper.getUpdatedBookings();
        assertTrue(again, MainApplication.gson.fromJson(again, GetAllBookingResponse.class).getResultAllBookingObject().getBookings().isEmpty());
        ContractorDashBoardNew dashboard = Robolectric.buildActivity(ContractorDashBoardNew.class, intent).setup().get();
        // The cards as first drawn, while that sync runs, name each job's customer.
        StringBuilder first = new StringBuilder();
        texts(dashboard.findViewById(R.id.vp_booking_list), first);
        assertTrue(first.toString(), first.toString().contains("Chris Customer") && first.toString().contains("Dana Shopkeeper"));
        idle(8);
        StringBuilder cards = new StringBuilder();
        texts(dashboard.findViewById(R.id.vp_booking_list), cards);
        // Today's B-1001 is Chris Customer's clean at 5 Market Street.
        assertTrue(cards.toString(), cards.toString().contains("Chris Customer"));
        assertTrue(cards.toString(), cards.toString().contains("5 Market Street"));
        // Dana's shop (B-1002) is 23.4 km away: about 29 minutes' drive, at the 50 km/h the card reckons with.
        assertTrue(cards.toString(), cards.toString().contains("23.40 km / 29Minute"));
        // Today's two bookings, B-1001 ($155, its GST inside) and B-1002 ($180), in the count and the total.
        assertEquals("2", ((TextView) dashboard.findViewById(R.id.txt_bookings_count_new)).getText().toString());
        assertEquals("$335.00", ((TextView) dashboard.findViewById(R.id.txt_total_cost_revenue_m)).getText().toString());
        // Each follows its word; a card's "$" sits on its figure's line after its word.
        assertEquals("Bookings", TestWebService.wordsBefore(dashboard.findViewById(R.id.txt_bookings_count_new)));
        assertEquals("Total", TestWebService.wordsBefore(dashboard.findViewById(R.id.txt_total_cost_revenue_m)));
        // Sydney's forecast for today reads with its unit.
        assertEquals("24\u00b0C", ((TextView) dashboard.findViewById(R.id.m_tempDegree)).getText().toString());
        // The map's Close shows only once the map is opened full screen.
        assertEquals("[]", TestWebService.shown(dashboard.getWindow().getDecorView(), R.id.ll_close_map_view).toString());
        // The route button (its distance hidden while it is estimated) says Route.
        assertEquals("[ll_route]", TestWebService.shown(dashboard.getWindow().getDecorView(), R.id.ll_route).toString());
        assertEquals("Route", TestWebService.wordsBefore(dashboard.findViewById(R.id.txtEstDistance)));
        View today = card((ViewGroup) dashboard.findViewById(R.id.vp_booking_list), "5 Market Street");
        TestWebService.assertMoneyLine(today.findViewById(R.id.tv_price_symbol), today.findViewById(R.id.tv_price));
        // An accepted job today offers the day's steps, not a new request's answers.
        StringBuilder shown = new StringBuilder();
        shownTexts(card((ViewGroup) dashboard.findViewById(R.id.vp_booking_list), "5 Market Street"), shown);
        assertTrue(shown.toString(), shown.toString().contains("On my way\nRunning late\nNo longer attending\n"));
        assertFalse(shown.toString(), shown.toString().contains("Accept") || shown.toString().contains("Decline"));
        // A tap on the map opens it full screen: its Close shows.
        TestWebService.tapInView(dashboard.findViewById(R.id.mapView));
        idle(2);
        assertEquals("[ll_close_map_view]", TestWebService.shown(dashboard.getWindow().getDecorView(), R.id.ll_close_map_view).toString());
    }

    /** The texts of a card that show (they and their groups are visible). */
    private static void shownTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The view with the given id that shows the given text, or null. */
    static View find(View view, int id, String text) {
        if (view.getId() == id && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The page of the card pager that holds the given text, or null. */
    static View card(ViewGroup pager, String text) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            StringBuilder page = new StringBuilder();
            texts(pager.getChildAt(i), page);
            if (page.toString().contains(text)) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void anAcceptTheServerNeverAnswersOffersAcceptAgain() throws Exception {
        Intent intent = logInAndSync();
        ContractorDashBoardNew dashboard = Robolectric.buildActivity(ContractorDashBoardNew.class, intent).setup().get();
        idle(4);
        String tomorrow = String.format(Locale.US, "%02d", DashCalUtils.getNow().plusDays(1).getDayOfMonth());
        find(dashboard.getWindow().getDecorView(), R.id.mon_txt, tomorrow).performClick();
        idle(4);
        View card = card((ViewGroup) dashboard.findViewById(R.id.vp_booking_list), "Chris Customer");
        MainApplication.isConnected = true;
        // The web service is out of reach (nothing listens on port 1) when Accept is tapped.
        TestWebService.point("localhost:1");
        TestWebService.tapInView(card.findViewById(R.id.tv_accept));
        idle(8);
        assertEquals(View.VISIBLE, card.findViewById(R.id.tv_accept).getVisibility());
        assertEquals(View.GONE, card.findViewById(R.id.ll_pb_accept).getVisibility());
    }

    @Test
    public void acceptingAJobRequestFromItsCardAcceptsTheBooking() throws Exception {
        Intent intent = logInAndSync();
        ContractorDashBoardNew dashboard = Robolectric.buildActivity(ContractorDashBoardNew.class, intent).setup().get();
        idle(4);
        // Tomorrow's B-1003 is Chris Customer's job request awaiting the contractor's answer. The
        // week calendar's first page starts today, so its second day is tomorrow.
        String tomorrow = String.format(Locale.US, "%02d", DashCalUtils.getNow().plusDays(1).getDayOfMonth());
        View day = find(dashboard.getWindow().getDecorView(), R.id.mon_txt, tomorrow);
        assertNotNull(day);
        day.performClick();
        idle(4);
        View card = card((ViewGroup) dashboard.findViewById(R.id.vp_booking_list), "Chris Customer");
        assertNotNull(card);
        StringBuilder shown = new StringBuilder();
        shownTexts(card, shown);
        // A new request offers only its answers.
        assertTrue(shown.toString(), shown.toString().endsWith("Decline\nAccept\n"));
        assertFalse(shown.toString(), shown.toString().contains("On my way") || shown.toString().contains("assignment"));
        // MainApplication's reachability probe asks an outside host this run can't reach; the
        // web-service replacement is reachable.
        MainApplication.isConnected = true;
        // On a phone's screen the card's Accept lies below the fold: a finger scrolls to it.
        TestWebService.tapInView(card.findViewById(R.id.tv_accept));
        idle(8);
        JsonObject booking = service.store().find("bookings", "original_booking_id", 1003);
        assertEquals("accepted", booking.get("accept_status").getAsString());
    }
}
