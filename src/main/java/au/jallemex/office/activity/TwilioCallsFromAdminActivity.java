/*
 * Runs a full-screen voice call screen on the Twilio Voice SDK. It either places an outgoing call
 * built from launch extras or handles an incoming invite that arrives by intent or local
 * broadcast. Call details and state (the connected flag, timer bases, mute and speaker) are
 * written to the "TwilioCallPreferences" store, and the live Call and invite are parked in static
 * fields on MainApplication, so a relaunch from the ongoing-call notification rebuilds the screen
 * instead of dialling again. The Call.Listener callbacks drive the screen: onConnected starts the
 * timer, and a disconnect, failure, reject or cancel resets audio, clears the stored state and
 * leaves the screen. While a connected call is paused, an ongoing notification with an end-call
 * action is posted through a bound service.
 */
package au.jallemex.office.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.service.TwilioKillNotificationsService;
import au.jallemex.app.twilio.twilionew.IncomingCallNotificationService;
import au.jallemex.app.twilio.twilionew.SoundPoolManager;
import au.jallemex.app.view.RoundedTransformation;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.CallInvite;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.Voice;

import dk.waxing.app.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONArray;

/**
 * Acts as its own Call.Listener, so every Voice.connect and invite accept made here reports back
 * to this instance, and as the click listener for the mute, speaker, answer and hang-up views.
 */
public class TwilioCallsFromAdminActivity extends AppCompatActivity implements Call.Listener, View.OnClickListener {
    private static final String TAG = TwilioCallsFromAdminActivity.class.getCanonicalName();

    /**
     * Access token taken only from the launch extra and handed unchanged to ConnectOptions.Builder
     * in makeCall; nothing in this class fetches or refreshes it.
     */
    private String capabilityToken;

    /**
     * The current Call. makeCall and onConnected set it, the restore path takes it from
     * MainApplication.mTwilioConnection, and disconnect and the failure callbacks null it.
     */
    private Call activeConnection;
    private String phoneNumber;
    private String companyID;
    private String callerUserRole;
    private String calleeUserRole;
    private String callerID;
    private String calleeID;
    private String item_id;
    private String item_type;
    private Date dateTime;
    /**
     * Stays empty until a hang-up click or onDisconnected reads the SID from activeConnection; it
     * is then sent as "call_sid" in the call log.
     */
    private String callSID = "";
    /**
     * The value 10 serves both as the id of the ongoing-call notification and as the marker put in
     * the "is_from_end_call_notification" and "is_from_notification_click" extras and in the
     * stored preferences.
     */
    private int CALL_NOTIFY_ID = 10;
    /**
     * Kept after addNotification builds it, so setCallUI and the avatar download can re-post the
     * same notification with a new timer or large icon.
     */
    NotificationCompat.Builder builder = null;
    /**
     * Set by every hang-up path so that onPause stops posting the ongoing-call notification for a
     * call that is ending.
     */
    boolean isFromHangUpClick = false;
    /**
     * Checked before and after the number lookup, so a hang-up that happens while the lookup is
     * running prevents makeCall.
     */
    boolean isHangUpClicked = false;
    private String callee_Name;
    private String calleeIdentity;
    private String callee_avatar;
    SharedPreferences mTwilioPrefs;
    private int is_from_notification, savedVolumeControlStream, isFromNotificationClick;
    /**
     * startBaseTimer is on the SystemClock.elapsedRealtime scale used by Chronometer.setBase;
     * startNotificationTimer is wall-clock milliseconds for the notification's setWhen.
     */
    long startBaseTimer, startNotificationTimer;
    /**
     * Guards registerReceiver and unregisterReceiver, which are called on every resume and pause,
     * so the receiver is never registered twice or unregistered while not registered.
     */
    private boolean isReceiverRegistered = false;
    /**
     * Avatar bitmap cached by uploadCustomerImage, so a later addNotification reuses it instead of
     * downloading it again.
     */
    Bitmap userAvatar;
    private TextView tvStatus;
    LinearLayout llHangUpCall, llAnswerCall;
    TextView tvName;
    ImageView ivAvatar;
    TextView tvMute, tvVideo, tvSpeaker;


    /*
     * Invite of the incoming call, if any
     */
    private CallInvite activeCallInvite;
    private int activeCallNotificationId;
    private AudioManager audioManager;
    /**
     * Audio mode saved when setAudioFocus(true) takes focus and put back by setAudioFocus(false).
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    PowerManager powerManager;
    SensorManager sensorManager;
    SensorEventListener proximityListener;
    boolean near = false;
    private PowerManager.WakeLock wakeLock;
    /**
     * Fallback flag for newWakeLock, kept when the reflective lookup in onCreate fails.
     */
    private int wakeLockFlag = 32;
    Sensor proximitySensor;

    /**
     * Toggled by the mute and speaker buttons and persisted, so a screen rebuilt from the
     * notification shows and keeps the same state.
     */
    private boolean speakerPhone, muteMicrophone;

    private NotificationManager notificationManager;
    private Chronometer chronometer;
    private VoiceBroadcastReceiver voiceBroadcastReceiver;

    /**
     * Read from the "app_visible" extra, with a default of true. When true, ending the call just
     * finishes; when false, the end paths first reopen OfficeUserActivity at the last visited URL.
     */
    boolean isAPPVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flags and the action-bar feature are set before super.onCreate and
        // setContentView; requestFeature throws once content has been added.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.requestFeature(Window.FEATURE_ACTION_BAR);
        if (getActionBar() != null) {
            getActionBar().hide();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calling);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Other code reads strings through this static, such as the notification title, the
        // channel name and the permission dialog text, so it must point at this screen before any
        // of those run.
        MainApplication.sLastActivity = this;
        mTwilioPrefs = getApplicationContext().getSharedPreferences("TwilioCallPreferences", MODE_PRIVATE);
        // Captured once per creation and sent as the call log's "time" field.
        dateTime = new Date();
        if (getIntent() != null) {
            phoneNumber = getIntent().getStringExtra("phoneNumber");
            companyID = getIntent().getStringExtra("companyID");
            callerUserRole = getIntent().getStringExtra("callerUserRole");
            calleeUserRole = getIntent().getStringExtra("calleeUserRole");
            callerID = getIntent().getStringExtra("callerID");
            calleeID = getIntent().getStringExtra("calleeID");
            callee_Name = getIntent().getStringExtra("callee_name");
            item_id = getIntent().getStringExtra("item_id");
            item_type = getIntent().getStringExtra("item_type");
            callee_avatar = getIntent().getStringExtra("callee_avatar");
            capabilityToken = getIntent().getStringExtra("capabilityToken");
            calleeIdentity = getIntent().getStringExtra("calleeIdentity");
            is_from_notification = getIntent().getIntExtra("is_from_end_call_notification", 0);
            isFromNotificationClick = getIntent().getIntExtra("is_from_notification_click", 0);
            // The defaults make a first launch start its timers from now; a launch from the
            // notification carries the original start values instead.
            startBaseTimer = getIntent().getLongExtra("start_base_timer", SystemClock.elapsedRealtime());
            startNotificationTimer = getIntent().getLongExtra("start_timer_for_notification", System.currentTimeMillis());
            // For a callee with role "user", the call goes to a client identity instead of a phone
            // number. For example, an empty calleeIdentity and calleeID "42" give phoneNumber
            // "user_42", and retrieveAccessToken then skips the number lookup for that role.
            if (calleeUserRole != null && calleeUserRole.equalsIgnoreCase("user")) {
                if (calleeIdentity == null || calleeIdentity.equalsIgnoreCase("")) {
                    calleeIdentity = "user_" + calleeID;
                }
                phoneNumber = calleeIdentity;
            }
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // prepare proximity wake lock
        try {
            Class<?> pClass = PowerManager.class;
            Field f = pClass.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK");
            wakeLockFlag = f.getInt(null);
        } catch (Throwable ignored) {
        } finally {
            powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(wakeLockFlag, getLocalClassName());
        }

        tvName = findViewById(R.id.tv_name);
        ivAvatar = findViewById(R.id.iv_avatar);

        tvMute = findViewById(R.id.tv_mute);
        tvSpeaker = findViewById(R.id.tv_speaker);
        tvVideo = findViewById(R.id.tv_video);
        llHangUpCall = findViewById(R.id.ll_hang_up_call);
        llAnswerCall = findViewById(R.id.ll_answer_call);
        chronometer = findViewById(R.id.chronometer);
        tvStatus = findViewById(R.id.tv_status);
        tvName = findViewById(R.id.tv_name);
        ivAvatar = findViewById(R.id.iv_avatar);
        tvMute.setOnClickListener(this);
        tvSpeaker.setOnClickListener(this);
        llHangUpCall.setOnClickListener(this);
        llAnswerCall.setOnClickListener(this);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // Turns the screen off while something is near the sensor by holding the proximity wake
        // lock, and turns it back on when the object moves away.
        proximityListener = new SensorEventListener() {
            public void onAccuracyChanged(Sensor ignored, int accuracy) {
                // not in use, but required for interface
            }


            public void onSensorChanged(SensorEvent event) {
                // The reading is truncated to int before it is compared. On a sensor with a
                // maximum range of 5, a reading of 0.0 counts as near, while 5.0 counts as far
                // because it is not below the range.
                int s = (int) event.values[0];
                if (s < event.sensor.getMaximumRange()) { // detected something nearby
                    near = true;
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                } else { // nothing is nearby
                    near = false;
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }
        };
        sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        /*
         * Check microphone permission.
         */
        if (!CheckAndRequestPermission.hasRecordAudioPermission(this)) {
            SoundPoolManager.getInstance(this).stopRinging();

            CheckAndRequestPermission.requestMicrophonePermission(this);
            // Keep the incoming call invite from the launching intent.
            try {
                activeCallInvite = getIntent().getParcelableExtra("INCOMING_CALL_INVITE");
                activeCallNotificationId = getIntent().getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            handleCalls();
        }

        // hang up when launched from the notification's end call action
        if (is_from_notification == CALL_NOTIFY_ID) {
            llHangUpCall.performClick();
        }
        // Reflects mute and speaker state that handleCalls may have just restored from
        // preferences.
        if (muteMicrophone) {
            tvMute.setText(getResources().getString(R.string.ic_mute_true));
        } else {
            tvMute.setText(getResources().getString(R.string.ic_mute_false));
        }
        if (speakerPhone) {
            tvSpeaker.setText(getResources().getString(R.string.fa_volume_up));
        } else {
            tvSpeaker.setText(getResources().getString(R.string.fa_volume_off));
        }
        // Runs after handleCalls and overwrites the status text with "Calling <number> ..."
        // whenever phoneNumber is non-empty.
        showCustomerNumber();
    }

    private void handleCalls() {
        // A fresh call needs both conditions: this launch is not a notification click, and no
        // "in_calling" flag is stored. Any other case rebuilds the screen for the call that is
        // already running.
        if ((isFromNotificationClick != CALL_NOTIFY_ID) && !mIfFCallingInProgress()) {//if call is not in progress
            startNotificationTimer = System.currentTimeMillis();
            // The first save writes false for both "in_calling" and "connected", so a second
            // launch before the call connects still takes the fresh-call path.
            saveExtraDataInSharedPreference(false);
            if (callee_avatar != null && !callee_avatar.trim().equals("")) {
                Picasso.get().load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, callee_avatar))
                        .placeholder(R.drawable.ic_user_avatar)
                        .error(R.drawable.ic_user_avatar)
                        .transform(new RoundedTransformation(100, 0))
                        .into(ivAvatar);
            } else {
                ivAvatar.setImageDrawable(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_user_avatar));
            }
            // The receiver is created only on this path, which is why onResume registers it only
            // when it exists.
            voiceBroadcastReceiver = new VoiceBroadcastReceiver();
            registerReceiver();
            /*
             * Enable changing the volume using the up/down keys during a conversation
             */
            savedVolumeControlStream = getVolumeControlStream();
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

            // Must run before the action check below, because it sets activeCallInvite and
            // isAPPVisible and may already answer, reject or ring.
            handleIncomingCallIntent(getIntent());
            String action = getIntent().getAction();
            if (action != null && (action.equals("ACTION_INCOMING_CALL") || action.equals("ACTION_INCOMING_CALL_NOTIFICATION"))) {
                llAnswerCall.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.incoming_call);
            } else if (action != null && (action.equals("ACTION_ACCEPT") || action.equals("ACTION_CANCEL_CALL"))) {
                llAnswerCall.setVisibility(View.GONE);
                tvStatus.setText(R.string.incoming_call);
            } else {
                // Any other action means an outgoing call; the lookup and connect are skipped if
                // handleIncomingCallIntent has already hung up.
                if (!isHangUpClicked) {
                    retrieveAccessToken();
                }
                llAnswerCall.setVisibility(View.GONE);
                tvStatus.setText(R.string.call_mobile_);
                tvName.setText(String.format("%s", callee_Name));
            }
        } else {
            // If another call is stored and the requested number differs, the new call is not
            // placed and a toast says so; the screen then shows the stored call.
            if (phoneNumber != null) {
                if (!phoneNumber.equals(mTwilioPrefs.getString("phoneNumber", "")))
                    Toast.makeText(MainApplication.getContext(), getResources().getString(R.string.no_call_sent), Toast.LENGTH_LONG)
                            .show();
            }
            saveIsRemovedFromStack();
            // Live objects can't be stored in preferences, so the Call and invite come from the
            // statics that makeCall, answer and onBackPressed publish.
            activeConnection = MainApplication.mTwilioConnection;
            activeCallInvite = MainApplication.mActiveCallInvite;

            phoneNumber = mTwilioPrefs.getString("phoneNumber", "");
            companyID = mTwilioPrefs.getString("companyID", "");
            callerUserRole = mTwilioPrefs.getString("callerUserRole", "");
            calleeUserRole = mTwilioPrefs.getString("calleeUserRole", "");
            callee_Name = mTwilioPrefs.getString("callee_Name", "");
            callee_avatar = mTwilioPrefs.getString("callee_avatar", "");
            calleeID = mTwilioPrefs.getString("calleeID", "");
            callerID = mTwilioPrefs.getString("callerID", "");
            item_id = mTwilioPrefs.getString("item_id", "");
            item_type = mTwilioPrefs.getString("item_type", "");
            isFromNotificationClick = mTwilioPrefs.getInt("is_from_notification_click", 0);
            startBaseTimer = mTwilioPrefs.getLong("start_base_timer", SystemClock.elapsedRealtime());
            startNotificationTimer = mTwilioPrefs.getLong("start_timer_for_notification", System.currentTimeMillis());
            speakerPhone = mTwilioPrefs.getBoolean("speaker_phone", false);
            muteMicrophone = mTwilioPrefs.getBoolean("mute_microphone", false);
            String customer_avatar = mTwilioPrefs.getString("callee_avatar", "");
            if (callee_avatar != null && !callee_avatar.trim().equals("")) {
                Picasso.get().load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, customer_avatar))
                        .placeholder(R.drawable.ic_user_avatar)
                        .error(R.drawable.ic_user_avatar)
                        .transform(new RoundedTransformation(100, 0))
                        .into(ivAvatar);
            } else {
                ivAvatar.setImageDrawable(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_user_avatar));
            }

            if (activeCallInvite != null) {
                tvName.setText(Utils.handlingIncomingCallName(activeCallInvite.getFrom()));
            } else {
                tvName.setText(mTwilioPrefs.getString("callee_Name", ""));
            }


            // A call that is already connected resumes its timer from the stored base. For
            // example, a base of 1,000,000 with elapsedRealtime now at 1,065,000 shows 01:05.
            if (mTwilioPrefs.getBoolean("connected", false)) {
                tvStatus.setVisibility(View.INVISIBLE);
                llAnswerCall.setVisibility(View.GONE);
                chronometer.setVisibility(View.VISIBLE);
                chronometer.setBase(getStartBaseTimer());
                chronometer.start();
            } else {
                tvStatus.setVisibility(View.VISIBLE);
                chronometer.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so every resource string on this screen follows the locale chosen
        // through LocaleManager.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    private void showCustomerNumber() {
        // Skips both null and empty numbers, leaving the status text that handleCalls set.
        if (phoneNumber != null && !phoneNumber.equalsIgnoreCase("")) {
            String s = getString(R.string.calling) + " " + Utils.fixViewMobilePhoneNumberString(phoneNumber) + " ...";
            tvStatus.setText(s);
        }
    }

    private void makeCall(String phoneNumber, boolean isRetrieved) {
        Log.i(TAG, "contact  " + phoneNumber);
        // Hyphens are stripped before dialling, so "555-123-4567" becomes "5551234567"; "user_"
        // identities contain no hyphens and pass through unchanged.
        String contact = phoneNumber.replaceAll("-", "");
        Log.i(TAG, "contact22222  " + contact);
        // These entries go to ConnectOptions.params and are delivered to the server-side call
        // handler along with the call request.
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("to", contact);
        hashMap.put("office_user", "1");
        hashMap.put("receive_calls", "1");
        hashMap.put("company_id", companyID);
        hashMap.put("caller_user_id", callerID);
        hashMap.put("callee_id", calleeID);
        hashMap.put("callee_user_role", calleeUserRole);


        ConnectOptions connectOptions = new ConnectOptions.Builder(capabilityToken)
                .params(hashMap)
                .build();
        /*
         * Connect to the Twilio Voice SDK
         */
        activeConnection = Voice.connect(this, connectOptions, this);
        // Published so that a screen rebuilt from the notification, or one returned to after back,
        // can reach the same Call.
        MainApplication.mTwilioConnection = activeConnection;
    }

    @Override
    public void onResume() {
        // The screen is in the foreground again, so the ongoing-call notification posted in
        // onPause is removed.
        NotificationManager manager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        if (manager != null) {
            manager.cancel(CALL_NOTIFY_ID);
        }
        // Re-registers the sensor that onPause or reject unregistered; the null checks cover
        // devices without a proximity sensor.
        if (proximityListener != null && proximitySensor != null)
            sensorManager.registerListener(proximityListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        super.onResume();
        Utils.handleTheNotch(this);
        if (voiceBroadcastReceiver != null) {
            registerReceiver();
        }
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent rather than the one that created
        // the screen.
        setIntent(intent);
        if (intent != null) {
            is_from_notification = getIntent().getIntExtra("is_from_end_call_notification", 0);
        }
        // hang up when launched from the notification's end call action
        if (is_from_notification == CALL_NOTIFY_ID) {
            llHangUpCall.performClick();
        }
        // Incoming-call actions delivered to the running instance are handled the same way as
        // those in the first intent.
        handleIncomingCallIntent(intent);
    }

    private void retrieveAccessToken() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only non-"user" callees with a non-empty number are looked up.
                // RequestWrapper.getFullNumbers is a blocking network call, which is why it runs
                // on this worker thread.
                if (calleeUserRole != null && !calleeUserRole.equalsIgnoreCase("user") && phoneNumber != null && !phoneNumber.equalsIgnoreCase("")) {
                    JSONArray phonesArr = new JSONArray();
                    phonesArr.put(phoneNumber);
                    MsgResponse msgResponse = RequestWrapper.getFullNumbers(phonesArr, companyID);
                    // The number is replaced only when the first returned entry is non-blank; any
                    // other response keeps the original number and still dials it.
                    if (msgResponse != null && msgResponse.getFull_numbers() != null && !msgResponse.getFull_numbers().isEmpty() && msgResponse.getFull_numbers().get(0) != null && !msgResponse.getFull_numbers().get(0).trim().equalsIgnoreCase("")) {
                        phoneNumber = msgResponse.getFull_numbers().get(0);
                    }
                }
                // makeCall touches the Voice SDK and fields that the UI thread also uses, so it is
                // posted back to the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A hang-up during the lookup means no call is placed.
                        if (!isHangUpClicked) {
                            makeCall(phoneNumber, true);
                        }
                    }
                });
            }
        }).start();
    }

    private void setCallUI() {
        TwilioCallsFromAdminActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the first call has any effect: both answer and onConnected call this, and
                // the check keeps the second call from restarting the timer.
                if (!mTwilioPrefs.getBoolean("connected", false)) {
                    tvStatus.setVisibility(View.INVISIBLE);
                    llAnswerCall.setVisibility(View.GONE);
                    chronometer.setVisibility(View.VISIBLE);
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    chronometer.start();
                    startNotificationTimer = System.currentTimeMillis();
                    // Passing true writes "in_calling" and "connected", so later launches take the
                    // restore path and onPause starts posting the notification. The chronometer
                    // base it stores is the one that restored screens resume from.
                    saveExtraDataInSharedPreference(true);
                    // refresh notification to enable timer
                    if (builder != null) {
                        builder.setUsesChronometer(true);
                        builder.setWhen(getStartTimerForNotification());
                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(CALL_NOTIFY_ID, builder.build());
                    }
                }
            }
        });
    }


    /*
     * Disconnect from Twilio
     */
    private void disconnect() {
        // Nulling the field afterwards makes repeated hang-up paths harmless; only the first one
        // disconnects.
        if (activeConnection != null) {
            activeConnection.disconnect();
            activeConnection = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the result for request code 9 is acted on. A "never ask again" answer opens a
        // settings dialog and ends the call, a grant resumes handleCalls, and a denial ends the
        // call.
        if (requestCode == 9) {
            if (CheckAndRequestPermission.isNeverAskSelected(permissions, TwilioCallsFromAdminActivity.this)) {
                CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(TwilioCallsFromAdminActivity.this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_microphone_only_access_click_on_setting));
                reject();
            } else if (!CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                handleCalls();
            } else {
                reject();
            }
        }
    }

    private void resetUI() {
        // Puts audio, proximity, timer and notification state back to idle. It then clears every
        // stored call key and both MainApplication statics, so the next launch starts a fresh
        // call.
        muteMicrophone = false;
        speakerPhone = false;
        tvMute.setText(getResources().getString(R.string.ic_mute_false));
        tvSpeaker.setText(getResources().getString(R.string.fa_volume_off));
        setAudioFocus(false);
        audioManager.setSpeakerphoneOn(speakerPhone);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        chronometer.setVisibility(View.GONE);
        chronometer.stop();
        if (TwilioCallsFromAdminActivity.this.getSystemService(NOTIFICATION_SERVICE) != null) {
            ((NotificationManager) TwilioCallsFromAdminActivity.this.getSystemService(NOTIFICATION_SERVICE)).cancel(CALL_NOTIFY_ID);
        }
        clearExtraDataInSharedPreference();
    }

    @Override
    public void onClick(View v) {
        // The views are told apart by resource id, and clicks on any other view are ignored.
        switch (v.getId()) {
            case R.id.ll_answer_call:
                llAnswerCall.setVisibility(View.GONE);
                answer();
                break;
            /*
             * Disconnect the call
             */
            case R.id.ll_hang_up_call:
                // The SID is read before reject nulls activeConnection, so the call log can still
                // carry it.
                if (activeConnection != null && activeConnection.getSid() != null) {
                    Log.i(TAG, " CallSID = " + activeConnection.getSid());
                    callSID = activeConnection.getSid();
                }
                reject();
                break;
            case R.id.tv_mute:
                /*
                 * Mute the microphone
                 */
                muteMicrophone = !muteMicrophone;
                // Persisted at once so that a screen rebuilt from the notification shows the same
                // mute state. If no Call exists yet, only the flag and the label change.
                mTwilioPrefs.edit().putBoolean("mute_microphone", muteMicrophone).apply();
                if (activeConnection != null) {
                    activeConnection.mute(muteMicrophone);
                }
                if (muteMicrophone) {
                    tvMute.setText(getResources().getString(R.string.ic_mute_true));
                } else {
                    tvMute.setText(getResources().getString(R.string.ic_mute_false));
                }
                break;
            case R.id.tv_speaker:
                speakerPhone = !speakerPhone;
                mTwilioPrefs.edit().putBoolean("speaker_phone", speakerPhone).apply();
                // Speaker routing is switched only after audio focus and communication mode are
                // taken, because the audio mode is set before the route changes.
                setAudioFocus(true);
                audioManager.setSpeakerphoneOn(speakerPhone);
                if (speakerPhone) {
                    tvSpeaker.setText(getResources().getString(R.string.fa_volume_up));
                } else {
                    tvSpeaker.setText(getResources().getString(R.string.fa_volume_off));
                }
                break;
            default:
                break;
        }
    }

    private void sendCallLog() {
        // The body is built on the calling thread because it reads the chronometer's text, a view,
        // for "duration" (for example "01:05"). Concatenating with "" turns a null id into the
        // text "null".
        RequestBody requestBody = new FormBody.Builder()
                .add("caller_id", callerID + "")
                .add("callee_id", calleeID + "")
                .add("caller_user_role", callerUserRole)
                .add("callee_user_role", calleeUserRole)
                .add("time", Utils.sdfDateTimeToSend.format(dateTime))
                .add("duration", chronometer.getText().toString())
                .add("call_sid", callSID + "")
                .add("item_type", item_type + "")
                .add("item_id", item_id + "")
                .add("company_id", companyID)
                .add("os", "android")
                .add("office_user", "1")
                .build();
        // The upload is a blocking network call, so it runs on its own thread; the screen may
        // already be finishing by the time it completes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RequestWrapper.saveCallLog(requestBody);
                Log.i(TAG, "finish   admin call");
            }
        }).start();
    }

    private void setAudioFocus(boolean setFocus) {
        if (audioManager != null) {
            if (setFocus) {
                // The current mode is saved before it is changed, so that setAudioFocus(false) can
                // restore it.
                savedAudioMode = audioManager.getMode();
                // Request audio focus before making any device switch.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                /*
                 * Use MODE_IN_COMMUNICATION as the default audio mode. It is required
                 * to be in this mode when playout and/or recording starts for the best
                 * possible VoIP performance. Some devices have difficulties with
                 * speaker mode if this is not set.
                 */
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                // Puts back the mode saved by the last setAudioFocus(true) and gives up the
                // transient focus.
                audioManager.setMode(savedAudioMode);
                audioManager.abandonAudioFocus(null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The volume stream saved in handleCalls is restored, and the shared SoundPool is
            // released. Failures are only logged, so super.onDestroy still runs.
            setVolumeControlStream(savedVolumeControlStream);
            SoundPoolManager.getInstance(this).release();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
        sensorManager.unregisterListener(proximityListener);
    }

    /*
     * Creates an notification which notifies the user that there is an ongoing call.
     * This notification is created when the user puts the application in background.
     */

    private void addNotification() {

        // reuse the existing activity instead of starting a new instance
        Intent notificationIntent = new Intent(this, TwilioCallsFromAdminActivity.class);
        // SINGLE_TOP together with the end-call marker delivers the tap to onNewIntent of the
        // running screen, which then hangs up.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("is_from_end_call_notification", CALL_NOTIFY_ID);
        // This action keeps the end-call PendingIntent separate from the content PendingIntent
        // below, which has no action. Both use request code 0, and extras alone would not keep
        // them apart. The action is not one that handleIncomingCallIntent acts on.
        notificationIntent.setAction("hangup");

        String channelId;
        // Channels exist only from API 26; below that, the id passed to the builder is not used to
        // look up a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        } else {
            channelId = "tile_cleaners_channel_id";
        }

        //Notification
        String calleeTitle;
        // An incoming call is titled with the formatted caller; an outgoing call uses the stored
        // callee name.
        if (activeCallInvite != null) {
            calleeTitle = Utils.handlingIncomingCallName(activeCallInvite.getFrom());
        } else {
            calleeTitle = callee_Name;
        }
        builder = new NotificationCompat.Builder(this,
                channelId)
                .setSmallIcon(R.drawable.ic_call_icon_green)
                .setLargeIcon(((BitmapDrawable) ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_user_avatar)).getBitmap())
                .setContentText("" + calleeTitle)
                .setContentTitle(MainApplication.sLastActivity.getString(R.string.ongoing) + " " + MainApplication.sLastActivity.getString(R.string.app_name) + " " + MainApplication.sLastActivity.getString(R.string.call))
                .setUsesChronometer(true)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("" + calleeTitle))
                .setPriority(Notification.PRIORITY_MAX)
                .setWhen(getStartTimerForNotification())
                .setAutoCancel(false)
                .setOngoing(true)
                .setChannelId(channelId)
                .addAction(R.drawable.ic_end_call_icon, MainApplication.sLastActivity.getString(R.string.end_call),
                        PendingIntent.getActivity(this, 0, notificationIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT));
        // A connected call shows a timer counting from the stored wall-clock start; before
        // connection the notification shows no timer.
        if (mTwilioPrefs.getBoolean("connected", false)) {
            builder.setWhen(getStartTimerForNotification());
            builder.setUsesChronometer(true);
        } else {
            builder.setUsesChronometer(false);
        }
        // intent to open activity
        Intent intent = new Intent(this, TwilioCallsFromAdminActivity.class);
        // The click marker sends the relaunched screen down the restore path of handleCalls, so
        // the call is not dialled again.
        intent.putExtra("is_from_notification_click", CALL_NOTIFY_ID);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("companyID", companyID);
        intent.putExtra("callerUserRole", callerUserRole);
        intent.putExtra("calleeUserRole", calleeUserRole);
        intent.putExtra("callee_Name", callee_Name);
        intent.putExtra("callee_avatar", callee_avatar);
        intent.putExtra("calleeID", calleeID);
        intent.putExtra("callerID", callerID);
        intent.putExtra("item_id", item_id);
        intent.putExtra("item_type", item_type);
        intent.putExtra("start_base_timer", getStartBaseTimer());
        intent.putExtra("start_timer_for_notification", getStartTimerForNotification());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        Notification twillioNotification = builder.build();
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted first with the default avatar, and the callee's picture
        // replaces it later if there is one.
        notificationManager.notify(CALL_NOTIFY_ID, twillioNotification);

        if (callee_avatar != null && !callee_avatar.trim().equals("")) {
            // A bitmap cached by an earlier download is applied at once; otherwise
            // uploadCustomerImage fetches it and re-posts the notification when done.
            if (userAvatar != null) {
                builder.setLargeIcon(userAvatar);
                notificationManager.notify(CALL_NOTIFY_ID, builder.build());
            } else {
                new uploadCustomerImage(this).execute(Utils.getLink(RequestWrapper.PROTOCOL_PATH, callee_avatar));
            }
        }
    }

    @Override
    public void onConnectFailure(@NonNull Call call, @NonNull CallException error) {
        Log.d(TAG, "Connect failure");
        // No Call exists after a failed connect, so the field is cleared before the UI reset.
        activeConnection = null;
        TwilioCallsFromAdminActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set before resetUI and finish, so the onPause that follows posts no notification
                // for the failed call.
                isFromHangUpClick = true;
                resetUI();
                if (isAPPVisible) {
                    finish();
                } else {
                    // When the screen was opened with the app not visible, OfficeUserActivity is
                    // reopened at the last stored URL, if one exists, before this screen closes.
                    SharedPreferences preferences = getSharedPreferences("office_user_preference", MODE_PRIVATE);
                    String url = preferences.getString("last_url_visited", "");
                    if (url != null && !url.trim().equalsIgnoreCase("")) {
                        Intent intent = new Intent(TwilioCallsFromAdminActivity.this, OfficeUserActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                    finish();
                }
            }
        });
        // Only logged; the user sees the screen close without any message.
        if (error != null) {
            String message = String.format("Call Error: %d, %s", error.getErrorCode(), error.getMessage());
            Log.e(TAG, String.format("Connection error: %s", message));
        }
    }

    /*
     * Call listener methods
     */
    @Override
    public void onRinging(@NonNull Call call) {
        Log.d(TAG, "Ringing");
    }

    @Override
    public void onConnected(@NonNull Call call) {
        Log.d(TAG, "Connected");
        // setCallUI posts to the UI thread, and the Call passed in is stored afterwards. For an
        // answered invite, this is the first point where activeConnection holds the call.
        setCallUI();
        activeConnection = call;
        MainApplication.mTwilioConnection = activeConnection;
    }

    @Override
    public void onReconnecting(@NonNull Call call, @NonNull CallException callException) {
        Log.d(TAG, "onReconnecting");
    }

    @Override
    public void onReconnected(@NonNull Call call) {
        Log.d(TAG, "onReconnected");
    }

    @Override
    public void onDisconnected(@NonNull Call call, CallException error) {
        Log.d(TAG, "Disconnected");
        // The SID is taken before the field is cleared below, so the call log sent next carries
        // it.
        if (activeConnection != null && activeConnection.getSid() != null) {
            Log.i(TAG, " CallSID = " + activeConnection.getSid());
            callSID = activeConnection.getSid();
        }
        // Both flags are set so that onPause posts no notification and a pending number lookup
        // does not dial.
        isFromHangUpClick = true;
        isHangUpClicked = true;
        // Only outgoing calls, those with no invite, are logged to the server from here.
        if (activeCallInvite == null) {
            sendCallLog();
        }
        TwilioCallsFromAdminActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetUI();
                if (isAPPVisible) {
                    finish();
                } else if (!(MainApplication.sLastActivity instanceof OfficeUserActivity)) {
                    SharedPreferences preferences = getSharedPreferences("office_user_preference", MODE_PRIVATE);
                    String url = preferences.getString("last_url_visited", "");
                    if (url != null && !url.trim().equalsIgnoreCase("")) {
                        Intent intent = new Intent(TwilioCallsFromAdminActivity.this, OfficeUserActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                    finish();
                } else {
                    finish();
                }
            }
        });
        activeConnection = null;
        if (error != null) {
            String message = String.format("Call Error: %d, %s", error.getErrorCode(), error.getMessage());
            Log.e(TAG, String.format("Connection error: %s", message));
        }
    }

    @Override
    public void onPause() {
        try {
            // The ongoing-call notification is posted only for a connected call that is not being
            // hung up, so leaving the screen keeps a way back to the call.
            if (mTwilioPrefs.getBoolean("connected", false) && !isFromHangUpClick) {
                addNotificationWithRemovedService();
            }
            if (proximityListener != null && proximitySensor != null) {
                // The sensor and wake lock are released while the screen is hidden, so the display
                // is not turned off from the background; onResume registers the sensor again.
                sensorManager.unregisterListener(proximityListener, proximitySensor);
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
        // Runs after super.onPause; the guard in unregisterReceiver makes it harmless when
        // handleCalls never registered the receiver.
        unregisterReceiver();
    }


    /**
     * Writes the call's details to the same preferences file that mTwilioPrefs reads. isInCalling
     * sets both "in_calling" and "connected", so they are always false or true together.
     */
    private void saveExtraDataInSharedPreference(boolean isInCalling) {
        SharedPreferences sharedPref =
                getApplicationContext().getSharedPreferences("TwilioCallPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("is_from_notification_click", CALL_NOTIFY_ID);
        editor.putString("phoneNumber", phoneNumber);
        editor.putString("companyID", companyID);
        editor.putString("callerUserRole", callerUserRole);
        editor.putString("calleeUserRole", calleeUserRole);
        editor.putString("callee_Name", callee_Name);
        editor.putString("callee_avatar", callee_avatar);
        editor.putString("calleeID", calleeID);
        editor.putString("callerID", callerID);
        editor.putString("item_id", item_id);
        editor.putString("item_type", item_type);
        // The chronometer's own base is stored here, so a restored screen resumes the same running
        // time.
        editor.putLong("start_base_timer", chronometer.getBase());
        editor.putLong("start_timer_for_notification", startNotificationTimer);
        editor.putBoolean("in_calling", isInCalling);
        editor.putBoolean("connected", isInCalling);
        editor.putBoolean("speaker_phone", speakerPhone);
        editor.putBoolean("mute_microphone", muteMicrophone);
        editor.apply();
    }

    private Call getActiveConnection() {
        SharedPreferences sharedPref =
                getApplicationContext().getSharedPreferences("TwilioCallPreferences", MODE_PRIVATE);
        // Reads a Call stored as JSON under "MyObject" and parses it with Gson; an absent key
        // gives an empty string, for which Gson returns null.
        return new Gson().fromJson(sharedPref.getString("MyObject", ""), Call.class);
    }

    private void clearExtraDataInSharedPreference() {
        SharedPreferences sharedPref =
                getApplicationContext().getSharedPreferences("TwilioCallPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // clear removes every key in the file, including "removed_from_stack" and the mute and
        // speaker flags, not only the call details.
        editor.clear();
        editor.apply();
        MainApplication.mTwilioConnection = null;
        MainApplication.mActiveCallInvite = null;
    }

    /**
     * True only after setCallUI has stored a connected call, and false again once resetUI clears
     * the file.
     */
    private boolean mIfFCallingInProgress() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("TwilioCallPreferences", MODE_PRIVATE);
        return preferences.getBoolean("in_calling", false);
    }

    private long getStartBaseTimer() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("TwilioCallPreferences", MODE_PRIVATE);
        // Returns the chronometer base stored with the call, or the current elapsedRealtime when
        // none is stored, which makes a timer start at zero.
        return preferences.getLong("start_base_timer", SystemClock.elapsedRealtime());
    }

    private long getStartTimerForNotification() {
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("TwilioCallPreferences", MODE_PRIVATE);
        return preferences.getLong("start_timer_for_notification", SystemClock.elapsedRealtime());
    }

    private void saveIsRemovedFromStack() {
        SharedPreferences sharedPref =
                getApplicationContext().getSharedPreferences("TwilioCallPreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Set each time the restore path runs; clearExtraDataInSharedPreference removes it again.
        editor.putBoolean("removed_from_stack", true);
        editor.apply();
    }

    private boolean getIsRemovedFromStack() {
        SharedPreferences sharedPref =
                getApplicationContext().getSharedPreferences("TwilioCallPreferences", MODE_PRIVATE);
        return sharedPref.getBoolean("removed_from_stack", false);
    }

    public void addNotificationWithRemovedService() {
        // The notification is posted only after the bind completes, which happens asynchronously
        // once onPause has returned.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                TwilioKillNotificationsService.KillBinder binder = (TwilioKillNotificationsService.KillBinder) service;
                // The bound service is also started, so it keeps running after the binding is
                // gone.
                binder.service.startService(new Intent(TwilioCallsFromAdminActivity.this, TwilioKillNotificationsService.class));
                addNotification();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        bindService(new Intent(this, TwilioKillNotificationsService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onBackPressed() {
        // The live Call and invite are parked in the statics, so reopening the screen from the
        // notification can take them over.
        if (activeConnection != null) {
            MainApplication.mTwilioConnection = activeConnection;
        }
        if (activeCallInvite != null) {
            MainApplication.mActiveCallInvite = activeCallInvite;
        }
        super.onBackPressed();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel() {
        // The app name is joined to "Twilio Call" with no space between them.
        String title = MainApplication.sLastActivity.getString(R.string.app_name) + ("Twilio Call");

        // The user-visible importance level of this notification.
        int importance = NotificationManager.IMPORTANCE_HIGH;

        // Initializes NotificationChannel.
        NotificationChannel notificationChannel =
                new NotificationChannel("tile_cleaners_make_twilio_call_notification_channel_id", title, importance);

        // Adds NotificationChannel to system only if it does not exist yet.
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {

            NotificationChannel nc = notificationManager.getNotificationChannel("tile_cleaners_make_twilio_call_notification_channel_id");
            // The channel is created only if it does not already exist; Android keeps a channel's
            // importance once the channel has been created, so re-creating it would not change
            // those settings.
            if (nc == null) {
                notificationChannel.setLightColor(Color.BLUE);

                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        // Returns the same id whether the channel was just created or already existed, or if the
        // NotificationManager was null.
        return "tile_cleaners_make_twilio_call_notification_channel_id";
    }

    private void handleIncomingCallIntent(Intent intent) {
        // Intents without an action are ignored. Each accepted intent overwrites isAPPVisible, the
        // invite and its notification id; a missing invite extra sets the invite to null.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            isAPPVisible = intent.getBooleanExtra("app_visible", true);
            Log.i(TAG, "isAPPVisible = " + isAPPVisible);
            activeCallInvite = intent.getParcelableExtra("INCOMING_CALL_INVITE");
            activeCallNotificationId = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0);
            if (activeCallInvite != null) {
                tvName.setText(Utils.handlingIncomingCallName(activeCallInvite.getFrom()));
            }
            Log.i(TAG, "action = " + action);
            switch (action) {
                // An incoming invite only starts ringing here; the answer view and status are set
                // by handleCalls.
                case "ACTION_INCOMING_CALL":
                    /*
                     * Handle the incoming call invite
                     */
                    handleIncomingCall();
                    break;
                case "ACTION_CANCEL_CALL":
                    handleCancel();
                    break;
                case "ACTION_ACCEPT":
                    answer();
                    break;
                case "ACTION_FCM_TOKEN":
                    // This case is reached only through intents passed directly, because the
                    // broadcast receiver forwards only incoming and cancel actions.
                    MainApplication.retrieveTwilioAccessTokenAndRegisterForReceivingCalls();
                    break;
                case "ACTION_REJECT":
                    reject();
                    break;
                case "ACTION_INCOMING_CALL_NOTIFICATION":
                    showIncomingCallDialog();
                default:
                    break;
            }
        }
    }


    private void answer() {
        // Ringing stops and the invite notification is cancelled before the invite is accepted.
        // This class is the accepted call's listener, so onConnected arrives here.
        SoundPoolManager.getInstance(this).stopRinging();
        notificationManager.cancel(activeCallNotificationId);
        if (activeCallInvite != null) {
            activeCallInvite.accept(this, TwilioCallsFromAdminActivity.this);
            MainApplication.mActiveCallInvite = activeCallInvite;
            Intent serviceIntent = new Intent(this, IncomingCallNotificationService.class);
            // The service that showed the incoming-call notification is told to leave the
            // foreground once the call is accepted.
            serviceIntent.setAction("ACTION_STOP_FOREGROUND");
            startService(serviceIntent);
        }
        // Also runs when there is no invite, so the answer view hides and the timer starts.
        setCallUI();
    }

    /**
     * Reject an incoming call or hang up the active one
     */
    private void reject() {
        try {
            // The flags are set first, so a pending number lookup or the following onPause sees
            // the hang-up.
            isFromHangUpClick = true;
            isHangUpClicked = true;
            resetUI();
            disconnect();

            SoundPoolManager.getInstance(this).stopRinging();
            notificationManager.cancel(activeCallNotificationId);
            // An incoming invite that was never accepted is declined on the server side, and its
            // foreground service is stopped.
            if (activeCallInvite != null) {
                activeCallInvite.reject(this);
                Intent serviceIntent = new Intent(this, IncomingCallNotificationService.class);
                serviceIntent.setAction("ACTION_STOP_FOREGROUND");
                startService(serviceIntent);
            }
            if (proximityListener != null && proximitySensor != null) {
                if (sensorManager != null)
                    sensorManager.unregisterListener(proximityListener, proximitySensor);
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the try block, so the screen closes even if any cleanup step threw.
        if (isAPPVisible) {
            finish();
        } else {
            SharedPreferences preferences = getSharedPreferences("office_user_preference", MODE_PRIVATE);
            String url = preferences.getString("last_url_visited", "");
            if (url != null && !url.trim().equalsIgnoreCase("")) {
                Intent intent = new Intent(this, OfficeUserActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }
            finish();
        }
    }

    private void handleIncomingCall() {
        // Below API 26 the ringtone always plays; from 26 on it plays only while the app's process
        // is at least started.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            showIncomingCallDialog();

        } else {
            if (isAppVisible()) {
                showIncomingCallDialog();
            }
        }
    }

    private void handleCancel() {
        try {
            SoundPoolManager.getInstance(this).stopRinging();
            isFromHangUpClick = true;
            isHangUpClicked = true;
            // The field is cleared before disconnect, so the disconnect call that follows finds no
            // Call.
            activeConnection = null;
            resetUI();
            disconnect();
            if (proximityListener != null && proximitySensor != null) {
                if (sensorManager != null)
                    sensorManager.unregisterListener(proximityListener, proximitySensor);
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
            notificationManager.cancel(activeCallNotificationId);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The close is posted to the UI thread, and the choice between finishing and reopening
        // OfficeUserActivity follows isAPPVisible, as in reject.
        TwilioCallsFromAdminActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAPPVisible) {
                    finish();
                } else {
                    SharedPreferences preferences = getSharedPreferences("office_user_preference", MODE_PRIVATE);
                    String url = preferences.getString("last_url_visited", "");
                    if (url != null && !url.trim().equalsIgnoreCase("")) {
                        Intent intent = new Intent(TwilioCallsFromAdminActivity.this, OfficeUserActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                    finish();
                }
            }
        });
    }

    private void registerReceiver() {
        if (!isReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_INCOMING_CALL");
            intentFilter.addAction("ACTION_CANCEL_CALL");
            // The filter also accepts token broadcasts, but onReceive forwards only incoming and
            // cancel actions.
            intentFilter.addAction("ACTION_FCM_TOKEN");
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    voiceBroadcastReceiver, intentFilter);
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            // LocalBroadcastManager is used on both sides, so only broadcasts sent inside this app
            // reach the receiver.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(voiceBroadcastReceiver);
            isReceiverRegistered = false;
        }
    }

    private class VoiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only incoming-call and cancel broadcasts are passed on; every other action,
            // including a token refresh, is dropped.
            if (action != null && (action.equals("ACTION_INCOMING_CALL") || action.equals("ACTION_CANCEL_CALL"))) {
                handleIncomingCallIntent(intent);
            }
        }
    }

    private void showIncomingCallDialog() {
        // Plays the ringtone through SoundPoolManager; nothing else is shown.
        SoundPoolManager.getInstance(this).playRinging();
    }

    private boolean isAppVisible() {
        // Checks the whole process's lifecycle, not this screen's, so it is true while any of the
        // app's activities is started.
        return ProcessLifecycleOwner
                .get()
                .getLifecycle()
                .getCurrentState()
                .isAtLeast(Lifecycle.State.STARTED);
    }


    /**
     * Downloads the callee's avatar off the main thread for the notification's large icon and
     * caches it in userAvatar.
     */
    private class uploadCustomerImage extends AsyncTask<String, Void, Bitmap> {
        Context ctx;

        private uploadCustomerImage(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            Bitmap img = null;
            HttpURLConnection urlc = null;
            try {
                URL url = new URL(urls[0]);
                urlc = (HttpURLConnection) url.openConnection();
                urlc.setDoInput(true);
                urlc.connect();
                // The stream is closed by try-with-resources and the connection is closed in
                // finally. decodeStream returns null for data it can't decode, and a URL or IO
                // failure also leaves the result null.
                try (InputStream in = urlc.getInputStream()) {
                    img = BitmapFactory.decodeStream(in);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlc != null) {
                    urlc.disconnect();
                }
            }
            return img;
        }

        @Override
        protected void onPostExecute(Bitmap resizeBitmap) {
            super.onPostExecute(resizeBitmap);
            try {
                // A null result is stored and applied too, which sets no large icon on the
                // re-posted notification.
                userAvatar = resizeBitmap;
                // If the screen's builder or manager is gone, the bitmap is only cached for the
                // next addNotification.
                if (builder != null && notificationManager != null) {
                    builder.setLargeIcon(resizeBitmap);
                    notificationManager.notify(CALL_NOTIFY_ID, builder.build());
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
