package au.jallemex.app.interfaces;

import au.jallemex.app.api.respone.AddReplyBookingDiscussion;
import au.jallemex.app.api.respone.BookingDiscussionResponse;
import au.jallemex.app.db.table.ContractorDiscussion;

/**
 * Refreshes a discussion list after a reply was added, with the reply and the position it belongs
 * to, or with the whole discussion.
 */
public interface ReplyDiscussionCallBack {
    void RefreshReplyDiscussion(AddReplyBookingDiscussion addReplyBookingDiscussion, int itemPosition);
    void RefreshReplyDiscussion(ContractorDiscussion contractorDiscussion, int itemPosition);
    void RefreshReplyDiscussion(BookingDiscussionResponse bookingDiscussionResponse);
}
