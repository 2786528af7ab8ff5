/*
 * Shows a web page in a WebViewSuite view and closes itself when the close icon is tapped, when
 * back is pressed with no page history left, or when a page whose URL contains a marker text
 * starts loading. onCreate reads the address from the launching intent's "url" extra and hands it
 * to loadWebViewWithCustomLink, which starts the load, attaches page callbacks and adjusts
 * settings on the underlying WebView.
 */
package au.jallemex.app.activity.profile;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.activity.BaseActivity;

import com.asksira.webviewsuite.WebViewSuite;

/**
 This Class loads google Calendar  url*/

public class GoogleCalendarActivity extends BaseActivity {
    WebViewSuite webViewSuite;
    ImageView iv_close;
    ViewGroup ll_progress;
    Toolbar myToolbar;
    /**
     * Address taken from the "url" extra of the launching intent and passed to the web view as it
     * is.
     */
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_calendar);
        webViewSuite = findViewById(R.id.webViewSuite);
        myToolbar = findViewById(R.id.my_toolbar);
        ll_progress = findViewById(R.id.ll_progress);
        iv_close = findViewById(R.id.iv_close);
        setSupportActionBar(myToolbar);
        url = getIntent().getStringExtra("url");
        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        loadWebViewWithCustomLink(url);
    }

    /**
     * Starts loading the link, then registers callbacks that watch each page start and adjusts
     * settings on the underlying WebView.
     */
    private void loadWebViewWithCustomLink(String link) {
        webViewSuite.startLoading(link);
        webViewSuite.customizeClient(new WebViewSuite.WebViewSuiteCallback() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                Log.i("ssssssssssssssssss", "onPageStarted: " + url);
                // The page redirects here once the calendar sync is done
                if (url.contains("Sync_successful"))
                    finish();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning false lets the WebView load every requested link itself rather than
                // handing it elsewhere.
                return false;
            }
        });

        webViewSuite.interfereWebViewSetup(new WebViewSuite.WebViewSetupInterference() {
            @Override
            public void interfereWebViewSetup(WebView webView) {
                WebSettings settings = webView.getSettings();
                // setMixedContentMode exists only from API level 21, so older devices keep their
                // default handling.
                if (Build.VERSION.SDK_INT >= 21) {
                    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
                settings.setAllowContentAccess(true);
                settings.setJavaScriptEnabled(true);

            }
        });
    }


    @Override
    public void onBackPressed() {
        // goBackIfPossible reports whether there was page history to step back through; with none
        // left, back closes the screen.
        if (!webViewSuite.goBackIfPossible()) {
            finish();
        }
    }
}
