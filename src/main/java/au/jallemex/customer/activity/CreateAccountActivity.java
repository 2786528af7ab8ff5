/*
 * Runs the customer sign-up screen. It collects name, mobile, email and password, or takes them
 * from a Google or Facebook account, and posts them to the sign-up endpoint on a background
 * thread. onCreate finds the views, prefills them from Intent extras and sets the click handlers.
 * The email button, the Facebook Graph callback and the Google result (through onActivityResult
 * and handleSignInResult) all end in getCustomerSignUp, which builds its request from the shared
 * fields email, firstName, lastName, country_code, customerSignUpMethod and the provider IDs, so
 * these must be set before that call. On success an email sign-up opens LoginActivity, while a
 * social sign-up goes through loginCustomer and loginCustomerProcess to store the session and open
 * MenuItemsActivity.
 */
package au.jallemex.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.customer.CustomerLoginResponse;
import au.jallemex.app.api.respone.customer.CustomerSignUpResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;
import au.jallemex.office.activity.OfficeUserActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rilixtech.widget.countrycodepicker.Country;
import com.rilixtech.widget.countrycodepicker.CountryCodePicker;

import dk.waxing.app.R;

import java.util.Arrays;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;


/**
 * Form values, provider IDs and progress state live in instance fields because the click handlers,
 * the provider callbacks and the worker threads all read and write the same values.
 */
public class CreateAccountActivity extends CustomerBaseActivity {

    public static String accessToken;
    int customerID;
    Toolbar toolbar;
    EditText etFirstName, etLastName, etEmail, etPassword;
    TextInputEditText etMobile;
    TextInputLayout tilFirstName, tilLastName, tilMobile, tilEmail, tilPassword;
    TextView btnSignUp, tvSignUpWithFB, tvHi, tvTopNote;
    ImageView ivBack;
    /**
     * SignUpLocation comes from the launching Intent; only the exact value "Booking" locks a
     * prefilled email and disables both social sign-up buttons.
     */
    String email, mobile, firstName, lastName, id, SignUpLocation;
    /**
     * Filled by the Facebook Graph callback and by handleSignInResult, and sent as facebook_uid or
     * google_uid depending on customerSignUpMethod.
     */
    private String facebookID, googleID;
    SignInButton btnSignUpWithGoogle;
    LoginButton btnSignUpWithFB;
    RelativeLayout rlSignUpViaFacebook;
    CallbackManager callbackManager;
    private final String TAG = "CreateAccountActivity";
    /**
     * Request code that onActivityResult uses to send the Google result to handleSignInResult;
     * every other request code goes to the Facebook callbackManager.
     */
    private final int RC_SIGN_IN = 100;
    private final int SIGN_UP_VIA_EMAIL = 1;
    private final int SIGN_UP_VIA_GOOGLE = 2;
    private final int SIGN_UP_VIA_FACEBOOK = 3;
    /**
     * Starts as email sign-up and is switched only on a provider success path; nothing in this
     * class switches it back. It decides which uid field is posted and whether success leads to
     * the login screen or straight to loginCustomer.
     */
    private int customerSignUpMethod = SIGN_UP_VIA_EMAIL;
    private GoogleSignInClient mGoogleApiClient;
    CountryCodePicker ccp_number;
    ProgressBar pb_SignUp;
    /**
     * True from showProgress until dismissProgress; onBackPressed reads it to keep the screen open
     * while a request is running.
     */
    boolean isSaving = false;
    ViewGroup ll_country_code;
    TextView tv_add_country_code_mobile1;
    /**
     * Dialing code as a digit string, or empty when the country code row is hidden; it stays null
     * until the picker, the mobile prefill or the toggle sets it, and it is passed with the mobile
     * text to CustomerUtils.saveMobileNumber.
     */
    private String country_code;


    /**
     * The steps run in order: views are found before anything touches them, and the Intent extras
     * are read before the prefill code that depends on them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_create_account);

        // Initialize all Variables
        {
            toolbar = findViewById(R.id.customer_activity_create_account_toolbar);
            ivBack = findViewById(R.id.customer_activity_create_account_tvBack);
            tvHi = findViewById(R.id.customer_activity_create_account_tvHi);
            tvTopNote = findViewById(R.id.customer_activity_create_account_tvTopNote);
            etFirstName = findViewById(R.id.customer_activity_create_account_etFirstName);
            etLastName = findViewById(R.id.customer_activity_create_account_etLastName);
            etMobile = findViewById(R.id.customer_activity_create_account_etMobile);
            etEmail = findViewById(R.id.customer_activity_create_account_etEmail);
            etPassword = findViewById(R.id.customer_activity_create_account_etPassword);
            tilFirstName = findViewById(R.id.customer_activity_create_account_tilFirstName);
            tilLastName = findViewById(R.id.customer_activity_create_account_tilLastName);
            tilMobile = findViewById(R.id.customer_activity_create_account_tilMobile);
            tilEmail = findViewById(R.id.customer_activity_create_account_tilEmail);
            tilPassword = findViewById(R.id.customer_activity_create_account_tilPassword);
            btnSignUp = findViewById(R.id.customer_activity_create_account_btnSignUp);
            btnSignUpWithFB = findViewById(R.id.customer_activity_create_account_btnSignUpWithFacebook);
            btnSignUpWithGoogle = findViewById(R.id.customer_activity_create_account_btnSignUpWithGoogle);
            tvSignUpWithFB = findViewById(R.id.customer_activity_create_account_tvSignUpWithFacebook);
            rlSignUpViaFacebook = findViewById(R.id.rl_sign_up_via_facebook);
            ccp_number = findViewById(R.id.ccp_number);
            pb_SignUp = findViewById(R.id.pb_SignUp);
            ll_country_code = findViewById(R.id.ll_country_code);
            tv_add_country_code_mobile1 = findViewById(R.id.tv_add_country_code_mobile1);
        }


        // Setup Actionbar/toolbar
        {
            setSupportActionBar(toolbar);
        }


        // DATA FETCHING FROM INTENT
        {
            // getStringExtra returns null for a missing extra and getIntExtra falls back to 0, so
            // the prefill steps below all null-check before use.
            if (getIntent() != null) {
                try {
                    email = getIntent().getStringExtra("email");
                    mobile = getIntent().getStringExtra("mobile");
                    firstName = getIntent().getStringExtra("firstName");
                    lastName = getIntent().getStringExtra("lastName");
                    id = getIntent().getStringExtra("id");
                    SignUpLocation = getIntent().getStringExtra("SignUpLocation");
                    customerID = getIntent().getIntExtra("customerID", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // initialize Facebook
        {
            callbackManager = CallbackManager.Factory.create();
        }


        // initialize Google
        {
            // Asks Google for profile, account id, email and an ID token for the server client id
            // from resources; handleSignInResult reads the id, email and names from the returned
            // account.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestProfile()
                    .requestId()
                    .requestEmail()
                    .requestIdToken(getString((R.string.backend_server_oauth_client_id)))
                    .build();
            mGoogleApiClient = GoogleSignIn.getClient(this, gso);
        }


        // initialize CountryCodePicker

        ccp_number.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected(Country selectedCountry) {
                country_code = ccp_number.getSelectedCountryCodeAsInt() + "";
            }
        });

        // Set Text values txtview& edittxt
        if (firstName != null && firstName.length() > 0) {
            etFirstName.setText(firstName);
            // The greeting is built from MainApplication.sLastActivity's resources; with firstName
            // "Sam" it reads as the hi text, a space, then "Sam,".
            String strHi = MainApplication.sLastActivity.getString(R.string.create_account_hi) + " " + firstName + ",";
            tvHi.setText(strHi);
        }
        if (lastName != null) {
            etLastName.setText(lastName);
        }

        // Fix mobile1 number with country code and without country code
        if (mobile != null) {
            // A two-part result is read as code plus local number: the local part fills the field,
            // and the code, with trimPlus applied, selects the picker country and shows the code
            // row.
            String[] arMobile = CustomerUtils.fixViewMobilePhoneNumber(mobile);
            // Check if array contains only one value meaning it does not contain a country code
            if (arMobile.length > 1) {
                etMobile.setText(arMobile[1]);
                ccp_number.setCountryForPhoneCode(CustomerUtils.trimPlus(arMobile[0]));
                country_code = ccp_number.getSelectedCountryCodeAsInt() + "";
                ll_country_code.setVisibility(View.VISIBLE);
                tv_add_country_code_mobile1.setText(getText(R.string.hide_country_code));
            } else {
                // A single part means no code was found, so the whole value goes in the field and
                // country_code is emptied so that the number is saved as typed.
                etMobile.setText(arMobile[0]);
                country_code = "";
                ll_country_code.setVisibility(View.GONE);
                tv_add_country_code_mobile1.setText(getText(R.string.add_country_code));
            }
        }

        if (email != null) {
            etEmail.setText(email);
        }

        // Disable prefilled data
        if (SignUpLocation != null && !SignUpLocation.isEmpty() && SignUpLocation.equals("Booking")) {
            if (email != null && !email.equals("")) {
                etEmail.setEnabled(false);
            }
            btnSignUpWithGoogle.setEnabled(false);
            btnSignUpWithFB.setEnabled(false);
            rlSignUpViaFacebook.setEnabled(false);
        }

        // Setup Text beside Custom Images
        {
            // Replaces the default label of Google's SignInButton with the app's own sign-up text.
            setGooglePlusButtonText(btnSignUpWithGoogle, getString(R.string.sign_up_with_google));
        }


        // OnClick Back
        {
            ivBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

        }


        // OnClick SignUp
        {
            btnSignUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button is disabled at the start of the click, and
                    // CustomerUtils.enableClick is called at the end whether or not validation
                    // passed.
                    btnSignUp.setEnabled(false);
                    // getCustomerSignUp reads email and names from these fields rather than from
                    // the views, so they are copied here. Password and mobile are read from the
                    // views directly.
                    email = etEmail.getText().toString();
                    firstName = etFirstName.getText().toString();
                    lastName = etLastName.getText().toString();

                    if (validateForm()) {
                        CustomerUtils.hideMyKeyboard(v);
                        // Validate Internet Connection
                        if (MainApplication.isConnected) {
                            getCustomerSignUp();
                        } else {
                            // No Internet Connection
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    }
                    CustomerUtils.enableClick(btnSignUp);
                }

            });
        }


        // OnClick Sign Up With google

        {
            btnSignUpWithGoogle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Validate Internet Connection
                    if (MainApplication.isConnected) {
                        if (mGoogleApiClient != null) {
                            // Signing out of the cached Google account first makes the account
                            // chooser appear again instead of silently reusing the last account.
                            mGoogleApiClient.signOut();
                        }
                        // Disable Google Sign IN button
                        btnSignUpWithGoogle.setEnabled(false);
                        Intent signInIntent = mGoogleApiClient.getSignInIntent();
                        // The chosen account comes back through onActivityResult with RC_SIGN_IN.
                        startActivityForResult(signInIntent, RC_SIGN_IN);
                        CustomerUtils.enableClick(btnSignUpWithGoogle);
                    } else {
                        // No internet Connection
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
        }


        // OnClick SignUp With Facebook
        {
            // The email and public_profile permissions are needed for the id, name and email
            // fields requested from the Graph API below.
            btnSignUpWithFB.setPermissions(Arrays.asList("email", "public_profile"));
            btnSignUpWithFB.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    // After Facebook login, a Graph "me" request is made with the new token. Its
                    // callback fills the shared fields and starts sign-up asynchronously.
                    GraphRequest request = GraphRequest.newMeRequest(
                            loginResult.getAccessToken(),
                            new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(
                                        JSONObject object,
                                        GraphResponse response) {
                                    try {
                                        // org.json getString throws JSONException when a key is
                                        // absent, for example an account with no email, which
                                        // skips the sign-up call below.
                                        facebookID = object.getString("id");
                                        // Set before the optional fields are read, so the method
                                        // is already Facebook even when a later getString throws.
                                        // The local variables shadow the fields, hence the
                                        // CreateAccountActivity.this qualifier.
                                        customerSignUpMethod = SIGN_UP_VIA_FACEBOOK;
                                        // AutoFill form items from JSON Object i.e email, firstname, lastname
                                        String email = object.getString("email");
                                        if (email != null && email.length() > 0) {
                                            CreateAccountActivity.this.email = object.getString("email");
                                        }
                                        String firstName = object.getString("first_name");
                                        if (firstName != null && firstName.length() > 0) {
                                            CreateAccountActivity.this.firstName = object.getString("first_name");
                                        }
                                        String lastName = object.getString("last_name");
                                        if (lastName != null && lastName.length() > 0) {
                                            CreateAccountActivity.this.lastName = object.getString("last_name");
                                        }

                                        // Validate Internet Connection
                                        if (MainApplication.isConnected) {
                                            // validateForm is not run on this path, so the
                                            // password and mobile sent are whatever the form views
                                            // hold at this point.
                                            getCustomerSignUp();
                                        } else {
                                            // No Internet Connection
                                            MsgWrapper.MsgNoInternetConnection();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    Bundle parameters = new Bundle();
                    // Limits the Graph response to the four fields the callback reads.
                    parameters.putString("fields", "id,first_name,last_name,email");
                    request.setParameters(parameters);
                    request.executeAsync();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(FacebookException error) {
                    // On error the overlay is enabled again so the user can retry.
                    Log.i(TAG, "FacebookError" + error);
                    // Enable Facebook button
                    rlSignUpViaFacebook.setEnabled(true);

                    // An AccessTokenTracker starts tracking when constructed; this one logs out of
                    // Facebook whenever the current token becomes null.
                    AccessTokenTracker accessTokenTracker = new AccessTokenTracker() {
                        @Override
                        protected void onCurrentAccessTokenChanged(
                                AccessToken oldAccessToken,
                                AccessToken currentAccessToken) {
                            if (currentAccessToken == null) {
                                LoginManager.getInstance().logOut();
                            }
                        }
                    };

                }
            });

            // The custom overlay forwards its click to the SDK LoginButton with performClick, so
            // the registered callback above handles the result.
            rlSignUpViaFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disable Facebook button
                    rlSignUpViaFacebook.setEnabled(false);
                    btnSignUpWithFB.performClick();
                    CustomerUtils.enableClick(rlSignUpViaFacebook);
                }
            });
        }


        tv_add_country_code_mobile1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideOrShowCountryCode();
            }
        });
    }


    /**
     * The label text doubles as the toggle state: if it currently equals the hide text (ignoring
     * case), the row is hidden and the label flips to add, otherwise the row is shown.
     */
    private void hideOrShowCountryCode() {
        if (tv_add_country_code_mobile1.getText().toString().equalsIgnoreCase(getString(R.string.hide_country_code))) {
            ll_country_code.setVisibility(View.GONE);
            tv_add_country_code_mobile1.setText(getText(R.string.add_country_code));
            // Clearing the code makes saveMobileNumber receive an empty code, so the number is
            // sent without one.
            country_code = "";
        } else {
            ll_country_code.setVisibility(View.VISIBLE);
            tv_add_country_code_mobile1.setText(getText(R.string.hide_country_code));
            // Links the mobile field to the picker and selects the app's default
            // Constants.COUNTRY_CODE, then reads the selected code back into country_code.
            ccp_number.registerPhoneNumberTextView(etMobile);
            ccp_number.setCountryForPhoneCode(CustomerUtils.trimPlus(Constants.COUNTRY_CODE));
            country_code = ccp_number.getSelectedCountryCodeAsInt() + "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Google results go to handleSignInResult; every other result goes to the Facebook
        // callbackManager, which the LoginButton depends on for its callback.
        super.onActivityResult(requestCode, resultCode, data);
        // Validate Activity Result for google
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);

        } else {
            // Validate Activity Result for facebook
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Reads the Google account from the finished task and, on success, fills googleID and any
     * non-empty email and names before starting sign-up. If acct is null, sign-up still runs with
     * the field values already held.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            if (completedTask.isSuccessful()) {
                GoogleSignInAccount acct = completedTask.getResult();
                // Set before the account is read, so the Google uid branch is taken even when acct
                // is null.
                customerSignUpMethod = SIGN_UP_VIA_GOOGLE;

                // AutoFill form items from the Google account i.e email, firstname, lastname, uid
                if (acct != null) {
                    googleID = acct.getId();
                    if (acct.getEmail() != null && !acct.getEmail().isEmpty()) {
                        email = acct.getEmail();
                    }
                    if (acct.getGivenName() != null && !acct.getGivenName().isEmpty()) {
                        firstName = acct.getGivenName();
                    }
                    if (acct.getFamilyName() != null && !acct.getFamilyName().isEmpty()) {
                        lastName = acct.getFamilyName();
                    }

                }

                // Validate Internet Connection
                if (MainApplication.isConnected) {
                    getCustomerSignUp();
                } else {
                    // No Internet Connection
                    MsgWrapper.MsgNoInternetConnection();
                }
            } else {
                // A failed task signs out of Google and shows the Google login error dialog. Any
                // exception thrown here is recorded to Crashlytics.
                Log.i("Signed out", "Signed out");
                mGoogleApiClient.signOut();
                MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.login_error), getString(R.string.login_via_google_error_body));
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    // CustomButton text method
    protected void setGooglePlusButtonText(SignInButton signInButton, String buttonText) {
        // Find the TextView that is inside of the SignInButton and set its text
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            // Only the first TextView child gets the new text; if the button has none, its label
            // is left unchanged.
            View v = signInButton.getChildAt(i);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(buttonText);
                return;
            }
        }
    }


    /**
     * Every field is checked without stopping early, so all errors show at once. A valid field has
     * its error cleared, and the result is false if any check failed.
     */
    private boolean validateForm() {
        boolean valid = true;

        if (etFirstName.getText().length() <= 0) {
            tilFirstName.setError(getString(R.string.required));
            valid = false;
        } else {
            tilFirstName.setErrorEnabled(false);
        }

        if (etLastName.getText().length() <= 0) {
            tilLastName.setError(getString(R.string.required));
            valid = false;
        } else {
            tilLastName.setErrorEnabled(false);
        }

        if (etMobile.getText().length() == 0) {
            tilMobile.setError(getString(R.string.required));
            valid = false;
        } else {
            tilMobile.setErrorEnabled(false);
        }

        // An empty email gets the required error; otherwise CustomerUtils.isValidEmail decides
        // between clearing the error and showing the format error.
        if (etEmail.getText().length() == 0) {
            tilEmail.setError(getString(R.string.required));
            valid = false;
        } else {
            if (CustomerUtils.isValidEmail(etEmail.getText().toString())) {
                tilEmail.setErrorEnabled(false);
            } else {
                tilEmail.setError(getString(R.string.customerContactFragment_email_valid_error));
                valid = false;
            }
        }

        if (etPassword.getText().length() == 0) {
            tilPassword.setError(getString(R.string.required));
            valid = false;
        } else {
            // Passwords need at least five characters: "abcd" fails and "abcde" passes.
            if (etPassword.getText().length() < 5) {
                tilPassword.setError(getString(R.string.at_least_5_characters));
                valid = false;
            } else {
                tilPassword.setErrorEnabled(false);
            }
        }

        return valid;
    }


    /**
     * Builds the sign-up form and posts it on a new thread so the network call stays off the main
     * thread. Button and progress changes are sent to the UI thread through the helper methods.
     */
    public void getCustomerSignUp() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    changeSubmitButtonState(false);
                    showProgress();
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("first_name", firstName);
                    formBuilder.add("last_name", lastName);
                    formBuilder.add("password", etPassword.getText().toString());
                    formBuilder.add("email", email);
                    // The stored mobile is built from country_code and the typed number, so hiding
                    // the code row changes what is sent.
                    formBuilder.add("mobile1", CustomerUtils.saveMobileNumber(country_code, etMobile.getText().toString()));

                    // For email sign-up neither uid field is added.
                    switch (customerSignUpMethod) {
                        case SIGN_UP_VIA_GOOGLE:
                            formBuilder.add("google_uid", googleID);
                            break;
                        case SIGN_UP_VIA_FACEBOOK:
                            formBuilder.add("facebook_uid", facebookID);
                            break;
                    }
                    // A blocking call on this worker thread; the switch below handles its result.
                    CustomerSignUpResponse customerSignUpResponse = RequestWrapper.signUpCustomer(formBuilder);
                    // A null response or null type skips the switch and only reaches the
                    // dismissProgress and button re-enable calls after it.
                    if (customerSignUpResponse != null && customerSignUpResponse.getType() != null) {
                        switch (customerSignUpResponse.getType()) {
                            case error:
                                dismissProgress();
                                // If the server returned contact number errors, the mobile field
                                // shows the server's mobile1 message, or invalid_number if there
                                // is none. Any other error clears the mobile error and shows msg
                                // in a dialog.
                                if (customerSignUpResponse.getContact_numbers() != null) {
                                    if (MainApplication.sLastActivity != null)
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            tilMobile.setErrorEnabled(true);
                                            if (customerSignUpResponse.getContact_numbers() != null && customerSignUpResponse.getContact_numbers().getMobile1() != null) {
                                                tilMobile.setError(customerSignUpResponse.getContact_numbers().getMobile1());
                                            } else tilMobile.setError(getString(R.string.invalid_number));
                                        }
                                    });
                                } else {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            tilMobile.setErrorEnabled(false);
                                            tilMobile.setError(" ");
                                        }
                                    });

                                    // Concatenating with "" turns a null msg into the text "null"
                                    // rather than failing.
                                    String errorText = "" + customerSignUpResponse.getMsg();
                                    MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.Error), errorText);
                                }

                                break;

                            case success:
                                // Email sign-ups go to LoginActivity with the server message and
                                // the typed email. Provider sign-ups log in at once through
                                // loginCustomer.
                                if (customerSignUpMethod == SIGN_UP_VIA_EMAIL) {
                                    // Move to Login Screen
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {
                                                dismissProgress();
                                                Intent intent = new Intent(CreateAccountActivity.this, LoginActivity.class);
                                                // Above API 23 the flags clear the whole task stack
                                                if (Build.VERSION.SDK_INT > 23) {
                                                    // Above API 23 the new task flags clear the back
                                                    // stack; at API 23 and below, finishAffinity closes
                                                    // the activities of this task after the start.
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                                }
                                                intent.putExtra("isLoggingUsingCreateAccount", true);
                                                intent.putExtra("createAccountMsg", customerSignUpResponse.getMsg());
                                                intent.putExtra("createdEmail", etEmail.getText().toString());
                                                startActivity(intent);
                                                if (Build.VERSION.SDK_INT <= 23) {
                                                    finishAffinity();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                } else {
                                    // Login
                                    loginCustomer();
                                }
                                break;
                        }
                    }
                    // Runs after every handled outcome, success included, so the sign-up button is
                    // visible and enabled again.
                    dismissProgress();
                    changeSubmitButtonState(true);
                } catch (Exception e) {
                    // Any exception on the worker thread is recorded to Crashlytics, and the
                    // button and progress state are restored.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    CreateAccountActivity.this.changeSubmitButtonState(true);
                    CreateAccountActivity.this.dismissProgress();


                }
            }


        });
        t.start();
    }


    /**
     * Logs in right after a social sign-up, using only the provider uid that matches
     * customerSignUpMethod. It runs on a new thread and resets the current booking first.
     */
    public void loginCustomer() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                CustomerUtils.resetBooking();
                changeSubmitButtonState(false);
                showProgress();
                if (MainApplication.isConnected) {
                    try {
                        // Creating Form Body
                        FormBody.Builder formBuilder = new FormBody.Builder();
                        switch (customerSignUpMethod) {
                            case SIGN_UP_VIA_GOOGLE:
                                formBuilder.add("google_uid", googleID);
                                break;
                            case SIGN_UP_VIA_FACEBOOK:
                                formBuilder.add("facebook_uid", facebookID);
                                break;
                        }
                        // The raw JSON from the login request is passed on for parsing and session
                        // setup.
                        String jsonString = RequestWrapper.loginCustomer(formBuilder);
                        loginCustomerProcess(jsonString);


                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                        CreateAccountActivity.this.dismissProgress();
                        CreateAccountActivity.this.changeSubmitButtonState(true);
                    }
                } else {
                    // No Connection
                    CreateAccountActivity.this.dismissProgress();
                    CreateAccountActivity.this.changeSubmitButtonState(true);
                    MsgWrapper.MsgNoInternetConnection();
                }

            }

        });
        t.start();

    }


    /**
     * Stores a logged-in customer's session: the access token, the customer settings and the login
     * flag. It then marks the booking as not a guest's, refreshes the company name and registers
     * for calls. getResultObject must be non-null.
     */
    public static void setPreferenceData(Activity activity, CustomerLoginResponse customerLoginResponse) {
        CustomerUtils.accessToken = customerLoginResponse.getResultObject().getAccess_token();
        CustomerSharedPreferenceConstant.setSharedPreferenceCustomerSetting(activity, customerLoginResponse.getResultObject());
        CustomerSharedPreferenceConstant.setSharedPreferenceCustomerLogin(activity, true, false);
        CustomerUtils.newBooking.setIs_guest_user(false);
        Constants.setCompanyName();
        MainApplication.retrieveTwilioAccessTokenAndRegisterForReceivingCalls();
    }

    /**
     * Clears any booking, office user and customer session and unregisters the device from calls
     * before parsing, so that only the new login remains. It runs on loginCustomer's worker
     * thread.
     */
    private void loginCustomerProcess(String jsonString) {
        try {
            CustomerUtils.resetBooking();
            Utils.logOutUserWithoutRestart();
            CustomerUtils.customerLogoutWithoutRestart();
            OfficeUserActivity.unregisterDeviceFromReceivingCalls();
            final CustomerLoginResponse customerLoginResponse = MainApplication.gson.fromJson(jsonString, CustomerLoginResponse.class);
            if (customerLoginResponse != null) {
                // An authorized response stores the session and opens MenuItemsActivity with the
                // same API-level task handling as email sign-up; otherwise the server message is
                // shown in a Snackbar and the form is restored.
                if (customerLoginResponse.getAuthrezed()) {
                    setPreferenceData(CreateAccountActivity.this, customerLoginResponse);
                    Intent i = new Intent(CreateAccountActivity.this, MenuItemsActivity.class);
                    i.putExtra("isLoggingUsingCreateAccount", true);
                    if (Build.VERSION.SDK_INT > 23) {
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    }

                    startActivity(i);
                    if (Build.VERSION.SDK_INT <= 23) {
                        finishAffinity();
                    }

                } else {
                    // Show Error According to response
                    if (customerLoginResponse.getMsg() != null) {
                        Snackbar.make(ivBack, customerLoginResponse.getMsg(), Snackbar.LENGTH_LONG).show();

                    }
                    dismissProgress();
                    changeSubmitButtonState(true);
                }
            } else {
                // Gson returns null for an empty or null JSON string, which is treated as a server
                // error shown on the password field.
                setServerError();
                dismissProgress();
                changeSubmitButtonState(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            dismissProgress();
            changeSubmitButtonState(true);
        }
    }


    private void showProgress() {
        // isSaving is set even when sLastActivity is null and the view change is skipped.
        isSaving = true;
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        pb_SignUp.setVisibility(View.VISIBLE);
                        btnSignUp.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

    }

    private void dismissProgress() {
        isSaving = false;
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        pb_SignUp.setVisibility(View.GONE);
                        btnSignUp.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Callable from any thread, because the enable state is always applied on this activity's UI
     * thread.
     */
    private void changeSubmitButtonState(final boolean isEnable) {
        try {
            runOnUiThread(new Runnable() {
                public void run() {
                    btnSignUp.setEnabled(isEnable);
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // While a request runs, back only shows a please-wait Snackbar. Otherwise
        // AllServicesActivity's dialog flag is reset before this screen finishes.
        if (isSaving)
            Snackbar.make(ivBack, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        else {
            AllServicesActivity.isShownReturningOrNewCustomerDialog = false;
            finish();
        }
    }

    /**
     * Shows the try-again-later text under the password field and turns on error display for the
     * email field. Callers reach it from the worker thread, so it posts to the UI thread.
     */
    public void setServerError() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    tilEmail.setErrorEnabled(true);
                    tilPassword.setErrorEnabled(true);
                    tilPassword.setError(getString(R.string.try_again_later));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows msg in a long Snackbar anchored to the password field, posted to the UI thread;
     * exceptions are recorded to Crashlytics.
     */
    public void setError(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    Snackbar.make(tilPassword, msg, Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }
}
