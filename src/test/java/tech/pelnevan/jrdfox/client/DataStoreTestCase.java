package tech.pelnevan.jrdfox.client;

import static tech.pelnevan.jrdfox.client.LocalServerSupport.connect;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * The set-up of the tests that work on one data store of the local server: before each test, a
 * connection as the admin role, an empty data store named after the test class, with the
 * parameters of {@link #getStoreParameters()}, a connection to it, and prefixes that declare
 * <code>ex:</code>; after each test, the data store connection is closed, the data store deleted
 * and the server connection closed. A subclass declares further prefixes by overriding
 * {@link #declarePrefixes(Prefixes)}, and deletes any other
 * data store it creates in an <code>@AfterEach</code> method of its own, which runs before
 * {@link #deleteStore()}.
 */
public abstract class DataStoreTestCase {

	protected static final String EX = "http://ex.org/";
	protected static final String TRIPLES = "SELECT ?s ?p ?o WHERE { ?s ?p ?o }";
	protected static final String QUADS = "SELECT ?g ?s ?p ?o WHERE { GRAPH ?g { ?s ?p ?o } }";

	protected final String m_storeName = getClass().getSimpleName();
	protected ServerConnection m_server;
	protected DataStoreConnection m_store;
	protected Prefixes m_prefixes;

	@BeforeEach
	public void createStore() throws Exception {
		m_server = connect();
		m_server.createDataStore(m_storeName, getStoreParameters());
		m_store = m_server.newDataStoreConnection(m_storeName);
		m_prefixes = new Prefixes();
		m_prefixes.declarePrefix("ex:", EX);
		declarePrefixes(m_prefixes);
	}

	@AfterEach
	public void deleteStore() throws Exception {
		m_store.close();
		m_server.deleteDataStore(m_storeName);
		m_server.close();
	}

	/**
	 * Declares the prefixes that the tests use besides <code>ex:</code>, which is declared
	 * already; by default none.
	 */
	protected void declarePrefixes(Prefixes prefixes) {
	}

	/**
	 * Returns the parameters the data store is created with; by default none.
	 */
	protected Map<String, String> getStoreParameters() {
		return Collections.emptyMap();
	}

	/**
	 * Adds Turtle, TriG or Datalog text to the data store, with the prefixes.
	 */
	protected ImportResult add(String text) throws JRDFoxException {
		return m_store.importData(UpdateType.ADDITION, m_prefixes, text);
	}

}
