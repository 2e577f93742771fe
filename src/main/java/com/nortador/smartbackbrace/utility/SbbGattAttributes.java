/*
 * Maps GATT UUID strings to readable names. The public constants hold the device's custom
 * characteristic UUIDs plus two standard ones. A static block fills one shared map, and lookup
 * reads from it.
 */
package com.nortador.smartbackbrace.utility;

import java.util.HashMap;

public class SbbGattAttributes {
    /**
     * The map is filled once during class initialization and is only read after that.
     */
    private static HashMap<String,String> attributes = new HashMap<>();
    /**
     * CLIENT_CHARACTERISTIC_CONFIG and SW_REVISION_STRING are never put in the map, so lookup
     * returns the caller's default for them.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static String CURRENT_STRAIN = "fe800001-c25e-415d-9932-c426e99b095c";
    public static String NUMBER_OF_SESSIONS = "fe800002-c25e-415d-9932-c426e99b095c";
    public static String SESSION_DATA_INDEX = "fe800003-c25e-415d-9932-c426e99b095c";
    public static String SESSION_DATA = "fe800004-c25e-415d-9932-c426e99b095c";
    public static String MONITORING_RULESET = "fe800005-c25e-415d-9932-c426e99b095c";
    public static String TIME_OF_DAY = "fe800006-c25e-415d-9932-c426e99b095c";
    public static String START_SESSION = "fe800007-c25e-415d-9932-c426e99b095c";
    public static String BATTERY_DATA = "fe800008-c25e-415d-9932-c426e99b095c";
    public static String CURRENT_SESSION = "fe800009-c25e-415d-9932-c426e99b095c";
    public static String SW_REVISION_STRING = "00002a28-0000-1000-8000-00805f9b34fb";

    static{
        // These two entries have no constant of their own.
        attributes.put("0000180a-0000-1000-8000-00805f9b34fb", "Device Information Service");
        attributes.put("00002a29-0000-1000-8000-00805f9b34fb", "Manufacturer Name String");
        attributes.put(CURRENT_STRAIN, "Current Strain");
        attributes.put(NUMBER_OF_SESSIONS, "Number of Sessions");
        attributes.put(SESSION_DATA_INDEX, "Session Data Index");
        attributes.put(SESSION_DATA, "Session Data");
        attributes.put(MONITORING_RULESET, "Monitoring Rule Set");
        attributes.put(TIME_OF_DAY, "Time Of Day");
        attributes.put(START_SESSION, "Start Session");
        attributes.put(BATTERY_DATA, "Battery Data");
        attributes.put(CURRENT_SESSION, "Current Session");
    }

    /**
     * Keys match only as exact strings, so the uppercase form of a stored UUID misses and yields
     * defaultName. A null uuid also yields defaultName, because HashMap.get(null) finds nothing
     * here.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
  }
