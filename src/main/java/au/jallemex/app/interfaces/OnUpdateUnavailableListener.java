package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.Unavailable;

/**
 * Called when an unavailable period was changed or deleted.
 */
public interface OnUpdateUnavailableListener {
    void updateUnavailable(Unavailable unavailable);
    void deleteUnavailable(Unavailable unavailable);
}
