/*
 * Creates connections to an in-process RDFox server, reached only under the URL "rdfox:local".
 * startLocalServer makes sure a native library is loaded, looks up the static LocalServer methods
 * by reflection into shared fields, and starts the server. Every later operation invokes those
 * cached methods, gated by a started flag. All public methods synchronize on the class, so the
 * flags and method fields change together. A JRDFoxException thrown inside the server is rethrown
 * as is, and anything else is wrapped.
 */
package tech.pelnevan.jrdfox.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.local.LocalServer;

public class ConnectionFactory {

	/**
	 * Set once any of the three loaders succeeds; from then on every loader returns at once, so
	 * the first library loaded stays in use.
	 */
	private static boolean s_nativeRDFoxLibraryLoaded=false;
	/**
	 * True from a successful start until a successful stop; every reflective call below is made
	 * only while it holds.
	 */
	private static volatile boolean s_localServerStarted=false;
	private static Method s_startMethod;
	private static Method s_stopMethod;
	private static Method s_getNumberOfRolesMethod;
	private static Method s_createFirstRoleMethod;
	private static Method s_newServerConnectionMethod;
	private static Method s_newDataStoreConnectionMethod;

	/**
	 * Call this before the first server start to choose the library, since starting loads one only
	 * when none is loaded yet.
	 */
	public static synchronized void loadRDFoxNativeLibraryFromAbsolutePath(String absolutePath) {
		if (!s_nativeRDFoxLibraryLoaded) {
			System.load(absolutePath);
			s_nativeRDFoxLibraryLoaded=true;
		}
	}

	/**
	 * The name is resolved through the platform library path; "RDFox" maps to libRDFox.so on
	 * Linux.
	 */
	public static synchronized void loadRDFoxNativeLibraryFromDefaultPath(String libraryName) {
		if (!s_nativeRDFoxLibraryLoaded) {
			System.loadLibrary(libraryName);
			s_nativeRDFoxLibraryLoaded=true;
		}
	}

	/**
	 * Starts the server on first use; if it then has no roles, the given role and password become
	 * its first role, and later calls just connect with their own credentials.
	 */
	public static synchronized ServerConnection newServerConnection(String serverURL,String role,String password) throws JRDFoxException {
		if ("rdfox:local".equals(serverURL)) {
			if (!s_localServerStarted) {
				Map<String,String> parameters=new HashMap<>();
				// Only the exact string "true" turns logging on, and only then are the directory
				// and recording-limit properties copied; with just RDFox.api-log=true the map
				// holds one entry.
				if ("true".equals(System.getProperty("RDFox.api-log"))) {
					parameters.put("api-log","true");
					String apiLogDirectory=System.getProperty("RDFox.api-log.directory");
					if (apiLogDirectory!=null)
						parameters.put("api-log.directory",apiLogDirectory);
					String	inputRecordingLimit=System.getProperty("RDFox.api-log.input-recording-limit");
					if (inputRecordingLimit!=null)
						parameters.put("api-log.input-recording-limit",inputRecordingLimit);
				}
				startLocalServer(parameters);
				// If this or role creation throws, the server stays started and the next call
				// skips both steps.
				long numberOfRoles=getNumberOfLocalServerRoles();
				if (numberOfRoles==0)
					createFirstLocalServerRole(role,password);
			}
			try {
				return (ServerConnection)s_newServerConnectionMethod.invoke(null,role,password);
			}
			catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
				// The cause of an InvocationTargetException is what the server method threw, so
				// its JRDFoxException reaches the caller unchanged.
				if (e.getCause()instanceof JRDFoxException)
					throw (JRDFoxException)e.getCause();
				throw new JRDFoxException("An error was enountered while creating a connection to the local server.",e);
			}
		}
		else
			throw new JRDFoxException("Unsupported server '"+serverURL+"'.");
	}

	/**
	 * Never starts the server itself, so newServerConnection or startLocalServer must have run
	 * first.
	 */
	public static synchronized DataStoreConnection newDataStoreConnection(String serverURL,String role,String password,String dataStoreName) throws JRDFoxException {
		if ("rdfox:local".equals(serverURL)) {
			if (s_localServerStarted) {
				try {
					return (DataStoreConnection)s_newDataStoreConnectionMethod.invoke(null,role,password,dataStoreName);
				}
				catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
					if (e.getCause()instanceof JRDFoxException)
						throw (JRDFoxException)e.getCause();
					throw new JRDFoxException("An error was enountered while creating a connection to the local server.",e);
				}
			}
			else
				throw new JRDFoxException("The local server instance has not been started.");
		}
		else
			throw new JRDFoxException("Unsupported server '"+serverURL+"'.");
	}

	/**
	 * The method fields are looked up afresh on each start, and the flag is set only after start
	 * returns, so a failed lookup or start leaves the factory unstarted and a retry possible.
	 */
	public static synchronized int startLocalServer(Map<String,String> parameters) throws JRDFoxException {
		if (s_localServerStarted)
			throw new JRDFoxException("A local server instance has already been started.");
		ensureRDFoxNativeLibraryLoaded();
		try {
			Class<?> localServerClass=Class.forName("tech.pelnevan.jrdfox.local.LocalServer");
			s_startMethod=localServerClass.getMethod("start",Map.class);
			s_stopMethod=localServerClass.getMethod("stop");
			s_getNumberOfRolesMethod=localServerClass.getMethod("getNumberOfRoles");
			s_createFirstRoleMethod=localServerClass.getMethod("createFirstRole",String.class,String.class);
			s_newServerConnectionMethod=localServerClass.getMethod("newServerConnection",String.class,String.class);
			s_newDataStoreConnectionMethod=localServerClass.getMethod("newDataStoreConnection",String.class,String.class,String.class);
			int result=(int)s_startMethod.invoke(null,parameters);
			s_localServerStarted=true;
			return result;
		}
		catch (ClassNotFoundException|IllegalAccessException|IllegalArgumentException|InvocationTargetException|NoSuchMethodException|SecurityException e) {
			if (e.getCause()instanceof JRDFoxException)
				throw (JRDFoxException)e.getCause();
			throw new JRDFoxException("An error was enountered while instantiating the local server.",e);
		}
	}

	public static synchronized long getNumberOfLocalServerRoles() throws JRDFoxException {
		if (s_localServerStarted) {
			try {
				// The cast unboxes the reflective result, which must be a Long;
				// newServerConnection creates the first role when it is zero.
				return (long)s_getNumberOfRolesMethod.invoke(null);
			}
			catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
				if (e.getCause()instanceof JRDFoxException)
					throw (JRDFoxException)e.getCause();
				throw new JRDFoxException("An error was enountered while querying the roles of the local server.",e);
			}
		}
		else
			throw new JRDFoxException("A local server instance has not been started.");
	}

	public static synchronized void createFirstLocalServerRole(String roleName,String password) throws JRDFoxException {
		if (s_localServerStarted) {
			try {
				s_createFirstRoleMethod.invoke(null,roleName,password);
			}
			catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
				if (e.getCause()instanceof JRDFoxException)
					throw (JRDFoxException)e.getCause();
				throw new JRDFoxException("An error was enountered while creating the first role for the local server.",e);
			}
		}
		else
			throw new JRDFoxException("A local server instance has not been started.");
	}

	/**
	 * Does nothing when no server is running; the flag clears only after stop succeeds, so a
	 * failed stop leaves the server marked as started.
	 */
	public static synchronized void stopLocalServer() throws JRDFoxException {
		if (s_localServerStarted) {
			try {
				s_stopMethod.invoke(null);
				s_localServerStarted=false;
			}
			catch (IllegalAccessException|IllegalArgumentException|InvocationTargetException e) {
				if (e.getCause()instanceof JRDFoxException)
					throw (JRDFoxException)e.getCause();
				throw new JRDFoxException("An error was enountered while stopping the local server.",e);
			}
		}
	}

	/**
	 * For example, on Linux the resource is /tech/pelnevan/jrdfox/lib-linux/libRDFox.so, and the
	 * fallback is System.loadLibrary("RDFox"), which looks for libRDFox.so on the library path.
	 */
	private static synchronized void ensureRDFoxNativeLibraryLoaded() throws JRDFoxException {
		if (!s_nativeRDFoxLibraryLoaded) {
			String osLowerCaseName=System.getProperty("os.name").toLowerCase();
			String libraryName;
			String libraryPlatformName;
			String libraryFileNameExtension;
			// Any os.name containing "win" counts as Windows, where the name keeps its lib prefix
			// because loadLibrary there only appends .dll; other systems are macOS if the name
			// contains "mac", else Linux.
			if (osLowerCaseName.contains("win")) {
				libraryName="libRDFox";
				libraryPlatformName="win64";
				libraryFileNameExtension=".dll";
			}
			else {
				libraryName="RDFox";
				if (osLowerCaseName.contains("mac")) {
					libraryPlatformName="macOS";
					libraryFileNameExtension=".dylib";
				}
				else {
					libraryPlatformName="linux";
					libraryFileNameExtension=".so";
				}
			}
			try {
				// Copy the bundled library to a temporary file and load it; otherwise fall back to the library path.
				try (InputStream libraryInputStream=LocalServer.class.getResourceAsStream("/tech/pelnevan/jrdfox/lib-"+libraryPlatformName+"/libRDFox"+libraryFileNameExtension)) {
					if (libraryInputStream!=null) {
						File libraryFile=File.createTempFile("libRDFox",libraryFileNameExtension);
						// createTempFile has already created the file; deleteOnExit removes the
						// copy when the JVM shuts down normally.
						if (libraryFile.exists()) {
							libraryFile.deleteOnExit();
							try (OutputStream outputStream=new FileOutputStream(libraryFile)) {
								byte[] buffer=new byte[1024];
								int nbytes;
								while((nbytes=libraryInputStream.read(buffer))!=-1)
									outputStream.write(buffer,0,nbytes);
							}
							// The copy is loaded only after its stream is closed, so the whole
							// file is on disk.
							System.load(libraryFile.getAbsolutePath());
							s_nativeRDFoxLibraryLoaded=true;
						}
					}
				}
				if (!s_nativeRDFoxLibraryLoaded) {
					System.loadLibrary(libraryName);
					s_nativeRDFoxLibraryLoaded=true;
				}
			}
			catch (IOException e) {
				// Only I/O failures are wrapped; a link failure from System.load or loadLibrary is
				// an Error and propagates unchanged.
				throw new JRDFoxException("The native RDFox library could not be loaded.",e);
			}
		}
	}

}
