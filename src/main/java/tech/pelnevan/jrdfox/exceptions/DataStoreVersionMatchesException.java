package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when a requested version number already exists.
 */
public class DataStoreVersionMatchesException extends JRDFoxException {

	/**
	 * Serialization id. Changing it makes previously serialized instances of this exception fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = -6458009215379327860L;

	/**
	 * Constructor for {@code DataStoreVersionMatchesException}.
	 */
	public DataStoreVersionMatchesException() {
		super();
	}

	/**
	 * Constructor for {@code DataStoreVersionMatchesException}.
	 *
	 * @param description A description of the exception.
	 */
	public DataStoreVersionMatchesException(final String description) {
		super(description);
	}

	/**
	 * Constructor for {@code DataStoreVersionMatchesException}.
	 *
	 * @param description A description of the exception.
	 * @param cause       The cause of the exception.
	 */
	public DataStoreVersionMatchesException(
			final String description,
			final Throwable cause) {

		super(description, cause);
	}

}
