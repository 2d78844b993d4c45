package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when a cursor can no longer be used.
 */
public class CursorNoLongerUsableException extends JRDFoxException {

    /**
     * Changing this value makes Java serialization reject instances written with the current
     * value, throwing InvalidClassException when they are read back.
     */
    private static final long serialVersionUID = -8950026717581887256L;

    public CursorNoLongerUsableException() {

    }

    public CursorNoLongerUsableException(String message) {

        super(message);

    }

    /**
     * Creates an instance of this class.
     * 
     * @param message  The message explaining the context of the problem.
     * @param cause  A {@link Throwable} that this exception is wrapping up.
     */
    public CursorNoLongerUsableException(String message,Throwable cause) {

        super(message,cause);

    }

}
