package tech.pelnevan.jrdfox.exceptions;

/**
 * An exception that indicates that the operation was attempted on a cursor which is not in an appropriate
 * state.
 */
public class InvalidCursorStateException extends JRDFoxException {
    /**
     * This is fixed so that serialized instances stay compatible. Changing it makes previously
     * serialized instances of this exception fail to deserialize.
     */
    private static final long serialVersionUID = -8950026717581887256L;

    /**
     * Creates an instance of this exception.
     */
    public InvalidCursorStateException() {}

    /**
     * Creates an instance of this exception with the message from a localized Java exception.
     *
     * @param message Localized message from a Java exception thrown during execution.
     */
    public InvalidCursorStateException(String message) {
        super(message);
    }

    /**
     * Creates an instance of this exception with the message from a localized Java exception and an inner exception that
     * was thrown during processing.
     *
     * @param message Localized message from a Java exception thrown during execution.
     * @param exception Inner exception.
     */
    public InvalidCursorStateException(String message, Throwable exception) {
        super(message, exception);
    }
}
