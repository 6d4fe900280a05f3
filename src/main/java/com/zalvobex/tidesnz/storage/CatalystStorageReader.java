/*
 * Reads the React Native storage table once, at construction, and keeps the JSON object stored
 * under its "app" entry as the settings source. The getters then look up single keys in that
 * object. They return false or null instead of throwing when the key, its type or the whole object
 * is missing.
 */
package com.zalvobex.tidesnz.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.facebook.react.modules.storage.ReactDatabaseSupplier;

import org.json.JSONObject;

public class CatalystStorageReader {

        private Context context;

        private JSONObject appSettings;

        public CatalystStorageReader(Context context) {
            this.context = context;
            loadAppSettings();
        }

        /**
         * Each row's value is parsed as JSON and its "app" string parsed again, so the last row
         * read replaces earlier ones. A row that fails to parse ends the loop and keeps whatever
         * was set so far, possibly nothing.
         */
        private void loadAppSettings() {
            SQLiteDatabase db = ReactDatabaseSupplier.getInstance(this.context).getReadableDatabase();
            Cursor c;
            try {
                c = db.query("catalystLocalStorage", new String[]{"key", "value"}, null, null, null, null, null);
                try {
                    while (c.moveToNext()) {
                        String value = c.getString(c.getColumnIndex("value"));
                        JSONObject jObject = new JSONObject(value);

                        String appString = (String) jObject.get("app");
                        this.appSettings = new JSONObject(appString);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            } catch (Exception e) {
                // Unreadable storage leaves the settings unset
            }
        }

        /**
         * A settings object that was never loaded throws inside the try, so this returns false,
         * the same as for a missing or non-boolean key.
         */
        public Boolean getBooleanSetting(String name) {
            try {
                return this.appSettings.getBoolean(name);
            } catch (Exception e) {
                Log.e("AsyncStorageBridge", String.format("Could not get property: %s from redux. Exception: %s", name, e.getMessage()));
                return false;
            }
        }

        public JSONObject getJsonSetting(String name) {
            try {
                return this.appSettings.getJSONObject(name);
            } catch (Exception e) {
                Log.e("AsyncStorageBridge", String.format("Could not get property: %s from redux. Exception: %s", name, e.getMessage()));
                return null;
            }
        }

}
