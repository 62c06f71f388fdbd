package ilog.jlm;

/**
 * Refuses runtime keys of the local or embedded key file.
 */
final class LocalTypeMaskFilter implements JlmFilter
{
}
