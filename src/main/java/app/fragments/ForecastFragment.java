/*
 * Shows one of a numbered series of forecast map images in a WebView, with a seek bar to pick the
 * map and a label naming the half-day each position stands for. The chosen index lives both in
 * mapIndex and in the shared preference "jc". onStart restores it, or takes a one-time "jcw"
 * request instead. loadMap saves it and starts a WebPageLoadTask for that index whenever a network
 * is connected. While the user drags, only the label changes; the selection is loaded when the
 * touch ends. onAttach has to run first, because network checks and title updates go through the
 * stored host activity.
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
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.braleno.meteo60.Meteo60;
import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

import java.util.Calendar;
import java.util.LinkedList;

public class ForecastFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {



    public WebView webView;
    public View rootView;
    /**
     * This is a 1-based map number, kept between 1 and 19 by showNextMap and showPreviousMap. The
     * seek bar works 0-based, so each conversion adds or subtracts one.
     */
    public int mapIndex = 1;
    public SeekBar seekBar;
    public UltraMainActivity activity;
    public String label = "";
    public String status = "";
    public int initialScale;
    public Boolean helpEnabled;
    public LinkedList<String> dayNames;
    /**
     * Holds the last seek bar progress reported while dragging; onStopTrackingTouch adds one to
     * turn it into mapIndex.
     */
    public int selectedIndex  ;

    /**
     * Position of the current half-day in dayNames, or -1 when it is not found. With -1 the labels
     * fall back to plain map numbers.
     */
    public int dayIndex = -1;


    public ForecastFragment() {
        super();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is any other activity type.
        this.activity = (UltraMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.activity_prevision,
                container, false);
    }


    /**
     * Callers pass mapIndex itself, so the saved index, the seek bar position and the requested
     * image all agree.
     */
    public void loadMap(int index) {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(Meteo60.getAppContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        Log.e("change carte", String.valueOf(index));
        editor.putInt("jc", index);
        // commit() writes at once, so onStart reads the new value even if the fragment is recreated
        // right away.
        editor.commit();

        // Moving the bar can fire onProgressChanged, which writes a label. Clearing the indicator
        // afterwards leaves it blank until the next drag.
        seekBar.setProgress(mapIndex-1);

        TextView indicator = (TextView) (rootView
                .findViewById(R.id.currentnum));
        indicator.setText(R.string.vide);

    	webView.stopLoading();

        String urlimg = "https://www.weather-maps.example/previsions/cartes-autos/grandes_cartes/previsions_carte_C";
        String urlimg2 = ".png";
        String urlimgrandom = "https://www.weather-maps.example/previsions/cartes-autos/random-grandes-cartes.txt";


        ConnectivityManager connMgr = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        // Without an active connection nothing is requested and the previous map stays on screen,
        // though the new index has already been saved.
        if (networkInfo != null && networkInfo.isConnected()) {

            // The task gets the three URL parts, with the prefix already ending in this index and
            // an underscore. It also gets a key made of "prevcarte" and the index, such as
            // "prevcarte7".
            new WebPageLoadTask(webView, this.activity,
                    (ProgressBar) (rootView
                            .findViewById(R.id.progressBar1)),
                    activity.getResources()
                            .getString(R.string.load), "prevcarte" + index)
                    .execute(new String[]{urlimgrandom, urlimg + index + "_", urlimg2});
        }
    }

    public void showNextMap() {
        // Stops at 19, so a call on the last map changes nothing and sends no tracking event.
        if (mapIndex < 19) {

            mapIndex++;
            loadMap(mapIndex);
            activity.trackScreen("CartePrev");

        }
    }

    public void showPreviousMap() {
        // Stops at 1, the lowest map number, mirroring showNextMap.
        if (mapIndex > 1) {
            mapIndex--;

            loadMap(mapIndex);
            activity.trackScreen("CartePrev");

        }

    }

    @Override
    public void onStart() {
        super.onStart();
        rootView = getView();

        final SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(Meteo60.getAppContext());


        helpEnabled = activity.isHelpEnabled();

        // Defaults to map 1 when nothing has been saved yet.
        mapIndex = sharedPref.getInt(
                "jc", 1);

        int jcw = sharedPref.getInt(
                "jcw",
                -1);

        // a map index requested elsewhere replaces the saved one, once
        if (jcw > 0) {
            mapIndex = jcw;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("jcw", -1);
            editor.putInt("jc", mapIndex);
            editor.commit();
        }

        // The listener is attached before setProgress, so restoring the position can already fire
        // onProgressChanged. The indicator is cleared right after, so that label never shows.
        seekBar = ((SeekBar) rootView.findViewById(R.id.seekBar));
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setProgress(mapIndex-1);

        TextView indicator = (TextView) (rootView
                .findViewById(R.id.currentnum));
        indicator.setText(R.string.vide);


        // Holds fourteen entries, two per day, ordered so that the formula below puts Monday at 0
        // and Sunday at 6. The modulo 14 in the label code wraps around the same list.
        dayNames = new LinkedList<String>();
        dayNames.add(getResources().getString(R.string.lundi));
        dayNames.add(getResources().getString(R.string.lundibis));
        dayNames.add(getResources().getString(R.string.mardi));
        dayNames.add(getResources().getString(R.string.mardibis));
        dayNames.add(getResources().getString(R.string.mercredi));
        dayNames.add(getResources().getString(R.string.mercredibis));
        dayNames.add(getResources().getString(R.string.jeudi));
        dayNames.add(getResources().getString(R.string.jeudibis));
        dayNames.add(getResources().getString(R.string.vendredi));
        dayNames.add(getResources().getString(R.string.vendredibis));
        dayNames.add(getResources().getString(R.string.samedi));
        dayNames.add(getResources().getString(R.string.samedibis));
        dayNames.add(getResources().getString(R.string.dimanche));
        dayNames.add(getResources().getString(R.string.dimanchebis));

        // Map 1 is the half-day now running: today's morning or afternoon.
        Calendar now = Calendar.getInstance();
        SharedPreferences.Editor editor = sharedPref.edit();
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so (d + 5) % 7 puts Monday at 0.
        // Doubling that and adding AM_PM picks the entry. For Wednesday afternoon, (4 + 5) % 7 = 2
        // and 2 * 2 + 1 = 5, which is the mercredibis entry.
        editor.putString("day", dayNames.get(2 * ((now.get(Calendar.DAY_OF_WEEK) + 5) % 7)
                + now.get(Calendar.AM_PM)));
        editor.commit();
        String today = sharedPref.getString("day", "unknow");
        // indexOf gives -1 when the saved name is missing.
        dayIndex = dayNames.indexOf(today);




        webView = ((WebView) (rootView.findViewById(R.id.webView1)));

        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);

        // This is a percent scale that stretches 596 page pixels across the display. A display
        // 1080 pixels wide gives 108000 / 596 = 181 after integer division.
        initialScale = (activity.getDisplayWidth() * 100) / 596;

        settings.setUseWideViewPort(true);
        webView.setInitialScale(initialScale);

        settings.setDisplayZoomControls(false);

        final UltraMainActivity hostActivity = activity;
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {

                try {
                    // An IllegalStateException from the title update is ignored so that the
                    // progress bar below still gets updated.
                    hostActivity.setTitle(activity.getResources().getString(R.string.load)
                            + progress + " %");
                } catch (IllegalStateException e) {

                }
                ProgressBar progressBar = ((ProgressBar) (rootView
                        .findViewById(R.id.progressBar1)));
                // The bar appears on the first progress report and hides again at 100, when the
                // normal title comes back.
                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(progress);
                if (progress == 100) {
                    hostActivity.restoreTitle();
                    if (progressBar.getVisibility() == View.VISIBLE)
                        progressBar.setVisibility(View.GONE);
                }

            }

        });

        String urlimg = "https://www.weather-maps.example/previsions/cartes-autos/grandes_cartes/previsions_carte_C";
        String urlimg2 = ".png";
        String urlimgrandom = "https://www.weather-maps.example/previsions/cartes-autos/random-grandes-cartes.txt";

        ConnectivityManager connMgr = (ConnectivityManager) activity
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {

            new WebPageLoadTask(webView, this.activity,
                    (ProgressBar) (rootView
                            .findViewById(R.id.progressBar1)),
                    activity.getResources()
                            .getString(R.string.load), "prevcarte" + mapIndex)
                    .execute(new String[]{urlimgrandom, urlimg + mapIndex + "_", urlimg2});
            // Legends are requested only when there is a connection, together with the map.
            new LegendLoader(new TextView[]{rootView.findViewById(R.id.legende1), rootView.findViewById(R.id.legende2),
                    rootView.findViewById(R.id.legende3), rootView.findViewById(R.id.legende4)}).execute();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any page still loading once the fragment is no longer visible.
        webView.stopLoading();
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(Meteo60.getAppContext());
        Log.e("jc onstop", String.valueOf(sharedPref.getInt("jc", 1)));

    }




    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        TextView indicator = (TextView) (rootView.findViewById(R.id.currentnum));

        selectedIndex = progress;

        if (dayIndex == -1) {
            indicator.setText(String.valueOf(progress + 1));
        } else {
            // Each seek step is one half-day after the current one, wrapping after 14. With
            // dayIndex 5 and progress 10, (5 + 10) % 14 = 1, which is the lundibis entry.
            indicator.setText(dayNames.get((dayIndex + progress ) % 14));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        TextView indicator = (TextView) (rootView.findViewById(R.id.currentnum));


        if (dayIndex == -1) {
            // Shows the label for the map already loaded before any progress change arrives.
            // mapIndex - 1 matches the 0-based progress used in onProgressChanged.
            indicator.setText(String.valueOf(mapIndex ));
        } else {
            indicator.setText(dayNames.get((dayIndex + mapIndex - 1) % 14));
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // selectedIndex holds the last progress seen while dragging, so the map loads once when
        // the finger lifts, not at every step.
        mapIndex = selectedIndex+1;
        loadMap(mapIndex);

    }


}
