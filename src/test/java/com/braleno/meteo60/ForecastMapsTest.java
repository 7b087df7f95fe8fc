/*
 * Drives the forecast-map screen and checks the address of each map loaded into its WebView. The
 * first test opens map 1, takes the run token out of that address, then moves by buttons and the
 * seek bar, expecting every later address to carry the same token. The second test feeds fixed
 * text to WebPageLoadTask.readDigits and LegendLoader.parseLegend.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Objects;
import java.util.regex.Pattern;

import app.fragments.ForecastFragment;
import app.fragments.LegendLoader;
import app.fragments.WebPageLoadTask;

@RunWith(RobolectricTestRunner.class)
public class ForecastMapsTest {

    private static final String MAPS = "https://www.weather-maps.example/previsions/cartes-autos/grandes_cartes/previsions_carte_C";

    /**
     * Gives null while the screen has no R.id.webView1; otherwise the last URL the shadowed
     * WebView was asked to load.
     */
    private static String shownMap(UltraMainActivity activity) {
        WebView view = activity.findViewById(R.id.webView1);
        return view == null ? null : shadowOf(view).getLastLoadedUrl();
    }

    /** Does what the user does, then waits (3 s at most) for the map shown to change; gives the map shown. */
    private static String after(UltraMainActivity activity, Runnable action) {
        String before = shownMap(activity);
        action.run();
        // Polls at most 30 times, 100 ms apart, and stops as soon as the map shown differs from
        // before. If the action leaves the map unchanged, the full 3 s pass and the same address
        // comes back.
        for (int i = 0; i < 30 && Objects.equals(before, shownMap(activity)); i++) {
            AppHost.settle(100);
        }
        return shownMap(activity);
    }

    @Test
    public void mapsOneToNineteenByButtonsAndSeekBarEachWithTheTokenOfTheRun() throws Exception {
        AppHost.server();
        UltraMainActivity activity = Robolectric.buildActivity(UltraMainActivity.class).setup().get();
        String first = after(activity, () -> activity.selectMenuItem(0, 1));
        assertTrue(activity.currentFragment() instanceof ForecastFragment);
        assertTrue(first, first.matches(Pattern.quote(MAPS + "1_") + "\\d+\\.png"));
        // Keeps what lies between "C1_" and the 4 characters of ".png". For an address ending
        // "C1_26080112.png", the token is "26080112".
        String token = first.substring((MAPS + "1_").length(), first.length() - 4);
        // The address must be one the server actually answers with 200, not just a well-formed
        // one.
        assertEquals(200, ((HttpURLConnection) new URL(first).openConnection()).getResponseCode());
        TextView legend = activity.findViewById(R.id.legende1);
        // Waits up to 3 s for the legend text to become non-empty before checking it.
        for (int i = 0; i < 30 && legend.getText().length() == 0; i++) {
            AppHost.settle(100);
        }
        assertTrue(legend.getText().toString().contains(" at 06h00"));

        // the seek bar's indicator names the half-day of the map, map 1 being the one now running
        ForecastFragment maps = (ForecastFragment) activity.currentFragment();
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        maps.onStartTrackingTouch(seekBar);
        Calendar now = Calendar.getInstance();
        String[] days = {"lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche"};
        // Calendar numbers Sunday 1 to Saturday 7, so (day + 5) % 7 puts Monday (2) at index 0 and
        // Sunday (1) at 6. In the afternoon (AM_PM 1) "bis" is appended, so a Tuesday afternoon
        // looks up the string resource "mardibis".
        String slot = days[(now.get(Calendar.DAY_OF_WEEK) + 5) % 7] + (now.get(Calendar.AM_PM) == 1 ? "bis" : "");
        assertEquals(activity.getString(activity.getResources().getIdentifier(slot, "string", activity.getPackageName())),
                ((TextView) activity.findViewById(R.id.currentnum)).getText().toString());

        assertEquals(MAPS + "2_" + token + ".png", after(activity, () -> activity.findViewById(R.id.next).performClick()));
        // The map number moved to is stored under "jc".
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("jc", 0));
        seekBar.setProgress(seekBar.getMax());
        // Dragging to the maximum and releasing shows map 19.
        assertEquals(MAPS + "19_" + token + ".png", after(activity, () -> maps.onStopTrackingTouch(seekBar)));
        // Next on map 19 changes nothing, so after waits its full 3 s and the address stays that
        // of map 19.
        assertEquals(MAPS + "19_" + token + ".png", after(activity, () -> activity.findViewById(R.id.next).performClick()));
        assertEquals(MAPS + "18_" + token + ".png", after(activity, () -> activity.findViewById(R.id.prev).performClick()));

        // the token can't be had: the map shown stays, no address is made of the failure
        String port = System.getProperty("standin.port");
        // With the port property at 1, the token can't be had, and the previous map must stay. The
        // finally block puts the earlier value back.
        System.setProperty("standin.port", "1");
        try {
            assertEquals(MAPS + "18_" + token + ".png", after(activity, () -> activity.findViewById(R.id.prev).performClick()));
        } finally {
            System.setProperty("standin.port", port);
        }
    }

    @Test
    public void theTokenAndTheLegendAreReadAsTheirFilesAreWritten() throws Exception {
        WebPageLoadTask task = new WebPageLoadTask(null, null, null, "", "");
        // With a limit of 10, at most 9 digits are kept. Reading stops at a line end, and text
        // that starts with no digit gives an empty string.
        assertEquals("123456789", task.readDigits(stream("1234567890123\n"), 10));
        assertEquals("26080112", task.readDigits(stream("26080112\n"), 10));
        assertEquals("", task.readDigits(stream("<html>"), 10));

        // labels of up to 30 characters, each followed by "à" and the 6 characters after ';'
        String[] legend = new LegendLoader(new TextView[4]).parseLegend(stream(
                "Prévisions du Lundi 3 Août &C1; 06h00|\r\nMardi 4 Août &C3; 06h00|\r\n"
                        + "Mercredi 5 Août &C5; 06h00|\r\nJeudi 6 Août &C7; 06h00|\r\n"), 200);
        // NUL characters are removed before comparing. "&C1;" becomes "à" followed by the 6
        // characters after ';' (here " 06h00"), and the closing '|' and CRLF are dropped.
        assertEquals("Prévisions du Lundi 3 Août à 06h00", legend[0].replace("\0", ""));
        assertEquals("Jeudi 6 Août à 06h00", legend[3].replace("\0", ""));
    }

    private static ByteArrayInputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
