/*
 * Shows the HTML result of a CustomerTermsAndConditionsResponse in a full-screen dialog with a
 * back control. getInstance stores the response through setData, and onCreateDialog reads it once.
 * onCreateDialog wraps the HTML in a page with fixed colours, base64-encodes it and loads it into
 * a WebView. The back icon or a touch outside closes the dialog.
 */
package au.jallemex.customer.dialog;

import android.annotation.SuppressLint;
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
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.response.CustomerTermsAndConditionsResponse;

import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

import java.io.UnsupportedEncodingException;

public class PaymentTermsAndConditionDialog extends DialogFragment {

    /**
     * Set only through setData, so it is null when the system recreates the dialog.
     */
    private CustomerTermsAndConditionsResponse customerTermsAndConditionsResponse;
    private WebView wvPaymentTerms;
    private Toolbar toolbar;
    private IconTextView itvBack;

    public PaymentTermsAndConditionDialog() {

    }

    public static DialogFragment getInstance(CustomerTermsAndConditionsResponse customerTermsAndConditionsResponse) {
        PaymentTermsAndConditionDialog fragment = new PaymentTermsAndConditionDialog();
        fragment.setData(customerTermsAndConditionsResponse);
        return fragment;
    }

    public void setData(CustomerTermsAndConditionsResponse customerTermsAndConditionsResponse) {
        this.customerTermsAndConditionsResponse = customerTermsAndConditionsResponse;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onCreateView runs after onCreateDialog in a DialogFragment, so getDialog() already holds
        // the dialog built there.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        @SuppressLint("InflateParams") final View root = View.inflate(getActivity(), R.layout.dialog_payment_terms, null);

        toolbar = root.findViewById(R.id.fragment_payments_terms_toolbar);
        itvBack = root.findViewById(R.id.fragment_payments_terms_itvBack);
        wvPaymentTerms = root.findViewById(R.id.fragment_payments_terms_wv_payment_terms);

        WebSettings webSettings = wvPaymentTerms.getSettings();
        // Default text size, in CSS pixels, for content that sets none.
        webSettings.setDefaultFontSize(15);

        // With no response or a null result the WebView is left blank.
        if (customerTermsAndConditionsResponse != null && customerTermsAndConditionsResponse.getResult() != null) {

            // The result is inserted as raw HTML inside a body with a white background and grey
            // text. For example, "<p>Pay on arrival</p>" becomes "<html><body style=...><p>Pay on
            // arrival</p></body></html>".
            String result = "<html><body style=\"background-color:#ffffff; color: #696d6e;\">" + customerTermsAndConditionsResponse.getResult() + "</body></html>";
            try {
                // Base64 encoding keeps characters such as '#' and '%' in the HTML from being read
                // as URL syntax by loadData. Using the UTF-8 bytes together with the declared
                // charset keeps non-ASCII text intact.
                String base64 = Base64.encodeToString(
                        result.getBytes("UTF-8"), Base64.DEFAULT);

                wvPaymentTerms.loadData(base64, "text/html; charset=utf-8", "base64");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a standard Java charset, so this catch only satisfies the checked
                // exception declared by getBytes(String).
                e.printStackTrace();
            }

        }

        itvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });

        // Uses the last recorded activity as context, while the view above was inflated from
        // getActivity().
        Dialog dialog = new Dialog(MainApplication.sLastActivity);

        dialog.setCanceledOnTouchOutside(true);

        if (dialog.getWindow() != null) {
            // requestFeature must come before setContentView below, because Android rejects
            // feature requests once content is set.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(root);
        // The dialog fills the screen in both directions so the WebView gets the full height.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        return dialog;
    }
}
