/*
 * Shows a form for editing an existing refund on a booking and sends the changes to the server.
 * The booking and the refund come from the Intent and prefill the amount, tip, payment type, date,
 * reference and comment. Text watchers and the payment-type spinner call checkValidation, which
 * enables the submit view only when the amount fits the paid amount less other unapproved refunds
 * and the tip fits the booking's total tip. Payment types are read on a background thread, fetched
 * first if the local table is empty, then bound to the spinner on the UI thread. Submitting copies
 * the form into the refund, posts it on a worker thread, saves any returned bookings and, on
 * success, returns RESULT_OK with "refund_id"; isSaving blocks back navigation while the request
 * runs.
 */
package au.jallemex.app.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;

import au.jallemex.app.R;
import au.jallemex.app.Utils.DecimalDigitsInputFilter;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.EditPaymentResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.BookingService;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.PaymentType;
import au.jallemex.app.db.table.Refunds;
import au.jallemex.app.view.LabelledSpinner;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.FormBody;

public class EditRefundActivity extends BaseActivity {

    public static final int EDIT_REFUND_ACTIVITY_REQUEST = 33; // The request code

    /**
     * The refund being edited, read from the "refund" Intent extra; SavePayment overwrites its
     * fields before they are sent.
     */
    Refunds refund;
    EditText tvAmount;
    TextView tvCurrency;
    TextView taBack;
    TextView txtTitle;
    TextView tvAvailableAmount;
    TextView tvAmountError;
    AppCompatEditText acetBankCode;
    AppCompatEditText acetAccountNo;
    AppCompatEditText acetDate;
    AppCompatEditText acetRefundRef;
    AppCompatEditText acetComment;
    Toolbar myToolbar;
    LabelledSpinner lspPaymentType;
    ScrollView paymentMainScrollView;
    ViewGroup llEftData;
    TextView tvRefund;
    ProgressBar pb_save;
    ProgressBar pb_payment_type;
    /**
     * Set true when a save starts and false on every exit from SavePayment or the save thread; it
     * is written from the worker thread and read by onBackPressed on the UI thread.
     */
    boolean isSaving = false;
    /**
     * Payment types in spinner order: spinner position i maps to values[i], so this array and the
     * spinner items are always replaced together in setPaymentTypes.
     */
    private PaymentType[] values;
    /**
     * Starts as the refund's own payment type id, so saving without touching the spinner keeps it.
     */
    private int selectedPaymentTypeId;
    /**
     * Empty until setPaymentTypes finds the refund's type. Until then every "Bank Transfer" test
     * is false, so bank fields are neither shown nor sent.
     */
    private String selectedPaymentTypeName = "";
    /**
     * Currency symbol of the logged-in user, decoded from HTML; it stays empty when no user is
     * logged in.
     */
    String currency = "";
    /**
     * Copied from the refund's received date; the date picker changes only year, month and day, so
     * the original time of day is kept when saving.
     */
    Calendar refundDate;

    //add tip
    TextView tv_add_tip;
    ViewGroup rl_refund_tip;
    TextView hint_tip;
    TextView tvCurrencyTip;
    ViewGroup ll_add_tip;
    TextInputEditText ed_tip_amount;
    TextView tv_tip_amount_error;

    /**
     * The booking is loaded by bookingID, which is -1 when the Intent has no "bookingID" extra.
     */
    Booking booking;
    Invoice invoice;
    int bookingID;
    /**
     * When false, the tip section is never filled in.
     */
    boolean allow_customers_tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_refund);

        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        this.setSupportActionBar(myToolbar);

        this.tvAmount = (EditText) findViewById(R.id.activity_add_refund_tvAmount);

        this.tvCurrency = (TextView) findViewById(R.id.activity_add_refund_tvCurrency);

        this.tvAvailableAmount = (TextView) findViewById(R.id.activity_add_refund_tvAvailableAmount);

        this.tvAmountError = (TextView) findViewById(R.id.activity_add_refund_tvAmountError);

        acetBankCode = (AppCompatEditText) findViewById(R.id.activity_add_refund_acetBankCode);

        acetAccountNo = (AppCompatEditText) findViewById(R.id.activity_add_refund_acetAccountNo);

        acetDate = (AppCompatEditText) findViewById(R.id.activity_add_refund_acetDate);

        acetRefundRef = (AppCompatEditText) findViewById(R.id.activity_add_refund_acetRefundRef);

        acetComment = (AppCompatEditText) findViewById(R.id.activity_add_refund_acetComment);

        llEftData = (ViewGroup) findViewById(R.id.activity_add_refund_llEftData);

        paymentMainScrollView = (ScrollView) findViewById(R.id.paymentMainScrollView);

        lspPaymentType = (LabelledSpinner) findViewById(R.id.activity_edit_refund_larPaymentType);

        pb_save = (ProgressBar) findViewById(R.id.pb_save);

        pb_payment_type = (ProgressBar) findViewById(R.id.pb_payment_type);

        tvRefund = (TextView) findViewById(R.id.actionbar_add_refund_tvRefund);

        this.taBack = (TextView) findViewById(R.id.ta_back);

        txtTitle = (TextView) findViewById(R.id.txtTitle);

        //add tip
        tv_add_tip = (TextView) findViewById(R.id.tv_add_tip);
        rl_refund_tip = (ViewGroup) findViewById(R.id.rl_refund_tip);
        hint_tip = (TextView) findViewById(R.id.hint_tip);
        tvCurrencyTip = (TextView) findViewById(R.id.tvCurrencyTip);
        ll_add_tip = (ViewGroup) findViewById(R.id.ll_add_tip);
        ed_tip_amount = (TextInputEditText) findViewById(R.id.ed_tip_amount);
        tv_tip_amount_error = (TextView) findViewById(R.id.tv_tip_amount_error);

        // afterInject must run before afterViewsCreated, because the latter reads booking and
        // refund straight away.
        afterInject();

        afterViewsCreated();

    }

    public void afterInject() {
        try {
            // Any exception here is only printed. Booking or refund can then be left null, while
            // the rest of the screen reads both without checks.
            bookingID = getIntent().getIntExtra("bookingID", -1);
            booking = Booking.getByID(bookingID);
            invoice = booking.getInvoices();
            refund = (Refunds) getIntent().getSerializableExtra("refund");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void afterViewsCreated() {


        // With no logged-in user, currency stays empty and tips stay disabled.
        if (MainApplication.getLoginUser() != null) {
            currency = Utils.fromHtml(MainApplication.getLoginUser().getCurrency_symbol()).toString();
            allow_customers_tip = MainApplication.getLoginUser().isAllow_customers_tip();
        }


        // Runs on its own thread, so selectedPaymentTypeName and the spinner are set later on the
        // UI thread. The setup below runs before the payment type is known.
        getPaymentTypes();

        // The available amount is the paid amount minus the other unapproved refunds. This refund
        // is excluded from that sum, so its own amount counts as available: paid 200 with 50 in
        // other unapproved refunds shows 150.
        String availableAmount = "(" + currency + Utils.precision.format(getPaidAmount() - getUnApprovedRefund()) + " " + getString(R.string.refund_available_amount_txt) + ")";
        tvAvailableAmount.setText(availableAmount);
        tvCurrency.setText(currency);
        // Prefilled before the watchers are attached, so this setText does not run validation.
        tvAmount.setText(Utils.precision5.format(refund.getAmount()));

        // decodeRequestObjects reverses the encoding that fixRequestObjects applies to the
        // description when it is sent.
        acetComment.setText(Utils.decodeRequestObjects(refund.getDescription()));
        acetRefundRef.setText(Utils.decodeRequestObjects(refund.getReference()));
        String refDate = Utils.sdfDateProfile.format(refund.getReceived_date());
        acetDate.setText(refDate);

        refundDate = Calendar.getInstance();
        refundDate.setTime(refund.getReceived_date());


        // The tip section is shown only when tips are allowed and the refund already carries a
        // nonzero tip. Otherwise the tip views keep their layout visibility and ed_tip_amount
        // stays empty, so no tip is sent.
        if(allow_customers_tip){
            if(refund.getRefund_tip() == 0.0){
            }else {
                ll_add_tip.setVisibility(View.VISIBLE);
                rl_refund_tip.setVisibility(View.VISIBLE);

                String addTipTxt = getString(R.string.refund_tip_amount) + " " + getString(R.string.tap_to_edit);
                tv_add_tip.setText(addTipTxt);
                tvCurrencyTip.setText(currency);
                String hintText = "(" + currency + Utils.precision.format(booking.getTotal_tip_amount()) + " " + getString(R.string.available_for_tip_refund) + ")";
                hint_tip.setText(hintText);
                ed_tip_amount.setText(Utils.precision5.format(refund.getRefund_tip()));
            }
        }

        // The listeners are attached after prefilling, so the submit view stays disabled until the
        // user edits a field or picks a payment type.
        acetRefundRef.addTextChangedListener(watcher);
        acetComment.addTextChangedListener(watcher);

        tvAmount.addTextChangedListener(watcher1);
        // setFilters replaces any filters the field already had with this single one.
        tvAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});


        ed_tip_amount.addTextChangedListener(watcherTip);
        ed_tip_amount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});

        // Picking a date updates refundDate and the field but does not call checkValidation. The
        // submit state changes only when another field is edited.
        acetDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int selectedYear,
                                          int selectedMonth, int selectedDay) {
                        refundDate.set(Calendar.YEAR, selectedYear);
                        refundDate.set(Calendar.MONTH, selectedMonth);
                        refundDate.set(Calendar.DAY_OF_MONTH, selectedDay);

                        acetDate.setText(Utils.sdfDateProfile.format(refundDate.getTime()));
                    }
                };

                // The picker opens at the current refundDate. Calendar and DatePicker both count
                // months from zero, so the month is passed through unchanged.
                DatePickerDialog dpDialog = new DatePickerDialog(EditRefundActivity.this, datePickerListener, refundDate.get(Calendar.YEAR),
                        refundDate.get(Calendar.MONTH), refundDate.get(Calendar.DAY_OF_MONTH));

                dpDialog.show();
            }
        });
        try {

            txtTitle.setText(getString(R.string.edit_refund));

            taBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onBackPressed();
                }
            });

            // Kept disabled until checkValidation runs for the first time.
            tvRefund.setEnabled(false);
            tvRefund.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MainApplication.isConnected) {
                        // A visible pb_payment_type means payment types are still being fetched
                        // (see showProgress), so saving is refused with a snackbar.
                        if (pb_payment_type.getVisibility() != View.VISIBLE) {
                            SavePayment();
                        } else {
                            Snackbar.make(taBack, getString(R.string.please_select_payment_type), Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        // Hides the keyboard on touch down and up. Returning false leaves the event to the scroll
        // view, so scrolling still works.
        paymentMainScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == motionEvent.getAction()) {
                    Utils.hideMyKeyboard(view);
                }
                return false;
            }
        });
    }

    /**
     * Lets the watchers choose between Float.parseFloat and Integer.parseInt for the typed text.
     */
    public boolean isFloat(String s) {
        try {
            Float f = Float.parseFloat(s);
            Log.i("x", "" + f);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }
    private float getPaidAmount() {
        return booking.getPaid_amount();
    }

    /**
     * Both branches of the payment-type test apply the same checks. With isClearTipAmount false
     * (only from the tip watcher), a non-empty reference and a date whose year is not 1970,
     * checkRefundAmount decides; otherwise checkAmount does. A true result from either check
     * disables submit.
     */
    private void checkValidation(boolean isClearTipAmount) {

        if (selectedPaymentTypeName.equalsIgnoreCase("Bank Transfer")) {
            // A year of 1970 is treated as an unset date.
            if (acetRefundRef.getText().toString().length() != 0 && refundDate != null && refundDate.get(Calendar.YEAR) != 1970 && !isClearTipAmount) {
                if (checkRefundAmount())
                    tvRefund.setEnabled(false);
                else
                    tvRefund.setEnabled(true);
            } else {
                if (checkAmount())
                    tvRefund.setEnabled(false);
                else
                    tvRefund.setEnabled(true);
            }
        } else {
            if (acetRefundRef.getText().toString().length() != 0 && refundDate != null && refundDate.get(Calendar.YEAR) != 1970 && !isClearTipAmount) {
                if (checkRefundAmount())
                    tvRefund.setEnabled(false);
                else
                    tvRefund.setEnabled(true);
            } else {
                if (checkAmount())
                    tvRefund.setEnabled(false);
                else
                    tvRefund.setEnabled(true);
            }
        }
    }

    /**
     * Returns true, meaning invalid, when the amount is empty, parses to zero or exceeds the
     * available amount. With 200 paid and 50 unapproved elsewhere, entering 160 gives 160 > 150,
     * so true.
     */
    private boolean checkAmount() {

        if (tvAmount.getText() == null || tvAmount.getText().toString().isEmpty() || Utils.ParseDouble(tvAmount.getText().toString()) == 0.0 ||
                Utils.ParseDouble(tvAmount.getText().toString()) > (getPaidAmount() - getUnApprovedRefund())) {
            return true;
        } else {
            return false;
        }
    }

    // true when neither a tip nor an amount is entered, the tip exceeds the booking's total tip,
    // or the amount exceeds the available amount
    private boolean checkRefundAmount() {

        // && binds tighter than ||, so the test is (tip present and nonzero) or (amount nonzero).
        // In that case the tip is compared with the booking's total tip and the amount with the
        // available amount: a tip of 30 against a total of 25 returns true.
        if (ed_tip_amount.getText() != null && !ed_tip_amount.getText().toString().isEmpty() && Utils.ParseDouble(ed_tip_amount.getText().toString()) != 0.0
                || Utils.ParseDouble(tvAmount.getText().toString()) != 0.0) {
            return Utils.ParseDouble(ed_tip_amount.getText().toString()) > booking.getTotal_tip_amount()
                    || Utils.ParseDouble(tvAmount.getText().toString()) > (getPaidAmount() - getUnApprovedRefund());
        } else {
            return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle clicks on menu items here
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Finishes even while isSaving is true, unlike onBackPressed.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Copies the form into the refund object and then sends it. An empty or non-numeric amount
     * makes Float.parseFloat throw; the catch then clears isSaving and nothing is sent.
     */
    public void SavePayment() {

        isSaving = true;

        try {

            refund.setReceived_date(refundDate.getTime());
            refund.setPayment_type_id(selectedPaymentTypeId);
            refund.setReference(acetRefundRef.getText().toString());
            refund.setDescription(acetComment.getText().toString());
            refund.setAmount(Float.parseFloat(tvAmount.getText().toString()));

            // Bank fields are cleared for other payment types so the refund keeps no stale bank
            // details.
            if (selectedPaymentTypeName.equalsIgnoreCase("Bank Transfer")) {
                refund.setBank_code(acetBankCode.getText().toString());
                refund.setAccount_number(acetAccountNo.getText().toString());
            } else {
                refund.setBank_code("");
                refund.setAccount_number("");
            }

            sendRefund();

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            isSaving = false;
        }
    }

    public void sendRefund() {
        // Shows progress and disables submit before the worker starts, so a second tap cannot
        // start another request.
        MsgWrapper.showRingProgress(pb_save, tvRefund);
        changeSubmitButtonState(false);
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    FormBody.Builder builder = new FormBody.Builder();

                    // The form is built on the worker thread and reads view text there. The amount
                    // is sent as the raw field text, not the parsed refund amount.
                    builder.add("id", "" + refund.getId());
                    builder.add("received_date", "" + Utils.sdfDateToSend.format(refundDate.getTime()));

                    builder.add("bank_charges", "" + refund.getBank_charges());
                    builder.add("amount", "" + tvAmount.getText().toString());
                    // Free-text fields go through fixRequestObjects, the counterpart of
                    // decodeRequestObjects used when prefilling.
                    builder.add("description", "" + Utils.fixRequestObjects(refund.getDescription()));
                    builder.add("reference", "" + Utils.fixRequestObjects(refund.getReference()));
                    builder.add("payment_type_id", "" + selectedPaymentTypeId);
                    builder.add("amount_withheld", "" + refund.getAmount_withheld());
                    builder.add("withholding_tax", "" + refund.getWithholding_tax());
                    builder.add("is_acknowledgment", "" + Utils.boolToInt(refund.getIs_acknowledgment()));
                    builder.add("booking_id", "" + refund.getBooking_id());

                    // Bank code and account number are sent only for "Bank Transfer".
                    if (selectedPaymentTypeName.equalsIgnoreCase("Bank Transfer")) {
                        builder.add("bank_code", "" + Utils.fixRequestObjects(acetBankCode.getText().toString()));
                        builder.add("account_number", "" + Utils.fixRequestObjects(acetAccountNo.getText().toString()));
                    }

                    // An empty or zero tip leaves out the refund_tip_amount key entirely instead
                    // of sending zero.
                    if (ed_tip_amount.getText() == null || Utils.ParseDouble(ed_tip_amount.getText().toString()) == 0.0){
                    } else {
                        builder.add("refund_tip_amount", "" + ed_tip_amount.getText().toString());
                    }

                    // Blocking network call on this worker thread. A null response, an
                    // unauthorized response or a null type shows no message and falls through to
                    // the reset at the end.
                    EditPaymentResponse response = RequestWrapper.postEditRefund(builder);
                    if (response != null) {
                        if (response.getAuthrezed() != null && response.getAuthrezed()) {

                            if (response.getType() != null) {
                                switch (response.getType()) {
                                    // On a server error, bookings returned with the error replace
                                    // the stored ones, after this booking's services are deleted
                                    // by deleteServicesByFlagAndBookingID. The server's message is
                                    // then shown.
                                    case error:
                                        isSaving = false;
                                        MsgWrapper.dismissRingProgress(pb_save, tvRefund);

                                        EditPaymentResponse.ResultAllBookingObject resultAllBookingObject = response.getResultAllBookingObject();
                                        if (resultAllBookingObject != null) {
                                            BookingService.deleteServicesByFlagAndBookingID(bookingID);
                                            Booking.saveBookings(resultAllBookingObject.getBookings());
                                        }
                                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Alert), response.getMsg());
                                        break;
                                    // On success, the returned bookings are saved, the refund id
                                    // is returned to the caller and the screen finishes.
                                    case success:
                                        MsgWrapper.dismissRingProgress(pb_save, tvRefund);
                                        isSaving = false;
                                        resultAllBookingObject = response.getResultAllBookingObject();
                                        ArrayList<Booking> bookingArrayList = resultAllBookingObject.getBookings();
                                        if (bookingArrayList != null && bookingArrayList.size() > 0) {
                                            Booking.saveBookings(bookingArrayList);
                                        }

                                        Intent data = new Intent();
                                        data.putExtra("refund_id", refund.getId());
                                        setResult(Activity.RESULT_OK, data);
                                        EditRefundActivity.this.finish();


                                        break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception while building, sending or handling the request re-enables
                    // submit and shows the generic server-error message.
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    changeSubmitButtonState(true);
                    MsgWrapper.dismissRingProgress(pb_save, tvRefund);
                    showMsg();
                    isSaving = false;
                }
                // Runs after every path, including success after finish, so the button and
                // isSaving are always reset.
                changeSubmitButtonState(true);
                MsgWrapper.dismissRingProgress(pb_save, tvRefund);
                isSaving = false;
            }
        }).start();


    }

    public void showMsg() {
        MsgWrapper.MsgWrongFromServer();
    }

    /**
     * Loads payment types from the local table. If that list is empty and the device is connected,
     * it shows the loading state, fills the table through HelloActivity.savePaymentsTypes and
     * reads it again. If the device is offline and the list is empty, only the offline message is
     * shown and the spinner stays empty.
     */
    public void getPaymentTypes() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<PaymentType> allPaymentsTypeName = PaymentType.getAllPaymentTypeByName();

                    if (MainApplication.isConnected || !(allPaymentsTypeName == null || allPaymentsTypeName.isEmpty())) {
                        if (allPaymentsTypeName == null || allPaymentsTypeName.isEmpty()) {
                            showProgress();
                            HelloActivity.savePaymentsTypes();
                            allPaymentsTypeName = PaymentType.getAllPaymentTypeByName();
                        }

                        setPaymentTypes(allPaymentsTypeName);
                    } else {
                        MsgWrapper.MsgInternetIsOfflinePaymentType();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Binds the types on the UI thread of MainApplication.sLastActivity. When that is null,
     * nothing is bound and values stays null.
     */
    public void setPaymentTypes(final List<PaymentType> allPaymentsTypeName) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        dismissProgress();
                        // A null list becomes an empty array, so the spinner is emptied instead of
                        // failing.
                        values = allPaymentsTypeName != null ? allPaymentsTypeName.toArray(new PaymentType[allPaymentsTypeName.size()]) : new PaymentType[0];

                        ArrayList<String> names = new ArrayList<>();

                        selectedPaymentTypeId = refund.getPayment_type_id();
                        // Index of the refund's type in the spinner. It stays 0 when no type
                        // matches, so the first item is shown while selectedPaymentTypeId still
                        // holds the refund's id; with duplicate ids the last match wins.
                        int zipPaymentTypeId = 0;

                        for (int i = 0; i < values.length; i++) {
                            names.add(values[i].getName());
                            if (values[i].getId() == refund.getPayment_type_id()) {
                                selectedPaymentTypeName = values[i].getName();
                                zipPaymentTypeId = i;
                            }
                        }
                        // Bank fields are prefilled only when the refund's own type is "Bank
                        // Transfer".
                        if (selectedPaymentTypeName.equalsIgnoreCase("Bank Transfer")) {
                            llEftData.setVisibility(View.VISIBLE);
                            acetBankCode.setText(refund.getBank_code());
                            acetAccountNo.setText(refund.getAccount_number());

                        }
                        lspPaymentType.setItemsArray(names);
                        lspPaymentType.setSelection(zipPaymentTypeId);

                        lspPaymentType.setOnItemChosenListener(new LabelledSpinner.OnItemChosenListener() {
                            @Override
                            public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                                // position indexes values, which has the same order as the names
                                // given to the spinner.
                                selectedPaymentTypeId = values[position].getId();
                                selectedPaymentTypeName = values[position].getName();
                                if (selectedPaymentTypeName.equalsIgnoreCase("Bank Transfer")) {
                                    llEftData.setVisibility(View.VISIBLE);
                                    // Passes true, so a payment-type change always validates
                                    // through checkAmount.
                                    checkValidation(true);
                                } else {
                                    llEftData.setVisibility(View.GONE);
                                    checkValidation(true);
                                }
                            }

                            @Override
                            public void onNothingChosen(View labelledSpinner, AdapterView<?> adapterView) {
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
    }


    /**
     * Can be called from any thread, since the change is posted to the UI thread.
     */
    private void changeSubmitButtonState(final boolean isEnable) {
        try {
            if (MainApplication.sLastActivity != null)
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tvRefund != null)
                            tvRefund.setEnabled(isEnable);
                    }
                });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    // get Other unapproved refunds from booking
    private double getUnApprovedRefund() {
        // Sums the amounts of the booking's unapproved refunds, skipping this refund by id. Other
        // refunds of 30 and 20 plus this one at 50 give 50; with no booking the result is 0.
        double unApprovedRefund = 0;

        if (booking != null) {
            List<Refunds> unapprovedRefunds = Refunds.getUnapprovedRefundsByBookingID(booking.getId());
            if (unapprovedRefunds != null && !unapprovedRefunds.isEmpty()) {
                for (Refunds temp : unapprovedRefunds) {
                    if (refund.getId() != temp.getId())
                        unApprovedRefund += temp.getAmount();
                }
            }
        }

        return unApprovedRefund;
    }



    @Override
    public void onBackPressed() {
        Utils.hideMyKeyboard(tvRefund);

        // Leaving is refused while a save runs, so the result and finish stay with the save
        // thread.
        if (isSaving) {
            Snackbar.make(tvRefund, getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    /**
     * Validates the refund amount against the available amount and toggles the amount error label.
     */
    private final TextWatcher watcher1 = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {

            // A leading "." is replaced by "0.". That setText runs this watcher again with "0.",
            // which takes the normal branch below.
            if (tvAmount.getText().toString().startsWith(".")) {
                tvAmount.setText("0.");
                tvAmount.setSelection(tvAmount.getText().length());
                if (Float.parseFloat(tvAmount.getText().toString()) > (getPaidAmount() - getUnApprovedRefund())) {
                    tvAmountError.setVisibility(View.VISIBLE);
                } else {
                    tvAmountError.setVisibility(View.GONE);
                }
            } else {
                if (arg0.length() > 0 && isFloat(tvAmount.getText().toString())) {
                    if (Float.parseFloat(tvAmount.getText().toString()) > (getPaidAmount() - getUnApprovedRefund())) {
                        tvAmountError.setVisibility(View.VISIBLE);
                    } else {
                        tvAmountError.setVisibility(View.GONE);
                    }
                } else {
                    // Non-empty text that Float.parseFloat rejects is parsed with Integer.parseInt
                    // instead.
                    if (arg0.length() > 0) {
                        float amount = Integer.parseInt(tvAmount.getText().toString());
                        if (amount > (getPaidAmount() - getUnApprovedRefund())) {
                            tvAmountError.setVisibility(View.VISIBLE);
                        } else {
                            tvAmountError.setVisibility(View.GONE);
                        }
                    }
                }
            }
            // Passes true, so amount edits always validate through checkAmount.
            checkValidation(true);
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {

        }
    };

    /**
     * Same flow as watcher1, but the tip is compared with the booking's total tip.
     */
    private final TextWatcher watcherTip = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {

            if (ed_tip_amount.getText().toString().startsWith(".")) {
                ed_tip_amount.setText("0.");
                ed_tip_amount.setSelection(ed_tip_amount.getText().length());
                if (Float.parseFloat(ed_tip_amount.getText().toString()) > (booking.getTotal_tip_amount())) {
                    tv_tip_amount_error.setVisibility(View.VISIBLE);
                } else {
                    tv_tip_amount_error.setVisibility(View.GONE);
                }
            } else {
                if (arg0.length() > 0 && isFloat(ed_tip_amount.getText().toString())) {
                    if (Float.parseFloat(ed_tip_amount.getText().toString()) > (booking.getTotal_tip_amount())) {
                        tv_tip_amount_error.setVisibility(View.VISIBLE);
                    } else {
                        tv_tip_amount_error.setVisibility(View.GONE);
                    }
                } else {
                    if (arg0.length() > 0) {
                        float amount = Integer.parseInt(ed_tip_amount.getText().toString());
                        if (amount > ( booking.getTotal_tip_amount())) {
                            tv_tip_amount_error.setVisibility(View.VISIBLE);
                        } else {
                            tv_tip_amount_error.setVisibility(View.GONE);
                        }
                    }
                }
            }
            // The only caller passing false, which lets checkValidation use checkRefundAmount.
            checkValidation(false);
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {

        }
    };

    /**
     * Shared by the reference and comment fields; it only revalidates.
     */
    private final TextWatcher watcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable arg0) {
            checkValidation(true);
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {

        }
    };

    /**
     * The visibility of pb_payment_type doubles as the "types loading" flag checked by the submit
     * click.
     */
    private void showProgress(){
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_payment_type.setVisibility(View.VISIBLE);
                        lspPaymentType.setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
    /**
     * Called from inside setPaymentTypes' UI runnable, so this posts one more runnable to the same
     * thread.
     */
    private void dismissProgress(){
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_payment_type.setVisibility(View.GONE);
                        lspPaymentType.setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
