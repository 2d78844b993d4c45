package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when parsing a datalog program fails.
 */
public class ParsingException extends JRDFoxException {

	/**
	 * Serialization id. Changing it breaks deserialization of instances written with the current
	 * value.
	 */
	private static final long serialVersionUID = -3512352856917758204L;

	/**
	 * Constructor for {@code ParsingException}.
	 */
	public ParsingException() {
		super();
	}

	/**
	 * Constructor for {@code ParsingException}.
	 *
	 * @param description A description of the exception.
	 */
	public ParsingException(final String description) {
		super(description);
	}

	/**
	 * Constructor for {@code ParsingException}.
	 *
	 * @param description A description of the exception.
	 * @param cause       The cause of the exception.
	 */
	public ParsingException(final String description, final Throwable cause) {
		super(description, cause);
	}

}
