/*
 * Shows radar images for France or one of nine regions in a WebView. The region comes from saved
 * preferences or from geolocation, and the display mode comes from the activity. onStart binds the
 * views and sets up the WebView with a progress callback that also fits the loaded image to the
 * screen width. It then reads URL pieces and choice lists from resources and calls loadRadar,
 * which sends the work to the animation, zoom, max or cumul loader. After that the seek bar,
 * nextFrame and previousFrame step through max and cumul images using maxIndex and cumulIndex,
 * which are saved back to the activity.
 */
package app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.braleno.meteo60.Meteo60;
import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

/**
 * Radar screen with four display modes taken from the activity's next-day offset: 0 animation, 1
 * zoom, 2 max with three steps, 3 cumul over the cumulChoices steps.
 */
public class RadarFragment2 extends Fragment implements OnSeekBarChangeListener {

    public UltraMainActivity mainActivity;
    public DataLoader locator;
    /**
     * This height is static, so every instance shares it, and loadRadarImage overwrites it for
     * each region it loads.
     */
    public static int imageHeight = 596;
    public WebView webView;
    public View rootView;
    public SeekBar seekBar;
    public TextView currentLabel;
    public Button prevButton;
    public Button nextButton;
    public int mode;
    public String[] carteIds;
    /**
     * A value of 10 means the zone is found by geolocation; any other value is used directly as
     * the zone.
     */
    public int selectedType;
    /**
     * This index selects a step in maxChoices and stays between 0 and 2, matching the seek bar
     * range set for max.
     */
    public int maxIndex;
    /**
     * This index selects a step in cumulChoices and stays between 0 and cumulChoices.length - 1.
     */
    public int cumulIndex;
    /**
     * 0 is France and 1 to 9 are the regions listed in getTitlePrefix; the zone also indexes
     * carteIds and zoomUrls.
     */
    public int zone;
    public String[] zoomUrls;
    public String[] maxChoices;
    public String baseUrl;
    public String maxLabel;
    public String cumulLabel;
    public String urlDash;
    public String pngSuffix;
    /**
     * This is the initial WebView scale, in percent, computed once the page has loaded.
     */
    public int scale;
    public String[] cumulChoices;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mainActivity = (UltraMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_prevision, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        rootView = getView();
        // The indexes are restored from the activity, so a restart reopens the step that was last
        // shown.
        this.maxIndex = mainActivity.getRadarMaxIndex();
        this.cumulIndex = mainActivity.getRadarCumulIndex();

        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);
        currentLabel = (TextView) rootView.findViewById(R.id.currentnum);
        prevButton = (Button) rootView.findViewById(R.id.prev);
        nextButton = (Button) rootView.findViewById(R.id.next);
        // The controls stay hidden until loadRadar decides on the mode; hiding them also resets
        // the seek bar to 0 and clears the label.
        this.setControlsVisible(Boolean.FALSE);

        webView = (WebView) rootView.findViewById(R.id.webView1);
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(Boolean.TRUE);
        // JavaScript must be enabled for evaluateJavascript to measure the image width.
        settings.setJavaScriptEnabled(Boolean.TRUE);
        settings.setUseWideViewPort(Boolean.TRUE);
        settings.setDisplayZoomControls(Boolean.FALSE);

        webView.setWebChromeClient(new WebChromeClient() {
            // If the result is not an integer string, parseInt throws and the empty catch leaves
            // the scale unchanged.
            private final String js = "(function(){return document.getElementsByTagName(\"img\")[0].width;})();";

            private final void onScaleReceived(String value) {
                try {
                    Log.e("onReceiveValue",value);
                    int displayWidth = mainActivity.getDisplayWidth();
                    int width = Integer.parseInt(value);
                    // This is the percent scale that fits the image width to the display. For
                    // example, a 1080 display with a 540 image gives 1080*100/540 = 200. A width
                    // of 0 throws ArithmeticException, which the catch swallows.
                    scale = (displayWidth * 100) / width ;
                    webView.setInitialScale(scale);
                } catch (Exception e ) {
                }
            }

            // This maps the current zone field to the same prefixes as getTitlePrefix, but an
            // unknown zone gives null instead of France. The plain "Chargement " prefix is kept if
            // the resource lookup throws IllegalStateException.
            public String getTitle() {
                String title = "Chargement ";
                try {
                    title = mainActivity.getResources()
                            .getString(R.string.loadbis);
                } catch (IllegalStateException e) {

                }

                switch (zone) {
                    case 0:
                        return title + "France : ";
                    case 1:
                        return title + "N-IDF : ";
                    case 2:
                        return title + "N-O : ";
                    case 3:
                        return title + "N-E : ";
                    case 4:
                        return title + "Centre : ";
                    case 5:
                        return title + "Centre-O : ";
                    case 6:
                        return title + "Centre-E : ";
                    case 7:
                        return title + "S : ";
                    case 8:
                        return title + "S-O : ";
                    case 9:
                        return title + "S-E : ";
                }
                // unknown zone: the title is left unchanged
                return null;
            }


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                String title = getTitle();
                if (title != null) {
                    // For example, zone 2 at 40 percent shows the loadbis text followed by "N-O :
                    // 40 %".
                    mainActivity.setTitle(title + newProgress + " %");
                }

                ProgressBar pb = (ProgressBar) rootView.findViewById(R.id.progressBar1);
                if (pb.getVisibility() == View.GONE) {
                    pb.setVisibility(View.VISIBLE);
                }
                pb.setProgress(newProgress);
                if (newProgress == 100) {
                    mainActivity.restoreTitle();
                    if (pb.getVisibility() == View.VISIBLE) {
                        pb.setVisibility(View.GONE);
                    }
                    // The width is measured only at 100, once the page holds the loaded img
                    // element that the script reads.
                    view.evaluateJavascript(js, value -> onScaleReceived(value));
                }
            }
        });

        locator = mainActivity.getNetworkHelper();
        carteIds = getResources().getStringArray(R.array.radar_carte_id);
        // baseUrl, the labels, urlDash and pngSuffix are joined into the max and cumul URLs in
        // loadMax and loadCumul.
        baseUrl = getResources().getString(R.string.domain_url) + this.getResources().getString(R.string.radar_url_prefix);
        maxLabel = getResources().getString(R.string.max);
        cumulLabel = getResources().getString(R.string.cumul);
        urlDash = getResources().getString(R.string.url_dash);
        pngSuffix = getResources().getString(R.string.dot_png);
        zoomUrls = getResources().getStringArray(R.array.radar_zoom_url);
        maxChoices = getResources().getStringArray(R.array.radar_max_choice);
        cumulChoices = getResources().getStringArray(R.array.radar_cumul_choice);

        // This call must come last because loadRadar and the loaders read every field set above.
        loadRadar();
    }


    public void loadRadar() {
        // The mode is read again on every call, so changes made through the activity take effect
        // on the next load.
        mode = mainActivity.checkRadarOptionRow();
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(Meteo60.getAppContext());
        selectedType = settings.getInt(
                "selectedPrecipitation", 0);
        // "realPrecipitation" holds the last zone that was actually used, so it is the fallback if
        // geolocation fails.
        zone = settings.getInt(
                "realPrecipitation", 0);

        if ( selectedType == 10) {
            // 10: use the geolocated zone and save it
            int gZone  = locator.locateZone();
            // locateZone returns -1 on failure; zone then keeps the stored value read just above
            // and a toast reports the error.
            if (gZone != -1) {
                zone = gZone;
                final SharedPreferences.Editor edit = settings.edit();
                edit.putInt("realPrecipitation", zone);
                // commit writes the preference synchronously, before the load goes on.
                edit.commit();
            } else {
                Toast.makeText(mainActivity,
                        "Erreur g\u00e9olocalisation", Toast.LENGTH_LONG).show();
            }
        } else
            zone = selectedType;

        // The seek bar and buttons are shown only for max or cumul on a region. For example, mode
        // 3 with zone 4 shows them, while mode 2 with zone 0 or mode 1 with zone 4 hides them.
        boolean controlsVisible = mode > 1 && zone != 0;
        setControlsVisible(controlsVisible);

        if (mode == 0) {
            this.loadAnimation(zone);
        } else if (zone == 0) {
            Toast.makeText(
                    mainActivity.getApplicationContext(),
                    "Non disponible pour cette carte",
                    Toast.LENGTH_LONG).show();
            // France only offers the animation, so the activity option is reset to 0. The mode
            // field keeps its old value until the next loadRadar.
            mainActivity.setRadarOption(0);
            this.loadAnimation(zone);
        } else {
            if (mode == 1) {
                // This is a substring test on the radar_zomm string. For example, zone 3 passes if
                // that string contains the character "3".
                if (!getResources().getString(R.string.radar_zomm).contains(
                        String.valueOf(zone))) {
                    Toast.makeText(
                            mainActivity.getApplicationContext(),
                            "Zoom non disponible pour cette carte",
                            Toast.LENGTH_LONG).show();
                    mainActivity.setRadarOption(0);
                    this.loadAnimation(zone);
                } else {
                    this.loadZoom(zone);
                }
            }
            if (mode == 2) {
                // The max range is fixed at 0 to 2, matching the upper limit used in nextFrame.
                setSeekRange(2, maxIndex, maxChoices[maxIndex]);
                this.loadMax(zone, maxIndex);
            }
            if (mode == 3) {
                setSeekRange(cumulChoices.length - 1, cumulIndex, cumulChoices[cumulIndex]);
                this.loadCumul(zone, cumulIndex);
            }

        }

        mainActivity.trackScreen("Radar");
    }


    public final void showCumul() {
        // The index is saved in the activity before loading, so onStart can restore it later; the
        // seek bar and label are resynced as well.
        mainActivity.setRadarCumulIndex(cumulIndex);
        setSeekRange(cumulChoices.length - 1, cumulIndex, cumulChoices[cumulIndex]);
        this.loadCumul(zone, cumulIndex);
    }


    public final void showMax() {
        // This does the same as showCumul for max: it saves the index, syncs the controls, then
        // loads.
        mainActivity.setRadarMaxIndex(maxIndex);
        setSeekRange(2, maxIndex, maxChoices[maxIndex]);
        this.loadMax(zone, maxIndex);
    }

    public final void setSeekRange(int range, int current, String description) {
        // The max is set before the progress because SeekBar clamps progress to its current max;
        // the other order could cut the value down.
        seekBar.setMax(range);
        seekBar.setProgress(current);
        currentLabel.setText(description);
    }

    @Override
    public void onStop() {
        super.onStop();
        // This halts any page or image load still running once the fragment stops.
        webView.stopLoading();
    }

    /**
     * For example, zone 5 gives the loadbis text followed by "Centre-O : ". Any zone outside 0 to
     * 9, such as 10, falls back to the France prefix.
     */
    public String getTitlePrefix(int zone) {
        String prefix = "Chargement ";
        try {
            prefix = mainActivity.getResources().getString(R.string.loadbis);
        } catch (IllegalStateException e) {
        }

        switch (zone) {
            case 0:
                return prefix + "France : ";
            case 1:
                return prefix + "N-IDF : ";
            case 2:
                return prefix + "N-O : ";
            case 3:
                return prefix + "N-E : ";
            case 4:
                return prefix + "Centre : ";
            case 5:
                return prefix + "Centre-O : ";
            case 6:
                return prefix + "Centre-E : ";
            case 7:
                return prefix + "S : ";
            case 8:
                return prefix + "S-O : ";
            case 9:
                return prefix + "S-E : ";
        }
        return prefix + "France : ";
    }

    // URLs handed to WebPageLoadTask; an unknown region leaves the first two null
    public String[] getRadarUrls(int region) {
        // The three entries are, in order, a text-file URL, an animation URL stem and the ".gif"
        // extension, passed as the task's arguments.
        String[] result = new String[3];
        switch (region) {
            case 1:
                result[0] = "https://www.weather-portal.example/radars/random-nordidf.txt";
                result[1] = "https://www.weather-portal.example/radars/animation-radar-nord-picardie-idf-0";
                break;
            case 2:
                result[0] = "https://www.weather-portal.example/radars/random-nord-ouest.txt";
                result[1] = "https://www.weather-portal.example/radars/animation-radar-nord-ouest-0";
                break;
            case 3:
                result[0] = "https://www.weather-portal.example/radars/random-nord-est.txt";
                result[1] = "https://www.weather-portal.example/radars/animation-radar-nord-est-0";
                break;
            case 4:
                result[0] = "https://www.weather-portal.example/radars/random-centre.txt";
                result[1] = "https://www.weather-portal.example/radars/animation-radar-centre-0";
                break;
            case 5:
                result[0] = "https://www.weather-portal.example/radars/random-centre-ouest.txt";
                result[1] = "https://www.weather-portal.example/radars/animation-radar-centre-ouest-0";
                break;
            case 6:
                result[0] = "https://www.weather-portal.example/radars/random-centre-est.txt";
                result[1] = "https://www.weather-portal.example/radars/animation-radar-centre-est-0";
                break;
            case 7:
                result[0] = "https://www.weather-portal.example/radars/random-sud.txt";
                result[1] = "https://www.weather-portal.example/radars/animation-radar-sud-0";
                break;
            case 8:
                result[0] = "https://www.weather-portal.example/radars/random-sud-ouest.txt";
                result[1] = "https://www.weather-portal.example/radars/animation-radar-sud-ouest-0";
                break;
            case 9:
                result[0] = "https://www.weather-portal.example/radars/random-sud-est.txt";
                result[1] = "https://www.weather-portal.example/radars/animation-radar-sud-est-0";
                break;
            default:
                break;
        }
        result[2] = ".gif";
        return result;
    }


    /**
     * This only acts in max or cumul mode. At the last step nothing changes and nothing is
     * reloaded.
     */
    public void nextFrame() {
        if (this.mode == 2) {
            if (maxIndex < 2) {
                maxIndex++;
                this.showMax();
            }
        }

        if (this.mode == 3) {
            if (this.cumulIndex < this.cumulChoices.length - 1) {
                this.cumulIndex++;
                showCumul();
            }
        }
    }


    /**
     * This mirrors nextFrame and stops at index 0.
     */
    public void previousFrame() {
        if (mode == 2) {
            if (maxIndex > 0) {
                maxIndex--;
                showMax();
            }
        }

        if (this.mode == 3) {
            if (this.cumulIndex > 0) {
                this.cumulIndex--;
                this.showCumul();
            }
        }
    }

    /**
     * This picks the latest static image for the region and records its height in imageHeight. A
     * region not listed keeps the France URL and the previous height. Region 10 geolocates,
     * recurses with the zone it finds to get that zone's URL, and saves the zone to
     * "realPrecipitation".
     */
    public String loadRadarImage(WebView webView, int region) {
        String url = "https://www.weather-portal.example/radars/derniere-image.png";

        switch (region) {
            case 0:
                imageHeight = 414;
                url = "https://www.weather-portal.example/radars/derniere-image.png";
                break;
            case 1:
                imageHeight = 513;
                url = "https://www.weather-portal.example/radars/radar-nord-picardie-idf-grand-dernier.png";
                break;
            case 2:
                imageHeight = 581;
                url = "https://www.weather-portal.example/radars/radar-nord-ouest-grand-dernier.png";
                break;
            case 3:
                imageHeight = 442;
                url = "https://www.weather-portal.example/radars/radar-nord-est-grand-dernier.png";
                break;
            case 4:
                imageHeight = 412;
                url = "https://www.weather-portal.example/radars/radar-centre-grand-dernier.png";
                break;
            case 5:
                imageHeight = 463;
                url = "https://www.weather-portal.example/radars/radar-centre-ouest-grand-dernier.png";
                break;
            case 6:
                imageHeight = 483;
                url = "https://www.weather-portal.example/radars/radar-centre-est-grand-dernier.png";
                break;
            case 7:
                imageHeight = 504;
                url = "https://www.weather-portal.example/radars/radar-sud-grand-dernier.png";
                break;
            case 8:
                imageHeight = 493;
                url = "https://www.weather-portal.example/radars/radar-sud-ouest-grand-dernier.png";
                break;
            case 9:
                imageHeight = 581;
                url = "https://www.weather-portal.example/radars/radar-sud-est-grand-dernier.png";
                break;
            case 10:
                int lZone = locator.locateZone();
                if (lZone == -1) {
                    // The return value is discarded, so url keeps its France default. The
                    // load below then runs as well.
                    this.loadRadarImage(webView, zone);
                } else {
                    url = loadRadarImage(webView, lZone);
                    final SharedPreferences.Editor edit = PreferenceManager
                            .getDefaultSharedPreferences(Meteo60.getAppContext()).edit();
                    edit.putInt("realPrecipitation", lZone);
                    edit.commit();
                }
                break;
        }

        // The cache key is "radars" plus the region passed in; for example, region 3 gives
        // "radars3" and region 10 gives "radars10".
        mainActivity.loadCachedPage(this.webView, this.rootView.findViewById(R.id.progressBar1), url, "radars" + region, ".png", this.getTitlePrefix(region));
        return url;
    }

    public void loadCumul(int zone, int index) {
        // The URL is baseUrl, the map id for the zone, a dash, the cumul label, a dash, the index,
        // then the png suffix. For example, zone 4 with index 2 uses the cache key
        // "radarcumul4_2". The zone must be a valid index into carteIds.
        String url  = baseUrl + carteIds[zone] + urlDash + cumulLabel + urlDash + index + pngSuffix;
        mainActivity.loadCachedPage(webView, this.rootView.findViewById(R.id.progressBar1), url, "radarcumul" + zone + "_" + index, ".png",  this.getTitlePrefix(zone));
    }

    public void loadAnimation(int zone) {
        // canDownload is logged as the event label, then it decides between the animation and the
        // static image.
        mainActivity.trackEvent("Screen", "animation",  String.valueOf(mainActivity.canDownload()));

        if (mainActivity.canDownload()) {
            if (zone == 0) {
                // France loads a single animated gif through the cache under the key "radara0".
                String url = "https://www.weather-portal.example/radars/animation-radar-france.gif";
                mainActivity.loadCachedPage(webView, this.rootView.findViewById(R.id.progressBar1), url, "radara0", ".gif", this.getTitlePrefix(0));
            } else {
                ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // getActiveNetworkInfo can return null; the null check stops isConnected from
                // being called on it.
                boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

                if (isConnected) {
                    // Regions hand the three URLs from getRadarUrls to WebPageLoadTask, with the
                    // cache key "radara" plus the zone. This happens only when a connection is
                    // active.
                    WebPageLoadTask webPageLoaderTask = new WebPageLoadTask(this.webView, mainActivity, (ProgressBar) this.rootView.findViewById(R.id.progressBar1), getTitlePrefix(zone), "radara" + zone);
                    webPageLoaderTask.execute( getRadarUrls(zone));
                }
            }
        } else {
            // When downloading is not allowed, the latest static image is shown instead of the
            // animation.
            loadRadarImage(this.webView, zone);
        }
    }

    public void loadMax(int zone, int index) {
        // This is built like loadCumul but with the max label; for example, zone 2 with index 1
        // uses the cache key "radarmax2_1".
        String url = baseUrl + carteIds[zone] + urlDash + maxLabel + urlDash + index + pngSuffix;
        mainActivity.loadCachedPage(webView, this.rootView.findViewById(R.id.progressBar1), url, "radarmax" + zone + "_" + index, ".png",  getTitlePrefix(zone));
    }


    public final void setControlsVisible(Boolean visible) {
        // The Boolean is unboxed here, so passing null would throw NullPointerException.
        if ( visible ) {
            seekBar.setVisibility(View.VISIBLE);
            currentLabel.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        } else {
            seekBar.setVisibility(View.GONE);
            currentLabel.setVisibility(View.GONE);
            // The progress is reset and the label cleared so that stale step text does not show
            // the next time the controls appear.
            seekBar.setProgress(0);
            currentLabel.setText(R.string.vide);
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
    }

    public void loadZoom(int zone) {
        // This loads the URL directly, without the activity cache. The title still comes from the
        // WebView progress callback.
        String url = getResources().getString(R.string.domain_url) + zoomUrls[zone];
        Log.e("showzoom", url);
        webView.loadUrl(url);
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        if (mode == 2) {
            // The label follows the thumb while dragging, and the progress indexes the array
            // because setSeekRange set the max to its last index.
            currentLabel.setText(maxChoices[progress]);
        }
        if (mode == 3) {
            currentLabel.setText(cumulChoices[progress]);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The image loads only when the thumb is released, so dragging across steps does not load
        // each one.
        if (mode == 2) {
            maxIndex = seekBar.getProgress();
            showMax();
        }
        if (mode == 3) {
            cumulIndex = seekBar.getProgress();
            showCumul();
        }
    }
}
