package tech.pelnevan.jrdfox.local;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import tech.pelnevan.jrdfox.client.BinaryDataStoreFormat;
import tech.pelnevan.jrdfox.client.ComponentInfo;
import tech.pelnevan.jrdfox.client.DataStoreConnection;
import tech.pelnevan.jrdfox.client.ServerConnection;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * <p>
 * Provides access to a local data store server via a server connection.
 * </p>
 * 
 */
public class LocalServerConnection implements ServerConnection {

    /**
     * Every native call receives the raw pointer explicitly because these methods are static and
     * hold no object state. A pointer of zero means the connection is closed, and every instance
     * method except close and the cached getters checks for zero with ensureValid first.
     */
    protected static native void nClose(long serverConnectionPtr);

    protected static native long nDuplicate(long serverConnectionPtr) throws JRDFoxException;

    protected static native void nInterrupt(long serverConnectionPtr) throws JRDFoxException;

    protected static native String nGetRoleName(long serverConnectionPtr) throws JRDFoxException;

    protected static native void nCheckPassword(long serverConnectionPtr,
                                              String passwordHash) throws JRDFoxException;

    protected static native String[] nDescribeServer(long serverConnectionPtr) throws JRDFoxException;

    protected static native int nGetNumberOfThreads(long serverConnectionPtr) throws JRDFoxException;

    protected static native void nSetNumberOfThreads(long serverConnectionPtr,
                                                   int numberOfThreads) throws JRDFoxException;

    protected static native ComponentInfo nGetComponentInfo(long serverConnectionPtr,
                                                          boolean detailed) throws JRDFoxException;

    protected static native String[] nListDataStores(long serverConnectionPtr) throws JRDFoxException;

    protected static native boolean nContainsDataStore(long serverConnectionPtr,
                                                     String dataStoreName) throws JRDFoxException;

    protected static native void nCreateDataStore(long serverConnectionPtr,
                                                String dataStoreName,
                                                String[] parameters) throws JRDFoxException;

    protected static native void nLoadDataStoreFromBinaryFormatStream(long serverConnectionPtr,
                                                                    String dataStoreName,
                                                                    InputStream stream) throws JRDFoxException;

    protected static native void nLoadDataStoreFromBinaryFormatFile(long serverConnectionPtr,
                                                                  String dataStoreName,
                                                                  String filePath) throws JRDFoxException;

    protected static native void nLoadDataStoreFromBinaryFormatStreamOverride(long serverConnectionPtr,
                                                                            String dataStoreName,
                                                                            InputStream stream,
                                                                            String[] parameters) throws JRDFoxException;

    protected static native void nLoadDataStoreFromBinaryFormatFileOverride(long serverConnectionPtr,
                                                                          String dataStoreName,
                                                                          String filePath,
                                                                          String[] parameters) throws JRDFoxException;

    protected static native void nSaveDataStoreToBinaryFormatStream(long serverConnectionPtr,
                                                                  String dataStoreName,
                                                                  OutputStream stream,
                                                                  int binaryDataStoreFormat) throws JRDFoxException;

    /**
     * Java overloads of native methods are bound to distinct JNI symbols that carry the argument
     * signature. Changing the parameter types here requires a matching change on the native side.
     */
    protected static native void nSaveDataStoreToBinaryFormatStream(long serverConnectionPtr,
                                                                  final String dataStoreName,
                                                                  final String targetDataStoreName,
                                                                  final long throttlingParameter,
                                                                  final OutputStream stream,
                                                                  final int binaryDataStoreFormat)
        throws JRDFoxException;


    protected static native void nSaveDataStoreToBinaryFormatFile(long serverConnectionPtr,
                                                                String dataStoreName,
                                                                String filePath,
                                                                int binaryDataStoreFormat)
        throws JRDFoxException;

    /**
     * This overload adds the target store name and the throttling parameter. It is bound
     * separately from the four-argument form above.
     */
    protected static native void nSaveDataStoreToBinaryFormatFile(long serverConnectionPtr,
                                                                final String dataStoreName,
                                                                final String targetDataStoreName,
                                                                final long throttlingParameter,
                                                                final String filePath,
                                                                final int binaryDataStoreFormat)
        throws JRDFoxException;

    protected static native void nDeleteDataStore(long serverConnectionPtr,
                                                String dataStoreName) throws JRDFoxException;

    /**
     * This overload adds a preserved version name and a throttling parameter. It binds to its own
     * JNI symbol.
     */
    protected static native void nDeleteDataStore(long serverConnectionPtr,
                                                final String dataStoreName,
                                                final String preserveDataStoreVersionName,
                                                final long throttlingParameter) throws JRDFoxException;

    protected static native long nNewDataStoreConnection(long serverConnectionPtr,
                                                       String dataStoreName) throws JRDFoxException;

    protected static native String[] nListRoles(long serverConnectionPtr) throws JRDFoxException;

    protected static native void nCreateRole(long serverConnectionPtr,
                                           String roleName,
                                           String passwordHash,
                                           boolean isLogin) throws JRDFoxException;

    protected static native void nDeleteRole(long serverConnectionPtr,
                                           String roleName) throws JRDFoxException;

    protected static native void nChangeRolePassword(long serverConnectionPtr,
                                                   String roleName,
                                                   String passwordHash) throws JRDFoxException;

    protected static native String nGetRolePasswordHash(long serverConnectionPtr,
                                                      String roleName) throws JRDFoxException;

    protected static native String[] nListRoleMemberships(long serverConnectionPtr,
                                                        String roleName) throws JRDFoxException;

    protected static native String[] nListRoleMembers(long serverConnectionPtr,
                                                    String roleName) throws JRDFoxException;

    protected static native boolean nIsMemberOf(long serverConnectionPtr,
                                              String roleName,
                                              String otherRoleName) throws JRDFoxException;

    protected static native void nGrantRole(long serverConnectionPtr,
                                          String roleName,
                                          String otherRoleName) throws JRDFoxException;

    protected static native void nRevokeRole(long serverConnectionPtr,
                                           String roleName,
                                           String otherRoleName) throws JRDFoxException;

    protected static native Map<String,Byte> nListPrivileges(long serverConnectionPtr,
                                                           String roleName) throws JRDFoxException;

    protected static native void nGrantPrivileges(long serverConnectionPtr,
                                                String roleName,
                                                String resourceName,
                                                byte privileges) throws JRDFoxException;

    protected static native void nRevokePrivileges(long serverConnectionPtr,
                                                 String roleName,
                                                 String resourceName,
                                                 byte privileges) throws JRDFoxException;

    /** The native JRDFox server connection. */
    protected long m_serverConnectionPtr;

    /** The JRDFox version of the server. */
    protected final String m_version;

    /** The GIT SHA of the server. */
    protected final String m_gitSHA;

    /** The parameters of the server. */
    protected final Map<String,String> m_parameters;

    /**
     * Ensure that the native server endpoint has not yet been closed.
     * 
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    protected final void ensureValid() throws JRDFoxException {
        // Zero is the only closed marker, and close() writes it. The check stops later calls from
        // passing a released native pointer back into native code.
        if (m_serverConnectionPtr == 0)
            throw new JRDFoxException("This server connection has been closed.");
    }

    /**
     * Create a local server connection.
     * 
     * @param serverConnectionPtr
     *            Native pointer of the server connection.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    protected LocalServerConnection(long serverConnectionPtr) throws JRDFoxException {
        // The pointer is stored before any native call so that the object owns it from this point
        // on. If nDescribeServer or the parsing below throws, this constructor does not close the
        // pointer. Closing it is left to the caller, as duplicate() does.
        m_serverConnectionPtr = serverConnectionPtr;
        // The description array is laid out as version at index 0, Git SHA at index 1, and server
        // parameters from index 2 onward. An array shorter than two elements fails here with an
        // ArrayIndexOutOfBoundsException rather than a JRDFoxException.
        String[] description = nDescribeServer(m_serverConnectionPtr);
        m_version = description[0];
        m_gitSHA = description[1];
        // Entries from index 2 onward are turned into a map by LocalServer.stringArrayToMap. For
        // example, six entries give a map built from the last four. The map is wrapped
        // unmodifiable, so callers of getParameters() cannot change it. Version, SHA and
        // parameters are read once here and never refreshed.
        m_parameters = Collections.unmodifiableMap(LocalServer.stringArrayToMap(description, 2));
    }

    /**
     * Close the server connection and release the resources it uses.
     */
    public void close() {
        // The zero check makes close() idempotent. A second call, or a call after a failed
        // duplicate, does nothing instead of releasing the native object twice.
        if (m_serverConnectionPtr != 0) {
            nClose(m_serverConnectionPtr);
            // The pointer is reset after nClose so that ensureValid rejects every later call on
            // this object.
            m_serverConnectionPtr = 0;
        }
    }

    /**
     * Duplicate this server connection.
     * 
     * @return The duplicated server connection.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public ServerConnection duplicate() throws JRDFoxException {
        // This checks that the source connection is open before nDuplicate runs. If nDuplicate
        // throws, no new native object exists yet, so there is nothing to release.
        ensureValid();
        long duplicatePtr = nDuplicate(m_serverConnectionPtr);
        // From here on, this method owns duplicatePtr until the constructor returns. Any failure
        // in between must release it, or the native connection leaks.
        try {
            return new LocalServerConnection(duplicatePtr);
        }
        catch (Throwable throwable) {
            // The new pointer is released with this class's own nClose because it is a server
            // connection.
            nClose(duplicatePtr);
            // JRDFoxException is rethrown unchanged so that callers keep the native error message.
            // Any other throwable is wrapped, which keeps the declared throws clause accurate.
            if (throwable instanceof JRDFoxException)
                throw (JRDFoxException) throwable;
            else
                throw new JRDFoxException("Error while duplicating the connection.", throwable);
        }
    }

    /**
     * Interrupt any work performed by operations performed on this server connection.
     * 
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void interrupt() throws JRDFoxException {
        ensureValid();
        // This acts on work started through this native connection. It is still rejected once the
        // connection is closed.
        nInterrupt(m_serverConnectionPtr);
    }

    /**
     * Return the name of the role with which the connection to the server was made.
     * 
     * @return The name of the role associated with this server connection.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public String getRoleName() throws JRDFoxException {
        ensureValid();
        return nGetRoleName(m_serverConnectionPtr);
    }

    /**
     * Check whether the given password corresponds to the role of this connection.
     * 
     * @param password
     *            The password to check.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void checkPassword(String password) throws JRDFoxException {
        ensureValid();
        // The argument is forwarded unchanged to the native parameter named passwordHash.
        nCheckPassword(m_serverConnectionPtr, password);
    }

    /**
     * Retrieve the parameters of the server.
     * 
     * @return The parameters of the server.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public Map<String,String> getParameters() throws JRDFoxException {
        // There is no ensureValid here. The cached map is returned even after close(), because it
        // was copied at construction.
        return m_parameters;
    }

    /**
     * Return the version of the server.
     * 
     * @return The version of the server.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public String getVersion() throws JRDFoxException {
        // This is the value captured at construction. It stays readable after close().
        return m_version;
    }

    /**
     * Return the GIT SHA of the server.
     * 
     * @return The GIT SHA of the server.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public String getGitSHA() throws JRDFoxException {
        // This is the value captured at construction. It stays readable after close().
        return m_gitSHA;
    }

    /**
     * Get the maximum number of threads that this server may use.
     * 
     * @return The maximum number of threads that this server may use.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public int getNumberOfThreads() throws JRDFoxException {
        ensureValid();
        return nGetNumberOfThreads(m_serverConnectionPtr);
    }

    /**
     * Set the maximum number of threads that this server may use.
     * 
     * @param numberOfThreads
     *            The maximum number of threads.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void setNumberOfThreads(int numberOfThreads) throws JRDFoxException {
        ensureValid();
        // No range check happens on the Java side. The value goes to native code unchanged.
        nSetNumberOfThreads(m_serverConnectionPtr, numberOfThreads);
    }

    /**
     * Returns meta-information about the currently running server.
     * 
     * @param detailed
     *            true if detailed information is required and false otherwise.
     * @return The component information.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public ComponentInfo getComponentInfo(boolean detailed) throws JRDFoxException {
        ensureValid();
        return nGetComponentInfo(m_serverConnectionPtr, detailed);
    }

    /**
     * Return the names of the data stores that exist in this server.
     * 
     * @return The names of the data stores that exist in this server.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public List<String> listDataStores() throws JRDFoxException {
        ensureValid();
        // Arrays.asList returns a fixed-size list backed by the native array. add and remove throw
        // UnsupportedOperationException, while set writes through to that array.
        return Arrays.asList(nListDataStores(m_serverConnectionPtr));
    }

    /**
     * Test whether a data store with the given name exists in this server.
     * 
     * @param dataStoreName
     *            The name of the data store to test.
     * @return Whether a data store with the given name exists in this server.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public boolean containsDataStore(String dataStoreName) throws JRDFoxException {
        ensureValid();
        return nContainsDataStore(m_serverConnectionPtr, dataStoreName);
    }

    /**
     * Create a data store with the given name.
     * 
     * @param dataStoreName
     *            The name of the data store to create.
     * @param dataStoreParameters
     *            The parameters with which the data store should be created.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void createDataStore(String dataStoreName, Map<String,String> dataStoreParameters) throws JRDFoxException {
        ensureValid();
        // Parameters reach native code as a flat String array built by
        // LocalServer.mapToStringArray, not as a Map.
        nCreateDataStore(m_serverConnectionPtr, dataStoreName, LocalServer.mapToStringArray(dataStoreParameters));
    }

    /**
     * Creates a data store with the given name, and instantiates its state to the state stored in the given stream.
     * 
     * @param dataStoreName
     *            The name of the data store to create.
     * @param inputStream
     *            The stream whose contents should be loaded into this server.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void loadDataStoreFromBinaryFormat(String dataStoreName, InputStream inputStream) throws JRDFoxException {
        ensureValid();
        nLoadDataStoreFromBinaryFormatStream(m_serverConnectionPtr, dataStoreName, inputStream);
    }

    /**
     * Creates a data store with the given name, and instantiates its state to the state stored in the given file.
     * 
     * @param dataStoreName
     *            The name of the data store to create.
     * @param file
     *            The file whose contents should be loaded into this server.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void loadDataStoreFromBinaryFormat(String dataStoreName, File file) throws JRDFoxException {
        ensureValid();
        // The File is converted to an absolute path so that native code receives a path that does
        // not depend on how it resolves relative names. A null file throws NullPointerException
        // before the native call.
        nLoadDataStoreFromBinaryFormatFile(m_serverConnectionPtr, dataStoreName, file.getAbsolutePath());
    }

    /**
     * Creates a data store with the given name, and instantiates its state to the state stored in the given stream.
     * 
     * @param dataStoreName
     *            The name of the data store to create.
     * @param inputStream
     *            The stream whose contents should be loaded into this server.
     * @param dataStoreParameters
     *            The parameters with which the data store should be created.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void loadDataStoreFromBinaryFormat(String dataStoreName,
                                          InputStream inputStream,
                                          Map<String,String> dataStoreParameters) throws JRDFoxException {
        ensureValid();
        // The Override native variant is chosen whenever parameters are supplied. The two-argument
        // form above calls the variant without them.
        nLoadDataStoreFromBinaryFormatStreamOverride(m_serverConnectionPtr,
                                                     dataStoreName,
                                                     inputStream,
                                                     LocalServer.mapToStringArray(dataStoreParameters));
    }

    /**
     * Creates a data store with the given name, and instantiates its state to the state stored in the given file.
     * 
     * @param dataStoreName
     *            The name of the data store to create.
     * @param file
     *            The file whose contents should be loaded into this server.
     * @param dataStoreParameters
     *            The parameters with which the data store should be created.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void loadDataStoreFromBinaryFormat(String dataStoreName,
                                          File file,
                                          Map<String,String> dataStoreParameters) throws JRDFoxException {
        ensureValid();
        // The file is passed as an absolute path and the parameters as a flat String array,
        // matching the stream variant above.
        nLoadDataStoreFromBinaryFormatFileOverride(m_serverConnectionPtr,
                                                   dataStoreName,
                                                   file.getAbsolutePath(),
                                                   LocalServer.mapToStringArray(dataStoreParameters));
    }

    /**
     * Saves the contents of a given data store into a stream in the binary format.
     * 
     * @param dataStoreName
     *            The name of the store to save.
     * @param outputStream
     *            The stream where the data should be saved.
     * @param format
     *            The file format to use.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void saveDataStoreToBinaryFormat(String dataStoreName,
                                            OutputStream outputStream,
                                            BinaryDataStoreFormat format) throws JRDFoxException {
        ensureValid();
        // The enum is sent to native code as its ordinal. Reordering or inserting constants in
        // BinaryDataStoreFormat changes the integer that native code receives. A null format
        // throws NullPointerException before the native call.
        nSaveDataStoreToBinaryFormatStream(m_serverConnectionPtr, dataStoreName, outputStream, format.ordinal());
    }

    /**
     * Saves the contents of a given data store into a stream in the binary format, using the given target data
     * store name and throttling parameter.
     * 
     * @param dataStoreName
     *            The name of the store to save.
     * @param targetDataStoreName
     *            The target data store name.
     * @param throttlingParameter
     *            The throttling parameter to use.
     * @param outputStream
     *            The stream where the data should be saved.
     * @param format
     *            Format to use for the serialization.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void saveDataStoreToBinaryFormat(String dataStoreName,
                                            String targetDataStoreName,
                                            long throttlingParameter,
                                            OutputStream outputStream,
                                            BinaryDataStoreFormat format) throws JRDFoxException {
        ensureValid();
        // The ordinal of format is passed in last position, matching the order of the six-argument
        // native overload.
        nSaveDataStoreToBinaryFormatStream(m_serverConnectionPtr,
                                          dataStoreName,
                                          targetDataStoreName,
                                          throttlingParameter,
                                          outputStream,
                                          format.ordinal());
    }

    /**
     * Saves the contents of a given data store into a file in the binary format.
     * 
     * @param dataStoreName
     *            The name of the store to save.
     * @param file
     *            The file where the data should be saved.
     * @param format
     *            the format for serialization
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void saveDataStoreToBinaryFormat(String dataStoreName,
                                            File file,
                                            BinaryDataStoreFormat format) throws JRDFoxException {
        ensureValid();
        // The file goes to native code as an absolute path, with the format as its ordinal.
        nSaveDataStoreToBinaryFormatFile(m_serverConnectionPtr, dataStoreName, file.getAbsolutePath(), format.ordinal());
    }

    /**
     * Saves the contents of a given data store into a file in the binary format, using the given target data
     * store name and throttling parameter.
     * 
     * @param dataStoreName
     *            The name of the store to save.
     * @param targetDataStoreName
     *            The target data store name.
     * @param throttlingParameter
     *            The throttling parameter to use.
     * @param file
     *            The file where the data should be saved.
     * @param format
     *            the format to use for the serialization.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void saveDataStoreToBinaryFormat(String dataStoreName,
                                            String targetDataStoreName,
                                            long throttlingParameter,
                                            File file,
                                            BinaryDataStoreFormat format) throws JRDFoxException {
        ensureValid();
        // The argument order must match the six-argument native overload. Here the path takes the
        // place of the stream.
        nSaveDataStoreToBinaryFormatFile(m_serverConnectionPtr,
                                        dataStoreName,
                                        targetDataStoreName,
                                        throttlingParameter,
                                        file.getAbsolutePath(),
                                        format.ordinal());
    }

    /**
     * Delete a given data store from this server.
     * 
     * @param dataStoreName
     *            The name of the data store to delete.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void deleteDataStore(String dataStoreName) throws JRDFoxException {
        ensureValid();
        nDeleteDataStore(m_serverConnectionPtr, dataStoreName);
    }

    /**
     * Deletes the specified data store from this server while preserving its current version under the given name.
     *
     * @param dataStoreName
     *            The name of the data store to delete.
     * @param preserveDataStoreVersionName
     *            The name to which the current data store version should be preserved.
     * @param throttlingParameter
     *            The throttling parameter to use.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void deleteDataStore(final String dataStoreName,
                                final String preserveDataStoreVersionName,
                                final long throttlingParameter) throws JRDFoxException {
        ensureValid();
        // Unlike the one-argument form, this overload keeps the current version under
        // preserveDataStoreVersionName while deleting the store.
        nDeleteDataStore(m_serverConnectionPtr, dataStoreName, preserveDataStoreVersionName, throttlingParameter);
    }

    /**
     * Create a connection to a given data store.
     * 
     * @param dataStoreName
     *            The name of the data store to connect to.
     * @return The connection to the named data store.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public DataStoreConnection newDataStoreConnection(String dataStoreName) throws JRDFoxException {
        ensureValid();
        long connectionPtr = nNewDataStoreConnection(m_serverConnectionPtr, dataStoreName);
        // The same ownership rule as in duplicate() applies here. connectionPtr belongs to this
        // method until the LocalDataStoreConnection constructor returns.
        try {
            return new LocalDataStoreConnection(dataStoreName, connectionPtr);
        }
        catch (Throwable throwable) {
            // This is a data store connection pointer, so it is released with
            // LocalDataStoreConnection.nClose and not with this class's nClose.
            LocalDataStoreConnection.nClose(connectionPtr);
            // JRDFoxException is passed through unchanged, and any other throwable is wrapped with
            // context.
            if (throwable instanceof JRDFoxException)
                throw (JRDFoxException) throwable;
            else
                throw new JRDFoxException("Error while creating a data store connection.", throwable);
        }
    }

    /**
     * Return the names of the roles that exist in this server.
     * 
     * @return The names of the roles that exist in this server.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public List<String> listRoles() throws JRDFoxException {
        ensureValid();
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove role names.
        return Arrays.asList(nListRoles(m_serverConnectionPtr));
    }

    /**
     * Create a role with the given name.
     * 
     * @param roleName
     *            The name of the role to create.
     * @param passwordHash
     *            The passwordHash to associate with the role.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void createRole(String roleName, String passwordHash) throws JRDFoxException {
        // The two-argument form always creates the role with isLogin set to false.
        createRole(roleName, passwordHash, false);
    }

    /**
     * Create a role with the given name.
     * 
     * @param roleName
     *            The name of the role to create.
     * @param passwordHash
     *            The passwordHash to associate with the role.
     * @param isLogin
     *            Whether the role can log in to the server.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void createRole(String roleName, String passwordHash, boolean isLogin) throws JRDFoxException {
        ensureValid();
        // The hash is passed through unchanged, with no checking on the Java side.
        nCreateRole(m_serverConnectionPtr, roleName, passwordHash, isLogin);
    }

    /**
     * Delete a role from this server.
     * 
     * @param roleName
     *            The name of the role to delete.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void deleteRole(String roleName) throws JRDFoxException {
        ensureValid();
        nDeleteRole(m_serverConnectionPtr, roleName);
    }

    /**
     * Change the password of a role.
     * 
     * @param roleName
     *            The name of the role to modify.
     * @param passwordHash
     *            The new passwordHash to associate with the role.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void changeRolePassword(String roleName, String passwordHash) throws JRDFoxException {
        ensureValid();
        nChangeRolePassword(m_serverConnectionPtr, roleName, passwordHash);
    }

    /**
     * Get the password hash of a role.
     * 
     * @param roleName
     *            The name of the role for which the password hash must be obtained.
     * @return The passwordHash associated with the role.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public String getRolePasswordHash(String roleName) throws JRDFoxException {
        ensureValid();
        return nGetRolePasswordHash(m_serverConnectionPtr, roleName);
    }

    /**
     * Return the names of the roles to which the role with the given name belongs.
     * 
     * @param roleName
     *            The name of the role for which to list the memberships.
     * @return The names of the roles to which the given role belongs.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public List<String> listRoleMemberships(String roleName) throws JRDFoxException {
        ensureValid();
        // Arrays.asList gives a fixed-size list backed by the returned array.
        return Arrays.asList(nListRoleMemberships(m_serverConnectionPtr, roleName));
    }

    /**
     * Return the names of the roles that belong to the role with the given name.
     * 
     * @param roleName
     *            The name of the role for which to list the members.
     * @return The names of the roles that belong to the given role.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public List<String> listRoleMembers(String roleName) throws JRDFoxException {
        ensureValid();
        // Arrays.asList gives a fixed-size list backed by the returned array.
        return Arrays.asList(nListRoleMembers(m_serverConnectionPtr, roleName));
    }

    /**
     * Test whether a role with the given name belongs to another role with the given name.
     * 
     * @param roleName
     *            The name of the role to test.
     * @param otherRoleName
     *            The name of the other role to test.
     * @return Whether the role belongs to the other role.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public boolean isMemberOf(String roleName, String otherRoleName) throws JRDFoxException {
        ensureValid();
        return nIsMemberOf(m_serverConnectionPtr, roleName, otherRoleName);
    }

    /**
     * Grant the role with the given name to another role with the given name.
     * 
     * @param roleName
     *            The name of the role to grant.
     * @param otherRoleName
     *            The name of the other role to grant the role to.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void grantRole(String roleName, String otherRoleName) throws JRDFoxException {
        ensureValid();
        nGrantRole(m_serverConnectionPtr, roleName, otherRoleName);
    }

    /**
     * Revoke a role with the given name from another role with the given name.
     * 
     * @param roleName
     *            The name of the role to revoke.
     * @param otherRoleName
     *            The name of the other role to revoke the role from.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void revokeRole(String roleName, String otherRoleName) throws JRDFoxException {
        ensureValid();
        nRevokeRole(m_serverConnectionPtr, roleName, otherRoleName);
    }

    /**
     * Return the granted privileges on resources associated with the given role.
     * 
     * @param roleName
     *            The name of the role for which to list the privileges.
     * @return The privileges of this role on resources.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public Map<String,Byte> listPrivileges(String roleName) throws JRDFoxException {
        ensureValid();
        // The map is returned as native code built it, without copying or wrapping. Its Byte
        // values use the same privilege encoding that grantPrivileges and revokePrivileges accept.
        return nListPrivileges(m_serverConnectionPtr, roleName);
    }

    /**
     * Grant the privileges to the given role on the given resource.
     * 
     * @param roleName
     *            The name of the role to grant the privileges to.
     * @param resourceName
     *            The name of the resource on which the specified privileges must be granted.
     * @param privileges
     *            The privileges to grant.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void grantPrivileges(String roleName, String resourceName, byte privileges) throws JRDFoxException {
        ensureValid();
        // The privileges byte is passed unchanged to native code.
        nGrantPrivileges(m_serverConnectionPtr, roleName, resourceName, privileges);
    }

    /**
     * Revoke privileges on a resource from the given role.
     * 
     * @param roleName
     *            The name of the role to revoke the privileges from.
     * @param resourceName
     *            The name of the resource on which the specified privileges must be revoked.
     * @param privileges
     *            The privileges to revoke.
     * @throws JRDFoxException
     *             Thrown in case of an error.
     */
    public void revokePrivileges(String roleName, String resourceName, byte privileges) throws JRDFoxException {
        ensureValid();
        // The privileges byte is passed unchanged to native code.
        nRevokePrivileges(m_serverConnectionPtr, roleName, resourceName, privileges);
    }

}
