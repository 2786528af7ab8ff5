/*
 * Lets a user edit their address, extra email addresses, contact numbers and time zone, starting
 * from the profile held by ProfileSignelton. onCreate fills the fields and turns the stored
 * mobile, phone and fax values into ContactNumber rows for ContactsAdapter. It then starts a state
 * lookup, and the state selection in turn loads the cities for that state. Saving runs isValid,
 * then sendContactData posts the form on a worker thread; after an authorized success it writes
 * the same values back into the profile object and closes with the server message. isSaving stays
 * set for the length of that request and makes back presses show a wait message. Tapping the time
 * zone label compares the device zone with the user's saved zone and can send the device zone to
 * the server, then restart the app.
 */
package au.jallemex.app.activity.profile;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import au.jallemex.app.api.respone.profile.MsgProfileResponse;
import au.jallemex.app.api.respone.profile.ProfileResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.User;
import au.jallemex.app.entities.ContactNumber;
import au.jallemex.app.fontawesome.TextAwesome;
import au.jallemex.app.singleton.ProfileSignelton;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import okhttp3.FormBody;

/**
 * Acts as the click listener for the save, back, add and delete controls and as the focus listener
 * for the three email fields, dispatching on the view ID in onClick and onFocusChange.
 */
public class UpdateContactActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Profile taken from ProfileSignelton in onCreate and again in onResume. The prefill reads its
     * user profile object, and a successful save writes the new values into it.
     */
    ProfileResponse profileResponse;
    RelativeLayout activityUpdateContact;
    ProgressBar pb_save;
    LinearLayout llEmail1, llEmail2, llEmail3;
    LinearLayout llAddEmail, llAddNumber;
    TextAwesome taEditTimezone;
    private TextView tvTimezone;
    /**
     * Two labels, work then home, shared by all three email type spinners through their own
     * adapters.
     */
    String[] emailTypes;
    TextView tvSave, tvDeleteEmail2, tvDeleteEmail3, tvErrorNumber, tvErrorCityState,
            tvEmail1Error, tvEmail2Error, tvEmail3Error;
    Spinner sprEmail1, sprEmail2, sprEmail3, sprCities, sprStates;
    EditText etEmail1, etEmail2, etEmail3, etUnitLot, etStreetNo, etStreetName, etSuburb,
            etPostCode, etPOBox;
    TextInputLayout tilStreetNumber, tilStreetName, tilSuburb, tilPostcode;
    ArrayAdapter<String> email1Adapter;
    ArrayAdapter<String> email2Adapter;
    ArrayAdapter<String> email3Adapter;
    RecyclerView rclNumbers;
    /**
     * Rows shown by ContactsAdapter. isValid and sendContactData walk it in list order, so the
     * first three MOBILE rows become mobile1 to mobile3 and the first three PHONE rows phone1 to
     * phone3.
     */
    List<ContactNumber> numbers;
    ContactsAdapter numbersAdapter;
    /**
     * Number of email rows shown, starting at 1 for the always-present first row; the add and
     * delete taps change it.
     */
    int emailsCount = 1;
    TextView tv_default_lang;
    /**
     * City for the form. It starts from the saved profile, preselects a city when cities load, is
     * updated by the city spinner listener except on the hint item, and is sent as city_id.
     */
    int cityId;
    String cityName;
    /**
     * Taken from the logged-in user and left at 0 when there is none. It is used for both the
     * state and city lookups and sent as country_id.
     */
    int countryId;
    /**
     * Saved state name from the profile, matched ignoring case against the loaded state names to
     * choose the first state selection.
     */
    private String state;
    /**
     * while true the user can not leave this screen with back
     */
    boolean isSaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_contact);

        // Must come before the prefill below, which reads the user profile object from this
        // response.
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();

        activityUpdateContact = findViewById(R.id.activity_update_contact);
        pb_save = findViewById(R.id.pb_save);
        llEmail1 = findViewById(R.id.ll_email1);
        llEmail2 = findViewById(R.id.ll_email2);
        llEmail3 = findViewById(R.id.ll_email3);
        llAddEmail = findViewById(R.id.ll_add_email);
        llAddNumber = findViewById(R.id.ll_add_number);
        taEditTimezone = findViewById(R.id.activity_update_contact_taEditTimezone);
        tvTimezone = findViewById(R.id.activity_update_contact_tvTimezone);

        emailTypes = new String[]{getString(R.string.work), getString(R.string.home)};
        tvSave = findViewById(R.id.tv_save);
        tvDeleteEmail2 = findViewById(R.id.tv_delete_email2);
        tvDeleteEmail3 = findViewById(R.id.tv_delete_email3);
        tvErrorNumber = findViewById(R.id.tv_error_number);
        tvErrorCityState = findViewById(R.id.tv_error_city_state);
        tvEmail1Error = findViewById(R.id.tvEmail1Error);
        tvEmail2Error = findViewById(R.id.tvEmail2Error);
        tvEmail3Error = findViewById(R.id.tvEmail3Error);
        sprEmail1 = findViewById(R.id.spr_email_1);
        sprEmail2 = findViewById(R.id.spr_email_2);
        sprEmail3 = findViewById(R.id.spr_email_3);
        sprCities = findViewById(R.id.spr_cities);
        sprStates = findViewById(R.id.spr_states);

        etEmail1 = findViewById(R.id.et_email_1);
        etEmail2 = findViewById(R.id.et_email_2);
        etEmail3 = findViewById(R.id.et_email_3);
        etUnitLot = findViewById(R.id.et_unit_lot);
        etStreetNo = findViewById(R.id.et_street_number);
        etStreetName = findViewById(R.id.et_street_name);
        etSuburb = findViewById(R.id.et_suburb);
        etPostCode = findViewById(R.id.et_postcode);
        etPOBox = findViewById(R.id.et_po_box);

        tilStreetNumber = findViewById(R.id.til_street_number);
        tilStreetName = findViewById(R.id.til_street_name);
        tilSuburb = findViewById(R.id.til_suburb);
        tilPostcode = findViewById(R.id.til_postcode);

        rclNumbers = findViewById(R.id.rcl_numbers);
        // A vertical list with nested scrolling turned off, so the number list does not take part
        // in nested scrolling with the page around it.
        rclNumbers.setLayoutManager(new LinearLayoutManager(MainApplication.sLastActivity, RecyclerView.VERTICAL, false));
        rclNumbers.setNestedScrollingEnabled(false);
        numbers = new ArrayList<>();

        // An exception in any of these setters is printed and skips the rest of this block, so
        // fields after the failing one keep their layout text. cityId, cityName and state below
        // are read outside the try.
        try {
            etUnitLot.setText(profileResponse.getUserProfileObject().getUnit_lot_number());
            etStreetNo.setText(profileResponse.getUserProfileObject().getStreet_number());
            etStreetName.setText(profileResponse.getUserProfileObject().getStreet_address());
            etSuburb.setText(profileResponse.getUserProfileObject().getSuburb());
            etPostCode.setText(profileResponse.getUserProfileObject().getPostcode());
            etPOBox.setText(profileResponse.getUserProfileObject().getPo_box());
            etEmail1.setText(profileResponse.getUserProfileObject().getEmail1());
        } catch (Exception e) {
            e.printStackTrace();
        }
        cityId = profileResponse.getUserProfileObject().getCity_id();
        cityName = profileResponse.getUserProfileObject().getCity_name();
        state = profileResponse.getUserProfileObject().getState();


        // Without a logged-in user, countryId keeps its default of 0 and the lookups are made for
        // country 0.
        User user = MainApplication.getLoginUser();
        if (user != null) {
            countryId = user.getCountryId();
        }

        // The edit icon is made invisible but keeps its space in the layout; the time zone label
        // itself opens the change dialog.
        taEditTimezone.setVisibility(View.INVISIBLE);
        tvTimezone.setText(MainApplication.getLoginUser().getUser_time_zone());
        tvTimezone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTimeZone();
            }
        });


        // Goes through runOnUiThread, the same path the worker thread in sendContactData uses to
        // enable the button again after a request.
        changeSubmitButtonState(true);
        // Set before setStates runs, so the selection made when the states arrive starts the city
        // lookup for that state. Each new state choice reloads the city spinner. A selection at
        // the hint position passes the hint text as the state name.
        sprStates.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                setCities(sprStates.getItemAtPosition(i).toString(), countryId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // States load on a background thread. Until they arrive both spinners stay disabled, and
        // isValid treats a disabled spinner as an error.
        setStates(countryId);
        // The second and third email rows are shown only when the profile holds a non-empty value
        // for them, so an empty stored email leaves its row hidden and its field blank.
        if (profileResponse.getUserProfileObject() != null) {
            if (profileResponse.getUserProfileObject().getEmail2() != null && !profileResponse.getUserProfileObject().getEmail2().equals("")) {
                etEmail2.setText(profileResponse.getUserProfileObject().getEmail2());
                llEmail2.setVisibility(View.VISIBLE);
            }
            if (profileResponse.getUserProfileObject().getEmail3() != null && !profileResponse.getUserProfileObject().getEmail3().equals("")) {
                etEmail3.setText(profileResponse.getUserProfileObject().getEmail3());
                llEmail3.setVisibility(View.VISIBLE);
            }
        }


        // Each email spinner gets its own adapter over the same two labels, so their selections
        // are independent.
        email1Adapter = new ArrayAdapter<>(this, R.layout.spr_item_form, R.id.tv_item, emailTypes);
        sprEmail1.setAdapter(email1Adapter);
        email2Adapter = new ArrayAdapter<>(this, R.layout.spr_item_form, R.id.tv_item, emailTypes);
        sprEmail2.setAdapter(email2Adapter);
        email3Adapter = new ArrayAdapter<>(this, R.layout.spr_item_form, R.id.tv_item, emailTypes);
        sprEmail3.setAdapter(email3Adapter);
        ProfileResponse.UserProfileObject profile = profileResponse.getUserProfileObject();
        // Each stored number that is not an empty string becomes one row, in the order mobile 1 to
        // 3, phone 1 to 3, then fax. The value is split by Utils.fixViewMobilePhoneNumber. With
        // two or more parts, part 1 is the first constructor argument and part 0 the third. With
        // one part, that part is the first argument and the third is empty.
        if (!profile.getMobile1().equals("")) {
            String[] s = Utils.fixViewMobilePhoneNumber(profile.getMobile1());
            if (s.length > 1) {
                numbers.add(new ContactNumber(s[1], ContactNumber.Type.MOBILE, s[0], false));
            } else {
                numbers.add(new ContactNumber(s[0], ContactNumber.Type.MOBILE, "", false));
            }
        }
        if (!profile.getMobile2().equals("")) {
            String[] s = Utils.fixViewMobilePhoneNumber(profile.getMobile2());
            if (s.length > 1) {
                numbers.add(new ContactNumber(s[1], ContactNumber.Type.MOBILE, s[0], false));
            } else {
                numbers.add(new ContactNumber(s[0], ContactNumber.Type.MOBILE, "", false));
            }
        }
        if (!profile.getMobile3().equals("")) {
            String[] s = Utils.fixViewMobilePhoneNumber(profile.getMobile3());
            if (s.length > 1) {
                numbers.add(new ContactNumber(s[1], ContactNumber.Type.MOBILE, s[0], false));
            } else {
                numbers.add(new ContactNumber(s[0], ContactNumber.Type.MOBILE, "", false));
            }
        }
        // Phone rows use the same split as the mobile rows above but are typed PHONE, so the
        // adapter counts them against the phone limit in isValid.
        if (!profile.getPhone1().equals("")) {
            String[] s = Utils.fixViewMobilePhoneNumber(profile.getPhone1());
            if (s.length > 1) {
                numbers.add(new ContactNumber(s[1], ContactNumber.Type.PHONE, s[0], false));
            } else {
                numbers.add(new ContactNumber(s[0], ContactNumber.Type.PHONE, "", false));
            }
        }
        if (!profile.getPhone2().equals("")) {
            String[] s = Utils.fixViewMobilePhoneNumber(profile.getPhone2());
            if (s.length > 1) {
                numbers.add(new ContactNumber(s[1], ContactNumber.Type.PHONE, s[0], false));
            } else {
                numbers.add(new ContactNumber(s[0], ContactNumber.Type.PHONE, "", false));
            }
        }
        if (!profile.getPhone3().equals("")) {
            String[] s = Utils.fixViewMobilePhoneNumber(profile.getPhone3());
            if (s.length > 1) {
                numbers.add(new ContactNumber(s[1], ContactNumber.Type.PHONE, s[0], false));
            } else {
                numbers.add(new ContactNumber(s[0], ContactNumber.Type.PHONE, "", false));
            }
        }
        // At most one fax row is built from the profile, in line with the one-fax limit that
        // isValid enforces.
        if (!profile.getFax().equals("")) {
            String[] s = Utils.fixViewMobilePhoneNumber(profile.getFax());
            if (s.length > 1) {
                numbers.add(new ContactNumber(s[1], ContactNumber.Type.FAX, s[0], false));
            } else {
                numbers.add(new ContactNumber(s[0], ContactNumber.Type.FAX, "", false));
            }
        }
        // The add-number tap appends to numbers and then notifies this adapter, so the list and
        // the adapter work from the same rows.
        numbersAdapter = new ContactsAdapter(UpdateContactActivity.this, numbers, true);
        rclNumbers.setAdapter(numbersAdapter);

        // The save, back, add-email, add-number and both delete controls all route to onClick
        // below, which tells them apart by view ID.
        tvSave.setOnClickListener(this);
        findViewById(R.id.tv_back).setOnClickListener(this);
        llAddEmail.setOnClickListener(this);
        llAddNumber.setOnClickListener(this);
        tvDeleteEmail2.setOnClickListener(this);
        tvDeleteEmail3.setOnClickListener(this);


        // Focus changes on the email fields toggle their type spinners and delete buttons in
        // onFocusChange.
        etEmail1.setOnFocusChangeListener(this);
        etEmail2.setOnFocusChangeListener(this);
        etEmail3.setOnFocusChangeListener(this);


    }

    /**
     * Opens one of two dialogs that cannot be cancelled. The first offers to adopt the device zone
     * when it differs from the user's saved zone. The second is an OK-only notice shown when the
     * zones match or any value is missing.
     */
    private void changeTimeZone() {


        /**
         * create a dialog with two buttons(save , cancel)
         * show message that your timezone is differ from {time zone} would you like to change it ?
         * if press cancel keep old timezone
         * if press save send useTimeZone to server (change user timezone)
         */

        TimeZone old = java.util.TimeZone.getDefault();
        // set it default by null
        java.util.TimeZone.setDefault(null);

        // get time zone again
        MainApplication.deviceTimeZone = java.util.TimeZone.getDefault();
        // set it default with old timezone
        java.util.TimeZone.setDefault(old);
        // java.util.TimeZone.setDefault(null) clears the default, so the next getDefault reads the
        // platform zone again. That zone is kept in MainApplication.deviceTimeZone, and the
        // earlier default is put back so the app's own default zone is unchanged.
        TimeZone siteTimeZone = MainApplication.deviceTimeZone;
        // siteTimeZone is read after the refresh above, so this compares the current device
        // zone with the user's saved zone. The offer to change is shown only when the two IDs
        // differ, ignoring case, and neither is null.
        if (MainApplication.getLoginUser() != null && MainApplication.getLoginUser().getUser_time_zone() != null &&
                siteTimeZone != null && siteTimeZone.getID() != null && !siteTimeZone.getID()
                .equalsIgnoreCase(MainApplication.getLoginUser().getUser_time_zone())) {
            // Both branches inflate the same dialog layout, set the same title and hide its
            // never-ask checkbox, so only the message and buttons differ.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(UpdateContactActivity.this);
            View view = View.inflate(UpdateContactActivity.this, R.layout
                    .dialog_with_never_ask_me_again_and_vertical_btns, null);
            TextView tvTitle = (TextView) view.findViewById(R.id
                    .dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
            TextView tvMsg = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
            final TextView btnYes = (TextView) view.findViewById(R.id
                    .dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
            final TextView btnNo = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
            final CheckBox cbNeverAskMeAgain = (CheckBox) view.findViewById(R.id
                    .dialog_with_never_ask_me_again_and_vertical_btns_checkbox);
            final ProgressBar pb = (ProgressBar) view.findViewById(R.id
                    .dialog_with_never_ask_me_again_and_vertical_pbLoading);
            // Not cancelable, so it closes only through its buttons or through the request
            // callbacks below.
            final AlertDialog dialog = alertDialog.create();
            dialog.setView(view);
            dialog.setCancelable(false);
            tvTitle.setText(R.string.change_time_zone_title);
            tvMsg.setText(R.string.diff_time_zone_msg);


            btnYes.setText(getString(R.string.diff_time_zone_yes));
            btnNo.setText(getString(R.string.diff_time_zone_no));
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both buttons are disabled and the yes button is swapped for the progress
                    // bar, so the change is sent at most once for this dialog.
                    btnYes.setEnabled(false);
                    btnYes.setVisibility(View.GONE);
                    pb.setVisibility(View.VISIBLE);
                    btnNo.setEnabled(false);
                    // Without a connection only the no-connection message is shown, the dialog
                    // closes and nothing is sent.
                    if (MainApplication.isConnected) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The zone is read again on the worker thread with the same
                                // reset-and-restore steps. That freshly read ID is what the server
                                // receives.
                                TimeZone old = java.util.TimeZone.getDefault();
                                // set it default by null
                                java.util.TimeZone.setDefault(null);
                                // read the device time zone while the default is reset
                                String deviceZoneId = java.util.TimeZone.getDefault().getID();
                                // set it default with old timezone
                                java.util.TimeZone.setDefault(old);

                                // Network call made on the worker thread. Its result is handled on
                                // the UI thread through MainApplication.sLastActivity, because the
                                // views and the dialog must be touched there.
                                MsgTypeResponse response = RequestWrapper.changeUserTimeZone(deviceZoneId, MainApplication
                                        .getLoginUser().getAccess_token());

                                final MsgTypeResponse finalResponse = response;
                                MainApplication.sLastActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // A null or unauthorized response shows the generic
                                            // server error, and so does any exception while
                                            // handling the response. In those cases the dialog is
                                            // closed only by the cancel at the end.
                                            if (finalResponse != null && finalResponse.isAuthrezed()) {
                                                switch (response.getType()) {
                                                    case success:
                                                        MsgWrapper.showSnackBar(llAddEmail, response
                                                                .getMsg());
                                                        // The saved user zone is set from
                                                        // MainApplication.deviceTimeZone, the value stored
                                                        // when this dialog was built. It is then applied as
                                                        // the app default, the date format is rebuilt and
                                                        // the stored user record is updated before the label
                                                        // shows the new zone.
                                                        MainApplication.getLoginUser().setUser_time_zone(MainApplication.deviceTimeZone
                                                                .getID());

                                                        MainApplication.setDefaultTimeZoneFromUser(MainApplication.deviceTimeZone.getID());
                                                        MainApplication.setDateFormat();

                                                        User.UpdateTimeZone(MainApplication.getLoginUser());
                                                        tvTimezone.setText(MainApplication.getLoginUser().getUser_time_zone());
                                                        // Tells the user the app will restart, since the
                                                        // process is ended a few seconds later.
                                                        Toast.makeText(UpdateContactActivity.this, getString(R
                                                                .string.diff_time_zone_restart_msg), Toast
                                                                .LENGTH_LONG).show();

                                                        dialog.dismiss();
                                                        // A long toast lasts about 3.5 seconds, so the 3500
                                                        // ms delay lets it be read before the exit.
                                                        new Handler().postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {

                                                                Context mContext = UpdateContactActivity.this;

                                                                // The launch intent of this package is the one
                                                                // restarted, carrying isRestart true so the starting
                                                                // screen can tell a restart from a normal launch.
                                                                Intent mStartActivity = mContext.getPackageManager()
                                                                        .getLaunchIntentForPackage(mContext
                                                                                .getPackageName());
                                                                if (mStartActivity != null) {
                                                                    mStartActivity.putExtra("isRestart", true);

                                                                }
                                                                // Request code 0 with FLAG_CANCEL_CURRENT replaces
                                                                // any earlier pending intent with the same request
                                                                // code and an equal intent.
                                                                int mPendingIntentId = 0;
                                                                PendingIntent mPendingIntent = PendingIntent
                                                                        .getActivity(mContext, mPendingIntentId,
                                                                                mStartActivity,
                                                                                PendingIntent.FLAG_CANCEL_CURRENT);
                                                                AlarmManager mgr = (AlarmManager) mContext
                                                                        .getSystemService(Context.ALARM_SERVICE);
                                                                if (mgr != null) {
                                                                    // An RTC alarm one second ahead starts the app again
                                                                    // after the exit below. RTC does not wake a sleeping
                                                                    // device, so the start may come later than one
                                                                    // second.
                                                                    mgr.set(AlarmManager.RTC, System
                                                                            .currentTimeMillis() + 1000,
                                                                            mPendingIntent);
                                                                }
                                                                // Ends the process. When no AlarmManager was
                                                                // returned, the alarm is skipped and the app simply
                                                                // exits.
                                                                System.exit(2);
                                                            }
                                                        }, 3500);

                                                        break;
                                                    // A server error shows its message in a snackbar and
                                                    // leaves the saved zone unchanged.
                                                    case error:
                                                        MsgWrapper.showSnackBar(llAddEmail, finalResponse.getMsg());
                                                        dialog.dismiss();
                                                        break;

                                                }
                                            } else {
                                                MsgWrapper.MsgServerErrors();
                                            }
                                        } catch (Exception e) {
                                            MsgWrapper.MsgServerErrors();
                                        }
                                        // Runs after every outcome of the request, including those
                                        // that already dismissed the dialog.
                                        dialog.cancel();
                                    }
                                });
                            }
                        }).start();
                    } else {
                        MsgWrapper.MsgNoInternetConnection();
                        dialog.dismiss();
                    }
                }
            });


            // Declining keeps the saved zone and sends nothing.
            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // just dismiss the dialog
                    dialog.dismiss();
                }
            });
            cbNeverAskMeAgain.setVisibility(View.GONE);
            dialog.show();
        } else {
            // Shown when the zones match ignoring case, or when the user, the saved zone or the
            // device zone ID is missing. Only the OK button remains.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(UpdateContactActivity.this);
            View view = View.inflate(UpdateContactActivity.this, R.layout.dialog_with_never_ask_me_again_and_vertical_btns, null);
            TextView tvTitle = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvTitle);
            TextView tvMsg = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_tvMsg);
            final TextView btnYes = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnYes);
            final TextView btnNo = (TextView) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_btnNo);
            final CheckBox cbNeverAskMeAgain = (CheckBox) view.findViewById(R.id.dialog_with_never_ask_me_again_and_vertical_btns_checkbox);
            final AlertDialog dialog = alertDialog.create();
            dialog.setView(view);
            dialog.setCancelable(false);
            tvTitle.setText(R.string.change_time_zone_title);
            tvMsg.setText(R.string.no_diff_time_zone_msg);


            btnNo.setText(getString(R.string.ok_));

            btnNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // just dismiss the dialog
                    dialog.dismiss();

                }
            });

            btnYes.setVisibility(View.GONE);
            cbNeverAskMeAgain.setVisibility(View.GONE);
            dialog.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up the profile again when the screen returns to the foreground. Fields already
        // filled in onCreate are not refreshed from it.
        profileResponse = ProfileSignelton.INSTANCE.getProfileResponse();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_back:
                onBackPressed();
                break;
            case R.id.ll_add_email:
                // A tap shows row 2 while it is hidden, otherwise row 3, and then disables the add
                // button. Deleting a row re-enables add, so the next tap re-adds it.
                if (llEmail2.getVisibility() != View.VISIBLE) {
                    llEmail2.setVisibility(View.VISIBLE);
                    sprEmail2.setVisibility(View.VISIBLE);
                    emailsCount++;
                } else {
                    llEmail3.setVisibility(View.VISIBLE);
                    sprEmail3.setVisibility(View.VISIBLE);
                    llAddEmail.setEnabled(false);
                    emailsCount++;
                }
                break;
            // A new row is blank and typed MOBILE. isValid later rejects the save if no mobile row
            // holds a non-blank number, and this tap hides the number error until then.
            case R.id.ll_add_number:
                numbers.add(new ContactNumber("", ContactNumber.Type.MOBILE, "", false));
                numbersAdapter.notifyDataSetChanged();
                tvErrorNumber.setVisibility(View.GONE);
                break;
            case R.id.tv_save:
                // Focus is taken off the number rows and the keyboard is hidden before the checks
                // run.
                rclNumbers.clearFocus();
                rclNumbers.setFocusable(true);
                rclNumbers.setFocusableInTouchMode(true);
                Utils.hideMyKeyboard(view);
                // With no connection only the message is shown. With invalid input, isValid has
                // already marked the errors and nothing is sent.
                if (MainApplication.isConnected) {
                    if (isValid()) {
                        // Disabled before the request starts so a second tap cannot send the form
                        // twice; sendContactData enables it again when the request ends.
                        changeSubmitButtonState(false);
                        sendContactData();
                    }
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                break;
            case R.id.tv_delete_email2:
                // The text is cleared because sendContactData always sends the email2 and email3
                // field values, so a hidden but filled row would otherwise still be saved. Add
                // becomes available again even while row 3 is still shown.
                llEmail2.setVisibility(View.GONE);
                llAddEmail.setVisibility(View.VISIBLE);
                llAddEmail.setEnabled(true);
                etEmail2.setText("");
                emailsCount--;
                break;
            case R.id.tv_delete_email3:
                // Same as the row 2 delete: the cleared field sends an empty email3, and add is
                // enabled again.
                llEmail3.setVisibility(View.GONE);
                llAddEmail.setVisibility(View.VISIBLE);
                llAddEmail.setEnabled(true);
                etEmail3.setText("");
                emailsCount--;
                break;
        }
    }


    @Override
    public void onFocusChange(View view, boolean b) {
        // While an email field has focus its type spinner is hidden. Rows 2 and 3 show their
        // delete button only while focused, so a row can be deleted only while its field is being
        // edited.
        switch (view.getId()) {
            case R.id.et_email_1:
                if (b) {
                    sprEmail1.setVisibility(View.GONE);
                } else {
                    sprEmail1.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.et_email_2:
                if (b) {
                    tvDeleteEmail2.setVisibility(View.VISIBLE);
                    sprEmail2.setVisibility(View.GONE);
                } else {
                    tvDeleteEmail2.setVisibility(View.GONE);
                    sprEmail2.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.et_email_3:
                if (b) {
                    tvDeleteEmail3.setVisibility(View.VISIBLE);
                    sprEmail3.setVisibility(View.GONE);
                } else {
                    tvDeleteEmail3.setVisibility(View.GONE);
                    sprEmail3.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Loads the cities of a state for the given country and rebuilds the city spinner. The spinner
     * is disabled during the load and stays disabled when the response is null or has no items,
     * which makes isValid fail with the select-city message. Each call replaces both the adapter
     * and the selection listener.
     */
    public void setCities(String state, final int countryId) {
        sprCities.setEnabled(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The state parameter is sent here, not the state field it shares a name with.
                final GetCountriesResponse getCountriesResponse = RequestWrapper.getCities(countryId, state);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getCountriesResponse != null && getCountriesResponse.getCountriesItems() != null && !getCountriesResponse.getCountriesItems().isEmpty()) {


                            final List<GetCountriesItem> list = getCountriesResponse.getCountriesItems();
                            // select the saved city, otherwise the hint item at the end
                            int selectWhichId = getCountriesResponse.getCountriesItems().size();

                            // Example: three cities with the saved cityId on the second give [c0,
                            // c1, c2, hint] and selection 1; with no match the selection is 3, the
                            // hint slot.
                            String[] array = new String[list.size() + 1];
                            for (int i = 0; i < list.size(); i++) {
                                array[i] = list.get(i).getName();
                                if (list.get(i).getId() == cityId) {
                                    selectWhichId = i;
                                }
                            }
                            array[list.size()] = getString(R.string.select_city);
                            // getCount reports one item fewer, hiding the final hint slot from the
                            // list, and getView shows the hint string as hint text for a position
                            // equal to that reduced count.
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(UpdateContactActivity.this, R.layout.spr_item_form, R.id.tv_item, array) {
                                @Override
                                public View getView(int i, View view, ViewGroup viewgroup) {
                                    View v = super.getView(i, view, viewgroup);
                                    if (i == getCount()) {
                                        ((TextView) v.findViewById(R.id.tv_item)).setText("");
                                        ((TextView) v.findViewById(R.id.tv_item)).setHint(getItem(getCount())); //"Hint to be displayed"
                                    }
                                    return v;
                                }

                                @Override
                                public int getCount() {
                                    return super.getCount() - 1;
                                }
                            };
                            sprCities.setEnabled(true);
                            sprCities.setAdapter(spinnerArrayAdapter);
                            sprCities.setSelection(selectWhichId);
                            sprCities.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Position list.size() is the hint, which has no city, so
                                    // cityId and cityName keep their previous values there.
                                    if (i != list.size()) {
                                        UpdateContactActivity.this.cityId = list.get(i).getId();
                                        UpdateContactActivity.this.cityName = list.get(i).getName();
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                }
                            });
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Loads the states of the country and rebuilds the state spinner, with both spinners disabled
     * during the load. When the response is null or empty neither is enabled again, so isValid
     * fails with both select messages. A successful load sets the selection, which drives
     * setCities through the listener set in onCreate.
     */
    public void setStates(final int countryId) {
        sprStates.setEnabled(false);
        sprCities.setEnabled(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                final GetCountriesResponse getCountriesResponse = RequestWrapper.getState(countryId);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getCountriesResponse != null && !getCountriesResponse.getCountriesItems().isEmpty()) {
                            final List<GetCountriesItem> list = getCountriesResponse.getCountriesItems();
                            // select the saved state, otherwise the hint item at the end
                            int selectWhichId = getCountriesResponse.getCountriesItems().size();

                            String[] array = new String[list.size() + 1];
                            for (int i = 0; i < list.size(); i++) {
                                array[i] = list.get(i).getName();
                                // Matched by name ignoring case, because the profile keeps the
                                // state as text. When several names match, the last one wins
                                // because the loop keeps going.
                                if (list.get(i).getName().equalsIgnoreCase((state))) {
                                    selectWhichId = i;
                                }
                            }
                            // The hint string sits in the last slot, after every state. With no
                            // match, selectWhichId still points at that slot.
                            array[list.size()] = getString(R.string.select_state);
                            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(UpdateContactActivity.this, R.layout.spr_item_form, R.id.tv_item, array) {
                                @Override
                                public View getView(int i, View view, ViewGroup viewgroup) {
                                    View v = super.getView(i, view, viewgroup);
                                    if (i == getCount()) {
                                        ((TextView) v.findViewById(R.id.tv_item)).setText("");
                                        ((TextView) v.findViewById(R.id.tv_item)).setHint(getItem(getCount())); //"Hint to be displayed"
                                    }
                                    return v;
                                }

                                @Override
                                public int getCount() {
                                    return super.getCount() - 1;
                                }
                            };
                            sprStates.setEnabled(true);
                            sprStates.setAdapter(spinnerArrayAdapter);
                            sprStates.setSelection(selectWhichId);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs every check without stopping at the first failure, so all messages appear together, and
     * returns true only when none failed. Number and city/state messages are added as a line break
     * plus the message onto text cleared at the start, so two failures give two lines. Any failure
     * shows both shared error views.
     */
    private boolean isValid() {
        boolean b = true;
        tvErrorNumber.setText("");
        tvErrorCityState.setText("");

        // The first email is required and must pass Utils.isValidEmail. The field's own error is
        // cleared whenever it has text, and the message goes to tvEmail1Error instead.
        if (etEmail1.getText().toString().equalsIgnoreCase("")) {
            tvEmail1Error.setVisibility(View.VISIBLE);
            tvEmail1Error.setText(getString(R.string.required));
            b = false;
        } else {
            if (!Utils.isValidEmail(etEmail1.getText().toString())) {
                tvEmail1Error.setVisibility(View.VISIBLE);
                tvEmail1Error.setText(getString(R.string.invalid_email_address));
                b = false;
            } else {
                tvEmail1Error.setVisibility(View.GONE);
            }
            etEmail1.setError(null);
        }
        // The second and third emails are optional. A hidden or empty row hides its error and is
        // not checked.
        if (llEmail2.getVisibility() == View.VISIBLE && !etEmail2.getText().toString().equalsIgnoreCase("")) {
            if (!Utils.isValidEmail(etEmail2.getText().toString())) {
                tvEmail2Error.setVisibility(View.VISIBLE);
                tvEmail2Error.setText(getString(R.string.invalid_email_address));
                b = false;
            } else {
                tvEmail2Error.setVisibility(View.GONE);
            }
        } else {
            tvEmail2Error.setVisibility(View.GONE);
        }
        if (llEmail3.getVisibility() == View.VISIBLE && !etEmail3.getText().toString().equalsIgnoreCase("")) {
            if (!Utils.isValidEmail(etEmail3.getText().toString())) {
                tvEmail3Error.setText(getString(R.string.invalid_email_address));
                tvEmail3Error.setVisibility(View.VISIBLE);
                b = false;
            } else {
                tvEmail3Error.setVisibility(View.GONE);
            }
        } else {
            tvEmail3Error.setVisibility(View.GONE);
        }
        // Upper limits counted by the adapter: more than three mobiles, more than three phones or
        // more than one fax each add a line. These match the slots sendContactData can fill.
        if (numbersAdapter != null) {
            if (numbersAdapter.getMobileCount() > 3) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_3_mobiles));
                b = false;
            }
            if (numbersAdapter.getPhoneCount() > 3) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_3_phones));
                b = false;
            }
            if (numbersAdapter.getFaxCount() > 1) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_most_1_fax));
                b = false;
            }
        }
        // At least one MOBILE row with a non-blank number is required, and an empty list fails the
        // same way. Example: one phone row and one mobile row holding only spaces still fails.
        if (numbers != null && !numbers.isEmpty()) {
            boolean error = true;
            for (int i = 0; i < numbers.size(); i++) {
                ContactNumber contactNumber = numbers.get(i);
                if (contactNumber.getType() == ContactNumber.Type.MOBILE)
                    if (!contactNumber.getNumber().trim().equalsIgnoreCase("")) {
                        error = false;
                    }
            }
            if (error) {
                tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
                b = false;
            }

        } else {
            tvErrorNumber.setText(tvErrorNumber.getText().toString() + "\n" + getString(R.string.enter_at_least_1_mobile));
            b = false;
        }
        // An enabled spinner whose selected text equals its hint string gets the red hint from
        // setSpinnerError and fails the check.
        if (sprCities.isEnabled())
            if (sprCities.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.select_city))) {
                setSpinnerError(sprCities);
                b = false;
            }
        if (sprStates.isEnabled())
            if (sprStates.getSelectedItem().toString().equalsIgnoreCase(getString(R.string.select_state))) {
                setSpinnerError(sprStates);
                b = false;
            }
        // A spinner still disabled has either not loaded its list yet or got nothing back, and is
        // reported through tvErrorCityState.
        if (!sprCities.isEnabled()) {
            b = false;
            tvErrorCityState.setText(tvErrorCityState.getText().toString() + "\n" + getString(R.string.select_city));

        }
        if (!sprStates.isEnabled()) {
            b = false;
            tvErrorCityState.setText(tvErrorCityState.getText().toString() + "\n" + getString(R.string.select_state));

        }
        if (!b) {
            tvErrorNumber.setVisibility(View.VISIBLE);
            tvErrorCityState.setVisibility(View.VISIBLE);

        } else {
            tvErrorNumber.setVisibility(View.GONE);
            tvErrorCityState.setVisibility(View.GONE);

        }
        return b;
    }

    /**
     * Only the hint colour changes, so the red shows while the hint item is displayed, which is
     * when isValid calls this. The selected view must be a LinearLayout holding tv_item, as the
     * spinner adapters here build from spr_item_form.
     */
    private void setSpinnerError(Spinner spinner) {
        // show the spinner's hint in red
        ((TextView) ((LinearLayout) spinner.getSelectedView()).findViewById(R.id.tv_item)).setHintTextColor(ContextCompat.getColor(MainApplication.sLastActivity, R.color.color_material_red_600));
    }

    /**
     * Builds the form on the UI thread from the fields and number rows, then sends it on a worker
     * thread. isSaving and the ring progress on the save button cover the whole request. They are
     * reset after it in every case, including a null response and an exception.
     */
    public void sendContactData() {
        isSaving = true;
        MsgWrapper.showRingProgress(pb_save, tvSave);
        final FormBody.Builder builder;
        // add common data
        builder = new FormBody.Builder();
        // email2 and email3 are sent even when their rows are hidden; the delete taps clear them
        // so a removed row sends an empty string. The state is the selected state spinner text.
        builder.add("email2", etEmail2.getText().toString());
        builder.add("email3", etEmail3.getText().toString());
        builder.add("emergency_phone", "");
        builder.add("unit_lot_number", etUnitLot.getText().toString());
        builder.add("street_number", etStreetNo.getText().toString());
        builder.add("street_address", etStreetName.getText().toString());
        builder.add("suburb", etSuburb.getText().toString());
        builder.add("state", sprStates.getSelectedItem().toString());
        builder.add("postcode", etPostCode.getText().toString());
        builder.add("po_box", etPOBox.getText().toString());

        // The ids are sent as decimal strings. cityId is whatever the city spinner last set, or
        // the saved city.
        builder.add("city_id", "" + cityId);
        builder.add("country_id", "" + countryId);

        // Rows fill slots in list order: the first three MOBILE rows fill mobile1 to mobile3 and
        // the first three PHONE rows phone1 to phone3. Further rows of a type are skipped by
        // continue, which leaves the counter unchanged. Each value is built from country code and
        // number by Utils.saveMobileNumber. Example: mobile, phone, mobile gives mobile1, phone1,
        // mobile2.
        int mobileCount = 0;
        int phoneCount = 0;
        for (int i = 0; i < numbers.size(); i++) {
            if (numbers.get(i).getType() == ContactNumber.Type.MOBILE) {
                if (mobileCount == 0) {
                    builder.add("mobile1", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                } else if (mobileCount == 1) {
                    builder.add("mobile2", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                } else if (mobileCount == 2) {
                    builder.add("mobile3", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                } else {
                    continue;
                }
                mobileCount++;
            } else if (numbers.get(i).getType() == ContactNumber.Type.PHONE) {
                if (phoneCount == 0) {
                    builder.add("phone1", (Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber())));
                } else if (phoneCount == 1) {
                    builder.add("phone2", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                } else if (phoneCount == 2) {
                    builder.add("phone3", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                } else {
                    continue;
                }
                phoneCount++;
            } else if (numbers.get(i).getType() == ContactNumber.Type.FAX) {
                // Every FAX row adds a fax key; isValid allows at most one fax row.
                builder.add("fax", Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
            }
        }
        // An empty list still sends blank mobile1 and phone1 keys.
        if (numbers.size() <= 0) {
            builder.add("mobile1", "");
            builder.add("phone1", "");
        }


        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    MsgProfileResponse response = RequestWrapper.editAddressAndContact(builder);
                    if (response != null) {
                        switch (response.getType()) {
                            case success:
                                // The profile is updated only when the response is both a success
                                // and authorized. An unauthorized success falls through to the
                                // cleanup below without closing the screen.
                                if (response.getAuthrezed()) {

                                    profileResponse.getUserProfileObject().setCity_id(cityId);
                                    // City and state names are taken from the spinners' selected
                                    // text, not from cityName.
                                    profileResponse.getUserProfileObject().setCity_name(sprCities.getSelectedItem().toString());
                                    profileResponse.getUserProfileObject().setState(sprStates.getSelectedItem().toString());
                                    profileResponse.getUserProfileObject().setStreet_number(etStreetNo.getText().toString());
                                    profileResponse.getUserProfileObject().setStreet_address(etStreetName.getText().toString());
                                    profileResponse.getUserProfileObject().setPostcode(etPostCode.getText().toString());
                                    profileResponse.getUserProfileObject().setUnit_lot_number(etUnitLot.getText().toString());
                                    profileResponse.getUserProfileObject().setSuburb(etSuburb.getText().toString());
                                    profileResponse.getUserProfileObject().setPo_box(etPOBox.getText().toString());

                                    profileResponse.getUserProfileObject().setEmail2(etEmail2.getText().toString());
                                    profileResponse.getUserProfileObject().setEmail3(etEmail3.getText().toString());


                                    // The slots are filled by the same rules as the form, then the
                                    // slots left unfilled are cleared. Example: two mobiles leave
                                    // mobileCount at 2, so mobile3 is cleared; four mobiles fill
                                    // all three slots and nothing is cleared.
                                    int mobileCount = 0;
                                    int phoneCount = 0;
                                    int faxCount = 0;
                                    for (int i = 0; i < numbers.size(); i++) {
                                        if (numbers.get(i).getType() == ContactNumber.Type.MOBILE) {
                                            if (mobileCount == 0) {
                                                profileResponse.getUserProfileObject().setMobile1(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            } else if (mobileCount == 1) {
                                                profileResponse.getUserProfileObject().setMobile2(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            } else if (mobileCount == 2) {
                                                profileResponse.getUserProfileObject().setMobile3(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            } else {
                                                continue;
                                            }
                                            mobileCount++;
                                        } else if (numbers.get(i).getType() == ContactNumber.Type.PHONE) {
                                            if (phoneCount == 0) {
                                                profileResponse.getUserProfileObject().setPhone1(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            } else if (phoneCount == 1) {
                                                profileResponse.getUserProfileObject().setPhone2(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            } else if (phoneCount == 2) {
                                                profileResponse.getUserProfileObject().setPhone3(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                            } else {
                                                continue;
                                            }
                                            phoneCount++;
                                        } else if (numbers.get(i).getType() == ContactNumber.Type.FAX) {
                                            faxCount++;
                                            profileResponse.getUserProfileObject().setFax(Utils.saveMobileNumber(numbers.get(i).getCountry_code(), numbers.get(i).getNumber()));
                                        }
                                    }
                                    if (mobileCount == 0) {
                                        profileResponse.getUserProfileObject().setMobile1("");
                                        profileResponse.getUserProfileObject().setMobile2("");
                                        profileResponse.getUserProfileObject().setMobile3("");
                                    } else if (mobileCount == 1) {
                                        profileResponse.getUserProfileObject().setMobile2("");
                                        profileResponse.getUserProfileObject().setMobile3("");
                                    } else if (mobileCount == 2) {
                                        profileResponse.getUserProfileObject().setMobile3("");
                                    }

                                    if (phoneCount == 0) {
                                        profileResponse.getUserProfileObject().setPhone1("");
                                        profileResponse.getUserProfileObject().setPhone2("");
                                        profileResponse.getUserProfileObject().setPhone3("");
                                    } else if (phoneCount == 1) {
                                        profileResponse.getUserProfileObject().setPhone2("");
                                        profileResponse.getUserProfileObject().setPhone3("");
                                    } else if (phoneCount == 2) {
                                        profileResponse.getUserProfileObject().setPhone3("");
                                    }
                                    // faxCount counts every fax row, so the stored fax is cleared
                                    // only when no fax row exists.
                                    if (faxCount == 0) {
                                        profileResponse.getUserProfileObject().setFax("");
                                    }

                                    if (profileResponse.getUserProfileObject() != null) {
                                        profileResponse.getUserProfileObject().setProfileCompleteness(response.getProfile_completeness());
                                    }
                                    // When the contractor info ID is 0, the whole profile is
                                    // fetched again by Utils.getProfileResponse and stored back in
                                    // ProfileSignelton, replacing the object just updated.
                                    if (profileResponse.getContractorInfo().getId() == 0) {
                                        // contractor info missing, reload the profile
                                        profileResponse = Utils.getProfileResponse();
                                        ProfileSignelton.INSTANCE.setProfileResponse(profileResponse);
                                    }
                                    // Closes this screen, so the cleanup after the switch still
                                    // runs but on a finishing activity.
                                    okLister(response.getMsg());
                                }
                                break;
                            case error:
                                // A per-number error list from the server goes to
                                // Utils.validationsForNumbers together with the rows and the list
                                // view. Any other error shows the server message in a snackbar.
                                if (response.getContact_numbers() != null) {
                                    Utils.validationsForNumbers(response.getContact_numbers(), numbers, rclNumbers);
                                } else {
                                    MsgWrapper.showSnackBar(activityUpdateContact, response.getMsg());
                                }
                                break;
                        }
                    }
                    // Reached after every non-throwing outcome: back presses work again, the
                    // progress is removed and save is enabled.
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                    changeSubmitButtonState(true);
                } catch (Exception e) {
                    // Same cleanup as above, so a failed request never leaves the screen locked
                    // against back presses.
                    changeSubmitButtonState(true);
                    e.printStackTrace();
                    isSaving = false;
                    MsgWrapper.dismissRingProgress(pb_save, tvSave);
                }

            }
        }).start();

    }

    /**
     * returns the server message to the calling screen and closes this one
     *
     * @param msg
     */
    public void okLister(String msg) {
        Intent intent = new Intent();
        intent.putExtra("msg", msg);
        // The caller receives result code 1 and reads the message from the msg extra.
        setResult(1, intent);
        finish();
    }

    /**
     * Posts to the UI thread, so the worker thread in sendContactData can call it directly.
     */
    public void changeSubmitButtonState(final boolean isEnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvSave.setEnabled(isEnable);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back presses are refused while a save is running, including the in-screen back button,
        // which onClick routes here. Otherwise the keyboard is hidden before finishing.
        if (isSaving) {
            Snackbar.make(activityUpdateContact, getString(R.string.please_wait), Snackbar.LENGTH_SHORT).show();
        } else {
            Utils.hideMyKeyboard(tvSave);
            finish();
        }
    }


}
