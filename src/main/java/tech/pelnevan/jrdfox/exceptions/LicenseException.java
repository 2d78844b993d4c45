package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when an operation requires a valid license.
 */
public class LicenseException extends JRDFoxException {

	/**
	 * Serialization id. Changing it breaks deserialization of instances written with the current
	 * value.
	 */
	private static final long serialVersionUID = 8179249686619347633L;

	/**
	 * Constructor for {@code LicenseException}.
	 */
	public LicenseException() {
		super();
	}

	/**
	 * Constructor for {@code LicenseException}.
	 *
	 * @param description A description of the exception.
	 */
	public LicenseException(final String description) {
		super(description);
	}

	/**
	 * Constructor for {@code LicenseException}.
	 *
	 * @param description A description of the exception.
	 * @param cause       The cause of the exception.
	 */
	public LicenseException(final String description, final Throwable cause) {
		super(description, cause);
	}

}
