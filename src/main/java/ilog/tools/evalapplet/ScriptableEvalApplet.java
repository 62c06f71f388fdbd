/*
 * A non-visual applet that reads the evaluation day count once in init and returns it through
 * public string getters, which give an empty string when the count is negative.
 */
package ilog.tools.evalapplet;

import ilog.jlm.JlmUtilities;

import java.applet.Applet;
import java.text.MessageFormat;

public class ScriptableEvalApplet extends Applet {


	/**
	 * Stays -1 until init runs, so both getters return "" before then.
	 */
	private int evalDaysLeft=-1;

	public void init() {
        super.init();
        
       evalDaysLeft=JlmUtilities.getEvalDaysLeft();
        
    }
	
	public String getDaysLeft(){
		return evalDaysLeft<0?"":Integer.toString(evalDaysLeft);
	}
	
 public String getDaysLeftMessage(){
		
		return evalDaysLeft<0?"":MessageFormat.format(getParameter("FORMATSTRING"), new Object[]{new Integer(evalDaysLeft)});
	}
}
