package ilog.jlm;

/**
 * The outcome of a licence check.
 */
public abstract class JlmResult
{
    public abstract String getMessage();
}
