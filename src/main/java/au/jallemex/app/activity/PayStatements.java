/*
 * Displays a paged list of pay statements. onCreate binds the views, sets up a vertical
 * RecyclerView and starts the first-page load through setPayStatments. It then attaches an
 * endless-scroll listener that fetches later pages through getPayStatments. Both loaders make
 * their network request on a new background thread and post view changes back to a UI thread. They
 * share three pieces of state: payStatements, the accumulated list the adapter displays;
 * payStatementsTemp, the most recent page only; and endFromDateOfThisPage, the cursor taken from
 * each response and sent with the next request. Later pages rely on the adapter that the first
 * load creates.
 */
package au.jallemex.app.activity;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.PayStatementsRecyclerAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.PayStatementsResponse;
import au.jallemex.app.api.respone.PaymentsToContractorResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.IEndlessLastRecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import java.util.ArrayList;

public class PayStatements extends BaseActivity {
    RecyclerView llPayStatements;
    ProgressBar pbLoad;
    Toolbar myToolbar;
    TextView tvBack;
    TextView ta_back;
    TextView tv_no_data;
    ImageView img_no_data;
    IconTextView ta_search;
    RelativeLayout rl_details;
    ProgressBar pb_load;
    ShimmerFrameLayout mShimmerViewContainer;
    LinearLayout ll_loading_placeholders;
    /**
     * Holds only the latest page, so its size tells onLoadMore whether the server returned a full
     * page. Each loader clears it before reading a response.
     */
    ArrayList<PayStatementsResponse> payStatementsTemp = new ArrayList<PayStatementsResponse>();
    /**
     * Grows with every page that loads, and the adapter is notified after each append. Items are
     * never removed here.
     */
    ArrayList<PayStatementsResponse> payStatements = new ArrayList<PayStatementsResponse>();
    PaymentsToContractorResponse paymentsToContractorResponse;
    /**
     * Paging cursor read from each successful response. It is null until the first page arrives,
     * and the first request sends "" instead.
     */
    String endFromDateOfThisPage;


    public PayStatementsRecyclerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_statements);
        Utils.setHardwareAcceleratedON(getWindow());
        llPayStatements = (RecyclerView) findViewById(R.id.ll_pay_statements);
        pbLoad = (ProgressBar) findViewById(R.id.pbLoad);
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        tvBack = (TextView) findViewById(R.id.tv_back);
        ta_back = (TextView) findViewById(R.id.ta_back);
        tv_no_data = (TextView) findViewById(R.id.tv_no_data);
        img_no_data = (ImageView) findViewById(R.id.img_no_data);
        ta_search = (IconTextView) findViewById(R.id.ta_search);
        rl_details = (RelativeLayout) findViewById(R.id.rl_details);
        pb_load = (ProgressBar) findViewById(R.id.pb_load);

        setSupportActionBar(myToolbar);

        tvBack.setText(getResources().getString(R.string.pay_statements));
        ta_search.setVisibility(View.GONE);

        mShimmerViewContainer = findViewById(R.id.shimmer_view_container);
        ll_loading_placeholders = findViewById(R.id.ll_loading_placeholders);

        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        llPayStatements.setHasFixedSize(true);
        llPayStatements.setLayoutManager(linearLayoutManager);
        // The first page is requested before the scroll listener is attached, so the adapter can
        // be created from page 1.
        setPayStatments();

        llPayStatements.addOnScrollListener(new IEndlessLastRecyclerView(linearLayoutManager) {
            @Override
            public void onLoadMore(int current_page, int recyclerViewItemNum, RecyclerView recyclerView) {
                // A full page means there may be more to load
                if (payStatementsTemp.size() >= 15) {
                    pbLoad.setVisibility(View.VISIBLE);
                    // Asks for the page after the one the listener reports, for example 1 becomes
                    // 2. endFromDateOfThisPage from the previous response goes with the request.
                    // The bar shown here is hidden in getPayStatments's UI callbacks.
                    getPayStatments(current_page + 1);
                }

            }
        });
    }

    /**
     * Swaps the details layout for animated shimmer placeholders. The change is posted with
     * runOnUiThread because setPayStatments calls this from its worker thread.
     */
    private void showProgress() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pb_load != null && rl_details != null) {
                        mShimmerViewContainer.startShimmerAnimation();
                        ll_loading_placeholders.setVisibility(View.VISIBLE);
                        rl_details.setVisibility(View.GONE);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reverses showProgress: the shimmer is reset with useDefaults, the placeholders are hidden
     * and rl_details is shown again.
     */
    private void dismissProgress() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (pb_load != null && rl_details != null) {
                        mShimmerViewContainer.useDefaults();
                        ll_loading_placeholders.setVisibility(View.GONE);
                        rl_details.setVisibility(View.VISIBLE);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads page 1 with an empty cursor on a background thread. A non-empty authorized result
     * fills payStatements and creates the adapter. An empty result shows the no-data image and
     * text. A null or unauthorized response opens MsgError, whose OK button closes the activity.
     * When offline, nothing is requested and no placeholders appear.
     */
    public void setPayStatments() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MainApplication.isConnected) {
                    showProgress();
                    try {
                        payStatementsTemp.clear();
                        paymentsToContractorResponse = RequestWrapper.paymentsToContractor(1, "");
                        if (paymentsToContractorResponse != null && paymentsToContractorResponse.getAuthrezed()) {
                            if (paymentsToContractorResponse.getPayStatements() != null && !paymentsToContractorResponse.getPayStatements().isEmpty()) {
                                endFromDateOfThisPage = paymentsToContractorResponse.getEndFromDateOfThisPage();
                                // Keeps the page list so that its size decides whether onLoadMore
                                // may fetch page 2. For example, 15 items allow paging and 9 do
                                // not.
                                payStatementsTemp = paymentsToContractorResponse.getPayStatements();
                                payStatements.addAll(paymentsToContractorResponse.getPayStatements());
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!payStatements.isEmpty()) {
                                            adapter = new PayStatementsRecyclerAdapter(PayStatements.this, payStatements);
                                            llPayStatements.setAdapter(adapter);
                                        } else {
                                            llPayStatements.setVisibility(View.GONE);
                                            img_no_data.setVisibility(View.VISIBLE);
                                            tv_no_data.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            } else {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        llPayStatements.setVisibility(View.GONE);
                                        img_no_data.setVisibility(View.VISIBLE);
                                        tv_no_data.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        } else {
                            // The activity cannot show anything without an authorized response, so
                            // the error dialog's OK also finishes it.
                            MsgError(getResources().getString(R.string.Error), getResources().getString(R.string.try_again_later));
                        }
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                    }
                    // Placed after the try/catch so the placeholders are removed even when the
                    // request or parsing throws.
                    dismissProgress();
                }
            }
        }).start();
    }

    /**
     * Fetches one more page on a background thread and appends it to payStatements on the UI
     * thread. The page is requested with the cursor saved from the previous response, and that
     * cursor is replaced with the new one on success.
     */
    public void getPayStatments(int current_page) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (MainApplication.isConnected) {
                    PaymentsToContractorResponse temp = RequestWrapper.paymentsToContractor(current_page, endFromDateOfThisPage);
                    // Cleared before the response is checked. A failed or empty page leaves the
                    // size at 0, which is below 15, so onLoadMore stops requesting further pages.
                    payStatementsTemp.clear();
                    if (temp != null && temp.getAuthrezed()) {
                        endFromDateOfThisPage = temp.getEndFromDateOfThisPage();
                        // Taken before the append, so it points at the last item already shown.
                        // For example, with 15 items it is 14, and the list scrolls back to where
                        // the old data ended.
                        final int finalIndex = payStatements.size() - 1;
                        final ArrayList<PayStatementsResponse> page = temp.getPayStatements();
                        if (page != null)
                            payStatementsTemp = new ArrayList<PayStatementsResponse>(page);
                        // The UI update is posted through MainApplication.sLastActivity. When that
                        // is null, the page is not appended and the progress bar stays as it was.
                        if (MainApplication.sLastActivity != null)
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (page != null)
                                            payStatements.addAll(page);
                                        if (payStatements != null && !payStatements.isEmpty()) {
                                            // Needs the adapter that setPayStatments created. An
                                            // exception here is caught below and recorded in
                                            // Crashlytics.
                                            adapter.notifyDataSetChanged();
                                            llPayStatements.scrollToPosition(finalIndex);
                                        }
                                        pbLoad.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            });
                    } else {
                        // An unauthorized or null response only hides the footer bar. Paging stops
                        // because payStatementsTemp was just cleared.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                pbLoad.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    // Offline requests leave payStatementsTemp untouched, so a later scroll can
                    // try the same page again.
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        }).start();
    }

    /**
     * Builds a modal, untitled dialog on MainApplication.sLastActivity's UI thread. It has a
     * transparent background and spans the full window width. Exceptions from both the posting and
     * the building are recorded in Crashlytics rather than thrown.
     */
    public void MsgError(String Title, String msgError) {
        try {
            if (MainApplication.sLastActivity != null)
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final Dialog dialog = new Dialog(MainApplication.sLastActivity);
                            // Only the OK button should close it, so taps outside the dialog are
                            // ignored.
                            dialog.setCanceledOnTouchOutside(false);
                            if (dialog.getWindow() != null) {
                                // The no-title feature has to be requested before setContentView,
                                // or Android rejects it.
                                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                            }
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            dialog.setContentView(R.layout.general_dialog);
                            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                            TextView tvTitle, subTitle, ok;

                            tvTitle = (TextView) dialog.findViewById(R.id.Title);
                            subTitle = (TextView) dialog.findViewById(R.id.subTitle);
                            ok = (TextView) dialog.findViewById(R.id.ok);

                            tvTitle.setVisibility(View.VISIBLE);
                            subTitle.setVisibility(View.VISIBLE);
                            // The 50 px top padding separates the message from the title in
                            // general_dialog.
                            subTitle.setPadding(0, 50, 0, 0);

                            tvTitle.setText(Title);
                            subTitle.setText(msgError);

                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.dismiss();
                                    // Dismissing alone would leave an empty screen, so this
                                    // activity is finished as well.
                                    finish();
                                }
                            });
                            dialog.show();
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }
}
