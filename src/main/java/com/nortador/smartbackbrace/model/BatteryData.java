/*
 * Immutable snapshot of battery state: whether it is plugged in, whether it is charging, and a
 * charge percentage.
 */
package com.nortador.smartbackbrace.model;

public class BatteryData {
    private boolean isCharging;
    private int percentage;
    private boolean isPluggedIn;

    /**
     * The argument order is plugged-in, charging, percentage, which differs from the field order.
     */
    public BatteryData(boolean isPluggedIn, boolean isCharging, int percentage){
        this.isPluggedIn = isPluggedIn;
        this.isCharging = isCharging;
        this.percentage = percentage;

    }

    public boolean isCharging()
    {
        return isCharging;
    }
    public int getPercentage()
    {
        return percentage;
    }

    public boolean isPluggedIn() {
        return isPluggedIn;
    }
}
