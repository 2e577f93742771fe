/*
 * Declares what the activities use to drive the brace's Bluetooth link: connecting, requesting
 * data whose replies arrive through registered SbbListener callbacks, writing settings, and
 * reporting the connection state.
 */
package com.nortador.smartbackbrace.activity;

import android.bluetooth.BluetoothGattCharacteristic;

import com.nortador.smartbackbrace.model.MonitoringRuleset;

import java.util.HashMap;

public interface ISbbBluetoothService {
    boolean initialize();
    boolean connect(String deviceAddress);
    void disconnect();
    void readNumberOfSessions();
    void readSessionData();
    /**
     * Chooses which stored session readSessionData fetches; HistoryActivity sets it before each
     * read.
     */
    void setSessionIndex(int index);
    void setTimeOfDay(int timeOfDay);
    void readMonitoringRuleset();
    void setMonitoringRuleset(MonitoringRuleset monitoringRuleset);
    void readBatteryStatus();
    void readStrain();
    void readCurrentSession();
    void readVersionInfo();
    SbbBluetoothService.ConnectionState getConnectionState();
    void addListener(SbbBluetoothService.SbbListener sbbListener);
    void removeListener(SbbBluetoothService.SbbListener sbbListener);

    HashMap<String, BluetoothGattCharacteristic> getCharacteristics();
}
