package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when a problem occurs during a system call (such as writing to a file).
 */
public class SystemCallException extends JRDFoxException {

    /**
     * Must stay fixed so serialized instances still deserialize; any change makes Java
     * serialization reject previously written instances with InvalidClassException.
     */
    private static final long serialVersionUID = 2775674678360825957L;

    /**
     * Creates an instance of this class.
     */
    public SystemCallException() {

    }

    /**
     * Creates an instance of this class.
     * 
     * @param message  The message explaining the context of the problem.
     */
    public SystemCallException(String message) {

        super(message);

    }

    /**
     * Creates an instance of this class.
     * 
     * @param message  The message explaining the context of the problem.
     * @param cause  A {@link Throwable} that this exception is wrapping up.
     */
    public SystemCallException(String message,Throwable cause) {

        super(message,cause);

    }

}
