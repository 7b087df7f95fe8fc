/*
 * Checks the observation deposit flow started from the community map. It covers the login demanded
 * before the form, the multi-level choice dialogs, the year a chosen date maps to, camera and
 * shared photos, and the multipart upload. loggedIn() writes a session to preferences before the
 * activity starts, and depositAt() opens the form from a map marker. choose() answers whichever
 * list dialog opened last, so its calls must follow the order in which the form opens its dialogs.
 * Uploads are read back from ObservationHost or captured by a handler of the test's own.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import app.fragments.DepositFragment;
import app.fragments.LoginFragment;
import app.fragments.ObservationMapFragment;
import standin.ObservationHost;
import standin.StandInServer;

/** Issue 9, jobs 2-4: the deposit form, its photo and the upload. */
@RunWith(RobolectricTestRunner.class)
public class DepositTest {

    /** Each test has its own storage folders: FileProvider must not keep an earlier test's (it caches them). */
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // sCache is a private static field, so it is reached by reflection and emptied before each
        // test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A session as the login leaves it in the settings, read by the app at its next start (same version). */
    static void loggedIn(String email, String hash, String pseudo, String userId, int admin) {
        // commit() rather than apply() writes the values synchronously, so they are in place
        // before the activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("email", email).putString("pwd", hash).putString("pseudo", pseudo)
                .putString("userid", userId).putInt("admin", admin).putInt("version", 224).commit();
    }

    /** Long press on the map, then a tap on the marker placed there. */
    static void depositAt(ObservationMapFragment map, double latitude, double longitude) {
        // placeDepositMarker plays the long press. Tapping the marker it leaves opens the login
        // page or the form, depending on whether a session exists.
        map.placeDepositMarker(new LatLng(latitude, longitude));
        map.onMarkerClicked(map.depositMarker);
        AppHost.settle(300);
    }

    static String text(View form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /**
     * Always acts on the latest alert dialog, so when a choice opens a follow-up list, the next
     * call answers that list.
     */
    static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    @Test
    public void depositFromTheMapAsksForLoginFirstThenTheFormShowsEachChoice() throws Exception {
        UltraMainActivity activity = CommunityMapTest.start();
        depositAt(CommunityMapTest.openMap(activity), 49.2, 2.3);
        // Without a session the deposit goes to the login page first. After login the form takes
        // its place, as the next lines read.
        assertTrue(activity.currentFragment() instanceof LoginFragment);
        AccountTest.login(activity, AccountTest.LEA, "pluie2024");

        DepositFragment deposit = (DepositFragment) activity.currentFragment();
        View form = deposit.getView();
        assertEquals("Choisir", text(form, R.id.buttonetape1));
        // The second step and the send button stay hidden until the first choice is made.
        assertEquals(View.GONE, form.findViewById(R.id.buttonetape2).getVisibility());
        assertEquals(View.GONE, form.findViewById(R.id.sendObs).getVisibility());

        form.findViewById(R.id.datebutton).performClick();
        // The label of item 1 of the date list is kept to compare with the button text once it is
        // chosen.
        CharSequence hourBefore = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1];
        choose(1);
        assertEquals(hourBefore.toString(), text(form, R.id.datebutton));
        form.findViewById(R.id.buttonetape1).performClick();
        choose(4); // strong wind: the second level's list opens by itself
        assertEquals("Vent fort", text(form, R.id.buttonetape1));
        // Answers the second-level list that opened by itself after "Vent fort".
        choose(1);
        assertEquals("Direction et vitesse estimées", text(form, R.id.buttonetape2));
        form.findViewById(R.id.buttonNiv3bis).performClick();
        choose(5);
        assertEquals("ESE", text(form, R.id.buttonNiv3bis));
        // The send button appears once the direction, the last choice, is set.
        assertEquals(View.VISIBLE, form.findViewById(R.id.sendObs).getVisibility());

        // a December evening chosen just after New Year belongs to last year
        ((EditText) form.findViewById(R.id.editText2)).setText("80");
        deposit.setDate("Le 31/12 à 23h");
        Calendar now = Calendar.getInstance();
        // If the test runs in December, 31 December at 23h falls in the current year. In any other
        // month that moment is still ahead, so the expected year is the previous one.
        int year = now.get(Calendar.YEAR) - (now.get(Calendar.MONTH) == Calendar.DECEMBER ? 0 : 1);
        // Element 3 of the record is the date, written as year-12-31.
        assertEquals(year + "-12-31", deposit.buildRecord()[3]);
    }

    @Test
    public void cameraPhotoShowsCanBeRemovedAndIsSentReencodedWithTheObservation() throws Exception {
        loggedIn(AccountTest.LEA, AccountTest.LEA_HASH, "LeaM", "1017", 0);
        UltraMainActivity activity = CommunityMapTest.start();
        depositAt(CommunityMapTest.openMap(activity), 49.31, 2.71);
        View form = activity.currentFragment().getView();
        // as on a device, the public folders are in the external storage (and the camera's folder exists)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").mkdirs();

        takePhoto(activity);
        assertEquals(View.VISIBLE, form.findViewById(R.id.imgdisp).getVisibility());
        assertNotNull(((ImageView) form.findViewById(R.id.imgdisp)).getDrawable());
        assertEquals(View.VISIBLE, form.findViewById(R.id.checkImg).getVisibility());
        // The remove button hides the preview and clears the activity's image URI.
        form.findViewById(R.id.delImg).performClick();
        assertEquals(View.GONE, form.findViewById(R.id.imgdisp).getVisibility());
        assertNull(activity.getImageUri());

        takePhoto(activity);
        ((CheckBox) form.findViewById(R.id.checkImg)).setChecked(true);
        form.findViewById(R.id.buttonetape1).performClick();
        // Takes the first item at each of the two levels.
        choose(0);
        choose(0);
        ((EditText) form.findViewById(R.id.editText2)).setText("21");
        ((EditText) form.findViewById(R.id.editCommentaire)).setText("Grand soleil");
        form.findViewById(R.id.sendObs).performClick();
        // The upload of the record and the photo gets up to 2000 ms.
        AppHost.settle(2000);

        assertEquals("Observation envoyée, merci !", ShadowToast.getTextOfLatestToast());
        List<ObservationHost.Observation> all = ObservationHost.all();
        ObservationHost.Observation sent = all.get(all.size() - 1);
        assertEquals("LeaM", sent.user);
        assertEquals(49.31, sent.latitude, 1e-9);
        // Spaces in the comment arrive as underscores.
        assertEquals("Grand_soleil", sent.comment);
        // The app re-encodes the photo into a file in the external cache whose name starts with
        // IMG_C_. Exactly one such file is expected, and the server must hold exactly its bytes.
        File[] encoded = activity.getExternalCacheDir().listFiles((dir, name) -> name.startsWith("IMG_C_"));
        assertEquals(1, encoded.length);
        assertArrayEquals(Files.readAllBytes(encoded[0].toPath()), ObservationHost.photo(sent.image));
        // The new observation shows on the map right after it is sent.
        assertTrue(CommunityMapTest.shownIds(activity).contains(sent.id));
    }

    @Test
    public void anObservationWithoutPhotoEndsItsFormWithTheClosingBoundary() throws Exception {
        loggedIn(AccountTest.LEA, AccountTest.LEA_HASH, "LeaM", "1017", 0);
        UltraMainActivity activity = CommunityMapTest.start();
        depositAt(CommunityMapTest.openMap(activity), 49.31, 2.71);
        View form = activity.currentFragment().getView();
        form.findViewById(R.id.buttonetape1).performClick();
        choose(0);
        choose(0);
        String[] sent = {""};
        try (AutoCloseable host = AppHost.hostAnswering(exchange -> {
            // ISO-8859-1 maps each byte to one char, so the multipart body turns into text without
            // decoding errors.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // Only the body posted to the upload endpoint is kept; every request gets the same
            // one-byte reply "0".
            if (exchange.getRequestURI().getPath().endsWith("app-endpoint.php")) sent[0] = body;
            exchange.sendResponseHeaders(200, 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write('0');
            }
        })) {
            form.findViewById(R.id.sendObs).performClick();
            AppHost.settle(2000);
        }
        assertEquals("Observation envoyée, merci !", ShadowToast.getTextOfLatestToast());
        // Even with no image part, the body ends with CRLF, two dashes, the boundary "*****", two
        // dashes and CRLF.
        assertTrue(sent[0], sent[0].endsWith("\r\n--*****--\r\n"));
    }

    @Test
    public void aSharedImageOpensTheMapAndShowsOnTheDepositForm() throws Exception {
        loggedIn(AccountTest.LEA, AccountTest.LEA_HASH, "LeaM", "1017", 0);
        AppHost.server();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The file goes into the external cache, which the FileProvider below turns into a content
        // URI under that authority.
        File shared = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "partage.jpg");
        Files.write(shared.toPath(), StandInServer.image("partage", 800, 600, "jpg"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.braleno.meteo60.m60fileprovider", shared));
        // Starting with ACTION_SEND and an image stream opens the map page directly, which
        // depositAt uses next.
        UltraMainActivity activity = Robolectric.buildActivity(UltraMainActivity.class, send).setup().get();
        AppHost.settle(1500);

        depositAt((ObservationMapFragment) activity.currentFragment(), 48.95, 2.05);
        View form = activity.currentFragment().getView();
        assertEquals(View.VISIBLE, form.findViewById(R.id.imgdisp).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.checkImg).getVisibility());
    }

    /** The camera button, the camera writing its photo where it was told, and the result. */
    static void takePhoto(UltraMainActivity activity) throws Exception {
        // Called with null, as from the camera button, it starts the capture activity for a
        // result, and that request is read next.
        activity.setImageBis(null);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The app chose the output URI. The test writes a 1600 x 1200 JPEG there, as a camera
        // would.
        Uri target = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(target)) {
            out.write(StandInServer.image("photo", 1600, 1200, "jpg"));
        }
        // Delivers RESULT_OK for the capture intent, and the form then shows the photo.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        AppHost.settle(200);
    }
}
