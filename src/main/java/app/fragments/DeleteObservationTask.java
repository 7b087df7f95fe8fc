/*
 * Sends one POST request asking the server to delete an observation, then shows the server's
 * one-digit status through the activity. The constructor stores the observation id, the
 * credentials and the moderation flag. doInBackground runs sendDeleteRequest, which writes the
 * form body and reads the first character of the reply into status. onPostExecute then hands that
 * status to deliverResult. status, starting at -1, is the only value passed between the two
 * phases, and the activity is held only weakly.
 */
package app.fragments;

import android.util.Log;

import com.braleno.meteo60.UltraMainActivity;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class DeleteObservationTask extends TimedAsyncTask<Void, Void, Void> {

    /**
     * Held weakly so this task does not keep the activity alive; deliverResult checks for null
     * before using it.
     */
    public WeakReference<UltraMainActivity> activityRef;
    public int observationId;
    public String user;
    public String password;
    public int moderation;
    /**
     * Stays -1 until a reply is read; after that it holds the value of the reply's first
     * character.
     */
    public int status = -1;

    public DeleteObservationTask(UltraMainActivity activity, int observationId, String user, String password, int moderation) {
        this.activityRef = new WeakReference<>(activity);
        this.observationId = observationId;
        this.user = user;
        this.password = password;
        this.moderation = moderation;
    }

    @Override
    public Void doInBackground(Void... params) {
        return sendDeleteRequest(params);
    }

    @Override
    public void onPostExecute(Void result) {
        deliverResult(result);
    }

    public Void sendDeleteRequest(Void... ignore) {
        HttpURLConnection conn = null;
        InputStream is = null;
        try {
            URL url = new URL("https://www.meteo60.fr/includes/appli-meteo60.php?version=0-7-0");
            conn = (HttpURLConnection) url.openConnection();
            // Read timeout 10 s, connect timeout 15 s; expiry throws IOException, which leaves
            // status at -1.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            // User and password are URL-encoded because they may contain characters such as & or
            // =; the two int fields need no encoding.
            String postParams = "cmd=2"
                    + "&obs_id=" + observationId
                    + "&utilisateur=" + URLEncoder.encode(user, "UTF-8")
                    + "&pwd=" + URLEncoder.encode(password, "UTF-8")
                    + "&moderation=" + moderation;
            Log.e("delete", observationId + "/" + user);

            // The body is written and its stream closed before any part of the reply is requested.
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(postParams);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();

            // getInputStream throws IOException for HTTP error codes of 400 and above, so such a
            // reply also leaves status at -1.
            conn.getResponseCode();                    // obtient le HTTP return code
            is = conn.getInputStream();              // ouverture d'un flux en entree
            Reader isr = new InputStreamReader(is, StandardCharsets.ISO_8859_1);
            // A digit character becomes its number: '3' is 51, and 51 - 48 gives 3. An empty body
            // makes read return -1, giving -49.
            status = isr.read() - 48;                   // obtient la page en int
            isr.close();                               // on reference dans status le nombre obtenu
        } catch (IOException e) {
            // request failed: status stays -1, an error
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

    /**
     * Runs on the UI thread. The status is still the last assigned value when the request failed
     * before its reply was read.
     */
    public void deliverResult(Void result) {
        UltraMainActivity activity = activityRef.get();
        if (activity != null) {
            // Whatever status holds, including -1, is passed on for the activity to turn into a
            // message.
            activity.showErrorToast(status);
        }
    }
}
