// Stand-in for the Facebook Login SDK (com.facebook.android:facebook-login), a Kotlin SDK that needs
// the Facebook app or service. No Facebook account can sign in here: every login is cancelled.
package com.facebook;

/** No access token ever changes here, so onCurrentAccessTokenChanged is never called. */
public abstract class AccessTokenTracker {

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
