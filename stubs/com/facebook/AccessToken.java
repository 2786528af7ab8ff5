// Stand-in for the Facebook Login SDK (com.facebook.android:facebook-login), a Kotlin SDK that needs
// the Facebook app or service. A login is the Facebook app's: LoginButton starts its sign-in screen (the
// host's) for a result, and the user it answers is the one signed in.
package com.facebook;

import android.os.Bundle;

/** The user the Facebook app's sign-in screen answered (id, first_name, last_name, email), whom GraphRequest's /me reads. */
public final class AccessToken {

    final Bundle user;

    public AccessToken(Bundle user) {
        this.user = user;
    }
}
