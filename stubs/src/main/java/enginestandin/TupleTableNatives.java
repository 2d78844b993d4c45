// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tech.pelnevan.jrdfox.client.DataSourceInfo;
import tech.pelnevan.jrdfox.client.DataSourceTableInfo;
import tech.pelnevan.jrdfox.client.StatisticsInfo;
import tech.pelnevan.jrdfox.client.TupleTableInfo;
import tech.pelnevan.jrdfox.client.TupleTableType;
import tech.pelnevan.jrdfox.exceptions.DuplicateResourceException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.UnknownResourceException;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableName;

/**
 * The natives of <code>local.LocalDataStoreConnection</code> for tuple tables, data sources and
 * statistics, which <code>stubs/native/standin.c</code> forwards here (each method has the native's
 * name and parameters).
 * <p>
 * Tuple tables: every data store has <code>DefaultTriples</code> (the default graph, arity 3) and
 * <code>Quads</code> (the triples of every named graph with the graph, arity 4), which cannot be
 * deleted; each named graph is a tuple table of arity 3 named by its IRI. A named graph is made by
 * {@link #nCreateTupleTable} (with the parameter {@link #TYPE} = {@link #NAMED_GRAPH}, its default),
 * and then exists even while it has no facts; a graph that explicit facts were imported into is
 * one too. Named graphs are part of the content ({@link DataStoreContent}), so they follow
 * transactions; deleting one deletes its facts. All tuple tables are held in memory. Each name
 * keeps its ID ({@link DataStore#getTupleTableID}).
 * <p>
 * Data sources ({@link DataSource}) and statistics ({@link Statistics}) are kept in the
 * {@link DataStore} outside transactions, under the server's lock.
 */
public final class TupleTableNatives {

	/** The parameter of a tuple table that gives its type. */
	public static final String TYPE = "type";
	/** The only type of tuple table that can be created: a named graph. */
	public static final String NAMED_GRAPH = "named-graph";
	/** The parameters of every named graph. */
	public static final Map<String, String> NAMED_GRAPH_PARAMETERS = Map.of(TYPE, NAMED_GRAPH);
	/** The tuple tables of every data store. */
	public static final List<String> BUILT_IN_TUPLE_TABLES = List.of(TupleTableName.DEFAULT_TRIPLES.getName(), TupleTableName.QUADS.getName());

	private TupleTableNatives() {
	}

	/**
	 * @return the named graphs of the content by IRI, with their parameters.
	 */
	protected static Map<String, Map<String, String>> getNamedGraphs(DataStoreContent content) throws JRDFoxException {
		Map<String, Map<String, String>> namedGraphs = new TreeMap<>();
		for (String graphName : content.getGraphNames())
			namedGraphs.put(graphName, NAMED_GRAPH_PARAMETERS);
		namedGraphs.putAll(content.getTupleTables());
		return namedGraphs;
	}

	protected static TupleTableInfo describe(DataStore dataStore, String tupleTableName, Map<String, Map<String, String>> namedGraphs) throws JRDFoxException {
		int id = dataStore.getTupleTableID(tupleTableName);
		if (BUILT_IN_TUPLE_TABLES.contains(tupleTableName)) {
			long arity = tupleTableName.equals(TupleTableName.QUADS.getName()) ? 4 : 3;
			return new TupleTableInfo(tupleTableName, TupleTableType.MEMORY.ordinal(), id, arity, arity, false, Collections.emptyMap());
		}
		Map<String, String> parameters = namedGraphs.get(tupleTableName);
		if (parameters == null)
			throw new UnknownResourceException("There is no tuple table '" + tupleTableName + "'.");
		return new TupleTableInfo(tupleTableName, TupleTableType.MEMORY.ordinal(), id, 3, 3, true, parameters);
	}

	/**
	 * @return the tuple tables: the built-in ones, then the named graphs by IRI.
	 */
	public static TupleTableInfo[] nListTupleTables(long dataStoreConnectionPtr) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		return connection.read(content -> {
			Map<String, Map<String, String>> namedGraphs = getNamedGraphs(content);
			List<TupleTableInfo> tupleTables = new ArrayList<>();
			for (String tupleTableName : BUILT_IN_TUPLE_TABLES)
				tupleTables.add(describe(dataStore, tupleTableName, namedGraphs));
			for (String tupleTableName : namedGraphs.keySet())
				tupleTables.add(describe(dataStore, tupleTableName, namedGraphs));
			return tupleTables.toArray(new TupleTableInfo[0]);
		});
	}

	public static boolean nContainsTupleTable(long dataStoreConnectionPtr, String tupleTableName) throws JRDFoxException {
		return DataStoreConnectionNatives.connection(dataStoreConnectionPtr).read(content -> BUILT_IN_TUPLE_TABLES.contains(tupleTableName) || getNamedGraphs(content).containsKey(tupleTableName));
	}

	public static TupleTableInfo nDescribeTupleTable(long dataStoreConnectionPtr, String tupleTableName) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		return connection.read(content -> describe(dataStore, tupleTableName, getNamedGraphs(content)));
	}

	/**
	 * Creates a named graph.
	 * 
	 * @param tupleTableName the IRI of the named graph.
	 * @param parameters {@link #TYPE}, which must be {@link #NAMED_GRAPH} when given.
	 * @throws JRDFoxException a {@link DuplicateResourceException} when there is a tuple table of that
	 *             name, or another exception when the name is not an IRI or a parameter is not
	 *             known or not allowed.
	 */
	public static void nCreateTupleTable(long dataStoreConnectionPtr, String tupleTableName, String[] parameters) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		for (Map.Entry<String, String> parameter : Server.toMap(parameters).entrySet())
			if (!parameter.getKey().equals(TYPE))
				throw new JRDFoxException("The tuple table parameter '" + parameter.getKey() + "' is not known; the only one is '" + TYPE + "'.");
			else if (!NAMED_GRAPH.equals(parameter.getValue()))
				throw new JRDFoxException("The tuple table parameter '" + TYPE + "' must be '" + NAMED_GRAPH + "', not '" + parameter.getValue() + "': only named graphs can be created.");
		connection.write(content -> {
			if (BUILT_IN_TUPLE_TABLES.contains(tupleTableName) || getNamedGraphs(content).containsKey(tupleTableName))
				throw new DuplicateResourceException("There is already a tuple table '" + tupleTableName + "'.");
			if (tupleTableName == null || tupleTableName.indexOf(':') <= 0)
				throw new JRDFoxException("A named graph is named by an IRI, which '" + tupleTableName + "' is not.");
			content.createTupleTable(tupleTableName, NAMED_GRAPH_PARAMETERS);
			return null;
		});
	}

	/**
	 * Deletes a named graph with its facts.
	 * 
	 * @throws JRDFoxException an {@link UnknownResourceException} when there is no such tuple table,
	 *             or another exception when it is built in.
	 */
	public static void nDeleteTupleTable(long dataStoreConnectionPtr, String tupleTableName) throws JRDFoxException {
		DataStoreConnectionNatives.connection(dataStoreConnectionPtr).write(content -> {
			if (BUILT_IN_TUPLE_TABLES.contains(tupleTableName))
				throw new JRDFoxException("The tuple table '" + tupleTableName + "' is part of every data store and cannot be deleted.");
			if (!getNamedGraphs(content).containsKey(tupleTableName))
				throw new UnknownResourceException("There is no tuple table '" + tupleTableName + "'.");
			content.deleteTupleTable(tupleTableName);
			return null;
		});
	}

	/**
	 * @return the data source; the caller holds the server's lock.
	 * @throws JRDFoxException an {@link UnknownResourceException} when there is none of that name.
	 */
	protected static DataSource getDataSource(DataStore dataStore, String dataSourceName) throws JRDFoxException {
		DataSource dataSource = dataStore.m_dataSources.get(dataSourceName);
		if (dataSource == null)
			throw new UnknownResourceException("There is no data source '" + dataSourceName + "'.");
		return dataSource;
	}

	/**
	 * @return the data source, once it is known to have a table of that name; the caller holds the
	 *         server's lock.
	 * @throws JRDFoxException an {@link UnknownResourceException} when there is no such data source
	 *             or table.
	 */
	protected static DataSource getDataSource(DataStore dataStore, String dataSourceName, String dataSourceTableName) throws JRDFoxException {
		DataSource dataSource = getDataSource(dataStore, dataSourceName);
		if (!dataSource.getTableName().equals(dataSourceTableName))
			throw new UnknownResourceException("The data source '" + dataSourceName + "' has no table '" + dataSourceTableName + "'.");
		return dataSource;
	}

	public static DataSourceInfo[] nListDataSources(long dataStoreConnectionPtr) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		synchronized (connection.m_server) {
			List<DataSourceInfo> dataSources = new ArrayList<>();
			for (DataSource dataSource : dataStore.m_dataSources.values())
				dataSources.add(dataSource.getInfo());
			return dataSources.toArray(new DataSourceInfo[0]);
		}
	}

	public static boolean nContainsDataSource(long dataStoreConnectionPtr, String dataSourceName) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		synchronized (connection.m_server) {
			return dataStore.m_dataSources.containsKey(dataSourceName);
		}
	}

	/**
	 * Registers a delimited file as a data source (see {@link DataSource}).
	 * 
	 * @throws JRDFoxException a {@link DuplicateResourceException} when there is a data source of
	 *             that name, a <code>FileException</code> when the file cannot be read, or another
	 *             exception when a parameter is missing, not known or not allowed.
	 */
	public static void nRegisterDataSource(long dataStoreConnectionPtr, String dataSourceName, String[] parameters) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		synchronized (connection.m_server) {
			if (dataStore.m_dataSources.containsKey(dataSourceName))
				throw new DuplicateResourceException("There is already a data source '" + dataSourceName + "'.");
			dataStore.m_dataSources.put(dataSourceName, new DataSource(dataSourceName, Server.toMap(parameters)));
		}
	}

	public static void nDeregisterDataSource(long dataStoreConnectionPtr, String dataSourceName) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		synchronized (connection.m_server) {
			getDataSource(dataStore, dataSourceName);
			dataStore.m_dataSources.remove(dataSourceName);
		}
	}

	public static DataSourceInfo nDescribeDataSource(long dataStoreConnectionPtr, String dataSourceName) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		synchronized (connection.m_server) {
			return getDataSource(dataStore, dataSourceName).getInfo();
		}
	}

	public static DataSourceTableInfo[] nListDataSourceTables(long dataStoreConnectionPtr, String dataSourceName) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		synchronized (connection.m_server) {
			return new DataSourceTableInfo[] { getDataSource(dataStore, dataSourceName).getTableInfo() };
		}
	}

	public static boolean nContainsDataSourceTable(long dataStoreConnectionPtr, String dataSourceName, String dataSourceTableName) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		synchronized (connection.m_server) {
			return getDataSource(dataStore, dataSourceName).getTableName().equals(dataSourceTableName);
		}
	}

	public static DataSourceTableInfo nDescribeDataSourceTable(long dataStoreConnectionPtr, String dataSourceName, String dataSourceTableName) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		synchronized (connection.m_server) {
			return getDataSource(dataStore, dataSourceName, dataSourceTableName).getTableInfo();
		}
	}

	/**
	 * @param numberOfRowsToRetrieve the number of rows wanted from the first, or -1 for all.
	 * @return {int[] rowLengths, String[] lexicalForms, short[] datatypeOrdinals} (see
	 *         {@link DataSource#getTableData}).
	 */
	public static Object[] nGetDataSourceTableData(long dataStoreConnectionPtr, String dataSourceName, String dataSourceTableName, int numberOfRowsToRetrieve) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		synchronized (connection.m_server) {
			return getDataSource(dataStore, dataSourceName, dataSourceTableName).getTableData(numberOfRowsToRetrieve);
		}
	}

	/**
	 * @return the statistics; the caller holds the server's lock.
	 * @throws JRDFoxException an {@link UnknownResourceException} when there are none of that name.
	 */
	protected static Statistics getStatistics(DataStore dataStore, String statisticsName) throws JRDFoxException {
		Statistics statistics = dataStore.m_statistics.get(statisticsName);
		if (statistics == null)
			throw new UnknownResourceException("There are no statistics '" + statisticsName + "'.");
		return statistics;
	}

	public static StatisticsInfo[] nListStatistics(long dataStoreConnectionPtr) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		synchronized (connection.m_server) {
			List<StatisticsInfo> statistics = new ArrayList<>();
			for (Statistics oneStatistics : dataStore.m_statistics.values())
				statistics.add(oneStatistics.getInfo());
			return statistics.toArray(new StatisticsInfo[0]);
		}
	}

	public static boolean nContainsStatistics(long dataStoreConnectionPtr, String statisticsName) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		synchronized (connection.m_server) {
			return dataStore.m_statistics.containsKey(statisticsName);
		}
	}

	/**
	 * Creates statistics (see {@link Statistics}), computed from the facts that queries read on the
	 * connection.
	 * 
	 * @throws JRDFoxException a {@link DuplicateResourceException} when there are statistics of that
	 *             name, or another exception when a parameter is not known or not allowed.
	 */
	public static void nCreateStatistics(long dataStoreConnectionPtr, String statisticsName, String[] parameters) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		Statistics statistics = new Statistics(statisticsName, Server.toMap(parameters));
		statistics.update(connection);
		synchronized (connection.m_server) {
			if (dataStore.m_statistics.putIfAbsent(statisticsName, statistics) != null)
				throw new DuplicateResourceException("There are already statistics '" + statisticsName + "'.");
		}
	}

	public static void nDeleteStatistics(long dataStoreConnectionPtr, String statisticsName) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		synchronized (connection.m_server) {
			getStatistics(dataStore, statisticsName);
			dataStore.m_statistics.remove(statisticsName);
		}
	}

	public static StatisticsInfo nDescribeStatistics(long dataStoreConnectionPtr, String statisticsName) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		synchronized (connection.m_server) {
			return getStatistics(dataStore, statisticsName).getInfo();
		}
	}

	/**
	 * Computes all statistics again from the facts that queries read on the connection.
	 */
	public static void nUpdateStatisticsAll(long dataStoreConnectionPtr) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		List<Statistics> statistics;
		synchronized (connection.m_server) {
			statistics = new ArrayList<>(dataStore.m_statistics.values());
		}
		for (Statistics oneStatistics : statistics)
			oneStatistics.update(connection);
	}

	public static void nUpdateStatisticsOne(long dataStoreConnectionPtr, String statisticsName) throws JRDFoxException {
		DataStoreConnectionState connection = DataStoreConnectionNatives.connection(dataStoreConnectionPtr);
		DataStore dataStore = connection.getDataStore();
		Statistics statistics;
		synchronized (connection.m_server) {
			statistics = getStatistics(dataStore, statisticsName);
		}
		statistics.update(connection);
	}

}
