// Stand-in for the company's web service (not to be had): the customer's money — saved cards and
// default payment methods, paying a booking with the default card (through the card gateway
// stand-in), whether a booking can be paid, the payment history and the terms of payment.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomerMoneyEndpoints implements Endpoints {

    private static final int PAGE = 20;

    @Override
    public void register(Router router, final Store store) {
        router.on("get-customer-payments-methods", r -> paymentMethods(store, r));
        router.on("add-customer-billing-info", r -> saveCard(store, r, false));
        router.on("add-customer-billing-info-gateway", r -> saveCard(store, r, true));
        router.on("set-default-payment-method", r -> setDefault(store, r));
        router.on("delete-customer-billing-info", r -> deleteCard(store, r));
        router.on("pay-now", r -> payNow(store, r));
        router.on("check-payment", r -> checkPayment(store, r));
        router.on("get-customer-payments", r -> payments(store, r));
        router.on("get-terms-and-conditions", r -> terms(store, r));
    }

    private static JsonObject notAuthorized() {
        return Json.obj("authorized", false, "authrezed", false, "type", "error", "msg", "You are not authorized, please log in again.");
    }

    /** The customer's cards, each marked is_default for the profile (business_profile_id, or the customer's own). */
    private static JsonArray methods(Store store, int customerId, int defaultId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.table("customer_payment_methods")) {
            JsonObject m = e.getAsJsonObject();
            if (Json.integer(m, "customer_id") == customerId && !Json.flag(m, "is_deleted")) {
                JsonObject copy = Json.publicCopy(m);
                copy.addProperty("is_default", Json.integer(m, "id") == defaultId);
                out.add(copy);
            }
        }
        return out;
    }

    /** The default card of the customer, or of their business profile when one is named. */
    static int defaultId(Store store, JsonObject customer, int profileId) {
        JsonObject profile = profileId > 0 ? CustomerAccountEndpoints.businessProfile(store, Json.integer(customer, "customer_id"), profileId) : null;
        return profile != null ? Json.integer(profile, "default_payment_method_id") : Json.integer(customer, "default_payment_method_id");
    }

    private static JsonObject paymentMethods(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return notAuthorized();
        }
        int defaultId = defaultId(store, account.record, r.integer("profile_id", 0));
        JsonArray methods = methods(store, account.id(), defaultId);
        return Json.obj("authorized", true, "type", "success", "msg", methods.size() + " payment method(s)",
                "default_payment_method_id", defaultId, "customer_payment_methods", methods);
    }

    /** "**** 4242" for a card number, or the end of the gateway's token for a tokenised one. */
    private static String mask(String number) {
        String n = number == null ? "" : number.trim();
        String digits = n.replaceAll("[^0-9]", "");
        if (n.matches("[0-9 -]{12,23}")) {
            return "**** **** **** " + digits.substring(digits.length() - 4);
        }
        String tail = n.replaceAll("[^A-Za-z0-9]", "");
        return "**** " + (tail.length() >= 4 ? tail.substring(tail.length() - 4).toUpperCase() : "****");
    }

    /** What the card gateway's token carries of the card (the Stripe stand-in's tok_<hash>_<card>): last digits, expiry month and year, holder. */
    private static String[] tokenCard(String token) {
        // In this stub a token of this form carries the card's last digits, expiry month and year,
        // and holder, base64url-encoded after the last underscore, and the code reads them
        // straight out of the token; real Stripe tokens are opaque ids, and the card's details can
        // only be had by asking Stripe.
        Matcher m = Pattern.compile("tok_[0-9a-f]+_([A-Za-z0-9_-]+)").matcher(token);
        String[] card = m.matches() ? new String(Base64.getUrlDecoder().decode(m.group(1)), StandardCharsets.UTF_8).split("\\|", 4) : null;
        return card != null && card.length == 4 ? card : null;
    }

    /**
     * Saves a card: a new one (the card's number, encrypted, or the gateway's token; its expiry
     * in seconds or month and year) or with id changes the holder, title and expiry of one. The
     * customer's first card becomes their default.
     */
    private static JsonObject saveCard(Store store, Request r, boolean gateway) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.obj("authrezed", false, "type", "error", "msg", "You are not authorized, please log in again.");
        }
        String month;
        String year;
        String[] carried = gateway && r.integer("id", 0) == 0 ? tokenCard(r.get("token", "")) : null;
        if (carried != null) {
            month = carried[1];
            year = carried[2];
        } else if (r.has("expiry_date")) {
            LocalDate expiry = Instant.ofEpochSecond((long) Customers.number(r.get("expiry_date"))).atZone(store.zone()).toLocalDate();
            month = String.format("%02d", expiry.getMonthValue());
            year = String.valueOf(expiry.getYear());
        } else if (r.has("card_expiry_date") && r.get("card_expiry_date").contains("/")) {
            String[] parts = r.get("card_expiry_date").split("/");
            month = parts[0].trim();
            year = parts[1].trim().length() == 2 ? "20" + parts[1].trim() : parts[1].trim();
        } else {
            month = r.get("expiry_month", "");
            year = r.get("expiry_year", "");
        }
        if (!month.isEmpty() && !year.isEmpty()) {
            LocalDate today = LocalDate.now(store.zone());
            int y = (int) Customers.number(year);
            int m = (int) Customers.number(month);
            if (m < 1 || m > 12 || y < today.getYear() || (y == today.getYear() && m < today.getMonthValue())) {
                return Json.obj("authrezed", true, "type", "error", "msg", "The card has expired.");
            }
        }
        JsonObject card;
        boolean added = false;
        if (r.integer("id", 0) > 0) {
            card = store.find("customer_payment_methods", "id", r.integer("id", 0));
            if (card == null || Json.integer(card, "customer_id") != account.id() || Json.flag(card, "is_deleted")) {
                return Json.obj("authrezed", true, "type", "error", "msg", "There is no card " + r.get("id") + ".");
            }
        } else {
            String secret = gateway ? r.get("token", "") : r.get("EWAY_CARDNUMBER", "");
            if (secret.trim().isEmpty() || secret.trim().equals("0")) {
                return Json.obj("authrezed", true, "type", "error", "msg", "The card details are missing.");
            }
            if (month.isEmpty() || year.isEmpty()) {
                if (!gateway) {
                    return Json.obj("authrezed", true, "type", "error", "msg", "Please enter the card's expiry date.");
                }
            }
            card = store.insert("customer_payment_methods", "id", Json.obj("customer_id", account.id(),
                    "payment_type_id", Json.integer(store.section("company"), "gateway_payment_id"), "masked_card", carried != null ? "**** **** **** " + carried[0] : mask(r.has("masked_card") ? r.get("masked_card") : secret),
                    "card_holder", carried != null ? carried[3] : null, "is_deleted", false,
                    "_token", secret, "gateway", Json.str(store.section("company"), "payment_gateway"), "created", store.now()));
            added = true;
        }
        card.addProperty("card_type", r.get("card_type", Customers.text(Json.str(card, "card_type"))));
        card.addProperty("card_title", r.get("card_title", Customers.text(Json.str(card, "card_title"))));
        card.addProperty("card_holder", r.get("card_name", r.get("card_holder", Customers.text(Json.str(card, "card_holder")))));
        card.addProperty("business_name", r.get("business_name", Customers.text(Json.str(card, "business_name"))));
        if (!month.isEmpty()) {
            card.addProperty("expiry_month", month);
            card.addProperty("expiry_year", year);
        }
        for (JsonElement e : store.table("business_profiles")) {
            JsonObject p = e.getAsJsonObject();
            if (Json.integer(p, "customer_id") == account.id() && r.get("business_name", "").trim().equalsIgnoreCase(Json.str(p, "business_name"))) {
                card.addProperty("business_profile_id", Json.integer(p, "id"));
                if (Json.integer(p, "default_payment_method_id") == 0) {
                    p.addProperty("default_payment_method_id", Json.integer(card, "id"));
                }
            }
        }
        if (Json.integer(account.record, "default_payment_method_id") == 0) {
            account.record.addProperty("default_payment_method_id", Json.integer(card, "id"));
        }
        JsonObject result = Json.publicCopy(card);
        result.addProperty("is_default", Json.integer(account.record, "default_payment_method_id") == Json.integer(card, "id"));
        return Json.obj("authrezed", true, "type", "success", "msg", added ? "Your card was saved." : "Your card was updated.", "result", result);
    }

    private static JsonObject setDefault(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject card = store.find("customer_payment_methods", "id", r.integer("default_payment_method_id", 0));
        if (card == null || Json.integer(card, "customer_id") != account.id() || Json.flag(card, "is_deleted")) {
            return Json.error("Please choose one of your cards.");
        }
        int profileId = r.integer("business_profile_id", 0);
        if (profileId > 0) {
            JsonObject profile = CustomerAccountEndpoints.businessProfile(store, account.id(), profileId);
            if (profile == null) {
                return Json.error("There is no business profile " + profileId + ".");
            }
            profile.addProperty("default_payment_method_id", Json.integer(card, "id"));
        } else {
            account.record.addProperty("default_payment_method_id", Json.integer(card, "id"));
        }
        return Json.ok(Json.str(card, "masked_card") + " is now your default payment method.");
    }

    /** Removes a card (kept as deleted for the payments made with it); a default moves to another card. */
    private static JsonObject deleteCard(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject card = store.find("customer_payment_methods", "id", r.integer("id", 0));
        if (card == null || Json.integer(card, "customer_id") != account.id() || Json.flag(card, "is_deleted")) {
            return Json.error("There is no card " + r.get("id") + ".");
        }
        for (JsonElement e : store.table("bookings")) {
            JsonObject b = e.getAsJsonObject();
            if (Json.integer(b, "payment_method_id") == Json.integer(card, "id") && !Customers.isClosed(b) && Customers.due(b) > 0
                    && Json.integer(b, "customer_id") == account.id()) {
                return Json.error("Booking " + Json.str(b, "booking_num") + " will be paid with this card. Please choose another card for it first.");
            }
        }
        card.addProperty("is_deleted", true);
        int other = 0;
        for (JsonElement e : store.table("customer_payment_methods")) {
            JsonObject m = e.getAsJsonObject();
            if (Json.integer(m, "customer_id") == account.id() && !Json.flag(m, "is_deleted") && other == 0) {
                other = Json.integer(m, "id");
            }
        }
        if (Json.integer(account.record, "default_payment_method_id") == Json.integer(card, "id")) {
            account.record.addProperty("default_payment_method_id", other);
        }
        for (JsonElement e : store.table("business_profiles")) {
            JsonObject p = e.getAsJsonObject();
            if (Json.integer(p, "customer_id") == account.id() && Json.integer(p, "default_payment_method_id") == Json.integer(card, "id")) {
                p.addProperty("default_payment_method_id", other);
            }
        }
        return Json.ok("The card was removed.");
    }

    /** Why the booking cannot be paid now, or null when it can. */
    private static String cannotPay(JsonObject booking) {
        String status = BookingSyncEndpoints.slug(Json.str(booking, "status"));
        if (Customers.isEstimate(booking) || (status.equals("cancelled") && Customers.due(booking) <= 0)) {
            return "There is nothing to pay for booking " + Json.str(booking, "booking_num") + ".";
        }
        if (Customers.due(booking) <= 0) {
            return "Booking " + Json.str(booking, "booking_num") + " is paid in full.";
        }
        JsonObject invoice = Json.object(booking, "invoice");
        for (JsonElement p : Json.array(invoice, "payments")) {
            if (!Json.flag(p.getAsJsonObject(), "is_approved") && !Json.flag(p.getAsJsonObject(), "is_deleted")) {
                return "A payment for booking " + Json.str(booking, "booking_num") + " is still being checked.";
            }
        }
        return null;
    }

    /** Whether the booking can be paid now (the customer's, or a field worker's booking). */
    private static JsonObject checkPayment(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = store.find("bookings", "original_booking_id", r.integer("booking_id", 0));
        if (booking == null || !store.canSee(account, booking)) {
            return Json.obj("authrezed", true, "type", "error", "title", "Payment", "msg", "There is no booking " + r.get("booking_id") + " for you.");
        }
        String problem = cannotPay(booking);
        if (problem != null) {
            return Json.obj("authrezed", true, "type", "error", "title", "Payment", "msg", problem);
        }
        return Json.obj("authrezed", true, "type", "success", "title", "Payment",
                "msg", Customers.money(store, Customers.due(booking)) + " to pay.");
    }

    /**
     * Pays what is due on the booking, with a tip (tip_amount) and a referral code, by the
     * default card of the booking's profile through the card gateway.
     */
    private static JsonObject payNow(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Customers.booking(store, account, r.integer("booking_id", 0));
        if (booking == null) {
            return Json.error("There is no booking " + r.get("booking_id") + " for you.");
        }
        String problem = cannotPay(booking);
        if (problem != null) {
            return Json.error(problem);
        }
        JsonObject card = store.find("customer_payment_methods", "id", defaultId(store, account.record, Json.integer(booking, "business_profile_id")));
        if (card == null || Json.flag(card, "is_deleted")) {
            return Json.error("Please choose your default payment method first.");
        }
        double tip = Math.max(0, Customers.number(r.get("tip_amount")));
        double discount = 0;
        String code = r.get("promo_code", "").trim();
        if (!code.isEmpty()) {
            String codeProblem = CustomerAccountEndpoints.referralProblem(store, code, account.id());
            if (codeProblem != null) {
                return Json.error(codeProblem);
            }
            discount = CustomerAccountEndpoints.referralDiscount(store, Customers.due(booking));
        }
        double amount = Customers.round2(Customers.due(booking) - discount);
        if (!Customers.charge(store, card, amount + tip)) {
            return Json.error("The card payment was declined by the payment gateway. Please try another card.");
        }
        if (discount > 0) {
            booking.addProperty("referral_code", code);
            booking.addProperty("referral_code_discount", discount);
            booking.addProperty("total_discount", Customers.round2(Json.number(booking, "total_discount") + discount));
            account.record.addProperty("_referral_used", code);
            Customers.recalc(store, booking);
        }
        JsonObject payment = CustomerBookingEndpoints.pay(store, booking, card, amount, tip, "Paid in the app");
        if (tip > 0) {
            payment.addProperty("tip_tax_rate", Customers.number(r.get("tip_tax_rate")));
            payment.addProperty("company_tips_setting", r.get("company_tips_setting", ""));
        }
        if (Json.integer(booking, "contractor_id") > 0) {
            Customers.notify(store, Json.integer(booking, "contractor_id"), Store.FIELDWORKER, booking, "invoice", "Payment received",
                    Json.str(booking, "booking_num") + ": the customer paid " + Customers.money(store, amount)
                            + (tip > 0 ? " and a tip of " + Customers.money(store, tip) : "") + ".");
        }
        JsonObject result = Customers.list(store, booking);
        result.add("customer", Json.publicCopy(account.record));
        return Json.obj("authrezed", true, "type", "success", "msg", "Thank you! Your payment was received.", "result", result);
    }

    /** The customer's payments on all their bookings, newest first, page_number of twenty. */
    private static JsonObject payments(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return notAuthorized();
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : store.table("bookings")) {
            JsonObject b = e.getAsJsonObject();
            if (Json.integer(b, "customer_id") != account.id()) {
                continue;
            }
            JsonObject invoice = Json.object(b, "invoice");
            for (JsonElement p : Json.array(invoice, "payments")) {
                JsonObject payment = p.getAsJsonObject();
                if (Json.flag(payment, "is_deleted")) {
                    continue;
                }
                found.add(Json.obj("payment_id", Json.integer(payment, "payment_id"), "tip_amount", Json.number(payment, "tip_amount"),
                        "payment_type", Json.str(payment, "payment_type"), "received_date", Json.integer(payment, "received_date"),
                        "paid_amount", Json.number(payment, "amount"), "reference", Json.str(payment, "reference"),
                        "booking_id", Json.integer(b, "original_booking_id"), "masked_card", Customers.text(Json.str(payment, "masked_card")),
                        "card_title", Customers.text(Json.str(payment, "card_title")), "card_type", Customers.text(Json.str(payment, "card_type")),
                        "booking_num", Json.str(b, "booking_num"), "booking_address", Json.str(b, "booking_address"),
                        "booking_status", Json.str(b, "status"), "invoice_id", Json.integer(invoice, "original_invoice_id"),
                        "invoice_num", Json.str(invoice, "invoice_number")));
            }
        }
        found.sort((a, b) -> Integer.compare(Json.integer(b, "received_date"), Json.integer(a, "received_date")));
        int page = Math.max(1, r.integer("page_number", 1));
        JsonArray result = new JsonArray();
        for (int i = (page - 1) * PAGE; i < Math.min(found.size(), page * PAGE); i++) {
            result.add(found.get(i));
        }
        return Json.obj("authorized", true, "type", "success", "msg", result.size() + " of " + found.size() + " payment(s)",
                "customer_payment_methods", methods(store, account.id(), Json.integer(account.record, "default_payment_method_id")),
                "payments", result);
    }

    private static JsonObject terms(Store store, Request r) {
        if (Customers.account(store, r) == null && r.integer("company_id", -1) != Json.integer(store.section("company"), "company_id")) {
            return Json.denied();
        }
        return Json.obj("authrezed", true, "type", "success", "result", Json.str(store.section("customer_pages"), "terms_and_conditions"));
    }
}
