package au.jallemex.app.models;

/**
 * The "customer" object of the add/edit customer answer. The app reads none of its fields.
 */
public class CreateNewCustomerObject {
}
