/*
 * Searches towns by text through a JSON endpoint and picks one from the results. fetchTowns queues
 * a Volley GET. On success parseTowns turns each element's label and slug into a Town and hands
 * the list to the callback. On failure showSearchError logs and shows a toast, and the callback is
 * never called. searchTown retries once with fallback text when the first list is empty.
 * findTownMatch and selectTown choose one town, and the extract methods split text of the form
 * "Name (code)".
 */
package app.core;

import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.braleno.meteo60.Meteo60;
import com.braleno.meteo60.R;

import app.fragments.HomeFragment;
import app.model.Town;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.ExceptionsKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;

public final class TownSearch {
    public static final TownSearch INSTANCE = new TownSearch();

    public final Town selectTown(List<Town> townList, String town, String townCode) {
        Town match = findTownMatch(townList, town, townCode);
        // An empty list gives no match and first() then throws NoSuchElementException.
        return match == null ? CollectionsKt.first(townList) : match;
    }

    /**
     * Precedence is a one-element list, then the first case-insensitive name match, then a unique
     * code match; two towns with the same code give null. Example: names "Lyon" and "Saint-Lyon",
     * town "LYON" returns the first; no name match and codes [69, 69] for townCode 69 return null.
     */
    public final Town findTownMatch(List<Town> townList, String town, String townCode) {
        // recherche d'un "town" unique
        Town match = CollectionsKt.singleOrNull(townList);
        if (match != null) {
            return match;
        }
        // recherche d'un "town" exact
        for (Town candidate : townList) {
            if (StringsKt.equals(candidate.getName(), town, true)) {
                return candidate;
            }
        }
        // recherche d'un "townCode" exact
        Town single = null;
        boolean found = false;
        for (Town candidate : townList) {
            if (Objects.equals(candidate.getCode(), townCode)) {
                if (found) {
                    return null;
                }
                single = candidate;
                found = true;
            }
        }
        return single;
    }

    public final void searchTown(String town, String fallback, Function1<List<Town>, Unit> callback) {
        fetchTowns(town, townList -> {
            if (!townList.isEmpty()) {
                callback.invoke(townList);
            } else if (fallback != null) {
                INSTANCE.fetchTowns(fallback, callback);
            }
            return Unit.INSTANCE;
        });
    }

    public final void fetchTowns(String town, Function1<List<Town>, Unit> callback) {
        // The town text is URL-encoded and appended to the base URL.
        String url = HomeFragment.Companion.getTownSearchUrl() + Uri.encode(town);
        // Request a JSON response from the provided URL.
        JsonArrayRequest townsRequest = new JsonArrayRequest(
            Request.Method.GET, url, null,
            response -> parseTowns(callback, response),
            error -> showSearchError(error)
        );
        RequestManager.Companion.getInstance(Meteo60.getAppContext()).addToRequestQueue(townsRequest);
    }

    public static final void parseTowns(Function1<List<Town>, Unit> callback, JSONArray response) {
        try {
            List<Town> townList = new ArrayList<>();
            for (int got = 0; got < response.length(); got++) {
                // A missing "label" or "slug" throws JSONException, rethrown unchecked from inside
                // the Volley response listener.
                townList.add(new Town(response.getJSONObject(got).getString("label"),
                    response.getJSONObject(got).getString("slug")));
            }
            callback.invoke(townList);
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    public static final void showSearchError(VolleyError error) {
        String message = error.getMessage();
        if (message == null) {
            // Some Volley errors carry no message, so the stack trace is logged instead.
            message = ExceptionsKt.stackTraceToString(error);
        }
        Log.e("searchTown", message);
        Toast.makeText(Meteo60.getAppContext(), Meteo60.getAppContext().getString(R.string.network_error), Toast.LENGTH_LONG).show();
    }

    public final String extractTownName(String town) {
        if (town == null) {
            return null;
        }
        // Example: "Beauvais (60)" gives "Beauvais"; text without "(" comes back whole, trimmed.
        return StringsKt.trim(StringsKt.split(town, new String[]{"("}, false, 0).get(0)).toString();
    }

    public final String extractTownCode(String town) {
        if (town != null) {
            // Example: "Beauvais (60)" splits into ["Beauvais ", "60", ""], and index 1 trims to
            // "60"; with no parentheses there is no index 1, so "" is returned.
            String code = CollectionsKt.getOrNull(StringsKt.split(town, new String[]{"(", ")"}, false, 0), 1);
            if (code != null) {
                return StringsKt.trim(code).toString();
            }
        }
        return "";
    }

    // Lets a checked exception through unchanged where the caller cannot declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception is thrown without
        // wrapping; the RuntimeException return type lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
