package tech.pelnevan.jrdfox.exceptions;

/**
 * Base class of the JRDFox exceptions. Contains a description of the error
 * and, optionally, its cause.
 */
public class JRDFoxException extends Exception {

	/**
	 * Serialization id of the base class. All exceptions in this package extend it, so changing it
	 * affects every subclass's serialized form.
	 */
	private static final long serialVersionUID = 3446980191962360600L;

	/**
	 * Constructor for the {@code JRDFoxException} exception
	 */
	public JRDFoxException() {
		super();
	}

	/**
	 * Constructor for the {@code JRDFoxException} exception.
	 *
	 * @param description A description of the exception.
	 */
	public JRDFoxException(final String description) {
		super(description);
	}

	/**
	 * Constructor for the {@code JRDFoxException} exception.
	 *
	 * @param description A description of the exception.
	 * @param cause       The cause of the exception.
	 */
	public JRDFoxException(final String description, final Throwable cause) {
		super(description, cause);
	}

}
