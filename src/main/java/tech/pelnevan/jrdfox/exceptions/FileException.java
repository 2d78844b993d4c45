package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when a file operation fails.
 */
public class FileException extends JRDFoxException {

	/**
	 * Serialization id. Changing it breaks deserialization of instances written with the current
	 * value.
	 */
	private static final long serialVersionUID = -1346281988842408860L;

	/**
	 * Constructor for {@code FileException}.
	 */
	public FileException() {
		super();
	}

	/**
	 * Constructor for {@code FileException}.
	 *
	 * @param description A description of the exception.
	 */
	public FileException(final String description) {
		super(description);
	}

	/**
	 * Constructor for {@code FileException}.
	 *
	 * @param description A description of the exception.
	 * @param cause       The cause of the exception.
	 */
	public FileException(final String description, final Throwable cause) {
		super(description, cause);
	}

}
