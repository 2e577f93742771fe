package com.nortador.smartbackbrace.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.nortador.smartbackbrace.activity.ISbbBluetoothService;
import com.nortador.smartbackbrace.model.MonitoringRuleset;

/**
 * Stores the current status of data
 *
 */
public class SbbApplication extends Application {

    /**
     * The Tag for logging.  
     */
    private static String TAG = SbbApplication.class.getSimpleName();
    
    /**
     * The preferences file name.  
     */
    private static String PREFS="SBBPrefs";
    
    /**
     * The bound SbbService, or null when not bound.
     */
    private ISbbBluetoothService sbbBluetoothService;
    
    /**
     * The monitoring ruleset for the current device.
     */
    private MonitoringRuleset ruleset;
    
    /**
     * Getter for the bluetoothService
     * @return bluetoothService
     */
    public ISbbBluetoothService getSbbBluetoothService() {
        return sbbBluetoothService;
    }
    
    /**
     * Setter for the bluetoothService
     * @param sbbBluetoothService
     */
    public void setSbbBluetoothService(ISbbBluetoothService sbbBluetoothService) {
        // Null means unbound. Fragments that read this in onCreate keep their copy, null or not.
        this.sbbBluetoothService = sbbBluetoothService; 
        if (this.sbbBluetoothService == null) {
            Log.d(TAG, "servcie setting to null");
        }
    }
    
    /**
     * Set ruleset
     * @param r
     */
    public void setRuleset(MonitoringRuleset r) {
        ruleset = r;
    }
    
    /**
     * Get ruleset
     * 
     * @return MonitoringRuleset
     */
    public MonitoringRuleset getRuleset() {
        return ruleset; 
    }
    
    /**
     * Get the good posture reading we are storing
     * @return the stored reading, or -1 if none is set
     */
    public int getGoodPostureReading() { 
        // -1 means no good posture has been captured, and the fragments test for it. A captured
        // reading is never negative, so it cannot be taken for -1.
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        return settings.getInt("goodPostureReading", -1);
    }

    /**
     * Set the good posture reading
     * @param i
     */
    public void setGoodPostureReading(int i) {
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("goodPostureReading", i);
        // commit() writes to disk synchronously on the calling thread. Here that is the click
        // handler's UI thread.
        editor.commit(); 
    }
    
    /**
     * Get the scale for bad to good posture (the strain delta that represents the full needle sweep).
     *  
     * @return int
     */
    public int getScale() {
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        // Defaults to 500 until a scale is saved. This value is the divisor in
        // FragUtility.strainToDegrees, so it must stay positive.
        return settings.getInt("scale", 500);
    }
    
    /**
     * Set the scale for bad to good posture (the strain delta that represents the full needle sweep).
     * @param newScale
     */
    public void setScale(int newScale) {
        SharedPreferences settings = getSharedPreferences(PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("scale", newScale);
        editor.commit();
    }
}
