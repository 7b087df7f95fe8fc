package com.braleno.meteo60;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start (not a test: surefire's default includes leave it out). Robolectric is the host: it starts the stand-in
 * server, points the app at it, runs UltraMainActivity through onCreate, onStart, onPostCreate, onResume and
 * onPostResume as a launcher would, lets its background work finish, writes target/start.png and prints the title
 * and the visible screen. Run: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.server();
        UltraMainActivity activity = Robolectric.buildActivity(UltraMainActivity.class).setup().get();
        AppHost.settle(3000);
        File shot = new File("target/start.png");
        AppHost.screenshot(activity.getWindow().getDecorView(), shot);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Screen: " + (shown == null ? "none" : shown.getClass().getSimpleName()));
        System.out.print(AppHost.visibleTexts(activity.getWindow().getDecorView()));
        System.out.println("Screenshot: " + shot.getAbsolutePath());
    }
}
