// Stand-in for Twilio Voice (com.twilio:voice-android), whose native libraries cannot load on this
// host. A placed call connects at once, as if answered, and ends when hung up; registration fails
// (no push messages can come here).
package com.twilio.voice;

import android.os.Parcel;
import android.os.Parcelable;

/** The cancel of an incoming call; none can arrive here (Voice.handleMessage accepts no message). */
public class CancelledCallInvite implements Parcelable {

    private CancelledCallInvite() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<CancelledCallInvite> CREATOR = new Creator<CancelledCallInvite>() {
        @Override
        public CancelledCallInvite createFromParcel(Parcel in) {
            return new CancelledCallInvite();
        }

        @Override
        public CancelledCallInvite[] newArray(int size) {
            return new CancelledCallInvite[size];
        }
    };
}
