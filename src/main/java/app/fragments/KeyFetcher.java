/*
 * Downloads a small text file in the background and reads its first character as a single digit,
 * which is handed to the activity's handleAdEvent once the task finishes. The activity is held
 * through a weak reference, so a destroyed activity is simply skipped.
 */
package app.fragments;

import android.util.Log;

import com.braleno.meteo60.UltraMainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class KeyFetcher extends TimedAsyncTask<Void, Void, Void> {
    public WeakReference<UltraMainActivity> activityRef;
    public int keyDigit;

    public KeyFetcher(UltraMainActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public Void doInBackground(Void... params) {
        InputStream is = null;
        try {
            URL url = new URL("https://key-host.example/key.txt");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            conn.getResponseCode();
            Log.d("KeyCheck", "getPosition");
            is = conn.getInputStream();

            Reader reader;
            reader = new InputStreamReader(is, StandardCharsets.UTF_8);
            // Turns one character into its digit value, e.g. '7' gives 7. An empty body makes read
            // return -1, giving -49; on any IOException keyDigit stays 0.
            keyDigit = reader.read() - '0';
            reader.close();

        } catch (IOException e) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        UltraMainActivity activity = activityRef.get();
        if (activity != null) {
            // Runs with whatever keyDigit holds, including 0 after a network failure.
            activity.handleAdEvent(keyDigit);
        }
    }
}
