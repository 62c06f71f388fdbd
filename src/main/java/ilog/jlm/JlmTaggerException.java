package ilog.jlm;

/**
 * A deploy descriptor that cannot be built.
 */
public class JlmTaggerException extends Exception
{
    JlmTaggerException(String message)
    {
        super(message);
    }
}
