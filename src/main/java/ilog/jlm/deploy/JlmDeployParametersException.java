package ilog.jlm.deploy;

/**
 * Wrong command line arguments.
 */
public class JlmDeployParametersException extends JlmDeployException {
    JlmDeployParametersException(String message) {
        super(message);
    }
}
