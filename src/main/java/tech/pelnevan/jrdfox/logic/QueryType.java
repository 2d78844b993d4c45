package tech.pelnevan.jrdfox.logic;

/**
 * Describes the type of query to be executed.
 */
public enum QueryType {

	/**
	 * Picks which head is printed before the shared WHERE clause.
	 */
	SELECT,
	CONSTRUCT,
	UPDATE
	
}
