package tech.pelnevan.jrdfox.client;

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

}
