package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when an operation is called on a resource that does not exist.
 */
public class UnknownResourceException extends JRDFoxException {

	/**
	 * Serialization id. Changing it breaks deserialization of instances written with the current
	 * value.
	 */
	private static final long serialVersionUID = -2588876291278744397L;

	/**
	 * Constructor for {@code UnknownResourceException}.
	 */
	public UnknownResourceException() {
		super();
	}

	/**
	 * Constructor for {@code UnknownResourceException}.
	 *
	 * @param description A description of the exception.
	 */
	public UnknownResourceException(final String description) {
		super(description);
	}

	/**
	 * Constructor for {@code UnknownResourceException}.
	 *
	 * @param description A description of the exception.
	 * @param cause       The cause of the exception.
	 */
	public UnknownResourceException(final String description, final Throwable cause) {
		super(description, cause);
	}

}
