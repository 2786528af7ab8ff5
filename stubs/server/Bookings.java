// Stand-in for the company's web service (not to be had): what the booking endpoint groups share —
// finding a booking and its visits, working out its totals and invoice, and the answer shapes the
// app reads bookings from.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Bookings {

    private Bookings() {
    }

    /** The booking with this id if the account may see it, else null. */
    public static JsonObject find(Store store, Store.Account account, int id) {
        JsonObject booking = store.find("bookings", "original_booking_id", id);
        return booking != null && account != null && store.canSee(account, booking) ? booking : null;
    }

    /** The booking named by booking_id (or id) in the request, visible to the account. */
    public static JsonObject find(Store store, Store.Account account, Request r) {
        return find(store, account, r.integer("booking_id", r.integer("id", 0)));
    }

    /**
     * The visit a request names: is_base=1 (or no visit_id) the booking's base visit, else the
     * visit whose multipleDay_id is visit_id; null when the booking has no such visit.
     */
    public static JsonObject visit(JsonObject booking, Request r) {
        int id = r.integer("visit_id", 0);
        boolean base = r.flag("is_base") || id == 0;
        JsonArray visits = Json.array(booking, "merged_multiple_days");
        for (JsonElement e : visits) {
            JsonObject v = e.getAsJsonObject();
            if (base ? Json.flag(v, "is_base") : Json.integer(v, "multipleDay_id") == id) {
                return v;
            }
        }
        return base && visits.size() > 0 ? visits.get(0).getAsJsonObject() : null;
    }

    /**
     * The booking's visits one service each ("multiple_days"), as its merged visits name them in
     * original_visit_ids, the n-th id for the n-th of service_ids_with_clone: the app lists a visit's
     * services from these. A merged visit holding more services than ids gets a new id for each, kept.
     */
    public static JsonArray unmerged(Store store, JsonObject booking) {
        JsonArray days = new JsonArray();
        for (JsonElement e : Json.array(booking, "merged_multiple_days")) {
            JsonObject visit = e.getAsJsonObject();
            JsonArray services = Json.array(visit, "service_ids_with_clone").deepCopy();
            if (services.isEmpty()) {
                services.add(Json.obj("service_id", Json.integer(visit, "service_id"), "clone", Json.integer(visit, "clone")));
            }
            JsonArray ids = Json.array(visit, "original_visit_ids");
            visit.add("original_visit_ids", ids);
            for (int i = 0; i < services.size(); i++) {
                if (ids.size() <= i) {
                    ids.add(i == 0 ? Json.integer(visit, "multipleDay_id") : newVisitId(store));
                }
                JsonObject day = Json.publicCopy(visit);
                day.remove("original_visit_ids");
                day.remove("service_ids_with_clone");
                day.addProperty("multipleDay_id", ids.get(i).getAsInt());
                day.addProperty("service_id", Json.integer(services.get(i).getAsJsonObject(), "service_id"));
                day.addProperty("clone", Json.integer(services.get(i).getAsJsonObject(), "clone"));
                days.add(day);
            }
        }
        return days;
    }

    /** A new id unique among all bookings' visits. */
    public static int newVisitId(Store store) {
        return Customers.newVisitId(store);
    }

    /** A new id unique among all bookings' services. */
    public static int newServiceLineId(Store store) {
        return Customers.newServiceLineId(store);
    }

    /** A new id unique among all customers' contacts. */
    public static int newContactId(Store store) {
        return Customers.newContactId(store);
    }

    /** A new id unique among the records found under key in every booking's invoice list (payments, refunds). */
    public static int newInvoiceItemId(Store store, String list, String key) {
        return Customers.newInvoiceItemId(store, list, key);
    }

    /** Copies the base visit's times onto the booking, which shows them as its own. */
    public static void syncBase(JsonObject booking, JsonObject visit) {
        if (visit != null && Json.flag(visit, "is_base")) {
            for (String key : new String[]{"booking_start", "booking_end", "is_visited", "scheduled_visit_job_status", "visit_confirmed"}) {
                if (visit.has(key)) {
                    booking.add(key, visit.get(key).deepCopy());
                }
            }
        }
    }

    /** A number the app sent as text; 0 when it is missing or not a number. */
    public static double number(String text) {
        try {
            return text == null ? 0 : Double.parseDouble(text.trim().replace(",", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static double round2(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    /** The tax at rate (%) of an amount: inside it when the company's prices include tax, else on top of it. */
    public static double taxOf(Store store, double amount, double rate) {
        return amount * rate / (Json.flag(store.section("company"), "include_tax") ? 100.0 + rate : 100.0);
    }

    /**
     * Works the booking's money out again from its services: sub_total is their sum, qoute that
     * less the discount plus any fee (and less the tax in it when prices include tax), gst each
     * service's tax share of it, paid_amount and total_tip_amount the approved payments' amounts
     * and tips (one not yet approved shows apart), and the invoice closes once those less refunds
     * cover qoute and gst.
     */
    public static void recalc(Store store, JsonObject booking) {
        double subTotal = 0;
        double tax = 0;
        for (JsonElement e : Json.array(booking, "services")) {
            JsonObject s = e.getAsJsonObject();
            double total = Json.number(s, "total");
            double rate = s.has("tax_value") ? Json.number(s, "tax_value") : Json.number(store.section("settings"), "vatValue");
            s.addProperty("service_tax", round2(taxOf(store, total, rate)));
            subTotal += total;
            tax += taxOf(store, total, rate);
        }
        double discount = Json.number(booking, "total_discount");
        double fees = Json.number(booking, "_call_out_fee_charged") + Json.number(booking, "_cancellation_fee_charged");
        double qoute = Math.max(0, subTotal - discount) + fees;
        double share = subTotal > 0 ? Math.max(0, subTotal - discount) / subTotal : 0;
        double vat = Json.number(store.section("settings"), "vatValue");
        double gst = round2(tax * share + taxOf(store, fees, vat));
        booking.addProperty("sub_total", round2(subTotal));
        booking.addProperty("qoute", round2(qoute - (Json.flag(store.section("company"), "include_tax") ? gst : 0)));
        booking.addProperty("discount_included", round2(Math.min(discount, subTotal)));
        booking.addProperty("gst", gst);
        JsonObject invoice = Json.object(booking, "invoice");
        double paid = 0;
        double tips = 0;
        double refunded = 0;
        if (invoice != null) {
            for (JsonElement p : Json.array(invoice, "payments")) {
                if (Json.flag(p.getAsJsonObject(), "is_approved") && !Json.flag(p.getAsJsonObject(), "is_deleted")) {
                    paid += Json.number(p.getAsJsonObject(), "amount");
                    tips += Json.number(p.getAsJsonObject(), "tip_amount");
                }
            }
            for (JsonElement p : Json.array(invoice, "refunds")) {
                if (!Json.flag(p.getAsJsonObject(), "is_deleted")) {
                    refunded += Json.number(p.getAsJsonObject(), "amount");
                }
            }
            invoice.addProperty("invoice_type", paid - refunded >= total(booking) - 0.005 && total(booking) > 0 ? "closed" : "open");
        }
        booking.addProperty("paid_amount", round2(paid));
        booking.addProperty("total_tip_amount", round2(tips));
        booking.addProperty("refund", round2(refunded));
        store.touch(booking);
    }

    /** What the customer owes in all: qoute and gst. */
    public static double total(JsonObject booking) {
        return round2(Json.number(booking, "qoute") + Json.number(booking, "gst"));
    }

    /** What is still owed: the total less approved payments, plus refunds. */
    public static double due(JsonObject booking) {
        return round2(total(booking) - Json.number(booking, "paid_amount") + Json.number(booking, "refund"));
    }

    /** The booking's invoice, made now (numbered, open, due in 14 days) if it has none. */
    public static JsonObject invoice(Store store, JsonObject booking) {
        JsonObject invoice = Json.object(booking, "invoice");
        if (invoice == null) {
            int id = Json.integer(store.section("_ids"), "_next_invoice");
            for (JsonElement b : store.table("bookings")) {
                id = Math.max(id, Json.integer(Json.object(b.getAsJsonObject(), "invoice"), "original_invoice_id") + 1);
            }
            id = Math.max(id, 1);
            store.section("_ids").addProperty("_next_invoice", id + 1);
            invoice = Json.obj("original_invoice_id", id, "invoice_type", "open", "invoice_number", "INV-" + id,
                    "created", store.dateTime(store.now()), "due_date", 14, "merged_invoice_id", 0,
                    "payments", new JsonArray(), "refunds", new JsonArray());
            booking.add("invoice", invoice);
            booking.addProperty("convert_status", "invoice");
            store.touch(booking);
        }
        return invoice;
    }

    /** The booking whose invoice has this id, among those the account may see. */
    public static JsonObject byInvoice(Store store, Store.Account account, int invoiceId) {
        for (JsonElement e : store.table("bookings")) {
            JsonObject b = e.getAsJsonObject();
            if (Json.integer(Json.object(b, "invoice"), "original_invoice_id") == invoiceId && store.canSee(account, b)) {
                return b;
            }
        }
        return null;
    }

    /** The booking whose estimate has this id (or the booking with this id), among those the account may see. */
    public static JsonObject byEstimate(Store store, Store.Account account, int estimateId) {
        for (JsonElement e : store.table("bookings")) {
            JsonObject b = e.getAsJsonObject();
            if (Json.integer(Json.object(b, "estimate"), "original_estimate_id") == estimateId && store.canSee(account, b)) {
                return b;
            }
        }
        return find(store, account, estimateId);
    }

    /** {"result": [bookings as the app reads them], "allowedBookingStatus": [...]}. */
    public static JsonObject list(Store store, List<JsonObject> bookings) {
        JsonArray rendered = new JsonArray();
        for (JsonObject b : bookings) {
            rendered.add(forContractor(store.render(b)));
        }
        return Json.obj("result", rendered, "allowedBookingStatus", BookingSyncEndpoints.allowedStatuses(store));
    }

    /** The contractor app stores and looks up a booking's status in capitals ("TO DO"). */
    public static JsonObject forContractor(JsonObject rendered) {
        if (rendered.has("status") && !rendered.get("status").isJsonNull()) {
            rendered.addProperty("status", Json.str(rendered, "status").toUpperCase());
        }
        return rendered;
    }

    public static JsonObject list(Store store, JsonObject... bookings) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject b : bookings) {
            if (b != null) {
                out.add(b);
            }
        }
        return list(store, out);
    }

    /** An authorised answer of the given type and message with the bookings under key ("result" or "booking"). */
    public static JsonObject answer(Store store, String type, String msg, String key, JsonObject... bookings) {
        JsonObject answer = Json.obj("authrezed", true, "authorized", true, "type", type, "msg", msg, "message", msg);
        answer.add(key, list(store, bookings));
        return answer;
    }

    /**
     * The booking-save answer (SaveBookingOFResponse): IsSuccess with the saved booking under
     * Msg.result, or not with the reasons under Msg (field: reason) and the booking as it stays
     * under old_booking; service_products are its services' catalogue products, which the app keeps
     * as the services' (by copy_id).
     */
    public static JsonObject saved(Store store, JsonObject booking) {
        JsonArray products = new JsonArray();
        for (JsonElement e : Json.array(booking, "services")) {
            JsonObject s = e.getAsJsonObject();
            products.add(Json.obj("service_id", Json.integer(s, "service_id"), "products",
                    Json.array(store.find("services", "service_id", Json.integer(s, "service_id")), "products")));
        }
        return Json.obj("authrezed", true, "IsSuccess", true, "Msg", Json.obj("result", list(store, booking).get("result")), "service_products", products);
    }

    public static JsonObject notSaved(Store store, JsonObject booking, String field, String reason) {
        return Json.obj("authrezed", true, "IsSuccess", false, "Msg", Json.obj(field, reason),
                "old_booking", Json.obj("result", booking == null ? new JsonArray() : list(store, booking).get("result")),
                "service_products", new JsonArray());
    }

    /** A JSON array the app sent as text; empty when it is missing or unreadable. */
    public static JsonArray array(String text) {
        try {
            JsonElement e = text == null || text.trim().isEmpty() ? null : JsonParser.parseString(text);
            return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
        } catch (Exception e) {
            return new JsonArray();
        }
    }

    /** A JSON object the app sent as text; null when it is missing or unreadable. */
    public static JsonObject object(String text) {
        try {
            JsonElement e = text == null || text.trim().isEmpty() ? null : JsonParser.parseString(text);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The request's value of each key that it sends, copied onto the record. */
    public static void copy(Request r, JsonObject record, String... keys) {
        for (String key : keys) {
            if (r.get(key) != null) {
                record.addProperty(key, r.get(key));
            }
        }
    }

    /** Strings of a JSON array, e.g. the files_path the app sends after an upload. */
    public static List<String> strings(String jsonArray) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : array(jsonArray)) {
            if (e.isJsonPrimitive()) {
                out.add(e.getAsString());
            }
        }
        if (out.isEmpty() && jsonArray != null && !jsonArray.trim().isEmpty() && !jsonArray.trim().startsWith("[")) {
            out.addAll(Arrays.asList(jsonArray.split(",")));
        }
        return out;
    }

    /**
     * Answers the app sent ([{question_id, answer, comment}]) as the booking keeps them for its
     * reject and decline questions.
     */
    public static JsonArray rejectAnswers(JsonArray sent, int bookingId, int userId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : sent) {
            if (e.isJsonObject()) {
                JsonObject a = e.getAsJsonObject();
                out.add(Json.obj("question_id", Json.integer(a, "question_id"), "booking_id", bookingId, "user_id", userId,
                        "answers", Json.str(a, "answer"), "answer", Json.str(a, "answer"), "others", Json.str(a, "comment"), "comment", Json.str(a, "comment")));
            }
        }
        return out;
    }

    /** The customer's display name. */
    public static String customerName(JsonObject customer) {
        if (customer == null) {
            return "";
        }
        String name = Json.str(customer, "name");
        if (name == null) {
            name = (String.valueOf(Json.str(customer, "first_name1")) + " " + String.valueOf(Json.str(customer, "last_name1"))).replace("null", "").trim();
        }
        return name;
    }
}
