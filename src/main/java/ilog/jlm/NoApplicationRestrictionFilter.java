package ilog.jlm;

/**
 * Lets keys bound to another application pass.
 */
final class NoApplicationRestrictionFilter implements JlmFilter
{
}
