// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import tech.pelnevan.jrdfox.client.ComponentInfo;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.ResourceInUseException;

/**
 * The natives of <code>local.LocalServerConnection</code> other than binary save and load, which
 * <code>stubs/native/standin.c</code> forwards here (each method has the native's name and
 * parameters).
 */
public final class ServerConnectionNatives {

	private ServerConnectionNatives() {
	}

	protected static ServerConnectionState connection(long serverConnectionPtr) throws JRDFoxException {
		return Handles.get(serverConnectionPtr, ServerConnectionState.class);
	}

	protected static Server server(long serverConnectionPtr) throws JRDFoxException {
		return connection(serverConnectionPtr).getServer();
	}

	public static void nClose(long serverConnectionPtr) {
		Connection connection = Handles.remove(serverConnectionPtr, ServerConnectionState.class);
		if (connection != null)
			connection.close();
	}

	public static long nDuplicate(long serverConnectionPtr) throws JRDFoxException {
		return Handles.add(connection(serverConnectionPtr).duplicate());
	}

	public static void nInterrupt(long serverConnectionPtr) throws JRDFoxException {
		connection(serverConnectionPtr).m_interrupted = true;
	}

	public static String nGetRoleName(long serverConnectionPtr) throws JRDFoxException {
		return connection(serverConnectionPtr).m_roleName;
	}

	public static void nCheckPassword(long serverConnectionPtr, String password) throws JRDFoxException {
		connection(serverConnectionPtr).checkPassword(password);
	}

	/**
	 * @return the version, the Git SHA (the stand-in has none, so it is empty), then the server
	 *         parameters as key, value, key, value...
	 */
	public static String[] nDescribeServer(long serverConnectionPtr) throws JRDFoxException {
		Server server = server(serverConnectionPtr);
		synchronized (server) {
			List<String> description = new ArrayList<>(List.of(Server.VERSION, ""));
			description.addAll(List.of(Server.toArray(server.m_parameters)));
			return description.toArray(new String[0]);
		}
	}

	public static int nGetNumberOfThreads(long serverConnectionPtr) throws JRDFoxException {
		Server server = server(serverConnectionPtr);
		synchronized (server) {
			return server.m_numberOfThreads;
		}
	}

	public static void nSetNumberOfThreads(long serverConnectionPtr, int numberOfThreads) throws JRDFoxException {
		Server server = server(serverConnectionPtr);
		synchronized (server) {
			server.m_numberOfThreads = Server.parseNumberOfThreads(Integer.toString(numberOfThreads));
		}
	}

	public static ComponentInfo nGetComponentInfo(long serverConnectionPtr, boolean detailed) throws JRDFoxException {
		return server(serverConnectionPtr).getComponentInfo(detailed);
	}

	public static String[] nListDataStores(long serverConnectionPtr) throws JRDFoxException {
		Server server = server(serverConnectionPtr);
		synchronized (server) {
			return server.m_dataStores.keySet().toArray(new String[0]);
		}
	}

	public static boolean nContainsDataStore(long serverConnectionPtr, String dataStoreName) throws JRDFoxException {
		Server server = server(serverConnectionPtr);
		synchronized (server) {
			return server.m_dataStores.containsKey(dataStoreName);
		}
	}

	public static void nCreateDataStore(long serverConnectionPtr, String dataStoreName, String[] parameters) throws JRDFoxException {
		server(serverConnectionPtr).createDataStore(dataStoreName, Server.toMap(parameters));
	}

	/**
	 * Deletes a data store that no connection is open to.
	 */
	public static void nDeleteDataStore(long serverConnectionPtr, String dataStoreName) throws JRDFoxException {
		Server server = server(serverConnectionPtr);
		synchronized (server) {
			DataStore dataStore = server.getDataStore(dataStoreName);
			if (dataStore.m_numberOfConnections != 0)
				throw new ResourceInUseException("The data store '" + dataStoreName + "' cannot be deleted while " + dataStore.m_numberOfConnections + " connection(s) to it are open.");
			server.m_dataStores.remove(dataStoreName);
		}
	}

	/**
	 * Deletes a data store at a version. The stand-in keeps only the current version of a data
	 * store, on one line of versions, so the branch is not looked at and the version must be the
	 * current one.
	 */
	public static void nDeleteDataStore(long serverConnectionPtr, String dataStoreName, String branch, long version) throws JRDFoxException {
		Server server = server(serverConnectionPtr);
		synchronized (server) {
			server.getDataStore(dataStoreName).checkVersion(version);
			nDeleteDataStore(serverConnectionPtr, dataStoreName);
		}
	}

	public static long nNewDataStoreConnection(long serverConnectionPtr, String dataStoreName) throws JRDFoxException {
		ServerConnectionState connection = connection(serverConnectionPtr);
		Server server = connection.getServer();
		synchronized (server) {
			return Handles.add(new DataStoreConnectionState(server, connection.m_roleName, server.getDataStore(dataStoreName)));
		}
	}

	public static String[] nListRoles(long serverConnectionPtr) throws JRDFoxException {
		Server server = server(serverConnectionPtr);
		synchronized (server) {
			return server.m_roles.keySet().toArray(new String[0]);
		}
	}

	/**
	 * Creates a role; the flag says whether the password is given as a hash (the library's
	 * interface names it so, and its two-argument form passes <code>false</code> with a password).
	 */
	public static void nCreateRole(long serverConnectionPtr, String roleName, String password, boolean isPasswordHash) throws JRDFoxException {
		server(serverConnectionPtr).createRole(roleName, isPasswordHash ? Role.checkPasswordHash(password) : Role.hashPassword(password));
	}

	public static void nDeleteRole(long serverConnectionPtr, String roleName) throws JRDFoxException {
		server(serverConnectionPtr).deleteRole(roleName);
	}

	public static void nChangeRolePassword(long serverConnectionPtr, String roleName, String password) throws JRDFoxException {
		Server server = server(serverConnectionPtr);
		synchronized (server) {
			server.getRole(roleName).m_passwordHash = Role.hashPassword(password);
		}
	}

	public static String nGetRolePasswordHash(long serverConnectionPtr, String roleName) throws JRDFoxException {
		Server server = server(serverConnectionPtr);
		synchronized (server) {
			return server.getRole(roleName).m_passwordHash;
		}
	}

	/**
	 * @return the roles that the role was granted directly.
	 */
	public static String[] nListRoleMemberships(long serverConnectionPtr, String roleName) throws JRDFoxException {
		Server server = server(serverConnectionPtr);
		synchronized (server) {
			return server.getRole(roleName).m_memberships.toArray(new String[0]);
		}
	}

	/**
	 * @return the roles that were granted the role directly.
	 */
	public static String[] nListRoleMembers(long serverConnectionPtr, String roleName) throws JRDFoxException {
		Server server = server(serverConnectionPtr);
		synchronized (server) {
			server.getRole(roleName);
			List<String> members = new ArrayList<>();
			for (Role role : server.m_roles.values())
				if (role.m_memberships.contains(roleName))
					members.add(role.m_name);
			return members.toArray(new String[0]);
		}
	}

	public static boolean nIsMemberOf(long serverConnectionPtr, String roleName, String otherRoleName) throws JRDFoxException {
		return server(serverConnectionPtr).isMemberOf(roleName, otherRoleName);
	}

	public static void nGrantRole(long serverConnectionPtr, String roleName, String otherRoleName) throws JRDFoxException {
		server(serverConnectionPtr).grantRole(roleName, otherRoleName);
	}

	public static void nRevokeRole(long serverConnectionPtr, String roleName, String otherRoleName) throws JRDFoxException {
		Server server = server(serverConnectionPtr);
		synchronized (server) {
			server.getRole(roleName);
			server.getRole(otherRoleName).m_memberships.remove(roleName);
		}
	}

	public static Map<String, Byte> nListPrivileges(long serverConnectionPtr, String roleName) throws JRDFoxException {
		Server server = server(serverConnectionPtr);
		synchronized (server) {
			return new TreeMap<>(server.getRole(roleName).m_privileges);
		}
	}

	public static void nGrantPrivileges(long serverConnectionPtr, String roleName, String resourceName, byte privileges) throws JRDFoxException {
		changePrivileges(serverConnectionPtr, roleName, resourceName, privileges, true);
	}

	public static void nRevokePrivileges(long serverConnectionPtr, String roleName, String resourceName, byte privileges) throws JRDFoxException {
		changePrivileges(serverConnectionPtr, roleName, resourceName, privileges, false);
	}

	/**
	 * Adds the privileges to, or takes them from, those the role has on the resource; a resource
	 * left with none is no longer listed.
	 */
	protected static void changePrivileges(long serverConnectionPtr, String roleName, String resourceName, byte privileges, boolean grant) throws JRDFoxException {
		if ((privileges & ~Server.ALL_PRIVILEGES) != 0)
			throw new JRDFoxException("The privileges 0x" + Integer.toHexString(privileges & 0xFF) + " are not a combination of read, write, grant and star.");
		if (resourceName == null || resourceName.isEmpty())
			throw new JRDFoxException("A resource specifier must not be empty.");
		Server server = server(serverConnectionPtr);
		synchronized (server) {
			Map<String, Byte> rolePrivileges = server.getRole(roleName).m_privileges;
			int held = rolePrivileges.getOrDefault(resourceName, (byte) 0);
			byte result = (byte) (grant ? held | privileges : held & ~privileges);
			if (result == 0)
				rolePrivileges.remove(resourceName);
			else
				rolePrivileges.put(resourceName, result);
		}
	}

}
