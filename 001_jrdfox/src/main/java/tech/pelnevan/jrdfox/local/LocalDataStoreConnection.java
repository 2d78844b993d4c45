/*
 * Wraps a native data store connection, held as a long pointer, and exposes it through the
 * DataStoreConnection interface. Nearly every operation first calls ensureValid and then hands the
 * pointer to a static native method, converting maps, prefixes and collections to arrays on the
 * way in and arrays or ordinals back to lists and enums on the way out. The constructor reads the
 * store's description once and caches it in final fields, which the getters return without
 * touching native code. Rules travel as text: addRule and deleteRule serialize Rule objects, and
 * listRules parses the returned strings back with a DatalogParser. Resource lookups go through a
 * LocalDictionary bound to this connection.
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
import tech.pelnevan.jrdfox.logic.sparql.statement.Update;

public class LocalDataStoreConnection implements DataStoreConnection {
	/**
	 * Not referenced by any method of this class.
	 */
	protected final static Rule[] NO_RULES=new Rule[0];
	/**
	 * Built with new String() rather than a literal, so it is a separate object. The File, String
	 * and InputStream import overloads pass it as the format name, because those callers supply no
	 * format of their own.
	 */
	protected final static String GUESS_FORMAT_NAME=new String();
	protected final String m_name;
	/**
	 * Nonzero while the connection is open. close resets it to 0, and from then on ensureValid
	 * rejects every call that reaches native code.
	 */
	protected long m_dataStoreConnectionPtr;
	/**
	 * Created by the constructor before the descriptive fields below are filled in. The resource
	 * lookups and the query answer monitors share this one instance.
	 */
	protected final LocalDictionary m_dictionary;
	protected final int m_id;
	protected final String m_uniqueID;
	protected final Map<String,String> m_parameters;
	/**
	 * This field and the others filled from nDescribeDataStore are captured once at construction
	 * and never refreshed. Their getters therefore keep answering after close.
	 */
	protected final long m_endResourceID;
	protected final boolean m_isConcurrent;
	protected final boolean m_isPersistent;
	protected final EqualityAxiomatization m_equalityAxiomatization;
	
	/**
	 * Unlike most native methods here, this one declares no JRDFoxException, so close and the
	 * cleanup path in duplicate can call it without a handler.
	 */
	static protected native void nClose(long dataStoreConnectionPtr);
	
	/**
	 * Most native methods below are static and take the connection pointer explicitly as their
	 * first argument. The Java methods always pass m_dataStoreConnectionPtr, after ensureValid has
	 * confirmed it is nonzero.
	 */
	static protected native long nGetLockTimeout(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native void nSetLockTimeout(long dataStoreConnectionPtr,long lockTimeout) throws JRDFoxException;
	static protected native long nDuplicate(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native void nInterrupt(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native String nGetRoleName(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native void nCheckPassword(long dataStoreConnectionPtr,String password) throws JRDFoxException;

	/**
	 * The array parameters act as single-slot out-parameters. The native side writes one value
	 * into element 0 of each, and the return value carries the store parameters as a string array.
	 */
	static protected native String[] nDescribeDataStore(long dataStoreConnectionPtr,int[] id,String[] uniqueID,long[] endResourceID,boolean[] isConcurrent,boolean[] isPersistent,int[] equalityAxiomatization) throws JRDFoxException;
	static protected native long nGetDataStoreVersion(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native ComponentInfo nGetComponentInfo(long dataStoreConnectionPtr,boolean includeStatistics) throws JRDFoxException;

	static protected native TupleTableInfo[] nListTupleTables(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native boolean nContainsTupleTable(long dataStoreConnectionPtr,String tupleTableName) throws JRDFoxException;
	static protected native void nCreateTupleTable(long dataStoreConnectionPtr,String tupleTableName,String[] tupleTableParameters) throws JRDFoxException;
	static protected native void nDeleteTupleTable(long dataStoreConnectionPtr,String tupleTableName) throws JRDFoxException;
	static protected native TupleTableInfo nDescribeTupleTable(long dataStoreConnectionPtr,String tupleTableName) throws JRDFoxException;

	static protected native DataSourceInfo[] nListDataSources(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native boolean nContainsDataSource(long dataStoreConnectionPtr,String dataSourceName) throws JRDFoxException;
	static protected native void nRegisterDataSource(long dataStoreConnectionPtr,String dataSourceName,String[] parameters) throws JRDFoxException;
	static protected native void nDeregisterDataSource(long dataStoreConnectionPtr,String dataSourceName) throws JRDFoxException;
	static protected native DataSourceInfo nDescribeDataSource(long dataStoreConnectionPtr,String dataSourceName) throws JRDFoxException;

	static protected native DataSourceTableInfo[] nListDataSourceTables(long dataStoreConnectionPtr,String dataSourceName) throws JRDFoxException;
	static protected native boolean nContainsDataSourceTable(long dataStoreConnectionPtr,String dataSourceName,String tableName) throws JRDFoxException;
	static protected native DataSourceTableInfo nDescribeDataSourceTable(long dataStoreConnectionPtr,String dataSourceName,String tableName) throws JRDFoxException;
	static protected native Object[] nGetDataSourceTableData(long dataStoreConnectionPtr,String dataSourceName,String tableName,int maxRows) throws JRDFoxException;

	static protected native StatisticsInfo[] nListStatistics(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native boolean nContainsStatistics(long dataStoreConnectionPtr,String statisticsName) throws JRDFoxException;
	static protected native void nCreateStatistics(long dataStoreConnectionPtr,String statisticsName,String[] statisticsParameters) throws JRDFoxException;
	static protected native void nDeleteStatistics(long dataStoreConnectionPtr,String statisticsName) throws JRDFoxException;
	static protected native StatisticsInfo nDescribeStatistics(long dataStoreConnectionPtr,String statisticsName) throws JRDFoxException;
	static protected native void nUpdateStatistics(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native void nUpdateStatistics(long dataStoreConnectionPtr,String statisticsName) throws JRDFoxException;

	static protected native void nSetTransactionMustMatchDataStoreVersion(long dataStoreConnectionPtr,long version) throws JRDFoxException;
	static protected native long nGetTransactionMustMatchDataStoreVersion(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native void nSetTransactionMustNotMatchDataStoreVersion(long dataStoreConnectionPtr,long version) throws JRDFoxException;
	static protected native long nGetTransactionMustNotMatchDataStoreVersion(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native long nGetLastTransactionDataStoreVersion(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native int nGetTransactionState(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native boolean nTransactionRequiresRollback(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native void nBeginTransaction(long dataStoreConnectionPtr,int transactionType) throws JRDFoxException;
	static protected native void nCommitTransaction(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native void nRollbackTransaction(long dataStoreConnectionPtr) throws JRDFoxException;

	static protected native void nClear(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native void nClearFactsKeepRulesAxioms(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native void nClearRulesAxiomsExplicateFacts(long dataStoreConnectionPtr) throws JRDFoxException;

	static protected native void nCompact(long dataStoreConnectionPtr) throws JRDFoxException;

	static protected native void nExportDataStream(long dataStoreConnectionPtr,String[] prefixes,OutputStream outputStream,String formatName,String[] parameters) throws JRDFoxException;
	static protected native void nExportDataFile(long dataStoreConnectionPtr,String[] prefixes,String targetFile,String formatName,String[] parameters) throws JRDFoxException;

	static protected native ImportResult nImportData(long dataStoreConnectionPtr,String tupleTableName,int updateType,String[] prefixes,InputSourceFactory inputSourceFactory,String formatName,ImportNotificationMonitor notificationMonitor) throws JRDFoxException;
	static protected native ImportResult nImportData(long dataStoreConnectionPtr,String tupleTableName,int updateType,String[] prefixes,InputSourceFactory[] inputSourceFactories,String formatName,ImportNotificationMonitor notificationMonitor) throws JRDFoxException;
	static protected native ImportResult nImportAxiomsFromTriples(long dataStoreConnectionPtr,String tupleTableName,boolean strict,String equalityProperty,int updateType,ImportNotificationMonitor notificationMonitor) throws JRDFoxException;

	static protected native Object[] nListRules(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native long nAddDeleteRules(long dataStoreConnectionPtr,int updateType,String program) throws JRDFoxException;
	static protected native void nRecompileRules(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native boolean nRequiresIncrementalReasoning(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native void nUpdateMaterialization(long dataStoreConnectionPtr) throws JRDFoxException;
	static protected native void nRecomputeMaterialization(long dataStoreConnectionPtr) throws JRDFoxException;

	/**
	 * Returns four longs that createCursor hands straight to LocalCursor. The element at index 1
	 * is narrowed to int.
	 */
	static protected native long[] nCreateCursor(long dataStoreConnectionPtr,String[] prefixes,String query,String[] parameters,int windowSize) throws JRDFoxException;

	static protected native StatementResult nEvaluateQuery(long dataStoreConnectionPtr,String[] prefixes,String queryString,String[] parameters,LocalQueryAnswerMonitor monitor) throws JRDFoxException;
	static protected native StatementResult nEvaluateUpdate(long dataStoreConnectionPtr,String[] prefixes,String updateString,String[] parameters) throws JRDFoxException;
	static protected native StatementResult nEvaluateStatementStream(long dataStoreConnectionPtr,String[] prefixes,String queryString,String[] parameters,OutputStream outputStream,String formatName) throws JRDFoxException;
	static protected native StatementResult nEvaluateStatementFile(long dataStoreConnectionPtr,String[] prefixes,String queryString,String[] parameters,String targetFile,String formatName) throws JRDFoxException;

	static protected native long nGetFirstUserResourceID();
	static protected native void nGetWellKnownResources(String[] value,short[] datatype) throws JRDFoxException;
	static protected native long nGetDictionaryVersion(long dataStoreConnectionPtr) throws JRDFoxException;
	/**
	 * Declared here but not called by any method of this class.
	 */
	static protected native int nResolveResourceValues(long dataStoreConnectionPtr,long resolutionMode,long[] datatypes,int offset,int length,char[] valueBuffer,int valueBufferCapacity,long[] dictionaryVersionHolder) throws JRDFoxException;

	/**
	 * Guards every operation that uses the native pointer. The cached-field getters skip it, so
	 * they work on a closed connection while native-backed calls throw.
	 */
	protected final void ensureValid() throws JRDFoxException {
		if (m_dataStoreConnectionPtr==0)
			throw new JRDFoxException("This data store connection has been closed.");
	}

	/**
	 * Takes ownership of a pointer that is already open. The single-element arrays are filled by
	 * nDescribeDataStore and then unpacked into the final fields. If that native call throws,
	 * construction fails, and the pointer is left for the caller to release, as duplicate does.
	 */
	protected LocalDataStoreConnection(String name,long dataStoreConnectionPtr) throws JRDFoxException {
		m_name=name;
		m_dataStoreConnectionPtr=dataStoreConnectionPtr;
		m_dictionary=new LocalDictionary(this);
		int[] idArray=new int[1];
		String[] uniqueIDArray=new String[1];
		long[] endResourceIDArray=new long[1];
		boolean[] isConcurrentArray=new boolean[1];
		boolean[] isPersistentArray=new boolean[1];
		int[] equalityAxiomatizationTypeArray=new int[1];
		String[] parameters=nDescribeDataStore(m_dataStoreConnectionPtr,idArray,uniqueIDArray,endResourceIDArray,isConcurrentArray,isPersistentArray,equalityAxiomatizationTypeArray);
		m_id=idArray[0];
		m_uniqueID=uniqueIDArray[0];
		// Converts the flat string array returned above into a map and wraps it unmodifiably, so
		// getParameters can hand out the same map without callers altering the cached state.
		m_parameters=Collections.unmodifiableMap(LocalServer.stringArrayToMap(parameters,0));
		m_endResourceID=endResourceIDArray[0];
		m_isConcurrent=isConcurrentArray[0];
		m_isPersistent=isPersistentArray[0];
		// Maps the native integer to the enum by ordinal. The declaration order of
		// EqualityAxiomatization must therefore match the codes returned by the native side, or
		// the wrong constant, or an index exception, results.
		m_equalityAxiomatization=EqualityAxiomatization.values()[equalityAxiomatizationTypeArray[0]];
	}

	@Override
	public void close() {
		// The zero check makes close idempotent. A second call finds the pointer already reset and
		// does nothing, so the native handle is released at most once per object.
		if (m_dataStoreConnectionPtr!=0) {
			nClose(m_dataStoreConnectionPtr);
			m_dataStoreConnectionPtr=0;
		}
	}
	
	@Override
	public long getLockTimeout() throws JRDFoxException {
		ensureValid();
		return nGetLockTimeout(m_dataStoreConnectionPtr);
	}
	
	@Override
	public void setLockTimeout(long lockTimeout) throws JRDFoxException {
		ensureValid();
		nSetLockTimeout(m_dataStoreConnectionPtr,lockTimeout);
	}
	
	@Override
	public DataStoreConnection duplicate() throws JRDFoxException {
		ensureValid();
		// Obtains a second native connection to the same store. This object owns it from here on,
		// until it is wrapped or closed below.
		long dataStoreConnectionPtr=nDuplicate(m_dataStoreConnectionPtr);
		// Building the wrapper re-runs nDescribeDataStore on the new pointer. If anything in that
		// path throws, the freshly duplicated native connection is closed before the error
		// propagates, so no open handle is left behind.
		try {
			return new LocalDataStoreConnection(m_name,dataStoreConnectionPtr);
		}
		catch (Throwable exception) {
			nClose(dataStoreConnectionPtr);
			// JRDFoxException is rethrown unchanged. Any other Throwable, including Errors, is
			// wrapped in a JRDFoxException with the original as its cause.
			if (exception instanceof JRDFoxException)
				throw (JRDFoxException)exception;
			else
				throw new JRDFoxException("Error while duplicating the connection.",exception);
		}
	}
	
	@Override
	public void interrupt() throws JRDFoxException {
		ensureValid();
		nInterrupt(m_dataStoreConnectionPtr);
	}

	@Override
	public String getRoleName() throws JRDFoxException {
		ensureValid();
		return nGetRoleName(m_dataStoreConnectionPtr);
	}
	
	@Override
	public void checkPassword(String password) throws JRDFoxException {
		ensureValid();
		nCheckPassword(m_dataStoreConnectionPtr,password);
	}

	/**
	 * Returns the name given at construction, which duplicate passes on unchanged to the copy.
	 */
	@Override
	public String getName() throws JRDFoxException {
		return m_name;
	}

	@Override
	public int getID() throws JRDFoxException {
		return m_id;
	}

	@Override
	public String getUniqueID() throws JRDFoxException {
		return m_uniqueID;
	}

	@Override
	public long getDataStoreVersion() throws JRDFoxException {
		ensureValid();
		return nGetDataStoreVersion(m_dataStoreConnectionPtr);		
	}

	@Override
	public Map<String,String> getParameters() throws JRDFoxException {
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
		return m_equalityAxiomatization;
	}

	@Override
	public ComponentInfo getComponentInfo(boolean includeStatistics) throws JRDFoxException {
		ensureValid();
		return nGetComponentInfo(m_dataStoreConnectionPtr,includeStatistics);
	}

	@Override
	public List<TupleTableInfo> listTupleTables() throws JRDFoxException {
		ensureValid();
		// Arrays.asList wraps the native array in a fixed-size list. Callers can set elements but
		// cannot add or remove them.
		return Arrays.asList(nListTupleTables(m_dataStoreConnectionPtr));
	}

	@Override
	public boolean containsTupleTable(String tupleTableName) throws JRDFoxException {
		ensureValid();
		return nContainsTupleTable(m_dataStoreConnectionPtr,tupleTableName);
	}

	@Override
	public void createTupleTable(String tupleTableName,Map<String,String> parameters) throws JRDFoxException {
		ensureValid();
		// The parameter map is flattened to a string array through LocalServer.mapToStringArray
		// before crossing into native code. The same conversion is used wherever a map or Prefixes
		// is passed below.
		nCreateTupleTable(m_dataStoreConnectionPtr,tupleTableName,LocalServer.mapToStringArray(parameters));
	}

	@Override
	public void deleteTupleTable(String tupleTableName) throws JRDFoxException {
		ensureValid();
		nDeleteTupleTable(m_dataStoreConnectionPtr,tupleTableName);
	}

	@Override
	public TupleTableInfo describeTupleTable(String tupleTableName) throws JRDFoxException {
		ensureValid();
		return nDescribeTupleTable(m_dataStoreConnectionPtr,tupleTableName);
	}

	@Override
	public List<DataSourceInfo> listDataSources() throws JRDFoxException {
		ensureValid();
		return Arrays.asList(nListDataSources(m_dataStoreConnectionPtr));
	}
	
	@Override
	public boolean containsDataSource(String dataSourceName) throws JRDFoxException {
		ensureValid();
		return nContainsDataSource(m_dataStoreConnectionPtr,dataSourceName);
	}

	@Override
	public void registerDataSource(String dataSourceName,Map<String,String> parameters) throws JRDFoxException {
		ensureValid();
		nRegisterDataSource(m_dataStoreConnectionPtr,dataSourceName,LocalServer.mapToStringArray(parameters));
	}

	@Override
	public void deregisterDataSource(String dataSourceName) throws JRDFoxException {
		ensureValid();
		nDeregisterDataSource(m_dataStoreConnectionPtr,dataSourceName);
	}

	@Override
	public DataSourceInfo describeDataSource(String dataSourceName) throws JRDFoxException {
		ensureValid();
		return nDescribeDataSource(m_dataStoreConnectionPtr,dataSourceName);
	}

	@Override
	public List<DataSourceTableInfo> listDataSourceTables(String dataSourceName) throws JRDFoxException {
		ensureValid();
		return Arrays.asList(nListDataSourceTables(m_dataStoreConnectionPtr,dataSourceName));
	}

	@Override
	public boolean containsDataSourceTable(String dataSourceName,String dataSourceTableName) throws JRDFoxException {
		ensureValid();
		return nContainsDataSourceTable(m_dataStoreConnectionPtr,dataSourceName,dataSourceTableName);
	}

	@Override
	public DataSourceTableInfo describeDataSourceTable(String dataSourceName,String dataSourceTableName) throws JRDFoxException {
		ensureValid();
		return nDescribeDataSourceTable(m_dataStoreConnectionPtr,dataSourceName,dataSourceTableName);
	}

	/**
	 * The native result is three flat arrays. The first holds row sizes; the second and third are
	 * parallel per-cell arrays of lexical forms and datatype codes, laid out row after row. The
	 * method rebuilds the rows by walking the cell arrays with one shared index.
	 */
	@Override
	public ResourceValue[][] getDataSourceTableData(String dataSourceName,String dataSourceTableName,int maxRows) throws JRDFoxException {
		ensureValid();
		Object[] result=nGetDataSourceTableData(m_dataStoreConnectionPtr,dataSourceName,dataSourceTableName,maxRows);
		int[] rowSizes=(int[])result[0];
		String[] lexicalForms=(String[])result[1];
		short[] datatypes=(short[])result[2];
		ResourceValue[][] rows=new ResourceValue[rowSizes.length][];
		// Runs across all rows and is never reset. With row sizes {2,1}, row 0 takes cells 0 and 1
		// and row 1 takes cell 2, so the cell arrays must hold exactly the sum of the row sizes.
		int index=0;
		for (int rowIndex=0;rowIndex<rows.length;rowIndex++) {
			int rowSize=rowSizes[rowIndex];
			ResourceValue[] row=new ResourceValue[rowSize];
			for (int i=0;i<rowSize;i++)
				row[i]=new LocalResourceValue(lexicalForms[index],Datatype.value(datatypes[index++]));
			rows[rowIndex]=row;
		}
		return rows;
	}
	
	@Override
	public List<StatisticsInfo> listStatistics() throws JRDFoxException {
		ensureValid();
		return Arrays.asList(nListStatistics(m_dataStoreConnectionPtr));
	}

	@Override
	public boolean containsStatistics(String statisticsName) throws JRDFoxException {
		ensureValid();
		return nContainsStatistics(m_dataStoreConnectionPtr,statisticsName);
	}

	@Override
	public void createStatistics(String statisticsName,Map<String,String> parameters) throws JRDFoxException {
		ensureValid();
		nCreateStatistics(m_dataStoreConnectionPtr,statisticsName,LocalServer.mapToStringArray(parameters));
	}

	@Override
	public void deleteStatistics(String statisticsName) throws JRDFoxException {
		ensureValid();
		nDeleteStatistics(m_dataStoreConnectionPtr,statisticsName);
	}

	@Override
	public StatisticsInfo describeStatistics(String statisticsName) throws JRDFoxException {
		ensureValid();
		return nDescribeStatistics(m_dataStoreConnectionPtr,statisticsName);
	}

	@Override
	public void updateStatistics() throws JRDFoxException {
		ensureValid();
		nUpdateStatistics(m_dataStoreConnectionPtr);
	}

	/**
	 * Unlike the overload above, which calls the native method with no name, this one passes a
	 * single statistics name through.
	 */
	@Override
	public void updateStatistics(String statisticsName) throws JRDFoxException {
		ensureValid();
		nUpdateStatistics(m_dataStoreConnectionPtr,statisticsName);
	}

	/**
	 * The version value is forwarded as given; any meaning of special values is up to the native
	 * side.
	 */
	@Override
	public void setTransactionMustMatchDataStoreVersion(long dataStoreVersion) throws JRDFoxException {
		ensureValid();
		nSetTransactionMustMatchDataStoreVersion(m_dataStoreConnectionPtr,dataStoreVersion);		
	}

	@Override
	public long getTransactionMustMatchDataStoreVersion() throws JRDFoxException {
		ensureValid();
		return nGetTransactionMustMatchDataStoreVersion(m_dataStoreConnectionPtr);		
	}

	@Override
	public void setTransactionMustNotMatchDataStoreVersion(long dataStoreVersion) throws JRDFoxException {
		ensureValid();
		nSetTransactionMustNotMatchDataStoreVersion(m_dataStoreConnectionPtr,dataStoreVersion);		
	}

	@Override
	public long getTransactionMustNotMatchDataStoreVersion() throws JRDFoxException {
		ensureValid();
		return nGetTransactionMustNotMatchDataStoreVersion(m_dataStoreConnectionPtr);		
	}

	@Override
	public long getLastTransactionDataStoreVersion() throws JRDFoxException {
		ensureValid();
		return nGetLastTransactionDataStoreVersion(m_dataStoreConnectionPtr);		
	}

	@Override
	public TransactionState getTransactionState() throws JRDFoxException {
		ensureValid();
		int result=nGetTransactionState(m_dataStoreConnectionPtr);
		// The native integer is turned into an enum by ordinal. TransactionState's declaration
		// order must match the native codes, and an out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		return TransactionState.values()[result];
	}

	@Override
	public boolean transactionRequiresRollback() throws JRDFoxException {
		ensureValid();
		return nTransactionRequiresRollback(m_dataStoreConnectionPtr);
	}

	@Override
	public void beginTransaction(TransactionType transactionType) throws JRDFoxException {
		ensureValid();
		// The mirror image of getTransactionState: the enum ordinal is sent as the native code, so
		// reordering TransactionType constants changes which transaction type is requested.
		nBeginTransaction(m_dataStoreConnectionPtr,transactionType.ordinal());
	}

	@Override
	public void commitTransaction() throws JRDFoxException {
		ensureValid();
		nCommitTransaction(m_dataStoreConnectionPtr);
	}

	@Override
	public void rollbackTransaction() throws JRDFoxException {
		ensureValid();
		nRollbackTransaction(m_dataStoreConnectionPtr);
	}

	@Override
	public void clear() throws JRDFoxException {
		ensureValid();
		// This and the two clear variants below differ only in which native routine they call;
		// each checks validity first.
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
		nCompact(m_dataStoreConnectionPtr);
	}
	
	@Override
	public void exportData(Prefixes prefixes,OutputStream outputStream,String formatName,Map<String,String> exportParameters) throws JRDFoxException {
		ensureValid();
		nExportDataStream(m_dataStoreConnectionPtr,LocalServer.mapToStringArray(prefixes),outputStream,formatName,LocalServer.mapToStringArray(exportParameters));
	}

	@Override
	public void exportData(Prefixes prefixes,File targetFile,String formatName,Map<String,String> exportParameters) throws JRDFoxException {
		ensureValid();
		// The File is turned into its absolute path string, so a relative file resolves against
		// the JVM's working directory here rather than on the native side.
		nExportDataFile(m_dataStoreConnectionPtr,LocalServer.mapToStringArray(prefixes),targetFile.getAbsolutePath(),formatName,LocalServer.mapToStringArray(exportParameters));
	}

	@Override
	public ImportResult importData(UpdateType updateType,Prefixes importPrefixes,InputSourceFactory inputSourceFactory,String formatName,ImportNotificationMonitor notificationMonitor) throws JRDFoxException {
		ensureValid();
		// This overload names no tuple table, so the data goes into the table named by
		// TupleTableName.DEFAULT_TRIPLES. The update type is sent as its getValue code, not its
		// ordinal.
		return nImportData(
			m_dataStoreConnectionPtr,
			TupleTableName.DEFAULT_TRIPLES.getName(),
			updateType.getValue(),
			LocalServer.mapToStringArray(importPrefixes),
			inputSourceFactory,
			formatName,
			notificationMonitor
		);
	}

	@Override
	public ImportResult importData(UpdateType updateType,Prefixes importPrefixes,Collection<InputSourceFactory> inputSourceFactories,String formatName,ImportNotificationMonitor notificationMonitor) throws JRDFoxException {
		ensureValid();
		return nImportData(
			m_dataStoreConnectionPtr,
			TupleTableName.DEFAULT_TRIPLES.getName(),
			updateType.getValue(),
			LocalServer.mapToStringArray(importPrefixes),
			inputSourceFactories.toArray(new InputSourceFactory[inputSourceFactories.size()]),
			formatName,
			notificationMonitor
		);
	}

	/**
	 * Delegates to the tuple-table overload with the default triples table. That overload wraps
	 * the file and chooses the format and monitor.
	 */
	@Override
	public ImportResult importData(UpdateType updateType,Prefixes importPrefixes,File file) throws JRDFoxException {
		return importData(TupleTableName.DEFAULT_TRIPLES.getName(),updateType,importPrefixes,file);
	}

	@Override
	public ImportResult importData(UpdateType updateType,Prefixes importPrefixes,String string) throws JRDFoxException {
		return importData(TupleTableName.DEFAULT_TRIPLES.getName(),updateType,importPrefixes,string);
	}

	@Override
	public ImportResult importData(UpdateType updateType,Prefixes importPrefixes,InputStream inputStream) throws JRDFoxException {
		return importData(TupleTableName.DEFAULT_TRIPLES.getName(),updateType,importPrefixes,inputStream);
	}

	@Override
	public ImportResult importData(String tupleTableName,UpdateType updateType,Prefixes importPrefixes,InputSourceFactory inputSourceFactory,String formatName,ImportNotificationMonitor notificationMonitor) throws JRDFoxException {
		ensureValid();
		return nImportData(m_dataStoreConnectionPtr,tupleTableName,updateType.getValue(),LocalServer.mapToStringArray(importPrefixes),inputSourceFactory,formatName,notificationMonitor);
	}

	@Override
	public ImportResult importData(String tupleTableName,UpdateType updateType,Prefixes importPrefixes,Collection<InputSourceFactory> inputSourceFactories,String formatName,ImportNotificationMonitor notificationMonitor) throws JRDFoxException {
		ensureValid();
		return nImportData(
			m_dataStoreConnectionPtr,
			tupleTableName,
			updateType.getValue(),
			LocalServer.mapToStringArray(importPrefixes),
			inputSourceFactories.toArray(new InputSourceFactory[inputSourceFactories.size()]),
			formatName,
			notificationMonitor
		);
	}

	@Override
	public ImportResult importData(String tupleTableName,UpdateType updateType,Prefixes importPrefixes,File file) throws JRDFoxException {
		// Wraps the file in an InputSourceFactory and passes GUESS_FORMAT_NAME together with the
		// shared s_firstErrorExceptionMonitor, since this overload takes neither a format nor a
		// monitor.
		return importData(tupleTableName,updateType,importPrefixes,InputSourceFactory.newInputSourceFactory(file),GUESS_FORMAT_NAME,ImportNotificationMonitor.s_firstErrorExceptionMonitor);
	}

	@Override
	public ImportResult importData(String tupleTableName,UpdateType updateType,Prefixes importPrefixes,String string) throws JRDFoxException {
		// The string is wrapped as an input source labelled "string" with a fixed base. Apart from
		// that it follows the same path as the file overload.
		return importData(tupleTableName,updateType,importPrefixes,InputSourceFactory.newInputSourceFactory("string","http://base.example/",string),GUESS_FORMAT_NAME,ImportNotificationMonitor.s_firstErrorExceptionMonitor);
	}

	@Override
	public ImportResult importData(String tupleTableName,UpdateType updateType,Prefixes importPrefixes,InputStream inputStream) throws JRDFoxException {
		// The same as the string overload, but with the source labelled "stream". The stream is
		// passed to the factory as given; this method does not close it.
		return importData(tupleTableName,updateType,importPrefixes,InputSourceFactory.newInputSourceFactory("stream","http://base.example/",inputStream),GUESS_FORMAT_NAME,ImportNotificationMonitor.s_firstErrorExceptionMonitor);
	}

	@Override
	public ImportResult importAxiomsFromTriples(String tupleTableName,boolean strict,String equalityProperty,UpdateType updateType,ImportNotificationMonitor notificationMonitor) throws JRDFoxException {
		ensureValid();
		return nImportAxiomsFromTriples(m_dataStoreConnectionPtr,tupleTableName,strict,equalityProperty,updateType.getValue(),notificationMonitor);
	}

	@Override
	public ImportResult importAxiomsFromTriples(String tupleTableName,boolean strict,String equalityProperty,UpdateType updateType) throws JRDFoxException {
		// Convenience form that supplies the shared s_firstErrorExceptionMonitor in place of a
		// caller-given monitor.
		return importAxiomsFromTriples(tupleTableName,strict,equalityProperty,updateType,ImportNotificationMonitor.s_firstErrorExceptionMonitor);
	}

	@Override
	public List<RuleInfo> listRules() throws JRDFoxException {
		ensureValid();
		// The native result holds two arrays. Element 0 contains one rule text per entry. Element
		// 1 contains five Boolean flags per rule, in the order read in consumeRule below.
		Object[] data=nListRules(m_dataStoreConnectionPtr);
		String[] ruleStrings=(String[])data[0];
		Boolean[] ruleProperties=(Boolean[])data[1];
		// Declared final so the anonymous consumer below can add to it. It is filled only through
		// consumeRule callbacks.
		final List<RuleInfo> ruleInfos=new ArrayList<RuleInfo>();
		InputConsumer inputConsumer=new InputConsumer() {
			// Counts flag positions across every rule parsed, not per rule string, because one
			// consumer instance serves the whole loop below. For the third rule parsed it starts
			// at 10 and ends at 15.
			protected int m_nextBooleanIndex=0;
			
			@Override
			public void start() {
			}
			
			@Override
			public void reportError(int line,int column,String message) {
			}
			
			@Override
			public void consumePrefixMapping(String prefixName,String expansion) {
			}
			
			@Override
			public void consumeFact(int line,int column,TupleTableAtom fact) {
			}
			
			@Override
			public void consumeRule(int line,int column,Rule rule) {
				// The five reads must stay in this order to match the native layout. Each rule
				// consumes exactly five flags, so a text that parses to more or fewer rules than
				// one shifts every later rule's flags.
				boolean hasNegation=ruleProperties[m_nextBooleanIndex++];
				boolean hasAggregation=ruleProperties[m_nextBooleanIndex++];
				boolean addedInternally=ruleProperties[m_nextBooleanIndex++];
				boolean addedByUser=ruleProperties[m_nextBooleanIndex++];
				boolean addedByAxioms=ruleProperties[m_nextBooleanIndex++];
				ruleInfos.add(new RuleInfo(rule,hasNegation,hasAggregation,addedInternally,addedByUser,addedByAxioms));
			}
			
			@Override
			public void finish() {
			}
		};
		// A single parser with empty prefixes is reused. bind points it at each rule text in turn,
		// and the same consumer collects the results in the order the rules are returned.
		DatalogParser datalogParser=new DatalogParser(Prefixes.s_emptyPrefixes);
		for (String ruleString : ruleStrings) {
			try {
				datalogParser.bind(new StringReader(ruleString));
				datalogParser.parse(inputConsumer);
			}
			catch (IOException ioException) {
				// An IOException from parsing a native-supplied string is reported as an internal
				// error wrapping the original exception.
				throw new JRDFoxException("Internal error: cannot parse the rules returned by the native library.",ioException);
			}
		}
		return ruleInfos;
	}

	@Override
	public long addRule(Rule rule) throws JRDFoxException {
		ensureValid();
		StringBuilder stringBuilder=new StringBuilder();
		// The rule is rendered with Prefixes.s_emptyPrefixes, and no prefix list is sent with the
		// text. The long that nAddDeleteRules returns is handed back unchanged.
		rule.toString(Prefixes.s_emptyPrefixes,stringBuilder);
		return nAddDeleteRules(m_dataStoreConnectionPtr,UpdateType.ADDITION.getValue(),stringBuilder.toString());
	}

	@Override
	public long addRules(Collection<Rule> rules) throws JRDFoxException {
		ensureValid();
		StringBuilder stringBuilder=new StringBuilder();
		// Each rule is followed by a newline, so several rules form one program text. An empty
		// collection sends an empty string in one native call.
		for (Rule rule : rules) {
			rule.toString(Prefixes.s_emptyPrefixes,stringBuilder);
			stringBuilder.append('\n');
		}
		return nAddDeleteRules(m_dataStoreConnectionPtr,UpdateType.ADDITION.getValue(),stringBuilder.toString());		
	}

	@Override
	public long deleteRule(Rule rule) throws JRDFoxException {
		ensureValid();
		StringBuilder stringBuilder=new StringBuilder();
		rule.toString(Prefixes.s_emptyPrefixes,stringBuilder);
		return nAddDeleteRules(m_dataStoreConnectionPtr,UpdateType.DELETION.getValue(),stringBuilder.toString());
	}

	@Override
	public long deleteRules(Collection<Rule> rules) throws JRDFoxException {
		ensureValid();
		StringBuilder stringBuilder=new StringBuilder();
		// Built the same way as in addRules; only the update type differs, DELETION instead of
		// ADDITION.
		for (Rule rule : rules) {
			rule.toString(Prefixes.s_emptyPrefixes,stringBuilder);
			stringBuilder.append('\n');
		}
		return nAddDeleteRules(m_dataStoreConnectionPtr,UpdateType.DELETION.getValue(),stringBuilder.toString());		
	}

	@Override
	public void recompileRules() throws JRDFoxException {
		ensureValid();
		nRecompileRules(m_dataStoreConnectionPtr);
	}

	@Override
	public boolean requiresIncrementalReasoning() throws JRDFoxException {
		ensureValid();
		return nRequiresIncrementalReasoning(m_dataStoreConnectionPtr);
	}

	@Override
	public void updateMaterialization() throws JRDFoxException {
		ensureValid();
		nUpdateMaterialization(m_dataStoreConnectionPtr);
	}

	@Override
	public void recomputeMaterialization() throws JRDFoxException {
		ensureValid();
		nRecomputeMaterialization(m_dataStoreConnectionPtr);
	}

	@Override
	public Cursor createCursor(Prefixes prefixes,String text,Map<String,String> parameters,int fetchBatchSize) throws JRDFoxException {
		// The batch size is checked before ensureValid. A zero or negative size is therefore
		// reported even on a closed connection, and no native cursor is created.
		if (fetchBatchSize<=0)
			throw new JRDFoxException("The fetch window size must be larger than zero.");
		ensureValid();
		long[] nativeCursorData=nCreateCursor(m_dataStoreConnectionPtr,LocalServer.mapToStringArray(prefixes),text,LocalServer.mapToStringArray(parameters),fetchBatchSize);
		// The four native values are passed to LocalCursor unchanged apart from narrowing the
		// second to int. The requested batch size is passed along as well.
		return new LocalCursor(this,nativeCursorData[0],(int)nativeCursorData[1],nativeCursorData[2],nativeCursorData[3],fetchBatchSize);
	}

	@Override
	public Cursor createCursor(Prefixes prefixes,String query,Map<String,String> parameters) throws JRDFoxException {
		// Supplies a default batch size of 100 and goes through the same check and native call as
		// the full overload.
		return createCursor(prefixes,query,parameters,100);
	}

	@Override
	public Cursor createCursor(Query query,Map<String,String> parameters,int fetchBatchSize) throws JRDFoxException {
		if (fetchBatchSize<=0)
			throw new JRDFoxException("The fetch window size must be larger than zero.");
		ensureValid();
		// A Query object is serialized with empty prefixes and sent with LocalServer.NO_STRINGS as
		// its prefix list, so no caller prefixes are involved on this path.
		long[] nativeCursorData=nCreateCursor(m_dataStoreConnectionPtr,LocalServer.NO_STRINGS,query.toString(Prefixes.s_emptyPrefixes),LocalServer.mapToStringArray(parameters),fetchBatchSize);
		return new LocalCursor(this,nativeCursorData[0],(int)nativeCursorData[1],nativeCursorData[2],nativeCursorData[3],fetchBatchSize);
	}

	@Override
	public Cursor createCursor(Query query,Map<String,String> parameters) throws JRDFoxException {
		return createCursor(query,parameters,100);
	}

	@Override
	public StatementResult evaluateQuery(Prefixes prefixes,String queryString,Map<String,String> parameters,QueryAnswerMonitor queryAnswerMonitor) throws JRDFoxException {
		ensureValid();
		// The caller's monitor is wrapped in a LocalQueryAnswerMonitor bound to this connection's
		// dictionary, and that wrapper is what the native evaluation receives.
		return nEvaluateQuery(m_dataStoreConnectionPtr,LocalServer.mapToStringArray(prefixes),queryString,LocalServer.mapToStringArray(parameters),new LocalQueryAnswerMonitor(m_dictionary,queryAnswerMonitor));
	}

	@Override
	public StatementResult evaluateQuery(Query query,Map<String,String> parameters,QueryAnswerMonitor queryAnswerMonitor) throws JRDFoxException {
		ensureValid();
		// Same as the string form, but the query is rendered with empty prefixes and sent with an
		// empty prefix array, mirroring the Query cursor path.
		return nEvaluateQuery(m_dataStoreConnectionPtr,LocalServer.NO_STRINGS,query.toString(Prefixes.s_emptyPrefixes),LocalServer.mapToStringArray(parameters),new LocalQueryAnswerMonitor(m_dictionary,queryAnswerMonitor));
	}

	@Override
	public StatementResult evaluateUpdate(Prefixes prefixes,String updateString,Map<String,String> parameters) throws JRDFoxException {
		ensureValid();
		return nEvaluateUpdate(m_dataStoreConnectionPtr,LocalServer.mapToStringArray(prefixes),updateString,LocalServer.mapToStringArray(parameters));
	}

	@Override
	public StatementResult evaluateUpdate(Update update,Map<String,String> parameters) throws JRDFoxException {
		ensureValid();
		// The update is serialized with empty prefixes and sent with LocalServer.NO_STRINGS, as
		// with Query objects elsewhere.
		return nEvaluateUpdate(m_dataStoreConnectionPtr,LocalServer.NO_STRINGS,update.toString(Prefixes.s_emptyPrefixes),LocalServer.mapToStringArray(parameters));
	}

	@Override
	public StatementResult evaluateStatement(Prefixes prefixes,String statementString,Map<String,String> parameters,OutputStream outputStream,String formatName) throws JRDFoxException {
		ensureValid();
		return nEvaluateStatementStream(m_dataStoreConnectionPtr,LocalServer.mapToStringArray(prefixes),statementString,LocalServer.mapToStringArray(parameters),outputStream,formatName);
	}

	@Override
	public StatementResult evaluateStatement(Prefixes prefixes,Query query,Map<String,String> parameters,OutputStream outputStream,String formatName) throws JRDFoxException {
		ensureValid();
		// Unlike evaluateQuery's Query overload, this passes the caller's prefixes while still
		// rendering the query with empty prefixes.
		return nEvaluateStatementStream(m_dataStoreConnectionPtr,LocalServer.mapToStringArray(prefixes),query.toString(Prefixes.s_emptyPrefixes),LocalServer.mapToStringArray(parameters),outputStream,formatName);
	}

	@Override
	public StatementResult evaluateStatement(Prefixes prefixes,String statementString,Map<String,String> parameters,File targetFile,String formatName) throws JRDFoxException {
		ensureValid();
		// The result goes to a file named by its absolute path. Both the stream and file forms
		// return the native StatementResult directly.
		return nEvaluateStatementFile(m_dataStoreConnectionPtr,LocalServer.mapToStringArray(prefixes),statementString,LocalServer.mapToStringArray(parameters),targetFile.getAbsolutePath(),formatName);
	}

	@Override
	public StatementResult evaluateStatement(Prefixes prefixes,Query query,Map<String,String> parameters,File targetFile,String formatName) throws JRDFoxException {
		ensureValid();
		return nEvaluateStatementFile(m_dataStoreConnectionPtr,LocalServer.mapToStringArray(prefixes),query.toString(Prefixes.s_emptyPrefixes),LocalServer.mapToStringArray(parameters),targetFile.getAbsolutePath(),formatName);
	}

	@Override
	public long getDictionaryVersion() throws JRDFoxException {
		ensureValid();
		return nGetDictionaryVersion(m_dataStoreConnectionPtr);
	}

	@Override
	public ResourceValue getResourceValue(long resourceID) throws JRDFoxException {
		ensureValid();
		// Checks validity, then delegates to the shared LocalDictionary. The three lookups below
		// follow the same pattern.
		return m_dictionary.getResourceValue(resourceID);
	}

	@Override
	public boolean getResourceValues(long[] resourceIDs,int firstOffset,int offsetLimit,ResourceValue[] resourceValues) throws JRDFoxException {
		ensureValid();
		// The range and the output array are passed to the dictionary untouched; the boolean
		// result is whatever the dictionary returns.
		return m_dictionary.getResourceValues(resourceIDs,firstOffset,offsetLimit,resourceValues);
	}

	@Override
	public Resource getResource(long resourceID) throws JRDFoxException {
		ensureValid();
		return m_dictionary.getResource(resourceID);
	}

	@Override
	public boolean getResources(long[] resourceIDs,int firstOffset,int offsetLimit,Resource[] resources) throws JRDFoxException {
		ensureValid();
		return m_dictionary.getResources(resourceIDs,firstOffset,offsetLimit,resources);
	}

	@Deprecated
	@Override
	public void begin(TransactionType transactionType) throws JRDFoxException {
		// Kept only as an alias; it adds nothing beyond beginTransaction, including the validity
		// check made there.
		beginTransaction(transactionType);
	}

	@Deprecated
	@Override
	public void commit() throws JRDFoxException {
		// Alias for commitTransaction.
		commitTransaction();
	}

	@Deprecated
	@Override
	public void rollback() throws JRDFoxException {
		// Alias for rollbackTransaction.
		rollbackTransaction();
	}

}
