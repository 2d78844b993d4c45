package tech.pelnevan.jrdfox.client;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.exceptions.AuthenticationException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * The credentials that every test of the local server uses: the server lives for the whole JVM,
 * and its first connection creates its only admin role.
 */
public class LocalServerSupport {

	public static final String URL = "rdfox:local";
	public static final String ADMIN = "admin";
	public static final String PASSWORD = "admin-password";

	/**
	 * @return a connection as the admin role, starting the server when it is not running.
	 */
	public static ServerConnection connect() throws JRDFoxException {
		return ConnectionFactory.newServerConnection(URL, ADMIN, PASSWORD);
	}

	/**
	 * @return the innermost cause of the exception (through the reflection that ConnectionFactory
	 *         uses).
	 */
	public static Throwable rootCause(Throwable exception) {
		while (exception.getCause() != null)
			exception = exception.getCause();
		return exception;
	}

	/**
	 * Checks that logging in as the role with the password fails to authenticate.
	 */
	public static void assertLogInFails(String role, String password) {
		JRDFoxException exception = assertThrows(JRDFoxException.class, () -> ConnectionFactory.newServerConnection(URL, role, password));
		assertInstanceOf(AuthenticationException.class, rootCause(exception));
	}

	/**
	 * @return the answers of a query read through a cursor, each as its values printed with the
	 *         prefixes and separated by spaces, sorted.
	 */
	public static List<String> answers(DataStoreConnection store, Prefixes prefixes, String query) throws JRDFoxException {
		return answers(store, prefixes, query, Collections.emptyMap());
	}

	/**
	 * @return as {@link #answers(DataStoreConnection, Prefixes, String)}, with query parameters.
	 */
	public static List<String> answers(DataStoreConnection store, Prefixes prefixes, String query, Map<String, String> parameters) throws JRDFoxException {
		List<String> answers = new ArrayList<>();
		try (Cursor cursor = store.createCursor(query, prefixes, null, parameters)) {
			for (long multiplicity = cursor.open(); multiplicity != 0; multiplicity = cursor.advance()) {
				StringBuilder answer = new StringBuilder();
				for (int index = 0; index < cursor.getArity(); index++)
					answer.append(index == 0 ? "" : " ").append(cursor.getResourceValue(index).toString(prefixes));
				answers.add(answer.toString());
			}
		}
		Collections.sort(answers);
		return answers;
	}

}
