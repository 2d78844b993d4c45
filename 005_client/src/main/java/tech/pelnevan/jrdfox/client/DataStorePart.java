/*
 * Names six data store parts as distinct single-bit int constants, so they combine by bitwise OR.
 */
package tech.pelnevan.jrdfox.client;

public class DataStorePart {

	public final static int DATA_STORE_PROPERTIES=1;
	public final static int PREFIXES=2;
	public final static int FACTS=4;
	public final static int AXIOMS=8;
	public final static int RULES=16;
	public final static int COMMIT_PROCEDURE=32;

}
