package ilog.jlm;

/**
 * Refuses runtime keys.
 */
final class OverrideBit4Filter implements JlmFilter
{
}
