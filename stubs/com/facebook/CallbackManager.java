// Stand-in for the Facebook Login SDK (com.facebook.android:facebook-login), a Kotlin SDK that needs
// the Facebook app or service. No Facebook account can sign in here: every login is cancelled.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    /** Answers whether the activity result belonged to a Facebook login; none can here. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {

        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
