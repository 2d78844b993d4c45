/*
 * Wraps a native data store connection handle behind the DataStoreConnection interface, forwarding
 * each operation to a static native method that takes the handle as its first argument. Most
 * methods claim the connection with markUsedEnsureValid, make one native call and release the
 * claim in a finally block, so an overlapping call from another thread fails at once instead of
 * waiting. Rules, queries, updates and atoms given as objects are turned into text before the
 * native call, and enum arguments travel as ordinals. close, interrupt and duplicate also
 * synchronise on the object itself, which keeps the handle from being freed while they use it. The
 * name, unique ID, persistence flag and parameters are read once in the constructor and served
 * from fields afterwards.
 */
package tech.pelnevan.jrdfox.impl;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.CommitProcedureInfo;
import tech.pelnevan.jrdfox.client.ComponentInfo;
import tech.pelnevan.jrdfox.client.Cursor;
import tech.pelnevan.jrdfox.client.CursorType;
import tech.pelnevan.jrdfox.client.DataSourceInfo;
import tech.pelnevan.jrdfox.client.DataSourceTableInfo;
import tech.pelnevan.jrdfox.client.DataStoreConnection;
import tech.pelnevan.jrdfox.client.DataStoreOperationStartMonitor;
import tech.pelnevan.jrdfox.client.DeltaQueryAnswerInfo;
import tech.pelnevan.jrdfox.client.DeltaQueryAnswerType;
import tech.pelnevan.jrdfox.client.DeltaQueryEvaluationMode;
import tech.pelnevan.jrdfox.client.DeltaQueryInfo;
import tech.pelnevan.jrdfox.client.ExplanationType;
import tech.pelnevan.jrdfox.client.ImportNotificationMonitor;
import tech.pelnevan.jrdfox.client.ImportResult;
import tech.pelnevan.jrdfox.client.InputSourceFactory;
import tech.pelnevan.jrdfox.client.QueryAnswerMonitor;
import tech.pelnevan.jrdfox.client.ReasoningAlgorithm;
import tech.pelnevan.jrdfox.client.ResourceValue;
import tech.pelnevan.jrdfox.client.RuleInfo;
import tech.pelnevan.jrdfox.client.StatementResult;
import tech.pelnevan.jrdfox.client.StatisticsInfo;
import tech.pelnevan.jrdfox.client.TransactionState;
import tech.pelnevan.jrdfox.client.TransactionType;
import tech.pelnevan.jrdfox.client.TupleTableInfo;
import tech.pelnevan.jrdfox.client.UpdateType;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.logic.Datatype;
import tech.pelnevan.jrdfox.logic.datalog.Rule;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableAtom;
import tech.pelnevan.jrdfox.logic.sparql.statement.Query;
import tech.pelnevan.jrdfox.logic.sparql.statement.Statement;
import tech.pelnevan.jrdfox.logic.sparql.statement.Update;

/**
 * Apart from interrupt, duplicate and the getters of cached values, a call made while another call
 * on the same instance is running throws a JRDFoxException rather than blocking, so callers that
 * share one connection across threads must serialise their own access.
 */
public class JRDFoxDataStoreConnection implements DataStoreConnection {

	protected static final Rule[] NO_RULES=new Rule[0];

	/**
	 * Passed as the format name by the File, String and InputStream importData overloads, which
	 * take no format from the caller; it is a distinct String instance created once for the class.
	 */
	protected static final String GUESS_FORMAT_NAME=new String();

	protected final String m_name;
	/**
	 * Zero marks a closed connection; only close sets it to zero, and every method that hands it
	 * to native code first checks it, either in markUsedEnsureValid or under the object's lock.
	 */
	protected long m_dataStoreConnectionPtr;
	/**
	 * One cache per connection, handed to every JRDFoxQueryAnswerMonitor that evaluateQuery
	 * builds, so answers of successive queries on this connection go through the same cache.
	 */
	protected final JRDFoxResourceValueCache m_resourceValueCache;
	protected final String m_uniqueID;
	protected final boolean m_isPersistent;
	/**
	 * Wrapped as unmodifiable in the constructor and returned as is by getParameters, so callers
	 * cannot change it through this object.
	 */
	protected final Map<String,String> m_parameters;
	/**
	 * True while one operation owns the connection; claimed by markUsedEnsureValid and by close,
	 * and released with release semantics so the next owner sees the previous owner's writes.
	 */
	protected final AtomicBoolean m_inUse;
	/**
	 * close throws while this count is nonzero; it is read only inside synchronized(this), and it
	 * starts at zero in the constructor.
	 */
	protected int m_numberOfCursors;

	/**
	 * Every native method here is static and receives the handle explicitly, so the Java object
	 * carries no native state besides the handle field; the Java side is what ensures a nonzero
	 * handle is passed.
	 */
	protected static native void nClose(long dataStoreConnectionPtr);
	protected static native void nInterrupt(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native String nGetAgentName(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native void nCheckPassword(long dataStoreConnectionPtr,String password) throws JRDFoxException;
	protected static native long nGetLockTimeout(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native void nSetLockTimeout(long dataStoreConnectionPtr,long lockTimeout) throws JRDFoxException;
	protected static native DataStoreOperationStartMonitor nGetDataStoreOperationStartMonitor(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native void nSetDataStoreOperationStartMonitor(long dataStoreConnectionPtr,DataStoreOperationStartMonitor monitor) throws JRDFoxException;

	protected static native long nDuplicate(long dataStoreConnectionPtr) throws JRDFoxException;

	/**
	 * Returns the data store parameters as a string array and writes the unique ID and the
	 * persistence flag into the one-element arrays passed in, since Java offers no out parameters.
	 */
	protected static native String[] nDescribeDataStore(long dataStoreConnectionPtr,String[] uniqueIDArray,boolean[] isPersistentArray) throws JRDFoxException;
	protected static native ComponentInfo nGetComponentInfo(long dataStoreConnectionPtr,boolean recursive) throws JRDFoxException;
	protected static native String[] nGetDataStoreProperties(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native String nGetDataStoreProperty(long dataStoreConnectionPtr,String propertyName) throws JRDFoxException;
	protected static native boolean nSetDataStoreProperty(long dataStoreConnectionPtr,String propertyName,String propertyValue) throws JRDFoxException;

	protected static native Prefixes nGetPrefixes(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native boolean nSetPrefixes(long dataStoreConnectionPtr,Prefixes prefixes) throws JRDFoxException;
	protected static native boolean nSetPrefix(long dataStoreConnectionPtr,String prefixName,String prefixIRI) throws JRDFoxException;
	protected static native boolean nUnsetPrefix(long dataStoreConnectionPtr,String prefixName) throws JRDFoxException;

	protected static native Map<String,Optional<DataSourceInfo>> nListDataSources(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native boolean nContainsDataSource(long dataStoreConnectionPtr,String dataSourceName) throws JRDFoxException;
	protected static native DataSourceInfo nDescribeDataSource(long dataStoreConnectionPtr,String dataSourceName) throws JRDFoxException;
	protected static native void nRegisterDataSource(long dataStoreConnectionPtr,String dataSourceName,String[] parameters) throws JRDFoxException;
	protected static native void nDeregisterDataSource(long dataStoreConnectionPtr,String dataSourceName) throws JRDFoxException;
	protected static native DataSourceTableInfo[] nListDataSourceTables(long dataStoreConnectionPtr,String dataSourceName) throws JRDFoxException;
	protected static native boolean nContainsDataSourceTable(long dataStoreConnectionPtr,String dataSourceName,String table) throws JRDFoxException;
	protected static native DataSourceTableInfo nDescribeDataSourceTable(long dataStoreConnectionPtr,String dataSourceName,String table) throws JRDFoxException;
	/**
	 * Returns three parallel arrays packed in an Object array, which getDataSourceTableData
	 * unpacks into tuples of resource values.
	 */
	protected static native Object[] nGetDataSourceTableData(long dataStoreConnectionPtr,String dataSourceName,String table,int maxNumberOfTuples) throws JRDFoxException;

	protected static native Map<String,Optional<TupleTableInfo>> nListTupleTables(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native boolean nContainsTupleTable(long dataStoreConnectionPtr,String tupleTableName) throws JRDFoxException;
	protected static native TupleTableInfo nDescribeTupleTable(long dataStoreConnectionPtr,String tupleTableName) throws JRDFoxException;
	protected static native void nCreateTupleTable(long dataStoreConnectionPtr,String tupleTableName,String[] parameters) throws JRDFoxException;
	protected static native void nDeleteTupleTable(long dataStoreConnectionPtr,String tupleTableName) throws JRDFoxException;

	protected static native StatisticsInfo[] nListStatistics(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native boolean nContainsStatistics(long dataStoreConnectionPtr,String statisticsName) throws JRDFoxException;
	protected static native StatisticsInfo nDescribeStatistics(long dataStoreConnectionPtr,String statisticsName) throws JRDFoxException;
	protected static native void nCreateStatistics(long dataStoreConnectionPtr,String statisticsName,String[] parameters) throws JRDFoxException;
	protected static native void nDeleteStatistics(long dataStoreConnectionPtr,String statisticsName) throws JRDFoxException;
	protected static native void nUpdateStatisticsAll(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native void nUpdateStatisticsOne(long dataStoreConnectionPtr,String statisticsName) throws JRDFoxException;

	protected static native long nGetDataStoreVersionAfterLastOperation(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native long nGetDataStoreVersion(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native long nGetLastSnapshotDataStoreVersion(long dataStoreConnectionPtr) throws JRDFoxException;

	protected static native CommitProcedureInfo nGetCommitProcedure(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native boolean nSetCommitProcedure(long dataStoreConnectionPtr,String commitProcedure) throws JRDFoxException;

	protected static native Map<String,Optional<DeltaQueryInfo>> nListDeltaQueries(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native boolean nContainsDeltaQuery(long dataStoreConnectionPtr,String deltaQueryName) throws JRDFoxException;
	protected static native DeltaQueryInfo nDescribeDeltaQuery(long dataStoreConnectionPtr,String deltaQueryName) throws JRDFoxException;
	protected static native void nRegisterDeltaQuery(long dataStoreConnectionPtr,String deltaQueryName,String queryText,String formatName,long offset,long limit,long deltaMaximumSize) throws JRDFoxException;
	protected static native void nDeregisterDeltaQuery(long dataStoreConnectionPtr,String deltaQueryName) throws JRDFoxException;
	protected static native void nSetDeltaQueryEvaluationMode(long dataStoreConnectionPtr,String deltaQueryName,int evaluationMode) throws JRDFoxException;
	/**
	 * The optional filters are handed over unchanged except the answer type, which the Java
	 * wrappers turn into an optional ordinal before the call.
	 */
	protected static native DeltaQueryAnswerInfo[] nListDeltaQueryAnswers(long dataStoreConnectionPtr,Optional<String> deltaQueryName,Optional<Long> offset,Optional<Long> limit,Optional<Integer> answerType) throws JRDFoxException;
	protected static native long nDeleteDeltaQueryAnswers(long dataStoreConnectionPtr,Optional<String> deltaQueryName,Optional<Long> offset,Optional<Long> limit,Optional<Integer> answerType) throws JRDFoxException;
	protected static native void nExportDeltaQueryAnswer(long dataStoreConnectionPtr,OutputStream stream,String deltaQueryName,long offset,int answerType) throws JRDFoxException;

	/**
	 * Returns an ordinal that getTransactionState maps through TransactionState.values(), so the
	 * Java enum order must match what the native side returns.
	 */
	protected static native int nGetTransactionState(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native boolean nTransactionRequiresRollback(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native void nBeginTransaction(long dataStoreConnectionPtr,int transactionType) throws JRDFoxException;
	protected static native void nCommitTransaction(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native void nRollbackTransaction(long dataStoreConnectionPtr) throws JRDFoxException;

	protected static native void nCompact(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native void nClear(long dataStoreConnectionPtr,int facts) throws JRDFoxException;
	protected static native void nClearRulesAxiomsExplicateFacts(long dataStoreConnectionPtr) throws JRDFoxException;

	protected static native void nExportDataStream(long dataStoreConnectionPtr,OutputStream stream,String formatName,String[] parameters) throws JRDFoxException;
	protected static native void nExportDataFile(long dataStoreConnectionPtr,String fileName,String baseIRI,String contentType,String formatName,String[] parameters) throws JRDFoxException;

	protected static native ImportResult nImportDataOne(long dataStoreConnectionPtr,String graphNameLexicalForm,short graphNameDatatypeID,int updateType,InputSourceFactory inputSourceFactory,String formatName,ImportNotificationMonitor notificationMonitor) throws JRDFoxException;
	protected static native ImportResult nImportDataMany(long dataStoreConnectionPtr,String graphNameLexicalForm,short graphNameDatatypeID,int updateType,InputSourceFactory[] inputSourceFactories,String formatName,ImportNotificationMonitor notificationMonitor) throws JRDFoxException;

	protected static native ImportResult nImportAxiomsFromTriples(long dataStoreConnectionPtr,String graphNameLexicalForm,short graphNameDatatypeID,boolean graphNameIsDefault,String tableNameLexicalForm,short tableNameDatatypeID,int triplesToAxiomsUpdateType,ImportNotificationMonitor monitor) throws JRDFoxException;

	protected static native RuleInfo[] nListRules(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native long nAddDeleteRules(long dataStoreConnectionPtr,int updateType,String rules) throws JRDFoxException;
	protected static native void nRecompile(long dataStoreConnectionPtr) throws JRDFoxException;

	protected static native boolean nGetIncrementalReasoningAllowed(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native void nSetIncrementalReasoningAllowed(long dataStoreConnectionPtr,boolean incrementalReasoningAllowed) throws JRDFoxException;
	protected static native int nGetDataStoreReasoningAlgorithm(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native void nUpdateMaterialization(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native void nRecomputeMaterialization(long dataStoreConnectionPtr) throws JRDFoxException;
	protected static native void nCreateExplanation(long dataStoreConnectionPtr,String tupleTableAtom,int minimumNumberOfTreeDecorationsPerConclusion,int maximumNumberOfTreeDecorations,int explanationType,OutputStream explanationOutput) throws JRDFoxException;

	/**
	 * Returns the answer variable names and fills the six-slot cursorParameters array, whose slots
	 * createCursor passes on to the JRDFoxCursor constructor.
	 */
	protected static native String[] nCreateCursor(long dataStoreConnectionPtr,String query,String[] parameters,int fetchWindowSize,long[] cursorParameters) throws JRDFoxException;
	protected static native StatementResult nEvaluateQuery(long dataStoreConnectionPtr,String query,String[] parameters,JRDFoxQueryAnswerMonitor monitor) throws JRDFoxException;
	protected static native StatementResult nEvaluateUpdate(long dataStoreConnectionPtr,String update,String[] parameters) throws JRDFoxException;
	protected static native StatementResult nEvaluateStatementStream(long dataStoreConnectionPtr,String statement,String[] parameters,OutputStream statementResultOutputStream,String statementResultMIMEType) throws JRDFoxException;
	protected static native StatementResult nEvaluateStatementFile(long dataStoreConnectionPtr,String statement,String[] parameters,String statementResultFile,String statementResultMIMEType) throws JRDFoxException;

	/**
	 * Must be paired with markUnused in a finally block by every caller; if it throws, the flag
	 * has already been left free, so callers call it before their try.
	 */
	protected final void markUsedEnsureValid() throws JRDFoxException {
		// compareAndExchangeAcquire returns the value it found: true means another call already
		// owns the connection and nothing was changed, false means this call now owns it.
		if (m_inUse.compareAndExchangeAcquire(false,true))
			throw new JRDFoxException("An operation (most likely initiated from another thread) is currently active on this data store connection.");
		// The handle is checked only after the flag is claimed; since close claims the same flag,
		// it cannot zero the handle while this operation runs.
		if (m_dataStoreConnectionPtr==0) {
			// The flag is released here because the caller's finally block has not been entered
			// yet, and without this line a closed connection would stay marked as busy.
			m_inUse.setRelease(false);
			throw new JRDFoxException("This data store connection has been closed.");
		}
	}

	/**
	 * Release semantics make the native results and field writes of the finished operation visible
	 * to the next thread that claims the flag with acquire semantics.
	 */
	protected final void markUnused() {
		m_inUse.setRelease(false);
	}

	/**
	 * Takes ownership of an already opened native handle; if nDescribeDataStore throws, the
	 * exception leaves the constructor and the caller is responsible for closing the handle, as
	 * duplicate does.
	 */
	protected JRDFoxDataStoreConnection(String name,long dataStoreConnectionPtr) throws JRDFoxException {
		m_name=name;
		m_dataStoreConnectionPtr=dataStoreConnectionPtr;
		m_resourceValueCache=new JRDFoxResourceValueCache();
		String[] uniqueIDArray=new String[1];
		boolean[] isPersistentArray=new boolean[1];
		// One native call fills the unique ID and persistence flag through the one-element arrays
		// and returns the parameters, so all four cached values come from the same description.
		String[] parameterArray=nDescribeDataStore(m_dataStoreConnectionPtr,uniqueIDArray,isPersistentArray);
		m_uniqueID=uniqueIDArray[0];
		m_isPersistent=isPersistentArray[0];
		// The returned array is turned into a map by JRDFoxServer.stringArrayToMap and then
		// wrapped so getParameters can hand it out without copying.
		m_parameters=Collections.unmodifiableMap(JRDFoxServer.stringArrayToMap(parameterArray,0));
		m_inUse=new AtomicBoolean(false);
		m_numberOfCursors=0;
	}

	/**
	 * Throws IllegalStateException instead of JRDFoxException, both when another operation owns
	 * the connection and when cursors are still open; in both cases the handle is left untouched.
	 */
	@Override
	public void close() {
		// Claiming the same flag as ordinary operations means close cannot run while any of them
		// is in progress, and no operation can start while close runs.
		if (m_inUse.compareAndExchangeAcquire(false,true))
			throw new IllegalStateException("The data store connection could not be closed because an operation on this connection (most likely initiated from another thread) is already in progress. Using data store connections on multiple threads simultaneously is not supported (other than as mentioned in the documentation), so this is a bug in the code using RDFox.");
		// The lock keeps interrupt and duplicate, which use only synchronized(this) and not the
		// flag, from reading the handle while it is being freed.
		synchronized(this) {
			if (m_numberOfCursors!=0) {
				// The flag must be freed before throwing, since the release at the end of the
				// method is skipped by the exception.
				m_inUse.setRelease(false);
				throw new IllegalStateException("The data store connection could not be closed because not all cursors created on this connection have been closed. Deleting a connection without closing all cursors would lead to a crash, so this is a bug in the code using RDFox.");
			}
			// A second close finds a zero handle and does nothing, so calling close twice only
			// claims and frees the flag.
			if (m_dataStoreConnectionPtr!=0) {
				nClose(m_dataStoreConnectionPtr);
				m_dataStoreConnectionPtr=0;
			}
		}
		m_inUse.setRelease(false);
	}

	/**
	 * Skips the in-use flag on purpose of the shown logic: it can be called from another thread
	 * while an operation owns the connection, and only the lock keeps close from freeing the
	 * handle during the native call.
	 */
	@Override
	public void interrupt() throws JRDFoxException {
		synchronized (this) {
			if (m_dataStoreConnectionPtr==0)
				throw new JRDFoxException("This data store connection has been closed.");
			nInterrupt(m_dataStoreConnectionPtr);
		}
	}

	/**
	 * Same shape as most methods below: claim and check the handle, make one native call, then
	 * release in finally so a throwing native call still leaves the connection usable.
	 */
	@Override
	public String getAgentName() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetAgentName(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public long getLockTimeout() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetLockTimeout(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void setLockTimeout(long lockTimeout) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nSetLockTimeout(m_dataStoreConnectionPtr,lockTimeout);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public DataStoreOperationStartMonitor getDataStoreOperationStartMonitor() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetDataStoreOperationStartMonitor(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void setDataStoreOperationStartMonitor(DataStoreOperationStartMonitor monitor) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nSetDataStoreOperationStartMonitor(m_dataStoreConnectionPtr,monitor);
		}
		finally {
			markUnused();
		}
	}

	/**
	 * Like interrupt, this takes the lock rather than the flag, so a copy can be made while
	 * another thread runs an operation on this connection.
	 */
	@Override
	public DataStoreConnection duplicate() throws JRDFoxException {
		long dataStoreConnectionPtr;
		synchronized (this) {
			if (m_dataStoreConnectionPtr==0)
				throw new JRDFoxException("This data store connection has been closed.");
			// The new handle is created under the lock, but the Java wrapper for it is built after
			// the lock is released.
			dataStoreConnectionPtr=nDuplicate(m_dataStoreConnectionPtr);
		}
		try {
			// The new connection keeps this one's name and runs its own nDescribeDataStore, so its
			// unique ID, persistence flag and parameters come from the native copy.
			return new JRDFoxDataStoreConnection(m_name,dataStoreConnectionPtr);
		}
		catch (Throwable exception) {
			// Closes the new native handle when wrapping fails, so a failed duplicate leaves no
			// open native connection behind; a JRDFoxException is rethrown as is and anything else
			// is wrapped.
			nClose(dataStoreConnectionPtr);
			if (exception instanceof JRDFoxException)
				throw (JRDFoxException)exception;
			else
				throw new JRDFoxException("Error while duplicating the connection.",exception);
		}
	}

	/**
	 * Returns the value given to the constructor without a native call, so it works even after
	 * close.
	 */
	@Override
	public String getName() throws JRDFoxException {
		return m_name;
	}

	/**
	 * Cached from nDescribeDataStore at construction; needs neither the flag nor an open handle.
	 */
	@Override
	public String getUniqueID() throws JRDFoxException {
		return m_uniqueID;
	}

	/**
	 * Cached at construction like the unique ID.
	 */
	@Override
	public boolean isPersistent() throws JRDFoxException {
		return m_isPersistent;
	}

	/**
	 * Returns the shared unmodifiable map, so attempts to change it throw
	 * UnsupportedOperationException.
	 */
	@Override
	public Map<String,String> getParameters() throws JRDFoxException {
		return m_parameters;
	}

	@Override
	public ComponentInfo getComponentInfo(boolean recursive) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetComponentInfo(m_dataStoreConnectionPtr,recursive);
		}
		finally {
			markUnused();
		}
	}

	/**
	 * Builds an insertion-ordered map from a flat array of alternating names and values; for
	 * example {"a","1","b","2"} becomes {a=1, b=2}, and the array is expected to have even length.
	 */
	@Override
	public Map<String,String> getDataStoreProperties() throws JRDFoxException {
		markUsedEnsureValid();
		String[] dataStorePropertiesArray;
		try {
			dataStorePropertiesArray=nGetDataStoreProperties(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
		// The map is built after markUnused because this part touches only Java data and does not
		// need the connection.
		Map<String,String> dataStoreProperties=new LinkedHashMap<>();
		for (int index=0;index<dataStorePropertiesArray.length;index=index+2)
			dataStoreProperties.put(dataStorePropertiesArray[index],dataStorePropertiesArray[index+1]);
		return dataStoreProperties;
	}
	
	/**
	 * requireNonNull runs inside the try, so a null name throws NullPointerException after the
	 * flag is claimed and the finally still releases it; on a closed connection the
	 * JRDFoxException comes first.
	 */
	@Override
	public String getDataStoreProperty(String propertyName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetDataStoreProperty(m_dataStoreConnectionPtr,Objects.requireNonNull(propertyName,"The name of the property cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	/**
	 * Both the name and the value are checked for null in argument order, so a null name is
	 * reported even when the value is also null.
	 */
	@Override
	public boolean setDataStoreProperty(String propertyName,String propertyValue) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nSetDataStoreProperty(m_dataStoreConnectionPtr,Objects.requireNonNull(propertyName,"The name of the property cannot be null."),Objects.requireNonNull(propertyValue,"The property value cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public Prefixes getPrefixes() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetPrefixes(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	/**
	 * The prefixes object is passed to native code without a null check here, unlike the name
	 * arguments of the other prefix methods.
	 */
	@Override
	public boolean setPrefixes(Prefixes prefixes) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nSetPrefixes(m_dataStoreConnectionPtr,prefixes);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public boolean setPrefix(String prefixName,String prefixIRI) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nSetPrefix(m_dataStoreConnectionPtr,Objects.requireNonNull(prefixName,"The prefix name cannot be null."),Objects.requireNonNull(prefixIRI,"The prefix IRI cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public boolean unsetPrefix(String prefixName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nUnsetPrefix(m_dataStoreConnectionPtr,Objects.requireNonNull(prefixName,"The prefix name cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public Map<String,Optional<DataSourceInfo>> listDataSources() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nListDataSources(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public boolean containsDataSource(String dataSourceName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nContainsDataSource(m_dataStoreConnectionPtr,Objects.requireNonNull(dataSourceName,"The name of the data source cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public DataSourceInfo describeDataSource(String dataSourceName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nDescribeDataSource(m_dataStoreConnectionPtr,Objects.requireNonNull(dataSourceName,"The name of the data source cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	/**
	 * The parameter map is converted with JRDFoxServer.mapToStringArray inside the try, so a
	 * failure during conversion still releases the flag.
	 */
	@Override
	public void registerDataSource(String dataSourceName,Map<String,String> parameters) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nRegisterDataSource(m_dataStoreConnectionPtr,Objects.requireNonNull(dataSourceName,"The name of the data source cannot be null."),JRDFoxServer.mapToStringArray(parameters));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void deregisterDataSource(String dataSourceName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nDeregisterDataSource(m_dataStoreConnectionPtr,Objects.requireNonNull(dataSourceName,"The name of the data source cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	/**
	 * Arrays.asList wraps the native array in a fixed-size list, so add and remove on the result
	 * throw UnsupportedOperationException.
	 */
	@Override
	public List<DataSourceTableInfo> listDataSourceTables(String dataSourceName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return Arrays.asList(nListDataSourceTables(m_dataStoreConnectionPtr,Objects.requireNonNull(dataSourceName,"The name of the data source cannot be null.")));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public boolean containsDataSourceTable(String dataSourceName,String table) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nContainsDataSourceTable(m_dataStoreConnectionPtr,Objects.requireNonNull(dataSourceName,"The name of the data source cannot be null."),Objects.requireNonNull(table,"The name of the data source table cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public DataSourceTableInfo describeDataSourceTable(String dataSourceName,String table) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nDescribeDataSourceTable(m_dataStoreConnectionPtr,Objects.requireNonNull(dataSourceName,"The name of the data source cannot be null."),Objects.requireNonNull(table,"The name of the data source table cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	/**
	 * Rebuilds tuples from flattened arrays: per-tuple lengths, then all lexical forms and
	 * datatype IDs in one run; for lengths {2,1} and forms {a,b,c}, tuple 0 gets a and b, tuple 1
	 * gets c.
	 */
	@Override
	public ResourceValue[][] getDataSourceTableData(String dataSourceName,String table,int maxNumberOfTuples) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			Object[] data=nGetDataSourceTableData(m_dataStoreConnectionPtr,Objects.requireNonNull(dataSourceName,"The name of the data source cannot be null."),Objects.requireNonNull(table,"The name of the data source table cannot be null."),maxNumberOfTuples);
			// The three casts rely on the slot order produced by nGetDataSourceTableData; they sit
			// inside the try so a failed cast still releases the flag.
			int[] tupleLengthArray=(int[])data[0];
			String[] lexicalFormArray=(String[])data[1];
			short[] datatypeIDsArray=(short[])data[2];
			int numberOfTuples=tupleLengthArray.length;
			ResourceValue[][] result=new ResourceValue[numberOfTuples][];
			// Index into the flattened form and datatype arrays, advanced once per term across all
			// tuples, so it never restarts at a tuple boundary.
			int currentIndex=0;
			for (int tupleIndex=0;tupleIndex<numberOfTuples;tupleIndex++) {
				int tupleLength=tupleLengthArray[tupleIndex];
				ResourceValue[] tuple=new ResourceValue[tupleLength];
				for (int termIndex=0;termIndex<tupleLength;termIndex++) {
					// Each term pairs the lexical form with the Datatype looked up from the ID at
					// the same flattened position.
					tuple[termIndex]=new JRDFoxResourceValue(lexicalFormArray[currentIndex], Datatype.value(datatypeIDsArray[currentIndex]));
					currentIndex++;
				}
				result[tupleIndex]=tuple;
			}
			return result;
		}
		finally {
			markUnused();
		}
	}

	@Override
	public Map<String,Optional<TupleTableInfo>> listTupleTables() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nListTupleTables(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public boolean containsTupleTable(String tupleTableName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nContainsTupleTable(m_dataStoreConnectionPtr,Objects.requireNonNull(tupleTableName,"The name of the tuple table cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public TupleTableInfo describeTupleTable(String tupleTableName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nDescribeTupleTable(m_dataStoreConnectionPtr,Objects.requireNonNull(tupleTableName,"The name of the tuple table cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void createTupleTable(String tupleTableName,Map<String,String> parameters) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nCreateTupleTable(m_dataStoreConnectionPtr,Objects.requireNonNull(tupleTableName,"The name of the tuple table cannot be null."),JRDFoxServer.mapToStringArray(parameters));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void deleteTupleTable(String tupleTableName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nDeleteTupleTable(m_dataStoreConnectionPtr,Objects.requireNonNull(tupleTableName,"The name of the tuple table cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	/**
	 * Returned as a fixed-size list backed by the native array, like the other list methods here.
	 */
	@Override
	public List<StatisticsInfo> listStatistics() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return Arrays.asList(nListStatistics(m_dataStoreConnectionPtr));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public boolean containsStatistics(String statisticsName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nContainsStatistics(m_dataStoreConnectionPtr,Objects.requireNonNull(statisticsName,"The name of the statistics cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public StatisticsInfo describeStatistics(String statisticsName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nDescribeStatistics(m_dataStoreConnectionPtr,Objects.requireNonNull(statisticsName,"The name of the statistics cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void createStatistics(String statisticsName,Map<String,String> parameters) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nCreateStatistics(m_dataStoreConnectionPtr,Objects.requireNonNull(statisticsName,"The name of the statistics cannot be null."),JRDFoxServer.mapToStringArray(parameters));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void deleteStatistics(String statisticsName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nDeleteStatistics(m_dataStoreConnectionPtr,Objects.requireNonNull(statisticsName,"The name of the statistics cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	/**
	 * Calls the native update for all statistics; the overload below names a single statistics
	 * entry instead.
	 */
	@Override
	public void updateStatistics() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nUpdateStatisticsAll(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void updateStatistics(String statisticsName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nUpdateStatisticsOne(m_dataStoreConnectionPtr,Objects.requireNonNull(statisticsName,"The name of the statistics cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	/**
	 * Reads the version after this connection's last operation; the two getters below read the
	 * current version and the last snapshot version, all through their own native calls.
	 */
	@Override
	public long getDataStoreVersionAfterLastOperation() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetDataStoreVersionAfterLastOperation(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public long getDataStoreVersion() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetDataStoreVersion(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public long getLastSnapshotDataStoreVersion() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetLastSnapshotDataStoreVersion(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public CommitProcedureInfo getCommitProcedure() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetCommitProcedure(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public boolean setCommitProcedure(String commitProcedure) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nSetCommitProcedure(m_dataStoreConnectionPtr,Objects.requireNonNull(commitProcedure,"The commit procedure cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	/**
	 * Joins the updates with " ; " into one text; three updates give "u1 ; u2 ; u3", and a single
	 * update has no separator.
	 */
	@Override
	public boolean setCommitProcedure(List<Update> commitProcedure) throws JRDFoxException {
		StringBuilder builder=new StringBuilder();
		boolean first=true;
		for (Update update : commitProcedure) {
			if (first)
				first=false;
			else
				builder.append(" ; ");
			// Each update is written with Prefixes.s_emptyPrefixes straight into the shared
			// builder, avoiding one string per update.
			update.toString(Prefixes.s_emptyPrefixes,builder);
		}
		// The flag is claimed only after the Java-side text is ready, so the connection is held
		// just for the native call.
		markUsedEnsureValid();
		try {
			return nSetCommitProcedure(m_dataStoreConnectionPtr,builder.toString());
		}
		finally {
			markUnused();
		}
	}

	@Override
	public Map<String,Optional<DeltaQueryInfo>> listDeltaQueries() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nListDeltaQueries(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public boolean containsDeltaQuery(String deltaQueryName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nContainsDeltaQuery(m_dataStoreConnectionPtr,Objects.requireNonNull(deltaQueryName,"The name of the delta query cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public DeltaQueryInfo describeDeltaQuery(String deltaQueryName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nDescribeDeltaQuery(m_dataStoreConnectionPtr,Objects.requireNonNull(deltaQueryName,"The name of the delta query cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	/**
	 * Offset, limit and the maximum delta size are passed to native code unchecked; only the three
	 * text arguments are checked for null.
	 */
	@Override
	public void registerDeltaQuery(String deltaQueryName,String queryText,String formatName,long offset,long limit,long deltaMaximumSize) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nRegisterDeltaQuery(m_dataStoreConnectionPtr,Objects.requireNonNull(deltaQueryName,"The name of the delta query cannot be null."),Objects.requireNonNull(queryText,"The query text cannot be null."),Objects.requireNonNull(formatName,"The format name cannot be null."),offset,limit,deltaMaximumSize);
		}
		finally {
			markUnused();
		}
	}
	
	@Override
	public void registerDeltaQuery(String deltaQueryName,Query query,String formatName,long offset,long limit,long deltaMaximumSize) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// The query is written with Prefixes.s_emptyPrefixes inside the try, so a failure
			// while writing it still releases the flag.
			nRegisterDeltaQuery(m_dataStoreConnectionPtr,Objects.requireNonNull(deltaQueryName,"The name of the delta query cannot be null."),query.toString(Prefixes.s_emptyPrefixes),Objects.requireNonNull(formatName,"The format name cannot be null."),offset,limit,deltaMaximumSize);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void deregisterDeltaQuery(String deltaQueryName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nDeregisterDeltaQuery(m_dataStoreConnectionPtr,Objects.requireNonNull(deltaQueryName,"The name of the delta query cannot be null."));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void setDeltaQueryEvaluationMode(String deltaQueryName,DeltaQueryEvaluationMode evaluationMode) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// The mode goes across as its ordinal, so reordering DeltaQueryEvaluationMode
			// constants would change which mode the native side applies.
			nSetDeltaQueryEvaluationMode(m_dataStoreConnectionPtr,Objects.requireNonNull(deltaQueryName,"The name of the delta query cannot be null."),evaluationMode.ordinal());
		}
		finally {
			markUnused();
		}
	}

	@Override
	public List<DeltaQueryAnswerInfo> listDeltaQueryAnswers(Optional<String> deltaQueryName,Optional<Long> deltaQueryOffset,Optional<Long> deltaQueryLimit,Optional<DeltaQueryAnswerType> answerType) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// Only the answer type is converted, from Optional of an enum to Optional of its
			// ordinal; an empty answer type stays empty and the other filters pass through
			// unchanged.
			return Arrays.asList(nListDeltaQueryAnswers(m_dataStoreConnectionPtr,deltaQueryName,deltaQueryOffset,deltaQueryLimit,answerType.isPresent() ? Optional.of(Integer.valueOf(answerType.get().ordinal())) : Optional.empty()));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public long deleteDeltaQueryAnswers(Optional<String> deltaQueryNamePattern,Optional<Long> deltaQueryOffset,Optional<Long> deltaQueryLimit,Optional<DeltaQueryAnswerType> answerType) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// Uses the same filter conversion as listDeltaQueryAnswers and returns the long that
			// the native delete reports.
			return nDeleteDeltaQueryAnswers(m_dataStoreConnectionPtr,deltaQueryNamePattern,deltaQueryOffset,deltaQueryLimit,answerType.isPresent() ? Optional.of(Integer.valueOf(answerType.get().ordinal())) : Optional.empty());
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void exportDeltaQueryAnswer(OutputStream statementResultOutputStream,String deltaQueryName,long deltaQueryOffset,DeltaQueryAnswerType answerType) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// The answer type goes as its ordinal; the stream and offset are passed unchecked.
			nExportDeltaQueryAnswer(m_dataStoreConnectionPtr,statementResultOutputStream,Objects.requireNonNull(deltaQueryName,"The name of the delta query cannot be null."),deltaQueryOffset,answerType.ordinal());
		}
		finally {
			markUnused();
		}
	}

	@Override
	public TransactionState getTransactionState() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			int transactionState=nGetTransactionState(m_dataStoreConnectionPtr);
			// An ordinal outside the enum's range would throw ArrayIndexOutOfBoundsException here,
			// and the finally block still releases the flag.
			return TransactionState.values()[transactionState];
		}
		finally {
			markUnused();
		}
	}

	@Override
	public boolean transactionRequiresRollback() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nTransactionRequiresRollback(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void beginTransaction(TransactionType transactionType) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// The transaction type is sent as its ordinal, so TransactionType's constant order is
			// part of the contract with native code.
			nBeginTransaction(m_dataStoreConnectionPtr,transactionType.ordinal());
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void commitTransaction() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nCommitTransaction(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void rollbackTransaction() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nRollbackTransaction(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void compact() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nCompact(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void clear(int facts) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// The facts argument is passed through as a plain int without checks.
			nClear(m_dataStoreConnectionPtr,facts);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void clearRulesAxiomsExplicateFacts() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nClearRulesAxiomsExplicateFacts(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void exportData(OutputStream output,String formatName,Map<String,String> parameters) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nExportDataStream(m_dataStoreConnectionPtr,output,Objects.requireNonNull(formatName,"The name of the format cannot be null."),JRDFoxServer.mapToStringArray(parameters));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void exportData(File file,String formatName,Map<String,String> parameters) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// Sends the file's absolute path, so a relative File is resolved against the JVM's
			// working directory, and passes null for the base IRI and content type.
			nExportDataFile(m_dataStoreConnectionPtr,file.getAbsolutePath(),null,null,Objects.requireNonNull(formatName,"The name of the format cannot be null."),JRDFoxServer.mapToStringArray(parameters));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void exportData(File file,String baseIRI,String contentType,String formatName,Map<String,String> parameters) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// Same as the overload above but forwards the caller's base IRI and content type,
			// which may be null.
			nExportDataFile(m_dataStoreConnectionPtr,file.getAbsolutePath(),baseIRI,contentType,Objects.requireNonNull(formatName,"The name of the format cannot be null."),JRDFoxServer.mapToStringArray(parameters));
		} 
		finally {
			markUnused();
		}
	}

	@Override
	public ImportResult importData(UpdateType updateType,InputSourceFactory inputSourceFactory,String formatName,ImportNotificationMonitor notificationMonitor) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// Without a graph name this passes the lexical form "UNDEF" with the INVALID_DATATYPE
			// ID in place of a graph name.
			return nImportDataOne(m_dataStoreConnectionPtr,"UNDEF",Datatype.INVALID_DATATYPE.getDatatypeID(),updateType.getValue(),inputSourceFactory,Objects.requireNonNull(formatName,"The name of the format cannot be null."),notificationMonitor);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public ImportResult importData(UpdateType updateType,Collection<InputSourceFactory> inputSourceFactories,String formatName,ImportNotificationMonitor notificationMonitor) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// The collection is copied into an array sized to it before the native call, in the
			// collection's iteration order.
			return nImportDataMany(m_dataStoreConnectionPtr,"UNDEF",Datatype.INVALID_DATATYPE.getDatatypeID(),updateType.getValue(),inputSourceFactories.toArray(new InputSourceFactory[inputSourceFactories.size()]),Objects.requireNonNull(formatName,"The name of the format cannot be null."),notificationMonitor);
		}
		finally {
			markUnused();
		}
	}

	/**
	 * Delegates with ResourceValue.UNDEF as the graph name, which reaches native code through its
	 * lexical form and datatype rather than the fixed pair used above.
	 */
	@Override
	public ImportResult importData(UpdateType updateType,File file) throws JRDFoxException {
		return importData(ResourceValue.UNDEF,updateType,file);
	}

	@Override
	public ImportResult importData(UpdateType updateType,String data) throws JRDFoxException {
		return importData(ResourceValue.UNDEF,updateType,data);
	}

	@Override
	public ImportResult importData(UpdateType updateType,InputStream stream) throws JRDFoxException {
		return importData(ResourceValue.UNDEF,updateType,stream);
	}

	@Override
	public ImportResult importData(ResourceValue graphName,UpdateType updateType,InputSourceFactory inputSourceFactory,String formatName,ImportNotificationMonitor notificationMonitor) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// The graph name is split into its lexical form and datatype ID because native code
			// receives only strings and primitive values for resource values.
			return nImportDataOne(m_dataStoreConnectionPtr,graphName.getLexicalForm(),graphName.getDatatype().getDatatypeID(),updateType.getValue(),inputSourceFactory,Objects.requireNonNull(formatName,"The name of the format cannot be null."),notificationMonitor);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public ImportResult importData(ResourceValue graphName,UpdateType updateType,Collection<InputSourceFactory> inputSourceFactories,String formatName,ImportNotificationMonitor notificationMonitor) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nImportDataMany(m_dataStoreConnectionPtr,graphName.getLexicalForm(),graphName.getDatatype().getDatatypeID(),updateType.getValue(),inputSourceFactories.toArray(new InputSourceFactory[inputSourceFactories.size()]),Objects.requireNonNull(formatName,"The name of the format cannot be null."),notificationMonitor);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public ImportResult importData(ResourceValue graphName,UpdateType updateType,File file) throws JRDFoxException {
		// Builds an input source from the file and lets the shared GUESS_FORMAT_NAME and the
		// first-error exception monitor stand in for the format and monitor.
		return importData(graphName,updateType,InputSourceFactory.newInputSourceFactory(file),GUESS_FORMAT_NAME,ImportNotificationMonitor.s_firstErrorExceptionMonitor);
	}

	@Override
	public ImportResult importData(ResourceValue graphName,UpdateType updateType,String data) throws JRDFoxException {
		// Wraps the string in an input source named "string" with a fixed base IRI, then imports
		// it through the factory overload.
		return importData(graphName,updateType,InputSourceFactory.newInputSourceFactory("string","https://rdfox.com/default-base-iri/",data),GUESS_FORMAT_NAME,ImportNotificationMonitor.s_firstErrorExceptionMonitor);
	}

	@Override
	public ImportResult importData(ResourceValue graphName,UpdateType updateType,InputStream stream) throws JRDFoxException {
		// Same as the string variant but reads from the stream, whose source name is "stream".
		return importData(graphName,updateType,InputSourceFactory.newInputSourceFactory("stream","https://rdfox.com/default-base-iri/",stream),GUESS_FORMAT_NAME,ImportNotificationMonitor.s_firstErrorExceptionMonitor);
	}

	@Override
	public ImportResult importAxiomsFromTriples(ResourceValue sourceGraphName,boolean sourceGraphNameCanBeUndef,ResourceValue sourceTableName,UpdateType triplesToAxiomsUpdateType,ImportNotificationMonitor monitor) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// Both the source graph and source table are split into lexical form and datatype ID;
			// sourceGraphNameCanBeUndef goes to the native parameter named graphNameIsDefault.
			return nImportAxiomsFromTriples(m_dataStoreConnectionPtr,sourceGraphName.getLexicalForm(),sourceGraphName.getDatatype().getDatatypeID(),sourceGraphNameCanBeUndef,sourceTableName.getLexicalForm(),sourceTableName.getDatatype().getDatatypeID(),triplesToAxiomsUpdateType.getValue(),monitor);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public ImportResult importAxiomsFromTriples(ResourceValue sourceGraphName,boolean sourceGraphNameCanBeUndef,ResourceValue sourceTableName,UpdateType triplesToAxiomsUpdateType) throws JRDFoxException {
		// Supplies the first-error exception monitor as the default monitor.
		return importAxiomsFromTriples(sourceGraphName,sourceGraphNameCanBeUndef,sourceTableName,triplesToAxiomsUpdateType,ImportNotificationMonitor.s_firstErrorExceptionMonitor);
	}

	@Override
	public List<RuleInfo> listRules() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return Arrays.asList(nListRules(m_dataStoreConnectionPtr));
		}
		finally {
			markUnused();
		}
	}

	/**
	 * The rule is written to text before the flag is claimed; the text has no trailing newline,
	 * unlike each entry in addRules.
	 */
	@Override
	public long addRule(Rule rule) throws JRDFoxException {
		StringBuilder builder=new StringBuilder();
		rule.toString(Prefixes.s_emptyPrefixes,builder);
		markUsedEnsureValid();
		try {
			return nAddDeleteRules(m_dataStoreConnectionPtr,UpdateType.ADDITION.getValue(),builder.toString());
		}
		finally {
			markUnused();
		}
	}

	/**
	 * Writes every rule followed by a newline into one text and sends it in one call; two rules
	 * give "r1\nr2\n", and an empty collection sends text with no rules.
	 */
	@Override
	public long addRules(Collection<Rule> rules) throws JRDFoxException {
		StringBuilder builder=new StringBuilder();
		for (Rule rule : rules) {
			rule.toString(Prefixes.s_emptyPrefixes,builder);
			builder.append('\n');
		}
		markUsedEnsureValid();
		try {
			return nAddDeleteRules(m_dataStoreConnectionPtr,UpdateType.ADDITION.getValue(),builder.toString());
		}
		finally {
			markUnused();
		}
	}

	/**
	 * Same text building as addRule, but sent with the DELETION update type.
	 */
	@Override
	public long deleteRule(Rule rule) throws JRDFoxException {
		StringBuilder builder=new StringBuilder();
		rule.toString(Prefixes.s_emptyPrefixes,builder);
		markUsedEnsureValid();
		try {
			return nAddDeleteRules(m_dataStoreConnectionPtr,UpdateType.DELETION.getValue(),builder.toString());
		}
		finally {
			markUnused();
		}
	}

	/**
	 * Batch form of deleteRule, built exactly like addRules but sent as a deletion.
	 */
	@Override
	public long deleteRules(Collection<Rule> rules) throws JRDFoxException {
		StringBuilder builder=new StringBuilder();
		for (Rule rule : rules) {
			rule.toString(Prefixes.s_emptyPrefixes,builder);
			builder.append('\n');
		}
		markUsedEnsureValid();
		try {
			return nAddDeleteRules(m_dataStoreConnectionPtr,UpdateType.DELETION.getValue(),builder.toString());
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void recompile() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nRecompile(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public boolean getIncrementalReasoningAllowed() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetIncrementalReasoningAllowed(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void setIncrementalReasoningAllowed(boolean incrementalReasoningAllowed) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nSetIncrementalReasoningAllowed(m_dataStoreConnectionPtr,incrementalReasoningAllowed);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public ReasoningAlgorithm getDataStoreReasoningAlgorithm() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// The native result indexes ReasoningAlgorithm.values(), so the enum order must match
			// the native numbering.
			return ReasoningAlgorithm.values()[nGetDataStoreReasoningAlgorithm(m_dataStoreConnectionPtr)];
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void updateMaterialization() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nUpdateMaterialization(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void recomputeMaterialization() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nRecomputeMaterialization(m_dataStoreConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void createExplanation(String tupleTableAtom,int minimumNumberOfTreeDecorationsPerConclusion,int maximumNumberOfTreeDecorations,ExplanationType explanationType,OutputStream explanationOutput) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// Only the fact text is checked for null; the explanation type is sent as its ordinal
			// and the counts and stream are passed unchecked.
			nCreateExplanation(m_dataStoreConnectionPtr,Objects.requireNonNull(tupleTableAtom,"The text of the fact cannot be null."),minimumNumberOfTreeDecorationsPerConclusion,maximumNumberOfTreeDecorations,explanationType.ordinal(),explanationOutput);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void createExplanation(TupleTableAtom tupleTableAtom,int minimumNumberOfTreeDecorationsPerConclusion,int maximumNumberOfTreeDecorations,ExplanationType explanationType,OutputStream explanationOutput) throws JRDFoxException {
		// Turns the atom into text with Prefixes.s_emptyPrefixes and delegates, so the flag is
		// claimed only inside the text overload.
		createExplanation(tupleTableAtom.toString(Prefixes.s_emptyPrefixes),minimumNumberOfTreeDecorationsPerConclusion,maximumNumberOfTreeDecorations,explanationType,explanationOutput);
	}

	@Override
	public Cursor createCursor(String queryText,Map<String,String> parameters,int fetchWindowSize) throws JRDFoxException {
		// Checked before the flag is claimed, so an invalid size fails without touching the
		// connection even when it is closed.
		if (fetchWindowSize<=0)
			throw new JRDFoxException("The fetch window size must be larger than zero.");
		// The native call fills all six slots; slots 0 and 4 identify the native cursor for
		// JRDFoxCursor.nClose, slot 2 holds a CursorType ordinal and slot 3 is narrowed to int.
		long[] cursorParameters=new long[6];
		String[] variableNames;
		markUsedEnsureValid();
		try {
			variableNames=nCreateCursor(m_dataStoreConnectionPtr,Objects.requireNonNull(queryText,"The text of the query cannot be null."),JRDFoxServer.mapToStringArray(parameters),fetchWindowSize,cursorParameters);
		}
		finally {
			// The flag is released before the cursor object is built, so the connection is free
			// again as soon as the native cursor exists.
			markUnused();
		}
		try {
			// The cursor keeps a reference to this connection and receives the fetch window size
			// given by the caller.
			return new JRDFoxCursor(this,cursorParameters[0],cursorParameters[1],CursorType.values()[(int)cursorParameters[2]],(int)cursorParameters[3],variableNames,cursorParameters[4],cursorParameters[5],fetchWindowSize);
		}
		catch (Throwable exception) {
			// If building the Java cursor fails, the native cursor is closed with the same two
			// slots so it does not outlive the failure.
			JRDFoxCursor.nClose(cursorParameters[0],cursorParameters[4]);
			if (exception instanceof JRDFoxException)
				throw (JRDFoxException)exception;
			else
				throw new JRDFoxException("Error while duplicating the connection.",exception);
		}
	}
	
	@Override
	public Cursor createCursor(String queryText,Map<String,String> parameters) throws JRDFoxException {
		// Uses a fetch window size of 1, the smallest value the overload accepts.
		return createCursor(queryText,parameters,1);
	}

	@Override
	public Cursor createCursor(Query query,Map<String,String> parameters,int fetchWindowSize) throws JRDFoxException {
		if (fetchWindowSize<=0)
			throw new JRDFoxException("The fetch window size must be larger than zero.");
		long[] cursorParameters=new long[6];
		String[] variableNames;
		markUsedEnsureValid();
		try {
			// The query is written to text inside the try, after the fetch window check and the
			// flag claim.
			variableNames=nCreateCursor(m_dataStoreConnectionPtr,query.toString(Prefixes.s_emptyPrefixes),JRDFoxServer.mapToStringArray(parameters),fetchWindowSize,cursorParameters);
		}
		finally {
			markUnused();
		}
		try {
			return new JRDFoxCursor(this,cursorParameters[0],cursorParameters[1],CursorType.values()[(int)cursorParameters[2]],(int)cursorParameters[3],variableNames,cursorParameters[4],cursorParameters[5],fetchWindowSize);
		}
		catch (Throwable exception) {
			JRDFoxCursor.nClose(cursorParameters[0],cursorParameters[4]);
			if (exception instanceof JRDFoxException)
				throw (JRDFoxException)exception;
			else
				throw new JRDFoxException("Error while duplicating the connection.",exception);
		}
	}

	@Override
	public Cursor createCursor(Query query,Map<String,String> parameters) throws JRDFoxException {
		// Defaults the fetch window size to 1, like the text overload.
		return createCursor(query,parameters,1);
	}

	@Override
	public StatementResult evaluateQuery(String queryText,Map<String,String> parameters,QueryAnswerMonitor monitor) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// The caller's monitor is wrapped together with this connection's resource value
			// cache, and the native side reports answers to the wrapper.
			return nEvaluateQuery(m_dataStoreConnectionPtr,Objects.requireNonNull(queryText,"The query text cannot be null."),JRDFoxServer.mapToStringArray(parameters),new JRDFoxQueryAnswerMonitor(m_resourceValueCache,monitor));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public StatementResult evaluateQuery(Query query,Map<String,String> parameters,QueryAnswerMonitor monitor) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// Same as the text overload, with the query written using Prefixes.s_emptyPrefixes
			// inside the try.
			return nEvaluateQuery(m_dataStoreConnectionPtr,query.toString(Prefixes.s_emptyPrefixes),JRDFoxServer.mapToStringArray(parameters),new JRDFoxQueryAnswerMonitor(m_resourceValueCache,monitor));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public StatementResult evaluateUpdate(String updateText,Map<String,String> parameters) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// The update text is checked for null; the parameter map is converted with
			// JRDFoxServer.mapToStringArray inside the try.
			return nEvaluateUpdate(m_dataStoreConnectionPtr,Objects.requireNonNull(updateText,"The update text cannot be null."),JRDFoxServer.mapToStringArray(parameters));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public StatementResult evaluateUpdate(Update update,Map<String,String> parameters) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// The update is written to text inside the try, so a failure there still releases the
			// flag.
			return nEvaluateUpdate(m_dataStoreConnectionPtr,update.toString(Prefixes.s_emptyPrefixes),JRDFoxServer.mapToStringArray(parameters));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public StatementResult evaluateUpdates(List<Update> updates,Map<String,String> parameters) throws JRDFoxException {
		// Joins the updates with " ; " exactly as setCommitProcedure does and evaluates them in
		// one native call.
		StringBuilder builder=new StringBuilder();
		boolean first=true;
		for (Update update : updates) {
			if (first)
				first=false;
			else
				builder.append(" ; ");
			update.toString(Prefixes.s_emptyPrefixes,builder);
		}
		// The flag is claimed only after the joined text is ready.
		markUsedEnsureValid();
		try {
			return nEvaluateUpdate(m_dataStoreConnectionPtr,builder.toString(),JRDFoxServer.mapToStringArray(parameters));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public StatementResult evaluateStatement(String statementText,Map<String,String> parameters,OutputStream statementOutputStream,String statementResultFormatName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// The format name is passed unchecked into the native parameter named
			// statementResultMIMEType, and the output stream is passed as is.
			return nEvaluateStatementStream(m_dataStoreConnectionPtr,Objects.requireNonNull(statementText,"The statement text cannot be null."),JRDFoxServer.mapToStringArray(parameters),statementOutputStream,statementResultFormatName);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public StatementResult evaluateStatement(Statement statement,Map<String,String> parameters,OutputStream statementOutputStream,String statementResultFormatName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// The statement is written with Prefixes.s_emptyPrefixes inside the try before the
			// native call.
			return nEvaluateStatementStream(m_dataStoreConnectionPtr,statement.toString(Prefixes.s_emptyPrefixes),JRDFoxServer.mapToStringArray(parameters),statementOutputStream,statementResultFormatName);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public StatementResult evaluateStatement(String statementText,Map<String,String> parameters,File statementResultFile,String statementResultFormatName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// Results go to the file's absolute path, so a relative File is resolved against the
			// JVM's working directory.
			return nEvaluateStatementFile(m_dataStoreConnectionPtr,Objects.requireNonNull(statementText,"The statement text cannot be null."),JRDFoxServer.mapToStringArray(parameters),statementResultFile.getAbsolutePath(),statementResultFormatName);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public StatementResult evaluateStatement(Statement statement,Map<String,String> parameters,File statementResultFile,String statementResultFormatName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// Combines the statement-to-text step of the stream variant with the absolute-path
			// handling of the file variant.
			return nEvaluateStatementFile(m_dataStoreConnectionPtr,statement.toString(Prefixes.s_emptyPrefixes),JRDFoxServer.mapToStringArray(parameters),statementResultFile.getAbsolutePath(),statementResultFormatName);
		}
		finally {
			markUnused();
		}
	}

}
