/*
 * Shows the customer's terms and conditions as HTML fetched from the server, with separate panels
 * for loading, content, no data and errors. onCreate binds the views, reads the customer_id extra
 * and calls getTermsAndConditions. When the app is connected, that method makes the request on a
 * background thread and switches panels through the runOnUiThread helpers. When it is offline, it
 * shows the error view at once. The error view's try-again button calls getTermsAndConditions
 * again. Some UI work and string lookups go through MainApplication.sLastActivity, which onResume
 * sets to this screen.
 */
package au.jallemex.customer.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.response.CustomerTermsAndConditionsResponse;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

public class TermsAndConditionsActivity extends CustomerBaseActivity {

    Toolbar myToolbar;
    TextView tvBack;
    WebView wv_term_and_conditions;
    TextView ta_back;
    IconTextView ta_search;
    /**
     * -1 means the id has not been read yet. If extras exist but lack the "customer_id" key,
     * getInt leaves it at 0 rather than -1.
     */
    int customer_id = -1;
    LinearLayout ll_no_data_help;
    LinearLayout ll_container_help;
    LinearLayout ll_pb_loading_help;
    LinearLayout ll_error;
    ImageView img_error_icon;
    TextView tv_error_msg;
    TextView tv_error_description;
    Button btn_try_again;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_terms_and_conditions);

        myToolbar = findViewById(R.id.my_toolbar);
        tvBack = findViewById(R.id.tv_back);
        ta_back = findViewById(R.id.ta_back);
        ta_search = findViewById(R.id.ta_search);
        wv_term_and_conditions = findViewById(R.id.wv_term_and_conditions);
        ll_no_data_help = findViewById(R.id.ll_no_data_help);
        ll_container_help = findViewById(R.id.ll_container_help);
        ll_pb_loading_help = findViewById(R.id.ll_pb_loading_help);
        ll_error = findViewById(R.id.ll_error);
        img_error_icon = findViewById(R.id.img_error_icon);
        tv_error_msg = findViewById(R.id.tv_error_msg);
        tv_error_description = findViewById(R.id.tv_error_description);
        btn_try_again = findViewById(R.id.btn_try_again);

        setSupportActionBar(myToolbar);
        // The search icon in the shared toolbar layout has no use on this screen, so it is hidden.
        ta_search.setVisibility(View.GONE);
        tvBack.setText(getResources().getString(R.string.terms_and_conditions));
        ta_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The button is disabled before going back so a second quick tap cannot trigger
                // another back press, then it is passed to CustomerUtils.enableClick.
                ta_back.setEnabled(false);
                onBackPressed();
                CustomerUtils.enableClick(ta_back);
            }
        });


        // The field starts at -1 and onCreate runs once per instance, so this always reads the
        // extras when the screen is created.
        if (customer_id == -1) {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                customer_id = extras.getInt("customer_id");
            }
        }

        getTermsAndConditions();

    }


    /**
     * Fetches the HTML and decides which panel to show: content, no-data, server error or
     * no-connection. It is called from onCreate and from the try-again button.
     */
    private void getTermsAndConditions() {

        // The connectivity flag is checked once, before the thread starts; a connection lost
        // during the request surfaces only through the request's own result or exception.
        if (MainApplication.isConnected) {


            // The request runs off the main thread, so every view change inside is posted back
            // with runOnUiThread.
            new Thread(new Runnable() {
                public void run() {
                    try {


                        // The loading panel replaces the content container until one of the
                        // branches below calls dismissProgress.
                        showProgress();

                        final CustomerTermsAndConditionsResponse customerTermsAndConditionsResponse =
                                RequestWrapper.getTermsAndConditions(customer_id);

                        // A null response or one whose getAuthrezed() is false falls to the
                        // server-error branch.
                        if ((customerTermsAndConditionsResponse != null) && (customerTermsAndConditionsResponse.getAuthrezed())) {
                            // A result that is only whitespace counts as empty; for example "  "
                            // trims to "" and goes to the no-data branch.
                            if (customerTermsAndConditionsResponse.getResult() != null && !customerTermsAndConditionsResponse.getResult().trim().equalsIgnoreCase("")) {

                                // Both this post and the HTML load below are queued on the main
                                // thread, so the container is visible again before the HTML is
                                // loaded into it.
                                dismissProgress();
                                // If sLastActivity is null, the HTML is never loaded and the
                                // container is shown empty.
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            wv_term_and_conditions.getSettings().setDefaultFontSize(15);
                                            if (customerTermsAndConditionsResponse.getResult() != null) {
                                                // The server text is wrapped in a body with a white
                                                // background and grey text; for example "<p>Hi</p>"
                                                // becomes "<body style=...><p>Hi</p></body>".
                                                String htmlText = "<body style=\"background-color:#ffffff; color: #696d6e;\">" + customerTermsAndConditionsResponse.getResult() + "</body>";
                                                // A null base URL means relative links in the HTML
                                                // have no base to resolve against.
                                                wv_term_and_conditions.loadDataWithBaseURL(null, htmlText, "text/html", "UTF-8", null);
                                            }
                                        }
                                    });
                                }

                            } else {
                                dismissProgress();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            // The no-data panel takes the container's place.
                                            // dismissProgress has already hidden the loading
                                            // panel.
                                            ll_container_help.setVisibility(View.GONE);
                                            ll_no_data_help.setVisibility(View.VISIBLE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            }

                        } else {
                            dismissProgress();
                            // The icon, title and description for the server error come from
                            // MainApplication's context and from sLastActivity.
                            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null),
                                    MainApplication.sLastActivity.getString(R.string.Server_error), MainApplication.sLastActivity.getString(R.string.try_again_later));
                        }


                    } catch (Exception ex) {
                        // Exceptions from the request or response handling are logged and recorded
                        // to Crashlytics, and the panels are not changed here.
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
            }).start();


        } else {
            // Offline, no thread is started and the no-connection error appears immediately.
            showErrorView(VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null),
                    MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this screen so that work posted through sLastActivity, including the HTML load
        // and error view, targets it.
        MainApplication.sLastActivity = this;
    }


    /**
     * Hides the content container, fills the error panel with the given icon and texts, and wires
     * the retry button. All of this runs on the UI thread so it can be called from the background
     * thread.
     */
    private void showErrorView(final Drawable icon, final String error_title, final String error_description) {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {

                    ll_container_help.setVisibility(View.GONE);
                    ll_error.setVisibility(View.VISIBLE);


                    img_error_icon.setImageDrawable(icon);
                    tv_error_msg.setText(error_title);
                    tv_error_description.setText(error_description);

                    // The listener is replaced on each call. While offline, a tap does nothing and
                    // the error panel stays.
                    btn_try_again.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (MainApplication.isConnected) {
                                ll_error.setVisibility(View.GONE);
                                // The container is restored before refetching so showProgress and
                                // dismissProgress toggle from a consistent state.
                                ll_container_help.setVisibility(View.VISIBLE);

                                getTermsAndConditions();
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Posts the swap from content container to loading panel so it works when called from the
     * worker thread.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {

                    ll_container_help.setVisibility(View.GONE);
                    ll_pb_loading_help.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }

    /**
     * Posts the reverse swap: the container is shown and the loading panel hidden.
     */
    private void dismissProgress() {

        runOnUiThread(new Runnable() {
            public void run() {
                try {

                    ll_container_help.setVisibility(View.VISIBLE);
                    ll_pb_loading_help.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }


    /**
     * Only delegates to the default back handling.
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }
}
