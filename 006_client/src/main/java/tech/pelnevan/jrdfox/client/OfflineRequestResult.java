package tech.pelnevan.jrdfox.client;

/**
 * The results of a request to go offline.
 * 
 */
public enum OfflineRequestResult {

	/**
	 * Now offline successfully.
	 */
	SUCCESS,

	/**
	 * Was already offline.
	 */
	ALREADY_OFFLINE,

	/**
	 * Request failed due to active connections.
	 */
	FAILED_DUE_TO_ACTIVE_CONNECTIONS,

	/**
	 * Request failed due to an active loading from persistence.
	 */
	FAILED_DUE_TO_LOADING_FROM_PERSISTENCE
}
