/*
 * Runs a form screen that adds, edits or deletes one owner or employee of the logged-in user's
 * profile. Intent extras choose the mode and the record id. onCreate finds that record in the
 * shared ProfileSignelton response, fills the fields and the contact-number list, then loads
 * states and, from the chosen state, cities on background threads. Save runs requiredField, then
 * saveData posts a form and finishes with result 1 after an add or 2 after an edit. Delete asks in
 * a dialog and finishes with 3, and back finishes with 0. The paths share isSaving, the numbers
 * list held by ContactsAdapter, and cityId, which the city spinner sets.
 */
package au.jallemex.app.activity.profile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.activity.BaseActivity;
import au.jallemex.app.adapter.bookingdetails.ContactsAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.GetCountriesItem;
import au.jallemex.app.api.respone.GetCountriesResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.api.respone.profile.AddEditEmpResponse;
import au.jallemex.app.api.respone.profile.AddEditOwnerResponse;
import au.jallemex.app.api.respone.profile.ContractorEmployeeResponse;
import au.jallemex.app.api.respone.profile.ContractorOwnerResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.entities.ContactNumber;
import au.jallemex.app.fontawesome.TextCustomeAwesome;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * Listens for its own clicks and for focus on the email fields, so onClick and onFocusChange
 * switch on view ids. The layout must hold every id looked up in onCreate.
 */
public class UpdateOwnerEmployeeActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    EditText etFirstName, etLastName, etEmail1, etEmail2, etEmail3, etUnitLot, etStreetNo, etStreetName, etSuburb, etPostCode, etPOBox;
    Spinner sprEmail1, sprEmail2, sprEmail3, sprCities, sprStates;
    TextInputLayout tinFirstName, tinEtEmail1, tinEtEmail2, tinEtEmail3, tinStreetNumber, tinStreetName, tinPostcode;
    TextCustomeAwesome tvBack;
    TextView tvDelete, tvTitle, tvSave, tvDeleteEmail2, tvDeleteEmail3, tvErrorCityState, tvErrorNumber;
    LinearLayout llEmail2, llEmail3, llAddEmail, llAddNumber;
    RecyclerView rclNumbers;

    RelativeLayout activityUpdateOwner;
    ProgressBar pb_save, pb_delete;

    /**
     * countryId starts as the login user's country and is replaced by the record's country in edit
     * mode; cityId stays 0 until a record or a city selection sets it, and saveData sends
     * whichever value it holds at that moment.
     */
    int countryId, cityId, emailsCount = 1;
    /**
     * Taken from the intent. 0 means no id was passed, and then the lookup loops in onCreate match
     * nothing.
     */
    int owner_id = 0;
    int employee_id = 0;

    public String required;
    /**
     * state and cityName are the preselection targets handed to setStates and setCities; in add
     * mode cityName is still null when setStates runs, so no city is preselected by name.
     */
    private String state;
    private String cityName;

    boolean isOwner = true;
    boolean isEdit = true;
    /**
     * True while a save or delete request is running; onBackPressed reads it to refuse leaving the
     * screen before the request ends.
     */
    boolean isSaving = false;

    Toolbar myToolbar;

    /**
     * The record being edited or deleted, found by id in onCreate. Each stays null in add mode or
     * when no record has the requested id.
     */
    ContractorOwnerResponse owner;
    ContractorEmployeeResponse employee;
    String[] emailTypes;
    /**
     * The single list of contact rows. The same instance is handed to every ContactsAdapter built
     * here, so rows the adapter edits are the rows that requiredField checks and saveData sends.
     */
    List<ContactNumber> numbers;

    /**
     * Shared profile data; successful saves and deletes write the new profile completeness back
     * into it so other screens reading the singleton see the change.
     */
    ProfileResponse profileResponse;
    ContactsAdapter numbersAdapter;

    ArrayAdapter<String> email1Adapter;
    ArrayAdapter<String> email2Adapter;
    ArrayAdapter<String> email3Adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_owner_employee);
        // Read before any view work because the owner and employee lookups below and the add-mode
        // state default both depend on it.
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();

        // The same two labels feed all three email type spinners.
        emailTypes = new String[]{getString(R.string.work), getString(R.string.home)};

        pb_delete = findViewById(R.id.pb_delete);
        pb_save = findViewById(R.id.pb_save);
        activityUpdateOwner = findViewById(R.id.activity_update_owner_employee);

        llEmail2 = findViewById(R.id.ll_email2);
        llEmail3 = findViewById(R.id.ll_email3);
        llAddEmail = findViewById(R.id.ll_add_email);
        llAddNumber = findViewById(R.id.ll_add_number);
        tvErrorNumber = findViewById(R.id.tv_error_number);
        tvErrorCityState = findViewById(R.id.tv_error_city_state);
        tvDeleteEmail2 = findViewById(R.id.tv_delete_email2);
        tvDeleteEmail3 = findViewById(R.id.tv_delete_email3);
        tvTitle = findViewById(R.id.tv_title);
        tvBack = findViewById(R.id.tv_back);
        tvSave = findViewById(R.id.tv_save);
        tvDelete = findViewById(R.id.tv_delete);
        sprEmail1 = findViewById(R.id.spr_email_1);
        sprEmail2 = findViewById(R.id.spr_email_2);
        sprEmail3 = findViewById(R.id.spr_email_3);
        sprCities = findViewById(R.id.spr_cities);
        sprStates = findViewById(R.id.spr_states);
        etFirstName = findViewById(R.id.et_first_name);
        etLastName = findViewById(R.id.et_last_name);
        etEmail1 = findViewById(R.id.et_email_1);
        etEmail2 = findViewById(R.id.et_email_2);
        etEmail3 = findViewById(R.id.et_email_3);
        etUnitLot = findViewById(R.id.et_unit_lot);
        etStreetNo = findViewById(R.id.et_street_number);
        etStreetName = findViewById(R.id.et_street_name);
        etSuburb = findViewById(R.id.et_suburb);
        etPostCode = findViewById(R.id.et_postcode);
        etPOBox = findViewById(R.id.et_po_box);
        tinFirstName = findViewById(R.id.tin_first_name);
        tinEtEmail1 = findViewById(R.id.til_email_1);
        tinEtEmail2 = findViewById(R.id.til_email_2);
        tinEtEmail3 = findViewById(R.id.til_email_3);
        tinStreetNumber = findViewById(R.id.tin_street_number);
        tinStreetName = findViewById(R.id.tin_street_name);
        tinPostcode = findViewById(R.id.tin_postcode);
        rclNumbers = findViewById(R.id.rcl_numbers);
        // Nested scrolling is turned off so the number list scrolls with the surrounding form
        // rather than on its own.
        rclNumbers.setLayoutManager(new LinearLayoutManager(UpdateOwnerEmployeeActivity.this, RecyclerView.VERTICAL, false));
        rclNumbers.setNestedScrollingEnabled(false);
        numbers = new ArrayList<>();
        myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Missing extras default to edit mode for an owner with ids of 0.
        isEdit = getIntent().getBooleanExtra("isEdit", true);
        isOwner = getIntent().getBooleanExtra("isOwner", true);
        owner_id = getIntent().getIntExtra("owner_id", 0);
        employee_id = getIntent().getIntExtra("employee_id", 0);

        // In edit mode setOwnerData or setEmpData later overwrites countryId with the record's own
        // country before the state request goes out.
        User user = MainApplication.getLoginUser();
        if (user != null) {
            countryId = user.getCountryId();
        }
        // Save and delete start enabled; they are disabled only while a request is running.
        changeSubmitButtonState(true);

        // Only titles, delete visibility and the initial number list differ by mode here. In add
        // mode one blank mobile row is seeded, so the mobile-count check in requiredField has a
        // row for the user to fill.
        if (isOwner) {
            if (isEdit) {
                tvTitle.setText(getResources().getString(R.string.owner));
                tvDelete.setVisibility(View.VISIBLE);
                tvDelete.setText(getResources().getString(R.string.delete_owner));
            } else {
                tvTitle.setText(getResources().getString(R.string.add_owner));
                numbers.add(new ContactNumber("", ContactNumber.Type.MOBILE, "", false));
                numbersAdapter = new ContactsAdapter(UpdateOwnerEmployeeActivity.this, numbers, true);
                rclNumbers.setAdapter(numbersAdapter);
            }
            tvDelete.setText(getResources().getString(R.string.delete_owner));
        } else {
            if (isEdit) {
                tvTitle.setText(getResources().getString(R.string.employee));
                tvDelete.setVisibility(View.VISIBLE);
                tvDelete.setText(getResources().getString(R.string.delete_employee));
            } else {
                tvTitle.setText(getResources().getString(R.string.add_employee));
                numbers.add(new ContactNumber("", ContactNumber.Type.MOBILE, "", false));
                numbersAdapter = new ContactsAdapter(UpdateOwnerEmployeeActivity.this, numbers, true);
                rclNumbers.setAdapter(numbersAdapter);
            }
            tvDelete.setText(getResources().getString(R.string.delete_employee));
        }
        // Linear search by id in each list. The owner_id != 0 guard keeps a record with id 0 from
        // matching when no id was passed. The first match wins.
        if (profileResponse.getContractorOwner() != null) {
            for (ContractorOwnerResponse ownerResponse : profileResponse.getContractorOwner()) {
                if (owner_id != 0 && owner_id == ownerResponse.getContractor_owner_id()) {
                    owner = ownerResponse;
                    break;
                }
            }
        }
        if (profileResponse.getContractorEmployee() != null) {
            for (ContractorEmployeeResponse employeeResponse : profileResponse.getContractorEmployee()) {
                if (employee_id != 0 && employee_id == employeeResponse.getEmployeeId()) {
                    employee = employeeResponse;
                    break;
                }
            }
        }

        // Edit mode fills the form from the found record, and that fill also starts the state
        // load. Add mode takes the state from the user's own profile and loads states for the
        // user's country.
        if (isOwner) {
            if (isEdit) {
                setOwnerData();
            } else {
                state = profileResponse.getUserProfileObject().getState();
                setStates(state, countryId, cityName);
            }
        } else {
            if (isEdit) {
                setEmpData();
            } else {
                state = profileResponse.getUserProfileObject().getState();
                setStates(state, countryId, cityName);
            }
        }


        // Each email spinner gets its own adapter over the shared emailTypes array. Their
        // selection is not set from the record and saveData does not read it.
        email1Adapter = new ArrayAdapter<>(UpdateOwnerEmployeeActivity.this, R.layout.spr_item_form, R.id.tv_item, emailTypes);
        sprEmail1.setAdapter(email1Adapter);
        email2Adapter = new ArrayAdapter<>(UpdateOwnerEmployeeActivity.this, R.layout.spr_item_form, R.id.tv_item, emailTypes);
        sprEmail2.setAdapter(email2Adapter);
        email3Adapter = new ArrayAdapter<>(UpdateOwnerEmployeeActivity.this, R.layout.spr_item_form, R.id.tv_item, emailTypes);
        sprEmail3.setAdapter(email3Adapter);

        tvBack.setOnClickListener(this);
        llAddEmail.setOnClickListener(this);
        llAddNumber.setOnClickListener(this);
        tvDeleteEmail2.setOnClickListener(this);
        tvDeleteEmail3.setOnClickListener(this);
        tvSave.setOnClickListener(this);
        tvDelete.setOnClickListener(this);

        etEmail1.setOnFocusChangeListener(this);
        etEmail2.setOnFocusChangeListener(this);
        etEmail3.setOnFocusChangeListener(this);

        // Each watcher clears the error on its own input layout as soon as the text changes. An
        // error shown by requiredField then disappears on the first edit.
        etFirstName.addTextChangedListener(new GenericTextWatcher(etFirstName));
        etEmail1.addTextChangedListener(new GenericTextWatcher(etEmail1));
        etEmail2.addTextChangedListener(new GenericTextWatcher(etEmail2));
        etEmail3.addTextChangedListener(new GenericTextWatcher(etEmail3));
        etStreetNo.addTextChangedListener(new GenericTextWatcher(etStreetNo));
        etStreetName.addTextChangedListener(new GenericTextWatcher(etStreetName));
        etPostCode.addTextChangedListener(new GenericTextWatcher(etPostCode));

        // Both spinner touch listeners only close the soft keyboard; returning false lets the
        // spinner handle the touch and still open its list.
        sprCities.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Utils.hideMyKeyboard(view);
                return false;
            }
        });

        sprStates.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Utils.hideMyKeyboard(view);
                return false;
            }
        });
    }

    /**
     * Copies the found owner into the form and the numbers list, then starts the state load. Does
     * nothing when owner is null, and then setStates is not called from here.
     */
    public void setOwnerData() {
        if (owner != null) {
            // Splits at the first run of whitespace. The rest is the last name, e.g. "Ann Marie
            // Smith" shows first name "Ann" and last name "Marie Smith".
            String[] values = owner.getName().split("\\s+", 2);
            etFirstName.setText(values[0]);
            if (values.length >= 2) {
                etLastName.setText(values[1]);
            }
            if (owner.getEmail1() != null && !owner.getEmail1().equalsIgnoreCase("")) {
                etEmail1.setText(owner.getEmail1());
            }
            if (owner.getEmail2() != null && !owner.getEmail2().equalsIgnoreCase("")) {
                llEmail2.setVisibility(View.VISIBLE);
                etEmail2.setText(owner.getEmail2());
            }
            if (owner.getEmail3() != null && !owner.getEmail3().equalsIgnoreCase("")) {
                llEmail3.setVisibility(View.VISIBLE);
                etEmail3.setText(owner.getEmail3());
            }

            // Each stored number goes through Utils.fixViewMobilePhoneNumber. With two or more
            // parts, part 1 is the first ContactNumber argument and part 0 the third. With one
            // part, the third argument is empty. Empty or null fields add no row.
            if (owner.getMobile1() != null && !owner.getMobile1().equals("")) {
                String[] mobiles = Utils.fixViewMobilePhoneNumber(owner.getMobile1());
                if (mobiles.length > 1) {
                    numbers.add(new ContactNumber(mobiles[1], ContactNumber.Type.MOBILE, mobiles[0], false));
                } else {
                    numbers.add(new ContactNumber(mobiles[0], ContactNumber.Type.MOBILE, "", false));
                }
            }
            if (owner.getMobile2() != null && !owner.getMobile2().equals("")) {
                String[] mobiles = Utils.fixViewMobilePhoneNumber(owner.getMobile2());
                if (mobiles.length > 1) {
                    numbers.add(new ContactNumber(mobiles[1], ContactNumber.Type.MOBILE, mobiles[0], false));
                } else {
                    numbers.add(new ContactNumber(mobiles[0], ContactNumber.Type.MOBILE, "", false));
                }
            }
            if (owner.getMobile3() != null && !owner.getMobile3().equals("")) {
                String[] mobiles = Utils.fixViewMobilePhoneNumber(owner.getMobile3());
                if (mobiles.length > 1) {
                    numbers.add(new ContactNumber(mobiles[1], ContactNumber.Type.MOBILE, mobiles[0], false));
                } else {
                    numbers.add(new ContactNumber(mobiles[0], ContactNumber.Type.MOBILE, "", false));
                }
            }

            // Rows are added mobiles first, then phones, then fax. saveData numbers mobiles and
            // phones in list order, so an unchanged record keeps its slots, e.g. mobile1 and
            // mobile2 stay mobile1 and mobile2.
            if (owner.getPhone1() != null && !owner.getPhone1().equals("")) {
                String[] mobiles = Utils.fixViewMobilePhoneNumber(owner.getPhone1());
                if (mobiles.length > 1) {
                    numbers.add(new ContactNumber(mobiles[1], ContactNumber.Type.PHONE, mobiles[0], false));
                } else {
                    numbers.add(new ContactNumber(mobiles[0], ContactNumber.Type.PHONE, "", false));
                }
            }
            if (owner.getPhone2() != null && !owner.getPhone2().equals("")) {
                String[] mobiles = Utils.fixViewMobilePhoneNumber(owner.getPhone2());
                if (mobiles.length > 1) {
                    numbers.add(new ContactNumber(mobiles[1], ContactNumber.Type.PHONE, mobiles[0], false));
                } else {
                    numbers.add(new ContactNumber(mobiles[0], ContactNumber.Type.PHONE, "", false));
                }
            }
            if (owner.getPhone3() != null && !owner.getPhone3().equals("")) {
                String[] mobiles = Utils.fixViewMobilePhoneNumber(owner.getPhone3());
                if (mobiles.length > 1) {
                    numbers.add(new ContactNumber(mobiles[1], ContactNumber.Type.PHONE, mobiles[0], false));
                } else {
                    numbers.add(new ContactNumber(mobiles[0], ContactNumber.Type.PHONE, "", false));
                }
            }

            if (owner.getFax() != null && !owner.getFax().equals("")) {
                String[] mobiles = Utils.fixViewMobilePhoneNumber(owner.getFax());
                if (mobiles.length > 1) {
                    numbers.add(new ContactNumber(mobiles[1], ContactNumber.Type.FAX, mobiles[0], false));
                } else {
                    numbers.add(new ContactNumber(mobiles[0], ContactNumber.Type.FAX, "", false));
                }
            }

            // A new adapter is built after all rows are added, so the list shows the record's
            // numbers at once.
            numbersAdapter = new ContactsAdapter(UpdateOwnerEmployeeActivity.this, numbers, true);
            rclNumbers.setAdapter(numbersAdapter);

            etUnitLot.setText(owner.getUnit_lot_number());
            etStreetNo.setText(owner.getStreet_number());
            etStreetName.setText(owner.getStreet_address());
            etSuburb.setText(owner.getSuburb());
            etPostCode.setText(owner.getPostcode());
            etPOBox.setText(owner.getPo_box());

            // countryId is overwritten with the record's country, so both the state request and a
            // later save use it rather than the login user's country.
            cityId = owner.getCity_id();
            cityName = owner.getCity_name();
            state = owner.getState();
            countryId = owner.getCountry_id();
            setStates(owner.getState(), countryId, cityName);
        }
    }

    /**
     * Returns the first position whose text matches myString ignoring case, else 0. Items ["NSW",
     * "VIC"] with "vic" give 1. A null or unknown value gives 0, so the first entry ends up
     * selected.
     */
    private int getIndex(Spinner spinner, String myString) {
        int index = 0;
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Same flow as setOwnerData but reads the employee getters. Does nothing when employee is
     * null.
     */
    public void setEmpData() {
        if (employee != null) {
            // A name with leading whitespace splits into an empty first part, e.g. " Ann Lee"
            // gives first name "" and last name "Ann Lee".
            String[] values = employee.getName().split("\\s+", 2);
            etFirstName.setText(values[0]);
            if (values.length >= 2) {
                etLastName.setText(values[1]);
            }
            if (employee.getEmail1() != null && !employee.getEmail1().equalsIgnoreCase("")) {
                etEmail1.setText(employee.getEmail1());
            }
            if (employee.getEmail2() != null && !employee.getEmail2().equalsIgnoreCase("")) {
                llEmail2.setVisibility(View.VISIBLE);
                etEmail2.setText(employee.getEmail2());
            }
            if (employee.getEmail3() != null && !employee.getEmail3().equalsIgnoreCase("")) {
                llEmail3.setVisibility(View.VISIBLE);
                etEmail3.setText(employee.getEmail3());
            }

            if (employee.getMobile1() != null && !employee.getMobile1().equals("")) {
                String[] mobiles = Utils.fixViewMobilePhoneNumber(employee.getMobile1());
                if (mobiles.length > 1) {
                    numbers.add(new ContactNumber(mobiles[1], ContactNumber.Type.MOBILE, mobiles[0], false));
                } else {
                    numbers.add(new ContactNumber(mobiles[0], ContactNumber.Type.MOBILE, "", false));
                }
            }
            if (employee.getMobile2() != null && !employee.getMobile2().equals("")) {
                String[] mobiles = Utils.fixViewMobilePhoneNumber(employee.getMobile2());
                if (mobiles.length > 1) {
                    numbers.add(new ContactNumber(mobiles[1], ContactNumber.Type.MOBILE, mobiles[0], false));
                } else {
                    numbers.add(new ContactNumber(mobiles[0], ContactNumber.Type.MOBILE, "", false));
                }
            }
            if (employee.getMobile3() != null && !employee.getMobile3().equals("")) {
                String[] mobiles = Utils.fixViewMobilePhoneNumber(employee.getMobile3());
                if (mobiles.length > 1) {
                    numbers.add(new ContactNumber(mobiles[1], ContactNumber.Type.MOBILE, mobiles[0], false));
                } else {
                    numbers.add(new ContactNumber(mobiles[0], ContactNumber.Type.MOBILE, "", false));
                }
            }

            if (employee.getPhone1() != null && !employee.getPhone1().equals("")) {
                String[] mobiles = Utils.fixViewMobilePhoneNumber(employee.getPhone1());
                if (mobiles.length > 1) {
                    numbers.add(new ContactNumber(mobiles[1], ContactNumber.Type.PHONE, mobiles[0], false));
                } else {
                    numbers.add(new ContactNumber(mobiles[0], ContactNumber.Type.PHONE, "", false));
                }
            }
            if (employee.getPhone2() != null && !employee.getPhone2().equals("")) {
                String[] mobiles = Utils.fixViewMobilePhoneNumber(employee.getPhone2());
                if (mobiles.length > 1) {
                    numbers.add(new ContactNumber(mobiles[1], ContactNumber.Type.PHONE, mobiles[0], false));
                } else {
                    numbers.add(new ContactNumber(mobiles[0], ContactNumber.Type.PHONE, "", false));
                }
            }
            if (employee.getPhone3() != null && !employee.getPhone3().equals("")) {
                String[] mobiles = Utils.fixViewMobilePhoneNumber(employee.getPhone3());
                if (mobiles.length > 1) {
                    numbers.add(new ContactNumber(mobiles[1], ContactNumber.Type.PHONE, mobiles[0], false));
                } else {
                    numbers.add(new ContactNumber(mobiles[0], ContactNumber.Type.PHONE, "", false));
                }
            }

            if (employee.getFax() != null && !employee.getFax().equals("")) {
                String[] mobiles = Utils.fixViewMobilePhoneNumber(employee.getFax());
                if (mobiles.length > 1) {
                    numbers.add(new ContactNumber(mobiles[1], ContactNumber.Type.FAX, mobiles[0], false));
                } else {
                    numbers.add(new ContactNumber(mobiles[0], ContactNumber.Type.FAX, "", false));
                }
            }

            // Replaces any adapter on the list so the employee's rows show.
            numbersAdapter = new ContactsAdapter(UpdateOwnerEmployeeActivity.this, numbers, true);
            rclNumbers.setAdapter(numbersAdapter);

            etUnitLot.setText(employee.getUnit_lot_number());
            etStreetNo.setText(employee.getStreenNmber());
            etStreetName.setText(employee.getStreetAddress());
            etSuburb.setText(employee.getSuburb());
            etPostCode.setText(employee.getPostcode());
            etPOBox.setText(employee.getPoBox());

            // Same address and location takeover as for an owner: the employee's country replaces
            // the user's before the states load.
            cityId = employee.getCityId();
            cityName = employee.getCity_name();
            state = employee.getState();
            countryId = employee.getCountry_id();
            setStates(employee.getState(), countryId, cityName);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                onBackPressed();
                break;
            case R.id.ll_add_email:
                // A press reveals email 2 if it is hidden, otherwise email 3. The button is
                // disabled once both show, so at most three rows show.
                if (llEmail2.getVisibility() != View.VISIBLE) {
                    llEmail2.setVisibility(View.VISIBLE);
                    sprEmail2.setVisibility(View.VISIBLE);
                    // When email 3 is already visible, e.g. loaded from a record while email 2 was
                    // empty, showing email 2 disables the button at once.
                    llAddEmail.setEnabled(llEmail3.getVisibility() != View.VISIBLE);
                    emailsCount++;
                } else {
                    llEmail3.setVisibility(View.VISIBLE);
                    sprEmail3.setVisibility(View.VISIBLE);
                    llAddEmail.setEnabled(false);
                    emailsCount++;
                }
                break;
            case R.id.ll_add_number:
                // Appends a blank mobile row. The adapter is created here when none exists yet,
                // which happens in edit mode when no record matched the id.
                numbers.add(new ContactNumber("", ContactNumber.Type.MOBILE, "", false));
                if (numbersAdapter != null) {
                    numbersAdapter.notifyDataSetChanged();
                } else {
                    numbersAdapter = new ContactsAdapter(UpdateOwnerEmployeeActivity.this, numbers, true);
                    rclNumbers.setAdapter(numbersAdapter);
                }
                tvErrorNumber.setVisibility(View.GONE);
                break;
            case R.id.tv_delete_email2:
                llEmail2.setVisibility(View.GONE);
                llAddEmail.setVisibility(View.VISIBLE);
                llAddEmail.setEnabled(true);
                // Clearing the text matters because saveData always sends email2 from the field,
                // visible or not. A hidden row therefore saves as an empty address.
                etEmail2.setText("");
                // Deleting a row makes the count go down again. The next add shows row 2 when it
                // is hidden. Otherwise it shows row 3.
                emailsCount--;
                break;
            case R.id.tv_delete_email3:
                llEmail3.setVisibility(View.GONE);
                llAddEmail.setVisibility(View.VISIBLE);
                llAddEmail.setEnabled(true);
                etEmail3.setText("");
                emailsCount--;
                break;
            case R.id.tv_delete:
                Utils.hideMyKeyboard(v);
                if (MainApplication.isConnected) {
                    if (isOwner) {
                        showDeleteOwnerDialog();
                    } else {
                        showDeleteEmployeeDialog();
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                break;
            case R.id.tv_save:
                // Validation runs before the buttons are disabled. A failed check leaves them
                // enabled so the user can fix the form and press save again.
                rclNumbers.clearFocus();
                rclNumbers.setFocusable(true);
                rclNumbers.setFocusableInTouchMode(true);
                Utils.hideMyKeyboard(v);
                if (MainApplication.isConnected) {
                    if (requiredField()) {
                        // Called on the UI thread, where runOnUiThread runs the change at once.
                        // Save and delete are disabled before the background request starts.
                        changeSubmitButtonState(false);
                        saveData();
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                break;
        }
    }

    /**
     * The dialog is built on MainApplication.sLastActivity, not on this activity directly. Any
     * exception while building or showing it is printed and sent to Crashlytics, and no dialog
     * appears.
     */
    private void showDeleteOwnerDialog() {
        try {
            final String msg = MainApplication.sLastActivity.getResources().getString(R.string.are_you_sure_you_want_to_delete_owner);
            final AlertDialog deleteOwnerDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(MainApplication.sLastActivity.getString(R.string.Confirm))
                    .setMessage(msg)

                    .setPositiveButton(MainApplication.sLastActivity.getString(R.string.delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button starts the delete; cancel just dismisses.
                            delete();
                            dialog.dismiss();
                        }
                    })

                    .setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            // The button colours are set in the show listener because the dialog's buttons can be
            // fetched only once it has been created and shown.
            deleteOwnerDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    deleteOwnerDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                    deleteOwnerDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                }
            });

            deleteOwnerDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Mirrors showDeleteOwnerDialog with the employee message. Confirming calls the same delete,
     * which picks the request from isOwner.
     */
    private void showDeleteEmployeeDialog() {
        try {
            final String msg = MainApplication.sLastActivity.getResources().getString(R.string.are_you_sure_you_want_to_delete_employee);
            final AlertDialog deleteEmployeeDialog = new AlertDialog.Builder(MainApplication.sLastActivity)
                    .setTitle(MainApplication.sLastActivity.getString(R.string.Confirm))
                    .setMessage(msg)

                    .setPositiveButton(MainApplication.sLastActivity.getString(R.string.delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            delete();
                            dialog.dismiss();
                        }
                    })

                    .setNegativeButton(MainApplication.sLastActivity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create();

            deleteEmployeeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    deleteEmployeeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.colorPrimary));
                    deleteEmployeeDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_gray_333));
                }
            });

            deleteEmployeeDialog.show();

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Marks the screen busy and swaps the delete label for progress, then sends the delete request
     * on a new thread. The request uses the id of the record found in onCreate, not the intent
     * extra.
     */
    public void delete() {
        isSaving = true;
        MsgWrapper.showRingProgress(pb_delete, tvDelete);
        changeSubmitButtonState(false);

        new Thread(new Runnable() {
            public void run() {
                try {
                    if (isOwner) {
                        // An error reply restores the buttons and shows the server message in a
                        // snackbar, keeping the user on the screen.
                        MsgTypeResponse deleteResponse = RequestWrapper.deleteOwner(owner.getContractor_owner_id());
                        if (deleteResponse != null) {
                            switch (deleteResponse.getType()) {
                                case error:
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_delete, tvDelete);
                                    changeSubmitButtonState(true);
                                    MsgWrapper.showSnackBar(activityUpdateOwner, deleteResponse.getMsg());
                                    break;
                                case success:
                                    isSaving = true;
                                    MsgWrapper.dismissRingProgress(pb_delete, tvDelete);
                                    changeSubmitButtonState(true);
                                    if (profileResponse.getUserProfileObject() != null) {
                                        // Writes the server's new completeness into the shared
                                        // profile before finishing so callers read the updated
                                        // value.
                                        profileResponse.getUserProfileObject().setProfileCompleteness(deleteResponse.getProfile_completeness());
                                    }
                                    Intent intent = new Intent();
                                    intent.putExtra("owner", owner);
                                    intent.putExtra("msg", deleteResponse.getMsg());
                                    // Result code 3 marks a delete. The deleted record goes back
                                    // under "owner" or "employee" with the server message under
                                    // "msg".
                                    setResult(3, intent);
                                    finish();
                                    break;
                            }
                        }
                    } else {
                        MsgTypeResponse response = RequestWrapper.deleteEmployee(employee.getEmployeeId());
                        if (response != null) {
                            switch (response.getType()) {
                                case error:
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_delete, tvDelete);
                                    changeSubmitButtonState(true);
                                    MsgWrapper.showSnackBar(activityUpdateOwner, response.getMsg());
                                    break;
                                case success:
                                    isSaving = true;
                                    MsgWrapper.dismissRingProgress(pb_delete, tvDelete);
                                    changeSubmitButtonState(true);
                                    if (profileResponse.getUserProfileObject() != null) {
                                        profileResponse.getUserProfileObject().setProfileCompleteness(response.getProfile_completeness());
                                    }
                                    Intent intent = new Intent();
                                    intent.putExtra("employee", employee);
                                    intent.putExtra("msg", response.getMsg());
                                    setResult(3, intent);
                                    finish();
                                    break;
                            }
                        }
                    }
                    // Runs after the switch in every case that throws nothing: after an error,
                    // after a success, and when the reply is null. A null reply therefore ends
                    // quietly with buttons and label restored.
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_delete, tvDelete);
                    changeSubmitButtonState(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    changeSubmitButtonState(true);
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_delete, tvDelete);
                }
            }
        }).start();
    }

    /**
     * Builds the form body on a new thread, posts it and handles the reply. All field values are
     * read at the moment the thread runs.
     */
    public void saveData() {
        new Thread(new Runnable() {
            public void run() {
                isSaving = true;
                MsgWrapper.showRingProgress(pb_save, tvSave);
                try {
                    FormBody.Builder listParams = new FormBody.Builder();
                    // The "id" field is sent only in edit mode, and it comes from the intent
                    // extra. Its absence is how an add request differs from an edit request.
                    if (isOwner) {
                        listParams.add("type", "owner");
                        if (isEdit) {
                            listParams.add("id", owner_id + "");
                        }
                    } else {
                        listParams.add("type", "employee");
                        if (isEdit) {
                            listParams.add("id", employee_id + "");
                        }
                    }
                    // First and last names are joined with one space, so a blank last name still
                    // adds the space: "Ann" and "" send "Ann ".
                    listParams.add("name", etFirstName.getText().toString() + " " + etLastName.getText().toString());
                    listParams.add("email1", etEmail1.getText().toString());
                    listParams.add("email2", etEmail2.getText().toString());
                    listParams.add("email3", etEmail3.getText().toString());

                    // k counts mobile rows and i counts phone rows in list order. Only the first
                    // three of each get a numbered field. Unused slots are left out of the form,
                    // not sent empty.
                    int k = 0, i = 0;
                    for (int j = 0; j < numbers.size(); j++) {
                        if (numbers.get(j).getType() == ContactNumber.Type.MOBILE) {
                            if (k == 0) {
                                // Example: rows [MOBILE a, PHONE b, MOBILE c, FAX d] send
                                // mobile1=a, phone1=b, mobile2=c and fax=d.
                                listParams.add("mobile1", Utils.saveMobileNumber(numbers.get(j).getCountry_code(), numbers.get(j).getNumber()));
                            } else if (k == 1) {
                                listParams.add("mobile2", Utils.saveMobileNumber(numbers.get(j).getCountry_code(), numbers.get(j).getNumber()));
                            } else if (k == 2) {
                                listParams.add("mobile3", Utils.saveMobileNumber(numbers.get(j).getCountry_code(), numbers.get(j).getNumber()));
                            }
                            k++;
                        } else if (numbers.get(j).getType() == ContactNumber.Type.PHONE) {
                            if (i == 0) {
                                listParams.add("phone1", Utils.saveMobileNumber(numbers.get(j).getCountry_code(), numbers.get(j).getNumber()));
                            } else if (i == 1) {
                                listParams.add("phone2", Utils.saveMobileNumber(numbers.get(j).getCountry_code(), numbers.get(j).getNumber()));
                            } else if (i == 2) {
                                listParams.add("phone3", Utils.saveMobileNumber(numbers.get(j).getCountry_code(), numbers.get(j).getNumber()));
                            }
                            i++;
                        } else if (numbers.get(j).getType() == ContactNumber.Type.FAX) {
                            // Every fax row adds its own "fax" field with no counter;
                            // requiredField rejects more than one fax row before this runs.
                            listParams.add("fax", Utils.saveMobileNumber(numbers.get(j).getCountry_code(), numbers.get(j).getNumber()));
                        }
                    }

                    listParams.add("emergency_phone", "");
                    listParams.add("unit_lot_number", etUnitLot.getText().toString());
                    listParams.add("street_number", etStreetNo.getText().toString());
                    listParams.add("street_address", etStreetName.getText().toString());
                    listParams.add("suburb", etSuburb.getText().toString());
                    listParams.add("postcode", etPostCode.getText().toString());
                    listParams.add("po_box", etPOBox.getText().toString());
                    listParams.add("country_id", countryId + "");
                    listParams.add("city_id", cityId + "");
                    // The state sent is the spinner's current text, not the state field loaded
                    // from the record. It reflects any change the user made.
                    listParams.add("state", sprStates.getSelectedItem().toString());
                    listParams.add("check_validation", "1");
                    listParams.add("new_number_format", "1");
                    listParams.add("os", "android").add("s3", "1");
                    // The access token comes from the login user at the moment of sending.
                    listParams.add("access_token", MainApplication.getLoginUser().getAccess_token());

                    // A null or empty reply falls to the else branch at the end, which shows a
                    // try-again snackbar and restores the screen.
                    final String response = RequestWrapper.postAddEditContractorOwnerEmployee(listParams.build());
                    if (response != null && !response.equals("")) {
                        if (isOwner) {
                            // The reply JSON is parsed with the shared Gson instance into the
                            // owner-shaped reply; the employee branch parses into
                            // AddEditEmpResponse instead.
                            final AddEditOwnerResponse ownerResponse = MainApplication.gson.fromJson(response, AddEditOwnerResponse.class);
                            switch (ownerResponse.getType()) {
                                case error:
                                    changeSubmitButtonState(true);
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                    // When the error carries per-number results,
                                    // Utils.validationsForNumbers applies them to the rows in the
                                    // list instead of showing a dialog; otherwise the server
                                    // message is shown in an error dialog.
                                    if (ownerResponse.getContact_numbers() != null) {
                                        Utils.validationsForNumbers(ownerResponse.getContact_numbers(), numbers, rclNumbers);
                                    } else {
                                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error), ownerResponse.getMsg());
                                    }
                                    break;
                                case success:
                                    // A success reply can still report the user as not authorised.
                                    // Only an authorised reply updates completeness and finishes.
                                    if (ownerResponse.getAuthrezed()) {
                                        changeSubmitButtonState(true);
                                        isSaving = false;
                                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                        if (profileResponse.getUserProfileObject() != null) {
                                            profileResponse.getUserProfileObject().setProfileCompleteness(ownerResponse.getProfile_completeness());
                                        }
                                        // Result code 2 marks an edit and 1 an add. Both send the
                                        // server's saved record and message back to the caller.
                                        if (isEdit) {
                                            Intent intent = new Intent();
                                            intent.putExtra("owner", ownerResponse.getResultOwnerObject());
                                            intent.putExtra("msg", ownerResponse.getMsg());
                                            setResult(2, intent);
                                            finish();
                                        } else {
                                            Intent intent = new Intent();
                                            intent.putExtra("owner", ownerResponse.getResultOwnerObject());
                                            intent.putExtra("msg", ownerResponse.getMsg());
                                            setResult(1, intent);
                                            finish();
                                        }
                                    } else {
                                        // Progress is hidden here, and the submit buttons are
                                        // enabled again.
                                        MsgWrapper.showNotAuthorizedDialog();
                                        isSaving = false;
                                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                        changeSubmitButtonState(true);
                                    }
                                    break;
                            }
                        } else {
                            // Same handling as the owner branch, with the reply parsed as
                            // AddEditEmpResponse and the record returned under "employee".
                            final AddEditEmpResponse ownerResponse = MainApplication.gson.fromJson(response, AddEditEmpResponse.class);
                            switch (ownerResponse.getType()) {
                                case error:
                                    changeSubmitButtonState(true);
                                    isSaving = false;
                                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                    if (ownerResponse.getContact_numbers() != null) {
                                        Utils.validationsForNumbers(ownerResponse.getContact_numbers(), numbers, rclNumbers);
                                    } else {
                                        MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getResources().getString(R.string.Error), ownerResponse.getMsg());
                                    }
                                    break;
                                case success:
                                    if (ownerResponse.getAuthrezed()) {
                                        changeSubmitButtonState(true);
                                        isSaving = false;
                                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                        if (profileResponse.getUserProfileObject() != null) {
                                            profileResponse.getUserProfileObject().setProfileCompleteness(ownerResponse.getProfile_completeness());
                                        }
                                        if (isEdit) {
                                            Intent intent = new Intent();
                                            intent.putExtra("employee", ownerResponse.getResultEmployeeObject());
                                            intent.putExtra("msg", ownerResponse.getMsg());
                                            setResult(2, intent);
                                            finish();
                                        } else {
                                            Intent intent = new Intent();
                                            intent.putExtra("employee", ownerResponse.getResultEmployeeObject());
                                            intent.putExtra("msg", ownerResponse.getMsg());
                                            setResult(1, intent);
                                            finish();
                                        }
                                    } else {
                                        MsgWrapper.showNotAuthorizedDialog();
                                        isSaving = false;
                                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                                        changeSubmitButtonState(true);
                                    }
                                    break;
                            }
                        }
                    } else {
                        // Reached only for a null or empty reply. The progress, flag and buttons
                        // are reset just as in the catch below.
                        MsgWrapper.showSnackBar(activityUpdateOwner, getString(R.string.try_again_later));
                        isSaving = false;
                        MsgWrapper.dismissRingProgress(pb_save, tvSave);
                        changeSubmitButtonState(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception, including a parse failure, shows the same try-again snackbar
                    // and restores the screen.
                    MsgWrapper.showSnackBar(activityUpdateOwner, getString(R.string.try_again_later));
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    changeSubmitButtonState(true);
                }
            }
        }).start();
    }

    /**
     * Disables both spinners, fetches the states for countryId on a new thread, then fills the
     * state spinner on the UI thread. If the request returns null or no items, or sLastActivity is
     * null, both spinners stay disabled, and requiredField then reports the select-city and
     * select-state errors.
     */
    public void setStates(final String state, final int countryId, final String city_name) {
        try {
            sprCities.setEnabled(false);
            sprStates.setEnabled(false);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    final GetCountriesResponse k = RequestWrapper.getState(countryId);
                    if (k != null) {
                        if (k.getCountriesItems() != null && !k.getCountriesItems().isEmpty()) {
                            final List<GetCountriesItem> result = k.getCountriesItems();
                            // The array gets one slot more than there are states, and getCount
                            // below reports one row fewer. The adapter therefore lists exactly the
                            // fetched states.
                            final String[] statesResult = new String[result.size() + 1];
                            for (int i = 0; i < result.size(); i++) {
                                statesResult[i] = result.get(i).getName();
                            }
                            final ArrayAdapter<String> adapter = new ArrayAdapter<String>(UpdateOwnerEmployeeActivity.this, R.layout.spr_item_form, R.id.tv_item, statesResult) {
                                @Override
                                public View getView(int position, View convertView, ViewGroup parent) {
                                    View v = super.getView(position, convertView, parent);
                                    if (position == getCount()) {
                                        ((TextView) v.findViewById(R.id.tv_item)).setText("");
                                        ((TextView) v.findViewById(R.id.tv_item)).setHint(getItem(getCount()));
                                    } else {
                                        // Whenever the row that exactly matches state
                                        // (case-sensitive) is drawn, the spinner is moved to it,
                                        // in addition to the getIndex selection made when the
                                        // adapter is set.
                                        if (statesResult[position].equals(state)) {
                                            sprStates.setSelection(position);
                                        }
                                    }
                                    return v;
                                }

                                @Override
                                public int getCount() {
                                    return super.getCount() - 1;
                                }
                            };

                            // Spinner changes run on the UI thread of
                            // MainApplication.sLastActivity, and they are skipped entirely when it
                            // is null.
                            if (MainApplication.sLastActivity != null) {
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        sprStates.setEnabled(true);
                                        sprStates.setAdapter(adapter);
                                        sprStates.setSelection(getIndex(sprStates, state));
                                        // Each selection the spinner reports loads that state's
                                        // cities, always aiming for the record's original
                                        // city_name. After a change of state that name is usually
                                        // absent, so getIndex falls back to the first city.
                                        sprStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                String item = parent.getItemAtPosition(position).toString();
                                                setCities(item, countryId, city_name);
                                            }

                                            @Override
                                            public void onNothingSelected(AdapterView<?> parent) {
                                            }
                                        });
                                    }
                                });

                            }
                        }
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    /**
     * Disables the city spinner, fetches the cities of stateName on a new thread, then sets a new
     * adapter and selection on the UI thread. A null stateName, a null reply or an empty list
     * leaves the spinner disabled.
     */
    public void setCities(final String stateName, final int countryId, final String city_name) {
        try {
            sprCities.setEnabled(false);
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    if (stateName != null) {
                        final GetCountriesResponse k = RequestWrapper.getCities(countryId, stateName);
                        if (k != null) {
                            if (k.getCountriesItems() != null && !k.getCountriesItems().isEmpty()) {
                                final List<GetCountriesItem> cities = k.getCountriesItems();
                                final String[] citiesResult = new String[cities.size() + 1];

                                for (int i = 0; i < cities.size(); i++) {
                                    citiesResult[i] = cities.get(i).getName();
                                }
                                // The last slot holds the "select city" text. getCount hides that
                                // slot, so the listed rows are exactly the fetched cities in their
                                // fetched order.
                                citiesResult[cities.size()] = getString(R.string.select_city);
                                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(UpdateOwnerEmployeeActivity.this, R.layout.spr_item_form, R.id.tv_item, citiesResult) {
                                    @Override
                                    public View getView(int position, View convertView, ViewGroup parent) {
                                        View v = super.getView(position, convertView, parent);
                                        if (position == getCount()) {
                                            ((TextView) v.findViewById(R.id.tv_item)).setText("");
                                            ((TextView) v.findViewById(R.id.tv_item)).setHint(getItem(getCount()));
                                        } else {
                                            // While drawing, a row whose text equals city_name
                                            // exactly moves the selection to it. With a null
                                            // city_name, as in add mode, nothing matches.
                                            if (citiesResult[position].equals(city_name)) {
                                                sprCities.setSelection(position);
                                            }
                                        }
                                        return v;
                                    }

                                    @Override
                                    public int getCount() {
                                        return super.getCount() - 1;
                                    }
                                };
                                if (MainApplication.sLastActivity != null) {
                                    MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                        public void run() {
                                            sprCities.setEnabled(true);
                                            sprCities.setAdapter(adapter);
                                            // getIndex selects the matching city or the first one.
                                            // The selection it triggers runs the listener below,
                                            // so cityId is set even if the user never touches the
                                            // spinner.
                                            sprCities.setSelection(getIndex(sprCities, city_name));
                                            sprCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                @Override
                                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                    GetCountriesItem[] mCurrentCities = new GetCountriesItem[0];
                                                    if (cities != null) {
                                                        mCurrentCities = cities.toArray(new GetCountriesItem[cities.size()]);
                                                    }
                                                    // Adapter positions line up with the fetched list,
                                                    // so the position picks the city's id directly.
                                                    // Example: cities [A id 10, B id 12] with position 1
                                                    // set cityId to 12.
                                                    cityId = mCurrentCities[position].getId();
                                                }

                                                @Override
                                                public void onNothingSelected(AdapterView<?> parent) {
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        if (b) {
            switch (view.getId()) {
                case R.id.et_email_1:
                    sprEmail1.setVisibility(View.GONE);
                    break;
                case R.id.et_email_2:
                    tvDeleteEmail2.setVisibility(View.VISIBLE);
                    sprEmail2.setVisibility(View.GONE);
                    break;
                case R.id.et_email_3:
                    tvDeleteEmail3.setVisibility(View.VISIBLE);
                    sprEmail3.setVisibility(View.GONE);
                    break;
            }
        } else {
            switch (view.getId()) {
                case R.id.et_email_1:
                    sprEmail1.setVisibility(View.VISIBLE);
                    break;
                case R.id.et_email_2:
                    tvDeleteEmail2.setVisibility(View.GONE);
                    sprEmail2.setVisibility(View.VISIBLE);
                    break;
                case R.id.et_email_3:
                    tvDeleteEmail3.setVisibility(View.GONE);
                    sprEmail3.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * One watcher class serves several inputs. The view passed in decides which input layout's
     * error is cleared after each change.
     */
    private class GenericTextWatcher implements TextWatcher {
        private View view;

        private GenericTextWatcher(View view) {
            this.view = view;
        }

        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        public void afterTextChanged(Editable editable) {
            switch (view.getId()) {
                case R.id.et_first_name:
                    tinFirstName.setError(null);
                    break;
                case R.id.et_email_1:
                    tinEtEmail1.setErrorEnabled(false);
                    break;
                case R.id.et_email_2:
                    tinEtEmail2.setErrorEnabled(false);
                    break;
                case R.id.et_email_3:
                    tinEtEmail3.setErrorEnabled(false);
                    break;
                case R.id.et_street_number:
                    tinStreetNumber.setError(null);
                    break;
                case R.id.et_street_name:
                    tinStreetName.setError(null);
                    break;
                case R.id.et_postcode:
                    tinPostcode.setError(null);
                    break;
            }
        }
    }

    /**
     * Checks every rule instead of stopping at the first failure, so all messages show together.
     * Number and location messages are appended with a leading newline to error texts that are
     * reset to "" at the start.
     */
    public boolean requiredField() {
        boolean result = true;
        tvErrorNumber.setText("");
        tvErrorCityState.setText("");
        // Only an empty first name fails. A name of just spaces is not empty and passes.
        if ((etFirstName != null) && (etFirstName.getText().toString().equalsIgnoreCase(""))) {
            result = false;
            tinFirstName.setError(getString(R.string.name_is_required));
        }
        // Email 1 may be left blank, but a non-blank value must pass Utils.isValidEmail. On
        // failure the type spinner is hidden so the error text has room.
        if ((etEmail1 != null) && (etEmail1.getText().toString().length() != 0) && !Utils.isValidEmail(etEmail1.getText().toString())) {
            sprEmail1.setVisibility(View.GONE);
            result = false;
            tinEtEmail1.setError(getString(R.string.invalid_email_address));
        } else {
            tinEtEmail1.setErrorEnabled(false);
        }
        // Emails 2 and 3 are checked only when their row is visible and the text is not empty. A
        // hidden or blank row clears its error.
        if ((llEmail2.getVisibility() == View.VISIBLE) && !etEmail2.getText().toString().equalsIgnoreCase("")) {
            if (!Utils.isValidEmail(etEmail2.getText().toString())) {
                result = false;
                tinEtEmail2.setError(getString(R.string.invalid_email_address));
            } else {
                tinEtEmail2.setErrorEnabled(false);
            }
        } else {
            tinEtEmail2.setErrorEnabled(false);
        }
        if ((llEmail3.getVisibility() == View.VISIBLE) && !etEmail3.getText().toString().equalsIgnoreCase("")) {
            if (!Utils.isValidEmail(etEmail3.getText().toString())) {
                result = false;
                tinEtEmail3.setError(getString(R.string.invalid_email_address));
            } else {
                tinEtEmail3.setErrorEnabled(false);
            }
        } else {
            tinEtEmail3.setErrorEnabled(false);
        }
        // The maximum counts come from the adapter's own counters, while the non-blank check below
        // walks the shared numbers list directly.
        if (numbersAdapter != null) {
            if (numbersAdapter.getMobileCount() > 3) {
                result = false;
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_3_mobiles));
            }
            if (numbersAdapter.getPhoneCount() > 3) {
                result = false;
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_3_phones));
            }
            if (numbersAdapter.getMobileCount() == 0) {
                result = false;
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
            } else if (numbersAdapter.getMobileCount() > 0) {
                // A mobile row counts only if its trimmed number is non-empty. Two mobile rows
                // holding "  " and "" still fail with the at-least-one-mobile message.
                boolean y = false;
                for (int k = 0; k < numbers.size(); k++) {
                    ContactNumber numberModel = numbers.get(k);
                    if (numberModel.getType() == ContactNumber.Type.MOBILE) {
                        if (!numberModel.getNumber().trim().equalsIgnoreCase("")) {
                            y = true;
                        }
                    }
                }
                if (!y) {
                    result = false;
                    tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
                }
            }
            // At most one fax row is allowed, which matches the single fax field saveData sends.
            if (numbersAdapter.getFaxCount() > 1) {
                result = false;
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_1_fax));
            }
        } else {
            // With no adapter there are no rows at all, which is treated as having no mobile.
            result = false;
            tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
        }

        // A disabled spinner means its list never loaded, so the missing city or state is reported
        // in the text view rather than on the spinner.
        if ((!sprCities.isEnabled())) {
            result = false;
            tvErrorCityState.setText(tvErrorCityState.getText().toString() + "\n" + getString(R.string.select_city));
        }

        if ((!sprStates.isEnabled())) {
            result = false;
            tvErrorCityState.setText(tvErrorCityState.getText().toString() + "\n" + getString(R.string.select_state));
        }

        // A loaded spinner fails only when its selected text equals the prompt string. Then
        // setSpinnerError turns its hint red.
        if ((sprCities.isEnabled())) {
            if (sprCities.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.select_city))) {
                setSpinnerError(sprCities);
                result = false;
            }
        }

        if ((sprStates.isEnabled())) {
            if (sprStates.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.select_state))) {
                setSpinnerError(sprStates);
                result = false;
            }
        }

        // Both error views are shown together on any failure. The one whose text stayed "" shows
        // nothing.
        if (!result) {
            tvErrorCityState.setVisibility(View.VISIBLE);
            tvErrorNumber.setVisibility(View.VISIBLE);
        } else {
            tvErrorNumber.setVisibility(View.GONE);
            tvErrorCityState.setVisibility(View.GONE);
        }
        return result;
    }

    /**
     * Goes through runOnUiThread so the worker threads in delete and saveData can call it. On the
     * UI thread the change happens at once.
     */
    public void changeSubmitButtonState(final boolean isEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvSave.setEnabled(isEnable);
                tvDelete.setEnabled(isEnable);
            }
        });
    }

    /**
     * The spinner's selected view must have a LinearLayout root holding tv_item, as the
     * spr_item_form rows set up here do. Only the hint colour turns red, so the change shows only
     * on a row drawing its hint.
     */
    private void setSpinnerError(Spinner spinner) {
        View selectedView = spinner.getSelectedView();
        LinearLayout selectedTextView = (LinearLayout) selectedView;
        TextView tvSelection = selectedTextView.findViewById(R.id.tv_item);
        tvSelection.setHintTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_material_red_600));
    }

    @Override
    public void onBackPressed() {
        if (isSaving) {
            MsgWrapper.showSnackBar(activityUpdateOwner, getString(R.string.please_wait));
        } else {
            Utils.hideMyKeyboard(tvSave);
            setResult(0, new Intent());
            finish();
        }
    }
}
