/*
 * Process-wide static state and helpers reached from screens, services and worker threads alike.
 * The booking in progress (newBooking, newBookingServicesList, UnfinishedQuote, booking, response,
 * unavailablesForDate) and the dashboard totals are plain static fields that any caller reads and
 * writes. The reset methods nest: each wider reset first calls the narrower one. A sync goes
 * through getSyncData: fetch changed bookings, store them, acknowledge them, delete removed ones,
 * refresh allowed statuses, then stamp the sync time that changeLastUpdateTime shows later. Logout
 * runs the same state back down through logOutUserWithoutRestart, which also empties the Messages
 * singleton.
 */
package au.jallemex.app.Utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.ContactNumbersResponse;
import au.jallemex.app.api.respone.DiscussionByContractorObjectResult;
import au.jallemex.app.api.respone.DiscussionByContractorResponse;
import au.jallemex.app.api.respone.GetAllBookingResponse;
import au.jallemex.app.api.respone.WorkingHoursResult;
import au.jallemex.app.api.respone.customer.AddEditNewCustomerResponse;
import au.jallemex.app.api.respone.newbooking.GetUnavailablesForDate;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.AnswerAttachment;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingDashboard;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorServices;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.db.table.UpdateBookingAnswer;
import au.jallemex.app.db.table.User;
import au.jallemex.app.entities.ContactNumber;
import au.jallemex.app.entities.NewBooking;
import au.jallemex.app.entities.NewBookingServices;
import au.jallemex.app.service.GetDataByCount;
import au.jallemex.app.service.TrackingServiceNew;
import au.jallemex.customer.activity.LoginActivity;
import au.jallemex.customer.db.PlaceAutocomplete;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the contractor screens: the shared date and number formatters, text
 * encoding for the web service, view helpers, the booking in progress, the sync and the logout.
 * The plain formatters follow the process default zone, which MainApplication sets to the
 * company's zone and BaseActivity re-applies on every resume; the "Local" formatters are set to a
 * booking's own zone by their callers just before use.
 */
public class Utils {

    private static final String TAG = "Utils";

    /**
     * Read once, when the class loads. Without an application context at that moment it stays "",
     * and deleteImages then looks for its Images folder directly under the storage root.
     */
    public static String APP_FOLDER = MainApplication.getContext() != null ? MainApplication.getContext().getString(R.string.folder_app_name) : "";
    /**
     * Same load-time lookup as APP_FOLDER, with the same "" fallback.
     */
    public static String AUDIO_FOLDER = MainApplication.getContext() != null ? MainApplication.getContext().getString(R.string.folder_audio) : "";
    public static final String AUDIO_SEND_FOLDER = "send";

    // values sent to and read from the web service
    public static SimpleDateFormat sdfDateTimeToSend = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Every formatter here uses Locale.US, so digits and day and month names are English whatever
     * the device language is.
     */
    public static SimpleDateFormat sdfDateToSend = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static SimpleDateFormat sdfTimeToSend = new SimpleDateFormat("HH:mm", Locale.US);
    public static SimpleDateFormat sdfTimeSecToSend = new SimpleDateFormat("HH:mm:ss", Locale.US);
    /**
     * Same pattern as sdfDateTimeToSend but a separate instance, so changing the zone on one
     * leaves the other as it was.
     */
    public static SimpleDateFormat sdfDateTimeDb = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat sdfDateTime24hours = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    public static SimpleDateFormat sdfDateTime24hoursWithSecond = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat sdfDateTime12hours = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US);
    public static SimpleDateFormat sdfDateCalenderFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static SimpleDateFormat sdfDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static SimpleDateFormat dateWithoutTime = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static SimpleDateFormat sdfDateImageFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static SimpleDateFormat sdfTimeImageFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);

    // the same patterns, set by the callers to the booking's time zone
    public static SimpleDateFormat sdfDateTimeToSendLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * These are separate instances from the plain formatters, so setting a booking's zone on them
     * leaves the plain ones in the process default zone.
     */
    public static SimpleDateFormat sdfDateToSendLocal = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static SimpleDateFormat sdfTimeSecToSendLocal = new SimpleDateFormat("HH:mm:ss", Locale.US);
    public static SimpleDateFormat sdfDateTime24hoursLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    public static SimpleDateFormat sdfDateFormatLocal = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    // display
    public static SimpleDateFormat sdfTime12Hours = new SimpleDateFormat("hh:mm a", Locale.US);
    /**
     * hh is the 12-hour clock padded to two digits with no marker, so 9:05 in the evening prints
     * 09:05.
     */
    public static SimpleDateFormat sdfTime12HoursWithoutAMPM = new SimpleDateFormat("hh:mm", Locale.US);
    /**
     * h is unpadded and a adds the marker, so 9:05 in the evening prints 9:05 PM.
     */
    public static SimpleDateFormat sdfTime12Hr = new SimpleDateFormat("h:mm a", Locale.US);
    public static SimpleDateFormat sdftime12hoursCustomer = new SimpleDateFormat("hh:mm a", Locale.US);
    /**
     * sdfTime24hours and sdfTime24Hours are distinct instances with the same pattern. A zone set
     * on one does not reach the other.
     */
    public static SimpleDateFormat sdfTime24hours = new SimpleDateFormat("HH:mm", Locale.US);
    public static SimpleDateFormat sdfTime24Hours = new SimpleDateFormat("HH:mm", Locale.US);
    public static SimpleDateFormat sdfDayDate = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);
    public static SimpleDateFormat sdfDayDateCustomer = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);
    public static SimpleDateFormat sdfDayDateProfile = new SimpleDateFormat("EEE, dd MMM yyyy", Locale.US);
    public static SimpleDateFormat sdfDayDateTime = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm a", Locale.US);
    public static SimpleDateFormat sdfDayDateTime12hours = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm a", Locale.US);
    public static SimpleDateFormat sdfDayDateTimeImage = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm a", Locale.US);
    public static SimpleDateFormat sdfDateView = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    public static SimpleDateFormat sdfDate = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    public static SimpleDateFormat sdfDateProfile = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    public static SimpleDateFormat sdfDateDayMonthYear = new SimpleDateFormat("dd MMM yyyy", Locale.US);
    /**
     * MMMM writes the full month name, while the MMM patterns around it write the three-letter
     * form.
     */
    public static SimpleDateFormat sdfDayMonthYear = new SimpleDateFormat("dd MMMM yyyy", Locale.US);
    public static SimpleDateFormat sdfDayMonth = new SimpleDateFormat("dd MMM", Locale.US);
    public static SimpleDateFormat sdfDateMonthYear = new SimpleDateFormat("MM/yyyy", Locale.US);
    public static SimpleDateFormat sdfShortMonthYear = new SimpleDateFormat("MMM yyyy", Locale.US);
    public static SimpleDateFormat sdfDateFullMonthYear = new SimpleDateFormat("MMMM yyyy", Locale.US);
    public static SimpleDateFormat sdfDateYear = new SimpleDateFormat("yyyy", Locale.US);
    public static SimpleDateFormat sdfDay = new SimpleDateFormat("dd MMM", Locale.US);
    /**
     * EEEE gives the full weekday name. sdfDateNameOFTheWeekShort gives its three-letter form.
     */
    public static SimpleDateFormat sdfDayDisplay = new SimpleDateFormat("EEEE", Locale.US);
    public static SimpleDateFormat sdfDateNameOFTheWeekShort = new SimpleDateFormat("EEE", Locale.US);

    // numbers: the money formats group thousands, callers strip the "," before parsing them back
    public static DecimalFormat precision = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * DecimalFormat rounds half-even by default, so 1234.5 prints 1,234 and 1235.5 prints 1,236.
     */
    public static DecimalFormat precision1 = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * One decimal with grouping: 1234.56 prints 1,234.6.
     */
    public static DecimalFormat precision2 = new DecimalFormat("#,##0.0", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * No grouping, and at most two decimals with trailing zeros dropped: 2.50 prints 2.5 and 3.0
     * prints 3.
     */
    public static DecimalFormat precision3 = new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * At least two and at most four decimals: 1.5 prints 1.50 and 1.23456 prints 1.2346.
     */
    public static DecimalFormat precision4 = new DecimalFormat("#,##0.00##", DecimalFormatSymbols.getInstance(Locale.US));
    // precision5 always prints two ungrouped decimals: its callers read the part after "." as hundredths or parse it back
    public static DecimalFormat precision5 = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
    /**
     * Pads to two digits, so 7 prints 07. Numbers above 99 keep all their digits, so 123 prints
     * 123.
     */
    public static DecimalFormat decimalFormatTwoDigit = new DecimalFormat("00", DecimalFormatSymbols.getInstance(Locale.US));

    // the booking being made in the new booking flow
    public static NewBooking newBooking = new NewBooking();
    /**
     * Emptied in place by resetBooking.
     */
    public static ArrayList<NewBookingServices> newBookingServicesList = new ArrayList<>();
    /**
     * Cleared together with newBookingServicesList by resetBooking.
     */
    public static HashMap<Integer, Integer> UnfinishedQuote = new HashMap<>();
    /**
     * Set back to null by resetCompleteBooking.
     */
    public static Booking booking;
    /**
     * Only resetCompleteBookingWithCustomer drops it, so it survives a completed booking together
     * with newBooking.
     */
    public static AddEditNewCustomerResponse response;
    /**
     * Set back to null by resetCompleteBooking, along with booking.
     */
    public static GetUnavailablesForDate unavailablesForDate;

    // dashboard totals, recounted by BookingDashboard
    public static int BookingCount;
    /**
     * Zeroed with BookingCount in logOutUserWithoutRestart.
     */
    public static double totalCost;

    public enum MessageType {
        success, error, fully_Paid
    }

    public enum DiscussionType {
        booking, complaint, estimate, invoice, contractor, contractor_discussion, customer_discussion
    }

    /**
     * The contractor's discussions and the unread count shown on the messages badge.
     */
    public enum Messages {
        /**
         * An enum with a single constant: one instance for the whole process, created when
         * Messages is first used.
         */
        INSTANCE;

        /**
         * volatile, so a value written on one thread (such as the refreshMessages worker) is seen
         * by the others.
         */
        private volatile int count;
        /**
         * null means nothing is loaded yet. In that state getCount(int) fetches from the server
         * before counting.
         */
        private volatile DiscussionByContractorResponse messages;

        /**
         * Returns the last stored count. It does not reload or recount.
         */
        public int getCount() {
            return count;
        }

        /**
         * Counts the discussions the logged-in user has not seen, loading them from the server
         * when none are held. Returns defaultCount when they can't be loaded.
         */
        public int getCount(int defaultCount) {
            // RequestWrapper is called synchronously on the caller's thread, and only when no
            // response is held and MainApplication reports a connection.
            if (messages == null && MainApplication.isConnected) {
                messages = RequestWrapper.getAllDiscussionByContractor();
            }
            // If any layer of the response is missing or the answer is unauthorized, defaultCount
            // is returned and the stored count is left unchanged.
            if (messages == null || !messages.isAuthrezed() || messages.getResult() == null || messages.getResult().getResult() == null) {
                return defaultCount;
            }
            // The count restarts at zero on each call. For example, three discussions where one
            // lists the user's id in seen_by_ids give 2.
            int unseen = 0;
            for (DiscussionByContractorObjectResult discussion : messages.getResult().getResult()) {
                if (!isSeen(discussion)) {
                    unseen++;
                }
            }
            // Stored so that getCount() can return it later without reloading.
            count = unseen;
            return count;
        }

        /**
         * logOutUserWithoutRestart uses this to zero the badge.
         */
        public void setCount(int count) {
            this.count = count;
        }

        public DiscussionByContractorResponse getMessages() {
            return messages;
        }

        /**
         * Setting null makes the next getCount(int) load the discussions from the server again.
         */
        public void setMessages(DiscussionByContractorResponse messages) {
            this.messages = messages;
        }

        /**
         * Reloads the discussions on a worker thread, so the next screen shows the server's list.
         */
        public void refreshMessages() {
            // Starts a thread and returns at once. The thread replaces only messages; count stays
            // as it was until getCount(int) runs.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DiscussionByContractorResponse discussionByContractorResponse = RequestWrapper.getAllDiscussionByContractor();
                        // A null response keeps the previous list instead of clearing it.
                        if (discussionByContractorResponse != null) {
                            messages = discussionByContractorResponse;
                        }
                    } catch (Exception e) {
                        // Failures are reported to Crashlytics and otherwise swallowed, so
                        // messages stays as it was.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        /**
         * With no logged-in user, or no seen_by_ids on the discussion, the discussion counts as
         * unseen.
         */
        private boolean isSeen(DiscussionByContractorObjectResult discussion) {
            User user = MainApplication.getLoginUser();
            if (user == null || discussion.getSeen_by_ids() == null) {
                return false;
            }
            // seen_by_ids is split on commas and each entry is trimmed before a whole-entry match.
            // So "12, 7" matches user 7 through its second entry, and user 1 matches nothing.
            for (String id : discussion.getSeen_by_ids().split(",")) {
                if (id.trim().equals(String.valueOf(user.getUser_id()))) {
                    return true;
                }
            }
            return false;
        }
    }

    /*--------------------------------- dates and times ---------------------------------*/

    /**
     * The company's date format (MainApplication builds it from the user's date_format), in the
     * process default zone, which is the company's. Without the day name, "EEE, " style parts
     * are left out of the pattern.
     */
    public static SimpleDateFormat getDateFormat(boolean withDayName) {
        // Builds the company formats through MainApplication on first use, when none exists yet.
        if (MainApplication.sdfDateFormat == null) {
            MainApplication.setDateFormat();
        }
        // Works from the pattern string rather than the shared instance, so each call returns a
        // new formatter the caller may change freely.
        String pattern = MainApplication.sdfDateFormat.toPattern();
        if (!withDayName) {
            // Removes each run of E letters together with an optional comma or dot and any
            // following blanks. "EEE, dd/MM/yyyy" becomes "dd/MM/yyyy".
            String withoutDay = pattern.replaceAll("E+[,.]?\\s*", "").trim();
            // If the pattern held only the day name, removing it would leave nothing, so the full
            // pattern is kept.
            if (!withoutDay.isEmpty()) {
                pattern = withoutDay;
            }
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.US);
        // The default zone is read at creation, so a later change of the default does not affect
        // this formatter.
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat;
    }

    /**
     * The company's time format, in the company's zone.
     */
    public static SimpleDateFormat getTimeFormat() {
        if (MainApplication.sdfTimeFormat == null) {
            MainApplication.setDateFormat();
        }
        // Unlike getDateFormat, this returns the shared instance. Its zone is reset to the current
        // default on every call, so a zone a caller sets lasts only until the next call.
        MainApplication.sdfTimeFormat.setTimeZone(TimeZone.getDefault());
        return MainApplication.sdfTimeFormat;
    }

    /**
     * The company's date and time format, in the company's zone.
     */
    public static SimpleDateFormat getDateTimeFormat() {
        if (MainApplication.sdfDateTimeFormat == null) {
            MainApplication.setDateFormat();
        }
        // Shared instance, as in getTimeFormat, with its zone reset on each call.
        MainApplication.sdfDateTimeFormat.setTimeZone(TimeZone.getDefault());
        return MainApplication.sdfDateTimeFormat;
    }

    /**
     * A message time: only the time for today, otherwise date and time.
     */
    public static String getTimeMessages(long time) {
        // Compares year and day-of-year in the default zone. A message from the same day last year
        // matches on day-of-year but not on year, so it gets the date as well.
        Calendar messageDay = Calendar.getInstance();
        messageDay.setTimeInMillis(time);
        Calendar today = Calendar.getInstance();
        if (messageDay.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && messageDay.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
            return getTimeFormat().format(messageDay.getTime());
        }
        return getDateTimeFormat().format(messageDay.getTime());
    }

    /**
     * time is in epoch milliseconds and is shown in the company's date and time format.
     */
    public static String getUpdateTime(long time) {
        return getDateTimeFormat().format(new Date(time));
    }

    /**
     * Text after the "last update" label: the time of the last successful sync, or "" when there
     * was none.
     */
    public static String changeLastUpdateTime() {
        // Any failure, such as a stored value that is not a number, falls through to "".
        try {
            User user = MainApplication.getLoginUser();
            if (user != null) {
                String lastUpdate = User.getLastUpdat(user.getId());
                // The stored value is epoch milliseconds as text, written by getSyncData. A value
                // of 0 or less counts as no sync.
                if (lastUpdate != null && !lastUpdate.trim().isEmpty() && Long.parseLong(lastUpdate.trim()) > 0) {
                    // The leading space separates the time from the label it is appended to.
                    return " " + getDateTimeFormat().format(new Date(Long.parseLong(lastUpdate.trim())));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Prefers the booking's own last-updated time. It falls back to the global sync time when the
     * booking is not stored or has no such time.
     */
    public static String getBookingLastUpdateTime(int booking_id) {
        Booking lastBooking = Booking.getByID(booking_id);
        if (lastBooking != null && lastBooking.getLastUpdated() != null) {
            return " " + getDateTimeFormat().format(lastBooking.getLastUpdated());
        }
        return changeLastUpdateTime();
    }

    /**
     * The first visit of the booking that starts today or later, or the booking's own start when
     * no visit does.
     */
    public static Date getFutureDate(Booking booking) {
        // Midnight at the start of today, so a visit earlier today still counts as today or later.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        Date futureDate = null;
        if (booking.getBookingMultipleDays() != null) {
            for (BookingMultipleDays visit : booking.getBookingMultipleDays()) {
                Date start = visit.getDateStart();
                // Keeps the earliest start that is not before midnight. Visits yesterday, tomorrow
                // and today at 9:00 give today at 9:00. Visits with no start are skipped.
                if (start != null && !start.before(today.getTime()) && (futureDate == null || start.before(futureDate))) {
                    futureDate = start;
                }
            }
        }
        // When no visit qualifies, or there is no visit list, the booking's start is returned as
        // stored.
        return futureDate != null ? futureDate : booking.getBooking_start();
    }

    /**
     * Day number with suffix, then the full month and year: day 22 gives "22nd " followed by them.
     * The formatter is created per call, in the default zone.
     */
    public static String formatOrdinalIndicator(Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return day + getOrdinalSuffix(day) + " " + new SimpleDateFormat("MMMM yyyy", Locale.US).format(calendar.getTime());
    }

    /**
     * The Calendar and both new formatters use the default zone, so the day number always agrees
     * with the day name.
     */
    public static String getDateWithIndicatorFormat(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        return new SimpleDateFormat("EEE", Locale.US).format(date) + ", " + day + getOrdinalSuffix(day) + " "
                + new SimpleDateFormat("MMM yyyy", Locale.US).format(date);
    }

    /**
     * Checks the teens before the last digit: 11, 12, 13 and also 111 to 113 take "th". So 12
     * gives th, 22 gives nd, and 101 gives st.
     */
    private static String getOrdinalSuffix(int number) {
        if (number % 100 >= 11 && number % 100 <= 13) {
            return "th";
        }
        switch (number % 10) {
            case 1:
                return "st";
            case 2:
                return "nd";
            case 3:
                return "rd";
            default:
                return "th";
        }
    }

    /**
     * Which visit of the booking this is, as html: 2 gives "2<sup>nd</sup>".
     */
    public static String getCountVisit(int count) {
        // When the string is shown as html, sup raises the suffix and small shrinks it.
        return count + "<sup><small>" + getOrdinalSuffix(count) + "</small></sup>";
    }

    /**
     * A null array gives an empty list. Each entry is tried first as a date-time, then as a date
     * only. Entries matching neither are logged and skipped, so the list can be shorter than the
     * array.
     */
    public static List<Date> parseJsonArrayToDateList(JSONArray jsonArray) {
        List<Date> dates = new ArrayList<>();
        if (jsonArray == null) {
            return dates;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            String value = jsonArray.optString(i);
            try {
                // Both formatters are the shared ones in the process default zone. A value with no
                // time part fails here and is retried as a date.
                dates.add(sdfDateTimeToSend.parse(value));
            } catch (ParseException e) {
                try {
                    dates.add(sdfDateToSend.parse(value));
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return dates;
    }

    /**
     * Uses the shared two-digit format, so 5 gives "05".
     */
    public static String twoDigitString(int number) {
        return decimalFormatTwoDigit.format(number);
    }

    /**
     * The location-sending interval in seconds, from the company's "send every" value and its
     * unit (second, minute, hour or day).
     */
    public static long convertToSeconds(int time, String timeUnit) {
        // With no unit, the value is taken to be seconds.
        if (timeUnit == null) {
            return time;
        }
        // Matched by prefix after trimming and lower-casing, so "Minutes", "min" and "minute" all
        // count as minutes. "second" or an unknown unit falls through unchanged.
        String unit = timeUnit.trim().toLowerCase(Locale.US);
        if (unit.startsWith("min")) {
            // For example, 5 minutes gives 300 and 2 hours gives 7200.
            return TimeUnit.MINUTES.toSeconds(time);
        } else if (unit.startsWith("hour")) {
            return TimeUnit.HOURS.toSeconds(time);
        } else if (unit.startsWith("day")) {
            return TimeUnit.DAYS.toSeconds(time);
        }
        return time;
    }

    /**
     * Sorts a copy, so the caller's list keeps its order. Sunday comes first.
     */
    public static ArrayList<WorkingHoursResult> sortedWorkingHours(List<WorkingHoursResult> workingHoursResults) {
        ArrayList<WorkingHoursResult> sorted = new ArrayList<>(workingHoursResults);
        final List<String> weekDays = new ArrayList<>();
        // The day names come from string resources, so the comparison happens in the app's current
        // language. Lower-casing uses the default locale on both sides.
        Context context = MainApplication.sLastActivity != null ? MainApplication.sLastActivity : MainApplication.getContext();
        weekDays.add(context.getString(R.string.sunday).toLowerCase());
        weekDays.add(context.getString(R.string.monday).toLowerCase());
        weekDays.add(context.getString(R.string.tuesday).toLowerCase());
        weekDays.add(context.getString(R.string.wednesday).toLowerCase());
        weekDays.add(context.getString(R.string.thursday).toLowerCase());
        weekDays.add(context.getString(R.string.friday).toLowerCase());
        weekDays.add(context.getString(R.string.saturday).toLowerCase());
        Collections.sort(sorted, new Comparator<WorkingHoursResult>() {
            @Override
            public int compare(WorkingHoursResult first, WorkingHoursResult second) {
                return Integer.compare(dayIndex(first), dayIndex(second));
            }

            private int dayIndex(WorkingHoursResult workingHoursResult) {
                // An unknown or missing day gets index 7 and sorts after Saturday.
                // Collections.sort is stable, so such entries keep their relative order.
                int index = workingHoursResult.getDay() != null ? weekDays.indexOf(workingHoursResult.getDay().trim().toLowerCase()) : -1;
                return index < 0 ? weekDays.size() : index;
            }
        });
        return sorted;
    }

    /*--------------------------------- money and numbers ---------------------------------*/

    /**
     * The company's currency symbol (its acronym when it has no symbol); the customer's saved
     * currency when no contractor is logged in.
     */
    public static Spanned setCurrency() {
        // The symbol comes first, and the acronym is used when the symbol is blank. The result
        // goes through fromHtml, so a symbol sent as an html entity shows as its character.
        String currency = null;
        User user = MainApplication.getLoginUser();
        if (user != null) {
            currency = user.getCurrency_symbol();
            if (currency == null || currency.trim().isEmpty()) {
                currency = user.getCurrency_acronym();
            }
        } else if (MainApplication.getContext() != null) {
            currency = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerCurrencySymbol(MainApplication.getContext());
        }
        // No currency at all gives an empty Spanned.
        return fromHtml(currency != null ? currency : "");
    }

    /**
     * Scales by 100, rounds to the nearest long with halves going up, then scales back: 12.3456
     * gives 12.35 and 2.5 stays 2.5.
     */
    public static double roundTwoDecimals(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * Same arithmetic as roundTwoDecimals, but boxed as a Double.
     */
    public static Double round2(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * The number in a field or a server value; "" and text that holds no number give 0.
     */
    public static double tokenizeNumber(String value) {
        if (value == null) {
            return 0;
        }
        // Commas are removed first, then the first number-like run is taken. "$1,250.50 total"
        // gives 1250.5, "qty 3" gives 3, and "-.5" gives -0.5.
        Matcher matcher = Pattern.compile("-?\\d*\\.?\\d+").matcher(value.replace(",", "").trim());
        if (matcher.find()) {
            try {
                return Double.parseDouble(matcher.group());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * The variable names left in a price equation, for example "quantity * unit_price + 2"
     * gives quantity and unit_price.
     */
    public static List<String> tokenize(String equation) {
        // Names are letters, digits and underscores that do not start with a digit. Each is kept
        // once, in order of first appearance, so "a*b+a" gives a, b. Function names in the text
        // are returned as well.
        List<String> tokens = new ArrayList<>();
        if (equation == null) {
            return tokens;
        }
        Matcher matcher = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*").matcher(equation);
        while (matcher.find()) {
            // contains keeps each name once while the list keeps the order of first appearance.
            if (!tokens.contains(matcher.group())) {
                tokens.add(matcher.group());
            }
        }
        return tokens;
    }

    /**
     * The unit written after the number in a quantity, for example "2.5 hours" gives " hours".
     */
    public static String getUnitFromPriceQuantity(String quantity) {
        if (quantity == null) {
            return "";
        }
        // Strips one leading number (optional minus, commas allowed) and keeps the rest with its
        // leading space. Text that does not start with a number comes back whole, so "hours 2"
        // stays as it is.
        return quantity.replaceFirst("^\\s*-?[0-9,]*\\.?[0-9]+", "");
    }

    public static double ParseDouble(String value) {
        try {
            if (value != null && !value.trim().isEmpty()) {
                // Commas are removed, so "1,234.5" gives 1234.5. Null, blank or unparsable text
                // gives 0; unparsable text also has its stack trace printed first.
                return Double.parseDouble(value.replace(",", "").trim());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int ParseInteger(String value) {
        try {
            if (value != null && !value.trim().isEmpty()) {
                // Parsed as a double and then cast, which truncates toward zero: "2.9" gives 2 and
                // "-2.9" gives -2. Values past the int range clamp to Integer.MAX_VALUE or
                // MIN_VALUE.
                return (int) Double.parseDouble(value.replace(",", "").trim());
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * Distance unit after a number, " km" unless the company uses miles.
     */
    public static String getDistanceUnit() {
        User user = MainApplication.getLoginUser();
        // Any non-blank unit the user has is shown as it is after a space. " km" is only the
        // fallback.
        if (user != null && user.getDistance_unit() != null && !user.getDistance_unit().trim().isEmpty()) {
            return " " + user.getDistance_unit().trim();
        }
        return " km";
    }

    /**
     * Kilometres in the company's distance unit: miles when it uses miles, else unchanged.
     */
    public static double convertKmToMiles(double km) {
        User user = MainApplication.getLoginUser();
        // Any unit starting with "mi", whatever its case, converts: 10 km gives 6.21371.
        if (user != null && user.getDistance_unit() != null && user.getDistance_unit().trim().toLowerCase(Locale.US).startsWith("mi")) {
            return km * 0.621371;
        }
        return km;
    }

    /*--------------------------------- text ---------------------------------*/

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // Null becomes "", so callers always get a Spanned. FROM_HTML_MODE_LEGACY on N and later
        // keeps the same result as the one-argument call on older versions.
        if (html == null) {
            html = "";
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * Encodes free text for a form field; decodeRequestObjects reverses it. Null stays null.
     */
    public static String fixRequestObjects(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Form URL encoding: spaces become +, and characters other than letters, digits and .
            // - * _ become %XX bytes of UTF-8. "a b&c" gives "a+b%26c".
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            // Every Java platform supports UTF-8, so this branch returns the text unencoded only
            // on an unexpected failure.
            return text;
        }
    }

    public static String decodeRequestObjects(String text) {
        if (text == null) {
            return null;
        }
        try {
            // Turns + back into a space and %XX back into bytes. A malformed % sequence throws
            // IllegalArgumentException, which is caught so the raw text comes back.
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    /**
     * Undoes the html escaping the web service applies to quotes and ampersands in its answers.
     */
    public static String fixResponseObjects(String response) {
        if (response == null) {
            return null;
        }
        // "&amp;" is replaced last, so "&amp;#39;" becomes "&#39;" rather than an apostrophe. Both
        // the padded and the unpadded numeric forms are handled.
        return response.trim()
                .replace("&#039;", "'")
                .replace("&#39;", "'")
                .replace("&amp;", "&");
    }

    /**
     * The job request answer is read as it came; only surrounding blanks are removed.
     */
    public static String fixResponseObjectsForJobRequestOnly(String response) {
        if (response == null) {
            return null;
        }
        return response.trim();
    }

    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // The whole text is lower-cased first, so "mcDONALD" gives "Mcdonald". Both case changes
        // use the default locale.
        String lower = text.toLowerCase();
        return lower.substring(0, 1).toUpperCase() + lower.substring(1);
    }

    public static String capitalizeEachWord(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        StringBuilder builder = new StringBuilder();
        boolean startOfWord = true;
        // Underscores become spaces and start a new word, so "in_progress job" gives "In Progress
        // Job". Runs of blanks are kept as they are.
        for (char c : text.toLowerCase().toCharArray()) {
            if (Character.isWhitespace(c) || c == '_') {
                startOfWord = true;
                builder.append(c == '_' ? ' ' : c);
            } else if (startOfWord) {
                builder.append(Character.toUpperCase(c));
                startOfWord = false;
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    public static boolean isValidEmail(String email) {
        // The address is trimmed before matching, so surrounding spaces are accepted.
        return email != null && !email.trim().isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * The display name of a Twilio caller, "client:John_Smith" gives "John Smith".
     */
    public static String handlingIncomingCallName(String from) {
        if (from == null) {
            return "";
        }
        String name = from;
        // Only a leading "client:" is removed. Every underscore becomes a space and the result is
        // trimmed.
        if (name.startsWith("client:")) {
            name = name.substring("client:".length());
        }
        return name.replace("_", " ").trim();
    }

    /**
     * The English status behind a status label shown in the user's language, found by its place
     * in the same status list in English.
     */
    public static String getEnglishStatus(String status) {
        if (status == null) {
            return "";
        }
        // Builds a copy of the current configuration with the English locale, so the same array
        // index in the English resources gives the English label.
        Context context = MainApplication.sLastActivity != null ? MainApplication.sLastActivity : MainApplication.getContext();
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(Locale.ENGLISH);
        Resources englishResources = context.createConfigurationContext(configuration).getResources();
        // The lists are searched in this order and the first match wins. A label present in
        // several lists maps through the first list that holds it.
        int[] statusLists = {R.array.status_tabs, R.array.Accept_status_list, R.array.AllBookinglist};
        for (int statusList : statusLists) {
            String[] labels = resources.getStringArray(statusList);
            String[] englishLabels = englishResources.getStringArray(statusList);
            for (int i = 0; i < labels.length && i < englishLabels.length; i++) {
                // The match ignores case. A status found in no list is returned as it was given.
                if (labels[i].equalsIgnoreCase(status)) {
                    return englishLabels[i];
                }
            }
        }
        return status;
    }

    /**
     * A link from a server path: full links are kept, others are put after the prefix.
     */
    public static String getLink(String prefix, String path) {
        if (path == null) {
            path = "";
        }
        path = path.trim();
        // Absolute http, https, file: and content: values pass through untouched. Any other value
        // is treated as a relative path.
        if (path.startsWith("http://") || path.startsWith("https://") || path.startsWith("file:") || path.startsWith("content:")) {
            return path;
        }
        if (prefix == null) {
            return path;
        }
        // Exactly one slash is left at the join: prefix "base/" with path "/img.png", and prefix
        // "base" with path "img.png", both give "base/img.png".
        if (prefix.endsWith("/") && path.startsWith("/")) {
            return prefix + path.substring(1);
        }
        if (!prefix.endsWith("/") && !path.startsWith("/") && !path.isEmpty()) {
            return prefix + "/" + path;
        }
        // Reached when exactly one side has the slash, or when the path is empty, in which case
        // the prefix comes back alone.
        return prefix + path;
    }

    /*--------------------------------- phone numbers ---------------------------------*/

    /**
     * A number as stored: "+61 412345678" with a country code, else the number alone.
     */
    public static String saveMobileNumber(String countryCode, String number) {
        // Any + is dropped from the code before one is added back, so "61" and "+61" store the
        // same value. A blank code stores the number alone.
        String code = countryCode != null ? countryCode.trim().replace("+", "") : "";
        String phone = number != null ? number.trim() : "";
        if (code.isEmpty()) {
            return phone;
        }
        return "+" + code + " " + phone;
    }

    /**
     * A stored number split into {country code, number}, or {number} when it has no code.
     */
    public static String[] fixViewMobilePhoneNumber(String number) {
        if (number == null) {
            return new String[]{""};
        }
        String trimmed = number.trim();
        int space = trimmed.indexOf(' ');
        // Splits at the first space, and only when the value starts with "+": "+61 4 1234" gives
        // {"+61", "4 1234"}. "0412 345" has no + and stays a single part.
        if (trimmed.startsWith("+") && space > 0) {
            return new String[]{trimmed.substring(0, space), trimmed.substring(space + 1).trim()};
        }
        return new String[]{trimmed};
    }

    /**
     * Rejoins the two parts with a single space, so extra blanks after the code collapse. Null
     * gives "".
     */
    public static String fixViewMobilePhoneNumberString(String number) {
        String[] parts = fixViewMobilePhoneNumber(number);
        if (parts.length > 1) {
            return parts[0] + " " + parts[1];
        }
        return parts[0];
    }

    /**
     * "+61 " gives 61. Null or non-numeric text gives 0.
     */
    public static int trimPlus(String countryCode) {
        if (countryCode == null) {
            return 0;
        }
        try {
            return Integer.parseInt(countryCode.replace("+", "").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Shows the server's per-number errors on the number rows: the first mobile row gets the
     * mobile1 error, the second the mobile2 error, and so on for phones.
     */
    public static void validationsForNumbers(ContactNumbersResponse errors, List<ContactNumber> numbers, RecyclerView rclNumbers) {
        if (errors == null || numbers == null || rclNumbers == null) {
            return;
        }
        int mobiles = 0;
        int phones = 0;
        // Mobile and phone rows are counted separately in list order, so the second mobile row
        // gets mobile2 even with phone rows between them. Rows past the third of a type get no
        // error.
        for (int i = 0; i < numbers.size(); i++) {
            String error = null;
            if (numbers.get(i).getType() == ContactNumber.Type.MOBILE) {
                mobiles++;
                error = mobiles == 1 ? errors.getMobile1() : mobiles == 2 ? errors.getMobile2() : mobiles == 3 ? errors.getMobile3() : null;
            } else if (numbers.get(i).getType() == ContactNumber.Type.PHONE) {
                phones++;
                error = phones == 1 ? errors.getPhone1() : phones == 2 ? errors.getPhone2() : phones == 3 ? errors.getPhone3() : null;
            }
            // Only rows currently bound to a view holder are updated. Rows scrolled off screen get
            // no error set.
            RecyclerView.ViewHolder holder = rclNumbers.findViewHolderForAdapterPosition(i);
            if (holder != null) {
                EditText etNumber = holder.itemView.findViewById(R.id.et_number);
                if (etNumber != null) {
                    // A null or blank error clears any earlier error on the field.
                    etNumber.setError(error != null && !error.trim().isEmpty() ? error : null);
                    if (error != null && !error.trim().isEmpty()) {
                        // Each row with an error requests focus in turn, so the last visible row
                        // with an error ends up focused.
                        etNumber.requestFocus();
                    }
                }
            }
        }
    }

    /**
     * Shows the card brand icon in the card number field and returns the brand.
     */
    public static String cardNumberValidation(String cardNumber, EditText edCardNumber) {
        // Non-digits are removed first, so spaced or dashed input is judged by its digits alone.
        String digits = cardNumber != null ? cardNumber.replaceAll("[^0-9]", "") : "";
        String cardType = "";
        int icon = R.drawable.ic_credit_card;
        // Checked in order: a leading 4, then 51–55 or 22–27, then 34 or 37. "2221…" counts as
        // mastercard. Anything else keeps the generic icon and returns "".
        if (digits.startsWith("4")) {
            cardType = "visa";
            icon = R.drawable.ic_payment_visa;
        } else if (digits.matches("^(5[1-5]|2[2-7]).*")) {
            cardType = "mastercard";
            icon = R.drawable.ic_payment_mastercard;
        } else if (digits.matches("^3[47].*")) {
            cardType = "amex";
            icon = R.drawable.ic_payment_amex;
        }
        if (edCardNumber != null) {
            // The icon goes in the end slot. The zeros clear any left, top and bottom drawables on
            // the field.
            edCardNumber.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        }
        return cardType;
    }

    /*--------------------------------- booking rules ---------------------------------*/

    /**
     * Whether the booking may be edited: always, unless the company makes the contractor request
     * access in the app, in which case the server must have marked the booking editable.
     */
    public static boolean editRulesNew(Booking booking) {
        if (booking == null) {
            return false;
        }
        User user = MainApplication.getLoginUser();
        // With no logged-in user everything is editable. The server's editable flag counts only
        // when request_access_in_app is on.
        return user == null || !user.isRequest_access_in_app() || booking.getIs_editable();
    }

    /**
     * Whether the booking's day has come (its next visit starts today or earlier), or the
     * contractor was given access to it.
     */
    public static boolean editTimeRule(Booking booking) {
        if (booking == null) {
            return false;
        }
        // A booking the server marked editable passes whatever its date.
        if (booking.getIs_editable()) {
            return true;
        }
        Date date = getFutureDate(booking);
        if (date == null) {
            return false;
        }
        // The last millisecond of today, so a visit at any time today passes, and so does any
        // earlier start.
        Calendar endOfToday = Calendar.getInstance();
        endOfToday.set(Calendar.HOUR_OF_DAY, 23);
        endOfToday.set(Calendar.MINUTE, 59);
        endOfToday.set(Calendar.SECOND, 59);
        endOfToday.set(Calendar.MILLISECOND, 999);
        // The test is "on or before": a next visit tomorrow at 08:00 fails, and one today at 23:00
        // passes.
        return !date.after(endOfToday.getTime());
    }

    /**
     * Whether the customer's full address and details may be shown: always, unless the company
     * hides full addresses in the app; then only once editTimeRule allows it.
     */
    public static boolean addressRules(Booking booking) {
        if (booking == null) {
            return false;
        }
        User user = MainApplication.getLoginUser();
        // With no user, or with hide_full_address_in_app off, the answer is true. Otherwise it
        // falls to editTimeRule, so an editable flag or a visit today or earlier shows the
        // address.
        return user == null || !user.isHide_full_address_in_app() || editTimeRule(booking);
    }

    public static boolean addressRulesDashboard(BookingDashboard bookingDashboard) {
        // A null dashboard entry gives false. An entry without a booking goes to
        // addressRules(null), which is also false.
        return bookingDashboard != null && addressRules(bookingDashboard.getBooking());
    }

    /**
     * Whether the contractor still provides each of his services on the booking. With no
     * services synced yet nothing is refused.
     */
    public static boolean isAllowServices(Booking booking) {
        if (booking == null) {
            return false;
        }
        User user = MainApplication.getLoginUser();
        // An empty contractor service table means nothing has been synced yet, so every booking
        // passes.
        if (user == null || booking.getBookingService() == null || ContractorServices.IsContractorServiceEmpty()) {
            return true;
        }
        for (BookingService bookingService : booking.getBookingService()) {
            // Only services assigned to this contractor are checked. One he no longer offers
            // refuses the whole booking.
            if (bookingService.getContractor_id() == user.getUser_id() && !ContractorServices.IsContractorServiceFound(bookingService.getServiceID())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts the booking's address in textView (the whole address when addressRules allows it,
     * else only suburb, state and postcode) and returns it; the container is hidden when there
     * is no address. With multiLine the street and the area go on two lines.
     */
    public static String setAddress(Booking booking, ViewGroup container, TextView textView, boolean multiLine) {
        StringBuilder address = new StringBuilder();
        if (booking != null) {
            if (addressRules(booking)) {
                // The street part is added only when addressRules allows it: unit 3, number 12 and
                // street "High St" give "3, 12 High St ".
                if (!isEmpty(booking.getUnit_lot_number())) {
                    address.append(booking.getUnit_lot_number().trim()).append(", ");
                }
                if (!isEmpty(booking.getStreet_number())) {
                    address.append(booking.getStreet_number().trim()).append(" ");
                }
                if (!isEmpty(booking.getStreet_address())) {
                    address.append(booking.getStreet_address().trim()).append(" ");
                }
                if (multiLine && address.length() > 0) {
                    // Trims the trailing space before the line break, so the street line ends
                    // cleanly.
                    address = new StringBuilder(address.toString().trim()).append("\n");
                }
            }
            // The area parts are added in every case, so a hidden address still shows suburb,
            // state and postcode.
            if (!isEmpty(booking.getSuburb())) {
                address.append(booking.getSuburb().trim()).append(" ");
            }
            if (!isEmpty(booking.getState())) {
                address.append(booking.getState().trim()).append(" ");
            }
            if (!isEmpty(booking.getPostcode())) {
                address.append(booking.getPostcode().trim());
            }
        }
        String text = address.toString().trim();
        if (textView != null) {
            textView.setText(text);
        }
        // This only hides the container and never shows it. A container hidden for one booking
        // stays hidden unless the caller makes it visible.
        if (container != null && text.isEmpty()) {
            container.setVisibility(View.GONE);
        }
        return text;
    }

    private static boolean isEmpty(String text) {
        // Blank counts as empty.
        return text == null || text.trim().isEmpty();
    }

    /**
     * A service booked more than once (clones) is listed once.
     */
    public static void removeDuplication(List<BookingService> bookingServices) {
        if (bookingServices == null) {
            return;
        }
        // Keeps the first occurrence of each service ID in list order and removes later ones in
        // place, so the list must allow removal.
        Set<Integer> serviceIds = new HashSet<>();
        for (int i = 0; i < bookingServices.size(); i++) {
            if (!serviceIds.add(bookingServices.get(i).getServiceID())) {
                // Stepping back makes the loop look again at this index, which now holds the
                // element after the removed one.
                bookingServices.remove(i);
                i--;
            }
        }
    }

    public static void removeDuplications(List<NewBookingServices> newBookingServices) {
        if (newBookingServices == null) {
            return;
        }
        // Same first-occurrence rule as removeDuplication, applied to the new booking's services.
        Set<Integer> serviceIds = new HashSet<>();
        for (int i = 0; i < newBookingServices.size(); i++) {
            if (!serviceIds.add(newBookingServices.get(i).getServiceID())) {
                newBookingServices.remove(i);
                i--;
            }
        }
    }

    /**
     * The service's attributes as the web service reads them: attribute_id, value_id and cost.
     * Price and quantity are sent as their own fields, not as attributes.
     */
    public static JSONArray attributesObject(Collection<ServiceAttribute> serviceAttributes) {
        JSONArray attributes = new JSONArray();
        if (serviceAttributes == null) {
            return attributes;
        }
        // The context is used to read the untranslatable price and quantity names, which are
        // compared ignoring case.
        Context context = MainApplication.getContext();
        for (ServiceAttribute serviceAttribute : serviceAttributes) {
            try {
                String name = serviceAttribute.getServiceAttrubuteName();
                ContractorAttribute.ViewTypeContractor viewType = serviceAttribute.getViewTypeContractor();
                // Only text-input attributes with those names are skipped. A dropdown named price
                // is still sent.
                if (viewType == ContractorAttribute.ViewTypeContractor.text_input && name != null
                        && (name.equalsIgnoreCase(context.getString(R.string.untranslatable_price))
                        || name.equalsIgnoreCase(context.getString(R.string.untranslatable_quantity)))) {
                    continue;
                }
                // The form's values, which are not saved yet.
                ServiceAttributeValue value = serviceAttribute.getServiceAttributeValues() == null || serviceAttribute.getServiceAttributeValues().isEmpty()
                        ? new ServiceAttributeValue() : serviceAttribute.getServiceAttributeValues().iterator().next();
                JSONObject attribute = new JSONObject();
                // attribute_id goes as it is. value_id and cost are URL-encoded through
                // fixRequestObjects. Only the first value of the collection is sent; with no
                // value, an empty ServiceAttributeValue supplies its defaults.
                attribute.put("attribute_id", serviceAttribute.getAttributeID());
                // Dropdown and Enum attributes send the chosen option's ID. Every other type sends
                // the typed value.
                if (viewType == ContractorAttribute.ViewTypeContractor.dropdown || viewType == ContractorAttribute.ViewTypeContractor.Enum) {
                    attribute.put("value_id", fixRequestObjects(value.getAttributeValueID()));
                } else {
                    attribute.put("value_id", fixRequestObjects(value.getValue()));
                }
                attribute.put("cost", fixRequestObjects(value.getCost()));
                attributes.put(attribute);
            } catch (Exception e) {
                // An attribute that fails is reported and left out, and the rest are still sent.
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        return attributes;
    }

    /**
     * The answers of booking forms as the web service reads them.
     */
    public static JSONArray getAnswersToSave(List<UpdateBookingAnswer> answers) {
        JSONArray answersArray = new JSONArray();
        if (answers == null) {
            return answersArray;
        }
        for (UpdateBookingAnswer answer : answers) {
            try {
                JSONObject answerObject = new JSONObject();
                answerObject.put("question_id", answer.getQuestion_id());
                answerObject.put("form_id", answer.getForm_id());
                // Only the answer text is URL-encoded. question_id and form_id go as they are.
                answerObject.put("answer", fixRequestObjects(answer.getAnswers()));
                JSONArray attachments = new JSONArray();
                if (answer.getAnswer_attachment() != null) {
                    for (AnswerAttachment answerAttachment : answer.getAnswer_attachment()) {
                        // Only attachments with a compressed file are sent. The attachments array
                        // is present even when it is empty.
                        if (answerAttachment.getCompressed_file() != null) {
                            attachments.put(answerAttachment.getCompressed_file());
                        }
                    }
                }
                answerObject.put("attachments", attachments);
                answersArray.put(answerObject);
            } catch (Exception e) {
                // An answer that fails is reported and dropped, and the others are still sent.
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
        return answersArray;
    }

    /**
     * Starts a new choice of services: the chosen services and the unfinished quotes are
     * dropped; the customer and the address stay.
     */
    public static void resetBooking() {
        // Clears the shared collections in place, so anything holding a reference to them sees
        // them empty too.
        newBookingServicesList.clear();
        UnfinishedQuote.clear();
    }

    /**
     * After a booking is made: its services, dates and the booking it was made from are dropped;
     * the customer stays, for another booking.
     */
    public static void resetCompleteBooking() {
        resetBooking();
        // newBooking and response stay, so the next booking can reuse the customer.
        booking = null;
        unavailablesForDate = null;
    }

    public static void resetCompleteBookingWithCustomer() {
        resetCompleteBooking();
        // A new NewBooking rather than a cleared one, so any old reference keeps its data.
        newBooking = new NewBooking();
        response = null;
    }

    /*--------------------------------- views ---------------------------------*/

    public static void hideMyKeyboard(View view) {
        if (view == null) {
            return;
        }
        // Only the view's window token is used, so any view in the window works.
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showMyKeyboard(EditText editText) {
        if (editText == null) {
            return;
        }
        // Focus comes first because showSoftInput acts on the focused view.
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showMyKeyboard() {
        if (MainApplication.sLastActivity == null) {
            return;
        }
        // This toggles: called while the keyboard is up, it hides the keyboard.
        InputMethodManager inputMethodManager = (InputMethodManager) MainApplication.sLastActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public static void showKeyboardSoftInput(final EditText editText) {
        if (editText == null) {
            return;
        }
        editText.requestFocus();
        // Posting waits until the view has been attached and laid out before asking for the
        // keyboard.
        editText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                }
            }
        });
    }

    /**
     * Enables a button again a second after a click disabled it.
     */
    public static void enableClick(final View view) {
        if (view == null) {
            return;
        }
        // Only re-enables the view, 1000 ms later on the view's own message queue. Disabling it is
        // left to the caller.
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 1000);
    }

    public static void setHardwareAcceleratedON(Window window) {
        if (window != null) {
            // Passing the flag as both value and mask sets it without touching other window flags.
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    /**
     * Lets a full screen activity draw into the display cutout.
     */
    public static void handleTheNotch(Activity activity) {
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            // SHORT_EDGES lets the window's content extend into a cutout on the screen's short
            // edges.
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            activity.getWindow().setAttributes(attributes);
        }
    }

    public static int dp2pxInt(int dp) {
        // Rounds to the nearest pixel: 3 dp at density 2.625 is 7.875, which gives 8 px.
        return Math.round(dpToPx(dp));
    }

    public static float dpToPx(int dp) {
        // Uses the system resources, so the value follows the screen's density and no context
        // override.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static void setMarginTop(ViewGroup.MarginLayoutParams layoutParams, int top) {
        if (layoutParams != null) {
            layoutParams.topMargin = top;
        }
    }

    /**
     * The status bar shade of a screen colour: the colour a little darker.
     */
    public static int changeStatusBarColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Keeps hue, saturation and alpha and lowers the brightness to 80%, so a value of 1.0
        // becomes 0.8.
        hsv[2] *= 0.8f;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * A rounded button background in the colour, darker while pressed.
     */
    public static StateListDrawable setBackgroundColor(int color) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The pressed state is added first. StateListDrawable picks the first matching entry, and
        // the empty state set matches everything.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, roundedDrawable(changeStatusBarColor(color), 0, Color.TRANSPARENT));
        stateListDrawable.addState(new int[]{}, roundedDrawable(color, 0, Color.TRANSPARENT));
        return stateListDrawable;
    }

    public static void setBackgroundColor(View view, int color) {
        if (view != null) {
            view.setBackground(setBackgroundColor(color));
        }
    }

    public static void setBorderColor(View view, int color) {
        if (view != null) {
            // Transparent fill with a 1 dp outline in the colour.
            view.setBackground(roundedDrawable(Color.TRANSPARENT, dp2pxInt(1), color));
        }
    }

    private static GradientDrawable roundedDrawable(int fillColor, int strokeWidth, int strokeColor) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Every rounded background uses 4 dp corners. A strokeWidth of 0 means no outline.
        drawable.setCornerRadius(dpToPx(4));
        drawable.setColor(fillColor);
        if (strokeWidth > 0) {
            drawable.setStroke(strokeWidth, strokeColor);
        }
        return drawable;
    }

    /**
     * A round badge in the colour behind the text.
     */
    public static void setOval(int color, TextView textView, Context context) {
        if (textView == null) {
            return;
        }
        GradientDrawable drawable = new GradientDrawable();
        // The oval stretches to the view's bounds, so a square text view gives a circle. The
        // context argument is not read.
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        textView.setBackground(drawable);
    }

    /**
     * Shows the am/pm of a start and an end time smaller than the time.
     */
    public static void setSpan(TextView tvStart, TextView tvEnd) {
        smallAmPm(tvStart);
        smallAmPm(tvEnd);
    }

    private static void smallAmPm(TextView textView) {
        if (textView == null || textView.getText() == null) {
            return;
        }
        String text = textView.getText().toString();
        // Ignores case, and one optional leading blank is included in the shrunk range.
        Matcher matcher = Pattern.compile("(?i)\\s?(am|pm)").matcher(text);
        SpannableString spannable = new SpannableString(text);
        while (matcher.find()) {
            // Shrinks the match to 70% of the text size.
            spannable.setSpan(new RelativeSizeSpan(0.7f), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The text is rebuilt from its plain string, so any earlier spans on it are dropped.
        textView.setText(spannable);
    }

    /**
     * Indents the wrapped lines of a numbered list ("1. First service") under the text after the
     * number.
     */
    public static void WrappedContentStyle(TextView textView) {
        if (textView == null || textView.getText() == null) {
            return;
        }
        String text = textView.getText().toString();
        SpannableString spannable = new SpannableString(text);
        int lineStart = 0;
        // split with -1 keeps trailing empty lines, so lineStart stays aligned with the original
        // text.
        for (String line : text.split("\n", -1)) {
            Matcher matcher = Pattern.compile("^\\s*\\d+\\.\\s*").matcher(line);
            if (matcher.find()) {
                // The indent is the measured width of the number prefix, such as "1. ". The first
                // line keeps margin 0 and the wrapped lines get that indent.
                int indent = (int) textView.getPaint().measureText(matcher.group());
                spannable.setSpan(new LeadingMarginSpan.Standard(0, indent), lineStart, lineStart + line.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The +1 accounts for the newline that split removed.
            lineStart += line.length() + 1;
        }
        textView.setText(spannable);
    }

    /**
     * Where the view is on the screen.
     */
    public static Rect locateView(View view) {
        if (view == null) {
            return null;
        }
        int[] location = new int[2];
        // Screen coordinates include the status bar, unlike coordinates within the window.
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static void expand(final View view) {
        // Measures at the parent's exact width with unbounded height to learn the full height
        // before animating. The view must have a parent and layout params.
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();
        // Starts from 1 px, so the view grows from almost nothing once it is visible.
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Switches to WRAP_CONTENT at the end, so later changes in content resize the
                // view.
                view.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        // The duration in milliseconds equals the height in dp, so 200 dp takes 200 ms. It is at
        // least 1.
        animation.setDuration(Math.max(1, (int) (targetHeight / view.getContext().getResources().getDisplayMetrics().density)));
        view.startAnimation(animation);
    }

    public static void collapse(final View view) {
        // Starts from the last measured height, so the view should have been laid out already.
        final int initialHeight = view.getMeasuredHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    // At the end the view becomes GONE. Its layout params keep the last shrunken
                    // height, which expand later overwrites.
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(Math.max(1, (int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density)));
        view.startAnimation(animation);
    }

    /**
     * A map pin in the colour.
     */
    public static Bitmap getMarkerBitmapFromView(int color) {
        // A 30 by 42 dp bitmap. A full-width circle sits at the top, and a triangle from 70% of
        // the width down to the bottom centre forms the point.
        int width = dp2pxInt(30);
        int height = dp2pxInt(42);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        float radius = width / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        Path path = new Path();
        // The triangle's base starts at 15% and 85% of the width, inside the circle, so the two
        // shapes join without a gap. The white dot drawn last has 40% of the radius.
        path.moveTo(width * 0.15f, radius * 1.4f);
        path.lineTo(width / 2f, height);
        path.lineTo(width * 0.85f, radius * 1.4f);
        path.close();
        canvas.drawPath(path, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(radius, radius, radius / 2.5f, paint);
        return bitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned, so changes to the result show in the
        // drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as a plain colour, are drawn into 1 by 1 px.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * {height, width} of a service image in a list: the screen width at 16:9.
     */
    public static int[] heightWidthImage(Activity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        // Height comes first: a width of 1080 gives {607, 1080}, because integer division drops
        // the half pixel.
        return new int[]{width * 9 / 16, width};
    }

    /**
     * {height, width} of the images on a service's details: the screen width at 4:3.
     */
    public static int[] heightWidthImageForDetails(Activity activity) {
        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        // A width of 1080 gives {810, 1080}.
        return new int[]{width * 3 / 4, width};
    }

    public static void showMaximumPhotoDialog(Activity activity, int maximum) {
        // Does nothing for a null or finishing activity, whose window may already be going.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The count sits between the two resource strings as it is, so any spacing must come from
        // the strings.
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(R.string.maximum_number_of_photos) + maximum + activity.getString(R.string.reached))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /*--------------------------------- device and files ---------------------------------*/

    public static String getUDID(Context context) {
        // Reads Settings.Secure.ANDROID_ID through the context's content resolver.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppName() {
        Context context = MainApplication.getContext();
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    @SuppressWarnings("deprecation")
    public static int getAppVersion() {
        try {
            Context context = MainApplication.getContext();
            // Falls back to 0 when the package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getAppVersionName() {
        try {
            Context context = MainApplication.getContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getDeviceAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        String model = Build.MODEL != null ? Build.MODEL : "";
        // Avoids repeating the maker when the model already starts with it. Maker "acme" with
        // model "Acme X1" gives "Acme x1", because capitalize lower-cases the rest.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    @SuppressWarnings("deprecation")
    public static String getCertificateSHA1Fingerprint(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (packageInfo.signatures == null || packageInfo.signatures.length == 0) {
                return "";
            }
            Signature signature = packageInfo.signatures[0];
            // Only the first signature is hashed. The 20 SHA-1 bytes print as upper-case hex pairs
            // joined by colons, 59 characters in all. Any failure gives "".
            byte[] digest = MessageDigest.getInstance("SHA1").digest(signature.toByteArray());
            StringBuilder fingerprint = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                if (i > 0) {
                    fingerprint.append(':');
                }
                fingerprint.append(String.format(Locale.US, "%02X", digest[i]));
            }
            return fingerprint.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static boolean checkPlayServices() {
        Context context = MainApplication.sLastActivity != null ? MainApplication.sLastActivity : MainApplication.getContext();
        // Only SUCCESS counts, so missing, outdated or disabled services all give false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) MainApplication.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                // Compares fully qualified class names, so only this exact class matches.
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Free bytes on the external storage, or on the app's internal storage.
     */
    public static long getAvailableMemorySpace(boolean external) {
        File path = external ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        StatFs statFs = new StatFs(path.getPath());
        // Blocks available to the app multiplied by the block size, in bytes.
        return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong();
    }

    public static byte[] toByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        // Reads in 8 KB chunks until end of stream and closes the stream even on failure. The
        // whole content is held in memory.
        try {
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } finally {
            inputStream.close();
        }
        return outputStream.toByteArray();
    }

    /**
     * Removes the photos the app keeps in its images folder once they are sent.
     */
    public static void deleteImages() {
        File imagesFolder = new File(new File(Environment.getExternalStorageDirectory().getPath(), APP_FOLDER), "Images");
        deleteRecursive(imagesFolder);
    }

    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory == null || !fileOrDirectory.exists()) {
            return;
        }
        // Children are deleted first, because a directory must be empty before it can be deleted.
        File[] children = fileOrDirectory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        // The result of delete is not checked, so files that cannot be removed are left in place
        // without notice.
        fileOrDirectory.delete();
    }

    public static int getOrientationFromExif(String imagePath) {
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            // A missing tag reads as ORIENTATION_NORMAL and gives 0. Any read error also gives 0.
            return exifToDegrees(exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static int getOrientationFromExif(Context context, Uri imageUri) {
        // try-with-resources closes the stream. A null stream from the resolver gives 0.
        try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri)) {
            if (inputStream != null) {
                ExifInterface exifInterface = new ExifInterface(inputStream);
                return exifToDegrees(exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private static int exifToDegrees(int orientation) {
        // Mirrored orientations fall to the default and give 0, so only the three pure rotations
        // are reported.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /*--------------------------------- places ---------------------------------*/

    public static Address getAddress(Context context, double latitude, double longitude) {
        try {
            // A blocking lookup of at most one result in the default locale. It returns null when
            // there is no result or an error occurs.
            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Address suggestions for the typed text in the country, or null when the query fails.
     */
    public static ArrayList<PlaceAutocomplete> getAutocomplete(String constraint, PlacesClient placesClient, AutocompleteSessionToken token, RectangularBounds bounds, String country) {
        try {
            ArrayList<PlaceAutocomplete> resultList = new ArrayList<>();
            // The bounds bias the results rather than restricting them, and only addresses are
            // returned.
            FindAutocompletePredictionsRequest.Builder builder = FindAutocompletePredictionsRequest.builder()
                    .setLocationBias(bounds)
                    .setTypeFilter(TypeFilter.ADDRESS)
                    .setSessionToken(token)
                    .setQuery(constraint);
            if (country != null && !country.trim().isEmpty()) {
                // setCountry restricts the search to that country. A blank value leaves it
                // unrestricted.
                builder.setCountry(country);
            }
            Task<FindAutocompletePredictionsResponse> task = placesClient.findAutocompletePredictions(builder.build());
            try {
                // Blocks the calling thread for up to 60 seconds, and Tasks.await refuses the main
                // thread. A timeout, failure or interruption returns null, as opposed to an empty
                // list for no matches.
                Tasks.await(task, 60, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            if (task.isSuccessful() && task.getResult() != null) {
                for (AutocompletePrediction prediction : task.getResult().getAutocompletePredictions()) {
                    // The full, primary and secondary texts are taken as plain text, because a
                    // null style means no highlighting.
                    resultList.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null), prediction.getPrimaryText(null), prediction.getSecondaryText(null)));
                }
            }
            return resultList;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return null;
    }

    /*--------------------------------- sync ---------------------------------*/

    /**
     * Gets the bookings changed on the server since the last sync and saves them: changed
     * bookings are stored (and the server told they arrived), deleted ones removed, the allowed
     * statuses refreshed, and the sync time kept for the next request and the "last update"
     * label. Runs on the caller's thread, which must not be the UI thread.
     */
    public static void getSyncData() {
        User user = MainApplication.getLoginUser();
        if (user == null) {
            return;
        }
        // Raw JSON text. A null or blank result changes nothing, not even the sync time.
        String result = RequestWrapper.getUpdatedBookings();
        if (result == null || result.trim().isEmpty()) {
            return;
        }
        // Parsed with the application's shared Gson instance.
        GetAllBookingResponse getAllBookingResponse = MainApplication.gson.fromJson(result, GetAllBookingResponse.class);
        if (getAllBookingResponse == null) {
            return;
        }
        // An unauthorized answer goes to MsgWrapper.showNotAuthorizedDialog, and the sync stops
        // before any save or time stamp.
        if (!getAllBookingResponse.getAuthrezed()) {
            MsgWrapper.showNotAuthorizedDialog();
            return;
        }
        GetAllBookingResponse.ResultAllBookingObject resultAllBookingObject = getAllBookingResponse.getResultAllBookingObject();
        if (resultAllBookingObject != null) {
            ArrayList<Booking> bookings = resultAllBookingObject.getBookings();
            if (bookings != null && !bookings.isEmpty()) {
                // Bookings are saved before the acknowledgement, so they are stored even if that
                // request fails. Its result is only logged.
                Booking.saveBookings(bookings);
                Log.d(TAG, "" + RequestWrapper.postUpdateSync(bookings));
            }
            // Only a non-empty status list replaces the stored one.
            if (resultAllBookingObject.getAllowedBookingStatus() != null && !resultAllBookingObject.getAllowedBookingStatus().isEmpty()) {
                AllowedBookingStatus.saveAllowBookingStatus(resultAllBookingObject.getAllowedBookingStatus());
            }
        }
        // Deletions are applied even when the result object is missing.
        if (getAllBookingResponse.getDeleted_bookings() != null) {
            for (GetAllBookingResponse.DeletedBookings deletedBooking : getAllBookingResponse.getDeleted_bookings()) {
                Booking.DeleteBookingByID(deletedBooking.getBooking_id());
            }
        }
        // Stamped last, with the device clock, so the time marks a sync that got an authorized
        // answer and applied it.
        User.saveLastUpdat(System.currentTimeMillis(), user.getId());
    }

    /**
     * The sync at start-up also refreshes the company's flags.
     */
    public static void getSyncDataFromSplashScreen() {
        // Runs on the caller's thread, like getSyncData. The flags are saved only after the
        // booking sync returns.
        getSyncData();
        HelloActivity.saveFlags();
    }

    /**
     * A push message from the server means bookings changed: syncs them (the message arrives on
     * a worker thread).
     */
    public static void getSyncDataForGSMNotification(Context context) {
        if (MainApplication.getContext() == null && context != null) {
            // When MainApplication has no context yet, the given context's application context is
            // stored so the sync has one.
            MainApplication.sContext = context.getApplicationContext();
        }
        // Skipped with no logged-in user or no connection. Unlike the start-up sync, nothing else
        // is refreshed.
        if (MainApplication.getLoginUser() != null && MainApplication.isConnected) {
            getSyncData();
        }
    }

    /**
     * The calendar shows bookings and unavailable times: syncs both.
     */
    public static void syncCalendar() {
        getSyncData();
        // Unavailable times are saved after the booking sync, on the same thread.
        HelloActivity.saveUnavailable();
    }

    public static ProfileResponse getProfileResponse() {
        // A synchronous request on the caller's thread.
        return RequestWrapper.getProfileData();
    }

    /*--------------------------------- logout ---------------------------------*/

    /**
     * Logs the contractor out and opens the login screen. The switch flags open it ready to log
     * in again as an office user, back as the contractor from the customer app, or as a customer.
     * The device is unregistered from the server's pushes, the contractor's tables, preferences,
     * sync state and booking in progress are cleared, and the tracking services stopped.
     */
    public static void logOutUser(boolean switchToOffice, boolean switchFromCustomerToContractor, boolean switchToCustomer) {
        // Prefers the current activity to start the login screen from. The application context
        // also works, because FLAG_ACTIVITY_NEW_TASK is set.
        Context context = MainApplication.sLastActivity != null ? MainApplication.sLastActivity : MainApplication.getContext();
        String email = "";
        String password = "";
        User user = MainApplication.getLoginUser();
        if (user != null) {
            // Read before logOutUserWithoutRestart deletes the user, so they can still be passed
            // to the login screen.
            email = user.getEmail();
            password = user.getPassword();
        }
        // Unregistration runs on its own thread and is not awaited. The local logout goes ahead
        // whether it succeeds or not.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    RequestWrapper.unRegistrationGcm();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();

        logOutUserWithoutRestart();

        Intent intent = new Intent(context, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Only one switch extra is set, in this order of priority.
        if (switchToOffice) {
            intent.putExtra("switchToOffice", true);
        } else if (switchFromCustomerToContractor) {
            intent.putExtra("switchFromCustomerToContractor", true);
        } else if (switchToCustomer) {
            intent.putExtra("switchToCustomer", true);
        }
        // Email and password go along only for the switches between the customer and contractor
        // sides.
        if (switchFromCustomerToContractor || switchToCustomer) {
            intent.putExtra("email", email);
            intent.putExtra("password", password);
        }
        // NEW_TASK with CLEAR_TASK removes the task's existing activities, so back does not lead
        // into the logged-out screens.
        context.startActivity(intent);
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.finish();
        }
    }

    /**
     * Clears the contractor's session without leaving the screen: the tracking services stop,
     * the user and his tables and preferences are deleted, and the sync state and the booking in
     * progress are reset.
     */
    public static void logOutUserWithoutRestart() {
        Context context = MainApplication.getContext();
        try {
            // The tracking services are stopped before the user they work for is deleted.
            if (isMyServiceRunning(TrackingServiceNew.class)) {
                context.stopService(new Intent(context, TrackingServiceNew.class));
            }
            if (isMyServiceRunning(GetDataByCount.class)) {
                context.stopService(new Intent(context, GetDataByCount.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        User.deleteUserFromDataBase();
        MainApplication.setLoginUser(null);
        // The preference files SYNCED and COUNT are emptied with apply, which writes them in the
        // background.
        context.getSharedPreferences("SYNCED", Context.MODE_PRIVATE).edit().clear().apply();
        SharedPreferences.Editor countEditor = context.getSharedPreferences("COUNT", Context.MODE_PRIVATE).edit();
        countEditor.clear();
        countEditor.apply();
        // Drops the booking in progress, including its customer.
        resetCompleteBookingWithCustomer();
        BookingCount = 0;
        totalCost = 0;
        // Zeroes the badge and drops the held discussions, so the next user's getCount(int) loads
        // afresh.
        Messages.INSTANCE.setCount(0);
        Messages.INSTANCE.setMessages(null);
    }
}
