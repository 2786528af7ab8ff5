// Stand-in for the Facebook Login SDK (com.facebook.android:facebook-login), a Kotlin SDK that needs
// the Facebook app or service. No Facebook account can sign in here: every login is cancelled.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

import java.util.List;

/** The SDK's label for a signed-out user; a click reports to the registered callback that the login was cancelled. */
public class LoginButton extends Button {

    private List<String> permissions;
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Continue with Facebook");
        setOnClickListener(view -> {
            if (callback != null) {
                callback.onCancel();
            }
        });
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
