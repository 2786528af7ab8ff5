// Stand-in for Twilio Voice (com.twilio:voice-android), whose native libraries cannot load on this
// host. A placed call connects at once, as if answered, and ends when hung up; a token that grants
// incoming calls registers, and a call's push message (its twi_ fields) becomes a CallInvite.
package com.twilio.voice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/** An incoming call: who calls, and the call's id (Voice.handleMessage makes it from a push). */
public class CallInvite implements Parcelable {

    private final String from;
    private final String callSid;

    CallInvite(String from, String callSid) {
        this.from = from;
        this.callSid = callSid;
    }

    public String getFrom() {
        return from;
    }

    public Call accept(Context context, Call.Listener listener) {
        return Voice.accept(callSid, listener);
    }

    public void reject(Context context) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeString(callSid);
    }

    public static final Creator<CallInvite> CREATOR = new Creator<CallInvite>() {
        @Override
        public CallInvite createFromParcel(Parcel in) {
            return new CallInvite(in.readString(), in.readString());
        }

        @Override
        public CallInvite[] newArray(int size) {
            return new CallInvite[size];
        }
    };
}
