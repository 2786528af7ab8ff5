// Stand-in for the company's web service (not to be had): what the customer and office endpoint
// groups share — the signed-in customer, their records, the bookings they make (numbered,
// priced, given to a field worker) and the answer shapes the customer app reads.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Customers {

    private Customers() {
    }

    /** The customer whose access_token the request carries, or null (also for staff tokens). */
    public static Store.Account account(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        return account != null && account.isCustomer() ? account : null;
    }

    public static JsonObject record(Store store, int customerId) {
        return store.find("customers", "customer_id", customerId);
    }

    public static Store.Account accountOf(JsonObject customer) {
        return customer == null ? null : new Store.Account(Store.CUSTOMER, customer);
    }

    /** "Chris Customer", from name or first and last name. */
    public static String name(JsonObject customer) {
        if (customer == null) {
            return "";
        }
        String name = Json.str(customer, "name");
        if (name == null || name.trim().isEmpty()) {
            name = (text(Json.str(customer, "first_name1")) + " " + text(Json.str(customer, "last_name1"))).trim();
        }
        return name;
    }

    public static String text(String s) {
        return s == null || s.equals("null") ? "" : s.trim();
    }

    /** The one line the app shows for an address record (unit, street, suburb, state, postcode). */
    public static String addressLine(JsonObject a) {
        String unit = text(Json.str(a, "unit_lot_number"));
        String street = (text(Json.str(a, "street_number")) + " " + text(Json.str(a, "street_address"))).trim();
        String place = (text(Json.str(a, "suburb")) + " " + text(Json.str(a, "state")) + " " + text(Json.str(a, "postcode"))).trim();
        StringBuilder line = new StringBuilder();
        for (String part : new String[]{unit, street, place}) {
            if (!part.isEmpty()) {
                line.append(line.length() > 0 ? ", " : "").append(part);
            }
        }
        return line.toString().replaceAll("\\s+", " ");
    }

    /** The link to a file the app uploaded (a storage key), or the link itself when it already is one. */
    public static String fileUrl(Request r, String key) {
        if (key == null || key.isEmpty() || key.startsWith("http://") || key.startsWith("https://")) {
            return key;
        }
        return r.baseUrl() + "/files/" + (key.startsWith("/") ? key.substring(1) : key);
    }

    /** Attachment folders the customer app takes from its answers. */
    public static void addAttachmentPaths(Store store, JsonObject answer, Request r) {
        String uploads = r.baseUrl() + "/uploads/";
        answer.addProperty("attachments_path", uploads);
        // The app takes these six as the storage folders (keys) of its photo, voice, file, profile photo and signature uploads, as its defaults are.
        answer.addProperty("image_attachment", "uploads/image_attachment/");
        answer.addProperty("company_image_attachment", "uploads/image_attachment/company_" + Json.integer(store.section("company"), "company_id") + "/");
        answer.addProperty("audio_attachment", "uploads/audio_attachment/");
        answer.addProperty("files_attachment", "uploads/attachment_files/");
        answer.addProperty("user_attachment", "uploads/user_pic/");
        answer.addProperty("customers_pic_attachment", "uploads/customers_pic/");
    }

    // ---- what the app sends

    public static JsonArray array(String text) {
        return Bookings.array(text);
    }

    public static JsonObject object(String text) {
        return Bookings.object(text);
    }

    /** Strings of a JSON array the app sent (e.g. files_path after an upload). */
    public static List<String> strings(String jsonArray) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : array(jsonArray)) {
            if (e.isJsonPrimitive()) {
                out.add(e.getAsString());
            }
        }
        return out;
    }

    /** Whole numbers in what the app sent: "[1,2]", "1" or "1,2". */
    public static List<Integer> ids(String text) {
        List<Integer> out = new ArrayList<>();
        if (text != null) {
            for (String part : text.split("[^0-9]+")) {
                if (!part.isEmpty()) {
                    out.add(Integer.parseInt(part));
                }
            }
        }
        return out;
    }

    public static double number(String text) {
        return Bookings.number(text);
    }

    /** An amount as the app shows it, e.g. "$25.00". */
    public static String money(Store store, double amount) {
        return Json.str(store.section("settings"), "currency_symbol") + String.format(Locale.US, "%.2f", amount);
    }

    public static double round2(double value) {
        return Bookings.round2(value);
    }

    /** Digits of a phone number, without a leading country code or 0, for comparing two numbers. */
    public static String phoneDigits(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
        return digits.length() > 9 ? digits.substring(digits.length() - 9) : digits.replaceFirst("^0", "");
    }

    public static boolean validEmail(String email) {
        return email != null && email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    // ---- ids shared with the other booking groups (one counter each in the store's _ids)

    private static int next(Store store, String counter, int atLeast) {
        int next = Math.max(Math.max(Json.integer(store.section("_ids"), counter), atLeast), 1);
        store.section("_ids").addProperty(counter, next + 1);
        return next;
    }

    /** A new id unique among all bookings' visits. */
    public static synchronized int newVisitId(Store store) {
        int max = 0;
        for (JsonElement b : store.table("bookings")) {
            for (JsonElement v : Json.array(b.getAsJsonObject(), "merged_multiple_days")) {
                max = Math.max(max, Json.integer(v.getAsJsonObject(), "multipleDay_id"));
            }
        }
        return next(store, "_next_visit", max + 1);
    }

    /** A new id unique among all bookings' service lines. */
    public static synchronized int newServiceLineId(Store store) {
        int max = 0;
        for (JsonElement b : store.table("bookings")) {
            for (JsonElement s : Json.array(b.getAsJsonObject(), "services")) {
                max = Math.max(max, Json.integer(s.getAsJsonObject(), "original_contractor_service_booking_id"));
            }
        }
        return next(store, "_next_service_line", max + 1);
    }

    /** A new id unique among all customers' contacts. */
    public static synchronized int newContactId(Store store) {
        int max = 0;
        for (JsonElement c : store.table("customers")) {
            for (JsonElement e : Json.array(c.getAsJsonObject(), "contacts")) {
                max = Math.max(max, Json.integer(e.getAsJsonObject(), "customer_contact_id"));
            }
        }
        return next(store, "_next_contact", max + 1);
    }

    /** A new id unique among the records under list (payments, refunds) of every booking's invoice. */
    public static synchronized int newInvoiceItemId(Store store, String list, String key) {
        int max = 0;
        for (JsonElement b : store.table("bookings")) {
            for (JsonElement p : Json.array(Json.object(b.getAsJsonObject(), "invoice"), list)) {
                max = Math.max(max, Json.integer(p.getAsJsonObject(), key));
            }
        }
        return next(store, "_next_" + list, max + 1);
    }

    /** A new id unique among the complaints of every booking. */
    public static synchronized int newComplaintId(Store store) {
        int max = 0;
        for (JsonElement b : store.table("bookings")) {
            for (JsonElement c : Json.array(b.getAsJsonObject(), "complaints")) {
                max = Math.max(max, Json.integer(c.getAsJsonObject(), "complaint_id"));
            }
        }
        return next(store, "_next_complaint", max + 1);
    }

    // ---- bookings

    /** The customer's own booking with this id, or null. */
    public static JsonObject booking(Store store, Store.Account customer, int bookingId) {
        JsonObject booking = store.find("bookings", "original_booking_id", bookingId);
        return booking != null && customer != null && store.canSee(customer, booking) ? booking : null;
    }

    public static boolean isEstimate(JsonObject booking) {
        return "estimate".equalsIgnoreCase(Json.str(booking, "convert_status"));
    }

    public static boolean isClosed(JsonObject booking) {
        String s = BookingSyncEndpoints.slug(Json.str(booking, "status"));
        return s.equals("completed") || s.equals("cancelled") || s.equals("failed");
    }

    /** {"result": [bookings as the app reads them], "allowedBookingStatus": [...]}. */
    public static JsonObject list(Store store, List<JsonObject> bookings) {
        JsonArray rendered = new JsonArray();
        for (JsonObject b : bookings) {
            rendered.add(store.render(b));
        }
        return Json.obj("result", rendered, "allowedBookingStatus", BookingSyncEndpoints.allowedStatuses(store));
    }

    public static JsonObject list(Store store, JsonObject booking) {
        List<JsonObject> one = new ArrayList<>();
        one.add(booking);
        return list(store, one);
    }

    /** What the customer owes in all: qoute and gst. */
    public static double total(JsonObject booking) {
        return Bookings.total(booking);
    }

    /** What is still owed: the total less approved payments, plus refunds. */
    public static double due(JsonObject booking) {
        return Bookings.due(booking);
    }

    /** Works the booking's money out from its services, as for the field worker's edits. */
    public static void recalc(Store store, JsonObject booking) {
        Bookings.recalc(store, booking);
    }

    /** The booking's invoice, made now (numbered, open, due in 14 days) if it has none. */
    public static synchronized JsonObject invoice(Store store, JsonObject booking) {
        JsonObject invoice = Json.object(booking, "invoice");
        if (invoice == null) {
            int max = 0;
            for (JsonElement b : store.table("bookings")) {
                max = Math.max(max, Json.integer(Json.object(b.getAsJsonObject(), "invoice"), "original_invoice_id"));
            }
            int id = next(store, "_next_invoice", max + 1);
            invoice = Json.obj("original_invoice_id", id, "invoice_type", "open", "invoice_number", "INV-" + id,
                    "created", store.dateTime(store.now()), "due_date", 14, "merged_invoice_id", 0,
                    "payments", new JsonArray(), "refunds", new JsonArray());
            booking.add("invoice", invoice);
            store.touch(booking);
        }
        return invoice;
    }

    /**
     * A service line of a booking (as the field worker's app reads it) for the service and what
     * the customer picked (quantity, unit_price, min_price, service_time, tax, clone, attributes).
     */
    public static JsonObject serviceLine(Store store, JsonObject service, JsonObject sent, JsonObject worker) {
        double quantity = number(Json.str(sent, "quantity"));
        double unitPrice = number(Json.str(sent, "unit_price"));
        double minPrice = sent.has("min_price") ? number(Json.str(sent, "min_price")) : Json.number(service, "min_price");
        boolean free = Json.flag(sent, "is_free");
        double total = free ? 0 : Math.max(quantity * unitPrice, minPrice);
        JsonObject tax = store.find("tax_rates", "tax_rate_id", sent.has("tax_rate_id") && Json.integer(sent, "tax_rate_id") > 0
                ? Json.integer(sent, "tax_rate_id") : Json.integer(service, "tax_id"));
        double taxValue = sent.has("tax_value") && !Json.str(sent, "tax_value").isEmpty() ? number(Json.str(sent, "tax_value"))
                : tax != null ? Json.number(tax, "tax_rate_value") : Json.number(store.section("settings"), "vatValue");
        double hours = sent.has("service_time") ? number(Json.str(sent, "service_time")) : Json.number(service, "estimate_hours");
        String workerName = worker == null ? "" : text(Json.str(worker, "display_name"));
        JsonObject line = Json.obj("original_contractor_service_booking_id", newServiceLineId(store),
                "service_id", Json.integer(service, "service_id"), "service_name", Json.str(service, "service_name"),
                "contractor_id", worker == null ? 0 : Json.integer(worker, "user_id"),
                "first_name", workerName.contains(" ") ? workerName.substring(0, workerName.indexOf(' ')) : workerName,
                "technician", workerName, "display_name", workerName,
                "charge_by", Json.str(service, "charge_by"), "quantity", String.valueOf(quantity % 1 == 0 ? String.valueOf((long) quantity) : quantity),
                "unit_price", String.valueOf(unitPrice), "total", round2(total), "min_price", minPrice, "consider_min_price", 1,
                "estimate_hours", hours, "service_time", hours, "price_equasion", Json.str(service, "price_equasion"),
                "is_accepted", false, "is_rejected", false, "is_free", free, "allow_recurring", Json.flag(service, "allow_recurring"),
                "tax_rate_id", tax == null ? 0 : Json.integer(tax, "tax_rate_id"), "tax_value", taxValue,
                "service_tax", round2(Bookings.taxOf(store, total, taxValue)), "clone", Json.integer(sent, "clone"),
                "is_custom", false, "is_countable", Json.str(service, "is_countable"),
                "service_rate", Json.integer(sent, "service_rate"));
        JsonArray attributes = new JsonArray();
        for (JsonElement e : Json.array(sent, "attributes")) {
            if (e.isJsonObject()) {
                attributes.add(e.deepCopy());
            }
        }
        line.add("attributes", attributes);
        return line;
    }

    /**
     * The field worker for a new booking: one who offers every service and has no other booking
     * overlapping the time, the one with the fewest bookings that day first; null when nobody
     * offers the services.
     */
    public static JsonObject fieldworkerFor(Store store, List<Integer> serviceIds, long start, long end) {
        JsonObject best = null;
        int bestLoad = Integer.MAX_VALUE;
        boolean bestFree = false;
        for (JsonElement u : store.table("users")) {
            JsonObject user = u.getAsJsonObject();
            if (!Store.FIELDWORKER.equals(Json.str(user, "role")) || Json.integer(user, "blocked") != 0) {
                continue;
            }
            boolean offersAll = true;
            for (int serviceId : serviceIds) {
                boolean offers = false;
                for (JsonElement l : store.table("contractor_services")) {
                    JsonObject link = l.getAsJsonObject();
                    if (Json.integer(link, "contractor_id") == Json.integer(user, "user_id") && Json.integer(link, "service_id") == serviceId
                            && !Json.flag(link, "is_disabled")) {
                        offers = true;
                    }
                }
                offersAll &= offers;
            }
            if (!offersAll) {
                continue;
            }
            int load = 0;
            boolean free = true;
            for (JsonElement b : store.table("bookings")) {
                JsonObject booking = b.getAsJsonObject();
                if (Json.integer(booking, "contractor_id") != Json.integer(user, "user_id") || isEstimate(booking) || isClosed(booking)) {
                    continue;
                }
                long s = store.epoch(Json.str(booking, "booking_start"));
                long e = store.epoch(Json.str(booking, "booking_end"));
                if (s < end && e > start) {
                    free = false;
                }
                if (Math.abs(s - start) < 86400) {
                    load++;
                }
            }
            if (best == null || (free && !bestFree) || (free == bestFree && load < bestLoad)) {
                best = user;
                bestLoad = load;
                bestFree = free;
            }
        }
        return best;
    }

    /** Gives the booking (and its service lines and visits) to the field worker. */
    public static void assign(Store store, JsonObject booking, JsonObject worker) {
        int id = worker == null ? 0 : Json.integer(worker, "user_id");
        String workerName = worker == null ? "" : text(Json.str(worker, "display_name"));
        booking.addProperty("contractor_id", id);
        for (JsonElement e : Json.array(booking, "services")) {
            JsonObject line = e.getAsJsonObject();
            line.addProperty("contractor_id", id);
            line.addProperty("technician", workerName);
            line.addProperty("display_name", workerName);
            line.addProperty("first_name", workerName.contains(" ") ? workerName.substring(0, workerName.indexOf(' ')) : workerName);
        }
        for (JsonElement e : Json.array(booking, "merged_multiple_days")) {
            e.getAsJsonObject().addProperty("contractor_id", id);
        }
        boolean accepted = Json.flag(store.section("company"), "service_always_accepted");
        booking.addProperty("accept_status", accepted ? "accepted" : "unknown");
        booking.addProperty("job_request", !accepted);
        booking.addProperty("last_approval_time", store.now() + 86400L);
        if (worker != null) {
            notify(store, id, Store.FIELDWORKER, booking, "booking", accepted ? "New job" : "New job request",
                    Json.str(booking, "booking_num") + ": " + text(Json.str(booking, "description")) + " on " + Json.str(booking, "booking_start")
                            + (accepted ? "." : ". Please accept or decline."));
        }
    }

    /** The booking's one visit (its base date), made or moved to the booking's times. */
    public static void baseVisit(Store store, JsonObject booking) {
        JsonArray visits = Json.array(booking, "merged_multiple_days");
        booking.add("merged_multiple_days", visits);
        JsonObject visit = null;
        for (JsonElement e : visits) {
            if (Json.flag(e.getAsJsonObject(), "is_base")) {
                visit = e.getAsJsonObject();
            }
        }
        if (visit == null) {
            int id = newVisitId(store);
            JsonArray ids = new JsonArray();
            ids.add(id);
            JsonArray clones = new JsonArray();
            for (JsonElement e : Json.array(booking, "services")) {
                clones.add(Json.obj("service_id", Json.integer(e.getAsJsonObject(), "service_id"), "clone", Json.integer(e.getAsJsonObject(), "clone")));
            }
            JsonArray services = Json.array(booking, "services");
            visit = Json.obj("multipleDay_id", id, "is_all_day_event", false, "is_base", true, "visit_confirmed", false,
                    "service_id", services.size() > 0 ? Json.integer(services.get(0).getAsJsonObject(), "service_id") : 0, "clone", 0,
                    "is_visited", 2, "scheduled_visit_job_status", 0, "original_visit_ids", ids, "service_ids_with_clone", clones);
            visits.add(visit);
        }
        visit.addProperty("contractor_id", Json.integer(booking, "contractor_id"));
        visit.addProperty("booking_start", Json.str(booking, "booking_start"));
        visit.addProperty("booking_end", Json.str(booking, "booking_end"));
        visit.addProperty("timezone", Json.str(booking, "timezone"));
    }

    /** Leaves a notification for a user (field worker, office user or customer) about a booking. */
    public static void notify(Store store, int userId, String role, JsonObject booking, String itemType, String title, String text) {
        store.insert("notifications", "notification_id", Json.obj("user_id", userId, "user_role", role,
                "booking_id", Json.integer(booking, "original_booking_id"), "item_type", itemType,
                "item_id", Json.integer(booking, "original_booking_id"), "title", title, "notification_text", text,
                "send_date", store.now(), "read", false, "seen", false, "thumbnails", ""));
    }

    /** Leaves a notification for every office user. */
    public static void notifyOffice(Store store, JsonObject booking, String itemType, String title, String text) {
        for (JsonElement u : store.table("users")) {
            if (Store.OFFICE_USER.equals(Json.str(u.getAsJsonObject(), "role"))) {
                notify(store, Json.integer(u.getAsJsonObject(), "user_id"), Store.OFFICE_USER, booking, itemType, title, text);
            }
        }
    }

    // ---- the card gateway

    /**
     * Charges a saved card through the company's payment gateway. The gateway is a stand-in: it
     * declines every charge unless the store's card_gateway section says approve (which only
     * tests set).
     */
    public static boolean charge(Store store, JsonObject paymentMethod, double amount) {
        return paymentMethod != null && amount > 0 && Json.flag(store.section("card_gateway"), "approve");
    }
}
