package tech.pelnevan.jrdfox.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.local.LocalServer;

/**
 * Process-wide entry point to the in-process RDFox server. All state is static, so there is at
 * most one server and one loaded native library per JVM.
 */
public class RDFoxServer {
  
  /**
   * This is read and written only inside synchronized static methods, so it does not need to be
   * volatile.
   */
  private static boolean s_nativeRDFoxLibraryLoaded=false;
  /**
   * Volatile lets unsynchronized readers see the current state, but every method shown here is
   * synchronized anyway.
   */
  private static volatile boolean s_serverStarted=false;
  
  /**
   * Loads the native RDFox library from the file at absolute path <code>libraryAbsolutePath</code>.
   * 
   * @param libraryAbsolutePath the absolute path to the RDFox native library 
   */
  public synchronized static void loadRDFoxNativeLibraryFromAbsolutePath(String libraryAbsolutePath) {
    // Loading is attempted once; repeated calls do nothing, even if they pass a different path.
    if (!s_nativeRDFoxLibraryLoaded) {
      System.load(libraryAbsolutePath);
      s_nativeRDFoxLibraryLoaded=true;
    }
  }
  
  public synchronized static void loadRDFoxNativeLibraryFromDefaultPath(String libraryName) {
    if (!s_nativeRDFoxLibraryLoaded) {
      System.loadLibrary(libraryName);
      s_nativeRDFoxLibraryLoaded=true;
    }
  }
  
  /**
   * Starts the server if needed, creating the first role when none exists, and connects to it.
   * 
   * @param administrationRole the role with the permissions to administrate data stores.
   * @param administrationPassword the password of 'administrationRole'.
   * @return a {@link ServerConnection} to the server.
   * @throws JRDFoxException on any error.
   */
  public static synchronized ServerConnection newServerConnection(String administrationRole,String administrationPassword) throws JRDFoxException {
    // When the server is already running, the system properties are ignored and no role is
    // created; the call only connects.
    if (!s_serverStarted) {
      Map<String,String> parameters=new HashMap<String,String>();
      // The api-log options are forwarded only when the property is exactly "true"; the directory
      // and limit settings are passed only in that case.
      if ("true".equals(System.getProperty("RDFox.api-log"))) {
        parameters.put("api-log","true");
        String apiLogDir=System.getProperty("RDFox.api-log.directory");
        if (apiLogDir!=null)
          parameters.put("api-log.directory",apiLogDir);
        String apiLogInputRecordingLimit=System.getProperty("RDFox.api-log.input-recording-limit");
        if (apiLogInputRecordingLimit!=null)
          parameters.put("api-log.input-recording-limit",apiLogInputRecordingLimit);
      }
      RDFoxServer.start(parameters);
      // The first role is created only on an empty server, so an existing role set is never
      // overwritten by these credentials.
      if (getNumberOfRoles()==0)
        createFirstRole(administrationRole,administrationPassword);
    }
    return LocalServer.newServerConnection(administrationRole,administrationPassword);
  }
  
  /**
   * @param administrationRole the role with the permissions to administrate data stores.
   * @param administrationPassword the password of 'administrationRole'.
   * @param dataStoreName the name of the data store to which to connect.
   * @return a new data store connection
   * @throws JRDFoxException on any error.
   */
  public static synchronized DataStoreConnection newDataStoreConnection(String administrationRole,String administrationPassword,String dataStoreName) throws JRDFoxException {
    // Unlike newServerConnection, this never starts the server.
    if (!s_serverStarted)
      throw new JRDFoxException("The server instance has not been started.");
    return LocalServer.newDataStoreConnection(administrationRole,administrationPassword,dataStoreName);
  }
  
  public enum InstanceState {
    
    UNINITIALIZED, 

    REQUIRES_UPGRADE,

    READY;

  }
  
  public static synchronized InstanceState analyzeState(String serverDirectory) throws JRDFoxException {
    ensureRDFoxNativeLibraryLoaded();
    // The native return value is an ordinal into InstanceState. Reordering the enum constants
    // changes the mapping, and an out-of-range value throws ArrayIndexOutOfBoundsException.
    return InstanceState.values()[LocalServer.analyzeState(serverDirectory)];
  }
  
  /**
   * Initializes an RDFox Endpoint instance.
   * 
   * @param serverDirectory the server directory to use, or {@code null} for
   *                        operating in the memory mode.
   * @param administrationRole the role with the permissions to administrate data stores.
   * @param parameters the server parameters.
   * @throws JRDFoxException on any error.
   */
  public static synchronized void initialize(String serverDirectory,String administrationRole,Map<String,String> parameters) throws JRDFoxException {
    ensureRDFoxNativeLibraryLoaded();
    LocalServer.initialize(serverDirectory,administrationRole,parameters);
  }
  
  /**
   * Upgrades the persistent store to the new version.
   * 
   * @param serverDirectory the server directory to use, or {@code null} for
   *                        operating in the memory mode.
   * @param administrationRole the role with the permissions to administrate data stores.
   * @param destinationStream for non-null it will put the dump of the current store there before erasing it. 
   * @throws JRDFoxException on any error.
   */
  public static synchronized void upgrade(String serverDirectory,String administrationRole,OutputStream destinationStream) throws JRDFoxException {
    ensureRDFoxNativeLibraryLoaded();
    LocalServer.upgrade(serverDirectory,administrationRole,destinationStream);
  }
  
  /**
   * Starts the instance with the given parameters.
   * 
   * @param parameters the parameters with which to start the server.
   * @return a handle to the started instance, or -1 if the server has already been started.
   * @throws JRDFoxException on any error.
   */
  public static synchronized int start(Map<String,String> parameters) throws JRDFoxException {
    // The value -1 tells the caller the server was already running, as opposed to a handle for a
    // new instance.
    if (s_serverStarted)
      return -1;
    ensureRDFoxNativeLibraryLoaded();
    int instance=LocalServer.start(parameters);
    // The flag is set only after a successful start, so a failed start can be retried.
    s_serverStarted=true;
    return instance;
  }
  
  /**
   * @return the number of roles.
   * @throws JRDFoxException if there is no server instance or on any other error.
   */
  public static synchronized long getNumberOfRoles() throws JRDFoxException {
    if (!s_serverStarted)
      throw new JRDFoxException("A server instance has not been started.");
    return LocalServer.getNumberOfRoles();
  }
  
  /**
   * Creates the first role and its password.
   * 
   * @param roleName the name of the role to create.
   * @param rolePassword the password for the role to create.
   * @throws JRDFoxException on any error.
   */
  public static synchronized void createFirstRole(String roleName,String rolePassword) throws JRDFoxException {
    if (!s_serverStarted)
      throw new JRDFoxException("A server instance has not been started.");
    LocalServer.createFirstRole(roleName,rolePassword);
  }
  
  /**
   * Stops the server instance if it has been started.
   * 
   * @throws JRDFoxException on any error.
   */
  public static synchronized void stop() throws JRDFoxException {
    if (s_serverStarted) {
      LocalServer.stop();
      // The flag is cleared only if stop returns normally; if it throws, the server still counts
      // as started.
      s_serverStarted=false;
    }
  }
  
  // Extracts the bundled native library to a temporary file and loads it, falling back to the library path.
  private static synchronized void ensureRDFoxNativeLibraryLoaded() throws JRDFoxException {
    if (!s_nativeRDFoxLibraryLoaded) {
      String libraryShortName,libraryPathSuffix,libraryFileSuffix;
      String os=System.getProperty("os.name").toLowerCase();
      // The checks run in order "win" then "mac". Note that "darwin" also contains "win" and would
      // be treated as Windows.
      if (os.contains("win")) {
        libraryShortName="libRDFox";
        libraryPathSuffix="win64";
        libraryFileSuffix=".dll";
      }
      else {
        libraryShortName="RDFox";
        if (os.contains("mac")) {
          libraryPathSuffix="macOS";
          libraryFileSuffix=".dylib";
        }
        else {
          libraryPathSuffix="linux";
          libraryFileSuffix=".so";
        }
      }
      try {
        // The bundled resource is always named libRDFox plus the suffix; only the fallback
        // loadLibrary name differs by platform.
        try (InputStream is=LocalServer.class.getResourceAsStream("/tech/pelnevan/jrdfox/lib-"+libraryPathSuffix+"/libRDFox"+libraryFileSuffix)) {
          if (is==null)
            System.loadLibrary(libraryShortName);
          else {
            // The library is copied to a temp file because System.load needs a real filesystem
            // path, not a jar resource.
            File file=File.createTempFile("libRDFox",libraryFileSuffix);
            if (!file.exists())
              System.loadLibrary(libraryShortName);
            else {
              // deleteOnExit is registered before the library is written, so the copy is removed
              // on JVM exit even if writing it fails.
              file.deleteOnExit();
              try (OutputStream outputStream=new FileOutputStream(file)) {
                byte[] buffer=new byte[1024];
                for (int bytesRead;(bytesRead=is.read(buffer))!=-1;) 
                  outputStream.write(buffer,0,bytesRead);
              }
              System.load(file.getAbsolutePath());
            }
          }
        }
        // This is reached only if no IOException occurred. An UnsatisfiedLinkError from loading
        // propagates unchanged and leaves the flag false.
        s_nativeRDFoxLibraryLoaded=true;
      }
      catch (IOException e) {
        throw new JRDFoxException("The native RDFox library could not be loaded.",e);
      }
    }
  }

}
