/*
 * The three explanation kinds a caller can choose between as a single value.
 */
package tech.pelnevan.jrdfox.client;

public enum ExplanationType {

	SHORTEST,
	TO_EXPLICIT,
	EXHAUSTIVE;

}
