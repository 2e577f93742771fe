/*
 * Mutable holder for three integer settings: a strain origin, a strain delta and a consecutive
 * count. Each one can be read through its getter and replaced through its setter.
 */
package com.nortador.smartbackbrace.model;

public class MonitoringRuleset {
    private int strainOrigin;
    private int strainDelta;
    private int consecutive;

    public MonitoringRuleset(int strainOrigin, int strainDelta, int consecutive)
    {
        this.strainOrigin = strainOrigin;
        this.strainDelta = strainDelta;
        this.consecutive = consecutive;
    }

    public int getStrainOrigin()
    {
        return strainOrigin;
    }
    public int getStrainDelta()
    {
        return strainDelta;
    }
    public int getConsecutive() { return consecutive; }

    public void setStrainDelta(int delta)
    {
        strainDelta = delta;
    }

    /**
     * The Integer argument is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setStrainOrigin(Integer origin)
    {
        strainOrigin = origin;
    }

    public void setConsecutive(int consecutive)
    {
        this.consecutive = consecutive;
    }
}
