/*
 * Shows a booking's cancellation policy as HTML in a full-screen WebView and, on Confirm, hands
 * the booking on to RejectedQuestionsDialog. setData must run before the dialog is created.
 * onCreateDialog inflates the layout, stores the views in fields and then calls
 * getCancellationPolicy. That method fetches the policy on a background thread and applies the
 * result on the UI thread through MainApplication.sLastActivity. Retry and Confirm are toggled as
 * a pair: a loaded policy shows Confirm, and every failure path shows Retry instead, which runs
 * the fetch again.
 */
package au.jallemex.app.dialog.dashboard;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CancellationPolicy;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.dialog.RejectedQuestionsDialog;
import au.jallemex.app.interfaces.AlarmCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.UnsupportedEncodingException;

public class CancellationPolicyDialog extends DialogFragment {

    /**
     * Booking whose policy is shown; it is passed with its own getBooking() to the next dialog,
     * and null makes onCreateDialog close this one.
     */
    private BookingMultipleDays bookingMultipleDays;
    /**
     * Passed unchanged to RejectedQuestionsDialog; this dialog never invokes it itself.
     */
    private AlarmCallback generalCallback;
    /**
     * These view fields are assigned in onCreateDialog and read later by the UI-thread runnables
     * in getCancellationPolicy.
     */
    private WebView webView;
    private ProgressBar progress_bar;
    private TextView tv_confirm;
    private TextView tv_retry;
    private ProgressBar pb_submit;

    public CancellationPolicyDialog() {
    }


    /**
     * Builds the dialog and stores the booking and callback in fields. They are not saved to a
     * Bundle, so a fragment recreated by the system has both fields null and closes at once.
     */
    public static CancellationPolicyDialog getInstance(BookingMultipleDays bookingMultipleDays, AlarmCallback generalCallback) {
        CancellationPolicyDialog cancellationPolicyDialog = new CancellationPolicyDialog();
        cancellationPolicyDialog.setData(bookingMultipleDays, generalCallback);
        return cancellationPolicyDialog;
    }

    public void setData(BookingMultipleDays bookingMultipleDays, AlarmCallback generalCallback) {
        this.bookingMultipleDays = bookingMultipleDays;
        this.generalCallback = generalCallback;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        // A transparent window background means only the inflated layout is drawn, not the default
        // dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // onCreateDialog must still return a Dialog, so after requesting dismissal a default one
        // is returned and no views are set up.
        if (bookingMultipleDays == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        Dialog dialog = new Dialog(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.cancellation_policy_layout, null);


        ImageView iv_close = (ImageView) view.findViewById(R.id.iv_close);
        tv_confirm = (TextView) view.findViewById(R.id.tv_confirm);
        tv_retry = (TextView) view.findViewById(R.id.tv_retry);
        progress_bar = (ProgressBar) view.findViewById(R.id.progress_bar);
        webView = (WebView) view.findViewById(R.id.webView);
        pb_submit = (ProgressBar) view.findViewById(R.id.pb_submit);
        // Retry stays hidden until a load fails; every failure branch in getCancellationPolicy
        // makes it visible again.
        tv_retry.setVisibility(View.GONE);
        // Must come after the findViewById calls, because it touches progress_bar and webView
        // straight away.
        getCancellationPolicy();

        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Offline, only a no-connection message is shown and the next dialog is not
                    // opened; the last dismissAllowingStateLoss runs on every path, even after an
                    // exception.
                    if (MainApplication.isConnected) {
                        try {
                            // The next dialog is shown on the fragment manager of the most
                            // recently recorded activity, not on this fragment's own manager.
                            DialogFragment dialogFragment = RejectedQuestionsDialog.getInstance(bookingMultipleDays.getBooking(), bookingMultipleDays, 3, null, generalCallback);
                            dialogFragment.show(MainApplication.sLastActivity.getSupportFragmentManager(), "Decline");
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                        dismissAllowingStateLoss();
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                        dismissAllowingStateLoss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                dismissAllowingStateLoss();
            }
        });
        tv_retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    getCancellationPolicy();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        iv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            // requestFeature has to precede setContentView on a window, which is why it comes
            // before the content is set below.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        // The dialog fills the whole screen in both directions.
        dialog.getWindow().setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        return dialog;
    }

    /**
     * Shows the spinner and enables JavaScript in the WebView, then runs the request on a new
     * plain Thread, because RequestWrapper blocks. Views may only be changed on the UI thread, so
     * each outcome is posted back with runOnUiThread. Each Retry tap starts another thread.
     */
    private void getCancellationPolicy() {
        progress_bar.setVisibility(View.VISIBLE);
        WebSettings settings = webView.getSettings();
        settings.setDefaultFontSize(15);
        settings.setJavaScriptEnabled(true);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainApplication.isConnected) {

                        // Uses the logged-in user's access token; any exception here, including
                        // from getLoginUser, falls to the catch below.
                        CancellationPolicy cancellationPolicy = RequestWrapper.getCancellationPolicy(MainApplication.getLoginUser().getAccess_token());
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (cancellationPolicy != null) {
                                    progress_bar.setVisibility(View.GONE);
                                    if (cancellationPolicy.getCancelation_policy() != null) {
                                        tv_retry.setVisibility(View.GONE);
                                        tv_confirm.setVisibility(View.VISIBLE);
                                        // An empty policy becomes a page reading "No Cancellation
                                        // Policy". Any other text, for example "<p>48 hours
                                        // notice</p>", is placed unescaped inside the styled body
                                        // and rendered as HTML.
                                        String url = cancellationPolicy.getCancelation_policy().equalsIgnoreCase("") ? "<html><body style=\"background-color:#ffffff; color: #696d6e;\">" + "No Cancellation Policy" + "</body></html>" : "<html><body style=\"background-color:#ffffff; color: #696d6e;\">" + cancellationPolicy.getCancelation_policy() + "</body></html>";

                                        try {
                                            // Base64 with the "base64" encoding argument lets
                                            // loadData take the page as it is, so characters such
                                            // as '#' in the inline style are not misread as URL
                                            // syntax.
                                            String webPage = Base64.encodeToString(url.getBytes("UTF-8"), Base64.DEFAULT);
                                            webView.loadData(webPage, "text/html; charset=utf-8", "base64");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // The response arrived but has no policy field. Retry is
                                        // shown with no message, and the spinner was already
                                        // hidden above.
                                        tv_retry.setVisibility(View.VISIBLE);
                                        tv_confirm.setVisibility(View.GONE);
                                    }

                                } else {
                                    // A null response counts as a server error.
                                    tv_retry.setVisibility(View.VISIBLE);
                                    tv_confirm.setVisibility(View.GONE);
                                    progress_bar.setVisibility(View.GONE);
                                    MsgWrapper.MsgServerErrors();
                                }
                            }
                        });

                    } else {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv_retry.setVisibility(View.VISIBLE);
                                tv_confirm.setVisibility(View.GONE);
                                progress_bar.setVisibility(View.GONE);
                                MsgWrapper.MsgNoInternetConnection();
                            }
                        });
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception during the fetch ends in the same state as a server
                            // error: spinner hidden, Retry shown, Confirm hidden.
                            progress_bar.setVisibility(View.GONE);
                            MsgWrapper.MsgServerErrors();
                            tv_retry.setVisibility(View.VISIBLE);
                            tv_confirm.setVisibility(View.GONE);

                        }
                    });
                }
            }
        }).start();
    }

}
