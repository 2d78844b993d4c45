package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when user does not have permission to access a resource.
 */
public class AuthorizationException extends JRDFoxException {

	/**
	 * Serialization id. Changing it breaks deserialization of instances written with the current
	 * value.
	 */
	private static final long serialVersionUID = -7488898609660360821L;

	/**
	 * Constructor for {@code AuthorizationException}.
	 */
	public AuthorizationException() {
		super();
	}

	/**
	 * Constructor for {@code AuthorizationException}.
	 *
	 * @param description A description of the exception.
	 */
	public AuthorizationException(final String description) {
		super(description);
	}

	/**
	 * Constructor for {@code AuthorizationException}.
	 *
	 * @param description A description of the exception.
	 * @param cause       The cause of the exception.
	 */
	public AuthorizationException(final String description, final Throwable cause) {
		super(description, cause);
	}

}
