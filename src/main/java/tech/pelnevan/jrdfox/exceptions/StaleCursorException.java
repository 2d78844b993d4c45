package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when the database has been modified while a cursor is open.
 */
public class StaleCursorException extends JRDFoxException {

	/**
	 * Serialization id. Changing it breaks deserialization of instances written with the current
	 * value.
	 */
	private static final long serialVersionUID = -8950026717581887256L;

	/**
	 * Constructor for {@code StaleCursorException}.
	 */
	public StaleCursorException() {
		super();
	}

	/**
	 * Constructor for {@code StaleCursorException}.
	 *
	 * @param description A description of the exception.
	 */
	public StaleCursorException(final String description) {
		super(description);
	}

	/**
	 * Constructor for {@code StaleCursorException}.
	 *
	 * @param description A description of the exception.
	 * @param cause       The cause of the exception.
	 */
	public StaleCursorException(final String description, final Throwable cause) {
		super(description, cause);
	}

}
