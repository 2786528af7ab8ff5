// Stand-in for the company's web service (not to be had): the company's lists and settings the app
// downloads at sign-in and on each sync — date and time formats, flags, payment types, booking
// statuses, the field worker's services, image tags, weather, taxed cities, property types, update
// and reject questions, complaint types.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

public class LookupEndpoints implements Endpoints {

    @Override
    public void register(Router router, final Store store) {
        router.on("get-settings-date-time-format", r -> dateTimeFormat(store, r));
        router.on("company/get-flags", r -> flags(store, r));
        router.on("get-payment-types", r -> paymentTypes(store, r));
        router.on("get-booking-status", r -> bookingStatuses(store, r));
        router.on("contractor-services", r -> contractorServices(store, r));
        router.on("get-image-tags", r -> imageTags(store, r));
        router.on("get-weather-forecast", r -> weather(store, r));
        router.on("cities-apply-sales-tax", r -> citiesApplySalesTax(store, r));
        router.on("get-all-property-type", r -> list(store, r, "property_types"));
        router.on("get-update-booking-question", r -> questionForms(store, r));
        router.on("get-all-reject-questions", r -> list(store, r, "reject_questions"));
        router.on("get-complaint-types", r -> list(store, r, "complaint_types"));
    }

    /** A seed table as it is, for the signed-in user: {authrezed, type, result: [...]}. */
    private static JsonObject list(Store store, Request r, String table) {
        if (store.signedIn(r) == null) {
            return Json.denied();
        }
        JsonObject answer = Json.ok(store.table(table).size() + " item(s)");
        answer.add("result", Json.publicCopy(store.table(table)));
        return answer;
    }

    /** The update-question forms (FormsQuestionResponse), each with its questions nested as UpdateBookingQuestions reads them. */
    private static JsonObject questionForms(Store store, Request r) {
        JsonObject answer = list(store, r, "question_forms");
        for (JsonElement e : Json.array(answer, "result")) {
            JsonObject form = e.getAsJsonObject();
            JsonArray questions = new JsonArray();
            for (JsonElement id : Json.array(form, "question_ids")) {
                JsonObject question = Json.publicCopy(store.find("update_booking_questions", "update_booking_question_id", id.getAsInt()));
                question.add("statuses", Json.array(form, "statuses"));
                questions.add(question);
            }
            form.remove("question_ids");
            form.add("questions", questions);
        }
        return answer;
    }

    /** The statuses, named for a field worker as his booking downloads name them (Bookings.forContractor). */
    private static JsonObject bookingStatuses(Store store, Request r) {
        JsonObject answer = list(store, r, "booking_statuses");
        Store.Account account = store.signedIn(r);
        if (account != null && !account.isCustomer()) {
            for (JsonElement e : answer.getAsJsonArray("result")) {
                JsonObject s = e.getAsJsonObject();
                s.addProperty("booking_status", Json.str(s, "booking_status").toUpperCase());
            }
        }
        return answer;
    }

    private static String userZone(Store store, Store.Account account) {
        String zone = account == null ? null : Json.str(account.record, "timezone");
        return zone != null ? zone : Json.str(store.section("settings"), "timezone");
    }

    /** The company's date and time formats and the zone the user works in. */
    private static JsonObject dateTimeFormat(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject format = Json.object(store.section("settings"), "dateTime_format");
        JsonObject answer = Json.ok("Date and time settings");
        answer.addProperty("user_time_zone", userZone(store, account));
        answer.add("dateTime_format", Json.publicCopy(format));
        answer.addProperty("date_format", Json.str(format, "date_format"));
        answer.addProperty("time_format", Json.str(format, "time_format"));
        answer.addProperty("time_zone", Json.str(store.section("settings"), "timezone"));
        return answer;
    }

    /** GetFlagsResponse: the company's switches and settings under "data", with the user's own. */
    private static JsonObject flags(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            JsonObject denied = Json.denied();
            denied.addProperty("authorized", false);
            denied.addProperty("message", Json.str(denied, "msg"));
            return denied;
        }
        JsonObject data = Json.publicCopy(store.section("settings"));
        JsonObject company = store.section("company");
        for (String key : new String[]{"payment_gateway", "gateway_payment_id", "call_out_fee", "cancellation_fee", "include_tax",
                "hide_full_address_in_app", "request_access_in_app", "show_customer_number_in_app", "show_property_type",
                "service_always_accepted", "activate_today_process", "activate_accept_reject_alarm", "activate_leave_now_alarm",
                "enable_previous_day_alarm", "activate_auto_checkin_checkout", "use_twilio_account", "use_twilio_account_customer"}) {
            if (company.has(key)) {
                data.add(key, company.get(key).deepCopy());
            }
        }
        boolean otherRole = false;
        for (Store.Account a : store.accounts(account.email())) {
            if (!a.isCustomer() && !a.role.equals(account.role)) {
                otherRole = true;
            }
        }
        data.addProperty("has_another_user_role", otherRole);
        data.addProperty("timezone", userZone(store, account));
        for (String key : new String[]{"step_indicator", "contractor_step", "work_type"}) {
            if (account.record.has(key)) {
                data.add(key, account.record.get(key).deepCopy());
            }
        }
        String uploads = r.baseUrl() + "/uploads/";
        data.addProperty("attachments_path", uploads);
        // The app takes these six as the storage folders (keys) of its photo, voice, file, profile photo and signature uploads, as its defaults are.
        data.addProperty("image_attachment", "uploads/image_attachment/");
        data.addProperty("company_image_attachment", "uploads/image_attachment/company_" + Json.integer(store.section("company"), "company_id") + "/");
        data.addProperty("audio_attachment", "uploads/audio_attachment/");
        data.addProperty("files_attachment", "uploads/attachment_files/");
        data.addProperty("user_attachment", "uploads/user_pic/");
        data.addProperty("customers_pic_attachment", "uploads/customers_pic/");
        return Json.obj("authrezed", true, "authorized", true, "type", "success", "message", "Company flags", "data", data);
    }

    /** Payment types; bank transfer ones only when the app asks with is_bank_transfer=1. */
    private static JsonObject paymentTypes(Store store, Request r) {
        if (store.signedIn(r) == null) {
            return Json.denied();
        }
        JsonArray result = new JsonArray();
        for (JsonElement e : store.table("payment_types")) {
            if (r.flag("is_bank_transfer") || !Json.flag(e.getAsJsonObject(), "is_bank_transfer")) {
                result.add(Json.publicCopy(e));
            }
        }
        JsonObject answer = Json.ok(result.size() + " payment type(s)");
        answer.add("result", result);
        return answer;
    }

    /**
     * The services the signed-in field worker offers (ContractorServicesResponse), with their tax
     * rates and the categories they fall in. page_number 0 and 1 are the first page.
     */
    private static JsonObject contractorServices(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject settings = store.section("settings");
        JsonArray services = new JsonArray();
        for (JsonElement e : store.table("contractor_services")) {
            JsonObject link = e.getAsJsonObject();
            if (Json.integer(link, "contractor_id") != account.id() && !account.isOfficeUser()) {
                continue;
            }
            JsonObject service = store.find("services", "service_id", Json.integer(link, "service_id"));
            if (service == null || (Json.flag(service, "is_custom") && !r.flag("return_custom_service"))) {
                continue;
            }
            JsonObject out = Json.publicCopy(service);
            Json.merge(out, Json.publicCopy(link));
            JsonObject tax = store.find("tax_rates", "tax_rate_id", Json.integer(service, "tax_id"));
            if (tax != null) {
                out.add("tax_rate", Json.publicCopy(tax));
            }
            JsonObject currency = Json.object(settings, "currency");
            out.addProperty("currency_symbol", Json.str(currency, "currency_symbol"));
            services.add(out);
        }
        int size = Math.max(1, Json.integer(store.section("app"), "services_page_size"));
        int page = Math.max(1, r.integer("page_number", 1));
        JsonArray pageOfServices = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(services.size(), page * size); i++) {
            pageOfServices.add(services.get(i));
        }
        JsonArray categories = new JsonArray();
        for (JsonElement e : store.table("categories")) {
            JsonObject category = Json.publicCopy(e.getAsJsonObject());
            JsonArray inCategory = new JsonArray();
            for (JsonElement s : services) {
                if (Json.integer(s.getAsJsonObject(), "category_id") == Json.integer(category, "category_id")) {
                    inCategory.add(Json.obj("service_id", Json.integer(s.getAsJsonObject(), "service_id"),
                            "contractor_service_name", Json.str(s.getAsJsonObject(), "service_name"),
                            "description", Json.str(s.getAsJsonObject(), "description"),
                            "images", Json.array(s.getAsJsonObject(), "images")));
                }
            }
            if (inCategory.size() > 0) {
                category.add("services", inCategory);
                categories.add(category);
            }
        }
        JsonObject answer = Json.ok(pageOfServices.size() + " of " + services.size() + " service(s)");
        answer.add("result", pageOfServices);
        // The app reads each rate as id, name and value.
        JsonArray taxRates = Json.publicCopy(store.table("tax_rates")).getAsJsonArray();
        for (JsonElement t : taxRates) {
            t.getAsJsonObject().addProperty("id", Json.integer(t.getAsJsonObject(), "tax_rate_id"));
            t.getAsJsonObject().addProperty("value", Json.number(t.getAsJsonObject(), "tax_rate_value"));
        }
        answer.add("tax_rates", taxRates);
        answer.add("categories", categories);
        answer.add("dateTime_format", Json.publicCopy(Json.object(settings, "dateTime_format")));
        answer.addProperty("product_required", Json.integer(settings, "product_required"));
        answer.addProperty("product_visibility", Json.integer(settings, "product_visibility"));
        return answer;
    }

    /** Image tags for a signed-in user, or for the company's id without a token (the customer app's photo screens). */
    private static JsonObject imageTags(Store store, Request r) {
        boolean company = r.has("company_id") && r.integer("company_id", 0) == Json.integer(store.section("company"), "company_id");
        if (store.signedIn(r) == null && !company) {
            return Json.denied();
        }
        JsonObject answer = Json.ok(store.table("image_tags").size() + " tag(s)");
        answer.add("result", Json.publicCopy(store.table("image_tags")));
        return answer;
    }

    /** The forecast the company keeps for its cities from today on, with day names and icon links. */
    private static JsonObject weather(Store store, Request r) {
        JsonArray result = new JsonArray();
        LocalDate today = LocalDate.now(store.zone());
        for (JsonElement e : store.table("weather")) {
            JsonObject w = Json.publicCopy(e.getAsJsonObject());
            LocalDate date;
            try {
                date = LocalDate.parse(Json.str(w, "date"));
            } catch (Exception ex) {
                continue;
            }
            if (date.isBefore(today)) {
                continue;
            }
            w.addProperty("day", date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH));
            JsonObject city = store.find("cities", "city_id", Json.integer(w, "city_id"));
            if (city != null) {
                w.addProperty("city_name", Json.str(city, "city_name"));
            }
            String icon = Json.str(w, "icon");
            w.remove("icon");
            w.addProperty("img_link", r.baseUrl() + "/uploads/weather/" + (icon != null ? icon : "unknown.png"));
            result.add(w);
        }
        JsonObject answer = Json.ok(result.size() + " forecast(s)");
        answer.add("result", result);
        return answer;
    }

    private static JsonObject citiesApplySalesTax(Store store, Request r) {
        if (store.signedIn(r) == null) {
            return Json.denied();
        }
        JsonArray result = new JsonArray();
        int n = 0;
        for (JsonElement e : store.table("cities")) {
            JsonObject city = e.getAsJsonObject();
            if (Json.flag(city, "apply_sales_tax")) {
                result.add(Json.obj("id", ++n, "city_id", Json.integer(city, "city_id"), "city_name", Json.str(city, "city_name")));
            }
        }
        JsonObject answer = Json.ok(result.size() + " city(ies) apply sales tax");
        answer.add("result", result);
        return answer;
    }
}
