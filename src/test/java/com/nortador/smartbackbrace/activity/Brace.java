/*
 * Models the brace on Robolectric's Bluetooth shadows. The constructor names a remote device and
 * fills two GATT services with characteristics. connect gives those services to the app's first
 * GATT link and reports the connection. get and set plant the values that the app's reads return,
 * and written returns what the app last wrote. gatt, connect and written each need the app to have
 * called connectGatt on this device first.
 */
package com.nortador.smartbackbrace.activity;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.nortador.smartbackbrace.utility.SbbGattAttributes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * The brace's stand-in, set up by the test alone: Robolectric's BluetoothGatt shadow, given the
 * brace's GATT services with a readable and writable characteristic under each UUID of
 * SbbGattAttributes, and the values the test sets.
 */
public final class Brace {
    public static final String ADDRESS = "00:11:22:33:AA:BB";

    public final BluetoothDevice device;
    private final BluetoothGattService sbbService = new BluetoothGattService(
            UUID.fromString("fe800000-c25e-415d-9932-c426e99b095c"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService deviceInformation = new BluetoothGattService(
            UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);

    public Brace(BluetoothAdapter adapter, String name) {
        // Tests connect the app by ADDRESS and then read the app's GATT links back through this
        // device's shadow.
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(name);
        // Every SBB characteristic goes into one service. A UUID left out here makes get return
        // null, and set then throws a NullPointerException.
        String[] uuids = {SbbGattAttributes.CURRENT_STRAIN, SbbGattAttributes.NUMBER_OF_SESSIONS,
                SbbGattAttributes.SESSION_DATA_INDEX, SbbGattAttributes.SESSION_DATA,
                SbbGattAttributes.MONITORING_RULESET, SbbGattAttributes.TIME_OF_DAY,
                SbbGattAttributes.BATTERY_DATA, SbbGattAttributes.CURRENT_SESSION};
        for (String uuid : uuids) {
            sbbService.addCharacteristic(characteristic(uuid));
        }
        deviceInformation.addCharacteristic(characteristic(SbbGattAttributes.SW_REVISION_STRING));
    }

    /**
     * Each characteristic is declared readable and writable in both its properties and its
     * permissions.
     */
    private static BluetoothGattCharacteristic characteristic(String uuid) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
    }

    /** The link that the app's connectGatt made. */
    public BluetoothGatt gatt() {
        // Index 0 is the first link that connectGatt made. If no link was made, get(0) throws
        // IndexOutOfBoundsException.
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    /** The brace answers the connection, and offers its services to the discovery that follows. */
    public void connect() {
        // Order matters here: the services must be discoverable before notifyConnection, because
        // the tests expect discovery to finish within the connection callback.
        shadowOf(gatt()).addDiscoverableService(sbbService);
        shadowOf(gatt()).addDiscoverableService(deviceInformation);
        shadowOf(gatt()).notifyConnection(ADDRESS);
    }

    public BluetoothGattCharacteristic get(String uuid) {
        BluetoothGattCharacteristic characteristic = sbbService.getCharacteristic(UUID.fromString(uuid));
        // A UUID found in neither service gives null.
        return characteristic != null ? characteristic : deviceInformation.getCharacteristic(UUID.fromString(uuid));
    }

    public void set(String uuid, byte... value) {
        get(uuid).setValue(value);
    }

    /** Little-endian uint32 fields, as the brace sends them. */
    public static byte[] uint32s(int... values) {
        // Each value takes four bytes, least significant byte first. For example, uint32s(300)
        // gives 2C 01 00 00, and a negative int goes out as its two's complement.
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) {
            buffer.putInt(value);
        }
        return buffer.array();
    }

    public byte[] written() {
        // Tests use this to check the bytes the app sent most recently.
        return shadowOf(gatt()).getLatestWrittenBytes();
    }
}
