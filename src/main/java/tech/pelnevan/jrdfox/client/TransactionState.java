package tech.pelnevan.jrdfox.client;

/**
 * Type describing the state of a transaction.
 * 
 */
public enum TransactionState {

	/**
	 * The connection does not have an open transaction
	 */
	NONE,

	/**
	 * The connection contains a read-only transaction
	 */
	READ_ONLY,

	/**
	 * The connection contains a read-write transaction
	 */
	READ_WRITE

}
