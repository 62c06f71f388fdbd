/*
 * Quit menu item with translated label, description and Q mnemonic; choosing it ends the program.
 */
package ilog.jlm.deploy;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JFrame;

class QuitAction extends AbstractAction {
    QuitAction(JFrame frame) {
        super(I18N.translate("Quit"));
        putValue(LONG_DESCRIPTION, I18N.translate("Leave this Program"));
        putValue(SHORT_DESCRIPTION, getValue(LONG_DESCRIPTION));
        putValue(MNEMONIC_KEY, new Integer(KeyEvent.VK_Q));
    }

    public void actionPerformed(ActionEvent evt) {
        // Ends the JVM with status zero.
        System.exit(0);
    }
}
