/*
 * Declares the operations of a connection to a whole server, as returned by
 * ConnectionFactory.newServerConnection: server settings, data store management with binary save
 * and load, opening data store connections, and roles with their privileges. Every method except
 * close declares the checked JRDFoxException.
 */
package tech.pelnevan.jrdfox.client;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

public interface ServerConnection extends AutoCloseable {

	/**
	 * Access types are single bits in a byte; combinations are ORed and need a cast back, for
	 * example (byte)(ACCESS_TYPE_READ | ACCESS_TYPE_WRITE) is 0x03.
	 */
	public static byte ACCESS_TYPE_NONE=0x00;
	public static byte ACCESS_TYPE_READ=0x01;
	public static byte ACCESS_TYPE_WRITE=0x02;
	public static byte ACCESS_TYPE_GRANT=0x04;
	/**
	 * The cast is required because 0x80 does not fit a signed byte; the stored value is -128.
	 */
	public static byte ACCESS_TYPE_STAR=(byte)0x80;

	/**
	 * Redeclared without a throws clause, so try-with-resources needs no catch for closing.
	 */
	public void close();

	public void interrupt() throws JRDFoxException;
	public String getAgentName() throws JRDFoxException;
	/**
	 * Returns another AutoCloseable connection that can be managed in its own try-with-resources
	 * block.
	 */
	public ServerConnection duplicate() throws JRDFoxException;
	public Map<String,String> getParameters() throws JRDFoxException;
	public String getVersion() throws JRDFoxException;
	public String getGitSHA() throws JRDFoxException;
	public long[] getMemoryUse() throws JRDFoxException;
	public void setMaxMemoryUse(long maxMemoryUse) throws JRDFoxException;
	public int getNumberOfThreads() throws JRDFoxException;
	public void setNumberOfThreads(int numberOfThreads) throws JRDFoxException;
	public ComponentInfo getComponentInfo(boolean onlyLoadedComponents) throws JRDFoxException;
	public List<DataStoreInfo> listDataStores() throws JRDFoxException;
	public boolean containsDataStore(String dataStoreName) throws JRDFoxException;
	public DataStoreInfo describeDataStore(String dataStoreName) throws JRDFoxException;
	public void createDataStore(String dataStoreName,Map<String,String> parameters) throws JRDFoxException;
	public void loadDataStoreFromBinaryFormat(String dataStoreName,InputStream inputStream,String type,String type2,Map<String,String> parameters) throws JRDFoxException;
	public void loadDataStoreFromBinaryFormat(String dataStoreName,File file,String type,String type2,Map<String,String> parameters) throws JRDFoxException;
	public void saveDataStoreToBinaryFormat(String dataStoreName,OutputStream outputStream,String type,String type2,BinaryDataStoreFormat dataStoreFormat) throws JRDFoxException;
	/**
	 * Adds a unique ID and a version to the overload above; the File overloads below follow the
	 * same pattern.
	 */
	public void saveDataStoreToBinaryFormat(String dataStoreName,String dataStoreUniqueID,long dataStoreVersion,OutputStream outputStream,String type,String type2,BinaryDataStoreFormat dataStoreFormat) throws JRDFoxException;
	public void saveDataStoreToBinaryFormat(String dataStoreName,File file,String type,String type2,BinaryDataStoreFormat dataStoreFormat) throws JRDFoxException;
	public void saveDataStoreToBinaryFormat(String dataStoreName,String dataStoreUniqueID,long dataStoreVersion,File file,String type,String type2,BinaryDataStoreFormat dataStoreFormat) throws JRDFoxException;
	public void deleteDataStore(String dataStoreName) throws JRDFoxException;
	/**
	 * Like the save overloads, this variant takes a unique ID and a version alongside the name.
	 */
	public void deleteDataStore(String dataStoreName,String dataStoreUniqueID,long dataStoreVersion) throws JRDFoxException;
	public boolean isDataStoreOnline(String dataStoreName) throws JRDFoxException;
	public boolean bringDataStoreOnline(String dataStoreName) throws JRDFoxException;
	public boolean bringDataStoreOffline(String dataStoreName) throws JRDFoxException;
	/**
	 * Yields a DataStoreConnection through this server connection rather than through
	 * ConnectionFactory.
	 */
	public DataStoreConnection newDataStoreConnection(String dataStoreName) throws JRDFoxException;
	public List<String> listRoles() throws JRDFoxException;
	public void createRole(String roleName,String password) throws JRDFoxException;
	/**
	 * The two-argument createRole above omits login.
	 */
	public void createRole(String roleName,String password,boolean login) throws JRDFoxException;
	public void deleteRole(String roleName) throws JRDFoxException;
	public void changeRolePassword(String roleName,String password) throws JRDFoxException;
	public String getRolePasswordHash(String roleName) throws JRDFoxException;
	public List<String> listRoleMemberships(String roleName) throws JRDFoxException;
	public List<String> listRoleMembers(String roleName) throws JRDFoxException;
	public boolean isMemberOf(String roleName,String groupName) throws JRDFoxException;
	public boolean grantRole(String roleName,String granteeRoleName) throws JRDFoxException;
	public boolean revokeRole(String roleName,String granteeRoleName) throws JRDFoxException;
	/**
	 * Privilege values come back as Byte, so test a bit with a mask, for example (value &
	 * ACCESS_TYPE_WRITE) != 0.
	 */
	public Map<String,Byte> listPrivileges(String roleName) throws JRDFoxException;
	/**
	 * accessType is one byte, so several access types must be ORed and cast to byte before the
	 * call.
	 */
	public boolean grantPrivileges(String roleName,String resourceName,byte accessType) throws JRDFoxException;
	public boolean revokePrivileges(String roleName,String resourceName,byte accessType) throws JRDFoxException;

}
