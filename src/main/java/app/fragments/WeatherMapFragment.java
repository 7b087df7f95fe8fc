/*
 * Shows either a wind map or a temperature map in a WebView and lets the user switch between them.
 * onStart sets zoom and a progress callback and restores the last choice from the "obsCarte"
 * preference. It then loads the matching image through the activity's loadCachedPage. toggleMap
 * flips mapType, loads the other image and stores the new value. The callback reads mapType each
 * time it fires, so the title names the map being loaded, and onStop halts any unfinished load.
 */
package app.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.braleno.meteo60.Meteo60;
import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

public class WeatherMapFragment extends Fragment {

    public UltraMainActivity activity;
    public Bundle savedState;
    public View rootView;
    public WebView webView;
    /**
     * 1 selects the wind map and any other value the temperature map; stored under "obsCarte".
     */
    public int mapType;
    public int zoomScale;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (UltraMainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.main_no_ads, container, false);
        return v;
    }

    // Switches between the wind map (1) and the temperature map (0) and remembers the choice.
    public void toggleMap() {
        // Only acts once onStart has set up webView and rootView and the fragment is attached; before
        // that a toggle is ignored and the stored choice is left unchanged.
        if (null != webView && activity != null && rootView != null) {
            try {
                // Alternates between the two values: 0 becomes 1, and 1 becomes 0.
                mapType = (mapType + 1) % 2;

                // Stops the current map's load before the other one starts.
                webView.stopLoading();
                if (mapType == 1) {
                    activity.loadCachedPage(webView, (ProgressBar) rootView.findViewById(R.id.progressBar1), "https://www.meteociel.fr/cartes_obs/vent.png", "vent", ".png", activity.getResources().getString(R.string.loadwind));
                } else {
                    activity.loadCachedPage(webView, (ProgressBar) rootView.findViewById(R.id.progressBar1), "https://www.meteociel.fr/cartes_obs/temp.png", "temp", ".png", activity.getResources().getString(R.string.loadtemp));
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext()).edit();
                editor.putInt("obsCarte", mapType);
                // commit writes synchronously; any exception in this block is swallowed, and by
                // then mapType has already changed.
                editor.commit();
            } catch(Exception e) {
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        this.rootView = this.getView();

        webView = (WebView) rootView.findViewById(R.id.webView1);
        WebSettings settings = webView.getSettings();

        settings.setBuiltInZoomControls(true);

        // Integer percent math, e.g. a 1080-pixel width gives zoomScale 108000 / 595 = 181 and an
        // initial scale of 596 * 181 / 760 = 141.
        zoomScale = 100 * activity.getDisplayWidth() / 595;
        webView.setInitialScale(596 * zoomScale / 760);

        settings.setUseWideViewPort(true);
        settings.setDisplayZoomControls(false);
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                try {
                    if (mapType == 1) {
                        // getResources() can throw IllegalStateException when the fragment is detached; the
                        // catch below then skips only the title update.
                        activity.setTitle(getResources().getString(R.string.loadwind) + progress + " %");
                    } else {
                        activity.setTitle(getResources().getString(R.string.loadtemp) + progress + " %");
                    }
                } catch (java.lang.IllegalStateException e) {}
                ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
                if(progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(progress);
                if (progress == 100) {
                    activity.restoreTitle();
                    if(progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

            }
        });
        // Restored on every start, so a toggled choice survives stops and restarts; with nothing
        // saved, 0 selects the temperature map.
        mapType = PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext()).getInt("obsCarte", 0);
        if (mapType == 1) {
            activity.loadCachedPage(webView, (ProgressBar) rootView.findViewById(R.id.progressBar1), "https://www.meteociel.fr/cartes_obs/vent.png", "vent", ".png", activity.getResources().getString(R.string.loadwind));
        } else {
            activity.loadCachedPage(webView, (ProgressBar) rootView.findViewById(R.id.progressBar1), "https://www.meteociel.fr/cartes_obs/temp.png", "temp", ".png", activity.getResources().getString(R.string.loadtemp));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends any pending load; webView stays set, so toggleMap still acts while the fragment is
        // stopped.
        webView.stopLoading();
    }
}
