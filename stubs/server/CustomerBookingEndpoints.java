// Stand-in for the company's web service (not to be had): the customer's bookings — browsing the
// company's services, FAQs, branches and places, the quote kept as an estimate while the booking
// is put together step by step, confirming it (given to a field worker, who then sees it), the
// booking's details, rescheduling, cancelling, removing services, rating and complaints.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CustomerBookingEndpoints implements Endpoints {

    @Override
    public void register(Router router, final Store store) {
        router.on("customer/get-categories-list", r -> categories(store, r));
        router.on("customer/get-services-by-category-id", r -> servicesOfCategory(store, r));
        router.on("customer/get-service-details", r -> serviceDetails(store, r));
        router.on("get-faqs", r -> serviceFaqs(store, r));
        router.on("get-company-business-address-customer-guest", r -> businessAddresses(store, r));
        router.on("get-address-from-coordinate", r -> placeOf(store, r));
        router.on("customer/create-estimate-by-customer", r -> saveEstimate(store, r));
        router.on("customer/save-booking-data-by-customer", r -> saveStep(store, r));
        router.on("save-customer-forms", r -> withResult(saveForms(store, r)));
        router.on("confirm-booking-and-pay", r -> confirm(store, r));
        router.on("add-booking", r -> addBooking(store, r));
        router.on("get-customer-booking", r -> bookingDetails(store, r));
        router.on("change-booking-time", r -> changeTime(store, r));
        router.on("cancel-booking-by-customer", r -> cancel(store, r));
        router.on("delete-service", r -> deleteServices(store, r));
        router.on("get-customer-rate", r -> rating(store, r));
        router.on("save-customer-rate", r -> saveRating(store, r));
        router.on("add-complaint-by-customer", r -> addComplaint(store, r));
    }

    private static boolean ourCompany(Store store, Request r) {
        return r.integer("company_id", -1) == Json.integer(store.section("company"), "company_id");
    }

    private static JsonObject wrongCompany() {
        return Json.obj("authrezed", false, "type", "error", "msg", "This app is not set up for this company.");
    }

    // ---- the company's services

    /** Services a customer can book: not custom, offered by at least one field worker. */
    private static List<JsonObject> bookable(Store store) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.table("services")) {
            JsonObject s = e.getAsJsonObject();
            if (Json.flag(s, "is_custom")) {
                continue;
            }
            for (JsonElement l : store.table("contractor_services")) {
                JsonObject link = l.getAsJsonObject();
                if (Json.integer(link, "service_id") == Json.integer(s, "service_id") && !Json.flag(link, "is_disabled")) {
                    out.add(s);
                    break;
                }
            }
        }
        return out;
    }

    /** A service in a category's list (ServiceCategoryObject). */
    static JsonObject serviceItem(JsonObject s) {
        return Json.obj("service_id", Json.integer(s, "service_id"), "contractor_service_name", Json.str(s, "service_name"),
                "description", Json.str(s, "description"), "images", Json.array(s, "images"), "videos", new JsonArray(),
                "service_packages", Json.array(s, "service_packages"));
    }

    /** Each category that holds some of the services, with those services. */
    static void addByCategory(Store store, List<JsonObject> services, JsonArray categories) {
        for (JsonElement e : store.table("categories")) {
            JsonObject category = Json.publicCopy(e.getAsJsonObject());
            JsonArray inCategory = new JsonArray();
            for (JsonObject s : services) {
                if (Json.integer(s, "category_id") == Json.integer(category, "category_id")) {
                    inCategory.add(serviceItem(s));
                }
            }
            if (inCategory.size() > 0) {
                category.add("services", inCategory);
                categories.add(category);
            }
        }
    }

    /** The categories with the services a customer can book, and the company's booking settings. */
    private static JsonObject categories(Store store, Request r) {
        if (!ourCompany(store, r) && Customers.account(store, r) == null) {
            return wrongCompany();
        }
        List<JsonObject> services = bookable(store);
        JsonArray categories = new JsonArray();
        if (r.flag("return_all_service") && !services.isEmpty()) {
            // The app takes the first entry as "all services" (category 0) and names it itself.
            JsonArray all = new JsonArray();
            for (JsonObject s : services) {
                all.add(serviceItem(s));
            }
            categories.add(Json.obj("category_id", 0, "category_name", "", "description", "", "category_image_compressed", "", "services", all));
        }
        addByCategory(store, services, categories);
        JsonObject answer = BookingSyncEndpoints.envelope(store, r);
        JsonObject company = store.section("company");
        for (String key : new String[]{"show_property_type", "first_time_offer"}) {
            if (company.has(key)) {
                answer.add(key, company.get(key).deepCopy());
            }
        }
        answer.addProperty("msg", categories.size() + " categor(ies)");
        answer.add("categories", categories);
        return answer;
    }

    private static JsonObject servicesOfCategory(Store store, Request r) {
        if (!ourCompany(store, r) && Customers.account(store, r) == null) {
            return wrongCompany();
        }
        int categoryId = r.integer("category_id", 0);
        if (categoryId != 0 && store.find("categories", "category_id", categoryId) == null) {
            return Json.obj("type", "error", "msg", "There is no category " + r.get("category_id") + ".", "services", new JsonArray());
        }
        JsonArray services = new JsonArray();
        for (JsonObject s : bookable(store)) {
            if (categoryId == 0 || Json.integer(s, "category_id") == categoryId) {
                services.add(serviceItem(s));
            }
        }
        return Json.obj("authrezed", true, "type", "success", "msg", services.size() + " service(s)", "services", services);
    }

    /** The services named by service_id (one id or a JSON list) with their attributes, rates and tax rate. */
    private static JsonObject serviceDetails(Store store, Request r) {
        if (!ourCompany(store, r) && Customers.account(store, r) == null) {
            return wrongCompany();
        }
        JsonArray list = new JsonArray();
        for (int id : Customers.ids(r.get("service_id"))) {
            JsonObject service = store.find("services", "service_id", id);
            if (service == null || Json.flag(service, "is_custom")) {
                return Json.obj("authrezed", true, "type", "error", "msg", "There is no service " + id + ".");
            }
            JsonObject out = Json.publicCopy(service);
            // Each choice names the attributes it shows (none unless the seed says).
            for (JsonElement a : Json.array(out, "attributes")) {
                for (JsonElement v : Json.array(a.getAsJsonObject(), "attribute_values")) {
                    if (!v.getAsJsonObject().has("dependency")) {
                        v.getAsJsonObject().add("dependency", new JsonArray());
                    }
                }
            }
            JsonObject tax = store.find("tax_rates", "tax_rate_id", Json.integer(service, "tax_id"));
            if (tax != null) {
                // The app reads the rate as id, name and value.
                JsonObject rate = Json.publicCopy(tax);
                rate.addProperty("id", Json.integer(tax, "tax_rate_id"));
                rate.addProperty("value", Json.number(tax, "tax_rate_value"));
                out.add("tax_rate", rate);
            }
            out.addProperty("currency_symbol", Json.str(store.section("settings"), "currency_symbol"));
            list.add(out);
        }
        if (list.size() == 0) {
            return Json.obj("authrezed", true, "type", "error", "msg", "Please choose a service.");
        }
        return Json.obj("authrezed", true, "type", "success", "msg", list.size() + " service(s)", "service", list);
    }

    private static JsonObject serviceFaqs(Store store, Request r) {
        int serviceId = r.integer("service_id", 0);
        JsonArray faqs = new JsonArray();
        for (JsonElement e : store.table("service_faqs")) {
            JsonObject f = e.getAsJsonObject();
            if (Json.integer(f, "service_id") == serviceId) {
                faqs.add(Json.obj("question", Json.str(f, "question"), "answer", Json.str(f, "answer")));
            }
        }
        return Json.obj("type", "success", "faqs", faqs);
    }

    /** The company's branches, where the customer may come for a service (business_type). */
    private static JsonObject businessAddresses(Store store, Request r) {
        if (!ourCompany(store, r)) {
            return wrongCompany();
        }
        return Json.obj("authrezed", true, "type", "success", "business_type", Json.str(store.section("company"), "business_type"),
                "business_address", Json.obj("business_address", Json.publicCopy(store.table("business_addresses"))));
    }

    /**
     * The city of a point on the map: that of the nearest place the company knows (a city's centre,
     * its branches, customers' and saved addresses, bookings).
     */
    private static JsonObject placeOf(Store store, Request r) {
        double lat = Customers.number(r.get("lat"));
        double lon = Customers.number(r.get("lng", r.get("lon")));
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (String table : new String[]{"cities", "business_addresses", "customers", "customer_addresses", "bookings"}) {
            for (JsonElement e : store.table(table)) {
                JsonObject place = e.getAsJsonObject();
                double plat = Json.number(place, "lat");
                double plon = Json.number(place, "lon");
                if ((plat == 0 && plon == 0) || store.find("cities", "city_id", Json.integer(place, "city_id")) == null) {
                    continue;
                }
                double d = distanceKm(lat, lon, plat, plon);
                if (d < best) {
                    best = d;
                    nearest = place;
                }
            }
        }
        if (nearest == null) {
            return Json.obj("authrezed", true, "type", "error", "msg", "No city is known near this point.");
        }
        JsonObject city = store.find("cities", "city_id", Json.integer(nearest, "city_id"));
        return Json.obj("authrezed", true, "type", "success", "msg", Math.round(best * 10) / 10.0 + " km from a known address",
                "cities", Json.obj("city_id", Json.integer(city, "city_id"), "city_name", Json.str(city, "city_name"), "state", Json.str(city, "state")));
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- the quote (an estimate of the customer's) and the booking made of it

    /** The NewBookingResponse shape: type, message, success 1/0, the booking's id and number and the booking. */
    private static JsonObject bookingAnswer(Store store, JsonObject booking, String msg) {
        JsonArray one = new JsonArray();
        one.add(store.render(booking));
        return Json.obj("authrezed", true, "type", "success", "message", msg, "msg", msg, "success", 1,
                "result", Json.str(booking, "booking_num"), "booking_id", String.valueOf(Json.integer(booking, "original_booking_id")),
                "booking_number", Json.str(booking, "booking_num"), "customer_id", Json.integer(booking, "customer_id"),
                "bookings", Json.obj("booking", one));
    }

    private static JsonObject bookingError(String msg) {
        return Json.obj("authrezed", true, "type", "error", "message", msg, "msg", msg, "success", 0);
    }

    /** The service lines for what the app sent ([{service_id, quantity, unit_price, ...}]), or null with the reason. */
    private static JsonArray serviceLines(Store store, JsonArray sent, JsonObject worker, StringBuilder problem) {
        JsonArray lines = new JsonArray();
        for (JsonElement e : sent) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject s = e.getAsJsonObject();
            JsonObject service = store.find("services", "service_id", Json.integer(s, "service_id"));
            if (service == null || Json.flag(service, "is_custom")) {
                problem.append("There is no service ").append(Json.str(s, "service_id")).append(".");
                return null;
            }
            lines.add(Customers.serviceLine(store, service, s, worker));
        }
        if (lines.size() == 0) {
            problem.append("Please choose at least one service.");
            return null;
        }
        return lines;
    }

    /** Sets the booking's services, its description and length from them. */
    private static void setServices(JsonObject booking, JsonArray lines) {
        booking.add("services", lines);
        StringBuilder description = new StringBuilder();
        double hours = 0;
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            if (description.indexOf(Json.str(line, "service_name")) < 0) {
                description.append(description.length() > 0 ? ", " : "").append(Json.str(line, "service_name"));
            }
            hours += Json.number(line, "service_time");
        }
        booking.addProperty("description", description.toString());
        booking.addProperty("booking_hours", Customers.round2(hours));
    }

    private static void setAddress(Store store, JsonObject booking, String unit, String number, String street, String suburb,
                                   String state, String postcode, int cityId, String lat, String lon) {
        booking.addProperty("unit_lot_number", Customers.text(unit));
        booking.addProperty("street_number", Customers.text(number));
        booking.addProperty("street_address", Customers.text(street));
        booking.addProperty("suburb", Customers.text(suburb));
        booking.addProperty("state", Customers.text(state));
        booking.addProperty("postcode", Customers.text(postcode));
        if (cityId > 0) {
            booking.addProperty("city_id", cityId);
        }
        if (lat != null && Customers.number(lat) != 0) {
            booking.addProperty("lat", lat);
            booking.addProperty("lon", lon);
        }
        booking.addProperty("booking_address", Customers.addressLine(booking));
        JsonObject customer = Customers.record(store, Json.integer(booking, "customer_id"));
        if (customer != null && Customers.number(Json.str(booking, "lat")) != 0) {
            booking.addProperty("booking_distance", Customers.round2(distanceKm(Json.number(customer, "lat"), Json.number(customer, "lon"),
                    Json.number(booking, "lat"), Json.number(booking, "lon"))));
        }
    }

    /** The address list the booking steps send ([{street_address, ..., property_type_id}]): the first is where the job is. */
    private static void setAddresses(Store store, JsonObject booking, JsonArray addresses) {
        if (addresses.size() == 0 || !addresses.get(0).isJsonObject()) {
            return;
        }
        JsonObject a = addresses.get(0).getAsJsonObject();
        setAddress(store, booking, Json.str(a, "unit_lot_number"), Json.str(a, "street_number"), Json.str(a, "street_address"),
                Json.str(a, "suburb"), Json.str(a, "state"), Json.str(a, "postcode"), Json.integer(a, "city_id"), Json.str(a, "lat"), Json.str(a, "lon"));
        JsonObject type = store.find("property_types", "id", Json.integer(a, "property_type_id"));
        if (type != null) {
            booking.addProperty("property_type", Json.str(type, "property_type"));
        }
        JsonArray kept = new JsonArray();
        for (JsonElement e : addresses) {
            if (e.isJsonObject()) {
                JsonObject copy = e.getAsJsonObject().deepCopy();
                copy.addProperty("booking_address_id", store.newId("booking_addresses", "booking_address_id"));
                copy.addProperty("booking_address", Customers.addressLine(copy));
                kept.add(copy);
            }
        }
        booking.add("booking_address_array", kept);
    }

    /** A new quote of the customer's: an estimate no field worker sees until it is confirmed. */
    private static JsonObject newDraft(Store store, JsonObject customer) {
        int id = store.newId("bookings", "original_booking_id");
        LocalDate tomorrow = LocalDate.now(store.zone()).plusDays(1);
        long start = tomorrow.atTime(9, 0).atZone(store.zone()).toEpochSecond();
        JsonObject company = store.section("company");
        JsonObject booking = Json.obj("original_booking_id", id, "booking_num", "E-" + id, "customer_id", Json.integer(customer, "customer_id"),
                "contractor_id", 0, "booking_start", store.dateTime(start), "booking_end", store.dateTime(start + 3600),
                "timezone", Json.str(customer, "timezone") == null ? store.zone().getId() : Json.str(customer, "timezone"),
                "is_all_day_event", false, "status", "Quoted", "accept_status", "unknown", "convert_status", "estimate",
                "job_request", false, "visit_confirmed", false, "user_message", "", "qoute", 0, "sub_total", 0, "gst", 0,
                "total_discount", 0, "paid_amount", 0, "refund", 0, "call_out_fee", Json.number(company, "call_out_fee"),
                "cancellation_fee", Json.number(company, "cancellation_fee"), "booking_hours", 1, "booking_distance", 0,
                "created", store.now(), "is_visited", 0, "is_editable", true, "free_parking", 0, "scheduled_visit_job_status", 0,
                "business_type", Json.str(company, "business_type"), "has_photos", false, "has_discussion", false,
                "estimate", Json.obj("original_estimate_id", id, "estimate_number", "EST-" + id, "estimate_type", "booking"),
                "merged_multiple_days", new JsonArray(), "_draft", true);
        setAddress(store, booking, Json.str(customer, "unit_lot_number"), Json.str(customer, "street_number"), Json.str(customer, "street_address"),
                Json.str(customer, "suburb"), Json.str(customer, "state"), Json.str(customer, "postcode"), Json.integer(customer, "city_id"),
                Json.str(customer, "lat"), Json.str(customer, "lon"));
        store.table("bookings").add(booking);
        return booking;
    }

    /** Makes the booking's length follow its services: it ends that many hours after it starts. */
    private static void fitEnd(Store store, JsonObject booking) {
        long start = store.epoch(Json.str(booking, "booking_start"));
        double hours = Math.max(0.5, Json.number(booking, "booking_hours"));
        if (start > 0) {
            booking.addProperty("booking_end", store.dateTime(start + Math.round(hours * 3600)));
        }
    }

    /**
     * Saves the quote the customer put together (booking_object: services with their attributes
     * and prices, where, the customer's properties), as a new estimate or into the one named by
     * booking_id. A guest gets a customer record and an access token with it.
     */
    private static JsonObject saveEstimate(Store store, Request r) {
        JsonObject sent = Customers.object(r.get("booking_object"));
        if (sent == null) {
            return bookingError("The quote sent could not be read.");
        }
        Store.Account account = Customers.account(store, r);
        if (r.has("access_token") && account == null) {
            return Json.obj("authrezed", false, "type", "error", "message", "You are not authorized, please log in again.", "success", 0);
        }
        String token = null;
        JsonObject customer;
        if (account != null) {
            customer = account.record;
        } else {
            customer = CustomerAccountEndpoints.newCustomer(store, "", "", "", "", true);
            token = store.issueToken(Customers.accountOf(customer));
        }
        StringBuilder problem = new StringBuilder();
        JsonArray lines = serviceLines(store, Json.array(sent, "services"), null, problem);
        if (lines == null) {
            return bookingError(problem.toString());
        }
        JsonObject booking;
        int bookingId = Json.integer(sent, "booking_id");
        if (bookingId > 0) {
            booking = Customers.booking(store, Customers.accountOf(customer), bookingId);
            if (booking == null || !Json.flag(booking, "_draft")) {
                return bookingError("There is no quote " + bookingId + " to change.");
            }
        } else {
            booking = newDraft(store, customer);
        }
        setServices(booking, lines);
        fitEnd(store, booking);
        if (sent.has("street_name") || sent.has("suburb")) {
            setAddress(store, booking, Json.str(sent, "customer_unitLotNumber"), Json.str(sent, "street_number"), Json.str(sent, "street_name"),
                    Json.str(sent, "suburb"), Json.str(sent, "state"), Json.str(sent, "customer-postcode"), Json.integer(sent, "city_id"),
                    Json.str(sent, "lat"), Json.str(sent, "lon"));
        }
        if (sent.has("address_details")) {
            booking.addProperty("address_details", Json.str(sent, "address_details"));
        }
        JsonArray properties = new JsonArray();
        for (JsonElement e : Json.array(sent, "customer_property_ids")) {
            JsonObject p = store.find("customer_properties", "customer_property_id", e.getAsInt());
            if (p != null && Json.integer(p, "customer_id") == Json.integer(customer, "customer_id")) {
                properties.add(Json.publicCopy(p));
            }
        }
        if (sent.has("customer_property_ids")) {
            booking.add("selected_properties", properties);
        }
        Customers.recalc(store, booking);
        JsonObject answer = bookingAnswer(store, booking, "Your quote " + Json.str(booking, "booking_num") + " was saved.");
        if (token != null) {
            answer.addProperty("access_token", token);
        }
        return answer;
    }

    /** The customer's quote (not yet confirmed) named by booking_id; the steps of the booking form send no token. */
    private static JsonObject draft(Store store, Request r) {
        JsonObject booking = store.find("bookings", "original_booking_id", r.integer("booking_id", 0));
        return booking != null && Json.flag(booking, "_draft") ? booking : null;
    }

    /**
     * One step of the booking form saved into the quote: opcode 1 the times, 4 the instructions
     * (free parking, notes, photos), 6 the addresses.
     */
    private static JsonObject saveStep(Store store, Request r) {
        JsonObject booking = draft(store, r);
        if (booking == null) {
            return bookingError("There is no quote " + r.get("booking_id") + " to save to.");
        }
        switch (r.get("opcode", "")) {
            case "1": {
                long start = store.epoch(r.get("booking_start"));
                long end = store.epoch(r.get("booking_end"));
                if (start <= 0 || end <= start) {
                    return bookingError("Please choose a start before the end.");
                }
                if (start < store.now()) {
                    return bookingError("Please choose a time that is still to come.");
                }
                booking.addProperty("booking_start", store.dateTime(start));
                booking.addProperty("booking_end", store.dateTime(end));
                booking.addProperty("booking_hours", Customers.round2((end - start) / 3600.0));
                booking.addProperty("is_free", "true".equalsIgnoreCase(r.get("is_free")));
                break;
            }
            case "4":
                booking.addProperty("free_parking", "yes".equalsIgnoreCase(r.get("free_parking")) ? 1 : 0);
                booking.addProperty("user_message", r.get("notes", ""));
                if (r.has("booking_images")) {
                    addImages(store, booking, Customers.array(r.get("booking_images")));
                }
                break;
            case "6":
                setAddresses(store, booking, Customers.array(r.get("booking_address_array")));
                break;
            default:
                return bookingError("Unknown step " + r.get("opcode") + ".");
        }
        store.touch(booking);
        return bookingAnswer(store, booking, "Saved.");
    }

    /** Photos the customer added ([{image_id, service_id}] of upload-image-new-booking, or storage keys) kept with the booking. */
    private static void addImages(Store store, JsonObject booking, JsonArray images) {
        int id = Json.integer(booking, "original_booking_id");
        for (JsonElement e : images) {
            String key = null;
            String tag = "";
            String service = "";
            if (e.isJsonObject()) {
                JsonObject image = store.find("new_booking_images", "image_id", Json.integer(e.getAsJsonObject(), "image_id"));
                if (image != null) {
                    key = Json.str(image, "key");
                    tag = Customers.text(Json.str(image, "image_label"));
                    service = Customers.text(Json.str(image, "service_id"));
                }
            } else if (e.isJsonPrimitive()) {
                key = e.getAsString();
            }
            if (key == null) {
                continue;
            }
            boolean known = false;
            for (JsonElement i : store.table("images")) {
                known |= Json.integer(i.getAsJsonObject(), "booking_id") == id && key.equals(Json.str(i.getAsJsonObject(), "key"));
            }
            if (!known) {
                JsonObject customer = Customers.record(store, Json.integer(booking, "customer_id"));
                store.insert("images", "image_id", Json.obj("booking_id", id, "key", key, "tag", tag, "service", service, "comment", "",
                        "created_by", Customers.name(customer), "created_by_role", Store.CUSTOMER, "created_date", store.now(), "customer", true));
                booking.addProperty("has_photos", true);
            }
        }
    }

    /** The customer's answers to the company's forms (answers: [{question_id, answer, ...}]) kept with the booking. */
    private static JsonObject saveForms(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Customers.booking(store, account, r.integer("item_id", 0));
        if (booking == null) {
            return Json.error("There is no booking " + r.get("item_id") + " for you.");
        }
        JsonArray answers = Customers.array(r.get("answers"));
        store.table("customer_form_answers").add(Json.obj("booking_id", Json.integer(booking, "original_booking_id"),
                "customer_id", account.id(), "answers", answers, "created", store.now()));
        booking.add("customer_form_answers", answers.deepCopy());
        store.touch(booking);
        return Json.ok(answers.size() + " answer(s) saved.");
    }

    /** Applies a referral code to the booking: checked, its discount taken off, the code used up. */
    private static String applyReferral(Store store, JsonObject booking, String code) {
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        int customerId = Json.integer(booking, "customer_id");
        String problem = CustomerAccountEndpoints.referralProblem(store, code, customerId);
        if (problem != null) {
            return problem;
        }
        double discount = CustomerAccountEndpoints.referralDiscount(store, Json.number(booking, "sub_total"));
        booking.addProperty("referral_code", code.trim());
        booking.addProperty("referral_code_discount", discount);
        booking.addProperty("total_discount", Customers.round2(Json.number(booking, "total_discount") + discount));
        JsonObject customer = Customers.record(store, customerId);
        if (customer != null) {
            customer.addProperty("_referral_used", code.trim());
        }
        return null;
    }

    /**
     * Makes the quote a booking: numbered as a booking, at its time (or to be scheduled later),
     * given to a field worker who does its services, with a series of repeats (repeated_dates);
     * the card chosen is kept for it and, when the company takes payment up front, charged.
     */
    private static JsonObject confirm(Store store, Request r) {
        JsonObject booking = draft(store, r);
        if (booking == null) {
            return bookingError("There is no quote " + r.get("booking_id") + " to confirm.");
        }
        JsonObject customer = Customers.record(store, Json.integer(booking, "customer_id"));
        if (customer == null) {
            return bookingError("The quote has no customer.");
        }
        boolean later = "to_schedule".equalsIgnoreCase(r.get("status"));
        long start = store.epoch(Json.str(booking, "booking_start"));
        long end = store.epoch(Json.str(booking, "booking_end"));
        if (!later && start < store.now()) {
            return bookingError("The booking time has passed. Please choose another time.");
        }
        JsonObject method = null;
        // No card chosen (0): the default card, as the overview shows it.
        int cardId = r.integer("customer_card_token_id", 0) > 0 ? r.integer("customer_card_token_id", 0)
                : CustomerMoneyEndpoints.defaultId(store, customer, r.integer("business_profile_id", 0));
        if (cardId > 0) {
            method = store.find("customer_payment_methods", "id", cardId);
            if (method == null || Json.integer(method, "customer_id") != Json.integer(customer, "customer_id") || Json.flag(method, "is_deleted")) {
                return bookingError("Please choose one of your payment methods.");
            }
        }
        String problem = applyReferral(store, booking, r.get("promo_code"));
        if (problem != null) {
            return bookingError(problem);
        }
        if (r.integer("business_profile_id", 0) > 0) {
            booking.addProperty("business_profile_id", r.integer("business_profile_id", 0));
        }
        Customers.recalc(store, booking);
        boolean upfront = Json.flag(store.section("settings"), "take_payment_upfront") && method != null && Customers.total(booking) > 0;
        if (upfront && !Customers.charge(store, method, Customers.total(booking))) {
            return bookingError("The card payment was declined by the payment gateway. Please use another payment method.");
        }
        int id = Json.integer(booking, "original_booking_id");
        booking.remove("_draft");
        booking.addProperty("booking_num", "B-" + id);
        booking.addProperty("convert_status", "booking");
        booking.addProperty("status", later ? "To Schedule" : "To Do");
        booking.addProperty("created", store.now());
        if (method != null) {
            booking.addProperty("payment_method_id", Json.integer(method, "id"));
        }
        List<Integer> serviceIds = new ArrayList<>();
        for (JsonElement e : Json.array(booking, "services")) {
            serviceIds.add(Json.integer(e.getAsJsonObject(), "service_id"));
        }
        JsonObject worker = Customers.fieldworkerFor(store, serviceIds, start, end);
        if (!later) {
            Customers.baseVisit(store, booking);
        }
        Customers.assign(store, booking, worker);
        if (upfront) {
            pay(store, booking, method, Customers.total(booking), 0, "Paid in the app when booking");
        }
        for (String date : Customers.strings(r.get("repeated_dates"))) {
            long s = store.epoch(date);
            if (s > start && !later) {
                repeat(store, booking, s, s + (end - start), worker);
            }
        }
        Customers.recalc(store, booking);
        Customers.notify(store, Json.integer(customer, "customer_id"), Store.CUSTOMER, booking, "booking", "Booking confirmed",
                Json.str(booking, "booking_num") + (later ? " will be scheduled with you." : " is booked for " + Json.str(booking, "booking_start") + "."));
        Customers.notifyOffice(store, booking, "booking", "New booking from a customer", Json.str(booking, "booking_num") + ": " + Json.str(booking, "description"));
        return bookingAnswer(store, booking, "Thank you! Your booking " + Json.str(booking, "booking_num") + " is confirmed.");
    }

    /** A repeat of the booking (same services and place) at another time, in its series (parent_id). */
    private static JsonObject repeat(Store store, JsonObject parent, long start, long end, JsonObject worker) {
        JsonObject child = parent.deepCopy();
        int id = store.newId("bookings", "original_booking_id");
        child.addProperty("original_booking_id", id);
        child.addProperty("booking_num", "B-" + id);
        child.addProperty("parent_id", Json.integer(parent, "original_booking_id"));
        child.addProperty("booking_start", store.dateTime(start));
        child.addProperty("booking_end", store.dateTime(end));
        child.remove("invoice");
        child.remove("estimate");
        child.remove("complaints");
        child.addProperty("paid_amount", 0);
        for (JsonElement e : Json.array(child, "services")) {
            e.getAsJsonObject().addProperty("original_contractor_service_booking_id", Customers.newServiceLineId(store));
        }
        child.add("merged_multiple_days", new JsonArray());
        store.table("bookings").add(child);
        Customers.baseVisit(store, child);
        Customers.assign(store, child, worker);
        Customers.recalc(store, child);
        return child;
    }

    /** Records a card payment on the booking's invoice (made now if it has none). */
    static JsonObject pay(Store store, JsonObject booking, JsonObject method, double amount, double tip, String description) {
        JsonObject invoice = Customers.invoice(store, booking);
        JsonArray payments = Json.array(invoice, "payments");
        invoice.add("payments", payments);
        JsonObject payment = Json.obj("payment_id", Customers.newInvoiceItemId(store, "payments", "payment_id"),
                "booking_id", Json.integer(booking, "original_booking_id"), "amount", Customers.round2(amount), "tip_amount", Customers.round2(tip),
                "payment_type_id", 2, "payment_type", "Credit card", "received_date", store.now(),
                "reference", "ch_" + Long.toHexString(Double.doubleToLongBits(Math.random())), "description", description,
                "is_approved", true, "is_deleted", false, "payment_method_id", Json.integer(method, "id"),
                "masked_card", Json.str(method, "masked_card"), "card_type", Json.str(method, "card_type"), "card_title", Json.str(method, "card_title"));
        payments.add(payment);
        Customers.recalc(store, booking);
        return payment;
    }

    /**
     * The booking as the customer built it (booking_object; times in seconds) made at once — or
     * with mode update the customer's booking changed — and given to a field worker.
     */
    private static JsonObject addBooking(Store store, Request r) {
        JsonObject sent = Customers.object(r.get("booking_object"));
        if (sent == null) {
            return bookingError("The booking sent could not be read.");
        }
        long start = (long) Customers.number(Json.str(sent, "booking_start"));
        long end = (long) Customers.number(Json.str(sent, "booking_end"));
        if (start <= 0 || end <= start) {
            return bookingError("Please choose a start before the end.");
        }
        boolean update = "update".equalsIgnoreCase(r.get("mode"));
        if (update) {
            return updateBooking(store, r, sent, start, end);
        }
        if (start < store.now()) {
            return bookingError("Please choose a time that is still to come.");
        }
        JsonObject customer = Customers.record(store, Json.integer(sent, "customer_id"));
        if (customer == null) {
            String email = Customers.text(Json.str(sent, "email1"));
            if (!Customers.validEmail(email)) {
                return bookingError("Please enter a valid email address.");
            }
            if (Customers.text(Json.str(sent, "first_name")).isEmpty()) {
                return bookingError("Please enter your first name.");
            }
            customer = CustomerAccountEndpoints.byEmail(store, email);
            if (customer == null) {
                customer = CustomerAccountEndpoints.newCustomer(store, Json.str(sent, "first_name"), Json.str(sent, "last_name"), email,
                        Json.str(sent, "mobile1"), true);
                customer.addProperty("title1", Customers.text(Json.str(sent, "title")));
                customer.addProperty("phone1updated", Customers.text(Json.str(sent, "phone1")));
                if (!Customers.text(Json.str(sent, "customer_business_name")).isEmpty()) {
                    customer.addProperty("business_name", Json.str(sent, "customer_business_name"));
                    customer.addProperty("customer_type", "Business");
                    customer.addProperty("customer_type_id", 2);
                }
                customer.addProperty("unit_lot_number", Customers.text(Json.str(sent, "customer_unit_lot_number")));
                customer.addProperty("street_number", Customers.text(Json.str(sent, "customer_street_number")));
                customer.addProperty("street_address", Customers.text(Json.str(sent, "customer_street_address")));
                customer.addProperty("suburb", Customers.text(Json.str(sent, "customer_suburb")));
                customer.addProperty("postcode", Customers.text(Json.str(sent, "customer_postcode")));
                customer.addProperty("state", Customers.text(Json.str(sent, "state")));
                customer.addProperty("city_id", Json.integer(sent, "city_id"));
                customer.addProperty("lat", Json.str(sent, "lat"));
                customer.addProperty("lon", Json.str(sent, "lon"));
                customer.addProperty("address", Customers.addressLine(customer));
            }
        }
        StringBuilder problem = new StringBuilder();
        JsonArray lines = serviceLines(store, Json.array(sent, "services"), null, problem);
        if (lines == null) {
            return bookingError(problem.toString());
        }
        JsonObject booking = newDraft(store, customer);
        booking.remove("estimate");
        booking.remove("_draft");
        int id = Json.integer(booking, "original_booking_id");
        booking.addProperty("booking_num", "B-" + id);
        booking.addProperty("convert_status", "booking");
        booking.addProperty("status", "To Do");
        setServices(booking, lines);
        booking.addProperty("booking_start", store.dateTime(start));
        booking.addProperty("booking_end", store.dateTime(end));
        booking.addProperty("booking_hours", Customers.round2((end - start) / 3600.0));
        applyBookingObject(store, booking, sent);
        if (r.has("booking_address_array")) {
            setAddresses(store, booking, Customers.array(r.get("booking_address_array")));
        }
        Customers.recalc(store, booking);
        String referral = applyReferral(store, booking, Json.str(sent, "promo_code"));
        if (referral != null) {
            store.remove("bookings", booking);
            return bookingError(referral);
        }
        addImages(store, booking, Customers.array(r.get("booking_images")));
        List<Integer> serviceIds = new ArrayList<>();
        for (JsonElement e : lines) {
            serviceIds.add(Json.integer(e.getAsJsonObject(), "service_id"));
        }
        Customers.baseVisit(store, booking);
        Customers.assign(store, booking, Customers.fieldworkerFor(store, serviceIds, start, end));
        Customers.recalc(store, booking);
        Customers.notify(store, Json.integer(customer, "customer_id"), Store.CUSTOMER, booking, "booking", "Booking confirmed",
                Json.str(booking, "booking_num") + " is booked for " + Json.str(booking, "booking_start") + ".");
        Customers.notifyOffice(store, booking, "booking", "New booking from a customer", Json.str(booking, "booking_num") + ": " + Json.str(booking, "description"));
        return bookingAnswer(store, booking, "Thank you! Your booking " + Json.str(booking, "booking_num") + " is confirmed.");
    }

    /** The parts of booking_object that describe the job: where, what kind of place, notes, parking, profile. */
    private static void applyBookingObject(Store store, JsonObject booking, JsonObject sent) {
        if (sent.has("booking_street_address") || sent.has("booking_suburb")) {
            setAddress(store, booking, Json.str(sent, "booking_unit_lot_number"), Json.str(sent, "booking_street_number"),
                    Json.str(sent, "booking_street_address"), Json.str(sent, "booking_suburb"), Json.str(sent, "state"),
                    Json.str(sent, "booking_postcode"), Json.integer(sent, "city_id"), Json.str(sent, "lat"), Json.str(sent, "lon"));
        }
        JsonObject type = store.find("property_types", "id", Json.integer(sent, "property_type_id"));
        if (type != null) {
            booking.addProperty("property_type", Json.str(type, "property_type"));
        }
        if (sent.has("description")) {
            booking.addProperty("user_message", Customers.text(Json.str(sent, "description")));
        }
        if (sent.has("free_parking")) {
            booking.addProperty("free_parking", Json.integer(sent, "free_parking"));
        }
        if (Json.integer(sent, "business_profile_id") > 0) {
            booking.addProperty("business_profile_id", Json.integer(sent, "business_profile_id"));
        }
    }

    /** The customer changes their booking: services, time (of the visit multipleDay_id or the booking), place, notes. */
    private static JsonObject updateBooking(Store store, Request r, JsonObject sent, long start, long end) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.obj("authrezed", false, "type", "error", "message", "You are not authorized, please log in again.", "success", 0);
        }
        JsonObject booking = Customers.booking(store, account, Json.integer(sent, "booking_id"));
        if (booking == null || Customers.isEstimate(booking)) {
            return bookingError("There is no booking " + Json.str(sent, "booking_id") + " for you.");
        }
        if (Customers.isClosed(booking) || "in-progress".equals(BookingSyncEndpoints.slug(Json.str(booking, "status")))) {
            return bookingError("Booking " + Json.str(booking, "booking_num") + " can no longer be changed.");
        }
        JsonObject worker = store.find("users", "user_id", Json.integer(booking, "contractor_id"));
        if (r.flag("booking_services_changes_flag")) {
            StringBuilder problem = new StringBuilder();
            JsonArray lines = serviceLines(store, Json.array(sent, "services"), worker, problem);
            if (lines == null) {
                return bookingError(problem.toString());
            }
            setServices(booking, lines);
        }
        int visitId = Json.integer(sent, "multipleDay_id");
        JsonObject visit = null;
        for (JsonElement e : Json.array(booking, "merged_multiple_days")) {
            JsonObject v = e.getAsJsonObject();
            if (visitId > 0 ? Json.integer(v, "multipleDay_id") == visitId : Json.flag(v, "is_base")) {
                visit = v;
            }
        }
        if (visit == null || Json.flag(visit, "is_base")) {
            booking.addProperty("booking_start", store.dateTime(start));
            booking.addProperty("booking_end", store.dateTime(end));
            Customers.baseVisit(store, booking);
        } else {
            visit.addProperty("booking_start", store.dateTime(start));
            visit.addProperty("booking_end", store.dateTime(end));
        }
        applyBookingObject(store, booking, sent);
        setAddresses(store, booking, Customers.array(r.get("booking_address_array")));
        addImages(store, booking, Customers.array(r.get("booking_images")));
        Customers.recalc(store, booking);
        if (Json.integer(booking, "contractor_id") > 0) {
            Customers.notify(store, Json.integer(booking, "contractor_id"), Store.FIELDWORKER, booking, "booking", "Booking changed",
                    Json.str(booking, "booking_num") + " was changed by the customer.");
        }
        return bookingAnswer(store, booking, "Your booking " + Json.str(booking, "booking_num") + " was changed.");
    }

    // ---- after booking

    /** The CustomerGetBookingDetailsResponse shape (authrezed 1/0 as a number). */
    private static JsonObject details(Store store, JsonObject booking, String msg) {
        return Json.obj("authrezed", 1, "type", "success", "msg", msg, "result", Customers.list(store, booking));
    }

    private static JsonObject detailsRefused(String msg, boolean signedIn) {
        return Json.obj("authrezed", signedIn ? 1 : 0, "type", "error", "msg", msg);
    }

    private static JsonObject bookingDetails(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return detailsRefused("You are not authorized, please log in again.", false);
        }
        JsonObject booking = Customers.booking(store, account, r.integer("booking_id", 0));
        if (booking == null) {
            return detailsRefused("There is no booking " + r.get("booking_id") + " for you.", true);
        }
        return withAvatars(store, r, details(store, booking, "Booking " + Json.str(booking, "booking_num")));
    }

    /** Each service line's contractor_avatar: the worker's picture under the site's user_pic folder (the bare folder when none). */
    private static JsonObject withAvatars(Store store, Request r, JsonObject answer) {
        String folder = r.baseUrl().substring("http://".length()) + "/uploads/user_pic/thumb_medium/";
        for (JsonElement b : Json.array(answer.getAsJsonObject("result"), "result")) {
            for (JsonElement e : Json.array(b.getAsJsonObject(), "services")) {
                JsonObject line = e.getAsJsonObject();
                JsonObject worker = store.find("users", "user_id", Json.integer(line, "contractor_id"));
                line.addProperty("contractor_avatar", folder + (worker == null ? "" : Customers.text(Json.str(worker, "avatar"))));
            }
        }
        return answer;
    }

    /** The MsgProfileResponse shape, with the booking under result. */
    private static JsonObject profileAnswer(Store store, String type, String msg, JsonObject booking) {
        JsonObject answer = Json.obj("authrezed", true, "type", type, "msg", msg);
        if (booking != null) {
            answer.add("result", Customers.list(store, booking));
        }
        return answer;
    }

    /** Moves the booking (or, with multipleDay_id, one of its visits) to another time still to come. */
    private static JsonObject changeTime(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Customers.booking(store, account, r.integer("booking_id", 0));
        if (booking == null) {
            return Json.error("There is no booking " + r.get("booking_id") + " for you.");
        }
        if (Customers.isClosed(booking) || "in-progress".equals(BookingSyncEndpoints.slug(Json.str(booking, "status")))) {
            return Json.error("Booking " + Json.str(booking, "booking_num") + " can no longer be moved.");
        }
        long start = store.epoch(r.get("booking_start"));
        long end = store.epoch(r.get("booking_end"));
        if (start <= 0 || end <= start) {
            return Json.error("Please choose a start before the end.");
        }
        if (start < store.now()) {
            return Json.error("Please choose a time that is still to come.");
        }
        JsonObject visit = null;
        if (r.has("multipleDay_id")) {
            for (JsonElement e : Json.array(booking, "merged_multiple_days")) {
                if (Json.integer(e.getAsJsonObject(), "multipleDay_id") == r.integer("multipleDay_id", 0)) {
                    visit = e.getAsJsonObject();
                }
            }
            if (visit == null) {
                return Json.error("There is no visit " + r.get("multipleDay_id") + " in this booking.");
            }
            visit.addProperty("booking_start", store.dateTime(start));
            visit.addProperty("booking_end", store.dateTime(end));
            visit.addProperty("visit_confirmed", false);
        } else {
            booking.addProperty("booking_start", store.dateTime(start));
            booking.addProperty("booking_end", store.dateTime(end));
            booking.addProperty("booking_hours", Customers.round2((end - start) / 3600.0));
            booking.addProperty("visit_confirmed", false);
            if (!Json.array(booking, "merged_multiple_days").isEmpty()) {
                Customers.baseVisit(store, booking);
                for (JsonElement e : Json.array(booking, "merged_multiple_days")) {
                    if (Json.flag(e.getAsJsonObject(), "is_base")) {
                        e.getAsJsonObject().addProperty("visit_confirmed", false);
                    }
                }
            }
        }
        store.touch(booking);
        if (Json.integer(booking, "contractor_id") > 0) {
            Customers.notify(store, Json.integer(booking, "contractor_id"), Store.FIELDWORKER, booking, "booking", "Booking moved",
                    Json.str(booking, "booking_num") + " was moved by the customer to " + store.dateTime(start) + ".");
        }
        return profileAnswer(store, "success", "Your booking was moved to " + store.dateTime(start) + ".", booking);
    }

    /**
     * Cancels the booking with the customer's reason (why); within the company's notice period
     * the cancellation fee is charged.
     */
    private static JsonObject cancel(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Customers.booking(store, account, r.integer("booking_id", 0));
        if (booking == null) {
            return Json.error("There is no booking " + r.get("booking_id") + " for you.");
        }
        if (Customers.isClosed(booking) || "in-progress".equals(BookingSyncEndpoints.slug(Json.str(booking, "status")))) {
            return Json.error("Booking " + Json.str(booking, "booking_num") + " can no longer be cancelled.");
        }
        if (r.get("why", "").trim().isEmpty()) {
            return Json.error("Please tell us why you are cancelling.");
        }
        JsonObject settings = store.section("settings");
        long start = store.epoch(Json.str(booking, "booking_start"));
        double noticeHours = Customers.number(Json.str(settings, "min_time_required_for_cancelation"));
        boolean late = Json.flag(settings, "allow_minimum_time_required_before_cancelation") && start > 0
                && start - store.now() < noticeHours * 3600 && !Customers.isEstimate(booking);
        booking.addProperty("status", "Cancelled");
        booking.addProperty("why", r.get("why").trim());
        booking.addProperty("cancelled_by", Store.CUSTOMER);
        String msg = "Booking " + Json.str(booking, "booking_num") + " was cancelled.";
        if (late) {
            double fee = Json.number(booking, "cancellation_fee");
            booking.addProperty("_cancellation_fee_charged", fee);
            Customers.invoice(store, booking);
            msg += " As it was less than " + (long) noticeHours + " hours before the start, the cancellation fee of "
                    + Customers.money(store, fee) + " applies.";
        }
        Customers.recalc(store, booking);
        if (Json.integer(booking, "contractor_id") > 0) {
            Customers.notify(store, Json.integer(booking, "contractor_id"), Store.FIELDWORKER, booking, "booking", "Booking cancelled",
                    Json.str(booking, "booking_num") + " was cancelled by the customer: " + r.get("why").trim());
        }
        Customers.notifyOffice(store, booking, "booking", "Booking cancelled by the customer", Json.str(booking, "booking_num") + ": " + r.get("why").trim());
        return Json.obj("authrezed", true, "type", "success", "msg", msg);
    }

    /** Removes services ([{service_id, clone}]) from the booking; at least one stays. */
    private static JsonObject deleteServices(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return detailsRefused("You are not authorized, please log in again.", false);
        }
        JsonObject booking = Customers.booking(store, account, r.integer("booking_id", 0));
        if (booking == null) {
            return detailsRefused("There is no booking " + r.get("booking_id") + " for you.", true);
        }
        if (Customers.isClosed(booking) || Json.object(booking, "invoice") != null) {
            return detailsRefused("The services of booking " + Json.str(booking, "booking_num") + " can no longer be changed.", true);
        }
        JsonArray lines = Json.array(booking, "services");
        JsonArray kept = new JsonArray();
        int removed = 0;
        for (JsonElement e : lines) {
            JsonObject line = e.getAsJsonObject();
            boolean drop = false;
            for (JsonElement s : Customers.array(r.get("services"))) {
                JsonObject pick = s.isJsonObject() ? s.getAsJsonObject() : Json.obj("service_id", s.getAsInt(), "clone", 0);
                drop |= Json.integer(pick, "service_id") == Json.integer(line, "service_id") && Json.integer(pick, "clone") == Json.integer(line, "clone");
            }
            if (drop) {
                removed++;
            } else {
                kept.add(line);
            }
        }
        if (removed == 0) {
            return detailsRefused("Please choose the services to remove.", true);
        }
        if (kept.size() == 0) {
            return detailsRefused("A booking needs at least one service; cancel the booking instead.", true);
        }
        setServices(booking, kept);
        Customers.recalc(store, booking);
        if (Json.integer(booking, "contractor_id") > 0) {
            Customers.notify(store, Json.integer(booking, "contractor_id"), Store.FIELDWORKER, booking, "booking", "Services removed",
                    Json.str(booking, "booking_num") + ": the customer removed " + removed + " service(s).");
        }
        return details(store, booking, removed + " service(s) removed.");
    }

    /** The field workers who worked on the booking (its own and its services'), by id. */
    private static Map<Integer, JsonObject> workersOf(Store store, JsonObject booking) {
        Map<Integer, JsonObject> out = new LinkedHashMap<>();
        List<Integer> ids = new ArrayList<>();
        ids.add(Json.integer(booking, "contractor_id"));
        for (JsonElement e : Json.array(booking, "services")) {
            ids.add(Json.integer(e.getAsJsonObject(), "contractor_id"));
        }
        for (int id : ids) {
            JsonObject user = store.find("users", "user_id", id);
            if (user != null) {
                out.put(id, user);
            }
        }
        return out;
    }

    private static JsonObject ratingOf(Store store, int bookingId, int contractorId) {
        for (JsonElement e : store.table("ratings")) {
            JsonObject rate = e.getAsJsonObject();
            if (Json.integer(rate, "booking_id") == bookingId && Json.integer(rate, "contractor_id") == contractorId) {
                return rate;
            }
        }
        return null;
    }

    /**
     * For each field worker of the booking (item_id) the company's rating tags with the rates the
     * customer gave (0 when not yet rated), and the forms shown with the rating.
     */
    private static JsonObject rating(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Customers.booking(store, account, r.integer("item_id", 0));
        if (booking == null) {
            return Json.error("There is no booking " + r.get("item_id") + " for you.");
        }
        JsonArray workers = new JsonArray();
        int bookingId = Json.integer(booking, "original_booking_id");
        for (Map.Entry<Integer, JsonObject> w : workersOf(store, booking).entrySet()) {
            JsonObject given = ratingOf(store, bookingId, w.getKey());
            JsonArray tags = new JsonArray();
            for (JsonElement t : store.table("rating_tags")) {
                JsonObject tag = t.getAsJsonObject();
                double rate = 0;
                for (JsonElement g : Json.array(given, "rates")) {
                    if (Json.integer(g.getAsJsonObject(), "tag_id") == Json.integer(tag, "id")) {
                        rate = Json.number(g.getAsJsonObject(), "rate");
                    }
                }
                tags.add(Json.obj("id", Json.integer(tag, "id"), "contractor_id", w.getKey(), "name", Json.str(tag, "name"), "rate", rate));
            }
            workers.add(Json.obj("contractor_id", w.getKey(), "comment", given == null ? "" : Json.str(given, "rating_comment"),
                    "contractor_name", Json.str(w.getValue(), "display_name"), "customer_rate_tags_responses", tags));
        }
        JsonArray forms = new JsonArray();
        for (JsonElement e : store.table("customer_forms")) {
            String when = String.valueOf(Json.of(e.getAsJsonObject().get("when_to_display"))).toLowerCase();
            if (when.contains("customer satisfaction") || when.contains("always displayed")) {
                forms.add(NewBookingEndpoints.form(store, e.getAsJsonObject()));
            }
        }
        return Json.obj("authrezed", true, "type", "success", "msg", workers.size() + " field worker(s) to rate",
                "customer_rating_array_responses", workers, "forms", forms);
    }

    /**
     * The customer's rating of a field worker on a booking (rating_tags: [{tag_id, rate}] of 1 to
     * 5, comment, form answers); the booking's and the field worker's average rates follow it.
     */
    /** The answer with its type and message repeated under result, where the app reads them (MsgTypeResponse.getResult()). */
    private static JsonObject withResult(JsonObject answer) {
        answer.add("result", Json.obj("type", Json.str(answer, "type"), "msg", Json.str(answer, "msg")));
        return answer;
    }

    private static JsonObject saveRating(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        JsonObject answer;
        if (account == null) {
            answer = Json.denied();
        } else {
            answer = rate(store, account, r);
        }
        answer.add("result", Json.obj("type", Json.str(answer, "type"), "msg", Json.str(answer, "msg")));
        return answer;
    }

    private static JsonObject rate(Store store, Store.Account account, Request r) {
        JsonObject booking = Customers.booking(store, account, r.integer("item_id", 0));
        if (booking == null) {
            return Json.error("There is no booking " + r.get("item_id") + " for you.");
        }
        int contractorId = r.integer("contractor_id", 0);
        JsonObject worker = workersOf(store, booking).get(contractorId);
        if (worker == null) {
            return Json.error("That field worker did not work on this booking.");
        }
        JsonArray rates = new JsonArray();
        double sum = 0;
        for (JsonElement e : Customers.array(r.get("rating_tags"))) {
            JsonObject sent = e.getAsJsonObject();
            JsonObject tag = store.find("rating_tags", "id", Json.integer(sent, "tag_id"));
            double rate = Json.number(sent, "rate");
            if (tag == null || rate < 1 || rate > 5) {
                return Json.error("Please give each item 1 to 5 stars.");
            }
            rates.add(Json.obj("tag_id", Json.integer(tag, "id"), "tag_name", Json.str(tag, "name"), "rate", rate));
            sum += rate;
        }
        if (rates.size() == 0) {
            return Json.error("Please rate the field worker.");
        }
        int bookingId = Json.integer(booking, "original_booking_id");
        JsonObject old = ratingOf(store, bookingId, contractorId);
        if (old != null) {
            store.remove("ratings", old);
        }
        store.table("ratings").add(Json.obj("booking_id", bookingId, "contractor_id", contractorId, "customer_id", account.id(),
                "rating_comment", r.get("comment", ""), "rates", rates, "average", Customers.round2(sum / rates.size()), "created", store.now()));
        JsonArray answers = Customers.array(r.get("answers"));
        if (answers.size() > 0) {
            store.table("customer_form_answers").add(Json.obj("booking_id", bookingId, "customer_id", account.id(), "answers", answers,
                    "created", store.now(), "form", "rating"));
        }
        double bookingSum = 0;
        int bookingCount = 0;
        double workerSum = 0;
        int workerCount = 0;
        for (JsonElement e : store.table("ratings")) {
            JsonObject given = e.getAsJsonObject();
            if (Json.integer(given, "booking_id") == bookingId) {
                bookingSum += Json.number(given, "average");
                bookingCount++;
            }
            if (Json.integer(given, "contractor_id") == contractorId) {
                workerSum += Json.number(given, "average");
                workerCount++;
            }
        }
        booking.addProperty("booking_rate", Customers.round2(bookingSum / bookingCount));
        worker.addProperty("contractor_rate", Customers.round2(workerSum / workerCount));
        store.touch(booking);
        Customers.notify(store, contractorId, Store.FIELDWORKER, booking, "booking", "New rating",
                Json.str(booking, "booking_num") + ": the customer gave you " + Customers.round2(sum / rates.size()) + " stars.");
        return Json.ok("Thank you for rating " + Json.str(worker, "display_name") + ".");
    }

    /** A complaint about the booking (its type and the customer's words), open for the office. */
    private static JsonObject addComplaint(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Customers.booking(store, account, r.integer("booking_id", 0));
        if (booking == null) {
            return Json.error("There is no booking " + r.get("booking_id") + " for you.");
        }
        JsonObject type = store.find("complaint_types", "id", r.integer("complaint_type_id", 0));
        if (type == null) {
            return Json.error("Please choose what the complaint is about.");
        }
        if (r.get("comment", "").trim().isEmpty()) {
            return Json.error("Please describe the problem.");
        }
        int id = Customers.newComplaintId(store);
        JsonArray complaints = Json.array(booking, "complaints");
        booking.add("complaints", complaints);
        complaints.add(Json.obj("complaint_id", id, "complaint_type_id", Json.integer(type, "id"), "complaint_type", Json.str(type, "name"),
                "complaint_num", "C-" + id, "comment", r.get("comment").trim(), "complaint_status", "Open", "new_complaint_status", "New", "created", store.now(),
                "discussions_count", 0, "customer_id", account.id()));
        store.touch(booking);
        Customers.notifyOffice(store, booking, "complaint", "New complaint", Json.str(booking, "booking_num") + ": " + Json.str(type, "name"));
        JsonObject answer = Json.ok("Your complaint C-" + id + " was sent. We will be in touch soon.");
        answer.add("result", Customers.list(store, booking));
        return answer;
    }
}
