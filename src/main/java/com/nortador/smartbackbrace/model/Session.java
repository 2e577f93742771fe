/*
 * Immutable record of one stored session: its number, start time, duration and warning count.
 */
package com.nortador.smartbackbrace.model;

public class Session{
        private int sessionNumber;
        private int startTime;
        private int duration;
        private int numberOfWarnings;

    /**
     * The parameter named warnings fills numberOfWarnings; values are stored exactly as given,
     * with no range checks.
     */
    public Session(int sessionNumber, int startTime, int duration, int warnings)
    {
        this.sessionNumber = sessionNumber;
        this.startTime = startTime;
        this.duration = duration;
        this.numberOfWarnings = warnings;
    }

    public int getDuration()
    {
        return duration;
    }

    public int getNumberOfWarnings()
    {
        return numberOfWarnings;
    }

    public int getSessionNumber()
    {
        return sessionNumber;
    }

    public int getStartTime()
    {
        return startTime;
    }


}
