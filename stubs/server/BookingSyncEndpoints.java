// Stand-in for the company's web service (not to be had): the bookings the app downloads — paged by
// month_count, one by id, a list by type or status, a series by parent — the changes since the last
// sync, and the app's report of what it holds.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registers three request handlers that answer from the in-memory Store, and each returns
 * Json.denied() when store.signedIn gives no account. get-all-bookings picks, from the bookings
 * the account can see, one booking by id, those holding a complaint, a parent's series, a named
 * list, or all of them ordered by distance from now, and returns one page of them.
 * get-updated-bookings returns the bookings changed after last_sync_time or missing from the
 * account's _synced list, with the deletions since then, and update-sync adds the reported ids to
 * that list. Each answer is built by bookingsAnswer on top of the envelope of company settings and
 * allowed statuses.
 */
public class BookingSyncEndpoints implements Endpoints {

    @Override
    public void register(Router router, final Store store) {
        router.on("get-all-bookings", r -> getAllBookings(store, r));
        router.on("get-updated-bookings", r -> getUpdatedBookings(store, r));
        router.on("update-sync", r -> updateSync(store, r));
    }

    /** "To Visit" -> "to-visit": the form the app names a status in when it asks for a list. */
    public static String slug(String status) {
        return status == null ? "" : status.trim().toLowerCase().replaceAll("[^a-z0-9]+", "-");
    }

    /**
     * The company's settings and contact details, the attachment folders and the allowed booking
     * statuses, which the app takes from every booking download (GetAllBookingResponse).
     */
    public static JsonObject envelope(Store store, Request r) {
        JsonObject answer = Json.publicCopy(store.section("settings"));
        JsonObject company = store.section("company");
        for (String key : new String[]{"company_name", "company_logo", "company_phone1", "company_mobile1", "payment_gateway",
                "gateway_payment_id", "business_type", "call_out_fee", "cancellation_fee", "include_tax",
                "activate_accept_reject_alarm", "activate_leave_now_alarm", "enable_previous_day_alarm", "activate_auto_checkin_checkout"}) {
            if (company.has(key)) {
                answer.add(key, company.get(key).deepCopy());
            }
        }
        answer.addProperty("company_email", Json.str(company, "company_enquiries_email"));
        answer.addProperty("companyId", Json.integer(company, "company_id"));
        Customers.addAttachmentPaths(store, answer, r);
        answer.add("business_address", Json.publicCopy(store.table("business_addresses")));
        answer.addProperty("authrezed", true);
        answer.addProperty("type", "success");
        return answer;
    }

    /** The statuses a booking or a complaint can be put in, with their colours (AllowedBookingStatus). */
    public static JsonArray allowedStatuses(Store store) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.table("booking_statuses")) {
            JsonObject s = e.getAsJsonObject();
            out.add(Json.obj("id", Json.integer(s, "booking_status_id"), "name", Json.str(s, "booking_status"),
                    "color", Json.str(s, "color"), "type", Json.flag(s, "is_core") ? "core" : "custom"));
        }
        // A complaint's statuses come in the same list, told apart by their type.
        for (JsonElement e : store.table("complaint_statuses")) {
            JsonObject s = e.getAsJsonObject();
            out.add(Json.obj("id", Json.integer(s, "id"), "name", Json.str(s, "name"), "color", Json.str(s, "color"), "type", "complaint"));
        }
        return out;
    }

    /** A booking download answer holding the given bookings (each rendered) and the customers they name. */
    public static JsonObject bookingsAnswer(Store store, Request r, List<JsonObject> bookings, boolean last, String msg) {
        JsonObject answer = envelope(store, r);
        JsonArray list = new JsonArray();
        JsonArray customers = new JsonArray();
        Set<Integer> seen = new HashSet<>();
        Store.Account account = store.signedIn(r);
        for (JsonObject b : bookings) {
            JsonObject rendered = store.render(b);
            if (account != null && !account.isCustomer()) {
                Bookings.forContractor(rendered);
            }
            list.add(rendered);
            JsonObject customer = Json.object(rendered, "customer");
            if (customer != null && seen.add(Json.integer(customer, "customer_id"))) {
                customers.add(customer.deepCopy());
            }
        }
        answer.add("result", Json.obj("result", list, "allowedBookingStatus", allowedStatuses(store)));
        answer.add("customers", customers);
        answer.addProperty("is_last_request", last);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static boolean isEstimate(JsonObject b) {
        return "estimate".equalsIgnoreCase(Json.str(b, "convert_status"));
    }

    private static boolean isClosed(JsonObject b) {
        String s = slug(Json.str(b, "status"));
        return s.equals("completed") || s.equals("cancelled") || s.equals("failed");
    }

    private static boolean anyMatch(JsonArray items, String key, boolean value) {
        for (JsonElement e : items) {
            if (e.isJsonObject() && Json.flag(e.getAsJsonObject(), key) == value) {
                return true;
            }
        }
        return false;
    }

    /** Whether the booking belongs to the list the app names (BookingActivity, invoices, payments, the customer's tabs). */
    static boolean inList(Store store, JsonObject b, String type) {
        long now = store.now();
        long start = store.epoch(Json.str(b, "booking_start"));
        long end = store.epoch(Json.str(b, "booking_end"));
        JsonObject invoice = Json.object(b, "invoice");
        String accept = Json.str(b, "accept_status");
        switch (type) {
            case "all-bookings":
                return !isEstimate(b);
            case "new-requests":
            case "pending":
                return !isEstimate(b) && "unknown".equalsIgnoreCase(accept);
            case "rejected":
                return "rejected".equalsIgnoreCase(accept);
            case "estimates":
                return isEstimate(b);
            case "all-invoices":
                return invoice != null;
            case "open-invoices":
                return invoice != null && !"closed".equalsIgnoreCase(Json.str(invoice, "invoice_type"));
            case "closed-invoices":
                return invoice != null && "closed".equalsIgnoreCase(Json.str(invoice, "invoice_type"));
            case "all-payments":
                return invoice != null && Json.array(invoice, "payments").size() > 0;
            case "new-payments":
                return invoice != null && anyMatch(Json.array(invoice, "payments"), "is_approved", false);
            case "all-refunds":
                return invoice != null && Json.array(invoice, "refunds").size() > 0;
            case "new-refunds":
                return invoice != null && anyMatch(Json.array(invoice, "refunds"), "is_approved", false);
            case "today":
                return start >= store.startOfToday() && start < store.startOfToday() + 86400;
            // The customer's tabs: each booking on one, a booking under way in progress however late, one ended in the past.
            case "upcoming":
                return !isEstimate(b) && !isClosed(b) && start >= store.startOfToday() && !inList(store, b, "inprogress") && !inList(store, b, "past");
            case "inprogress":
                return !isEstimate(b) && (slug(Json.str(b, "status")).equals("in-progress")
                        || (b.has("job_start_time") && !b.has("job_finish_time") && !isClosed(b)));
            case "past":
                return !isEstimate(b) && (isClosed(b) || (end > 0 && end < now)) && !inList(store, b, "inprogress");
            default:
                if (type.matches("[0-9]+")) {
                    JsonObject status = store.find("booking_statuses", "booking_status_id", Integer.parseInt(type));
                    return status != null && slug(Json.str(status, "booking_status")).equals(slug(Json.str(b, "status")));
                }
                return slug(Json.str(b, "status")).equals(type);
        }
    }

    private static JsonObject getAllBookings(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        List<JsonObject> visible = new ArrayList<>();
        for (JsonElement e : store.table("bookings")) {
            if (store.canSee(account, e.getAsJsonObject())) {
                visible.add(e.getAsJsonObject());
            }
        }
        if (r.has("booking_id")) {
            int id = r.integer("booking_id", 0);
            for (JsonObject b : visible) {
                if (Json.integer(b, "original_booking_id") == id) {
                    return bookingsAnswer(store, r, Collections.singletonList(b), true, "Booking " + id);
                }
            }
            JsonObject answer = bookingsAnswer(store, r, new ArrayList<JsonObject>(), true, "There is no booking " + id + " for you.");
            answer.addProperty("type", "error");
            return answer;
        }
        if (r.has("complaint_id")) {
            int id = r.integer("complaint_id", 0);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject b : visible) {
                for (JsonElement c : Json.array(b, "complaints")) {
                    if (Json.integer(c.getAsJsonObject(), "complaint_id") == id) {
                        found.add(b);
                        break;
                    }
                }
            }
            return bookingsAnswer(store, r, found, true, found.isEmpty() ? "There is no complaint " + id + " for you." : "Complaint " + id);
        }
        List<JsonObject> chosen = new ArrayList<>();
        String type = r.get("type", r.get("status", "")).trim().toLowerCase();
        if (account.isCustomer() && type.equals("new")) {
            type = "upcoming";
        }
        if (r.has("parent_id")) {
            int parent = r.integer("parent_id", 0);
            for (JsonObject b : visible) {
                if (Json.integer(b, "parent_id") == parent || Json.integer(b, "original_booking_id") == parent) {
                    chosen.add(b);
                }
            }
            sortByStart(store, chosen, false);
            JsonObject answer = page(store, r, chosen);
            answer.add("repeated_bookings", Json.object(answer, "result").get("result").deepCopy());
            return answer;
        } else if (!type.isEmpty()) {
            for (JsonObject b : visible) {
                if (inList(store, b, type)) {
                    chosen.add(b);
                }
            }
            sortByStart(store, chosen, type.equals("past") || type.endsWith("invoices") || type.endsWith("payments") || type.endsWith("refunds"));
        } else {
            chosen.addAll(visible);
            final long now = store.now();
            Collections.sort(chosen, Comparator.comparingLong(b -> Math.abs(store.epoch(Json.str(b, "booking_start")) - now)));
        }
        JsonObject answer = page(store, r, chosen);
        if (account.isCustomer()) {
            Json.object(answer, "result").add("customer", Store.customerForApp(account.record));
        }
        return answer;
    }

    /**
     * Page month_count (1 = the first) of the list, bookings_page_size (seed's app section) to a
     * page, customer_bookings_page_size for the customer app.
     */
    private static JsonObject page(Store store, Request r, List<JsonObject> chosen) {
        String sizeKey = Store.CUSTOMER.equals(r.get("user_role")) && store.section("app").has("customer_bookings_page_size")
                ? "customer_bookings_page_size" : "bookings_page_size";
        int size = Math.max(1, Json.integer(store.section("app"), sizeKey));
        int page = Math.max(1, r.integer("month_count", 1));
        int from = Math.min(chosen.size(), (page - 1) * size);
        int to = Math.min(chosen.size(), from + size);
        boolean last = to >= chosen.size();
        return bookingsAnswer(store, r, chosen.subList(from, to), last,
                from == to ? "Page " + page + ": no more bookings (" + chosen.size() + " in all)"
                        : "Page " + page + ": bookings " + (from + 1) + " to " + to + " of " + chosen.size());
    }

    private static void sortByStart(final Store store, List<JsonObject> list, boolean newestFirst) {
        Comparator<JsonObject> byStart = Comparator.comparingLong(b -> store.epoch(Json.str(b, "booking_start")));
        Collections.sort(list, newestFirst ? byStart.reversed() : byStart);
    }

    /**
     * Bookings changed after last_sync_time or never reported by update-sync, and those deleted
     * since then.
     */
    private static JsonObject getUpdatedBookings(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        long since = r.integer("last_sync_time", 0);
        Set<Integer> synced = new HashSet<>();
        for (JsonElement e : Json.array(account.record, "_synced")) {
            synced.add(e.getAsInt());
        }
        List<JsonObject> changed = new ArrayList<>();
        for (JsonElement e : store.table("bookings")) {
            JsonObject b = e.getAsJsonObject();
            if (store.canSee(account, b) && (Json.integer(b, "_updated") > since || !synced.contains(Json.integer(b, "original_booking_id")))) {
                changed.add(b);
            }
        }
        JsonArray deleted = new JsonArray();
        for (JsonElement e : store.table("_deleted_bookings")) {
            if (Json.integer(e.getAsJsonObject(), "_deleted") > since) {
                deleted.add(Json.obj("booking_id", Json.integer(e.getAsJsonObject(), "booking_id")));
            }
        }
        account.record.addProperty("_last_sync", store.now());
        JsonObject answer = bookingsAnswer(store, r, changed, true, changed.size() + " changed and " + deleted.size() + " deleted booking(s)");
        answer.add("deleted_bookings", deleted);
        return answer;
    }

    /** The app reports the bookings it has saved; they are no longer sent as new by get-updated-bookings. */
    private static JsonObject updateSync(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonArray synced = Json.array(account.record, "_synced");
        account.record.add("_synced", synced);
        Set<Integer> have = new HashSet<>();
        for (JsonElement e : synced) {
            have.add(e.getAsInt());
        }
        int count = 0;
        for (String id : r.indexed("booking_ids")) {
            try {
                int bookingId = Integer.parseInt(id.trim());
                count++;
                if (have.add(bookingId)) {
                    synced.add(bookingId);
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return Json.ok(count + " booking(s) marked as synced.");
    }
}
