package tech.pelnevan.jrdfox.client;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.logic.datalog.Rule;
import tech.pelnevan.jrdfox.logic.expression.Resource;
import tech.pelnevan.jrdfox.logic.sparql.statement.Query;
import tech.pelnevan.jrdfox.logic.sparql.statement.Statement;
import tech.pelnevan.jrdfox.logic.sparql.statement.Update;

/**
 * A connection to a data store.
 * 
 * 
 */
@SuppressWarnings("deprecation")
public interface DataStoreConnection extends AutoCloseable {
	
	/**
	 * Specifies that the connection will wait for acquisition of an internal lock forever. If used as an argument to the {@link #setLockTimeout} method,
	 * tells the server that no further communication should be expected until the lock has been acquired.
	 */
	public static final long WAIT_FOREVER=-1L;
	
	/**
	 * Closes this connection.
	 */
	@Override
	public void close();
	
	/**
	 * Obtains the lock time-out for this data store connection.
	 * 
	 * @throws JRDFoxException
	 */
	public long getLockTimeout() throws JRDFoxException;
	
	/**
	 * Sets the lock time-out for this this data store connection.
	 *
	 * @param lockTimeoutMilliseconds
	 *            the lock time-out in milliseconds, or {@link #WAIT_FOREVER} to wait unconditionally
	 * @throws JRDFoxException
	 */
	public void setLockTimeout(long lockTimeoutMilliseconds) throws JRDFoxException;
	
	/**
	 * @return a new connection to the database server. This method is typically used for preparing the creation of a new thread.
	 * @throws JRDFoxException
	 */
	public DataStoreConnection duplicate() throws JRDFoxException;
	
	/**
	 * Attempts to interrupt whatever this connection is currently doing. This method is meant to be used by threads different from the one currently executing.
	 * 
	 * @throws JRDFoxException
	 */
	public void interrupt() throws JRDFoxException;
	
	/**
	 * Obtains the name of the role used for connecting to this data store.
	 * 
	 * @return the role name
	 * @throws JRDFoxException
	 */
	public String getRoleName() throws JRDFoxException;

	/**
	 * Verifies whether or not the given password matches the password of the role used for connecting to this data store.
	 * 
	 * @param password
	 *            the password
	 * @throws JRDFoxException
	 *             if the password does not match
	 */
	public void checkPassword(String password) throws JRDFoxException;
	
	/**
	 * Obtains the name of the data store.
	 * 
	 * @return the data store's name
	 * @throws JRDFoxException
	 */
	public String getName() throws JRDFoxException;
	
	/**
	 * Obtains the ID of the data store.
	 * 
	 * @return the data store's ID
	 * @throws JRDFoxException
	 */
	public int getID() throws JRDFoxException;
	
	/**
	 * Obtains the globally unique ID of the data store.
	 * 
	 * @return the data store's globally unique ID
	 * @throws JRDFoxException
	 */
	public String getUniqueID() throws JRDFoxException;
	
	/**
	 * Obtains the data store's version.
	 * 
	 * @return a number identifying the version of the data store's content (facts and axioms)
	 * @throws JRDFoxException
	 */
	public long getDataStoreVersion() throws JRDFoxException;
	
	/**
	 * @return the parameters that were specified at data store creation time
	 * @throws JRDFoxException
	 */
	public Map<String,String> getParameters() throws JRDFoxException;
	
	/**
	 * @return the least resource ID that has not been used to encode resources in this data store
	 * @throws JRDFoxException
	 */
	public long getEndResourceID() throws JRDFoxException;
	
	/**
	 * Obtains whether or not this data store is thread safe. Here thread <em>safety</em> refers to the ability to using distinct database connection to execute
	 * concurrent read transactions in different threads. In this regard, some special batch-processing data stores do not support this capability, so providers
	 * return <code>false</code>. On the other hand, data stores that are thread safe typically announce this fact by returning <code>true</code>.
	 * <p>
	 * <strong>IMPORTANT NOTE:</strong> A return value of <code>true</code> from this method does not imply that two <em>different</em> write transactions can be
	 * performed concurrently <em>through the same</em> database connection. Indeed, during a write transaction (e.g., when facts are being added), only the
	 * thread that initiated the transaction may access the database, and invocations from other threads are blocked. This ensures consistency of the result of a
	 * data update.
	 * 
	 * @return <code>true</code> if this data store is thread safe, and <code>false</code> otherwise
	 * @throws JRDFoxException
	 */
	public boolean isConcurrent() throws JRDFoxException;
	
	/**
	 * Obtains whether or not this data store is persistent. If it is, the content is available across server instantiations.
	 * 
	 * @return <code>true</code> if this data store is persistent, and <code>false</code> otherwise
	 * @throws JRDFoxException
	 */
	public boolean isPersistent() throws JRDFoxException;
	
	/**
	 * Obtains this data's equality axiomatization.
	 * 
	 * @return this data store's equality axiomatization
	 * @throws JRDFoxException
	 */
	public EqualityAxiomatization getEqualityAxiomatization() throws JRDFoxException;
	
	/**
	 * Obtains information about this data store.
	 * 
	 * @param includeStatistics
	 *            <code>true</code> if the method has to return statistics about the data store, or <code>false</code> no such statistics are required
	 * @return a component object providing information about the data store
	 * @throws JRDFoxException
	 */
	public ComponentInfo getComponentInfo(boolean includeStatistics) throws JRDFoxException;
	
	/**
	 * Lists all information about all tuple tables for this data store.
	 * 
	 * @return an array of information information about all tables in the data store
	 * @throws JRDFoxException
	 */
	public List<TupleTableInfo> listTupleTables() throws JRDFoxException;
	
	/**
	 * Returns <code>true</code> if the tuple table with the given name exists in this data store.
	 * 
	 * @param tupleTableName
	 *            the tuple table name
	 * @return <code>true</code> if the table exists
	 */
	public boolean containsTupleTable(final String tupleTableName) throws JRDFoxException;
	
	/**
	 * Creates a new tuple table.
	 * 
	 * @param tupleTableName
	 *            the local name of the tuple table
	 * @param parameters
	 *            various parameters that specify the tuple table resource accepted by <code>TupleTableFactory</code>
	 * @throws JRDFoxException
	 */
	public void createTupleTable(final String tupleTableName,final Map<String,String> parameters) throws JRDFoxException;

	/**
	 * Deletes an existing tuple table.
	 * 
	 * @param tupleTableName
	 *            the local name of the tuple table
	 * @throws JRDFoxException
	 */
	public void deleteTupleTable(final String tupleTableName) throws JRDFoxException;
	
	/**
	 * Describes a tuple table for this data source.
	 * 
	 * @param tupleTableName
	 *            the table name
	 * @return information about the tuple table
	 * @throws JRDFoxException
	 *             if there is no such table
	 */
	public TupleTableInfo describeTupleTable(final String tupleTableName) throws JRDFoxException;
	
	/**
	 * Lists all information about all data sources for this data store.
	 * 
	 * @return an array of information information about the data sources
	 * @throws JRDFoxException
	 */
	public List<DataSourceInfo> listDataSources() throws JRDFoxException;
	
	/**
	 * Returns <code>true</code> if the data source with the given name exists.
	 * 
	 * @param dataSourceName
	 *            the data source name
	 * @return <code>true</code> if the data source exist
	 */
	public boolean containsDataSource(final String dataSourceName) throws JRDFoxException;
	
	/**
	 * Registers a data source.
	 * 
	 * @param dataSourceName
	 *            the local name of the data source
	 * @param parameters
	 *            various parameters that specify the data source accepted by <code>DataSourceFactory</code>
	 * @throws JRDFoxException
	 */
	public void registerDataSource(final String dataSourceName,final Map<String,String> parameters) throws JRDFoxException;

	/**
	 * Deregisters a data source.
	 * 
	 * @param dataSourceName
	 *            the local name of the data source
	 * @throws JRDFoxException
	 */
	public void deregisterDataSource(final String dataSourceName) throws JRDFoxException;
	
	/**
	 * Describes a data source.
	 * 
	 * @param dataSourceName
	 *            the local name of the data source
	 * @return information about the data source
	 * @throws JRDFoxException
	 */
	public DataSourceInfo describeDataSource(final String dataSourceName) throws JRDFoxException;
	
	/**
	 * Lists all information about the tables in the given data source.
	 * 
	 * @param dataSourceName
	 *            the data source name
	 * @return an array of information information about all tables in the given data source
	 * @throws JRDFoxException
	 */
	public List<DataSourceTableInfo> listDataSourceTables(final String dataSourceName) throws JRDFoxException;
	
	/**
	 * Returns <code>true</code> if the table with the given name exists in the given data source.
	 * 
	 * @param dataSourceName
	 *            the data source name
	 * @param tableName
	 *            the table name
	 * @return <code>true</code> if the table exists in the data source
	 */
	public boolean containsDataSourceTable(final String dataSourceName,final String tableName) throws JRDFoxException;
	
	/**
	 * Describes a table for the given data source.
	 * 
	 * @param dataSourceName
	 *            the data source name
	 * @param tableName
	 *            the table name
	 * @return information about the table
	 * @throws JRDFoxException
	 *             if there is no such table
	 */
	public DataSourceTableInfo describeDataSourceTable(final String dataSourceName,final String tableName) throws JRDFoxException;
	
	/**
	 * Obtains data from the given data source.
	 * 
	 * @param dataSourceName
	 *            the data source name
	 * @param tableName
	 *            the table name
	 * @param maximumNumberOfRows
	 *            the maximum number of rows to return, or <code>-1</code> to return all rows in the data source
	 * @return the data retrieved from the data source
	 * @throws JRDFoxException
	 */
	public ResourceValue[][] getDataSourceTableData(final String dataSourceName,final String tableName,final int maximumNumberOfRows) throws JRDFoxException;
	
	/**
	 * Lists all information about all statistics for this data store.
	 * 
	 * @return an array of information information about the statistics
	 * @throws JRDFoxException
	 */
	public List<StatisticsInfo> listStatistics() throws JRDFoxException;
	
	/**
	 * Returns <code>true</code> if the statistics with the given name exist.
	 * 
	 * @param statisticsName
	 *            the statistics name
	 * @return <code>true</code> if the statistics exist
	 */
	public boolean containsStatistics(final String statisticsName) throws JRDFoxException;
	
	/**
	 * Creates new statistics.
	 * 
	 * @param statisticsName
	 *            the local name of the new statistics
	 * @param parameters
	 *            various parameters that specify it
	 * @throws JRDFoxException
	 */
	public void createStatistics(final String statisticsName,final Map<String,String> parameters) throws JRDFoxException;

	/**
	 * Deletes existing statistoics.
	 * 
	 * @param statisticsName
	 *            the local name of the statistics
	 * @throws JRDFoxException
	 */
	public void deleteStatistics(final String statisticsName) throws JRDFoxException;
	
	/**
	 * Describes some statistics for this data source.
	 * 
	 * @param statisticsName
	 *            the statistics name
	 * @return information about the statistics
	 * @throws JRDFoxException
	 *             if there are no such statistics
	 */
	public StatisticsInfo describeStatistics(final String statisticsName) throws JRDFoxException;
	
	/**
	 * Updates all statistics for this data store.
	 * 
	 * @throws JRDFoxException
	 */
	public void updateStatistics() throws JRDFoxException;
	
	/**
	 * Sets that the next transaction must match the given data store version at ts start.
	 * 
	 * @param dataStoreVersion
	 *            the data store version that the next transaction must match at its start
	 * @throws JRDFoxException
	 */
	public void setTransactionMustMatchDataStoreVersion(long dataStoreVersion) throws JRDFoxException;
	
	/**
	 * Obtains the data store version that the next transaction must match at ts start.
	 * 
	 * @return the data store version that the next transaction must match at ts start
	 * @throws JRDFoxException
	 */
	public long getTransactionMustMatchDataStoreVersion() throws JRDFoxException;
	
	/**
	 * Sets that the next transaction must not match the given data store version at ts start.
	 * 
	 * @param dataStoreVersion
	 *            the data store version that the next transaction must not match at its start
	 * @throws JRDFoxException
	 */
	public void setTransactionMustNotMatchDataStoreVersion(long dataStoreVersion) throws JRDFoxException;
	
	/**
	 * Obtains the data store version that the next transaction must not match at its start.
	 * 
	 * @return the data store version that the next transaction must not match start
	 * @throws JRDFoxException
	 */
	public long getTransactionMustNotMatchDataStoreVersion() throws JRDFoxException;
	
	/**
	 * Obtains the data store version the last transaction started from or
	 * committed as, if it did not start from a version. This is useful to
	 * associate state with a data version.
	 * 
	 * @return data store version
	 * @throws JRDFoxException
	 */
	public long getLastTransactionDataStoreVersion() throws JRDFoxException;
	
	/**
	 * Update the statistics the data store.
	 * 
	 * @param statisticsName
	 *            the name of the statistics
	 * @throws JRDFoxException
	 */
	public void updateStatistics(final String statisticsName) throws JRDFoxException;

	/**
	 * @return the current state of this connection's transaction
	 * @throws JRDFoxException
	 */
	public TransactionState getTransactionState() throws JRDFoxException;
	
	/**
	 * Returns <code>true</code> if the current transaction requires rollback before it can successfully commit.
	 * 
	 * @return <code>true</code> if the current transaction requires rollback before it can successfully commit
	 * @throws JRDFoxException if the transaction is not open
	 */
    public boolean transactionRequiresRollback() throws JRDFoxException;

	/**
	 * Starts a transaction of the specified type. This invocation must be eventually followed by a {@link #rollbackTransaction} or a
	 * {@link #commitTransaction}, or subsequent operations will fail.
	 * <p>
	 * <strong>NOTE:</strong> this method has been deprecated; {@link #beginTransaction} should be used instead.
	 * 
	 * @param transactionType
	 *            the transaction type
	 * @throws JRDFoxException
	 * @deprecated
	 */
	@Deprecated
	public void begin(TransactionType transactionType) throws JRDFoxException;

	/**
	 * Starts a transaction of the specified type. This invocation must be eventually followed by a {@link #rollbackTransaction} or a
	 * {@link #commitTransaction}, or subsequent operations will fail.
	 * 
	 * @param transactionType the transaction type
	 * @throws JRDFoxException
	 */
	public void beginTransaction(TransactionType transactionType) throws JRDFoxException;
	
	/**
	 * Commits a transaction. This method can be invoked only if a transaction is open. If this method fails in some way, the transaction will be automatically
	 * rolled back. Users should not call {@link #rollbackTransaction} on connections that are not in a transaction, as the server will likely reply with an error.
	 * <p>
	 * <strong>NOTE:</strong> this method has been deprecated; {@link #commitTransaction} should be used instead.
	 * 
	 * @throws JRDFoxException
	 * @deprecated
	 */
	@Deprecated
	public void commit() throws JRDFoxException;

	/**
	 * Commits a transaction. This method can be invoked only if a transaction is open. If this method fails in some way, the transaction will be automatically
	 * rolled back. Users should not call {@link #rollbackTransaction} on connections that are not in a transaction, as the server will likely reply with an error.
	 * 
	 * @throws JRDFoxException
	 * 
	 */
	public void commitTransaction() throws JRDFoxException;

	/**
	 * Rolls back a transaction. This method can be invoked only if a transaction is open. If this method fails in some way, a runtime exception is thrown, and the
	 * transaction is closed. Users should not call {@link #rollbackTransaction} on connections that explicitly closed the transaction with {@link #commit} (or
	 * {@link #commitTransaction}).
	 * <p>
	 * <strong>NOTE:</strong> this method has been deprecated; {@link #rollbackTransaction} should be used instead.
	 * 
	 * @throws JRDFoxException
	 * @deprecated
	 */
	@Deprecated
	public void rollback() throws JRDFoxException;

	/**
	 * Rolls back a transaction. This method can be invoked only if a transaction is open. If this method fails in some way, a runtime exception is thrown, and
	 * the transaction is closed. Users should not call {@link #rollbackTransaction} on connections that explicitly closed the transaction with
	 * {@link #commitTransaction} (or {@link #commit}).
	 * 
	 * @throws JRDFoxException
	 */
	public void rollbackTransaction() throws JRDFoxException;

	
	/**
	 * Clears all the facts contained in this data store. The transaction must be open for writing.
	 * 
	 * @throws JRDFoxException
	 */
	public void clear() throws JRDFoxException;
	
	/**
	 * Clears all the fact contained in this data store, but keeps all rules and axioms unchanged. The transaction must be open for writing.
	 * 
	 * @throws JRDFoxException
	 */
	public void clearFactsKeepRulesAxioms() throws JRDFoxException;
	
	/**
	 * Explicates all the facts contained in this data store (storing them as triple facts), and forgets all rules and axioms. The transaction must be open for
	 * writing.
	 * 
	 * @throws JRDFoxException
	 */
	public void clearRulesAxiomsExplicateFacts() throws JRDFoxException;

	/**
	 * Compacts the data store, reducing the memory footprint of the several associated data structures. It is recommended to invoke this method after a
	 * substantial amount of time has passed since this data store was created, or a substantial number of resources have been deleted. The transaction must be
	 * open for writing.
	 * 
	 * @throws JRDFoxException
	 */
	public void compact() throws JRDFoxException;
	
	/**
	 * Exports this data store's data (i.e., facts and, if applicable, resource IDs) to a byte stream.
	 * 
	 * @param prefixes
	 *            the prefixes with which resources should be serialized
	 * @param outputStream
	 *            the stream receiving the data
	 * @param dataFormat
	 *            the format in which data should be exported
	 * @param parameters
	 *            any parameters required by the format
	 * @throws JRDFoxException
	 */
	public void exportData(Prefixes prefixes,OutputStream outputStream,String dataFormat,Map<String,String> parameters) throws JRDFoxException;
	
	/**
	 * Exports this data store's data (i.e., facts and, if applicable, resource IDs) to a file.
	 * 
	 * @param prefixes
	 *            the prefixes with which resources should be serialized
	 * @param file
	 *            the file
	 * @param dataFormat
	 *            the format in which data should be exported
	 * @param parameters
	 *            any parameters required by the format
	 * @throws JRDFoxException
	 */
	public void exportData(Prefixes prefixes,File file,String dataFormat,Map<String,String> parameters) throws JRDFoxException;
	
	/**
	 * Imports data into the data store from a single source.
	 * 
	 * @param updateType
	 *            whether the update adds data, deletes data, or performs an arbitrary update
	 * @param prefixes
	 *            the prefixes to use, or <code>null</code> to use the default prefixes
	 * @param inputSourceFactory
	 *            the input stream factory
	 * @param baseIRI
	 *            the base IRI, or <code>null</code> to use the empty IRI
	 * @param importNotificationMonitor
	 *            a monitor for intercepting data import processing events
	 * @return the result with information about how many facts were imported
	 * @throws JRDFoxException
	 */
	public ImportResult importData(UpdateType updateType,Prefixes prefixes,InputSourceFactory inputSourceFactory,String baseIRI,ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException;
	
	/**
	 * Imports data into the data store.
	 * 
	 * @param updateType
	 *            whether the update adds data, deletes data, or performs an arbitrary update
	 * @param prefixes
	 *            the prefixes to use, or <code>null</code> to use the default prefixes
	 * @param inputSourceFactories
	 *            a collection of input stream factories
	 * @param baseIRI
	 *            the base IRI, or <code>null</code> to use the empty IRI
	 * @param importNotificationMonitor
	 *            a monitor for intercepting data import processing events
	 * @return the result with information about how many facts were imported
	 * @throws JRDFoxException
	 */
	public ImportResult importData(UpdateType updateType,Prefixes prefixes,Collection<InputSourceFactory> inputSourceFactories,String baseIRI,ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException;
	
	/**
	 * Imports data into the data store from a single file.
	 * 
	 * @param updateType
	 *            whether the update adds data, deletes data, or performs an arbitrary update
	 * @param prefixes
	 *            the prefixes to use, or <code>null</code> to use the default prefixes
	 * @param file
	 *            the file from which data must be imported
	 * @return the result with information about how many facts were imported
	 * @throws JRDFoxException
	 */
	public ImportResult importData(UpdateType updateType,Prefixes prefixes,File file) throws JRDFoxException;
	
	/**
	 * Imports data into the data store from a string.
	 * 
	 * @param updateType
	 *            whether the update adds data, deletes data, or performs an arbitrary update
	 * @param prefixes
	 *            the prefixes to use, or <code>null</code> to use the default prefixes
	 * @param data
	 *            a string from which data must be imported
	 * @return the result with information about how many facts were imported
	 * @throws JRDFoxException
	 */
	public ImportResult importData(UpdateType updateType,Prefixes prefixes,String data) throws JRDFoxException;
	
	/**
	 * Imports data into the data store from a single stream.
	 * 
	 * @param updateType
	 *            whether the update adds data, deletes data, or performs an arbitrary update
	 * @param prefixes
	 *            the prefixes to use, or <code>null</code> to use the default prefixes
	 * @param inputStream
	 *            the input stream
	 * @return the result with information about how many facts were imported
	 * @throws JRDFoxException
	 */
	public ImportResult importData(UpdateType updateType,Prefixes prefixes,InputStream inputStream) throws JRDFoxException;
	
	/**
	 * Imports data into a given tuple table from a single source.
	 * 
	 * @param tupleTableName
	 *            the tuple table into which the data must be imported
	 * @param updateType
	 *            whether the update adds data, deletes data, or performs an arbitrary update
	 * @param prefixes
	 *            the prefixes to use, or <code>null</code> to use the default prefixes
	 * @param inputSourceFactory
	 *            the input stream factory
	 * @param baseIRI
	 *            the base IRI, or <code>null</code> to use the empty IRI
	 * @param importNotificationMonitor
	 *            a monitor for intercepting data import processing events
	 * @return the result with information about how many rows were imported
	 * @throws JRDFoxException
	 */
	public ImportResult importData(String tupleTableName,UpdateType updateType,Prefixes prefixes,InputSourceFactory inputSourceFactory,String baseIRI,ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException;

	/**
	 * Imports data into a given tuple table.
	 * 
	 * @param tupleTableName
	 *            the tuple table into which the data must be imported
	 * @param updateType
	 *            whether the update adds data, deletes data, or performs an arbitrary update
	 * @param prefixes
	 *            the prefixes to use, or <code>null</code> to use the default prefixes
	 * @param inputSourceFactories
	 *            a collection of input stream factories
	 * @param baseIRI
	 *            the base IRI, or <code>null</code> to use the empty IRI
	 * @param importNotificationMonitor
	 *            a monitor for intercepting data import processing events
	 * @return the result with information about how many rows were imported
	 * @throws JRDFoxException
	 */
	public ImportResult importData(String tupleTableName,UpdateType updateType,Prefixes prefixes,Collection<InputSourceFactory> inputSourceFactories,String baseIRI,ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException;

	/**
	 * Imports data into a given tuple table from a single file. All rows found in the file must match the columns of the table into which the data is being
	 * imported.
	 * 
	 * @param tupleTableName
	 *            the tuple table into which the data must be imported
	 * @param updateType
	 *            whether the update adds data, deletes data, or performs an arbitrary update
	 * @param prefixes
	 *            the prefixes to use, or <code>null</code> to use the default prefixes
	 * @param file
	 *            the file from which data must be imported
	 * @return the result with information about how many rows were imported
	 * @throws JRDFoxException
	 */
	public ImportResult importData(String tupleTableName,UpdateType updateType,Prefixes prefixes,File file) throws JRDFoxException;

	/**
	 * Imports data into a given tuple table from a string. All rows found in the string must match the columns of the table into which the data is being
	 * imported.
	 * 
	 * @param tupleTableName
	 *            the tuple table into which the data must be imported
	 * @param updateType
	 *            whether the update adds data, deletes data, or performs an arbitrary update
	 * @param prefixes
	 *            the prefixes to use, or <code>null</code> to use the default prefixes
	 * @param data
	 *            the string from which data must be imported
	 * @return the result with information about how many rows were imported
	 * @throws JRDFoxException
	 */
	public ImportResult importData(String tupleTableName,UpdateType updateType,Prefixes prefixes,String data) throws JRDFoxException;
	
	/**
	 * Imports data into a given tuple table from a stream. All rows found in the stream must match the columns of the table into which the data is being imported.
	 * 
	 * @param tupleTableName
	 *            the tuple table into which the data must be imported
	 * @param updateType
	 *            whether the update adds data, deletes data, or performs an arbitrary update
	 * @param prefixes
	 *            the prefixes to use, or <code>null</code> to use the default prefixes
	 * @param inputStream
	 *            the input stream
	 * @return the result with information about how many facts were imported
	 * @throws JRDFoxException
	 */
	public ImportResult importData(String tupleTableName,UpdateType updateType,Prefixes prefixes,InputStream inputStream) throws JRDFoxException;

	/**
	 * Imports axioms from the given data source.
	 * 
	 * @param dataSourceName
	 *            the name of the data source from which the axioms must be imported
	 * @param bootstrap
	 *            <code>true</code> if the data must be read in bootstrap mode, or <code>false</code> otherwise
	 * @param arguments
	 *            data source-specific arguments specifying which portion of the data source must be imported, or <code>null</code> for no specific arguments
	 * @param updateType
	 *            whether the update adds data, deletes data, or performs an arbitrary update
	 * @param importNotificationMonitor
	 *            a monitor for intercepting data import processing events
	 * @return the result with information about how many axioms were imported
	 * @throws JRDFoxException
	 */
	public ImportResult importAxiomsFromTriples(String dataSourceName,boolean bootstrap,String arguments,UpdateType updateType,ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException;

	/**
	 * Imports axioms from the given data source.
	 * 
	 * @param dataSourceName
	 *            the name of the data source from which the axioms must be imported
	 * @param bootstrap
	 *            <code>true</code> if the data must be read in bootstrap mode, or <code>false</code> otherwise
	 * @param arguments
	 *            data source-specific arguments specifying which portion of the data source must be imported, or <code>null</code> for no specific arguments
	 * @param updateType
	 *            whether the update adds data, deletes data, or performs an arbitrary update
	 * @return the result with information about how many axioms were imported
	 * @throws JRDFoxException
	 */
	public ImportResult importAxiomsFromTriples(String dataSourceName,boolean bootstrap,String arguments,UpdateType updateType) throws JRDFoxException;

	/**
	 * @return a list of information on the data store's rules
	 * @throws JRDFoxException
	 */
	public List<RuleInfo> listRules() throws JRDFoxException;
	
	/**
	 * Adds a rule to the data store. The transaction must be open for writing.
	 * 
	 * @param rule
	 *            the rule to be added
	 * @return the new underlying update version of the data store, comparable with the one returned by
	 *         {@link #getDataStoreVersion()}
	 * @throws JRDFoxException
	 */
	public long addRule(Rule rule) throws JRDFoxException;

	/**
	 * Adds a collection of rules to the data store. The transaction must be open for writing.
	 * 
	 * @param rules
	 *            the rules to be added
	 * @return the new underlying update version of the data store, comparable with the one returned by
	 *         {@link #getDataStoreVersion()}
	 * @throws JRDFoxException
	 */
	public long addRules(Collection<Rule> rules) throws JRDFoxException;

	/**
	 * Deletes a rule from the data store. The transaction must be open for writing.
	 * 
	 * @param rule
	 *            the rule to be deleted
	 * @return the new underlying update version of the data store, comparable with the one returned by
	 *         {@link #getDataStoreVersion()}
	 * @throws JRDFoxException
	 */
	public long deleteRule(Rule rule) throws JRDFoxException;

	/**
	 * Deletes a collection of rules from the data store. The transaction must be open for writing.
	 * 
	 * @param rules
	 *            the rules to be deleted
	 * @return the new underlying update version of the data store, comparable with the one returned by
	 *         {@link #getDataStoreVersion()}
	 * @throws JRDFoxException
	 */
	public long deleteRules(Collection<Rule> rules) throws JRDFoxException;

	/**
	 * Recompiles the data store rules without recomputing the data store materialization. This method becomes useful together with {@link Parameters#REASONING},
	 * if the data store materialization was built using incremental reasoning, and then incremental reasoning was disabled. In this case, the data store rules
	 * will keep unncecessary intermediate predicates used by incremental reasoning. Invoking this method causes these predicates to be removed.
	 * 
	 * @throws JRDFoxException
	 */
	public void recompileRules() throws JRDFoxException;

	/**
	 * Determines whether any transaction require the use of incremental reasoning.
	 * 
	 * @return <code>true</code> if incremental reasoning is required, and <code>false</code> otherwise
	 * @throws JRDFoxException
	 */
	public boolean requiresIncrementalReasoning() throws JRDFoxException;

	/**
	 * Updates this data store's materialization.
	 * 
	 * @throws JRDFoxException
	 */
	public void updateMaterialization() throws JRDFoxException;
	
	/**
	 * Recomputes the data store materialization from scratch. If the data store does not have an incremental materialization, this method should usually be
	 * called after a substatial amount of incremental updates have been made to the data store's materialization over time; it supersedes whatever incremental
	 * update methods have been previously called.
	 * 
	 * @throws JRDFoxException
	 */
	public void recomputeMaterialization() throws JRDFoxException;
	
	/**
	 * Creates a cursor for evaluating the given query.
	 * 
	 * @param queryText
	 *            the query to be evaluated
	 * @param prefixes
	 *            the prefixes, or <code>null</code> if no prefixes are required
	 * @param baseIRI
	 *            the base IRI for resolving relative IRIs, or <code>null</code> if no prefixes are required
	 * @param parameters
	 *            the query parameters, or <code>null</code> if no parameters are required
	 * @param maximumNumberOfTuples
	 *            the maximum number of tuples that the cursor will return, or <code>-1</code> if the cursor should not bounded
	 * @return the cursor
	 * @throws JRDFoxException
	 */
	public Cursor createCursor(String queryText,Prefixes prefixes,String baseIRI,Map<String,String> parameters,int maximumNumberOfTuples) throws JRDFoxException;
	
	/**
	 * Creates a cursor for evaluating the given query.
	 * 
	 * @param queryText
	 *            the query to be evaluated
	 * @param prefixes
	 *            the prefixes, or <code>null</code> if no prefixes are required
	 * @param baseIRI
	 *            the base IRI for resolving relative IRIs, or <code>null</code> if no prefixes are required
	 * @param parameters
	 *            the query parameters, or <code>null</code> if no parameters are required
	 * @return the cursor
	 * @throws JRDFoxException
	 */
	public Cursor createCursor(String queryText,Prefixes prefixes,String baseIRI,Map<String,String> parameters) throws JRDFoxException;
	
	/**
	 * Creates a cursor for evaluating the given query.
	 * 
	 * @param query
	 *            the query to be evaluated
	 * @param parameters
	 *            the query parameters, or <code>null</code> if no parameters are required
	 * @param maximumNumberOfTuples
	 *            the maximum number of tuples that the cursor will return, or <code>-1</code> if the cursor should not bounded
	 * @return the cursor
	 * @throws JRDFoxException
	 */
	public Cursor createCursor(Query query,Map<String,String> parameters,int maximumNumberOfTuples) throws JRDFoxException;
	
	/**
	 * Creates a cursor for evaluating the given query.
	 * 
	 * @param query
	 *            the query to be evaluated
	 * @param parameters
	 *            the query parameters, or <code>null</code> if no parameters are required
	 * @return the cursor
	 * @throws JRDFoxException
	 */
	public Cursor createCursor(Query query,Map<String,String> parameters) throws JRDFoxException;
	
	/**
	 * Evaluates the given query.
	 * 
	 * @param queryText
	 *            the query to be evaluated
	 * @param prefixes
	 *            the prefixes, or <code>null</code> if no prefixes are required
	 * @param baseIRI
	 *            the base IRI for resolving relative IRIs, or <code>null</code> if no prefixes are required
	 * @param parameters
	 *            the query parameters, or <code>null</code> if no parameters are required
	 * @param queryAnswerMonitor
	 *            a monitor to which the engine will report the state of the query
	 * @return the result of the evaluation
	 * @throws JRDFoxException
	 */
	public StatementResult evaluateQuery(String queryText,Prefixes prefixes,String baseIRI,Map<String,String> parameters,QueryAnswerMonitor queryAnswerMonitor) throws JRDFoxException;
	
	/**
	 * Evaluates the given query.
	 * 
	 * @param query
	 *            the query to be evaluated
	 * @param parameters
	 *            the query parameters, or <code>null</code> if no parameters are required
	 * @param queryAnswerMonitor
	 *            a monitor to which the engine will report the state of the query
	 * @return the result of the evaluation
	 * @throws JRDFoxException
	 */
	public StatementResult evaluateQuery(Query query,Map<String,String> parameters,QueryAnswerMonitor queryAnswerMonitor) throws JRDFoxException;

	/**
	 * Evaluates a single update statement (<code>INSERT</code>, <code>DELETE</code>, <code>INSERT DATA</code>, or <code>DELETE DATA</code>).
	 * 
	 * @param updateText
	 *            the update to be evaluated
	 * @param prefixes
	 *            the prefixes, or <code>null</code> if no prefixes are required
	 * @param baseIRI
	 *            the base IRI for resolving relative IRIs, or <code>null</code> if no prefixes are required
	 * @param parameters
	 *            the query parameters, or <code>null</code> if no parameters are required
	 * @return the result of the evaluation
	 * @throws JRDFoxException
	 */
	public StatementResult evaluateUpdate(String updateText,Prefixes prefixes,String baseIRI,Map<String,String> parameters) throws JRDFoxException;
	
	/**
	 * Evaluates a single update statement (<code>INSERT</code>, <code>DELETE</code>, <code>INSERT DATA</code>, or <code>DELETE DATA</code>).
	 * 
	 * @param update
	 *            the update to be evaluated
	 * @param parameters
	 *            the query parameters, or <code>null</code> if no parameters are required
	 * @return the result of the evaluation
	 * @throws JRDFoxException
	 */
	public StatementResult evaluateUpdate(Update update,Map<String,String> parameters) throws JRDFoxException;
	
	/**
	 * Evaluates a set of update statements (<code>INSERT</code>, <code>DELETE</code>, <code>INSERT DATA</code>, or <code>DELETE DATA</code>).
	 * 
	 * @param updates
	 *            the updates to be evaluated, in order
	 * @param parameters
	 *            the query parameters, or <code>null</code> if no parameters are required
	 * @return the result of the evaluation
	 * @throws JRDFoxException
	 */
	public StatementResult evaluateUpdates(List<Update> updates,Map<String,String> parameters) throws JRDFoxException;
	
	/**
	 * Evaluates the statement.
	 * 
	 * @param statementText
	 *            the statement to be evaluated
	 * @param prefixes
	 *            the prefixes, or <code>null</code> if no prefixes are required
	 * @param baseIRI
	 *            the base IRI for resolving relative IRIs, or <code>null</code> if no prefixes are required
	 * @param parameters
	 *            the query parameters, or <code>null</code> if no parameters are required
	 * @param outputStream
	 *            the output stream
	 * @param rdfSyntax
	 *            the syntax of the output stream
	 * @return the result of the evaluation
	 * @throws JRDFoxException
	 */
	public StatementResult evaluateStatement(String statementText,Prefixes prefixes,String baseIRI,Map<String,String> parameters,OutputStream outputStream,String rdfSyntax) throws JRDFoxException;
	
	/**
	 * Evaluates the statement.
	 * 
	 * @param prefixes
	 *            the prefixes
	 * @param statement
	 *            the statement
	 * @param parameters
	 *            the query parameters, or <code>null</code> if no parameters are required
	 * @param outputStream
	 *            the output stream
	 * @param rdfSyntax
	 *            the syntax of the output stream
	 * @return the result of the evaluation
	 * @throws JRDFoxException
	 */
	public StatementResult evaluateStatement(Prefixes prefixes,Statement statement,Map<String,String> parameters,OutputStream outputStream,String rdfSyntax) throws JRDFoxException;
	
	/**
	 * Evaluates the statement.
	 * 
	 * @param statementText
	 *            the statement to be evaluated
	 * @param prefixes
	 *            the prefixes, or <code>null</code> if no prefixes are required
	 * @param baseIRI
	 *            the base IRI for resolving relative IRIs, or <code>null</code> if no prefixes are required
	 * @param parameters
	 *            the query parameters, or <code>null</code> if no parameters are required
	 * @param file
	 *            the file
	 * @param rdfSyntax
	 *            the syntax of the output stream
	 * @return the result of the evaluation
	 * @throws JRDFoxException
	 */
	public StatementResult evaluateStatement(String statementText,Prefixes prefixes,String baseIRI,Map<String,String> parameters,File file,String rdfSyntax) throws JRDFoxException;
	
	/**
	 * Evaluates the statement.
	 * 
	 * @param prefixes
	 *            the prefixes
	 * @param statement
	 *            the statement
	 * @param parameters
	 *            the query parameters, or <code>null</code> if no parameters are required
	 * @param file
	 *            the file
	 * @param rdfSyntax
	 *            the syntax of the output stream
	 * @return the result of the evaluation
	 * @throws JRDFoxException
	 */
	public StatementResult evaluateStatement(Prefixes prefixes,Statement statement,Map<String,String> parameters,File file,String rdfSyntax) throws JRDFoxException;

	/**
	 * @return the dictionary's version. The version changes whenever resources are inserted into the dictionary.
	 * @throws JRDFoxException
	 */
	public long getDictionaryVersion() throws JRDFoxException;
	
	/**
	 * Obtains the value of the given resource.
	 * 
	 * @param resourceID
	 *            the resource ID
	 * @return the resource
	 * @throws JRDFoxException
	 */
	public ResourceValue getResourceValue(long resourceID) throws JRDFoxException;
	
	/**
	 * Obtains the values of the given resources, starting at a given offset, and using at most a given position. The method returns <code>true</code> if it was
	 * able to resolve all resources, and <code>false</code> if the engine had to wait for additional dictionary data to resolve further resources.
	 * 
	 * @param resourceIDs
	 *            the resource IDs for which values should be obtained
	 * @param offset
	 *            the array position at which the resources to be used are to be read
	 * @param length
	 *            the maximum number of resources to be resolved
	 * @param values
	 *            a position at which resolved values are accumulated; this position will have at least the same number of elements as the given array
	 * @return <code>true</code> if all resources could be resolved, and <code>false</code> otherwise
	 * @throws JRDFoxException
	 */
	public boolean getResourceValues(long[] resourceIDs,int offset,int length,ResourceValue[] values) throws JRDFoxException;
	
	/**
	 * Obtains the value of the given resource.
	 * 
	 * @param resourceID
	 *            the resource ID
	 * @return the resource
	 * @throws JRDFoxException
	 */
	public Resource getResource(long resourceID) throws JRDFoxException;
	
	/**
	 * Obtains the values of the given resources, starting at a given offset, and using at most a given position. The method returns <code>true</code> if it was
	 * able to resolve all resources, and <code>false</code> if the engine had to wait for additional dictionary data to resolve further resources.
	 * 
	 * @param resourceIDs
	 *            the resource IDs for which values should be obtained
	 * @param offset
	 *            the array position at which the resources to be used are to be read
	 * @param length
	 *            the maximum number of resources to be resolved
	 * @param values
	 *            a position at which resolved values are accumulated; this position will have at least the same number of elements as the given array
	 * @return <code>true</code> if all resources could be resolved, and <code>false</code> otherwise
	 * @throws JRDFoxException
	 */
	public boolean getResources(long[] resourceIDs,int offset,int length,Resource[] values) throws JRDFoxException;

}
