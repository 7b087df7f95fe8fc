package com.braleno.meteo60;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import app.core.AnalyticsHelper;
import app.core.ConsentManager;
import app.core.SubscriptionType;
import app.core.WebCacheHelper;
import app.fragments.ChartFragment;
import app.fragments.DepositFragment;
import app.fragments.ForecastFragment;
import app.fragments.ImageFragment;
import app.fragments.LoginFragment;
import app.fragments.MarkerLoadTask;
import app.fragments.ObservationListAdapter;
import app.fragments.ObservationStore;
import app.fragments.PictureDownloadTask;
import app.fragments.RadarFragment;
import app.listener.SubscriptionDialogFragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class UltraMainActivity extends AppCompatActivity implements SubscriptionDialogFragment.SubscriptionListener {

    private static final String EMPTY_STRING = "";

    public InterstitialAd interstitialAd;
    public SubscriptionType billingManager;
    public PictureDownloadTask depositTask;
    public File cacheFile;
    public String cacheFileName;
    public Boolean obsListMode;
    public Button hourButton;
    public Button secondButton;
    public CircularProgressBar progressBar;
    public Bundle savedState;
    public String imagePath;
    public ArrayList observationList;
    public ArrayList cachedItems;
    public ArrayList loadedItems;
    public ArrayList cachedRadars;
    public ArrayList pendingItems;
    public int getPendingList;
    public DrawerLayout drawerLayout;
    public AnalyticsHelper adapterSet;
    public Fragment currentFragment;
    public int adminLevel;
    public AdView adView;
    public Boolean pubEnabled;
    public Boolean adsEnabled;
    public Boolean adsAllowed;
    public Boolean adKind;
    public int selectedItem;
    public Boolean interstitialShown;
    public Boolean shouldDisplayAd;
    public Boolean photoTaken;
    public Boolean storageRationaleShown;
    public Boolean locationRationaleShown;
    public Boolean billingReady;
    public Boolean downloading;
    public String currentCity;
    public Boolean connexionMode;
    public Uri photoUri;
    public Uri imageUri;
    public double latitude;
    public double longitude;
    public int geolocFlag;
    public int displayCount;
    public int photoFlow;
    public String vigilanceUrl;
    public String stationName;
    public Boolean pendingUpdate;
    public String imageUrl;
    public int obsImage;
    public Boolean adFlag;
    public Boolean obsDisplayPending;
    public int obsDisplay;
    public String userEmail;
    public String currentCode;
    public String currentZone;
    public String userId;

    public void delImageImp(View view) {
        clearPhoto();
    }

    public void onLoginResult(int nbRes) {
        switch (nbRes) {
            case 1: {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.mdpi),
                        Toast.LENGTH_LONG).show();
                userEmail = EMPTY_STRING;
                currentCode = EMPTY_STRING;
                currentZone = EMPTY_STRING;
                userId = EMPTY_STRING;
                adminLevel = 0;
                break;
            }
            case 2: {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.utili),
                        Toast.LENGTH_LONG).show();
                userEmail = EMPTY_STRING;
                currentCode = EMPTY_STRING;
                currentZone = EMPTY_STRING;
                userId = EMPTY_STRING;
                adminLevel = 0;
                break;
            }
            case 0: {
                Toast.makeText(getApplicationContext(),
                        getResources().getString(R.string.connected),
                        Toast.LENGTH_LONG).show();
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(UltraMainActivity.this).edit();
                editor.putString("email", userEmail);
                editor.putString("pwd", currentCode);
                editor.commit();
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
                currentCode = EMPTY_STRING;
                currentZone = EMPTY_STRING;
                userId = EMPTY_STRING;
                adminLevel = 0;
                break;
            }
        }
    }

    public final void initAds() {
        MobileAds.a(this);
        MobileAds.setAppVolume(0.0F);

        SharedPreferences sSettings = PreferenceManager.getDefaultSharedPreferences(this);
        adKind = sSettings.getBoolean("adkind", false);
        long milis = sSettings.getLong("pubMili", 0);
        Calendar calender = Calendar.getInstance();
        long now = calender.getTimeInMillis();

        if ((milis <= 0) || (milis > now)) {
            SharedPreferences.Editor prefsEditor = sSettings.edit();
            prefsEditor.putLong("pubMili", now - 24 * 3600 * 1000);
            prefsEditor.apply();
        }

        ObservationStore.busy = (ObservationStore.busy
                || sSettings.getBoolean("adfree", false));
        pubEnabled = ((adsEnabled) && (adsAllowed) && (!ObservationStore.busy));
        if (!adKind) {
            if ((milis != 0) && ((now - milis) > 48 * 3600 * 1000) && (pubEnabled) && (!interstitialShown)) {
                AdRequest adRequest = ConsentManager.buildAdRequest(this);
                InterstitialAd.load(this,
                        getResources().getString(R.string.ads_interstitial),
                        adRequest,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                Log.i("Ads", loadAdError.c());
                                UltraMainActivity.setInterstitialAd(UltraMainActivity.this, null);
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd ad) {
                                UltraMainActivity.setInterstitialAd(UltraMainActivity.this, ad);
                                UltraMainActivity.onInterstitialReady(UltraMainActivity.this);
                                shouldDisplayAd = !ObservationStore.busy;
                                Log.i("Ads", "onAdLoaded");
                            }
                        });
            }
            adView = (AdView) findViewById(R.id.adView);
            if (adView != null) {
                adView.setVisibility(View.GONE);
            }
        } else {
            adView = (AdView) findViewById(R.id.adView);
            if ((pubEnabled) && (adView != null)) {
                adView.bringToFront();
                adView.loadAd(ConsentManager.buildAdRequest(this));
                adView.setVisibility(View.GONE);
                adView.setAdListener(
                        new AdListener() {
                            @Override
                            public void a0() {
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
            setMenuVisible(adView.getVisibility() == View.VISIBLE);
        }
    }

    public void setUserInfo(String pseudo, String userId, int admin) {
        this.currentZone = pseudo;
        this.adminLevel = admin;
        this.userId = userId;
        onLoginResult(0);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString("pseudo", pseudo);
        editor.putString("userid", userId);
        editor.putInt("admin", admin);
        editor.commit();
    }

    public Boolean isDrawerOpen() {
        if (drawerLayout != null) {
            // 8388611 is the start gravity
            return drawerLayout.C(8388611);
        }
        return Boolean.FALSE;
    }

    public void trackEvent(String sCategory, String sAction, String sAction2) {
        if (null != adapterSet) {
            adapterSet.logEvent(sCategory, sAction, sAction2);
        }
    }

    public final File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File albumF = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        return File.createTempFile(imageFileName, /* prefix */
                ".jpg",         /* suffix */
                albumF      /* directory */);
    }

    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public void trackScreen(String sWhichScreen) {
        if (adapterSet != null) {
            adapterSet.logScreenView(sWhichScreen);
        }
    }

    public void getMe(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.profile.example/pub/developer")));
    }

    public void gotocom(View view) {
        selectMenuItem(3, 0);
    }

    public void gotosat24(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.sat24.com")));
    }

    @Override
    public void onSubscriptionSelected(com.android.billingclient.api.m_2 sku) {
        Log.i("onSubscribe", "Thanks");
        billingManager.launchPurchase(sku);
    }

    public void checkPermissionsOnUiThread() {
        runOnUiThread(() -> requestRequiredPermissions());
    }

    public final void onStorageRationaleOk(AlertDialog alert, DialogInterface dialog, int which) {
        alert.dismiss();
        requestPermissionsIfNeeded();
    }

    public void setAdFree(Boolean free) {
        ObservationStore.busy = free;
        shouldDisplayAd = !free;
        pubEnabled = !free;

        if (ObservationStore.busy) {
            setMenuVisible(false);
        }
        Context c = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("adfree", ObservationStore.busy);
        prefsEditor.apply();
    }

    public Bitmap decodeSampledBitmap(String original, int width, int height) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = calculateInSampleSize(options,
                width,
                height);
        options.inJustDecodeBounds = false;

        try {
            return BitmapFactory.decodeStream(getContentResolver().openInputStream(Uri.parse(original)), null, options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final void onLocationRationaleOk(AlertDialog alert, DialogInterface dialog, int which) {
        alert.dismiss();
        requestPermissionsIfNeeded();
    }

    public final void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d("Ads", "The ad was dismissed.");

                    final Context ctxt = getApplicationContext();
                    SharedPreferences sSettings = PreferenceManager.getDefaultSharedPreferences(ctxt);
                    int recentUpdates = sSettings.getInt("adInfos", 0);
                    if (recentUpdates < 2) {
                        UltraMainActivity.resetInterstitiel(UltraMainActivity.this);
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
                public void d() {
                    Log.e("onAdLeftApplication",
                            "onAdLeftApplication");
                    trackEvent("Ad event",
                            "interstitiel",
                            "interstitiel opened");
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    UltraMainActivity.setInterstitialAd(UltraMainActivity.this, null);
                    Log.d("Ads", "The ad was shown.");
                }
            });
        }
    }

    public void inscription(View view) {
        Intent intentInscription = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.forecast.example/auth/create_user"));
        startActivity(intentInscription);
    }

    public void resetUploadState() {
        obsDisplayPending = Boolean.FALSE;
        obsDisplay = 0;
    }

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

        if (!locationRationaleShown) {
            locationRationaleShown = Boolean.TRUE;
            requestPermissionsIfNeeded();
        }
    }

    /**
     * Stores the received markers and processes them in the background when Play Services
     * and the network are available.
     */
    public void sendObservations(ArrayList markers) {
        cachedRadars = markers;
        if (d5.e_2.m().g(this) == 0) {
            if (cachedRadars != null) {
                setTitle(getResources().getString(R.string.traitement));
                ConnectivityManager connMgr = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

                if ((networkInfo != null) && (networkInfo.isConnected())) {
                    MarkerLoadTask newTask = new MarkerLoadTask(cachedRadars, this);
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

    public void resetReportState() {
        adFlag = Boolean.FALSE;
        obsImage = 0;
    }

    public final void onDetailOkClicked(AlertDialog alert, DialogInterface dialog, int which) {
        // we cancel the obsDisplay if we don't display the image later
        obsDisplay = -1;
        alert.dismiss();
    }

    public void loadCachedPage(WebView webImageView, ProgressBar progressForecast,
                               String sUrl, String sName, String sSuffix,
                               String sTitre) {

        if (depositTask != null && depositTask.getStatus() == AsyncTask.Status.RUNNING) {
            depositTask.cancel(true);
        }

        cacheFileName = sUrl;
        File cacheDir = WebCacheHelper.getCacheDirectory(this);
        cacheFile = new File(cacheDir, sName + sSuffix);

        if (checkAndMarkTime(sName) && (cacheFile.exists()) && (cacheFile.length() > 50000)) {
            String imagePath = sName + sSuffix;
            WebCacheHelper.loadImage(webImageView, imagePath);
            return;
        }
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if ((networkInfo != null) && (networkInfo.isConnected())) {
            depositTask = new PictureDownloadTask(this, sUrl, sName + sSuffix,
                    webImageView, progressForecast, sTitre);
            depositTask.execute();
        } else {
            webImageView.loadUrl(sUrl);
        }
    }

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
        if (progressBar == null) {
            progressBar = (CircularProgressBar) findViewById(R.id.circularprogressbar);
        }
        if (getDisplayedFragment() instanceof RadarFragment) {
            progressBar.setVisibility(View.VISIBLE);
            findViewById(R.id.legende_radar).setVisibility(imgLegende ? View.VISIBLE : View.GONE);
            progressBar.setProgress(iProgress);
            progressBar.setTitle(sTitle);
            progressBar.setSubTitle(sSubtitle);
        } else {
            hideRadarProgress();
        }
    }

    public void showObservation(int displayIndex) {
        if ((observationList == null)
                || (displayIndex >= observationList.size())) {
            return;
        }
        getPendingList = displayIndex;
        ObservationAmmateur ammateur =
                (ObservationAmmateur) observationList.get(displayIndex);
        String sMsg = ammateur.buildPlainFullText(this);
        imageUrl = ammateur.getImageName();
        obsDisplay = ammateur.getOwnerId();
        boolean noImg = imageUrl.equalsIgnoreCase("");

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
            if ((sMsgArray.size() == 1) && (noImg)) {
                dialog.setContentView(getLayoutInflater().inflate(R.layout.obs_list_one, null));
            } else {
                dialog.setContentView(getLayoutInflater().inflate(R.layout.obs_list, null));
            }
            dialog.setTitle(getResources().getString(R.string.obs));
            ListView obsList = (ListView) dialog.findViewById(R.id.listobs);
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
            Button ok = (Button) dialog.findViewById(R.id.ok);

            ok.setOnClickListener(
                    viewClose -> onListOkClicked(dialog, viewClose));

            Button depot = (Button) dialog.findViewById(R.id.depot);

            if (ammateur.getSourceType() == 1) {
                depot.setOnClickListener(
                        view -> confirmObservation(ammateur, dialog, view));
            } else {
                depot.setVisibility(View.GONE);
            }

            dialog.show();
        }
    }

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
        transaction.n(R.id.content_frame_m60, currentFragment);
        transaction.addToBackStack("display image obs");
        transaction.g();
        selectedItem = 45;
    }

    public void setPendingUpdate() {
        pendingUpdate = Boolean.TRUE;
    }

    public void mdpo(View view) {
        Intent intentInscription = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.forecast.example/auth/forgot_password"));
        startActivity(intentInscription);
    }

    public void clearPhoto() {
        photoTaken = Boolean.FALSE;
        imageUri = null;
        photoUri = null;
        imagePath = null;
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
        if (currentFragment instanceof DepositFragment) {
            ((DepositFragment) currentFragment).clearImage();
        }
    }

    public final void onListOkClicked(Dialog dialog, View viewClose) {
        obsDisplay = -1;
        dialog.cancel();
    }

    public void setLocation(double latitude, double longitude, int geolocFlag) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.geolocFlag = geolocFlag;
    }

    public void nextCarte(View view) {
        if (currentFragment == null) {
            currentFragment = getDisplayedFragment();
        }
        if (currentFragment instanceof ForecastFragment) {
            ((ForecastFragment) currentFragment).showNextMap();
        }
        if (currentFragment instanceof ChartFragment) {
            ((ChartFragment) currentFragment).showNextMap();
        }
    }
}
