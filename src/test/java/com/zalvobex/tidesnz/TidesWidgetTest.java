/*
 * Drives the tide widget end to end under Robolectric: each test writes app state into the
 * AsyncStorage table, places widgets through the shadow AppWidgetManager, advances the main looper
 * past the widget's delay, then reads texts and visibilities from each widget's inflated view. The
 * local helpers build the stored JSON; WidgetExample supplies storing, placing, view lookup and
 * waiting.
 */
package com.zalvobex.tidesnz;

import static com.zalvobex.tidesnz.WidgetExample.module;
import static com.zalvobex.tidesnz.WidgetExample.place;
import static com.zalvobex.tidesnz.WidgetExample.store;
import static com.zalvobex.tidesnz.WidgetExample.view;
import static com.zalvobex.tidesnz.WidgetExample.waitForWidgets;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.facebook.react.modules.storage.ReactDatabaseSupplier;
import com.zalvobex.tidesnz.modules.WidgetModule;
import com.zalvobex.tidesnz.storage.CatalystStorageReader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;

@RunWith(RobolectricTestRunner.class)
public class TidesWidgetTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private String today;

    @Before
    public void setUp() {
        // UTC makes the +0000 tide times print unchanged, so "00:12" stays 00:12, and it fixes
        // which calendar day counts as today.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // This is the same day string that the tide times and the predictions key use, so each
        // test's data falls on today.
        today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // Drops the cached database supplier so no helper from an earlier test carries over.
        ReactDatabaseSupplier.deleteInstance();
    }

    private String state(boolean fixed, String unit, String timeFormat, String day, String... tides) {
        // Written with single quotes and turned into double quotes at the end, so no argument may
        // contain a single quote; e.g. state(true, "m", "HH", today, t) yields
        // {"currentPort":{"name":"Napier"},"fixedCurrentPort":true,...} with the tides under
        // today's key.
        return String.format("{'currentPort':{'name':'Napier'},'fixedCurrentPort':%b,"
                + "'settings':{'settingHeightUnit':'%s','settingTimeFormat':'%s'},'currentPredictions':{'%s':[%s]}}",
                fixed, unit, timeFormat, day, String.join(",", tides)).replace('\'', '"');
    }

    private String tide(String time, String height, boolean high) {
        // The height goes in unquoted, so passing "null" yields a JSON null rather than a string.
        return String.format("{'time':'%sT%s:00.000+0000','height':%s,'high':%b}", today, time, height, high);
    }

    private String[] fourTides() {
        return new String[]{tide("00:12", "1.5", true), tide("11:30", "0.4", false),
                tide("17:45", "1.6", true), tide("23:58", "0.3", false)};
    }

    private String text(int appWidgetId, int viewId) {
        return ((TextView) view(context, appWidgetId).findViewById(viewId)).getText().toString();
    }

    private int visibility(int appWidgetId, int viewId) {
        return view(context, appWidgetId).findViewById(viewId).getVisibility();
    }

    private void assertShowsPort(int[] ids, String name) {
        for (int id : ids) {
            assertEquals(name, text(id, R.id.widget_location_name));
            assertEquals(View.VISIBLE, visibility(id, R.id.widget_refresh_button));
            // A settled widget with data shows refresh and hides the spinner and the error.
            assertEquals(View.GONE, visibility(id, R.id.widget_progress_bar));
            assertEquals(View.GONE, visibility(id, R.id.widget_tides_error_layout));
        }
    }

    @Test
    public void placedWidgetsShowTodaysTides() throws Exception {
        store(context, state(true, "m", "HH", today, fourTides()));
        int[] ids = place(context, 2);
        waitForWidgets();

        assertShowsPort(ids, "Napier");
        for (int id : ids) {
            // Formatted in UTC, the default set in setUp.
            assertEquals(new SimpleDateFormat("E d MMM yyyy").format(new Date()), text(id, R.id.widget_date));
            assertEquals("00:12", text(id, R.id.widget_tide1_time));
            assertEquals("1.5m", text(id, R.id.widget_tide1_height));
            assertEquals("HIGH", text(id, R.id.widget_tide1_high_or_low));
            assertEquals(View.VISIBLE, visibility(id, R.id.widget_tide4_layout));
            assertEquals("23:58", text(id, R.id.widget_tide4_time));
            assertEquals("0.3m", text(id, R.id.widget_tide4_height));
            assertEquals("LOW", text(id, R.id.widget_tide4_high_or_low));
        }
    }

    @Test
    public void feetTwelveHourNullHeightAndThreeRows() throws Exception {
        store(context, state(true, "ft", "hh", today,
                tide("05:12", "1.5", true), tide("11:30", "null", false), tide("17:45", "1.6", true)));
        int id = place(context, 1)[0];
        waitForWidgets();

        assertEquals("5:12 AM", text(id, R.id.widget_tide1_time));
        // 1.5 m divided by 0.3048 is 4.92 ft, shown with one decimal.
        assertEquals("4.9ft", text(id, R.id.widget_tide1_height));
        // A null height hides its field, but the row still shows LOW.
        assertEquals(View.GONE, visibility(id, R.id.widget_tide2_height));
        assertEquals("LOW", text(id, R.id.widget_tide2_high_or_low));
        // There are only three tides, so the fourth row is hidden.
        assertEquals(View.GONE, visibility(id, R.id.widget_tide4_layout));
    }

    @Test
    public void errorViewWhenPortNotFixedOrNoPredictionsForToday() throws Exception {
        for (String state : new String[]{state(false, "m", "HH", today, fourTides()),
                state(true, "m", "HH", "2000-01-01", fourTides())}) {
            store(context, state);
            // Each round places a new widget, drawn from the state just stored.
            int id = place(context, 1)[0];
            waitForWidgets();

            assertEquals(View.VISIBLE, visibility(id, R.id.widget_tides_error_layout));
            assertEquals(View.GONE, visibility(id, R.id.widget_tides_layout));
            assertEquals(View.GONE, visibility(id, R.id.widget_refresh_button));
        }
    }

    @Test
    public void refreshClickRedrawsEveryWidget() throws Exception {
        store(context, state(true, "m", "HH", today, fourTides()));
        int[] ids = place(context, 2);
        waitForWidgets();
        // INSERT OR REPLACE on the same key swaps the state, so only a redraw can show the new
        // port.
        store(context, state(true, "m", "HH", today, fourTides()).replace("Napier", "Tauranga"));

        view(context, ids[0]).findViewById(R.id.widget_refresh_button).performClick();
        waitForWidgets();

        assertShowsPort(ids, "Tauranga");
        // The click's broadcast is kept open until the redraw has run, then finished.
        ShadowBroadcastReceiver receiver = shadowOf(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)).get(0));
        assertTrue(receiver.wentAsync());
        assertTrue(((ShadowBroadcastPendingResult) Shadow.extract(receiver.getOriginalPendingResult())).getFuture().isDone());
    }

    @Test
    public void tapOnWidgetOpensTheApp() throws Exception {
        // No state is stored here, so opening the app doesn't depend on tide data.
        int id = place(context, 1)[0];
        waitForWidgets();

        view(context, id).performClick();

        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetModuleUpdateRedrawsEveryWidget() throws Exception {
        // The widgets are placed before any state exists, so the first drawing has nothing to
        // show; update() must then redraw every widget.
        int[] ids = place(context, 2);
        waitForWidgets();
        store(context, state(true, "m", "HH", today, fourTides()));

        ((WidgetModule) module(context, "Widget")).update();
        waitForWidgets();

        assertShowsPort(ids, "Napier");
    }

    @Test
    public void storageReaderTakesTheLastRowAndDefaultsMissingKeys() throws Exception {
        // An older row under a different key, written straight into AsyncStorage's table before
        // the row that store adds.
        ReactDatabaseSupplier.getInstance(context).getWritableDatabase().execSQL(
                "INSERT INTO catalystLocalStorage (key, value) VALUES (?, ?)",
                new Object[]{"earlier", new JSONObject().put("app", "{\"currentPort\":{\"name\":\"Earlier\"}}").toString()});
        store(context, "{\"currentPort\":{\"name\":\"Last\"}}");

        CatalystStorageReader reader = new CatalystStorageReader(context);

        // Both rows hold a currentPort; the reader returns the later one.
        assertEquals("Last", reader.getJsonSetting("currentPort").getString("name"));
        // Keys absent from the state read as null for JSON and false for booleans.
        assertNull(reader.getJsonSetting("settings"));
        assertFalse(reader.getBooleanSetting("fixedCurrentPort"));
    }
}
