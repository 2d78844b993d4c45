/*
 * Declares the operations of a data store connection, the type that
 * ConnectionFactory.newDataStoreConnection and ServerConnection.newDataStoreConnection return. Its
 * methods cover properties and prefixes, data sources, tuple tables, statistics, version checks,
 * transactions, import and export, rules and materialization, explanations, and SPARQL cursors and
 * statements. Many operations come as overloads that take the same input either as text or as a
 * parsed object, or the destination either as a stream or as a File. Every method except close
 * declares the checked JRDFoxException.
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
import tech.pelnevan.jrdfox.logic.datalog.TupleTableAtom;
import tech.pelnevan.jrdfox.logic.sparql.statement.Query;
import tech.pelnevan.jrdfox.logic.sparql.statement.Statement;
import tech.pelnevan.jrdfox.logic.sparql.statement.Update;

public interface DataStoreConnection extends AutoCloseable {

	/**
	 * Like every interface field, this is implicitly public static final, so it is a fixed long
	 * equal to -1, the same type that getLockTimeout and setLockTimeout use.
	 */
	public static long WAIT_FOREVER=-1;

	/**
	 * Redeclared without a throws clause, so a try-with-resources block over a connection needs no
	 * catch for closing it.
	 */
	public void close();

	public void interrupt() throws JRDFoxException;
	public String getAgentName() throws JRDFoxException;
	/**
	 * The result is itself AutoCloseable and can be managed in its own try-with-resources block.
	 */
	public DataStoreConnection duplicate() throws JRDFoxException;
	public long getLockTimeout() throws JRDFoxException;
	public void setLockTimeout(long lockTimeout) throws JRDFoxException;
	public String getName() throws JRDFoxException;
	public String getUniqueID() throws JRDFoxException;
	public boolean isPersistent() throws JRDFoxException;
	public Map<String,String> getParameters() throws JRDFoxException;
	/**
	 * Same signature as ServerConnection.getComponentInfo.
	 */
	public ComponentInfo getComponentInfo(boolean onlyLoadedComponents) throws JRDFoxException;
	public Map<String,String> getDataStoreProperties() throws JRDFoxException;
	public String getDataStoreProperty(String dataStorePropertyName) throws JRDFoxException;
	public boolean setDataStoreProperty(String dataStorePropertyName,String dataStorePropertyValue) throws JRDFoxException;
	/**
	 * Written without public but still public, as every interface method is; the same holds for
	 * the other members declared without a modifier below.
	 */
	Prefixes getPrefixes() throws JRDFoxException;
	boolean setPrefixes(Prefixes prefixes) throws JRDFoxException;
	boolean setPrefix(String prefixName,String prefixIRI) throws JRDFoxException;
	boolean unsetPrefix(String prefixName) throws JRDFoxException;
	public List<DataSourceInfo> listDataSources() throws JRDFoxException;
	public boolean containsDataSource(String dataSourceName) throws JRDFoxException;
	public DataSourceInfo describeDataSource(String dataSourceName) throws JRDFoxException;
	public void registerDataSource(String dataSourceName,Map<String,String> parameters) throws JRDFoxException;
	public void deregisterDataSource(String dataSourceName) throws JRDFoxException;
	public List<DataSourceTableInfo> listDataSourceTables(String dataSourceName) throws JRDFoxException;
	public boolean containsDataSourceTable(String dataSourceName,String tableName) throws JRDFoxException;
	public DataSourceTableInfo describeDataSourceTable(String dataSourceName,String tableName) throws JRDFoxException;
	public ResourceValue[][] getDataSourceTableData(String dataSourceName,String tableName,int maximumNumberOfTuples) throws JRDFoxException;
	public List<TupleTableInfo> listTupleTables() throws JRDFoxException;
	public boolean containsTupleTable(String tupleTableName) throws JRDFoxException;
	public TupleTableInfo describeTupleTable(String tupleTableName) throws JRDFoxException;
	public void createTupleTable(String tupleTableName,Map<String,String> parameters) throws JRDFoxException;
	public void deleteTupleTable(String tupleTableName) throws JRDFoxException;
	public List<StatisticsInfo> listStatistics() throws JRDFoxException;
	public boolean containsStatistics(String statisticsName) throws JRDFoxException;
	public StatisticsInfo describeStatistics(String statisticsName) throws JRDFoxException;
	public void createStatistics(String statisticsName,Map<String,String> parameters) throws JRDFoxException;
	public void deleteStatistics(String statisticsName) throws JRDFoxException;
	public void updateStatistics() throws JRDFoxException;
	/**
	 * Data store versions travel as long values here, as they do in the ServerConnection overloads
	 * of saveDataStoreToBinaryFormat and deleteDataStore that take a dataStoreVersion.
	 */
	public void setNextOperationMustMatchDataStoreVersion(long dataStoreVersion) throws JRDFoxException;
	public long getNextOperationMustMatchDataStoreVersion() throws JRDFoxException;
	public void setNextOperationMustNotMatchDataStoreVersion(long dataStoreVersion) throws JRDFoxException;
	public long getNextOperationMustNotMatchDataStoreVersion() throws JRDFoxException;
	public long getDataStoreVersionAfterLastOperation() throws JRDFoxException;
	public long getDataStoreVersion() throws JRDFoxException;
	public long getLastSnapshotDataStoreVersion() throws JRDFoxException;
	/**
	 * Overloads the no-argument updateStatistics above with a single statistics name.
	 */
	public void updateStatistics(String statisticsName) throws JRDFoxException;
	String getCommitProcedure() throws JRDFoxException;
	boolean setCommitProcedure(String commitProcedure) throws JRDFoxException;
	/**
	 * Overloads the String form above; a bare null argument matches both and does not compile
	 * without a cast such as (List<Update>) null.
	 */
	boolean setCommitProcedure(List<Update> commitProcedure) throws JRDFoxException;
	public TransactionState getTransactionState() throws JRDFoxException;
	public boolean transactionRequiresRollback() throws JRDFoxException ;
	public void beginTransaction(TransactionType transactionType) throws JRDFoxException;
	public void commitTransaction() throws JRDFoxException;
	public void rollbackTransaction() throws JRDFoxException;
	public void compact(boolean reportProgressToStdOut) throws JRDFoxException;
	/**
	 * clearFlags is a plain int; the DataStorePart constants are distinct int bits that combine by
	 * OR, for example FACTS | RULES gives 4 | 16 = 20.
	 */
	public void clear(int clearFlags) throws JRDFoxException;
	public void clearRulesAxiomsExplicateFacts() throws JRDFoxException;
	public void exportData(OutputStream outputStream,String format,Map<String,String> parameters) throws JRDFoxException;
	public void exportData(File outputFile,String format,Map<String,String> parameters) throws JRDFoxException;
	public void exportData(File outputFile,String format,String baseIRI,String format2,Map<String,String> parameters) throws JRDFoxException;
	/**
	 * The first five importData overloads name the input as an InputSourceFactory, a collection of
	 * them, a File, a file name or a stream; the five with a leading ResourceValue graph repeat
	 * them.
	 */
	public ImportResult importData(UpdateType updateType,InputSourceFactory inputSourceFactory,String baseIRI,ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException;
	public ImportResult importData(UpdateType updateType,Collection<InputSourceFactory> directiveInputSourceFactories,String baseIRI,ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException;
	/**
	 * The File, String and InputStream overloads share the shape (UpdateType, X), so a bare null
	 * second argument is ambiguous and must be cast.
	 */
	public ImportResult importData(UpdateType updateType,File inputFile) throws JRDFoxException;
	public ImportResult importData(UpdateType updateType,String inputFileName) throws JRDFoxException;
	public ImportResult importData(UpdateType updateType,InputStream inputStream) throws JRDFoxException;
	/**
	 * The graph comes first here, so these overloads never clash with the ones above.
	 */
	ImportResult importData(ResourceValue graph,UpdateType updateType,InputSourceFactory inputSourceFactory,String baseIRI,ImportNotificationMonitor monitor) throws JRDFoxException;
	ImportResult importData(ResourceValue graph,UpdateType updateType,Collection<InputSourceFactory> directiveInputSourceFactories,String baseIRI,ImportNotificationMonitor monitor) throws JRDFoxException;
	ImportResult importData(ResourceValue graph,UpdateType updateType,File inputFile) throws JRDFoxException;
	ImportResult importData(ResourceValue graph,UpdateType updateType,String inputFileName) throws JRDFoxException;
	ImportResult importData(ResourceValue graph,UpdateType updateType,InputStream inputStream) throws JRDFoxException;
	public ImportResult importAxiomsFromTriples(ResourceValue defaultGraph,boolean revalidate,ResourceValue base,UpdateType updateType,ImportNotificationMonitor monitor) throws JRDFoxException;
	/**
	 * Same as the overload above, without the monitor argument.
	 */
	public ImportResult importAxiomsFromTriples(ResourceValue defaultGraph,boolean revalidate,ResourceValue base,UpdateType updateType) throws JRDFoxException;
	public List<RuleInfo> listRules() throws JRDFoxException;
	public long addRule(Rule rule) throws JRDFoxException;
	public long addRules(Collection<Rule> rules) throws JRDFoxException;
	public long deleteRule(Rule rule) throws JRDFoxException;
	public long deleteRules(Collection<Rule> rules) throws JRDFoxException;
	public void recompile() throws JRDFoxException;
	public boolean requiresIncrementalReasoning() throws JRDFoxException;
	public void updateMaterialization() throws JRDFoxException;
	public void recomputeMaterialization() throws JRDFoxException;
	/**
	 * The atom is given as text here and as a TupleTableAtom object below; the other four
	 * parameters are the same.
	 */
	public void createExplanation(String tupleTableAtom,int reportingLimit,int variableExpansionLimit,ExplanationType explanationType,OutputStream outputStream) throws JRDFoxException;
	public void createExplanation(TupleTableAtom tupleTableAtom,int reportingLimit,int variableExpansionLimit,ExplanationType explanationType,OutputStream outputStream) throws JRDFoxException;
	/**
	 * fetchWindowSize is passed to the cursor. The overload without it leaves the value to the
	 * implementation.
	 */
	public Cursor createCursor(String query,Map<String,String> parameters,int fetchWindowSize) throws JRDFoxException;
	public Cursor createCursor(String query,Map<String,String> parameters) throws JRDFoxException;
	/**
	 * These mirror the two String overloads above with a parsed Query; a null query literal needs
	 * a cast to pick between them.
	 */
	public Cursor createCursor(Query query,Map<String,String> parameters,int fetchWindowSize) throws JRDFoxException;
	public Cursor createCursor(Query query,Map<String,String> parameters) throws JRDFoxException;
	public StatementResult evaluateQuery(String sparqlQuery,Map<String,String> parameters,QueryAnswerMonitor queryAnswerMonitor) throws JRDFoxException;
	public StatementResult evaluateQuery(Query query,Map<String,String> parameters,QueryAnswerMonitor queryAnswerMonitor) throws JRDFoxException;
	public StatementResult evaluateUpdate(String sparqlUpdate,Map<String,String> parameters) throws JRDFoxException;
	/**
	 * Takes one parsed Update; evaluateUpdates below takes a list of them in a single call.
	 */
	public StatementResult evaluateUpdate(Update update,Map<String,String> parameters) throws JRDFoxException;
	public StatementResult evaluateUpdates(List<Update> updates,Map<String,String> parameters) throws JRDFoxException;
	/**
	 * The four evaluateStatement overloads cross text or a parsed Statement with an OutputStream
	 * or a File for the response; a null response argument must be cast to pick one.
	 */
	public StatementResult evaluateStatement(String statementText,Map<String,String> parameters,OutputStream responseOutputStream,String outputFormat) throws JRDFoxException;
	public StatementResult evaluateStatement(Statement statement,Map<String,String> parameters,OutputStream responseOutputStream,String outputFormat) throws JRDFoxException;
	public StatementResult evaluateStatement(String statementText,Map<String,String> parameters,File responseFile,String outputFormat) throws JRDFoxException;
	public StatementResult evaluateStatement(Statement statement,Map<String,String> parameters,File responseFile,String outputFormat) throws JRDFoxException;

}
