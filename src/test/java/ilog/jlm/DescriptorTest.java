/*
 * Checks the deploy descriptor round trip. A descriptor is built for an input jar and stored as an
 * entry of a new jar. The marker reader, the tagger, the jar stats and the key loader then read it
 * back, and their size, checksum and key lines must agree. The tests also cover the encoded form,
 * telling a missing descriptor entry from an empty one, listing method and field references from
 * class bytes, and choosing the fewest product names that cover every set.
 */
package ilog.jlm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DescriptorTest
{
    // the entry JlmDeploy writes the descriptor to
    private static final String DESCRIPTOR = "deploy.txt";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a jar in the temporary folder where each entry holds "content of" plus its own name,
     * so entries differ in content; the descriptor entry is added last, and only when descriptor
     * is not null.
     */
    private File jar(String name, String[] entries, byte[] descriptor) throws IOException
    {
        File file = folder.newFile(name);
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
        for (int i = 0; i < entries.length; i++)
        {
            out.putNextEntry(new JarEntry(entries[i]));
            out.write(("content of " + entries[i]).getBytes());
        }
        if (descriptor != null)
        {
            out.putNextEntry(new JarEntry(DESCRIPTOR));
            out.write(descriptor);
        }
        out.close();
        return file;
    }

    /**
     * Gives the key lines in the order the key set returns them, so two sets compare equal only
     * when they hold the same lines in the same order.
     */
    private static List lines(Jlm2 jlm)
    {
        List lines = new ArrayList();
        for (Iterator it = jlm.getKeys().iterator(); it.hasNext(); )
            lines.add(((JlmKey) it.next()).getLine());
        return lines;
    }

    /**
     * Builds a jar: URL naming the descriptor entry inside the given file, the form that the
     * reader, the stats and the key loader all take.
     */
    private static URL entryUrl(File jar) throws IOException
    {
        return new URL("jar:" + jar.toURI() + "!/" + DESCRIPTOR);
    }

    @Test
    public void aDeployedCopyCarriesAVerifiableDescriptor() throws Exception
    {
        String[] entries = {"META-INF/MANIFEST.MF", "a/A.class", "b/B.txt"};
        File input = jar("in.jar", entries, null);
        Jlm2 keys = TestKeys.load("/test-keys.jlm");
        // The descriptor is built from the input jar and then stored in a separate jar with the
        // same entries, so the size and checksum it records must still hold for that output jar.
        String descriptor = JlmDeployTagger.getDeployBuffer(input.getPath(), " Demo ", new JlmDeploySuccess("Demo", keys));
        File deployed = jar("out.jar", entries, descriptor.getBytes());

        JlmDeployTagger tagger = new JlmDeployTagger(new DeployMarkerReader(entryUrl(deployed), true).getContent());
        assertEquals("Demo", tagger.getApplicationName());
        int[] stats = JlmLicenseChecker.computeJarStats(deployed.toURI().toURL(), entryUrl(deployed));
        // The test expects the fourth stats figure to be 1, and the first to equal the size that
        // the descriptor recorded.
        assertEquals(1, stats[3]);
        assertEquals(stats[0], tagger.getSize());
        assertEquals(tagger.getExpectedChecksum(), tagger.getComputedChecksum());
        assertEquals(lines(keys), lines(Jlm2.loadFromUrl(entryUrl(deployed), null, true, 0, true)));

        // Replacing the name in the text without recomputing leaves the recorded checksum stale,
        // so the two checksums must differ.
        JlmDeployTagger changed = new JlmDeployTagger(descriptor.replace("Demo", "Other"));
        assertNotEquals(changed.getExpectedChecksum(), changed.getComputedChecksum());
    }

    @Test
    public void anEncodedDescriptorHidesItsTextAndReadsBack() throws Exception
    {
        File input = jar("in.jar", new String[] {"a/A.class"}, null);
        Jlm2 keys = TestKeys.load("/test-keys.jlm");
        byte[] text = JlmDeployTagger.getDeployBuffer(input.getPath(), "Demo", new JlmDeploySuccess("Demo", keys)).getBytes();
        // The encoded bytes must show neither the application name nor the "product=" key text in
        // plain form.
        byte[] encoded = JlmDeployEnigma.encode(text);
        assertFalse(new String(encoded).contains("Demo"));
        assertFalse(new String(encoded).contains("product="));
        File deployed = jar("out.jar", new String[] {"a/A.class"}, encoded);

        // With decoding on, the reader gives back exactly the plain text; with it off, the raw
        // encoded bytes come back as a string.
        assertArrayEquals(text, new DeployMarkerReader(entryUrl(deployed), true).getContent().getBytes());
        assertEquals(new String(encoded), new DeployMarkerReader(entryUrl(deployed), false).getContent());
        // The key loader finds the same keys in the encoded entry as in the source key set.
        assertEquals(lines(keys), lines(Jlm2.loadFromUrl(entryUrl(deployed), null, true, 0, true)));
    }

    @Test
    public void aMissingOrEmptyDescriptorIsToldApart() throws Exception
    {
        File plain = jar("plain.jar", new String[] {"a/A.class"}, null);
        DeployMarkerReader missing = new DeployMarkerReader(entryUrl(plain), true);
        assertFalse(missing.exists());
        // A jar with no other entries and a zero-length descriptor: the entry exists but has no
        // content, and the reader reports this apart from a jar that lacks the entry.
        DeployMarkerReader empty = new DeployMarkerReader(entryUrl(jar("empty.jar", new String[0], new byte[0])), true);
        assertTrue(empty.exists());
        assertFalse(empty.hasContent());
    }

    @Test
    public void classInfoListsReferencesOfClassFilesOnly() throws Exception
    {
        // The compiled helper class calls the key loader, so its method references must include
        // that method as the class name plus the method name.
        InputStream in = getClass().getResourceAsStream("/ilog/jlm/TestKeys.class");
        JlmClassInfo info = new JlmClassInfo(in);
        List methods = new ArrayList();
        for (Iterator it = info.getMethodReferences(); it.hasNext(); )
            methods.add(it.next());
        assertTrue(methods.toString(), methods.contains("ilog.jlm.Jlm2.loadFromLocation"));

        // This test class refers to its own folder field, which is listed as the class name plus
        // the field name.
        JlmClassInfo self = new JlmClassInfo(getClass().getResourceAsStream("DescriptorTest.class"));
        List fields = new ArrayList();
        for (Iterator it = self.getFieldReferences(); it.hasNext(); )
            fields.add(it.next());
        assertTrue(fields.toString(), fields.contains("ilog.jlm.DescriptorTest.folder"));

        // Bytes that are not a class file give empty iterators and no error, while a truncated
        // class file must throw IOException.
        JlmClassInfo manifest = new JlmClassInfo(new ByteArrayInputStream("Manifest-Version: 1.0\n".getBytes()));
        assertFalse(manifest.getMethodReferences().hasNext());
        assertFalse(manifest.getFieldReferences().hasNext());
        try
        {
            new JlmClassInfo(new ByteArrayInputStream(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 61, 0, 9, 1}));
            fail("a truncated class file was read");
        }
        catch (IOException expected)
        {
        }
    }

    @Test
    public void minimalRepresentativesPreferSharedAndFirstNames()
    {
        // B is in all three sets, so it alone covers them. In the disjoint case each set needs its
        // own name, and the first of each, A and C, is chosen. No sets give an empty result.
        String[][] overlapping = {{"A", "B"}, {"B", "C"}, {"C", "B"}};
        assertArrayEquals(new Object[] {"B"}, JlmCombinatorics.minimalRepresentatives(overlapping));
        String[][] disjoint = {{"A", "B"}, {"C", "D"}};
        assertArrayEquals(new Object[] {"A", "C"}, JlmCombinatorics.minimalRepresentatives(disjoint));
        assertEquals(0, JlmCombinatorics.minimalRepresentatives(new String[0][]).length);
    }
}
