/*
 * Callback for a city tapped in an autocomplete list, passing the whole list and the chosen index.
 */
package au.jallemex.customer.interfaces;

import au.jallemex.customer.response.CustomerSearchCitiesResponse;

import java.util.ArrayList;

public interface IOnCitySelectAutoComplete {
    void onCityClick(ArrayList<CustomerSearchCitiesResponse.City> cityData, int position);
}
