// Stand-in for com.arlib.floatingsearchview.suggestions.model.SearchSuggestion (FloatingSearchView; the served
// 2.1.1 is built on the pre-AndroidX support library).
package com.arlib.floatingsearchview.suggestions.model;

import android.os.Parcelable;

public interface SearchSuggestion extends Parcelable {

    /**
     * The text shown for the suggestion.
     */
    String getBody();
}
