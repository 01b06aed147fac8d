/*
 * Keeps submitted search queries as recent suggestions under a fixed authority, storing only the
 * query text per entry.
 */
package sg.bradelio.tumbdown.search;

import android.content.SearchRecentSuggestionsProvider;

public class SearchHistoryProvider extends SearchRecentSuggestionsProvider {

    public SearchHistoryProvider() {
        setupSuggestions("sg.bradelio.history", DATABASE_MODE_QUERIES);
    }
}
