package au.jallemex.app.interfaces;

import au.jallemex.app.entities.StatusItems;

/**
 * Receives the status picked in the profile status list.
 */
public interface ChangeStatusListener {
    void changeStatus(StatusItems statusItems);
}
