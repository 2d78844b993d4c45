package tech.pelnevan.jrdfox.client;

/**
 * The format to be used for the binary version of the data file.
 * 
 * 
 */
public enum BinaryDataStoreFormat {
	/**
	 * The standard format in which resources are self-contained.
	 */
	STANDARD,
	/**
	 * The raw format in which intra-file references for resource IDs are allowed.
	 */
	RAW;
}
