/*
 * One fragment serves two kinds of caller. getInstance with a callback reports the result through
 * it, while getInstance with the screen's views writes the saved note straight into those views.
 * onCreateDialog builds the window and the save handler. onDismiss, which runs however the dialog
 * closes, turns a close without a save into onFail through the isAnswered flag.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.AllowedBookingStatus;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.interfaces.GeneralCallbackString;

/**
 * Asks for the note of a job being started or finished. The note either goes to a callback
 * (onSuccess with the text, onFail when the dialog is left without saving) or is written into the
 * screen's note views, which then show the note in place of the add button.
 */
public class AddEditNoteDialog extends DialogFragment {

    private Booking booking;
    private String note = "";
    private GeneralCallbackString callback;
    private TextView tv_add_note, tv_remove_note, tv_note;
    private ViewGroup ll_note;
    /**
     * Set before the dialog closes after a save, so onDismiss can tell a saved note from a cancel,
     * a back press or any other close.
     */
    private boolean isAnswered;

    public static AddEditNoteDialog getInstance(Booking booking, GeneralCallbackString callback) {
        AddEditNoteDialog dialog = new AddEditNoteDialog();
        dialog.booking = booking;
        dialog.callback = callback;
        return dialog;
    }

    public static AddEditNoteDialog getInstance(Booking booking, TextView tv_add_note, TextView tv_remove_note, TextView tv_note, ViewGroup ll_note) {
        return getInstance(booking, "", tv_add_note, tv_remove_note, tv_note, ll_note);
    }

    /**
     * Once tv_note is non-null, saving touches ll_note, tv_remove_note and tv_add_note too, so all
     * four must be non-null. The note given here prefills the box.
     */
    public static AddEditNoteDialog getInstance(Booking booking, String note, TextView tv_add_note, TextView tv_remove_note, TextView tv_note, ViewGroup ll_note) {
        AddEditNoteDialog dialog = new AddEditNoteDialog();
        dialog.booking = booking;
        dialog.note = note;
        dialog.tv_add_note = tv_add_note;
        dialog.tv_remove_note = tv_remove_note;
        dialog.tv_note = tv_note;
        dialog.ll_note = ll_note;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.dialog_add_edit_note, null);
        final EditText ed_note = view.findViewById(R.id.ed_note);
        TextView tv_save = view.findViewById(R.id.tv_note_save);
        TextView tv_cancel = view.findViewById(R.id.tv_note_cancel);
        ed_note.setHint(R.string.leave_a_note);
        tv_save.setText(R.string.save);
        tv_cancel.setText(R.string.cancel);

        // A null note leaves the box empty; otherwise the cursor is put at the end of the
        // prefilled text.
        if (note != null) {
            ed_note.setText(note);
            ed_note.setSelection(ed_note.getText().length());
        }
        // The Save colour follows the booking's status. Any failure here, such as a null booking,
        // keeps the layout's colour.
        try {
            tv_save.setTextColor(AllowedBookingStatus.getColorByStatus(booking.getStatus()));
        } catch (Exception e) {
            e.printStackTrace();
        }

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = ed_note.getText().toString().trim();
                // The text is trimmed, so whitespace-only input is refused with an error and the
                // dialog stays open.
                if (text.isEmpty()) {
                    ed_note.setError(getString(R.string.please_enter_note));
                    return;
                }
                Utils.hideMyKeyboard(v);
                isAnswered = true;
                // When a callback exists the views are ignored. With neither a callback nor
                // tv_note, saving only closes the dialog.
                if (callback != null) {
                    callback.onSuccess(text);
                } else if (tv_note != null) {
                    tv_note.setText(text);
                    ll_note.setVisibility(View.VISIBLE);
                    tv_remove_note.setVisibility(View.VISIBLE);
                    tv_add_note.setVisibility(View.GONE);
                }
                dismissAllowingStateLoss();
            }
        });

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
                dismissAllowingStateLoss();
            }
        });

        Dialog dialog = new Dialog(MainApplication.sLastActivity);
        // Touching outside does not close the dialog, but the back key still cancels it, which
        // reaches onDismiss and reports onFail in callback mode.
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The keyboard opens with the dialog so the note can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Leaving without a saved note lets the caller go on without one.
        if (!isAnswered && callback != null) {
            // The flag is set first so that a repeated onDismiss cannot report onFail twice.
            isAnswered = true;
            callback.onFail();
        }
    }
}
