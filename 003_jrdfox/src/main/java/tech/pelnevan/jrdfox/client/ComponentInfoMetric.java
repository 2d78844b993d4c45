/*
 * Enumerates the metrics that component information can report, pairing each constant with a short
 * display label and a one-sentence explanation. The constructor stores each constant's own
 * identifier as its name, so getName() gives a stable key while the two descriptions serve for
 * display. All three fields are final and set once per constant during class initialization, so
 * the values never change afterwards.
 */
package tech.pelnevan.jrdfox.client;

/**
 * A class that represents metrics obtained from {@link ComponentInfo}. Each enumeration has a name,
 * a short description and a long description. The descriptions of {@link #IDENTIFIER} and
 * {@link #UNCATEGORIZED} are {@code null}.
 */

public enum ComponentInfoMetric {

    /**
     * The first argument is the short label and the second the long description; where a metric
     * has a unit, it appears both as a suffix of the constant name (_IN_BYTES, _IN_SECONDS) and in
     * parentheses in the short label.
     */
    MEMORY_CONSUMED_IN_BYTES("Memory consumed (bytes)", "The memory (RAM) consumption of each component of RDFox measured in bytes."),
    HASH_TABLE_BUCKETS_TOTAL("Number of hash table buckets", "The number of hash table buckets."),
    HASH_TABLE_BUCKETS_USED("Number of used hash table buckets", "The number of hash table buckets that are currently used."),
    /**
     * The percent unit is stated only in the short label "(%)"; the long description names no
     * unit.
     */
    HASH_TABLE_LOAD_FACTOR("Load factor (%) of hash table", "The load factor of the hash table."),
    SERVER_VERSION("Server version", "The version of the RDFox server."),
    DATA_STORE_IS_OFFLINE("Data store is offline", "Indicates whether the data store is offline."),
    DATA_STORE_IS_LOCKED("Data store is locked", "Indicates whether the data store is locked and thus information cannot be obtained for it."),
    DATA_STORE_IS_PERSISTENT("Data store is persistent", "Indicates whether the data store is persistent."),
    DATA_STORE_VERSION("Data store version", "The version of the Data store."),
    LAST_SNAPSHOT_DATA_STORE_VERSION("Data store version of the last snapshot", "The data store version of the most recent data store snapshot."),
    END_RESOURCE_ID("End resource ID", "The maximum valid resource ID usable in the data store."),
    LAST_AUTO_COMPACTION_DATA_STORE_VERSION("Data store version after last auto-compaction", "The data store version after the last auto-compaction operation."),
    LAST_AUTO_COMPACTION_DURATION_IN_SECONDS("Duration of last auto-compaction (seconds)", "The duration in seconds of the last auto-compaction operation."),
    LAST_DEAD_FACT_REMOVAL_DATA_STORE_VERSION("Data store version after last dead fact removal", "The data store version after the last dead fact removal operation."),
    LAST_DEAD_FACT_REMOVAL_DURATION_IN_SECONDS("Duration of last dead fact removal (seconds)", "The duration in seconds of the last dead fact removal operation."),
    END_TUPLE_INDEX("End tuple index", "The maximum valid tuple index usable in the data store."),
    EXPLICIT_FACTS_TOTAL("Number of explicit facts", "The number of explicit facts."),
    FACTS_TOTAL("Number of all Facts", "The number of all facts (both explicit and implicit)."),
    TUPLE_LIST_ENTRIES_TOTAL("Number of tuple list entries", "The number of entries in the tuple tables."),
    ROLE_MANAGER_COMPONENT_VERSION("Role manager version", "The version of the role manager component."),
    ROLES_TOTAL("Number of roles", "The number of roles in the role manager."),
    DICTIONARY_COMPONENT_VERSION("Dictionary version", "The version of the dictionary component."),
    RESOURCE_IDS_TOTAL("Number of resources", "The number of unique resources stored in the dictionary."),
    DELTA_QUERIES_TOTAL("Number of registered delta queries", "The number of delta queries registered."),
    DELTA_QUERY_ANSWERS_TOTAL("Number of delta query answers", "The number of answers returned by delta queries."),
    PATTERN_INDEXES_TOTAL("Number of pattern indexes", "The number of pattern indexes in the data store."),
    PATTERN_INDEX_MAXIMUM_SIZE("Maximum pattern index size", "The maximum size of any single pattern index in the data store."),
    REASONING_STRATA_TOTAL("Number of reasoning strata", "The number of reasoning strata in the data store."),
    MAXIMUM_MEMORY_USE_IN_BYTES("Maximum memory use (bytes)", "The maximum limit of memory (RAM) RDFox is permitted to use measured in bytes."),
    TOTAL_MEMORY_USE_IN_BYTES("Total memory use (bytes)", "The total memory (RAM) use of RDFox measured in bytes."),
    /**
     * This total includes startup and runtime restores, while the next constant counts only
     * runtime ones, so their difference gives the startup restores: for example, 10 total and 3
     * after initial load means 7 were restored at startup.
     */
    FILE_SEQUENCE_PERSISTENCE_NUMBER_OF_VERSIONS_RESTORED("Number of versions restored from persistence", "The total number of versions loaded from persistence, including both startup and runtime restores."),
    FILE_SEQUENCE_PERSISTENCE_NUMBER_OF_VERSIONS_RESTORED_AFTER_INITIAL_LOAD("Number of versions restored from persistence after initial load", "The number of versions loaded from persistence after initial load (i.e., during runtime)."),
    /**
     * The replication-lag group reports average, longest and last lag in seconds, and the longest
     * lag is paired with the server and data store versions at which it occurred.
     */
    FILE_SEQUENCE_AVERAGE_REPLICATION_LAG_IN_SECONDS("Average replication lag (seconds)", "The average time in seconds that this RDFox instance has taken to replicate changes persisted by another RDFox instance in the HA cluster."),
    FILE_SEQUENCE_LONGEST_REPLICATION_LAG_IN_SECONDS("Longest replication lag (seconds)", "The longest time in seconds that this RDFox instance has taken to replicate changes persisted by another RDFox instance in the HA cluster."),
    FILE_SEQUENCE_LONGEST_REPLICATION_LAG_SERVER_VERSION("Server version of longest replication lag", "The server version corresponding to the longest replication lag."),
    FILE_SEQUENCE_LONGEST_REPLICATION_LAG_DATA_STORE_VERSION("Data store version of longest replication lag", "The data store version corresponding to the longest replication lag."),
    FILE_SEQUENCE_LAST_REPLICATION_LAG_IN_SECONDS("Last replication lag (seconds)", "The last replication lag in seconds."),
    FILE_SEQUENCE_INSTANCES_TO_NOTIFY_TOTAL("Number of HA cluster instances to notify", "The total number of RDFox instances in the HA cluster which must be notified."),
    SECONDS_UNTIL_LICENSE_EXPIRY("Seconds until license expiry", "The number of seconds remaining until the server's license expires."),
    /**
     * Both arguments are null here, so the two description getters return null, but getName()
     * still returns the identifier because the name is never taken from the arguments.
     */
    IDENTIFIER(null, null),
    /**
     * Constants are declared in this order, so ordinal() and values() follow it; inserting a
     * constant anywhere but the end shifts the ordinals of every constant after it.
     */
    UNCATEGORIZED(null, null),;

    /**
     * Always equals the constant's identifier, which is also what toString() returns, since this
     * enum does not override it.
     */
    protected final String m_name;

    /**
     * A short label meant for display, carrying the unit in parentheses where the metric has one.
     */
    protected final String m_shortDescription;
    /**
     * A full sentence explaining the metric, longer than the short label.
     */
    protected final String m_longDescription;

    /**
     * The name always comes from name(), the constant's own identifier. So getName() returns
     * "MEMORY_CONSUMED_IN_BYTES" while getShortDescription() returns "Memory consumed (bytes)".
     */
    ComponentInfoMetric(String shortDescription, String longDescription) {
        // Calling name() inside the constructor works because the enum base constructor has
        // already set the name before this body runs.
        m_name = name();
        m_shortDescription = shortDescription;
        m_longDescription = longDescription;
    }

    /**
     * Unlike the two description getters, this never returns null, because name() is never null.
     */
    public String getName() {
        return m_name;
    }

    public String getShortDescription() {
        return m_shortDescription;
    }
    
    public String getLongDescription() {
    	return m_longDescription;
    }

}
