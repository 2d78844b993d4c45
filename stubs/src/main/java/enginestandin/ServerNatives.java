// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * The natives of <code>local.LocalServer</code>, which <code>stubs/native/standin.c</code> forwards
 * here (each method has the native's name and parameters).
 */
public final class ServerNatives {

	private ServerNatives() {
	}

	public static long nCreate(String[] options) throws JRDFoxException {
		return Handles.add(new Server(options));
	}

	public static String[] nStart(long serverPtr) throws JRDFoxException {
		return Handles.get(serverPtr, Server.class).start();
	}

	public static long nGetNumberOfRoles(long serverPtr) throws JRDFoxException {
		Server server = Handles.get(serverPtr, Server.class);
		server.checkRunning();
		synchronized (server) {
			return server.m_roles.size();
		}
	}

	public static void nCreateFirstRole(long serverPtr, String roleName, String initialPassword) throws JRDFoxException {
		Server server = Handles.get(serverPtr, Server.class);
		server.checkRunning();
		synchronized (server) {
			if (!server.m_roles.isEmpty())
				throw new JRDFoxException("The server has roles already, so there is no first role to create.");
			Role role = server.createRole(roleName, Role.hashPassword(initialPassword));
			role.m_privileges.put(Server.ALL_RESOURCES, Server.ALL_PRIVILEGES);
		}
	}

	public static void nClose(long serverPtr) {
		Server server = Handles.remove(serverPtr, Server.class);
		if (server != null)
			server.close();
	}

	public static long nNewServerConnection(long serverPtr, String roleName, String password) throws JRDFoxException {
		Server server = Handles.get(serverPtr, Server.class);
		server.authenticate(roleName, password);
		return Handles.add(new ServerConnectionState(server, roleName));
	}

	public static long nNewDataStoreConnection(long serverPtr, String dataStoreName, String roleName, String password) throws JRDFoxException {
		Server server = Handles.get(serverPtr, Server.class);
		synchronized (server) {
			server.authenticate(roleName, password);
			return Handles.add(new DataStoreConnectionState(server, roleName, server.getDataStore(dataStoreName)));
		}
	}

}
