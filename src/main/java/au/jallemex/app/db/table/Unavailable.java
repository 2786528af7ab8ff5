/*
 * Stores unavailable periods in the `unavailable` table through ORMLite and reads them from server
 * JSON through Gson, with one row per calendar day of an event. saveUnavailable and
 * getDifferenceDateAndUpdateUnavailable expand an event into day rows. Those rows share
 * unavailable_event_id, title, postcode and end date, and only the first is marked main. The query
 * helpers read the rows back by day, month or event id and skip rows with is_deleted set. All
 * access goes through the shared MainApplication.unavailableDao, and SQL errors are printed and
 * swallowed, never thrown to the caller.
 */
package au.jallemex.app.db.table;

import android.util.Log;

import au.jallemex.app.api.adapters.TimestampToDate;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.hirondelle.date4j.DateTime;
import au.jallemex.app.interfaces.BookingUnavailable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

/**
 * Each instance is one day row, and several rows with the same unavailable_event_id together make
 * up one event.
 */
@DatabaseTable(tableName = "unavailable")
public class Unavailable implements BookingUnavailable, Serializable {
    private static final String TAG = "Unavailable";

    /**
     * Values of the is_online column; deleteUnOffline removes the rows left at OFFLINE.
     */
    public static final int ONLINE = 1;

    public static final int OFFLINE = 0;

    public static final String KEY_UNAVAILABLE_EVENT_ID = "unavailable_event_id";
    public static final String KEY_UNAVAILABLE_ID = "_id";
    public static final String KEY_START_DATE = "start_date";
    public static final String KEY_IS_SYNCED = "is_synced";
    public static final String KEY_IS_DELETED = "is_deleted";
    public static final String IS_ONLINE = "is_online";
    public static final String KEY_IS_MAIN = "is_main";

    /**
     * Values of the is_synced column; saveUnavailable always writes SYNCED.
     */
    public static final int SYNCED = 1;
    public static final int NOT_SYNCED = 0;

    public static final String JSON_UNAVAILABLE_EVENT_ID = "unavailable_event_id";
    public static final String JSON_TITLE = "title";
    public static final String JSON_START_DATE = "event_start";
    public static final String JSON_END_DATE = "event_end";
    public static final String JSON_POSTCODE = "postcode";

    /**
     * Present only in JSON: a list of day timestamps, each in seconds or milliseconds, that
     * saveUnavailable expands into separate rows. It has no column, so rows read back from the
     * database leave it null.
     */
    @SerializedName("days")
    private ArrayList<Long> days;
    /**
     * Server event id. It is not unique in the table because every day row of one event carries
     * the same value, which is why getByID uses queryForFirst and getUnavailableByID returns a
     * list.
     */
    @SerializedName("unavailable_event_id")
    @DatabaseField(columnName = KEY_UNAVAILABLE_EVENT_ID)
    private Integer unavailable_event_id;
    @SerializedName(JSON_TITLE)
    @DatabaseField(columnName = "title")
    private String title;
    /**
     * True only on the first day row of an event as written by the two expansion methods;
     * getByIdAndIdMain uses it to pick that row.
     */
    @DatabaseField(columnName = KEY_IS_MAIN)
    private boolean isMain;
    public final String KEY_TITLE = "title";
    /**
     * Stored as epoch milliseconds (DATE_LONG), which getUnavailablesOrderByMonth relies on when
     * it compares the column with raw millisecond numbers.
     */
    @JsonAdapter(TimestampToDate.class)
    @SerializedName(JSON_START_DATE)
    @DatabaseField(columnName = KEY_START_DATE, dataType = DataType.DATE_LONG)
    private Date startDate;
    public final String KEY_END_DATE = "end_date";
    @JsonAdapter(TimestampToDate.class)
    @SerializedName(JSON_END_DATE)
    @DatabaseField(columnName = "end_date", dataType = DataType.DATE_LONG)
    private Date endDate;
    @SerializedName(JSON_POSTCODE)
    @DatabaseField(columnName = "postcode")
    private String postcode;
    public final String KEY_POSTCODE = "postcode";
    /**
     * is_synced, is_online and is_deleted are int flags of 0 or 1. The constructor sets them, and
     * updateFlags copies them together across an event's rows.
     */
    @DatabaseField(columnName = KEY_IS_SYNCED)
    private int isSynced;
    @DatabaseField(columnName = IS_ONLINE)
    private int isOnline;
    @DatabaseField(columnName = KEY_IS_DELETED)
    private int isDeleted;


    /**
     * Primary key of the table, separate from unavailable_event_id. save uses createOrUpdate,
     * which updates the row with this key if one exists and inserts otherwise.
     */
    @DatabaseField(columnName = KEY_UNAVAILABLE_ID, id = true)
    private Integer unavailableEventId;

    public boolean isMain() {
        return isMain;
    }

    public void setMain(boolean main) {
        isMain = main;
    }

    public Integer getUnavailable_event_id() {
        return unavailable_event_id;
    }

    public void setUnavailable_event_id(Integer unavailable_event_id) {
        this.unavailable_event_id = unavailable_event_id;
    }

    public ArrayList<Long> getDays() {
        return days;
    }

    public void setDays(ArrayList<Long> days) {
        this.days = days;
    }

    /**
     * Defaults a new row to synced, online, not deleted and not main; the expansion methods
     * overwrite these per row.
     */
    public Unavailable() {
        isSynced = SYNCED;
        isOnline = ONLINE;
        isDeleted = 0;
        isMain = false;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date date) {
        this.startDate = date;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getPostcode() {
        // Replaces a null postcode with an empty string and keeps it, so callers and the copies
        // made by the expansion methods never receive null.
        if (postcode == null)
            postcode = "";
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public int getIsSynced() {
        return isSynced;
    }

    public void setIsSynced(int isSynced) {
        this.isSynced = isSynced;
    }

    /**
     * Inserts or updates by the _id key. A failure is only printed, so callers cannot tell whether
     * the row was written.
     */
    public void save() {
        try {
            MainApplication.unavailableDao.createOrUpdate(this);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every non-deleted row that has a start date, or null if the query fails. No ORDER BY
     * is applied, so rows come back in the database's order.
     */
    public static List<Unavailable> getUnavailablesOrderByTime() {
        List<Unavailable> unavailables;
        try {
            unavailables = MainApplication.unavailableDao.queryBuilder()
                    .where()
                    .eq(KEY_IS_DELETED, 0)
                    .and()
                    .isNotNull(KEY_START_DATE)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            unavailables = null;
        }
        return unavailables;
    }

    /**
     * Returns the non-deleted rows whose start falls on the same local calendar day as date, or
     * null on a query error.
     */
    public static List<Unavailable> getUnavailablesOrderByDay(Date date) {
        List<Unavailable> unavailables;
        try {
            // Bounds run from 00:00:00.000 to 23:59:59.999 in the default time zone, and BETWEEN
            // includes both ends, so a row starting exactly at the next midnight is left out.
            Calendar morning = Calendar.getInstance();
            morning.setTime(date);
            morning.set(Calendar.HOUR_OF_DAY, 0);
            morning.set(Calendar.MINUTE, 0);
            morning.set(Calendar.SECOND, 0);
            morning.set(Calendar.MILLISECOND, 0);
            Calendar evening = Calendar.getInstance();
            evening.setTime(date);
            evening.set(Calendar.HOUR_OF_DAY, 23);
            evening.set(Calendar.MINUTE, 59);
            evening.set(Calendar.SECOND, 59);
            evening.set(Calendar.MILLISECOND, 999);
            unavailables = MainApplication.unavailableDao.queryBuilder()
                    .where()
                    .eq(KEY_IS_DELETED, 0)
                    .and()
                    .isNotNull(KEY_START_DATE)
                    .and()
                    .between(KEY_START_DATE, morning.getTime(), evening.getTime())
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
            unavailables = null;
        }
        return unavailables;
    }

    /**
     * Returns one start date per non-deleted row in dateTime's month, so a day with two rows
     * appears twice. On an SQL error it returns whatever was collected before the error, usually
     * an empty list.
     */
    public static List<Date> getUnavailablesOrderByMonth(DateTime dateTime) {
        List<Date> ls = new ArrayList<>();
        try {
            // Month bounds are converted to epoch milliseconds in the default zone to match the
            // DATE_LONG storage of start_date.
            Date d_start = new Date(dateTime.getStartOfMonth().getMilliseconds(TimeZone.getDefault()));
            Date d_end = new Date(dateTime.getEndOfMonth().getMilliseconds(TimeZone.getDefault()));
            // Raw SQL with the two millisecond bounds written into the text; BETWEEN includes both
            // the first and last millisecond of the month.
            String query = " SELECT " + KEY_START_DATE
                    + " FROM `unavailable`"
                    + " WHERE ("
                    + "(`" + KEY_IS_DELETED +
                    "` = " + 0 +
                    " AND `" + KEY_START_DATE + "` IS NOT NULL " +
                    ") AND `" + KEY_START_DATE + "` BETWEEN "
                    + d_start.getTime()
                    + " AND "
                    + d_end.getTime() + " )";
            GenericRawResults<String[]> rawResults = MainApplication.unavailableDao.queryRaw(query);
            List<String[]> results = rawResults.getResults();
            for (String[] c : results) {
                // Columns come back as text, so the stored millisecond value is parsed back to a
                // long before becoming a Date.
                ls.add(new Date(Long.parseLong(c[0])));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return ls;
    }

    /**
     * Looks up a row by server event id. An event has one row per day, so this returns the first
     * match, which need not be the main row. A null id, no match or an SQL error all give null.
     */
    public static Unavailable getByID(Integer unavailable_event_id) {
        if (unavailable_event_id == null)
            return null;
        Unavailable unavailable;
        try {
            unavailable = MainApplication.unavailableDao.queryBuilder()
                    .where()
                    .eq(KEY_UNAVAILABLE_EVENT_ID, unavailable_event_id)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            unavailable = null;
        }
        return unavailable;
    }

    /**
     * Like getByID but limited to the row flagged main, which is the first day written for that
     * event.
     */
    public static Unavailable getByIdAndIdMain(Integer unavailable_event_id) {
        if (unavailable_event_id == null)
            return null;
        Unavailable unavailable;
        try {
            unavailable = MainApplication.unavailableDao.queryBuilder()
                    .where()
                    .eq(KEY_UNAVAILABLE_EVENT_ID, unavailable_event_id)
                    .and()
                    .eq(KEY_IS_MAIN, true)
                    .queryForFirst();
        } catch (SQLException e) {
            e.printStackTrace();
            unavailable = null;
        }
        return unavailable;
    }

    /**
     * Returns every day row of the event; on an SQL error the empty list created above is
     * returned.
     */
    public static List<Unavailable> getUnavailableByID(Integer unavailable_event_id) {
        List<Unavailable> unavailableList = new ArrayList<>();
        try {
            QueryBuilder<Unavailable, Integer> queryBuilder =
                    MainApplication.unavailableDao.queryBuilder();
            queryBuilder.where()
                    .eq(KEY_UNAVAILABLE_EVENT_ID, unavailable_event_id);
            Log.i("ssssssss", queryBuilder.prepareStatementString());
            unavailableList = queryBuilder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return unavailableList;
    }

    /**
     * Copies the given object's deleted, synced and online flags onto the rows sharing its
     * unavailable_event_id. Each pass's where clause matches the whole event, so every pass
     * updates all of that event's rows. If no rows match, nothing is written.
     */
    public static void updateFlags(Unavailable unavailable) {
        List<Unavailable> unavailables = getUnavailableByID(unavailable.getUnavailable_event_id());
        for (int i = 0; i < unavailables.size(); i++) {
            UpdateBuilder<Unavailable, Integer> updateBuilder =
                    MainApplication.unavailableDao.updateBuilder();
            try {
                updateBuilder.where()
                        .eq(KEY_UNAVAILABLE_EVENT_ID, unavailables.get(i).getUnavailable_event_id());
                updateBuilder.updateColumnValue(KEY_IS_DELETED, unavailable.getIsDeleted());
                updateBuilder.updateColumnValue(KEY_IS_SYNCED, unavailable.getIsSynced());
                updateBuilder.updateColumnValue(IS_ONLINE, unavailable.getIsOnline());
                updateBuilder.update();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the single row matching this object's _id primary key.
     */
    public static void delete(Unavailable unavailable) {
        try {
            MainApplication.unavailableDao.delete(unavailable);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every row whose is_online is OFFLINE, whatever event it belongs to.
     */
    public static void deleteUnOffline() {
        try {
            DeleteBuilder<Unavailable, Integer> deleteBuilder =
                    MainApplication.unavailableDao.deleteBuilder();
            deleteBuilder.where()
                    .eq(IS_ONLINE, OFFLINE);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The BU methods implement BookingUnavailable and read or write the same startDate and endDate
     * fields as the plain getters and setters.
     */
    @Override
    public void setStartDateBU(Date start) {
        this.startDate = start;
    }

    @Override
    public void setEndDateBU(Date end) {
        this.endDate = end;
    }

    /**
     * Reports this row as neither a booking nor an estimate and gives it the fixed tag
     * unavailable.
     */
    @Override
    public boolean isBooking() {
        return false;
    }

    @Override
    public String getTag() {
        return "unavailable";
    }

    @Override
    public boolean isEstimate() {
        return false;
    }

    @Override
    public Date getStartDateBU() {
        return startDate;
    }

    @Override
    public Date getEndDateBU() {
        return endDate;
    }

    public Integer getUnavailableEventId() {
        return unavailableEventId;
    }

    public void setUnavailableEventId(Integer unavailableEventId) {
        this.unavailableEventId = unavailableEventId;
    }

    public int getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(int isDeleted) {
        this.isDeleted = isDeleted;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

    /**
     * With no where clause the delete builder removes every row in the table. saveUnavailable
     * calls this first, so the list it is given replaces all local rows.
     */
    public static void delete() {
        try {
            DeleteBuilder<Unavailable, Integer> deleteBuilder = MainApplication.unavailableDao.deleteBuilder();
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes all day rows of one event.
     */
    public static void deleteById(int unavailable_event_id) {
        try {
            DeleteBuilder<Unavailable, Integer> deleteBuilder =
                    MainApplication.unavailableDao.deleteBuilder();
            deleteBuilder.where()
                    .eq(KEY_UNAVAILABLE_EVENT_ID, unavailable_event_id);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads SQLite's last_insert_rowid(), which always yields exactly one row, and looks that
     * number up as the _id primary key. Null on SQL error.
     */
    public static Unavailable getLastInsertedRow() {
        Unavailable unavailable;
        try {
            GenericRawResults<String[]> rawResults =
                    MainApplication.unavailableDao.queryRaw("SELECT last_insert_rowid()");
            List<String[]> results = rawResults.getResults();
            String[] resultArray = results.get(0);
            int lastUnavailableId = Integer.parseInt(resultArray[0]);
            Log.i(TAG, "lastUnavailableId " + lastUnavailableId);
            unavailable = MainApplication.unavailableDao.queryForId(lastUnavailableId);
        } catch (SQLException e) {
            e.printStackTrace();
            unavailable = null;
        }
        return unavailable;
    }

    /**
     * Replaces the table with the given list. After delete(), each source with a non-empty days
     * list becomes one row per day, copying event id, title, postcode and end date, with only the
     * first row marked main. Sources with null or empty days write nothing. Any exception stops
     * the loop, is sent to Crashlytics and leaves the rows saved so far.
     */
    public static void saveUnavailable(ArrayList<Unavailable> unavailables) {
        try {
            delete();
            for (Unavailable unavailable : unavailables) {
                if (unavailable.getDays() != null && !unavailable.getDays().isEmpty())
                    for (int i = 0; i < unavailable.getDays().size(); i++) {
                        Unavailable unavailableObject = new Unavailable();
                        unavailableObject.setUnavailable_event_id(unavailable.getUnavailable_event_id());
                        unavailableObject.setTitle(unavailable.getTitle());
                        unavailableObject.setPostcode(unavailable.getPostcode());
                        unavailableObject.setIsSynced(SYNCED);
                        unavailableObject.setIsOnline(ONLINE);
                        unavailableObject.setIsDeleted(0);
                        if (i == 0)
                            unavailableObject.setMain(true);
                        else
                            unavailableObject.setMain(false);
                        // A 10-digit day value is in seconds, otherwise in milliseconds
                        unavailableObject.setStartDate(String.valueOf(unavailable.getDays().get(i)).length() == 10 ? new Date(unavailable.getDays().get(i) * 1000L) : new Date(unavailable.getDays().get(i)));
                        unavailableObject.setEndDate(unavailable.getEndDate());
                        unavailableObject.save();
                    }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Rewrites an event as day rows. If it has an event id, its existing rows are removed first;
     * then one row is written per calendar day from start to end inclusive. Each row keeps the
     * source's flags, title and postcode, takes the source's hour and minute on its own day, and
     * shares the source's end date. A null start or end throws inside the try and is recorded to
     * Crashlytics.
     */
    public static void getDifferenceDateAndUpdateUnavailable(Unavailable unavailable) {
        try {
            if (unavailable.getUnavailable_event_id() != null)
                deleteById(unavailable.getUnavailable_event_id());
            Calendar cal = Calendar.getInstance();
            cal.setTime(unavailable.getStartDate());
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            // Printing as dd-MMM-yyyy and parsing back drops the time of day, so the loop below
            // counts calendar days, not 24-hour spans. The same English locale is used on both
            // sides so the month abbreviation parses.
            String start_date = DateTimeFormat.forPattern("dd-MMM-yyyy").withLocale(Locale.ENGLISH).print(unavailable.getStartDate().getTime());
            String end_date = DateTimeFormat.forPattern("dd-MMM-yyyy").withLocale(Locale.ENGLISH).print(
                    unavailable.getEndDate().getTime()
            );
            LocalDate dateStart = LocalDate.parse(start_date, DateTimeFormat.forPattern("dd-MMM-yyyy").withLocale(Locale.ENGLISH));
            LocalDate dateEnd = LocalDate.parse(end_date, DateTimeFormat.forPattern("dd-MMM-yyyy").withLocale(Locale.ENGLISH));
            List<LocalDate> dates = new ArrayList<>();
            // Inclusive day list. A start at 09:30 on one day and an end at 08:00 two days later
            // give three dates. An end before the start gives none, so only the deletion above
            // takes effect.
            while (!dateStart.isAfter(dateEnd)) {
                dates.add(dateStart);
                dateStart = dateStart.plusDays(1);
            }
            for (int i = 0; i < dates.size(); i++) {
                Unavailable unavailableObject = new Unavailable();
                if (unavailable.getUnavailable_event_id() != null)
                    unavailableObject.setUnavailable_event_id(unavailable.getUnavailable_event_id());
                unavailableObject.setTitle(unavailable.getTitle());
                unavailableObject.setPostcode(unavailable.getPostcode());
                unavailableObject.setIsSynced(unavailable.getIsSynced());
                unavailableObject.setIsOnline(unavailable.getIsOnline());
                unavailableObject.setIsDeleted(unavailable.getIsDeleted());
                if (i == 0)
                    unavailableObject.setMain(true);
                else
                    unavailableObject.setMain(false);


                // The day is first set to midnight, then c1 applies the source's hour and minute,
                // leaving seconds and milliseconds at zero; in the example each of the three rows
                // starts at 09:30.
                Calendar cStart = Calendar.getInstance();
                cStart.setTime(dates.get(i).toDate());
                cStart.set(Calendar.HOUR_OF_DAY, 0);
                cStart.set(Calendar.MINUTE, 0);
                cStart.set(Calendar.SECOND, 0);
                cStart.set(Calendar.MILLISECOND, 0);

                Calendar c1 = Calendar.getInstance();
                c1.setTime(cStart.getTime());
                c1.set(Calendar.HOUR_OF_DAY, hour);
                c1.set(Calendar.MINUTE, minute);
                unavailableObject.setStartDate(c1.getTime());
                unavailableObject.setEndDate(unavailable.getEndDate());
                unavailableObject.save();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
