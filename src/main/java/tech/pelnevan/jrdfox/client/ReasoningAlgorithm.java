package tech.pelnevan.jrdfox.client;

/**
 * The supported reasoning algorithms.
 *
 */
public enum ReasoningAlgorithm {

	/**
	 * A <em>materialization-based approach</em> to reasoning.
	 */
	MATERIALIZATION,

	/**
	 * An <em>incremental approach</em> to reasoning.
	 */
	INCREMENTAL

}
