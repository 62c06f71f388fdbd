package ilog.jlm.deploy;

import java.util.Collection;

/**
 * Receives the warnings of a deployment, as strings, before the output .jar file is written.
 */
public interface JlmDeployWarningHandler {
    /**
     * Throws to stop the deployment.
     */
    void handleWarnings(Collection warnings) throws JlmDeployWarningsException;
}
