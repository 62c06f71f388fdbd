package ilog.jlm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;

/**
 * A set of licence keys read from one place, kept in file order.
 */
public final class Jlm2
{
    /**
     * Set when the keys could not be read; checkKeys uses no such bit.
     */
    static final long KEY_FILE_ERROR = 1L << 17;

    private final URL url;
    private final LinkedList keys = new LinkedList();
    private long errorCode = 0;
    private String errorDetail = null;

    private Jlm2(URL url)
    {
        this.url = url;
    }

    static Jlm2 loadFromLocation(String location, boolean descriptor, int format, boolean located)
    {
        URL url = findResource(location);
        if (url == null)
        {
            Jlm2 jlm = new Jlm2(null);
            jlm.setError(location);
            return jlm;
        }
        return loadFromUrl(url, null, descriptor, format, located);
    }

    /**
     * Reads data, or the URL when data is null. descriptor: the text is a deploy descriptor,
     * encoded or not, whose header lines are skipped. format: 0 for a descriptor of version 1.0,
     * 1 for any other; both read the same text. located: the URL is where the keys were read
     * from, rather than a label of data handed in, and error details name it.
     */
    static Jlm2 loadFromUrl(URL url, byte[] data, boolean descriptor, int format, boolean located)
    {
        Jlm2 jlm = new Jlm2(url);
        String text;
        try
        {
            if (data == null)
            {
                DeployMarkerReader reader = new DeployMarkerReader(url, descriptor);
                if (!reader.exists())
                {
                    jlm.setError(url.toString());
                    return jlm;
                }
                text = reader.getContent();
            }
            else
                text = new String(descriptor ? JlmDeployEnigma.decode(data) : data);
        }
        catch (IOException ioe)
        {
            jlm.setError(url + ": " + ioe.getMessage());
            return jlm;
        }
        BufferedReader reader = new BufferedReader(new StringReader(text));
        int lineNumber = 0;
        try
        {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                lineNumber++;
                String trimmed = line.trim();
                if (trimmed.length() == 0 || trimmed.startsWith("#"))
                    continue;
                if (descriptor && JlmDeployTagger.isHeaderLine(line))
                    continue;
                try
                {
                    jlm.keys.add(new JlmKey(trimmed));
                }
                catch (IllegalArgumentException iae)
                {
                    jlm.keys.clear();
                    jlm.setError(JlmReferences.format(located ? "{0}, line {1}: {2}" : "line {1}: {2}",
                        new Object[] {url, Integer.valueOf(lineNumber), line}));
                    return jlm;
                }
            }
        }
        catch (IOException ioe)
        {
            // a StringReader does not fail
        }
        return jlm;
    }

    private void setError(String detail)
    {
        errorCode = KEY_FILE_ERROR;
        errorDetail = detail;
    }

    static URL findResource(String name)
    {
        return Jlm2.class.getResource(name);
    }

    long getErrorCode()
    {
        return errorCode;
    }

    String getErrorDetail()
    {
        return errorDetail;
    }

    public Collection getKeys()
    {
        return keys;
    }

    JlmKey[] getKeyArray()
    {
        return (JlmKey[]) keys.toArray(new JlmKey[0]);
    }

    public void add(JlmKey key)
    {
        keys.add(key);
    }

    public Jlm2 getEmptyCopy()
    {
        return new Jlm2(url);
    }
}
