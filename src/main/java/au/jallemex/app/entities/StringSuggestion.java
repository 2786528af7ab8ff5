/*
 * Holds one suggestion's text and whether it comes from search history, and carries both through a
 * Parcel: writeToParcel writes the text and then a flag byte, and the Parcel constructor reads
 * them back in that same order.
 */
package au.jallemex.app.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;

/**
 * A line of the search box's suggestion list: a term searched before (history, the default) or a
 * match for the text typed.
 */
public class StringSuggestion implements SearchSuggestion {

    private String body;
    /**
     * True by default, so a suggestion made with the text alone counts as history.
     */
    private boolean isHistory = true;

    public StringSuggestion(String body) {
        this.body = body;
    }

    public StringSuggestion(String body, boolean isHistory) {
        this.body = body;
        this.isHistory = isHistory;
    }

    protected StringSuggestion(Parcel in) {
        body = in.readString();
        // Any nonzero byte reads as history.
        isHistory = in.readByte() != 0;
    }

    @Override
    public String getBody() {
        return body;
    }

    public boolean getIsHistory() {
        return isHistory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(body);
        // A boolean is written as one byte: 1 for history, 0 otherwise.
        dest.writeByte((byte) (isHistory ? 1 : 0));
    }

    /**
     * Android calls this to rebuild suggestions from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<StringSuggestion> CREATOR = new Parcelable.Creator<StringSuggestion>() {
        @Override
        public StringSuggestion createFromParcel(Parcel in) {
            return new StringSuggestion(in);
        }

        @Override
        public StringSuggestion[] newArray(int size) {
            return new StringSuggestion[size];
        }
    };
}
