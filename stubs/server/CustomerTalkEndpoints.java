// Stand-in for the company's web service (not to be had): the customer talking to the company —
// the bookings list to start a chat from, the chat with the office, notifications, the call
// token for the voice stand-in, the general FAQs and e-mails to the company.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CustomerTalkEndpoints implements Endpoints {

    private static final int PAGE = 20;
    /**
     * The key that signs call tokens is random and new each time the stub runs, and the issuer and
     * subject are plain names; Twilio accepts an access token only when it is signed with the
     * secret of the account's API key and names that key and the account, so a token from this
     * stub is not one Twilio would accept.
     */
    private static final byte[] CALL_TOKEN_KEY = new byte[32];

    static {
        new SecureRandom().nextBytes(CALL_TOKEN_KEY);
    }

    @Override
    public void register(Router router, final Store store) {
        router.on("get-customer-bookings-with-last-conversation", r -> bookingsWithLastMessage(store, r));
        router.on("get-customer-discussion", r -> officeChat(store, r));
        router.on("add-customer-discussion", r -> addOfficeChat(store, r));
        router.on("delete-customer-discussion", r -> deleteOfficeChat(store, r));
        router.on("customer-notifications", r -> notifications(store, r));
        router.on("twilio-access-token", r -> callToken(store, r));
        router.on("get-all-general-faqs", r -> generalFaqs(store, r));
        router.on("send-email-to-company-enquiries-email", r -> emailCompany(store, r));
    }

    /** The role number the app reads with a message: 1 office, 2 field worker, 3 customer. */
    private static int roleId(String role) {
        return Store.CUSTOMER.equals(role) ? 3 : Store.OFFICE_USER.equals(role) ? 1 : 2;
    }

    /** Whether the customer may read a message about their booking: visible to them, or their own. */
    private static boolean visibleTo(Store.Account account, JsonObject d) {
        return !Json.flag(d, "is_deleted") && (Json.integer(d, "visibility") == 1
                || (Store.CUSTOMER.equals(Json.str(d, "user_role")) && Json.integer(d, "user_id") == account.id()));
    }

    /**
     * The customer's bookings, each with the last message of its chat (newest conversation first,
     * then bookings without one, left out with have_conversations=1), found by keywords in the number, address or message.
     */
    private static JsonObject bookingsWithLastMessage(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        String keywords = r.get("keywords", "").trim().toLowerCase();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement e : store.table("bookings")) {
            JsonObject b = e.getAsJsonObject();
            if (Json.integer(b, "customer_id") != account.id() || Json.flag(b, "_draft")) {
                continue;
            }
            JsonObject last = null;
            for (JsonElement m : store.table("discussions")) {
                JsonObject d = m.getAsJsonObject();
                if ("booking".equalsIgnoreCase(Json.str(d, "type")) && Json.integer(d, "booking_id") == Json.integer(b, "original_booking_id") && visibleTo(account, d)
                        && (last == null || Json.integer(d, "discussion_id") > Json.integer(last, "discussion_id"))) {
                    last = d;
                }
            }
            if (last == null && r.flag("have_conversations")) {
                continue;
            }
            JsonObject row = Json.obj("booking_id", Json.integer(b, "original_booking_id"), "booking_num", Json.str(b, "booking_num"),
                    "booking_address", Json.str(b, "booking_address"), "last_msg_id", "0");
            if (last != null) {
                row.addProperty("last_msg_id", String.valueOf(Json.integer(last, "discussion_id")));
                row.addProperty("last_msg", Customers.text(Json.str(last, "user_message")).isEmpty() ? "[photo]" : Json.str(last, "user_message"));
                row.addProperty("last_msg_time", Json.integer(last, "created"));
                row.addProperty("last_msg_sender_name", Json.str(last, "username"));
                row.addProperty("last_msg_user_id", Json.integer(last, "user_id"));
                row.addProperty("last_msg_user_role", roleId(Json.str(last, "user_role")));
            }
            String text = (Json.str(b, "booking_num") + " " + Json.str(b, "booking_address") + " " + Json.str(row, "last_msg")).toLowerCase();
            if (keywords.isEmpty() || text.contains(keywords)) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> {
            int byTime = Integer.compare(Json.integer(b, "last_msg_time"), Json.integer(a, "last_msg_time"));
            return byTime != 0 ? byTime : Integer.compare(Json.integer(b, "booking_id"), Json.integer(a, "booking_id"));
        });
        int page = Math.max(1, r.integer("page_number", 1));
        JsonArray result = new JsonArray();
        for (int i = (page - 1) * PAGE; i < Math.min(rows.size(), page * PAGE); i++) {
            result.add(rows.get(i));
        }
        return Json.obj("authrezed", true, "type", "success", "msg", result.size() + " of " + rows.size() + " booking(s)", "result", result);
    }

    /** A message of the chat with the office as the app reads it, with its photos or voice note as links. */
    private static JsonObject render(Request r, JsonObject d) {
        JsonObject out = Json.publicCopy(d);
        out.addProperty("discussion_id", String.valueOf(Json.integer(d, "discussion_id")));
        // A stored message was sent.
        out.addProperty("requestSend", true);
        JsonArray images = new JsonArray();
        JsonArray large = new JsonArray();
        for (JsonElement e : Json.array(d, "files")) {
            String url = Customers.fileUrl(r, e.getAsString());
            images.add(Json.obj("thumbnail_path", url, "compressed_path", url, "large_path", url, "original_path", url,
                    "customer", Store.CUSTOMER.equals(Json.str(d, "user_role"))));
            large.add(url);
        }
        out.remove("files");
        out.add("images", images);
        out.add("largeimages", large);
        if (large.size() > 0) {
            out.addProperty("large_path", large.get(0).getAsString());
            out.addProperty("thumbnail_path", large.get(0).getAsString());
        }
        out.addProperty("is_audio", Json.flag(d, "is_audio") ? "1" : "0");
        if (Json.flag(d, "is_audio")) {
            out.addProperty("audio_file", Customers.fileUrl(r, Json.str(d, "audio_key")));
        }
        out.remove("audio_key");
        out.add("replies", new JsonArray());
        return out;
    }

    /** The customer's chat with the office, newest first, page_number of twenty. */
    private static JsonObject officeChat(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : store.table("customer_discussions")) {
            JsonObject d = e.getAsJsonObject();
            if (Json.integer(d, "customer_id") == account.id() && !Json.flag(d, "is_deleted")) {
                found.add(d);
            }
        }
        found.sort((a, b) -> Integer.compare(Json.integer(b, "discussion_id"), Json.integer(a, "discussion_id")));
        int page = Math.max(1, r.integer("page_number", 1));
        JsonArray result = new JsonArray();
        for (int i = (page - 1) * PAGE; i < Math.min(found.size(), page * PAGE); i++) {
            result.add(render(r, found.get(i)));
            found.get(i).addProperty("seen_by_customer", true);
        }
        return Json.obj("authrezed", true, "type", "success", "msg", result.size() + " of " + found.size() + " message(s)", "result", result);
    }

    /** A message to the office: text (user_message), photos (files_path) or a voice note (is_audio). */
    private static JsonObject addOfficeChat(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        List<String> files = Customers.strings(r.get("files_path"));
        boolean audio = r.flag("is_audio");
        String text = r.get("user_message", "").trim();
        if (audio && files.isEmpty()) {
            return Json.error("The voice message was not uploaded.");
        }
        if (!audio && text.isEmpty() && files.isEmpty()) {
            return Json.error("The message is empty.");
        }
        String name = Customers.name(account.record);
        JsonObject d = Json.obj("customer_id", account.id(), "parent_id", 0, "user_id", account.id(), "user_role", Store.CUSTOMER,
                "user_role_id", 3, "username", name, "user_name", name, "business_name", Json.str(account.record, "business_name"),
                "avatar", Json.str(account.record, "customer_avatar"), "user_message", audio ? "" : text, "created", store.now(),
                "notify_customer", 1, "visibility", 1, "seen_by_customer", true, "seen_by_office", false);
        JsonArray keys = new JsonArray();
        if (audio) {
            d.addProperty("is_audio", true);
            d.addProperty("audio_key", files.get(0));
        } else {
            for (String f : files) {
                keys.add(f);
            }
        }
        d.add("files", keys);
        store.insert("customer_discussions", "discussion_id", d);
        for (JsonElement u : store.table("users")) {
            if (Store.OFFICE_USER.equals(Json.str(u.getAsJsonObject(), "role"))) {
                store.insert("notifications", "notification_id", Json.obj("user_id", Json.integer(u.getAsJsonObject(), "user_id"),
                        "user_role", Store.OFFICE_USER, "booking_id", 0, "item_type", "customer", "item_id", account.id(),
                        "title", "Message from " + name, "notification_text", audio ? "A voice message" : text.isEmpty() ? "Photos" : text,
                        "send_date", store.now(), "read", false, "seen", false, "thumbnails", ""));
            }
        }
        return Json.obj("authrezed", true, "type", "success", "msg", "Your message was sent.", "discussion", render(r, d));
    }

    private static JsonObject deleteOfficeChat(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject d = store.find("customer_discussions", "discussion_id", r.integer("discussion_id", 0));
        if (d == null || Json.flag(d, "is_deleted") || Json.integer(d, "customer_id") != account.id()
                || !Store.CUSTOMER.equals(Json.str(d, "user_role"))) {
            return Json.obj("authrezed", true, "type", "error", "result", false, "msg", "You can only delete your own messages.");
        }
        d.addProperty("is_deleted", true);
        return Json.obj("authrezed", true, "type", "success", "result", true, "msg", "The message was deleted.");
    }

    /** The customer's notifications, newest first, page_number of twenty (AllNotification). */
    private static JsonObject notifications(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : store.table("notifications")) {
            JsonObject n = e.getAsJsonObject();
            if (Store.CUSTOMER.equals(Json.str(n, "user_role")) && Json.integer(n, "user_id") == account.id()) {
                found.add(n);
            }
        }
        found.sort((a, b) -> Integer.compare(Json.integer(b, "send_date"), Json.integer(a, "send_date")));
        int page = Math.max(1, r.integer("page_number", 1));
        JsonArray result = new JsonArray();
        for (int i = (page - 1) * PAGE; i < Math.min(found.size(), page * PAGE); i++) {
            JsonObject n = found.get(i);
            JsonObject booking = store.find("bookings", "original_booking_id", Json.integer(n, "booking_id"));
            JsonArray thumbnails = new JsonArray();
            for (String t : Customers.text(Json.str(n, "thumbnails")).split(",")) {
                if (!t.trim().isEmpty()) {
                    thumbnails.add(Customers.fileUrl(r, t.trim()));
                }
            }
            result.add(Json.obj("notification_id", String.valueOf(Json.integer(n, "notification_id")), "title", Json.str(n, "title"),
                    "notification_text", Json.str(n, "notification_text"), "send_date", store.dateTime(Json.integer(n, "send_date")),
                    "item_type", Json.str(n, "item_type"), "item_id", Json.integer(n, "item_id"), "booking_id", Json.integer(n, "booking_id"),
                    "booking_start", booking == null ? null : Json.str(booking, "booking_start"), "thumbnails", thumbnails,
                    "read", Json.flag(n, "read") ? 1 : 0, "seen_by", Json.flag(n, "seen") ? 1 : 0));
            n.addProperty("seen", true);
        }
        return Json.obj("authrezed", true, "type", "success", "msg", result.size() + " of " + found.size() + " notification(s)", "result", result);
    }

    /**
     * A signed token for the voice calls stand-in, naming who may call and be called: the
     * signed-in field worker, office user or customer, or (office_user=1, from the office
     * portal) the company's office. The answer is the token itself; none without an account.
     */
    private static Object callToken(Store store, Request r) throws Exception {
        Store.Account account = store.signedIn(r);
        String identity;
        if (account != null) {
            identity = (account.isCustomer() ? "customer_" : account.isOfficeUser() ? "office_user_" : "fieldworker_") + account.id();
        } else if (r.flag("office_user")) {
            identity = "office_" + Json.integer(store.section("company"), "company_id");
        } else {
            return new Reply(401, "text/plain; charset=utf-8", new byte[0]);
        }
        long now = store.now();
        String header = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\",\"cty\":\"twilio-fpa;v=1\"}");
        String payload = base64(Json.obj("jti", identity + "-" + now, "iss", "webservice", "sub", "company_" + Json.integer(store.section("company"), "company_id"),
                "iat", now, "exp", now + 3600, "grants", Json.obj("identity", identity,
                        "voice", Json.obj("incoming", Json.obj("allow", r.flag("receive_calls")), "app_name", r.get("app_name", "")))).toString());
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(CALL_TOKEN_KEY, "HmacSHA256"));
        String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal((header + "." + payload).getBytes(StandardCharsets.UTF_8)));
        store.table("call_tokens").add(Json.obj("identity", identity, "issued", now));
        return new Reply(200, "text/plain; charset=utf-8", (header + "." + payload + "." + signature).getBytes(StandardCharsets.UTF_8));
    }

    private static String base64(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The company's general questions and answers, page_number of twenty. */
    private static JsonObject generalFaqs(Store store, Request r) {
        JsonArray all = store.table("general_faqs");
        int page = Math.max(1, r.integer("page_number", 1));
        JsonArray faqs = new JsonArray();
        for (int i = (page - 1) * PAGE; i < Math.min(all.size(), page * PAGE); i++) {
            JsonObject f = all.get(i).getAsJsonObject();
            faqs.add(Json.obj("question", Json.str(f, "question"), "answer", Json.str(f, "answer")));
        }
        return Json.obj("type", "success", "faqs", faqs);
    }

    /** An e-mail (body, optional subject, reply address) to the company's enquiries address, put in the outbox. */
    private static JsonObject emailCompany(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        String subject = r.get("subject", "").trim();
        String body = r.get("body", "").trim();
        String from = r.get("email", Json.str(account.record, "email1")).trim();
        if (body.isEmpty()) {
            return Json.error("Please write a message.");
        }
        if (!Customers.validEmail(from)) {
            return Json.error("Please enter a valid email address to reply to.");
        }
        String to = Json.str(store.section("company"), "company_enquiries_email");
        store.insert("outbox", "email_id", Json.obj("to", to, "cc", "", "reply_to", from, "subject", subject, "body", body,
                "from_user_id", account.id(), "from_role", Store.CUSTOMER, "created", store.now()));
        // The app takes this exact text as the sign of success.
        return Json.ok("Sent successfully");
    }
}
