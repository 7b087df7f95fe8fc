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
import android.text.format.DateUtils;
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
import org.apache.commons.lang3.StringUtils;
import app.listener.SubscriptionDialogFragment;
import model.ForecastType;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;
import app.fragments.DataLoader;
import app.fragments.DepositFragment;
import app.fragments.ForecastMapFragment;
import app.fragments.IconArrayAdapter;
import app.fragments.ImageFragment;
import app.fragments.ObservationLoader;
import app.fragments.ObservationStore;
import app.fragments.RadarFragment;
import app.fragments.Refresher;
import app.fragments.SatelliteFragment;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.ConnectionResult;
import java.util.Arrays;
import java.util.List;
import org.apache.commons.collections4.CollectionUtils;
import java.io.FileOutputStream;
import java.util.Locale;
import app.fragments.ForecastFragment;
import app.fragments.ForecastFragment2;
import app.fragments.HomeFragment;
import app.fragments.LightningMapFragment;
import app.fragments.LoginFragment;
import app.fragments.LoginTask;
import app.fragments.MapListSecondaryFragment;
import app.fragments.ObservationMapFragment;
import app.fragments.PictureDownloadTask;
import app.fragments.VigilanceLoader;
import app.fragments.WeatherMapFragment;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.FragmentManager;
import app.fragments.VigilanceListFragment;
import app.fragments.WebPageFragment;
import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import app.core.AnalyticsHelper;
import app.core.ConsentManager;
import app.core.SubscriptionType;
import app.core.WebCacheHelper;
import app.fragments.MarkerLoadTask;
import app.fragments.ObservationListAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import java.util.Date;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.Menu;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.Collections;
import android.provider.Settings;
import android.widget.LinearLayout;
import java.util.Iterator;
import app.fragments.ObservationUploadTask;
import app.fragments.RadarFragment2;
import android.view.InflateException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.stream.Stream;
import app.fragments.StringPredicate;
import app.fragments.KeyFetcher;

public class UltraMainActivity extends AppCompatActivity implements SubscriptionDialogFragment.SubscriptionListener {
    /**
     * Preference keys holding download timestamps for map images; clearCachedData writes 0 under
     * each of them so the next display fetches the image again, and selectDrawerItem zeroes some
     * of the same keys when a page is refreshed.
     */
    public static final String[] mapTypes = {"foudres", "foudrea", "vent", "temp", "satira", "satirs", "satvisa", "satviss",
            "radara"};
    public Toolbar toolbar;
    public File currentFile;
    public String currentPath;
    /**
     * Last value read from DataLoader.getConnectionType by canDownload, which compares it with 1
     * for the wifi-only mode and with 2 for the "deuxg" mode.
     */
    public int connectionType;
    public MenuItem menuItem;
    public Boolean loaded;
    public Boolean visible;
    public Boolean started;
    public ArrayList listesat;
    public ArrayList listesats;
    public Boolean premium;
    public Button secondButton;
    /**
     * Circular progress view of the radar screen; selectDrawerItem, updateProgress and onStart
     * look it up again when it is null, since onStop does not keep view references.
     */
    public CircularProgressBar progressBar;
    public Bundle savedState;
    /**
     * Forecast type read from the "newtypeprevision" preference in onCreate and replaced by
     * setForecastType, which also stores its name under the same key.
     */
    public ForecastType forecastType;
    public String forecastLabel;
    public ArrayList deptList;
    public ArrayList cityList;
    public ArrayList stationList;
    public ArrayList favoriteList;
    public ArrayList alertList;
    public int pageIndex;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public ArrayList groupTitles;
    public ArrayList childItems;
    public int selectedIndex;
    public AdView adView;
    public int tempsObs;
    public Boolean updated;
    public int indiceItemMenu;
    /**
     * Drawer group currently expanded, or -1 when none is; the expand and collapse listeners
     * installed by initDrawer and setupDrawer keep it up to date, and other methods compare with
     * it to avoid expanding a group twice.
     */
    public int expandedGroup;
    public Boolean verDCont;
    public Boolean precis;
    public int autosat;
    public Boolean retourMenuCarte;
    public int echelle;
    public int totalq;
    public int reste;
    public Boolean ipay;
    public Boolean photoRequested;
    /**
     * The two permissions asked for together by requestPermissionsIfNeeded;
     * requestRequiredPermissions checks each of them separately first to decide which rationale to
     * show.
     */
    public String[] permissions;
    /**
     * Request code passed with the permission request; it is final, so the constructor is the only
     * place that sets it.
     */
    public final int permissionRequestCode;
    public int adCount;
    public boolean sizeSelected;
    public int typeService;
    public int typeRemaining;
    public Boolean dataLoaded;
    /**
     * Page opened for the vigilance map; selectDrawerItem case 20 compares it with the default
     * page, asks before opening that one in the browser, and shows any other value in a
     * WebPageFragment.
     */
    public String vigilanceUrl;
    public Uri photoUri;
    public int imageIndex;
    public double latitudeGPS;
    public double longitudeGPS;
    public int nbFix;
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
     * Static copy of the resources, set by initViews and onStart and nulled by onStop, so getRes
     * can return null while the activity is stopped.
     */
    public static Resources resources;
    public MenuItem stopAdsMenuItem;
    public DataLoader dataLoader;
    /**
     * Drawer group of the page shown; saved under "group" in onStop and in the instance state, and
     * set to 12 for the forecast map page, which is recorded as a page code rather than a real
     * drawer group.
     */
    public int groupIndex;
    /**
     * Drawer child of the page shown within groupIndex; together they are passed back to
     * selectMenuItem to reopen or refresh the same page.
     */
    public int childIndex;
    /**
     * Observation period button; it is only made visible on the community map (item 42), and its
     * label is rebuilt from tempsObs in onStart and onObsTimeChosen.
     */
    public Button hourButton;
    /**
     * Snapshot of markerOptions taken by copyLists.
     */
    public ArrayList cachedList;
    /**
     * Second observation list set by setItemList; mergeObservations appends its entries that
     * observationList does not already contain.
     */
    public ArrayList ammateurObservations;
    /**
     * Observations most recently passed to sendObservations, which hands them to a MarkerLoadTask;
     * copyLists snapshots them into observationList.
     */
    public ArrayList mapObservations;
    /**
     * Marker data set by updateMarkerOptions, after which a shown ObservationMapFragment is told
     * to redraw its markers.
     */
    public ArrayList markerOptions;
    public ExpandableListView drawerList;
    /**
     * Favourite city display names, kept parallel to cityUrls index by index and persisted as
     * "villename" + i with the count under "nbvilles".
     */
    public ArrayList villeNames;
    /**
     * Favourite city keys, parallel to villeNames; they are stored as "villeurl" + i and written
     * to the "ville" preference when a favourite is chosen.
     */
    public ArrayList cityUrls;
    /**
     * Cached reference to the fragment in the content frame; it is set whenever a fragment is
     * placed, but Back and onStop can leave it stale, so several methods first read the frame
     * again with findFragmentById.
     */
    public Fragment currentFragment;
    public Boolean connexionMode;
    /**
     * Screen width in pixels; 0 means not measured yet, and getDisplayWidth then measures it.
     */
    public int displayWidth;
    /**
     * Observation display mode 0 to 3, shown on secondButton as "Tout", "Manu", the photos string
     * or "Auto", and persisted under "manuauto".
     */
    public int manuAutoMode;
    /**
     * selectDrawerItem code of the page shown; other methods also set 11 for the login screen, 43
     * for the deposit form and 45 for an observation image, and codes 9 and 10 are never stored
     * because they open no page.
     */
    public int selectedItem;
    /**
     * Radar child shown in drawer group 1; selectMenuItem sets it for every group 1 entry, and it
     * is saved under "radar_option".
     */
    public int radarOption;
    /**
     * Number of departments in orange vigilance; -1 or 0 means none, which disables the orange
     * list page and the summary snackbar.
     */
    public int orangeLevel;
    /**
     * Number of departments in red vigilance, with the same -1 or 0 convention as orangeLevel.
     */
    public int redLevel;
    /**
     * Whether the stop-ads menu item should be visible; onCreateOptionsMenu applies it when the
     * menu is rebuilt, and setMenuVisible changes both together.
     */
    public boolean stopAdsShown;
    public int radarCumulIndex;
    public int radarMaxIndex;
    /**
     * Tells VigilanceListFragment which list to show: true for the orange list (item 21), false
     * for the red one (item 23).
     */
    public Boolean orangeListShown;
    /**
     * While set, getObsImage returns obsImage instead of 0; restoreNavigationState sets it on the
     * community map and resetReportState and handleAdEvent(1) clear it.
     */
    public Boolean adFlag;
    public Uri imageUri;
    /**
     * Lowercase hex SHA-256 digest built by connexion; stored under "pwd" after a successful login
     * and emptied on logout or failure.
     */
    public String passwordHash;
    public String userPseudo;
    /**
     * mergeObservations only merges cached lists while this is true and otherwise starts a fresh
     * download; downloadData sets it to false.
     */
    public Boolean downloading;
    public String observationImageName;
    /**
     * Owner id of the observation whose image was opened; returned by getObsImage only while
     * adFlag is set.
     */
    public int obsImage;
    /**
     * Owner id of the observation shown in a detail dialog; -1 once the dialog is closed without
     * opening the image, and returned by getObsDisplay only while obsDisplayPending is set.
     */
    public int obsDisplay;
    public String etapeDeuxLabel;
    public String etapeUnLabel;
    /**
     * True until selectDrawerItem has run once since the last onStop; onStart uses it to reopen
     * the saved page, and cases 1005 and 1006 use it to reload rather than switch the map.
     */
    public Boolean firstStart;
    /**
     * Login email, empty when nobody is logged in; connexion and setDepos branch on it being
     * empty, and userId is the account id saved under "userid".
     */
    public String userEmail, userId;
    /**
     * 0 or 1, set by selectMenuItem cases 3 and 4, and used by restoreNavigationState to check the
     * right forecast row after Back.
     */
    public int menuOffset;
    /**
     * Adapter of the expandable drawer list; it is rebuilt by initDrawer and setupDrawer and
     * nulled in onStop, so callers check it for null.
     */
    public Refresher drawerAdapter;
    /**
     * pubEnabled allows ads at all; shouldDisplayAd marks a loaded interstitial waiting for
     * maybeShowAd.
     */
    public Boolean pubEnabled, shouldDisplayAd;
    /**
     * Path or uri string of the picture attached to an observation; hasPhoto needs both it and
     * imageUri.
     */
    public String imagePath;
    public File cacheFile;
    /**
     * Running image download, cancelled before a new page opens, before a new download and on
     * stop.
     */
    public PictureDownloadTask pictureDownloadTask;
    /**
     * Loaded interstitial ad, or null; it is cleared when the ad shows or fails to load.
     */
    public InterstitialAd interstitialAd;
    /**
     * Observations shown by index in showObservation; filled by copyLists or restored from the
     * instance state.
     */
    public ArrayList observationList;
    /**
     * Account level from the login; 1 changes the success toast in showErrorToast, and logout
     * resets it to 0.
     */
    public int adminLevel;
    /**
     * How the deposit location was obtained; 3 is set when the location is copied from an existing
     * observation.
     */
    public int geolocFlag;
    /**
     * Set just before re-selecting the shown page to force a refresh: selectDrawerItem then zeroes
     * that page's cache timestamps and adds no new Back step, and clears the flag at the end.
     */
    public Boolean autoRefresh;
    public Boolean fromShareIntent, hasSharedImage;
    /**
     * Counts calls to maybeShowAd without an interstitial; past 6 the stop-ads item is hidden and
     * the count restarts.
     */
    public int adCounter;
    /**
     * 0 when the picture comes from the gallery, 1 when it comes from the camera; onActivityResult
     * branches on it for request 100.
     */
    public int galleryMode;
    public double latitude, longitude;
    public String imageExt;
    /**
     * Whether the community map tutorial is still to be shown; read from "tuto" in onCreate and
     * set false once either tutorial dialog is closed.
     */
    public Boolean tutoShown;
    public Boolean rewarded;
    private static final String EMPTY_STRING = "";
    public SubscriptionType billingManager;
    public String cacheFileName;
    /**
     * Chooses the observation detail form in showObservation: true shows the list dialog, false a
     * plain alert dialog.
     */
    public Boolean obsListMode;
    public ArrayList cachedItems;
    public ArrayList loadedItems;
    public ArrayList pendingItems;
    public int shownObservationIndex;
    public AnalyticsHelper analyticsHelper;
    /**
     * pubEnabled is derived in initAds from adsEnabled, adsAllowed and the ad-free flag, so all
     * three must hold for ads to show.
     */
    public Boolean adsEnabled;
    public Boolean adsAllowed;
    /**
     * Ad format read from "adkind": true loads a banner, false loads an interstitial and keeps the
     * banner hidden.
     */
    public Boolean adKind;
    /**
     * Set when the activity is recreated so initAds loads no interstitial on that start; onResume
     * clears it again.
     */
    public Boolean interstitialShown;
    /**
     * The storage rationale is shown at most once per activity instance.
     */
    public Boolean storageRationaleShown;
    public Boolean locationRationaleShown;
    /**
     * Index of the first observation type chosen on the deposit form, -1 until chosen; it picks
     * the list offered for the second type.
     */
    public int etapeUn;
    public int photoFlow;
    public String stationName;
    public Boolean pendingUpdate;
    public Boolean obsDisplayPending;
    public Boolean animEnabled, helpEnabled, hdEnabled, imageSelected, resumedOnce, specialItemRestored;
    /**
     * Set at the end of onCreate so the first onStart rebuilds the drawer once.
     */
    public Boolean dirtyFlag;
    /**
     * Departments in orange and red vigilance from the last vigilance load; onStop keeps them only
     * while the vigilance group (6) is selected.
     */
    public ArrayList orangeList, redList;
    public ArrayList itemList;
    public Boolean defaultView;
    /**
     * Index of the second observation type, -1 until chosen or after the first type changes;
     * itemCount holds the DataLoader position count.
     */
    public int etapeDeux, itemCount;
 // mot de passe
    public String animationType;
 // niveau d'administration
    public CharSequence pageTitle;
    /**
     * Version compared with the stored "version" preference; onPostCreate runs the upgrade steps
     * and shows the news dialog when they differ, then stores this value.
     */
    public int currentVersion;
    /**
     * Value of "orchanged" read in onCreate; onStart relaunches the activity when the preference
     * no longer matches it.
     */
    public Boolean savedState_orientation;
    public Boolean obsAvEnabled;
    public Boolean mapConfirmed;
    public int jcIndex;
    public int pendingIndex;
    public Boolean resultReady;
    public Boolean readyFlag, foreground;
    /**
     * When set, onCityChosen opens the forecast without adding a Back step.
     */
    public Boolean skipBackStack;

    /**
     * Vigilance alert status
     */
    public Boolean vigilanceAlertPending;
    public Boolean optionEnabled;
    public int dialogChoice;
    public String cityCode;



    /**
     * -1 in etapeUn, etapeDeux, typeService and typeRemaining means nothing is chosen yet.
     * Downloads start flagged as in progress, the first start is true and the first resume is still
     * to come.
     */
    public UltraMainActivity() {
        // Shared boxed constants give every flag set here a non-null value; several of these
        // Boolean fields are unboxed directly in conditions, which would throw if they were still
        // null.
        Boolean yes = Boolean.TRUE;
        pubEnabled = yes;
        adsEnabled = yes;
        adsAllowed = yes;
        adKind = yes;
        displayWidth = 0;
        // Same default as the "heureObs" preference read in onCreate; with the zero-based period 5
        // the hour button shows "6 h".
        tempsObs = 5;
        manuAutoMode = 0;
        Boolean no = Boolean.FALSE;
        updated = no;
        selectedItem = 0;
        indiceItemMenu = 0;
        expandedGroup = 0;
        // Raising this number makes onPostCreate show the news dialog once and onStart reset the
        // ad timer once.
        currentVersion = 224;
        verDCont = no;
        firstStart = yes;
        precis = no;
        autosat = 0;
        retourMenuCarte = no;
        echelle = 0;
        totalq = 0;
        reste = 0;
        ipay = no;
        photoRequested = no;
        permissions = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION"};
        storageRationaleShown = no;
        locationRationaleShown = no;
        permissionRequestCode = 142;
        adCount = 0;
        sizeSelected = false;
        typeService = -1;
        typeRemaining = -1;
        dataLoaded = no;
        // Starts true so the first mergeObservations can reuse cached lists if they are fresh.
        downloading = yes;
        vigilanceUrl = "https://vigilance.meteofrance.fr/fr";
        // Starts true so the first vigilance result may show the red dialog or the summary
        // snackbar once.
        vigilanceAlertPending = yes;
        imageUri = null;
        photoUri = null;
        imageExt = "";
        imageIndex = 0;
        latitudeGPS = -1.0;
        longitudeGPS = -1.0;
        nbFix = 3;
        etapeUn = -1;
        etapeDeux = -1;
        etapeUnLabel = "";
        etapeDeuxLabel = "";
        resumedOnce = no;
        observationImageName = "";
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
        autoRefresh = no;
        shouldDisplayAd = no;
        interstitialShown = no;
        connexionMode = no;
        skipBackStack = no;
        adFlag = no;
        obsDisplayPending = no;
        // The list dialog is the default observation detail form.
        obsListMode = yes;
    }

    // Decodes the picture behind the uri and stores a copy in the media gallery
    public static String copyImageToGallery(Context context, Uri uri) {
        // A uri without an authority is rejected before any stream is opened.
        String authority = uri.getAuthority();
        if (authority == null) {
            return null;
        }
        InputStream stream = null;
        try {
            // Only FileNotFoundException from opening the stream is caught here; the stream is
            // closed in the finally block on every path once it was opened.
            stream = context.getContentResolver().openInputStream(uri);
            // A null uri from insertImage gives a null path.
            Uri copy = insertImage(context, BitmapFactory.decodeStream(stream));
            return copy != null ? copy.toString() : null;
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

    /**
     * Plain substring test: true when s occurs anywhere in text, so an empty s always matches.
     */
    public static boolean isContainedIn(String s, String text) {
        return text.contains(s);
    }

    /**
     * Same substring test as isContainedIn, kept under a second name for other callers.
     */
    public static boolean isPartOf(String s, String text) {
        return text.contains(s);
    }

    /**
     * Dialog button callback that only dismisses the dialog it was given; the interface and button
     * index are ignored.
     */
    public static void dismissOnCancel(AlertDialog dialog, DialogInterface di, int which) {
        dialog.dismiss();
    }

    public static void dismissOnClose(AlertDialog dialog, DialogInterface di, int which) {
        dialog.dismiss();
    }

    /**
     * Returns the cached currentFragment field, not a fresh lookup of the content frame, so it can
     * lag behind after Back.
     */
    public static Fragment getVisibleFragment(UltraMainActivity activity) {
        return activity.currentFragment;
    }

    public static void setInterstitial(UltraMainActivity activity, InterstitialAd ad) {
        activity.interstitialAd = ad;
    }

    /**
     * Null while the activity is stopped, because onStop clears the static field.
     */
    public static Resources getRes() {
        return resources;
    }

    /**
     * Button callback that only closes the dialog.
     */
    public static void dismissOnNo(AlertDialog dialog, DialogInterface di, int which) {
        dialog.dismiss();
    }

    /**
     * Static entry that refreshes the drawer and reloads a shown radar through refreshAll.
     */
    public static void callRefreshContent(UltraMainActivity activity) {
        activity.refreshAll();
    }

    /**
     * Rebuilds the options menu so onPrepareOptionsMenu runs again.
     */
    public static void callRefreshMenu(UltraMainActivity activity) {
        activity.invalidateOptionsMenu();
    }

    public static String toHex(byte[] bytes) {
        // The width is twice the byte count with zero padding, so leading zero bytes survive the
        // BigInteger conversion: bytes 0x0A, 0xFF give "%04X" of 2815, which is "0AFF"; the result
        // is uppercase.
        return String.format("%0" + bytes.length * 2 + "X", new BigInteger(1, bytes));
    }

    // Largest power of two that keeps the decoded bitmap above the requested size
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        int inSampleSize = 1;
        // No scaling when the picture already fits both limits; otherwise the factor doubles while
        // half of each side, divided by it, still exceeds the limit.
        if (outWidth > reqWidth || outHeight > reqHeight) {
            int halfWidth = outWidth / 2;
            int halfHeight = outHeight / 2;
            // Worked example for a 4000 x 3000 picture and limits 1280 x 1024: halves are 2000 and
            // 1500, factor 1 passes, factor 2 gives 1000 which is not above 1280, so 2 is returned
            // and the decode is 2000 x 1500.
            while (halfWidth / inSampleSize > reqWidth && halfHeight / inSampleSize > reqHeight) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Saves the bitmap in the media store under a title made from the current date and time as
     * yyyyMMdd_HHmmss, and returns the new item's uri or null when the store returns a blank
     * string.
     */
    public static Uri insertImage(Context context, Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
        String s = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap,
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime()), null);
        return StringUtils.isNotBlank(s) ? Uri.parse(s) : null;
    }

    /**
     * Empty placeholder called after several pages open.
     */
    public static void doNothing() {}

    /**
     * Delegates to isPartOf, the plain substring test.
     */
    public static boolean checkPartOf(String s, String text) {
        return isPartOf(s, text);
    }

    // Deletes a directory tree but for the entries whose name contains "widget"
    public static boolean deleteRecursively(File file) {
        // A "widget" entry is kept (the widget's images), so the directory holding it stays. A
        // failed child deletion stops the loop.
        if (file != null && file.isDirectory()) {
            // list() returns null when the directory cannot be read; the directory itself is then
            // still deleted.
            String[] children = file.list();
            if (children != null) {
                for (String filename : children) {
                    Log.e("delete", filename);
                    // Entries whose name contains "widget" are skipped entirely, neither deleted
                    // nor counted as failures.
                    if (!filename.contains("widget") ? !deleteRecursively(new File(file, filename)) : false) {
                        return false;
                    }
                }
            }
            return file.delete();
        }
        // A plain file is deleted directly; a null file counts as success.
        return file == null || file.delete();
    }

    /**
     * Delegates to isContainedIn.
     */
    public static boolean checkContainedIn(String s, String text) {
        return isContainedIn(s, text);
    }

    /**
     * Button callback that only closes the dialog.
     */
    public static void dismissOnBack(AlertDialog dialog, DialogInterface di, int which) {
        dialog.dismiss();
    }

    /**
     * Button callback that only closes the dialog.
     */
    public static void dismissOnLater(AlertDialog dialog, DialogInterface di, int which) {
        dialog.dismiss();
    }

    /**
     * Negative button of the location dialog: it closes the dialog and leaves the location setting
     * unchanged.
     */
    public static void dismissLocationDialog(AlertDialog dialog, DialogInterface di, int which) {
        dialog.dismiss();
    }

    public int getTempsObs() {
        return tempsObs;
    }

    /**
     * Positive button of the tutorial dialog of item 12: it marks the tutorial as seen, then opens
     * the community map and offers location settings when network location is off.
     */
    public final void onTutorialClosed(AlertDialog dialog, UltraMainActivity activity, DialogInterface di, int which) {
        // Cleared before selectDrawerItem(42) so that case does not show its own tutorial dialog a
        // second time.
        tutoShown = Boolean.FALSE;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        editor.putBoolean("tuto", false);
        // commit writes synchronously, so the "tuto" flag is stored before the community map
        // opens.
        editor.commit();
        selectDrawerItem(42);
        dialog.dismiss();
        LocationManager locationManager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // The dialog only appears when the location service exists and its network provider is
        // off.
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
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

    /**
     * True only when both the picture path and its uri are known.
     */
    public Boolean hasPhoto() {
        return imagePath != null && imageUri != null;
    }

    /**
     * Records the chosen second observation type and its label, then forwards both to a shown
     * DepositFragment.
     */
    public final void onSecondTypeChosen(String[] names, AlertDialog dialog, DialogInterface di, int which) {
        this.etapeDeux = which;
        etapeDeuxLabel = String.valueOf(names[which]);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
        currentFragment = fragment;
        if (fragment instanceof DepositFragment) {
            ((DepositFragment) fragment).setLevel2(which, String.valueOf(names[which]));
        }
        dialog.dismiss();
    }

    // Highlights the bottom bar button of the selected screen
    public void highlightMenuButton(int index) {
        // Each bottom bar view is looked up by id on every call, as the references are not kept
        // between calls.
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
            // Indexes 0 and 6 both highlight the map button; -1 or any other value leaves every
            // button in the normal colour.
            switch (index) {
                case 0:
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

    public String getObservationImageName() {
        return observationImageName;
    }

    /**
     * Records the first observation type chosen on the deposit form and forwards it to the
     * DepositFragment.
     */
    public final void onFirstTypeChosen(String[] names, AlertDialog dialog, DialogInterface di, int which) {
        // The previous value is kept to tell whether the type really changed.
        int previousType = this.etapeUn;
        this.etapeUn = which;
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
        etapeUnLabel = String.valueOf(names[which]);
        int currentType = this.etapeUn;
        // Type 5 is always passed to the fragment and never resets the second type. Other types
        // reset it only when they differ from the previous choice. The visible fragment must be a
        // DepositFragment for these casts.
        if (currentType == 5) {
            ((DepositFragment) currentFragment).setLevel1(currentType, String.valueOf(names[which]));
        } else if (currentType != previousType) {
            // A new first type resets the second one
            ((DepositFragment) currentFragment).setLevel1(currentType, String.valueOf(names[which]));
            etapeDeux = -1;
            ((DepositFragment) currentFragment).setLevel2(-1, getResources().getString(R.string.ndeuxt));
            setButtonDeux(null);
        }
        dialog.dismiss();
    }

    public void setReste(int reste) {
        this.reste = reste;
    }

    /**
     * Passes the chosen date label to the deposit form; currentFragment must be the
     * DepositFragment.
     */
    public final void onChoiceSelected(CharSequence[] choices, AlertDialog dialog, DialogInterface di, int which) {
        ((DepositFragment) currentFragment).setDate(String.valueOf(choices[which]));
        dialog.dismiss();
    }

    public void setTotalq(int totalq) {
        this.totalq = totalq;
    }

    public String getPhotoPath() {
        return imagePath;
    }

    /**
     * which is the zero-based period: entries 0 to 5 are stored under "heureObs" and shown on the
     * hour button, and the next entry opens the observations web page instead.
     */
    public final void onObsTimeChosen(AlertDialog dialog, DialogInterface di, int which) {
        if (which < 6) {
            tempsObs = which;
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
            editor.putInt("heureObs", tempsObs);
            editor.commit();
            TextView view = hourButton;
            if (view != null) {
                if (tempsObs == 0) {
                    view.setText(getResources().getString(R.string.unh));
                } else {
                    // The label shows the period plus one, so which 2 shows "3 h"; 0 uses the
                    // dedicated one-hour string.
                    view.setText(tempsObs + 1 + " " + getResources().getString(R.string.h));
                }
            }
            // The observation list is rebuilt so the map reflects the new period.
            mergeObservations();
            dialog.dismiss();
        } else {
            // Last entry opens the observations page in the browser
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.weather-site.example/observations.php")));
            dialog.dismiss();
        }
    }

    public void setEchelle(int echelle) {
        this.echelle = echelle;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    /**
     * Runs the vigilance check with the orange and red lists and the user's location code.
     */
    public final void showResultsNow(ArrayList list, ArrayList list1, String s) {
        showVigilanceAlert(list, list1, s);
    }

    /**
     * Puts back the title held in pageTitle, which may be a vigilance summary.
     */
    public void restoreTitle() {
        setTitle(pageTitle);
    }

    /**
     * DataLoader used for loading, also handed to the drawer adapter.
     */
    public DataLoader getNetworkHelper() {
        return dataLoader;
    }

    /**
     * Posts the vigilance check to the UI thread, so the dialogs built by showVigilanceAlert are
     * created there whatever thread calls this.
     */
    public final void postResults(ArrayList list, ArrayList list1, String s) {
        runOnUiThread(() -> showResultsNow(list, list1, s));
    }

    /**
     * Stores the type name under "newtypeprevision" and reopens the current page so it reloads
     * with the new type.
     */
    public void setForecastType(ForecastType type) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        forecastType = type;
        editor.putString("newtypeprevision", type.name());
        editor.apply();
        selectDrawerItem(selectedItem);
    }

    public void setForecastLabel(String label) {
        forecastLabel = label;
    }

    // The forecast page has loaded: its type replaces the loading title
    public void onPageLoaded() {
        setTitle(forecastLabel);
    }

    /**
     * Satellite list held by the activity.
     */
    public ArrayList getListesat() {
        return listesat;
    }

    /**
     * Builds the drawer like initDrawer, then measures the screen width and expands the start
     * group.
     */
    public void setupDrawer() {
        drawerList = findViewById(R.id.expandableListView1);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerAdapter = new Refresher(getBaseContext(), dataLoader, this);
        drawerList.setOnChildClickListener((parent, v, groupPosition, childPosition, id) ->
                onChildClickSafe(parent, v, groupPosition, childPosition, id));
        // Starts at -1; the expand listener records the group once one opens.
        expandedGroup = -1;
        drawerList.setOnGroupExpandListener(groupPosition -> selectGroup(groupPosition));
        drawerList.setOnGroupCollapseListener(groupPosition -> clearGroupIfExpanded(groupPosition));
        drawerList.setAdapter(drawerAdapter);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // If building the toggle throws, the exception is swallowed and drawerToggle keeps its
        // previous value.
        try {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name,
                    R.string.app_name) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    UltraMainActivity.this.invalidateOptionsMenu();
                    // Hide the keyboard of the search screen when the drawer opens
                    if (UltraMainActivity.getVisibleFragment(UltraMainActivity.this) instanceof HomeFragment) {
                        InputMethodManager inputManager = (InputMethodManager) UltraMainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        EditText searchField = UltraMainActivity.this.findViewById(R.id.editText1);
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
        // The screen width in pixels is kept in displayWidth.
        displayWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        int group = groupIndex;
        // Groups 3 and 5 are never expanded at startup, nor 12 (a recorded page, not a group).
        if (group != 3 && group != 5 && group < 9) {
            drawerList.expandGroup(group);
        }
    }

    public ArrayList getListesats() {
        return listesats;
    }

    // Tells whether downloads are allowed with the current connection and the user's setting
    public Boolean canDownload() {
        // Downloads are refused when no DataLoader exists yet.
        DataLoader helper = dataLoader;
        if (helper != null) {
            connectionType = helper.getConnectionType();
            String mode = this.animationType;
            // Modes come from the "typeanimation" preference: "tjrs" always allows, "jamais" never
            // does, "wifi" allows only connection type 1, "deuxg" allows any type but 2, and any
            // other value, or no value, allows.
            if (mode != null) {
                if (mode.equals("tjrs")) {
                    return Boolean.TRUE;
                }
                if (this.animationType.equals("jamais")) {
                    return Boolean.FALSE;
                }
                boolean wifiOnly = this.animationType.equals("wifi");
                if (wifiOnly) {
                    return connectionType == 1;
                }
                if (this.animationType.equals("deuxg")) {
                    return connectionType != 2;
                }
                return Boolean.TRUE;
            }
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    public int getModeManu() {
        return manuAutoMode;
    }

    // Shows the welcome snackbar at most once a week, until it was swiped away twice
    public Boolean showWelcomeSnackbar() {
        // Two preferences drive this: the last time the snackbar was shown and how many times it
        // was swiped away.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long lastShow = prefs.getLong("lastShowAcceuil", 0L);
        int dismissCount = prefs.getInt("nbdismissAcceuil", 0);
        long timeInMillis = Calendar.getInstance().getTimeInMillis();
        // After two swipe dismissals the snackbar is never shown again.
        if (lastShow + DateUtils.WEEK_IN_MILLIS < timeInMillis && dismissCount < 2) {
            try {
                // Attached to the shown fragment's view; a failure, for example no view yet, is
                // logged and false is returned without storing a show time.
                Snackbar.make(currentFragment().getView(), R.string.acceuil_info_popup, Snackbar.LENGTH_LONG)
                        .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                        // Only a swipe counts; a timeout or another dismissal leaves the count
                        // unchanged.
                        if (event == Snackbar.Callback.DISMISS_EVENT_SWIPE) {
                            SharedPreferences.Editor editor2 = prefs.edit();
                            editor2.putInt("nbdismissAcceuil", dismissCount + 1);
                            editor2.apply();
                        }
                    }
                }).show();
                // The show time is stored as soon as the snackbar is made, so it waits another
                // week even if nobody saw it.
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

    public ArrayList getOrangeList() {
        return orangeList;
    }

    public ArrayList getRedList() {
        return redList;
    }


  /**
   * Button of the national red vigilance dialog: it expands the vigilance group and opens its
   * third entry, which selectMenuItem maps to the red list page (item 23).
   */
  public final void onDialogOpenMenuItem(AlertDialog at, DialogInterface dialog, int op) {
    if (expandedGroup != 6) {
      drawerList.expandGroup(6);
    }
    selectMenuItem(6, 2);
    at.dismiss();
  }

  /**
   * Information dialog shown once after the first interstitial is dismissed; any failure to build
   * or show it is ignored.
   */
  public final void showPubDialog() {
    try {
      AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
      String title = getResources().getString(R.string.pubtitle);
      String ok = getResources().getString(R.string.ok);
      AlertDialog at = builder1.create();
      builder1.setTitle(title);
      builder1.setMessage(R.string.pubcontent)
              .setPositiveButton(ok, (dialog, which) -> dismissOnClose(at, dialog, which));
      builder1.show();
    } catch (Exception e) {
    }
  }

  /**
   * Returns the shown observation id only while a display is pending, otherwise 0.
   */
  public int getObsDisplay() {
    if (obsDisplayPending) {
      return obsDisplay;
    }
    return 0;
  }

  /**
   * Opens the image of the given observation: it closes the calling dialog, records the image name
   * and owner id, hides the community buttons and shows an ImageFragment.
   */
  public void showObservation(ObservationAmmateur oa, Dialog dialog) {
    dialog.cancel();
    observationImageName = oa.getImageName();
    obsImage = oa.getOwnerId();
    if (hourButton != null && secondButton != null) {
      hourButton.setVisibility(View.GONE);
      secondButton.setVisibility(View.GONE);
    }
    currentFragment = new ImageFragment();
    final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction.replace(R.id.content_frame_m60, currentFragment);
    // A Back step is added only when coming from another page, so opening several images in a row
    // needs one Back to leave them.
    if (selectedItem != 45)
      fragmentTransaction.addToBackStack("display image obs");
    fragmentTransaction.commit();
    selectedItem = 45;
  }

  /**
   * Returns the image owner id only while adFlag is set, otherwise 0.
   */
  public int getObsImage() {
    if (adFlag) {
      return obsImage;
    }
    return 0;
  }

  /**
   * Drawer child click handler: any exception from opening the page is swallowed, and returning
   * false lets the list do its default handling.
   */
  public final boolean onChildClickSafe(ExpandableListView parent, final View v, int groupPosition, int childPosition, long id) {
    try {
      selectMenuItem(groupPosition, childPosition);
    } catch (Exception e) {
    }
    return false;
  }

  public void showRegionalRadar(int option) {
    // The regional radar screen takes its mode from the radar option and its region from the
    // region chooser's setting.
    setRadarOption(option);
    currentFragment = new RadarFragment2();
    final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction.replace(R.id.content_frame_m60, currentFragment);
    fragmentTransaction.commit();
  }

  /**
   * Offers the radar regions; the chosen row is the region and ref the map type passed on to
   * onRadarRegionChosen.
   */
  public void showRadarChoice(final int ref) {
    AlertDialog.Builder at21 = new AlertDialog.Builder(this);
    final AlertDialog at2 = at21.create();
    String title = getResources().getString(R.string.selectcard);
    at21.setTitle(title);
    String[] data2 = getResources().getStringArray(R.array.listRadar);
    ArrayList radars = new ArrayList<>(Arrays.asList(data2));
    IconArrayAdapter adapter2 = new IconArrayAdapter(this, radars, 2);
    at21.setAdapter(adapter2, (dialog, which) -> UltraMainActivity.this.onRadarRegionChosen(ref, at2, dialog, which));
    at21.show();
  }

  /**
   * Radar cumulative index saved under "radar_cumul_index" in onStop.
   */
  public int getRadarCumulIndex() {
    return radarCumulIndex;
  }

  /**
   * Expand listener of the drawer: only one of groups 0 to 7 stays open, and collapsing the others
   * triggers clearGroupIfExpanded.
   */
  public final void selectGroup(int s) {
    for (int k = 0; k < 8; k++) {
      if (k != s)
        drawerList.collapseGroup(k);
    }
    // Group 3 has no children: expanding it opens the community map (item 42) and closes it again.
    if (s == 3) {
      drawerList.setItemChecked(3, true);
      selectDrawerItem(42);
      drawerList.collapseGroup(3);
    } else if (s == groupIndex) {
      // Re-expanding the current page's group checks its row, group plus child plus one, for
      // example row 5 for group 2 child 2.
      drawerList.setItemChecked(groupIndex + childIndex + 1, true);
    }
    expandedGroup = s;
  }

  /**
   * Generic one-button message dialog; any failure to show it is ignored.
   */
  public void showMessageDialog(String title, String message, DialogInterface.OnClickListener listener) {
    try {
      AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
      builder1.create();
      builder1.setMessage(message).setTitle(title)
              .setPositiveButton(getResources().getString(R.string.ok), listener).show();
    } catch (Exception e) {
    }
  }

  public String getEtapeUnLabel() {
    return etapeUnLabel;
  }

  /**
   * Collapse listener: clears expandedGroup only when the collapsed group is the one recorded, so
   * collapsing another group leaves it unchanged.
   */
  public final void clearGroupIfExpanded(int s) {
    if (s == expandedGroup) {
      expandedGroup = -1;
    }
  }

  /**
   * Lists the radar modes; onRadarPrecipitationChosen handles the chosen row.
   */
  public void showRadarPrecipitations() {
    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
    AlertDialog at = builder1.create();
    String title = getResources().getString(R.string.radar_precipitations);
    builder1.setTitle(title);
    String[] data = getResources().getStringArray(R.array.radar);
    ArrayList radarList = new ArrayList<>(Arrays.asList(data));
    IconArrayAdapter adapter = new IconArrayAdapter(this, radarList, 2);
    builder1.setAdapter(adapter, (dialog, which) -> UltraMainActivity.this.onRadarPrecipitationChosen(at, dialog, which));
    builder1.show();
  }

  public String getEtapeDeuxLabel() {
    return etapeDeuxLabel;
  }

  /**
   * Same as onChildClickSafe but without the exception guard.
   */
  public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    selectMenuItem(groupPosition, childPosition);
    return false;
  }

  /**
   * Lists the satellite views; onSatelliteChosen handles the chosen row.
   */
  public void showSatelliteOptions() {
    AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
    builder1.create();
    String title = getResources().getString(R.string.sat_popup_title);
    builder1.setTitle(title);
    String[] items = getResources().getStringArray(R.array.sat_options);
    IconArrayAdapter adapter2 = new IconArrayAdapter(this, Arrays.asList(items), 2);
    builder1.setAdapter(adapter2, (dialog, which) -> UltraMainActivity.this.onSatelliteChosen(dialog, which));
    builder1.show();
  }

  /**
   * Number of departments in red vigilance, -1 or 0 when none.
   */
  public int getRedLevel() {
    return redLevel;
  }

  /**
   * Same steps as selectGroup.
   */
  public final void selectExpandedGroup(int s) {
    for (int k = 0; k < 8; k++) {
      if (k != s)
        drawerList.collapseGroup(k);
    }
    if (s == 3) {
      drawerList.setItemChecked(3, true);
      selectDrawerItem(42);
      drawerList.collapseGroup(3);
    } else if (s == groupIndex) {
      drawerList.setItemChecked(groupIndex + childIndex + 1, true);
    }
    expandedGroup = s;
  }

  /**
   * Opens the start page saved by saveStartPage, first copying its saved forecast type and city
   * back into the live preferences.
   */
  public final void restoreStartScreen() {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    groupIndex = sharedPref.getInt("start_group", 0);
    childIndex = sharedPref.getInt("start_child", 0);
    Log.e("group", "group " + groupIndex);
    SharedPreferences.Editor editor = sharedPref.edit();
    if (groupIndex == 0) {
      // Children 3 and 4 of group 0 are the forecast pages that depend on the forecast type; child
      // 3 also needs the saved city.
      if (childIndex == 3 || childIndex == 4) {
        editor.putString("newtypeprevision",
                sharedPref.getString("start_newtypeprevision", ForecastType.PREVS_10_JOURS.name()));
      }
      if (childIndex == 3) {
        editor.putString("ville", sharedPref.getString("start_ville", "null"));
        editor.putString("villeN", sharedPref.getString("start_villeN", "null"));
      }
    }
    // Resets the forecast map paging values before any page reads them.
    editor.putInt("jc", 1);
    editor.putInt("jcw", -1);
    editor.commit();
    if (drawerList == null) {
      // The drawer may be gone after onStop, so it is rebuilt before expanding a group.
      initDrawer();
    }
    if (drawerList != null && groupIndex != 3 && groupIndex < 9) {
      drawerList.expandGroup(groupIndex);
    }
    if (drawerList == null) {
      Log.e("mDrawerList", "mDrawerList null");
    }
    // expandedGroup is set in the call so selectMenuItem sees the group as already expanded and
    // does not expand it again.
    selectMenuItem(expandedGroup = groupIndex, childIndex);
  }

  /**
   * Number of departments in orange vigilance, -1 or 0 when none.
   */
  public int getOrangeLevel() {
    return orangeLevel;
  }

  /**
   * Same test as clearGroupIfExpanded.
   */
  public final void clearExpandedGroupIfSelected(int s) {
    if (s == expandedGroup) {
      expandedGroup = -1;
    }
  }

  /**
   * Rebuilds what onStop released (drawer, buttons, favourites, lists) and marks the next page
   * opening as a first start; it runs from onRestart and onNewIntent.
   */
  public final void initViews() {
    initDrawer();
    DataLoader loader = DataLoader.getInstance(this);
    dataLoader = loader;
    if (loader != null) {
      itemCount = loader.getPositionCount();
    }
    resources = getResources();
    Button button = findViewById(R.id.buttonheure);
    hourButton = button;
    if (button != null) {
      button.bringToFront();
    }
    Button modeButton = findViewById(R.id.manuauto);
    secondButton = modeButton;
    if (modeButton != null) {
      modeButton.bringToFront();
    }
    villeNames = new ArrayList<>();
    cityUrls = new ArrayList<>();
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    // Favourites are stored as numbered name and url pairs with their count under "nbvilles".
    int nbVilles = sharedPref.getInt("nbvilles", 0);
    for (int k = 0; k < nbVilles; k++) {
      villeNames.add(sharedPref.getString("villename" + k, ""));
      cityUrls.add(sharedPref.getString("villeurl" + k, ""));
    }
    currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
    adView = findViewById(R.id.adView);
    cachedList = new ArrayList<>();
    mapObservations = new ArrayList<>();
    markerOptions = new ArrayList<>();
    firstStart = Boolean.TRUE;
    System.gc();
    if (currentFragment instanceof DepositFragment) {
      Log.e("startx", "DeposerObsFragment");
    }
  }

  /**
   * Checks drawer row radarOption + 3 and returns the option.
   */
  public int checkRadarOptionRow() {
    selectDrawerItem2(radarOption + 3);
    return radarOption;
  }

  /**
   * Passes the chosen wind direction and its index to the deposit form; currentFragment must be
   * the DepositFragment.
   */
  public final void onWindDirectionChosen(String[] items, AlertDialog at, DialogInterface dialog, int op) {
    DepositFragment of = (DepositFragment) currentFragment;
    of.setWindDirection(items[op], op);
    at.dismiss();
  }

  // True when the stored time for this key is less than five minutes old.
  public Boolean isRecentlyChecked(String code) {
    long oldt = PreferenceManager.getDefaultSharedPreferences(this).getLong(code, 0L);
    long ct = Calendar.getInstance().getTimeInMillis();
    // 300000 ms is five minutes; a stored 0 means never checked, so it reports false.
    return (oldt != 0) && ((ct - oldt) < 300000);
  }

  // Same check as isRecentlyChecked, but stores the current time when it has expired.
  public Boolean checkAndMarkTime(String code) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    long oldt = sharedPref.getLong(code, 0L);
    long ct = Calendar.getInstance().getTimeInMillis();
    // Example: a stamp 200000 ms old returns true and is left as is; one 400000 ms old returns
    // false and is replaced by now, so the next five minutes report true.
    if ((oldt != 0) && ((ct - oldt) < 300000)) {
      return true;
    } else {
      SharedPreferences.Editor editor = sharedPref.edit();
      editor.putLong(code, ct);
      editor.apply();
      return false;
    }
  }

  public int getRadarMaxIndex() {
    return radarMaxIndex;
  }

  public void setRadarMaxIndex(int index) {
    radarMaxIndex = index;
  }

  public void setRadarCumulIndex(int index) {
    radarCumulIndex = index;
  }

  public void setRadarOption(int option) {
    radarOption = option;
  }

  /**
   * Stores the region under "selectedPrecipitation", then reloads a shown forecast map in place or
   * opens a new one with a Back step.
   */
  public final void onRadarRegionChosen(int ref, AlertDialog at2, DialogInterface dialog, int which) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putInt("selectedPrecipitation", which);
    editor.apply();
    Fragment fragmentCourant = this.currentFragment;
    if (fragmentCourant instanceof ForecastMapFragment) {
      ((ForecastMapFragment) fragmentCourant)
        .setMapType(ref)
        .setMapRegion(which)
        .loadRadarMap();
    } else {
      // The region chooser is reached from a radar entry, so a new map is created with the chosen
      // type and region.
      currentFragment = ForecastMapFragment.createFragment(ref, which);
      final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.replace(R.id.content_frame_m60, currentFragment);
      fragmentTransaction.addToBackStack("precipitation");
      fragmentTransaction.commit();
      hideProgressViews();
    }
    at2.dismiss();
  }

  public final void setMenuVisible(Boolean state) {
    // The stopAdsShown flag is updated only when the menu item exists, so both stay in step.
    if (stopAdsMenuItem != null) {
      stopAdsShown = state;
      stopAdsMenuItem.setVisible(state);
    }
  }

  /**
   * Measures the screen width on first use and caches it; on failure 0 is returned and the next
   * call tries again.
   */
  public int getDisplayWidth() {
    if (displayWidth == 0) {
      try {
        displayWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
      } catch (Exception e) {
      }
    }
    return displayWidth;
  }

  /**
   * Row mapping: 0 opens map type 3 region 0, 1 to 4 open the radar with precipitation type row -
   * 1, 5 and 6 open the region chooser with map type row - 5, and 7 opens map type 0 region 10.
   */
  public final void onRadarPrecipitationChosen(AlertDialog at, DialogInterface dialog, int item) {
    setRadarOption(item);
    childIndex = item;
    at.dismiss();
    // Rows 1 to 3 reuse a shown radar; row 4 is excluded here and always builds a new
    // RadarFragment below.
    if (currentFragment instanceof RadarFragment && item < 4 && item > 0) {
      ((RadarFragment) currentFragment).setPrecipitationType(item - 1).reload();
    } else if (currentFragment instanceof ForecastMapFragment && (item > 4 || item == 0)) {
      if (item == 0) {
        ((ForecastMapFragment) currentFragment).setMapType(3).setMapRegion(0).loadRadarMap();
      } else if (item == 7) {
        ((ForecastMapFragment) currentFragment).setMapType(0).setMapRegion(10).loadRadarMap();
      } else
        showRadarChoice(item - 5);
    } else {
      hideProgressViews();
      if (item < 5 && item > 0) {
        currentFragment = RadarFragment.newInstance(Math.max(item - 1, 0));
      } else if (item == 0) {
        currentFragment = ForecastMapFragment.createFragment(3, 0);
      } else if (item == 7) {
        currentFragment = ForecastMapFragment.createFragment(0, 10);
      } else {
        // the region chooser opens the map itself; the screen shown stays without a Back step
        showRadarChoice(item - 5);
        return;
      }

      final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.replace(R.id.content_frame_m60, currentFragment);
      fragmentTransaction.addToBackStack("precipitation");
      fragmentTransaction.commit();
    }
  }

  /**
   * Forgets every map download by zeroing its timestamp (forecast maps 1 to 16, radar frames 0 to
   * 9 and each mapTypes key), then deletes the external cache directory except its "widget"
   * entries.
   */
  public void clearCachedData(Context context) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = sharedPref.edit();
    for (int i = 1; i < 17; i++) {
      editor.putLong("prevcarte" + i, 0L);
    }
    for (int i = 0; i < 10; i++)
      editor.putLong("radara" + i, 0L);
    for (String type : mapTypes)
      editor.putLong(type, 0L);
    // commit writes synchronously, so the timestamps are cleared before the files go; quitting
    // kills the process right after this call.
    editor.commit();
    try {
      File dir = context.getExternalCacheDir();
      if (dir != null && dir.isDirectory()) {
        deleteRecursively(dir);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Runtime permission requests only exist from API 23, so older systems skip the call.
   */
  public void requestPermissionsIfNeeded() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      ActivityCompat.requestPermissions(this, permissions, permissionRequestCode);
  }

  public String getUserPseudo() {
    return this.userPseudo;
  }

  // The login email; empty when nobody is logged in
  public String getUserEmail() {
    return this.userEmail;
  }

  /**
   * Rows 0, 1 and 2 map to items 6, 7 and 71; a shown satellite page switches type in place,
   * otherwise the page is opened through selectMenuItem(4, op).
   */
  public final void onSatelliteChosen(DialogInterface dialog, int op) {
    int[] satItems = {6, 7, 71};
    selectedItem = satItems[op];
    // childIndex records the satellite picked, as the drawer child of group 4.
    childIndex = op;
    if (drawerList != null) {
      // Satellite children sit on drawer rows 5 to 7.
      drawerList.setItemChecked(op + 5, true);
    }
    if (currentFragment instanceof SatelliteFragment) {
      ((SatelliteFragment) currentFragment).setSatelliteType(op);
      trackScreen("Satellite");
      trackEvent("Screen", "animation", String.valueOf(canDownload()));
    } else {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = sharedPref.edit();
      editor.putInt("selectedOnglet", 4);
      editor.apply();
      selectMenuItem(4, op);
    }
  }

  /**
   * Rebuilds the drawer rows and reloads a shown radar; called after permissions are granted.
   */
  public void refreshAll() {
    if (drawerAdapter != null) {
      drawerAdapter.refresh();
    }
    Fragment fragment = currentFragment();
    if (fragment instanceof RadarFragment) {
      ((RadarFragment) fragment).reload();
    }
  }

  /**
   * The banner shows only when asked and when ads are on, the banner format is chosen and the
   * ad-free flag is off.
   */
  public void setAdVisible(Boolean vis) {
    if (adView == null)
      return;
    if (vis && pubEnabled && adKind && !ObservationStore.busy) adView.setVisibility(View.VISIBLE);
    else adView.setVisibility(View.GONE);
  }

  public String getPasswordHash() {
    return passwordHash;
  }

  /**
   * Stores the chosen display mode, updates the button label and rebuilds the observation list so
   * the map follows the new filter.
   */
  public final void onManuAutoChosen(AlertDialog at, DialogInterface dialog, int op) {
    manuAutoMode = op;
    final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putInt("manuauto", manuAutoMode);
    editor.commit();
    String t;
    if (secondButton != null) {
      if (manuAutoMode == 0) {
        t = "Tout";
        secondButton.setText(t);
      }
      if (manuAutoMode == 1) {
        t = "Manu";
        secondButton.setText(t);
      }
      if (manuAutoMode == 2) {
        t = getResources().getString(R.string.photos);
        secondButton.setText(t);
      }
      if (manuAutoMode == 3) {
        t = "Auto";
        secondButton.setText(t);
      }
    }
    mergeObservations();
    at.dismiss();
  }

  public void downloadData() {
    // Checked first because the observation loader depends on Play Services.
    int cr = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UltraMainActivity.this);
    // Without Play Services nothing happens, and no
    // message is shown.
    if (cr == ConnectionResult.SUCCESS) {
      // Cleared so mergeObservations does not reuse the cached lists while a new download is
      // running.
      downloading = Boolean.FALSE;
      this.setTitle(getResources().getString(R.string.telechargement));
      ConnectivityManager cm = (ConnectivityManager) UltraMainActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
      if (isConnected) {
        ObservationLoader observationLoader =
          new ObservationLoader(UltraMainActivity.this);
        observationLoader.execute();
      } else {
        Context context = getApplicationContext();
        CharSequence text = getResources().getString(R.string.nonet);
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
      }
    }
  }

  /**
   * Keeps the billing product list in ObservationStore.observations; an empty list is stored too,
   * only the log line is skipped.
   */
  public void onBillingProducts(List details) {
    if (CollectionUtils.isNotEmpty(details)) {
      Log.w("billingSyncResult", "Nb products : " + details.size());
    }
    ObservationStore.observations = details;
  }

  /**
   * True when the vigilance list page shows the orange list, false for the red one.
   */
  public Boolean isOrangeListShown() {
    return orangeListShown;
  }


    public void selectMenuItem(int item, int child) {
        // group * 10 + child identifies the menu entry
        int whichItem = item * 10 + child;
        // Counts page selections since the last onStart, which resets it.
        retryCount++;
        Log.e("mapItem", item + "/" + child);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork2 = cm.getActiveNetworkInfo();
        if (drawerLayout==null || drawerList==null) {
            initDrawer();
        }
        // Group 3 has no children and codes 9 and above are pages or actions, not expandable
        // groups.
        if (expandedGroup != item && item!=3 && item < 9) {
            if (drawerList != null) {
                 drawerList.expandGroup(item);
            }
        }
        // Every radar entry records its child as the radar option, so the bottom radar button
        // reopens it.
        if (item == 1) {
            radarOption = child;
        }
        // Each case opens a page with selectDrawerItem and checks its drawer row with
        // selectDrawerItem2; the row counts group headers and visible children above it.
        switch (whichItem) {
            case 0:
                selectDrawerItem(0);
                selectDrawerItem2(1);
                break;
            case 1:
                selectDrawerItem(2);
                selectDrawerItem2(2);
                break;
            case 2:
                selectDrawerItem(112);
                selectDrawerItem2(3);
                break;
            case 3:
                selectDrawerItem(1);
                selectDrawerItem2(4);
                // Cases 3 and 4 both open the city forecast; menuOffset remembers which row to
                // check after Back.
                menuOffset = 0;
                break;
            case 4:
                selectDrawerItem(111);
                selectDrawerItem2(5);
                menuOffset = 1;
                break;
            case 10:
                selectDrawerItem(1008);
                selectDrawerItem2(2);
                break;
            case 11:
                selectDrawerItem(3);
                selectDrawerItem2(3);
                break;
            case 12:
                selectDrawerItem(1004);
                selectDrawerItem2(4);
            break;
            case 13:
                selectDrawerItem(1000);
                selectDrawerItem2(5);
                 break;
            case 14:
                selectDrawerItem(1001);
                selectDrawerItem2(6);
                break;
            case 15:
                selectDrawerItem(1005);
                selectDrawerItem2(7);
                break;
            case 16:
                selectDrawerItem(1006);
                selectDrawerItem2(8);
                break;
            case 17:
                selectDrawerItem(1007);
                selectDrawerItem2(9);
                break;
            case 20:
                selectDrawerItem(4);
                selectDrawerItem2(3);
                break;
            case 21:
                selectDrawerItem(5);
                selectDrawerItem2(4);
                break;
            case 122:
                selectDrawerItem(22);
                selectDrawerItem2(2);
                // The forecast map page is recorded as group 0 child 1 while open; the block after
                // the switch then replaces it with group 12 child 2.
                groupIndex = 0;
                childIndex = 1;
                break;
            case 30:
                selectDrawerItem(42);
                selectDrawerItem2(3);
                break;
            case 40:
                selectDrawerItem(6);
                selectDrawerItem2(5);
                break;
            case 41:
                selectDrawerItem(7);
                selectDrawerItem2(6);
                break;
            case 42:
                selectDrawerItem(71);
                selectDrawerItem2(7);
                break;
            case 50:
                selectDrawerItem(8);
                selectDrawerItem2(6);
                break;
            case 51:
                selectDrawerItem(24);
                selectDrawerItem2(7);
                break;
            case 60:
                // Resetting the page makes selectDrawerItem ask before opening the vigilance map
                // in the browser.
                vigilanceUrl = "https://vigilance.meteofrance.fr/fr";
                selectDrawerItem(20);
                // The vigilance lists are reloaded only when a network connection is active.
                if (activeNetwork2 != null && activeNetwork2.isConnected()) {
                    VigilanceLoader vigilanceLoader = new VigilanceLoader(this);
                    vigilanceLoader.execute();
                }
                break;
            case 61:
                selectDrawerItem(21);
                selectDrawerItem2(8);
                if (activeNetwork2 != null && activeNetwork2.isConnected()) {
                    VigilanceLoader vigilanceLoader = new VigilanceLoader(this);
                    vigilanceLoader.execute();
                }
                break;
            case 62:
                selectDrawerItem(23);
                selectDrawerItem2(9);
                if (activeNetwork2 != null && activeNetwork2.isConnected()) {
                    VigilanceLoader vigilanceLoader = new VigilanceLoader(this);
                    vigilanceLoader.execute();
                }
                break;
            case 70:
                // The refresh entry reopens the current page with autoRefresh set, which bypasses
                // cached images.
                autoRefresh = true;
                if (drawerList != null && groupIndex < 9) {
                    drawerList.expandGroup(groupIndex);
                }
                selectMenuItem(groupIndex, childIndex);
                if (activeNetwork2 != null && activeNetwork2.isConnected()) {
                    VigilanceLoader vigilanceLoader = new VigilanceLoader(this);
                    vigilanceLoader.execute();
                }
                break;
            case 71:
                if (drawerList != null && groupIndex < 9) {
                    drawerList.expandGroup(groupIndex);
                }
                // Checks the current page's row again, then opens settings; item 9 leaves
                // selectedItem unchanged.
                selectDrawerItem2(groupIndex + childIndex + 1);
                selectDrawerItem(9);
                break;
            case 72:
                selectDrawerItem(11);
                selectDrawerItem2(10);
                break;
            case 73:
                selectDrawerItem(12);
                break;
            case 74:
                selectDrawerItem(10);
                break;
        }
        // Pages of groups 0 to 6 are recorded as the current page, except entry 60, which only
        // offers the vigilance map; actions from group 7 are not recorded.
        if (whichItem < 70 && whichItem != 60) {
            groupIndex = item;
            childIndex = child;
            // Favourites (0, 2) are recorded as the city forecast (0, 3), which is the page a
            // favourite opens.
            if (item == 0 && child == 2) {
                childIndex = 3;
            }
            if (item == 0 && child == 1) {
                groupIndex = 12;
                childIndex = 2;
            }
        } else {
            // The login page (7, 2) is the only group 7 entry recorded as the current page.
            if (item == 7 && child == 2) {
                groupIndex = item;
                childIndex = child;
            }
        }
    }

    /**
     * Reuses the cached observations when both lists exist, downloading is set and "obsammat" was
     * stamped less than five minutes ago; otherwise it starts a new download.
     */
    public void mergeObservations() {
        if (downloading && observationList != null && ammateurObservations != null && isRecentlyChecked("obsammat")) {
            ArrayList merger = new ArrayList(observationList);
            for (Object o : ammateurObservations) {
                // equals decides duplicates, so an observation present in both lists is kept once.
                if (!merger.contains(o)) {
                    merger.add((ObservationAmmateur) o);
                }
            }
            sendObservations(merger);
        } else {
            downloadData();
        }
    }

    public String getVigilanceUrl() {
        return vigilanceUrl;
    }

    /**
     * Highlights the bottom bar button that matches selectedItem after the activity is recreated;
     * other codes leave the bar unchanged.
     */
    public void selectPageForState() {
        switch (selectedItem) {
            case 0:
            case 1:
                highlightMenuButton(0);
                break;
            case 2:
                highlightMenuButton(6);
                break;
            case 3:
                highlightMenuButton(1);
                break;
            case 4:
            case 5:
                highlightMenuButton(2);
                break;
            case 6:
            case 7:
                highlightMenuButton(3);
                break;
            case 8:
                highlightMenuButton(4);
                break;
            case 22:
                highlightMenuButton(6);
                break;
            case 42:
                highlightMenuButton(5);
                break;
            case 111:
                highlightMenuButton(0);
                break;
        }
    }

    /**
     * Changes the login entry label of the drawer; drawerAdapter must exist.
     */
    public void setLoginLabel(String label) {
        drawerAdapter.setLoginLabel(label);
    }

    // Normalise une chaine accentuée
    public String normalizeAccents(String chaine) {
        // One output char per input char, so the length never changes; example: "Saint-Étienne"
        // becomes "saint-etienne", and "La Baule" becomes "la-baule".
        char[] retour = new char[chaine.length()];
        for (int i = 0; i < chaine.length(); i++) {
            char lettre = chaine.charAt(i);
            if (lettre == '\'' || lettre == ' ') {
                retour[i] = '-';
                continue;
            }
            if (lettre == 'é' || lettre == 'è' || lettre == 'ê' || lettre == 'É' || lettre == 'ë') {
                retour[i] = 'e';
                continue;
            }
            if (lettre == 'à') {
                retour[i] = 'a';
                continue;
            }
            if (lettre == 'î' || lettre == 'ï') {
                retour[i] = 'i';
                continue;
            }
            if (lettre == 'ÿ') {
                retour[i] = 'y';
                continue;
            }
            retour[i] = lettre;
        }
        // Lowercasing is done in a fixed locale, so the key does not depend on the device
        // language.
        return  String.valueOf(retour).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Sets the application name as the title.
     */
    public void showAppNameTitle() {
        String meteomat = getResources().getString(R.string.app_name);
        setTitle(meteomat);
    }

    /**
     * Shows the saved city in the drawer: the display name first, then the key, then the literal
     * "ville" when neither exists.
     */
    public void loadSavedVille() {
        SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(this);
        String name = settings2.getString("villeN", "ville");
        if (name.equals("ville")) {
            name = settings2.getString("ville", "ville");
        }
        drawerAdapter.setSavedVilleName(name);
    }

    /**
     * Runs after Back: it infers the drawer row, groupIndex, childIndex, bottom button and banner
     * from the type of the fragment now in the frame.
     */
    public void restoreNavigationState() {
        SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(this);
        currentFragment = currentFragment();
        if (currentFragment == null) {
            // An empty frame means the back stack is exhausted, so the task goes to the
            // background.
            moveTaskToBack(true);
        }
        // The community buttons are hidden first; only the community map branch shows them again.
        if (hourButton != null && secondButton != null) {
            hourButton.setVisibility(View.GONE);
            secondButton.setVisibility(View.GONE);
        }
        if (currentFragment instanceof HomeFragment) {
            // Each branch expands its group only when not already open, then checks the row of its
            // page.
            if (expandedGroup != 0) {
                drawerList.expandGroup(0);
            }
            drawerList.setItemChecked(1, true);
            groupIndex = 0;
            childIndex = 0;
            highlightMenuButton(0);
            setAdVisible(false);
        }
        if (currentFragment instanceof ForecastFragment2) {
            if (expandedGroup != 0) {
                drawerList.expandGroup(0);
            }
            // menuOffset is 0 or 1, as set by cases 3 and 4 of selectMenuItem. Row and child shift
            // together, for example to row 5 and child 4 when the offset is 1.
            drawerList.setItemChecked(4 + menuOffset, true);
            groupIndex = 0;
            childIndex = 3+menuOffset;
            highlightMenuButton(0);
            setAdVisible(true);
        }
        if (currentFragment instanceof ForecastFragment) {
            if (expandedGroup != 0) {
                drawerList.expandGroup(0);
            }
            drawerList.setItemChecked(2, true);
            groupIndex = 0;
            childIndex = 1;
            highlightMenuButton(6);
            setAdVisible(true);
        }
        if (currentFragment instanceof ForecastMapFragment || currentFragment instanceof RadarFragment) {
            if (expandedGroup != 1) {
                drawerList.expandGroup(1);
            }
            // radarOption is the radar child shown, as saveStartPage also uses it.
            drawerList.setItemChecked(2 + radarOption, true);
            groupIndex = 1;
            childIndex = radarOption;
            highlightMenuButton(1);
            setAdVisible(true);
        }
        if (currentFragment instanceof WeatherMapFragment) {
            // "obsCarte" tells which observation map was shown: 0 for temperature on row 3, any
            // other value for wind on row 4.
            int selectSecondItem = settings2.getInt("obsCarte", 0);
            if (expandedGroup != 2) {
                drawerList.expandGroup(2);
            }
            groupIndex = 2;
            if (selectSecondItem == 0) {
                drawerList.setItemChecked(3, true);
                childIndex = 0;
            }else {
                drawerList.setItemChecked(4, true);
                childIndex = 1;
            }
            highlightMenuButton(2);
            setAdVisible(false);
        }
        if (currentFragment instanceof SatelliteFragment) {
            int selectSecondItem = settings2.getInt("satCarte", 0);
            if (expandedGroup != 4) {
                drawerList.expandGroup(4);
            }
            groupIndex = 4;
            // A saved "satCarte" of n (item 6, 7 or 71) means child n on row 5 + n.
            drawerList.setItemChecked(5 + selectSecondItem, true);
            childIndex = selectSecondItem;
            highlightMenuButton(3);
            setAdVisible(false);
        }
        if (currentFragment instanceof LightningMapFragment || currentFragment instanceof MapListSecondaryFragment) {
            if (expandedGroup != 5) {
                drawerList.expandGroup(5);
            }
            groupIndex = 5;
            childIndex = 0;
            if (currentFragment instanceof MapListSecondaryFragment) {
                drawerList.setItemChecked(7, true);
                childIndex = 1;
            } else {
                drawerList.setItemChecked(6, true);
            }
            highlightMenuButton(4);
            setAdVisible(true);

        }
        if (currentFragment instanceof ObservationMapFragment) {
            if (expandedGroup != 2) {
                drawerList.expandGroup(2);
            }
            groupIndex = 2;
            childIndex = 2;
            drawerList.setItemChecked(5, true);
            if (hourButton != null && secondButton != null) {
                hourButton.setVisibility(View.VISIBLE);
                secondButton.setVisibility(View.VISIBLE);
            }
            // The community map is marked for refresh and for image reporting, then reopened
            // through selectDrawerItem(42).
            autoRefresh = true;
            adFlag = true;
            selectDrawerItem(42);
            highlightMenuButton(5);
        }
    }

    /**
     * Handles an image shared from another app: the picture is copied into the gallery and the
     * community page opens.
     */
    public void handleShareIntent(Intent intent) {
        fromShareIntent = true;
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (imageUri != null) {
            this.imageUri = imageUri;
            // The stored path is the gallery copy's uri string, or null when the copy failed.
            imagePath = copyImageToGallery(this, imageUri);
            hasSharedImage = true;
            selectMenuItem(3, 0);
        }
    }

    /**
     * Codes 0 to 3 have their own message, with code 0 depending on the admin level; any other
     * code shows a generic message.
     */
    public void showErrorToast(int error) {
        switch (error) {
            case 1:
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.autherror), Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.signbis), Toast.LENGTH_LONG).show();
                break;
            case 3:
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.obstris), Toast.LENGTH_LONG).show();
                break;
            case 0:
                if (adminLevel == 1) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.obsup), Toast.LENGTH_LONG).show();
                }else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.obsign), Toast.LENGTH_LONG).show();
                }
                break;
            default:
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.oups), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the waiting interstitial when allowed, otherwise counts the miss and hides the
     * stop-ads item after seven misses in a row.
     */
    public final void maybeShowAd() {
        if (shouldDisplayAd && pubEnabled && interstitialAd!=null && !ObservationStore.busy) {
            interstitialAd.show(this);
            setMenuVisible(true);
            adCounter = 0;
            // set the time of the display
            SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(this).edit();
            Calendar ddc = Calendar.getInstance();
            long cm = ddc.getTimeInMillis();
            // initAds loads a new interstitial only when this time is more than 48 hours old.
            editor2.putLong("pubMili", cm);
            trackEvent("Ad event", "interstitiel", "nb interstitiel display");
            editor2.apply();
            shouldDisplayAd = false;
        } else {
            // Example: calls 1 to 6 only count; the seventh makes adCounter 7, which hides the
            // item and restarts the count at 0.
            adCounter++;
            if (adCounter > 6) {
                setMenuVisible(false);
                adCounter = 0;
            }
        }
    }

    /**
     * Hides the radar overlays (circular progress, step bar and its buttons, legend); bringToFront
     * keeps them above the fragment once shown again.
     */
    public void hideProgressViews() {
        findViewById(R.id.circularprogressbar).bringToFront();
        findViewById(R.id.circularprogressbar).setVisibility(View.GONE);
        findViewById(R.id.progressBar).bringToFront();
        findViewById(R.id.progressMore).bringToFront();
        findViewById(R.id.progressLess).bringToFront();
        findViewById(R.id.progressBar).setVisibility(View.GONE);
        findViewById(R.id.progressMore).setVisibility(View.GONE);
        findViewById(R.id.progressLess).setVisibility(View.GONE);
        findViewById(R.id.legende_radar).bringToFront();
        findViewById(R.id.legende_radar).setVisibility(View.GONE);
    }

    /**
     * Stores the current page as the start page read by restoreStartScreen, and turns off the
     * welcome snackbar.
     */
    public final void saveStartPage() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("start_group", groupIndex);
        // 3 dismissals is above the limit of 2 checked by showWelcomeSnackbar.
        editor.putInt("nbdismissAcceuil", 3);
        int childDistinctIndex = childIndex;
        if (groupIndex == 0) {
            // Favourites (child 2) are saved as the city forecast (child 3), which is the page
            // they show.
            if (childDistinctIndex == 2) {
                childDistinctIndex = 3;
            }
            if (childDistinctIndex == 3 || childDistinctIndex == 4) {
                editor.putString("start_newtypeprevision", sharedPref.getString("newtypeprevision", ForecastType.PREVS_10_JOURS.name()));
            }
            if (childDistinctIndex == 3) {
                editor.putString("start_ville", sharedPref.getString("ville", "null"));
                editor.putString("start_villeN", sharedPref.getString("villeN", "null"));
            }
        }
        if (groupIndex == 1) {
            // For the radar group the radar option is saved instead of the child.
            childDistinctIndex = radarOption;
        }
        editor.putInt("start_child", childDistinctIndex);
        editor.commit();
        Toast.makeText(this, R.string.info_new_start_page, Toast.LENGTH_LONG).show();
    }

    /**
     * Login button handler: logs in with the form's credentials when nobody is logged in,
     * otherwise logs out.
     */
    public void connexion(View view) {
        // ferme le clavier
        View hide = getCurrentFocus();
        if (hide != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(hide.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
        // An empty email means logged out; a null email would throw here.
        if (userEmail.equalsIgnoreCase("")) {
            if (currentFragment instanceof LoginFragment) {
                String[] entry = ((LoginFragment) currentFragment).getCredentials();
                // Both fields must be filled; the password is then replaced by the lowercase hex
                // SHA-256 digest of the password between fixed prefix and suffix strings.
                if (!entry[0].equalsIgnoreCase("") && !entry[1].equalsIgnoreCase("")) {
                    entry[1] =toHex(sha256("SALT_PREFIX_PLACEHOLDER" + entry[1] + "SALT_SUFFIX_PLACEHOLDER")).toLowerCase();
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork2 = cm.getActiveNetworkInfo();
                    boolean isConnected2 = activeNetwork2 != null && activeNetwork2.isConnected();
                    if (isConnected2) {
                        // The credentials are kept before the result arrives; onLoginResult
                        // empties them again on failure.
                        userEmail = entry[0];
                        passwordHash = entry[1];
                        LoginTask loginTask = new LoginTask(this, entry);
                        loginTask.execute();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.connecting), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.nonet), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.errchamps), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Logout clears the credentials in memory and in the preferences.
            userEmail = "";
            passwordHash = "";
            userId = "";
            adminLevel = 0;
            SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor2.putString("email", "");
            editor2.putString("pwd", "");
            editor2.putString("userid", "");
            editor2.putInt("admin", 0); //defaut
            editor2.apply();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.deconnect), Toast.LENGTH_LONG).show();
            if (currentFragment instanceof LoginFragment) {
                ((LoginFragment) currentFragment).showLoggedOut();
            }
        }
    }

    /**
     * Writes a copy of the picture at imagePath, decoded at about 1280 x 1024, as a JPEG of
     * quality 80 into the external cache, then points imageUri and imagePath at it through the
     * file provider.
     */
    public void saveCapturedImage() {
        FileOutputStream fos = null;
        try {
            Bitmap imageBitmap = decodeSampledBitmap(imagePath, 1280, 1024);
            File capturedImage =  new File(this.getExternalCacheDir(), ".");
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
            String imageFileName = "IMG_C_" + timeStamp + ".jpg";
            capturedImage = new File(capturedImage, imageFileName);
            fos = new FileOutputStream(capturedImage);
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            // The file provider gives a content uri other apps can read, unlike the raw cache
            // path.
            imageUri = M60FileProvider.getUriForFile(this, "com.braleno.meteo60.m60fileprovider", capturedImage);
            imagePath = imageUri.toString();
        }catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError f) {
            // the picture is too large to be decoded; it is left as is
        } finally {
            try{
                if (fos != null) {
                    fos.close();
                }
            }catch (Throwable ignore) {

            }
        }
    }


    /**
     * Opens the page or runs the action for an item code, after closing the keyboard and hiding
     * the overlays, then updates ads, the menu and the first-start and refresh flags.
     */
    public void selectDrawerItem(int item) {

        Fragment fragment;
        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft;

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // A download for the previous page could otherwise finish into a view that is no longer
        // shown.
        if (pictureDownloadTask != null) {
            if (pictureDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                pictureDownloadTask.cancel(true);
            }
        }

        // Puts back the vigilance or default title, replacing a loading title.
        restoreTitle();
        ft = fragmentManager.beginTransaction();
        // A refresh takes the page's own Back step off and gives the new page one, so that the
        // page it replaces is not left behind in the frame after Back.
        if (autoRefresh && fragmentManager.popBackStackImmediate())
            ft.addToBackStack(null);

        // The search screen is told it is being left, and the keyboard is closed; there may be no
        // focused view, hence the guard.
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

        // Settings (9) and quit (10) open no page, so the current code is kept.
        if (!((item == 9) || (item == 10)))
            selectedItem = item;

        final SharedPreferences.Editor editor = settings.edit();

        // After onStop the button references are null, so they are looked up again and brought in
        // front of the content.
        if (hourButton == null) {

            hourButton = findViewById(R.id.buttonheure);
            if (hourButton != null)
                hourButton.bringToFront();
            secondButton = findViewById(R.id.manuauto);
            if (secondButton != null)
                secondButton.bringToFront();
            progressBar = findViewById(R.id.circularprogressbar);
            if (progressBar != null)
                progressBar.bringToFront();
            findViewById(R.id.legende_radar).bringToFront();
            findViewById(R.id.progressBar).bringToFront();
            findViewById(R.id.progressMore).bringToFront();
            findViewById(R.id.progressLess).bringToFront();
        }

        // Overlays belong to particular pages; each case shows again only what its page needs.
        if ((hourButton != null) && (secondButton != null) && (progressBar != null)) {
            hourButton.setVisibility(View.GONE);
            secondButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            findViewById(R.id.legende_radar).setVisibility(View.GONE);
            findViewById(R.id.progressMore).setVisibility(View.GONE);
            findViewById(R.id.progressLess).setVisibility(View.GONE);
        }

        // Fragment in the frame before this call; the map and radar cases reuse it instead of
        // replacing it.
        Fragment mf = fragmentManager
                .findFragmentById(R.id.content_frame_m60);

        switch (item) {
            case 0:
                fragment = new HomeFragment();
                currentFragment = fragment;
                try {

                    ft.replace(R.id.content_frame_m60, fragment);

                    // A refresh replaces the page without a new Back step, since the old one was
                    // popped at the top.
                    if (!autoRefresh)
                        ft.addToBackStack("accueil");
                    ft.commit();
                } catch (IllegalStateException ies) {
                }

                if ((drawerLayout != null) && (drawerList != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                trackScreen("PrevAc");
                highlightMenuButton(0);
                doNothing();
                break;
            // Tutorial entry: "commencer" closes it and opens the community map through
            // onTutorialClosed, "ok" just closes it.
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
                        .setNegativeButton(ok, (dialog1, which) -> onTutoClosed(dialog, dialog1, which))
                        .setPositiveButton(commencer, (dialog2, which) -> onTutorialClosed(dialog, this, dialog2, which));
                dialogTuto.show();

                highlightMenuButton(-1);
                break;
            }
            case 1:
                // "null" is the stored marker for no city chosen yet.
                final String ville = settings.getString("ville", "null");

                // A refresh zeroes both forecast timestamps of the city so they are downloaded
                // again.
                if (autoRefresh) {
                    editor.putLong("standard" + ville, 0);
                    editor.putLong("agricole" + ville, 0);
                    editor.apply();
                }

                if (!StringUtils.isBlank(ville) && !("null".equals(ville))) {
                    // Turns automatic location off so the forecast shows the saved city.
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
                    // through to highlightMenuButton(0) below.
                    selectMenuItem(0, 0);
                    Toast toast = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.findtown), Toast.LENGTH_LONG);
                    toast.show();
                }

                highlightMenuButton(0);

                break;
            // Forecast for the automatic location: a refresh zeroes the timestamps under the city
            // url if stored, else under the normalised city name.
            case 111:
                if (autoRefresh) {
                    // Get and correct city name
                    String ville2 = settings.getString("autoville", "null");
                    String ville3 = settings.getString("autovilleUrl", "");
                    String villeKey = "";
                    if (StringUtils.isNotBlank(ville3))
                        villeKey = ville3;
                    else if (!ville2.equals("null"))
                        villeKey = normalizeAccents(ville2);

                    editor.putLong("standard" + villeKey, 0);
                    editor.putLong("agricole" + villeKey, 0);
                    editor.commit();

                }

                // The forecast fragment reads "auto" to know it must use the located city.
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

                highlightMenuButton(0);
                break;
            case 112:

                // With no favourites, an explanation dialog is shown; otherwise the list of
                // favourite names is offered.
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
                    final Button cancel = favdialog.findViewById(R.id.ok);
                    cancel.setOnClickListener(view -> cancelChoiceDialog(favdialog, view));

                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    final AlertDialog dialog = builder.create();
                    builder.setTitle(getResources().getString(R.string.villef));

                    final String[] VILLE = new String[villeNames.size()];
                    for (int j = 0; j < villeNames.size(); j++) {
                        VILLE[j] = (String) villeNames.get(j);
                    }
                    if ((drawerLayout != null)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }
                    IconArrayAdapter arrayAdapter = new IconArrayAdapter(this, VILLE,
                            2);

                    builder.setAdapter(arrayAdapter, (dialog1, which) -> onCityChosen(dialog, dialog1, which));
                    builder.show();
                }

                highlightMenuButton(0);

                break;
            case 2:
                // A refresh zeroes all 16 forecast map timestamps; a normal opening resets "jc" to
                // 1 instead.
                if (autoRefresh) {
                    for (int j = 1; j < 17; j++) {
                        editor.putLong("prevcarte" + j, 0);
                    }
                    editor.commit();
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
                highlightMenuButton(6);
                doNothing();
                break;
            case 6:
            case 7:
            case 71:
                // A refresh zeroes the timestamps of every satellite image variant.
                if (autoRefresh) {
                    editor.putLong("satvisa", 0);
                    editor.putLong("satviss", 0);
                    editor.putLong("satira", 0);
                    editor.putLong("satirs", 0);
                    editor.putLong("satvisa2", 0);
                    editor.putLong("satviss2", 0);
                }
                // Stored view index: 6 gives 0, 7 gives 1, and 71 is capped to 2.
                final int z = Math.min(item - 6, 2);
                editor.putInt("satCarte", z);
                editor.commit();

                fragment = new SatelliteFragment();
                currentFragment = fragment;
                ft.replace(R.id.content_frame_m60, fragment);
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
                trackEvent("Screen", "animation", String.valueOf(canDownload()));
                highlightMenuButton(3);
                doNothing();
                break;
            case 21:

                // A level of -1 or 0 means no orange alert, and a toast is shown instead of the
                // list. The list fragment is told which colour to show through orangeListShown: true
                // for orange, false for red (case 23).
                if ((orangeLevel != -1) && (orangeLevel != 0)) {
                    orangeListShown = true;
                    fragment = new VigilanceListFragment();
                    currentFragment = fragment;
                    ft.replace(R.id.content_frame_m60, fragment);
                    if (!autoRefresh)
                        ft.addToBackStack("liste orange vigilance");
                    ft.commit();
                    if ((drawerLayout != null)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }

                    highlightMenuButton(-1);

                } else {
                    Toast toastor = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.norange), Toast.LENGTH_LONG);
                    toastor.show();
                }

                break;
            case 23:
                if ((redLevel != -1) && (redLevel != 0)) {
                    orangeListShown = false;
                    fragment = new VigilanceListFragment();
                    currentFragment = fragment;
                    ft.replace(R.id.content_frame_m60, fragment);
                    if (!autoRefresh)
                        ft.addToBackStack("liste rouge vigilance");
                    ft.commit();
                    if ((drawerLayout != null)) {
                        drawerLayout.closeDrawer(GravityCompat.START);
                    }

                    highlightMenuButton(-1);

                } else {
                    Toast toastnr = Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.nrouge), Toast.LENGTH_LONG);
                    toastnr.show();
                }

                break;
            // Same forecast map as case 2, but recorded as group 12 child 2 and with drawer row 2
            // checked here.
            case 22:
                if (autoRefresh) {
                    for (int j = 1; j < 17; j++) {
                        editor.putLong("prevcarte" + j, 0);
                    }
                    editor.commit();
                }
                fragment = new ForecastFragment();
                currentFragment = fragment;
                groupIndex = 12;
                childIndex = 2;

                ft.replace(R.id.content_frame_m60, fragment);
                if (!autoRefresh)
                    ft.addToBackStack("carte prevision");
                ft.commit();
                if (expandedGroup != 0) {
                    // drawerList must exist here, as it is used without a null check.
                    drawerList.expandGroup(0);
                }
                drawerList.setItemChecked(2, true);
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }
                trackScreen("CartePrev");
                highlightMenuButton(6);
                doNothing();
                break;

            // Second lightning page; recorded as group 5 child 1 with drawer row 7 checked.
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
                highlightMenuButton(4);
                doNothing();
                if (expandedGroup != 5) {
                    drawerList.expandGroup(5);
                }
                drawerList.setItemChecked(7, true);
                groupIndex = 5;
                childIndex = 1;

                break;
            // The default vigilance page is offered in the browser, after a confirmation dialog;
            // any other page is shown in a WebPageFragment.
            case 20:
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

                highlightMenuButton(-1);
                break;
            case 3:
            case 1000:
            case 1001:
            case 1004:
                // Precipitation type: 3 gives 0, 1004 gives 1, 1000 gives 2 and 1001 gives 3.
                int i = 0;
                if (item == 1004) {
                    i = 1;
                } else if (item == 1001) {
                    i = 3;
                } else if (item == 1000) {
                    i = 2;
                }

                // A shown radar only changes type and reloads, with no new Back step.
                if ((mf != null) && (mf instanceof RadarFragment)) {
                    if (currentFragment instanceof RadarFragment) {
                        ((RadarFragment) currentFragment).setPrecipitationType(i);
                        ((RadarFragment) currentFragment).reload();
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

                highlightMenuButton(1);
                doNothing();
                // The welcome snackbar needs the new fragment's view, so it is tried after the
                // commit.
                showWelcomeSnackbar();
                break;
            case 1003:
            case 1007:
                // Map type 0 region 10; a shown forecast map is switched in place instead.
                if (!(mf instanceof ForecastMapFragment)) {
                    fragment = ForecastMapFragment.createFragment(0,10);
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
                    fmf.setMapType(0).setMapRegion(10).loadRadarMap();
                }
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                highlightMenuButton(1);
                showWelcomeSnackbar();
                break;
            case 1005:
            case 1006:
                highlightMenuButton(1);
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                // A refresh reloads the shown forecast map; otherwise switch its page or open it
                if ((autoRefresh || firstStart) && (mf instanceof ForecastMapFragment)) {
                    ((ForecastMapFragment) mf).loadRadarMap();
                } else if (mf instanceof ForecastMapFragment) {
                    showRegionalRadar(selectedItem - 1005);
                } else {
                    fragment = new ForecastMapFragment();
                    currentFragment = fragment;
                    try {
                        ft.replace(R.id.content_frame_m60, fragment);
                        ft.commit();
                    } catch (IllegalStateException ies) {
                    }
                    hideProgressViews();
                }
                break;
            case 1008:
                if (!(mf instanceof ForecastMapFragment)) {
                    fragment = ForecastMapFragment.createFragment(3,0);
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
                    fmf.setMapType(3).setMapRegion(0).loadRadarMap();
                }
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                highlightMenuButton(1);
                showWelcomeSnackbar();
                break;
            // Wind observations: a refresh zeroes the "vent" timestamp, and "obsCarte" 1 selects
            // the wind map.
            case 5:
                if (autoRefresh)
                    editor.putLong("vent", 0);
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
                highlightMenuButton(2);
                doNothing();
                break;
            // Temperature observations: "obsCarte" 0 selects the temperature map.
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
                highlightMenuButton(2);
                doNothing();
                break;
            case 42:

                // Choosing the community map while it is shown clears its timestamp so the
                // observations reload.
                if (currentFragment instanceof ObservationMapFragment) {
                    editor.putLong("obsammat", 0);
                    editor.commit();
                }

                // The community map opens only when this check reports success. Any other result shows
                // the gpno toast and leaves the screen unchanged.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {

                    // The first time, the tutorial dialog is shown over the map; its button marks
                    // it as seen and checks the location provider.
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

                    // The DataLoader is started before the map that needs it is created.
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
                    highlightMenuButton(5);
                    doNothing();
                    // expandedGroup is set before each collapse because the collapse listener
                    // clears it when the groups match; it ends at 3, the community entry.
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

                // Choosing the lightning map while it is shown clears its timestamps so it
                // reloads.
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
                highlightMenuButton(4);
                groupIndex = 5;
                childIndex = 0;
                doNothing();
                break;

            // Opens the settings screen; the current page stays underneath.
            case 9:
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                final Intent settingIntent = new Intent(this,
                        SettingsActivity.class);
                startActivity(settingIntent);

                break;
            // Quit: the cached maps are cleared, then the process is killed, so nothing after this
            // case runs.
            case 10:
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                System.gc();

                try {
                    clearCachedData(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                android.os.Process.killProcess(android.os.Process.myPid());

                break;
            // The login page always gets a Back step, even on refresh, and drawer row 9 is
            // checked.
            case 11:
                fragment = new LoginFragment();
                currentFragment = fragment;
                ft.replace(R.id.content_frame_m60, fragment);
                ft.addToBackStack("Connexion");
                ft.commit();
                drawerList.setItemChecked(9, true);
                if ((drawerLayout != null)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                }

                highlightMenuButton(-1);
                break;
        }

        // Runs after every case: the banner follows the new selectedItem, the first start and
        // refresh flags end, and a waiting interstitial may show.
        updateAdVisibility();
        firstStart = false;
        autoRefresh = false;

        maybeShowAd();

        invalidateOptionsMenu();
        System.gc();
    }


    /**
     * Click handler removing the attached picture.
     */
    public void delImageImp(View view) {
        clearPhoto();
    }

    /**
     * Code 0 is success; 1, 2 and any other code show their message and clear every credential.
     */
    public void onLoginResult(int nbRes) {
        switch (nbRes) {
            case 1: {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.mdpi),
                        Toast.LENGTH_LONG).show();
                userEmail = EMPTY_STRING;
                passwordHash = EMPTY_STRING;
                userPseudo = EMPTY_STRING;
                userId = EMPTY_STRING;
                adminLevel = 0;
                break;
            }
            case 2: {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.utili),
                        Toast.LENGTH_LONG).show();
                userEmail = EMPTY_STRING;
                passwordHash = EMPTY_STRING;
                userPseudo = EMPTY_STRING;
                userId = EMPTY_STRING;
                adminLevel = 0;
                break;
            }
            case 0: {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.connected),
                        Toast.LENGTH_LONG).show();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(UltraMainActivity.this).edit();
                // Only a successful login stores the email and digest in the preferences.
                editor.putString("email", userEmail);
                editor.putString("pwd", passwordHash);
                editor.commit();
                // A login started from the deposit button returns to the deposit form; otherwise
                // the login page switches to its logged-in view.
                if (connexionMode) {
                    connexionMode = false;
                    setDepos(null);
                } else {
                    currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
                    if (currentFragment instanceof LoginFragment) {
                        ((LoginFragment) currentFragment).showLoggedIn();
                    }
                }
                break;
            }
            default: {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.connerror),
                        Toast.LENGTH_LONG).show();
                userEmail = EMPTY_STRING;
                passwordHash = EMPTY_STRING;
                userPseudo = EMPTY_STRING;
                userId = EMPTY_STRING;
                adminLevel = 0;
                break;
            }
        }
    }

    /**
     * Sets up the ads SDK with sound muted, normalises the last display time, decides whether ads
     * are allowed, then loads an interstitial or a banner depending on adKind.
     */
    public final void initAds() {
        MobileAds.initialize(this);
        MobileAds.setAppVolume(0.0F);

        SharedPreferences sSettings = PreferenceManager.getDefaultSharedPreferences(this);
        adKind = sSettings.getBoolean("adkind", false);
        long milis = sSettings.getLong("pubMili", 0);
        Calendar calender = Calendar.getInstance();
        long now = calender.getTimeInMillis();

        // A missing or future time is replaced by one day ago; milis keeps the old value, so this
        // call loads no interstitial, and the next is possible about one day later, when 48 hours
        // have passed.
        if ((milis <= 0) || (milis > now)) {
            SharedPreferences.Editor prefsEditor = sSettings.edit();
            prefsEditor.putLong("pubMili", now - 24 * 3600 * 1000);
            prefsEditor.apply();
        }

        // The stored ad-free flag can only switch the ads off here, never back on.
        ObservationStore.busy = (ObservationStore.busy
                || sSettings.getBoolean("adfree", false));
        pubEnabled = ((adsEnabled) && (adsAllowed) && (!ObservationStore.busy));
        if (!adKind) {
            // An interstitial is loaded only when the last one is over 48 hours old, ads are on
            // and the activity was not just recreated.
            if ((milis != 0) && ((now - milis) > 48 * 3600 * 1000) && (pubEnabled) && (!interstitialShown)) {
                AdRequest adRequest = ConsentManager.buildAdRequest(this);
                InterstitialAd.load(this,
                        getResources().getString(R.string.ads_interstitial),
                        adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                Log.i("Ads", loadAdError.getMessage());
                                UltraMainActivity.setInterstitial(UltraMainActivity.this, null);
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd ad) {
                                UltraMainActivity.setInterstitial(UltraMainActivity.this, ad);
                                showInterstitialAd();
                                // Marked for display unless ads were turned off while it loaded;
                                // maybeShowAd shows it at the next page change.
                                shouldDisplayAd = !ObservationStore.busy;
                                Log.i("Ads", "onAdLoaded");
                            }
                        });
            }
            // With interstitials the banner is always hidden.
            adView = findViewById(R.id.adView);
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } else {
            adView = findViewById(R.id.adView);
            if ((pubEnabled) && (adView != null)) {
                adView.bringToFront();
                adView.loadAd(ConsentManager.buildAdRequest(this));
                // The banner loads hidden; updateAdVisibility shows it on the pages that allow it.
                adView.setVisibility(View.GONE);
                adView.setAdListener(
                        new AdListener() {
                            @Override
                            public void onAdClicked() {
                                trackEvent("Ad event", "Ad Press", "Ad press");
                            }
                        });
            }
        }
        updateAdVisibility();
    }

    /**
     * Shows or hides the banner depending on whether ads are allowed and on the
     * screen currently displayed.
     */
    public void updateAdVisibility() {
        if ((!pubEnabled) || (adView == null) || (!adKind) || ObservationStore.busy) {
            if (adView != null)
                adView.setVisibility(View.GONE);
        } else {
            // Pages listed first show the banner and pages listed second hide it; any other code
            // keeps the current visibility.
            switch (selectedItem) {
                case 1:
                case 2:
                case 3:
                case 8:
                case 22:
                case 42:
                case 111:
                    adView.setVisibility(View.VISIBLE);
                    break;
                case 0:
                case 4:
                case 5:
                case 6:
                case 7:
                case 11:
                case 20:
                case 21:
                case 23:
                    adView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            // The stop-ads item follows whether the banner is on screen.
            setMenuVisible(adView.getVisibility() == View.VISIBLE);
        }
    }

    /**
     * Keeps the profile from the login, shows the success result, and stores pseudo, id and level.
     */
    public void setUserInfo(String pseudo, String userId, int admin) {
        this.userPseudo = pseudo;
        this.adminLevel = admin;
        this.userId = userId;
        onLoginResult(0);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("pseudo", pseudo);
        editor.putString("userid", userId);
        editor.putInt("admin", admin);
        editor.commit();
    }

    /**
     * False when the drawer does not exist, for example after onStop.
     */
    public Boolean isDrawerOpen() {
        if (drawerLayout != null) {
            return drawerLayout.isDrawerOpen(GravityCompat.START);
        }
        return Boolean.FALSE;
    }

    /**
     * Analytics event, dropped when no helper exists.
     */
    public void trackEvent(String sCategory, String sAction, String sValue) {
        if (null != analyticsHelper) {
            analyticsHelper.logEvent(sCategory, sAction, sValue);
        }
    }

    /**
     * Creates an empty JPEG file for the camera in the public camera folder; createTempFile adds
     * random digits to the name and throws IOException when the folder is missing.
     */
    public final File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File albumF = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        return File.createTempFile(imageFileName, /* prefix */
                ".jpg",         /* suffix */
                albumF      /* directory */);
    }

    /**
     * True only when external storage is mounted for reading and writing.
     */
    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Analytics screen view, dropped when no helper exists.
     */
    public void trackScreen(String sWhichScreen) {
        if (analyticsHelper != null) {
            analyticsHelper.logScreenView(sWhichScreen);
        }
    }

    /**
     * Click handler that opens a web page in the browser.
     */
    public void getMe(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.profile.example/pub/developer")));
    }

    /**
     * Click handler that opens the community map.
     */
    public void gotocom(View view) {
        selectMenuItem(3, 0);
    }

    /**
     * Click handler that opens a satellite web page in the browser.
     */
    public void gotosat24(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sat24.com")));
    }

    @Override
    public void onSubscriptionSelected(com.android.billingclient.api.ProductDetails sku) {
        Log.i("onSubscribe", "Thanks");
        billingManager.launchPurchase(sku);
    }

    /**
     * Permission checks show dialogs, so they are run on the UI thread.
     */
    public void checkPermissionsOnUiThread() {
        runOnUiThread(() -> requestRequiredPermissions());
    }

    /**
     * OK on the storage rationale: the dialog closes and both permissions are requested.
     */
    public final void onStorageRationaleOk(AlertDialog alert, DialogInterface dialog, int which) {
        alert.dismiss();
        requestPermissionsIfNeeded();
    }

    /**
     * Switches ads off or on, hides the banner and stop-ads item when off, and stores the flag
     * under "adfree" for later starts.
     */
    public void setAdFree(Boolean free) {
        ObservationStore.busy = free;
        shouldDisplayAd = !free;
        pubEnabled = !free;

        if (ObservationStore.busy) {
            setMenuVisible(false);
            updateAdVisibility();
        }
        Context c = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("adfree", ObservationStore.busy);
        prefsEditor.apply();
    }

    /**
     * Two decodes of the same uri: the first only reads the size into options, the second decodes
     * with the factor from calculateInSampleSize; null when the picture cannot be read.
     */
    public Bitmap decodeSampledBitmap(String original, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(Uri.parse(original))) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        options.inSampleSize = calculateInSampleSize(options,
                width,
                height);
        // Turned off again so the second pass returns a bitmap and not just the bounds.
        options.inJustDecodeBounds = false;

        try (InputStream in = getContentResolver().openInputStream(Uri.parse(original))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * OK on the location rationale: the dialog closes and both permissions are requested.
     */
    public final void onLocationRationaleOk(AlertDialog alert, DialogInterface dialog, int which) {
        alert.dismiss();
        requestPermissionsIfNeeded();
    }

    /**
     * Installs the callbacks of a loaded interstitial; the ad itself is shown later by
     * maybeShowAd.
     */
    public final void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d("Ads", "The ad was dismissed.");

                    final Context ctxt = getApplicationContext();
                    SharedPreferences sSettings = PreferenceManager.getDefaultSharedPreferences(ctxt);
                    int recentUpdates = sSettings.getInt("adInfos", 0);
                    // After the first dismissal the information dialog is shown once; storing 2
                    // keeps it from appearing again.
                    if (recentUpdates < 2) {
                        showPubDialog();
                        SharedPreferences.Editor prefsEditor = sSettings.edit();
                        prefsEditor.putInt("adInfos", 2);
                        prefsEditor.apply();
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.e("Ads", "The ad failed to show.");
                }

                @Override
                public void onAdClicked() {
                    Log.e("onAdLeftApplication",
                            "onAdLeftApplication");
                    trackEvent("Ad event",
                            "interstitiel",
                            "interstitiel opened");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    // The shown ad cannot be reused, so the reference is dropped.
                    UltraMainActivity.setInterstitial(UltraMainActivity.this, null);
                    Log.d("Ads", "The ad was shown.");
                }
            });
        }
    }

    /**
     * Click handler opening the account creation page in the browser.
     */
    public void inscription(View view) {
        Intent intentInscription = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.forecast.example/auth/create_user"));
        startActivity(intentInscription);
    }

    /**
     * Ends a pending observation display.
     */
    public void resetUploadState() {
        obsDisplayPending = Boolean.FALSE;
        obsDisplay = 0;
    }

    /**
     * Asks for storage and location access in steps: nothing when both are granted, the storage
     * rationale once, then the location rationale once, then a direct request.
     */
    public final void requestRequiredPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
                && (!storageRationaleShown)) {
            storageRationaleShown = Boolean.TRUE;

            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            String pT = getResources().getString(R.string.permission_title);
            String ok = getResources().getString(R.string.ok);
            final AlertDialog alert = alertBuilder.create();
            alertBuilder.setTitle(pT);
            alertBuilder.setMessage(R.string.permission_message_storage)
                    .setPositiveButton(ok,
                            (dialog, which) -> onStorageRationaleOk(alert, dialog, which));
            alertBuilder.show();
            return;
        }
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_COARSE_LOCATION))
                && (!locationRationaleShown)) {
            locationRationaleShown = Boolean.TRUE;

            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            String pT = getResources().getString(R.string.permission_title);
            String ok = getResources().getString(R.string.ok);
            final AlertDialog alert = alertBuilder.create();
            alertBuilder.setTitle(pT);
            alertBuilder.setMessage(R.string.permission_message_location)
                    .setPositiveButton(ok,
                            (dialog, which) -> onLocationRationaleOk(alert, dialog, which));
            alertBuilder.show();

            return;
        }

        // Reached when neither rationale applies; the request is made once, and later calls do
        // nothing because the flag stays set.
        if (!locationRationaleShown) {
            locationRationaleShown = Boolean.TRUE;
            requestPermissionsIfNeeded();
        }
    }

    /**
     * Stores the received observations and processes them in the background when Play Services
     * and the network are available.
     */
    public void sendObservations(ArrayList observations) {
        // Kept even when they cannot be processed, so copyLists can snapshot them later.
        mapObservations = observations;
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            if (mapObservations != null) {
                setTitle(getResources().getString(R.string.traitement));
                ConnectivityManager connMgr = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                if ((networkInfo != null) && (networkInfo.isConnected())) {
                    MarkerLoadTask newTask = new MarkerLoadTask(mapObservations, this);
                    newTask.execute();
                } else {
                    Toast.makeText(getApplicationContext(),
                            getResources().getString(R.string.nonet),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                setTitle(getResources().getString(R.string.app_name));
            }
        } else {
            setTitle(getResources().getString(R.string.app_name));
        }
    }

    /**
     * Ends a pending observation image report.
     */
    public void resetReportState() {
        adFlag = Boolean.FALSE;
        obsImage = 0;
    }

    public final void onDetailOkClicked(AlertDialog alert, DialogInterface dialog, int which) {
        // we cancel the obsDisplay if we don't display the image later
        obsDisplay = -1;
        alert.dismiss();
    }

    /**
     * Loads a map image from the cache when it is fresh, downloads it when online, and otherwise
     * lets the WebView load the url itself.
     */
    public void loadCachedPage(WebView webImageView, ProgressBar progressForecast,
                               String sUrl, String sName, String sSuffix,
                               String sTitre) {

        if (pictureDownloadTask != null && pictureDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
            pictureDownloadTask.cancel(true);
        }

        // Name kept for the download in progress.
        cacheFileName = sUrl;
        File cacheDir = WebCacheHelper.getCacheDirectory(this);
        cacheFile = new File(cacheDir, sName + sSuffix);

        // checkAndMarkTime runs first, so an expired name is stamped now; the cache is used only
        // when it is under five minutes old and the file is above 50000 bytes.
        if (checkAndMarkTime(sName) && (cacheFile.exists()) && (cacheFile.length() > 50000)) {
            String imagePath = sName + sSuffix;
            WebCacheHelper.loadImage(webImageView, imagePath);
            return;
        }
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if ((networkInfo != null) && (networkInfo.isConnected())) {
            pictureDownloadTask = new PictureDownloadTask(this, sUrl, sName + sSuffix,
                    webImageView, progressForecast, sTitre);
            pictureDownloadTask.execute(new Void[0]);
        } else {
            webImageView.loadUrl(sUrl);
        }
    }

    /**
     * Deposit button of the detail dialog: the form opens at the observation's position, marked as
     * taken from an observation (flag 3).
     */
    public final void onDetailDepositClicked(ObservationAmmateur ammateur, AlertDialog alert,
                                             DialogInterface dialog, int which) {
        setLocation(ammateur.getLatitude(), ammateur.getLongitude(), 3);
        obsDisplay = -1;
        alert.dismiss();
        setDepos(null);
    }

    /**
     * Updates the radar's circular progress bar, or hides it when another screen is shown.
     */
    public void updateProgress(int iProgress, final String sTitle, final String sSubtitle, final Boolean imgLegende) {
        // Looked up again when onStop released the reference.
        if (progressBar == null) {
            progressBar = findViewById(R.id.circularprogressbar);
        }
        if (currentFragment() instanceof RadarFragment) {
            progressBar.setVisibility(View.VISIBLE);
            findViewById(R.id.legende_radar).setVisibility(imgLegende ? View.VISIBLE : View.GONE);
            progressBar.setProgress(iProgress);
            progressBar.setTitle(sTitle);
            progressBar.setSubTitle(sSubtitle);
        } else {
            hideProgressViews();
        }
    }

    /**
     * Shows the observation at the given index in observationList, either as a plain alert or as a
     * list dialog depending on obsListMode; indexes past the end are ignored.
     */
    public void showObservation(int displayIndex) {
        if ((observationList == null)
                || (displayIndex >= observationList.size())) {
            return;
        }
        shownObservationIndex = displayIndex;
        ObservationAmmateur ammateur =
                (ObservationAmmateur) observationList.get(displayIndex);
        String sMsg = ammateur.buildPlainFullText(this);
        observationImageName = ammateur.getImageName();
        // Recorded so getObsDisplay can report which observation is shown.
        obsDisplay = ammateur.getOwnerId();
        boolean noImg = observationImageName.equalsIgnoreCase("");

        if (!obsListMode) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String title = getResources().getString(R.string.detail);
            String ok = getResources().getString(R.string.ok);
            String img = getResources().getString(R.string.img);
            String depot = getResources().getString(R.string.depot);
            final AlertDialog alert = builder.create();
            builder.setTitle(title);
            builder.setMessage(sMsg)
                    .setPositiveButton(ok,
                            (dialog, which) -> onDetailOkClicked(alert, dialog, which));

            // Only source type 1 offers the deposit button; the image button only appears when the
            // observation has an image.
            if (ammateur.getSourceType() == 1) {
                // we set if we can go to depot
                builder.setNeutralButton(depot,
                        (dialog, which) -> onDetailDepositClicked(ammateur, alert, dialog, which));
            }
            if (!noImg) {
                builder.setNegativeButton(img,
                        (dialog, which) -> onDetailImageClicked(this, ammateur, alert, dialog, which));
            }
            builder.show();
        } else {
            ArrayList sMsgArray = ammateur.buildTextLines(this);
            final Dialog dialog = new Dialog(this);
            // A single text line with no image uses the compact layout.
            if ((sMsgArray.size() == 1) && (noImg)) {
                dialog.setContentView(getLayoutInflater().inflate(R.layout.obs_list_one, null));
            } else {
                dialog.setContentView(getLayoutInflater().inflate(R.layout.obs_list, null));
            }
            dialog.setTitle(getResources().getString(R.string.obs));
            ListView obsList = dialog.findViewById(R.id.listobs);
            String sMsgArray2[] = new String[sMsgArray.size()];
            for (int index = 0; index < sMsgArray.size(); index++) {
                sMsgArray2[index] = (String) sMsgArray.get(index);
            }
            ObservationListAdapter listAdapter =
                    new ObservationListAdapter(this,
                            ammateur,
                            this,
                            sMsgArray2,
                            dialog);
            obsList.setAdapter(listAdapter);
            Button ok = dialog.findViewById(R.id.ok);

            ok.setOnClickListener(
                    viewClose -> onListOkClicked(dialog, viewClose));

            Button depot = dialog.findViewById(R.id.depot);

            if (ammateur.getSourceType() == 1) {
                depot.setOnClickListener(
                        view -> confirmObservation(ammateur, dialog, view));
            } else {
                depot.setVisibility(View.GONE);
            }

            dialog.show();
        }
    }

    /**
     * Image button of the detail dialog: records the image owner and opens the image screen with a
     * Back step.
     */
    public final void onDetailImageClicked(UltraMainActivity activity, ObservationAmmateur ammateur,
                                           AlertDialog alert, DialogInterface dialog, int which) {
        activity.obsImage = ammateur.getOwnerId();
        alert.dismiss();
        if (hourButton != null && secondButton != null) {
            hourButton.setVisibility(View.GONE);
            secondButton.setVisibility(View.GONE);
        }
        currentFragment = new ImageFragment();
        FragmentTransaction transaction =
                getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame_m60, currentFragment);
        transaction.addToBackStack("display image obs");
        transaction.commit();
        // Code 45 marks the image screen, which onCreate and onStart skip when reopening a page.
        selectedItem = 45;
    }

    /**
     * Records that an update is waiting.
     */
    public void setPendingUpdate() {
        pendingUpdate = Boolean.TRUE;
    }

    public void mdpo(View view) {
        Intent intentInscription = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.forecast.example/auth/forgot_password"));
        startActivity(intentInscription);
    }

    /**
     * Forgets the attached picture and clears the image on a shown deposit form.
     */
    public void clearPhoto() {
        photoTaken = Boolean.FALSE;
        imageUri = null;
        photoUri = null;
        imagePath = null;
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
        if (currentFragment instanceof DepositFragment) {
            ((DepositFragment) currentFragment).resetImage();
        }
    }

    /**
     * OK of the list dialog: no observation is shown any more.
     */
    public final void onListOkClicked(Dialog dialog, View viewClose) {
        obsDisplay = -1;
        dialog.cancel();
    }

    /**
     * Position used by the deposit form, with the flag telling where it came from.
     */
    public void setLocation(double latitude, double longitude, int geolocFlag) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.geolocFlag = geolocFlag;
    }

    /**
     * Next map or frame button; it only acts on a forecast map page or a regional radar.
     */
    public void nextCarte(View view) {
        if (currentFragment == null) {
            currentFragment = currentFragment();
        }
        if (currentFragment instanceof ForecastFragment) {
            ((ForecastFragment) currentFragment).showNextMap();
        }
        if (currentFragment instanceof RadarFragment2) {
            ((RadarFragment2) currentFragment).nextFrame();
        }
    }
// 0 gallery, 1 camera

    public int getAdminLevel() {
        return adminLevel;
    }

    // Appelée par le clic dans le popup
    public final void confirmObservation(final ObservationAmmateur obsAm, final Dialog builder, View view) {
        setLocation(obsAm.getLatitude(), obsAm.getLongitude(), 3);
        obsDisplay = -1;
        builder.cancel();
        setDepos(null);
    }

    /**
     * Only checks the drawer row; the list is rebuilt first if onStop released it, and any failure
     * is logged.
     */
    public void selectDrawerItem2(int module) {
        try {
            if(drawerList==null){
                initDrawer();
            }
            if(drawerList!=null){
                drawerList.setItemChecked(module,true);
            }else Log.e("mDrawerlist", "mDrawerlist null");
        }catch (Exception e){Log.e("mDrawerlist","mDrawerlis is null");}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 100 comes from setImage (gallery) and setImageBis (camera); other results are
        // ignored.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if(galleryMode==0){
                imageUri = data.getData();
                Uri imguri = imageUri;
                Log.d("image uri", String.valueOf(imguri));
                // on doit recuperer le nom du fichier
                imagePath = copyImageToGallery(this, imageUri);
                imageSelected = true;
                imageExt = ".jpg";
                currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
                if (currentFragment instanceof DepositFragment)
                    {Log.e("photo result","is deposerObsFragment");
                        ((DepositFragment) currentFragment).showImageSection();}
                else
                {Log.e("photo result","is NOT deposerObsFragment");}

            }else{
                // camera is used
                imageUri = photoUri;
                imagePath = photoUri.toString();
                imageExt = ".jpg";
                currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
                if (currentFragment instanceof DepositFragment)
                {Log.e("photo result","is deposerObsFragment");
                    ((DepositFragment) currentFragment).showImageSection();}
                else {Log.e("photo result","is NOT deposerObsFragment");}
                imageSelected = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes Back.
        if (isDrawerOpen()) {drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        currentFragment = fm.findFragmentById(R.id.content_frame_m60);
        // 1. en mode obs, on delete la valeur de image path
        if (currentFragment instanceof DepositFragment) {
            // Leaving the deposit form drops the attached picture.
            clearPhoto();
        }
        // 2. Navigation interne du fragment
        if (currentFragment instanceof ForecastFragment2) {
            // The city forecast first steps back through its own pages before leaving.
            if (((ForecastFragment2) currentFragment).getNavigating()) {
                ((ForecastFragment2) currentFragment).goBack();
                highlightMenuButton(0);
                return;
            }else{
                super.onBackPressed();
                currentFragment = fm.findFragmentById(R.id.content_frame_m60);
                restoreNavigationState();
             }
        } else {
            try {
                // Back may be refused while the state is saved; the exception is ignored and the
                // state is still rebuilt.
                super.onBackPressed();
            } catch (java.lang.IllegalStateException exception) {
            }
            currentFragment = fm.findFragmentById(R.id.content_frame_m60);
            restoreNavigationState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Pass any configuration change to the drawer toggles
        super.onConfigurationChanged(newConfig);
        ActionBarDrawerToggle toggle = drawerToggle;
        // The toggle is null while onStop has released it.
        if (toggle != null) {
            toggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ultra_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The "orchanged" preference allows rotation; when false the screen is locked to portrait.
        savedState_orientation = prefs.getBoolean("orchanged", true);
        if (!savedState_orientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Log.e("onCreate","oncreate");
        savedState = savedInstanceState;
        // A recreated activity gets its page, vigilance, location, picture and form state back
        // from the bundle.
        if (savedInstanceState != null) {
            orangeLevel = savedInstanceState.getInt("orange");
            redLevel = savedInstanceState.getInt("rouge");
            latitude = savedInstanceState.getDouble("lat");
            longitude = savedInstanceState.getDouble("lng");
            selectedItem = savedInstanceState.getInt("selectedItem");
            observationImageName = savedInstanceState.getString("imageUrl");
            pubEnabled = savedInstanceState.getBoolean("pub");
            obsDisplay = savedInstanceState.getInt("obsdisp");
            obsImage = savedInstanceState.getInt("obsimg");
            galleryMode = savedInstanceState.getInt("galerie");
            imagePath = savedInstanceState.getString("imgpath");
            imageUri = savedInstanceState.getParcelable("imguri");
            photoUri = savedInstanceState.getParcelable("photouri");
            imageExt = savedInstanceState.getString("ext");
            geolocFlag = savedInstanceState.getInt("geoloc");
            etapeUn = savedInstanceState.getInt("etapeUn");
            etapeDeux = savedInstanceState.getInt("etapeDeux");
            etapeUnLabel = savedInstanceState.getString("setapeUn");
            etapeDeuxLabel = savedInstanceState.getString("setapeDeux");
            orangeList = savedInstanceState.getStringArrayList("listeOrange");
            redList = savedInstanceState.getStringArrayList("listeRouge");
            observationList = savedInstanceState.getParcelableArrayList("ammatObs");

            ammateurObservations = savedInstanceState.getParcelableArrayList("hiddenObs");
            // Recreation blocks a new interstitial on this start; onResume clears the flag
            // afterwards.
            interstitialShown= true;
            // A waiting interstitial survives recreation unless ads were turned off.
            shouldDisplayAd = savedInstanceState.getBoolean("shouldDisplayAd", false) && !ObservationStore.busy;
        }

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        pageTitle = "Météo60";
        // Last page written by onStop; a saved start page or a launch option may replace it below.
        groupIndex = prefs.getInt("group", 0);
        childIndex = prefs.getInt("child", 0);
        int start_group = prefs.getInt("start_group", 0);
        int start_child = prefs.getInt("start_child", 0);
        // Period 5 and mode 0 are the defaults when nothing is stored.
        tempsObs = prefs.getInt("heureObs", 5);
        manuAutoMode = prefs.getInt("manuauto", 0);// corresponds to spinner
        // position

        userEmail = prefs.getString("email", "");
        passwordHash = prefs.getString("pwd", "");
        userPseudo = prefs.getString("pseudo", "");
        userId = prefs.getString("userid", "");
        adminLevel = prefs.getInt("admin", 0);

        // radar parameters
        radarOption = prefs.getInt("radar_option", 0);
        radarCumulIndex = prefs.getInt("radar_cumul_index", 0);
        radarMaxIndex = prefs.getInt("radar_max_index", 0);
        tutoShown = prefs.getBoolean("tuto", true);

        // Loaded before any ad code reads it.
        ObservationStore.busy = prefs.getBoolean("adfree", false);

        dataLoader = DataLoader.getInstance(this);
        itemCount = dataLoader.getPositionCount();

        analyticsHelper = new AnalyticsHelper(this);
        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // An image shared from another app opens the community page with the picture attached.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleShareIntent(intent); // Handle single image being sent
            }
        } else if (savedInstanceState == null) {
            int option = -1;
            String add = "";
            Intent receivedIntent = getIntent();
            if (receivedIntent != null) {
                Bundle extras = receivedIntent.getExtras();
                if (extras != null) {
                    // The launch option selects a page by item number, and the "display" extra can
                    // ask for the lightning page.
                    option = extras.getInt("com.lagagnes.meteo60.EXTRA_ITEM", -1);
                    add = extras.getString("display");
                }
            }
            // "foudre" opens group 5 child 0, which selectMenuItem maps to the lightning map (item
            // 8).
            if ("foudre".equals(add)) {
                groupIndex = 5;
                childIndex = 0;
                selectMenuItem(groupIndex, childIndex);
            } else if(option==-1){
                // ce n'est ni un intent, ni un retour sur l'appli
                groupIndex= start_group; // defaut
                childIndex=start_child;// defaut
                latitude=0; longitude=0;
                // A plain launch opens the saved start page at a zero position.
                restoreStartScreen();
                defaultView = true;
            }else{
                //donc c'est un intent dont l'option definit le menu
                selectMenuItem(getGroupForItem(option), saveSelection(option));
            }
        }else{
            // After recreation only the bottom bar and banner are restored here; the page is
            // reopened by the block further down.
            if(selectedItem == 42) {specialItemRestored=true;}
            selectPageForState();
            updateAdVisibility();
        }


        helpEnabled = prefs.getBoolean("help", true);
        animEnabled = prefs.getBoolean("anim", true);
        hdEnabled = prefs.getBoolean("hd", true);
        obsAvEnabled = prefs.getBoolean("obsav", true);
        animationType = prefs.getString("typeanimation", "first");
        // First run migration from the older switches: animation and HD give "tjrs", animation
        // alone gives "wifi", no animation gives "jamais".
        if(animationType.equals("first")){
            if (animEnabled && hdEnabled) animationType = "tjrs";
            if (animEnabled && !hdEnabled) animationType = "wifi";
            if (!animEnabled) animationType = "jamais";
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("typeanimation", animationType);
            editor.commit(); // sauver le type anim
        }

        // On the first start the current switch values are stored once.
        Boolean starta = prefs.getBoolean("starta", true);
        if (starta) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("help", helpEnabled);
            editor.putBoolean("anim", animEnabled);
            editor.putBoolean("hd", hdEnabled);
            editor.putBoolean("starta", false);
            editor.apply();
        } // saves the original values at first start

        villeNames = new ArrayList();
        cityUrls = new ArrayList();
        int nbVilles = prefs.getInt("nbvilles", 0);
        for (int i = 0; i < nbVilles; i++) {
            villeNames.add(prefs.getString("villename" + i, ""));
            cityUrls.add(prefs.getString("villeurl" + i, ""));
        }

        String type2 = prefs.getString("newtypeprevision", ForecastType.PREVS_10_JOURS.name());
        // valueOf throws IllegalArgumentException when the stored name is not a ForecastType
        // constant.
        forecastType = ForecastType.valueOf(type2);

        ConnectivityManager startConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo startNetworkInfo = startConnMgr.getActiveNetworkInfo();
        if (startNetworkInfo != null && startNetworkInfo.isConnected()) {
            // The key fetch only starts with an active connection.
            new KeyFetcher(this).execute();
        }

        if (savedInstanceState != null) {
            int option = -1;
            String add = "";
            Intent receivedIntent = getIntent();
            if (receivedIntent != null) {
                Bundle extras = receivedIntent.getExtras();
                if (extras != null) {
                    option = extras.getInt("com.lagagnes.meteo60.EXTRA_ITEM", -1);
                    add = extras.getString("display");
                }
            }

            // Same priorities as a fresh start, but a launch option wins over "foudre", and the
            // saved page is reopened only when it is not the community entry or an image.
            if (option != -1) {
                groupIndex = getGroupForItem(option);
                childIndex = saveSelection(option);
                selectMenuItem(groupIndex, childIndex);
            } else if ("foudre".equals(add)) {
                groupIndex = 5;
                childIndex = 0;
                selectMenuItem(groupIndex, childIndex);
            } else {
                groupIndex = savedInstanceState.getInt("group");
                childIndex = savedInstanceState.getInt("child");
                if (groupIndex != 3 && selectedItem!=45)
                {
                    selectMenuItem(groupIndex, childIndex);
                }
            }
        } else {
            // Permissions are only requested on a fresh start.
            checkPermissionsOnUiThread();
        }
        FirebaseMessaging.getInstance().subscribeToTopic("news");
        FirebaseMessaging.getInstance().subscribeToTopic("alerte_vigilance");

        // Billing connects on every creation, so subscription products can be offered from the
        // menu.
        billingManager = new SubscriptionType(this);
        billingManager.connect();
        ConsentManager.requestConsentUpdate(this, false);
        dirtyFlag = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The favourite and options items start hidden; onPrepareOptionsMenu shows them on the
        // pages that use them.
        menu.findItem(R.id.favoris).setVisible(false);
        menu.findItem(R.id.favoris2).setVisible(false);
        menu.findItem(R.id.options).setVisible(false);
        stopAdsMenuItem = menu.findItem(R.id.stop_pubs);

        // The stop_pubs item is shown only while stopAdsShown is set; it opens the same
        // subscription dialog as the abonnement item.
        if (stopAdsShown) {
            stopAdsMenuItem.setVisible(true);
        } else {
            stopAdsMenuItem.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (currentFragment instanceof RadarFragment) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return ((RadarFragment) currentFragment).stepFrame(1);
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                return ((RadarFragment) currentFragment).stepFrame(-1);
            }}// other fragments ignore the key
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("onNewIntent","new intent");
        initViews();
        // Check the intent extras and update the UI
        int option = -1;
        String add = "";
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                option = extras.getInt("com.lagagnes.meteo60.EXTRA_ITEM", -1);
                add = extras.getString("display");
            }
        }
        if (option != -1) {
                groupIndex = getGroupForItem(option);
                childIndex = saveSelection(option);
                selectMenuItem(groupIndex, childIndex);
        } else if ("foudre".equals(add)) {
                groupIndex = 5;
                childIndex = 0;
                selectMenuItem(groupIndex, childIndex);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first look at the home button.
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            // If this returns true, the drawer toggle handled the event
            return true;
        }

        SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(this);
        int id = item.getItemId();
        switch (id) {
            case R.id.actualiseronglets:
                // Reopening the current page with autoRefresh set reloads it, and the vigilance
                // lists are fetched again when online.
                autoRefresh = true;
                selectMenuItem(groupIndex, childIndex); // Re-select the current item to trigger refresh
                ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    new VigilanceLoader(this).execute();
                }
                return true;
            case R.id.favoris:
                String ville = sP.getString("ville", "");
                String villeN = sP.getString("villeN", "");
                // With automatic location, the favourite is the located city, keyed by its
                // normalised name.
                if (sP.getBoolean("auto", false)) {
                    villeN = sP.getString("autoville", "");
                    ville = normalizeAccents(villeN);
                }
                //verifier si ce n'est pas deja present
                boolean flagV = false;
                for (String str : (ArrayList<String>) cityUrls) {
                    if (str.equalsIgnoreCase(ville)) {
                        flagV = true;
                    }
                }
                // A city already among the favourites, compared without case, is not added again.
                if (flagV) {
                    return true;
                } else {
                    villeNames.add(villeN);
                    cityUrls.add(ville);
                    // copie des listes avant le tri
                    ArrayList villeNm = new ArrayList();
                    ArrayList villeUr = new ArrayList();
                    for (int i = 0; i < villeNames.size(); i++) {
                        villeNm.add((String) villeNames.get(i));
                        villeUr.add((String) cityUrls.get(i));
                    }
                    // The sublist is a view, so sorting it sorts villeNames; the urls are then
                    // reordered by finding each sorted name in the copy, for example names Paris,
                    // Lyon with urls p, l become Lyon, Paris with l, p.
                    List temp2 = villeNames.subList(0, villeNames.size());
                    // Sort the names (the sublist is a view of villeNames).
                    Collections.sort(temp2);
                    this.villeNames = new ArrayList();
                    this.cityUrls = new ArrayList();
                    for (int i = 0; i < villeNm.size(); i++) {
                        villeNames.add((String) temp2.get(i));
                        cityUrls.add((String) villeUr.get(villeNm.indexOf(temp2
                                .get(i))));
                    }

                    // The whole sorted list is written back with its new count.
                    SharedPreferences.Editor editor = sP.edit();
                    for (int i = 0; i < villeNames.size(); i++) {
                        editor.putString("villename" + i,
                                (String) villeNames.get(i));
                        editor.putString("villeurl" + i,
                                (String) cityUrls.get(i));
                    }
                    editor.putInt("nbvilles", villeNames.size());
                    editor.commit();
                }
                return true;
            case R.id.favoris2:
                ville = sP.getString("ville", "");

                if (sP.getBoolean("auto", false)) {
                    ville = normalizeAccents(sP.getString("autoville", ""));
                }
                // Only the first favourite whose url matches is removed, then the list and count
                // are written again.
                for (int i = 0; i < villeNames.size(); i++)
                    if (((String) cityUrls.get(i)).equalsIgnoreCase(ville)) {
                        villeNames.remove(i);
                        cityUrls.remove(i);
                        break;
                    }
                {
                    SharedPreferences.Editor editor1 = sP.edit();
                    for (int i = 0; i < villeNames.size(); i++) {
                        editor1.putString("villename" + i, (String) villeNames.get(i));
                        editor1.putString("villeurl" + i, (String) cityUrls.get(i));
                    }
                    editor1.putInt("nbvilles", villeNames.size());
                    editor1.commit();
                }
                return true;
            case R.id.start_page:
                saveStartPage();
                return true;
            case R.id.menu_settingsonglets:
                Intent settingsActivity = new Intent(UltraMainActivity.this, SettingsActivity.class);
                startActivity(settingsActivity);
                return true;
            case R.id.quitonglets:
                System.gc();
                try {
                    clearCachedData(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Quitting clears the cached maps, then kills the process, so the return is not
                // reached.
                android.os.Process.killProcess(android.os.Process.myPid());
                return true;
            case R.id.abonnement:
            // Both items open the same subscription dialog.
            case R.id.stop_pubs:
                // Show subscription options dialog
                SubscriptionDialogFragment dialogFragment = SubscriptionDialogFragment.newInstance(new Bundle());
                dialogFragment.show(getSupportFragmentManager(), "subscription options");
                return true;
            case R.id.options:
                if (currentFragment instanceof RadarFragment) {
                    ((RadarFragment) currentFragment).restoreSeekBarMode();}
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        ActionBarDrawerToggle toggle = drawerToggle;
        if (toggle != null) {
            toggle.syncState();
        }
        SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(this);
        int version = sP.getInt("version", 0);
        Log.e("onpostcreate","postcreate");
        if (version != currentVersion) {
            if (version<134){
                userEmail = "";
                passwordHash = "";
                userId = "";
                SharedPreferences.Editor editor = sP.edit();
                editor.putString("email", "");
                editor.putString("pwd", "");
                editor.putString("userid", "");
                editor.commit();}
            if(version<80){
                SharedPreferences.Editor editor = sP.edit();
                editor.putBoolean("obsav", true);
                editor.commit();}
            AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(this);
            String newt = getResources().getString(R.string.newt);
            String ok = getResources().getString(R.string.ok);
            AlertDialog alertDialog = alertDialog2.create();
            alertDialog2.setTitle(newt);
            alertDialog2
                    .setMessage(R.string.newc)
                    .setPositiveButton(ok,
                            (dialogInterface, id) -> dismissOnClose(alertDialog, dialogInterface, id));
            try {
                alertDialog2.show();
            } catch (Exception e) {
            }
            // Storing the current version keeps the dialog from showing again.
            SharedPreferences.Editor editor = sP.edit();
            editor.putInt("version", currentVersion);
            editor.commit();
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // only on the first resume
        if(!resumedOnce){
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                new VigilanceLoader(this).execute();
            }
        }
        resumedOnce = true;
    }

    public ArrayList getMapObservations() { return this.mapObservations; }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        if ((this.drawerLayout == null) || (this.drawerList == null)){
            // After onStop the drawer is rebuilt before its state is read.
            this.initDrawer();
        }
        boolean isDrawerOpen = this.isDrawerOpen();
        MenuItem menuSetting = menu.findItem(R.id.menu_settingsonglets);
        menuSetting.setVisible(!isDrawerOpen);
        MenuItem menuActualize = menu.findItem(R.id.actualiseronglets);
        menuActualize.setVisible(!isDrawerOpen);
        MenuItem menuQuit = menu.findItem(R.id.quitonglets);
        menuQuit.setVisible(!isDrawerOpen);
        MenuItem menuPage = menu.findItem(R.id.start_page);
        menuPage.setVisible(!isDrawerOpen);
        this.drawerList.invalidate();
        this.drawerAdapter.notifyDataSetInvalidated();
        this.drawerAdapter.notifyDataSetChanged();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String ville = prefs.getString("ville", "");
        // With automatic location the located city's normalised name is compared with the
        // favourite keys.
        if (prefs.getBoolean("auto", false)) {
            ville = normalizeAccents(prefs.getString("autoville", ""));
        }
        if (!isDrawerOpen) {
            if (this.currentFragment != null) {
                if (this.currentFragment instanceof ForecastFragment2) {
                    MenuItem pref = menu.findItem(R.id.favoris);
                    pref.setVisible(true);
                    MenuItem pref2 = menu.findItem(R.id.favoris2);
                    pref2.setVisible(false);
                    boolean notFound = true;
                    if (this.cityUrls!= null) {
                        Iterator it = this.cityUrls.iterator();
                        while (it.hasNext()) {
                            if (((String) it.next()).equalsIgnoreCase(ville) && notFound) {
                                pref.setVisible(false);
                                pref2.setVisible(true);
                                notFound = false;
                            }
                        }
                    }
                } else {
                    MenuItem pref = menu.findItem(R.id.favoris);
                    pref.setVisible(false);
                    MenuItem pref2 = menu.findItem(R.id.favoris2);
                    pref2.setVisible(false);
                }
                MenuItem pref3 = menu.findItem(R.id.options);
                pref3.setVisible(this.currentFragment instanceof RadarFragment);
            } else {
                MenuItem pref = menu.findItem(R.id.favoris);
                pref.setVisible(false);
                MenuItem pref2 = menu.findItem(R.id.favoris2);
                pref2.setVisible(false);
                MenuItem pref3 = menu.findItem(R.id.options);
                pref3.setVisible(false);
            }
        } else {
            MenuItem pref = menu.findItem(R.id.favoris);
            pref.setVisible(false);
            MenuItem pref2 = menu.findItem(R.id.favoris2);
            pref2.setVisible(false);
            MenuItem pref3 = menu.findItem(R.id.options);
            pref3.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        for (int r : grantResults){
            if (r == PackageManager.PERMISSION_GRANTED) {
                this.dataLoader = DataLoader.getInstance(this);
                this.dataLoader.start();
                this.setSession(this.dataLoader);
                this.refreshAll();
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode,
                permissions, grantResults);
    }

    @Override
    public void onRestart() {
        this.initViews();
        super.onRestart();
        Log.e("onRestart", "onRestart");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("onResume", "onResume");
        if(this.adView!=null) {
            this.adView.resume();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.animationType = prefs.getString("typeanimation", "first");
        this.helpEnabled = prefs.getBoolean("help", true);
        this.interstitialShown = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        savedState.putInt("orange", this.orangeLevel);
        savedState.putInt("rouge", this.redLevel);
        savedState.putInt("selectedItem", this.selectedItem);
        savedState.putDouble("lat", this.latitude);
        savedState.putDouble("lng", this.longitude);
        savedState.putString("imageUrl", this.observationImageName);
        savedState.putBoolean("pub", this.pubEnabled);
        savedState.putInt("obsdisp", this.obsDisplay);
        savedState.putInt("obsimg", this.obsImage);
        savedState.putInt("galerie", this.galleryMode);
        savedState.putString("imgpath", this.imagePath);
        savedState.putString("ext", this.imageExt);
        savedState.putParcelable("imguri", this.imageUri);
        savedState.putParcelable("photouri", this.photoUri);
        savedState.putInt("geoloc", this.geolocFlag);
        savedState.putInt("group", this.groupIndex);
        savedState.putInt("child", this.childIndex);
        savedState.putInt("etapeUn", this.etapeUn);
        savedState.putInt("etapeDeux", this.etapeDeux);
        savedState.putString("setapeUn", this.etapeUnLabel);
        savedState.putString("setapeDeux", this.etapeDeuxLabel);
        savedState.putStringArrayList("listeOrange", this.orangeList);
        savedState.putStringArrayList("listeRouge", this.redList);
        savedState.putBoolean("shouldDisplayAd", this.shouldDisplayAd);

        super.onSaveInstanceState(savedState);
    }

    @Override
    public void onStart() {
        super.onStart();


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean actualize = prefs.getBoolean("orchanged", true);
        // A changed rotation setting relaunches the activity so onCreate applies the new
        // orientation.
        if (this.savedState_orientation != actualize){
            Intent localIntent = new Intent(this, UltraMainActivity.class);
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(localIntent);
            return;
        } else {
            int vcode = prefs.getInt("version", 0);
            // After an update the last interstitial time is set to one day ago; versions below 104
            // are switched to interstitials.
            if (this.currentVersion != vcode) {
                SharedPreferences.Editor editor = prefs.edit();
                if (vcode < 104) {
                    editor.putBoolean("adkind", false);
                }
                Calendar calendar = Calendar.getInstance();
                long milli = calendar.getTimeInMillis();
                milli = milli - (24 * 60 * 60 * 1000);
                editor.putLong("pubMili", milli);
                editor.apply();
            }
            Log.e("onstart", this.selectedItem + "/" + this.groupIndex + "/" + this.childIndex);
            this.currentFragment = this.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
            this.obsAvEnabled = prefs.getBoolean("obsav", true);
            this.initAds();

            // On a first start the saved page is reopened, except the community entry and an image
            // screen.
            if ((this.firstStart) && (this.groupIndex != 3) && (this.selectedItem != 45)) {
                Log.e("onstart", "mapItem");
                // The page's Back step is taken off first, as the page is opened again with one.
                getSupportFragmentManager().popBackStackImmediate();
                selectMenuItem(this.groupIndex, this.childIndex);
                this.firstStart = false;
            }

        }
        try {
            this.hourButton = findViewById(R.id.buttonheure);
            if (this.hourButton != null) {
                this.hourButton.bringToFront();

                // tempsObs is zero-based: 0 shows the one-hour label, and any other value n shows n
                // + 1 followed by the hour unit, e.g. tempsObs 2 shows "3 h".
                if (this.tempsObs == 0) {
                    this.hourButton.setText(getResources().getString(R.string.unh));
                } else {
                    this.hourButton.setText(String.format("%s %s", (this.tempsObs + 1), getResources().getString(R.string.h)));
                }

                // Both buttons are only for the community map (item 42).
                if (this.selectedItem != 42) {
                    this.hourButton.setVisibility(View.GONE);
                }
            }

            this.secondButton = findViewById(R.id.manuauto);
            if (this.secondButton != null) {
                this.secondButton.bringToFront();
                if (this.manuAutoMode == 0) {
                    this.secondButton.setText("Tout");
                }
                if (this.manuAutoMode == 1) {
                    this.secondButton.setText("Manu");
                }
                if (this.manuAutoMode == 2) {
                    this.secondButton.setText(getResources().getString(R.string.photos));
                }
                if (this.manuAutoMode == 3) {
                    this.secondButton.setText("Auto");
                }

                if (this.selectedItem != 42) {
                    this.secondButton.setVisibility(View.GONE);
                }
            }

            this.progressBar = findViewById(R.id.circularprogressbar);
            this.hideProgressViews();

            LinearLayout layout = findViewById(R.id.onglets);
            if (layout != null) {
                layout.bringToFront();
            }

            // The drawer is rebuilt on the first start after onCreate.
            if (this.dirtyFlag) {
                this.initDrawer();

                this.dirtyFlag = false;
            }

            // A logged in user sees the logout label in the drawer.
            if (!this.userEmail.equalsIgnoreCase("")) {
                setLoginLabel(getResources().getString(R.string.deconnexion));
            }
            // Any failure while restoring the views is ignored.
            resources = getResources();
        }catch (Exception e){
        }
        this.retryCount = 0;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("onStop", "stop");
        if(this.adView!=null) {
            // The click listener is replaced by one that does nothing, so banner clicks are no
            // longer tracked while stopped.
            this.adView.setAdListener(new AdListener() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                }
            });
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.jcIndex = prefs.getInt("jc", -1);

        // A running picture download is cancelled on stop so it does not keep working against a
        // stopped activity.
        if (this.pictureDownloadTask != null){
            if (this.pictureDownloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                this.pictureDownloadTask.cancel(true);
            }
        }

        // The next onStart reopens the page, and the activity no longer counts as in front.
        this.firstStart = true;
        this.foreground = false;
        
        // Writes the page and radar state read back by onCreate and restoreStartScreen.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("position", selectedItem);
        editor.putInt("group", this.groupIndex);
        editor.putInt("child", this.childIndex);
        editor.putInt("jc", this.jcIndex);
        editor.putInt("radar_option", this.radarOption);
        editor.putInt("radar_cumul_index", this.radarCumulIndex);
        editor.putInt("radar_max_index", this.radarMaxIndex);

        editor.commit();

        // The views and lists are released; other methods check these for null and rebuild them.
        this.drawerLayout = null;
        this.drawerList = null;
        this.drawerToggle = null;
        this.resources = null;
        this.hourButton = null;
        this.secondButton = null;
        this.savedState = null;
        this.villeNames = null;
        this.cityUrls = null;
        this.currentFragment = null;
        this.adView = null;
        this.drawerAdapter = null;
        this.cachedList = null;
        this.mapObservations = null;
        this.markerOptions = null;

        // The vigilance lists are kept while the vigilance group is selected.
        if(this.groupIndex != 6) {
            this.orangeList = null;
            this.redList = null;
        }
        System.gc();

        // The fragment reference is read again from the frame after being cleared.
        Fragment df = this.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
        this.currentFragment = df;
        if (this.currentFragment instanceof DepositFragment){
            Log.e("onstop", "is deposerObsFragment");
        }
    }

    /**
     * Hands the DataLoader to the drawer adapter when it exists.
     */
    public void setSession (DataLoader session) {
        if (this.drawerAdapter !=null) {
            this.drawerAdapter.setDataLoader(session);
        }
    }

    /**
     * Records whether loading is ready.
     */
    public void setReady(Boolean flag) {
        this.readyFlag = flag;
    }

    public void setEtapeDeux(int i) {
        this.etapeDeux = i;
    }



    public double getLatitude() {
        return this.latitude;
    }

    /**
     * Sets the second observation list used by mergeObservations.
     */
    public void setItemList(ArrayList list) {
        this.ammateurObservations = list;
    }

    /**
     * Replaces the observation list handed to the marker task.
     */
    public void setMapObservations(ArrayList list) {
        this.mapObservations = list;
    }

    public ArrayList getMarkerOptions() {
        return this.markerOptions;
    }

    /**
     * Search button: only acts when the search screen is shown.
     */
    public void search(View v){
        this.currentFragment =this.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
        if (this.currentFragment instanceof HomeFragment){
            ((HomeFragment) this.currentFragment).launchSearch();
        }
    }

    /**
     * Fresh lookup of the fragment in the content frame.
     */
    public Fragment currentFragment(){
        return this.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
    }

    /**
     * Send button of the deposit form: builds the record, clears the observation timestamp so the
     * list reloads, and uploads with the picture when online.
     */
    public void sendObs(View view) {
        if(this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }


        this.currentFragment =  this.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
        // The shown fragment must be the DepositFragment; a null record means nothing is sent.
        String[] args = ((DepositFragment)this.currentFragment).buildRecord();
        Boolean imgOk = ((DepositFragment)this.currentFragment).isImageChecked();

        if (args!=null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("obsammat", 0L);
            editor.putBoolean("firtsBlood", true);
            editor.commit();

            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // The toast tells whether a picture is being sent.
            if (this.imageUri == null) {
                Toast.makeText(UltraMainActivity.this.getApplicationContext(), getResources().getString(R.string.envoi), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(UltraMainActivity.this.getApplicationContext(), getResources().getString(R.string.envoiphoto), Toast.LENGTH_LONG).show();
            }

            if (networkInfo != null && networkInfo.isConnected()) {
                Log.e("send obs", args[3] + "_" + args[4] + "  -  " + args[11]);

                new ObservationUploadTask(UltraMainActivity.this, args, this.imageExt, this.imageUri, this.geolocFlag, this.dataLoader, imgOk).execute();
            } else {
                // display error
                Toast.makeText(UltraMainActivity.this.getApplicationContext(), getResources().getString(R.string.nonet), Toast.LENGTH_LONG).show();
            }
            this.trackEvent("Obs", "Obs sent", "Obs sent");
        } else{
            Log.e("sendObs", "args null");
        }
    }

    /**
     * Community button: records tab 5 and opens the community map.
     */
    public void setCommunaute(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("selectedOnglet", 5);
        editor.commit();

        selectMenuItem(3, 0);
    }

    /**
     * Offers five dates for the observation: the current hour and the four before it, each shown
     * as day/month at hour.
     */
    public void setDateButton(View v) {
        Calendar instance = Calendar.getInstance();
        CharSequence[] dateValues = new CharSequence[5];
        int temp, day, month;

        for (int i = 0; i != 5; i++) {
            temp = instance.get(Calendar.HOUR_OF_DAY);
            day = instance.get(Calendar.DATE);
            month = instance.get(Calendar.MONTH);

            temp = temp - i;
            // An hour before midnight moves to the previous day; day 0 moves to the last day of
            // the previous month, so at 01:00 on 1 March (not a leap year), step 2 gives "Le 28/02
            // à 23h".
            if (temp < 0) {
                temp = 24 + temp;
                day = day - 1;
                if (day < 1) {
                    // the hour falls on the last day of the previous month
                    Calendar previousMonth = (Calendar) instance.clone();

                    if (month > 0)
                        previousMonth.set(Calendar.MONTH, month - 1);
                    else
                        previousMonth.set(Calendar.MONTH, 11);

                    day = previousMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
                    // In that branch month is still zero-based, so it already reads as the
                    // previous month; January becomes 12 for December.
                    if (month == 0) month = 12;
                } else {
                    month = month + 1;
                }
            } else {
                month = month + 1;
            }

            String montStr = "";
            if (month < 10) montStr = "0";
            montStr += month;

            String dayStr = "";
            if (day < 10) dayStr = "0";
            dayStr += day;

            String heureStr = "";
            if (temp < 10) heureStr = "0";
            heureStr += temp + "h";

            String laDate = "Le " + dayStr + "/" + montStr + " à " + heureStr;
            dateValues[i] = laDate;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog passed to the callback is created from the builder before the title and items
        // are set, and builder.show() builds a second dialog, so the one handed to
        // onChoiceSelected is not the one on screen.
        AlertDialog dialog = builder.create();
        builder.setTitle("Date :");
        builder.setItems(dateValues, (di, i) -> this.onChoiceSelected(dateValues, dialog, di, i));
        builder.show();
    }

    public void setButtonDeux(View v) {
        String[] items;

        // etapeUn picks the option list for the second button; values 0 to 4 load a resource
        // array, 5 offers only the temperature entry, and anything else yields a single "Erreur"
        // item.
        switch (this.etapeUn) {
            case 0:
                items = getResources().getStringArray(R.array.soleil);
                break;
            case 1:
                items = getResources().getStringArray(R.array.pluie);
                break;
            case 2:
                items = getResources().getStringArray(R.array.orage);
                break;
            case 3:
                items = getResources().getStringArray(R.array.neige);
                break;
            case 4:
                items = getResources().getStringArray(R.array.vent);
                break;
            case 5:
                items = new String[]{getResources().getString(R.string.temperature)};
                break;
            default:
                items = new String[]{"Erreur"};
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Same pattern as the date dialog: the dialog passed to onSecondTypeChosen is created
        // before the adapter is set and is not the one shown by builder.show().
        AlertDialog dialog = builder.create();
        builder.setTitle(getResources().getString(R.string.ndeuxt));
        builder.setAdapter(new IconArrayAdapter(this, items, 2), (di, i) -> this.onSecondTypeChosen(items, dialog, di, i));
        builder.show();
    }

    /**
     * Maps a menu index to a stored preference and returns 1 or 0. Indexes 0-5 store jcw as i + 1,
     * so 0 becomes 1 and 5 becomes 6; indexes 6-15 store selectedPrecipitation as i - 6, so 6
     * becomes 0 and 15 becomes 9. Indexes 17 (wind) and 18 (visible satellite) return 1 without
     * storing anything; 16, 19 and all others return 0.
     */
    public int saveSelection(int i) {
        int properties;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.commit();
        switch (i) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                editor.putInt("jcw", i + 1);
                editor.commit();
                properties = 1;
                break;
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
                editor.putInt("selectedPrecipitation", i - 6);
                editor.commit();
                properties = 0;
                break;
            case 17:
                properties = 1;
                break;
            case 18:
                properties = 1;
                break;
            default:
                properties = 0;
                break;
        }
        return properties;
    }

    /**
     * First type button of the deposit form; onFirstTypeChosen handles the chosen row.
     */
    public void setButtonUn(View v) {
        String[] items = getResources().getStringArray(R.array.nuna);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();
        builder.setTitle(getResources().getString(R.string.nunt));
        builder.setAdapter(new IconArrayAdapter(this, items, 2), (di, i) -> this.onFirstTypeChosen(items, dialog, di, i));
        builder.show();
    }

    /**
     * Steps the radar slider one frame back; progressMore steps it forward.
     */
    public void progressLess(View v) {
        if (this.currentFragment() instanceof RadarFragment ){
            RadarFragment f = (RadarFragment)this.currentFragment();
            f.moveSeekBy(-1);
        }
    }

    public void progressMore(View v) {
        if (this.currentFragment() instanceof RadarFragment ){
            RadarFragment f = (RadarFragment)this.currentFragment();
            f.moveSeekBy(1);
        }
    }

    /**
     * Previous map or frame button; it only acts on a forecast map page or a regional radar.
     */
    public void prevCarte(View v) {
        if (this.currentFragment == null){
            this.currentFragment = this.currentFragment();
        }

        if (this.currentFragment instanceof ForecastFragment) {
            ((ForecastFragment) this.currentFragment).showPreviousMap();
        }
        if (this.currentFragment instanceof RadarFragment2) {
            ((RadarFragment2) this.currentFragment).previousFrame();
        }
    }

    /**
     * Deposit entry: a logged out user gets the login page with connexionMode set, so a successful
     * login returns here; a logged in user gets the deposit form.
     */
    public void setDepos(View v) {

        if ((this.hourButton != null) && (this.secondButton != null)) {
            this.hourButton.setVisibility(View.GONE);
            this.secondButton.setVisibility(View.GONE);
        }

        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        if (this.userEmail.equalsIgnoreCase("")) {
            this.connexionMode = true;
            this.currentFragment = new LoginFragment();
            transaction.replace(R.id.content_frame_m60, this.currentFragment);
            transaction.addToBackStack("Connexion");
            transaction.commit();
            // Login sits in group 7 on drawer row 10.
            if (this.expandedGroup != 7){
                this.drawerList.expandGroup(7);
            }
            this.drawerList.setItemChecked(10,true);
            if (this.drawerLayout != null) {
                this.drawerLayout.closeDrawer(GravityCompat.START);
            }
            this.selectedItem = 11;
            // adView must exist here, as it is used without a null check.
            this.adView.setVisibility(View.GONE);
        } else {
            this.currentFragment = new DepositFragment();
            transaction.replace(R.id.content_frame_m60, this.currentFragment);
            transaction.addToBackStack("dépos");
            transaction.commit();
            this.selectedItem = 43;
            Log.e("selectedItem", "43");
            this.adView.setVisibility(View.GONE);
        }
    }


    /**
     * Continue button of the vigilance dialog: opens vigilanceUrl in the browser.
     */
    public final void openUrl(AlertDialog dialog, DialogInterface di, int i) {
        dialog.dismiss();
        final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(vigilanceUrl));
        startActivity(viewIntent);
    }

    /**
     * Cancel button: entry 60 records no page, so reopening groupIndex and childIndex returns to
     * the page shown before.
     */
    public final void onConfirmMap(AlertDialog dialog, DialogInterface di, int i) {
        this.mapConfirmed = true;
        selectMenuItem(groupIndex, childIndex);
        dialog.dismiss();
    }

    /**
     * Opens the system location settings.
     */
    public final void openLocationSettings(AlertDialog dialog, DialogInterface di, int i) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        dialog.dismiss();

    }


    /**
     * Lightning map switch.
     *
     * @param v View that was clicked
     */
    public void setFoudre(final View v) {
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor prefEditor = sharedPref.edit();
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
        adb.setAdapter(new IconArrayAdapter(UltraMainActivity.this, item1, icons, 0), (dialog, which) -> onObsTimeChosen(dialogs, dialog, which)).show();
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
        galleryMode = 1;
        final Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            final File photoFile = createImageFile();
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
            // Toggles between items 4 and 5, with child 0 and 1 and drawer rows 3 and 4, as
            // restoreNavigationState uses.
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
        final Fragment frag = currentFragment();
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
        final String[] directions = this.getResources().getStringArray(com.braleno.meteo60.R.array.vents);
        final AlertDialog.Builder adb = new AlertDialog.Builder(this);
        final AlertDialog dialogs = adb.create();
        adb.setTitle(this.getResources().getString(R.string.vdir));
        adb.setItems(com.braleno.meteo60.R.array.vents,
                (dialog, which) -> onWindDirectionChosen(directions, dialogs, dialog, which));
        adb.show();
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Action 1 turns ads off for this session; action 2 ends in an exception.
     */
    public void handleAdEvent(final int action) {
        if (action == 1) {
            // Action 1 turns the ad flags off and hides the banner if the layout has one.
            shouldDisplayAd = adFlag = pubEnabled = Boolean.FALSE;
            adView = findViewById(com.braleno.meteo60.R.id.adView);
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

    /**
     * Button of the community tutorial: marks it as seen, then offers location settings when
     * network location is off.
     */
    public final void checkLocationProvider(final AlertDialog dialogs, final UltraMainActivity ac, final DialogInterface dialog, final int arg1) {
        tutoShown = false;
        final SharedPreferences sharedPref2 = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        final SharedPreferences.Editor prefEditor = sharedPref2.edit();
        prefEditor.putBoolean("tuto", false);
        prefEditor.commit();
        dialogs.dismiss();
        final LocationManager locationManager = (LocationManager) ac.getApplicationContext().getSystemService(LOCATION_SERVICE);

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
                    buttonLater, (d, id) -> dismissLocationDialog(dialogs2, d, id));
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
        dataLoader.fetchDepartment(response -> postResults(orLes, rLes, response));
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

    public int getEtapeDeux() {
        return etapeDeux;
    }

    /**
     * Closes the favourites dialog and marks no choice.
     */
    public final void cancelChoiceDialog(final Dialog dialog, final View view) {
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
        String codeDept = "";
        this.orangeList = orLes;
        this.redList = rLes;
        int alertFlag = 0;
        // Set when the user's department is in orange or red vigilance
        boolean inVigilance = false;
        final SharedPreferences lastDisplayPref = PreferenceManager.getDefaultSharedPreferences(this);
        final int lastDisplay = lastDisplayPref.getInt("last_display_vigilance", 0);
        // alertFlag = 1 if orange, 2 if red found
        int currentDisplay = 0;
        // Nothing is matched without a list or a location code, so alertFlag stays 0.
        if ((CollectionUtils.isNotEmpty(orLes) || CollectionUtils.isNotEmpty(rLes)) &&
                StringUtils.isNotEmpty(ddn)) {
            // The department is the first two characters, for example "75001" gives "75"; red wins
            // over orange.
            codeDept = ddn.substring(0, 2);
            final Stream<String> stream = orLes.stream();
            final boolean inOrange = stream.anyMatch(new StringPredicate(codeDept));
            final Stream<String> streamr = rLes.stream();
            final boolean inRed = streamr.anyMatch(new StringPredicate(codeDept));
            if (inOrange) {
                alertFlag = 1;
            }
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
                        (dialog, which) -> dismissOnClose(dialogs, dialog, which));
                db.show();
                System.gc();
            }
        }
        // The national red dialog needs four things: an alert still pending, at least one red
        // department, the user's own department not in vigilance, and no red level already stored.
        // When this branch runs, currentDisplay stays at 0, the level of the user's department.
        if (vigilanceAlertPending && redLevel != -1 && redLevel != 0 && !inVigilance && lastDisplay < 2) {
            vigilanceAlertPending = false;
            System.gc();
            final AlertDialog.Builder db = new AlertDialog.Builder(this);
            final String title = this.getResources().getString(com.braleno.meteo60.R.string.vigrouge);
            final String buttonText = this.getResources().getString(com.braleno.meteo60.R.string.voir);
            final String buttonText2 = this.getResources().getString(R.string.ok);
            final String msg1 = this.getResources().getString(com.braleno.meteo60.R.string.vigirouges);
            final String msg = redLevel == 1 ? this.getResources().getString(com.braleno.meteo60.R.string.vigirouge) : msg1;
            final AlertDialog dialogs = db.create();
            db.setTitle(title);
            db.setMessage(msg)
                    .setPositiveButton(buttonText, (dialog1, which) -> onDialogOpenMenuItem(dialogs, dialog1, which))
                    .setNegativeButton(buttonText2, (d, id) -> dismissOnCancel(dialogs, d, id));
            db.show();
            System.gc();
        } else {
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
            // The stored level becomes the one found, so an unchanged level is not shown again on
            // the next load.
            currentDisplay = alertFlag;
        }
        final SharedPreferences.Editor prefEditor = lastDisplayPref.edit();
        prefEditor.putInt("last_display_vigilance", currentDisplay);
        prefEditor.apply();
    }

    public int getEtapeUn() {
        return etapeUn;
    }

    public final void onCityChosen(final AlertDialog dialogs, final DialogInterface dialog, final int which) {
        final SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        // cityUrls and villeNames are indexed in parallel by the chosen position. The city is
        // written synchronously and automatic location is turned off before the forecast fragment
        // replaces the content.
        prefEditor.putString("ville", (String) cityUrls.get(which));
        prefEditor.putBoolean("auto", false);
        prefEditor.putString("villeN", (String) villeNames.get(which));
        prefEditor.commit();
        currentFragment = new ForecastFragment2();
        selectedItem = 1;
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(com.braleno.meteo60.R.id.content_frame_m60, currentFragment);
        if (!skipBackStack) {
            transaction.addToBackStack("ville");
        }
        transaction.commit();
        drawerList.setItemChecked(4, true);
        dialogs.dismiss();
    }

    /**
     * Keeps the markers and redraws them on a shown observation map; otherwise only the title is
     * reset.
     */
    public void updateMarkerOptions(final ArrayList markerOptions) {
        this.markerOptions = markerOptions;
        final Fragment fragment = getSupportFragmentManager().findFragmentById(com.braleno.meteo60.R.id.content_frame_m60);
        currentFragment = fragment;
        if (fragment instanceof ObservationMapFragment) {
            ((ObservationMapFragment) fragment).updateMarkers();
        } else {
            setTitle(getResources().getString(com.braleno.meteo60.R.string.app_name));
        }
    }

    /**
     * Drawer group holding the given item position.
     */
    public int getGroupForItem(final int item) {
        // Example pairs with saveSelection: option 3 gives group 0 child 1 (forecast map), 17
        // gives group 2 child 1 (wind), 18 gives group 4 child 1 (visible satellite), 20 gives
        // group 5 child 0 (lightning).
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

    /**
     * OK of the tutorial: it is marked as seen and the dialog closes.
     */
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
        drawerLayout = findViewById(com.braleno.meteo60.R.id.drawer_layout);
        drawerList = findViewById(com.braleno.meteo60.R.id.expandableListView1);
        //
        drawerAdapter = new Refresher(getBaseContext(), dataLoader,
                UltraMainActivity.this);
        drawerList.setOnChildClickListener((parent, view, i, id, l) ->
                onChildClickSafe(parent, view, i, id, l));
        expandedGroup = -1;
        drawerList.setOnGroupExpandListener(this::selectGroup);
        drawerList.setOnGroupCollapseListener(this::clearGroupIfExpanded);
        drawerList.setAdapter(drawerAdapter);
        if (drawerLayout != null) {
            drawerLayout.setDrawerShadow(com.braleno.meteo60.R.drawable.drawer_shadow, GravityCompat.START);
        }
        drawerToggle = new ActionBarDrawerToggle(UltraMainActivity.this, drawerLayout, toolbar,
                R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(final View v) {
                invalidateOptionsMenu();
                final Fragment frag = getVisibleFragment(UltraMainActivity.this);
                if (frag instanceof HomeFragment) {
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    final EditText input = findViewById(com.braleno.meteo60.R.id.editText1);
                    if (input != null) {
                        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                    }
                }
            }

            @Override
            public void onDrawerClosed(final View v) {
                invalidateOptionsMenu();
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // Group 0 is closed unless it holds the current page, and groups 3 and codes 9 and above
        // are never expanded.
        if (groupIndex != 0) {
            drawerList.collapseGroup(0);
        }
        if (groupIndex != 3 && groupIndex < 9) {
            drawerList.expandGroup(groupIndex);
        }
    }

    /**
     * SHA-256 of the text's bytes in the platform's default charset; null when the algorithm is
     * missing.
     */
    public byte[] sha256(final String text) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            return digest.digest(text.getBytes());
        } catch (final NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens the system location settings and closes the dialog.
     */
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
        // Later rules override earlier ones: o 3 and r 0 give "3 deps en vigilance orange", o 2
        // and r 1 give "Vig : 2 deps en orange et 1 dep en rouge", and both at -1 or 0 give the
        // app name.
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
        // The title is applied at once and the drawer gets both levels.
        restoreTitle();
        if (drawerAdapter != null) {
            drawerAdapter.setVigilanceLevels(orangeLevel, redLevel);
        }
    }

    /**
     * Whether help toasts are shown, as read from "help" in onCreate and onResume.
     */
    public Boolean isHelpEnabled() {
        return helpEnabled;
    }

    /**
     * Snapshots the processed observations and markers into new lists; nothing changes when either
     * source is missing.
     */
    public void copyLists() {
        if (mapObservations == null || markerOptions == null) {
            return;
        }
        observationList = new ArrayList<>();
        observationList.addAll(mapObservations);
        cachedList = new ArrayList<>();
        cachedList.addAll(markerOptions);
    }
}
