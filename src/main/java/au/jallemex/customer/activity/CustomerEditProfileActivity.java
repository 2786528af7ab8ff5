/*
 * Edits a customer's basic profile: first and last name, up to three each of mobiles, phones and
 * emails, and company-defined custom fields. The form is filled from the BasicProfile in the
 * intent extra "basicProfile", and a worker thread fetches the custom field definitions and merges
 * the customer's saved values into them. The contacts list stays grouped as mobiles, then phones,
 * then emails, and the save, copy-back and error-mapping loops rely on that order. Saving
 * validates on the UI thread, posts a form on a worker thread, and on success writes the edits
 * into the profile and returns it.
 */
package au.jallemex.customer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.ContactNumbersResponse;
import au.jallemex.app.api.respone.CustomerCustomAttributesResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.ContractorAttribute;
import au.jallemex.app.db.table.ContractorAttributeListValue;
import au.jallemex.app.db.table.CustomerCustomField;
import au.jallemex.app.db.table.CustomerCustomFieldValues;
import au.jallemex.app.db.table.ServiceAttribute;
import au.jallemex.app.db.table.ServiceAttributeValue;
import au.jallemex.customer.adapter.CustomerAddProfileContactsAdapter;
import au.jallemex.customer.adapter.CustomerCustomFieldAdapter;
import au.jallemex.customer.db.ContactDetail;
import au.jallemex.customer.dialog.CustomerAddProfileContactsDialog;
import au.jallemex.customer.interfaces.OnAddContact;
import au.jallemex.customer.response.customerproperties.CustomerProfileResponse;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.joanzapata.iconify.widget.IconTextView;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomerEditProfileActivity extends CustomerBaseActivity implements OnAddContact {

    /**
     * tvBack shows the screen title set in onCreate, and ta_back is the tappable back control
     * wired to onBackPressed.
     */
    TextView tvBack, ta_back;
    Toolbar myToolbar;
    IconTextView ta_search;
    EditText ed_first_name, ed_last_name;
    TextInputLayout til_first_name, til_last_name;
    /**
     * tvErrorNumber collects form-level contact errors from checkValidation, each one on its own
     * line after a newline; tv_save starts a save and stays disabled while one is running.
     */
    TextView tvErrorNumber, tv_save;
    /**
     * Renders the contacts rows; its per-type counts (getMobileCount, getPhoneCount,
     * getEmailCount) drive the limits in onAddContact and the count rules in checkValidation.
     */
    private CustomerAddProfileContactsAdapter adapter;

    /**
     * Profile read from the intent in getData; after a successful save setDataToObject updates it
     * in place, and it is then handed back to the caller in the result intent.
     */
    CustomerProfileResponse.BasicProfile basicProfile;
    /**
     * Kept in the order mobiles, phones, emails. checkValidation and validationsForNumbers treat
     * child row i of lv_basic__customer_contacts as contacts.get(i), and saveData and
     * setDataToObject number the entries of each type by their position in this list.
     */
    List<ContactDetail> contacts = new ArrayList<>();
    RecyclerView lv_basic__customer_contacts, rv_custom_field;
    ProgressBar pb_save;
    /**
     * Set on the UI thread before the save thread starts and cleared when that thread ends;
     * onBackPressed refuses to close the screen while it is true.
     */
    boolean isSaving = false;
    /**
     * Attributes shown by customerCustomFieldAdapter and read by getSelectedAttribute when saving.
     * setCustomFieldValues rebuilds it from allAttributesTemp after filtering.
     */
    ArrayList<ContractorAttribute> allAttributes = new ArrayList<>();
    /**
     * Unfiltered copy of the server's attribute list, kept so that setCustomFieldValues can sort
     * and filter afresh after it clears allAttributes.
     */
    ArrayList<ContractorAttribute> allAttributesTemp = new ArrayList<>();
    CustomerCustomFieldAdapter customerCustomFieldAdapter;
    /**
     * Token read from the "CUSTOMER_SETTING" preferences in onCreate; used only for the custom
     * field request in getCustomFieldData.
     */
    String access_token;
    /**
     * rv_progress and ll_container are swapped by showEditProgress and dismissEditProgress, so
     * exactly one of them is visible while the custom fields load.
     */
    ViewGroup rv_progress, ll_container;

    /**
     * Binds the views, sets up both lists, loads the profile through getData, and only then
     * attaches the click listeners. getData also starts the background fetch of custom fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_edit_profile);
        CustomerUtils.setHardwareAcceleratedON(getWindow());

        myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        tvBack = (TextView) findViewById(R.id.tv_back);
        ta_back = (TextView) findViewById(R.id.ta_back);
        ta_search = (IconTextView) findViewById(R.id.ta_search);
        ed_first_name = (EditText) findViewById(R.id.ed_first_name);
        ed_last_name = (EditText) findViewById(R.id.ed_last_name);
        tv_save = (TextView) findViewById(R.id.tv_save);
        til_first_name = (TextInputLayout) findViewById(R.id.til_first_name);
        til_last_name = (TextInputLayout) findViewById(R.id.til_last_name);
        pb_save = (ProgressBar) findViewById(R.id.pb_save);
        tvErrorNumber = (TextView) findViewById(R.id.tv_error_number);
        lv_basic__customer_contacts = (RecyclerView) findViewById(R.id.lv_basic__customer_contacts);
        LinearLayout ll_add_contacts = (LinearLayout) findViewById(R.id.ll_add_contacts);
        rv_custom_field = (RecyclerView) findViewById(R.id.rv_custom_field);
        rv_progress = (ViewGroup) findViewById(R.id.rv_progress);
        ll_container = (ViewGroup) findViewById(R.id.ll_container);

        // The toolbar reuses a shared layout, so the title is set to the edit-profile string and
        // the search icon is hidden on this screen.
        setSupportActionBar(myToolbar);
        tvBack.setText(getResources().getString(R.string.edit_profile));
        ta_search.setVisibility(View.GONE);

        // Makes the content root able to take focus, including in touch mode, so focus has
        // somewhere to go other than the text fields.
        View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
        rootView.setFocusable(true);
        rootView.setFocusableInTouchMode(true);

        // The stored value is read under the key "access_code"; if it is absent the token is an
        // empty string and the custom field request is still sent with it.
        SharedPreferences sp = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        access_token = sp.getString("access_code", "");

        // Both lists have nested scrolling turned off, so they scroll with the enclosing layout
        // instead of scrolling on their own.
        lv_basic__customer_contacts.setNestedScrollingEnabled(false);
        LinearLayoutManager llm_contacts = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        lv_basic__customer_contacts.setLayoutManager(llm_contacts);

        rv_custom_field.setNestedScrollingEnabled(false);
        LinearLayoutManager llm_custom_field = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rv_custom_field.setLayoutManager(llm_custom_field);

        // Runs before any listener is set, so the contacts adapter exists before the save button
        // can call checkValidation.
        getData();

        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                try {
                    // The control is disabled before anything else so a quick second tap does
                    // nothing; it is re-enabled through CustomerUtils.enableClick after
                    // onBackPressed returns.
                    ta_back.setEnabled(false);
                    CustomerUtils.hideMyKeyboard(view);
                    onBackPressed();
                    CustomerUtils.enableClick(ta_back);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });

        ll_add_contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled for the same double-tap reason. Contacts entered in the dialog reach
                // the list through onAddContact, the OnAddContact callback that this activity
                // implements.
                ll_add_contacts.setEnabled(false);
                try {
                    CustomerAddProfileContactsDialog dialog = new CustomerAddProfileContactsDialog();
                    dialog.show(getSupportFragmentManager(), "CustomerAddProfileContactsDialog");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                CustomerUtils.enableClick(ll_add_contacts);
            }
        });

        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The button stays disabled for the whole attempt. Every path here that does
                    // not start saveData re-enables it at once, and saveData re-enables it when
                    // its worker thread ends.
                    tv_save.setEnabled(false);
                    // checkValidation runs every rule and marks every failing field before
                    // returning, so the user sees all problems at once and not only the first.
                    boolean isValid = checkValidation();
                    if (isValid) {
                        // With no connection the request is never sent and a no-connection message
                        // is shown, and isSaving stays false.
                        if (MainApplication.isConnected) {
                            saveData();
                        } else {
                            tv_save.setEnabled(true);
                            MsgWrapper.MsgNoInternetConnection();
                        }
                    } else {
                        tv_save.setEnabled(true);
                    }
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Hides the form and shows the progress view. Posted with runOnUiThread because
     * getCustomFieldData calls it from its worker thread.
     */
    private void showEditProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rv_progress.setVisibility(View.VISIBLE);
                ll_container.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Shows the form again and hides the progress view, also posted to the UI thread because it is
     * called from the fetch thread.
     */
    private void dismissEditProgress() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ll_container.setVisibility(View.VISIBLE);
                rv_progress.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Converts each non-blank phone or email field of the profile into a ContactDetail, in the
     * order mobile1 to 3, phone1 to 3, email1 to 3, so the list starts grouped by type. Null or
     * blank fields are skipped, so a profile with only mobile2 set yields a single mobile, which
     * saveData later sends as mobile1.
     */
    private void getData() {
        try {
            if (getIntent() != null) {
                basicProfile = (CustomerProfileResponse.BasicProfile) getIntent().getSerializableExtra("basicProfile");
            }

            // Holds email1 as received, even when it is blank, and is passed to the adapter; it
            // stays empty when there is no profile or email1 is null.
            String sCustomerEmail = "";
            /// Set Data
            if (basicProfile != null) {
                ed_first_name.setText(basicProfile.getFirst_name());
                ed_last_name.setText(basicProfile.getLast_name());

                // fixViewMobilePhoneNumber splits the stored number into parts. With more than one
                // part, parts 1 and 0 both go into the contact; with a single part, an empty
                // string takes the place of part 0. Each of the five fields below repeats this
                // pattern.
                if (basicProfile.getMobile1() != null && !basicProfile.getMobile1().trim().equalsIgnoreCase("")) {
                    String[] arrayPhone = CustomerUtils.fixViewMobilePhoneNumber(basicProfile.getMobile1());
                    if (arrayPhone.length > 1) {
                        contacts.add(new ContactDetail(ContactDetail.Type.MOBILE, 10, true, arrayPhone[1], 0, arrayPhone[0], false));
                    } else {
                        contacts.add(new ContactDetail(ContactDetail.Type.MOBILE, 10, true, arrayPhone[0], 0, "", false));
                    }
                }
                if (basicProfile.getMobile2() != null && !basicProfile.getMobile2().trim().equalsIgnoreCase("")) {
                    String[] arrayPhone = CustomerUtils.fixViewMobilePhoneNumber(basicProfile.getMobile2());
                    if (arrayPhone.length > 1) {
                        contacts.add(new ContactDetail(ContactDetail.Type.MOBILE, 10, true, arrayPhone[1], 0, arrayPhone[0], false));
                    } else {
                        contacts.add(new ContactDetail(ContactDetail.Type.MOBILE, 10, true, arrayPhone[0], 0, "", false));
                    }
                }
                if (basicProfile.getMobile3() != null && !basicProfile.getMobile3().trim().equalsIgnoreCase("")) {
                    String[] arrayPhone = CustomerUtils.fixViewMobilePhoneNumber(basicProfile.getMobile3());
                    if (arrayPhone.length > 1) {
                        contacts.add(new ContactDetail(ContactDetail.Type.MOBILE, 10, true, arrayPhone[1], 0, arrayPhone[0], false));
                    } else {
                        contacts.add(new ContactDetail(ContactDetail.Type.MOBILE, 10, true, arrayPhone[0], 0, "", false));
                    }
                }

                // Phone numbers are split in the same way as mobiles and differ only in being
                // typed PHONE, which places them after every mobile in the list.
                if (basicProfile.getPhone1() != null && !basicProfile.getPhone1().trim().equalsIgnoreCase("")) {
                    String[] arrayPhone = CustomerUtils.fixViewMobilePhoneNumber(basicProfile.getPhone1());
                    if (arrayPhone.length > 1) {
                        contacts.add(new ContactDetail(ContactDetail.Type.PHONE, 10, true, arrayPhone[1], 0, arrayPhone[0], false));
                    } else {
                        contacts.add(new ContactDetail(ContactDetail.Type.PHONE, 10, true, arrayPhone[0], 0, "", false));
                    }
                }
                if (basicProfile.getPhone2() != null && !basicProfile.getPhone2().trim().equalsIgnoreCase("")) {
                    String[] arrayPhone = CustomerUtils.fixViewMobilePhoneNumber(basicProfile.getPhone2());
                    if (arrayPhone.length > 1) {
                        contacts.add(new ContactDetail(ContactDetail.Type.PHONE, 10, true, arrayPhone[1], 0, arrayPhone[0], false));
                    } else {
                        contacts.add(new ContactDetail(ContactDetail.Type.PHONE, 10, true, arrayPhone[0], 0, "", false));
                    }
                }
                if (basicProfile.getPhone3() != null && !basicProfile.getPhone3().trim().equalsIgnoreCase("")) {
                    String[] arrayPhone = CustomerUtils.fixViewMobilePhoneNumber(basicProfile.getPhone3());
                    if (arrayPhone.length > 1) {
                        contacts.add(new ContactDetail(ContactDetail.Type.PHONE, 10, true, arrayPhone[1], 0, arrayPhone[0], false));
                    } else {
                        contacts.add(new ContactDetail(ContactDetail.Type.PHONE, 10, true, arrayPhone[0], 0, "", false));
                    }
                }

                // Emails are stored verbatim with no splitting. They are added last, so they come
                // after every mobile and phone.
                if (basicProfile.getEmail1() != null && !basicProfile.getEmail1().trim().equalsIgnoreCase("")) {
                    contacts.add(new ContactDetail(ContactDetail.Type.EMAIL, 10, true, basicProfile.getEmail1(), 0, "", false));
                }
                if (basicProfile.getEmail1() != null) {
                    sCustomerEmail = basicProfile.getEmail1();
                }
                if (basicProfile.getEmail2() != null && !basicProfile.getEmail2().trim().equalsIgnoreCase("")) {
                    contacts.add(new ContactDetail(ContactDetail.Type.EMAIL, 10, true, basicProfile.getEmail2(), 0, "", false));
                }
                if (basicProfile.getEmail3() != null && !basicProfile.getEmail3().trim().equalsIgnoreCase("")) {
                    contacts.add(new ContactDetail(ContactDetail.Type.EMAIL, 10, true, basicProfile.getEmail3(), 0, "", false));
                }
            }
            // The adapter is created even without a profile, showing an empty list, so
            // checkValidation and onAddContact can still read its counts.
            adapter = new CustomerAddProfileContactsAdapter(this, contacts, sCustomerEmail);
            lv_basic__customer_contacts.setAdapter(adapter);

            // Starts loading custom fields with the profile's saved values. When basicProfile is
            // null this call throws, the catch below records the exception, and no custom fields
            // are loaded.
            getCustomFieldData(basicProfile.getCustomFields());

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Builds the edit form and posts it on a worker thread so the blocking request stays off the
     * UI thread. The result decides between finishing with the updated profile and showing errors
     * in place.
     */
    private void saveData() {
        // Set before the thread starts, so a back press made at any moment of the save is refused,
        // even before the request goes out.
        isSaving = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MsgWrapper.showRingProgress(pb_save, tv_save);

                    // The custom fields are turned into JSON from allAttributes before the form is
                    // built; if nothing was fetched this is an empty array.
                    final JSONArray customFieldsArray = getSelectedAttribute();

                    FormBody.Builder formBody = new FormBody.Builder();

                    // The form takes its token from CustomerUtils.accessToken, while the
                    // preference value held in access_token is used only for the custom field
                    // request.
                    formBody.add("access_token", CustomerUtils.accessToken);
                    formBody.add("customer_id", "" + basicProfile.getCustomer_id());
                    // The title is always sent as "mr"; the screen has no field for it.
                    formBody.add("title", "mr");
                    formBody.add("first_name", "" + ed_first_name.getText().toString());
                    formBody.add("last_name", "" + ed_last_name.getText().toString());

                    /// Second and third contact names and fax are sent empty
                    formBody.add("title2", "");
                    formBody.add("first_name2", "");
                    formBody.add("last_name2", "");

                    formBody.add("title3", "");
                    formBody.add("first_name3", "");
                    formBody.add("last_name3", "");
                    formBody.add("fax", "");


                    // Each contact type has its own counter, so the nth contact of a type goes to
                    // the field with suffix n+1. For [mobile a, mobile b, phone c, email d] the
                    // form gets mobile1=a, mobile2=b, phone1=c and email1=d, and mobile3, phone2,
                    // phone3, email2 and email3 are left out of the form. A fourth contact of one
                    // type is counted but not sent.
                    int iMobileCount = 0;
                    int iPhoneCount = 0;
                    int iEmailCount = 0;
                    for (int i = 0; i < contacts.size(); i++) {
                        if (contacts.get(i).getType() == ContactDetail.Type.MOBILE) {
                            if (iMobileCount == 0) {
                                // Mobiles and phones are recombined from their two parts with
                                // CustomerUtils.saveMobileNumber, which reverses the split done in
                                // getData.
                                formBody.add("mobile1", CustomerUtils.saveMobileNumber(contacts.get(i).getCountry_code(), contacts.get(i).getValue()));
                            } else if (iMobileCount == 1) {
                                formBody.add("mobile2", CustomerUtils.saveMobileNumber(contacts.get(i).getCountry_code(), contacts.get(i).getValue()));
                            } else if (iMobileCount == 2) {
                                formBody.add("mobile3", CustomerUtils.saveMobileNumber(contacts.get(i).getCountry_code(), contacts.get(i).getValue()));
                            }
                            iMobileCount++;
                        } else if (contacts.get(i).getType() == ContactDetail.Type.PHONE) {
                            if (iPhoneCount == 0) {
                                formBody.add("phone1", CustomerUtils.saveMobileNumber(contacts.get(i).getCountry_code(), contacts.get(i).getValue()));
                            } else if (iPhoneCount == 1) {
                                formBody.add("phone2", CustomerUtils.saveMobileNumber(contacts.get(i).getCountry_code(), contacts.get(i).getValue()));
                            } else if (iPhoneCount == 2) {
                                formBody.add("phone3", CustomerUtils.saveMobileNumber(contacts.get(i).getCountry_code(), contacts.get(i).getValue()));
                            }
                            iPhoneCount++;
                        } else if (contacts.get(i).getType() == ContactDetail.Type.EMAIL) {
                            if (iEmailCount == 0) {
                                formBody.add("email1", contacts.get(i).getValue());
                            } else if (iEmailCount == 1) {
                                formBody.add("email2", contacts.get(i).getValue());
                            } else if (iEmailCount == 2) {
                                formBody.add("email3", contacts.get(i).getValue());
                            }
                            iEmailCount++;
                        }
                    }
                    // The attributes are sent as one JSON array string of attribute_id and
                    // value_id pairs built by getSelectedAttribute.
                    formBody.add("attributes", customFieldsArray.toString());

                    // A blocking network call, made on this worker thread.
                    MsgTypeResponse msgTypeResponse = RequestWrapper.editBasicCustomerProfile(formBody);

                    // A null response changes nothing except that the button is re-enabled and the
                    // progress indicator is hidden below.
                    if (msgTypeResponse != null) {
                        switch (msgTypeResponse.getType()) {
                            case success:

                                // The server's returned custom fields, together with the edited
                                // names and contacts, are written into basicProfile before it is
                                // returned to the caller.
                                setDataToObject(msgTypeResponse.getCustomFields());

                                Intent returnIntent = new Intent();
                                returnIntent.putExtra("basicProfile", basicProfile);
                                // Returns the updated profile under "basicProfile" with result
                                // code 22; the caller must check for that code to pick up the
                                // changes.
                                setResult(22, returnIntent);
                                finish();
                                break;
                            case error:
                                // Per-number server errors are shown on the matching rows; any
                                // other error is shown as a dialog with the server's message.
                                // Response types other than success and error do nothing here.
                                if (msgTypeResponse.getContact_numbers() != null) {
                                    validationsForNumbers(msgTypeResponse.getContact_numbers(), contacts, lv_basic__customer_contacts);
                                } else {
                                    MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), msgTypeResponse.getMsg());
                                }
                                break;
                        }
                    }

                    // Posted to the UI thread because this code runs on the save thread. This also
                    // runs after finish on success, which does no harm.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tv_save.setEnabled(true);
                        }
                    });
                    MsgWrapper.dismissRingProgress(pb_save, tv_save);

                } catch (Exception e) {
                    // If anything throws, the button is still re-enabled, so the user can try
                    // again.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            tv_save.setEnabled(true);
                        }
                    });
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                    isSaving = false;
                }
                // Cleared on both the normal and the exception path, so back navigation works
                // again after any outcome.
                isSaving = false;
            }
        }).start();
    }

    /**
     * Inserts a new contact at a position that keeps the mobiles, phones, emails grouping,
     * refusing a type that already has three. For two mobiles, one phone and one email, a new
     * phone goes in at index 2+1=3, before the email, and a new mobile goes in at index 2.
     */
    @Override
    public void onAddContact(final ContactDetail mContactDetail) {
        try {
            switch (mContactDetail.getType()) {
                case MOBILE:
                    // The limit uses the adapter's count and not the list, so the adapter's counts
                    // must agree with the contents of contacts.
                    if (adapter.getMobileCount() < 3) {
                        contacts.add(adapter.getMobileCount(), mContactDetail);
                        adapter.notifyDataSetChanged();
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.customerContactFragment_reach_limit_title),
                                getString(R.string.customerContactFragment_reach_mobile_limit));
                    }
                    break;
                case PHONE:
                    if (adapter.getPhoneCount() < 3) {
                        // Phones go directly after the last existing phone, which is the index
                        // after all mobiles and phones.
                        contacts.add((adapter.getMobileCount() + adapter.getPhoneCount()), mContactDetail);
                        adapter.notifyDataSetChanged();
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.customerContactFragment_reach_limit_title),
                                getString(R.string.customerContactFragment_reach_phone_limit));
                    }
                    break;
                case EMAIL:
                    if (adapter.getEmailCount() < 3) {
                        // Emails are always appended at the end, behind every mobile and phone.
                        contacts.add(contacts.size(), mContactDetail);
                        adapter.notifyDataSetChanged();
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getResources().getString(R.string.customerContactFragment_reach_limit_title),
                                getString(R.string.customerContactFragment_reach_email_limit));
                    }
                    break;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Repeats the mapping used by saveData, so after a successful save the profile holds exactly
     * what was sent. All nine contact fields are blanked first, so a contact removed on this
     * screen ends up as "" and does not keep its old value.
     */
    private void setDataToObject(ArrayList<CustomerCustomField> customerCustomField) {
        try {
            basicProfile.setFirst_name(ed_first_name.getText().toString());
            basicProfile.setLast_name(ed_last_name.getText().toString());

            /// Clear contacts before filling them from the list
            basicProfile.setMobile1("");
            basicProfile.setMobile2("");
            basicProfile.setMobile3("");
            basicProfile.setPhone1("");
            basicProfile.setPhone2("");
            basicProfile.setPhone3("");
            basicProfile.setEmail1("");
            basicProfile.setEmail2("");
            basicProfile.setEmail3("");

            int iMobileCount = 0;
            int iPhoneCount = 0;
            int iEmailCount = 0;
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i).getType() == ContactDetail.Type.MOBILE) {
                    if (iMobileCount == 0) {
                        basicProfile.setMobile1(CustomerUtils.saveMobileNumber(contacts.get(i).getCountry_code(), contacts.get(i).getValue()));
                    } else if (iMobileCount == 1) {
                        basicProfile.setMobile2(CustomerUtils.saveMobileNumber(contacts.get(i).getCountry_code(), contacts.get(i).getValue()));
                    } else if (iMobileCount == 2) {
                        basicProfile.setMobile3(CustomerUtils.saveMobileNumber(contacts.get(i).getCountry_code(), contacts.get(i).getValue()));
                    }
                    iMobileCount++;
                } else if (contacts.get(i).getType() == ContactDetail.Type.PHONE) {
                    if (iPhoneCount == 0) {
                        basicProfile.setPhone1(CustomerUtils.saveMobileNumber(contacts.get(i).getCountry_code(), contacts.get(i).getValue()));
                    } else if (iPhoneCount == 1) {
                        basicProfile.setPhone2(CustomerUtils.saveMobileNumber(contacts.get(i).getCountry_code(), contacts.get(i).getValue()));
                    } else if (iPhoneCount == 2) {
                        basicProfile.setPhone3(CustomerUtils.saveMobileNumber(contacts.get(i).getCountry_code(), contacts.get(i).getValue()));
                    }
                    iPhoneCount++;
                } else if (contacts.get(i).getType() == ContactDetail.Type.EMAIL) {
                    if (iEmailCount == 0) {
                        basicProfile.setEmail1(contacts.get(i).getValue());
                    } else if (iEmailCount == 1) {
                        basicProfile.setEmail2(contacts.get(i).getValue());
                    } else if (iEmailCount == 2) {
                        basicProfile.setEmail3(contacts.get(i).getValue());
                    }
                    iEmailCount++;
                }
            }
            // The response's custom fields are copied into a new list that replaces the profile's
            // list.
            basicProfile.setCustomFields(new ArrayList<>(customerCustomField));
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Shows server-side number errors on the matching contact rows. Every flag is cleared first,
     * then the nth mobile or phone takes the server message for mobile or phone n+1 when that
     * message is non-blank. Emails are never flagged here. It is static and takes the list and
     * view as arguments, and it reaches the UI through MainApplication.sLastActivity because
     * saveData calls it from a worker thread.
     */
    public static void validationsForNumbers(ContactNumbersResponse mContactNumbersResponse, List<ContactDetail> contacts, RecyclerView lv_contacts) {
        try {
            for (int i = 0; i < contacts.size(); i++) {
                contacts.get(i).setError(false);
            }
            // The same per-type counting as saveData, so for [mobile a, mobile b, phone c] an
            // error under mobile2 lands on b and one under phone1 lands on c.
            int iMobileCount = 0;
            int iPhoneCount = 0;
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i).getType() == ContactDetail.Type.MOBILE) {
                    if (iMobileCount == 0) {
                        if (mContactNumbersResponse.getMobile1() != null && !mContactNumbersResponse.getMobile1().trim().equalsIgnoreCase("")) {
                            contacts.get(i).setError(true);
                            contacts.get(i).setMsg(mContactNumbersResponse.getMobile1());
                        }
                    } else if (iMobileCount == 1) {
                        if (mContactNumbersResponse.getMobile2() != null && !mContactNumbersResponse.getMobile2().trim().equalsIgnoreCase("")) {
                            contacts.get(i).setError(true);
                            contacts.get(i).setMsg(mContactNumbersResponse.getMobile2());
                        }
                    } else if (iMobileCount == 2) {
                        if (mContactNumbersResponse.getMobile3() != null && !mContactNumbersResponse.getMobile3().trim().equalsIgnoreCase("")) {
                            contacts.get(i).setError(true);
                            contacts.get(i).setMsg(mContactNumbersResponse.getMobile3());
                        }
                    }
                    iMobileCount++;
                } else if (contacts.get(i).getType() == ContactDetail.Type.PHONE) {
                    if (iPhoneCount == 0) {
                        if (mContactNumbersResponse.getPhone1() != null && !mContactNumbersResponse.getPhone1().trim().equalsIgnoreCase("")) {
                            contacts.get(i).setError(true);
                            contacts.get(i).setMsg(mContactNumbersResponse.getPhone1());
                        }
                    } else if (iPhoneCount == 1) {
                        if (mContactNumbersResponse.getPhone2() != null && !mContactNumbersResponse.getPhone2().trim().equalsIgnoreCase("")) {
                            contacts.get(i).setError(true);
                            contacts.get(i).setMsg(mContactNumbersResponse.getPhone2());
                        }
                    } else if (iPhoneCount == 2) {
                        if (mContactNumbersResponse.getPhone3() != null && !mContactNumbersResponse.getPhone3().trim().equalsIgnoreCase("")) {
                            contacts.get(i).setError(true);
                            contacts.get(i).setMsg(mContactNumbersResponse.getPhone3());
                        }
                    }
                    iPhoneCount++;
                }
            }

            for (int i = 0; i < contacts.size(); i++) {
                // Row views are looked up by child index i, which assumes each contact row is laid
                // out as a child at the same index.
                final TextView tv_customer_contact_error = (TextView) lv_contacts.getChildAt(i).findViewById(R.id.tv_customer_contact_error);
                final TextInputLayout til_customer_contact = (TextInputLayout) lv_contacts.getChildAt(i).findViewById(R.id.til_customer_contact);
                final int finalI2 = i;
                if (contacts.get(i).isError()) {
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    tv_customer_contact_error.setVisibility(View.VISIBLE);
                                    til_customer_contact.setErrorEnabled(true);
                                    // A single-space error turns on the layout's error state
                                    // without text of its own; the message is shown in the
                                    // separate error TextView.
                                    til_customer_contact.setError(" ");
                                    // A flagged contact with no message falls back to the
                                    // invalid-number string.
                                    if (contacts.get(finalI2).getMsg() != null) {
                                        tv_customer_contact_error.setText(contacts.get(finalI2).getMsg());
                                    } else {
                                        tv_customer_contact_error.setText(MainApplication.sLastActivity.getString(R.string.invalid_number));
                                    }
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } else {
                    // Rows without an error have their error text hidden (still taking up space)
                    // and their error state turned off, clearing marks left by an earlier attempt.
                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                tv_customer_contact_error.setVisibility(View.INVISIBLE);
                                til_customer_contact.setErrorEnabled(false);
                            } catch (Exception e) {
                                FirebaseCrashlytics.getInstance().recordException(e);
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }


    /**
     * Returns false if any rule fails, yet checks every rule and marks every failing field so all
     * errors show together. Names must be non-empty, there must be at most three mobiles and three
     * phones, at least one mobile must be non-blank, and each row is checked by its type. An
     * exception partway through is recorded and ret is returned as it stood.
     */
    public boolean checkValidation() {
        boolean ret = true;
        try {
            // Cleared first because each rule below appends its message after a newline; with no
            // mobiles and four phones the text becomes the phone-limit line followed by the
            // at-least-one-mobile line.
            tvErrorNumber.setText("");

            if (ed_first_name.getText().length() > 0) {
                til_first_name.setErrorEnabled(false);
            } else {
                ret = false;
                til_first_name.setError(getString(R.string.required));
            }
            if (ed_last_name.getText().length() > 0) {
                til_last_name.setErrorEnabled(false);
            } else {
                ret = false;
                til_last_name.setError(getString(R.string.required));
            }

            /// At most 3 mobiles and 3 phones, at least 1 mobile
            if (adapter != null) {
                if (adapter.getMobileCount() > 3) {
                    ret = false;
                    tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_3_mobiles));
                }
                if (adapter.getPhoneCount() > 3) {
                    ret = false;
                    tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_3_phones));
                }
                // Having mobile rows is not enough: at least one must hold a non-blank value after
                // trimming. Two mobiles that are both blank still add the at-least-one-mobile
                // message.
                if (adapter.getMobileCount() == 0) {
                    ret = false;
                    tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
                } else if (adapter.getMobileCount() > 0) {
                    boolean b = false;
                    for (int i = 0; i < contacts.size(); i++) {
                        ContactDetail cContactDetail = contacts.get(i);
                        if (cContactDetail.getType() == ContactDetail.Type.MOBILE) {
                            if (!cContactDetail.getValue().trim().equalsIgnoreCase("")) {
                                b = true;
                            }
                        }
                    }
                    if (!b) {
                        ret = false;
                        tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
                    }
                }
            } else {
                ret = false;
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
            }
            // Each row is checked by its type. An empty mobile or email is marked required, an
            // email that CustomerUtils.isValidEmail rejects gets the email error, and phones are
            // never flagged here and only have old marks cleared. Length is taken before trimming,
            // so a value made only of spaces passes this row check.
            for (int i = 0; i < contacts.size(); i++) {
                int length = contacts.get(i).getValue().length();
                final TextInputLayout til_customer_contact = (TextInputLayout) lv_basic__customer_contacts.getChildAt(i).findViewById(R.id.til_customer_contact);
                final TextView tv_customer_contact_error = (TextView) lv_basic__customer_contacts.getChildAt(i).findViewById(R.id.tv_customer_contact_error);
                switch (contacts.get(i).getType()) {
                    case MOBILE:
                        if (length == 0) {
                            tv_customer_contact_error.setText(getString(R.string.required));
                            tv_customer_contact_error.setVisibility(View.VISIBLE);
                            til_customer_contact.setError(" ");
                            ret = false;
                        } else {
                            til_customer_contact.setErrorEnabled(false);
                            tv_customer_contact_error.setVisibility(View.INVISIBLE);
                        }
                        break;
                    case PHONE:
                        til_customer_contact.setErrorEnabled(false);
                        tv_customer_contact_error.setVisibility(View.INVISIBLE);
                        break;
                    case EMAIL:
                        if (length == 0) {
                            til_customer_contact.setError(" ");
                            tv_customer_contact_error.setText(getString(R.string.required));
                            tv_customer_contact_error.setVisibility(View.VISIBLE);
                            ret = false;
                        } else if (length > 0 && !CustomerUtils.isValidEmail(contacts.get(i).getValue())) {
                            til_customer_contact.setError(" ");
                            tv_customer_contact_error.setText(getString(R.string.customerContactFragment_email_valid_error));
                            tv_customer_contact_error.setVisibility(View.VISIBLE);
                            ret = false;
                        } else {
                            til_customer_contact.setErrorEnabled(false);
                            tv_customer_contact_error.setVisibility(View.INVISIBLE);
                        }
                        break;
                }
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * While a save is running, leaving is refused and a short please-wait Snackbar is shown
     * instead, so the result cannot arrive after the screen is gone.
     */
    @Override
    public void onBackPressed() {
        if (!isSaving) {
            finish();
        } else {
            Snackbar.make(tv_save, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears both attribute lists and, when online, fetches the company's custom field definitions
     * on a worker thread using access_token. A successful, non-empty result fills allAttributes
     * and allAttributesTemp, then setCustomerData runs on the UI thread. Offline, nothing is
     * fetched, the progress view never appears, the custom field list gets no adapter, and a later
     * save sends an empty attributes array.
     */
    private void getCustomFieldData(ArrayList<CustomerCustomField> customerCustomFieldList) {
        allAttributes.clear();
        allAttributesTemp.clear();
        if (MainApplication.isConnected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    showEditProgress();
                    final CustomerCustomAttributesResponse customerCustomAttributesResponse = RequestWrapper.getCompanyCustomerCustomField(access_token);
                    if (customerCustomAttributesResponse != null) {
                        if (customerCustomAttributesResponse.getType() != null) {
                            switch (customerCustomAttributesResponse.getType()) {
                                case success:
                                    if (customerCustomAttributesResponse.getResult() != null && !customerCustomAttributesResponse.getResult().isEmpty()) {
                                        allAttributes.addAll(customerCustomAttributesResponse.getResult());
                                        allAttributesTemp.addAll(customerCustomAttributesResponse.getResult());
                                        // setCustomerData sets the RecyclerView adapter, so it is
                                        // posted to the UI thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                setCustomerData(customerCustomFieldList);
                                            }
                                        });
                                    }
                                    // This dismiss is posted to the UI thread after the
                                    // setCustomerData runnable, so the adapter is in place before
                                    // the form becomes visible again. Every response path,
                                    // including null and untyped ones, dismisses the progress
                                    // view.
                                    dismissEditProgress();
                                    break;
                                default:
                                    dismissEditProgress();
                                    break;
                            }
                        } else {
                            dismissEditProgress();
                        }
                    } else {
                        dismissEditProgress();
                    }
                }
            }).start();
        }
    }

    /**
     * Merges the customer's saved values only when there are some. Without them, allAttributes
     * stays the raw server list from getCustomFieldData, unsorted and with deleted attributes
     * still in it. The adapter is attached only when at least one attribute remains.
     */
    private void setCustomerData(ArrayList<CustomerCustomField> customerCustomFieldsList) {
        if (customerCustomFieldsList != null && !customerCustomFieldsList.isEmpty()) {
            setCustomFieldValues(customerCustomFieldsList);
        }
        if (allAttributes != null && !allAttributes.isEmpty()) {
            customerCustomFieldAdapter = new CustomerCustomFieldAdapter(this, allAttributes);
            rv_custom_field.setAdapter(customerCustomFieldAdapter);
        }
    }

    /**
     * Turns allAttributes into the JSON array sent as "attributes": each entry pairs an
     * attribute_id with a value_id, whose form depends on the attribute type. For a dropdown with
     * value 12 chosen and a multiselect with 3 and 4 chosen, the result is
     * [{"attribute_id":5,"value_id":12},{"attribute_id":7,"value_id":[3,4]}].
     */
    private JSONArray getSelectedAttribute() {
        int id = (int) ((System.currentTimeMillis() & 0xfffffff));
        ArrayList<ServiceAttribute> selectedAttribute = new ArrayList<>();
        JSONArray jsonArr = new JSONArray();
        try {
            if (allAttributes != null && allAttributes.size() > 0) {
                for (ContractorAttribute contractorAttribute : allAttributes) {
                    JSONObject jsonObj = new JSONObject();
                    ServiceAttribute serviceAttribute = new ServiceAttribute();
                    ServiceAttributeValue mServiceAttributeValue = new ServiceAttributeValue();
                    mServiceAttributeValue.setService_attribute(serviceAttribute);
                    mServiceAttributeValue.setId(Math.abs(id));
                    serviceAttribute.setViewTypeContractor(contractorAttribute.getContractor_attribute_type());
                    serviceAttribute.setAttributeID(contractorAttribute.getAttribute_id());
                    serviceAttribute.setId(contractorAttribute.getAttribute_id() + "");
                    serviceAttribute.setServiceAttrubuteName(contractorAttribute.getContractor_attribute_name());
                    serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                    serviceAttribute.setIs_hidden(contractorAttribute.is_hidden());
                    id++;
                    // Hidden attributes never add an entry to the JSON array, so they are not sent
                    // back as edits.
                    if (contractorAttribute.is_hidden()) {
                        /// Add as it is
                        ArrayList<ServiceAttributeValue> serviceAttributeValues = new ArrayList<>();
                        if (contractorAttribute.getContractor_is_list() && contractorAttribute.getContractorAttributeListValue() != null) {
                            for (ContractorAttributeListValue mContractorAttributeListValue : contractorAttribute.getContractorAttributeListValue()) {
                                ServiceAttributeValue mInnerServiceAttributeValue = new ServiceAttributeValue();
                                mInnerServiceAttributeValue.setValue(mContractorAttributeListValue.getAttribute_value());
                                mInnerServiceAttributeValue.setService_attribute(serviceAttribute);
                                mInnerServiceAttributeValue.setId(mContractorAttributeListValue.getAttribute_id());
                                serviceAttributeValues.add(mInnerServiceAttributeValue);
                            }
                        } else {
                            mServiceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                            serviceAttributeValues.add(mServiceAttributeValue);
                        }
                        serviceAttribute.setServiceAttributeValues(serviceAttributeValues);
                        selectedAttribute.add(serviceAttribute);
                    } else {
                        ArrayList<ServiceAttributeValue> serviceAttributeValues;
                        switch (contractorAttribute.getContractor_attribute_type()) {
                            // textView attributes are display-only and send nothing.
                            case textView:
                                break;
                            case Enum:
                            case dropdown:
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                // A dropdown or enum sends the value id of its selection; with
                                // nothing selected no entry is added for that attribute.
                                if (contractorAttribute.getContractorAttributeSelectedListValue() != null && !contractorAttribute.getContractorAttributeSelectedListValue().isEmpty()) {
                                    for (ContractorAttributeListValue mContractorAttributeListValue : contractorAttribute.getContractorAttributeSelectedListValue()) {
                                        mServiceAttributeValue.setValue(mContractorAttributeListValue.getAttribute_value());
                                        mServiceAttributeValue.setAttributeValueID(mContractorAttributeListValue.getAttribute_value_id() + "");
                                        jsonObj.put("attribute_id", serviceAttribute.getAttributeID());
                                        jsonObj.put("value_id", mContractorAttributeListValue.getAttribute_value_id());
                                        jsonArr.put(jsonObj);
                                   }
                                } else {
                                    mServiceAttributeValue.setAttributeValueID("");
                                }
                                break;
                            case set:
                            case multiselect:
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                Collection<ContractorAttributeListValue> contractorAttributeListValuelist = contractorAttribute.getContractorAttributeSelectedListValue();
                                // Selected value ids are gathered into one JSON array, and the
                                // entry is added only when it has at least one id, so an empty
                                // multiselect sends nothing.
                                JSONArray jsonArray = new JSONArray();
                                if (contractorAttributeListValuelist != null) {
                                    for (ContractorAttributeListValue mContractorAttributeListValue : contractorAttributeListValuelist) {
                                        try {
                                            jsonArray.put(mContractorAttributeListValue.getAttribute_value_id());
                                        } catch (Exception e) {
                                            FirebaseCrashlytics.getInstance().recordException(e);
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                if (jsonArray.length() > 0) {
                                    mServiceAttributeValue.setValue(jsonArray.toString());
                                    jsonObj.put("attribute_id", serviceAttribute.getAttributeID()); // attribute id
                                    jsonObj.put("value_id", jsonArray); // multiple select value ids
                                    jsonArr.put(jsonObj);
                                    Log.i("CreateCustomerActivity", "jsonArr" + jsonArray.toString());
                                }
                                break;
                            // For date, time, checkbox, text and the default case, value_id
                            // carries the attribute's default value.
                            // copyEditedValuesToContractorAttribute filled that value with the
                            // customer's saved value, so an unchanged text field sends back what
                            // it had.
                            case date:
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                mServiceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                                jsonObj.put("attribute_id", serviceAttribute.getAttributeID());
                                jsonObj.put("value_id", contractorAttribute.getContractor_attribute_default_value());
                                jsonArr.put(jsonObj);
                                break;
                            case time:
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                mServiceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                                jsonObj.put("attribute_id", serviceAttribute.getAttributeID());
                                jsonObj.put("value_id", contractorAttribute.getContractor_attribute_default_value());
                                jsonArr.put(jsonObj);
                                break;
                            case checkbox:
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                mServiceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                                jsonObj.put("attribute_id", serviceAttribute.getAttributeID());
                                jsonObj.put("value_id", contractorAttribute.getContractor_attribute_default_value());
                                jsonArr.put(jsonObj);
                                break;
                            case text_input:
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                mServiceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                                jsonObj.put("attribute_id", serviceAttribute.getAttributeID());
                                jsonObj.put("value_id", contractorAttribute.getContractor_attribute_default_value());
                                jsonArr.put(jsonObj);
                                break;
                            case long_text:
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                mServiceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                                jsonObj.put("attribute_id", serviceAttribute.getAttributeID());
                                jsonObj.put("value_id", contractorAttribute.getContractor_attribute_default_value());
                                jsonArr.put(jsonObj);
                                break;
                            default:
                                serviceAttribute.setServiceAttributeVariableName(contractorAttribute.getContractor_attribute_variable_name());
                                mServiceAttributeValue.setValue(contractorAttribute.getContractor_attribute_default_value());
                                jsonObj.put("attribute_id", serviceAttribute.getAttributeID());
                                jsonObj.put("value_id", contractorAttribute.getContractor_attribute_default_value());
                                jsonArr.put(jsonObj);
                                break;
                        }

                        serviceAttributeValues = new ArrayList<>();
                        serviceAttributeValues.add(mServiceAttributeValue);
                        serviceAttribute.setServiceAttributeValues(serviceAttributeValues);
                        selectedAttribute.add(serviceAttribute);
                    }
                }
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        return jsonArr;
    }

    /**
     * Rebuilds allAttributes from the server definitions in sorted order, keeping an attribute or
     * list value marked deleted only where this customer still uses it, then loads the customer's
     * values into each kept attribute. For a live dropdown with values 1, 2 and a deleted 3, value
     * 3 stays only if the customer's saved value id is 3.
     */
    private void setCustomFieldValues(Collection<CustomerCustomField> customerCustomFieldsList) {
        allAttributes.clear();
        if (customerCustomFieldsList != null && allAttributesTemp != null && !allAttributesTemp.isEmpty()) {
            // Sorts a copy of allAttributesTemp, so the unfiltered list is left as it was for
            // later calls.
            ArrayList<ContractorAttribute> sortedAttributeList = (ArrayList<ContractorAttribute>) ContractorAttribute.sortedAttributes(new ArrayList<>(allAttributesTemp));
            for (ContractorAttribute mContractorAttribute : sortedAttributeList) {
                CustomerCustomField selectedCustomerCustomField = null;
                // Finds the customer's field by attribute_id; the first match wins and null means
                // the customer has no value for this attribute.
                for (CustomerCustomField mCustomerCustomField : customerCustomFieldsList) {
                    if (mCustomerCustomField.getAttribute_id() == mContractorAttribute.getAttribute_id()) {
                        selectedCustomerCustomField = mCustomerCustomField;
                        break;
                    }
                }
                if (mContractorAttribute.is_deleted()) {
                    /// deleted attribute: kept only if the customer has a value for it
                    if (selectedCustomerCustomField != null) {
                        // List values of a kept deleted attribute are filtered by the same rule as
                        // live ones: a deleted value stays only when one of the customer's value
                        // ids, parsed with Utils.ParseInteger, equals its id.
                        if (mContractorAttribute.getContractorAttributeListValue() != null && !mContractorAttribute.getContractorAttributeListValue().isEmpty()) {
                            ArrayList<ContractorAttributeListValue> newContractorAttributeListValue = new ArrayList<>();
                            for (ContractorAttributeListValue mContractorAttributeListValue : mContractorAttribute.getContractorAttributeListValue()) {
                                if (mContractorAttributeListValue.is_deleted()) {
                                    /// deleted value: kept only if the customer selected it
                                    if (selectedCustomerCustomField.getCustomerCustomFieldValues() != null && !selectedCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                                        for (CustomerCustomFieldValues mCustomerCustomFieldValues : selectedCustomerCustomField.getCustomerCustomFieldValues()) {
                                            if (Utils.ParseInteger(mCustomerCustomFieldValues.getAttributeValueID()) == mContractorAttributeListValue.getAttribute_value_id()) {
                                                newContractorAttributeListValue.add(mContractorAttributeListValue);
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    newContractorAttributeListValue.add(mContractorAttributeListValue);
                                }
                            }
                            mContractorAttribute.setContractorAttributeListValue(newContractorAttributeListValue);
                        }
                    } else {
                        // Skipping here means the attribute is neither given values nor added to
                        // allAttributes, so the adapter and the save never see it.
                        continue;
                    }
                } else {
                    /// check Values if deleted
                    if (mContractorAttribute.getContractorAttributeListValue() != null && !mContractorAttribute.getContractorAttributeListValue().isEmpty()) {
                        ArrayList<ContractorAttributeListValue> newContractorAttributeListValue = new ArrayList<>();
                        for (ContractorAttributeListValue mContractorAttributeListValue : mContractorAttribute.getContractorAttributeListValue()) {
                            if (mContractorAttributeListValue.is_deleted()) {
                                /// deleted value: kept only if the customer selected it
                                if (selectedCustomerCustomField != null && selectedCustomerCustomField.getCustomerCustomFieldValues() != null && !selectedCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                                    for (CustomerCustomFieldValues mCustomerCustomFieldValues : selectedCustomerCustomField.getCustomerCustomFieldValues()) {
                                        try {
                                            if (Utils.ParseInteger(mCustomerCustomFieldValues.getAttributeValueID()) == mContractorAttributeListValue.getAttribute_value_id()) {
                                                newContractorAttributeListValue.add(mContractorAttributeListValue);
                                                break;
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            } else {
                                newContractorAttributeListValue.add(mContractorAttributeListValue);
                            }
                        }
                        mContractorAttribute.setContractorAttributeListValue(newContractorAttributeListValue);
                    }
                }
                // Only attributes that the customer has a field for get their values copied in;
                // the rest keep the server's defaults.
                if (selectedCustomerCustomField != null) {
                    copyEditedValuesToContractorAttribute(mContractorAttribute, selectedCustomerCustomField);
                }
                // Records the merged default value and selection in the Original fields, for every
                // kept attribute whether or not the customer had a value.
                mContractorAttribute.setContractor_attribute_default_value_Original(mContractorAttribute.getContractor_attribute_default_value());
                mContractorAttribute.getContractorAttributeSelectedListValueOriginal().clear();
                mContractorAttribute.getContractorAttributeSelectedListValueOriginal().addAll(mContractorAttribute.getContractorAttributeSelectedListValue());
                allAttributes.add(mContractorAttribute);
            }
        }
    }

    /**
     * Loads one saved customer field into its attribute by type. Single-value types copy the saved
     * value into the default value, with the last entry winning when there are several. List types
     * add each matching list value to the selected list, adding to whatever was selected before.
     */
    private void copyEditedValuesToContractorAttribute(ContractorAttribute mContractorAttribute, CustomerCustomField mCustomerCustomField) {
        switch (mContractorAttribute.getContractor_attribute_type()) {
            case textView: {
                break;
            }
            // With several saved values only the last one remains in the default value.
            case checkbox: {
                if (mCustomerCustomField.getCustomerCustomFieldValues() != null && !mCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    for (CustomerCustomFieldValues mCustomerCustomFieldValues : mCustomerCustomField.getCustomerCustomFieldValues()) {
                        mContractorAttribute.setContractor_attribute_default_value(mCustomerCustomFieldValues.getValue());
                    }
                }
                break;
            }
            case date: {
                if (mCustomerCustomField.getCustomerCustomFieldValues() != null && !mCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    for (CustomerCustomFieldValues mCustomerCustomFieldValues : mCustomerCustomField.getCustomerCustomFieldValues()) {
                        String value = "" + mCustomerCustomFieldValues.getValue();
                        // A blank value or the literal "date" is replaced with the current date
                        // formatted by Utils.sdfDayDate.
                        if (value.trim().equalsIgnoreCase("") || value.trim().equalsIgnoreCase("date")) {
                            value = Utils.sdfDayDate.format(new Date());
                        }
                        mContractorAttribute.setContractor_attribute_default_value(value);
                    }
                }
                break;
            }
            case Enum:
            // Each list value whose id equals a customer value id, parsed with Utils.ParseInteger,
            // is added to the selection. Only values kept by setCustomFieldValues are candidates,
            // so a deleted value that the customer never chose cannot become selected.
            case dropdown: {
                if (mContractorAttribute.getContractorAttributeListValue() != null && !mContractorAttribute.getContractorAttributeListValue().isEmpty()) {
                    for (ContractorAttributeListValue mContractorAttributeListValue : mContractorAttribute.getContractorAttributeListValue()) {
                        if (mCustomerCustomField.getCustomerCustomFieldValues() != null && !mCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                            for (CustomerCustomFieldValues mCustomerCustomFieldValues : mCustomerCustomField.getCustomerCustomFieldValues()) {
                                try {
                                    if (mContractorAttributeListValue.getAttribute_value_id() == Utils.ParseInteger(mCustomerCustomFieldValues.getAttributeValueID())) {
                                        mContractorAttribute.getContractorAttributeSelectedListValue().add(mContractorAttributeListValue);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                break;
            }
            case long_text: {
                if (mCustomerCustomField.getCustomerCustomFieldValues() != null && !mCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    for (CustomerCustomFieldValues mCustomerCustomFieldValues : mCustomerCustomField.getCustomerCustomFieldValues()) {
                        mContractorAttribute.setContractor_attribute_default_value(mCustomerCustomFieldValues.getValue());
                    }
                }
                break;
            }
            case multiselect:
            case set: {
                try {
                    if (mContractorAttribute.getContractorAttributeListValue() != null && !mContractorAttribute.getContractorAttributeListValue().isEmpty()) {
                        for (ContractorAttributeListValue mContractorAttributeListValue : mContractorAttribute.getContractorAttributeListValue()) {
                            if (mCustomerCustomField.getCustomerCustomFieldValues() != null && !mCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                                for (CustomerCustomFieldValues mCustomerCustomFieldValues : mCustomerCustomField.getCustomerCustomFieldValues()) {
                                    // Ids are compared as strings, ignoring case, and a saved
                                    // entry with a null or empty value matches nothing. The break
                                    // stops after the first match, so a list value is added at
                                    // most once per list pass.
                                    if (mCustomerCustomFieldValues.getValue() != null && !mCustomerCustomFieldValues.getValue().isEmpty() && mCustomerCustomFieldValues.getAttributeValueID().equalsIgnoreCase(String.valueOf(mContractorAttributeListValue.getAttribute_value_id()))) {
                                        mContractorAttribute.getContractorAttributeSelectedListValue().add(mContractorAttributeListValue);
                                        break;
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
            }
            case text_input: {
                if (mCustomerCustomField.getCustomerCustomFieldValues() != null && !mCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    for (CustomerCustomFieldValues mCustomerCustomFieldValues : mCustomerCustomField.getCustomerCustomFieldValues()) {
                        mContractorAttribute.setContractor_attribute_default_value(mCustomerCustomFieldValues.getValue());
                    }
                }
                break;
            }
            case time: {
                if (mCustomerCustomField.getCustomerCustomFieldValues() != null && !mCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    for (CustomerCustomFieldValues mCustomerCustomFieldValues : mCustomerCustomField.getCustomerCustomFieldValues()) {
                        String value = "" + mCustomerCustomFieldValues.getValue();
                        // A blank value or the literal "time" is replaced with the current moment
                        // formatted by Utils.sdfDayDate, the same formatter the date case uses.
                        if (value.trim().equalsIgnoreCase("") || value.trim().equalsIgnoreCase("time")) {
                            value = Utils.sdfDayDate.format(new Date());
                        }
                        mContractorAttribute.setContractor_attribute_default_value(value);
                    }
                }
                break;
            }
            // Any other type copies the saved value in as for text, with the last value winning.
            default: {
                if (mCustomerCustomField.getCustomerCustomFieldValues() != null && !mCustomerCustomField.getCustomerCustomFieldValues().isEmpty()) {
                    for (CustomerCustomFieldValues mCustomerCustomFieldValues : mCustomerCustomField.getCustomerCustomFieldValues()) {
                        mContractorAttribute.setContractor_attribute_default_value(mCustomerCustomFieldValues.getValue());
                    }
                }
                break;
            }
        }
    }
}
