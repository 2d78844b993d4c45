// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import tech.pelnevan.jrdfox.client.ComponentInfo;
import tech.pelnevan.jrdfox.client.DataStoreConnection;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * The natives of <code>local.LocalDataStoreConnection</code> for the connection itself and the
 * dictionary's set-up, which <code>stubs/native/standin.c</code> forwards here (each method has the
 * native's name and parameters); it forwards those of transactions, versions and clearing here too.
 */
public final class DataStoreConnectionNatives {

	private DataStoreConnectionNatives() {
	}

	protected static DataStoreConnectionState connection(long dataStoreConnectionPtr) throws JRDFoxException {
		return Handles.get(dataStoreConnectionPtr, DataStoreConnectionState.class);
	}

	public static void nClose(long dataStoreConnectionPtr) {
		Connection connection = Handles.remove(dataStoreConnectionPtr, DataStoreConnectionState.class);
		if (connection != null)
			connection.close();
	}

	public static long nDuplicate(long dataStoreConnectionPtr) throws JRDFoxException {
		return Handles.add(connection(dataStoreConnectionPtr).duplicate());
	}

	public static void nInterrupt(long dataStoreConnectionPtr) throws JRDFoxException {
		connection(dataStoreConnectionPtr).m_interrupted = true;
	}

	public static String nGetRoleName(long dataStoreConnectionPtr) throws JRDFoxException {
		return connection(dataStoreConnectionPtr).m_roleName;
	}

	public static void nCheckPassword(long dataStoreConnectionPtr, String password) throws JRDFoxException {
		connection(dataStoreConnectionPtr).checkPassword(password);
	}

	public static long nGetLockTimeout(long dataStoreConnectionPtr) throws JRDFoxException {
		return connection(dataStoreConnectionPtr).m_lockTimeout;
	}

	public static void nSetLockTimeout(long dataStoreConnectionPtr, long lockTimeout) throws JRDFoxException {
		if (lockTimeout < DataStoreConnection.WAIT_FOREVER)
			throw new JRDFoxException("A lock timeout is a number of milliseconds, or -1 to wait forever.");
		connection(dataStoreConnectionPtr).m_lockTimeout = lockTimeout;
	}

	/**
	 * Fills the out-arrays (each of length 1) with the data store's ID, unique ID, end resource ID,
	 * whether it is concurrent and persistent, and its equality axiomatization's ordinal.
	 * 
	 * @return the data store's parameters as key, value, key, value...
	 */
	public static String[] nDescribeDataStore(long dataStoreConnectionPtr, int[] dataStoreIDOut, String[] uniqueIDOut, long[] endResourceIDOut, boolean[] isConcurrentOut, boolean[] isPersistentOut, int[] equalityAxiomatizationOut) throws JRDFoxException {
		DataStoreConnectionState connection = connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		synchronized (connection.m_server) {
			dataStoreIDOut[0] = dataStore.m_id;
			uniqueIDOut[0] = dataStore.m_uniqueID;
			endResourceIDOut[0] = dataStore.m_endResourceID;
			isConcurrentOut[0] = true;
			isPersistentOut[0] = false;
			equalityAxiomatizationOut[0] = dataStore.m_equalityAxiomatization.ordinal();
			return Server.toArray(dataStore.m_parameters);
		}
	}

	public static long nGetDataStoreVersion(long dataStoreConnectionPtr) throws JRDFoxException {
		DataStoreConnectionState connection = connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		synchronized (connection.m_server) {
			return dataStore.m_dataStoreVersion;
		}
	}

	public static ComponentInfo nGetComponentInfo(long dataStoreConnectionPtr, boolean detailed) throws JRDFoxException {
		DataStoreConnectionState connection = connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		synchronized (connection.m_server) {
			return dataStore.getComponentInfo(detailed);
		}
	}

	public static long nGetFirstUserResourceID() {
		return WellKnownResources.getFirstUserResourceID();
	}

	/**
	 * Fills both arrays, one entry for each well-known resource ID.
	 */
	public static void nGetWellKnownResources(String[] lexicalForms, short[] datatypeOrdinals) {
		for (int resourceID = 0; resourceID < WellKnownResources.getFirstUserResourceID(); resourceID++) {
			lexicalForms[resourceID] = WellKnownResources.getLexicalForm(resourceID);
			datatypeOrdinals[resourceID] = (short) WellKnownResources.getDatatype(resourceID).ordinal();
		}
	}

	public static long nGetDictionaryVersion(long dataStoreConnectionPtr) throws JRDFoxException {
		DataStoreConnectionState connection = connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		synchronized (connection.m_server) {
			return dataStore.m_dictionaryVersion;
		}
	}

}
