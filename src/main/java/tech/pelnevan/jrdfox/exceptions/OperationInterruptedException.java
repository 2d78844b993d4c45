package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when an operation was interrupted for some reason.
 */
public class OperationInterruptedException extends JRDFoxException {

	/**
	 * Serialization id. Changing it breaks deserialization of instances serialized under the
	 * current value of this class.
	 */
	private static final long serialVersionUID = -8536324351193547823L;

	/**
	 * Constructor for {@code OperationInterruptedException}.
	 */
	public OperationInterruptedException() {
		super();
	}

	/**
	 * Constructor for {@code OperationInterruptedException}.
	 *
	 * @param description A description of the exception.
	 */
	public OperationInterruptedException(final String description) {
		super(description);
	}

	/**
	 * Constructor for {@code OperationInterruptedException}.
	 *
	 * @param description A description of the exception.
	 * @param cause       The cause of the exception.
	 */
	public OperationInterruptedException(
			final String description,
			final Throwable cause) {

		super(description, cause);
	}

}
