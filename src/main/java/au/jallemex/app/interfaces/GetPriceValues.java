package au.jallemex.app.interfaces;

import au.jallemex.customer.response.CustomerAttributesPricesResponse;

/**
 * Receives the prices the server worked out for the chosen service attributes.
 */
public interface GetPriceValues {
    void getPriceValues(CustomerAttributesPricesResponse priceValues);
}
