package com.braleno.meteo60;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import app.fragments.DataLoader;
import app.fragments.ForecastFragment;
import app.fragments.ForecastFragment2;
import app.fragments.ForecastMapFragment;
import app.fragments.HomeFragment;
import app.fragments.IconArrayAdapter;
import app.fragments.LightningMapFragment;
import app.fragments.LoginFragment;
import app.fragments.MapListSecondaryFragment;
import app.fragments.ObservationMapFragment;
import app.fragments.PictureDownloadTask;
import app.fragments.RadarFragment;
import app.fragments.SatelliteFragment;
import app.fragments.VigilanceListFragment;
import app.fragments.WeatherMapFragment;
import app.fragments.WebPageFragment;
import app.listener.SubscriptionDialogFragment;
import java.util.ArrayList;
import org.apache.commons.lang3.StringUtils;

public class UltraMainActivity extends AppCompatActivity implements SubscriptionDialogFragment.SubscriptionListener {

    public Fragment currentFragment;
    public DataLoader dataLoader;
    public PictureDownloadTask depositTask;
    public DrawerLayout drawerLayout;
    public ExpandableListView drawerList;
    public int selectedItem;
    public int expandedGroup;
    public int childIndex;
    public Boolean autoRefresh;
    public Button hourButton;
    public Button secondButton;
    public CircularProgressBar progressBar;
    public Boolean tutoShown;
    public String vigilanceUrl;
    public Boolean firstStart;
    public Boolean rewarded;
    public Boolean billingReady;
    public int geolocFlag;
    public double latitude;
    public int groupIndex;
    public int redLevel;
    public int orangeLevel;
    public ArrayList ammateurObservations;
    public ArrayList villeNames;

    /**
     * Switches the main screen to the menu entry numbered item. Before switching it stops any
     * running download, leaves the home screen, and hides the overlay controls. Each case then
     * replaces the fragment in content_frame_m60 or shows a dialog. Numbers not listed in the
     * switch only get the shared steps before and after it.
     */
    public void selectDrawerItem(int item) {

        Fragment fragment;
        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft;

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // A running download is cancelled before the next screen is created, so it cannot finish
        // against the screen being left.
        if (depositTask != null) {
            if (depositTask.getStatus() == AsyncTask.Status.RUNNING) {
                depositTask.cancel(true);
            }
        }

        updateTitle();
        ft = fragmentManager.beginTransaction();

        // Leaving the home screen calls its onLeave hook and hides the soft keyboard.
        // getCurrentFocus() can be null when no view has focus, so the NullPointerException is
        // caught and the keyboard step is skipped.
        if (currentFragment instanceof HomeFragment) {
            ((HomeFragment) currentFragment).onLeave();
            InputMethodManager imm;
            try {
                imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (NullPointerException npe) {
            }
        }

        // Items 9 (settings) and 10 (quit) leave selectedItem unchanged. It keeps pointing at the
        // last content screen, which case 1005/1006 relies on.
        if (!((item == 9) || (item == 10)))
            selectedItem = item;

        final SharedPreferences.Editor editor = settings.edit();

        // The overlay views are looked up and raised only while hourButton is still null. After
        // the first lookup succeeds, later calls reuse the cached references. If buttonheure is
        // absent from the layout, this block runs again on every call.
        if (hourButton == null) {

            hourButton = (Button) findViewById(R.id.buttonheure);
            if (hourButton != null)
                hourButton.bringToFront();
            secondButton = (Button) findViewById(R.id.manuauto);
            if (secondButton != null)
                secondButton.bringToFront();
            progressBar = (CircularProgressBar) findViewById(R.id.circularprogressbar);
            if (progressBar != null)
                progressBar.bringToFront();
            // These four lookups are not null-checked, so the layout must contain all of them
            // whenever this block runs.
            findViewById(R.id.legende_radar).bringToFront();
            findViewById(R.id.progressBar).bringToFront();
            findViewById(R.id.progressMore).bringToFront();
            findViewById(R.id.progressLess).bringToFront();
        }

        // The overlays are hidden on every selection. Case 42 turns the hour and second buttons
        // back on afterwards.
        if ((hourButton != null) && (secondButton != null) && (progressBar != null)) {
            hourButton.setVisibility(View.GONE);
            secondButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.legende_radar).setVisibility(View.GONE);
            findViewById(R.id.progressMore).setVisibility(View.GONE);
            findViewById(R.id.progressLess).setVisibility(View.GONE);
        }

        // mf is the fragment shown before this call. The radar and forecast-map cases use it to
        // update a screen already on display instead of replacing it.
        Fragment mf = fragmentManager
                .findFragmentById(R.id.content_frame_m60);

        switch (item) {
            case 0:
                fragment = new HomeFragment();
                currentFragment = fragment;
                // commit() throws IllegalStateException once the activity state is saved. The
                // exception is swallowed, so the current screen simply stays.
                try {

                    ft.replace(R.id.content_frame_m60, fragment);

                    // A refresh replaces the screen without a back-stack entry, so repeated
                    // refreshes do not pile up entries under Back.
                    if (!autoRefresh)
                        ft.addToBackStack("accueil");
                    ft.commit();
                } catch (IllegalStateException ies) {
                }

                if ((drawerLayout != null) && (drawerList != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                trackScreen("PrevAc");
                highlightMenuItem(0);
                noOp();
                break;
            case 12: {
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                final AlertDialog.Builder dialogTuto = new AlertDialog.Builder(this);
                String tutoT = getResources().getString(R.string.tutot);
                String ok = getResources().getString(R.string.ok);
                String commencer = getResources().getString(R.string.commencer);
                final AlertDialog dialog = dialogTuto.create();
                dialogTuto.setTitle(tutoT);
                dialogTuto.setMessage(R.string.tuta)
                        .setNegativeButton(ok, (dialog1, which) -> dismissTuto(dialog, dialog1, which))
                        .setPositiveButton(commencer, (dialog2, which) -> onTutorialConfirmed(dialog, this, dialog2, which));
                dialogTuto.show();

                highlightMenuItem(-1);
                break;
            }
            case 1:
                // The default "null" string is a marker for "no city stored", checked below
                // together with blank values.
                final String ville = settings.getString("ville", "null");

                if (autoRefresh) {
                    // On a refresh, the stored values under "standard" and "agricole" plus the
                    // city name are reset to 0 before the forecast opens.
                    editor.putLong("standard" + ville, 0);
                    editor.putLong("agricole" + ville, 0);
                    editor.apply();
                }

                // With no usable city, the home screen (0) is opened instead and a toast asks the
                // user to pick a town.
                if (!StringUtils.isBlank(ville) && !("null".equals(ville))) {
                    editor.putBoolean("auto", false);
                    editor.commit();
                    fragment = new ForecastFragment2();
                    currentFragment = fragment;
                    ft.replace(R.id.content_frame_m60, fragment);
                    if (!autoRefresh)
                        ft.addToBackStack("ville");
                    ft.commit();
                    if ((drawerLayout != null)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }

                } else {
                    // selectMenuItem(0, 0) redirects to the home entry. This branch still falls
                    // through to highlightMenuItem(0) below.
                    selectMenuItem(0, 0);
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.findtown), Toast.LENGTH_LONG);
                    toast.show();
                }

                highlightMenuItem(0);

                break;
            case 111:
                if (autoRefresh) {
                    // Get and correct city name
                    String ville2 = settings.getString("autoville", "null");
                    String ville3 = settings.getString("autovilleUrl", "");
                    String villeKey = "";
                    // The key prefers autovilleUrl, then the accent-normalised autoville. When
                    // neither is set, the key stays "", so the reset targets the bare "standard"
                    // and "agricole" keys.
                    if (StringUtils.isNotBlank(ville3))
                        villeKey = ville3;
                    else if (!ville2.equals("null"))
                        villeKey = normalizeAccents(ville2);

                    editor.putLong("standard" + villeKey, 0);
                    editor.putLong("agricole" + villeKey, 0);
                    editor.commit();

                }

                // The "auto" flag tells the forecast screen which city source to use: true here,
                // false in case 1.
                editor.putBoolean("auto", true);
                editor.commit();

                fragment = new ForecastFragment2();
                currentFragment = fragment;
                ft.replace(R.id.content_frame_m60, fragment);
                if (!autoRefresh)
                    ft.addToBackStack("ville");
                ft.commit();
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                highlightMenuItem(0);
                break;
            case 112:

                // With no favourite cities, a demo layout is shown instead of the list. Its ok
                // button only closes the dialog.
                if (villeNames.size() == 0) {
                    final Dialog favdialog = new Dialog(this);
                    LayoutInflater inflater;
                    inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.favdemo, null);
                    favdialog.setContentView(layout);
                    favdialog.setTitle(getResources().getString(R.string.favoris));
                    if ((drawerLayout != null)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                    favdialog.show();
                    final Button cancel = (Button) favdialog.findViewById(R.id.ok);
                    cancel.setOnClickListener(view -> cancelDialog(favdialog, view));

                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    final AlertDialog dialog = builder.create();
                    builder.setTitle(getResources().getString(R.string.villef));

                    // The list is copied into an array for IconArrayAdapter. Each element is cast
                    // to String, so villeNames must hold only strings.
                    final String[] VILLE = new String[villeNames.size()];
                    for (int j = 0; j < villeNames.size(); j++) {
                        VILLE[j] = (String) villeNames.get(j);
                    }
                    if ((drawerLayout != null)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                    IconArrayAdapter arrayAdapter = new IconArrayAdapter(this, VILLE,
                            2);

                    builder.setAdapter(arrayAdapter, (dialog1, which) -> selectVille(dialog, dialog1, which));
                    builder.show();
                }

                highlightMenuItem(0);

                break;
            case 2:
                if (autoRefresh) {
                    // On a refresh, keys prevcarte1 to prevcarte16 are reset to 0. Otherwise "jc"
                    // is set to 1.
                    for (int j = 1; j < 17; j++) {
                        editor.putLong("prevcarte" + j, 0);
                    }
                } else {
                    editor.putInt("jc", 1);
                    editor.commit();
                }
                fragment = new ForecastFragment();
                currentFragment = fragment;
                ft.replace(R.id.content_frame_m60, fragment);
                if (!autoRefresh)
                    ft.addToBackStack("carte prevision");
                ft.commit();
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                highlightMenuItem(6);
                noOp();
                break;
            case 6:
            case 7:
            case 71:
                if (autoRefresh) {
                    editor.putLong("satvisa", 0);
                    editor.putLong("satviss", 0);
                }
                // This maps the item onto the satCarte index: 6 gives 0, 7 gives 1 and 71 gives 2.
                // The min keeps 71 from producing 65.
                final int z = Math.min(item - 6, 2);
                editor.putInt("satCarte", z);
                editor.commit();

                fragment = new SatelliteFragment();
                currentFragment = fragment;
                ft.replace(R.id.content_frame_m60, fragment);
                // Only item 6 is labelled infrared in the back stack. Items 7 and 71 share the
                // "visible" label.
                if (!autoRefresh) {
                    if (item == 6) {
                        ft.addToBackStack("satellite IR");
                    } else {
                        ft.addToBackStack("satellite visible");
                    }
                }

                ft.commit();

                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                trackScreen("Satellite");
                trackEvent("Screen", "animation", String.valueOf(shouldUseNetwork()));
                highlightMenuItem(3);
                noOp();
                break;
            case 21:

                // A level of -1 or 0 means no orange alert, and a toast is shown instead of the
                // list. The list fragment is told which colour to show through billingReady: true
                // for orange, false for red (case 23).
                if ((orangeLevel != -1) && (orangeLevel != 0)) {
                    billingReady = true;
                    fragment = new VigilanceListFragment();
                    currentFragment = fragment;
                    ft.replace(R.id.content_frame_m60, fragment);
                    if (!autoRefresh)
                        ft.addToBackStack("liste orange vigilance");
                    ft.commit();
                    if ((drawerLayout != null)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }

                    highlightMenuItem(-1);

                } else {
                    Toast toastor = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.norange), Toast.LENGTH_LONG);
                    toastor.show();
                }

                break;
            case 23:
                if ((redLevel != -1) && (redLevel != 0)) {
                    billingReady = false;
                    fragment = new VigilanceListFragment();
                    currentFragment = fragment;
                    ft.replace(R.id.content_frame_m60, fragment);
                    if (!autoRefresh)
                        ft.addToBackStack("liste rouge vigilance");
                    ft.commit();
                    if ((drawerLayout != null)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }

                    highlightMenuItem(-1);

                } else {
                    Toast toastnr = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.nrouge), Toast.LENGTH_LONG);
                    toastnr.show();
                }

                break;
            case 22:
                if (autoRefresh) {
                    for (int j = 1; j < 17; j++) {
                        editor.putLong("prevcarte" + j, 0);
                    }
                    editor.commit();
                }
                fragment = new ForecastFragment();
                currentFragment = fragment;
                // These indexes record the menu position for this entry. The drawer then expands
                // group 0 and checks row 2 to match.
                groupIndex = 12;
                childIndex = 2;

                ft.replace(R.id.content_frame_m60, fragment);
                if (!autoRefresh)
                    ft.addToBackStack("carte prevision");
                ft.commit();
                if (expandedGroup != 0) {
                    drawerList.expandGroup(0);
                }
                drawerList.setItemChecked(2, true);
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                trackScreen("CartePrev");
                highlightMenuItem(6);
                noOp();
                break;

            case 24:

                fragment = new MapListSecondaryFragment();
                currentFragment = fragment;
                try {
                    ft.replace(R.id.content_frame_m60, fragment);
                    if (!autoRefresh)
                        ft.addToBackStack("impacts");
                    ft.commit();
                } catch (IllegalStateException ies) {
                }

                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                trackScreen("Impacts");
                highlightMenuItem(4);
                noOp();
                if (expandedGroup != 5) {
                    drawerList.expandGroup(5);
                }
                drawerList.setItemChecked(7, true);
                groupIndex = 5;
                childIndex = 1;

                break;
            case 20:
                // Only when vigilanceUrl equals this fixed address (case-insensitive) is a
                // confirmation dialog shown. Any other value opens it in WebPageFragment.
                if ("https://vigilance.meteofrance.fr/fr".equalsIgnoreCase(vigilanceUrl)) {
                    if ((drawerLayout != null)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }

                    System.gc();

                    final AlertDialog.Builder webDialog = new AlertDialog.Builder(this);
                    final AlertDialog dialog = webDialog.create();
                    webDialog.setTitle(getResources().getString(R.string.cartevig));
                    String sContinuer = getResources().getString(R.string.continuer);
                    String sAnnuler = getResources().getString(R.string.annuler);
                    String sCarteVig = getResources().getString(R.string.cartevigm);
                    webDialog.setMessage(sCarteVig)
                            .setPositiveButton(sContinuer, (dialog1, which) -> openUrl(dialog, dialog1, which))
                            .setNegativeButton(sAnnuler, (dialog2, which) -> onConfirmMap(dialog, dialog2, which));
                    webDialog.show();
                    System.gc();
                } else {
                    fragment = new WebPageFragment();
                    currentFragment = fragment;
                    ft.replace(R.id.content_frame_m60, fragment);
                    if (!autoRefresh)
                        ft.addToBackStack("carte vigilance");
                    ft.commit();
                    if ((drawerLayout != null)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                }

                highlightMenuItem(-1);
                break;
            case 3:
            case 1000:
            case 1001:
            case 1004:
                // Radar mode by item: 3 gives 0, 1004 gives 1, 1000 gives 2 and 1001 gives 3.
                int i = 0;
                if (item == 1004) {
                    i = 1;
                } else if (item == 1001) {
                    i = 3;
                } else if (item == 1000) {
                    i = 2;
                }

                // When a radar screen is already shown, its mode is changed in place and it is
                // refreshed, without a new transaction or back-stack entry.
                if ((mf != null) && (mf instanceof RadarFragment)) {
                    if (currentFragment instanceof RadarFragment) {
                        ((RadarFragment) currentFragment).setRadarMode(i);
                        ((RadarFragment) currentFragment).refreshRadar();
                    }
                } else {

                    fragment = RadarFragment.newInstance(i);
                    currentFragment = fragment;
                    try {

                        ft.replace(R.id.content_frame_m60, fragment);

                        if (!autoRefresh)
                            ft.addToBackStack("precipitation");
                        ft.commit();
                    } catch (IllegalStateException ies) {
                    }
                }
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                highlightMenuItem(1);
                noOp();
                showWelcomeSnackbar();
                break;
            case 1003:
            case 1007:
                // Items 1003 and 1007 both open the forecast map with mode 0 and range 10. An
                // already visible map is reconfigured and reloaded instead.
                if (!(mf instanceof ForecastMapFragment)) {
                    fragment = ForecastMapFragment.newInstance(0,10);
                    currentFragment = fragment;
                    try {

                        ft.replace(R.id.content_frame_m60, fragment);

                        if (!autoRefresh)
                            ft.addToBackStack("precipitation");
                        ft.commit();
                    } catch (IllegalStateException ies) {
                    }
                }

                if ((mf instanceof ForecastMapFragment)) {
                    ForecastMapFragment fmf = (ForecastMapFragment) mf;
                    fmf.setMode(0).setRange(10).reload();
                }
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                highlightMenuItem(1);
                showWelcomeSnackbar();
                break;
            case 1005:
            case 1006:
                highlightMenuItem(1);
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                // A refresh reloads the shown forecast map; otherwise switch its page or open it
                if ((autoRefresh || firstStart) && (mf instanceof ForecastMapFragment)) {
                    ((ForecastMapFragment) mf).reload();
                } else if (mf instanceof ForecastMapFragment) {
                    // selectedItem was set to item above, so this passes 0 for 1005 and 1 for
                    // 1006. This branch adds no back-stack entry.
                    showForecastMapPage(selectedItem - 1005);
                } else {
                    fragment = new ForecastMapFragment();
                    currentFragment = fragment;
                    try {
                        ft.replace(R.id.content_frame_m60, fragment);
                        ft.commit();
                    } catch (IllegalStateException ies) {
                    }
                    onForecastMapOpened();
                }
                break;
            case 1008:
                if (!(mf instanceof ForecastMapFragment)) {
                    // Item 1008 uses mode 3 with range 0, following the same in-place rule as
                    // 1003/1007.
                    fragment = ForecastMapFragment.newInstance(3,0);
                    currentFragment = fragment;
                    try {

                        ft.replace(R.id.content_frame_m60, fragment);

                        if (!autoRefresh)
                            ft.addToBackStack("precipitation");
                        ft.commit();
                    } catch (IllegalStateException ies) {
                    }
                }

                if ((mf instanceof ForecastMapFragment)) {
                    ForecastMapFragment fmf = (ForecastMapFragment) mf;
                    fmf.setMode(3).setRange(0).reload();
                }
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                highlightMenuItem(1);
                showWelcomeSnackbar();
                break;
            case 5:
                if (autoRefresh)
                    editor.putLong("vent", 0);
                // obsCarte chooses the observation layer for WeatherMapFragment: 1 here for wind,
                // 0 in case 4 for temperature.
                editor.putInt("obsCarte", 1);
                editor.commit();
                fragment = new WeatherMapFragment();
                currentFragment = fragment;
                ft.replace(R.id.content_frame_m60, fragment);
                if (!autoRefresh)
                    ft.addToBackStack("obs vent");
                ft.commit();
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                trackScreen("Observations");
                highlightMenuItem(2);
                noOp();
                break;
            case 4:
                if (autoRefresh)
                    editor.putLong("temp", 0);
                editor.putInt("obsCarte", 0);
                editor.commit();
                fragment = new WeatherMapFragment();
                currentFragment = fragment;
                ft.replace(R.id.content_frame_m60, fragment);
                if (!autoRefresh)
                    ft.addToBackStack("obs temp");
                ft.commit();
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                trackScreen("Observations");
                highlightMenuItem(2);
                noOp();
                break;
            case 42:

                // The "obsammat" value is reset only when this screen is already showing, that is,
                // on a reselect.
                if (currentFragment instanceof ObservationMapFragment) {
                    editor.putLong("obsammat", 0);
                    editor.commit();
                }

                // The community map opens only when this check returns 0. Any other result shows
                // the gpno toast and leaves the screen unchanged.
                if (d5.e_2.m().g(this) == 0) {

                    // The tutorial dialog appears once per true value of tutoShown, because the
                    // flag is cleared before showing.
                    if (tutoShown) {
                        tutoShown = false;
                        if ((drawerLayout != null)) {
                            drawerLayout.closeDrawer(GravityCompat.START);
                        }

                        final AlertDialog.Builder dialogTuto = new AlertDialog.Builder(this);
                        String tuto = getResources().getString(R.string.tuto);
                        String ok = getResources().getString(R.string.ok);
                        final AlertDialog dialog = dialogTuto.create();
                        dialogTuto.setTitle(tuto);
                        dialogTuto.setMessage(R.string.tuta)
                                .setNegativeButton(ok, (dialog1, which) -> checkLocationProvider(dialog, this, dialog1, which));
                        dialogTuto.show();
                    }

                    // dataLoader.load() runs before the fragment is created.
                    dataLoader.load();
                    fragment = new ObservationMapFragment();
                    currentFragment = fragment;
                    try {
                        ft.replace(R.id.content_frame_m60, fragment);
                        if (!autoRefresh)
                            ft.addToBackStack("communauté");
                        ft.commit();
                    } catch (IllegalStateException ies) {
                    }
                    if ((drawerLayout != null)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }

                    if ((hourButton != null) && (secondButton != null)) {
                        hourButton.setVisibility(View.VISIBLE);
                        secondButton.setVisibility(View.VISIBLE);
                    }
                    trackScreen("Communauté");
                    highlightMenuItem(5);
                    noOp();
                    // This collapses drawer groups 0 to 7 and checks row 3. Setting expandedGroup
                    // and the checked row inside the loop repeats the same values eight times.
                    for (int j = 0; j < 8; j++) {
                        expandedGroup = 3;
                        drawerList.collapseGroup(j);
                        drawerList.setItemChecked(3, true);
                    }
                    groupIndex = 3;
                    childIndex = 0;
                } else {
                    Toast gpno = Toast.makeText(this, R.string.gpno, Toast.LENGTH_LONG);
                    gpno.show();
                }
                break;

            case 8:

                // Choosing lightning while it is already shown resets its two stored values to 0.
                if (currentFragment instanceof LightningMapFragment) {
                    editor.putLong("foudrea", 0);
                    editor.putLong("foudres", 0);
                    editor.commit();
                }

                fragment = new LightningMapFragment();
                currentFragment = fragment;
                try {

                    ft.replace(R.id.content_frame_m60, fragment);

                    if (!autoRefresh)
                        ft.addToBackStack("foudre");
                    ft.commit();
                } catch (IllegalStateException ies) {
                }

                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                highlightMenuItem(4);
                groupIndex = 5;
                childIndex = 0;
                noOp();
                break;

            case 9:
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                final Intent settingIntent = new Intent(this,
                        SettingsActivity.class);
                startActivity(settingIntent);

                break;
            case 10:
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                // The cache is cleared best-effort, and failures are only printed. The process is
                // then killed, so nothing after killProcess runs, including the shared steps
                // below.
                System.gc();

                try {
                    clearCachedData(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                android.os.Process.killProcess(android.os.Process.myPid());

                break;
            case 11:
                fragment = new LoginFragment();
                currentFragment = fragment;
                ft.replace(R.id.content_frame_m60, fragment);
                // Login is always put on the back stack, even during a refresh.
                ft.addToBackStack("Connexion");
                ft.commit();
                drawerList.setItemChecked(9, true);
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                highlightMenuItem(-1);
                break;
        }

        updateAdVisibility();
        // Both flags are cleared after every selection. Refresh-only behaviour, such as zeroed
        // values and no back-stack entry, therefore applies to this single call only.
        firstStart = false;
        autoRefresh = false;

        maybeShowAd();

        invalidateOptionsMenu();
        System.gc();
    }

}
