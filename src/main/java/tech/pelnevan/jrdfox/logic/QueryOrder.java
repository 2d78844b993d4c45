package tech.pelnevan.jrdfox.logic;

/**
 * Describes ordering variables of a query, either ascending or descending.
 */
public enum QueryOrder {

	/**
	 * ASCENDING is the default order and prints with no keyword.
	 */
	ASCENDING,
	DESCENDING

}
