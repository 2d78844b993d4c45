package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when the operation could not be completed as the replica is not up-to-date with the master.
 */
public class LaggingReplicationException extends JRDFoxException {

    /**
     * Changing this value makes Java serialization reject instances written with the current
     * value, throwing InvalidClassException when they are read back.
     */
    private static final long serialVersionUID = 1432670740938969519L;

    public LaggingReplicationException() {

    }

    public LaggingReplicationException(String message) {

        super(message);

    }

    /**
     * Creates an instance of this class.
     * 
     * @param message  The message explaining the context of the problem.
     * @param cause  A {@link Throwable} that this exception is wrapping up.
     */
    public LaggingReplicationException(String message,Throwable cause) {

        super(message,cause);

    }

}
