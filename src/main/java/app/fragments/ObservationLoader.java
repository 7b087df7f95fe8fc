/*
 * Fetches observation records on a background thread and hands them to the hosting activity.
 * doInBackground calls fetchObservations, which picks a source from flags the constructor
 * captured. When external storage is absent it reads the network directly, and when useCache is
 * true it reads the cached file obsammat.txt. Otherwise it first copies a fresh download into that
 * file. Each path ends in parseObservations, which fills the observations list, and onPostExecute
 * passes the list on through deliverResult. The response field is shared so fetchObservations can
 * close whatever stream openRemoteStream opened.
 */
package app.fragments;

import android.content.Context;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.braleno.meteo60.ObservationAmmateur;
import com.braleno.meteo60.UltraMainActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class ObservationLoader extends TimedAsyncTask {

    /**
     * Weak, so a running task does not keep a finished activity alive; deliverResult checks for
     * null before using it.
     */
    public WeakReference activityRef;
    public Boolean storageMounted;
    public Boolean useCache;
    public Context appContext;
    public InputStream response;
    public ArrayList observations;

    /**
     * All activity state is read here on the creating thread, so the background work needs only
     * appContext and the two flags.
     */
    public ObservationLoader(UltraMainActivity activity) {
        this.observations = new ArrayList();
        this.activityRef = new WeakReference(activity);
        this.storageMounted = activity.isExternalStorageMounted();
        // The value checkAndMarkTime returns for the "obsammat" key decides whether the cached
        // file is parsed instead of downloading.
        this.useCache = activity.checkAndMarkTime("obsammat");
        this.appContext = activity.getApplicationContext();
    }

    public void deliverResult(Void result) {
        UltraMainActivity activity = (UltraMainActivity)this.activityRef.get();
        if (activity != null) {
            // The list may be empty or partial when the download, the file read or a field parse
            // failed.
            activity.sendObservations(this.observations);
        }

    }

    // Reads space-separated records; '_' in text fields stands for a space.
    public final void parseObservations(InputStream response) {
        try {
            // ISO-8859-1 maps each byte to one char, so every read() returns one byte value or -1
            // at end of stream.
            Reader reader = new InputStreamReader(response, StandardCharsets.ISO_8859_1);
            ObservationAmmateur o = new ObservationAmmateur();
            char[] s = new char[65];
            int i = reader.read();
            while(true) {
                while(i != -1) {
                    int y;
                    // Field loops stop at a space (32), at end of stream or when the buffer is
                    // full. The stopping space stays in i, so the next read() returns the
                    // following field's first char.
                    for(y = 0; i != 32 && i != -1 && y < 65; ++y) {
                        if (i == 95) {
                            i = 32;
                        }

                        s[y] = (char)i;
                        i = reader.read();
                    }

                    // The string always has 65 chars; slots past the name stay '\0'.
                    o.setUserName(String.valueOf(s));
                    double longi = 0.0D;
                    char[] value = new char[30];
                    i = reader.read();

                    for(y = 0; i != 32 && i != -1 && y < 30; ++y) {
                        value[y] = (char)i;
                        i = reader.read();
                    }

                    // A value that does not parse ends the whole parse, and records added before
                    // it stay in the list.
                    try {
                        longi = Double.parseDouble(String.valueOf(value));
                    } catch (NumberFormatException e) {
                        Log.d("getComm", "error parsing longitude : " + String.valueOf(value));
                        return;
                    }

                    // The longitude is set only when the stream did not end inside the field.
                    if (i != -1) {
                        o.setLongitude(longi);
                    }

                    double lati = 0.0D;
                    value = new char[30];
                    i = (char)reader.read();

                    for(y = 0; i != 32 && i != -1 && y < 30; ++y) {
                        value[y] = (char)i;
                        i = reader.read();
                    }

                    try {
                        lati = Double.parseDouble(String.valueOf(value));
                    } catch (NumberFormatException e) {
                        Log.d("getComm", "error parsing latitude : " + String.valueOf(value));
                        return;
                    }

                    if (i != -1) {
                        o.setLatitude(lati);
                    }

                    value = new char[19];
                    // The date-time is a fixed 19-char block, read until full or the stream ends.
                    y = 0;
                    // read(char[], off, len) may return fewer chars than asked, so the offset
                    // advances until all 19 are in.
                    while (y < 19 && (i = reader.read(value, y, 19 - y)) != -1) {
                        y += i;
                    }
                    o.setDateTime(String.valueOf(value));
                    // Consumes the space after the date; the next read is the single digit of the
                    // first level.
                    i = reader.read();
                    i = (char)reader.read();

                    int number1;
                    try {
                        // i holds the char code, so the parse and the later minus 48 yield the
                        // digit: '3' is 51, "51" parses to 51, and 51 - 48 = 3.
                        number1 = Integer.parseInt(String.valueOf(i));
                    } catch (NumberFormatException e) {
                        Log.d("getComm", "error parsing int n1");
                        return;
                    }

                    number1 -= 48;
                    if (i != -1) {
                        o.setLevelOne(number1);
                    }

                    // Skips the separator, then reads the one-digit second level the same way.
                    i = reader.read();
                    i = (char)reader.read();

                    int number2;
                    try {
                        number2 = Integer.parseInt(String.valueOf(i));
                    } catch (NumberFormatException e) {
                        Log.d("getComm", "error parsing int n2");
                        return;
                    }

                    number2 -= 48;
                    if (i != -1) {
                        o.setLevelTwo(number2);
                    }

                    i = reader.read();
                    value = new char[40];
                    i = (char)reader.read();

                    for(y = 0; i != 32 && i != -1 && y < 40; ++y) {
                        value[y] = (char)i;
                        i = reader.read();
                    }

                    // The image name takes up to 40 chars and is set only if the stream continues.
                    if (i != -1) {
                        o.setImageName(String.valueOf(value));
                    }

                    // Temperature and humidity are kept as text of up to 10 chars each.
                    value = new char[10];
                    i = (char)reader.read();

                    for(y = 0; i != 32 && i != -1 && y < 10; ++y) {
                        value[y] = (char)i;
                        i = reader.read();
                    }

                    if (i != -1) {
                        o.setTemperature(String.valueOf(value));
                    }

                    value = new char[10];
                    i = (char)reader.read();

                    for(y = 0; i != 32 && i != -1 && y < 10; ++y) {
                        value[y] = (char)i;
                        i = reader.read();
                    }

                    if (i != -1) {
                        o.setHumidity(String.valueOf(value));
                    }

                    // The comment ends at the next space, which is why its own spaces arrive
                    // encoded as '_'.
                    String com = "";
                    i = (char)reader.read();

                    while(true) {
                        if (i == 32 || i == -1) {
                            if (i != -1) {
                                o.setComment(com);
                            }

                            // Four single-digit fields follow, each after one separator read and
                            // converted by subtracting 48, e.g. '2' gives 2.
                            i = reader.read();
                            if (i != -1) {
                                i -= 48;
                                o.setViaMode(i);
                            }

                            i = reader.read();
                            i = reader.read();
                            if (i != -1) {
                                i -= 48;
                                o.setQuality(i);
                            }

                            i = reader.read();
                            i = reader.read();
                            if (i != -1) {
                                i -= 48;
                                o.setSourceType(i);
                            }

                            i = reader.read();
                            i = reader.read();
                            if (i != -1) {
                                i -= 48;
                                o.setSignalCount(i);
                            }

                            i = reader.read();
                            int observationId = 0;

                            // Decimal digits up to a space, e.g. "125" gives 125; 0 means no id
                            // and is not set.
                            for(i = reader.read(); i != 32 && i != -1; i = reader.read()) {
                                i -= 48;
                                observationId = observationId * 10 + i;
                            }

                            if (i != -1 && observationId != 0) {
                                o.setOwnerId(observationId);
                            }

                            s = new char[65];
                            // Only the char after the id decides whether the record is kept; if
                            // the stream ended there, the filled record is dropped.
                            i = reader.read();
                            if (i != -1) {
                                this.observations.add(o);
                            }

                            // Skips five more chars before the next record's user name starts.
                            for(y = 0; y < 5; ++y) {
                                i = reader.read();
                            }

                            // Each record gets a new object because the list keeps references to
                            // the earlier ones.
                            o = new ObservationAmmateur();
                            break;
                        }

                        // a backslash is skipped
                        if (i == 92) {
                            i = reader.read();
                        } else {
                            if (i == 95) {
                                i = 32;
                            }

                            com = com + (char)i;
                            i = reader.read();
                        }
                    }
                }

                // Reached only when end of stream is seen at the start of a record.
                reader.close();
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closes the stream on every return, also after a field that does not parse
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public final InputStream openRemoteStream() {
        try {
            // Posts the form body cmd=1 and returns the response stream, or null on any exception.
            URL url = new URL("https://www.weather-site.example/includes/appli-weather.php?version=0-7-0");
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));

            writer.write("cmd=1");
            writer.flush();
            writer.close();
            os.close();
            conn.connect();
            // Reading the code completes the request; HttpURLConnection.getInputStream then throws
            // for statuses of 400 and above, which the catch turns into null.
            Log.e("GetComm", String.valueOf(conn.getResponseCode()));
            // Kept in the field so fetchObservations can close it in its finally block.
            this.response = conn.getInputStream();
            return this.response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public Void fetchObservations(Void... params) {
        OutputStream os = null;
        try {
            // The cache file sits in the app's external cache directory under a fixed name,
            // written by the download path and read by the cache path.
            File obsFile = new File(this.appContext.getExternalCacheDir(), "obsammat.txt");
            byte[] buf;
            if (this.storageMounted) {
                if (this.useCache) {
                    // Parses the previous download with no network access.
                    this.parseObservations(new BufferedInputStream(new FileInputStream(obsFile)));
                } else {
                    os = new BufferedOutputStream(new FileOutputStream(obsFile));
                    buf = new byte[1024];
                    InputStream rs = this.openRemoteStream();
                    // If the download fails the file is closed empty and parsing it yields no
                    // records.
                    // Its time stamp is cleared then, so that the next load downloads again.
                    if (rs == null) PreferenceManager.getDefaultSharedPreferences(this.appContext).edit().putLong("obsammat", 0L).apply();
                    if (rs != null) {
                        int i;
                        // Copies in 1024-byte chunks and checks cancellation after each written
                        // chunk, so the loop ends with i at -1 only at end of stream.
                        do {
                            i = rs.read(buf);
                            if (i == -1) {
                                break;
                            }

                            os.write(buf, 0, i);
                        } while (!this.isCancelled());

                        // a cancelled download is not parsed
                        if (i != -1) {
                            // Leaves the file incomplete and skips delivery-side parsing; the file
                            // and response are still closed in finally.
                            return null;
                        }
                    }

                    // Closed before reading back so every buffered byte is in the file; finally
                    // closes os again.
                    os.close();
                    this.parseObservations(new BufferedInputStream(new FileInputStream(obsFile)));
                }
            } else {
                // A null stream from openRemoteStream makes the InputStreamReader constructor
                // throw, which parseObservations catches, so no records result.
                this.parseObservations(this.openRemoteStream());
            }
        } catch (IOException e) {
            // ignored
        } catch (OutOfMemoryError e) {
            // ignored
        } finally {
            // Closes the cache file and the network stream whichever branch ran.
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (this.response != null) {
                try {
                    this.response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        return null;
    }

    @Override
    public Object doInBackground(Object[] params) {
        // The return is always null; results travel only through the observations field.
        return this.fetchObservations();
    }

    @Override
    public void onPostExecute(Object result) {
        // deliverResult reads the observations field, not this null argument.
        this.deliverResult((Void) result);
    }
}
