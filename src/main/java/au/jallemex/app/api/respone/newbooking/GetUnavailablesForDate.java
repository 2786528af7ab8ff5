/*
 * Gson maps the server's unavailability reply for one date onto this class: the date as text, a
 * status value, and a list of start and end time pairs under "result". Callers read the date
 * through getAvailableDate, which parses the stored text into a Date on each call.
 * getUnavailablePeriods never hands back null, so callers can loop over the periods directly.
 */
package au.jallemex.app.api.respone.newbooking;

import au.jallemex.app.Utils.Utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GetUnavailablesForDate {


    /**
     * Kept as raw text; it is only turned into a Date when getAvailableDate is called.
     */
    @SerializedName("date")
    private String availableDate;

    @SerializedName("status")
    Utils.MessageType type;

    @SerializedName("result")
    private List<ResultObject> unavailablePeriods;

    public Utils.MessageType getType() {
        return type;
    }

    public void setType(Utils.MessageType type) {
        this.type = type;
    }

    public List<ResultObject> getUnavailablePeriods() {
        // When "result" was absent, an empty list is created and stored, so items added through
        // the returned list are kept on later calls.
        if (unavailablePeriods==null)unavailablePeriods=new ArrayList<>();
        return unavailablePeriods;
    }

    public void setUnavailablePeriods(List<ResultObject> unavailablePeriods) {
        this.unavailablePeriods = unavailablePeriods;
    }

    public Date getAvailableDate() {
        Date dateToReturn= null;
        try {
            // A null or empty date skips parsing, and the method returns null.
            if(availableDate!=null&&!availableDate.equalsIgnoreCase("")) {
                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss +0000", Locale.ENGLISH);
                // The suffix supplies the time and offset text the pattern expects, so
                // "2021-03-05" becomes "2021-03-05 00:00:00 +0000" and parses with time 00:00:00.
                dateToReturn = parser.parse(availableDate+" 00:00:00 +0000");
            }
        } catch (ParseException e) {
            // A parse failure is reported to Crashlytics, and null is returned.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return dateToReturn;
    }

    public void setAvailableDate(String availableDate) {
        this.availableDate = availableDate;
    }

    /**
     * One blocked period; both times stay as the server's strings and are not parsed here.
     */
    public static class ResultObject {

        @SerializedName("start_time")
        private String startTime;
        @SerializedName("end_time")
        private String endTime;

        public String getStartTime() {
            return startTime;
        }

        public void setStartTime(String startTime) {
            this.startTime = startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public void setEndTime(String endTime) {
            this.endTime = endTime;
        }
    }


}
