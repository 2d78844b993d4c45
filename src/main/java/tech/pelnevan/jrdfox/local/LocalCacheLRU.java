package tech.pelnevan.jrdfox.local;

import java.util.Arrays;

public abstract class LocalCacheLRU<V> {

    /**
     * The maximum size of the hash table.
     * MUST be a power of two <= 1<<30.
     */
    protected final static int MAXIMUM_CAPACITY = 1 << 30;

    /**
     * Computes the size of the hash table.
     * 
     * @param cacheSize the initial cache size.
     * @return the smallest power of two that is at least as large as the specified cache size.
     */
    protected static int bucketsSizeFor(final int cacheSize) {
        // Bit smearing copies the highest set bit into all lower bits, so n + 1 is the next power
        // of two. For 2048, 2047 stays 2047 and yields 2048; for 1000, 999 becomes 1023 and yields
        // 1024. A size of zero or less leaves n negative and yields 1.
        int n = cacheSize - 1;
        n |= n >>> 1;
        n |= n >>> 2;
        n |= n >>> 4;
        n |= n >>> 8;
        n |= n >>> 16;
        return (n < 0) ? 1 : (n >= MAXIMUM_CAPACITY) ? MAXIMUM_CAPACITY : n + 1;

    }

    /**
     * @param resourceID the resource ID for which the hash code is needed.
     * @return the hash of the specified resource ID.
     */
    protected static int hashCodeFor(final long resourceID) {
        // Folds the high 32 bits into the low ones, because the bucket index keeps only the low
        // bits of this hash.
        return (int) (resourceID ^ (resourceID >>> 32));
    }

    /**
     * An entry in the cache.
     */
    protected static class Entry<U> {

        /**
         * The resource ID of the resource.
         */
        protected final long m_resourceID;

        /**
         * The cached object for the resource.
         */
        protected final U m_object;

        /**
         * The previous entry in the hash table.
         */
        protected Entry<U> m_bucketsPrevious;

        /**
         * The next entry in the hash table.
         */
        protected Entry<U> m_bucketsNext;

        /**
         * The previous entry in the list of entries ordered by the usage time.
         */
        protected Entry<U> m_usedPrevious;

        /**
         * The next entry in the list of entries ordered by the last usage time.
         */
        protected Entry<U> m_usedNext;

        /**
         * Constructs an entry for the specified resource ID, cached object, and the first entry in the hash table where
         * this entry should be added.
         * 
         * @param resourceID the resource ID of the resource.
         * @param object the cached object for the resource.
         * @param bucketsNext the first entry in the hash table where this entry should be added.
         */
        public Entry(final long resourceID, final U object, final Entry<U> bucketsNext) {
            m_resourceID = resourceID;
            m_object = object;
            m_bucketsPrevious = null;
            m_bucketsNext = bucketsNext;
            m_usedPrevious = null;
            m_usedNext = null;
        }

    }

    /**
     * The hash table storing the entries.
     */
    protected final Entry<V>[] m_buckets;

    /**
     * One less than the size of <code>m_buckets</code>, used to compute the bucket index for a resource ID.
     */
    protected final int m_bucketsSizeMinusOne;

    /**
     * The head of a doubly-linked circular list of elements ordered by last usage timestamp.
     * <code>m_head.m_usedNext</code> contains the least recently used element,
     * <code>m_head.m_usedPrevious</code> contains the most recently used element.
     */
    protected final Entry<V> m_head;

    /**
     * The capacity of the cache.
     */
    protected final int m_capacity;

    /**
     * The current size of the cache.
     */
    protected int m_size;

    /**
     * Constructs a new, empty cache with a fixed capacity.
     */
    public LocalCacheLRU() {
        // With 2048 buckets and a capacity of 1024 entries, the table is never more than half
        // full.
        final int bucketsSize = bucketsSizeFor(2048);
        m_buckets = (Entry<V>[]) new Entry<?>[bucketsSize];
        m_bucketsSizeMinusOne = bucketsSize - 1;
        // The head is a sentinel that is never placed in a bucket; the -1 ID is never looked up.
        m_head = new Entry<V>(-1L, null, null);
        m_head.m_usedNext = m_head;
        m_head.m_usedPrevious = m_head;
        m_capacity = 1 << 10;
        m_size = 0;
    }

    /**
     * Removes all elements from this cache.
     */
    public void clear() {
        Arrays.fill(m_buckets, null);
        m_head.m_bucketsPrevious = null;
        m_head.m_bucketsNext = null;
        m_head.m_usedNext = m_head;
        m_head.m_usedPrevious = m_head;
        m_size = 0;
    }

    /**
     * Removes an entry from the list of entries ordered by the last usage time.
     * 
     * @param entry the entry that must be removed.
     */
    protected final void deleteFromUsed(final Entry<V> entry) {
        // The entry keeps its own stale links; callers must reinsert it or drop it.
        entry.m_usedNext.m_usedPrevious = entry.m_usedPrevious;
        entry.m_usedPrevious.m_usedNext = entry.m_usedNext;
    }

    /**
     * Adds an entry to the list of entries ordered by the last usage time.
     * 
     * @param entry the entry that must be added.
     */
    protected final void insertIntoUsed(final Entry<V> entry) {
        // Placing the entry just before the head makes it the most recently used.
        entry.m_usedNext = m_head;
        entry.m_usedPrevious = m_head.m_usedPrevious;
        m_head.m_usedPrevious.m_usedNext = entry;
        m_head.m_usedPrevious = entry;
    }

    /**
     * Returns the cached value for a given resource.
     * 
     * @param resourceID the resource ID whose value must be retrieved.
     * @return The cached value, or <code>null</code> if this item is not cached.
     */
    public final V get(final long resourceID) {
        for (Entry<V> entry = m_buckets[hashCodeFor(resourceID) & m_bucketsSizeMinusOne]; entry != null; entry = entry.m_bucketsNext)
            if (entry.m_resourceID == resourceID) {
                // Unlinking and reinserting moves the entry to the most recently used end.
                deleteFromUsed(entry);
                insertIntoUsed(entry);
                return entry.m_object;
            }
        return null;
    }

    /**
     * Creates the cached value for the given resource.
     * 
     * @param resourceID the resource ID for which the cached value must be created.
     * @param lexicalForm the lexical form of the resource.
     * @param dataType the data type of the resource.
     * @return the cached value for the resource.
     */
    public final V create(final long resourceID, final String lexicalForm, final short dataType) {
        // The value is built before the cache is touched, so if doCreate throws, the cache is
        // unchanged.
        V object = doCreate(lexicalForm, dataType);
        int bucketIndex = hashCodeFor(resourceID) & m_bucketsSizeMinusOne;
        Entry<V> entry;
        if (m_size < m_capacity)
            ++m_size;
        else {
            // The least recently used entry is evicted; because the capacity is positive, it is
            // never the head when the cache is full. The size stays the same.
            entry = m_head.m_usedNext;
            // A null previous link means the entry is first in its chain, so the bucket slot
            // itself must point past it.
            if (entry.m_bucketsPrevious == null)
                m_buckets[hashCodeFor(entry.m_resourceID) & m_bucketsSizeMinusOne] = entry.m_bucketsNext;
            else
                entry.m_bucketsPrevious.m_bucketsNext = entry.m_bucketsNext;
            if (entry.m_bucketsNext != null)
                entry.m_bucketsNext.m_bucketsPrevious = entry.m_bucketsPrevious;
            deleteFromUsed(entry);
        }
        // The new entry goes at the front of its chain. No check is made for the same ID, so a
        // repeated ID is placed ahead of its older entry, and get returns the newer one.
        entry = new Entry<V>(resourceID, object, m_buckets[bucketIndex]);
        if (entry.m_bucketsNext != null)
            entry.m_bucketsNext.m_bucketsPrevious = entry;
        m_buckets[bucketIndex] = entry;
        insertIntoUsed(entry);
        return object;
    }

    /**
     * Creates a cached object for the specified resource.
     * 
     * @param lexicalForm the lexical form of the resource.
     * @param dataType the data type of the resource.
     * @return the cached value for the resource.
     */
    protected abstract V doCreate(final String lexicalForm, final short dataType);

}
