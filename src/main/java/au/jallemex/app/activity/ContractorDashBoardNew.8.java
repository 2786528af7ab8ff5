/*
 * Drives the contractor dashboard's map-mode transitions and schedules job-related alarms.
 * hideToolBar and showToolBar are a pair: hiding slides the bottom toolbar and dates bar off
 * screen, lifts the location and close-map controls and makes the status bar translucent over a
 * full-screen layout, while showing reverses each step. Both start the location-control moves from
 * the dates bar's animation listener. signupNewContractorAgreement reads a preference flag and a
 * stored change time to decide whether the contract prompt can still be put off. The static
 * methods read the logged-in user's settings and the local booking tables to arm or stop the
 * leave-now and previous-day alarms, and they act through MainApplication.sLastActivity rather
 * than through this instance.
 */
package au.jallemex.app.activity;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import androidx.core.content.ContextCompat;

import au.jallemex.app.R;
import au.jallemex.app.Utils.NotificationUtils;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingMultipleDays;
import au.jallemex.app.interfaces.AddNextScheduleVisitCallBack;
import au.jallemex.app.receiver.LeaveNowAlarmReceiver;
import au.jallemex.app.receiver.PreviousDayJobAlarmReceiver;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Dashboard activity that also receives map callbacks and next-visit callbacks. The alarm helpers
 * are static, so they can run without an instance and reach the UI only through
 * MainApplication.sLastActivity.
 */
public class ContractorDashBoardNew extends BaseActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, AddNextScheduleVisitCallBack {

    /**
     * Read together with isSync and notFirstVisit when the contract prompt is put off: only when
     * all three are false does the flow continue with getTimezone() instead of checkGuide().
     */
    boolean isFromLogin = false;
    boolean isSync = false;
    ViewGroup ll_toolbar_bottom;
    ViewGroup rl_location_route;
    ViewGroup ll_close_map_view;
    ViewGroup ll_dates_layout;
    ViewGroup ll_logout_progress_bar;
    boolean notFirstVisit;
    View elevation;
    /**
     * Static so that the click listener built inside the static overlayPermissionDialog can
     * dismiss the dialog it belongs to. Each call replaces both this field and the builder.
     */
    static AlertDialog dialogOverlayPermission = null;
    static AlertDialog.Builder builderOverlayPermission;

    /**
     * Returns false when the connectivity service is unavailable, when there is no active network,
     * or when the active network is not connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null)
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Reverses hideToolBar. The toolbar and dates bar slide back to translation 0, and the status
     * bar regains its solid colour.
     */
    private void showToolBar() {
        try {
            // A ViewPropertyAnimator keeps its listener for later animations of the same view, so
            // an empty listener is set here to replace any listener left from an earlier call.
            ll_toolbar_bottom.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).translationY(0).setInterpolator(new DecelerateInterpolator())
                    .start();

            // The close-map button is hidden and the location controls move down as soon as the
            // slide starts. The elevation shadow returns only at the end, so it is not drawn while
            // the bar is still moving.
            ll_dates_layout.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    ll_close_map_view.setVisibility(View.GONE);
                    moveDownLocationIcon();
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    elevation.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();

            // Clears the translucent status flag and pads the dates bar by the status bar height,
            // so its content sits below the status bar rather than under it.
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                ll_dates_layout.setPadding(0,getStatusBarHeight(),0,0);
                getWindow().setStatusBarColor(ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimaryDark));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Enters map mode. The toolbar drops 62 dp, and the dates bar rises by its own bottom edge,
     * which takes it fully above the top of the screen.
     */
    private void hideToolBar() {
        try {
            ll_toolbar_bottom.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).translationY(Utils.dpToPx(62))
                    .setInterpolator(new AccelerateInterpolator())
                    .start();

            // This listener replaces the one set by showToolBar on the same view's animator. The
            // shadow is removed and the location controls rise as soon as the slide starts, and
            // the close-map button appears only once the slide has finished.
            ll_dates_layout.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                    elevation.setVisibility(View.GONE);
                    moveUpLocationIcon();
                }
                @Override
                public void onAnimationEnd(Animator animator) {
                    ll_close_map_view.setVisibility(View.VISIBLE);
                }
                @Override
                public void onAnimationCancel(Animator animator) {

                }
                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            }).translationY(-ll_dates_layout.getBottom())
                    .setInterpolator(new AccelerateInterpolator())
                    .start();

            // A stable full-screen layout lets the map draw under the status bar, and the status
            // bar is then tinted with a translucent colour instead of the primary colour.
            if (Build.VERSION.SDK_INT >= 21) {
                getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                getWindow().setStatusBarColor(ContextCompat.getColor(MainApplication.getContext(), R.color.transparent_black_hex_11));
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Returns the location-route controls and the close-map button to translation 0. It is called
     * when showToolBar's dates animation starts.
     */
    private void moveDownLocationIcon() {
        try {
            rl_location_route.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();

            ll_close_map_view.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).translationY(0).setInterpolator(new DecelerateInterpolator()).start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lifts the location controls and the close-map button by nearly the dates bar's height. For
     * example, with a 200 px bar and 24 dp equal to 48 px, they move up 152 px on API levels above
     * LOLLIPOP, and the full 200 px otherwise.
     */
    private void moveUpLocationIcon() {
        try {
            int move_up_by;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                move_up_by = ll_dates_layout.getHeight() - Utils.dp2pxInt(24);
            } else {
                move_up_by = ll_dates_layout.getHeight();
            }

            // The 50 ms start delay stays on each view's animator, so later animations of these
            // two views also begin after it.
            rl_location_route.animate().setStartDelay(50).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).translationY(-move_up_by).setInterpolator(new DecelerateInterpolator()).start();

            ll_close_map_view.animate().setStartDelay(50).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            }).translationY(-move_up_by).setInterpolator(new DecelerateInterpolator()).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name. It returns 0 when the resource
     * id is not found, and in that case showToolBar adds no top padding.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            result = getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    /**
     * Shows the contract prompt only when the is_contractor_agreement_changed preference is true,
     * and attaches it to MainApplication.sLastActivity. The dialog cannot be cancelled, so it
     * closes only through one of its buttons.
     */
    private void signupNewContractorAgreement() {
        try {
            if (MainApplication.getContext().getSharedPreferences("contractor_agreement_change", MODE_PRIVATE)
                    .getBoolean("is_contractor_agreement_changed", false)) {
                try {
                    String message = MainApplication.sLastActivity
                            .getResources().getString(R.string.changes_have_been_made_to_your_contract);

                    final AlertDialog mSignUPNewContractDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                            .setTitle(MainApplication.sLastActivity.getString(R.string.action_required))
                            .setMessage(message)
                            .setPositiveButton(MainApplication.sLastActivity.getString(R.string.sign), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Sign opens SignNewContractActivity from this activity, even
                                    // though the dialog itself belongs to sLastActivity.
                                    Intent intent = new Intent(ContractorDashBoardNew.this, SignNewContractActivity.class);
                                    startActivity(intent);
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(MainApplication.sLastActivity.getString(R.string.not_now), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Putting the prompt off resumes the dashboard flow.
                                    // getTimezone() runs only on a fresh arrival, meaning not from
                                    // login, not from a sync and not a repeat visit; every other
                                    // case goes to checkGuide().
                                    if (!isFromLogin && !isSync & !notFirstVisit) {
                                        getTimezone();
                                    } else {
                                        checkGuide();
                                    }
                                }
                            })
                            .create();
                    mSignUPNewContractDialog.setCancelable(false);
                    // Button colours and visibility are set in onShow because AlertDialog returns
                    // its buttons only after the dialog has been shown.
                    mSignUPNewContractDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            mSignUPNewContractDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                            Button buttonNegative = mSignUPNewContractDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            buttonNegative.setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));

                            // Once three days have passed since the change, the Not now button is
                            // hidden and disabled. With cancelling turned off, Sign is then the
                            // only way to close the dialog.
                            if (isPassThreeDayForLastAgreementChanged()) {
                                Log.i("ContractorDashBoardNew", "isPassThreeDayForLastAgreementChanged   ---   yes");
                                buttonNegative.setVisibility(View.INVISIBLE);
                                buttonNegative.setEnabled(false);
                            } else {
                                Log.i("ContractorDashBoardNew", "isPassThreeDayForLastAgreementChanged   ---   no");
                                buttonNegative.setVisibility(View.VISIBLE);
                                buttonNegative.setEnabled(true);
                            }
                        }
                    });
                    if (!isFinishing())
                        mSignUPNewContractDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds three calendar days to the stored contractor_agreement_changed_time and compares the
     * result with now. A change at 10:00 on day 1 gives a deadline of 10:00 on day 4, and the
     * method returns true only strictly after that moment.
     */
    private boolean isPassThreeDayForLastAgreementChanged() {
        SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("contractor_agreement_change", MODE_PRIVATE);
        try {
            Date last_changed_time = Utils.sdfDateTime24hoursWithSecond.parse(preferences.getString("contractor_agreement_changed_time", ""));
            Date current_date = new Date();
            Calendar three_days_ago = Calendar.getInstance();
            three_days_ago.setTime(last_changed_time);
            three_days_ago.add(Calendar.DAY_OF_MONTH, 3);
            Date futureDateFor3days = three_days_ago.getTime();
            Log.i("ContractorDashBoardNew", "    " + current_date + "     " + futureDateFor3days);
            return current_date.after(futureDateFor3days);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts to the UI thread of MainApplication.sLastActivity, but toggles this instance's
     * progress view. Nothing happens when no last activity is recorded.
     */
    public void showProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_logout_progress_bar != null) {
                            ll_logout_progress_bar.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The counterpart of showProgress. It hides the same view through the same UI-thread route.
     */
    public void dismissProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ll_logout_progress_bar != null) {
                            ll_logout_progress_bar.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Builds the overlay-permission dialog on the UI thread of the last activity. The dialog is
     * shown only when that activity is a ContractorDashBoardNew that is not finishing.
     */
    private static void overlayPermissionDialog() {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            builderOverlayPermission = new AlertDialog.Builder(MainApplication.sLastActivity);
                            builderOverlayPermission.setTitle(R.string.permission_caps);
                            builderOverlayPermission.setMessage(R.string.permissions_display_over_other_apps);
                            builderOverlayPermission.setCancelable(true);
                            builderOverlayPermission.setPositiveButton(R.string.grant_permission, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        // Opens the system screen for the display-over-other-apps
                                        // permission, scoped to this package through a package:
                                        // URI, and then dismisses the dialog.
                                        Intent permission_intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                                Uri.parse("package:" + MainApplication.getContext().getPackageName()));
                                        MainApplication.sLastActivity.startActivityForResult(permission_intent, 11);
                                        if (dialogOverlayPermission != null)
                                            dialogOverlayPermission.dismiss();
                                    } catch (Exception e) {
                                        FirebaseCrashlytics.getInstance().recordException(e);
                                        e.printStackTrace();
                                    }
                                }
                            });
                            dialogOverlayPermission = builderOverlayPermission.create();
                            if (dialogOverlayPermission != null &&
                                    MainApplication.sLastActivity instanceof ContractorDashBoardNew &&
                                    !MainApplication.sLastActivity.isFinishing() && !dialogOverlayPermission.isShowing()) {
                                dialogOverlayPermission.show();
                            }
                        } catch (Exception e) {
                            FirebaseCrashlytics.getInstance().recordException(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms a leave-now alarm for the first booking in today's process. When the user setting is
     * off, when today's process is off, or when the booking list is empty, the lock screen is
     * stopped instead.
     */
    public static void prepareLeaveNowAlarms() {
        try {
            if (MainApplication.getLoginUser() != null &&
                    MainApplication.getLoginUser().isActivate_leave_now_alarm()) {
                if(MainApplication.getLoginUser().isActivate_today_process()) {
                    try {
                        // On Android O and later, the alarm needs permission to draw over other
                        // apps. Without it, the method only asks for the permission and returns,
                        // so no alarm is scheduled until a later call finds the permission
                        // granted.
                        if (MainApplication.getContext() != null &&
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                                !Settings.canDrawOverlays(MainApplication.getContext())) {
                            overlayPermissionDialog();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    List<BookingMultipleDays> bookings = BookingMultipleDays.getFutureDatesAppliedForTodayProcess(0, true);
                    // Id of the visit already handled for the lock screen. When it equals the
                    // current candidate's id, nothing is scheduled again.
                    int old_visit_id_temp = MainApplication.getContext().getSharedPreferences("lock_screen_arrive_now", MODE_PRIVATE).
                            getInt("visit_id_temp", 0);
                    if (bookings != null && bookings.size() > 0) {
                        BookingMultipleDays bookingMultipleDays = bookings.get(0);
                        if (bookingMultipleDays != null && bookingMultipleDays.getBooking() != null) {
                            // Skips bookings whose business_address is non-zero, visits added
                            // offline, and virtual bookings. For these, no alarm is set and the
                            // lock screen is left as it is.
                            if (bookingMultipleDays.getBooking().getBusiness_address() == 0 &&
                                    !bookingMultipleDays.isIs_added_offline() &&
                                    bookingMultipleDays.getBooking().getBusiness_type() != Booking.BusinessType.virtual) {
                                // Base visits are keyed by their booking id and other visits by
                                // their own id. The same choice is made again for the alarm's
                                // request code below.
                                int visit_id_temp = bookingMultipleDays.getId();
                                if (bookingMultipleDays.is_base()) {
                                    visit_id_temp = bookingMultipleDays.getBooking().getId();
                                }
                                if (old_visit_id_temp != visit_id_temp) {
                                    Log.i("ContractorDashBoard", "LeaveNowAlarmPreparation >>> visit_id = " + old_visit_id_temp +
                                            " bookingMultipleDays.getId() = " + visit_id_temp + " bookingMultipleDays.is_base() = " + bookingMultipleDays.is_base());
                                    // Computes the alarm time and registers it on a separate
                                    // thread, so the call returns at once.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                long booking_duration_sec = 3000000; // 50 min
                                                // The booking duration is multiplied by 1000 so that
                                                // it can be subtracted from the millisecond start
                                                // time.
                                                if (bookingMultipleDays.getBooking().getBooking_duration() > 0) {
                                                    booking_duration_sec = (long) (bookingMultipleDays.getBooking().getBooking_duration() * 1000);
                                                }
                                                long beforeHalfAnHour = 600000; // 10 min
                                                long job_start_time_minus_booking_duration = (bookingMultipleDays.getDateStart().getTime() - booking_duration_sec);
                                                // Alarm time is the start time minus the duration,
                                                // minus 10 more minutes. For a 09:00 start and a
                                                // duration of 3600, the alarm is at 07:50. With no
                                                // duration, the 50-minute default gives 08:00.
                                                long time_for_show_lock_screen = job_start_time_minus_booking_duration - beforeHalfAnHour;

                                                if (bookingMultipleDays.getBooking() != null) {

                                                    boolean is_base_booking = bookingMultipleDays.is_base();
                                                    LeaveNowAlarmReceiver leaveNowAlarmReceiver = new LeaveNowAlarmReceiver();
                                                    int alarm_request_code = bookingMultipleDays.getId();
                                                    if (is_base_booking) {
                                                        alarm_request_code = bookingMultipleDays.getBooking().getId();
                                                    }
                                                    Calendar startTime = Calendar.getInstance();
                                                    startTime.setTime(new Date(time_for_show_lock_screen));
                                                    // Passes the booking id, the request code chosen
                                                    // above, a 1/0 base flag, and the alarm time both as
                                                    // milliseconds and as a Calendar.
                                                    leaveNowAlarmReceiver.setAlarm(MainApplication.getContext(),
                                                            bookingMultipleDays.getBooking().getId(),
                                                            alarm_request_code,
                                                            is_base_booking ? 1 : 0,
                                                            time_for_show_lock_screen,
                                                            startTime, true);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                }
                            }
                        }
                    } else {
                        NotificationUtils.stopLockScreen(true);
                    }
                } else {
                    NotificationUtils.stopLockScreen(true);
                }
            } else {
                NotificationUtils.stopLockScreen(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms an alarm one day before the first accepted booking from tomorrow onward. When the
     * user's setting is off, it stops the stored alarm and its notification instead.
     */
    public static void preparePreviousDayAlarm() {
        try {
            if (MainApplication.getLoginUser() != null &&
                    MainApplication.getLoginUser().isEnable_previous_day_alarm()) {
                // The stored visit id defaults to -1. A booking whose id equals the stored value
                // is treated as already having an alarm.
                int visit_id = MainApplication.getContext().getSharedPreferences("prev_day_alarm", MODE_PRIVATE).
                        getInt("visit_id", -1);
                List<BookingMultipleDays> tomorrowAndFutureBookings =
                        BookingMultipleDays.getAcceptedTomorrowFutureBooking(false);
                if (tomorrowAndFutureBookings != null &&
                        tomorrowAndFutureBookings.size() > 0) {
                    BookingMultipleDays bookingMultipleDays = tomorrowAndFutureBookings.get(0);
                    Calendar calendar = Calendar.getInstance();
                    if (bookingMultipleDays != null) {
                        if (visit_id != bookingMultipleDays.getId()) {
                            calendar.setTime(bookingMultipleDays.getDateStart());
                            // Keeps the start's time of day and moves it back one day, so a job at
                            // 09:00 gets an alarm at 09:00 the day before.
                            calendar.add(Calendar.DAY_OF_MONTH, -1);
                            new PreviousDayJobAlarmReceiver().setAlarm(calendar,
                                    MainApplication.getContext(), true,
                                    0, bookingMultipleDays.getBooking().getId(),
                                    bookingMultipleDays.getId());
                        } else {
                            Log.i("PreviousDayAlarm", "alarm already set");
                        }
                    }
                } else {
                    Log.i("PreviousDayAlarm", "tomorrowAndFutureBookings is empty ");
                }
            } else {
                Log.i("PreviousDayAlarm", "PreviousDayAlarm flag is off from settings ");
                // Reads the stored alarm_id_booking_id, which defaults to 0, and passes it to
                // stopAlarmAndNotification to cancel the alarm and clear its notification.
                int alarm_id = MainApplication.getContext().getSharedPreferences("prev_day_alarm", MODE_PRIVATE).
                        getInt("alarm_id_booking_id", 0);
                PreviousDayJobAlarmReceiver.stopAlarmAndNotification(MainApplication.getContext(), alarm_id, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
