/*
 * Collects a new customer contact for the customer of a booking: first and last name, one to three
 * emails, and a list of mobile or phone numbers shown through ContactsAdapter. Save checks the
 * form, copies the numbers into three mobile and three phone slots on a CustomerContact, and posts
 * the form to the server on a background thread. On success the contact takes the server's id,
 * label and role, is stored locally and passed to the host's callback, and the dialog closes.
 * Errors are shown as messages or mapped back onto the number rows. The is_saving flag, written by
 * the worker thread, keeps back and close from dismissing the dialog while a request runs.
 */
package au.jallemex.app.dialog.bookingdetailsdialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.R;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.adapter.bookingdetails.ContactsAdapter;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.bookingDetails.AddEditCustomerContactResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.Booking;
import au.jallemex.app.db.table.CustomerContact;
import au.jallemex.app.entities.ContactNumber;
import au.jallemex.app.interfaces.BookingDetailsAddEditActionsCallBack;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import okhttp3.FormBody;

/**
 * Acts as its own click listener for the add-email, delete-email and add-number controls, and as
 * focus listener for the email fields so each delete control shows only while its field has focus.
 */
public class AddContactBookingDetailsDialog extends DialogFragment implements View.OnClickListener, View.OnFocusChangeListener {
    private EditText etEmail1, etEmail2, etEmail3;
    private ProgressBar pb_save;
    private TextView tv_save, tvDeleteEmail2, tvDeleteEmail3, tvErrorNumber;
    private LinearLayout llAddEmail, llEmail2, llEmail3;

    /**
     * Set in onAttach only when the host context implements the callback; while it is null, a
     * successful save still stores the contact and dismisses, but nothing is notified.
     */
    private BookingDetailsAddEditActionsCallBack refresh;
    /**
     * Counts the email rows on screen, starting at 1 for the first row, which is always shown; add
     * and delete clicks raise and lower it.
     */
    private int emailsCount = 1;
    /**
     * Set true by the worker thread when a request starts and false when its run ends; the back
     * press and back control read it to refuse closing meanwhile.
     */
    private boolean is_saving = false;
    private Booking booking;
    private TextInputLayout tilFirstName, tilLastName, tilEmail1, tilEmail2, tilEmail3;
    RecyclerView rclNumbers;
    /**
     * The same list instance is handed to ContactsAdapter, so rows added here appear after
     * notifyDataSetChanged, and both isValid and the save handler read types and numbers from it.
     */
    private List<ContactNumber> numbers;
    private ContactsAdapter numbersAdapter;
    private EditText etFirstName;
    private EditText etLastName;

    /**
     * Builds the dialog with its booking already set, because the save handler and the request
     * read booking.getCustomer().
     */
    public static AddContactBookingDetailsDialog getInstance(Booking booking) {
        AddContactBookingDetailsDialog dialog = new AddContactBookingDetailsDialog();
        dialog.setData(booking);
        return dialog;
    }

    /**
     * Must be called before save is pressed; with no booking, the save handler fails on
     * getCustomer().
     */
    public void setData(Booking booking) {
        this.booking = booking;
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the callback leaves refresh null.
        if (context instanceof BookingDetailsAddEditActionsCallBack) {
            refresh = (BookingDetailsAddEditActionsCallBack) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Keeps the soft keyboard hidden when the dialog opens and makes the window background
        // transparent; the content itself is set on the window in onCreateDialog, so the default
        // view from super is returned.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The dialog is built on MainApplication.sLastActivity. Its back press hides the keyboard
        // and, while a save is running, shows a please-wait snackbar instead of closing.
        Dialog dialog = new Dialog(MainApplication.sLastActivity) {
            @Override
            public void onBackPressed() {
                Utils.hideMyKeyboard(tv_save);
                if (is_saving) {
                    Snackbar.make(tv_save, MainApplication.sLastActivity.getResources().getString(R.string.please_wait), 0).show();
                } else {
                    super.onBackPressed();
                }
            }
        };

        // Inflated with no parent because the view becomes the window's content view further down.
        View view = MainApplication.sLastActivity.getLayoutInflater().inflate(R.layout.dialog_add_contact, null);
        tv_save = view.findViewById(R.id.tv_save);
        pb_save = view.findViewById(R.id.pb_save);
        llEmail2 = view.findViewById(R.id.ll_email2);
        llEmail3 = view.findViewById(R.id.ll_email3);
        llAddEmail = view.findViewById(R.id.ll_add_email);
        LinearLayout llAddNumber = view.findViewById(R.id.ll_add_number);
        tvDeleteEmail2 = view.findViewById(R.id.tv_delete_email2);
        tvDeleteEmail3 = view.findViewById(R.id.tv_delete_email3);
        etEmail1 = view.findViewById(R.id.et_email_1);
        etEmail2 = view.findViewById(R.id.et_email_2);
        etEmail3 = view.findViewById(R.id.et_email_3);
        etFirstName = view.findViewById(R.id.et_first_name);
        etLastName = view.findViewById(R.id.et_last_name);
        tvErrorNumber = view.findViewById(R.id.tv_error_number);
        rclNumbers = view.findViewById(R.id.rcl_numbers);
        tilFirstName = view.findViewById(R.id.til_first_name);
        tilLastName = view.findViewById(R.id.til_last_name);
        tilEmail1 = view.findViewById(R.id.til_email_1);
        tilEmail2 = view.findViewById(R.id.til_email_2);
        tilEmail3 = view.findViewById(R.id.til_email_3);
        rclNumbers.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity, RecyclerView.VERTICAL, false));
        rclNumbers.setNestedScrollingEnabled(false);
        // Starts with one empty mobile row, so a number field is on screen when the form opens.
        numbers = new ArrayList<>();
        numbers.add(new ContactNumber("", ContactNumber.Type.MOBILE, "", false));
        numbersAdapter = new ContactsAdapter(getActivity(), numbers, false);
        rclNumbers.setAdapter(numbersAdapter);
        llAddEmail.setOnClickListener(this);
        llAddNumber.setOnClickListener(this);
        tvDeleteEmail2.setOnClickListener(this);
        tvDeleteEmail3.setOnClickListener(this);
        etEmail1.setOnFocusChangeListener(this);
        etEmail2.setOnFocusChangeListener(this);
        etEmail3.setOnFocusChangeListener(this);
        // Same rule as the back press: no dismiss while is_saving is true.
        view.findViewById(R.id.tv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideMyKeyboard(tv_save);
                if (is_saving) {
                    Snackbar.make(tv_save, MainApplication.sLastActivity.getResources().getString(R.string.please_wait), 0).show();
                } else {
                    dismiss();
                }
            }
        });

        tv_save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Focus is taken off the number rows and the keyboard hidden before any field is
                // read.
                rclNumbers.clearFocus();
                rclNumbers.setFocusable(true);
                rclNumbers.setFocusableInTouchMode(true);
                Utils.hideMyKeyboard(v);


                // Offline, no validation runs; only the no-connection message is shown.
                if (MainApplication.isConnected) {
                    // Disabled before validation, so a second tap cannot start a second request
                    // while this one is being prepared.
                    changeSubmitButtonState(false);
                    if (isValid()) {
                        // Temporary local id, replaced by the server id after saving
                        int contactId = (int) (System.currentTimeMillis() & 0xfffffff);
                        CustomerContact newContact = new CustomerContact();
                        newContact.setEmail1(etEmail1.getText().toString());
                        newContact.setEmail2(etEmail2.getText().toString());
                        newContact.setEmail3(etEmail3.getText().toString());
                        newContact.setCustomerContactLabelId(0);
                        newContact.setCustomer(booking.getCustomer());
                        newContact.setId(contactId);
                        newContact.setFirst_name(etFirstName.getText().toString());
                        newContact.setLast_name(etLastName.getText().toString());
                        // Every number slot is first set to an empty string, so slots the loop
                        // below does not reach are sent empty.
                        newContact.setMobile1("");
                        newContact.setMobile2("");
                        newContact.setMobile3("");
                        newContact.setPhone1("");
                        newContact.setPhone2("");
                        newContact.setPhone3("");
                        // Rows fill slots in list order, one counter per type. Example: [mobile A,
                        // phone B, mobile C, mobile D] gives mobile1 A, mobile2 C, mobile3 D and
                        // phone1 B. A fourth row of one type is counted but has no slot, and
                        // isValid rejects more than three of a type. Rows whose type is neither
                        // MOBILE nor PHONE are skipped.
                        int mobileCount = 0;
                        int phoneCount = 0;
                        for (int i = 0; i < numbers.size(); i++) {
                            if (numbers.get(i).getType() == ContactNumber.Type.MOBILE) {
                                if (mobileCount == 0) {
                                    newContact.setMobile1(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                } else if (mobileCount == 1) {
                                    newContact.setMobile2(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                } else if (mobileCount == 2) {
                                    newContact.setMobile3(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                }
                                mobileCount++;
                            } else if (numbers.get(i).getType() == ContactNumber.Type.PHONE) {
                                if (phoneCount == 0) {
                                    newContact.setPhone1(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                } else if (phoneCount == 1) {
                                    newContact.setPhone2(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                } else if (phoneCount == 2) {
                                    newContact.setPhone3(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                }
                                phoneCount++;
                            }
                        }
                        // Sending is asynchronous; the button is enabled again by the worker
                        // thread, not here.
                        sendOnline(newContact);
                    } else {
                        // On a valid form the save thread enables the button again when it
                        // finishes, so it is enabled here only when validation fails.
                        changeSubmitButtonState(true);
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });
        // requestFeature must run before setContentView, which is why the title is removed first
        // and the view is set afterwards; the window then fills the screen, centred.
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setContentView(view);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    /**
     * Runs the request on a new thread. Each UI change is posted to
     * MainApplication.sLastActivity's UI thread; changeSubmitButtonState posts its own work, so it
     * can be called directly from the worker.
     */
    private void sendOnline(CustomerContact newContact) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    is_saving = true;
                    MsgWrapper.showRingProgress(pb_save, tv_save);
                    changeSubmitButtonState(false);
                    // Sends the title as the fixed value "mr", the names, three emails, three
                    // mobiles and three phones from the contact, plus the customer id and state
                    // taken from the booking.
                    FormBody.Builder body = new FormBody.Builder();
                    body.add("title", "mr");
                    body.add("first_name", newContact.getFirst_name() + "");
                    body.add("last_name", newContact.getLast_name() + "");
                    body.add("email1", newContact.getEmail1() + "");
                    body.add("email2", newContact.getEmail2() + "");
                    body.add("email3", newContact.getEmail3() + "");
                    body.add("mobile1", newContact.getMobile1() + "");
                    body.add("mobile2", newContact.getMobile2() + "");
                    body.add("mobile3", newContact.getMobile3() + "");
                    body.add("phone1", newContact.getPhone1() + "");
                    body.add("phone2", newContact.getPhone2() + "");
                    body.add("phone3", newContact.getPhone3() + "");
                    body.add("customer_id", booking.getCustomer().getId() + "");
                    body.add("state", booking.getCustomer().getState() + "");
                    // Blocking network call on the worker thread; a null result is reported as a
                    // server error on the UI thread.
                    AddEditCustomerContactResponse addEditCustomerContactResponse = RequestWrapper.addEditCustomerContact(body);
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                if (addEditCustomerContactResponse != null) {
                                    // An error that carries contact_numbers is marked on the
                                    // matching number rows through Utils.validationsForNumbers;
                                    // any other error shows its message in an error dialog. A
                                    // success without authorization shows the not-authorized
                                    // dialog and stores nothing.
                                    switch (addEditCustomerContactResponse.getType()) {
                                        case error:
                                            if (addEditCustomerContactResponse.getContact_numbers() != null) {
                                                Utils.validationsForNumbers(addEditCustomerContactResponse.getContact_numbers(), numbers, rclNumbers);
                                            } else {
                                                MsgWrapper.MsgshowErrorDialog(MainApplication.sLastActivity.getString(R.string.Error), addEditCustomerContactResponse.getMsg());
                                            }
                                            break;
                                        case success:
                                            if (addEditCustomerContactResponse.isAuthrezed()) {
                                                // The temporary id is replaced by the server's
                                                // before save(), so the local record is stored under
                                                // the server id; refresh and dismiss follow only
                                                // after that.
                                                newContact.setId(addEditCustomerContactResponse.getCustomerContact().getId());
                                                newContact.setUser_role(addEditCustomerContactResponse.getCustomerContact().getUser_role());
                                                newContact.setCustomerContactLabelId(addEditCustomerContactResponse.getCustomerContact().getCustomerContactLabelId());
                                                newContact.setCustomer(booking.getCustomer());
                                                newContact.save();
                                                if (refresh != null) {
                                                    refresh.refreshBookingContacts(newContact);
                                                }
                                                dismiss();
                                            } else {
                                                MsgWrapper.showNotAuthorizedDialog();
                                            }
                                            break;
                                    }
                                } else {
                                    MsgWrapper.MsgServerErrors();
                                }
                            }
                        });
                    }
                    // Posted after the result runnable, so the UI thread handles the result first
                    // and enables the button afterwards.
                    changeSubmitButtonState(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                    if (MainApplication.sLastActivity != null) {
                        MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MsgWrapper.dismissRingProgress(pb_save, tv_save);
                                MsgWrapper.MsgServerErrors();
                            }
                        });
                    }
                    changeSubmitButtonState(true);
                }
                is_saving = false;
            }
        });
        thread.start();
    }

    /**
     * Checks every field and shows all problems together instead of stopping at the first. Field
     * errors go on their TextInputLayouts; number errors are appended to tvErrorNumber, each after
     * a newline.
     */
    private boolean isValid() {
        tvErrorNumber.setText("");
        boolean isValid = true;

        // The first email is required and must pass Utils.isValidEmail. Comparing with an empty
        // string only catches zero-length text, so a field holding only spaces counts as filled.
        if (!etEmail1.getText().toString().equalsIgnoreCase("")) {
            if (!etEmail1.getText().toString().equalsIgnoreCase("")) {
                if (!Utils.isValidEmail(etEmail1.getText().toString())) {
                    tilEmail1.setError(MainApplication.sLastActivity.getString(R.string.invalid_email_address));
                    isValid = false;
                } else {
                    tilEmail1.setErrorEnabled(false);
                }
            }
        } else {
            tilEmail1.setError(MainApplication.sLastActivity.getString(R.string.required));
            isValid = false;
        }
        // Emails 2 and 3 are optional: a row is checked only when it is visible and not empty, and
        // in every other case its error is cleared.
        if (llEmail2.getVisibility() == View.VISIBLE && !etEmail2.getText().toString().equalsIgnoreCase("")) {
            if (!Utils.isValidEmail(etEmail2.getText().toString())) {
                tilEmail2.setError(MainApplication.sLastActivity.getString(R.string.invalid_email_address));
                isValid = false;
            } else {
                tilEmail2.setErrorEnabled(false);
            }
        } else {
            tilEmail2.setErrorEnabled(false);
        }
        if (llEmail3.getVisibility() == View.VISIBLE && !etEmail3.getText().toString().equalsIgnoreCase("")) {
            if (!Utils.isValidEmail(etEmail3.getText().toString())) {
                tilEmail3.setError(MainApplication.sLastActivity.getString(R.string.invalid_email_address));
                isValid = false;
            } else {
                tilEmail3.setErrorEnabled(false);
            }
        } else {
            tilEmail3.setErrorEnabled(false);
        }
        // Names are only required to be non-empty; no format check is made.
        if (!etFirstName.getText().toString().equalsIgnoreCase("")) {
            tilFirstName.setErrorEnabled(false);
        } else {
            tilFirstName.setError(MainApplication.sLastActivity.getString(R.string.required));
            isValid = false;
        }
        if (!etLastName.getText().toString().equalsIgnoreCase("")) {
            tilLastName.setErrorEnabled(false);
        } else {
            tilLastName.setError(MainApplication.sLastActivity.getString(R.string.required));
            isValid = false;
        }

        // The adapter's counts limit mobiles and phones to at most three each, matching the three
        // slots per type on CustomerContact, and require at least one mobile row.
        if (numbersAdapter != null) {
            if (numbersAdapter.getMobileCount() > 3) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_3_mobiles));
                isValid = false;
            }
            if (numbersAdapter.getPhoneCount() > 3) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_3_phones));
                isValid = false;
            }
            if (numbersAdapter.getMobileCount() == 0) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
                isValid = false;
            }
        }
        // Also requires at least one mobile row whose number is non-blank after trimming. An empty
        // or null list fails with no message added.
        if (numbers != null && !numbers.isEmpty()) {
            boolean atLeast1Mobile = false;
            for (int i = 0; i < numbers.size(); i++) {
                ContactNumber contactNumber = numbers.get(i);
                if (contactNumber.getType() == ContactNumber.Type.MOBILE && !contactNumber.getNumber().trim().equalsIgnoreCase("")) {
                    atLeast1Mobile = true;
                }
            }
            if (!atLeast1Mobile) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
                isValid = false;
            }
        } else {
            isValid = false;
        }
        // The number error area's visibility follows the overall result, not only the number
        // checks.
        if (!isValid) {
            tvErrorNumber.setVisibility(View.VISIBLE);
        } else {
            tvErrorNumber.setVisibility(View.GONE);
        }
        return isValid;
    }

    /**
     * Safe to call from the worker thread because the change is posted to sLastActivity's UI
     * thread; when there is no activity, nothing changes.
     */
    private void changeSubmitButtonState(final boolean isEnable) {
        try {
            if (MainApplication.sLastActivity != null) {
                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_save.setEnabled(isEnable);
                    }
                });
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Row 2 is revealed while it is hidden, otherwise row 3. Once row 3 is shown, the add
            // control is disabled, which caps the form at three emails.
            case R.id.ll_add_email:
                // Row 2 is revealed while it is hidden, otherwise row 3. Once row 3 is shown, the
                // add control is disabled, which caps the form at three emails.
                if (llEmail2.getVisibility() != View.VISIBLE) {
                    llEmail2.setVisibility(View.VISIBLE);
                    emailsCount++;
                } else {
                    llEmail3.setVisibility(View.VISIBLE);
                    llAddEmail.setEnabled(false);
                    emailsCount++;
                }
                break;
            // Adds another empty mobile row to the shared list and hides the number errors from
            // the last check.
            case R.id.ll_add_number:
                numbers.add(new ContactNumber("", ContactNumber.Type.MOBILE, "", false));
                numbersAdapter.notifyDataSetChanged();
                tvErrorNumber.setVisibility(View.GONE);
                break;
            // Clearing the text matters because the save handler reads etEmail2 whether or not its
            // row is visible, so a deleted row is sent as empty. The add control is re-enabled so
            // the row can be added again.
            case R.id.tv_delete_email2:
                llEmail2.setVisibility(View.GONE);
                llAddEmail.setVisibility(View.VISIBLE);
                llAddEmail.setEnabled(true);
                etEmail2.setText("");
                emailsCount--;
                break;
            // Same as row 2: the hidden row is emptied so its old text is not sent, and adding is
            // allowed again.
            case R.id.tv_delete_email3:
                llEmail3.setVisibility(View.GONE);
                llAddEmail.setVisibility(View.VISIBLE);
                llAddEmail.setEnabled(true);
                etEmail3.setText("");
                emailsCount--;
                break;
            case R.id.tv_back:
                dismiss();
                break;
        }
    }

    /**
     * Only emails 2 and 3 have delete controls. Each shows while its field has focus and hides
     * when focus leaves, and focus changes on the first email fall through both switches.
     */
    @Override
    public void onFocusChange(View view, boolean isOnFocus) {
        if (isOnFocus) {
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
}
