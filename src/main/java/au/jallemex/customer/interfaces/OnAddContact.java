package au.jallemex.customer.interfaces;

import au.jallemex.customer.db.ContactDetail;

/**
 * Called with the contact the customer added.
 */
public interface OnAddContact {
    void onAddContact(ContactDetail contactDetail);
}
