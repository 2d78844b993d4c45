package tech.pelnevan.jrdfox.logic.sparql.path;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.util.ImmutableArrayList;
import tech.pelnevan.jrdfox.util.InterningManager1;

/**
 * Represents an item of the form
 * "SequencePath : Path ( '/' Path )*".<br/>
 * <br/>
 * Instances of this class are created as follows:
 * {@link #create(java.util.List)}.<br/>
 * 
 * @see Path
 * @see ResourcePath
 * 
 */
public class SequencePath
	extends
	Path {

	protected final ImmutableArrayList<Path>								m_paths;

	private static final long												serialVersionUID	= -313384127097671642L;

	/**
	 * Interns one instance per ordered list of steps; order matters, so a/b and b/a are different
	 * instances.
	 */
	protected static InterningManager1<SequencePath, List<Path>>			s_interningManager	= new InterningManager1<SequencePath, List<Path>>() {

																									@Override
																									protected int getHashCode(
																										List<Path> paths ) {
																										// The hash must match flatEquals: lists with equal
																										// elements in the same order must hash alike.
																										return hashCode( paths );
																									}

																									@Override
																									protected boolean equal(
																										SequencePath sequencePath,
																										List<Path> paths ) {
																										return flatEquals(
																											sequencePath.m_paths,
																											paths );
																									}

																									@Override
																									protected SequencePath newObject(
																										List<Path> paths ) {
																										return new SequencePath(
																											paths );
																									}
																								};

	protected SequencePath(
		List<Path> paths ) {
		// The steps are copied into an immutable array list, so changes to the caller's list do
		// not reach this path.
		this.m_paths = ImmutableArrayList.create( paths, EMPTY_ARRAY );
	}

	/**
	 * @return The paths that need to be fulfilled (in order).
	 */
	public List<Path> getPaths() {
		return m_paths;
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
		for (int i = 0; i < m_paths.m_elements.length; ++i) {
			Path path = m_paths.m_elements[i];
			if (i != 0)
				target.accept( "/" );
			// "|" binds looser than "/", so an alternative step is wrapped; for example a step a|b
			// followed by c prints as (a|b)/c. Nested sequences print unwrapped, which reads the
			// same since "/" is associative.
			if (path instanceof AlternativePath) {
				target.accept( "(" );
				path.toString( prefixes, target );
				target.accept( ")" );
			}
			else {
				path.toString( prefixes, target );
			}
		}
	}

	/**
	 * Create an instance of {@code SequencePath} with the provided parameters
	 * 
	 * @param paths
	 *            The paths that need to be fulfilled (in order).
	 * @return The newly constructed instance.
	 */
	public static SequencePath create(
		List<Path> paths ) {
		return s_interningManager.intern( paths );
	}

	public static SequencePath create(
		Path... paths ) {
		return s_interningManager.intern( Arrays.asList( paths ) );
	}

	/**
	 * Returns the interned instance so deserialization keeps one object per value.
	 */
	protected Object readResolve() {
		return s_interningManager.intern( m_paths );
	}

}
