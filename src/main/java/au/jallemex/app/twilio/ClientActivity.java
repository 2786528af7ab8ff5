/*
 * Runs the call screen for one voice call at a time, built on the Twilio Voice SDK: it places
 * outgoing calls, and it answers or rejects incoming call invites that arrive through intents or
 * local broadcasts. A new outgoing call fetches an access token and the full callee number on a
 * background thread, then connects; SDK callbacks start the timer, and on disconnect they post a
 * call log and close the screen. While a call is connected, the call details live in the
 * "TwilioCallPreferences" file and the live Call and invite are held in MainApplication statics.
 * With these, a screen reopened from the ongoing notification (posted in onPause) takes the call
 * over instead of starting a new one. A proximity-sensor wake lock, mute and speaker toggles, and
 * resetUI, which undoes audio, notification and preference state, complete the lifecycle.
 */
package au.jallemex.app.twilio;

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

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.jallemex.app.R;
import au.jallemex.app.Utils.CheckAndRequestPermission;
import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.ContractorDashBoardNew;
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

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONArray;

public class ClientActivity extends AppCompatActivity
        implements Call.Listener, View.OnClickListener {
    private static final String TAG = ClientActivity.class.getName();
    /**
     * Access token passed to Voice.connect: set by retrieveAccessToken for contractor calls, or
     * read from the "CUSTOMER_SETTING" preferences by makeCall when call_place is 2 or 3.
     */
    private String capabilityToken;
    /**
     * The live Call. It is mirrored into MainApplication.mTwilioConnection so a screen restored
     * from the notification can control it, and it is nulled on disconnect and connect failure.
     */
    private Call activeConnection;
    LinearLayout llHangUpCall;
    LinearLayout llAnswerCall;
    ImageView ivAvatar;
    TextView tvName;
    private TextView tvStatus;
    TextView tvMute;
    TextView tvSpeaker;
    TextView tvVideo;
    private Chronometer chronometer;
    SharedPreferences mTwilioPrefs;
    private AudioManager audioManager;
    /**
     * Captured in the new-call branch of handleCalls before switching to the voice-call stream,
     * and handed back to setVolumeControlStream in onDestroy.
     */
    private int savedVolumeControlStream;
    /**
     * Audio mode saved by setAudioFocus(true) and put back by setAudioFocus(false); it holds
     * MODE_INVALID until the speaker is first toggled.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;
    /**
     * Both toggles are written to the preferences on every change, so a screen restored from the
     * notification shows the same mute and speaker icons.
     */
    private boolean muteMicrophone;
    private boolean speakerPhone;
    private String phoneNumber;
    private int customer_id;
    private int customer_contact_id;
    private String customer_Name;
    private String customer_avatar;
    Bitmap userAvatar;
    /**
     * Chooses the connect parameters in makeCall and the log body in sendCallLog: 0 contractor to
     * company, 1 contractor to customer, 2 customer to contractor, 3 customer to company. It
     * defaults to 1 when the extra is missing.
     */
    private int call_place;
    private int callee_contact_id;
    /**
     * Wall-clock start in milliseconds, used as the notification's "when"; startBaseTimer is an
     * elapsedRealtime base for the chronometer.
     */
    long startNotificationTimer;
    long startBaseTimer;
    /**
     * Equals CALL_NOTIFY_ID only when the activity was opened by the notification's end-call
     * action, which triggers a hang-up.
     */
    private int is_from_notification;
    /**
     * Equals CALL_NOTIFY_ID when the screen was opened from the notification body, which sends
     * handleCalls into its restore branch.
     */
    private int isFromNotificationClick;
    private int item_id;
    private int contractor_id;
    private String item_type;
    /**
     * Creation time of this screen, sent as the "time" field of every call log.
     */
    private Date dateTime;
    /**
     * Built with the level held in field; it is acquired while the proximity sensor reads near,
     * and released when the sensor reads far, on pause, on reset and on hang-up.
     */
    private PowerManager.WakeLock wakeLock;
    Sensor pro;
    SensorManager sensorManager;
    SensorEventListener se;
    PowerManager powerManager;
    boolean near = false;
    /**
     * Wake-lock level for newWakeLock. The reflective lookup in onCreate replaces it only if that
     * lookup succeeds; on any failure this initial value stays.
     */
    private int field = 0x00000020;
    /**
     * SID of the call, taken before a hang-up (disconnect nulls the Call) or on disconnect, and
     * sent with the call log; it stays empty if no SID was ever seen.
     */
    private String callSID = "";
    /**
     * Serves two roles: it is the id of the ongoing-call notification, and it is the marker value
     * put in the "is_from_end_call_notification" and "is_from_notification_click" extras and in
     * the preferences.
     */
    private int CALL_NOTIFY_ID = 10;
    /**
     * Id of the incoming-call notification, read from the intent (default 0); answer, reject and
     * handleCancel cancel it.
     */
    private int activeCallNotificationId;
    private NotificationManager notificationManager;
    /**
     * Kept after addNotification so setCallUI and the avatar download can change it and post it
     * again under CALL_NOTIFY_ID.
     */
    NotificationCompat.Builder builder = null;
    /**
     * Set once the call has ended or been rejected. It stops onPause from posting the ongoing
     * notification.
     */
    boolean isFromHangUpClick = false;
    /**
     * Set by reject, handleCancel and onDisconnected. retrieveAccessToken and handleCalls check it
     * so no call is placed after a hang-up.
     */
    boolean isHangUpClicked = false;
    private VoiceBroadcastReceiver voiceBroadcastReceiver;

    /**
     * Keeps registerReceiver and unregisterReceiver paired, because onResume and onPause call them
     * on every cycle.
     */
    private boolean isReceiverRegistered = false;
    /**
     * The screen that last took over a kept call in the restore branch of handleCalls. The Call
     * still reports to the instance that placed or answered it, so that instance, once destroyed,
     * passes the call's end on to this screen.
     */
    private static ClientActivity restoredScreen;

    /**
     * Read from the "app_visible" extra (default true). When it is false, ending the call opens
     * ContractorDashBoardNew before finishing.
     */
    boolean isAPPVisible = true;
    /**
     * Non-null for incoming calls. A non-null invite also keeps onDisconnected from sending a call
     * log.
     */
    private CallInvite activeCallInvite;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // The window flags show the screen over the lock screen and keep it on. requestFeature has
        // to run before any content is set, so both steps come before super.onCreate and
        // setContentView.
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.requestFeature(Window.FEATURE_ACTION_BAR);
        if (getActionBar() != null) getActionBar().hide();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calling);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        // Other code, including the notification builder here, uses sLastActivity to read strings.
        MainApplication.sLastActivity = this;
        mTwilioPrefs = getApplicationContext().getSharedPreferences("TwilioCallPreferences", Context.MODE_PRIVATE);
        dateTime = new Date();
        // Extras with the defaults below describe the call. The restore branch of handleCalls
        // overwrites them from the preferences.
        if (getIntent() != null) {
            customer_id = getIntent().getIntExtra("customer_id", -1);
            customer_contact_id = getIntent().getIntExtra("customer_contact_id", -1);
            customer_Name = getIntent().getStringExtra("customer_Name");
            customer_avatar = getIntent().getStringExtra("customer_avatar");
            call_place = getIntent().getIntExtra("call_place", 1);
            contractor_id = getIntent().getIntExtra("contractor_id", -1);
            callee_contact_id = getIntent().getIntExtra("callee_contact_id", 1);
            is_from_notification = getIntent().getIntExtra("is_from_end_call_notification", 0);
            isFromNotificationClick = getIntent().getIntExtra("is_from_notification_click", 0);
            // If the extras are missing, both timers start at the moment of creation.
            startBaseTimer = getIntent().getLongExtra("start_base_timer", SystemClock.elapsedRealtime());
            startNotificationTimer = getIntent().getLongExtra("start_timer_for_notification", System.currentTimeMillis());
            item_id = getIntent().getIntExtra("item_id", 0);
            item_type = getIntent().getStringExtra("item_type");
            phoneNumber = getIntent().getStringExtra("phoneNumber");
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        try {
            // The reflective lookup may throw; the catch swallows it and keeps the default level.
            field = PowerManager.class.getClass().getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
        } catch (Throwable ignored) {
        }
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(field, getLocalClassName());

        tvName = (TextView) findViewById(R.id.tv_name);
        ivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        tvMute = (TextView) findViewById(R.id.tv_mute);
        tvSpeaker = (TextView) findViewById(R.id.tv_speaker);
        tvVideo = (TextView) findViewById(R.id.tv_video);
        llHangUpCall = (LinearLayout) findViewById(R.id.ll_hang_up_call);
        llAnswerCall = (LinearLayout) findViewById(R.id.ll_answer_call);
        chronometer = findViewById(R.id.chronometer);
        tvStatus = findViewById(R.id.tv_status);
        ivAvatar = findViewById(R.id.iv_avatar);

        tvMute.setOnClickListener(this);
        tvSpeaker.setOnClickListener(this);
        llHangUpCall.setOnClickListener(this);
        llAnswerCall.setOnClickListener(this);
        // Proximity listener: a reading below the sensor's maximum range counts as near and
        // acquires the wake lock. For example, with a 5 cm maximum, a reading of 0 is near and 5
        // is far. The int cast truncates, so 4.9 becomes 4.
        pro = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        se = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                int i = (int) event.values[0];
                if (i < event.sensor.getMaximumRange()) {
                    near = true;
                    if (!wakeLock.isHeld()) {
                        wakeLock.acquire();
                    }
                } else {
                    near = false;
                    if (wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // Registered here and again in each onResume; unregistered in onPause, reject,
        // handleCancel and onDestroy.
        sensorManager.registerListener(se, pro, SensorManager.SENSOR_DELAY_NORMAL);
        // Without microphone permission, ringing stops, permission is requested and the invite is
        // kept. onRequestPermissionsResult then runs handleCalls if request code 9 comes back
        // granted.
        if (!CheckAndRequestPermission.hasRecordAudioPermission(ClientActivity.this)) {
            SoundPoolManager.getInstance(ClientActivity.this).stopRinging();

            CheckAndRequestPermission.requestMicrophonePermission(ClientActivity.this);
            try {
                activeCallInvite = getIntent().getParcelableExtra("INCOMING_CALL_INVITE");
                activeCallNotificationId = getIntent().getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            handleCalls();
        }

        // Opened from the notification's end-call action: clicking hang-up runs reject and closes
        // the screen.
        if (is_from_notification == CALL_NOTIFY_ID) {
            llHangUpCall.performClick();
        }

        // In the restore branch these flags come from the preferences; on a fresh call both are
        // false.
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

        // Runs after handleCalls so that, for call_place 0, the number text replaces the status
        // that handleCalls set.
        showCustomerNumber();
    }

    /**
     * Decides between a new call and taking over an existing one. A new call is started only when
     * the screen was not opened from the notification body and the preferences do not mark a call
     * in progress; otherwise the second branch restores state from the preferences and
     * MainApplication statics.
     */
    private void handleCalls() {
        if (isFromNotificationClick != CALL_NOTIFY_ID && !mIfFCallingInProgress()) {
            startNotificationTimer = System.currentTimeMillis();
            // Stores the call details with in_calling and connected false, so nothing is restored
            // until setCallUI saves them as true.
            saveExtraDataInSharedPreference(false);
            if (customer_avatar != null && !customer_avatar.trim().equals("")) {
                String img_url = Utils.getLink(RequestWrapper.PROTOCOL_PATH, customer_avatar);
                Picasso.get().load(img_url).placeholder(R.drawable.ic_user_avatar).error(R.drawable.ic_user_avatar).transform(new RoundedTransformation(100, 0)).into(ivAvatar);
            } else {
                ivAvatar.setImageDrawable(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_user_avatar));
            }

            // The receiver is created only on this branch, so the restore branch never registers
            // it, even in onResume.
            voiceBroadcastReceiver = new VoiceBroadcastReceiver();
            registerReceiver();
            savedVolumeControlStream = getVolumeControlStream();
            setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            // Reads the invite and action from the intent first, so the branches below see
            // activeCallInvite and the ringing state already set.
            handleIncomingCallIntent(getIntent());
            String action = getIntent().getAction();
            // Incoming invites show the answer button; accepted or cancelled invites hide it; any
            // other action, or none, is an outgoing call.
            if (action != null && (action.equals("ACTION_INCOMING_CALL") || action.equals("ACTION_INCOMING_CALL_NOTIFICATION"))) {
                llAnswerCall.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.incoming_call);
            } else if (action != null && (action.equals("ACTION_ACCEPT") || action.equals("ACTION_CANCEL_CALL"))) {
                llAnswerCall.setVisibility(View.GONE);
                tvStatus.setText(R.string.incoming_call);
            } else {
                if (!isHangUpClicked)
                    retrieveAccessToken();

                llAnswerCall.setVisibility(View.GONE);
                tvStatus.setText(R.string.call_mobile_);
                tvName.setText(String.format("%s", customer_Name));
            }

        } else {
            // A different number was asked for while a call is running. For example, preferences
            // hold "A" and the intent "B": a toast is shown and the screen shows call A.
            if (phoneNumber != null && !phoneNumber.equals(mTwilioPrefs.getString("phoneNumber", ""))) {
                Toast.makeText(MainApplication.getContext(), getResources().getString(R.string.no_call_sent), Toast.LENGTH_LONG).show();
            }
            saveIsRemovedFromStack();
            // The Call and invite come from the statics set by makeCall, onConnected, answer and
            // onBackPressed; either may be null.
            activeConnection = MainApplication.mTwilioConnection;
            activeCallInvite = MainApplication.mActiveCallInvite;
            restoredScreen = this;

            // Restores the call details with the same defaults that onCreate uses for missing
            // extras.
            customer_id = mTwilioPrefs.getInt("customer_id", -1);
            customer_contact_id = mTwilioPrefs.getInt("customer_contact_id", -1);
            customer_Name = mTwilioPrefs.getString("customer_Name", "");
            customer_avatar = mTwilioPrefs.getString("customer_avatar", "");
            call_place = mTwilioPrefs.getInt("call_place", 1);
            contractor_id = mTwilioPrefs.getInt("contractor_id", -1);
            callee_contact_id = mTwilioPrefs.getInt("callee_contact_id", 1);
            isFromNotificationClick = mTwilioPrefs.getInt("is_from_notification_click", 0);
            startBaseTimer = mTwilioPrefs.getLong("start_base_timer", SystemClock.elapsedRealtime());
            startNotificationTimer = mTwilioPrefs.getLong("start_timer_for_notification", System.currentTimeMillis());
            phoneNumber = mTwilioPrefs.getString("phoneNumber", "");
            speakerPhone = mTwilioPrefs.getBoolean("speaker_phone", false);
            muteMicrophone = mTwilioPrefs.getBoolean("mute_microphone", false);

            if (customer_avatar != null && !customer_avatar.trim().equals("")) {
                String img_url = Utils.getLink(RequestWrapper.PROTOCOL_PATH, customer_avatar);
                Picasso.get().load(img_url).placeholder(R.drawable.ic_user_avatar).error(R.drawable.ic_user_avatar).transform(new RoundedTransformation(100, 0)).into(ivAvatar);
            } else {
                ivAvatar.setImageDrawable(ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_user_avatar));
            }

            if (activeCallInvite != null)
                tvName.setText(Utils.handlingIncomingCallName(activeCallInvite.getFrom()));

            else
                tvName.setText(mTwilioPrefs.getString("customer_Name", ""));

            // For a connected call the chronometer continues from the stored base. For example, a
            // base saved 90 s ago shows 01:30.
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
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    /**
     * Shows "calling <number> ..." only when contractor calls company (call_place 0) and the
     * logged-in user's settings allow showing the number.
     */
    private void showCustomerNumber() {
        String CallingWithContractorNumberTitle = "";
        if (call_place == 0 && MainApplication.getLoginUser().isShow_customer_number()) {
            if (phoneNumber != null && !phoneNumber.equalsIgnoreCase("")) {
                CallingWithContractorNumberTitle += getString(R.string.calling) + " " + Utils.fixViewMobilePhoneNumberString(phoneNumber) + " ...";
                tvStatus.setText(CallingWithContractorNumberTitle);
            }
        }

    }

    /**
     * Builds the connect parameters for call_place and starts the call with this activity as the
     * Call listener. Nothing happens for a null or empty contact.
     */
    private void makeCall(String contact, boolean isCalledCompanyFromContractor) {
        if (contact != null && !contact.equalsIgnoreCase("")) {
            Log.i(TAG, "contact  " + contact);

            // Removes hyphens from the number, so "04-1234-5678" becomes "0412345678".
            contact = contact.replaceAll("-", "");

            Log.i(TAG, "contact22222  " + contact);
            HashMap<String, String> params = new HashMap<>();
            switch (call_place) {
                case 0:
                case 1:
                    params.put("to", contact);
                    params.put("receive_calls", "1");
                    params.put("user_access_token", MainApplication.getLoginUser().getAccess_token());
                    params.put("caller_name", MainApplication.getLoginUser().getUsername());
                    break;
                case 2:
                case 3:
                    // Customer calls take the access code, customer id and token from the customer
                    // settings, replacing any token fetched earlier.
                    SharedPreferences sDefaultPrefs = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                    String customer_access_code = sDefaultPrefs.getString("access_code", "");
                    int customer_id = sDefaultPrefs.getInt("customer_id", -1);
                    capabilityToken = sDefaultPrefs.getString("twilio_access_token", "");
                    params.put("to", contact);
                    params.put("receive_calls", "1");
                    params.put("user_access_token", customer_access_code);
                    params.put("user_role", "customer");
                    params.put("customer_id", customer_id + "");

                    break;


            }
            // Stored in the field and in MainApplication at the same time, so a restored screen
            // can find the call before onConnected runs. A null token is passed as an empty
            // string.
            MainApplication.mTwilioConnection = activeConnection = Voice.connect(this,
                    new ConnectOptions.Builder((capabilityToken != null) ? capabilityToken : "")
                            .params(params)
                            .build(), this);
        }
    }


    @Override
    public void onResume() {
        // The screen is visible again, so the ongoing notification is removed; onPause posts it
        // again if the call is still connected.
        if ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE) != null)
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(CALL_NOTIFY_ID);

        if (se != null && pro != null) {
            sensorManager.registerListener(se, pro, SensorManager.SENSOR_DELAY_NORMAL);
        }
        super.onResume();
        Utils.handleTheNotch(this);

        // Re-registers only when handleCalls created the receiver on its new-call branch.
        if (voiceBroadcastReceiver != null) {
            registerReceiver();
        }

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return this intent, so the extras read next and any later
        // getIntent calls see the new launch.
        setIntent(intent);

        if (intent != null)
            is_from_notification = getIntent().getIntExtra("is_from_end_call_notification", 0);

        // A tap on the notification's end-call action reaches a running single-top screen here and
        // hangs up.
        if (is_from_notification == CALL_NOTIFY_ID) {
            llHangUpCall.performClick();
        }
        handleIncomingCallIntent(intent);
    }

    private void retrieveAccessToken() {
        // Both server requests are network calls, so they run on a worker thread; only makeCall is
        // posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Asks the server to expand the number. The original number is kept if the
                // response is null, empty or blank.
                if (phoneNumber != null && !phoneNumber.equalsIgnoreCase("")) {
                    JSONArray callee_numbers = new JSONArray();
                    callee_numbers.put(phoneNumber);
                    MsgResponse msgResponse = RequestWrapper.getFullNumbers(callee_numbers, MainApplication.getLoginUser().getCompany_id() + "");
                    if (msgResponse != null && msgResponse.getFull_numbers() != null && !msgResponse.getFull_numbers().isEmpty() && msgResponse.getFull_numbers().get(0) != null && !msgResponse.getFull_numbers().get(0).trim().equalsIgnoreCase("")) {
                        phoneNumber = msgResponse.getFull_numbers().get(0);
                    }
                }

                // Fetches a contractor token. If the result is null, no call is placed and the
                // screen stays in its calling state.
                String token = RequestWrapper.getTwilioAccessToken(MainApplication.getLoginUser().getAccess_token(), -1, "contractor");
                if (token != null) {
                    capabilityToken = token;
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
            }
        }).start();
    }

    private void setCallUI() {
        // Callers include SDK callbacks, so the UI work is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs only on the first connect: saveExtraDataInSharedPreference(true) sets
                // "connected", so a later call (for example onConnected after answer) does not
                // restart the timer.
                if (!mTwilioPrefs.getBoolean("connected", false)) {
                    tvStatus.setVisibility(View.INVISIBLE);
                    llAnswerCall.setVisibility(View.GONE);
                    chronometer.setVisibility(View.VISIBLE);
                    // setBase has to come before the save, because the save stores
                    // chronometer.getBase() as the restore base.
                    chronometer.setBase(SystemClock.elapsedRealtime());
                    chronometer.start();
                    startNotificationTimer = System.currentTimeMillis();
                    saveExtraDataInSharedPreference(true);
                    // The builder exists only if the notification was already posted while
                    // connecting; here it switches to a chronometer counting from the connect
                    // time.
                    if (builder != null) {
                        builder.setUsesChronometer(true);
                        builder.setWhen(getStartTimerForNotification());
                        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(CALL_NOTIFY_ID, builder.build());
                    }
                }
            }
        });
    }

    private void disconnect() {
        // Nulling the Call after disconnect means a second call of this method does nothing.
        if (activeConnection != null) {
            activeConnection.disconnect();
            activeConnection = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A permanently denied permission opens the settings dialog and ends the call; a denial
        // rejects; a grant continues with handleCalls.
        if (requestCode == 9) {
            if (CheckAndRequestPermission.isNeverAskSelected(permissions, this)) {
                CheckAndRequestPermission.requestPermissionWithSettingsActionDialog(this, MainApplication.sLastActivity.getString(R.string.msgWrapper_grant_microphone_only_access_click_on_setting));
                reject();
            } else {
                if (CheckAndRequestPermission.isFoundPermissionDenied(grantResults)) {
                    reject();
                } else {
                    handleCalls();
                }
            }
        }

    }


    /**
     * Returns the screen and device to an idle state: toggles off, audio mode restored, wake lock
     * released, timer stopped, notification cancelled. It then clears the whole preference file
     * and the MainApplication call statics, so the next launch starts a new call.
     */
    private void resetUI() {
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

        if (getSystemService(Context.NOTIFICATION_SERVICE) != null)
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(CALL_NOTIFY_ID);
        clearExtraDataInSharedPreference();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_mute:
                // The mute state is saved before it is applied, and it is applied only when a Call
                // exists; the icon follows the flag either way.
                muteMicrophone = !muteMicrophone;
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
                // Audio focus and communication mode are requested on each speaker toggle, before
                // routing is changed.
                setAudioFocus(true);
                audioManager.setSpeakerphoneOn(speakerPhone);
                if (speakerPhone) {
                    tvSpeaker.setText(getResources().getString(R.string.fa_volume_up));
                } else {
                    tvSpeaker.setText(getResources().getString(R.string.fa_volume_off));
                }
                break;

            case R.id.ll_answer_call:
                llAnswerCall.setVisibility(View.GONE);
                answer();
                break;
            case R.id.ll_hang_up_call:
                // The SID is read here because reject calls disconnect, which nulls
                // activeConnection.
                if (activeConnection != null && activeConnection.getSid() != null) {
                    Log.i(TAG, " CallSID = " + activeConnection.getSid());
                    callSID = activeConnection.getSid();
                }
                reject();
                break;
        }
    }

    /**
     * Posts one call log on a new thread, with the body chosen by call_place; other values send
     * nothing. The duration is the chronometer's text, for example "01:30", and the time is this
     * screen's creation time.
     */
    private void sendCallLog() {
        switch (call_place) {
            // contractor calling a customer
            case 1: {
                FormBody.Builder body = new FormBody.Builder()
                        .add("customer_id", customer_id + "")
                        .add("caller_id", MainApplication.getLoginUser().getUser_id() + "")
                        .add("callee_id", customer_id + "")
                        .add("caller_user_role", "contractor")
                        .add("callee_user_role", "customer")
                        .add("time", Utils.sdfDateTimeToSend.format(dateTime))
                        .add("duration", chronometer.getText().toString())
                        .add("call_sid", callSID + "")
                        .add("item_id", item_id + "")
                        .add("item_type", item_type + "")
                        .add("os", "android")
                        .add("access_token", MainApplication.getLoginUser().getAccess_token());

                // customer_contact_id is added only when a value was passed, that is, not -1.
                if (customer_contact_id != -1) body.add("customer_contact_id", customer_contact_id + "");
                final RequestBody requestBody = body.build();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RequestWrapper.saveCallLog(requestBody);
                        Log.i(TAG, "finish   contractor call");
                    }
                }).start();
            }
            break;
            // contractor calling the company
            case 0: {
                Log.i(TAG, "Call Company From Contractor");
                final RequestBody requestBody = new FormBody.Builder()
                        .add("caller_id", MainApplication.getLoginUser().getUser_id() + "")
                        .add("callee_id", MainApplication.getLoginUser().getCompany_id() + "")
                        .add("caller_user_role", "contractor")
                        .add("callee_user_role", "company")
                        .add("time", Utils.sdfDateTimeToSend.format(dateTime))
                        .add("duration", chronometer.getText().toString())
                        .add("call_sid", callSID + "")
                        .add("customer_contact_id", callee_contact_id + "")
                        .add("item_id", item_id + "")
                        .add("item_type", item_type + "")
                        .add("os", "android")
                        .add("access_token", MainApplication.getLoginUser().getAccess_token())
                        .build();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RequestWrapper.saveCallLogCustomer(requestBody);
                        Log.i(TAG, "finish customer call");
                    }
                }).start();
            }
            break;
            // customer calling the company
            case 3: {
                Log.i(TAG, "Call Company From Customer");
                // Customer calls identify the caller from the customer settings instead of the
                // logged-in user.
                SharedPreferences sDefaultPrefs = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                String customer_access_code = sDefaultPrefs.getString("access_code", "");
                int customer_id = sDefaultPrefs.getInt("customer_id", -1);
                int company_id = sDefaultPrefs.getInt("company_id", -1);

                final RequestBody requestBody = new FormBody.Builder()
                        .add("caller_id", customer_id + "")
                        .add("callee_id", company_id + "")
                        .add("caller_user_role", "customer")
                        .add("callee_user_role", "company")
                        .add("time", Utils.sdfDateTimeToSend.format(dateTime))
                        .add("duration", chronometer.getText().toString())
                        .add("call_sid", callSID)
                        .add("customer_contact_id", callee_contact_id + "")
                        .add("item_id", item_id + "")
                        .add("item_type", item_type + "")
                        .add("os", "android")
                        .add("access_token", customer_access_code)
                        .build();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RequestWrapper.saveCallLogCustomer(requestBody);
                        Log.i(TAG, "finish customer call");
                    }
                }).start();
                break;
            }


            // customer calling a contractor
            case 2: {
                SharedPreferences sDefaultPrefs = getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                String customer_access_code = sDefaultPrefs.getString("access_code", "");
                int customer_id = sDefaultPrefs.getInt("customer_id", -1);
                final RequestBody requestBody = new FormBody.Builder()
                        .add("customer_id", customer_id + "")
                        .add("caller_id", customer_id + "")
                        .add("callee_id", contractor_id + "")
                        .add("caller_user_role", "customer")
                        .add("callee_user_role", "contractor")
                        .add("time", Utils.sdfDateTimeToSend.format(dateTime))
                        .add("duration", chronometer.getText().toString())
                        .add("call_sid", callSID)
                        .add("item_id", item_id + "")
                        .add("item_type", item_type + "")
                        .add("os", "android")
                        .add("access_token", customer_access_code)
                        .build();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        RequestWrapper.saveCallLogCustomer(requestBody);
                        Log.i(TAG, "finish customer call");
                    }
                }).start();
                break;
            }

        }


    }

    /**
     * With true, it saves the current mode, requests transient focus on the voice-call stream and
     * switches to communication mode; with false, it puts back the saved mode and gives up focus.
     */
    private void setAudioFocus(boolean setFocus) {

        if (audioManager != null) {

            if (setFocus) {

                savedAudioMode = audioManager.getMode();

                // Request audio focus before making any device switch.

                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            } else {

                audioManager.setMode(savedAudioMode);

                audioManager.abandonAudioFocus(null);
            }

        }

    }

    @Override
    protected void onDestroy() {

        try {
            // The catch ensures a failure here does not skip super.onDestroy.
            setVolumeControlStream(savedVolumeControlStream);
            SoundPoolManager.getInstance(this).release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
        sensorManager.unregisterListener(se);


    }

    /**
     * Posts the ongoing-call notification under CALL_NOTIFY_ID. It has an end-call action and a
     * body tap that reopens the screen in restore mode; the customer's avatar is filled in later.
     */
    private void addNotification() {

        Intent resultIntent = new Intent(this, ClientActivity.class);
        // SINGLE_TOP sends the end-call tap to an existing top instance through onNewIntent. The
        // "hangup" action keeps this PendingIntent apart from the content one, even though both
        // use request code 0.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.putExtra("is_from_end_call_notification", CALL_NOTIFY_ID);
        resultIntent.setAction("hangup");
        String channelId = "tile_cleaners_channel_id";


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel();
        }

        // Incoming calls show the caller from the invite; outgoing calls show the stored customer
        // name.
        String customerName;
        if (activeCallInvite != null) {
            customerName = Utils.handlingIncomingCallName(activeCallInvite.getFrom());

        } else {
            customerName = customer_Name;
        }
        builder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_call_icon_green)
                .setLargeIcon(((BitmapDrawable) ContextCompat.getDrawable(MainApplication.getContext(), R.drawable.ic_user_avatar)).getBitmap())
                .setContentText(customerName + "")
                .setContentTitle(MainApplication.sLastActivity.getString(R.string.ongoing) + " " + MainApplication.sLastActivity.getString(R.string.app_name) + " " + MainApplication.sLastActivity.getString(R.string.call))
                .setUsesChronometer(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(customerName + ""))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(getStartTimerForNotification())
                .setAutoCancel(false)
                .setOngoing(true)
                .setChannelId(channelId)
                .addAction(R.drawable.ic_end_call_icon, MainApplication.sLastActivity.getString(R.string.end_call), PendingIntent.getActivity(ClientActivity.this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));


        // A connected call counts up from the stored start; before connection no timer is shown.
        if (mTwilioPrefs.getBoolean("connected", false)) {
            builder.setWhen(getStartTimerForNotification());
            builder.setUsesChronometer(true);
        } else {
            builder.setUsesChronometer(false);
        }


        // The content intent carries every call detail plus the notification-click marker, which
        // makes handleCalls take its restore branch.
        Intent intent = new Intent(this, ClientActivity.class);
        intent.putExtra("is_from_notification_click", CALL_NOTIFY_ID);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.putExtra("customer_id", customer_id);
        intent.putExtra("customer_contact_id", customer_contact_id);
        intent.putExtra("customer_Name", customer_Name);
        intent.putExtra("customer_avatar", customer_avatar);
        intent.putExtra("call_place", call_place);
        intent.putExtra("contractor_id", contractor_id);
        intent.putExtra("callee_contact_id", callee_contact_id);
        intent.putExtra("start_base_timer", getStartBaseTimer());
        intent.putExtra("start_timer_for_notification", getStartTimerForNotification());
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);


        Notification notification = builder.build();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(CALL_NOTIFY_ID, notification);

        // A bitmap already downloaded is reused at once; otherwise a download starts, and the task
        // posts the notification again when it finishes.
        if (customer_avatar != null && !customer_avatar.trim().equals("")) {
            if (userAvatar != null) {
                builder.setLargeIcon(userAvatar);
                notificationManager.notify(CALL_NOTIFY_ID, builder.build());
            } else {
                final String img_url = Utils.getLink(RequestWrapper.PROTOCOL_PATH, customer_avatar);
                new uploadCustomerImage(ClientActivity.this).execute(img_url);
            }
        }
    }

    @Override
    public void onConnectFailure(Call call, CallException error) {
        Log.d(TAG, "Connect failure");
        // A failed connect sends no call log. It resets and closes the screen, opening the
        // dashboard first if the app was not visible.
        activeConnection = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isFromHangUpClick = true;
                resetUI();

                if (!isAPPVisible) {
                    startActivity(new Intent(ClientActivity.this, ContractorDashBoardNew.class));
                    finish();
                } else {
                    finish();
                }
            }
        });

        if (error != null) {
            String message = String.format("Call Error: %d, %s", error.getErrorCode(), error.getMessage());
            Log.e(TAG, String.format("Connection error: %s", message));
        }


    }

    @Override
    public void onRinging(Call call) {
        Log.d(TAG, "Ringing");
    }

    @Override
    public void onConnected(Call call) {
        Log.d(TAG, "Connected");
        // setCallUI starts the timer and saves the call as connected; the Call is then published
        // for restored screens.
        setCallUI();
        activeConnection = call;
        MainApplication.mTwilioConnection = activeConnection;

    }


    @Override
    public void onReconnecting(Call call, CallException callException) {
        Log.d(TAG, "onReconnecting");
    }

    @Override
    public void onReconnected(Call call) {
        Log.d(TAG, "onReconnected");
    }

    @Override
    public void onDisconnected(Call call, CallException error) {
        Log.d(TAG, "Disconnected");
        // This instance is gone and a screen reopened from the notification shows its call: that
        // screen ends, logs and closes instead.
        if (isDestroyed() && restoredScreen != null && restoredScreen != this && restoredScreen.activeConnection == call) {
            restoredScreen.onDisconnected(call, error);
            return;
        }
        // The SID is read before activeConnection is nulled below.
        if (activeConnection != null && activeConnection.getSid() != null) {
            Log.i(TAG, " CallSID = " + activeConnection.getSid());
            callSID = activeConnection.getSid();
        }
        isFromHangUpClick = true;
        isHangUpClicked = true;
        // Only calls placed from this screen are logged. sendCallLog runs here, before resetUI,
        // and reads the chronometer text as the duration.
        if (activeCallInvite == null)
            sendCallLog();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                resetUI();

                if (!isAPPVisible) {
                    // The dashboard is not started again when it is already the last activity.
                    if (!(MainApplication.sLastActivity instanceof ContractorDashBoardNew))
                        startActivity(new Intent(ClientActivity.this, ContractorDashBoardNew.class));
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
            // A connected call that has not ended keeps an ongoing notification while the screen
            // is away; it is posted after the service bind completes.
            if (mTwilioPrefs.getBoolean("connected", false) && !isFromHangUpClick) {
                addNotificationWithRemovedService();
            }
            if (se != null && pro != null) {
                sensorManager.unregisterListener(se, pro);
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
        // Local broadcasts are received only while the screen is resumed.
        unregisterReceiver();

    }

    /**
     * Writes every call detail to the shared preference file. The flag goes into both "in_calling"
     * and "connected": false records details before connect, and true marks a live call that later
     * launches restore. "is_from_notification_click" is stored as CALL_NOTIFY_ID so the restore
     * branch reads it back.
     */
    private void saveExtraDataInSharedPreference(boolean in_calling) {
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("TwilioCallPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("is_from_notification_click", CALL_NOTIFY_ID);
        editor.putString("phoneNumber", phoneNumber);
        editor.putInt("customer_id", customer_id);
        editor.putInt("customer_contact_id", customer_contact_id);
        editor.putString("customer_Name", customer_Name);
        editor.putString("customer_avatar", customer_avatar);
        editor.putInt("call_place", call_place);
        editor.putInt("contractor_id", contractor_id);
        editor.putInt("callee_contact_id", callee_contact_id);
        editor.putLong("start_base_timer", chronometer.getBase());
        editor.putLong("start_timer_for_notification", startNotificationTimer);
        editor.putBoolean("in_calling", in_calling);
        editor.putBoolean("connected", in_calling);
        editor.putBoolean("speaker_phone", speakerPhone);
        editor.putBoolean("mute_microphone", muteMicrophone);
        editor.apply();
    }

    private Call getActiveConnection() {
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("TwilioCallPreferences", Context.MODE_PRIVATE);
        String json = preferences.getString("MyObject", "");
        Call aCall = new Gson().fromJson(json, Call.class);
        return aCall;
    }

    /**
     * Clears the whole call preference file, not only the keys written above, and the
     * MainApplication statics.
     */
    private void clearExtraDataInSharedPreference() {
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("TwilioCallPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
        MainApplication.mTwilioConnection = null;
        MainApplication.mActiveCallInvite = null;
    }


    /**
     * True only between a connect (setCallUI) and the next resetUI.
     */
    private boolean mIfFCallingInProgress() {
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("TwilioCallPreferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("in_calling", false);
    }

    /**
     * Falls back to the current elapsedRealtime when no base was saved, which makes the
     * chronometer start from zero.
     */
    private long getStartBaseTimer() {
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("TwilioCallPreferences", Context.MODE_PRIVATE);
        return preferences.getLong("start_base_timer", SystemClock.elapsedRealtime());
    }

    /**
     * Reads the start time that saveExtraDataInSharedPreference wrote for the notification's
     * "when".
     */
    private long getStartTimerForNotification() {
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("TwilioCallPreferences", Context.MODE_PRIVATE);
        return preferences.getLong("start_timer_for_notification", SystemClock.elapsedRealtime());
    }

    /**
     * Writes the "removed_from_stack" flag when the restore branch takes over a call.
     */
    private void saveIsRemovedFromStack() {
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("TwilioCallPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("removed_from_stack", true);
        editor.apply();
    }

    private boolean getIsRemovedFromStack() {
        Context context = getApplicationContext();
        SharedPreferences preferences = context.getSharedPreferences("TwilioCallPreferences", Context.MODE_PRIVATE);
        return preferences.getBoolean("removed_from_stack", false);
    }

    /**
     * Binds to the notification service, creating it if needed. Once bound, it starts the service
     * through the binder's service reference and then posts the notification, so posting is
     * asynchronous.
     */
    public void addNotificationWithRemovedService() {

        ServiceConnection mServiceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Context ctx = ((TwilioKillNotificationsService.KillBinder) service).service; //Refer the instance of our service

                ctx.startService(new Intent(ClientActivity.this, TwilioKillNotificationsService.class));
                addNotification();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        bindService(new Intent(ClientActivity.this, TwilioKillNotificationsService.class), mServiceConnection
                , Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onBackPressed() {
        // Publishes the call and invite before leaving, so a screen reopened from the notification
        // can pick them up.
        if (activeConnection != null)
            MainApplication.mTwilioConnection = activeConnection;
        if (activeCallInvite != null) {
            MainApplication.mActiveCallInvite = activeCallInvite;
        }
        super.onBackPressed();
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private String createNotificationChannel() {

        // Notification channels are only available in OREO and higher.
        String channelId = "tile_cleaners_make_twilio_call_notification_channel_id";
        String channelName = MainApplication.sLastActivity.getString(R.string.app_name) + "Twilio Call";
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only once; later calls return the existing id. It has high
        // importance and is public on the lock screen.
        if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {

            // Create the NotificationChannel with all the parameters.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(notificationChannel);

        }
        return channelId;
    }

    /**
     * This method handles the incoming call intent received from the
     * IncomingCallNotificationService
     *
     * @param intent The intent message sent by the service when an incoming call is received.
     */
    private void handleIncomingCallIntent(Intent intent) {

        // Intents without an action are ignored. Every intent with an action reads the invite and
        // notification id, so one without those extras sets activeCallInvite to null and the id to
        // 0.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            // Missing extra means visible, so the screen simply finishes when the call ends.
            isAPPVisible = intent.getBooleanExtra("app_visible", true);
            Log.i(TAG, "isAPPVisible = " + isAPPVisible);


            activeCallInvite = intent.getParcelableExtra("INCOMING_CALL_INVITE");
            activeCallNotificationId = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0);
            if (activeCallInvite != null) {
                tvName.setText(Utils.handlingIncomingCallName(activeCallInvite.getFrom()));
            }

            Log.i(TAG, "action = " + action);
            // Unknown actions do nothing beyond the reads above.
            switch (action) {
                case "ACTION_INCOMING_CALL":
                    handleIncomingCall();
                    break;
                case "ACTION_INCOMING_CALL_NOTIFICATION":
                    showIncomingCallDialog();
                    break;
                case "ACTION_CANCEL_CALL":
                    handleCancel();
                    break;
                case "ACTION_FCM_TOKEN":
                    MainApplication.retrieveTwilioAccessTokenAndRegisterForReceivingCalls();
                    break;
                case "ACTION_ACCEPT":
                    answer();
                    break;
                case "ACTION_REJECT":
                    reject();
                    break;

            }

        }
    }

    /**
     * Stops ringing and removes the incoming notification. If an invite is present, it accepts
     * with this activity as the Call listener, publishes the invite and asks the incoming-call
     * service to leave the foreground. setCallUI runs even when there is no invite.
     */
    private void answer() {

        SoundPoolManager.getInstance(ClientActivity.this).stopRinging();
        notificationManager.cancel(activeCallNotificationId);
        if (activeCallInvite != null) {
            activeCallInvite.accept(this, this);
            MainApplication.mActiveCallInvite = activeCallInvite;

            //stopForeground Service
            Intent intentService = new Intent(this, IncomingCallNotificationService.class);
            intentService.setAction("ACTION_STOP_FOREGROUND");
            startService(intentService);
        }
        setCallUI();
    }

    /**
     * Ends any call or invite and releases the sensor and wake lock. Exceptions are swallowed so
     * that the screen always finishes, opening the dashboard first when the app was not visible.
     */
    private void reject() {


        try {
            isFromHangUpClick = true;
            isHangUpClicked = true;
            resetUI();
            disconnect();
            SoundPoolManager.getInstance(ClientActivity.this).stopRinging();
            notificationManager.cancel(activeCallNotificationId);
            if (activeCallInvite != null) {
                activeCallInvite.reject(this);

                //stopForeground Service
                Intent intentService = new Intent(this, IncomingCallNotificationService.class);
                intentService.setAction("ACTION_STOP_FOREGROUND");
                startService(intentService);
            }
            if (se != null && pro != null) {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(se, pro);
                }
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!isAPPVisible) {
            startActivity(new Intent(this, ContractorDashBoardNew.class));
            finish();
        } else {
            finish();
        }
    }

    /**
     * Below Android O the ring always plays; from O on, it plays only while the app process is at
     * least started.
     */
    private void handleIncomingCall() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            showIncomingCallDialog();
        } else {
            if (isAppVisible()) {
                showIncomingCallDialog();
            }
        }


    }

    /**
     * Handles a cancelled invite: stops ringing, marks the call ended, resets the UI, releases the
     * sensor and wake lock and cancels the incoming notification, then finishes on the UI thread.
     */
    private void handleCancel() {


        try {
            SoundPoolManager.getInstance(ClientActivity.this).stopRinging();

            isFromHangUpClick = true;
            isHangUpClicked = true;

            activeConnection = null;
            resetUI();
            disconnect();
            if (se != null && pro != null) {
                if (sensorManager != null) {
                    sensorManager.unregisterListener(se, pro);
                }
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
            notificationManager.cancel(activeCallNotificationId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (!isAPPVisible) {
                    startActivity(new Intent(ClientActivity.this, ContractorDashBoardNew.class));
                    finish();
                } else {
                    finish();
                }
            }
        });


    }

    private void registerReceiver() {
        if (!isReceiverRegistered) {
            // The filter covers three local-broadcast actions, but VoiceBroadcastReceiver acts
            // only on incoming and cancelled calls.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ACTION_INCOMING_CALL");
            intentFilter.addAction("ACTION_CANCEL_CALL");
            intentFilter.addAction("ACTION_FCM_TOKEN");
            LocalBroadcastManager.getInstance(this).registerReceiver(voiceBroadcastReceiver, intentFilter);
            isReceiverRegistered = true;
        }
    }

    private void unregisterReceiver() {
        if (isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(voiceBroadcastReceiver);
            isReceiverRegistered = false;

        }
    }

    private void showIncomingCallDialog() {
        SoundPoolManager.getInstance(ClientActivity.this).playRinging();
    }

    /**
     * Passes incoming and cancelled invite broadcasts to handleIncomingCallIntent; any other
     * action is ignored.
     */
    private class VoiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {


            String action = intent.getAction();
            if (action != null && (action.equals("ACTION_INCOMING_CALL") || action.equals("ACTION_CANCEL_CALL"))) {
                /*
                 * Handle the incoming or cancelled call invite
                 */
                handleIncomingCallIntent(intent);
            }
        }
    }

    /**
     * @return true if the app is visible i.e. in the foreground
     */
    private boolean isAppVisible() {
        // The process lifecycle counts as visible when any activity of the app is at least
        // started.
        return ProcessLifecycleOwner
                .get()
                .getLifecycle()
                .getCurrentState()
                .isAtLeast(Lifecycle.State.STARTED);
    }

    /**
     * Downloads the customer's avatar off the UI thread for the ongoing notification; the result
     * is cached in userAvatar.
     */
    private class uploadCustomerImage extends AsyncTask<String, Void, Bitmap> {
        Context ctx;

        private uploadCustomerImage(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        protected Bitmap doInBackground(String... args) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(args[0]).openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream returns null for data it cannot decode; a network error also gives
                // null.
                return BitmapFactory.decodeStream(input);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            try {
                // Caching the bitmap lets later addNotification calls reuse it without downloading
                // again. The notification is posted again only if a builder and manager exist.
                userAvatar = bitmap;
                if (builder != null && notificationManager != null) {
                    builder.setLargeIcon(userAvatar);
                    notificationManager.notify(CALL_NOTIFY_ID, builder.build());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


}
