/*
 * Tests SbbBluetoothService directly against the Brace fixture. Each test starts from a connected
 * service with its services discovered and a Recorder as its only listener. The tests plant
 * characteristic values, call the service's read or write methods, and check either what the
 * listener receives or which bytes reached the brace. They then cover command queuing, failed GATT
 * statuses and closing the link.
 */
package com.nortador.smartbackbrace.activity;

import static com.nortador.smartbackbrace.activity.Brace.uint32s;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;

import com.nortador.smartbackbrace.model.BatteryData;
import com.nortador.smartbackbrace.model.InProgressSession;
import com.nortador.smartbackbrace.model.MonitoringRuleset;
import com.nortador.smartbackbrace.model.Session;
import com.nortador.smartbackbrace.utility.SbbGattAttributes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SbbBluetoothServiceTest {

    private SbbBluetoothService service;
    private Brace brace;
    private final Recorder recorder = new Recorder();

    @Before
    public void connect() {
        brace = new Brace(Host.enableBluetooth(), "SmartBrace 1");
        service = Robolectric.setupService(SbbBluetoothService.class);
        // initialize and connect both return true once Bluetooth LE is on and the brace's address
        // is given.
        assertTrue(service.initialize());
        service.addListener(recorder.listener);
        assertTrue(service.connect(Brace.ADDRESS));
        brace.connect();
        // connect must report CONNECTED and then the discovered services, in that order and with
        // nothing else.
        assertEquals("[onConnectionStateChange CONNECTED, onServicesDiscovered]", recorder.calls.toString());
        assertEquals(SbbBluetoothService.ConnectionState.CONNECTED, service.getConnectionState());
    }

    @Test
    public void decodesWhatItReadsAndWritesWhatTheBraceExpects() {
        brace.set(SbbGattAttributes.CURRENT_STRAIN, uint32s(1234));
        // Each read answers within the call, so its value is checked straight after it.
        service.readStrain();
        assertEquals(1234, recorder.last("onReadStrain"));

        brace.set(SbbGattAttributes.NUMBER_OF_SESSIONS, uint32s(7));
        service.readNumberOfSessions();
        assertEquals(7, recorder.last("onReadNumberOfSessions"));

        // The four uint32 fields map to session number, start, duration and warnings, in that
        // order.
        brace.set(SbbGattAttributes.SESSION_DATA, uint32s(3, 100000, 135, 4));
        service.readSessionData();
        Session session = (Session) recorder.last("onReadSessionData");
        assertEquals(3, session.getSessionNumber());
        assertEquals(100000, session.getStartTime());
        assertEquals(135, session.getDuration());
        assertEquals(4, session.getNumberOfWarnings());

        brace.set(SbbGattAttributes.MONITORING_RULESET, uint32s(1000, 250, 5));
        service.readMonitoringRuleset();
        MonitoringRuleset ruleset = (MonitoringRuleset) recorder.last("onReadRuleset");
        assertEquals(1000, ruleset.getStrainOrigin());
        assertEquals(250, ruleset.getStrainDelta());
        assertEquals(5, ruleset.getConsecutive());

        // Byte 0 is 1 and byte 1 is 0, so the brace is plugged in but not charging. Bytes 2 and 3,
        // low byte first, give 0x012C = 300.
        brace.set(SbbGattAttributes.BATTERY_DATA, (byte) 1, (byte) 0, (byte) 0x2C, (byte) 0x01);
        service.readBatteryStatus();
        BatteryData battery = (BatteryData) recorder.last("onReadBatteryData");
        assertTrue(battery.isPluggedIn());
        assertFalse(battery.isCharging());
        assertEquals(300, battery.getPercentage());

        brace.set(SbbGattAttributes.CURRENT_SESSION, uint32s(5000, 9));
        service.readCurrentSession();
        InProgressSession current = (InProgressSession) recorder.last("onReadCurrentSession");
        assertEquals(5000, current.getStartTime());
        assertEquals(9, current.getNumberOfWarnings());

        // The revision is set as text, not as uint32 bytes.
        brace.get(SbbGattAttributes.SW_REVISION_STRING).setValue("2.1.0");
        service.readVersionInfo();
        assertEquals("2.1.0", recorder.last("onReadVersions"));

        // Writes go out as little-endian uint32s, the same layout that the reads decode.
        service.setMonitoringRuleset(new MonitoringRuleset(300, 40, 5));
        assertArrayEquals(uint32s(300, 40, 5), brace.written());
        service.setSessionIndex(2);
        assertArrayEquals(uint32s(2), brace.written());
    }

    @Test
    public void sendsOneCommandAtATime() {
        // The brace takes the write but has not answered it yet.
        shadowOf(brace.gatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        // The index write gets no answer, so the session read that follows has to wait in the
        // queue behind it.
        service.setSessionIndex(1);
        brace.set(SbbGattAttributes.SESSION_DATA, uint32s(2, 0, 0, 0));
        service.readSessionData();
        // No session data has arrived yet, because the read is still held behind the unanswered
        // write.
        assertFalse(recorder.calls.toString().contains("onReadSessionData"));

        // Delivering the write's success answer by hand releases the queued read, which then
        // returns session 2.
        shadowOf(brace.gatt()).getGattCallback().onCharacteristicWrite(brace.gatt(),
                brace.get(SbbGattAttributes.SESSION_DATA_INDEX), BluetoothGatt.GATT_SUCCESS);
        assertEquals(2, ((Session) recorder.last("onReadSessionData")).getSessionNumber());

        // A write that is never answered holds the queue only until the 500 ms timeout.
        service.setSessionIndex(3);
        brace.set(SbbGattAttributes.SESSION_DATA, uint32s(4, 0, 0, 0));
        service.readSessionData();
        // Session 4 arriving shows that the read went out once the timeout released the queue.
        Host.idle(500);
        assertEquals(4, ((Session) recorder.last("onReadSessionData")).getSessionNumber());
    }

    @Test
    public void failedStatusesReachTheListeners() {
        BluetoothGattCallback callback = shadowOf(brace.gatt()).getGattCallback();
        // A read answered with a failure status reaches the listeners as onErrorStatus carrying
        // that same status.
        callback.onCharacteristicRead(brace.gatt(), brace.get(SbbGattAttributes.CURRENT_STRAIN), BluetoothGatt.GATT_READ_NOT_PERMITTED);
        assertEquals(BluetoothGatt.GATT_READ_NOT_PERMITTED, recorder.last("onErrorStatus"));
        callback.onServicesDiscovered(brace.gatt(), BluetoothGatt.GATT_FAILURE);
        assertEquals(BluetoothGatt.GATT_FAILURE, recorder.last("onErrorStatus"));

        // Status 133 with a connected state still counts as a failure. Listeners get the status
        // and a DISCONNECTED change, and the service's own state follows.
        callback.onConnectionStateChange(brace.gatt(), 133, BluetoothProfile.STATE_CONNECTED);
        assertEquals(133, recorder.last("onErrorStatus"));
        assertEquals(SbbBluetoothService.ConnectionState.DISCONNECTED, recorder.last("onConnectionStateChange"));
        assertEquals(SbbBluetoothService.ConnectionState.DISCONNECTED, service.getConnectionState());
    }

    @Test
    public void disconnectsAndClosesTheLink() {
        // disconnect reports DISCONNECTED to the listeners without waiting for any callback from
        // the link.
        service.disconnect();
        assertEquals(SbbBluetoothService.ConnectionState.DISCONNECTED, recorder.last("onConnectionStateChange"));
        // The link is fetched before onUnbind so the test can check it afterwards. onUnbind is
        // expected to close it.
        BluetoothGatt gatt = brace.gatt();
        service.onUnbind(null);
        assertTrue(shadowOf(gatt).isClosed());
    }
}
