package com.braleno.meteo60;

import android.content.Intent;
import android.widget.RemoteViewsService;

import app.fragments.WeatherWidgetFactory;

/**
 * Gives the widget's stack view its cards: one WeatherWidgetFactory per widget.
 */
public class WidgetService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WeatherWidgetFactory(getApplicationContext(), intent);
    }
}
