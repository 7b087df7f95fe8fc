package app.fragments;

import android.util.Log;

import com.braleno.meteo60.UltraMainActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Posts the credentials and keeps only the result; the activity is held weakly so the task does
 * not keep it alive.
 */
public class LoginTask extends TimedAsyncTask<Void, Void, Void> {

    public String[] credentials;
    /**
     * 5 stays the code unless the server answers with status 0, 1 or 2; any other result, including an
     * IOException, reaches onLoginResult as 5.
     */
    public int resultCode = 5;
    public String userName = "";
    public String userId = "";
    public int adminLevel;
    public WeakReference activityRef;

    public LoginTask(UltraMainActivity activity, String[] creds) {
        activityRef = new WeakReference<>(activity);
        credentials = creds;
    }

    public Void authenticate(Void... v) {
        InputStream is = null;

        try {
            URL url = new URL("https://www.satmaps.example/includes/appli-authentification2.php?version=0-7-0");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Both fields are URL-encoded so '&' or '=' in them cannot split the form.
            String urlParameters = "utilisateur=" + URLEncoder.encode(credentials[0], "UTF-8") + "&mdp=" + URLEncoder.encode(credentials[1], "UTF-8");

            Log.e("login", credentials[0] + "/pwd");
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(urlParameters);
            writer.flush();
            writer.close();
            os.close();
            // Starts the query

            conn.connect();
            int response = conn.getResponseCode();
            // A non-2xx code makes getInputStream throw IOException, which leaves resultCode at 5.
            Log.d("yo", "The response is: " + response);
            is = conn.getInputStream();
            // Read the first line of the response: status, user name, user id and admin level
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String s = reader.readLine();
            // Expected line: "status name userid admin", separated by spaces. An empty body (null)
            // reads as an empty line, which keeps code 5.
            String[] info_ar = (s == null ? "" : s).split(" ");
            // A success line needs all four fields; a shorter one keeps code 5.
            if ((info_ar.length > 3) && ("0".equals(info_ar[0]))) {
                resultCode = 0;
                // Underscores are removed from the name, so "a_b" becomes "ab".
                userName = info_ar[1].replace("_", "");
                userId = info_ar[2];
                // The flag is 0 only for "0"; any other text gives 1.
                adminLevel = "0".equals(info_ar[3]) ? 0 : 1;
            }
            // A refusal keeps its code: 1 wrong password, 2 unknown user.
            if ("1".equals(info_ar[0]) || "2".equals(info_ar[0])) resultCode = Integer.parseInt(info_ar[0]);
            reader.close();
        } catch (IOException e) {
            // the stream is closed below
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return null;
    }

    public void onResult(Void v) {

        UltraMainActivity activity = (UltraMainActivity) activityRef.get();
        // Nothing is reported if the activity has already been collected.
        if (activity == null) {
            return;
        }
        if (resultCode == 0) {
            activity.setUserInfo(userName, userId, adminLevel);
        } else {
            activity.onLoginResult(resultCode);
        }
    }

    @Override
    public Void doInBackground(Void[] args) {
        return authenticate(args);
    }

    @Override
    public void onPostExecute(Void s) {
        onResult(s);
    }


}
