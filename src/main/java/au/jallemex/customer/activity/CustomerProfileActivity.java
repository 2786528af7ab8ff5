/*
 * Reads the customer id and access token from the CUSTOMER_SETTING preferences, then fetches the
 * basic profile, the profile list and the properties on one worker thread. It fills the name,
 * contacts, custom fields and the profile and property lists from them. Each click handler
 * disables its view before acting and passes it to CustomerUtils.enableClick afterwards, and most
 * check MainApplication.isConnected before moving on. Results from the edit screens either redraw
 * part of this screen, reload only the profiles or the properties, or become this activity's own
 * result for its caller. The avatar is drawn from preferences on resume and from a uri through
 * onRefreshAvatarProfile.
 */
package au.jallemex.customer.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.Utils.Utils;
import au.jallemex.app.api.RequestWrapper;
import au.jallemex.app.api.respone.CustomerProperities;
import au.jallemex.app.api.respone.CustomerProperitiesValues;
import au.jallemex.app.api.respone.GetCustomerProperties;
import au.jallemex.app.api.respone.LoginResponse;
import au.jallemex.app.api.respone.MsgTypeResponse;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.CustomerCustomField;
import au.jallemex.app.view.CircleTransform;
import au.jallemex.customer.adapter.CustomerAllPropertiesAdapter;
import au.jallemex.customer.adapter.ProfileCustomerCustomFieldAdapter;
import au.jallemex.customer.adapter.ProfilesAdapter;
import au.jallemex.customer.dialog.UpdateCustomerAvatarDialog;
import au.jallemex.customer.interfaces.OnRefreshCustomerProfileListener;
import au.jallemex.customer.response.CustomerSelectProfileResponse;
import au.jallemex.customer.response.customerproperties.CustomerProfileResponse;
import au.jallemex.customer.response.customerproperties.CustomerProperties;
import au.jallemex.customer.response.customerproperties.MainProperties;
import au.jallemex.customer.utils.CustomerUtils;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;

import dk.waxing.app.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The signed-in customer's profile: avatar, name, contacts and custom fields, the personal and
 * business profiles, the properties and the saved addresses. Each part opens its own edit screen;
 * what comes back is shown here and handed on to the menu (result 33 for the name and contacts,
 * 44 for the personal address).
 */
public class CustomerProfileActivity extends CustomerBaseActivity implements OnRefreshCustomerProfileListener {

    /**
     * Request codes matched in onActivityResult, alongside the two that come from ProfilesAdapter.
     */
    public static final int REQUEST_EDIT_PROFILE = 1001;
    public static final int REQUEST_ADD_BUSINESS_PROFILE = 1002;
    public static final int REQUEST_PROPERTIES = 2000;

    Toolbar myToolbar;
    TextView tvBack, ta_back;
    ImageView iv_avatar;
    TextView tv_customer_name, tv_contacts, tv_edit_profile, tv_add_business_profile, tv_change_password;
    RecyclerView rv_custom_field, rv_profiles, rv_properties;
    ViewGroup ll_container, ll_progress, ll_properties, ll_saved_addresses;

    CustomerProfileResponse.BasicProfile basicProfile;
    /**
     * Rows for ProfilesAdapter: 0 for the personal profile, then the business profile ids.
     */
    ArrayList<Integer> profiles = new ArrayList<>();
    /**
     * Parallel lists: item i of allProperties is shown with view type propertiesTypes.get(i), so
     * setProperties always fills both together.
     */
    ArrayList<Serializable> allProperties = new ArrayList<>();
    ArrayList<Integer> propertiesTypes = new ArrayList<>();
    /**
     * shown_avatar is the avatar link last handed to Picasso. onResume compares against it to skip
     * reloading the same image.
     */
    String access_token, shown_avatar;
    int customer_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_profile);

        myToolbar = findViewById(R.id.my_toolbar);
        tvBack = findViewById(R.id.tv_back);
        ta_back = findViewById(R.id.ta_back);
        iv_avatar = findViewById(R.id.iv_avatar);
        tv_customer_name = findViewById(R.id.tv_customer_name);
        tv_contacts = findViewById(R.id.tv_contacts);
        tv_edit_profile = findViewById(R.id.tv_edit_profile);
        tv_add_business_profile = findViewById(R.id.tv_add_business_profile);
        tv_change_password = findViewById(R.id.tv_change_password);
        rv_custom_field = findViewById(R.id.rv_custom_field);
        rv_profiles = findViewById(R.id.rv_profiles);
        rv_properties = findViewById(R.id.rv_properties);
        ll_container = findViewById(R.id.ll_container);
        ll_progress = findViewById(R.id.ll_progress);
        ll_properties = findViewById(R.id.ll_properties);
        ll_saved_addresses = findViewById(R.id.ll_saved_addresses);
        setSupportActionBar(myToolbar);
        tvBack.setText(getString(R.string.customer_profile_title));

        SharedPreferences preferences = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE);
        // When nothing is saved, the token is empty and the id is -1; the requests receive these
        // values as they are.
        access_token = preferences.getString("access_code", "");
        customer_id = preferences.getInt("customer_id", -1);

        // Nested scrolling is turned off so the lists move with the outer page instead of
        // scrolling on their own.
        rv_custom_field.setNestedScrollingEnabled(false);
        rv_custom_field.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rv_profiles.setNestedScrollingEnabled(false);
        rv_profiles.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        rv_properties.setNestedScrollingEnabled(false);
        rv_properties.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        ta_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so further taps are ignored while the handler runs.
                ta_back.setEnabled(false);
                onBackPressed();
                CustomerUtils.enableClick(ta_back);
            }
        });

        iv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iv_avatar.setEnabled(false);
                UpdateCustomerAvatarDialog.newInstance(customer_id).show(getSupportFragmentManager(), "UpdateCustomerAvatarDialog");
                CustomerUtils.enableClick(iv_avatar);
            }
        });

        tv_edit_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is nothing to edit until getProfile has filled basicProfile, so earlier
                // taps do nothing.
                if (basicProfile == null)
                    return;
                tv_edit_profile.setEnabled(false);
                if (MainApplication.isConnected) {
                    Intent intent = new Intent(CustomerProfileActivity.this, CustomerEditProfileActivity.class);
                    // The profile is passed whole as an extra. The edited copy comes back in
                    // onActivityResult under the same key.
                    intent.putExtra("basicProfile", basicProfile);
                    startActivityForResult(intent, REQUEST_EDIT_PROFILE);
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                CustomerUtils.enableClick(tv_edit_profile);
            }
        });

        tv_add_business_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_add_business_profile.setEnabled(false);
                if (MainApplication.isConnected) {
                    Intent intent = new Intent(CustomerProfileActivity.this, CustomerPersonalBusinessProfileActivity.class);
                    // The flag extra opens the business-profile screen for adding; its results 55
                    // or 66 reload the profile list.
                    intent.putExtra("isAddBusinessProfile", true);
                    startActivityForResult(intent, REQUEST_ADD_BUSINESS_PROFILE);
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                CustomerUtils.enableClick(tv_add_business_profile);
            }
        });

        ll_saved_addresses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_saved_addresses.setEnabled(false);
                if (MainApplication.isConnected) {
                    // Plain startActivity, because this screen handles no result from the saved
                    // addresses screen.
                    startActivity(new Intent(CustomerProfileActivity.this, SavedAddressesActivity.class));
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
                CustomerUtils.enableClick(ll_saved_addresses);
            }
        });

        tv_change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApplication.isConnected) {
                    // The email field is prefilled from the profile once it has loaded, and left
                    // empty otherwise.
                    changePasswordDialog(CustomerProfileActivity.this, basicProfile != null ? basicProfile.getEmail1() : null, v);
                } else {
                    MsgWrapper.MsgNoInternetConnection();
                }
            }
        });

        // The full load runs only on create. Later edits come back through onActivityResult as
        // direct updates or partial reloads.
        getProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The avatar is read on every resume and loaded when its link has changed, so an upload
        // that finished while this screen was behind another one shows up, and a photo just chosen
        // stays shown until its upload stores the new link.
        String image_url = getSharedPreferences("CUSTOMER_SETTING", MODE_PRIVATE).getString("avatar", "");
        // Empty or unchanged links skip Picasso, so coming back to this screen doesn't reload the
        // same image.
        if (image_url != null && !image_url.equalsIgnoreCase("") && !image_url.equals(shown_avatar)) {
            shown_avatar = image_url;
            Picasso.get()
                    .load(Utils.getLink(RequestWrapper.PROTOCOL_PATH, image_url))
                    .placeholder(R.drawable.ic_add_profile_avatar)
                    .error(R.drawable.ic_add_profile_avatar)
                    .transform(new CircleTransform())
                    .into(iv_avatar);
        }
    }

    /**
     * Loads the basic profile, the profile list and the properties on one worker thread and shows
     * them together.
     */
    private void getProfile() {
        if (!MainApplication.isConnected) {
            MsgWrapper.MsgNoInternetConnection();
            return;
        }
        // The content stays hidden behind the progress view until all three answers are in.
        ll_progress.setVisibility(View.VISIBLE);
        ll_container.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The three requests run one after another on this thread. Only a missing
                    // basic profile counts as a failure; a null profile list or property answer
                    // just shows a short list.
                    final CustomerProfileResponse profileResponse = RequestWrapper.getCustomerProfile(customer_id, "basic");
                    final CustomerSelectProfileResponse selectProfileResponse = RequestWrapper.getCustomerSelectProfile(customer_id, "all");
                    final GetCustomerProperties customerProperties = RequestWrapper.getCustomerProperties("customer", access_token, customer_id, 0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ll_progress.setVisibility(View.GONE);
                            // Without a profile there is nothing to show, so the container stays
                            // hidden and a server error message appears instead.
                            if (profileResponse == null || profileResponse.getBasicProfile() == null) {
                                MsgWrapper.MsgServerErrors();
                                return;
                            }
                            ll_container.setVisibility(View.VISIBLE);
                            // basicProfile is assigned before setBasicProfile, which reads it.
                            basicProfile = profileResponse.getBasicProfile();
                            setBasicProfile();
                            setProfiles(selectProfileResponse);
                            setProperties(customerProperties);
                        }
                    });
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void setBasicProfile() {
        tv_customer_name.setText(basicProfile.getFirst_name() + " " + basicProfile.getLast_name());

        StringBuilder contacts = new StringBuilder();
        // Mobiles come first, then landlines, then emails, one per line. Null or blank entries are
        // skipped without leaving an empty line: mobile1 and email1 set alone give two lines.
        String[] numbers = {basicProfile.getMobile1(), basicProfile.getMobile2(), basicProfile.getMobile3(),
                basicProfile.getPhone1(), basicProfile.getPhone2(), basicProfile.getPhone3()};
        for (String number : numbers) {
            if (number != null && !number.trim().equalsIgnoreCase("")) {
                if (contacts.length() > 0)
                    contacts.append("\n");
                // Numbers go through CustomerUtils formatting; emails are shown as stored.
                contacts.append(CustomerUtils.fixViewMobilePhoneNumberString(number));
            }
        }
        String[] emails = {basicProfile.getEmail1(), basicProfile.getEmail2(), basicProfile.getEmail3()};
        for (String email : emails) {
            if (email != null && !email.trim().equalsIgnoreCase("")) {
                if (contacts.length() > 0)
                    contacts.append("\n");
                contacts.append(email);
            }
        }
        tv_contacts.setText(contacts.toString());

        // Without custom fields an empty list is used, so the adapter always gets a list.
        ArrayList<CustomerCustomField> customFields = basicProfile.getCustomFields() != null ? basicProfile.getCustomFields() : new ArrayList<CustomerCustomField>();
        rv_custom_field.setAdapter(new ProfileCustomerCustomFieldAdapter(customFields, this));
    }

    /**
     * The personal profile is always the first row (its entry is only a placeholder); every
     * business profile follows with its id.
     */
    private void setProfiles(CustomerSelectProfileResponse selectProfileResponse) {
        profiles.clear();
        // Placeholder 0 for the personal profile row.
        profiles.add(0);
        if (selectProfileResponse != null && selectProfileResponse.getProfiles() != null) {
            for (CustomerSelectProfileResponse.SelectProfileObject profile : selectProfileResponse.getProfiles()) {
                // Personal entries from the server are skipped because the first row already
                // stands for that profile. Entries without a type are skipped too.
                if (profile.getProfileType() != null && !profile.getProfileType().equalsIgnoreCase("personal"))
                    profiles.add(profile.getProfileId());
            }
        }
        rv_profiles.setAdapter(new ProfilesAdapter(profiles, this));
    }

    /**
     * Each company property is a header row followed by one row per property the customer holds.
     */
    private void setProperties(GetCustomerProperties customerProperties) {
        allProperties.clear();
        propertiesTypes.clear();
        if (customerProperties != null && customerProperties.isSuccess() && customerProperties.getCustomerProperities() != null) {
            for (CustomerProperities customerProperitie : customerProperties.getCustomerProperities()) {
                // Header row holding the company property's id and name.
                allProperties.add(new MainProperties(customerProperitie.getProperty_id(), customerProperitie.getProperty_name()));
                propertiesTypes.add(CustomerAllPropertiesAdapter.VIEW_MAIN_PROPERTIES);
                if (customerProperitie.getValues() != null) {
                    for (CustomerProperitiesValues value : customerProperitie.getValues()) {
                        // Each value row carries its header's property id together with its own
                        // customer property id and name.
                        allProperties.add(new CustomerProperties(customerProperitie.getProperty_id(), value.getCustomer_property_id(), value.getCustomer_property_name()));
                        propertiesTypes.add(CustomerAllPropertiesAdapter.VIEW_DATA_PROPERTIES);
                    }
                }
            }
        }
        // The whole properties section hides when no rows came back, which also covers a null or
        // unsuccessful answer.
        ll_properties.setVisibility(allProperties.isEmpty() ? View.GONE : View.VISIBLE);
        // A new adapter over the refilled lists, so a reload replaces every row.
        rv_properties.setAdapter(new CustomerAllPropertiesAdapter(allProperties, propertiesTypes, this));
    }

    private void getProperties() {
        // Skipped when offline, so the list already shown stays as it is.
        if (!MainApplication.isConnected)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Same request as in getProfile, but only the properties section is redrawn from
                // it.
                final GetCustomerProperties customerProperties = RequestWrapper.getCustomerProperties("customer", access_token, customer_id, 0);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProperties(customerProperties);
                    }
                });
            }
        }).start();
    }

    private void getProfiles() {
        if (!MainApplication.isConnected)
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reloads only the profile list, leaving the rest of the screen untouched.
                final CustomerSelectProfileResponse selectProfileResponse = RequestWrapper.getCustomerSelectProfile(customer_id, "all");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setProfiles(selectProfileResponse);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Any returning screen may pass a msg extra, which is shown as a snackbar before the
            // result itself is handled.
            if (data != null && data.getStringExtra("msg") != null)
                MsgWrapper.showSnackBar(tv_customer_name, data.getStringExtra("msg"));

            // Result 22 from the edit screen carries the edited profile. It is shown directly,
            // without asking the server again.
            if (requestCode == REQUEST_EDIT_PROFILE && resultCode == 22 && data != null) {
                // A missing extra gives null and leaves the screen as it was.
                CustomerProfileResponse.BasicProfile editedProfile = (CustomerProfileResponse.BasicProfile) data.getSerializableExtra("basicProfile");
                if (editedProfile != null) {
                    basicProfile = editedProfile;
                    setBasicProfile();
                    // The menu shows the name and contacts too; it takes them from result 33.
                    Intent intent = new Intent();
                    intent.putExtra("first_name", basicProfile.getFirst_name());
                    intent.putExtra("last_name", basicProfile.getLast_name());
                    intent.putExtra("phone1", basicProfile.getPhone1());
                    intent.putExtra("phone2", basicProfile.getPhone2());
                    intent.putExtra("phone3", basicProfile.getPhone3());
                    intent.putExtra("mobile1", basicProfile.getMobile1());
                    intent.putExtra("mobile2", basicProfile.getMobile2());
                    intent.putExtra("mobile3", basicProfile.getMobile3());
                    intent.putExtra("email1", basicProfile.getEmail1());
                    intent.putExtra("email2", basicProfile.getEmail2());
                    intent.putExtra("email3", basicProfile.getEmail3());
                    // Whichever result is set last is the one the caller receives when this screen
                    // finishes, so a later 44 replaces this 33, and the reverse.
                    setResult(33, intent);
                }
            } else if (requestCode == ProfilesAdapter.REQUEST_CUSTOMER_PERSONAL_PROFILE_ACTIVITY && resultCode == 77 && data != null) {
                // The saved personal address goes on to the menu as result 44 with the same
                // extras.
                setResult(44, new Intent(data));
            } else if ((requestCode == ProfilesAdapter.REQUEST_EDIT_BUSINESS_PROFILE || requestCode == REQUEST_ADD_BUSINESS_PROFILE)
                    && (resultCode == 55 || resultCode == 66)) {
                // Results 55 and 66 from adding or editing a business profile both reload the
                // profile list.
                getProfiles();
            } else if (requestCode == REQUEST_PROPERTIES && resultCode != RESULT_CANCELED) {
                // Any result from the properties request except RESULT_CANCELED reloads the
                // properties.
                getProperties();
            }
        } catch (Exception e) {
            // Failures while handling a result are logged to Crashlytics instead of ending the
            // screen.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onRefreshAvatarProfile(String uri) {
        try {
            // A null uri leaves the current image as it is.
            if (uri != null) {
                Picasso.get()
                        .load(Uri.parse(uri).getScheme() != null ? uri : "file://" + uri)
                        .placeholder(R.drawable.ic_add_profile_avatar)
                        .error(R.drawable.ic_add_profile_avatar)
                        .transform(new CircleTransform())
                        .into(iv_avatar);
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onDeleteAvatar() {
        // Puts the add-avatar placeholder back in place of the current avatar.
        iv_avatar.setImageResource(R.drawable.ic_add_profile_avatar);
    }

    /**
     * Asks for the account email and sends it a reset-password link. An email that belongs to
     * several roles gets the link for its customer account. Used from this screen and from the
     * booking-number login.
     */
    public static void changePasswordDialog(final Activity activity, String currentEmail, final View view) {
        // view is the anchor for the success snackbar. A null currentEmail leaves the field empty.
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            View dialogView = View.inflate(activity, R.layout.customer_dialog_reset_password, null);

            final TextInputLayout tin_current_email = dialogView.findViewById(R.id.tin_current_email);
            final EditText ed_current_email = dialogView.findViewById(R.id.ed_current_email);
            final TextView tv_save = dialogView.findViewById(R.id.tv_save);
            final TextView cancelButton = dialogView.findViewById(R.id.tv_cancel);
            final ProgressBar pb_loading = dialogView.findViewById(R.id.pb_loading);
            // The dialog is created before the button handlers so that they can dismiss it.
            final AlertDialog dialog = builder.create();
            dialog.setView(dialogView);

            if (currentEmail != null) {
                ed_current_email.setText(currentEmail);
            }
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerUtils.hideMyKeyboard(v);
                    dialog.dismiss();
                }
            });

            tv_save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trimmed before the checks, so spaces alone count as empty.
                    final String email = ed_current_email.getText().toString().trim();
                    // Checked in order: empty, invalid format, then offline. Only when all pass
                    // are the field errors cleared and the request started.
                    if (email.equalsIgnoreCase("")) {
                        tin_current_email.setError(activity.getString(R.string.email_is_empty));
                        tin_current_email.setErrorEnabled(true);
                    } else if (!CustomerUtils.isValidEmail(email)) {
                        tin_current_email.setErrorEnabled(true);
                        tin_current_email.setError(activity.getString(R.string.invalid_email_address));
                    } else if (!MainApplication.isConnected) {
                        MsgWrapper.MsgNoInternetConnection();
                    } else {
                        tin_current_email.setError(null);
                        tin_current_email.setErrorEnabled(false);
                        CustomerUtils.hideMyKeyboard(v);
                        // Progress takes the place of the save button while the request runs.
                        MsgWrapper.showRingProgress(pb_loading, tv_save);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String msg = null;
                                try {
                                    // First asks for the universal reset. If the answer lists
                                    // account types, the customer-specific reset is sent and its
                                    // message is used; otherwise the universal message is used.
                                    LoginResponse loginResponse = RequestWrapper.resetPasswordUniversalLogin(email);
                                    if (loginResponse != null) {
                                        if (loginResponse.getAccount_types() != null && !loginResponse.getAccount_types().isEmpty()) {
                                            MsgTypeResponse msgTypeResponse = RequestWrapper.resetPasswordByAccount(email, "customer");
                                            if (msgTypeResponse != null)
                                                msg = msgTypeResponse.getMsg();
                                        } else {
                                            msg = loginResponse.getMsg();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                                // Progress is hidden whether the request succeeded, failed or
                                // threw.
                                MsgWrapper.dismissRingProgress(pb_loading, tv_save);
                                final String finalMsg = msg;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A message means the server answered: the dialog closes
                                        // and the message shows on a snackbar at view. A null
                                        // message keeps the dialog open and shows a server error.
                                        if (finalMsg != null) {
                                            dialog.dismiss();
                                            MsgWrapper.showSnackbar(view, finalMsg, 4);
                                        } else {
                                            MsgWrapper.MsgServerErrors();
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            // Errors while building or showing the dialog are logged instead of crashing the
            // calling screen.
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
