package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when the user authentication fails.
 */
public class AuthenticationException extends JRDFoxException {

	/**
	 * Serialization id. Changing it makes instances serialized under the current value fail to
	 * deserialize as this class.
	 */
	private static final long serialVersionUID = 4308846861810527134L;

	/**
	 * Constructor for {@code AuthenticationException}.
	 */
	public AuthenticationException() {
		super();
	}

	/**
	 * Constructor for {@code AuthenticationException}.
	 *
	 * @param description A description of the exception.
	 */
	public AuthenticationException(final String description) {
		super(description);
	}

	/**
	 * Constructor for {@code AuthenticationException}.
	 *
	 * @param description A description of the exception.
	 * @param cause       The cause of the exception.
	 */
	public AuthenticationException(final String description, final Throwable cause) {
		super(description, cause);
	}

}
