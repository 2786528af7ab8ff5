// Stand-in for com.rilixtech.widget.countrycodepicker.CountryCodePicker (Country Code Picker, not served by any
// registry): shows the selected dialling code; a tap opens a list of countries to pick from.
package com.rilixtech.widget.countrycodepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

public class CountryCodePicker extends RelativeLayout {

    public interface OnCountryChangeListener {
        void onCountrySelected(Country selectedCountry);
    }

    /**
     * Fifteen countries only, unlike the library, which lists nearly every country; a device
     * locale outside these gets the first entry, Australia, as its default.
     */
    static final Country[] COUNTRIES = {
            new Country("AU", 61, "Australia"),
            new Country("NZ", 64, "New Zealand"),
            new Country("US", 1, "United States"),
            new Country("CA", 1, "Canada"),
            new Country("GB", 44, "United Kingdom"),
            new Country("IE", 353, "Ireland"),
            new Country("DE", 49, "Germany"),
            new Country("FR", 33, "France"),
            new Country("NL", 31, "Netherlands"),
            new Country("ES", 34, "Spain"),
            new Country("IT", 39, "Italy"),
            new Country("IN", 91, "India"),
            new Country("SG", 65, "Singapore"),
            new Country("ZA", 27, "South Africa"),
            new Country("AE", 971, "United Arab Emirates"),
    };

    private final Country defaultCountry;
    private Country selectedCountry;
    private OnCountryChangeListener onCountryChangeListener;
    private final TextView codeView;

    public CountryCodePicker(Context context) {
        this(context, null);
    }

    public CountryCodePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CountryCodePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        defaultCountry = byNameCode(Locale.getDefault().getCountry());
        selectedCountry = defaultCountry;
        codeView = new TextView(context);
        codeView.setGravity(Gravity.CENTER_VERTICAL);
        int pad = Math.round(4 * context.getResources().getDisplayMetrics().density);
        codeView.setPadding(pad, pad, pad, pad);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(CENTER_VERTICAL);
        addView(codeView, lp);
        codeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPicker();
            }
        });
        showSelected();
    }

    public String getDefaultCountryNameCode() {
        return defaultCountry.nameCode;
    }

    public int getSelectedCountryCodeAsInt() {
        return selectedCountry.phoneCode;
    }

    /**
     * Selects the country with that dialling code (the default country when it shares the code);
     * an unknown code leaves the selection as it is.
     */
    public void setCountryForPhoneCode(int phoneCode) {
        Country country = byPhoneCode(phoneCode);
        if (country != null) {
            selectedCountry = country;
            showSelected();
        }
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        onCountryChangeListener = listener;
    }

    /**
     * Follows the number typed into the view: a number typed with a leading "+" and a known
     * dialling code selects that country.
     */
    public void registerPhoneNumberTextView(TextView textView) {
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String number = s.toString().replaceAll("[^0-9+]", "");
                if (!number.startsWith("+")) {
                    return;
                }
                for (int length = Math.min(3, number.length() - 1); length >= 1; length--) {
                    Country country = byPhoneCode(Integer.parseInt(number.substring(1, 1 + length)));
                    if (country != null) {
                        if (country.phoneCode != selectedCountry.phoneCode) {
                            select(country);
                        }
                        return;
                    }
                }
            }
        });
    }

    /**
     * A plain list dialog with neither search box nor flags, unlike the library's picker dialog.
     */
    private void showPicker() {
        String[] names = new String[COUNTRIES.length];
        for (int i = 0; i < COUNTRIES.length; i++) {
            names[i] = COUNTRIES[i].name + " (+" + COUNTRIES[i].phoneCode + ")";
        }
        new AlertDialog.Builder(getContext())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        select(COUNTRIES[which]);
                    }
                })
                .show();
    }

    private void select(Country country) {
        selectedCountry = country;
        showSelected();
        if (onCountryChangeListener != null) {
            onCountryChangeListener.onCountrySelected(country);
        }
    }

    private void showSelected() {
        // Shows the name code and dialling code as text only, where the library also shows the
        // country's flag.
        codeView.setText(selectedCountry.nameCode + " +" + selectedCountry.phoneCode);
    }

    private Country byPhoneCode(int phoneCode) {
        if (defaultCountry.phoneCode == phoneCode) {
            return defaultCountry;
        }
        for (Country country : COUNTRIES) {
            if (country.phoneCode == phoneCode) {
                return country;
            }
        }
        return null;
    }

    private static Country byNameCode(String nameCode) {
        for (Country country : COUNTRIES) {
            if (country.nameCode.equalsIgnoreCase(nameCode)) {
                return country;
            }
        }
        return COUNTRIES[0];
    }
}
