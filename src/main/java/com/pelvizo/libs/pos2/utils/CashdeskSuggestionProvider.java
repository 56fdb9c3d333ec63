/*
 * Content provider that records recent search queries so they can be offered as search
 * suggestions.
 */
package com.pelvizo.libs.pos2.utils;

import android.content.SearchRecentSuggestionsProvider;

public class CashdeskSuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String AUTHORITY = "com.pelvizo.libs.pos2.utils.CashdeskSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public CashdeskSuggestionProvider() {
        // AUTHORITY and MODE must match the values used by any SearchRecentSuggestions that saves
        // queries here. DATABASE_MODE_QUERIES stores one line per suggestion.
        setupSuggestions(AUTHORITY, MODE);
    }
}
