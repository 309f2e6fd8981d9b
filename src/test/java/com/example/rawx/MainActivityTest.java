/*
 * Robolectric tests of the main screen. Before each test, a fresh MainActivity is built and four
 * SharedPreferences files are seeded with known entries. The tests then drive the activity through
 * its buttons, session dialogs and options menu as a user would. Incoming data goes straight into
 * connectionManager.checkUbxData, and the main looper is idled or advanced by hand, so posted UI
 * work and session timers run at known points. Results are read back from the status line, the
 * latest toast, the preference files, the DeviceCleanup log and files in the external files
 * directory.
 */
package com.example.rawx;

import static com.example.rawx.TestSupport.UBX_FRAME;
import static com.example.rawx.TestSupport.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be found and clicked right away.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The seeds are chosen so that Base is a key in tcp_devices and unified_devices and the
        // value of settings/last, while the Rover and theme entries must survive the forget and
        // clear tests.
        String[][] entries = {{"tcp_devices", "Base", "base.local:2101"}, {"tcp_devices", "Rover", "rover.local:2101"},
                {"unified_devices", "Base", "base.local:5000"}, {"device_list", "Rover", "USB"},
                {"settings", "last", "Base"}, {"settings", "theme", "dark"}};
        // commit() writes synchronously, so every seeded entry is present before the test body
        // reads the files.
        for (String[] e : entries) activity.getSharedPreferences(e[0], Context.MODE_PRIVATE).edit().putString(e[1], e[2]).commit();
    }

    @Test
    public void startsWithItsButtonsAndStatusLineAndCleansUpWhenDestroyed() {
        // ids and texts are index-aligned: each view must show the text at the same index.
        int[] ids = {R.id.devices_button, R.id.countdown_button, R.id.static_button, R.id.disconnect_button, R.id.status};
        String[] texts = {"Devices", "Countdown", "Static", "Disconnect", "Not connected"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) activity.findViewById(ids[i])).getText().toString());
        }
        // Destroying the activity must shut down the connection manager's executor.
        controller.destroy();
        assertTrue(activity.connectionManager.executor.isShutdown());
    }

    @Test
    public void acceptsOnlyUbxLikeData() {
        // Each case pairs input bytes with whether they must be accepted. Binary bytes and a start
        // other than '$' are accepted, while a '$' start (as in the NMEA sentence) and an empty
        // array are not.
        Object[][] cases = {
                {new byte[] {1, 2, 3, (byte) 0x80, (byte) 0x81, (byte) 0x82, (byte) 0x83, (byte) 0x84}, true},
                {new byte[] {'A', 'B', 'C', 1, 2, 3}, true},
                {new byte[] {'$', 'G', 'P', 1, 2, 3}, false},
                {"$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n".getBytes(), false},
                {new byte[0], false}};
        for (Object[] c : cases) {
            // A new dialog is opened for each case, and dismissed at the end of it, so one case's
            // acceptance cannot carry into the next.
            UnifiedDeviceDialogFragment dialog = TestSupport.openDeviceDialog(activity);
            // Acceptance is observed as this flag being cleared by the check.
            dialog.waitingForData = true;
            activity.connectionManager.checkUbxData((byte[]) c[0]);
            // Runs any work the check posted to the main looper before the flag is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[1], !dialog.waitingForData);
            dialog.dismiss();
        }
    }

    /** Opens a session dialog with its button, fills it and presses OK. */
    private DialogFragment fillSession(String tag, String name, String time, String height, boolean autoSave) {
        // Any tag other than "static" presses the countdown button, and the fragment is then
        // looked up under the same tag.
        activity.findViewById(tag.equals("static") ? R.id.static_button : R.id.countdown_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        Dialog dialog = fragment.requireDialog();
        int[] fields = {R.id.name_input, R.id.time_input, R.id.height_input};
        String[] texts = {name, time, height};
        for (int i = 0; i < fields.length; i++) ((EditText) dialog.findViewById(fields[i])).setText(texts[i]);
        ((CheckBox) dialog.findViewById(R.id.auto_save)).setChecked(autoSave);
        dialog.findViewById(R.id.ok_button).performClick();
        // Idling after OK lets either the validation toast or the session start run before the
        // caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    @Test
    public void countdownWithAutoSaveKeepsWhatArrived() throws Exception {
        // Worked example: height "1.5" must appear with two decimals as "height 1.50 m", and the
        // countdown lasts 3 s.
        fillSession("countdown", "P1", "3", "1.5", true);
        assertTrue(status(activity), status(activity).contains("height 1.50 m"));
        activity.connectionManager.checkUbxData(UBX_FRAME);
        // Advancing the clock 4 s passes the 3 s countdown. Afterwards data handling must be off
        // and P1.ubx must hold exactly the 12 bytes fed in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(MainActivity.shouldHandleData(activity));
        assertArrayEquals(UBX_FRAME, Files.readAllBytes(new File(activity.getExternalFilesDir(null), "P1.ubx").toPath()));
        assertEquals("Session saved: P1.ubx", status(activity));
    }

    @Test
    public void staticSessionWithoutAutoSaveLeavesNoFile() {
        fillSession("static", "Track", "2", "0.8", false);
        activity.connectionManager.checkUbxData(UBX_FRAME);
        File file = new File(activity.getExternalFilesDir(null), "Track.ubx");
        // The file exists while the 2 s session is recording, even though auto-save is off.
        assertTrue(file.exists());
        // After 3 s the session has ended, the unsaved file must be deleted, and the status must
        // say it was not saved.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(file.exists());
        assertTrue(status(activity), status(activity).contains("not saved"));
    }

    @Test
    public void invalidSessionInputGivesItsToastAndStartsNothing() {
        // Each row is tag, name, time, height and expected toast. The rows cover an empty name, a
        // zero countdown, a blank height and a negative height. The countdown messages are English
        // and the static ones Italian.
        String[][] cases = {
                {"countdown", "", "5", "1", "Fill all fields: Start point, Countdown, Instrument height"},
                {"countdown", "P", "0", "1", "Enter valid positive numbers (countdown > 0 s, height > 0 m)"},
                {"static", "P", "5", " ", "Completa tutti i campi (Name point/track, Duration, Instrument height)"},
                {"static", "P", "5", "-1", "Inserisci numeri positivi (altezza > 0 m)"}};
        for (String[] c : cases) {
            DialogFragment dialog = fillSession(c[0], c[1], c[2], c[3], true);
            assertEquals(c[4], ShadowToast.getTextOfLatestToast());
            // A rejected input must leave the dialog showing.
            assertTrue(dialog.requireDialog().isShowing());
            dialog.dismiss();
        }
        // After all four rejected inputs, no session may be handling data.
        assertFalse(MainActivity.shouldHandleData(activity));
    }

    private Map<String, ?> prefs(String file) {
        return activity.getSharedPreferences(file, Context.MODE_PRIVATE).getAll();
    }

    private void select(int item) {
        // Invokes the options-menu item as if the user chose it; the call returns false when
        // nothing handled the item, which fails the test.
        assertTrue(activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, item, 0));
    }

    private void forget(int item, String term) {
        select(item);
        // The forget items open an AlertDialog whose custom view is a single EditText for the
        // search term.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(term);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void clearingMenuItemsEmptyTheFilesTheyNameAndKeepTheOthers() {
        // The order matters: each step checks that the file it names is empty while the file
        // cleared next still holds its seeds (2 entries in tcp_devices, then 1 in device_list).
        // clear_all must still keep both settings entries.
        select(R.id.clear_saved);
        assertTrue(prefs("unified_devices").isEmpty());
        assertEquals(2, prefs("tcp_devices").size());
        select(R.id.clear_legacy_tcp);
        assertTrue(prefs("tcp_devices").isEmpty());
        assertEquals(1, prefs("device_list").size());
        select(R.id.clear_all);
        assertTrue(prefs("device_list").isEmpty());
        assertEquals(2, prefs("settings").size());
    }

    @Test
    public void forgetDeviceRemovesMatchingKeysInEveryFile() {
        // Forgetting Base removes it as a key from tcp_devices and unified_devices and removes
        // settings/last, whose value is Base. Rover=USB in device_list stays.
        forget(R.id.forget_device, "Base");
        assertEquals(Map.of("Rover", "rover.local:2101"), prefs("tcp_devices"));
        assertTrue(prefs("unified_devices").isEmpty());
        assertEquals(Map.of("theme", "dark"), prefs("settings"));
        assertEquals(1, prefs("device_list").size());
    }

    @Test
    public void forgetLegacyTcpDeviceTouchesOnlyTcpDevices() {
        // The term "base.local" matches the stored value "base.local:2101". A second attempt finds
        // nothing and shows the no-match toast instead.
        forget(R.id.forget_legacy_tcp, "base.local");
        assertEquals("Removed legacy TCP device: base.local", ShadowToast.getTextOfLatestToast());
        assertEquals(Map.of("Rover", "rover.local:2101"), prefs("tcp_devices"));
        assertEquals(1, prefs("unified_devices").size());
        forget(R.id.forget_legacy_tcp, "base.local");
        assertEquals("No legacy TCP device matches: base.local", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loggingMenuItemsWriteTheEntriesTheyList() {
        select(R.id.log_legacy_tcp);
        select(R.id.list_preferences);
        // All DeviceCleanup messages are joined with newlines, so a check such as "settings (2
        // entries):\n" can span from one message into the next.
        String log = ShadowLog.getLogsForTag("DeviceCleanup").stream().map(item -> item.msg)
                .collect(Collectors.joining("\n"));
        assertTrue(log, log.contains("  Legacy TCP: Rover = rover.local:2101"));
        assertTrue(log, log.contains("  settings (2 entries):\n"));
        assertTrue(log, log.contains("    theme = dark"));
    }
}
