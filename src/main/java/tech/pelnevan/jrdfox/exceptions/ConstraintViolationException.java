package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when an operation fails to preserve a constraint.
 */
public class ConstraintViolationException extends JRDFoxException {

	/**
	 * Serialization id. Changing it breaks deserialization of instances serialized with the
	 * current value of this class.
	 */
	private static final long serialVersionUID = -6305116434248480822L;

	/**
	 * Constructor for {@code ConstraintViolationException}.
	 */
	public ConstraintViolationException() {
		super();
	}

	/**
	 * Constructor for {@code ConstraintViolationException}.
	 *
	 * @param description A description of the exception.
	 */
	public ConstraintViolationException(final String description) {
		super(description);
	}

	/**
	 * Constructor for {@code ConstraintViolationException}.
	 *
	 * @param description A description of the exception.
	 * @param cause       The cause of the exception.
	 */
	public ConstraintViolationException(
			final String description,
			final Throwable cause) {

		super(description, cause);
	}

}
