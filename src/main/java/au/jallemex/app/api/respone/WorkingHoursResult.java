/*
 * Carries one day's working periods for a contractor: Gson fills the contractor id, the day text
 * and the "period" array from JSON, and the Parcelable methods flatten and rebuild the same three
 * values so the object can travel between Android components. The Parcel constructor and
 * writeToParcel must handle the fields in one fixed order: int, then string, then typed list.
 */
package au.jallemex.app.api.respone;

import android.os.Parcel;
import android.os.Parcelable;

import au.jallemex.app.models.WorkingHour;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class WorkingHoursResult implements Serializable, Parcelable
{
    @SerializedName("contractor_id")
    private int contractor_id;
    private final String JSON_CONTRACTOR_ID = "contractor_id";

    @SerializedName("day")
    private String day;
    private final String JSON_DAY = "day";

    @SerializedName("period")
    private ArrayList<WorkingHour> WorkingHourList;
    private final String JSON_PERIOD = "period";

    /**
     * Reads back in exactly the order writeToParcel writes; swapping two reads would misread the
     * stream. createTypedArrayList needs WorkingHour.CREATOR, so WorkingHour must stay Parcelable.
     */
    protected WorkingHoursResult(Parcel in) {
        contractor_id = in.readInt();
        day = in.readString();
        WorkingHourList = in.createTypedArrayList(WorkingHour.CREATOR);
    }

    public static final Creator<WorkingHoursResult> CREATOR = new Creator<WorkingHoursResult>() {
        @Override
        public WorkingHoursResult createFromParcel(Parcel in) {
            return new WorkingHoursResult(in);
        }

        @Override
        public WorkingHoursResult[] newArray(int size) {
            return new WorkingHoursResult[size];
        }
    };

    public int getContractor_id() {
        return contractor_id;
    }

    public void setContractor_id(int contractor_id) {
        this.contractor_id = contractor_id;
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public ArrayList<WorkingHour> getWorkingHourList() {
        return WorkingHourList;
    }

    public void setWorkingHourList(ArrayList<WorkingHour> workingHourList) {
        WorkingHourList = workingHourList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(contractor_id);
        parcel.writeString(day);
        // writeTypedList writes each WorkingHour through its own writeToParcel; a null list is
        // written as a null marker and comes back as null.
        parcel.writeTypedList(WorkingHourList);
    }
}
