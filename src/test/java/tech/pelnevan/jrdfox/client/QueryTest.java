/*
 * Checks how a data store connection answers SPARQL: cursors that open and advance through
 * answers, the terms and datatypes in those answers, a monitor that receives answers as they are
 * produced, updates that change facts, statements written out in a chosen format, and resource IDs
 * resolved through the dictionary. Each test first adds facts through the inherited add helper and
 * then reads them back from m_store with m_prefixes, so the expected strings use the ex: prefix.
 */
package tech.pelnevan.jrdfox.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.answers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.logic.Datatype;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Literal;
import tech.pelnevan.jrdfox.logic.sparql.statement.Query;
import tech.pelnevan.jrdfox.logic.sparql.statement.Statement;
import tech.pelnevan.jrdfox.logic.sparql.statement.Update;

public class QueryTest extends DataStoreTestCase {

	/**
	 * Empty parameter map passed wherever a call takes statement parameters, so every statement
	 * here runs with none set.
	 */
	protected static final Map<String, String> NONE = Collections.emptyMap();

	/**
	 * Fresh directory from JUnit for each test, used as the target when answers are written to a
	 * file.
	 */
	@TempDir
	protected Path m_directory;

	@Override
	protected void declarePrefixes(Prefixes prefixes) {
		// Declares xsd: so the facts and expected values below can write typed literals such as
		// "2024-01-02"^^xsd:date.
		prefixes.declarePrefix("xsd:", "http://www.w3.org/2001/XMLSchema#");
	}

	@Test
	public void cursorReadsAnswersOverSeveralFetchWindows() throws Exception {
		StringBuilder facts = new StringBuilder();
		// Builds 250 facts, ex:s0 ex:p 0 to ex:s249 ex:p 249, so with the default window the
		// cursor has to fetch three times: 100, 100 and then 50 answers.
		for (int index = 0; index < 250; index++)
			facts.append("ex:s").append(index).append(" ex:p ").append(index).append(" .\n");
		add(facts.toString());
		// From text with prefixes, with the default window of 100 answers.
		Set<String> numbers = new HashSet<>();
		try (Cursor cursor = m_store.createCursor("SELECT ?s ?o WHERE { ?s ex:p ?o }", m_prefixes, null, NONE)) {
			assertEquals(2, cursor.getArity());
			// open gives the multiplicity of the first answer and advance that of the next, with 0
			// meaning no answer is left, so the loop visits each answer once.
			for (long multiplicity = cursor.open(); multiplicity != 0; multiplicity = cursor.advance()) {
				ResourceValue number = cursor.getResourceValue(1);
				assertEquals(Datatype.XSD_INTEGER, number.getDatatype());
				// The subject is rebuilt from the object's lexical form, which ties each answer's
				// two columns to the same fact, for example 7 to ex:s7.
				assertEquals(IRI.create(EX + "s" + number.getLexicalForm()), cursor.getResource(0));
				numbers.add(number.getLexicalForm());
			}
			assertFalse(cursor.canAdvance());
		}
		// The set would hold fewer than 250 numbers if a window boundary dropped or repeated an
		// answer.
		assertEquals(250, numbers.size());
		// From a parsed query, with a window of one answer.
		Query query = (Query) Statement.parse(m_prefixes, "SELECT ?o WHERE { ex:s7 ex:p ?o }");
		try (Cursor cursor = m_store.createCursor(query, NONE, 1)) {
			assertEquals(1, cursor.open());
			assertEquals(Literal.create("7", Datatype.XSD_INTEGER), cursor.getResource(0));
			// After the only answer, advance returns 0 at once.
			assertEquals(0, cursor.advance());
		}
		// A cursor is only for queries, so an update text is refused as a ParsingException as soon
		// as the cursor is created.
		assertThrows(ParsingException.class, () -> m_store.createCursor("INSERT DATA { ex:a ex:p ex:b }", m_prefixes, null, NONE));
	}

	@Test
	public void termsComeBackRight() throws Exception {
		add("ex:a ex:p ex:b , \"plain\" , \"chat\"@fr , \"2024-01-02\"^^xsd:date , 42 , \"x\"^^ex:unlisted .");
		Set<String> values = new HashSet<>();
		try (Cursor cursor = m_store.createCursor("SELECT ?o WHERE { ex:a ex:p ?o }", m_prefixes, null, NONE)) {
			for (long multiplicity = cursor.open(); multiplicity != 0; multiplicity = cursor.advance())
				values.add(cursor.getResourceValue(0).getDatatype() + " " + cursor.getResourceValue(0).getLexicalForm());
		}
		// Each object comes back with its own Datatype constant and lexical form; a language tag
		// stays in the form as chat@fr, and a literal with a datatype IRI the store does not list,
		// ex:unlisted, comes back as INVALID_DATATYPE with its lexical form x.
		assertEquals(Set.of("IRI_REFERENCE http://ex.org/b", "XSD_STRING plain", "RDF_PLAIN_LITERAL chat@fr", "XSD_DATE 2024-01-02", "XSD_INTEGER 42", "INVALID_DATATYPE x"), values);
		// A blank node is the same resource wherever it comes back.
		add("ex:c ex:q _:n . _:n ex:q ex:c .");
		try (Cursor cursor = m_store.createCursor("SELECT ?x ?y WHERE { ex:c ex:q ?x . ?y ex:q ex:c }", m_prefixes, null, NONE)) {
			assertEquals(1, cursor.open());
			assertEquals(Datatype.BLANK_NODE, cursor.getResourceValue(0).getDatatype());
			// Both columns resolve to equal resources, so the blank node keeps one identity across
			// the two triple patterns.
			assertEquals(cursor.getResource(0), cursor.getResource(1));
		}
		// An unbound variable has no value, and a value made by the query is resolved too.
		assertEquals(List.of("ex:b UNDEF \"b!\""), answers(m_store, m_prefixes, "SELECT ?o ?z ?made WHERE { ex:a ex:p ?o FILTER(isIRI(?o)) OPTIONAL { ?o ex:none ?z } BIND(CONCAT(\"b\", \"!\") AS ?made) }"));
		// ASK has no answer variables, and one answer when it holds.
		try (Cursor cursor = m_store.createCursor("ASK { ex:a ex:p ex:b }", m_prefixes, null, NONE)) {
			assertEquals(0, cursor.getArity());
			assertEquals(1, cursor.open());
			assertEquals(0, cursor.advance());
		}
		// When the ASK does not hold there is no answer at all, so the helper returns an empty
		// list.
		assertEquals(List.of(), answers(m_store, m_prefixes, "ASK { ex:b ex:p ex:a }"));
	}

	@Test
	public void evaluateQueryReportsToTheMonitor() throws Exception {
		add("ex:a ex:p ex:b , ex:c .");
		List<String> events = new ArrayList<>();
		// The monitor records each call as a string, so the test can check both what it was told
		// and in what order.
		QueryAnswerMonitor monitor = new QueryAnswerMonitor() {

			@Override
			public void queryAnswersStarted(String[] answerVariables) {
				events.add("started " + Arrays.toString(answerVariables));
			}

			@Override
			public void processQueryAnswer(List<ResourceValue> tuple, long multiplicity) {
				events.add(tuple.get(0).toString(m_prefixes) + " " + multiplicity);
			}

			@Override
			public void queryAnswersFinished() {
				events.add("finished");
			}

		};
		// ORDER BY ?o puts ex:b before ex:c, so the expected event list does not depend on store
		// order.
		StatementResult result = m_store.evaluateQuery("SELECT ?o WHERE { ex:a ex:p ?o } ORDER BY ?o", m_prefixes, null, NONE, monitor);
		// The monitor gets the answer variable names without the question mark, then one call per
		// answer with multiplicity 1, then the finishing call.
		assertEquals(List.of("started [o]", "ex:b 1", "ex:c 1", "finished"), events);
		// The returned result counts the same two answers the monitor saw.
		assertEquals(2, result.getNumberOfTuples());
	}

	@Test
	public void updatesChangeTheFacts() throws Exception {
		StatementResult result = m_store.evaluateUpdate("INSERT DATA { ex:a ex:p ex:b , ex:c }", m_prefixes, null, NONE);
		// Inserting two triples gives 2 both as the statement's count and as the total count.
		assertEquals(2, result.getNumberOfTuples());
		assertEquals(2, result.getTotalNumberOfTuples());
		result = m_store.evaluateUpdate("DELETE { ?s ex:p ?o } INSERT { ?s ex:q ?o } WHERE { ?s ex:p ?o FILTER(?o = ex:b) }", m_prefixes, null, NONE);
		// The filter matches only ex:a ex:p ex:b, so one triple is deleted and one ex:q triple is
		// inserted, 1 + 1 = 2 tuples.
		assertEquals(2, result.getNumberOfTuples());
		assertEquals(2, result.getTotalNumberOfTuples());
		result = m_store.evaluateUpdates(List.of(Update.parse(m_prefixes, "INSERT DATA { ex:d ex:p ex:e }"), Update.parse(m_prefixes, "DELETE WHERE { ex:a ex:q ?o }")), NONE);
		// The insert adds ex:d ex:p ex:e and the delete removes ex:a ex:q ex:b, the triple moved
		// there by the previous update, again 1 + 1.
		assertEquals(2, result.getNumberOfTuples());
		assertEquals(List.of("ex:a ex:p ex:c", "ex:d ex:p ex:e"), answers(m_store, m_prefixes, "SELECT ?s ?p ?o WHERE { ?s ?p ?o }"));
		// A triple with no predicate or object fails to parse.
		assertThrows(ParsingException.class, () -> m_store.evaluateUpdate("INSERT DATA { ex:a }", m_prefixes, null, NONE));
	}

	@Test
	public void statementsWriteAnswersAndTriples() throws Exception {
		add("ex:a ex:p ex:b , \"x\" .");
		String select = "SELECT ?o WHERE { ex:a ex:p ?o } ORDER BY ?o";
		ByteArrayOutputStream csv = new ByteArrayOutputStream();
		assertEquals(2, m_store.evaluateStatement(select, m_prefixes, null, NONE, csv, "text/csv").getNumberOfTuples());
		// CSV output starts with the variable name as a header, ends each row with CRLF, and
		// writes the IRI without angle brackets and the plain literal without quotes.
		assertEquals("o\r\nhttp://ex.org/b\r\nx\r\n", csv.toString(StandardCharsets.UTF_8));
		File json = m_directory.resolve("answers.srj").toFile();
		m_store.evaluateStatement(select, m_prefixes, null, NONE, json, "application/sparql-results+json");
		// Whitespace is stripped first so the check holds however the JSON is laid out.
		assertTrue(Files.readString(json.toPath()).replaceAll("\\s", "").contains("{\"type\":\"literal\",\"value\":\"x\"}"));
		ByteArrayOutputStream turtle = new ByteArrayOutputStream();
		Statement construct = Statement.parse(m_prefixes, "CONSTRUCT { ?o ex:inverse ex:a } WHERE { ex:a ex:p ?o FILTER(isIRI(?o)) }");
		// Only ex:b passes isIRI, so the CONSTRUCT yields one triple.
		assertEquals(1, m_store.evaluateStatement(m_prefixes, construct, NONE, turtle, "text/turtle").getNumberOfTuples());
		// The Turtle output declares the ex: prefix from m_prefixes and writes the triple with it,
		// anywhere in the text.
		assertTrue(turtle.toString(StandardCharsets.UTF_8).matches("(?s).*PREFIX ex:\\s+<http://ex.org/>.*ex:b\\s+ex:inverse\\s+ex:a\\s*\\..*"));
		// An update writes nothing; a format that does not fit the statement is refused.
		ByteArrayOutputStream nothing = new ByteArrayOutputStream();
		// The delete still reports the one triple it removed.
		assertEquals(1, m_store.evaluateStatement("DELETE DATA { ex:a ex:p \"x\" }", m_prefixes, null, NONE, nothing, "text/csv").getNumberOfTuples());
		assertEquals(0, nothing.size());
		assertThrows(JRDFoxException.class, () -> m_store.evaluateStatement(select, m_prefixes, null, NONE, nothing, "text/turtle"));
		assertThrows(JRDFoxException.class, () -> m_store.evaluateStatement(m_prefixes, construct, NONE, nothing, "text/csv"));
		assertThrows(ParsingException.class, () -> m_store.evaluateStatement("SELECT ?o WHERE { ex:a ex:p }", m_prefixes, null, NONE, nothing, "text/csv"));
	}

	@Test
	public void dictionaryResolvesResourceIDs() throws Exception {
		// Read before adding, so firstID is the ID the first new resource gets.
		long firstID = m_store.getEndResourceID();
		long version = m_store.getDictionaryVersion();
		add("ex:a ex:p \"v\" .");
		// Adding unseen terms moves the dictionary version forward.
		assertTrue(m_store.getDictionaryVersion() > version);
		try (DataStoreConnection other = m_server.newDataStoreConnection(m_storeName)) {
			// The three new resources ex:a, ex:p and "v" take IDs firstID to firstID + 2, so a
			// second connection sees the end ID move by 3.
			assertEquals(firstID + 3, other.getEndResourceID());
		}
		ResourceValue[] values = new ResourceValue[4];
		// Resolves the three IDs from index 1 of the array into the same positions of values, so
		// the -1 at index 0 is never looked at and values[0] stays null; the call returns true
		// here, where all three IDs are in use.
		assertTrue(m_store.getResourceValues(new long[] { -1, firstID, firstID + 1, firstID + 2 }, 1, 3, values));
		assertNull(values[0]);
		assertEquals(IRI.create(EX + "a"), values[1].toResource());
		assertEquals(IRI.create(EX + "p"), values[2].toResource());
		assertEquals(Literal.create("v", Datatype.XSD_STRING), m_store.getResource(firstID + 2));
		// ID 1 resolves to rdf:type, apart from anything the test added.
		assertEquals(IRI.RDF_TYPE, m_store.getResource(1));
		// Answers of known terms add nothing to the dictionary.
		version = m_store.getDictionaryVersion();
		assertEquals(List.of("ex:a"), answers(m_store, m_prefixes, "SELECT ?s WHERE { ?s ex:p \"v\" }"));
		assertEquals(version, m_store.getDictionaryVersion());
		// firstID + 3 is the end ID reached above, and no new term has been added since, so that
		// ID is unused and the lookup returns false.
		assertFalse(m_store.getResourceValues(new long[] { firstID + 3 }, 0, 1, values));
	}

}
