/*
 * Static Bluetooth availability checks built around an adapter that may be null.
 * getBluetoothAdapter obtains the adapter, and the other methods treat null as meaning no
 * Bluetooth, so they can take its result directly.
 */
package com.nortador.smartbackbrace.utility;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public class BleUtility {
    /**
     * The private constructor allows static use only.
     */
    private BleUtility(){};

    public static boolean deviceSupportsBluetooth(Context context, BluetoothAdapter bluetoothAdapter)
    {
        return !(null == bluetoothAdapter);
    }

    public static boolean deviceSupportsBluetoothLowEnergy(Context context, BluetoothAdapter bluetoothAdapter)
    {
        // Requires both a non-null adapter and the system's Bluetooth LE feature flag, and the
        // adapter check runs first.
        return deviceSupportsBluetooth(context,bluetoothAdapter) && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBluetoothEnabled(Context context, BluetoothAdapter bluetoothAdapter)
    {
        // Checking for an adapter first avoids calling isEnabled on null.
        return deviceSupportsBluetooth(context, bluetoothAdapter) ? bluetoothAdapter.isEnabled(): false;
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothAdapter bluetoothAdapter;
        // From API 18 the adapter comes from the BluetoothManager system service; older releases
        // use the static default adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        return bluetoothAdapter;
    }
}
