/*
 * Shows the contractor agreement fetched by RequestWrapper.updateContractorSignature in a
 * WebViewSuite. Once navigation reaches a URL containing "myAccount", it marks the agreement as no
 * longer changed and moves to ContractorDashBoardNew. The request runs on a worker thread, and
 * every view change is posted back through runOnUiThread, toggling a content container, a loading
 * panel, a no-data panel and an error panel. A non-blank body is wrapped in a styled HTML body and
 * loaded as base64 data, while a null body shows a server error. With no connection, an error
 * panel appears whose retry button repeats the request.
 */
package au.jallemex.app.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.R;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;

import com.asksira.webviewsuite.WebViewSuite;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;

public class SignNewContractActivity extends BaseActivity {
    WebViewSuite wv_term_and_conditions;
    LinearLayout ll_no_data_help, ll_container_help, ll_pb_loading_help, ll_error;
    ImageView img_error_icon;
    TextView tv_error_msg, tv_error_description;
    Button btn_try_again;
    Toolbar myToolbar;
    ImageView iv_close, iv_back, iv_next;
    /**
     * Set on the first matching page start, so completeSign runs only once even if later loads
     * also have "myAccount" in their URL.
     */
    boolean signCompleted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_new_contract);
        wv_term_and_conditions = findViewById(R.id.wv_term_and_conditions);
        ll_no_data_help = findViewById(R.id.ll_no_data_help);
        ll_container_help = findViewById(R.id.ll_container_help);
        ll_pb_loading_help = findViewById(R.id.ll_pb_loading_help);
        ll_error = findViewById(R.id.ll_error);
        img_error_icon = findViewById(R.id.img_error_icon);
        tv_error_msg = findViewById(R.id.tv_error_msg);
        tv_error_description = findViewById(R.id.tv_error_description);
        btn_try_again = findViewById(R.id.btn_try_again);
        myToolbar = findViewById(R.id.my_toolbar);
        iv_close = findViewById(R.id.iv_close);
        iv_back = findViewById(R.id.iv_back);
        iv_next = findViewById(R.id.iv_next);

        // A failure anywhere in toolbar and arrow setup is recorded to Crashlytics and printed,
        // and onCreate then goes on to set up the web view.
        try {
            setSupportActionBar(myToolbar);
            iv_close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SignNewContractActivity.this.finish();
                }
            });
            iv_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            if (iv_back != null) {
                // Tints the back arrow white and the next arrow light gray; SRC_ATOP draws the
                // filter color over each icon's own pixels.
                PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                iv_back.setColorFilter(porterDuffColorFilter);
                PorterDuffColorFilter porterDuffColorFilterNext = new PorterDuffColorFilter(Color.parseColor("#e0e0e0"), PorterDuff.Mode.SRC_ATOP);
                iv_next.setColorFilter(porterDuffColorFilterNext);
            }
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }

        wv_term_and_conditions.interfereWebViewSetup(new WebViewSuite.WebViewSetupInterference() {
            @Override
            public void interfereWebViewSetup(WebView view) {
                WebSettings webSettings = view.getSettings();
                // MIXED_CONTENT_COMPATIBILITY_MODE only exists from API 21 (Lollipop). In this
                // mode the WebView allows some insecure content on a secure page, following a
                // modern browser's approach.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
                webSettings.setAllowContentAccess(true);
                // JavaScript is enabled so the loaded agreement pages can run their scripts.
                webSettings.setJavaScriptEnabled(true);
            }
        });

        wv_term_and_conditions.customizeClient(new WebViewSuite.WebViewSuiteCallback() {
            @Override
            public void onPageStarted(WebView webview, String url, Bitmap favicon) {
                Log.i("SignNewContractActivity", "url = " + url);
                // Checked on page start rather than finish, so completion fires as soon as
                // navigation to a URL containing "myAccount" begins.
                if (url.contains("myAccount") && !signCompleted) {
                    signCompleted = true;
                    completeSign();
                }
            }

            @Override
            public void onPageFinished(WebView webview, String url) {

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every URL itself, so each navigation
                // reaches onPageStarted above.
                return false;
            }
        });
        // The request starts only after both web view hooks are installed, so content loaded from
        // its result already uses these settings and callbacks.
        updateContractorSignature();
    }

    private void completeSign() {
        Toast.makeText(this, R.string.updated_agreement, Toast.LENGTH_LONG).show();
        // Writes false under is_contractor_agreement_changed in the private
        // "contractor_agreement_change" preferences; apply saves it in the background without
        // blocking.
        SharedPreferences.Editor sharedPreferencesUpdate = getSharedPreferences("contractor_agreement_change", MODE_PRIVATE).edit();
        sharedPreferencesUpdate.putBoolean("is_contractor_agreement_changed", false);
        sharedPreferencesUpdate.apply();

        // On API 23 (Marshmallow) and below, the dashboard is started on top of the current stack.
        // Above that, NEW_TASK with CLEAR_TASK clears the task first, so back cannot return to
        // this flow. Both branches put the same two extras.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            Intent intent = new Intent(MainApplication.sLastActivity, ContractorDashBoardNew.class);
            intent.putExtra("notFirstVisit", false);
            intent.putExtra("isFromLogin", true);
            startActivity(intent);
        } else {
            Intent intent = new Intent(MainApplication.sLastActivity, ContractorDashBoardNew.class);
            intent.putExtra("notFirstVisit", false);
            intent.putExtra("isFromLogin", true);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
        User.updateIsNewUserFlag(MainApplication.getLoginUser().getId());
        finish();
    }

    /**
     * MainApplication.isConnected is read once up front. Offline, no request is made and the
     * no-connection error panel shows with its retry button.
     */
    private void updateContractorSignature() {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The loading panel is posted before the blocking request, and each branch
                        // below swaps it out again.
                        showProgress();
                        String updateContractorSignatureResponse = RequestWrapper.updateContractorSignature();
                        if (updateContractorSignatureResponse != null) {
                            // A blank body shows the no-data panel instead of the web view;
                            // the loading indicator is hidden as well.
                            if (!updateContractorSignatureResponse.trim().equalsIgnoreCase("")) {
                                dismissProgress();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The response is placed inside a body tag with a white
                                        // background and gray text, so the fragment shows with
                                        // that styling.
                                        String pish = "<body style=\"background-color:#ffffff; color: #696d6e;\">";

                                        String pas = "</body>";
                                        String myHtmlString = pish + updateContractorSignatureResponse + pas;
                                        try {
                                            // The UTF-8 bytes are base64 encoded and loaded with
                                            // the "base64" encoding, so characters such as '#' or
                                            // '%' in the HTML need no URL escaping. UTF-8 is a
                                            // charset every Java platform must support, so the
                                            // catch below only satisfies the checked exception.
                                            String encodedHtml = Base64.encodeToString(myHtmlString.getBytes("UTF-8"), Base64.DEFAULT);
                                            wv_term_and_conditions.startLoadData(encodedHtml, "text/html; charset=utf-8", "base64");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            ll_container_help.setVisibility(View.GONE);
                                            ll_no_data_help.setVisibility(View.VISIBLE);
                                            ll_pb_loading_help.setVisibility(View.GONE);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                        }
                                    }
                                });
                            }
                        } else {
                            //Server Error
                            dismissProgress();
                            // A null response is treated as a server error. Both posts run in
                            // order: the container made visible by dismissProgress is hidden again
                            // by showErrorView, which shows the server-error icon and texts.
                            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null), getString(R.string.Server_error), getString(R.string.try_again_later));
                            completeSign();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            }).start();
        } else {
            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null), getString(R.string.No_Connection), getString(R.string.check_internet_connection_and_click_try_again));
        }
    }

    /**
     * Posts to the UI thread so the worker in updateContractorSignature can call it; it swaps the
     * content panel for the loading panel.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_container_help.setVisibility(View.GONE);
                    ll_pb_loading_help.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }

    /**
     * Reverse of showProgress, also posted to the UI thread: content becomes visible and loading
     * is hidden.
     */
    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_container_help.setVisibility(View.VISIBLE);
                    ll_pb_loading_help.setVisibility(View.GONE);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }

    /**
     * Fills the error panel and shows it in place of the content panel on the UI thread. Each call
     * sets a new retry listener that replaces the last one. A tap while still offline does
     * nothing; otherwise it hides the error panel, shows the container and repeats the request.
     */
    private void showErrorView(final Drawable icon, final String error_title, final String error_description) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ll_container_help.setVisibility(View.GONE);
                    ll_error.setVisibility(View.VISIBLE);
                    img_error_icon.setImageDrawable(icon);
                    tv_error_msg.setText(error_title);
                    tv_error_description.setText(error_description);
                    btn_try_again.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (MainApplication.isConnected) {
                                ll_error.setVisibility(View.GONE);
                                ll_container_help.setVisibility(View.VISIBLE);
                                updateContractorSignature();
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the web view's history; only when goBackIfPossible returns
        // false does the activity finish.
        if (!this.wv_term_and_conditions.goBackIfPossible()) {
            finish();
        }
    }

}
