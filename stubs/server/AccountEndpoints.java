// Stand-in for the company's web service (not to be had): signing in (one login screen for field
// workers, office users and customers), the app version check, device registration for push
// messages, the user's time zone, password reset and the app's reports of replies it could not read.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;

public class AccountEndpoints implements Endpoints {

    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public void register(Router router, final Store store) {
        router.on("login", r -> login(store, r, staffOnly(r.get("user_type"))));
        router.on("multiple-roles-in-same-company", r -> login(store, r, staffOnly(null)));
        router.on("multiple-roles-in-same-company-with-customer", r -> login(store, r, new String[]{Store.FIELDWORKER, Store.OFFICE_USER, Store.CUSTOMER}));
        router.on("check-user-in-multi-companies", r -> checkUserInMultiCompanies(store, r));
        router.on("check-app-version", r -> checkAppVersion(store, r));
        router.on("register-mobile-ios", r -> registerMobile(store, r));
        router.on("change-user-timezone", r -> changeTimeZone(store, r));
        router.on("reset-password", r -> resetPassword(store, r));
        router.on("send-error-email", r -> errorReport(store, r));
    }

    /** The staff roles a login may pick: the one named by user_type, or both. */
    private static String[] staffOnly(String userType) {
        if (userType != null && !userType.trim().isEmpty()) {
            return new String[]{userType.trim().toLowerCase()};
        }
        return new String[]{Store.FIELDWORKER, Store.OFFICE_USER};
    }

    /** The name the app shows for a role in its "which account" list. */
    public static String roleLabel(String role) {
        if (Store.OFFICE_USER.equals(role)) {
            return "Account Admin";
        } else if (Store.CUSTOMER.equals(role)) {
            return "Customer";
        }
        return "Fieldworker";
    }

    private static boolean inCompany(Store store, Store.Account account, int companyId) {
        if (companyId <= 0 || account.isCustomer()) {
            return true;
        }
        int own = account.record.has("company_id") ? Json.integer(account.record, "company_id") : Json.integer(store.section("company"), "company_id");
        return own == companyId;
    }

    private static boolean hasRole(String[] roles, String role) {
        for (String r : roles) {
            if (r.equalsIgnoreCase(role)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks e-mail and password among the accounts of the given roles in the company sent: one
     * match signs in, several make the app ask which account (user_role "multi"), none refuses.
     */
    static JsonObject login(Store store, Request r, String[] roles) {
        String email = r.get("email", "").trim();
        String password = r.get("password", "");
        int companyId = r.integer("company_id", 0);
        List<Store.Account> known = new ArrayList<>();
        for (Store.Account a : store.accounts(email)) {
            if (hasRole(roles, a.role) && inCompany(store, a, companyId)) {
                known.add(a);
            }
        }
        if (known.isEmpty()) {
            return refusal("There is no account with the email address " + email + ".");
        }
        List<Store.Account> matching = new ArrayList<>();
        for (Store.Account a : known) {
            if (Store.passwordMatches(a, password)) {
                matching.add(a);
            }
        }
        if (matching.isEmpty()) {
            return refusal("The email address or password is incorrect.");
        }
        if (matching.size() > 1) {
            JsonArray types = new JsonArray();
            for (Store.Account a : matching) {
                types.add(roleLabel(a.role));
            }
            return Json.obj("authrezed", true, "type", "success", "msg", "Please choose the account to log in to.",
                    "user_role", "multi", "account_types", types);
        }
        return signIn(store, matching.get(0), r);
    }

    private static JsonObject refusal(String msg) {
        return Json.obj("authrezed", false, "type", "error", "msg", msg);
    }

    /** Issues a token for the account, records the device it came from and answers as its role reads it. */
    public static JsonObject signIn(Store store, Store.Account account, Request r) {
        String token = store.issueToken(account);
        rememberDevice(store, account, r, r.get("devicetoken"));
        account.record.addProperty("_last_login", store.now());
        if (account.isCustomer()) {
            return customerLogin(store, account, token);
        }
        boolean otherRole = false;
        for (Store.Account a : store.accounts(account.email())) {
            if (!a.isCustomer() && !a.role.equals(account.role)) {
                otherRole = true;
            }
        }
        if (account.isOfficeUser()) {
            return Json.obj("authrezed", true, "type", "success", "msg", "Logged in successfully.",
                    "user_role", Store.OFFICE_USER, "url", "dashboard?access_token=" + token,
                    "has_another_user_role", otherRole);
        }
        return Json.obj("authrezed", true, "type", "success", "msg", "Logged in successfully.",
                "user_role", Store.FIELDWORKER, "has_another_user_role", otherRole,
                "result", fieldworkerResult(store, account, token));
    }

    /** LoginResponse.result: the company's settings, the field worker's own data and the token. */
    static JsonObject fieldworkerResult(Store store, Store.Account account, String token) {
        JsonObject result = Json.publicCopy(store.section("settings"));
        Json.merge(result, Json.publicCopy(account.record));
        result.remove("role");
        result.remove("email");
        result.addProperty("access_token", token);
        result.add("company", Json.publicCopy(store.section("company")));
        result.add("business_address", Json.publicCopy(store.table("business_addresses")));
        return result;
    }

    /** The customer's sign-in answer (CustomerLoginResponse), also read as a LoginResponse with user_role customer. */
    public static JsonObject customerLogin(Store store, Store.Account account, String token) {
        JsonObject result = Json.publicCopy(store.section("settings"));
        JsonObject customer = Store.customerForApp(account.record);
        result.addProperty("access_token", token);
        result.addProperty("customer_id", account.id());
        result.addProperty("display_name", (String.valueOf(Json.str(customer, "first_name1")) + " " + String.valueOf(Json.str(customer, "last_name1"))).replace("null", "").trim());
        result.add("lat", customer.get("lat"));
        result.add("lon", customer.get("lon"));
        result.addProperty("active_status", true);
        int bookings = 0;
        for (JsonElement e : store.table("bookings")) {
            if (Json.integer(e.getAsJsonObject(), "customer_id") == account.id()) {
                bookings++;
            }
        }
        result.addProperty("booking_count", bookings);
        result.add("company", Json.publicCopy(store.section("company")));
        return Json.obj("authrezed", true, "type", "success", "msg", "Logged in successfully.",
                "user_role", Store.CUSTOMER, "available", true, "is_active", true,
                "customer", customer, "result", result);
    }

    /**
     * Without a company: the accounts the e-mail and password open; several are listed
     * (companies_result) for the app to pick one and log in to it.
     */
    private static JsonObject checkUserInMultiCompanies(Store store, Request r) {
        String email = r.get("email", "").trim();
        List<Store.Account> known = new ArrayList<>();
        List<Store.Account> matching = new ArrayList<>();
        for (Store.Account a : store.accounts(email)) {
            if (!a.isCustomer()) {
                known.add(a);
                if (Store.passwordMatches(a, r.get("password", ""))) {
                    matching.add(a);
                }
            }
        }
        if (known.isEmpty()) {
            return refusal("There is no account with the email address " + email + ".");
        }
        if (matching.isEmpty()) {
            return refusal("The email address or password is incorrect.");
        }
        if (matching.size() == 1) {
            return signIn(store, matching.get(0), r);
        }
        JsonArray companies = new JsonArray();
        JsonObject company = store.section("company");
        for (Store.Account a : matching) {
            companies.add(Json.obj("company_id", a.record.has("company_id") ? Json.integer(a.record, "company_id") : Json.integer(company, "company_id"),
                    "company_name", Json.str(company, "company_name"), "role_name", a.role));
        }
        return Json.obj("authrezed", true, "type", "success", "msg", "Please choose the company to log in to.", "companies_result", companies);
    }

    /**
     * Compares the version the app sends with the seed's app section: below min_version the update
     * is forced, below latest_version it is offered; type success means "update", error "up to date".
     */
    private static JsonObject checkAppVersion(Store store, Request r) {
        JsonObject app = store.section("app");
        String current = r.get("current_version", "0");
        String storeLink = Json.str(app, "store_link");
        if (compareVersions(current, Json.str(app, "min_version")) < 0) {
            return Json.obj("authrezed", true, "type", "success", "update_type", "force", "store_link", storeLink,
                    "msg", "This version (" + current + ") is no longer supported. Please update the app to version " + Json.str(app, "latest_version") + ".");
        }
        if (compareVersions(current, Json.str(app, "latest_version")) < 0) {
            return Json.obj("authrezed", true, "type", "success", "update_type", "optional", "store_link", storeLink,
                    "msg", "Version " + Json.str(app, "latest_version") + " of the app is available.");
        }
        return Json.obj("authrezed", true, "type", "error", "update_type", "none", "msg", "The app is up to date.");
    }

    /** Compares dotted version numbers ("1.10" > "1.9"); a missing version counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.trim().split("[^0-9]+");
        String[] y = b == null ? new String[0] : b.trim().split("[^0-9]+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    /** Keeps one record per account and device (deviceuid) with its push token. */
    static JsonObject rememberDevice(Store store, Store.Account account, Request r, String pushToken) {
        String deviceUid = r.get("deviceuid", r.get("uuid", ""));
        JsonObject device = null;
        for (JsonElement e : store.table("devices")) {
            JsonObject d = e.getAsJsonObject();
            if (account.role.equals(Json.str(d, "user_role")) && Json.integer(d, "user_id") == account.id()
                    && deviceUid.equals(Json.str(d, "deviceuid"))) {
                device = d;
            }
        }
        if (device == null) {
            device = store.insert("devices", "device_id", Json.obj("user_role", account.role, "user_id", account.id(), "deviceuid", deviceUid));
        }
        for (String key : new String[]{"os", "appname", "appversion", "devicemodel", "devicename", "deviceversion"}) {
            if (r.has(key)) {
                device.addProperty(key, r.get(key));
            }
        }
        if (pushToken != null) {
            device.addProperty("devicetoken", pushToken);
        }
        device.addProperty("updated", store.now());
        return device;
    }

    /**
     * Registers the device's push token for the signed-in account, or with status=delete forgets
     * it. The office user's app sends no token: its device is known from its login.
     */
    private static JsonObject registerMobile(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        String pushToken = r.get("devicetoken", r.get("registration_id", ""));
        if ("delete".equalsIgnoreCase(r.get("status"))) {
            if (account == null) {
                return Json.denied();
            }
            int removed = 0;
            JsonArray devices = store.table("devices");
            for (int i = devices.size() - 1; i >= 0; i--) {
                JsonObject d = devices.get(i).getAsJsonObject();
                if (account.role.equals(Json.str(d, "user_role")) && Json.integer(d, "user_id") == account.id()
                        && (pushToken.isEmpty() || pushToken.equals(Json.str(d, "devicetoken")))) {
                    devices.remove(i);
                    removed++;
                }
            }
            return Json.ok(removed + " device(s) unregistered successfully.");
        }
        if (account == null && Store.OFFICE_USER.equals(r.get("user_role"))) {
            String deviceUid = r.get("deviceuid", "");
            for (JsonElement e : store.table("devices")) {
                JsonObject d = e.getAsJsonObject();
                if (Store.OFFICE_USER.equals(Json.str(d, "user_role")) && deviceUid.equals(Json.str(d, "deviceuid"))) {
                    d.addProperty("devicetoken", pushToken);
                    d.addProperty("updated", store.now());
                    return Json.ok("Device registered successfully.");
                }
            }
            return Json.error("This device has no office user signed in.");
        }
        if (account == null) {
            return Json.denied();
        }
        rememberDevice(store, account, r, pushToken);
        return Json.ok("Device registered successfully.");
    }

    private static JsonObject changeTimeZone(Store store, Request r) {
        Store.Account account = store.signedIn(r);
        if (account == null) {
            return Json.denied();
        }
        // The app sends the zone URL-encoded ("Australia%2FSydney").
        String zone = Request.decode(r.get("timezone", "")).trim();
        try {
            ZoneId.of(zone);
        } catch (Exception e) {
            return Json.error("Unknown time zone: " + zone);
        }
        account.record.addProperty("timezone", zone);
        return Json.ok("Your time zone is now " + zone + ".");
    }

    /** The app reports a reply it could not read; kept in error_reports and printed, so it is seen. */
    private static JsonObject errorReport(Store store, Request r) {
        store.table("error_reports").add(Json.obj("subject", r.get("subject"), "body", r.get("body"), "app_version", r.get("current_version"), "created", store.now()));
        System.err.println("webservice: the app could not read the reply of " + r.get("subject") + ": " + r.get("body"));
        return Json.ok("Error report received.");
    }

    /**
     * Starts a password reset for the e-mail: with several accounts and no user_role the app is
     * asked to pick one (account_types); by verification a code is stored for the customer to enter.
     */
    private static JsonObject resetPassword(Store store, Request r) {
        String email = r.get("email", "").trim();
        String role = r.get("user_role", "").trim().toLowerCase();
        List<Store.Account> accounts = new ArrayList<>();
        for (Store.Account a : store.accounts(email)) {
            if (role.isEmpty() || a.role.equals(role)) {
                accounts.add(a);
            }
        }
        if (accounts.isEmpty()) {
            return Json.error("There is no account with the email address " + email + ".");
        }
        if (r.flag("byVerification")) {
            Store.Account customer = null;
            for (Store.Account a : accounts) {
                if (a.isCustomer()) {
                    customer = a;
                }
            }
            if (customer == null) {
                return Json.error("There is no customer account with the email address " + email + ".");
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            store.table("password_resets").add(Json.obj("email", email, "user_role", Store.CUSTOMER, "customer_id", customer.id(),
                    "activation_code", code, "created", store.now()));
            JsonObject answer = Json.ok("A verification code was sent to " + email + ".");
            answer.addProperty("customer_id", customer.id());
            return answer;
        }
        if (accounts.size() > 1 && role.isEmpty() && r.flag("universal_login")) {
            JsonArray types = new JsonArray();
            for (Store.Account a : accounts) {
                types.add(roleLabel(a.role));
            }
            return Json.obj("authrezed", true, "type", "success", "msg", "Please choose the account whose password to reset.", "account_types", types);
        }
        for (Store.Account a : accounts) {
            store.table("password_resets").add(Json.obj("email", email, "user_role", a.role, "user_id", a.id(), "created", store.now()));
        }
        return Json.ok("Sent successfully");
    }
}
