/*
 * Lets the user edit an existing payment on an invoice and send the change to the server. The
 * invoice, its booking and the payment are loaded from the local tables using ids passed in the
 * intent, and the form is filled from the payment. Payment types load on a background thread and
 * fill a spinner once the list is ready. Text watchers and the spinner keep the Save button's
 * enabled state current, and the amount is checked against the booking's balance due. Saving posts
 * a form on a worker thread, stores any bookings the server returns, and passes the edited payment
 * back to the caller.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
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
import au.jallemex.app.db.table.Payments;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.FormBody;

public class EditPaymentActivity extends BaseActivity {
    Toolbar myToolbar;
    EditText tvAmount;
    TextView tvCurrency;
    TextView tvHelper;
    AppCompatEditText acetDate;
    TextView tvAmountError;
    //Spinner
    Spinner lspPaymentType;

    AppCompatEditText acetReference;
    AppCompatEditText acetComment;
    ViewGroup llEftData;
    TextView taBack;
    ScrollView paymentMainScrollView;
    ProgressBar pb_payment_type;
    Calendar paymentDate;
    int invoiceID;
    int paymentID;
    Invoice invoice;
    Booking booking;
    private TextView tvSave;
    /**
     * Payment types shown in the spinner, in adapter order; the spinner listener maps a position
     * back to an entry here.
     */
    private PaymentType[] values;
    /**
     * True from the moment a save starts until its worker thread ends; while set, back navigation
     * is refused.
     */
    boolean isSaving = false;
    ProgressBar pb_save;
    private Payments payment;
    /**
     * Starts as the payment's own type id and changes whenever the spinner reports a selection;
     * this is the value posted as payment_type_id.
     */
    private int selectedPaymentTypeId;
    private String selectedPaymentTypeName = "";
    /**
     * Booking quote minus paid amount, set in afterViews; an amount above it is refused both by
     * the watcher and by the Save handler.
     */
    double balanceDue = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_payment);
        myToolbar = findViewById(R.id.my_toolbar);
        tvAmount = findViewById(R.id.activity_edit_payment_tvAmount);
        tvCurrency = findViewById(R.id.activity_edit_payment_tvCurrency);
        tvHelper = findViewById(R.id.activity_edit_payment_tvHelper);
        tvAmountError = findViewById(R.id.activity_edit_payment_tvAmountError);
        acetDate = findViewById(R.id.activity_edit_payment_acetDate);
        lspPaymentType = findViewById(R.id.activity_edit_payment_lspPaymentType);
        acetReference = findViewById(R.id.activity_edit_payment_acetReference);
        acetComment = findViewById(R.id.activity_edit_payment_acetComment);
        llEftData = findViewById(R.id.activity_edit_payment_llEftData);
        paymentMainScrollView = findViewById(R.id.paymentMainScrollView);
        pb_save = findViewById(R.id.pb_save);
        pb_payment_type = findViewById(R.id.pb_payment_type);

        afterInject();
        afterViews();
    }

    /**
     * Reads invoiceID and paymentID from the intent, defaulting to -1, and loads the matching
     * rows. An exception here is only printed, so afterViews runs anyway and relies on invoice,
     * booking and payment being set.
     */
    public void afterInject() {
        try {
            invoiceID = getIntent().getIntExtra("invoiceID", -1);
            paymentID = getIntent().getIntExtra("paymentID", -1);
            invoice = Invoice.getInvoiceByID(invoiceID);
            booking = invoice.getBooking();
            payment = Payments.getPaymentByID(paymentID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the form from the loaded payment, starts loading payment types, and wires the
     * listeners. Watchers are added only after the fields have been filled, so the initial setText
     * calls never run checkValidation and Save stays disabled until the user edits a field or the
     * spinner reports a selection.
     */
    public void afterViews() {
        tvSave = findViewById(R.id.actionbar_add_refund_tvRefund);
        tvSave.setText(getString(R.string.save));
        tvCurrency.setText(Utils.setCurrency());
        // This reference is overwritten a few lines below by the payment's own reference.
        acetReference.setText(invoice.getInvoice_number());
        getPaymentTypes();
        // For example, a quote of 200 with 150 already paid gives a balance due of 50.
        balanceDue = booking.getQoute() - (booking.getPaid_amount());
        // The amount field shows the payment's amount without its tip, formatted with Utils.precision5.
        String amountText = "" + Utils.precision5.format(payment.getAmount());
        tvAmount.setText(amountText);
        tvAmount.setSelection(tvAmount.getText().length());
        // Restricts typing through DecimalDigitsInputFilter with an argument of 2.
        tvAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        paymentDate = Calendar.getInstance();
        // The calendar starts at the stored received date, so the picker opens on it and later
        // edits keep its time of day.
        paymentDate.setTime(payment.getReceived_date());
        String dateText = Utils.sdfDateProfile.format(paymentDate.getTime());
        acetDate.setText(dateText);
        acetReference.setText(Utils.decodeRequestObjects(payment.getReference()));
        // The stored description is decoded for display; SendPayments encodes the text again with
        // fixRequestObjects before posting.
        acetComment.setText(Utils.decodeRequestObjects(payment.getDescription()));

        acetReference.addTextChangedListener(validationWatcher);
        acetComment.addTextChangedListener(validationWatcher);
        tvAmount.addTextChangedListener(amountWatcher);
        acetDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerDialog.OnDateSetListener date = new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int i1, int i2) {
                        // DatePickerDialog reports the month zero-based, the same way
                        // Calendar.MONTH stores it, so the value is set unchanged. Only year,
                        // month and day are replaced.
                        paymentDate.set(Calendar.YEAR, i);
                        paymentDate.set(Calendar.MONTH, i1);
                        paymentDate.set(Calendar.DAY_OF_MONTH, i2);
                        acetDate.setText(Utils.sdfDateProfile.format(paymentDate.getTime()));
                    }
                };
                new DatePickerDialog(EditPaymentActivity.this, date, paymentDate
                        .get(Calendar.YEAR), paymentDate.get(Calendar.MONTH),
                        paymentDate.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        try {
            setSupportActionBar(myToolbar);
            taBack = findViewById(R.id.ta_back);
            taBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
            // Save starts disabled; only checkValidation enables it.
            tvSave.setEnabled(false);
            tvSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checks run in order: connection, payment types loaded, amount non-empty,
                    // amount numeric, amount not above balance due. Only when all pass is
                    // SavePayment called.
                    if (MainApplication.isConnected) {
                        // A visible type progress bar means the payment types are still loading,
                        // so no type is ready to save.
                        if (pb_payment_type.getVisibility() != View.VISIBLE) {
                            if (!tvAmount.getText().toString().equals("")) {
                                if (isDouble(tvAmount.getText().toString())) {
                                    // For example, with a balance due of 50, entering 60 shows the
                                    // amount_due alert and nothing is sent, while 50 or less goes
                                    // on to SavePayment.
                                    if (Double.valueOf(Double.parseDouble(tvAmount.getText()
                                            .toString())) > balanceDue) {
                                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Alert),
                                                MainApplication.sLastActivity.getString(R.string.amount_due));
                                    } else {
                                        SavePayment();
                                    }
                                } else {
                                    if (Integer.parseInt(tvAmount.getText()
                                            .toString()) > balanceDue) {
                                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Alert),
                                                MainApplication.sLastActivity.getString(R.string.amount_due));
                                    } else {
                                        SavePayment();
                                    }
                                }
                            } else {
                                MsgWrapper.MsgshowErrorDialog(getString(R.string.Alert),
                                        getString(R.string.enter_amount));
                            }
                        } else {
                            Snackbar.make(taBack, getString(R.string.please_select_payment_type), Snackbar.LENGTH_SHORT).show();
                        }


                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });

            TextView title = findViewById(R.id.txtTitle);
            title.setText(getString(R.string.edit_payment));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns true when Double.parseDouble accepts the whole string, such as "12" or "12.5", and
     * false on NumberFormatException; a successful parse is also logged.
     */
    public boolean isDouble(String str) {
        try {
            Log.i("x", "" + Double.parseDouble(str));
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home item closes the screen; every item is still passed on to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void showMsg() {
        MsgWrapper.MsgWrongFromServer();
    }

    /**
     * Fills the spinner from the loaded types and preselects the payment's current type. The work
     * is posted to the UI thread of MainApplication.sLastActivity, because getPaymentTypes calls
     * this from a worker thread; when that activity is null, nothing happens and the spinner stays
     * empty.
     */
    public void setPaymentTypes(final List<PaymentType> allPaymentsTypeName) {
        if (MainApplication.sLastActivity != null)
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Hides the type progress bar, which also lets the Save handler get past
                        // its loading check.
                        dismissProgress();
                        // A null list becomes an empty array, which leaves the spinner with no
                        // entries.
                        values = allPaymentsTypeName != null ? allPaymentsTypeName.toArray(new PaymentType[allPaymentsTypeName.size()]) : new PaymentType[0];
                        selectedPaymentTypeId = payment.getPayment_type_id();
                        int selectedIndex = 0;
                        // The loop does not stop at the first match, so if two types share the
                        // payment's id, the later one is selected. If none matches, index 0 is
                        // shown while the selected id stays the payment's own id.
                        for (int i = 0; i < values.length; i++) {
                            if (values[i].getId() == payment.getPayment_type_id()) {
                                selectedPaymentTypeName = values[i].getName();
                                selectedIndex = i;
                            }
                        }

                        // The overridden methods only call the superclass, so this adapter behaves
                        // like a plain ArrayAdapter over values, showing each type in the tv_title
                        // view of its row layout.
                        ArrayAdapter<PaymentType> spinnerArrayAdapter = new ArrayAdapter<PaymentType>(
                                MainApplication.sLastActivity, R.layout.row_service_spinner, R.id.tv_title, values) {

                            public View getView(int position, View convertView,
                                                ViewGroup parent) {

                                return super.getView(position, convertView, parent);
                            }

                            public int getCount() {

                                return super.getCount();
                            }

                            public View getDropDownView(final int position,
                                                        View convertView, ViewGroup parent) {

                                return super.getDropDownView(position, convertView,
                                        parent);
                            }

                        };
                        spinnerArrayAdapter
                                .setDropDownViewResource(R.layout.row_service_spinner_dropdown);
                        lspPaymentType.setAdapter(spinnerArrayAdapter);
                        lspPaymentType.setSelection(selectedIndex);
                        lspPaymentType
                                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent,
                                                               View view, int position, long id) {
                                        // Keeps the id and name in step with the spinner, then
                                        // re-checks the form, since the name decides which branch
                                        // of checkValidation applies.
                                        selectedPaymentTypeId = values[position].getId();
                                        selectedPaymentTypeName = values[position].getName();
                                        checkValidation();
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
    }

    /**
     * Loads payment types from the local table on a new thread. When the table is empty and the
     * device is online, it shows the type progress bar, calls HelloActivity.savePaymentsTypes, and
     * reads the table again. When the table is empty and the device is offline, it shows an
     * offline message and the spinner is never filled. Any exception is only printed.
     */
    public void getPaymentTypes() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    List<PaymentType> allPaymentTypeByName = PaymentType.getAllPaymentTypeByName();
                    if (MainApplication.isConnected || (allPaymentTypeByName != null && !allPaymentTypeByName.isEmpty())) {
                        if (allPaymentTypeByName == null || allPaymentTypeByName.isEmpty()) {
                            showProgress();
                            HelloActivity.savePaymentsTypes();
                            allPaymentTypeByName = PaymentType.getAllPaymentTypeByName();
                        }
                        setPaymentTypes(allPaymentTypeByName);
                    } else MsgWrapper.MsgInternetIsOfflinePaymentType();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Keeps the amount error label in step with the typed amount and then re-checks the form.
     */
    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // A leading dot is replaced by "0." with the cursor at the end. That setText runs this
            // watcher again with "0.", which takes the else branch, so it does not loop; typing
            // ".5" one key at a time ends as "0.5".
            if (tvAmount.getText().toString().startsWith(".")) {
                tvAmount.setText("0.");
                tvAmount.setSelection(tvAmount.getText().length());
                if (Double.parseDouble(tvAmount.getText().toString()) > balanceDue) {
                    tvAmountError.setVisibility(View.VISIBLE);
                } else {
                    tvAmountError.setVisibility(View.GONE);
                }

            } else {
                // An empty field leaves the error label as it was; a number above balanceDue shows
                // the label, otherwise it is hidden.
                if (s.length() > 0 && isDouble(tvAmount.getText().toString())) {
                    if (Double.parseDouble(tvAmount.getText().toString()) > balanceDue) {
                        tvAmountError.setVisibility(View.VISIBLE);
                    } else {
                        tvAmountError.setVisibility(View.GONE);
                    }
                } else if (s.length() > 0) {
                    if (Integer.parseInt(tvAmount.getText().toString()) > balanceDue) {
                        tvAmountError.setVisibility(View.VISIBLE);
                    } else {
                        tvAmountError.setVisibility(View.GONE);
                    }
                }
            }
            checkValidation();
        }
    };
    /**
     * Shared by the reference and comment fields, so that any edit to either re-checks whether
     * Save can be enabled.
     */
    private TextWatcher validationWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkValidation();
        }
    };

    /**
     * Enables Save only when amount, reference and comment are all non-empty, a date is set, and
     * the amount error label is hidden. The "Bank Transfer" branch and the other branch apply the
     * same test.
     */
    private void checkValidation() {
        if (selectedPaymentTypeName.equalsIgnoreCase("Bank Transfer")) {
            if (tvAmount.getText().toString().length() == 0 ||
                    acetReference.getText().toString().length() == 0 ||
                    acetComment.getText().toString().length() == 0 ||
                    paymentDate == null || tvAmountError.getVisibility() == View.VISIBLE) {
                tvSave.setEnabled(false);
            } else {
                tvSave.setEnabled(true);
            }
        } else {
            if (tvAmount.getText().toString().length() == 0 ||
                    acetReference.getText().toString().length() == 0 ||
                    acetComment.getText().toString().length() == 0 ||
                    paymentDate == null || tvAmountError.getVisibility() == View.VISIBLE) {
                tvSave.setEnabled(false);
            } else {
                tvSave.setEnabled(true);
            }
        }
    }

    /**
     * Copies the form into the payment object so it can be returned to the caller after a
     * successful save, then starts the upload. The amount is parsed as a float, so text that will
     * not parse throws, and the exception is recorded instead of sending anything.
     */
    public void SavePayment() {
        try {
            payment.setId(payment.getId());
            payment.setReceived_date(paymentDate.getTime());
            payment.setPayment_type(selectedPaymentTypeName);
            payment.setPayment_type_id(selectedPaymentTypeId);
            payment.setReference(acetReference.getText().toString());
            payment.setDescription(acetComment.getText().toString());
            payment.setAmount(Float.parseFloat(tvAmount.getText().toString()));
            SendPayments();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Marks the save as running, swaps Save for the ring progress and disables it, then posts the
     * form on a new thread. isSaving is set before the thread starts, so back navigation is
     * refused from that moment on.
     */
    public void SendPayments() {
        isSaving = true;
        MsgWrapper.showRingProgress(pb_save, tvSave);
        changeSubmitButtonState(false);
        Thread threadSendTemplate = new Thread(new Runnable() {
            public void run() {
                try {
                    FormBody.Builder builder = new FormBody.Builder();
                    // Date, amount, description, reference and type come from the form; bank
                    // charges, withheld amount, withholding tax and the acknowledgment flag are
                    // copied from the stored payment unchanged.
                    builder.add("id", "" + payment.getId());
                    builder.add("received_date", "" + Utils.sdfDateToSend.format(paymentDate.getTime()));
                    builder.add("bank_charges", "" + payment.getBank_charges());
                    // Sends the amount exactly as typed, not the float stored in SavePayment.
                    builder.add("amount", tvAmount.getText().toString());
                    builder.add("description", "" + Utils.fixRequestObjects(acetComment.getText().toString()));
                    builder.add("reference", "" + Utils.fixRequestObjects(acetReference.getText().toString()));
                    builder.add("payment_type_id", "" + selectedPaymentTypeId);
                    builder.add("amount_withheld", "" + payment.getAmount_withheld());
                    builder.add("withholding_tax", "" + payment.getWithholding_tax());
                    // The acknowledgment flag is sent as an int converted by Utils.boolToInt.
                    builder.add("is_acknowledgment", "" + Utils.boolToInt(payment.getIs_acknowledgment()));

                    EditPaymentResponse editPayments = RequestWrapper.getEditPayments(builder);
                    // A null response, a null or false authorization flag, or a null type skips
                    // all handling, leaving only the reset at the end of the thread.
                    if (editPayments != null && editPayments.getAuthrezed() != null) {
                        if (editPayments.getAuthrezed()) {
                            if (editPayments.getType() != null) {
                                switch (editPayments.getType()) {
                                    case success:
                                        isSaving = false;
                                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                        // Bookings the server returns are written to the local
                                        // table before the result goes back, so the caller reads
                                        // current data.
                                        ArrayList<Booking> bookings = editPayments.getResultAllBookingObject().getBookings();
                                        if (bookings != null && bookings.size() > 0) {
                                            Booking.saveBookings(bookings);
                                        }
                                        MsgWrapper.MsgshowSuccessDialog(getString(R.string.Saved));
                                        Intent returnIntent = new Intent();
                                        // The caller receives the edited payment under "payment"
                                        // with RESULT_OK.
                                        returnIntent.putExtra("payment", payment);
                                        setResult(RESULT_OK, returnIntent);
                                        finish();
                                        break;
                                    case error:
                                        isSaving = false;
                                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                        EditPaymentResponse.ResultAllBookingObject resultAllBookingObject = editPayments.getResultAllBookingObject();
                                        if (resultAllBookingObject != null) {
                                            // On an error reply that carries bookings, the
                                            // booking's services are cleared by flag and the
                                            // server's bookings are saved, so local data matches
                                            // the server, before its message is shown.
                                            BookingService.deleteServicesByFlagAndBookingID(booking.getId());
                                            Booking.saveBookings(resultAllBookingObject.getBookings());
                                        }
                                        MsgWrapper.MsgshowErrorDialog("", editPayments.getMsg());
                                        break;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    // Any exception, for example from the request or from parsing the reply, shows
                    // the generic server-error message after the progress ring is dismissed.
                    showMsg();
                    changeSubmitButtonState(true);
                }
                // Runs after every outcome: Save is re-enabled, isSaving is cleared, and the ring
                // is dismissed.
                changeSubmitButtonState(true);
                isSaving = false;
                MsgWrapper.dismissRingProgress(pb_save, tvSave);
            }

        });
        threadSendTemplate.start();
    }

    /**
     * Sets Save's enabled state on the UI thread of MainApplication.sLastActivity, so worker
     * threads can call it; when that activity is null, the call does nothing.
     */
    private void changeSubmitButtonState(final boolean isEnable) {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (tvSave != null) {
                            tvSave.setEnabled(isEnable);
                        }
                    }
                });
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        Utils.hideMyKeyboard(tvSave);
        // While a save is in progress, the user is shown a wait message and the screen stays open.
        if (isSaving)
            Snackbar.make(tvSave, getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        else
            finish();
    }

    /**
     * Shows the type progress bar in place of the spinner. Its visibility is what the Save handler
     * reads to decide whether payment types are still loading.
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
     * Reverses showProgress, hiding the bar and showing the spinner again; setPaymentTypes calls
     * it before filling the spinner.
     */
    private void dismissProgress() {
        if (MainApplication.sLastActivity != null)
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
