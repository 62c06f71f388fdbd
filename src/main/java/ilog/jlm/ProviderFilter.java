package ilog.jlm;

/**
 * Names the provider that a licence error tells the user to contact.
 */
final class ProviderFilter implements JlmFilter
{
    private final String provider;

    ProviderFilter(String provider)
    {
        this.provider = provider;
    }

    String getProvider()
    {
        return provider;
    }
}
