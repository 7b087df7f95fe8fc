/*
 * Drives the login screen of UltraMainActivity and checks each toast it shows, what a successful
 * login writes to the default shared preferences and that logout clears it. The login() helper
 * fills both fields, taps the button and waits, so every check reads the latest toast. The second
 * test swaps the server for a handler of its own to feed the login empty or incomplete replies.
 * Both tests reach the screen the same way, through the drawer entry at group 7, item 2.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import app.fragments.LoginFragment;

/** Issue 9, job 1: login and logout (accounts: stubs/data/community/accounts.txt). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The account seeded on the server. The deposit tests of this package log in with it or
     * preload its session.
     */
    static final String LEA = "lea.martin@example.org";
    /**
     * The value the app stores under "pwd" after this account logs in. The tests compare it only
     * as an opaque string.
     */
    static final String LEA_HASH = "9f509020b680b11ddf7e3e23a990305356b24ad300129c3fcd6f9025a3336461";

    /** Types into the login screen and taps its button; returns the toast shown. */
    static String login(UltraMainActivity activity, String email, String password) {
        View screen = activity.currentFragment().getView();
        ((EditText) screen.findViewById(R.id.email)).setText(email);
        ((EditText) screen.findViewById(R.id.pwd)).setText(password);
        screen.findViewById(R.id.connect).performClick();
        // Idles the main looper for up to 800 ms while the login request runs. If the request has
        // not finished by then, the toast read next is an earlier one.
        AppHost.settle(800);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void loginKeepsTheSessionRefusalsSayWhyAndLogoutClearsIt() throws Exception {
        UltraMainActivity activity = CommunityMapTest.start();
        activity.selectMenuItem(7, 2);
        AppHost.settle(300);
        assertTrue(activity.currentFragment() instanceof LoginFragment);

        assertEquals("Veuillez remplir tous les champs", login(activity, LEA, ""));
        assertEquals("Utilisateur inconnu", login(activity, "personne@example.org", "pluie2024"));
        assertEquals("Mot de passe incorrect", login(activity, LEA, "soleil"));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the login is refused with its own message. The saved NetworkInfo
        // is put back so that the following login can go through.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("Pas de connexion Internet", login(activity, LEA, "pluie2024"));
        shadowOf(cm).setActiveNetworkInfo(network);

        assertEquals("Vous êtes connecté", login(activity, LEA, "pluie2024"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(LEA, prefs.getString("email", ""));
        assertEquals(LEA_HASH, prefs.getString("pwd", ""));
        assertEquals("LeaM", prefs.getString("pseudo", ""));
        assertEquals("1017", prefs.getString("userid", ""));
        // The default of -1 proves the key was written: the admin level from the reply is stored
        // as an int, 0 for this account.
        assertEquals(0, prefs.getInt("admin", -1));
        View screen = activity.currentFragment().getView();
        assertEquals("Vous êtes connecté :\nLeaM", ((TextView) screen.findViewById(R.id.info)).getText().toString());

        // Once a session exists, the same button logs out without any request, which is why the
        // toast is read without settling.
        screen.findViewById(R.id.connect).performClick();
        assertEquals("Vous êtes déconnecté", ShadowToast.getTextOfLatestToast());
        assertEquals("", prefs.getString("email", "x"));
        assertEquals("", prefs.getString("pwd", "x"));
        // The visible email field shows that the form is back in its logged-out state.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.email).getVisibility());

        screen.findViewById(R.id.inscription).performClick();
        assertEquals("https://www.forecast.example/auth/create_user", shadowOf(activity).getNextStartedActivity().getDataString());
        screen.findViewById(R.id.mdpo).performClick();
        assertEquals("https://www.forecast.example/auth/forgot_password", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void anEmptyOrShortReplyIsAConnectionError() throws Exception {
        UltraMainActivity activity = CommunityMapTest.start();
        activity.selectMenuItem(7, 2);
        AppHost.settle(300);
        // A one-element array lets the handler lambda see a reply that the test changes later.
        String[] reply = {""};
        try (AutoCloseable host = AppHost.hostAnswering(exchange -> {
            byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells sendResponseHeaders there is no body, which is used for the
            // empty reply. Any other length is sent exactly.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        })) {
            assertEquals("Erreur de connexion", login(activity, LEA, "pluie2024"));
            // Clearing the toasts keeps the second assertion from passing on the toast left by the
            // first.
            ShadowToast.reset();
            reply[0] = "0 LeaM 1017\n"; // the admin level is missing
            assertEquals("Erreur de connexion", login(activity, LEA, "pluie2024"));
        }
    }
}
