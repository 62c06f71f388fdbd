package ilog.jlm;

import java.util.LinkedList;

/**
 * A deployment licence for one application, with the keys that may be deployed with it.
 */
public class JlmDeploySuccess extends JlmSuccess
{
    public JlmDeploySuccess(String applicationName, Jlm2 jlm)
    {
        super(Integer.MAX_VALUE, Integer.MAX_VALUE, applicationList(applicationName), true, jlm, false);
    }

    private static LinkedList applicationList(String applicationName)
    {
        LinkedList applications = new LinkedList();
        applications.add(applicationName);
        return applications;
    }
}
