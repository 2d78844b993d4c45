package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when query compilation fails.
 */
public class QueryCompilationException extends JRDFoxException {

	/**
	 * Serialization id. Changing it breaks deserialization of instances written with the current
	 * value.
	 */
	private static final long serialVersionUID = -6584220630148208791L;

	/**
	 * Constructor for {@code QueryCompilationException}.
	 */
	public QueryCompilationException() {
		super();
	}

	/**
	 * Constructor for {@code QueryCompilationException}.
	 *
	 * @param description A description of the exception.
	 */
	public QueryCompilationException(final String description) {
		super(description);
	}

	/**
	 * Constructor for {@code QueryCompilationException}.
	 *
	 * @param description A description of the exception.
	 * @param cause       The cause of the exception.
	 */
	public QueryCompilationException(final String description, final Throwable cause) {
		super(description, cause);
	}

}
