/*
 * Menu action that shows the deploy tool's version string in an information dialog over the given
 * frame; the label, tooltip and Alt+A mnemonic are set once when it is built.
 */
package ilog.jlm.deploy;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * About menu item: shows the tool's version.
 */
class AboutAction extends AbstractAction {
    AboutAction(JFrame frame) {
        super(I18N.translate("About..."));
        putValue(LONG_DESCRIPTION, I18N.translate("Show the Version of this Program"));
        // The tooltip reuses the long description, so both show the same text.
        putValue(SHORT_DESCRIPTION, getValue(LONG_DESCRIPTION));
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_A));
        this.frame = frame;
    }

    public void actionPerformed(ActionEvent evt) {
        JOptionPane.showMessageDialog(frame, JlmDeploy.getDeployerVersion(), I18N.translate("About"), JOptionPane.INFORMATION_MESSAGE);
    }

    private JFrame frame;
}
