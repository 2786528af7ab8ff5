/*
 * Shows a plain Dialog, not a fragment, for one entry in the tools list. showDialog builds the
 * views and sets the title and the delete button by type. The save and delete buttons each start a
 * worker thread that calls the server. The dialog and its buttons are kept in fields so that save
 * and delete, running off the UI thread, can toggle the progress ring and close the dialog through
 * done and dismiss. setAction must be called before a request finishes, or the result is not
 * reported.
 */
package au.jallemex.app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.profile.AddApparatusResponse;
import au.jallemex.app.api.respone.profile.AddChemicalsResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.interfaces.IDialogToolsAction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.Serializable;

/**
 * Adds, renames or deletes one declared chemical or other apparatus of the contractor's profile.
 * The type numbers are the ones the tools list uses: 0 add chemical, 1 edit chemical, 2 add tool,
 * 3 edit tool; a delete reports 4 (tool) or 5 (chemical). After the server accepts a change the
 * action gets the server's answer (null for a delete) with the type, and the dialog closes.
 */
public class ToolsDialog {

    /**
     * The first four values select the dialog's mode; the two DELETE values are used here only as
     * result types passed to done.
     */
    private final int ADD_CHEMICAL = 0;
    private final int EDIT_CHEMICAL = 1;
    private final int ADD_TOOL = 2;
    private final int EDIT_TOOL = 3;
    private final int DELETE_TOOL = 4;
    private final int DELETE_CHEMICAL = 5;

    private Activity activity;
    private int type;
    private String value = "";
    private int id;
    private IDialogToolsAction action;
    private Dialog dialog;
    private TextView tvSave, tvDelete;
    private ProgressBar pbLoading;

    /**
     * Leaves value empty and id zero, which suits the add types, because add requests read
     * neither.
     */
    public ToolsDialog(Activity activity, int type) {
        this.activity = activity;
        this.type = type;
    }

    public ToolsDialog(Activity activity, int type, String value, int id) {
        this(activity, type);
        this.value = value;
        this.id = id;
    }

    public void setAction(IDialogToolsAction action) {
        this.action = action;
    }

    public void showDialog() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = View.inflate(activity, R.layout.dialog_tools, null);
        dialog.setContentView(view);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView tvTitle = view.findViewById(R.id.tv_tools_title);
        final EditText edName = view.findViewById(R.id.ed_tools_name);
        tvSave = view.findViewById(R.id.tv_tools_save);
        tvDelete = view.findViewById(R.id.tv_tools_delete);
        TextView tvCancel = view.findViewById(R.id.tv_tools_cancel);
        pbLoading = view.findViewById(R.id.pb_tools);
        tvSave.setText(R.string.save);
        tvDelete.setText(R.string.delete);
        tvCancel.setText(R.string.cancel);

        // Any type other than the two chemical ones falls into the apparatus branch, both for the
        // title here and for the request chosen in save.
        final boolean isChemical = type == ADD_CHEMICAL || type == EDIT_CHEMICAL;
        if (isChemical) {
            tvTitle.setText(R.string.chemical);
        } else {
            tvTitle.setText(R.string.apparatus);
        }
        // Only the edit types prefill the name and show Delete, so delete() can only be triggered
        // in an edit mode, where id came from the caller.
        if (type == EDIT_CHEMICAL || type == EDIT_TOOL) {
            edName.setText(value);
            tvDelete.setVisibility(View.VISIBLE);
        } else {
            tvDelete.setVisibility(View.GONE);
        }

        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
                // The name is trimmed, so a name made only of spaces counts as empty and shows the
                // required error instead of being sent.
                final String name = edName.getText().toString().trim();
                if (name.isEmpty()) {
                    edName.setError(activity.getString(R.string.required));
                    return;
                }
                // Checked on the UI thread before any thread starts, so an offline tap only shows
                // a notice and the dialog stays open.
                if (!MainApplication.isConnected) {
                    MsgWrapper.MsgNoInternetConnection();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        save(name);
                    }
                }).start();
            }
        });

        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MainApplication.isConnected) {
                    MsgWrapper.MsgNoInternetConnection();
                    return;
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        delete();
                    }
                }).start();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Runs on a worker thread: posts the name to the add or edit call of this type.
     */
    private void save(String name) {
        try {
            MsgWrapper.showRingProgress(pbLoading, tvSave);
            if (type == ADD_CHEMICAL || type == EDIT_CHEMICAL) {
                AddChemicalsResponse response = type == ADD_CHEMICAL ? RequestWrapper.addContractorChemicals(name) : RequestWrapper.editContractorChemicals(name, id);
                // A chemical is accepted only when the answer is authorised, typed success and
                // carries the chemical. An error type shows the server's message; any other
                // answer, null included, ends with no message.
                if (response != null && response.getAuthrezed() && response.getType() == Utils.MessageType.success && response.getResultChemicalObject() != null) {
                    done(response, type);
                } else if (response != null && response.getType() == Utils.MessageType.error) {
                    MsgWrapper.MsgshowErrorDialog(activity.getString(R.string.Error), response.getMsg());
                }
            } else {
                AddApparatusResponse response = type == ADD_TOOL ? RequestWrapper.addContractorApparatus(name) : RequestWrapper.editContractorApparatus(name, id);
                // This branch never looks at the message type. An authorised answer without the
                // apparatus object shows the generic server error, and an unauthorised or null
                // answer shows nothing.
                if (response != null && response.getAuthrezed() && response.getResultOtherApparatusObject() != null) {
                    done(response, type);
                } else if (response != null && response.getAuthrezed()) {
                    MsgWrapper.MsgWrongFromServer();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // Sits outside the try, so the Save button comes back after a success, a server error or
        // an exception alike.
        MsgWrapper.dismissRingProgress(pbLoading, tvSave);
    }

    private void delete() {
        try {
            MsgWrapper.showRingProgress(pbLoading, tvDelete);
            // Since Delete appears only in edit modes, any type other than EDIT_CHEMICAL here
            // means EDIT_TOOL.
            boolean isChemical = type == EDIT_CHEMICAL;
            MsgTypeResponse response = isChemical ? RequestWrapper.deleteContractorChemicals(id) : RequestWrapper.deleteContractorApparatus(id);
            if (response != null && response.isAuthrezed() && response.getType() == Utils.MessageType.success) {
                // A delete returns no object, so the action receives null with the result type.
                // For example, a delete in EDIT_CHEMICAL mode reports 5.
                done(null, isChemical ? DELETE_CHEMICAL : DELETE_TOOL);
            } else if (response != null && response.getType() == Utils.MessageType.error) {
                MsgWrapper.MsgshowErrorDialog(activity.getString(R.string.Error), response.getMsg());
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        MsgWrapper.dismissRingProgress(pbLoading, tvDelete);
    }

    /**
     * Runs on the worker thread, so okListener is called off the UI thread; only the dismissal is
     * posted to the UI thread.
     */
    private void done(Serializable object, int resultType) {
        if (action != null) {
            action.okListener(object, resultType);
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    /**
     * Does nothing for a dialog that was never shown or is already closed, and catches any
     * exception, so Cancel and done can both reach it in either order.
     */
    public void dismiss() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
