package ilog.jlm;

/**
 * Implemented by the licence checker.
 */
interface JlmParameters
{
}
