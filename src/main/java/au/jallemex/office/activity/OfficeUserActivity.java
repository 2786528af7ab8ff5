package au.jallemex.office.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.activity.MainActivityNew;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.officeuserdialogs.OfficeUserAddBottomSheet;
import au.jallemex.app.dialog.officeuserdialogs.OfficeUserNotificationsBottomSheet;
import au.jallemex.app.interfaces.OfficeUserCallback;
import au.jallemex.customer.activity.LoginActivity;

import com.arlib.floatingsearchview.FloatingSearchView;
import com.arlib.floatingsearchview.suggestions.model.SearchSuggestion;
import com.asksira.webviewsuite.WebViewSuite;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.UnregistrationListener;
import com.twilio.voice.Voice;

import dk.waxing.app.R;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Locale;

/**
 * Single screen for an office user whose fields are shared by UI click handlers, WebView client
 * callbacks and the JavaScript bridge, so the order in which flags and saved URLs are set before a
 * load decides how the finished page is handled.
 */
public class OfficeUserActivity extends BaseActivity {

    WebViewSuite wvOfficeUser;
    ViewGroup ll_notification;
    ViewGroup ll_progress;
    ViewGroup ll_progress_twilio;
    ViewGroup ll_nav;
    ViewGroup ll_search;
    ViewGroup ll_sync;
    TextView taRefresh;
    ProgressBar pb_refresh;
    AHBottomNavigation bottomNavigation;
    /**
     * Link from the launching intent's "url" extra, read in onCreate and again on every onResume.
     * After incoming-call registration, processHTML either loads it or, when it is the admin login
     * link, loads the calendar instead.
     */
    String url;
    /**
     * The make_call link saved when the user picks a Twilio call; processHTML parses its query for
     * the callee details once the token page has finished loading.
     */
    String makeCallInAppURL;
    /**
     * The open_mobile_map link saved for fieldworker maps; processHTML re-reads type, item_id, lat
     * and lon from it after the map-info page finishes.
     */
    String openMapInAppURL;

    /**
     * When true, onPageFinished passes the inner HTML of the element with id web-service-response
     * to processHTML. handleAdminMapLink sets it and processHTML clears it. It is tested before
     * the Twilio flag, so a map request is served first if both are set.
     */
    boolean runJavaScriptInjectCode = false;
    /**
     * When true, onPageFinished passes the whole html element's inner HTML to processHTML, and
     * onPageStarted lets the token page stay. When false, arriving at the token page is undone by
     * going back, or by loading the calendar when there is no history.
     */
    boolean runJavaScriptInjectCodeTwilio = false;
    /**
     * Chooses processHTML's branch for a received token: true registers the device for call
     * invites and stops there; false starts an outgoing call from makeCallInAppURL.
     */
    boolean registerForIncomingCalls = false;
    /**
     * Read once from preferences in onCreate; onCreateOptionsMenu uses it to show or hide the
     * switch-account item.
     */
    boolean is_switch_account;
    Toolbar myToolbar;
    FloatingSearchView floatingSearchView;
    /**
     * The "office_user_preference" store, holding last_url_visited and is_switch_account; it is
     * cleared completely when a logout page finishes.
     */
    private SharedPreferences preferences;
    /**
     * Pending multi-file callback from onShowFileChooser. Each callback should receive one value,
     * possibly null, so a new chooser first hands null to any older one, and onActivityResult
     * clears it after delivering the result.
     */
    public ValueCallback<Uri[]> uploadMessage;

    /**
     * Request code for the chooser started by onShowFileChooser; onActivityResult only checks it
     * on API 21 and above.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    /**
     * Request code for OfficeMapActivity; its result may carry a "link" path that onActivityResult
     * appends to RequestWrapper.FILE_PATH and loads.
     */
    public static final int REQUEST_ACTION_FROM_FIELDWORKER_PROFILE = 102;
    /**
     * Request code for the single-Uri openFileChooser overloads; onActivityResult only checks it
     * below API 21.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    /**
     * Single-Uri callback stored by the openFileChooser overloads and completed in the pre-21
     * branch of onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;

    /**
     * Casts MainApplication.sLastActivity to this class, so the cast throws ClassCastException if
     * the last recorded activity is of another type.
     */
    public static OfficeUserActivity getInstace() {
        return (OfficeUserActivity) MainApplication.sLastActivity;
    }

    public void setSelectedItem(){

    }

    /**
     * Only writes the given text to the log; no view is changed.
     */
    public void updateUI(String text){

        Log.i("sssss", "updateUI: "+text);

    }

    /**
     * Views, search and bottom navigation are bound before any load starts, because the first
     * load's client callbacks touch ll_progress, taRefresh, pb_refresh and ll_progress_twilio.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_office_user);

        wvOfficeUser =  findViewById(R.id.webViewSuite);
        myToolbar =  findViewById(R.id.my_toolbar);
        ll_notification =  findViewById(R.id.ll_notification);
        ll_search =  findViewById(R.id.ll_search);
        ll_progress =  findViewById(R.id.ll_progress);
        ll_progress_twilio =  findViewById(R.id.ll_progress_twilio);
        ll_nav =  findViewById(R.id.ll_nav);
        ll_sync =  findViewById(R.id.ll_sync);
        pb_refresh =  findViewById(R.id.pb_refresh);
        taRefresh = findViewById(R.id.ta_refresh);
        floatingSearchView = findViewById(R.id.floating_search_view);
        // The search view starts hidden; the ll_search click handler shows it.
        floatingSearchView.setVisibility(View.GONE);
        bottomNavigation =  findViewById(R.id.bottom_navigation);
        setUpSearch();
        setUpBottomNavigation();
        try {
            // All remaining setup shares one try block, so an exception at any step is recorded to
            // Crashlytics and skips the steps after it, including attaching the click listeners.
            setSupportActionBar(myToolbar);
            if (getIntent() != null){
                url = getIntent().getStringExtra("url");
            }
            // Preferences must be ready before the first load, since onPageStarted writes
            // last_url_visited through this field.
            preferences = getSharedPreferences("office_user_preference", MODE_PRIVATE);
            is_switch_account = preferences.getBoolean("is_switch_account", false);
            // WebView settings, the chrome client and the HTMLOUT bridge are installed before the
            // first startLoading call.
            prepareWebView();

            // For an admin "login as this user" link, that page loads first with AdminLogin set,
            // and its onPageFinished starts token registration. Any other url starts registration
            // at once, and processHTML loads url after the token arrives.
            if (url.contains("settings/user/login_as_this_user")){
                ll_progress_twilio.setVisibility(View.VISIBLE);
                AdminLogin = true;
                loadWebViewWithCustomLink(url);
            }
            else {
                registerForReceivingCalls();
            }
            // Positions 1, 2 and 3 of the notifications sheet open the general, SMS and discussion
            // notification pages; any other position does nothing. The notifications tab in the
            // bottom navigation uses the same mapping.
            ll_notification.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OfficeUserNotificationsBottomSheet.getInstanceOFOfficeUserNotifications(new OfficeUserCallback() {
                        @Override
                        public void itemClicked(int position, String action, String response) {
                            switch (position){
                                case 1:
                                    loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "notifications");
                                    break;
                                case 2:
                                    loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "sms/notifications");
                                    break;
                                case 3:
                                    loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "notifications?notification_type=discussion");
                                    break;
                                default:
                                    break;
                            }
                        }
                    }).show(getSupportFragmentManager(), "office_notification_dialog");
                }
            });

            // Shows the search view, re-attaches the search listener, and clears earlier
            // suggestions, text and query so each search starts empty.
            ll_search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                     try {
                            floatingSearchView.setVisibility(View.VISIBLE);
                            floatingSearchView.clearSuggestions();
                            search();
                            floatingSearchView.setSearchText("");
                            floatingSearchView.clearQuery();
                     } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                     }
                }
            });

            // Runs the page's own toggleNavBar function. evaluateJavascript exists from API 19;
            // older versions run the same call through a javascript: URL.
            ll_nav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                         if (Build.VERSION.SDK_INT >= 19) {
                             wvOfficeUser.getWebView().evaluateJavascript("toggleNavBar();", null);
                         }else {
                             wvOfficeUser.getWebView().loadUrl("javascript:toggleNavBar();");
                         }
                    } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });
            // Swaps the refresh label for a spinner and reloads last_url_visited; onPageStarted
            // swaps them back. When no URL is stored nothing loads, so the spinner stays until
            // some other page starts.
            ll_sync.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    taRefresh.setVisibility(View.GONE);
                    pb_refresh.setVisibility(View.VISIBLE);
                    String last_url= getSharedPreferences("office_user_preference", MODE_PRIVATE).getString("last_url_visited","");
                    if (last_url!=null && !last_url.trim().equalsIgnoreCase("")){
                        loadWebViewWithCustomLink(last_url);
                    }
                }
            });

        }
        catch (Exception e){
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Both flags are set before the load so that onPageStarted keeps the token page and
     * processHTML takes the registration branch; the Twilio overlay stays until a non-token page
     * finishes.
     */
    private void registerForReceivingCalls(){
        runJavaScriptInjectCodeTwilio = true;
        registerForIncomingCalls = true;
        ll_progress_twilio.setVisibility(View.VISIBLE);
        loadWebViewWithCustomLink("https://admin.office-portal.example/webservice/twilio-access-token?office_user=1&os=android&app_name=" + Utils.getAppName() + "&receive_calls=1");
    }

    /**
     * Installs the search listener. An empty query only shows a toast; otherwise the search page
     * is loaded with the text percent-encoded by Uri.encode, so "red car" becomes "red%20car".
     * Suggestion clicks are ignored.
     */
    private void search(){

        floatingSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {

            @Override
            public void onSuggestionClicked(SearchSuggestion searchSuggestion) {

            }

            @Override
            public void onSearchAction(String text) {
                try {
                        Log.i("OfficeUserActivity", "Query = " + text);
                        if (!text.equalsIgnoreCase("")){
                            ll_progress.setVisibility(View.VISIBLE);
                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH+"search?keywords="+Uri.encode(text));
                        }
                        else{
                            Toast.makeText(OfficeUserActivity.this,"Please type a word first", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        });
    }


    /**
     * Applies settings through WebViewSuite's setup hook so they are in place on the WebView it
     * creates. Mixed-content compatibility mode is only available, and only set, from API 21.
     */
    private void prepareWebView() {
        wvOfficeUser.interfereWebViewSetup(new WebViewSuite.WebViewSetupInterference() {
            @Override
            public void interfereWebViewSetup(WebView webView) {
                WebSettings webSettings = webView.getSettings();
                if (Build.VERSION.SDK_INT >= 21) {
                    webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
                webSettings.setAllowContentAccess(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webSettings.setAppCacheEnabled(true);
                webSettings.setDomStorageEnabled(true);
                webSettings.setDatabaseEnabled(true);
                webSettings.setGeolocationEnabled(true);
                webSettings.setAllowFileAccess(true);
                // Pages loaded from file URLs may not read other file URLs or any other origin,
                // while general file access stays enabled.
                webSettings.setAllowFileAccessFromFileURLs(false);
                webSettings.setAllowUniversalAccessFromFileURLs(false);
                webView.setWebChromeClient(new MyWebChromeClient());
                // Registered as "HTMLOUT" because the scripts injected in onPageFinished call
                // window.HTMLOUT.processHTML.
                wvOfficeUser.getWebView().addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
            }
        });
    }

    class MyWebChromeClient extends WebChromeClient {

        // For file uploading
        protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            OfficeUserActivity.this.startActivityForResult(
                    Intent.createChooser(i, "File Chooser"),
                    FILECHOOSER_RESULTCODE);
        }

        /**
         * Hands null to any earlier pending callback so its page is not left waiting, then widens
         * the WebView's chooser intent to any openable type. If no activity can handle it, the
         * callback is dropped and false is returned, telling the WebView the callback will not be
         * invoked; true means onActivityResult will deliver the result.
         */
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }

            uploadMessage = filePathCallback;

            Intent intent = fileChooserParams.createIntent();
            try {
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                OfficeUserActivity.this.startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                uploadMessage = null;
                Toast.makeText(OfficeUserActivity.this, "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                       String acceptType, String capture) {
            mUploadMessage = uploadMsg;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            OfficeUserActivity.this.startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILECHOOSER_RESULTCODE);
        }

        protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            OfficeUserActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * Central entry point for navigation. A link containing "switchAccount" never loads; it opens
     * the confirmation dialog instead. Every call installs a new client that captures
     * finalSwitchAccount, so the latest call decides whether a later logout passes the
     * switchAccount extra. For example, choosing switch account installs a client with true; the
     * dialog's confirm button then starts the logout page with startLoading directly, and that
     * page's onPageFinished sees true.
     */
    public  void loadWebViewWithCustomLink(String link) {
        boolean finalSwitchAccount;
        if (link.contains("switchAccount")){
            switchAccountDialog();
            finalSwitchAccount = true;
        }
        else {
            wvOfficeUser.startLoading(link);
            Log.i("OfficeUserActivity", " OfficeUserActivity link  "+ link);
            finalSwitchAccount = false;
        }
        // The client is replaced after the load has been requested. Its callbacks read the
        // activity's fields when they fire, so flag changes made after this call still take
        // effect.
        wvOfficeUser.customizeClient(new WebViewSuite.WebViewSuiteCallback() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                Log.i("OfficeUserActivity", "DEBUG: onPageStarted : "+url);
                // Reaching the token page while no token is expected is undone: the view goes back
                // in history, or loads the calendar when there is none.
                if (url.contains("webservice/twilio-access-token") && !runJavaScriptInjectCodeTwilio){

                    if (wvOfficeUser.getWebView().canGoBack()){
                        wvOfficeUser.getWebView().goBack();
                    }
                    else {
                        loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "calendar");
                    }
                }
                // Each non-logout page start is saved as last_url_visited for the sync button;
                // logout pages are excluded so a sync never repeats a logout.
                if (!url.contains("logout")){
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("last_url_visited", url);
                    editor.apply();
                }
                // Clears the progress overlay set by shouldOverrideUrlLoading or search and
                // restores the refresh label once the new page begins.
                if (ll_progress.getVisibility() == View.VISIBLE){
                    ll_progress.setVisibility(View.GONE);
                }
                taRefresh.setVisibility(View.VISIBLE);
                pb_refresh.setVisibility(View.GONE);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                Log.i("OfficeUserActivity", "DEBUG: onPageFinished : "+url);
                // At most one script is injected per finished page, and the map flag wins. The
                // javascript: URL runs inside the page and passes the chosen HTML to processHTML
                // on the bridge.
                if (runJavaScriptInjectCode){
                    wvOfficeUser.getWebView().loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementById('web-service-response').innerHTML);");
                }
                else if (runJavaScriptInjectCodeTwilio){
                    wvOfficeUser.getWebView().loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByTagName('html')[0].innerHTML);");
                }
                // A finished logout page wipes every stored preference, opens a start screen, and
                // finishes this activity so back cannot return to the portal.
                if (url.contains("logout")){
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.clear();
                    editor.apply();
                    Intent intent;
                    // One specific package name restarts at MainActivityNew; all others go to
                    // LoginActivity.
                    if (getPackageName().trim().equals("au.octopuspro.app")){
                        intent = new Intent(OfficeUserActivity.this, MainActivityNew.class);
                    }
                    else {
                        intent = new Intent(OfficeUserActivity.this, LoginActivity.class);
                    }
                    // True only when this client was installed by a switchAccount call, so the
                    // next screen can tell that an account switch was requested.
                    if (finalSwitchAccount){
                        intent.putExtra("switchAccount", true);
                    }

                    startActivity(intent);
                    finish();
                }
                // The Twilio overlay is hidden once any non-token page finishes, unless an admin
                // login is still waiting to start registration.
                if (!url.contains("webservice/twilio-access-token") && !AdminLogin){
                    ll_progress_twilio.setVisibility(View.GONE);
                }
                // The first page finished after an admin "login as this user" load clears
                // AdminLogin and starts token registration. Because url is still the login link,
                // processHTML then loads the calendar.
                if (AdminLogin){
                    AdminLogin = false;
                    registerForReceivingCalls();
                }
            }

            // Shows the progress overlay for every navigation. Map, make_call and sms: links are
            // handled natively and return true so the WebView does not load them; each handler
            // hides the overlay again. Every other URL returns false and loads in the WebView.
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String webURL) {
                ll_progress.setVisibility(View.VISIBLE);
                Log.i("OfficeUserActivity", "DEBUG: shouldOverrideUrlLoading url = "+ webURL);
                if (webURL.contains("open_mobile_map")){
                    handleAdminMapLink(webURL);
                    return true;
                }
                else if (webURL.contains("keyword=make_call")){
                    handleMakeCallAction(webURL);
                    return true;
                }
                else if (webURL.startsWith("sms:")){
                    handleSMSLink(webURL);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Receives HTML strings from injected page scripts. Bridge methods run on a thread other than
     * the UI thread, so view and WebView work is posted back to the view. Any exception is only
     * printed.
     */
    class MyJavaScriptInterface {
        @JavascriptInterface
        public void processHTML(String html) {
            try {
                Log.i("OfficeUserActivity", " response page received");

                // Map branch: the flag is cleared first so later page finishes do not resend HTML.
                // The query values come from the saved openMapInAppURL rather than the page, and
                // the page HTML is passed to the map screen as "response".
                if (runJavaScriptInjectCode){
                    runJavaScriptInjectCode = false;
                    Uri uri = Uri.parse(openMapInAppURL);

                    String type = uri.getQueryParameter("type");
                    String item_id = uri.getQueryParameter("item_id");
                    String lat = uri.getQueryParameter("lat");
                    String lon = uri.getQueryParameter("lon");

                    // Steps the WebView back off the map-info page, or to the contractor-info page
                    // for the item when there is no history, while the map screen opens on top.
                    wvOfficeUser.getWebView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (wvOfficeUser.getWebView().canGoBack()){
                                ll_progress.setVisibility(View.VISIBLE);
                                wvOfficeUser.getWebView().goBack();
                            }
                            else {
                                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "settings/contractor-info/" + item_id);
                            }
                        }
                    });

                    Intent intent = new Intent(OfficeUserActivity.this, OfficeMapActivity.class);
                    intent.putExtra("type", type);
                    intent.putExtra("item_id", item_id);
                    intent.putExtra("lat", lat);
                    intent.putExtra("lon", lon);
                    intent.putExtra("response", html);
                    startActivityForResult(intent,REQUEST_ACTION_FROM_FIELDWORKER_PROFILE);

                }
                else if (runJavaScriptInjectCodeTwilio){
                    // The token is the page HTML with every tag removed by the non-greedy pattern;
                    // for example "<body><pre>abc</pre></body>" becomes "abc".
                    String capabilityToken = html.replaceAll("\\<.*?>","");
                    Log.i("OfficeUserActivity", "capabilityToken in admin received");
                    // Registration branch: the token goes to
                    // MainApplication.registerForCallInvites and both flags are cleared. The token
                    // is stored so unregisterDeviceFromReceivingCalls can use it later, the
                    // pending url (or the calendar for an admin login link) is loaded, and the
                    // method returns without starting a call.
                    if (registerForIncomingCalls){
                        MainApplication.registerForCallInvites(capabilityToken);
                        runJavaScriptInjectCodeTwilio = false;
                        registerForIncomingCalls = false;
                        SharedPreferenceConstant.setTwilioAccessToken(OfficeUserActivity.this, capabilityToken);
                        wvOfficeUser.post(new Runnable() {
                            @Override
                            public void run() {
                                if (url.contains("settings/user/login_as_this_user")) {
                                    loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "calendar");
                                }
                                else {
                                    loadWebViewWithCustomLink(url);
                                }
                            }
                        });

                        return; // no need for continue.
                    }


                    // Outgoing-call branch: both flags are cleared before parsing, so a failure
                    // below still leaves later pages unaffected. Parameters come from the saved
                    // make_call link, and any that are missing come back as "".
                    runJavaScriptInjectCodeTwilio = false;
                    registerForIncomingCalls = false;

                    String query = new URL(makeCallInAppURL).getQuery();
                    String[][] params = GetParameters(query);

                    String phoneNumber = getParameterByName(params,"mobile_number");
                    String companyID = getParameterByName(params,"company_id");
                    String callerUserRole = getParameterByName(params,"caller_user_role");
                    String calleeUserRole = getParameterByName(params,"callee_user_role");
                    String callerID = getParameterByName(params,"caller_id");
                    String calleeID = getParameterByName(params,"callee_id");
                    String callee_name = getParameterByName(params,"callee_name");
                    String callee_avatar = getParameterByName(params,"callee_avatar");
                    String item_id = getParameterByName(params,"item_id");
                    String item_type = getParameterByName(params,"item_type");
                    String calleeIdentity = getParameterByName(params,"callee_identity");

                    // Leaves the token page by going back, or by loading the calendar when there
                    // is no history, while the call screen opens.
                    wvOfficeUser.getWebView().post(new Runnable() {
                        @Override
                        public void run() {
                            if (wvOfficeUser.getWebView().canGoBack()){
                                ll_progress.setVisibility(View.VISIBLE);
                                wvOfficeUser.getWebView().goBack();
                            }
                            else {
                                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "calendar");
                            }
                        }
                    });

                    // The call screen receives the freshly fetched token together with every
                    // parsed caller, callee and item parameter.
                    Intent intent = new Intent(OfficeUserActivity.this, TwilioCallsFromAdminActivity.class);
                    intent.putExtra("phoneNumber", phoneNumber);
                    intent.putExtra("companyID", companyID);
                    intent.putExtra("capabilityToken", capabilityToken);
                    intent.putExtra("callerUserRole", callerUserRole);
                    intent.putExtra("calleeUserRole", calleeUserRole);
                    intent.putExtra("callerID", callerID);
                    intent.putExtra("calleeID", calleeID);
                    intent.putExtra("callee_name", callee_name);
                    intent.putExtra("callee_avatar", callee_avatar);
                    intent.putExtra("item_id", item_id);
                    intent.putExtra("item_type", item_type);
                    intent.putExtra("calleeIdentity", calleeIdentity);
                    startActivity(intent);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Confirming first unregisters this device from incoming calls and then starts the logout page
     * directly with startLoading. The client installed by the switchAccount call is therefore
     * still in place, so the logout's onPageFinished adds the switchAccount extra. Cancel only
     * dismisses the dialog.
     */
    private void switchAccountDialog() {
        try {
            final AlertDialog dialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(getString(R.string.please_confirm))
                    .setMessage(getString(R.string.switch_account_fieldwoker))
                    .setPositiveButton(getString(R.string.switch_account), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            unregisterDeviceFromReceivingCalls();
                            wvOfficeUser.startLoading(RequestWrapper.FILE_PATH + "logout");
                            dialog.dismiss();
                        }})
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    })
                    .create();
            // Buttons are recolored in the show listener, when the dialog's buttons exist.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                }
            });
            dialog.show();

        }
        catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Back walks the WebView history; the activity finishes only when there is no page to go back
     * to.
     */
    @Override
    public void onBackPressed() {
        if (!wvOfficeUser.goBackIfPossible()){
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The switch-account item is shown only when the is_switch_account preference read in onCreate
     * was true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.office_user_menu, menu);
        MenuItem checkAble = menu.findItem(R.id.menu_switch_account);
        checkAble.setVisible(is_switch_account);

        return true;
    }
    /**
     * Menu entries map to portal paths under RequestWrapper.FILE_PATH. The add sheet uses the same
     * five positions as the add tab, switch company runs the page's showCompanyList function, and
     * switch account and logout go through loadWebViewWithCustomLink so switchAccount opens the
     * dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_add:
                OfficeUserAddBottomSheet.getInstanceOFOfficeUserAddBottomSheet(new OfficeUserCallback() {
                    @Override
                    public void itemClicked(int position, String action, String response) {
                        switch (position){
                            case 1:
                                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "inquiry/add");
                                break;
                            case 2:
                                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "booking-add");
                                break;
                            case 3:
                                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "booking-add?toEstimate=1");
                                break;
                            case 4:
                                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "complaint/create");
                                break;
                            case 5:
                                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "customer/add?web_view=1");
                                break;
                            default:
                                break;
                        }
                    }
                }).show(getSupportFragmentManager(), "office_add_dialog");
                return true;
            case R.id.menu_my_account:
                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH+ "myAccount");
                return true;
            case R.id.menu_my_messages:
                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "internalMessages");
                return true;
            case R.id.menu_switch_company:
                try {
                    if (Build.VERSION.SDK_INT >= 19) {
                        wvOfficeUser.getWebView().evaluateJavascript("showCompanyList();", null);
                    }
                    else {
                        wvOfficeUser.getWebView().loadUrl("javascript:showCompanyList();");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                return true;
            case R.id.menu_change_my_email:
                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "change/email");
                return true;
            case R.id.menu_change_my_password:
                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "change/password");
                return true;
            case R.id.menu_switch_account:
                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "switchAccount");
                return true;
            case R.id.menu_logout:
                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "logout");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Does nothing unless a token was stored at registration. It then fetches the current FCM
     * token asynchronously and asks Twilio Voice to unregister that token, only logging the
     * outcome. It returns before either step completes, so a caller's next action, such as the
     * logout load, runs alongside it.
     */
    public static void unregisterDeviceFromReceivingCalls(){
        try {
            String twilio_access_token = SharedPreferenceConstant.getTwilioAccessToken(MainApplication.sLastActivity);
            if (twilio_access_token != null && !twilio_access_token.equalsIgnoreCase("")){
                FirebaseMessaging.getInstance().getToken()
                        .addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (!task.isSuccessful()) {
                                    Log.w("OfficeUserActivity", "Fetching FCM registration token failed", task.getException());
                                    return;
                                }
                                String fcmToken = task.getResult();
                                // The stored access token and the FCM token together identify the
                                // registration being removed; a failed FCM fetch logs a warning
                                // and skips unregistering.
                                Voice.unregister(twilio_access_token, Voice.RegistrationChannel.FCM, fcmToken, new UnregistrationListener() {
                                    @Override
                                    public void onUnregistered(String accessToken, String fcmToken) {
                                        String message = "Successfully unRegistering FCM " + fcmToken;
                                        Log.d("OfficeUserActivity", message);
                                    }

                                    @Override
                                    public void onError(RegistrationException error, String accessToken, String fcmToken) {
                                        String message = String.format(Locale.US, "unRegistering Error: %d, %s", error.getErrorCode(), error.getMessage());
                                        Log.e("OfficeUserActivity", message);
                                    }
                                });
                            }
                        });
           }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Colors the search view. Its home action hides the search view and shows the toolbar, and
     * losing focus hides the keyboard.
     */
    public void setUpSearch(){

        try {
            floatingSearchView.setViewTextColor(ContextCompat.getColor(MainApplication.getContext(),R.color.color_gray_333));
            floatingSearchView.setHintTextColor(ContextCompat.getColor(MainApplication.getContext(),R.color.color_gray_ccc));
            floatingSearchView.setDividerColor(ContextCompat.getColor(MainApplication.getContext(),R.color.color_white));

            floatingSearchView.setOnHomeActionClickListener(new FloatingSearchView.OnHomeActionClickListener() {
                @Override
                public void onHomeClicked() {
                    try {
                        myToolbar.setVisibility(View.VISIBLE);
                        floatingSearchView.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            });

            floatingSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
                @Override
                public void onFocus() {
                }

                @Override
                public void onFocusCleared() {
                    Utils.hideMyKeyboard(floatingSearchView);
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Re-reads url from the current intent on every resume but loads it only when the
     * fromNotification extra is true. That extra is removed before loading so a later resume with
     * the same intent does not reload the page.
     */
    @Override
    protected void onResume() {
        super.onResume();
        boolean is_fromNotification = false;
        if (getIntent() != null){
            url = getIntent().getStringExtra("url");
            is_fromNotification = getIntent().getBooleanExtra("fromNotification", false);
        }
        if (is_fromNotification){
            getIntent().removeExtra("fromNotification");
            loadWebViewWithCustomLink(url);
        }
    }
    /**
     * Items are added in the order back, forward, calendar, add, notifications, so the listener's
     * positions 0 to 4 follow that order rather than the item variable numbering, where item4 is
     * added before item3.
     */
    private void setUpBottomNavigation() {
        AHBottomNavigationItem item1 = new AHBottomNavigationItem("", R.drawable.ic_keyboard_arrow_left_black_24dp);
        AHBottomNavigationItem item2 = new AHBottomNavigationItem("", R.drawable.ic_keyboard_arrow_right_white_24dp);
        AHBottomNavigationItem item3 = new AHBottomNavigationItem("", R.drawable.ic_add_gray_24dp);
        AHBottomNavigationItem item4 = new AHBottomNavigationItem("", R.drawable.fa_calendar);
        AHBottomNavigationItem item5 = new AHBottomNavigationItem("", R.drawable.fa_bell);

        bottomNavigation.addItem(item1);
        bottomNavigation.addItem(item2);
        bottomNavigation.addItem(item4);
        bottomNavigation.addItem(item3);
        bottomNavigation.addItem(item5);

        // getColor with a theme argument exists from API 23; older versions use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.color_gray_f9_transparent, getTheme()));
        } else {
            bottomNavigation.setDefaultBackgroundColor(getResources().getColor(R.color.color_gray_f9_transparent));
        }

        bottomNavigation.setAccentColor(getResources().getColor(R.color.color_gray_606060));
        bottomNavigation.setInactiveColor(getResources().getColor(R.color.color_gray_606060));
        bottomNavigation.setForceTint(true);
        bottomNavigation.setTranslucentNavigationEnabled(false);
        bottomNavigation.setTitleState(AHBottomNavigation.TitleState.ALWAYS_HIDE);
        bottomNavigation.setNotificationBackgroundColor(getResources().getColor(android.R.color.holo_red_light));
        // Set listeners
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {

                // Positions 0 and 1 step back and forward through WebView history with the
                // progress overlay shown, and tint the item faded gray when there is nowhere to
                // go. Position 2 loads the calendar, and 3 and 4 open the add and notifications
                // sheets. Every position returns true.
                switch (position) {
                    case 0:
                        try {
                            if (wvOfficeUser.getWebView().canGoBack()){
                                ll_progress.setVisibility(View.VISIBLE);
                                wvOfficeUser.getWebView().goBack();
                            }
                            else {
                                bottomNavigation.getItem(0).setColor(getResources().getColor(R.color.color_gray_333_transparent_30));
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        break;

                    case 1:
                        try {
                            if (wvOfficeUser.getWebView().canGoForward()){
                                ll_progress.setVisibility(View.VISIBLE);
                                wvOfficeUser.getWebView().goForward();
                            }
                            else{
                                bottomNavigation.getItem(1).setColor(getResources().getColor(R.color.color_gray_333_transparent_30));
                            }

                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        break;

                    case 2:
                        try {
                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "calendar");
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        try {
                            OfficeUserAddBottomSheet.getInstanceOFOfficeUserAddBottomSheet(new OfficeUserCallback() {
                                @Override
                                public void itemClicked(int position, String action, String response) {
                                    switch (position){
                                        case 1:
                                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "inquiry/add");
                                            break;
                                        case 2:
                                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "booking-add");
                                            break;
                                        case 3:
                                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "booking-add?toEstimate=1");
                                            break;
                                        case 4:
                                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "complaint/create");
                                            break;
                                        case 5:
                                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "customer/add?web_view=1");
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }).show(getSupportFragmentManager(), "office_add_dialog");
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        break;
                    case 4:
                        try {
                            OfficeUserNotificationsBottomSheet.getInstanceOFOfficeUserNotifications(new OfficeUserCallback() {
                                @Override
                                public void itemClicked(int position, String action, String response) {
                                    switch (position){
                                        case 1:
                                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "notifications");
                                            break;
                                        case 2:
                                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "sms/notifications");
                                            break;
                                        case 3:
                                            loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + "notifications?notification_type=discussion");
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }).show(getSupportFragmentManager(), "office_notification_dialog");
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }

                return true;
            }
        });

    }

    /**
     * A map-screen result with data loads its "link" path. File results are then routed by API
     * level: from 21, only REQUEST_SELECT_FILE is handled and the result is parsed into a Uri
     * array by FileChooserParams.parseResult. Below 21, FILECHOOSER_RESULTCODE delivers the data
     * Uri only on RESULT_OK and null otherwise, and any other request code, including the map
     * screen's, shows the upload-failed toast.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_ACTION_FROM_FIELDWORKER_PROFILE && intent != null) {
            try {
                loadWebViewWithCustomLink(RequestWrapper.FILE_PATH + intent.getStringExtra("link"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (Build.VERSION.SDK_INT >= 21){
            if (requestCode == REQUEST_SELECT_FILE) {
                // No pending callback means the result has already been delivered or was never
                // requested, so nothing is sent.
                if (uploadMessage == null) {
                    return;
                } else {
                    uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                }
                // Cleared after delivery so the next chooser does not pass a value to a callback
                // that was already completed.
                uploadMessage = null;
            }
        } else {
            if(requestCode == FILECHOOSER_RESULTCODE){
                if (mUploadMessage == null)
                    return;
                Uri result = null;
                if (intent != null && resultCode == RESULT_OK)
                    result = intent.getData();
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }else
                Toast.makeText(OfficeUserActivity.this, "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Worked example: "sms:+123?body=Hi%20there" splits on ':' or '?' into "sms", "+123" and
     * "body=Hi%20there", giving the number "+123". The part after "body=" decodes to "Hi there"
     * and becomes the sms_body extra. With no number, as in "sms:?body=x", the second part is
     * empty and the intent targets bare "smsto:".
     */
    protected void handleSMSLink(String smsActionLink) {
        try {
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            String[] splittedString = smsActionLink.split("[:?]");
            String phoneNumber = "";
            if (splittedString.length>1){
                phoneNumber = splittedString[1];
            }

            if (!TextUtils.isEmpty(phoneNumber)) {
                sendIntent.setData(Uri.parse("smsto:" + phoneNumber));
            } else {
                sendIntent.setData(Uri.parse("smsto:"));
            }

            // Everything after the first "body=" is taken as the body, and a decoding failure
            // keeps the raw text; an empty body adds no extra.
            if (smsActionLink.contains("body=")){
                splittedString = smsActionLink.split("body=");
                if (splittedString.length > 1){
                    String body = splittedString[1];
                    try {
                        body = URLDecoder.decode(body, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    if (!TextUtils.isEmpty(body)) {
                        sendIntent.putExtra("sms_body", body);
                    }
                }

            }
            ll_progress.setVisibility(View.GONE);
            // The SENDTO intent starts only if some app can resolve it; otherwise a toast is
            // shown.
            if (sendIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(sendIntent);
            } else {
                Toast.makeText(this, "No SMS app found.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A fieldworker map needs server data first, so the link is saved, the map flag is set, and
     * the map-info page is loaded. Its web-service-response element then reaches processHTML,
     * which opens the map. Any other type, including a missing one, opens the map screen at once
     * with the query values, each null when absent.
     */
    private void handleAdminMapLink(String openMapInAppURL) {
        Uri uri = Uri.parse(openMapInAppURL);
        String type = uri.getQueryParameter("type");
        String item_id = uri.getQueryParameter("item_id");
        String lat = uri.getQueryParameter("lat");
        String lon = uri.getQueryParameter("lon");
        ll_progress.setVisibility(View.GONE);
        if (type != null && type.equalsIgnoreCase("fieldworker")){
            runJavaScriptInjectCode = true;
            this.openMapInAppURL = openMapInAppURL;
            String link = RequestWrapper.FULL_PATH + "office-user/get-map-info?type=fieldworker&item_id=" +item_id + "&os=android";
            loadWebViewWithCustomLink(link);
        }
        else {
            Intent intent = new Intent(OfficeUserActivity.this, OfficeMapActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("item_id", item_id);
            intent.putExtra("lat", lat);
            intent.putExtra("lon", lon);
            startActivityForResult(intent, REQUEST_ACTION_FROM_FIELDWORKER_PROFILE);
        }
    }

    /**
     * Reads mobile_number and use_twilio from the link's query. A malformed URL leaves both empty,
     * which leads to a regular call with an empty number. Only use_twilio "1" offers the Twilio or
     * regular-call dialog; any other value dials straight away.
     */
    private void handleMakeCallAction(final String myURL) {
        String mobileNumber = "";
        String useTwilio = "";
        try {
            URL url = new URL(myURL);
            String query = url.getQuery();
            String[][] params = GetParameters(query);
            mobileNumber = getParameterByName(params,"mobile_number");
            useTwilio = getParameterByName(params,"use_twilio");
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        ll_progress.setVisibility(View.GONE);
        if (useTwilio != null && useTwilio.equalsIgnoreCase("1")){
            try {
                    final String finalMobileNumber = mobileNumber;
                    new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setMessage(getString(R.string.how_to_call))
                    .setPositiveButton(getString(R.string.twilio_call), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            try {
                                // From API 23 a Twilio call needs call and microphone permission.
                                // Without it, this tap only requests the permission and starts no
                                // call.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                if (!CheckAndRequestPermission.hasCallAndMicPermission(OfficeUserActivity.this)) {
                                                    CheckAndRequestPermission.requestCallAndMicPermission(OfficeUserActivity.this);
                                                }
                                                else {
                                                    // Shows the Twilio overlay, sets the Twilio flag and
                                                    // saves the link before loading the token page.
                                                    // registerForIncomingCalls is left as it is, and
                                                    // processHTML uses the link for an outgoing call
                                                    // when that flag is false.
                                                    ll_progress_twilio.setVisibility(View.VISIBLE);
                                                    runJavaScriptInjectCodeTwilio = true;
                                                    makeCallInAppURL = myURL;
                                                    loadWebViewWithCustomLink("https://admin.office-portal.example/webservice/twilio-access-token?office_user=1&os=android&app_name=" + Utils.getAppName() + "&receive_calls=1");
                                                }
                                            }
                                else {
                                    ll_progress_twilio.setVisibility(View.VISIBLE);
                                    runJavaScriptInjectCodeTwilio = true;
                                    makeCallInAppURL = myURL;
                                    loadWebViewWithCustomLink("https://admin.office-portal.example/webservice/twilio-access-token?office_user=1&os=android&app_name=" + Utils.getAppName() + "&receive_calls=1");
                                }
                                dialog.dismiss();
                            }
                            catch (Exception e){
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    })
                            .setNegativeButton(getString(R.string.regular_call), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                makeReqularCall(finalMobileNumber);
                                dialog.dismiss();
                            }
                            catch (Exception e){
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }})
                    .create()
                    .show();
            }
            catch (Exception e){
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        else {
            makeReqularCall(mobileNumber);
        }
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in and places no call itself.
     * Devices reporting PHONE_TYPE_NONE get a not-supported message instead, and a null
     * TelephonyManager does nothing.
     */
    private void makeReqularCall(String mobileNumber) {
        TelephonyManager telephonyManager = ((TelephonyManager)MainApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE));
        if(telephonyManager != null) {
            if(telephonyManager .getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ){
                MsgWrapper.MsgDeviceNotSupportCall();

            }else {
                Log.i("OfficeUserActivity", "parse number is " + Uri.parse("tel:" + mobileNumber).toString());
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+mobileNumber ));
                startActivity(callIntent);
            }
        }
    }

    /**
     * Splits a query into key and value pairs. For example "mobile_number=%2B123&use_twilio=1"
     * gives [["mobile_number","+123"],["use_twilio","1"]]. Values are split with limit 2, so
     * "a=b=c" gives value "b=c", and a pair without '=' gets "". Only values are passed through
     * Uri.decode; keys stay encoded. A null query or any other exception returns null.
     */
    private String[][] GetParameters(String q) {
        try {

            final String[] pairs = q.split("&");
            String[][] thisArray = new String[pairs.length][2];
            for (int i = 0; i < pairs.length; i++) {

                thisArray[i][0] = pairs[i].split("=")[0];

                if (pairs[i].split("=", 2).length>1)
                {
                    thisArray[i][1] = pairs[i].split("=", 2)[1];

                }else
                {
                    thisArray[i][1] = "";
                }

                thisArray[i][1] = Uri.decode(thisArray[i][1]);
            }
            return thisArray;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the value of the first key that matches case-insensitively. It returns "" when there
     * is no match or params is null, so a missing parameter looks the same as an empty one.
     */
    private String getParameterByName(String[][] params, String name) {
        if (params!= null){
            for (String[] p : params) {
                if (p[0].equalsIgnoreCase(name)) {
                    return p[1];
                }
            }
        }
        return "";
    }

    /**
     * Set in onCreate for admin "login as this user" links. The next onPageFinished consumes it
     * once to start token registration, and while it is true the Twilio overlay stays visible.
     */
    boolean AdminLogin = false;

}
