/*
 * Robolectric tests of the home-screen widget, in which ShadowAppWidgetManager plays the launcher.
 * createWidget inflates widget_layout and runs ExampleAppWidgetProvider's update, whose
 * RemoteViews are read back from the shadow's private state. The intent bound to the stack view is
 * then handed to WidgetService to get the factory that builds each card. The maps a widget shows
 * come from the provider's SharedPreferences, under prefix_ plus the widget id and under
 * prefix_all, and are committed before the factory is built. Private fields of RemoteViews and of
 * its actions are read by reflection, so the helpers depend on the framework's field names.
 */
package com.braleno.meteo60;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.StackView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

import app.fragments.SatelliteFragment;

/** The home-screen widget, Robolectric being the launcher: the provider's update, the factory's cards, a tap. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Name of the SharedPreferences file that the tests write the map choices into.
     */
    private static final String PREFS = "com.braleno.meteo60.ExampleAppWidgetProvider";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    /** What the last action of a kind (its class's simple name) of the views holds, by its path of fields. */
    @SuppressWarnings("unchecked")
    private static <T> T held(RemoteViews views, String action, String... fields) {
        Object held = null;
        // Scans every action without stopping, so the last one of that kind wins, then follows the
        // field path. For example, SetRemoteViewsAdapterIntent then mIntent gives the Intent bound
        // to the stack view. The result is null if no action matches, and the unchecked cast means
        // a wrong T fails only where the caller uses the result.
        for (Object value : (List<?>) ReflectionHelpers.getField(views, "mActions")) {
            if (value.getClass().getSimpleName().equals(action)) {
                for (String field : fields) {
                    value = ReflectionHelpers.getField(value, field);
                }
                held = value;
            }
        }
        return (T) held;
    }

    /** The views the provider's update gave the widget. */
    private RemoteViews update(int id) {
        // widgetInfos is the shadow's private map from widget id to its record; lastRemoteViews is
        // the last set of views pushed for that widget.
        Map<Integer, ?> widgets = ReflectionHelpers.getField(shadowOf(manager), "widgetInfos");
        return ReflectionHelpers.getField(widgets.get(id), "lastRemoteViews");
    }

    /** The factory the launcher gets for the intent the widget's stack view is bound to. */
    private static RemoteViewsService.RemoteViewsFactory factory(Intent bound) {
        // Builds WidgetService with the same intent a launcher would bind, asks it for the factory
        // and calls onCreate, the first call a new factory gets.
        RemoteViewsService service = Robolectric.buildService(WidgetService.class, bound).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(bound);
        factory.onCreate();
        return factory;
    }

    @Test
    public void providerBuildsTheStackAndTheFactoryGivesTheDownloadedMaps() throws Exception {
        AppHost.server();
        // createWidget both inflates the layout and sends the provider its update, so update(id)
        // has views to read right after.
        int id = shadowOf(manager).createWidget(ExampleAppWidgetProvider.class, R.layout.widget_layout);
        View widget = shadowOf(manager).getViewFor(id);
        assertTrue(widget.findViewById(R.id.stack_view) instanceof StackView);
        assertEquals(app.getString(R.string.widget_vide), ((TextView) widget.findViewById(R.id.empty_view)).getText().toString());
        // The adapter intent must carry the widget's own id as the EXTRA_APPWIDGET_ID extra.
        Intent bound = held(update(id), "SetRemoteViewsAdapterIntent", "mIntent");
        assertEquals(id, bound.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // this widget shows forecast map 3, the temperatures and the visible satellite; all widgets download lightning
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("prefix_" + id, "0010000000000000101")
                .putString("prefix_all", "000000000000000000001").commit();
        // commit() writes the preferences synchronously, so they are in place before the factory
        // is built and onDataSetChanged downloads.
        RemoteViewsService.RemoteViewsFactory factory = factory(bound);
        factory.onDataSetChanged();

        // The files checked sit where the two strings hold '1': places 2, 16 and 18 in this
        // widget's string, and 20 in prefix_all.
        for (int map : new int[]{2, 16, 18, 20}) {
            assertTrue(new File(app.getExternalCacheDir(), "widget" + map + ".png").length() > 0);
        }
        // Only this widget's three maps become cards; map 20 from prefix_all is downloaded but is
        // not given a card.
        assertEquals(3, factory.getCount());
        int[] maps = {2, 16, 18};
        for (int position = 0; position < 3; position++) {
            // each card shows its map's downloaded file through the file provider
            Uri image = held(factory.getViewAt(position), "ReflectionAction", "mValue");
            // The Uri is the one a reflection action set on the card's image. Querying it through
            // the content resolver makes the file provider answer with OpenableColumns, which are
            // checked against the cached file's name and size.
            try (Cursor file = app.getContentResolver().query(image, null, null, null, null)) {
                assertTrue(file.moveToFirst());
                assertEquals("widget" + maps[position] + ".png", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
                assertEquals(new File(app.getExternalCacheDir(), "widget" + maps[position] + ".png").length(),
                        file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
            }
        }
    }

    @Test
    public void aCardOpensTheAppAtItsMap() throws Exception {
        AppHost.server();
        int id = shadowOf(manager).createWidget(ExampleAppWidgetProvider.class, R.layout.widget_layout);
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("prefix_" + id, "0000000000000000001").commit();
        // The template must be mutable, because the platform merges a card's fill-in intent only
        // into a mutable PendingIntent.
        PendingIntent template = held(update(id), "SetPendingIntentTemplate", "mPendingIntentTemplate");
        assertFalse(shadowOf(template).isImmutable());
        RemoteViewsService.RemoteViewsFactory factory = factory(held(update(id), "SetRemoteViewsAdapterIntent", "mIntent"));

        // a tap on the first card, the visible satellite image
        Intent tap = new Intent(shadowOf(template).getSavedIntent());
        tap.fillIn(held(factory.getViewAt(0), "SetOnClickResponse", "mResponse", "mFillIntent"), 0);
        UltraMainActivity activity = Robolectric.buildActivity(UltraMainActivity.class, tap).setup().get();
        AppHost.settle(500);
        SatelliteFragment shown = (SatelliteFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame_m60);
        // The only '1' in this widget's string is at its last place, and the tap must open the
        // satellite fragment with type 1.
        assertEquals(1, shown.satelliteType);
    }
}
