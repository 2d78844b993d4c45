package tech.pelnevan.jrdfox.client;

import static tech.pelnevan.jrdfox.client.LocalServerSupport.connect;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import tech.pelnevan.jrdfox.Prefixes;

/**
 * The set-up of the tests that work on one data store of the local server: before each test, a
 * connection as the admin role, an empty data store with default parameters named after the test
 * class, a connection to it, and prefixes that declare <code>ex:</code>; after each test, the data
 * store connection is closed, the data store deleted and the server connection closed. A subclass
 * declares further prefixes by overriding {@link #declarePrefixes(Prefixes)}, and deletes any other
 * data store it creates in an <code>@AfterEach</code> method of its own, which runs before
 * {@link #deleteStore()}.
 */
public abstract class DataStoreTestCase {

	protected static final String EX = "http://ex.org/";

	protected final String m_storeName = getClass().getSimpleName();
	protected ServerConnection m_server;
	protected DataStoreConnection m_store;
	protected Prefixes m_prefixes;

	@BeforeEach
	public void createStore() throws Exception {
		m_server = connect();
		m_server.createDataStore(m_storeName, Collections.emptyMap());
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

}
