package app.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.braleno.meteo60.Meteo60;
import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

import java.io.IOException;
import java.util.List;

/**
 * The user's position, taken from the network location provider, and what the app derives from
 * it: the town and country (Geocoder), saved as "autoville"/"autovilleUrl" for the located-town
 * forecast, the department for the vigilance alerts and the radar region. Also tells the kind of
 * connection for the download setting. One instance for the whole app.
 */
public class DataLoader implements LocationListener {

    /**
     * Receives the department code of the user's position, "" when it is not known.
     */
    public interface DepartmentCallback {
        void onDepartment(String code);
    }

    public static DataLoader instance;

    public Context context;
    public Handler mainHandler;
    // 0,0 means no position yet
    public double latitude = 0.0;
    public double longitude = 0.0;
    public String city;
    public String country;
    public String postalCode;
    // number of positions received
    public int positionCount = 0;

    public DataLoader(Context context) {
        this.context = context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    public static synchronized DataLoader getInstance(Context context) {
        if (instance == null) {
            instance = new DataLoader(context);
            instance.start();
        }
        return instance;
    }

    public int getPositionCount() {
        return positionCount;
    }

    /**
     * Takes the last known position, then asks the network provider for a fresh one.
     */
    public void start() {
        load();
        requestLocation();
    }

    /**
     * Takes the last position known to the network provider, if the permission is granted.
     */
    public void load() {
        if (!hasPermission()) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (last != null) {
            setLocation(last.getLatitude(), last.getLongitude());
        }
    }

    /**
     * Asks the network provider for one position update; onLocationChanged receives it.
     */
    public void requestLocation() {
        if (!hasPermission()) {
            return;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, Looper.getMainLooper());
        }
    }

    public boolean hasPermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onLocationChanged(Location location) {
        setLocation(location.getLatitude(), location.getLongitude());
        positionCount++;
        // The radar map on screen moves its position marker to the new position.
        Activity activity = Meteo60.getCurrentActivity();
        if (activity instanceof UltraMainActivity) {
            Fragment shown = ((UltraMainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
            if (shown instanceof RadarFragment) {
                ((RadarFragment) shown).updateUserPosition();
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Stores the position, then looks its town, country and postal code up away from the UI
     * thread and saves the town for the located-town forecast.
     */
    public void setLocation(final double lat, final double lon) {
        latitude = lat;
        longitude = lon;
        new Thread(() -> {
            Address address = lookupAddress(context, lat, lon);
            if (address != null) {
                city = address.getLocality();
                country = address.getCountryName();
                postalCode = address.getPostalCode();
                if (city != null && !city.equals("")) {
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putString("autoville", city);
                    editor.putString("autovilleUrl", ForecastFragment2.slugify(city));
                    editor.apply();
                }
            }
        }).start();
    }

    public static Address lookupAddress(Context ctx, double lat, double lon) {
        if (!Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(ctx).getFromLocation(lat, lon, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * {town, country} of a position, or null when the Geocoder finds nothing. Blocks: call it
     * away from the UI thread.
     */
    public static String[] lookupCityAndCountry(double lat, double lon, UltraMainActivity activity) {
        Address address = lookupAddress(activity, lat, lon);
        if (address == null) {
            return null;
        }
        return new String[]{address.getLocality(), address.getCountryName()};
    }

    /**
     * Hands the department of the user's position (two characters, 2A/2B for Corsica) to the
     * callback on the UI thread, or "" when the position or its postal code is unknown.
     */
    public void fetchDepartment(final DepartmentCallback callback) {
        new Thread(() -> {
            if (postalCode == null && !isLocationUnknown()) {
                Address address = lookupAddress(context, latitude, longitude);
                if (address != null) {
                    postalCode = address.getPostalCode();
                }
            }
            final String code = toDepartment(postalCode);
            mainHandler.post(() -> callback.onDepartment(code));
        }).start();
    }

    public static String toDepartment(String postal) {
        if (postal == null || postal.length() < 2) {
            return "";
        }
        // Corsica: 20000-20199 is Corse-du-Sud, 20200 and above Haute-Corse.
        if (postal.startsWith("20") && postal.length() == 5) {
            return postal.compareTo("20200") < 0 ? "2A" : "2B";
        }
        return postal.substring(0, 2);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public boolean isLocationUnknown() {
        return latitude == 0.0 && longitude == 0.0;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    /**
     * Radar region of the position, as RadarFragment2 numbers them: 1 nord-picardie-idf,
     * 2 nord-ouest, 3 nord-est, 4 centre, 5 centre-ouest, 6 centre-est, 7 sud, 8 sud-ouest,
     * 9 sud-est, 0 (France) outside metropolitan France; -1 when the position is unknown.
     */
    public int locateZone() {
        if (isLocationUnknown()) {
            return -1;
        }
        if (latitude < 41.0 || latitude > 51.5 || longitude < -5.5 || longitude > 10.0) {
            return 0;
        }
        // west of 1°E, 1°E to 4°E, east of 4°E
        int column = longitude < 1.0 ? 0 : (longitude < 4.0 ? 1 : 2);
        // north of 48°N, 45.5°N to 48°N, south of 45.5°N
        int row = latitude >= 48.0 ? 0 : (latitude >= 45.5 ? 1 : 2);
        int[][] zones = {{2, 1, 3}, {5, 4, 6}, {8, 7, 9}};
        return zones[row][column];
    }

    /**
     * 0 no connection, 1 Wi-Fi, 2 slow mobile data (2G), 3 any other connection.
     */
    public int getConnectionType() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            switch (info.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return 2;
            }
        }
        return 3;
    }
}
