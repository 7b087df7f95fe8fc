/*
 * Shows a satellite image of a chosen type (0, 1 or 2) in a WebView and keeps the choice in the
 * default preferences under "satCarte". onStart sets up zoom and initial scale, reads the saved
 * type, installs a progress handler that mirrors loading into the activity title and a progress
 * bar, loads the image and offers a snackbar link to an external site. loadSatelliteImage picks
 * animated GIF addresses when activity.canDownload() is true and single-image addresses otherwise,
 * then passes address, cache name and extension to activity.loadCachedPage. setSatelliteType
 * switches the type at runtime, and onStop halts any load in progress.
 */
package app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

public class SatelliteFragment extends Fragment {
    public Bundle savedState;
    public UltraMainActivity activity;
    public View rootView;
    public WebView webView;
    /**
     * Type 0 uses the R.string.loadsatir title, while types 1 and 2 use R.string.loadsat; any
     * other value loads nothing.
     */
    public int satelliteType;
    public int initialScale;

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        activity = (UltraMainActivity) act;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sat, container, false);
    }

    /**
     * Returns the type it was given, unchanged.
     */
    public int setSatelliteType(int type) {
        satelliteType = type;
        // Stops the previous image's load before the new one starts, so two loads don't both drive
        // the progress handler.
        if (webView != null) webView.stopLoading();
        // Calling this before onStart has set webView and rootView fails inside loadSatelliteImage with
        // a NullPointerException.
        loadSatelliteImage(satelliteType);
        // The preference write is wrapped so that a failure there can't undo a switch that has
        // already loaded; onStart reads this value back on the next start.
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
            editor.putInt("satCarte", type);
            editor.apply();
        } catch (Exception ignored) {
        }
        return type;
    }

    /**
     * The View parameter is unused, but it lets the method serve as the snackbar's click listener
     * reference. The isAdded check prevents startActivity from running while the fragment is
     * detached, where it would throw IllegalStateException.
     */
    public final void openSat24Site(View view) {
        if (isAdded()) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://fr.sat24.com/fr"));
            startActivity(browserIntent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        rootView = getView();
        webView = rootView.findViewById(R.id.webView1);

        WebSettings ws = webView.getSettings();
        ws.setBuiltInZoomControls(true);
        // Display width times 100, divided by 595 using integer division, gives a percent; for
        // example, a width of 1080 gives 108000 / 595 = 181.
        initialScale = (activity.getDisplayWidth() * 100) / 595;
        webView.setInitialScale(initialScale);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        // Defaults to type 0 when no choice has been saved yet.
        satelliteType = sharedPref.getInt("satCarte", 0);

        ws.setUseWideViewPort(true);
        // Pinch zoom still works through the built-in zoom, but the on-screen zoom buttons are
        // hidden.
        ws.setDisplayZoomControls(false);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                try {
                    if (satelliteType == 0)
                        activity.setTitle(activity.getResources().getString(R.string.loadsatir) + progress + " %");
                    else
                        activity.setTitle(activity.getResources().getString(R.string.loadsat) + progress + " %");

                } catch (IllegalStateException ignored) {
                }
                // The bar is looked up on every callback and made visible on the first one after
                // it was hidden.
                ProgressBar progressBar = rootView.findViewById(R.id.progressBar1);
                if (progressBar.getVisibility() == View.GONE) progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                // At 100 the title is restored and the bar hidden, so the next load makes it
                // visible again.
                if (progress == 100) {
                    activity.restoreTitle();
                    if (progressBar.getVisibility() == View.VISIBLE) progressBar.setVisibility(View.GONE);
                }
            }
        });

        loadSatelliteImage(satelliteType);
        try {
            // The snackbar is anchored to the activity's content frame, and its "GO" action calls
            // openSat24Site.
            Snackbar.make(activity.findViewById(R.id.content_frame_m60), R.string.satleg, Snackbar.LENGTH_LONG).setAction("GO", this::openSat24Site).show();
        } catch (InflateException ex) {
            ex.printStackTrace();
        }
    }

    public void loadSatelliteImage(int type) {
        if (activity != null) {
            // When canDownload is true, each type loads its animated GIF; when false, type 0 loads
            // a still GIF and types 1 and 2 load still PNGs, each under its own cache name.
            if (activity.canDownload()) {
                // A type outside 0 to 2 matches no case, so nothing loads and the WebView keeps
                // its last page.
                switch (type) {
                    case 0:
                        activity.loadCachedPage(
                                webView,
                                (ProgressBar) rootView.findViewById(R.id.progressBar1),
                                "https://www.satmaps.example/satellites/animation-satellite-ir-france.gif",
                                "satira",
                                ".gif",
                                activity.getResources().getString(R.string.loadsatir));

                        break;
                    case 1:

                        activity.loadCachedPage(
                                webView,
                                (ProgressBar) rootView.findViewById(R.id.progressBar1),
                                "https://www.satmaps.example/satellites/animation-satellite-visible-france.gif",
                                "satvisa",
                                ".gif",
                                activity.getResources().getString(R.string.loadsat));
                        break;

                    case 2:

                        activity.loadCachedPage(
                                webView,
                                (ProgressBar) rootView.findViewById(R.id.progressBar1),
                                "https://www.satmaps.example/satellites/animation-satellite-visible-france-2.gif",
                                "satvisa2",
                                ".gif",
                                activity.getResources().getString(R.string.loadsat));
                        break;
                }
            } else {
                switch (type) {
                    case 0:
                        activity.loadCachedPage(
                                webView,
                                (ProgressBar) rootView.findViewById(R.id.progressBar1),
                                "https://www.satmaps.example/satellites/satellite-ir-derniere.gif",
                                "satirs",
                                ".gif",
                                activity.getResources().getString(R.string.loadsatir));
                        break;

                    case 2:

                        activity.loadCachedPage(
                                webView,
                                (ProgressBar) rootView.findViewById(R.id.progressBar1),
                                "https://www.satmaps.example/satellites/satellite-visible-derniere-2.png",
                                "satviss2",
                                ".png",
                                activity.getResources().getString(R.string.loadsat));
                        break;

                    case 1:

                        activity.loadCachedPage(
                                webView,
                                (ProgressBar) rootView.findViewById(R.id.progressBar1),
                                "https://www.satmaps.example/satellites/satellite-visible-derniere.png",
                                "satviss",
                                ".png",
                                activity.getResources().getString(R.string.loadsat));
                        break;
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // webView is set in onStart, so it is non-null by the time this runs.
        webView.stopLoading();
    }
}
