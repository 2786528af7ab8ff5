/*
 * Holds one working-hour record with an id and optional start and end times. Gson fills the fields
 * from the JSON keys named in @SerializedName, and both dates are parsed from strings by
 * StringToDateTimeAdapter. The Parcelable constructor and writeToParcel must handle the three
 * values in the same order so the object can be passed between Android components; CREATOR ties
 * them together.
 */
package au.jallemex.app.models;

import android.os.Parcel;
import android.os.Parcelable;

import au.jallemex.app.api.adapters.StringToDateTimeAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class WorkingHour implements Parcelable, Serializable {


    /**fields for api parser*/
    private final String JSON_WORKING_HOUR_ID = "working_hours_id";
    private final String JSON_START_TIME = "start_time";
    private final String JSON_END_TIME = "end_time";

    @SerializedName("working_hours_id")
    private int working_hours_id;
    @JsonAdapter(StringToDateTimeAdapter.class)
    @SerializedName("start_time")
    private Date start_time;
    @JsonAdapter(StringToDateTimeAdapter.class)
    @SerializedName("end_time")
    private Date end_time;


    public WorkingHour() {
    }

    /**
     * Reads start time, end time, then id, the same order writeToParcel writes them; changing one
     * order without the other mixes up the values. A stored -1 becomes a null date.
     */
    protected WorkingHour(Parcel in) {
        long tmpStart_time = in.readLong();
        start_time = tmpStart_time == -1 ? null : new Date(tmpStart_time);
        long tmpEnd_time = in.readLong();
        end_time = tmpEnd_time == -1 ? null : new Date(tmpEnd_time);
        working_hours_id = in.readInt();
    }

    public Date getStart_time() {
        return start_time;
    }

    public void setStart_time(Date start_time) {
        this.start_time = start_time;
    }

    public Date getEnd_time() {
        return end_time;
    }

    public void setEnd_time(Date end_time) {
        this.end_time = end_time;
    }

    public int getWorking_hours_id() {
        return working_hours_id;
    }

    public void setWorking_hours_id(int working_hours_id) {
        this.working_hours_id = working_hours_id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null date is written as -1 so the reader can restore it as null; for example, a start
        // of 1000 ms is written as 1000, while a missing end is written as -1.
        dest.writeLong(start_time != null ? start_time.getTime() : -1L);
        dest.writeLong(end_time != null ? end_time.getTime() : -1L);
        dest.writeInt(working_hours_id);
    }

    /**
     * Android calls this to rebuild instances from a Parcel through the protected constructor;
     * newArray only allocates an array of null slots.
     */
    public static final Creator<WorkingHour> CREATOR = new Creator<WorkingHour>() {
        @Override
        public WorkingHour createFromParcel(Parcel in) {
            return new WorkingHour(in);
        }

        @Override
        public WorkingHour[] newArray(int size) {
            return new WorkingHour[size];
        }
    };
}
