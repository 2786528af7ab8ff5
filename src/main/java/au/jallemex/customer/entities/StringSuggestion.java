package au.jallemex.customer.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The contractor app's suggestion line under the customer app's name: a term searched before
 * (history, the default) or a match for the text typed. It keeps its own CREATOR so a restored
 * list holds this type.
 */
public class StringSuggestion extends au.jallemex.app.entities.StringSuggestion {

    public StringSuggestion(String body) {
        super(body);
    }

    public StringSuggestion(String body, boolean isHistory) {
        super(body, isHistory);
    }

    protected StringSuggestion(Parcel in) {
        super(in);
    }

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
