// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import tech.pelnevan.jrdfox.client.DataStoreConnection;
import tech.pelnevan.jrdfox.client.TransactionState;
import tech.pelnevan.jrdfox.client.TransactionType;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * A connection to a {@link DataStore} of a {@link Server}. While it is open, the data store counts
 * it and cannot be deleted.
 * <p>
 * It has at most one explicit transaction open. A read-only one reads the data store's content as
 * it was at its start; a read-write one works on a copy that its commit installs (moving the data
 * store version on when the copy changed) and that its rollback drops. An operation outside an
 * explicit transaction runs in an implicit one of its own ({@link #read}, {@link #write}). An
 * operation that fails inside an explicit transaction makes it require rollback. The versions
 * that a transaction must and must not start from (0 for none) hold for the next transaction,
 * explicit or implicit, and are reset when it starts, whether or not it could start.
 */
public class DataStoreConnectionState extends Connection {

	/**
	 * An operation on the content of a data store.
	 */
	public static interface Operation<T> {

		T run(DataStoreContent content) throws JRDFoxException;

	}

	protected final DataStore m_dataStore;
	/** In milliseconds, or {@link DataStoreConnection#WAIT_FOREVER}. */
	protected long m_lockTimeout;
	/** The state of the explicit transaction. */
	protected TransactionState m_transactionState;
	/** The content the explicit transaction reads and writes. */
	protected DataStoreContent m_transactionContent;
	protected boolean m_requiresRollback;
	protected long m_mustMatchVersion;
	protected long m_mustNotMatchVersion;
	/** The data store version the last transaction started from, or committed as when it changed it. */
	protected long m_lastTransactionVersion;

	/**
	 * Opens a connection; the caller holds the server's lock.
	 * 
	 * @param server the server.
	 * @param roleName the role the connection is made with.
	 * @param dataStore the data store of the server.
	 */
	public DataStoreConnectionState(Server server, String roleName, DataStore dataStore) {
		super(server, roleName);
		m_dataStore = dataStore;
		m_lockTimeout = DataStoreConnection.WAIT_FOREVER;
		m_transactionState = TransactionState.NONE;
		m_transactionContent = null;
		m_requiresRollback = false;
		m_mustMatchVersion = 0;
		m_mustNotMatchVersion = 0;
		m_lastTransactionVersion = 0;
		dataStore.m_numberOfConnections++;
	}

	/**
	 * @return the data store of this connection, once its server is known to be running.
	 * @throws JRDFoxException if the server has been closed.
	 */
	public DataStore getDataStore() throws JRDFoxException {
		m_server.checkRunning();
		return m_dataStore;
	}

	@Override
	public Connection duplicate() throws JRDFoxException {
		Server server = getServer();
		synchronized (server) {
			return new DataStoreConnectionState(server, m_roleName, m_dataStore);
		}
	}

	/**
	 * Starts an explicit transaction.
	 * 
	 * @throws JRDFoxException if one is open, or the transaction cannot start (see
	 *             {@link DataStore#startTransaction}).
	 */
	public void beginTransaction(TransactionType transactionType) throws JRDFoxException {
		if (m_transactionState != TransactionState.NONE)
			throw new JRDFoxException("A transaction is already open on this connection.");
		boolean write = transactionType == TransactionType.READ_WRITE;
		DataStoreContent content = startTransaction(write);
		try {
			m_transactionContent = write ? content.copy() : content;
		}
		catch (JRDFoxException | RuntimeException exception) {
			m_dataStore.endTransaction(this, null);
			throw exception;
		}
		m_transactionState = write ? TransactionState.READ_WRITE : TransactionState.READ_ONLY;
		m_requiresRollback = false;
	}

	/**
	 * Commits the explicit transaction, with its materialization brought up to date; one that
	 * requires rollback, or whose materialization fails, is rolled back instead.
	 * 
	 * @throws JRDFoxException if none is open, or it required rollback, or the materialization
	 *             failed.
	 */
	public void commitTransaction() throws JRDFoxException {
		checkTransaction();
		if (m_requiresRollback) {
			rollbackTransaction();
			throw new JRDFoxException("The transaction had a failed operation, so it was rolled back.");
		}
		try {
			commit(m_transactionContent);
		}
		catch (JRDFoxException | RuntimeException exception) {
			rollbackTransaction();
			throw exception;
		}
		endTransaction();
	}

	/**
	 * Brings the materialization of a transaction's content up to date and makes the content the
	 * data store's.
	 */
	protected void commit(DataStoreContent content) throws JRDFoxException {
		content.updateMaterialization();
		long version = m_dataStore.endTransaction(this, content);
		if (content.hasChanged())
			m_lastTransactionVersion = version;
	}

	/**
	 * Rolls back the explicit transaction.
	 * 
	 * @throws JRDFoxException if none is open.
	 */
	public void rollbackTransaction() throws JRDFoxException {
		checkTransaction();
		m_dataStore.endTransaction(this, null);
		endTransaction();
	}

	/**
	 * @throws JRDFoxException if no explicit transaction is open.
	 */
	public void checkTransaction() throws JRDFoxException {
		if (m_transactionState == TransactionState.NONE)
			throw new JRDFoxException("No transaction is open on this connection.");
	}

	protected void endTransaction() {
		m_transactionState = TransactionState.NONE;
		m_transactionContent = null;
		m_requiresRollback = false;
	}

	/**
	 * Starts a transaction in the data store, with the versions to match, which are then reset.
	 */
	protected DataStoreContent startTransaction(boolean write) throws JRDFoxException {
		DataStore dataStore = getDataStore();
		long mustMatchVersion = m_mustMatchVersion;
		long mustNotMatchVersion = m_mustNotMatchVersion;
		m_mustMatchVersion = 0;
		m_mustNotMatchVersion = 0;
		return dataStore.startTransaction(this, write, m_lockTimeout, mustMatchVersion, mustNotMatchVersion);
	}

	/**
	 * Runs an operation that reads: on the content of the explicit transaction, or in an implicit
	 * read-only transaction.
	 */
	public <T> T read(Operation<T> operation) throws JRDFoxException {
		if (m_transactionState != TransactionState.NONE)
			return runInTransaction(operation);
		return operation.run(startTransaction(false));
	}

	/**
	 * Runs an operation that writes: on the content of the explicit transaction, which must be
	 * read-write, or in an implicit read-write transaction, which is committed when the operation
	 * succeeds.
	 */
	public <T> T write(Operation<T> operation) throws JRDFoxException {
		if (m_transactionState == TransactionState.READ_ONLY) {
			m_requiresRollback = true;
			throw new JRDFoxException("The transaction open on this connection is read-only.");
		}
		if (m_transactionState == TransactionState.READ_WRITE)
			return runInTransaction(operation);
		DataStoreContent content = startTransaction(true);
		boolean ended = false;
		try {
			content = content.copy();
			T result = operation.run(content);
			commit(content);
			ended = true;
			return result;
		}
		finally {
			if (!ended)
				m_dataStore.endTransaction(this, null);
		}
	}

	protected <T> T runInTransaction(Operation<T> operation) throws JRDFoxException {
		try {
			return operation.run(m_transactionContent);
		}
		catch (JRDFoxException | RuntimeException exception) {
			m_requiresRollback = true;
			throw exception;
		}
	}

	@Override
	public void close() {
		if (m_transactionState != TransactionState.NONE)
			m_dataStore.endTransaction(this, null);
		synchronized (m_server) {
			m_dataStore.m_numberOfConnections--;
		}
	}

}
