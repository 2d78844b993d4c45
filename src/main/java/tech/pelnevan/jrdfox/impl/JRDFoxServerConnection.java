/*
 * Wraps a native RDFox server-connection handle, held as a long, and exposes server administration
 * through it: server description, memory and thread settings, API logging, data store lifecycle,
 * binary load and save, and roles and privileges. Most public methods wrap one native call between
 * markUsedEnsureValid and markUnused. These claim and release an atomic in-use flag, and they
 * reject the call if another operation holds the flag or the handle is zero. close, interrupt and
 * duplicate lock on the instance instead. The server description is fetched once, cached, and then
 * serves four getters.
 */
package tech.pelnevan.jrdfox.impl;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import tech.pelnevan.jrdfox.client.BinaryDataStoreFormat;
import tech.pelnevan.jrdfox.client.ComponentInfo;
import tech.pelnevan.jrdfox.client.DataStoreConnection;
import tech.pelnevan.jrdfox.client.DataStoreInfo;
import tech.pelnevan.jrdfox.client.DataStoreOperationStartMonitor;
import tech.pelnevan.jrdfox.client.OfflineRequestResult;
import tech.pelnevan.jrdfox.client.PasswordSpecificationType;
import tech.pelnevan.jrdfox.client.ServerConnection;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * Overlapping operations are refused rather than queued: a second thread that calls while the flag
 * is held gets an exception immediately. Only interrupt and duplicate can run alongside an active
 * operation, because they take the monitor and not the flag.
 */
public class JRDFoxServerConnection implements ServerConnection {

    /**
     * Each native takes the raw handle as its first argument. Callers check it against zero before
     * calling, because zero is the closed marker set by close.
     */
    protected static native void nClose(long serverConnectionPtr);

    protected static native void nInterrupt(long serverConnectionPtr) throws JRDFoxException;

    protected static native String nGetAgentName(long serverConnectionPtr) throws JRDFoxException;

    protected static native void nCheckPassword(long serverConnectionPtr, String password) throws JRDFoxException;

    protected static native long nDuplicate(long serverConnectionPtr) throws JRDFoxException;

    protected static native String[] nDescribeServer(long serverConnectionPtr) throws JRDFoxException;

    protected static native long[] nGetMemoryUse(long serverConnectionPtr) throws JRDFoxException;

    protected static native void nSetMaxMemoryUse(long serverConnectionPtr, long maxMemoryUse) throws JRDFoxException;

    protected static native int nGetNumberOfThreads(long serverConnectionPtr) throws JRDFoxException;

    protected static native void nSetNumberOfThreads(long serverConnectionPtr, int numberOfThreads) throws JRDFoxException;

    protected static native int nGetServerVersion(long serverConnectionPtr) throws JRDFoxException;

    /**
     * The native side writes its integrity report to the given OutputStream, and the boolean
     * result is passed through unchanged.
     */
    protected static native boolean nCheckIntegrity(long serverConnectionPtr, int integrityCheckLevel, OutputStream outputStream) throws JRDFoxException;

    protected static native ComponentInfo nGetComponentInfo(long serverConnectionPtr, boolean showBreakdown) throws JRDFoxException;

    protected static native boolean nGetAPILoggingEnabled(long serverConnectionPtr) throws JRDFoxException;

    protected static native void nSetAPILoggingEnabled(long serverConnectionPtr, boolean enabled) throws JRDFoxException;

    protected static native String nGetAPILoggingDirectory(long serverConnectionPtr) throws JRDFoxException;

    protected static native void nSetAPILoggingDirectory(long serverConnectionPtr, String APILoggingDirectory) throws JRDFoxException;

    protected static native long nGetAPILoggingInputRecordingLimit(long serverConnectionPtr) throws JRDFoxException;

    protected static native void nSetAPILoggingInputRecordingLimit(long serverConnectionPtr, long APILoggingInputRecordingLimit) throws JRDFoxException;

    protected static native Map<String, Optional<DataStoreInfo>> nListDataStores(long serverConnectionPtr) throws JRDFoxException;

    protected static native boolean nContainsDataStore(long serverConnectionPtr, String dataStoreName) throws JRDFoxException;

    protected static native DataStoreInfo nDescribeDataStore(long serverConnectionPtr, String dataStoreName) throws JRDFoxException;

    protected static native void nCreateDataStore(long serverConnectionPtr, String dataStoreName, String[] parameters) throws JRDFoxException;

    protected static native void nLoadDataStoreFromBinaryFormatStream(long serverConnectionPtr, String dataStoreName, InputStream stream, String baseIRI, String defaultGraphName, String[] namespaces) throws JRDFoxException;

    protected static native void nLoadDataStoreFromBinaryFormatFile(long serverConnectionPtr, String dataStoreName, String fileName, String baseIRI, String defaultGraphName, String[] namespaces) throws JRDFoxException;

    /**
     * The format arrives as the ordinal of BinaryDataStoreFormat. The start monitor may be null,
     * and the overloads without a monitor pass exactly that.
     */
    protected static native void nSaveDataStoreToBinaryFormatStream(long serverConnectionPtr, String dataStoreName, OutputStream stream, String defaultBase, String defaultGraphName, int format, DataStoreOperationStartMonitor startMonitor) throws JRDFoxException;

    protected static native void nSaveDataStoreToBinaryFormatFile(long serverConnectionPtr, String dataStoreName, String fileName, String defaultBase, String defaultGraphName, int format, DataStoreOperationStartMonitor startMonitor) throws JRDFoxException;

    protected static native void nDeleteDataStore(long serverConnectionPtr, String dataStoreName, DataStoreOperationStartMonitor startMonitor) throws JRDFoxException;

    protected static native boolean nIsDataStoreOnline(long serverConnectionPtr, String dataStoreName) throws JRDFoxException;

    protected static native boolean nBringDataStoreOnline(long serverConnectionPtr, String dataStoreName) throws JRDFoxException;

    protected static native OfflineRequestResult nBringDataStoreOffline(long serverConnectionPtr, String dataStoreName) throws JRDFoxException;

    protected static native long nNewDataStoreConnection(long serverConnectionPtr, String dataStoreName) throws JRDFoxException;

    protected static native String[] nListRoles(long serverConnectionPtr) throws JRDFoxException;

    /**
     * The password specification type crosses as an enum ordinal, so the order of
     * PasswordSpecificationType constants must match what the native side expects.
     */
    protected static native void nCreateRole(long serverConnectionPtr, String roleName, int passwordSpecificationType, String password) throws JRDFoxException;

    protected static native void nDeleteRole(long serverConnectionPtr, String roleName) throws JRDFoxException;

    protected static native void nChangeRolePassword(long serverConnectionPtr, String roleName, String newPassword) throws JRDFoxException;

    protected static native String nGetRolePasswordHash(long serverConnectionPtr, String roleName) throws JRDFoxException;

    protected static native String[] nListRoleMemberships(long serverConnectionPtr, String roleName) throws JRDFoxException;

    protected static native String[] nListRoleMembers(long serverConnectionPtr, String roleName) throws JRDFoxException;

    protected static native boolean nIsMemberOf(long serverConnectionPtr, String roleName, String ancestorRoleName) throws JRDFoxException;

    protected static native boolean nGrantRole(long serverConnectionPtr, String roleToBeGranted, String granteeRole) throws JRDFoxException;

    protected static native boolean nRevokeRole(long serverConnectionPtr, String roleName, String granteeRole) throws JRDFoxException;

    /**
     * Privileges are carried per resource name as a byte bit mask. The grant and revoke natives
     * take the same kind of mask for a single resource.
     */
    protected static native Map<String, Byte> nListPrivileges(long serverConnectionPtr, String roleName) throws JRDFoxException;

    protected static native boolean nGrantPrivileges(long serverConnectionPtr, String roleName, String privilegedResource, byte privilegeMask) throws JRDFoxException;

    protected static native boolean nRevokePrivileges(long serverConnectionPtr, String roleName, String privilegedResource, byte privilegeMask) throws JRDFoxException;

    /**
     * Zero means closed. The field is not volatile. It is written only in close, while the flag is
     * held, and the flag is then released with release semantics. A caller that later acquires the
     * flag therefore observes the zero.
     */
    protected long m_serverConnectionPtr;
    /**
     * Null until the first getServerInfo call succeeds. It is volatile so that the unlocked
     * fast-path read sees a fully built ServerInfo.
     */
    protected volatile ServerInfo m_serverInfo;
    /**
     * True while an operation owns the native handle. It is always set with acquire semantics and
     * cleared with release semantics.
     */
    protected final AtomicBoolean m_inUse;

    /**
     * compareAndExchangeAcquire returns the witness value. If it returns true, another operation
     * already holds the flag, so this throws without touching it. On the closed path the flag was
     * just taken, so it is released before throwing; otherwise the connection would stay marked
     * busy forever. Callers may enter their try/finally and call markUnused only after this
     * returns normally.
     */
    protected final void markUsedEnsureValid() throws JRDFoxException {
    	if (m_inUse.compareAndExchangeAcquire(false, true))
    		throw new JRDFoxException("An operation (most likely initiated from another thread) is currently active on this server connection.");
    	if (m_serverConnectionPtr == 0) {
    		m_inUse.setRelease(false);
    		throw new JRDFoxException("This server connection has been closed.");	
    	}    		
    }

    /**
     * The release store publishes everything the operation wrote before the next caller acquires
     * the flag.
     */
    protected final void markUnused() {
		m_inUse.setRelease(false);
    }
    
    /**
     * This is double-checked caching. The volatile field is read once without the flag, and the
     * flag is taken only when the cache is empty. Once cached, the value is returned without any
     * native call or closed check, so the four info getters keep working after close. The first
     * call on a closed connection throws instead.
     */
    protected final ServerInfo getServerInfo() throws JRDFoxException {
    	ServerInfo serverInfo = m_serverInfo;
    	if (serverInfo == null) {
	    	markUsedEnsureValid();
	    	try {
	    		// Re-read under the flag, because another thread may have filled the cache between
	    		// the first check and taking the flag.
	    		serverInfo = m_serverInfo;
	    		if (serverInfo == null)
	    			m_serverInfo = serverInfo = new ServerInfo(nDescribeServer(m_serverConnectionPtr));
	    	}
			finally {
				markUnused();
			}	    	
    	}
    	return serverInfo;
    }

    /**
     * The handle is stored without validation. A zero handle would produce a connection that
     * behaves as already closed.
     */
    protected JRDFoxServerConnection(long serverConnectionPtr) throws JRDFoxException {
    	m_serverConnectionPtr = serverConnectionPtr;
    	m_serverInfo = null;
    	m_inUse = new AtomicBoolean(false);
    }

    @Override
    public void close() {
    	// This throws IllegalStateException because close declares no checked exceptions, so a
    	// JRDFoxException cannot be thrown here.
    	if(m_inUse.compareAndExchangeAcquire(false, true))
    		throw new IllegalStateException("The server  connection could not be closed because an operation on this connection (most likely initiated from another thread) is already in progress. Using server connections on multiple threads simultaneously is not supported (other than as mentioned in the documentation), so this is a bug in the code using RDFox.");
   		// The monitor orders this against interrupt and duplicate, which read the handle without
   		// the flag. Neither can then run on a handle that is being freed. A second close finds
   		// zero and does nothing, so close can be called repeatedly.
   		synchronized (this) {
			if (m_serverConnectionPtr != 0) {
				nClose(m_serverConnectionPtr);
				m_serverConnectionPtr = 0;				
			}
		}		
   		// The flag is released only after the handle is zeroed, so the next caller that acquires
   		// it sees the closed state and gets the "closed" error.
   		m_inUse.setRelease(false);
    }
    
    @Override
	public void interrupt() throws JRDFoxException {
    	// The flag is not taken here, so another thread can interrupt an operation that currently
    	// holds it. The lock only keeps close from freeing the handle underneath the native call.
    	synchronized (this) {
        	if (m_serverConnectionPtr == 0)
        		throw new JRDFoxException("This server connection has been closed.");				
    		nInterrupt(m_serverConnectionPtr);
		}
	}

	@Override
	public String getAgentName() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetAgentName(m_serverConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

    @Override
	public ServerConnection duplicate() throws JRDFoxException {
		long newServerConnectionPtr;
    	// Like interrupt, this uses only the monitor, so it can run while an operation on this
    	// connection is in progress.
    	synchronized (this) {
        	if (m_serverConnectionPtr == 0)
        		throw new JRDFoxException("This server connection has been closed.");				
        	newServerConnectionPtr = nDuplicate(m_serverConnectionPtr);
		}
		// The new handle is owned here until the wrapper exists. If construction throws, the
		// handle is closed so it does not leak. A JRDFoxException is rethrown as is, and any other
		// Throwable is wrapped.
		try {
			return new JRDFoxServerConnection(newServerConnectionPtr);
		}
		catch (Throwable e) {
			nClose(newServerConnectionPtr);
			if (e instanceof JRDFoxException)
				throw (JRDFoxException)e;
			throw new JRDFoxException("Error while duplicating the connection.", e);
		}
	}

	@Override
	public Map<String, String> getParameters() throws JRDFoxException {
		// The map was wrapped as unmodifiable when cached, so callers cannot change the shared
		// snapshot.
		return getServerInfo().m_parameters;
	}
	
	@Override
	public String getRDFoxVersion() throws JRDFoxException {
		return getServerInfo().m_rdfoxVersion;
	}
	
	@Override
	public String getRDFoxGitSHA() throws JRDFoxException {
		return getServerInfo().m_rdfoxGitSHA;
	}
	
	@Override
	public String getLicenseMessage() throws JRDFoxException {
		return getServerInfo().m_licenseMessage;
	}

	/**
	 * The array comes straight from the native side. The meaning of each element is defined there,
	 * not in this class.
	 */
	@Override
	public long[] getMemoryUse() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetMemoryUse(m_serverConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void setMaxMemoryUse(long maxMemoryUse) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nSetMaxMemoryUse(m_serverConnectionPtr, maxMemoryUse);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public int getNumberOfThreads() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetNumberOfThreads(m_serverConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void setNumberOfThreads(int numberOfThreads) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nSetNumberOfThreads(m_serverConnectionPtr, numberOfThreads);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public int getServerVersion() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetServerVersion(m_serverConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public boolean checkIntegrity(int integrityCheckLevel, OutputStream outputStream) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nCheckIntegrity(m_serverConnectionPtr, integrityCheckLevel, outputStream);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public ComponentInfo getComponentInfo(boolean showBreakdown) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetComponentInfo(m_serverConnectionPtr, showBreakdown);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public boolean getAPILoggingEnabled() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetAPILoggingEnabled(m_serverConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void setAPILoggingEnabled(boolean enabled) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nSetAPILoggingEnabled(m_serverConnectionPtr, enabled);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public String getAPILoggingDirectory() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetAPILoggingDirectory(m_serverConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void setAPILoggingDirectory(String APILoggingDirectory) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nSetAPILoggingDirectory(m_serverConnectionPtr, APILoggingDirectory);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public long getAPILoggingInputRecordingLimit() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetAPILoggingInputRecordingLimit(m_serverConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void setAPILoggingInputRecordingLimit(long APILoggingInputRecordingLimit) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nSetAPILoggingInputRecordingLimit(m_serverConnectionPtr, APILoggingInputRecordingLimit);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public Map<String, Optional<DataStoreInfo>> listDataStores() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nListDataStores(m_serverConnectionPtr);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public boolean containsDataStore(String dataStoreName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nContainsDataStore(m_serverConnectionPtr, dataStoreName);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public DataStoreInfo describeDataStore(String dataStoreName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nDescribeDataStore(m_serverConnectionPtr, dataStoreName);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void createDataStore(String dataStoreName, Map<String, String> parameters) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// Parameters are flattened into a String array by JRDFoxServer.mapToStringArray before
			// crossing to native code.
			nCreateDataStore(m_serverConnectionPtr, dataStoreName, JRDFoxServer.mapToStringArray(parameters));
		}
		finally {
			markUnused();
		}
	}

	/**
	 * This overload and the following File overload pass null for base, default graph and
	 * namespaces, leaving them unset on the native side.
	 */
	public void loadDataStoreFromBinaryFormat(String dataStoreName, InputStream inputStream) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nLoadDataStoreFromBinaryFormatStream(m_serverConnectionPtr, dataStoreName, inputStream, null, null, null);
		}
		finally {
			markUnused();
		}
	}

	public void loadDataStoreFromBinaryFormat(String dataStoreName, File inputFile) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// The absolute path is resolved here against the JVM's working directory, so the
			// native side gets an unambiguous file name.
			nLoadDataStoreFromBinaryFormatFile(m_serverConnectionPtr, dataStoreName, inputFile.getAbsolutePath(), null, null, null);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void loadDataStoreFromBinaryFormat(String dataStoreName, InputStream inputStream, String defaultBase, String defaultGraphName, Map<String, String> namespaces) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// A null namespace map stays null and is not flattened, so "no namespaces given"
			// reaches the native side as null rather than as an empty array.
			nLoadDataStoreFromBinaryFormatStream(m_serverConnectionPtr, dataStoreName, inputStream, defaultBase, defaultGraphName, namespaces == null ? null : JRDFoxServer.mapToStringArray(namespaces));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void loadDataStoreFromBinaryFormat(String dataStoreName, File inputFile, String defaultBase, String defaultGraphName, Map<String, String> namespaces) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nLoadDataStoreFromBinaryFormatFile(m_serverConnectionPtr, dataStoreName, inputFile.getAbsolutePath(), defaultBase, defaultGraphName, namespaces == null ? null : JRDFoxServer.mapToStringArray(namespaces));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void saveDataStoreToBinaryFormat(String dataStoreName, OutputStream outputStream, String defaultBase, String defaultGraphName, BinaryDataStoreFormat format) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// format.ordinal() is the value sent, so reordering or inserting BinaryDataStoreFormat
			// constants changes which format the native side writes. A null format throws
			// NullPointerException inside the try, and the finally still releases the flag.
			nSaveDataStoreToBinaryFormatStream(m_serverConnectionPtr, dataStoreName, outputStream, defaultBase, defaultGraphName, format.ordinal(), null);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void saveDataStoreToBinaryFormat(String dataStoreName, OutputStream outputStream, String defaultBase, String defaultGraphName, BinaryDataStoreFormat format, DataStoreOperationStartMonitor startMonitor) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nSaveDataStoreToBinaryFormatStream(m_serverConnectionPtr, dataStoreName, outputStream, defaultBase, defaultGraphName, format.ordinal(), startMonitor);
		}
		finally {
			markUnused();
		}
	}
	
	@Override
	public void saveDataStoreToBinaryFormat(String dataStoreName,
			File outputFile, String defaultBase, String defaultGraphName,
			BinaryDataStoreFormat format) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// Same contract as the stream overloads, except the native side opens the file by its
			// absolute path itself.
			nSaveDataStoreToBinaryFormatFile(m_serverConnectionPtr, dataStoreName, outputFile.getAbsolutePath(), defaultBase, defaultGraphName, format.ordinal(), null);
		}
		finally {
			markUnused();
		}
	}
	
	@Override
	public void saveDataStoreToBinaryFormat(String dataStoreName,
			File outputFile, String defaultBase, String defaultGraphName,
			BinaryDataStoreFormat format, DataStoreOperationStartMonitor startMonitor) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nSaveDataStoreToBinaryFormatFile(m_serverConnectionPtr, dataStoreName, outputFile.getAbsolutePath(), defaultBase, defaultGraphName, format.ordinal(), startMonitor);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void deleteDataStore(String dataStoreName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// A null start monitor is passed, which matches the overload below when called with
			// null.
			nDeleteDataStore(m_serverConnectionPtr, dataStoreName, null);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public void deleteDataStore(String dataStoreName, DataStoreOperationStartMonitor startMonitor) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nDeleteDataStore(m_serverConnectionPtr, dataStoreName, startMonitor);
		}
		finally {
			markUnused();
		}
	}

	@Override
    public boolean isDataStoreOnline(String dataStoreName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nIsDataStoreOnline(m_serverConnectionPtr, dataStoreName);
		}
		finally {
			markUnused();
		}
    }

	@Override
    public boolean bringDataStoreOnline(String dataStoreName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nBringDataStoreOnline(m_serverConnectionPtr, dataStoreName);
		}
		finally {
			markUnused();
		}
    }

	@Override
    public OfflineRequestResult bringDataStoreOffline(String dataStoreName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nBringDataStoreOffline(m_serverConnectionPtr, dataStoreName);
		}
		finally {
			markUnused();
		}
    }

	/**
	 * The flag covers only the native call. Wrapping the new handle does not touch this
	 * connection, so the flag is released first. If the native call throws, nothing was allocated
	 * and the exception propagates after the finally.
	 */
	@Override
	public DataStoreConnection newDataStoreConnection(String dataStoreName) throws JRDFoxException {
		markUsedEnsureValid();
		long dataStoreConnectionPtr;
		try {
			dataStoreConnectionPtr = nNewDataStoreConnection(m_serverConnectionPtr, dataStoreName);
		}
		finally {
			markUnused();
		}
		try {
			// If the wrapper cannot be built, the fresh data store handle is closed through
			// JRDFoxDataStoreConnection.nClose, and the error is rethrown as a JRDFoxException in
			// the same way as in duplicate.
			return new JRDFoxDataStoreConnection(dataStoreName, dataStoreConnectionPtr);
		}
		catch (Throwable e) {
			JRDFoxDataStoreConnection.nClose(dataStoreConnectionPtr);
			if (e instanceof JRDFoxException)
				throw (JRDFoxException)e;
			throw new JRDFoxException("Error while creating a data store connection.", e);
		}
	}

    @Override
    public List<String> listRoles() throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// Arrays.asList returns a fixed-size list backed by the native array. set works, but
			// add and remove throw UnsupportedOperationException. The same applies to the other
			// list-returning role methods.
			return Arrays.asList(nListRoles(m_serverConnectionPtr));
		}
		finally {
			markUnused();
		}
    }

	@Override
	public void createRole(String roleName, String password) throws JRDFoxException {
		// This delegates with PASSWORD as the specification type, so the flag is taken once,
		// inside the three-argument overload.
		createRole(roleName, PasswordSpecificationType.PASSWORD, password);
	}

    @Override
	public void createRole(String roleName, PasswordSpecificationType passwordSpecificationType, String password) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// A null specification type throws NullPointerException at ordinal(), after the flag
			// is taken, and the finally releases it.
			nCreateRole(m_serverConnectionPtr, roleName, passwordSpecificationType.ordinal(), password);
		}
		finally {
			markUnused();
		}
	}

    @Override
    public void deleteRole(String roleName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nDeleteRole(m_serverConnectionPtr, roleName);
		}
		finally {
			markUnused();
		}
    }

    @Override
    public void changeRolePassword(String roleName, String newPassword) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			nChangeRolePassword(m_serverConnectionPtr, roleName, newPassword);
		}
		finally {
			markUnused();
		}
    }

	@Override
	public String getRolePasswordHash(String roleName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGetRolePasswordHash(m_serverConnectionPtr, roleName);
		}
		finally {
			markUnused();
		}
	}

	@Override
	public List<String> listRoleMemberships(String roleName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return Arrays.asList(nListRoleMemberships(m_serverConnectionPtr, roleName));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public List<String> listRoleMembers(String roleName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return Arrays.asList(nListRoleMembers(m_serverConnectionPtr, roleName));
		}
		finally {
			markUnused();
		}
	}

	@Override
	public boolean isMemberOf(String roleName, String ancestorRoleName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nIsMemberOf(m_serverConnectionPtr, roleName, ancestorRoleName);
		}
		finally {
			markUnused();
		}
	}

	@Override
    public boolean grantRole(String roleNameToBeGranted, String granteeRoleName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nGrantRole(m_serverConnectionPtr, roleNameToBeGranted, granteeRoleName);
		}
		finally {
			markUnused();
		}
    }

    @Override
    public boolean revokeRole(String roleName, String granteeRoleName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nRevokeRole(m_serverConnectionPtr, roleName, granteeRoleName);
		}
		finally {
			markUnused();
		}
    }

    @Override
    public Map<String, Byte> listPrivileges(String roleName) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// The map is returned as the native side built it: one byte mask per resource name.
			return nListPrivileges(m_serverConnectionPtr, roleName);
		}
		finally {
			markUnused();
		}
    }

    @Override
    public boolean grantPrivileges(String roleName, String privilegedResource, byte privilegeMask) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			// The boolean result is passed through from the native side, as it is for
			// revokePrivileges and the role grant and revoke calls.
			return nGrantPrivileges(m_serverConnectionPtr, roleName, privilegedResource, privilegeMask);
		}
		finally {
			markUnused();
		}
    }

    @Override
    public boolean revokePrivileges(String roleName, String privilegedResource, byte privilegeMask) throws JRDFoxException {
		markUsedEnsureValid();
		try {
			return nRevokePrivileges(m_serverConnectionPtr, roleName, privilegedResource, privilegeMask);
		}
		finally {
			markUnused();
		}
	}

	/**
	 * An inner, non-static class, so each instance also keeps a reference to its connection. All
	 * fields are final and the parameters map is unmodifiable, so a cached instance never changes
	 * after construction.
	 */
	class ServerInfo {
		public final Map<String, String> m_parameters;
		public final String m_rdfoxVersion;
		public final String m_rdfoxGitSHA;
		public final String m_licenseMessage;
		
		public ServerInfo(String[] serverInfoParameters) {
			// Entries from index 3 onward are converted into the parameters map by
			// JRDFoxServer.stringArrayToMap, starting at that offset. The first three slots are
			// positional.
			m_parameters = Collections.unmodifiableMap(JRDFoxServer.stringArrayToMap(serverInfoParameters, 3));
			// The positional layout is fixed: index 0 is the version, 1 the Git SHA and 2 the
			// license message. An array shorter than three entries fails here or in the map
			// conversion above.
			m_rdfoxVersion = serverInfoParameters[0];
			m_rdfoxGitSHA = serverInfoParameters[1];
			m_licenseMessage = serverInfoParameters[2];
		}
	}

}
