// Stand-in for the Facebook Login SDK (com.facebook.android:facebook-login), a Kotlin SDK that needs
// the Facebook app or service. No Facebook account can sign in here: every login is cancelled.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
