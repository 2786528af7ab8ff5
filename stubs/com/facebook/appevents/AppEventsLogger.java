// Stand-in for the Facebook Login SDK (com.facebook.android:facebook-login), a Kotlin SDK that needs
// the Facebook app or service. No Facebook account can sign in here: every login is cancelled.
// App events are not sent anywhere.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
    }
}
