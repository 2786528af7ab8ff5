/*
 * Shows one of four payment screens (receipt, edit card, invoice, add card) in a single container,
 * chosen by the launching intent's fragmentType; any other type shows none. onCreate reads card
 * details from the intent extras. It then picks a matching add/edit fragment pair from the
 * gateway_payment_id stored in the CUSTOMER_SETTING preferences, and openFragment routes to one
 * open method. Each open method records the screen index and title, then calls replaceFragment.
 * The remove button and the back key both check the chosen fragments' busy flags before leaving.
 * Fragments report back through three methods that set result code 2 with a "type" extra and
 * finish.
 */
package au.jallemex.customer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import au.jallemex.app.api.respone.customer.AddCustomerBillingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.fragment.AddCardFragment;
import au.jallemex.customer.fragment.EditCardFragment;
import au.jallemex.customer.fragment.InvoiceFragment;
import au.jallemex.customer.fragment.PaymentReceiptFargment;
import au.jallemex.customer.fragment.editpaymentgatewaysmethods.EditPaymentMethodAuthorizeNetFragment;
import au.jallemex.customer.fragment.editpaymentgatewaysmethods.EditPaymentMethodStripeFragment;
import au.jallemex.customer.fragment.editpaymentgatewaysmethods.EditPaymentMethodWePayFragment;
import au.jallemex.customer.fragment.paymentgatewaysmethods.AddPaymentMethodAuthorizeNetFragment;
import au.jallemex.customer.fragment.paymentgatewaysmethods.AddPaymentMethodStripeFragment;
import au.jallemex.customer.fragment.paymentgatewaysmethods.AddPaymentMethodWePayFragment;
import au.jallemex.customer.fragment.paymentgatewaysmethods.AddPaymentMethodWebViewFragment;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.io.Serializable;

public class PaymentDetailsActivity extends CustomerBaseActivity {

    LinearLayout llRemove;
    TextView tvTitle, tvCard;
    SharedPreferences preferences;

    public InvoiceFragment invoiceFragment;
    public Fragment addCardFragment;
    public boolean from_make_booking;
    public PaymentReceiptFargment paymentReceiptFargment;
    public Fragment editCardFragment;
    String title;
    String card = "";
    /**
     * fragmentType comes from the intent and holds 1 to 4 for a real screen. fragmentIndex is the
     * screen now shown and prefFragmentIndex the one before it; replaceFragment reads
     * prefFragmentIndex to tell a receipt reached from the invoice (index 3).
     */
    int fragmentType, fragmentIndex = 0, prefFragmentIndex = 0;

    Animation fade_in, fade_out;
    /**
     * Card details from the intent extras; any of these is null when its extra is absent.
     * maskedCard and cardTitle build the card label shown on the edit screen.
     */
    public String expiryMonth, expiryYear, maskedCard, cardTitle,
            business_name, cardHolder, cardType, colorStatus;

    /**
     * Both default to 0 when the launching intent lacks the extra.
     */
    public int payment_type_id, methodId;
    /**
     * Read from preferences in onCreate; it decides which fragment classes are built and which
     * casts the remove and back handlers make.
     */
    int gateway_payment_id;
    public Serializable payment;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_payment_details);
        llRemove = findViewById(R.id.ll_remove);
        tvTitle = findViewById(R.id.tv_title);
        tvCard = findViewById(R.id.tv_card);

        // A missing int extra defaults to 0, so an intent without fragmentType reaches
        // openFragment with 0 and no fragment is opened.
        if (getIntent() != null) {
            try {
                fragmentType = getIntent().getIntExtra("fragmentType", 0);
                expiryMonth = getIntent().getStringExtra("expiryMonth");
                expiryYear = getIntent().getStringExtra("expiryYear");
                maskedCard = getIntent().getStringExtra("maskedCard");
                cardTitle = getIntent().getStringExtra("cardTitle");
                business_name = getIntent().getStringExtra("business_name");
                cardHolder = getIntent().getStringExtra("cardHolder");
                cardType = getIntent().getStringExtra("cardType");
                colorStatus = getIntent().getStringExtra("colorStatus");
                payment_type_id = getIntent().getIntExtra("payment_type_id", 0);
                methodId = getIntent().getIntExtra("methodId", 0);
                payment = getIntent().getSerializableExtra("payment");
                from_make_booking = getIntent().getBooleanExtra("from_make_booking", false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        CustomerUtils.setHardwareAcceleratedON(this.getWindow());
        preferences = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        paymentReceiptFargment = new PaymentReceiptFargment();
        invoiceFragment = new InvoiceFragment();

        try {
            // Mapping: 3 gives AddCardFragment/EditCardFragment, 5 the Stripe pair, 6 WePay and 8
            // Authorize.Net. An unset key reads as 0 and falls to the last branch, where one web
            // view fragment class serves both add and edit.
            gateway_payment_id = preferences.getInt("gateway_payment_id", 0);
            if (gateway_payment_id == 3) {
                addCardFragment = new AddCardFragment();
                editCardFragment = new EditCardFragment();
            } else if (gateway_payment_id == 5) {
                addCardFragment = new AddPaymentMethodStripeFragment();
                editCardFragment = new EditPaymentMethodStripeFragment();
            } else if (gateway_payment_id == 6) {
                addCardFragment = new AddPaymentMethodWePayFragment();
                editCardFragment = new EditPaymentMethodWePayFragment();
            } else if (gateway_payment_id == 8) {
                addCardFragment = new AddPaymentMethodAuthorizeNetFragment();
                editCardFragment = new EditPaymentMethodAuthorizeNetFragment();
            } else {
                // Any other gateway is handled through the web view
                addCardFragment = new AddPaymentMethodWebViewFragment();
                editCardFragment = new AddPaymentMethodWebViewFragment();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The casts below must match the classes built above for the same gateway id; a mismatch
        // throws ClassCastException, which the catch logs and records without closing the screen.
        llRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    boolean isSaving = false;
                    boolean isEditDelete = false;
                    TextView tvSave = null;
                    TextView tvSave1 = null;

                    if (gateway_payment_id == 5) {
                        isSaving = ((AddPaymentMethodStripeFragment) addCardFragment).isSaving;
                        tvSave = ((AddPaymentMethodStripeFragment) addCardFragment).tvSave;
                        isEditDelete = ((EditPaymentMethodStripeFragment) editCardFragment).isEditDelete;
                        tvSave1 = ((EditPaymentMethodStripeFragment) editCardFragment).tvSave;
                    } else if (gateway_payment_id == 6) {
                        isSaving = ((AddPaymentMethodWePayFragment) addCardFragment).isSaving;
                        tvSave = ((AddPaymentMethodWePayFragment) addCardFragment).tvSave;
                        isEditDelete = ((EditPaymentMethodWePayFragment) editCardFragment).isEditDelete;
                        tvSave1 = ((EditPaymentMethodWePayFragment) editCardFragment).tvSave;
                    } else if (gateway_payment_id == 8) {
                        isSaving = ((AddPaymentMethodAuthorizeNetFragment) addCardFragment).isSaving;
                        tvSave = ((AddPaymentMethodAuthorizeNetFragment) addCardFragment).tvSave;
                        isEditDelete = ((EditPaymentMethodAuthorizeNetFragment) editCardFragment).isEditDelete;
                        tvSave1 = ((EditPaymentMethodAuthorizeNetFragment) editCardFragment).tvSave;
                    } else if (gateway_payment_id == 3) {
                        isSaving = ((AddCardFragment) addCardFragment).isSaving;
                        tvSave = ((AddCardFragment) addCardFragment).tvSave;
                        isEditDelete = ((EditCardFragment) editCardFragment).isEditDelete;
                        tvSave1 = ((EditCardFragment) editCardFragment).tvSave;
                    } else {
                        // For any gateway other than 3, 5, 6 or 8, finish is requested here; both
                        // flags stay false, so the final else below calls finish as well.
                        PaymentDetailsActivity.this.finish();
                    }

                    // Leaving is held back only when the open screen is the busy one: type 4 while
                    // the add fragment is saving, or type 2 while the edit fragment is editing or
                    // deleting. The snackbar anchors on that fragment's save view and takes its
                    // text from MainApplication.sLastActivity, which onResume sets to this
                    // activity.
                    if (fragmentType == 4 && addCardFragment != null && isSaving) {
                        Snackbar.make(tvSave, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
                    } else if (fragmentType == 2 && editCardFragment != null && isEditDelete) {
                        Snackbar.make(tvSave1, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
                    } else {
                        PaymentDetailsActivity.this.finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });

        // Loaded before openFragment because replaceFragment starts fade_in on the title at once
        // for most screens.
        fade_in = AnimationUtils.loadAnimation(PaymentDetailsActivity.this, R.anim.fade_in_slow);
        fade_out = AnimationUtils.loadAnimation(PaymentDetailsActivity.this, R.anim.fade_out_slow_custom);
        openFragment();
    }

    public void openFragment() {
        switch (fragmentType) {
            case 1:
                openPaymentReceiptFragment();
                break;
            case 2:
                openEditCardFragment();
                break;
            case 3:
                openInvoiceFragment();
                break;
            case 4:
                openAddCardFragment();
                break;
        }

    }


    /**
     * Each open method saves the old index before overwriting it and sets title before calling
     * replaceFragment, which reads both.
     */
    public void openPaymentReceiptFragment() {
        try {
            prefFragmentIndex = fragmentIndex;
            fragmentIndex = 1;
            title = PaymentDetailsActivity.this.getResources().getString(R.string.payment_receipt);
            replaceFragment(paymentReceiptFargment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openEditCardFragment() {
        try {
            prefFragmentIndex = fragmentIndex;
            fragmentIndex = 2;
            title = PaymentDetailsActivity.this.getResources().getString(R.string.edit_card);

            // Example: maskedCard "************4242" with cardTitle "Visa" gives card
            // "(Visa***4242)". A maskedCard shorter than four characters makes substring throw;
            // the inner catch then leaves lastDigits empty.
            String lastDigits = "";
            try {
                if (maskedCard != null && !maskedCard.isEmpty()) {
                    String replaceCard = maskedCard.substring(maskedCard.length() - 4);
                    lastDigits = replaceCard;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            card = "(" + cardTitle + "***" + lastDigits + ")";
            replaceFragment(editCardFragment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void openInvoiceFragment() {
        prefFragmentIndex = fragmentIndex;
        fragmentIndex = 3;
        title = PaymentDetailsActivity.this.getResources().getString(R.string.customer_invoice);
        replaceFragment(invoiceFragment);
    }

    public void openAddCardFragment() {
        prefFragmentIndex = fragmentIndex;
        fragmentIndex = 4;
        title = PaymentDetailsActivity.this.getResources().getString(R.string.add_credit_card);
        replaceFragment(addCardFragment);
    }

    /**
     * Assigned only inside replaceFragment. If no fragment was ever opened it is still null when
     * onBackPressed reads it, and the catch there records the exception.
     */
    FragmentManager manager;

    /**
     * Applies the same busy check as the remove button. Otherwise, with one back-stack entry left,
     * it finishes rather than popping to an empty container; with more entries, super pops the top
     * one.
     */
    @Override
    public void onBackPressed() {
        try {
            boolean isSaving = false;
            boolean isEditDelete = false;
            TextView tvSave = null;
            TextView tvSave1 = null;

            if (gateway_payment_id == 5) {
                isSaving = ((AddPaymentMethodStripeFragment) addCardFragment).isSaving;
                tvSave = ((AddPaymentMethodStripeFragment) addCardFragment).tvSave;
                isEditDelete = ((EditPaymentMethodStripeFragment) editCardFragment).isEditDelete;
                tvSave1 = ((EditPaymentMethodStripeFragment) editCardFragment).tvSave;
            } else if (gateway_payment_id == 6) {
                isSaving = ((AddPaymentMethodWePayFragment) addCardFragment).isSaving;
                tvSave = ((AddPaymentMethodWePayFragment) addCardFragment).tvSave;
                isEditDelete = ((EditPaymentMethodWePayFragment) editCardFragment).isEditDelete;
                tvSave1 = ((EditPaymentMethodWePayFragment) editCardFragment).tvSave;
            } else if (gateway_payment_id == 8) {
                isSaving = ((AddPaymentMethodAuthorizeNetFragment) addCardFragment).isSaving;
                tvSave = ((AddPaymentMethodAuthorizeNetFragment) addCardFragment).tvSave;
                isEditDelete = ((EditPaymentMethodAuthorizeNetFragment) editCardFragment).isEditDelete;
                tvSave1 = ((EditPaymentMethodAuthorizeNetFragment) editCardFragment).tvSave;
            } else if (gateway_payment_id == 3) {
                isSaving = ((AddCardFragment) addCardFragment).isSaving;
                tvSave = ((AddCardFragment) addCardFragment).tvSave;
                isEditDelete = ((EditCardFragment) editCardFragment).isEditDelete;
                tvSave1 = ((EditCardFragment) editCardFragment).tvSave;
            } else {
                PaymentDetailsActivity.this.finish();
            }

            if (fragmentType == 4 && addCardFragment != null && isSaving) {
                Snackbar.make(tvSave, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
            } else if (fragmentType == 2 && editCardFragment != null && isEditDelete) {
                Snackbar.make(tvSave1, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
            } else {
                int backStackCount = manager.getBackStackEntryCount();
                // Example: opening the invoice and then the receipt replaces the invoice entry,
                // leaving a count of 1, so back closes the activity.
                if (backStackCount == 1) {
                    PaymentDetailsActivity.this.finish();
                } else {
                    super.onBackPressed();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Only delegates; no extra state is saved, so fields are rebuilt from the intent on
        // recreation.
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * An already added fragment is ignored. The class name serves as both tag and back-stack name.
     * So popBackStackImmediate(name, 0) returns to an existing entry of that class instead of
     * stacking a duplicate. A new transaction is built only when nothing was popped and no
     * fragment carries that tag.
     */
    public void replaceFragment(Fragment fragment) {
        final FragmentTransaction ft;
        try {
            if (fragment.isAdded())
                return;
            String backStateName = fragment.getClass().getName();
            manager = getSupportFragmentManager();
            boolean fragmentPopped = manager.popBackStackImmediate(backStateName, 0);

            if (!fragmentPopped && manager.findFragmentByTag(backStateName) == null) {
                ft = manager.beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_slide_in, R.anim.fragment_slide_out,
                        R.anim.fragment_slide_in, R.anim.fragment_slide_out);

                // Invoice screens, and a receipt opened from the invoice, first pop the current
                // top entry and fade the title out. After 1250 ms they set the title, hide the
                // card label and add the fragment, so the new title and content appear only after
                // that delay.
                if (fragment instanceof InvoiceFragment || (fragment instanceof PaymentReceiptFargment && prefFragmentIndex == 3)) {
                    manager.popBackStack();
                    tvTitle.startAnimation(fade_out);
                    final FragmentTransaction finalFt = ft;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            tvTitle.setText(title);
                            tvTitle.startAnimation(fade_in);
                            tvCard.setVisibility(View.GONE);
                            finalFt.add(R.id.frame_payment_details, fragment, backStateName);
                            finalFt.addToBackStack(backStateName);
                            // The transaction is committed inside the delayed Runnable.
                            // commitAllowingStateLoss lets it go through even if the activity
                            // saved its state during the delay; the change is then not part of the
                            // saved state.
                            finalFt.commitAllowingStateLoss();
                        }
                    }, 1250);
                } else {
                    // All other screens update the title at once and replace the container's
                    // content. The card label appears only when the fragment is an
                    // EditCardFragment, which is built only for gateway 3.
                    tvTitle.setText(title);
                    tvTitle.startAnimation(fade_in);
                    tvCard.setVisibility(View.GONE);
                    if (fragment instanceof EditCardFragment) {
                        tvCard.setText(card);
                        tvCard.setVisibility(View.VISIBLE);
                        tvCard.startAnimation(fade_in);
                    }
                    ft.replace(R.id.frame_payment_details, fragment, backStateName);
                    ft.addToBackStack(backStateName);
                    ft.commitAllowingStateLoss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Snackbars in the remove and back handlers read their text through this reference.
        MainApplication.sLastActivity = PaymentDetailsActivity.this;
    }

    /**
     * Result for an edited method: type 1 with the billing response attached under
     * "billing_response".
     */
    public void updateEditedList(AddCustomerBillingResponse response) {
        Intent intent = new Intent();
        intent.putExtra("billing_response", response);
        intent.putExtra("type", 1);
        setResult(2, intent);
        finish();
    }

    /**
     * Result type 3 carries no other data.
     */
    public void updateSelectedPaymentMethod() {
        Intent intent = new Intent();
        intent.putExtra("type", 3);
        setResult(2, intent);
        finish();
    }

    /**
     * Result type 2 for a deletion: the position argument goes under "id" together with the
     * message under "msg".
     */
    public void updatedeletedList(int position, String msg) {
        Intent intent = new Intent();
        intent.putExtra("id", position);
        intent.putExtra("type", 2);
        intent.putExtra("msg", msg);
        setResult(2, intent);
        finish();
    }
}
