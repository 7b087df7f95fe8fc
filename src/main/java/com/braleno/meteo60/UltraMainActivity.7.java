package com.braleno.meteo60;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import app.fragments.DataLoader;
import app.fragments.DepositFragment;
import app.fragments.ForecastFragment;
import app.fragments.ForecastFragment2;
import app.fragments.HomeFragment;
import app.fragments.IconArrayAdapter;
import app.fragments.LoginFragment;
import app.fragments.ObservationUploadTask;
import app.fragments.PictureDownloadTask;
import app.fragments.RadarFragment;
import app.fragments.RadarFragment2;
import app.fragments.Refresher;
import app.listener.SubscriptionDialogFragment;

public class UltraMainActivity extends AppCompatActivity implements SubscriptionDialogFragment.SubscriptionListener {

    public DataLoader dataLoader;
    public static Resources resources;

    public PictureDownloadTask depositTask;

    public DrawerLayout drawerLayout;
    public Refresher drawerAdapter;
    public ExpandableListView drawerList;
    public androidx.appcompat.app.a_2 drawerToggle;
    public Button hourButton;
    public Button secondButton;
    public AdView adView;

    public Bundle savedState;

    public int selectedItem;
    public int expandedGroup;
    public int groupIndex, childIndex;
    public int displayMode, displayCount;
    public String currentCity;
    public Fragment currentFragment;
    public String etapeUnLabel;

    public ArrayList villeNames;
    public ArrayList cityUrls;
    public ArrayList cachedList;

    public ArrayList ammateurObservations;
    public ArrayList redList, orangeList, vigilanceList;

    public ArrayList cachedRadars;
    public ArrayList getPendingList() { return this.cachedRadars; }

    public String userEmail;

    public Boolean pubEnabled;
    public Boolean shouldDisplayAd;
    public String vigilanceUrl;

    public Uri photoUri;

    public Boolean connexionMode;
    public Boolean mapConfirmed;
    public Boolean helpEnabled;
    public String imageUrl;
    public String imagePath, imageExt;
    public Uri imageUri;
    public int obsImage, obsDisplay, galleryMode;

    public int geolocFlag;
    public double latitude;
    public double longitude;

    public int currentVersion;
    public int radarOption;
    public int radarMaxIndex, radarCumulIndex;

    public int jcIndex;

    public int orangeLevel, redLevel;

    public Boolean autoRefresh2;
    public int obsHour, manuAutoMode, pendingIndex, retryCount;
    public String animationType;

    public Boolean firstStart, interstitialShown;
    public Boolean dirtyFlag;
    public Boolean autoRefresh;

    public CircularProgressBar progressBar;
    public Boolean resultReady;
    public Boolean readyFlag, foreground, obsAvailable;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        if ((this.drawerLayout == null) || (this.drawerList == null)){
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
        // With automatic location on, the city compared against favourites is the auto-detected
        // one with accents normalised, instead of the manually chosen city.
        if (prefs.getBoolean("auto", false)) {
            ville = normalizeAccents(prefs.getString("autoville", ""));
        }
        // Favourite and options items are only shown while the drawer is closed: favourites only
        // on ForecastFragment2, options only on RadarFragment; every other path hides all three.
        if (!isDrawerOpen) {
            if (this.currentFragment != null) {
                if (this.currentFragment instanceof ForecastFragment2) {
                    MenuItem pref = menu.findItem(R.id.favoris);
                    pref.setVisible(true);
                    MenuItem pref2 = menu.findItem(R.id.favoris2);
                    pref2.setVisible(false);
                    // notFound stops a repeated match in cityUrls from toggling the items again;
                    // the first case-insensitive match shows the favoris2 item and hides favoris.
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
        // Any single granted permission in the result is enough to start the DataLoader and
        // refresh the current fragment; the super call is reached only when none were granted or
        // the array is empty.
        for (int r : grantResults){
            if (r == PackageManager.PERMISSION_GRANTED) {
                this.dataLoader = DataLoader.getInstance(this);
                this.dataLoader.start();
                this.setSession(this.dataLoader);
                this.refreshCurrentFragment();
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
            this.adView.c();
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
        savedState.putString("imageUrl", this.imageUrl);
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
        savedState.putInt("etapeUn", this.displayCount);
        savedState.putInt("etapeDeux", this.displayMode);
        savedState.putString("setapeUn", this.etapeUnLabel);
        savedState.putString("setapeDeux", this.currentCity);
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
        // When the stored orchanged flag differs from the one this instance holds, the activity
        // restarts itself with CLEAR_TOP and skips the rest of onStart.
        if (this.autoRefresh2 != actualize){
            Intent localIntent = new Intent(this, UltraMainActivity.class);
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(localIntent);
            return;
        } else {
            int vcode = prefs.getInt("version", 0);
            // Runs once per change of the stored version code. Versions below 104 get adKind reset
            // to false, and pubMili is set to exactly 24 h before now, i.e. now minus 86,400,000
            // ms.
            if (this.currentVersion != vcode) {
                SharedPreferences.Editor editor = prefs.edit();
                if (vcode < 104) {
                    editor.putBoolean("adKind", false);
                }
                Calendar calendar = Calendar.getInstance();
                long milli = calendar.getTimeInMillis();
                milli = milli - (24 * 60 * 60 * 1000);
                editor.putLong("pubMili", milli);
                editor.apply();
            }
            Log.e("onstart", this.selectedItem + "/" + this.groupIndex + "/" + this.childIndex);
            this.currentFragment = this.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
            this.obsAvailable = prefs.getBoolean("obsav", true);
            this.initAds();

            // firstStart is set back to true in onStop, so the stored menu selection is re-applied
            // on every return to the foreground, except for group 3 or selected item 45.
            if ((this.firstStart) && (this.groupIndex != 3) && (this.selectedItem != 45)) {
                Log.e("onstart", "mapItem");
                selectMenuItem(this.groupIndex, this.childIndex);
                this.firstStart = false;
            }

        }
        try {
            this.hourButton = findViewById(R.id.buttonheure);
            if (this.hourButton != null) {
                this.hourButton.bringToFront();

                // obsHour is zero-based: 0 shows the one-hour label, and any other value n shows n
                // + 1 followed by the hour unit, e.g. obsHour 2 shows "3 h".
                if (this.obsHour == 0) {
                    this.hourButton.setText(getResources().getString(R.string.unh));
                } else {
                    this.hourButton.setText(String.format("%s %s", (this.obsHour + 1), getResources().getString(R.string.h)));
                }

                // The hour and mode buttons are only meant for item 42 and are hidden for every
                // other selection.
                if (this.selectedItem != 42) {
                    this.hourButton.setVisibility(View.GONE);
                }
            }

            this.secondButton = findViewById(R.id.manuauto);
            if (this.secondButton != null) {
                this.secondButton.bringToFront();
                // manuAutoMode selects the button label: 0 Tout, 1 Manu, 2 the photos string, 3
                // Auto; other values keep the previous text.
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

            if (this.dirtyFlag) {
                this.setupDrawer();

                this.dirtyFlag = false;
            }

            // userEmail must be non-null here; a null would throw and be swallowed by the catch
            // below, which then also skips setting the static resources field.
            if (!this.userEmail.equalsIgnoreCase("")) {
                searchVille(getResources().getString(R.string.deconnexion));
            }
            resources = getResources();
        }catch (Exception e){
        }
        // retryCount is reset on every start, whether or not the view setup above threw.
        this.retryCount = 0;
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.e("onStop", "stop");
        if(this.adView!=null) {
            this.adView.setAdListener(new a4.d_2() {
                @Override
                public void a0() {
                    super.a0();
                }
            });
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.jcIndex = prefs.getInt("jc", -1);

        // A running deposit download is cancelled on stop so it does not keep working against a
        // stopped activity.
        if (this.depositTask != null){
            if (this.depositTask.getStatus() == AsyncTask.Status.RUNNING) {
                this.depositTask.cancel(true);
            }
        }

        this.firstStart = true;
        this.foreground = false;
        
        // The current selection and radar settings are persisted before the fields are cleared, so
        // onStart can restore them through groupIndex and childIndex.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("position", selectedItem);
        editor.putInt("group", this.groupIndex);
        editor.putInt("child", this.childIndex);
        editor.putInt("jc", this.jcIndex);
        editor.putInt("radar_option", this.radarOption);
        editor.putInt("radar_cumul_index", this.radarCumulIndex);
        editor.putInt("radar_max_index", this.radarMaxIndex);

        // commit writes synchronously, so the values are on disk before the process can be
        // stopped.
        editor.commit();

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
        this.cachedRadars = null;
        this.vigilanceList = null;

        // The orange and red lists are kept while group 6 is selected; in every other group they
        // are dropped along with the other cached lists.
        if(this.groupIndex != 6) {
            this.orangeList = null;
            this.redList = null;
        }
        System.gc();

        // currentFragment is looked up again after being cleared above, so it still points at the
        // fragment shown in the content frame.
        Fragment df = this.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
        this.currentFragment = df;
        if (this.currentFragment instanceof DepositFragment){
            Log.e("onstop", "is deposerObsFragment");
        }
    }

    public void setSession (DataLoader session) {
        if (this.drawerAdapter !=null) {
            this.drawerAdapter.setDataLoader(session);
        }
    }

    public void setReady(Boolean flag) {
        this.readyFlag = flag;
    }

    public void setEtapeDeux(int i) {
        this.displayMode = i;
    }



    public double getLatitude() {
        return this.latitude;
    }

    public void setItemList(ArrayList list) {
        this.ammateurObservations = list;
    }

    public void search(View v){
        this.currentFragment =this.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
        if (this.currentFragment instanceof HomeFragment){
            ((HomeFragment) this.currentFragment).launchSearch();
        }
    }

    public Fragment currentFragment(){
        return this.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
    }

    public void sendObs(View view) {
        if(this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }


        this.currentFragment =  this.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
        // Assumes the content frame holds a DepositFragment; with any other fragment this cast
        // throws ClassCastException.
        String[] args = ((DepositFragment)this.currentFragment).buildRecord();
        Boolean imgOk = ((DepositFragment)this.currentFragment).isImageChecked();

        if (args!=null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            // Resets obsammat to 0 and sets firtsBlood before the network check, so both are
            // written even when there is no connection and nothing is sent.
            editor.putLong("obsammat", 0L);
            editor.putBoolean("firtsBlood", true);
            editor.commit();

            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (this.imageUri == null) {
                Toast.makeText(UltraMainActivity.this.getApplicationContext(), getResources().getString(R.string.envoi), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(UltraMainActivity.this.getApplicationContext(), getResources().getString(R.string.envoiphoto), Toast.LENGTH_LONG).show();
            }

            if (networkInfo != null && networkInfo.isConnected()) {
                // args must hold at least 12 entries, since indexes 3, 4 and 11 are read for the
                // log line.
                Log.e("send obs", args[3] + "_" + args[4] + "  -  " + args[11]);

                new ObservationUploadTask(UltraMainActivity.this, args, this.imageExt, this.imageUri, this.geolocFlag, this.dataLoader, imgOk).execute();
            } else {
                // display error
                Toast.makeText(UltraMainActivity.this.getApplicationContext(), getResources().getString(R.string.nonet), Toast.LENGTH_LONG).show();
            }
            // The event is tracked whether or not the upload was started.
            this.trackEvent("Obs", "Obs sent", "Obs sent");
        } else{
            Log.e("sendObs", "args null");
        }
    }

    public void setCommunaute(View view) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("selectedOnglet", 5);
        editor.commit();

        selectMenuItem(3, 0);
    }

    public void setDateButton(View v) {
        Calendar instance = Calendar.getInstance();
        CharSequence[] dateValues = new CharSequence[5];
        int temp, day, month;

        // Exactly five entries are built, matching the size of dateValues; the loop uses != so the
        // bound must stay equal to the array length.
        for (int i = 0; i != 5; i++) {
            temp = instance.get(Calendar.HOUR_OF_DAY);
            day = instance.get(Calendar.DATE);
            month = instance.get(Calendar.MONTH);

            // Each entry steps one hour further back from now, i from 0 to 4, so the list holds
            // the current hour and the four before it. At 02h the entries are 02h, 01h, 00h, then
            // 23h and 22h of the previous day.
            temp = temp - i;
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
                    // Calendar.MONTH is zero-based, so January (0) rolling back becomes December,
                    // written as 12 directly. For other months the month is left zero-based, which
                    // already names the previous month once printed without the usual +1 shift.
                    if (month == 0) month = 12;
                } else {
                    // Converts the zero-based Calendar month to the printed 1-12 month, e.g. MONTH
                    // 2 becomes 03.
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
        // onSequenceChosen is not the one on screen.
        AlertDialog dialog = builder.create();
        builder.setTitle("Date :");
        builder.setItems(dateValues, (di, i) -> this.onSequenceChosen(dateValues, dialog, di, i));
        builder.show();
    }

    public void setButtonDeux(View v) {
        String[] items;

        // displayCount picks the option list for the second button; values 0 to 4 load a resource
        // array, 5 offers only the temperature entry, and anything else yields a single "Erreur"
        // item.
        switch (this.displayCount) {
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
        // Same pattern as the date dialog: the dialog passed to onMapTypeChosen is created before
        // the adapter is set and is not the one shown by builder.show().
        AlertDialog dialog = builder.create();
        builder.setTitle(getResources().getString(R.string.ndeuxt));
        builder.setAdapter(new IconArrayAdapter(this, items, 2), (di, i) -> this.onMapTypeChosen(items, dialog, di, i));
        builder.show();
    }

    /**
     * Maps a menu index to a stored preference and returns 1 or 0. Indexes 0-5 store jcw as i + 1,
     * so 0 becomes 1 and 5 becomes 6; indexes 6-15 store selectedPrecipitation as i - 6, so 6
     * becomes 0 and 15 becomes 9. Indexes 17 and 19 return 1 without storing anything; 16, 18 and
     * all others return 0.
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
            case 19:
                properties = 1;
                break;
            default:
                properties = 0;
                break;
        }
        return properties;
    }

    public void setButtonUn(View v) {
        String[] items = getResources().getStringArray(R.array.nuna);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.create();
        builder.setTitle(getResources().getString(R.string.nunt));
        builder.setAdapter(new IconArrayAdapter(this, items, 2), (di, i) -> this.onFoudreChosen(items, dialog, di, i));
        builder.show();
    }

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

    public void setDepos(View v) {

        if ((this.hourButton != null) && (this.secondButton != null)) {
            this.hourButton.setVisibility(View.GONE);
            this.secondButton.setVisibility(View.GONE);
        }

        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        // An empty userEmail means no signed-in user: the login fragment is shown, drawer group 7
        // is expanded, and selectedItem becomes 11. Otherwise the deposit form opens with
        // selectedItem 43. Both branches need drawerList and adView to be non-null.
        if (this.userEmail.equalsIgnoreCase("")) {
            this.connexionMode = true;
            this.currentFragment = new LoginFragment();
            transaction.n(R.id.content_frame_m60, this.currentFragment);
            transaction.addToBackStack("Connexion");
            transaction.g();
            if (this.expandedGroup != 7){
                this.drawerList.expandGroup(7);
            }
            this.drawerList.setItemChecked(10,true);
            if (this.drawerLayout != null) {
                this.drawerLayout.d(GravityCompat.START);
            }
            this.selectedItem = 11;
            this.adView.setVisibility(View.GONE);
        } else {
            this.currentFragment = new DepositFragment();
            transaction.n(R.id.content_frame_m60, this.currentFragment);
            transaction.addToBackStack("dépos");
            transaction.g();
            this.selectedItem = 43;
            Log.e("selectedItem", "43");
            this.adView.setVisibility(View.GONE);
        }
    }


    public final void openUrl(AlertDialog dialog, DialogInterface di, int i) {
        dialog.dismiss();
        // vigilanceUrl must be set before this dialog choice is offered, since it is parsed and
        // opened directly.
        final Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(vigilanceUrl));
        startActivity(viewIntent);
    }

    public final void onConfirmMap(AlertDialog dialog, DialogInterface di, int i) {
        // mapConfirmed is set before selectMenuItem runs again with the stored group and child, so
        // the repeated selection sees the confirmation.
        this.mapConfirmed = true;
        selectMenuItem(groupIndex, childIndex);
        dialog.dismiss();
    }

    public final void openLocationSettings(AlertDialog dialog, DialogInterface di, int i) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        dialog.dismiss();

    }
}
