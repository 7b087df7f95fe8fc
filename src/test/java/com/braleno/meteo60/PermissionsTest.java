/*
 * Follows the permission flow at the first start. With a storage rationale flagged, the activity
 * shows a rationale dialog; accepting it sends one request with code 142 for storage and coarse
 * location. Granting both, with a last known network location in place, makes the activity's
 * dataLoader report that location. The grant and the location are set before
 * onRequestPermissionsResult is called, because the handler reads them when it runs.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import app.fragments.DataLoader;

/** The permissions asked at the first start: the rationale, the request, and what a grant starts. */
@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

    @Test
    public void rationaleThenRequest142AndAGrantStartsTheLocationHelper() throws Exception {
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION};
        Application app = RuntimeEnvironment.getApplication();
        // the location helper is made once per process: this run starts without one
        DataLoader.instance = null;
        // Only the storage permission is flagged for a rationale, so the activity shows its
        // storage message before it requests anything.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(asked[0], true);
        UltraMainActivity activity = NavigationTest.start();
        AlertDialog rationale = null;
        // The rationale is found among all shown dialogs by its message, rather than by taking the
        // latest dialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && activity.getString(R.string.permission_message_storage)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                rationale = (AlertDialog) dialog;
            }
        }
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(100);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both permissions go out in a single request with code 142, in the order of asked.
        assertEquals(142, request.requestCode);
        assertArrayEquals(asked, request.requestedPermissions);

        // The grant goes to the shadow application so that permission checks in the result handler
        // pass.
        shadowOf(app).grantPermissions(asked);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(49.41);
        here.setLongitude(2.82);
        // The last known network location is set before the result arrives, so the location helper
        // finds it when the grant starts it.
        shadowOf(activity.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        // Calls the handler directly with both results granted, in the same order as asked.
        activity.onRequestPermissionsResult(142, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // A tolerance of 1e-6 allows for floating-point error in the stored coordinates.
        assertEquals(49.41, activity.dataLoader.getLatitude(), 1e-6);
        assertEquals(2.82, activity.dataLoader.getLongitude(), 1e-6);
    }
}
