// Stand-in for the company's web service (not to be had): conversations and what is shared in them
// — the discussion on a booking, estimate, invoice or complaint (text, photos, voice notes,
// replies, who may see it), the field worker's chat with the office and their message inbox,
// notifications, booking photos and files, complaints' status and follow-up visits, and the
// calls made from the app.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TalkEndpoints implements Endpoints {

    private static final int PAGE = 10;

    @Override
    public void register(Router router, final Store store) {
        router.on("get-all-discussion", r -> discussions(store, r, false));
        router.on("get-all-image-discussion", r -> discussions(store, r, true));
        router.on("add-discussion", r -> addDiscussion(store, r));
        router.on("delete-discussion", r -> deleteDiscussion(store, r));
        router.on("edit-discussion-visibility", r -> visibility(store, r));
        router.on("change-comment-seen-flag", r -> seen(store, r));
        router.on("get-all-discussion-by-contractor", r -> inbox(store, r));
        router.on("contractor-discussion-for-mobile", r -> officeChat(store, r));
        router.on("add-contractor-discussion", r -> addOfficeChat(store, r));
        router.on("mark-all-contractor-comments-as-seen", r -> markOfficeChatSeen(store, r));
        router.on("ios-user-notification", r -> notifications(store, r));
        router.on("ios-update-notification-seen", r -> notificationsSeen(store, r));
        router.on("ios-update-notification-read", r -> notificationRead(store, r));
        router.on("get-photos", r -> photos(store, r));
        router.on("image-upload", r -> imageUpload(store, r));
        router.on("base/upload-image", r -> answerImage(store, r));
        router.on("delete-attachment", r -> deleteAttachment(store, r));
        router.on("contractor/get-booking-attachments", r -> bookingAttachments(store, r));
        router.on("change-complaint-status", r -> complaintStatus(store, r));
        router.on("add-schedule-for-complaint", r -> complaintVisit(store, r));
        router.on("save-call-log", r -> callLog(store, r));
        router.page("/files/", r -> file(store, r));
    }

    /** Where the app's file uploads (the storage stand-in) are kept: amplify.storage.dir, else <tmp>/amplify-s3. */
    static Path storageDir() {
        return Paths.get(System.getProperty("amplify.storage.dir", Paths.get(System.getProperty("java.io.tmpdir"), "amplify-s3").toString()));
    }

    /** The link to an uploaded file (a storage key) or the link itself when it already is one. */
    static String fileUrl(Request r, String key) {
        if (key == null || key.isEmpty() || key.startsWith("http://") || key.startsWith("https://")) {
            return key;
        }
        return r.baseUrl() + "/files/" + (key.startsWith("/") ? key.substring(1) : key);
    }

    /** Serves an uploaded file by its storage key (/files/{key}). */
    private static Object file(Store store, Request r) throws Exception {
        Path root = storageDir().toAbsolutePath().normalize();
        Path file = root.resolve(r.path.substring("/files/".length())).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            return Reply.notFound(r.path);
        }
        String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
        return Reply.file(type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }

    /** The name the app shows for an account. */
    static String name(Store.Account account) {
        return account.isCustomer() ? Bookings.customerName(account.record) : Json.str(account.record, "display_name");
    }

    static String avatar(Request r, Store.Account account) {
        return fileUrl(r, Json.str(account.record, account.isCustomer() ? "customer_avatar" : "avatar"));
    }

    /** Whether the account takes part in the conversation about item id of the type. */
    private static boolean canTalk(Store store, Store.Account account, String type, int id) {
        JsonObject booking = talkBooking(store, account, type, id);
        return booking != null;
    }

    /** The booking a conversation belongs to: by booking, estimate, invoice or complaint id. */
    static JsonObject talkBooking(Store store, Store.Account account, String type, int id) {
        switch (type == null ? "booking" : type) {
            case "invoice":
                return Bookings.byInvoice(store, account, id);
            case "estimate":
                return Bookings.byEstimate(store, account, id);
            case "complaint":
                for (JsonElement e : store.table("bookings")) {
                    for (JsonElement c : Json.array(e.getAsJsonObject(), "complaints")) {
                        if (Json.integer(c.getAsJsonObject(), "complaint_id") == id && store.canSee(account, e.getAsJsonObject())) {
                            return e.getAsJsonObject();
                        }
                    }
                }
                return null;
            default:
                return Bookings.find(store, account, id);
        }
    }

    /** A stored message as the app reads it, with its photos, voice note and replies as links. */
    private static JsonObject render(Store store, Request r, JsonObject d) {
        JsonObject out = Json.publicCopy(d);
        out.addProperty("discussion_id", String.valueOf(Json.integer(d, "discussion_id")));
        // The app's visibilities: 3 staff and customer, 2 staff only; a stored message was sent.
        out.addProperty("visibility", Json.integer(d, "visibility") == 1 ? 3 : 2);
        out.addProperty("requestSend", true);
        JsonArray images = new JsonArray();
        JsonArray large = new JsonArray();
        for (JsonElement e : Json.array(d, "files")) {
            String url = fileUrl(r, e.getAsString());
            images.add(Json.obj("thumbnail_path", url, "compressed_path", url, "large_path", url, "original_path", url,
                    "largeImg_path", url, "customer", Store.CUSTOMER.equals(Json.str(d, "user_role"))));
            large.add(url);
        }
        out.remove("files");
        out.add("images", images);
        out.add("largeimages", large);
        if (large.size() > 0) {
            out.addProperty("large_path", large.get(0).getAsString());
            out.addProperty("thumbnail_path", large.get(0).getAsString());
        }
        if (Json.flag(d, "is_audio")) {
            out.addProperty("audio_file", fileUrl(r, Json.str(d, "audio_key")));
        }
        out.addProperty("is_audio", Json.flag(d, "is_audio") ? "1" : "0");
        JsonArray replies = new JsonArray();
        for (JsonElement e : store.table("discussions")) {
            JsonObject reply = e.getAsJsonObject();
            if (Json.integer(reply, "parent_id") == Json.integer(d, "discussion_id") && !Json.flag(reply, "is_deleted")) {
                replies.add(render(store, r, reply));
            }
        }
        out.add("replies", replies);
        return out;
    }

    /** Whether the account may read the message: customers see only what is visible to them. */
    private static boolean visibleTo(Store.Account account, JsonObject d) {
        if (Json.flag(d, "is_deleted")) {
            return false;
        }
        if (!account.isCustomer()) {
            return true;
        }
        return Json.integer(d, "visibility") == 1 || (Store.CUSTOMER.equals(Json.str(d, "user_role")) && Json.integer(d, "user_id") == account.id());
    }

    /**
     * The conversation about a booking, estimate, invoice or complaint (type, id), newest first,
     * a page of ten at a time (page_number); with images only the messages that have photos.
     */
    private static JsonObject discussions(Store store, Request r, boolean imagesOnly) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        String type = r.get("type", "booking");
        int id = r.integer("id", 0);
        JsonObject booking = talkBooking(store, account, type, id);
        if (booking == null) {
            return Json.obj("authrezed", true, "type", "error", "msg", "There is no " + type + " " + id + " for you.", "result", new JsonArray());
        }
        List<JsonObject> found = new ArrayList<>();
        Map<String, JsonObject> people = new LinkedHashMap<>();
        for (JsonElement e : store.table("discussions")) {
            JsonObject d = e.getAsJsonObject();
            if (type.equalsIgnoreCase(Json.str(d, "type")) && Json.integer(d, "item_id") == id && Json.integer(d, "parent_id") == 0
                    && visibleTo(account, d) && (!imagesOnly || Json.array(d, "files").size() > 0)) {
                found.add(d);
                people.put(Json.str(d, "username"), Json.obj("avatar", Json.str(d, "avatar"), "username", Json.str(d, "username")));
            }
        }
        found.sort((a, b) -> Integer.compare(Json.integer(b, "discussion_id"), Json.integer(a, "discussion_id")));
        int page = Math.max(1, r.integer("page_number", 1));
        JsonArray result = new JsonArray();
        for (int i = imagesOnly ? 0 : (page - 1) * PAGE; i < found.size() && (imagesOnly || i < page * PAGE); i++) {
            result.add(render(store, r, found.get(i)));
        }
        JsonObject customer = store.find("customers", "customer_id", Json.integer(booking, "customer_id"));
        JsonArray users = new JsonArray();
        for (JsonObject p : people.values()) {
            users.add(p);
        }
        return Json.obj("authrezed", true, "type", "success", "msg", result.size() + " of " + found.size() + " message(s)",
                "username", name(account), "business_name", Json.str(customer, "business_name"),
                "conversation_users", users, "result", result);
    }

    /** A voice message keeps its one file as audio_key; any other message lists its files. */
    private static void addFiles(JsonObject d, boolean audio, List<String> files) {
        if (audio && !files.isEmpty()) {
            d.addProperty("is_audio", true);
            d.addProperty("audio_key", files.get(0));
        } else {
            JsonArray keys = new JsonArray();
            for (String f : files) {
                keys.add(f);
            }
            d.add("files", keys);
        }
    }

    /**
     * A message in the conversation (type, id): text (discussion), photos or a voice note
     * (files_path, is_audio), about a photo (image_id), or a reply to a message (parent_id).
     * Messages from staff are visible to the customer when notify_customer is set.
     */
    private static JsonObject addDiscussion(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        String type = r.get("type", "booking");
        int id = r.integer("id", 0);
        JsonObject booking = talkBooking(store, account, type, id);
        if (booking == null) {
            return Json.obj("authrezed", true, "type", "error", "msg", "There is no " + type + " " + id + " for you.");
        }
        int parent = r.integer("parent_id", 0);
        if (parent > 0 && store.find("discussions", "discussion_id", parent) == null) {
            return Json.obj("authrezed", true, "type", "error", "msg", "There is no message " + parent + " to reply to.");
        }
        List<String> files = Bookings.strings(r.get("files_path"));
        boolean audio = r.flag("is_audio");
        String text = r.get("discussion", "").trim();
        if (text.isEmpty() && files.isEmpty()) {
            return Json.obj("authrezed", true, "type", "error", "msg", "The message is empty.");
        }
        boolean toCustomer = account.isCustomer() || "1".equals(r.get("notify_customer")) || "true".equalsIgnoreCase(r.get("notify_customer"));
        JsonObject d = Json.obj("type", type, "item_id", id, "booking_id", Json.integer(booking, "original_booking_id"), "parent_id", parent,
                "user_id", account.id(), "user_role", account.isCustomer() ? Store.CUSTOMER : account.isOfficeUser() ? Store.OFFICE_USER : "contractor",
                "user_role_id", account.isCustomer() ? 3 : account.isOfficeUser() ? 1 : 2,
                "username", name(account), "user_name", name(account), "avatar", avatar(r, account),
                "user_message", audio ? "" : text, "created", store.now(), "notify_customer", toCustomer ? 1 : 0, "visibility", toCustomer ? 1 : 0,
                "image_id", r.integer("image_id", 0), "seen_by_ids", String.valueOf(account.id()));
        addFiles(d, audio, files);
        store.insert("discussions", "discussion_id", d);
        if ("complaint".equals(type) && parent == 0) {
            JsonObject complaint = complaint(store, account, id)[1];
            complaint.addProperty("discussions_count", Json.integer(complaint, "discussions_count") + 1);
        }
        booking.addProperty("has_discussion", true);
        store.touch(booking);
        JsonObject rendered = render(store, r, d);
        JsonObject answer = Json.obj("authrezed", true, "type", "success", "msg", "The message was sent.", "discussion", rendered);
        answer.add("result", parent > 0 ? Json.obj("user_id", account.id(), "user_role", Json.str(d, "user_role"), "username", name(account),
                "avatar", avatar(r, account), "user_message", text, "created", store.now()) : rendered);
        return answer;
    }

    /** Deletes one's own message (office staff any) in a conversation. */
    private static JsonObject deleteDiscussion(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        String table = officeChatType(r.get("type")) ? "contractor_discussions" : "discussions";
        JsonObject d = store.find(table, "discussion_id", r.integer("discussion_id", 0));
        if (d == null || Json.flag(d, "is_deleted") || (!account.isOfficeUser() && Json.integer(d, "user_id") != account.id())) {
            return Json.obj("authrezed", true, "type", "error", "result", false, "msg", "You can only delete your own messages.");
        }
        d.addProperty("is_deleted", true);
        return Json.obj("authrezed", true, "type", "success", "result", true, "msg", "The message was deleted.");
    }

    private static boolean officeChatType(String type) {
        return "contractor".equalsIgnoreCase(type) || "contractor_discussion".equalsIgnoreCase(type);
    }

    /** Shows a staff message to the customer (new_visibility=3) or hides it (2). */
    private static JsonObject visibility(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null || account.isCustomer()) {
            return Json.denied();
        }
        JsonObject d = store.find("discussions", "discussion_id", r.integer("discussion_id", 0));
        if (d == null || !canTalk(store, account, Json.str(d, "type"), Json.integer(d, "item_id"))) {
            return Json.error("There is no message " + r.get("discussion_id") + " for you.");
        }
        int visible = r.integer("new_visibility", 0) == 3 ? 1 : 0;
        d.addProperty("visibility", visible);
        d.addProperty("notify_customer", visible);
        return Json.ok(visible == 1 ? "The customer can now see the message." : "The message is now hidden from the customer.");
    }

    private static void markSeen(JsonObject d, int userId) {
        List<String> ids = new ArrayList<>(Arrays.asList(String.valueOf(Json.str(d, "seen_by_ids")).split(",")));
        ids.remove("null");
        ids.remove("");
        if (!ids.contains(String.valueOf(userId))) {
            ids.add(String.valueOf(userId));
        }
        d.addProperty("seen_by_ids", String.join(",", ids));
    }

    /** The field worker has read a message (discussion_id) of their inbox. */
    private static JsonObject seen(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        String table = officeChatType(r.get("type")) ? "contractor_discussions" : "discussions";
        JsonObject d = store.find(table, "discussion_id", r.integer("discussion_id", 0));
        if (d == null) {
            return Json.error("There is no message " + r.get("discussion_id") + ".");
        }
        markSeen(d, account.id());
        return Json.ok("Seen.");
    }

    /**
     * The field worker's inbox: the latest message of each conversation they take part in
     * (booking, estimate, invoice, complaint), newest first, after the chat with the office, which
     * the inbox always shows at the top.
     */
    private static JsonObject inbox(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        Map<String, JsonObject> latest = new LinkedHashMap<>();
        for (JsonElement e : store.table("discussions")) {
            JsonObject d = e.getAsJsonObject();
            if (Json.flag(d, "is_deleted")) {
                continue;
            }
            JsonObject booking = talkBooking(store, account, Json.str(d, "type"), Json.integer(d, "item_id"));
            if (booking == null) {
                continue;
            }
            String key = Json.str(d, "type") + ":" + Json.integer(d, "item_id");
            JsonObject before = latest.get(key);
            if (before == null || Json.integer(before, "discussion_id") < Json.integer(d, "discussion_id")) {
                JsonObject invoice = Json.object(booking, "invoice");
                JsonObject estimate = Json.object(booking, "estimate");
                JsonObject status = null;
                for (JsonObject s : store.where("booking_statuses", "booking_status", String.valueOf(Json.str(booking, "status")))) {
                    status = s;
                }
                JsonObject item = Json.obj("discussion_id", String.valueOf(Json.integer(d, "discussion_id")), "booking_id", Json.integer(booking, "original_booking_id"),
                        "booking_num", Json.str(booking, "booking_num"), "estimate_id", Json.integer(estimate, "original_estimate_id"),
                        "estimate_num", Json.str(estimate, "estimate_number"), "invoice_id", Json.integer(invoice, "original_invoice_id"),
                        "invoice_num", Json.str(invoice, "invoice_number"), "user_id", Json.integer(d, "user_id"), "user_name", Json.str(d, "username"),
                        "user_message", Json.str(d, "user_message"), "created", Json.integer(d, "created"), "type", Json.str(d, "type"),
                        "images", Json.array(d, "files").size() > 0, "color", Json.str(status, "color"), "address", Json.str(booking, "booking_address"),
                        "is_audio", Json.flag(d, "is_audio"), "seen_by_ids", Json.str(d, "seen_by_ids"));
                if ("complaint".equals(Json.str(d, "type"))) {
                    for (JsonElement c : Json.array(booking, "complaints")) {
                        if (Json.integer(c.getAsJsonObject(), "complaint_id") == Json.integer(d, "item_id")) {
                            item.addProperty("complaint_id", Json.integer(d, "item_id"));
                            item.addProperty("complaint_num", Json.str(c.getAsJsonObject(), "complaint_num"));
                        }
                    }
                }
                latest.put(key, item);
            }
        }
        JsonObject lastChat = null;
        for (JsonElement e : store.table("contractor_discussions")) {
            JsonObject d = e.getAsJsonObject();
            if (Json.integer(d, "contractor_id") == account.id() && !Json.flag(d, "is_deleted")
                    && (lastChat == null || Json.integer(lastChat, "discussion_id") < Json.integer(d, "discussion_id"))) {
                lastChat = d;
            }
        }
        List<JsonObject> items = new ArrayList<>(latest.values());
        items.sort((a, b) -> Integer.compare(Json.integer(b, "created"), Json.integer(a, "created")));
        if (lastChat != null) {
            items.add(0, Json.obj("discussion_id", String.valueOf(Json.integer(lastChat, "discussion_id")), "type", "contractor_discussion",
                    "user_id", Json.integer(lastChat, "user_id"), "user_name", Json.str(lastChat, "username"),
                    "user_message", Json.str(lastChat, "user_message"), "created", Json.integer(lastChat, "created"),
                    "images", Json.array(lastChat, "files").size() > 0, "is_audio", Json.flag(lastChat, "is_audio"),
                    "seen_by_ids", Json.str(lastChat, "seen_by_ids")));
        }
        JsonArray list = new JsonArray();
        for (JsonObject i : items) {
            list.add(i);
        }
        return Json.obj("authrezed", true, "type", "success", "msg", list.size() + " conversation(s)", "result", Json.obj("result", list));
    }

    private static JsonObject renderChat(Store store, Request r, JsonObject d) {
        JsonObject out = render(store, r, d);
        JsonArray replies = new JsonArray();
        for (JsonElement e : store.table("contractor_discussions")) {
            JsonObject reply = e.getAsJsonObject();
            if (Json.integer(reply, "parent_id") == Json.integer(d, "discussion_id") && !Json.flag(reply, "is_deleted")) {
                replies.add(render(store, r, reply));
            }
        }
        out.add("replies", replies);
        return out;
    }

    /** The field worker's chat with the office, newest first, ten a page (page_number). */
    private static JsonObject officeChat(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        List<JsonObject> found = new ArrayList<>();
        Map<String, JsonObject> people = new LinkedHashMap<>();
        for (JsonElement e : store.table("contractor_discussions")) {
            JsonObject d = e.getAsJsonObject();
            if (Json.integer(d, "contractor_id") == account.id() && Json.integer(d, "parent_id") == 0 && !Json.flag(d, "is_deleted")) {
                found.add(d);
                people.put(Json.str(d, "username"), Json.obj("avatar", Json.str(d, "avatar"), "username", Json.str(d, "username")));
            }
        }
        found.sort((a, b) -> Integer.compare(Json.integer(b, "discussion_id"), Json.integer(a, "discussion_id")));
        int page = Math.max(1, r.integer("page_number", 1));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * PAGE; i < found.size() && i < page * PAGE; i++) {
            list.add(renderChat(store, r, found.get(i)));
        }
        JsonArray users = new JsonArray();
        for (JsonObject p : people.values()) {
            users.add(p);
        }
        return Json.obj("authrezed", true, "type", "success", "conversation_users", users, "contractor_discussions", list);
    }

    /** A message from the field worker to the office: text with photos, a voice note, or a reply (parent_id). */
    private static JsonObject addOfficeChat(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        List<String> files = Bookings.strings(r.get("files_path"));
        String text = r.get("user_message", "").trim();
        boolean audio = r.flag("is_audio");
        if (text.isEmpty() && files.isEmpty()) {
            return Json.obj("authrezed", true, "type", "error", "msg", "The message is empty.");
        }
        int contractor = account.id();
        int parent = r.integer("parent_id", 0);
        if (parent > 0) {
            JsonObject first = store.find("contractor_discussions", "discussion_id", parent);
            if (first == null) {
                return Json.obj("authrezed", true, "type", "error", "msg", "There is no message " + parent + " to reply to.");
            }
            contractor = Json.integer(first, "contractor_id");
        }
        JsonObject d = Json.obj("contractor_id", contractor, "parent_id", parent, "user_id", account.id(),
                "user_role", account.isOfficeUser() ? Store.OFFICE_USER : "contractor", "username", name(account), "avatar", avatar(r, account),
                "user_message", audio ? "" : text, "created", store.now(), "seen_by_ids", String.valueOf(account.id()));
        addFiles(d, audio, files);
        store.insert("contractor_discussions", "discussion_id", d);
        return Json.obj("authrezed", true, "type", "success", "msg", "The message was sent.", "result", renderChat(store, r, d));
    }

    private static JsonObject markOfficeChatSeen(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        int n = 0;
        for (JsonElement e : store.table("contractor_discussions")) {
            JsonObject d = e.getAsJsonObject();
            if (Json.integer(d, "contractor_id") == account.id()) {
                markSeen(d, account.id());
                n++;
            }
        }
        return Json.ok(n + " message(s) marked as seen.");
    }

    private static boolean mine(Store.Account account, JsonObject n) {
        String role = account.isCustomer() ? Store.CUSTOMER : account.isOfficeUser() ? Store.OFFICE_USER : Store.FIELDWORKER;
        return Json.integer(n, "user_id") == account.id() && role.equals(Json.str(n, "user_role"));
    }

    /** The user's notifications, newest first, twenty a page (page_number). */
    private static JsonObject notifications(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : store.table("notifications")) {
            if (mine(account, e.getAsJsonObject())) {
                found.add(e.getAsJsonObject());
            }
        }
        found.sort((a, b) -> Integer.compare(Json.integer(b, "send_date"), Json.integer(a, "send_date")));
        int page = Math.max(1, r.integer("page_number", 1));
        JsonArray result = new JsonArray();
        for (int i = (page - 1) * 20; i < found.size() && i < page * 20; i++) {
            JsonObject n = Json.publicCopy(found.get(i));
            n.addProperty("send_date", store.dateTime(Json.integer(n, "send_date")));
            n.addProperty("read", n.has("read") && n.get("read").getAsBoolean() ? 1 : 0);
            JsonObject booking = store.find("bookings", "original_booking_id", Json.integer(n, "booking_id"));
            if (booking != null) {
                n.addProperty("booking_start", Json.str(booking, "booking_start"));
            }
            // As AllNotification reads it: the date as text, read and seen_by as 0/1, thumbnails a list.
            JsonArray thumbnails = new JsonArray();
            for (String t : Customers.text(Json.str(n, "thumbnails")).split(",")) {
                if (!t.trim().isEmpty()) {
                    thumbnails.add(fileUrl(r, t.trim()));
                }
            }
            n.add("thumbnails", thumbnails);
            n.addProperty("read", Json.flag(n, "read") ? 1 : 0);
            n.addProperty("seen_by", Json.flag(n, "seen") ? 1 : 0);
            n.remove("seen");
            result.add(n);
        }
        return Json.obj("authrezed", true, "type", "success", "msg", result.size() + " of " + found.size() + " notification(s)", "result", result);
    }

    private static JsonObject notificationsSeen(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        for (JsonElement e : store.table("notifications")) {
            if (mine(account, e.getAsJsonObject())) {
                e.getAsJsonObject().addProperty("seen", true);
            }
        }
        return Json.obj("authrezed", true, "msg", "All notifications seen.");
    }

    /** Marks one notification (notification_id), or all (mark_all_as_read=1), as read. */
    private static JsonObject notificationRead(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        int n = 0;
        for (JsonElement e : store.table("notifications")) {
            JsonObject note = e.getAsJsonObject();
            if (mine(account, note) && (r.flag("mark_all_as_read") || Json.integer(note, "notification_id") == r.integer("notification_id", -1))) {
                note.addProperty("read", true);
                note.addProperty("seen", true);
                n++;
            }
        }
        return Json.obj("authrezed", true, "type", n > 0 ? "success" : "error", "msg", n + " notification(s) read.");
    }

    /** A stored photo as the app reads it. */
    private static JsonObject renderImage(Store store, Request r, JsonObject image) {
        JsonObject out = Json.publicCopy(image);
        String url = fileUrl(r, Json.str(image, "key"));
        out.remove("key");
        out.addProperty("image_path", url);
        out.addProperty("thumbnail_path", url);
        out.addProperty("large_path", url);
        // As Image reads it: the tag and service by id, the upload time as text.
        out.add("tag_id", image.get("tag"));
        out.add("service_id", image.get("service"));
        out.addProperty("created", store.dateTime(Json.integer(image, "created_date")));
        JsonArray talk = new JsonArray();
        for (JsonElement e : store.table("discussions")) {
            if (Json.integer(e.getAsJsonObject(), "image_id") == Json.integer(image, "image_id") && !Json.flag(e.getAsJsonObject(), "is_deleted")) {
                talk.add(Json.obj("user_message", Json.str(e.getAsJsonObject(), "user_message")));
            }
        }
        out.add("discussions", talk);
        out.addProperty("count", talk.size());
        return out;
    }

    /** The booking's photos (booking_id), oldest first; customers see those not kept from them. */
    private static JsonObject photos(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return Json.obj("authrezed", true, "type", "error", "msg", "There is no booking " + r.get("booking_id") + " for you.", "result", new JsonArray());
        }
        JsonArray result = new JsonArray();
        for (JsonElement e : store.table("images")) {
            JsonObject image = e.getAsJsonObject();
            if (Json.integer(image, "booking_id") == Json.integer(booking, "original_booking_id")) {
                result.add(renderImage(store, r, image));
            }
        }
        return Json.obj("authrezed", true, "type", "success", "msg", result.size() + " photo(s)", "result", result);
    }

    /**
     * Photos uploaded to the storage for a booking (bookingId, files_path), with their tag
     * (imageType), service and comment.
     */
    private static JsonObject imageUpload(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r.integer("bookingId", r.integer("booking_id", 0)));
        if (booking == null) {
            return Json.obj("authrezed", true, "type", "error", "msg", "There is no booking " + r.get("bookingId") + " for you.");
        }
        List<String> files = Bookings.strings(r.get("files_path"));
        if (files.isEmpty()) {
            return Json.obj("authrezed", true, "type", "error", "msg", "No photo was sent.");
        }
        JsonArray saved = new JsonArray();
        for (String key : files) {
            JsonObject image = store.insert("images", "image_id", Json.obj("booking_id", Json.integer(booking, "original_booking_id"), "key", key,
                    "tag", r.get("imageType"), "service", r.get("service"), "comment", r.get("comment", ""), "image_created", r.get("created"),
                    "created_by", name(account), "created_by_role", account.role, "created_date", store.now(),
                    "customer", account.isCustomer()));
            saved.add(renderImage(store, r, image));
        }
        booking.addProperty("has_photos", true);
        store.touch(booking);
        if (r.flag("send_notification") && !account.isCustomer()) {
            store.insert("notifications", "notification_id", Json.obj("user_id", Json.integer(booking, "customer_id"), "user_role", Store.CUSTOMER,
                    "booking_id", Json.integer(booking, "original_booking_id"), "item_type", "photos", "item_id", Json.integer(booking, "original_booking_id"),
                    "title", "New photos", "notification_text", files.size() + " photo(s) were added to " + Json.str(booking, "booking_num") + ".",
                    "send_date", store.now(), "read", false, "seen", false));
        }
        return Json.obj("authrezed", true, "type", "success", "msg", files.size() + " photo(s) saved.", "result", saved);
    }

    /** Photos given as the answer to a question (question_id) on a booking (files_path). */
    private static JsonObject answerImage(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        List<String> files = Bookings.strings(r.get("files_path"));
        if (booking == null || files.isEmpty()) {
            return Json.error(booking == null ? "There is no booking " + r.get("booking_id") + " for you." : "No photo was sent.");
        }
        JsonObject first = null;
        for (String key : files) {
            JsonObject a = store.insert("answer_attachments", "attachment_id", Json.obj("booking_id", Json.integer(booking, "original_booking_id"),
                    "question_id", r.integer("question_id", 0), "key", key, "user_id", account.id(), "user_role", account.role, "created", store.now()));
            if (first == null) {
                first = a;
            }
        }
        JsonObject answer = Json.ok(files.size() + " photo(s) saved.");
        answer.add("answer_attachment", Json.obj("question_id", r.integer("question_id", 0), "attachment_id", Json.integer(first, "attachment_id"),
                "compressed_file", fileUrl(r, Json.str(first, "key")), "answer_id", Json.integer(first, "attachment_id")));
        return answer;
    }

    /**
     * Deletes a booking photo (type booking, itemId the booking) or, without a type, an
     * attachment of the field worker's profile.
     */
    private static JsonObject deleteAttachment(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        int id = r.integer("id", 0);
        if ("booking".equalsIgnoreCase(r.get("type"))) {
            JsonObject booking = Bookings.find(store, account, r.integer("itemId", 0));
            JsonObject image = store.find("images", "image_id", id);
            if (booking == null || image == null || Json.integer(image, "booking_id") != Json.integer(booking, "original_booking_id")) {
                return Json.error("There is no photo " + id + " on that booking.");
            }
            store.remove("images", image);
            store.touch(booking);
            return Bookings.answer(store, "success", "The photo was deleted.", "result", booking);
        }
        if (ProfileEndpoints.deleteAttachment(store, account, id)) {
            JsonObject answer = Json.ok("The attachment was deleted.");
            answer.addProperty("profile_completeness", ProfileEndpoints.completeness(store, account));
            return answer;
        }
        return Json.error("There is no attachment " + id + " for you.");
    }

    /** The files attached to the booking by the office (work orders and others). */
    private static JsonObject bookingAttachments(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return Json.error("There is no booking " + r.get("booking_id") + " for you.");
        }
        JsonArray result = new JsonArray();
        for (JsonElement e : store.table("booking_attachments")) {
            JsonObject a = e.getAsJsonObject();
            if (Json.integer(a, "booking_id") == Json.integer(booking, "original_booking_id")) {
                JsonObject out = Json.publicCopy(a);
                out.addProperty("path", a.has("key") ? fileUrl(r, Json.str(a, "key"))
                        : r.baseUrl() + "/documents/booking/" + Json.integer(a, "booking_id") + "/" + Json.str(a, "file_name"));
                result.add(out);
            }
        }
        JsonObject answer = Json.ok(result.size() + " file(s)");
        answer.add("result", result);
        return answer;
    }

    /** The complaint the request names (complaint_id) on a booking the account may see. */
    private static JsonObject[] complaint(Store store, Store.Account account, int id) {
        for (JsonElement e : store.table("bookings")) {
            JsonObject b = e.getAsJsonObject();
            for (JsonElement c : Json.array(b, "complaints")) {
                if (Json.integer(c.getAsJsonObject(), "complaint_id") == id && store.canSee(account, b)) {
                    return new JsonObject[]{b, c.getAsJsonObject()};
                }
            }
        }
        return null;
    }

    /** Puts the complaint in a new status, with the field worker's note added to its conversation. */
    private static JsonObject complaintStatus(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject[] found = complaint(store, account, r.integer("complaint_id", 0));
        String status = r.get("complaint_status", "").trim();
        if (found == null) {
            return Json.error("There is no complaint " + r.get("complaint_id") + " for you.");
        }
        if (status.isEmpty()) {
            return Json.error("Please choose the complaint's status.");
        }
        setStatus(store, r, account, found, status);
        store.touch(found[0]);
        JsonObject answer = Json.ok("The complaint is now " + status + ".");
        answer.add("complaint", Json.publicCopy(found[1]));
        return answer;
    }

    /** The complaint (found: its booking and it) in the status, with the field worker's note (discussion) added to its conversation. */
    private static void setStatus(Store store, Request r, Store.Account account, JsonObject[] found, String status) {
        found[1].addProperty("complaint_status", status);
        found[1].addProperty("new_complaint_status", status);
        String note = r.get("discussion", "").trim();
        if (!note.isEmpty()) {
            store.insert("discussions", "discussion_id", Json.obj("type", "complaint", "item_id", Json.integer(found[1], "complaint_id"),
                    "booking_id", Json.integer(found[0], "original_booking_id"), "parent_id", 0, "user_id", account.id(), "user_role", "contractor",
                    "username", name(account), "user_name", name(account), "avatar", avatar(r, account), "user_message", note,
                    "created", store.now(), "notify_customer", 0, "visibility", 0, "seen_by_ids", String.valueOf(account.id())));
            found[1].addProperty("discussions_count", Json.integer(found[1], "discussions_count") + 1);
        }
    }

    /** A visit to deal with a complaint, added to its booking for the field worker; the complaint takes the status and note sent. */
    private static JsonObject complaintVisit(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject[] found = complaint(store, account, r.integer("complaint_id", 0));
        if (found == null) {
            return Json.obj("authrezed", true, "type", "error", "msg", "There is no complaint " + r.get("complaint_id") + " for you.");
        }
        String start = r.get("start_date", "") + " " + r.get("start_time", "");
        String end = r.get("end_date", "") + " " + r.get("end_time", "");
        long from = store.epoch(start.trim());
        long to = store.epoch(end.trim());
        if (from < 0 || to < from) {
            return Json.obj("authrezed", true, "type", "error", "msg", "The visit needs a start before its end.");
        }
        JsonObject booking = found[0];
        int visitId = Bookings.newVisitId(store);
        JsonArray ids = new JsonArray();
        ids.add(visitId);
        JsonArray services = new JsonArray();
        services.add(Json.obj("service_id", r.integer("service_id", 0), "clone", r.integer("clone", 0)));
        JsonObject visit = Json.obj("multipleDay_id", visitId, "contractor_id", account.id(), "booking_start", store.dateTime(from),
                "booking_end", store.dateTime(to), "timezone", r.get("timezone", Json.str(booking, "timezone")), "is_all_day_event", false,
                "is_base", false, "visit_confirmed", true, "service_id", r.integer("service_id", 0), "clone", r.integer("clone", 0),
                "is_visited", 2, "scheduled_visit_job_status", 0, "complaint_id", Json.integer(found[1], "complaint_id"),
                "original_visit_ids", ids, "service_ids_with_clone", services);
        JsonArray visits = Json.array(booking, "merged_multiple_days");
        booking.add("merged_multiple_days", visits);
        visits.add(visit);
        setStatus(store, r, account, found, r.get("complaint_status", "").trim());
        store.touch(booking);
        JsonObject answer = Bookings.answer(store, "success", "A visit was scheduled for the complaint.", "booking", booking);
        answer.add("result", Json.publicCopy(found[1]));
        answer.add("data", Json.obj("visit_id", visitId, "bookingId", Json.integer(booking, "original_booking_id"),
                "booking_start_date", r.get("start_date"), "booking_start_time", r.get("start_time"),
                "booking_end_date", r.get("end_date"), "booking_end_time", r.get("end_time")));
        return answer;
    }

    /** Keeps the record of a call made from the app. */
    private static JsonObject callLog(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        JsonObject call = r.fields();
        call.remove("access_token");
        call.addProperty("user_id", account == null ? 0 : account.id());
        call.addProperty("user_role", account == null ? null : account.role);
        call.addProperty("received", store.now());
        store.insert("call_logs", "call_log_id", call);
        return Json.ok("The call was logged.");
    }
}
