/*
 * Immutable record of one data store: its name, unique ID, persistent and online flags, and
 * parameter map, all set in the constructor and read through getters. Equality and hashing use the
 * name, ID, parameters and online flag, but not the persistent flag.
 */
package tech.pelnevan.jrdfox.client;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataStoreInfo {

    protected final String m_name;
    protected final String m_uniqueID;
    protected final boolean m_persistent;
    protected final boolean m_online;
    protected final Map<String, String> m_parameters;

    public DataStoreInfo(String name, String uniqueID, boolean persistent, boolean online, Map<String, String> parameters) {
        m_name = name;
        m_uniqueID = uniqueID;
        m_persistent = persistent;
        m_online = online;
        // Copying into a LinkedHashMap keeps the caller's iteration order and detaches this object
        // from later changes to the caller's map. The wrapper makes the map returned by
        // getParameters reject writes, and a null map throws NullPointerException here.
        m_parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    public String getName() {
        return m_name;
    }

    public String getUniqueID() {
        return m_uniqueID;
    }

    public boolean isPersistent() {
        return m_persistent;
    }

    public boolean isOnline() {
        return m_online;
    }

    public Map<String, String> getParameters() {
        return m_parameters;
    }

    @Override
    public int hashCode() {
        // Folds each field in with the factor 31; the online flag adds 31 when true and 0 when
        // false.
        return ((m_name.hashCode() * 31 + m_uniqueID.hashCode()) * 31 + m_parameters.hashCode()) * 31 + (m_online ? 31 : 0);
    }

    @Override
    public boolean equals(Object object) {
        if (this == object)
            return true;
        if (!(object instanceof DataStoreInfo))
            return false;
        DataStoreInfo info = (DataStoreInfo) object;
        return m_name.equals(info.m_name) && m_uniqueID.equals(info.m_uniqueID) && m_parameters.equals(info.m_parameters) && m_online == info.m_online;
    }

}
