/*
 * Wraps one characteristic and, when run, asks the GATT client to write the value currently stored
 * in that characteristic.
 */
package com.nortador.smartbackbrace.gattcommandqueue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

public class WriteCommand extends Command {
    private static String TAG = WriteCommand.class.getSimpleName();
    private BluetoothGattCharacteristic characteristic;

    public WriteCommand(BluetoothGattCharacteristic characteristic)
    {
        super();
        this.characteristic = characteristic;
    }

    @Override
    public void run(BluetoothGatt gatt) {
        // The value must already be set on the characteristic; a false return means the write did
        // not start and is only logged.
        if(!gatt.writeCharacteristic(characteristic))
        {
            Log.d(TAG, "ERROR failed to write characeristic");
        }
    }
}
