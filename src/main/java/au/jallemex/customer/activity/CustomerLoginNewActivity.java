/*
 * Entry screen of the customer app. It offers log in, sign up, browsing as a guest, and a language
 * spinner. On first run it only launches CustomerOnboardingActivity, records that onboarding was
 * shown, and finishes. Otherwise it clears the stored customer address and the first-time offer
 * flag. Browsing resets the customer state, marks the new booking as a guest booking, copies the
 * current address into it, and opens AllCategoriesActivity. A language pick stores the locale and
 * restarts the task.
 */
package au.jallemex.customer.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import au.jallemex.app.Utils.LocaleManager;
import au.jallemex.app.Utils.MsgWrapper;
import au.jallemex.app.app.MainApplication;
import au.jallemex.app.db.table.BookingAddress;
import au.jallemex.customer.utils.CustomerSharedPreferenceConstant;
import au.jallemex.customer.utils.CustomerUtils;

import dk.waxing.app.R;

import java.util.TimeZone;

public class CustomerLoginNewActivity extends CustomerBaseActivity {

    TextView tv_signup, tv_employee;
    Button tv_login, tv_browse;
    ProgressBar pb_lang, pb_browse;
    Spinner sp_lang;
    String postCode;
    /**
     * Starts true so that the selection event from setLang's programmatic setSelection is not
     * treated as a user choice.
     */
    private boolean isSpinnerInitial = true;
    /**
     * Display names in spinner order. onItemSelected indexes this array by position.
     */
    String[] lang;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_activity_login_new);
        CustomerUtils.setHardwareAcceleratedON(getWindow());
        tv_login = findViewById(R.id.tv_login);
        tv_browse = findViewById(R.id.tv_browse);
        tv_employee = findViewById(R.id.tv_employee);
        tv_signup = findViewById(R.id.tv_signup);
        sp_lang = findViewById(R.id.sp_lang);
        pb_lang = findViewById(R.id.pb_lang);
        pb_browse = findViewById(R.id.pb_browse);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Bold.ttf");
        tv_login.setTypeface(typeface);
        tv_browse.setTypeface(typeface);
        // The spinner is set up before the onboarding check, so it also runs on the first launch
        // that finishes right away.
        setLang();
        SharedPreferences customerPrefsOnboard = getSharedPreferences("customer_app_on_boarding", 0);
        // The default of true means a fresh install shows onboarding. The flag is cleared with
        // apply, which writes in the background.
        if (customerPrefsOnboard.getBoolean("show_customer_app_on_boarding", true)) {
            Intent i = new Intent(this, CustomerOnboardingActivity.class);
            startActivity(i);
            customerPrefsOnboard.edit().putBoolean("show_customer_app_on_boarding", false).apply();
            finish();
            // Returning stops listener setup on an activity that is already finishing.
            return;
        }
        CustomerSharedPreferenceConstant.clearSharedPreferenceCustomerAddress(CustomerLoginNewActivity.this);
        CustomerSharedPreferenceConstant.setSharedPreferenceCustomerFirstTimeOffer(CustomerLoginNewActivity.this, false);
        tv_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    tv_login.setEnabled(false);
                    Intent intent = new Intent(MainApplication.sLastActivity, LoginActivity.class);
                    startActivity(intent);
                    CustomerUtils.enableClick(tv_login);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        tv_browse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (MainApplication.isConnected) {
                        // Any previous customer settings, booking and access token are cleared
                        // before the guest flags are set.
                        clearCustomerData();
                        CustomerSharedPreferenceConstant.setSharedPreferenceCustomerLogin(CustomerLoginNewActivity.this, false, false);
                        CustomerUtils.newBooking.setIs_guest_user(true);
                        BookingAddress bookingAddress = CustomerUtils.getCurrentAddress(CustomerLoginNewActivity.this);
                        // A null booking address becomes an empty string. The eighth argument is
                        // always an empty string.
                        CustomerUtils.setNewBookingAddress(bookingAddress.getBooking_address() != null ? bookingAddress.getBooking_address() : "",
                                bookingAddress.getUnit_lot_number(), bookingAddress.getState(), bookingAddress.getPostcode(), bookingAddress.getStreet_address(), bookingAddress.getStreet_number(), bookingAddress.getSuburb(), "", bookingAddress.getCountry_code(), bookingAddress.getCity_id(), bookingAddress.getCity_name(), bookingAddress.getLat(), bookingAddress.getLon());
                        Intent intent = new Intent(CustomerLoginNewActivity.this, AllCategoriesActivity.class);
                        intent.putExtra("isBrowseService", true);
                        startActivity(intent);
                    } else
                        MsgWrapper.MsgNoInternetConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        tv_signup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    tv_signup.setEnabled(false);
                    Intent intent = new Intent(MainApplication.sLastActivity, CreateAccountActivity.class);
                    startActivity(intent);
                    CustomerUtils.enableClick(tv_signup);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The employee entry is hidden, and its click does nothing.
        tv_employee.setVisibility(View.GONE);
        tv_employee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    private void clearCustomerData() {
        CustomerSharedPreferenceConstant.clearSharedPreferenceCustomerSettings(MainApplication.sLastActivity);
        CustomerUtils.resetCompleteBookingWithCustomer();
        CustomerUtils.accessToken = "";
        // Passing null makes the next TimeZone.getDefault() derive the default from the system
        // again, dropping any zone set earlier.
        TimeZone.setDefault(null);

    }

    private void setLang() {
        try {
            // Tints the spinner arrow background black. A missing background throws and is only
            // logged.
            sp_lang.getBackground().setColorFilter(getResources().getColor(R.color.black),
                    PorterDuff.Mode.SRC_ATOP);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        lang = LocaleManager.LocaleDefDisplay.SUPPORTED_Display_LOCALES;
        ArrayAdapter aa = new ArrayAdapter(this, android.R.layout.simple_spinner_item, lang);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp_lang.setAdapter(aa);
        int pos;
        // The stored language code is turned into its display name, and the spinner entry with
        // that name is selected.
        String lang = LocaleManager.getLanguagePref(this);
        lang = LocaleManager.getDisplayLanguage(lang);
        // getIndex falls back to 0, so an unknown or missing name selects the first entry.
        pos = getIndex(sp_lang, lang);
        sp_lang.setSelection(pos);
        sp_lang.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {

                // Qualified with the outer instance to read the String[] field, because setLang
                // has a String local with the same name.
                String slang = CustomerLoginNewActivity.this.lang[pos];
                Log.i("ssss", "onItemSelected: " + slang);
                // Only these four names reach setNewLocale. Any other name changes nothing and
                // does not clear isSpinnerInitial.
                if (slang.equalsIgnoreCase("English"))
                    setNewLocale(CustomerLoginNewActivity.this, "en");

                else if (slang.equalsIgnoreCase("Français"))
                    setNewLocale(CustomerLoginNewActivity.this, "fr");
                else if (slang.equalsIgnoreCase("Dansk"))
                    setNewLocale(CustomerLoginNewActivity.this, "da");
                else if (slang.equalsIgnoreCase("العربية"))
                    setNewLocale(CustomerLoginNewActivity.this, "ar");

                // The view can be null, for example when the spinner is restored. When present,
                // the selected text is recoloured black.
                if (view != null) {
                    try {
                        ((TextView) view).setTextColor(ContextCompat.getColor(
                                CustomerLoginNewActivity.this,
                                R.color.black)

                        );

                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    private void setNewLocale(AppCompatActivity mContext, @LocaleManager.LocaleDef String language) {
        // The first selection event comes from the initial spinner setup and is ignored
        if (isSpinnerInitial) {
            isSpinnerInitial = false;
        } else {
            // The locale is stored first. Then this activity's own intent is relaunched with
            // NEW_TASK and CLEAR_TASK, which removes the current back stack so every screen is
            // rebuilt in the new language.
            LocaleManager.setNewLocale(this, language);
            Intent i = mContext.getIntent();
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }
    }

    /**
     * Linear scan comparing each item's toString without case. The first match wins, and 0 is
     * returned when nothing matches.
     */
    private int getIndex(Spinner myspinner, String lang) {
        int index = 0;
        for (int i = 0; i < myspinner.getCount(); i++) {
            if (myspinner.getItemAtPosition(i).toString().equalsIgnoreCase(lang)) {
                index = i;
                break;
            }
        }
        return index;
    }


}
