package com.braleno.meteo60;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import data.DataCache;
import data.DataManager;
import forecast.ForecastType;
import org.apache.commons.lang3.StringUtils;
import app.listener.SubscriptionDialogFragment;
import ui.CommunityFragment;
import ui.DrawerListAdapter;
import ui.NetworkHelper;
import ui.ScreenHelper;
import ui.SearchFragment;

public class UltraMainActivity extends AppCompatActivity implements SubscriptionDialogFragment.SubscriptionListener {
    public static Resources res;
    public static final String[] mapTypes = {"foudres", "foudrea", "vent", "temp", "satira", "satirs", "satvisa", "satviss",
            "radara"};
    public InterstitialAd mInterstitialAd;
    public DrawerListAdapter listAdapterDrawer;
    public Toolbar toolbar;
    public DataManager dataManager;
    public ScreenHelper screenHelper;
    public File currentFile;
    public String currentPath;
    public int connectionType;
    public MenuItem menuItem;
    public NetworkHelper networkHelper;
    public int groupSelec;
    public Boolean loaded;
    public int childSelec;
    public Boolean visible;
    public Boolean started;
    public ArrayList listesat;
    public ArrayList listesats;
    public Boolean premium;
    public Button obsTimeButton;
    public Button secondButton;
    public CircularProgressBar progressBar;
    public Bundle savedState;
    public String photoPath;
    public CharSequence titre;
    public ForecastType forecastType;
    public Boolean showTutorial;
    public ArrayList deptList;
    public ArrayList cityList;
    public ArrayList stationList;
    public ArrayList favoriteList;
    public ArrayList alertList;
    public int pageIndex;
    public DrawerLayout drawerLayout;
    public ExpandableListView listDrawer;
    public ActionBarDrawerToggle drawerToggle;
    public String downloadPref;
    public ArrayList groupTitles;
    public ArrayList childItems;
    public DataCache dataCache;
    public Fragment fragVisible;
    public int selectedIndex;
    public AdView adView;
    public Boolean ispub;
    public Boolean adsShow;
    public Boolean affpub;
    public Boolean pub1;
    public int largeur;
    public int tempsObs;
    public int modeManu;
    public Boolean updated;
    public int menuActif;
    public int indiceItemMenu;
    public int expandedGroup;
    public int actVersion;
    public Boolean verDCont;
    public Boolean firstPass;
    public Boolean precis;
    public int autosat;
    public Boolean retourMenuCarte;
    public int echelle;
    public int totalq;
    public int reste;
    public Boolean ipay;
    public Boolean photoRequested;
    public String[] permissions;
    public Boolean askedPermissions;
    public Boolean grantedPermissions;
    public final int permissionRequestCode;
    public int adCount;
    public boolean sizeSelected;
    public int typeService;
    public int typeRemaining;
    public Boolean dataLoaded;
    public Boolean dlEnCours;
    public String vigilanceUrl;
    public Boolean vigilanceShown;
    public Uri contentUri;
    public Uri photoUri;
    public String extension;
    public int imageIndex;
    public double latitudeGPS;
    public double longitudeGPS;
    public int nbFix;
    public int firstType;
    public int secondType;
    public String firstTypeName;
    public String secondTypeName;
    public Boolean firstResume;
    public String deptName;
    public int retryCount;
    public Boolean paused;
    public Boolean resumed;
    public int pauseCount;
    public String stamp;
    public String searchCityName;
    public String nompastel;
    public String cat;
    public int adPack;
    public Boolean photoTaken;
    public Boolean photoSent;

    /**
     * -1 in firstType, secondType, typeService and typeRemaining means nothing is chosen yet.
     * Downloads start flagged as in progress, and the first pass and first resume start as true.
     */
    public UltraMainActivity() {
        Boolean yes = Boolean.TRUE;
        ispub = yes;
        adsShow = yes;
        affpub = yes;
        pub1 = yes;
        largeur = 0;
        tempsObs = 5;
        modeManu = 0;
        Boolean no = Boolean.FALSE;
        updated = no;
        menuActif = 0;
        indiceItemMenu = 0;
        expandedGroup = 0;
        actVersion = 224;
        verDCont = no;
        firstPass = yes;
        precis = no;
        autosat = 0;
        retourMenuCarte = no;
        echelle = 0;
        totalq = 0;
        reste = 0;
        ipay = no;
        photoRequested = no;
        permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION"};
        askedPermissions = no;
        grantedPermissions = no;
        permissionRequestCode = 142;
        adCount = 0;
        sizeSelected = false;
        // -1 means no service type is chosen yet.
        typeService = -1;
        typeRemaining = -1;
        dataLoaded = no;
        dlEnCours = yes;
        vigilanceUrl = "https://vigilance.meteofrance.fr/fr";
        vigilanceShown = no;
        contentUri = null;
        photoUri = null;
        extension = "";
        imageIndex = 0;
        latitudeGPS = -1.0;
        longitudeGPS = -1.0;
        nbFix = 3;
        firstType = -1;
        secondType = -1;
        firstTypeName = "";
        secondTypeName = "";
        firstResume = yes;
        deptName = "";
        retryCount = 0;
        paused = no;
        resumed = no;
        pauseCount = 0;
        stamp = "";
        searchCityName = "";
        nompastel = "";
        cat = "";
        adPack = 1;
        photoTaken = no;
        photoSent = no;
    }

    // Decodes the picture behind the uri and stores a copy in the media gallery
    public static String copyImageToGallery(Context context, Uri uri) {
        // A uri without an authority returns null before any stream is opened.
        String authority = uri.getAuthority();
        if (authority == null) {
            return null;
        }
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            // String.valueOf turns a null uri from insertImage into the text "null", not a null
            // reference.
            return String.valueOf(insertImage(context, BitmapFactory.decodeStream(stream)));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static boolean isContainedIn(String s, String text) {
        return text.contains(s);
    }

    public static boolean isPartOf(String s, String text) {
        return text.contains(s);
    }

    public static void dismissOnCancel(AlertDialog dialog, DialogInterface di, int which) {
        dialog.dismiss();
    }

    public static void dismissOnClose(AlertDialog dialog, DialogInterface di, int which) {
        dialog.dismiss();
    }

    public static Fragment getVisibleFragment(UltraMainActivity activity) {
        return activity.fragVisible;
    }

    public static void setInterstitial(UltraMainActivity activity, InterstitialAd ad) {
        activity.mInterstitialAd = ad;
    }

    public static Resources getRes() {
        return res;
    }

    public static void dismissOnNo(AlertDialog dialog, DialogInterface di, int which) {
        dialog.dismiss();
    }

    public static void callRefreshContent(UltraMainActivity activity) {
        activity.refreshContent();
    }

    public static void callRefreshMenu(UltraMainActivity activity) {
        activity.refreshMenu();
    }

    public static String toHex(byte[] bytes) {
        // The sign argument 1 makes the bytes read as an unsigned number. The width of two digits
        // per byte keeps leading zeros, so {0x00, 0x1F} gives "001F" and not "1F".
        return String.format("%0" + bytes.length * 2 + "X", new BigInteger(1, bytes));
    }

    // Largest power of two that keeps the decoded bitmap above the requested size
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        int inSampleSize = 1;
        if (outWidth > reqWidth || outHeight > reqHeight) {
            int halfWidth = outWidth / 2;
            int halfHeight = outHeight / 2;
            // Example: a 4000x3000 image with a 1000x750 request gives halves of 2000x1500. At 1,
            // both exceed the request, so the size doubles to 2. At 2, 2000/2 = 1000 is not above
            // 1000, so 2 is returned and the decoded bitmap is 2000x1500. An image already within
            // the request gives 1.
            while (halfWidth / inSampleSize > reqWidth && halfHeight / inSampleSize > reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Uri insertImage(Context context, Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
        // The gallery title is the current local time, as in 20240101_120000. A blank result from
        // the media store yields null.
        String s = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()), null);
        return StringUtils.isNotBlank(s) ? Uri.parse(s) : null;
    }

    public static void doNothing() {}

    public static boolean checkPartOf(String s, String text) {
        return isPartOf(s, text);
    }

    // Deletes a directory tree; stops with false as soon as an entry containing "widget" is met
    public static boolean deleteRecursively(File file) {
        // Returns true for null or for a plain file without deleting it, so only directories are
        // ever removed. Entries listed before a "widget" entry are already gone when it returns
        // false, and the directory itself stays.
        if (file != null && file.isDirectory()) {
            String[] children = file.list();
            if (children != null) {
                for (String filename : children) {
                    Log.e("delete", filename);
                    // A "widget" entry is kept, and it also stops the loop. A failed child
                    // deletion stops the loop the same way.
                    if (!filename.contains("widget") ? !deleteRecursively(new File(file, filename)) : true) {
                        return false;
                    }
                }
            }
            return file.delete();
        }
        return true;
    }

    public static boolean checkContainedIn(String s, String text) {
        return isContainedIn(s, text);
    }

    public static void dismissOnBack(AlertDialog dialog, DialogInterface di, int which) {
        dialog.dismiss();
    }

    public static void dismissOnLater(AlertDialog dialog, DialogInterface di, int which) {
        dialog.dismiss();
    }

    public static void dismissLocationDialog(AlertDialog dialog, DialogInterface di, int which) {
        dialog.dismiss();
    }

    public int getTempsObs() {
        return tempsObs;
    }

    public final void onTutorialClosed(AlertDialog dialog, UltraMainActivity activity, DialogInterface di, int which) {
        showTutorial = Boolean.FALSE;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        // commit() writes synchronously, so the tutorial flag is saved before the next view opens.
        editor.putBoolean("tuto", false);
        editor.commit();
        displayView(42);
        dialog.dismiss();
        LocationManager locationManager = (LocationManager) activity.getApplicationContext().getSystemService("location");
        // The location prompt appears only when the network location provider is off. A missing
        // location service skips it.
        if (locationManager != null && !locationManager.isProviderEnabled("network")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String title = getResources().getString(R.string.loc);
            String cancel = getResources().getString(R.string.annuler);
            String settings = getResources().getString(R.string.para);
            String message = getResources().getString(R.string.pbloc);
            AlertDialog locationDialog = builder.create();
            builder.setTitle(title);
            builder.setMessage(message).setPositiveButton(settings, (di1, i) -> openLocationSettings(locationDialog, di1, i));
            builder.setNegativeButton(cancel, (di1, i) -> dismissLocationDialog(locationDialog, di1, i));
            builder.show();
        }
    }

    public void setFavoriteList(ArrayList favoriteList) {
        this.favoriteList = favoriteList;
    }

    public Boolean hasPhoto() {
        // A photo counts only when both its path and its uri are set.
        return photoPath != null && photoUri != null;
    }

    public final void onSecondTypeChosen(String[] names, AlertDialog dialog, DialogInterface di, int which) {
        this.secondType = which;
        // which indexes names, so it must be a valid position in that array.
        secondTypeName = String.valueOf(names[which]);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
        fragVisible = fragment;
        if (fragment instanceof CommunityFragment) {
            ((CommunityFragment) fragment).setSecondType(which, String.valueOf(names[which]));
        }
        dialog.dismiss();
    }

    // Highlights the bottom bar button of the selected screen
    public void highlightMenuButton(int index) {
        View carte = findViewById(R.id.u_carte);
        View foudre = findViewById(R.id.u_foudre);
        View obs = findViewById(R.id.u_obs);
        View commu = findViewById(R.id.u_commu);
        View radar = findViewById(R.id.u_radar);
        View sat = findViewById(R.id.u_sat);
        if (foudre != null && radar != null && obs != null && sat != null && carte != null) {
            foudre.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryDark));
            radar.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryDark));
            obs.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryDark));
            sat.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryDark));
            carte.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryDark));
            commu.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryDark));
            switch (index) {
                case 0:
                    // Index 6 highlights the same map button as index 0. Indices outside 0 to 6
                    // leave every button unhighlighted.
                    carte.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));
                    break;
                case 1:
                    radar.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));
                    break;
                case 2:
                    obs.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));
                    break;
                case 3:
                    sat.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));
                    break;
                case 4:
                    foudre.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));
                    break;
                case 5:
                    commu.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));
                    break;
                case 6:
                    carte.setBackgroundColor(ContextCompat.getColor(this, R.color.accent));
                    break;
                default:
                    break;
            }
        }
    }

    public String getDeptName() {
        return deptName;
    }

    public final void onFirstTypeChosen(String[] names, AlertDialog dialog, DialogInterface di, int which) {
        int previousType = this.firstType;
        this.firstType = which;
        fragVisible = getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
        firstTypeName = String.valueOf(names[which]);
        int currentType = this.firstType;
        // Type 5 is always passed to the fragment and never resets the second type. Other types
        // reset it only when they differ from the previous choice. The visible fragment must be a
        // CommunityFragment for these casts.
        if (currentType == 5) {
            ((CommunityFragment) fragVisible).setFirstType(currentType, String.valueOf(names[which]));
        } else if (currentType != previousType) {
            // A new first type resets the second one
            ((CommunityFragment) fragVisible).setFirstType(currentType, String.valueOf(names[which]));
            // -1 marks that no second type is chosen.
            secondType = -1;
            ((CommunityFragment) fragVisible).setSecondType(-1, getResources().getString(R.string.ndeuxt));
            setButtonDeux(null);
        }
        dialog.dismiss();
    }

    public void setReste(int reste) {
        this.reste = reste;
    }

    public final void onChoiceSelected(CharSequence[] choices, AlertDialog dialog, DialogInterface di, int which) {
        ((CommunityFragment) fragVisible).setChoice(String.valueOf(choices[which]));
        dialog.dismiss();
    }

    public void setTotalq(int totalq) {
        this.totalq = totalq;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public final void onObsTimeChosen(AlertDialog dialog, DialogInterface di, int which) {
        // Entries 0 to 5 are durations, stored under "heureObs" as the index itself. Any higher
        // index opens the external page and leaves the setting unchanged.
        if (which < 6) {
            tempsObs = which;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
            editor.putInt("heureObs", tempsObs);
            editor.commit();
            TextView view = obsTimeButton;
            if (view != null) {
                if (tempsObs == 0) {
                    view.setText(getResources().getString(R.string.unh));
                } else {
                    // The label shows the index plus one, so 2 reads "3 h". Index 0 uses its own
                    // string.
                    view.setText(tempsObs + 1 + " " + getResources().getString(R.string.h));
                }
            }
            // Observations reload only after the new duration is saved, so they load with it.
            reloadObservations();
            dialog.dismiss();
        } else {
            // Last entry opens the observations page in the browser
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.weather-site.example/observations.php")));
            dialog.dismiss();
        }
    }

    public void setEchelle(int echelle) {
        this.echelle = echelle;
        // The zoom given is the scale plus 2, so scale 0 becomes zoom 2.
        applyZoom(echelle + 2);
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public final void showResultsNow(ArrayList list, ArrayList list1, String s) {
        showResults(list, list1, s);
    }

    public void restoreTitle() {
        setTitle(titre);
    }

    public NetworkHelper getNetworkHelper() {
        return networkHelper;
    }

    public final void postResults(ArrayList list, ArrayList list1, String s) {
        // Results may come from a worker thread, so they are shown through the UI thread.
        runOnUiThread(() -> showResultsNow(list, list1, s));
    }

    public void setForecastType(ForecastType type) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        forecastType = type;
        // The type is stored by its enum name, so renaming a constant loses the saved choice.
        editor.putString("newtypeprevision", type.name());
        editor.apply();
        // Redisplays the current screen so the new forecast type takes effect.
        displayView(menuActif);
    }

    public ArrayList getListesat() {
        return listesat;
    }

    public void setupDrawer() {
        listDrawer = (ExpandableListView) findViewById(R.id.expandableListView1);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        listAdapterDrawer = new DrawerListAdapter(getBaseContext(), networkHelper, this);
        listDrawer.setOnChildClickListener((parent, v, groupPosition, childPosition, id) ->
                onDrawerChildClick(parent, v, groupPosition, childPosition, id));
        // -1 means no drawer group is expanded.
        expandedGroup = -1;
        listDrawer.setOnGroupExpandListener(groupPosition -> onDrawerGroupExpand(groupPosition));
        listDrawer.setOnGroupCollapseListener(groupPosition -> onDrawerGroupCollapse(groupPosition));
        listDrawer.setAdapter(listAdapterDrawer);
        // 8388611 is Gravity.START, so the shadow is drawn for the start-side drawer.
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, 8388611);
        try {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name,
                    R.string.app_name) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    UltraMainActivity.this.invalidateOptionsMenu();
                    // Hide the keyboard of the search screen when the drawer opens
                    if (UltraMainActivity.getVisibleFragment(UltraMainActivity.this) instanceof SearchFragment) {
                        // "input_method" is Context.INPUT_METHOD_SERVICE.
                        InputMethodManager inputManager = (InputMethodManager) UltraMainActivity.this.getSystemService("input_method");
                        EditText searchField = (EditText) UltraMainActivity.this.findViewById(R.id.editText1);
                        if (searchField != null) {
                            inputManager.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
                        }
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    UltraMainActivity.this.invalidateOptionsMenu();
                }
            };
        } catch (Exception ignored) {}
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // The screen width in pixels is kept in largeur.
        largeur = ((WindowManager) getSystemService("window")).getDefaultDisplay().getWidth();
        int group = groupSelec;
        // Groups 3 and 5 are never expanded at startup. Every other selected group is.
        if (group != 3 && group != 5) {
            listDrawer.expandGroup(group);
        }
    }

    public ArrayList getListesats() {
        return listesats;
    }

    // Tells whether downloads are allowed with the current connection and the user's setting
    public Boolean canDownload() {
        // Without a network helper, downloads are refused. A null or unrecognised preference
        // allows them.
        NetworkHelper helper = networkHelper;
        if (helper != null) {
            connectionType = helper.getConnectionType();
            String mode = this.downloadPref;
            if (mode != null) {
                if (mode.equals("tjrs")) {
                    return Boolean.TRUE;
                }
                if (this.downloadPref.equals("jamais")) {
                    return Boolean.FALSE;
                }
                boolean wifiOnly = this.downloadPref.equals("wifi");
                if (wifiOnly) {
                    // "wifi" needs connection type 1. "deuxg" allows every type except 2.
                    return connectionType == 1;
                }
                if (this.downloadPref.equals("deuxg")) {
                    return connectionType != 2;
                }
                return Boolean.TRUE;
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public int getModeManu() {
        return modeManu;
    }

    // Shows the welcome snackbar at most once a week, until it was swiped away twice
    public Boolean showWelcomeSnackbar() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long lastShow = prefs.getLong("lastShowAcceuil", 0L);
        int dismissCount = prefs.getInt("nbdismissAcceuil", 0);
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        // 604800000 ms is 7 days. After two swipe dismissals the snackbar is never shown again.
        if (lastShow + 604800000L < timeInMillis && dismissCount < 2) {
            try {
                Snackbar.make(getCurrentFragment().getView(), R.string.acceuil_info_popup, Snackbar.LENGTH_LONG)
                        .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        // 0: dismissed by a swipe
                        if (event == 0) {
                            SharedPreferences.Editor editor2 = prefs.edit();
                            // dismissCount is the value read before showing, so each shown
                            // snackbar adds at most one to the count.
                            editor2.putInt("nbdismissAcceuil", dismissCount + 1);
                            editor2.apply();
                        }
                    }
                }).show();
                // The time is saved only after show() succeeds. A failure above, such as a
                // fragment without a view, lets the next call try again.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("lastShowAcceuil", timeInMillis);
                editor.apply();
                return Boolean.TRUE;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Boolean.FALSE;
    }

    public ArrayList getAlertList() {
        return alertList;
    }
}
