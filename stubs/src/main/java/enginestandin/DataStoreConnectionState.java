// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import tech.pelnevan.jrdfox.client.DataStoreConnection;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * A connection to a {@link DataStore} of a {@link Server}. While it is open, the data store counts
 * it and cannot be deleted.
 */
public class DataStoreConnectionState extends Connection {

	protected final DataStore m_dataStore;
	/** In milliseconds, or {@link DataStoreConnection#WAIT_FOREVER}. */
	protected long m_lockTimeout;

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

	@Override
	public void close() {
		synchronized (m_server) {
			m_dataStore.m_numberOfConnections--;
		}
	}

}
