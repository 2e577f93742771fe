/*
 * Shows a list of Bluetooth devices in a ListView, one platform two-line row per device, with the
 * name on the top line and the address below it.
 */
package com.nortador.smartbackbrace.activity;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

// An ArrayAdapter that shows the found devices, name over address, in a ListView.
public class DevicesAdapter extends ArrayAdapter<BluetoothDevice> {
    private LayoutInflater inflater;

    public DevicesAdapter(Context context, ArrayList<BluetoothDevice> devices) {
        super(context, android.R.layout.simple_list_item_2, devices);
        inflater = LayoutInflater.from(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when the ListView passes one. Only a fresh row is inflated,
        // with attachToRoot false because the ListView attaches the row itself.
        if (null == convertView) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        // A device with no name gets setText(null), which leaves the top line empty.
        BluetoothDevice device = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(device.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(device.getAddress());
        return convertView;
    }
}
