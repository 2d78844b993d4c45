package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown in situations where a SPARQL query cannot be compiled to a corresponding delta query.
 */
public class DeltaQueryCompilationException extends JRDFoxException {

    /**
     * Changing this value makes Java serialization reject instances written with the current
     * value, throwing InvalidClassException when they are read back.
     */
    private static final long serialVersionUID = -1778115390175105646L;

    public DeltaQueryCompilationException() {

    }

    public DeltaQueryCompilationException(String message) {

        super(message);

    }

    /**
     * Creates an instance of this class.
     * 
     * @param message  The message explaining the context of the problem.
     * @param cause  A {@link Throwable} that this exception is wrapping up.
     */
    public DeltaQueryCompilationException(String message,Throwable cause) {

        super(message,cause);

    }

}
