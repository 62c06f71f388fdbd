/*
 * Main application window with a Deploy menu holding the deploy action, up to four recently
 * deployed files and Quit. It also has an Info menu that lists deployed licenses, a right-aligned
 * Help menu, a shared content panel and a read-only status bar. Preferences are loaded first
 * because the recent-file entries are read from the preference cache while the menu is built.
 * addRecentFile reorders the numbered recent-file keys, persists them and rebuilds only the recent
 * block of the Deploy menu. Each entry in that block hands its file straight to the deploy action.
 */
package ilog.jlm.deploy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

class MainFrame extends JFrame {
    MainFrame() {
        super("ILOG JlmDeploy");

        // Must run before any menu or action reads the cache, which stays null until loaded.
        Preferences.initPreferences();

        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // menu
        JMenuBar menubar = new JMenuBar();

        // content pane
        JPanel panel = new JPanel();

        // status bar
        JTextField status = new JTextField();
        statusField = status;

        // deploy menu
        JMenu deploy = new JMenu(I18N.translate("Deploy"));
        deploy.setMnemonic(KeyEvent.VK_D);
        deployAction = new DeployAction(this, panel);
        deploy.add(deployAction);
        deployMenu = deploy;
        // The deploy item occupies index 0, so the recent block starts at 1; recentItemCount is
        // the next insertion index.
        recentItemCount = 1;
        firstRemovableIndex = 1;
        // Runs before the separator and Quit are added, so the recent block sits between the
        // deploy item and Quit.
        addRecentMenuItems();
        deploy.addSeparator();
        deploy.add(new QuitAction(this));
        menubar.add(deploy);

        // info menu
        JMenu info = new JMenu(I18N.translate("Info"));
        info.setMnemonic(KeyEvent.VK_I);
        info.add(new ListAction(this, panel));
        menubar.add(info);

        // Glue pushes the Help menu to the right edge of the bar.
        menubar.add(Box.createHorizontalGlue());

        // help menu
        JMenu help = new JMenu(I18N.translate("Help"));
        help.setMnemonic(KeyEvent.VK_H);
        help.add(new HelpAction(this));
        help.add(new AboutAction(this));
        menubar.add(help);

        setJMenuBar(menubar);

        // set up content pane
        panel.setLayout(new BorderLayout());
        JLabel label = new JLabel(I18N.translate("Please choose from the menus."));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setVerticalAlignment(SwingConstants.CENTER);
        panel.add(label, BorderLayout.CENTER);

        // set up status field
        status.setEditable(false);
        status.setBackground(new Color(228, 228, 228));

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        getContentPane().add(status, BorderLayout.SOUTH);

        // initial frame size
        setSize(800, 450);
    }

    private void removeRecentMenuItems() {
        // Removing from the highest index down keeps the indices still to be removed unchanged;
        // this clears the separator and every recent item added last time.
        for (int i = recentItemCount - 1; i >= firstRemovableIndex; i--) {
            deployMenu.remove(i);
        }
        recentItemCount = firstRemovableIndex;
    }

    private void addRecentMenuItems() {
        Properties preferences = Preferences.getProperties();
        String[] files = new String[4];
        for (int i = 0; i < files.length; i++) {
            files[i] = preferences.getProperty(buildRecentFileKey(i));
        }
        // When the first slot is empty nothing is inserted, not even the separator; otherwise a
        // separator at index 1 is followed by one item per non-null slot.
        if (files[0] != null) {
            deployMenu.insertSeparator(recentItemCount++);
            for (int i = 0; i < files.length; i++) {
                if (files[i] != null) {
                    // Each item captures its own final copy of the path for the anonymous action.
                    final String s = files[i];
                    deployMenu.insert(new AbstractAction(shortenPath(files[i])) {
                        public void actionPerformed(ActionEvent event) {
                            deployAction.proceedWithFile(new File(s));
                        }
                    }, recentItemCount++);
                }
            }
        }
    }

    // Abbreviates a path to an ellipsis followed by its last two components.
    private static String shortenPath(String path) {
        // With '/' as separator, "/home/u/jars/app.jar" finds the slash before app.jar and the one
        // before jars, giving "…/jars/app.jar"; "/a/b" is returned unchanged because its earlier
        // slash is at index 0.
        int pathLength = path.length();
        int lastSlash = pathLength > 0 ? path.lastIndexOf(File.separatorChar, pathLength - 1) : -1;
        int nextSlash = lastSlash > 0 ? path.lastIndexOf(File.separatorChar, lastSlash - 1) : -1;
        return nextSlash > 0 ? "\u2026" + path.substring(nextSlash) : path;
    }

    void addRecentFile(final String path) {
        Preferences.modifyPreferences(new PreferencesModification() {
            public void modify(Properties preferences) {
                // Most-recently-used order: an existing entry moves to the front, and a new one is
                // pushed in while the last slot drops off. From [A, B, C, D], adding C gives rank
                // 2 and [C, A, B, D]; adding E uses rank 3 and gives [E, A, B, C].
                final int maxFiles = 4;
                String[] files = new String[maxFiles];
                for (int i = 0; i < maxFiles; i++) {
                    files[i] = preferences.getProperty(buildRecentFileKey(i));
                }
                int rank = -1;
                for (int i = 0; i < maxFiles; i++) {
                    if (path.equals(files[i])) {
                        rank = i;
                        break;
                    }
                }
                if (rank < 0)
                    rank = maxFiles - 1;
                for (int i = rank; i > 0; i--) {
                    files[i] = files[i - 1];
                }
                files[0] = path;
                // Empty slots are skipped, so no key is written with a null value.
                for (int i = 0; i < maxFiles; i++) {
                    if (files[i] != null) {
                        preferences.setProperty(buildRecentFileKey(i), files[i]);
                    }
                }
            }
        });
        // Rebuilds from the cache, which modifyPreferences has already updated by this point.
        removeRecentMenuItems();
        addRecentMenuItems();
    }

    /**
     * Keys run from Deploy-LastFile0, the most recent, to Deploy-LastFile3.
     */
    private static String buildRecentFileKey(int i) {
        return "Deploy-LastFile" + i;
    }

    void setStatus(String s) {
        statusField.setText(s);
        statusField.revalidate();
        statusField.repaint();
    }

    void clearStatus() {
        setStatus("");
    }

    private DeployAction deployAction;
    private JMenu deployMenu;
    /**
     * Index where the next recent item is inserted; after a rebuild it is one past the last recent
     * item.
     */
    private int recentItemCount;
    /**
     * Index of the first item in the recent block, fixed at 1.
     */
    private int firstRemovableIndex;
    private JTextField statusField;
}
