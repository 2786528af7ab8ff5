/*
 * Records a refund against a booking. It loads the booking and its invoice from the local database
 * using ids passed in the intent, shows how much can still be refunded, and collects an amount, an
 * optional tip refund, a payment type, a reference, a date and a comment. Text watchers on the
 * input fields re-run checkValidation after every edit, and that check enables or disables the
 * refund action in the toolbar. Payment types are read from local storage on a worker thread,
 * fetched from the server only when none are stored, and then bound to the spinner on the UI
 * thread. Pressing refund posts a form from another worker thread. On success the returned
 * bookings are saved and the screen finishes, and isSaving blocks back navigation until the
 * request ends.
 */
package au.jallemex.app.activity;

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

/**
 * The screen's state is the loaded booking, the payment-type selection and the refund date.
 * sendData reads all three directly when it builds the request.
 */
public class AddRefundActivity extends BaseActivity {

    public static final int ADD_REFUND_ACTIVITY_REQUEST = 22;
    /**
     * Read from the intent extras in afterInject, falling back to -1 when an extra is absent;
     * bookingID is also sent as booking_id in the refund form.
     */
    int bookingID;
    int invoiceID;
    /**
     * Taken from booking.getInvoices() rather than looked up by invoiceID; its invoice number
     * prefills the refund reference.
     */
    Invoice invoice;
    /**
     * Local booking record whose paid amount and total tip amount set the upper limits that the
     * amount and tip checks compare against.
     */
    Booking booking;
    Toolbar myToolbar;
    TextView tvRefund;
    TextView taBack;
    EditText tvAmount;
    TextView tvCurrency;
    TextView tvHelper;
    TextView tvAvailableAmount;
    TextView tvAmountError;
    AppCompatEditText acetBankCode;
    AppCompatEditText acetAccountNo;
    AppCompatEditText acetDate;
    AppCompatEditText acetRefundRef;
    AppCompatEditText acetComment;

    ViewGroup llEftData;

    ScrollView paymentMainScrollView;

    LabelledSpinner lspPaymentType;
    ProgressBar pb_save;
    ProgressBar pb_payment_type;
    TextView tv_add_tip;
    ViewGroup rl_refund_tip;
    TextView hint_tip;

    TextView tvCurrencyTip;

    ViewGroup ll_add_tip;

    TextInputEditText ed_tip_amount;

    TextView tv_tip_amount_error;


    /**
     * Set at the start of sendData's worker and cleared when a response case or an exception is
     * handled; onBackPressed refuses to finish while it is true.
     */
    boolean isSaving = false;


    /**
     * Starts at the current moment; the date picker replaces only year, month and day, so the time
     * of day from screen creation is kept when it is formatted for sending.
     */
    Calendar refunDate;

    /**
     * Payment types in the same order as the spinner items, so a spinner position indexes straight
     * into this array to get the id and name.
     */
    private PaymentType[] values;
    private int selectedPaymentTypeId;
    /**
     * Drives the Bank Transfer branches, compared ignoring case; it stays empty until payment
     * types are bound, so the bank fields are neither shown nor sent before then.
     */
    private String selectedPaymentTypeName = "";
    /**
     * Currency symbol of the logged-in user, decoded from HTML; it stays empty when no user is
     * logged in.
     */
    String currency = "";
    boolean allow_customers_tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_refund);
        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        tvRefund = (TextView) findViewById(R.id.actionbar_add_refund_tvRefund);
        taBack = (TextView) findViewById(R.id.ta_back);
        tvAmount = (EditText) findViewById(R.id.activity_add_refund_tvAmount);
        tvCurrency = (TextView) findViewById(R.id.activity_add_refund_tvCurrency);
        tvHelper = (TextView) findViewById(R.id.activity_add_refund_tvHelper);
        tvAvailableAmount = (TextView) findViewById(R.id.activity_add_refund_tvAvailableAmount);
        tvAmountError = (TextView) findViewById(R.id.activity_add_refund_tvAmountError);
        acetBankCode = (AppCompatEditText) findViewById(R.id.activity_add_refund_acetBankCode);
        acetAccountNo = (AppCompatEditText) findViewById(R.id.activity_add_refund_acetAccountNo);
        acetDate = (AppCompatEditText) findViewById(R.id.activity_add_refund_acetDate);
        acetRefundRef = (AppCompatEditText) findViewById(R.id.activity_add_refund_acetRefundRef);
        acetComment = (AppCompatEditText) findViewById(R.id.activity_add_refund_acetComment);
        llEftData = (ViewGroup) findViewById(R.id.activity_add_refund_llEftData);
        paymentMainScrollView = (ScrollView) findViewById(R.id.paymentMainScrollView);
        lspPaymentType = (LabelledSpinner) findViewById(R.id.activity_add_refund_rgPaymentType);
        pb_save = (ProgressBar) findViewById(R.id.pb_save);
        pb_payment_type = (ProgressBar) findViewById(R.id.pb_payment_type);
        tv_add_tip = (TextView) findViewById(R.id.tv_add_tip);
        rl_refund_tip = (ViewGroup) findViewById(R.id.rl_refund_tip);
        hint_tip = (TextView) findViewById(R.id.hint_tip);
        tvCurrencyTip = (TextView) findViewById(R.id.tvCurrencyTip);
        ll_add_tip = (ViewGroup) findViewById(R.id.ll_add_tip);
        ed_tip_amount = (TextInputEditText) findViewById(R.id.ed_tip_amount);
        tv_tip_amount_error = (TextView) findViewById(R.id.tv_tip_amount_error);
        // Intent data must be loaded first, because afterViewsCreated reads invoice and booking
        // without null checks.
        afterInject();
        afterViewsCreated();

    }

    public void afterInject() {
        if (getIntent() != null) {
            try {
                // Any exception from the lookups is only printed, which leaves booking or invoice
                // null for the setup that follows.
                bookingID = getIntent().getIntExtra("bookingID", -1);
                invoiceID = getIntent().getIntExtra("invoiceID", -1);
                booking = Booking.getByID(bookingID);
                invoice = booking.getInvoices();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void afterViewsCreated() {

        if (MainApplication.getLoginUser() != null) {
            currency = Utils.fromHtml(MainApplication.getLoginUser().getCurrency_symbol()).toString();
            allow_customers_tip = MainApplication.getLoginUser().isAllow_customers_tip();
        }

        // The refund reference defaults to the invoice number, so the reference field is normally
        // non-empty from the start.
        acetRefundRef.setText(invoice.getInvoice_number());
        // Starts the payment-type load in the background; the rest of the setup continues without
        // waiting for it.
        getPaymentTypes();

        // Available amount is paid minus unapproved refunds: with 150 paid and refunds of 30 and
        // 10 awaiting approval, this shows 110 formatted by Utils.precision.
        String aAmount = "(" + currency + Utils.precision.format(getPaidAmount() - getUnApprovedRefund()) + " " + getString(R.string.refund_available_amount_txt) + ")";
        tvAvailableAmount.setText(aAmount);
        tvCurrency.setText(currency);

        // The tip-refund entry point appears only when the user allows customer tips and the
        // booking has a nonzero total tip.
        if (allow_customers_tip) {
            if (booking.getTotal_tip_amount() != 0) {
                ll_add_tip.setVisibility(View.VISIBLE);
                String refundTip = "(" + currency + Utils.precision.format(booking.getTotal_tip_amount()) + " " + getString(R.string.available_for_tip_refund) + ")";
                hint_tip.setText(refundTip);
            }
        }


        // Tapping the tip label reveals the tip amount input and relabels the tap target; the
        // input stays hidden until then.
        tv_add_tip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rl_refund_tip.setVisibility(View.VISIBLE);
                String aAmount = getString(R.string.refund_tip_amount) + " " + getString(R.string.tap_to_edit);
                tv_add_tip.setText(aAmount);
                tvCurrencyTip.setText(currency);
            }
        });


        // Reference and comment edits only re-run validation, while the amount field also checks
        // its value against the available amount.
        acetRefundRef.addTextChangedListener(watcher);
        acetComment.addTextChangedListener(watcher);
        tvAmount.addTextChangedListener(watcher1);

        // Both amount fields get DecimalDigitsInputFilter with the argument 2.
        tvAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        ed_tip_amount.addTextChangedListener(watcherTip);
        ed_tip_amount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});

        refunDate = Calendar.getInstance();

        acetDate.setText(Utils.sdfDateProfile.format(refunDate.getTime()));


        // The picker opens on the currently chosen refund date and writes the new date back to
        // both refunDate and the field.
        acetDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        refunDate.set(Calendar.YEAR, year);
                        refunDate.set(Calendar.MONTH, monthOfYear);
                        refunDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        acetDate.setText(Utils.sdfDateProfile.format(refunDate.getTime()));
                    }
                };

                new DatePickerDialog(AddRefundActivity.this, date, refunDate.get(Calendar.YEAR),
                        refunDate.get(Calendar.MONTH),
                        refunDate.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        try {
            taBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });

            // Refund starts disabled; only checkValidation or changeSubmitButtonState can enable
            // it.
            tvRefund.setEnabled(false);
            tvRefund.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (MainApplication.isConnected) {
                        // Submission is refused while pb_payment_type is visible, which
                        // showProgress sets during a server fetch of payment types.
                        if (pb_payment_type.getVisibility() != View.VISIBLE) {
                            MsgWrapper.showRingProgress(pb_save, tvRefund);
                            sendData();
                        } else {
                            Snackbar.make(taBack, getString(R.string.please_select_payment_type), Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }


        // Hides the keyboard on press and release; returning false lets the scroll view still
        // handle the touch, so scrolling keeps working.
        paymentMainScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN
                        || MotionEvent.ACTION_UP == event.getAction()) {
                    Utils.hideMyKeyboard(v);
                }
                return false;
            }
        });

    }


    /**
     * Reports whether Float.parseFloat accepts the text; the parsed value is only logged and then
     * discarded.
     */
    public boolean isFloat(String no) {
        try {
            float d = Float.parseFloat(no);
            Log.i("x", d + "");
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    private final TextWatcher watcherTip = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        public void afterTextChanged(Editable s) {
            // A leading dot is rewritten to "0." and the cursor is moved to the end. The rewrite
            // fires this watcher again, and that second pass takes the float branch because the
            // text no longer starts with a dot.
            if (ed_tip_amount.getText().toString().startsWith(".")) {
                ed_tip_amount.setText("0.");
                ed_tip_amount.setSelection(ed_tip_amount.getText().length());
                if (Float.parseFloat(ed_tip_amount.getText().toString()) > booking.getTotal_tip_amount()) {
                    tv_tip_amount_error.setVisibility(View.VISIBLE);
                } else {
                    tv_tip_amount_error.setVisibility(View.GONE);
                }
            } else if (s.length() > 0 && isFloat(ed_tip_amount.getText().toString())) {
                if (Float.parseFloat(ed_tip_amount.getText().toString()) > booking.getTotal_tip_amount()) {
                    tv_tip_amount_error.setVisibility(View.VISIBLE);
                } else {
                    tv_tip_amount_error.setVisibility(View.GONE);
                }
            } else if (s.length() > 0) {
                if ((Integer.parseInt(ed_tip_amount.getText().toString())) > booking.getTotal_tip_amount()) {
                    tv_tip_amount_error.setVisibility(View.VISIBLE);
                } else {
                    tv_tip_amount_error.setVisibility(View.GONE);
                }
            }
            // Passes false so that, with a reference and date set, the button follows
            // checkRefundAmount, which accepts a tip-only refund.
            checkValidation(false);
        }
    };


    private final TextWatcher watcher1 = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }

        public void afterTextChanged(Editable s) {

            // Same leading-dot rewrite as the tip field. The limit here is paid minus unapproved
            // refunds, recomputed from the database on every edit.
            if (tvAmount.getText().toString().startsWith(".")) {
                tvAmount.setText("0.");
                tvAmount.setSelection(tvAmount.getText().length());
                if (Float.parseFloat(tvAmount.getText().toString()) > getPaidAmount() - getUnApprovedRefund()) {
                    tvAmountError.setVisibility(View.VISIBLE);
                } else {
                    tvAmountError.setVisibility(View.GONE);
                }
            } else if (s.length() > 0 && isFloat(tvAmount.getText().toString())) {
                if (Float.parseFloat(tvAmount.getText().toString()) > getPaidAmount() - getUnApprovedRefund()) {
                    tvAmountError.setVisibility(View.VISIBLE);
                } else {
                    tvAmountError.setVisibility(View.GONE);
                }
            } else if (s.length() > 0) {
                // Reached only when the text is non-empty and isFloat rejected it.
                if ((float) (Integer.parseInt(tvAmount.getText().toString())) > getPaidAmount() - getUnApprovedRefund()) {
                    tvAmountError.setVisibility(View.VISIBLE);
                } else {
                    tvAmountError.setVisibility(View.GONE);
                }
            }

            // Passes true, so amount edits always judge the button by checkAmount alone.
            checkValidation(true);
        }
    };


    private final TextWatcher watcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }


        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }


        public void afterTextChanged(Editable s) {
            // Reference and comment edits also pass true, so they too judge the button by
            // checkAmount.
            checkValidation(true);
        }
    };

    // Enables the refund button only when the entered amounts are valid
    private void checkValidation(boolean ignoreRefDate) {
        // Both payment-type branches apply the same test. With ignoreRefDate true, an empty
        // reference, a null date or a date in year 1970, the button follows checkAmount; otherwise
        // it follows checkRefundAmount. Only the tip watcher passes false, so only tip edits can
        // reach checkRefundAmount.
        if (selectedPaymentTypeName.equalsIgnoreCase("Bank Transfer")) {
            if (acetRefundRef.getText().toString().length() == 0 || refunDate == null
                    || refunDate.get(Calendar.YEAR) == 1970 || ignoreRefDate) {
                if (checkAmount() || Utils.ParseDouble(ed_tip_amount.getText().toString()) > booking.getTotal_tip_amount()) {
                    tvRefund.setEnabled(false);
                } else {
                    tvRefund.setEnabled(true);
                }
            } else {
                if (checkRefundAmount()) {
                    tvRefund.setEnabled(false);
                } else {
                    tvRefund.setEnabled(true);
                }
            }


        } else {
            if (acetRefundRef.getText().toString().length() == 0 || refunDate == null
                    || refunDate.get(Calendar.YEAR) == 1970 || ignoreRefDate) {
                if (checkAmount() || Utils.ParseDouble(ed_tip_amount.getText().toString()) > booking.getTotal_tip_amount()) {
                    tvRefund.setEnabled(false);
                } else {
                    tvRefund.setEnabled(true);
                }
            } else {
                if (checkRefundAmount()) {
                    tvRefund.setEnabled(false);
                } else {
                    tvRefund.setEnabled(true);
                }
            }
        }
    }


    /**
     * Returns true when the amount is invalid, that is empty, zero or above the available amount.
     * Example: with 110 available, 0 and 120 disable the button, 50 enables it.
     */
    private boolean checkAmount() {
        return tvAmount.getText() == null || tvAmount.getText().toString().isEmpty()
                || Utils.ParseDouble(tvAmount.getText().toString()) == 0
                || Utils.ParseDouble(tvAmount.getText().toString()) > getPaidAmount() - getUnApprovedRefund();
    }

    /**
     * Returns true when the form is invalid: both the tip and the amount are zero or empty, or the
     * tip exceeds the booking's total tip. Example: an amount of 0 with a tip of 5 out of 10
     * passes, and a tip of 12 fails whatever the amount.
     */
    private boolean checkRefundAmount() {
        return ((ed_tip_amount.getText() == null || ed_tip_amount.getText().toString().isEmpty()
                || Utils.ParseDouble(ed_tip_amount.getText().toString()) == 0)
                && Utils.ParseDouble(tvAmount.getText().toString()) == 0) || Utils.ParseDouble(ed_tip_amount.getText().toString()) > booking.getTotal_tip_amount();
    }

    /**
     * Paid amount comes from the booking loaded at start-up and is not refreshed while the screen
     * is open.
     */
    private float getPaidAmount() {
        return booking.getPaid_amount();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home item finishes directly, without the isSaving check that onBackPressed applies.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    public void sendData() {

        // The request runs on a new worker thread. Form values are read from the views when the
        // worker reaches each line, not when the button is pressed.
        new Thread(new Runnable() {
            public void run() {
                isSaving = true;
                try {

                    // The button is disabled through the UI thread so a second tap cannot start
                    // another request while this one runs.
                    changeSubmitButtonState(false);

                    FormBody.Builder formBuilder = new FormBody.Builder();

                    // Withholding, bank charges and acknowledgment are always sent as zero; the
                    // date uses sdfDateToSend, not the display format.
                    formBuilder.add("received_date", Utils.sdfDateToSend.format(refunDate.getTime()));
                    formBuilder.add("bank_charges", "0");
                    formBuilder.add("amount", tvAmount.getText().toString());
                    formBuilder.add("reference", "" + Utils.fixRequestObjects(acetRefundRef.getText().toString()));
                    formBuilder.add("payment_type_id", "" + selectedPaymentTypeId);
                    formBuilder.add("description", "" + acetComment.getText().toString());
                    formBuilder.add("amount_withheld", "0");
                    formBuilder.add("withholding_tax", "0");
                    formBuilder.add("is_acknowledgment", "0");
                    formBuilder.add("booking_id", "" + bookingID);

                    // Bank code and account number are sent only for the Bank Transfer type,
                    // matching when llEftData is shown.
                    if (selectedPaymentTypeName.equalsIgnoreCase("Bank Transfer")) {
                        formBuilder.add("bank_code", "" + Utils.fixRequestObjects(acetBankCode.getText().toString()));
                        formBuilder.add("account_number", "" + Utils.fixRequestObjects(acetAccountNo.getText().toString()));
                    }
                    // refund_tip_amount is omitted when the tip field is empty or parses to zero.
                    if (ed_tip_amount.getText() != null && Utils.ParseDouble(ed_tip_amount.getText().toString()) != 0) {
                        formBuilder.add("refund_tip_amount", "" + ed_tip_amount.getText().toString());
                    }

                    // Blocking network call on this worker. A null response or null type matches
                    // no case, so only the final re-enable at the end runs.
                    final EditPaymentResponse addPaymentResponse = RequestWrapper.postAddEditRefund(formBuilder);
                    if (addPaymentResponse != null && addPaymentResponse.getType() != null) {
                        switch (addPaymentResponse.getType()) {
                            // Returned bookings replace local copies before finishing, so the
                            // refreshed paid amount and refunds are stored for later screens.
                            case success:
                                isSaving = false;
                                //Save Data
                                ArrayList<Booking> bookings = addPaymentResponse.getResultAllBookingObject().getBookings();
                                if (bookings != null && bookings.size() > 0) {
                                    Booking.saveBookings(bookings);
                                }
                                MsgWrapper.dismissRingProgress(pb_save, tvRefund);

                                Utils.hideMyKeyboard(myToolbar);

                                // RESULT_OK with the server message is set only when a message
                                // exists; otherwise the screen finishes without setting a result.
                                if (addPaymentResponse.getMsg() != null && !addPaymentResponse.getMsg().isEmpty()) {
                                    Intent intent = new Intent();
                                    intent.putExtra("message", addPaymentResponse.getMsg());
                                    setResult(RESULT_OK, intent);
                                }
                                finish();
                                break;
                            // On fully_Paid the screen stays open with an error dialog, and the
                            // button is re-enabled after the switch.
                            case fully_Paid:
                                isSaving = false;
                                MsgWrapper.dismissRingProgress(pb_save, tvRefund);
                                MsgWrapper.MsgshowErrorDialog(getString(R.string.fully_paid), "" + addPaymentResponse.getMsg());
                                break;
                            case error:
                                isSaving = false;
                                MsgWrapper.dismissRingProgress(pb_save, tvRefund);
                                // The error dialog is posted to MainApplication.sLastActivity's UI
                                // thread and is skipped when that reference is null.
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            MsgWrapper.MsgshowErrorDialog("" + addPaymentResponse.getType(), "" + addPaymentResponse.getMsg());
                                        }
                                    });
                                }
                                break;
                        }
                    }

                } catch (Exception e) {
                    // Any exception clears isSaving and shows the generic server-error message;
                    // the exception is recorded to Crashlytics.
                    changeSubmitButtonState(true);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MsgWrapper.dismissRingProgress(pb_save, tvRefund);
                    e.printStackTrace();
                    showMsg();
                    isSaving = false;
                }
                if (isSaving) {
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvRefund);
                }
                // Runs after every outcome, including success, so the button is enabled again
                // whenever the screen stays open.
                changeSubmitButtonState(true);
            }
        }).start();

    }

    /**
     * Local payment types are preferred, and the server is contacted only when none are stored.
     */
    public void getPaymentTypes() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    List<PaymentType> allPaymentTypeByName = PaymentType.getAllPaymentTypeByName();
                    // Offline with no stored types, the user is told and the spinner is never
                    // filled, so selectedPaymentTypeName stays empty.
                    if (!MainApplication.isConnected && (allPaymentTypeByName == null || allPaymentTypeByName.isEmpty())) {
                        MsgWrapper.MsgInternetIsOfflinePaymentType();
                    } else {
                        if (allPaymentTypeByName == null || allPaymentTypeByName.isEmpty()) {
                            // The loader is shown before the server fetch, and that visibility
                            // blocks submission until dismissProgress runs in setPaymentType.
                            showProgress();

                            //Get From Server
                            HelloActivity.savePaymentsTypes();
                            // After savePaymentsTypes the local store is read again, so the
                            // spinner always shows what was stored, not the raw response.
                            allPaymentTypeByName = PaymentType.getAllPaymentTypeByName();
                        }
                        setPaymentType(allPaymentTypeByName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Binds types to the spinner on the UI thread of MainApplication.sLastActivity; when that is
     * null nothing is bound and the loader is not dismissed.
     */
    public void setPaymentType(final List<PaymentType> allPaymentsTypeName) {


        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        // A null list becomes an empty array.
                        values = allPaymentsTypeName != null
                                ? allPaymentsTypeName.toArray(new PaymentType[allPaymentsTypeName.size()]) : new PaymentType[0];
                        // With no payment types the progress bar stays shown, so refunding is refused.
                        if (values.length == 0) return;
                        dismissProgress();
                        ArrayList<String> list = new ArrayList<String>();
                        for (PaymentType fruit : values) {
                            list.add(fruit.getName());
                        }
                        // The first type is preselected.
                        selectedPaymentTypeId = (values[0].getId());
                        selectedPaymentTypeName = values[0].getName();

                        lspPaymentType.setItemsArray(list);

                        lspPaymentType.setOnItemChosenListener(new LabelledSpinner.OnItemChosenListener() {
                            @Override
                            public void onItemChosen(View labelledSpinner, AdapterView<?> adapterView, View itemView, int position, long id) {
                                selectedPaymentTypeId = (values[position].getId());
                                selectedPaymentTypeName = values[position].getName();
                                // Choosing Bank Transfer reveals the bank code and account fields;
                                // either way validation reruns with ignoreRefDate true.
                                if (selectedPaymentTypeName.equalsIgnoreCase("Bank Transfer")) {
                                    llEftData.setVisibility(View.VISIBLE);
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
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Shows the generic "something went wrong from the server" message used when sendData hits an
     * exception.
     */
    public void showMsg() {
        MsgWrapper.MsgWrongFromServer();
    }

    /**
     * Callable from any thread, because the change is posted to this activity's UI thread.
     */
    private void changeSubmitButtonState(final boolean isEnable) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvRefund.setEnabled(isEnable);

                }
            });
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Sums the amounts of locally stored refunds not yet approved for this booking, and returns 0
     * when the booking is null or there are none. Example: refunds of 30 and 10 give 40.
     */
    private double getUnApprovedRefund() {
        double totalPaid = 0.0f;
        if (booking != null) {
            List<Refunds> refundsList = Refunds.getUnapprovedRefundsByBookingID(booking.getId());
            if (refundsList != null && !refundsList.isEmpty()) {
                for (Refunds refunds : refundsList) {
                    totalPaid += refunds.getAmount();
                }
            }
        }
        return totalPaid;
    }

    /**
     * The keyboard is always hidden first; while a save is in flight a please-wait snackbar
     * replaces finishing.
     */
    @Override
    public void onBackPressed() {
        Utils.hideMyKeyboard(tvRefund);
        if (isSaving) {
            Snackbar.make(tvRefund, getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }


    /**
     * Swaps the spinner for the loader. Like dismissProgress, it posts through sLastActivity, so
     * it does nothing when that reference is null.
     */
    private void showProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_payment_type.setVisibility(View.VISIBLE);
                        lspPaymentType.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Restores the spinner and hides the loader; setPaymentType calls it even when no server fetch
     * happened, which is harmless.
     */
    private void dismissProgress() {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pb_payment_type.setVisibility(View.GONE);
                        lspPaymentType.setVisibility(View.VISIBLE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }
}
