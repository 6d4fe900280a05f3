/*
 * Draws the home-screen tide widget from stored app state: the port name, today's date and three
 * or four of today's predictions. onUpdate sets the click actions on each widget and then waits
 * two seconds. It then reads storage through CatalystStorageReader and either fills the layout and
 * calls showContent or, on any failure, calls showError. A refresh tap arrives in onReceive, which
 * shows the progress bar and calls onUpdate directly.
 */
package com.zalvobex.tidesnz.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.zalvobex.tidesnz.R;
import com.zalvobex.tidesnz.storage.CatalystStorageReader;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class AppWidgetProvider extends android.appwidget.AppWidgetProvider {

  private static final Double feetPerMeter = 3.281;

  /**
   * Parses stored prediction times, which carry milliseconds and a zone offset after the seconds.
   */
  private SimpleDateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
  /**
   * Twelve-hour display used unless settingTimeFormat is "HH"; a tide at 13:05 shows as 1:05
   * followed by the locale's PM marker.
   */
  private SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a", Locale.getDefault());
  /**
   * "HH" runs from 00 to 23, so midnight shows as 00:00.
   */
  private SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

  /**
   * Height arrives in metres as a string and is shown with one decimal. "1.5" gives "1.5m", or
   * with unit "ft" 1.5 × 3.281 = 4.9215 gives "4.9ft". Text that is not a number throws
   * NumberFormatException, which onUpdate's catch turns into the error view.
   */
  private String formatHeight(String height, String settingHeightUnit) {
    DecimalFormat df = new DecimalFormat("0.0");

    Double dHeight = Double.parseDouble(height);
    if ("ft".equals(settingHeightUnit)) {
      return df.format(dHeight * feetPerMeter) + "ft";
    } else {
      return df.format(dHeight) + "m";
    }
  }

  /**
   * Location and date become INVISIBLE and keep their space, while the tide rows and progress bar
   * are removed. The refresh button is hidden too, so the error state offers no retry control.
   */
  private void showError(RemoteViews remoteViews) {
    remoteViews.setViewVisibility(R.id.widget_location_name, View.INVISIBLE);
    remoteViews.setViewVisibility(R.id.widget_date, View.INVISIBLE);
    remoteViews.setViewVisibility(R.id.widget_tides_layout, View.GONE);
    remoteViews.setViewVisibility(R.id.widget_tides_error_layout, View.VISIBLE);

    remoteViews.setViewVisibility(R.id.widget_tides_error, View.VISIBLE);
    remoteViews.setViewVisibility(R.id.widget_refresh_button, View.GONE);
    remoteViews.setViewVisibility(R.id.widget_progress_bar, View.GONE);
  }

  /**
   * An unparsable time is logged and shown as an empty string instead of failing the whole widget.
   */
  private String formatTideTime(String tideTime, String settingTimeFormat) {
    try {
      Date tideDate = isoDateFormat.parse(tideTime);
      if ("HH".equals(settingTimeFormat)) {
        return hourFormat.format(tideDate);
      } else {
        return timeFormat.format(tideDate);
      }
    } catch (ParseException e) {
      String errorMsg = String.format("Could not format tide time. Exception: %s", e.getMessage());
      Log.e("AppWidgetProvider", errorMsg);

      return "";
    }
  }

  /**
   * Also hides the progress bar that a refresh tap showed and brings the refresh button back.
   */
  private void showContent(RemoteViews remoteViews) {
    remoteViews.setViewVisibility(R.id.widget_location_name, View.VISIBLE);
    remoteViews.setViewVisibility(R.id.widget_date, View.VISIBLE);
    remoteViews.setViewVisibility(R.id.widget_tides_layout, View.VISIBLE);
    remoteViews.setViewVisibility(R.id.widget_tides_error_layout, View.GONE);
    remoteViews.setViewVisibility(R.id.widget_progress_bar, View.GONE);
    remoteViews.setViewVisibility(R.id.widget_refresh_button, View.VISIBLE);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The base class dispatches the standard widget broadcasts, including the one sent from
    // WidgetModule, to onUpdate.
    super.onReceive(context, intent);
    if("action.REFRESH_CLICK".equals(intent.getAction())) {
      AppWidgetManager mgr=AppWidgetManager.getInstance(context);
      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget);
      ComponentName thisAppWidget =  new ComponentName(context.getPackageName(), AppWidgetProvider.class.getName());
      // Only the progress and refresh views change, and partiallyUpdateAppWidget merges them into
      // each current widget, so the shown tides stay until the delayed redraw.
      remoteViews.setViewVisibility(R.id.widget_progress_bar, View.VISIBLE);
      remoteViews.setViewVisibility(R.id.widget_refresh_button, View.GONE);

      int[] appWidgetIds = mgr.getAppWidgetIds(thisAppWidget);

      mgr.partiallyUpdateAppWidget(appWidgetIds, remoteViews);

      // Every widget is redrawn, not just the one tapped, because the refresh intent carries no
      // widget id.
      this.onUpdate(context, mgr, appWidgetIds);
    }
  }

  @Override
  public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    Calendar cal = Calendar.getInstance();
    // Captured once before the delay, so every widget in this pass uses the same day for the
    // predictions key and the shown date.
    final Date today = cal.getTime();
    // Keeps the broadcast, and so the process, alive until the delayed redraws below have run.
    // Null when onUpdate is called outside a broadcast.
    final PendingResult pendingResult = goAsync();

    for(final int appWidgetId : appWidgetIds) {

      // Request code 0 and the same intent for every widget yield one shared PendingIntent;
      // tapping the frame opens the app's launch activity.
      PendingIntent pendingAppIntent = PendingIntent.getActivity(context,0,
              context.getPackageManager().getLaunchIntentForPackage("com.zalvobex.tidesnz"), PendingIntent.FLAG_IMMUTABLE);

      Intent refreshIntent = new Intent(context,AppWidgetProvider.class);
      refreshIntent.setAction("action.REFRESH_CLICK");
      PendingIntent pendingRefreshIntent = PendingIntent.getBroadcast(context, 0,
              refreshIntent, PendingIntent.FLAG_IMMUTABLE);

      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget);
      remoteViews.setOnClickPendingIntent(R.id.widget_framelayout, pendingAppIntent);
      remoteViews.setOnClickPendingIntent(R.id.widget_refresh_button, pendingRefreshIntent);

      // Created without a looper argument, so it posts to the thread running onUpdate, which for
      // broadcasts is the main thread.
      Handler handler = new Handler();

      handler.postDelayed(() -> {
        // Storage is read fresh for each widget, after the two-second wait.
        CatalystStorageReader storageReader = new CatalystStorageReader(context);

        JSONObject currentPort = storageReader.getJsonSetting("currentPort");
        JSONObject currentPredictions = storageReader.getJsonSetting("currentPredictions");
        JSONObject settings = storageReader.getJsonSetting("settings");
        Boolean fixedCurrentPort = storageReader.getBooleanSetting("fixedCurrentPort");

        try {
          // getBooleanSetting gives false when the flag is missing, so an unknown state also shows
          // the error view.
          if (!fixedCurrentPort) {
            throw new Exception("Current port being shown requires fixing");
          }

          String settingHeightUnit = settings.getString("settingHeightUnit");
          String settingTimeFormat = settings.getString("settingTimeFormat");

          SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
          // Predictions are keyed by today's local date as yyyy-MM-dd. A missing key throws here,
          // as missing settings or port data do above and below, and leads to the error view.
          JSONArray todaysPredictions = currentPredictions.getJSONArray(sdf.format(today));

          remoteViews.setTextViewText(R.id.widget_location_name, currentPort.getString("name"));

          SimpleDateFormat todayFormat = new SimpleDateFormat("E d MMM yyyy", Locale.getDefault());
          String todayFormatted = todayFormat.format(today);
          remoteViews.setTextViewText(R.id.widget_date, todayFormatted);

          // The first three predictions are required; with fewer, getJSONObject throws and the
          // error view is shown instead.
          JSONObject tide1 = todaysPredictions.getJSONObject(0);
          remoteViews.setTextViewText(R.id.widget_tide1_time, formatTideTime(tide1.getString("time"), settingTimeFormat));
          // A null height hides that height field instead of formatting it.
          if (!tide1.isNull("height")) {
            remoteViews.setViewVisibility(R.id.widget_tide1_height, View.VISIBLE);
            remoteViews.setTextViewText(R.id.widget_tide1_height, formatHeight(tide1.getString("height"), settingHeightUnit));
          } else {
            remoteViews.setViewVisibility(R.id.widget_tide1_height, View.GONE);
          }
          remoteViews.setTextViewText(R.id.widget_tide1_high_or_low, tide1.getBoolean("high") ? "HIGH" : "LOW");

          JSONObject tide2 = todaysPredictions.getJSONObject(1);
          remoteViews.setTextViewText(R.id.widget_tide2_time, formatTideTime(tide2.getString("time"), settingTimeFormat));
          if (!tide2.isNull("height")) {
            remoteViews.setViewVisibility(R.id.widget_tide2_height, View.VISIBLE);
            remoteViews.setTextViewText(R.id.widget_tide2_height, formatHeight(tide2.getString("height"), settingHeightUnit));
          } else {
            remoteViews.setViewVisibility(R.id.widget_tide2_height, View.GONE);
          }
          remoteViews.setTextViewText(R.id.widget_tide2_high_or_low, tide2.getBoolean("high") ? "HIGH" : "LOW");

          JSONObject tide3 = todaysPredictions.getJSONObject(2);
          remoteViews.setTextViewText(R.id.widget_tide3_time, formatTideTime(tide3.getString("time"), settingTimeFormat));
          if (!tide3.isNull("height")) {
            remoteViews.setViewVisibility(R.id.widget_tide3_height, View.VISIBLE);
            remoteViews.setTextViewText(R.id.widget_tide3_height, formatHeight(tide3.getString("height"), settingHeightUnit));
          } else {
            remoteViews.setViewVisibility(R.id.widget_tide3_height, View.GONE);
          }
          remoteViews.setTextViewText(R.id.widget_tide3_high_or_low, tide3.getBoolean("high") ? "HIGH" : "LOW");

          // The fourth slot is optional, and its whole row is removed when today has only three
          // predictions.
          if (todaysPredictions.length() > 3) {
            remoteViews.setViewVisibility(R.id.widget_tide4_layout, View.VISIBLE);
            JSONObject tide4 = todaysPredictions.getJSONObject(3);
            remoteViews.setTextViewText(R.id.widget_tide4_time, formatTideTime(tide4.getString("time"), settingTimeFormat));
            if (!tide4.isNull("height")) {
              remoteViews.setViewVisibility(R.id.widget_tide4_height, View.VISIBLE);
              remoteViews.setTextViewText(R.id.widget_tide4_height, formatHeight(tide4.getString("height"), settingHeightUnit));
            } else {
              remoteViews.setViewVisibility(R.id.widget_tide4_height, View.GONE);
            }
            remoteViews.setTextViewText(R.id.widget_tide4_high_or_low, tide4.getBoolean("high") ? "HIGH" : "LOW");
          } else {
            remoteViews.setViewVisibility(R.id.widget_tide4_layout, View.GONE);
          }

          showContent(remoteViews);

          // Instruct the widget manager to update the widget
          appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        } catch (Exception e) {
          Log.e("TAG", e.getMessage());

          // Any exception above lands here, including the deliberate one for an unfixed port. Text
          // already set stays in the views, but the error layout replaces the tide rows.
          showError(remoteViews);
          appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        }
      }, 2000);
    }
    // Posted after the per-widget redraws with the same delay on the same thread, so the broadcast
    // is finished once they have run.
    if (pendingResult != null) {
      new Handler().postDelayed(pendingResult::finish, 2000);
    }
  }
}
