package tech.pelnevan.jrdfox.client;

/**
 * The type of an RDF dataset.
 * 
 */
public enum TupleTableType {

	/**
	 * An internal RDF dataset stored in the memory of the server. 
	 */
	MEMORY,

	/**
	 * A built-in RDF dataset.
	 */
	BUILTIN,

	/**
	 * An external RDF dataset.
	 */
	DATA_SOURCE

}
