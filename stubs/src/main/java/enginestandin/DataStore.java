// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import tech.pelnevan.jrdfox.client.ComponentInfo;
import tech.pelnevan.jrdfox.client.DataStoreConnection;
import tech.pelnevan.jrdfox.client.EqualityAxiomatization;
import tech.pelnevan.jrdfox.exceptions.DataStoreVersionDoesNotMatchException;
import tech.pelnevan.jrdfox.exceptions.DataStoreVersionMatchesException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.LockTimeoutException;

/**
 * A data store of a {@link Server}. It is kept in memory only, so it is never persistent, and its
 * readers may run concurrently.
 * <p>
 * Its committed content ({@link DataStoreContent}) is never changed once installed: a read-only
 * transaction reads it as it was when the transaction started, and a read-write transaction works on
 * a copy that its commit installs. One transaction at a time may write (it holds the write lock of
 * {@link #startTransaction}); the others wait for it up to their lock timeout. The methods that
 * start and end transactions hold this object's lock; callers hold no other lock then.
 */
public class DataStore {

	/** The data store parameter that sets {@link #m_equalityAxiomatization}, by its name. */
	public static final String EQUALITY_PARAMETER = "equality";

	protected final String m_name;
	protected final int m_id;
	protected final String m_uniqueID;
	/** The parameters given at creation, as given. */
	protected final Map<String, String> m_parameters;
	protected final EqualityAxiomatization m_equalityAxiomatization;
	/** The version of the content (facts, rules and axioms); each committed change moves it on. */
	protected volatile long m_dataStoreVersion;
	/** The committed content. */
	protected DataStoreContent m_content;
	protected final Dictionary m_dictionary;
	/** The connection whose transaction holds the write lock, or <code>null</code>. */
	protected DataStoreConnectionState m_writer;
	/** The number of open connections to this data store. */
	protected int m_numberOfConnections;
	/** The ID of each tuple table name that has been seen; an ID never goes to another name. */
	protected final Map<String, Integer> m_tupleTableIDs;
	/** The data sources by name, which the server's lock guards (they are not in transactions). */
	protected final Map<String, DataSource> m_dataSources;
	/** The statistics by name, which the server's lock guards (they are not in transactions). */
	protected final Map<String, Statistics> m_statistics;

	/**
	 * @param name the name of the data store.
	 * @param id its ID on the server.
	 * @param parameters its parameters.
	 * @throws JRDFoxException if a parameter has a value that is not allowed.
	 */
	public DataStore(String name, int id, Map<String, String> parameters) throws JRDFoxException {
		m_name = name;
		m_id = id;
		m_uniqueID = UUID.randomUUID().toString();
		m_parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
		m_equalityAxiomatization = parseEqualityAxiomatization(parameters.getOrDefault(EQUALITY_PARAMETER, EqualityAxiomatization.OFF.toString()));
		m_dataStoreVersion = 1;
		m_dictionary = new Dictionary();
		m_content = new DataStoreContent(m_dictionary);
		m_writer = null;
		m_numberOfConnections = 0;
		m_tupleTableIDs = new HashMap<>();
		for (String tupleTableName : TupleTableNatives.BUILT_IN_TUPLE_TABLES)
			getTupleTableID(tupleTableName);
		m_dataSources = new TreeMap<>();
		m_statistics = new TreeMap<>();
	}

	protected static EqualityAxiomatization parseEqualityAxiomatization(String value) throws JRDFoxException {
		for (EqualityAxiomatization equalityAxiomatization : EqualityAxiomatization.values())
			if (equalityAxiomatization.toString().equals(value))
				return equalityAxiomatization;
		throw new JRDFoxException("The value '" + value + "' of the data store parameter '" + EQUALITY_PARAMETER + "' is none of off, noUNA, UNA and chase.");
	}

	/**
	 * @param detailed whether the figures that take work to compute are wanted too.
	 * @return the information about this data store, with that of each of its statistics as a child
	 *         when detailed.
	 */
	public ComponentInfo getComponentInfo(boolean detailed) {
		Map<String, Object> properties = new LinkedHashMap<>();
		List<ComponentInfo> children = new ArrayList<>();
		properties.put("Name", m_name);
		properties.put("ID", (long) m_id);
		properties.put("Unique ID", m_uniqueID);
		properties.put("Data store version", m_dataStoreVersion);
		properties.put("Equality axiomatization", m_equalityAxiomatization.toString());
		if (detailed) {
			properties.put("Dictionary version", m_dictionary.getVersion());
			properties.put("End resource ID", m_dictionary.getEndResourceID());
			properties.put("Number of connections", (long) m_numberOfConnections);
			for (Statistics statistics : m_statistics.values())
				children.add(statistics.getComponentInfo());
		}
		return new ComponentInfo(m_name, properties, children.toArray(new ComponentInfo[0]));
	}

	/**
	 * @param tupleTableName the name of a tuple table.
	 * @return its ID: the one it was given when first seen, or else the next one from 1.
	 */
	public synchronized int getTupleTableID(String tupleTableName) {
		return m_tupleTableIDs.computeIfAbsent(tupleTableName, name -> m_tupleTableIDs.size() + 1);
	}

	/**
	 * Starts a transaction of a connection: it checks the versions that the transaction must and
	 * must not start from, and one that writes first waits for the write lock. The connection's last
	 * transaction version becomes the version it starts from.
	 * 
	 * @param connection the connection.
	 * @param write whether the transaction writes.
	 * @param lockTimeout how long to wait for the write lock, in milliseconds, or
	 *            {@link DataStoreConnection#WAIT_FOREVER}.
	 * @param mustMatchVersion the version the data store must be at, or 0 for any.
	 * @param mustNotMatchVersion the version the data store must not be at, or 0 for none.
	 * @return the committed content, which the transaction starts from.
	 * @throws JRDFoxException a {@link LockTimeoutException} when the write lock was not had in time,
	 *             a {@link DataStoreVersionDoesNotMatchException} or
	 *             {@link DataStoreVersionMatchesException} when a version check fails.
	 */
	public synchronized DataStoreContent startTransaction(DataStoreConnectionState connection, boolean write, long lockTimeout, long mustMatchVersion, long mustNotMatchVersion) throws JRDFoxException {
		if (write) {
			long deadline = System.currentTimeMillis() + lockTimeout;
			while (m_writer != null) {
				long wait = lockTimeout == DataStoreConnection.WAIT_FOREVER ? 0 : deadline - System.currentTimeMillis();
				if (lockTimeout != DataStoreConnection.WAIT_FOREVER && wait <= 0)
					throw new LockTimeoutException("Another transaction writes to the data store '" + m_name + "'.");
				try {
					wait(wait);
				}
				catch (InterruptedException exception) {
					Thread.currentThread().interrupt();
					throw new JRDFoxException("Interrupted while waiting for the data store '" + m_name + "'.", exception);
				}
			}
		}
		if (mustMatchVersion != 0)
			checkVersion(mustMatchVersion);
		if (mustNotMatchVersion != 0 && m_dataStoreVersion == mustNotMatchVersion)
			throw new DataStoreVersionMatchesException("The data store '" + m_name + "' is at version " + mustNotMatchVersion + ".");
		if (write)
			m_writer = connection;
		connection.m_lastTransactionVersion = m_dataStoreVersion;
		return m_content;
	}

	/**
	 * @param version a version.
	 * @throws DataStoreVersionDoesNotMatchException if the data store is not at that version.
	 */
	public synchronized void checkVersion(long version) throws DataStoreVersionDoesNotMatchException {
		if (m_dataStoreVersion != version)
			throw new DataStoreVersionDoesNotMatchException("The data store '" + m_name + "' is at version " + m_dataStoreVersion + ", not " + version + ".");
	}

	/**
	 * Ends a transaction of a connection, releasing the write lock if it holds it.
	 * 
	 * @param connection the connection.
	 * @param content the content to install when it has changed, or <code>null</code> to install
	 *            nothing.
	 * @return the data store version after the transaction.
	 */
	public synchronized long endTransaction(DataStoreConnectionState connection, DataStoreContent content) {
		if (m_writer == connection) {
			if (content != null && content.hasChanged()) {
				m_content = content;
				m_dataStoreVersion++;
			}
			m_writer = null;
			notifyAll();
		}
		return m_dataStoreVersion;
	}

}
