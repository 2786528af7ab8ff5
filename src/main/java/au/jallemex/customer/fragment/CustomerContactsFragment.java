/*
 * Runs one page of the booking wizard and edits the primary contact held in the static
 * CustomerUtils.newBooking. When the view is created and each time refresh runs, setData fills
 * that booking if it has no first name yet. It fills it from the server profile for an account or
 * from SharedPreferences for a guest, and showContact then lays the values out as rows in contacts
 * for the adapter. On Next, takeFocus, checkValidation and setDataToBooking run in that order
 * before the contact is stored. A guest's contact goes to the device; an account's contact goes to
 * the profile, and the page advances only when the server reports success. Prev writes the form
 * back to the booking without any checks.
 */
package au.jallemex.customer.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.customer.activity.CustomerEditProfileActivity;
import au.jallemex.customer.activity.MakeBookingActivity;
import au.jallemex.customer.adapter.CustomerAddProfileContactsAdapter;
import au.jallemex.customer.db.ContactDetail;
import au.jallemex.customer.dialog.CustomerAddContactDialog;
import au.jallemex.customer.interfaces.IOnNextClickListener;
import au.jallemex.customer.interfaces.IOnPrevClickListener;
import au.jallemex.customer.response.customerproperties.CustomerProfileResponse;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.waxing.app.R;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * Booking step with the primary contact: first and last name, up to three mobiles, phones and
 * emails. The contact is kept in the shared new booking. A customer signed in with an account
 * starts from the profile and saves the changes back to it before the wizard moves on; a guest's
 * contact is remembered on the device for the next booking.
 */
public class CustomerContactsFragment extends Fragment implements IOnNextClickListener, IOnPrevClickListener {

    /**
     * Request code given with setTargetFragment; onActivityResult ignores any result carrying a
     * different code.
     */
    private static final int REQUEST_ADD_CONTACT = 100;
    /**
     * Guests have no sign-in email to lock in the list; "@" can never be a saved (valid) email, so
     * no row is locked.
     */
    private static final String NO_LOCKED_EMAIL = "@";

    /**
     * True while the contact is being saved to the profile; the activity refuses Back meanwhile.
     */
    public boolean isSaving = false;

    View view;
    EditText ed_first_name, ed_last_name;
    TextInputLayout til_first_name, til_last_name;
    TextView tv_error_number;
    RecyclerView rv_contacts;
    ViewGroup ll_add_contacts, ll_progress;
    /**
     * Form rows in display order: mobiles, then phones, then emails. The list is handed to the
     * adapter, and onActivityResult inserts into it and then notifies the adapter.
     */
    List<ContactDetail> contacts = new ArrayList<>();
    CustomerAddProfileContactsAdapter adapter;
    /**
     * Read once when the view is created; it decides between the profile and the device in
     * setData, and between profile save and device save in onNextClick.
     */
    boolean isAccount;
    /**
     * -1 when the setting is missing; it is sent with both profile requests.
     */
    int customer_id;
    /**
     * Recomputed by every showContact call before the adapter is rebuilt.
     */
    String lockedEmail = NO_LOCKED_EMAIL;

    public CustomerContactsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.customer_fragment_contacts, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ed_first_name = view.findViewById(R.id.ed_first_name);
        ed_last_name = view.findViewById(R.id.ed_last_name);
        til_first_name = view.findViewById(R.id.til_first_name);
        til_last_name = view.findViewById(R.id.til_last_name);
        tv_error_number = view.findViewById(R.id.tv_error_number);
        rv_contacts = view.findViewById(R.id.rv_contacts);
        ll_add_contacts = view.findViewById(R.id.ll_add_contacts);
        ll_progress = view.findViewById(R.id.ll_progress);

        // Nested scrolling is turned off on the list, as is usual when a RecyclerView sits inside
        // an outer scroll container.
        rv_contacts.setNestedScrollingEnabled(false);
        rv_contacts.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));

        SharedPreferences preferences = MainApplication.getContext().getSharedPreferences("CUSTOMER_SETTING", Context.MODE_PRIVATE);
        customer_id = preferences.getInt("customer_id", -1);
        isAccount = CustomerSharedPreferenceConstant.getSharedPreferenceCustomerLoginAsAccount(MainApplication.getContext());

        ll_add_contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so that a quick second tap cannot open a second sheet. It is
                // handed to CustomerUtils.enableClick after the try, whether or not the sheet
                // opened.
                ll_add_contacts.setEnabled(false);
                try {
                    // The sheet hands the chosen type back through onActivityResult.
                    CustomerAddContactDialog dialog = new CustomerAddContactDialog();
                    dialog.setTargetFragment(CustomerContactsFragment.this, REQUEST_ADD_CONTACT);
                    dialog.show(getParentFragmentManager(), "CustomerAddContactDialog");
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                CustomerUtils.enableClick(ll_add_contacts);
            }
        });

        // The first fill happens here; later fills come from refresh, which needs this view to
        // exist.
        setData();
    }

    /**
     * Called by the wizard each time this page is shown: takes over Next and Prev and shows the
     * booking's current contact.
     */
    public void refresh() {
        try {
            // Next and Prev are taken over only when the last activity is the booking wizard;
            // under any other host these handlers are not registered.
            if (MainApplication.sLastActivity instanceof MakeBookingActivity) {
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnNextClickListener(this);
                ((MakeBookingActivity) MainApplication.sLastActivity).setOnPrevClickListener(this);
            }
            // Before onCreateView the fields are not bound, so only the listeners are registered;
            // onViewCreated will call setData itself.
            if (view != null)
                setData();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * A booking without a contact yet starts from the profile (account) or from the contact
     * remembered on the device (guest).
     */
    private void setData() {
        // A null or blank first name marks a booking with no contact yet. A contact already
        // entered, for example on the way back from a later page, is kept as it is.
        if (CustomerUtils.newBooking.getFirstName() == null || CustomerUtils.newBooking.getFirstName().trim().isEmpty()) {
            if (isAccount) {
                // Returns here because getProfileContact calls showContact itself, either straight
                // away when offline or after the request finishes.
                getProfileContact();
                return;
            } else {
                // Missing keys default to "", so a first-time guest gets all-empty slots, and
                // showContact then offers one blank mobile row and one blank email row.
                SharedPreferences prefs_contact = MainApplication.getContext().getSharedPreferences(CustomerSharedPreferenceConstant.SHARED_PREFERENCE_CUSTOMER_CONTACT, Context.MODE_PRIVATE);
                CustomerUtils.newBooking.setFirstName(prefs_contact.getString(CustomerSharedPreferenceConstant.KEY_CUSTOMER_PRIMARY_CONTACT_FIRST_NAME, ""));
                CustomerUtils.newBooking.setLastName(prefs_contact.getString(CustomerSharedPreferenceConstant.KEY_CUSTOMER_PRIMARY_CONTACT_LAST_NAME, ""));
                CustomerUtils.newBooking.setMobile1(prefs_contact.getString(CustomerSharedPreferenceConstant.KEY_CUSTOMER_PRIMARY_CONTACT_MOBILE1, ""));
                CustomerUtils.newBooking.setMobile2(prefs_contact.getString(CustomerSharedPreferenceConstant.KEY_CUSTOMER_PRIMARY_CONTACT_MOBILE2, ""));
                CustomerUtils.newBooking.setMobile3(prefs_contact.getString(CustomerSharedPreferenceConstant.KEY_CUSTOMER_PRIMARY_CONTACT_MOBILE3, ""));
                CustomerUtils.newBooking.setPhone1(prefs_contact.getString(CustomerSharedPreferenceConstant.KEY_CUSTOMER_PRIMARY_CONTACT_PHONE1, ""));
                CustomerUtils.newBooking.setPhone2(prefs_contact.getString(CustomerSharedPreferenceConstant.KEY_CUSTOMER_PRIMARY_CONTACT_PHONE2, ""));
                CustomerUtils.newBooking.setPhone3(prefs_contact.getString(CustomerSharedPreferenceConstant.KEY_CUSTOMER_PRIMARY_CONTACT_PHONE3, ""));
                CustomerUtils.newBooking.setEmail1(prefs_contact.getString(CustomerSharedPreferenceConstant.KEY_CUSTOMER_PRIMARY_CONTACT_EMAIL1, ""));
                CustomerUtils.newBooking.setEmail2(prefs_contact.getString(CustomerSharedPreferenceConstant.KEY_CUSTOMER_PRIMARY_CONTACT_EMAIL2, ""));
                CustomerUtils.newBooking.setEmail3(prefs_contact.getString(CustomerSharedPreferenceConstant.KEY_CUSTOMER_PRIMARY_CONTACT_EMAIL3, ""));
            }
        }
        showContact();
    }

    private void getProfileContact() {
        // Offline, the form shows whatever the booking holds and makes no request.
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            showContact();
            return;
        }
        showProgress(true);
        // The request runs off the UI thread; the booking is filled there and the views are
        // updated afterwards through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    CustomerProfileResponse response = RequestWrapper.getCustomerProfile(customer_id, "basic");
                    // A null response or one without a basic profile leaves the booking unchanged,
                    // and the form is still shown from it.
                    if (response != null && response.getBasicProfile() != null) {
                        CustomerProfileResponse.BasicProfile basicProfile = response.getBasicProfile();
                        CustomerUtils.newBooking.setFirstName(basicProfile.getFirst_name());
                        CustomerUtils.newBooking.setLastName(basicProfile.getLast_name());
                        CustomerUtils.newBooking.setMobile1(basicProfile.getMobile1());
                        CustomerUtils.newBooking.setMobile2(basicProfile.getMobile2());
                        CustomerUtils.newBooking.setMobile3(basicProfile.getMobile3());
                        CustomerUtils.newBooking.setPhone1(basicProfile.getPhone1());
                        CustomerUtils.newBooking.setPhone2(basicProfile.getPhone2());
                        CustomerUtils.newBooking.setPhone3(basicProfile.getPhone3());
                        CustomerUtils.newBooking.setEmail1(basicProfile.getEmail1());
                        CustomerUtils.newBooking.setEmail2(basicProfile.getEmail2());
                        CustomerUtils.newBooking.setEmail3(basicProfile.getEmail3());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // If the fragment is no longer attached, getActivity is null and the form is not
                // refreshed.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);
                            showContact();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Fills the form from the booking: mobiles first, then phones, then emails, the grouping the
     * adapter's counts and the save order rely on. One empty mobile and one empty email row are
     * offered when the booking has none.
     */
    private void showContact() {
        try {
            ed_first_name.setText(CustomerUtils.newBooking.getFirstName());
            ed_last_name.setText(CustomerUtils.newBooking.getLastName());

            // Cleared so that a repeated refresh rebuilds the rows instead of appending
            // duplicates.
            contacts.clear();
            addNumber(ContactDetail.Type.MOBILE, CustomerUtils.newBooking.getMobile1());
            addNumber(ContactDetail.Type.MOBILE, CustomerUtils.newBooking.getMobile2());
            addNumber(ContactDetail.Type.MOBILE, CustomerUtils.newBooking.getMobile3());
            // Checked before the phones are added, so at this point the list holds only mobiles,
            // and an empty list means all three mobile slots were blank.
            if (contacts.isEmpty())
                contacts.add(new ContactDetail(ContactDetail.Type.MOBILE, 10, true, "", 0, "", false));
            addNumber(ContactDetail.Type.PHONE, CustomerUtils.newBooking.getPhone1());
            addNumber(ContactDetail.Type.PHONE, CustomerUtils.newBooking.getPhone2());
            addNumber(ContactDetail.Type.PHONE, CustomerUtils.newBooking.getPhone3());
            // Counts the mobile and phone rows. If the size is unchanged after the three addEmail
            // calls, no email was added: with 1 mobile and no phones or emails the size is 1
            // before and after, so a blank email row is appended, giving [mobile, email].
            int sizeBeforeEmails = contacts.size();
            addEmail(CustomerUtils.newBooking.getEmail1());
            addEmail(CustomerUtils.newBooking.getEmail2());
            addEmail(CustomerUtils.newBooking.getEmail3());
            if (contacts.size() == sizeBeforeEmails)
                contacts.add(new ContactDetail(ContactDetail.Type.EMAIL, 10, true, "", 0, "", false));

            // An account's first email is its sign-in email, which is not changed here.
            if (isAccount && CustomerUtils.newBooking.getEmail1() != null && !CustomerUtils.newBooking.getEmail1().trim().isEmpty())
                lockedEmail = CustomerUtils.newBooking.getEmail1();
            else
                lockedEmail = NO_LOCKED_EMAIL;

            // Rebuilt on each call so that the adapter receives the lockedEmail just computed.
            adapter = new CustomerAddProfileContactsAdapter(getActivity(), contacts, lockedEmail);
            rv_contacts.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void addNumber(ContactDetail.Type type, String number) {
        // Null or blank slots add no row, so the rows are compact: mobile1 empty and mobile2 set
        // yields a single mobile row.
        if (number != null && !number.trim().equalsIgnoreCase("")) {
            // Two parts are {country code, number}; one part is a number without a country code.
            String[] arrayPhone = CustomerUtils.fixViewMobilePhoneNumber(number);
            if (arrayPhone.length > 1) {
                // The number and its country code are kept apart in the row; setDataToBooking
                // joins them again through saveMobileNumber.
                contacts.add(new ContactDetail(type, 10, true, arrayPhone[1], 0, arrayPhone[0], false));
            } else {
                // No country code is stored for a single-part value.
                contacts.add(new ContactDetail(type, 10, true, arrayPhone[0], 0, "", false));
            }
        }
    }

    private void addEmail(String email) {
        if (email != null && !email.trim().equalsIgnoreCase("")) {
            contacts.add(new ContactDetail(ContactDetail.Type.EMAIL, 10, true, email, 0, "", false));
        }
    }

    /**
     * The type chosen in the add-contact sheet: a new empty row goes at the end of its group,
     * at most three of each type.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled sheet, a missing intent, and a result that arrives
        // before showContact has built the adapter.
        if (requestCode != REQUEST_ADD_CONTACT || resultCode != Activity.RESULT_OK || data == null || adapter == null)
            return;
        try {
            ContactDetail.Type type = (ContactDetail.Type) data.getSerializableExtra("key");
            ContactDetail mContactDetail = new ContactDetail(type, 10, true, "", 0, "", false);
            switch (type) {
                case MOBILE:
                    if (adapter.getMobileCount() < 3) {
                        // Because mobiles come first, the mobile count is the index just past the
                        // mobile group. With [M, M, P, E] and a count of 2, the new row goes in at
                        // index 2, giving [M, M, M, P, E].
                        contacts.add(adapter.getMobileCount(), mContactDetail);
                        adapter.notifyDataSetChanged();
                    } else {
                        // At the limit, only a dialog is shown and the list is left unchanged.
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.customerContactFragment_reach_limit_title),
                                getString(R.string.customerContactFragment_reach_mobile_limit));
                    }
                    break;
                case PHONE:
                    if (adapter.getPhoneCount() < 3) {
                        // Phones follow the mobiles, so their end is at mobile count plus phone
                        // count. With [M, P, E] that is 1 + 1 = 2, giving [M, P, P, E].
                        contacts.add(adapter.getMobileCount() + adapter.getPhoneCount(), mContactDetail);
                        adapter.notifyDataSetChanged();
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.customerContactFragment_reach_limit_title),
                                getString(R.string.customerContactFragment_reach_phone_limit));
                    }
                    break;
                case EMAIL:
                    if (adapter.getEmailCount() < 3) {
                        // Emails are the last group, so a new email row is appended at the end.
                        contacts.add(contacts.size(), mContactDetail);
                        adapter.notifyDataSetChanged();
                    } else {
                        MsgWrapper.MsgshowErrorDialog(getString(R.string.customerContactFragment_reach_limit_title),
                                getString(R.string.customerContactFragment_reach_email_limit));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The adapter writes a typed value into its contact only when the field loses focus, so focus
     * is taken away before the list is read.
     */
    private void takeFocus() {
        // Runs only when a view holds focus; otherwise nothing is pending in an edit field.
        if (getActivity() != null && getActivity().getCurrentFocus() != null) {
            View focused = getActivity().getCurrentFocus();
            CustomerUtils.hideMyKeyboard(focused);
            focused.clearFocus();
        }
    }

    /**
     * Names are required, at least one mobile must be filled in, no mobile or email row may be
     * left empty and every email must be valid. All problems are listed together.
     */
    private boolean checkValidation() {
        // Every check runs even after one fails, so that all field errors and messages are set in
        // a single pass.
        boolean ret = true;
        StringBuilder errors = new StringBuilder();
        if (ed_first_name.getText().toString().trim().length() > 0) {
            // Clears an error left on the name field by an earlier failed attempt.
            til_first_name.setErrorEnabled(false);
        } else {
            ret = false;
            til_first_name.setError(getString(R.string.required));
        }
        if (ed_last_name.getText().toString().trim().length() > 0) {
            til_last_name.setErrorEnabled(false);
        } else {
            ret = false;
            til_last_name.setError(getString(R.string.required));
        }
        boolean hasMobile = false;
        boolean emptyRow = false;
        boolean invalidEmail = false;
        for (ContactDetail contactDetail : contacts) {
            // A row with a null value counts as empty.
            String value = contactDetail.getValue() != null ? contactDetail.getValue().trim() : "";
            // Phone rows are not checked, so an empty phone row is accepted and later skipped by
            // setDataToBooking.
            if (contactDetail.getType() == ContactDetail.Type.MOBILE) {
                if (value.isEmpty())
                    emptyRow = true;
                else
                    hasMobile = true;
            } else if (contactDetail.getType() == ContactDetail.Type.EMAIL) {
                if (value.isEmpty())
                    emptyRow = true;
                else if (!CustomerUtils.isValidEmail(value))
                    invalidEmail = true;
            }
        }
        // A single blank mobile row sets both hasMobile false and emptyRow true, so two messages
        // appear.
        if (!hasMobile) {
            ret = false;
            errors.append(getString(R.string.enter_at_least_1_mobile));
        }
        if (emptyRow) {
            ret = false;
            // A newline is added only before the second and later messages. With no mobile and a
            // bad email, the text is the at-least-one-mobile message, a newline, then the email
            // error.
            errors.append(errors.length() > 0 ? "\n" : "").append(getString(R.string.required));
        }
        if (invalidEmail) {
            ret = false;
            errors.append(errors.length() > 0 ? "\n" : "").append(getString(R.string.customerContactFragment_email_valid_error));
        }
        tv_error_number.setText(errors.toString());
        // Hidden when there are no errors, so messages from an earlier attempt disappear after a
        // clean pass.
        tv_error_number.setVisibility(errors.length() > 0 ? View.VISIBLE : View.GONE);
        return ret;
    }

    /**
     * Copies the form into the booking, slot by slot in list order; unused slots are emptied.
     */
    private void setDataToBooking() {
        CustomerUtils.newBooking.setFirstName(ed_first_name.getText().toString().trim());
        CustomerUtils.newBooking.setLastName(ed_last_name.getText().toString().trim());
        // Slots start as "" so that values removed from the form also clear the matching slots in
        // the booking.
        String[] mobiles = {"", "", ""};
        String[] phones = {"", "", ""};
        String[] emails = {"", "", ""};
        int iMobileCount = 0, iPhoneCount = 0, iEmailCount = 0;
        for (ContactDetail contactDetail : contacts) {
            String value = contactDetail.getValue() != null ? contactDetail.getValue().trim() : "";
            // Empty rows are skipped, so the values move up. For rows [mobile "", mobile "0400"],
            // mobile1 gets the second value and mobile2 and mobile3 become "".
            if (value.isEmpty())
                continue;
            // The counter caps each type at three slots; any further rows of that type are not
            // copied.
            if (contactDetail.getType() == ContactDetail.Type.MOBILE && iMobileCount < 3) {
                // The stored value is built by saveMobileNumber from the row's country code and
                // the trimmed number.
                mobiles[iMobileCount++] = CustomerUtils.saveMobileNumber(contactDetail.getCountry_code(), value);
            } else if (contactDetail.getType() == ContactDetail.Type.PHONE && iPhoneCount < 3) {
                phones[iPhoneCount++] = CustomerUtils.saveMobileNumber(contactDetail.getCountry_code(), value);
            } else if (contactDetail.getType() == ContactDetail.Type.EMAIL && iEmailCount < 3) {
                emails[iEmailCount++] = value;
            }
        }
        CustomerUtils.newBooking.setMobile1(mobiles[0]);
        CustomerUtils.newBooking.setMobile2(mobiles[1]);
        CustomerUtils.newBooking.setMobile3(mobiles[2]);
        CustomerUtils.newBooking.setPhone1(phones[0]);
        CustomerUtils.newBooking.setPhone2(phones[1]);
        CustomerUtils.newBooking.setPhone3(phones[2]);
        CustomerUtils.newBooking.setEmail1(emails[0]);
        CustomerUtils.newBooking.setEmail2(emails[1]);
        CustomerUtils.newBooking.setEmail3(emails[2]);
    }

    @Override
    public boolean onNextClick() {
        return true;
    }

    @Override
    public void onNextClick(final MakeBookingActivity activity) {
        try {
            // Runs first so that the field still being typed in is written into its row before
            // validation and copying.
            takeFocus();
            // A second Next while the profile save is running only shows a wait message.
            if (isSaving) {
                Snackbar.make(rv_contacts, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
                return;
            }
            if (!checkValidation())
                return;
            // Copied before branching, because both the device save and the profile request read
            // the values from the booking.
            setDataToBooking();
            if (!isAccount) {
                CustomerSharedPreferenceConstant.setSharedPreferenceCustomerPrimaryContact(MainApplication.getContext(),
                        CustomerUtils.newBooking.getFirstName(), CustomerUtils.newBooking.getLastName(),
                        CustomerUtils.newBooking.getEmail1(), CustomerUtils.newBooking.getEmail2(), CustomerUtils.newBooking.getEmail3(),
                        CustomerUtils.newBooking.getPhone1(), CustomerUtils.newBooking.getPhone2(), CustomerUtils.newBooking.getPhone3(),
                        CustomerUtils.newBooking.getMobile1(), CustomerUtils.newBooking.getMobile2(), CustomerUtils.newBooking.getMobile3());
                activity.onNextClick(true);
            } else if (MakeBookingActivity.isAddEdit == 2 || MakeBookingActivity.isAddEdit == 3) {
                // Editing a booking that already exists leaves the profile as it is.
                activity.onNextClick(true);
            } else if (!MainApplication.isConnected) {
                // Offline, an account stays on this page, but the booking already holds the form
                // values.
                MsgWrapper.MsgNoInternetConnection();
            } else {
                // Does not advance here; the page moves on only from the success branch of the
                // save.
                saveContactToProfile(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Saves the contact to the customer's basic profile on a worker thread. The server may reject
     * single numbers; those rows are then marked and the wizard stays on this page. The title is
     * the customer's as the booking holds it; without one the profile keeps its own.
     */
    private void saveContactToProfile(final MakeBookingActivity activity) {
        // Set before the thread starts, so Next and Prev taps that come in before the request
        // returns are refused.
        isSaving = true;
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    FormBody.Builder formBody = new FormBody.Builder();
                    // Every value below is read from the booking, which setDataToBooking filled on
                    // the UI thread before this thread started.
                    formBody.add("access_token", CustomerUtils.accessToken);
                    formBody.add("customer_id", "" + customer_id);
                    if (CustomerUtils.newBooking.getPersonTitle() != null)
                        formBody.add("title", CustomerUtils.newBooking.getPersonTitle());
                    formBody.add("first_name", CustomerUtils.newBooking.getFirstName());
                    formBody.add("last_name", CustomerUtils.newBooking.getLastName());
                    formBody.add("mobile1", CustomerUtils.newBooking.getMobile1());
                    formBody.add("mobile2", CustomerUtils.newBooking.getMobile2());
                    formBody.add("mobile3", CustomerUtils.newBooking.getMobile3());
                    formBody.add("phone1", CustomerUtils.newBooking.getPhone1());
                    formBody.add("phone2", CustomerUtils.newBooking.getPhone2());
                    formBody.add("phone3", CustomerUtils.newBooking.getPhone3());
                    formBody.add("email1", CustomerUtils.newBooking.getEmail1());
                    formBody.add("email2", CustomerUtils.newBooking.getEmail2());
                    formBody.add("email3", CustomerUtils.newBooking.getEmail3());

                    final MsgTypeResponse msgTypeResponse = RequestWrapper.editBasicCustomerProfile(formBody);
                    // Cleared as soon as a response or a null arrives, before the outcome is
                    // handled on the UI thread.
                    isSaving = false;
                    if (msgTypeResponse == null) {
                        // A null response shows a server-error message and the wizard stays on
                        // this page.
                        MsgWrapper.MsgServerErrors();
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Success advances the wizard. An error that lists contact
                                    // numbers marks the matching rows through
                                    // validationsForNumbers; any other error shows the server
                                    // message. Other response types do nothing.
                                    switch (msgTypeResponse.getType()) {
                                        case success:
                                            activity.onNextClick(true);
                                            break;
                                        case error:
                                            if (msgTypeResponse.getContact_numbers() != null) {
                                                CustomerEditProfileActivity.validationsForNumbers(msgTypeResponse.getContact_numbers(), contacts, rv_contacts);
                                            } else {
                                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), msgTypeResponse.getMsg());
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Clearing the flag on failure lets the customer press Next again.
                    isSaving = false;
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                // Hides the progress view in every outcome, provided the fragment is still
                // attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(false);
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public boolean onPrevClick() {
        return true;
    }

    /**
     * Going back keeps what was typed in the booking without checking it.
     */
    @Override
    public void onPrevClick(MakeBookingActivity activity) {
        // Back is refused while the profile save is running, just as Next is.
        if (isSaving) {
            Snackbar.make(rv_contacts, MainApplication.sLastActivity.getString(R.string.please_wait), Snackbar.LENGTH_LONG).show();
            return;
        }
        // Focus is taken first, as in onNextClick, so that the last typed value is copied.
        takeFocus();
        setDataToBooking();
        activity.onPrevClick(true);
    }

    private void showProgress(boolean show) {
        // The progress view is null before onViewCreated binds it; calls made earlier do nothing.
        if (ll_progress != null)
            ll_progress.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
