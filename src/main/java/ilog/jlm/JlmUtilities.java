package ilog.jlm;

import java.util.Date;

/**
 * Licence facts for pages and tools.
 */
public final class JlmUtilities
{
    private static final double MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    private JlmUtilities()
    {
    }

    /**
     * The most whole days left among the valid evaluation keys of the key file, or -1 when it has
     * none.
     */
    public static int getEvalDaysLeft()
    {
        Jlm2 jlm = Jlm2.loadFromLocation(JlmLicenseChecker.getJlmLocation(), false, 0, true);
        JlmKey[] keys = jlm.getKeyArray();
        int daysLeft = -1;
        Date now = new Date();
        for (int i = 0; i < keys.length; i++)
        {
            JlmKey key = keys[i];
            if (key.getLicenseType() != 1 || !key.isNotExpired() || !key.isSignatureValid())
                continue;
            int days = key.getExpirationDate() == null ? Integer.MAX_VALUE :
                (int) Math.floor((key.getExpirationDate().getTime() - now.getTime()) / MILLIS_PER_DAY);
            if (days > daysLeft)
                daysLeft = days;
        }
        return daysLeft;
    }
}
