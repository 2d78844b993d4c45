package tech.pelnevan.jrdfox.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.answers;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.connect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.DataStoreVersionDoesNotMatchException;
import tech.pelnevan.jrdfox.exceptions.DuplicateResourceException;
import tech.pelnevan.jrdfox.exceptions.FileException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.UnknownResourceException;

public class BinaryFormatTest {

	protected static final String STORE = "BinaryFormatTest";
	protected static final String LOADED = "BinaryFormatTest-loaded";
	protected static final String EMPTY_GRAPH = "http://ex.org/empty";
	protected static final String TRIPLES = "SELECT ?s ?p ?o WHERE { ?s ?p ?o }";
	protected static final String QUADS = "SELECT ?g ?s ?p ?o WHERE { GRAPH ?g { ?s ?p ?o } }";

	@TempDir
	protected Path m_directory;
	protected ServerConnection m_server;
	protected Prefixes m_prefixes;

	@BeforeEach
	public void createStore() throws Exception {
		m_server = connect();
		m_server.createDataStore(STORE, Map.of("equality", "noUNA"));
		m_prefixes = new Prefixes();
		m_prefixes.declarePrefix("ex:", "http://ex.org/");
		try (DataStoreConnection store = m_server.newDataStoreConnection(STORE)) {
			store.importData(UpdateType.ADDITION, m_prefixes, "ex:a a ex:C ; ex:p 5 . ex:g { ex:a ex:p \"x\"@en }");
			store.importData(UpdateType.ADDITION, m_prefixes, "ex:D[?x] :- ex:C[?x] .");
			store.importData(UpdateType.ADDITION, m_prefixes, "ex:D <http://www.w3.org/2000/01/rdf-schema#subClassOf> ex:E .");
			store.importAxiomsFromTriples("DefaultTriples", false, null, UpdateType.ADDITION);
			store.createTupleTable(EMPTY_GRAPH, Collections.emptyMap());
		}
	}

	@AfterEach
	public void deleteStores() throws Exception {
		for (String store : new String[] { STORE, LOADED })
			if (m_server.containsDataStore(store))
				m_server.deleteDataStore(store);
		m_server.close();
	}

	/**
	 * Checks that the loaded store has the saved one's facts, rules, axioms and tuple tables, and the
	 * parameters given.
	 */
	protected void assertLoaded(Map<String, String> parameters) throws Exception {
		try (DataStoreConnection store = m_server.newDataStoreConnection(STORE); DataStoreConnection loaded = m_server.newDataStoreConnection(LOADED)) {
			assertEquals(parameters, loaded.getParameters());
			assertEquals(answers(store, m_prefixes, TRIPLES), answers(loaded, m_prefixes, TRIPLES));
			assertTrue(answers(loaded, m_prefixes, TRIPLES).contains("ex:a <http://www.w3.org/1999/02/22-rdf-syntax-ns#type> ex:E"));
			assertEquals(answers(store, m_prefixes, QUADS), answers(loaded, m_prefixes, QUADS));
			assertEquals(store.listRules(), loaded.listRules());
			assertEquals(store.describeTupleTable(EMPTY_GRAPH).getParameters(), loaded.describeTupleTable(EMPTY_GRAPH).getParameters());
		}
	}

	@Test
	public void savedStoreLoadsBackInEitherFormat() throws Exception {
		ByteArrayOutputStream standard = new ByteArrayOutputStream();
		m_server.saveDataStoreToBinaryFormat(STORE, standard, BinaryDataStoreFormat.STANDARD);
		m_server.loadDataStoreFromBinaryFormat(LOADED, new ByteArrayInputStream(standard.toByteArray()));
		assertLoaded(Map.of("equality", "noUNA"));
		m_server.deleteDataStore(LOADED);
		// A save at the current version, into a file; parameters given at load replace the saved ones.
		File raw = m_directory.resolve("store.raw").toFile();
		long version;
		try (DataStoreConnection store = m_server.newDataStoreConnection(STORE)) {
			version = store.getDataStoreVersion();
		}
		m_server.saveDataStoreToBinaryFormat(STORE, "main", version, raw, BinaryDataStoreFormat.RAW);
		m_server.loadDataStoreFromBinaryFormat(LOADED, raw, Map.of("equality", "UNA"));
		assertLoaded(Map.of("equality", "UNA"));
	}

	@Test
	public void loadAndSaveRefuseWrongNamesVersionsAndInput() throws Exception {
		File file = m_directory.resolve("store.bin").toFile();
		m_server.saveDataStoreToBinaryFormat(STORE, file, BinaryDataStoreFormat.STANDARD);
		assertThrows(DuplicateResourceException.class, () -> m_server.loadDataStoreFromBinaryFormat(STORE, file));
		assertThrows(UnknownResourceException.class, () -> m_server.saveDataStoreToBinaryFormat(LOADED, new ByteArrayOutputStream(), BinaryDataStoreFormat.STANDARD));
		assertThrows(DataStoreVersionDoesNotMatchException.class, () -> m_server.saveDataStoreToBinaryFormat(STORE, "main", 1000, new ByteArrayOutputStream(), BinaryDataStoreFormat.STANDARD));
		assertThrows(FileException.class, () -> m_server.loadDataStoreFromBinaryFormat(LOADED, m_directory.resolve("missing.bin").toFile()));
		assertThrows(JRDFoxException.class, () -> m_server.loadDataStoreFromBinaryFormat(LOADED, new ByteArrayInputStream("ex:a ex:p ex:b .".getBytes(StandardCharsets.UTF_8))));
		assertFalse(m_server.containsDataStore(LOADED));
	}

}
