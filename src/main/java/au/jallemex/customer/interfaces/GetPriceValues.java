package au.jallemex.customer.interfaces;

import au.jallemex.customer.response.CustomerAttributesPricesResponse;

/**
 * Receives the prices the server worked out for the chosen service attributes.
 */
public interface GetPriceValues<T extends CustomerAttributesPricesResponse> {
    void getPriceValues(T priceValues);
}
