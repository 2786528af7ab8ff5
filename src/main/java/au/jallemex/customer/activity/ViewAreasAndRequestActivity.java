/*
 * Chooses one of two modes once, when the screen is created: the leave-request form fragment, or a
 * WebView that loads a page. While a page loads, a spinner is shown; it is driven by the
 * page-start and page-finish callbacks. The toolbar back control and the system Back key both go
 * through onBackPressed. That method steps back through WebView history only in web mode, because
 * it checks that the WebView is visible.
 */
package au.jallemex.customer.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.Constants;
import au.jallemex.customer.fragment.LeaveRequestFragment;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

/**
 * Shown when no service covers the chosen address. With a "url" extra it shows the company's
 * operational areas page; without one it holds the leave-a-request form. The contractor app sends
 * a label instead of an address (with "fromContractor"), so the areas page address is built here.
 */
public class ViewAreasAndRequestActivity extends CustomerBaseActivity {

    Toolbar myToolbar;
    TextView tvBack, ta_back;
    WebView wv_view_areas;
    ProgressBar pb_loading;
    View fl_leave_request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_view_areas_and_request);

        myToolbar = findViewById(R.id.my_toolbar);
        tvBack = findViewById(R.id.tv_back);
        ta_back = findViewById(R.id.ta_back);
        wv_view_areas = findViewById(R.id.wv_view_areas);
        pb_loading = findViewById(R.id.pb_loading);
        fl_leave_request = findViewById(R.id.fl_leave_request);
        setSupportActionBar(myToolbar);

        // A null url selects the form mode, and fromContractor is read only in the url branch.
        String url = getIntent().getStringExtra("url");
        boolean fromContractor = getIntent().getBooleanExtra("fromContractor", false);

        try {
            if (url == null) {
                tvBack.setText(getString(R.string.leave_request_title));
                wv_view_areas.setVisibility(View.GONE);
                pb_loading.setVisibility(View.GONE);
                fl_leave_request.setVisibility(View.VISIBLE);
                // On recreation the fragment manager restores the form it already holds; replacing
                // it again would drop that restored fragment and whatever was entered in it.
                if (savedInstanceState == null) {
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fl_leave_request, new LeaveRequestFragment())
                            .commit();
                }
            } else {
                if (fromContractor) {
                    // For the contractor case the passed url only marks web mode, and its value is
                    // discarded in favour of this built address.
                    url = RequestWrapper.FILE_PATH + "settings/operational-areas?company_id=" + Constants.COMPANY_ID;
                }
                tvBack.setText(getString(R.string.operational_areas_title));
                fl_leave_request.setVisibility(View.GONE);
                wv_view_areas.setVisibility(View.VISIBLE);
                wv_view_areas.getSettings().setJavaScriptEnabled(true);
                // These callbacks also fire for links followed inside the page, so the spinner
                // covers each of those loads too.
                wv_view_areas.setWebViewClient(new WebViewClient() {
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
                wv_view_areas.loadUrl(url);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap is ignored while the button is disabled, then the view is handed to
                // CustomerUtils.enableClick.
                ta_back.setEnabled(false);
                onBackPressed();
                CustomerUtils.enableClick(ta_back);
            }
        });
    }

    /**
     * Back steps through the areas pages first and leaves the screen from the first page.
     */
    @Override
    public void onBackPressed() {
        // In form mode the WebView is hidden and has loaded nothing, so Back leaves the screen at
        // once.
        if (wv_view_areas.getVisibility() == View.VISIBLE && wv_view_areas.canGoBack()) {
            wv_view_areas.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
