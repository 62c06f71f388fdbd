/*
 * Tests the Swing main frame of the deploy tool: its menu layout, the help and about dialogs, the
 * error dialogs for a missing or deployed jar, the licence refusal shown in the form, and the
 * recent-file list saved in a preferences file under home. Before each test, home moves into a
 * temporary folder and the frame is built on the event thread; after each test the frame is
 * disposed. Dialogs are found by polling the open windows and are closed by the test.
 */
package ilog.jlm.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ilog.jlm.JlmDeployTagger;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WindowTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MainFrame frame;

    @Before
    public void createFrame() throws Exception {
        System.setProperty("user.home", folder.getRoot().getPath());
        // Built with invokeAndWait, so the frame exists before the test body runs and its Swing
        // parts are made on the event thread.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame = new MainFrame();
            }
        });
    }

    @After
    public void disposeFrame() {
        frame.dispose();
    }

    /**
     * Walks the component tree depth first and adds each component of the given type, nested ones
     * included, in container order.
     */
    private static void collect(Container container, Class type, List found) {
        Component[] children = container.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (type.isInstance(children[i]))
                found.add(children[i]);
            if (children[i] instanceof Container)
                collect((Container) children[i], type, found);
        }
    }

    /** The action behind Deploy > Deploy..., as the menu holds it. */
    private DeployAction deployAction() {
        // Takes the action of the first item in the first menu; this breaks if the Deploy menu or
        // that item moves.
        return (DeployAction) frame.getJMenuBar().getMenu(0).getItem(0).getAction();
    }

    private static List menuTexts(JMenu menu) {
        List texts = new ArrayList();
        // A separator is a null item in a JMenu, and is written here as a dash.
        for (int i = 0; i < menu.getItemCount(); i++)
            texts.add(menu.getItem(i) == null ? "-" : menu.getItem(i).getText());
        return texts;
    }

    @Test
    public void theFrameHasDeployInfoAndHelpMenus() {
        JMenuBar bar = frame.getJMenuBar();
        // Before any recent file is added, the Deploy menu holds only Deploy... and Quit around a
        // separator; Help is looked up as the last menu wherever it sits.
        assertEquals("[Deploy..., -, Quit]", menuTexts(bar.getMenu(0)).toString());
        assertEquals("Info", bar.getMenu(1).getText());
        assertEquals("[List...]", menuTexts(bar.getMenu(1)).toString());
        JMenu help = bar.getMenu(bar.getMenuCount() - 1);
        assertEquals("Help", help.getText());
        assertEquals("[Help..., About...]", menuTexts(help).toString());
    }

    /** Runs the action on the event thread and closes the message dialog it opens. */
    private static Object dialogMessage(Runnable action) throws Exception {
        // Uses invokeLater because a modal message dialog blocks the event thread until it closes,
        // so invokeAndWait would not return.
        SwingUtilities.invokeLater(action);
        // Polls every 50 ms, 200 times, which is about 10 seconds, for a showing dialog that holds
        // a JOptionPane.
        for (int tries = 0; tries < 200; tries++) {
            Thread.sleep(50);
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++) {
                List panes = new ArrayList();
                if (windows[i] instanceof JDialog && windows[i].isShowing())
                    collect(windows[i], JOptionPane.class, panes);
                if (!panes.isEmpty()) {
                    // Disposing the dialog ends its modal loop, so the action on the event thread
                    // can finish.
                    windows[i].dispose();
                    return ((JOptionPane) panes.get(0)).getMessage();
                }
            }
        }
        fail("no dialog was shown");
        // Never reached after fail; the method still needs a return value to compile.
        return null;
    }

    @Test
    public void helpAndAboutShowTheUsageAndTheVersion() throws Exception {
        final JMenu help = frame.getJMenuBar().getMenu(frame.getJMenuBar().getMenuCount() - 1);
        assertEquals(JlmDeploy.getUsage(), dialogMessage(new Runnable() {
            public void run() {
                // doClick fires the item's action as a user click would, here on the event thread.
                help.getItem(0).doClick();
            }
        }));
        assertEquals("ILOG Java License Manager Deployment Tool version 1.2", dialogMessage(new Runnable() {
            public void run() {
                help.getItem(1).doClick();
            }
        }));
    }

    @Test
    public void aMissingOrDeployedJarGivesAnErrorDialog() throws Exception {
        final File missing = new File(folder.getRoot(), "missing.jar");
        final File deployed = CommandLineTest.jar(folder.newFile("old.jar"), "ILOG-DEPLOY v1.0\n");
        // proceedWithFile is called directly, without a file chooser, and the error message names
        // the file as File.toString prints it.
        assertEquals("Cannot find file " + missing + ".", dialogMessage(new Runnable() {
            public void run() {
                deployAction().proceedWithFile(missing);
            }
        }));
        assertEquals(deployed + " is already deployed.", dialogMessage(new Runnable() {
            public void run() {
                deployAction().proceedWithFile(deployed);
            }
        }));
    }

    @Test
    public void theFormShowsTheLicenceRefusalWithOkDisabled() throws Exception {
        final File jar = CommandLineTest.jar(folder.newFile("app.jar"), null);
        // The form is the first component of the content pane.
        final JPanel panel = (JPanel) frame.getContentPane().getComponent(0);
        final String oldLocation = JlmDeployTagger.getLicenseFile();
        // The licence location is a static setting, so it is put back in finally for the tests
        // that follow.
        JlmDeployTagger.setLicenseFile("/test-keys.jlm");
        try {
            // All form steps run in one invokeAndWait call, so the label and button checks below
            // see the form after the action event has been handled.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    deployAction().proceedWithFile(jar);
                    List fields = new ArrayList();
                    collect(panel, JTextField.class, fields);
                    // The first text field gets the chosen jar, the second is the application
                    // name, and the third gets the default output path with .deployed before .jar.
                    assertEquals(jar.toString(), ((JTextField) fields.get(0)).getText());
                    assertEquals(new File(folder.getRoot(), "app.deployed.jar").toString(), ((JTextField) fields.get(2)).getText());
                    JTextField appname = (JTextField) fields.get(1);
                    appname.setText("Demo");
                    // Posting the action event stands in for pressing Enter, and starts the
                    // licence check for Demo.
                    appname.postActionEvent();
                }
            });
            List labels = new ArrayList();
            collect(panel, JLabel.class, labels);
            List texts = new ArrayList();
            for (int i = 0; i < labels.size(); i++)
                texts.add(((JLabel) labels.get(i)).getText());
            assertTrue(texts.toString(), texts.contains("The license check failed for the application \"Demo\". No valid license key was found."));
            List buttons = new ArrayList();
            collect(panel, JButton.class, buttons);
            // The second button is OK, and it stays disabled while the licence is refused.
            assertEquals("OK", ((AbstractButton) buttons.get(1)).getText());
            assertFalse(((AbstractButton) buttons.get(1)).isEnabled());
        } finally {
            JlmDeployTagger.setLicenseFile(oldLocation);
        }
    }

    @Test
    public void recentFilesAreKeptMostRecentFirstFourAtMost() throws Exception {
        // Six adds with c.jar twice. After e.jar, the list holds e, d, c, b and a.jar is dropped;
        // adding c.jar again moves it to the front instead of listing it twice, giving c, e, d, b.
        final String[] paths = {"/d/x/a.jar", "/d/x/b.jar", "/d/x/c.jar", "/d/x/d.jar", "/d/x/e.jar", "/d/x/c.jar"};
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (int i = 0; i < paths.length; i++)
                    frame.addRecentFile(paths[i]);
            }
        });
        // Each menu text shortens its path to an ellipsis, the last directory and the file name.
        assertEquals("[Deploy..., -, \u2026/x/c.jar, \u2026/x/e.jar, \u2026/x/d.jar, \u2026/x/b.jar, -, Quit]",
            menuTexts(frame.getJMenuBar().getMenu(0)).toString());
        Properties saved = new Properties();
        // Adding a recent file saves it at once to the preferences file under home, so it can be
        // read back right away.
        FileInputStream in = new FileInputStream(new File(folder.getRoot(), ".ILOG/java/JViews/jlmdeploy.prf"));
        saved.load(in);
        in.close();
        // Keys are numbered from 0 in list order, and index 4 is absent because the list holds
        // four files.
        assertEquals("/d/x/c.jar", saved.getProperty("Deploy-LastFile0"));
        assertEquals("/d/x/e.jar", saved.getProperty("Deploy-LastFile1"));
        assertEquals("/d/x/b.jar", saved.getProperty("Deploy-LastFile3"));
        assertEquals(null, saved.getProperty("Deploy-LastFile4"));
    }
}
