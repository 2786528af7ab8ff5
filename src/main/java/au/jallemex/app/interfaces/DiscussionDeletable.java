package au.jallemex.app.interfaces;

import au.jallemex.app.api.respone.BookingDiscussionResultObject;
import au.jallemex.app.db.table.ContractorDiscussion;
import au.jallemex.app.dialog.DialogDiscussionConfirmDelete;

/**
 * Deletes a discussion entry the user confirmed in the delete dialog.
 */
public interface DiscussionDeletable {
    void Delete(BookingDiscussionResultObject bookingDiscussion, DialogDiscussionConfirmDelete dialog);
    void Delete(ContractorDiscussion contractorDiscussion, DialogDiscussionConfirmDelete dialog);
}
