/*
 * Shows radar precipitation images as a ground overlay on a Google map for four types: types 0 and
 * 1 loop 13 timed frames, and types 2 and 3 are browsed with a seek bar. onMapReady runs initMap,
 * which restores the camera and the user's position, then either fetches frame timestamps
 * (animated types) or downloads frame 0. FrameDownloader saves each frame to the app's private
 * cache under a type prefix and passes its index to displayFrame. For animated types displayFrame
 * queues the next download until the last frame, then hands over to the loop that startAnimation
 * drives on the static mainHandler. One activity seek bar works as either opacity control
 * (seekBarMode 0) or frame navigator (1), LegendDownloader keeps legend images in the external
 * cache, and camera, opacity and prompt choices persist in the default shared preferences.
 */
package app.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.braleno.meteo60.Meteo60;
import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import androidx.core.content.ContextCompat;

public class RadarFragment extends SupportMapFragment implements OnMapReadyCallback {

    /**
     * Every radar overlay is stretched over these corners through getMapBounds, so each downloaded
     * image, once scaled to 1024 by 1024, covers exactly this rectangle whatever its source size.
     */
    public static final LatLngBounds radarBounds = new LatLngBounds(new LatLng(40.98, -7.86), new LatLng(52.18, 10.44));
    /**
     * The type travels in the arguments bundle so that onCreate can read it back when the system
     * recreates the fragment; onCreate falls back to type 0 when no bundle is present.
     */
    public static RadarFragment newInstance(int needed_precipitationType) {

        Bundle args = new Bundle();
        args.putInt("precipitation_type", needed_precipitationType);
        RadarFragment fragment = new RadarFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Static, so all RadarFragment instances share one queue, and removeCallbacksAndMessages(null)
     * anywhere cancels every pending animation tick and loop restart; onStop, onPause,
     * displayFrame and the type switch stop playback this way. The no-argument constructor binds
     * it to the looper of the thread that first loads this class.
     */
    public static final Handler mainHandler = new Handler();

    /**
     * Set to true just before a load begins; startAnimation, displayFrame for a non-animated frame
     * and setPrecipitationType reset it to false.
     */
    public boolean loadingStarted;

    /**
     * Runs from onMapReady, and so again on every resume, and needs mainActivity, map and seekBar
     * already set.
     */
    public final void initMap() {
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setZoomGesturesEnabled(true);

        locationProvider = mainActivity.getNetworkHelper();

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext());

        //center map and move o last position stored.
        double longitude = Double.longBitsToDouble(sp.getLong("precipitation_target_long",0));
        // onPause stores coordinates as raw double bits. The default long 0 decodes to 0.0, so
        // both values being 0.0 is treated below as nothing saved.
        double latitude = Double.longBitsToDouble(sp.getLong("precipitation_target_lat",0));

        targetPosition = new LatLng(latitude , longitude);

        // Unknown location: default zoom 5 and a fixed fallback centre. With coarse permission and
        // the network provider on, a fresh fix is requested. With permission but no provider, a
        // snackbar offers the location settings. Without permission, the activity's permission
        // check runs.
        if (locationProvider.isLocationUnknown()) {
            zoomLevel = sp.getFloat("radar_zoomLevel",5);
            if (longitude == 0.0 && latitude == 0.0)
                targetPosition = new LatLng(46.556738842755216, 2.057);
            if (ContextCompat.checkSelfPermission(mainActivity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager locManager = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);
                if (locManager != null && locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationProvider.requestLocation();
                }
                else {
                    // "ask_loc" is true by default and turns false only when the user swipes the
                    // snackbar away, so a swipe silences this prompt on later loads while a
                    // timeout or the OK action keeps it.
                    if (sp.getBoolean("ask_loc", true)) {
                        try {
                            Snackbar snack = Snackbar.make(mainActivity.findViewById(R.id.coordinatorLayout), R.string.activate_localisation_message, Snackbar.LENGTH_LONG)
                                    .setAction("OK", new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            // The fragment resumes when the settings screen is
                                            // closed, and onResume reruns initMap through
                                            // getMapAsync, so the new provider state is picked up
                                            // then.
                                            startActivityForResult(settingsIntent, 0);
                                        }
                                    })
                                    .addCallback(new Snackbar.Callback() {
                                        @Override
                                        public void onDismissed(Snackbar snack, int event) {
                                            super.onDismissed(snack, event);
                                            if(event == Snackbar.Callback.DISMISS_EVENT_SWIPE) {
                                                SharedPreferences.Editor edit = sp.edit();
                                                edit.putBoolean("ask_loc",false);
                                                edit.commit();
                                            }
                                        }
                                    });
                            snack.show();
                        } catch (InflateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                mainActivity.checkPermissionsOnUiThread();
            }
        } else {
            // Known location: default zoom 6, the user's position as fallback centre, and a marker
            // at that position replacing any earlier one. The my-location layer is enabled only
            // with coarse permission, which setMyLocationEnabled requires.
            zoomLevel = sp.getFloat("radar_zoomLevel",6);

            if (longitude == 0.0 && latitude == 0.0)
                targetPosition = new LatLng(locationProvider.getLatitude(), locationProvider.getLongitude());

            LatLng userPosition = new LatLng(locationProvider.getLatitude(), locationProvider.getLongitude());
            positionMarkerOptions = new MarkerOptions()
                    .position(userPosition)
                    .icon(BitmapDescriptorFactory.defaultMarker(210.0f));
            if (positionMarker != null)
                positionMarker.remove();
            positionMarker = map.addMarker(positionMarkerOptions);
            if (ContextCompat.checkSelfPermission(mainActivity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
            }
        }


        // moveCamera jumps without animation, so the restored view appears at once.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(targetPosition).zoom(zoomLevel).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Fires each time a pan or zoom settles, so zoomLevel and targetPosition always describe
        // the view last at rest.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // These values are what onPause saves.
                zoomLevel = map.getCameraPosition().zoom;
                targetPosition = map.getCameraPosition().target;
            }
        });

        // The move-started reason is passed on; onCameraMoveStarted acts only on a gesture while in
        // opacity mode.
        map.setOnCameraMoveStartedListener(reason -> onCameraMoveStarted(reason));

        // updateLocationMarker returns true, which consumes the click, so the map's own recentring
        // is replaced by a marker refresh and a move at the current zoom.
        map.setOnMyLocationButtonClickListener(() -> updateLocationMarker());

        // Starts in navigation mode (1): the seek bar is hidden for animated types and shows frame
        // positions for types 2 and 3.
        setSeekBarMode(false);
        setPlayingState(false);
        loadingStarted = true;
        // Animated types first need the frame timestamps, and their callback chooses between
        // cached playback and a download chain from frame 1; the other types load frame 0
        // directly.
        if (isAnimatedType())
            fetchTimestamps();
        else {
            currentTask = new FrameDownloader(0, getBaseUrl());
            currentTask.execute(new Void[0]);
        }
        // Legends are fetched again when the last batch finished more than 48 hours ago (48 × 3600
        // × 1000 = 172,800,000 ms), or when the general legend or the first cumul cartouche is
        // missing from the external cache; otherwise the stored image is shown.
        if (sp.getLong("legende_radar", 0L) + 48 * 3600 * 1000 < new Date().getTime() ||
                !new File(mainActivity.getExternalCacheDir(), "legende-radars-maps.png").exists() ||
                !new File(mainActivity.getExternalCacheDir(), "cumuls-cartouche-0.png").exists()) {

            new LegendDownloader().execute(new Void[0]);
        } else
            updateLegendImage();

    }
    /**
     * Downloads one frame image into the private cache, then onPostExecute passes its index to
     * displayFrame. Each frame gets a new instance, and currentTask holds the latest so that
     * reload and onPause can cancel it.
     */
    public class FrameDownloader extends TimedAsyncTask {



        public int frameIndex;
        public String baseUrl;
        public FrameDownloader(int frameIndex, String baseUrl) {
            this.frameIndex = frameIndex;
            this.baseUrl= baseUrl;
        }

        public Void downloadFrame(Void... voids) {
            InputStream is = null;
            final String connectUrl;
            FileOutputStream imgOut = null;
            File mypath = null;

            try {

                // For cumul type 3 the seek index is translated through frameOrder into the
                // server's file number; index 8 becomes file 5. The cache file still uses the seek
                // index, so readers never need the table.
                int actualFrame = frameIndex;
                if (getPrecipitationType(RadarFragment.this) == 3 && frameIndex < getFrameOrder().length)
                    actualFrame = getFrameOrder()[frameIndex];
                // Animated types pad single digits, so type 0 index 3 requests base URL + "03.png"
                // and index 12 requests "12.png". Other types use the bare number, so type 2 index
                // 1 requests base URL + "1.png".
                connectUrl = baseUrl + ((frameIndex < 10 && isAnimatedType()) ? "0" : "") + actualFrame + ".png";
                URL url = new URL(connectUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // Read timeout 10 s, connect timeout 15 s. A timeout throws and is handled like
                // any failed download.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);

                conn.connect();

                // The status is fetched, but success is decided by getInputStream, which throws
                // for an error status (400 and above) and so leads to the catch below.
                conn.getResponseCode();
                is = conn.getInputStream();

                Context c = mainActivity.getApplicationContext();
                ContextWrapper cw = new ContextWrapper(c);
                final File cacheDir = cw.getDir("cache", Context.MODE_PRIVATE);
                // The cache file is opened before decoding; a failed download deletes it below, so
                // hasCachedFile does not report it as present.
                mypath=new File(cacheDir,getCachePrefix() + frameIndex + ".png");
                imgOut = new FileOutputStream(mypath);
                if (is != null) {
                    // Each frame is scaled to 1024 × 1024 without filtering and re-encoded as PNG;
                    // PNG is lossless, so the quality value 100 has no effect. A stream that
                    // decodes to no bitmap makes createScaledBitmap throw, which is handled as a
                    // failed download.
                    final Bitmap imgSrc = BitmapFactory.decodeStream(is);
                    Bitmap imgRes = Bitmap.createScaledBitmap( imgSrc, 1024, 1024, false );
                    imgRes.compress(Bitmap.CompressFormat.PNG, 100, imgOut);
                }
                imgOut.close();

            } catch (Exception e) {
                // The method still returns normally, so onPostExecute runs anyway. displayFrame
                // then fails to read the missing file, and its clearOverlay call ends any download
                // chain at this frame.
                e.printStackTrace();
                if (mypath != null)
                    mypath.delete();
            } finally {
                // On success imgOut was already closed above; closing a FileOutputStream a second
                // time does nothing.
                if (is != null)
                    try {
                        is.close();
                    } catch (IOException ignored) { }
                if (imgOut != null)
                    try {
                        imgOut.close();
                    } catch (IOException ignored) { }
            }
            return null;
        }

        public void onFrameDownloaded(Void param) {
            displayFrame(frameIndex);

        }

        /**
         * Both overrides only forward. The Void[] cast matches every execute call in this class,
         * each of which passes new Void[0].
         */
        @Override
        public Object doInBackground(Object[] params) {
            return downloadFrame((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onFrameDownloaded((Void) result);
        }

    }


    public UltraMainActivity mainActivity;
    public Boolean isPlaying = false;
    /**
     * Labels for the three echo frames, picked in showFrameLabel by frameIndex % 3.
     */
    public static final String[] cumulLabels = new String[]{"3h","6h","24h"};
    /**
     * Maps each cumul seek position 0..9 to the number in the server file name, for both frames
     * and legend cartouches; position 8 maps to 5 and position 9 to 10.
     */
    public static final int[] frameOrder = new int[]{0,1,2,3,4,7,8,9,5,10};

    public static int[] getFrameOrder() {
        return frameOrder;
    }

    /**
     * Types 0 and 1 are animated with 13 timed frames. Type 2 has 3 frames and type 3 has 10,
     * stepped with the seek bar.
     */
    public int precipitationType = 0;

    /**
     * Set when playback is stopped from the play button. The animation runnable advances
     * frameIndex right after showing a frame, so stepFrame first subtracts one to step from the
     * frame actually on screen.
     */
    public boolean pendingVolumeStep = false; //si un appui volume a été fait, on rogne sur la frame en cours.
    /**
     * The same cursor is read and written by the animation runnable, stepFrame, displayFrame and
     * the timestamp callback. Animated types use 1..13 and the others 0..count−1.
     */
    public int frameIndex = 0; //l'index est sur le nombre de frames. la première frame est à 1. si la frame est animée, la première est bidon = "fausse frame".
    /**
     * The animation waits 400 ms between frames and 2000 ms after wrapping back to the first
     * frame, so each loop ends with a visible pause.
     */
    public final int frameDelayMs = 400;
    public final int loopDelayMs = 2000;
    public Boolean cumulInfoShown = false;



    /**
     * Heap limit in kilobytes and one eighth of it; a 256 MB limit gives 262,144 KB and 32,768 KB.
     */
    public final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);
    public final int cacheSize = maxMemoryKb / 8;


    public Boolean pendingReload = false;
    /**
     * Epoch seconds of the first and last animated frames and the step in minutes, all read from
     * the timestamp file. A value of 0 means unknown, and showFrameLabel then shows no time.
     */
    public long firstFrameTime = 0;
    public long lastFrameTime = 0;
    public long frameIntervalMinutes = 0;

    public GoogleMap map;
    public SeekBar seekBar;
    /**
     * One overlay is reused for every frame. Null means none is on the map, and each display path
     * creates it on demand.
     */
    public GroundOverlay radarOverlay;
    public float zoomLevel;

    public LatLng targetPosition ;
    public MarkerOptions positionMarkerOptions;

    public Marker positionMarker;
    /**
     * Opacity from 0.1 to 1.0 in tenths, persisted as "radar_opacity". Each place that creates or
     * updates the overlay sets its transparency to 1 minus this value.
     */
    public float overlayOpacity;

    public DataLoader locationProvider;
    /**
     * True while an animated type's download chain runs. It keeps onTimestampsLoaded from starting
     * a second chain, makes the play button show a loading toast, and blocks stepFrame.
     */
    public Boolean isDownloading = false;
    /**
     * Navigation position saved when switching to opacity mode and restored when switching back.
     */
    public int savedProgress = 0;
    public int seekBarMode = 0; // 0 opacity,  1 navigation
    /**
     * Default-locale formats for the date and time labels of animated frames.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy");
    public SimpleDateFormat timeFormat = new SimpleDateFormat("HH'h'mm");
    public FrameDownloader currentTask;

    /**
     * The static forwarders below let the animation runnable and the listeners read instance
     * members through an explicit RadarFragment.
     */
    public static Bitmap readCachedBitmapOf(RadarFragment radarFragment, final String name) throws FileNotFoundException {
        return radarFragment.readCachedBitmap(name);
    }

    /**
     * Reads a frame from the private "cache" directory, which getDir creates when absent. A
     * missing file throws FileNotFoundException, which the callers' catch blocks turn into a
     * cleared overlay; a file that cannot be decoded returns null.
     */
    public final Bitmap readCachedBitmap(final String name) throws FileNotFoundException {
        Context c = mainActivity.getApplicationContext();
        ContextWrapper cw = new ContextWrapper(c);
        final File cacheDir = cw.getDir("cache", Context.MODE_PRIVATE);
        final File mypath=new File(cacheDir,name);
        final FileInputStream fis = new FileInputStream(mypath);
        try {
            return BitmapFactory.decodeStream(fis);
        } finally {
            try {
                fis.close();
            } catch (IOException ignored) { }
        }
    }

    /**
     * Tests existence only, with no check of the content.
     */
    public final Boolean hasCachedFile(String filename) {
        Context c = mainActivity.getApplicationContext();
        ContextWrapper cw = new ContextWrapper(c);
        final File cacheDir = cw.getDir("cache", Context.MODE_PRIVATE);
        final File mypath=new File(cacheDir, filename);
        return mypath.exists();
    }

    /**
     * Every later method reaches views and services through mainActivity, so the host must be an
     * UltraMainActivity; any other host fails this cast.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mainActivity = (UltraMainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null)
            this.precipitationType = args.getInt("precipitation_type",0);
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Clears the shared handler so that no frame is drawn while the fragment is off screen.
     */
    @Override
    public void onStop() {
        if(mainHandler !=null) mainHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    /**
     * Reached through getMapAsync from onResume. A style failure is only logged, and initMap still
     * sets up the map.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        try {
            // Set the mapStyle of the GoogleMap using a resource JSON file from raw.
            boolean success = map.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(Meteo60.getAppContext(),
                            R.raw.map_style));
            if (!success) {
                Log.e("onMapReady", "Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            Log.e("onMapReady", "Can't find style. Error: ", e);
        }
        initMap();
    }

    public static float getOpacity(RadarFragment radarFragment) {
        return radarFragment.overlayOpacity;
    }

    public static int getPrecipitationType(RadarFragment radarFragment) {
        return radarFragment.precipitationType;
    }

    public static LatLngBounds getBounds(RadarFragment radarFragment) {
        return radarFragment.getMapBounds();
    }

    public static String cachePrefixOf(RadarFragment radarFragment) {
        return radarFragment.getCachePrefix();
    }

    public static int frameCountOf(RadarFragment radarFragment) {
        return radarFragment.getFrameCount();
    }

    public static boolean isAnimatedTypeOf(RadarFragment radarFragment) {
        return radarFragment.isAnimatedType();
    }

    public static void showFrameLabelFor(RadarFragment radarFragment, int frameIndex, boolean b) {
        radarFragment.showFrameLabel(frameIndex, b);
    }

    /**
     * Fetches the general legend and the ten cumul cartouches into the external cache, then
     * records the time and refreshes the displayed legend.
     */
    public class LegendDownloader extends TimedAsyncTask {

        public Void downloadLegends(Void... voids) {

            String[] urls = new String[12];
            urls[0] = "https://www.radar-maps.example/assets/img/legende-radars-maps.png";
            // Position i of frameOrder fills entry i+1, so entry 9 asks for cartouche 5
            // (frameOrder[8]) and is saved below as cumuls-cartouche-8.png, matching seek position
            // 8 in updateLegendImage.
            for (int i = 0; i < 10; i++)
                urls[i+1] = "https://www.radar-maps.example/radars/cumuls-cartouche-" + getFrameOrder()[i] + ".png";
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            // la légende puis les 10 cartouches de cumuls
            for (int i = 0; i < 11; i++) {
                File mypath = null;
                try {
                    URL url = new URL(urls[i]);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setReadTimeout(10000);
                    connection.setConnectTimeout(15000);
                    connection.setRequestMethod("GET");
                    connection.setDoInput(true);

                    // download the file
                    connection.connect();

                    connection.getResponseCode();
                    input = connection.getInputStream();

                    // Files are named by seek position, not by server number, so updateLegendImage
                    // can take the name straight from seekBar.getProgress().
                    mypath=new File(mainActivity.getExternalCacheDir(), (i == 0) ? "legende-radars-maps.png" : "cumuls-cartouche-" + (i -1 ) + ".png");
                    output =  new BufferedOutputStream(new FileOutputStream(mypath));

                    byte data[] = new byte[4096];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                } catch (IOException e) {
                    // on passe au fichier suivant
                    if (mypath != null)
                        mypath.delete();
                } finally {
                    // Streams are closed at the end of every iteration, so each file is written
                    // through its own pair even though the variables are reused.
                    try {
                        if (input != null) input.close();
                    } catch (IOException ignored) {
                    }

                    try {
                        if (output != null) output.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return null;
        }

        /**
         * The time is recorded even when some files failed. initMap also checks that both key
         * files exist, so a missing one triggers a new download on the next load, and
         * updateLegendImage falls back to the bundled drawable meanwhile.
         */
        public void onLegendsDownloaded(Void param) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext());

            SharedPreferences.Editor edit = sp.edit();
            edit.putLong("legende_radar", new Date().getTime());
            edit.commit();
            updateLegendImage();
        }

        @Override
        public Object doInBackground(Object[] params) {
            return downloadLegends((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onLegendsDownloaded((Void) result);
        }

    }

    /**
     * Picks the legend for the current type: a bundled drawable for type 1, the cartouche for the
     * seek position for type 3 (position 4 reads cumuls-cartouche-4.png), and the downloaded
     * general legend otherwise, with a bundled fallback when the file is absent. Exceptions, such
     * as getActivity() returning null while detached, are logged and leave the image unchanged.
     */
    public void updateLegendImage() {

        try {
            final String legendUrl;
            switch (precipitationType) {
                case 1:
                    ((ImageView) getActivity().findViewById(R.id.legende_radar)).setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.legende_radars_neige));
                    return;
                case 3:
                    legendUrl = new File(mainActivity.getExternalCacheDir(), "cumuls-cartouche-" + seekBar.getProgress() + ".png").getPath();
                    break;
                default:
                    legendUrl = new File(mainActivity.getExternalCacheDir(), "legende-radars-maps.png").getPath();
            }
            if (!new File(legendUrl).exists())
                ((ImageView) getActivity().findViewById(R.id.legende_radar)).setImageDrawable(ContextCompat.getDrawable(mainActivity, R.drawable.legende_radars_maps));
            else {
                Bitmap myBitmap = BitmapFactory.decodeFile(legendUrl);
                ((ImageView) getActivity().findViewById(R.id.legende_radar)).setImageBitmap(myBitmap);
            }
        } catch (Exception e) {
            Log.e("legendeRadar", e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Acts only for animated types and only when no download chain runs. It toggles between
     * stopping the loop and starting it.
     */
    public final void onPlayButtonClick(View v) {

        if (isDownloading)
            Toast.makeText(mainActivity, "Chargement en cours", Toast.LENGTH_LONG).show();
        else if (isAnimatedType()) {
            if (mainHandler != null) {
                // hasMessages(0) also matches runnables queued with postDelayed, whose message
                // code is 0, so a pending loop restart counts as playing. Stopping clears the
                // queue and sets pendingVolumeStep.
                if (mainHandler.hasMessages(0) || isPlaying) {
                    mainHandler.removeCallbacksAndMessages(null);
                    isPlaying = false;
                    pendingVolumeStep = true;
                    setPlayingState(false);

                    Toast.makeText(mainActivity, "Utiliser les boutons de volume pour faire défiler", Toast.LENGTH_LONG).show();
                } else {
                    startAnimation();
                }
            }
        }
    }

    /**
     * Only a user gesture in opacity mode (0) switches to navigation, which hides the opacity
     * controls. Programmatic moves, and gestures in navigation mode, change nothing.
     */
    public final void onCameraMoveStarted(int reason) {
        // 1 : déplacement de la caméra par un geste
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE && seekBarMode == 0)
            setSeekBarMode(false);
    }

    /**
     * Puts a fresh marker at the provider's current coordinates, removing the old one so only one
     * shows, and recentres at zoomLevel so the user's zoom is kept.
     */
    public final boolean updateLocationMarker() {
        LatLng userPosition = new LatLng(locationProvider.getLatitude(), locationProvider.getLongitude());
        MarkerOptions markerOptions = new MarkerOptions()
                .position(userPosition)
                .icon(BitmapDescriptorFactory.defaultMarker(210.0f));
        if ((positionMarker != null)) {
            positionMarker.remove();
        }
        positionMarker = map.addMarker(markerOptions);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(userPosition).zoom(zoomLevel).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        return true;
    }

    /**
     * Types 0 and 1 play as a timed loop over frames 1..13; types 2 and 3 are stepped with the
     * seek bar from 0.
     */
    public final boolean isAnimatedType() {
        return (precipitationType == 0 || 1 == precipitationType);
    }

    public static int getControlMode(RadarFragment radarFragment) {
        return radarFragment.seekBarMode;
    }

    public final LatLngBounds getMapBounds() { return radarBounds; }

    /**
     * Every prefix begins with "radar_carte_", the pattern deleteOldRadarCache matches, so a
     * reload clears the cached frames of all four types.
     */
    public final String getCachePrefix() {
        switch (precipitationType){
            case 1 : //neige
                return "radar_carte_neige_";
            case 2 :
                return "radar_carte_echo_";
            case 3 :
                return "radar_carte_cumul_";
            default:
                return "radar_carte_";
        }
    }

    public final String getBaseUrl() {
        switch (precipitationType){
            case 1 : //neige
                return "https://www.radar-maps.example/radars/neige-";
            case 2: //echos
                return "https://www.radar-maps.example/radars/echos-max-";
            case 3: //cumuls
                return "https://www.radar-maps.example/radars/cumuls-";
            default:
                return "https://www.radar-maps.example/radars/carte-";
        }
    }

    /**
     * Last valid index: 13 for animated types, whose frames run 1..13, and count minus one for the
     * others, which is 2 for type 2 and 9 for type 3.
     */
    public final int getLastFrameIndex() {
        return getFrameCount() - (!isAnimatedType() ? 1 : 0);
    }

    public final int getFrameCount() {
        switch (precipitationType){
            case 2: //echos
                return 3;
            case 3: //cumuls
                return 10;
            default:
                return 13;
        }
    }

    /**
     * Starts over from the network. Clearing the map removes the overlay and the position marker,
     * all cached frames are deleted, the legends are fetched again, and loading then follows the
     * same path as initMap.
     */
    public void reload() {
        // destruction des fichiers radars locaux
        clearOverlay();
        deleteOldRadarCache();
        setPlayingState(false);
        new LegendDownloader().execute(new Void[0]);
        // A download still running is stopped, so the load below starts again from the first frame.
        if (currentTask != null)
            currentTask.cancel(true);
        loadingStarted = true;
        if (isAnimatedType())
            fetchTimestamps();
        else {
            savedProgress = 0;
            setSeekBarMode(false);
            currentTask = new FrameDownloader(0, getBaseUrl());
            currentTask.execute(new Void[0]);
        }
        setSeekBarMode(false);
    }

    public void fetchTimestamps() {
        new TimestampFetcher().execute(new Void[0]);
    }

    /**
     * Reads the frame timing file and passes its values to onTimestampsLoaded. The fields start at
     * 0 in each new task, so any value that could not be read arrives as 0.
     */
    public class TimestampFetcher extends TimedAsyncTask {

        public long firstFrame ;
        public long lastFrame;
        public long frameInterval;

        public Void fetchTimestampValues(Void... voids) {

            InputStream input = null;
            BufferedReader reader = null;
            try {
                URL url = new URL("https://www.radar-maps.example/radars/timestamp.txt");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);

                // On lance la connexion
                connection.connect();


                connection.getResponseCode();
                input = connection.getInputStream();

                reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));

                String line;
                // The lines hold first frame, last frame and interval, in that order. An empty or
                // missing line leaves its field at 0; a line that fails to parse throws and skips
                // the lines after it, keeping the values already read.
                if((line = reader.readLine()) != null && !line.isEmpty()) {
                    firstFrame = Long.parseLong(line);
                }
                if((line = reader.readLine()) != null && !line.isEmpty()) {
                    lastFrame = Long.parseLong(line);
                }
                if((line = reader.readLine()) != null && !line.isEmpty()) {
                    frameInterval = Long.parseLong(line);
                }

            }catch(Exception e){
                // valeurs laissées telles quelles
            }finally {
                try {
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }

                try {
                    if (reader != null) reader.close();
                } catch (IOException ignored) {
                }
            }



            return null;
        }

        /**
         * Also runs after a network failure, when all three values are 0.
         */
        public void onTimestampsFetched(Void param) {
            onTimestampsLoaded(firstFrame, lastFrame, frameInterval);
        }

        @Override
        public Object doInBackground(Object[] params) {
            return fetchTimestampValues((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onTimestampsFetched((Void) result);
        }

    }


    /**
     * Stores the timing used by showFrameLabel, then chooses between replaying the cache and
     * downloading.
     */
    public void onTimestampsLoaded(long firstFrame,long lastFrame,long frameInterval) {
        this.firstFrameTime = firstFrame;
        this.lastFrameTime = lastFrame;
        this.frameIntervalMinutes = frameInterval;
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext());

        // A first_frame value equal to the stored one, with the last frame cached, means the
        // cached animated frames are current, so playback starts without downloading; otherwise
        // frames are fetched from index 1.
        if (firstFrame == sp.getLong("first_frame", 0L) && hasCachedFile(getCachePrefix() + getLastFrameIndex() + ".png"))
            {
                // A failed fetch gives firstFrame 0, which matches only when no first_frame was
                // ever stored, so after a failure the download branch is normally taken.
                frameIndex = isAnimatedType() ? 1 : 0;
                startAnimation();
            } else
            if (!isDownloading) {
                isDownloading = true;
                currentTask = new FrameDownloader(1, getBaseUrl());
                currentTask.execute(new Void[0]);
            }
    }

    /**
     * Deletes each private cache file whose name starts with "radar_carte_". This covers the
     * frames of all types but not the legends, which live in the external cache.
     */
    public final void deleteOldRadarCache() {
        Context c = mainActivity.getApplicationContext();
        ContextWrapper cw = new ContextWrapper(c);
        final File cacheDir = cw.getDir("cache", Context.MODE_PRIVATE);
        String[] cachedFiles = cacheDir.list(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if(name.startsWith("radar_carte_"))
                    return true;
                return false;
            }
        });

        for (String f: cachedFiles) {
            try {
                File mypath=new File(cacheDir, f);

                if (mypath.exists())
                    mypath.delete();
            }catch(Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Shows one cached frame and decides what follows: the next download, the start of the loop,
     * or nothing.
     */
    public synchronized void displayFrame(int frameIndex) {
        // Queued animation ticks are cleared first, so a stale tick cannot replace this frame
        // straight away.
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);

        try {

            if (radarOverlay == null) {
                GroundOverlayOptions radarOverlayOptions = new GroundOverlayOptions()
                        .image(BitmapDescriptorFactory.fromBitmap(readCachedBitmap(getCachePrefix() + frameIndex + ".png")))

                        .positionFromBounds(getMapBounds())
                        .transparency(1.0f - overlayOpacity);

                // With opacity 0.7 the overlay is added with transparency 0.3.
                radarOverlay = map.addGroundOverlay(radarOverlayOptions);
            } else {
                radarOverlay.setImage(BitmapDescriptorFactory.fromBitmap(readCachedBitmap(getCachePrefix() + frameIndex + ".png")));
            }
        } catch (Exception e){
            // A missing or unreadable frame clears the overlay, and clearOverlay also resets
            // isDownloading, so the chaining branch below is skipped and the download sequence
            // stops at this frame.
            clearOverlay();
        }
        showFrameLabel(frameIndex, false);

        // End of an animated chain: downloading is over, a nonzero first frame time is stored so
        // onTimestampsLoaded can reuse the cache next time, the cursor rewinds to 1, and play
        // starts after the 2 s loop delay. Type 0 downloads frames 1 to 13 and starts looping once
        // frame 13 arrives.
        if (frameIndex >= getLastFrameIndex() && isAnimatedType()) {
            isDownloading = false;
            if (firstFrameTime != 0) {
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext());
                SharedPreferences.Editor edit = sp.edit();
                edit.putLong("first_frame", firstFrameTime);
                edit.commit();
            }
            this.frameIndex = isAnimatedType()?1:0;

            mainHandler.postDelayed( this::startAnimation, loopDelayMs);
        } else if (isAnimatedType() && isDownloading){
            // Each frame shown queues the download of the next, so an animated type's frames
            // arrive one after another.
            currentTask = new FrameDownloader(frameIndex+1, getBaseUrl());
            currentTask.execute(new Void[0]);
        }
        else {
            // Reached by every non-animated frame and by an animated chain that stopped early. For
            // cumuls the information dialog appears at most once per instance, and only while
            // "show_cumul_info" is still true.
            if (!isAnimatedType())
                loadingStarted = false;
            if (!cumulInfoShown && precipitationType == 3) {
                cumulInfoShown = true;

                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext());
                if (sp.getBoolean("show_cumul_info",true)) {
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putBoolean("show_cumul_info", false);
                    edit.commit();
                    mainActivity.showMessageDialog(getString(R.string.info_cumul_title),
                            getString(R.string.info_cumul_message),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }

            }

        }

    }

    /**
     * Sends the progress percentage and label texts to the activity for the given frame.
     */
    public final void showFrameLabel(int frameIndex, boolean volume) {

        if (isAnimatedType()) { //seconde frame = première vraie frame, qui est à l'index 0 dans le tableau.
            if (firstFrameTime <= 0 || lastFrameTime <= 0) {
                mainActivity.updateProgress(0, "", "", true);
            } else {
                // Frame times are epoch seconds and the interval is in minutes. With first 1000,
                // interval 5 and frame 3, the time is 1000 + 2 × 5 × 60 = 1600, capped at the last
                // frame time. Date takes milliseconds, hence × 1000.
                long localFrameTime = Math.min(firstFrameTime + (frameIndex - 1) * frameIntervalMinutes * 60, lastFrameTime);
                Date localFrameDate = new Date(1000 * localFrameTime);
                // Frame 1 maps to 0 % and frame 13 to 100 %; frame 7 gives 6 × 100 / 12 = 50.
                int percent = (frameIndex  - 1) * 100 / (getFrameCount() -1);
                mainActivity.updateProgress(percent, timeFormat.format(localFrameDate), dateFormat.format(localFrameDate), true);
            }
        } else {
            switch (precipitationType) {
                case 2: //echos
                    // Type 2 positions 0, 1 and 2 give 0, 50 and 100 %, with labels from
                    // cumulLabels.
                    mainActivity.updateProgress(frameIndex * 100 / (getFrameCount() -1 ), "Echos", cumulLabels[frameIndex % getFrameCount()], true);
                    break;
                case 3: //cumuls
                    // Position 4 gives 4 × 100 / 9 = 44 %. The label comes from the string array
                    // when it has that position and is empty otherwise, and the legend switches to
                    // that position's cartouche.
                    final int percent = frameIndex * 100 / (getFrameCount() -1 );
                    String global = "";
                    Resources res = Meteo60.getAppContext().getResources();
                    String[] radar_cumuls = res.getStringArray(R.array.radar_cumul_choice);
                    if (frameIndex < radar_cumuls.length)
                        global = radar_cumuls[frameIndex];
                    mainActivity.updateProgress(percent, "Cumuls", global, true);

                    updateLegendImage();
                    break;
            }
        }
    }

    /**
     * Called from the seek bar listener. While dragging, download is false, so only cached frames
     * appear. On release, and on any programmatic progress change, it is true and a missing frame
     * is fetched. With download false, a missing frame updates only the label.
     */
    public void showFrameAt(int frameIndex,Boolean download) {
        showFrameLabel(frameIndex, false);
        // A failed download leaves no file, so the frame is downloaded again here.
        if (hasCachedFile(getCachePrefix() + frameIndex + ".png"))
            displayFrame(frameIndex);
        else if (download){
            currentTask = new FrameDownloader(frameIndex, getBaseUrl());
            currentTask.execute(new Void[0]);
        }
    }

    public void moveSeekBy(int steps) {
        // Clamps to the bar's range: progress 8 with max 9 and +3 gives 9. setProgress then
        // reaches onProgressChanged with fromUser false, so in navigation mode a missing frame is
        // downloaded.
        seekBar.setProgress(Math.max(Math.min(seekBar.getProgress() + steps, seekBar.getMax()), 0));

    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.checkPermissionsOnUiThread();
        // Map setup runs again on every resume through onMapReady, reading back what onPause
        // saved.
        getMapAsync(this);

    }

    @Override
    public void onPause() {
        //remove handler callbacks
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        isPlaying = false;

        if (currentTask != null) {
            currentTask.cancel(true);
        }
        isDownloading = false;

        setSeekBarMode(false);
        super.onPause();

        //save zoom level and current target
        if (targetPosition != null && zoomLevel > 0.0f) {
            final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext());

            SharedPreferences.Editor edit = sp.edit();

            edit.putFloat("radar_zoomLevel", zoomLevel);

            edit.putLong("precipitation_target_long", Double.doubleToRawLongBits(targetPosition.longitude));
            edit.putLong("precipitation_target_lat", Double.doubleToRawLongBits(targetPosition.latitude));
            edit.commit();
        }

        // This id is the seek bar's own view, so the bar is hidden while paused.
        mainActivity.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }

    /**
     * Switches type in place. It stops playback and downloads and enters navigation mode first, so
     * a progress change below is read as a frame position rather than an opacity. Seek-bar types
     * then go to position 0 (the listener fires only if the progress actually changes), and
     * animated types fetch timestamps. Returns this for chaining.
     */
    public RadarFragment setPrecipitationType(int type) {
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        isPlaying = false;
        isDownloading = false;
        this.loadingStarted = false;

        precipitationType = type;
        setSeekBarMode(false);
        if (!isAnimatedType()){
            seekBar.setProgress(0);
        } else {
            fetchTimestamps();
        }
        updateLegendImage();
        return this;
    }

    @Override
    public void onDestroyView() {
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * The seek bar, play button and legend belong to the activity layout, so the activity must
     * already be attached. One bar serves both modes, and seekBarMode chooses the handler.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        seekBar = (SeekBar) mainActivity.findViewById(R.id.progressBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // In opacity mode, progress 0..9 maps through setRadarOpacity to 0.1..1.0;
                // progress 6 gives 0.7.
                if (getControlMode(RadarFragment.this) == 0) //reglage opacité
                    setRadarOpacity(progress + 1);
                else {
                    showFrameAt(progress, !fromUser);
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (getControlMode(RadarFragment.this) == 0) //reglage opacité
                    setRadarOpacity(seekBar.getProgress() + 1);
                else
                    showFrameAt(seekBar.getProgress(), true);
            }
        });
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext());
        // Restores the saved opacity, 0.7 by default; the play button background gets alpha 255 ×
        // 0.7 = 178 after truncation.
        overlayOpacity = sp.getFloat("radar_opacity", 0.7f);
        mainActivity.findViewById(R.id.legende_radar).setAlpha(overlayOpacity);
        View circularProgressBar = mainActivity.findViewById(R.id.circularprogressbar);
        circularProgressBar.getBackground().setAlpha((int) (255f * overlayOpacity));
        circularProgressBar.setOnClickListener((view) -> onPlayButtonClick(view));
        return v;
    }


    /**
     * Loops through cached frames on mainHandler. Each tick shows frameIndex and then advances it,
     * so the field always points at the next frame to show. Returns at once if already playing;
     * the first tick comes after 400 ms.
     */
    public synchronized void startAnimation() {

        loadingStarted = false;
        if (isPlaying) return;

        isPlaying = true;
        setPlayingState(true);

        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    if (radarOverlay == null) {
                        GroundOverlayOptions radarOverlayOptions = new GroundOverlayOptions()
                                .image(BitmapDescriptorFactory.fromBitmap(RadarFragment.readCachedBitmapOf(RadarFragment.this, RadarFragment.cachePrefixOf(RadarFragment.this) + frameIndex + ".png")))
                                .positionFromBounds(RadarFragment.getBounds(RadarFragment.this))
                                .transparency(1.0f - RadarFragment.getOpacity(RadarFragment.this));
                        radarOverlay = map.addGroundOverlay(radarOverlayOptions);
                    } else {
                        radarOverlay.setImage(BitmapDescriptorFactory.fromBitmap(RadarFragment.readCachedBitmapOf(RadarFragment.this, RadarFragment.cachePrefixOf(RadarFragment.this) + frameIndex + ".png")));
                    }
                    // An OutOfMemoryError only skips this frame and the loop goes on; any other
                    // exception clears the overlay.
                    RadarFragment.showFrameLabelFor(RadarFragment.this, frameIndex, true);
                } catch (OutOfMemoryError e) {

                } catch (Exception e) {
                    clearOverlay();
                }

                // types animés : frames 1..n, sinon 0..n-1
                frameIndex += isAnimatedType() ? 0 : 1;
                // Animated: 13 % 13 = 0, then +1 gives 1, and 5 becomes 6. Type 2: 2 + 1 = 3, and
                // 3 % 3 = 0.
                frameIndex %= getFrameCount();
                frameIndex += isAnimatedType() ? 1 : 0;
                System.gc();
                // The next tick waits 2000 ms when the index has wrapped to the first frame, and
                // 400 ms otherwise.
                if (frameIndex == (isAnimatedType() ? 1 : 0)) {
                    // attente de 2s à la première image
                    mainHandler.postDelayed(this, loopDelayMs);
                } else
                    mainHandler.postDelayed(this, frameDelayMs);
            }

        }, frameDelayMs);





    }

    /**
     * Removes the overlay and everything else on the map, the position marker included, and ends
     * any download chain and the playing icon. The try blocks absorb a null overlay or a map that
     * is not ready yet.
     */
    public void clearOverlay(){
        isDownloading = false;
        setPlayingState(false);

        try {
            radarOverlay.remove();

        }catch (Exception e){}
        radarOverlay = null;
        try {
            map.clear();

        }catch (Exception e){}

    }

    /**
     * A freshly set background drawable starts at full alpha, so the current opacity is applied
     * again; 0.5 gives 127.
     */
    public void setPlayingState(boolean playing) {

        final View circularProgressBar = mainActivity.findViewById(R.id.circularprogressbar);
        if (circularProgressBar != null) {
            circularProgressBar.setBackgroundResource(playing ? R.drawable.round_white_back_play_pause : R.drawable.round_white_back);

            circularProgressBar.getBackground().setAlpha((int) (255f * overlayOpacity));
        }
    }

    /**
     * Switches the shared seek bar between opacity control and frame navigation and updates the
     * related views.
     */
    public void setSeekBarMode(Boolean opacityMode){
        PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext());
        if (opacityMode) {
            // Opacity mode saves the navigation position first and sets mode 0 before setProgress,
            // so the listener reads the change as opacity. The range becomes 0..9, and opacity 0.7
            // becomes (int) 7.0 − 1 = 6.
            savedProgress = seekBar.getProgress();
            seekBarMode = 0;
            seekBar.setVisibility(View.VISIBLE); //opacity
            seekBar.bringToFront();
            mainActivity.findViewById(R.id.progressMore).setVisibility(View.VISIBLE); //opacity
            mainActivity.findViewById(R.id.progressLess).setVisibility(View.VISIBLE); //opacity
            mainActivity.findViewById(R.id.progressMore).bringToFront();
            mainActivity.findViewById(R.id.progressLess).bringToFront();
            mainActivity.findViewById(R.id.reglage_opa).setVisibility(View.VISIBLE);
            final float opacity = overlayOpacity;
            {
                //mode radar, on affiche le reglage opacité.
                seekBar.setMax(9);

                seekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.primaryDark), android.graphics.PorterDuff.Mode.MULTIPLY);
                seekBar.setProgress((int) (opacity * 10) -1);
            }
        } else {
            // Navigation mode: animated types hide the bar. Types 2 and 3 show it at the saved
            // position, with max set to the last frame index, 2 or 9.
            seekBarMode = 1;
            seekBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.accent), android.graphics.PorterDuff.Mode.MULTIPLY);
            mainActivity.findViewById(R.id.reglage_opa).setVisibility(View.GONE);
            if (precipitationType == 0 || precipitationType == 1) {
                seekBar.setVisibility(View.GONE);
                mainActivity.findViewById(R.id.progressMore).setVisibility(View.GONE);
                mainActivity.findViewById(R.id.progressLess).setVisibility(View.GONE);
            } else if (precipitationType == 2 || precipitationType == 3){ //echo et cumuls
                seekBar.setVisibility(View.VISIBLE);
                seekBar.bringToFront();
                mainActivity.findViewById(R.id.progressMore).setVisibility(View.VISIBLE);
                mainActivity.findViewById(R.id.progressLess).setVisibility(View.VISIBLE);
                mainActivity.findViewById(R.id.progressMore).bringToFront();
                mainActivity.findViewById(R.id.progressLess).bringToFront();
                seekBar.setProgress(savedProgress);
                seekBar.setMax(getLastFrameIndex());
            }


        }
    }
    public void restoreSeekBarMode() {
        // Passes true from navigation mode and false from opacity mode, so each call switches to
        // the other mode.
        setSeekBarMode(seekBarMode != 0);
    }

    /**
     * Receives progress + 1, so 1..10 maps to 0.1..1.0. The overlay, legend and play button
     * follow, and the value is persisted for onCreateView to read.
     */
    public void setRadarOpacity(int progress) {
        overlayOpacity = progress / 10.0f;
        if (radarOverlay != null) {
            radarOverlay.setTransparency(1.0f - overlayOpacity);
        }
        mainActivity.findViewById(R.id.legende_radar).setAlpha(overlayOpacity);
        mainActivity.findViewById(R.id.circularprogressbar).getBackground().setAlpha((int) (255f * overlayOpacity));
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext());

        SharedPreferences.Editor edit = sp.edit();
        edit.putFloat("radar_opacity", overlayOpacity);
        edit.commit();
    }

    /**
     * Refreshes the position marker from the provider, only when a position is known. Removal of
     * the old marker goes through runOnUiThread, and failures in either step are logged.
     */
    public void updateUserPosition() {
        locationProvider = mainActivity.getNetworkHelper();

        if (!locationProvider.isLocationUnknown()) {

            LatLng userPosition = new LatLng(locationProvider.getLatitude(), locationProvider.getLongitude());

            MarkerOptions markerOptions = new MarkerOptions()
                    .position(userPosition)
                    .icon(BitmapDescriptorFactory.defaultMarker(210.0f));
            if (positionMarker != null) {
                try {
                    mainActivity.runOnUiThread(() -> removeOldMarker());
                } catch (Exception e) {
                    Log.e("updatePosition", "unable to runOnUiThread", e);
                }
            }
            try {
                positionMarker = map.addMarker(markerOptions);
            } catch (Exception e) {
                Log.e("updatePosition", "unable to add position marker", e);
            }
        }
    }

    public final void removeOldMarker() {
        try {
            positionMarker.remove();
        } catch (Exception e) {
            Log.e("updatePosition", "unable to remove previous position", e);
        }
    }

    /**
     * Moves one frame per call while an animated type is idle, wrapping within 1..13: −1 from 1
     * gives 0 + 13 = 13, and +1 from 13 gives 1. Returns true when the step was handled, even if
     * the image failed, and false while downloading, while playing or for a non-animated type.
     */
    public boolean stepFrame(int direction) {
        if (!isDownloading && !isPlaying && isAnimatedType()) {
            try {
                // After a stop the cursor is one past the frame on screen: with frame 5 shown and
                // the cursor at 6, a step of +1 gives 6 − 1 + 1 = 6.
                if (pendingVolumeStep) {
                    frameIndex--;
                    pendingVolumeStep = false;
                }

                frameIndex += direction;
                if (frameIndex < 1)
                    frameIndex += getFrameCount();
                else if (frameIndex > getFrameCount())
                    frameIndex = 1;
                if (radarOverlay == null) {
                    GroundOverlayOptions radarOverlayOptions = new GroundOverlayOptions()
                            .image(BitmapDescriptorFactory.fromBitmap(readCachedBitmap(getCachePrefix() + frameIndex + ".png")))
                            .positionFromBounds(getMapBounds())
                            .transparency(1.0f - overlayOpacity);
                    radarOverlay = map.addGroundOverlay(radarOverlayOptions);
                } else {
                    radarOverlay.setImage(BitmapDescriptorFactory.fromBitmap(readCachedBitmap(getCachePrefix() + frameIndex + ".png")));
                }
                showFrameLabel(frameIndex, true);

            } catch (OutOfMemoryError e) {

            } catch (Exception e) {
                clearOverlay();
            }

            return true;
        }
        return false;
    }
}
