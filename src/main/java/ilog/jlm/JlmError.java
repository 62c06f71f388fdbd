/*
 * Turns the flag word of a failed check into one message. It starts with a sentence that names the
 * application when one is known, then adds a sentence for each recognised bit in a fixed order,
 * then at most one contact sentence, chosen by which of provider and OEM name are present. Besides
 * single bits, the flag word carries the key's type bits from bit 32 and a date number from bit 38
 * up, which getMessage unpacks for its sentences.
 */
package ilog.jlm;

/**
 * A failed licence check. Each flag bit set by the checker or by the key file adds a sentence.
 */
public class JlmError extends JlmResult
{
    /**
     * Index i names bit i of a type mask; bits beyond the fourth have no name and are left out.
     */
    private static final String[] TYPE_NAMES = {"evaluation", "site", "runtime", "node"};

    private final long flags;
    private final int acceptedTypes;
    private final String detail;
    private final String applicationName;
    private final String provider;
    private final String oemName;

    JlmError(long flags, int acceptedTypes, int today, Jlm2 jlm, String detail, String applicationName, String provider, String oemName)
    {
        this.flags = flags;
        this.acceptedTypes = acceptedTypes;
        this.detail = detail;
        this.applicationName = applicationName;
        this.provider = provider;
        this.oemName = oemName;
    }

    private boolean has(long bit)
    {
        return (flags & bit) != 0;
    }

    /**
     * The names of the types whose bits are set, such as "site, node".
     */
    private static String typeNames(long types)
    {
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < TYPE_NAMES.length; i++)
        {
            if ((types & (1 << i)) == 0)
                continue;
            if (names.length() > 0)
                names.append(", ");
            names.append(TYPE_NAMES[i]);
        }
        // An empty mask gives "none", so the sentence never shows an empty list; a mask of 0b1010
        // gives "site, node".
        return names.length() > 0 ? names.toString() : "none";
    }

    public String getMessage()
    {
        StringBuffer message = new StringBuffer(applicationName == null ?
            JlmReferences.format("The license check failed.", null) :
            JlmReferences.format("The license check failed for the application \"{0}\".", new Object[] {applicationName}));
        if (has(1L << 16))
            append(message, "No valid license key was found.", null);
        if (has(Jlm2.KEY_FILE_ERROR))
            append(message, "The license keys could not be read: {0}.", new Object[] {detail});
        if (has(1L << 15))
            append(message, "The license key has expired.", null);
        if (has(1L << 25))
            append(message, "The license key type ({0}) is not accepted here; accepted types: {1}.",
                new Object[] {typeNames((flags >>> 32) & 0x3F), typeNames(acceptedTypes)});
        if (has(1L << 23))
            append(message, "The license key is for another product.", null);
        if (has(1L << 19))
            append(message, "The license key is for an older version of the product.", null);
        if (has(1L << 20))
            append(message, "The license key is for another application.", null);
        if (has(1L << 24))
            append(message, "The license key is bound to an application, but no application name was registered.", null);
        if (has(1L << 18))
            append(message, "The license key is bound to another host.", null);
        if (has(1L << 21) || has(1L << 26))
        {
            // The shift keeps only the bits from 38 up, read as a yyyyMMdd number and split by
            // division into year, month and day for the patterns.
            int date = (int) (flags >>> 38);
            Object[] day = new Object[] {Integer.valueOf(date / 10000), Integer.valueOf(date / 100 % 100), Integer.valueOf(date % 100)};
            // When both bits are set, only the stricter sentence about later releases is added.
            if (has(1L << 26))
                append(message, "Maintenance ended on {0,number,#}-{1,number,00}-{2,number,00}, and the license does not cover releases made after that date.", day);
            else
                append(message, "Maintenance ended on {0,number,#}-{1,number,00}-{2,number,00}.", day);
        }
        if (provider != null && oemName != null)
            append(message, "Please contact {0} about a license for {1}.", new Object[] {provider, oemName});
        else if (provider != null)
            append(message, "Please contact {0} about a license.", new Object[] {provider});
        else if (oemName != null)
            append(message, "Please contact the provider of {0} about a license.", new Object[] {oemName});
        return message.toString();
    }

    private static void append(StringBuffer message, String pattern, Object[] arguments)
    {
        // Each sentence after the first is joined to the message with a single space.
        message.append(' ').append(JlmReferences.format(pattern, arguments));
    }
}
