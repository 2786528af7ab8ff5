package au.jallemex.app.interfaces;

import au.jallemex.app.db.table.Unavailable;

/**
 * Called when a new unavailable period was added.
 */
public interface OnAddUnavailableListener {
    void addUnavailable(Unavailable unavailable);
}
