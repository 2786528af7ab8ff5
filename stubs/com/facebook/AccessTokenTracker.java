// Stand-in for the Facebook Login SDK (com.facebook.android:facebook-login), a Kotlin SDK that needs
// the Facebook app or service. A login is the Facebook app's: LoginButton starts its sign-in screen (the
// host's) for a result, and the user it answers is the one signed in.
package com.facebook;

/** No access token ever changes here, so onCurrentAccessTokenChanged is never called. */
public abstract class AccessTokenTracker {

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);

    /** Nothing is tracked here, so there is nothing to stop. */
    public void stopTracking() {}
}
