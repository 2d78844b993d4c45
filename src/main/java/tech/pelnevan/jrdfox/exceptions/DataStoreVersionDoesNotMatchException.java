package tech.pelnevan.jrdfox.exceptions;

/**
 * Thrown when a requested version number does not match an existing version.
 */
public class DataStoreVersionDoesNotMatchException extends JRDFoxException {

	/**
	 * Serialization id. Changing it makes previously serialized instances of this exception fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = -5887670525363306510L;

	/**
	 * Constructor for {@code DataStoreVersionDoesNotMatchException}.
	 */
	public DataStoreVersionDoesNotMatchException() {
		super();
	}

	/**
	 * Constructor for {@code DataStoreVersionDoesNotMatchException}.
	 *
	 * @param description A description of the exception.
	 */
	public DataStoreVersionDoesNotMatchException(final String description) {
		super(description);
	}

	/**
	 * Constructor for {@code DataStoreVersionDoesNotMatchException}.
	 *
	 * @param description A description of the exception.
	 * @param cause       The cause of the exception.
	 */
	public DataStoreVersionDoesNotMatchException(
			final String description,
			final Throwable cause) {

		super(description, cause);
	}

}
