/*
 * Callback that hands the single chosen city to the listener.
 */
package au.jallemex.customer.interfaces;

import au.jallemex.customer.response.CustomerSearchCitiesResponse;

public interface OnSelectCity {
    void onSelectCity(CustomerSearchCitiesResponse.City city);
}
