/*
 * Shows a city's forecast web page inside a WebView and keeps the user on the forecast pages for
 * that city. onAttach keeps the host activity, and onStart does all the wiring each time the
 * fragment starts: it reads the city and forecast type from default shared preferences, builds and
 * loads the page URL, and installs a chrome client for load progress and a view client that
 * filters requests and links. The navigating flag is set when a link to another allowed forecast
 * page is followed and cleared by goBack, and getNavigating exposes it to callers. Choosing a type
 * in the button's dialog hands the new type to the activity, and onStart also shows at most one
 * startup message.
 */
package app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import model.ForecastType;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.braleno.meteo60.Meteo60;
import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class ForecastFragment2 extends Fragment {
    public String currentUrl;
    public ForecastType forecastType;
    /**
     * Indexed by the position the user picks in the type dialog, so the order here must match the
     * entries of R.array.affichage_prevs_options.
     */
    public final ForecastType[] forecastTypes = {
            ForecastType.PREVS_10_JOURS,
            ForecastType.PREVS_2_JOURS,
            ForecastType.PREVS_AGRICOLES,
            ForecastType.PREVS_AGRICOLES_2_JOURS,
            ForecastType.PREVS_ALTITUDE_MONTAGNE
    };
    public View rootView;
    public FloatingActionButton typeButton;
    public WebView webView;
    public UltraMainActivity mainActivity;
    /**
     * True once the page has followed a link to another allowed forecast page, and false again
     * after goBack.
     */
    public Boolean navigating = false;

    /**
     * Builds a URL slug one character at a time, so the result has the input's length: spaces and
     * apostrophes become '-', the listed accented letters become plain ones, and then everything
     * is lowercased. Example: "Saint-Just en Chaussée" gives "saint-just-en-chaussee". Only 'É' is
     * handled among capital accented letters, so a capital such as 'È' is lowercased to 'è' and
     * stays accented.
     */
    public static String slugify(String name) {
        char[] translatedchars = new char[name.length()];
        char specialcar = ' ';
        for (int i = 0; i < name.length(); i++) {
            specialcar = name.charAt(i);
            switch (specialcar) {
                case ' ':
                case '\'':
                    translatedchars[i] = '-';
                    break;
                case 'é':
                case 'è':
                case 'ê':
                case 'ë':
                case 'É':
                    translatedchars[i] = 'e';
                    break;
                case 'ï':
                case 'î':
                    translatedchars[i] = 'i';
                    break;
                case 'à':
                    translatedchars[i] = 'a';
                    break;
                case 'ÿ':
                    translatedchars[i] = 'y';
                    break;
                default:
                    translatedchars[i] = specialcar;
                    break;

            }
        }
        return String.valueOf(translatedchars).toLowerCase(Locale.ENGLISH);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mainActivity = (UltraMainActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Returns a local view; the rootView field is filled later, in onStart, from getView().
        View rootView = inflater.inflate(R.layout.previsions_ville_layout, container, false);
        return rootView;
    }
    /**
     * Relies on rootView, so it only works after onStart has run.
     */
    public void goBack() {
        ((WebView) rootView.findViewById(R.id.webView1)).goBack();
        navigating = false;
    }
    @Override
    public void onStart() {
        super.onStart();

        // Every later lookup of the WebView, progress bar and button goes through this field.
        rootView = getView();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext());
        // With no saved city, the literal text "null" becomes the city part of the URL.
        String defaultVille = sharedPref.getString("ville", "null");
        // Enum valueOf throws IllegalArgumentException if the stored text is not the name of a
        // ForecastType constant.
        forecastType = ForecastType.valueOf(sharedPref.getString("newtypeprevision", ForecastType.PREVS_10_JOURS.name()));
        String ville = defaultVille;
        // With automatic location on, a stored page slug is used as it is; otherwise the stored
        // city name is slugified, unless it is blank or the text "null", in which case the saved
        // city stays.
        if (sharedPref.getBoolean("auto", false)) {
            String autoVille = sharedPref.getString("autoville", "");
            String autoVilleUrl = sharedPref.getString("autovilleUrl", "");
            if (StringUtils.isNotBlank(autoVilleUrl)) {
                ville = autoVilleUrl;
            } else if (StringUtils.isNotBlank(autoVille) && !autoVille.equals("null")) {
                ville = slugify(autoVille);
            }
        }
        webView = rootView.findViewById(R.id.webView1);
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.63 Safari/537.31");
        webSettings.setJavaScriptEnabled(true);
        final UltraMainActivity activity = mainActivity;
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                try {
                    // An IllegalStateException from the title update is ignored so that the
                    // progress bar below still moves.
                    activity.setTitle(mainActivity.getResources().getString(R.string.load) + progress + " %");
                } catch (IllegalStateException e) {
                }
                ProgressBar progressBar = rootView.findViewById(R.id.progressBar1);
                if (progressBar.getVisibility() == View.GONE) {
                    progressBar.setVisibility(View.VISIBLE);
                }
                progressBar.setProgress(progress);
                // Values above 97 count as loaded, so onPageLoaded can run more than once for one
                // page, for example at 98 and again at 100.
                if (progress > 97) {
                    activity.onPageLoaded();
                    if (progressBar.getVisibility() == View.VISIBLE) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
        // Example: domain + the type's path + "saint-just-en-chaussee" + ".html?appliAndroid". The
        // same path-slug-suffix pattern is what shouldOverrideUrlLoading lets through.
        this.currentUrl = getString(R.string.domain_url) + forecastType.getUrlPath() + ville + ".html?appliAndroid";
        webView.loadUrl(this.currentUrl);
        mainActivity.setForecastLabel(forecastType.getLabel());
        // Scales the 610-pixel-wide page set by the injected CSS to the screen width, in percent
        // with integer division: a 1080-pixel display gives 108000 / 610 = 177.
        int initialScale = (mainActivity.getDisplayWidth() * 100) / 610;
        webView.setInitialScale(initialScale);
        webSettings.setDisplayZoomControls(false);
        // A copy that the anonymous client can capture, since ville is reassigned above.
        String villeSlug = ville;
        webView.setWebViewClient(new WebViewClient() {
            // Closes the confirm dialog and hands the URL to whatever app handles ACTION_VIEW.
            private void openUrl(AlertDialog dialog, String url, DialogInterface dialogInterface, int i) {
                dialog.dismiss();
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // After every page load, adds a style element that fixes the body to 610px,
                // whitens the frames and hides the element with class pub_appli_inbetween.
                String str = "(function(){var css = document.createElement(\"style\");\n";
                view.evaluateJavascript(str + "css.type = \"text/css\";\ncss.innerHTML = \"body{background: none; width: 610px;} .cadre{\tbackground-color: white; border: none; width: 100%;} .graphique { width: 580px;} .bg_blanc {width: 580px;} .pub_appli_inbetween{display: none;}\";\ndocument.body.appendChild(css);})();", s -> ignoreResult(s));
            }

            // Any request whose path contains ".js" or "googleads" gets an empty text/javascript
            // body instead of the real resource; returning null lets the WebView fetch everything
            // else normally.
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return  (request.getUrl().getPath().contains(".js")
                        || request.getUrl().getPath().contains("googleads")) ?
                        new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream("".getBytes())) : null;
            }

            private void ignoreResult(String s) {
            }

            // Returning false lets the WebView load the URL itself; returning true cancels it.
            // Only the five forecast pages for the same city slug and URLs containing
            // "meteofrance" pass the test.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains(ForecastType.PREVS_10_JOURS.getUrlPath() + villeSlug + ".html?appliAndroid") ||
                        url.contains(ForecastType.PREVS_AGRICOLES.getUrlPath() + villeSlug + ".html?appliAndroid") ||
                        url.contains(ForecastType.PREVS_2_JOURS.getUrlPath() + villeSlug + ".html?appliAndroid") ||
                        url.contains(ForecastType.PREVS_AGRICOLES_2_JOURS.getUrlPath() + villeSlug + ".html?appliAndroid") ||
                        url.contains(ForecastType.PREVS_ALTITUDE_MONTAGNE.getUrlPath() + villeSlug + ".html?appliAndroid") ||
                        url.contains("meteofrance")) {
                    // Links containing "meteofrance" never load in the WebView: the user is asked
                    // first and, on confirm, the URL opens in an external app.
                    if (url.contains("meteofrance")) {
                        // Show a confirm dialog before leaving the app
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        String dialTitle = getResources().getString(R.string.vigilance_infos);
                        String dialButton = getResources().getString(R.string.continuer);
                        String negDialButton = getResources().getString(R.string.annuler);
                        String dialText = getResources().getString(R.string.cartevigm);

                        // Set dialog controls
                        final AlertDialog dialog = builder.create();
                        builder.setTitle(dialTitle);
                        builder.setMessage(dialText)
                                .setPositiveButton(dialButton, (di, wh) -> openUrl(dialog, url, di, wh))
                                .setNegativeButton(negDialButton, (di, wh) -> dialog.dismiss());
                        builder.show();
                        return true;
                    }
                    // Following a link to another allowed forecast page marks the fragment as
                    // navigating, which goBack later clears.
                    navigating = true;
                    return false;
                }
                // Any other page is blocked
                return true;
            }
        });
        // The floating button opens the forecast type dialog.
        this.typeButton = rootView.findViewById(R.id.type_affichage_prevs);
        this.typeButton.setOnClickListener(this::showTypeMenu);
        mainActivity.refreshAll();
        mainActivity.loadSavedVille();

        // The && short-circuits, so the second popup is only tried when the first was not shown,
        // and the welcome snackbar appears only when neither was; at most one of the three shows
        // per start.
        if (!showInfoPopupOnce("prev2j", getString(R.string.prev2j_info_popup)) && !showInfoPopupOnce("prevAgri", getString(R.string.agricole_info_popup))) {
            mainActivity.showWelcomeSnackbar();
        }
        mainActivity.checkPermissionsOnUiThread();
    }

    public Boolean getNavigating() {
        return navigating;
    }
    @Override
    public void onStop() {
        super.onStop();
        // Stops any page still loading when the fragment leaves the screen.
        this.webView.stopLoading();
    }
    /**
     * The position i picks the matching entry of forecastTypes; the activity applies the change.
     */
    public final void selectForecastType(DialogInterface dialogInterface, int i) {
        // Called on AlertDialog Item selection
        this.mainActivity.setForecastType(forecastTypes[i]);
    }

    public final void showTypeMenu(View view) {
        // Called on FloatingActionButton click
        AlertDialog.Builder builder = new AlertDialog.Builder(Meteo60.getActivityContext());
        builder.setTitle(getResources().getString(R.string.affichage_prevs_title));
        builder.setAdapter(new IconArrayAdapter(Meteo60.getAppContext(), getResources().getStringArray(R.array.affichage_prevs_options), 2), (dialogInterface, i) -> selectForecastType(dialogInterface, i));
        builder.create().show();
    }

    /**
     * Shows the message as a long snackbar when more than a week has passed since the last showing
     * and the user has swiped it away fewer than two times. Example: last shown 8 days ago with
     * one swipe so far, so it shows, and a second swipe raises the count to 2 and stops it for
     * good. The show time is saved and true returned even when an InflateException stops the
     * snackbar.
     */
    public final Boolean showInfoPopupOnce(String prefKey, String message) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext());
        long showTime = sharedPref.getLong(prefKey + "_lastShow", 0);
        int nbDismissed = sharedPref.getInt(prefKey + "_nbdismissed", 0);
        // Si la dernière fois était il y a plus d'une semaine et moins de 2 fois ont été désactivées
        long currentTime = java.util.Calendar.getInstance().getTimeInMillis();
        if (showTime + DateUtils.WEEK_IN_MILLIS < currentTime && nbDismissed < 2) {
            try {
                Snackbar snackbar = Snackbar.make(mainActivity.findViewById(R.id.coordinatorLayout), message, Snackbar.LENGTH_LONG);
                snackbar.addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        // Only a swipe counts as a dismissal; timing out or being replaced does
                        // not.
                        if (event == Snackbar.Callback.DISMISS_EVENT_SWIPE) {
                            SharedPreferences.Editor editor = sharedPref.edit();
                            // Uses the count read before showing, so the stored value rises by
                            // exactly one per swipe.
                            editor.putInt(prefKey + "_nbdismissed", nbDismissed + 1);
                            editor.apply();
                        }
                    }
                });
                snackbar.show();
            } catch (InflateException e) {
                e.printStackTrace();
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putLong(prefKey + "_lastShow", currentTime);
            editor.apply();
            return true;
        }
        return false;
    }
}
