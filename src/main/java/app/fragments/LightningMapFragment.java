/*
 * Displays a lightning map in a WebView whenever the fragment starts. onAttach keeps the hosting
 * UltraMainActivity, and onStart sets zoom and a progress callback on the WebView. onStart then
 * asks the activity's loadCachedPage for an animated GIF or a still PNG, chosen by
 * activity.canDownload(). The callback mirrors load progress in the activity title and the
 * layout's progress bar, and onStop halts any unfinished load.
 */
package app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

/**
 * Shows a lightning map in a WebView, animated or still depending on canDownload().
 */
public class LightningMapFragment extends Fragment {

    public UltraMainActivity activity;
    public Bundle savedState;
    public View rootView;
    public WebView webView;
    public int zoomScale;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException for any other host, and every later step calls
        // UltraMainActivity methods.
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
        return inflater.inflate(R.layout.foudre_layout, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The view exists by now because onCreateView has returned the inflated layout; onStart
        // runs on every return to the foreground, so setup and load repeat each time.
        this.rootView = this.getView();
        webView = (WebView) rootView.findViewById(R.id.webView1);
        final WebSettings settings = webView.getSettings();

        settings.setBuiltInZoomControls(true);

        settings.setDisplayZoomControls(false);
        // Integer percent scale from the screen width, e.g. a 1080-pixel width gives 100 * 1080 /
        // 793 = 136.
        this.zoomScale = 100 * this.activity.getDisplayWidth() / 793;
        this.webView.setInitialScale(zoomScale);
        settings.setUseWideViewPort(true);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                try {
                    activity.setTitle(activity.getResources().getString(R.string.load) + progress + " %");
                } catch (java.lang.IllegalStateException e) {}
                ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar1);
                if(progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(progress);
                // At 100 the activity's normal title returns and the bar stays hidden until the
                // next load reports progress.
                if (progress == 100) {
                    activity.restoreTitle();
                    if(progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
        activity.trackScreen("Foudre");
        activity.trackEvent("Screen", "animation", String.valueOf(activity.canDownload()));
        // animated map or still image
        if (activity.canDownload()) {
            // Arguments are the image address, a cache name with its file extension, and the title
            // text.
            activity.loadCachedPage(webView, (ProgressBar) rootView.findViewById(R.id.progressBar1), "https://www.weather-site.example/foudre/carte_foudre_blitzortung_france_animation.gif", "foudrea", ".gif", activity.getResources().getString(R.string.foudre));
        } else {
            activity.loadCachedPage(webView, (ProgressBar) rootView.findViewById(R.id.progressBar1), "https://www.weather-site.example/foudre/carte_foudre_blitzortung_france.png", "foudres", ".png", activity.getResources().getString(R.string.foudre));
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends any pending load once the fragment is no longer visible.
        webView.stopLoading();
    }
}
