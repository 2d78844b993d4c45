package tech.pelnevan.jrdfox.exceptions;

/**
 * An exception that indicates that the operation could not be completed because the available
 * memory was exhausted.
 */
public class MemoryExhaustedException extends JRDFoxException {
    /**
     * This is fixed so that serialized instances stay compatible. Changing it makes previously
     * serialized instances of this exception fail to deserialize.
     */
    private static final long serialVersionUID = -2646787101202812360L;

    /**
     * Creates an instance of this exception.
     */
    public MemoryExhaustedException() {}

    /**
     * Creates an instance of this exception with the message from a localized Java exception.
     *
     * @param message Localized message from a Java exception thrown during execution.
     */
    public MemoryExhaustedException(String message) {
        super(message);
    }

    /**
     * Creates an instance of this exception with the message from a localized Java exception and an inner exception that
     * was thrown during processing.
     *
     * @param message Localized message from a Java exception thrown during execution.
     * @param exception Inner exception.
     */
    public MemoryExhaustedException(String message, Throwable exception) {
        super(message, exception);
    }
}
