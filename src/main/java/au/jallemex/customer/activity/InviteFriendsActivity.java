/*
 * Shows the customer's referral code and lets them share an app install link by email invitation,
 * SMS or any app that accepts plain text. On create it either starts the referral fetch on a
 * background thread with getReferralCode or, when offline, shows an error panel whose Try again
 * button starts that fetch later. The fetch stores referralCode and referralSetting, and each
 * share path reads them to decide whether the link and the message carry the code. Each share path
 * builds a Firebase Dynamic Link to the company's app-link endpoint and hands a text to another
 * activity. The tapped row stays disabled until its path ends or fails, and onResume re-enables
 * all rows. UI changes from the worker thread are posted with runOnUiThread, partly through
 * MainApplication.sLastActivity, which onResume points at this activity.
 */
package au.jallemex.customer.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.response.CustomerGetReferralCodeResponse;
import au.jallemex.customer.response.CustomerReferralCodeSettingObject;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.ShortDynamicLink;
import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

/**
 * Holds the view references found in onCreate and the referral state filled in by getReferralCode.
 * The referral fields are written on a worker thread and read on the UI thread by the click
 * handlers.
 */
public class InviteFriendsActivity extends CustomerBaseActivity {
    TextView title;
    private final String TAG = InviteFriendsActivity.class.getSimpleName();
    IconTextView tvBack;
    /**
     * Request code that onGmailClick passes to startActivityForResult and that onActivityResult
     * matches; results under any other code are ignored.
     */
    private final int REQUEST_INVITE = 7;
    /**
     * Last short link returned by Firebase in the SMS or share path. Each success overwrites it,
     * and it is used only to build InvitationText.
     */
    private Uri mInvitationUrl;
    /**
     * Text most recently handed to the SMS or share intent. It starts empty and is rebuilt each
     * time a short link is built.
     */
    public String InvitationText = "";
    TextView tvReferralCode, tvInviteFriendMsg;
    ViewGroup ll_Email;
    ViewGroup ll_other;
    ViewGroup ll_sms;
    ViewGroup llContainer;
    ProgressBar pb_referral_code;

    ViewGroup ll_referral_code;
    ViewGroup ll_error;
    ImageView img_error_icon;
    TextView tv_error_msg, tv_error_description;
    Button btn_try_again;
    View sv_main;
    /**
     * Stays empty until a fetch succeeds and returns a non-null code. Until then the links and
     * messages carry no referral code.
     */
    private String referralCode = "";
    /**
     * Read from the launching intent's customer_name extra. If the extra is absent it stays null,
     * and String.format then writes the word null into the invitation sentence.
     */
    String customer_name;
    /**
     * Null until a fetch returns a code. The share paths include the referral code only when this
     * is non-null, isHave_refferal is true and getEnabled returns 1.
     */
    private CustomerReferralCodeSettingObject referralSetting;

    /**
     * Binds every view before any listener or fetch can touch them. It then starts the fetch or
     * shows the offline error, and only after that wires the three share rows.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_invite_friends);

        tvBack = findViewById(R.id.tv_back);
        sv_main = findViewById(R.id.sv_main);
        ll_Email = findViewById(R.id.ll_Email);
        ll_other = findViewById(R.id.ll_other);
        ll_sms = findViewById(R.id.ll_sms);
        tvReferralCode = findViewById(R.id.customer_activity_invite_friend_tvReferralCode);
        tvInviteFriendMsg = findViewById(R.id.tvInviteFriendMsg);
        title = findViewById(com.facebook.R.id.title);
        llContainer = findViewById(R.id.customer_activity_invite_friends_llContainer);
        ll_error = findViewById(R.id.ll_error);
        img_error_icon = findViewById(R.id.img_error_icon);
        tv_error_msg = findViewById(R.id.tv_error_msg);
        tv_error_description = findViewById(R.id.tv_error_description);
        btn_try_again = findViewById(R.id.btn_try_again);
        ll_referral_code = findViewById(R.id.ll_referral_code);
        pb_referral_code = findViewById(R.id.pb_referral_code);


        // The extra is optional. Any failure reading it is only printed, which leaves
        // customer_name null.
        if (getIntent() != null) {
            try {
                customer_name = getIntent().getStringExtra("customer_name");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        tvBack.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Disabling first keeps a double tap from running onBackPressed twice.
                        // onResume re-enables the control if the activity returns.
                        tvBack.setEnabled(false);
                        onBackPressed();
                        CustomerUtils.enableClick(tvBack);
                    }
                }
        );

        // The spinner shows and the content container hides until the fetch ends.
        // dismissRingProgressBar then hides the spinner and makes the container visible again.
        if (MainApplication.isConnected) {
            pb_referral_code.setVisibility(View.VISIBLE);
            llContainer.setVisibility(View.GONE);
            getReferralCode();
        } else {
            // Offline start runs no fetch. The error panel's Try again button starts one once
            // MainApplication.isConnected is true.
            showErrorView(
                    VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_no_connection_gray_64dp, null),
                    MainApplication.sLastActivity.getString(R.string.No_Connection),
                    MainApplication.sLastActivity.getString(R.string.check_internet_connection_and_click_try_again)
            );
        }

        ll_Email.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each share row disables itself on tap. It is re-enabled by its own path
                        // on failure, handed back on completion, or re-enabled by onResume.
                        ll_Email.setEnabled(false);
                        onGmailClick();
                    }
                }
        );

        ll_sms.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ll_sms.setEnabled(false);
                        onMessageClick();
                    }
                }
        );

        ll_other.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ll_other.setEnabled(false);
                        // Points at the company's app-link endpoint and adds the referral code as
                        // a query parameter only when the referral setting is present and enabled.
                        // For example, code ABC12 and a company id of 5 give FILE_PATH followed by
                        // get-app-link-by-company-id?referralCode=ABC12&company_id=5. Otherwise
                        // only company_id=5 is sent.
                        String link = "";
                        if (referralSetting != null && referralSetting.isHave_refferal() && referralSetting.getEnabled() == 1) {
                            link = RequestWrapper.FILE_PATH + "get-app-link-by-company-id?referralCode=" + referralCode + "&company_id=" + Constants.COMPANY_ID;
                        } else {
                            link = RequestWrapper.FILE_PATH + "get-app-link-by-company-id?company_id=" + Constants.COMPANY_ID;
                        }
                        // buildShortDynamicLink returns a Task that finishes later, so the chooser
                        // opens from the success listener and not from this click handler. The
                        // Android parameters ask for app version 2 or later, and the iOS
                        // parameters come from string resources.
                        FirebaseDynamicLinks.getInstance().createDynamicLink()
                                .setLink(Uri.parse(link))
                                .setDynamicLinkDomain(getString(R.string.dynamic_link_domain))
                                .setAndroidParameters(
                                        new DynamicLink.AndroidParameters.Builder(getPackageName())
                                                .setMinimumVersion(2)
                                                .build())
                                .setIosParameters(
                                        new DynamicLink.IosParameters.Builder(getString(R.string.ios_parameters_dynamic_link))
                                                .setAppStoreId(getString(R.string.ios_app_store_id))
                                                .setMinimumVersion(getString(R.string.ios_minimum_version))
                                                .build()).buildShortDynamicLink().addOnFailureListener(
                                new OnFailureListener() {
                                    @Override
                                    public void onFailure(Exception ex) {
                                        // A failed short-link request only re-enables the row and
                                        // shows no message.
                                        ll_other.setEnabled(true);
                                    }
                                }).addOnSuccessListener(
                                new OnSuccessListener<ShortDynamicLink>() {
                                    @Override
                                    public void onSuccess(ShortDynamicLink dynamicLink) {
                                        mInvitationUrl = dynamicLink.getShortLink();
                                        // The customer name fills the %s, and the invite phrase
                                        // and app name are joined around it from resources.
                                        String email_text = String.format("%s " + getString(R.string.has_invited_you_to_try) + " " + getResources().getString(R.string.app_name) + ". ", customer_name);
                                        String promo_text = mInvitationUrl.toString();
                                        // With an active referral the text has three lines: the
                                        // invite sentence, the short link, and the labelled code.
                                        // Otherwise the link follows the sentence on the same line
                                        // after a space.
                                        if (referralSetting != null && referralSetting.isHave_refferal() && referralSetting.getEnabled() == 1) {
                                            InvitationText = email_text + "\n " + promo_text + "\n" + getString(R.string.referral_code_) + " " + referralCode;
                                        } else {
                                            InvitationText = email_text + " " + promo_text;

                                        }
                                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                        sendIntent.setType("text/plain");
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, InvitationText);
                                        // resolveActivity returns null when no installed app
                                        // handles a text/plain send. In that case nothing opens,
                                        // and the row is still passed to enableClick.
                                        if (sendIntent.resolveActivity(getPackageManager()) != null) {
                                            startActivity(Intent.createChooser(sendIntent, MainApplication.sLastActivity.getResources().getString(R.string.invite_via)));
                                        }
                                        CustomerUtils.enableClick(ll_other);

                                    }
                                }
                        );
                    }
                }
        );
    }

    /**
     * Builds a long dynamic link synchronously with buildDynamicLink and opens the App Invites
     * screen for a result. Any exception, from building the link to starting the activity, is
     * recorded to Crashlytics and re-enables the email row.
     */
    public void onGmailClick() {
        try {
            String link = "";
            if (referralSetting != null && referralSetting.isHave_refferal() && referralSetting.getEnabled() == 1) {
                link = RequestWrapper.FILE_PATH + "get-app-link-by-company-id?referralCode=" + referralCode + "&company_id=" + Constants.COMPANY_ID;
            } else {
                link = RequestWrapper.FILE_PATH + "get-app-link-by-company-id?company_id=" + Constants.COMPANY_ID;
            }

            Uri deepLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(Uri.parse(link))
                    .setDynamicLinkDomain(getString(R.string.dynamic_link_domain))

                    .setAndroidParameters(
                            new DynamicLink.AndroidParameters.Builder(getPackageName())
                                    .setMinimumVersion(2)
                                    .build())

                    .setIosParameters(
                            new DynamicLink.IosParameters.Builder(getString(R.string.ios_parameters_dynamic_link))
                                    .setAppStoreId(getString(R.string.ios_app_store_id))
                                    .setMinimumVersion(getString(R.string.ios_minimum_version))
                                    .build())

                    .buildDynamicLink().getUri();

            // Uses the same invite sentence as the SMS and share paths, with customer_name filling
            // the %s.
            String email_text = String.format("%s " + getString(R.string.has_invited_you_to_try) + " " + getResources().getString(R.string.app_name) + ". ", customer_name);


            // This message carries no link text, because the deep link travels separately through
            // setDeepLink. With an active referral, the promo_code_ label and the code are
            // appended straight after the sentence with no added space.
            String promo_text = "";
            if (referralSetting != null && referralSetting.isHave_refferal() && referralSetting.getEnabled() == 1) {
                promo_text = email_text + getString(R.string.promo_code_) + referralCode;
            } else {
                promo_text = email_text;
            }

            // The invitation uses the app name as its title, a custom image and call-to-action
            // text from resources, and a target for other platforms with the value 1 passed as
            // given.
            Intent inviteIntent = new AppInviteInvitation.IntentBuilder(getResources().getString(R.string.app_name)).setMessage(promo_text).setDeepLink(deepLink).setCustomImage(Uri.parse(getString(R.string.google_feat_image))).setCallToActionText(getString(R.string.install)).setOtherPlatformsTargetApplication(1, getString(R.string.other_platforms_target_application)).build();
            // The outcome comes back to onActivityResult under REQUEST_INVITE.
            startActivityForResult(inviteIntent, REQUEST_INVITE);
            CustomerUtils.enableClick(ll_Email);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ll_Email.setEnabled(true);
            ex.printStackTrace();
        }
    }

    /**
     * Makes the same link choice as the other paths, builds the short link asynchronously, and
     * opens the messaging app from the success listener. The outer catch covers only errors thrown
     * while setting up the request; those show a Snackbar and re-enable the row.
     */
    public void onMessageClick() {
        try {

            String link = "";
            if (referralSetting != null && referralSetting.isHave_refferal() && referralSetting.getEnabled() == 1) {
                link = RequestWrapper.FILE_PATH + "get-app-link-by-company-id?referralCode=" + referralCode + "&company_id=" + Constants.COMPANY_ID;
            } else {
                link = RequestWrapper.FILE_PATH + "get-app-link-by-company-id?company_id=" + Constants.COMPANY_ID;
            }
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                    .setLink(Uri.parse(link))
                    .setDynamicLinkDomain(getString(R.string.dynamic_link_domain))
                    .setAndroidParameters(new DynamicLink.AndroidParameters.Builder(getPackageName())
                            .setMinimumVersion(2)
                            .build())
                    .setIosParameters(
                            new DynamicLink.IosParameters.Builder(getString(R.string.ios_parameters_dynamic_link))
                                    .setAppStoreId(getString(R.string.ios_app_store_id))
                                    .setMinimumVersion(getString(R.string.ios_minimum_version))
                                    .build())
                    .buildShortDynamicLink().addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception ex) {
                            // A failed short-link request only re-enables the SMS row.
                            ll_sms.setEnabled(true);
                        }
                    }).addOnSuccessListener(
                    new OnSuccessListener<ShortDynamicLink>() {
                        @Override
                        public void onSuccess(ShortDynamicLink dynamicLink) {
                            mInvitationUrl = dynamicLink.getShortLink();
                            String email_text = String.format("%s " + getString(R.string.has_invited_you_to_try) + " " + getResources().getString(R.string.app_name) + ". ", customer_name);
                            String promo_text = mInvitationUrl.toString();
                            if (referralSetting != null && referralSetting.isHave_refferal() && referralSetting.getEnabled() == 1) {
                                // With an active referral, the sentence, the link and the labelled
                                // code sit on separate lines. Without it, the link goes on its own
                                // line after a newline and a space.
                                InvitationText = email_text + "\n" + promo_text + "\n" + getString(R.string.referral_code_) + " " + referralCode;
                            } else {
                                InvitationText = email_text + "\n " + promo_text;
                            }
                            // ACTION_VIEW with an sms: URI and the sms_body extra opens a
                            // messaging draft with the text filled in and no recipient set.
                            Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                            smsIntent.putExtra("sms_body", InvitationText);
                            smsIntent.setData(Uri.parse("sms:"));
                            try {
                                startActivity(smsIntent);
                            } catch (ActivityNotFoundException ex) {
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                Snackbar.make(sv_main, getString(R.string.sms_failed_please_try_again_later), Snackbar.LENGTH_LONG).show();
                            }
                            CustomerUtils.enableClick(ll_sms);
                        }
                    }
            );


        } catch (Exception ex) {
            ll_sms.setEnabled(true);
            FirebaseCrashlytics.getInstance().recordException(ex);
            Snackbar.make(sv_main, getString(R.string.sms_failed_please_try_again_later), Snackbar.LENGTH_LONG).show();
            ex.printStackTrace();
        }
    }

    /**
     * Re-enables the back control and all three share rows, so any row a click left disabled works
     * again once this screen is back in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ll_sms.setEnabled(true);
        ll_other.setEnabled(true);
        ll_Email.setEnabled(true);
        tvBack.setEnabled(true);

        // showErrorView posts through this static, and dismissRingProgressBar acts only while it
        // holds an InviteFriendsActivity.
        MainApplication.sLastActivity = this;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only the App Invites request is handled here.
        if (requestCode == REQUEST_INVITE) {
            if (resultCode == RESULT_OK) {
                // Get the invitation IDs of all sent messages
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, intent);
                // The number of sent invitations is only logged.
                Log.d("ContractorDashBoard", "id send is   " + ids.length);
            } else {
                // Any non-OK result, including the user backing out, shows a generic failure
                // Snackbar on a color_transparent_black background.
                Snackbar sB = Snackbar.make(sv_main, getString(R.string.Failed), Snackbar.LENGTH_LONG);
                sB.getView().setBackgroundColor(ContextCompat.getColor(InviteFriendsActivity.this, R.color.color_transparent_black));
                sB.show();
                Log.d("ContractorDashBoard", "  failed to send a message ---");
            }
        }
    }

    /**
     * Fetches the referral data on a new thread so the network call stays off the UI thread. Every
     * UI change is posted back through runOnUiThread, showErrorView or dismissRingProgressBar.
     * Each call starts its own thread, so Try again starts a fresh fetch.
     */
    public void getReferralCode() {
        new Thread(
                new Runnable() {
                    public void run() {
                        try {
                            // Credentials come from the CUSTOMER_SETTING preferences, with 0 and
                            // an empty string as defaults when keys are missing.
                            SharedPreferences pref = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
                            CustomerGetReferralCodeResponse instances = RequestWrapper.getReferralCodeForCustomer(pref.getInt("customer_id", 0), pref.getString("access_code", ""));
                            // A null response gets the same generic server error panel as an
                            // exception.
                            if (instances != null) {
                                // Only 0 and 1 are handled. Any other value changes nothing, so
                                // the spinner keeps showing.
                                switch (instances.getAuthrezed()) {
                                    case 0:
                                        // Value 0 is handled as an error carrying a server
                                        // message, shown both in a dialog and in the error panel.
                                        // If either throws, the panel falls back to the generic
                                        // try-again text.
                                        try {
                                            dismissRingProgressBar();
                                            MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.Error), instances.getMsg());
                                            showErrorView(
                                                    VectorDrawableCompat.create(MainApplication.sLastActivity.getResources(), R.drawable.ic_server_error_gray_64dp, null),
                                                    MainApplication.sLastActivity.getString(R.string.Server_error),
                                                    instances.getMsg()
                                            );

                                        } catch (Exception ex) {
                                            showErrorView(
                                                    VectorDrawableCompat.create(MainApplication.sLastActivity.getResources(), R.drawable.ic_server_error_gray_64dp, null),
                                                    MainApplication.sLastActivity.getString(R.string.Server_error),
                                                    MainApplication.sLastActivity.getString(R.string.try_again_later)
                                            );
                                            FirebaseCrashlytics.getInstance().recordException(ex);
                                            ex.printStackTrace();
                                            dismissRingProgressBar();
                                        }
                                        break;
                                    // Value 1 is handled as success. The spinner is dismissed
                                    // first, which also reveals the container. A null code leaves
                                    // both fields unchanged and the default layout in place.
                                    case 1:
                                        dismissRingProgressBar();
                                        if (instances.getReferral_code() != null) {
                                            // Written here on the worker thread and read later by
                                            // the click handlers on the UI thread.
                                            referralCode = instances.getReferral_code();
                                            referralSetting = instances.getReferral_code_settings();
                                            // Only an enabled referral with isHave_refferal true
                                            // shows the code row and the discount wording.
                                            // Otherwise the code row is hidden.
                                            if (referralSetting != null && referralSetting.isHave_refferal() && referralSetting.getEnabled() == 1) {
                                                Log.i(TAG, " have referral code  " + referralSetting.isHave_refferal());
                                                runOnUiThread(
                                                        new Runnable() {
                                                            public void run() {
                                                                ll_referral_code.setVisibility(View.VISIBLE);
                                                                llContainer.setVisibility(View.VISIBLE);
                                                                ll_error.setVisibility(View.GONE);
                                                                tvReferralCode.setText(referralCode);
                                                                // Replaces the app-name placeholder in the
                                                                // description resource with the app_name string. The
                                                                // discount placeholder in the same text is filled
                                                                // below.
                                                                tvInviteFriendMsg.setText(getString(R.string.invite_friends_disc).replace(getString(R.string.invite_friends_disc_app_name), getString(R.string.app_name)));
                                                                // pref is read inside the UI runnable, and a missing
                                                                // currency_symbol key defaults to an empty string.
                                                                String currencySymbol = pref.getString("currency_symbol", "");
                                                                // With no discount type, the description keeps its
                                                                // discount placeholder and the title is left
                                                                // unchanged.
                                                                if (referralSetting.getDiscount_type() != null) {
                                                                    // For a percent discount the symbol goes after the
                                                                    // value. For example, value 10 gives "10.00%". Any
                                                                    // other type puts the currency symbol first, so "$"
                                                                    // and 10 give "$10.00", as amounts show elsewhere.
                                                                    if (referralSetting.getDiscount_type().equalsIgnoreCase("Percent")) {
                                                                        currencySymbol = "%";
                                                                    }
                                                                    if (referralSetting.getDiscount_type().equalsIgnoreCase("Percent")) {
                                                                        // The same formatted value replaces the
                                                                        // earn_free_credit_value placeholder in both the
                                                                        // description text and the earn_free_credit title.
                                                                        tvInviteFriendMsg.setText(tvInviteFriendMsg.getText().toString().replace(getString(R.string.earn_free_credit_value), CustomerUtils.precision.format(referralSetting.getDiscount_value()) + currencySymbol));
                                                                        title.setText(getString(R.string.earn_free_credit).replace(getString(R.string.earn_free_credit_value), CustomerUtils.precision.format(referralSetting.getDiscount_value()) + currencySymbol));

                                                                    } else {
                                                                        tvInviteFriendMsg.setText(tvInviteFriendMsg.getText().toString().replace(getString(R.string.earn_free_credit_value), currencySymbol + CustomerUtils.precision.format(referralSetting.getDiscount_value())));
                                                                        title.setText(getString(R.string.earn_free_credit).replace(getString(R.string.earn_free_credit_value), currencySymbol + CustomerUtils.precision.format(referralSetting.getDiscount_value())));
                                                                    }
                                                                }
                                                            }
                                                        }
                                                );
                                            } else {
                                                runOnUiThread(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // With the referral off or disabled, only the code
                                                                // row is hidden. The container stays visible from
                                                                // the earlier dismissRingProgressBar.
                                                                ll_referral_code.setVisibility(View.GONE);
                                                            }
                                                        }
                                                );
                                                Log.i(TAG, " have referral code  false");
                                            }
                                        }
                                        break;
                                }
                            } else {
                                dismissRingProgressBar();
                                showErrorView(
                                        VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null),
                                        MainApplication.sLastActivity.getString(R.string.Server_error),
                                        MainApplication.sLastActivity.getString(R.string.try_again_later)
                                );
                            }
                        } catch (Exception ex) {
                            // Any exception while fetching or handling the response is recorded,
                            // the spinner is cleared, and the generic server error panel is shown.
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            ex.printStackTrace();
                            dismissRingProgressBar();
                            showErrorView(
                                    VectorDrawableCompat.create(MainApplication.getContext().getResources(), R.drawable.ic_server_error_gray_64dp, null),
                                    MainApplication.sLastActivity.getString(R.string.Server_error),
                                    MainApplication.sLastActivity.getString(R.string.try_again_later)
                            );
                        }
                    }
                }
        ).start();
    }

    /**
     * Switches the screen to the error panel and wires Try again. The work is posted through
     * MainApplication.sLastActivity, so it runs on the main thread whatever thread calls it, and
     * each call sets the listener afresh.
     */
    private void showErrorView(Drawable imgRes, String error_msg, String error_description) {
        MainApplication.sLastActivity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        try {
                            ll_error.setVisibility(View.VISIBLE);
                            llContainer.setVisibility(View.GONE);
                            img_error_icon.setImageDrawable(imgRes);
                            tv_error_msg.setText(error_msg);
                            tv_error_description.setText(error_description);
                            btn_try_again.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Try again does nothing while offline. Online, it
                                            // hides the panel and restarts the fetch with the
                                            // spinner shown and the container hidden, because the
                                            // later GONE overrides the earlier VISIBLE.
                                            if (MainApplication.isConnected) {
                                                ll_error.setVisibility(View.GONE);
                                                llContainer.setVisibility(View.VISIBLE);
                                                pb_referral_code.setVisibility(View.VISIBLE);
                                                llContainer.setVisibility(View.GONE);
                                                getReferralCode();
                                            }
                                        }
                                    }
                            );
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                }
        );
    }

    /**
     * Hides the spinner and shows the container if it is hidden. It does nothing unless the last
     * resumed activity is an InviteFriendsActivity, and any exception is only printed.
     */
    private void dismissRingProgressBar() {
        try {
            if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof InviteFriendsActivity) {
                MainApplication.sLastActivity.runOnUiThread(
                        new Runnable() {
                            public void run() {
                                try {
                                    pb_referral_code.setVisibility(View.GONE);
                                    // In most failure paths this is posted before showErrorView,
                                    // so the error view's later hiding of the container is what
                                    // stays on screen.
                                    if (llContainer.getVisibility() == View.GONE) {
                                        llContainer.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                );
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
