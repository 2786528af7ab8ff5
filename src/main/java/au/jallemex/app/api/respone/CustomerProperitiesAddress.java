/*
 * Declares an empty model class with no fields or behaviour.
 */
package au.jallemex.app.api.respone;

public class CustomerProperitiesAddress {
}
