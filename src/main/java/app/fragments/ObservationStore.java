package app.fragments;

import java.util.ArrayList;
import java.util.List;

/**
 * Static state shared across the app, holding the current and cached observation lists.
 */
public abstract class ObservationStore
{
	public static List observations;
	public static List cached_observations = new ArrayList();
    public static Boolean updateInProgress = Boolean.FALSE;
}
