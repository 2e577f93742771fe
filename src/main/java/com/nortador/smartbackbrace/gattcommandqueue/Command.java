/*
 * Base type for queued GATT operations; run does nothing by default.
 */
package com.nortador.smartbackbrace.gattcommandqueue;

import android.bluetooth.BluetoothGatt;

public abstract class Command {


    public void run(BluetoothGatt gatt){

    }
}
