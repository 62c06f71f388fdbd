/*
 * Tests for the JlmDeploy Ant task, a subclass of Ant's Java task. Each test builds the task in a
 * fresh Project with the test classpath, may attach a listener that captures every logged message,
 * and then runs it through failure(), which expects a BuildException and returns its message. The
 * tests cover the order of attribute checks, a forked run whose licence check fails, and the
 * configuration path the task passes on when its class comes from a jar in a directory whose name
 * has a space.
 */
package ilog.tools.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Java;
import org.apache.tools.ant.types.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JlmDeployTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static JlmDeploy task() {
        return (JlmDeploy) prepared(new JlmDeploy());
    }

    private static Java prepared(Java task) {
        Project project = new Project();
        project.init();
        task.setProject(project);
        task.setTaskName("jlmdeploy");
        task.setClasspath(new Path(project, System.getProperty("java.class.path")));
        return task;
    }

    /** Collects every message that the task's project logs. */
    private static StringBuffer log(Java task) {
        final StringBuffer log = new StringBuffer();
        // Overriding messageLogged removes DefaultLogger's priority filtering and its output, so
        // verbose messages such as the forked command line are kept too; attach it before execute.
        task.getProject().addBuildListener(new DefaultLogger() {
            public void messageLogged(BuildEvent event) {
                log.append(event.getMessage()).append('\n');
            }
        });
        return log;
    }

    private static String failure(Java task) {
        try {
            task.execute();
        } catch (BuildException e) {
            return e.getMessage();
        }
        // fail throws AssertionError, so the null return is never reached.
        fail("the build did not stop");
        return null;
    }

    @Test
    public void missingAttributesAndBadProductsStopTheBuild() {
        // One task is reused, and each execute stops at the first failing check, so fixing one
        // attribute at a time reaches the next check; a missing application is reported even
        // though the products are valid.
        JlmDeploy task = task();
        task.setInput("app.jar");
        task.setProducts("Charts 8.5");
        assertEquals("JlmDeploy: The 'application' attribute must be specified.", failure(task));
        task.setApplication("Demo");
        task.setProducts(" , ");
        assertEquals("JlmDeploy: The 'products' attribute is empty.", failure(task));
        task.setProducts("Charts 8.5, Maps");
        assertEquals("JlmDeploy: In the 'products' attribute, the element 'Maps'is not of the form 'product version-number'.", failure(task));
    }

    @Test
    public void aRefusedLicenceInTheForkedRunFailsTheBuild() throws Exception {
        File input = folder.newFile("app.jar");
        // A jar with one empty entry is enough input, because the run is expected to stop at the
        // licence check.
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(input));
        jar.putNextEntry(new JarEntry("app/Main.class"));
        jar.close();
        JlmDeploy task = task();
        StringBuffer log = log(task);
        task.setApplication("Demo");
        task.setInput(input);
        task.setProducts("Charts 8.5");
        task.setConfigfile("src/test/resources/test-config.xml");
        // The forked JVM's exit code 1 becomes this BuildException message, and the licence error
        // itself appears only in the log.
        assertEquals("Java returned: 1", failure(task));
        assertTrue(log.toString(), log.indexOf("ILOG license deployment tool error: The license check failed for the application \"Demo\".") >= 0);
        assertFalse(new File(folder.getRoot(), "app.deployed.jar").exists());
    }

    @Test
    public void theConfigurationBesideAToolsJarInAFolderWithASpaceIsPassedOn() throws Exception {
        // The jar's URL encodes the space as %20, so the assertion below checks that the logged
        // path keeps a plain space.
        File lib = new File(folder.newFolder("with space"), "lib");
        lib.mkdir();
        File tools = new File(lib, "jlm-tools.jar");
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(tools));
        jar.putNextEntry(new JarEntry("ilog/tools/ant/JlmDeploy.class"));
        InputStream in = JlmDeploy.class.getResourceAsStream("JlmDeploy.class");
        for (int b = in.read(); b != -1; b = in.read())
            jar.write(b);
        in.close();
        jar.close();
        // The task class alone is loaded from the tools jar, as Ant's taskdef would load it.
        URLClassLoader loader = new URLClassLoader(new URL[] {tools.toURI().toURL()}, getClass().getClassLoader()) {
            // Resources are searched in the tools jar before the parent, so a lookup of
            // JlmDeploy.class resolves to the jar.
            public URL getResource(String name) {
                URL url = findResource(name);
                return url != null ? url : super.getResource(name);
            }
            // Every other class, Ant's Java included, comes from the parent, so the cast to Java
            // works; findLoadedClass stops a second request from defining JlmDeploy twice.
            protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(JlmDeploy.class.getName()))
                    return super.loadClass(name, resolve);
                Class c = findLoadedClass(name);
                return c != null ? c : findClass(name);
            }
        };
        Class taskClass = loader.loadClass(JlmDeploy.class.getName());
        Java task = prepared((Java) taskClass.newInstance());
        StringBuffer log = log(task);
        // The loaded class is not the JlmDeploy this test sees, so casting to it would fail, and
        // the setters are called by reflection.
        taskClass.getMethod("setApplication", new Class[] {String.class}).invoke(task, new Object[] {"Demo"});
        taskClass.getMethod("setInput", new Class[] {String.class}).invoke(task, new Object[] {"app.jar"});
        taskClass.getMethod("setProducts", new Class[] {String.class}).invoke(task, new Object[] {"Charts 8.5"});
        assertEquals("Java returned: 1", failure(task));
        // The expected file is bin/jlmdeploy/data/products.xml beside lib; getPath leaves the '..'
        // unresolved, as in the logged argument.
        String config = new File(lib, "../bin/jlmdeploy/data/products.xml").getPath();
        assertTrue(log.toString(), log.indexOf("'-Dilog.jlm.deploy.config=" + config + "'") >= 0);
    }
}
