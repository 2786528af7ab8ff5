// Stand-in for the Google Places SDK 2.x/3.x API (com.google.android.libraries.places), which no
// registry serves (only 6.x, with another API). Places keeps no data here: autocomplete answers from
// the places added with Places.addPlace.
package com.google.android.libraries.places.api.model;

import java.util.UUID;

public final class AutocompleteSessionToken {

    private final String token;

    private AutocompleteSessionToken(String token) {
        this.token = token;
    }

    public static AutocompleteSessionToken newInstance() {
        return new AutocompleteSessionToken(UUID.randomUUID().toString());
    }

    @Override
    public String toString() {
        return token;
    }
}
