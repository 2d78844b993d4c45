package tech.pelnevan.jrdfox.logic.sparql.path;

import java.util.function.Consumer;

import tech.pelnevan.jrdfox.Prefixes;
import tech.pelnevan.jrdfox.logic.LogicVisitor;
import tech.pelnevan.jrdfox.util.InterningManager1;

/**
 * Represents an item of the form "InversePath : '^' Path".<br/>
 * <br/>
 * Instances of this class are created as follows:
 * {@link #create(Path)}.<br/>
 * 
 * @see Path
 * @see ResourcePath
 * 
 */
public class InversePath
	extends
	Path {

	protected final Path												m_path;
	private static final long											serialVersionUID	= 534045965256974268L;
	/**
	 * Interns one instance per inner path; the hash is the inner path's own hash, consistent with
	 * the equals check.
	 */
	protected static InterningManager1<InversePath, Path>				s_interningManager	= new InterningManager1<InversePath, Path>() {

																								@Override
																								protected boolean equal(
																									InversePath inversePath,
																									Path path ) {
																									return inversePath.m_path.equals( path );
																								}

																								@Override
																								protected int getHashCode(
																									Path path ) {
																									return path.hashCode();
																								}

																								@Override
																								protected InversePath newObject(
																									Path path ) {
																									return new InversePath( path );
																								}

																							};

	protected InversePath(
		Path path ) {
		this.m_path = path;
	}

	/**
	 * @return The path that should be evaluated "backwards".
	 */
	public Path getPath() {
		return m_path;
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
		target.accept( "^" );
		// "^" binds tighter than "|" and "/", so those inner forms are parenthesised; for example
		// ^(a/b). Counting paths and resources need no parentheses.
		if (m_path instanceof AlternativePath||m_path instanceof SequencePath) {
			target.accept( "(" );
			m_path.toString( prefixes, target );
			target.accept( ")" );
		}
		else {
			m_path.toString( prefixes, target );
		}
	}

	/**
	 * Create an instance of {@code InversePath} with the provided parameters
	 * 
	 * @param path
	 *            The path that should be evaluated "backwards".
	 * @return The newly constructed instance.
	 */
	public static InversePath create(
		Path path ) {
		return s_interningManager.intern( path );
	}

	/**
	 * Returns the interned instance so deserialization keeps one object per value.
	 */
	protected Object readResolve() {
		return s_interningManager.intern( m_path );
	}

}
