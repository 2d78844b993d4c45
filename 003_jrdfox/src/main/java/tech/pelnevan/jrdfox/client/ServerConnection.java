package tech.pelnevan.jrdfox.client;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * A connection to a server.
 */
public interface ServerConnection extends AutoCloseable {

    /**
     * The access type that grants no privileges.
     */
    static final byte ACCESS_TYPE_NONE = 0;

    /**
     * The access type that grants the privilege to read the data store.
     */
    static final byte ACCESS_TYPE_READ = 1;

    /**
     * The access type that grants the privilege to modify the data store.
     */
    static final byte ACCESS_TYPE_WRITE = 2;

    /**
     * The access type that grants the privilege to grant privileges to other roles.
     */
    static final byte ACCESS_TYPE_GRANT = 4;

    /**
     * The access type that grants all possible privileges.
     */
    static final byte ACCESS_TYPE_STAR = (byte) 0x80;

    /**
     * Closes this connection.
     */
    @Override
    void close();

    /**
     * Interrupts the current operation on the server.
     */
    void interrupt() throws JRDFoxException;

    /**
     * Returns the agent name of the client used by the server.
     * 
     * @return
     *         the agent name of the client used by the server.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    String getAgentName() throws JRDFoxException;

    /**
     * Creates a duplicate of this connection.
     * 
     * @return
     *         a new connection that duplicates this connection.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    ServerConnection duplicate() throws JRDFoxException;

    /**
     * Obtains the parameters of the server.
     * 
     * @return
     *         the parameters of the server
     * @throws JRDFoxException
     *             if an error occurs.
     */
    Map<String, String> getParameters() throws JRDFoxException;

    /**
     * Returns the version of RDFox to which this server belongs.
     * 
     * @return
     *         the version of RDFox to which this server belongs.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    String getRDFoxVersion() throws JRDFoxException;

    /**
     * Returns the Git commit SHA of RDFox.
     * 
     * @return
     *         the Git commit SHA of RDFox
     * @throws JRDFoxException
     *             if an error occurs.
     */
    String getRDFoxGitSHA() throws JRDFoxException;

    /**
     * Returns the license message of the server.
     * 
     * @return
     *         the license message of the server.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    String getLicenseMessage() throws JRDFoxException;

    /**
     * Obtains the memory use of the server in bytes.
     * 
     * @return
     *         an array containing the maximum allowed memory use and the current memory use.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    long[] getMemoryUse() throws JRDFoxException;

    /**
     * Adjusts the maximum memory use of the server in bytes.
     * 
     * @param maxMemoryUse
     *            the maximum allowed memory use.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void setMaxMemoryUse(long maxMemoryUse) throws JRDFoxException;

    /**
     * Returns the number of threads used by the server.
     * 
     * @return
     *         the number of threads used by the server.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    int getNumberOfThreads() throws JRDFoxException;

    /**
     * Sets the number of threads used by the server.
     * 
     * @param numberOfThreads
     *            the number of threads used by the server.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void setNumberOfThreads(int numberOfThreads) throws JRDFoxException;

    /**
     * Gets the version identifier of the server.
     * 
     * 
     * @return
     *         the server's version identifier.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    int getServerVersion() throws JRDFoxException;

    /**
     * Checks the integrity of the server.
     * 
     * @param checkIntegrityLevel
     *            the level of the integrity checks.
     * @param out
     *            an output stream to write messages to.
     * @return
     *         the result of the integrity checks.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    boolean checkIntegrity(int checkIntegrityLevel, OutputStream out) throws JRDFoxException;

    /**
     * Returns information about the components of the server.
     * 
     * @param detailed
     *            whether a detailed description is requested.
     * @return
     *         the component information of the server.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    ComponentInfo getComponentInfo(boolean detailed) throws JRDFoxException;

    /**
     * Checks whether API logging is enabled on the server.
     * 
     * @return
     *         {@code true} if API logging is enabled, {@code false} otherwise.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    boolean getAPILoggingEnabled() throws JRDFoxException;

    /**
     * Sets whether API logging is enabled on the server.
     * 
     * @param enabled
     *            whether or not API logging should be enabled.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void setAPILoggingEnabled(boolean enabled) throws JRDFoxException;

    /**
     * Gets the server directory where API logs are stored.
     * 
     * @return
     *         the server directory where API logs are stored.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    String getAPILoggingDirectory() throws JRDFoxException;

    /**
     * Sets the directory where API logs are stored.
     * 
     * @param newAPILoggingDirectory
     *            the new directory where API logs are stored.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void setAPILoggingDirectory(String newAPILoggingDirectory) throws JRDFoxException;

    /**
     * Returns the current limit for input recording of API logging.
     * 
     * @return
     *         the current limit for input recording.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    long getAPILoggingInputRecordingLimit() throws JRDFoxException;

    /**
     * Sets the limit for input recording of API logging.
     * 
     * @param newAPILoggingInputRecordingLimit
     *            the new limit.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void setAPILoggingInputRecordingLimit(long newAPILoggingInputRecordingLimit) throws JRDFoxException;

    /**
     * Returns the data stores found on the server at the moment.
     * 
     * @return
     *         the data stores found on the server at the moment.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    Map<String, Optional<DataStoreInfo>> listDataStores() throws JRDFoxException;

    /**
     * Checks if a data store with the given name exists on the server.
     *
     * @param dataStoreName
     *            the name of the data store.
     * @return
     *         {@code true} if a data store with the given name exists on the server, and
     *         {@code false} otherwise.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    boolean containsDataStore(final String dataStoreName) throws JRDFoxException;
    
    /**
     * Returns information about the data store with the given name.
     * 
     * @param dataStoreName
     *            the name of the data store.
     * @return
     *         information about the data store.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    DataStoreInfo describeDataStore(String dataStoreName) throws JRDFoxException;

    /**
     * Creates a new data store with a given name and parameters.
     * 
     * @param dataStoreName
     *            the name of the data store.
     * @param parameters
     *            the parameters of the data store.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void createDataStore(String dataStoreName, Map<String, String> parameters) throws JRDFoxException;

    /**
     * Creates a new data store from its serialization in an input stream.
     * 
     * @param dataStoreName
     *            the name of the data store.
     * @param in
     *            the input from which the data store should be read.
     * @param userName
     *            the name of the user.
     * @param password
     *            the password of the user.
     * @param parameters
     *            the parameters of the data store.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void loadDataStoreFromBinaryFormat(String dataStoreName, InputStream in, String userName, String password,
            Map<String, String> parameters) throws JRDFoxException;

    /**
     * Creates a new data store from its serialization in a file.
     * 
     * @param dataStoreName
     *            the name of the data store.
     * @param dataStoreFile
     *            the file to read the data store from.
     * @param userName
     *            the name of the user.
     * @param password
     *            the password of the user.
     * @param parameters
     *            the parameters of the data store.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void loadDataStoreFromBinaryFormat(String dataStoreName, File dataStoreFile, String userName, String password,
            Map<String, String> parameters) throws JRDFoxException;

    /**
     * Saves the data store with the given name to the given output stream.
     * 
     * @param dataStoreName
     *            the name of the data store.
     * @param out
     *            the output to write the data store to.
     * @param userName
     *            the name of the user.
     * @param password
     *            the password of the user.
     * @param binaryDataStoreFormat
     *            the format in which the data store should be serialized.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void saveDataStoreToBinaryFormat(String dataStoreName, OutputStream out, String userName, String password, BinaryDataStoreFormat binaryDataStoreFormat) throws JRDFoxException;

    /**
     * Saves the data store with the given name to the given output stream.
     * 
     * @param dataStoreName
     *            the name of the data store.
     * @param out
     *            the output to write the data store to.
     * @param userName
     *            the name of the user.
     * @param password
     *            the password of the user.
     * @param binaryDataStoreFormat
     *            the format in which the data store should be serialized.
     * @param dataStoreStartMonitor
     *            a {@code DataStoreOperationStartMonitor} that is called when this operation is
     *            about to start.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void saveDataStoreToBinaryFormat(String dataStoreName, OutputStream out, String userName, String password, BinaryDataStoreFormat binaryDataStoreFormat, DataStoreOperationStartMonitor dataStoreStartMonitor) throws JRDFoxException;

    /**
     * Saves the data store with the given name to the given file.
     * 
     * @param dataStoreName
     *            the name of the data store.
     * @param dataStoreFile
     *            the file to write the data store to.
     * @param userName
     *            the name of the user.
     * @param password
     *            the password of the user.
     * @param binaryDataStoreFormat
     *            the format in which the data store should be serialized.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void saveDataStoreToBinaryFormat(String dataStoreName, File dataStoreFile, String userName, String password, BinaryDataStoreFormat binaryDataStoreFormat) throws JRDFoxException;

    /**
     * Saves the data store with the given name to the given file.
     * 
     * @param dataStoreName
     *            the name of the data store.
     * @param dataStoreFile
     *            the file to write the data store to.
     * @param userName
     *            the name of the user.
     * @param password
     *            the password of the user.
     * @param binaryDataStoreFormat
     *            the format in which the data store should be serialized.
     * @param dataStoreStartMonitor
     *            a {@code DataStoreOperationStartMonitor} that is called when this operation is
     *            about to start.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void saveDataStoreToBinaryFormat(String dataStoreName, File dataStoreFile, String userName, String password, BinaryDataStoreFormat binaryDataStoreFormat, DataStoreOperationStartMonitor dataStoreStartMonitor) throws JRDFoxException;

    /**
     * Deletes the data store with the given name on the server.
     * 
     * @param dataStoreName
     *            the name of the data store.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void deleteDataStore(String dataStoreName) throws JRDFoxException;

    /**
     * Deletes the data store with the given name on the server.
     * 
     * @param dataStoreName
     *            the name of the data store.
     * @param dataStoreStartMonitor
     *            a {@code DataStoreOperationStartMonitor} that is called when this operation is
     *            about to start.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void deleteDataStore(String dataStoreName, DataStoreOperationStartMonitor dataStoreStartMonitor) throws JRDFoxException;

    /**
     * Returns whether the data store with the given name on the server is online.
     * 
     * @param dataStoreName
     *            the name of the data store.
     * @return
     *         whether the data store with the given name on the server is online.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    boolean isDataStoreOnline(String dataStoreName) throws JRDFoxException;

    /**
     * Brings the data store with the given name online on the server.
     * 
     * @param dataStoreName
     *            the name of the data store.
     * @return
     *         whether the data store has been brought online on the server.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    boolean bringDataStoreOnline(String dataStoreName) throws JRDFoxException;

    /**
     * Brings the data store with the given name offline on the server.
     * 
     * @param dataStoreName
     *            the name of the data store.
     * @return
     *         request result.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    OfflineRequestResult bringDataStoreOffline(String dataStoreName) throws JRDFoxException;

    /**
     * Obtains a DataStoreConnection for the data store with the given name to interact with.
     * 
     * @param dataStoreName
     *            the name of the data store.
     * @return
     *         a DataStoreConnection for interacting with the data store.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    DataStoreConnection newDataStoreConnection(String dataStoreName) throws JRDFoxException;

    /**
     * Returns the list of all roles on the server.
     * 
     * @return
     *         the list of all roles on the server.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    List<String> listRoles() throws JRDFoxException;

    /**
     * Creates a new role.
     * 
     * @param roleName
     *            the name of the role.
     * @param password
     *            the password of the role.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void createRole(String roleName, String password) throws JRDFoxException;

    /**
     * Creates a new role.
     * 
     * @param roleName
     *            the name of the role.
     * @param passwordType
     *            the type of the {@code passwordSpecification}.
     * @param passwordSpecification
     *            the password specification: this is either the plain text password, or the hashed
     *            password.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void createRole(String roleName, PasswordSpecificationType passwordType, String passwordSpecification) throws JRDFoxException;

    /**
     * Deletes an existing role.
     * 
     * @param roleName
     *            the name of the role.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void deleteRole(String roleName) throws JRDFoxException;

    /**
     * Changes the password of an existing role.
     * 
     * @param roleName
     *            the name of the role.
     * @param newRolePassword
     *            the password of the role.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    void changeRolePassword(String roleName, String newRolePassword) throws JRDFoxException;

    /**
     * Returns the password hash of a role.
     * 
     * @param roleName
     *            the name of the role.
     * @return
     *         the password hash of a role.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    String getRolePasswordHash(String roleName) throws JRDFoxException;

    /**
     * Lists all roles that a role belongs to.
     * 
     * @param roleName
     *            the name of the role.
     * @return
     *         the list of all roles the role belongs to.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    List<String> listRoleMemberships(String roleName) throws JRDFoxException;

    /**
     * Lists all roles that belong to a role.
     * 
     * @param roleName
     *            the name of the role.
     * @return
     *         the list of all roles that belong to the role.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    List<String> listRoleMembers(String roleName) throws JRDFoxException;

    /**
     * Checks if a role belongs to another role.
     * 
     * @param roleName1
     *            the name of the role.
     * @param roleName2
     *            the name of the other role.
     * @return
     *            {@code true} if the role belongs to the other role
     * @throws JRDFoxException
     *             if an error occurs.
     */
    boolean isMemberOf(String roleName1, String roleName2) throws JRDFoxException;

    /**
     * Adds a role to the role membership of another role.
     * 
     * @param roleName
     *            the name of the role.
     * @param smallerRoleName
     *            the name of the role that is to be added to the role membership of the first role.
     * @return
     *         whether the role membership was changed.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    boolean grantRole(String roleName, String smallerRoleName) throws JRDFoxException;

    /**
     * Removes a role from the role membership of another role.
     * 
     * @param roleName
     *            the name of the role.
     * @param smallerRoleName
     *            the name of the role that is to be removed from the role membership of the first
     *            role.
     * @return
     *         whether the role membership was changed.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    boolean revokeRole(String roleName, String smallerRoleName) throws JRDFoxException;

    /**
     * Lists all privileges that a role has.
     *
     * The result is a map where each key is the name of a data store, and each value is the bit
     * vector of privileges (see {@link #grantPrivileges}) that the role has on the data store.
     *
     * @param roleName
     *            the name of the role.
     * @return
     *         the map of all privileges that the role has.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    Map<String, Byte> listPrivileges(String roleName) throws JRDFoxException;

    /**
     * Grants privileges to a role for a particular data store.
     * 
     * @param roleName
     *            the name of the role.
     * @param dataStoreName
     *            the name of the data store.
     * @param accessType
     *            is a bit vector of {@link #ACCESS_TYPE_READ},  {@link #ACCESS_TYPE_WRITE},
     *            {@link #ACCESS_TYPE_GRANT}.
     * @return
     *            {@code true} if there has been a change,
     *            {@code false} otherwise.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    boolean grantPrivileges(String roleName, String dataStoreName, byte accessType) throws JRDFoxException;

    /**
     * Revokes privileges from a role for a particular data store.
     * 
     * @param roleName
     *            the name of the role.
     * @param dataStoreName
     *            the name of the data store.
     * @param accessType
     *            is a bit vector of {@link #ACCESS_TYPE_READ},  {@link #ACCESS_TYPE_WRITE},
     *            {@link #ACCESS_TYPE_GRANT}.
     * @return
     *            {@code true} if there has been a change,
     *            {@code false} otherwise.
     * @throws JRDFoxException
     *             if an error occurs.
     */
    boolean revokePrivileges(String roleName, String dataStoreName, byte accessType) throws JRDFoxException;

}
