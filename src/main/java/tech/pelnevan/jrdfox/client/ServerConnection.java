package tech.pelnevan.jrdfox.client;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * An interface representing server connection.
 * 
 */
public interface ServerConnection extends AutoCloseable {

	/**
	 * Users do not have access to the resource.
	 */
	public static final byte ACCESS_TYPE_NONE = 0;
	/**
	 * Users have read access to the resource.
	 */
	public static final byte ACCESS_TYPE_READ = 1;
	/**
	 * Users have read and write access to the resource.
	 */
	public static final byte ACCESS_TYPE_WRITE = 2;
	/**
	 * Users have grant access rights to the resource.
	 */
	public static final byte ACCESS_TYPE_GRANT = 4;

	/**
	 * Users have some type of access to the resource.
	 */
	public static final byte ACCESS_TYPE_STAR = (byte) 0x80;

	/**
	 * Closes this server connection, thus freeing any resources occupied by this connection.
	 * 
	 */
	@Override
	public void close();

	/**
	 * Creates a new connection that is associated with the same user, role and database.
	 * 
	 * @return A new server connection associated with the same user and database.
	 * @throws JRDFoxException If a new new connection cannot be created.
	 */
	public ServerConnection duplicate() throws JRDFoxException;

	/**
	 * Interrupts the current connection, causing any currently processing operations to be safely interrupted.
	 * 
	 * @throws JRDFoxException If the interruption does not occur.
	 */
	public void interrupt() throws JRDFoxException;

	/**
	 * @return The name of the current role.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public String getRoleName() throws JRDFoxException;

	/**
	 * Checks the password of the current role. If the password is not correct an exception is thrown.
	 * 
	 * @param password The password to check.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public void checkPassword(String password) throws JRDFoxException;

	/**
	 * @return The parameter values used to create the server. All unspecified parameters are assigned their default value.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public Map<String, String> getParameters() throws JRDFoxException;

	/**
	 * @return A string describing the version of the server.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public String getVersion() throws JRDFoxException;

	/**
	 * @return A string describing the GIT SHA of the server build.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public String getGitSHA() throws JRDFoxException;

	/**
	 * Get the current number of threads.
	 * 
	 * @return The number of threads currently used by JRDFox when importing data, adding rules, and materialising.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public int getNumberOfThreads() throws JRDFoxException;

	/**
	 * Set the number of threads.
	 * 
	 * @param numberOfThreads The number of threads to be used by JRDFox when importing data, adding rules, and materialising.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public void setNumberOfThreads(int numberOfThreads) throws JRDFoxException;

	/**
	 * Get information about the database components.
	 * 
	 * @param calculateSizes Should the number of facts in the component be computed?
	 * @return The information about the database components.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public ComponentInfo getComponentInfo(boolean calculateSizes) throws JRDFoxException;

	/**
	 * List the data stores.
	 * 
	 * @return The names of the data stores.
	 * @throws JRDFoxException If listing cannot be done.
	 */
	public List<String> listDataStores() throws JRDFoxException;

	/**
	 * Check if a data store exists.
	 * 
	 * @param dataStoreName The name of the data store.
	 * @return Whether the data store with this name exists. 
	 * @throws JRDFoxException If listing cannot be done.
	 */
	public boolean containsDataStore(String dataStoreName) throws JRDFoxException;

	/**
	 * Creates a data store with the given name and parameter assignments.
	 * 
	 * @param dataStoreName The name of the new data store.
	 * @param parameterAssignments The parameter values for the newly create data store.
	 * @throws JRDFoxException If the data store cannot be created.
	 */
	public void createDataStore(String dataStoreName, Map<String, String> parameterAssignments) throws JRDFoxException;

	/**
	 * Creates a data store and loads it from a stream.
	 * 
	 * @param name The name of the new data store.
	 * @param stream The stream to load from.
	 * @throws JRDFoxException If connection fails.
	 */
	public void loadDataStoreFromBinaryFormat(String name, InputStream stream) throws JRDFoxException;

	/**
	 * Creates a data store from a file.
	 * 
	 * @param name The name of the new data store.
	 * @param file The file from which the data store is to be loaded.
	 * @throws JRDFoxException If connection fails.
	 */
	public void loadDataStoreFromBinaryFormat(String name, File file) throws JRDFoxException;

	/**
	 * Creates a data store and loads it from a stream.
	 * 
	 * @param name The name of the new data store.
	 * @param stream The stream to load from.
	 * @param parameterAssignments The parameter values for the newly create data store.
	 * @throws JRDFoxException If the data store cannot be created.
	 */
	public void loadDataStoreFromBinaryFormat(String name, InputStream stream, Map<String, String> parameterAssignments) throws JRDFoxException;

	/**
	 * Creates a data store from a file.
	 * 
	 * @param name The name of the new data store.
	 * @param file The file from which the data store is to be loaded.
	 * @param parameterAssignments The parameter values for the newly create data store.
	 * @throws JRDFoxException If connection fails.
	 */
	public void loadDataStoreFromBinaryFormat(String name, File file, Map<String, String> parameterAssignments) throws JRDFoxException;

	/**
	 * Dumps a data store in a binary format to a stream.
	 * 
	 * @param name The name of the data store.
	 * @param stream The stream to save in.
	 * @param binaryDataFormat The binary format in which the saving should be performed.
	 * @throws JRDFoxException If connection fails.
	 */
	public void saveDataStoreToBinaryFormat(String name, OutputStream stream, BinaryDataStoreFormat binaryDataFormat) throws JRDFoxException;

	/**
	 * Dumps a data store in a binary format to a stream.
	 * 
	 * @param name The name of the data store.
	 * @param branch The branch of the data store.
	 * @param versionNumber The version of the data store.
	 * @param stream The stream to save in.
	 * @param binaryDataFormat The binary format in which the saving should be performed.
	 * @throws JRDFoxException If connection fails.
	 */
	public void saveDataStoreToBinaryFormat(String name, String branch, long versionNumber, OutputStream stream, BinaryDataStoreFormat binaryDataFormat) throws JRDFoxException;

	/**
	 * Dumps a data store in a binary format into a file.
	 * 
	 * @param name The name of the data store.
	 * @param file The file to save in.
	 * @param binaryDataFormat The binary format in which the saving should be performed.
	 * @throws JRDFoxException If connection fails.
	 */
	public void saveDataStoreToBinaryFormat(String name, File file, BinaryDataStoreFormat binaryDataFormat) throws JRDFoxException;

	/**
	 * Dumps a data store in a binary format into a file.
	 * 
	 * @param name The name of the data store.
	 * @param branch The branch of the data store.
	 * @param versionNumber The version of the data store.
	 * @param file The file to save in.
	 * @param binaryDataFormat The binary format in which the saving should be performed.
	 * @throws JRDFoxException If connection fails.
	 */
	public void saveDataStoreToBinaryFormat(String name, String branch, long versionNumber, File file, BinaryDataStoreFormat binaryDataFormat) throws JRDFoxException;

	/**
	 * Delete a data store.
	 * 
	 * @param dataStoreName The name of the data store.
	 * @throws JRDFoxException If connection fails.
	 */
	public void deleteDataStore(String dataStoreName) throws JRDFoxException;

	/**
	 * Delete a data store version created earlier.
	 * @param dataStoreName The name of the data store.
	 * @param branch The branch of the data store.
	 * @param versionNumber The version to be deleted.
	 * @throws JRDFoxException If connection fails.
	 */
	public void deleteDataStore(String dataStoreName, String branch, long versionNumber) throws JRDFoxException;

	/**
	 * @return A new connection to a data store with the given name. The data store must exist, otherwise an exception will be thrown.
	 * @param dataStoreName The name of the data store.
	 * @throws JRDFoxException If connection fails.
	 */
	public DataStoreConnection newDataStoreConnection(String dataStoreName) throws JRDFoxException;

	/**
	 * @return The names of all roles known to the server.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public List<String> listRoles() throws JRDFoxException;

	/**
	 * Creates a new role.
	 * 
	 * @param role The name of the new role.
	 * @param password The password of the new role.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public void createRole(String role, String password) throws JRDFoxException;

	/**
	 * Creates a new role.
	 * 
	 * @param role The name of the new role.
	 * @param password The password of the new role or hex representation of its hash.
	 * @param isPasswordHash Is password a hash?
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public void createRole(String role, String password, boolean isPasswordHash) throws JRDFoxException;

	/**
	 * Deletes a role.
	 * 
	 * @param roleName The name of the role.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public void deleteRole(String roleName) throws JRDFoxException;

	/**
	 * Change a role's password.
	 * 
	 * @param roleName The name of the role.
	 * @param password The new password of the role.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public void changeRolePassword(String roleName, String password) throws JRDFoxException;

	/**
	 * @return The password hash of the role.
	 * @param roleName The name of the role.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public String getRolePasswordHash(String roleName) throws JRDFoxException;

	/**
	 * Return all roles to which the given role has been granted.
	 * 
	 * @param roleName The name of the role.
	 * @return A list of all roles to which the given role belongs.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public List<String> listRoleMemberships(String roleName) throws JRDFoxException;

	/**
	 * Return all roles that belong to the given role.
	 * 
	 * @param roleName The name of the role.
	 * @return A list of all roles that belong to the given role.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public List<String> listRoleMembers(String roleName) throws JRDFoxException;

	/**
	 * Check whether a given role is a member of a given group.
	 * 
	 * @param roleName The name of the role whose membership in a grouo is being queried.
	 * @param groupName The name of the group.
	 * @return Whether the role is a member of a given group.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public boolean isMemberOf(String roleName, String groupName) throws JRDFoxException;

	/**
	 * Grant a role to a formerly ungranted role.
	 * 
	 * @param roleName The name of the role.
	 * @param grantedRoleName The name of the formerly ungranted role.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public void grantRole(String roleName, String grantedRoleName) throws JRDFoxException;

	/**
	 * Remove granting of a role to a given (formerly ungranted) role.
	 * 
	 * @param roleName The name of the role.
	 * @param grantedRoleName The name of the formerly ungranted role.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public void revokeRole(String roleName, String grantedRoleName) throws JRDFoxException;

	/**
	 * @return The privileges of the data store and functions held by a role. The privileges are represented as a map from resource names to access privileges.
	 * @param roleName The name of the role.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public Map<String, Byte> listPrivileges(String roleName) throws JRDFoxException;

	/**
	 * Grant a privilege to a role.
	 * 
	 * @param roleName The name of the role.
	 * @param resourceName The name of the resource.
	 * @param privileges Any combination of the {@link #ACCESS_TYPE_NONE}, {@link #ACCESS_TYPE_READ}, {@link #ACCESS_TYPE_WRITE}, or {@link #ACCESS_TYPE_GRANT} or {@link #ACCESS_TYPE_STAR}.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public void grantPrivileges(String roleName, String resourceName, byte privileges) throws JRDFoxException;

	/**
	 * Revoke a privilege from a role.
	 * 
	 * @param roleName The name of the role.
	 * @param resourceName The name of the resource.
	 * @param privileges Any combination of the {@link #ACCESS_TYPE_NONE}, {@link #ACCESS_TYPE_READ}, {@link #ACCESS_TYPE_WRITE}, or {@link #ACCESS_TYPE_GRANT} or {@link #ACCESS_TYPE_STAR}.
	 * @throws JRDFoxException If this connection interaction causes an error.
	 */
	public void revokePrivileges(String roleName, String resourceName, byte privileges) throws JRDFoxException;

}
