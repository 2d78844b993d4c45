/*
 * Immutable record describing one answer of a named delta query. It holds the data store version
 * the answer belongs to, whether it is a snapshot, deletion or addition, and a path and a format
 * name. All five fields are set once in the constructor, and each one takes part in equals and
 * hashCode.
 */
package tech.pelnevan.jrdfox.client;

public class DeltaQueryAnswerInfo {

    protected final String m_deltaQueryName;
    protected final long m_dataStoreVersion;
    protected final DeltaQueryAnswerType m_deltaQueryAnswerType;
    protected final String m_path;
    protected final String m_formatName;

    public DeltaQueryAnswerInfo(String deltaQueryName, long dataStoreVersion, DeltaQueryAnswerType deltaQueryAnswerType, String path, String formatName) {
        m_deltaQueryName = deltaQueryName;
        m_dataStoreVersion = dataStoreVersion;
        m_deltaQueryAnswerType = deltaQueryAnswerType;
        m_path = path;
        m_formatName = formatName;
    }

    public String getDeltaQueryName() {
        return m_deltaQueryName;
    }

    public long getDataStoreVersion() {
        return m_dataStoreVersion;
    }

    public DeltaQueryAnswerType getDeltaQueryAnswerType() {
        return m_deltaQueryAnswerType;
    }

    public String getPath() {
        return m_path;
    }

    public String getFormatName() {
        return m_formatName;
    }

    @Override
    public int hashCode() {
        // Folds the five field hashes left to right with the factor 31, using Long.hashCode for
        // the version. A null object field throws NullPointerException.
        return ((((m_deltaQueryName.hashCode() * 31 + Long.hashCode(m_dataStoreVersion)) * 31 + m_deltaQueryAnswerType.hashCode()) * 31 + m_path.hashCode()) * 31 + m_formatName.hashCode());
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!(object instanceof DeltaQueryAnswerInfo))
            return false;
        DeltaQueryAnswerInfo info = (DeltaQueryAnswerInfo) object;
        // For an enum, equals is identity. A null field on this side throws, while a null field on
        // the other side makes the result false.
        return m_deltaQueryName.equals(info.m_deltaQueryName) && m_dataStoreVersion == info.m_dataStoreVersion && m_deltaQueryAnswerType.equals(info.m_deltaQueryAnswerType) && m_path.equals(info.m_path) && m_formatName.equals(info.m_formatName);
    }

}
