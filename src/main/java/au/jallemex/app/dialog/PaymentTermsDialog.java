/*
 * Shows server-supplied payment terms HTML in a full-screen dialog that contains a toolbar, a back
 * icon and a WebView. getInstance stores the PaymentTerms object in a field through setData, and
 * onCreateDialog reads it once when it builds the view. The terms are wrapped in a small HTML
 * page, base64-encoded and loaded into the WebView; the back icon dismisses the dialog.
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
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.api.respone.PaymentTerms;
import au.jallemex.app.app.MainApplication;

import com.joanzapata.iconify.widget.IconTextView;

import java.io.UnsupportedEncodingException;

public class PaymentTermsDialog extends DialogFragment {
    private Toolbar toolbar;
    private IconTextView itvBack;
    private WebView wvPaymentTerms;
    private PaymentTerms paymentTerms;

    /**
     * The terms are held in a plain field rather than in fragment arguments, so a recreated
     * fragment has a null paymentTerms and onCreateDialog leaves the WebView empty.
     */
    public static DialogFragment getInstance(PaymentTerms paymentTerms) {
        PaymentTermsDialog frag = new PaymentTermsDialog();
        frag.setData(paymentTerms);
        return frag;
    }
    public void setData(PaymentTerms paymentTerms) {
        this.paymentTerms = paymentTerms;
    }
    /**
     * Hides the soft keyboard and makes the window background transparent, so only the layout's
     * own drawing shows; the returned view is unused because the content is set on the dialog
     * window in onCreateDialog.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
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
        View view = View.inflate(getActivity(), R.layout.dialog_payment_terms, null);
        toolbar = (Toolbar)view.findViewById(R.id.fragment_payments_terms_toolbar);
        itvBack = (IconTextView)view.findViewById(R.id.fragment_payments_terms_itvBack);
        wvPaymentTerms = (WebView)view.findViewById(R.id.fragment_payments_terms_wv_payment_terms);
        WebSettings settings = wvPaymentTerms.getSettings();
        // 15 is the default size for text whose markup sets no font size of its own.
        settings.setDefaultFontSize(15);
        // When either the response or its terms text is null, nothing is loaded and the WebView
        // stays blank.
        if (paymentTerms!=null){
            if (paymentTerms.getPaymentTerms()!=null) {
                try {
                    // The server's terms are wrapped in a minimal page with a white background and
                    // grey text.
                    String str = "<html><body style=\"background-color:#ffffff; color: #696d6e;\">"
                            + paymentTerms.getPaymentTerms()
                            + "</body></html>";
                    // With base64 data, loadData does not read characters such as '#' and '%' in
                    // the markup, including the '#' in the color values, as URL syntax.
                    byte[] encodeBytes = Base64.encode(str.getBytes("UTF-8"), Base64.DEFAULT);
                    wvPaymentTerms.loadData(new String(encodeBytes), "text/html; charset=utf-8",
                            "base64");
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is a charset every Java platform must support, so this branch is not
                    // expected to run.
                    e.printStackTrace();
                }

            }
        }
        itvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The dialog is built on MainApplication.sLastActivity rather than getActivity(), and a
        // tap outside it cancels it.
        final Dialog fragDialog = new Dialog(MainApplication.sLastActivity);
        fragDialog.setCanceledOnTouchOutside(true);
        // requestFeature must be called before setContentView, so the title bar is removed before
        // the content is attached.
        if (fragDialog.getWindow() != null)
            fragDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        fragDialog.getWindow().setGravity(Gravity.CENTER);
        fragDialog.getWindow().setContentView(view);
        // MATCH_PARENT in both directions makes the dialog fill the screen.
        fragDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        return fragDialog;
    }
}
