/*
 * Writes a deploy descriptor for a jar and parses one back. getDeployBuffer joins a version,
 * application and size header with the keys of a JlmDeploySuccess, and puts a CRC32 line between
 * them. An instance wraps a descriptor's text and pulls header values out of it line by line.
 * getComputedChecksum drops the checksum line and hashes the rest again, so a caller can compare
 * the result with getExpectedChecksum. The static licence methods only pass through to
 * JlmLicenseChecker.
 */
package ilog.jlm;

import java.io.File;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.zip.CRC32;

/**
 * Builds and reads the deploy descriptor: header lines, each a prefix and its value, then the
 * deployed keys as they were read.
 */
public final class JlmDeployTagger
{
    static final String VERSION_PREFIX = "ILOG-DEPLOY v";
    static final String APPLICATION_PREFIX = "Application: ";
    static final String SIZE_PREFIX = "Size: ";
    static final String CHECKSUM_PREFIX = "Checksum: ";
    /**
     * isHeaderLine matches a line against these by prefix, so Jlm2 skips such lines when it reads
     * keys.
     */
    private static final String[] HEADER_PREFIXES = {VERSION_PREFIX, APPLICATION_PREFIX, SIZE_PREFIX, CHECKSUM_PREFIX};
    // Jlm2 reads the keys of every descriptor version alike.
    private static final String DESCRIPTOR_VERSION = "1.0";

    private final String descriptor;

    JlmDeployTagger(String descriptor)
    {
        this.descriptor = descriptor;
    }

    public static String getDeployBuffer(String jarFileName, String applicationName, JlmDeploySuccess success)
        throws JlmTaggerException
    {
        int[] stats;
        try
        {
            // A jar path that cannot become a URL is treated like a null from computeZipStats, and
            // both end in JlmTaggerException.
            stats = JlmLicenseChecker.computeZipStats(new File(jarFileName).toURI().toURL());
        }
        catch (MalformedURLException mue)
        {
            stats = null;
        }
        if (stats == null)
            throw new JlmTaggerException(JlmReferences.format("{0} could not be read.", new Object[] {jarFileName}));
        StringBuffer keys = new StringBuffer();
        // Keys go out in the order the Jlm2 holds them, each as its original line followed by a
        // newline.
        for (Iterator it = success.getJlm().getKeys().iterator(); it.hasNext(); )
            keys.append(((JlmKey) it.next()).getLine()).append('\n');
        String header = VERSION_PREFIX + DESCRIPTOR_VERSION + "\n"
            + APPLICATION_PREFIX + JlmApplicationName.normalize(applicationName) + "\n"
            + SIZE_PREFIX + stats[0] + "\n";
        // The hash covers the header and keys but not the checksum line, which is then placed
        // between them; getComputedChecksum removes that line again to rebuild the same text.
        int checksum = checksum(header + keys);
        return header + CHECKSUM_PREFIX + Integer.toHexString(checksum) + "\n" + keys;
    }

    /**
     * CRC32 of the descriptor text without its checksum line.
     */
    private static int checksum(String text)
    {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        return (int) crc.getValue();
    }

    static boolean isHeaderLine(String line)
    {
        for (int i = 0; i < HEADER_PREFIXES.length; i++)
            if (line.startsWith(HEADER_PREFIXES[i]))
                return true;
        return false;
    }

    /**
     * The rest of the first line that starts with prefix, or null.
     */
    String getValue(String prefix)
    {
        // The first line with the prefix wins, and a later duplicate is ignored.
        String[] lines = descriptor.split("\n");
        for (int i = 0; i < lines.length; i++)
            if (lines[i].startsWith(prefix))
                return lines[i].substring(prefix.length());
        return null;
    }

    String getApplicationName()
    {
        return getValue(APPLICATION_PREFIX);
    }

    /**
     * -1 when the size line is missing or not a number.
     */
    int getSize()
    {
        try
        {
            return Integer.parseInt(getValue(SIZE_PREFIX));
        }
        catch (NumberFormatException nfe)
        {
            return -1;
        }
    }

    /**
     * 0 when the checksum line is missing or not a number.
     */
    int getExpectedChecksum()
    {
        try
        {
            // Integer.toHexString writes the checksum unsigned, so -1 comes back as "ffffffff",
            // which is too large for Integer.parseInt; reading it as a long and narrowing gives -1
            // again. A missing line passes null, which also ends here with 0.
            return (int) Long.parseLong(getValue(CHECKSUM_PREFIX), 16);
        }
        catch (NumberFormatException nfe)
        {
            return 0;
        }
    }

    int getComputedChecksum()
    {
        StringBuffer text = new StringBuffer();
        String[] lines = descriptor.split("\n");
        for (int i = 0; i < lines.length; i++)
            if (!lines[i].startsWith(CHECKSUM_PREFIX))
                text.append(lines[i]).append('\n');
        return checksum(text.toString());
    }

    public static String getLicenseFile()
    {
        return JlmLicenseChecker.getJlmLocation();
    }

    public static void setLicenseFile(String location)
    {
        JlmLicenseChecker.setJlmLocation(location);
    }

    public static JlmResult checkValidDeploymentLicense(String applicationName)
    {
        return JlmLicenseChecker.checkLicenseForApplication(applicationName);
    }
}
