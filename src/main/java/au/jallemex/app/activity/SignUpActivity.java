/*
 * Hosts a sign-up flow in a WebViewSuite, loading the address passed in the "url" intent extra.
 * When a page starts loading whose URL contains "myAccount" or "login", it calls
 * CustomerUtils.checkLogout(false), opens LoginActivity flagged isFromSignUp and closes the
 * activities of its affinity. After each page finishes, the toolbar arrows show only if the web
 * view has history to go back to. Back presses step through that history before closing.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.customer.activity.LoginActivity;
import au.jallemex.customer.utils.CustomerUtils;

import com.asksira.webviewsuite.WebViewSuite;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class SignUpActivity extends BaseActivity {
    final String TAG = "SignUpActivity";
    WebViewSuite wvSignUp;
    ImageView iv_close, iv_back, iv_next;
    Toolbar myToolbar;
    /**
     * Null when the intent has no "url" extra; it is passed to startLoading as is.
     */
    String url;
    ProgressBar pb_load;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        wvSignUp = findViewById(R.id.webViewSuite);
        myToolbar = findViewById(R.id.my_toolbar);
        pb_load = findViewById(R.id.pb_load);
        iv_close = findViewById(R.id.iv_close);
        iv_back = findViewById(R.id.iv_back);
        iv_next = findViewById(R.id.iv_next);
        try {
            setSupportActionBar(myToolbar);
            if (getIntent() != null) {
                url = getIntent().getStringExtra("url");
            }

            iv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignUpActivity.this.finish();
                }
            });
            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            // White tint for the back arrow and light gray for the next arrow, applied with
            // SRC_ATOP over each icon's pixels.
            if (iv_back != null) {
                PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                iv_back.setColorFilter(porterDuffColorFilter);
                PorterDuffColorFilter porterDuffColorFilterNext = new PorterDuffColorFilter(Color.parseColor("#e0e0e0"), PorterDuff.Mode.SRC_ATOP);
                iv_next.setColorFilter(porterDuffColorFilterNext);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        wvSignUp.startLoading(url);
        wvSignUp.customizeClient(new WebViewSuite.WebViewSuiteCallback() {
            @Override
            public void onPageStarted(WebView webview, String url, Bitmap favicon) {
                Log.i(TAG, "onPageStarted: " + url);
                // Either substring triggers the hand-off, so a URL containing "login" alone is
                // enough. finishAffinity removes this screen and the activities below it that
                // share its affinity, so back from LoginActivity does not return here.
                if (url.contains("myAccount") || url.contains("login")) {
                    CustomerUtils.checkLogout(false);
                    Intent intent = new Intent(SignUpActivity.this, LoginActivity.class);

                    intent.putExtra("isFromSignUp", true);
                    SignUpActivity.this.startActivity(intent);
                    SignUpActivity.this.finishAffinity();
                }
            }

            @Override
            public void onPageFinished(WebView webview, String url) {
                // Both arrows follow canGoBack only, so the next arrow shows and hides with the
                // back arrow. INVISIBLE keeps their space in the toolbar, so the layout does not
                // shift.
                if (!webview.canGoBack()) {
                    iv_back.setVisibility(View.INVISIBLE);
                    iv_next.setVisibility(View.INVISIBLE);
                } else {
                    iv_back.setVisibility(View.VISIBLE);
                    iv_next.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every navigation inside this WebView, so onPageStarted
                // sees each URL.
                return false;
            }
        });

        wvSignUp.interfereWebViewSetup(new WebViewSuite.WebViewSetupInterference() {
            @Override
            public void interfereWebViewSetup(WebView view) {
                WebSettings webSettings = view.getSettings();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
                // Unlike the contract screen, this setup does not switch on JavaScript.
                webSettings.setAllowContentAccess(true);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web view's history and finishes the activity only when
        // goBackIfPossible returns false.
        if (!this.wvSignUp.goBackIfPossible()) {
            finish();
        }
    }

    /**
     * Only calls the base teardown; nothing extra is released here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
