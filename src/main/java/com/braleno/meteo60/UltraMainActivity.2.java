package com.braleno.meteo60;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import billing.BillingManager;
import forecast.ForecastType;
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
import fragments.WeatherFragment;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GoogleApiAvailability;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class UltraMainActivity extends AppCompatActivity implements BillingManager.SubscriptionListener {
  public static Resources resources;
  public static final String[] mapTypes = new String[]{"foudres", "foudrea", "vent", "temp", "satira", "satirs", "satvisa", "satviss", "radara"};
  public Refresher refresher;
  public int dataCount;
  public MenuItem downloadMenuItem;
  public DataLoader dataLoader;
  public int groupIndex;
  public int childIndex;
  public Button hourButton;
  public Button secondButton;
  public ArrayList cachedList;
  public ArrayList ammateurObservations;
  public ArrayList cachedRadars;
  public ArrayList vigilanceList;
  public ExpandableListView drawerList;
  public ArrayList villeNames;
  public ArrayList cityUrls;
  public Fragment currentFragment;
  public AdView adView;
  public Boolean connexionMode;
  public int displayWidth;
  public int manuAutoMode;
  public int selectedItem;
  public int expandedGroup;
  public int radarOption;
  public int orangeLevel;
  public int redLevel;
  public String[] permissions;
  public boolean cameraOpened;
  public int radarCumulIndex;
  public int radarMaxIndex;
  public Boolean billingReady;
  public Boolean adFlag;
  public Uri imageUri;
  public Uri photoUri;
  public String currentCode;
  public String currentZone;
  public Boolean downloading;
  public String imageUrl;
  public int obsImage;
  public Boolean obsImageEnabled;
  public Boolean obsDisplayEnabled;
  public int obsDisplay;
  public String currentCity;
  public String etapeUnLabel;
  public Boolean firstStart;

  public final void onDialogOpenMenuItem(AlertDialog at, DialogInterface dialog, int op) {
    if (expandedGroup != 6) {
      drawerList.expandGroup(6);
    }
    selectMenuItem(6, 2);
    at.dismiss();
  }

  public final void showPubDialog() {
    try {
      AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
      String title = getResources().getString(R.string.pubtitle);
      String ok = getResources().getString(R.string.ok);
      AlertDialog at = builder1.create();
      builder1.setTitle(title);
      builder1.setMessage(R.string.pubcontent)
              .setPositiveButton(ok, (dialog, which) -> dismissAlert(at, dialog, which));
      builder1.show();
    } catch (Exception e) {
    }
  }

  public int getObsDisplay() {
    // Unboxing throws NullPointerException if obsDisplayEnabled was never set.
    if (obsDisplayEnabled) {
      return obsDisplay;
    }
    return 0;
  }

  public void showObservation(ObservationAmmateur oa, Dialog dialog) {
    dialog.cancel();
    imageUrl = oa.getImageName();
    obsImage = oa.getOwnerId();
    // Both buttons are hidden only when both exist, so the image screen never shows one of them
    // without the other.
    if (hourButton != null && secondButton != null) {
      hourButton.setVisibility(View.GONE);
      secondButton.setVisibility(View.GONE);
    }
    currentFragment = new ImageFragment();
    final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    fragmentTransaction.replace(R.id.content_frame_m60, currentFragment);
    // The back stack entry is added only when the screen shown is not already an observation
    // image, so opening several images in a row does not pile up entries; 45 is the value this
    // method assigns to selectedItem.
    if (selectedItem != 45)
      fragmentTransaction.addToBackStack("display image obs");
    fragmentTransaction.commit();
    selectedItem = 45;
  }

  public int getObsImage() {
    // Unboxing throws NullPointerException if obsImageEnabled was never set.
    if (obsImageEnabled) {
      return obsImage;
    }
    return 0;
  }

  public final boolean onChildClickSafe(ExpandableListView parent, final View v, int groupPosition, int childPosition, long id) {
    try {
      selectMenuItem(groupPosition, childPosition);
    } catch (Exception e) {
    }
    return false;
  }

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

  public int getRadarCumulIndex() {
    return radarCumulIndex;
  }

  public final void selectGroup(int s) {
    // Every group except s is collapsed. The loop bound of 8 assumes the drawer has at least 8
    // groups.
    for (int k = 0; k < 8; k++) {
      if (k != s)
        drawerList.collapseGroup(k);
    }
    // Group 3 acts as a single entry: it is checked, item 42 is selected, and the group is
    // collapsed again at once.
    if (s == 3) {
      drawerList.setItemChecked(3, true);
      selectDrawerItem(42);
      drawerList.collapseGroup(3);
    } else if (s == groupIndex) {
      // The checked row is computed as group index plus child index plus one, which holds only
      // while no earlier group is expanded. For example, group 2, child 1 gives row 4.
      drawerList.setItemChecked(groupIndex + childIndex + 1, true);
    }
    expandedGroup = s;
  }

  public void showMessageDialog(String title, String message, DialogInterface.OnClickListener listener) {
    try {
      AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
      builder1.create();
      builder1.setMessage(message).setTitle(title)
              .setPositiveButton(getResources().getString(R.string.ok), listener).show();
    } catch (Exception e) {
    }
  }

  public String getVilleName() {
    return etapeUnLabel;
  }

  public final void clearGroupIfExpanded(int s) {
    if (s == expandedGroup) {
      expandedGroup = -1;
    }
  }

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

  public String getVilleUrl() {
    return currentCity;
  }

  public final boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    selectMenuItem(groupPosition, childPosition);
    return false;
  }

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

  public int getRedLevel() {
    return redLevel;
  }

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

  public final void restoreStartScreen() {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    groupIndex = sharedPref.getInt("start_group", 0);
    childIndex = sharedPref.getInt("start_child", 0);
    Log.e("group", "group " + groupIndex);
    SharedPreferences.Editor editor = sharedPref.edit();
    // The forecast type is restored only for children 3 and 4 of group 0. The city is restored
    // only for child 3, and falls back to the string "null" when no start city was saved.
    if (groupIndex == 0) {
      if (childIndex == 3 || childIndex == 4) {
        editor.putString("newtypeprevision",
                sharedPref.getString("start_newtypeprevision", ForecastType.PREVS_10_JOURS.name()));
      }
      if (childIndex == 3) {
        editor.putString("ville", sharedPref.getString("start_ville", "null"));
        editor.putString("villeN", sharedPref.getString("start_villeN", "null"));
      }
    }
    // These two keys are reset on every start before the first screen is selected.
    editor.putInt("jc", 1);
    editor.putInt("jcw", -1);
    // commit() writes synchronously, so the values are stored before selectMenuItem reads them.
    editor.commit();
    if (drawerList == null) {
      initDrawerList();
    }
    // Group 3 is never expanded here, matching how selectGroup collapses it immediately.
    if (drawerList != null && groupIndex != 3) {
      drawerList.expandGroup(groupIndex);
    }
    if (drawerList == null) {
      Log.e("mDrawerList", "mDrawerList null");
    }
    // expandedGroup is set to the start group before the menu selection runs.
    selectMenuItem(expandedGroup = groupIndex, childIndex);
  }

  public int getOrangeLevel() {
    return orangeLevel;
  }

  public final void clearExpandedGroupIfSelected(int s) {
    if (s == expandedGroup) {
      expandedGroup = -1;
    }
  }

  public final void initViews() {
    initDrawerList();
    DataLoader loader = DataLoader.getInstance(this);
    dataLoader = loader;
    if (loader != null) {
      dataCount = loader.getCount();
    }
    resources = getResources();
    Button button = (Button) findViewById(R.id.buttonheure);
    hourButton = button;
    if (button != null) {
      button.bringToFront();
    }
    Button modeButton = (Button) findViewById(R.id.manuauto);
    secondButton = modeButton;
    if (modeButton != null) {
      modeButton.bringToFront();
    }
    villeNames = new ArrayList<>();
    cityUrls = new ArrayList<>();
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    int nbVilles = sharedPref.getInt("nbvilles", 0);
    // Cities are stored as pairs of indexed keys, villename<k> and villeurl<k>, from 0 to nbvilles
    // minus 1. A missing key becomes an empty string, so both lists keep the same length.
    for (int k = 0; k < nbVilles; k++) {
      villeNames.add(sharedPref.getString("villename" + k, ""));
      cityUrls.add(sharedPref.getString("villeurl" + k, ""));
    }
    currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
    adView = (AdView) findViewById(R.id.adView);
    cachedList = new ArrayList<>();
    cachedRadars = new ArrayList<>();
    vigilanceList = new ArrayList<>();
    firstStart = Boolean.TRUE;
    System.gc();
    if (currentFragment instanceof DepositFragment) {
      Log.e("startx", "DeposerObsFragment");
    }
  }

  public int nextDayOffset() {
    // Selects the drawer child offset by 3 from the radar option, for example option 2 selects
    // child 5, and returns the option unchanged.
    selectDrawerChild(radarOption + 3);
    return radarOption;
  }

  public final void onVilleSelected(String[] items, AlertDialog at, DialogInterface dialog, int op) {
    // This cast assumes the current fragment is a DepositFragment. Any other fragment throws
    // ClassCastException.
    DepositFragment of = (DepositFragment) currentFragment;
    of.setWindDirection(items[op], op);
    at.dismiss();
  }

  // True when the stored time for this key is less than five minutes old.
  public Boolean isRecentlyChecked(String code) {
    long oldt = PreferenceManager.getDefaultSharedPreferences(this).getLong(code, 0L);
    long ct = Calendar.getInstance().getTimeInMillis();
    return (oldt != 0) && ((ct - oldt) < 300000);
  }

  // Same check as isRecentlyChecked, but stores the current time when it has expired.
  public Boolean checkAndMarkTime(String code) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    long oldt = sharedPref.getLong(code, 0L);
    long ct = Calendar.getInstance().getTimeInMillis();
    // When this returns true the stored time is left unchanged, so the five-minute window runs
    // from the last expired check, not from the latest call.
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

  public final void onRadarRegionChosen(int ref, AlertDialog at2, DialogInterface dialog, int which) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    SharedPreferences.Editor editor = sharedPref.edit();
    // The chosen region index is saved before the fragment is updated, so it is stored even if the
    // screen change below fails.
    editor.putInt("radarRegion", which);
    editor.apply();
    Fragment fragmentCourant = this.currentFragment;
    // An existing map fragment is updated in place, so choosing a region repeatedly does not stack
    // entries on the back stack.
    if (fragmentCourant instanceof ForecastMapFragment) {
      ((ForecastMapFragment) fragmentCourant)
        .setMapType(ref)
        .setRegion(which)
        .reload();
    } else {
      currentFragment = ForecastMapFragment.newInstance(ref, which);
      final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.replace(R.id.content_frame_m60, currentFragment);
      fragmentTransaction.addToBackStack("precipitation");
      fragmentTransaction.commit();
      hideProgressViews();
    }
    at2.dismiss();
  }

  public final void setMenuVisible(Boolean state) {
    // The camera flag is updated only when the menu item exists, so both stay in step.
    if (downloadMenuItem != null) {
      cameraOpened = state;
      downloadMenuItem.setVisible(state);
    }
  }

  public int getDisplayWidth() {
    // Zero is treated as "not measured yet", so a failed lookup is retried on the next call.
    if (displayWidth == 0) {
      try {
        displayWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
      } catch (Exception e) {
      }
    }
    return displayWidth;
  }

  public final void onRadarPrecipitationChosen(AlertDialog at, DialogInterface dialog, int item) {
    setHeureSelected(item);
    childIndex = item;
    at.dismiss();
    // Items 1 to 3 map to precipitation types 0 to 2 on an existing RadarFragment, which is
    // reloaded in place instead of being replaced.
    if (currentFragment instanceof RadarFragment && item < 4 && item > 0) {
      ((RadarFragment) currentFragment).setPrecipitationType(item - 1).reload();
    } else if (currentFragment instanceof ForecastMapFragment && (item > 4 || item == 0)) {
      if (item == 0) {
        ((ForecastMapFragment) currentFragment).setMapType(3).setRegion(0).reload();
      } else if (item == 7) {
        ((ForecastMapFragment) currentFragment).setMapType(0).setRegion(10).reload();
      } else
        showRadarChoice(item - 5);
    } else {
      hideProgressViews();
      // Item 4 reaches this branch even when a RadarFragment is showing, because the in-place path
      // above only covers items 1 to 3, so it always builds a new RadarFragment with type 3.
      if (item < 5 && item > 0) {
        currentFragment = RadarFragment.newInstance(Math.max(item - 1, 0));
      } else if (item == 0) {
        currentFragment = ForecastMapFragment.newInstance(3, 0);
      } else if (item == 7) {
        currentFragment = ForecastMapFragment.newInstance(0, 10);
      } else
        showRadarChoice(item - 5);

      final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
      fragmentTransaction.replace(R.id.content_frame_m60, currentFragment);
      fragmentTransaction.addToBackStack("precipitation");
      fragmentTransaction.commit();
    }
  }

  public void clearCachedData(Context context) {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = sharedPref.edit();
    // The map cache times are reset to 0. prevcarte runs from 1 to 16, radara from 0 to 9, plus
    // one key per entry in mapTypes. A zero value makes isRecentlyChecked report the entry as
    // stale.
    for (int i = 1; i < 17; i++) {
      editor.putLong("prevcarte" + i, 0L);
    }
    for (int i = 0; i < 10; i++)
      editor.putLong("radara" + i, 0L);
    for (String type : mapTypes)
      editor.putLong(type, 0L);
    // The timestamps are committed before the cache files are deleted.
    editor.commit();
    try {
      File dir = context.getExternalCacheDir();
      if (dir != null && dir.isDirectory()) {
        deleteRecursively(dir);
      }
    } catch (Exception e) {
    }
  }

  public void requestPermissionsIfNeeded() {
    if (Build.VERSION.SDK_INT >= 23)
      ActivityCompat.requestPermissions(this, permissions, 142);
  }

  public String getRadarName() {
    return this.currentZone;
  }

  public final void onSatelliteChosen(DialogInterface dialog, int op) {
    // Maps the dialog position, 0 to 2, to an item id. Any other position throws
    // ArrayIndexOutOfBoundsException.
    int[] satItems = {6, 7, 71};
    selectedItem = satItems[op];
    // childIndex cycles through 0, 1 and 2 on each choice, independent of which satellite was
    // picked.
    childIndex = (childIndex + 1) % 3;
    if (drawerList != null) {
      // Drawer rows for satellites start at row 5, so option op is checked at row op plus 5.
      drawerList.setItemChecked(op + 5, true);
    }
    if (currentFragment instanceof SatelliteFragment) {
      ((SatelliteFragment) currentFragment).setSatelliteType(op);
      trackScreen("Satellite");
      trackEvent("Screen", "animation", String.valueOf(shouldUseNetwork()));
    } else {
      SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences.Editor editor = sharedPref.edit();
      // Saves tab 4 before switching to menu group 4 so the satellite screen opens on the matching
      // tab.
      editor.putInt("selectedOnglet", 4);
      editor.apply();
      selectMenuItem(4, op);
    }
  }

  public void refreshAll() {
    if (refresher != null) {
      refresher.refresh();
    }
    Fragment fragment = getCurrentFragment();
    if (fragment instanceof RadarFragment) {
      ((RadarFragment) fragment).refresh();
    }
    if (fragment instanceof WeatherFragment) {
      ((WeatherFragment) fragment).refresh();
    }
  }

  public void setAdVisible(Boolean vis) {
    if (adView == null)
      return;
    if (vis) adView.setVisibility(View.VISIBLE);
    else adView.setVisibility(View.GONE);
  }

  public String getSatelliteName() {
    return currentCode;
  }

  public final void onManuAutoChosen(AlertDialog at, DialogInterface dialog, int op) {
    // Mode values are 0 to 3. Any other value leaves the button text unchanged but is still saved.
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
    // Observations are merged again under the new mode before the dialog closes.
    mergeObservations();
    at.dismiss();
  }

  public void downloadData() {
    int cr = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UltraMainActivity.this);
    // Zero is the Play Services success code. Without Play Services nothing happens, and no
    // message is shown.
    if (cr == 0) {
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

  public void onBillingProducts(List details) {
    if (CollectionUtils.isNotEmpty(details)) {
      Log.w("billingSyncResult", "Nb products : " + details.size());
    }
    // The product list is stored even when it is null or empty, replacing any earlier list.
    ObservationStore.products = details;
  }

  public Boolean isBillingReady() {
    return billingReady;
  }
}
