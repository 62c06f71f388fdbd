package ilog.jlm.deploy;

/**
 * An input or output .jar file that cannot be used, or a refused licence.
 */
public class JlmDeployJarException extends JlmDeployException {
    JlmDeployJarException(String message) {
        super(message);
    }
}
