// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * A connection to a {@link Server}.
 */
public class ServerConnectionState extends Connection {

	public ServerConnectionState(Server server, String roleName) {
		super(server, roleName);
	}

	@Override
	public Connection duplicate() throws JRDFoxException {
		return new ServerConnectionState(getServer(), m_roleName);
	}

}
