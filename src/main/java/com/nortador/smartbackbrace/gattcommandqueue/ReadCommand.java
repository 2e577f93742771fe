/*
 * Wraps one characteristic and, when run against a GATT client, asks that client to start reading
 * it.
 */
package com.nortador.smartbackbrace.gattcommandqueue;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

public class ReadCommand extends Command{
    private static String TAG = ReadCommand.class.getSimpleName();
    private BluetoothGattCharacteristic characteristic;

    public ReadCommand(BluetoothGattCharacteristic characteristic)
    {
        super();
        this.characteristic = characteristic;
    }

    @Override
    public void run(BluetoothGatt gatt) {
        // A null client or characteristic is logged and the command does nothing.
        if (null == gatt || null == characteristic)
        {
            Log.d(TAG, "something is null which shouldn't be");
            return;
        }
        // readCharacteristic only starts an asynchronous read; false means it could not start, and
        // the value otherwise arrives later through the GATT callback.
        if(!gatt.readCharacteristic(characteristic))
        {
            Log.d(TAG, "Error; something bad happened");
        }
    }
}
