/*
 * Lets the user enter a discount of up to two decimal places for one booking, checks it against a
 * limit, sends it to the server and then closes. The booking and total are set through getInstance
 * or setData, or reloaded by id in onCreate after the fragment is recreated. They must be present
 * before onCreateDialog, which reads the booking's current discount. Saving runs the request on a
 * worker thread, stores the returned bookings, and then on the UI thread hands the reloaded
 * booking to the host activity and dismisses. The host activity gets the booking only if it
 * implements EditDiscountInterface.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import au.jallemex.app.R;
import au.jallemex.app.Utils.DecimalDigitsInputFilter;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.EditBookingResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;

import static au.jallemex.app.app.MainApplication.sLastActivity;

public class AddEditBookingDiscountDialog extends DialogFragment {

    private TextView tv_save, tv_error;
    private EditText tvAmount;
    private Booking booking;
    /**
     * Total passed in as totalNotDiscount. The largest discount allowed is this value plus the
     * booking's current discount.
     */
    private double total;
    private ProgressBar pb_save;

    /**
     * Set in onAttach only when the host implements the interface. If it stays null, a successful
     * save still dismisses the dialog but reports the booking to no one.
     */
    private EditDiscountInterface editDiscountInterface;

    /**
     * Booking and total are held in fields and their id and amount in the arguments, so a fragment
     * recreated by the system reloads the booking.
     */
    public static DialogFragment getInstance(Booking booking, double totalNotDiscount) {
        DialogFragment instance = new AddEditBookingDiscountDialog();
        Bundle args = new Bundle();
        args.putInt("id", booking.getId());
        args.putDouble("total", totalNotDiscount);
        instance.setArguments(args);
        ((AddEditBookingDiscountDialog) instance).setData(booking, totalNotDiscount);
        return instance;
    }

    public void setData(Booking booking, double totalNotDiscount) {
        this.booking = booking;
        this.total = totalNotDiscount;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof EditDiscountInterface) {

            editDiscountInterface = (EditDiscountInterface) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof EditDiscountInterface) {

            editDiscountInterface = (EditDiscountInterface) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // ADJUST_NOTHING keeps the window from resizing when the keyboard opens, and the
        // transparent background lets the inflated layout's own shape show.
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        if (getDialog().getWindow() != null)
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fields are not kept across recreation, so a null booking means it is reloaded from the
        // id and total stored by getInstance.
        if (booking == null && getArguments() != null)
            setData(Booking.getByID(getArguments().getInt("id")), getArguments().getDouble("total"));
    }

    @SuppressLint("SetTextI18n")
    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The dialog and its layout use sLastActivity, not the fragment's own context.
        final Dialog dialog = new Dialog(sLastActivity);

        View design = sLastActivity.getLayoutInflater().inflate(R.layout.dialog_discount_layout, null);

        TextView tv_cancel = design.findViewById(R.id.tv_cancel);
        TextView tvCurrency = design.findViewById(R.id.dialog_discount_tvCurrency);
        tv_save = design.findViewById(R.id.tv_save);
        tvAmount = design.findViewById(R.id.dialog_discount_tvAmount);
        tv_error = design.findViewById(R.id.tv_error);
        pb_save = design.findViewById(R.id.pb_save);

        tvAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        tvCurrency.setText(Utils.fromHtml(MainApplication.getLoginUser().getCurrency_symbol()));
        // A discount of zero or less leaves "0.00", so the check below skips prefilling and the
        // field starts empty. For example, a current discount of 12.5 prefills "12.5" instead.
        String old = "0.00";
        if (booking.getTotal_discount() > 0) {
            old = booking.getTotal_discount() + "";
        }

        Utils.showMyKeyboard(tvAmount);
        tv_save.setEnabled(false);
        // Save is only enabled while an amount is entered
        tvAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a completely empty field disables Save.
                if (s.toString().equalsIgnoreCase("")) {
                    tv_save.setEnabled(false);
                } else {
                    tv_save.setEnabled(true);
                }

            }
        });

        if (!old.trim().equalsIgnoreCase("0.00")) {

            tvAmount.setText(old);
            // This puts the cursor after the prefilled text so typing appends to it.
            tvAmount.setSelection(tvAmount.getText().toString().length());

        }

        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
                dialog.dismiss();
            }
        });

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(v);
                try {
                    // Throws on input such as "." alone; the catch below then leaves the dialog
                    // open and shows an error message.
                    double d = Double.parseDouble(tvAmount.getText().toString());
                    // For example, with a total of 100 and a current discount of 20 the limit is
                    // 120. Entering 120.01 shows the error and returns without saving.
                    double roundTwoDecimals = Utils.roundTwoDecimals((total + booking.getTotal_discount()));
                    if (d > roundTwoDecimals) {
                        tv_error.setVisibility(View.VISIBLE);
                        tv_error.setText(getString(R.string.discount_cannot_be_larger_than_total));
                        return;
                    }
                    // Hides an error left from an earlier attempt before the request starts.
                    tv_error.setVisibility(View.GONE);
                    saveDiscount(d);
                }catch (Exception e){
                    e.printStackTrace();
                    tv_error.setVisibility(View.VISIBLE);
                    tv_error.setText(getString(R.string.Error));
                }
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            // requestFeature has to run before setContentView, otherwise the window rejects the
            // feature.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setGravity(Gravity.CENTER);
            dialog.getWindow().setContentView(design);
            // Full width, with the height taken from the content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }

    private void saveDiscount(final double discount) {
        // The progress indicator replaces Save, and the request runs off the main thread because
        // Android forbids network calls there.
        MsgWrapper.showRingProgress(pb_save, tv_save);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EditBookingResponse x = RequestWrapper.updateBookingDiscount(booking.getId(), discount);
                    // A null response, or a type other than success or error, skips the switch and
                    // only restores the Save button.
                    if (x != null)
                        switch (x.getType()) {
                            case success:

                                // The returned bookings are stored first so that getByID below
                                // returns the updated record to the listener.
                                Booking.saveBookings(x.getResultAllBookingObject().getBookings());
                                MsgWrapper.MsgshowSuccessDialog(x.getMsg());

                                // If no activity is current, the UI step is skipped and the dialog
                                // stays open.
                                if (MainApplication.sLastActivity != null)
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (editDiscountInterface != null)
                                                editDiscountInterface.editDiscount(Booking.getByID(booking.getId()));

                                            Utils.hideMyKeyboard(tvAmount);
                                            // dismissAllowingStateLoss still closes the dialog
                                            // when the activity has already saved its state.
                                            dismissAllowingStateLoss();
                                        }
                                    });
                                break;

                            case error:

                                // The server message is shown and the dialog closes without
                                // calling the listener.
                                MsgWrapper.MsgshowErrorDialog(sLastActivity.getString(R.string.Error), x.getMsg());
                                if (MainApplication.sLastActivity != null)
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            dismissAllowingStateLoss();
                                            Utils.hideMyKeyboard(tvAmount);
                                        }
                                    });

                                break;
                        }
                    // This runs after both branches and after a null response, so the Save button
                    // comes back in every non-throwing case.
                    MsgWrapper.dismissRingProgress(pb_save, tv_save);
                } catch (Exception e) {
                    // A thrown exception, such as one from the request, only restores the Save
                    // button. The dialog stays open and no message is shown.
                    e.printStackTrace();
                    MsgWrapper.dismissRingProgress(pb_save, tv_save);
                }
            }
        }).start();
    }

    /**
     * Implemented by the host activity, which receives the booking reloaded after a successful
     * save.
     */
    public interface EditDiscountInterface {
        void editDiscount(Booking booking);
    }
}
