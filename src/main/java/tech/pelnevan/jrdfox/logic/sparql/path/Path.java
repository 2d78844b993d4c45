package tech.pelnevan.jrdfox.logic.sparql.path;

import tech.pelnevan.jrdfox.logic.LogicObject;

/**
 * 
 * Represents an object path.
 * See {@link #accept(LogicVisitor)} for pattern matching support.<br/>
 * <br/> {@linkplain https://www.w3.org/TR/sparql11-query/#rPath}
 * 
 * @see ResourcePath
 * @see AlternativePath
 * @see SequencePath
 * @see InversePath
 * @see NegativePath
 * @see CountingPath
 * 
 */
public abstract class Path
	extends
	LogicObject {

	private static final long	serialVersionUID	= -8981457306468365990L;

	/**
	 * Shared empty array handed to ImmutableArrayList.create as the element array type for path
	 * lists.
	 */
	public static final Path[]	EMPTY_ARRAY			= new Path[0];

}
