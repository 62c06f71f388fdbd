/*
 * Checks that EvalApplet and ScriptableEvalApplet, initialised without a valid evaluation key,
 * show an empty label on a fixed blue background and report empty days-left values.
 */
package ilog.tools.evalapplet;

import static org.junit.Assert.assertEquals;

import java.awt.Color;

import javax.swing.JLabel;

import org.junit.Test;

public class EvalAppletTest {
    @Test
    public void withoutAValidEvaluationKeyTheLabelIsEmptyAndBlue() {
        EvalApplet applet = new EvalApplet();
        applet.init();
        JLabel label = (JLabel) applet.getContentPane().getComponent(0);
        assertEquals("", label.getText());
        assertEquals(new Color(105, 158, 205), label.getBackground());
        ScriptableEvalApplet scriptable = new ScriptableEvalApplet();
        scriptable.init();
        assertEquals("", scriptable.getDaysLeft());
        assertEquals("", scriptable.getDaysLeftMessage());
    }
}
