package au.jallemex.customer.interfaces;

import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.api.respone.customer.ChatWithOfficeResultObject;

/**
 * Deletes a message the customer chose to delete.
 */
public interface DiscussionDeletable {
    void Delete(BookingDiscussionResultObject bookingDiscussion);
    void Delete(ChatWithOfficeResultObject chatWithOffice);
}
