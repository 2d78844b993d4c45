package example;

import java.util.Collections;
import java.util.Map;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.ConnectionFactory;
import tech.pelnevan.jrdfox.client.Cursor;
import tech.pelnevan.jrdfox.client.DataStoreConnection;
import tech.pelnevan.jrdfox.client.ServerConnection;
import tech.pelnevan.jrdfox.client.UpdateType;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * Connects to the local server (starting it), creates a data store, prints the data stores and roles,
 * imports a few Turtle facts, and prints the answers of a SPARQL query read through a cursor.
 */
public class Example {

	public static void main(String[] args) throws JRDFoxException {
		try (ServerConnection server = ConnectionFactory.newServerConnection("rdfox:local", "admin", "secret")) {
			server.createDataStore("family", Map.of("equality", "off"));
			System.out.println("Data stores: " + server.listDataStores());
			System.out.println("Roles: " + server.listRoles());
			try (DataStoreConnection store = server.newDataStoreConnection("family")) {
				Prefixes prefixes = new Prefixes();
				store.importData(UpdateType.ADDITION, prefixes, "@prefix fam: <http://example.org/family#> .\n"
					+ "fam:peter fam:hasParent fam:anna ; fam:name \"Peter\" .\n"
					+ "fam:anna fam:hasParent fam:lara ; fam:name \"Anna\"@en .\n");
				try (Cursor cursor = store.createCursor("SELECT ?child ?parent WHERE { ?child fam:hasParent ?parent } ORDER BY ?child", prefixes, null, Collections.emptyMap())) {
					for (long multiplicity = cursor.open(); multiplicity != 0; multiplicity = cursor.advance())
						System.out.println(cursor.getResourceValue(0).toString(prefixes) + " has parent " + cursor.getResourceValue(1).toString(prefixes));
				}
			}
		}
		finally {
			ConnectionFactory.stopLocalServer();
		}
	}

}
