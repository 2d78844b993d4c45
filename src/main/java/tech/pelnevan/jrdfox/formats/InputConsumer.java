/*
 * Receives DatalogParser.parse results: start first, then prefix mappings, facts and rules in
 * source order with their starting line and column, then finish, or an error report instead.
 */
package tech.pelnevan.jrdfox.formats;

import tech.pelnevan.jrdfox.logic.datalog.Rule;
import tech.pelnevan.jrdfox.logic.datalog.TupleTableAtom;

/**
 * Facilities for consuming the input from a datalog program.
 */
public interface InputConsumer {

	public void start();

	public void reportError(
			int line,
			int column,
			String errorMessage);

	public void consumePrefixMapping(
			String prefixName,
			String prefixIRI);

	public void consumeFact(
			int line,
			int column,
			TupleTableAtom fact);

	public void consumeRule(
			final int line,
			final int column,
			Rule rule);

	public void finish();

}
