package au.jallemex.app.interfaces;

/**
 * Tells the booking screen that the contractor rating changed.
 */
public interface RatingCallback {
    void RefreshRating();
    void RefreshRating(float rating, int contractorCount);
}
