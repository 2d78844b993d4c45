// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import tech.pelnevan.jrdfox.client.ComponentInfo;
import tech.pelnevan.jrdfox.client.DataStoreConnection;
import tech.pelnevan.jrdfox.client.TransactionType;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * The natives of <code>local.LocalDataStoreConnection</code> for the connection itself, the
 * dictionary's set-up, and transactions, versions and clearing, which
 * <code>stubs/native/standin.c</code> forwards here (each method has the native's name and
 * parameters).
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
			endResourceIDOut[0] = dataStore.m_dictionary.getEndResourceID();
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
		return connection(dataStoreConnectionPtr).getDataStore().m_dictionary.getVersion();
	}

	public static void nSetTransactionMustMatchDataStoreVersion(long dataStoreConnectionPtr, long requiredDataStoreVersion) throws JRDFoxException {
		connection(dataStoreConnectionPtr).m_mustMatchVersion = requiredDataStoreVersion;
	}

	public static long nGetTransactionMustMatchDataStoreVersion(long dataStoreConnectionPtr) throws JRDFoxException {
		return connection(dataStoreConnectionPtr).m_mustMatchVersion;
	}

	public static void nSetTransactionMustNotMatchDataStoreVersion(long dataStoreConnectionPtr, long disallowedDataStoreVersion) throws JRDFoxException {
		connection(dataStoreConnectionPtr).m_mustNotMatchVersion = disallowedDataStoreVersion;
	}

	public static long nGetTransactionMustNotMatchDataStoreVersion(long dataStoreConnectionPtr) throws JRDFoxException {
		return connection(dataStoreConnectionPtr).m_mustNotMatchVersion;
	}

	public static long nGetLastTransactionDataStoreVersion(long dataStoreConnectionPtr) throws JRDFoxException {
		return connection(dataStoreConnectionPtr).m_lastTransactionVersion;
	}

	/**
	 * @return the ordinal of the connection's <code>TransactionState</code>.
	 */
	public static int nGetTransactionState(long dataStoreConnectionPtr) throws JRDFoxException {
		return connection(dataStoreConnectionPtr).m_transactionState.ordinal();
	}

	public static boolean nTransactionRequiresRollback(long dataStoreConnectionPtr) throws JRDFoxException {
		DataStoreConnectionState connection = connection(dataStoreConnectionPtr);
		connection.checkTransaction();
		return connection.m_requiresRollback;
	}

	/**
	 * @param transactionType the ordinal of a <code>TransactionType</code>.
	 */
	public static void nBeginTransaction(long dataStoreConnectionPtr, int transactionType) throws JRDFoxException {
		connection(dataStoreConnectionPtr).beginTransaction(TransactionType.values()[transactionType]);
	}

	public static void nCommitTransaction(long dataStoreConnectionPtr) throws JRDFoxException {
		connection(dataStoreConnectionPtr).commitTransaction();
	}

	public static void nRollbackTransaction(long dataStoreConnectionPtr) throws JRDFoxException {
		connection(dataStoreConnectionPtr).rollbackTransaction();
	}

	/**
	 * Deletes all facts and rules (the dictionary keeps its IDs; see {@link Dictionary}).
	 */
	public static void nClear(long dataStoreConnectionPtr) throws JRDFoxException {
		connection(dataStoreConnectionPtr).write(content -> {
			content.clear(false);
			return null;
		});
	}

	public static void nClearFactsKeepRulesAxioms(long dataStoreConnectionPtr) throws JRDFoxException {
		connection(dataStoreConnectionPtr).write(content -> {
			content.clear(true);
			return null;
		});
	}

	/**
	 * Compacts the data store. Its content has nothing to compact (each committed change installs a
	 * fresh copy, and the dictionary never drops an ID), so this is a write that changes nothing: it
	 * needs what any write needs (a read-write transaction, or the write lock), and moves no version.
	 */
	public static void nCompact(long dataStoreConnectionPtr) throws JRDFoxException {
		connection(dataStoreConnectionPtr).write(content -> null);
	}

}
