package com.braleno.meteo60;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import ads.InterstitialAd;
import forecast.ForecastType;
import app.fragments.ForecastFragment;
import app.fragments.ForecastFragment2;
import app.fragments.ForecastMapFragment;
import app.fragments.HomeFragment;
import app.fragments.LightningMapFragment;
import fragments.ListDrawerAdapter;
import app.fragments.LoginFragment;
import app.fragments.LoginTask;
import app.fragments.MapListSecondaryFragment;
import app.fragments.ObservationMapFragment;
import app.fragments.ObservationStore;
import app.fragments.PictureDownloadTask;
import app.fragments.RadarFragment;
import app.fragments.SatelliteFragment;
import app.fragments.VigilanceLoader;
import app.fragments.WeatherMapFragment;
import app.listener.SubscriptionDialogFragment.SubscriptionListener;

/**
 * Main activity of the app: it maps drawer selections to pages, restores the drawer state for the
 * page on screen, and handles login, shared images and interstitial ads.
 */
public class UltraMainActivity extends AppCompatActivity implements SubscriptionListener {
    public int selectedItem;
    public String currentCode, userEmail, userId, currentCity, vigilanceUrl;
    public int menuOffset;
    public ListDrawerAdapter drawerAdapter;
    public ExpandableListView drawerList;
    public DrawerLayout drawerLayout;
    public int expandedGroup, retryCount;
    public Boolean pubEnabled, shouldDisplayAd;
    public int obsImage;
    public Button hourButton, secondButton;
    public String imagePath;
    public int groupIndex, childIndex;
    public Boolean downloading, adFlag;
    public File cacheFile;
    public PictureDownloadTask depositTask;
    public InterstitialAd interstitialAd;
    public ArrayList observationList, ammateurObservations;
    public Fragment currentFragment;
    public int adminLevel;
    public int geolocFlag;
    public int radarOption;
    public Boolean autoRefresh;
    public Uri imageUri, photoUri;
    public Boolean fromShareIntent, hasSharedImage;

    public int adCounter;
    public int galleryMode;
    public double latitude, longitude;
    public String imageExt;

    public void selectMenuItem(int item, int child) {
        // group * 10 + child identifies the menu entry
        int whichItem = item * 10 + child;
        retryCount++;
        Log.e("mapItem", item + "/" + child);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork2 = cm.getActiveNetworkInfo();
        if (drawerLayout==null || drawerList==null) {
            initDrawer();
        }
        // Group 3 and groups from 9 upward are never expanded here, and neither is a group that is
        // already expanded.
        if (expandedGroup != item && item!=3 && item < 9) {
            if (drawerList != null) {
                 drawerList.expandGroup(item);
            }
        }
        if (item == 1) {
            // The radar child is kept apart because saveStartPage stores it as the start child for
            // group 1.
            radarOption = child;
        }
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
            // This is reached only as group 12 child 2. The bookkeeping at the end of this method
            // stores 12/2 for group 0 child 1, so case 70 replays it here as 12 * 10 + 2.
            case 122:
                selectDrawerItem(22);
                selectDrawerItem2(2);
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
                vigilanceUrl = "https://vigilance.meteofrance.fr/fr";
                selectDrawerItem(20);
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
            // Case 70 reopens the last recorded page by calling this method again with the saved
            // groupIndex/childIndex. Those values come from the bookkeeping below, which never
            // stores a value of 70 or more, except the 7/2 pair, which replays case 72, so this
            // call does not loop back into case 70.
            case 70:
                autoRefresh = true;
                if (drawerList != null) {
                    drawerList.expandGroup(groupIndex);
                }
                selectMenuItem(groupIndex, childIndex);
                if (activeNetwork2 != null && activeNetwork2.isConnected()) {
                    VigilanceLoader vigilanceLoader = new VigilanceLoader(this);
                    vigilanceLoader.execute();
                }
                break;
            case 71:
                if (drawerList != null) {
                    drawerList.expandGroup(groupIndex);
                }
                // The flat drawer position is taken from the saved group and child. For example,
                // group 0 child 3 checks row 4.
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
        // Only ordinary pages (below 70, except 60) are recorded as the page to return to. Group 0
        // child 2 is stored as child 3, and group 0 child 1 is stored as 12/2 so that case 122 is
        // replayed later.
        if (whichItem < 70 && whichItem != 60) {
            groupIndex = item;
            childIndex = child;
            if (item == 0 && child == 2) {
                childIndex = 3;
            }
            if (item == 0 && child == 1) {
                groupIndex = 12;
                childIndex = 2;
            }
        } else {
            // Of the entries from 70 upward, only 7/2 is recorded, so that it can be saved or
            // restored like a page.
            if (item == 7 && child == 2) {
                groupIndex = item;
                childIndex = child;
            }
        }
    }

    public void mergeObservations() {
        // The merge runs only while a download is flagged, both lists exist and "obsammat" was
        // checked recently. Otherwise the data is fetched again. Duplicates are skipped through
        // contains(), so equals() on the observations decides what counts as the same. Every
        // amateur entry must be an ObservationAmmateur, or the cast throws.
        if (downloading && observationList != null && ammateurObservations != null && isRecentlyChecked("obsammat")) {
            ArrayList merger = new ArrayList(observationList);
            for (Object o : ammateurObservations) {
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

    public void selectPageForState() {
        switch (selectedItem) {
            case 0:
            case 1:
                highlightMenuItem(0);
                break;
            case 2:
                highlightMenuItem(6);
                break;
            case 3:
                highlightMenuItem(1);
                break;
            case 4:
            case 5:
                highlightMenuItem(2);
                break;
            case 6:
            case 7:
                highlightMenuItem(3);
                break;
            case 8:
                highlightMenuItem(4);
                break;
            case 22:
                highlightMenuItem(6);
                break;
            case 42:
                highlightMenuItem(5);
                break;
            case 111:
                highlightMenuItem(0);
                break;
        }
    }

    public void searchVille(String city) {
        drawerAdapter.searchVille(city);
    }

    // Normalise une chaine accentuée
    public String normalizeAccents(String chaine) {
        // The output has the same length as the input, one char for each char. Accents not listed
        // below are kept as they are and only lowercased.
        char[] retour = new char[chaine.length()];
        for (int i = 0; i < chaine.length(); i++) {
            char lettre = chaine.charAt(i);
            // Apostrophes and spaces become hyphens. For example, "Saint Étienne" gives
            // "saint-etienne".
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
        // A fixed locale keeps lowercasing independent of the device language, for example the
        // Turkish dotless i.
        return  String.valueOf(retour).toLowerCase(Locale.ENGLISH);
    }

    public void updateTitle2() {
        String meteomat = getResources().getString(R.string.app_name);
        setTitle(meteomat);
    }

    public void loadSavedVille() {
        SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(this);
        // "ville" is the default, so it means "villeN" was never saved. In that case the older
        // "ville" key is used instead.
        String name = settings2.getString("villeN", "ville");
        if (name.equals("ville")) {
            name = settings2.getString("ville", "ville");
        }
        drawerAdapter.loadVille(name);
    }

    public void restoreNavigationState() {
        SharedPreferences settings2 = PreferenceManager.getDefaultSharedPreferences(this);
        currentFragment = getCurrentFragment();
        // With no page on screen the task goes to the background, but the rest still runs and none
        // of the checks below match.
        if (currentFragment == null) {
            moveTaskToBack(true);
        }
        if (hourButton != null && secondButton != null) {
            hourButton.setVisibility(View.GONE);
            secondButton.setVisibility(View.GONE);
        }
        // Each page type sets the expanded group, the checked flat row, groupIndex/childIndex, the
        // highlighted item and ad visibility, matching what selectMenuItem would have set.
        if (currentFragment instanceof HomeFragment) {
            if (expandedGroup != 0) {
                drawerList.expandGroup(0);
            }
            drawerList.setItemChecked(1, true);
            groupIndex = 0;
            childIndex = 0;
            highlightMenuItem(0);
            setAdVisible(false);
        }
        if (currentFragment instanceof ForecastFragment2) {
            if (expandedGroup != 0) {
                drawerList.expandGroup(0);
            }
            // menuOffset is 0 or 1, as set by cases 3 and 4 of selectMenuItem. Row and child shift
            // together, for example to row 4 and child 3 when the offset is 1.
            drawerList.setItemChecked(3 + menuOffset, true);
            groupIndex = 0;
            childIndex = 2+menuOffset;
            highlightMenuItem(0);
            setAdVisible(true);
        }
        if (currentFragment instanceof ForecastFragment) {
            if (expandedGroup != 0) {
                drawerList.expandGroup(0);
            }
            drawerList.setItemChecked(2, true);
            groupIndex = 0;
            childIndex = 1;
            highlightMenuItem(6);
            setAdVisible(true);
        }
        if (currentFragment instanceof ForecastMapFragment || currentFragment instanceof RadarFragment) {
            if (expandedGroup != 1) {
                drawerList.expandGroup(1);
            }
            drawerList.setItemChecked(2, true);
            groupIndex = 1;
            childIndex = 0;
            highlightMenuItem(1);
            setAdVisible(true);
        }
        if (currentFragment instanceof WeatherMapFragment) {
            int selectSecondItem = settings2.getInt("obsCarte", 0);
            if (expandedGroup != 2) {
                drawerList.expandGroup(2);
            }
            groupIndex = 2;
            // A saved "obsCarte" of 0 means the first map, child 0 on row 3. Any other value means
            // child 1 on row 4.
            if (selectSecondItem == 0) {
                drawerList.setItemChecked(3, true);
                childIndex = 0;
            }else {
                drawerList.setItemChecked(4, true);
                childIndex = 1;
            }
            highlightMenuItem(2);
            setAdVisible(false);
        }
        if (currentFragment instanceof SatelliteFragment) {
            int selectSecondItem = settings2.getInt("satCarte", 0);
            if (expandedGroup != 4) {
                drawerList.expandGroup(4);
            }
            groupIndex = 4;
            // The order is reversed here: a saved "satCarte" of 0 means child 1 on row 6.
            if (selectSecondItem == 0) {
                drawerList.setItemChecked(6, true);
                childIndex = 1;
            }else {
                drawerList.setItemChecked(5, true);
                childIndex = 0;
            }
            highlightMenuItem(3);
            setAdVisible(false);
        }
        if (currentFragment instanceof LightningMapFragment || currentFragment instanceof MapListSecondaryFragment) {
            if (expandedGroup != 5) {
                drawerList.expandGroup(5);
            }
            groupIndex = 5;
            childIndex = 0;
            if (currentFragment instanceof MapListSecondaryFragment) {
                drawerList.setItemChecked(6, true);
            } else {
                drawerList.setItemChecked(5, true);
            }
            highlightMenuItem(4);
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
            autoRefresh = true;
            adFlag = true;
            selectDrawerItem(42);
            highlightMenuItem(3);
        }
    }

    public void handleShareIntent(Intent intent) {
        fromShareIntent = true;
        // Nothing happens unless the share intent carries a stream URI. In that case the image is
        // resolved to a path and page 3/0 is opened.
        Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        if (imageUri != null) {
            this.imageUri = imageUri;
            imagePath = resolveImageUri(this, imageUri);
            hasSharedImage = true;
            selectMenuItem(3, 0);
        }
    }

    public void showErrorToast(int error) {
        // Code 0 means an observation was sent. The message depends on adminLevel. Unknown codes
        // fall to a generic message.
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

    public final void maybeShowAd() {
        // The ad is shown only when it is due, enabled, loaded, and no observation work is busy.
        if (shouldDisplayAd && pubEnabled && interstitialAd!=null && !ObservationStore.busy) {
            interstitialAd.show(this);
            setMenuVisible(true);
            adCounter = 0;
            // set the time of the display
            SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(this).edit();
            Calendar ddc = Calendar.getInstance();
            long cm = ddc.getTimeInMillis();
            editor2.putLong("pubMili", cm);
            trackEvent("Ad event", "interstitiel", "nb interstitiel display");
            editor2.apply();
            shouldDisplayAd = false;
        } else {
            // After seven calls without an ad (the counter passes 6), the menu is hidden and
            // counting starts again.
            adCounter++;
            if (adCounter > 6) {
                setMenuVisible(false);
                adCounter = 0;
            }
        }
    }

    public void hideProgressViews() {
        // Each view is brought to front before it is hidden, so its z-order is already right when
        // it is shown again.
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

    public final void saveStartPage() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("start_group", groupIndex);
        // The start group and child are written together, so the start page is read as one pair.
        editor.putInt("nbdismissAcceuil", 3);
        int childDistinctIndex = childIndex;
        if (groupIndex == 0) {
            // Group 0 child 2 is stored as child 3, the same remapping selectMenuItem applies.
            if (childDistinctIndex == 2) {
                childDistinctIndex = 3;
            }
            // Children 3 and 4 are forecast pages, so the current forecast type is saved with
            // them. Child 3 also keeps the city it was showing.
            if (childDistinctIndex == 3 || childDistinctIndex == 4) {
                editor.putString("start_newtypeprevision", sharedPref.getString("newtypeprevision", ForecastType.PREVS_10_JOURS.name()));
            }
            if (childDistinctIndex == 3) {
                editor.putString("start_ville", sharedPref.getString("ville", "null"));
                editor.putString("start_villeN", sharedPref.getString("villeN", "null"));
            }
        }
        if (groupIndex == 1) {
            // For the radar group the start child is the last radar option, not the drawer child.
            childDistinctIndex = radarOption;
        }
        editor.putInt("start_child", childDistinctIndex);
        // commit() writes synchronously, so the start page is stored before the toast says so.
        editor.commit();
        Toast.makeText(this, R.string.info_new_start_page, Toast.LENGTH_LONG).show();
    }

    public void connexion(View view) {
        // ferme le clavier
        View hide = getCurrentFocus();
        if (hide != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
            imm.hideSoftInputFromWindow(hide.getWindowToken(), 2);
        }
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
        // An empty email means no one is logged in, so the button logs in. Otherwise it logs out.
        // userEmail must not be null here.
        if (userEmail.equalsIgnoreCase("")) {
            if (currentFragment instanceof LoginFragment) {
                String[] entry = ((LoginFragment) currentFragment).getCredentials();
                // Both fields, email and password, must be non-empty before anything is sent.
                if (!entry[0].equalsIgnoreCase("") && !entry[1].equalsIgnoreCase("")) {
                    // The password is replaced by the lowercase hex SHA-256 of the salted string.
                    // The same array is then passed to LoginTask, so only the hash leaves this
                    // method.
                    entry[1] =toHexString(sha256("SALT_PREFIX_PLACEHOLDER" + entry[1] + "SALT_SUFFIX_PLACEHOLDER")).toLowerCase();
                    userEmail = entry[0];
                    currentCode = entry[1];
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork2 = cm.getActiveNetworkInfo();
                    boolean isConnected2 = activeNetwork2 != null && activeNetwork2.isConnected();
                    if (isConnected2) {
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
            // Logging out clears both the fields and the stored preferences, so the next start is
            // logged out too.
            userEmail = "";
            currentCode = "";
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

    public void saveCapturedImage() {
        FileOutputStream fos = null;
        try {
            // The image is decoded with a 1280x1024 bound to limit memory, then written as JPEG at
            // quality 80 under the external cache directory.
            Bitmap imageBitmap = decodeSampledBitmap(imagePath, 1280, 1024);
            File capturedImage =  new File(this.getExternalCacheDir(), ".");
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(Calendar.getInstance().getTime());
            // The file name comes from a yyyyMMdd_HHmmss timestamp, so two saves within the same
            // second use the same name.
            String imageFileName = "IMG_C_" + timeStamp + ".jpg";
            capturedImage = new File(capturedImage, imageFileName);
            fos = new FileOutputStream(capturedImage);
            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
            imageUri = M60FileProvider.getUriForFile(this, "com.braleno.meteo60.m60fileprovider", cacheFile);
            imagePath = imageUri.getPath();
        }catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError f) {
            // the picture is too large to be decoded; it is left as is
        } finally {
            // The stream is closed in every case, and any error while closing is ignored.
            try{
                if (fos != null) {
                    fos.close();
                }
            }catch (Throwable ignore) {

            }
        }
    }
}
