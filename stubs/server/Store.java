// Stand-in for the company's web service (not to be had): its data, in memory, seeded from one file
// (stubs/server/seed.json, or the path in the system property webservice.seed). Tables are JSON arrays
// of records in the shape the app reads; keys starting with "_" and passwords are the store's own and
// never leave it (Json.publicCopy).
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Store {

    public static final String SEED_PROPERTY = "webservice.seed";
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    public static final String FIELDWORKER = "fieldworker";
    public static final String OFFICE_USER = "office_user";
    public static final String CUSTOMER = "customer";

    public static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    public static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /** Someone signed in: a staff user (table "users") or a customer (table "customers"). */
    public static class Account {
        public final String role;
        public final JsonObject record;

        Account(String role, JsonObject record) {
            this.role = role;
            this.record = record;
        }

        public int id() {
            return Json.integer(record, CUSTOMER.equals(role) ? "customer_id" : "user_id");
        }

        public boolean isFieldworker() {
            return FIELDWORKER.equals(role);
        }

        public boolean isCustomer() {
            return CUSTOMER.equals(role);
        }

        public boolean isOfficeUser() {
            return OFFICE_USER.equals(role);
        }

        public String email() {
            return CUSTOMER.equals(role) ? Json.str(record, "email1") : Json.str(record, "email");
        }
    }

    private final JsonObject data;
    private final ZoneId zone;
    private final Map<String, Account> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Path uploads;

    public Store(JsonObject seed) {
        String tz = Json.str(Json.object(seed, "settings"), "timezone");
        zone = tz == null || tz.equals("@zone") ? TimeZone.getDefault().toZoneId() : ZoneId.of(tz);
        data = resolve(seed).getAsJsonObject();
        for (JsonElement e : table("users")) {
            String token = Json.str(e.getAsJsonObject(), "_access_token");
            if (token != null) {
                tokens.put(token, new Account(Json.str(e.getAsJsonObject(), "role"), e.getAsJsonObject()));
            }
        }
        for (JsonElement e : table("customers")) {
            String token = Json.str(e.getAsJsonObject(), "_access_token");
            if (token != null) {
                tokens.put(token, new Account(CUSTOMER, e.getAsJsonObject()));
            }
        }
        long now = now();
        for (JsonElement e : table("bookings")) {
            if (!e.getAsJsonObject().has("_updated")) {
                e.getAsJsonObject().addProperty("_updated", now);
            }
        }
        try {
            String dir = System.getProperty("webservice.uploads");
            uploads = dir != null ? Files.createDirectories(Paths.get(dir)) : Files.createTempDirectory("webservice-uploads");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reads the seed from the path in webservice.seed, else stubs/server/seed.json. */
    public static Store load() throws IOException {
        Path path = Paths.get(System.getProperty(SEED_PROPERTY, DEFAULT_SEED));
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        return new Store(JsonParser.parseString(text).getAsJsonObject());
    }

    // ---- tables

    /** A top-level object of the seed, e.g. "company", "settings", "app". */
    public synchronized JsonObject section(String name) {
        JsonObject o = Json.object(data, name);
        if (o == null) {
            o = new JsonObject();
            data.add(name, o);
        }
        return o;
    }

    /** The live table (created empty when the seed has none). */
    public synchronized JsonArray table(String name) {
        JsonElement e = data.get(name);
        if (e == null || !e.isJsonArray()) {
            e = new JsonArray();
            data.add(name, e);
        }
        return e.getAsJsonArray();
    }

    public synchronized JsonObject find(String table, String idKey, int id) {
        for (JsonElement e : table(table)) {
            if (e.isJsonObject() && Json.integer(e.getAsJsonObject(), idKey) == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    public synchronized List<JsonObject> where(String table, String key, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : table(table)) {
            if (e.isJsonObject() && value.equalsIgnoreCase(String.valueOf(Json.str(e.getAsJsonObject(), key)))) {
                out.add(e.getAsJsonObject());
            }
        }
        return out;
    }

    /** The next free id of a table: one more than the highest used (ids are never reused). */
    public synchronized int newId(String table, String idKey) {
        String counter = "_next_" + table + "_" + idKey;
        int next = Json.integer(section("_ids"), counter);
        for (JsonElement e : table(table)) {
            if (e.isJsonObject()) {
                next = Math.max(next, Json.integer(e.getAsJsonObject(), idKey) + 1);
            }
        }
        next = Math.max(next, 1);
        section("_ids").addProperty(counter, next + 1);
        return next;
    }

    /** Adds a record to a table with a newly allocated id under idKey and returns it. */
    public synchronized JsonObject insert(String table, String idKey, JsonObject record) {
        record.addProperty(idKey, newId(table, idKey));
        table(table).add(record);
        return record;
    }

    public synchronized boolean remove(String table, JsonObject record) {
        return table(table).remove(record);
    }

    // ---- accounts

    /** Every account (staff and customer) with this e-mail address, in the seed's order. */
    public synchronized List<Account> accounts(String email) {
        List<Account> out = new ArrayList<>();
        if (email == null) {
            return out;
        }
        for (JsonElement e : table("users")) {
            if (email.trim().equalsIgnoreCase(Json.str(e.getAsJsonObject(), "email"))) {
                out.add(new Account(Json.str(e.getAsJsonObject(), "role"), e.getAsJsonObject()));
            }
        }
        for (JsonElement e : table("customers")) {
            if (email.trim().equalsIgnoreCase(Json.str(e.getAsJsonObject(), "email1"))) {
                out.add(new Account(CUSTOMER, e.getAsJsonObject()));
            }
        }
        return out;
    }

    /** A customer as the app reads it: the app lists the customer itself before its contacts, so its primary contact is not one of them. */
    static JsonObject customerForApp(JsonObject customer) {
        JsonObject out = Json.publicCopy(customer);
        Json.array(out, "contacts").asList().removeIf(c -> "primary".equals(Json.str(c.getAsJsonObject(), "user_role")));
        return out;
    }

    public static boolean passwordMatches(Account account, String password) {
        String stored = Json.str(account.record, "password");
        return stored != null && stored.equals(password);
    }

    /** A new access token for the account; earlier tokens of it stay valid. */
    public synchronized String issueToken(Account account) {
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.put(token.toString(), account);
        return token.toString();
    }

    public synchronized Account byToken(String token) {
        return token == null ? null : tokens.get(token.trim());
    }

    /** The account whose access_token the request carries, or null. */
    public Account signedIn(Request request) {
        return byToken(request.get("access_token"));
    }

    public synchronized void revokeTokens(Account account) {
        tokens.values().removeIf(a -> a.record == account.record);
    }

    // ---- time

    public ZoneId zone() {
        return zone;
    }

    /** Seconds since 1970. */
    public long now() {
        return Instant.now().getEpochSecond();
    }

    public String dateTime(long epochSeconds) {
        return LocalDateTime.ofInstant(Instant.ofEpochSecond(epochSeconds), zone).format(DATE_TIME);
    }

    /** "yyyy-MM-dd HH:mm:ss" (or "yyyy-MM-dd") in the company's zone to seconds; -1 when unreadable. */
    public long epoch(String dateTime) {
        if (dateTime == null || dateTime.trim().isEmpty()) {
            return -1;
        }
        try {
            String s = dateTime.trim();
            LocalDateTime t = s.length() <= 10 ? LocalDate.parse(s, DATE).atStartOfDay() : LocalDateTime.parse(s.length() == 16 ? s + ":00" : s, DATE_TIME);
            return t.atZone(zone).toEpochSecond();
        } catch (Exception e) {
            return -1;
        }
    }

    public long startOfToday() {
        return LocalDate.now(zone).atStartOfDay(zone).toEpochSecond();
    }

    // ---- files

    /** Saves an uploaded file under uploads/folder and returns its path below /uploads/. */
    public synchronized String saveUpload(String folder, String filename, byte[] bytes) throws IOException {
        String safe = filename == null ? "file" : filename.replaceAll("[^A-Za-z0-9._-]", "_");
        Path dir = Files.createDirectories(uploads.resolve(folder));
        Path file = dir.resolve(now() + "_" + safe);
        int n = 1;
        while (Files.exists(file)) {
            file = dir.resolve(now() + "_" + (n++) + "_" + safe);
        }
        Files.write(file, bytes);
        return uploads.relativize(file).toString().replace('\\', '/');
    }

    public Path uploads() {
        return uploads;
    }

    // ---- bookings

    /** Marks a booking as changed now, so get-updated-bookings hands it out again. */
    public synchronized void touch(JsonObject booking) {
        booking.addProperty("_updated", now());
    }

    /** Removes a booking and remembers it for get-updated-bookings' deleted_bookings. */
    public synchronized void deleteBooking(JsonObject booking) {
        table("bookings").remove(booking);
        table("_deleted_bookings").add(Json.obj("booking_id", Json.integer(booking, "original_booking_id"), "_deleted", now()));
    }

    /** Whether the account may see the booking: its customer, a fieldworker on it, or office staff. */
    public boolean canSee(Account account, JsonObject booking) {
        if (account.isOfficeUser()) {
            return true;
        }
        if (account.isCustomer()) {
            return Json.integer(booking, "customer_id") == account.id();
        }
        int id = account.id();
        if (Json.integer(booking, "contractor_id") == id) {
            return true;
        }
        for (String list : new String[]{"services", "merged_multiple_days"}) {
            for (JsonElement e : Json.array(booking, list)) {
                if (e.isJsonObject() && Json.integer(e.getAsJsonObject(), "contractor_id") == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The booking as the app reads it: its customer filled in from the customers table. */
    public synchronized JsonObject render(JsonObject booking) {
        JsonArray visits = Bookings.unmerged(this, booking);
        JsonObject out = Json.publicCopy(booking);
        out.add("multiple_days", visits);
        // The app reads a missing flag as null and lists only bookings with no pending change.
        if (!out.has("is_change")) {
            out.addProperty("is_change", false);
        }
        JsonObject customer = find("customers", "customer_id", Json.integer(booking, "customer_id"));
        if (customer != null) {
            out.add("customer", customerForApp(customer));
        }
        // The lists the app reads off every booking: a seeded booking's one address is its own.
        if (!out.has("booking_address_array")) {
            JsonObject address = new JsonObject();
            for (String key : new String[]{"booking_address", "unit_lot_number", "street_number", "street_address",
                    "suburb", "state", "postcode", "city_id", "lat", "lon"}) {
                if (booking.has(key)) {
                    address.add(key, booking.get(key).deepCopy());
                }
            }
            // The app keys addresses on their id: each gets its own, kept with the booking. The booking's own has no label.
            address.addProperty("booking_address_id", newId("booking_addresses", "booking_address_id"));
            address.addProperty("marker_label", "");
            JsonArray addresses = new JsonArray();
            addresses.add(address);
            booking.add("booking_address_array", addresses);
            out.add("booking_address_array", addresses.deepCopy());
        }
        // The app shows cancellation_fee as charged; the store keeps the booking's fee apart from what a cancellation charged.
        out.addProperty("cancellation_fee", Json.number(booking, "_cancellation_fee_charged"));
        // A payment's or refund's received_date is kept in seconds; the booking's invoice gives it as text, like its created.
        // The app keys its payments and refunds by "id".
        if (out.has("invoice") && out.get("invoice").isJsonObject()) {
            for (String[] list : new String[][]{{"refunds", "refund_id"}, {"payments", "payment_id"}}) {
                for (JsonElement p : Json.array(out.getAsJsonObject("invoice"), list[0])) {
                    JsonObject money = p.getAsJsonObject();
                    money.addProperty("id", Json.integer(money, list[1]));
                    if (money.has("received_date") && money.get("received_date").isJsonPrimitive() && money.getAsJsonPrimitive("received_date").isNumber()) {
                        money.addProperty("received_date", dateTime(money.get("received_date").getAsLong()));
                    }
                }
            }
        }
        ServiceAttributes.render(this, out);
        // The app reads booking_duration as the drive to the job in seconds: booking_distance at the 50 km/h
        // it reckons with itself when it has no time (the job's own length is booking_hours).
        out.addProperty("booking_duration", Math.round(Json.number(booking, "booking_distance") / 50 * 3600));
        // Each service names its field worker's mobile, for the customer to call.
        for (JsonElement e : Json.array(out, "services")) {
            JsonObject worker = find("users", "user_id", Json.integer(e.getAsJsonObject(), "contractor_id"));
            if (worker != null && worker.has("mobile")) {
                e.getAsJsonObject().addProperty("mobileupdated", Json.str(worker, "mobile"));
            }
        }
        // The app reads qoute as what the booking costs in all, and its tax per rate (name the rate, value
        // the amount) from different_tax_rate; the store keeps qoute and gst apart.
        out.addProperty("qoute", Bookings.total(booking));
        if (!out.has("different_tax_rate") && Json.number(booking, "gst") > 0) {
            Map<Double, Double> taxes = new TreeMap<>();
            double all = 0;
            for (JsonElement e : Json.array(booking, "services")) {
                double rate = e.getAsJsonObject().has("tax_value") ? Json.number(e.getAsJsonObject(), "tax_value") : Json.number(section("settings"), "vatValue");
                taxes.merge(rate, Json.number(e.getAsJsonObject(), "service_tax"), Double::sum);
                all += Json.number(e.getAsJsonObject(), "service_tax");
            }
            JsonArray rows = new JsonArray();
            for (Map.Entry<Double, Double> t : taxes.entrySet()) {
                rows.add(Json.obj("name", t.getKey(), "value", Bookings.round2(all > 0 ? Json.number(booking, "gst") * t.getValue() / all : 0)));
            }
            out.add("different_tax_rate", rows);
        }
        for (String list : new String[]{"questions", "different_tax_rate"}) {
            if (!out.has(list)) {
                out.add(list, new JsonArray());
            }
        }
        if (!out.has("is_change")) {
            out.addProperty("is_change", false);
        }
        return out;
    }

    // ---- seed placeholders

    private static final Pattern TODAY = Pattern.compile("@today([+-]\\d+)?(?: (\\d{1,2}):(\\d{2})(?::(\\d{2}))?)?");
    private static final Pattern EPOCH = Pattern.compile("@epoch([+-]\\d+)?");

    /**
     * Turns the seed's relative dates into real ones: "@today+1 09:30" becomes tomorrow's
     * "yyyy-MM-dd 09:30:00" and "@today-2" a date, in the company's zone; "@epoch-3" is the number of
     * seconds three days ago; "@zone" is the company's zone id.
     */
    private JsonElement resolve(JsonElement e) {
        if (e.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                out.add(entry.getKey(), resolve(entry.getValue()));
            }
            return out;
        }
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) {
                out.add(resolve(item));
            }
            return out;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            if (s.equals("@zone")) {
                return new JsonPrimitive(zone.getId());
            }
            Matcher m = TODAY.matcher(s);
            if (m.matches()) {
                LocalDate day = LocalDate.now(zone).plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
                if (m.group(2) == null) {
                    return new JsonPrimitive(day.format(DATE));
                }
                LocalDateTime t = day.atTime(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
                        m.group(4) == null ? 0 : Integer.parseInt(m.group(4)));
                return new JsonPrimitive(t.format(DATE_TIME));
            }
            m = EPOCH.matcher(s);
            if (m.matches()) {
                long days = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
                return new JsonPrimitive(now() + days * 86400L);
            }
        }
        return e;
    }
}
