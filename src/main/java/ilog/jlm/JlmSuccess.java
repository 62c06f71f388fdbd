/*
 * Holds what a passed check found and turns it into one message. The message opens with a sentence
 * that says whether the licence was deployed. It then adds optional sentences for an application
 * restriction, the days until expiry, the days until maintenance ends, and a note when no banner
 * is allowed.
 */
package ilog.jlm;

import java.util.List;

/**
 * A licence check that found valid keys.
 */
public class JlmSuccess extends JlmResult
{
    private final int expDays;
    private final int maintenanceDays;
    private final List applications;
    private final boolean allowsBanner;
    private final Jlm2 jlm;
    private final boolean deployed;

    /**
     * applications is null when a valid key has no application restriction; Integer.MAX_VALUE
     * days mean no end.
     */
    JlmSuccess(int expDays, int maintenanceDays, List applications, boolean allowsBanner, Jlm2 jlm, boolean deployed)
    {
        this.expDays = expDays;
        this.maintenanceDays = maintenanceDays;
        this.applications = applications;
        this.allowsBanner = allowsBanner;
        this.jlm = jlm;
        this.deployed = deployed;
    }

    public Jlm2 getJlm()
    {
        return jlm;
    }

    public String getMessage()
    {
        // deployed only chooses this opening sentence.
        StringBuffer message = new StringBuffer(deployed ?
            JlmReferences.format("A valid deployed license was found.", null) :
            JlmReferences.format("A valid license was found.", null));
        // An empty list, like null, adds no sentence; a list is shown through its toString, for
        // example [a, b].
        if (applications != null && !applications.isEmpty())
            message.append(' ').append(JlmReferences.format("It is restricted to the applications {0}.",
                new Object[] {applications}));
        // The choice pattern picks the wording: 1 gives "1 day", 0 gives "0 days" and 5 gives "5
        // days".
        if (expDays != Integer.MAX_VALUE)
            message.append(' ').append(JlmReferences.format("It expires in {0,choice,0#0 days|1#1 day|1<{0} days}.",
                new Object[] {Integer.valueOf(expDays)}));
        if (maintenanceDays != Integer.MAX_VALUE)
            message.append(' ').append(JlmReferences.format("Its maintenance ends in {0,choice,0#0 days|1#1 day|1<{0} days}.",
                new Object[] {Integer.valueOf(maintenanceDays)}));
        if (!allowsBanner)
            message.append(' ').append(JlmReferences.format("It allows no banner.", null));
        return message.toString();
    }
}
