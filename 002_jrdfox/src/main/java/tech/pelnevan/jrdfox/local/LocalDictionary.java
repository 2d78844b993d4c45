/*
 * Maps resource IDs of a LocalDataStoreConnection to ResourceValue objects through native calls
 * with a client-side cache. IDs below FIRST_USER_RESOURCE_ID come from a static table filled once
 * at class load; higher IDs go through a 4096-bucket linear-probing hash table of
 * CachedResourceValue entries, and the misses of one batch are sent together to
 * nResolveResourceValues, which returns lexical forms in a shared char buffer plus one encoded
 * length and datatype word per ID. The cache holds for one dictionary version only; whenever the
 * native side reports a different version the cache is wiped and the whole batch is looked up
 * again. All public lookups funnel into doGetResourceValues, and because every call mutates the
 * shared buffers and cache without locking, calls on one instance must not overlap.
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

public class LocalDictionary {

	/**
	 * Cache entry keyed by a resource ID; doGetResourceValues writes the inherited m_lexicalForm
	 * and m_datatype fields directly once the native side resolves the ID, and the same object may
	 * already have been handed to the caller before that.
	 */
	public static class CachedResourceValue extends LocalResourceValue {

	    protected final long m_resourceID;
	    protected Resource m_resource;

	    public CachedResourceValue(final long resourceID) {
		super();
		m_resourceID = resourceID;
		m_resource = null;
	    }

	    @Override
	    public Resource toResource() {
		// The Resource is built once and memoized; while m_datatype is null nothing is built and
		// null is returned.
		if (m_resource == null && m_datatype != null) {
		    switch (m_datatype) {
		    case IRI_REFERENCE:
			m_resource = IRI.create(m_lexicalForm);
			break;
		    case BLANK_NODE:
			m_resource = BlankNode.create(m_lexicalForm);
			break;
		    default:
			m_resource = Literal.create(m_lexicalForm, m_datatype);
			break;
		    }
		}
		return m_resource;
	    }

	}

    /**
     * IDs below this bound are looked up in the static table below instead of the per-connection
     * cache.
     */
    protected final static long FIRST_USER_RESOURCE_ID = LocalDataStoreConnection.nGetFirstUserResourceID();
    protected final static ResourceValue[] s_wellKnownResourceValues = new ResourceValue[(int)FIRST_USER_RESOURCE_ID];
    static {
	try {
	    final Datatype[] datatypeEnumValues = Datatype.values();
	    final String[] lexicalForms = new String[(int)FIRST_USER_RESOURCE_ID];
	    final short[] datatypeOrdinals = new short[(int)FIRST_USER_RESOURCE_ID];
	    LocalDataStoreConnection.nGetWellKnownResources(lexicalForms, datatypeOrdinals);
	    for(int i = 0; i < FIRST_USER_RESOURCE_ID; ++i) {
		final String lexicalForm = lexicalForms[i];
		final short datatypeOrdinal = datatypeOrdinals[i];
		s_wellKnownResourceValues[i] = new LocalResourceValue(lexicalForm, datatypeEnumValues[datatypeOrdinal]);
	    }
	}
	catch (final JRDFoxException e) {
	    throw new RuntimeException("There was an error in retrieving well-known resources for the dictionary.", e);
	}
    }
    protected final LocalDataStoreConnection m_dataStoreConnection;
    /**
     * Size in chars of the scratch buffer into which each native resolve call writes the lexical
     * forms of resolved IDs back to back.
     */
    protected final int m_lexicalFormsBufferSize;
    protected final char[] m_lexicalFormsBuffer;
    /**
     * Out-parameter of the resolve call: slot 0 receives the current dictionary version, slot 1
     * the first transient resource ID.
     */
    protected final long[] m_dictionaryVersionAndFirstTransientResourceIDHolder;
    /**
     * One-element arrays reused by getResourceValue so a single lookup goes through the batch path
     * without allocating.
     */
    protected final long[] m_singleResourceID;
    protected final ResourceValue[] m_singleResourceValue;
    /**
     * The mask 4095 keeps a hash within 0..4095, which works only because the bucket count is a
     * power of two.
     */
    protected final int m_cacheBucketsSizeMinusOne;
    /**
     * 4096 * 0.7 truncates to 2867 entries; reaching that count wipes the whole cache.
     */
    protected final int m_cacheCapacity;
    protected final CachedResourceValue[] m_cacheBuckets;
    protected int m_cacheSize;
    /**
     * Parallel arrays indexed by miss number: the ID to resolve, which the native call overwrites
     * with its encoded result, and the cache entry that receives that result.
     */
    protected long[] m_jniCommunicationBuffer;
    protected CachedResourceValue[] m_cachedResourceValuesToResolve;
    /**
     * Dictionary version that the cache contents belong to.
     */
    protected long m_dictionaryVersion;

    protected LocalDictionary(final LocalDataStoreConnection dataStoreConnection) throws JRDFoxException {

	m_dataStoreConnection = dataStoreConnection;
	m_lexicalFormsBufferSize = 131072;
	m_lexicalFormsBuffer = new char[m_lexicalFormsBufferSize];
	m_dictionaryVersionAndFirstTransientResourceIDHolder = new long[2];
	m_singleResourceID = new long[1];
	m_singleResourceValue = new ResourceValue[1];
	final int cacheBucketsSize = 4096;
	m_cacheBucketsSizeMinusOne = cacheBucketsSize - 1;
	m_cacheCapacity = (int)(cacheBucketsSize * 0.7);
	m_cacheBuckets = new CachedResourceValue[cacheBucketsSize];
	m_cacheSize = 0;
	m_jniCommunicationBuffer = new long[10];
	m_cachedResourceValuesToResolve = new CachedResourceValue[10];
	m_dictionaryVersion = LocalDataStoreConnection.nGetDictionaryVersion(m_dataStoreConnection.m_dataStoreConnectionPtr);

    }

    protected final void clearCache() {
		Arrays.fill(m_cacheBuckets, null);
		m_cacheSize = 0;
	}

    protected final boolean doGetResourceValues(final long options, final long[] resourceIDs, final int firstIndex, final int afterLastIndex, final ResourceValue[] resourceValues) throws JRDFoxException {
	// Grown to afterLastIndex, which is at least the largest possible miss count afterLastIndex -
	// firstIndex; old contents are discarded since nothing in them is needed between calls.
	if (m_jniCommunicationBuffer.length < afterLastIndex) {
					m_jniCommunicationBuffer = new long[afterLastIndex];
					m_cachedResourceValuesToResolve = new CachedResourceValue[afterLastIndex];
				}
				final Datatype[] datatypeEnumValues = Datatype.values();
				try {
					while (true) {
						// Look up each ID in the open-addressing cache; misses are collected for native resolution.
						int miss = 0;
						for (int index = firstIndex; index < afterLastIndex; ++index) {
							final long resourceID = resourceIDs[index];
							if (resourceID >= FIRST_USER_RESOURCE_ID) {
								// Multiplicative hash masked to a bucket; collisions probe
								// linearly forward, wrapping from 4095 to 0.
								int bucket = (int) (resourceID * 2654435761L) & m_cacheBucketsSizeMinusOne;
								while (true) {
									final CachedResourceValue cachedResourceValue = m_cacheBuckets[bucket];
									if (cachedResourceValue == null) {
										// A miss inserts a placeholder entry right away and hands
										// it to the caller, so a repeat of the same ID later in
										// this batch is a hit on that placeholder and is resolved
										// only once.
										final CachedResourceValue newCachedResourceValue = new CachedResourceValue(resourceID);
										m_cacheBuckets[bucket] = m_cachedResourceValuesToResolve[miss] = newCachedResourceValue;
										resourceValues[index] = newCachedResourceValue;
										m_jniCommunicationBuffer[miss++] = resourceID;
										++m_cacheSize;
										// When the cache fills it is wiped completely. Entries
										// already gathered as misses are still filled in through
										// m_cachedResourceValuesToResolve.
										if (m_cacheSize == m_cacheCapacity) {
											clearCache();
										}
										break;
									}
									else if (cachedResourceValue.m_resourceID == resourceID) {
										resourceValues[index] = cachedResourceValue;
										break;
									}
									else if (bucket == m_cacheBucketsSizeMinusOne) {
										bucket = 0;
									}
									else {
										++bucket;
									}
								}
							}
							else {
								// Well-known IDs bypass both the cache and the native resolve.
								resourceValues[index] = s_wellKnownResourceValues[(int) resourceID];
							}
						}
						if (miss != 0) {
							boolean allResourcesExist = true;
							int from = 0;
							while (true) {
								// The native call takes IDs from slots from up to miss, overwrites
								// each processed slot with its encoded result, writes the lexical
								// forms from the start of the char buffer and returns the end of
								// the processed range; a range short of miss is continued from to
								// on the next turn.
								final int to = LocalDataStoreConnection.nResolveResourceValues(m_dataStoreConnection.m_dataStoreConnectionPtr, options, m_jniCommunicationBuffer, from, miss, m_lexicalFormsBuffer, m_lexicalFormsBufferSize, m_dictionaryVersionAndFirstTransientResourceIDHolder);
								// A version change mid-resolution invalidates every hit taken
								// earlier in this pass, so these results are dropped, the cache is
								// cleared at the bottom of the outer loop and the batch is looked
								// up again under the new version.
								if (m_dictionaryVersionAndFirstTransientResourceIDHolder[0] != m_dictionaryVersion) {
									m_dictionaryVersion = m_dictionaryVersionAndFirstTransientResourceIDHolder[0];
									break;
								}
								final long firstTransientResourceID = m_dictionaryVersionAndFirstTransientResourceIDHolder[1];
								int lexicalFormOffset = 0;
								for (int index = from; index < to; ++index) {
									final CachedResourceValue cachedResourceValue = m_cachedResourceValuesToResolve[index];
									// Each entry packs the lexical form length above the lowest byte and the datatype ordinal in it; negative marks an unresolved ID.
									final long encodedDatatypeAndLexicalFormLength = m_jniCommunicationBuffer[index];
									if (encodedDatatypeAndLexicalFormLength < 0) {
										// An unresolved ID gets no lexical form or datatype,
										// consumes no characters from the buffer, and makes the
										// method return false.
										allResourcesExist = false;
									}
									else {
										// Cast to int before the unsigned shift, so the length
										// comes from bits 8 to 31; for an encoded 1283 (5 * 256 +
										// 3) the length is 5 and the datatype ordinal 3.
										final int lexicalFormLength = ((int) encodedDatatypeAndLexicalFormLength) >>> 8;
										cachedResourceValue.m_lexicalForm = new String(m_lexicalFormsBuffer, lexicalFormOffset, lexicalFormLength);
										cachedResourceValue.m_datatype = datatypeEnumValues[(int) (encodedDatatypeAndLexicalFormLength & 0x000000ff)];
										lexicalFormOffset += lexicalFormLength;
									}
									// Unresolved and transient resources are not kept in the cache.
									if (encodedDatatypeAndLexicalFormLength < 0 || cachedResourceValue.m_resourceID >= firstTransientResourceID) {
										// Re-probe for this entry's bucket; it may already be gone
										// if the cache was wiped after its insertion, hence the
										// identity check before removing it.
										int bucket = (int) (cachedResourceValue.m_resourceID * 2654435761L) & m_cacheBucketsSizeMinusOne;
										while (m_cacheBuckets[bucket] != null && m_cacheBuckets[bucket] != cachedResourceValue) {
											if (bucket == m_cacheBucketsSizeMinusOne) {
												bucket = 0;
											}
											else {
												++bucket;
											}
										}
										if (m_cacheBuckets[bucket] == cachedResourceValue) {
											m_cacheBuckets[bucket] = null;
											--m_cacheSize;
											// Shift following entries of the probe chain back into the freed bucket.
											CachedResourceValue nextCachedResourceValue;
											int nextBucket = bucket == m_cacheBucketsSizeMinusOne ? 0 : bucket + 1;
											while ((nextCachedResourceValue = m_cacheBuckets[nextBucket]) != null) {
												final int homeBucket = (int) (nextCachedResourceValue.m_resourceID * 2654435761L) & m_cacheBucketsSizeMinusOne;
												// The entry at nextBucket moves into the hole only
												// if its home bucket does not lie cyclically in
												// bucket+1..nextBucket, since moving it would
												// otherwise put it before its home; with hole 10 and
												// next 12, home 11 stays and home 9 moves, and with
												// hole 4095 and next 1, home 0 stays and home 4094
												// moves.
												if (bucket <= nextBucket ? homeBucket <= bucket || nextBucket < homeBucket : homeBucket <= bucket && nextBucket < homeBucket) {
													m_cacheBuckets[bucket] = m_cacheBuckets[nextBucket];
													m_cacheBuckets[nextBucket] = null;
													bucket = nextBucket;
												}
												if (nextBucket == m_cacheBucketsSizeMinusOne) {
													nextBucket = 0;
												}
												else {
													++nextBucket;
												}
											}
										}
									}
								}
								// All misses are processed; values of transient or unresolved IDs
								// are still returned to the caller even though they were taken out
								// of the cache.
								if (to == miss) {
									return allResourcesExist;
								}
								from = to;
							}
						}
						else {
							// With no misses every value came from the cache or the static table,
							// so a version check decides whether the hits are still current; on a
							// change the cache is cleared and the batch repeated.
							final long newDictionaryVersion = LocalDataStoreConnection.nGetDictionaryVersion(m_dataStoreConnection.m_dataStoreConnectionPtr);
							if (newDictionaryVersion == m_dictionaryVersion) {
								return true;
							}
							m_dictionaryVersion = newDictionaryVersion;
						}
						clearCache();
					}
				}
				catch (final Throwable e) {
					// Any failure clears the cache, since entries inserted as misses in this call
					// may never have been filled in.
					clearCache();
					throw e;
				}
    }

    /**
     * Public lookups pass options 0 to the native resolve.
     */
    public final boolean getResourceValues(final long[] resourceIDs, final int firstIndex, final int afterLastIndex, final ResourceValue[] resourceValues) throws JRDFoxException {
	return doGetResourceValues(0, resourceIDs, firstIndex, afterLastIndex, resourceValues);
    }

    /**
     * Returns the cache entry itself or a static well-known value, the same object that later
     * lookups of that ID return while it stays cached.
     */
    public final ResourceValue getResourceValue(final long resourceID) throws JRDFoxException {
	m_singleResourceID[0] = resourceID;
	getResourceValues(m_singleResourceID, 0, 1, m_singleResourceValue);
	return m_singleResourceValue[0];
    }

    public final boolean getResources(final long[] resourceIDs, final int firstIndex, final int afterLastIndex, final Resource[] resources) throws JRDFoxException {
	// Temporary array sized like resources so the indices line up; only firstIndex..afterLastIndex
	// is filled and converted.
	final ResourceValue[] resourceValues = new ResourceValue[resources.length];
	final boolean result = getResourceValues(resourceIDs, firstIndex, afterLastIndex, resourceValues);
	for(int i = firstIndex; i < afterLastIndex; ++i) {
	    resources[i] = resourceValues[i].toResource();
	}
	return result;
    }

    /**
     * Converts through the value's toResource, which for a cached entry whose datatype was never
     * filled in returns null.
     */
    public final Resource getResource(final long resourceID) throws JRDFoxException {
	return getResourceValue(resourceID).toResource();
    }

}
