/*
 * Shows a confirm dialog for deleting one Unavailable record, and does the delete on a background
 * thread when the user confirms. The caller sets the record with setDialogConfirmDeleteUnavailable
 * before OK is tapped, and onAttach takes the host as the OnUpdateUnavailableListener. When
 * connected, the record is deleted on the server through RequestWrapper and then locally. When
 * offline, it is either removed locally or flagged as deleted, depending on its isSynced and
 * isOnline values. Every path except a failed server delete notifies the listener on the UI thread
 * of MainApplication.sLastActivity when that is set, and a failed server delete shows an error
 * dialog instead.
 */
package au.jallemex.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Unavailable;
import au.jallemex.app.interfaces.OnUpdateUnavailableListener;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class DialogConfirmDeleteUnavailable  extends DialogFragment {

    /**
     * The record to delete is held only in this field and not in the fragment arguments, so it
     * must be set on the same instance that is shown.
     */
    private Unavailable unavailable;
    private ProgressBar progressBar3;
    /**
     * The host activity is cast to this type in onAttach; the field stays null if the host never
     * implements the interface.
     */
    private OnUpdateUnavailableListener mListener;
    /**
     * Holds the result of the last server delete and is written by the worker thread;
     * isDeletedSuccessfully does not read it.
     */
    private boolean isSuccess = false;
    TextView tvOk;


    public DialogConfirmDeleteUnavailable() {
        // Required empty public constructor
    }

    /**
     * Must be called before OK is tapped, because the worker thread reads unavailable without a
     * null check.
     */
    public void setDialogConfirmDeleteUnavailable(Unavailable unavailable) {
        this.unavailable = unavailable;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Reuses the shared confirm layout; the title, subtitle and OK text set below turn it into
        // a delete prompt.
        View rootView = View.inflate(getActivity(), R.layout.general_confirm_dialog, null);
        TextView head =  (TextView) rootView.findViewById(R.id.Title);
        TextView subTitle =  (TextView) rootView.findViewById(R.id.subTitle);

        TextView tvCancel =  (TextView) rootView.findViewById(R.id.No);
        tvOk =   (TextView) rootView.findViewById(R.id.Yes);

        progressBar3 = (ProgressBar) rootView.findViewById(R.id.progressBar3);
        head.setText(getResources().getString(R.string.Confirm));
        subTitle.setText(getResources().getString(R.string.Delete_Unavailable));
        tvOk.setText(R.string.delete);

        final Dialog mDialog = new Dialog(getActivity());
        // Taps outside the dialog do not close it, so the user must choose Delete or Cancel; this
        // does not block the back key.
        mDialog.setCanceledOnTouchOutside(false);
        // The no-title feature must be requested before content is set on the window at the end of
        // this method, or Android throws.
        if(mDialog.getWindow()!=null)
          mDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mDialog.getWindow().setGravity(Gravity.CENTER);
        // A transparent window background lets the layout's own background show without the
        // default dialog frame.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LinearLayout generalconfirmDialog = (LinearLayout) rootView.findViewById(R.id.generalconfirmDialog);
        // Hides the soft keyboard on any press or release inside the layout; returning false
        // leaves the event unconsumed, so the layout's normal touch handling still runs.
        generalconfirmDialog.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()== MotionEvent.ACTION_DOWN||MotionEvent.ACTION_UP == event.getAction()) {
                    Utils.hideMyKeyboard(v);
                }
                return false;
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Network and database work runs off the UI thread; steps that call the listener
                // or dismiss the dialog are posted back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {

                        // Both branches run the same server delete when connected and differ only
                        // offline, where an isSynced of 0 is further split by the isOnline check
                        // below.
                        if(unavailable.getIsSynced()==0){
                            if(MainApplication.isConnected){
                                MsgWrapper.showRingProgress(progressBar3,tvOk);
                                // A true result means the server removed the record, after which
                                // the local row is deleted as well.
                                isSuccess = RequestWrapper.deleteUnavailable(unavailable);

                                if (isSuccess) {

                                    // delete the local record as well
                                    Unavailable.deleteById(unavailable.getUnavailable_event_id());
                                    // The listener call and progress reset need the UI thread; if
                                    // no activity is recorded, the row is still deleted but the
                                    // listener is not told.
                                    if(MainApplication.sLastActivity!=null){
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mListener.deleteUnavailable(unavailable);
                                                MsgWrapper.dismissRingProgress(progressBar3,tvOk);
                                            }
                                        });
                                    }

                                } else {
                                    MsgWrapper.dismissRingProgress(progressBar3,tvOk);
                                    try {
                                        // getResources throws IllegalStateException once the
                                        // fragment is no longer attached, for example if it was
                                        // dismissed while the request ran; the catch records that
                                        // to Crashlytics instead of ending the worker thread.
                                        MsgshowErrorDialog(getResources().getString(R.string.Error),getResources().getString(R.string.unavilable_delete));
                                    }catch (Exception exp){
                                        FirebaseCrashlytics.getInstance().recordException(exp);
                                        exp.printStackTrace();
                                    }
                                }

                            }else{
                                // Offline with isSynced 0: an isOnline of 1 keeps the row and sets
                                // isDeleted to 1 through updateFlags, while any other value
                                // deletes the row outright.
                                if(unavailable.getIsOnline()==1){
                                    unavailable.setIsDeleted(1);
                                    Unavailable.updateFlags(unavailable);

                                    if(MainApplication.sLastActivity!=null){
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mListener.deleteUnavailable(unavailable);
                                            }
                                        });

                                    }


                                }else{
                                    // This branch removes the row without contacting the server or
                                    // setting any flag.
                                    Unavailable.deleteById(unavailable.getUnavailable_event_id());
                                    if(MainApplication.sLastActivity!=null){
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mListener.deleteUnavailable(unavailable);
                                            }
                                        });

                                    }
                                }
                            }

                        }else{
                            if(MainApplication.isConnected){
                                MsgWrapper.showRingProgress(progressBar3,tvOk);
                                // Same server delete and follow-up as in the isSynced 0 branch.
                                isSuccess = RequestWrapper.deleteUnavailable(unavailable);

                                if (isSuccess) {

                                    // delete the local record as well
                                    Unavailable.deleteById(unavailable.getUnavailable_event_id());
                                    if(MainApplication.sLastActivity!=null){
                                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mListener.deleteUnavailable(unavailable);
                                                MsgWrapper.dismissRingProgress(progressBar3,tvOk);
                                            }
                                        });
                                    }

                                } else {
                                    try {
                                        MsgWrapper.dismissRingProgress(progressBar3,tvOk);
                                        MsgshowErrorDialog(getResources().getString(R.string.Error),getResources().getString(R.string.unavilable_delete));
                                    }catch (Exception exp){
                                        FirebaseCrashlytics.getInstance().recordException(exp);
                                        exp.printStackTrace();
                                    }

                                }

                            }else {
                                // offline: mark the record as deleted locally
                                unavailable.setIsSynced(1);
                                // Both flags are set before updateFlags, so the stored row gets
                                // isSynced 1 and isDeleted 1 in one write.
                                unavailable.setIsDeleted(1);

                                Unavailable.updateFlags(unavailable);

                                if(MainApplication.sLastActivity!=null){
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mListener.deleteUnavailable(unavailable);
                                        }
                                    });


                                }
                            }
                        }

                        // Runs after every branch, so the progress ring is reset even on paths
                        // that never showed it or already reset it on the UI thread.
                        MsgWrapper.dismissRingProgress(progressBar3,tvOk);

                        if(MainApplication.sLastActivity!=null){
                            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // dismissAllowingStateLoss avoids the exception a plain
                                    // dismiss throws if the host has already saved its state when
                                    // the worker finishes.
                                    dismissAllowingStateLoss();
                                }
                            });


                        }


                    }
                }).start();

            }
        });

        // Cancel closes the dialog window directly, without touching the record or the listener.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });


        mDialog.getWindow().setContentView(rootView);

        // The width fills the screen and the height wraps the layout.
        mDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        mDialog.show();

        return mDialog;
    }

    /**
     * Static helper that shows a General_dialog with a title and message. It returns at once when
     * no activity is recorded, and builds the dialog on that activity's UI thread, so the worker
     * thread can call it.
     */
    public static void MsgshowErrorDialog(String errorTitle, String result) {
        if (MainApplication.sLastActivity == null) {
            return;
        }

        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // The bundle keys are isMsgWrapper, type and message, with errorTitle
                            // stored under type.
                            Bundle chebostrap = new Bundle();
                            chebostrap.putBoolean("isMsgWrapper", true);
                            chebostrap.putString("type",errorTitle);
                            chebostrap.putString("message",result);
                            General_dialog generalDialog = new General_dialog();
                            generalDialog.show(MainApplication.sLastActivity.getSupportFragmentManager(), "checkout");
                            generalDialog.setArguments(chebostrap);
                        }catch (Exception exp){
                            exp.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(exp);
                        }

                    }
                });
            }
        }catch(Exception exp){
            FirebaseCrashlytics.getInstance().recordException(exp);
            exp.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the host does not implement OnUpdateUnavailableListener, the ClassCastException
            // is printed and mListener keeps its previous value.
            mListener = (OnUpdateUnavailableListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnUpdateUnavailableListener) activity;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns true unconditionally; the outcome stored in isSuccess is not consulted.
     */
    public boolean isDeletedSuccessfully() {
        return true;
    }
}
