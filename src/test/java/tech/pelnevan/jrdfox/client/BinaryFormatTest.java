/*
 * Saves a data store in the server's binary formats, STANDARD and RAW, to a stream or a file,
 * loads it back into a second store and compares the two. fillStore adds facts in the default and
 * a named graph, a rule, an axiom imported from DefaultTriples and an empty tuple table.
 * assertLoaded can then check each kind of content carried over. Failed loads and saves are
 * checked to throw the expected exception type and to leave no store behind.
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
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.pelnevan.jrdfox.exceptions.DataStoreVersionDoesNotMatchException;
import tech.pelnevan.jrdfox.exceptions.DuplicateResourceException;
import tech.pelnevan.jrdfox.exceptions.FileException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.UnknownResourceException;

public class BinaryFormatTest extends DataStoreTestCase {

	/**
	 * Name of the store each load creates; deleteLoadedStore removes it after any test that made
	 * it.
	 */
	protected static final String LOADED = "BinaryFormatTest-loaded";
	protected static final String EMPTY_GRAPH = "http://ex.org/empty";

	@TempDir
	protected Path m_directory;

	@Override
	protected Map<String, String> getStoreParameters() {
		// A store parameter the load must carry over, unless the load gives parameters of its own.
		return Map.of("equality", "noUNA");
	}

	@BeforeEach
	public void fillStore() throws Exception {
		add("ex:a a ex:C ; ex:p 5 . ex:g { ex:a ex:p \"x\"@en }");
		// Rule deriving ex:D for every ex:C, here ex:a.
		add("ex:D[?x] :- ex:C[?x] .");
		add("ex:D <http://www.w3.org/2000/01/rdf-schema#subClassOf> ex:E .");
		// Turns the subClassOf triple in the default graph into an axiom, so ex:a is also derived
		// to be an ex:E.
		m_store.importAxiomsFromTriples("DefaultTriples", false, null, UpdateType.ADDITION);
		// This tuple table holds no facts, so assertLoaded compares only its parameters.
		m_store.createTupleTable(EMPTY_GRAPH, Collections.emptyMap());
	}

	@AfterEach
	public void deleteLoadedStore() throws Exception {
		// Guarded because a test whose loads all fail never creates this store.
		if (m_server.containsDataStore(LOADED))
			m_server.deleteDataStore(LOADED);
	}

	/**
	 * Checks that the loaded store has the saved one's facts, rules, axioms and tuple tables, and the
	 * parameters given.
	 */
	protected void assertLoaded(Map<String, String> parameters) throws Exception {
		try (DataStoreConnection loaded = m_server.newDataStoreConnection(LOADED)) {
			assertEquals(parameters, loaded.getParameters());
			assertEquals(answers(m_store, m_prefixes, TRIPLES), answers(loaded, m_prefixes, TRIPLES));
			// Requires a derived fact, so two empty answer lists cannot pass the comparison and
			// the rule and axiom are shown to work in the loaded store.
			assertTrue(answers(loaded, m_prefixes, TRIPLES).contains("ex:a <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ex:E"));
			assertEquals(answers(m_store, m_prefixes, QUADS), answers(loaded, m_prefixes, QUADS));
			assertEquals(m_store.listRules(), loaded.listRules());
			// Compares only the parameters of the empty tuple table, since it holds no facts.
			assertEquals(m_store.describeTupleTable(EMPTY_GRAPH).getParameters(), loaded.describeTupleTable(EMPTY_GRAPH).getParameters());
		}
	}

	@Test
	public void savedStoreLoadsBackInEitherFormat() throws Exception {
		ByteArrayOutputStream standard = new ByteArrayOutputStream();
		m_server.saveDataStoreToBinaryFormat(m_storeName, standard, BinaryDataStoreFormat.STANDARD);
		m_server.loadDataStoreFromBinaryFormat(LOADED, new ByteArrayInputStream(standard.toByteArray()));
		assertLoaded(Map.of("equality", "noUNA"));
		// Deleted before the second load under the same name, which would otherwise be refused
		// with DuplicateResourceException.
		m_server.deleteDataStore(LOADED);
		// A save at the current version, into a file; parameters given at load replace the saved ones.
		File raw = m_directory.resolve("store.raw").toFile();
		// The data store version passed must equal the store's current one; 1000 is refused in the
		// next test.
		m_server.saveDataStoreToBinaryFormat(m_storeName, "main", m_store.getDataStoreVersion(), raw, BinaryDataStoreFormat.RAW);
		m_server.loadDataStoreFromBinaryFormat(LOADED, raw, Map.of("equality", "UNA"));
		assertLoaded(Map.of("equality", "UNA"));
	}

	@Test
	public void loadAndSaveRefuseWrongNamesVersionsAndInput() throws Exception {
		File file = m_directory.resolve("store.bin").toFile();
		m_server.saveDataStoreToBinaryFormat(m_storeName, file, BinaryDataStoreFormat.STANDARD);
		// Loading under the name of an existing store is refused.
		assertThrows(DuplicateResourceException.class, () -> m_server.loadDataStoreFromBinaryFormat(m_storeName, file));
		assertThrows(UnknownResourceException.class, () -> m_server.saveDataStoreToBinaryFormat(LOADED, new ByteArrayOutputStream(), BinaryDataStoreFormat.STANDARD));
		assertThrows(DataStoreVersionDoesNotMatchException.class, () -> m_server.saveDataStoreToBinaryFormat(m_storeName, "main", 1000, new ByteArrayOutputStream(), BinaryDataStoreFormat.STANDARD));
		// A missing file gives FileException, and input that is Turtle text rather than a saved
		// store gives JRDFoxException.
		assertThrows(FileException.class, () -> m_server.loadDataStoreFromBinaryFormat(LOADED, m_directory.resolve("missing.bin").toFile()));
		assertThrows(JRDFoxException.class, () -> m_server.loadDataStoreFromBinaryFormat(LOADED, new ByteArrayInputStream("ex:a ex:p ex:b .".getBytes(StandardCharsets.UTF_8))));
		// None of the failed loads left a store named LOADED.
		assertFalse(m_server.containsDataStore(LOADED));
	}

}
