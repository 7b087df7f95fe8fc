/*
 * Wraps UltraMainActivity.isContainedIn as a raw Predicate with a fixed pattern; test casts its
 * argument, so non-String input throws ClassCastException.
 */
package app.fragments;

import com.braleno.meteo60.UltraMainActivity;

import java.util.function.Predicate;

public final class StringPredicate implements Predicate {
    public final String pattern;

    public StringPredicate(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public final boolean test(Object o) {
        return UltraMainActivity.isContainedIn(this.pattern, (String) o);
    }

}
