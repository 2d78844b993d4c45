/*
 * Declares the operations of a connection to a data store: lock timeout and identity queries,
 * management of tuple tables, data sources and statistics, transactions, bulk import and export,
 * rules and materialization, query and update evaluation, and lookup of resources by numeric ID.
 * It extends AutoCloseable and narrows close to throw nothing, so a connection can be opened in
 * try-with-resources without catching Exception. Every other method declares the checked
 * JRDFoxException. Many operations come as overload families that differ only in how input or
 * output is given: text versus parsed Query or Update objects, File versus stream versus String,
 * or one input source versus a collection.
 */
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
import tech.pelnevan.jrdfox.logic.sparql.statement.Update;

public interface DataStoreConnection extends AutoCloseable {

	/**
	 * Interface fields are implicitly public, static and final, so this -1 is a compile-time
	 * constant seen by every implementation and caller; its long type matches the value taken by
	 * setLockTimeout and returned by getLockTimeout.
	 */
	static final long WAIT_FOREVER = -1;

	/**
	 * Redeclared without a throws clause, which narrows AutoCloseable.close() so implementations
	 * cannot throw checked exceptions from it and try-with-resources blocks need no catch for
	 * Exception.
	 */
	@Override
	public void close();

	public long getLockTimeout() throws JRDFoxException;

	public void setLockTimeout(long timeout) throws JRDFoxException;

	/**
	 * The result is itself AutoCloseable, so the caller must treat it as a resource to close;
	 * nothing declared here ties its lifetime to this connection.
	 */
	public DataStoreConnection duplicate() throws JRDFoxException;

	public void interrupt() throws JRDFoxException;

	public String getRoleName() throws JRDFoxException;

	public void checkPassword(String password) throws JRDFoxException;

	public String getName() throws JRDFoxException;

	public int getID() throws JRDFoxException;

	public String getUniqueID() throws JRDFoxException;

	public long getDataStoreVersion() throws JRDFoxException;

	public Map<String, String> getParameters() throws JRDFoxException;

	public long getEndResourceID() throws JRDFoxException;

	public boolean isConcurrent() throws JRDFoxException;

	public boolean isPersistent() throws JRDFoxException;

	public EqualityAxiomatization getEqualityAxiomatization() throws JRDFoxException;

	public ComponentInfo getComponentInfo(boolean includeStatistics) throws JRDFoxException;

	public List<TupleTableInfo> listTupleTables() throws JRDFoxException;

	public boolean containsTupleTable(String tupleTableName) throws JRDFoxException;

	public void createTupleTable(String tupleTableName, Map<String, String> parameters) throws JRDFoxException;

	public void deleteTupleTable(String tupleTableName) throws JRDFoxException;

	public TupleTableInfo describeTupleTable(String tupleTableName) throws JRDFoxException;

	public List<DataSourceInfo> listDataSources() throws JRDFoxException;

	public boolean containsDataSource(String dataSourceName) throws JRDFoxException;

	public void registerDataSource(String dataSourceName, Map<String, String> parameters) throws JRDFoxException;

	public void deregisterDataSource(String dataSourceName) throws JRDFoxException;

	public DataSourceInfo describeDataSource(String dataSourceName) throws JRDFoxException;

	public List<DataSourceTableInfo> listDataSourceTables(String dataSourceName) throws JRDFoxException;

	public boolean containsDataSourceTable(String dataSourceName, String tableName) throws JRDFoxException;

	public DataSourceTableInfo describeDataSourceTable(String dataSourceName, String tableName) throws JRDFoxException;

	public ResourceValue[][] getDataSourceTableData(String dataSourceName, String tableName, int tupleNumberLimit) throws JRDFoxException;

	public List<StatisticsInfo> listStatistics() throws JRDFoxException;

	public boolean containsStatistics(String statisticsName) throws JRDFoxException;

	public void createStatistics(String statisticsName, Map<String, String> parameters) throws JRDFoxException;

	public void deleteStatistics(String statisticsName) throws JRDFoxException;

	public StatisticsInfo describeStatistics(String statisticsName) throws JRDFoxException;

	/**
	 * updateStatistics has this no-argument form and a form taking a statistics name, declared
	 * further down between the transaction-version accessors.
	 */
	public void updateStatistics() throws JRDFoxException;

	/**
	 * The must-match and must-not-match settings each have a setter and a getter using a long
	 * version, the same type returned by getDataStoreVersion and
	 * getLastTransactionDataStoreVersion, so values from those methods can be passed straight in.
	 */
	public void setTransactionMustMatchDataStoreVersion(long dataStoreVersion) throws JRDFoxException;

	public long getTransactionMustMatchDataStoreVersion() throws JRDFoxException;

	public void setTransactionMustNotMatchDataStoreVersion(long dataStoreVersion) throws JRDFoxException;

	public long getTransactionMustNotMatchDataStoreVersion() throws JRDFoxException;

	public long getLastTransactionDataStoreVersion() throws JRDFoxException;

	public void updateStatistics(String statisticsName) throws JRDFoxException;

	public TransactionState getTransactionState() throws JRDFoxException;

	public boolean transactionRequiresRollback() throws JRDFoxException;

	/**
	 * These three have the same parameter lists as the deprecated begin, commit and rollback at
	 * the end of the interface; new callers should use these names.
	 */
	public void beginTransaction(TransactionType transactionType) throws JRDFoxException;

	public void commitTransaction() throws JRDFoxException;

	public void rollbackTransaction() throws JRDFoxException;

	public void clear() throws JRDFoxException;

	public void clearFactsKeepRulesAxioms() throws JRDFoxException;

	public void clearRulesAxiomsExplicateFacts() throws JRDFoxException;

	public void compact() throws JRDFoxException;

	/**
	 * The stream and File overloads are otherwise identical in their parameters.
	 */
	public void exportData(Prefixes prefixes, OutputStream outputStream, String contentType, Map<String, String> parameters) throws JRDFoxException;

	public void exportData(Prefixes prefixes, File file, String contentType, Map<String, String> parameters) throws JRDFoxException;

	/**
	 * The importData overloads form two groups of five: the first five take no tuple table name,
	 * the last five take a tupleTable string first. Within each group the input is one
	 * InputSourceFactory, a collection of them, a File, a String, or an InputStream, and only the
	 * factory forms accept a content type and a notification monitor.
	 */
	public ImportResult importData(UpdateType updateType, Prefixes prefixes, InputSourceFactory inputSourceFactory, String contentType, ImportNotificationMonitor notificationMonitor) throws JRDFoxException;

	public ImportResult importData(UpdateType updateType, Prefixes prefixes, Collection<InputSourceFactory> inputSourceFactories, String contentType, ImportNotificationMonitor notificationMonitor) throws JRDFoxException;

	public ImportResult importData(UpdateType updateType, Prefixes prefixes, File file) throws JRDFoxException;

	public ImportResult importData(UpdateType updateType, Prefixes prefixes, String data) throws JRDFoxException;

	public ImportResult importData(UpdateType updateType, Prefixes prefixes, InputStream inputStream) throws JRDFoxException;

	public ImportResult importData(String tupleTable, UpdateType updateType, Prefixes prefixes, InputSourceFactory inputSourceFactory, String contentType, ImportNotificationMonitor notificationMonitor) throws JRDFoxException;

	public ImportResult importData(String tupleTable, UpdateType updateType, Prefixes prefixes, Collection<InputSourceFactory> inputSourceFactories, String contentType, ImportNotificationMonitor notificationMonitor) throws JRDFoxException;

	public ImportResult importData(String tupleTable, UpdateType updateType, Prefixes prefixes, File file) throws JRDFoxException;

	public ImportResult importData(String tupleTable, UpdateType updateType, Prefixes prefixes, String data) throws JRDFoxException;

	public ImportResult importData(String tupleTable, UpdateType updateType, Prefixes prefixes, InputStream inputStream) throws JRDFoxException;

	public ImportResult importAxiomsFromTriples(String rdfDataset, boolean includeValueAxioms, String contentType, UpdateType updateType, ImportNotificationMonitor monitor) throws JRDFoxException;

	/**
	 * Differs from the previous overload only by omitting the ImportNotificationMonitor.
	 */
	public ImportResult importAxiomsFromTriples(String rdfDataset, boolean includeValueAxioms, String contentType, UpdateType updateType) throws JRDFoxException;

	public List<RuleInfo> listRules() throws JRDFoxException;

	public long addRule(Rule rule) throws JRDFoxException;

	public long addRules(Collection<Rule> rules) throws JRDFoxException;

	public long deleteRule(Rule rule) throws JRDFoxException;

	public long deleteRules(Collection<Rule> rules) throws JRDFoxException;

	public void recompileRules() throws JRDFoxException;

	public boolean requiresIncrementalReasoning() throws JRDFoxException;

	public void updateMaterialization() throws JRDFoxException;

	public void recomputeMaterialization() throws JRDFoxException;

	/**
	 * The overloads without fetchWindowSize use a default fetch window size.
	 */
	public Cursor createCursor(Prefixes prefixes, String queryText, Map<String, String> parameters, int fetchWindowSize) throws JRDFoxException;

	public Cursor createCursor(Prefixes prefixes, String queryText, Map<String, String> parameters) throws JRDFoxException;

	/**
	 * The parsed-Query forms take no Prefixes, unlike the text forms above.
	 */
	public Cursor createCursor(Query query, Map<String, String> parameters, int fetchWindowSize) throws JRDFoxException;

	public Cursor createCursor(Query query, Map<String, String> parameters) throws JRDFoxException;

	/**
	 * evaluateQuery, evaluateUpdate and evaluateStatement each accept either text with Prefixes or
	 * a parsed Query or Update and return StatementResult; evaluateStatement also writes to an
	 * OutputStream or File in the given content type, and its parsed form still takes Prefixes.
	 */
	public StatementResult evaluateQuery(Prefixes prefixes, String queryText, Map<String, String> parameters, QueryAnswerMonitor monitor) throws JRDFoxException;

	public StatementResult evaluateQuery(Query query, Map<String, String> parameters, QueryAnswerMonitor monitor) throws JRDFoxException;

	public StatementResult evaluateUpdate(Prefixes prefixes, String updateText, Map<String, String> parameters) throws JRDFoxException;

	public StatementResult evaluateUpdate(Update update, Map<String, String> parameters) throws JRDFoxException;

	public StatementResult evaluateStatement(Prefixes prefixes, String statementText, Map<String, String> parameters, OutputStream outputStream, String contentType) throws JRDFoxException;

	public StatementResult evaluateStatement(Prefixes prefixes, Query statement, Map<String, String> parameters, OutputStream outputStream, String contentType) throws JRDFoxException;

	public StatementResult evaluateStatement(Prefixes prefixes, String statementText, Map<String, String> parameters, File file, String contentType) throws JRDFoxException;

	public StatementResult evaluateStatement(Prefixes prefixes, Query statement, Map<String, String> parameters, File file, String contentType) throws JRDFoxException;

	public long getDictionaryVersion() throws JRDFoxException;

	public ResourceValue getResourceValue(long resourceID) throws JRDFoxException;

	/**
	 * IDs are given as an array with a start index and count, so a window of a larger array can be
	 * passed; values go into the caller-supplied output array, and the boolean return is the only
	 * other result.
	 */
	public boolean getResourceValues(long[] resourceIDs, int firstResourceIDIndex, int numberOfResourceIDs, ResourceValue[] outputResourceValues) throws JRDFoxException;

	public Resource getResource(long resourceID) throws JRDFoxException;

	public boolean getResources(long[] resourceIDs, int firstResourceIDIndex, int numberOfResourceIDs, Resource[] outputResources) throws JRDFoxException;

	/**
	 * Deprecated; same parameter list as beginTransaction.
	 */
	@Deprecated
	public void begin(TransactionType transactionType) throws JRDFoxException;

	@Deprecated
	public void commit() throws JRDFoxException;

	@Deprecated
	public void rollback() throws JRDFoxException;

}
