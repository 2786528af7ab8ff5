// Stand-in for the Facebook Login SDK (com.facebook.android:facebook-login), a Kotlin SDK that needs
// the Facebook app or service. A login is the Facebook app's: LoginButton starts its sign-in screen (the
// host's) for a result, and the user it answers is the one signed in.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;

import java.util.List;

/**
 * The SDK's label for a signed-out user; a click starts the Facebook app's sign-in screen for a result, whose
 * answer the callback manager hands to the registered callback: the user signed in there, or a cancel.
 */
public class LoginButton extends Button {

    /** What the Facebook app's sign-in screen answers to. */
    public static final String ACTION_SIGN_IN = "com.facebook.login.SIGN_IN";

    private List<String> permissions;

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Continue with Facebook");
        setOnClickListener(view -> ((Activity) getContext()).startActivityForResult(new Intent(ACTION_SIGN_IN).putExtra("scope", TextUtils.join(",", permissions)), CallbackManagerImpl.LOGIN_REQUEST_CODE));
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(new LoginResult(new AccessToken(data.getExtras())));
            } else {
                callback.onCancel();
            }
            return true;
        });
    }
}
