/*
 * Carries a contractor's outstanding payment summary, filled by Gson from JSON and passed between
 * Android components as a Parcelable. The JSON side fills the fields through their @SerializedName
 * keys. The Parcel side writes them in writeToParcel and reads them back in the same order in the
 * protected constructor, which CREATOR calls.
 */
package au.jallemex.app.api.respone;

import android.os.Parcel;
import android.os.Parcelable;

import au.jallemex.app.api.adapters.NumberToBooleanAdapter;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ContractorOutStandingPayments implements Parcelable {
    @JsonAdapter(NumberToBooleanAdapter.class)
    @SerializedName("authrezed")
    private boolean authrezed;
    @SerializedName("total_payment_to_contractor")
    private double total_payment_to_contractor;
    @SerializedName("contractor_share")
    private double contractor_share;
    @SerializedName("bookings_payments")
    private ArrayList<BookingsOutStandingPayments> bookings_payments;

    public boolean isAuthrezed() {
        return authrezed;
    }

    public double getTotal_payment_to_contractor() {
        return total_payment_to_contractor;
    }

    public double getContractor_share() {
        return contractor_share;
    }

    public ArrayList<BookingsOutStandingPayments> getBookings_payments() {
        return bookings_payments;
    }

    /**
     * Reads in exactly the order writeToParcel writes: one flag byte, the total, the share, then
     * the serialized list; changing either side alone shifts every later read.
     */
    protected ContractorOutStandingPayments(Parcel in) {
        // Any nonzero byte counts as true, matching the 1 or 0 written by writeToParcel.
        authrezed = in.readByte() != 0;
        total_payment_to_contractor = in.readDouble();
        contractor_share = in.readDouble();
        bookings_payments = (ArrayList<BookingsOutStandingPayments>) in.readSerializable();
    }

    public static final Creator<ContractorOutStandingPayments> CREATOR = new Creator<ContractorOutStandingPayments>() {
        @Override
        public ContractorOutStandingPayments createFromParcel(Parcel in) {
            return new ContractorOutStandingPayments(in);
        }

        @Override
        public ContractorOutStandingPayments[] newArray(int size) {
            return new ContractorOutStandingPayments[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero says the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (authrezed ? 1 : 0));
        dest.writeDouble(total_payment_to_contractor);
        dest.writeDouble(contractor_share);
        dest.writeSerializable(bookings_payments);
    }
}
