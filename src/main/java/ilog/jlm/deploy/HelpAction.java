/*
 * Menu action that shows the command line usage in an information dialog over the given frame; the
 * label, tooltip and Alt+H mnemonic are set once when it is built.
 */
package ilog.jlm.deploy;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Help menu item: shows the command line usage.
 */
class HelpAction extends AbstractAction {
    HelpAction(JFrame frame) {
        super(I18N.translate("Help..."));
        putValue(LONG_DESCRIPTION, I18N.translate("Show the Command Line Usage"));
        // The tooltip reuses the long description, so both show the same text.
        putValue(SHORT_DESCRIPTION, getValue(LONG_DESCRIPTION));
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_H));
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent evt) {
        JOptionPane.showMessageDialog(frame, JlmDeploy.getUsage(), I18N.translate("Help"), JOptionPane.INFORMATION_MESSAGE);
    }

    private JFrame frame;
}
