package com.braleno.meteo60;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.InflateException;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import app.listener.SubscriptionDialogFragment;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

import app.fragments.RougeMatcher;
import app.fragments.RadarFragment;
import app.fragments.HomeFragment;
import app.fragments.DataLoader;
import app.fragments.ForecastFragment2;
import app.fragments.ObservationMapFragment;
import app.fragments.IconArrayAdapter;
import app.fragments.SatelliteFragment;
import app.fragments.Refresher;
import app.fragments.WeatherMapFragment;
import app.fragments.LightningMapFragment;
import app.fragments.ForecastMapFragment;
import app.fragments.StringPredicate;

/**
 * Main activity of the app wearing all navigation logic,
 * fields and listeners.
 */
public class UltraMainActivity extends AppCompatActivity implements SubscriptionDialogFragment.SubscriptionListener {

    public Refresher drawerAdapter;
    public Toolbar toolbar;
    public DataLoader dataLoader;
    public int groupIndex;
    public int childIndex;
    /**
     * Lists of departments in 'orange' and 'red' vigilance
     */
    public ArrayList<String> orangeList;
    public ArrayList<String> redList;
    /**
     * Settings screen activates help texts display.
     */
    public Boolean helpEnabled;
    public CircularProgressBar progressBar;
    public CharSequence pageTitle;
    public Boolean tutoShown;
    public ArrayList observationList;
    public ArrayList cachedList;
    public ArrayList cachedRadars;
    public ArrayList vigilanceList;
    public DrawerLayout drawerLayout;
    public ExpandableListView drawerList;
    public ActionBarDrawerToggle drawerToggle;
    public ArrayList villeNames;
    public ArrayList villeKeys;
    public Fragment currentFragment;
    public int adminLevel;
    public AdView adView;
    public Boolean adFlag;
    public Boolean shouldDisplayAd;
    public Boolean skipBackStack;
    public int selectedItem;
    public int expandedGroup;
    public Boolean pubEnabled;
    public int radarOption;
    public int orangeLevel;
    public int redLevel;
    /**
     * Vigilance alert status
     */
    public Boolean vigilanceAlertPending;
    public Uri photoUri;
    public int galleryMode;
    public double longitude;
    public int obsImage;
    public int displayCount;
    public int displayMode;
    public int obsDisplay;
    public Boolean autoRefresh;
    public Boolean optionEnabled;
    public int dialogChoice;
    public String cityCode;
    public String userEmail;
    public String currentZone;
    public String currentCode;

    /**
     * Lightning map switch.
     *
     * @param v View that was clicked
     */
    public void setFoudre(final View v) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor prefEditor = sharedPref.edit();
        // "selectedOnglet" records the tab chosen from the bottom buttons: 0 radar, 1
        // observations, 2 home and lightning, 4 satellite.
        prefEditor.putInt("selectedOnglet", 2);
        prefEditor.commit();
        if (!(currentFragment instanceof LightningMapFragment)) {
            if (helpEnabled) {
                Toast.makeText(getApplicationContext(), this.getResources().getString(com.braleno.meteo60.R.string.nohelp),
                        Toast.LENGTH_LONG).show();
            }
        }
        selectMenuItem(5, 0);
    }

    /**
     * Observation period chooser.
     *
     * @param view View that was clicked
     */
    public void setHeure(final View view) {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        final AlertDialog dialogs = adb.create();
        adb.setTitle(this.getResources().getString(R.string.obsdepuis));
        final String[] item1 = this.getResources().getStringArray(com.braleno.meteo60.R.array.heure_array);
        // Define Colors
        final Integer[] icons = new Integer[]{R.drawable.rouge, R.drawable.violet, R.drawable.marron,
                R.drawable.bleu, R.drawable.vert, R.drawable.turquoise};
        // Set the adapter
        adb.setAdapter(new IconArrayAdapter(UltraMainActivity.this, item1, icons, 0), (dialog, which) -> onHeureChosen(dialogs, dialog, which)).show();
    }

    /**
     * Observations screen : capture image from gallery button.
     *
     * @param view View that was clicked
     */
    public void setImage(final View view) {
        galleryMode = 0;
        final Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 100);
    }


    /**
     * Observations screen : image from camera button.
     *
     * @param view View that was clicked
     */
    public void setImageBis(final View view) {
        // galleryMode tells the shared result code 100 apart: 0 means gallery pick and 1 means
        // camera capture.
        galleryMode = 1;
        final Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            final File photoFile = createImageFile();
            // The camera writes the photo to photoUri and the result carries no image, so the URI
            // is kept in a field for the result handler. The authority string must match the file
            // provider declared for the app.
            photoUri = M60FileProvider.getUriForFile(this, "com.braleno.meteo60.m60fileprovider", photoFile);
            i.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            startActivityForResult(i, 100);
        } catch (final Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Observations switch.
     *
     * @param v View that was clicked
     */
    public void setObs(final View v) {
        if (expandedGroup != 2 && drawerList != null) {
            drawerList.expandGroup(2);
        }
        //
        if (currentFragment instanceof WeatherMapFragment) {
            ((WeatherMapFragment) currentFragment).toggleMap();
            // Each tap on the observation map toggles between the two observation entries.
            // selectedItem alternates between 4 and 5 and childIndex between 0 and 1. The list row
            // checked is selectedItem - 1.
            if (selectedItem == 4) {
                selectedItem = 5;
            } else {
                selectedItem = 4;
            }
            childIndex = (childIndex + 1) % 2;
            if (drawerList != null) {
                drawerList.setItemChecked(selectedItem - 1, true);
            }
        } else {
            // WeatherMapFragment is not the current fragment
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor prefEditor = sharedPref.edit();
            prefEditor.putInt("selectedOnglet", 1);
            prefEditor.commit();
            if (helpEnabled) {
                Toast.makeText(getApplicationContext(), this.getResources().getString(com.braleno.meteo60.R.string.seclic),
                        Toast.LENGTH_LONG).show();
            }
            // The stored "obsCarte" choice picks the child of group 2: 0 opens child 0 and any
            // other value opens child 1.
            final int r = sharedPref.getInt("obsCarte", 0);
            if (r == 0) {
                selectMenuItem(2, 0);
            } else {
                selectMenuItem(2, 1);

            }
        }

    }

    /**
     * Home screen switch.
     *
     * @param v View that was clicked
     */
    public void setPrev(final View v) {
        final Fragment frag = currentFragment;
        if (frag instanceof HomeFragment) {
            ((HomeFragment) frag).setPrev(null);
        } else {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor prefEditor = sharedPref.edit();
            prefEditor.putInt("selectedOnglet", 2);
            prefEditor.commit();
            // Opening the home screen also expands its drawer group if another group is open.
            if (expandedGroup != 0) {
                drawerList.expandGroup(0);
            }
            selectMenuItem(0, 0);
        }
    }

    /**
     * Radar switch.
     *
     * @param v View that was clicked.
     */
    public void setRadar(final View v) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor prefEditor = sharedPref.edit();
        prefEditor.putInt("selectedOnglet", 0);
        // Radar - popup message is disabled for help text only
        final boolean isRadarHelpNeeded = sharedPref.getBoolean("show_radar_help", true);
        final Fragment frag = getDisplayedFragment();
        if (frag instanceof RadarFragment || frag instanceof ForecastMapFragment) {
            showRadarPrecipitations();
            prefEditor.putBoolean("show_radar_help", false);
        } else {
            selectMenuItem(1, radarOption);
            if (isRadarHelpNeeded) {
                Toast.makeText(getApplicationContext(), this.getResources().getString(com.braleno.meteo60.R.string.seclic),
                        Toast.LENGTH_LONG).show();
            }
        }
        // A single commit saves the tab and the help flag together.
        prefEditor.commit();
    }

    /**
     * Satellite images requester.
     *
     * @param v View that was clicked
     */
    public void setSat(final View v) {
        if (expandedGroup != 4 && drawerList != null) {
            drawerList.expandGroup(4);
        }
        //
        if (currentFragment instanceof SatelliteFragment) {
            showSatelliteOptions();

        } else {
            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor prefEditor = sharedPref.edit();
            prefEditor.putInt("selectedOnglet", 4);
            prefEditor.apply();
            if (helpEnabled) {
                Toast.makeText(getApplicationContext(), this.getResources().getString(com.braleno.meteo60.R.string.seclic),
                        Toast.LENGTH_LONG).show();
            }
            // "satCarte" selects which child of the satellite group opens, defaulting to 0.
            final int siz = sharedPref.getInt("satCarte", 0);
            selectMenuItem(4, siz);
        }
    }

    /**
     * Shows the wind list dialog.
     *
     * @param v View that was clicked
     */
    public void setVents(final View v) {
        final String[] villes = this.getResources().getStringArray(com.braleno.meteo60.R.array.vents);
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        final AlertDialog dialogs = adb.create();
        adb.setTitle(this.getResources().getString(R.string.vdir));
        adb.setItems(com.braleno.meteo60.R.array.vents,
                (dialog, which) -> onVilleSelected(villes, dialogs, dialog, which));
        adb.show();
    }

    public double getZoomLevel2() {
        return longitude;
    }

    public void handleAdEvent(final int action) {
        if (action == 1) {
            // Action 1 turns both ad flags off and hides the banner if the layout has one.
            shouldDisplayAd = adFlag = Boolean.FALSE;
            adView = (AdView) findViewById(com.braleno.meteo60.R.id.adView);
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        }
        if (action == 2) {
            // Throws an ArithmeticException on purpose
            int crash = 42 / 0;
        }
    }

    public String getCityCode() {
        return cityCode;
    }

    public final void checkLocationProvider(final AlertDialog dialogs, final UltraMainActivity ac, final DialogInterface dialog, final int arg1) {
        // The tutorial flag is cleared and saved before the location check, so the tutorial stays
        // dismissed even if the settings prompt follows.
        tutoShown = false;
        final SharedPreferences sharedPref2 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        final SharedPreferences.Editor prefEditor = sharedPref2.edit();
        prefEditor.putBoolean("tuto", false);
        prefEditor.commit();
        dialogs.dismiss();
        final LocationManager locationManager = (LocationManager) ac.getApplicationContext().getSystemService(LOCATION_SERVICE);

        // Only the network provider is checked. A disabled network location brings up the prompt,
        // while a missing LocationManager skips it.
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            final AlertDialog.Builder db2 = new AlertDialog.Builder(ac);
            final String title = this.getResources().getString(com.braleno.meteo60.R.string.loc);
            final String buttonLater = this.getResources().getString(com.braleno.meteo60.R.string.annuler);
            final String buttonText = this.getResources().getString(com.braleno.meteo60.R.string.para);
            final String msg = this.getResources().getString(com.braleno.meteo60.R.string.pbloc);
            final AlertDialog dialogs2 = db2.create();
            db2.setTitle(title);
            db2.setMessage(msg).setPositiveButton(buttonText,
                    (dialogs21, which) -> openLocationSettings(dialogs2, dialogs21, which));
            db2.setNegativeButton(
                    buttonLater, (d, id) -> dismissLocationAlert(dialogs2, d, id));
            db2.show();
        }
    }

    /**
     * Requests the user's department and passes it on with the vigilance lists.
     *
     * @param orLes departments in orange vigilance
     * @param rLes  departments in red vigilance
     */
    public void refreshVigilance(final ArrayList orLes, final ArrayList rLes) {
        // The department lookup is asynchronous. The vigilance lists are carried into the callback
        // unchanged.
        dataLoader.fetchDepartment(response -> onDepartmentReceived(orLes, rLes, response));
    }

    /**
     * Observation display mode chooser.
     *
     * @param v view that was clicked.
     */
    public void updateManuAuto(final View v) {
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        final AlertDialog dialogs = adb.create();
        adb.setTitle(this.getResources().getString(com.braleno.meteo60.R.string.affobs));
        final String[] item1 = this.getResources().getStringArray(com.braleno.meteo60.R.array.manuauto_array);
        final Integer[] icons = new Integer[]{R.drawable.rougemix, R.drawable.rouge, R.drawable.rouge_photo, R.drawable.rouge_auto};
        adb.setAdapter(new IconArrayAdapter(UltraMainActivity.this, item1, icons, 1),
                (dialog, which) -> onManuAutoChosen(dialogs, dialog, which)).show();
    }

    public int getDisplayMode() {
        return displayMode;
    }

    public final void cancelChoiceDialog(final Dialog dialog, final View view) {
        // -1 marks that no choice was made before the dialog is cancelled.
        dialogChoice = -1;
        dialog.cancel();
    }

    /**
     * Vigilance information setting method.
     *
     * @param orLes departments in orange vigilance
     * @param rLes  departments in red vigilance
     * @param ddn   code of the user's location, its first two characters giving the department
     */
    public void showVigilanceAlert(final ArrayList<String> orLes, final ArrayList<String> rLes, final String ddn) {
        // The value saved under "last_display_vigilance" keeps the same department alert from
        // coming back on every refresh. A department dialog opens only when the new level is
        // higher than the stored one. For example, a stored 1 with orange again shows nothing,
        // while a stored 1 with red (2) shows the dialog.
        String codeDept = "";
        this.orangeList = orLes;
        this.redList = rLes;
        int alertFlag = 0;
        // Set when the user's department is in orange or red vigilance
        boolean inVigilance = false;
        final SharedPreferences lastDisplayPref = PreferenceManager.getDefaultSharedPreferences(this);
        final int lastDisplay = lastDisplayPref.getInt("last_display_vigilance", 0);
        // alertFlag = 1 if orange, 2 if red found
        int currentDisplay = 2;
        if ((CollectionUtils.isNotEmpty(orLes) || CollectionUtils.isNotEmpty(rLes)) &&
                StringUtils.isNotEmpty(ddn)) {
            // Only the first two characters of the location code name the department, so "60123"
            // gives "60". The code must have at least two characters here.
            codeDept = ddn.substring(0, 2);
            final Stream<String> stream = orLes.stream();
            final boolean inOrange = stream.anyMatch(new StringPredicate(codeDept));
            final Stream<String> streamr = rLes.stream();
            final boolean inRed = streamr.anyMatch(new RougeMatcher(codeDept));
            if (inOrange) {
                alertFlag = 1;
            }
            // The colour defaults to orange. A red match overrides it, so a department on both
            // lists is reported as red.
            String color = "orange";
            // Vigi rouge
            if (inRed) {
                alertFlag = 2;
                color = "rouge";
            }
            inVigilance = alertFlag != 0;
            //
            if (alertFlag != 0 && alertFlag > lastDisplay) {
                vigilanceAlertPending = false;
                System.gc();
                final AlertDialog.Builder db = new AlertDialog.Builder(this);
                final String title = this.getResources().getString(R.string.vigi);
                final String buttonText = this.getResources().getString(R.string.ok);
                final String msg = "Attention, votre département, le " + codeDept + ", est en vigilance " + color + ".";
                final AlertDialog dialogs = db.create();
                db.setTitle(title);
                db.setMessage(msg).setPositiveButton(buttonText,
                        (dialog, which) -> dismissDepartmentAlert(dialogs, dialog, which));
                db.show();
                System.gc();
            }
        }
        // Any positive red count raises alertFlag to 2 whether or not the user's department
        // matched. Both -1 and 0 mean "none" throughout this class.
        if (redLevel != -1 && redLevel != 0) {
            alertFlag = 2;
        }
        // The national red dialog needs four things: an alert still pending, at least one red
        // department, the user's own department not in vigilance, and no red level already stored.
        // When this branch runs, currentDisplay stays at 2.
        if (vigilanceAlertPending && redLevel != -1 && redLevel != 0 && !inVigilance && lastDisplay < 2) {
            vigilanceAlertPending = false;
            System.gc();
            final AlertDialog.Builder db = new AlertDialog.Builder(this);
            final String title = this.getResources().getString(com.braleno.meteo60.R.string.vigrouge);
            final String buttonText = this.getResources().getString(com.braleno.meteo60.R.string.voir);
            final String buttonText2 = this.getResources().getString(R.string.ok);
            final String msg1 = this.getResources().getString(com.braleno.meteo60.R.string.vigirouges);
            // The singular text is used for exactly one red department and the plural text
            // otherwise.
            final String msg = redLevel == 1 ? this.getResources().getString(com.braleno.meteo60.R.string.vigirouge) : msg1;
            final AlertDialog dialogs = db.create();
            db.setTitle(title);
            db.setMessage(msg)
                    .setPositiveButton(buttonText, (dialog1, which) -> onGroupSixConfirmed(dialogs, dialog1, which))
                    .setNegativeButton(buttonText2, (d, id) -> dismissRedAlert(dialogs, d, id));
            db.show();
            System.gc();
        } else {
            // With no red dialog, the orange and red counts are shown once as a snackbar while an
            // alert is pending.
            if (vigilanceAlertPending && (orangeLevel != -1 && orangeLevel != 0)) {
                final String vigiText = "deps oranges : " + orangeLevel + "\ndeps rouges : " + redLevel;
                try {
                    final Snackbar snack = Snackbar.make(this.findViewById(com.braleno.meteo60.R.id.coordinatorLayout),
                            vigiText, Snackbar.LENGTH_LONG);
                    snack.show();
                } catch (final InflateException exc) {
                    Toast.makeText(this, vigiText, Toast.LENGTH_LONG).show();
                }
                vigilanceAlertPending = false;
            }
            // Outside the red dialog branch, the stored level is the computed alertFlag, which may
            // be 0. This lets a later orange or red alert display again.
            currentDisplay = alertFlag;
        }
        final SharedPreferences.Editor prefEditor = lastDisplayPref.edit();
        prefEditor.putInt("last_display_vigilance", currentDisplay);
        prefEditor.apply();
    }

    public int getDisplayCount() {
        return displayCount;
    }

    public final void onCityChosen(final AlertDialog dialogs, final DialogInterface dialog, final int which) {
        final SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        // villeKeys and villeNames are indexed in parallel by the chosen position. The city is
        // written synchronously and automatic location is turned off before the forecast fragment
        // replaces the content.
        prefEditor.putString("ville", (String) villeKeys.get(which));
        prefEditor.putBoolean("auto", false);
        prefEditor.putString("villeN", (String) villeNames.get(which));
        prefEditor.commit();
        currentFragment = new ForecastFragment2();
        selectedItem = 1;
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(com.braleno.meteo60.R.id.content_frame_m60, currentFragment);
        // When skipBackStack is set, Back does not return to the previous screen after choosing a
        // city.
        if (!skipBackStack) {
            transaction.addToBackStack("ville");
        }
        transaction.commit();
        drawerList.setItemChecked(4, true);
        dialogs.dismiss();
    }

    public void updateVigilanceList(final ArrayList vigilanceList) {
        this.vigilanceList = vigilanceList;
        // currentFragment is reset to whatever the content frame holds, so later type checks see
        // the displayed screen.
        final Fragment fragment = getSupportFragmentManager().findFragmentById(com.braleno.meteo60.R.id.content_frame_m60);
        currentFragment = fragment;
        if (fragment instanceof ObservationMapFragment) {
            ((ObservationMapFragment) fragment).refreshData();
        } else {
            setTitle(getResources().getString(com.braleno.meteo60.R.string.app_name));
        }
    }

    /**
     * Drawer group holding the given item position.
     */
    public int getGroupForItem(final int item) {
        // This maps a flat drawer item position to its group: 6–15 give group 1, 16–17 group 2,
        // 18–19 group 4, 20 group 5, and everything else group 0. No position maps to group 3.
        switch (item) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                return 1;
            case 16:
            case 17:
                return 2;
            case 18:
            case 19:
                return 4;
            case 20:
                return 5;
            default:
                return 0;
        }
    }

    public final void onTutoClosed(final AlertDialog dialogs, final DialogInterface dialog, final int which) {
        tutoShown = false;
        final SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        prefEditor.putBoolean("tuto", false);
        prefEditor.commit();
        dialogs.dismiss();
    }

    /**
     * Set title and Drawer behaviour.
     *
     */
    public final void initDrawer() {
        drawerLayout = (DrawerLayout) findViewById(com.braleno.meteo60.R.id.drawer_layout);
        drawerList = findViewById(com.braleno.meteo60.R.id.expandableListView1);
        //
        drawerAdapter = new Refresher(getBaseContext(), dataLoader,
                UltraMainActivity.this);
        drawerList.setOnChildClickListener((parent, view, i, id, l) ->
                onChildClickSafe(parent, view, i, id, l));
        // -1 means no group is expanded. The group expand and collapse listeners keep this value
        // current.
        expandedGroup = -1;
        drawerList.setOnGroupExpandListener(this::selectGroup);
        drawerList.setOnGroupCollapseListener(this::clearGroupIfCurrent);
        drawerList.setAdapter(drawerAdapter);
        if (drawerLayout != null) {
            drawerLayout.setDrawerShadow(com.braleno.meteo60.R.drawable.drawer_shadow, GravityCompat.START);
        }
        drawerToggle = new ActionBarDrawerToggle(UltraMainActivity.this, drawerLayout, toolbar,
                R.string.app_name, R.string.app_name) {
            @Override
            public void a(final View v) {
                invalidateOptionsMenu();
                final Fragment frag = getCurrentFragment(UltraMainActivity.this);
                if (frag instanceof HomeFragment) {
                    // Opening the drawer on the home screen hides the keyboard that editText1 may
                    // have open.
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    final EditText input = (EditText) findViewById(com.braleno.meteo60.R.id.editText1);
                    if (input != null) {
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                }
            }

            @Override
            public void b(final View v) {
                invalidateOptionsMenu();
            }
        };
        // The toggle must be registered as a drawer listener before syncState so the toolbar icon
        // matches the drawer's current state.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // Group 0 is collapsed unless it is the saved group. Group 3 is never expanded
        // automatically.
        if (groupIndex != 0) {
            drawerList.collapseGroup(0);
        }
        if (groupIndex != 3) {
            drawerList.expandGroup(groupIndex);
        }
    }

    public byte[] sha256(final String text) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            // The text is encoded with the platform default charset. The method returns null if
            // SHA-256 is unavailable.
            return digest.digest(text.getBytes());
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void showLocationSettings(final AlertDialog dialogs, final DialogInterface dialog, final int which) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        dialogs.dismiss();
    }

    /**
     * Update main title and trigger navigation drawer icons.
     *
     * @param o number of departments in orange vigilance
     * @param r number of departments in red vigilance
     */
    public void updateVigilanceTitle(final int o, final int r) {
        orangeLevel = o;
        redLevel = r;
        // These checks run in order and each later match overrides the earlier title. For o=3, r=1
        // the last matching rule gives "Vig : 3 deps en orange et 1 dep en rouge". For o=0, r=2 it
        // gives "2 deps en vigilance rouge".
        if ((o == -1 || o == 0) && (r == -1 || r == 0)) {
            pageTitle = "Météo60";
        }
        if (o != -1 && o != 0) {
            pageTitle = o + " deps en vigilance orange";
        }
        if (o == 1) {
            pageTitle = "1 dep en vigilance orange";
        }
        if (r != -1 && r != 0) {
            pageTitle = r + " deps en vigilance rouge";
        }
        if (r == 1) {
            pageTitle = "1 dep en vigilance rouge";
        }
        if (o != -1 && o != 0 && r != -1 && r != 0) {
            pageTitle = "Vig : " + o + " deps en orange et " + r + " deps en rouge";
        }
        if (o == 1 && r != -1 && r != 0) {
            pageTitle = "Vig : 1 dep en orange et " + r + " dep en rouge";
        }
        if (o != -1 && o != 0 && r == 1) {
            pageTitle = "Vig : " + o + " deps en orange et 1 dep en rouge";
        }
        if (o == 1 && r == 1) {
            pageTitle = "Vig : 1 dep en orange et 1 dep en rouge";
        }
        updateTitle();
        // The drawer adapter may not exist yet if this runs before initDrawer.
        if (drawerAdapter != null) {
            drawerAdapter.setVigilanceLevels(orangeLevel, redLevel);
        }
    }

    public Boolean isHelpEnabled() {
        return helpEnabled;
    }

    public void copyLists() {
        // Both sources must be present, or the copies are left unchanged. The copies are fresh
        // lists, so later additions to the sources do not reach them.
        if (cachedRadars == null || vigilanceList == null) {
            return;
        }
        observationList = new ArrayList<>();
        observationList.addAll(cachedRadars);
        cachedList = new ArrayList<>();
        cachedList.addAll(vigilanceList);
    }

}
