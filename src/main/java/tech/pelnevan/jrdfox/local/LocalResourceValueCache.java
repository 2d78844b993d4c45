/*
 * Turns numeric resource IDs from a native connection into ResourceValue objects. IDs from 0 below
 * FIRST_USER_RESOURCE_ID map to a shared table of well-known values, loaded once through native
 * calls when the class initialises. Other IDs become CachedResourceValue objects whose lexical
 * form and datatype are filled in afterwards by batched native resolution calls. The caching path
 * keeps one value per user ID in an open-addressing hash table, which is emptied when the
 * dictionary version changes, when the table reaches capacity, or when resolution fails. Both
 * paths reuse the same instance buffers, so concurrent calls on one instance would overwrite each
 * other's data.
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

public class LocalResourceValueCache {

    protected static native long nGetFirstUserResourceID();
    protected static native void nGetWellKnownResources(String[] resourceStrings,short[] resourceDatatypeIndexes) throws JRDFoxException;
    protected static native int nResolveResourceValues(long connectionHandle,long[] resourceIDs,int fromIndex,int toIndex,char[] lexicalForms,int formsSize) throws JRDFoxException;

    /**
     * IDs from 0 up to this bound are well-known resources; the bound also sizes the well-known
     * table, so it must fit in an int.
     */
    protected static final long FIRST_USER_RESOURCE_ID=nGetFirstUserResourceID();
    protected static final ResourceValue[] s_wellKnownResourceValues=new ResourceValue[(int)FIRST_USER_RESOURCE_ID];
    
    static {
        try {
            Datatype[] datatypes=Datatype.values();
            String[] resourceStrings=new String[(int)FIRST_USER_RESOURCE_ID];
            short[] resourceDatatypeIndexes=new short[(int)FIRST_USER_RESOURCE_ID];
            // The native call fills both arrays by ID: a lexical string and an index into
            // Datatype.values(), so enum order must match the native numbering.
            nGetWellKnownResources(resourceStrings,resourceDatatypeIndexes);
            for (int resourceIndex=0;resourceIndex<FIRST_USER_RESOURCE_ID;resourceIndex++) {
                String resourceString=resourceStrings[resourceIndex];
                short resourceDatatypeIndex=resourceDatatypeIndexes[resourceIndex];
                s_wellKnownResourceValues[resourceIndex]=new LocalResourceValue(resourceString,datatypes[resourceDatatypeIndex]);
            }
        }
        catch (JRDFoxException e) {
            // Failing here makes class initialisation fail, so no instance can exist without the
            // well-known table.
            throw new RuntimeException("There was an error in retrieving well-known resources for the java resource value cache.",e);
        }
    }

    /**
     * Starts with only an ID; the resolution loops later set the inherited lexical form and
     * datatype fields directly.
     */
    public static class CachedResourceValue extends LocalResourceValue {

        protected final long m_resourceID;
        protected Resource m_resource;

        public CachedResourceValue(long resourceID) {
            m_resourceID=resourceID;
            m_resource=null;
        }

        @Override
        public Resource toResource() {
            // Returns null while unresolved (datatype still null); once built, the Resource is
            // kept and returned on later calls.
            if (m_resource==null && m_datatype!=null) {
                switch (m_datatype) {
                case IRI_REFERENCE:
                    m_resource=IRI.create(m_lexicalForm);
                    break;
                case BLANK_NODE:
                    m_resource=BlankNode.create(m_lexicalForm);
                    break;
                default:
                    m_resource=Literal.create(m_lexicalForm,m_datatype);
                }
            }
            return m_resource;
        }

    }

    protected final int m_lexicalFormsBufferSize;
    protected final char[] m_lexicalFormsBuffer;
    protected final long[] m_singleResourceID;
    protected final ResourceValue[] m_singleResourceValue;
    /**
     * The bucket count is a power of two, so masking with this value replaces a modulo.
     */
    protected final int m_cacheBucketsSizeMinusOne;
    /**
     * 4096 * 0.7 gives 2867; clearing at this size keeps probe chains short and always leaves a
     * null bucket, so the probe loop ends.
     */
    protected final int m_cacheCapacity;
    protected final CachedResourceValue[] m_cacheBuckets;
    protected int m_cacheSize;
    /**
     * Holds IDs going into the native call and encoded datatype/length values coming out; it grows
     * together with m_resolvedResourceValues so each index refers to the same pending value.
     */
    protected long[] m_jniCommunicationBuffer;
    protected CachedResourceValue[] m_resolvedResourceValues;
    /**
     * Starts at -1, so the first version passed to setVersion differs unless it is also -1.
     */
    protected long m_dictionaryVersion;

    protected LocalResourceValueCache() throws JRDFoxException {
        m_lexicalFormsBufferSize=128*1024;
        m_lexicalFormsBuffer=new char[m_lexicalFormsBufferSize];
        m_singleResourceID=new long[1];
        m_singleResourceValue=new ResourceValue[1];
        int cacheBucketsSize=4096;
        m_cacheBucketsSizeMinusOne=cacheBucketsSize-1;
        m_cacheCapacity=(int)(cacheBucketsSize*0.7);
        m_cacheBuckets=new CachedResourceValue[cacheBucketsSize];
        m_cacheSize=0;
        m_jniCommunicationBuffer=new long[10];
        m_resolvedResourceValues=new CachedResourceValue[10];
        m_dictionaryVersion=-1;
    }

    protected final void clearCache() {
        Arrays.fill(m_cacheBuckets,null);
        m_cacheSize=0;
    }
    
    /**
     * A changed version means cached lexical forms may no longer match their IDs, so the whole
     * table is dropped.
     */
    protected final void setVersion(long dictionaryVersion) {
        if (dictionaryVersion!=m_dictionaryVersion) {
            clearCache();
            m_dictionaryVersion=dictionaryVersion;
        }
    }
    
    /**
     * Fills resourceValues[0..numberOfResourceIDs) in two phases: first every slot gets a value
     * object, then all new objects are resolved in native batches.
     */
    public final void getResourceValuesUseCache(long connectionHandle,long[] resourceIDs,int numberOfResourceIDs,ResourceValue[] resourceValues,long dictionaryVersion) throws JRDFoxException {
        setVersion(dictionaryVersion);
        if (m_jniCommunicationBuffer.length<numberOfResourceIDs) {
            m_jniCommunicationBuffer=new long[numberOfResourceIDs];
            m_resolvedResourceValues=new CachedResourceValue[numberOfResourceIDs];
        }
        Datatype[] datatypes=Datatype.values();
        try {
            int newResourceCount=0;
            for (int resourceIndex=0;resourceIndex<numberOfResourceIDs;resourceIndex++) {
                long resourceID=resourceIDs[resourceIndex];
                // Negative IDs bypass the table, so each call builds and resolves a fresh value
                // for them.
                if (resourceID<0) {
                    CachedResourceValue resourceValue=new CachedResourceValue(resourceID);
                    resourceValues[resourceIndex]=resourceValue;
                    m_resolvedResourceValues[newResourceCount]=resourceValue;
                    m_jniCommunicationBuffer[newResourceCount++]=resourceID;
                }
                else if (resourceID>=FIRST_USER_RESOURCE_ID) {
                    // Look up the resource ID in the cache
                    int bucketIndex=(int)(resourceID*2654435761L)&m_cacheBucketsSizeMinusOne;
                    // Bucket comes from multiplicative hashing truncated to int and masked to 12
                    // bits; e.g. ID 1 gives 2654435761 (0x9E3779B1), whose low 12 bits give bucket
                    // 2481. Collisions probe linearly and wrap to 0.
                    lookup_loop:
                    while (true) {
                        CachedResourceValue resourceValue=m_cacheBuckets[bucketIndex];
                        if (resourceValue==null) {
                            // The entry is not found, create a new entry
                            resourceValue=new CachedResourceValue(resourceID);
                            m_cacheBuckets[bucketIndex]=resourceValue;
                            resourceValues[resourceIndex]=resourceValue;
                            m_resolvedResourceValues[newResourceCount]=resourceValue;
                            m_jniCommunicationBuffer[newResourceCount++]=resourceID;
                            m_cacheSize++;
                            // If the table is too full, clear the cache
                            if (m_cacheSize==m_cacheCapacity) {
                                // The new entry leaves the table too, but it stays in
                                // resourceValues and the pending list, so it is still resolved
                                // now; a later lookup of that ID creates a new object.
                                clearCache();
                            }
                            break lookup_loop;
                        }
                        else if (resourceValue.m_resourceID==resourceID) {
                            resourceValues[resourceIndex]=resourceValue;
                            break lookup_loop;
                        }
                        else {
                            if (bucketIndex==m_cacheBucketsSizeMinusOne)
                                bucketIndex=0;
                            else
                                bucketIndex++;
                        }
                    }
                }
                else {
                    // Well-known IDs need no native call; these shared objects are returned as
                    // they are.
                    resourceValues[resourceIndex]=s_wellKnownResourceValues[(int)resourceID];
                }
            }
            
            char[] lexicalForms=m_lexicalFormsBuffer;
            int formsSize=m_lexicalFormsBufferSize;
            
            int fromIndex=0;
            // Each native call resolves a prefix of the pending range starting at fromIndex,
            // writes the forms into lexicalForms, replaces each resolved ID slot with an encoded
            // value and returns the index after the last resolved entry.
            while (newResourceCount!=fromIndex) {
                // There are some new resources that we have to resolve to lexical forms...
                int toIndex=nResolveResourceValues(connectionHandle,m_jniCommunicationBuffer,fromIndex,newResourceCount,lexicalForms,formsSize);
                
                // No progress means not even the first form fit; doubling (128K to 256K chars, and
                // so on) repeats until it does. The larger array serves only the rest of this
                // call; m_lexicalFormsBuffer stays fixed.
                if (toIndex==fromIndex) {
                    // Nothing was resolved, so retry with a larger buffer
                    formsSize*=2;
                    lexicalForms=new char[formsSize];
                }
                else {
                    int formIndex=0;
                    for (int resourceIndex=fromIndex;resourceIndex<toIndex;resourceIndex++) {
                        CachedResourceValue resourceValue=m_resolvedResourceValues[resourceIndex];
                        long encodedDatatypeAndLexicalFormLength=m_jniCommunicationBuffer[resourceIndex];
                        // Low 8 bits give the datatype index and the next 24 bits the length; e.g.
                        // 0x0503 means length 5, Datatype.values()[3]. The unsigned shift keeps
                        // lengths non-negative.
                        int lexicalFormLength=((int)encodedDatatypeAndLexicalFormLength)>>>8;
                        resourceValue.m_lexicalForm=new String(lexicalForms,formIndex,lexicalFormLength);
                        resourceValue.m_datatype=datatypes[(int)(encodedDatatypeAndLexicalFormLength&0x0000_0000_0000_00FF)];
                        // Forms lie back to back; formIndex restarts at 0 each round, so each
                        // round's forms are read from the start of the buffer.
                        formIndex+=lexicalFormLength;
                    }
                }
                
                fromIndex=toIndex;
            }
        }
        catch (Throwable e) {
            // Entries added to the table this call may still lack a lexical form and datatype;
            // clearing stops later lookups from returning such half-filled values.
            clearCache();
            throw e;
        }
    }

    /**
     * Every ID outside the well-known range, negative or not, gets a fresh value, so duplicate IDs
     * are resolved separately and nothing persists for a failure to spoil.
     */
    public final void getResourceValuesNoCache(long connectionHandle,long[] resourceIDs,int numberOfResourceIDs,ResourceValue[] resourceValues) throws JRDFoxException {
        if (m_jniCommunicationBuffer.length<numberOfResourceIDs) {
            m_jniCommunicationBuffer=new long[numberOfResourceIDs];
            m_resolvedResourceValues=new CachedResourceValue[numberOfResourceIDs];
        }
        Datatype[] datatypes=Datatype.values();
        int newResourceCount=0;
        for (int resourceIndex=0;resourceIndex<numberOfResourceIDs;resourceIndex++) {
            long resourceID=resourceIDs[resourceIndex];
            if (0<=resourceID && resourceID<FIRST_USER_RESOURCE_ID) {
                resourceValues[resourceIndex]=s_wellKnownResourceValues[(int)resourceID];
            }
            else {
                CachedResourceValue resourceValue=new CachedResourceValue(resourceID);
                resourceValues[resourceIndex]=resourceValue;
                m_resolvedResourceValues[newResourceCount]=resourceValue;
                m_jniCommunicationBuffer[newResourceCount++]=resourceID;
            }
        }
        
        char[] lexicalForms=m_lexicalFormsBuffer;
        int formsSize=m_lexicalFormsBufferSize;
        
        int fromIndex=0;
        while (newResourceCount!=fromIndex) {
            // There are some new resources that we have to resolve to lexical forms...
            int toIndex=nResolveResourceValues(connectionHandle,m_jniCommunicationBuffer,fromIndex,newResourceCount,lexicalForms,formsSize);
            
            if (toIndex==fromIndex) {
                // Nothing was resolved, so retry with a larger buffer
                formsSize=formsSize*2;
                lexicalForms=new char[formsSize];
            }
            else {
                int formIndex=0;
                for (int resourceIndex=fromIndex;resourceIndex<toIndex;resourceIndex++) {
                    CachedResourceValue resourceValue=m_resolvedResourceValues[resourceIndex];
                    long encodedDatatypeAndLexicalFormLength=m_jniCommunicationBuffer[resourceIndex];
                    int lexicalFormLength=((int)encodedDatatypeAndLexicalFormLength)>>>8;
                    resourceValue.m_lexicalForm=new String(lexicalForms,formIndex,lexicalFormLength);
                    resourceValue.m_datatype=datatypes[(int)(encodedDatatypeAndLexicalFormLength&0x0000_0000_0000_00FF)];
                    formIndex+=lexicalFormLength;
                }
            }
            
            fromIndex=toIndex;
        }
    }

}
