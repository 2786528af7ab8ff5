/*
 * Shows a full-screen dialog of the FAQs for one service, loaded from the server by service_id.
 * onCreateDialog builds the dialog on MainApplication.sLastActivity and starts getFirstPageFAQ.
 * That method runs the request on a background thread and posts the list, empty-state and spinner
 * changes back through sLastActivity. service_id survives recreation through the saved-state
 * bundle, because getInstance sets it only on the first instance.
 */
package au.jallemex.customer.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.adapter.FAQListAdapter;
import au.jallemex.customer.response.CustomerFaqs;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

public class ServicesFAQsDialog extends DialogFragment {

    private IconTextView itvBack;
    RecyclerView rvFaqQuestions;
    /**
     * Set by getInstance and restored in onCreate; it is 0 when neither has supplied a value.
     */
    int service_id;
    ViewGroup ll_pb_loading_fag, ll_no_data_faqs;

    public static DialogFragment getInstance(int service_id) {
        ServicesFAQsDialog fragment = new ServicesFAQsDialog();
        fragment.setData(service_id);
        return fragment;
    }

    public void setData(int service_id) {
        this.service_id = service_id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // onCreateDialog has already built the dialog before this runs, so the window settings
        // above apply to that dialog and its inflated content.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the saved service_id wins; the current field value is only the fallback
        // when the key is missing.
        if (savedInstanceState != null) {
            service_id = savedInstanceState.getInt("service_id", service_id);
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("service_id", service_id);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Inflated without a parent because it becomes the dialog window's content directly.
        View v = View.inflate(getActivity(), R.layout.dialog_services_faqs, null);
        itvBack = v.findViewById(R.id.fragment_services_faqs_itvBack);
        ll_pb_loading_fag = v.findViewById(R.id.ll_pb_loading_fag);
        ll_no_data_faqs = v.findViewById(R.id.ll_no_data_faqs);
        rvFaqQuestions = (RecyclerView) v.findViewById(R.id.rv_faq_questions);
        // The layout manager and the dialog both use sLastActivity rather than the fragment's own
        // activity.
        LinearLayoutManager manager = new LinearLayoutManager(MainApplication.sLastActivity, LinearLayoutManager.VERTICAL, false);
        rvFaqQuestions.setLayoutManager(manager);
        // Loading starts before the dialog is returned, so the request can finish before the
        // dialog appears. The views it updates already exist, because they were found above.
        getFirstPageFAQ();
        itvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        dialog.setCanceledOnTouchOutside(true);
        // Android requires features to be requested before content is set, which is why this comes
        // before setContentView.
        if (dialog.getWindow() != null) dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(v);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Offline, this shows the app's no-internet message and leaves the dialog as it is. Online, it
     * shows the spinner and fetches the FAQs for service_id. A non-empty list is bound to
     * FAQListAdapter, a null or empty list is replaced by the no-data panel, and a null response
     * leaves the list untouched. dismissProgress runs last, so its UI post is queued after any
     * list update.
     */
    public void getFirstPageFAQ() {
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    showProgress();
                    final CustomerFaqs customerFaqs = RequestWrapper.getServiceFAQs(service_id);
                    if (customerFaqs != null) {
                        if (customerFaqs.getFaqs() != null && !customerFaqs.getFaqs().isEmpty()) {
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The list was checked as non-empty before posting, so
                                            // the else branch runs only if it has been emptied
                                            // since then.
                                            if (!customerFaqs.getFaqs().isEmpty()) {
                                                FAQListAdapter adapter = new FAQListAdapter(MainApplication.sLastActivity, customerFaqs.getFaqs());
                                                rvFaqQuestions.setAdapter(adapter);
                                            } else {
                                                rvFaqQuestions.setVisibility(View.GONE);
                                                ll_no_data_faqs.setVisibility(View.VISIBLE);
                                            }
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        } else {
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        rvFaqQuestions.setVisibility(View.GONE);
                                        ll_no_data_faqs.setVisibility(View.VISIBLE);
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                    dismissProgress();
                }
            }).start();
        } else {
            MsgWrapper.MsgNoInternetConnection();
        }
    }

    /**
     * Both progress helpers post to the UI thread because they are called from the worker thread.
     * When sLastActivity is null, the visibility change is skipped.
     */
    private void showProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ll_pb_loading_fag.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void dismissProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ll_pb_loading_fag.setVisibility(View.GONE);
                }
            });
        }
    }
}
