package tech.pelnevan.jrdfox.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * A factory for creating new {@link ServerConnection} and {@link DataStoreConnection} instances.
 * 
 * 
 */
public class ConnectionFactory {

	private static Object s_localServerInstance;
	private static Constructor<?> s_localServerConstructor;
	private static Method s_startMethod;
	private static Method s_getNumberOfRolesMethod;
	private static Method s_createFirstRoleMethod;
	private static Method s_newServerConnectionMethod;
	private static Method s_newDataStoreConnectionMethod;
	private static Method s_closeMethod;
	private static boolean s_shutdownHookInstalled=false;
	
	/**
	 * Creates a new server connection using the given URL and credentials. The caller has is responsible to close the 
	 * connection when no longer required.
	 * 
	 * @param serverUrl
	 *            the server URL
	 * @param roleName
	 *            the role name
	 * @param password
	 *            the password
	 * @return a server connection
	 * @throws JRDFoxException
	 */
	public static ServerConnection newServerConnection(final String serverUrl,final String roleName,final String password) throws JRDFoxException {
		// Only the exact URL "rdfox:local" is served; every other URL, including null, is rejected
		// below.
		if ("rdfox:local".equals(serverUrl)) {
			// Holding the class lock keeps two first callers from both starting a local server,
			// since the static synchronized methods below lock the same monitor.
			synchronized (ConnectionFactory.class) {
				// The first connection starts the server on demand; later calls reuse the running
				// instance and ignore the start-up path.
				if (s_localServerInstance==null) {
					final Map<String,String> _additionalParameters=new HashMap<String,String>();
					// The system property must be exactly "true"; any other value leaves call
					// logging off.
					if ("true".equals(System.getProperty("RDFox.log-calls")))
						_additionalParameters.put("log-calls","true");
					final String[] _warningsAtStart=startLocalServer(_additionalParameters);
					// Any start-up warning is treated as failure: the server is stopped again so
					// the next call can retry from a clean state.
					if (_warningsAtStart.length>0) {
						stopLocalServer();
						StringBuilder _errorString=new StringBuilder("An attempt to start the local server automatically failed due to the following warning");
						if (_warningsAtStart.length>1)
							_errorString.append('s');
						_errorString.append(':');
						for (final String _warning : _warningsAtStart) {
							_errorString.append('\n');
							_errorString.append(_warning);
						}
						throw new JRDFoxException(_errorString.toString());
					}
					// A fresh server with no roles gets the caller's credentials as its first
					// role, so the connection below can log in with them.
					if (getNumberOfLocalServerRoles()==0)
						createFirstLocalServerRole(roleName,password);
				}
				try {
					// The reflective handles were resolved when the server started, so they are
					// set whenever the instance is non-null.
					return (ServerConnection)s_newServerConnectionMethod.invoke(s_localServerInstance,roleName,password);
				}
				catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					throw new JRDFoxException("An error was enountered while creating a connection to the local server.",e);
				}
			}
		}
		else 
			throw new JRDFoxException("Unsupported server '"+serverUrl+"'.");
	}
	
	/**
	 * Creates a new datastore connection using the given datastore name and credentials. The caller has is
	 * responsible to close the connection when no longer required.
	 * 
	 * @param serverUrl
	 *            the server URL
	 * @param dataStoreName
	 *            the name of datastore component
	 * @param roleName
	 *            the role name
	 * @param password
	 *            the password
	 * @return a datastore connection
	 * @throws JRDFoxException
	 */
	public static DataStoreConnection newDataStoreConnection(final String serverUrl,final String dataStoreName,final String roleName,final String password) throws JRDFoxException {
		if ("rdfox:local".equals(serverUrl)) {
			synchronized (ConnectionFactory.class) {
				// Unlike newServerConnection, this never starts the server; a server connection
				// must have been opened or the server started first.
				if (s_localServerInstance==null)
					throw new JRDFoxException("The local server instance has not been started.");
				try {
					return (DataStoreConnection)s_newDataStoreConnectionMethod.invoke(s_localServerInstance,dataStoreName,roleName,password);
				}
				catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
					throw new JRDFoxException("An error was enountered while creating a connection to the local server.",e);
				}
			}
		}
		else 
			throw new JRDFoxException("Unsupported server '"+serverUrl+"'.");
	}
	
	/**
	 * Starts the local server instance.
	 * 
	 * @param parameters
	 *            the parameters for configuring the server
	 * @return the warnings reported while starting the server
	 * @throws JRDFoxException 
	 */
	public static String[] startLocalServer(final Map<String,String> parameters) throws JRDFoxException {
		// The endpoint parameter map is passed as null.
		return startLocalServer(parameters,null);
	}
	
	@SuppressWarnings("unchecked")
	protected synchronized static String[] startLocalServer(final Map<String,String> serverParameters,final Map<String,String> endpointParameters) throws JRDFoxException {
		if (s_localServerInstance!=null)
			throw new JRDFoxException("A local server instance has already been started.");
		try {
			final Class<?> _localServerClass=Class.forName("tech.pelnevan.jrdfox.local.LocalServer");
			s_localServerConstructor=_localServerClass.getDeclaredConstructor(Map.class,Map.class);
			s_startMethod=_localServerClass.getMethod("start");
			s_getNumberOfRolesMethod=_localServerClass.getMethod("getNumberOfRoles");
			s_createFirstRoleMethod=_localServerClass.getMethod("createFirstRole",String.class,String.class);
			s_newServerConnectionMethod=_localServerClass.getMethod("newServerConnection",String.class,String.class);
			s_newDataStoreConnectionMethod=_localServerClass.getMethod("newDataStoreConnection",String.class,String.class,String.class);
			s_closeMethod=_localServerClass.getMethod("close");
			// The instance is assigned before start is invoked; if start throws, it is stopped
			// below, so that a later call starts a server afresh.
			s_localServerInstance=s_localServerConstructor.newInstance(serverParameters,endpointParameters);
			// The hook is installed once per JVM even if the server is stopped and started again;
			// it calls stopLocalServer, which does nothing when no instance is running.
			if (!s_shutdownHookInstalled) {
				// Exceptions during shutdown are swallowed so that exit is not blocked.
				Runtime.getRuntime().addShutdownHook(new Thread() { public void run() { try { stopLocalServer(); } catch (JRDFoxException e) {} } } );
				s_shutdownHookInstalled=true;
			}
			// The start method is expected to return the warnings as a String array; an empty
			// array means a clean start.
			try {
				return (String[])s_startMethod.invoke(s_localServerInstance);
			}
			catch (InvocationTargetException e) {
				stopLocalServer();
				throw e;
			}
		}
		catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | SecurityException e) {
			throw new JRDFoxException("An error was enountered while instantiating the local server.",e);
		}
	}
	
	/**
	 * Obtains the number of roles available for the local server.
	 * 
	 * @return the number of roles
	 * @throws JRDFoxException
	 */
	public synchronized static long getNumberOfLocalServerRoles() throws JRDFoxException {
		if (s_localServerInstance==null)
			throw new JRDFoxException("A local server instance has not been started.");
		try {
			// The reflective result is unboxed to long, so the server method must return a long.
			return (long)s_getNumberOfRolesMethod.invoke(s_localServerInstance);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new JRDFoxException("An error was enountered while querying the roles of the local server.",e);
		}
	}

	/**
	 * Creates the first role for the local server. This is role will have access to all datastore components in the
	 * server.
	 * 
	 * @param roleName
	 *            the role name
	 * @param password
	 *            the password
	 * @throws JRDFoxException
	 */
	public synchronized static void createFirstLocalServerRole(final String roleName,final String password) throws JRDFoxException {
		if (s_localServerInstance==null)
			throw new JRDFoxException("A local server instance has not been started.");
		try {
			s_createFirstRoleMethod.invoke(s_localServerInstance,roleName,password);
		}
		catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throw new JRDFoxException("An error was enountered while creating the first role for the local server.",e);
		}
	}

	/**
	 * Stops the local server.
	 * 
	 * @throws JRDFoxException
	 */
	public synchronized static void stopLocalServer() throws JRDFoxException {
		// Calling this with no server running does nothing. The instance is cleared only if close
		// succeeds, so after a failed close the server still counts as running.
		if (s_localServerInstance!=null)
			try {
				s_closeMethod.invoke(s_localServerInstance);
				s_localServerInstance=null;
			}
			catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new JRDFoxException("An error was enountered while stopping the local server.",e);
			}
	}
	
}
