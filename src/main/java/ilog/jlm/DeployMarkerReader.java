/*
 * Reads the whole entry at a URL into a string once, in the constructor, and remembers whether the
 * entry was there at all; the getters only report that result. With decode set, data that starts
 * with the encoding header is turned back into text, and other data is kept as it is.
 */
package ilog.jlm;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the deploy descriptor, or any other entry, at a URL such as jar:file:/a.jar!/entry.
 */
final class DeployMarkerReader
{
    /**
     * Cleared only when opening the entry reports FileNotFoundException; any other IOException
     * leaves the constructor instead.
     */
    private boolean exists = true;
    private String content = "";

    /**
     * decode: an encoded descriptor is decoded.
     */
    DeployMarkerReader(URL url, boolean decode) throws IOException
    {
        byte[] data;
        try
        {
            URLConnection connection = url.openConnection();
            // Asks the connection not to use a cached copy, so each reader sees the entry as it is
            // now.
            connection.setUseCaches(false);
            InputStream in = connection.getInputStream();
            try
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read = in.read(buffer); read != -1; read = in.read(buffer))
                    out.write(buffer, 0, read);
                data = out.toByteArray();
            }
            finally
            {
                in.close();
            }
        }
        catch (FileNotFoundException fnfe)
        {
            exists = false;
            return;
        }
        if (decode)
            data = JlmDeployEnigma.decode(data);
        // the default charset, as JlmDeploy writes the descriptor
        content = new String(data);
    }

    boolean exists()
    {
        return exists;
    }

    boolean hasContent()
    {
        // A missing entry and an empty one both give false.
        return content.length() > 0;
    }

    String getContent()
    {
        return content;
    }
}
