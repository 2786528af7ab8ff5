// Stand-in for the company's web service (not to be had): a field worker making a booking,
// estimate or invoice for a customer — finding, adding and editing the customer, the place
// (city, state), the categories and services the field worker offers, the free times on a day,
// photos and forms for the booking, and the booking itself; and the periods the field worker is
// unavailable.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class NewBookingEndpoints implements Endpoints {

    @Override
    public void register(Router router, final Store store) {
        router.on("unavailable-time", r -> saveUnavailable(store, r));
        router.on("delete-unavailable-event", r -> deleteUnavailable(store, r));
        router.on("get-all-unavailable-event", r -> allUnavailable(store, r));
        router.on("get-customer-details", r -> customerDetails(store, r));
        router.on("customer-search", r -> searchCustomers(store, r));
        router.on("check-customer-existence", r -> customerExists(store, r));
        router.on("add-customer", r -> addEditCustomer(store, r, false));
        router.on("edit-customer", r -> addEditCustomer(store, r, true));
        router.on("contractor/delete-customer", r -> deleteCustomer(store, r));
        router.on("add-edit-new-customer", r -> addEditCustomer(store, r, r.integer("customer_id", 0) > 0));
        router.on("get-city", r -> city(store, r));
        router.on("country-states", r -> countryStates(store, r));
        router.on("search-cities", r -> searchCities(store, r));
        router.on("contractor/get-categories-list", r -> categories(store, r));
        router.on("contractor/get-services-by-category-id", r -> servicesOfCategory(store, r));
        router.on("contractor/get-service-details", r -> serviceDetails(store, r));
        router.on("get-contractors-with-unavailable-time", r -> busyTimes(store, r));
        router.on("upload-image-new-booking", r -> newBookingImages(store, r));
        router.on("get-customer-forms", r -> customerForms(store, r));
        router.on("add-booking-by-contractor", r -> addBooking(store, r));
    }

    /** An unavailable period as the app reads it: start and end in seconds. */
    private static JsonObject unavailable(JsonObject event) {
        return Json.publicCopy(event);
    }

    /**
     * Saves a period the field worker is not available (title, event_start and event_end in
     * milliseconds, postcode); with unavailable_event_id it changes that one. Its days are its
     * start time on each day it covers, as the app stores them.
     */
    private static JsonObject saveUnavailable(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        long start = (long) (Bookings.number(r.get("event_start")) / 1000);
        long end = (long) (Bookings.number(r.get("event_end")) / 1000);
        if (start <= 0 || end <= start) {
            return Json.obj("authrezed", true, "is_success", 0, "type", "error", "msg", "The period must start before it ends.");
        }
        JsonObject event = r.integer("unavailable_event_id", 0) > 0 ? store.find("unavailable_events", "unavailable_event_id", r.integer("unavailable_event_id", 0)) : null;
        if (event != null && Json.integer(event, "user_id") != account.id()) {
            event = null;
        }
        if (event == null) {
            event = store.insert("unavailable_events", "unavailable_event_id", Json.obj("user_id", account.id()));
        }
        event.addProperty("title", r.get("title", ""));
        event.addProperty("event_start", start);
        event.addProperty("event_end", end);
        event.addProperty("postcode", r.get("postcode", ""));
        JsonArray days = new JsonArray();
        for (LocalDate d = Instant.ofEpochSecond(start).atZone(store.zone()).toLocalDate();
             !d.isAfter(Instant.ofEpochSecond(end).atZone(store.zone()).toLocalDate()); d = d.plusDays(1)) {
            days.add(d.atTime(Instant.ofEpochSecond(start).atZone(store.zone()).toLocalTime()).atZone(store.zone()).toEpochSecond());
        }
        event.add("days", days);
        JsonObject answer = Json.obj("authrezed", true, "is_success", 1, "type", "success", "msg", "The period was saved.");
        answer.add("result", unavailable(event));
        return answer;
    }

    private static JsonObject deleteUnavailable(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject event = store.find("unavailable_events", "unavailable_event_id", r.integer("unavailable_event_id", 0));
        if (event == null || Json.integer(event, "user_id") != account.id()) {
            return Json.obj("authrezed", true, "is_success", 0, "msg", "There is no such period for you.");
        }
        store.remove("unavailable_events", event);
        return Json.obj("authrezed", true, "is_success", 1, "msg", "The period was deleted.");
    }

    private static JsonObject allUnavailable(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonArray result = new JsonArray();
        for (JsonObject e : store.where("unavailable_events", "user_id", String.valueOf(account.id()))) {
            result.add(unavailable(e));
        }
        return Json.obj("authrezed", true, "type", "success", "result", result);
    }

    /** The customer as the app reads it, with its city name. */
    private static JsonObject customerJson(Store store, JsonObject customer) {
        JsonObject out = Store.customerForApp(customer);
        JsonObject city = store.find("cities", "city_id", Json.integer(customer, "city_id"));
        out.addProperty("city_name", Json.str(city, "city_name"));
        return out;
    }

    /** A customer in a search list (SearchCustomer). */
    private static JsonObject searchItem(Store store, JsonObject c) {
        JsonObject city = store.find("cities", "city_id", Json.integer(c, "city_id"));
        JsonObject out = Json.obj("customer_id", Json.integer(c, "customer_id"), "customer_type_id", Json.integer(c, "customer_type_id"),
                "customer_type", Json.str(c, "customer_type"), "user_role", "customer", "title", Json.str(c, "title1"),
                "first_name", Json.str(c, "first_name1"), "last_name", Json.str(c, "last_name1"), "business_name", Json.str(c, "business_name"),
                "city_name", Json.str(city, "city_name"), "country_name", Json.str(c, "country"), "lat", Json.str(c, "lat"), "lon", Json.str(c, "lon"),
                "timezone", Json.str(c, "timezone"), "as_booking_address", Json.flag(c, "as_booking_address"), "city_id", Json.integer(c, "city_id"));
        for (String key : new String[]{"email1", "email2", "email3", "mobile1updated", "mobile2updated", "mobile3updated",
                "phone1updated", "phone2updated", "phone3updated", "unit_lot_number", "street_number", "street_address", "suburb", "state", "postcode"}) {
            out.addProperty(key, Json.str(c, key));
        }
        return out;
    }

    private static JsonObject customerDetails(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject customer = account.isCustomer() ? account.record : store.find("customers", "customer_id", r.integer("customer_id", 0));
        if (customer == null) {
            return Json.error("There is no customer " + r.get("customer_id") + ".");
        }
        JsonObject answer = Json.ok("Customer");
        answer.add("customer", customerJson(store, customer));
        return answer;
    }

    /** Customers whose name, business, e-mail, phone or address holds the text (customer-like). */
    private static JsonObject searchCustomers(Store store, Request r) {
        if (store.signedIn(r) == null) {
            return Json.denied();
        }
        String like = r.get("customer-like", "").trim().toLowerCase();
        JsonArray result = new JsonArray();
        for (JsonElement e : store.table("customers")) {
            JsonObject c = e.getAsJsonObject();
            String text = (Bookings.customerName(c) + " " + Json.str(c, "business_name") + " " + Json.str(c, "email1") + " "
                    + Json.str(c, "mobile1updated") + " " + Json.str(c, "phone1updated") + " " + Json.str(c, "address")).toLowerCase();
            if (like.isEmpty() || text.contains(like)) {
                result.add(searchItem(store, c));
            }
        }
        JsonObject answer = Json.ok(result.size() + " customer(s)");
        answer.add("result", result);
        return answer;
    }

    /** Whether a customer with the e-mail address (email or email1) is already known. */
    private static JsonObject customerExists(Store store, Request r) {
        String email = r.get("email", r.get("email1", "")).trim();
        for (JsonElement e : store.table("customers")) {
            JsonObject c = e.getAsJsonObject();
            if (!email.isEmpty() && email.equalsIgnoreCase(Json.str(c, "email1"))) {
                JsonObject answer = Json.ok("The customer exists.");
                answer.addProperty("exists", true);
                answer.addProperty("customer_id", Json.integer(c, "customer_id"));
                return answer;
            }
        }
        JsonObject answer = Json.ok("There is no customer with that e-mail address.");
        answer.addProperty("exists", false);
        return answer;
    }

    /**
     * Adds a customer (name or business, e-mail, mobile, address, notes, custom fields), or edits
     * one (customer_id). The e-mail address must be new to the company.
     */
    private static JsonObject addEditCustomer(Store store, Request r, boolean edit) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        if (!edit && !Json.flag(store.section("settings"), "allow_fieldworker_add_customer") && account.isFieldworker()) {
            return Json.error("Field workers may not add customers.");
        }
        JsonObject customer = edit ? store.find("customers", "customer_id", r.integer("customer_id", 0)) : null;
        if (edit && customer == null) {
            return Json.error("There is no customer " + r.get("customer_id") + ".");
        }
        String first = r.get("first_name", "").trim();
        String business = r.get("customer_business_name", "").trim();
        // The app URL-encodes the e-mail address itself.
        String email = Request.decode(r.get("email1", "")).trim();
        if (first.isEmpty() && business.isEmpty()) {
            return Json.error("Please enter the customer's name.");
        }
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return Json.error("Please enter a valid e-mail address.");
        }
        for (JsonElement e : store.table("customers")) {
            if (!email.isEmpty() && email.equalsIgnoreCase(Json.str(e.getAsJsonObject(), "email1")) && e.getAsJsonObject() != customer) {
                return Json.error("A customer with the e-mail address " + email + " already exists.");
            }
        }
        JsonObject bad = BookingEditEndpoints.badNumbers(r);
        if (bad != null) {
            JsonObject answer = Json.error("Please check the phone numbers.");
            answer.add("contact_numbers", bad);
            return answer;
        }
        StringBuilder error = new StringBuilder();
        JsonArray fields = r.has("attributes") ? BookingEditEndpoints.customFields(store, r.get("attributes"), error) : new JsonArray();
        if (fields == null) {
            return Json.error(error.toString());
        }
        if (customer == null) {
            // Added by a contractor, who may then edit it (the app offers that to the role that added it).
            customer = store.insert("customers", "customer_id", Json.obj("contacts", new JsonArray(), "country", Json.str(store.section("company"), "country_name"),
                    "country_id", Json.integer(store.section("company"), "country_id"), "country_code", "AU", "get_first_time_offer", true,
                    "created_by", account.id(), "user_role", "contractor"));
        }
        String type = r.get("customer_type", business.isEmpty() ? "Residential" : "Business");
        customer.addProperty("customer_type", type.matches("[0-9]+") ? (type.equals("2") ? "Business" : "Residential") : type);
        customer.addProperty("customer_type_id", "Business".equalsIgnoreCase(Json.str(customer, "customer_type")) ? 2 : 1);
        customer.addProperty("first_name1", first);
        customer.addProperty("last_name1", r.get("last_name", "").trim());
        customer.addProperty("business_name", business);
        customer.addProperty("company_name", business);
        customer.addProperty("name", business.isEmpty() || !first.isEmpty() ? (first + " " + r.get("last_name", "").trim()).trim() : business);
        customer.addProperty("email1", email);
        customer.addProperty("mobile1updated", r.get("mobile1", ""));
        Bookings.copy(r, customer, "unit_lot_number", "street_number", "street_address", "suburb", "state", "postcode", "lat", "lon", "timezone", "notes");
        customer.addProperty("city_id", r.integer("city_id", Json.integer(customer, "city_id")));
        JsonObject city = store.find("cities", "city_id", Json.integer(customer, "city_id"));
        customer.addProperty("city", Json.str(city, "city_name"));
        customer.addProperty("as_booking_address", r.flag("as_booking_address"));
        customer.addProperty("address", ((r.get("unit_lot_number", "").isEmpty() ? "" : r.get("unit_lot_number") + ", ")
                + r.get("street_number", "") + " " + r.get("street_address", "") + ", " + r.get("suburb", "") + " " + r.get("state", "") + " " + r.get("postcode", "")).trim());
        if (r.has("attributes")) {
            customer.add("custom_fields", fields);
        }
        JsonArray contacts = Json.array(customer, "contacts");
        customer.add("contacts", contacts);
        JsonObject primary = null;
        for (JsonElement e : contacts) {
            if ("primary".equals(Json.str(e.getAsJsonObject(), "user_role"))) {
                primary = e.getAsJsonObject();
            }
        }
        if (primary == null) {
            int next = Bookings.newContactId(store);
            primary = Json.obj("customer_contact_id", next, "user_role", "primary");
            contacts.add(primary);
        }
        primary.addProperty("first_name", first);
        primary.addProperty("last_name", r.get("last_name", "").trim());
        primary.addProperty("mobile1", r.get("mobile1", ""));
        primary.addProperty("email1", email);
        BookingEditEndpoints.touchCustomer(store, customer);
        JsonObject answer = Json.ok(edit ? "The customer was saved." : "The customer was added.");
        JsonArray result = new JsonArray();
        result.add(searchItem(store, customer));
        answer.add("result", result);
        return answer;
    }

    /** Removes a customer without bookings. */
    private static JsonObject deleteCustomer(Store store, Request r) {
        if (store.signedIn(r) == null) {
            return Json.denied();
        }
        JsonObject customer = store.find("customers", "customer_id", r.integer("customer_id", 0));
        if (customer == null) {
            return Json.error("There is no customer " + r.get("customer_id") + ".");
        }
        if (!store.where("bookings", "customer_id", String.valueOf(Json.integer(customer, "customer_id"))).isEmpty()) {
            return Json.error("A customer with bookings cannot be deleted.");
        }
        store.remove("customers", customer);
        return Json.ok("The customer was deleted.");
    }

    /**
     * The company's city for an address (city1 its locality, city_state2 its state, post_code); a
     * place not known yet becomes a new city of the company.
     */
    private static JsonObject city(Store store, Request r) {
        String name = r.get("city1", "").trim();
        if (name.isEmpty() || name.equals("null")) {
            name = r.get("city3", "").trim();
        }
        String state = r.get("city_state2", "").trim();
        if (name.isEmpty() || name.equals("null")) {
            return Json.obj("authrezed", true, "type", "error", "msg", "The address has no city.");
        }
        JsonObject city = null;
        for (JsonElement e : store.table("cities")) {
            if (name.equalsIgnoreCase(Json.str(e.getAsJsonObject(), "city_name"))) {
                city = e.getAsJsonObject();
            }
        }
        if (city == null) {
            String code = state;
            for (JsonElement e : store.table("states")) {
                if (state.equalsIgnoreCase(Json.str(e.getAsJsonObject(), "name"))) {
                    code = Json.str(e.getAsJsonObject(), "code");
                }
            }
            city = store.insert("cities", "city_id", Json.obj("city_name", name, "state", code, "apply_sales_tax", false));
        }
        return Json.obj("authrezed", true, "type", "success", "cities", Json.obj("city_id", Json.integer(city, "city_id"),
                "city_name", Json.str(city, "city_name"), "state", Json.str(city, "state")));
    }

    /** The states of the country (country_code), by code. */
    private static JsonObject countryStates(Store store, Request r) {
        String code = r.get("country_code", "AU").trim();
        JsonArray states = new JsonArray();
        for (JsonElement e : store.table("states")) {
            JsonObject s = e.getAsJsonObject();
            if (code.equalsIgnoreCase(Json.str(s, "country_code"))) {
                states.add(Json.str(s, "code"));
            }
        }
        return Json.obj("authrezed", true, "type", "success", "states", states);
    }

    /** The company's cities in the state whose name starts with or holds city_name. */
    private static JsonObject searchCities(Store store, Request r) {
        String name = r.get("city_name", "").trim().toLowerCase();
        String state = r.get("state", "").trim();
        JsonArray cities = new JsonArray();
        for (JsonElement e : store.table("cities")) {
            JsonObject c = e.getAsJsonObject();
            if ((state.isEmpty() || state.equals("null") || state.equalsIgnoreCase(Json.str(c, "state")))
                    && String.valueOf(Json.str(c, "city_name")).toLowerCase().contains(name)) {
                cities.add(Json.obj("city_id", Json.integer(c, "city_id"), "city_name", Json.str(c, "city_name")));
            }
        }
        return Json.obj("authrezed", true, "type", "success", "cities", cities);
    }

    /** The services the signed-in field worker offers (all of them for office staff), not switched off. */
    private static List<JsonObject> offered(Store store, Store.Account account) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : store.table("services")) {
            JsonObject service = e.getAsJsonObject();
            boolean mine = !account.isFieldworker();
            for (JsonElement l : store.table("contractor_services")) {
                JsonObject link = l.getAsJsonObject();
                if (Json.integer(link, "contractor_id") == account.id() && Json.integer(link, "service_id") == Json.integer(service, "service_id")
                        && !Json.flag(link, "is_disabled")) {
                    mine = true;
                }
            }
            if (mine && !Json.flag(service, "is_custom")) {
                out.add(service);
            }
        }
        return out;
    }

    /** The categories of the services the field worker offers, with those services, and the company's booking settings. */
    private static JsonObject categories(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        List<JsonObject> services = offered(store, account);
        JsonArray categories = new JsonArray();
        CustomerBookingEndpoints.addByCategory(store, services, categories);
        JsonObject answer = Json.publicCopy(store.section("settings"));
        JsonObject company = store.section("company");
        for (String key : new String[]{"payment_gateway", "gateway_payment_id", "include_tax", "show_property_type"}) {
            answer.add(key, company.get(key).deepCopy());
        }
        Customers.addAttachmentPaths(store, answer, r);
        answer.addProperty("authrezed", true);
        answer.addProperty("type", "success");
        answer.addProperty("msg", categories.size() + " categor(ies)");
        answer.add("categories", categories);
        return answer;
    }

    private static JsonObject servicesOfCategory(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonArray services = new JsonArray();
        for (JsonObject s : offered(store, account)) {
            if (Json.integer(s, "category_id") == r.integer("category_id", 0)) {
                services.add(CustomerBookingEndpoints.serviceItem(s));
            }
        }
        return Json.obj("authrezed", true, "type", "success", "services", services);
    }

    /** The service with its attributes, rates and tax rate, as a field worker's service (ContractorServices). */
    private static JsonObject serviceDetails(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        // The app sends the ids as a JSON array ("[3]"); a plain id is read as a list of one.
        JsonArray ids = Bookings.array(r.get("service_id"));
        if (ids.size() == 0) {
            ids.add(r.integer("service_id", 0));
        }
        JsonArray list = new JsonArray();
        JsonObject service = null;
        for (JsonElement id : ids) {
            service = store.find("services", "service_id", id.getAsInt());
            if (service == null) {
                return Json.obj("authrezed", true, "type", "error", "msg", "There is no service " + id + ".");
            }
            list.add(serviceDetail(store, account, service));
        }
        return Json.obj("authrezed", true, "type", "success", "msg", Json.str(service, "service_name"), "service", list);
    }

    private static JsonObject serviceDetail(Store store, Store.Account account, JsonObject service) {
        JsonObject out = Json.publicCopy(service);
        for (JsonElement l : store.table("contractor_services")) {
            JsonObject link = l.getAsJsonObject();
            if (Json.integer(link, "contractor_id") == account.id() && Json.integer(link, "service_id") == Json.integer(service, "service_id")) {
                out.addProperty("contractor_service_id", Json.integer(link, "contractor_service_id"));
                out.addProperty("contractor_id", account.id());
            }
        }
        JsonObject tax = store.find("tax_rates", "tax_rate_id", Json.integer(service, "tax_id"));
        if (tax != null) {
            // The app reads a tax rate as {id, name, value}.
            JsonObject rate = Json.publicCopy(tax);
            rate.addProperty("id", Json.integer(tax, "tax_rate_id"));
            rate.addProperty("value", Json.number(tax, "tax_rate_value"));
            out.add("tax_rate", rate);
        }
        out.addProperty("currency_symbol", Json.str(store.section("settings"), "currency_symbol"));
        return out;
    }

    /** The field workers who do all the services (for a field worker: only themselves). */
    private static List<Integer> workers(Store store, Store.Account account, List<Integer> serviceIds) {
        List<Integer> out = new ArrayList<>();
        if (account != null && account.isFieldworker()) {
            out.add(account.id());
            return out;
        }
        for (JsonElement u : store.table("users")) {
            JsonObject user = u.getAsJsonObject();
            if (!Store.FIELDWORKER.equals(Json.str(user, "role"))) {
                continue;
            }
            boolean all = true;
            for (int serviceId : serviceIds) {
                boolean does = false;
                for (JsonElement l : store.table("contractor_services")) {
                    JsonObject link = l.getAsJsonObject();
                    does |= Json.integer(link, "contractor_id") == Json.integer(user, "user_id") && Json.integer(link, "service_id") == serviceId
                            && !Json.flag(link, "is_disabled");
                }
                all &= does;
            }
            if (all) {
                out.add(Json.integer(user, "user_id"));
            }
        }
        return out;
    }

    /** The times the worker is busy on the day (bookings' visits and unavailable periods), as [start, end] seconds. */
    private static List<long[]> busy(Store store, int worker, LocalDate day) {
        long from = day.atStartOfDay(store.zone()).toEpochSecond();
        long to = from + 86400;
        List<long[]> out = new ArrayList<>();
        for (JsonElement e : store.table("bookings")) {
            JsonObject b = e.getAsJsonObject();
            if ("Cancelled".equalsIgnoreCase(Json.str(b, "status")) || "estimate".equalsIgnoreCase(Json.str(b, "convert_status"))) {
                continue;
            }
            for (JsonElement v : Json.array(b, "merged_multiple_days")) {
                JsonObject visit = v.getAsJsonObject();
                long s = store.epoch(Json.str(visit, "booking_start"));
                long t = store.epoch(Json.str(visit, "booking_end"));
                if (Json.integer(visit, "contractor_id") == worker && s < to && t > from) {
                    out.add(new long[]{Math.max(s, from), Math.min(t, to)});
                }
            }
        }
        for (JsonObject u : store.where("unavailable_events", "user_id", String.valueOf(worker))) {
            long s = Json.integer(u, "event_start");
            long t = Json.integer(u, "event_end");
            if (s < to && t > from) {
                out.add(new long[]{Math.max(s, from), Math.min(t, to)});
            }
        }
        // And outside the working hours the worker set for that weekday (08:00 to 18:00 for one who set none).
        JsonArray week = Json.array(store.find("profiles", "user_id", worker), "working_hours");
        JsonArray periods = new JsonArray();
        if (week.size() == 0) {
            periods.add(Json.obj("start_time", "08:00", "end_time", "18:00"));
        }
        for (JsonElement d : week) {
            if (day.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.US).equalsIgnoreCase(Json.str(d.getAsJsonObject(), "day"))) {
                periods.addAll(Json.array(d.getAsJsonObject(), "period"));
            }
        }
        long at = from;
        for (JsonElement p : periods) {
            long s = day.atTime(LocalTime.parse(Json.str(p.getAsJsonObject(), "start_time"))).atZone(store.zone()).toEpochSecond();
            if (s > at) {
                out.add(new long[]{at, s});
            }
            at = Math.max(at, day.atTime(LocalTime.parse(Json.str(p.getAsJsonObject(), "end_time"))).atZone(store.zone()).toEpochSecond());
        }
        if (at < to) {
            out.add(new long[]{at, to});
        }
        out.sort((a, b) -> Long.compare(a[0], b[0]));
        return out;
    }

    /** Whether the worker has a free stretch of the hours given in the working day (08:00 to 18:00). */
    private static boolean hasRoom(Store store, List<long[]> busy, LocalDate day, double hours) {
        long start = day.atTime(LocalTime.of(8, 0)).atZone(store.zone()).toEpochSecond();
        long end = day.atTime(LocalTime.of(18, 0)).atZone(store.zone()).toEpochSecond();
        long need = (long) (Math.max(hours, 0.25) * 3600);
        long at = Math.max(start, day.equals(LocalDate.now(store.zone())) ? store.now() : start);
        for (long[] b : busy) {
            if (Math.min(b[0], end) - at >= need) {
                return true;
            }
            at = Math.max(at, b[1]);
        }
        return end - at >= need;
    }

    /**
     * The busy times on booking_date of the field workers who can do the services; with
     * is_nearest_availability the first day (from today, or after booking_date with
     * next_availability) on which one of them has room for service_time hours.
     */
    private static JsonObject busyTimes(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        List<Integer> serviceIds = new ArrayList<>();
        for (JsonElement e : Bookings.array(r.get("service_ids"))) {
            serviceIds.add(e.getAsInt());
        }
        List<Integer> workers = workers(store, account, serviceIds);
        LocalDate day;
        try {
            day = r.has("booking_date") ? LocalDate.parse(r.get("booking_date").trim().substring(0, 10)) : LocalDate.now(store.zone());
        } catch (Exception e) {
            day = LocalDate.now(store.zone());
        }
        double hours = Bookings.number(r.get("service_time"));
        if (r.flag("is_nearest_availability")) {
            LocalDate d = r.flag("next_availability") ? day.plusDays(1) : LocalDate.now(store.zone());
            LocalDate found = null;
            for (int i = 0; i < 90 && found == null && !workers.isEmpty(); i++, d = d.plusDays(1)) {
                for (int w : workers) {
                    if (hasRoom(store, busy(store, w, d), d, hours)) {
                        found = d;
                        break;
                    }
                }
            }
            if (found == null) {
                return Json.obj("authrezed", true, "status", "error", "type", "error", "msg", "No one is free for these services in the next 90 days.",
                        "result", new JsonArray());
            }
            day = found;
        }
        // Busy are the times when every one of them is. Each busy time (the day's end too) starts
        // at the first start that would run the job (service_time hours) into it, not before the
        // day's start: the app offers starts a quarter hour apart and drops the one a busy time
        // starts in.
        long from = day.atStartOfDay(store.zone()).toEpochSecond();
        List<long[]> all = null;
        for (int w : workers) {
            List<long[]> both = new ArrayList<>();
            for (long[] b : busy(store, w, day)) {
                b[0] = Math.max(from, Math.min(b[0], from + Math.floorDiv(b[0] - (long) (hours * 3600) - from, 900) * 900 + 900));
                for (long[] a : all == null ? Collections.singletonList(b) : all) {
                    if (Math.max(a[0], b[0]) < Math.min(a[1], b[1])) {
                        both.add(new long[]{Math.max(a[0], b[0]), Math.min(a[1], b[1])});
                    }
                }
            }
            all = both;
        }
        JsonArray result = new JsonArray();
        for (long[] b : all == null ? new ArrayList<long[]>() : all) {
            result.add(Json.obj("start_time", clock(store, day, b[0]), "end_time", clock(store, day, b[1])));
        }
        return Json.obj("authrezed", true, "status", workers.isEmpty() ? "error" : "success", "type", workers.isEmpty() ? "error" : "success",
                "msg", workers.isEmpty() ? "No one does these services." : "Busy times", "date", day.toString(), "result", result);
    }

    /** The time of day "H:MM" the app reads a busy period's ends as; the day's end is "24:00". */
    private static String clock(Store store, LocalDate day, long epochSeconds) {
        long minutes = (epochSeconds - day.atStartOfDay(store.zone()).toEpochSecond()) / 60;
        return String.format(java.util.Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    /** Photos for a service of a booking being made (files_path), kept until the booking names them. */
    private static JsonObject newBookingImages(Store store, Request r) {
        List<String> files = Bookings.strings(r.get("files_path"));
        JsonArray ids = new JsonArray();
        for (String key : files) {
            JsonObject image = store.insert("new_booking_images", "image_id", Json.obj("service_id", r.integer("service_id", 0), "key", key,
                    "image_label", r.get("image_label", ""), "created", store.now()));
            ids.add(String.valueOf(Json.integer(image, "image_id")));
        }
        return Json.obj("authrezed", true, "type", files.isEmpty() ? "error" : "success", "service_id", r.integer("service_id", 0), "files", ids);
    }

    /** The company's forms the customer fills in for a booking (customer_id), with their questions. */
    private static JsonObject customerForms(Store store, Request r) {
        boolean company = r.integer("company_id", -1) == Json.integer(store.section("company"), "company_id");
        if (store.signedIn(r) == null && !company) {
            return Json.denied();
        }
        JsonArray forms = new JsonArray();
        for (JsonElement e : store.table("customer_forms")) {
            forms.add(form(store, e.getAsJsonObject()));
        }
        return Json.obj("authrezed", true, "type", "success", "forms", forms, "customer_rating_array_responses", new JsonArray());
    }

    /** A customer form as the app reads it, with its questions. */
    static JsonObject form(Store store, JsonObject stored) {
        JsonObject form = Json.publicCopy(stored);
        JsonArray questions = new JsonArray();
        for (JsonElement q : Json.array(stored, "question_ids")) {
            JsonObject question = store.find("update_booking_questions", "update_booking_question_id", q.getAsInt());
            if (question != null) {
                questions.add(Json.publicCopy(question));
            }
        }
        form.remove("question_ids");
        form.add("questions", questions);
        return form;
    }

    /**
     * Makes the booking, estimate or invoice (booking_object.item_type) the field worker put
     * together: customer, times (seconds), address, services with their prices and attributes,
     * photos, answers and properties; it is theirs and accepted.
     */
    private static JsonObject addBooking(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject sent = Bookings.object(r.get("booking_object"));
        if (sent == null) {
            return Json.obj("authrezed", true, "type", "error", "msg", "The booking sent could not be read.");
        }
        JsonObject settings = store.section("settings");
        String itemType = Json.str(sent, "item_type") == null ? "booking" : Json.str(sent, "item_type").toLowerCase();
        if ((itemType.equals("booking") && !Json.flag(settings, "allow_fieldworker_add_booking"))
                || (itemType.equals("estimate") && !Json.flag(settings, "allow_fieldworker_add_estimate"))
                || (itemType.equals("invoice") && !Json.flag(settings, "allow_fieldworker_add_invoice"))) {
            return Json.obj("authrezed", true, "type", "error", "msg", "Field workers may not add a " + itemType + ".");
        }
        JsonObject customer = store.find("customers", "customer_id", Json.integer(sent, "customer_id"));
        if (customer == null) {
            return Json.obj("authrezed", true, "type", "error", "msg", "Please choose the customer.");
        }
        long start = (long) Bookings.number(Json.str(sent, "booking_start"));
        long end = (long) Bookings.number(Json.str(sent, "booking_end"));
        if (start <= 0 || end < start) {
            return Json.obj("authrezed", true, "type", "error", "msg", "The booking needs a start before its end.");
        }
        JsonArray sentServices = Json.array(sent, "services");
        if (sentServices.size() == 0) {
            return Json.obj("authrezed", true, "type", "error", "msg", "Please choose at least one service.");
        }
        JsonArray addresses = Bookings.array(r.get("booking_address_array"));
        JsonObject address = addresses.size() > 0 ? addresses.get(0).getAsJsonObject() : new JsonObject();
        int id = store.newId("bookings", "original_booking_id");
        String zone = Json.str(sent, "timezone") == null ? store.zone().getId() : Json.str(sent, "timezone");
        String prefix = itemType.equals("estimate") ? "E-" : "B-";
        JsonObject booking = Json.obj("original_booking_id", id, "booking_num", prefix + id, "customer_id", Json.integer(customer, "customer_id"),
                "contractor_id", account.id(), "booking_start", store.dateTime(start), "booking_end", store.dateTime(end), "timezone", zone,
                "is_all_day_event", false, "status", itemType.equals("estimate") ? "Quoted" : itemType.equals("invoice") ? "Completed" : "To Do",
                "accept_status", "accepted", "convert_status", itemType, "job_request", false, "visit_confirmed", true,
                "description", Json.str(sent, "description"), "user_message", "", "city_id", Json.integer(sent, "city_id"),
                "lat", Json.str(sent, "lat"), "lon", Json.str(sent, "lon"), "state", Json.str(sent, "state"),
                "total_discount", 0, "paid_amount", 0, "refund", 0, "call_out_fee", 0,
                "cancellation_fee", Json.number(store.section("company"), "cancellation_fee"),
                "booking_hours", Bookings.round2((end - start) / 3600.0), "booking_distance", 0, "created", store.now(), "is_visited", itemType.equals("invoice") ? 1 : 2,
                "is_editable", true, "free_parking", Json.integer(sent, "free_parking"), "scheduled_visit_job_status", 0,
                "business_type", Json.str(sent, "business_type"), "has_photos", false, "has_discussion", false,
                "promo_code", Json.str(sent, "promo_code"), "created_by", account.id());
        for (String key : new String[]{"unit_lot_number", "street_number", "street_address", "suburb", "postcode", "po_box", "state", "city_id", "lat", "lon"}) {
            if (address.has(key) && !address.get(key).isJsonNull()) {
                booking.add(key, address.get(key).deepCopy());
            }
        }
        if (!booking.has("street_address")) {
            for (String key : new String[]{"unit_lot_number", "street_number", "street_address", "suburb", "postcode"}) {
                booking.addProperty(key, Json.str(sent, "booking_" + key));
            }
        }
        booking.addProperty("booking_address", ((Json.str(booking, "unit_lot_number") == null || Json.str(booking, "unit_lot_number").isEmpty() ? "" : Json.str(booking, "unit_lot_number") + ", ")
                + Json.str(booking, "street_number") + " " + Json.str(booking, "street_address") + ", " + Json.str(booking, "suburb") + " "
                + Json.str(booking, "state") + " " + Json.str(booking, "postcode")).replace("null", "").trim());
        JsonObject propertyType = store.find("property_types", "id", Json.integer(sent, "property_type_id"));
        booking.addProperty("property_type", Json.str(propertyType, "property_type"));
        if (addresses.size() > 0) {
            JsonArray kept = new JsonArray();
            for (JsonElement e : addresses) {
                JsonObject a = e.getAsJsonObject().deepCopy();
                a.addProperty("booking_address_id", store.newId("booking_addresses", "booking_address_id"));
                kept.add(a);
            }
            booking.add("booking_address_array", kept);
        }
        JsonArray services = new JsonArray();
        JsonArray serviceClones = new JsonArray();
        for (JsonElement e : sentServices) {
            JsonObject s = e.getAsJsonObject();
            JsonObject service = store.find("services", "service_id", Json.integer(s, "service_id"));
            if (service == null) {
                return Json.obj("authrezed", true, "type", "error", "msg", "There is no service " + Json.str(s, "service_id") + ".");
            }
            JsonObject line = BookingEditEndpoints.newLine(store, account, service);
            double quantity = Bookings.number(Json.str(s, "quantity"));
            double unitPrice = Bookings.number(Json.str(s, "unit_price"));
            // A service priced by its attributes comes with no quantity: its unit price is the whole price.
            double total = quantity > 0 ? quantity * unitPrice : unitPrice;
            if (!"0".equals(Json.str(s, "consider_min_price")) && total < Json.number(service, "min_price")) {
                total = Json.number(service, "min_price");
            }
            if (Json.flag(s, "is_free")) {
                total = 0;
            }
            BookingActionEndpoints.applyService(store, line, s);
            line.addProperty("total", Bookings.round2(total));
            services.add(line);
            serviceClones.add(Json.obj("service_id", Json.integer(service, "service_id"), "clone", Json.integer(s, "clone")));
        }
        booking.add("services", services);
        JsonArray visitIds = new JsonArray();
        int visitId = Bookings.newVisitId(store);
        visitIds.add(visitId);
        JsonArray visits = new JsonArray();
        if (!itemType.equals("estimate")) {
            visits.add(Json.obj("multipleDay_id", visitId, "contractor_id", account.id(), "booking_start", store.dateTime(start),
                    "booking_end", store.dateTime(end), "timezone", zone, "is_all_day_event", false, "is_base", true, "visit_confirmed", true,
                    "service_id", Json.integer(services.get(0).getAsJsonObject(), "service_id"), "clone", 0, "is_visited", itemType.equals("invoice") ? 1 : 2,
                    "scheduled_visit_job_status", 0, "original_visit_ids", visitIds, "service_ids_with_clone", serviceClones));
        } else {
            booking.add("estimate", Json.obj("original_estimate_id", id, "estimate_number", "EST-" + id, "estimate_type", "booking"));
        }
        booking.add("merged_multiple_days", visits);
        List<Integer> selected = new ArrayList<>();
        for (JsonElement e : Json.array(sent, "customer_property_ids")) {
            selected.add(e.getAsInt());
        }
        booking.add("selected_properties", BookingEditEndpoints.selectedProperties(store, Json.integer(customer, "customer_id"), selected));
        store.table("bookings").add(booking);
        for (JsonElement e : Bookings.array(r.get("booking_images"))) {
            JsonObject image = store.find("new_booking_images", "image_id", Json.integer(e.getAsJsonObject(), "image_id"));
            if (image != null) {
                store.insert("images", "image_id", Json.obj("booking_id", id, "key", Json.str(image, "key"), "tag", Json.str(image, "image_label"),
                        "service", Json.str(image, "service_id"), "comment", "", "created_by", TalkEndpoints.name(account), "created_by_role", account.role,
                        "created_date", store.now(), "customer", false));
                booking.addProperty("has_photos", true);
            }
        }
        JsonArray answers = Json.array(sent, "answers");
        if (answers.size() > 0) {
            store.table("update_booking_answers").add(Json.obj("booking_id", id, "user_id", account.id(), "answers", answers, "created", store.now()));
            booking.add("questions", BookingActionEndpoints.updateAnswers(store, answers));
        }
        if (itemType.equals("invoice")) {
            Bookings.invoice(store, booking);
        }
        Bookings.recalc(store, booking);
        JsonObject answer = BookingSyncEndpoints.bookingsAnswer(store, r, Collections.singletonList(booking), true,
                "Your " + itemType + " " + Json.str(booking, "booking_num") + " was made.");
        answer.addProperty("booking_id", id);
        return answer;
    }
}
