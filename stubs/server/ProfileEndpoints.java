// Stand-in for the company's web service (not to be had): the field worker's profile — business,
// bank, address and contact details, bio and photo, online status, working hours, the services
// they do, licences, insurance, owners and employees, vehicles and equipment (with their
// attachments), the agreements they sign, the places the app offers for an address, and the
// company's operational areas page.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

public class ProfileEndpoints implements Endpoints {

    @Override
    public void register(Router router, final Store store) {
        router.on("profile", r -> profile(store, r));
        router.on("edit-business-info", r -> editBusiness(store, r));
        router.on("edit-bank-info", r -> editBank(store, r));
        router.on("change-contractor-account", r -> editAccount(store, r));
        router.on("edit-bio", r -> editBio(store, r));
        router.on("upload-contractor-photo", r -> uploadPhoto(store, r));
        router.on("change-contractor-status", r -> changeStatus(store, r));
        router.on("get-working-hours", r -> workingHours(store, r));
        router.on("add-working-hours", r -> addWorkingHours(store, r));
        router.on("disable-contractor-service", r -> serviceOnOff(store, r, false));
        router.on("contractor-service-cities-availablitiy", r -> serviceOnOff(store, r, true));
        router.on("update-contractor-signature", r -> signContract(store, r));
        router.on("contractor/contractor-agreements", r -> agreement(store, r));
        router.on("add-edit-contractor-licence", r -> addEditLicence(store, r));
        router.on("delete-licence", r -> deleteItem(store, r, "licences", "id", r.integer("licence_id", 0), "licence"));
        router.on("add-edit-contractor-insurance", r -> addEditInsurance(store, r));
        router.on("delete-contractor-insurance", r -> deleteItem(store, r, "insurance", "id", r.integer("id", 0), "insurance"));
        router.on("add-edit-contractor-owner-employee", r -> addEditPerson(store, r));
        router.on("delete-contractor-owner", r -> deleteItem(store, r, "owners", "contractor_owner_id", r.integer("id", 0), "owner"));
        router.on("delete-contractor-employee", r -> deleteItem(store, r, "employees", "employee_id", r.integer("id", 0), "employee"));
        router.on("add-contractor-vehicle", r -> addEditVehicle(store, r));
        router.on("delete-contractor-vehicle", r -> deleteItem(store, r, "vehicles", "vehicle_id", r.integer("id", 0), "vehicle"));
        router.on("add-contractor-equipment", r -> addEditEquipment(store, r));
        router.on("delete-contractor-equipment", r -> deleteItem(store, r, "equipment", "id", r.integer("id", 0), "equipment"));
        router.on("add-contractor-chemicals", r -> addDeclaration(store, r, "chemicals", "chemicals"));
        router.on("delete-contractor-chemicals", r -> deleteItem(store, r, "chemicals", "id", r.integer("id", 0), "chemical"));
        router.on("add-contractor-apparatus", r -> addDeclaration(store, r, "apparatus", "other_apparatus"));
        router.on("delete-contractor-apparatus", r -> deleteItem(store, r, "apparatus", "id", r.integer("id", 0), "apparatus"));
        router.on("delete-profile-avatar", r -> deleteAvatar(store, r));
        router.on("change-contractor-password", r -> changePassword(store, r));
        router.on("get-services", r -> companyServices(store, r));
        router.on("contractor/get-contractor-subworker", r -> subworkers(store, r));
        router.on("disconnect-gcal", r -> disconnectCalendar(store, r));
        router.on("send-gcal-authorization-email", r -> calendarEmail(store, r));
        router.on("get-state", r -> states(store, r));
        router.on("get-cities", r -> cities(store, r));
        router.page("/settings/operational-areas", r -> operationalAreas(store));
        // The customer app's "View areas" asks for it under the web service's path too.
        router.on("settings/operational-areas", r -> operationalAreas(store));
    }

    /** The company's operational areas: the cities it works in, with their states. */
    private static Reply operationalAreas(Store store) {
        StringBuilder list = new StringBuilder("<ul id=\"operational-areas\">\n");
        for (JsonElement e : store.table("cities")) {
            JsonObject city = e.getAsJsonObject();
            list.append("<li>").append(Reply.escape(Json.str(city, "city_name"))).append(", ")
                    .append(Reply.escape(Json.str(city, "state"))).append("</li>\n");
        }
        return Reply.html("Operational areas", list.append("</ul>").toString());
    }

    private static final String[] PROFILE_LISTS = {"owners", "employees", "vehicles", "equipment", "insurance", "licences", "chemicals", "apparatus"};

    /** The field worker's profile record (made empty the first time). */
    static JsonObject profileOf(Store store, Store.Account account) {
        JsonObject profile = store.find("profiles", "user_id", account.id());
        if (profile == null) {
            profile = Json.obj("user_id", account.id(), "contractor_info", Json.obj("contractor_info_id", account.id(), "contractor_id", account.id()));
            store.table("profiles").add(profile);
        }
        for (String list : PROFILE_LISTS) {
            profile.add(list, Json.array(profile, list));
        }
        if (Json.object(profile, "contractor_info") == null) {
            profile.add("contractor_info", Json.obj("contractor_info_id", account.id(), "contractor_id", account.id()));
        }
        return profile;
    }

    /** A new id for an item of a profile list, unique among all profiles. */
    private static int newItemId(Store store, String list, String key) {
        String counter = "_next_profile_" + list;
        int next = Json.integer(store.section("_ids"), counter);
        for (JsonElement p : store.table("profiles")) {
            for (JsonElement e : Json.array(p.getAsJsonObject(), list)) {
                next = Math.max(next, Json.integer(e.getAsJsonObject(), key) + 1);
            }
        }
        next = Math.max(next, 1);
        store.section("_ids").addProperty(counter, next + 1);
        return next;
    }

    /** Uploaded files (files_path) as attachments {attachment_id, path}. */
    private static JsonArray attachments(Store store, Request r) {
        JsonArray out = new JsonArray();
        for (String key : Bookings.strings(r.get("files_path"))) {
            int id = Json.integer(store.section("_ids"), "_next_attachment");
            store.section("_ids").addProperty("_next_attachment", Math.max(id, 1) + 1);
            out.add(Json.obj("attachment_id", Math.max(id, 1), "path", key));
        }
        return out;
    }

    /** Attachments with their storage keys turned into links. */
    private static JsonArray linked(Request r, JsonArray attachments) {
        JsonArray out = new JsonArray();
        for (JsonElement e : attachments) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            a.addProperty("path", TalkEndpoints.fileUrl(r, Json.str(a, "path")));
            out.add(a);
        }
        return out;
    }

    /** Removes a profile attachment (licence, insurance, vehicle or equipment file) of the field worker. */
    static boolean deleteAttachment(Store store, Store.Account account, int id) {
        JsonObject profile = profileOf(store, account);
        for (String list : PROFILE_LISTS) {
            for (JsonElement e : Json.array(profile, list)) {
                for (String key : new String[]{"attachments", "licence_attachments"}) {
                    JsonArray files = Json.array(e.getAsJsonObject(), key);
                    for (JsonElement f : files) {
                        if (Json.integer(f.getAsJsonObject(), "attachment_id") == id) {
                            files.remove(f);
                            return true;
                        }
                    }
                }
            }
        }
        JsonArray files = Json.array(Json.object(profile, "contractor_info"), "drivers_licence_attachment");
        for (JsonElement f : files) {
            if (Json.integer(f.getAsJsonObject(), "attachment_id") == id) {
                files.remove(f);
                return true;
            }
        }
        return false;
    }

    /** How complete the profile is, in percent: business, bank, address, photo, licence, insurance, vehicle, working hours. */
    static int completeness(Store store, Store.Account account) {
        JsonObject profile = profileOf(store, account);
        JsonObject info = Json.object(profile, "contractor_info");
        JsonObject user = account.record;
        boolean[] parts = {
                Json.str(info, "business_name") != null && !Json.str(info, "business_name").isEmpty(),
                Json.str(info, "account_number") != null && !Json.str(info, "account_number").isEmpty(),
                Json.str(user, "street_address") != null && !Json.str(user, "street_address").isEmpty(),
                Json.str(user, "avatar") != null && !Json.str(user, "avatar").isEmpty(),
                Json.array(profile, "licences").size() > 0,
                Json.array(profile, "insurance").size() > 0,
                Json.array(profile, "vehicles").size() > 0,
                Json.array(profile, "working_hours").size() > 0};
        int done = 0;
        for (boolean p : parts) {
            done += p ? 1 : 0;
        }
        return done * 100 / parts.length;
    }

    private static JsonObject okWithCompleteness(Store store, Store.Account account, String msg) {
        JsonObject answer = Json.ok(msg);
        answer.addProperty("profile_completeness", completeness(store, account));
        return answer;
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /** The whole profile as the profile screens read it (ProfileResponse). */
    private static JsonObject profile(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null || !account.isFieldworker()) {
            return Json.denied();
        }
        JsonObject profile = profileOf(store, account);
        JsonObject u = account.record;
        JsonObject city = store.find("cities", "city_id", Json.integer(u, "city_id"));
        JsonObject user = Json.obj("user_id", account.id(), "username", Json.str(u, "email"), "contractorRate", Json.number(u, "contractor_rate"),
                "role_id", 2, "city_id", Json.integer(u, "city_id"), "unit_lot_number", nz(Json.str(u, "unit_lot_number")),
                "street_number", nz(Json.str(u, "street_number")), "street_address", nz(Json.str(u, "street_address")),
                "suburb", nz(Json.str(u, "suburb")), "state", nz(Json.str(u, "state")), "postcode", nz(Json.str(u, "postcode")),
                "po_box", nz(Json.str(u, "po_box")), "created", Json.integer(u, "created"), "avatar", TalkEndpoints.fileUrl(r, Json.str(u, "avatar")),
                "email1", Json.str(u, "email"), "email2", nz(Json.str(u, "email2")), "email3", nz(Json.str(u, "email3")),
                "system_email", Json.str(u, "email"), "fax", nz(Json.str(u, "fax")), "emergency_phone", nz(Json.str(u, "emergency_phone")),
                "is_deleted", false, "display_name", Json.str(u, "display_name"), "active", Json.flag(u, "active_status") ? "online" : "offline",
                "profile_pic", TalkEndpoints.fileUrl(r, Json.str(u, "avatar")), "city_name", Json.str(city, "city_name"),
                "country_name", Json.str(store.section("company"), "country_name"), "role_name", "Fieldworker",
                "lat", Json.str(u, "lat"), "lon", Json.str(u, "lon"), "profile_completeness", completeness(store, account),
                "bio", Json.str(profile, "bio"));
        for (String key : new String[]{"phone1", "phone2", "phone3", "mobile1", "mobile2", "mobile3"}) {
            user.addProperty(key + "updated", nz(Json.str(u, key + "updated")));
        }
        if (!u.has("mobile1updated")) {
            // The account's own mobile is its first until the field worker edits the numbers.
            user.addProperty("mobile1updated", nz(Json.str(u, "mobile")));
        }
        JsonObject info = Json.publicCopy(Json.object(profile, "contractor_info"));
        info.add("drivers_licence_attachment", linked(r, Json.array(Json.object(profile, "contractor_info"), "drivers_licence_attachment")));
        info.addProperty("status", Json.flag(u, "active_status") ? "online" : "offline");
        info.addProperty("status_text", nz(Json.str(u, "status_text")));
        JsonArray vehicles = new JsonArray();
        for (JsonElement e : Json.array(profile, "vehicles")) {
            JsonObject v = e.getAsJsonObject().deepCopy();
            v.add("attachments", linked(r, Json.array(v, "attachments")));
            vehicles.add(v);
        }
        JsonArray equipment = new JsonArray();
        for (JsonElement e : Json.array(profile, "equipment")) {
            JsonObject v = e.getAsJsonObject().deepCopy();
            v.add("attachments", linked(r, Json.array(v, "attachments")));
            equipment.add(v);
        }
        JsonArray insurance = new JsonArray();
        for (JsonElement e : Json.array(profile, "insurance")) {
            JsonObject v = e.getAsJsonObject().deepCopy();
            v.add("attachments", linked(r, Json.array(v, "attachments")));
            insurance.add(v);
        }
        JsonArray licences = new JsonArray();
        for (JsonElement e : Json.array(profile, "licences")) {
            JsonObject v = e.getAsJsonObject().deepCopy();
            v.add("licence_attachments", linked(r, Json.array(v, "licence_attachments")));
            licences.add(v);
        }
        JsonArray agreements = new JsonArray();
        for (JsonElement e : Json.array(profile, "agreements")) {
            JsonObject signed = e.getAsJsonObject();
            JsonObject text = store.find("agreements", "agreement_id", Json.integer(signed, "agreement_id"));
            agreements.add(Json.obj("agreement_id", Json.integer(signed, "agreement_id"), "signed_at", Json.integer(signed, "signed_at"),
                    "contractor_agreement", Json.str(text, "title")));
        }
        JsonArray companyFields = new JsonArray();
        for (JsonElement e : store.table("custom_fields")) {
            if ("user".equalsIgnoreCase(Json.str(e.getAsJsonObject(), "item_type"))) {
                companyFields.add(Json.publicCopy(e));
            }
        }
        JsonObject settings = store.section("fieldworker_settings");
        return Json.obj("authrezed", true, "type", "success", "user", user,
                "role", Json.obj("role_id", 2, "role_name", "Fieldworker", "is_core", true, "default_page", "dashboard", "view_role_name", "Fieldworker"),
                "contractorInfo", info, "contractorOwner", Json.publicCopy(Json.array(profile, "owners")),
                "contractorEmployee", Json.publicCopy(Json.array(profile, "employees")), "declarationOfChemicals", Json.publicCopy(Json.array(profile, "chemicals")),
                "declarationOfEquipment", equipment, "declarationOfOtherApparatus", Json.publicCopy(Json.array(profile, "apparatus")), "contractorVehicle", vehicles,
                "contractorInsurance", insurance, "contractorLicence", licences, "has_custom_fields", companyFields.size() > 0,
                "is_general_fieldworker", Json.flag(u, "general_fieldworker"),
                "show_employee_section_in_app", Json.flag(settings, "show_employee_section_in_app"),
                "allow_fieldworker_edit_services", Json.flag(settings, "allow_fieldworker_edit_services"),
                "custom_fields", Json.publicCopy(Json.array(u, "custom_fields")), "company_custom_fields", companyFields,
                "contractorAgreements", agreements, "gcal_status", Json.flag(u, "gcal_connected"));
    }

    private static JsonObject editBusiness(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        if (r.get("business_name", "").trim().isEmpty()) {
            return Json.error("Please enter the business name.");
        }
        JsonObject info = Json.object(profileOf(store, account), "contractor_info");
        Bookings.copy(r, info, "business_name", "abn", "acn", "tfn");
        if (r.has("gst")) {
            info.addProperty("gst", r.flag("gst"));
        }
        if (r.has("gst_date_registered")) {
            long t = store.epoch(r.get("gst_date_registered"));
            info.addProperty("gst_date_registered", t < 0 ? 0 : t);
        }
        if (r.has("username")) {
            account.record.addProperty("display_name", r.get("username"));
        }
        return okWithCompleteness(store, account, "Your business details were saved.");
    }

    private static JsonObject editBank(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        if (!r.get("bsb", "").replaceAll("[ -]", "").matches("[0-9]{0,6}") || !r.get("account_number", "").replaceAll(" ", "").matches("[0-9]*")) {
            return Json.error("The BSB and account number may only hold digits.");
        }
        Bookings.copy(r, Json.object(profileOf(store, account), "contractor_info"), "bank_name", "account_name", "bsb", "account_number");
        return okWithCompleteness(store, account, "Your bank details were saved.");
    }

    /** The field worker's address and contact numbers (checked like a customer contact's). */
    private static JsonObject editAccount(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject bad = BookingEditEndpoints.badNumbers(r);
        if (bad != null) {
            JsonObject answer = Json.obj("authrezed", true, "type", "error", "title", "Contact numbers", "msg", "Please check the phone numbers.");
            answer.add("contact_numbers", bad);
            return answer;
        }
        Bookings.copy(r, account.record, "unit_lot_number", "street_number", "street_address", "suburb", "state", "postcode", "po_box",
                "email2", "email3", "fax", "emergency_phone");
        if (r.has("city_id")) {
            account.record.addProperty("city_id", r.integer("city_id", 0));
        }
        for (String key : new String[]{"mobile1", "mobile2", "mobile3", "phone1", "phone2", "phone3"}) {
            if (r.get(key) != null) {
                account.record.addProperty(key + "updated", r.get(key));
            }
        }
        JsonObject answer = okWithCompleteness(store, account, "Your details were saved.");
        answer.addProperty("title", "Account");
        return answer;
    }

    private static JsonObject editBio(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        profileOf(store, account).addProperty("bio", r.get("bio_text", ""));
        return Json.ok("Your bio was saved.");
    }

    private static JsonObject uploadPhoto(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        List<String> files = Bookings.strings(r.get("files_path"));
        if (files.isEmpty()) {
            return Json.error("No photo was sent.");
        }
        account.record.addProperty("avatar", files.get(0));
        return okWithCompleteness(store, account, "Your photo was saved.");
    }

    /** Online or offline (status), with an optional note (status_text). */
    private static JsonObject changeStatus(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        boolean online = "online".equalsIgnoreCase(r.get("status", "")) || r.flag("status");
        account.record.addProperty("active_status", online);
        account.record.addProperty("status_text", r.get("status_text", ""));
        JsonObject answer = Json.ok(online ? "You are online." : "You are offline.");
        answer.addProperty("title", "Status");
        return answer;
    }

    /** The week's working hours, day by day, each with its periods. */
    private static JsonArray weekHours(Store store, Store.Account account) {
        JsonArray out = new JsonArray();
        for (JsonElement e : Json.array(profileOf(store, account), "working_hours")) {
            JsonObject day = e.getAsJsonObject().deepCopy();
            day.addProperty("contractor_id", account.id());
            out.add(day);
        }
        return out;
    }

    private static JsonObject workingHours(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject answer = Json.ok("Working hours");
        answer.add("result", weekHours(store, account));
        return answer;
    }

    /** One day's working periods (working_hours_multi: {day, period: [{start_time, end_time}]}), replacing that day's. */
    private static JsonObject addWorkingHours(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject sent = Bookings.object(r.get("working_hours_multi"));
        if (sent == null || Json.str(sent, "day") == null) {
            return Json.obj("authrezed", true, "type", "error", "message", "No working hours were sent.", "msg", "No working hours were sent.");
        }
        JsonArray periods = new JsonArray();
        for (JsonElement e : Json.array(sent, "period")) {
            JsonObject p = e.getAsJsonObject();
            String start = Json.str(p, "start_time");
            String end = Json.str(p, "end_time");
            if (start == null || end == null || start.compareTo(end) >= 0) {
                return Json.obj("authrezed", true, "type", "error", "message", "Each period must start before it ends.", "msg", "Each period must start before it ends.");
            }
            int id = Json.integer(p, "working_hours_id");
            if (id <= 0) {
                id = Json.integer(store.section("_ids"), "_next_working_hours");
                // Above every id the week already holds (the seed's days count too).
                for (JsonElement d : Json.array(profileOf(store, account), "working_hours")) {
                    for (JsonElement q : Json.array(d.getAsJsonObject(), "period")) {
                        id = Math.max(id, Json.integer(q.getAsJsonObject(), "working_hours_id") + 1);
                    }
                }
                store.section("_ids").addProperty("_next_working_hours", id + 1);
            }
            periods.add(Json.obj("working_hours_id", id, "start_time", start.length() == 5 ? start + ":00" : start,
                    "end_time", end.length() == 5 ? end + ":00" : end));
        }
        JsonObject profile = profileOf(store, account);
        JsonArray week = Json.array(profile, "working_hours");
        profile.add("working_hours", week);
        JsonObject day = null;
        for (JsonElement e : week) {
            if (Json.str(sent, "day").equalsIgnoreCase(Json.str(e.getAsJsonObject(), "day"))) {
                day = e.getAsJsonObject();
            }
        }
        if (day == null) {
            day = Json.obj("day", Json.str(sent, "day"));
            week.add(day);
        }
        day.add("period", periods);
        JsonObject answer = Json.obj("authrezed", true, "type", "success", "message", "Working hours saved.", "msg", "Working hours saved.",
                "profile_completeness", completeness(store, account));
        answer.add("result", weekHours(store, account));
        return answer;
    }

    /** Stops (disable-contractor-service) or starts offering a service, named by its id or the field worker's link to it. */
    private static JsonObject serviceOnOff(Store store, Request r, boolean on) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        int id = r.integer("service_id", 0);
        JsonObject link = null;
        for (JsonElement e : store.table("contractor_services")) {
            JsonObject l = e.getAsJsonObject();
            if (Json.integer(l, "contractor_id") == account.id()
                    && (Json.integer(l, "contractor_service_id") == id || Json.integer(l, "service_id") == id)) {
                link = l;
            }
        }
        if (link == null) {
            JsonObject service = store.find("services", "service_id", id);
            if (!on || service == null) {
                return Json.error("There is no such service for you.");
            }
            link = store.insert("contractor_services", "contractor_service_id", Json.obj("contractor_id", account.id(), "service_id", id));
        }
        link.addProperty("is_disabled", !on);
        JsonObject answer = okWithCompleteness(store, account, on ? "You now offer this service." : "You no longer offer this service.");
        return answer;
    }

    /**
     * The contract to sign, as a page (GET); signing it (POST with agree=1) records the latest
     * agreement as signed now and the field worker's signature as up to date.
     */
    private static Object signContract(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Reply.html("Not signed in", "<p>Please log in again.</p>");
        }
        JsonObject latest = null;
        for (JsonElement e : store.table("agreements")) {
            if (latest == null || Json.integer(e.getAsJsonObject(), "agreement_id") > Json.integer(latest, "agreement_id")) {
                latest = e.getAsJsonObject();
            }
        }
        if (latest == null) {
            return Reply.html("Contract", "");
        }
        JsonObject profile = profileOf(store, account);
        JsonArray signed = Json.array(profile, "agreements");
        profile.add("agreements", signed);
        if ("POST".equalsIgnoreCase(r.method) && r.flag("agree")) {
            JsonObject entry = null;
            for (JsonElement e : signed) {
                if (Json.integer(e.getAsJsonObject(), "agreement_id") == Json.integer(latest, "agreement_id")) {
                    entry = e.getAsJsonObject();
                }
            }
            if (entry == null) {
                entry = Json.obj("agreement_id", Json.integer(latest, "agreement_id"));
                signed.add(entry);
            }
            entry.addProperty("signed_at", store.now());
            account.record.addProperty("signature_uptodate", true);
            // The signed page goes on to the account page, where SignNewContractActivity waits ("myAccount").
            return Reply.html(Json.str(latest, "title"), "<meta http-equiv=\"refresh\" content=\"0; url=" + r.baseUrl() + "/myAccount\"><p id=\"signed\">Signed by "
                    + Reply.escape(Json.str(account.record, "display_name")) + ".</p>");
        }
        // The app loads the page as data (no address of its own), so the form posts to the full address.
        String form = "<form method=\"post\" action=\"" + r.baseUrl() + WebService.SERVICE_PREFIX + r.path + "?access_token=" + Reply.escape(r.get("access_token"))
                + "\"><input type=\"hidden\" name=\"agree\" value=\"1\"><button type=\"submit\">I agree and sign</button></form>";
        return Reply.html(Json.str(latest, "title"), Json.str(latest, "text") + "\n" + form);
    }

    private static JsonObject agreement(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject text = store.find("agreements", "agreement_id", r.integer("agreement_id", 0));
        if (text == null) {
            return Json.error("There is no agreement " + r.get("agreement_id") + ".");
        }
        long signedAt = 0;
        for (JsonElement e : Json.array(profileOf(store, account), "agreements")) {
            if (Json.integer(e.getAsJsonObject(), "agreement_id") == Json.integer(text, "agreement_id")) {
                signedAt = Json.integer(e.getAsJsonObject(), "signed_at");
            }
        }
        JsonObject answer = Json.ok(Json.str(text, "title"));
        answer.add("result", Json.obj("agreement_id", Json.integer(text, "agreement_id"), "signed_at", signedAt == 0 ? null : signedAt,
                "contractor_agreement", Json.str(text, "text")));
        return answer;
    }

    /** The item of a profile list with this id, or null. */
    private static JsonObject item(JsonObject profile, String list, String key, int id) {
        for (JsonElement e : Json.array(profile, list)) {
            if (Json.integer(e.getAsJsonObject(), key) == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject deleteItem(Store store, Request r, String list, String key, int id, String what) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject profile = profileOf(store, account);
        JsonObject item = item(profile, list, key, id);
        if (item == null) {
            return Json.error("There is no " + what + " " + id + " for you.");
        }
        Json.array(profile, list).remove(item);
        return okWithCompleteness(store, account, "The " + what + " was deleted.");
    }

    /** Adds or edits (id) a driver's (type driver) or trade (type trade) licence, with its files. */
    private static JsonObject addEditLicence(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        String number = r.get("drivers_licence_number", "").trim();
        if (number.isEmpty()) {
            return Json.error("Please enter the licence number.");
        }
        JsonObject profile = profileOf(store, account);
        JsonObject licence = r.integer("id", 0) > 0 ? item(profile, "licences", "id", r.integer("id", 0)) : null;
        if (r.integer("id", 0) > 0 && licence == null) {
            return Json.error("There is no licence " + r.get("id") + " for you.");
        }
        if (licence == null) {
            licence = Json.obj("id", newItemId(store, "licences", "id"));
            Json.array(profile, "licences").add(licence);
        }
        boolean trade = "trade".equalsIgnoreCase(r.get("type"));
        licence.addProperty("type", trade ? "trade" : "driver");
        licence.addProperty("licence_number", number);
        licence.addProperty("licence_type", trade ? r.get("licence_class", "") : r.get("driver_licence_type", ""));
        long start = store.epoch(r.get("start_date"));
        long expiry = store.epoch(r.get("drivers_licence_expiry"));
        licence.addProperty("licence_start", start < 0 ? null : start);
        licence.addProperty("licence_expiry", expiry < 0 ? null : expiry);
        return savedWithFiles(store, account, r, licence, "licence_attachments", "The licence was saved.");
    }

    /** Adds the request's files to the item's list under key; the answer holds the item with its files linked. */
    private static JsonObject savedWithFiles(Store store, Store.Account account, Request r, JsonObject item, String key, String message) {
        JsonArray files = Json.array(item, key);
        files.addAll(attachments(store, r));
        item.add(key, files);
        JsonObject answer = okWithCompleteness(store, account, message);
        JsonObject out = item.deepCopy();
        out.add(key, linked(r, files));
        answer.add("result", out);
        return answer;
    }

    private static JsonObject addEditInsurance(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        String number = r.get("insurance_policy_number", "").trim();
        long start = store.epoch(r.get("insurance_policy_start"));
        long expiry = store.epoch(r.get("insurance_policy_expiry"));
        if (number.isEmpty()) {
            return Json.error("Please enter the policy number.");
        }
        if (start >= 0 && expiry >= 0 && expiry < start) {
            return Json.error("The policy must expire after it starts.");
        }
        JsonObject profile = profileOf(store, account);
        JsonObject insurance = r.integer("id", 0) > 0 ? item(profile, "insurance", "id", r.integer("id", 0)) : null;
        if (r.integer("id", 0) > 0 && insurance == null) {
            return Json.error("There is no insurance " + r.get("id") + " for you.");
        }
        if (insurance == null) {
            insurance = Json.obj("id", newItemId(store, "insurance", "id"));
            Json.array(profile, "insurance").add(insurance);
        }
        insurance.addProperty("insurance_type", r.get("insurance_type", ""));
        insurance.addProperty("insurance_policy_number", number);
        insurance.addProperty("insurance_services_coverd", r.get("insurance_listed_services_covered", ""));
        insurance.addProperty("insurance_policy_start", start < 0 ? null : start);
        insurance.addProperty("insurance_policy_expiry", expiry < 0 ? null : expiry);
        return savedWithFiles(store, account, r, insurance, "attachments", "The insurance was saved.");
    }

    /** Adds or edits (id) a business owner (type owner) or an employee (type employee). */
    private static JsonObject addEditPerson(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        boolean owner = "owner".equalsIgnoreCase(r.get("type"));
        String list = owner ? "owners" : "employees";
        String key = owner ? "contractor_owner_id" : "employee_id";
        if (r.get("name", "").trim().isEmpty()) {
            return Json.error("Please enter the name.");
        }
        JsonObject bad = BookingEditEndpoints.badNumbers(r);
        if (bad != null) {
            JsonObject answer = Json.error("Please check the phone numbers.");
            answer.add("contact_numbers", bad);
            return answer;
        }
        JsonObject profile = profileOf(store, account);
        JsonObject person = r.integer("id", 0) > 0 ? item(profile, list, key, r.integer("id", 0)) : null;
        if (r.integer("id", 0) > 0 && person == null) {
            return Json.error("There is no " + (owner ? "owner " : "employee ") + r.get("id") + " for you.");
        }
        if (person == null) {
            person = Json.obj(key, newItemId(store, list, key));
            Json.array(profile, list).add(person);
        }
        Bookings.copy(r, person, "name", "email1", "email2", "email3", "mobile1", "mobile2", "mobile3", "phone1", "phone2", "phone3", "fax",
                "emergency_phone", "unit_lot_number", "street_number", "street_address", "suburb", "postcode", "po_box", "state");
        person.addProperty("city_id", r.integer("city_id", 0));
        person.addProperty("country_id", r.integer("country_id", 0));
        JsonObject city = store.find("cities", "city_id", r.integer("city_id", 0));
        person.addProperty("city_name", Json.str(city, "city_name"));
        JsonObject answer = okWithCompleteness(store, account, (owner ? "The owner" : "The employee") + " was saved.");
        answer.add("result", person.deepCopy());
        return answer;
    }

    /**
     * Adds (type add) or edits (type edit, id) a vehicle: registration_number, newMake (the make),
     * model, make (its year), colour, with photos.
     */
    private static JsonObject addEditVehicle(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        String registration = r.get("registration_number", "").trim();
        if (registration.isEmpty() || "null".equals(registration)) {
            return Json.error("Please enter the registration number.");
        }
        JsonObject profile = profileOf(store, account);
        JsonObject vehicle = "edit".equalsIgnoreCase(r.get("type")) ? item(profile, "vehicles", "vehicle_id", r.integer("id", 0)) : null;
        if ("edit".equalsIgnoreCase(r.get("type")) && vehicle == null) {
            return Json.error("There is no vehicle " + r.get("id") + " for you.");
        }
        if (vehicle == null) {
            vehicle = Json.obj("vehicle_id", newItemId(store, "vehicles", "vehicle_id"));
            Json.array(profile, "vehicles").add(vehicle);
        }
        vehicle.addProperty("registration_no", registration);
        vehicle.addProperty("make", r.get("newMake", ""));
        vehicle.addProperty("modle", r.get("model", ""));
        vehicle.addProperty("color", r.get("colour", ""));
        vehicle.addProperty("model_year", r.integer("make", 0));
        return savedWithFiles(store, account, r, vehicle, "attachments", "The vehicle was saved.");
    }

    private static JsonObject addEditEquipment(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        String name = r.get("equipment", "").trim();
        if (name.isEmpty()) {
            return Json.error("Please enter the equipment.");
        }
        JsonObject profile = profileOf(store, account);
        JsonObject equipment = "edit".equalsIgnoreCase(r.get("type")) ? item(profile, "equipment", "id", r.integer("id", 0)) : null;
        if ("edit".equalsIgnoreCase(r.get("type")) && equipment == null) {
            return Json.error("There is no equipment " + r.get("id") + " for you.");
        }
        if (equipment == null) {
            equipment = Json.obj("id", newItemId(store, "equipment", "id"), "contractor_info_id", account.id());
            Json.array(profile, "equipment").add(equipment);
        }
        equipment.addProperty("equipment", name);
        return savedWithFiles(store, account, r, equipment, "attachments", "The equipment was saved.");
    }

    /** Declares a chemical (chemicals) or another apparatus (other_apparatus) the field worker uses, or edits one (id). */
    private static JsonObject addDeclaration(Store store, Request r, String list, String field) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        String name = r.get(field, "").trim();
        if (name.isEmpty()) {
            return Json.error("Please enter what you use.");
        }
        JsonObject profile = profileOf(store, account);
        JsonObject item = r.integer("id", 0) > 0 ? item(profile, list, "id", r.integer("id", 0)) : null;
        if (item == null) {
            item = Json.obj("id", newItemId(store, list, "id"), "contractor_info_id", account.id());
            Json.array(profile, list).add(item);
        }
        item.addProperty(field, name);
        JsonObject answer = okWithCompleteness(store, account, "Saved.");
        answer.add("result", item.deepCopy());
        return answer;
    }

    private static JsonObject deleteAvatar(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        account.record.addProperty("avatar", "");
        return okWithCompleteness(store, account, "Your photo was removed.");
    }

    /** A new password for the signed-in field worker (new_password, at least 8 characters with a letter and a digit). */
    private static JsonObject changePassword(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        String password = r.get("new_password", "");
        if (password.length() < 8 || !password.matches(".*[A-Za-z].*") || !password.matches(".*[0-9].*")) {
            JsonObject answer = Json.error("The password needs at least 8 characters, with letters and digits.");
            answer.addProperty("title", "Password");
            return answer;
        }
        account.record.addProperty("password", password);
        JsonObject answer = Json.ok("Your password was changed.");
        answer.addProperty("title", "Password");
        return answer;
    }

    /** The company's services, each saying whether the field worker offers it. */
    private static JsonObject companyServices(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonArray result = new JsonArray();
        for (JsonElement e : store.table("services")) {
            JsonObject service = e.getAsJsonObject();
            boolean offered = false;
            for (JsonElement l : store.table("contractor_services")) {
                JsonObject link = l.getAsJsonObject();
                offered |= Json.integer(link, "contractor_id") == account.id() && Json.integer(link, "service_id") == Json.integer(service, "service_id")
                        && !Json.flag(link, "is_disabled");
            }
            result.add(Json.obj("id", Json.integer(service, "service_id"), "service_id", Json.integer(service, "service_id"),
                    "name", Json.str(service, "service_name"), "category_id", Json.integer(service, "category_id"), "is_contractor_service", offered));
        }
        JsonObject answer = Json.ok(result.size() + " service(s)");
        answer.add("result", result);
        return answer;
    }

    /** The people who work under the field worker (their employees). */
    private static JsonObject subworkers(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject answer = Json.ok("Employees");
        answer.add("result", Json.publicCopy(Json.array(profileOf(store, account), "employees")));
        return answer;
    }

    private static JsonObject disconnectCalendar(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        account.record.addProperty("gcal_connected", false);
        return Json.ok(r.flag("clear_events") ? "Google Calendar was disconnected and its events removed." : "Google Calendar was disconnected.");
    }

    /** E-mails the field worker the link that connects their Google Calendar (to the outbox). */
    private static JsonObject calendarEmail(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        MoneyEndpoints.outbox(store, account, account.email(), "", "Connect your Google Calendar",
                "Open this link to connect your calendar: " + r.baseUrl() + "/gcal/authorize?user_id=" + account.id(), Json.obj("type", "gcal"));
        return Json.ok("The link was sent to " + account.email() + ".");
    }

    /** The states of a country (country_id), as {id, name}. */
    private static JsonObject states(Store store, Request r) {
        JsonArray result = new JsonArray();
        for (JsonElement e : store.table("states")) {
            JsonObject s = e.getAsJsonObject();
            if (Json.integer(s, "country_id") == r.integer("country_id", 0)) {
                result.add(Json.obj("id", Json.integer(s, "state_id"), "name", Json.str(s, "name")));
            }
        }
        JsonObject answer = Json.ok(result.size() + " state(s)");
        answer.add("result", result);
        return answer;
    }

    /** The cities of a state (country_id, state: its name or code), as {id, name}. */
    private static JsonObject cities(Store store, Request r) {
        String state = r.get("state", "").trim();
        String code = state;
        for (JsonElement e : store.table("states")) {
            if (state.equalsIgnoreCase(Json.str(e.getAsJsonObject(), "name"))) {
                code = Json.str(e.getAsJsonObject(), "code");
            }
        }
        JsonArray result = new JsonArray();
        for (JsonElement e : store.table("cities")) {
            JsonObject c = e.getAsJsonObject();
            if (state.isEmpty() || code.equalsIgnoreCase(Json.str(c, "state")) || state.equalsIgnoreCase(Json.str(c, "state"))) {
                result.add(Json.obj("id", Json.integer(c, "city_id"), "name", Json.str(c, "city_name")));
            }
        }
        JsonObject answer = Json.ok(result.size() + " city(ies)");
        answer.add("result", result);
        return answer;
    }
}
