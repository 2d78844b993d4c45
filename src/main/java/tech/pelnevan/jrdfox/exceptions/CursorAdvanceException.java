package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown in situations where it is not possible to advance a cursor to the next row.
 */
public class CursorAdvanceException extends JRDFoxException {

    /**
     * Changing this value makes Java serialization reject instances written with the current
     * value, throwing InvalidClassException when they are read back.
     */
    private static final long serialVersionUID = -8950026717581887256L;

    public CursorAdvanceException() {

    }

    public CursorAdvanceException(String message) {

        super(message);

    }

    /**
     * Creates an instance of this class.
     * 
     * @param message  The message explaining the context of the problem.
     * @param cause  A {@link Throwable} that this exception is wrapping up.
     */
    public CursorAdvanceException(String message,Throwable cause) {

        super(message,cause);

    }

}
