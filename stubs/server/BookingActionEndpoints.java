// Stand-in for the company's web service (not to be had): what a field worker does to a booking
// and its visits — accepting or declining the job (with the reasons), confirming attendance,
// travelling (leave now, running late, arriving), checking in and out, moving, adding and
// declining visits, changing the status, saving the finished job, and the visit timeline, counts
// and the customer's rating the booking screens show.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class BookingActionEndpoints implements Endpoints {

    @Override
    public void register(Router router, final Store store) {
        router.on("accept-or-reject-booking", r -> acceptOrReject(store, r));
        router.on("accept-or-reject-assigned-booking", r -> acceptOrRejectAssigned(store, r));
        router.on("answer-reject-questions", r -> answerRejectQuestions(store, r));
        router.on("decline-scheduled-visit", r -> declineVisit(store, r));
        router.on("confirm-attendance", r -> confirmAttendance(store, r));
        router.on("get-cancelation-policy", r -> cancellationPolicy(store, r));
        router.on("check-in-out", r -> checkInOut(store, r));
        router.on("today-scheduled-visit-job-status", r -> jobStatus(store, r));
        router.on("edit-scheduled-visit", r -> editVisit(store, r, false));
        router.on("add-scheduled-visit", r -> editVisit(store, r, true));
        router.on("delete-scheduled-visit", r -> deleteVisit(store, r));
        router.on("fieldworker-running-late", r -> runningLate(store, r));
        router.on("inform-customer-contractor-location", r -> informCustomer(store, r));
        router.on("update-booking-status", r -> updateStatus(store, r));
        router.on("receive-data-from-android", r -> receiveBooking(store, r));
        router.on("save-contractor-location", r -> saveLocation(store, r));
        router.on("get-booking-visit-timeline", r -> timeline(store, r));
        router.on("get-call-out-fee", r -> callOutFee(store, r));
        router.on("get-counts", r -> counts(store, r));
        router.on("get-rating-details-for-booking", r -> rating(store, r));
    }

    /** The services of the booking the signed-in field worker does (all of them for office staff). */
    private static List<JsonObject> ownServices(Store.Account account, JsonObject booking) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : Json.array(booking, "services")) {
            JsonObject s = e.getAsJsonObject();
            if (!account.isFieldworker() || Json.integer(s, "contractor_id") == account.id()) {
                out.add(s);
            }
        }
        return out;
    }

    /** Whether the field worker has rejected all his services of the booking: it is no longer his. */
    static boolean declinedBy(Store.Account account, JsonObject booking) {
        List<JsonObject> services = ownServices(account, booking);
        for (JsonObject s : services) {
            if (!Json.flag(s, "is_rejected")) {
                return false;
            }
        }
        return !services.isEmpty();
    }

    /** accept_status from the field worker's services: all rejected is rejected, any accepted is accepted. */
    private static void settleAcceptStatus(Store store, Store.Account account, JsonObject booking) {
        List<JsonObject> services = ownServices(account, booking);
        boolean anyAccepted = false;
        for (JsonObject s : services) {
            anyAccepted |= Json.flag(s, "is_accepted");
        }
        String status = anyAccepted ? "accepted" : declinedBy(account, booking) ? "rejected" : "unknown";
        booking.addProperty("accept_status", status);
        booking.addProperty("job_request", status.equals("unknown"));
        store.touch(booking);
    }

    /** Sets each service's is_accepted and is_rejected as sent; the booking is accepted or rejected by them. */
    private static JsonObject acceptOrReject(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return Json.error("There is no booking " + r.get("booking_id") + " for you.");
        }
        for (JsonElement e : Bookings.array(r.get("services"))) {
            JsonObject sent = e.getAsJsonObject();
            for (JsonObject s : ownServices(account, booking)) {
                int line = Json.integer(sent, "original_contractor_service_booking_id");
                if (line != 0 ? Json.integer(s, "original_contractor_service_booking_id") == line
                        : Json.integer(s, "service_id") == Json.integer(sent, "service_id")) {
                    s.addProperty("is_accepted", Json.flag(sent, "is_accepted"));
                    s.addProperty("is_rejected", Json.flag(sent, "is_rejected"));
                }
            }
        }
        settleAcceptStatus(store, account, booking);
        return Bookings.answer(store, "success", "Booking " + Json.str(booking, "booking_num") + " is " + Json.str(booking, "accept_status") + ".",
                "result", booking);
    }

    /**
     * Accepts (is_accepted=1) or rejects a job assigned to the field worker, with the other
     * bookings of its series named in booking_ids.
     */
    private static JsonObject acceptOrRejectAssigned(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        List<Integer> ids = new ArrayList<>();
        ids.add(r.integer("booking_id", 0));
        for (JsonElement e : Bookings.array(r.get("booking_ids"))) {
            try {
                ids.add(e.getAsInt());
            } catch (Exception ignored) {
            }
        }
        boolean accept = r.flag("is_accepted");
        List<JsonObject> changed = new ArrayList<>();
        for (int id : ids) {
            JsonObject booking = Bookings.find(store, account, id);
            if (booking == null || changed.contains(booking)) {
                continue;
            }
            for (JsonObject s : ownServices(account, booking)) {
                s.addProperty("is_accepted", accept);
                s.addProperty("is_rejected", !accept);
            }
            settleAcceptStatus(store, account, booking);
            changed.add(booking);
        }
        if (changed.isEmpty()) {
            return Json.error("There is no booking " + r.get("booking_id") + " for you.");
        }
        JsonObject answer = Json.ok(changed.size() + " booking(s) " + (accept ? "accepted" : "rejected") + ".");
        // A rejected booking is no longer the field worker's: only those still his are answered.
        List<JsonObject> kept = new ArrayList<>();
        for (JsonObject booking : changed) {
            if (!declinedBy(account, booking)) {
                kept.add(booking);
            }
        }
        answer.add("result", Bookings.list(store, kept));
        return answer;
    }

    /** Keeps the field worker's answers to the reject questions (and comment) on the booking. */
    private static JsonObject answerRejectQuestions(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return Json.error("There is no booking " + r.get("booking_id") + " for you.");
        }
        JsonArray answers = Bookings.array(r.get("answers"));
        store.table("reject_answers").add(Json.obj("booking_id", Json.integer(booking, "original_booking_id"), "contractor_id", account.id(),
                "answers", answers, "comment", r.get("comment"), "created", store.now()));
        booking.add("rejectedQuestions", Bookings.rejectAnswers(answers, Json.integer(booking, "original_booking_id"), account.id()));
        JsonArray comments = new JsonArray();
        if (r.has("comment") && !"null".equals(r.get("comment"))) {
            comments.add(Json.obj("comment", r.get("comment"), "booking_id", Json.integer(booking, "original_booking_id")));
        }
        booking.add("rejectedQuestionsComments", comments);
        store.touch(booking);
        return Bookings.answer(store, "success", answers.size() + " answer(s) saved.", "result", booking);
    }

    /** The field worker declines (or reports as missed) a visit, with the reasons. */
    private static JsonObject declineVisit(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        JsonObject visit = booking == null ? null : Bookings.visit(booking, r);
        if (visit == null) {
            return Bookings.answer(store, "error", "There is no such visit for you.", "result");
        }
        visit.addProperty("visit_confirmed", false);
        visit.addProperty("is_declined", true);
        if (r.has("is_visited")) {
            visit.addProperty("is_visited", r.integer("is_visited", 0));
        }
        Bookings.syncBase(booking, visit);
        store.table("reject_answers").add(Json.obj("booking_id", Json.integer(booking, "original_booking_id"), "visit_id", Json.integer(visit, "multipleDay_id"),
                "contractor_id", account.id(), "answers", Bookings.array(r.get("answers")), "comment", r.get("comment"), "created", store.now()));
        JsonArray visitAnswers = Bookings.rejectAnswers(Bookings.array(r.get("answers")), Json.integer(booking, "original_booking_id"), account.id());
        for (JsonElement e : visitAnswers) {
            e.getAsJsonObject().addProperty("visit_id", Json.integer(visit, "multipleDay_id"));
        }
        booking.add("rejectedVisitQuestions", visitAnswers);
        JsonArray comments = new JsonArray();
        if (r.has("comment") && !"null".equals(r.get("comment"))) {
            comments.add(Json.obj("comment", r.get("comment"), "visit_id", Json.integer(visit, "multipleDay_id")));
        }
        booking.add("rejectedVisitComments", comments);
        store.touch(booking);
        return Bookings.answer(store, "success", "The visit was declined.", "result", booking);
    }

    private static JsonObject confirmAttendance(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        JsonObject visit = booking == null ? null : Bookings.visit(booking, r);
        if (visit == null) {
            return Json.error("There is no such visit for you.");
        }
        visit.addProperty("visit_confirmed", true);
        Bookings.syncBase(booking, visit);
        store.touch(booking);
        return Json.ok("Your attendance at " + Json.str(booking, "booking_num") + " is confirmed.");
    }

    /** The company's cancellation policy as the customer is told it. */
    private static JsonObject cancellationPolicy(Store store, Request r) {
        if (store.signedIn(r) == null) {
            return Json.denied();
        }
        JsonObject settings = store.section("settings");
        JsonObject answer = Json.ok("Cancellation policy");
        String policy = Json.str(settings, "cancel_text_for_customer");
        double fee = Json.number(store.section("company"), "cancellation_fee");
        answer.addProperty("cancelation_policy", (policy == null ? "" : policy + " ")
                + "Cancellation fee: " + Json.str(settings, "currency_symbol") + Bookings.round2(fee) + ".");
        return answer;
    }

    /**
     * Records the field worker checking in at (case check_in) or out of (check_out) a visit; the
     * visit and booking take the times as their job start and end.
     */
    private static JsonObject checkInOut(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        JsonObject visit = booking == null ? null : Bookings.visit(booking, r);
        if (booking == null) {
            return Json.obj("authrezed", true, "type", "error", "msg", "There is no booking " + r.get("booking_id") + " for you.",
                    "result", Json.obj("success", false));
        }
        int visitId = visit == null || Json.flag(visit, "is_base") ? 0 : Json.integer(visit, "multipleDay_id");
        JsonObject record = null;
        for (JsonElement e : store.table("booking_attendance")) {
            JsonObject a = e.getAsJsonObject();
            if (Json.integer(a, "booking_id") == Json.integer(booking, "original_booking_id") && Json.integer(a, "visit_id") == visitId
                    && Json.integer(a, "user_id") == account.id() && !a.has("check_out_time")) {
                record = a;
            }
        }
        boolean in = !"check_out".equalsIgnoreCase(r.get("case"));
        if (record == null) {
            record = store.insert("booking_attendance", "booking_attendance_id", Json.obj("booking_id", Json.integer(booking, "original_booking_id"),
                    "visit_id", visitId, "is_base", visitId == 0, "user_id", account.id()));
        }
        if (in) {
            Bookings.copy(r, record, "check_in_time", "check_in_lat", "check_in_lon", "check_in_distance", "notes",
                    "is_auto_checkin_checkout", "is_auto_checkin_without_confirmation");
            if (!booking.has("job_start_time")) {
                booking.addProperty("job_start_time", r.get("check_in_time"));
            }
            if (visit != null) {
                visit.addProperty("job_start", r.get("check_in_time"));
            }
        } else {
            Bookings.copy(r, record, "check_out_time", "check_out_lat", "check_out_lon", "check_out_distance", "is_auto_checkin_checkout");
            booking.addProperty("job_finish_time", r.get("check_out_time"));
            if (visit != null) {
                visit.addProperty("job_end", r.get("check_out_time"));
            }
        }
        store.touch(booking);
        JsonObject answer = Json.ok(in ? "Checked in." : "Checked out.");
        answer.add("result", Json.obj("success", true, "booking_attendance_id", String.valueOf(Json.integer(record, "booking_attendance_id"))));
        return answer;
    }

    /**
     * The visit's progress on the day: 2 on the way, 3 arrived, 4 started, 5 finished, 6 running
     * late, 7 not attending, 8 unable to start. Each step is kept, with where it was sent from,
     * for the visit timeline.
     */
    private static JsonObject jobStatus(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        JsonObject visit = booking == null ? null : Bookings.visit(booking, r);
        if (visit == null) {
            return Json.error("There is no such visit for you.");
        }
        int status = r.integer("scheduled_visit_job_status", 0);
        String time = r.get("job_status_time", store.dateTime(store.now()));
        visit.addProperty("scheduled_visit_job_status", status);
        visit.addProperty("job_status_time", time);
        if (r.has("estimated_time_arrival") && !"null".equals(r.get("estimated_time_arrival"))) {
            visit.addProperty("estimate_time_to_arrive", r.get("estimated_time_arrival"));
        }
        if (r.has("estimate_time_to_finish")) {
            visit.addProperty("estimate_time_to_finish", r.get("estimate_time_to_finish"));
        }
        if (status == 4) {
            visit.addProperty("job_start", time);
            booking.addProperty("job_start_time", time);
            if (!"In Progress".equalsIgnoreCase(Json.str(booking, "status"))) {
                booking.addProperty("status", "In Progress");
            }
        } else if (status == 5) {
            visit.addProperty("job_end", time);
            booking.addProperty("job_finish_time", time);
        } else if (status == 7) {
            visit.addProperty("visit_confirmed", false);
        }
        JsonArray events = Json.array(visit, "_events");
        visit.add("_events", events);
        events.add(Json.obj("status", status, "time", time, "lat", r.get("lat"), "lon", r.get("lon"), "user_id", account.id()));
        JsonArray answers = Bookings.array(r.get("answers"));
        if (answers.size() > 0) {
            store.table("visit_answers").add(Json.obj("booking_id", Json.integer(booking, "original_booking_id"),
                    "visit_id", Json.integer(visit, "multipleDay_id"), "status", status, "answers", answers, "created", store.now()));
        }
        Bookings.syncBase(booking, visit);
        store.touch(booking);
        return Bookings.answer(store, "success", "The visit's status is saved.", "booking", booking);
    }

    /**
     * Moves a visit (start_date, start_time, end_date, end_time), or with add adds one to the
     * booking for the signed-in field worker.
     */
    private static JsonObject editVisit(Store store, Request r, boolean add) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return Json.obj("authrezed", true, "type", "error", "msg", "There is no booking " + r.get("booking_id") + " for you.");
        }
        String start = r.get("start_date", "") + " " + r.get("start_time", "");
        String end = r.get("end_date", "") + " " + r.get("end_time", "");
        if (store.epoch(start.trim()) < 0 || store.epoch(end.trim()) < 0 || store.epoch(end.trim()) < store.epoch(start.trim())) {
            return Json.obj("authrezed", true, "type", "error", "msg", "The visit needs a start before its end.");
        }
        JsonObject visit;
        if (add) {
            visit = Json.obj("multipleDay_id", Bookings.newVisitId(store), "contractor_id", account.isFieldworker() ? account.id() : Json.integer(booking, "contractor_id"),
                    "timezone", r.get("timezone", Json.str(booking, "timezone")), "is_all_day_event", false, "is_base", false,
                    "visit_confirmed", false, "service_id", r.integer("service_id", 0), "clone", r.integer("clone", 0),
                    "is_visited", 2, "scheduled_visit_job_status", 0);
            JsonArray ids = new JsonArray();
            ids.add(Json.integer(visit, "multipleDay_id"));
            visit.add("original_visit_ids", ids);
            JsonArray services = new JsonArray();
            services.add(Json.obj("service_id", r.integer("service_id", 0), "clone", r.integer("clone", 0)));
            visit.add("service_ids_with_clone", services);
            JsonArray visits = Json.array(booking, "merged_multiple_days");
            booking.add("merged_multiple_days", visits);
            visits.add(visit);
        } else {
            visit = Bookings.visit(booking, r);
            if (visit == null) {
                return Json.obj("authrezed", true, "type", "error", "msg", "There is no such visit for you.");
            }
        }
        visit.addProperty("booking_start", store.dateTime(store.epoch(start.trim())));
        visit.addProperty("booking_end", store.dateTime(store.epoch(end.trim())));
        if (r.has("is_visited")) {
            visit.addProperty("is_visited", r.integer("is_visited", 0));
        }
        Bookings.copy(r, visit, "notify_case");
        if (r.get("extra_comments") != null) {
            // The app URL-encodes the text itself.
            visit.addProperty("extra_comments", Request.decode(r.get("extra_comments")));
        }
        Bookings.syncBase(booking, visit);
        store.touch(booking);
        JsonObject answer = Bookings.answer(store, "success", add ? "The visit was added." : "The visit was changed.", "booking", booking);
        answer.add("data", Json.obj("visit_id", Json.integer(visit, "multipleDay_id"), "bookingId", Json.integer(booking, "original_booking_id"),
                "booking_start_date", r.get("start_date"), "booking_start_time", r.get("start_time"),
                "booking_end_date", r.get("end_date"), "booking_end_time", r.get("end_time")));
        return answer;
    }

    /** Removes a visit that is not the booking's base visit. */
    private static JsonObject deleteVisit(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        JsonObject visit = booking == null || r.integer("visit_id", 0) == 0 ? null : Bookings.visit(booking, r);
        if (visit == null || Json.flag(visit, "is_base")) {
            return Bookings.answer(store, "error", "Only an added visit of your booking can be deleted.", "result");
        }
        Json.array(booking, "merged_multiple_days").remove(visit);
        store.touch(booking);
        return Bookings.answer(store, "success", "The visit was deleted.", "result", booking);
    }

    /** Tells the office that the field worker is running late for the visit. */
    private static JsonObject runningLate(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        JsonObject visit = booking == null ? null : Bookings.visit(booking, r);
        if (visit == null) {
            return Json.error("There is no such visit for you.");
        }
        visit.addProperty("running_late", true);
        store.insert("office_notifications", "id", Json.obj("booking_id", Json.integer(booking, "original_booking_id"),
                "visit_id", Json.integer(visit, "multipleDay_id"), "user_id", account.id(),
                "text", Json.str(account.record, "display_name") + " is running late for " + Json.str(booking, "booking_num") + ".",
                "created", store.now()));
        store.touch(booking);
        return Json.ok("The office was told you are running late.");
    }

    /**
     * Tells the customer the field worker is on the way, running late or arriving: the SMS goes to
     * the customer's mobile from here (msg "success"), or with offline_sms=1 its text comes back
     * for the field worker to send.
     */
    private static JsonObject informCustomer(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return Json.obj("authrezed", true, "type", "error", "msg", "error");
        }
        JsonObject customer = store.find("customers", "customer_id", Json.integer(booking, "customer_id"));
        String mobile = Json.str(customer, "mobile1updated");
        String who = Json.str(account.record, "display_name");
        String type = r.get("msg_type", "");
        String eta = r.get("estimated_time_arrival", "");
        String text;
        if (type.toLowerCase().contains("late")) {
            text = "Hi " + Bookings.customerName(customer) + ", " + who + " is running late" + (eta.isEmpty() || eta.equals("null") ? "" : " and will arrive at " + eta) + ".";
        } else if (type.toLowerCase().contains("arriv")) {
            text = "Hi " + Bookings.customerName(customer) + ", " + who + " is arriving now.";
        } else {
            text = "Hi " + Bookings.customerName(customer) + ", " + who + " is on the way" + (eta.isEmpty() || eta.equals("null") ? "" : " and will arrive at " + eta) + ".";
        }
        JsonObject visit = Bookings.visit(booking, r);
        if (visit != null) {
            visit.addProperty("estimate_time_to_arrive", eta);
        }
        if (r.flag("offline_sms") || mobile == null || mobile.trim().isEmpty()) {
            JsonObject answer = Json.obj("authrezed", true, "type", "success", "msg", "sms", "sms", text, "mobile1_formatted", mobile);
            return answer;
        }
        store.insert("sms_outbox", "sms_id", Json.obj("booking_id", Json.integer(booking, "original_booking_id"), "customer_id", Json.integer(booking, "customer_id"),
                "to_mobile", mobile, "msg", text, "from_user_id", account.id(), "created", store.now()));
        return Json.obj("authrezed", true, "type", "success", "msg", "success", "mobile1_formatted", mobile);
    }

    /**
     * Puts the booking in the status sent (bookingStatus = its id) with the reason; failed
     * charges the call-out fee sent, cancelled the cancellation fee; on hold and quoted may be
     * followed up on a date. The update questions' answers are kept.
     */
    private static JsonObject updateStatus(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return Bookings.notSaved(store, null, "booking_id", "There is no booking " + r.get("booking_id") + " for you.");
        }
        JsonObject status = store.find("booking_statuses", "booking_status_id", r.integer("bookingStatus", 0));
        if (status == null) {
            return Bookings.notSaved(store, booking, "bookingStatus", "Unknown status " + r.get("bookingStatus") + ".");
        }
        String name = Json.str(status, "booking_status");
        for (JsonObject q : changeStatusQuestions(store, booking, Json.integer(status, "booking_status_id"))) {
            if (Json.flag(q, "mandatory") && "Awaiting Update".equalsIgnoreCase(Json.str(booking, "status")) && !answered(r.get("answers"), q)) {
                return Bookings.notSaved(store, booking, "answers", "\"" + Json.str(q, "question_text") + "\" needs an answer.");
            }
        }
        booking.addProperty("status", name);
        Bookings.copy(r, booking, "why", "is_to_follow");
        if (r.has("to_follow")) {
            long follow = store.epoch(r.get("to_follow"));
            booking.addProperty("to_follow", follow < 0 ? null : follow);
        }
        booking.addProperty("_call_out_fee_charged", "Failed".equalsIgnoreCase(name) ? Bookings.number(r.get("call_out_fee")) : 0);
        booking.addProperty("_cancellation_fee_charged", "Cancelled".equalsIgnoreCase(name) ? Bookings.number(r.get("cancellation_fee")) : 0);
        if ("Failed".equalsIgnoreCase(name)) {
            booking.addProperty("call_out_fee", Json.number(booking, "_call_out_fee_charged"));
        }
        JsonArray answers = Bookings.array(r.get("answers"));
        if (answers.size() > 0) {
            store.table("update_booking_answers").add(Json.obj("booking_id", Json.integer(booking, "original_booking_id"), "user_id", account.id(),
                    "answers", answers, "created", store.now()));
            booking.add("questions", updateAnswers(store, answers));
        }
        Bookings.recalc(store, booking);
        return Bookings.saved(store, booking);
    }

    /**
     * The questions the app asks with a status change: those of the forms shown at "Change Status"
     * (or always), for this status (or any) and one of the booking's services (or any).
     */
    private static List<JsonObject> changeStatusQuestions(Store store, JsonObject booking, int statusId) {
        List<Integer> services = new ArrayList<>();
        for (JsonElement e : Json.array(booking, "services")) {
            services.add(Json.integer(e.getAsJsonObject(), "service_id"));
        }
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.table("question_forms")) {
            JsonObject form = e.getAsJsonObject();
            boolean shown = false;
            for (JsonElement w : Json.array(form, "when_to_display")) {
                String at = Json.str(w.getAsJsonObject(), "display_option_name");
                shown |= "Change Status".equalsIgnoreCase(at) || "Always displayed".equalsIgnoreCase(at);
            }
            boolean forService = Json.array(form, "services").isEmpty();
            for (JsonElement id : Json.array(form, "services")) {
                forService |= services.contains(id.getAsInt());
            }
            boolean forStatus = Json.array(form, "statuses").isEmpty();
            for (JsonElement id : Json.array(form, "statuses")) {
                forStatus |= id.getAsInt() == statusId;
            }
            if (shown && forService && forStatus) {
                for (JsonElement id : Json.array(form, "question_ids")) {
                    out.add(store.find("update_booking_questions", "update_booking_question_id", id.getAsInt()));
                }
            }
        }
        return out;
    }

    /** Answers to the update questions as the booking keeps them (UpdateBookingAnswer), with each question's text. */
    static JsonArray updateAnswers(Store store, JsonArray answers) {
        JsonArray out = new JsonArray();
        int n = 1;
        for (JsonElement e : answers) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject a = e.getAsJsonObject();
            int id = a.has("update_booking_question_id") ? Json.integer(a, "update_booking_question_id") : Json.integer(a, "question_id");
            JsonObject question = store.find("update_booking_questions", "update_booking_question_id", id);
            // The app URL-encodes each answer (Utils.getAnswersToSave).
            String value = Request.decode(a.has("answer") ? Json.str(a, "answer") : a.has("answer_text") ? Json.str(a, "answer_text") : Json.str(a, "value"));
            out.add(Json.obj("id", n++, "update_booking_question_id", id, "question_text", Json.str(question, "question_text"),
                    "answer_text", value, "answer_text_names", value));
        }
        return out;
    }

    /** Whether the answers the app sent hold one for the question. */
    private static boolean answered(String answers, JsonObject question) {
        for (JsonElement e : Bookings.array(answers)) {
            if (e.isJsonObject()) {
                JsonObject a = e.getAsJsonObject();
                int id = a.has("update_booking_question_id") ? Json.integer(a, "update_booking_question_id") : Json.integer(a, "question_id");
                String value = a.has("answer") ? Json.str(a, "answer") : Json.str(a, "value");
                if (id == Json.integer(question, "update_booking_question_id") && value != null && !value.trim().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The finished job as the app holds it (bookings: one booking as JSON): status, job times,
     * notes, services with their quantities and prices, and the visits (new, moved, deleted).
     */
    private static JsonObject receiveBooking(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        JsonObject sent = Bookings.object(r.get("bookings"));
        if (booking == null) {
            return Bookings.notSaved(store, null, "booking_id", "There is no booking " + r.get("booking_id") + " for you.");
        }
        if (sent == null) {
            return Bookings.notSaved(store, booking, "bookings", "The booking sent could not be read.");
        }
        String status = Json.str(sent, "status");
        if (status != null && status.matches("[0-9]+")) {
            JsonObject s = store.find("booking_statuses", "booking_status_id", Integer.parseInt(status));
            status = s == null ? null : Json.str(s, "booking_status");
        }
        if (status != null && !status.trim().isEmpty()) {
            booking.addProperty("status", status);
        }
        for (String key : new String[]{"job_start_time", "job_finish_time", "onsite_client_name", "why", "description",
                "estimate_time_to_arrive", "estimate_time_to_finish", "is_visited", "total_discount", "call_out_fee"}) {
            JsonElement value = sent.get(key);
            if (value != null && !value.isJsonNull()) {
                booking.add(key, value.deepCopy());
            }
        }
        // The app sends the on-site client's name URL-encoded and shows it as it comes back, the
        // booking's own on its base visit.
        if (sent.has("onsite_client_name") && !sent.get("onsite_client_name").isJsonNull()) {
            booking.addProperty("onsite_client_name", Request.decode(Json.str(sent, "onsite_client_name")));
            for (JsonElement v : Json.array(booking, "merged_multiple_days")) {
                if (Json.flag(v.getAsJsonObject(), "is_base")) {
                    v.getAsJsonObject().add("onsite_client_name", booking.get("onsite_client_name"));
                }
            }
        }
        if ("Failed".equalsIgnoreCase(Json.str(booking, "status"))) {
            booking.addProperty("_call_out_fee_charged", Json.number(booking, "call_out_fee"));
        }
        if (sent.has("extra_comment") && !sent.get("extra_comment").isJsonNull()) {
            booking.add("job_extra_comments", sent.get("extra_comment").deepCopy());
        }
        JsonArray services = Json.array(booking, "services");
        for (JsonElement e : Json.array(sent, "services")) {
            JsonObject s = e.getAsJsonObject();
            int line = Json.integer(s, "original_contractor_service_booking_id");
            for (JsonElement own : services) {
                JsonObject o = own.getAsJsonObject();
                if (Json.integer(o, "original_contractor_service_booking_id") == line) {
                    applyService(store, o, s);
                }
            }
        }
        JsonArray visits = Json.array(booking, "merged_multiple_days");
        booking.add("merged_multiple_days", visits);
        for (JsonElement e : Json.array(sent, "BookingDates")) {
            JsonObject d = e.getAsJsonObject();
            JsonObject visit = null;
            for (JsonElement v : visits) {
                if (Json.integer(v.getAsJsonObject(), "multipleDay_id") == Json.integer(d, "id")) {
                    visit = v.getAsJsonObject();
                }
            }
            if (Json.flag(d, "is_deleted")) {
                if (visit != null && !Json.flag(visit, "is_base")) {
                    visits.remove(visit);
                }
                continue;
            }
            if (visit == null) {
                visit = Json.obj("multipleDay_id", Bookings.newVisitId(store), "contractor_id", account.id(), "is_base", false, "visit_confirmed", true,
                        "is_all_day_event", false, "scheduled_visit_job_status", 0);
                visits.add(visit);
            }
            for (String key : new String[]{"booking_start", "booking_end", "timezone", "is_visited", "service_id", "clone", "onsite_client_name", "extra_comments"}) {
                if (d.has(key) && !d.get(key).isJsonNull()) {
                    visit.add(key, d.get(key).deepCopy());
                }
            }
            if (d.has("onsite_client_name") && !d.get("onsite_client_name").isJsonNull()) {
                visit.addProperty("onsite_client_name", Request.decode(Json.str(d, "onsite_client_name")));
            }
            if (d.has("job_start_time")) {
                visit.add("job_start", d.get("job_start_time").deepCopy());
            }
            if (d.has("job_finish_time")) {
                visit.add("job_end", d.get("job_finish_time").deepCopy());
            }
        }
        Bookings.recalc(store, booking);
        return Bookings.saved(store, booking);
    }

    /** Copies what the app sends for a service line onto the stored one. */
    static void applyService(Store store, JsonObject stored, JsonObject sent) {
        for (String key : new String[]{"quantity", "unit_price", "total", "service_time", "consider_min_price", "tax_rate_id", "tax_value",
                "is_accepted", "is_rejected", "service_rate", "technician", "min_price", "clone", "is_free"}) {
            JsonElement value = sent.get(key);
            if (value != null && !value.isJsonNull() && !(value.isJsonPrimitive() && value.getAsString().isEmpty())) {
                stored.add(key, value.deepCopy());
            }
        }
        if (sent.has("technician") && !Json.str(sent, "technician").isEmpty()) {
            // The app URL-encodes the name inside the services JSON.
            stored.addProperty("technician", Request.decode(Json.str(sent, "technician")));
        }
        if (!sent.has("total") && sent.has("quantity") && sent.has("unit_price")) {
            stored.addProperty("total", Bookings.round2(Json.number(sent, "quantity") * Json.number(sent, "unit_price")));
        }
        if (sent.has("attributes")) {
            stored.add("attributes", sent.get("attributes").deepCopy());
        }
        if (sent.has("products")) {
            // A catalogue product comes by its id (the service's product's copy_id) alone: it is named as there.
            JsonArray products = sent.get("products").deepCopy().getAsJsonArray();
            JsonObject service = store.find("services", "service_id", Json.integer(stored, "service_id"));
            for (JsonElement p : products) {
                for (JsonElement c : Json.array(service, "products")) {
                    if (!p.getAsJsonObject().has("product") && Json.integer(c.getAsJsonObject(), "copy_id") == Json.integer(p.getAsJsonObject(), "product_id")) {
                        p.getAsJsonObject().add("product", c.getAsJsonObject().get("product"));
                    }
                }
            }
            stored.add("service_products", products);
        }
    }

    /** The field worker's position, sent on an interval while working; the latest is kept on the account. */
    private static JsonObject saveLocation(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject point = r.fields();
        point.remove("access_token");
        point.addProperty("user_id", account.id());
        point.addProperty("received", store.now());
        store.table("contractor_locations").add(point);
        if (r.has("lat") && r.has("lon")) {
            account.record.addProperty("lat", r.get("lat"));
            account.record.addProperty("lon", r.get("lon"));
        }
        return Json.ok("Location saved.");
    }

    /**
     * The visit's route: when the field worker set off, arrived, checked in and out and finished,
     * and the places on the way (from the job steps and locations sent), in time order.
     */
    private static JsonObject timeline(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        JsonObject visit = booking == null ? null : Bookings.visit(booking, r);
        if (visit == null) {
            return Json.error("There is no such visit.");
        }
        JsonObject answer = Json.ok("Visit timeline");
        // Finished when the visit's job has ended; empty text while not.
        String[] finished = split(Json.str(visit, "job_end"));
        answer.addProperty("finished_date", finished[0]);
        answer.addProperty("finished_time", finished[1]);
        int contractor = r.integer("contractor_id", Json.integer(visit, "contractor_id"));
        List<JsonObject> locations = new ArrayList<>();
        for (JsonElement e : Json.array(visit, "_events")) {
            JsonObject ev = e.getAsJsonObject();
            JsonObject at = Json.obj("lat", Json.str(ev, "lat"), "lon", Json.str(ev, "lon"));
            String[] when = split(Json.str(ev, "time"));
            switch (Json.integer(ev, "status")) {
                case 2:
                    answer.addProperty("on_the_way_time", when[1]);
                    answer.add("on_the_way_location", at);
                    break;
                case 3:
                    answer.addProperty("arrived_time", when[1]);
                    answer.add("arrived_location", at);
                    // In km, as the crow flies from where the field worker set off.
                    JsonObject off = Json.object(answer, "on_the_way_location");
                    answer.addProperty("on_the_way_distance", off == null ? "0" : String.valueOf(Bookings.round2(CustomerBookingEndpoints.distanceKm(
                            Json.number(off, "lat"), Json.number(off, "lon"), Json.number(at, "lat"), Json.number(at, "lon")))));
                    break;
                default:
                    break;
            }
            locations.add(Json.obj("at", store.epoch(Json.str(ev, "time")), "lat", Json.str(ev, "lat"), "lon", Json.str(ev, "lon")));
        }
        int visitId = Json.flag(visit, "is_base") ? 0 : Json.integer(visit, "multipleDay_id");
        for (JsonObject p : tracked(store, contractor, Json.integer(booking, "original_booking_id"), visitId)) {
            locations.add(Json.obj("at", (long) Json.number(p, "received"), "lat", Json.str(p, "lat"), "lon", Json.str(p, "lon")));
        }
        for (JsonElement e : store.table("booking_attendance")) {
            JsonObject a = e.getAsJsonObject();
            if (Json.integer(a, "booking_id") == Json.integer(booking, "original_booking_id") && Json.integer(a, "visit_id") == visitId) {
                String[] in = split(Json.str(a, "check_in_time"));
                String[] out = split(Json.str(a, "check_out_time"));
                answer.addProperty("checkin_date", in[0]);
                answer.addProperty("checkin_time", in[1]);
                answer.add("checkin_location", Json.obj("lat", Json.str(a, "check_in_lat"), "lon", Json.str(a, "check_in_lon")));
                if (a.has("check_out_time")) {
                    answer.addProperty("checkout_date", out[0]);
                    answer.addProperty("checkout_time", out[1]);
                    answer.add("checkout_location", Json.obj("lat", Json.str(a, "check_out_lat"), "lon", Json.str(a, "check_out_lon")));
                    answer.addProperty("check_in_out_same_date", in[0].equals(out[0]));
                    answer.addProperty("is_auto_checkout", Json.flag(a, "is_auto_checkin_checkout"));
                }
            }
        }
        // Still on the way: so far, to the field worker's latest position (0 before setting off).
        JsonObject off = Json.object(answer, "on_the_way_location");
        JsonObject worker = store.find("users", "user_id", contractor);
        if (!answer.has("on_the_way_distance")) {
            answer.addProperty("on_the_way_distance", off == null || worker == null || !worker.has("lat") ? "0" : String.valueOf(Bookings.round2(CustomerBookingEndpoints.distanceKm(
                    Json.number(off, "lat"), Json.number(off, "lon"), Json.number(worker, "lat"), Json.number(worker, "lon")))));
        }
        answer.addProperty("visit_distance", visitDistance(store, visit, contractor, Json.integer(booking, "original_booking_id"), visitId));
        locations.sort((a, b) -> Double.compare(Json.number(a, "at"), Json.number(b, "at")));
        JsonArray route = new JsonArray();
        for (JsonObject l : locations) {
            l.remove("at");
            route.add(l);
        }
        answer.add("locations", route);
        return answer;
    }

    /**
     * In km, as the crow flies, along the visit's own positions (its steps, check-in and out, and
     * the positions sent for it) from the job's start to its finish, or now; 0 before the start.
     */
    private static String visitDistance(Store store, JsonObject visit, int contractor, int bookingId, int visitId) {
        long start = store.epoch(Json.str(visit, "job_start"));
        if (start < 0) {
            return "0";
        }
        long end = visit.has("job_end") ? store.epoch(Json.str(visit, "job_end")) : store.now();
        List<JsonObject> positions = new ArrayList<>();
        for (JsonElement e : Json.array(visit, "_events")) {
            JsonObject ev = e.getAsJsonObject();
            positions.add(Json.obj("at", store.epoch(Json.str(ev, "time")), "lat", Json.str(ev, "lat"), "lon", Json.str(ev, "lon")));
        }
        for (JsonElement e : store.table("booking_attendance")) {
            JsonObject a = e.getAsJsonObject();
            if (Json.integer(a, "booking_id") == bookingId && Json.integer(a, "visit_id") == visitId) {
                positions.add(Json.obj("at", store.epoch(Json.str(a, "check_in_time")), "lat", Json.str(a, "check_in_lat"), "lon", Json.str(a, "check_in_lon")));
                positions.add(Json.obj("at", store.epoch(Json.str(a, "check_out_time")), "lat", Json.str(a, "check_out_lat"), "lon", Json.str(a, "check_out_lon")));
            }
        }
        for (JsonObject p : tracked(store, contractor, bookingId, visitId)) {
            positions.add(Json.obj("at", (long) Json.number(p, "received"), "lat", Json.str(p, "lat"), "lon", Json.str(p, "lon")));
        }
        positions.removeIf(p -> Json.number(p, "at") < start || Json.number(p, "at") > end || Json.str(p, "lat") == null || Json.str(p, "lon") == null);
        positions.sort((a, b) -> Double.compare(Json.number(a, "at"), Json.number(b, "at")));
        double km = 0;
        for (int i = 1; i < positions.size(); i++) {
            km += CustomerBookingEndpoints.distanceKm(Json.number(positions.get(i - 1), "lat"), Json.number(positions.get(i - 1), "lon"),
                    Json.number(positions.get(i), "lat"), Json.number(positions.get(i), "lon"));
        }
        return String.valueOf(Bookings.round2(km));
    }

    /** The positions the field worker sent while tracking, for the visits named in their tracking_data. */
    private static List<JsonObject> tracked(Store store, int contractor, int bookingId, int visitId) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.table("contractor_locations")) {
            JsonObject p = e.getAsJsonObject();
            for (JsonElement t : Json.integer(p, "user_id") == contractor ? Bookings.array(Json.str(p, "tracking_data")) : new JsonArray()) {
                if (Json.integer(t.getAsJsonObject(), "booking_id") == bookingId && Json.integer(t.getAsJsonObject(), "visit_id") == visitId) {
                    out.add(p);
                }
            }
        }
        return out;
    }

    /** "yyyy-MM-dd HH:mm:ss" as its date and its time. */
    private static String[] split(String dateTime) {
        if (dateTime == null) {
            return new String[]{"", ""};
        }
        int space = dateTime.trim().indexOf(' ');
        return space < 0 ? new String[]{dateTime.trim(), ""} : new String[]{dateTime.trim().substring(0, space), dateTime.trim().substring(space + 1)};
    }

    private static JsonObject callOutFee(Store store, Request r) {
        if (store.signedIn(r) == null) {
            return Json.denied();
        }
        JsonObject answer = Json.ok("Call-out fee");
        answer.addProperty("call_out_fee", Json.number(store.section("company"), "call_out_fee"));
        answer.addProperty("cancellation_fee", Json.number(store.section("company"), "cancellation_fee"));
        return answer;
    }

    /**
     * How many of the user's bookings (category booking) or invoices (invoice) are in each
     * status, or for a customer (type status, type_id) in one status.
     */
    private static JsonObject counts(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonArray result = new JsonArray();
        String category = r.get("category", "booking");
        if ("status".equalsIgnoreCase(r.get("type")) || !"invoice".equalsIgnoreCase(category)) {
            for (JsonElement e : store.table("booking_statuses")) {
                JsonObject s = e.getAsJsonObject();
                if (r.has("type_id") && Json.integer(s, "booking_status_id") != r.integer("type_id", 0)
                        && store.find("booking_statuses", "booking_status_id", r.integer("type_id", 0)) != null) {
                    continue;
                }
                int n = 0;
                for (JsonElement b : store.table("bookings")) {
                    JsonObject booking = b.getAsJsonObject();
                    if (store.canSee(account, booking) && BookingSyncEndpoints.inList(store, booking, String.valueOf(Json.integer(s, "booking_status_id")))
                            && !"estimate".equalsIgnoreCase(Json.str(booking, "convert_status"))) {
                        n++;
                    }
                }
                result.add(Json.obj("id", Json.integer(s, "booking_status_id"), "status", Json.str(s, "booking_status"),
                        "name", Json.str(s, "booking_status"), "color", Json.str(s, "color"), "count", n, "total", n));
            }
        } else {
            for (String type : new String[]{"open", "closed"}) {
                int n = 0;
                for (JsonElement b : store.table("bookings")) {
                    JsonObject booking = b.getAsJsonObject();
                    if (store.canSee(account, booking) && BookingSyncEndpoints.inList(store, booking, type + "-invoices")) {
                        n++;
                    }
                }
                result.add(Json.obj("status", type, "name", type, "count", n, "total", n));
            }
        }
        JsonObject answer = Json.ok(result.size() + " count(s)");
        answer.add("result", result);
        return answer;
    }

    /** The customer's rating of the booking's field worker (kept by the customer's rating call). */
    private static JsonObject rating(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        JsonObject answer = Json.ok("Rating");
        JsonArray result = new JsonArray();
        if (booking != null) {
            for (JsonElement e : store.table("ratings")) {
                JsonObject rate = e.getAsJsonObject();
                if (Json.integer(rate, "booking_id") == Json.integer(booking, "original_booking_id")) {
                    answer.addProperty("rating_comment", Json.str(rate, "rating_comment"));
                    for (JsonElement t : Json.array(rate, "rates")) {
                        result.add(Json.obj("tag_name", Json.str(t.getAsJsonObject(), "tag_name"), "rate", Json.number(t.getAsJsonObject(), "rate")));
                    }
                }
            }
        }
        answer.add("result", result);
        return answer;
    }
}
