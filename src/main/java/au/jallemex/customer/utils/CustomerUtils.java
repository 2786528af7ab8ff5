/*
 * Static helpers and the process-wide state of the booking the customer is putting together,
 * shared by every screen through static fields. The flow fills newBooking and response with
 * setCustomerData, setBookingWithCustomerData and the address setters, and newBookingServicesList
 * and UnfinishedQuote hold the chosen services. One of the reset methods replaces that state
 * before the next booking starts. Logout clears the customer's saved preferences, resets the
 * booking state and token, and can restart the app at its splash screen. The rest are plain
 * helpers for text, card numbers, week days, statuses, screen width and image compression, and
 * many of them simply forward to Utils.
 */
package au.jallemex.customer.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;

import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.SplashScreenActivity;
import au.jallemex.app.api.respone.ServicePackage;
import au.jallemex.app.api.respone.customer.AddEditNewCustomerResponse;
import au.jallemex.app.api.respone.newbooking.GetUnavailablesForDate;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.entities.NewBooking;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.customer.entities.WeekDays;
import dk.waxing.app.R;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Static helpers and the shared booking state of the customer app. The formatters are the same
 * objects as the ones in Utils, and every helper the contractor app has as well is answered by
 * Utils; only the customer's own booking state and helpers live here.
 */
public class CustomerUtils {

    public enum MessageType {
        success, error
    }

    /**
     * Set back to "" by customerLogoutWithoutRestart; nothing else shown here writes it.
     */
    public static String accessToken = "";

    /**
     * The booking being built. The reset methods assign a new object rather than clearing this
     * one, so code that kept a reference to the old object keeps editing a booking that is no
     * longer current.
     */
    public static NewBooking newBooking = new NewBooking();
    /**
     * The existing booking being edited, set by setBookingWithCustomerData and replaced by
     * resetBooking.
     */
    public static Booking booking = new Booking();
    /**
     * Unlike the other fields, resetBooking keeps this list when the booking comes from an
     * unfinished quote, so the quote's services survive the reset.
     */
    public static ArrayList<NewBookingServices> newBookingServicesList = new ArrayList<>();
    /**
     * Replaced with an empty answer on every resetBooking, so an availability answer from the
     * previous booking is never reused.
     */
    public static GetUnavailablesForDate unavailablesForDate = new GetUnavailablesForDate();
    /**
     * Carries the customer id of the booking's customer. setCustomerData replaces the object, and
     * resetCompleteBookingWithCustomer and logout replace it with an empty one.
     */
    public static AddEditNewCustomerResponse response = new AddEditNewCustomerResponse();
    // service id -> position of the unfinished quote in newBookingServicesList
    public static HashMap<Integer, Integer> UnfinishedQuote = new HashMap<>();

    /**
     * These fields hold the same formatter objects as Utils, so changing a pattern on one changes
     * it for both apps' helpers. Assigning a new formatter to one of these fields, however, does
     * not change the Utils field.
     */
    public static DecimalFormat precision = Utils.precision;
    public static DecimalFormat precision4 = Utils.precision4;
    public static DecimalFormat precision5 = Utils.precision5;

    /**
     * Same aliasing as the number formats above. Changing the time zone or pattern of one of these
     * changes the Utils formatter too, because it is the same object.
     */
    public static SimpleDateFormat sdfDate = Utils.sdfDate;
    public static SimpleDateFormat sdfDateDayMonthYear = Utils.sdfDateDayMonthYear;
    public static SimpleDateFormat sdfDateFormat = Utils.sdfDateFormat;
    public static SimpleDateFormat sdfDateFullMonthYear = Utils.sdfDateFullMonthYear;
    public static SimpleDateFormat sdfDateImageFormat = Utils.sdfDateImageFormat;
    public static SimpleDateFormat sdfDateTime = Utils.sdfDateTime;
    public static SimpleDateFormat sdfDateTime12hours = Utils.sdfDateTime12hours;
    public static SimpleDateFormat sdfDateTimeToSend = Utils.sdfDateTimeToSend;
    public static SimpleDateFormat sdfDateToSend = Utils.sdfDateToSend;
    public static SimpleDateFormat sdfDateView = Utils.sdfDateView;
    /**
     * This one is named differently from its source: it aliases Utils.sdfDayDisplay.
     */
    public static SimpleDateFormat sdfDay = Utils.sdfDayDisplay;
    public static SimpleDateFormat sdfDayDate = Utils.sdfDayDate;
    public static SimpleDateFormat sdfDayDateTime = Utils.sdfDayDateTime;
    public static SimpleDateFormat sdfDayDateTimeImage = Utils.sdfDayDateTimeImage;
    public static SimpleDateFormat sdfDayMonth = Utils.sdfDayMonth;
    public static SimpleDateFormat sdfDayMonthYear = Utils.sdfDayMonthYear;
    public static SimpleDateFormat sdfTime12Hours = Utils.sdfTime12Hours;
    public static SimpleDateFormat sdfTime12HoursWithoutAMPM = Utils.sdfTime12HoursWithoutAMPM;
    public static SimpleDateFormat sdfTime12Hr = Utils.sdfTime12Hr;
    public static SimpleDateFormat sdfTime24Hours = Utils.sdfTime24Hours;
    public static SimpleDateFormat sdfTimeImageFormat = Utils.sdfTimeImageFormat;
    public static SimpleDateFormat sdfTimeSecToSend = Utils.sdfTimeSecToSend;

    /*Shared with the contractor app*/

    public static void hideMyKeyboard(View view) {
        // Each method from here down to removeDuplicationCustomer passes its arguments straight to
        // the matching Utils method and adds no logic of its own.
        Utils.hideMyKeyboard(view);
    }

    public static void showMyKeyboard() {
        Utils.showMyKeyboard();
    }

    public static void enableClick(View view) {
        Utils.enableClick(view);
    }

    public static void setHardwareAcceleratedON(Window window) {
        Utils.setHardwareAcceleratedON(window);
    }

    public static Spanned fromHtml(String html) {
        return Utils.fromHtml(html);
    }

    public static String fixRequestObjects(String value) {
        return Utils.fixRequestObjects(value);
    }

    public static String decodeRequestObjects(String value) {
        return Utils.decodeRequestObjects(value);
    }

    public static double tokenizeNumber(String number) {
        return Utils.tokenizeNumber(number);
    }

    public static double ParseDouble(String value) {
        return Utils.ParseDouble(value);
    }

    public static Double round2(double value) {
        return Utils.round2(value);
    }

    public static double roundTwoDecimals(double value) {
        return Utils.roundTwoDecimals(value);
    }

    public static String twoDigitString(int number) {
        return Utils.twoDigitString(number);
    }

    public static String capitalizeEachWord(String text) {
        return Utils.capitalizeEachWord(text);
    }

    public static boolean isValidEmail(String email) {
        return Utils.isValidEmail(email);
    }

    public static String saveMobileNumber(String countryCode, String number) {
        return Utils.saveMobileNumber(countryCode, number);
    }

    public static String[] fixViewMobilePhoneNumber(String number) {
        return Utils.fixViewMobilePhoneNumber(number);
    }

    public static String fixViewMobilePhoneNumberString(String number) {
        return Utils.fixViewMobilePhoneNumberString(number);
    }

    public static int trimPlus(String countryCode) {
        return Utils.trimPlus(countryCode);
    }

    /**
     * This overload works on an EditText through Utils. The one-argument cardNumberValidation
     * further down returns the card brand instead.
     */
    public static void cardNumberValidation(String cardNumber, EditText editText) {
        Utils.cardNumberValidation(cardNumber, editText);
    }

    public static float dpToPx(int dp) {
        return Utils.dpToPx(dp);
    }

    public static int dp2pxInt(int dp) {
        return Utils.dp2pxInt(dp);
    }

    public static void setMarginTop(ViewGroup.MarginLayoutParams params, int margin) {
        Utils.setMarginTop(params, margin);
    }

    public static Drawable setBackgroundColor(int color) {
        return Utils.setBackgroundColor(color);
    }

    public static Bitmap getMarkerBitmapFromView(int color) {
        return Utils.getMarkerBitmapFromView(color);
    }

    public static String getTimeMessages(long time) {
        return Utils.getTimeMessages(time);
    }

    public static String getUDID(Context context) {
        return Utils.getUDID(context);
    }

    public static int[] heightWidthImage(Activity activity) {
        return Utils.heightWidthImage(activity);
    }

    public static int[] heightWidthImageForDetails(Activity activity) {
        return Utils.heightWidthImageForDetails(activity);
    }

    public static double getAvailableMemorySpace(boolean external) {
        return Utils.getAvailableMemorySpace(external);
    }

    public static boolean checkPlayServices() {
        return Utils.checkPlayServices();
    }

    public static void deleteImages() {
        Utils.deleteImages();
    }

    /**
     * The names cross over: this calls the plural Utils.removeDuplications for NewBookingServices
     * lists, while removeDuplicationCustomer calls the singular Utils.removeDuplication for
     * BookingService lists.
     */
    public static void removeDuplication(List<NewBookingServices> list) {
        Utils.removeDuplications(list);
    }

    public static void removeDuplicationCustomer(List<BookingService> list) {
        Utils.removeDuplication(list);
    }

    /*Customer booking state*/

    /**
     * Starts a new booking: the booking, its services, unfinished quotes and the availability
     * answer are replaced. The customer picked for the booking (response) is kept, and so is a
     * quote taken up again from UnfinishedQuoteDialog (its callers clear from_unfinished_quote
     * first when it is dropped).
     */
    public static void resetBooking() {
        // The flag must be read before newBooking is replaced, because the new object starts
        // without it. The null check covers the public field having been set to null elsewhere.
        boolean fromUnfinishedQuote = newBooking != null && newBooking.isFrom_unfinished_quote();
        booking = new Booking();
        newBooking = new NewBooking();
        // The carried flag is what tells the next screens that the new booking resumes a quote.
        newBooking.setFrom_unfinished_quote(fromUnfinishedQuote);
        // When resuming a quote, the services list is kept so the resumed quote keeps its
        // services. Otherwise a fresh list is created.
        if (!fromUnfinishedQuote) {
            newBookingServicesList = new ArrayList<>();
        }
        // The map is cleared in place rather than replaced, so any code holding this map object
        // sees it empty.
        UnfinishedQuote.clear();
        unavailablesForDate = new GetUnavailablesForDate();
    }

    /**
     * Called after a booking was made: the same as resetBooking, but the guest flag of the
     * finished booking carries over to the next one.
     */
    public static void resetCompleteBooking() {
        // The guest flag is read before resetBooking replaces newBooking. After resetBooking
        // returns, newBooking is the fresh object, so the flag is then set on it.
        // From_unfinished_quote is still carried by resetBooking itself.
        boolean isGuestUser = newBooking != null && newBooking.isIs_guest_user();
        resetBooking();
        newBooking.setIs_guest_user(isGuestUser);
    }

    /**
     * resetBooking plus the customer the booking was made for.
     */
    public static void resetCompleteBookingWithCustomer() {
        // The booking state is reset first, then the customer's response object. Together these
        // leave no customer id from the previous booking.
        resetBooking();
        response = new AddEditNewCustomerResponse();
    }

    /**
     * For example, a package with frequency 0 gets showRecurEvery true, and one with frequency 2
     * gets false.
     */
    public static void savePackage(ServicePackage servicePackage) {
        // a package that fixes its own frequency needs no "recur every" choice
        newBooking.setShowRecurEvery(servicePackage.getFrequency() == 0);
        newBooking.setServicePackage(servicePackage);
    }

    public static void setNewBookingAddress(String address, String unitLotNumber, String state, String postcode,
                                            String streetAddress, String streetNumber, String suburb,
                                            String countryName, String countryCode, int cityId, String cityName,
                                            double lat, double lon) {
        // Address id 0 replaces any saved-address id from an earlier choice, so a typed address is
        // not sent under an old id.
        newBooking.setAddressID(0);
        newBooking.setBookingStreet(address);
        newBooking.setBookingUnitNumber(unitLotNumber);
        // The remaining fields are shared with setNewBookingAddressWithID. The two setters differ
        // only in the address id and unit number.
        setNewBookingAddressFields(state, postcode, streetAddress, streetNumber, suburb, countryName, countryCode, cityId, cityName, lat, lon);
    }

    /**
     * Same as setNewBookingAddress for an address saved on the server, which is then sent by its
     * id. Saved addresses carry no unit or lot number.
     */
    public static void setNewBookingAddressWithID(int addressId, String address, String state, String postcode,
                                                  String streetAddress, String streetNumber, String suburb,
                                                  String countryName, String countryCode, int cityId, String cityName,
                                                  double lat, double lon) {
        newBooking.setAddressID(addressId);
        newBooking.setBookingStreet(address);
        // The unit number is set to "" rather than left alone, so a unit number from an earlier
        // typed address does not stick to the saved one.
        newBooking.setBookingUnitNumber("");
        setNewBookingAddressFields(state, postcode, streetAddress, streetNumber, suburb, countryName, countryCode, cityId, cityName, lat, lon);
    }

    /**
     * This writes only the booking-address fields with the Booking prefix, plus country name and
     * coordinates. The customer's own address fields are left to setNewBookingCustomerAddress.
     */
    private static void setNewBookingAddressFields(String state, String postcode, String streetAddress, String streetNumber,
                                                   String suburb, String countryName, String countryCode, int cityId,
                                                   String cityName, double lat, double lon) {
        newBooking.setBookingState(state);
        newBooking.setBookingPostCode(postcode);
        newBooking.setBookingStreetName(streetAddress);
        newBooking.setBookingStreetNumber(streetNumber);
        newBooking.setBookingSubUrb(suburb);
        newBooking.setCountryName(countryName);
        newBooking.setBookingCountryCode(countryCode);
        newBooking.setBookingCityId(cityId);
        newBooking.setBookingCity(cityName);
        newBooking.setBookingLatitude(lat);
        newBooking.setBookingLongitude(lon);
    }

    /**
     * The customer's own address, kept apart from the address the booking is made at.
     */
    public static void setNewBookingCustomerAddress(String unitLotNumber, String postcode, String streetAddress,
                                                    String streetNumber, String suburb) {
        // These are the unprefixed fields of newBooking, separate from the
        // BookingStreet/BookingPostCode group that the address setters fill.
        newBooking.setUnitNumber(unitLotNumber);
        newBooking.setPostCode(postcode);
        newBooking.setStreetName(streetAddress);
        newBooking.setStreetNumber(streetNumber);
        newBooking.setSubUrb(suburb);
    }

    /**
     * Makes the customer the one the new booking is for: the primary contact goes to newBooking
     * and the customer id to response.
     */
    public static void setCustomerData(Customer customer) {
        // A null customer leaves both newBooking and response exactly as they were.
        if (customer == null)
            return;
        newBooking.setCustomer(customer);
        newBooking.setCustomer_id(customer.getId());
        newBooking.setPersonTitle(customer.getTitle1());
        newBooking.setFirstName(customer.getFirst_name1());
        newBooking.setLastName(customer.getLast_name1());
        newBooking.setEmail1(customer.getEmail1());
        newBooking.setEmail2(customer.getEmail2());
        newBooking.setEmail3(customer.getEmail3());
        newBooking.setMobile1(customer.getMobile1());
        newBooking.setMobile2(customer.getMobile2());
        newBooking.setMobile3(customer.getMobile3());
        newBooking.setPhone1(customer.getPhone1());
        newBooking.setPhone2(customer.getPhone2());
        newBooking.setPhone3(customer.getPhone3());
        // A null customer type keeps whatever contact type newBooking already had, instead of
        // overwriting it with null.
        if (customer.getCustomer_type() != null)
            newBooking.setContactType(customer.getCustomer_type());
        newBooking.setBusinessName(customer.getBusiness_name());
        // A new response object is created instead of editing the old one, so anything else the
        // previous response held is dropped.
        response = new AddEditNewCustomerResponse();
        response.setCustomerId(customer.getId());
        // Contacts are applied last and always overwrite the secondary and additional fields, even
        // when the customer has none.
        setCustomerContacts(customer);
    }

    /**
     * The customer's first two extra contacts become the secondary and the additional contact of
     * the booking; missing ones are cleared.
     */
    public static void setCustomerContacts(Customer customer) {
        if (customer == null)
            return;
        // The first and second contacts are taken in the collection's iteration order, and any
        // later contacts are ignored. For example, a customer with one contact fills the secondary
        // fields and leaves every additional field null.
        CustomerContact secondary = null;
        CustomerContact additional = null;
        Collection<CustomerContact> contacts = customer.getCustomerContacts();
        if (contacts != null) {
            Iterator<CustomerContact> iterator = contacts.iterator();
            if (iterator.hasNext())
                secondary = iterator.next();
            if (iterator.hasNext())
                additional = iterator.next();
        }
        // Absent contacts are written as null rather than skipped. This way, switching to a
        // customer with fewer contacts leaves none of the previous customer's contact details
        // behind.
        newBooking.setsFirstName(secondary != null ? secondary.getFirst_name() : null);
        newBooking.setsLastName(secondary != null ? secondary.getLast_name() : null);
        newBooking.setsEmail1(secondary != null ? secondary.getEmail1() : null);
        newBooking.setsEmail2(secondary != null ? secondary.getEmail2() : null);
        newBooking.setsEmail3(secondary != null ? secondary.getEmail3() : null);
        newBooking.setsMobile1(secondary != null ? secondary.getMobile1() : null);
        newBooking.setsMobile2(secondary != null ? secondary.getMobile2() : null);
        newBooking.setsMobile3(secondary != null ? secondary.getMobile3() : null);
        newBooking.setsPhone1(secondary != null ? secondary.getPhone1() : null);
        newBooking.setsPhone2(secondary != null ? secondary.getPhone2() : null);
        newBooking.setsPhone3(secondary != null ? secondary.getPhone3() : null);
        newBooking.setSsFirstName(additional != null ? additional.getFirst_name() : null);
        newBooking.setSsLastName(additional != null ? additional.getLast_name() : null);
        newBooking.setSsEmail1(additional != null ? additional.getEmail1() : null);
        newBooking.setSsEmail2(additional != null ? additional.getEmail2() : null);
        newBooking.setSsEmail3(additional != null ? additional.getEmail3() : null);
        newBooking.setSsMobile1(additional != null ? additional.getMobile1() : null);
        newBooking.setSsMobile2(additional != null ? additional.getMobile2() : null);
        newBooking.setSsMobile3(additional != null ? additional.getMobile3() : null);
        newBooking.setSsPhone1(additional != null ? additional.getPhone1() : null);
        newBooking.setSsPhone2(additional != null ? additional.getPhone2() : null);
        newBooking.setSsPhone3(additional != null ? additional.getPhone3() : null);
    }

    /**
     * Fills newBooking from an existing booking before a service is added to it or edited: the
     * booking's address and its customer; the booking itself is kept for the edit's steps (its times).
     */
    public static void setBookingWithCustomerData(Booking booking) {
        // The class name is needed because the parameter shadows the static booking field.
        CustomerUtils.booking = booking;
        // The customer may be null. In that case, country, country code and city fall back to ""
        // and the booking's contacts are not touched.
        Customer customer = booking.getCustomer();
        // setNewBookingAddress sets address id 0, so the existing booking's address is sent as its
        // fields, not as a saved address id. Null coordinates become 0.
        setNewBookingAddress(booking.getBooking_address(),
                booking.getUnit_lot_number(),
                booking.getState(),
                booking.getPostcode(),
                booking.getStreet_address(),
                booking.getStreet_number(),
                booking.getSuburb(),
                customer != null ? customer.getCountry() : "",
                customer != null ? customer.getCountry_code() : "",
                booking.getCityID(),
                customer != null ? customer.getCity() : "",
                booking.getLat() != null ? booking.getLat() : 0,
                booking.getLon() != null ? booking.getLon() : 0);
        // The address is marked as chosen, so the flow treats the existing booking's address as
        // already picked.
        newBooking.setAddressSelected(true);
        // setCustomerData also replaces response with one holding this customer's id.
        if (customer != null)
            setCustomerData(customer);
    }

    /**
     * The place saved as the current location (CURRENT_PLACE). Nothing saved gives an address
     * with empty fields, never null.
     */
    public static BookingAddress getCurrentAddress(Context context) {
        // Reads the private preferences file named by SHARED_PREFERENCE_CURRENT_PLACE. Each
        // missing key falls back to the default given with it.
        SharedPreferences preferences = context.getSharedPreferences(CustomerSharedPreferenceConstant.SHARED_PREFERENCE_CURRENT_PLACE, Context.MODE_PRIVATE);
        BookingAddress bookingAddress = new BookingAddress();
        bookingAddress.setBooking_address(preferences.getString(CustomerSharedPreferenceConstant.KEY_PREFERENCE_CURRENT_ADDRESS, ""));
        // The saved current place never carries a unit number, so it is always "".
        bookingAddress.setUnit_lot_number("");
        bookingAddress.setState(preferences.getString(CustomerSharedPreferenceConstant.KEY_PREFERENCE_CURRENT_ADDRESS_STATE, ""));
        bookingAddress.setPostcode(preferences.getString(CustomerSharedPreferenceConstant.KEY_PREFERENCE_CURRENT_POSTCODE, ""));
        bookingAddress.setStreet_address(preferences.getString(CustomerSharedPreferenceConstant.KEY_PREFERENCE_CURRENT_ADDRESS_STREET_NAME, ""));
        bookingAddress.setStreet_number(preferences.getString(CustomerSharedPreferenceConstant.KEY_PREFERENCE_CURRENT_ADDRESS_STREET_NO, ""));
        bookingAddress.setSuburb(preferences.getString(CustomerSharedPreferenceConstant.KEY_PREFERENCE_CURRENT_ADDRESS_SUBURB, ""));
        bookingAddress.setCountry_code(preferences.getString(CustomerSharedPreferenceConstant.KEY_PREFERENCE_CURRENT_ADDRESS_COUNTRY_CODE, ""));
        // A city id that was never saved comes back as 0.
        bookingAddress.setCity_id(preferences.getInt(CustomerSharedPreferenceConstant.KEY_PREFERENCE_CURRENT_ADDRESS_CITY_ID, 0));
        bookingAddress.setCity_name(preferences.getString(CustomerSharedPreferenceConstant.KEY_PREFERENCE_CURRENT_ADDRESS_CITY_NAME, ""));
        // lat and lon are stored as the strings they were given
        bookingAddress.setLat(ParseDouble(preferences.getString(CustomerSharedPreferenceConstant.KEY_PREFERENCE_CURRENT_ADDRESS_LAT, "0")));
        bookingAddress.setLon(ParseDouble(preferences.getString(CustomerSharedPreferenceConstant.KEY_PREFERENCE_CURRENT_ADDRESS_LON, "0")));
        return bookingAddress;
    }

    /**
     * One line for a saved address: "unit/number street, suburb state postcode". An address
     * without street details shows its full address text, and an empty one gives "".
     */
    public static String getAddressBar(BookingAddress bookingAddress) {
        // Worked example: unit "3", number "12", street "Main St", suburb "Newtown", state "NSW"
        // and postcode "2042" build "3/12 Main St" and "Newtown NSW 2042", which join as "3/12
        // Main St, Newtown NSW 2042".
        StringBuilder street = new StringBuilder();
        if (!isEmpty(bookingAddress.getUnit_lot_number()))
            street.append(bookingAddress.getUnit_lot_number().trim()).append("/");
        if (!isEmpty(bookingAddress.getStreet_number()))
            street.append(bookingAddress.getStreet_number().trim()).append(" ");
        if (!isEmpty(bookingAddress.getStreet_address()))
            street.append(bookingAddress.getStreet_address().trim());
        StringBuilder area = new StringBuilder();
        if (!isEmpty(bookingAddress.getSuburb()))
            area.append(bookingAddress.getSuburb().trim()).append(" ");
        if (!isEmpty(bookingAddress.getState()))
            area.append(bookingAddress.getState().trim()).append(" ");
        if (!isEmpty(bookingAddress.getPostcode()))
            area.append(bookingAddress.getPostcode().trim());
        // Trimming drops the trailing space left when a later part is missing. For example, a
        // number "12" with no street name gives "12", not "12 ".
        String streetText = street.toString().trim();
        String areaText = area.toString().trim();
        // With no street parts, the stored full address text wins. Only when that is blank too
        // does the line fall back to the area alone, which may also be "".
        if (streetText.isEmpty()) {
            if (!isEmpty(bookingAddress.getBooking_address()))
                return bookingAddress.getBooking_address().trim();
            return areaText;
        }
        return areaText.isEmpty() ? streetText : streetText + ", " + areaText;
    }

    /**
     * Whitespace-only text counts as empty, so a field of spaces never adds a separator.
     */
    private static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    /*Logout*/

    public static void customerLogoutWithoutRestart() {
        // Preferences for settings, payment and promo code are cleared before the booking state
        // and token are reset. The whole step runs on the application context, so no screen is
        // needed.
        Context context = MainApplication.getContext();
        CustomerSharedPreferenceConstant.clearSharedPreferenceCustomerSettings(context);
        CustomerSharedPreferenceConstant.clearSharedPreferencePayment(context);
        CustomerSharedPreferenceConstant.clearSharedPreferencePromoCode(context);
        resetCompleteBookingWithCustomer();
        accessToken = "";
        // Passing null resets the JVM default time zone to its original value. Formatters that
        // were already created keep the zone they were built with.
        TimeZone.setDefault(null);
    }

    /**
     * Logs the customer out; with restart the app starts again from its first screen, which then
     * shows the customer login.
     */
    public static void checkLogout(boolean restart) {
        // Logout runs before the restart, so the splash screen starts with cleared preferences and
        // no token.
        customerLogoutWithoutRestart();
        if (restart) {
            // The last activity is preferred, with the application context as the fallback.
            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
            // removes the old back stack, so Back cannot return to logged-in screens.
            Context context = MainApplication.sLastActivity != null ? MainApplication.sLastActivity : MainApplication.getContext();
            Intent intent = new Intent(context, SplashScreenActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /*Text and numbers*/

    public static String capitalizeFirstWord(String text) {
        // Null and "" come back unchanged. Only the first character is upper-cased in the default
        // locale, and the rest of the text is left as it is.
        if (text == null || text.isEmpty())
            return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static String noNullObjects(String value) {
        return value == null ? "" : value;
    }

    /**
     * A two-digit card expiry year in full, for example "27" gives "2027". Other values are
     * returned as they are.
     */
    public static String getFullYear(String year) {
        // A null year gives "" rather than null, so callers can concatenate the result.
        if (year == null)
            return "";
        String trimmed = year.trim();
        if (trimmed.length() == 2 && trimmed.matches("\\d{2}")) {
            // The century is the current year rounded down to hundreds, so "27" becomes year 27 of
            // the current century. Values such as "5", "2027" or "2a" fail the two-digit test and
            // come back trimmed.
            int century = (Calendar.getInstance().get(Calendar.YEAR) / 100) * 100;
            return String.valueOf(century + Integer.parseInt(trimmed));
        }
        return trimmed;
    }

    /**
     * The card brand of a card number, in the names the payment screens use ("visa",
     * "mastercard", "american_express", "diners_club", "japanese_credit_bureau", "discover"), or
     * "" when the number matches none.
     */
    public static String cardNumberValidation(String cardNumber) {
        if (cardNumber == null)
            return "";
        // Every non-digit is removed first, so "4111 1111-1111" is checked as "411111111111".
        String digits = cardNumber.replaceAll("\\D", "");
        if (digits.isEmpty())
            return "";
        // Prefixes that are too short become -1, so every range test on them fails. A single digit
        // other than 4 therefore gives "".
        int two = digits.length() >= 2 ? Integer.parseInt(digits.substring(0, 2)) : -1;
        int three = digits.length() >= 3 ? Integer.parseInt(digits.substring(0, 3)) : -1;
        int four = digits.length() >= 4 ? Integer.parseInt(digits.substring(0, 4)) : -1;
        // The tests are ordered, and the first match wins. For example, "2223…" fails the visa
        // test, then four=2223 falls in 2221–2720 and gives "mastercard". "3530…" passes the
        // 34/37, 300–305 and 36/38/39 tests untouched and reaches the JCB range.
        if (digits.startsWith("4"))
            return "visa";
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720))
            return "mastercard";
        if (two == 34 || two == 37)
            return "american_express";
        if ((three >= 300 && three <= 305) || two == 36 || two == 38 || two == 39)
            return "diners_club";
        if (four >= 3528 && four <= 3589)
            return "japanese_credit_bureau";
        // For example, "6011…", "65…" and "645…" all give "discover".
        if (four == 6011 || two == 65 || (three >= 644 && three <= 649))
            return "discover";
        return "";
    }

    /**
     * The name of a package's repeat unit: 1 day, 2 week, 3 month, 4 year, 5 every two weeks.
     */
    public static String getFrequencyDurationName(int frequencyDuration, int frequency, Context context) {
        // Frequency only picks singular or plural for days and months. For example, duration 3
        // with frequency 3 gives the months string. Week, year and bi-weekly always use one
        // string, and any other duration gives "".
        switch (frequencyDuration) {
            case 1:
                return frequency > 1 ? context.getString(R.string.days) : context.getString(R.string.day);
            case 2:
                return context.getString(R.string.repeat_week);
            case 3:
                return frequency > 1 ? context.getString(R.string.months) : context.getString(R.string.month);
            case 4:
                return context.getString(R.string.years);
            case 5:
                return context.getString(R.string.bi_weekly);
            default:
                return "";
        }
    }

    /**
     * The week from Monday to Sunday, with ids 1 to 7 as a package's selected_days holds them.
     */
    public static ArrayList<WeekDays> prepareDayOfWeekList(Context context) {
        // The two arrays are parallel, with seven entries each, and the list follows their order.
        int[] names = {R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday,
                R.string.friday, R.string.saturday, R.string.sunday};
        String[] backendNames = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};
        ArrayList<WeekDays> weekDays = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            WeekDays day = new WeekDays();
            // Ids are the index plus one, so Monday is 1 and Sunday is 7.
            day.setId(i + 1);
            day.setDisplay_name(context.getString(names[i]));
            day.setBackend_name(backendNames[i]);
            weekDays.add(day);
        }
        return weekDays;
    }

    /**
     * The names of the selected days in the order given, for example "Monday, Thursday". Ids with
     * no matching day are left out.
     */
    public static String getDaysById(List<Integer> selectedDays, List<WeekDays> weekDays) {
        // The output follows the order of selectedDays, not the week order. Repeated ids repeat
        // their names, so [4, 1, 4] gives Thursday, Monday, Thursday. A null list on either side
        // gives "".
        StringBuilder days = new StringBuilder();
        if (selectedDays != null && weekDays != null) {
            for (Integer id : selectedDays) {
                for (WeekDays day : weekDays) {
                    // Null ids are skipped before the compare. The break stops at the first day
                    // with that id.
                    if (id != null && day.getId() == id) {
                        if (days.length() > 0)
                            days.append(", ");
                        days.append(day.getDisplay_name());
                        break;
                    }
                }
            }
        }
        return days.toString();
    }

    /**
     * The id of the named status among the statuses the server allows for the booking, or 0.
     */
    public static int getStatusID(String status, List<AllowedBookingStatus> bookingStatuses) {
        // Names match ignoring case, and the first match in list order wins. Null entries are
        // skipped, and a null status or list gives 0.
        if (status != null && bookingStatuses != null) {
            for (AllowedBookingStatus bookingStatus : bookingStatuses) {
                if (bookingStatus != null && status.equalsIgnoreCase(bookingStatus.getName()))
                    return bookingStatus.getId();
            }
        }
        return 0;
    }

    /**
     * The screen width divided into the given number of parts.
     */
    public static int getWidthHalfScreen(Activity activity, int parts) {
        // Integer division drops the remainder, so a 1080 px wide screen in 7 parts gives 154.
        // Parts of 0 throw ArithmeticException.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels / parts;
    }

    /**
     * Writes a smaller JPEG copy of the image (longest side at most 1280 px) into the app's
     * picture folder and returns its path (its file uri from API 29 on). The image may be a file path or a content uri. When it
     * cannot be read the path given is returned, so the original is uploaded.
     */
    public static String compressImage(String imagePath, Context context) {
        // There are two decode passes. The first reads only the size, to pick a power-of-two
        // sample size. The second decodes the sampled bitmap, which is then scaled down if it is
        // still over 1280 px and written as a JPEG. Any exception along the way returns the
        // original path.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds, only outWidth and outHeight are filled and no pixels are
            // loaded, so this pass is cheap even for large photos.
            options.inJustDecodeBounds = true;
            decodeImage(imagePath, context, options);
            int maxSide = Math.max(options.outWidth, options.outHeight);
            int sampleSize = 1;
            // Worked example: with a 4000×3000 image, 4000/2 = 2000 is at least 1280, so the
            // sample size becomes 2. Then 4000/4 = 1000 stops the loop. Halving stops before the
            // side would drop below 1280, so the later scale only ever shrinks.
            while (maxSide / (sampleSize * 2) >= 1280) {
                sampleSize *= 2;
            }
            // New options are needed because the old ones still have inJustDecodeBounds set, which
            // would make this decode return no bitmap.
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            Bitmap bitmap = decodeImage(imagePath, context, options);
            if (bitmap == null)
                return imagePath;
            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
            // Continuing the example, the sampled 2000×1500 bitmap gets scale 0.64 and becomes
            // 1280×960.
            if (side > 1280) {
                float scale = 1280f / side;
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            }
            // The app-specific pictures folder can be null when external storage is unavailable,
            // so internal files are used then.
            File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (folder == null)
                folder = context.getFilesDir();
            if (!folder.exists())
                folder.mkdirs();
            // The time and the path's hash make the name differ for each call, so earlier
            // compressed copies are not overwritten.
            File compressed = new File(folder, "IMG_" + System.currentTimeMillis() + "_" + Math.abs(imagePath.hashCode()) + ".jpg");
            FileOutputStream out = new FileOutputStream(compressed);
            try {
                // JPEG quality 80. The stream is closed in finally even when writing fails.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.flush();
            } finally {
                out.close();
            }
            // RequestWrapper.uploadInputStream reads entries as uris from API 29 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return Uri.fromFile(compressed).toString();
            return compressed.getAbsolutePath();
        } catch (Exception e) {
            // The error is recorded to Crashlytics, and the original path is returned, so the
            // upload can still go ahead.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return imagePath;
        }
    }

    /**
     * This is called once per pass, opening a new stream each time, because a stream can be read
     * only once.
     */
    private static Bitmap decodeImage(String imagePath, Context context, BitmapFactory.Options options) throws Exception {
        // Uris with the content or file scheme go through the ContentResolver, which opens both.
        // Anything else is treated as a plain file path.
        if (imagePath.startsWith("content://") || imagePath.startsWith("file://")) {
            InputStream in = context.getContentResolver().openInputStream(Uri.parse(imagePath));
            // A resolver that gives no stream returns null, so compressImage falls back to the
            // original path.
            if (in == null)
                return null;
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        }
        // For a plain path that cannot be decoded, decodeFile returns null rather than throwing.
        return BitmapFactory.decodeFile(imagePath, options);
    }
}
