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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads two vigilance text files. The first gives two counts for the title, the second gives the
 * department lists. The activity is updated only if both counts and the lists were found.
 */
public class VigilanceLoader extends TimedAsyncTask<Void, Void, Void> {

    public WeakReference<UltraMainActivity> activityRef;
    public int orangeCount = -1;
    public int redCount = -1;
    public ArrayList orangeList = null;
    public ArrayList redList = null;

    public VigilanceLoader(UltraMainActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Each find() yields the next run of digits, skipping any non-digits before it.
     */
    public static final Pattern NUMBER_PATTERN = Pattern.compile(".*?(\\d+)");

    @Override
    public Void doInBackground(Void... params) {
        InputStream is = null;
        try {
            URL url = new URL("https://www.weather-site.example/images/previsions/donnees_vigilance_nbre_dep.txt");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(3000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            // Starts the query
            conn.connect();

            int response = conn.getResponseCode();
            Log.d("VigilanceRetrieve1", "The response is: " + response);

            is = conn.getInputStream();
            Reader reader;
            reader = new InputStreamReader(is, StandardCharsets.UTF_8);
            char[] tbuf = new char[100];
            // A single read of at most 100 characters, so numbers beyond that are never seen.
            reader.read(tbuf); // pas exactement idéal, mais c'est une méthode courte !
            String chars = String.valueOf(tbuf);
            reader.close();
            Matcher matcher = NUMBER_PATTERN.matcher(chars);
            while (matcher.find()) {
                String match = matcher.group(1);
                if (match != null && !match.isEmpty()) {
                    try {
                        int num = Integer.parseInt(match);
                        // The first number found goes to orangeCount, and every later one
                        // overwrites redCount. With "a 3 b 5 c 8" the values are 3 and 8.
                        if (orangeCount == -1) {
                            orangeCount = num;
                        } else {
                            redCount = num;
                        }
                    } catch (NumberFormatException e) {
                        // Gérer l'exception si l'extraction du nombre échoue
                        Log.e("VigilanceRetrieve", "Parsing deps", e);
                    }
                }
            }
            url = new URL("https://www.weather-site.example/images/previsions/donnees_vigilance_liste_dep.txt");
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(3000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();
            response = conn.getResponseCode();
            Log.d("VigilanceRetrieve2", "The response is: " + response);
            is = conn.getInputStream();
            // The second file is decoded as ISO-8859-1, unlike the first, which is read as UTF-8.
            reader = new InputStreamReader(is, StandardCharsets.ISO_8859_1);
            StringBuilder content = new StringBuilder();
            char[] buffer = new char[2048];
            int n ;
            while ((n = reader.read(buffer)) != -1) {
                content.append(buffer, 0, n);
            }
            reader.close();
            String[] lines = content.toString().split("\n");
            for (String line : lines) {
                // Only lines containing ':' count, and the text after the first ':' is split on
                // commas. The first such line fills orangeList, and each later one replaces
                // redList.
                String[] parts = line.split(":", -1);
                if (parts.length > 1) {
                    String departments = parts[1];
                    if (orangeList == null) {
                        orangeList = new ArrayList(Arrays.asList(departments.split(",")));
                    } else {
                        redList = new ArrayList(Arrays.asList(departments.split(",")));
                    }
                }
            }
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
        super.onPostExecute(result);
        UltraMainActivity activity = activityRef.get();
        // If either count or the lists are missing, for example after a network error, nothing is
        // refreshed.
        if (activity != null && orangeCount != -1 && redCount != -1 && orangeList != null) {
            activity.updateVigilanceTitle(orangeCount, redCount);
            activity.refreshVigilance(orangeList, redList);
        }
    }
}
