/*
 * Owns an in-process native server, and optionally an endpoint started with it, and hands out
 * server and data store connections backed by native handles. Loading the class first loads the
 * native library, preferring a copy bundled in the jar and falling back to the system library
 * path. The constructor creates the server from flattened option maps. The start, role and
 * connection methods are synchronized on the instance and first check that the server pointer is
 * nonzero. close stops the endpoint before closing the server and zeroes each pointer, so repeated
 * calls do nothing.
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

public class LocalServer
  implements
  AutoCloseable
{

  public static final String[] NO_STRINGS;

  static {
    try {
      String libName;
      String dirName;
      String extension;
      // The OS name chooses the bundled folder and file extension. System.loadLibrary adds a lib
      // prefix on Linux and macOS but not on Windows, so only the Windows name spells it out.
      String osName = System.getProperty( "os.name" ).toLowerCase();
      if ( osName.contains( "win" ) ) {
        libName = "libRDFox";
        dirName = "win64";
        extension = ".dll";
      }
      else {
        libName = "RDFox";
        if ( osName.contains( "mac" ) ) {
          dirName = "macOS";
          extension = ".dylib";
        }
        else {
          dirName = "linux";
          extension = ".so";
        }
      }
      // A missing bundled copy makes the loader return false and the name is looked up on the
      // library path instead; I/O errors while copying are rethrown unchecked.
      if ( !loadRDFoxFromJar( dirName, extension ) )
        System.loadLibrary( libName );
    }
    catch ( IOException e ) {
      throw new RuntimeException( e );
    }
    NO_STRINGS = new String[] {};
  }

  protected static boolean loadRDFoxFromJar(
    String dirName,
    String extension )
    throws IOException
  {

    // The resource path is built from the folder and extension; on Linux, for example, it is
    // /tech/pelnevan/jrdfox/lib-linux/libRDFox.so.
    try (InputStream is = LocalServer.class.getResourceAsStream( "/tech/pelnevan/jrdfox/lib-" + dirName + "/libRDFox" + extension )) {
      if ( is == null )
        return false;
      // System.load needs a file on disk, so the bundled library is copied byte for byte to a
      // temporary file that is marked for deletion when the JVM exits.
      File file = File.createTempFile( "libRDFox", extension );
      if ( !file.exists() )
        return false;
      file.deleteOnExit();
      try (OutputStream out = new FileOutputStream( file )) {
        byte[] data = new byte[1024];
        int len;
        while ( ( len = is.read( data ) ) != -1 )
          out.write( data, 0, len );
      }
      System.load( file.getAbsolutePath() );
      return true;
    }
  }

  protected static native long nCreate(
    String[] options )
    throws JRDFoxException;

  protected static native String[] nStart(
    long serverPtr )
    throws JRDFoxException;

  protected static native long nGetNumberOfRoles(
    long serverPtr )
    throws JRDFoxException;

  protected static native void nCreateFirstRole(
    long serverPtr,
    String roleName,
    String initialPassword )
    throws JRDFoxException;

  protected static native void nClose(
    long serverPtr );

  protected static native long nNewServerConnection(
    long serverPtr,
    String roleName,
    String password )
    throws JRDFoxException;

  protected static native long nNewDataStoreConnection(
    long serverPtr,
    String name,
    String roleName,
    String password )
    throws JRDFoxException;

  protected static native long nStartEndpoint(
    long serverPtr,
    String[] options )
    throws JRDFoxException;

  protected static native void nStopEndpoint(
    long endpointPtr )
    throws JRDFoxException;

  /**
   * Flattens prefixes into alternating name and IRI strings for native code; a null prefix entry
   * throws NullPointerException.
   */
  protected static String[] prefixesToStringArray(
    Prefixes prefixes )
  {

    Map<String, Prefixes.PrefixData> prefixIRIsByPrefixName = prefixes.getPrefixIRIsByPrefixName();
    if ( prefixIRIsByPrefixName.isEmpty() )
      return NO_STRINGS;
    String[] result = new String[2 * prefixIRIsByPrefixName.size()];
    int written = 0;
    for ( Map.Entry<String, Prefixes.PrefixData> entry : prefixIRIsByPrefixName.entrySet() ) {
      if ( entry.getValue() == null )
        throw new NullPointerException();
      result[written++] = entry.getKey();
      result[written++] = entry.getValue().getIRI();
    }
    return result;
  }

  /**
   * Flattens a map into key, value, key, value; for example, {a=1, b=2} yields [a, 1, b, 2] in the
   * map's iteration order. A null or empty map gives the shared empty array, and a null value
   * throws NullPointerException.
   */
  protected static String[] mapToStringArray(
    Map<String, String> map )
  {

    if ( map == null || map.isEmpty() )
      return NO_STRINGS;
    String[] result = new String[2 * map.size()];
    int written = 0;
    for ( Map.Entry<String, String> entry : map.entrySet() ) {
      if ( entry.getValue() == null )
        throw new NullPointerException();
      result[written++] = entry.getKey();
      result[written++] = entry.getValue();
    }
    return result;
  }

  /**
   * Reverses mapToStringArray after skipping leading strings; for example, [x, k, v] with 1
   * skipped gives {k=v}. The remaining strings must come in pairs, or the last read runs past the
   * end of the array.
   */
  protected static Map<String, String> stringArrayToMap(
    String[] data,
    int numberOfArtificialStringsInTheBeginning )
  {

    Map<String, String> result = new HashMap<String, String>();
    int length = data.length;
    for ( int index = numberOfArtificialStringsInTheBeginning; index < length; index += 2 )
      result.put( data[index], data[index + 1] );
    return result;
  }

  protected long m_serverPtr;
  /**
   * Zero when no endpoint was started or after close.
   */
  protected long m_endpointPtr;

  protected final void ensureValid()
    throws JRDFoxException
  {

    if ( m_serverPtr == 0 )
      throw new JRDFoxException( "This server has been closed." );
  }

  public LocalServer(
    Map<String, String> serverParameters,
    Map<String, String> endpointParameters )
    throws JRDFoxException
  {

    m_serverPtr = nCreate( mapToStringArray( serverParameters ) );
    // A null endpoint map means no endpoint is started and m_endpointPtr stays zero.
    // If the endpoint fails to start, the native server is closed here since no Java object
    // owns it yet.
    if ( endpointParameters != null )
      try {
        m_endpointPtr = nStartEndpoint( m_serverPtr, mapToStringArray( endpointParameters ) );
      }
      catch ( Throwable exception ) {
        close();
        throw exception;
      }
    else
      m_endpointPtr = 0;
  }

  public synchronized String[] start()
    throws JRDFoxException
  {

    ensureValid();
    return nStart( m_serverPtr );
  }

  public synchronized long getNumberOfRoles()
    throws JRDFoxException
  {

    ensureValid();
    return nGetNumberOfRoles( m_serverPtr );
  }

  public synchronized void createFirstRole(
    String roleName,
    String initialPassword )
    throws JRDFoxException
  {

    ensureValid();
    nCreateFirstRole( m_serverPtr, roleName, initialPassword );
  }

  @Override
  public synchronized void close()
    throws JRDFoxException
  {

    // The endpoint runs on this server, so it is stopped first; each pointer is zeroed so that a
    // second close skips the native calls.
    if ( m_endpointPtr != 0 ) {
      nStopEndpoint( m_endpointPtr );
      m_endpointPtr = 0;
    }
    if ( m_serverPtr != 0 ) {
      nClose( m_serverPtr );
      m_serverPtr = 0;
    }
  }

  public synchronized ServerConnection newServerConnection(
    String roleName,
    String password )
    throws JRDFoxException
  {

    ensureValid();
    // If wrapping the handle fails, the native connection is closed so that it is not left without
    // an owner; errors other than JRDFoxException are wrapped in one.
    long connectionPtr = nNewServerConnection( m_serverPtr, roleName, password );
    try {
      return new LocalServerConnection( connectionPtr );
    }
    catch ( Throwable exception ) {
      LocalServerConnection.nClose( connectionPtr );
      if ( exception instanceof JRDFoxException )
        throw (JRDFoxException) exception;
      throw new JRDFoxException( "Error while duplicating the connection.", exception );
    }
  }

  public synchronized DataStoreConnection newDataStoreConnection(
    String dataStoreName,
    String roleName,
    String password )
    throws JRDFoxException
  {

    ensureValid();
    // Same cleanup as in newServerConnection; the Java wrapper also keeps the data store name.
    long connectionPtr = nNewDataStoreConnection( m_serverPtr, dataStoreName, roleName, password );
    try {
      return new LocalDataStoreConnection( dataStoreName, connectionPtr );
    }
    catch ( Throwable exception ) {
      LocalDataStoreConnection.nClose( connectionPtr );
      if ( exception instanceof JRDFoxException )
        throw (JRDFoxException) exception;
      throw new JRDFoxException( "Error while duplicating the connection.", exception );
    }
  }

}
