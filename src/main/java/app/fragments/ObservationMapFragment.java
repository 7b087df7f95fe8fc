/*
 * Shows amateur weather observations as markers on a Google map and passes marker taps back to the
 * hosting activity. onCreateView requests the map and may show a first-run snackbar. When the map
 * arrives it is styled, and setupMap restores the saved camera, places a marker at the reporter's
 * location and wires the listeners. The activity drives updateMarkers, which rebuilds
 * observationMarkers in the same order as its observation list, so a marker's index doubles as the
 * observation index passed to showObservation. The camera read on each idle is written to
 * preferences in onPause and read back in setupMap.
 */
package app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.braleno.meteo60.Meteo60;
import com.braleno.meteo60.ObservationAmmateur;
import com.braleno.meteo60.R;
import com.braleno.meteo60.UltraMainActivity;

import java.util.ArrayList;

/**
 * Map fragment for amateur observations; it is its own OnMapReadyCallback, so setupMap runs from
 * onMapReady once the map is ready and fields like map and observationMarkers stay null until then.
 */
public class ObservationMapFragment extends SupportMapFragment implements OnMapReadyCallback {
/**
 * Set in onAttach by casting the host, so any host other than UltraMainActivity throws
 * ClassCastException.
 */
public UltraMainActivity mainActivity;
public GoogleMap map;
/**
 * Marker at the reporter's own location, added in setupMap only when that location is known.
 */
public Marker observationMarker;
/**
 * The single deposit marker, or null; a long press replaces it and a plain map tap removes it.
 */
public Marker depositMarker;
public DataLoader reporter;
public MarkerOptions markerOptions;
/**
 * Raw list of Marker objects whose index matches the position in the activity's observation list;
 * it is null until setupMap runs.
 */
public ArrayList observationMarkers;

/**
 * Camera zoom and target: loaded in setupMap, refreshed each time the camera goes idle, and saved
 * in onPause.
 */
public float zoomLevel;
public LatLng targetPosition;

@Override
public void onAttach(Activity act)
    {
    super.onAttach(act);
    this.mainActivity=(UltraMainActivity)act;

    }

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    View view=super.onCreateView(inflater,container,savedInstanceState);
    // Registers this fragment as the callback, so onMapReady, and with it setupMap, runs later.
    getMapAsync(this);
    try
     {
     SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext());
     // The snackbar appears on each view creation until "firtsBlood" is true. A swipe or opening
     // the tutorial sets it, while a timeout dismissal leaves it false, so the snackbar shows
     // again next time.
     boolean first=prefs.getBoolean("firtsBlood",false);
     if(!first)
        {
        Snackbar.make(mainActivity.findViewById(R.id.coordinatorLayout),R.string.commu_welcome_send,Snackbar.LENGTH_LONG)
            .setAction("TUTO",v -> showTutorial(prefs,v))
            .addCallback(new Snackbar.Callback()
             {
@Override
public void onDismissed(Snackbar snackbar,int event)
 {
 super.onDismissed(snackbar,event);

 // 0: dismissed by a swipe
 if(event==Snackbar.Callback.DISMISS_EVENT_SWIPE)
  {
  SharedPreferences.Editor editor=prefs.edit();
  editor.putBoolean("firtsBlood",true);
  editor.apply();
  }
 }
    }).show();
        }
     }
    catch (InflateException e) {
        e.printStackTrace();
        }
    return view;

    }

@Override
public void onPause()
    {
    super.onPause();
      // Skipped until setupMap has run, because before that targetPosition is null and zoomLevel
      // is still 0.
      if(targetPosition!=null && zoomLevel>0)
          {
          SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext());
          SharedPreferences.Editor editor=prefs.edit();
          editor.putFloat("commu_zoomLevel",zoomLevel);
          // SharedPreferences has no double type, so each coordinate is stored as its raw 64-bit
          // pattern and decoded with Double.longBitsToDouble in setupMap.
          editor.putLong("commu_target_long",Double.doubleToRawLongBits(targetPosition.longitude));
          editor.putLong("commu_target_lat",Double.doubleToRawLongBits(targetPosition.latitude));
          editor.apply();
          }
    }

@Override
public void onResume()
    {
    super.onResume();
    }

@Override
    public void onMapReady(GoogleMap googleMap) {
        this.map=googleMap;
        try {
           // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            boolean success = googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(Meteo60.getAppContext(), R.raw.map_style));
            if (!success) 
               {
                Log.e("onMapReady", "Style parsing failed.");
               }
        }
        catch (Resources.NotFoundException e) 
             {
            Log.e("onMapReady", "Can't find style. Error: ", e);
             }
        
        // Setup runs even when the style fails to load, leaving the map with its default look.
        setupMap();
        
    }

@Override
public void onStart()
    {
    super.onStart();
    // Runs on every start once attached, so the activity merges observations and checks
    // permissions each time.
    if(mainActivity!=null) {
        mainActivity.mergeObservations();
        mainActivity.checkPermissionsOnUiThread();
    }

    }

public final void showTutorial(SharedPreferences prefs,View v)
    {
    AlertDialog.Builder builder=new AlertDialog.Builder(mainActivity);
    String title=getResources().getString(R.string.tuto);
    String ok=getResources().getString(R.string.ok);
    AlertDialog alert=builder.create();
    builder.setTitle(title).setMessage(R.string.tuta).setNegativeButton(ok,(dialog,which)->{dismissDialog(alert,dialog,which);}).show();

    // Opening the tutorial alone marks it as seen, whether or not the dialog is read.
    SharedPreferences.Editor editor=prefs.edit();
    editor.putBoolean("firtsBlood",true);
    editor.apply();
    }

public static void dismissDialog(AlertDialog alert,DialogInterface dialog,int which)
    {
    alert.dismiss();
    }

public final void placeDepositMarker(LatLng location)
    {
    // Removing the old marker first keeps at most one deposit marker on the map.
    if(depositMarker!=null)
        depositMarker.remove();

    MarkerOptions options=new MarkerOptions().position(location).title(this.getResources().getString(R.string.depobs));
    depositMarker=map.addMarker(options);

    }

public final void onMarkerClicked(Marker marker)
    {
    // The location marker and the deposit marker send their position to the activity with code 2
    // and code 3 respectively, then clear its pending deposit. Any other marker is looked up by
    // index in observationMarkers, and a marker found in neither does nothing.
    if(marker.equals(observationMarker) || marker.equals(depositMarker))
        {
        LatLng location=marker.getPosition();
        if(marker.equals(observationMarker))
            mainActivity.setLocation(location.latitude,location.longitude,2);
        else
            mainActivity.setLocation(location.latitude,location.longitude,3);
        mainActivity.setDepos(null);
        return;
        }
    for(int i=0;i<observationMarkers.size();i++)
        {
        if(marker.equals(observationMarkers.get(i)))
            {
            mainActivity.showObservation(i);
            return;
            }
        }
    }
        ;

public final void readCameraPosition()
    {
    CameraPosition position=map.getCameraPosition();
    zoomLevel=position.zoom;
    targetPosition=position.target;

    }
        ;

/**
 * Expects map and mainActivity to be set, as they are when onMapReady calls it.
 */
public final void setupMap()
    {
    UiSettings uiSettings=map.getUiSettings();
    uiSettings.setRotateGesturesEnabled(false);
    uiSettings.setZoomGesturesEnabled(true);

    // Until this list exists, updateMarkers adds no markers, since it checks observationMarkers
    // for null.
    observationMarkers=new ArrayList();

    reporter=mainActivity.getNetworkHelper();

    SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(Meteo60.getAppContext());
    // Values missing from preferences read as zoom 5 and raw bits 0L, which decode to 0.0, so a
    // saved target of (0, 0) means nothing was saved.
    zoomLevel=prefs.getFloat("commu_zoomLevel",5);
    double longitude=Double.longBitsToDouble(prefs.getLong("commu_target_long",0L));
    double latitude=Double.longBitsToDouble(prefs.getLong("commu_target_lat",0L));
    LatLng location=new LatLng(latitude,longitude);
    targetPosition=location;
    // A reporter location counts as known unless both coordinates are 0 or both are -1; (-1.0,
    // 5.0), for example, is accepted. When the location is known, the default zoom rises to 8 (a
    // saved zoom still wins) and the camera targets the reporter only if no target was saved.
    // Otherwise an unsaved target falls back to a fixed coordinate.
    if((reporter.getLatitude() !=0.0 || reporter.getLongitude()!=0.0) && (reporter.getLatitude()!=-1.0 || reporter.getLongitude()!=-1.0))
        {
        zoomLevel=prefs.getFloat("commu_zoomLevel",8);
        location=new LatLng(reporter.getLatitude(),reporter.getLongitude());
        if(longitude==0 &&  latitude==0) targetPosition=new LatLng(reporter.getLatitude(),reporter.getLongitude());
        markerOptions=new MarkerOptions().position(location).title(this.getResources().getString(R.string.depobs)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
        observationMarker=map.addMarker(markerOptions);
        }
    else if(longitude==0 &&  latitude==0)  targetPosition=new LatLng(46.556738842755216,2.057 );

    CameraPosition position=new CameraPosition.Builder().target(targetPosition).zoom(zoomLevel).build();
    map.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    // A long press places the deposit marker, a plain tap clears it, and tapping an info window
    // routes that marker to onMarkerClicked.
    map.setOnMapLongClickListener(location1->placeDepositMarker(location1));
    map.setOnMapClickListener(new GoogleMap.OnMapClickListener()  {
    @Override
    public void onMapClick(LatLng latLng)
        {
        if(depositMarker!=null)
            {
            depositMarker.remove();

            depositMarker=null;
            }
            }
                      }
     );
    map.setOnInfoWindowClickListener(marker->onMarkerClicked(marker));
    // The camera position is captured for saving in onPause.
    map.setOnCameraIdleListener(()->readCameraPosition());
    }

/**
 * Rebuilds every observation marker from the activity's lists, then opens any observation the
 * activity has flagged, showing the update title meanwhile.
 */
public void updateMarkers()
   {
   Log.e("amatObsFrag","update marker start");
   // The marker options are read before copyLists and the observation list after it; the two are
   // paired index by index below.
   ArrayList<MarkerOptions> markerOptionsList=mainActivity.getMarkerOptions();

   mainActivity.setTitle(mainActivity.getResources().getString(R.string.maj));

   // Removing from the front until the list is empty takes each marker off the map as well as out
   // of the list.
   if(observationMarkers!=null)
    while(observationMarkers.size()!=0)
          {
          Marker m=(Marker)observationMarkers.get(0);
          m.remove();
          observationMarkers.remove(0);
          }

   mainActivity.copyLists();
   ArrayList<ObservationAmmateur> distantList=mainActivity.getMapObservations();
   // All four must be present; otherwise the old markers stay cleared and no new ones are added.
   if(markerOptionsList!=null && observationMarkers!=null && map!=null && distantList!=null)
       {
       Log.e("amatObsFrag","update marker : "+markerOptionsList.size());
       try
           {
           // Assumes getMapObservations has at least as many entries as markerOptionsList, in the
           // same order; an index error ends the loop silently.
           for(int i=0;i<markerOptionsList.size();i++)
               {
               int id=distantList.get(i).getMergeId();
               // Each marker's icon is the drawable resource id returned by getMergeId for the
               // observation at the same index.
               Marker marker=map.addMarker(markerOptionsList.get(i).icon(BitmapDescriptorFactory.fromResource(id)));

               observationMarkers.add(marker);
               }
           }
       catch(Exception e) {}
       }
   mainActivity.setPendingUpdate();

   // An id above 0 opens the first observation whose owners include it and clears the report
   // state; if nothing matches, the state is kept. The same is then done for the display id, which
   // clears the upload state.
   int observationId=mainActivity.getObsImage();
   if(observationId>0 && distantList!=null)
       {
       int i;
       for(i=0;i<distantList.size();i++)
           {
           if(distantList.get(i).containsOwner(observationId))
               {
               mainActivity.showObservation(i);
               mainActivity.resetReportState();
               break;
               }
           }
       }
   observationId=mainActivity.getObsDisplay();
   if(observationId>0 && distantList!=null)
       {
       int i;
       for(i=0;i<distantList.size();i++)
           {
           if(distantList.get(i).containsOwner(observationId))
               {

               mainActivity.showObservation(i);
               mainActivity.resetUploadState();
               break;
               }
           }
       }

    Log.e("amatObsFrag","update marker end");
   mainActivity.restoreTitle();
   }


}
