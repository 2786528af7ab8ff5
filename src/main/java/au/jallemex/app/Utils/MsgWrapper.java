/*
 * Shows the app's user-facing messages: canned error and offline notices hosted in a
 * General_dialog fragment, snackbars, Crouton banners, progress toggles, and hand-built Dialog or
 * AlertDialog popups. Most methods take MainApplication.sLastActivity as host, return silently
 * when it is null, post their work with runOnUiThread, and catch exceptions, usually reporting
 * them to Crashlytics. Each fragment-dialog method tags its fragment and drops a call while a
 * fragment with that tag is still added. Shared static state is the dialog field, the two crouton
 * fields and Constants.user_not_authorized_dialog. The custom-layout builders return the OK
 * TextView so a caller can replace its click action.
 */
package au.jallemex.app.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import au.jallemex.app.R;
import au.jallemex.app.app.Constants;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.dialog.General_dialog;
import au.jallemex.app.interfaces.UpdateAction;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.TimeZone;

/**
 * All members are static apart from the constructor, and that constructor only seeds the shared
 * dialog field, so every caller works through class-level state.
 */
public class MsgWrapper {
    /**
     * This single shared dialog is replaced by each showAlert and showError call. Most click
     * handlers dismiss whichever dialog the field holds at click time, not necessarily the one they
     * were attached to.
     */
    public static Dialog dialog;
    /**
     * A duration of -1 makes a Crouton stay on screen until it is hidden or cancelled, rather than
     * timing out.
     */
    private static final Configuration CONFIGURATION_INFINITE = new Configuration.Builder()
            .setDuration(-1)
            .build();
    /**
     * Holds the banner last made by showNoNetworkCrouton or showNoInternetCrouton. hideCrouton
     * only acts when this is non-null, and it stays set after the banner goes away, so a later
     * hideCrouton still runs its cancel step.
     */
    public static Crouton crouton;
    /**
     * Set only by showWarningCrouton and checked only by hideWarningCrouton; it is kept apart from
     * crouton so the warning banner has its own hide call.
     */
    public static Crouton warningCrouton;

    /**
     * Creating an instance overwrites the static dialog field with a fresh, unshown Dialog bound
     * to the given context, replacing any reference the field held.
     */
    public MsgWrapper(Context context) {
        dialog = new Dialog(context);
    }

    /**
     * Dismisses whatever the shared field points to at call time. That may be a dialog already
     * dismissed, or the unshown one left by the constructor; the null check only guards the case
     * where nothing has been assigned yet.
     */
    public static void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    /**
     * Strings are resolved through the last activity so its resources and locale apply. The null
     * check must run first, because getString on a null activity would throw before
     * MsgshowErrorDialog could make its own check.
     */
    public static void MsgDeviceNotSupportCamera() {
        if (MainApplication.sLastActivity == null)
            return;
        MsgshowErrorDialog(
                MainApplication.sLastActivity.getString(R.string.Error),
                MainApplication.sLastActivity.getString(R.string.yor_device_not_support_camera));
    }
    /**
     * Used by both call-company dialogs below, when the device reports no phone radio or when no
     * app can take the dial intent.
     */
    public static void MsgDeviceNotSupportCall() {
        if (MainApplication.sLastActivity == null)
            return;
        MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.yor_device_not_support_call));
    }

    /**
     * Goes through the error-dialog path with a Warning title, so it shares the
     * "MsgshowErrorDialog" tag and is dropped while any error dialog is still added.
     */
    public static void MsgValidationAmount() {
        if (MainApplication.sLastActivity == null)
            return;
        MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Warning),
                MainApplication.sLastActivity.getString(R.string.amount_due));
    }

    /**
     * Same title and message as MsgServerErrors; both use the error tag, so two quick failures
     * produce one dialog, not two.
     */
    public static void MsgWrongFromServer() {
        if (MainApplication.sLastActivity == null)
            return;
        MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.try_again_later));
    }

    /**
     * Both map messages use the Google_Map title but different bodies; this one reports maps not
     * installed, MsgMapNotSupported reports an unsupported map.
     */
    public static void MsgGoogleMapNotSupported() {
        if (MainApplication.sLastActivity == null)
            return;
        MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Google_Map), MainApplication.sLastActivity.getString(R.string.Maps_not_installed));
    }

    /**
     * A saved-answers notice routed through the error-dialog path and its tag, so it is not shown
     * while an error dialog is still added.
     */
    public static void MsgRejectedAnswers() {
        if (MainApplication.sLastActivity == null)
            return;
        MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Saved), MainApplication.sLastActivity.getString(R.string.Answers_saved));
    }
    
    /**
     * Offline notices pass isOffline true to ShowDilogMsgOnUi and all share its single tag, so at
     * most one offline message is on screen at a time.
     */
    public static void MsgBookingIsEditedOffline() {
        if (MainApplication.sLastActivity == null)
            return;
        ShowDilogMsgOnUi(MainApplication.sLastActivity.getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getString(R.string.Offline_mode_booking), true);
    }

    /**
     * MsgshowSuccessDialog takes the message first and the title second, so the booking text is
     * the body and the offline-mode string is the title here.
     */
    public static void MsgBookingVisitIsEditedOffline() {
        if (MainApplication.sLastActivity == null)
            return;
        MsgshowSuccessDialog(MainApplication.sLastActivity.getString(R.string.Offline_mode_booking), MainApplication.sLastActivity.getString(R.string.Offline_mode_title));
    }

    /**
     * Only this wrapper catches around the getString calls; exceptions are printed but not sent to
     * Crashlytics, unlike the dialog methods it calls.
     */
    public static void MsgNoInternetConnection() {
        try {
            if (MainApplication.sLastActivity == null)
                return;
            ShowDilogMsgOnUi(MainApplication.sLastActivity.getString(R.string.No_Connection), MainApplication.sLastActivity.getString(R.string.No_Internet_Connection), true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each MsgInternetIsOffline variant differs only in the message resource; the title is always
     * Offline_mode_title.
     */
    public static void MsgInternetIsOfflineRequestAccess() {
        if (MainApplication.sLastActivity == null)
            return;
        ShowDilogMsgOnUi(MainApplication.sLastActivity.getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getString(R.string.Offline_mode_request_access), true);
    }

    /**
     * A second offline notice that arrives while one is still added is dropped, not queued,
     * because the fragment tag is shared.
     */
    public static void MsgInternetIsOffline() {
        if (MainApplication.sLastActivity == null)
            return;
        ShowDilogMsgOnUi(MainApplication.sLastActivity.getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getString(R.string.Offline_mode), true);
    }

    public static void MsgInternetIsOfflineAccept() {
        if (MainApplication.sLastActivity == null)
            return;
        ShowDilogMsgOnUi(MainApplication.sLastActivity.getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getString(R.string.Offline_mode_accept_reject), true);
    }

    public static void MsgInternetIsOfflineImageTag() {
        if (MainApplication.sLastActivity == null)
            return;
        ShowDilogMsgOnUi(MainApplication.sLastActivity.getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getString(R.string.Offline_mode_image_tag), true);
    }

    /**
     * The activity decides only which activity's UI queue runs the work; the dialog is still
     * attached to sLastActivity's fragment manager, and nothing is shown if either activity is
     * null.
     */
    public static void MsgInternetIsOfflineBookingStatus(Activity activity) {
        if (MainApplication.sLastActivity == null)
            return;
        ShowDilogMsgOnUi(MainApplication.sLastActivity.getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getString(R.string.Offline_mode_booking_status), true, activity);
    }

    public static void MsgInternetIsOfflineBookingService() {
        if (MainApplication.sLastActivity == null)
            return;
        ShowDilogMsgOnUi(MainApplication.sLastActivity.getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getString(R.string.Offline_mode_booking_service), true);
    }

    public static void MsgInternetIsOfflinePaymentType() {
        if (MainApplication.sLastActivity == null)
            return;
        ShowDilogMsgOnUi(MainApplication.sLastActivity.getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getString(R.string.Offline_mode_payment_type), true);
    }

    public static void MsgInternetIsOfflineBookingPropertyType() {
        if (MainApplication.sLastActivity == null)
            return;
        ShowDilogMsgOnUi(MainApplication.sLastActivity.getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getString(R.string.Offline_mode_property_type), true);
    }

    public static void MsgInternetIsOfflineBookings() {
        if (MainApplication.sLastActivity == null)
            return;
        ShowDilogMsgOnUi(MainApplication.sLastActivity.getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getString(R.string.Offline_bookings), true);
    }

    public static void MsgInternetIsOfflineEstimates() {
        if (MainApplication.sLastActivity == null)
            return;
        ShowDilogMsgOnUi(MainApplication.sLastActivity.getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getString(R.string.Offline_estimates), true);
    }

    public static void MsgInternetIsOfflineComplaints() {
        if (MainApplication.sLastActivity == null)
            return;
        ShowDilogMsgOnUi(MainApplication.sLastActivity.getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getString(R.string.Offline_complaints), true);
    }

    public static void MsgInternetIsOfflineInvoices() {
        if (MainApplication.sLastActivity == null)
            return;
        ShowDilogMsgOnUi(MainApplication.sLastActivity.getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getString(R.string.Offline_invoices), true);
    }

    public static void MsgInternetIsOfflinePayments() {
        if (MainApplication.sLastActivity == null)
            return;
        ShowDilogMsgOnUi(MainApplication.sLastActivity.getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getString(R.string.Offline_payments), true);
    }

    public static void MsgInternetIsOfflineCalculate() {
        if (MainApplication.sLastActivity == null)
            return;
        ShowDilogMsgOnUi(MainApplication.sLastActivity.getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getString(R.string.Offline_calculate), true);
    }

    public static void MsgInternetIsOfflineRefunds() {
        if (MainApplication.sLastActivity == null)
            return;
        ShowDilogMsgOnUi(MainApplication.sLastActivity.getString(R.string.Offline_mode_title), MainApplication.sLastActivity.getString(R.string.Offline_refunds), true);
    }
    
    public static void MsgServerErrors() {
        if (MainApplication.sLastActivity == null)
            return;
        MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), MainApplication.sLastActivity.getString(R.string.try_again_later));
    }

    public static void MsgMapNotSupported() {
        if (MainApplication.sLastActivity == null)
            return;
        MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Google_Map), MainApplication.sLastActivity.getString(R.string.Map_Not_Supported));
    }


    /**
     * Does nothing when view or message is null. The view is the anchor Snackbar uses to find a
     * parent to attach to.
     */
    public static void showSnackBar(View view, String message) {
        try {
            if (view != null && message != null) {
                Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The setDuration call replaces LENGTH_LONG with an explicit 4000 ms. A maxLines of 3, for
     * example, lets a long message wrap to three lines instead of the default limit.
     */
    public static void showSnackbar(View view, String message, int maxLines) {
        try {
            if (view != null && message != null) {
                Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                        .setDuration(4000);
                // snackbar_text is the message TextView inside the Material Snackbar layout. If
                // the lookup returns null, the next line throws, the exception is printed, and
                // nothing is shown.
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setMaxLines(maxLines);
                snackbar.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the submit control for the progress view on the UI thread. Pair it with
     * dismissRingProgress, which reverses both visibility changes.
     */
    public static void showRingProgress(View pb_loading, View tvSubmit) {
        if (MainApplication.sLastActivity == null)
            return;
        try {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // There is no null check on the views here; a null view throws inside the
                        // runnable and is recorded to Crashlytics. The submit view is then hidden
                        // or not, depending on which argument was null.
                        tvSubmit.setVisibility(View.GONE);
                        pb_loading.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Same swap as the overload above, but posted through the activity given by the caller instead
     * of sLastActivity, so it works even when the last tracked activity differs.
     */
    public static void showRingProgress(View pb_loading, View tvSubmit, Activity activity) {
        if (activity == null)
            return;
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        tvSubmit.setVisibility(View.GONE);
                        pb_loading.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Restores the submit control and hides the progress view. The activity only supplies the UI
     * thread; a null activity means nothing happens.
     */
    public static void dismissRingProgress(View pb_loading, View tvSubmit, Activity activity) {
        if (activity == null)
            return;
        try {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Both views must be non-null, otherwise neither visibility changes. This
                        // differs from showRingProgress, which changes the first view before it
                        // can fail on the second.
                        if (pb_loading != null && tvSubmit != null) {
                            pb_loading.setVisibility(View.GONE);
                            tvSubmit.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Same as the overload above, using sLastActivity as the thread host.
     */
    public static void dismissRingProgress(View pb_loading, View tvSubmit) {
        if (MainApplication.sLastActivity == null)
            return;
        try {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (pb_loading != null && tvSubmit != null) {
                            pb_loading.setVisibility(View.GONE);
                            tvSubmit.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shows the checkout variant of General_dialog; the isCheckOut flag goes in place of
     * isMsgWrapper. The work is posted to the UI thread because fragment transactions must run
     * there.
     */
    public static void MsgshowCheckOutDialog(String title, String msg) {
            if (MainApplication.sLastActivity == null)
        return;
        try {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Arguments travel in a Bundle, so they are stored with the fragment's
                        // state; title goes under "type" and text under "message".
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isCheckOut", true);
                        bundle.putString("type", title);
                        bundle.putString("message", msg);
                        General_dialog general_dialog = new General_dialog();
                        // Checked again inside the runnable because the activity can change or
                        // start finishing between posting and running. Showing on a finishing
                        // activity's fragment manager can fail.
                        if (MainApplication.sLastActivity != null && !MainApplication.sLastActivity.isFinishing()) {
                            FragmentManager fm = MainApplication.sLastActivity.getSupportFragmentManager();
                            // Each method looks up its own tag: a checkout dialog blocks only
                            // another checkout dialog, not an error or offline one.
                            Fragment fragment = fm.findFragmentByTag("MsgshowCheckOutDialog");
                            if (fragment != null && fragment.isAdded()) {
                                return;
                            }
                            if (fragment == null
                                    && !general_dialog.isAdded()
                                    && !general_dialog.isVisible()) {
                                // Runs queued fragment transactions now, so pending adds and
                                // removes are applied before show commits this one.
                                fm.executePendingTransactions();
                                general_dialog.setArguments(bundle);
                                // show commits the fragment under the tag, which is what the
                                // lookup above finds on the next call while this dialog is up.
                                general_dialog.show(fm, "MsgshowCheckOutDialog");
                            }
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the checkout dialog, but with isMsgWrapper and its own "MsgshowBlockedDialog"
     * tag, so it can appear over an error or offline dialog.
     */
    public static void MsgshowBlockedDialog(String title, String msg) {
        if (MainApplication.sLastActivity == null)
            return;
        try {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isMsgWrapper", true);
                        bundle.putString("type", title);
                        bundle.putString("message", msg);
                        General_dialog general_dialog = new General_dialog();
                        if (MainApplication.sLastActivity != null && !MainApplication.sLastActivity.isFinishing()) {
                            FragmentManager fm = MainApplication.sLastActivity.getSupportFragmentManager();
                            Fragment fragment = fm.findFragmentByTag("MsgshowBlockedDialog");
                            if (fragment != null && fragment.isAdded()) {
                                return;
                            }
                            if (fragment == null
                                    && !general_dialog.isAdded()
                                    && !general_dialog.isVisible()) {
                                fm.executePendingTransactions();
                                general_dialog.setArguments(bundle);
                                general_dialog.show(fm, "MsgshowBlockedDialog");
                            }
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * The general error dialog used by most canned Msg* wrappers above. Every call that arrives
     * while one is added is dropped, so the first message wins.
     */
    public static void MsgshowErrorDialog(String title, String msg) {
          if (MainApplication.sLastActivity == null) return;
        try {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isMsgWrapper", true);
                        bundle.putString("type", title);
                        bundle.putString("message", msg);
                        General_dialog general_dialog = new General_dialog();
                        if (MainApplication.sLastActivity != null && !MainApplication.sLastActivity.isFinishing()) {
                            FragmentManager fm = MainApplication.sLastActivity.getSupportFragmentManager();
                            // Shared with the three-argument overload below, so an error with a
                            // custom OK label is also dropped while this one is shown, and the
                            // reverse.
                            Fragment fragment = fm.findFragmentByTag("MsgshowErrorDialog");
                            if (fragment != null && fragment.isAdded()) {
                                return;
                            }
                            if (fragment == null
                                    && !general_dialog.isAdded()
                                    && !general_dialog.isVisible()) {
                                fm.executePendingTransactions();
                                general_dialog.setArguments(bundle);
                                general_dialog.show(fm, "MsgshowErrorDialog");
                            }
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Puts only a message and the isMsgWrapperWithoutTitle flag in the arguments; no "type" key is
     * set, so the dialog gets no title value from this code.
     */
    public static void MsgShowValidationDialog(String msg) {
          if (MainApplication.sLastActivity == null) return;
        try {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isMsgWrapperWithoutTitle", true);
                        bundle.putString("message", msg);
                        General_dialog general_dialog = new General_dialog();
                        if (MainApplication.sLastActivity != null && !MainApplication.sLastActivity.isFinishing()) {
                            FragmentManager fm = MainApplication.sLastActivity.getSupportFragmentManager();
                            Fragment fragment = fm.findFragmentByTag("MsgShowValidationDialog");
                            if (fragment != null && fragment.isAdded()) {
                                return;
                            }
                            if (fragment == null
                                    && !general_dialog.isAdded()
                                    && !general_dialog.isVisible()) {
                                fm.executePendingTransactions();
                                general_dialog.setArguments(bundle);
                                general_dialog.show(fm, "MsgShowValidationDialog");
                            }
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Adds "okButtonMessage" to the arguments to relabel the OK control; otherwise it matches the
     * two-argument overload, including its tag.
     */
    public static void MsgshowErrorDialog(String title, String msg, String okButtonMessage) {
        if (MainApplication.sLastActivity == null)
            return;
        try {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isMsgWrapper", true);
                        bundle.putString("type", title);
                        bundle.putString("message", msg);
                        bundle.putString("okButtonMessage", okButtonMessage);
                        General_dialog general_dialog = new General_dialog();
                        if (MainApplication.sLastActivity != null && !MainApplication.sLastActivity.isFinishing()) {
                            FragmentManager fm = MainApplication.sLastActivity.getSupportFragmentManager();
                            Fragment fragment = fm.findFragmentByTag("MsgshowErrorDialog");
                            if (fragment != null && fragment.isAdded()) {
                                return;
                            }
                            if (fragment == null
                                    && !general_dialog.isAdded()
                                    && !general_dialog.isVisible()) {
                                fm.executePendingTransactions();
                                general_dialog.setArguments(bundle);
                                general_dialog.show(fm, "MsgshowErrorDialog");
                            }
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Sets isSuccess together with isMsgWrapper. The tag is shared with the two-argument overload,
     * so only one success dialog shows at a time.
     */
    public static void MsgshowSuccessDialog(String msg) {
        if (MainApplication.sLastActivity == null)
            return;
        try {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isSuccess", true);
                        bundle.putBoolean("isMsgWrapper", true);
                        // The literal "success" fills the title slot that other methods fill with
                        // a caller's title.
                        bundle.putString("type", "success");
                        bundle.putString("message", msg);
                        General_dialog general_dialog = new General_dialog();
                        if (MainApplication.sLastActivity != null && !MainApplication.sLastActivity.isFinishing()) {
                            FragmentManager fm = MainApplication.sLastActivity.getSupportFragmentManager();
                            Fragment fragment = fm.findFragmentByTag("MsgshowSuccessDialog");
                            if (fragment != null && fragment.isAdded()) {
                                return;
                            }
                            if (fragment == null
                                    && !general_dialog.isAdded()
                                    && !general_dialog.isVisible()) {
                                fm.executePendingTransactions();
                                general_dialog.setArguments(bundle);
                                general_dialog.show(fm, "MsgshowSuccessDialog");
                            }
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Arguments are message first, title second, the reverse of MsgshowErrorDialog; swapping them
     * shows the title as the body.
     */
    public static void MsgshowSuccessDialog(String msg, String title) {
        if (MainApplication.sLastActivity == null)
            return;
        try {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isSuccess", true);
                        bundle.putBoolean("isMsgWrapper", true);
                        bundle.putString("type", title);
                        bundle.putString("message", msg);
                        General_dialog general_dialog = new General_dialog();
                        if (MainApplication.sLastActivity != null && !MainApplication.sLastActivity.isFinishing()) {
                            FragmentManager fm = MainApplication.sLastActivity.getSupportFragmentManager();
                            Fragment fragment = fm.findFragmentByTag("MsgshowSuccessDialog");
                            if (fragment != null && fragment.isAdded()) {
                                return;
                            }
                            if (fragment == null
                                    && !general_dialog.isAdded()
                                    && !general_dialog.isVisible()) {
                                fm.executePendingTransactions();
                                general_dialog.setArguments(bundle);
                                general_dialog.show(fm, "MsgshowSuccessDialog");
                            }
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * The general offline or info dialog: the isOffline value passes through unchanged in the
     * arguments, beside isMsgWrapper true.
     */
    public static void ShowDilogMsgOnUi(String title, String msg, boolean isOffline) {
        if (MainApplication.sLastActivity == null)
            return;
        try {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isOffline", isOffline);
                        bundle.putBoolean("isMsgWrapper", true);
                        bundle.putString("type", title);
                        bundle.putString("message", msg);
                        General_dialog general_dialog = new General_dialog();
                        if (MainApplication.sLastActivity != null && !MainApplication.sLastActivity.isFinishing()) {
                            FragmentManager fm = MainApplication.sLastActivity.getSupportFragmentManager();
                            // This tag is shared with the four-argument overload, so the two
                            // overloads also block each other.
                            Fragment fragment = fm.findFragmentByTag("ShowDilogMsgOnUi");
                            if (fragment != null && fragment.isAdded()) {
                                return;
                            }
                            if (fragment == null
                                    && !general_dialog.isAdded()
                                    && !general_dialog.isVisible()) {
                                fm.executePendingTransactions();
                                general_dialog.setArguments(bundle);
                                general_dialog.show(fm, "ShowDilogMsgOnUi");
                            }
                        }
                    } catch (Exception ex) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                        ex.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Needs both sLastActivity and activity to be non-null. activity only runs the runnable; the
     * fragment manager and the finishing check still use sLastActivity.
     */
    public static void ShowDilogMsgOnUi(String title, String msg, boolean isOffline,
                                        Activity activity) {
        if (MainApplication.sLastActivity == null)
            return;
        if (activity != null) {
            try {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("isOffline", isOffline);
                            bundle.putBoolean("isMsgWrapper", true);
                            bundle.putString("type", title);
                            bundle.putString("message", msg);
                            General_dialog general_dialog = new General_dialog();
                            if (MainApplication.sLastActivity != null && !MainApplication.sLastActivity.isFinishing()) {
                                FragmentManager fm = MainApplication.sLastActivity.getSupportFragmentManager();
                                Fragment fragment = fm.findFragmentByTag("ShowDilogMsgOnUi");
                                if (fragment != null && fragment.isAdded()) {
                                    return;
                                }
                                if (fragment == null
                                        && !general_dialog.isAdded()
                                        && !general_dialog.isVisible()) {
                                    fm.executePendingTransactions();
                                    general_dialog.setArguments(bundle);
                                    general_dialog.show(fm, "ShowDilogMsgOnUi");
                                }
                            }
                        } catch (Exception ex) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                            ex.printStackTrace();
                        }

                    }
                });
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }

    }


    /**
     * Shows a red banner whose text comes from the item_crouten layout, since no text is set here.
     * Unlike showWarningCrouton, this runs on the calling thread without runOnUiThread.
     */
    public static void showNoNetworkCrouton() {
        try {
            // Clears every shown or queued Crouton first, so the new banner does not wait behind
            // older ones in Crouton's queue.
            Crouton.cancelAllCroutons();
            // The layout is inflated from the application context, not the activity, and with no
            // parent, so the banner's root layout parameters come from whatever Crouton attaches
            // it to.
            LayoutInflater inflater = (LayoutInflater) MainApplication.sContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.item_crouten, null);

            TextView textView = customView.findViewById(R.id.crouten_text);
            customView.setBackgroundColor(ContextCompat.getColor(MainApplication.getContext(),
                    android.R.color.holo_red_light));

            // The banner is built before this check, so a null activity still costs an inflate but
            // shows nothing.
            if (MainApplication.sLastActivity == null) {
                return;
            }

            // When the screen has a view with id crouton, the banner goes inside it and stays
            // until hidden. Otherwise Crouton's default placement and duration apply, so it
            // disappears on its own.
            if (MainApplication.sLastActivity.findViewById(R.id.crouton) != null) {
                crouton = Crouton.make(MainApplication.sLastActivity, customView, R.id.crouton,
                        CONFIGURATION_INFINITE);
                crouton.show();
            } else {
                crouton = Crouton.make(MainApplication.sLastActivity, customView);
                crouton.show();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Same as showNoNetworkCrouton but orange, with the connecting text set here instead of taken
     * from the layout.
     */
    public static void showNoInternetCrouton() {
        try {
            Crouton.cancelAllCroutons();

            LayoutInflater inflater = (LayoutInflater) MainApplication.sContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.item_crouten, null);

            TextView textView = customView.findViewById(R.id.crouten_text);
            textView.setText(R.string.connecting);
            customView.setBackgroundColor(ContextCompat.getColor(MainApplication.getContext(),
                    R.color.color_orange_accent_200));

            if (MainApplication.sLastActivity == null) {
                return;
            }

            if (MainApplication.sLastActivity.findViewById(R.id.crouton) != null) {
                crouton = Crouton.make(MainApplication.sLastActivity, customView, R.id.crouton,
                        CONFIGURATION_INFINITE);
                crouton.show();
            } else {
                crouton = Crouton.make(MainApplication.sLastActivity, customView);
                crouton.show();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * cancelAllCroutons clears every banner, including the warning one, before hide runs on the
     * stored crouton. The null check means that if no network banner was ever made, nothing is
     * cancelled.
     */
    public static void hideCrouton() {
        try {
            if (crouton != null) {
                Crouton.cancelAllCroutons();
                crouton.hide();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Posts the whole build to the UI thread, unlike the other two banner methods, so it can be
     * called from background callbacks.
     */
    public static void showWarningCrouton() {
        try {

            if (MainApplication.sLastActivity == null) {
                return;
            }

            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    {
                        Crouton.cancelAllCroutons();
                        LayoutInflater inflater = (LayoutInflater) MainApplication.sContext
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View customView = inflater.inflate(R.layout.item_crouten, null);

                        TextView textView = customView.findViewById(R.id.crouten_text);
                        textView.setText(R.string.connecting);
                        customView.setBackgroundColor(ContextCompat.getColor(MainApplication.getContext()
                                , R.color.color_orange_accent_200));

                        // Checked again inside the runnable, since the activity can be cleared
                        // between posting and running.
                        if (MainApplication.sLastActivity == null) {
                            return;
                        }

                        // With the crouton container present, this attaches by the activity alone
                        // and only applies the infinite configuration, so the banner stays until
                        // hidden but is not placed inside that container. Without it, the banner
                        // uses the default duration.
                        if (MainApplication.sLastActivity.findViewById(R.id.crouton) != null) {
                            warningCrouton = Crouton.make(MainApplication.sLastActivity, customView).
                                    setConfiguration(CONFIGURATION_INFINITE);
                            warningCrouton.show();
                        } else {
                            warningCrouton = Crouton.make(MainApplication.sLastActivity, customView);
                            warningCrouton.show();
                        }
                    }
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Posted to the UI thread to match showWarningCrouton. When warningCrouton is set,
     * cancelAllCroutons also removes any network banner.
     */
    public static void hideWarningCrouton() {
        try {
            if (MainApplication.sLastActivity != null)
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (warningCrouton != null) {
                            Crouton.cancelAllCroutons();
                            warningCrouton.hide();
                        }
                    }
                });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Builds the error popup from the dialog_new_design layout and returns the OK view. A caller
     * that sets its own listener on it replaces the dismiss listener below, so that listener must
     * dismiss the dialog itself.
     */
    @SuppressLint("NewApi")
    public static TextView showAlertErrorDialog(String Message, Context context) {
            // When called on the main thread, runOnUiThread runs the runnable at once, so the
            // lines below configure the new dialog. When sLastActivity is null, no new dialog is
            // made and the field keeps its previous one.
            if (MainApplication.sLastActivity != null) {
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(context);
            }
        });
    }
        // Tapping outside does not close it, but back still does, because setCancelable is not
        // called here.
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // The transparent window background lets the layout's own shape show instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_new_design);


        // Width is stretched to the screen and height follows the content; this has to come after
        // setContentView, which can reset window sizing.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView tvTitle = dialog.findViewById(R.id.dialog_new_design_tvTitle);
        TextView tvMessage = dialog.findViewById(R.id.dialog_new_design_tvMessage);
        TextView tvOk = dialog.findViewById(R.id.dialog_new_design_tvOk);
        TextView tvCancel = dialog.findViewById(R.id.dialog_new_design_tvCancel);
        // Cancel is hidden, but it still gets a dismiss listener below, in case a caller makes it
        // visible.
        tvCancel.setVisibility(View.GONE);
        tvMessage.setText(Message);
        tvTitle.setText(R.string.Error);
        tvOk.setText(R.string.ok_);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses whichever dialog the static field holds when the button is tapped.
                dialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return tvOk;
    }

    /**
     * Like showAlertErrorDialog, but with a caller's title and OK label. It does not set the
     * window layout, so its width follows the dialog theme.
     */
    @SuppressLint("NewApi")
    public static TextView showAlertDialog(String Title, String Message, String OkButtonText, Context context) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog = new Dialog(context);
                }
            });
        }

        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_new_design);


        TextView tvTitle = dialog.findViewById(R.id.dialog_new_design_tvTitle);
        TextView tvMessage = dialog.findViewById(R.id.dialog_new_design_tvMessage);
        TextView tvOk = dialog.findViewById(R.id.dialog_new_design_tvOk);
        TextView tvCancel = dialog.findViewById(R.id.dialog_new_design_tvCancel);
        tvCancel.setVisibility(View.GONE);
        tvMessage.setText(Message);
        // An empty title hides the title view. For example, "" gives GONE and "Notice" gives
        // VISIBLE. A null title throws here, and nothing in this method catches it.
        if (Title.length() > 0)
            tvTitle.setVisibility(View.VISIBLE);
        else
            tvTitle.setVisibility(View.GONE);
        tvTitle.setText(Title);
        tvOk.setText(OkButtonText);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return tvOk;
    }

    /**
     * Uses a platform AlertDialog with one OK button instead of the custom layout, built from
     * mContext and posted through sLastActivity. Cancelable, so back or an outside tap closes it.
     */
    public static void showAlertDialog(String titleText, String subTitleText, Context mContext) {
            if (MainApplication.sLastActivity == null)
        return;
    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(titleText);
                builder.setMessage(subTitleText);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.Ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                // This dialog is the click parameter, which shadows the static
                                // field, so the AlertDialog that was tapped is the one dismissed.
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            }
        }
    });
}

    /**
     * Offers to dial the logged-in user's company phone1. The number is read from
     * MainApplication.getLoginUser() twice: once for the message and again when Call is tapped.
     */
    @SuppressLint("NewApi")
    public static void showCallToCompanyDialog(Context mContext) {
        if (MainApplication.sLastActivity == null)
            return;
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(mContext.getString(R.string.connection_timeout));
                    builder.setMessage(mContext.getString(R.string.internet_connection_call_company)
                            + " " + MainApplication.getLoginUser().getCompany_phone1() + " " + mContext.getString(R.string.at_any_time));
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.call_,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    // If the telephony service is unavailable, tm is null and
                                    // tapping Call does nothing.
                                    TelephonyManager tm = ((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
                                    if (tm != null) {
                                        int phoneType = tm.getPhoneType();
                                        switch (phoneType)
                                        {
                                            // PHONE_TYPE_NONE means the device has no phone radio,
                                            // so the call-unsupported dialog is shown instead of a
                                            // dial intent.
                                            case (TelephonyManager.PHONE_TYPE_NONE):

                                                MsgDeviceNotSupportCall();
                                                break;

                                            default:

                                                // ACTION_DIAL opens the dialer with the number
                                                // filled in but does not place the call, so no call
                                                // permission is needed. For a number such as
                                                // 0299999999 the URI is "tel:0299999999".
                                                Intent intent = new Intent(Intent.ACTION_DIAL,
                                                        Uri.parse("tel:" + MainApplication.getLoginUser().getCompany_phone1()));
                                                mContext.startActivity(intent);
                                                break;
                                        }
                                    }
                                }
                            });
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * This is the customer-side version: the number comes from the "phone1updated" preference and
     * is empty when unset. There is no telephony check, so a device without a dialer gets the
     * "cannot call" error when the call button is tapped.
     */
    @SuppressLint("NewApi")
    public static void showCallToCompanyFromCustomerDialog(Context mContext) {
        if (MainApplication.sLastActivity == null)
            return;
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    // Reads the number from the private "CUSTOMER_SETTING" preferences. The value
                    // is captured once here, so a change after the dialog is built is not
                    // reflected in the intent.
                    SharedPreferences myPrefs = mContext.getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
                    String companyPhone = myPrefs.getString("phone1updated", "");
                    builder.setTitle(mContext.getString(R.string.connection_timeout));
                    builder.setMessage(mContext.getString(R.string.internet_connection_call_company)
                            + " " + companyPhone + " " + mContext.getString(R.string.at_any_time));
                    builder.setCancelable(true);
                    builder.setPositiveButton(R.string.call_,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    Intent intent = new Intent(Intent.ACTION_DIAL,
                                            Uri.parse("tel:" + companyPhone));
                                    // startActivity throws ActivityNotFoundException when no app
                                    // handles the dial intent; catching it turns that into the
                                    // call-unsupported dialog.
                                    try {
                                        mContext.startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        MsgDeviceNotSupportCall();
                                    }

                                }
                            });
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the given title and message with an action button that opens actionLink through
     * ACTION_VIEW and a cancel button. The button labels come from the caller except cancel.
     */
    @SuppressLint("NewApi")
    public static void showNotVerifiedUserDialog(Context mContext, String title, String msg, String actionLink, String action_text) {
        if (MainApplication.sLastActivity == null)
            return;
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle(title);
                    builder.setMessage(msg);
                    builder.setCancelable(true);
                    builder.setPositiveButton(action_text,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    // This runs on tap, after the surrounding try has finished, so
                                    // an exception from startActivity, for example an unparseable
                                    // link with no handler, is not caught by it.
                                    mContext.startActivity(
                                            new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse(actionLink)));
                                }
                            });
                    builder.setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Two-button version of the custom layout. The dialog is created on the calling thread without
     * runOnUiThread, so the caller must be on the main thread. Returns OK so the caller can attach
     * the confirm action.
     */
    @SuppressLint("NewApi")
    public static TextView showAlertDialog(String Title, String Message, String OkButtonText, String CancelButtonText, Context context) {
        dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_new_design);

        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView tvTitle = dialog.findViewById(R.id.dialog_new_design_tvTitle);
        TextView tvMessage = dialog.findViewById(R.id.dialog_new_design_tvMessage);
        TextView tvOk = dialog.findViewById(R.id.dialog_new_design_tvOk);
        TextView tvCancel = dialog.findViewById(R.id.dialog_new_design_tvCancel);
        // Cancel is shown here and labelled by the caller. Its listener only dismisses, so the
        // cancel path needs no caller code.
        tvCancel.setVisibility(View.VISIBLE);

        tvMessage.setText(Message);
        tvTitle.setVisibility(View.VISIBLE);
        // The same empty-title rule as the three-argument custom version: "" hides the title view,
        // and any text shows it.
        if (Title.length() > 0)
            tvTitle.setVisibility(View.VISIBLE);
        else
            tvTitle.setVisibility(View.GONE);

        tvTitle.setText(Title);
        tvOk.setText(OkButtonText);
        tvCancel.setText(CancelButtonText);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return tvOk;
    }
    /**
     * Two-button version that shows a styled Spanned in the message view and always hides the
     * title view, so spans such as bold or links keep their formatting.
     */
    public static TextView showAlertDialog(Spanned Title, String OkButtonText, String CancelButtonText, Context context) {
        dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_new_design);

        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView tvTitle = dialog.findViewById(R.id.dialog_new_design_tvTitle);
        TextView tvMessage = dialog.findViewById(R.id.dialog_new_design_tvMessage);
        TextView tvOk = dialog.findViewById(R.id.dialog_new_design_tvOk);
        TextView tvCancel = dialog.findViewById(R.id.dialog_new_design_tvCancel);
        tvCancel.setVisibility(View.VISIBLE);

        // The Spanned argument goes into the message view, not the title view.
        tvMessage.setText(Title);

        tvTitle.setVisibility(View.GONE);
        tvOk.setText(OkButtonText);
        tvCancel.setText(CancelButtonText);
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        return tvOk;
    }

    /**
     * Shows the log-in-again prompt at most once at a time, guarded by
     * Constants.user_not_authorized_dialog. The flag is true while the prompt is up and cleared
     * when it is dismissed.
     */
    public static void showNotAuthorizedDialog() {
        if (MainApplication.sLastActivity == null || Constants.user_not_authorized_dialog)
            return;
        if (MainApplication.sLastActivity == null)
            return;
        MainApplication.sLastActivity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {

                    // Built on sLastActivity rather than a caller's context, since the prompt must
                    // appear on whatever screen is current.
                    final AlertDialog ad = new AlertDialog.Builder(MainApplication.sLastActivity)
                            .setTitle(MainApplication.sLastActivity.getResources()
                                    .getString(R.string.please_log_in_again))
                            .setMessage(
                                    MainApplication.sLastActivity.getResources().getString(R.string.to_keep_your_work_secure_hit_log_in_below))
                            .setPositiveButton(
                                    MainApplication.sLastActivity.getResources().getString(R.string.log_in),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(@NonNull DialogInterface dialog, int whichButton) {
                                            try {
                                                boolean isLogout = false;
                                                // Utils.logOutUser is called with all three flags
                                                // false before the dialog is dismissed.
                                                Utils.logOutUser(isLogout, false, false);
                                                // Passing null resets the JVM default time zone, so
                                                // the next TimeZone.getDefault() works it out again
                                                // from the system.
                                                TimeZone.setDefault(null);
                                                // Dismissing only while the activity is alive; if it
                                                // is finishing, the window is going away and
                                                // dismissal would have no valid window.
                                                if (MainApplication.sLastActivity != null && !MainApplication.sLastActivity.isFinishing()) {
                                                    dialog.dismiss();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).create();

                    // The button exists only after the dialog is shown, so its colour is set in
                    // the show listener instead of right after create.
                    ad.setOnShowListener(new DialogInterface.OnShowListener() {

                        @Override
                        public void onShow(@NonNull DialogInterface id) {
                            ad.getButton(AlertDialog.BUTTON_POSITIVE)
                                    .setTextColor(
                                            ContextCompat.getColor(MainApplication.sLastActivity
                                                    , R.color.colorPrimary));
                        }
                    });
                    // The flag is checked again on the UI thread, because two posted calls can
                    // both pass the early check before either shows. The first to run sets the
                    // flag and the second skips.
                    if (!MainApplication.sLastActivity.isFinishing() && !Constants.user_not_authorized_dialog) {
                        Constants.user_not_authorized_dialog = true;
                        ad.show();
                    }


                    // Set after show, yet it still fires on the later dismissal. It clears the
                    // flag so a future unauthorized response can show the prompt again.
                    ad.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Constants.user_not_authorized_dialog = false;
                        }
                    });
                    // Applied after show, it still makes back and outside taps ignored, so the
                    // log-in button is the only way out.
                    ad.setCancelable(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A non-cancelable message popup with OK only. Back and outside taps do nothing, so the user
     * must tap OK, or the caller's replacement listener, to close it.
     */
    @SuppressLint("NewApi")
    public static TextView showErrorDialog(String Message, Context context) {
        dialog = new Dialog(context);
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_new_design);
        dialog.setCancelable(false);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView tvTitle = dialog.findViewById(R.id.dialog_new_design_tvTitle);
        TextView tvMessage = dialog.findViewById(R.id.dialog_new_design_tvMessage);
        TextView tvOk = dialog.findViewById(R.id.dialog_new_design_tvOk);
        TextView tvCancel = dialog.findViewById(R.id.dialog_new_design_tvCancel);
        tvCancel.setVisibility(View.GONE);
        tvMessage.setText(Message);
        // The Error text is set, but the view stays hidden, so only the message is visible.
        tvTitle.setVisibility(View.GONE);
        tvTitle.setText(R.string.Error);
        // The OK listener captures this local, so it dismisses this exact dialog even if another
        // call has replaced the static field by the time of the tap.
        final Dialog shownDialog = dialog;
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shownDialog.dismiss();
            }
        });
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike OK, Cancel reads the static field at tap time; it is hidden, so this
                // matters only if a caller shows it.
                dialog.dismiss();
            }
        });
        dialog.show();
        return tvOk;
    }

    /**
     * Shows an update-required prompt whose button hands the dialog to the caller's UpdateAction.
     * It runs on the calling thread and has no negative button, and since it is cancelable, back
     * or an outside tap closes it without calling onUpdate.
     */
    public static void updateRequiredDialog(UpdateAction dialogAction) {
        try {

            // sLastActivity is not null-checked here; a null activity throws in the next line, and
            // the outer catch only prints the stack trace.
            AlertDialog.Builder builder = new AlertDialog.Builder(MainApplication.sLastActivity);
            builder.setTitle(MainApplication.sLastActivity.getResources().getString(R.string.update_required));
            builder.setMessage(
                    MainApplication.sLastActivity.getResources().getString(R.string.edit_denied_awaiting_update));
            builder.setCancelable(true);

            builder.setPositiveButton(R.string.update_booking,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // The caller receives the DialogInterface and decides whether to
                                // dismiss it, so a successful onUpdate leaves the dialog open
                                // unless the action closes it.
                                dialogAction.onUpdate(dialog);
                            } catch (Exception e) {
                                // On failure the dialog is dismissed first so the user is not left
                                // with a button that keeps failing; the exception is then printed
                                // and sent to Crashlytics.
                                dialog.dismiss();
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
