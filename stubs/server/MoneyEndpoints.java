// Stand-in for the company's web service (not to be had): money and messages to the customer —
// invoices (made when the status allows, renumbered), payments by hand or through the card
// gateway, tips, refunds, the e-mails and SMS sent to the customer (kept in an outbox), the
// customer's signature, and what the field worker is paid for their jobs.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class MoneyEndpoints implements Endpoints {

    @Override
    public void register(Router router, final Store store) {
        router.on("add-payment", r -> addPayment(store, r, false));
        router.on("add-payment-by-credit-card-gateway", r -> addPayment(store, r, true));
        router.on("edit-payment", r -> editPayment(store, r));
        router.page("/payment/delete", r -> deletePayment(store, r));
        router.on("add-edit-refund", r -> addEditRefund(store, r));
        router.on("delete-refund", r -> deleteRefund(store, r));
        router.on("get-payment-terms", r -> paymentTerms(store, r));
        router.on("get-company-tip-setting-values", r -> tipValues(store, r));
        router.on("check-status-to-payment", r -> checkStatusToPayment(store, r));
        router.on("edit-invoice-num", r -> editInvoiceNumber(store, r));
        router.on("get-email-content", r -> emailContent(store, r));
        router.on("send-email-from-app", r -> sendEmail(store, r));
        router.on("contractor/email-estimate", r -> emailEstimate(store, r));
        router.on("contractor/email-photos-to-customer", r -> emailPhotos(store, r));
        router.on("send-form-to-customer", r -> sendForms(store, r));
        router.on("send-booking-confirmation-email", r -> bookingConfirmation(store, r));
        router.on("contractor/send-sms-to-customer", r -> sendSms(store, r));
        router.on("upload-customer-signature-image", r -> customerSignature(store, r));
        router.on("booking-contractor-payment", r -> bookingContractorPayment(store, r));
        router.on("get-contractor-outStanding-payments", r -> outstandingPayments(store, r));
        router.on("payments-to-contractor", r -> paymentsToContractor(store, r));
        router.page("/documents/", r -> document(store, r));
    }

    /** AddPaymentResponse: result {type, message, result {result: bookings}}. */
    private static JsonObject paymentAnswer(Store store, String type, String message, JsonObject booking) {
        JsonObject inner = Json.obj("type", type, "message", message, "msg", message);
        inner.add("result", Bookings.list(store, booking));
        return Json.obj("authrezed", true, "type", type, "msg", message, "result", inner);
    }

    private static long date(Store store, String text) {
        long t = store.epoch(text);
        return t < 0 ? store.now() : t;
    }

    /**
     * Records a payment on the booking's invoice (made now if it has none): amount, tip, type
     * and reference as posted. A gateway payment is recorded as the gateway stand-in in the app
     * reported it, as a card payment with the gateway's token or transaction as reference. A
     * booking already paid in full takes no more (type fully_Paid).
     */
    private static JsonObject addPayment(Store store, Request r, boolean gateway) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return paymentAnswer(store, "error", "There is no booking " + r.get("booking_id") + " for you.", null);
        }
        double amount = Bookings.round2(Bookings.number(r.get("amount")));
        double tip = Bookings.round2(Bookings.number(r.get("tip_amount")));
        if (amount <= 0 && tip <= 0) {
            return paymentAnswer(store, "error", "The amount must be more than 0.", booking);
        }
        if (Bookings.due(booking) <= 0.005 && amount > 0) {
            return paymentAnswer(store, "fully_Paid", "Booking " + Json.str(booking, "booking_num") + " is already paid in full.", booking);
        }
        if (amount > Bookings.due(booking) + 0.005) {
            return paymentAnswer(store, "error", "The amount is more than the " + Bookings.due(booking) + " still owed.", booking);
        }
        JsonObject type;
        if (gateway) {
            type = null;
            for (JsonElement e : store.table("payment_types")) {
                if (Json.str(e.getAsJsonObject(), "name").toLowerCase().contains("card")) {
                    type = e.getAsJsonObject();
                }
            }
        } else {
            type = store.find("payment_types", "id", r.integer("payment_type_id", 0));
            if (type == null) {
                return paymentAnswer(store, "error", "Please choose how the payment was made.", booking);
            }
        }
        JsonObject invoice = Bookings.invoice(store, booking);
        String reference = r.get("reference", "");
        if (gateway && reference.isEmpty()) {
            reference = r.get("gatewayToken", r.get("transaction_id", r.get("access_code", "")));
        }
        JsonObject payment = Json.obj("payment_id", Bookings.newInvoiceItemId(store, "payments", "payment_id"),
                "booking_id", Json.integer(booking, "original_booking_id"), "invoice_id", Json.integer(invoice, "original_invoice_id"),
                "amount", amount, "tip_amount", tip, "payment_type_id", type == null ? 0 : Json.integer(type, "id"),
                "payment_type", type == null ? Json.str(store.section("company"), "payment_gateway") : Json.str(type, "name"),
                "received_date", date(store, r.get("received_date")), "reference", reference, "description", r.get("description", ""),
                "bank_charges", Bookings.number(r.get("bank_charges")), "amount_withheld", Bookings.number(r.get("amount_withheld")),
                "withholding_tax", Bookings.number(r.get("withholding_tax")), "is_acknowledgment", r.flag("is_acknowledgment"),
                "tip_tax_rate", Bookings.number(r.get("tip_tax_rate")), "company_tips_setting", r.get("company_tips_setting"),
                "is_gateway", gateway, "gateway", gateway ? Json.str(store.section("company"), "payment_gateway") : null,
                "received_by", account.id(), "is_approved", !account.isFieldworker() || gateway, "is_deleted", false);
        JsonArray payments = Json.array(invoice, "payments");
        invoice.add("payments", payments);
        payments.add(payment);
        Bookings.recalc(store, booking);
        return paymentAnswer(store, "success", "The payment of " + amount + " was recorded.", booking);
    }

    /** The payment (or refund, list "refunds") with this id and the booking it is on. */
    private static JsonObject[] item(Store store, Store.Account account, String list, String key, int id) {
        for (JsonElement e : store.table("bookings")) {
            JsonObject b = e.getAsJsonObject();
            for (JsonElement p : Json.array(Json.object(b, "invoice"), list)) {
                if (Json.integer(p.getAsJsonObject(), key) == id && store.canSee(account, b)) {
                    return new JsonObject[]{b, p.getAsJsonObject()};
                }
            }
        }
        return null;
    }

    private static void applyMoneyFields(Store store, Request r, JsonObject record) {
        if (r.has("amount")) {
            record.addProperty("amount", Bookings.round2(Bookings.number(r.get("amount"))));
        }
        if (r.has("received_date")) {
            record.addProperty("received_date", date(store, r.get("received_date")));
        }
        for (String key : new String[]{"bank_charges", "amount_withheld", "withholding_tax"}) {
            if (r.has(key)) {
                record.addProperty(key, Bookings.number(r.get(key)));
            }
        }
        if (r.has("is_acknowledgment")) {
            record.addProperty("is_acknowledgment", r.flag("is_acknowledgment"));
        }
        Bookings.copy(r, record, "description", "reference", "bank_code", "account_number");
        if (r.has("payment_type_id")) {
            JsonObject type = store.find("payment_types", "id", r.integer("payment_type_id", 0));
            if (type != null) {
                record.addProperty("payment_type_id", Json.integer(type, "id"));
                record.addProperty("payment_type", Json.str(type, "name"));
            }
        }
    }

    private static JsonObject editPayment(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject[] found = item(store, account, "payments", "payment_id", r.integer("id", 0));
        if (found == null) {
            return Bookings.answer(store, "error", "There is no payment " + r.get("id") + " for you.", "result");
        }
        if (r.has("amount") && Bookings.number(r.get("amount")) <= 0) {
            return Bookings.answer(store, "error", "The amount must be more than 0.", "result", found[0]);
        }
        applyMoneyFields(store, r, found[1]);
        Bookings.recalc(store, found[0]);
        return Bookings.answer(store, "success", "The payment was saved.", "result", found[0]);
    }

    private static JsonObject deletePayment(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject[] found = item(store, account, "payments", "payment_id", r.integer("id", 0));
        if (found == null) {
            return Bookings.answer(store, "error", "There is no payment " + r.get("id") + " for you.", "result");
        }
        Json.array(Json.object(found[0], "invoice"), "payments").remove(found[1]);
        Bookings.recalc(store, found[0]);
        return Bookings.answer(store, "success", "The payment was deleted.", "result", found[0]);
    }

    /** Adds a refund to the booking's invoice, or edits one (id); no more than was paid can go back. */
    private static JsonObject addEditRefund(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking;
        JsonObject refund;
        if (r.integer("id", 0) > 0) {
            JsonObject[] found = item(store, account, "refunds", "refund_id", r.integer("id", 0));
            if (found == null) {
                return Bookings.answer(store, "error", "There is no refund " + r.get("id") + " for you.", "result");
            }
            booking = found[0];
            refund = found[1];
        } else {
            booking = Bookings.find(store, account, r);
            if (booking == null || Json.object(booking, "invoice") == null) {
                return Bookings.answer(store, "error", "There is no invoice to refund for booking " + r.get("booking_id") + ".", "result");
            }
            refund = Json.obj("refund_id", Bookings.newInvoiceItemId(store, "refunds", "refund_id"), "booking_id", Json.integer(booking, "original_booking_id"),
                    "invoice_id", Json.integer(Json.object(booking, "invoice"), "original_invoice_id"),
                    "is_approved", !account.isFieldworker(), "is_deleted", false, "created_by", account.id());
        }
        double amount = Bookings.number(r.get("amount", Json.str(refund, "amount")));
        double alreadyBack = Json.number(booking, "refund") - (refund.has("amount") ? Json.number(refund, "amount") : 0);
        if (amount <= 0 || amount > Json.number(booking, "paid_amount") - alreadyBack + 0.005) {
            return Bookings.answer(store, "error", "A refund must be more than 0 and no more than was paid.", "result", booking);
        }
        applyMoneyFields(store, r, refund);
        if (r.has("refund_tip_amount")) {
            refund.addProperty("refund_tip", Bookings.number(r.get("refund_tip_amount")));
        }
        JsonObject invoice = Json.object(booking, "invoice");
        JsonArray refunds = Json.array(invoice, "refunds");
        invoice.add("refunds", refunds);
        if (!refunds.contains(refund)) {
            refunds.add(refund);
        }
        Bookings.recalc(store, booking);
        return Bookings.answer(store, "success", r.integer("id", 0) > 0 ? "The refund was saved." : "The refund was added.", "result", booking);
    }

    private static JsonObject deleteRefund(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject[] found = item(store, account, "refunds", "refund_id", r.integer("id", 0));
        if (found == null) {
            return paymentAnswer(store, "error", "There is no refund " + r.get("id") + " for you.", null);
        }
        Json.array(Json.object(found[0], "invoice"), "refunds").remove(found[1]);
        Bookings.recalc(store, found[0]);
        return paymentAnswer(store, "success", "The refund was deleted.", found[0]);
    }

    /** The company's payment terms: text shown in the app, or a file (a link) opened outside it. */
    private static JsonObject paymentTerms(Store store, Request r) {
        if (store.signedIn(r) == null) {
            return Json.denied();
        }
        JsonObject settings = store.section("fieldworker_settings");
        JsonObject answer = Json.ok("Payment terms");
        answer.addProperty("payment_terms", Json.str(settings, "payment_terms"));
        answer.addProperty("payment_terms_type", Json.str(settings, "payment_terms_type"));
        return answer;
    }

    private static JsonObject tipValues(Store store, Request r) {
        if (store.signedIn(r) == null) {
            return Json.denied();
        }
        JsonObject answer = Json.ok("Tip settings");
        answer.add("result", Json.obj("tax_rate_value", Json.number(store.section("fieldworker_settings"), "tip_tax_rate"),
                "company_tip_values", Json.publicCopy(store.table("tip_values"))));
        return answer;
    }

    /**
     * Whether the booking can be invoiced and paid now: its status must allow an invoice (made
     * here if missing). The booking comes back with it.
     */
    private static JsonObject checkStatusToPayment(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return Bookings.answer(store, "error", "There is no booking " + r.get("booking_id") + " for you.", "result");
        }
        JsonObject status = null;
        for (JsonObject s : store.where("booking_statuses", "booking_status", String.valueOf(Json.str(booking, "status")))) {
            status = s;
        }
        if (Json.object(booking, "invoice") == null && (status == null || !Json.flag(status, "can_have_invoice"))) {
            return Bookings.answer(store, "error", "A booking in status " + Json.str(booking, "status") + " cannot be invoiced yet.", "result", booking);
        }
        Bookings.invoice(store, booking);
        Bookings.recalc(store, booking);
        return Bookings.answer(store, "success", "Booking " + Json.str(booking, "booking_num") + " can be paid.", "result", booking);
    }

    private static JsonObject editInvoiceNumber(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.byInvoice(store, account, r.integer("invoice_id", 0));
        String number = r.get("invoice_num", "").trim();
        if (booking == null) {
            return Bookings.answer(store, "error", "There is no invoice " + r.get("invoice_id") + " for you.", "result");
        }
        if (number.isEmpty()) {
            return Bookings.answer(store, "error", "The invoice number cannot be empty.", "result", booking);
        }
        for (JsonElement e : store.table("bookings")) {
            JsonObject other = Json.object(e.getAsJsonObject(), "invoice");
            if (other != null && e.getAsJsonObject() != booking && number.equalsIgnoreCase(Json.str(other, "invoice_number"))) {
                return Bookings.answer(store, "error", "Invoice number " + number + " is already used.", "result", booking);
            }
        }
        Json.object(booking, "invoice").addProperty("invoice_number", number);
        store.touch(booking);
        return Bookings.answer(store, "success", "The invoice number is now " + number + ".", "result", booking);
    }

    /**
     * The e-mail the company sends for an invoice, estimate or booking (type, id): to the
     * customer or the contact chosen, with the document attached as a link.
     */
    static JsonObject email(Store store, Request r, JsonObject booking, String type) {
        JsonObject company = store.section("company");
        JsonObject customer = store.find("customers", "customer_id", Json.integer(booking, "customer_id"));
        JsonObject contact = r.integer("customer_contact_id", 0) > 0 ? BookingEditEndpoints.contact(customer, r.integer("customer_contact_id", 0)) : null;
        String name = contact != null ? (Json.str(contact, "first_name") + " " + Json.str(contact, "last_name")).trim() : Bookings.customerName(customer);
        String to = contact != null ? Json.str(contact, "email1") : Json.str(customer, "email1");
        String symbol = Json.str(store.section("settings"), "currency_symbol");
        String what;
        String number;
        int id;
        if (type.equals("invoice")) {
            JsonObject invoice = Json.object(booking, "invoice");
            number = Json.str(invoice, "invoice_number");
            id = Json.integer(invoice, "original_invoice_id");
            what = "Invoice " + number;
        } else if (type.equals("estimate")) {
            JsonObject estimate = Json.object(booking, "estimate");
            number = estimate == null ? Json.str(booking, "booking_num") : Json.str(estimate, "estimate_number");
            id = estimate == null ? Json.integer(booking, "original_booking_id") : Json.integer(estimate, "original_estimate_id");
            what = "Estimate " + number;
        } else if (type.equals("forms")) {
            number = Json.str(booking, "booking_num");
            id = Json.integer(booking, "original_booking_id");
            what = "Forms for booking " + number;
        } else {
            number = Json.str(booking, "booking_num");
            id = Json.integer(booking, "original_booking_id");
            what = "Booking confirmation " + number;
        }
        String body = "Dear " + name + ",\n\n" + what + " from " + Json.str(company, "company_name") + " for "
                + Json.str(booking, "booking_address") + " on " + Json.str(booking, "booking_start") + ".\n"
                + "Total: " + symbol + Bookings.total(booking) + (type.equals("invoice") ? ", still owed: " + symbol + Bookings.due(booking) : "") + ".\n\n"
                + "Kind regards,\n" + Json.str(company, "company_name") + "\n" + Json.str(company, "company_phone1");
        String file = type + "_" + number + ".html";
        return Json.obj("to", to, "cc", Json.str(company, "company_invoices_email"), "subject", what + " from " + Json.str(company, "company_name"),
                "body", body, "attachment", file, "attachment_full_path", r.baseUrl() + "/documents/" + type + "/" + id + "/" + file);
    }

    /** The booking an e-mail is about: an invoice id, an estimate id, or a booking id, by type. */
    private static JsonObject emailBooking(Store store, Store.Account account, String type, int id) {
        switch (type) {
            case "invoice":
                return Bookings.byInvoice(store, account, id);
            case "estimate":
                return Bookings.byEstimate(store, account, id);
            default:
                return Bookings.find(store, account, id);
        }
    }

    private static JsonObject emailContent(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        String type = r.get("type", "invoice");
        JsonObject booking = emailBooking(store, account, type, r.integer("id", 0));
        if (booking == null) {
            return Json.error("There is no " + type + " " + r.get("id") + " for you.");
        }
        // The app reads a msg here as an error: the content comes back without one.
        JsonObject answer = Json.obj("authrezed", true, "type", "success");
        answer.add("result", email(store, r, booking, type));
        return answer;
    }

    /** Puts an e-mail in the outbox (the stand-in for sending it). */
    static JsonObject outbox(Store store, Store.Account account, String to, String cc, String subject, String body, JsonObject extra) {
        JsonObject mail = Json.obj("to", to, "cc", cc, "subject", subject, "body", body, "from_user_id", account == null ? 0 : account.id(),
                "from_role", account == null ? null : account.role, "created", store.now());
        Json.merge(mail, extra);
        return store.insert("outbox", "email_id", mail);
    }

    private static JsonObject sendEmail(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        String to = r.get("to", "").trim();
        if (!to.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+(\\s*[,;]\\s*[^@\\s]+@[^@\\s]+\\.[^@\\s]+)*")) {
            return Json.error("Please enter a valid e-mail address to send to.");
        }
        JsonObject extra = r.fields();
        extra.remove("access_token");
        // The app URL-encodes the subject and body itself.
        extra.addProperty("subject", Request.decode(r.get("subject", "")));
        extra.addProperty("body", Request.decode(r.get("body", "")));
        outbox(store, account, to, r.get("cc", ""), Json.str(extra, "subject"), Json.str(extra, "body"), extra);
        return Json.ok("Sent Successfully");
    }

    /** The estimate's e-mail (return_email_details=1 only gives its content for the app to send). */
    private static JsonObject emailEstimate(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.byEstimate(store, account, r.integer("id", 0));
        if (booking == null) {
            return Json.error("There is no estimate " + r.get("id") + " for you.");
        }
        JsonObject mail = email(store, r, booking, "estimate");
        if (!r.flag("return_email_details")) {
            outbox(store, account, Json.str(mail, "to"), Json.str(mail, "cc"), Json.str(mail, "subject"), Json.str(mail, "body"),
                    Json.obj("type", "estimate", "id", r.integer("id", 0)));
        }
        JsonObject answer = Json.ok("Estimate e-mail");
        answer.add("result", mail);
        return answer;
    }

    /** E-mails the booking's photos (the ones chosen, or all) to the customer. */
    private static JsonObject emailPhotos(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return Json.error("There is no booking " + r.get("booking_id") + " for you.");
        }
        JsonObject customer = store.find("customers", "customer_id", Json.integer(booking, "customer_id"));
        String to = r.get("to", r.get("email", Json.str(customer, "email1")));
        List<String> chosen = Bookings.strings(r.get("images"));
        JsonArray photos = new JsonArray();
        for (JsonElement e : store.table("images")) {
            if (Json.integer(e.getAsJsonObject(), "booking_id") == Json.integer(booking, "original_booking_id")
                    && (chosen.isEmpty() || chosen.contains(String.valueOf(Json.integer(e.getAsJsonObject(), "image_id"))))) {
                photos.add(Customers.fileUrl(r, Json.str(e.getAsJsonObject(), "key")));
            }
        }
        JsonObject extra = r.fields();
        extra.remove("access_token");
        extra.add("photos", photos);
        outbox(store, account, to, r.get("cc", ""), r.get("subject", "Photos of your job " + Json.str(booking, "booking_num")),
                r.get("body", r.get("message", "")), extra);
        return Json.ok("The photos were sent to " + to + ".");
    }

    private static JsonObject documentMail(Store store, Request r, String type) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return Json.error("There is no booking " + r.get("booking_id") + " for you.");
        }
        JsonObject mail = email(store, r, booking, type);
        if (!r.flag("return_email_details")) {
            outbox(store, account, Json.str(mail, "to"), Json.str(mail, "cc"), Json.str(mail, "subject"), Json.str(mail, "body"),
                    Json.obj("type", type, "booking_id", Json.integer(booking, "original_booking_id")));
        }
        JsonObject answer = Json.ok(r.flag("return_email_details") ? "E-mail content" : "The e-mail was sent to " + Json.str(mail, "to") + ".");
        answer.add("result", mail);
        return answer;
    }

    private static JsonObject sendForms(Store store, Request r) {
        return documentMail(store, r, "forms");
    }

    /**
     * The booking confirmation: its content for the field worker to send (return_email_details),
     * or sent now, also straight after a booking is made (booking_id and email only), answered
     * "Sent Successfully" as the app expects.
     */
    private static JsonObject bookingConfirmation(Store store, Request r) {
        if (store.signedIn(r) == null && r.has("email")) {
            JsonObject booking = store.find("bookings", "original_booking_id", r.integer("booking_id", 0));
            if (booking == null) {
                return Json.error("There is no booking " + r.get("booking_id") + ".");
            }
            JsonObject mail = email(store, r, booking, "booking");
            outbox(store, null, r.get("email"), Json.str(mail, "cc"), Json.str(mail, "subject"), Json.str(mail, "body"),
                    Json.obj("type", "booking", "booking_id", Json.integer(booking, "original_booking_id")));
            return Json.ok("Sent Successfully");
        }
        return documentMail(store, r, "booking");
    }

    /** Puts an SMS to the customer in the SMS outbox (the stand-in for sending it). */
    private static JsonObject sendSms(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        String mobile = r.get("to_mobile", "").trim();
        String text = r.get("msg", "").trim();
        if (!mobile.matches("\\+?[0-9 ()\\-]{6,20}")) {
            return Json.error("Please enter a valid mobile number.");
        }
        if (text.isEmpty()) {
            return Json.error("Please write the message.");
        }
        store.insert("sms_outbox", "sms_id", Json.obj("booking_id", r.integer("booking_id", 0), "customer_id", r.integer("customer_id", 0),
                "contact_id", r.integer("contact_id", 0), "to_mobile", mobile, "msg", text, "from_user_id", account.id(), "created", store.now()));
        return Json.ok("The SMS was sent to " + mobile + ".");
    }

    /** The customer's (or contact's) signature on the booking, uploaded as a file (files_path). */
    private static JsonObject customerSignature(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        List<String> files = Bookings.strings(r.get("files_path"));
        if (booking == null || files.isEmpty()) {
            return Json.obj("authrezed", true, "type", "error", "msg", booking == null ? "There is no booking " + r.get("booking_id") + " for you." : "No signature was sent.");
        }
        booking.add("customer_signature", Json.obj("path", files.get(0), "customer_id", r.integer("customer_id", 0),
                "customer_contact_id", r.integer("customer_contact_id", 0), "signed", store.now()));
        store.touch(booking);
        JsonObject answer = Bookings.answer(store, "success", "The signature was saved.", "result", booking);
        answer.addProperty("title", "Signature");
        return answer;
    }

    /** The field worker's share of a booking: their services' share of what the customer pays (share_percent on the user). */
    static double share(Store store, JsonObject user, JsonObject booking) {
        double percent = user != null && user.has("share_percent") ? Json.number(user, "share_percent") : Json.number(store.section("fieldworker_settings"), "fieldworker_share_percent");
        double own = 0;
        double all = 0;
        for (JsonElement e : Json.array(booking, "services")) {
            all += Json.number(e.getAsJsonObject(), "total");
            if (Json.integer(e.getAsJsonObject(), "contractor_id") == Json.integer(user, "user_id")) {
                own += Json.number(e.getAsJsonObject(), "total");
            }
        }
        double base = all > 0 ? Json.number(booking, "qoute") * own / all : 0;
        return Bookings.round2(base * percent / 100.0);
    }

    private static List<JsonObject> paymentsFor(Store store, int contractorId, int bookingId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.table("contractor_payments")) {
            JsonObject p = e.getAsJsonObject();
            if (Json.integer(p, "contractor_id") == contractorId && (bookingId == 0 || Json.integer(p, "booking_id") == bookingId)) {
                out.add(p);
            }
        }
        return out;
    }

    private static JsonObject bookingContractorPayment(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return Json.error("There is no booking " + r.get("booking_id") + " for you.");
        }
        JsonArray payments = new JsonArray();
        for (JsonObject p : paymentsFor(store, account.id(), Json.integer(booking, "original_booking_id"))) {
            payments.add(Json.obj("booking_id", Json.integer(p, "booking_id"), "amount_paid", Json.number(p, "amount_paid"),
                    "contractor_invoice_status", Json.str(p, "contractor_invoice_status"), "date_created", Json.integer(p, "date_created")));
        }
        JsonObject answer = Json.ok("Your share of " + Json.str(booking, "booking_num"));
        answer.add("result", Json.obj("contractor_share", share(store, account.record, booking), "contractor_payments", payments));
        return answer;
    }

    /**
     * What the company still owes the field worker: their share of each finished booking less
     * what was paid for it; future=1 the bookings still to come, next_week=1 those of the app's
     * pay period.
     */
    private static JsonObject outstandingPayments(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        long today = store.startOfToday();
        // The app's pay period: today to seven days on, both days shown (OutstandingPaymentsActivity).
        long periodEnd = LocalDate.now(store.zone()).plusDays(8).atStartOfDay(store.zone()).toEpochSecond();
        JsonArray list = new JsonArray();
        double totalShare = 0;
        double totalOwed = 0;
        for (JsonElement e : store.table("bookings")) {
            JsonObject b = e.getAsJsonObject();
            if (!store.canSee(account, b) || "estimate".equalsIgnoreCase(Json.str(b, "convert_status"))
                    || "Cancelled".equalsIgnoreCase(Json.str(b, "status"))) {
                continue;
            }
            long start = store.epoch(Json.str(b, "booking_start"));
            boolean done = "Completed".equalsIgnoreCase(Json.str(b, "status"));
            boolean wanted = r.flag("future") ? !done && start >= today
                    : r.flag("next_week") ? start >= today && start < periodEnd
                    : done;
            if (!wanted) {
                continue;
            }
            double share = share(store, account.record, b);
            double paid = 0;
            JsonArray payments = new JsonArray();
            for (JsonObject p : paymentsFor(store, account.id(), Json.integer(b, "original_booking_id"))) {
                paid += Json.number(p, "amount_paid");
                payments.add(Json.obj("amount", Json.number(p, "amount_paid"), "date_created", Json.integer(p, "date_created")));
            }
            if (share - paid <= 0.005) {
                continue;
            }
            JsonObject invoice = Json.object(b, "invoice");
            list.add(Json.obj("invoice_id", Json.integer(invoice, "original_invoice_id"), "invoice_num", Json.str(invoice, "invoice_number"),
                    "invoice_type", invoice == null ? "draft" : Json.str(invoice, "invoice_type"), "booking_num", Json.str(b, "booking_num"),
                    "booking_id", Json.integer(b, "original_booking_id"), "booking_status", Json.str(b, "status"),
                    "contractor_share", share, "total_paid", Bookings.round2(paid), "payments", payments));
            totalShare += share;
            totalOwed += share - paid;
        }
        return Json.obj("authrezed", true, "type", "success", "msg", list.size() + " booking(s)",
                "total_payment_to_contractor", Bookings.round2(totalOwed), "contractor_share", Bookings.round2(totalShare), "bookings_payments", list);
    }

    /**
     * The field worker's pay statements: the company's payments to them grouped by week (Monday
     * to Sunday), newest first, four weeks a page; later pages start before endFromDateOfThisPage.
     */
    private static JsonObject paymentsToContractor(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        List<JsonObject> payments = paymentsFor(store, account.id(), 0);
        payments.sort((a, b) -> Long.compare(Json.integer(b, "date_created"), Json.integer(a, "date_created")));
        long before = r.integer("page_number", 1) > 1 ? store.epoch(r.get("endFromDateOfThisPage")) : Long.MAX_VALUE;
        JsonArray weeks = new JsonArray();
        LocalDate lastFrom = null;
        for (JsonObject p : payments) {
            long when = Json.integer(p, "date_created");
            if (before > 0 && when >= before) {
                continue;
            }
            LocalDate from = Instant.ofEpochSecond(when).atZone(store.zone()).toLocalDate().with(DayOfWeek.MONDAY);
            JsonObject week = null;
            for (JsonElement w : weeks) {
                if (from.toString().equals(Json.str(w.getAsJsonObject(), "_from"))) {
                    week = w.getAsJsonObject();
                }
            }
            if (week == null) {
                if (weeks.size() == 4) {
                    break;
                }
                week = Json.obj("_from", from.toString(), "from", store.dateTime(from.atStartOfDay(store.zone()).toEpochSecond()),
                        "to", store.dateTime(from.plusDays(7).atStartOfDay(store.zone()).toEpochSecond() - 1), "total_payment", 0,
                        "bookings", new JsonArray(), "invoices", new JsonArray());
                weeks.add(week);
                lastFrom = from;
            }
            week.addProperty("total_payment", Bookings.round2(Json.number(week, "total_payment") + Json.number(p, "amount_paid")));
            JsonObject b = store.find("bookings", "original_booking_id", Json.integer(p, "booking_id"));
            if (b != null) {
                Json.array(week, "bookings").add(Json.obj("booking_id", Json.integer(b, "original_booking_id"), "booking_num", Json.str(b, "booking_num"),
                        "booking_status", Json.str(b, "status")));
                JsonObject invoice = Json.object(b, "invoice");
                if (invoice != null) {
                    Json.array(week, "invoices").add(Json.obj("invoice_id", Json.integer(invoice, "original_invoice_id"),
                            "invoice_num", Json.str(invoice, "invoice_number"), "invoice_status", Json.str(invoice, "invoice_type"),
                            "invoice_paid_amount", Json.number(b, "paid_amount"), "booking_id", Json.integer(b, "original_booking_id")));
                }
            }
        }
        JsonArray result = new JsonArray();
        for (JsonElement w : weeks) {
            JsonObject week = w.getAsJsonObject().deepCopy();
            week.remove("_from");
            result.add(week);
        }
        return Json.obj("authrezed", true, "type", "success", "result", result,
                "end_from_date_of_this_page", lastFrom == null ? null : store.dateTime(lastFrom.atStartOfDay(store.zone()).toEpochSecond()));
    }

    /** The invoice, estimate or booking as a page (/documents/{type}/{id}/{file}), the e-mails' attachment. */
    private static Object document(Store store, Request r) {
        String[] parts = r.path.substring("/documents/".length()).split("/");
        if (parts.length < 2 || !parts[1].matches("[0-9]+")) {
            return Reply.notFound(r.path);
        }
        JsonObject booking = null;
        int id = Integer.parseInt(parts[1]);
        for (JsonElement e : store.table("bookings")) {
            JsonObject b = e.getAsJsonObject();
            if (parts[0].equals("invoice") ? Json.integer(Json.object(b, "invoice"), "original_invoice_id") == id
                    : parts[0].equals("estimate") ? Json.integer(Json.object(b, "estimate"), "original_estimate_id") == id || Json.integer(b, "original_booking_id") == id
                    : Json.integer(b, "original_booking_id") == id) {
                booking = b;
            }
        }
        if (booking == null) {
            return Reply.notFound(r.path);
        }
        JsonObject company = store.section("company");
        JsonObject customer = store.find("customers", "customer_id", Json.integer(booking, "customer_id"));
        String symbol = Json.str(store.section("settings"), "currency_symbol");
        StringBuilder html = new StringBuilder();
        html.append("<p>").append(Reply.escape(Json.str(company, "company_trading_name"))).append(", ")
                .append(Reply.escape(Json.str(store.section("settings"), "abn_abbreviation"))).append(" ")
                .append(Reply.escape(Json.str(company, "company_abn"))).append("</p>\n");
        html.append("<p>To: ").append(Reply.escape(Bookings.customerName(customer))).append(", ")
                .append(Reply.escape(Json.str(booking, "booking_address"))).append("</p>\n<table>\n");
        for (JsonElement e : Json.array(booking, "services")) {
            JsonObject s = e.getAsJsonObject();
            html.append("<tr><td>").append(Reply.escape(Json.str(s, "service_name"))).append("</td><td>").append(Reply.escape(Json.str(s, "quantity")))
                    .append("</td><td>").append(symbol).append(Json.number(s, "total")).append("</td></tr>\n");
        }
        html.append("</table>\n<p>Subtotal ").append(symbol).append(Json.number(booking, "sub_total"))
                .append(", discount ").append(symbol).append(Json.number(booking, "total_discount"))
                .append(", ").append(Reply.escape(Json.str(store.section("settings"), "vatName"))).append(" ").append(symbol).append(Json.number(booking, "gst"))
                .append(", total ").append(symbol).append(Bookings.total(booking))
                .append(", paid ").append(symbol).append(Json.number(booking, "paid_amount"))
                .append(", owed ").append(symbol).append(Bookings.due(booking)).append("</p>");
        String title = parts[0].equals("invoice") ? "Invoice " + Json.str(Json.object(booking, "invoice"), "invoice_number")
                : parts[0].equals("estimate") ? "Estimate " + Json.str(booking, "booking_num") : "Booking " + Json.str(booking, "booking_num");
        return Reply.html(title, html.toString());
    }
}
