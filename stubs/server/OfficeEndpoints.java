// Stand-in for the company's web service (not to be had): the office user's side — the map of a
// field worker's jobs or of a booking with the field workers around it (as JSON for the app, or
// as a portal page the app reads it from), and the office portal's pages about the store's
// bookings, field workers, notifications and searches.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OfficeEndpoints implements Endpoints {

    @Override
    public void register(Router router, final Store store) {
        router.on("office-user/get-map-info", r -> mapInfo(store, r));
        router.page("/dashboard", r -> dashboard(store, r));
        router.page("/calendar", r -> calendar(store, r));
        router.page("/booking/view/", r -> bookingPage(store, r));
        router.page("/settings/contractor-info/", r -> fieldworkerPage(store, r));
        router.page("/notifications", r -> notificationsPage(store, r));
        router.page("/search", r -> searchPage(store, r));
        router.page("/logout", r -> logout(store, r));
    }

    // ---- the map

    private static String price(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static DateTimeFormatter format(Store store, String key, String fallback) {
        String pattern = Json.str(Json.object(store.section("settings"), "dateTime_format"), key);
        try {
            return DateTimeFormatter.ofPattern(pattern == null ? fallback : pattern, Locale.US);
        } catch (IllegalArgumentException e) {
            return DateTimeFormatter.ofPattern(fallback, Locale.US);
        }
    }

    /** A booking as a marker on the map (MapBookings) with its visits' dates and times. */
    private static JsonObject mapBooking(Store store, JsonObject b) {
        JsonObject status = null;
        for (JsonElement e : store.table("booking_statuses")) {
            if (BookingSyncEndpoints.slug(Json.str(e.getAsJsonObject(), "booking_status")).equals(BookingSyncEndpoints.slug(Json.str(b, "status")))) {
                status = e.getAsJsonObject();
            }
        }
        DateTimeFormatter day = format(store, "date_format", "dd/MM/yyyy");
        DateTimeFormatter time = format(store, "time_format", "hh:mm a");
        JsonArray visits = new JsonArray();
        JsonArray source = Json.array(b, "merged_multiple_days");
        if (source.size() == 0) {
            source = new JsonArray();
            source.add(b);
        }
        for (JsonElement e : source) {
            JsonObject v = e.getAsJsonObject();
            try {
                LocalDateTime start = LocalDateTime.parse(Json.str(v, "booking_start"), Store.DATE_TIME);
                LocalDateTime end = LocalDateTime.parse(Json.str(v, "booking_end"), Store.DATE_TIME);
                visits.add(Json.obj("booking_start_date", start.format(day), "booking_start_time", start.format(time), "booking_end_time", end.format(time)));
            } catch (Exception ignored) {
                // a visit without readable times has no row
            }
        }
        JsonObject customer = Customers.record(store, Json.integer(b, "customer_id"));
        return Json.obj("booking_id", Json.integer(b, "original_booking_id"), "booking_num", Json.str(b, "booking_num"),
                "booking_status", Json.str(b, "status"), "booking_status_color", status == null ? "#9E9E9E" : Json.str(status, "color"),
                "booking_price", price(Customers.total(b)), "currency_symbol", Json.str(store.section("settings"), "currency_symbol"),
                "booking_address", Json.str(b, "booking_address"), "booking_lat", Json.str(b, "lat"), "booking_lon", Json.str(b, "lon"),
                "customer_id", Json.integer(b, "customer_id"), "customer_name", Customers.name(customer), "merged_visits", visits, "booking", true);
    }

    /** A field worker as a marker (Contractors), with the distance to the place when one is given. */
    private static JsonObject mapWorker(Store store, Request r, JsonObject user, JsonObject place) {
        String distance = "";
        if (place != null) {
            double km = CustomerBookingEndpoints.distanceKm(Json.number(user, "lat"), Json.number(user, "lon"), Json.number(place, "lat"), Json.number(place, "lon"));
            distance = Math.round(km * 10) / 10.0 + " " + Json.str(store.section("settings"), "distance_unit");
        }
        return Json.obj("contractor_id", Json.integer(user, "user_id"), "contractor_name", Json.str(user, "display_name"),
                "contractor_avatar", Customers.fileUrl(r, Customers.text(Json.str(user, "avatar"))), "contractor_distance", distance,
                "contractor_rate", String.valueOf(Json.number(user, "contractor_rate")), "contractor_lat", Json.str(user, "lat"),
                "contractor_lon", Json.str(user, "lon"), "contractor", true);
    }

    /** Whether the field worker offers every service of the booking. */
    private static boolean offers(Store store, JsonObject user, JsonObject booking) {
        for (JsonElement s : Json.array(booking, "services")) {
            boolean found = false;
            for (JsonElement l : store.table("contractor_services")) {
                JsonObject link = l.getAsJsonObject();
                found |= Json.integer(link, "contractor_id") == Json.integer(user, "user_id")
                        && Json.integer(link, "service_id") == Json.integer(s.getAsJsonObject(), "service_id") && !Json.flag(link, "is_disabled");
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * type fieldworker: the field worker's jobs from today on; type booking: the booking's
     * addresses with the field workers who can do it, nearest first; type customer: the
     * customer's addresses with the field workers around.
     */
    private static JsonObject mapData(Store store, Request r) {
        String type = r.get("type", "").trim().toLowerCase();
        int id = r.integer("item_id", 0);
        JsonArray bookings = new JsonArray();
        JsonArray addresses = new JsonArray();
        JsonArray workers = new JsonArray();
        if (type.equals("fieldworker")) {
            JsonObject user = store.find("users", "user_id", id);
            if (user == null || !Store.FIELDWORKER.equals(Json.str(user, "role"))) {
                return Json.error("There is no field worker " + r.get("item_id") + ".");
            }
            List<JsonObject> jobs = new ArrayList<>();
            for (JsonElement e : store.table("bookings")) {
                JsonObject b = e.getAsJsonObject();
                if (store.canSee(new Store.Account(Store.FIELDWORKER, user), b) && !Customers.isEstimate(b) && !Customers.isClosed(b)
                        && store.epoch(Json.str(b, "booking_end")) >= store.startOfToday() && Customers.number(Json.str(b, "lat")) != 0) {
                    jobs.add(b);
                }
            }
            jobs.sort((a, b) -> Long.compare(store.epoch(Json.str(a, "booking_start")), store.epoch(Json.str(b, "booking_start"))));
            for (JsonObject b : jobs) {
                bookings.add(mapBooking(store, b));
            }
            workers.add(mapWorker(store, r, user, null));
        } else if (type.equals("booking") || type.equals("customer")) {
            JsonObject place;
            JsonObject booking = null;
            if (type.equals("booking")) {
                booking = store.find("bookings", "original_booking_id", id);
                if (booking == null) {
                    return Json.error("There is no booking " + r.get("item_id") + ".");
                }
                place = booking;
                bookings.add(mapBooking(store, booking));
                JsonArray extra = Json.array(booking, "booking_address_array");
                if (extra.size() == 0) {
                    addresses.add(Json.obj("booking_line_address", Json.str(booking, "booking_address"), "lat", Json.str(booking, "lat"), "lon", Json.str(booking, "lon")));
                }
                for (JsonElement e : extra) {
                    JsonObject a = e.getAsJsonObject();
                    addresses.add(Json.obj("booking_line_address", Customers.addressLine(a), "lat", Json.str(a, "lat"), "lon", Json.str(a, "lon")));
                }
            } else {
                place = Customers.record(store, id);
                if (place == null) {
                    return Json.error("There is no customer " + r.get("item_id") + ".");
                }
                addresses.add(Json.obj("booking_line_address", Customers.addressLine(place), "lat", Json.str(place, "lat"), "lon", Json.str(place, "lon")));
                for (JsonElement e : store.table("customer_addresses")) {
                    JsonObject a = e.getAsJsonObject();
                    if (Json.integer(a, "customer_id") == id) {
                        addresses.add(Json.obj("booking_line_address", Customers.addressLine(a), "lat", Json.str(a, "lat"), "lon", Json.str(a, "lon")));
                    }
                }
            }
            List<JsonObject> near = new ArrayList<>();
            for (JsonElement u : store.table("users")) {
                JsonObject user = u.getAsJsonObject();
                if (Store.FIELDWORKER.equals(Json.str(user, "role")) && Json.integer(user, "blocked") == 0 && Json.number(user, "lat") != 0
                        && (booking == null || offers(store, user, booking))) {
                    near.add(user);
                }
            }
            final JsonObject at = place;
            near.sort((a, b) -> Double.compare(
                    CustomerBookingEndpoints.distanceKm(Json.number(a, "lat"), Json.number(a, "lon"), Json.number(at, "lat"), Json.number(at, "lon")),
                    CustomerBookingEndpoints.distanceKm(Json.number(b, "lat"), Json.number(b, "lon"), Json.number(at, "lat"), Json.number(at, "lon"))));
            for (JsonObject user : near) {
                workers.add(mapWorker(store, r, user, place));
            }
        } else {
            return Json.error("Unknown map type " + r.get("type") + ".");
        }
        JsonObject answer = Json.ok(bookings.size() + " booking(s), " + workers.size() + " field worker(s)");
        answer.add("bookings", bookings);
        answer.add("booking_addresses", addresses);
        answer.add("contractors", workers);
        return answer;
    }

    /** The app posts for JSON; the portal (a page load) gets a page holding the JSON in #web-service-response. */
    private static Object mapInfo(Store store, Request r) {
        JsonObject data = mapData(store, r);
        if (!"GET".equalsIgnoreCase(r.method)) {
            return data;
        }
        String json = data.toString().replace("<", "\\u003c").replace(">", "\\u003e").replace("&", "\\u0026");
        return Reply.html("Map", "<div id=\"web-service-response\">" + json + "</div>");
    }

    // ---- portal pages

    /** The office user the access_token names, or else the portal's session cookie, or null. */
    static Store.Account officeUser(Store store, Request r) {
        Store.Account account = r.has("access_token") ? store.signedIn(r) : store.byToken(r.cookie("session"));
        return account != null && account.isOfficeUser() ? account : null;
    }

    private static String who(Store store, Request r) {
        Store.Account account = officeUser(store, r);
        return account != null ? "<p id=\"signed-in\">Signed in as " + Reply.escape(Json.str(account.record, "display_name")) + "</p>"
                : "<p id=\"signed-in\">Not signed in</p>";
    }

    private static String bookingRows(Store store, List<JsonObject> list) {
        StringBuilder rows = new StringBuilder("<table class=\"bookings\">\n<tr><th>Booking</th><th>Start</th><th>Status</th><th>Customer</th><th>Address</th><th>Field worker</th></tr>\n");
        for (JsonObject b : list) {
            JsonObject worker = store.find("users", "user_id", Json.integer(b, "contractor_id"));
            rows.append("<tr><td><a href=\"/booking/view/").append(Json.integer(b, "original_booking_id")).append("\">")
                    .append(Reply.escape(Json.str(b, "booking_num"))).append("</a></td><td>").append(Reply.escape(Json.str(b, "booking_start")))
                    .append("</td><td>").append(Reply.escape(Json.str(b, "status"))).append("</td><td>")
                    .append(Reply.escape(Customers.name(Customers.record(store, Json.integer(b, "customer_id"))))).append("</td><td>")
                    .append(Reply.escape(Json.str(b, "booking_address"))).append("</td><td>")
                    .append(worker == null ? "Not assigned" : Reply.escape(Json.str(worker, "display_name"))).append("</td></tr>\n");
        }
        return rows.append("</table>").toString();
    }

    private static List<JsonObject> bookingsBetween(Store store, long from, long to) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.table("bookings")) {
            JsonObject b = e.getAsJsonObject();
            long start = store.epoch(Json.str(b, "booking_start"));
            if (!Customers.isEstimate(b) && start >= from && start < to) {
                out.add(b);
            }
        }
        out.sort((a, b) -> Long.compare(store.epoch(Json.str(a, "booking_start")), store.epoch(Json.str(b, "booking_start"))));
        return out;
    }

    /** Today's bookings, the job requests not yet answered and the open complaints. */
    private static Reply dashboard(Store store, Request r) {
        long today = store.startOfToday();
        int requests = 0;
        int complaints = 0;
        for (JsonElement e : store.table("bookings")) {
            JsonObject b = e.getAsJsonObject();
            if (!Customers.isEstimate(b) && !Customers.isClosed(b) && "unknown".equalsIgnoreCase(Json.str(b, "accept_status"))) {
                requests++;
            }
            for (JsonElement c : Json.array(b, "complaints")) {
                if (!"closed".equalsIgnoreCase(Json.str(c.getAsJsonObject(), "complaint_status"))) {
                    complaints++;
                }
            }
        }
        return Reply.html("Dashboard", who(store, r) + "\n<p id=\"job-requests\">" + requests + " job request(s) waiting for an answer</p>\n"
                + "<p id=\"open-complaints\">" + complaints + " open complaint(s)</p>\n<h2>Today</h2>\n"
                + bookingRows(store, bookingsBetween(store, today, today + 86400)));
    }

    /** The bookings of the next fourteen days, day by day. */
    private static Reply calendar(Store store, Request r) {
        StringBuilder body = new StringBuilder(who(store, r));
        LocalDate day = LocalDate.now(store.zone());
        for (int i = 0; i < 14; i++, day = day.plusDays(1)) {
            long from = day.atStartOfDay(store.zone()).toEpochSecond();
            List<JsonObject> list = bookingsBetween(store, from, from + 86400);
            if (!list.isEmpty()) {
                body.append("\n<h2>").append(day.format(Store.DATE)).append("</h2>\n").append(bookingRows(store, list));
            }
        }
        return Reply.html("Calendar", body.toString());
    }

    private static int lastNumber(String path) {
        List<Integer> ids = Customers.ids(path);
        return ids.isEmpty() ? 0 : ids.get(ids.size() - 1);
    }

    private static Reply bookingPage(Store store, Request r) {
        JsonObject b = store.find("bookings", "original_booking_id", lastNumber(r.path));
        if (b == null) {
            return Reply.notFound(r.path);
        }
        JsonObject worker = store.find("users", "user_id", Json.integer(b, "contractor_id"));
        StringBuilder body = new StringBuilder(who(store, r)).append("\n<dl>\n");
        String[][] rows = {{"Status", Json.str(b, "status")}, {"Start", Json.str(b, "booking_start")}, {"End", Json.str(b, "booking_end")},
                {"Customer", Customers.name(Customers.record(store, Json.integer(b, "customer_id")))}, {"Address", Json.str(b, "booking_address")},
                {"Field worker", worker == null ? "Not assigned" : Json.str(worker, "display_name")}, {"Answer", Json.str(b, "accept_status")},
                {"Total", Json.str(store.section("settings"), "currency_symbol") + price(Customers.total(b))},
                {"Paid", Json.str(store.section("settings"), "currency_symbol") + price(Json.number(b, "paid_amount"))},
                {"Description", Json.str(b, "description")}, {"Notes", Json.str(b, "user_message")}};
        for (String[] row : rows) {
            body.append("<dt>").append(row[0]).append("</dt><dd>").append(Reply.escape(row[1])).append("</dd>\n");
        }
        body.append("</dl>\n<h2>Services</h2>\n<ul>\n");
        for (JsonElement e : Json.array(b, "services")) {
            JsonObject s = e.getAsJsonObject();
            body.append("<li>").append(Reply.escape(Json.str(s, "service_name"))).append(": ").append(Reply.escape(Json.str(s, "quantity")))
                    .append(" x ").append(Reply.escape(Json.str(s, "unit_price"))).append(" = ").append(price(Json.number(s, "total"))).append("</li>\n");
        }
        body.append("</ul>\n<p><a href=\"/open_mobile_map?type=booking&amp;item_id=").append(Json.integer(b, "original_booking_id"))
                .append("&amp;lat=").append(Reply.escape(Json.str(b, "lat"))).append("&amp;lon=").append(Reply.escape(Json.str(b, "lon")))
                .append("\">Field workers near this booking</a></p>");
        // The call link the app answers in its own call screen (spaces as %20, as the app reads them).
        JsonObject customer = Customers.record(store, Json.integer(b, "customer_id"));
        Store.Account me = officeUser(store, r);
        body.append("\n<p><a href=\"").append(r.path).append("?keyword=make_call&amp;use_twilio=1&amp;mobile_number=")
                .append(Reply.escape(Json.str(customer, "mobile1updated")).replace(" ", "%20")).append("&amp;company_id=")
                .append(Json.integer(store.section("company"), "company_id")).append("&amp;caller_user_role=user&amp;caller_id=")
                .append(me == null ? 0 : me.id()).append("&amp;callee_user_role=customer&amp;callee_id=").append(Json.integer(b, "customer_id"))
                .append("&amp;callee_name=").append(Reply.escape(Customers.name(customer)).replace(" ", "%20")).append("&amp;item_type=booking&amp;item_id=")
                .append(Json.integer(b, "original_booking_id")).append("\">Call the customer</a></p>");
        return Reply.html("Booking " + Json.str(b, "booking_num"), body.toString());
    }

    private static Reply fieldworkerPage(Store store, Request r) {
        JsonObject user = store.find("users", "user_id", lastNumber(r.path));
        if (user == null || !Store.FIELDWORKER.equals(Json.str(user, "role"))) {
            return Reply.notFound(r.path);
        }
        List<JsonObject> jobs = new ArrayList<>();
        for (JsonElement e : store.table("bookings")) {
            JsonObject b = e.getAsJsonObject();
            if (Json.integer(b, "contractor_id") == Json.integer(user, "user_id") && !Customers.isEstimate(b) && !Customers.isClosed(b)) {
                jobs.add(b);
            }
        }
        StringBuilder body = new StringBuilder(who(store, r)).append("\n<p>").append(Reply.escape(Json.str(user, "email"))).append(", rated ")
                .append(Json.number(user, "contractor_rate")).append("</p>\n<p><a href=\"/open_mobile_map?type=fieldworker&amp;item_id=")
                .append(Json.integer(user, "user_id")).append("&amp;lat=").append(Reply.escape(Json.str(user, "lat"))).append("&amp;lon=")
                .append(Reply.escape(Json.str(user, "lon"))).append("\">Jobs on the map</a></p>\n<h2>Open jobs</h2>\n").append(bookingRows(store, jobs));
        return Reply.html(Json.str(user, "display_name"), body.toString());
    }

    /** The signed-in office user's notifications (notification_type discussion: messages only). */
    private static Reply notificationsPage(Store store, Request r) {
        Store.Account account = officeUser(store, r);
        if (account == null) {
            return Reply.html("Notifications", who(store, r));
        }
        boolean messages = "discussion".equalsIgnoreCase(r.get("notification_type"));
        StringBuilder list = new StringBuilder("<ul>\n");
        for (JsonElement e : store.table("notifications")) {
            JsonObject n = e.getAsJsonObject();
            if (Store.OFFICE_USER.equals(Json.str(n, "user_role")) && Json.integer(n, "user_id") == account.id()
                    && (!messages || "customer".equals(Json.str(n, "item_type")))) {
                list.append("<li>").append(Reply.escape(Json.str(n, "title"))).append(": ").append(Reply.escape(Json.str(n, "notification_text"))).append("</li>\n");
                n.addProperty("seen", true);
            }
        }
        return Reply.html("Notifications", who(store, r) + "\n" + list.append("</ul>"));
    }

    /** Bookings (number, address, description) and customers (name, e-mail) matching keywords. */
    private static Reply searchPage(Store store, Request r) {
        String words = r.get("keywords", "").trim().toLowerCase();
        List<JsonObject> found = new ArrayList<>();
        StringBuilder customers = new StringBuilder("<ul class=\"customers\">\n");
        if (!words.isEmpty()) {
            for (JsonElement e : store.table("bookings")) {
                JsonObject b = e.getAsJsonObject();
                if ((Json.str(b, "booking_num") + " " + Json.str(b, "booking_address") + " " + Json.str(b, "description")).toLowerCase().contains(words)) {
                    found.add(b);
                }
            }
            for (JsonElement e : store.table("customers")) {
                JsonObject c = e.getAsJsonObject();
                if ((Customers.name(c) + " " + Json.str(c, "email1")).toLowerCase().contains(words)) {
                    customers.append("<li>").append(Reply.escape(Customers.name(c))).append(" (").append(Reply.escape(Json.str(c, "email1"))).append(")</li>\n");
                }
            }
        }
        return Reply.html("Search: " + words, who(store, r) + "\n<h2>Bookings</h2>\n" + bookingRows(store, found) + "\n<h2>Customers</h2>\n" + customers.append("</ul>"));
    }

    /** Ends the office user's session: their access tokens stop working. */
    private static Reply logout(Store store, Request r) {
        Store.Account account = officeUser(store, r);
        if (account != null) {
            store.revokeTokens(account);
        }
        Reply reply = Reply.html("Logged out", "<p>You are logged out.</p>");
        reply.cookie = "session=; Path=/; Max-Age=0";
        return reply;
    }
}
