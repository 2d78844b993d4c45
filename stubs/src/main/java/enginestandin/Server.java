// Stand-in for the native engine library (see package-info.java).
package enginestandin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import tech.pelnevan.jrdfox.client.ComponentInfo;
import tech.pelnevan.jrdfox.client.ServerConnection;
import tech.pelnevan.jrdfox.exceptions.AuthenticationException;
import tech.pelnevan.jrdfox.exceptions.DuplicateResourceException;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.exceptions.UnknownResourceException;

/**
 * One server of the stand-in: its parameters, roles and data stores. Callers hold the server's lock
 * while they read or change them.
 */
public class Server {

	/** The version that the stand-in reports. */
	public static final String VERSION = "1.0-standin";
	/** The server parameter that sets the number of threads. */
	public static final String NUM_THREADS = "num-threads";
	/** The server parameter that asks for the native calls to be logged; the stand-in logs none. */
	public static final String LOG_CALLS = "log-calls";
	/** The resource specifier of every resource, on which the first role gets every privilege. */
	public static final String ALL_RESOURCES = "*";
	/** The privileges a role can have: read, write, grant and the "some access" flag. */
	public static final byte ALL_PRIVILEGES = ServerConnection.ACCESS_TYPE_READ | ServerConnection.ACCESS_TYPE_WRITE | ServerConnection.ACCESS_TYPE_GRANT | ServerConnection.ACCESS_TYPE_STAR;

	/** Every parameter, given ones and defaults. */
	protected final Map<String, String> m_parameters;
	/** One warning for each given parameter that the server does not know. */
	protected final List<String> m_warnings;
	protected int m_numberOfThreads;
	protected boolean m_started;
	protected boolean m_closed;
	protected final Map<String, Role> m_roles;
	protected final Map<String, DataStore> m_dataStores;
	protected int m_nextDataStoreID;

	/**
	 * @param options the server parameters as key, value, key, value...
	 * @throws JRDFoxException if the options are not in pairs or a value is not allowed.
	 */
	public Server(String[] options) throws JRDFoxException {
		m_parameters = new TreeMap<>();
		m_parameters.put(NUM_THREADS, Integer.toString(Runtime.getRuntime().availableProcessors()));
		m_parameters.put(LOG_CALLS, "false");
		m_warnings = new ArrayList<>();
		Map<String, String> given = toMap(options);
		for (Map.Entry<String, String> entry : given.entrySet())
			if (m_parameters.containsKey(entry.getKey()))
				m_parameters.put(entry.getKey(), entry.getValue());
			else
				m_warnings.add("The server parameter '" + entry.getKey() + "' is not known and was ignored.");
		m_numberOfThreads = parseNumberOfThreads(m_parameters.get(NUM_THREADS));
		m_started = false;
		m_closed = false;
		m_roles = new TreeMap<>();
		m_dataStores = new TreeMap<>();
		m_nextDataStoreID = 1;
	}

	/**
	 * @param keysAndValues key, value, key, value...
	 * @return the pairs as a map, in their order.
	 * @throws JRDFoxException if the strings are not in pairs.
	 */
	public static Map<String, String> toMap(String[] keysAndValues) throws JRDFoxException {
		if (keysAndValues.length % 2 != 0)
			throw new JRDFoxException("Parameters come as keys and values, so there must be an even number of strings.");
		Map<String, String> result = new LinkedHashMap<>();
		for (int index = 0; index < keysAndValues.length; index += 2)
			result.put(keysAndValues[index], keysAndValues[index + 1]);
		return result;
	}

	/**
	 * @param map a map.
	 * @return its entries as key, value, key, value...
	 */
	public static String[] toArray(Map<String, String> map) {
		String[] result = new String[2 * map.size()];
		int index = 0;
		for (Map.Entry<String, String> entry : map.entrySet()) {
			result[index++] = entry.getKey();
			result[index++] = entry.getValue();
		}
		return result;
	}

	protected static int parseNumberOfThreads(String value) throws JRDFoxException {
		try {
			int numberOfThreads = Integer.parseInt(value);
			if (numberOfThreads >= 1)
				return numberOfThreads;
		}
		catch (NumberFormatException exception) {
		}
		throw new JRDFoxException("The number of threads must be a positive integer, not '" + value + "'.");
	}

	/**
	 * Starts the server.
	 * 
	 * @return the warnings about its parameters.
	 * @throws JRDFoxException if it was started or closed before.
	 */
	public synchronized String[] start() throws JRDFoxException {
		if (m_closed)
			throw new JRDFoxException("This server has been closed.");
		if (m_started)
			throw new JRDFoxException("This server has already been started.");
		m_started = true;
		return m_warnings.toArray(new String[0]);
	}

	/**
	 * Closes the server; its connections can then only be closed.
	 */
	public synchronized void close() {
		m_closed = true;
	}

	/**
	 * @throws JRDFoxException unless the server has been started and not closed.
	 */
	public synchronized void checkRunning() throws JRDFoxException {
		if (m_closed)
			throw new JRDFoxException("The server has been closed.");
		if (!m_started)
			throw new JRDFoxException("The server has not been started.");
	}

	/**
	 * @param roleName a role name.
	 * @param password a password.
	 * @return the role, when the password is its password.
	 * @throws JRDFoxException an {@link AuthenticationException} when there is no such role or the
	 *             password is wrong.
	 */
	public synchronized Role authenticate(String roleName, String password) throws JRDFoxException {
		checkRunning();
		Role role = m_roles.get(roleName);
		if (role == null || !role.hasPassword(password))
			throw new AuthenticationException("The role name or the password is wrong.");
		return role;
	}

	/**
	 * @param roleName a role name.
	 * @return the role.
	 * @throws JRDFoxException an {@link UnknownResourceException} when there is no such role.
	 */
	public synchronized Role getRole(String roleName) throws JRDFoxException {
		Role role = m_roles.get(roleName);
		if (role == null)
			throw new UnknownResourceException("There is no role '" + roleName + "'.");
		return role;
	}

	/**
	 * Creates a role.
	 * 
	 * @param roleName the name of the role.
	 * @param passwordHash its password hash.
	 * @return the new role.
	 * @throws JRDFoxException a {@link DuplicateResourceException} when there is a role of that name.
	 */
	public synchronized Role createRole(String roleName, String passwordHash) throws JRDFoxException {
		if (roleName == null || roleName.isEmpty())
			throw new JRDFoxException("A role name must not be empty.");
		if (m_roles.containsKey(roleName))
			throw new DuplicateResourceException("There is already a role '" + roleName + "'.");
		Role role = new Role(roleName, passwordHash);
		m_roles.put(roleName, role);
		return role;
	}

	/**
	 * Deletes a role, and its membership of the other roles.
	 * 
	 * @param roleName the name of the role.
	 * @throws JRDFoxException an {@link UnknownResourceException} when there is no such role.
	 */
	public synchronized void deleteRole(String roleName) throws JRDFoxException {
		getRole(roleName);
		m_roles.remove(roleName);
		for (Role role : m_roles.values())
			role.m_memberships.remove(roleName);
	}

	/**
	 * @param roleName a role name.
	 * @param groupName the name of another role.
	 * @return whether the role was granted the other one, directly or through roles in between.
	 * @throws JRDFoxException an {@link UnknownResourceException} when a role does not exist.
	 */
	public synchronized boolean isMemberOf(String roleName, String groupName) throws JRDFoxException {
		getRole(groupName);
		Set<String> seen = new HashSet<>();
		Deque<String> toVisit = new ArrayDeque<>(getRole(roleName).m_memberships);
		while (!toVisit.isEmpty()) {
			String membership = toVisit.pop();
			if (membership.equals(groupName))
				return true;
			if (seen.add(membership))
				toVisit.addAll(m_roles.get(membership).m_memberships);
		}
		return false;
	}

	/**
	 * Makes one role a member of another.
	 * 
	 * @param roleName the role to grant.
	 * @param memberName the role to grant it to.
	 * @throws JRDFoxException when a role does not exist, or when the grant would make a role a member
	 *             of itself.
	 */
	public synchronized void grantRole(String roleName, String memberName) throws JRDFoxException {
		Role member = getRole(memberName);
		if (roleName.equals(memberName) || isMemberOf(roleName, memberName))
			throw new JRDFoxException("Granting the role '" + roleName + "' to '" + memberName + "' would make a role a member of itself.");
		member.m_memberships.add(roleName);
	}

	/**
	 * @param dataStoreName a data store name.
	 * @return the data store.
	 * @throws JRDFoxException an {@link UnknownResourceException} when there is no such data store.
	 */
	public synchronized DataStore getDataStore(String dataStoreName) throws JRDFoxException {
		DataStore dataStore = m_dataStores.get(dataStoreName);
		if (dataStore == null)
			throw new UnknownResourceException("There is no data store '" + dataStoreName + "'.");
		return dataStore;
	}

	/**
	 * Creates a data store.
	 * 
	 * @param dataStoreName its name.
	 * @param parameters its parameters.
	 * @throws JRDFoxException a {@link DuplicateResourceException} when there is a data store of that
	 *             name, or another exception when a parameter is not allowed.
	 */
	public synchronized void createDataStore(String dataStoreName, Map<String, String> parameters) throws JRDFoxException {
		if (dataStoreName == null || dataStoreName.isEmpty())
			throw new JRDFoxException("A data store name must not be empty.");
		if (m_dataStores.containsKey(dataStoreName))
			throw new DuplicateResourceException("There is already a data store '" + dataStoreName + "'.");
		m_dataStores.put(dataStoreName, new DataStore(dataStoreName, m_nextDataStoreID, parameters));
		m_nextDataStoreID++;
	}

	/**
	 * @param detailed whether the figures that take work to compute are wanted too.
	 * @return the information about this server, with that of each data store as a child.
	 */
	public synchronized ComponentInfo getComponentInfo(boolean detailed) {
		Map<String, Object> properties = new LinkedHashMap<>();
		properties.put("Version", VERSION);
		properties.put("Number of threads", (long) m_numberOfThreads);
		properties.put("Number of roles", (long) m_roles.size());
		properties.put("Number of data stores", (long) m_dataStores.size());
		List<ComponentInfo> children = new ArrayList<>();
		for (DataStore dataStore : m_dataStores.values())
			children.add(dataStore.getComponentInfo(detailed));
		return new ComponentInfo("Server", properties, children.toArray(new ComponentInfo[0]));
	}

}
