package ilog.jlm;

/**
 * Test helper: key sets read from the test key files, whose signatures do not verify.
 */
public final class TestKeys
{
    public static Jlm2 load(String resource)
    {
        return Jlm2.loadFromLocation(resource, false, 0, true);
    }
}
