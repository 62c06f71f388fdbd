package ilog.jlm.deploy;

/**
 * A deployment that cannot be done.
 */
public class JlmDeployException extends Exception {
    JlmDeployException(String message) {
        super(message);
    }
}
