/*
 * An applet that shows the evaluation days left, from JlmUtilities.getEvalDaysLeft, in one opaque
 * label that fills the content pane.
 */
package ilog.tools.evalapplet;

import ilog.jlm.JlmUtilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.text.MessageFormat;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class EvalApplet extends JApplet {

	public void init() {
        super.init();

        int daysLeft=JlmUtilities.getEvalDaysLeft();
        
        JLabel textLabel = new javax.swing.JLabel();
        textLabel.setOpaque(true);
        
        if (daysLeft<0){
        	// negative count: show an empty placeholder
        	textLabel.setText("");
        	textLabel.setBackground(new Color(105, 158, 205));
        } else {
        	// FORMATSTRING is a MessageFormat pattern whose {0} receives the count; with 3 days
        	// left the background is orange, and with 4 it is white.
        	textLabel.setText(MessageFormat.format(getParameter("FORMATSTRING"), new Object[]{new Integer(daysLeft)}));
        	textLabel.setBackground(daysLeft<=3?Color.orange:Color.white);
        	textLabel.setHorizontalAlignment(SwingConstants.CENTER);
        }
        
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(textLabel, BorderLayout.CENTER);

    }
	
}
