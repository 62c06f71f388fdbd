package ilog.jlm.deploy;

/**
 * A deployment stopped because of its warnings.
 */
public class JlmDeployWarningsException extends JlmDeployException {
    JlmDeployWarningsException(String message) {
        super(message);
    }
}
