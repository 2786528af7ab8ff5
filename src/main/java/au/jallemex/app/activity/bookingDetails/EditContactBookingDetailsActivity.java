/*
 * Edits either the booking's customer or one of its customer contacts. Which one depends on
 * whether a customer_contact_id extra is present. onCreate binds the views, afterInject loads the
 * Booking, Customer and CustomerContact records from the intent ids, and afterViews fills the form
 * and wires the click and focus handlers. Phone numbers sit in one shared list that
 * ContactsAdapter edits. Saving validates the form, packs the numbers into three mobile and three
 * phone slots, and posts them on a background thread; the response is handled on the UI thread and
 * the activity finishes with RESULT_OK. In customer mode, company custom fields and customer
 * properties are fetched, merged with stored values and sent back as JSON.
 */
package au.jallemex.app.activity.bookingDetails;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.activity.ContractorDashBoardNew;
import au.jallemex.app.activity.CustomersSignature;
import au.jallemex.app.activity.SendEmailActivity;
import au.jallemex.app.adapter.bookingdetails.ContactsAdapter;
import au.jallemex.app.adapter.bookingdetails.CustomerPropertiesEditContactBookingDetailsAdapter;
import au.jallemex.app.adapter.customercustomattribute.CustomerCustomAttributeAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CustomerCustomAttributesResponse;
import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.api.respone.CustomerProperitiesValues;
import au.jallemex.app.api.respone.EmailResponse;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.api.respone.MsgResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.bookingDetails.AddEditCustomerContactResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.Customer;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.db.table.CustomerCustomField;
import au.jallemex.app.db.table.CustomerCustomFieldValues;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.app.db.table.User;
import au.jallemex.app.dialog.CallToCustomerDialog;
import au.jallemex.app.entities.ContactNumber;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click and focus listener. One switch on view ids in onClick handles
 * every button, and onFocusChange shows the delete link for email rows 2 and 3 only while that
 * row's field has focus. Background save and delete threads write isSaving, and onBackPressed
 * reads it, so the user stays on the screen until a request returns.
 */
public class EditContactBookingDetailsActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * The visibility of llEmail2 and llEmail3 decides how many email rows the user sees. The
     * add-email handler and isValid read that visibility directly, not emailsCount.
     */
    LinearLayout llAddEmail, llEmail2, llEmail3, llAddNumber;
    TextView tvDeleteEmail2, tvDeleteEmail3, tvErrorNumber;
    TextView tvNumber;
    TextView tvCall;
    TextView tvEmail,tvLabelEmail;
    TextView tvSignature,tvLabelSignature;
    TextView tv_save;
    TextView tvDeleteContact;
    TextView tvTitle;

    /**
     * Each TextInputLayout wraps the EditText with the matching name. isValid puts its field
     * errors on these wrappers, not on the EditTexts.
     */
    TextInputLayout tilEmail1, tilEmail2, tilEmail3, tilFirstName, tilLastName;

    EditText etEmail1, etEmail2, etEmail3, etFirstName, etLastName;

    RecyclerView rclNumbers;

    /**
     * This single list backs ContactsAdapter, which edits it in place. It is filled once, from the
     * loaded record, in setCustomerData or setCustomerContactData. The add-number click appends
     * blank MOBILE rows to it. At save time isValid, getCustomerData and sendOnlineContact all
     * read this same list.
     */
    private List<ContactNumber> numbers = new ArrayList<>();

    /**
     * Starts at 1 for the first email row, which is always shown. It goes up when row 2 or 3 is
     * revealed and down when either is deleted.
     */
    private int emailsCount = 1;

    /**
     * The value is -1 when the extra is missing, and -1 means the screen edits the customer
     * itself. Any other value selects a CustomerContact record. onClick, afterViews and
     * getEmailContent all branch on this value, so it must not change after afterInject.
     */
    int customer_contact_id;

    /**
     * Only setCustomerData or setCustomerContactData creates this adapter. If the record was
     * missing, or an exception cut either method short, it stays null, and isValid then reports
     * that at least one mobile is needed.
     */
    private ContactsAdapter numbersAdapter;

    private Booking booking;
    private Customer customer;

    private CustomerContact customerContact;

    /**
     * These ids come from the intent and are -1 when the extra is absent. booking_id is also
     * passed on as item_id to the call dialog and as bookingId to the signature screen.
     */
    int booking_id;
    int country_selected;
    int customer_id;
    Toolbar myToolbar;
    TextView tv_back;
    ProgressBar pb_save, pb_email,pb_delete;
    /**
     * Set to true only after the server confirms a delete. It is then returned in the result
     * intent next to contact_id, so the caller can tell a deletion from an edit.
     */
    boolean isDelete = false;
    /**
     * True while a save or delete request is in flight. Background threads and UI-thread callbacks
     * both write it. onBackPressed checks it so that leaving mid-request shows a please-wait
     * message instead of finishing.
     */
    boolean isSaving = false;

    ImageView iv_customer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact);
        llEmail2 = findViewById(R.id.ll_email2);
        llEmail3 = findViewById(R.id.ll_email3);
        llAddEmail = findViewById(R.id.ll_add_email);
        llAddNumber = findViewById(R.id.ll_add_number);
        tvDeleteEmail2 = findViewById(R.id.tv_delete_email2);
        tvDeleteEmail3 = findViewById(R.id.tv_delete_email3);
        tvErrorNumber = findViewById(R.id.tv_error_number);
        tvNumber = findViewById(R.id.tv_number);
        tvCall = findViewById(R.id.tv_call);
        tvEmail = findViewById(R.id.tv_email);
        tvLabelEmail = findViewById(R.id.tv_label_email);
        tvSignature = findViewById(R.id.tv_signature);
        tvLabelSignature = findViewById(R.id.tv_label_signature);
        tvTitle = findViewById(R.id.tv_title);

        tvDeleteContact = findViewById(R.id.tv_delete_contact);
        etEmail1 = findViewById(R.id.et_email_1);
        etEmail2 = findViewById(R.id.et_email_2);
        etEmail3 = findViewById(R.id.et_email_3);
        etFirstName = findViewById(R.id.et_first_name);
        etLastName = findViewById(R.id.et_last_name);
        tilFirstName = findViewById(R.id.til_first_name);
        tilLastName = findViewById(R.id.til_last_name);
        tilEmail1 = findViewById(R.id.til_email_1);
        tilEmail2 = findViewById(R.id.til_email_2);
        tilEmail3 = findViewById(R.id.til_email_3);
        rclNumbers = findViewById(R.id.rcl_numbers);
        iv_customer = findViewById(R.id.iv_customer);
        myToolbar = findViewById(R.id.tb_edit_contact);
        tv_back = findViewById(R.id.tv_back);
        tv_save = findViewById(R.id.tv_save);
        pb_save = findViewById(R.id.pb_save);
        pb_delete = findViewById(R.id.pb_delete);
        pb_email = findViewById(R.id.pb_email);

        rvCustomField = findViewById(R.id.rvCustomField);
        pb_custom_field = findViewById(R.id.pb_custom_field);
        rv_customer_properties = findViewById(R.id.rv_customer_properties);

        // Making the content root focusable in touch mode gives focus somewhere to land when an
        // email field gives it up. That in turn lets onFocusChange hide the delete links. The save
        // handler repeats the same steps before it reads the fields.
        final View view = getWindow().getDecorView().findViewById(android.R.id.content);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        setSupportActionBar(myToolbar);

        // Each list gets a vertical LinearLayoutManager with nested scrolling turned off, so a
        // drag inside the list is not handled as a separate nested scroll.
        rclNumbers.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rclNumbers.setNestedScrollingEnabled(false);

        rvCustomField.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rvCustomField.setNestedScrollingEnabled(false);
        rvCustomField.setFocusable(false);
        rvCustomField.requestFocus();

        rv_customer_properties.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        rv_customer_properties.setNestedScrollingEnabled(false);

        // The order matters. afterViews reads booking, customer and customerContact, which
        // afterInject loads. Calling finish() inside afterInject does not stop this method, so
        // afterViews still runs in that case.
        afterInject();
        afterViews();

    }

    /**
     * Reads the three ids from the intent. A booking is looked up only for a positive booking_id,
     * so the screen needs a positive id that resolves to a booking, plus a customer that exists.
     * Otherwise the user is sent to ContractorDashBoardNew. The contact lookup runs even for an id
     * of -1; a null contact only matters in contact mode, where setCustomerContactData then
     * finishes. Exceptions are printed and leave the fields as they were.
     */
    public void afterInject() {
        try {
            if (getIntent() != null) {
                booking_id = getIntent().getIntExtra("booking_id", -1);
                customer_id = getIntent().getIntExtra("customer_id", -1);
                customer_contact_id = getIntent().getIntExtra("customer_contact_id", -1);
                if (booking_id > 0) {
                    booking = Booking.getByID(booking_id);
                }
                customer = Customer.getCustomerByID(customer_id);
                if (booking == null || customer == null) {
                    startActivity(new Intent(EditContactBookingDetailsActivity.this, ContractorDashBoardNew.class));
                    finish();
                    return;
                }
                customerContact = CustomerContact.getCustomerContactByID(customer_contact_id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the login user's country key if someone is logged in. The custom-field list is shown
     * only in customer mode. The matching setter fills the form and creates numbersAdapter. After
     * that, every clickable view and every email field is pointed at this activity's listeners.
     */
    public void afterViews() {
        User user = MainApplication.getLoginUser();
        if (user != null) {
            country_selected = user.getCountry_key();
        }
        if (customer_contact_id == -1) {
            rvCustomField.setVisibility(View.VISIBLE);
            setCustomerData();
        } else {
            rvCustomField.setVisibility(View.GONE);
            setCustomerContactData();
        }
        // This must run after the setter above, because numbersAdapter is created there. Attaching
        // earlier would attach a null adapter, and the list would show nothing.
        rclNumbers.setAdapter(numbersAdapter);
        llAddEmail.setOnClickListener(this);
        llAddNumber.setOnClickListener(this);
        tvDeleteEmail2.setOnClickListener(this);
        tvDeleteEmail3.setOnClickListener(this);

        etEmail1.setOnFocusChangeListener(this);
        etEmail2.setOnFocusChangeListener(this);
        etEmail3.setOnFocusChangeListener(this);

        tvDeleteContact.setOnClickListener(this);
        tvSignature.setOnClickListener(this);
        tvEmail.setOnClickListener(this);

        tvCall.setOnClickListener(this);
        tv_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);

        try {
            // Signature and email both need an invoice. When the booking has no invoices, the two
            // actions and their labels are disabled; otherwise all four views are enabled.
            if (booking != null && booking.getInvoices() == null) {
                tvSignature.setEnabled(false);
                tvEmail.setEnabled(false);
                tvLabelSignature.setEnabled(false);
                tvLabelEmail.setEnabled(false);
            } else {
                tvSignature.setEnabled(true);
                tvEmail.setEnabled(true);
                tvLabelSignature.setEnabled(true);
                tvLabelEmail.setEnabled(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        setAvatarBackground();
    }

    /**
     * Fills the form from the customer's first name, last name and three emails. Each non-empty
     * mobile and phone slot becomes a ContactNumber. The delete-contact link is hidden in this
     * mode. If the customer is null, the screen finishes. Any exception is printed and leaves the
     * form partly filled.
     */
    private void setCustomerData() {
        if (customer != null) {
            try {
                tvDeleteContact.setVisibility(View.GONE);
                etFirstName.setText(customer.getFirst_name1());
                etLastName.setText(customer.getLast_name1());
                etEmail1.setText(customer.getEmail1());

                String fullName = customer.getFirst_name1() + " " + customer.getLast_name1();
                tvTitle.setText(fullName);

                // Email rows 2 and 3 are revealed only when the stored value is non-empty, so a
                // customer with one email keeps the single row.
                if (!customer.getEmail2().equals("")) {
                    etEmail2.setText(customer.getEmail2());
                    llEmail2.setVisibility(View.VISIBLE);
                }
                if (!customer.getEmail3().equals("")) {
                    etEmail3.setText(customer.getEmail3());
                    llEmail3.setVisibility(View.VISIBLE);
                }
                if (customer.getMobile1() != null && !customer.getMobile1().equals("")) {
                    // Utils.fixViewMobilePhoneNumber splits the stored number. With two parts,
                    // element 0 becomes the country code and element 1 the number. With one part,
                    // the country code is left as "". Slots are read in order mobile1, mobile2,
                    // mobile3, then phone1, phone2, phone3, so all mobiles come before all phones
                    // in the list.
                    String[] number = Utils.fixViewMobilePhoneNumber(customer.getMobile1());
                    if (number.length > 1) {
                        numbers.add(new ContactNumber(number[1], ContactNumber.Type.MOBILE, number[0], false));
                    } else {
                        numbers.add(new ContactNumber(number[0], ContactNumber.Type.MOBILE, "", false));
                    }
                }
                if (customer.getMobile2() != null && !customer.getMobile2().equals("")) {
                    String[] number = Utils.fixViewMobilePhoneNumber(customer.getMobile2());
                    if (number.length > 1) {
                        numbers.add(new ContactNumber(number[1], ContactNumber.Type.MOBILE, number[0], false));
                    } else {
                        numbers.add(new ContactNumber(number[0], ContactNumber.Type.MOBILE, "", false));
                    }
                }
                if (customer.getMobile3() != null && !customer.getMobile3().equals("")) {
                    String[] number = Utils.fixViewMobilePhoneNumber(customer.getMobile3());
                    if (number.length > 1) {
                        numbers.add(new ContactNumber(number[1], ContactNumber.Type.MOBILE, number[0], false));
                    } else {
                        numbers.add(new ContactNumber(number[0], ContactNumber.Type.MOBILE, "", false));
                    }
                }
                if (customer.getPhone1() != null && !customer.getPhone1().equals("")) {
                    String[] number = Utils.fixViewMobilePhoneNumber(customer.getPhone1());
                    if (number.length > 1) {
                        numbers.add(new ContactNumber(number[1], ContactNumber.Type.PHONE, number[0], false));
                    } else {
                        numbers.add(new ContactNumber(number[0], ContactNumber.Type.PHONE, "", false));
                    }
                }
                if (customer.getPhone2() != null && !customer.getPhone2().equals("")) {
                    String[] number = Utils.fixViewMobilePhoneNumber(customer.getPhone2());
                    if (number.length > 1) {
                        numbers.add(new ContactNumber(number[1], ContactNumber.Type.PHONE, number[0], false));
                    } else {
                        numbers.add(new ContactNumber(number[0], ContactNumber.Type.PHONE, "", false));
                    }
                }
                if (customer.getPhone3() != null && !customer.getPhone3().equals("")) {
                    String[] number = Utils.fixViewMobilePhoneNumber(customer.getPhone3());
                    if (number.length > 1) {
                        numbers.add(new ContactNumber(number[1], ContactNumber.Type.PHONE, number[0], false));
                    } else {
                        numbers.add(new ContactNumber(number[0], ContactNumber.Type.PHONE, "", false));
                    }
                }
                // Built only after every number has been added, so the adapter starts with the
                // full list. The customer form passes true as the last argument; the contact form
                // passes false.
                numbersAdapter = new ContactsAdapter(this, numbers, true);
                tvNumber.setText(R.string.mobile_phone);
                // Custom fields and properties are loaded only in customer mode. The call returns
                // at once, and the network work runs on its own thread.
                getCustomFieldAndCustomerProperties(customer.getCustom_fields());
            }catch (Exception ex){
                ex.printStackTrace();
            }
        } else {
            finish();
        }
    }

    /**
     * Mirrors setCustomerData for a CustomerContact. It checks emails 2 and 3 for null as well as
     * empty, keeps the delete link visible, and loads no custom fields. A null contact finishes
     * the screen. Exceptions are printed.
     */
    private void setCustomerContactData() {
        try {
            if (customerContact != null) {
                etFirstName.setText(customerContact.getFirst_name());
                etLastName.setText(customerContact.getLast_name());
                etEmail1.setText(customerContact.getEmail1());

                String fullName = customerContact.getFirst_name() + " " + customerContact.getLast_name();
                tvTitle.setText(fullName);

                // A null or empty second or third email leaves that row hidden, so isValid skips
                // it.
                if (customerContact.getEmail2() != null && !customerContact.getEmail2().equals("")) {
                    etEmail2.setText(customerContact.getEmail2());
                    llEmail2.setVisibility(View.VISIBLE);
                }
                if (customerContact.getEmail3() != null && !customerContact.getEmail3().equals("")) {
                    etEmail3.setText(customerContact.getEmail3());
                    llEmail3.setVisibility(View.VISIBLE);
                }
                if (customerContact.getMobile1() != null && !customerContact.getMobile1().equals("")) {
                    String[] number = Utils.fixViewMobilePhoneNumber(customerContact.getMobile1());
                    if (number.length > 1) {
                        numbers.add(new ContactNumber(number[1], ContactNumber.Type.MOBILE, number[0], false));
                    } else {
                        numbers.add(new ContactNumber(number[0], ContactNumber.Type.MOBILE, "", false));
                    }
                }
                if (customerContact.getMobile2() != null && !customerContact.getMobile2().equals("")) {
                    String[] number = Utils.fixViewMobilePhoneNumber(customerContact.getMobile2());
                    if (number.length > 1) {
                        numbers.add(new ContactNumber(number[1], ContactNumber.Type.MOBILE, number[0], false));
                    } else {
                        numbers.add(new ContactNumber(number[0], ContactNumber.Type.MOBILE, "", false));
                    }
                }
                if (customerContact.getMobile3() != null && !customerContact.getMobile3().equals("")) {
                    String[] number = Utils.fixViewMobilePhoneNumber(customerContact.getMobile3());
                    if (number.length > 1) {
                        numbers.add(new ContactNumber(number[1], ContactNumber.Type.MOBILE, number[0], false));
                    } else {
                        numbers.add(new ContactNumber(number[0], ContactNumber.Type.MOBILE, "", false));
                    }
                }
                if (customerContact.getPhone1() != null && !customerContact.getPhone1().equals("")) {
                    String[] number = Utils.fixViewMobilePhoneNumber(customerContact.getPhone1());
                    if (number.length > 1) {
                        numbers.add(new ContactNumber(number[1], ContactNumber.Type.PHONE, number[0], false));
                    } else {
                        numbers.add(new ContactNumber(number[0], ContactNumber.Type.PHONE, "", false));
                    }
                }
                if (customerContact.getPhone2() != null && !customerContact.getPhone2().equals("")) {
                    String[] number = Utils.fixViewMobilePhoneNumber(customerContact.getPhone2());
                    if (number.length > 1) {
                        numbers.add(new ContactNumber(number[1], ContactNumber.Type.PHONE, number[0], false));
                    } else {
                        numbers.add(new ContactNumber(number[0], ContactNumber.Type.PHONE, "", false));
                    }
                }
                if (customerContact.getPhone3() != null && !customerContact.getPhone3().equals("")) {
                    String[] number = Utils.fixViewMobilePhoneNumber(customerContact.getPhone3());
                    if (number.length > 1) {
                        numbers.add(new ContactNumber(number[1], ContactNumber.Type.PHONE, number[0], false));
                    } else {
                        numbers.add(new ContactNumber(number[0], ContactNumber.Type.PHONE, "", false));
                    }
                }
                // Passes false as the last argument, where the customer form passes true. The
                // number rows are otherwise built the same way.
                numbersAdapter = new ContactsAdapter(this, numbers, false);
                tvNumber.setText(R.string.mobile_phone);
            } else {
                finish();
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Copies the form into the in-memory customer, which sendOnlineCustomer then reads on its
     * background thread. It runs on the UI thread just before that send. The customer is written
     * locally only later, in onPostOnlineCustomer, after the server reports success.
     */
    private void getCustomerData() {
        if (customer != null) {
            customer.setFirst_name1(etFirstName.getText().toString());
            customer.setLast_name1(etLastName.getText().toString());
            customer.setEmail1(etEmail1.getText().toString());
            customer.setEmail2(etEmail2.getText().toString());
            customer.setEmail3(etEmail3.getText().toString());

            // All six slots are blanked before the refill, so a number the user removed from the
            // list does not keep its old stored value.
            customer.setMobile1("");
            customer.setMobile2("");
            customer.setMobile3("");
            customer.setPhone1("");
            customer.setPhone2("");
            customer.setPhone3("");
        }
        if (numbers != null) {
            int count_mobile = 0;
            int count_phone = 0;
            // Fills slots in list order with separate counters per type. Example: [MOBILE a, PHONE
            // b, MOBILE c, MOBILE d, MOBILE e] gives mobile1=a, mobile2=c, mobile3=d and phone1=b;
            // phone2 and phone3 stay empty, and e is dropped.
            for (int i = 0; i < numbers.size(); i++) {
                if (numbers.get(i).getType() == ContactNumber.Type.MOBILE) {
                    if (count_mobile == 0) {
                        customer.setMobile1(Utils.saveMobileNumber(
                                numbers.get(i).getCountry_code(),
                                numbers.get(i).getNumber()
                        ));
                    } else if (count_mobile == 1) {
                        customer.setMobile2(Utils.saveMobileNumber(
                                numbers.get(i).getCountry_code(),
                                numbers.get(i).getNumber()
                        ));
                    } else if (count_mobile == 2) {
                        customer.setMobile3(Utils.saveMobileNumber(
                                numbers.get(i).getCountry_code(),
                                numbers.get(i).getNumber()
                        ));
                    } else {
                        // continue skips the counter increment, so entries beyond the third of a
                        // type are ignored. isValid has already reported more than three mobiles
                        // or phones before this method runs.
                        continue;
                    }
                    count_mobile++;
                } else if (numbers.get(i).getType() == ContactNumber.Type.PHONE) {
                    if (count_phone == 0) {
                        customer.setPhone1(Utils.saveMobileNumber(
                                numbers.get(i).getCountry_code(),
                                numbers.get(i).getNumber()
                        ));
                    } else if (count_phone == 1) {
                        customer.setPhone2(Utils.saveMobileNumber(
                                numbers.get(i).getCountry_code(),
                                numbers.get(i).getNumber()
                        ));
                    } else if (count_phone == 2) {
                        customer.setPhone3(Utils.saveMobileNumber(
                                numbers.get(i).getCountry_code(),
                                numbers.get(i).getNumber()
                        ));
                    } else {
                        continue;
                    }
                    count_phone++;
                } else if (numbers.get(i).getType() == ContactNumber.Type.FAX) {
                    customer.setFax(Utils.saveMobileNumber(
                            numbers.get(i).getCountry_code(),
                            numbers.get(i).getNumber()
                    ));
                }
            }
        }
    }

    /**
     * Runs every check instead of stopping at the first, so all problems appear together. Emails
     * are optional but must be well formed. Rows 2 and 3 are checked only while visible. First and
     * last name are required. Number messages build up in tvErrorNumber, which is cleared first so
     * repeated saves do not stack old messages.
     */
    private boolean isValid() {
        boolean valid = true;
        tvErrorNumber.setText("");
        // An empty first email skips the check entirely, so it never sets an error here.
        if (!etEmail1.getText().toString().equalsIgnoreCase("")) {
            if (!Utils.isValidEmail(etEmail1.getText().toString())) {
                tilEmail1.setError(getString(R.string.invalid_email_address));
                valid = false;
            } else {
                tilEmail1.setErrorEnabled(false);
            }
        }
        // A hidden row always has its error cleared. The add-email handler clears only the
        // visibility of row 2 or 3, so a deleted row's stale error does not block saving.
        if (llEmail2.getVisibility() == View.VISIBLE) {
            if (!etEmail2.getText().toString().equalsIgnoreCase("")) {
                if (!Utils.isValidEmail(etEmail2.getText().toString())) {
                    tilEmail2.setError(getString(R.string.invalid_email_address));
                    valid = false;
                } else {
                    tilEmail2.setErrorEnabled(false);
                }
            } else {
                tilEmail2.setErrorEnabled(false);
            }
        } else {
            tilEmail2.setErrorEnabled(false);
        }
        if (llEmail3.getVisibility() == View.VISIBLE) {
            if (!etEmail3.getText().toString().equalsIgnoreCase("")) {
                if (!Utils.isValidEmail(etEmail3.getText().toString())) {
                    tilEmail3.setError(getString(R.string.invalid_email_address));
                    valid = false;
                } else {
                    tilEmail3.setErrorEnabled(false);
                }
            } else {
                tilEmail3.setErrorEnabled(false);
            }
        } else {
            tilEmail3.setErrorEnabled(false);
        }
        if (etFirstName.getText().toString().equalsIgnoreCase("")) {
            tilFirstName.setError(getString(R.string.required));
            valid = false;
        } else {
            tilFirstName.setErrorEnabled(false);
        }
        if (etLastName.getText().toString().equalsIgnoreCase("")) {
            tilLastName.setError(getString(R.string.required));
            valid = false;
        } else {
            tilLastName.setErrorEnabled(false);
        }
        // Worked case: two MOBILE rows whose numbers are blank give a mobile count of 2. That
        // passes the more-than-three and zero checks, but the loop finds no non-blank mobile, so
        // "at least 1 mobile" is appended and the form is invalid.
        if (numbersAdapter != null) {
            if (numbersAdapter.getMobileCount() > 3) {
                // Each message is appended after a newline, so several number rules can be
                // reported at once, one per line.
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_3_mobiles));
                valid = false;
            }
            if (numbersAdapter.getPhoneCount() > 3) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_3_phones));
                valid = false;
            }
            if (numbersAdapter.getFaxCount() > 1) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_1_fax));
                valid = false;
            }
            if (numbersAdapter.getMobileCount() == 0) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
                valid = false;
            } else {
                boolean isNumberNotEmpty = false;
                for (int j = 0; j < numbers.size(); j++) {
                    ContactNumber number = numbers.get(j);
                    if (number.getType() == ContactNumber.Type.MOBILE && !number.getNumber().trim().equalsIgnoreCase("")) {
                        isNumberNotEmpty = true;
                    }
                }
                if (!isNumberNotEmpty) {
                    tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
                    valid = false;
                }
            }
        } else {
            tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
            valid = false;
        }

        // The number error view is shown whenever anything failed, including a failure that came
        // only from a name or email field.
        if (!valid) {
            tvErrorNumber.setVisibility(View.VISIBLE);
        } else {
            tvErrorNumber.setVisibility(View.GONE);
        }

        return valid;
    }

    /**
     * Dispatches on the clicked view's id. Actions that reach the server first check
     * MainApplication.isConnected and otherwise show the no-connection message.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                // Goes through onBackPressed so the on-screen back button also respects isSaving.
                onBackPressed();
                break;
            case R.id.ll_add_email:

                // A hidden second row is shown first. Otherwise the third is shown and the add
                // button is disabled, so at most three emails are shown.
                if (llEmail2.getVisibility() != View.VISIBLE) {
                    llEmail2.setVisibility(View.VISIBLE);
                    emailsCount++;
                } else {
                    llEmail3.setVisibility(View.VISIBLE);
                    llAddEmail.setEnabled(false);
                    emailsCount++;
                }
                break;
            case R.id.ll_add_number:
                // Appends a blank MOBILE row to the shared list and refreshes the adapter. Blank
                // rows are allowed in the list, but isValid still needs at least one mobile with a
                // non-blank number.
                numbers.add(new ContactNumber("", ContactNumber.Type.MOBILE, "", false));
                numbersAdapter.notifyDataSetChanged();
                tvErrorNumber.setVisibility(View.GONE);
                break;
            case R.id.tv_call:
                // The "not connected" alert appears only when all three hold: the booking is
                // missing or has business_address 0, the booking is missing or is not the virtual
                // business type, and Utils.addressRules(booking) returns false. A non-zero
                // business address on its own is enough to open the call dialog.
                if ((booking == null || booking.getBusiness_address() == 0)
                        && (booking == null || booking.getBusiness_type() != Booking.BusinessType.virtual)
                        && !Utils.addressRules(booking)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.customer_not_connected);
                    builder.setPositiveButton(getString(R.string.close).toUpperCase(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    try {
                        // The values come from the stored record, not from unsaved edits in the
                        // form. Customer mode passes the customer's avatar and a contact id of -1.
                        // Contact mode passes the contact's name, its id and an empty avatar. Both
                        // modes pass phone1 and the three mobiles, the parent customer id, and the
                        // booking as the item.
                        Bundle args = new Bundle();
                        if (customer_contact_id == -1) {
                            args.putString("phone1", customer.getPhone1());
                            args.putString("mobile1", customer.getMobile1());
                            args.putString("mobile2", customer.getMobile2());
                            args.putString("mobile3", customer.getMobile3());
                            args.putInt("customer_id", customer.getId());
                            args.putInt("customer_contact_id", -1);
                            args.putString("customer_Name", customer.getName());
                            args.putString("customer_avatar", customer.getCustomer_avatar());
                        } else {
                            args.putString("phone1", customerContact.getPhone1());
                            args.putString("mobile1", customerContact.getMobile1());
                            args.putString("mobile2", customerContact.getMobile2());
                            args.putString("mobile3", customerContact.getMobile3());
                            args.putInt("customer_id", customer.getId());
                            args.putInt("customer_contact_id", customerContact.getId());
                            args.putString("customer_Name", customerContact.getFirst_name() + " " + customerContact.getLast_name());
                            args.putString("customer_avatar", "");
                        }
                        args.putInt("item_id", booking_id);
                        args.putString("item_type", "booking");
                        CallToCustomerDialog dialog = new CallToCustomerDialog();
                        dialog.setArguments(args);
                        dialog.show(getSupportFragmentManager(), "callToCustomerDialog");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }
                break;
            case R.id.tv_email:
                try {
                    // Emailing needs a connection and an unmerged invoice. A non-zero
                    // merged_invoice_id shows a snackbar instead. customerContact may be null in
                    // customer mode, and getEmailContent reads it only when customer_contact_id is
                    // not -1.
                    if (MainApplication.isConnected) {
                        if (booking.getInvoices().getMerged_invoice_id() == 0) {
                            getEmailContent(customerContact);
                        } else {
                            MsgWrapper.showSnackBar(view, MainApplication.sLastActivity.getString(R.string.part_of_merged_invoce));
                        }
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            case R.id.tv_delete_email2:
                // Clearing the text matters because the save handler sends etEmail2 whether or not
                // the row is visible, so a deleted row goes out as an empty email. Showing and
                // enabling the add button lets the row be added again.
                llEmail2.setVisibility(View.GONE);
                llAddEmail.setVisibility(View.VISIBLE);
                llAddEmail.setEnabled(true);
                etEmail2.setText("");
                // emailsCount does not track which row was removed. The next add picks the row by
                // its visibility, so row 2 is shown again.
                emailsCount--;
                break;
            case R.id.tv_delete_email3:
                // Row 3 is removed the same way as row 2, and its text is cleared so the save
                // sends an empty third email.
                llEmail3.setVisibility(View.GONE);
                llAddEmail.setVisibility(View.VISIBLE);
                llAddEmail.setEnabled(true);
                etEmail3.setText("");
                emailsCount--;
                break;
            case R.id.tv_delete_contact:
                // Deletion needs a connection and goes through a confirm dialog. Only the dialog's
                // positive action dismisses it and starts deleteOnlineContact.
                Utils.hideMyKeyboard(view);
                if (MainApplication.isConnected) {
                    MsgWrapper.showAlertDialog(getString(R.string.Confirm), getString(R.string.Delete_customer_contact), getString(R.string.delete), getString(R.string.cancel), this).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MsgWrapper.dismissDialog();
                            deleteOnlineContact();
                        }
                    });
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                break;
            case R.id.tv_signature:
                // The name shown on the signature screen comes from the stored record, not from
                // unsaved form edits. booking_id, customer_contact_id and customer_id are passed
                // as extras in every case.
                Intent signatureIntent = new Intent(EditContactBookingDetailsActivity.this, CustomersSignature.class);
                if (customer_contact_id == -1) {
                    signatureIntent.putExtra("customerName", customer.getFirst_name1() + " " + customer.getLast_name1());
                } else {
                    signatureIntent.putExtra("customerName", customerContact.getFirst_name() + " " + customerContact.getLast_name());
                }
                signatureIntent.putExtra("bookingId", booking_id);
                signatureIntent.putExtra("customerContactId", customer_contact_id);
                signatureIntent.putExtra("customerId", customer_id);
                startActivity(signatureIntent);
                break;
            case R.id.tv_save:
                Utils.hideMyKeyboard(view);
                try {
                    // Clears focus from the content root of MainApplication.sLastActivity and
                    // makes that root focusable again, so focus leaves the current edit field
                    // before the values are read. A failure here is printed and does not stop the
                    // save.
                    View v = MainApplication.sLastActivity.getWindow().getDecorView().findViewById(android.R.id.content);
                    v.clearFocus();
                    v.setFocusable(true);
                    v.setFocusableInTouchMode(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (MainApplication.isConnected) {
                    if (isValid()) {
                        // In customer mode the form is copied into customer on the UI thread
                        // before the thread starts. In contact mode, sendOnlineContact copies the
                        // fields inside its own thread.
                        if (customer_contact_id == -1) {
                            getCustomerData();
                            sendOnlineCustomer();
                        } else {
                            sendOnlineContact();
                        }
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (b) {
            switch (view.getId()) {
                case R.id.et_email_2:
                    tvDeleteEmail2.setVisibility(View.VISIBLE);
                    break;
                case R.id.et_email_3:
                    tvDeleteEmail3.setVisibility(View.VISIBLE);
                    break;
            }
        } else {
            switch (view.getId()) {
                case R.id.et_email_2:
                    tvDeleteEmail2.setVisibility(View.GONE);
                    break;
                case R.id.et_email_3:
                    tvDeleteEmail3.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Marks the screen busy, disables save and delete, shows progress on the delete link, and
     * calls the delete API off the UI thread. The response, including null, is passed to
     * deleteOnlineContactUI. An exception is only printed.
     */
    public void deleteOnlineContact() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isSaving = true;
                    changeSubmitButtonState(false);
                    MsgWrapper.showRingProgress(pb_delete, tvDeleteContact);
                    final MsgTypeResponse deleteContactResponse = RequestWrapper.deleteCustomerContact(customer_contact_id);
                    deleteOnlineContactUI(deleteContactResponse);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts to MainApplication.sLastActivity's UI thread and does nothing if that is null. On
     * success it deletes the local contact, returns contact_id with isDelete=true, and finishes.
     * An error, or an unauthorized response that carries a message, shows that message. The
     * buttons are re-enabled on every path that does not throw.
     */
    public void deleteOnlineContactUI(final MsgTypeResponse deleteContactResponse) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MsgWrapper.dismissRingProgress(pb_delete, tvDeleteContact);
                        isSaving = false;
                        if (deleteContactResponse != null && deleteContactResponse.isAuthrezed()) {
                            switch (deleteContactResponse.getType()) {
                                case success:
                                    isDelete = true;
                                    CustomerContact.deleteContact(customer_contact_id);
                                    Intent intent = new Intent();
                                    intent.putExtra("contact_id", customer_contact_id);
                                    intent.putExtra("isDelete", isDelete);
                                    // When this activity is embedded in a parent activity, the
                                    // result goes to the parent so the caller still receives it.
                                    if (getParent() == null) {
                                        setResult(Activity.RESULT_OK, intent);
                                    } else {
                                        getParent().setResult(Activity.RESULT_OK, intent);
                                    }
                                    finish();
                                    break;
                                case error:
                                    MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), deleteContactResponse.getMsg());
                                    break;
                            }
                        } else {
                            if (deleteContactResponse != null && deleteContactResponse.getMsg() != null) {
                                MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), deleteContactResponse.getMsg());
                            }
                        }
                        changeSubmitButtonState(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sends the customer fields that getCustomerData already copied from the form. The
     * custom-field JSON is built from allAttributes before progress is shown. The response goes to
     * onPostOnlineCustomer. On an exception it records the error, re-enables the buttons, hides
     * the progress and clears isSaving.
     */
    public void sendOnlineCustomer() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    changeSubmitButtonState(false);
                    JSONArray jsonArr = getSelectedAttribute();
                    isSaving = true;
                    MsgWrapper.showRingProgress(pb_save, tv_save);
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("title", "mr");
                    formBuilder.add("first_name", "" + customer.getFirst_name1());
                    formBuilder.add("last_name", "" + customer.getLast_name1());
                    formBuilder.add("email1", "" + customer.getEmail1());
                    formBuilder.add("email2", "" + customer.getEmail2());
                    formBuilder.add("email3", "" + customer.getEmail3());
                    formBuilder.add("mobile1", "" + customer.getMobile1());
                    formBuilder.add("mobile2", "" + customer.getMobile2());
                    formBuilder.add("mobile3", "" + customer.getMobile3());
                    formBuilder.add("phone1", "" + customer.getPhone1());
                    formBuilder.add("phone2", "" + customer.getPhone2());
                    formBuilder.add("phone3", "" + customer.getPhone3());
                    // customer_id and state come from booking.getCustomer(), not from the customer
                    // loaded by customer_id, so the request targets the booking's customer.
                    formBuilder.add("customer_id", "" + booking.getCustomer().getId());
                    formBuilder.add("state", "" + booking.getCustomer().getState());
                    // Only the customer request sends primary_contact as "1" and an attributes
                    // array. It sends no contact_id, unlike sendOnlineContact.
                    formBuilder.add("primary_contact", "1");
                    formBuilder.add("attributes", jsonArr.toString());

                    AddEditCustomerContactResponse addEditCustomerContactResponse = RequestWrapper.addEditCustomerContact(formBuilder);
                    onPostOnlineCustomer(addEditCustomerContactResponse);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                    changeSubmitButtonState(true);
                    MsgWrapper.dismissRingProgress(pb_save, tv_save);
                    isSaving = false;
                }

            }
        }).start();
    }

    /**
     * Runs on MainApplication.sLastActivity's UI thread and is skipped if that is null. On
     * authorized success, the custom fields come from the response's contact, and update() is
     * called on the customer object that getCustomerData filled. It then returns the customer id
     * and finishes. An unauthorized success shows the not-authorized dialog. A null response shows
     * a generic server error.
     */
    public void onPostOnlineCustomer(final AddEditCustomerContactResponse addEditCustomerContactResponse) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        MsgWrapper.dismissRingProgress(pb_save, tv_save);
                        changeSubmitButtonState(true);
                        if (addEditCustomerContactResponse != null) {
                            switch (addEditCustomerContactResponse.getType()) {
                                case success:
                                    if (addEditCustomerContactResponse.isAuthrezed()) {
                                        customer.setCustom_fields(addEditCustomerContactResponse.getCustomerContact().getCustom_fields());
                                        customer.update();
                                        Intent intent = new Intent();
                                        intent.putExtra("contact_id", customer.getId());
                                        if (getParent() == null) {
                                            setResult(Activity.RESULT_OK, intent);
                                        } else {
                                            getParent().setResult(Activity.RESULT_OK, intent);
                                        }
                                        finish();
                                    } else {
                                        MsgWrapper.showNotAuthorizedDialog();
                                    }
                                    break;
                                case error:
                                    // When the server returns per-number errors, they go to
                                    // Utils.validationsForNumbers with the number list and its
                                    // RecyclerView, instead of a dialog. Any other error shows the
                                    // server's message.
                                    if (addEditCustomerContactResponse.getContact_numbers() != null) {
                                        Utils.validationsForNumbers(addEditCustomerContactResponse.getContact_numbers(), numbers, rclNumbers);
                                    } else {
                                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), addEditCustomerContactResponse.getMsg());
                                    }
                                    break;
                            }
                        } else {
                            MsgWrapper.MsgServerErrors();
                        }
                        isSaving = false;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Copies the form into customerContact on the worker thread and resets its label id to 0. The
     * number slots are filled the same way as in getCustomerData, but there is no FAX branch, so
     * fax rows are not stored on a contact. contact_id tells the server which contact to update.
     */
    public void sendOnlineContact() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    isSaving = true;
                    changeSubmitButtonState(false);
                    MsgWrapper.showRingProgress(pb_save, tv_save);
                    customerContact.setEmail1(etEmail1.getText().toString());
                    customerContact.setEmail2(etEmail2.getText().toString());
                    customerContact.setEmail3(etEmail3.getText().toString());
                    customerContact.setCustomerContactLabelId(0);
                    customerContact.setFirst_name(etFirstName.getText().toString());
                    customerContact.setLast_name(etLastName.getText().toString());
                    // All six slots are blanked before the refill, so numbers the user deleted are
                    // sent as empty values.
                    customerContact.setMobile1("");
                    customerContact.setMobile2("");
                    customerContact.setMobile3("");
                    customerContact.setPhone1("");
                    customerContact.setPhone2("");
                    customerContact.setPhone3("");

                    int count_mobile = 0;
                    int count_phone = 0;
                    for (int i = 0; i < numbers.size(); i++) {
                        if (numbers.get(i).getType() == ContactNumber.Type.MOBILE) {
                            if (count_mobile == 0) {
                                customerContact.setMobile1(Utils.saveMobileNumber(
                                        numbers.get(i).getCountry_code(),
                                        numbers.get(i).getNumber()
                                ));
                            } else if (count_mobile == 1) {
                                customerContact.setMobile2(Utils.saveMobileNumber(
                                        numbers.get(i).getCountry_code(),
                                        numbers.get(i).getNumber()
                                ));
                            } else if (count_mobile == 2) {
                                customerContact.setMobile3(Utils.saveMobileNumber(
                                        numbers.get(i).getCountry_code(),
                                        numbers.get(i).getNumber()
                                ));
                            } else {
                                // A fourth or later mobile, or phone, is skipped without counting.
                                // isValid rejects those lists before this point.
                                continue;
                            }
                            count_mobile++;
                        } else if (numbers.get(i).getType() == ContactNumber.Type.PHONE) {
                            if (count_phone == 0) {
                                customerContact.setPhone1(Utils.saveMobileNumber(
                                        numbers.get(i).getCountry_code(),
                                        numbers.get(i).getNumber()
                                ));
                            } else if (count_phone == 1) {
                                customerContact.setPhone2(Utils.saveMobileNumber(
                                        numbers.get(i).getCountry_code(),
                                        numbers.get(i).getNumber()
                                ));
                            } else if (count_phone == 2) {
                                customerContact.setPhone3(Utils.saveMobileNumber(
                                        numbers.get(i).getCountry_code(),
                                        numbers.get(i).getNumber()
                                ));
                            } else {
                                continue;
                            }
                            count_phone++;
                        }
                    }
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("title", "mr");
                    formBuilder.add("first_name", "" + customerContact.getFirst_name());
                    formBuilder.add("last_name", "" + customerContact.getLast_name());
                    formBuilder.add("email1", "" + customerContact.getEmail1());
                    formBuilder.add("email2", "" + customerContact.getEmail2());
                    formBuilder.add("email3", "" + customerContact.getEmail3());
                    formBuilder.add("mobile1", "" + customerContact.getMobile1());
                    formBuilder.add("mobile2", "" + customerContact.getMobile2());
                    formBuilder.add("mobile3", "" + customerContact.getMobile3());
                    formBuilder.add("phone1", "" + customerContact.getPhone1());
                    formBuilder.add("phone2", "" + customerContact.getPhone2());
                    formBuilder.add("phone3", "" + customerContact.getPhone3());
                    // As for the customer, customer_id and state come from the booking's customer.
                    // No attributes are sent for a contact.
                    formBuilder.add("customer_id", "" + booking.getCustomer().getId());
                    formBuilder.add("state", "" + booking.getCustomer().getState());
                    formBuilder.add("contact_id", "" + customer_contact_id);

                    AddEditCustomerContactResponse addEditCustomerContactResponse = RequestWrapper.addEditCustomerContact(formBuilder);
                    onPostOnlineContact(addEditCustomerContactResponse);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                    changeSubmitButtonState(true);
                    MsgWrapper.dismissRingProgress(pb_save, tv_save);
                    isSaving = false;
                }

            }
        }).start();
    }

    /**
     * Same flow as onPostOnlineCustomer, but on success the contact is linked to the booking's
     * customer and saved locally before its id is returned. Buttons and progress are reset before
     * the response is examined.
     */
    public void onPostOnlineContact(final AddEditCustomerContactResponse addEditCustomerContactResponse) {
        if (MainApplication.sLastActivity != null) {
            MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        changeSubmitButtonState(true);
                        MsgWrapper.dismissRingProgress(pb_save, tv_save);
                        if (addEditCustomerContactResponse != null) {
                            switch (addEditCustomerContactResponse.getType()) {
                                case success:
                                    if (addEditCustomerContactResponse.isAuthrezed()) {
                                        // Setting the customer before save() keeps the local
                                        // contact attached to the booking's customer.
                                        customerContact.setCustomer(booking.getCustomer());
                                        customerContact.save();
                                        Intent intent = new Intent();
                                        intent.putExtra("contact_id", customerContact.getId());
                                        if (getParent() == null) {
                                            setResult(Activity.RESULT_OK, intent);
                                        } else {
                                            getParent().setResult(Activity.RESULT_OK, intent);
                                        }
                                        finish();
                                    } else {
                                        MsgWrapper.showNotAuthorizedDialog();
                                    }
                                    break;
                                case error:
                                    if (addEditCustomerContactResponse.getContact_numbers() != null) {
                                        Utils.validationsForNumbers(addEditCustomerContactResponse.getContact_numbers(), numbers, rclNumbers);
                                    } else {
                                        MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), addEditCustomerContactResponse.getMsg());
                                    }
                                    break;
                            }
                        } else {
                            MsgWrapper.MsgServerErrors();
                        }
                        isSaving = false;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    private void setAvatarBackground() {
        // Always loads the bundled user drawable. NO_CACHE makes Picasso skip its memory cache for
        // this request.
        Picasso.get().load(R.drawable.user).memoryPolicy(MemoryPolicy.NO_CACHE).into(iv_customer);
    }

    /**
     * Shows progress on the email link, then asks the server for invoice email content off the UI
     * thread. The contact id is added only in contact mode. An authorized response with a message
     * shows an error. A result object either opens SendEmailActivity for editing or, when the user
     * may not see billing info, sends the email at once. A null or unauthorized response does
     * nothing more.
     */
    public void getEmailContent(CustomerContact customerContact) {
        MsgWrapper.showRingProgress(pb_email, tvEmail);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("type", "invoice");
                    formBuilder.add("id", "" + booking.getInvoices().getId());
                    formBuilder.add("customer_id", "" + customer.getId());
                    if (customer_contact_id != -1)
                        formBuilder.add("customer_contact_id", "" + customerContact.getId());

                    EmailResponse emailResponse = RequestWrapper.getEmailContent(formBuilder);
                    // The ring progress is dismissed as soon as the request returns, whatever
                    // the response.
                    MsgWrapper.dismissRingProgress(pb_email, tvEmail);
                    if (emailResponse != null) {
                        if (emailResponse.getAuthrezed()) {
                            if (emailResponse.getMsg() != null) {
                                MsgWrapper.dismissRingProgress(pb_email, tvEmail);
                                MsgWrapper.MsgshowErrorDialog(getString(R.string.Error), emailResponse.getMsg());
                            } else {
                                if (emailResponse.getResultObject() != null) {
                                    MsgWrapper.dismissRingProgress(pb_email, tvEmail);
                                    EmailResponse.ResultObject resObj = emailResponse.getResultObject();
                                    String to = resObj.getTo();
                                    String subject = resObj.getSubject();
                                    String body = resObj.getBody();
                                    String fullPath = resObj.getAttachment_full_path();
                                    String path = resObj.getAttachment();
                                    String cc = resObj.getCc();
                                    // A logged-in user whose show-billing-info flag is set gets
                                    // the editable email screen. Everyone else, including no
                                    // logged-in user, gets the direct send.
                                    if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isShow_billing_info_for_fieldworker()) {
                                        if (customer_contact_id == -1) {
                                            Intent intent = new Intent(EditContactBookingDetailsActivity.this, SendEmailActivity.class);
                                            intent.putExtra("invoiceID", booking.getInvoices().getId());
                                            intent.putExtra("path", path);
                                            intent.putExtra("fullPath", fullPath);
                                            intent.putExtra("to", to);
                                            intent.putExtra("cc", cc);
                                            intent.putExtra("body", body);
                                            intent.putExtra("subject", subject);
                                            // The recipient name shown on the email screen is the
                                            // customer's stored name in customer mode and the
                                            // contact's stored name otherwise. All other extras
                                            // are the same in both modes.
                                            intent.putExtra("toName", customer.getFirst_name1() + " "+customer.getLast_name1());
                                            intent.putExtra("type", "invoice");
                                            startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(EditContactBookingDetailsActivity.this, SendEmailActivity.class);
                                            intent.putExtra("invoiceID", booking.getInvoices().getId());
                                            intent.putExtra("path", path);
                                            intent.putExtra("fullPath", fullPath);
                                            intent.putExtra("to", to);
                                            intent.putExtra("cc", cc);
                                            intent.putExtra("body", body);
                                            intent.putExtra("subject", subject);
                                            intent.putExtra("toName", customerContact.getFirst_name()+ " "+customerContact.getLast_name());
                                            intent.putExtra("type", "invoice");
                                            startActivity(intent);
                                        }
                                    } else {
                                        // The direct send passes the server's to, cc, subject,
                                        // body and full attachment path unchanged. The relative
                                        // attachment path is used only by SendEmailActivity.
                                        SendEmailWithAttachment(booking.getInvoices().getId(), fullPath, to, cc, body, subject);
                                    }
                                }

                            }

                        }
                    }
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    MsgWrapper.dismissRingProgress(pb_email, tvEmail);
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Posts the invoice email with a PDF attachment flag of "1" on its own thread. to, cc and the
     * attachment path are added only when not null. Subject and body go through
     * Utils.fixRequestObjects. A response with a non-null authrezed value and a message shows that
     * message in a snackbar on the toolbar.
     */
    public void SendEmailWithAttachment(int invoiceID, String fullPath, String to, String cc, String body, String subject) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FormBody.Builder formBuilder = new FormBody.Builder();
                    formBuilder.add("type", "invoice");
                    formBuilder.add("id", "" + invoiceID);
                    if (to != null)
                        formBuilder.add("to", to);
                    if (cc != null)
                        formBuilder.add("cc", cc);
                    formBuilder.add("subject", "" + Utils.fixRequestObjects(subject));
                    formBuilder.add("body", "" + Utils.fixRequestObjects(body));
                    formBuilder.add("pdf_attachment", "1");
                    if (fullPath != null)
                        formBuilder.add("attachment_full_path", fullPath);

                    MsgResponse msgResponse = RequestWrapper.sendEmailContent(formBuilder);
                    if (msgResponse != null) {
                        if (msgResponse.getAuthrezed() != null && msgResponse.getMsg() != null) {
                            MsgWrapper.showSnackBar(myToolbar, msgResponse.getMsg());
                        }
                    }
                } catch (JsonSyntaxException ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Posts to the UI thread so the background save and delete threads can call it. Save and
     * delete are always enabled or disabled together, so neither can start while the other runs.
     */
    private void changeSubmitButtonState(final boolean isEnable) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_save.setEnabled(isEnable);
                    tvDeleteContact.setEnabled(isEnable);
                }
            });
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Hides the keyboard first. While a request is running it only shows a please-wait snackbar.
     * Otherwise it finishes without setting a result, so the caller sees the default
     * RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        Utils.hideMyKeyboard(tv_save);
        if (isSaving)
            Snackbar.make(tv_save, MainApplication.sLastActivity.getResources().getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        else
            finish();
    }

    // custom field
    RecyclerView rvCustomField;
    /**
     * Shown while custom fields or properties load. showProgress and dismissProgress swap it with
     * rvCustomField.
     */
    ProgressBar pb_custom_field;
    /**
     * allAttributes is what the custom-field adapter shows and what getSelectedAttribute
     * serializes. allAttributesTemp holds the server's list in received order, and
     * setCustomFieldValues rebuilds allAttributes from it. addAll copies references, so both lists
     * share the same ContractorAttribute objects and edits made through the adapter show in both.
     */
    ArrayList<ContractorAttribute> allAttributes = new ArrayList<>();
    ArrayList<ContractorAttribute> allAttributesTemp = new ArrayList<>();
    /**
     * Created only when the server returns a non-empty attribute list. It wraps allAttributes
     * directly.
     */
    CustomerCustomAttributeAdapter customerCustomAttributeAdapter;

    /**
     * Empties both attribute lists, then, only when online, fetches the company's custom-field
     * definitions and, for users with properties, this customer's properties. customFields are the
     * customer's stored values and are merged in later. Offline, nothing loads and the lists stay
     * empty.
     */
    private void getCustomFieldAndCustomerProperties(Collection<CustomerCustomField> customFields) {
        allAttributes.clear();
        allAttributesTemp.clear();
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showProgress();
                        CustomerCustomAttributesResponse customerCustomAttributesResponse = RequestWrapper.getCompanyCustomerCustomField();
                        GetCustomerProperties customerProperties = null;
                        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isHas_properties())
                            customerProperties = RequestWrapper.getCustomerProperties("contractor", MainApplication.getLoginUser().getAccess_token(), customer.getId(), 0);
                        // Both setters post to the UI thread, and dismissProgress posts after
                        // them. Runnables posted from one thread run in order, so the progress bar
                        // hides only after the adapters are set.
                        setCustomerCustomFieldData(customFields, customerCustomAttributesResponse);
                        setCustomerProperties(customerProperties);
                        dismissProgress();
                    } catch (Exception e) {
                        dismissProgress();
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Reloads only the customer properties, and only when online with a logged-in user who has
     * properties. It reuses the custom-field progress bar.
     */
    public void refreshCustomerProperties() {
        if (MainApplication.isConnected && MainApplication.getLoginUser() != null && MainApplication.getLoginUser().isHas_properties()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        showProgress();
                        GetCustomerProperties customerProperties = RequestWrapper.getCustomerProperties("contractor", MainApplication.getLoginUser().getAccess_token(), customer.getId(), 0);
                        setCustomerProperties(customerProperties);
                        dismissProgress();
                    } catch (Exception e) {
                        dismissProgress();
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Flattens each property and its values into one list, with a matching list of view types.
     * Example: property A with values x and y, then property B with no values, gives [A, x, y, B]
     * and [MAIN, DATA, DATA, MAIN]. Each value is stamped with its parent's property id. A null,
     * unsuccessful or empty response leaves the current adapter in place.
     */
    private void setCustomerProperties(final GetCustomerProperties customerProperties) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (customerProperties != null && customerProperties.isSuccess() && customerProperties.getCustomerProperities() != null && !customerProperties.getCustomerProperities().isEmpty()) {
                        ArrayList<Serializable> list = new ArrayList<>();
                        ArrayList<Integer> viewTypes = new ArrayList<>();
                        for (int i = 0; i < customerProperties.getCustomerProperities().size(); i++) {
                            CustomerProperities customerProperitie = customerProperties.getCustomerProperities().get(i);
                            list.add(customerProperitie);
                            viewTypes.add(CustomerPropertiesEditContactBookingDetailsAdapter.VIEW_MAIN_PROPERTIES);
                            if (customerProperitie != null && customerProperitie.getValues() != null && !customerProperitie.getValues().isEmpty()) {
                                for (int k = 0; k < customerProperitie.getValues().size(); k++) {
                                    customerProperitie.getValues().get(k).setProperty_id(customerProperitie.getProperty_id());
                                    list.add(customerProperitie.getValues().get(k));
                                    viewTypes.add(CustomerPropertiesEditContactBookingDetailsAdapter.VIEW_DATA_PROPERTIES);
                                }
                            }
                        }
                        CustomerPropertiesEditContactBookingDetailsAdapter adapter = new CustomerPropertiesEditContactBookingDetailsAdapter(list, viewTypes, customer_id, EditContactBookingDetailsActivity.this, null);
                        rv_customer_properties.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    dismissProgress();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hides the custom-field list while loading. It posts to the UI thread so the loader threads
     * can call it.
     */
    private void showProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pb_custom_field.setVisibility(View.VISIBLE);
                    rvCustomField.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hides the loading bar and shows rvCustomField again. The error paths of the custom-field
     * code also call it so the spinner does not stay up.
     */
    private void dismissProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    pb_custom_field.setVisibility(View.GONE);
                    rvCustomField.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Shows the flattened customer properties that setCustomerProperties builds. Its layout
     * manager is set in onCreate.
     */
    RecyclerView rv_customer_properties;

    //    ---------------------------------------Add Customer Custom Field--------------------------------------------
    private JSONArray getSelectedAttribute() {
        // temporary ids for the built attribute values, taken from the current time
        int id = (int) (System.currentTimeMillis() & 0xfffffff);
        // Builds the attributes JSON array that sendOnlineCustomer sends, one {attribute_id,
        // value_id} object per visible, filled attribute. Example: a dropdown on attribute 3 with
        // selected value id 7 gives {"attribute_id":3,"value_id":7}. A multiselect with selected
        // ids 4 and 9 gives value_id [4,9]. Hidden and textView attributes add nothing to the
        // JSON. Nothing is added when allAttributes is empty.
        ServiceAttribute serviceAttribute;
        ArrayList<ServiceAttribute> serviceAttributeArrayList = new ArrayList<>();
        JSONArray jsonArr = new JSONArray();
        try {
            if (allAttributes != null && allAttributes.size() > 0) {
                for (ContractorAttribute contractorAttribute : allAttributes) {
                    JSONObject jsonObject = new JSONObject();
                    serviceAttribute = new ServiceAttribute();
                    ServiceAttributeValue serviceAttributeValue = new ServiceAttributeValue();
                    serviceAttributeValue.setService_attribute(serviceAttribute);
                    // The masked time fits in 28 bits, so the cast gives a non-negative int. Each
                    // attribute takes the next id, so ids are unique within one call.
                    serviceAttributeValue.setId(Math.abs(id++));
                    serviceAttribute.setViewTypeContractor(contractorAttribute.getContractor_attribute_type());
                    serviceAttribute.setAttributeID(contractorAttribute.getAttribute_id());
                    serviceAttribute.setId(contractorAttribute.getAttribute_id() + "");
                    serviceAttribute.setServiceAttrubuteName(contractorAttribute.getContractor_attribute_name());
                    serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                    serviceAttribute.setIs_hidden(contractorAttribute.is_hidden());
                    // Hidden attributes only build local ServiceAttribute values: one per list
                    // value when the attribute is a list, otherwise one holding the default value.
                    // None of them are written to the JSON.
                    if (contractorAttribute.is_hidden()) {
                        ArrayList<ServiceAttributeValue> serviceAttributeValues = new ArrayList<>();
                        if (contractorAttribute.getContractor_is_list() && contractorAttribute.getContractorAttributeListValue() != null) {
                            for (ContractorAttributeListValue value : contractorAttribute.getContractorAttributeListValue()) {
                                ServiceAttributeValue temp = new ServiceAttributeValue();
                                temp.setValue(value.getAttribute_value());
                                temp.setService_attribute(serviceAttribute);
                                temp.setId(value.getAttribute_id());
                                serviceAttributeValues.add(temp);
                            }
                        } else {
                            serviceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                            serviceAttributeValues.add(serviceAttributeValue);
                        }
                        serviceAttribute.setServiceAttributeValues(serviceAttributeValues);
                        serviceAttributeArrayList.add(serviceAttribute);
                    } else {
                        switch (contractorAttribute.getContractor_attribute_type()) {
                            // Checkbox, text, long text, date, time and unknown types all send the
                            // attribute's current default value string as value_id.
                            // copyEditedValuesToContractorAttribute or the adapter keeps that
                            // value up to date.
                            case checkbox:
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                serviceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                                jsonObject.put("attribute_id", serviceAttribute.getAttributeID());
                                jsonObject.put("value_id", contractorAttribute.getContractor_attribute_default_value());
                                jsonArr.put(jsonObject);
                                break;
                            case multiselect:
                            case set:
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                Collection<ContractorAttributeListValue> contractorAttributeListValue = contractorAttribute.getContractorAttributeSelectedListValue();
                                JSONArray jsonArray = new JSONArray();
                                if (contractorAttributeListValue != null) {
                                    for (ContractorAttributeListValue item : contractorAttributeListValue) {
                                        try {
                                            jsonArray.put(item.getAttribute_value_id());
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // A multiselect or set with nothing selected adds no JSON entry,
                                // so the request carries nothing for that attribute.
                                if (jsonArray.length() > 0) {
                                    serviceAttributeValue.setValue(jsonArray.toString());
                                    jsonObject.put("attribute_id", serviceAttribute.getAttributeID());
                                    jsonObject.put("value_id", jsonArray);
                                    jsonArr.put(jsonObject);
                                    Log.i("CreateCustomerActivity", "jsonArr" + jsonArray.toString());
                                }
                                break;
                            case Enum:
                            case dropdown:
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                // A dropdown's selected value supplies both the local value text
                                // and its id. With no selection, the attribute value id is set to
                                // "" and no JSON entry is added.
                                if (contractorAttribute.getContractorAttributeSelectedListValue() != null && !contractorAttribute.getContractorAttributeSelectedListValue().isEmpty()) {
                                    for (ContractorAttributeListValue value : contractorAttribute.getContractorAttributeSelectedListValue()) {
                                        serviceAttributeValue.setValue(value.getAttribute_value());
                                        serviceAttributeValue.setAttributeValueID(value.getAttribute_value_id() + "");
                                        jsonObject.put("attribute_id", serviceAttribute.getAttributeID());
                                        jsonObject.put("value_id", value.getAttribute_value_id());
                                        jsonArr.put(jsonObject);
                                    }
                                } else {
                                    serviceAttributeValue.setAttributeValueID("");
                                }
                                break;
                            case text_input:
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                serviceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                                jsonObject.put("attribute_id", serviceAttribute.getAttributeID());
                                jsonObject.put("value_id", contractorAttribute.getContractor_attribute_default_value());
                                jsonArr.put(jsonObject);
                                break;
                            case long_text:
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                serviceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                                jsonObject.put("attribute_id", serviceAttribute.getAttributeID());
                                jsonObject.put("value_id", contractorAttribute.getContractor_attribute_default_value());
                                jsonArr.put(jsonObject);
                                break;
                            case date:
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                serviceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                                jsonObject.put("attribute_id", serviceAttribute.getAttributeID());
                                jsonObject.put("value_id", contractorAttribute.getContractor_attribute_default_value());
                                jsonArr.put(jsonObject);
                                break;
                            case time:
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                serviceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                                jsonObject.put("attribute_id", serviceAttribute.getAttributeID());
                                jsonObject.put("value_id", contractorAttribute.getContractor_attribute_default_value());
                                jsonArr.put(jsonObject);
                                break;
                            case textView:
                                break;
                            default:
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                serviceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                                jsonObject.put("attribute_id", serviceAttribute.getAttributeID());
                                jsonObject.put("value_id", contractorAttribute.getContractor_attribute_default_value());
                                jsonArr.put(jsonObject);
                                break;
                        }
                        ArrayList<ServiceAttributeValue> serviceAttributeValues = new ArrayList<>();
                        serviceAttributeValues.add(serviceAttributeValue);
                        serviceAttribute.setServiceAttributeValues(serviceAttributeValues);
                        serviceAttributeArrayList.add(serviceAttribute);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArr;
    }

    /**
     * Runs on the UI thread. Only a success response with a non-empty result does anything; other
     * types or an empty result leave the list without an adapter. When the customer has stored
     * fields, setCustomFieldValues replaces allAttributes with a sorted, merged copy. Without
     * them, allAttributes keeps the server's order.
     */
    private void setCustomerCustomFieldData(final Collection<CustomerCustomField> customFields, final CustomerCustomAttributesResponse customerCustomAttributesResponse) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (customerCustomAttributesResponse != null && customerCustomAttributesResponse.getType() != null) {
                        switch (customerCustomAttributesResponse.getType()) {
                            case success:
                                if (customerCustomAttributesResponse.getResult() != null && !customerCustomAttributesResponse.getResult().isEmpty()) {
                                    allAttributes.addAll(customerCustomAttributesResponse.getResult());
                                    allAttributesTemp.addAll(customerCustomAttributesResponse.getResult());
                                    if (customFields != null && !customFields.isEmpty())
                                        setCustomFieldValues(customFields);
                                    if (allAttributes != null && !allAttributes.isEmpty()) {
                                        // Created only when allAttributes is non-empty after the
                                        // merge. If every attribute was deleted and unused, no
                                        // adapter is set.
                                        customerCustomAttributeAdapter = new CustomerCustomAttributeAdapter(EditContactBookingDetailsActivity.this, allAttributes);
                                        rvCustomField.setAdapter(customerCustomAttributeAdapter);
                                    }
                                }
                                break;
                        }
                    }
                } catch (Exception e) {
                    dismissProgress();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Rebuilds allAttributes from a sorted copy of allAttributesTemp and pairs each attribute with
     * the customer's first stored field that has the same attribute_id. Deleted attributes the
     * customer never used are dropped. List values that are deleted stay only if a stored value
     * refers to their attribute_value_id. An exception stops the rebuild and hides the progress.
     */
    private void setCustomFieldValues(Collection<CustomerCustomField> customFields) {
        try {
            allAttributes.clear();
            if (customFields != null && allAttributesTemp != null && !allAttributesTemp.isEmpty()) {
                // sortedAttributes gets a new list, so the order of allAttributesTemp is left
                // alone. The elements are the same objects either way.
                ArrayList<ContractorAttribute> tempOrderedAttributes = ContractorAttribute.sortedAttributes(new ArrayList<>(allAttributesTemp));
                for (ContractorAttribute contractorAttribute : tempOrderedAttributes) {
                    CustomerCustomField customerCustomField = null;
                    for (CustomerCustomField temp : customFields) {
                        if (temp.getAttribute_id() == contractorAttribute.getAttribute_id()) {
                            customerCustomField = temp;
                            break;
                        }
                    }

                    if (contractorAttribute.is_deleted()) {
                        if (customerCustomField == null) {
                            continue;
                        }
                        // Worked case: list values {1 live, 2 deleted, 3 deleted} and a stored
                        // value id "2" keep [1, 2] and drop 3.
                        if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                            ArrayList<ContractorAttributeListValue> contractorAttributeListValues = new ArrayList<>();
                            for (ContractorAttributeListValue tempContractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                                if (!tempContractorAttributeListValue.is_deleted())
                                    contractorAttributeListValues.add(tempContractorAttributeListValue);
                                else if (customerCustomField.getCustomerCustomFieldValues() != null && !customerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                                    for (CustomerCustomFieldValues val : customerCustomField.getCustomerCustomFieldValues()) {
                                        // There is no try around this parse, so a non-numeric
                                        // stored id falls to the outer catch and ends the whole
                                        // rebuild. The branch below wraps the same parse so only
                                        // that one value is skipped.
                                        if (Integer.parseInt(val.getAttributeValueID()) == tempContractorAttributeListValue.getAttribute_value_id()) {
                                            contractorAttributeListValues.add(tempContractorAttributeListValue);
                                            break;
                                        }
                                    }
                                }
                            }
                            contractorAttribute.setContractorAttributeListValue(contractorAttributeListValues);
                        }
                    } else if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                        ArrayList<ContractorAttributeListValue> contractorAttributeListValues = new ArrayList<>();
                        for (ContractorAttributeListValue tempContractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                            if (!tempContractorAttributeListValue.is_deleted())
                                contractorAttributeListValues.add(tempContractorAttributeListValue);
                            else if (customerCustomField != null && customerCustomField.getCustomerCustomFieldValues() != null && !customerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                                for (CustomerCustomFieldValues val : customerCustomField.getCustomerCustomFieldValues()) {
                                    try {
                                        if (Integer.parseInt(val.getAttributeValueID()) == tempContractorAttributeListValue.getAttribute_value_id()) {
                                            contractorAttributeListValues.add(tempContractorAttributeListValue);
                                            break;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                        contractorAttribute.setContractorAttributeListValue(contractorAttributeListValues);
                    }
                    if (customerCustomField != null)
                        copyEditedValuesToContractorAttribute(contractorAttribute, customerCustomField);
                    // The current value and selection are recorded as the Original copies after
                    // merging. Clearing first keeps the Original selection from keeping entries
                    // from an earlier run.
                    contractorAttribute.setContractor_attribute_default_value_Original(contractorAttribute.getContractor_attribute_default_value());
                    contractorAttribute.getContractorAttributeSelectedListValueOriginal().clear();
                    contractorAttribute.getContractorAttributeSelectedListValueOriginal().addAll(contractorAttribute.getContractorAttributeSelectedListValue());
                    allAttributes.add(contractorAttribute);
                }
            }
        } catch (Exception e) {
            dismissProgress();
            e.printStackTrace();
        }
    }

    /**
     * Copies the customer's stored values onto the attribute according to its type. For checkbox,
     * text input, long text and unknown types, each stored value overwrites the default, so the
     * last one wins. Dropdown and enum add every list value whose id matches a parsed stored
     * attribute value id, and a non-numeric id is skipped for that value only. textView copies
     * nothing.
     */
    private void copyEditedValuesToContractorAttribute(ContractorAttribute contractorAttribute, CustomerCustomField customerCustomField) {
        switch (contractorAttribute.getContractor_attribute_type()) {
            case checkbox:
                if (customerCustomField.getCustomerCustomFieldValues() != null && !customerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    for (CustomerCustomFieldValues values : customerCustomField.getCustomerCustomFieldValues()) {
                        contractorAttribute.setContractor_attribute_default_value(values.getValue());
                    }
                }
                break;
            case multiselect:
            case set:
                try {
                    // For multiselect and set, each stored value's text is a JSON array of objects
                    // that have "value" and "attribute_value_id". Example:
                    // [{"value":"Red","attribute_value_id":"12"}] selects the list value with id
                    // 12. The id comparison is a case-insensitive string match. Any parse error is
                    // recorded and ends the matching for this attribute.
                    if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                        for (ContractorAttributeListValue origContractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                            if (customerCustomField.getCustomerCustomFieldValues() != null && !customerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                                for (CustomerCustomFieldValues customFiledValue : customerCustomField.getCustomerCustomFieldValues()) {
                                    String selectedAttributeVal = "";
                                    if (customFiledValue.getValue() != null && !customFiledValue.getValue().isEmpty()) {
                                        JSONArray valArray = new JSONArray(customFiledValue.getValue());
                                        for (int k = 0; k < valArray.length(); k++) {
                                            JSONObject valObject = valArray.getJSONObject(k);
                                            if (valObject != null && !valObject.isNull("value")) {
                                                selectedAttributeVal = valObject.getString("value");
                                                if (valObject.getString("attribute_value_id").equalsIgnoreCase(String.valueOf(origContractorAttributeListValue.getAttribute_value_id()))) {
                                                    contractorAttribute.getContractorAttributeSelectedListValue().add(origContractorAttributeListValue);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case Enum:
            case dropdown:
                if (contractorAttribute.getContractorAttributeListValue() != null && !contractorAttribute.getContractorAttributeListValue().isEmpty()) {
                    for (ContractorAttributeListValue origContractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                        if (customerCustomField.getCustomerCustomFieldValues() != null && !customerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                            for (CustomerCustomFieldValues customFiledValue : customerCustomField.getCustomerCustomFieldValues()) {
                                try {
                                    if (origContractorAttributeListValue.getAttribute_value_id() == Integer.parseInt(customFiledValue.getAttributeValueID())) {
                                        contractorAttribute.getContractorAttributeSelectedListValue().add(origContractorAttributeListValue);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                break;
            case text_input:
                if (customerCustomField.getCustomerCustomFieldValues() != null && !customerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    for (CustomerCustomFieldValues values : customerCustomField.getCustomerCustomFieldValues()) {
                        contractorAttribute.setContractor_attribute_default_value(values.getValue());
                    }
                }
                break;
            case long_text:
                if (customerCustomField.getCustomerCustomFieldValues() != null && !customerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    for (CustomerCustomFieldValues values : customerCustomField.getCustomerCustomFieldValues()) {
                        contractorAttribute.setContractor_attribute_default_value(values.getValue());
                    }
                }
                break;
            case date:
                if (customerCustomField.getCustomerCustomFieldValues() != null && !customerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    for (CustomerCustomFieldValues values : customerCustomField.getCustomerCustomFieldValues()) {
                        // A blank date, or the literal text "date", is replaced by today formatted
                        // with Utils.sdfDayDate. Any other text is kept as stored.
                        String dateVal = values.getValue() + "";
                        if (dateVal.trim().equalsIgnoreCase("") || dateVal.trim().equalsIgnoreCase("date")) {
                            dateVal = Utils.sdfDayDate.format(new Date());
                        }
                        contractorAttribute.setContractor_attribute_default_value(dateVal);
                    }
                }
                break;
            case time:
                if (customerCustomField.getCustomerCustomFieldValues() != null && !customerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    for (CustomerCustomFieldValues values : customerCustomField.getCustomerCustomFieldValues()) {
                        // A blank time, or the literal text "time", is replaced by the current
                        // moment, formatted with the same Utils.sdfDayDate used for dates. Any
                        // other text is kept as stored.
                        String timeVal = values.getValue() + "";
                        if (timeVal.trim().equalsIgnoreCase("") || timeVal.trim().equalsIgnoreCase("time")) {
                            timeVal = Utils.sdfDayDate.format(new Date());
                        }
                        contractorAttribute.setContractor_attribute_default_value(timeVal);
                    }
                }
                break;
            case textView:
                break;
            default:
                if (customerCustomField.getCustomerCustomFieldValues() != null && !customerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    for (CustomerCustomFieldValues values : customerCustomField.getCustomerCustomFieldValues()) {
                        contractorAttribute.setContractor_attribute_default_value(values.getValue());
                    }
                }
                break;
        }
    }
}
