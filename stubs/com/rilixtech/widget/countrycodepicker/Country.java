// Stand-in for com.rilixtech.widget.countrycodepicker.Country (Country Code Picker, not served by any registry).
package com.rilixtech.widget.countrycodepicker;

public class Country {

    final String nameCode;
    final int phoneCode;
    final String name;

    Country(String nameCode, int phoneCode, String name) {
        this.nameCode = nameCode;
        this.phoneCode = phoneCode;
        this.name = name;
    }
}
