package au.jallemex.app.api.respone.customer;

import au.jallemex.app.api.respone.BookingDiscussionResultObject;

/**
 * A message of the customer's chat with the office, with the fields of a discussion entry.
 */
public class ChatWithOfficeResultObject extends BookingDiscussionResultObject {
}
