/*
 * Reports whether the app has internet, read through the application context, and treats every
 * case it cannot check as connected. It also holds a shared UTF-8 charset constant.
 */
package app.core;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.braleno.meteo60.Meteo60;

import java.nio.charset.Charset;

public final class NetworkUtils {
    public static final NetworkUtils INSTANCE = new NetworkUtils();
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    // Reports connected unless the permission is granted and the active network lacks internet capability
    public final boolean isNetworkConnected() {
        int permissionCheck = ContextCompat.checkSelfPermission(Meteo60.getAppContext(), Manifest.permission.ACCESS_NETWORK_STATE);
        // Defaults to true, so a missing permission or manager counts as connected.
        boolean connected = true;
        // getActiveNetwork needs API 23, so older devices skip the check.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ConnectivityManager manager = ContextCompat.getSystemService(Meteo60.getAppContext(), ConnectivityManager.class);
            NetworkCapabilities capabilities = null;
            Network network = manager != null ? manager.getActiveNetwork() : null;
            if (manager != null) {
                // With no active network, null capabilities leave the result true.
                capabilities = manager.getNetworkCapabilities(network);
            }
            if (capabilities != null) {
                connected = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
        }
        return connected;
    }
}
