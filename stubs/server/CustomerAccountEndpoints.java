// Stand-in for the company's web service (not to be had): the customer's account — signing up,
// logging in (e-mail, Google, Facebook, or a booking number as a guest), referral codes, the
// password reset by code, profiles (basic, personal, business), avatar, saved addresses and
// properties.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class CustomerAccountEndpoints implements Endpoints {

    @Override
    public void register(Router router, final Store store) {
        router.on("sign-up-customer", r -> signUp(store, r));
        router.on("login-customer", r -> login(store, r));
        router.on("customer-login", r -> loginByBooking(store, r));
        router.on("generate-referral-code", r -> referralCode(store, r));
        router.on("check-referral-code-validity", r -> checkReferralCode(store, r));
        router.on("check-verification-code", r -> checkVerificationCode(store, r));
        router.on("change-password", r -> changePassword(store, r));
        router.on("get-customer-profile", r -> profile(store, r));
        router.on("edit-personal-customer-profile", r -> editPersonal(store, r));
        router.on("add-edit-business-customer-profile", r -> editBusiness(store, r));
        router.on("delete-business-customer-profile", r -> deleteBusiness(store, r));
        router.on("edit-basic-customer-profile", r -> editBasic(store, r));
        router.on("upload-customer-avatar", r -> uploadAvatar(store, r));
        router.on("delete-customer-avatar", r -> deleteAvatar(store, r));
        router.on("customer/get-customer-address", r -> addresses(store, r));
        router.on("customer/save-customer-address", r -> saveAddress(store, r));
        router.on("customer/delete-customer-address", r -> deleteAddress(store, r));
        router.on("delete-customer-property", r -> deleteProperty(store, r));
    }

    private static JsonObject refusal(String msg) {
        return Json.obj("authrezed", false, "type", "error", "msg", msg);
    }

    // ---- accounts

    /** The customer (not a guest) with this e-mail address, or null. */
    static JsonObject byEmail(Store store, String email) {
        for (JsonElement e : store.table("customers")) {
            JsonObject c = e.getAsJsonObject();
            if (email != null && email.trim().equalsIgnoreCase(Json.str(c, "email1")) && !Json.flag(c, "_guest")) {
                return c;
            }
        }
        return null;
    }

    /**
     * A new customer record (residential, in the company's country) with one primary contact and
     * a referral code; a guest until an account is made for it.
     */
    static JsonObject newCustomer(Store store, String first, String last, String email, String mobile, boolean guest) {
        JsonObject company = store.section("company");
        JsonObject c = Json.obj("name", (Customers.text(first) + " " + Customers.text(last)).trim(), "title1", "",
                "first_name1", Customers.text(first), "last_name1", Customers.text(last), "email1", Customers.text(email),
                "mobile1updated", Customers.text(mobile), "phone1updated", "", "customer_type", "Residential", "customer_type_id", 1,
                "unit_lot_number", "", "street_number", "", "street_address", "", "suburb", "", "state", "", "postcode", "",
                "city", "", "city_id", 0, "country", Json.str(company, "country_name"), "country_id", Json.integer(company, "country_id"),
                "country_code", "AU", "address", "", "lat", "0", "lon", "0", "timezone", store.zone().getId(),
                "get_first_time_offer", Json.integer(store.section("settings"), "enabled_first_time_offer_new") == 1,
                "as_booking_address", true, "notes", "", "customer_avatar", "", "created", store.now(), "_guest", guest);
        JsonArray contacts = new JsonArray();
        contacts.add(Json.obj("customer_contact_id", Customers.newContactId(store), "title", "", "first_name", Customers.text(first),
                "last_name", Customers.text(last), "mobile1", Customers.text(mobile), "email1", Customers.text(email), "user_role", "primary"));
        c.add("contacts", contacts);
        c.add("custom_fields", new JsonArray());
        store.insert("customers", "customer_id", c);
        c.addProperty("referral_code", referralCodeFor(c));
        return c;
    }

    private static String referralCodeFor(JsonObject customer) {
        String letters = Customers.text(Json.str(customer, "first_name1")).toUpperCase().replaceAll("[^A-Z]", "");
        String prefix = letters.length() > 6 ? letters.substring(0, 6) : letters.isEmpty() ? "FRIEND" : letters;
        // eight characters at least, the length the app checks a code at: CHRIS021
        return prefix + String.format("%0" + (8 - prefix.length()) + "d", Json.integer(customer, "customer_id"));
    }

    /** The customer as a customer search and sign-up read it (SearchCustomer). */
    static JsonObject searchItem(Store store, JsonObject c) {
        JsonObject city = store.find("cities", "city_id", Json.integer(c, "city_id"));
        return Json.obj("customer_id", Json.integer(c, "customer_id"), "customer_type_id", Json.integer(c, "customer_type_id"),
                "customer_type", Json.str(c, "customer_type"), "user_role", Store.CUSTOMER, "title", Json.str(c, "title1"),
                "first_name", Json.str(c, "first_name1"), "last_name", Json.str(c, "last_name1"), "business_name", Json.str(c, "business_name"),
                "email1", Json.str(c, "email1"), "email2", Json.str(c, "email2"), "email3", Json.str(c, "email3"),
                "mobile1updated", Json.str(c, "mobile1updated"), "mobile2updated", Json.str(c, "mobile2updated"), "mobile3updated", Json.str(c, "mobile3updated"),
                "phone1updated", Json.str(c, "phone1updated"), "phone2updated", Json.str(c, "phone2updated"), "phone3updated", Json.str(c, "phone3updated"),
                "unit_lot_number", Json.str(c, "unit_lot_number"), "street_number", Json.str(c, "street_number"),
                "street_address", Json.str(c, "street_address"), "suburb", Json.str(c, "suburb"), "state", Json.str(c, "state"),
                "postcode", Json.str(c, "postcode"), "city_id", Json.integer(c, "city_id"), "city_name", city == null ? Json.str(c, "city") : Json.str(city, "city_name"),
                "country_name", Json.str(c, "country"), "lat", Json.str(c, "lat"), "lon", Json.str(c, "lon"), "timezone", Json.str(c, "timezone"),
                "as_booking_address", Json.flag(c, "as_booking_address"));
    }

    /** A phone number the app may keep: empty, or 8 to 15 digits with an optional leading +. */
    static boolean validPhone(String phone) {
        String p = phone == null ? "" : phone.replaceAll("[\\s()-]", "");
        return p.isEmpty() || p.matches("\\+?[0-9]{8,15}");
    }

    /**
     * Makes a customer account: by e-mail with a password of five or more characters, or by a
     * Google or Facebook id; a guest record with the same e-mail becomes the account.
     */
    private static JsonObject signUp(Store store, Request r) {
        String email = r.get("email", "").trim();
        String google = r.get("google_uid", "").trim();
        String facebook = r.get("facebook_uid", "").trim();
        String mobile = r.get("mobile1", "").trim();
        boolean social = !google.isEmpty() || !facebook.isEmpty();
        if (!Customers.validEmail(email)) {
            return Json.obj("authrezed", true, "type", "error", "msg", "Please enter a valid email address.");
        }
        if (r.get("first_name", "").trim().isEmpty() && !social) {
            return Json.obj("authrezed", true, "type", "error", "msg", "Please enter your first name.");
        }
        if (!social && r.get("password", "").length() < 5) {
            return Json.obj("authrezed", true, "type", "error", "msg", "The password needs at least 5 characters.");
        }
        if (!validPhone(mobile)) {
            return Json.obj("authrezed", true, "type", "error", "msg", "Please check the mobile number.",
                    "contact_numbers", Json.obj("mobile1", "Please enter a valid mobile number."));
        }
        if (byEmail(store, email) != null) {
            return Json.obj("authrezed", true, "type", "error", "msg", "There is already an account with the email address " + email + ". Please log in.");
        }
        JsonObject customer = null;
        for (JsonElement e : store.table("customers")) {
            if (email.equalsIgnoreCase(Json.str(e.getAsJsonObject(), "email1")) && Json.flag(e.getAsJsonObject(), "_guest")) {
                customer = e.getAsJsonObject();
            }
        }
        if (customer == null) {
            customer = newCustomer(store, r.get("first_name", ""), r.get("last_name", ""), email, mobile, false);
        } else {
            customer.addProperty("first_name1", r.get("first_name", Json.str(customer, "first_name1")));
            customer.addProperty("last_name1", r.get("last_name", Json.str(customer, "last_name1")));
            customer.addProperty("name", (Customers.text(Json.str(customer, "first_name1")) + " " + Customers.text(Json.str(customer, "last_name1"))).trim());
            if (!mobile.isEmpty()) {
                customer.addProperty("mobile1updated", mobile);
            }
        }
        customer.addProperty("_guest", false);
        customer.addProperty("password", social ? "" : r.get("password", ""));
        if (!google.isEmpty()) {
            customer.addProperty("_google_uid", google);
        }
        if (!facebook.isEmpty()) {
            customer.addProperty("_facebook_uid", facebook);
        }
        return Json.obj("authrezed", true, "type", "success",
                "msg", social ? "Your account was created." : "Your account was created. Please log in with " + email + ".",
                "result", searchItem(store, customer));
    }

    /**
     * Logs a customer in by e-mail and password or by Google or Facebook id. An unknown social id
     * answers is_active and available false, so the app makes the account. booking_id names an
     * estimate made as a guest, which becomes the customer's.
     */
    private static JsonObject login(Store store, Request r) {
        String google = r.get("google_uid", "").trim();
        String facebook = r.get("facebook_uid", "").trim();
        JsonObject customer = null;
        if (!google.isEmpty() || !facebook.isEmpty()) {
            for (JsonElement e : store.table("customers")) {
                JsonObject c = e.getAsJsonObject();
                if ((!google.isEmpty() && google.equals(Json.str(c, "_google_uid"))) || (!facebook.isEmpty() && facebook.equals(Json.str(c, "_facebook_uid")))) {
                    customer = c;
                }
            }
            if (customer == null) {
                return Json.obj("authrezed", false, "type", "error", "is_active", false, "available", false,
                        "msg", "There is no account for this " + (google.isEmpty() ? "Facebook" : "Google") + " login yet.");
            }
        } else {
            String email = r.get("email", "").trim();
            customer = byEmail(store, email);
            if (customer == null) {
                return refusal("There is no account with the email address " + email + ".");
            }
            if (!Store.passwordMatches(Customers.accountOf(customer), r.get("password", ""))) {
                return refusal("The email address or password is incorrect.");
            }
        }
        if (Json.flag(customer, "_blocked")) {
            return Json.obj("authrezed", false, "type", "error", "is_active", false, "available", true, "msg", "This account is not active.");
        }
        Store.Account account = Customers.accountOf(customer);
        if (r.has("booking_id")) {
            JsonObject estimate = store.find("bookings", "original_booking_id", r.integer("booking_id", 0));
            JsonObject owner = estimate == null ? null : Customers.record(store, Json.integer(estimate, "customer_id"));
            if (owner != null && Json.flag(owner, "_guest")) {
                estimate.addProperty("customer_id", account.id());
                store.touch(estimate);
            }
        }
        JsonObject answer = AccountEndpoints.signIn(store, account, r);
        JsonObject result = Json.object(answer, "result");
        if (result != null) {
            Customers.addAttachmentPaths(store, result, r);
            result.addProperty("timezone", Json.str(customer, "timezone"));
        }
        return answer;
    }

    /**
     * A guest opens one booking by its number and the customer's e-mail or phone number: the
     * booking download answer with the customer's new access token.
     */
    private static JsonObject loginByBooking(Store store, Request r) {
        String number = r.get("booking_num", "").trim();
        String contact = r.get("customer_contact", "").trim();
        for (JsonElement e : store.table("bookings")) {
            JsonObject booking = e.getAsJsonObject();
            if (!number.equalsIgnoreCase(Json.str(booking, "booking_num"))) {
                continue;
            }
            JsonObject customer = Customers.record(store, Json.integer(booking, "customer_id"));
            if (customer == null || !contactMatches(customer, contact)) {
                break;
            }
            Store.Account account = Customers.accountOf(customer);
            String token = store.issueToken(account);
            AccountEndpoints.rememberDevice(store, account, r, r.get("devicetoken"));
            List<JsonObject> one = new ArrayList<>();
            one.add(booking);
            JsonObject answer = BookingSyncEndpoints.bookingsAnswer(store, r, one, true, "Booking " + number);
            answer.addProperty("access_token", token);
            answer.addProperty("timezone", Json.str(customer, "timezone"));
            answer.addProperty("company_id", Json.integer(store.section("company"), "company_id"));
            return answer;
        }
        return refusal("The booking number and the email address or phone number do not match a booking.");
    }

    /** Whether the text is the customer's (or a contact's) e-mail address or phone number. */
    private static boolean contactMatches(JsonObject customer, String contact) {
        if (contact.isEmpty()) {
            return false;
        }
        List<String> emails = new ArrayList<>();
        List<String> phones = new ArrayList<>();
        for (String key : new String[]{"email1", "email2", "email3"}) {
            emails.add(Json.str(customer, key));
        }
        for (String key : new String[]{"mobile1updated", "mobile2updated", "mobile3updated", "phone1updated", "phone2updated", "phone3updated"}) {
            phones.add(Json.str(customer, key));
        }
        for (JsonElement e : Json.array(customer, "contacts")) {
            emails.add(Json.str(e.getAsJsonObject(), "email1"));
            phones.add(Json.str(e.getAsJsonObject(), "mobile1"));
        }
        for (String email : emails) {
            if (email != null && email.trim().equalsIgnoreCase(contact)) {
                return true;
            }
        }
        String digits = Customers.phoneDigits(contact);
        for (String phone : phones) {
            if (digits.length() >= 6 && digits.equals(Customers.phoneDigits(phone))) {
                return true;
            }
        }
        return false;
    }

    // ---- referral codes

    /** The company's referral offer (CustomerReferralCodeSettingObject). */
    static JsonObject referralSettings(Store store) {
        JsonObject referral = store.section("referral");
        return Json.obj("have_refferal", Json.integer(store.section("settings"), "enabled_referral_code") == 1,
                "enabled", Json.integer(store.section("settings"), "enabled_referral_code"),
                "discount_type", Json.str(referral, "discount_type"), "discount_value", Json.number(referral, "discount_value"));
    }

    /** The signed-in customer's own code to share (made the first time), with the company's offer. */
    private static JsonObject referralCode(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.obj("authrezed", 0, "type", "error", "msg", "You are not authorized, please log in again.");
        }
        if (Json.str(account.record, "referral_code") == null) {
            account.record.addProperty("referral_code", referralCodeFor(account.record));
        }
        return Json.obj("authrezed", 1, "type", "success", "msg", "Your referral code",
                "referral_code", Json.str(account.record, "referral_code"), "referral_code_settings", referralSettings(store));
    }

    /** The discount a referral code gives on this total: a percentage of it or a fixed amount. */
    static double referralDiscount(Store store, double total) {
        JsonObject referral = store.section("referral");
        double value = Json.number(referral, "discount_value");
        double discount = "Percent".equalsIgnoreCase(Json.str(referral, "discount_type")) ? total * value / 100.0 : value;
        return Customers.round2(Math.max(0, Math.min(total, discount)));
    }

    /** Why the customer may not use the code, or null when they may. */
    static String referralProblem(Store store, String code, int customerId) {
        if (Json.integer(store.section("settings"), "enabled_referral_code") != 1) {
            return "Referral codes are not offered at the moment.";
        }
        JsonObject owner = null;
        for (JsonElement e : store.table("customers")) {
            if (code != null && code.trim().equalsIgnoreCase(Json.str(e.getAsJsonObject(), "referral_code"))) {
                owner = e.getAsJsonObject();
            }
        }
        if (owner == null) {
            return "The code " + code + " is not valid.";
        }
        if (Json.integer(owner, "customer_id") == customerId) {
            return "You cannot use your own referral code.";
        }
        JsonObject customer = Customers.record(store, customerId);
        if (customer != null && Json.str(customer, "_referral_used") != null) {
            return "You have already used a referral code.";
        }
        return null;
    }

    private static JsonObject checkReferralCode(Store store, Request r) {
        String code = r.get("referral_code", "").trim();
        String problem = referralProblem(store, code, r.integer("customer_id", 0));
        if (problem != null) {
            return Json.obj("authrezed", true, "type", "error", "msg", problem);
        }
        return Json.obj("authrezed", true, "type", "success", "msg", "The code " + code + " was applied.",
                "referral_code_discount", referralDiscount(store, Customers.number(r.get("total"))));
    }

    // ---- password reset by code (the code is made by reset-password with byVerification)

    private static JsonObject checkVerificationCode(Store store, Request r) {
        int customerId = r.integer("customer_id", 0);
        String code = r.get("activation_code", "").trim();
        JsonObject found = null;
        for (JsonElement e : store.table("password_resets")) {
            JsonObject reset = e.getAsJsonObject();
            if (Json.integer(reset, "customer_id") == customerId && code.equals(Json.str(reset, "activation_code"))
                    && store.now() - Json.integer(reset, "created") < 3600) {
                found = reset;
            }
        }
        JsonObject answer;
        if (found == null) {
            answer = Json.error("The verification code is not right or has expired.");
        } else {
            found.addProperty("verified", true);
            answer = Json.ok("The code is right. Please choose a new password.");
        }
        answer.add("result", Json.obj("type", Json.str(answer, "type"), "msg", Json.str(answer, "msg")));
        return answer;
    }

    private static JsonObject changePassword(Store store, Request r) {
        int customerId = r.integer("customer_id", 0);
        JsonObject verified = null;
        for (JsonElement e : store.table("password_resets")) {
            JsonObject reset = e.getAsJsonObject();
            if (Json.integer(reset, "customer_id") == customerId && Json.flag(reset, "verified") && !Json.flag(reset, "used")) {
                verified = reset;
            }
        }
        JsonObject customer = Customers.record(store, customerId);
        if (verified == null || customer == null) {
            return Json.error("Please enter the verification code sent to your email first.");
        }
        String password = r.get("password", "");
        if (password.length() < 5) {
            return Json.error("The password needs at least 5 characters.");
        }
        customer.addProperty("password", password);
        verified.addProperty("used", true);
        store.revokeTokens(Customers.accountOf(customer));
        return Json.ok("Your password was changed. Please log in with the new one.");
    }

    // ---- profiles

    private static JsonArray paymentMethods(Store store, int customerId, int businessProfileId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : store.table("customer_payment_methods")) {
            JsonObject m = e.getAsJsonObject();
            if (Json.integer(m, "customer_id") == customerId && !Json.flag(m, "is_deleted")
                    && (businessProfileId <= 0 || Json.integer(m, "business_profile_id") == businessProfileId)) {
                out.add(Json.publicCopy(m));
            }
        }
        return out;
    }

    static JsonObject businessProfile(Store store, int customerId, int id) {
        JsonObject profile = store.find("business_profiles", "id", id);
        return profile != null && Json.integer(profile, "customer_id") == customerId ? profile : null;
    }

    private static void addCity(Store store, JsonObject out, int cityId) {
        JsonObject city = store.find("cities", "city_id", cityId);
        out.addProperty("city_id", cityId);
        out.addProperty("city_name", city == null ? "" : Json.str(city, "city_name"));
    }

    /** The customer's basic profile (names, e-mails, numbers, custom fields) and personal profile (address, payment). */
    private static JsonObject personal(Store store, JsonObject c) {
        int id = Json.integer(c, "customer_id");
        JsonObject out = Json.obj("id", id, "customer_id", id, "first_name", Json.str(c, "first_name1"), "last_name", Json.str(c, "last_name1"),
                "email1", Json.str(c, "email1"), "email2", Json.str(c, "email2"), "email3", Json.str(c, "email3"),
                "mobile1", Json.str(c, "mobile1updated"), "mobile2", Json.str(c, "mobile2updated"), "mobile3", Json.str(c, "mobile3updated"),
                "phone1", Json.str(c, "phone1updated"), "phone2", Json.str(c, "phone2updated"), "phone3", Json.str(c, "phone3updated"),
                "lat", Json.str(c, "lat"), "lon", Json.str(c, "lon"), "unit_lot_number", Json.str(c, "unit_lot_number"),
                "street_number", Json.str(c, "street_number"), "street_address", Json.str(c, "street_address"), "suburb", Json.str(c, "suburb"),
                "state", Json.str(c, "state"), "postcode", Json.str(c, "postcode"), "po_box", Json.str(c, "po_box"),
                "default_payment_method_id", Json.integer(c, "default_payment_method_id"), "payment_methods", paymentMethods(store, id, -1),
                "business_name", Json.str(c, "business_name"), "industry_type_id", 0, "country", Json.str(c, "country"),
                "country_name", Json.str(c, "country"), "country_code", Json.str(c, "country_code"),
                "customer_avatar", Json.str(c, "customer_avatar"), "custom_fields", Json.publicCopy(Json.array(c, "custom_fields")));
        addCity(store, out, Json.integer(c, "city_id"));
        return out;
    }

    private static JsonObject business(Store store, JsonObject c, JsonObject p) {
        JsonObject out = Json.publicCopy(p);
        out.add("payment_methods", paymentMethods(store, Json.integer(c, "customer_id"), Json.integer(p, "id")));
        out.addProperty("country", Json.str(c, "country"));
        out.addProperty("country_name", Json.str(c, "country"));
        // The profile's own country: its state's (the customer's while it has none).
        out.addProperty("country_code", Json.str(c, "country_code"));
        for (JsonElement e : store.table("states")) {
            if (Json.str(e.getAsJsonObject(), "code").equals(Json.str(p, "state"))) {
                out.addProperty("country_code", Json.str(e.getAsJsonObject(), "country_code"));
            }
        }
        addCity(store, out, Json.integer(p, "city_id"));
        return out;
    }

    /** The default card of a profile as "Visa", "**** 4242", or empty strings. */
    private static String[] defaultCard(Store store, int methodId) {
        JsonObject m = store.find("customer_payment_methods", "id", methodId);
        return m == null || Json.flag(m, "is_deleted") ? new String[]{"", ""} : new String[]{Json.str(m, "card_type"), Json.str(m, "masked_card")};
    }

    /**
     * profile_type personal (or basic): the customer's own profile; business: the business
     * profile business_profile_id; all: every profile as a list to pick from.
     */
    private static JsonObject profile(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject c = account.record;
        String type = r.get("profile_type", "basic").trim().toLowerCase();
        if (type.equals("all")) {
            JsonArray profiles = new JsonArray();
            String[] card = defaultCard(store, Json.integer(c, "default_payment_method_id"));
            profiles.add(Json.obj("profile_id", 0, "profile_type", "Personal", "profile_email", Json.str(c, "email1"),
                    "profile_card_no", card[1], "profile_card_type", card[0], "unit_lot_number", Json.str(c, "unit_lot_number"),
                    "street_number", Json.str(c, "street_number"), "street_address", Json.str(c, "street_address"),
                    "state", Json.str(c, "state"), "postcode", Json.str(c, "postcode")));
            for (JsonElement e : store.table("business_profiles")) {
                JsonObject p = e.getAsJsonObject();
                if (Json.integer(p, "customer_id") == account.id()) {
                    card = defaultCard(store, Json.integer(p, "default_payment_method_id"));
                    profiles.add(Json.obj("profile_id", Json.integer(p, "id"), "profile_type", Json.str(p, "business_name"),
                            "profile_email", Json.str(p, "email1"), "profile_card_no", card[1], "profile_card_type", card[0],
                            "unit_lot_number", Json.str(p, "unit_lot_number"), "street_number", Json.str(p, "street_number"),
                            "street_address", Json.str(p, "street_address"), "state", Json.str(p, "state"), "postcode", Json.str(p, "postcode")));
                }
            }
            return Json.obj("authrezed", true, "type", "success", "msg", profiles.size() + " profile(s)", "profiles", profiles);
        }
        if (type.equals("business")) {
            JsonObject p = businessProfile(store, account.id(), r.integer("business_profile_id", 0));
            if (p == null) {
                return Json.error("There is no business profile " + r.get("business_profile_id") + ".");
            }
            return Json.obj("authrezed", true, "type", "success", "msg", Json.str(p, "business_name"), "result", business(store, c, p));
        }
        return Json.obj("authrezed", true, "type", "success", "msg", Customers.name(c), "result", personal(store, c));
    }

    /** The address fields the profile forms send, checked and copied onto the record. */
    private static String copyAddress(Store store, Request r, JsonObject to) {
        if (r.has("city_id") && r.integer("city_id", 0) > 0 && store.find("cities", "city_id", r.integer("city_id", 0)) == null) {
            return "Please choose the city from the list.";
        }
        for (String key : new String[]{"unit_lot_number", "street_number", "street_address", "suburb", "postcode", "po_box", "state", "lat", "lon"}) {
            if (r.get(key) != null) {
                to.addProperty(key, Customers.text(r.get(key)));
            }
        }
        if (r.has("city_id")) {
            to.addProperty("city_id", r.integer("city_id", 0));
            JsonObject city = store.find("cities", "city_id", r.integer("city_id", 0));
            to.addProperty("city", city == null ? "" : Json.str(city, "city_name"));
        }
        return null;
    }

    private static JsonObject editPersonal(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        String problem = copyAddress(store, r, account.record);
        if (problem != null) {
            return Json.error(problem);
        }
        account.record.addProperty("address", Customers.addressLine(account.record));
        return Json.ok("Your address was saved.");
    }

    /** Adds a business profile, or with id edits one: name, e-mail, industry, address, default card. */
    private static JsonObject editBusiness(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        if (r.get("business_name", "").trim().isEmpty()) {
            return Json.error("Please enter the business name.");
        }
        String email = r.get("email1", "").trim();
        if (!email.isEmpty() && !Customers.validEmail(email)) {
            return Json.error("Please enter a valid email address.");
        }
        JsonObject p;
        if (r.has("id") && r.integer("id", -1) > 0) {
            p = businessProfile(store, account.id(), r.integer("id", 0));
            if (p == null) {
                return Json.error("There is no business profile " + r.get("id") + ".");
            }
        } else {
            p = store.insert("business_profiles", "id", Json.obj("customer_id", account.id(), "created", store.now()));
        }
        String problem = copyAddress(store, r, p);
        if (problem != null) {
            return Json.error(problem);
        }
        p.addProperty("business_name", r.get("business_name").trim());
        p.addProperty("email1", email);
        p.addProperty("industry_type_id", r.integer("industry_type_id", 0));
        if (r.integer("default_payment_method_id", 0) > 0) {
            p.addProperty("default_payment_method_id", r.integer("default_payment_method_id", 0));
        }
        JsonObject answer = Json.ok("The business profile " + Json.str(p, "business_name") + " was saved.");
        answer.addProperty("business_profile_id", Json.integer(p, "id"));
        return answer;
    }

    private static JsonObject deleteBusiness(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject p = businessProfile(store, account.id(), r.integer("id", 0));
        if (p == null) {
            return Json.error("There is no business profile " + r.get("id") + ".");
        }
        for (JsonElement e : store.table("bookings")) {
            JsonObject b = e.getAsJsonObject();
            if (Json.integer(b, "business_profile_id") == Json.integer(p, "id") && !Customers.isClosed(b)) {
                return Json.error("The profile is used by booking " + Json.str(b, "booking_num") + ", which is not finished yet.");
            }
        }
        store.remove("business_profiles", p);
        return Json.ok("The business profile was deleted.");
    }

    /**
     * Names, e-mail addresses and numbers (checked: one valid e-mail at least, numbers as numbers)
     * and custom fields (attributes: [{attribute_id, value_id}]).
     */
    private static JsonObject editBasic(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject c = account.record;
        if (r.get("first_name", "").trim().isEmpty()) {
            return Json.error("Please enter your first name.");
        }
        JsonObject numbers = new JsonObject();
        for (String key : new String[]{"mobile1", "mobile2", "mobile3", "phone1", "phone2", "phone3"}) {
            if (!validPhone(r.get(key))) {
                numbers.addProperty(key, "Please enter a valid number.");
            }
        }
        if (numbers.size() > 0) {
            return Json.obj("authrezed", true, "type", "error", "msg", "Please check the numbers.", "contact_numbers", numbers);
        }
        for (String key : new String[]{"email1", "email2", "email3"}) {
            if (r.has(key) && !Customers.validEmail(r.get(key))) {
                return Json.error(r.get(key) + " is not a valid email address.");
            }
        }
        if (!r.has("email1")) {
            return Json.error("Please give at least one email address.");
        }
        JsonObject other = byEmail(store, r.get("email1"));
        if (other != null && other != c) {
            return Json.error("Another account already uses " + r.get("email1") + ".");
        }
        c.addProperty("title1", r.get("title", Json.str(c, "title1")));
        c.addProperty("first_name1", r.get("first_name").trim());
        c.addProperty("last_name1", r.get("last_name", "").trim());
        c.addProperty("name", (Json.str(c, "first_name1") + " " + Json.str(c, "last_name1")).trim());
        for (String key : new String[]{"email1", "email2", "email3"}) {
            c.addProperty(key, r.get(key, "").trim());
        }
        for (String key : new String[]{"mobile1", "mobile2", "mobile3", "phone1", "phone2", "phone3"}) {
            c.addProperty(key + "updated", r.get(key, "").trim());
        }
        if (r.has("attributes")) {
            c.add("custom_fields", customFields(store, r.get("attributes")));
        }
        for (JsonElement e : Json.array(c, "contacts")) {
            JsonObject contact = e.getAsJsonObject();
            if ("primary".equals(Json.str(contact, "user_role"))) {
                contact.addProperty("first_name", Json.str(c, "first_name1"));
                contact.addProperty("last_name", Json.str(c, "last_name1"));
                contact.addProperty("email1", Json.str(c, "email1"));
                contact.addProperty("mobile1", Json.str(c, "mobile1updated"));
            }
        }
        JsonObject answer = Json.ok("Your profile was saved.");
        answer.add("custom_fields", Json.publicCopy(Json.array(c, "custom_fields")));
        return answer;
    }

    /**
     * Custom field values as kept on a customer, from what the app sends ([{attribute_id,
     * value_id}], value_id a value's id, a list of them, or text), for the company's custom fields.
     */
    static JsonArray customFields(Store store, String attributes) {
        return BookingEditEndpoints.customFields(store, attributes, null);
    }

    /** The photo the app uploaded (files_path, a storage key) becomes the customer's avatar. */
    private static JsonObject uploadAvatar(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        List<String> files = Customers.strings(r.get("files_path"));
        if (files.isEmpty()) {
            return Json.error("No photo was uploaded.");
        }
        String url = Customers.fileUrl(r, files.get(0));
        account.record.addProperty("customer_avatar", url);
        JsonObject answer = Json.ok("Your photo was saved.");
        answer.addProperty("url", url);
        return answer;
    }

    private static JsonObject deleteAvatar(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        account.record.addProperty("customer_avatar", "");
        return Json.ok("Your photo was removed.");
    }

    // ---- saved addresses

    /** A saved address as the app reads it (BookingAddress). */
    private static JsonObject addressOut(Store store, JsonObject a) {
        JsonObject out = Json.publicCopy(a);
        out.addProperty("booking_address", Customers.addressLine(a));
        JsonObject city = store.find("cities", "city_id", Json.integer(a, "city_id"));
        out.addProperty("city_name", city == null ? Json.str(a, "city") : Json.str(city, "city_name"));
        return out;
    }

    /** The customer's saved addresses; with exclude_profile_addresses 0 their profile address first. */
    private static JsonObject addresses(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        JsonArray list = new JsonArray();
        JsonObject c = account.record;
        if (r.integer("exclude_profile_addresses", 0) == 0 && !Customers.addressLine(c).isEmpty()) {
            JsonObject profile = Json.obj("customer_address_id", 0, "marker_label", "", "unit_lot_number", Json.str(c, "unit_lot_number"),
                    "street_number", Json.str(c, "street_number"), "street_address", Json.str(c, "street_address"), "suburb", Json.str(c, "suburb"),
                    "state", Json.str(c, "state"), "postcode", Json.str(c, "postcode"), "po_box", Json.str(c, "po_box"),
                    "city_id", Json.integer(c, "city_id"), "country_code", Json.str(c, "country_code"), "lat", Json.str(c, "lat"), "lon", Json.str(c, "lon"),
                    "address_details", "");
            list.add(addressOut(store, profile));
        }
        for (JsonElement e : store.table("customer_addresses")) {
            if (Json.integer(e.getAsJsonObject(), "customer_id") == account.id()) {
                list.add(addressOut(store, e.getAsJsonObject()));
            }
        }
        JsonObject answer = Json.ok(list.size() + " address(es)");
        answer.add("addresses", list);
        return answer;
    }

    /** Saves a new address (or with customer_address_id changes one); a home or work label moves to it. */
    private static JsonObject saveAddress(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        if (r.get("street_address", "").trim().isEmpty() && r.get("suburb", "").trim().isEmpty()) {
            return Json.error("Please enter the address.");
        }
        JsonObject a;
        int id = r.integer("customer_address_id", 0);
        if (id > 0) {
            a = store.find("customer_addresses", "customer_address_id", id);
            if (a == null || Json.integer(a, "customer_id") != account.id()) {
                return Json.error("There is no saved address " + id + ".");
            }
        } else {
            a = store.insert("customer_addresses", "customer_address_id", Json.obj("customer_id", account.id(), "country_code", Json.str(account.record, "country_code")));
        }
        String problem = copyAddress(store, r, a);
        if (problem != null) {
            return Json.error(problem);
        }
        String label = r.get("marker_label", "").trim().toLowerCase();
        if (!label.isEmpty()) {
            for (JsonElement e : store.table("customer_addresses")) {
                JsonObject other = e.getAsJsonObject();
                if (other != a && Json.integer(other, "customer_id") == account.id() && label.equalsIgnoreCase(Json.str(other, "marker_label"))) {
                    other.addProperty("marker_label", "");
                }
            }
        }
        a.addProperty("marker_label", label);
        a.addProperty("address_details", r.get("address_details", ""));
        JsonObject answer = Json.ok("The address was saved.");
        answer.addProperty("customer_address_id", Json.integer(a, "customer_address_id"));
        JsonArray list = new JsonArray();
        list.add(addressOut(store, a));
        answer.add("addresses", list);
        return answer;
    }

    private static JsonObject deleteAddress(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        JsonObject a = store.find("customer_addresses", "customer_address_id", r.integer("customer_address_id", 0));
        if (a == null || Json.integer(a, "customer_id") != account.id()) {
            return Json.error("There is no saved address " + r.get("customer_address_id") + ".");
        }
        store.remove("customer_addresses", a);
        JsonObject answer = Json.ok("The address was deleted.");
        answer.addProperty("customer_address_id", Json.integer(a, "customer_address_id"));
        return answer;
    }

    /** Deletes one of the customer's properties, unless a booking still to come uses it. */
    private static JsonObject deleteProperty(Store store, Request r) {
        Store.Account account = Customers.account(store, r);
        if (account == null) {
            return Json.denied();
        }
        int id = r.integer("customer_property_id", 0);
        JsonObject p = store.find("customer_properties", "customer_property_id", id);
        if (p == null || Json.integer(p, "customer_id") != account.id()) {
            return Json.error("There is no property " + id + ".");
        }
        for (JsonElement e : store.table("bookings")) {
            JsonObject b = e.getAsJsonObject();
            if (Json.integer(b, "customer_id") != account.id() || Customers.isClosed(b)) {
                continue;
            }
            for (JsonElement s : Json.array(b, "selected_properties")) {
                if (s.isJsonObject() && Json.integer(s.getAsJsonObject(), "customer_property_id") == id) {
                    return Json.error("Booking " + Json.str(b, "booking_num") + " is for this property; it can be deleted once the booking is finished.");
                }
            }
        }
        store.remove("customer_properties", p);
        JsonObject answer = Json.ok("The property was deleted.");
        answer.addProperty("customer_property_id", id);
        return answer;
    }
}
