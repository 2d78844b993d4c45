/*
 * Immutable description of a delta query: its name and unique ID, the SPARQL Query it evaluates,
 * and a format name for its answers. It also holds a maximum size and the last data store version
 * recorded for each of the snapshot, deletion and addition kinds. The constructor fixes every
 * value, and all ten fields take part in equals and hashCode. Two instances therefore compare
 * equal only when every size and version matches as well as the query.
 */
package tech.pelnevan.jrdfox.client;

import tech.pelnevan.jrdfox.logic.sparql.statement.Query;

public class DeltaQueryInfo {

    protected final String m_name;
    protected final String m_uniqueID;
    protected final Query m_query;
    protected final String m_formatName;
    /**
     * The three max sizes and the three version fields below line up by name with the
     * DeltaQueryAnswerType values SNAPSHOT, DELETION and ADDITION.
     */
    protected final int m_snapshotsMaxSize;
    protected final int m_deletionsMaxSize;
    protected final int m_additionsMaxSize;
    protected final long m_lastDataStoreVersionWithSnapshot;
    protected final long m_lastDataStoreVersionWithDeletion;
    protected final long m_lastDataStoreVersionWithAddition;

    /**
     * Arguments are stored as given, without null checks or copying, so the Query object is shared
     * with the caller.
     */
    public DeltaQueryInfo(String name, String uniqueID, Query query, String formatName, int snapshotsMaxSize, int deletionsMaxSize, int additionsMaxSize, long lastDataStoreVersionWithSnapshot, long lastDataStoreVersionWithDeletion, long lastDataStoreVersionWithAddition) {
        m_name = name;
        m_uniqueID = uniqueID;
        m_query = query;
        m_formatName = formatName;
        m_snapshotsMaxSize = snapshotsMaxSize;
        m_deletionsMaxSize = deletionsMaxSize;
        m_additionsMaxSize = additionsMaxSize;
        m_lastDataStoreVersionWithSnapshot = lastDataStoreVersionWithSnapshot;
        m_lastDataStoreVersionWithDeletion = lastDataStoreVersionWithDeletion;
        m_lastDataStoreVersionWithAddition = lastDataStoreVersionWithAddition;
    }

    public String getName() {
        return m_name;
    }

    public String getUniqueID() {
        return m_uniqueID;
    }

    public Query getQuery() {
        return m_query;
    }

    public String getFormatName() {
        return m_formatName;
    }

    public int getSnapshotsMaxSize() {
        return m_snapshotsMaxSize;
    }

    public int getDeletionsMaxSize() {
        return m_deletionsMaxSize;
    }

    public int getAdditionsMaxSize() {
        return m_additionsMaxSize;
    }

    public long getLastDataStoreVersionWithSnapshot() {
        return m_lastDataStoreVersionWithSnapshot;
    }

    public long getLastDataStoreVersionWithDeletion() {
        return m_lastDataStoreVersionWithDeletion;
    }

    public long getLastDataStoreVersionWithAddition() {
        return m_lastDataStoreVersionWithAddition;
    }

    @Override
    public int hashCode() {
        // Combines the ten field hashes in declaration order with the factor 31, using
        // Integer.hashCode and Long.hashCode for the numbers. The Query's own hashCode decides how
        // the query's contents affect the result.
        return ((((((((m_name.hashCode() * 31 + m_uniqueID.hashCode()) * 31 + m_query.hashCode()) * 31 + m_formatName.hashCode()) * 31 + Integer.hashCode(m_snapshotsMaxSize)) * 31 + Integer.hashCode(m_deletionsMaxSize)) * 31 + Integer.hashCode(m_additionsMaxSize)) * 31 + Long.hashCode(m_lastDataStoreVersionWithSnapshot)) * 31 + Long.hashCode(m_lastDataStoreVersionWithDeletion)) * 31 + Long.hashCode(m_lastDataStoreVersionWithAddition);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!(object instanceof DeltaQueryInfo))
            return false;
        DeltaQueryInfo info = (DeltaQueryInfo) object;
        // Object fields use equals and numbers use ==, and && stops at the first field that
        // differs. A null name, ID, query or format name on this object throws
        // NullPointerException.
        return m_name.equals(info.m_name) && m_uniqueID.equals(info.m_uniqueID) && m_query.equals(info.m_query) && m_formatName.equals(info.m_formatName) && m_snapshotsMaxSize == info.m_snapshotsMaxSize && m_deletionsMaxSize == info.m_deletionsMaxSize && m_additionsMaxSize == info.m_additionsMaxSize && m_lastDataStoreVersionWithSnapshot == info.m_lastDataStoreVersionWithSnapshot && m_lastDataStoreVersionWithDeletion == info.m_lastDataStoreVersionWithDeletion && m_lastDataStoreVersionWithAddition == info.m_lastDataStoreVersionWithAddition;
    }

}
