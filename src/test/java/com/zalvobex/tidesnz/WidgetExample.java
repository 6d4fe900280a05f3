/*
 * Runs the widget from the command line under Robolectric, prints what each widget shows, and
 * lends its static helpers to TidesWidgetTest. The run keeps a fixed order: reset the database
 * supplier, place widgets, store the state file, call the Widget module's update, advance the
 * looper, then print. An optional click then either repeats the wait and print or reports the
 * started activity.
 */
package com.zalvobex.tidesnz;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.zalvobex.tidesnz.modules.WidgetModule;
import com.zalvobex.tidesnz.widget.AppWidgetProvider;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example start, run by `mvn -q test -Dtest=WidgetExample -Dstate=FILE [-Dwidgets=N] [-Dclick=refresh|open]`.
 * It stands in for the launcher, which places the widgets, and for the app's JavaScript side, which
 * writes the app's state (FILE) into AsyncStorage and calls NativeModules.Widget.update().
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {

    /**
     * Stores the app's state as AsyncStorage does: under one key, in a JSON object whose "app" holds it as a string.
     */
    static void store(Context context, String appState) throws Exception {
        // The app state is nested as a string, so e.g. {"a":1} is stored as {"app":"{\"a\":1}"}.
        String value = new JSONObject().put("app", appState).toString();
        // INSERT OR REPLACE on the fixed key "root" means each call replaces the previous state
        // rather than adding a row.
        ReactDatabaseSupplier.getInstance(context).getWritableDatabase().execSQL(
                "INSERT OR REPLACE INTO catalystLocalStorage (key, value) VALUES (?, ?)", new Object[]{"root", value});
    }

    /**
     * The module that MainActivity's package list hands to React Native under the given name.
     * MainReactPackage's modules need libraries that Maven Central doesn't serve (the Android
     * support library), so on this host that package is passed over.
     */
    static NativeModule module(Context context, String name) {
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        // Uses the activity's own package list, so the lookup sees the same modules the app
        // registers.
        for (ReactPackage reactPackage : new MainActivity().getPackages()) {
            try {
                for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                    // The first module whose name matches wins; null is returned when none does.
                    if (module.getName().equals(name)) {
                        return module;
                    }
                }
            } catch (NoClassDefFoundError e) {
                // A library of React Native's that this host lacks
            }
        }
        return null;
    }

    static int[] place(Context context, int count) {
        // Creates count widgets for the app's provider with the appwidget layout and returns their
        // new ids.
        return shadowOf(AppWidgetManager.getInstance(context)).createWidgets(AppWidgetProvider.class, R.layout.appwidget, count);
    }

    static View view(Context context, int appWidgetId) {
        // The view Robolectric keeps for that widget id, which callers query by view id.
        return shadowOf(AppWidgetManager.getInstance(context)).getViewFor(appWidgetId);
    }

    /**
     * Runs what is due on the main looper, past the widget's 2000 ms delay.
     */
    static void waitForWidgets() {
        // 2100 ms leaves 100 ms of margin beyond the 2000 ms delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    }

    private static void print(View view) {
        // Hidden or gone views and everything inside them are left out, so only what a user would
        // see is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            // Each line is labelled by the view's resource name, e.g. widget_tide1_time.
            String name = view.getResources().getResourceEntryName(view.getId());
            System.out.println("  " + name + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void printWidgets(Context context, int[] ids) {
        for (int id : ids) {
            System.out.println("widget " + id + ":");
            print(view(context, id));
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReactDatabaseSupplier.deleteInstance();
        // Widgets default to two when -Dwidgets is unset.
        int[] ids = place(context, Integer.getInteger("widgets", 2));
        // The widgets are placed before the state is stored, so the explicit update below is
        // needed to show the file's contents.
        store(context, new String(Files.readAllBytes(Paths.get(System.getProperty("state")))));
        ((WidgetModule) module(context, "Widget")).update();
        waitForWidgets();
        printWidgets(context, ids);

        // An unset or unknown click value does nothing more.
        String click = System.getProperty("click", "");
        if (click.equals("refresh")) {
            view(context, ids[0]).findViewById(R.id.widget_refresh_button).performClick();
            waitForWidgets();
            System.out.println("after refresh:");
            printWidgets(context, ids);
        } else if (click.equals("open")) {
            view(context, ids[0]).performClick();
            System.out.println("started: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        }
    }
}
