/*
 * Models a SPARQL negated property set: an ordered list of NegatedPath entries, each a resource
 * plus a flag saying whether it is inverted. Instances are built only through the static create
 * methods, which hand the list to the shared interning manager. The manager's hash and equality
 * callbacks work on the list, so a matching list is looked up before a new NegativePath is built.
 * readResolve sends deserialized objects through the same manager. toString writes the set back in
 * SPARQL syntax.
 */
package tech.pelnevan.jrdfox.logic.sparql.path;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.logic.expression.Resource;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.ImmutablePair;
import tech.pelnevan.jrdfox.util.InterningManager1;

/**
 * Represents an item of the form
 * "NegativePath :  '!' ( NegatedPath | '(' NegatedPath ('|' NegatedPath)* ')' )".<br/>
 * Negates the set of possible paths.<br/>
 * <br/>
 * Instances of this class are created as follows:
 * {@link #create(java.util.List)}.<br/>
 * 
 * @see Path
 * @see ResourcePath
 * 
 */
public class NegativePath
	extends
	Path {

	/**
	 * A pair of a resource (first) and an inversion flag (second); an inverted entry is printed
	 * with a leading "^".
	 */
	static public class NegatedPath
		extends
		ImmutablePair<Resource, Boolean> {

		private static final long	serialVersionUID	= 6893377932051082197L;

		public NegatedPath(
			Resource resource,
			Boolean isInverted ) {
			super( resource, isInverted );
		}

		public static final NegatedPath[] EMPTY_ARRAY = new NegatedPath[0];

		public Resource getResource() {
			return m_first;
		}

		public boolean isInverted() {
			return m_second;
		}

	}

	protected final ImmutableArrayList<NegatedPath>							m_negatedPaths;

	private static final long												serialVersionUID	= 5876768285899392913L;

	protected static InterningManager1<NegativePath, List<NegatedPath>>	s_interningManager	= new InterningManager1<NegativePath, List<NegatedPath>>() {

																								@Override
																								protected boolean equal(
																									NegativePath objectToTest,
																									List<NegatedPath> negatedPaths ) {
																									// List equality is order-sensitive, so [p, q] and
																									// [q, p] are different keys and give different
																									// NegativePath objects.
																									return objectToTest.m_negatedPaths.equals( negatedPaths );
																								}

																								@Override
																								protected int getHashCode(
																									List<NegatedPath> negatedPaths ) {
																									return hashCode( negatedPaths );
																								}

																								@Override
																								protected NegativePath newObject(
																									List<NegatedPath> negatedPaths ) {
																									return new NegativePath( negatedPaths );
																								}

																							};

	protected NegativePath(
		List<NegatedPath> negatedPaths ) {
		this.m_negatedPaths = ImmutableArrayList.create( negatedPaths,
			NegatedPath.EMPTY_ARRAY );
	}

	/**
	 * @return The paths that should not be matched.
	 */
	public List<NegatedPath> getNegatedPaths() {
		return m_negatedPaths;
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
		target.accept( "!" );
		// Parentheses are written unless there is exactly one entry: [(p,false)] gives "!p",
		// [(p,false),(q,true)] gives "!(p|^q)", and an empty list gives "!()".
		if (m_negatedPaths.m_elements.length != 1)
			target.accept( "(" );
		for (int i = 0; i < m_negatedPaths.m_elements.length; ++i) {
			NegatedPath negatedPath = m_negatedPaths.m_elements[i];
			if (i != 0)
				target.accept( "|" );
			if (negatedPath.m_second)
				target.accept( "^" );
			negatedPath.m_first.toString( prefixes, target );
		}
		if (m_negatedPaths.m_elements.length != 1)
			target.accept( ")" );
	}

	/**
	 * Create an instance of {@code NegativePath} with the provided parameters
	 * 
	 * @param negatedPaths
	 *            The paths that should not be matched.
	 * @return The newly constructed instance.
	 */
	public static NegativePath create(
		List<NegatedPath> negatedPaths ) {
		return s_interningManager.intern( negatedPaths );
	}

	public static NegativePath create(
		NegatedPath... negatedPaths ) {
		// Arrays.asList wraps the varargs array as a list, so both create overloads reach the
		// manager through the same path.
		return s_interningManager.intern( Arrays.asList( negatedPaths ) );
	}

	/**
	 * Java serialization calls this after reading; the object read from the stream is replaced by
	 * whatever the interning manager returns for its list.
	 */
	protected Object readResolve() {
		return s_interningManager.intern( m_negatedPaths );
	}

}
