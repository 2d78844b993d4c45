package example;

import java.util.Map;

import tech.pelnevan.jrdfox.client.ConnectionFactory;
import tech.pelnevan.jrdfox.client.ServerConnection;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * Connects to the local server (starting it), creates a data store, and prints the data stores and
 * the roles.
 */
public class Example {

	public static void main(String[] args) throws JRDFoxException {
		try (ServerConnection server = ConnectionFactory.newServerConnection("rdfox:local", "admin", "secret")) {
			server.createDataStore("family", Map.of("equality", "off"));
			System.out.println("Data stores: " + server.listDataStores());
			System.out.println("Roles: " + server.listRoles());
		}
		finally {
			ConnectionFactory.stopLocalServer();
		}
	}

}
