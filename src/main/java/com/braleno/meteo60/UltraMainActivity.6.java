package com.braleno.meteo60;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import com.google.firebase.messaging.FirebaseMessaging;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.AnalyticsHelper;
import app.core.ConsentManager;
import app.core.SubscriptionType;
import forecast.ForecastType;
import app.fragments.DataLoader;
import app.fragments.DepositFragment;
import app.fragments.ForecastFragment2;
import app.fragments.ObservationStore;
import app.fragments.PictureDownloadTask;
import app.fragments.RadarFragment;
import fragments.StartupTask;
import app.fragments.VigilanceLoader;
import app.listener.SubscriptionDialogFragment;

public class UltraMainActivity extends AppCompatActivity implements
        SubscriptionDialogFragment.SubscriptionListener {

    public boolean cameraOpened;
    public Boolean animEnabled, pubEnabled, helpEnabled, hdEnabled, imageSelected, resumedOnce, shouldDisplayAd,
            specialItemRestored;
    public Bundle savedState;
    public String imageUrl;
    public Boolean dirtyFlag;
    public ArrayList villeNames, cityUrls, orangeList, redList;
    public ArrayList observationList;
    public ArrayList ammateurObservations;
    public ArrayList itemList;

    public Boolean defaultView;
    public Toolbar toolbar;
    public DrawerLayout drawerLayout;
    public ActionBarDrawerToggle drawerToggle;
    public ExpandableListView drawerList;
    public AdView adView;
    public Uri imageUri, photoUri;
    public Fragment currentFragment;

    public ForecastType forecastType;

    public Boolean downloading;
    public int selectedItem, groupIndex, childIndex;
    public String imagePath, imageExt;
    public PictureDownloadTask depositTask;
    public DataLoader dataLoader;
    public double latitude, longitude;
    public int obsDisplay, obsImage, geolocFlag, displayCount, displayMode, itemCount,
            orangeLevel, redLevel, radarCumulIndex, radarMaxIndex, radarOption;
    public String etapeUnLabel, currentCity, currentZone, userEmail, userId;
    public String currentCode; // mot de passe
    public String animationType;
    public int adminLevel, obsHour, manuAutoMode; // niveau d'administration
    public CharSequence pageTitle;
    public int currentVersion;
    public Boolean savedState_orientation;
    public MenuItem downloadMenuItem;
    public Boolean autoRefresh, interstitialShown, tutoShown, obsAvEnabled;
    public SubscriptionType billingManager;
    public AnalyticsHelper adapterSet;
    public int galleryMode;// 0 gallery, 1 camera

    public int getAdminLevel() {
        return adminLevel;
    }

    // Appelée par le clic dans le popup
    public final void confirmObservation(final ObservationAmmateur obsAm, final Dialog builder, View view) {
        // Centres on the picked observation at level 3 and resets obsDisplay to -1 before the
        // popup closes and the deposit screen opens.
        setLocation(obsAm.getLatitude(), obsAm.getLongitude(), 3);
        obsDisplay = -1;
        builder.cancel();
        setDepos(null);
    }

    public void selectDrawerItem2(int module) {
        try {
            // The drawer list can be missing when this is called before the views are set up, so
            // it is built on demand.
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
        // Request 100 is the image picker. galleryMode 0 takes the picked content URI from the
        // result; otherwise the camera wrote to photoUri, which is restored from the bundle so it
        // survives the activity being recreated while the camera is open.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            if(galleryMode==0){
                imageUri = data.getData();
                Uri imguri = imageUri;
                Log.d("image uri", String.valueOf(imguri));
                // on doit recuperer le nom du fichier
                imagePath = resolveImageUri(this, imageUri);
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
        if (isDrawerOpen()) {drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        currentFragment = fm.findFragmentById(R.id.content_frame_m60);
        // 1. en mode obs, on delete la valeur de image path
        if (currentFragment instanceof DepositFragment) {
            clearPhoto();
        }
        // 2. Navigation interne du fragment
        if (currentFragment instanceof ForecastFragment2) {
            // The forecast fragment can navigate internally, so back first steps through those
            // pages and leaves the activity back stack alone until it is done.
            if (((ForecastFragment2) currentFragment).getNavigating()) {
                ((ForecastFragment2) currentFragment).goBack2();
                highlightMenuItem(0);
                return;
            }else{
                super.onBackPressed();
                currentFragment = fm.findFragmentById(R.id.content_frame_m60);
                restoreNavigationState();
             }
        } else {
            // super.onBackPressed can throw IllegalStateException once the state has been saved;
            // that is ignored and the menu state is still restored.
            try {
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
        if (toggle != null) {
            toggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ultra_main);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        savedState_orientation = prefs.getBoolean("orchanged", true);
        if (!savedState_orientation) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Log.e("onCreate","oncreate");
        savedState = savedInstanceState;
        if (savedInstanceState != null) {
            orangeLevel = savedInstanceState.getInt("orange");
            redLevel = savedInstanceState.getInt("rouge");
            latitude = savedInstanceState.getDouble("lat");
            longitude = savedInstanceState.getDouble("lng");
            selectedItem = savedInstanceState.getInt("selectedItem");
            imageUrl = savedInstanceState.getString("imageUrl");
            pubEnabled = savedInstanceState.getBoolean("pub");
            obsDisplay = savedInstanceState.getInt("obsdisp");
            obsImage = savedInstanceState.getInt("obsimg");
            galleryMode = savedInstanceState.getInt("galerie");
            imagePath = savedInstanceState.getString("imgpath");
            imageUri = savedInstanceState.getParcelable("imguri");
            photoUri = savedInstanceState.getParcelable("photouri");
            imageExt = savedInstanceState.getString("ext");
            geolocFlag = savedInstanceState.getInt("geoloc");
            displayCount = savedInstanceState.getInt("etapeUn");
            displayMode = savedInstanceState.getInt("etapeDeux");
            etapeUnLabel = savedInstanceState.getString("setapeUn");
            currentCity = savedInstanceState.getString("setapeDeux");
            orangeList = savedInstanceState.getStringArrayList("listeOrange");
            redList = savedInstanceState.getStringArrayList("listeRouge");
            observationList = savedInstanceState.getParcelableArrayList("ammatObs");

            ammateurObservations = savedInstanceState.getParcelableArrayList("hiddenObs");
            // An interstitial is treated as already shown after any recreation, so rotating the
            // device does not show it again.
            interstitialShown= true;
            // The ad flag survives a restore only while ObservationStore.busy is false; busy is
            // reloaded from the "adfree" preference further down, so this reads the value left by
            // the previous instance.
            shouldDisplayAd = savedInstanceState.getBoolean("shouldDisplayAd", false) && !ObservationStore.busy;
        }

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        pageTitle = "Météo60";
        groupIndex = prefs.getInt("group", 0);
        childIndex = prefs.getInt("child", 0);
        int start_group = prefs.getInt("start_group", 0);
        int start_child = prefs.getInt("start_child", 0);
        obsHour = prefs.getInt("heureObs", 5);
        manuAutoMode = prefs.getInt("manuauto", 0);// corresponds to spinner
        // position

        userEmail = prefs.getString("email", "");
        currentCode = prefs.getString("pwd", "");
        currentZone = prefs.getString("pseudo", "");
        userId = prefs.getString("userid", "");
        adminLevel = prefs.getInt("admin", 0);

        // radar parameters
        radarOption = prefs.getInt("radar_option", 0);
        radarCumulIndex = prefs.getInt("radar_cumul_index", 0);
        radarMaxIndex = prefs.getInt("radar_max_index", 0);
        tutoShown = prefs.getBoolean("tuto", true);

        ObservationStore.busy = prefs.getBoolean("adfree", false);

        dataLoader = DataLoader.getInstance(this);
        itemCount = dataLoader.getItemCount();

        adapterSet = new AnalyticsHelper(this);
        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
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
                    option = extras.getInt("com.lagagnes.meteo60.EXTRA_ITEM", -1);
                    add = extras.getString("display");
                }
            }
            // On a fresh start the "foudre" display is checked before the option, the reverse of
            // the restored and onNewIntent paths; with both extras present a fresh start opens
            // group 5 while the other paths use the option.
            if ("foudre".equals(add)) {
                groupIndex = 5;
                childIndex = 0;
                selectMenuItem(groupIndex, childIndex);
            } else if(option==-1){
                // ce n'est ni un intent, ni un retour sur l'appli
                groupIndex= start_group; // defaut
                childIndex=start_child;// defaut
                latitude=0; longitude=0;
                loadStartPreferences();
                defaultView = true;
            }else{
                //donc c'est un intent dont l'option definit le menu
                selectMenuItem(mapCodeToLevel(option), saveSelection(option));
            }
        }else{
            // A restored selection of 42 is flagged here so the restored page can handle it; the
            // selection was read from the saved bundle above.
            if(selectedItem == 42) {specialItemRestored=true;}
            selectPageForState();
            updateAdVisibility();
        }


        helpEnabled = prefs.getBoolean("help", true);
        animEnabled = prefs.getBoolean("anim", true);
        hdEnabled = prefs.getBoolean("hd", true);
        obsAvEnabled = prefs.getBoolean("obsav", true);
        animationType = prefs.getString("typeanimation", "first");
        // "first" is the default when no animation type was saved. The type is then derived once
        // from the older anim and hd switches: both on gives "tjrs", anim without hd gives "wifi",
        // anim off gives "jamais". It is saved so this runs a single time.
        if(animationType.equals("first")){
            if (animEnabled && hdEnabled) animationType = "tjrs";
            if (animEnabled && !hdEnabled) animationType = "wifi";
            if (!animEnabled) animationType = "jamais";
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("typeanimation", animationType);
            editor.commit(); // sauver le type anim
        }

        // On the first launch only, the help, anim and hd values are written back, fixing their
        // defaults; starta is then cleared.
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
        // With nbvilles absent or 0 both lists stay empty; a missing entry below the count loads
        // as an empty string.
        int nbVilles = prefs.getInt("nbvilles", 0);
        for (int i = 0; i < nbVilles; i++) {
            villeNames.add(prefs.getString("villename" + i, ""));
            cityUrls.add(prefs.getString("villeurl" + i, ""));
        }

        String type2 = prefs.getString("newtypeprevision", ForecastType.PREVS_10_JOURS.name());
        // valueOf throws if the stored name is not a ForecastType constant, so renaming a constant
        // breaks any install that saved the old name.
        forecastType = ForecastType.valueOf(type2);

        ConnectivityManager startConnMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo startNetworkInfo = startConnMgr.getActiveNetworkInfo();
        if (startNetworkInfo != null && startNetworkInfo.isConnected()) {
            new StartupTask(this).execute();
        }

        // This second restore pass runs after the preferences and favourites are loaded. An
        // EXTRA_ITEM option wins over the "foudre" display, which wins over the saved group and
        // child.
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

            if (option != -1) {
                groupIndex = mapCodeToLevel(option);
                childIndex = saveSelection(option);
                selectMenuItem(groupIndex, childIndex);
            } else if ("foudre".equals(add)) {
                groupIndex = 5;
                childIndex = 0;
                selectMenuItem(groupIndex, childIndex);
            } else {
                groupIndex = savedInstanceState.getInt("group");
                childIndex = savedInstanceState.getInt("child");
                // Group 3 and item 45 are not reselected on restore; selectPageForState above has
                // already set up the page for the saved state.
                if (groupIndex != 3 && selectedItem!=45)
                {
                    selectMenuItem(groupIndex, childIndex);
                }
            }
        } else {
            checkPermissionsAsync();
        }
        FirebaseMessaging.getInstance().subscribeToTopic("news");
        FirebaseMessaging.getInstance().subscribeToTopic("alerte_vigilance");

        billingManager = new SubscriptionType(this);
        billingManager.connect();
        ConsentManager.requestConsentUpdate(this, false);
        dirtyFlag = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.favoris).setVisible(false);
        menu.findItem(R.id.favoris2).setVisible(false);
        menu.findItem(R.id.options).setVisible(false);
        downloadMenuItem = menu.findItem(R.id.stop_pubs);

        // The stop_pubs item is shown only while cameraOpened is set; it opens the same
        // subscription dialog as the abonnement item.
        if (cameraOpened) {
            downloadMenuItem.setVisible(true);
        } else {
            downloadMenuItem.setVisible(false);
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
        // On the radar screen the volume keys step the animation one frame forward or back; the
        // return value tells the system whether the key was used.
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
        // The activity is reused for the new intent, so the views are refreshed before the extras
        // pick the page; with neither an option nor "foudre" the current page stays.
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
                groupIndex = mapCodeToLevel(option);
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
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            // If this returns true, the drawer toggle handled the event
            return true;
        }

        SharedPreferences sP = PreferenceManager.getDefaultSharedPreferences(this);
        int id = item.getItemId();
        switch (id) {
            case R.id.actualiseronglets:
                autoRefresh = true;
                // Selecting the current item again reloads its page; vigilance is reloaded only
                // when a network is connected.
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
                if (sP.getBoolean("auto", false)) {
                    villeN = sP.getString("autoville", "");
                    ville = normalizeAccents(villeN);
                }
                //verifier si ce n'est pas deja present
                boolean flagV = false;
                // Duplicates are detected on the URL key, ignoring case, not on the display name;
                // a city already present leaves the lists and preferences untouched.
                for (String str : (ArrayList<String>) cityUrls) {
                    if (str.equalsIgnoreCase(ville)) {
                        flagV = true;
                    }
                }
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
                    // The sublist is a view of villeNames, so sorting it reorders villeNames in
                    // place; villeNm and villeUr were copied first to keep the original
                    // name-to-URL pairing. Example: names [B, A] with urls [b, a] sort to [A, B],
                    // and each url is found through the name's index in villeNm, giving [a, b].
                    List temp2 = villeNames.subList(0, villeNames.size());
                    // Sort the names (the sublist is a view of villeNames).
                    Collections.sort(temp2);
                    this.villeNames = new ArrayList();
                    this.cityUrls = new ArrayList();
                    for (int i = 0; i < villeNm.size(); i++) {
                        villeNames.add((String) temp2.get(i));
                        // indexOf returns the first match, so two favourites with the same name
                        // would both receive the first one's URL after sorting.
                        cityUrls.add((String) villeUr.get(villeNm.indexOf(temp2
                                .get(i))));
                    }

                    // Favourites are stored as parallel keys villename<i> and villeurl<i> plus
                    // nbvilles; onCreate reloads exactly nbvilles pairs, so the three must be
                    // written together.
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
                // Only the first entry whose URL matches is removed; the loop breaks right away
                // because removing shifts later indexes down.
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
                // Killing the process ends the app at once, skipping the normal lifecycle; cache
                // clearing is tried first and any error is only logged.
                android.os.Process.killProcess(android.os.Process.myPid());
                return true;
            case R.id.abonnement:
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
        // Runs once per version change, including on a fresh install where the stored version is
        // 0. Stored credentials are cleared for anything older than 134 and obsav is reset for
        // anything older than 80, then the news dialog is shown and the current version saved.
        if (version != currentVersion) {
            if (version<134){
                userEmail = "";
                currentCode = "";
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
                            (dialogInterface, id) -> dismissAlertP(alertDialog, dialogInterface, id));
            // show can throw if the window is no longer valid; the version is still written
            // afterwards so the dialog is not retried.
            try {
                alertDialog2.show();
            } catch (Exception e) {
            }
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

}
