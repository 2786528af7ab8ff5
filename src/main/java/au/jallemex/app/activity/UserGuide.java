/*
 * Shows a bundled HTML user guide in a fullscreen WebView and then moves on to the profile screen.
 * Either a 44-second timer or the skip button ends the guide. Both open ProfileActivity when the
 * cached profile response is authorised; otherwise they reload the profile on a background thread,
 * which opens ProfileActivity on success or shows a server error. The Timer field is shared by
 * every exit path and cancelled on finish, back and destroy, so the timed task does not fire after
 * the screen has left.
 */
package au.jallemex.app.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import au.jallemex.app.R;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.profile.ProfileActivity;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Timer;
import java.util.TimerTask;

public class UserGuide extends AppCompatActivity {
    final String TAG = "UserGuide";
    WebView wvUserGuide;
    LinearLayout llSkipThis;
    ProfileResponse profileResponse;
    Timer t;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.user_guide);
        // Takes the profile cached in the singleton; a null value is treated as not authorised.
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
        wvUserGuide = findViewById(R.id.wv_user_guide);
        llSkipThis = findViewById(R.id.skip_this);
        afterViews();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void afterViews() {
        final String userGuideUrl;
        // An initial scale of 1 combined with overview mode and a wide viewport fits the page
        // width to the screen. JavaScript, including opening windows, is allowed for the guide
        // page.
        wvUserGuide.setInitialScale(1);
        wvUserGuide.getSettings().setJavaScriptEnabled(true);
        wvUserGuide.getSettings().setAllowContentAccess(true); // Default true
        wvUserGuide.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        wvUserGuide.getSettings().setLoadWithOverviewMode(true);
        wvUserGuide.getSettings().setUseWideViewPort(true);

        userGuideUrl = "file:///android_asset/user_guide/RECOVER_STRYframe2.html";
        Log.i(TAG, "userGuideUrl     " + userGuideUrl);
        wvUserGuide.loadUrl(userGuideUrl);
        // Returning false from both overloads keeps link navigation inside this WebView instead of
        // handing it to another app.
        wvUserGuide.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @RequiresApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });

        // Leave the guide automatically after the timeout
        TimerTask doAsynchronousTask = new TimerTask() {

            @Override
            public void run() {
                // Runs on the Timer's own thread. Whether it opens the profile or starts a reload,
                // finishScreen follows unconditionally, so the timed path always closes the guide.
                if (profileResponse != null && profileResponse.getAuthrezed()) {
                    try {
                        Intent intent = new Intent(UserGuide.this, ProfileActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    getProfileResponse();
                }
                finishScreen();

            }
        };
        t = new Timer();
        // The guide closes itself after 44000 ms, that is 44 seconds, unless the timer is
        // cancelled first.
        t.schedule(doAsynchronousTask, 44000L);

        llSkipThis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button on the first tap keeps repeated taps from opening the
                // profile or starting reloads twice.
                llSkipThis.setEnabled(false);
                // When offline, the skip button acts as back, which cancels the timer and closes
                // the guide.
                if (MainApplication.isConnected) {
                    if (profileResponse != null && profileResponse.getAuthrezed()) {
                        if (MainApplication.sLastActivity != null) {
                            Intent intent = new Intent(MainApplication.sLastActivity, ProfileActivity.class);
                            startActivity(intent);
                        }
                        finishScreen();
                    } else {
                        // When online and not authorised, the guide stays open until the reload
                        // succeeds; the timer keeps running meanwhile.
                        getProfileResponse();
                    }
                } else {
                    onBackPressed();
                }

            }
        });
    }

    public void getProfileResponse() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The reloaded profile replaces the one taken in onCreate and the singleton's
                    // copy, so the check below reads the server's answer.
                    profileResponse = Utils.getProfileResponse();
                    ProfileSignelton.INSTANCE.setProfileResponse(profileResponse);
                    // Opening the profile uses sLastActivity as its context because this runs off
                    // the UI thread. If it is null, no screen opens, but the guide still finishes.
                    if (profileResponse != null && profileResponse.getAuthrezed()) {
                        try {
                            if (MainApplication.sLastActivity != null) {
                                Intent intent = new Intent(MainApplication.sLastActivity, ProfileActivity.class);
                                MainApplication.sLastActivity.startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finishScreen();
                    } else {
                        // When the reloaded profile is not authorised, a server error message is
                        // shown and the guide stays open.
                        MsgWrapper.MsgServerErrors();
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * Cancels the timer before finishing so the timed task cannot reopen the profile later;
     * exceptions are only printed.
     */
    private void finishScreen() {
        try {
            t.cancel();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        try {
            // The timer is cancelled after the default back handling so a back press cannot be
            // followed by the timed task.
            t.cancel();
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.handleTheNotch(UserGuide.this);

    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
        try {
            // Cancels the timer again on destroy. Repeated cancel calls have no further effect, so
            // this is harmless after finishScreen or back.
            t.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
