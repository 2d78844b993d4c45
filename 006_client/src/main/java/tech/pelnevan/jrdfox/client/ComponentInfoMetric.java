/*
 * Catalogues the metrics that component information can report, each with a human-readable short
 * label and a longer explanation. Each constant passes its two descriptions to the single
 * constructor, which also records the constant's own identifier as its name; the three getters
 * simply return those stored values. IDENTIFIER and UNCATEGORIZED carry null descriptions, so
 * callers reading descriptions must allow for null. Declaration order fixes each constant's
 * ordinal and the order of values(), so inserting a constant mid-list shifts the ordinals of every
 * constant after it.
 */
package tech.pelnevan.jrdfox.client;

/**
 * The metrics available for all components.
 * Note: Some metrics are only valid for specific components.
 * 
 */
public enum ComponentInfoMetric {
	
	// The below cases treat all information of like nature, such as hash
	// table information.
	MEMORY_CONSUMED_IN_BYTES("Memory consumed (bytes)", "The memory (RAM) consumption of each component of RDFox measured in bytes."),
	HASH_TABLE_BUCKETS_TOTAL("Number of hash table buckets", "The number of hash table buckets."),
	HASH_TABLE_BUCKETS_USED("Number of used hash table buckets", "The number of hash table buckets that are currently used."),
	/**
	 * The short description marks this value as a percentage, unlike the two bucket counts above
	 * it.
	 */
	HASH_TABLE_LOAD_FACTOR("Load factor (%) of hash table", "The load factor of the hash table."),
	
	// These refer to server-level information.
	SERVER_VERSION("Server version", "The version of the RDFox server."),
	
	// These refer to data store information.
	DATA_STORE_IS_OFFLINE("Data store is offline", "Indicates whether the data store is offline."),
	/**
	 * A locked store is described as one whose information cannot be obtained, so other data store
	 * metrics may be absent while this one is set.
	 */
	DATA_STORE_IS_LOCKED("Data store is locked", "Indicates whether the data store is locked and thus information cannot be obtained for it."),
	DATA_STORE_IS_PERSISTENT("Data store is persistent", "Indicates whether the data store is persistent."),
	DATA_STORE_VERSION("Data store version", "The version of the Data store."),
	LAST_SNAPSHOT_DATA_STORE_VERSION("Data store version of the last snapshot", "The data store version of the most recent data store snapshot."),
	END_RESOURCE_ID("End resource ID", "The maximum valid resource ID usable in the data store."),
	LAST_AUTO_COMPACTION_DATA_STORE_VERSION("Data store version after last auto-compaction", "The data store version after the last auto-compaction operation."),
	/**
	 * Durations here and at the dead fact removal metric are given in seconds, as their short
	 * descriptions state.
	 */
	LAST_AUTO_COMPACTION_DURATION_IN_SECONDS("Duration of last auto-compaction (seconds)", "The duration in seconds of the last auto-compaction operation."),
	LAST_DEAD_FACT_REMOVAL_DATA_STORE_VERSION("Data store version after last dead fact removal", "The data store version after the last dead fact removal operation."),
	LAST_DEAD_FACT_REMOVAL_DURATION_IN_SECONDS("Duration of last dead fact removal (seconds)", "The duration in seconds of the last dead fact removal operation."),
	END_TUPLE_INDEX("End tuple index", "The maximum valid tuple index usable in the data store."),
	EXPLICIT_FACTS_TOTAL("Number of explicit facts", "The number of explicit facts."),
	/**
	 * Counts explicit and implicit facts together, so it is never meant to be smaller than the
	 * explicit fact count above.
	 */
	FACTS_TOTAL("Number of all Facts", "The number of all facts (both explicit and implicit)."),
	TUPLE_LIST_ENTRIES_TOTAL("Number of tuple list entries", "The number of entries in the tuple tables."),
	
	// These refer to role manager information.
	ROLE_MANAGER_COMPONENT_VERSION("Role manager version", "The version of the role manager component."),
	ROLES_TOTAL("Number of roles", "The number of roles in the role manager."),
	
	// These refer to dictionary information.
	DICTIONARY_COMPONENT_VERSION("Dictionary version", "The version of the dictionary component."),
	RESOURCE_IDS_TOTAL("Number of resources", "The number of unique resources stored in the dictionary."),
	
	// These refer to reasoner information.
	DELTA_QUERIES_TOTAL("Number of registered delta queries", "The number of delta queries registered."),
	DELTA_QUERY_ANSWERS_TOTAL("Number of delta query answers", "The number of answers returned by delta queries."),
	INDEX_TUPLE_TABLE_TOTAL("Number of registered index tuple tables", "The number of index tuple tables registered."),
	
	// These refer to rule categorizer information.
	PATTERN_INDEXES_TOTAL("Number of pattern indexes", "The number of pattern indexes in the data store."),
	PATTERN_INDEX_MAXIMUM_SIZE("Maximum pattern index size", "The maximum size of any single pattern index in the data store."),
	REASONING_STRATA_TOTAL("Number of reasoning strata", "The number of reasoning strata in the data store."),
	
	// These metrics are related to overall memory use.
	MAXIMUM_MEMORY_USE_IN_BYTES("Maximum memory use (bytes)", "The maximum limit of memory (RAM) RDFox is permitted to use measured in bytes."),
	/**
	 * Pairs with the maximum memory limit above: one is the permitted ceiling, this is the current
	 * total, both in bytes.
	 */
	TOTAL_MEMORY_USE_IN_BYTES("Total memory use (bytes)", "The total memory (RAM) use of RDFox measured in bytes."),
	
	// These refer to file sequence information.
	FILE_SEQUENCE_PERSISTENCE_NUMBER_OF_VERSIONS_RESTORED("Number of versions restored from persistence", "The total number of versions loaded from persistence, including both startup and runtime restores."),
	/**
	 * Per its description, this counts only runtime restores, a subset of the total restore count
	 * above.
	 */
	FILE_SEQUENCE_PERSISTENCE_NUMBER_OF_VERSIONS_RESTORED_AFTER_INITIAL_LOAD("Number of versions restored from persistence after initial load", "The number of versions loaded from persistence after initial load (i.e., during runtime)."),	
	FILE_SEQUENCE_AVERAGE_REPLICATION_LAG_IN_SECONDS("Average replication lag (seconds)", "The average time in seconds that this RDFox instance has taken to replicate changes persisted by another RDFox instance in the HA cluster."),
	FILE_SEQUENCE_LONGEST_REPLICATION_LAG_IN_SECONDS("Longest replication lag (seconds)", "The longest time in seconds that this RDFox instance has taken to replicate changes persisted by another RDFox instance in the HA cluster."),
	/**
	 * This and the next constant identify the versions at which the longest replication lag above
	 * was measured.
	 */
	FILE_SEQUENCE_LONGEST_REPLICATION_LAG_SERVER_VERSION("Server version of longest replication lag", "The server version corresponding to the longest replication lag."),
	FILE_SEQUENCE_LONGEST_REPLICATION_LAG_DATA_STORE_VERSION("Data store version of longest replication lag", "The data store version corresponding to the longest replication lag."),
	FILE_SEQUENCE_LAST_REPLICATION_LAG_IN_SECONDS("Last replication lag (seconds)", "The last replication lag in seconds."),
	FILE_SEQUENCE_INSTANCES_TO_NOTIFY_TOTAL("Number of HA cluster instances to notify", "The total number of RDFox instances in the HA cluster which must be notified."),
	
	// These refer to license information.
	SECONDS_UNTIL_LICENSE_EXPIRY("Seconds until license expiry", "The number of seconds remaining until the server's license expires."),
	
	// Identifier entries, without descriptions.
	IDENTIFIER(null, null),
	
	// Metrics not covered by the other constants.
	UNCATEGORIZED(null, null);
	
	/**
	 * Holds name(), the constant's identifier (for example "SERVER_VERSION"), not the short label;
	 * renaming a constant changes this value.
	 */
	protected final String m_name;
	/**
	 * Null for IDENTIFIER and UNCATEGORIZED, as is the long description below.
	 */
	protected final String m_shortDescription;
	protected final String m_longDescription;
	
	/**
	 * Enum constructors are implicitly private and run once per constant when the class
	 * initialises; name() is usable here because Enum's own constructor sets the name before this
	 * body runs.
	 */
	private ComponentInfoMetric(String shortDescription, String longDescription) {
		m_name=name();
		m_shortDescription=shortDescription;
		m_longDescription=longDescription;
	}
	
	/**
	 * @return The name of the metric.
	 */
	public String getName() {
		// Returns the same string as name(), so SERVER_VERSION.getName() yields "SERVER_VERSION".
		return m_name;
	}
	
	/**
	 * @return A short description of the metric.
	 */
	public String getShortDescription() {
		// Returns null for IDENTIFIER and UNCATEGORIZED.
		return m_shortDescription;
	}
	
	/**
	 * @return A long description of the metric.
	 */
	public String getLongDescription() {
		// Returns null for IDENTIFIER and UNCATEGORIZED, so callers that display this need a
		// fallback.
		return m_longDescription;
	}
}
