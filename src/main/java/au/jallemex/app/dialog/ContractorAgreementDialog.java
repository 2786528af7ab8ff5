/*
 * Shows a full-screen dialog that fetches one contractor agreement's HTML by its id and displays
 * it in a WebView. The agreement comes from getInstance, or from the arguments when the fragment
 * is recreated. onCreateDialog builds the view and starts the fetch on a background thread. That
 * thread posts progress and page updates to MainApplication.sLastActivity's UI thread. Exceptions
 * are recorded to Crashlytics and shown as a server error. When offline, a no-internet message is
 * shown and nothing is fetched.
 */
package au.jallemex.app.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.ContractorAgreementsResponse;
import au.jallemex.app.api.respone.profile.ContractorAgreements;
import au.jallemex.app.app.MainApplication;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.UnsupportedEncodingException;

public class ContractorAgreementDialog extends DialogFragment {
    /**
     * Must be set before onCreateDialog runs, because the fetch reads its agreement id.
     */
    private ContractorAgreements contractorAgreements;
    private ViewGroup ll_progress;
    private WebView wvAgreement;

    /**
     * The agreement is passed through a setter and kept in the arguments, so a fragment the system
     * recreates fetches the same agreement.
     */
    public static ContractorAgreementDialog getInstance(ContractorAgreements contractorAgreements) {
        ContractorAgreementDialog contractorAgreementDialog = new ContractorAgreementDialog();
        Bundle args = new Bundle();
        args.putSerializable("agreement", contractorAgreements);
        contractorAgreementDialog.setArguments(args);
        contractorAgreementDialog.setData(contractorAgreements);
        return contractorAgreementDialog;
    }

    public void setData(ContractorAgreements contractorAgreements) {
        this.contractorAgreements = contractorAgreements;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The content is the view that onCreateDialog places on the dialog's window. The window
        // calls above only hide the keyboard and clear the background.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are used only when the setter has not already supplied an agreement.
        if (contractorAgreements == null && getArguments() != null)
            setData((ContractorAgreements) getArguments().getSerializable("agreement"));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View v = View.inflate(getActivity(), R.layout.dialog_contractor_agremeents, null);
        IconTextView itv_back = v.findViewById(R.id.fragment_payments_terms_itvBack);
        wvAgreement = v.findViewById(R.id.fragment_payments_terms_wv_payment_terms);
        ll_progress = v.findViewById(R.id.ll_progress);
        // Sets the WebView's default font size to 15 for the agreement text.
        wvAgreement.getSettings().setDefaultFontSize(15);

        // Runs asynchronously. Its UI work is posted to the UI thread, so it lands after this
        // method has finished building the dialog.
        getContractorAgreement();

        itv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });

        // Built on the last activity, not getActivity. A tap outside closes it.
        Dialog builder = new Dialog(MainApplication.sLastActivity);
        builder.setCanceledOnTouchOutside(true);
        if(builder.getWindow()!=null)
            builder.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        builder.getWindow().setGravity(Gravity.CENTER);
        builder.getWindow().setContentView(v);

        builder.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        return builder;
    }

    private void getContractorAgreement() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Connectivity is checked once, when the thread starts.
                if (MainApplication.isConnected) {
                    try {
                        showProgress();
                        ContractorAgreementsResponse contractorAgreement = RequestWrapper.getContractorAgreementsById(contractorAgreements.getAgreement_id());
                        // A null or non-success response only hides the progress ring and shows no
                        // message.
                        if (contractorAgreement != null && contractorAgreement.getType() == Utils.MessageType.success) {
                            if (contractorAgreement.getContractorAgreements() != null && contractorAgreement.getContractorAgreements().getContractor_agreement() != null && MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Wraps the agreement HTML in a page with a white
                                            // background and grey text.
                                            String content = "<html><body style=\"background-color:#ffffff; color: #696d6e;\">" + contractorAgreement.getContractorAgreements().getContractor_agreement() + "</body></html>";
                                            String encodedData = "";
                                            try {
                                                // Base64 is used so that characters such as '#' or
                                                // '%' in the HTML are not misread by loadData.
                                                encodedData = Base64.encodeToString(content.getBytes("UTF-8"), Base64.DEFAULT);
                                                wvAgreement.loadData(encodedData, "text/html; charset=utf-8", "base64");
                                            } catch (UnsupportedEncodingException e) {
                                                e.printStackTrace();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }
                                    }
                                });
                            }
                        }
                        // Posted after the page load, so the ring hides once the content has been
                        // handed to the WebView.
                        dismissProgress();
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                        dismissProgress();
                        MsgWrapper.MsgServerErrors();
                    }
                } else {
                    dismissProgress();
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        }).start();
    }

    /**
     * Both progress helpers do nothing when no last activity is recorded.
     */
    private void showProgress() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ll_progress.setVisibility(View.VISIBLE);
                }
            });
    }

    private void dismissProgress() {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ll_progress.setVisibility(View.GONE);
                }
            });
    }
}
