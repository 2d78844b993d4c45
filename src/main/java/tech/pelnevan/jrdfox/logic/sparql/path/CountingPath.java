package tech.pelnevan.jrdfox.logic.sparql.path;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.util.InterningManager2;
import tech.pelnevan.jrdfox.util.Primes;

/**
 * Represents an item of the form "CountingPath : Path "*" | "+" | "?" ".<br/>
 * <br/>
 * Instances of this class are created as follows:
 * {@link #create(Path, tech.pelnevan.jrdfox.logic.sparql.path.CountingPath.PathCountType)}.<br/>
 * 
 * @see Path
 * @see ResourcePath
 * 
 */
public class CountingPath
	extends
	Path {

	public enum PathCountType {
		ZERO_OR_ONE, ZERO_OR_ANY, 
		ONE_OR_ANY;
	}

	protected final Path													m_path;
	protected final PathCountType											m_pathCountType;
	private static final long												serialVersionUID	= -3196528990224099850L;
	/**
	 * Interns one instance per pair of inner path and count type.
	 */
	protected static InterningManager2<CountingPath, Path, PathCountType>	s_interningManager	= new InterningManager2<CountingPath, Path, PathCountType>() {

																									@Override
																									protected boolean equal(
																										CountingPath objectToTest,
																										Path path,
																										PathCountType pathCountType ) {
																										// The count type is an enum, so identity comparison
																										// is exact; the inner path is compared with equals.
																										return objectToTest.m_pathCountType==pathCountType&&objectToTest.m_path.equals(path);
																									}

																									@Override
																									protected int getHashCode(
																										Path path,
																										PathCountType pathCountType ) {
																										// Each count type is mixed in through a distinct
																										// small prime chosen by ordinal, so the same inner
																										// path with "?", "*" or "+" hashes differently.
																										// Adding a constant assumes SMALL_PRIMES has at
																										// least that many entries.
																										return hashCode(
																											path.hashCode(),
																											Primes.SMALL_PRIMES[pathCountType.ordinal()] );
																									}

																									@Override
																									protected CountingPath newObject(
																										Path path,
																										PathCountType pathCountType ) {
																										return new CountingPath(
																											path,
																											pathCountType );
																									}

																								};

	protected CountingPath(
		Path path,
		PathCountType pathCountType ) {
		super();
		this.m_path = path;
		this.m_pathCountType = pathCountType;
	}

	/**
	 * @return The path that should match multiple times.
	 */
	public Path getPath() {
		return m_path;
	}

	/**
	 * @return How many times {@link #getPath()} should be matched.
	 */
	public PathCountType getPathCountType() {
		return m_pathCountType;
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
		// Postfix "?", "*", "+" bind tighter than "|", "/" and "^", so those inner forms are
		// wrapped; for example a sequence a/b with "*" prints as "(a/b)*" and not "a/b*".
		if (m_path instanceof AlternativePath||m_path instanceof InversePath||m_path instanceof SequencePath) {
			target.accept( "(" );
			m_path.toString( prefixes, target );
			target.accept( ")" );
		}
		else
			m_path.toString( prefixes, target );
		// Every constant needs its own case; a new constant without one would print the inner path
		// with no suffix.
		switch (m_pathCountType) {
		case ZERO_OR_ONE:
			target.accept( "?" );
			break;
		case ZERO_OR_ANY:
			target.accept( "*" );
			break;
		case ONE_OR_ANY:
			target.accept( "+" );
			break;
		}
	}

	/**
	 * Create an instance of {@code CountingPath} with the provided parameters
	 * 
	 * @param path
	 *            The path that should match multiple times.
	 * @param pathCountType
	 *            How many times {@link #getPath()} should be matched.
	 * @return The newly constructed instance.
	 */
	public static CountingPath create(
		Path path,
		PathCountType pathCountType ) {
		return s_interningManager.intern( path, pathCountType );
	}

	/**
	 * Returns the interned instance so a deserialized path is the same object as one built through
	 * create.
	 */
	protected Object readResolve() {
		return s_interningManager.intern( m_path, m_pathCountType );
	}

}
