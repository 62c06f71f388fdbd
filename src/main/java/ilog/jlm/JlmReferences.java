package ilog.jlm;

import java.text.MessageFormat;

/**
 * The messages of the licence checker.
 */
final class JlmReferences
{
    private JlmReferences()
    {
    }

    static String format(String pattern, Object[] arguments)
    {
        return MessageFormat.format(pattern, arguments);
    }
}
