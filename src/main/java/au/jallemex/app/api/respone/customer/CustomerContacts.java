/*
 * Empty class with no fields or methods.
 */
package au.jallemex.app.api.respone.customer;

public class CustomerContacts {
}
