/*
 * Wraps a single native data store connection, held as a long pointer, behind the
 * DataStoreConnection interface. Most methods first call ensureValid and then forward to a
 * matching static native method, converting Java values on the way. Maps become flat string arrays
 * through LocalServer. Enums become ordinals or getValue codes, and Files become absolute paths.
 * Rule, Query, Update and Statement objects become text written with empty prefixes. Store
 * metadata is read once in the constructor and kept in final fields, while everything else is
 * asked of native code on each call. close zeroes the pointer, after which checked methods throw,
 * and resource lookups and query answers are resolved through a LocalDictionary built over this
 * connection.
 */
package tech.pelnevan.jrdfox.local;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.ComponentInfo;
import tech.pelnevan.jrdfox.client.Cursor;
import tech.pelnevan.jrdfox.client.DataSourceInfo;
import tech.pelnevan.jrdfox.client.DataSourceTableInfo;
import tech.pelnevan.jrdfox.client.DataStoreConnection;
import tech.pelnevan.jrdfox.client.EqualityAxiomatization;
import tech.pelnevan.jrdfox.client.ImportNotificationMonitor;
import tech.pelnevan.jrdfox.client.ImportResult;
import tech.pelnevan.jrdfox.client.InputSourceFactory;
import tech.pelnevan.jrdfox.client.QueryAnswerMonitor;
import tech.pelnevan.jrdfox.client.ResourceValue;
import tech.pelnevan.jrdfox.client.RuleInfo;
import tech.pelnevan.jrdfox.client.StatementResult;
import tech.pelnevan.jrdfox.client.StatisticsInfo;
import tech.pelnevan.jrdfox.client.TransactionState;
import tech.pelnevan.jrdfox.client.TransactionType;
import tech.pelnevan.jrdfox.client.TupleTableInfo;
import tech.pelnevan.jrdfox.client.UpdateType;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.formats.DatalogParser;
import tech.pelnevan.jrdfox.formats.InputConsumer;
import tech.pelnevan.jrdfox.logic.Datatype;
import tech.pelnevan.jrdfox.logic.datalog.Rule;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableAtom;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;
import tech.pelnevan.jrdfox.logic.expression.Resource;
import tech.pelnevan.jrdfox.logic.sparql.statement.Query;
import tech.pelnevan.jrdfox.logic.sparql.statement.Statement;
import tech.pelnevan.jrdfox.logic.sparql.statement.Update;

/**
 * Each instance owns its native pointer from construction until close. Every field is set in the
 * constructor, and only m_dataStoreConnectionPtr changes afterwards, when close sets it to zero.
 * The fields and native methods are protected, so subclasses can reach the pointer directly and
 * are expected to go through ensureValid in the same way.
 */
public class LocalDataStoreConnection implements DataStoreConnection {

    /**
     * A shared empty array, so that no new zero-length array has to be allocated.
     */
    protected static final Rule[] NO_RULES = new Rule[0];
    /**
     * A distinct String instance, compared by identity rather than by content, marks "guess the
     * format" in the import overloads that take a File, String or InputStream.
     */
    protected static final String GUESS_FORMAT_NAME = new String();

    /**
     * The name is given by whoever creates the connection and is not read from native code.
     * duplicate passes it on to the new connection, and getName returns it even after close.
     */
    protected final String m_name;
    /**
     * Not final, because close sets it to zero; zero means closed.
     */
    protected long m_dataStoreConnectionPtr;
    /**
     * Built over this connection in the constructor. getResourceValue, getResources and the query
     * answer monitors all resolve resource IDs through it. The lookup methods below call
     * ensureValid before they use it.
     */
    protected final LocalDictionary m_dictionary;
    /**
     * Filled from the first out-parameter of nDescribeDataStore and never re-read afterwards.
     */
    protected final int m_id;
    protected final String m_uniqueID;
    /**
     * Holds the unmodifiable view built in the constructor. It is never refreshed, so
     * getParameters returns the same map object on every call.
     */
    protected final Map<String, String> m_parameters;
    /**
     * Copied once from the native description. getEndResourceID returns this cached value rather
     * than asking native code again.
     */
    protected final long m_endResourceID;
    /**
     * Both flags are cached like the other metadata, so isConcurrent and isPersistent answer
     * without a native call.
     */
    protected final boolean m_isConcurrent;
    protected final boolean m_isPersistent;
    /**
     * Decoded from an ordinal returned by nDescribeDataStore, as the constructor shows.
     */
    protected final EqualityAxiomatization m_equalityAxiomatization;

    /**
     * Unlike the other connection natives, it declares no checked exception. That lets close and
     * the failure path in duplicate call it without a try block.
     */
    protected static native void nClose(long dataStoreConnectionPtr);

    protected static native long nGetLockTimeout(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native void nSetLockTimeout(long dataStoreConnectionPtr, long lockTimeout) throws JRDFoxException;

    /**
     * Returns a fresh native pointer. The caller must either wrap it in a LocalDataStoreConnection
     * or release it with nClose, which is exactly what duplicate does.
     */
    protected static native long nDuplicate(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native void nInterrupt(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native String nGetRoleName(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native void nCheckPassword(long dataStoreConnectionPtr, String password) throws JRDFoxException;

    /**
     * The constructor is the caller here. The six out-arrays each have length one and are read
     * back at index 0 once the call returns.
     */
    protected static native String[] nDescribeDataStore(long dataStoreConnectionPtr, int[] dataStoreIDOut, String[] uniqueIDOut, long[] endResourceIDOut, boolean[] isConcurrentOut, boolean[] isPersistentOut, int[] equalityAxiomatizationOut) throws JRDFoxException;

    protected static native long nGetDataStoreVersion(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native ComponentInfo nGetComponentInfo(long dataStoreConnectionPtr, boolean detailed) throws JRDFoxException;

    protected static native TupleTableInfo[] nListTupleTables(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native boolean nContainsTupleTable(long dataStoreConnectionPtr, String tupleTableName) throws JRDFoxException;

    protected static native void nCreateTupleTable(long dataStoreConnectionPtr, String tupleTableName, String[] parameters) throws JRDFoxException;

    protected static native void nDeleteTupleTable(long dataStoreConnectionPtr, String tupleTableName) throws JRDFoxException;

    protected static native TupleTableInfo nDescribeTupleTable(long dataStoreConnectionPtr, String tupleTableName) throws JRDFoxException;

    protected static native DataSourceInfo[] nListDataSources(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native boolean nContainsDataSource(long dataStoreConnectionPtr, String dataSourceName) throws JRDFoxException;

    protected static native void nRegisterDataSource(long dataStoreConnectionPtr, String dataSourceName, String[] parameters) throws JRDFoxException;

    protected static native void nDeregisterDataSource(long dataStoreConnectionPtr, String dataSourceName) throws JRDFoxException;

    protected static native DataSourceInfo nDescribeDataSource(long dataStoreConnectionPtr, String dataSourceName) throws JRDFoxException;

    protected static native DataSourceTableInfo[] nListDataSourceTables(long dataStoreConnectionPtr, String dataSourceName) throws JRDFoxException;

    protected static native boolean nContainsDataSourceTable(long dataStoreConnectionPtr, String dataSourceName, String dataSourceTableName) throws JRDFoxException;

    protected static native DataSourceTableInfo nDescribeDataSourceTable(long dataStoreConnectionPtr, String dataSourceName, String dataSourceTableName) throws JRDFoxException;

    /**
     * Returns an Object array whose three entries are the row lengths, the lexical forms and the
     * datatype IDs. getDataSourceTableData casts and unpacks them.
     */
    protected static native Object[] nGetDataSourceTableData(long dataStoreConnectionPtr, String dataSourceName, String dataSourceTableName, int numberOfRowsToRetrieve) throws JRDFoxException;

    protected static native StatisticsInfo[] nListStatistics(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native boolean nContainsStatistics(long dataStoreConnectionPtr, String statisticsName) throws JRDFoxException;

    protected static native void nCreateStatistics(long dataStoreConnectionPtr, String statisticsName, String[] parameters) throws JRDFoxException;

    protected static native void nDeleteStatistics(long dataStoreConnectionPtr, String statisticsName) throws JRDFoxException;

    protected static native StatisticsInfo nDescribeStatistics(long dataStoreConnectionPtr, String statisticsName) throws JRDFoxException;

    protected static native void nUpdateStatisticsAll(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native void nUpdateStatisticsOne(long dataStoreConnectionPtr, String statisticsName) throws JRDFoxException;

    protected static native void nSetTransactionMustMatchDataStoreVersion(long dataStoreConnectionPtr, long requiredDataStoreVersion) throws JRDFoxException;

    protected static native long nGetTransactionMustMatchDataStoreVersion(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native void nSetTransactionMustNotMatchDataStoreVersion(long dataStoreConnectionPtr, long disallowedDataStoreVersion) throws JRDFoxException;

    protected static native long nGetTransactionMustNotMatchDataStoreVersion(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native long nGetLastTransactionDataStoreVersion(long dataStoreConnectionPtr) throws JRDFoxException;

    /**
     * Returns an index into TransactionState.values() rather than the enum itself.
     * getTransactionState does the conversion.
     */
    protected static native int nGetTransactionState(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native boolean nTransactionRequiresRollback(long dataStoreConnectionPtr) throws JRDFoxException;

    /**
     * transactionTypeIndex is the ordinal of the caller's TransactionType, as beginTransaction
     * passes it.
     */
    protected static native void nBeginTransaction(long dataStoreConnectionPtr, int transactionTypeIndex) throws JRDFoxException;

    protected static native void nCommitTransaction(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native void nRollbackTransaction(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native void nClear(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native void nClearFactsKeepRulesAxioms(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native void nClearRulesAxiomsExplicateFacts(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native void nCompact(long dataStoreConnectionPtr) throws JRDFoxException;

    /**
     * The stream variant hands the OutputStream itself to native code. The file variant below
     * takes a path string instead.
     */
    protected static native void nExportDataStream(long dataStoreConnectionPtr, Prefixes prefixes, OutputStream outputStream, String format, String[] parameters) throws JRDFoxException;

    protected static native void nExportDataFile(long dataStoreConnectionPtr, Prefixes prefixes, String file, String format, String[] parameters) throws JRDFoxException;

    /**
     * updateTypeIndex comes from UpdateType.getValue(), not from ordinal(), unlike the transaction
     * type passed to nBeginTransaction.
     */
    protected static native ImportResult nImportDataOne(long dataStoreConnectionPtr, String tupleTable, int updateTypeIndex, Prefixes prefixes, InputSourceFactory inputSourceFactory, String format, ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException;

    /**
     * Same as nImportDataOne, but it takes an array of input source factories built from a Java
     * Collection.
     */
    protected static native ImportResult nImportDataMany(long dataStoreConnectionPtr, String tupleTable, int updateTypeIndex, Prefixes prefixes, InputSourceFactory[] inputSourceFactories, String format, ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException;

    /**
     * Takes the axioms as one string, plus a data store name that is passed straight through from
     * the caller.
     */
    protected static native ImportResult nImportAxiomsFromTriples(long dataStoreConnectionPtr, String dataStoreName, boolean complex, String axioms, int updateTypeIndex, ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException;

    // two arrays are returned: the rule texts and five flags per rule
    protected static native Object[] nListRules(long dataStoreConnectionPtr) throws JRDFoxException;

    /**
     * Both addition and deletion of rules go through this one call, and updateTypeIndex selects
     * which. ruleText may hold several rules separated by newlines. The long it returns is handed
     * back unchanged by addRule, addRules, deleteRule and deleteRules.
     */
    protected static native long nAddDeleteRules(long dataStoreConnectionPtr, int updateTypeIndex, String ruleText) throws JRDFoxException;

    /**
     * Like the reasoning calls below, it takes only the pointer and returns nothing or a flag, so
     * all state stays on the native side.
     */
    protected static native void nRecompileRules(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native boolean nRequiresIncrementalReasoning(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native void nUpdateMaterialization(long dataStoreConnectionPtr) throws JRDFoxException;

    protected static native void nRecomputeMaterialization(long dataStoreConnectionPtr) throws JRDFoxException;

    // four longs are returned and passed on to LocalCursor
    protected static native long[] nCreateCursor(long dataStoreConnectionPtr, String queryBaseIRI, Prefixes queryPrefixes, String queryText, String[] parameters, int fetchWindowSize) throws JRDFoxException;

    /**
     * Takes a LocalQueryAnswerMonitor rather than the caller's QueryAnswerMonitor. Both
     * evaluateQuery overloads build that wrapper before the call.
     */
    protected static native StatementResult nEvaluateQuery(long dataStoreConnectionPtr, String queryBaseIRI, Prefixes queryPrefixes, String queryText, String[] parameters, LocalQueryAnswerMonitor queryAnswerMonitor) throws JRDFoxException;

    /**
     * Used for text updates and for serialised Update objects alike. For the latter the base IRI
     * argument is null.
     */
    protected static native StatementResult nEvaluateUpdate(long dataStoreConnectionPtr, String queryBaseIRI, Prefixes queryPrefixes, String queryText, String[] parameters) throws JRDFoxException;

    /**
     * Returns a StatementResult and also writes the statement's output to the given stream in the
     * requested format.
     */
    protected static native StatementResult nEvaluateStatementStream(long dataStoreConnectionPtr, String statementBaseIRI, Prefixes statementPrefixes, String statementText, String[] parameters, OutputStream outputStream, String format) throws JRDFoxException;

    /**
     * The file variant receives a path string, which the evaluateStatement overloads make absolute
     * first.
     */
    protected static native StatementResult nEvaluateStatementFile(long dataStoreConnectionPtr, String statementBaseIRI, Prefixes statementPrefixes, String statementText, String[] parameters, String file, String format) throws JRDFoxException;

    /**
     * Takes no connection pointer and declares no checked exception, so it does not depend on any
     * open connection.
     */
    protected static native long nGetFirstUserResourceID();

    /**
     * Fills the two caller-supplied arrays instead of returning a value, following the
     * out-parameter style of nDescribeDataStore.
     */
    protected static native void nGetWellKnownResources(String[] iriAndResourceNames, short[] datatypeIDs) throws JRDFoxException;

    /**
     * Read from native code on each call. getDictionaryVersion exposes it without caching.
     */
    protected static native long nGetDictionaryVersion(long dataStoreConnectionPtr) throws JRDFoxException;

    /**
     * Works on the slice of resourceIDs given by offset and count rather than on the whole array.
     * It writes into a char buffer whose usable size is passed separately.
     */
    protected static native int nResolveResourceValues(long dataStoreConnectionPtr, long resolutionMode, long[] resourceIDs, int resourceIDsOffset, int resourceIDsCount, char[] chars, int charsSize, long[] dictionaryVersionHolder) throws JRDFoxException;

    /**
     * Guards each native call, so that a closed connection never passes a zero pointer to native
     * code.
     */
    protected final void ensureValid() throws JRDFoxException {
        // Only the value zero counts as closed. Any other pointer value is passed to native code
        // without further checks.
        if (m_dataStoreConnectionPtr == 0)
            throw new JRDFoxException("This data store connection has been closed.");
    }

    /**
     * Takes ownership of dataStoreConnectionPtr. The store's ID, unique ID, parameters, end
     * resource ID, flags and equality axiomatization are read once here and cached for the life of
     * this object, so the getters that return them work even after close.
     */
    protected LocalDataStoreConnection(String dataStoreName, long dataStoreConnectionPtr) throws JRDFoxException {
        // Both fields are set before LocalDictionary is built, so the connection handed to the
        // dictionary already holds its name and pointer.
        m_name = dataStoreName;
        m_dataStoreConnectionPtr = dataStoreConnectionPtr;
        // The dictionary gets a reference to this connection before the store is described.
        m_dictionary = new LocalDictionary(this);
        // If nDescribeDataStore or the decoding below throws, the constructor fails without
        // closing the pointer. duplicate catches that failure and closes the pointer itself.
        int[] dataStoreIDOut = new int[1];
        String[] uniqueIDOut = new String[1];
        long[] endResourceIDOut = new long[1];
        boolean[] isConcurrentOut = new boolean[1];
        boolean[] isPersistentOut = new boolean[1];
        int[] equalityAxiomatizationOut = new int[1];
        // Each one-element array is an out-parameter that the native call fills in; the call also
        // returns the parameters as a flat name/value string array.
        String[] parameters = nDescribeDataStore(m_dataStoreConnectionPtr, dataStoreIDOut, uniqueIDOut, endResourceIDOut, isConcurrentOut, isPersistentOut, equalityAxiomatizationOut);
        // Each value sits at index 0 of its one-element array, where the native call wrote it.
        m_id = dataStoreIDOut[0];
        m_uniqueID = uniqueIDOut[0];
        // The parameters are wrapped so that callers of getParameters cannot change the cached
        // map.
        m_parameters = Collections.unmodifiableMap(LocalServer.stringArrayToMap(parameters, 0));
        // These three values are plain copies from the out-arrays and need no conversion.
        m_endResourceID = endResourceIDOut[0];
        m_isConcurrent = isConcurrentOut[0];
        m_isPersistent = isPersistentOut[0];
        // The native side returns an ordinal, so the order of EqualityAxiomatization's constants
        // must match it.
        m_equalityAxiomatization = EqualityAxiomatization.values()[equalityAxiomatizationOut[0]];
    }

    @Override
    public void close() {
        // close can be called more than once; after the first call the pointer is zero, and every
        // method that calls ensureValid then throws.
        if (m_dataStoreConnectionPtr != 0) {
            // The native close runs before the field is cleared. Once nClose returns normally the
            // pointer is zero, so a second close does nothing.
            nClose(m_dataStoreConnectionPtr);
            m_dataStoreConnectionPtr = 0;
        }
    }

    @Override
    public long getLockTimeout() throws JRDFoxException {
        // The timeout lives in native state, so it is read on each call rather than cached like
        // the metadata fields.
        ensureValid();
        return nGetLockTimeout(m_dataStoreConnectionPtr);
    }

    @Override
    public void setLockTimeout(long lockTimeout) throws JRDFoxException {
        ensureValid();
        // The value is passed to native code unchecked, so any range rules for the timeout are
        // enforced there.
        nSetLockTimeout(m_dataStoreConnectionPtr, lockTimeout);
    }

    @Override
    public DataStoreConnection duplicate() throws JRDFoxException {
        ensureValid();
        // The new native connection is owned here until the Java object wraps it. If construction
        // fails, for example while describing the store, the native connection is closed so that
        // it does not leak.
        long dataStoreConnectionPtr = nDuplicate(m_dataStoreConnectionPtr);
        try {
            // The new object keeps this connection's name. Its ID, parameters and flags are read
            // afresh by its own constructor through nDescribeDataStore.
            return new LocalDataStoreConnection(m_name, dataStoreConnectionPtr);
        }
        catch (Throwable error) {
            // Runs for any Throwable thrown by the constructor. The pointer from nDuplicate is
            // therefore released whether the failure is a JRDFoxException or an unchecked error
            // such as a bad enum ordinal.
            nClose(dataStoreConnectionPtr);
            // JRDFoxException is rethrown unchanged. Any other Throwable, including Errors, is
            // wrapped, so duplicate only ever throws JRDFoxException.
            if (error instanceof JRDFoxException)
                throw (JRDFoxException)error;
            throw new JRDFoxException("Error while duplicating the connection.", error);
        }
    }

    @Override
    public void interrupt() throws JRDFoxException {
        ensureValid();
        // Checked like every other native-backed method, so interrupt on a closed connection
        // throws instead of reaching native code.
        nInterrupt(m_dataStoreConnectionPtr);
    }

    @Override
    public String getRoleName() throws JRDFoxException {
        ensureValid();
        // The role name is read from native code on each call and not cached.
        return nGetRoleName(m_dataStoreConnectionPtr);
    }

    @Override
    public void checkPassword(String rolePassword) throws JRDFoxException {
        ensureValid();
        // The password goes to native code exactly as given; this method returns nothing and
        // reports a failed check only by throwing.
        nCheckPassword(m_dataStoreConnectionPtr, rolePassword);
    }

    /**
     * Cached at construction, so no validity check is needed.
     */
    @Override
    public String getName() throws JRDFoxException {
        return m_name;
    }

    @Override
    public int getID() throws JRDFoxException {
        // Returns the cached ID even after close, as do the other metadata getters around it.
        return m_id;
    }

    @Override
    public String getUniqueID() throws JRDFoxException {
        // Cached at construction like the ID, so it needs no ensureValid call.
        return m_uniqueID;
    }

    @Override
    public long getDataStoreVersion() throws JRDFoxException {
        // Not cached: unlike the metadata fields, the data store version is read from native code
        // on each call.
        ensureValid();
        return nGetDataStoreVersion(m_dataStoreConnectionPtr);
    }

    @Override
    public Map<String, String> getParameters() throws JRDFoxException {
        // Returns the same unmodifiable map on every call; a caller that tries to put into it gets
        // UnsupportedOperationException.
        return m_parameters;
    }

    @Override
    public long getEndResourceID() throws JRDFoxException {
        return m_endResourceID;
    }

    @Override
    public boolean isConcurrent() throws JRDFoxException {
        return m_isConcurrent;
    }

    @Override
    public boolean isPersistent() throws JRDFoxException {
        return m_isPersistent;
    }

    @Override
    public EqualityAxiomatization getEqualityAxiomatization() throws JRDFoxException {
        // Returns the constant decoded in the constructor, without a native call.
        return m_equalityAxiomatization;
    }

    @Override
    public ComponentInfo getComponentInfo(boolean includeNonLoadedComponents) throws JRDFoxException {
        ensureValid();
        // includeNonLoadedComponents is passed to native code as its detailed argument.
        return nGetComponentInfo(m_dataStoreConnectionPtr, includeNonLoadedComponents);
    }

    @Override
    public List<TupleTableInfo> listTupleTables() throws JRDFoxException {
        ensureValid();
        // Arrays.asList gives a fixed-size list backed by the returned array. set works, but add
        // and remove throw UnsupportedOperationException.
        return Arrays.asList(nListTupleTables(m_dataStoreConnectionPtr));
    }

    @Override
    public boolean containsTupleTable(String name) throws JRDFoxException {
        ensureValid();
        return nContainsTupleTable(m_dataStoreConnectionPtr, name);
    }

    @Override
    public void createTupleTable(String name, Map<String, String> parameters) throws JRDFoxException {
        ensureValid();
        // The parameter map is flattened into a string array by LocalServer.mapToStringArray
        // before it crosses into native code. Every map parameter in this class goes through the
        // same conversion.
        nCreateTupleTable(m_dataStoreConnectionPtr, name, LocalServer.mapToStringArray(parameters));
    }

    @Override
    public void deleteTupleTable(String name) throws JRDFoxException {
        ensureValid();
        // The name is passed through as given; whether the table exists is left to native code to
        // decide.
        nDeleteTupleTable(m_dataStoreConnectionPtr, name);
    }

    @Override
    public TupleTableInfo describeTupleTable(String name) throws JRDFoxException {
        ensureValid();
        return nDescribeTupleTable(m_dataStoreConnectionPtr, name);
    }

    @Override
    public List<DataSourceInfo> listDataSources() throws JRDFoxException {
        ensureValid();
        // Returns the same kind of fixed-size, array-backed list as listTupleTables.
        return Arrays.asList(nListDataSources(m_dataStoreConnectionPtr));
    }

    @Override
    public boolean containsDataSource(String name) throws JRDFoxException {
        ensureValid();
        return nContainsDataSource(m_dataStoreConnectionPtr, name);
    }

    @Override
    public void registerDataSource(String name, Map<String, String> parameters) throws JRDFoxException {
        ensureValid();
        // Converts the parameters in the same way as createTupleTable before registering.
        nRegisterDataSource(m_dataStoreConnectionPtr, name, LocalServer.mapToStringArray(parameters));
    }

    @Override
    public void deregisterDataSource(String name) throws JRDFoxException {
        ensureValid();
        nDeregisterDataSource(m_dataStoreConnectionPtr, name);
    }

    @Override
    public DataSourceInfo describeDataSource(String name) throws JRDFoxException {
        ensureValid();
        return nDescribeDataSource(m_dataStoreConnectionPtr, name);
    }

    @Override
    public List<DataSourceTableInfo> listDataSourceTables(String dataSourceName) throws JRDFoxException {
        ensureValid();
        // The data source name scopes the listing. The result is again a fixed-size list over the
        // native array.
        return Arrays.asList(nListDataSourceTables(m_dataStoreConnectionPtr, dataSourceName));
    }

    @Override
    public boolean containsDataSourceTable(String dataSourceName, String dataSourceTableName) throws JRDFoxException {
        ensureValid();
        // Both names are needed because table names are looked up inside the named data source.
        return nContainsDataSourceTable(m_dataStoreConnectionPtr, dataSourceName, dataSourceTableName);
    }

    @Override
    public DataSourceTableInfo describeDataSourceTable(String dataSourceName, String dataSourceTableName) throws JRDFoxException {
        ensureValid();
        return nDescribeDataSourceTable(m_dataStoreConnectionPtr, dataSourceName, dataSourceTableName);
    }

    @Override
    public ResourceValue[][] getDataSourceTableData(String dataSourceName, String dataSourceTableName, int numberOfRowsToRetrieve) throws JRDFoxException {
        ensureValid();
        // numberOfRowsToRetrieve is passed to native code unchecked. The number of rows actually
        // built is taken from rowLengths, not from this argument.
        Object[] flatResult = nGetDataSourceTableData(m_dataStoreConnectionPtr, dataSourceName, dataSourceTableName, numberOfRowsToRetrieve);
        // The native result is flattened into three parallel arrays: the length of each row, then
        // every value and its datatype ID, in row order.
        int[] rowLengths = (int[])flatResult[0];
        String[] lexicalForms = (String[])flatResult[1];
        short[] datatypeIDs = (short[])flatResult[2];
        // The result has one entry per row that native code returned, which may be fewer than
        // requested.
        int rowCount = rowLengths.length;
        ResourceValue[][] result = new ResourceValue[rowCount][];
        // A running index into the flat value arrays, carried across rows. For example, row
        // lengths {2, 3} take values 0 to 1 for the first row and 2 to 4 for the second.
        int valueIndex = 0;
        // An empty rowLengths array yields an empty result; a row of length zero becomes an empty
        // ResourceValue array.
        for (int index = 0; index < rowCount; index++) {
            int rowLength = rowLengths[index];
            // Each row array is sized from its own length, so rows of different lengths are
            // allowed.
            ResourceValue[] row = new ResourceValue[rowLength];
            for (int tupleIndex = 0; tupleIndex < rowLength; tupleIndex++) {
                // The lexical form and the datatype at the same flat index form one value.
                // Datatype.value turns the short ID into a Datatype.
                row[tupleIndex] = new LocalResourceValue(lexicalForms[valueIndex], Datatype.value(datatypeIDs[valueIndex]));
                valueIndex++;
            }
            result[index] = row;
        }
        return result;
    }

    @Override
    public List<StatisticsInfo> listStatistics() throws JRDFoxException {
        ensureValid();
        // Returns a fixed-size list over the native array, as the other list methods do.
        return Arrays.asList(nListStatistics(m_dataStoreConnectionPtr));
    }

    @Override
    public boolean containsStatistics(String statisticsName) throws JRDFoxException {
        ensureValid();
        return nContainsStatistics(m_dataStoreConnectionPtr, statisticsName);
    }

    @Override
    public void createStatistics(String statisticsName, Map<String, String> statisticsParameters) throws JRDFoxException {
        ensureValid();
        nCreateStatistics(m_dataStoreConnectionPtr, statisticsName, LocalServer.mapToStringArray(statisticsParameters));
    }

    @Override
    public void deleteStatistics(String statisticsName) throws JRDFoxException {
        ensureValid();
        nDeleteStatistics(m_dataStoreConnectionPtr, statisticsName);
    }

    @Override
    public StatisticsInfo describeStatistics(String statisticsName) throws JRDFoxException {
        ensureValid();
        return nDescribeStatistics(m_dataStoreConnectionPtr, statisticsName);
    }

    @Override
    public void updateStatistics() throws JRDFoxException {
        ensureValid();
        // Updating all statistics uses its own native entry point, separate from the named
        // overload below.
        nUpdateStatisticsAll(m_dataStoreConnectionPtr);
    }

    @Override
    public void updateStatistics(String statisticsName) throws JRDFoxException {
        ensureValid();
        // Updates only the named statistics; the name is passed through unchecked.
        nUpdateStatisticsOne(m_dataStoreConnectionPtr, statisticsName);
    }

    @Override
    public void setTransactionMustMatchDataStoreVersion(long requiredDataStoreVersion) throws JRDFoxException {
        ensureValid();
        // The required version is stored in native connection state and read back by the getter
        // below. It is not kept on the Java side.
        nSetTransactionMustMatchDataStoreVersion(m_dataStoreConnectionPtr, requiredDataStoreVersion);
    }

    @Override
    public long getTransactionMustMatchDataStoreVersion() throws JRDFoxException {
        ensureValid();
        return nGetTransactionMustMatchDataStoreVersion(m_dataStoreConnectionPtr);
    }

    @Override
    public void setTransactionMustNotMatchDataStoreVersion(long disallowedDataStoreVersion) throws JRDFoxException {
        ensureValid();
        // Works like the must-match setter, but for the version that a transaction must not see.
        nSetTransactionMustNotMatchDataStoreVersion(m_dataStoreConnectionPtr, disallowedDataStoreVersion);
    }

    @Override
    public long getTransactionMustNotMatchDataStoreVersion() throws JRDFoxException {
        ensureValid();
        return nGetTransactionMustNotMatchDataStoreVersion(m_dataStoreConnectionPtr);
    }

    @Override
    public long getLastTransactionDataStoreVersion() throws JRDFoxException {
        ensureValid();
        // Read from native code each time, so it reflects the last transaction run on this
        // connection at the moment of the call.
        return nGetLastTransactionDataStoreVersion(m_dataStoreConnectionPtr);
    }

    @Override
    public TransactionState getTransactionState() throws JRDFoxException {
        ensureValid();
        // The raw index is kept in a local so that it can be mapped to the enum below.
        int stateIndex = nGetTransactionState(m_dataStoreConnectionPtr);
        // The native value is an ordinal into TransactionState, so the constant order must match
        // the native side.
        return TransactionState.values()[stateIndex];
    }

    @Override
    public boolean transactionRequiresRollback() throws JRDFoxException {
        ensureValid();
        // A plain flag from native state, checked like the other transaction calls.
        return nTransactionRequiresRollback(m_dataStoreConnectionPtr);
    }

    @Override
    public void beginTransaction(TransactionType transactionType) throws JRDFoxException {
        ensureValid();
        // The transaction type is passed by ordinal, so TransactionType's constant order must
        // match the native side.
        nBeginTransaction(m_dataStoreConnectionPtr, transactionType.ordinal());
    }

    @Override
    public void commitTransaction() throws JRDFoxException {
        ensureValid();
        // Commit and rollback take no arguments; the transaction they act on is the one held in
        // native connection state.
        nCommitTransaction(m_dataStoreConnectionPtr);
    }

    @Override
    public void rollbackTransaction() throws JRDFoxException {
        ensureValid();
        // Like commit, it relies on native state begun by beginTransaction.
        nRollbackTransaction(m_dataStoreConnectionPtr);
    }

    @Override
    public void clear() throws JRDFoxException {
        ensureValid();
        // clear and the two narrower clear methods below each map to their own native call. None
        // of them changes the cached metadata fields.
        nClear(m_dataStoreConnectionPtr);
    }

    @Override
    public void clearFactsKeepRulesAxioms() throws JRDFoxException {
        ensureValid();
        nClearFactsKeepRulesAxioms(m_dataStoreConnectionPtr);
    }

    @Override
    public void clearRulesAxiomsExplicateFacts() throws JRDFoxException {
        ensureValid();
        nClearRulesAxiomsExplicateFacts(m_dataStoreConnectionPtr);
    }

    @Override
    public void compact() throws JRDFoxException {
        ensureValid();
        // Compaction runs entirely in native code, and this method waits for the native call to
        // return.
        nCompact(m_dataStoreConnectionPtr);
    }

    @Override
    public void exportData(Prefixes prefixes, OutputStream outputStream, String format, Map<String, String> parameters) throws JRDFoxException {
        ensureValid();
        // The stream is handed to native code as is. This method neither flushes nor closes it.
        nExportDataStream(m_dataStoreConnectionPtr, prefixes, outputStream, format, LocalServer.mapToStringArray(parameters));
    }

    @Override
    public void exportData(Prefixes prefixes, File file, String format, Map<String, String> parameters) throws JRDFoxException {
        ensureValid();
        // The native side receives an absolute path, so the result does not depend on the native
        // working directory.
        nExportDataFile(m_dataStoreConnectionPtr, prefixes, file.getAbsolutePath(), format, LocalServer.mapToStringArray(parameters));
    }

    @Override
    public ImportResult importData(UpdateType updateType, Prefixes prefixes, InputSourceFactory inputSourceFactory, String format, ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException {
        ensureValid();
        // The overloads without a tuple table name import into the default triple table.
        return nImportDataOne(m_dataStoreConnectionPtr, TupleTableName.DEFAULT_TRIPLES.getName(), updateType.getValue(), prefixes, inputSourceFactory, format, importNotificationMonitor);
    }

    @Override
    public ImportResult importData(UpdateType updateType, Prefixes prefixes, Collection<InputSourceFactory> inputSourceFactories, String format, ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException {
        ensureValid();
        // The collection is copied into an array for the native call. An empty collection passes a
        // zero-length array.
        return nImportDataMany(m_dataStoreConnectionPtr, TupleTableName.DEFAULT_TRIPLES.getName(), updateType.getValue(), prefixes, inputSourceFactories.toArray(new InputSourceFactory[inputSourceFactories.size()]), format, importNotificationMonitor);
    }

    @Override
    public ImportResult importData(UpdateType updateType, Prefixes prefixes, File file) throws JRDFoxException {
        // Delegates to the tuple-table overload with the default triple table's name, so format
        // guessing and error handling are decided there.
        return importData(TupleTableName.DEFAULT_TRIPLES.getName(), updateType, prefixes, file);
    }

    @Override
    public ImportResult importData(UpdateType updateType, Prefixes prefixes, String data) throws JRDFoxException {
        // The string overload takes the same path through the tuple-table overload that wraps the
        // data as an input source.
        return importData(TupleTableName.DEFAULT_TRIPLES.getName(), updateType, prefixes, data);
    }

    @Override
    public ImportResult importData(UpdateType updateType, Prefixes prefixes, InputStream inputStream) throws JRDFoxException {
        // The stream is not read here; it is wrapped and imported by the tuple-table overload.
        return importData(TupleTableName.DEFAULT_TRIPLES.getName(), updateType, prefixes, inputStream);
    }

    @Override
    public ImportResult importData(String tupleTable, UpdateType updateType, Prefixes prefixes, InputSourceFactory inputSourceFactory, String format, ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException {
        ensureValid();
        // tupleTable is passed through unchecked, so an unknown table name is left to native code
        // to report.
        return nImportDataOne(m_dataStoreConnectionPtr, tupleTable, updateType.getValue(), prefixes, inputSourceFactory, format, importNotificationMonitor);
    }

    @Override
    public ImportResult importData(String tupleTable, UpdateType updateType, Prefixes prefixes, Collection<InputSourceFactory> inputSourceFactories, String format, ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException {
        ensureValid();
        // toArray with a presized array copies the collection; for example, three factories give
        // an array of length three.
        return nImportDataMany(m_dataStoreConnectionPtr, tupleTable, updateType.getValue(), prefixes, inputSourceFactories.toArray(new InputSourceFactory[inputSourceFactories.size()]), format, importNotificationMonitor);
    }

    @Override
    public ImportResult importData(String tupleTable, UpdateType updateType, Prefixes prefixes, File file) throws JRDFoxException {
        // Uses the format-guessing marker and a monitor that turns the first error into an
        // exception.
        return importData(tupleTable, updateType, prefixes, InputSourceFactory.newInputSourceFactory(file), GUESS_FORMAT_NAME, ImportNotificationMonitor.s_firstErrorExceptionMonitor);
    }

    @Override
    public ImportResult importData(String tupleTable, UpdateType updateType, Prefixes prefixes, String data) throws JRDFoxException {
        // The string is wrapped as an input source with a fixed base IRI, which is used to resolve
        // relative IRIs in the data.
        return importData(tupleTable, updateType, prefixes, InputSourceFactory.newInputSourceFactory("string", "http://pelnevan.tech/RDFox/", data), GUESS_FORMAT_NAME, ImportNotificationMonitor.s_firstErrorExceptionMonitor);
    }

    @Override
    public ImportResult importData(String tupleTable, UpdateType updateType, Prefixes prefixes, InputStream inputStream) throws JRDFoxException {
        // Same as for the string overload: the stream is imported with a fixed base IRI and the
        // format is guessed.
        return importData(tupleTable, updateType, prefixes, InputSourceFactory.newInputSourceFactory("stream", "http://pelnevan.tech/RDFox/", inputStream), GUESS_FORMAT_NAME, ImportNotificationMonitor.s_firstErrorExceptionMonitor);
    }

    @Override
    public ImportResult importAxiomsFromTriples(String dataStoreName, boolean complex, String axioms, UpdateType updateType, ImportNotificationMonitor importNotificationMonitor) throws JRDFoxException {
        ensureValid();
        // updateType becomes its getValue code, the same conversion used by the data import
        // methods.
        return nImportAxiomsFromTriples(m_dataStoreConnectionPtr, dataStoreName, complex, axioms, updateType.getValue(), importNotificationMonitor);
    }

    @Override
    public ImportResult importAxiomsFromTriples(String dataStoreName, boolean complex, String axioms, UpdateType updateType) throws JRDFoxException {
        // Without a monitor argument, the shared first-error monitor is used, as in the File,
        // String and InputStream import overloads.
        return importAxiomsFromTriples(dataStoreName, complex, axioms, updateType, ImportNotificationMonitor.s_firstErrorExceptionMonitor);
    }

    @Override
    public List<RuleInfo> listRules() throws JRDFoxException {
        ensureValid();
        // The two arrays are cast without checks, so a different layout from native code would
        // fail with ClassCastException.
        Object[] arrays = nListRules(m_dataStoreConnectionPtr);
        String[] ruleTexts = (String[]) arrays[0];
        // The flags arrive as boxed Boolean values and are unboxed one by one in consumeRule.
        Boolean[] booleans = (Boolean[]) arrays[1];
        // Rules are appended in parse order, which follows the order of ruleTexts.
        List<RuleInfo> result = new ArrayList<>();
        // Only consumeRule does any work: each rule text returned by the native side is re-parsed
        // here into a Rule, and its flags are paired with it by position. Facts, prefixes and
        // reported errors are ignored.
        InputConsumer ruleTextsConsumer = new InputConsumer() {

            // Kept in the anonymous consumer so that it persists across every parse call in the
            // loop below, not just one rule text.
            protected int m_nextBooleanIndex = 0;

            @Override
            public void start() {
            }
    
            @Override
            public void reportError(int lineNumber, int columnNumber, String message) {
            }
    
            @Override
            public void consumePrefixMapping(String prefixName, String prefixIRI) {
            }
    
            @Override
            public void consumeFact(int lineNumber, int columnNumber, TupleTableAtom head) {
            }
    
            @Override
            public void consumeRule(int lineNumber, int columnNumber, Rule rule) {
                // Consumes exactly five flags per parsed rule, in this order, from one shared
                // index; the flag array must hold five entries for each rule that the rule texts
                // parse into, or the index runs out of step or out of bounds.
                boolean hasNegation = booleans[m_nextBooleanIndex++];
                boolean hasAggregation = booleans[m_nextBooleanIndex++];
                boolean addedInternally = booleans[m_nextBooleanIndex++];
                boolean addedByUser = booleans[m_nextBooleanIndex++];
                boolean addedByAxioms = booleans[m_nextBooleanIndex++];
                // The RuleInfo pairs the parsed Rule with the five flags just read, in constructor
                // order.
                result.add(new RuleInfo(rule, hasNegation, hasAggregation, addedInternally, addedByUser, addedByAxioms));
            }
    
            @Override
            public void finish() {
            }
        };
        // One parser is re-bound to each rule text in turn. The shared consumer carries the flag
        // index across texts, so the rules must be parsed in the order the native side returned
        // them.
        DatalogParser ruleTextParser = new DatalogParser(Prefixes.s_emptyPrefixes);
        // A text that parses into several rules leads to several consumeRule calls, and each call
        // consumes its own five flags.
        for (String ruleText : ruleTexts) {
            try {
                // Each text gets a fresh StringReader bound to the same parser before it is
                // parsed.
                ruleTextParser.bind(new StringReader(ruleText));
                ruleTextParser.parse(ruleTextsConsumer);
            }
            catch (IOException error) {
                // A StringReader is only read in memory, so an IOException here points at the
                // parser or the returned text, not at the caller's input.
                throw new JRDFoxException("Internal error: cannot parse the rules returned by the native library.", error);
            }
        }
        // An empty ruleTexts array yields an empty list without any parsing.
        return result;
    }

    @Override
    public long addRule(Rule rule) throws JRDFoxException {
        ensureValid();
        // Rule.toString appends the rule into this builder rather than returning a string.
        StringBuilder ruleAsText = new StringBuilder();
        rule.toString(Prefixes.s_emptyPrefixes, ruleAsText);
        // The rule is written as text with no prefixes, so every IRI appears in full and the
        // native parser needs no prefix context.
        return nAddDeleteRules(m_dataStoreConnectionPtr, UpdateType.ADDITION.getValue(), ruleAsText.toString());
    }

    @Override
    public long addRules(Collection<Rule> rules) throws JRDFoxException {
        ensureValid();
        StringBuilder rulesAsText = new StringBuilder();
        for (Rule rule : rules) {
            // Each rule is appended to the same builder; two rules give the first rule, a newline,
            // the second rule and a trailing newline.
            rule.toString(Prefixes.s_emptyPrefixes, rulesAsText);
            // A newline separates the rules so that they form one text; an empty collection sends
            // an empty string.
            rulesAsText.append('\n');
        }
        // One native call covers the whole collection, so the rules are sent together rather than
        // one call per rule.
        return nAddDeleteRules(m_dataStoreConnectionPtr, UpdateType.ADDITION.getValue(), rulesAsText.toString());
    }

    @Override
    public long deleteRule(Rule rule) throws JRDFoxException {
        ensureValid();
        StringBuilder ruleAsText = new StringBuilder();
        rule.toString(Prefixes.s_emptyPrefixes, ruleAsText);
        // Identical to addRule except for the DELETION update type.
        return nAddDeleteRules(m_dataStoreConnectionPtr, UpdateType.DELETION.getValue(), ruleAsText.toString());
    }

    @Override
    public long deleteRules(Collection<Rule> rules) throws JRDFoxException {
        ensureValid();
        StringBuilder rulesAsText = new StringBuilder();
        for (Rule rule : rules) {
            rule.toString(Prefixes.s_emptyPrefixes, rulesAsText);
            rulesAsText.append('\n');
        }
        // Mirrors addRules, with the same newline-separated text and DELETION as the update type.
        return nAddDeleteRules(m_dataStoreConnectionPtr, UpdateType.DELETION.getValue(), rulesAsText.toString());
    }

    @Override
    public void recompileRules() throws JRDFoxException {
        ensureValid();
        // Runs in native code on the rules already held there; no rule text is sent.
        nRecompileRules(m_dataStoreConnectionPtr);
    }

    @Override
    public boolean requiresIncrementalReasoning() throws JRDFoxException {
        ensureValid();
        // The answer comes from native state, so it is asked fresh on each call.
        return nRequiresIncrementalReasoning(m_dataStoreConnectionPtr);
    }

    @Override
    public void updateMaterialization() throws JRDFoxException {
        ensureValid();
        // updateMaterialization and recomputeMaterialization each map to their own native call and
        // take no arguments.
        nUpdateMaterialization(m_dataStoreConnectionPtr);
    }

    @Override
    public void recomputeMaterialization() throws JRDFoxException {
        ensureValid();
        nRecomputeMaterialization(m_dataStoreConnectionPtr);
    }

    @Override
    public Cursor createCursor(String query, Prefixes queryPrefixes, String queryBaseIRI, Map<String, String> queryParameters, int fetchWindowSize) throws JRDFoxException {
        // The window size is checked before the connection is checked, so a bad size is reported
        // even on a closed connection.
        if (fetchWindowSize <= 0)
            throw new JRDFoxException("The fetch window size must be larger than zero.");
        ensureValid();
        // queryBaseIRI and queryPrefixes are passed as given. The query text is not parsed on the
        // Java side.
        long[] nativeCursorData = nCreateCursor(m_dataStoreConnectionPtr, queryBaseIRI, queryPrefixes, query, LocalServer.mapToStringArray(queryParameters), fetchWindowSize);
        // The four longs from the native call are passed on in order; the second is narrowed to
        // int.
        return new LocalCursor(this, nativeCursorData[0], (int)nativeCursorData[1], nativeCursorData[2], nativeCursorData[3], fetchWindowSize);
    }

    @Override
    public Cursor createCursor(String query, Prefixes queryPrefixes, String queryBaseIRI, Map<String, String> queryParameters) throws JRDFoxException {
        // The default fetch window is 100 answers.
        return createCursor(query, queryPrefixes, queryBaseIRI, queryParameters, 100);
    }

    @Override
    public Cursor createCursor(Query query, Map<String, String> parameters, int fetchWindowSize) throws JRDFoxException {
        // Performs the same window check as the text overload, again before ensureValid.
        if (fetchWindowSize <= 0)
            throw new JRDFoxException("The fetch window size must be larger than zero.");
        ensureValid();
        // A Query object is serialised without prefixes and without a base IRI, so the native side
        // gets full IRIs.
        long[] nativeCursorData = nCreateCursor(m_dataStoreConnectionPtr, null, Prefixes.s_emptyPrefixes, query.toString(Prefixes.s_emptyPrefixes), LocalServer.mapToStringArray(parameters), fetchWindowSize);
        // The cursor is built from the native data exactly as in the text overload.
        return new LocalCursor(this, nativeCursorData[0], (int)nativeCursorData[1], nativeCursorData[2], nativeCursorData[3], fetchWindowSize);
    }

    @Override
    public Cursor createCursor(Query query, Map<String, String> parameters) throws JRDFoxException {
        // Uses the same default window of 100 answers as the text overload.
        return createCursor(query, parameters, 100);
    }

    @Override
    public StatementResult evaluateQuery(String query, Prefixes queryPrefixes, String queryBaseIRI, Map<String, String> queryParameters, QueryAnswerMonitor queryAnswerMonitor) throws JRDFoxException {
        ensureValid();
        // The caller's monitor is wrapped so that answers can be resolved through this
        // connection's dictionary.
        return nEvaluateQuery(m_dataStoreConnectionPtr, queryBaseIRI, queryPrefixes, query, LocalServer.mapToStringArray(queryParameters), new LocalQueryAnswerMonitor(m_dictionary, queryAnswerMonitor));
    }

    @Override
    public StatementResult evaluateQuery(Query query, Map<String, String> queryParameters, QueryAnswerMonitor queryAnswerMonitor) throws JRDFoxException {
        ensureValid();
        // Serialises the query without prefixes and passes a null base IRI, then wraps the monitor
        // in the same way as the text overload.
        return nEvaluateQuery(m_dataStoreConnectionPtr, null, Prefixes.s_emptyPrefixes, query.toString(Prefixes.s_emptyPrefixes), LocalServer.mapToStringArray(queryParameters), new LocalQueryAnswerMonitor(m_dictionary, queryAnswerMonitor));
    }

    @Override
    public StatementResult evaluateUpdate(String update, Prefixes queryPrefixes, String queryBaseIRI, Map<String, String> queryParameters) throws JRDFoxException {
        ensureValid();
        // nEvaluateUpdate takes no monitor and returns a StatementResult directly.
        return nEvaluateUpdate(m_dataStoreConnectionPtr, queryBaseIRI, queryPrefixes, update, LocalServer.mapToStringArray(queryParameters));
    }

    @Override
    public StatementResult evaluateUpdate(Update update, Map<String, String> queryParameters) throws JRDFoxException {
        ensureValid();
        // The Update is written with empty prefixes, so the native side receives full IRIs and no
        // base IRI.
        return nEvaluateUpdate(m_dataStoreConnectionPtr, null, Prefixes.s_emptyPrefixes, update.toString(Prefixes.s_emptyPrefixes), LocalServer.mapToStringArray(queryParameters));
    }

    @Override
    public StatementResult evaluateUpdates(List<Update> updates, Map<String, String> queryParameters) throws JRDFoxException {
        // The updates are joined with " ; " into one request, which is run in a single native
        // call. An empty list sends an empty string.
        StringBuilder builder = new StringBuilder();
        // first suppresses the separator before the first update; for updates A, B and C the text
        // becomes A ; B ; C.
        boolean first = true;
        for (Update update : updates) {
            if (first)
                first = false;
            else
                builder.append(" ; ");
            // Each update is appended to the shared builder with empty prefixes, so no prefix
            // declarations are needed in the joined text.
            update.toString(Prefixes.s_emptyPrefixes, builder);
        }
        // Here the connection is checked only after the text is built, so a serialisation error
        // surfaces before a closed-connection error.
        ensureValid();
        // Like the single Update overload, it sends the text with a null base IRI and empty
        // prefixes.
        return nEvaluateUpdate(m_dataStoreConnectionPtr, null, Prefixes.s_emptyPrefixes, builder.toString(), LocalServer.mapToStringArray(queryParameters));
    }

    @Override
    public StatementResult evaluateStatement(String statement, Prefixes statementPrefixes, String statementBaseIRI, Map<String, String> statementParameters, OutputStream outputStream, String format) throws JRDFoxException {
        ensureValid();
        // The output stream and format go to native code unchanged, and this method does not close
        // the stream.
        return nEvaluateStatementStream(m_dataStoreConnectionPtr, statementBaseIRI, statementPrefixes, statement, LocalServer.mapToStringArray(statementParameters), outputStream, format);
    }

    @Override
    public StatementResult evaluateStatement(Prefixes statementPrefixes, Statement statement, Map<String, String> statementParameters, OutputStream outputStream, String format) throws JRDFoxException {
        ensureValid();
        // The Statement is serialised without prefixes, but statementPrefixes are still passed to
        // the native side, where they may apply to the output.
        return nEvaluateStatementStream(m_dataStoreConnectionPtr, null, statementPrefixes, statement.toString(Prefixes.s_emptyPrefixes), LocalServer.mapToStringArray(statementParameters), outputStream, format);
    }

    @Override
    public StatementResult evaluateStatement(String statement, Prefixes statementPrefixes, String statementBaseIRI, Map<String, String> statementParameters, File file, String format) throws JRDFoxException {
        ensureValid();
        // As in exportData, the file path is made absolute before it reaches native code.
        return nEvaluateStatementFile(m_dataStoreConnectionPtr, statementBaseIRI, statementPrefixes, statement, LocalServer.mapToStringArray(statementParameters), file.getAbsolutePath(), format);
    }

    @Override
    public StatementResult evaluateStatement(Prefixes statementPrefixes, Statement statement, Map<String, String> statementParameters, File file, String format) throws JRDFoxException {
        ensureValid();
        // Combines the serialisation of the Statement overload with the absolute-path handling of
        // the file overload.
        return nEvaluateStatementFile(m_dataStoreConnectionPtr, null, statementPrefixes, statement.toString(Prefixes.s_emptyPrefixes), LocalServer.mapToStringArray(statementParameters), file.getAbsolutePath(), format);
    }

    @Override
    public long getDictionaryVersion() throws JRDFoxException {
        ensureValid();
        // Read from native code each time rather than cached.
        return nGetDictionaryVersion(m_dataStoreConnectionPtr);
    }

    @Override
    public ResourceValue getResourceValue(long resourceID) throws JRDFoxException {
        ensureValid();
        // The connection is checked first, because the dictionary resolves values through this
        // connection.
        return m_dictionary.getResourceValue(resourceID);
    }

    @Override
    public boolean getResourceValues(long[] resourceIDs, int resourceIDsOffset, int resourceIDsCount, ResourceValue[] resourceValues) throws JRDFoxException {
        ensureValid();
        // The dictionary takes an end index rather than a count; offset 2 with count 3 passes end
        // index 5, covering entries 2, 3 and 4.
        return m_dictionary.getResourceValues(resourceIDs, resourceIDsOffset, resourceIDsOffset + resourceIDsCount, resourceValues);
    }

    @Override
    public Resource getResource(long resourceID) throws JRDFoxException {
        ensureValid();
        // Returns a Resource rather than a ResourceValue, and it is also resolved through the
        // dictionary.
        return m_dictionary.getResource(resourceID);
    }

    @Override
    public boolean getResources(long[] resourceIDs, int resourceIDsOffset, int resourceIDsCount, Resource[] resources) throws JRDFoxException {
        ensureValid();
        // Uses the same offset-plus-count end index as getResourceValues.
        return m_dictionary.getResources(resourceIDs, resourceIDsOffset, resourceIDsOffset + resourceIDsCount, resources);
    }

    /**
     * Kept for compatibility; it forwards to beginTransaction.
     */
    @Deprecated
    @Override
    public void begin(TransactionType transactionType) throws JRDFoxException {
        // Goes through beginTransaction, so the validity check and ordinal conversion happen
        // there.
        beginTransaction(transactionType);
    }
    
    /**
     * Kept for compatibility; it forwards to commitTransaction.
     */
    @Deprecated
    @Override
    public void commit() throws JRDFoxException {
        // Adds no behaviour of its own; validity checking happens in commitTransaction.
        commitTransaction();
    }

    /**
     * Kept for compatibility; it forwards to rollbackTransaction.
     */
    @Deprecated
    @Override
    public void rollback() throws JRDFoxException {
        // Adds no behaviour of its own; validity checking happens in rollbackTransaction.
        rollbackTransaction();
    }
}
