/*
 * Shows a login form and switches it between a logged-out view (email and password fields, sign-up
 * controls) and a logged-in view (a disconnect button and the user's name). onAttach keeps the
 * host activity. onStart caches the inflated view in rootView, hides gotocom and switches to
 * logged-in mode when the activity already holds an email. showLoggedIn, showLoggedOut and
 * getCredentials all read their views through rootView, so they must run only after onStart.
 * Pressing Enter in the password field hands the login to activity.connexion.
 */
package app.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

public class LoginFragment extends Fragment {

    /**
     * Set in onAttach by casting the host, so hosting this fragment in any other activity throws
     * ClassCastException there.
     */
    public UltraMainActivity activity;
    /**
     * Null until onStart runs, and every show and read method dereferences it.
     */
    public View rootView;

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        activity = (UltraMainActivity) act;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.connexion, container, false);
    }

    /**
     * Hides the input and sign-up controls, turns the button into a disconnect button and shows
     * the name from getUserPseudo.
     */
    public void showLoggedIn() {
        final EditText editText = rootView.findViewById(R.id.email);
        final EditText pwd = rootView.findViewById(R.id.pwd);
        final Button connect = rootView.findViewById(R.id.connect);
        final Button gotocom = rootView.findViewById(R.id.gotocom);
        final TextView info = rootView.findViewById(R.id.info);
        final Button mdpo = rootView.findViewById(R.id.mdpo);
        final Button inscription = rootView.findViewById(R.id.inscription);
        final TextView nb = rootView.findViewById(R.id.nb);


        mdpo.setVisibility(View.GONE);
        inscription.setVisibility(View.GONE);
        nb.setVisibility(View.GONE);


        editText.setVisibility(View.GONE);
        pwd.setVisibility(View.GONE);
        connect.setText(getResources().getString(R.string.deconnexion));
        // getUserPseudo supplies the text on the second line.
        info.setText(getResources().getString(R.string.nowconnected) + "\n" + activity.getUserPseudo());
        gotocom.setVisibility(View.VISIBLE);
        // Each mode hands setLoginLabel the label now on the connect button.
        activity.setLoginLabel(getResources().getString(R.string.deconnexion));
    }

    /**
     * Returns a new array each call: index 0 holds the email text and index 1 the password, with
     * empty fields giving empty strings.
     */
    public String[] getCredentials() {
        String[] creds = new String[2];
        EditText editText = rootView.findViewById(R.id.email);
        EditText pwd = rootView.findViewById(R.id.pwd);
        creds[0] = String.valueOf(editText.getText());
        creds[1] = String.valueOf(pwd.getText());
        return creds;
    }


    public void showLoggedOut() {
        final EditText editText = rootView.findViewById(R.id.email);
        final EditText pwd = rootView.findViewById(R.id.pwd);
        final Button connect = rootView.findViewById(R.id.connect);
        final Button gotocom = rootView.findViewById(R.id.gotocom);
        final TextView info = rootView.findViewById(R.id.info);
        final Button mdpo = rootView.findViewById(R.id.mdpo);
        final Button inscription = rootView.findViewById(R.id.inscription);
        final TextView nb = rootView.findViewById(R.id.nb);


        mdpo.setVisibility(View.VISIBLE);
        inscription.setVisibility(View.VISIBLE);
        nb.setVisibility(View.VISIBLE);


        editText.setVisibility(View.VISIBLE);
        pwd.setVisibility(View.VISIBLE);
        connect.setText(getResources().getString(R.string.connexion));
        // Clears the name line that showLoggedIn wrote.
        info.setText("");
        gotocom.setVisibility(View.GONE);
        activity.setLoginLabel(getResources().getString(R.string.connexion));
    }


    @Override
    public void onStart() {
        super.onStart();
        rootView = getView();
        Button gotocom = rootView.findViewById(R.id.gotocom);
        // gotocom starts hidden on every start, and only showLoggedIn reveals it again.
        gotocom.setVisibility(View.GONE);


        // A non-empty stored email means a session already exists; otherwise the inflated layout
        // is left as the logged-out form without calling showLoggedOut. A null email would throw
        // NullPointerException here.
        if (!activity.getUserEmail().equalsIgnoreCase("")) {
            showLoggedIn();
        }
        final EditText pwd = rootView.findViewById(R.id.pwd);
        // setOnKeyListener replaces any listener from an earlier onStart, so repeated starts do
        // not stack handlers.
        pwd.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Connect.
                    activity.connexion(null);
                    // Consuming the Enter key-down stops the field from handling it too; key-ups
                    // and other keys return false and reach the EditText as usual.
                    return true;
                }
                return false;
            }
        });
    }


}
