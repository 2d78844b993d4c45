package tech.pelnevan.jrdfox.client;

/**
 * The types of tuple table in an RDFox data store.
 * 
 */
public enum TupleTableType {
	
	/**
	 * The <code>MEMORY</code> tuple table type.
	 */
	MEMORY,
	
	/**
	 * The <code>BUILTIN</code> tuple table type.
	 */
	BUILTIN,
	
	/**
	 * The <code>DATA_SOURCE</code> tuple table type.
	 */
	DATA_SOURCE,
	
	/**
	 * The <code>INDEX</code> tuple table type.
	 */
	INDEX;
}
