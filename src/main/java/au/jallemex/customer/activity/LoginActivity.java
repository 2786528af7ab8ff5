/*
 * Signs a user in from the customer login screen by email and password, Google, Facebook or a
 * booking number, then sends them to the customer, fieldworker or office screens. onCreate reads
 * intent extras and remembered credentials, wires the buttons, and may start a login at once when
 * a switch flag arrives in the intent. Email logins go through doLogin, which either restores a
 * locally stored User or asks the server; the server paths branch on the returned role to
 * loginFieldworkerProcess, loginOfficeUser or loginCustomerProcess. Social logins fill the
 * identity fields and mLoginMethod, then call loginCustomer, which can fall back to customerSignUp
 * and retry. Network work runs on plain threads, and UI changes go through runOnUiThread, a
 * main-looper Handler or MsgWrapper helpers.
 */
package au.jallemex.customer.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;

import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BookingDetailesActivityNew;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.HelloActivity;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.customer.CustomerLoginResponse;
import au.jallemex.app.api.respone.customer.CustomerSignUpResponse;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BusinessAddress;
import au.jallemex.app.db.table.User;
import au.jallemex.app.dialog.DialogSelectCompany;
import au.jallemex.app.dialog.MultipleRolesInSameCompanyDialog;
import au.jallemex.app.interfaces.OnSelectAccount;
import au.jallemex.app.interfaces.OnSelectedCompany;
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
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.TimeZone;

import okhttp3.FormBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the two chooser interfaces so that selectAccount, selectAccountForResetPassword and
 * onSelectedCompany can take a chosen role or company and carry on the same routing used by the
 * direct login paths. Much of the class state is plain fields written by one callback and read by
 * another, so the order in which the flows run matters.
 */
public class LoginActivity extends CustomerBaseActivity implements OnSelectAccount, OnSelectedCompany {
    public static final int REQUEST_CODE_LOGINACTIVITY = 2002;
    EditText ed_email;
    EditText ed_password;

    TextView
            btn_login_with_booking_number;
    TextView btn_login;
    TextView btn_signUp;

    ViewGroup ll_login_normal_account;

    TextView tv_message_for_user;

    TextInputLayout tin_username;
    TextInputLayout tin_password;

    /**
     * Device identifier read from Settings.Secure.ANDROID_ID in onCreate and again before each
     * brand login; it is sent to the server login calls as the device id.
     */
    String udId;
    ProgressBar pb_login;

    String existing_account_type;
    private String msg_from_existing_account;

    /**
     * When true, the screen is confirming an existing account during a booking. The login button
     * then goes straight to loginCustomer, the layout is trimmed, the estimate id is sent with the
     * login, and a successful login finishes back to the booking instead of opening the home
     * screen.
     */
    boolean from_make_booking_using_existing_account = false;
    private boolean isFromSignUp;
    /**
     * Passed on to MenuItemsActivity only when createdEmail matches the email field at the moment
     * of login, so a user who edits the email does not carry the flag forward.
     */
    boolean isLoggingUsingCreateAccount = false;

    String createAccountMsg;
    String createdEmail;
    TextView tv_forget_password;
    AppCompatCheckBox cbRememberMe;
    TextView tv_back;
    private final int RC_SIGN_IN = 100;
    private SharedPreferences preferences;
    private GoogleSignInClient mGoogleApiClient;
    /**
     * Picks which identity loginCustomer sends (1 email and password, 2 Google id, 3 Facebook id)
     * and how loginCustomerProcess handles a refused login. It starts as email and is changed by
     * the Google and Facebook callbacks and by selectAccount.
     */
    private int mLoginMethod = 1;//normal
    private final int LOGIN_VIA_EMAIL = 1;
    private final int LOGIN_VIA_GOOGLE = 2;
    private final int LOGIN_VIA_FACEBOOK = 3;
    /**
     * Mirrors the "never ask again" checkbox of the time-zone dialog, so the Yes and No handlers
     * can store the choice.
     */
    private boolean isNeverAskMeChecked;
    /**
     * Profile fields filled by the Google and Facebook callbacks; customerSignUp reads them to
     * create an account when a social login finds no linked customer.
     */
    private String mFirstName;
    private String mLastName;
    private String mEmail;
    private String googleID;
    private String facebookID;
    CallbackManager callbackManager;
    private AccessTokenTracker accessTokenTracker;
    LoginButton btnLoginWithFB;
    RelativeLayout rlLoginViaFacebook;
    SignInButton btn_login_with_google;
    /**
     * Set by the time-zone dialog to true only when the server accepted the device zone;
     * openDownloadDataActivity reads it to decide whether to schedule an app restart.
     */
    private boolean isSuccess = false;
    /**
     * Flags from the launching intent; at the end of onCreate they select one automatic login
     * path, checked in the order switchAccount, switchToOffice, switchFromCustomerToContractor,
     * switchToCustomer.
     */
    private boolean switchAccount = false, switchToOffice = false, switchFromCustomerToContractor = false, switchToCustomer = false;
    /**
     * Kept in a field so hideCreateAccountDialog can close it from the customer login path after
     * the user confirms a different social account.
     */
    Dialog createNewAccountDialog;
    TextView tv_or;
    ViewGroup ll_not_member;
    /**
     * Read from the intent and 0 when absent; in doLogin a non-zero value opens that booking's
     * details instead of the dashboard.
     */
    int bookingID;

    /**
     * Binds the views, reads all intent extras, decides which credentials to prefill, sets up the
     * Google and Facebook clients and the click listeners, and finally starts an automatic login
     * when a switch flag asks for one. The dashboard redirect near the top does not return, so the
     * rest of the method still runs after finish().
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer_login);
        ed_email = findViewById(R.id.ed_email);
        ed_password = findViewById(R.id.ed_password);
        tv_forget_password = findViewById(R.id.tv_forget_password);
        cbRememberMe = findViewById(R.id.remember_me);
        btn_login = findViewById(R.id.btn_login);
        pb_login = findViewById(R.id.pb_login);
        btn_login_with_booking_number = findViewById(R.id.btn_login_with_booking_number);
        btnLoginWithFB = findViewById(R.id.btn_login_with_facebook);
        rlLoginViaFacebook = findViewById(R.id.rl_login_via_facebook);
        btn_login_with_google = findViewById(R.id.btn_login_with_google);
        tin_username = findViewById(R.id.tin_username);
        tin_password = findViewById(R.id.tin_password);
        tv_back = findViewById(R.id.tv_back);
        btn_signUp = findViewById(R.id.btn_signUp);
        ll_not_member = findViewById(R.id.ll_not_member);
        tv_or = findViewById(R.id.tv_or);
        ll_login_normal_account = findViewById(R.id.ll_login_normal_account);
        tv_message_for_user = findViewById(R.id.tv_message_for_user);
        // Remembered username and password live in this private file; saveUserInPreference writes
        // or clears it according to the Remember me box.
        this.preferences = getSharedPreferences("universal_login_data", Context.MODE_PRIVATE);
        udId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Every extra falls back to false, null or 0 when missing, so a plain launch behaves as an
        // ordinary login screen.
        if (getIntent()!= null){
            from_make_booking_using_existing_account = getIntent().getBooleanExtra("from_make_booking_using_existing_account", false);
            existing_account_type = getIntent().getStringExtra("existing_account_type");
            msg_from_existing_account = getIntent().getStringExtra("msg_from_existing_account");
            isFromSignUp = getIntent().getBooleanExtra("isFromSignUp", false);
            isLoggingUsingCreateAccount = getIntent().getBooleanExtra("isLoggingUsingCreateAccount", false);
            createAccountMsg = getIntent().getStringExtra("createAccountMsg");
            createdEmail  = getIntent().getStringExtra("createdEmail");
            bookingID = getIntent().getIntExtra("bookingID", 0);
            switchAccount = getIntent().getBooleanExtra("switchAccount", false);
            switchToOffice = getIntent().getBooleanExtra("switchToOffice", false);
            switchFromCustomerToContractor = getIntent().getBooleanExtra("switchFromCustomerToContractor", false);
            switchToCustomer = getIntent().getBooleanExtra("switchToCustomer", false);

        }
        // A stored login user whose id is not -1 is sent straight to the dashboard. Any failure in
        // that lookup is reported to Crashlytics and the login screen stays.
        try {
            if (MainApplication.getLoginUserForSplashScreen()!=null && MainApplication.getLoginUserForSplashScreen().getUser_id()!=-1){
                Intent intent = new Intent(this, ContractorDashBoardNew.class);
                intent.putExtra("notFirstVisit", false);
                startActivity(intent);
                finish();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        String userName;
        String password;

        // The switching flows carry the credentials in the intent as "email" and "password"; every
        // other launch uses the remembered pair, which defaults to empty strings.
        if ((switchFromCustomerToContractor || switchToCustomer) && getIntent() != null) {
            userName = getIntent().getStringExtra("email");
            password = getIntent().getStringExtra("password");
        }else {
            userName = preferences.getString("username", "");
            password = preferences.getString("password", "");
        }
        // Prefills both fields and ticks Remember me only when the username and password are both
        // non-blank, so a saved pair always appears with the box ticked and a later login keeps it
        // saved.
        if (userName != null && !userName.trim().equalsIgnoreCase("") && !password.trim().equalsIgnoreCase("")) {
            ed_email.setText(userName);
            ed_password.setText(password);
            cbRememberMe.setChecked(true);
        }
        // A message handed over from account creation is shown once as a long Snackbar.
        if (createAccountMsg!=null && !createAccountMsg.equalsIgnoreCase("")){
            Snackbar.make(cbRememberMe, createAccountMsg, Snackbar.LENGTH_LONG).show();
        }
        // The callback manager has to exist before the Facebook button registers its callback
        // below; onActivityResult forwards every non-Google result to it.
        callbackManager = CallbackManager.Factory.create();

        // Google sign-in asks for profile, id and email plus an ID token for the backend OAuth
        // client id from resources; handleGoogleSignInResult later reads the id, names and email
        // from the account.
        mGoogleApiClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestProfile()
                .requestId()
                .requestEmail()
                .requestIdToken(getString(R.string.backend_server_oauth_client_id)).build());

        setGooglePlusButtonText(btn_login_with_google, getString(R.string.log_in_with_google));

        // Leaving through the back label also clears the AllServicesActivity dialog flag, the same
        // as onBackPressed.
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                AllServicesActivity.isShownReturningOrNewCustomerDialog = false;
            }
        });

        // Normal logins go through doLogin and its local or server lookup. Booking confirmation
        // skips that and logs in as a customer directly.
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!from_make_booking_using_existing_account) {
                    doLogin();
                } else {
                    loginCustomer();
                }

            }
        });

        btn_login_with_booking_number.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled to stop a second launch while the next screen opens;
                // onResume enables it again.
                btn_login_with_booking_number.setEnabled(false);
                Intent intent = new Intent(LoginActivity.this, LoginWithBookingNumber.class);
                intent.putExtra("from_login", true);
                startActivity(intent);
            }
        });

        tv_forget_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePasswordDialog(LoginActivity.this , ed_email.getText().toString(), view);
            }
        });

        btn_login_with_google.setEnabled(true);
        btn_login_with_google.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Signing out first makes the Google account picker appear on every tap rather
                // than reusing the last account. The button stays disabled until onActivityResult
                // enables it again.
                CustomerUtils.hideMyKeyboard(btn_login);
                if (MainApplication.isConnected) {
                    if (mGoogleApiClient != null) {
                        mGoogleApiClient.signOut();
                    }
                    btn_login_with_google.setEnabled(false);
                    Intent signInIntent = mGoogleApiClient.getSignInIntent();
                    startActivityForResult(signInIntent, RC_SIGN_IN);
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }


            }
        });
        // Email and public_profile are requested so that the Graph call below can read the email
        // and names.
        btnLoginWithFB.setPermissions(Arrays.asList("email", "public_profile"));
        btnLoginWithFB.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GraphRequest request;
                // After a successful Facebook login, a Graph "me" request fetches id, names and
                // email. Its callback then continues with the same customer login used for Google.
                request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // The email is read in its own try block, so an account without an
                            // email still gets its names and id read below; mEmail then keeps
                            // whatever it held before.
                            mEmail = object.getString("email");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            mFirstName = object.getString("first_name");
                            mLastName = object.getString("last_name");
                            facebookID = object.getString("id");
                            mLoginMethod = LOGIN_VIA_FACEBOOK;
                            // In the booking confirmation flow, a Facebook email that differs,
                            // ignoring case, from the email passed in the intent triggers a
                            // confirmation dialog instead of logging in. A null mEmail skips the
                            // check and logs in directly.
                            String old_email = getIntent().getStringExtra("email");
                            if (from_make_booking_using_existing_account &&  mEmail != null && !mEmail.equalsIgnoreCase(old_email)){
                                showCreateNewAccountDialog();
                            }else{
                                loginCustomer();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                });

                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,first_name,last_name,email");
                request.setParameters(parameters);
                request.executeAsync();
                // The row is enabled again as soon as the Graph request is queued, before its
                // callback has run.
                rlLoginViaFacebook.setEnabled(true);
            }

            @Override
            public void onCancel() {
                rlLoginViaFacebook.setEnabled(true);
                if (accessTokenTracker != null) {
                    accessTokenTracker.stopTracking();
                }
                accessTokenTracker = new AccessTokenTracker() {
                    @Override
                    protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                        if (currentAccessToken == null) {
                            LoginManager.getInstance().logOut();
                        }
                    }
                };
            }

            @Override
            public void onError(FacebookException error) {
                rlLoginViaFacebook.setEnabled(true);
                MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.login_error), getString(R.string.login_via_facebook_error_body));
            }
        });
        // The visible row forwards the tap to the SDK LoginButton through performClick, so the
        // callback registered above handles the result. The row stays disabled until a callback,
        // the offline branch or onResume enables it.
        rlLoginViaFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rlLoginViaFacebook.setEnabled(false);
                CustomerUtils.hideMyKeyboard(btn_login);
                if (MainApplication.isConnected) {
                    btnLoginWithFB.performClick();
                } else {
                    rlLoginViaFacebook.setEnabled(true);
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        // Sign-up opens CreateAccountActivity using MainApplication.sLastActivity as the context;
        // the button is disabled and handed to CustomerUtils.enableClick.
        btn_signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    btn_signUp.setEnabled(false);
                    Intent intent = new Intent(MainApplication.sLastActivity, CreateAccountActivity.class);
                    startActivity(intent);
                    CustomerUtils.enableClick(btn_signUp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Sets the first enabled state of the login button from the trimmed fields, the same check
        // onResume repeats. GenericTextWatcher then tests untrimmed length, so after an edit a
        // field holding only spaces counts as filled.
        if (ed_email.getText().toString().trim().isEmpty() || ed_email.getText().toString().trim().equals("") || ed_password.getText().toString().trim().isEmpty() || ed_password.getText().toString().trim().equals("")) {
            btn_login.setEnabled(false);
        } else {
            btn_login.setEnabled(true);
        }
        ed_email.addTextChangedListener(new GenericTextWatcher(ed_email));
        ed_password.addTextChangedListener(new GenericTextWatcher(ed_password));
       // Automatic login for switch requests. The package-name check picks between the
       // multi-company check on a worker thread and selectAccount with a fixed role for other
       // packages. Both read the credentials that were prefilled above.
       if (switchAccount) {
            if (getPackageName().trim().equals("au.octopuspro.app")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loginWithCheckCompany(ed_email.getText().toString().trim(), ed_password.getText().toString(), udId);
                    }
                }).start();
            } else {
                selectAccount("Fieldworker");
            }
        } else if (switchToOffice) {
            if (getPackageName().trim().equals("au.octopuspro.app")) {
                // Forces the connection flag to true before the office switch, so
                // loginWithCheckCompany skips its offline branch.
                MainApplication.isConnected = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        loginWithCheckCompany(ed_email.getText().toString().trim(), ed_password.getText().toString(), udId);
                    }
                }).start();
            } else {
                selectAccount("Office_user");
            }
        } else if (switchFromCustomerToContractor) {
           // The customer-to-fieldworker switch runs only when the package check fails, and logs
           // in with the intent credentials under the Fieldworker role while showing the login
           // spinner.
           if (!getPackageName().trim().equals("au.octopuspro.app")){
               new Thread(new Runnable() {
                   @Override
                   public void run() {
                       MsgWrapper.showRingProgress(pb_login, btn_login, LoginActivity.this);
                       loginBrandAppWithUserRole(userName, password, true, "Fieldworker");
                       MsgWrapper.dismissRingProgress(pb_login, btn_login, LoginActivity.this);
                   }
               }).start();
           }
        } else if (switchToCustomer) {
           // Switching to customer uses the default email method, so loginCustomer sends the email
           // and password prefilled from the intent.
           loginCustomer();

        }
        if (isFromSignUp){
            MsgWrapper.MsgshowSuccessDialog(getString(R.string.successfully_registered));
        }
        // Runs last so the booking-confirmation layout changes apply on top of the normal setup.
        customizeWhenReturnFromCheckAnExistingAccount();
    }

    /**
     * Trims the screen to the one login method the existing account uses. A null
     * existing_account_type throws inside the try, and the catch leaves every button visible after
     * the message has been set.
     */
    private void customizeWhenReturnFromCheckAnExistingAccount(){
        try {
            if (from_make_booking_using_existing_account){
                ll_not_member.setVisibility(View.GONE);
                tv_or.setVisibility(View.GONE);
                if (msg_from_existing_account!=null && !msg_from_existing_account.equalsIgnoreCase("")){
                    tv_message_for_user.setVisibility(View.VISIBLE);
                    tv_message_for_user.setText(msg_from_existing_account);
                }
                // normal: hides both social buttons, prefills the intent email and clears the
                // password. google: hides the email form and Facebook. facebook: hides the email
                // form and Google. Any other value changes nothing.
                if (existing_account_type.equalsIgnoreCase("normal")){
                    rlLoginViaFacebook.setVisibility(View.GONE);
                    btnLoginWithFB.setVisibility(View.GONE);
                    btn_login_with_google.setVisibility(View.GONE);
                    String email = getIntent().getStringExtra("email");
                    if (email!=null && !email.equalsIgnoreCase("")){
                        ed_email.setText(email);
                    }
                    ed_password.setText("");
                }else if (existing_account_type.equalsIgnoreCase("google")){
                    ll_login_normal_account.setVisibility(View.GONE);
                    rlLoginViaFacebook.setVisibility(View.GONE);
                    btnLoginWithFB.setVisibility(View.GONE);
                }else if (existing_account_type.equalsIgnoreCase("facebook")){
                    ll_login_normal_account.setVisibility(View.GONE);
                    btn_login_with_google.setVisibility(View.GONE);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Runs on a new thread. A blank password only shows the field error. A local User matching the
     * username and password restores the session offline. Otherwise the server is asked: the
     * multi-company check for the package matched here, the fixed company id for every other
     * package.
     */
    public void doLogin(){
        new Thread() {
            @Override
            public void run() {
                String username = ed_email.getText().toString().trim();
                String password = ed_password.getText().toString();
                if (ed_password.getText().toString().trim().equals("")) {
                    validationPassword();
                } else {
                    if (User.isUserPresent(username, password)) {
                        User user = User.getByUsernameAndPassword(username, password);
                        MainApplication.setLoginUser(user);
                        Constants.setCompanyName();
                        MainApplication.retrieveTwilioAccessTokenAndRegisterForReceivingCalls();
                        // With a booking id the details screen opens and this activity finishes.
                        // Without one the dashboard opens with CLEAR_TOP and this activity is not
                        // finished here.
                        if (bookingID != 0) {
                            Intent intent = new Intent(LoginActivity.this, BookingDetailesActivityNew.class);
                            intent.putExtra("bookingID", bookingID);
                            startActivity(intent);
                            finish();
                        } else {
                            Intent intent = new Intent(LoginActivity.this, ContractorDashBoardNew.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("notFirstVisit", false);
                            intent.putExtra("bookingID", bookingID);
                            startActivity(intent);
                        }
                    } else {
                        if (getPackageName().trim().equals("au.octopuspro.app")) {
                            loginWithCheckCompany(username, password, udId);
                        } else {
                            loginDirectWithCompanyId(username, password, udId);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Needs a non-empty username and password, otherwise a Snackbar asks for both. The request is
     * made only while MainApplication.sLastActivity is this screen. The company id comes from
     * Constants.COMPANY_ID parsed as an int, and the role string is sent as given, for example
     * "Fieldworker".
     */
    private void loginBrandAppWithUserRole(final String username, String password, boolean isrunOnUI, final String userRole) {
        if (username != null && !username.equalsIgnoreCase("") && password != null && !password.equalsIgnoreCase("")) {
            if (MainApplication.sLastActivity instanceof LoginActivity) {
                udId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                LoginResponse result = RequestWrapper.getLogin(username, password, udId, Integer.parseInt(Constants.COMPANY_ID), userRole);
                // The customer session is cleared right after the request returns, before the
                // result is checked, so a refused login also logs the customer out.
                CustomerUtils.customerLogoutWithoutRestart();
                if (result != null) {
                    // Authorized office_user opens the web panel and fieldworker builds the local
                    // user. Any other role leaves the screen as it is. An authorized flag of null
                    // shows the generic error, and false goes through accessDenied.
                    if (result.getAuthrezed() != null && result.getAuthrezed()) {
                        if ("office_user".equalsIgnoreCase(result.getUser_role())) {
                            if (result.getUser_role() != null && result.getUser_role().equalsIgnoreCase("office_user")) {
                                loginOfficeUser(result.getUrl(), result.has_another_user_role());
                            } else {
                                MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
                            }
                        } else if ("fieldworker".equalsIgnoreCase(result.getUser_role())) {
                            loginFieldworkerProcess(result, username, password);
                        }
                    } else if (result.getAuthrezed() != null && !result.getAuthrezed()) {
                        accessDenied(result);
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
                    }
                } else {
                    MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
                }
            }
        } else {
            MsgWrapper.showSnackBar(ed_email, getString(R.string.user_name_and_password_required));
        }
    }

    /**
     * Used for packages tied to one company id. It deregisters push first, then makes one call
     * that returns raw JSON. The JSON is parsed as a LoginResponse to choose the role, and the
     * same string goes unchanged to loginCustomerProcess when the role is customer. Any exception
     * dismisses the spinner and is reported to Crashlytics.
     */
    private void loginDirectWithCompanyId(String username, String password, String udId) {
        try {
            if (MainApplication.isConnected) {
                MsgWrapper.showRingProgress(pb_login, btn_login);
                RequestWrapper.unRegistrationGcm();
                String responseResultObject = RequestWrapper.multipleRolesInSameCompanyWithCustomer(username, password, udId, Integer.parseInt(Constants.COMPANY_ID));
                LoginResponse loginResponse = MainApplication.gson.fromJson(responseResultObject, LoginResponse.class);

                if (loginResponse != null) {
                    if (loginResponse.getAuthrezed()) {
                        // "multi" means several roles in this company; the role dialog is built
                        // from account_types on the UI thread, and an empty or missing list shows
                        // nothing.
                        if (loginResponse.getUser_role().equalsIgnoreCase("multi")) {
                            if (loginResponse.getAccount_types() != null && !loginResponse.getAccount_types().isEmpty()) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            MultipleRolesInSameCompanyDialog.newInstance(loginResponse.getAccount_types(), false, null).show(getSupportFragmentManager(), "MultipleRolesInSameCompanyDialog");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }

                        } else if (loginResponse.getUser_role().equalsIgnoreCase("office_user")) {
                            loginOfficeUser(loginResponse.getUrl(), loginResponse.has_another_user_role());

                        } else if (loginResponse.getUser_role().equalsIgnoreCase("fieldworker")) {
                            loginFieldworkerProcess(loginResponse, username, password);

                        } else if (loginResponse.getUser_role().equalsIgnoreCase("customer")) {
                            loginCustomerProcess(responseResultObject);
                        }
                    } else if (!loginResponse.getAuthrezed()) {
                        accessDenied(loginResponse);
                    }
                    MsgWrapper.dismissRingProgress(pb_login, btn_login);
                }
                MsgWrapper.dismissRingProgress(pb_login, btn_login);
            } else {
                NoInternetConnection();
            }
        } catch (Exception e) {
            MsgWrapper.dismissRingProgress(pb_login, btn_login);
            FirebaseCrashlytics.getInstance().recordException(e);

            e.printStackTrace();
        }
    }

    /**
     * Multi-company login: checks the credentials against every company. A null companyResults
     * means exactly one company. Its resultObject is filled for a fieldworker. Otherwise only
     * office_user is accepted. Several companies open DialogSelectCompany, and onSelectedCompany
     * finishes the login with the chosen id.
     */
    private void loginWithCheckCompany(String username, String password, String udId) {
        if (username != null && !username.equalsIgnoreCase("") && password != null && !password.equalsIgnoreCase("")) {
            if (MainApplication.isConnected) {
                MsgWrapper.showRingProgress(pb_login, btn_login, this);
                try {
                    RequestWrapper.unRegistrationGcm();
                    LoginResponse loginResponse = RequestWrapper.getCheckUserInMultiCompanies(username, password, udId);
                    // The response is handled only while this screen is still the last activity,
                    // so a result that arrives after the user has left is dropped, apart from the
                    // spinner dismissal below.
                    if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof LoginActivity) {
                        CustomerUtils.customerLogoutWithoutRestart();
                        if (loginResponse != null && loginResponse.getAuthrezed()) {
                            if (loginResponse.getCompanyResults() == null) {//just one company for processing login
                                if (loginResponse.getResultObject() != null) {
                                    loginFieldworkerProcess(loginResponse, username, password);
                                } else {
                                    if (loginResponse.getUser_role() != null && loginResponse.getUser_role().equalsIgnoreCase("office_user")) {
                                        loginOfficeUser(loginResponse.getUrl(), loginResponse.has_another_user_role());
                                    } else {
                                        MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
                                    }
                                }
                            } else {
                                DialogSelectCompany.getInstance(loginResponse.getCompanyResults()).show(getSupportFragmentManager(), "DialogSelectCompany");
                            }
                        } else if (loginResponse != null && !loginResponse.getAuthrezed()) {
                            accessDenied(loginResponse);
                        }
                    }
                } catch (Exception e) {
                    MsgWrapper.MsgWrongFromServer();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                MsgWrapper.dismissRingProgress(pb_login, btn_login, this);

            } else {

                NoInternetConnection();
            }
        } else {

            MsgWrapper.showSnackBar(ed_email, getString(R.string.user_name_and_password_required));
            MsgWrapper.dismissRingProgress(pb_login, btn_login, this);
        }
    }

    /**
     * Completes a fieldworker login only when blocked is 0, otherwise it shows the blocked dialog.
     * It saves the remembered credentials, deregisters call receiving, deletes the stored User and
     * builds a new one from the resultObject's user, company, currency and date-time sections. The
     * time-zone check and navigation then run on the main thread.
     */
    private void loginFieldworkerProcess(LoginResponse result, String username, String password) {
        if (result.getResultObject().getBlocked() == 0) {
            saveUserInPreference();
            OfficeUserActivity.unregisterDeviceFromReceivingCalls();
            User.deleteUserFromDataBase();
            final User user = new User();
            user.setEmail(username);
            user.setPassword(password);
            user.setAccess_token(result.getResultObject().getAccess_token());
            user.setUser_id(result.getResultObject().getUser_id());
            user.setActive_status(result.getResultObject().getActive_status());
            user.setAvatar(result.getResultObject().getAvatar());
            user.setUsername(result.getResultObject().getDisplay_name());
            user.setLat(result.getResultObject().getLat());
            user.setLon(result.getResultObject().getLon());
            user.setContractorRate(result.getResultObject().getContractor_rate());
            user.setStatus(MainApplication.sLastActivity.getResources().getString(R.string.online));
            user.setCompany_id(result.getResultObject().getCompany().getCompany_id());
            user.setCompany_name(result.getResultObject().getCompany().getCompany_name());
            user.setCompany_mobile1(result.getResultObject().getCompany().getCompany_mobile1());
            user.setCompany_mobile2(result.getResultObject().getCompany().getCompany_mobile2());
            user.setCompany_mobile3(result.getResultObject().getCompany().getCompany_mobile3());
            user.setCompany_phone1(result.getResultObject().getCompany().getCompany_phone1());
            user.setCompany_logo(result.getResultObject().getCompany().getCompany_logo());
            user.setCallOutFee(result.getResultObject().getCompany().getCall_out_fee());
            user.setCancellation_fee(result.getResultObject().getCompany().getCancellation_fee());
            user.setCompany_trading_name(result.getResultObject().getCompany().getCompany_trading_name());
            user.setIs_use_twilio_account(result.getResultObject().getCompany().is_use_twilio_account());
            user.setShow_property_type(result.getResultObject().getCompany().isShow_property_type());
            user.setCurrency_id(result.getResultObject().getCurrency().getCurrency_id());
            String currency_acronym = result.getResultObject().getCurrency().getCurrency_acronym();
            String currency_symbol = result.getResultObject().getCurrency().getCurrency_symbol();
            // A blank or null symbol falls back to the acronym: symbol "" with acronym "EUR"
            // stores "EUR" as the symbol. The acronym itself is set only when it is non-blank,
            // otherwise the User keeps its default.
            if (currency_symbol != null && !currency_symbol.trim().equalsIgnoreCase("")) {
                user.setCurrency_symbol(currency_symbol);
            } else {
                user.setCurrency_symbol(currency_acronym);
            }
            if (currency_acronym != null && !currency_acronym.trim().equalsIgnoreCase("")) {
                user.setCurrency_acronym(currency_acronym);
            }
            user.setCurrency_name(result.getResultObject().getCurrency().getCurrency_name());
            user.setCurrency_fontAwsome(result.getResultObject().getCurrency().getCurrency_fontAwsome());
            user.setTime_format(result.getResultObject().getDateTime_format().getTime_format());
            user.setDate_format(result.getResultObject().getDateTime_format().getDate_format());
            // Wraps the server's hex code point as an HTML entity, so "20AC" becomes "&#x20AC;".
            user.setCurrency_unicode("&#x" + result.getResultObject().getCurrency().getCurrency_unicode() + ";");
            user.setCountryId(result.getResultObject().getCompany().getCountryId());
            user.setPublicAPIKey(result.getResultObject().getPublicAPIKey());
            user.setApiLoginId(result.getResultObject().getApiLoginId());
            user.setPayment_gateway(result.getResultObject().getCompany().getPayment_gateway());
            user.setGateway_payment_id(result.getResultObject().getCompany().getGateway_payment_id());
            user.setVatName(result.getResultObject().getVatName());
            user.setVatValue(result.getResultObject().getVatValue());
            user.setAcn_abbreviation(result.getResultObject().getAcn_abbreviation());
            user.setAbn_abbreviation(result.getResultObject().getAbn_abbreviation());
            user.setCountry_code(result.getResultObject().getCountry_code());
            user.setCountry_key(result.getResultObject().getCountry_key());
            user.setCountry_name(result.getResultObject().getCompany().getCountry_name());
            user.setUser_time_zone(result.getResultObject().getTimezone());
            user.setAssignment_method_message(result.getResultObject().getAssignment_method_message());
            user.setDistance_unit(result.getResultObject().getDistance_unit());
            user.setWorkingType(result.getResultObject().getWork_type());

            user.setActivate_leave_now_alarm(result.getResultObject().getCompany().isActivate_leave_now_alarm());
            user.setEnable_previous_day_alarm(result.getResultObject().getCompany().isEnable_previous_day_alarm());
            user.setActivate_auto_checkin_checkout(result.getResultObject().getCompany().isActivate_auto_checkin_checkout());
            user.setActivate_accept_reject_alarm(result.getResultObject().getCompany().isActivate_accept_reject_alarm());
            user.setShow_customer_number(result.getResultObject().getCompany().getShow_customer_number_in_app());
            user.setInclude_tax(result.getResultObject().getCompany().isInclude_tax());
            user.setHide_full_address_in_app(result.getResultObject().getCompany().getHide_full_address_in_app());
            user.setRequest_access_in_app(result.getResultObject().getCompany().getRequest_access_in_app());
            user.setBusiness_type(result.getResultObject().getCompany().getBusiness_type());
            user.setShow_fieldworker_share(result.getResultObject().isShow_fieldworker_share());
            user.setShow_billing_info_for_fieldworker(result.getResultObject().isShow_billing_info_for_fieldworker());
            user.setIs_universal_user(result.getResultObject().isUniversal_login());
            user.setHas_another_user_role(result.has_another_user_role());
            user.setActivate_today_process(result.getResultObject().getCompany().isActivate_today_process());
            user.setNew_user(result.getResultObject().isStep_indicator());
            user.setShow_free_parking(result.getResultObject().isShow_free_parking());
            user.setService_always_accepted(result.getResultObject().getCompany().isService_always_accepted());
            user.setSend_fieldworker_location_every(result.getResultObject().getSend_fieldworker_location_every());
            user.setSend_fieldworker_location_time_unit(result.getResultObject().getSend_fieldworker_location_time_unit());
            // Both has_another_user_role and is_office_user come from the same response flag.
            user.setIs_office_user(result.has_another_user_role());

            // Business addresses are saved only when the list is non-null and non-empty, so an
            // empty list leaves earlier stored addresses in place.
            if (result.getResultObject().getBusinessAddresses() != null && !result.getResultObject().getBusinessAddresses().isEmpty()) {
                BusinessAddress.saveBusinessAddress(result.getResultObject().getBusinessAddresses());
            }

            // Stores the new access token together with the FCM registration id that is already
            // saved.
            SharedPreferenceConstant.setSharedPreferenceRegistrationIDAndAcessToken(result.getResultObject().getAccess_token(), SharedPreferenceConstant.getSharedPreferenceFCMRegistrationID());
            user.setLanguage(LocaleManager.getLanguagePref(this));

            // Callers reach this method from worker threads, and the dialog and activity start
            // below need the main looper, so the rest is posted there.
            android.os.Handler mainHandler = new android.os.Handler(MainApplication.getContext().getMainLooper());

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Clearing the default with setDefault(null) makes the next getDefault read
                    // the system zone. That zone is kept as the device zone, and the app's own
                    // default, which may have been set to the user's zone, is put back.
                    TimeZone timeZone = TimeZone.getDefault();
                    TimeZone.setDefault(null);
                    MainApplication.deviceTimeZone = TimeZone.getDefault();
                    TimeZone.setDefault(timeZone);
                    // The dialog appears only when the server zone and device zone are both known
                    // and their ids differ, ignoring case. For example "Australia/Sydney" against
                    // "Europe/London" asks, while a null user zone goes straight on.
                    if (user.getUser_time_zone() != null && MainApplication.deviceTimeZone != null && MainApplication.deviceTimeZone.getID() != null && !MainApplication.deviceTimeZone.getID().equalsIgnoreCase(user.getUser_time_zone())) {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(MainApplication.sLastActivity);
                        View view = View.inflate(MainApplication.sLastActivity, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);

                        TextView tvTitle = view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
                        TextView tvMsg = view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
                        TextView btnYes = view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
                        TextView btnNo = view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
                        TextView tvHint = view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvHint);
                        CheckBox checkBox = view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_checkbox);
                        ProgressBar pbLoading = view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_pbLoading);

                        AlertDialog dialog = builder.create();
                        dialog.setView(view);
                        dialog.setCancelable(false);
                        tvTitle.setText(R.string.diff_time_zone_title);
                        tvMsg.setText(R.string.diff_time_zone_msg);

                        btnYes.setText(getString(R.string.diff_time_zone_yes));
                        btnNo.setText(getString(R.string.diff_time_zone_no));

                        btnYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Yes hides itself and locks both buttons while the request runs,
                                // so the change cannot be sent twice.
                                btnYes.setEnabled(false);
                                btnYes.setVisibility(View.GONE);
                                pbLoading.setVisibility(View.VISIBLE);
                                btnNo.setEnabled(false);
                                // The "never ask again" choice is stored on both Yes and No
                                // whenever the box is ticked.
                                if (isNeverAskMeChecked) {
                                    SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, MainApplication.sLastActivity);
                                }
                                if (MainApplication.isConnected) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Reads the system zone again on the worker thread
                                            // with the same reset-and-restore step, and sends it
                                            // with the fresh access token.
                                            TimeZone timeZone = TimeZone.getDefault();
                                            TimeZone.setDefault(null);
                                            String deviceZoneId = TimeZone.getDefault().getID();
                                            TimeZone.setDefault(timeZone);
                                            MsgTypeResponse response = RequestWrapper.changeUserTimeZone(deviceZoneId, result.getResultObject().getAccess_token());

                                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // On success the user's zone, the app default zone
                                                        // and the date format switch to the device zone and
                                                        // isSuccess turns true, which later schedules a
                                                        // restart. An error, a refused or null response or
                                                        // an exception all leave isSuccess false.
                                                        if (response != null && response.isAuthrezed()) {
                                                            switch (response.getType()) {
                                                                case success:
                                                                    user.setUser_time_zone(MainApplication.deviceTimeZone.getID());
                                                                    MsgWrapper.showSnackBar(ed_email, response.getMsg());
                                                                    MainApplication.setDefaultTimeZoneFromUser(MainApplication.deviceTimeZone.getID());
                                                                    MainApplication.setDateFormat();
                                                                    Toast.makeText(MainApplication.sLastActivity, R.string.diff_time_zone_restart_msg, Toast.LENGTH_LONG).show();
                                                                    dialog.dismiss();
                                                                    isSuccess = true;
                                                                    break;

                                                                case error:
                                                                    isSuccess = false;
                                                                    MsgWrapper.showSnackBar(ed_email, response.getMsg());
                                                                    dialog.dismiss();
                                                                    break;
                                                            }
                                                        } else {
                                                            isSuccess = false;
                                                            MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
                                                        }
                                                        MsgWrapper.dismissRingProgress(pb_login, btn_login);
                                                    } catch (Exception e) {
                                                        isSuccess = false;
                                                        e.printStackTrace();
                                                        MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
                                                    }

                                                    // Whatever the outcome, the dialog closes and the
                                                    // login continues with the same user, so a failed
                                                    // zone change does not block sign-in.
                                                    dialog.cancel();
                                                    openDownloadDataActivity(user, username, password);
                                                }
                                            });
                                        }
                                    }).start();
                                } else {
                                    // Offline, the zone is left unchanged and the login continues
                                    // at once.
                                    isSuccess = false;
                                    MsgWrapper.MsgNoInternetConnection();
                                    openDownloadDataActivity(user, username, password);
                                    dialog.dismiss();
                                }
                            }
                        });

                        btnNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (isNeverAskMeChecked) {
                                    SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, MainApplication.sLastActivity);
                                }
                                isSuccess = false;
                                dialog.dismiss();
                                openDownloadDataActivity(user, username, password);
                            }
                        });

                        // Ticking the box hides the hint text and unticking shows it again; the
                        // value is kept in isNeverAskMeChecked.
                        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                isNeverAskMeChecked = b;
                                if (b) {//checked
                                    tvHint.setVisibility(View.GONE);
                                } else {
                                    tvHint.setVisibility(View.VISIBLE);

                                }
                            }
                        });
                        checkBox.setText(getString(R.string.diff_time_zone_never_ask_again));
                        dialog.show();
                    } else {
                        // Matching or unknown zones skip the dialog and continue without a
                        // restart.
                        isSuccess = false;
                        openDownloadDataActivity(user, username, password);
                    }
                }
            });
        } else {
            MsgWrapper.MsgshowBlockedDialog(getResources().getString(R.string.blocked_user_msg_title), getResources().getString(R.string.blocked_user_msg_subtitle));
        }
    }

    /**
     * Saves the user through userDao.createOrUpdate and reads it back by username and password, so
     * the login user is the stored row. On SQLException the in-memory object is used instead. It
     * then registers for calls, opens HelloActivity and finishes. When isSuccess is true, a
     * restart is also scheduled.
     */
    private void openDownloadDataActivity(User user, String username, String password) {
        try {
            MainApplication.userDao.createOrUpdate(user);
            user = User.getByUsernameAndPassword(username, password);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        MainApplication.setLoginUser(user);
        // Restart for a changed time zone: 3500 ms later an alarm is set to open the launch intent
        // with isLogin one second ahead, and the process exits with status 2. HelloActivity has
        // already been started in the meantime.
        if (isSuccess) {
            // restart the app so the new time zone takes effect
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                    if (intent != null) {
                        intent.putExtra("isLogin", true);
                    }
                    PendingIntent mPendingIntent = PendingIntent.getActivity(LoginActivity.this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                    if (mgr != null)
                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                    System.exit(2);
                }

            }, 3500);
        }
        Constants.setCompanyName();
        MainApplication.retrieveTwilioAccessTokenAndRegisterForReceivingCalls();

        Intent intent = new Intent(LoginActivity.this, HelloActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Opens the office panel with the server URL prefixed by RequestWrapper.FILE_PATH and suffixed
     * with "&hide=1", so "panel?t=ab" becomes FILE_PATH + "panel?t=ab&hide=1". The switch flag and
     * remembered credentials are saved before it leaves.
     */
    private void loginOfficeUser(String url, boolean hasAnotherAccount) {
        saveSwitchAccountPreferences(hasAnotherAccount);
        saveUserInPreference();
        Intent intent = new Intent(LoginActivity.this, OfficeUserActivity.class);
        intent.putExtra("url", RequestWrapper.FILE_PATH + url + "&hide=1");
        startActivity(intent);
        finish();
    }

    /**
     * Records whether the office user also has another role under is_switch_account in the
     * office_user_preference file.
     */
    private void saveSwitchAccountPreferences(boolean hasAnotherAccount) {
        SharedPreferences officeUserPreference = getSharedPreferences("office_user_preference", MODE_PRIVATE);
        SharedPreferences.Editor editor = officeUserPreference.edit();
        editor.putBoolean("is_switch_account", hasAnotherAccount);
        editor.apply();
    }

    /**
     * Remember me ticked saves the trimmed email and the untrimmed password. Unticked clears every
     * key in the universal_login_data file, not just these two.
     */
    private void saveUserInPreference() {
        if (cbRememberMe.isChecked()) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("username", ed_email.getText().toString().trim());
            editor.putString("password", ed_password.getText().toString());
            editor.apply();
        } else {
            SharedPreferences.Editor editor = preferences.edit();
            editor.clear();
            editor.apply();
        }
    }

    /**
     * Safe to call from the worker thread in doLogin, since the field error is set on the UI
     * thread.
     */
    public void validationPassword() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                tin_password.setErrorEnabled(true);
                tin_password.setError(getResources().getString(R.string.password_required));

            }
        });


    }

    /**
     * A null msg gives the generic error. A non-empty verification link opens the not-verified
     * dialog with msg2 and the link text. Otherwise msg is shown as the access-denied body.
     */
    private void accessDenied(LoginResponse result) {
        if (result.getMsg() != null) {
            if (result.getLink_for_verification() != null && !result.getLink_for_verification().equalsIgnoreCase("")) {
                MsgWrapper.showNotVerifiedUserDialog(MainApplication.sLastActivity, getResources().getString(R.string.access_denied_msg_title), result.getMsg2(), result.getLink_for_verification(), result.getLink_text());
            } else {
                MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), result.getMsg());
            }
        } else {
            MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
        }
    }

    /**
     * Shows the wrong-credentials message on the password field from any thread.
     */
    public void viewLoginErrorUsernameOrPassword() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tin_password.setErrorEnabled(true);
                tin_password.setError(getResources().getString(R.string.username_password_error));
            }
        });

    }

    /**
     * The offline message is shown as the password field's error rather than in a dialog.
     */
    public void NoInternetConnection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tin_password.setErrorEnabled(true);
                tin_password.setError(getResources().getString(R.string.No_Internet_Connection));
            }
        });
    }

    /**
     * Runs on its own thread. It builds a form with the identity mLoginMethod selects: email and
     * password, google_uid or facebook_uid. It adds the booking's estimate id in the confirmation
     * flow, then hands the raw response to loginCustomerProcess. Every path ends by enabling the
     * login button and dismissing the spinner.
     */
    public void loginCustomer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MsgWrapper.showRingProgress(pb_login, btn_login, LoginActivity.this);
                if (MainApplication.isConnected) {
                    try {
                        FormBody.Builder body = new FormBody.Builder();
                        switch (mLoginMethod) {
                            case LOGIN_VIA_EMAIL:
                                body.add("password", ed_password.getText().toString());
                                body.add("email", ed_email.getText().toString().trim());
                                break;
                            case LOGIN_VIA_GOOGLE:
                                body.add("google_uid", googleID);
                                break;
                            case LOGIN_VIA_FACEBOOK:
                                body.add("facebook_uid", facebookID);
                                break;
                        }
                        if (from_make_booking_using_existing_account){
                            // The booking id sent here is the estimate id of
                            // CustomerUtils.newBooking, which lets the server attach the pending
                            // booking to the account.
                            body.add("booking_id", "" + CustomerUtils.newBooking.getEstimate_id());
                        }
                        String responseResultObject = RequestWrapper.loginCustomer(body);
                        loginCustomerProcess(responseResultObject);
                    } catch (Exception e) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                        e.printStackTrace();
                        MsgWrapper.dismissRingProgress(pb_login, btn_login, LoginActivity.this);
                        MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btn_login.setEnabled(true);
                            }
                        });
                    }
                } else {
                    MsgWrapper.dismissRingProgress(pb_login, btn_login, LoginActivity.this);
                    MsgWrapper.MsgNoInternetConnection();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            btn_login.setEnabled(true);
                        }
                    });
                }
                // Runs after every branch, so the button is enabled and the spinner dismissed even
                // when loginCustomerProcess has already done so.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btn_login.setEnabled(true);
                    }
                });
                MsgWrapper.dismissRingProgress(pb_login, btn_login, LoginActivity.this);

            }
        }).start();
    }

    /**
     * Static so other screens can apply the same customer login. It sets the access token in
     * CustomerUtils, saves settings and the logged-in flag, marks the pending booking as not a
     * guest's, and registers for calls.
     */
    public static void setPreferenceData(Activity activity, CustomerLoginResponse loginResponse) {
        CustomerUtils.accessToken = loginResponse.getResultObject().getAccess_token();
        CustomerSharedPreferenceConstant.setSharedPreferenceCustomerSetting(activity, loginResponse.getResultObject());
        CustomerSharedPreferenceConstant.setSharedPreferenceCustomerLogin(activity, true, false);
        CustomerUtils.newBooking.setIs_guest_user(false);
        Constants.setCompanyName();
        MainApplication.retrieveTwilioAccessTokenAndRegisterForReceivingCalls();
    }

    /**
     * Handles a customer login response on the calling worker thread, and only while this screen
     * is the last activity. A success either replaces every session and opens the menu, or in
     * booking confirmation fills in the pending booking and finishes. A refusal shows a message or
     * signs up a new social account.
     */
    private void loginCustomerProcess(String responseResultObject) {
        if (MainApplication.isConnected) {
            try {
                CustomerLoginResponse loginResponse = MainApplication.gson.fromJson(responseResultObject, CustomerLoginResponse.class);

                if (MainApplication.sLastActivity != null && MainApplication.sLastActivity instanceof LoginActivity) {
                    if (loginResponse != null) {
                        if (loginResponse.getAuthrezed()) {
                            if (!from_make_booking_using_existing_account) {
                                // Normal success clears the staff and customer sessions and the
                                // pending booking before saving the new customer, so nothing from
                                // a previous account is kept.
                                Utils.logOutUserWithoutRestart();
                                CustomerUtils.customerLogoutWithoutRestart();
                                CustomerUtils.resetBooking();
                                saveUserInPreference();
                                OfficeUserActivity.unregisterDeviceFromReceivingCalls();
                                setPreferenceData(LoginActivity.this, loginResponse);
                                MsgWrapper.dismissRingProgress(pb_login, btn_login, LoginActivity.this);

                                Intent home = new Intent(this, MenuItemsActivity.class);
                                if (createdEmail!=null && ed_email!=null && ed_email.getText()!=null && createdEmail.equals(ed_email.getText().toString())){
                                    home.putExtra("isLoggingUsingCreateAccount", isLoggingUsingCreateAccount);
                                }
                                // On API 23 (M) and below, finishAffinity closes the old screens.
                                // Above 23 the NEW_TASK and CLEAR_TASK flags do it, so exactly one
                                // of the two runs for a given device.
                                if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                                    home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                }
                                startActivity(home);
                                if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                                    finishAffinity();
                                }
                            } else {
                                // Booking confirmation: closes the account-choice dialog, copies
                                // the customer id, token and any contacts into
                                // CustomerUtils.newBooking, and returns to the booking instead of
                                // opening the menu.
                                hideCreateAccountDialog();
                                setPreferenceData(LoginActivity.this, loginResponse);
                                CustomerUtils.newBooking.setCustomer_id(loginResponse.getResultObject().getCustomer_id());
                                CustomerUtils.newBooking.setAccessToken(loginResponse.getResultObject().getAccess_token());
                                if (loginResponse.getCustomerObject() != null) {
                                    CustomerUtils.setCustomerContacts(loginResponse.getCustomerObject());
                                }
                                finish();
                            }
                        } else if (mLoginMethod == LOGIN_VIA_EMAIL) {
                            MsgWrapper.dismissRingProgress(pb_login, btn_login, LoginActivity.this);
                            Snackbar.make(cbRememberMe, loginResponse.getMsg(), Snackbar.LENGTH_LONG).show();
                        } else if (loginResponse.isActive() || loginResponse.isAvailable()) {
                            Snackbar.make(cbRememberMe, loginResponse.getMsg(), Snackbar.LENGTH_LONG).show();
                        } else if (MainApplication.isConnected) {
                            customerSignUp();
                        } else {
                            MsgWrapper.dismissRingProgress(pb_login, btn_login, LoginActivity.this);
                            MsgWrapper.MsgNoInternetConnection();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    btn_login.setEnabled(true);
                                }
                            });
                        }
                    } else {
                        // A response that does not parse to an object shows the server error on
                        // the fields only for email logins; social logins just stop the spinner.
                        MsgWrapper.dismissRingProgress(pb_login, btn_login, LoginActivity.this);
                        if (mLoginMethod == LOGIN_VIA_EMAIL) {
                            setErrorServer();
                        }
                    }
                }
            } catch (final Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
                MsgWrapper.dismissRingProgress(pb_login, btn_login, LoginActivity.this);
                MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        btn_login.setEnabled(true);
                    }
                });
            }
        } else {
            MsgWrapper.dismissRingProgress(pb_login, btn_login, LoginActivity.this);
            MsgWrapper.MsgNoInternetConnection();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btn_login.setEnabled(true);
                }
            });
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btn_login.setEnabled(true);
            }
        });

        MsgWrapper.dismissRingProgress(pb_login, btn_login, LoginActivity.this);
    }

    /**
     * Posts the dismissal to the UI thread, because the booking-confirmation success path calls
     * this from a worker thread. Does nothing when no dialog was created.
     */
    private void hideCreateAccountDialog() {
        if (createNewAccountDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        createNewAccountDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Registers the social identity with the names and email from the callback, an empty password
     * and an empty mobile. The Google or Facebook uid is added by mLoginMethod, and none is added
     * for email. On success it calls loginCustomer again, which now finds the account. A null
     * result or type does nothing here.
     */
    public void customerSignUp() {
        try {
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("first_name", mFirstName);
            formBuilder.add("last_name", mLastName);
            formBuilder.add("password", "");
            formBuilder.add("email", mEmail);
            formBuilder.add("mobile1", "");
            switch (mLoginMethod) {
                case LOGIN_VIA_GOOGLE:
                    formBuilder.add("google_uid", googleID);
                    break;
                case LOGIN_VIA_FACEBOOK:
                    formBuilder.add("facebook_uid", facebookID);
                    break;
            }

            CustomerSignUpResponse result = RequestWrapper.signUpCustomer(formBuilder);
            if (result != null && result.getType() != null) {
                switch (result.getType()) {
                    // A sign-up error shows the "try again later" field error and enables the
                    // login button again.
                    case error:
                        MsgWrapper.dismissRingProgress(pb_login, btn_login, LoginActivity.this);
                        setErrorServer();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                btn_login.setEnabled(true);
                            }
                        });
                        break;


                    case success:
                        loginCustomer();
                        break;


                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
        }


    }

    /**
     * Built on the UI thread from the general confirm layout. requestFeature must run before
     * setContentView, so the no-title feature comes first. Yes logs in with the newly chosen
     * social account, replacing the one linked to the booking email. No only closes the dialog.
     */
    private void showCreateNewAccountDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    createNewAccountDialog = new Dialog(LoginActivity.this);
                    createNewAccountDialog.setCanceledOnTouchOutside(false);

                    if (createNewAccountDialog.getWindow() != null) {
                        createNewAccountDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    }
                    createNewAccountDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    createNewAccountDialog.setContentView(R.layout.general_confirm_dialog);

                    TextView tvTitle = createNewAccountDialog.findViewById(R.id.subTitle);
                    TextView tvYes = createNewAccountDialog.findViewById(R.id.Yes);
                    TextView tvNo = createNewAccountDialog.findViewById(R.id.No);
                    ProgressBar pb = createNewAccountDialog.findViewById(R.id.progressBar3);
                    LinearLayout ll_general_container = createNewAccountDialog.findViewById(R.id.ll_general_container);
                    // The container margins are set to zero, so the dialog content fills the
                    // transparent window edge to edge.
                    LinearLayout.LayoutParams containerParameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    containerParameters.setMargins(0,0,0,0);
                    ll_general_container.setLayoutParams(containerParameters);

                    tvTitle.setText(getString(R.string.select_different_existing_email));
                    tvYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (MainApplication.isConnected) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The dialog's own spinner is shown here;
                                            // loginCustomer starts a further thread, and the
                                            // booking success path closes this dialog through
                                            // hideCreateAccountDialog.
                                            MsgWrapper.showRingProgress(pb, tvYes);
                                            loginCustomer();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            } else {
                                // Offline, Yes resets the main login spinner and button, not the
                                // dialog's, and the dialog stays open.
                                MsgWrapper.dismissRingProgress(pb_login, btn_login, LoginActivity.this);
                                MsgWrapper.MsgNoInternetConnection();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            btn_login.setEnabled(true);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    });


                    tvNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {

                                createNewAccountDialog.dismiss();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    try {
                        if (!createNewAccountDialog.isShowing()) {
                            createNewAccountDialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Both fields get error state, but only the password field carries the "try again later" text.
     */
    public void setErrorServer() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    tin_username.setErrorEnabled(true);
                    tin_password.setErrorEnabled(true);
                    tin_password.setError(getString(R.string.try_again_later));
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Password-reset dialog prefilled with the current email field. After checking the entry is
     * non-empty and a valid email, it posts the reset in a background thread. mNewPassword holds
     * the entered email. Several roles open the role dialog in reset mode, which calls back
     * selectAccountForResetPassword. Otherwise the server message appears as a Snackbar on the
     * passed view.
     */
    public void changePasswordDialog(final Activity activity, String currentEmail, View view) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View dialogView = View.inflate(activity, R.layout.customer_dialog_reset_password, null);

            final TextInputLayout tin_current_email = (TextInputLayout) dialogView.findViewById(R.id.tin_current_email);
            final EditText ed_current_email = (EditText) dialogView.findViewById(R.id.ed_current_email);
            final TextView tv_save = dialogView.findViewById(R.id.tv_save);
            final TextView cancelButton = dialogView.findViewById(R.id.tv_cancel);
            final ProgressBar pb_loading = dialogView.findViewById(R.id.pb_loading);
            final AlertDialog dialog = builder.create();
            dialog.setView(dialogView);

            if (currentEmail != null) {
                ed_current_email.setText(currentEmail);
            }
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerUtils.hideMyKeyboard(v);
                    dialog.dismiss();
                }
            });

            tv_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty entry shows email_is_empty and a non-empty invalid one shows
                    // invalid_email_address; in both cases the dialog stays open.
                    if (!ed_current_email.getText().toString().trim().equalsIgnoreCase("")) {
                        if (CustomerUtils.isValidEmail(ed_current_email.getText().toString())) {
                            tin_current_email.setError(null);
                            tin_current_email.setErrorEnabled(false);
                            final String mNewPassword = ed_current_email.getText().toString();
                            if (MainApplication.isConnected) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            MsgWrapper.showRingProgress(pb_loading, tv_save);
                                            final LoginResponse msgTypeResponse = RequestWrapper.resetPasswordUniversalLogin(mNewPassword);

                                            if (msgTypeResponse != null) {
                                                // A non-empty account_types list means the email has
                                                // several roles, so the dialog closes and the role
                                                // chooser opens with the email for the reset.
                                                if (msgTypeResponse.getAccount_types() != null && !msgTypeResponse.getAccount_types().isEmpty()) {
                                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            dialog.dismiss();
                                                            MultipleRolesInSameCompanyDialog.newInstance(msgTypeResponse.getAccount_types(), true, mNewPassword).show(getSupportFragmentManager(), "MultipleRolesInSameCompanyDialog");
                                                        }
                                                    });
                                                } else {
                                                    if (msgTypeResponse.getMsg().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.sent_successfully))) {
                                                        MsgWrapper.showSnackbar(view, msgTypeResponse.getMsg(), 4);
                                                        dialog.dismiss();
                                                    } else {
                                                        dialog.dismiss();
                                                        MsgWrapper.showSnackbar(view, msgTypeResponse.getMsg(), 4);
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                        }

                                    }
                                }).start();
                            } else {

                                MsgWrapper.MsgNoInternetConnection();
                            }
                            CustomerUtils.hideMyKeyboard(v);
                        } else {
                            tin_current_email.setErrorEnabled(true);
                            tin_current_email.setError(activity.getResources().getString(R.string.invalid_email_address));
                        }
                    } else {
                        tin_current_email.setError(activity.getResources().getString(R.string.email_is_empty));
                        tin_current_email.setErrorEnabled(true);
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Request code RC_SIGN_IN (100) holds the Google result, and anything else goes to the
     * Facebook callback manager. The Google button is enabled again on both paths.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
            btn_login_with_google.setEnabled(true);
        } else {
            btn_login_with_google.setEnabled(true);
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A successful task fills googleID, the names and mEmail, each null when the account is null,
     * and switches to the Google method. It then applies the same email-mismatch rule as Facebook
     * in booking confirmation. A failed task signs out of Google and shows the Google error
     * dialog.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        if (completedTask.isSuccessful()) {
            GoogleSignInAccount account = completedTask.getResult();
            googleID = account != null ? account.getId() : null;
            mFirstName = account != null ? account.getGivenName() : null;
            mLastName = account != null ? account.getFamilyName() : null;
            try {
                mEmail = account != null ? account.getEmail() : null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            mLoginMethod = LOGIN_VIA_GOOGLE;
            String old_email = getIntent().getStringExtra("email");
            if (from_make_booking_using_existing_account && mEmail != null && !mEmail.equalsIgnoreCase(old_email)){
                showCreateNewAccountDialog();
            }else {
                loginCustomer();
            }

        } else {
            btn_login_with_google.setEnabled(true);

            mGoogleApiClient.signOut();
            MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.login_error), getString(R.string.login_via_google_error_body));
        }
    }

    /**
     * Enables again the buttons that click handlers disabled while opening other screens, and
     * resets the login button from the trimmed field contents.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            btn_login_with_booking_number.setEnabled(true);
            btnLoginWithFB.setEnabled(true);
            if (ed_email.getText().toString().trim().isEmpty() || ed_email.getText().toString().trim().equals("") || ed_password.getText().toString().trim().isEmpty() || ed_password.getText().toString().trim().equals("")) {
                btn_login.setEnabled(false);
            } else {
                btn_login.setEnabled(true);
            }
            btn_login_with_google.setEnabled(true);
            rlLoginViaFacebook.setEnabled(true);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }


    }

    /**
     * Sets the text of the first TextView child of the Google button and stops there; a button
     * without a TextView child keeps its own label.
     */
    protected void setGooglePlusButtonText(SignInButton signInButton, String buttonText) {
        // Search all for a TextView and set the text
        for (int i = 0; i < signInButton.getChildCount(); i++) {
            View v = signInButton.getChildAt(i);

            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setText(buttonText);
                return;
            }
        }

    }

    /**
     * "Account Admin" is sent as office_user, and every other type is lowercased as it stands, so
     * "Fieldworker" becomes "fieldworker". The server message is shown as a Snackbar either way,
     * and a null response shows nothing.
     */
    @Override
    public void selectAccountForResetPassword(String account_type, String email_reset_password) {
        String userRole;
        if (account_type.equalsIgnoreCase("Account Admin")) {
            userRole = "office_user";
        } else
            userRole = account_type;

        final String finalAccount_type = userRole;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MsgWrapper.showRingProgress(pb_login, btn_login, LoginActivity.this);
                MsgTypeResponse msgTypeResponse = RequestWrapper.resetPasswordByAccount(email_reset_password, finalAccount_type.toLowerCase());
                if (msgTypeResponse != null) {
                    if (msgTypeResponse.getMsg().equalsIgnoreCase(MainApplication.sLastActivity.getString(R.string.sent_successfully))) {
                        MsgWrapper.showSnackBar(btn_login, msgTypeResponse.getMsg());
                    } else {
                        MsgWrapper.showSnackBar(btn_login, msgTypeResponse.getMsg());
                    }
                }
                MsgWrapper.dismissRingProgress(pb_login, btn_login, LoginActivity.this);

            }
        }).start();
    }

    /**
     * Reads the credentials on the calling thread before starting the worker thread. It forces the
     * email method, disables the login button and shows the spinner. "Customer" uses
     * loginCustomer. "Fieldworker" keeps that role, and any other value, such as "Account Admin",
     * logs in as "Office_user".
     */
    @Override
    public void selectAccount(String account_type) {
        final String username = ed_email.getText().toString().trim();
        final String password = ed_password.getText().toString();
        CustomerUtils.hideMyKeyboard(btn_login);
        btn_login.setEnabled(false);
        mLoginMethod = LOGIN_VIA_EMAIL;
        new Thread(new Runnable() {
            @Override
            public void run() {
                MsgWrapper.showRingProgress(pb_login, btn_login, LoginActivity.this);
                if (account_type.equalsIgnoreCase("Customer")) {
                    loginCustomer();
                } else {
                    String role;
                    if (account_type.equalsIgnoreCase("Fieldworker")) {
                        role = "Fieldworker";
                    } else {
                        role = "Office_user";
                    }
                    loginBrandAppWithUserRole(username, password, true, role);
                    MsgWrapper.dismissRingProgress(pb_login, btn_login, LoginActivity.this);

                }

            }
        }).start();
    }

    /**
     * Finishes a multi-company login for the chosen company and role with the current field
     * contents. A filled resultObject means a fieldworker, an empty one is accepted only for
     * office_user, and a refusal goes through accessDenied. The request runs on whichever thread
     * calls this method.
     */
    @Override
    public void onSelectedCompany(int company_id, String user_role) {
        String username = ed_email.getText().toString().trim();
        String password = ed_password.getText().toString();
        MsgWrapper.showRingProgress(pb_login, btn_login);
        LoginResponse result = RequestWrapper.getLogin(username, password, udId, company_id, user_role);
        if (result != null) {
            if (result.getAuthrezed()) {
                if (result.getResultObject() != null) {
                    loginFieldworkerProcess(result, username, password);
                } else {
                    if (result.getUser_role() != null && result.getUser_role().equalsIgnoreCase("office_user")) {
                        loginOfficeUser(result.getUrl(), result.has_another_user_role());
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));
                    }
                }

            } else if (!result.getAuthrezed()) {
                accessDenied(result);
            }
        } else {
            MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.access_denied_msg_title), getString(R.string.unexpected_error_login));

        }
        MsgWrapper.dismissRingProgress(pb_login, btn_login);
    }

    /**
     * Listens to one field and turns the login button on only while both fields have at least one
     * character; the switch on the view id only decides which field is checked first.
     */
    private class GenericTextWatcher implements TextWatcher {

        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {

                case R.id.ed_password:
                    if (ed_password.getText().toString().length() > 0) {
                        if (ed_email.getText().toString().length() > 0) {
                            btn_login.setEnabled(true);
                        } else {
                            btn_login.setEnabled(false);
                        }
                    } else {
                        btn_login.setEnabled(false);
                    }
                    break;
                case R.id.ed_email:

                    if (ed_email.getText().toString().length() > 0) {
                        if (ed_password.getText().toString().length() > 0) {
                            btn_login.setEnabled(true);
                        } else {
                            btn_login.setEnabled(false);
                        }
                    } else {
                        btn_login.setEnabled(false);
                    }

                    break;
            }
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
    }

    /**
     * Going back clears the AllServicesActivity dialog flag, the same as the back label, so that
     * screen can show its returning-or-new-customer dialog again.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AllServicesActivity.isShownReturningOrNewCustomerDialog = false;
    }

    /**
     * The Facebook token tracker created on cancel is stopped before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (accessTokenTracker != null) {
            accessTokenTracker.stopTracking();
        }
        super.onDestroy();
    }
}
