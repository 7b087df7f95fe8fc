/*
 * Downloads a text file of four legend entries in the background, parses each entry into a label
 * joined to six characters with 'à', and writes the four results into four TextViews held by weak
 * references. doInBackground calls fetchLines, which opens the connection and passes the stream to
 * parseLegend; network failures turn into a four-entry array whose first entry is "Pas de réseau".
 * When the device language is not French, onPostExecute translates French day and month names and
 * the joining 'à' into English before showing them.
 */
package app.fragments;

import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class LegendLoader extends TimedAsyncTask<String, Void, String[]> {
    public final WeakReference<TextView> labelRef1;
    public final WeakReference<TextView> labelRef2;
    public final WeakReference<TextView> labelRef3;
    public final WeakReference<TextView> labelRef4;

    /**
     * Expects at least four labels; only the first four are used, in order.
     */
    public LegendLoader(TextView[] labels) {
        this.labelRef1 = new WeakReference<>(labels[0]);
        this.labelRef2 = new WeakReference<>(labels[1]);
        this.labelRef3 = new WeakReference<>(labels[2]);
        this.labelRef4 = new WeakReference<>(labels[3]);
    }

    @Override
    public String[] doInBackground(String... strings) {
        Log.e("legendeRetriver", "start");
        try {
            return fetchLines("https://www.weather-site.example/previsions/cartes-autos/donnees_cartes.txt");
        } catch (IOException e) {
            return new String[]{"Pas de réseau", null, null, null};
        }
    }

    /**
     * Closes the stream on both success and failure. Catching Throwable and rethrowing it still
     * fits the throws IOException clause because Java's precise rethrow knows the try body can
     * only throw IOException or unchecked exceptions.
     */
    public final String[] fetchLines(String myurl) throws IOException {
        InputStream is = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(myurl).openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("GET");
            connection.setDoInput(true);
            connection.connect();
            Log.d("legendeRetriever", "The response is: " + connection.getResponseCode());
            is = connection.getInputStream();
            String[] parseLegend = parseLegend(is, 50000);
            if (is != null) {
                is.close();
            }
            return parseLegend;
        } catch (Throwable th) {
            if (is != null) {
                is.close();
            }
            throw th;
        }
    }

    @Override
    public void onPostExecute(String[] sb) {
        if (isCancelled()) {
            sb = null;
        }
        if (labelRef1 != null) {
            TextView label1 = labelRef1.get();
            TextView label2 = labelRef2.get();
            TextView label3 = labelRef3.get();
            TextView label4 = labelRef4.get();
            if (label1 != null) {
                // getDisplayLanguage names the language in the default locale, so a French device
                // yields "français" and gets the text unchanged.
                if (Locale.getDefault().getDisplayLanguage().equalsIgnoreCase("français")) {
                    label1.setText(sb[0]);
                    label2.setText(sb[1]);
                    label3.setText(sb[2]);
                    label4.setText(sb[3]);
                    return;
                }
                for (int i = 0; i < 4; i++) {
                    if (sb[i] != null) {
                        // Replacing "à" with "at" turns the joining character added by parseLegend
                        // into English, e.g. "Lundià061200" becomes "Mondayat061200".
                        String transl = sb[i].replace("Lundi", "Monday").replace("Mardi", "Tuesday").replace("Mercredi", "Wednesday").replace("Jeudi", "Thursday").replace("Vendredi", "Friday").replace("Samedi", "Saturday").replace("Dimanche", "Sunday").replace("à", "at").replace("Janvier", "January").replace("Fevrier", "February").replace("Février", "February").replace("Mars", "March").replace("Avril", "April").replace("Mai", "May").replace("Juin", "June").replace("Juillet", "July").replace("Août", "August").replace("Septembre", "September").replace("Octobre", "October").replace("Novembre", "November").replace("Décembre", "December");
                        sb[i] = transl;
                    }
                }
                label1.setText(sb[0]);
                label2.setText(sb[1]);
                label3.setText(sb[2]);
                label4.setText(sb[3]);
            }
        }
    }

    /**
     * Reads up to 200 characters and expects four records, each of the form
     * label&...;XXXXXX followed by 3 separator characters. Each record becomes the label + 'à' +
     * the 6 characters after ';'. Any malformed record returns the fallback array whose first
     * entry is "Pas de réseau".
     */
    public String[] parseLegend(InputStream stream, int len) throws IOException {
        Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8);
        char[] instring = new char[200];
        int got = 0;
        int n;
        // Loops because one read may return fewer characters than asked; it stops at 200
        // characters or end of stream, leaving the rest of the buffer as '\0'.
        while (got < instring.length && (n = reader.read(instring, got, instring.length - got)) != -1) {
            got += n;
        }
        String[] legende = new String[4];
        String[] fallback = new String[4];
        fallback[0] = "Pas de réseau";
        int bpos = 0;
        for (int i = 0; i < 4; i++) {
            // 37 characters hold the longest record: at most 30 label characters, the joining 'à'
            // and the 6 copied characters.
            char[] record = new char[37];
            int k = 0;
            int count = 0;
            char tbuf;
            // Label text runs up to '&'
            while ((tbuf = instring[bpos]) != '&') {
                // Gives up when a label reaches 30 characters or the position reaches 199.
                if (count == 30 || tbuf == -1 || bpos == 199) {
                    return fallback;
                }
                record[k] = tbuf;
                k++;
                bpos++;
                count++;
            }
            record[k] = 'à';
            k++;
            // Skip everything up to ';'
            while ((tbuf = instring[bpos]) != ';') {
                bpos++;
                // Gives up once the position reaches 185 while still looking for ';'.
                if (tbuf == -1 || bpos == 185) {
                    return fallback;
                }
            }
            bpos++;
            for (int k4 = 0; k4 < 6; k4++) {
                record[k] = instring[bpos];
                k++;
                bpos++;
            }
            // Steps over the three separator characters so bpos points at the next record's label.
            bpos += 3;
            // The string covers the whole 37-char buffer, including any unfilled '\0' characters
            // after the text.
            legende[i] = new String(record);
        }
        return legende;
    }
}
