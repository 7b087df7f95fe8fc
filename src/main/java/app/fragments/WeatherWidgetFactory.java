/*
 * Feeds a stack widget one image per enabled map and refreshes those images by downloading them
 * into the external cache. The constructor reads the widget's mask from shared preferences and
 * derives count and enabledIndices, which map each stack position to a map index. onCreate adds
 * one placeholder per position. onDataSetChanged downloads every map enabled in this widget's mask
 * or the shared prefix_all mask and points matching items at the files. getViewAt shows an item
 * and asks for a new data change once the last sync is more than two hours old.
 */
package app.fragments;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.braleno.meteo60.M60FileProvider;
import com.braleno.meteo60.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * WeatherWidgetFactory supplies the views of the home screen widget's stack and downloads
 * the selected weather maps into the external cache.
 */
public class WeatherWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    public final Context mContext;
    public final int mAppWidgetId;
    /**
     * The initial 19 is always replaced in the constructor by the number of '1' characters in the
     * mask.
     */
    public int count = 19;
    /**
     * One entry per stack position, in the same order as enabledIndices; getViewAt reads each
     * entry's uri.
     */
    public final List<DownloadRequest> items = new ArrayList<>();
    /**
     * String of '0'/'1' flags, one per map index; any character other than '1' disables that
     * index.
     */
    public final String enabledMask;
    /**
     * Map index for each stack position: mask 10100 gives [0, 2] and a count of 2.
     */
    public final ArrayList<Integer> enabledIndices;

    public WeatherWidgetFactory(Context context, Intent intent) {
        mContext = context;
        // With no ID extra this is AppWidgetManager.INVALID_APPWIDGET_ID, which is 0, so the
        // lookup key becomes prefix_0.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
        SharedPreferences prefs = mContext.getSharedPreferences("com.braleno.meteo60.ExampleAppWidgetProvider", Context.MODE_PRIVATE);
        // A missing key falls back to 21 ones, enabling map indices 0 to 20.
        enabledMask = prefs.getString("prefix_"+mAppWidgetId, "111111111111111111111");
        enabledIndices = new ArrayList<>();
        count = 0;
        for(int i = 0; i < enabledMask.length(); i++) {
            if(enabledMask.charAt(i) == '1') {
                count++;
                enabledIndices.add(i);
            }
        }
    }

    /**
     * Downloads a short text and returns its leading decimal digits as the map ID; any exception
     * returns an empty string.
     */
    public String fetchRandomMapId() {

        String mapCode = "";
        InputStream stream = null;

        try {
            URL url = new URL("https://www.weather-site.example/previsions/cartes-autos/random-grandes-cartes.txt");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 );
            conn.setConnectTimeout(15000 );
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            Log.d("yolo", "The response is: " + conn.getResponseCode());
            stream = conn.getInputStream();
            Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
            // A single read of up to 10 chars; slots it does not fill keep the '\0' default, which
            // stops the digit scan.
            char[] buffer = new char[10];
            reader.read(buffer);
            // keep the leading digits, at most nine of them
            int i = 1;
            int curC = buffer[0];
            // Codes 48 to 57 are '0' to '9'. Because i starts at 1, at most nine digits are kept:
            // a body of 4817 followed by a newline gives 4817, and a body starting with a letter
            // gives an empty string.
            while(curC > 47 && curC < 58 && i < 10) {
                int myValue = curC - 48;
                mapCode += myValue;
                curC = buffer[i];
                i++;
            }
        } catch (Exception e) { e.printStackTrace(); return ""; }
        finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mapCode;
    }

    /**
     * Indices 0 to 5 put mapId into a forecast image name, 6 to 15 share one image, 16 to 20 each
     * have a fixed image, and any other index gets the default image. Index 2 with mapId 4817 ends
     * in _C3_4817.png, and an empty mapId gives _C3_.png.
     */
    public String buildMapUrl(int mapIndex, String mapId) {
        switch(mapIndex) {
            case 0:
                return "https://www.weather-site.example/previsions/cartes-autos/grandes_cartes/previsions_carte_C1_"+mapId+".png";
            case 1:
                return "https://www.weather-site.example/previsions/cartes-autos/grandes_cartes/previsions_carte_C2_"+mapId+".png";
            case 2:
                return "https://www.weather-site.example/previsions/cartes-autos/grandes_cartes/previsions_carte_C3_"+mapId+".png";
            case 3:
                return "https://www.weather-site.example/previsions/cartes-autos/grandes_cartes/previsions_carte_C4_"+mapId+".png";
            case 4:
                return "https://www.weather-site.example/previsions/cartes-autos/grandes_cartes/previsions_carte_C5_"+mapId+".png";
            case 5:
                return "https://www.weather-site.example/previsions/cartes-autos/grandes_cartes/previsions_carte_C6_"+mapId+".png";
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                return "https://www.weather-site.example/radars/derniere-image-simple.png";
            case 16:
            	return "https://www.meteociel.fr/cartes_obs/temp.png";
            case 17:
            	return "https://www.meteociel.fr/cartes_obs/vent.png";
            case 18:
            	return "https://www.weather-site.example/satellites/satellite-visible-derniere.png";
            case 19:
            	return "https://www.weather-site.example/satellites/satellite-ir-derniere.gif";
            case 20:
            	return "https://www.weather-site.example/foudre/carte_foudre_blitzortung_france.png";
                default:
                return "https://www.weather-site.example/radars/derniere-image.png";
        }

    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        final RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                R.layout.widget_item);
        Bundle options =
                AppWidgetManager.getInstance(mContext).getAppWidgetOptions(mAppWidgetId);

        int category = options != null
                ? options.getInt(AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY)
                : AppWidgetProviderInfo.WIDGET_CATEGORY_HOME_SCREEN;

        // Setting Uri.EMPTY first makes the next call a change of URI even when the item keeps the
        // same file URI between refreshes.
        rv.setImageViewUri(R.id.widget_item, Uri.EMPTY);
        // position must be below items.size(), which onCreate makes equal to count.
        rv.setImageViewUri(R.id.widget_item, items.get(position).uri);
        // Set the fill-in intent telling which map was clicked.
        final Bundle extras = new Bundle();
        // The extra carries the map index, not the stack position: with mask 10100, position 1
        // sends 2.
        extras.putInt("com.lagagnes.meteo60.EXTRA_ITEM", enabledIndices.get(position));
        final Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        fillInIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        rv.setOnClickFillInIntent(R.id.widget_item, fillInIntent);
        SharedPreferences prefs = mContext.getSharedPreferences("com.braleno.meteo60.ExampleAppWidgetProvider", Context.MODE_PRIVATE);
        // A missing stamp reads as 0, so the first view ever requested asks for a refresh.
        long time = prefs.getLong("widgetSynchro", 0);
        long now = System.currentTimeMillis();
        // Two hours in milliseconds: 2 × 3600 × 1000 = 7,200,000.
        long widgetRefreshTime = 2 * 3600 * 1000;
        if(now - time > widgetRefreshTime) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(mContext);
            // Notifying the data change makes the host call onDataSetChanged, which downloads the
            // maps and writes a new stamp.
            mgr.notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.stack_view);
        }
        return rv;
    }

    @Override
    public void onCreate() {
        // Builds exactly count items, so item positions line up with enabledIndices.
        for(int i = 0; i < count; i++) {
            // Placeholders, one per enabled map, until onDataSetChanged sets each uri to its file.
            items.add(new DownloadRequest(i+"!"));
        }
    }

    @Override
    public void onDataSetChanged() {
        SharedPreferences prefs = mContext.getSharedPreferences("com.braleno.meteo60.ExampleAppWidgetProvider", Context.MODE_PRIVATE);
        // Without a shared prefix_all value, the widget's own mask serves for both tests below.
        String currentMask = prefs.getString("prefix_all", enabledMask);
        // Fetched once per refresh, so every forecast map in this pass uses the same ID.
        String currentMapId = fetchRandomMapId();
        int mapIndex = 0;
        while(mapIndex < Math.max(currentMask.length(), enabledMask.length())) {
            // Each mask counts up to its own length, so masks of different lengths both apply.
            if((mapIndex < currentMask.length() && currentMask.charAt(mapIndex) == '1') || (mapIndex < enabledMask.length() && enabledMask.charAt(mapIndex) == '1')) {
                Log.e("all update", String.valueOf(mapIndex));

                URL url = null;

                InputStream stream = null;
                OutputStream output = null;
                try {
                    // Any IOException from here through the copy skips only this map; later
                    // indices still download.
                    url = new URL(buildMapUrl(mapIndex, currentMapId));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setReadTimeout(10000 );
                    conn.setConnectTimeout(15000 );
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.connect();
                    stream = conn.getInputStream();
                    // Each map index has its own widget<index>.png, overwritten by each download.
                    File cacheDir = new File(mContext.getExternalCacheDir(), ".");
                    File outFile = new File(cacheDir, "widget" + mapIndex + ".png");
                    // Only indices enabled in this widget's mask have an item; indices enabled
                    // only by prefix_all are downloaded but not shown here. The uri is set before
                    // the copy, so it names the file even if the copy then fails.
                    if(enabledIndices.contains(mapIndex)) {
                        items.get(enabledIndices.indexOf(mapIndex)).uri = M60FileProvider.getUriForFile(mContext, "com.braleno.meteo60.m60fileprovider", outFile);
                    }
                    output = new BufferedOutputStream(new FileOutputStream(outFile));
                    //Use a buffer
                    byte buffer[] = new byte[4096];
                    int len = 0;
                    //Download file
                    while ((len = stream.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                    }
                    //Close writing stream
                    output.close();
                } catch (IOException e) {
                    // skip this map
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            mapIndex++;
        }

        // The stamp is written even when some or all downloads failed; commit writes it
        // synchronously before returning.
        SharedPreferences.Editor ed = prefs.edit();
        ed.putLong("widgetSynchro", System.currentTimeMillis());
        ed.commit();


    }

    @Override
    public void onDestroy() {
        // After this, items is empty, so getViewAt has no entry to read.
        items.clear();
    }

    @Override
    public int getViewTypeCount() {
        return 1; // a single item layout is used
    }

    @Override
    public long getItemId(int position) {
        // The ID is the position, which maps to a fixed map index for this factory's lifetime.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null lets the host use its default loading view.
        return null;
    }
}
