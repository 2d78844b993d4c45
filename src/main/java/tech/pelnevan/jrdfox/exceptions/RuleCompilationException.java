package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when rules compilation fails.
 */
public class RuleCompilationException extends JRDFoxException {

	/**
	 * Serialization id. Changing it breaks deserialization of instances written with the current
	 * value.
	 */
	private static final long serialVersionUID = -692278199809835295L;

	/**
	 * Constructor for {@code RuleCompilationException}.
	 */
	public RuleCompilationException() {
		super();
	}

	/**
	 * Constructor for {@code RuleCompilationException}.
	 *
	 * @param description A description of the exception.
	 */
	public RuleCompilationException(final String description) {
		super(description);
	}

	/**
	 * Constructor for {@code RuleCompilationException}.
	 *
	 * @param description A description of the exception.
	 * @param cause       The cause of the exception.
	 */
	public RuleCompilationException(final String description, final Throwable cause) {
		super(description, cause);
	}

}
