package tech.pelnevan.jrdfox.logic.sparql.path;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.InterningManager1;

/**
 * Represents an item of the form "AlternativePath : Path ('|' Path)*".<br/>
 * <br/>
 * Instances of this class are created as follows:
 * {@link #create(java.util.List)}.<br/>
 * 
 * @see Path
 * @see ResourcePath
 * 
 */
public class AlternativePath
	extends
	Path {

	protected final ImmutableArrayList<Path>								m_alternatives;
	private static final long												serialVersionUID	= 2463776925628799350L;
	/**
	 * Interns one instance per distinct list of alternatives, so equal paths built through create
	 * are the same object.
	 */
	protected static InterningManager1<AlternativePath, List<Path>>			s_interningManager	= new InterningManager1<AlternativePath, List<Path>>() {

																									@Override
																									protected int getHashCode(
																										List<Path> alternatives ) {
																										// The hash must agree with flatEquals below: lists
																										// whose elements are equal in order must hash alike,
																										// or a lookup would miss an existing instance.
																										return hashCode( alternatives );
																									}

																									@Override
																									protected boolean equal(
																										AlternativePath alternativePath,
																										List<Path> alternatives ) {
																										// The stored list is compared with the caller's list
																										// element by element, so a fresh List argument can
																										// match an interned instance.
																										return flatEquals(
																											alternativePath.m_alternatives,
																											alternatives );
																									}

																									@Override
																									protected AlternativePath newObject(
																										List<Path> alternatives ) {
																										return new AlternativePath(
																											alternatives );
																									}

																								};

	/**
	 * Only reached through the interning manager; the list is turned into an immutable array list,
	 * so later changes to the caller's list do not alter this path.
	 */
	protected AlternativePath(
		List<Path> alternatives ) {
		this.m_alternatives = ImmutableArrayList.create( alternatives,
			EMPTY_ARRAY );
	}

	/**
	 * @return The list of paths that are alternatives.
	 */
	public List<Path> getAlternatives() {
		return m_alternatives;
	}

	@Override
	public <E> E accept(
		LogicVisitor<E> visitor ) {
		return visitor.visit( this );
	}

	@Override
	public void toString(
		Prefixes prefixes,
		Consumer<String> target ) {
		// Alternatives are joined with "|" and no parentheses; enclosing paths add parentheses
		// where precedence needs them.
		for (int i = 0; i < m_alternatives.m_elements.length; ++i) {
			if (i != 0)
				target.accept( "|" );
			m_alternatives.m_elements[i].toString( prefixes, target );
		}
	}

	/**
	 * Create an instance of {@code AlternativePath} with the provided
	 * parameters
	 * 
	 * @param alternatives
	 *            The list of paths that are alternatives.
	 * @return The newly constructed instance.
	 */
	public static AlternativePath create(
		List<Path> alternatives ) {
		return s_interningManager.intern( alternatives );
	}

	/**
	 * Varargs form; the array is wrapped as a list and interned exactly like the list form.
	 */
	public static AlternativePath create(
		Path... alternatives ) {
		return s_interningManager.intern( Arrays.asList( alternatives ) );
	}

	/**
	 * Deserialization would otherwise make a second object equal to an interned one; returning the
	 * interned instance keeps one object per value.
	 */
	protected Object readResolve() {
		return s_interningManager.intern( m_alternatives );
	}

}
