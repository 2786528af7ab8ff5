/*
 * Runs a once-per-day check of the logged-in user's time zone against the device's, then hands off
 * to the dashboard's follow-up checks. getTimezone compares today's midnight with a value saved in
 * the "SYNCED" preferences. When they differ, it fetches the server's settings on a background
 * thread; otherwise it compares the locally stored user zone. On a mismatch, a non-cancelable
 * dialog lets the user send the device zone to the server, which ends in an app restart, or keep
 * the server zone through setServerTimezone, which restarts only when that zone differs from the
 * stored one. Paths that do not restart end in checkGuide, which reads the shared dialog flags to
 * decide whether to run the profile and update checks.
 */
package au.jallemex.app.activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.SharedPreferenceConstant;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.DateSettingResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Dashboard activity. The code here owns the time zone reconciliation flow and the flags that keep
 * its dialog from overlapping the update and alarm prompts.
 */
public class ContractorDashBoardNew extends BaseActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, AddNextScheduleVisitCallBack {
    /**
     * While this and isRestart are both false, checkGuide runs the profile completeness check, but
     * only in the au.jallemex.app package.
     */
    boolean notFirstVisit;
    /**
     * Set to true once the server zone is found to differ from the device zone. Once set,
     * checkGuide no longer starts the profile completeness check.
     */
    boolean isRestart;
    /**
     * Anchor view for the snack bars shown when the time zone change request returns.
     */
    LinearLayout ll_weather;

    /**
     * Mirrors the dialog's "never ask again" checkbox. Both buttons read it, so the preference is
     * written only when the user confirms or declines.
     */
    private boolean isNeverAskMeChecked = false;
    /**
     * True while the time zone dialog is up. checkGuide does not post updateNeeded while it is
     * set.
     */
    private boolean isTimeZoneDialogShow = false;
    /**
     * When true, this also stops checkGuide from posting updateNeeded.
     */
    private boolean isUpdateNeedDialogShow = false;
    /**
     * When true, checkGuide does nothing and the locally triggered time zone dialog is not shown.
     */
    private boolean isAlarmShow = false;

    /**
     * Decides whether to ask about a time zone mismatch. The server is queried at most once per
     * calendar day: once an outcome stores today's midnight under "syncedTimezoneDate", later
     * calls that day compare against the locally stored user zone instead. Exceptions raised on
     * the calling thread are printed and swallowed, and checkGuide is then not reached.
     */
    private void getTimezone() {
        try {
            // Truncates the current time to midnight in the current default zone, e.g.
            // 14:30:12.345 becomes 00:00:00.000 of the same day. This millisecond value is the
            // once-per-day marker.
            Calendar calendar1 = Calendar.getInstance();
            calendar1.set(Calendar.HOUR_OF_DAY, 0);
            calendar1.set(Calendar.MINUTE, 0);
            calendar1.set(Calendar.SECOND, 0);
            calendar1.set(Calendar.MILLISECOND, 0);
            // A missing value (read as 0) or an earlier day's midnight never equals today's, so
            // the server is contacted. Only a marker written today skips it.
            if (MainApplication.getContext().getSharedPreferences("SYNCED", MODE_PRIVATE).getLong("syncedTimezoneDate", 0) != calendar1.getTimeInMillis()) {
                // The request is a blocking network call, so it runs on AsyncTask's shared
                // background executor. All dialog work is posted back to the main looper below.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Without a network nothing happens on this path. No marker is stored and
                        // checkGuide is not called, so the check repeats on the next call.
                        if (isNetworkAvailable()) {
                            // A null response or a blank user_time_zone skips everything below and
                            // goes straight to checkGuide.
                            DateSettingResponse response = RequestWrapper.getDateTimeSettings();
                            // The process default zone may have been replaced. Clearing it makes
                            // TimeZone.getDefault recompute the system zone, which is saved as
                            // deviceTimeZone. The previous default is then restored, so other date
                            // handling keeps its zone.
                            TimeZone tz = TimeZone.getDefault();
                            TimeZone.setDefault(null);
                            MainApplication.deviceTimeZone = TimeZone.getDefault();
                            TimeZone.setDefault(tz);
                            // trim makes a zone made only of spaces count as blank, so it never
                            // reaches the ID comparison.
                            if (response != null && response.getUser_time_zone() != null && response.getUser_time_zone().trim().length() > 0) {
                                // Once the user has ticked "never ask again", the dialog is
                                // skipped and the server zone is adopted through
                                // setServerTimezone.
                                if (!getSharedPreferences("diff_time_zone", Context.MODE_PRIVATE).getBoolean("is_diff_zone_never_ask_again", false)) {
                                    // IDs are compared ignoring case. For example, a server value
                                    // "australia/sydney" and a device "Australia/Sydney" count as
                                    // the same zone.
                                    if (!response.getUser_time_zone().equalsIgnoreCase(MainApplication.deviceTimeZone.getID())) {
                                        // Stops checkGuide from starting the profile completeness
                                        // check from now on.
                                        isRestart = true;
                                        // Views and dialogs must be built on the UI thread, so
                                        // this block is posted to the main looper instead of
                                        // running on the AsyncTask thread.
                                        new Handler(MainApplication.getContext().getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The builder takes MainApplication.sLastActivity as
                                                // its context, while the layout is inflated with
                                                // this activity.
                                                AlertDialog.Builder alertbox = new AlertDialog.Builder(MainApplication.sLastActivity);
                                                // The custom layout supplies its own title, message,
                                                // Yes/No text buttons, checkbox, hint and spinner,
                                                // so no builder buttons are used.
                                                View view = View.inflate(ContractorDashBoardNew.this, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);
                                                TextView tvTitle = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
                                                TextView btnYes = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
                                                TextView btnNo = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
                                                TextView tvHint = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvHint);
                                                TextView tvMsg = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
                                                CheckBox checkbox = (CheckBox) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_checkbox);
                                                ProgressBar pbLoading = (ProgressBar) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_pbLoading);
                                                // setView is called on the created dialog rather
                                                // than on the builder. The layout's buttons then
                                                // handle every exit.
                                                AlertDialog dialog = alertbox.create();
                                                dialog.setView(view);
                                                // Non-cancelable, so back or an outside tap cannot
                                                // close it. Only the two buttons can, and both
                                                // record the daily marker.
                                                dialog.setCancelable(false);
                                                tvTitle.setText(R.string.diff_time_zone_title);
                                                tvMsg.setText(R.string.diff_time_zone_msg);
                                                btnYes.setText(getString(R.string.diff_time_zone_yes));
                                                btnNo.setText(getString(R.string.diff_time_zone_no));
                                                // Yes asks the server to adopt the device zone. On
                                                // success the app restarts so every date is shown in
                                                // the new zone.
                                                btnYes.setOnClickListener(new View.OnClickListener() {
                                                    public void onClick(View v) {
                                                        // The marker is written before the request is sent,
                                                        // so even a failed request does not prompt again
                                                        // later today.
                                                        SharedPreferences pref = MainApplication.getContext().getSharedPreferences("SYNCED", MODE_PRIVATE);
                                                        SharedPreferences.Editor editor = pref.edit();
                                                        editor.putLong("syncedTimezoneDate", calendar1.getTimeInMillis());
                                                        editor.apply();
                                                        // Both buttons are disabled and a spinner replaces
                                                        // Yes. This prevents a second request while one is
                                                        // in flight.
                                                        btnYes.setEnabled(false);
                                                        btnYes.setVisibility(View.GONE);
                                                        pbLoading.setVisibility(View.VISIBLE);
                                                        btnNo.setEnabled(false);
                                                        // The checkbox choice is persisted only here, on a
                                                        // button press, never when the box is ticked.
                                                        if (isNeverAskMeChecked)
                                                            SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, ContractorDashBoardNew.this);
                                                        // With no network, the dialog closes after a
                                                        // message, and checkGuide is not called from that
                                                        // branch.
                                                        if (isNetworkAvailable()) {
                                                            (new Thread(new Runnable() {
                                                                public void run() {
                                                                    // Same default-zone trick as above, so the ID sent
                                                                    // to the server is the system zone rather than the
                                                                    // process default.
                                                                    TimeZone tz = TimeZone.getDefault();
                                                                    TimeZone.setDefault(null);
                                                                    // Blocking network call, kept off the UI thread on a
                                                                    // plain Thread. The access token is taken from the
                                                                    // current login user.
                                                                    final MsgTypeResponse response = RequestWrapper.changeUserTimeZone(TimeZone.getDefault().getID(), MainApplication.getLoginUser().getAccess_token());
                                                                    TimeZone.setDefault(tz);
                                                                    // The result is handled on the UI thread because it
                                                                    // touches the snack bar, the toast and the dialog.
                                                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            try {
                                                                                // A null or unauthorized response only shows the
                                                                                // generic server error. No zone is changed.
                                                                                if (response != null && response.isAuthrezed()) {
                                                                                    // Only success and error have cases. Any other type
                                                                                    // falls through to the cancel call after the try
                                                                                    // block.
                                                                                    switch (response.getType()) {
                                                                                        case success:
                                                                                            MsgWrapper.showSnackBar(ll_weather, response.getMsg());
                                                                                            // The in-memory user, the default zone, the date
                                                                                            // format and the stored User row are updated in this
                                                                                            // order. Formatting and persistence then both use
                                                                                            // the device zone before the restart.
                                                                                            MainApplication.getLoginUser().setUser_time_zone(MainApplication.deviceTimeZone.getID());
                                                                                            MainApplication.setDefaultTimeZoneFromUser(MainApplication.deviceTimeZone.getID());
                                                                                            MainApplication.setDateFormat();
                                                                                            User.UpdateTimeZone(MainApplication.getLoginUser());
                                                                                            // The toast warns of the coming restart. It is shown
                                                                                            // before the dialog is dismissed, so it appears as
                                                                                            // the dialog goes away.
                                                                                            Toast.makeText(ContractorDashBoardNew.this, getString(R.string.diff_time_zone_restart_msg), Toast.LENGTH_LONG).show();
                                                                                            dialog.dismiss();
                                                                                            // The restart waits 3500 ms so the toast can be read
                                                                                            // before the process ends.
                                                                                            new Handler().postDelayed(new Runnable() {
                                                                                                @Override
                                                                                                public void run() {
                                                                                                    // The relaunch intent carries "isSync" = true so the
                                                                                                    // next start can tell it came from this restart. If
                                                                                                    // the package has no launch intent, the extra is
                                                                                                    // skipped.
                                                                                                    Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                                                                                    if (mStartActivity != null) {
                                                                                                        mStartActivity.putExtra("isSync", true);
                                                                                                    }
                                                                                                    int mPendingIntentId = 0;
                                                                                                    // FLAG_CANCEL_CURRENT replaces any existing pending
                                                                                                    // intent with request code 0 for the same target, so
                                                                                                    // only this relaunch stays scheduled.
                                                                                                    PendingIntent mPendingIntent = PendingIntent.getActivity(ContractorDashBoardNew.this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                                                                                    AlarmManager mgr = (AlarmManager) ContractorDashBoardNew.this.getSystemService(Context.ALARM_SERVICE);
                                                                                                    if (mgr != null) {
                                                                                                        // RTC fires at wall-clock time about 1000 ms from
                                                                                                        // now without waking the device. By then the process
                                                                                                        // has already exited below.
                                                                                                        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                                                                                                    }
                                                                                                    // Ends the whole process at once. The alarm set
                                                                                                    // above is what brings the app back.
                                                                                                    System.exit(2);
                                                                                                }
                                                                                            }, 3500);
                                                                                            break;
                                                                                        // Server refused: the message is shown and the
                                                                                        // dialog closed. There is no local zone change and
                                                                                        // no restart.
                                                                                        case error:
                                                                                            MsgWrapper.showSnackBar(ll_weather, response.getMsg());
                                                                                            dialog.dismiss();
                                                                                            break;
                                                                                    }
                                                                                } else {
                                                                                    // Reached when the response is null or not
                                                                                    // authorized.
                                                                                    MsgWrapper.MsgServerErrors();
                                                                                }
                                                                            } catch (Exception e) {
                                                                                // Any exception while applying the result is
                                                                                // reported as a server error instead of crashing the
                                                                                // UI thread.
                                                                                MsgWrapper.MsgServerErrors();
                                                                            } finally {
                                                                                // Runs after every outcome, including success, so
                                                                                // the follow-up checks can start during the 3500 ms
                                                                                // before the restart.
                                                                                checkGuide();
                                                                            }
                                                                            // Also covers the null-response and exception paths,
                                                                            // where nothing else closes the dialog.
                                                                            dialog.cancel();
                                                                        }
                                                                    });
                                                                }
                                                            })).start();
                                                        } else {
                                                            // No network: the user is told, and the dialog
                                                            // closes without a request. The marker written above
                                                            // still suppresses the server check for today.
                                                            MsgWrapper.MsgNoInternetConnection();
                                                            dialog.dismiss();
                                                        }
                                                    }
                                                });

                                                // No keeps the server zone. The daily marker and, if
                                                // ticked, the never-ask flag are saved.
                                                // setServerTimezone then applies the server value,
                                                // restarting only if it differs from the stored user
                                                // zone and otherwise calling checkGuide.
                                                btnNo.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        SharedPreferences pref = MainApplication.getContext().getSharedPreferences("SYNCED", MODE_PRIVATE);
                                                        SharedPreferences.Editor editor = pref.edit();
                                                        editor.putLong("syncedTimezoneDate", calendar1.getTimeInMillis());
                                                        editor.apply();
                                                        if (isNeverAskMeChecked)
                                                            SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, ContractorDashBoardNew.this);
                                                        dialog.dismiss();
                                                        setServerTimezone(response);
                                                    }
                                                });
                                                // Only records the choice in isNeverAskMeChecked.
                                                // Both hint branches hide the hint.
                                                checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                        isNeverAskMeChecked = isChecked;
                                                        if (isChecked) {
                                                            tvHint.setVisibility(View.GONE);
                                                        } else {
                                                            tvHint.setVisibility(View.GONE);
                                                        }
                                                    }
                                                });
                                                // Checkbox text is set after the listener is
                                                // attached. Setting text does not change the checked
                                                // state, so the listener is not triggered.
                                                checkbox.setText(getString(R.string.diff_time_zone_never_ask_again));
                                                try {
                                                    // Showing a dialog for a finishing activity can
                                                    // throw, so it is skipped then. Any other exception
                                                    // from show is printed and sent to Crashlytics.
                                                    if (!isFinishing()) {
                                                        isTimeZoneDialogShow = true;
                                                        dialog.show();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    FirebaseCrashlytics.getInstance().recordException(e);
                                                }
                                            }
                                        });
                                    } else {
                                        // Zones already match. The server value is still passed
                                        // on, restarting only if it differs from the local user
                                        // record, and today is marked as checked.
                                        setServerTimezone(response);
                                        SharedPreferences pref = MainApplication.getContext().getSharedPreferences("SYNCED", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putLong("syncedTimezoneDate", calendar1.getTimeInMillis());
                                        editor.apply();
                                    }
                                } else {
                                    // Never-ask-again is set: the server zone is adopted without a
                                    // dialog and today is marked as checked.
                                    setServerTimezone(response);
                                    SharedPreferences pref = MainApplication.getContext().getSharedPreferences("SYNCED", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putLong("syncedTimezoneDate", calendar1.getTimeInMillis());
                                    editor.apply();
                                }
                            } else {
                                // The server gave no usable zone, so no marker is stored and the
                                // next call asks the server again. The flow moves on to the
                                // follow-up checks.
                                checkGuide();
                            }
                        }
                    }
                });
            } else {
                // Already checked today. The device zone is refreshed the same way, and the
                // comparison uses the user zone stored on the login user.
                TimeZone tz = TimeZone.getDefault();
                TimeZone.setDefault(null);
                MainApplication.deviceTimeZone = TimeZone.getDefault();
                TimeZone.setDefault(tz);
                // Every link is null-checked. The dialog is skipped, and checkGuide runs, when any
                // value is missing, the IDs match ignoring case, or never-ask-again is set.
                if (!getSharedPreferences("diff_time_zone", Context.MODE_PRIVATE).getBoolean("is_diff_zone_never_ask_again", false) && MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_time_zone() != null && MainApplication.deviceTimeZone != null && MainApplication.deviceTimeZone.getID() != null && !MainApplication.deviceTimeZone.getID().equalsIgnoreCase(MainApplication.getLoginUser().getUser_time_zone())) {
                    // Same dialog as the server path. Here the buttons never write the daily
                    // marker, and No does not apply any server zone.
                    AlertDialog.Builder alertbox = new AlertDialog.Builder(MainApplication.sLastActivity);
                    View view = View.inflate(this, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);
                    TextView tvTitle = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
                    TextView btnYes = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
                    TextView btnNo = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
                    TextView tvHint = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvHint);
                    TextView tvMsg = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
                    CheckBox checkbox = (CheckBox) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_checkbox);
                    ProgressBar pbLoading = (ProgressBar) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_pbLoading);
                    AlertDialog dialog = alertbox.create();
                    dialog.setView(view);
                    dialog.setCancelable(false);
                    tvTitle.setText(R.string.diff_time_zone_title);
                    tvMsg.setText(R.string.diff_time_zone_msg);
                    btnYes.setText(getString(R.string.diff_time_zone_yes));
                    btnNo.setText(getString(R.string.diff_time_zone_no));
                    // Matches the server path's Yes, except that isTimeZoneDialogShow is cleared
                    // whenever the dialog closes, which lets checkGuide reach updateNeeded.
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            btnYes.setEnabled(false);
                            btnYes.setVisibility(View.GONE);
                            pbLoading.setVisibility(View.VISIBLE);
                            btnNo.setEnabled(false);
                            if (isNeverAskMeChecked)
                                SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, ContractorDashBoardNew.this);
                            if (isNetworkAvailable()) {
                                (new Thread(new Runnable() {
                                    public void run() {
                                        TimeZone tz = TimeZone.getDefault();
                                        TimeZone.setDefault(null);
                                        // Sends the system zone ID, found with the default
                                        // temporarily cleared, along with the login user's access
                                        // token.
                                        final MsgTypeResponse response = RequestWrapper.changeUserTimeZone(TimeZone.getDefault().getID(), MainApplication.getLoginUser().getAccess_token());
                                        TimeZone.setDefault(tz);
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Null or unauthorized responses leave the flag set,
                                                    // so the checkGuide call in finally will not post
                                                    // updateNeeded.
                                                    if (response != null && response.isAuthrezed()) {
                                                        switch (response.getType()) {
                                                            case success:
                                                                MsgWrapper.showSnackBar(ll_weather, response.getMsg());
                                                                MainApplication.getLoginUser().setUser_time_zone(MainApplication.deviceTimeZone.getID());
                                                                MainApplication.setDefaultTimeZoneFromUser(MainApplication.deviceTimeZone.getID());
                                                                MainApplication.setDateFormat();
                                                                User.UpdateTimeZone(MainApplication.getLoginUser());
                                                                Toast.makeText(ContractorDashBoardNew.this, getString(R.string.diff_time_zone_restart_msg), Toast.LENGTH_LONG).show();
                                                                // Cleared before the finally block runs checkGuide,
                                                                // so the update check is no longer blocked.
                                                                isTimeZoneDialogShow = false;
                                                                dialog.dismiss();
                                                                // Same delayed self-restart as the server path: the
                                                                // relaunch with "isSync" is scheduled about one
                                                                // second ahead, and then the process exits.
                                                                new Handler().postDelayed(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
                                                                        if (mStartActivity != null) {
                                                                            mStartActivity.putExtra("isSync", true);
                                                                        }
                                                                        int mPendingIntentId = 0;
                                                                        PendingIntent mPendingIntent = PendingIntent.getActivity(ContractorDashBoardNew.this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                                                                        AlarmManager mgr = (AlarmManager) ContractorDashBoardNew.this.getSystemService(Context.ALARM_SERVICE);
                                                                        if (mgr != null) {
                                                                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                                                                        }
                                                                        System.exit(2);
                                                                    }
                                                                }, 3500);
                                                                break;
                                                            case error:
                                                                // A refusal also clears the flag before the message,
                                                                // so checkGuide can continue to updateNeeded.
                                                                isTimeZoneDialogShow = false;
                                                                MsgWrapper.showSnackBar(ll_weather, response.getMsg());
                                                                dialog.dismiss();
                                                                break;
                                                        }
                                                    } else {
                                                        MsgWrapper.MsgServerErrors();
                                                    }
                                                } catch (Exception e) {
                                                    MsgWrapper.MsgServerErrors();
                                                } finally {
                                                    checkGuide();
                                                }
                                                // Closes the dialog on the paths where it is still
                                                // open, such as a null response or an exception.
                                                dialog.cancel();
                                            }
                                        });
                                    }
                                })).start();
                            } else {
                                // Without a network the flag is cleared and the dialog closed.
                                // checkGuide is not called from this branch.
                                MsgWrapper.MsgNoInternetConnection();
                                isTimeZoneDialogShow = false;
                                dialog.dismiss();
                            }
                        }
                    });

                    // Declining records never-ask-again if ticked, clears the flag and moves on to
                    // the follow-up checks. The stored user zone is left as it is.
                    btnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isNeverAskMeChecked)
                                SharedPreferenceConstant.setSharedPreferenceDiffTimeZone("is_diff_zone_never_ask_again", true, ContractorDashBoardNew.this);
                            isTimeZoneDialogShow = false;
                            dialog.dismiss();
                            // Called after the flag is cleared so that updateNeeded can be posted.
                            checkGuide();
                        }
                    });
                    // Only stores the checkbox state for the two buttons to read.
                    checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            isNeverAskMeChecked = isChecked;
                            if (isChecked) {
                                tvHint.setVisibility(View.GONE);
                            } else {
                                tvHint.setVisibility(View.GONE);
                            }
                        }
                    });
                    checkbox.setText(getString(R.string.diff_time_zone_never_ask_again));
                    try {
                        // Unlike the server path, the dialog is also held back while isAlarmShow
                        // is set. The flag is then not set here and checkGuide is not called.
                        if (!isFinishing() && !isAlarmShow) {
                            isTimeZoneDialogShow = true;
                            dialog.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } else {
                    // No mismatch or nothing to compare: go straight on to the follow-up checks.
                    checkGuide();
                }
            }
        } catch (Exception e) {
            // Printed only. Follow-up checks do not run after an exception here.
            e.printStackTrace();
        }
    }

    /**
     * Continues dashboard start-up after the time zone step, and does nothing while isAlarmShow is
     * set. It can be reached from the AsyncTask thread through setServerTimezone, so updateNeeded
     * is posted to the main looper rather than called directly. Exceptions are printed and
     * swallowed.
     */
    private void checkGuide() {
        try {
            if (!isAlarmShow) {
                // trim then an exact compare against the package name. Other package names skip
                // the profile completeness check but still reach the update check.
                if (getPackageName().trim().equals("au.jallemex.app")) {
                    // Both must be false: a visit already marked, or a pending zone restart, skips
                    // the profile check.
                    if (!notFirstVisit && !isRestart) {
                        checkLess100ProfileCompletness();
                    }
                }
                // Either dialog flag being true blocks the update prompt, so two modal dialogs
                // never stack from this code.
                if (!isTimeZoneDialogShow && !isUpdateNeedDialogShow) {
                    // The Handler is bound to the main looper, so updateNeeded runs on the UI
                    // thread whatever thread called checkGuide.
                    Handler handler = new Handler(MainApplication.getContext().getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            updateNeeded();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adopts the server's zone for the local user. When it differs from the stored user zone
     * (ignoring case), the user record, default zone, date format and database row are updated,
     * and the app restarts after 3500 ms. When it is null or matches, nothing changes and
     * checkGuide runs instead. For example, stored "Australia/Perth" with server
     * "Australia/Sydney" leads to a restart, while server "australia/perth" does not.
     */
    private void setServerTimezone(DateSettingResponse response) {
        try {
            if (response != null && response.getUser_time_zone() != null && !response.getUser_time_zone().equalsIgnoreCase(MainApplication.getLoginUser().getUser_time_zone())) {
                // The in-memory user, default zone, date format and stored row are updated in the
                // same order as the Yes path.
                MainApplication.getLoginUser().setUser_time_zone(response.getUser_time_zone());
                MainApplication.setDefaultTimeZoneFromUser(response.getUser_time_zone());
                MainApplication.setDateFormat();
                User.UpdateTimeZone(MainApplication.getLoginUser());
                // Can be called from the AsyncTask thread, so the toast and restart are posted to
                // the main looper of MainApplication.sLastActivity.
                Handler handler = new Handler(MainApplication.sLastActivity.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ContractorDashBoardNew.this, getString(R.string.diff_time_zone_restart_msg), Toast.LENGTH_LONG).show();
                    }
                });
                // Posted on the same handler 3500 ms later, so the toast is already on screen when
                // the process ends.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Builds the same relaunch as the dialog path: the launch intent with
                            // "isSync" = true, wrapped with request code 0 and
                            // FLAG_CANCEL_CURRENT.
                            Intent mStartActivity = getPackageManager().getLaunchIntentForPackage(getPackageName());
                            if (mStartActivity != null) {
                                mStartActivity.putExtra("isSync", true);
                            }
                            int mPendingIntentId = 0;
                            PendingIntent mPendingIntent = PendingIntent.getActivity(ContractorDashBoardNew.this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager mgr = (AlarmManager) ContractorDashBoardNew.this.getSystemService(Context.ALARM_SERVICE);
                            if (mgr != null) {
                                // Schedules the relaunch about 1000 ms ahead. Without an
                                // AlarmManager the process still exits and nothing relaunches it.
                                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
                            }
                            // If anything above throws, the exit is skipped and the app keeps
                            // running with the new zone already applied.
                            System.exit(2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 3500);
            } else {
                // Nothing to change, so the flow goes straight on to the follow-up checks.
                checkGuide();
            }
        } catch (Exception e) {
            // An exception here skips both the restart and checkGuide.
            e.printStackTrace();
        }
    }

}
