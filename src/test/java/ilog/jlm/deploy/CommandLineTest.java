/*
 * Drives JlmDeploy.doMain as the command line would, capturing what it prints and checking its
 * boolean result. The tests cover version and help, listing a descriptor, refusing keys that do
 * not verify, argument errors, and that options do not carry over between calls. One test calls
 * deploy as a library and expects a JlmDeployJarException instead. Home moves into a temporary
 * folder before each test.
 */
package ilog.jlm.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandLineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String out;
    private String err;

    @Before
    public void homeInTemporaryFolder() {
        System.setProperty("user.home", folder.getRoot().getPath());
    }

    /** A jar with one entry, and a descriptor entry when descriptor is not null. */
    static File jar(File file, String descriptor) throws IOException {
        // Writes deploy.txt, the entry the tool reads as the descriptor; the other tests make
        // deployed jars by writing text into it directly.
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(file));
        jar.putNextEntry(new JarEntry("app/Main.class"));
        jar.write(new byte[] {1, 2, 3});
        if (descriptor != null) {
            jar.putNextEntry(new JarEntry("deploy.txt"));
            jar.write(descriptor.getBytes());
        }
        jar.close();
        return file;
    }

    /**
     * Swaps System.out and System.err for buffers and runs doMain. Both streams are restored in
     * finally even if doMain throws, leaving the captured text in out and err for the assertions.
     */
    private boolean run(String[] args) {
        PrintStream oldOut = System.out, oldErr = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            return JlmDeploy.doMain(args);
        } finally {
            System.setOut(oldOut);
            System.setErr(oldErr);
            // The text is taken from the buffers after the streams are restored, so it holds
            // everything doMain printed.
            out = outBytes.toString();
            err = errBytes.toString();
        }
    }

    @Test
    public void versionAndHelpArePrinted() {
        assertTrue(run(new String[] {"--version"}));
        // The version option prints exactly the version string and one line separator, and returns
        // true.
        assertEquals(JlmDeploy.getDeployerVersion() + System.lineSeparator(), out);
        assertTrue(out.contains("version 1.2"));
        assertTrue(run(new String[] {"-h"}));
        assertTrue(out.startsWith("Usage: jlmdeploy [options] myappmain.jar"));
        assertTrue(out.contains("-a|--application application_name"));
    }

    @Test
    public void listPrintsTheDescriptorOrSaysTheJarWasNotDeployed() throws IOException {
        File deployed = jar(folder.newFile("app.deployed.jar"), "ILOG-DEPLOY v1.0\nApplication: Demo\n");
        assertTrue(run(new String[] {"-l", deployed.getPath()}));
        // The descriptor is printed as stored, with its own newlines kept, followed by one line
        // separator.
        assertEquals("ILOG-DEPLOY v1.0\nApplication: Demo\n" + System.lineSeparator(), out);
        File plain = jar(folder.newFile("app.jar"), null);
        assertTrue(run(new String[] {"--list", plain.getPath()}));
        // A jar without a descriptor is not an error: the run still returns true, and the notice
        // goes to standard error.
        assertEquals("This .jar file has not been deployed." + System.lineSeparator(), err);
    }

    @Test
    public void aDeploymentWithoutAValidLicenseIsRefused() throws IOException {
        File input = jar(folder.newFile("app.jar"), null);
        File output = new File(folder.getRoot(), "out.jar");
        // The refusal goes to standard error behind the tool's error prefix, and no output file is
        // created.
        assertFalse(run(new String[] {"-a", "Demo", "-p", "Charts", "8.5", "-k", "/test-keys.jlm", "-o", output.getPath(), input.getPath()}));
        assertEquals("ILOG license deployment tool error: The license check failed for the application \"Demo\". No valid license key was found."
            + System.lineSeparator(), err);
        assertFalse(output.exists());
        // A file already at the default output name, the input name with .deployed before .jar,
        // must survive a refused run.
        File earlier = jar(new File(folder.getRoot(), "app.deployed.jar"), "ILOG-DEPLOY v1.0\n");
        assertFalse(run(new String[] {"-a", "Demo", "-k", "/test-keys.jlm", input.getPath()}));
        assertTrue("the output of an earlier run was deleted", earlier.exists());
    }

    @Test
    public void deployAsALibraryCallThrowsTheRefusal() throws IOException {
        File input = jar(folder.newFile("lib.jar"), null);
        try {
            // With -q and a key file that does not exist, the refusal comes out of deploy as a
            // JlmDeployJarException, and the handler is never called because the licence check
            // runs first.
            JlmDeploy.deploy(new String[] {"-a", "Demo", "-q", "-k", "/no-such-keys.jlm", input.getPath()}, false,
                new JlmDeployWarningHandler() {
                    public void handleWarnings(java.util.Collection warnings) {
                        fail("warnings before the licence check");
                    }
                });
            fail("deployed without a licence");
        } catch (JlmDeployException e) {
            assertTrue(e instanceof JlmDeployJarException);
            assertTrue(e.getMessage(), e.getMessage().contains("could not be read: /no-such-keys.jlm"));
        }
        // No default output jar is left behind.
        assertFalse(new File(folder.getRoot(), "lib.deployed.jar").exists());
    }

    @Test
    public void quietIsNotKeptForTheNextCall() throws IOException {
        File input = jar(folder.newFile("app.jar"), null);
        // With -q the banner line is not printed. The next call without -q must print it first, so
        // quiet mode is reset for each call.
        assertFalse(run(new String[] {"-q", "-a", "Demo", "-k", "/test-keys.jlm", input.getPath()}));
        assertFalse(out.contains("ILOG runtime license deployment tool v1.2."));
        assertFalse(run(new String[] {"-a", "Demo", "-k", "/test-keys.jlm", input.getPath()}));
        assertTrue(out.startsWith("ILOG runtime license deployment tool v1.2."));
    }

    @Test
    public void argumentErrorsEndWithTheUsage() throws IOException {
        File input = jar(folder.newFile("app.jar"), null);
        // Without -a the run fails, and the usage text follows the message.
        assertFalse(run(new String[] {input.getPath()}));
        assertTrue(err.startsWith("ILOG deployer argument error: Missing application name."));
        assertTrue(err.contains("Usage: jlmdeploy"));

        assertFalse(run(new String[] {"-a", "Demo", "--bogus", input.getPath()}));
        // The message shows the long option with one of its leading dashes removed.
        assertTrue(err.startsWith("ILOG deployer argument error: Unknown option: -bogus"));

        assertFalse(run(new String[] {"-"}));
        // A lone dash counts as an unknown option with an empty name after the dash.
        assertTrue(err.startsWith("ILOG deployer argument error: Unknown option: -" + System.lineSeparator()));
        assertTrue(err.contains("Usage: jlmdeploy"));

        assertFalse(run(new String[] {"-a", "Demo", ""}));
        // An empty file name fails the .jar suffix check, so the message has an empty name in
        // front of its wording.
        assertTrue(err.startsWith("ILOG deployer argument error:  has no '.jar' suffix."));

        assertFalse(run(new String[] {"-a", "Demo", "-o", input.getPath(), input.getPath()}));
        // Naming the input as the output is refused before anything is written, and the input is
        // kept.
        assertTrue(err.startsWith("ILOG deployer argument error: Cannot deploy on the same .jar file."));
        assertTrue("the input was deleted", input.exists());

        File deployed = jar(folder.newFile("old.jar"), "ILOG-DEPLOY v1.0\n");
        // A jar that already holds a descriptor is refused as deployed and left in place.
        assertFalse(run(new String[] {"-a", "Demo", deployed.getPath()}));
        assertTrue(err.contains("is already deployed."));
        assertTrue(deployed.exists());
    }
}
