package ilog.jlm;

/**
 * Checks the keys handed in instead of the key file.
 */
final class EmbeddedJlmFilter implements JlmFilter
{
    private final byte[] jlmData;

    EmbeddedJlmFilter(byte[] jlmData)
    {
        this.jlmData = jlmData;
    }

    byte[] getJlmData()
    {
        return jlmData;
    }
}
