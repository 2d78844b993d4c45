/*
 * Tests importing into and exporting from a data store. Imports come from a string, a file, a
 * stream or a list of InputSourceFactory sources, as additions or deletions, and into named tuple
 * tables. An ImportNotificationMonitor's answer to an error decides what happens next. Exported
 * Turtle and N-Quads are imported back into a second store, COPY, which deleteCopy removes after
 * each test. RecordingMonitor logs each callback as a short string, so a test can assert the exact
 * order of calls and the counts reported.
 */
package tech.pelnevan.jrdfox.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.answers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.ImportNotificationMonitor.NotificationAction;
import tech.pelnevan.jrdfox.client.ImportNotificationMonitor.NotificationType;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.ParsingException;
import tech.pelnevan.jrdfox.exceptions.UnknownResourceException;

public class ImportExportTest extends DataStoreTestCase {

	protected static final String COPY = "ImportExportTest-copy";

	/**
	 * Records every call it gets, and answers each notification with the same action.
	 */
	protected static class RecordingMonitor implements ImportNotificationMonitor {

		/**
		 * The answer given to every notification, fixed when the monitor is built.
		 */
		protected final NotificationAction m_action;
		/**
		 * Callbacks in the order received, e.g. "started", "job 0 bad", "ERROR 0 2:11", "job 0
		 * finished", "finished 1 1".
		 */
		protected final List<String> m_events = new ArrayList<>();

		public RecordingMonitor(NotificationAction action) {
			m_action = action;
		}

		@Override
		public void importProcessStarted() {
			m_events.add("started");
		}

		@Override
		public void importJobStarted(int dataFileNumber, String dataFileName) {
			m_events.add("job " + dataFileNumber + " " + dataFileName);
		}

		@Override
		public NotificationAction importNotification(int dataFileNumber, NotificationType type, long lineReported, long columnReported, String notificationMessage, long notificationCode) {
			// Logs the type, the source number and line:column, e.g. "ERROR 0 2:11" for the second
			// line, eleventh column of source 0.
			m_events.add(type + " " + dataFileNumber + " " + lineReported + ":" + columnReported);
			return m_action;
		}

		@Override
		public void importJobFinished(int dataFileNumber) {
			m_events.add("job " + dataFileNumber + " finished");
		}

		@Override
		public void importProcessFinished(ImportResult result, Prefixes prefixes) {
			// Logs the error count, then the number of changed facts.
			m_events.add("finished " + result.getNumberOfErrors() + " " + result.getNumberOfChangedFacts());
		}

	}

	@TempDir
	protected Path m_directory;

	@AfterEach
	public void deleteCopy() throws Exception {
		// Guarded because only the export test creates COPY.
		if (m_server.containsDataStore(COPY))
			m_server.deleteDataStore(COPY);
	}

	protected static InputSourceFactory source(String name, String text) {
		// The name shows up in the monitor's job events, and EX is the base IRI.
		return InputSourceFactory.newInputSourceFactory(name, EX, text);
	}

	@Test
	public void importsEachFormatFromEachKindOfSource() throws Exception {
		// Turtle from a string: its prefix declaration goes into the prefixes passed in.
		Prefixes prefixes = new Prefixes();
		ImportResult result = m_store.importData(UpdateType.ADDITION, prefixes, "@prefix ex: <http://ex.org/> . ex:a ex:p ex:b , ex:c .");
		// One subject with two objects gives two facts, both new.
		assertEquals(2, result.getNumberOfProcessedFacts());
		assertEquals(2, result.getNumberOfChangedFacts());
		// The @prefix in the data was added to the prefixes passed in.
		assertEquals(EX, prefixes.getPrefixIRIsByPrefixName().get("ex:").getIRI());
		// N-Triples from a file: a fact already there is processed but changes nothing.
		Path file = m_directory.resolve("facts.nt");
		Files.writeString(file, "<http://ex.org/a> <http://ex.org/p> <http://ex.org/b> .\n<http://ex.org/d> <http://ex.org/p> \"d\" .\n");
		result = m_store.importData(UpdateType.ADDITION, prefixes, file.toFile());
		assertEquals(2, result.getNumberOfProcessedFacts());
		// Of the two facts, ex:a ex:p ex:b was already stored, so only one changes the store.
		assertEquals(1, result.getNumberOfChangedFacts());
		// TriG from a stream, using the prefix declared before.
		m_store.importData(UpdateType.ADDITION, prefixes, new ByteArrayInputStream("ex:g { ex:a ex:q ex:b }".getBytes(StandardCharsets.UTF_8)));
		// Datalog facts and a rule, and Turtle, at once.
		result = m_store.importData(UpdateType.ADDITION, prefixes, List.of(source("datalog", "ex:C[ex:a] . ex:p[ex:e, ex:f] . ex:D[?x] :- ex:E[?x] ."), source("turtle", "ex:e ex:p ex:g .")), "", ImportNotificationMonitor.s_firstErrorExceptionMonitor);
		// Two Datalog facts plus one Turtle fact make three; the rule is counted on its own.
		assertEquals(3, result.getNumberOfProcessedFacts());
		assertEquals(1, result.getNumberOfProcessedRules());
		assertEquals(1, result.getNumberOfChangedRules());
		// ex:C[ex:a] is stored as an rdf:type triple; the rule derives nothing, since no ex:E fact
		// exists.
		assertEquals(List.of("ex:a <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ex:C", "ex:a ex:p ex:b", "ex:a ex:p ex:c", "ex:d ex:p \"d\"", "ex:e ex:p ex:f", "ex:e ex:p ex:g"), answers(m_store, prefixes, TRIPLES));
		assertEquals(List.of("ex:g ex:a ex:q ex:b"), answers(m_store, prefixes, QUADS));
	}

	@Test
	public void deletionImportRemovesFacts() throws Exception {
		add("ex:a ex:p ex:b , ex:c .");
		// ex:a ex:p ex:b is present and ex:a ex:p ex:d is not, so 2 facts are processed and 1 is
		// changed.
		ImportResult result = m_store.importData(UpdateType.DELETION, m_prefixes, "ex:a ex:p ex:b , ex:d .");
		assertEquals(2, result.getNumberOfProcessedFacts());
		assertEquals(1, result.getNumberOfChangedFacts());
		assertEquals(List.of("ex:a ex:p ex:c"), answers(m_store, m_prefixes, TRIPLES));
	}

	@Test
	public void errorsGoThroughTheMonitorWhoseAnswerIsObeyed() throws Exception {
		String text = "ex:a ex:p ex:b .\nex:a ex:p .\nex:a ex:p ex:c .";
		// The default monitor raises the error, and nothing is imported.
		assertThrows(ParsingException.class, () -> add(text));
		// Not even the valid first line was kept.
		assertEquals(List.of(), answers(m_store, m_prefixes, TRIPLES));
		// Skipping the rest of the input keeps the facts before the error.
		RecordingMonitor monitor = new RecordingMonitor(NotificationAction.SKIP_REST_OF_INPUT);
		m_store.importData(UpdateType.ADDITION, m_prefixes, source("bad", text), "", monitor);
		assertEquals(List.of("started", "job 0 bad", "ERROR 0 2:11", "job 0 finished", "finished 1 1"), monitor.m_events);
		assertEquals(List.of("ex:a ex:p ex:b"), answers(m_store, m_prefixes, TRIPLES));
		// Stopping imports nothing of that source and reads no further source.
		monitor = new RecordingMonitor(NotificationAction.STOP_IMPORT_NO_EXCEPTION);
		ImportResult result = m_store.importData(UpdateType.ADDITION, m_prefixes, List.of(source("bad", "ex:a ex:p ex:d .\nex:a ex:p ."), source("good", "ex:a ex:p ex:e .")), "", monitor);
		assertTrue(result.getImportAborted());
		// No fact changed, not even the valid first line, and no "job 1" event shows the second
		// source was never read.
		assertEquals(List.of("started", "job 0 bad", "ERROR 0 2:11", "job 0 finished", "finished 1 0"), monitor.m_events);
		// Datalog goes on after an error (here a fact of a tuple table that does not exist).
		result = m_store.importData(UpdateType.ADDITION, m_prefixes, source("datalog", "ex:t(ex:a) .\nex:p[ex:a, ex:f] ."), "application/x.datalog", ImportNotificationMonitor.s_nullMonitor);
		assertEquals(1, result.getNumberOfErrors());
		// ex:a ex:p ex:b remains from the skipped import above.
		assertEquals(List.of("ex:a ex:p ex:b", "ex:a ex:p ex:f"), answers(m_store, m_prefixes, TRIPLES));
	}

	@Test
	public void exportedFactsImportBackTheSame() throws Exception {
		// A language-tagged literal, an integer and a named-graph fact test that each kind
		// survives the round trip.
		add("ex:a ex:p ex:b , \"x\"@en , 5 . ex:g { ex:a ex:q \"y\" }");
		ByteArrayOutputStream turtle = new ByteArrayOutputStream();
		m_store.exportData(m_prefixes, turtle, "text/turtle", Collections.emptyMap());
		// The export writes IRIs using the prefixes passed in.
		assertTrue(turtle.toString(StandardCharsets.UTF_8).contains("ex:a"));
		File nquads = m_directory.resolve("facts.nq").toFile();
		m_store.exportData(m_prefixes, nquads, "application/n-quads", Collections.emptyMap());
		m_server.createDataStore(COPY, Collections.emptyMap());
		try (DataStoreConnection copy = m_server.newDataStoreConnection(COPY)) {
			// Turtle holds the default graph only.
			copy.importData(UpdateType.ADDITION, new Prefixes(), new ByteArrayInputStream(turtle.toByteArray()));
			assertEquals(answers(m_store, m_prefixes, TRIPLES), answers(copy, m_prefixes, TRIPLES));
			assertEquals(List.of(), answers(copy, m_prefixes, QUADS));
			// Cleared so that the N-Quads import alone must rebuild every graph.
			copy.clear();
			copy.importData(UpdateType.ADDITION, new Prefixes(), nquads);
			assertEquals(answers(m_store, m_prefixes, TRIPLES), answers(copy, m_prefixes, TRIPLES));
			assertEquals(answers(m_store, m_prefixes, QUADS), answers(copy, m_prefixes, QUADS));
		}
	}

	@Test
	public void tupleTablesFormatsAndSharedPrefixes() throws Exception {
		// A named graph's IRI takes the triples; a name that is neither it nor DefaultTriples is refused.
		m_store.importData(EX + "g", UpdateType.ADDITION, m_prefixes, "ex:a ex:p ex:b .");
		// The triples went into graph ex:g, not the default graph.
		assertEquals(List.of("ex:g ex:a ex:p ex:b"), answers(m_store, m_prefixes, QUADS));
		assertThrows(UnknownResourceException.class, () -> m_store.importData("NoSuchTable", UpdateType.ADDITION, m_prefixes, "ex:a ex:p ex:b ."));
		// An explicit format is obeyed, and an unknown one is refused.
		assertThrows(ParsingException.class, () -> m_store.importData(UpdateType.ADDITION, m_prefixes, source("turtle", "ex:a ex:p ex:b ."), "application/n-triples", ImportNotificationMonitor.s_firstErrorExceptionMonitor));
		assertThrows(JRDFoxException.class, () -> m_store.importData(UpdateType.ADDITION, m_prefixes, source("turtle", "ex:a ex:p ex:b ."), "application/x-unknown", ImportNotificationMonitor.s_nullMonitor));
		// text/csv is refused as an export format.
		assertThrows(JRDFoxException.class, () -> m_store.exportData(m_prefixes, new ByteArrayOutputStream(), "text/csv", Collections.emptyMap()));
		// The shared prefixes are left as they are.
		m_store.importData(UpdateType.ADDITION, Prefixes.s_emptyPrefixes, "@prefix ex: <http://ex.org/> . ex:c ex:p ex:d .");
		// The @prefix in the data did not change the shared, empty prefixes.
		assertTrue(Prefixes.s_emptyPrefixes.getPrefixIRIsByPrefixName().isEmpty());
		// The import still went ahead, since the default graph was empty before it.
		assertFalse(answers(m_store, m_prefixes, TRIPLES).isEmpty());
	}

}
