package ilog.jlm;

/**
 * Application names are compared and stored without surrounding blanks.
 */
final class JlmApplicationName
{
    private JlmApplicationName()
    {
    }

    static String normalize(String name)
    {
        return name.trim();
    }
}
