package tech.pelnevan.jrdfox.client;

/**
 * Type of query supported at a data store connection.
 * 
 */
public enum TransactionType {

	/**
	 * Query supports only read operations.
	 */
	READ_ONLY,

	/**
	 * Query supports read and write operations.
	 */
	READ_WRITE

}
