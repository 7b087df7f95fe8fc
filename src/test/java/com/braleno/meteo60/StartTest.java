/*
 * Starts the main activity on a fresh install and checks that the home fragment fills the content
 * frame, that the map tab is painted in the accent colour and that the radar tab keeps
 * primaryDark.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.fragments.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallStartsOnTheHomeScreenWithItsTabHighlighted() throws Exception {
        AppHost.server();
        UltraMainActivity activity = Robolectric.buildActivity(UltraMainActivity.class).setup().get();
        AppHost.settle(500);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60) instanceof HomeFragment);
        // The tab backgrounds are expected to be plain ColorDrawables; any other drawable fails
        // the cast before the colours are compared.
        assertEquals(ContextCompat.getColor(activity, R.color.accent),
                ((ColorDrawable) activity.findViewById(R.id.u_carte).getBackground()).getColor());
        assertEquals(ContextCompat.getColor(activity, R.color.primaryDark),
                ((ColorDrawable) activity.findViewById(R.id.u_radar).getBackground()).getColor());
    }
}
