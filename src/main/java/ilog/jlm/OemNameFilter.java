package ilog.jlm;

/**
 * Names the product that a licence error tells the user to ask about.
 */
final class OemNameFilter implements JlmFilter
{
    private final String oemName;

    OemNameFilter(String oemName)
    {
        this.oemName = oemName;
    }

    String getOemName()
    {
        return oemName;
    }
}
