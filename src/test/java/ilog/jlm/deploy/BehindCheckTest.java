/*
 * Tests deploy-tool parts that sit behind the command line: copying runtime keys into a deployed
 * key set, reading the XML configuration named by a system property, and the console warning
 * handler. The configuration property and System.err are replaced during a test and put back in
 * finally blocks.
 */
package ilog.jlm.deploy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ilog.jlm.Jlm2;
import ilog.jlm.JlmKey;
import ilog.jlm.TestKeys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BehindCheckTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copyRuntimeKeyTakesTheModulesRuntimeKeysOfTheProductsMajorVersion() {
        Jlm2 jlm = TestKeys.load("/test-keys.jlm");
        // Copies the keys into an array so that the copied key can be compared by identity with
        // the original objects.
        JlmKey[] keys = (JlmKey[]) jlm.getKeys().toArray(new JlmKey[0]);
        Jlm2 deployed = jlm.getEmptyCopy();
        // For Charts at version 8.0 only the second key of the file qualifies; the same object
        // comes back and is the only key added.
        JlmKey copied = JlmDeploy.copyRuntimeKey(jlm, "Charts", new JlmDeploy.JlmProduct("Charts", 8.0), true, deployed);
        assertSame(keys[1], copied);
        assertEquals(Arrays.asList(new JlmKey[] {keys[1]}), deployed.getKeys());

        // With no product given, another runtime key of the module is copied, so the deployed set
        // now holds two keys in file order.
        JlmDeploy.copyRuntimeKey(jlm, "Charts", null, true, deployed);
        assertEquals(Arrays.asList(new JlmKey[] {keys[1], keys[2]}), deployed.getKeys());
        // Version 9.0 matches no key, so null comes back; a fresh empty copy keeps this call away
        // from the set checked above.
        assertNull(JlmDeploy.copyRuntimeKey(jlm, "Charts", new JlmDeploy.JlmProduct("Charts", 9.0), true, jlm.getEmptyCopy()));
    }

    @Test
    public void theConfigurationFileGivesRegisterMethodsAndPackageRules() {
        String old = System.getProperty("ilog.jlm.deploy.config");
        // The test configuration holds one register element and one package with two products, and
        // the package prefix comes back ending in a dot.
        System.setProperty("ilog.jlm.deploy.config", new File("src/test/resources/test-config.xml").getAbsolutePath());
        try {
            JlmDeployConfiguration conf = new JlmDeployConfiguration();
            assertArrayEquals(new String[] {"com.example.Licensing.register"}, conf.getRegisterFunctions());
            assertEquals(1, conf.getPackageRules().length);
            assertEquals("com.example.charts.", conf.getPackageRules()[0].packagePrefix);
            assertArrayEquals(new String[] {"Charts", "ChartsPro"}, conf.getPackageRules()[0].products);
            // A path to a file that does not exist leaves the configuration empty, without an
            // error.
            System.setProperty("ilog.jlm.deploy.config", new File(folder.getRoot(), "none.xml").getPath());
            assertEquals(0, new JlmDeployConfiguration().getRegisterFunctions().length);
        } finally {
            // Clears the property when it had no earlier value, because System.setProperty rejects
            // a null value.
            if (old == null)
                System.clearProperty("ilog.jlm.deploy.config");
            else
                System.setProperty("ilog.jlm.deploy.config", old);
        }
    }

    @Test
    public void theConsoleHandlerPrintsEveryWarningAndStopsOnlyAfterDashW() throws Exception {
        // Points home into the temporary folder, so anything the tool writes under the home
        // directory lands there.
        System.setProperty("user.home", folder.getRoot().getPath());
        File input = CommandLineTest.jar(folder.newFile("app.jar"), null);
        PrintStream oldErr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            // The handler reads the -w setting left by the latest doMain run when it handles
            // warnings, not when it is made. The same handler therefore only prints after this run
            // and stops after the next one.
            JlmDeploy.doMain(new String[] {"-a", "Demo", "-k", "/test-keys.jlm", input.getPath()});
            JlmDeploy.ConsoleWarningHandler handler = new JlmDeploy.ConsoleWarningHandler();
            handler.handleWarnings(Arrays.asList(new String[] {"one", "two"}));
            // Each warning is printed on its own line with a "WARNING: " prefix.
            assertTrue(err.toString().endsWith("WARNING: one" + System.lineSeparator() + "WARNING: two" + System.lineSeparator()));

            JlmDeploy.doMain(new String[] {"-w", "-a", "Demo", "-k", "/test-keys.jlm", input.getPath()});
            // Clears the buffer so that only the handler's own output is compared.
            err.reset();
            try {
                handler.handleWarnings(Arrays.asList(new String[] {"three"}));
                fail("-w did not stop");
            } catch (JlmDeployWarningsException e) {
                assertEquals("Stop because of --warnings-errors flag.", e.getMessage());
            }
            // The warning is still printed before the handler throws.
            assertEquals("WARNING: three" + System.lineSeparator(), err.toString());
        } finally {
            System.setErr(oldErr);
        }
        // Neither run leaves a deployed jar, because the licence check refuses the test keys.
        assertFalse(new File(folder.getRoot(), "app.deployed.jar").exists());
    }
}
