/*
 * Shows a web page in a WebView whose client toggles the progress bar at each page start and
 * finish. The address is RequestWrapper.FILE_PATH plus the operational-areas path, with
 * Constants.COMPANY_ID as the company_id query value. Back steps through the page history first.
 */
package au.jallemex.app.activity.profile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.Constants;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Shows the company's operational areas page (the web service's settings/operational-areas page,
 * the one the customer app shows) from the field worker's services tab.
 */
public class OperationalAreaActivity extends BaseActivity {

    TextView tv_back;
    WebView wv_operational_area;
    ProgressBar pb_loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operational_area);
        tv_back = findViewById(R.id.tv_back);
        wv_operational_area = findViewById(R.id.wv_operational_area);
        pb_loading = findViewById(R.id.pb_loading);

        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        try {
            // Set before loadUrl so it applies from the first page on.
            wv_operational_area.getSettings().setJavaScriptEnabled(true);
            // With its own WebViewClient, links open inside this view rather than in a browser,
            // and the progress follows every page loaded here.
            wv_operational_area.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    pb_loading.setVisibility(View.VISIBLE);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    pb_loading.setVisibility(View.GONE);
                }
            });
            wv_operational_area.loadUrl(RequestWrapper.FILE_PATH + "settings/operational-areas?company_id=" + Constants.COMPANY_ID);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Pages opened inside the view are stepped back through first; the screen closes only when
        // there is no history left.
        if (wv_operational_area.canGoBack()) {
            wv_operational_area.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
