package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.Complaint;

/**
 * Hands a changed complaint back to the screen that shows it.
 */
public interface ComplaintCallBack {
    void RefreshComplaint(Complaint complaint);
}
