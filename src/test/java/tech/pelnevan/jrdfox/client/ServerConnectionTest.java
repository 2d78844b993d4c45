/*
 * Checks a server connection opened as the admin role: its credentials, duplicates and closing,
 * component information for the server and a data store, and creating, listing and deleting data
 * stores. Each test works on one store named STORE, which the teardown deletes if the test left it
 * behind, so one failing test does not make the next one's createDataStore fail.
 */
package tech.pelnevan.jrdfox.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.ADMIN;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.PASSWORD;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.URL;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.connect;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.rootCause;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tech.pelnevan.jrdfox.exceptions.AuthenticationException;
import tech.pelnevan.jrdfox.exceptions.DataStoreVersionDoesNotMatchException;
import tech.pelnevan.jrdfox.exceptions.DuplicateResourceException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.UnknownResourceException;

public class ServerConnectionTest {

	protected static final String STORE = "ServerConnectionTest";

	protected ServerConnection m_server;

	@BeforeEach
	public void connectAsAdmin() throws Exception {
		m_server = connect();
	}

	@AfterEach
	public void deleteStoreAndClose() throws Exception {
		// Checks first, since deleting a store that does not exist throws an unknown-resource
		// error.
		if (m_server.containsDataStore(STORE))
			m_server.deleteDataStore(STORE);
		m_server.close();
	}

	@Test
	public void connectionBasics() throws Exception {
		assertEquals(ADMIN, m_server.getRoleName());
		m_server.checkPassword(PASSWORD);
		// A wrong password fails with a JRDFoxException that is an AuthenticationException.
		assertInstanceOf(AuthenticationException.class, assertThrows(JRDFoxException.class, () -> m_server.checkPassword("wrong")));
		try (ServerConnection duplicate = m_server.duplicate()) {
			// The thread count is set through the original connection and read through the
			// duplicate, which sees the new value.
			m_server.setNumberOfThreads(2);
			assertEquals(2, duplicate.getNumberOfThreads());
			assertEquals(ADMIN, duplicate.getRoleName());
		}
		// Zero threads is refused and leaves the count at 2.
		assertThrows(JRDFoxException.class, () -> m_server.setNumberOfThreads(0));
		assertEquals(2, m_server.getNumberOfThreads());
	}

	@Test
	public void closedConnectionIsRefused() throws Exception {
		ServerConnection duplicate = m_server.duplicate();
		duplicate.close();
		JRDFoxException exception = assertThrows(JRDFoxException.class, duplicate::listDataStores);
		// Calls on the closed duplicate fail with this message, while m_server, closed only in the
		// teardown, stays usable.
		assertEquals("This server connection has been closed.", exception.getMessage());
	}

	@Test
	public void componentInfoOfServerAndDataStore() throws Exception {
		m_server.createDataStore(STORE, Collections.emptyMap());
		ComponentInfo serverInfo = m_server.getComponentInfo(false);
		// The server's own properties give its number of data stores as a long.
		assertEquals((long) m_server.listDataStores().size(), serverInfo.getPropertyValues().get("Number of data stores"));
		ComponentInfo storeInfo = null;
		for (int index = 0; index < serverInfo.getNumberOfSubComponents(); index++)
			if (serverInfo.getSubComponent(index).getName().equals(STORE))
				storeInfo = serverInfo.getSubComponent(index);
		// In the summary from getComponentInfo(false) the store's subcomponent has no End resource
		// ID; only the detailed form from getComponentInfo(true) below carries it.
		assertFalse(storeInfo.getPropertyValues().containsKey("End resource ID"));
		try (DataStoreConnection store = m_server.newDataStoreConnection(STORE)) {
			ComponentInfo detailed = store.getComponentInfo(true);
			// The detailed properties report the same unique ID, version and end resource ID that
			// the connection returns.
			assertEquals(store.getUniqueID(), detailed.getPropertyValues().get("Unique ID"));
			assertEquals(store.getDataStoreVersion(), detailed.getPropertyValues().get("Data store version"));
			assertEquals(store.getEndResourceID(), detailed.getPropertyValues().get("End resource ID"));
		}
	}

	@Test
	public void manageDataStores() throws Exception {
		// The parameter map given here comes back unchanged from getParameters, and equality noUNA
		// maps to NO_UNA.
		m_server.createDataStore(STORE, Map.of("equality", "noUNA"));
		assertTrue(m_server.listDataStores().contains(STORE));
		assertTrue(m_server.containsDataStore(STORE));
		try (DataStoreConnection store = m_server.newDataStoreConnection(STORE)) {
			assertEquals(STORE, store.getName());
			assertEquals(Map.of("equality", "noUNA"), store.getParameters());
			assertEquals(EqualityAxiomatization.NO_UNA, store.getEqualityAxiomatization());
		}
		m_server.deleteDataStore(STORE);
		assertFalse(m_server.containsDataStore(STORE));
	}

	@Test
	public void duplicateUnknownAndInvalidDataStoresAreRefused() throws Exception {
		m_server.createDataStore(STORE, Collections.emptyMap());
		assertThrows(DuplicateResourceException.class, () -> m_server.createDataStore(STORE, Collections.emptyMap()));
		assertThrows(UnknownResourceException.class, () -> m_server.newDataStoreConnection("ServerConnectionTest-unknown"));
		assertThrows(UnknownResourceException.class, () -> m_server.deleteDataStore("ServerConnectionTest-unknown"));
		// An unknown equality value makes creation fail and leaves no store behind.
		assertThrows(JRDFoxException.class, () -> m_server.createDataStore("ServerConnectionTest-invalid", Map.of("equality", "sometimes")));
		assertFalse(m_server.containsDataStore("ServerConnectionTest-invalid"));
	}

	@Test
	public void dataStoreVersionIsDeletedOnlyAtItsVersion() throws Exception {
		m_server.createDataStore(STORE, Collections.emptyMap());
		long version;
		try (DataStoreConnection store = m_server.newDataStoreConnection(STORE)) {
			version = store.getDataStoreVersion();
		}
		// Deleting at a version other than the current one is refused and the store remains.
		assertThrows(DataStoreVersionDoesNotMatchException.class, () -> m_server.deleteDataStore(STORE, "main", version + 1));
		m_server.deleteDataStore(STORE, "main", version);
		assertFalse(m_server.containsDataStore(STORE));
	}

	@Test
	public void dataStoreConnectionChecksCredentials() throws Exception {
		m_server.createDataStore(STORE, Collections.emptyMap());
		// With a wrong password, the factory throws a JRDFoxException whose root cause is an
		// AuthenticationException.
		JRDFoxException exception = assertThrows(JRDFoxException.class, () -> ConnectionFactory.newDataStoreConnection(URL, STORE, ADMIN, "wrong"));
		assertInstanceOf(AuthenticationException.class, rootCause(exception));
		try (DataStoreConnection store = ConnectionFactory.newDataStoreConnection(URL, STORE, ADMIN, PASSWORD)) {
			assertEquals(ADMIN, store.getRoleName());
			// A data store connection checks passwords in the same way as a server connection.
			store.checkPassword(PASSWORD);
			assertInstanceOf(AuthenticationException.class, assertThrows(JRDFoxException.class, () -> store.checkPassword("wrong")));
		}
	}

}
