/*
 * Declares every operation a client runs against one data store over a single connection: lock
 * timeout, store metadata, tuple tables, data sources, statistics, transactions, materialization,
 * import and export, rules, explanations, queries and updates, and dictionary lookups from
 * resource IDs to values. Being AutoCloseable, a connection fits try-with-resources, and close is
 * redeclared without a throws clause, so closing needs no catch; every other method declares
 * JRDFoxException. Most operations come as overload families that differ only in the form of their
 * input or output: text with a base IRI and prefixes versus a Query, Update or Statement object,
 * and File, InputStream, String or InputSourceFactory sources.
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
import tech.pelnevan.jrdfox.logic.expression.Resource;
import tech.pelnevan.jrdfox.logic.sparql.statement.Query;
import tech.pelnevan.jrdfox.logic.sparql.statement.Statement;
import tech.pelnevan.jrdfox.logic.sparql.statement.Update;

/**
 * A connection to a data store, which provides methods for accessing and
 * modifying data in the data store.
 **/
public interface DataStoreConnection extends AutoCloseable {

    /**
     * Negative sentinel for getLockTimeout and setLockTimeout; as an interface field it is
     * implicitly public, static and final, so every implementation shares the one value.
     */
    long WAIT_FOREVER = -1;

    /**
     * Closes this data store connection.
     **/
    @Override
    void close();

    /**
     * @return the lock timeout, or {@link #WAIT_FOREVER} to wait forever.
     **/
    long getLockTimeout() throws JRDFoxException;

    /**
     * Sets the lock timeout used when accessing or modifying data in a data
     * store.
     *
     * @param lockTimeout the lock timeout, or {@link #WAIT_FOREVER} to wait
     *        forever.
     **/
    void setLockTimeout(final long lockTimeout) throws JRDFoxException;

    /**
     * Duplicates this connection to a data store.
     *
     * @return a duplicate data store connection
     **/
    DataStoreConnection duplicate() throws JRDFoxException;

    /**
     * Interrupts a long-running operation in a data store connection.
     **/
    void interrupt() throws JRDFoxException;

    /**
     * Returns the store's parameters as string pairs, the same Map<String, String> shape that
     * createTupleTable, registerDataSource, createStatistics and the query and update methods
     * accept.
     */
    Map<String, String> getParameters() throws JRDFoxException;

    /**
     * The boolean stats argument is the only input; what it changes in the returned ComponentInfo
     * is left to the implementation.
     */
    ComponentInfo getComponentInfo(final boolean stats) throws JRDFoxException;

    boolean isConcurrent() throws JRDFoxException;

    /**
     * The version is a long, the same type taken by the must-match and must-not-match setters
     * further down and returned by getDataStoreVersionAfterLastOperation.
     */
    long getDataStoreVersion() throws JRDFoxException;

    String getRoleName() throws JRDFoxException;

    /**
     * Returns nothing, so the only outcome other than a normal return that the signature allows is
     * a JRDFoxException.
     */
    void checkPassword(final String passwordString) throws JRDFoxException;

    String getName() throws JRDFoxException;

    int getID() throws JRDFoxException;

    boolean isPersistent() throws JRDFoxException;

    String getUniqueID() throws JRDFoxException;

    EqualityAxiomatization getEqualityAxiomatization() throws JRDFoxException;

    boolean requiresIncrementalReasoning() throws JRDFoxException;

    List<RuleInfo> listRules() throws JRDFoxException;

    /**
     * Tuple tables, data sources and statistics each follow the same pattern: a list method, a
     * contains test by name, create or register with a parameter map, delete or deregister by
     * name, and a describe method returning one info object.
     */
    List<TupleTableInfo> listTupleTables() throws JRDFoxException;

    boolean containsTupleTable(String tupleTableName) throws JRDFoxException;

    void createTupleTable(String tupleTableName, Map<String, String> parameters)
            throws JRDFoxException;

    void deleteTupleTable(String tupleTableName) throws JRDFoxException;

    TupleTableInfo describeTupleTable(String tupleTableName)
            throws JRDFoxException;

    List<DataSourceInfo> listDataSources() throws JRDFoxException;

    boolean containsDataSource(String dataSourceName) throws JRDFoxException;

    void registerDataSource(String dataSourceName,
            Map<String, String> parameters) throws JRDFoxException;

    void deregisterDataSource(String dataSourceName) throws JRDFoxException;

    DataSourceInfo describeDataSource(String dataSourceName)
            throws JRDFoxException;

    /**
     * Data source tables are addressed by data source name plus table name; getDataSourceTableData
     * returns a two-dimensional array of the same ResourceValue type the dictionary lookups at the
     * end produce, with an int limit argument.
     */
    List<DataSourceTableInfo> listDataSourceTables(String dataSourceName)
            throws JRDFoxException;

    boolean containsDataSourceTable(String dataSourceName, String tableName)
            throws JRDFoxException;

    DataSourceTableInfo describeDataSourceTable(String dataSourceName,
            String tableName) throws JRDFoxException;

    ResourceValue[][] getDataSourceTableData(String dataSourceName,
            String tableName, int limit) throws JRDFoxException;

    List<StatisticsInfo> listStatistics() throws JRDFoxException;

    boolean containsStatistics(String statisticsName) throws JRDFoxException;

    void createStatistics(String statisticsName, Map<String, String> params)
            throws JRDFoxException;

    void deleteStatistics(String statisticsName) throws JRDFoxException;

    StatisticsInfo describeStatistics(String statisticsName)
            throws JRDFoxException;

    void updateStatistics() throws JRDFoxException;

    /**
     * Resource IDs are longs, the same numeric space that getResourceValue and getResources at the
     * end take.
     */
    long getEndResourceID() throws JRDFoxException;

    /**
     * Each version guard comes as a setter paired with a getter that reads the stored value back,
     * using long data store versions like getDataStoreVersion.
     */
    void setNextOperationMustMatchDataStoreVersion(long dataStoreVersion)
            throws JRDFoxException;

    long getNextOperationMustMatchDataStoreVersion() throws JRDFoxException;

    void setNextOperationMustNotMatchDataStoreVersion(long dataStoreVersion)
            throws JRDFoxException;

    long getNextOperationMustNotMatchDataStoreVersion() throws JRDFoxException;

    long getDataStoreVersionAfterLastOperation() throws JRDFoxException;

    /**
     * Overload of the no-argument updateStatistics that names a single statistics resource.
     */
    void updateStatistics(final String statisticsResourceName)
            throws JRDFoxException;

    TransactionState getTransactionState() throws JRDFoxException;

    boolean transactionRequiresRollback() throws JRDFoxException;

    /**
     * The deprecated begin, commit and rollback take the same arguments as beginTransaction,
     * commitTransaction and rollbackTransaction below, so callers can switch to those without
     * changing arguments.
     */
    @Deprecated
    void begin(final TransactionType transactionType) throws JRDFoxException;

    @Deprecated
    void commit() throws JRDFoxException;

    @Deprecated
    void rollback() throws JRDFoxException;

    void beginTransaction(final TransactionType transactionType)
            throws JRDFoxException;

    void commitTransaction() throws JRDFoxException;

    void rollbackTransaction() throws JRDFoxException;

    /**
     * Materialization, clearing and compaction take no arguments and return nothing; their effect
     * shows only through later reads or a JRDFoxException.
     */
    void updateMaterialization() throws JRDFoxException;

    void recomputeMaterialization() throws JRDFoxException;

    void clear() throws JRDFoxException;

    void clearFactsKeepRulesAxioms() throws JRDFoxException;

    void clearRulesAxiomsExplicateFacts() throws JRDFoxException;

    void compact() throws JRDFoxException;

    /**
     * Both exportData overloads take the same prefixes, content type and parameter map and differ
     * only in destination, an OutputStream or a File.
     */
    void exportData(final Prefixes prefixes, final OutputStream outputStream,
            final String contentType, final Map<String, String> parameters)
            throws JRDFoxException;

    void exportData(final Prefixes prefixes, final File file,
            final String contentType, final Map<String, String> parameters)
            throws JRDFoxException;

    /**
     * importData comes in two families of five: these five name no tuple table, while the five
     * starting with the tupleTableName parameter name one; in each family only the
     * InputSourceFactory and collection forms take a base IRI and an ImportNotificationMonitor.
     */
    ImportResult importData(final UpdateType updateType,
            final Prefixes prefixes,
            final InputSourceFactory inputSourceFactory, final String baseIRI,
            final ImportNotificationMonitor monitor) throws JRDFoxException;

    ImportResult importData(final UpdateType updateType,
            final Prefixes prefixes,
            final Collection<InputSourceFactory> inputSourceFactories,
            final String baseIRI, final ImportNotificationMonitor monitor)
            throws JRDFoxException;

    ImportResult importData(UpdateType updateType, Prefixes prefixes, File file)
            throws JRDFoxException;

    ImportResult importData(UpdateType updateType, Prefixes prefixes,
            String data) throws JRDFoxException;

    ImportResult importData(UpdateType updateType, Prefixes prefixes,
            InputStream inputStream) throws JRDFoxException;

    ImportResult importData(final String tupleTableName,
            final UpdateType updateType, final Prefixes prefixes,
            final InputSourceFactory inputSourceFactory, final String baseIRI,
            final ImportNotificationMonitor monitor) throws JRDFoxException;

    ImportResult importData(final String tupleTableName,
            final UpdateType updateType, final Prefixes prefixes,
            final Collection<InputSourceFactory> inputSourceFactories,
            final String baseIRI, final ImportNotificationMonitor monitor)
            throws JRDFoxException;

    ImportResult importData(String tupleTableName, UpdateType updateType,
            Prefixes prefixes, File file) throws JRDFoxException;

    ImportResult importData(String tupleTableName, UpdateType updateType,
            Prefixes prefixes, String data) throws JRDFoxException;

    ImportResult importData(String tupleTableName, UpdateType updateType,
            Prefixes prefixes, InputStream inputStream) throws JRDFoxException;

    /**
     * importAxiomsFromTriples is overloaded with and without an ImportNotificationMonitor; the
     * other arguments are identical.
     */
    ImportResult importAxiomsFromTriples(final String tupleTableName,
            final boolean markAxiomsDefaultGraph, final String graphName,
            final UpdateType updateType,
            final ImportNotificationMonitor monitor) throws JRDFoxException;

    ImportResult importAxiomsFromTriples(final String tupleTableName,
            final boolean markAxiomsDefaultGraph, final String graphName,
            final UpdateType updateType) throws JRDFoxException;

    /**
     * Each rule change returns a long, whether it is given a single Rule or a Collection;
     * recompileRules takes nothing.
     */
    long addRule(final Rule rule) throws JRDFoxException;

    long addRules(final Collection<Rule> rules) throws JRDFoxException;

    long deleteRule(final Rule rule) throws JRDFoxException;

    long deleteRules(final Collection<Rule> rules) throws JRDFoxException;

    void recompileRules() throws JRDFoxException;

    /**
     * createExplanation takes the fact either as query text with prefixes and a tuple table name,
     * or as a TupleTableAtom; both forms write to an OutputStream and take addedBits and
     * excludedBits as ints.
     */
    void createExplanation(final String query, final Prefixes prefixes,
            final String tupleTableName, final int addedBits,
            final int excludedBits,
            final ExplanationType explanationType, final OutputStream stream)
            throws JRDFoxException;

    void createExplanation(final Prefixes prefixes,
            final TupleTableAtom atom, final int addedBits,
            final int excludedBits, final ExplanationType explanationType,
            final OutputStream stream) throws JRDFoxException;

    /**
     * Opens a cursor over the answers; the overloads without fetchWindowSize use a default fetch
     * window size.
     */
    Cursor createCursor(final String baseIRI, final Prefixes prefixes,
            final String queryText,
            final Map<String, String> parameters, final int fetchWindowSize)
            throws JRDFoxException;

    Cursor createCursor(final String baseIRI, final Prefixes prefixes,
            final String queryText, final Map<String, String> parameters)
            throws JRDFoxException;

    /**
     * The Query-object forms of createCursor take no base IRI or prefixes, which only the text
     * overloads above carry.
     */
    Cursor createCursor(final Query query, final Map<String, String> parameters,
            final int fetchWindowSize) throws JRDFoxException;

    Cursor createCursor(final Query query,
            final Map<String, String> parameters) throws JRDFoxException;

    /**
     * evaluateQuery hands answers to a QueryAnswerMonitor and also returns a StatementResult; its
     * text and Query object forms mirror those of createCursor.
     */
    StatementResult evaluateQuery(final String baseIRI,
            final Prefixes prefixes, final String queryText,
            final Map<String, String> parameters,
            final QueryAnswerMonitor monitor)
            throws JRDFoxException;

    StatementResult evaluateQuery(final Query query,
            final Map<String, String> parameters,
            final QueryAnswerMonitor monitor) throws JRDFoxException;

    /**
     * Updates can be given as text, as one Update object, or as a List of Update objects through
     * evaluateUpdates.
     */
    StatementResult evaluateUpdate(final String baseIRI,
            final Prefixes prefixes, final String updateText,
            final Map<String, String> parameters) throws JRDFoxException;

    StatementResult evaluateUpdate(final Update update,
            final Map<String, String> parameters) throws JRDFoxException;

    StatementResult evaluateUpdates(final List<Update> updates,
            final Map<String, String> parameters) throws JRDFoxException;

    /**
     * The four evaluateStatement overloads cross text or Statement input with OutputStream or File
     * output, each with a contentType string.
     */
    StatementResult evaluateStatement(final String baseIRI,
            final Prefixes prefixes, final String statementText,
            final Map<String, String> parameters,
            final OutputStream outputStream,
            final String contentType) throws JRDFoxException;

    StatementResult evaluateStatement(final Prefixes prefixes,
            final Statement statement, final Map<String, String> parameters,
            final OutputStream outputStream,
            final String contentType) throws JRDFoxException;

    StatementResult evaluateStatement(final String baseIRI,
            final Prefixes prefixes, final String statementText,
            final Map<String, String> parameters, final File file,
            final String contentType) throws JRDFoxException;

    StatementResult evaluateStatement(final Prefixes prefixes,
            final Statement statement, final Map<String, String> parameters,
            final File file, final String contentType) throws JRDFoxException;

    /**
     * The dictionary version is a long, declared apart from the data store version.
     */
    long getDictionaryVersion() throws JRDFoxException;

    /**
     * Batch lookups read resourceIDs from firstIndex up to but not including afterLastIndex and
     * fill the caller's array at the same indices, returning a boolean; LocalDictionary declares
     * the same four signatures.
     */
    ResourceValue getResourceValue(long resourceID) throws JRDFoxException;

    boolean getResourceValues(long[] resourceIDs, int firstIndex,
            int afterLastIndex, ResourceValue[] resourceValues)
            throws JRDFoxException;

    Resource getResource(long resourceID) throws JRDFoxException;

    boolean getResources(long[] resourceIDs, int firstIndex, int afterLastIndex,
            Resource[] resources) throws JRDFoxException;

}
