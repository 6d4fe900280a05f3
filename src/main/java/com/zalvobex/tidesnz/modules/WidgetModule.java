/*
 * Exposes a React Native module through which JavaScript asks the home-screen tide widgets to
 * redraw, by sending the standard widget update broadcast to the widget provider with every placed
 * widget id.
 */
package com.zalvobex.tidesnz.modules;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.zalvobex.tidesnz.widget.AppWidgetProvider;

public class WidgetModule extends ReactContextBaseJavaModule {

    /**
     * Static, so the context from the most recent constructor call is the one update uses.
     */
    private static ReactApplicationContext reactContext;

    public WidgetModule(ReactApplicationContext reactContext) {
        super(reactContext);

        WidgetModule.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "Widget";
    }

    @ReactMethod
    public void update() {
        Intent intent = new Intent(reactContext.getBaseContext(), AppWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // With no widgets placed the array is empty and the provider has nothing to redraw.
        int ids[] = AppWidgetManager.getInstance(reactContext.getApplicationContext())
                .getAppWidgetIds(new ComponentName(reactContext.getApplicationContext(), AppWidgetProvider.class));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        reactContext.sendBroadcast(intent);
    }
}
