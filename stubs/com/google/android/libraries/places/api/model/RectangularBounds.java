// Stand-in for the Google Places SDK 2.x/3.x API (com.google.android.libraries.places), which no
// registry serves (only 6.x, with another API). Places keeps no data here: autocomplete answers from
// the places added with Places.addPlace.
package com.google.android.libraries.places.api.model;

/** A location bias; predictions here come from the added places whatever the bias. */
public final class RectangularBounds {

    private RectangularBounds() {
    }
}
