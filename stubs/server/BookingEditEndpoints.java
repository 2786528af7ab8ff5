// Stand-in for the company's web service (not to be had): changes a field worker makes to a
// booking's content — its services and their prices (worked out from the services' attributes),
// discount, addresses, the customer's contacts, properties and custom fields, edit access, and
// repeating the booking on more dates.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BookingEditEndpoints implements Endpoints {

    @Override
    public void register(Router router, final Store store) {
        router.on("save-service", r -> saveServices(store, r));
        router.on("service-rates", r -> serviceRates(store, r));
        router.on("count-service-and-attributes-prices", r -> countPrice(store, r));
        router.on("update-booking-discount", r -> updateDiscount(store, r));
        router.on("request-edit-access", r -> requestEditAccess(store, r));
        router.on("save-address-changes", r -> saveAddresses(store, r));
        router.on("add-edit-customer-contact", r -> addEditContact(store, r));
        router.on("delete-customer-contact", r -> deleteContact(store, r));
        router.on("customer/get-customer-properties", r -> customerProperties(store, r));
        router.on("get-company-customer-properties", r -> companyProperties(store, r));
        router.on("get-customer-property-fields", r -> propertyFields(store, r));
        router.on("save-property-fields", r -> savePropertyFields(store, r));
        router.on("update-booking-customer-properties", r -> bookingProperties(store, r));
        router.on("customer/get-company-custom-fields", r -> companyCustomFields(store, r));
        router.on("customer/save-customer-custom-fields", r -> saveCustomFields(store, r));
        router.on("customer/verify-numbers-webservice", r -> verifyNumbers(store, r));
        router.on("contractor/get-repeated-bookings", r -> repeatedBookings(store, r));
        router.on("get-repeated-booking-dates", r -> repeatedDates(store, r));
        router.on("confirm-repeated-booking-dates", r -> confirmRepeatedDates(store, r));
    }

    /**
     * The booking's services as the app now holds them (services: JSON): lines it sends are
     * updated or added, lines it leaves out are removed (free ones stay).
     */
    private static JsonObject saveServices(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return Bookings.notSaved(store, null, "booking_id", "There is no booking " + r.get("booking_id") + " for you.");
        }
        if (!Json.flag(booking, "is_editable") && !Json.flag(booking, "_edit_access")) {
            return Bookings.notSaved(store, booking, "booking", "This booking can no longer be edited; ask the office for edit access.");
        }
        JsonArray sent = Bookings.array(r.get("services"));
        JsonArray kept = new JsonArray();
        for (JsonElement e : sent) {
            JsonObject s = e.getAsJsonObject();
            int line = Json.integer(s, "original_contractor_service_booking_id");
            JsonObject stored = null;
            for (JsonElement old : Json.array(booking, "services")) {
                if (line != 0 && Json.integer(old.getAsJsonObject(), "original_contractor_service_booking_id") == line) {
                    stored = old.getAsJsonObject();
                }
            }
            if (stored == null) {
                JsonObject service = store.find("services", "service_id", Json.integer(s, "service_id"));
                if (service == null) {
                    return Bookings.notSaved(store, booking, "service_id", "There is no service " + Json.str(s, "service_id") + ".");
                }
                stored = newLine(store, account, service);
            }
            BookingActionEndpoints.applyService(store, stored, s);
            kept.add(stored);
        }
        for (JsonElement old : Json.array(booking, "services")) {
            if (Json.flag(old.getAsJsonObject(), "is_free") && !kept.contains(old)) {
                kept.add(old);
            }
        }
        if (kept.size() == 0) {
            return Bookings.notSaved(store, booking, "services", "A booking needs at least one service.");
        }
        booking.add("services", kept);
        if (r.has("total_discount")) {
            booking.addProperty("total_discount", Bookings.number(r.get("total_discount")));
        }
        if (r.has("is_free")) {
            booking.addProperty("is_free", r.flag("is_free"));
        }
        Bookings.recalc(store, booking);
        return Bookings.saved(store, booking);
    }

    /** A new service line of the booking for the service, done by the signed-in field worker. */
    static JsonObject newLine(Store store, Store.Account account, JsonObject service) {
        String name = Json.str(account.record, "display_name");
        JsonObject line = Json.obj("original_contractor_service_booking_id", Bookings.newServiceLineId(store),
                "service_id", Json.integer(service, "service_id"), "service_name", Json.str(service, "service_name"),
                "contractor_id", account.isFieldworker() ? account.id() : 0, "first_name", name == null ? "" : name.split(" ")[0],
                "technician", name, "display_name", name, "charge_by", Json.str(service, "charge_by"),
                "quantity", "1", "unit_price", String.valueOf(Json.number(service, "min_price")), "total", Json.number(service, "min_price"),
                "min_price", Json.number(service, "min_price"), "consider_min_price", 1, "estimate_hours", Json.number(service, "estimate_hours"),
                "service_time", Json.number(service, "estimate_hours"), "price_equasion", Json.str(service, "price_equasion"),
                "is_accepted", true, "is_rejected", false, "is_free", Json.flag(service, "is_free"),
                "allow_recurring", Json.flag(service, "allow_recurring"), "clone", 0, "is_custom", Json.flag(service, "is_custom"),
                "is_countable", Json.str(service, "is_countable"));
        JsonObject tax = store.find("tax_rates", "tax_rate_id", Json.integer(service, "tax_id"));
        line.addProperty("tax_rate_id", tax == null ? 0 : Json.integer(tax, "tax_rate_id"));
        line.addProperty("tax_value", tax == null ? 0 : Json.number(tax, "tax_rate_value"));
        return line;
    }

    /** The rates the company charges for the service. */
    private static JsonObject serviceRates(Store store, Request r) {
        if (store.signedIn(r) == null) {
            return Json.denied();
        }
        JsonObject service = store.find("services", "service_id", r.integer("service_id", 0));
        JsonObject answer = Json.ok("Service rates");
        answer.add("result", service == null ? new JsonArray() : Json.publicCopy(Json.array(service, "serviceRates")));
        return answer;
    }

    /**
     * The price of a service for the attribute values chosen (attributes: [{attribute_id,
     * value_id}]): the service's price equation over the attributes' values, else the sum of the
     * chosen values' costs, else quantity times unit price; never below the minimum price when
     * that counts; with its tax and time (a service charged by the hour takes the hours asked
     * for, its quantity). The app sends no access token with it (a customer prices a service
     * before signing in), only the company.
     */
    private static JsonObject countPrice(Store store, Request r) {
        JsonObject service = store.find("services", "service_id", r.integer("service_id", 0));
        if (service == null) {
            return Json.error("There is no service " + r.get("service_id") + ".");
        }
        Map<String, Double> variables = new HashMap<>();
        double costs = 0;
        double extraTime = 0;
        boolean anyCost = false;
        JsonArray pricesApp = new JsonArray();
        JsonObject discountType = null;
        Map<Integer, JsonElement> chosen = new HashMap<>();
        for (JsonElement e : Bookings.array(r.get("attributes"))) {
            if (e.isJsonObject()) {
                chosen.put(Json.integer(e.getAsJsonObject(), "attribute_id"), e.getAsJsonObject().get("value_id"));
            }
        }
        for (JsonElement e : Json.array(service, "attributes")) {
            JsonObject attribute = e.getAsJsonObject();
            int id = Json.integer(attribute, "attribute_id");
            JsonElement value = chosen.containsKey(id) ? chosen.get(id) : attribute.get("default_value");
            List<String> picked = new ArrayList<>();
            if (value != null && value.isJsonArray()) {
                for (JsonElement v : value.getAsJsonArray()) {
                    picked.add(v.getAsString());
                }
            } else if (value != null && !value.isJsonNull()) {
                picked.add(value.getAsString());
            }
            JsonArray values = new JsonArray();
            double number = 0;
            JsonArray listValues = Json.array(attribute, "attribute_values");
            for (String p : picked) {
                JsonObject listValue = null;
                for (JsonElement lv : listValues) {
                    JsonObject o = lv.getAsJsonObject();
                    if (p.equals(Json.str(o, "attribute_value_id")) || (listValue == null && p.equals(Json.str(o, "attribute_value")))) {
                        listValue = o;
                    }
                }
                if (listValue != null) {
                    number += Bookings.number(Json.str(listValue, "attribute_value"));
                    costs += Json.number(listValue, "cost");
                    extraTime += Json.number(listValue, "additional_time");
                    anyCost = true;
                    values.add(Json.obj("attribute_value_id", Json.str(listValue, "attribute_value_id"), "price", Json.str(listValue, "cost")));
                    if ("service_discount_type".equals(Json.str(attribute, "attribute_variable_name"))) {
                        discountType = listValue;
                    }
                } else {
                    number += Bookings.number(p);
                }
            }
            String name = Json.str(attribute, "attribute_variable_name");
            if (name != null) {
                variables.put(name, number);
            }
            pricesApp.add(Json.obj("attribute_id", id, "type", Json.str(attribute, "attribute_type"), "values", values));
        }
        double quantity = r.has("quantity") ? Bookings.number(r.get("quantity")) : 1;
        double unitPrice = Bookings.number(r.get("unit_price"));
        variables.put("quantity", quantity);
        variables.put("unit_price", unitPrice);
        double price;
        String equation = Json.str(service, "price_equasion");
        if (r.flag("is_unit_price_changed")) {
            price = quantity * unitPrice;
        } else if (equation != null && !equation.trim().isEmpty()) {
            price = new Expression(equation, variables).value();
        } else if (anyCost) {
            price = costs;
        } else {
            price = quantity * unitPrice;
        }
        if ((!r.has("consider_min_price") || r.flag("consider_min_price")) && price < Json.number(service, "min_price")) {
            price = Json.number(service, "min_price");
        }
        price = Bookings.round2(price);
        // The line the app keeps is its quantity x price: a whole line's price is shared by its quantity.
        boolean byUnit = price == Bookings.round2(quantity * unitPrice) && (r.flag("is_unit_price_changed")
                || ((equation == null || equation.trim().isEmpty()) && !anyCost));
        double lineQuantity = byUnit || quantity > 0 ? quantity : 1;
        double taxValue = r.has("tax_value") && !r.get("tax_value").isEmpty() ? Bookings.number(r.get("tax_value"))
                : Json.number(store.find("tax_rates", "tax_rate_id", Json.integer(service, "tax_id")), "tax_rate_value");
        // The line's discount and its type as the app sent them (service_discount, service_discount_type); "%" takes that share off.
        double discount = variables.containsKey("service_discount") ? variables.get("service_discount") : 0;
        int type = discountType == null ? 0 : Json.integer(discountType, "attribute_value_id");
        double lineDiscount = Bookings.round2(discountType != null && "%".equals(Json.str(discountType, "attribute_value")) ? price * discount / 100 : discount);
        JsonObject result = Json.obj("service_price", String.valueOf(price), "total", price, "price_before_discount", price,
                "service_discount", discount, "service_discount_type", type, "total_discount", lineDiscount, "discount", "0",
                "service_tax", Bookings.round2(Bookings.taxOf(store, price, taxValue)),
                "service_time", ("time".equals(Json.str(service, "charge_by")) ? quantity : Json.number(service, "estimate_hours")) + extraTime,
                "attributes_prices_app", pricesApp,
                "price_attributes", Json.obj("extra_charge", "0", "discount", String.valueOf(discount), "quantity", String.valueOf(lineQuantity),
                        "price", String.valueOf(byUnit ? unitPrice : Bookings.round2(price / lineQuantity)), "service_discount", String.valueOf(discount), "service_discount_type", type));
        JsonObject answer = Json.ok("Price worked out.");
        answer.add("result", result);
        return answer;
    }

    /** A small arithmetic expression (+ - * / and brackets) over numbers and named values. */
    static final class Expression {
        private final String text;
        private final Map<String, Double> variables;
        private int at;

        Expression(String text, Map<String, Double> variables) {
            this.text = text;
            this.variables = variables;
        }

        double value() {
            at = 0;
            double v = sum();
            skip();
            if (at < text.length()) {
                throw new IllegalArgumentException("Cannot read the price equation " + text);
            }
            return v;
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
                at++;
            }
        }

        private double sum() {
            double v = product();
            while (true) {
                skip();
                if (at < text.length() && (text.charAt(at) == '+' || text.charAt(at) == '-')) {
                    char op = text.charAt(at++);
                    double w = product();
                    v = op == '+' ? v + w : v - w;
                } else {
                    return v;
                }
            }
        }

        private double product() {
            double v = factor();
            while (true) {
                skip();
                if (at < text.length() && (text.charAt(at) == '*' || text.charAt(at) == '/')) {
                    char op = text.charAt(at++);
                    double w = factor();
                    v = op == '*' ? v * w : (w == 0 ? 0 : v / w);
                } else {
                    return v;
                }
            }
        }

        private double factor() {
            skip();
            if (at >= text.length()) {
                throw new IllegalArgumentException("Cannot read the price equation " + text);
            }
            char c = text.charAt(at);
            if (c == '(') {
                at++;
                double v = sum();
                skip();
                at++;
                return v;
            }
            if (c == '-') {
                at++;
                return -factor();
            }
            int start = at;
            if (Character.isDigit(c) || c == '.') {
                while (at < text.length() && (Character.isDigit(text.charAt(at)) || text.charAt(at) == '.')) {
                    at++;
                }
                return Double.parseDouble(text.substring(start, at));
            }
            while (at < text.length() && (Character.isLetterOrDigit(text.charAt(at)) || text.charAt(at) == '_')) {
                at++;
            }
            String name = text.substring(start, at);
            if (name.isEmpty()) {
                throw new IllegalArgumentException("Cannot read the price equation " + text);
            }
            Double v = variables.get(name);
            return v == null ? 0 : v;
        }
    }

    private static JsonObject updateDiscount(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return Json.error("There is no booking " + r.get("booking_id") + " for you.");
        }
        double discount = Bookings.number(r.get("total_discount"));
        if (discount < 0 || discount > Json.number(booking, "sub_total")) {
            return Bookings.answer(store, "error", "The discount must be between 0 and the booking's subtotal.", "booking", booking);
        }
        booking.addProperty("total_discount", discount);
        Bookings.recalc(store, booking);
        return Bookings.answer(store, "success", "The discount was saved.", "booking", booking);
    }

    /** The field worker asks the office to let them edit a booking that is locked; the office is told. */
    private static JsonObject requestEditAccess(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return Json.error("There is no booking " + r.get("booking_id") + " for you.");
        }
        store.insert("office_notifications", "id", Json.obj("booking_id", Json.integer(booking, "original_booking_id"), "user_id", account.id(),
                "text", Json.str(account.record, "display_name") + " asks to edit " + Json.str(booking, "booking_num") + ".", "created", store.now()));
        booking.addProperty("_edit_access_requested", store.now());
        return Bookings.answer(store, "success", "Your request was sent to the office.", "result", booking);
    }

    /**
     * The booking's addresses as the app now holds them (booking_address_array); the first is the
     * booking's own address.
     */
    private static JsonObject saveAddresses(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return Bookings.notSaved(store, null, "booking_id", "There is no booking " + r.get("booking_id") + " for you.");
        }
        JsonArray addresses = new JsonArray();
        for (JsonElement e : Bookings.array(r.get("booking_address_array"))) {
            JsonObject a = e.getAsJsonObject().deepCopy();
            if (Json.str(a, "street_address") == null || Json.str(a, "street_address").trim().isEmpty()) {
                return Bookings.notSaved(store, booking, "street_address", "Each address needs a street.");
            }
            if (Json.integer(a, "booking_address_id") <= 0) {
                a.addProperty("booking_address_id", store.newId("booking_addresses", "booking_address_id"));
            }
            JsonObject city = store.find("cities", "city_id", Json.integer(a, "city_id"));
            if (city != null) {
                a.addProperty("city_name", Json.str(city, "city_name"));
            }
            String full = (nz(Json.str(a, "unit_lot_number")).isEmpty() ? "" : Json.str(a, "unit_lot_number") + ", ")
                    + (nz(Json.str(a, "street_number")) + " " + nz(Json.str(a, "street_address"))).trim() + ", "
                    + (nz(Json.str(a, "suburb")) + " " + nz(Json.str(a, "state")) + " " + nz(Json.str(a, "postcode"))).trim();
            a.addProperty("booking_address", full);
            addresses.add(a);
        }
        if (addresses.size() == 0) {
            return Bookings.notSaved(store, booking, "booking_address_array", "A booking needs an address.");
        }
        booking.add("booking_address_array", addresses);
        JsonObject first = addresses.get(0).getAsJsonObject();
        // A customer who bills to the booking's address (as_booking_address) gets it too.
        JsonObject customer = store.find("customers", "customer_id", Json.integer(booking, "customer_id"));
        boolean billsHere = customer != null && Json.flag(customer, "as_booking_address");
        for (String key : new String[]{"unit_lot_number", "street_number", "street_address", "suburb", "state", "postcode", "po_box", "city_id", "lat", "lon", "booking_address"}) {
            if (first.has(key)) {
                booking.add(key, first.get(key).deepCopy());
                if (billsHere) {
                    customer.add("booking_address".equals(key) ? "address" : key, first.get(key).deepCopy());
                }
            }
        }
        store.touch(booking);
        return Bookings.saved(store, booking);
    }

    private static String nz(String s) {
        return s == null || s.equals("null") ? "" : s.trim();
    }

    /** Phone numbers the app sent that do not read as numbers, by field (null when all do). */
    static JsonObject badNumbers(Request r) {
        JsonObject bad = new JsonObject();
        for (String key : new String[]{"mobile1", "mobile2", "mobile3", "phone1", "phone2", "phone3"}) {
            String value = nz(r.get(key));
            if (!value.isEmpty() && !value.matches("\\+?[0-9 ()\\-]{6,20}")) {
                bad.addProperty(key, "\"" + value + "\" is not a phone number.");
            }
        }
        return bad.size() == 0 ? null : bad;
    }

    /**
     * Adds a contact to the booking's customer, edits one (contact_id), or with primary_contact=1
     * edits the customer's own name, numbers and e-mail addresses.
     */
    private static JsonObject addEditContact(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject customer = store.find("customers", "customer_id", r.integer("customer_id", 0));
        if (customer == null) {
            return Json.error("There is no customer " + r.get("customer_id") + ".");
        }
        JsonObject bad = badNumbers(r);
        if (bad != null) {
            JsonObject answer = Json.error("Please check the phone numbers.");
            answer.add("contact_numbers", bad);
            return answer;
        }
        JsonObject contact;
        if (r.flag("primary_contact")) {
            Bookings.copy(r, customer, "email1", "email2", "email3", "state");
            customer.addProperty("first_name1", r.get("first_name", Json.str(customer, "first_name1")));
            customer.addProperty("last_name1", r.get("last_name", Json.str(customer, "last_name1")));
            for (String key : new String[]{"mobile1", "mobile2", "mobile3", "phone1", "phone2", "phone3"}) {
                if (r.get(key) != null) {
                    customer.addProperty(key + "updated", r.get(key));
                }
            }
            customer.addProperty("name", (nz(Json.str(customer, "first_name1")) + " " + nz(Json.str(customer, "last_name1"))).trim());
            contact = null;
            for (JsonElement e : Json.array(customer, "contacts")) {
                if ("primary".equals(Json.str(e.getAsJsonObject(), "user_role"))) {
                    contact = e.getAsJsonObject();
                }
            }
        } else if (r.integer("contact_id", 0) > 0) {
            contact = contact(customer, r.integer("contact_id", 0));
            if (contact == null) {
                return Json.error("There is no contact " + r.get("contact_id") + ".");
            }
        } else {
            JsonArray contacts = Json.array(customer, "contacts");
            customer.add("contacts", contacts);
            int next = Bookings.newContactId(store);
            // The role of who added it: the app offers a contractor the edit of a contact it added.
            contact = Json.obj("customer_contact_id", next, "user_role",
                    account.isCustomer() ? Store.CUSTOMER : account.isOfficeUser() ? Store.OFFICE_USER : "contractor");
            contacts.add(contact);
        }
        if (contact != null) {
            Bookings.copy(r, contact, "title", "first_name", "last_name", "mobile1", "mobile2", "mobile3", "phone1", "phone2", "phone3",
                    "email1", "email2", "email3");
        }
        touchCustomer(store, customer);
        JsonObject answer = Json.ok(r.integer("contact_id", 0) > 0 || r.flag("primary_contact") ? "The contact was saved." : "The contact was added.");
        answer.add("result", contact == null ? Json.publicCopy(customer) : contact.deepCopy());
        return answer;
    }

    static JsonObject contact(JsonObject customer, int id) {
        for (JsonElement e : Json.array(customer, "contacts")) {
            if (Json.integer(e.getAsJsonObject(), "customer_contact_id") == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Marks the customer's bookings as changed, so the next sync brings the customer again. */
    static void touchCustomer(Store store, JsonObject customer) {
        for (JsonObject b : store.where("bookings", "customer_id", String.valueOf(Json.integer(customer, "customer_id")))) {
            store.touch(b);
        }
    }

    private static JsonObject deleteContact(Store store, Request r) {
        if (store.signedIn(r) == null) {
            return Json.denied();
        }
        int id = r.integer("contact_id", 0);
        for (JsonElement c : store.table("customers")) {
            JsonObject customer = c.getAsJsonObject();
            JsonObject contact = contact(customer, id);
            if (contact != null) {
                if ("primary".equals(Json.str(contact, "user_role"))) {
                    return Json.error("The primary contact cannot be deleted.");
                }
                Json.array(customer, "contacts").remove(contact);
                touchCustomer(store, customer);
                return Json.ok("The contact was deleted.");
            }
        }
        return Json.error("There is no contact " + id + ".");
    }

    /** The customer the request names: customer_id, or the signed-in customer. */
    private static JsonObject customerOf(Store store, Store.Account account, Request r) {
        if (account.isCustomer() && r.integer("customer_id", 0) <= 0) {
            return account.record;
        }
        return store.find("customers", "customer_id", r.integer("customer_id", 0));
    }

    /** The text a saved property shows: its first field's value. */
    private static String primaryValue(JsonObject customerProperty) {
        JsonArray values = Json.array(customerProperty, "values");
        return values.size() == 0 ? "" : nz(Json.str(values.get(0).getAsJsonObject(), "field_value"));
    }

    /**
     * The company's property kinds, each with the customer's saved properties of that kind and
     * whether the booking (booking_id) has them.
     */
    private static JsonObject customerProperties(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        boolean company = r.integer("company_id", -1) == Json.integer(store.section("company"), "company_id");
        if (account == null && !company) {
            return Json.denied();
        }
        JsonObject customer = account == null ? store.find("customers", "customer_id", r.integer("customer_id", 0)) : customerOf(store, account, r);
        JsonObject booking = r.integer("booking_id", 0) > 0 ? store.find("bookings", "original_booking_id", r.integer("booking_id", 0)) : null;
        JsonArray result = new JsonArray();
        for (JsonElement e : store.table("properties")) {
            JsonObject property = e.getAsJsonObject();
            JsonArray values = new JsonArray();
            for (JsonElement cp : store.table("customer_properties")) {
                JsonObject saved = cp.getAsJsonObject();
                if (customer != null && Json.integer(saved, "customer_id") == Json.integer(customer, "customer_id")
                        && Json.integer(saved, "property_id") == Json.integer(property, "property_id")) {
                    values.add(Json.obj("customer_property_id", Json.integer(saved, "customer_property_id"),
                            "customer_property_name", primaryValue(saved), "property_id", Json.integer(property, "property_id"),
                            "value_extra_details", Json.str(saved, "value_extra_details"),
                            "checked", selectedIds(booking).contains(Json.integer(saved, "customer_property_id"))));
                }
            }
            result.add(Json.obj("property_id", Json.integer(property, "property_id"), "property_name", Json.str(property, "property_name"),
                    "mandatory", Json.flag(property, "mandatory"), "values", values));
        }
        return Json.obj("authrezed", true, "success", true, "type", "success", "result", result);
    }

    /** The company's property kinds with their fields, for adding a property. */
    private static JsonObject companyProperties(Store store, Request r) {
        boolean company = r.integer("company_id", -1) == Json.integer(store.section("company"), "company_id");
        if (store.signedIn(r) == null && !company) {
            return Json.denied();
        }
        JsonArray properties = new JsonArray();
        for (JsonElement e : store.table("properties")) {
            JsonObject property = e.getAsJsonObject();
            properties.add(Json.obj("property_id", Json.integer(property, "property_id"), "property_name", Json.str(property, "property_name"),
                    "value", Json.str(property, "property_name"), "mandatory", Json.flag(property, "mandatory"),
                    "fields", Json.publicCopy(Json.array(property, "fields"))));
        }
        return Json.obj("authrezed", true, "type", "success", "properties", properties);
    }

    /** A property kind's fields, filled with the customer's saved values when customer_property_id names one. */
    private static JsonObject propertyFields(Store store, Request r) {
        if (store.signedIn(r) == null) {
            return Json.denied();
        }
        JsonObject saved = store.find("customer_properties", "customer_property_id", r.integer("customer_property_id", 0));
        JsonObject property = store.find("properties", "property_id", saved != null ? Json.integer(saved, "property_id") : r.integer("property_id", 0));
        if (property == null) {
            return Json.error("There is no such property.");
        }
        JsonArray fields = new JsonArray();
        for (JsonElement e : Json.array(property, "fields")) {
            JsonObject field = Json.publicCopy(e.getAsJsonObject());
            for (JsonElement v : Json.array(saved, "values")) {
                JsonObject value = v.getAsJsonObject();
                if (Json.integer(value, "field_id") == Json.integer(field, "property_field_id")) {
                    field.addProperty("value", Json.str(value, "field_value"));
                    field.addProperty("value_extra_details", Json.str(value, "value_extra_details"));
                    field.addProperty("customer_property_field_value_id", Json.integer(value, "customer_property_field_value_id"));
                }
            }
            fields.add(field);
        }
        return Json.obj("authrezed", true, "type", "success", "property_id", Json.integer(property, "property_id"),
                "customer_property_id", saved == null ? 0 : Json.integer(saved, "customer_property_id"),
                "value", saved == null ? Json.str(property, "property_name") : primaryValue(saved), "fields", fields);
    }

    /**
     * Saves a property of the customer (data: the fields' values): a new one with is_new=1, else
     * the one customer_property_id names. Required fields must have a value.
     */
    private static JsonObject savePropertyFields(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject customer = customerOf(store, account, r);
        JsonObject property = store.find("properties", "property_id", r.integer("property_id", 0));
        if (customer == null || property == null) {
            return Json.error("There is no such customer or property.");
        }
        JsonArray data = Bookings.array(r.get("data"));
        JsonArray values = new JsonArray();
        int n = 1;
        for (JsonElement e : data) {
            JsonObject v = e.getAsJsonObject();
            values.add(Json.obj("customer_property_field_value_id", n++, "field_id", Json.integer(v, "field_id"),
                    "field_value", Json.str(v, "field_value"), "value_extra_details", Json.str(v, "value_extra_details"),
                    "order", Json.integer(v, "order"), "is_address", Json.integer(v, "is_address")));
        }
        for (JsonElement e : Json.array(property, "fields")) {
            JsonObject field = e.getAsJsonObject();
            if (Json.flag(field, "is_required")) {
                boolean given = false;
                for (JsonElement v : values) {
                    given |= Json.integer(v.getAsJsonObject(), "field_id") == Json.integer(field, "property_field_id")
                            && !nz(Json.str(v.getAsJsonObject(), "field_value")).isEmpty();
                }
                if (!given) {
                    return Json.error(Json.str(field, "property_field_name") + " is required.");
                }
            }
        }
        JsonObject saved = r.integer("is_new", 0) == 1 ? null : store.find("customer_properties", "customer_property_id", r.integer("customer_property_id", 0));
        if (saved == null) {
            saved = store.insert("customer_properties", "customer_property_id", Json.obj("customer_id", Json.integer(customer, "customer_id"),
                    "property_id", Json.integer(property, "property_id")));
        }
        saved.add("values", values);
        String extra = null;
        for (JsonElement v : values) {
            if (Json.integer(v.getAsJsonObject(), "is_address") == 1) {
                extra = Json.str(v.getAsJsonObject(), "value_extra_details");
            }
        }
        saved.addProperty("value_extra_details", extra);
        touchCustomer(store, customer);
        JsonObject answer = Json.ok("The property was saved.");
        answer.addProperty("customer_property_id", Json.integer(saved, "customer_property_id"));
        answer.addProperty("customer_primary_field_vlaue", primaryValue(saved));
        answer.addProperty("value_extra_details", extra);
        return answer;
    }

    /** The customer's properties the booking is for (customer_property_ids). */
    private static JsonObject bookingProperties(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return Json.error("There is no booking " + r.get("booking_id") + " for you.");
        }
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : Bookings.array(r.get("customer_property_ids"))) {
            ids.add(e.getAsInt());
        }
        booking.add("selected_properties", selectedProperties(store, Json.integer(booking, "customer_id"), ids));
        store.touch(booking);
        return Bookings.answer(store, "success", "The booking's properties were saved.", "booking", booking);
    }

    /**
     * The customer's saved properties chosen for a booking, as the booking keeps them
     * (BookingSelectedProperties: the property kind's name, the property's value and its id).
     */
    static JsonArray selectedProperties(Store store, int customerId, List<Integer> ids) {
        JsonArray out = new JsonArray();
        for (int id : ids) {
            JsonObject saved = store.find("customer_properties", "customer_property_id", id);
            if (saved != null && Json.integer(saved, "customer_id") == customerId) {
                JsonObject property = store.find("properties", "property_id", Json.integer(saved, "property_id"));
                out.add(Json.obj("customer_property_id", id, "property_id", Json.integer(saved, "property_id"),
                        "name", Json.str(property, "property_name"), "value", primaryValue(saved), "value_ids", String.valueOf(id)));
            }
        }
        return out;
    }

    /** The ids of the customer's properties the booking is for. */
    static List<Integer> selectedIds(JsonObject booking) {
        List<Integer> out = new ArrayList<>();
        for (JsonElement e : Json.array(booking, "selected_properties")) {
            out.add(e.isJsonObject() ? Json.integer(e.getAsJsonObject(), "customer_property_id") : e.getAsInt());
        }
        return out;
    }

    /** The company's custom fields for customers, or for field workers (item_type user). */
    private static JsonObject companyCustomFields(Store store, Request r) {
        if (store.signedIn(r) == null) {
            return Json.denied();
        }
        String itemType = r.get("item_type", "customer");
        JsonArray result = new JsonArray();
        for (JsonElement e : store.table("custom_fields")) {
            if (itemType.equalsIgnoreCase(Json.str(e.getAsJsonObject(), "item_type"))) {
                result.add(Json.publicCopy(e));
            }
        }
        JsonObject answer = Json.ok(result.size() + " custom field(s)");
        answer.add("result", result);
        return answer;
    }

    /**
     * Saves the values of custom fields (attributes: [{attribute_id, value_id}]) for the field
     * worker (item_type user) or a customer, as their custom_fields.
     */
    private static JsonObject saveCustomFields(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        boolean user = "user".equalsIgnoreCase(r.get("item_type"));
        JsonObject owner = user ? account.record : customerOf(store, account, r);
        if (owner == null) {
            return Json.error("There is no customer " + r.get("customer_id") + ".");
        }
        StringBuilder error = new StringBuilder();
        JsonArray fields = customFields(store, r.get("attributes"), error);
        if (fields == null) {
            return Json.error(error.toString());
        }
        owner.add("custom_fields", fields);
        if (!user) {
            touchCustomer(store, owner);
        }
        JsonObject answer = Json.ok("The custom fields were saved.");
        answer.add("custom_fields", fields.deepCopy());
        return answer;
    }

    /**
     * Custom field values as kept on a user or customer, from what the app sends (attributes:
     * [{attribute_id, value_id}], value_id a value's id, a list of them, or text); null with the
     * reason in error when a required one is missing (with error null, none is required).
     */
    static JsonArray customFields(Store store, String attributes, StringBuilder error) {
        JsonArray fields = new JsonArray();
        int n = 1;
        for (JsonElement e : Bookings.array(attributes)) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject sent = e.getAsJsonObject();
            JsonObject field = store.find("custom_fields", "attribute_id", Json.integer(sent, "attribute_id"));
            if (field == null) {
                continue;
            }
            JsonArray values = new JsonArray();
            JsonElement value = sent.get("value_id");
            List<String> picked = new ArrayList<>();
            if (value != null && value.isJsonArray()) {
                for (JsonElement v : value.getAsJsonArray()) {
                    picked.add(v.getAsString());
                }
            } else if (value != null && !value.isJsonNull()) {
                picked.add(value.getAsString());
            }
            if (error != null && Json.flag(field, "mandatory") && (picked.isEmpty() || picked.get(0).trim().isEmpty())) {
                error.append(Json.str(field, "attribute_name")).append(" is required.");
                return null;
            }
            for (String p : picked) {
                String text = p;
                for (JsonElement lv : Json.array(field, "attribute_values")) {
                    if (p.equals(Json.str(lv.getAsJsonObject(), "attribute_value_id"))) {
                        text = Json.str(lv.getAsJsonObject(), "attribute_value");
                    }
                }
                values.add(Json.obj("id", n++, "attribute_value_id", Json.flag(field, "is_list") ? p : "0", "value", text));
            }
            fields.add(Json.obj("id", Json.integer(field, "attribute_id"), "attribute_id", Json.integer(field, "attribute_id"),
                    "attribute_name", Json.str(field, "attribute_name"), "attribute_type", Json.str(field, "attribute_type"),
                    "attribute_values", values));
        }
        return fields;
    }

    /**
     * Checks phone numbers (numbers: JSON list); with return_full_number=1 each comes back in full
     * international form (the company's country code before a local number).
     */
    private static JsonObject verifyNumbers(Store store, Request r) {
        String code = "+" + Json.integer(store.section("settings"), "country_key");
        JsonArray full = new JsonArray();
        boolean valid = true;
        for (String number : Bookings.strings(r.get("numbers"))) {
            String n = number.trim();
            if (!n.matches("\\+?[0-9 ()\\-]{6,20}")) {
                valid = false;
                full.add(n);
                continue;
            }
            String digits = n.replaceAll("[^0-9+]", "");
            full.add(digits.startsWith("+") ? digits : code + (digits.startsWith("0") ? digits.substring(1) : digits));
        }
        JsonObject answer = valid ? Json.ok("The numbers are valid.") : Json.error("Some numbers are not valid.");
        answer.addProperty("is_valid", valid);
        answer.add("full_numbers", full);
        answer.addProperty("success", valid);
        return answer;
    }

    /**
     * The bookings of the booking's series (parent_id) waiting for the field worker's answer, but
     * those he declined; name is the booking's status, an accepted booking's assignment_status "assigned".
     */
    private static JsonObject repeatedBookings(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.obj("authorized", false, "authrezed", false, "type", "error", "msg", "You are not authorized, please log in again.");
        }
        JsonObject booking = Bookings.find(store, account, r);
        JsonArray result = new JsonArray();
        if (booking != null) {
            int parent = Json.integer(booking, "parent_id") > 0 ? Json.integer(booking, "parent_id") : Json.integer(booking, "original_booking_id");
            for (JsonElement e : store.table("bookings")) {
                JsonObject b = e.getAsJsonObject();
                if (store.canSee(account, b) && (Json.integer(b, "parent_id") == parent || Json.integer(b, "original_booking_id") == parent)
                        && !BookingActionEndpoints.declinedBy(account, b)) {
                    JsonObject customer = store.find("customers", "customer_id", Json.integer(b, "customer_id"));
                    result.add(Json.obj("booking_id", Json.integer(b, "original_booking_id"), "contractor_id", Json.integer(b, "contractor_id"),
                            "name", Json.str(b, "status"), "assignment_status", "accepted".equals(Json.str(b, "accept_status")) ? "assigned" : Json.str(b, "accept_status"),
                            "booking_start", Json.str(b, "booking_start"), "booking_end", Json.str(b, "booking_end"),
                            "booking_distance", Json.str(b, "booking_distance"), "business_type", Json.str(b, "business_type"),
                            "customer_customer_type", Json.str(customer, "customer_type"), "customer_business_name", Json.str(customer, "business_name"),
                            "first_name", Json.str(customer, "first_name1"), "last_name", Json.str(customer, "last_name1"),
                            "qoute", Bookings.total(b), "street_address", Json.str(b, "street_address"), "suburb", Json.str(b, "suburb"),
                            "postcode", Json.str(b, "postcode"), "is_free", Json.flag(b, "is_free")));
                }
            }
        }
        return Json.obj("authorized", true, "authrezed", true, "type", "success", "msg", result.size() + " booking(s)", "result", result);
    }

    private static final DateTimeFormatter DAY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * The dates a booking repeats on: once on the day of customized_start, or (repeat_booking=1)
     * every booking_frequency days, weeks (on selected_days), months, years or two weeks
     * (booking_frequency_type 1 to 5) up to the day of customized_end or count_bookings times.
     */
    private static JsonObject repeatedDates(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        JsonObject booking = account == null ? null : Bookings.find(store, account, r);
        if (booking == null) {
            return Json.obj("authorized", account != null, "authrezed", account != null, "type", "error", "msg", "There is no booking " + r.get("booking_id") + " for you.");
        }
        LocalDateTime firstStart;
        LocalDateTime lastEnd;
        try {
            firstStart = LocalDateTime.parse(r.get("customized_start", "").trim(), DAY_TIME);
            lastEnd = LocalDateTime.parse(r.get("customized_end", "").trim(), DAY_TIME);
        } catch (Exception e) {
            return Json.obj("authorized", true, "type", "error", "msg", "The dates could not be read.");
        }
        long length = store.epoch(Json.str(booking, "booking_end")) - store.epoch(Json.str(booking, "booking_start"));
        List<LocalDate> days = new ArrayList<>();
        if (!r.flag("repeat_booking")) {
            days.add(firstStart.toLocalDate());
        } else {
            int every = Math.max(1, r.integer("booking_frequency", 1));
            int type = r.integer("booking_frequency_type", 1);
            int count = r.integer("count_bookings", 0);
            List<DayOfWeek> weekDays = new ArrayList<>();
            for (String d : Bookings.strings(r.get("selected_days"))) {
                for (DayOfWeek w : DayOfWeek.values()) {
                    if (w.name().toLowerCase(Locale.ENGLISH).startsWith(d.trim().toLowerCase(Locale.ENGLISH))) {
                        weekDays.add(w);
                    }
                }
            }
            LocalDate day = firstStart.toLocalDate();
            LocalDate last = count > 0 ? day.plusYears(5) : lastEnd.toLocalDate();
            int step = 0;
            while (!day.isAfter(last) && days.size() < (count > 0 ? count : 366)) {
                if (type == 2 && !weekDays.isEmpty()) {
                    LocalDate weekStart = day.minusDays(day.getDayOfWeek().getValue() - 1);
                    for (DayOfWeek w : weekDays) {
                        LocalDate d = weekStart.plusDays(w.getValue() - 1);
                        if (!d.isBefore(firstStart.toLocalDate()) && !d.isAfter(last) && (count == 0 || days.size() < count) && !days.contains(d)) {
                            days.add(d);
                        }
                    }
                } else {
                    days.add(day);
                }
                step++;
                LocalDate base = firstStart.toLocalDate();
                switch (type) {
                    case 2:
                        day = base.plusWeeks((long) every * step);
                        break;
                    case 3:
                        day = base.plusMonths((long) every * step);
                        break;
                    case 4:
                        day = base.plusYears((long) every * step);
                        break;
                    case 5:
                        day = base.plusWeeks(2L * every * step);
                        break;
                    default:
                        day = base.plusDays((long) every * step);
                        break;
                }
            }
        }
        JsonArray starts = new JsonArray();
        JsonArray ends = new JsonArray();
        for (LocalDate d : days) {
            LocalDateTime start = d.atTime(firstStart.toLocalTime());
            starts.add(start.format(DAY_TIME));
            ends.add(start.plusSeconds(Math.max(0, length)).format(DAY_TIME));
        }
        return Json.obj("authorized", true, "authrezed", true, "type", days.isEmpty() ? "error" : "success",
                "msg", days.isEmpty() ? "No dates fall in that range." : days.size() + " date(s)", "customized_start", starts, "customized_end", ends);
    }

    /**
     * Makes the booking again on each date confirmed (customized_start and customized_end, JSON
     * lists of "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss"), as bookings of its series (parent_id).
     */
    private static JsonObject confirmRepeatedDates(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject booking = Bookings.find(store, account, r);
        if (booking == null) {
            return Json.error("There is no booking " + r.get("booking_id") + " for you.");
        }
        List<String> starts = Bookings.strings(r.get("customized_start"));
        List<String> ends = Bookings.strings(r.get("customized_end"));
        int parent = Json.integer(booking, "parent_id") > 0 ? Json.integer(booking, "parent_id") : Json.integer(booking, "original_booking_id");
        int made = 0;
        for (int i = 0; i < starts.size() && i < ends.size(); i++) {
            // The app sends the days alone; each copy keeps the booking's times of day.
            long start = store.epoch(starts.get(i).trim().length() <= 10
                    ? starts.get(i).trim() + Json.str(booking, "booking_start").substring(10) : starts.get(i));
            long end = store.epoch(ends.get(i).trim().length() <= 10
                    ? ends.get(i).trim() + Json.str(booking, "booking_end").substring(10) : ends.get(i));
            if (start < 0 || end < start) {
                return Json.error("The date " + starts.get(i) + " could not be read.");
            }
            JsonObject copy = copyBooking(store, booking, store.dateTime(start), store.dateTime(end));
            copy.addProperty("parent_id", parent);
            made++;
        }
        booking.addProperty("parent_id", parent == Json.integer(booking, "original_booking_id") ? 0 : parent);
        store.touch(booking);
        return Json.ok(made + " repeated booking(s) were made.");
    }

    /** A new booking like the one given, on other times, not started, with no invoice. */
    static JsonObject copyBooking(Store store, JsonObject booking, String start, String end) {
        JsonObject copy = booking.deepCopy();
        for (String key : new String[]{"invoice", "estimate", "complaints", "job_start_time", "job_finish_time", "selected_properties", "_updated"}) {
            copy.remove(key);
        }
        int id = store.newId("bookings", "original_booking_id");
        copy.addProperty("original_booking_id", id);
        copy.addProperty("booking_num", "B-" + id);
        copy.addProperty("booking_start", start);
        copy.addProperty("booking_end", end);
        copy.addProperty("status", "To Do");
        copy.addProperty("created", store.now());
        copy.addProperty("is_visited", 2);
        copy.addProperty("scheduled_visit_job_status", 0);
        copy.addProperty("visit_confirmed", false);
        copy.addProperty("paid_amount", 0);
        copy.addProperty("refund", 0);
        copy.addProperty("convert_status", "booking");
        for (JsonElement e : Json.array(copy, "services")) {
            e.getAsJsonObject().addProperty("original_contractor_service_booking_id", Bookings.newServiceLineId(store));
        }
        JsonArray visits = new JsonArray();
        for (JsonElement e : Json.array(booking, "merged_multiple_days")) {
            if (Json.flag(e.getAsJsonObject(), "is_base")) {
                JsonObject v = e.getAsJsonObject().deepCopy();
                v.remove("_events");
                v.remove("job_start");
                v.remove("job_end");
                int visitId = Bookings.newVisitId(store);
                v.addProperty("multipleDay_id", visitId);
                v.addProperty("booking_start", start);
                v.addProperty("booking_end", end);
                v.addProperty("is_visited", 2);
                v.addProperty("scheduled_visit_job_status", 0);
                v.addProperty("visit_confirmed", false);
                JsonArray ids = new JsonArray();
                ids.add(visitId);
                v.add("original_visit_ids", ids);
                visits.add(v);
            }
        }
        copy.add("merged_multiple_days", visits);
        store.table("bookings").add(copy);
        Bookings.recalc(store, copy);
        return copy;
    }
}
