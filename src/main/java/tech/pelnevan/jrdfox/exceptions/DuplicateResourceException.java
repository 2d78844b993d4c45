package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when a resource already exists.
 */
public class DuplicateResourceException extends JRDFoxException {

	/**
	 * Serialization id. The same value is used by LockTimeoutException; each class is still
	 * checked separately on deserialization.
	 */
	private static final long serialVersionUID = 7392224372568823829L;

	/**
	 * Constructor for {@code DuplicateResourceException}.
	 */
	public DuplicateResourceException() {
		super();
	}

	/**
	 * Constructor for {@code DuplicateResourceException}.
	 *
	 * @param description A description of the exception.
	 */
	public DuplicateResourceException(final String description) {
		super(description);
	}

	/**
	 * Constructor for {@code DuplicateResourceException}.
	 *
	 * @param description A description of the exception.
	 * @param cause       The cause of the exception.
	 */
	public DuplicateResourceException(final String description, final Throwable cause) {
		super(description, cause);
	}

}
