/*
 * Clears, lists and searches the app's SharedPreferences files through the activity it wraps. Some
 * methods work on fixed file names, while listSharedPreferences and removeFromAllPreferences find
 * every file in the app's shared_prefs directory and open each one by its file name without
 * ".xml". Changes are written with Editor.apply(), which updates the in-memory preferences at once
 * and writes to disk later. The boolean methods return whether anything was removed, and also
 * return false when the directory is missing or an error escapes the per-file handling.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.example.rawx.MainActivity;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

/**
 * Preference housekeeping for the activity. Every access uses Context.MODE_PRIVATE, and
 * every method catches and logs its own exceptions rather than throwing.
 */
public final class DeviceCleaner {
    /**
     * Also read by ConnectionManager, which reaches the activity through this field.
     */
    public final MainActivity activity;

    public DeviceCleaner(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Each name has its own try block, so one failing file doesn't stop the rest; files that are
     * already empty are skipped without an edit.
     */
    public void clearAllDevicePreferences() {
        Log.d("DeviceCleanup", "Clearing all device-related preferences...");
        try {
            String[] devicePrefNames = { "tcp_devices", "unified_devices", "device_list", "saved_devices", "bluetooth_devices", "usb_devices" };
            for (String prefName : devicePrefNames) {
                try {
                    SharedPreferences prefs = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                    Map<String, ?> all = prefs.getAll();
                    if (!all.isEmpty()) {
                        Log.d("DeviceCleanup", "Clearing " + prefName + " (" + all.size() + " entries)");
                        prefs.edit().clear().apply();
                    }
                } catch (Exception e) {
                    Log.e("DeviceCleanup", "Error clearing " + prefName, e);
                }
            }
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error in clearAllDeviceRelatedPreferences", e);
        }
    }

    /**
     * Touches only "tcp_devices", which clearAllDevicePreferences also clears among its six names.
     */
    public void clearLegacyTcpDevices() {
        Log.d("DeviceCleanup", "Clearing legacy TCP devices...");
        try {
            SharedPreferences legacyPrefs = activity.getSharedPreferences("tcp_devices", Context.MODE_PRIVATE);
            Map<String, ?> all = legacyPrefs.getAll();
            if (!all.isEmpty()) {
                Log.d("DeviceCleanup", "Found " + all.size() + " legacy TCP entries, clearing...");
                legacyPrefs.edit().clear().apply();
                Log.d("DeviceCleanup", "Cleared legacy TCP devices");
            } else {
                Log.d("DeviceCleanup", "No legacy TCP devices found");
            }
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error clearing legacy TCP devices", e);
        }
    }

    public void clearUnifiedDevices() {
        Log.d("DeviceCleanup", "Clearing unified devices...");
        try {
            // Unlike the methods above, this clears without checking for entries first, so it logs
            // success even when there was nothing to clear.
            SharedPreferences unifiedPrefs = activity.getSharedPreferences("unified_devices", Context.MODE_PRIVATE);
            Log.d("DeviceManager", "DeviceManager initialized");
            try {
                Log.d("DeviceManager", "Clearing all saved devices");
                unifiedPrefs.edit().clear().apply();
                Log.d("DeviceManager", "Successfully cleared all saved devices");
            } catch (Exception e) {
                Log.e("DeviceManager", "Error clearing devices", e);
            }
            Log.d("DeviceCleanup", "Cleared unified device manager");
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error clearing unified devices", e);
        }
    }

    public void logLegacyTcpDevices() {
        try {
            SharedPreferences prefs = activity.getSharedPreferences("tcp_devices", Context.MODE_PRIVATE);
            Map<String, ?> all = prefs.getAll();
            // Logs every key with its full value, without the five-entry cap or the 100-character
            // cut used by listSharedPreferences.
            Log.d("DeviceCleanup", "Legacy TCP system: " + all.size() + " entries");
            if (!all.isEmpty()) {
                for (Map.Entry<String, ?> entry : all.entrySet()) {
                    Log.d("DeviceCleanup", "  Legacy TCP: " + entry.getKey() + " = " + entry.getValue());
                }
            }
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error checking legacy TCP devices", e);
        }
    }

    // Logs every preference file with at most five of its entries
    public void listSharedPreferences() {
        try {
            // The shared_prefs directory is taken as a sibling of the files directory, since both
            // sit under the app's data directory.
            File sharedPrefsDir = new File(activity.getFilesDir().getParent(), "shared_prefs");
            if (!sharedPrefsDir.exists()) {
                Log.d("DeviceCleanup", "No shared_prefs directory found");
                return;
            }
            // listFiles returns null when the path cannot be read as a directory, and that case is
            // treated the same as having no files.
            File[] prefFiles = sharedPrefsDir.listFiles();
            if (prefFiles == null) {
                Log.d("DeviceCleanup", "No preference files found");
                return;
            }
            Log.d("DeviceCleanup", "Found " + prefFiles.length + " preference files:");
            for (File prefFile : prefFiles) {
                String name = prefFile.getName();
                String prefName = name.replace(".xml", "");
                try {
                    SharedPreferences prefs = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                    Map<String, ?> all = prefs.getAll();
                    Log.d("DeviceCleanup", "  " + prefName + " (" + all.size() + " entries):");
                    int count = 0;
                    for (Map.Entry<String, ?> entry : all.entrySet()) {
                        if (count >= 5) {
                            // Beyond five entries the rest are summed up: for example, 12 entries
                            // give five lines and "... and 7 more entries".
                            Log.d("DeviceCleanup", "    ... and " + (all.size() - 5) + " more entries");
                            break;
                        }
                        String key = entry.getKey();
                        String value = entry.getValue().toString();
                        // Values longer than 100 characters are cut to their first 100 plus "...".
                        if (value.length() > 100) value = value.substring(0, 100) + "...";
                        Log.d("DeviceCleanup", "    " + key + " = " + value);
                        count++;
                    }
                } catch (Exception e) {
                    Log.e("DeviceCleanup", "Error reading " + prefName, e);
                }
            }
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error listing shared preferences", e);
        }
    }

    public void removeFromAllPreferencesAsync(String searchTerm) {
        // Returns at once; the search is posted to the UI thread as an ActionRunnable with code
        // 10.
        activity.runOnUiThread(new UiActions.ActionRunnable(this, 10, searchTerm));
    }

    /**
     * Matches case-sensitively on substrings of both the key and the value's string form. For
     * example, "usb" matches a key "usb_port" and a value "my_usb_1" alike, and every match in
     * every file is removed.
     */
    public boolean removeFromAllPreferences(String searchTerm) {
        Log.d("DeviceCleanup", "Searching all preferences for: " + searchTerm);
        boolean foundAny = false;
        try {
            File sharedPrefsDir = new File(activity.getFilesDir().getParent(), "shared_prefs");
            if (!sharedPrefsDir.exists()) return false;
            File[] prefFiles = sharedPrefsDir.listFiles();
            if (prefFiles == null) return false;
            for (File prefFile : prefFiles) {
                String prefName = prefFile.getName().replace(".xml", "");
                try {
                    SharedPreferences prefs = activity.getSharedPreferences(prefName, Context.MODE_PRIVATE);
                    Map<String, ?> all = prefs.getAll();
                    // Removals collect in one editor per file and are applied only when something
                    // matched, so files without a match are never rewritten.
                    SharedPreferences.Editor editor = prefs.edit();
                    boolean prefModified = false;
                    Iterator<? extends Map.Entry<String, ?>> iterator = all.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, ?> entry = iterator.next();
                        String key = entry.getKey();
                        String valueStr = entry.getValue().toString();
                        if (key.contains(searchTerm) || valueStr.contains(searchTerm)) {
                            Log.d("DeviceCleanup", "Found reference in " + prefName + ": " + key + " = " + valueStr);
                            editor.remove(key);
                            prefModified = true;
                            foundAny = true;
                        }
                    }
                    if (prefModified) {
                        editor.apply();
                        Log.d("DeviceCleanup", "Modified preferences: " + prefName);
                    }
                } catch (Exception e) {
                    Log.e("DeviceCleanup", "Error checking preferences: " + prefName, e);
                }
            }
            // A file that fails is logged and skipped, so the result covers only the files that
            // could be read.
            return foundAny;
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error in removeFromAllPreferences", e);
            return false;
        }
    }

    /**
     * Uses the same matching rule as removeFromAllPreferences but only on "tcp_devices"; returns
     * true when at least one entry was removed.
     */
    public boolean removeLegacyTcpReferences(String searchTerm) {
        Log.d("DeviceCleanup", "Checking legacy TCP system for: " + searchTerm);
        try {
            SharedPreferences prefs = activity.getSharedPreferences("tcp_devices", Context.MODE_PRIVATE);
            Map<String, ?> all = prefs.getAll();
            SharedPreferences.Editor editor = prefs.edit();
            boolean found = false;
            Iterator<? extends Map.Entry<String, ?>> iterator = all.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ?> entry = iterator.next();
                String key = entry.getKey();
                String valueStr = entry.getValue().toString();
                if (key.contains(searchTerm) || valueStr.contains(searchTerm)) {
                    Log.d("DeviceCleanup", "Found legacy TCP reference: " + key + " = " + valueStr);
                    editor.remove(key);
                    found = true;
                }
            }
            if (found) {
                editor.apply();
                Log.d("DeviceCleanup", "Removed legacy TCP references for: " + searchTerm);
            }
            return found;
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error checking legacy TCP system", e);
            return false;
        }
    }
}
