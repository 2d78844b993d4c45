package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when deleting or modifying a resource that is in use.
 */
public class ResourceInUseException extends JRDFoxException {

	/**
	 * Serialization id. Changing it breaks deserialization of instances written with the current
	 * value.
	 */
	private static final long serialVersionUID = 21470420605980585L;

	/**
	 * Constructor for {@code ResourceInUseException}.
	 */
	public ResourceInUseException() {
		super();
	}

	/**
	 * Constructor for {@code ResourceInUseException}.
	 *
	 * @param description A description of the exception.
	 */
	public ResourceInUseException(final String description) {
		super(description);
	}

	/**
	 * Constructor for {@code ResourceInUseException}.
	 *
	 * @param description A description of the exception.
	 * @param cause       The cause of the exception.
	 */
	public ResourceInUseException(final String description, final Throwable cause) {
		super(description, cause);
	}

}
