// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import tech.pelnevan.jrdfox.exceptions.AuthenticationException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * What a connection to a {@link Server} keeps, the role it was made with and whether it was
 * interrupted.
 */
public abstract class Connection {

	protected final Server m_server;
	protected final String m_roleName;
	/** Set by an interrupt; long operations check it and stop. */
	protected volatile boolean m_interrupted;

	protected Connection(Server server, String roleName) {
		m_server = server;
		m_roleName = roleName;
		m_interrupted = false;
	}

	/**
	 * @return the server of this connection, once it is known to be running.
	 * @throws JRDFoxException if the server has been closed.
	 */
	public Server getServer() throws JRDFoxException {
		m_server.checkRunning();
		return m_server;
	}

	/**
	 * @param password a password.
	 * @throws JRDFoxException an {@link AuthenticationException} if it is not the password of the
	 *             connection's role (or the role no longer exists).
	 */
	public void checkPassword(String password) throws JRDFoxException {
		Server server = getServer();
		synchronized (server) {
			Role role = server.m_roles.get(m_roleName);
			if (role == null || !role.hasPassword(password))
				throw new AuthenticationException("The password is not that of the role '" + m_roleName + "'.");
		}
	}

	/**
	 * @return a new connection to the same server (and data store) with the same role.
	 * @throws JRDFoxException if the server has been closed.
	 */
	public abstract Connection duplicate() throws JRDFoxException;

	/**
	 * Releases what the connection holds.
	 */
	public void close() {
	}

}
