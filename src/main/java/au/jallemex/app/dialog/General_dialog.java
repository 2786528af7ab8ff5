package au.jallemex.app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import au.jallemex.app.R;
import au.jallemex.app.interfaces.DialogAction;

/**
 * The general message dialog. Its arguments say what to show: "type" is the title (none for
 * "isMsgWrapperWithoutTitle"; Success or Error by "isSuccess" when it is missing), "message" the
 * text and "okButtonMessage" the label of the OK button. A flag names who shows it: "isMsgWrapper",
 * "isCheckOut" and "isOffline" alone are plain notices that OK only closes. The results of a
 * screen's own work ("isSendEmail", "isError", "isBooking", and "isSuccess" in general, but
 * "isPayInvoice" only with "isSuccess") are confirmed with OK, which then calls okLister() of the
 * screen when it implements DialogAction, so the screen can close. The arguments are read when the
 * dialog is built, so callers may set them right after show().
 */
public class General_dialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments() != null ? getArguments() : new Bundle();
        boolean isSuccess = arguments.getBoolean("isSuccess", false);
        String title = arguments.getString("type");
        String message = arguments.getString("message");
        String okButtonMessage = arguments.getString("okButtonMessage");

        if (title == null && !arguments.getBoolean("isMsgWrapperWithoutTitle", false)) {
            title = getString(isSuccess ? R.string.Success : R.string.Error);
        }

        final boolean isScreenResult = isScreenResult(arguments);
        setCancelable(!isScreenResult);

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (title != null) {
            builder.setTitle(title);
        }
        builder.setMessage(message);
        builder.setPositiveButton(okButtonMessage != null ? okButtonMessage : getString(R.string.ok_), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentActivity activity = getActivity();
                dismiss();
                if (isScreenResult && activity instanceof DialogAction) {
                    ((DialogAction) activity).okLister();
                }
            }
        });
        return builder.create();
    }

    private boolean isScreenResult(Bundle arguments) {
        if (arguments.getBoolean("isPayInvoice", false)) {
            return arguments.getBoolean("isSuccess", false);
        }
        return arguments.getBoolean("isSuccess", false)
                || arguments.getBoolean("isSendEmail", false)
                || arguments.getBoolean("isError", false)
                || arguments.getBoolean("isBooking", false);
    }
}
