package tech.pelnevan.jrdfox.client;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * Receives callbacks when a particular operation starts on the data store.
 */
public interface DataStoreOperationStartMonitor {
	
	/**
	 * Called with the identifier of each operation as it starts; a JRDFoxException thrown here
	 * propagates out of the callback.
	 */
	public void dataStoreOperationStarted(long operationId) throws JRDFoxException;

}
