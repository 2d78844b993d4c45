package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when locking a resource could not be acquired within a specified timeout.
 */
public class LockTimeoutException extends JRDFoxException {

	/**
	 * Serialization id. The same value is used by DuplicateResourceException; each class is still
	 * checked separately on deserialization.
	 */
	private static final long serialVersionUID = 7392224372568823829L;

	/**
	 * Constructor for {@code LockTimeoutException}.
	 */
	public LockTimeoutException() {
		super();
	}

	/**
	 * Constructor for {@code LockTimeoutException}.
	 *
	 * @param description A description of the exception.
	 */
	public LockTimeoutException(final String description) {
		super(description);
	}

	/**
	 * Constructor for {@code LockTimeoutException}.
	 *
	 * @param description A description of the exception.
	 * @param cause       The cause of the exception.
	 */
	public LockTimeoutException(final String description, final Throwable cause) {
		super(description, cause);
	}

}
