/*
 * Immutable record of a running session: its start time and the number of warnings counted so far.
 */
package com.nortador.smartbackbrace.model;

public class InProgressSession {
    private int startTime;
    private int numberOfWarnings;

    public InProgressSession(int startTime, int numberOfWarnings)
    {
        this.startTime = startTime;
        this.numberOfWarnings = numberOfWarnings;
    }

    public int getStartTime()
    {
        return startTime;
    }

    public int getNumberOfWarnings()
    {
        return numberOfWarnings;
    }
}
