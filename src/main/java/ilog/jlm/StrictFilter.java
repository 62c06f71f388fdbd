package ilog.jlm;

/**
 * Accepts runtime keys only.
 */
final class StrictFilter implements JlmFilter
{
}
