/*
 * Records a payment against one booking and returns the amount and payment type name to the
 * calling screen. onCreate binds the views, afterInject loads the booking and its invoice from the
 * intent IDs, and afterViews prefills the amount with the outstanding balance, starts loading
 * payment types on a worker thread and wires the listeners. The text watchers and the spinner call
 * checkValidation, which turns the save button on or off. Saving posts a form on a worker thread
 * and sets isSave for the whole request, so back navigation waits until the request ends.
 */
package au.jallemex.app.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import au.jallemex.app.R;
import au.jallemex.app.Utils.DecimalDigitsInputFilter;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.AddPaymentResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.CompanyTipValues;
import au.jallemex.app.db.table.Invoice;
import au.jallemex.app.db.table.PaymentType;
import au.jallemex.app.dialog.AddTipsDialog;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.FormBody;

public class AddPaymentActivity  extends BaseActivity {

    Toolbar myToolbar;
    TextView tvSaveToolBar;

    int bookingID;
    int invoiceID;

    EditText tvAmount;
    TextView tvCurrency;
    TextView tvHelper;
    TextView tvAmountError;
    AppCompatEditText acetDate;
    Calendar paymentDate;
    Spinner lspPaymentType;
    /**
     * Backing array for the spinner adapter; a spinner position indexes straight into it, so it
     * must be replaced together with the adapter.
     */
    private PaymentType[] values;
    private int selectedPaymentTypeId;
    /**
     * Starts as an empty string rather than null so checkValidation can call equalsIgnoreCase
     * before any payment type has been loaded.
     */
    private String selectedPaymentTypeName = "";
    AppCompatEditText acetReference;
    AppCompatEditText acetComment;

    ViewGroup llEftData;

    /**
     * Outstanding amount after the rounding in setAmount; an amount above it shows the error text,
     * and that blocks saving.
     */
    double balanceDue = 0;
    ScrollView paymentMainScrollView;
    TextView tv_save;
    RelativeLayout rl_save;
    Booking booking;
    Invoice invoice;
    ProgressBar pb_save;

    ProgressBar pb_payment_type;
    TextView taBack;
    /**
     * True from the save tap until the request thread finishes; while it is set, onBackPressed
     * shows a wait message instead of closing.
     */
    boolean isSave = false;
    TextView tv_add_tip;
    TextView tv_tip_message;
    ViewGroup ll_add_tip;
    /**
     * Tip picked in the tips dialog, or null when there is no tip; sendData adds the tip fields
     * only when it is set.
     */
    CompanyTipValues mCompany_tip_value;
    // Tax Rate for Tips
    double mTip_tax_rate_value = 0;

    /**
     * Checks a typed amount against balanceDue and then revalidates the form.
     */
    private TextWatcher amountWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        @Override
        public void afterTextChanged(Editable editable) {
            // A leading dot is replaced by "0." and the cursor is moved to the end. That setText
            // runs this watcher again with "0.", which takes the second branch and parses as 0.0.
            if (tvAmount.getText().toString().startsWith(".")) {
                tvAmount.setText("0.");
                tvAmount.setSelection(tvAmount.getText().length());
                if (Double.parseDouble(tvAmount.getText().toString()) > balanceDue)
                    tvAmountError.setVisibility(View.VISIBLE);
                else
                    tvAmountError.setVisibility(View.GONE);

            } else if (editable.length() > 0) {
                if (Double.parseDouble(tvAmount.getText().toString()) > balanceDue)
                    tvAmountError.setVisibility(View.VISIBLE);
                else
                    tvAmountError.setVisibility(View.GONE);
            }
            checkValidation();
        }
    };

    /**
     * Shared by the reference and comment fields, which need only revalidation.
     */
    private TextWatcher validationWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        @Override
        public void afterTextChanged(Editable editable) {
            checkValidation();
        }
    };
    /**
     * Last amount parsed by getPaymentAmount; the tip dialog and the result intent read it.
     */
    double paymentAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_payment);
        myToolbar=(Toolbar)findViewById(R.id.my_toolbar);
        tvSaveToolBar = (TextView) findViewById(R.id.actionbar_add_refund_tvRefund);
        tvAmount = (EditText) findViewById(R.id.activity_add_payment_tvAmount);
        tvCurrency = (TextView) findViewById(R.id.activity_add_payment_tvCurrency);
        tvHelper = (TextView) findViewById(R.id.activity_add_payment_tvHelper);
        tvAmountError = (TextView) findViewById(R.id.activity_add_payment_tvAmountError);
        acetDate = (AppCompatEditText) findViewById(R.id.activity_add_payment_acetDate);
        lspPaymentType = (Spinner) findViewById(R.id.activity_add_payment_lspPaymentType);
        acetReference = (AppCompatEditText) findViewById(R.id.activity_add_payment_acetReference);
        acetComment = (AppCompatEditText) findViewById(R.id.activity_add_payment_acetComment);
        llEftData = (ViewGroup) findViewById(R.id.activity_add_payment_llEftData);
        paymentMainScrollView = (ScrollView) findViewById(R.id.paymentMainScrollView);
        tv_save = (TextView) findViewById(R.id.tv_save_activity_add_payment);
        rl_save = (RelativeLayout) findViewById(R.id.rl_save_activity_add_payment);
        pb_save = (ProgressBar) findViewById(R.id.pb_save_add_payment);
        pb_payment_type = (ProgressBar) findViewById(R.id.pb_payment_type);
        tv_add_tip = (TextView) findViewById(R.id.tv_add_tip);
        tv_tip_message = (TextView) findViewById(R.id.tv_tip_message);
        ll_add_tip = (ViewGroup) findViewById(R.id.ll_add_tip);
        // Order matters: afterInject must load the booking before afterViews reads invoice and
        // computes the balance from it.
        afterInject();
        afterViews();
    }

    /**
     * Missing extras default to -1. If the lookup or getInvoices throws, booking and invoice stay
     * null, and setAmount's own catch then leaves the amount field unfilled.
     */
    public void afterInject() {
        if (getIntent() != null)
        {
            try {
                bookingID = getIntent().getIntExtra("bookingID",-1);
                invoiceID = getIntent().getIntExtra("invoiceID",-1);
                booking = Booking.getByID(bookingID);
                invoice = booking.getInvoices();
            } catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Wires the screen. Because amountWatcher is added before setAmount runs, the prefilled
     * balance already passes through the watcher and checkValidation.
     */
    public void afterViews() {
        tvSaveToolBar.setText(R.string.save);
        tvSaveToolBar.setVisibility(View.GONE);
        tvCurrency.setText(Utils.setCurrency());
        if (invoice != null && invoice.getInvoice_number() != null)
            acetReference.setText(invoice.getInvoice_number());
        // Runs on its own thread, so the spinner fills in later and not within this method.
        getPaymentTypes();
        acetReference.addTextChangedListener(validationWatcher);
        acetComment.addTextChangedListener(validationWatcher);
        tvAmount.addTextChangedListener(amountWatcher);
        // The payment date defaults to now; the picker below changes only year, month and day.
        paymentDate = Calendar.getInstance();
        acetDate.setText(Utils.sdfDateProfile.format(paymentDate.getTime()));
        acetDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                DatePickerDialog.OnDateSetListener oDateSelected = new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker datePicker, int i, int j, int k) {
                        paymentDate.set(Calendar.YEAR, i);
                        paymentDate.set(Calendar.MONTH, j);
                        paymentDate.set(Calendar.DAY_OF_MONTH, k);
                        acetDate.setText(Utils.sdfDateProfile.format(paymentDate.getTime()));
                    }
                };
                // The dialog opens on the date that is currently stored, not on today.
                new DatePickerDialog(AddPaymentActivity.this, oDateSelected, paymentDate.get(Calendar.YEAR),
                        paymentDate.get(Calendar.MONTH), paymentDate.get(Calendar.DAY_OF_MONTH)).show();

            }
        });
        try {
            setSupportActionBar(myToolbar);
            taBack=(TextView)findViewById(R.id.ta_back);
            taBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            tv_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving needs a connection, and a finished payment type load, which the
                    // hidden payment type progress bar signals. If setPaymentType got no types,
                    // the bar stays visible and this branch shows the snackbar.
                    if (MainApplication.isConnected) {
                        if(pb_payment_type.getVisibility() != View.VISIBLE) {
                            MsgWrapper.showRingProgress(pb_save, tv_save);
                            isSave = true;
                            sendData();
                        } else {
                            Snackbar.make(taBack, getString(R.string.please_select_payment_type), Snackbar.LENGTH_SHORT).show();
                        }
                    } else {
                        MsgWrapper.dismissRingProgress(pb_save, tv_save);
                        MsgWrapper.MsgNoInternetConnection();
                    }
                }
            });
                TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
                txtTitle.setText(R.string.other_payment_methods);

            // Fills the amount before the tip section, so the tip dialog opens with the balance as
            // the default amount.
            setAmount();
            if (MainApplication.getLoginUser() != null &&
                    MainApplication.getLoginUser().isAllow_customers_tip()){
                ll_add_tip.setVisibility(View.VISIBLE);
                // A null or empty tip message leaves the text from the layout in place.
                if(MainApplication.getLoginUser().getTip_message()!=null
                        && !MainApplication.getLoginUser().getTip_message().equalsIgnoreCase(""))
                    tv_tip_message.setText(MainApplication.getLoginUser().getTip_message());
                tv_add_tip.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            // Reads the amount as it is in the field now, so the tip dialog and
                            // the total shown below start from the edited value.
                            paymentAmount = getPaymentAmount();
                            AddTipsDialog.getInstance(AddPaymentActivity.this, "contractor", paymentAmount, new AddTipsDialog.onSaveTip() {
                                @Override
                                public void onSuccess(CompanyTipValues company_tip_value, double tip_tax_rate) {
                                    // A non-null tip stores the tip and its tax rate and shows two
                                    // lines: the tip, and the total including the tip. For
                                    // example, an amount of 100 with a tip of 5 shows 105 on the
                                    // bold line.
                                    if(company_tip_value != null) {
                                        mCompany_tip_value = company_tip_value;
                                        mTip_tax_rate_value = tip_tax_rate;
                                        tv_tip_message.setVisibility(View.GONE);
                                        String currency = Utils.fromHtml(MainApplication.getLoginUser().getCurrency_symbol()).toString();
                                        String tip_amount = "+ " + currency + Utils.precision.format(mCompany_tip_value.getTip_amount()) + " " + getString(R.string.tip) + " "+ getString(R.string.tap_to_edit) + "<br><b>"
                                                +currency + Utils.precision.format(paymentAmount + mCompany_tip_value.getTip_amount()) + " " + getString(R.string.payment_including_tip) + "</b>";
                                        tv_add_tip.setText(Utils.fromHtml(tip_amount));
                                    } else {
                                        mCompany_tip_value = null;
                                        mTip_tax_rate_value = 0;
                                        if(MainApplication.getLoginUser().getTip_message()!=null
                                                && !MainApplication.getLoginUser().getTip_message().equalsIgnoreCase("")) {
                                            tv_tip_message.setVisibility(View.VISIBLE);
                                            tv_tip_message.setText(MainApplication.getLoginUser().getTip_message());
                                        }
                                        tv_add_tip.setText(getString(R.string.add_tip_optional));
                                    }
                                }
                            }).show(getSupportFragmentManager(), "AddTipsDialog");
                        }catch (Exception e){
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                });
            }else {
                ll_add_tip.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        // Hides the keyboard on touch down and up, and returns false so the scroll view still
        // handles the gesture.
        paymentMainScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_UP == event.getAction()) {
                    Utils.hideMyKeyboard(v);
                }
                return false;
            }
        });
    }

    /**
     * balanceDue is the quote minus the paid amount. It is formatted, parsed back and stored, so
     * it matches the text shown in the field and a prefilled amount never counts as above the
     * balance.
     */
    private void setAmount(){
        try{
            balanceDue = booking.getQoute() - booking.getPaid_amount();
            String paymentAmountPrecision = Utils.precision5.format(balanceDue);
            balanceDue = Double.parseDouble(paymentAmountPrecision);
            tvAmount.setText(paymentAmountPrecision);
            tvAmount.setSelection(tvAmount.getText().length());
            // The filter is installed after the prefill, so the prefilled text is not passed
            // through it; only later edits are.
            tvAmount.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // There is no break; after finish the call still falls through to the super
            // implementation.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Strips commas before tokenizeNumber parses the text, and also stores the result in the
     * paymentAmount field for later readers.
     */
    private double getPaymentAmount(){
        String paymentAmount = tvAmount.getText().toString().replace(",","");
        this.paymentAmount = Utils.tokenizeNumber(paymentAmount);
        return this.paymentAmount;
    }
    /**
     * Builds the payment form off the main thread and sends it. Bank charges, withheld amount,
     * withholding tax and acknowledgment are always sent as 0, and the date uses the send format
     * rather than the display format.
     */
    public void sendData() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    AddPaymentResponse.ResultObject resultObject;
                    paymentAmount = getPaymentAmount();
                    FormBody.Builder post = new FormBody.Builder();
                    post.add("received_date", Utils.sdfDateToSend.format(paymentDate.getTime()));
                    post.add("bank_charges", "" + 0);
                    post.add("amount", "" + paymentAmount);
                    post.add("description", "" + Utils.fixRequestObjects("" + acetComment.getText().toString()));
                    post.add("reference", "" + Utils.fixRequestObjects("" + acetReference.getText().toString()));
                    post.add("amount_withheld", "" + 0);
                    post.add("withholding_tax", "" + 0);
                    post.add("is_acknowledgment", "" + 0);
                    post.add("payment_type_id", "" + selectedPaymentTypeId);
                    post.add("booking_id", "" + bookingID);
                    // Add Tip Amount
                    if(mCompany_tip_value != null) {
                        if(mCompany_tip_value.getTip_type() != null && !mCompany_tip_value.getTip_type().equalsIgnoreCase(""))
                            post.add("company_tips_setting", "" + mCompany_tip_value.getTip_amount() + " " + mCompany_tip_value.getTip_type());
                        else
                            post.add("company_tips_setting", "" + 0);
                        post.add("tip_tax_rate", "" + mTip_tax_rate_value);
                        post.add("tip_amount", "" + mCompany_tip_value.getTip_amount());
                    }

                    // A null response only resets the progress, with no message; a thrown
                    // exception also shows the server error message.
                    AddPaymentResponse addPaymentResponse = RequestWrapper.postAddPayment(post);
                    if (addPaymentResponse != null) {
                        resultObject = addPaymentResponse.getResultObject();

                        switch (resultObject.getType()) {
                            case error:
                                isSave = false;
                                MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                MsgWrapper.MsgshowErrorDialog("" + resultObject.getType(), "" + resultObject.getMessage());
                                break;
                            // On success the returned bookings go to local storage before the
                            // screen closes, so the caller sees the new paid amount.
                            case success:
                                isSave = false;
                                ArrayList<Booking> bookings = resultObject.getResultAllBookingObject().getBookings();
                                if (bookings != null && bookings.size() > 0) {
                                    Booking.saveBookings(bookings);
                                }

                                MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                Utils.hideMyKeyboard(myToolbar);
                                Intent i = new Intent();
                                // if Add Tip is selected
                                if(mCompany_tip_value != null) {
                                    i.putExtra("amount", "" + (paymentAmount + mCompany_tip_value.getTip_amount()));
                                } else {
                                    i.putExtra("amount", "" + paymentAmount);
                                }
                                i.putExtra("paymentType",selectedPaymentTypeName);
                                setResult(RESULT_OK, i);
                                finish();
                                break;
                            // This case does not clear isSave itself; the assignment after the try
                            // block clears it.
                            case fully_Paid:
                                MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                MsgWrapper.MsgshowErrorDialog("" + getString(R.string.fully_paid), "" + resultObject.getMessage());
                                break;
                        }
                    } else {
                        isSave = false;
                        MsgWrapper.dismissRingProgress(pb_save, tv_save);
                    }
                } catch (Exception e) {
                    isSave = false;
                    FirebaseCrashlytics.getInstance().recordException(e);
                    MsgWrapper.dismissRingProgress(pb_save, tv_save);
                    e.printStackTrace();
                    showMsg();
                }

                // Runs after every path, success and failures alike, so back navigation is
                // released once the request thread ends.
                isSave = false;
            }
        });
        thread.start();
    }
    @Override
    protected void onResume() {
        super.onResume();

    }

    public void showMsg() {
        MsgWrapper.MsgWrongFromServer();
    }

    public void validationAmount() {
        MsgWrapper.MsgValidationAmount();
    }

    /**
     * Uses the locally stored types first. Offline with none stored, it shows the offline message
     * and fills nothing. Online with none stored, it shows the progress bar, saves types through
     * HelloActivity and reads the store again before filling the spinner.
     */
    public void getPaymentTypes() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<PaymentType> paymentTypes = PaymentType.getAllPaymentTypeByName();
                    if (!MainApplication.isConnected) {
                        if (paymentTypes == null || paymentTypes.isEmpty()) {
                            MsgWrapper.MsgInternetIsOfflinePaymentType();
                        } else {
                            setPaymentType(paymentTypes);
                        }
                    } else {
                        if (paymentTypes == null || paymentTypes.isEmpty()) {
                            showProgress();
                            HelloActivity.savePaymentsTypes();
                            paymentTypes = PaymentType.getAllPaymentTypeByName();
                        }
                        setPaymentType(paymentTypes);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on the UI thread of MainApplication.sLastActivity rather than this activity's own; if
     * that is null, the visibility change is skipped.
     */
    private void showProgress() {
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

    private void dismissProgress() {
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

    /**
     * Builds the spinner on the UI thread. With no types the method returns early and leaves the
     * bar visible. Otherwise it hides the bar, preselects the first type and binds the adapter to
     * the same array.
     */
    public void setPaymentType(List<PaymentType> allPaymentsTypeName) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        values = allPaymentsTypeName != null ? allPaymentsTypeName.toArray(new PaymentType[allPaymentsTypeName.size()]) : new PaymentType[0];
                        // With no payment types the progress bar stays shown, so saving is refused.
                        if (values.length == 0) return;
                        dismissProgress();
                        // Preselecting index 0 keeps the id and name valid even if the selection
                        // listener never fires.
                        selectedPaymentTypeId = values[0].getId();
                        selectedPaymentTypeName = values[0].getName();
                        // The adapter uses MainApplication.sLastActivity as its context. The
                        // overrides only call super, so each row shows the item's toString inside
                        // tv_title.
                        ArrayAdapter<PaymentType> sTypeArrayAdapter = new ArrayAdapter<PaymentType>(MainApplication.sLastActivity, R.layout.row_service_spinner, R.id.tv_title, values) {
                            @Override
                            public View getView(int position, View convertView, ViewGroup parent) {
                                return super.getView(position, convertView, parent);
                            }

                            @Override
                            public int getCount() {
                                return super.getCount();
                            }

                            @Override
                            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                return super.getDropDownView(position, convertView, parent);
                            }
                        };
                        sTypeArrayAdapter.setDropDownViewResource(R.layout.row_service_spinner_dropdown);
                        lspPaymentType.setAdapter(sTypeArrayAdapter);
                        lspPaymentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                                // pos indexes the same array that backs the adapter, so the id and
                                // name always match the row shown.
                                selectedPaymentTypeId = values[pos].getId();
                                selectedPaymentTypeName = values[pos].getName();
                                checkValidation();
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Enables saving only when the amount and reference are non-empty, the date is set and its
     * year is not 1970, and the over-balance error is hidden. Bank Transfer and every other type
     * are checked against the same conditions.
     */
    private void checkValidation() {
        if (selectedPaymentTypeName.equalsIgnoreCase("Bank Transfer")) {
            if (tvAmount.getText().toString().length() == 0 ||
                    acetReference.getText().toString().length() == 0 ||
                    paymentDate == null || paymentDate.get(Calendar.YEAR) == 1970 ||
                    tvAmountError.getVisibility() == View.VISIBLE) {
                changeSubmitButtonState(false);
            } else {
                changeSubmitButtonState(true);
            }
        } else {
            if (tvAmount.getText().toString().length() == 0 ||
                    acetReference.getText().toString().length() == 0 ||
                    paymentDate == null || paymentDate.get(Calendar.YEAR) == 1970 ||
                    tvAmountError.getVisibility() == View.VISIBLE) {
                changeSubmitButtonState(false);
            } else {
                changeSubmitButtonState(true);
            }
        }
    }

    /**
     * Posts to the UI thread because callers include the spinner and watchers as well as UI code.
     * Enabled uses the primary color; disabled uses the same color with alpha 50 out of 255, about
     * 20 percent opacity.
     */
    private void changeSubmitButtonState(boolean isEnable) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_save.setEnabled(isEnable);
                    int colorId = ContextCompat.getColor(MainApplication.getContext(), R.color.colorPrimary);
                    if (isEnable)
                        rl_save.setBackground(Utils.setBackgroundColor(colorId));
                    else {
                        int transparentColor = ColorUtils.setAlphaComponent(colorId, 50);
                        rl_save.setBackground(Utils.setBackgroundColor(transparentColor));
                    }
                }
            });
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        Utils.hideMyKeyboard(taBack);
        if(isSave){
            Snackbar.make(taBack, this.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }
}
