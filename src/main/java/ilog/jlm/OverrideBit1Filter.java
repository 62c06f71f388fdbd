package ilog.jlm;

/**
 * Refuses evaluation keys.
 */
final class OverrideBit1Filter implements JlmFilter
{
}
