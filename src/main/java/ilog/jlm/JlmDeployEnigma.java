package ilog.jlm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The encoding of a deploy descriptor written with --crypt: a header line, then the bytes mixed
 * with a running key and written in Base64, so that the text does not show.
 */
public final class JlmDeployEnigma
{
    private static final byte[] HEADER = "JLM-ENIGMA 1\n".getBytes(StandardCharsets.US_ASCII);

    private JlmDeployEnigma()
    {
    }

    public static byte[] encode(byte[] data) throws IOException
    {
        byte[] body = Base64.getEncoder().encode(mix(data));
        byte[] encoded = new byte[HEADER.length + body.length];
        System.arraycopy(HEADER, 0, encoded, 0, HEADER.length);
        System.arraycopy(body, 0, encoded, HEADER.length, body.length);
        return encoded;
    }

    /**
     * Data that does not start with the header is returned as it is.
     */
    static byte[] decode(byte[] data) throws IOException
    {
        if (!isEncoded(data))
            return data;
        try
        {
            return mix(Base64.getMimeDecoder().decode(new String(data, HEADER.length, data.length - HEADER.length, StandardCharsets.US_ASCII)));
        }
        catch (IllegalArgumentException iae)
        {
            throw new IOException(iae.getMessage());
        }
    }

    private static boolean isEncoded(byte[] data)
    {
        if (data.length < HEADER.length)
            return false;
        for (int i = 0; i < HEADER.length; i++)
            if (data[i] != HEADER[i])
                return false;
        return true;
    }

    /**
     * Its own inverse.
     */
    private static byte[] mix(byte[] data)
    {
        byte[] mixed = new byte[data.length];
        int key = 0x5D;
        for (int i = 0; i < data.length; i++)
        {
            key = (key * 29 + 11) & 0xFF;
            mixed[i] = (byte) (data[i] ^ key);
        }
        return mixed;
    }
}
