import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import javax.swing.JFrame;

import ilog.tools.evalapplet.EvalApplet;
import ilog.tools.evalapplet.ScriptableEvalApplet;

/**
 * Example of an applet host, since no applet host runs here: it plays the host's part for the two
 * evaluation applets. Run: java -cp target/jlm-tools.jar examples/EvalAppletHost.java "{0} days left"
 */
public class EvalAppletHost {
    public static void main(String[] args) {
        final String formatString = args.length > 0 ? args[0] : "{0} days left";
        AppletStub stub = new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return null; }
            public URL getCodeBase() { return null; }
            public String getParameter(String name) { return "FORMATSTRING".equals(name) ? formatString : null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) { }
        };
        EvalApplet evalApplet = new EvalApplet();
        evalApplet.setStub(stub);
        evalApplet.init();
        ScriptableEvalApplet scriptable = new ScriptableEvalApplet();
        scriptable.setStub(stub);
        scriptable.init();

        JFrame frame = new JFrame("EvalApplet");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(evalApplet);
        frame.setSize(300, 80);
        frame.setVisible(true);

        // as a page script would call them
        System.out.println("getDaysLeft(): \"" + scriptable.getDaysLeft() + "\"");
        System.out.println("getDaysLeftMessage(): \"" + scriptable.getDaysLeftMessage() + "\"");
    }
}
