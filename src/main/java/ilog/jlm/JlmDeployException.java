package ilog.jlm;

/**
 * A deployed application whose deploy descriptor cannot be used.
 */
class JlmDeployException extends Exception
{
    JlmDeployException(String message)
    {
        super(message);
    }
}
