package tech.pelnevan.jrdfox.client;

/**
 * An enumeration of cursor types.
 */
public enum CursorType {
	/**
	 * An ASK cursor which produces a Boolean answer if the underlying query
	 * returns a non-empty answer.
	 */
	ASK_QUERY,
	/**
	 * A cursor for the standard SELECT query type returns all distinguished
	 * variables in the underlying query.
	 */
	SELECT_QUERY,
	/**
	 * A cursor for the special case of the CONSTRUCT query type, in which the
	 * template does not contain any graph terms.
	 */
	CONSTRUCT_NO_NAMED_GRAPHS,
	/**
	 * A cursor for the more general case of the CONSTRUCT query type, in
	 * which the template does contain graph terms.
	 */
	CONSTRUCT_WITH_NAMED_GRAPHS,
}
