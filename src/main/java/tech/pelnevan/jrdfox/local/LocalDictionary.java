/*
 * Turns numeric resource IDs into lexical-form and datatype values for a data store connection,
 * caching the results on the Java side. IDs below FIRST_USER_RESOURCE_ID come from a static table
 * loaded once from native code. Larger IDs go through an open-addressing hash cache, and any
 * misses are sent to native code in one batch whose answers are written into the cache entries
 * already handed to the caller. A dictionary version read from native code guards the cache: when
 * it changes, the cache is emptied and the lookup restarts. The public getters are thin wrappers
 * over doGetResourceValues, and CachedResourceValue builds its Resource lazily.
 */
package tech.pelnevan.jrdfox.local;

import java.util.Arrays;

import tech.pelnevan.jrdfox.client.ResourceValue;
import tech.pelnevan.jrdfox.exceptions.JRDFoxException;
import tech.pelnevan.jrdfox.logic.Datatype;
import tech.pelnevan.jrdfox.logic.expression.BlankNode;
import tech.pelnevan.jrdfox.logic.expression.IRI;
import tech.pelnevan.jrdfox.logic.expression.Literal;
import tech.pelnevan.jrdfox.logic.expression.Resource;

public class LocalDictionary
{

  protected static final long FIRST_USER_RESOURCE_ID;
  protected static final ResourceValue[] s_wellKnownResourceValues;

  static {
    // Native code supplies the count of built-in resources and, for each one, a lexical form and a
    // Datatype ordinal, so table index i holds the value for ID i. A failure is rethrown unchecked
    // because a static initializer cannot throw checked exceptions.
    FIRST_USER_RESOURCE_ID = LocalDataStoreConnection.nGetFirstUserResourceID();
    s_wellKnownResourceValues = new ResourceValue[(int) FIRST_USER_RESOURCE_ID];
    try {
      Datatype[] datatypes = Datatype.values();
      String[] lexicalForms = new String[(int) FIRST_USER_RESOURCE_ID];
      short[] datatypeOrdinals = new short[(int) FIRST_USER_RESOURCE_ID];
      LocalDataStoreConnection.nGetWellKnownResources( lexicalForms, datatypeOrdinals );
      for ( int index = 0; index < FIRST_USER_RESOURCE_ID; ++index ) {
        String lexicalForm = lexicalForms[index];
        short datatypeOrdinal = datatypeOrdinals[index];
        s_wellKnownResourceValues[index] = new LocalResourceValue( lexicalForm, datatypes[datatypeOrdinal] );
      }
    }
    catch ( JRDFoxException exception ) {
      throw new RuntimeException( "There was an error in retriving well-known resources for the dictionary.", exception );
    }
  }

  protected final LocalDataStoreConnection m_dataStoreConnection;
  protected final int m_lexicalFormsBufferSize;
  protected final char[] m_lexicalFormsBuffer;
  /**
   * One-element array through which native resolution reports the dictionary version it used.
   */
  protected final long[] m_dictionaryVersionHolder;
  protected final long[] m_singleResourceID;
  protected final ResourceValue[] m_singleResourceValue;
  /**
   * The bucket count of 4096 is a power of two, so masking with 4095 replaces a modulo. Capacity
   * is (int)(0.7 × 4096) = 2867 entries; when that is reached the cache is emptied.
   */
  protected final int m_cacheBucketsSizeMinusOne;
  protected final int m_cacheCapacity;
  protected final CachedResourceValue[] m_cacheBuckets;
  protected int m_cacheSize;
  /**
   * Holds the IDs sent to native code and, on return, an encoded datatype and length per ID at the
   * same positions; m_cachedResourceValuesToResolve holds the matching cache entries to fill,
   * index for index.
   */
  protected long[] m_jniCommunicationBuffer;
  protected CachedResourceValue[] m_cachedResourceValuesToResolve;
  protected long m_dictionaryVersion;

  protected final void clearCache()
  {

    Arrays.fill( m_cacheBuckets, null );
    m_cacheSize = 0;
  }

  protected LocalDictionary(
    LocalDataStoreConnection dataStoreConnection )
    throws JRDFoxException
  {

    m_dataStoreConnection = dataStoreConnection;
    m_lexicalFormsBufferSize = 128 * 1024;
    m_lexicalFormsBuffer = new char[m_lexicalFormsBufferSize];
    m_dictionaryVersionHolder = new long[1];
    m_singleResourceID = new long[1];
    m_singleResourceValue = new ResourceValue[1];
    int bucketsCount = 4096;
    m_cacheBucketsSizeMinusOne = bucketsCount - 1;
    m_cacheCapacity = (int) ( 0.7 * bucketsCount );
    m_cacheBuckets = new CachedResourceValue[bucketsCount];
    m_cacheSize = 0;
    m_jniCommunicationBuffer = new long[10];
    m_cachedResourceValuesToResolve = new CachedResourceValue[10];
    m_dictionaryVersion = LocalDataStoreConnection.nGetDictionaryVersion( m_dataStoreConnection.m_dataStoreConnectionPtr );
  }

  /**
   * Fills result[fromIndex..toIndex) and returns false if any ID has no value in the dictionary;
   * such entries get a null lexical form and datatype. resolutionMode is passed unchanged to
   * native resolution.
   */
  protected final boolean doGetResourceValues(
    long resolutionMode,
    long[] resourceIDs,
    int fromIndex,
    int toIndex,
    ResourceValue[] result )
    throws JRDFoxException
  {
    // Get more space if necessary. Note that this could be smarter about clearing out unused data. However, the size of the buffer needed
    // is going to be determined by the largest amount of data that has ever been resolved in a single operation.
    if ( m_jniCommunicationBuffer.length < toIndex ) {
      m_jniCommunicationBuffer = new long[toIndex];
      m_cachedResourceValuesToResolve = new CachedResourceValue[toIndex];
    }
    Datatype[] datatypes = Datatype.values();

    try {
      while ( true ) {
        int totalResolve = 0;
        for ( int index = fromIndex; index < toIndex; ++index ) {
          long resourceID = resourceIDs[index];
          if ( resourceID >= FIRST_USER_RESOURCE_ID ) {
            // Multiplicative hash of the ID, masked to a bucket; for example, ID 1 gives
            // 2654435761 & 4095 = 2481.
            int bucketIndex = (int) ( resourceID * 2654435761L & m_cacheBucketsSizeMinusOne );
            while ( true ) {
              CachedResourceValue cached = m_cacheBuckets[bucketIndex];
              if ( cached == null ) {
                // A new, still empty entry is put into the cache and into result at once; native
                // data is written into this same object later, so the caller ends up holding a
                // filled value.
                cached = new CachedResourceValue( resourceID );
                m_cachedResourceValuesToResolve[totalResolve] = cached;
                m_cacheBuckets[bucketIndex] = cached;
                result[index] = cached;
                m_jniCommunicationBuffer[totalResolve] = resourceID;
                ++totalResolve;
                ++m_cacheSize;
                // Clearing when full drops only the cache's references. Entries created in this
                // pass are still held by result and the resolve list, so they are still filled
                // below.
                if ( m_cacheSize == m_cacheCapacity )
                  clearCache();
                break;
              }
              // We have found a bucket with a resource ID in it.
              else if ( cached.m_resourceID == resourceID ) {
                // We have found the entry for which we are looking, so we exit the loop.
                result[index] = cached;
                break;
              }
              else {
                // We have found a bucket that contains some other resource ID. Advance to the next bucket.
                // This implements open addressing and linear probing.
                if ( bucketIndex == m_cacheBucketsSizeMinusOne )
                  bucketIndex = 0;
                else
                  ++bucketIndex;
              }
            }
          }
          else
            result[index] = s_wellKnownResourceValues[(int) resourceID];
        }
        // Resolve the uncached IDs
        if ( totalResolve != 0 ) {
          boolean allResourcesExist = true;
          int offset = 0;
          while ( true ) {
            // Native code returns the index up to which it resolved. A value below totalResolve,
            // such as 7 of 10, means another round starting at 7.
            int newOffset = LocalDataStoreConnection.nResolveResourceValues( m_dataStoreConnection.m_dataStoreConnectionPtr, resolutionMode, m_jniCommunicationBuffer,
              offset, totalResolve, m_lexicalFormsBuffer, m_lexicalFormsBufferSize, m_dictionaryVersionHolder );
            // Data is used only if it came from the dictionary version the cache was built
            // against; otherwise the new version is recorded, the cache emptied and the whole
            // lookup redone.
            if ( m_dictionaryVersionHolder[0] == m_dictionaryVersion ) {
              // Fill the cache with new data
              int lexicalFormOffset = 0;
              // Each native round rewrites the character buffer from the start, so character
              // offsets restart at zero.
              for ( int i = offset; i < newOffset; ++i ) {
                long encodedDatatypeAndLexicalFormLength = m_jniCommunicationBuffer[i];
                // A negative code marks an ID that is absent from the dictionary.
                if ( encodedDatatypeAndLexicalFormLength < 0 ) {
                  m_cachedResourceValuesToResolve[i].m_lexicalForm = null;
                  m_cachedResourceValuesToResolve[i].m_datatype = null;
                  allResourcesExist = false;
                }
                else {
                  // The low 8 bits hold the Datatype ordinal and the higher bits hold the length
                  // in characters. For example, 1283 = 5 × 256 + 3 gives a 5-character form of
                  // ordinal 3, read at the current buffer offset.
                  int lexicalFormLength = (int) encodedDatatypeAndLexicalFormLength >>> 8;
                  m_cachedResourceValuesToResolve[i].m_lexicalForm = new String( m_lexicalFormsBuffer, lexicalFormOffset, lexicalFormLength );
                  m_cachedResourceValuesToResolve[i].m_datatype = datatypes[(int) ( encodedDatatypeAndLexicalFormLength & 0xFF )];
                  lexicalFormOffset += lexicalFormLength;
                }
              }
              if ( newOffset == totalResolve )
                return allResourcesExist;
              offset = newOffset;
            }
            else {
              m_dictionaryVersion = m_dictionaryVersionHolder[0];
              break;
            }
          }
        }
        else {
          // Even when every ID was found in the cache, the version is checked so that stale cached
          // values are not returned after the dictionary has changed.
          long newDictionaryVersion = LocalDataStoreConnection.nGetDictionaryVersion( m_dataStoreConnection.m_dataStoreConnectionPtr );
          if ( newDictionaryVersion != m_dictionaryVersion )
            m_dictionaryVersion = newDictionaryVersion;
          else
            return true;
        }
        // Reached only after a version change: the cache is emptied and the outer loop looks up
        // all the IDs again.
        clearCache();
      }
    }
    catch ( Throwable exception ) {
      // Entries may have been inserted but not yet filled, so the cache is emptied before
      // rethrowing to keep those entries out of later lookups.
      clearCache();
      throw exception;
    }
  }

  public final boolean getResourceValues(
    long[] resourceIDs,
    int fromIndex,
    int toIndex,
    ResourceValue[] result )
    throws JRDFoxException
  {

    return doGetResourceValues( 0, resourceIDs, fromIndex, toIndex, result );
  }

  public final ResourceValue getResourceValue(
    long resourceID )
    throws JRDFoxException
  {

    // Uses one-element arrays owned by the instance, so concurrent calls on the same dictionary
    // would share them.
    m_singleResourceID[0] = resourceID;
    getResourceValues( m_singleResourceID, 0, 1, m_singleResourceValue );
    return m_singleResourceValue[0];
  }

  public final boolean getResources(
    long[] resourceIDs,
    int fromIndex,
    int toIndex,
    Resource[] result )
    throws JRDFoxException
  {

    // The temporary array has the same length as result so that indices line up. An unresolved ID
    // gives a cached value whose toResource returns null.
    ResourceValue[] resourceValues = new ResourceValue[result.length];
    boolean retval = getResourceValues( resourceIDs, fromIndex, toIndex, resourceValues );
    for ( int index = fromIndex; index < toIndex; ++index )
      result[index] = resourceValues[index].toResource();
    return retval;
  }

  public final Resource getResource(
    long resourceID )
    throws JRDFoxException
  {

    return getResourceValue( resourceID ).toResource();
  }

  /**
   * Cache entry that keeps its ID for probing, receives its lexical form and datatype after native
   * resolution, and memoizes its Resource.
   */
  public static class CachedResourceValue
    extends
    LocalResourceValue
  {

    protected final long m_resourceID;
    protected Resource m_resource;

    public CachedResourceValue(
      long resourceID )
    {

      m_resourceID = resourceID;
      m_resource = null;
    }

    @Override
    public Resource toResource()
    {

      // The Resource is built on the first call and reused. It stays null while the entry has no
      // lexical form, as for an ID the dictionary lacks.
      if ( m_resource == null && m_lexicalForm != null )
        switch ( m_datatype ) {
          case IRI_REFERENCE:
            m_resource = IRI.create( m_lexicalForm );
            break;
          case BLANK_NODE:
            m_resource = BlankNode.create( m_lexicalForm );
            break;
          default:
            m_resource = Literal.create( m_lexicalForm, m_datatype );
            break;
        }
      return m_resource;
    }

  }

}
