/*
 * Tests how the data store client manages tuple tables, delimited-file data sources and statistics
 * through the inherited `m_store`, and how it rejects unknown, duplicate and faulty names or
 * parameters. Each test starts from the store that the base test case sets up, with the two
 * built-in tuple tables. The data source tests write CSV files into a per-test temporary directory
 * and register them by path. The statistics test reads the stored figures back through the
 * detailed component information.
 */
package tech.pelnevan.jrdfox.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.answers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.pelnevan.jrdfox.exceptions.DuplicateResourceException;
import tech.pelnevan.jrdfox.exceptions.FileException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.UnknownResourceException;
import tech.pelnevan.jrdfox.logic.Datatype;

public class TupleTablesTest extends DataStoreTestCase {

	protected static final String GRAPH = "http://ex.org/g";
	/**
	 * Selects every triple in the named graph GRAPH, so it returns no rows once that graph has no
	 * facts or has been deleted.
	 */
	protected static final String IN_GRAPH = "SELECT ?s ?p ?o WHERE { GRAPH <" + GRAPH + "> { ?s ?p ?o } }";

	/**
	 * JUnit gives each test its own empty directory, so the CSV file names used by different tests
	 * never clash.
	 */
	@TempDir
	protected Path m_directory;

	/**
	 * Keeps the order of the list, so assertions on the result also check the order in which the
	 * store lists its tuple tables.
	 */
	protected static List<String> names(List<TupleTableInfo> tupleTables) {
		List<String> names = new ArrayList<>();
		for (TupleTableInfo tupleTable : tupleTables)
			names.add(tupleTable.getName());
		return names;
	}

	/**
	 * Files.writeString creates the file or overwrites it, using UTF-8. The returned parameters
	 * register that file as a delimited file whose first line is a header row, not data.
	 */
	protected Map<String, String> csv(String name, String text) throws Exception {
		Path file = m_directory.resolve(name);
		Files.writeString(file, text);
		return Map.of("type", "delimitedFile", "file", file.toString(), "header", "true");
	}

	/**
	 * @return the figures that the statistics of that name hold, as the data store's detailed
	 *         component information shows them.
	 */
	protected List<Object> figures(String statisticsName) throws JRDFoxException {
		// Scans the sub-components of the detailed information by exact name. If none matches it
		// returns null, which then fails any comparison with a two-element list.
		ComponentInfo info = m_store.getComponentInfo(true);
		for (int index = 0; index < info.getNumberOfSubComponents(); index++)
			if (info.getSubComponent(index).getName().equals(statisticsName)) {
				Map<String, Object> values = info.getSubComponent(index).getPropertyValues();
				// Facts come first, then resources: for one triple ex:a ex:p ex:b this gives [1,
				// 3], since a, p and b are three resources.
				return List.of(values.get("Number of facts"), values.get("Number of resources"));
			}
		return null;
	}

	@Test
	public void namedGraphIsCreatedImportedIntoQueriedAndDeleted() throws Exception {
		// A fresh store lists only the two built-in tables, in this order.
		assertEquals(List.of("DefaultTriples", "Quads"), names(m_store.listTupleTables()));
		TupleTableInfo defaultTriples = m_store.describeTupleTable("DefaultTriples");
		assertEquals(3, defaultTriples.getMaxArity());
		assertFalse(defaultTriples.isNamedGraph());
		m_store.createTupleTable(GRAPH, Map.of("type", "named-graph"));
		TupleTableInfo graph = m_store.describeTupleTable(GRAPH);
		// Only the type was given, yet the table is in memory, has arity 3, counts as a named
		// graph and echoes back just the parameters it was created with.
		assertEquals(List.of(TupleTableType.MEMORY, 3L, true, Map.of("type", "named-graph")), List.of(graph.getType(), graph.getMinArity(), graph.isNamedGraph(), graph.getParameters()));
		// A description equals the matching listing entry. The new graph comes third, after the
		// two built-ins.
		assertEquals(List.of(defaultTriples, graph), List.of(m_store.listTupleTables().get(0), m_store.listTupleTables().get(2)));
		m_store.importData(GRAPH, UpdateType.ADDITION, m_prefixes, "ex:a ex:p ex:b .");
		// The imported triple comes back from a query over that graph alone, so importing by table
		// name puts the facts in that named graph.
		assertEquals(List.of("ex:a ex:p ex:b"), answers(m_store, m_prefixes, IN_GRAPH));
		// A graph that facts were imported into is a tuple table too.
		add("ex:h { ex:c ex:p ex:d }");
		// The graph made implicitly by the add comes after GRAPH, which was created earlier.
		assertEquals(List.of("DefaultTriples", "Quads", GRAPH, "http://ex.org/h"), names(m_store.listTupleTables()));
		m_store.deleteTupleTable(GRAPH);
		assertFalse(m_store.containsTupleTable(GRAPH));
		// Deleting the table also removes its facts, so the same query now finds nothing.
		assertEquals(List.of(), answers(m_store, m_prefixes, IN_GRAPH));
	}

	@Test
	public void dataSourceGivesColumnsAndRowsOfDelimitedFile() throws Exception {
		// The second data row has a quoted field that contains the delimiter, and an empty age
		// field.
		Map<String, String> parameters = csv("people.csv", "name,age,score\nalice,30,1.5\n\"bob, jr\",,2\n");
		m_store.registerDataSource("people", parameters);
		assertTrue(m_store.containsDataSource("people"));
		DataSourceInfo info = m_store.describeDataSource("people");
		assertEquals(List.of(info), m_store.listDataSources());
		// The delimiter was not among the given parameters, so the store reports its default here.
		assertEquals(",", info.getParameters().get("delimiter"));
		// A delimited file yields a single table, which takes its name from the file, people.csv.
		assertEquals(1, info.getNumberOfTables());
		DataSourceTableInfo table = m_store.listDataSourceTables("people").get(0);
		assertEquals(table, m_store.describeDataSourceTable("people", "people.csv"));
		assertEquals(List.of("name", "age", "score"), List.of(table.getColumnName(0), table.getColumnName(1), table.getColumnName(2)));
		// Column types come from the values: "30" makes age an integer column, and "1.5" makes
		// score decimal.
		assertEquals(List.of(Datatype.XSD_STRING, Datatype.XSD_INTEGER, Datatype.XSD_DECIMAL), List.of(table.getColumnDatatype(0), table.getColumnDatatype(1), table.getColumnDatatype(2)));
		// A limit of -1 returns every row. The header is not a row, so there are two.
		ResourceValue[][] rows = m_store.getDataSourceTableData("people", "people.csv", -1);
		assertEquals(2, rows.length);
		// The quotes are removed but the comma inside them stays. An empty field gives an empty
		// lexical form.
		assertEquals(List.of("bob, jr", "", "2"), List.of(rows[1][0].getLexicalForm(), rows[1][1].getLexicalForm(), rows[1][2].getLexicalForm()));
		// The empty age has no datatype. The plain "2" takes the score column's decimal type, not
		// integer.
		assertEquals(List.of(Datatype.XSD_STRING, Datatype.INVALID_DATATYPE, Datatype.XSD_DECIMAL), List.of(rows[1][0].getDatatype(), rows[1][1].getDatatype(), rows[1][2].getDatatype()));
		// A limit of 1 returns only the first data row.
		assertEquals("alice", m_store.getDataSourceTableData("people", "people.csv", 1)[0][0].getLexicalForm());
		m_store.deregisterDataSource("people");
		assertEquals(List.of(), m_store.listDataSources());
	}

	@Test
	public void statisticsHoldTheFiguresOfTheirLastUpdate() throws Exception {
		add("ex:a ex:p ex:b .");
		// One statistics is created with no parameters and one with an explicit type, so the
		// listing covers both ways of creating it.
		m_store.createStatistics("summary", Collections.emptyMap());
		m_store.createStatistics("other", Map.of("type", "summary"));
		assertEquals(List.of(new StatisticsInfo("other", Map.of("type", "summary")), m_store.describeStatistics("summary")), m_store.listStatistics());
		add("ex:a ex:p ex:c .");
		// Statistics do not follow later changes. They still hold 1 fact and 3 resources after the
		// second triple is added.
		assertEquals(List.of(1L, 3L), figures("summary"));
		m_store.updateStatistics("summary");
		// After the update "summary" counts 2 facts and 4 resources, the new one being ex:c.
		// "other" was not named, so it keeps its old figures.
		assertEquals(List.of(2L, 4L), figures("summary"));
		assertEquals(List.of(1L, 3L), figures("other"));
		// With no name, every statistics is updated, so "other" catches up as well.
		m_store.updateStatistics();
		assertEquals(List.of(2L, 4L), figures("other"));
		m_store.deleteStatistics("other");
		assertFalse(m_store.containsStatistics("other"));
	}

	@Test
	public void unknownNamesAreRefused() throws Exception {
		assertThrows(UnknownResourceException.class, () -> m_store.describeTupleTable(GRAPH));
		assertThrows(UnknownResourceException.class, () -> m_store.deleteTupleTable(GRAPH));
		assertThrows(UnknownResourceException.class, () -> m_store.describeDataSource("people"));
		assertThrows(UnknownResourceException.class, () -> m_store.deregisterDataSource("people"));
		// The source now exists, so the failure below comes from the unknown table inside it, not
		// from the source.
		m_store.registerDataSource("people", csv("people.csv", "name\nalice\n"));
		assertThrows(UnknownResourceException.class, () -> m_store.getDataSourceTableData("people", "other.csv", 1));
		assertThrows(UnknownResourceException.class, () -> m_store.describeStatistics("summary"));
		assertThrows(UnknownResourceException.class, () -> m_store.updateStatistics("summary"));
		assertThrows(UnknownResourceException.class, () -> m_store.deleteStatistics("summary"));
	}

	@Test
	public void duplicateNamesAreRefused() throws Exception {
		m_store.createTupleTable(GRAPH, Collections.emptyMap());
		assertThrows(DuplicateResourceException.class, () -> m_store.createTupleTable(GRAPH, Collections.emptyMap()));
		// Built-in names count as taken too.
		assertThrows(DuplicateResourceException.class, () -> m_store.createTupleTable("DefaultTriples", Collections.emptyMap()));
		// A built-in tuple table is there, but cannot be deleted.
		JRDFoxException exception = assertThrows(JRDFoxException.class, () -> m_store.deleteTupleTable("Quads"));
		// Deleting a built-in table fails, but with an error other than "unknown", because the
		// table exists.
		assertFalse(exception instanceof UnknownResourceException);
		m_store.registerDataSource("people", csv("people.csv", "name\nalice\n"));
		// The name alone makes it a duplicate, even though the file differs.
		assertThrows(DuplicateResourceException.class, () -> m_store.registerDataSource("people", csv("other.csv", "name\n")));
		m_store.createStatistics("summary", Collections.emptyMap());
		assertThrows(DuplicateResourceException.class, () -> m_store.createStatistics("summary", Collections.emptyMap()));
	}

	@Test
	public void missingFileAndWrongParametersAreRefused() throws Exception {
		// The file is read on each look, so one gone since registration is missing too.
		m_store.registerDataSource("people", csv("people.csv", "name\nalice\n"));
		// The file is removed after registration succeeded.
		Files.delete(m_directory.resolve("people.csv"));
		assertThrows(FileException.class, () -> m_store.describeDataSourceTable("people", "people.csv"));
		// Registering the same parameters under a new name reads the now missing file and fails.
		// The check below shows that the failed registration leaves no source behind.
		assertThrows(FileException.class, () -> m_store.registerDataSource("others", m_store.describeDataSource("people").getParameters()));
		assertFalse(m_store.containsDataSource("others"));
		// A delimited-file source with no file parameter is rejected.
		assertThrows(JRDFoxException.class, () -> m_store.registerDataSource("others", Map.of("type", "delimitedFile")));
		// An unknown tuple table type is rejected, as is a statistics parameter that is not
		// accepted.
		assertThrows(JRDFoxException.class, () -> m_store.createTupleTable(GRAPH, Map.of("type", "other")));
		assertThrows(JRDFoxException.class, () -> m_store.createStatistics("summary", Map.of("size", "10")));
	}

}
