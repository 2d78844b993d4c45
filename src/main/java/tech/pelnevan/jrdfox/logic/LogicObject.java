package tech.pelnevan.jrdfox.logic;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.util.InterningManager;

/**
 * The base of all objects of the logic model: Datalog rules and their parts, SPARQL statements,
 * patterns, paths and expressions. All instances are interned, so equal objects are identical.
 */
public abstract class LogicObject extends InterningManager.InternedObject {

	private static final long serialVersionUID = 1467215437011406652L;

	/**
	 * Accepts a visitor by calling its <code>visit</code> method for this object's class.
	 *
	 * @param visitor a visitor.
	 * @return the result of the visit.
	 * @param <E> the type of the visit's result.
	 */
	public abstract <E> E accept(LogicVisitor<E> visitor);

	/**
	 * Pretty-prints this object to a consumer using a given set of prefixes.
	 *
	 * @param prefixes a set of prefixes to print IRIs.
	 * @param consumer the consumer that receives the output text.
	 */
	public abstract void toString(Prefixes prefixes, Consumer<String> consumer);

	/**
	 * Pretty-prints this object to a string builder using a given set of prefixes.
	 *
	 * @param prefixes a set of prefixes to print IRIs.
	 * @param builder a string builder to which the object is appended.
	 */
	public void toString(Prefixes prefixes, StringBuilder builder) {
		toString(prefixes, builder::append);
	}

	/**
	 * Pretty-prints this object to a string using a given set of prefixes.
	 *
	 * @param prefixes a set of prefixes to print IRIs.
	 * @return the pretty-printed representation of the object.
	 */
	public String toString(Prefixes prefixes) {
		StringBuilder builder = new StringBuilder();
		toString(prefixes, builder);
		return builder.toString();
	}

	/**
	 * @return the pretty-printed representation of this object using the default prefixes.
	 */
	@Override
	public String toString() {
		return toString(Prefixes.s_defaultPrefixes);
	}

}
