package ilog.jlm;

/**
 * A condition added to a licence check; checkLicense tells the kinds apart.
 */
interface JlmFilter
{
}
