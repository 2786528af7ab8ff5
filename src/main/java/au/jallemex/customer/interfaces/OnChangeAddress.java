package au.jallemex.customer.interfaces;

import android.location.Address;

/**
 * Called with the address the map was moved to.
 */
public interface OnChangeAddress {
    void onChangeAddress(Address address);
}
