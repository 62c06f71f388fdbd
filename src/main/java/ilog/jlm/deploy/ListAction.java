/*
 * Menu action that asks the user for a deployed .jar file and shows its deploy descriptor in the
 * shared content panel. The chooser opens in the directory last stored under the deployed-jar key,
 * and stores the new directory when the user approves. The panel is emptied and given a
 * BorderLayout. It then gets a header naming the file at the top, and in the center either the
 * descriptor text in a scrolling read-only pane or an error label. With no file chosen the panel
 * stays empty and the frame's status bar says so.
 */
package ilog.jlm.deploy;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.filechooser.FileFilter;

/**
 * Keeps the frame for status messages and the panel it rebuilds on every invocation.
 */
class ListAction extends AbstractAction {
    ListAction(MainFrame frame, JPanel panel) {
        super(I18N.translate("List..."));
        putValue(LONG_DESCRIPTION, I18N.translate("List Deployed Licenses..."));
        putValue(SHORT_DESCRIPTION, getValue(LONG_DESCRIPTION));
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_L));
        this.frame = frame;
        this.panel = panel;
    }

    public void actionPerformed(ActionEvent evt) {
        frame.clearStatus();

        // prompt for file
        File inputFile = null;
        // The starting directory comes from the preference cache, falling back to the working
        // directory when nothing was stored.
        JFileChooser deployedFileChooser = new JFileChooser(Preferences.getLastDirectory(Preferences.deployedDirectoryKey));
        deployedFileChooser.setDialogTitle(I18N.translate("Choose Deployed .jar File"));
        deployedFileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
        deployedFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // The filter matches by exact, case-sensitive suffix, so besides directories only names
        // ending in lower-case .jar are listed.
        deployedFileChooser.setFileFilter(createFileFilter(new String[] {".jar"}, I18N.translate("Java Archives (*.jar)")));
        // Only approval sets inputFile; cancel or error leaves it null, which selects the
        // status-message branch below.
        switch (deployedFileChooser.showOpenDialog(frame)) {
        case JFileChooser.APPROVE_OPTION:
            Preferences.setLastDirectory(Preferences.deployedDirectoryKey, deployedFileChooser.getCurrentDirectory());
            inputFile = deployedFileChooser.getSelectedFile();
            break;
        case JFileChooser.CANCEL_OPTION:
        case JFileChooser.ERROR_OPTION:
            break;
        }
        deployedFileChooser.setVisible(false);

        // clear display
        panel.removeAll();
        // The panel is shared with the frame's other actions, so the layout is reset to make the
        // NORTH and CENTER constraints below apply.
        panel.setLayout(new BorderLayout());

        // list licenses
        if (inputFile != null) {
            frame.clearStatus();
            // Set up label box.
            String labelTemplate = I18N.translate("Deployed Licenses for {0}");
            JPanel labelBox = new JPanel();
            labelBox.setLayout(new BoxLayout(labelBox, BoxLayout.LINE_AXIS));
            // Showing the file name in a read-only text field needs the template split around
            // exactly one {0}.
            int placeholder = labelTemplate.indexOf("{0}");
            // No placeholder, or a second one after the first, falls back to a single formatted
            // label. For the untranslated template, {0} sits at index 22, so the prefix label is
            // "Deployed Licenses for ", and since 22 + 3 equals the length 25, no suffix label is
            // added.
            if (placeholder < 0 || labelTemplate.indexOf("{0}", placeholder + 3) >= 0) {
                labelBox.add(new JLabel(MessageFormat.format(labelTemplate, new Object[] {inputFile})));
            } else {
                if (placeholder > 0) {
                    labelBox.add(new JLabel(labelTemplate.substring(0, placeholder)));
                }
                JTextField inputFileField = new JTextField(inputFile.toString());
                inputFileField.setEditable(false);
                Dimension dimension = inputFileField.getPreferredSize();
                // Two extra pixels of width, fixed as both preferred and maximum size, keep
                // BoxLayout from stretching the field across the row.
                dimension = new Dimension(dimension.width + 2, dimension.height);
                inputFileField.setPreferredSize(dimension);
                inputFileField.setMaximumSize(dimension);
                labelBox.add(inputFileField);
                if (placeholder + 3 < labelTemplate.length()) {
                    labelBox.add(new JLabel(labelTemplate.substring(placeholder + 3)));
                }
                // Trailing glue takes up the remaining width so the labels and field stay packed
                // to the left.
                labelBox.add(Box.createHorizontalGlue());
            }
            panel.add(labelBox, BorderLayout.NORTH);
            String descriptor = null;
            // This default is kept when readDeployDescriptor returns null without throwing; an
            // exception replaces it with the exception's own message.
            String errorMessage = I18N.translate("This .jar file has not been deployed.");
            try {
                descriptor = JlmDeploy.readDeployDescriptor(inputFile.toString());
            } catch (JlmDeployException exception) {
                errorMessage = exception.getMessage();
            }
            if (descriptor == null) {
                panel.add(new JLabel(errorMessage), BorderLayout.CENTER);
            } else {
                JTextPane textPane = new JTextPane();
                textPane.setContentType("text/plain");
                textPane.setText(descriptor);
                textPane.setEditable(false);
                textPane.setMargin(new Insets(10, 10, 10, 10));
                textPane.setBackground(Color.white);
                panel.add(new JScrollPane(textPane), BorderLayout.CENTER);
            }
        } else {
            frame.setStatus(I18N.translate("No .jar file was chosen."));
        }

        // Components changed after the panel was shown, so it must be laid out and painted again
        // for them to appear.
        panel.revalidate();
        panel.repaint();
    }

    private FileFilter createFileFilter(final String[] extensions, final String description) {
        return new FileFilter() {
            // Directories are always accepted so the user can navigate through them.
            public boolean accept(File pathname) {
                if (pathname.isDirectory())
                    return true;
                String filename = pathname.getName();
                // The extension is taken from the last dot, so "app.v2.jar" yields ".jar" and
                // matches, while a name with no dot is rejected.
                int index = filename.lastIndexOf('.');
                if (index >= 0) {
                    String ext = filename.substring(index);
                    for (int i = 0; i < extensions.length; i++)
                        if (extensions[i].equals(ext))
                            return true;
                }
                return false;
            }
            public String getDescription() {
                return description;
            }
        };
    }

    /**
     * Used for status text and as the chooser's parent.
     */
    private MainFrame frame;
    /**
     * Content panel shared with the frame's other actions and rebuilt on each run.
     */
    private JPanel panel;
}
