/*
 * Tests the start screen's flow: the Bluetooth checks, a timed LE scan reported through a progress
 * dialog, the connection to the brace it found, and the hand-off to monitoring. Scan results are
 * injected through the adapter shadow's registered scan callback, and the Brace fixture answers on
 * the GATT side. These tests bind the real SbbBluetoothService, so everything the screen shows
 * comes from the fixture and not from the app's mock.
 */
package com.nortador.smartbackbrace.activity;

import static com.nortador.smartbackbrace.activity.Brace.uint32s;
import static com.nortador.smartbackbrace.activity.MonitoringActivityTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.nortador.smartbackbrace.R;
import com.nortador.smartbackbrace.model.MonitoringRuleset;
import com.nortador.smartbackbrace.utility.SbbGattAttributes;
import com.nortador.smartbackbrace.utility.TimeUtility;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    private static String hudText(MainActivity activity) {
        // Finds the dialog's text view by the id that ProgressHud gives it.
        return ((TextView) activity.hud.findViewById(android.R.id.message)).getText().toString();
    }

    private static void report(BluetoothAdapter adapter, android.bluetooth.BluetoothDevice device) {
        // Delivers one result to the scan callback the shadow holds, with a fixed signal strength
        // of -60 and an empty scan record.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
    }

    @Test
    public void findsTheBraceConnectsAndOpensMonitoring() {
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 3, 10, 12, 0).getMillis());
        BluetoothAdapter adapter = Host.enableBluetooth();
        Brace brace = new Brace(adapter, "SmartBrace 1");
        Host.bind(SbbBluetoothService.class);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // A short idle lets the scan start. The version label and the dialog's text are then
        // checked before any result arrives.
        Host.idle(100);
        assertEquals("Version: 1.0", text(activity, R.id.textViewVersion));
        assertEquals("Scanning...", hudText(activity));

        report(adapter, brace.device);
        // The brace is reported twice and a device with another name once. The count of 1 shows
        // that the duplicate is merged and the other device is left out.
        report(adapter, brace.device);
        android.bluetooth.BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:CC:DD");
        shadowOf(other).setName("Headphones");
        report(adapter, other);
        assertEquals("Found 1 device", hudText(activity));

        // Ten seconds of looper time end the scan, after which the screen moves on to connecting
        // to the device it found.
        Host.idle(10000);
        assertEquals("Connecting...", hudText(activity));
        // The ruleset is planted before connect, so the reads the app makes once connected return
        // 1000, 250 and 5.
        brace.set(SbbGattAttributes.MONITORING_RULESET, uint32s(1000, 250, 5));
        brace.connect();

        MonitoringRuleset ruleset = Host.app().getRuleset();
        assertEquals(1000, ruleset.getStrainOrigin());
        assertEquals(250, ruleset.getStrainDelta());
        assertEquals(5, ruleset.getConsecutive());
        // Once connected, the app is expected to write the minutes since TimeUtility's baseline as
        // one little-endian uint32. The pinned clock keeps both sides of this comparison equal.
        assertArrayEquals(uint32s(TimeUtility.minutesSinceBaseline()), brace.written());
        assertFalse(activity.hud.isShowing());
        Host.next(activity, MonitoringActivity.class);
    }

    @Test
    public void refusedBluetoothAndEmptyScansAreReported() {
        // No Bluetooth LE, and Bluetooth off: the toast, then the request to enable it.
        Host.bind(SbbBluetoothService.class);
        // Bluetooth LE has not been enabled yet, so the feature is missing and the adapter is off.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(activity.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Cancelling the enable request leads to the error dialog, which the test identifies by
        // its title.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("Bluetooth Low Energy Error",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A scan that finds no brace; Connect scans again.
        Host.enableBluetooth();
        // A fresh activity, now with Bluetooth on and no device ever reported.
        activity = Robolectric.setupActivity(MainActivity.class);
        // The full ten-second scan runs out with nothing found, so the dialog closes and the
        // no-devices text shows.
        Host.idle(10000);
        assertFalse(activity.hud.isShowing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewNoDevicesFound).getVisibility());
        assertEquals("Connect", text(activity, R.id.buttonConnect));
        // Clicking Connect after an empty scan must start scanning again and reopen the dialog.
        activity.findViewById(R.id.buttonConnect).performClick();
        assertTrue(activity.hud.isShowing());
        assertEquals("Scanning...", hudText(activity));
    }

    @Test
    public void closingDuringTheScanOnlyStopsIt() {
        BluetoothAdapter adapter = Host.enableBluetooth();
        Brace brace = new Brace(adapter, "SmartBrace 1");
        Host.bind(SbbBluetoothService.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle(100);
        report(adapter, brace.device);
        // The screen is torn down while the scan is still running, with a brace already found.
        controller.pause().stop().destroy();

        Host.idle(10000);
        // After idling past the scan timeout, no scan callback may remain and no GATT link to the
        // brace may exist, so nothing connects after the screen is destroyed.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(shadowOf(brace.device).getBluetoothGatts().isEmpty());
    }
}
