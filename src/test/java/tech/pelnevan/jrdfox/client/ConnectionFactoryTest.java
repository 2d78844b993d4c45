/*
 * Drives the life cycle of the single local server kept by ConnectionFactory. The first server
 * connection starts it and creates its role, and only the local URL is served. A data store
 * connection needs a running server, and stopping the server closes open connections and drops its
 * stores. restartServer stops the server after each test and connects once, so the next test
 * always finds it running with the admin role.
 */
package tech.pelnevan.jrdfox.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.ADMIN;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.PASSWORD;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.URL;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.assertLogInFails;
import static tech.pelnevan.jrdfox.client.LocalServerSupport.connect;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

public class ConnectionFactoryTest {

	@AfterEach
	public void restartServer() throws Exception {
		ConnectionFactory.stopLocalServer();
		// Connecting starts the server again and creates the admin role; the connection itself is
		// not needed and is closed.
		connect().close();
	}

	@Test
	public void firstConnectionStartsServerWithItsRole() throws Exception {
		// Stopped first so that the connection below is the one that starts the server.
		ConnectionFactory.stopLocalServer();
		try (ServerConnection server = connect()) {
			// The role used to connect is the only role.
			assertEquals(List.of(ADMIN), server.listRoles());
			assertEquals(ADMIN, server.getRoleName());
		}
		// The password given at creation is checked from then on.
		assertLogInFails(ADMIN, "wrong");
	}

	@Test
	public void onlyTheLocalServerIsServed() {
		JRDFoxException exception = assertThrows(JRDFoxException.class, () -> ConnectionFactory.newServerConnection("rdfox:remote", ADMIN, PASSWORD));
		assertEquals("Unsupported server 'rdfox:remote'.", exception.getMessage());
	}

	@Test
	public void dataStoreConnectionNeedsStartedServer() throws Exception {
		ConnectionFactory.stopLocalServer();
		// Unlike a server connection, a data store connection does not start the server.
		JRDFoxException exception = assertThrows(JRDFoxException.class, () -> ConnectionFactory.newDataStoreConnection(URL, "store", ADMIN, PASSWORD));
		assertEquals("The local server instance has not been started.", exception.getMessage());
	}

	@Test
	public void stoppedServerClosesItsConnectionsAndRestartsEmpty() throws Exception {
		try (ServerConnection server = connect()) {
			server.createDataStore("ConnectionFactoryTest", Collections.emptyMap());
			// Stopped while this connection is still open; the connection then refuses every call.
			ConnectionFactory.stopLocalServer();
			JRDFoxException exception = assertThrows(JRDFoxException.class, server::listDataStores);
			assertEquals("The server has been closed.", exception.getMessage());
		}
		try (ServerConnection server = connect()) {
			// Data stores do not survive a restart.
			assertFalse(server.containsDataStore("ConnectionFactoryTest"));
		}
	}

	@Test
	public void serverStartsWithGivenParameters() throws Exception {
		ConnectionFactory.stopLocalServer();
		// Started directly, the server has no role yet, so one must be created before any
		// connection.
		assertEquals(0, ConnectionFactory.startLocalServer(Map.of("num-threads", "3")).length);
		assertEquals(0, ConnectionFactory.getNumberOfLocalServerRoles());
		ConnectionFactory.createFirstLocalServerRole(ADMIN, PASSWORD);
		try (ServerConnection server = connect()) {
			assertEquals("3", server.getParameters().get("num-threads"));
			assertEquals(3, server.getNumberOfThreads());
			assertFalse(server.getVersion().isEmpty());
		}
		// A second start is refused while the server runs.
		JRDFoxException exception = assertThrows(JRDFoxException.class, () -> ConnectionFactory.startLocalServer(Collections.emptyMap()));
		assertEquals("A local server instance has already been started.", exception.getMessage());
	}

}
