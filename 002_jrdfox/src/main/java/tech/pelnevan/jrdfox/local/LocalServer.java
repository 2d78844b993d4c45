/*
 * Loads the native RDFox library once, when the class is first initialized, and exposes static
 * wrappers over its native entry points for starting and stopping the server, managing roles,
 * opening connections and running the SPARQL endpoint. Argument maps and prefixes are flattened
 * into arrays of alternating key and value strings before they cross to the native side. Native
 * connection handles are wrapped in Java connection objects, and a handle is closed again if
 * wrapping it fails. Because loading happens in the static initializer, every native method can be
 * called only after it has succeeded.
 */
package tech.pelnevan.jrdfox.local;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.client.DataStoreConnection;
import tech.pelnevan.jrdfox.client.ServerConnection;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;

/**
 * Low-level local server methods backed by the native RDFox library.
 */
public class LocalServer {

    /**
     * Shared empty result for the flattening helpers, so an empty map does not allocate a new
     * array.
     */
    public static final String[] NO_STRINGS = new String[0];

    static {
        try {
            String nativeLibraryBaseName;
            String nativeLibraryPlatformPrefix;
            String nativeLibraryExtension;
            // The platform decides both the resource path inside the jar and the fallback library
            // name; any system name without "win" or "mac" is treated as Linux.
            String systemName = System.getProperty("os.name").toLowerCase();
            if (systemName.contains("win")) {
                nativeLibraryBaseName = "libRDFox";
                nativeLibraryPlatformPrefix = "win64";
                nativeLibraryExtension = ".dll";
            } else {
                nativeLibraryBaseName = "RDFox";
                if (systemName.contains("mac")) {
                    nativeLibraryPlatformPrefix = "macOS";
                    nativeLibraryExtension = ".dylib";
                } else {
                    nativeLibraryPlatformPrefix = "linux";
                    nativeLibraryExtension = ".so";
                }
            }
            // The bundled copy is tried first; on Linux, for example, that is
            // lib-linux/libRDFox.so, and the fallback System.loadLibrary("RDFox") looks for
            // libRDFox.so on java.library.path.
            if (!loadRDFoxFromJar(nativeLibraryPlatformPrefix, nativeLibraryExtension))
                System.loadLibrary(nativeLibraryBaseName);
        } catch(IOException e) {
            // Rethrowing from a static initializer fails class initialization, so no native method
            // of this class becomes usable.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns false when the platform resource is absent, so the caller can fall back to the
     * library path; it returns true only after System.load has succeeded.
     */
    protected static boolean loadRDFoxFromJar(String nativeLibraryPlatformPrefix, String nativeLibraryExtension) throws IOException {
        try (InputStream nativeLibraryIn = LocalServer.class.getResourceAsStream("/tech/pelnevan/jrdfox/lib-" + nativeLibraryPlatformPrefix + "/libRDFox" + nativeLibraryExtension)) {
            if (nativeLibraryIn == null)
                return false;
            // The library is copied to a temporary file because System.load needs a real file path
            // and cannot load from inside a jar.
            File nativeLibraryFile = File.createTempFile("libRDFox", nativeLibraryExtension);
            if (!nativeLibraryFile.exists())
                return false;
            // The extracted copy is removed when the JVM exits.
            nativeLibraryFile.deleteOnExit();
            try (OutputStream tempFileOut = new FileOutputStream(nativeLibraryFile)) {
                byte[] buffer = new byte[1024];
                // Copies the resource in chunks of up to 1024 bytes until read signals end of
                // stream with -1.
                for (int bytesRead; (bytesRead = nativeLibraryIn.read(buffer)) != -1;) {
                    tempFileOut.write(buffer, 0, bytesRead);
                }
            }
            // This runs after the inner try has closed the output stream, so the file is fully
            // written before it is loaded.
            System.load(nativeLibraryFile.getAbsolutePath());
            return true;
        }
    }

    protected static native String[] nStart(String[] parameters) throws JRDFoxException;

    protected static native void nStop();

    protected static native long nGetNumberOfRoles() throws JRDFoxException;

    protected static native void nCreateFirstRole(String roleName, String password) throws JRDFoxException;

    protected static native long nNewServerConnection(String roleName, String password) throws JRDFoxException;

    protected static native long nNewDataStoreConnection(String roleName, String password, String dataStoreName) throws JRDFoxException;

    protected static native void nStartEndpoint(String[] parameters) throws JRDFoxException;

    protected static native void nStopEndpoint() throws JRDFoxException;

    protected static String[] prefixesToStringArray(Prefixes prefixes) {
        Map<String, Prefixes.PrefixData> prefixIRIsByPrefixName = prefixes.getPrefixIRIsByPrefixName();
        if (prefixIRIsByPrefixName.isEmpty())
            return NO_STRINGS;
        // Two slots per prefix, so two prefixes give [name0, iri0, name1, iri1]; pairs follow the
        // map's iteration order.
        String[] result = new String[2 * prefixIRIsByPrefixName.size()];
        int index = 0;
        for (Map.Entry<String, Prefixes.PrefixData> prefixAndIRI : prefixIRIsByPrefixName.entrySet()) {
            // explicit null check
            Prefixes.PrefixData prefixData = prefixAndIRI.getValue();
            // A null PrefixData is rejected here rather than failing later on getIRI; keys are not
            // checked.
            if (prefixData == null)
                throw new NullPointerException();
            result[index++] = prefixAndIRI.getKey();
            result[index++] = prefixData.getIRI();
        }
        return result;
    }

    protected static String[] mapToStringArray(Map<String, String> map) {
        if (map.isEmpty())
            return NO_STRINGS;
        // Same flattening as for prefixes: {a=1, b=2} becomes a four-element array of alternating
        // keys and values.
        String[] parameters = new String[2 * map.size()];
        int index = 0;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // explicit null check
            String value = entry.getValue();
            if (value == null)
                throw new NullPointerException();
            parameters[index++] = entry.getKey();
            parameters[index++] = value;
        }
        return parameters;
    }

    /**
     * Inverse of mapToStringArray, starting at index start; for example, start 1 on [x, a, 1, b,
     * 2] gives {a=1, b=2}. The remaining length must be even, since an odd count reads past the
     * end, and a repeated key keeps its last value.
     */
    protected static Map<String,String> stringArrayToMap(String[] parameters,int start) {
        Map<String,String> map=new HashMap<String,String>();
        int n=parameters.length;
        for (int index=start;index<n;index+=2)
            map.put(parameters[index],parameters[index+1]);
        return map;
    }

    /**
     * Start RDFox with the given arguments.
     *
     * @param arguments - the arguments passed to RDFox as key/value pairs.
     * @return - the strings returned by the native start call.
     * @throws JRDFoxException - if RDFox could not be started.
     */
    public static String[] start(Map<String,String> arguments) throws JRDFoxException {
        return nStart(mapToStringArray(arguments));
    }

    /**
     * Stop RDFox.
     */
    public static void stop() throws JRDFoxException {
        nStop();
    }

    public static long getNumberOfRoles() throws JRDFoxException {
        return nGetNumberOfRoles();
    }

    public static void createFirstRole(String roleName,String password) throws JRDFoxException {
        nCreateFirstRole(roleName,password);
    }

    public static ServerConnection newServerConnection(String roleName,String password) throws JRDFoxException {
        // If the Java wrapper cannot be built, the native handle is closed so the connection is
        // not left open; a JRDFoxException is rethrown unchanged and any other Throwable is
        // wrapped.
        long connectionHandle = nNewServerConnection(roleName,password);
        try {
            return new LocalServerConnection(connectionHandle);
        } catch(Throwable e) {
            LocalServerConnection.nClose(connectionHandle);
            if (e instanceof JRDFoxException)
                throw (JRDFoxException)e;
            throw new JRDFoxException("Error while duplicating the connection.",e);
        }
    }

    public static DataStoreConnection newDataStoreConnection(String roleName,String password,String dataStoreName) throws JRDFoxException {
        long connectionHandle = nNewDataStoreConnection(roleName,password,dataStoreName);
        try {
            // Same handle cleanup as for server connections, but the role name is also kept by the
            // wrapper.
            return new LocalDataStoreConnection(roleName,connectionHandle);
        } catch(Throwable e) {
            LocalDataStoreConnection.nClose(connectionHandle);
            if (e instanceof JRDFoxException)
                throw (JRDFoxException)e;
            throw new JRDFoxException("Error while duplicating the connection.",e);
        }
    }

    /**
     * Start the SPARQL service endpoint.
     * 
     * @param arguments - the endpoint arguments as key/value pairs.
     * @throws JRDFoxException - if the endpoint could not be started.
     */
    public static void startEndpoint(Map<String, String> arguments) throws JRDFoxException {
        nStartEndpoint(mapToStringArray(arguments));
    }

    /**
     * Stop the currently running SPARQL service endpoint.
     */
    public static void stopEndpoint() throws JRDFoxException {
        nStopEndpoint();
    }

}
