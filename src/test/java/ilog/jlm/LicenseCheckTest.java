/*
 * Runs the licence check against test key files whose keys are refused, and compares the error
 * text each check returns. The tests also read key fields straight from a file, check the
 * evaluation days, and build error messages from a long of flags. The key file location is a
 * static setting, so it is saved when the test is built and put back after each test.
 */
package ilog.jlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.After;
import org.junit.Test;

public class LicenseCheckTest
{
    private final String defaultLocation = JlmDeployTagger.getLicenseFile();

    @After
    public void restoreLocation()
    {
        JlmDeployTagger.setLicenseFile(defaultLocation);
    }

    /**
     * Points the check at the given key file, asserts that it refuses the application Demo, and
     * returns the error text.
     */
    private static String check(String location)
    {
        JlmDeployTagger.setLicenseFile(location);
        JlmResult result = JlmDeployTagger.checkValidDeploymentLicense("Demo");
        assertTrue(result instanceof JlmError);
        return result.getMessage();
    }

    @Test
    public void keysWhoseSignaturesDoNotVerifyAreRefused()
    {
        assertEquals("The license check failed for the application \"Demo\". No valid license key was found.",
            check("/test-keys.jlm"));
    }

    @Test
    public void aMissingKeyFileIsRefusedNamingIt()
    {
        String message = check("/no-such-keys.jlm");
        assertTrue(message, message.contains("could not be read: /no-such-keys.jlm"));
    }

    @Test
    public void aMalformedLineIsReportedWithItsNumber()
    {
        String message = check("/bad-keys.jlm");
        // The second line of the file is reported word for word with its line number, and loading
        // that file yields no keys at all.
        assertTrue(message, message.contains("line 2: product=Charts;version=eight;type=2;signature=AAAA"));
        assertEquals(0, TestKeys.load("/bad-keys.jlm").getKeys().size());
    }

    @Test
    public void keyFieldsAreReadFromTheLine()
    {
        JlmKey[] keys = TestKeys.load("/test-keys.jlm").getKeyArray();
        assertEquals(5, keys.length);
        assertEquals("Demo", keys[0].getApplicationName());
        // A key line without an application field reads back as null.
        assertNull(keys[1].getApplicationName());
        assertEquals(7.0, keys[2].getModuleVersion(), 0);
        assertFalse(keys[0].isSignatureValid());
        // the expiration date is the end of that day
        Date expiration = keys[4].getExpirationDate();
        // The expiration falls one millisecond before the next midnight, so a key stays valid
        // through the whole of its last day.
        assertEquals(new Date(new Date(2100 - 1900, 0, 1).getTime() - 1), expiration);
        assertTrue(keys[4].isNotExpired());
        // A key whose expiration day is already past counts as expired.
        assertTrue(new JlmKey("product=P;version=1;type=1;expiration=20000101;signature=AAAA").isNotExpired() == false);
    }

    @Test
    public void evaluationDaysAreMinusOneWithoutAVerifiedKey()
    {
        JlmDeployTagger.setLicenseFile("/test-keys.jlm");
        // No evaluation key passes the signature check, so none adds days and the result stays at
        // its starting value of -1.
        assertEquals(-1, JlmUtilities.getEvalDaysLeft());
    }

    @Test
    public void errorMessagesDecodeTheTypeAndTheMaintenanceDate()
    {
        // Several fields are packed into the flag word at different shifts; the message must name
        // the refused type and list the accepted types.
        long typeFlags = 1L << 25 | 4L << 32;
        String typeMessage = new JlmError(typeFlags, 3, 0, null, null, "Demo", null, null).getMessage();
        assertTrue(typeMessage, typeMessage.contains("type (runtime) is not accepted here; accepted types: evaluation, site."));

        // The date goes in as a yyyymmdd number shifted up by 38, and the message shows it with
        // dashes; with a provider name given, the message ends by telling the user to contact that
        // provider.
        long maintenanceFlags = 1L << 26 | 20240531L << 38;
        String strict = new JlmError(maintenanceFlags, 15, 0, null, null, null, "ACME", null).getMessage();
        assertTrue(strict, strict.contains("Maintenance ended on 2024-05-31, and the license does not cover"));
        assertTrue(strict, strict.endsWith("Please contact ACME about a license."));
        // Another flag bit with no provider gives a message that ends right after the maintenance
        // sentence.
        String lenient = new JlmError(1L << 21 | 20240531L << 38, 15, 0, null, null, null, null, null).getMessage();
        assertTrue(lenient, lenient.endsWith("Maintenance ended on 2024-05-31."));
    }
}
