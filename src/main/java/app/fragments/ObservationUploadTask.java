/*
 * Sends one weather observation to a server as a multipart/form-data POST from a background task,
 * then reports the server's one-digit answer to the user. The constructor only stores the form
 * values, location mode, photo flag and resolver. doInBackground writes each form field as its own
 * part, adds city and country parts in location modes 2 and 3, and streams the saved photo when
 * one was given. It then reads the first character of the reply into responseCode, which
 * onPostExecute maps to a toast before clearing the photo and switching to another drawer item.
 */
package app.fragments;

import android.location.Geocoder;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;

public class ObservationUploadTask extends TimedAsyncTask<Void, Integer, Void> {

    /**
     * Separator written before every part and, with a trailing "--", after the last one; it must
     * match the boundary named in the Content-Type header.
     */
    private final static String boundary = "*****";
    /**
     * Chosen by the caller; 2 and 3 add city and country parts, and doInBackground sets it to -1
     * when no Geocoder is present.
     */
    public int locationMode;
    /**
     * Read only in onPostExecute, so the result is shown only if the activity still exists; the
     * background work uses the activity field directly.
     */
    public WeakReference<UltraMainActivity> activityRef;
    public UltraMainActivity activity;
    public Uri photoUri;
    /**
     * Positional values: 0 user name, 1 longitude, 2 latitude, 3 date, 4 hour, 5 to 8 the four
     * level fields, 9 comment, 10 password, 11 UTC timestamp; fewer than 12 entries makes
     * doInBackground throw ArrayIndexOutOfBoundsException, which no catch here handles.
     */
    public String[] formValues;
    public DataLoader locationResolver;
    /**
     * Unboxed when the droit part is written, so it must not be null.
     */
    public Boolean hasRights;
    /**
     * Stays -1 unless a reply character is read; onPostExecute treats -1 like any other unknown
     * code.
     */
    public int responseCode = -1;
    /**
     * Start empty and are filled during doInBackground only in location modes 2 and 3.
     */
    public String city;
    public String country;
    public String fileExtension;

    /**
     * No network or file work starts here. The photo URI passed in matters only for being
     * non-null, because doInBackground replaces it with the activity's saved image URI before
     * opening it.
     */
    public ObservationUploadTask(UltraMainActivity act, String[] formElements, String formLoc, Uri photoURI, int geolocation, DataLoader locResolver, Boolean userHasRights) {
        activityRef = new WeakReference<>(act);
        formValues = formElements;
        fileExtension = ".jpg";
        locationMode = geolocation;
        this.activity = act;
        this.photoUri = photoURI;
        this.locationResolver = locResolver;
        this.hasRights = userHasRights;
        city = ""; country = "";
    }

    @Override
    public Void doInBackground(Void... voids) {
        HttpURLConnection conn;
        String formUsername = formValues[0];
        // Index 2 feeds latitude and index 1 longitude, so callers must fill the array in that
        // order.
        String formLatitude = formValues[2];
        String formLongitude = formValues[1];
        String formDate = formValues[3];
        String formHour = formValues[4];
        String formLevel1 = formValues[5];
        String formLevel2 = formValues[6];
        String formLevel3 = formValues[7];
        String formLevel3bis = formValues[8];
        String formComment = formValues[9];
        String formPassword = formValues[10];
        String formTimestampUTC = formValues[11];

        String formCity = "";
        String formCountry = "";

        // Date and hour are sent as one field joined by an underscore, so date D and hour H become
        // D_H.
        String formTimestamp = formDate + "_" + formHour;

        try {
            URL url = new URL("https://www.weather-site.example/includes/app-endpoint.php");
            conn = (HttpURLConnection) url.openConnection();
            // A read waits at most 10 s and connecting at most 15 s; a timeout surfaces as an
            // IOException and leaves responseCode at -1.
            conn.setReadTimeout(10000 );
            conn.setConnectTimeout(15000 );
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            DataOutputStream request = null;
            InputStream ins = null;
            try {
                // Opening the output stream starts the request body; every part written below goes
                // into this single stream, in this order.
                request = new DataOutputStream(conn.getOutputStream());

                // Each part has the same shape: boundary line, Content-Disposition with the field
                // name, blank line, value, CRLF. writeBytes keeps only the low byte of each char,
                // so every value goes out as one byte per character.
                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" +  "cmd" + "\"" + "\r\n");
                request.writeBytes("\r\n");
                // The cmd part always carries 0 in this request.
                request.writeBytes("0");
                request.writeBytes("\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" + "utilisateur" + "\"" + "\r\n");
                request.writeBytes("\r\n");
                request.writeBytes(formUsername);
                request.writeBytes("\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" +  "longitude" + "\"" + "\r\n");
                request.writeBytes("\r\n");
                request.writeBytes(formLongitude);
                request.writeBytes("\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" +  "latitude" + "\"" + "\r\n");
                request.writeBytes("\r\n");
                request.writeBytes(formLatitude);
                request.writeBytes("\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" +  "timestamp" + "\"" + "\r\n");
                request.writeBytes("\r\n");
                request.writeBytes(formTimestamp);
                request.writeBytes("\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" +  "niveauun" + "\"" + "\r\n");
                request.writeBytes("\r\n");
                request.writeBytes(formLevel1);
                request.writeBytes("\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" +  "niveaudeux" + "\"" + "\r\n");
                request.writeBytes("\r\n");
                request.writeBytes(formLevel2);
                request.writeBytes("\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" +  "niveautrois" + "\"" + "\r\n");
                request.writeBytes("\r\n");
                request.writeBytes(formLevel3);
                request.writeBytes("\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" +  "niveautroisbis" + "\"" + "\r\n");
                request.writeBytes("\r\n");
                request.writeBytes(formLevel3bis);
                request.writeBytes("\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" +  "commentaire" + "\"" + "\r\n");
                request.writeBytes("\r\n");
                request.writeBytes(formComment);
                request.writeBytes("\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" +  "pwd" + "\"" + "\r\n");
                request.writeBytes("\r\n");
                request.writeBytes(formPassword);
                request.writeBytes("\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" +  "geoloc" + "\"" + "\r\n");
                request.writeBytes("\r\n");
                // Written before the Geocoder check below, so a later reset to -1 changes only
                // which location parts follow, not the value sent here.
                request.writeBytes(String.valueOf(locationMode));
                request.writeBytes("\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" +  "timestamp_utc" + "\"" + "\r\n");
                request.writeBytes("\r\n");
                request.writeBytes(formTimestampUTC);
                request.writeBytes("\r\n");

                Calendar calendar = Calendar.getInstance();

                // Offset from UTC in minutes, including daylight saving: at UTC+1 with DST active,
                // (3,600,000 + 3,600,000) / 60,000 = 120.
                int gmtOffset = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET))/(60*1000);
                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" +  "gmt" + "\"" + "\r\n");
                request.writeBytes("\r\n");
                request.writeBytes(String.valueOf(gmtOffset));
                request.writeBytes("\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" +  "timezone" + "\"" + "\r\n");
                request.writeBytes("\r\n");
                // The device's zone ID string, sent alongside the numeric offset above.
                request.writeBytes(TimeZone.getDefault().getID());
                request.writeBytes("\r\n");

                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" +  "droit" + "\"" + "\r\n");
                request.writeBytes("\r\n");
                if(hasRights) {
                    request.writeBytes("1");
                } else {
                    request.writeBytes("0");
                }
                request.writeBytes("\r\n");

                // in the geolocated modes (2 and 3), send the city and country to the server.

                Geocoder geoc = null;
                // Without a Geocoder the mode becomes -1, so neither of the city/country branches
                // below runs.
                if(!Geocoder.isPresent()) {
                    locationMode = -1;
                } else {
                    geoc = new Geocoder(activity.getApplicationContext());
                }
                if(locationMode == 3) {
                    // Mode 3 asks DataLoader for city and country at the activity's current
                    // coordinates. Only a two-element result is used, and each part is written
                    // only when its entry is non-null and non-empty.
                    String[] locData = DataLoader.lookupCityAndCountry(this.activity.getLatitude(), this.activity.getLongitude(), this.activity);

                    if(locData != null && locData.length == 2) {
                        if(locData[0] != null && !locData[0].equalsIgnoreCase("")) {
                            city = locData[0];
                            formCity = locData[0];
                            request.writeBytes("--" + boundary + "\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + "ville" + "\"" + "\r\n");
                            request.writeBytes("\r\n");
                            request.writeBytes(formCity);
                            request.writeBytes("\r\n");
                        }
                        if(locData[1] != null && !locData[1].equalsIgnoreCase("")) {
                            country = locData[1];
                            formCountry = locData[1];
                            request.writeBytes("--" + boundary + "\r\n");
                            request.writeBytes("Content-Disposition: form-data; name=\"" + "pays" + "\"" + "\r\n");
                            request.writeBytes("\r\n");
                            request.writeBytes(formCountry);
                            request.writeBytes("\r\n");
                        }
                    }
                }
                // Mode 2 takes the names the resolver already holds. Parts are skipped for null,
                // empty or the literal text null in any case, but the city and country fields
                // still keep whatever the resolver returned.
                if(locationMode == 2) {
                    city = locationResolver.getCity();
                    country = locationResolver.getCountry();
                    if(city != null && !city.equalsIgnoreCase("") && !city.equalsIgnoreCase("null")) {
                        formCity = city;
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data; name=\"" + "ville" + "\"" + "\r\n");
                        request.writeBytes("\r\n");
                        request.writeBytes(formCity);
                        request.writeBytes("\r\n");
                    }
                    if(country != null && !country.equalsIgnoreCase("") && !country.equalsIgnoreCase("null")) {
                        formCountry = country;
                        request.writeBytes("--" + boundary + "\r\n");
                        request.writeBytes("Content-Disposition: form-data; name=\"" + "pays" + "\"" + "\r\n");
                        request.writeBytes("\r\n");
                        request.writeBytes(formCountry);
                        request.writeBytes("\r\n");
                    }
                }

                // different case if we have an image or not

                if(photoUri != null) {

                    // The URI passed to the constructor only signals that a photo exists: the
                    // activity saves the captured image, and its URI replaces the field before the
                    // stream is opened.
                    Random randomNumber = new Random();
                    activity.saveCapturedImage();
                    photoUri = activity.getImageUri();
                    ins = activity.getContentResolver().openInputStream(photoUri);

                    request.writeBytes("--" + boundary + "\r\n");
                    // The file name is a random int plus .jpg; nextInt can be negative, giving
                    // names such as -204815.jpg.
                    request.writeBytes("Content-Disposition: form-data; name=\"photo\";"
                            + "filename=\""
                            + randomNumber.nextInt()
                            + fileExtension + "\"\r\n");
                    request.writeBytes("\r\n");

                    // Chunks of up to 1 MiB (1,048,576 bytes) are copied until the stream ends.
                    int bufferSize = 1048576;
                    Log.d("bufferSize", String.valueOf(bufferSize));
                    byte[] buffer = new byte[bufferSize];
                    // read returns -1 at end of stream, which ends the loop. Each pass writes
                    // exactly the bytes just read, so a final short chunk is sent at its real
                    // length.
                    int bytesRead = ins.read(buffer, 0, bufferSize);
                    //Upload file
                    while (bytesRead > 0) {
                        Log.d("uploading", "loop");
                        request.write(buffer, 0, bytesRead);
                        bytesRead = ins.read(buffer, 0, bufferSize);
                    }

                    // CRLF ends the photo part before the closing boundary is written.
                    request.writeBytes("\r\n");
                    Log.e("Debug", "File is written");
                    ins.close();
                    // Once the upload is written, the local file at the URI's path is deleted;
                    // delete's boolean result is ignored.
                    File fil = new File(photoUri.getPath());
                    fil.delete();
                }

                // The closing boundary ends the body, with or without a photo.
                request.writeBytes("--" + boundary + "--\r\n");
                // Flushing pushes any buffered bytes before close; reading the response below
                // completes the exchange.
                request.flush();
                request.close();
            } catch (MalformedURLException ex) {
                Log.e("Debug", "error: " + ex.getMessage(), ex);
            } catch (IOException ioe) {
                // A write error is only logged; execution still goes on to read the response
                // below.
                Log.e("Debug", "error: " + ioe.getMessage(), ioe);
            } finally {
                // also closed after a write error
                try { if (ins != null) ins.close(); } catch(IOException ex) { }
                try { if (request != null) request.close(); } catch(IOException ex) { }
            }

            try {
                // getResponseCode sends the request if it has not gone yet and waits for the
                // status line.
                Log.d("SuperSendObs", "The response is: " + conn.getResponseCode());
                // On an HTTP error status getInputStream throws IOException, which the empty catch
                // swallows, leaving responseCode at -1.
                InputStream is = conn.getInputStream();
                Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8);
                // Only the first character of the body counts: '0' gives 0 and '3' gives 3. An
                // empty body makes read return -1, and -1 - 48 = -49 falls to the default case.
                responseCode = reader.read() - '0';
            } catch(IOException ex) { }
        } catch(IOException ex) { }

        // The outcome reaches onPostExecute through responseCode, not through this return value.
        return null;
    }

    @Override
    public void onPostExecute(Void val) {
        // If the activity has already been collected, no toast is shown and the photo and drawer
        // are left as they are.
        UltraMainActivity act = activityRef.get();
        if(act == null) {
            return;
        }
        try {
            // 0, 3 and 2 each pick their own message; every other value, including -1 and 1, shows
            // the error message.
            switch (responseCode) {
                case 0:
                    Toast.makeText(act.getApplicationContext(), act.getResources().getString(R.string.obsent), Toast.LENGTH_LONG).show();
                    break;
                case 3:
                    Toast.makeText(act.getApplicationContext(), act.getResources().getString(R.string.sentover), Toast.LENGTH_LONG).show();
                    break;
                case 2:
                    Toast.makeText(act.getApplicationContext(), act.getResources().getString(R.string.obsentno), Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(act.getApplicationContext(), act.getResources().getString(R.string.senterror), Toast.LENGTH_LONG).show();
                    break;
            }

        } catch(IllegalStateException ex) { }
        // Runs after the toast whatever the code, so the photo is cleared even when sending
        // failed; the view then switches to drawer item 42.
        act.clearPhoto();
        act.selectDrawerItem(42);
    }
}
